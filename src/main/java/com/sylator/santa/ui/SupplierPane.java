/*
 * Manages a JavaFX screen of supplier records. It lists locally stored suppliers that are not yet
 * posted, lets the user add, edit or delete them, posts them to a backend service and searches
 * suppliers on that service. The constructor loads the unposted rows and three lookup lists
 * (payment terms, banks, currencies); their key/data pairs translate between the display text kept
 * on each Supplier and the keys the backend uses, in both directions. The original list of
 * supplierDataList is the table's model, and posting, clearing, searching and the row buttons all
 * change it in place. Network calls run in a JavaFX Service on a background thread, UI changes go
 * back through Platform.runLater, and a progress overlay on the stack pane stays up until each
 * outcome removes it.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.Supplier;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.PurchaseOrderDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.SupplierDataList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * da, mainPage, fontAwesome and title are not declared here, so they come from UIParent or its
 * ancestors; every database object and notification in this pane goes through them.
 */
public class SupplierPane extends UIParent {

    /**
     * Its text is sent as the searchString query parameter by searchSupplier, and the
     * autocompletion binding in the constructor fills it with a lookup key.
     */
    @FXML
    private TextField SearchTextField;
    @FXML
    private TableView<Supplier> table;
    @FXML
    private JFXButton btnNew;
    @FXML
    private JFXButton btnPost;
    @FXML
    private JFXButton SearchButton;
    @FXML
    private JFXButton btnClear;
    @FXML
    private StackPane stackPane;
    @FXML
    private JFXComboBox<String> cmbSupplier;

    /**
     * These columns are raw-typed and bound by property name in the constructor; the edit, delete
     * and sync columns get their content from cell factories that read the row item instead.
     */
    @FXML
    private TableColumn colName;
    @FXML
    private TableColumn colAddress;
    @FXML
    private TableColumn colEmail;
    @FXML
    private TableColumn colPnum;
    @FXML
    private TableColumn colPayTerm;
    @FXML
    private TableColumn colSn;
    @FXML
    private TableColumn colBankName;
    @FXML
    private TableColumn colAccName;
    @FXML
    private TableColumn colAccNo;

    @FXML
    private TableColumn colCurrency;

    @FXML
    private TableColumn colSortCode;

    @FXML
    private TableColumn colCreditLimit;

    @FXML
    private TableColumn colVendor;
    @FXML
    private TableColumn colEdit;
    @FXML
    private TableColumn colDelete;
    @FXML
    private TableColumn colHasSynced;

    /**
     * Replaced by a new instance on every showDialog call, so it only ever refers to the dialog
     * opened most recently.
     */
    JFXDialog dialog;
    /**
     * Null when the New button opened the dialog; the edit and delete buttons set it to their row,
     * so it holds the row the last action targeted.
     */
    Supplier selectedSupplier = null;

    /**
     * Its original list doubles as the table's items, so a change to it shows in the table after a
     * refresh.
     */
    public SupplierDataList supplierDataList;
    /**
     * Supplier-type lookup entries used only for autocompletion; after a post, their keys are
     * vendor ids and their data is the upper-cased supplier name.
     */
    ObservableList<NameValueObject> suppliers;
    /**
     * For each of these lookups, data is the text stored on a Supplier and key is the value
     * exchanged with the backend.
     */
    ObservableList<NameValueObject> paymentTerms;
    ObservableList<NameValueObject> banksNames;
    ObservableList<NameValueObject> currencies;

