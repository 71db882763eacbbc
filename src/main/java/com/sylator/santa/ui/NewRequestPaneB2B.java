/*
 * A JavaFX pane for building a B2B stock transfer request, with one tab for inbound requests and
 * one for outbound requests. Both tabs edit the single shared `request` field. Lines are added in
 * four ways: autocomplete over locally loaded products, a remote item-code lookup, serial scans,
 * or a CSV upload. Each line is shown as a card in the tab's VBox. Switching tabs or posting calls
 * ResetInterface, which replaces `request` with a fresh one. Posting sends the request as JSON to
 * the transfer-order endpoint and, on success, stores the request, its lines and a higher transfer
 * count locally. The availability check fills each line's available quantity from the location
 * chosen in cmbToStore.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTabPane;
import com.sylator.santa.IDBEntity;
import com.sylator.santa.IWebCallBack;
import com.sylator.santa.Request;
import com.sylator.santa.RequestItem;
import com.sylator.santa.RequestStatus;
import com.sylator.santa.RequestType;
import com.sylator.santa.RequestTypeEnum;
import com.sylator.santa.RequestitemSerial;
import com.sylator.santa.SearchClass;
import com.sylator.santa.StockItemB2B;
import com.sylator.santa.StockItemData;
import com.sylator.santa.Store;
import com.sylator.santa.UserType;
import com.sylator.santa.WebRequest;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.RequestDataList;
import com.sylator.santa.list.RequestItemDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.list.SyncSettingDataList;
import com.sylator.santa.report.CSVUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one in-progress Request at a time. Every handler reads and mutates `request`, and the card
 * boxes vbRepeatingRequested (inbound) and vbRepeatingRequested1 (outbound) must stay in step with
 * request.getItems() for the card lookups by item code to work.
 */
public class NewRequestPaneB2B extends UIParent {

    @FXML
    JFXTabPane tabPane;
    @FXML
    TextArea Comment;
    @FXML
    TextArea Comment1;
    @FXML
    private JFXButton btnRequest;
    @FXML
    private JFXButton btnRequest1;
    @FXML
    private JFXButton download;
    @FXML
    private JFXButton upload;
    @FXML
    private JFXButton download1;
    @FXML
    private JFXButton upload1;
    @FXML
    private JFXButton btnAvailQty1;
    @FXML
    private JFXButton btnAvailQty;
    @FXML
    private JFXButton btnAdd1;
    @FXML
    private JFXButton btnAdd;
    @FXML
    public VBox vbRepeatingRequested;
    @FXML
    public VBox vbRepeatingRequested1;
    @FXML
    public VBox vbWh;
    @FXML
    public VBox vbWh1;
    @FXML
    private JFXComboBox<Store> cmbToStore;

    @FXML
    private JFXComboBox<Store> cmbFromStore1;

    @FXML
    private JFXComboBox<Store> cmbTowareHouse1;

    @FXML
    private JFXComboBox<Store> cmbRequestStore;

    /**
     * The request being built. It is replaced, not cleared, by ResetInterface, so anything holding
     * the old object keeps stale lines.
     */
    public Request request;
    StockItemList stockItemList;
    String requestCode;
    StoreDataList storeDataList;
    public TransferPaneB2B parent;
    @FXML
    private TextField SearchTextField;
    @FXML
    private TextField SearchTextField1;
    @FXML
    private StackPane stackPane;
    @FXML
    private StackPane stackPane1;
    /**
     * Set to the progress box of the most recent remote operation. Each operation also keeps its
     * own box reference for removal.
     */
    VBox progressContainer;
    SyncSettingDataList syncSettingDataList = null;
    @FXML
    private Tab tabInbound;
    @FXML
    private Tab tabOubound;

    @FXML
    public JFXDialog dialog;
    /**
     * Progress box of the btnAdd lookup. It is kept as a field so the lookup's callbacks can
     * remove it from stackPane.
     */
    VBox box;
    ArrayList<ParameterValue> ar = new ArrayList<>();
    String qry;
    /**
     * Filled by loadALLProducts at the end of the constructor and searched by searchDataHere. It
     * is null until then.
     */
    public List<StockItemData> allProducts;
    /**
     * Shared by cmbRequestStore, cmbTowareHouse1, cmbToStore and cmbFromStore1. Index 0 is the
     * synthetic "Bulk" entry added in the constructor, so select(0) picks it.
     */
    ObservableList<Store> stores;
    String url = "";
    String payload = "";
    JSONObject ra = null;
    JSONArray arr = null;
    String reqCode = null;

