/*
 * Builds the sync settings screen from SyncSettingPane.fxml and wires every control in the
 * constructor: endpoint URLs and sync interval, a column of editable account detail rows, six
 * combo boxes that map business unit, business stream and cost centre to the Retail and B2B
 * streams, and a log table. The combo listeners edit the shared mainPage.dimensions list in
 * memory, btnSaveDim writes that list through StockItemList, and loadDimensions rebuilds both the
 * list and the combos from the database. Six fetch buttons each start a background Service that
 * calls one SyncData method and cover the pane with a progress bar in stackPane. An IDBEntity
 * callback or the Service failure handler removes that bar. Switching tabs reloads either the log
 * or the saved settings and account rows, and every child of RepeatingVB is treated as an
 * AccountDetailItem.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.AccountDetail;
import com.sylator.santa.AccountPaymentType;
import com.sylator.santa.Employee;
import com.sylator.santa.IDBEntity;
import com.sylator.santa.Log;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.Store;
import com.sylator.santa.StreamEnum;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.list.AccountDetailDataList;
import com.sylator.santa.list.LogDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.SyncSettingDataList;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.controlsfx.glyphfont.FontAwesome;

public class SyncSettingPane extends UIParent {

    /**
     * Application object. The save handlers use it for syncSetting, mainpage, da and
     * startSyncTimer. The fetch tasks read the current user through the inherited santa reference
     * instead.
     */
    Santa app;

    @FXML
    private TextField endPointUrl;
    @FXML
    private TextField endPointUrlOMS;
    @FXML
    private TextField tbSyncInterval;
    @FXML
    private HBox hbToSap;

    @FXML
    private TableView<Log> logTb;

    /**
     * Holds one AccountDetailItem per account row. btnAdd, btnSaveAccDetail and validateForNewAcct
     * cast every child to AccountDetailItem, so adding any other node type makes those handlers
     * throw ClassCastException.
     */
    @FXML
    public VBox RepeatingVB;

    @FXML
    private Button btnSync;
    @FXML
    private Button logRefresh;
    @FXML
    private Button btnSaveAccDetail;
    @FXML
    private Button btnSaveEndPoints;
    /**
     * An ImageView, not a Button, so it reacts through a MOUSE_CLICKED handler rather than
     * setOnAction. It adds a blank account row.
     */
    @FXML
    private ImageView btnAdd;

    /**
     * Parent of the temporary progress overlay. Each fetch handler adds a VBox holding a progress
     * bar here and removes it once the fetch reports back.
     */
    @FXML
    private StackPane stackPane;
    @FXML
    private TableColumn<Log, String> colLogStatus;
    @FXML
    private TableColumn<Log, String> colLogMsg;

    @FXML
    private JFXButton btnSR;
    @FXML
    private JFXButton btnBank;
    @FXML
    private JFXButton btnPT;
    @FXML
    private JFXButton btnPM;
    @FXML
    private JFXButton btnDim;
    @FXML
    private JFXButton btnStore;

    @FXML
    private TableColumn<Log, Timestamp> colDateLog;

    @FXML
    private Tab tabLog;
    @FXML
    private Tab tabSetting;

    @FXML
    private CheckBox chkCustToSap;
    @FXML
    private CheckBox chkCustFromSap;
    @FXML
    private CheckBox chkStockFromSap;
    @FXML
    private CheckBox chkSaleToSap;
    @FXML
    private TabPane tabPane;

    AccountDetailDataList deleteAccountDetailDataList = new AccountDetailDataList(da);

    /**
     * The six dimension combos form a grid of type (CostCentre, BusinessUnit, BusinessStream) by
     * stream (Retail, B2B). Each combo owns exactly one (Data = stream name, Type = type name)
     * entry in mainPage.dimensions.
     */
    @FXML
    private JFXComboBox<NameValueObject> cmbCC_Ret;
    @FXML
    private JFXComboBox<NameValueObject> cmbCC_B2B;
    @FXML
    private JFXComboBox<NameValueObject> cmbBU_Ret;
    @FXML
    private JFXComboBox<NameValueObject> cmbBU_B2B;
    @FXML
    private JFXComboBox<NameValueObject> cmbBS_Ret;
    @FXML
    private JFXComboBox<NameValueObject> cmbBS_B2B;
    @FXML
    private JFXButton btnSaveDim;

    public SyncSettingPane(Santa app) {
        // The lines below use the @FXML fields straight away, so they rely on this call having
        // loaded the FXML and injected them.
        super("SyncSettingPane.fxml", app);
        this.app = app;
        title = "Sync Setting";

        // PropertyValueFactory reads the named property of each Log row by reflection, so these
        // strings must match Log's property names.
        colLogStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colDateLog.setCellValueFactory(new PropertyValueFactory<>("dateLog"));
        colLogMsg.setCellValueFactory(new PropertyValueFactory<>("msg"));

        btnSaveAccDetail.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK).color(Color.WHITE).size(12));
        btnSaveEndPoints.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK).color(Color.WHITE).size(12));
        logRefresh.setGraphic(fontAwesome.create(FontAwesome.Glyph.TRASH).color(Color.WHITE).size(12));

        btnAdd.setImage(new Image("/com/sylator/santa/ui/Images/increase.png"));

        // Runs before the combo listeners below are registered, so the initial clearSelection and
        // select calls inside it do not touch mainPage.dimensions. Later calls, such as the one
        // after a dimension fetch, do fire the listeners, but they only re-apply keys that are
        // already stored.
        loadDimensions();

        // Writes the whole in-memory mainPage.dimensions list, including entries the combo
        // listeners changed or created. Failures are logged and their message is shown instead of
        // the success notice.
        btnSaveDim.setOnAction(event -> {
            try {
                StockItemList.insertSalesDimension(mainPage.dimensions, da);
                mainPage.showNotification(NotificationType.Success, "Operation successfull", this);
            } catch (Exception ex) {
                Logger.getLogger(SyncSettingPane.class.getName()).log(Level.SEVERE, null, ex);
                mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
            }

        });

        // Upserts the Retail/BusinessUnit dimension. If an entry with Data "Retail" and Type
        // "BusinessUnit" exists, only its key is replaced. Otherwise a new entry is appended, so
        // repeated picks keep a single entry. A null newValue, which clearSelection produces, is
        // ignored, so clearing a combo never removes the stored mapping.
        cmbBU_Ret.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if (newValue != null) {
                    // If several entries match, findAny returns one of them and only that one is
                    // updated.
                    NameValueObject currDim = mainPage.dimensions.stream().filter(prdct -> prdct.getData().equals(StreamEnum.Retail.name()) && prdct.getType().equals(NameValueObjectType.BusinessUnit.name())).findAny().orElse(null);
                    if (currDim != null) {
                        currDim.setKey(newValue.getKey());
                    } else {
                        NameValueObject dim = new NameValueObject(newValue.getKey(), StreamEnum.Retail.name(), NameValueObjectType.BusinessUnit.name(), da);
                        dim.setType(NameValueObjectType.BusinessUnit.name());
                        mainPage.dimensions.add(dim);
                    }

                }
            }
        });

        // Same upsert as the Retail business unit combo, keyed on Data "B2B" and Type
        // "BusinessUnit".
        cmbBU_B2B.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if (newValue != null) {
                    NameValueObject currDim = mainPage.dimensions.stream().filter(prdct -> prdct.getData().equals(StreamEnum.B2B.name()) && prdct.getType().equals(NameValueObjectType.BusinessUnit.name())).findAny().orElse(null);
                    if (currDim != null) {
                        currDim.setKey(newValue.getKey());
                    } else {
                        NameValueObject dim = new NameValueObject(newValue.getKey(), StreamEnum.B2B.name(), NameValueObjectType.BusinessUnit.name(), da);
                        dim.setType(NameValueObjectType.BusinessUnit.name());
                        mainPage.dimensions.add(dim);
                    }

                }
            }
        });

        // Same upsert, keyed on Data "Retail" and Type "BusinessStream".
        cmbBS_Ret.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if (newValue != null) {
                    NameValueObject currDim = mainPage.dimensions.stream().filter(prdct -> prdct.getData().equals(StreamEnum.Retail.name()) && prdct.getType().equals(NameValueObjectType.BusinessStream.name())).findAny().orElse(null);
                    if (currDim != null) {
                        currDim.setKey(newValue.getKey());
                    } else {
                        NameValueObject dim = new NameValueObject(newValue.getKey(), StreamEnum.Retail.name(), NameValueObjectType.BusinessStream.name(), da);
                        dim.setType(NameValueObjectType.BusinessStream.name());
                        mainPage.dimensions.add(dim);
                    }

                }
            }
        });

        // Same upsert, keyed on Data "B2B" and Type "BusinessStream".
        cmbBS_B2B.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if (newValue != null) {
                    NameValueObject currDim = mainPage.dimensions.stream().filter(prdct -> prdct.getData().equals(StreamEnum.B2B.name()) && prdct.getType().equals(NameValueObjectType.BusinessStream.name())).findAny().orElse(null);
                    if (currDim != null) {
                        currDim.setKey(newValue.getKey());
                    } else {
                        NameValueObject dim = new NameValueObject(newValue.getKey(), StreamEnum.B2B.name(), NameValueObjectType.BusinessStream.name(), da);
                        dim.setType(NameValueObjectType.BusinessStream.name());
                        mainPage.dimensions.add(dim);
                    }

                }
            }
        });

        // Same upsert, keyed on Data "Retail" and Type "CostCentre". The enum name CostCentre is
        // compared, not the CostCenter table name used in loadDimensions.
        cmbCC_Ret.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if (newValue != null) {
                    NameValueObject currDim = mainPage.dimensions.stream().filter(prdct -> prdct.getData().equals(StreamEnum.Retail.name()) && prdct.getType().equals(NameValueObjectType.CostCentre.name())).findAny().orElse(null);
                    if (currDim != null) {
                        currDim.setKey(newValue.getKey());
                    } else {
                        NameValueObject dim = new NameValueObject(newValue.getKey(), StreamEnum.Retail.name(), NameValueObjectType.CostCentre.name(), da);
                        dim.setType(NameValueObjectType.CostCentre.name());
                        mainPage.dimensions.add(dim);
                    }

                }
            }
        });

        // Same upsert, keyed on Data "B2B" and Type "CostCentre".
        cmbCC_B2B.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if (newValue != null) {
                    NameValueObject currDim = mainPage.dimensions.stream().filter(prdct -> prdct.getData().equals(StreamEnum.B2B.name()) && prdct.getType().equals(NameValueObjectType.CostCentre.name())).findAny().orElse(null);
                    if (currDim != null) {
                        currDim.setKey(newValue.getKey());
                    } else {
                        NameValueObject dim = new NameValueObject(newValue.getKey(), StreamEnum.B2B.name(), NameValueObjectType.CostCentre.name(), da);
                        dim.setType(NameValueObjectType.CostCentre.name());
                        mainPage.dimensions.add(dim);
                    }

                }
            }
        });

        // Fetches employees. The handler shape is shared by all six fetch buttons: build an
        // overlay, build a fresh Service, bind progress, attach a failure handler, then start it.
        // Because a new Service is created on every click, start() always sees a service in the
        // READY state. Two quick clicks therefore run two fetches and stack two overlays.
        btnSR.setOnAction(event -> {
            JFXProgressBar progressIndicator = new JFXProgressBar();
            // -1 marks the bar as indeterminate. The bind at the progressProperty call later
            // replaces this value, and because call() never calls updateProgress, the Task's
            // initial progress of -1 keeps the bar indeterminate.
            progressIndicator.setProgress(-1.0f);
            VBox box = new VBox(progressIndicator);
            try {
                box.setAlignment(Pos.CENTER);
                stackPane.getChildren().add(box);
                // createTask runs on each start(), and the Task's call() runs off the FX thread on
                // the Service's executor. No onSucceeded handler is set. When call() returns
                // normally, the overlay is removed only by one of the three IDBEntity callbacks.
                Service service = new Service() {
                    @Override
                    protected Task createTask() {
                        return new Task() {
                            @Override
                            protected Object call() throws Exception {
                                // A new SyncData is built per run for the current user's parent
                                // company. The fetch result arrives through the IDBEntity
                                // callbacks, and call() itself returns null.
                                SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                                syncData.getEmployee(da, new IDBEntity<Employee>() {
                                    @Override
                                    public void onError(String data) {
                                        mainPage.showNotification(NotificationType.Error, data, SyncSettingPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        mainPage.showNotification(NotificationType.Error, "Timeout", SyncSettingPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onSuccess(ObservableList<Employee> data) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Success, data.size() + " Employee loaded successfully", SyncSettingPane.this);
                                    }
                                });
                                return null;
                            }
                        };
                    }
                };
                // Binding rather than setting keeps the bar in step with the Service for the whole
                // run.
                progressIndicator.progressProperty().bind(service.progressProperty());
                // Fires when call() throws, for example if currentUser or its parent company is
                // unavailable. The handler runs on the FX thread, removes the overlay and shows
                // the exception's string form.
                service.setOnFailed(failEvent -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SyncSettingPane.this);
                });
                service.start();
            } catch (Exception ex) {
                // Reached only if building or starting the Service throws on the FX thread.
                // Removing the box undoes the add above so the pane is not left covered.
                stackPane.getChildren().remove(box);
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            }

        });
        // Fetches bank account details. It also passes the parent company's store code to getBank,
        // and on success shows how many records came back.
        btnBank.setOnAction(event -> {
            JFXProgressBar progressIndicator = new JFXProgressBar();
            progressIndicator.setProgress(-1.0f);
            VBox box = new VBox(progressIndicator);
            try {
                box.setAlignment(Pos.CENTER);
                stackPane.getChildren().add(box);
                Service service = new Service() {
                    @Override
                    protected Task createTask() {
                        return new Task() {
                            @Override
                            protected Object call() throws Exception {
                                SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                                // The store code is read inside call(), so it reflects the current
                                // user at the time the fetch runs, not when the button was wired.
                                syncData.getBank(da, santa.currentUser.getParentCompany().getStoreCode(), new IDBEntity<AccountDetail>() {
                                    @Override
                                    public void onError(String data) {
                                        mainPage.showNotification(NotificationType.Error, data, SyncSettingPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        mainPage.showNotification(NotificationType.Error, "Timeout", SyncSettingPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onSuccess(ObservableList<AccountDetail> data) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Success, data.size() + " Banks loaded successfully", SyncSettingPane.this);
                                    }
                                });
                                return null;
                            }
                        };
                    }
                };
                progressIndicator.progressProperty().bind(service.progressProperty());
                service.setOnFailed(failEvent -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SyncSettingPane.this);
                });
                service.start();
            } catch (Exception ex) {
                stackPane.getChildren().remove(box);
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            }

        });
        // Fetches payment terms through getPaymentTerms and reports the count of returned
        // NameValueObject records.
        btnPT.setOnAction(event -> {
            JFXProgressBar progressIndicator = new JFXProgressBar();
            progressIndicator.setProgress(-1.0f);
            VBox box = new VBox(progressIndicator);
            try {
                box.setAlignment(Pos.CENTER);
                stackPane.getChildren().add(box);
                Service service = new Service() {
                    @Override
                    protected Task createTask() {
                        return new Task() {
                            @Override
                            protected Object call() throws Exception {
                                SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                                syncData.getPaymentTerms(da, new IDBEntity<NameValueObject>() {
                                    @Override
                                    public void onError(String data) {
                                        mainPage.showNotification(NotificationType.Error, data, SyncSettingPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        mainPage.showNotification(NotificationType.Error, "Timeout", SyncSettingPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onSuccess(ObservableList<NameValueObject> data) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Success, data.size() + " Payment Terms loaded successfully", SyncSettingPane.this);
                                    }
                                });
                                return null;
                            }
                        };
                    }
                };
                progressIndicator.progressProperty().bind(service.progressProperty());
                service.setOnFailed(failEvent -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SyncSettingPane.this);
                });
                service.start();
            } catch (Exception ex) {
                stackPane.getChildren().remove(box);
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            }

        });
        // Fetches payment modes through getPaymentModes and reports the count of returned
        // NameValueObject records.
        btnPM.setOnAction(event -> {
            JFXProgressBar progressIndicator = new JFXProgressBar();
            progressIndicator.setProgress(-1.0f);
            VBox box = new VBox(progressIndicator);
            try {
                box.setAlignment(Pos.CENTER);
                stackPane.getChildren().add(box);
                Service service = new Service() {
                    @Override
                    protected Task createTask() {
                        return new Task() {
                            @Override
                            protected Object call() throws Exception {
                                SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                                syncData.getPaymentModes(da, new IDBEntity<NameValueObject>() {
                                    @Override
                                    public void onError(String data) {
                                        mainPage.showNotification(NotificationType.Error, data, SyncSettingPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        mainPage.showNotification(NotificationType.Error, "Timeout", SyncSettingPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onSuccess(ObservableList<NameValueObject> data) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Success, data.size() + " Payment Mode(s) loaded successfully", SyncSettingPane.this);
                                    }
                                });
                                return null;
                            }
                        };
                    }
                };
                progressIndicator.progressProperty().bind(service.progressProperty());
                service.setOnFailed(failEvent -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SyncSettingPane.this);
                });
                service.start();
            } catch (Exception ex) {
                stackPane.getChildren().remove(box);
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            }

        });
        // Fetches dimensions. Unlike the other fetches, success also wipes the saved mapping:
        // every SalesDimension row is deleted and loadDimensions runs. mainPage.dimensions is then
        // reloaded empty and all six combos are rebuilt with no preselection.
        btnDim.setOnAction(event -> {
            JFXProgressBar progressIndicator = new JFXProgressBar();
            progressIndicator.setProgress(-1.0f);
            VBox box = new VBox(progressIndicator);
            try {
                box.setAlignment(Pos.CENTER);
                stackPane.getChildren().add(box);
                Service service = new Service() {
                    @Override
                    protected Task createTask() {
                        return new Task() {
                            @Override
                            protected Object call() throws Exception {
                                SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                                syncData.getDimenssions(da, new IDBEntity<NameValueObject>() {
                                    @Override
                                    public void onError(String data) {
                                        mainPage.showNotification(NotificationType.Error, data, SyncSettingPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        mainPage.showNotification(NotificationType.Error, "Timeout", SyncSettingPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onSuccess(ObservableList<NameValueObject> data) {
                                        stackPane.getChildren().remove(box);
                                        // The success notice is shown before the delete, so it
                                        // still appears if the delete or reload fails. Those
                                        // failures are only logged.
                                        mainPage.showNotification(NotificationType.Success, "Dimesion loaded successfully", SyncSettingPane.this);
                                        //clear salesDimension table
                                        try {
                                            StockItemList.deleteAll("SalesDimension", da);
                                            loadDimensions();
                                        } catch (Exception ex) {
                                            Logger.getLogger(SyncSettingPane.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }
                                });
                                return null;
                            }
                        };
                    }
                };
                progressIndicator.progressProperty().bind(service.progressProperty());
                service.setOnFailed(failEvent -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SyncSettingPane.this);
                });
                service.start();
            } catch (Exception ex) {
                stackPane.getChildren().remove(box);
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            }

        });
        // Fetches store locations through getLocations and reports how many Store records were
        // returned.
        btnStore.setOnAction(event -> {
            JFXProgressBar progressIndicator = new JFXProgressBar();
            progressIndicator.setProgress(-1.0f);
            VBox box = new VBox(progressIndicator);
            try {
                box.setAlignment(Pos.CENTER);
                stackPane.getChildren().add(box);
                Service service = new Service() {
                    @Override
                    protected Task createTask() {
                        return new Task() {
                            @Override
                            protected Object call() throws Exception {
                                SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                                syncData.getLocations(da, new IDBEntity<Store>() {
                                    @Override
                                    public void onError(String data) {
                                        mainPage.showNotification(NotificationType.Error, data, SyncSettingPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        mainPage.showNotification(NotificationType.Error, "Timeout", SyncSettingPane.this);
                                        stackPane.getChildren().remove(box);
                                    }

                                    @Override
                                    public void onSuccess(ObservableList<Store> data) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Success, data.size() + " Store(s) loaded successfully", SyncSettingPane.this);
                                    }
                                });
                                return null;
                            }
                        };
                    }
                };
                progressIndicator.progressProperty().bind(service.progressProperty());
                service.setOnFailed(failEvent -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SyncSettingPane.this);
                });
                service.start();
            } catch (Exception ex) {
                stackPane.getChildren().remove(box);
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            }

        });

        // Adds a blank account row only while every existing row has a non-empty account number
        // and name. With 2 complete rows, a third row is added with index 3 (size + 1). With one
        // row whose name is empty, nothing is added. With no rows, the stream finds nothing, so
        // the first row is always added.
        btnAdd.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Consuming the click keeps it from reaching handlers on the parent nodes.
                event.consume();
                if (RepeatingVB.getChildren().stream().filter(p -> ((AccountDetailItem) p).accountDetail.getAccNumber() == null || ((AccountDetailItem) p).accountDetail.getAccNumber().isEmpty()
                        || ((AccountDetailItem) p).accountDetail.getAccName() == null || ((AccountDetailItem) p).accountDetail.getAccName().isEmpty()).findAny().orElse(null) == null || RepeatingVB.getChildren().size() == 0)
                    RepeatingVB.getChildren().add(new AccountDetailItem(new AccountDetail(da), SyncSettingPane.this, RepeatingVB.getChildren().size() + 1));
            }
        });
        btnSaveEndPoints.setOnAction(event -> {
            // Both URL fields must be non-null and non-empty. The interval is not checked here,
            // and a bad interval surfaces later as an exception from Integer.valueOf.
            if (endPointUrl.getText() == null || endPointUrl.getText().isEmpty() || endPointUrlOMS.getText() == null || endPointUrlOMS.getText().isEmpty())
                app.mainpage.showNotification(NotificationType.Error, "SAP url or OMS url cannot be empty", this);
            else {
                // The list is built fresh, so update() below only sees the single setting object
                // added to it.
                SyncSettingDataList syncSettingDataList = new SyncSettingDataList(da);
                // With no loaded app.syncSetting the click does nothing and shows no notice.
                if (app.syncSetting != null) {
                    try {
                        // The comparison must run before setSyncInterval, because it compares the
                        // stored interval with the typed one. For example, 5 to 10 restarts the
                        // timer, and 5 to 5 does not. A non-numeric interval throws here, before
                        // anything is set on app.syncSetting, and an error is shown.
                        boolean restartTimer = app.syncSetting.getSyncInterval() != Integer.valueOf(tbSyncInterval.getText()).intValue();

                        // The text fields are stored on the shared app.syncSetting object itself,
                        // so other code holding that object sees the new URLs even if the update
                        // below fails.
                        app.syncSetting.setD365URL(endPointUrlOMS.getText());
                        app.syncSetting.setBEURL(endPointUrl.getText());
                        app.syncSetting.setSyncInterval(Integer.valueOf(tbSyncInterval.getText()));

                        syncSettingDataList.getOriginalList().add(app.syncSetting);
                        syncSettingDataList.update();
                        // The sync timer restarts only when the interval value changed. The URLs
                        // are saved regardless.
                        if (restartTimer) {
                            app.startSyncTimer();
                        }
                        app.mainpage.showNotification(NotificationType.Success, "Operation Successful", this);
                    } catch (Exception ex) {
                        Logger.getLogger(SyncSettingPane.class.getName()).log(Level.SEVERE, null, ex);
                        app.mainpage.showNotification(NotificationType.Error, ex.getMessage(), this);
                    }
                }
            }
        });
        // Saves all account rows, old and new, in one update. It is blocked if any row has a null
        // or empty account number or name. The account type is not checked here, unlike in
        // validateForNewAcct. With no rows, the check passes and update() receives an empty list.
        btnSaveAccDetail.setOnAction(event -> {
            if (RepeatingVB.getChildren().stream().filter(p -> ((AccountDetailItem) p).accountDetail.getAccNumber() == null || ((AccountDetailItem) p).accountDetail.getAccNumber().isEmpty() || ((AccountDetailItem) p).accountDetail.getAccName() == null || ((AccountDetailItem) p).accountDetail.getAccName().isEmpty()).findAny().orElse(null) == null) {
                try {
                    AccountDetailDataList accountDetailDataList = new AccountDetailDataList(da);

                    for (Node object : RepeatingVB.getChildren()) {
                        accountDetailDataList.getOriginalList().add(((AccountDetailItem) object).accountDetail);
                    }

                    accountDetailDataList.update();
                    app.mainpage.showNotification(NotificationType.Success, "Operation Successful", this);
                    // Rebuilds RepeatingVB from the not-deleted accounts in the store, so the rows
                    // on screen show the saved state after the update.
                    loadSyncSetting();
                } catch (Exception ex) {
                    Logger.getLogger(SyncSettingPane.class.getName()).log(Level.SEVERE, null, ex);
                    app.mainpage.showNotification(NotificationType.Error, ex.getMessage(), this);
                }

            } else {
                app.mainpage.showNotification(NotificationType.Error, "you must fill all field ", this);
            }
        });
        Callback<TableColumn, TableCell> cellFactory = new Callback<TableColumn, TableCell>() {
            @Override
            public TableCell call(final TableColumn p) {
                return new TableEdit();
            }
        };

        // Draws the status column as an icon rather than text. "Failure" maps to delete.png and
        // "Success" to tick_32.png, both compared case-insensitively. Any other non-null status
        // shows warning_32.png.
        colLogStatus.setCellFactory(new Callback<TableColumn<Log, String>, TableCell<Log, String>>() {

            @Override
            public TableCell<Log, String> call(TableColumn<Log, String> param) {
                TableCell<Log, String> cell = new TableCell<Log, String>() {
                    @Override
                    public void updateItem(String status, boolean empty) {
                        // A null status, whether the row is empty or the log has none, goes to the
                        // else branch, which clears the icon and tooltip left over from the cell's
                        // previous use.
                        super.updateItem(status, empty);
                        if (status != null) {
                            // The Log is looked up by the cell's index in the table's items,
                            // because the cell value here is only the status string.
                            Log log = getTableView().getItems().get(getIndex());
                            HBox hb = new HBox();
                            hb.setAlignment(Pos.CENTER);
                            ImageView imageView = new ImageView();
                            if (status.equalsIgnoreCase("Failure"))
                                imageView.setImage(new Image("/com/sylator/santa/ui/Images/delete.png"));
                            else if (status.equalsIgnoreCase("Success"))
                                imageView.setImage(new Image("/com/sylator/santa/ui/Images/tick_32.png"));
                            else
                                imageView.setImage(new Image("/com/sylator/santa/ui/Images/warning_32.png"));
                            imageView.setFitHeight(25);
                            imageView.setFitWidth(25);
                            hb.getChildren().add(imageView);

                            // Long messages are cut for the tooltip. An 800-character message
                            // shows its first 499 characters (substring end 499 is exclusive), and
                            // a message of exactly 500 characters is shown whole.
                            setTooltip(new Tooltip(log.getmsg().length() > 500 ? log.getmsg().substring(0, 499) : log.getmsg()));
                            setGraphic(hb);

                        } else {
                            // reused cell without a log row: drop the previous icon
                            setTooltip(null);
                            setGraphic(null);
                        }
                    }

                };
                return cell;
            }
        });

        // Selecting tabLog reloads the log from the store. Selecting any other tab reloads the
        // URLs, interval and account rows, which discards unsaved edits in those rows.
        tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) {
                if (tabLog.equals(newValue))
                    loadLog();
                else
                    loadSyncSetting();

            }
        });
        // The trash button hands update() a single new Log in the Removed state. The table is then
        // emptied locally, not reloaded from the store. An exception is only logged, and the table
        // is left as it was.
        logRefresh.setOnAction(event -> {
            try {
                LogDataList logDataList = new LogDataList(app.da);
                Log log = new Log(da);
                log.setState(ObjectState.Removed);
                logDataList.getOriginalList().add(log);
                logDataList.update();
                logTb.getItems().clear();
            } catch (Exception ex) {
                Logger.getLogger(SyncSettingPane.class.getName()).log(Level.SEVERE, null, ex);
            }

        });
        // Only the log is loaded at construction. The URL fields and account rows stay empty until
        // a non-log tab is selected or accounts are saved.
        loadLog();
    }

    /**
     * Reloads mainPage.dimensions from the SalesDimension table, replacing the list object, so
     * unsaved combo edits are dropped. It then fills each combo pair from its master table
     * (BusinessUnit, BusinessStream, CostCenter) and preselects the item whose key matches the
     * stored entry for that stream and type.
     */
    public void loadDimensions() {

        try {
            mainPage.dimensions = StockItemList.selectAllNameValue(da, "SalesDimension", "Code", "Stream", "Name");
            List<NameValueObject> Bus = StockItemList.selectAllNameValue(da, "BusinessUnit", "BusinessUnit", "Name");
            ObservableList<NameValueObject> bus = FXCollections.observableArrayList(Bus);
            // Selections are cleared before the items are swapped. The listeners receive null here
            // and ignore it, so the reloaded dimensions are not altered.
            cmbBU_B2B.getSelectionModel().clearSelection();
            cmbBU_Ret.getSelectionModel().clearSelection();
            cmbBS_B2B.getSelectionModel().clearSelection();
            cmbBS_Ret.getSelectionModel().clearSelection();
            cmbCC_B2B.getSelectionModel().clearSelection();
            cmbCC_Ret.getSelectionModel().clearSelection();
            // Both business unit combos share one ObservableList instance, as do the two business
            // stream combos further down.
            cmbBU_B2B.setItems(bus);
            cmbBU_Ret.setItems(bus);

            // The body does not use i, so every pass makes the same selection. An empty
            // BusinessUnit table means the loop never runs and neither combo gets a preselection.
            for (int i = 0; i < bus.size(); i++) {
                //for b2b
                NameValueObject dimB2B = mainPage.dimensions.stream().filter(p -> p.getData().equals(StreamEnum.B2B.name()) && p.getType().equals(NameValueObjectType.BusinessUnit.name())).findAny().orElse(null);
                if (dimB2B != null)
                    cmbBU_B2B.getSelectionModel().select(cmbBU_B2B.getItems().stream().filter(p -> p.getKey().equals(dimB2B.getKey())).findAny().orElse(null));
                //for retail
                NameValueObject dimRetail = mainPage.dimensions.stream().filter(p -> p.getData().equals(StreamEnum.Retail.name()) && p.getType().equals(NameValueObjectType.BusinessUnit.name())).findAny().orElse(null);
                if (dimRetail != null)
                    cmbBU_Ret.getSelectionModel().select(cmbBU_Ret.getItems().stream().filter(p -> p.getKey().equals(dimRetail.getKey())).findAny().orElse(null));
            }

            List<NameValueObject> BSs = StockItemList.selectAllNameValue(da, "BusinessStream", "BusinessStream", "Name");
            ObservableList<NameValueObject> bss = FXCollections.observableArrayList(BSs);
            cmbBS_B2B.setItems(bss);
            cmbBS_Ret.setItems(bss);
            for (int i = 0; i < bss.size(); i++) {
                //for b2b
                NameValueObject dimB2B = mainPage.dimensions.stream().filter(p -> p.getData().equals(StreamEnum.B2B.name()) && p.getType().equals(NameValueObjectType.BusinessStream.name())).findAny().orElse(null);

                if (dimB2B != null)
                    cmbBS_B2B.getSelectionModel().select(cmbBS_B2B.getItems().stream().filter(p -> p.getKey().equals(dimB2B.getKey())).findAny().orElse(null));
                //for retail
                NameValueObject dimRetail = mainPage.dimensions.stream().filter(p -> p.getData().equals(StreamEnum.Retail.name()) && p.getType().equals(NameValueObjectType.BusinessStream.name())).findAny().orElse(null);
                if (dimRetail != null)
                    cmbBS_Ret.getSelectionModel().select(cmbBS_Ret.getItems().stream().filter(p -> p.getKey().equals(dimRetail.getKey())).findAny().orElse(null));
            }
            // The cost centre combos each get their own copy of the list, unlike the shared lists
            // above.
            List<NameValueObject> Ccs = StockItemList.selectAllNameValue(da, "CostCenter", "CostCenter", "Name");
            ObservableList<NameValueObject> css = FXCollections.observableArrayList(Ccs);
            cmbCC_B2B.setItems(FXCollections.observableArrayList(css));
            cmbCC_Ret.setItems(FXCollections.observableArrayList(css));

            for (int i = 0; i < css.size(); i++) {
                //for b2b
                NameValueObject dimB2B = mainPage.dimensions.stream().filter(p -> p.getData().equals(StreamEnum.B2B.name()) && p.getType().equals(NameValueObjectType.CostCentre.name())).findAny().orElse(null);
                if (dimB2B != null)
                    cmbCC_B2B.getSelectionModel().select(cmbCC_B2B.getItems().stream().filter(p -> p.getKey().equals(dimB2B.getKey())).findAny().orElse(null));
                //for retail
                NameValueObject dimRetail = mainPage.dimensions.stream().filter(p -> p.getData().equals(StreamEnum.Retail.name()) && p.getType().equals(NameValueObjectType.CostCentre.name())).findAny().orElse(null);
                if (dimRetail != null)
                    cmbCC_Ret.getSelectionModel().select(cmbCC_Ret.getItems().stream().filter(p -> p.getKey().equals(dimRetail.getKey())).findAny().orElse(null));
            }
        } catch (SQLException ex) {
            Logger.getLogger(SyncSettingPane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns true when value matches any AccountPaymentType constant name ignoring case, and
     * false otherwise, including for null, because equalsIgnoreCase(null) is false.
     */
    public boolean validateAccType(String value) {
        for (AccountPaymentType accType : AccountPaymentType.values()) {
            if (accType.name().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private void loadLog() {
        LogDataList logDataList = new LogDataList(da);
        logDataList.selectAll();
        // The table shows the list's own backing list, so later changes to that list appear in the
        // table directly.
        logTb.setItems(logDataList.getOriginalList());
    }

    /**
     * Reads app.syncSetting without a null check, so a screen opened without loaded settings
     * throws here on the first non-log tab change.
     */
    private void loadSyncSetting() {
        RepeatingVB.getChildren().clear();
        endPointUrl.setText(app.syncSetting.getBEURL());
        endPointUrlOMS.setText(app.syncSetting.getD365URL());

        tbSyncInterval.setText(Integer.toString(app.syncSetting.getSyncInterval()));
        AccountDetailDataList accountDetailDataList = new AccountDetailDataList(da);
        accountDetailDataList.selectAllNotDeleted();

        ObservableList<Node> nodes = FXCollections.observableArrayList();
        for (AccountDetail object : accountDetailDataList.getOriginalList()) {
            // Every item gets the total account count, not its position. With 3 saved accounts,
            // all three receive 3, whereas btnAdd passes the next position (size + 1).
            AccountDetailItem accountDetailItem = new AccountDetailItem(object, SyncSettingPane.this, accountDetailDataList.getOriginalList().size());
            nodes.add(accountDetailItem);
        }
        // The rows are collected first and added in one addAll, which produces a single change on
        // RepeatingVB.
        RepeatingVB.getChildren().addAll(nodes);
    }

    /**
     * Appends a blank account row only when no existing row has an empty account number, name or
     * type. Unlike btnAdd, this also checks the type and treats an empty list the same way, since
     * nothing matches the filter.
     */
    public void validateForNewAcct() {
        // isEmpty() is called directly, so every existing row must have non-null number, name and
        // type, or the check throws NullPointerException.
        if (RepeatingVB.getChildren().stream().filter(p -> ((AccountDetailItem) p).accountDetail.getAccNumber().isEmpty() || ((AccountDetailItem) p).accountDetail.getAccName().isEmpty() || ((AccountDetailItem) p).accountDetail.getAccType().isEmpty()).findAny().orElse(null) == null)
            RepeatingVB.getChildren().add(new AccountDetailItem(new AccountDetail(da), SyncSettingPane.this, RepeatingVB.getChildren().size() + 1));
    }
}