    public SupplierPane(Santa santa) {
        super("SupplierPane.fxml", santa);

        // Stores the app reference on this pane again after the super constructor has received it.
        this.santa = santa;
        this.title = "Vendor";
        suppliers = NameValueObject.select(NameValueObjectType.Supplier.name(), da);
        supplierDataList = new SupplierDataList(da);
        // Loads only the rows whose syncFlag equals false, that is, the suppliers still waiting to
        // be posted.
        supplierDataList.selectAll("Select * from Supplier where syncFlag=?", new ParameterValue[]{new ParameterValue("", JDBCType.CHAR, false)});
        // Clears the vendor id on every loaded row. As a result validateControl requires an email
        // on each of them, and posting sends an empty VendorId for each.
        supplierDataList.getOriginalList().forEach(x -> x.setVendorId(""));
        // The table and the data list now share one observable list, so adding, removing or
        // clearing the original list changes what the table shows.
        table.setItems(supplierDataList.getOriginalList());
        paymentTerms = NameValueObject.select(NameValueObjectType.PaymentTerm.name(), da);
        banksNames = NameValueObject.select(NameValueObjectType.Banks.name(), da);
        currencies = NameValueObject.select(NameValueObjectType.Currencies.name(), da);
        // PropertyValueFactory looks for a matching xxxProperty() method and falls back to a
        // getter. For example, "phoneNumber" reads phoneNumberProperty() or getPhoneNumber() on
        // Supplier, so a renamed accessor leaves the column blank.
        colSn.setCellValueFactory(new PropertyValueFactory<>("sn"));
        colName.setCellValueFactory(new PropertyValueFactory<>("name"));
        colAddress.setCellValueFactory(new PropertyValueFactory<>("address"));
        colEmail.setCellValueFactory(new PropertyValueFactory<>("email"));
        colPnum.setCellValueFactory(new PropertyValueFactory<>("phoneNumber"));
        colPayTerm.setCellValueFactory(new PropertyValueFactory<>("paymentTerm"));
        colVendor.setCellValueFactory(new PropertyValueFactory<>("vendorId"));
        colBankName.setCellValueFactory(new PropertyValueFactory<>("bankName"));
        colAccNo.setCellValueFactory(new PropertyValueFactory<>("accountNumber"));
        colAccName.setCellValueFactory(new PropertyValueFactory<>("accountName"));
        colCurrency.setCellValueFactory(new PropertyValueFactory<>("currency"));
        colSortCode.setCellValueFactory(new PropertyValueFactory<>("sortCode"));
        colCreditLimit.setCellValueFactory(new PropertyValueFactory<>("creditLimit"));
        // An empty property name gives these columns no cell value. Their cells read the row item
        // directly, and updateItem still receives empty=false for rows that exist.
        colDelete.setCellValueFactory(new PropertyValueFactory<>(""));
        colEdit.setCellValueFactory(new PropertyValueFactory<>(""));
        colHasSynced.setCellValueFactory(new PropertyValueFactory<>(""));

        btnNew.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS)
                .color(Color.WHITE).size(15));
           btnClear.setGraphic(fontAwesome.create(FontAwesome.Glyph.TRASH)
                .color(Color.WHITE).size(15));
        // Each delete cell keeps a single button and rewires its action on every updateItem call,
        // because the table reuses cells for different rows while scrolling.
        Callback<TableColumn<Supplier, String>, TableCell<Supplier, String>> cellFactoryViewDel
                =
                new Callback<TableColumn<Supplier, String>, TableCell<Supplier, String>>() {
            @Override
            public TableCell call(final TableColumn<Supplier, String> param) {
                final TableCell<Supplier, String> cell = new TableCell<Supplier, String>() {

                    final JFXButton btn = new JFXButton();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            btn.setButtonType(JFXButton.ButtonType.FLAT);
                            btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES_CIRCLE).color(Color.WHITE).size(20));
                            btn.setStyle("-fx-background-color: #FF0000;");

                            // The row is fetched when the cell is rendered and captured by the
                            // lambda, so a click acts on the row the cell showed at its last
                            // update.
                            Supplier req = getTableView().getItems().get(getIndex());
                            btn.setOnAction(event -> {
                                selectedSupplier = req;
                                // The row is marked Removed and update() runs on a one-element
                                // list, so only this row goes through the data layer. An exception
                                // there is only logged, and the row still leaves the shared list
                                // afterwards.
                                req.setState(ObjectState.Removed);
                                SupplierDataList supplierDataListdel = new SupplierDataList(da);
                                supplierDataListdel.getOriginalList().add(req);
                                try {
                                    supplierDataListdel.update();
                                } catch (Exception ex) {
                                    Logger.getLogger(SupplierPane.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                // Removing the row from the shared list drops it from the table;
                                // refresh redraws the remaining cells.
                                supplierDataList.getOriginalList().remove(req);
                                table.refresh();
                                
                            });
                            setGraphic(btn);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };

                return cell;
            }
        };
        colDelete.setCellFactory(cellFactoryViewDel);

        // The edit cells follow the same pattern as the delete cells: one button per cell, rebound
        // to the current row on each update.
        Callback<TableColumn<Supplier, String>, TableCell<Supplier, String>> cellFactoryViewEdit
                =
                new Callback<TableColumn<Supplier, String>, TableCell<Supplier, String>>() {
            @Override
            public TableCell call(final TableColumn<Supplier, String> param) {
                final TableCell<Supplier, String> cell = new TableCell<Supplier, String>() {

                    final JFXButton btn = new JFXButton();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            btn.setButtonType(JFXButton.ButtonType.FLAT);
                            btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(20));
                            btn.setStyle("-fx-background-color: #4FC4F6;");
                            Supplier req = getTableView().getItems().get(getIndex());
                            btn.setOnAction(event -> {
                                // The row is stored in selectedSupplier before the dialog is
                                // built, and the dialog receives this pane, so the row stays
                                // available to it while it is open.
                                selectedSupplier = req;
                                showDialog();

                            });
                            setGraphic(btn);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };

                return cell;
            }
        };
        colEdit.setCellFactory(cellFactoryViewEdit);

        // The sync cells show a coloured label for the row's posting state, with the row's sync
        // error as a tooltip.
        Callback<TableColumn<Supplier, String>, TableCell<Supplier, String>> cellFactoryVieSync =
                new Callback<TableColumn<Supplier, String>, TableCell<Supplier, String>>() {
            @Override
            public TableCell call(final TableColumn<Supplier, String> param) {
                final TableCell<Supplier, String> cell = new TableCell<Supplier, String>() {
                    final Label lbl = new Label();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            Supplier req = getTableView().getItems().get(getIndex());
                            lbl.setPadding(new Insets(0, 5, 0, 5));
                            // The label follows syncFlag. The tooltip shows whatever sync error
                            // the last post response stored, which is empty for posted rows.
                            if (req.getSyncFlag()) {
                                lbl.setText("Posted");
                                lbl.setStyle("-fx-background-color: #00A86B;-fx-text-fill: #FFFFFF;-fx-font-size: 12.0px;");

                            } else {
                                lbl.setText("Not Posted");
                                lbl.setStyle("-fx-background-color: #FF0000;-fx-text-fill: #FFFFFF;-fx-font-size: 12.0px;");
                            }
                            setGraphic(lbl);
                            setTooltip(new Tooltip(req.getSyncError()));
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };

        colHasSynced.setCellFactory(cellFactoryVieSync);

        btnNew.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Clearing the selection before opening the dialog is what separates a new entry
                // from an edit of the last clicked row.
                selectedSupplier = null;
                showDialog();

            }
        });
        btnPost.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Nothing is sent unless every row passes validateControl; on failure that method
                // has already shown the error.
                if (validateControl()) {
                    String url = santa.syncSetting.getBEURL() + "RSupplier/CreateSuppliers";

                    JFXProgressBar progressIndicator = new JFXProgressBar();
                    // A progress of -1 draws the bar as indeterminate.
                    progressIndicator.setProgress(-1f);
                    final VBox box = new VBox(progressIndicator);
                    box.setAlignment(Pos.CENTER);

                    // The overlay is added here on the FX thread, and every outcome of the task
                    // removes it again through Platform.runLater.
                    stackPane.getChildren().add(box);
                    Service service = new Service() {
                        @Override
                        protected Task createTask() {
                            return new Task() {
                                @Override
                                protected Object call() throws Exception {
                                    try {
                                        JSONArray jSONArray = new JSONArray();
                                        // Every row in the shared list goes into the request body,
                                        // whatever its posting state.
                                        for (Supplier supplier : supplierDataList.getOriginalList()) {
                                            JSONObject job = new JSONObject();
                                            job.put("VendorId", supplier.getVendorId());
                                            job.put("Name", supplier.getName());
                                            job.put("Address", supplier.getAddress());
                                            job.put("PhoneNumber", supplier.getPhoneNumber());
                                            job.put("Email", supplier.getEmail());
                                            // Display text is turned back into backend keys. get()
                                            // throws NoSuchElementException when no lookup entry
                                            // has matching data (including a null field), and the
                                            // outer catch then shows that error with nothing sent.
                                            job.put("PaymentTerm", paymentTerms.stream().filter(k -> k.getData().equals(supplier.getPaymentTerm())).findAny().get().getKey());
                                            job.put("BankName", banksNames.stream().filter(k -> k.getData().equals(supplier.getBankName())).findAny().get().getKey());
                                            job.put("AccountNumber", supplier.getAccountNumber());
                                            job.put("AccountName", supplier.getAccountName());
                                            job.put("Currency", currencies.stream().filter(k -> k.getData().equals(supplier.getCurrency())).findAny().get().getKey());
                                            job.put("SortCode", supplier.getSortCode());
                                            job.put("CreditLimit", supplier.getCreditLimit());                                                                                                                                                                                                                                   
                                            jSONArray.put(job);
                                        }
                                        HttpPost httpPost = new HttpPost(url);                                        
                                        // The connection-request timeout reuses the socket timeout
                                        // value. All three limits come from static settings on
                                        // Santa.
                                        RequestConfig defaultRequestConfig = RequestConfig.custom()
                                                .setConnectTimeout(Santa.connectionTimeOut)
                                                .setSocketTimeout(Santa.socketTimeOut)
                                                .setConnectionRequestTimeout(Santa.socketTimeOut)
                                                .build();
                                        CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                                        // The body is encoded as UTF-8. The header below only
                                        // labels the body as JSON.
                                        StringEntity stringEntity = new StringEntity(jSONArray.toString(), "UTF-8");                                        
                                        httpPost.setEntity(stringEntity);                                        
                                        httpPost.setHeader("Content-type", "application/json");                                        
                                        // Try-with-resources closes the response and the client on
                                        // every path, including exceptions thrown while the body
                                        // is read.
                                        try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
                                        // Any status other than 200 or 204 counts as failure, and
                                        // the response body is shown to the user verbatim as the
                                        // error text.
                                        if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {

                                            // With no entity on an error response, getContent
                                            // throws; the outer catch then reports that exception
                                            // instead.
                                            BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                            String output;
                                            StringBuilder stringBuilder = new StringBuilder();
                                            while ((output = br.readLine()) != null) {
                                                System.out.println(output);
                                                stringBuilder.append(output + "\n");
                                            }
                                            br.close();
                                            String fullError = stringBuilder.toString();

                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                mainPage.showNotification(NotificationType.Error, fullError, SupplierPane.this);
                                            });

                                        } else {

                                            // A 204 response carries no entity, so an empty JSON
                                            // array stands in for it. That gives zero result
                                            // entries and leaves every row unchanged.
                                            BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                            String output;
                                            StringBuilder stringBuilder = new StringBuilder();
                                            while ((output = br.readLine()) != null) {
                                                stringBuilder.append(output + "\n");
                                            }
                                            br.close();
                                            httpClient.getConnectionManager().shutdown();
                                            String result = stringBuilder.toString();
                                            // The response is parsed on the background thread.
                                            // Rows, table and database are changed only inside the
                                            // runLater block below.
                                            JSONArray ra = new JSONArray(result);
                                            Platform.runLater(() -> {
                                                try {
                                                    for (int i = 0; i < ra.length(); i++) {
                                                        JSONObject jSONObject = ra.getJSONObject(i);
                                                        String email = jSONObject.getString("Email");
                                                        // Response entries are matched to rows by email. An
                                                        // entry with no matching row is skipped, and if two
                                                        // rows share an email, findAny picks one of them.
                                                        Supplier found = supplierDataList.getOriginalList().stream().filter(s -> s.getEmail().equals(email)).findAny().orElse(null);
                                                        if (found != null) {
                                                            found.setVendorId(jSONObject.isNull("VendorId") == true ? "" : jSONObject.getString("VendorId"));
                                                            found.setSyncError(jSONObject.isNull("SyncError") == true ? "" : jSONObject.getString("SyncError"));
                                                            // A row counts as posted only when its SyncError is
                                                            // empty. For example, an entry with VendorId "V1"
                                                            // and SyncError null sets vendorId "V1", syncError
                                                            // "" and syncFlag true.
                                                            found.setSyncFlag(found.getSyncError().isEmpty());
                                                        }
                                                    }
                                                    // The all-posted branch runs only when no row
                                                    // carries a non-empty sync error; a row that got no
                                                    // response entry keeps its previous error.
                                                    if (supplierDataList.getOriginalList().stream().filter(v -> !v.getSyncError().isEmpty()).findAny().orElse(null) == null) {
                                                        // With every row posted, all stored Supplier rows
                                                        // whose syncFlag is false are deleted, leaving no
                                                        // pending suppliers in local storage.
                                                        StockItemList.deleteAll("Delete From Supplier where syncFlag=?", new ParameterValue[]{new ParameterValue("syncFlag", JDBCType.CHAR, false)}, da);
                                                        List<NameValueObject> nameValueObjects = new ArrayList<>();
                                                        // For each row with a vendor id, the existing
                                                        // Supplier lookup entry with that key is deleted and
                                                        // a replacement is queued. Posting the same vendor
                                                        // again therefore replaces its entry rather than
                                                        // adding a second one.
                                                        supplierDataList.getOriginalList().forEach(x -> {
                                                            if (!x.getVendorId().isEmpty()) {
                                                                try {
                                                                    StockItemList.deleteAll("Delete from NameValueObject where \"TYPE\"=? and \"KEY\"=? ", new ParameterValue[]{new ParameterValue("\"Type\"", JDBCType.VARCHAR, NameValueObjectType.Supplier.name()),
                                                                        new ParameterValue("\"KEY\"", JDBCType.VARCHAR, x.getVendorId())}, da);
                                                                    NameValueObject obj = new NameValueObject(da);
                                                                    obj.setKey(x.getVendorId());
                                                                    obj.setData(x.getName().toUpperCase());
                                                                    obj.setType(NameValueObjectType.Supplier.name());
                                                                    nameValueObjects.add(obj);
                                                                    // The error is cleared again so the row keeps an
                                                                    // empty sync error after its lookup entry is queued.
                                                                    x.setSyncError("");
                                                                } catch (Exception ex1) {
                                                                    Logger.getLogger(SupplierPane.class.getName()).log(Level.SEVERE, null, ex1);
                                                                }
                                                            }
                                                        });
                                                        // Inserts run only after all deletions. Each failed
                                                        // insert raises its own notification, the loop
                                                        // continues, and the success notice still appears at
                                                        // the end.
                                                        nameValueObjects.forEach(val -> {
                                                            try {
                                                                val.insert();
                                                            } catch (Exception ex1) {
                                                                mainPage.showNotification(NotificationType.Error, ex1.getMessage(), SupplierPane.this);
                                                            }
                                                        });
                                                        mainPage.showNotification(NotificationType.Success,"Supplier posted successfully",SupplierPane.this);
                                                    } else {
                                                        // At least one row failed. The stored rows are
                                                        // rebuilt so that only the failures remain pending.
                                                        mainPage.showNotification(NotificationType.Information,"Some suppliers(s) cannot be posted,please check the error message from the tooltip",SupplierPane.this);
                                                        SupplierDataList supplierDataListdel = new SupplierDataList(da);
                                                        supplierDataList.getOriginalList().forEach((val) -> {
                                                            // Every row is marked Removed and passed through
                                                            // update() on a separate list. The states are then
                                                            // reset to New so the following save treats the kept
                                                            // rows as new records.
                                                            val.setState(ObjectState.Removed);
                                                        });
                                                        supplierDataListdel.getOriginalList().addAll(supplierDataList.getOriginalList());
                                                        supplierDataListdel.update();
                                                        supplierDataList.getOriginalList().forEach((val) -> {
                                                            val.setState(ObjectState.New);
                                                        });
                                                        // Only rows whose syncFlag is false are saved back.
                                                        // Posted rows drop out of local storage, while
                                                        // failed rows stay there with their error text.
                                                        List<Supplier> dataTosave = supplierDataList.getOriginalList().stream().filter(v ->  !v.getSyncFlag()).collect(Collectors.toList());
                                                        SupplierDataList sdl = new SupplierDataList(da);
                                                        sdl.getOriginalList().addAll(dataTosave);
                                                        sdl.update();
                                                    }
                                                    // The refresh redraws the sync column so the new
                                                    // flags and tooltips appear.
                                                    table.refresh();
                                                } catch (Exception ex) {
                                                    mainPage.showNotification(NotificationType.Error, ex.getMessage(), SupplierPane.this);
                                                }
                                                // The overlay is removed after the success branch,
                                                // the partial branch, or an exception caught just
                                                // above.
                                                stackPane.getChildren().remove(box);

                                            });

                                        }

                                        }
                                    } catch (Exception e) {
                                        // Any exception while building the body, sending the
                                        // request or parsing the reply ends here; the overlay is
                                        // removed and the message is shown.
                                        Platform.runLater(() -> {
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, e.getMessage(), SupplierPane.this);

                                        });
                                    }
                                    return null;
                                }
                            };
                        }

                    };
                    // The task never calls updateProgress, so the bound bar keeps showing the
                    // indeterminate state until the overlay is removed.
                    progressIndicator.progressProperty().bind(service.progressProperty());
                    service.start();

                }
            }
        });
        btnClear.setOnAction(event -> {
           try {
                    // Only unposted rows are passed to update() as Removed. Rows that are already
                    // posted are cleared from the view but not touched in storage.
                    List<Supplier> dataTosave = supplierDataList.getOriginalList().stream().filter(v -> !v.getSyncFlag()).collect(Collectors.toList());
                                SupplierDataList sdl = new SupplierDataList(da);
                                dataTosave.forEach(val -> val.setState(ObjectState.Removed));
                                sdl.getOriginalList().addAll(dataTosave);
                                sdl.update();
                                // The table's items are this same list, so clearing it empties the
                                // table; the second clear finds it already empty.
                                supplierDataList.getOriginalList().clear();
                                table.getItems().clear();
                                table.refresh();
                    
                } catch (Exception ex) {
                    // If update() fails, nothing is cleared and the error is shown.
                    mainPage.showNotification(NotificationType.Error, ex.getMessage(), SupplierPane.this);
                }
        });
        SearchButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                searchSupplier();
            }
        });

        // Suggestions come from searchDataH and are capped at 25. For example, 40 matches show
        // only the first 25.
        AutoCompletionBinding<NameValueObject> autoCompletionBinding = TextFields.bindAutoCompletion(SearchTextField, request -> {
            List<NameValueObject> result = searchDataH(request.getUserText());
            //limit the number of entries which would be shown in the window
            return result.size() > 25 ? result.subList(0, 25) : result;
        });
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<NameValueObject>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<NameValueObject> event) {
                // The field receives the key of the chosen entry, not its display text, so the
                // next search sends that key to the backend.
                SearchTextField.setText(event.getCompletion().getKey());
            }
        });

        autoCompletionBinding.setPrefWidth(400);
    }

    /**
     * Matches the supplier lookup by case-insensitive substring on its data, so "ac" matches "ACME
     * LTD". Null or empty input gives an empty list, and so does any exception, which is logged.
     */
    public List<NameValueObject> searchDataH(String searchString) {
        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        }
        try {
            List<NameValueObject> result = this.suppliers.stream().filter(e -> e.getData().toLowerCase().contains(searchString.toLowerCase())).collect(Collectors.toList());
            LinkedList<NameValueObject> searchResult = new LinkedList<>();
            // The matches are copied into a new list, so callers can trim the result without
            // touching the lookup.
            searchResult.addAll((result.isEmpty() && result.size() > 0 ? this.suppliers : result));
            return searchResult.subList(0, searchResult.size());
        } catch (Exception ex) {
            Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
        }

        return new ArrayList<>();
    }

    /**
     * Fails when any row has no vendor id and a null or empty email, because post responses are
     * matched back to rows by email. For example, a row with vendorId "" and email "" blocks
     * posting, while a row with vendorId "V1" and no email passes.
     */
    @Override
    boolean validateControl() {
        if (supplierDataList.getOriginalList().stream().filter(x-> (x.getEmail() == null || x.getEmail().isEmpty()) && x.getVendorId().isEmpty()).count() > 0) {
            mainPage.showNotification(NotificationType.Error, "Please set email for all suppliers,and try again", SupplierPane.this);
            return false;
        }
        return true;
    }

    void searchSupplier() {
        // The list is cleared first, so old rows disappear even if the search then fails or finds
        // nothing.
        this.supplierDataList.getOriginalList().clear();
        table.refresh();
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1f);
        final VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);

        stackPane.getChildren().add(box);

        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {

                        try {
                            // The search field text goes to the backend as the searchString query
                            // parameter; an empty field sends an empty value.
                            String url = santa.syncSetting.getBEURL() + "RSupplier/GetSuppliers";
                            HttpGet httpGet = new HttpGet(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                .setConnectTimeout(Santa.connectionTimeOut)
                                .setSocketTimeout(Santa.socketTimeOut)
                                .setConnectionRequestTimeout(Santa.socketTimeOut)
                                .build();
                             httpGet.setHeader("Content-type", "application/json");
                            //add request parameter, form parameters
                            List<NameValuePair> listParam = new ArrayList<>();
                            listParam.add(new BasicNameValuePair("searchString", SearchTextField.getText()));
                            CloseableHttpClient httpClient
                                    = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                            // URIBuilder appends the parameter to the query string with URL
                            // encoding.
                            URI uri = new URIBuilder(httpGet.getURI())
                                    .addParameters(listParam)
                                    .build();
                            httpGet.setURI(uri);
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {

                            // This follows the same status rule as posting: anything but 200 or
                            // 204 is shown as an error using the response body.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {

                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();

                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, SupplierPane.this);
                                });

                            } else {

                                // As in posting, a missing entity on a 204 response becomes an
                                // empty array, which leads to the "No Supplier Found" notice.
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                System.out.println("Output from Server .... \n");
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                httpClient.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();

                                JSONArray ra = new JSONArray(result);
                                PurchaseOrderDataList purchaseorderList = new PurchaseOrderDataList(da);
                                if (ra.length() > 0) {
                                    List<Supplier> loaded = new ArrayList<>();
                                    for (int i = 0; i < ra.length(); i++) {
                                        JSONObject jSONObject = ra.getJSONObject(i);
                                        Supplier supplier = new Supplier(da);                                       
                                        // Null JSON fields become empty strings throughout, so the
                                        // text fields on each loaded row are never null.
                                        supplier.setVendorId(jSONObject.isNull("VendorId") == true ? "" : jSONObject.getString("VendorId"));
                                        // The name is read from VendorName here, while posting
                                        // sends it as Name.
                                        supplier.setName(jSONObject.isNull("VendorName") == true ? "" : jSONObject.getString("VendorName"));                                        
                                        supplier.setAddress(jSONObject.isNull("Address") == true ? "" : jSONObject.getString("Address"));
                                        supplier.setPhoneNumber(jSONObject.isNull("PhoneNumber") == true ? "" : jSONObject.getString("PhoneNumber"));
                                        supplier.setEmail(jSONObject.isNull("Email") == true ? "" : jSONObject.getString("Email"));
                                        // Backend keys are turned into display text through the
                                        // lookups. Unlike posting, an unknown key falls back to
                                        // the raw key instead of failing: with key "K1" and data
                                        // "Thirty days" the row stores "Thirty days", and with no
                                        // "K1" entry it stores "K1".
                                        supplier.setPaymentTerm(jSONObject.isNull("PaymentTerm") == true ? "" : paymentTerms.stream().filter(x -> x.getKey().equals(jSONObject.getString("PaymentTerm"))).map(NameValueObject::getData).findAny().orElse(jSONObject.getString("PaymentTerm")));
                                        supplier.setBankName(jSONObject.isNull("BankName") == true ? "" : banksNames.stream().filter(x -> x.getKey().equals(jSONObject.getString("BankName"))).map(NameValueObject::getData).findAny().orElse(jSONObject.getString("BankName")));
                                        supplier.setAccountName(jSONObject.isNull("AccountName") == true ? "" : jSONObject.getString("AccountName"));
                                        supplier.setAccountNumber(jSONObject.isNull("AccountNumber") == true ? "" : jSONObject.getString("AccountNumber"));
                                        String currency = jSONObject.isNull("Currency") == true ? "" : jSONObject.getString("Currency");
                                        if(currency != null && !currency.isEmpty() && currencies.stream().filter(x-> x.getKey().equals(currency)).count() == 1) {
                                        }
                                        supplier.setCurrency(jSONObject.isNull("Currency") == true ? "" : currencies.stream().filter(x -> x.getKey().equals(jSONObject.getString("Currency"))).map(NameValueObject::getData).findAny().orElse(jSONObject.getString("Currency")));
                                                                                                                                             
                                        supplier.setSortCode(jSONObject.isNull("SortCode") == true ? "" : jSONObject.getString("SortCode"));
                                        // A null credit limit becomes 0.
                                        supplier.setCreditLimit(jSONObject.isNull("CreditLimit") == true ? 0 : jSONObject.getInt("CreditLimit"));

                                        // The serial number is the 1-based position of the entry
                                        // in the response.
                                        supplier.setSn(i + 1);
                                        loaded.add(supplier);
                                    }
                                    // Rows are built on the background thread and installed with a
                                    // single setAll on the FX thread. The table is pointed at the
                                    // same list again before the refresh.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        supplierDataList.getOriginalList().setAll(loaded);
                                        table.setItems(supplierDataList.getOriginalList());
                                        table.refresh();
                                    });
                                    

                                } else {
                                    // For an empty result, the list stays empty from the clear at
                                    // the start and only an information notice appears.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Information, "No Supplier Found", SupplierPane.this);
                                    });
                                }
                            }

                            }
                        } catch (Exception e) {
                            // Request or parse failures remove the overlay and show the exception
                            // message, with the list left empty.
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), SupplierPane.this);

                            });
                            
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
     * A new dialog is built on the stack pane each time. Overlay clicks do not close it, so it
     * stays open until it is closed from inside the dialog.
     */
    void showDialog() {
        dialog = new JFXDialog(stackPane, new SupplierDailog(this), JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show();
    }
}