    public NewRequestPaneB2B(Santa app, TransferPaneB2B parent) {
        // The @FXML controls are used straight after this call, so the FXML named here must be
        // loaded and injected by then.
        super("NewRequestPaneB2B.fxml", app);
        this.hasParent = true;
        this.santa = app;
        title = "New Request";
        upload.setGraphic(fontAwesome.create(FontAwesome.Glyph.UPLOAD).color(Color.WHITE).size(15));
        upload1.setGraphic(fontAwesome.create(FontAwesome.Glyph.UPLOAD).color(Color.WHITE).size(15));
        download.setGraphic(fontAwesome.create(FontAwesome.Glyph.DOWNLOAD).color(Color.WHITE).size(15));
        download1.setGraphic(fontAwesome.create(FontAwesome.Glyph.DOWNLOAD).color(Color.WHITE).size(15));
        btnAvailQty1.setGraphic(fontAwesome.create(FontAwesome.Glyph.SEARCH_PLUS).color(Color.WHITE).size(15));
        btnAvailQty.setGraphic(fontAwesome.create(FontAwesome.Glyph.SEARCH_PLUS).color(Color.WHITE).size(15));
        General.selectAll(SearchTextField);
        // UserType.valueOf throws IllegalArgumentException if the role description is not an exact
        // constant name. The Outbound tab stays enabled only when headOfficeOnly returns true for
        // the role.
        tabOubound.setDisable(!TempRoleManagement.headOfficeOnly(UserType.valueOf(mainPage.currentUser.getRoleDescription())));
        // The first request is Inbound, with a code from getUniqueId and the user's company store
        // as from-store. postRequest later overwrites the from-store from a combo.
        request = new Request(da);
        request.setRequestType(RequestType.Inbound.name());
        request.setCode(Santa.getUniqueId(currentUser.getParentCompany().getStoreCode()));
        request.setFromStoreCode(app.currentUser.getParentCompany().getStoreCode());
        ObservableList<String> options = FXCollections.observableArrayList();
        // Collects the name of every RequestType constant except the first declared one (index 0).
        for (int i = 0; i < RequestType.values().length; i++) {
            if (i != 0) {
                options.add(RequestType.values()[i].name());
            }
        }

        vbRepeatingRequested.setFillWidth(true);
        vbRepeatingRequested1.setPrefWidth(getPrefWidth());
        download.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                download();
            }
        });
        download1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                download();
            }
        });
        upload.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                upload();
            }
        });
        upload1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                upload();
            }
        });
        // Any tab change resets the pane, so lines added on one tab are dropped when the other tab
        // is opened.
        tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) {
                if (tabInbound.equals(newValue)) {
                    ResetInterface(true);
                } else {
                    ResetInterface(false);
                }
            }
        });

        storeDataList = new StoreDataList(da);
        storeDataList.selectAll(da);
        this.parent = parent;

        // Suggestion lists longer than 25 are cut to the first 25. Lists of 25 or fewer are shown
        // whole.
        AutoCompletionBinding<StockItemData> autoCompletionBinding = TextFields.bindAutoCompletion(SearchTextField, suggestionRequest -> {
            // searchDataHere does a case-insensitive substring match on code or description over
            // allProducts.
            List<StockItemData> result = searchDataHere(suggestionRequest.getUserText());
            return result.size() > 25 ? result.subList(0, 25) : result;
        });
        
        // Picking an inbound suggestion adds or increments a line through populate.
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<StockItemData>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<StockItemData> event) {
           
                populate(event.getCompletion());
            }
        });

        autoCompletionBinding.setPrefWidth(550);
        // Same suggestion source for the outbound field, but picks go through populate1 into the
        // outbound card box.
        AutoCompletionBinding<StockItemData> autoCompletionBinding1 = TextFields.bindAutoCompletion(SearchTextField1, suggestionRequest -> {
            List<StockItemData> result = searchDataHere(suggestionRequest.getUserText());
            return result.size() > 25 ? result.subList(0, 25) : result;
        });       
         
        autoCompletionBinding1.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<StockItemData>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<StockItemData> event) {
               
                populate1(event.getCompletion());

            }
        });
        // Pressing Enter in the outbound search field treats the typed text as a serial. The item
        // is the first entry of itemList's original list, and the trimmed field text is recorded
        // as that item's serial.
        SearchTextField1.setOnAction(event ->{
            StockItemList itemList= new StockItemList(da);
            if(itemList.getOriginalList().size()>0)
            {
                RequestItem reqItem=request.getItems().stream()
                        .filter(x->x.getItemCode().equals(itemList.getOriginalList().get(0).getItemCode()))
                        .findAny().orElse(null);
                // No line for this item yet: create one with a single serial. Its quantity is then
                // set to the serial count, 1.
                if(reqItem==null)
                {
                    reqItem=new RequestItem(da);
                    reqItem.setItemCode(itemList.getOriginalList().get(0).getItemCode());
                    reqItem.setItemName(itemList.getOriginalList().get(0).getName());
                    reqItem.setQuantity(1);
                    reqItem.setRequestCode(request.getCode());
                    RequestitemSerial serial=new RequestitemSerial(da);
                    serial.setItemCode(reqItem.getItemCode());
                    // Links the serial to the line's code and request code, which postRequest
                    // sends as requestItemCode.
                    serial.setRequestItemCode(reqItem.getCode());
                    serial.setRequestCode(reqItem.getRequestCode());
                    serial.setSerial(SearchTextField1.getText().trim());
                    reqItem.getSerials().add(serial);
                    reqItem.setQuantity(reqItem.getSerials().size());
                    // Appended at the end; resetNumbering below renumbers all lines.
                    request.getItems().add(request.getItems().size(), reqItem);
                    vbRepeatingRequested1.getChildren().add(new RequestItemRepeatingCartB2B(reqItem, this));                      
                }
                else if(reqItem.getSerials().stream()
                        .filter(z->z.getSerial().equals(SearchTextField1.getText().trim())).count()==0){
                    RequestitemSerial serial=new RequestitemSerial(da);
                    serial.setItemCode(reqItem.getItemCode());
                    serial.setRequestItemCode(reqItem.getCode());
                    serial.setRequestCode(reqItem.getRequestCode());
                    serial.setSerial(SearchTextField1.getText().trim());
                    reqItem.getSerials().add(serial);
                    reqItem.setQuantity(reqItem.getSerials().size());
                    // The cast expects every child of the outbound box to be a
                    // RequestItemRepeatingCart. The cards added here are
                    // RequestItemRepeatingCartB2B instances.
                    RequestItemRepeatingCart cart = (RequestItemRepeatingCart) vbRepeatingRequested1.getChildren().stream().filter(cat -> (((RequestItemRepeatingCart) (cat)).product.getItemCode().equals(itemList.getOriginalList().get(0).getItemCode()))).findAny().orElse(null);
                    cart.product.setQuantity(cart.product.getSerials().size());
                }
                else{
                    parent.mainPage.showNotification(NotificationType.Information, "Item with the same serial already scanned.", parent);
                }
                // Runs after any of the three branches, including the duplicate case.
                request.resetNumbering();
            }
            else{
                 parent.mainPage.showNotification(NotificationType.Information, "No item found for Serial " + SearchTextField1.getText(), parent);
            }
            // Cleared and refocused on every path so the next scan can be typed straight away.
            SearchTextField1.clear();
            SearchTextField1.requestFocus();
      
        });

        autoCompletionBinding1.setPrefWidth(550);
        // The warehouse selectors are enabled only for RetailHead and Administrator roles.
        vbWh.setDisable(!(mainPage.currentUser.getRoleDescription().equals(UserType.RetailHead.name()) || mainPage.currentUser.getRoleDescription().equals(UserType.Administrator.name())));
        vbWh1.setDisable(!(mainPage.currentUser.getRoleDescription().equals(UserType.RetailHead.name()) || mainPage.currentUser.getRoleDescription().equals(UserType.Administrator.name())));
        // Stores with a null or empty name are left out of every combo.
        stores = FXCollections.observableArrayList(storeDataList.getOriginalList().stream().filter(store -> store.getName() != null && !store.getName().isEmpty()).collect(Collectors.toList()));
        // Inserts a synthetic "<company store name> Bulk" entry at index 0, built from the
        // company's B2B location code.
        stores.add(0, new Store(currentUser.getParentCompany().getStoreName() + " Bulk", currentUser.getParentCompany().getB2bLocationCode(), "", "", "", da));
        cmbRequestStore.setItems(stores);
        
        if (currentUser != null && currentUser.getParentCompany() != null) {
            // When a store whose code equals the company's B2B location code is found, it is
            // selected and the combo is locked. Otherwise the combo stays editable with no
            // selection.
            Store store = cmbRequestStore.getItems().stream().filter(s -> s.getCode().equals(currentUser.getParentCompany().getB2bLocationCode())).findAny().orElse(null); 
            if (store != null) {
                cmbRequestStore.setDisable(true);
                cmbRequestStore.getSelectionModel().select(store);
            }
        }

        cmbTowareHouse1.setItems(stores);
        // Outbound from-warehouse defaults to index 0, the Bulk entry.
        cmbTowareHouse1.getSelectionModel().select(0);
        cmbToStore.setItems(stores);
        cmbToStore.getSelectionModel().select(stores.stream().filter(st -> st.getCode().equals(currentUser.getParentCompany().getStoreCode())).findAny().orElse(null));
        // The listener on cmbToStore is added only after the selection above, so that selection
        // does not reach the request. The to-store code is set directly here instead.
        request.setToStoreCode(currentUser.getParentCompany().getStoreCode());
        cmbToStore.setDisable(true);
        // Keeps the request's to-store code and name in step with later cmbToStore changes. A null
        // selection is ignored.
        cmbToStore.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                if (newValue != null) {
                    request.setToStoreCode(((Store) newValue).getCode());
                    request.setToStoreName(((Store) newValue).getName());
                }
            }
        });

        cmbFromStore1.setItems(stores);
        // On the outbound tab, cmbFromStore1's selection becomes the request's to-store code.
        // postRequest also reads its name as the to-store name.
        cmbFromStore1.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                if (newValue != null) {
                    request.setToStoreCode(((Store) newValue).getCode());
                }
            }
        });
        
        btnRequest.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.GREEN).size(MenuControl.iconSize));
        btnRequest1.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.GREEN).size(MenuControl.iconSize));
        // Inbound submit. Each failed check appends its message, so one notification lists them
        // all. For example, no cards and an empty reason give two lines.
        btnRequest.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                String error = "";
                request.setReason(Comment.getText());

                // Checks both the card box and request.getItems(), because cards and lines are
                // kept separately.
                if (vbRepeatingRequested.getChildren().size() == 0) {
                    error = "No item picked for Transfer \n";
                }
                if (request.getReason() == null || request.getReason().isEmpty()) {
                    error = error + "Please select or type reason for this request \n";
                }
                if (request.getItems().size() == 0) {
                    error = error + "Please add item(s) for for this request \n";
                }
                // Any line with quantity 0 blocks the submit.
                if (request.getItems().stream().filter(p -> p.getQuantity() == 0).findAny().orElse(null) != null) {
                    error = error + "Please make sure you set quantity for all items \n";
                }
                if (request.getToStoreCode() == null || request.getToStoreCode().isEmpty()) {
                    error = error + "Please make sure you select Destination store";
                }

                if (error.isEmpty()) {
                    if ((mainPage.currentUser.getRoleDescription().equals(UserType.RetailHead.name()) || mainPage.currentUser.getRoleDescription().equals(UserType.Administrator.name()))) {
                        // postRequest sets the from-store again from cmbRequestStore, so this
                        // value is overwritten before posting.
                        request.setFromStoreCode(cmbRequestStore.getSelectionModel().getSelectedItem().getCode());
                    }

                    postRequest();
                } else {
                    parent.mainPage.showNotification(NotificationType.Error, error, parent);
                }
            }
        });

        // Outbound submit, with the same checks against Comment1 and the outbound card box. The
        // to-store code here comes only from cmbFromStore1's listener.
        btnRequest1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                String error = "";
                request.setReason(Comment1.getText());
                if (vbRepeatingRequested1.getChildren().size() == 0) {
                    error = "No item picked for Transfer \n";
                }
                if (request.getReason() == null || request.getReason().isEmpty()) {
                    error = error + "Please select or type reason for this request \n";
                }
                if (request.getItems().size() == 0) {
                    error = error + "Please add item(s) for for this request \n";
                }
                if (request.getItems().stream().filter(p -> p.getQuantity() == 0).findAny().orElse(null) != null) {
                    error = error + "Please make sure you set quantity for all items \n";
                }
                if (request.getToStoreCode() == null || request.getToStoreCode().isEmpty()) {
                    error = error + "Please make sure you select Destination store";
                }

                if (error.isEmpty()) {
                    // postRequest sets this from-store again from the same combo.
                    if (mainPage.currentUser.getRoleDescription().equals(UserType.RetailHead.name()) || mainPage.currentUser.getRoleDescription().equals(UserType.Administrator.name())) {
                        request.setFromStoreCode(cmbTowareHouse1.getSelectionModel().getSelectedItem().getCode());
                    }
                    postRequest();
                } else {
                    parent.mainPage.showNotification(NotificationType.Error, error, parent);
                }
            }
        });

        // checkRequestQty queries the location selected in cmbToStore, not the from-store set
        // here. It needs at least one line to build its item list.
        btnAvailQty1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (request.getItems().size() > 0) {
                    if (mainPage.currentUser.getRoleDescription().equals(UserType.RetailHead.name()) || mainPage.currentUser.getRoleDescription().equals(UserType.Administrator.name())) {
                        request.setFromStoreCode(cmbRequestStore.getSelectionModel().getSelectedItem().getCode());
                    }
                    checkRequestQty();
                } else {
                    parent.mainPage.showNotification(NotificationType.Error, "No item to check", parent);
                }

            }
        });

        btnAvailQty.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (request.getItems().size() > 0) {
                    // checkRequestQty reads cmbToStore's selection, so a null selection is caught
                    // here first.
                    if (cmbToStore.getSelectionModel().getSelectedItem() != null) {
                        checkRequestQty();
                    } else {
                        parent.mainPage.showNotification(NotificationType.Error, "Please select source store", parent);
                    }
                } else {
                    parent.mainPage.showNotification(NotificationType.Error, "No item to check", parent);
                }

            }
        });

        // Looks the typed item code up remotely. An overlay progress bar sits on stackPane until a
        // callback removes it.
        btnAdd.setOnAction(event -> {
            if (!SearchTextField.getText().isEmpty()) {
                JFXProgressBar progressIndicator = new JFXProgressBar();
                progressIndicator.setProgress(-1.0f);
                box = new VBox(progressIndicator);
                box.setAlignment(Pos.CENTER);
                progressContainer = box;
                stackPane.getChildren().add(box);
                Service service = new Service() {
                    @Override
                    protected Task createTask() {
                        return new Task() {
                            @Override
                            protected Object call() throws Exception {
                                // The whole trimmed field text is sent as itemIds.
                                JSONObject param = new JSONObject().put("itemIds", SearchTextField.getText().trim());
                                new SyncData(santa, da, currentUser.getParentCompany()).getITemB2B(param, new IDBEntity<StockItemB2B>() {

                                    @Override
                                    public void onSuccess(ObservableList<StockItemB2B> data) {
                                        stackPane.getChildren().remove(box);
                                        if (data.isEmpty()) {
                                            mainPage.showNotification(NotificationType.Information, "No result found", NewRequestPaneB2B.this);
                                        } else {
                                            // Only the first returned item is used. It becomes a
                                            // new quantity-1 line, or adds 1 to the existing card.
                                            RequestItem requestItem = request.getItems().stream().filter(si -> si.getItemCode().equals(data.get(0).getItemCode())).findAny().orElse(null);
                                            if (requestItem == null) {
                                                requestItem = new RequestItem(da);
                                                requestItem.setItemCode(data.get(0).getItemCode());
                                                requestItem.setItemName(data.get(0).getName());
                                                requestItem.setQuantity(1);
                                                requestItem.setNetWeight(data.get(0).getNetWeight());
                                                requestItem.setRequestCode(request.getCode());
                                                request.getItems().add(request.getItems().size(), requestItem);
                                                vbRepeatingRequested.getChildren().add(new RequestItemRepeatingCartB2B(requestItem, NewRequestPaneB2B.this));
                                            } else {
                                                // The existing line's card is found in the inbound
                                                // box by item code, and its product quantity is
                                                // raised by 1.
                                                RequestItemRepeatingCart cart = (RequestItemRepeatingCart) vbRepeatingRequested.getChildren().stream().filter(cat -> (((RequestItemRepeatingCart) (cat)).product.getItemCode().equals(data.get(0).getItemCode()))).findAny().orElse(null);
                                                cart.product.setQuantity(cart.product.getQuantity() + 1);
                                            }
                                            // The field is cleared only when an item was found, so
                                            // a failed lookup keeps the typed code.
                                            SearchTextField.setText("");
                                            request.resetNumbering();
 
                                            // Removing a node already removed just leaves the
                                            // children unchanged.
                                            stackPane.getChildren().remove(box);

                                        }
                                    }

                                    @Override
                                    public void onError(String data) {
                                        stackPane.getChildren().remove(box);
                                        // The raw "Read timed out" message is replaced by a
                                        // generic retry message. Other error text is shown as-is.
                                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, NewRequestPaneB2B.this);

                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", NewRequestPaneB2B.this);

                                    }
                                });
                                return null;
                            }
                        };
                    }
                };
                progressIndicator.progressProperty().bind(service.progressProperty());
                // Fires only if call() throws. The lookup's own errors arrive through onError and
                // onTimeOut instead.
                service.setOnFailed(failEvent -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), NewRequestPaneB2B.this);
                });
                service.start();
            } else {
                mainPage.showNotification(NotificationType.Information, "Please supply item code", this);
            }
        });

        // Runs last. The autocompletion lambdas above read allProducts, which is null until this
        // has run.
        loadALLProducts();
    }

    /**
     * Replaces allProducts with every row of the local StockItem table, copying code, name and net
     * weight into StockItemData objects.
     */
    void loadALLProducts() {
        allProducts = new ArrayList<>();
        StockItemList localProducts = new StockItemList(da);
        localProducts.selectAll("Select * from StockItem", da.getEmptyParameterValues());
        localProducts.getOriginalList().forEach(pr -> {
            StockItemData stockData = new StockItemData(pr.getItemCode(), pr.getName());
            stockData.setNetWeight(pr.getNetWeight());
            allProducts.add(stockData);
        });
    }

    /**
     * Returns true when the text parses as a JSONObject. Any exception from the parse, including
     * malformed text, gives false.
     */
    boolean isJSonObject(String str) {
        try {
            JSONObject jo = new JSONObject(str);
            return true;
        } catch (Exception ex) {
            return false;
        }

    }
    
    /**
     * Shows the serial-scan content for one line inside stackPane. Overlay close is off, so the
     * dialog closes only from its own content.
     */
    public void showDialog(RequestItem requestItem) {
        dialog = new JFXDialog();
        dialog.setDialogContainer(stackPane);
        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
        dialog.setContent(new TransferReleaseScanSerialB2B(santa, this,requestItem));
        dialog.setOverlayClose(false);
        dialog.show();
    }

    void postRequest() {
        // Marks the request as PENDING, B2B and owned by the current user name before it is
        // serialised.
        request.setOriginatedUser(santa.currentUser.getUserName());
        request.setStatus(RequestStatus.PENDING.name());
        request.setIsB2B(true);
        // This runs after the button handlers. The posted from-store is the one chosen in
        // cmbTowareHouse1 (Outbound) or cmbRequestStore (Inbound), and that combo needs a selection.
        Store fromStore = RequestType.Outbound.name().equals(request.getRequestType()) ? cmbTowareHouse1.getSelectionModel().getSelectedItem() : cmbRequestStore.getSelectionModel().getSelectedItem();
        request.setFromStoreCode(fromStore.getCode());
        request.setFromStoreName(fromStore.getName());
        // Outbound takes the destination name from cmbFromStore1, which must then have a
        // selection. Inbound uses the user's company store name.
        request.setToStoreName(RequestType.Outbound.name().equals(request.getRequestType()) ? cmbFromStore1.getSelectionModel().getSelectedItem().getName() : currentUser.getParentCompany().getStoreName());
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        // The Service runs the JSON build and HTTP call in a background Task. Every outcome
        // removes the local progress box through Platform.runLater.
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {
                            //save request
                            JSONArray jSONArray = new JSONArray();
                            JSONObject job = new JSONObject();
                                job.put("recId", request.getCode());
                                job.put("requestReason", request.getReason());
                                job.put("status", request.getStatus());
                                job.put("requestReason", request.getReason());
                                // Codes are trimmed before sending. A null from-store or to-store
                                // code throws here and is reported by the outer catch.
                                job.put("fromLocationCode", request.getFromStoreCode().trim());
                                job.put("fromLocationName", request.getFromStoreName());
                                job.put("isB2B", true);
                                job.put("requesttype", request.getRequestType());
                                job.put("requestUser", request.getoriginatedUser());
                                job.put("toLocationCode", request.getToStoreCode().trim());
                                job.put("toLocationName", request.getToStoreName());
                                // Both dates are the local time formatted as yyyy-MM-dd HH:mm:ss
                                // when the payload is built.
                                job.put("lastUpdatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                job.put("requestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                JSONArray jab = new JSONArray();

                                // One JSON line per request item, carrying all of its quantity
                                // fields and its serials.
                                for (RequestItem requestItem : request.getItems()) {
                                    JSONObject joItem = new JSONObject();
                                    joItem.put("requestCode", request.getCode());
                                    joItem.put("quantityTransfer", requestItem.getQuantity());
                                    joItem.put("releasedQuantity", requestItem.getReleasedQuantity());
                                    joItem.put("returnedQty", requestItem.getReturnedQty());
                                    joItem.put("toStoreInitQty", requestItem.getToStoreInitQty());
                                    joItem.put("acceptedQty", requestItem.getAcceptedQty());
                                    joItem.put("approvedQty", requestItem.getApprovedQty());
                                    joItem.put("lineNumber", requestItem.getLineNumber());
                                    joItem.put("netWeight", requestItem.getNetWeight());
                                    joItem.put("itemId", requestItem.getItemCode());
                                    joItem.put("itemName", requestItem.getItemName());
                                    joItem.put("code", requestItem.getCode());
                                    JSONArray jsonSerials = new JSONArray();
                                    for (RequestitemSerial serial : requestItem.getSerials()) {
                                        JSONObject jsSerial = new JSONObject();
                                        jsSerial.put("requestItemCode", serial.getRequestItemCode());
                                        jsSerial.put("serial", serial.getSerial());
                                        jsSerial.put("itemCode", serial.getItemCode());
                                        // Serials are always sent as not yet accepted.
                                        jsSerial.put("isAccepted", false);
                                        jsSerial.put("sysSerial", serial.getSysSerial());
                                        jsonSerials.put(jsSerial);

                                    }
                                    joItem.put("Serials", jsonSerials);
                                    jab.put(joItem);
                                }
                                job.put("transferOrderLines", jab);
                                jSONArray.put(job);
                                new WebRequest("transferorder/createTransferOrder", RequestTypeEnum.POST, jSONArray.toString(), null, new IWebCallBack() {

                                    @Override
                                    public void onSuccess(String data) {
                                        try {
                                            // The response must be a JSON object. A parse failure
                                            // lands in the catch below and the local save is
                                            // skipped.
                                            JSONObject reqJSONObject = new JSONObject(data);
                                            //Save Request
                                            RequestItemDataList requestItemDataList = new RequestItemDataList(da);
                                            RequestDataList requestDataList = new RequestDataList(da);
                                            requestDataList.getOriginalList().add(request);
                                            // Only an Outbound request with autoRelease becomes
                                            // RELEASED here. getString throws if the response has
                                            // no transferId, which the catch reports.
                                            if (request.getRequestType().equals(RequestType.Outbound.name()) && request.getAutoRelease()) {
                                                request.setStatus(RequestStatus.RELEASED.name());
                                                request.setTransferId(reqJSONObject.getString("transferId"));
                                            }
                                            System.out.println(data);
                                            // Flagged as synced because the server has accepted
                                            // it.
                                            request.setSyncFlag(true);
                                            // The request, its lines and the company row with the
                                            // transfer count raised by 1 are written between
                                            // da.start and da.end.
                                            da.start();
                                            requestDataList.update();
                                            requestItemDataList.getOriginalList().addAll(request.getItems());
                                            requestItemDataList.update();
                                            currentUser.getParentCompany().setLastTransferCount(currentUser.getParentCompany().getLastTransferCount() + 1);
                                            CompanyDataList companyDataList = new CompanyDataList(da);
                                            companyDataList.getOriginalList().add(currentUser.getParentCompany());
                                            companyDataList.update();
                                            da.end();
                                            // UI changes are queued onto the FX thread with
                                            // Platform.runLater.
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                // The "released" wording depends on the request type
                                                // and the role's release permission, not on the
                                                // RELEASED status set above.
                                                if (request.getRequestType().equals(RequestType.Outbound.name()) && TempRoleManagement.canReleaseWithoutApproval(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
                                                    parent.mainPage.showNotification(NotificationType.Success, "Request released successfully", parent);
                                                } else {
                                                    parent.mainPage.showNotification(NotificationType.Success, "Transfer request " + request.getCode() + " created successfully", parent);
                                                }
                                                // Resets to the same tab's type, so the user gets a
                                                // fresh request on the tab they posted from.
                                                ResetInterface(request.getRequestType().equals(RequestType.Inbound.name()));
                                            });

                                        } catch (Exception ex) {
                                            Logger.getLogger(NewRequestPaneB2B.class.getName()).log(Level.SEVERE, null, ex);
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                parent.mainPage.showNotification(NotificationType.Error, ex.getMessage(), parent);

                                            });
                                        }
                                    }

                                    @Override
                                    public void onError(String data) {
                                        Platform.runLater(() -> {
                                            stackPane.getChildren().remove(box);
                                            // Same mapping of "Read timed out" to the retry
                                            // message as in the item lookup.
                                            parent.mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, parent);

                                        });
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        Platform.runLater(() -> {
                                            stackPane.getChildren().remove(box);
                                            parent.mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", parent);

                                        });
                                    }
                                }).execute(false);

                        } catch (Exception ex) {
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                parent.mainPage.showNotification(NotificationType.Error, ex.getMessage(), parent);
                            });
                            Logger.getLogger(NewRequestPaneB2B.class.getName()).log(Level.SEVERE, null, ex);

                        }
                        return null;
                    }
                };
            }
        };
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();

    }

    /**
     * Fetches stock levels for every line at the cmbToStore location and writes them onto the
     * matching lines.
     */
    void checkRequestQty() {
        try {
            JFXProgressBar progressIndicator = new JFXProgressBar();
            progressIndicator.setProgress(-1.0f);
            VBox box = new VBox(progressIndicator);
            box.setAlignment(Pos.CENTER);
            progressContainer = box;
            stackPane.getChildren().add(box);
            Service service = new Service() {
                @Override
                protected Task createTask() {
                    return new Task() {
                        @Override
                        protected Object call() throws Exception {
                            try {
                                 String itemId="";
                                 // Joins item codes with commas. Lines A1 and B2 give "A1,B2,",
                                 // and the substring below drops the trailing comma to give
                                 // "A1,B2".
                                 for (RequestItem requestItem : request.getItems()) {
                                   itemId+=requestItem.getItemCode()+",";
                                 }
                                // With no lines the string is empty and substring(0, -1) throws.
                                // Both callers check for at least one line first.
                                itemId=itemId.substring(0, itemId.length()-1);
                                // The location code comes from cmbToStore, and the location is
                                // always flagged as retail.
                                JSONObject param = new JSONObject().put("item_Id", itemId).
                                        put("locationId", cmbToStore.getSelectionModel().getSelectedItem().getCode()).
                                        put("isRetailLocation", true);
                                new SyncData(santa, da, currentUser.getParentCompany()).getInventoryB2B(param, new IDBEntity<StockItemB2B>() {

                                    @Override
                                    public void onSuccess(ObservableList<StockItemB2B> data) {
                                        stackPane.getChildren().remove(box);
                                        if (data.isEmpty()) {
                                            mainPage.showNotification(NotificationType.Information, "No result found", NewRequestPaneB2B.this);
                                        } else {
                                            data.forEach(ac -> {
                                                // Expects every returned item code to match a line
                                                // on the request, because get() throws
                                                // NoSuchElementException when none does.
                                                RequestItem requestItem1 = request.getItems().stream().filter(p -> p.getItemCode().equals(ac.getItemCode())).findAny().get();
                                                // Quantity is truncated by the int cast. A returned
                                                // 4.7 stores 4 as both available and to-store
                                                // initial quantity.
                                                requestItem1.availableQtyProperty().set((int) ac.getQuantity());
                                                requestItem1.setToStoreInitQty((int) ac.getQuantity());
                                            });
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Success, "Quantity successfully loaded", parent);

                                        }
                                    }

                                    @Override
                                    public void onError(String data) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, NewRequestPaneB2B.this);

                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", NewRequestPaneB2B.this);
                                    }
                                });

                            } catch (Exception ex) {
                                Logger.getLogger(NewRequestPaneB2B.class.getName()).log(Level.SEVERE, null, ex);
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    parent.mainPage.showNotification(NotificationType.Error, ex.getMessage(), parent);

                                });
                            }
                            return null;
                        }
                    };
                }
            };
            progressIndicator.progressProperty().bind(service.progressProperty());
            service.start();
        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), parent);
            Logger.getLogger(NewRequestPaneB2B.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Saves a CSV template that holds only the header row "Item Code,Quantity". Cancelling the
     * chooser does nothing.
     */
    void download() {

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Template");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Document", Arrays.asList("*.csv", "*.CSV")));
        File file = fileChooser.showSaveDialog(santa.stage);
        FileWriter fileWriter = null;
        try {
            if (file != null) {
                fileWriter = new FileWriter(file);
                //Write a new row to CSV
                CSVUtils.writeLine(fileWriter, Arrays.asList("Item Code", "Quantity"));
                fileWriter.flush();
                fileWriter.close();
                mainPage.showNotification(NotificationType.Information, "Template downloaded successfully", this);
            }
        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
            Logger.getLogger(NewRequestPaneB2B.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Reads a CSV of item codes and quantities and merges it into the current request, then
     * rebuilds the card boxes.
     */
    void upload() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Template");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Document", Arrays.asList("*.csv", "*.CSV")));
        String line;
        String FieldDelimiter = ",";
        File file = fileChooser.showOpenDialog(santa.stage);
        // Cancelling the chooser leaves the request untouched.
        if (file == null) {
            return;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String errors = "";
            List<RequestItem> requestItems = new ArrayList<>();
            int count = 0;
            while ((line = br.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so "A1," gives two fields with an
                // empty quantity. A row with no comma gives one field, and fields[1] throws.
                String fields[] = line.split(FieldDelimiter, -1);
                 // Row 0 is skipped as the header. Rows with an empty code or empty quantity are
                 // skipped silently.
                 if(count>0&&!fields[0].isEmpty()&&!fields[1].isEmpty()){
                // Codes are matched in upper case, trimmed, against santa.Products.
                StockItemData data = santa.Products.stream().filter(v -> v.getItemCode().equals(fields[0].toUpperCase().trim())).findAny().orElse(null);
                if (data == null) {
                    // Unknown codes are collected. Rows X1 and X2 give "The following item(s) not
                    // found: X1,X2,".
                    if (errors.isEmpty()) {
                        errors = "The following item(s) not found: ";
                    }
                    errors += fields[0].toUpperCase().trim() + ",";
                } else {
                    // Looks first in the request, then in lines already created from this file, so
                    // repeated codes merge into one line.
                    RequestItem requestItemExist = request.getItems().stream().filter(v -> v.getItemCode().equals(fields[0].toUpperCase().trim())).findAny().orElse(null);
                    if (requestItemExist == null) {
                        requestItemExist = requestItems.stream().filter(v -> v.getItemCode().equals(fields[0].toUpperCase().trim())).findAny().orElse(null);

                    }
                    if (requestItemExist == null) {
                        RequestItem requestItem = new RequestItem(da);
                        requestItem.setItemCode(fields[0].toUpperCase().trim());
                        requestItem.setItemName(data.getDescription());
                        // The quantity text is parsed without trimming, so spaces or non-integer
                        // text throw NumberFormatException. The catch reports it, and no new lines
                        // from this file are added. Increases already made to existing request
                        // lines stay.
                        requestItem.setQuantity(Integer.valueOf(fields[1]));
                        requestItem.setRequestCode(request.getCode());
                        requestItems.add(requestItem);
                    } else {
                        // Adds to an existing line. Rows "A1,2" and "a1,3" give one line A1 with
                        // quantity 5.
                        requestItemExist.setQuantity(requestItemExist.getQuantity() + Integer.valueOf(fields[1]));
                    }

                }
                 }
                 count++;
            }
            request.getItems().addAll(requestItems);
            request.resetNumbering();
            // Both boxes are cleared and rebuilt from the merged lines, in the box of the
            // request's current type.
            vbRepeatingRequested.getChildren().clear();
            vbRepeatingRequested1.getChildren().clear();
            request.getItems().forEach(v -> {
                if (request.getRequestType().equals(RequestType.Inbound.name())) {
                    vbRepeatingRequested.getChildren().add(new RequestItemRepeatingCartB2B(v, this));
                } else {
                    vbRepeatingRequested1.getChildren().add(new RequestItemRepeatingCartB2B(v, this));
                }

            });
            // The unknown-code list, when present, replaces the success message and is shown as
            // information.
            mainPage.showNotification(NotificationType.Information, errors.isEmpty() ? "Data uploaded successfully" : errors, this);
        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
            Logger.getLogger(NewRequestPaneB2B.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Replaces request with an empty one of the given type, so any lines not yet posted are
     * dropped. On the inbound side the new request's to-store is set directly to the user's own
     * store, because cmbToStore's listener fires only when the selection actually changes.
     */
    void ResetInterface(boolean isInbound) {
        if (isInbound) {
            vbRepeatingRequested.getChildren().clear();
            // Reselects the user's own store, which through the listener also sets the old
            // request's to-store before `request` is replaced.
            cmbToStore.getSelectionModel().select(stores.stream().filter(st -> st.getCode().equals(currentUser.getParentCompany().getStoreCode())).findAny().orElse(null));
            SearchTextField.clear();
            Comment.clear();
            request = new Request(da);
            request.setRequestType(RequestType.Inbound.name());
            if (currentUser != null && currentUser.getParentCompany() != null) {
                // cmbRequestStore is matched on the B2B location code, as in the constructor.
                Store store = cmbRequestStore.getItems().stream().filter(s -> s.getCode().equals(currentUser.getParentCompany().getB2bLocationCode())).findAny().orElse(null); 
                if (store != null) {                    
                    cmbRequestStore.getSelectionModel().select(store);                 
                }
            }
            // The outbound from-warehouse returns to the Bulk entry at index 0.
            cmbTowareHouse1.getSelectionModel().select(0);
            request.setCode(Santa.getUniqueId(currentUser.getParentCompany().getStoreCode()));
            // Set directly because the selection above may not have changed, and so may not have
            // fired the listener for the new request.
            request.setToStoreCode(currentUser.getParentCompany().getStoreCode());
            request.setFromStoreCode(santa.currentUser.getParentCompany().getStoreCode());
            
        } else {

            // On the outbound side both warehouse combos return to index 0, the Bulk entry.
            cmbRequestStore.getSelectionModel().select(0);
            cmbTowareHouse1.getSelectionModel().select(0);
            vbRepeatingRequested1.getChildren().clear();
            // Clearing fires cmbFromStore1's listener with null, which it ignores. The new
            // request's to-store stays unset until a destination is picked, which the submit check
            // requires.
            cmbFromStore1.getSelectionModel().clearSelection();
            SearchTextField1.clear();
            Comment1.clear();
            request = new Request(da);
            request.setRequestType(RequestType.Outbound.name());
            request.setCode(Santa.getUniqueId(currentUser.getParentCompany().getStoreCode()));
            // The from-store here is a default. postRequest overwrites it from cmbTowareHouse1.
            request.setFromStoreCode(santa.currentUser.getParentCompany().getStoreCode());
        }

    }

    /**
     * Adds an inbound line for a picked product, or raises its quantity by 1. Picking the same
     * item three times gives one line with quantity 3. A null pick is ignored.
     */
    public void populate(StockItemData stockItemData) {
        if (stockItemData != null) {
            RequestItem requestItem = request.getItems().stream().filter(si -> si.getItemCode().equals(stockItemData.getItemCode())).findAny().orElse(null);
            if (requestItem == null) {
                requestItem = new RequestItem(da);
                requestItem.setItemCode(stockItemData.getItemCode());
                requestItem.setItemName(stockItemData.getDescription());
                requestItem.setNetWeight(stockItemData.getNetWeight());
                requestItem.setQuantity(1);
                requestItem.setRequestCode(request.getCode());
                request.getItems().add(request.getItems().size(), requestItem);
                vbRepeatingRequested.getChildren().add(new RequestItemRepeatingCartB2B(requestItem, this));
            } else {
                // The existing line's card is found in the inbound box by item code, and its
                // product quantity is raised through the card.
                RequestItemRepeatingCart cart = (RequestItemRepeatingCart) vbRepeatingRequested.getChildren().stream().filter(cat -> (((RequestItemRepeatingCart) (cat)).product.getItemCode().equals(stockItemData.getItemCode()))).findAny().orElse(null);
                cart.product.setQuantity(cart.product.getQuantity() + 1);
            }

            request.resetNumbering();
        }

    }

    /**
     * Same as populate, but the cards live in the outbound box vbRepeatingRequested1.
     */
    public void populate1(StockItemData stockItemData) {
        if (stockItemData != null) {
            RequestItem requestItem = request.getItems().stream().filter(si -> si.getItemCode().equals(stockItemData.getItemCode())).findAny().orElse(null);
            if (requestItem == null) {
                requestItem = new RequestItem(da);
                requestItem.setItemCode(stockItemData.getItemCode());
                requestItem.setItemName(stockItemData.getDescription());
                requestItem.setQuantity(1);
                requestItem.setNetWeight(stockItemData.getNetWeight());
                requestItem.setRequestCode(request.getCode());
                request.getItems().add(request.getItems().size(), requestItem);
                vbRepeatingRequested1.getChildren().add(new RequestItemRepeatingCartB2B(requestItem, this));
            } else {
                RequestItemRepeatingCart cart = (RequestItemRepeatingCart) vbRepeatingRequested1.getChildren().stream().filter(cat -> (((RequestItemRepeatingCart) (cat)).product.getItemCode().equals(stockItemData.getItemCode()))).findAny().orElse(null);
                cart.product.setQuantity(cart.product.getQuantity() + 1);
            }

            request.resetNumbering();
        }
    }
    
    /**
     * Database-backed autocomplete through StockItemList.selectAutoComplete. A null or empty
     * search, or an SQLException, gives an empty list.
     */
    @Override
    public List<SearchClass> searchData(String searchString) {
        if (searchString != null && !searchString.equals("")) {
            try {
                return StockItemList.selectAutoComplete(searchString, da,true);
            } catch (SQLException ex) {
                Logger.getLogger(SalesPaneB2B.class.getName()).log(Level.SEVERE, null, ex);
                return new ArrayList<>();
            }
        }
        return new ArrayList<>();
    }
    
     /**
      * Matches allProducts on a case-insensitive substring of code or description. "ab" matches
      * code "XAB1". A null or empty search gives an empty list.
      */
     public List<StockItemData> searchDataHere(String searchString) {
        if (searchString != null && !searchString.equals("")) {
            List<StockItemData> result=allProducts.stream().filter(e -> e.getItemCode().toLowerCase().contains(searchString.toLowerCase()) || e.getDescription().toLowerCase().contains(searchString.toLowerCase())).collect(Collectors.toList());
            LinkedList<StockItemData> searchResult = new LinkedList<>();
            // Both tests cannot hold at once, so result is what gets copied into the LinkedList.
            searchResult.addAll(((result.isEmpty() && result.size() > 0) ? allProducts : result));
            // The returned subList covers the whole copy. The autocompletion callers trim it to
            // 25.
            return searchResult.subList(0,searchResult.size());
        }
        
        return new ArrayList<>();
    }
}
