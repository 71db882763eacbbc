/*
 * Builds the New Request screen, where a user assembles one stock transfer request on an inbound
 * tab or an outbound tab and posts it to the backend. Both tabs share one Request in the request
 * field. Each tab has its own search field, cart VBox, comment box, store pickers and submit
 * button. A tab switch calls ResetInterface, which swaps in a fresh Request of the matching type.
 * Items come in four ways: local autocomplete (populate, populate1), backend lookup (btnAdd,
 * btnAdd1), serial scans or CSV upload. Each path keeps request.getItems() and the cart rows in
 * step, then renumbers the lines. checkRequestQty loads stock figures and postRequest sends the
 * order and saves it locally. Network work runs in JavaFX Service tasks behind a progress bar on
 * stackPane, which the result or error handlers remove on the FX thread.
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
import com.sylator.santa.StockItem;
import com.sylator.santa.StockItemData;
import com.sylator.santa.Store;
import com.sylator.santa.UserType;
import com.sylator.santa.WebRequest;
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
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewRequestPane extends UIParent {

    @FXML
    JFXTabPane tabPane;
    /**
     * Reason text for the inbound tab; its submit handler copies it into the request reason, and
     * an empty value blocks submission.
     */
    @FXML
    TextArea Comment;
    /**
     * Reason text for the outbound tab, read by btnRequest1 in the same way.
     */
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

    /**
     * Inbound cart with one RequestItemRepeatingCart per request item; lookups cast every child to
     * that type and match on the row's product item code.
     */
    @FXML
    public VBox vbRepeatingRequested;
    /**
     * Outbound cart, filled by populate1, serial scans and btnAdd1, and rebuilt by upload for
     * Outbound requests.
     */
    @FXML
    public VBox vbRepeatingRequested1;
    /**
     * Enabled only for RetailHead and Administrator roles; disabled for every other role.
     */
    @FXML
    public VBox vbWh;
    @FXML
    public VBox vbWh1;

    /**
     * Inbound destination picker; its listener writes the request's toStoreCode and toStoreName,
     * and checkRequestQty queries this store for Inbound requests.
     */
    @FXML
    private JFXComboBox<Store> cmbToStore;
    @FXML
    private JFXComboBox<Store> cmbFromStore1;
    /**
     * Outbound source picker; postRequest takes the from-store from it for Outbound requests, and
     * checkRequestQty queries it. ResetInterface puts it on index 0, the Bulk entry.
     */
    @FXML
    private JFXComboBox<Store> cmbTowareHouse1;
    /**
     * Inbound source picker; postRequest takes the from-store from it for Inbound requests. It
     * starts on the user's own store when that store is in the list.
     */
    @FXML
    private JFXComboBox<Store> cmbRequestStore;

    /**
     * The request being built. ResetInterface replaces it on every tab switch and after a
     * successful post. Cart rows are built around its items, so any code that swaps it must also
     * clear the matching cart.
     */
    public Request request;

    StockItemList stockItemList;
    String requestCode;
    /**
     * Filled once in the constructor; the shared picker list is built from its stores.
     */
    StoreDataList storeDataList;
    public TransferPane parent;
    @FXML
    private TextField SearchTextField;
    @FXML
    private TextField SearchTextField1;
    /**
     * Holds the progress overlays and serves as the container for the serial dialog.
     */
    @FXML
    private StackPane stackPane;
    @FXML
    private StackPane stackPane1;
    /**
     * Points at the most recent overlay box; each operation still removes its own box.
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
     * Overlay shared by btnAdd and btnAdd1. Each click replaces it, and their callbacks remove
     * whatever box the field holds when they run.
     */
    VBox box;
    ArrayList<com.sylator.santa.core.ParameterValue> ar = new ArrayList<>();
    String qry;

    /**
     * Local product cache that searchDataHere filters for both autocomplete fields. It is filled
     * once, at the end of the constructor.
     */
    public List<StockItemData> allProducts;
    String url = "";
    String payload = "";
    JSONObject ra = null;
    JSONArray arr = null;
    String reqCode = null;

    public NewRequestPane(final Santa app, TransferPane parent) {
        // The @FXML controls are used right after this call, so the FXML named here must declare
        // each of them.
        super("NewRequestPane.fxml", app);
        hasParent = true;
        santa = app;
        title = "New Request";
        upload.setGraphic(fontAwesome.create(FontAwesome.Glyph.UPLOAD).color(Color.WHITE).size(15));
        upload1.setGraphic(fontAwesome.create(FontAwesome.Glyph.UPLOAD).color(Color.WHITE).size(15));
        download.setGraphic(fontAwesome.create(FontAwesome.Glyph.DOWNLOAD).color(Color.WHITE).size(15));
        download1.setGraphic(fontAwesome.create(FontAwesome.Glyph.DOWNLOAD).color(Color.WHITE).size(15));
        btnAvailQty1.setGraphic(fontAwesome.create(FontAwesome.Glyph.SEARCH_PLUS).color(Color.WHITE).size(15));
        btnAvailQty.setGraphic(fontAwesome.create(FontAwesome.Glyph.SEARCH_PLUS).color(Color.WHITE).size(15));
        General.selectAll(SearchTextField);
        // The outbound tab is usable only by roles that pass headOfficeOnly. UserType.valueOf
        // throws if the role description is not a UserType constant name.
        tabOubound.setDisable(!TempRoleManagement.headOfficeOnly(UserType.valueOf(mainPage.currentUser.getRoleDescription())));

        // Starts as an Inbound request with a fresh code and the user's own store as from-store;
        // postRequest later replaces the from-store with the picker's choice.
        request = new Request(da);
        request.setRequestType(RequestType.Inbound.name());

        request.setCode(Santa.getUniqueId(currentUser.getParentCompany().getStoreCode()));
        request.setFromStoreCode(app.currentUser.getParentCompany().getStoreCode());
        ObservableList<String> options = FXCollections.observableArrayList();
        for (int i = 0; i < RequestType.values().length; i++) {
            if (i != 0) {
                options.add(RequestType.values()[i].name());
            }
        }

        vbRepeatingRequested.setFillWidth(true);
        vbRepeatingRequested1.setPrefWidth(getPrefWidth());
        // Both tabs share one download and one upload routine. upload picks the cart from the
        // request's type, not from the button that was clicked.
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

        // Any tab other than tabInbound counts as outbound. Each switch replaces the shared
        // request through ResetInterface, so items picked on one tab are not carried into the next
        // request.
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

        // All stores are read once here; the four pickers share a single list built from them
        // further down.
        storeDataList = new StoreDataList(da);
        storeDataList.selectAll(da);

        this.parent = parent;
        // Suggestions come from the local allProducts cache and are capped at 25. For example, 40
        // matches show only the first 25, in allProducts order.
        AutoCompletionBinding<StockItemData> autoCompletionBinding = TextFields.bindAutoCompletion(SearchTextField, new Callback<AutoCompletionBinding.ISuggestionRequest, Collection<StockItemData>>() {
            @Override
            public Collection<StockItemData> call(AutoCompletionBinding.ISuggestionRequest param) {
                List<StockItemData> result = searchDataHere(param.getUserText());
                return result.size() > 25 ? result.subList(0, 25) : result;
            }
        });
        // Picking a suggestion adds the product to the inbound request, or raises its quantity by
        // one.
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<StockItemData>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<StockItemData> event) {
                populate(event.getCompletion());
            }
        });
        autoCompletionBinding.setPrefWidth(550);

        AutoCompletionBinding<StockItemData> autoCompletionBinding1 = TextFields.bindAutoCompletion(SearchTextField1, new Callback<AutoCompletionBinding.ISuggestionRequest, Collection<StockItemData>>() {
            @Override
            public Collection<StockItemData> call(AutoCompletionBinding.ISuggestionRequest param) {
                List<StockItemData> result = searchDataHere(param.getUserText());
                return result.size() > 25 ? result.subList(0, 25) : result;
            }
        });
        autoCompletionBinding1.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<StockItemData>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<StockItemData> event) {
                populate1(event.getCompletion());
            }
        });
        // A scanned serial adds its item, or one more serial to an item already in the request
        SearchTextField1.setOnAction(event -> {
            // Looks up the stock item that carries the scanned serial; only the first match is
            // used.
            StockItemList itemList = new StockItemList(da);
            itemList.selectWithSerial(SearchTextField1.getText());
            if (itemList.getOriginalList().size() > 0) {
                // Matches by item code, so all serials of one product collect under a single
                // request item.
                RequestItem reqItem = request.getItems().stream().filter(x -> x.getItemCode().equals(itemList.getOriginalList().get(0).getItemCode())).findAny().orElse(null);

                if (reqItem == null) {
                    reqItem = new RequestItem(da);
                    reqItem.setItemCode(itemList.getOriginalList().get(0).getItemCode());
                    reqItem.setItemName(itemList.getOriginalList().get(0).getName());
                    // Quantity starts at 1 and is then set to the serial count, which is also 1 at
                    // this point.
                    reqItem.setQuantity(1);
                    reqItem.setRequestCode(request.getCode());

                    RequestitemSerial serial = new RequestitemSerial(da);
                    serial.setItemCode(reqItem.getItemCode());
                    // The serial takes the item's code and request code as they stand right after
                    // creation.
                    serial.setRequestItemCode(reqItem.getCode());
                    serial.setRequestCode(reqItem.getRequestCode());
                    serial.setSerial(SearchTextField1.getText().trim());
                    reqItem.getSerials().add(serial);
                    reqItem.setQuantity(reqItem.getSerials().size());
                    request.getItems().add(request.getItems().size(), reqItem);
                    vbRepeatingRequested1.getChildren().add(new RequestItemRepeatingCart(reqItem, this));
                } else if (reqItem.getSerials().stream().filter(z -> z.getSerial().equals(SearchTextField1.getText().trim())).count() == 0) {
                    RequestitemSerial serial = new RequestitemSerial(da);
                    serial.setItemCode(reqItem.getItemCode());
                    serial.setRequestItemCode(reqItem.getCode());
                    serial.setRequestCode(reqItem.getRequestCode());
                    serial.setSerial(SearchTextField1.getText().trim());
                    reqItem.getSerials().add(serial);
                    reqItem.setQuantity(reqItem.getSerials().size());

                    // Finds the outbound cart row by item code so the row can show the new count.
                    RequestItemRepeatingCart cart = (RequestItemRepeatingCart) vbRepeatingRequested1.getChildren().stream()
                            .filter(cat -> ((RequestItemRepeatingCart) cat).product.getItemCode().equals(itemList.getOriginalList().get(0).getItemCode()))
                            .findAny().orElse(null);
                    // Quantity follows the number of distinct serials; for example, a second new
                    // serial for the same product makes it 2.
                    cart.product.setQuantity(cart.product.getSerials().size());
                } else {
                    parent.mainPage.showNotification(NotificationType.Information, "Item with the same serial already scanned.", parent);
                }
                // Lines are renumbered after every scan that found an item, including a repeated
                // serial.
                request.resetNumbering();

            } else {
                parent.mainPage.showNotification(NotificationType.Information, "No item found for Serial " + SearchTextField1.getText(), parent);
            }

            // The field is cleared and refocused on every path, so the next scan goes straight in.
            SearchTextField1.clear();
            SearchTextField1.requestFocus();
        });
        autoCompletionBinding1.setPrefWidth(550);

        // Only RetailHead and Administrator may change the warehouse sections on either tab.
        vbWh.setDisable(!mainPage.currentUser.getRoleDescription().equals(UserType.RetailHead.name()) && !mainPage.currentUser.getRoleDescription().equals(UserType.Administrator.name()));
        vbWh1.setDisable(!mainPage.currentUser.getRoleDescription().equals(UserType.RetailHead.name()) && !mainPage.currentUser.getRoleDescription().equals(UserType.Administrator.name()));

        // Stores with a null or empty name are left out of the pickers.
        ObservableList<Store> stores = FXCollections.observableArrayList(storeDataList.getOriginalList().
                stream().filter(store -> store.getName() != null && !store.getName().isEmpty()).collect(Collectors.toList()));

        // A synthetic entry at index 0 named after the company store plus " Bulk", coded with the
        // B2B location code. Every select(0) in this class picks it, and checkRequestQty treats
        // its code as non-retail.
        stores.add(0, new Store(currentUser.getParentCompany().getStoreName() + " Bulk", currentUser.getParentCompany().getB2bLocationCode(), "", "", "", da));

        cmbRequestStore.setItems(stores);
        // Preselects the user's own store when it is in the list; otherwise the picker stays
        // empty.
        if (currentUser != null && currentUser.getParentCompany() != null) {
            final Store store = cmbRequestStore.getItems().stream()
                    .filter(s -> s.getCode().equals(currentUser.getParentCompany().getStoreCode()))
                    .findAny().orElse(null);
            if (store != null) {
                cmbRequestStore.getSelectionModel().select(store);
            }
        }

        // All four pickers share this one ObservableList, so a change to it shows in every picker.
        cmbTowareHouse1.setItems(stores);
        cmbTowareHouse1.getSelectionModel().select(0);

        cmbToStore.setItems(stores);
        // A cleared selection fires with a null value, which is ignored; the request keeps its
        // last destination until ResetInterface replaces it.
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
        // On the outbound tab this picker writes the request's toStoreCode and toStoreName.
        cmbFromStore1.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                if (newValue != null) {
                    request.setToStoreCode(((Store) newValue).getCode());
                    request.setToStoreName(((Store) newValue).getName());
                }
            }
        });
        btnRequest.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.GREEN)
                .size(MenuControl.iconSize));
        btnRequest1.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.GREEN)
                .size(MenuControl.iconSize));
        // Every failed check appends a message before anything is sent. For example, with nothing
        // filled in, the cart, reason, item and destination messages all appear; the quantity
        // message does not, because there are no items to test.
        btnRequest.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                String error = "";
                request.setReason(Comment.getText());
                // Checks the visible rows; the item-count check below checks the request itself.
                if (vbRepeatingRequested.getChildren().size() == 0) {
                    error = "No item picked for Transfer \n";
                }
                if (request.getReason() == null || request.getReason().isEmpty()) {
                    error += "Please select or type reason for this request \n";
                }
                if (request.getItems().size() == 0) {
                    error += "Please add item(s) for for this request \n";
                }
                // Any item left at quantity 0 blocks submission.
                if (request.getItems().stream().filter(p -> p.getQuantity() == 0).findAny().orElse(null) != null) {
                    error += "Please make sure you set quantity for all items \n";
                }
                // The destination is set only by cmbToStore's listener on this tab.
                if (request.getToStoreCode() == null || request.getToStoreCode().isEmpty()) {
                    error += "Please make sure you select Destination store";

                }
                if (error.isEmpty()) {
                    // Only RetailHead and Administrator choose the source here. postRequest reads
                    // cmbRequestStore again for Inbound requests, so that picker needs a selection
                    // for every role.
                    if (mainPage.currentUser.getRoleDescription().equals(UserType.RetailHead.name()) || mainPage.currentUser.getRoleDescription().equals(UserType.Administrator.name())) {
                        request.setFromStoreCode(cmbRequestStore.getSelectionModel().getSelectedItem().getCode());
                    }
                    postRequest();
                } else {
                    parent.mainPage.showNotification(NotificationType.Error, error, parent);
                }
            }
        });

        // Outbound submit applies the same checks to Comment1 and vbRepeatingRequested1; the
        // destination comes from cmbFromStore1's listener.
        btnRequest1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                String error = "";
                request.setReason(Comment1.getText());
                if (vbRepeatingRequested1.getChildren().size() == 0) {
                    error = "No item picked for Transfer \n";
                }
                if (request.getReason() == null || request.getReason().isEmpty()) {
                    error += "Please select or type reason for this request \n";
                }
                if (request.getItems().size() == 0) {
                    error += "Please add item(s) for for this request \n";
                }
                if (request.getItems().stream().filter(p -> p.getQuantity() == 0).findAny().orElse(null) != null) {
                    error += "Please make sure you set quantity for all items \n";
                }
                if (request.getToStoreCode() == null || request.getToStoreCode().isEmpty()) {
                    error += "Please make sure you select Destination store";

                }
                if (error.isEmpty()) {
                    if (mainPage.currentUser.getRoleDescription().equals(UserType.RetailHead.name()) || mainPage.currentUser.getRoleDescription().equals(UserType.Administrator.name())) {
                        // postRequest sets fromStoreCode again from this same combo before
                        // building the payload.
                        request.setFromStoreCode(cmbTowareHouse1.getSelectionModel().getSelectedItem().getCode());
                    }
                    postRequest();
                } else {
                    parent.mainPage.showNotification(NotificationType.Error, error, parent);
                }

            }
        });

        // Outbound availability check. checkRequestQty queries the warehouse selected in
        // cmbTowareHouse1, not the store set on the request here.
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

        // Inbound availability check. It needs a cmbToStore selection because checkRequestQty
        // queries that store for Inbound requests.
        btnAvailQty.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                if (request.getItems().size() > 0) {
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

        // Outbound add by item code: asks the backend for the typed code, caches every returned
        // product locally and in santa.Products, then adds the first result to the outbound cart.
        btnAdd1.setOnAction(event -> {
            if (!SearchTextField1.getText().isEmpty()) {
                // A progress bar is overlaid on stackPane until a result or an error arrives.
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
                                HttpGet httpget = null;
                                HttpClient client = null;
                                try {
                                    String url = santa.syncSetting.getBEURL();
                                    // The typed text is sent without trimming but URL-encoded as
                                    // UTF-8, so spaces or & in a code do not break the query
                                    // string.
                                    httpget = new HttpGet(url + "RProduct/GetSAPItemsByItemCode?itemCode=" + URLEncoder.encode(SearchTextField1.getText(), "UTF-8"));
                                    client = HttpClientBuilder.create().build();
                                    httpget.setHeader("Content-type", "application/json");
                                    HttpResponse response = client.execute(httpget);
                                    // Only status 200 counts as success; any other status reads
                                    // the body and shows it as the error text.
                                    if (response.getStatusLine().getStatusCode() == 200) {
                                        BufferedReader br = new BufferedReader(
                                                new InputStreamReader((response.getEntity().getContent())));
                                        StringBuilder stringBuilder = new StringBuilder();
                                        String output;
                                        while ((output = br.readLine()) != null) {
                                            stringBuilder.append(output + "\n");
                                        }
                                        br.close();
                                        client.getConnectionManager().shutdown();
                                        String result = stringBuilder.toString();
                                        System.out.println("String " + result);
                                        JSONArray ra = new JSONArray(result);
                                        System.out.println("JSon " + ra.toString());
                                        // An empty array means no match: the overlay is removed
                                        // and a notice shown. With matches, every returned product
                                        // is cached, but only list.get(0) goes into the request.
                                        if (ra.length() > 0) {
                                            List<StockItemData> list = new ArrayList<>();
                                            for (int i = 0; i < ra.length(); i++) {
                                                JSONObject jo = ra.getJSONObject(i);
                                                StockItemData stkData = new StockItemData();
                                                stkData.setDescription(jo.isNull("ItemName") ? "" : jo.getString("ItemName"));
                                                stkData.setItemCode(jo.isNull("ItemCode") ? "" : jo.getString("ItemCode"));
                                                list.add(stkData);
                                            }
                                            // Stores the fetched products in the local table from
                                            // the background thread, before any UI update is
                                            // queued.
                                            StockItemList.insertYudalaProduct(list, da);
                                            // santa.Products is changed on the FX thread. Entries
                                            // with the same item codes are removed first, so
                                            // fetching a product again replaces it instead of
                                            // duplicating it.
                                            Platform.runLater(() -> {
                                                list.forEach(x -> santa.Products.removeIf(xy -> xy.getItemCode().equals(x.getItemCode())));
                                                santa.Products.addAll(list);
                                            });
                                            // Queued after the refresh above, so both run in order
                                            // on the FX thread. A product already in the request
                                            // only goes up by one; a new one starts at 1 with an
                                            // outbound cart row.
                                            Platform.runLater(() -> {
                                                RequestItem requestItem = request.getItems().stream().filter(si -> si.getItemCode().equals(list.get(0).getItemCode())).findAny().orElse(null);
                                                if (requestItem == null) {
                                                    requestItem = new RequestItem(da);
                                                    requestItem.setItemCode(list.get(0).getItemCode());
                                                    requestItem.setItemName(list.get(0).getDescription());
                                                    requestItem.setQuantity(1);
                                                    requestItem.setRequestCode(request.getCode());
                                                    request.getItems().add(request.getItems().size(), requestItem);
                                                    vbRepeatingRequested1.getChildren().add(new RequestItemRepeatingCart(requestItem, NewRequestPane.this));
                                                } else {
                                                    RequestItemRepeatingCart cart = (RequestItemRepeatingCart) vbRepeatingRequested1.getChildren().stream()
                                                            .filter(cat -> ((RequestItemRepeatingCart) cat).product.getItemCode().equals(list.get(0).getItemCode()))
                                                            .findAny().orElse(null);
                                                    // This path counts picks, not serials, so the
                                                    // quantity no longer matches the serial list once
                                                    // both are used.
                                                    cart.product.setQuantity(cart.product.getQuantity() + 1);
                                                }
                                                request.resetNumbering();
                                                stackPane.getChildren().remove(box);
                                            });

                                        } else {
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                mainPage.showNotification(NotificationType.Information, "no result found", NewRequestPane.this);
                                            });
                                        }
                                    } else {
                                        // The error body is read line by line and shown as the
                                        // notification text.
                                        BufferedReader br = new BufferedReader(
                                                new InputStreamReader((response.getEntity().getContent())));
                                        StringBuilder stringBuilder = new StringBuilder();
                                        String output;
                                        while ((output = br.readLine()) != null) {
                                            System.out.println(output);
                                            stringBuilder.append(output + "\n");
                                        }
                                        br.close();
                                        String fullError = stringBuilder.toString();
                                        Platform.runLater(() -> {
                                            mainPage.showNotification(NotificationType.Error, fullError, NewRequestPane.this);
                                            stackPane.getChildren().remove(box);
                                        });
                                    }

                                } catch (Exception e) {
                                    Platform.runLater(() -> {
                                        mainPage.showNotification(NotificationType.Error, e.getMessage(), NewRequestPane.this);
                                        stackPane.getChildren().remove(box);
                                        Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, e);
                                    });
                                } finally {
                                    if (client != null) {
                                        client.getConnectionManager().shutdown();
                                    }
                                }
                                return null;
                            }
                        };
                    }
                };

                // The task never reports progress, so the bound bar stays at the service's initial
                // -1, which JavaFX draws as indeterminate.
                progressIndicator.progressProperty().bind(service.progressProperty());
                service.start();
            } else {
                mainPage.showNotification(NotificationType.Information, "Please supply item code", this);
            }

        });
        // Inbound add by item code goes through SyncData.getITem instead of a direct HTTP call;
        // the first returned item is added or raised by one.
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
                                // The search text is trimmed before sending; for example, " ab12 "
                                // is sent as "ab12".
                                JSONObject param = new JSONObject().put("itemIds", SearchTextField.getText().trim());
                                new SyncData(santa, da, currentUser.getParentCompany()).getITem(param, new IDBEntity<StockItem>() {
                                    @Override
                                    public void onSuccess(ObservableList<StockItem> data) {
                                        stackPane.getChildren().remove(box);
                                        if (data.isEmpty()) {
                                            mainPage.showNotification(NotificationType.Information, "No result found", NewRequestPane.this);
                                        } else {
                                            RequestItem requestItem = request.getItems().stream().filter(si -> si.getItemCode().equals(data.get(0).getItemCode())).findAny().orElse(null);
                                            if (requestItem == null) {
                                                requestItem = new RequestItem(da);
                                                requestItem.setItemCode(data.get(0).getItemCode());
                                                requestItem.setItemName(data.get(0).getName());
                                                requestItem.setQuantity(1);
                                                // Net weight is copied only here and in populate and
                                                // populate1; btnAdd1, serial scans and upload leave
                                                // it unset.
                                                requestItem.setNetWeight(data.get(0).getNetWeight());
                                                requestItem.setRequestCode(request.getCode());
                                                request.getItems().add(request.getItems().size(), requestItem);
                                                vbRepeatingRequested.getChildren().add(new RequestItemRepeatingCart(requestItem, NewRequestPane.this));
                                            } else {
                                                RequestItemRepeatingCart cart = (RequestItemRepeatingCart) vbRepeatingRequested.getChildren().stream()
                                                        .filter(cat -> ((RequestItemRepeatingCart) cat).product.getItemCode().equals(data.get(0).getItemCode()))
                                                        .findAny().orElse(null);
                                                cart.product.setQuantity(cart.product.getQuantity() + 1);
                                            }
                                            // The search field is cleared only when an item was
                                            // found, so a failed code stays in place to be
                                            // corrected.
                                            SearchTextField.setText("");
                                            request.resetNumbering();
                                            stackPane.getChildren().remove(box);
                                        }
                                    }

                                    @Override
                                    public void onError(String data) {
                                        stackPane.getChildren().remove(box);
                                        // "Read timed out" is replaced by a retry notice; any
                                        // other error text is shown as it is.
                                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, NewRequestPane.this);
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", NewRequestPane.this);
                                    }
                                });
                                return null;
                            }
                        };
                    }
                };

                progressIndicator.progressProperty().bind(service.progressProperty());
                // Catches only exceptions thrown by call() itself; errors that getITem reports go
                // through onError or onTimeOut.
                service.setOnFailed(failEvent -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), NewRequestPane.this);
                });
                service.start();
            } else {
                mainPage.showNotification(NotificationType.Information, "Please supply item code", this);
            }

        });

        // allProducts holds code, name and net weight for every StockItem row as of construction.
        // Products cached later by btnAdd1 reach santa.Products but not this list.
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
     * Returns true only when the text parses as a JSON object; for example, "{}" gives true while
     * "[1]" or "abc" throw and give false.
     */
    boolean isJSonObject(String text) {
        try {
            JSONObject jsonObject = new JSONObject(text);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Opens TransferReleaseScanSerial for the given item in a dialog over stackPane. Overlay
     * clicks do not close it, so only its own content can dismiss it.
     */
    public void showDialog(RequestItem model) {
        dialog = new JFXDialog();
        dialog.setDialogContainer(stackPane);
        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
        dialog.setContent(new TransferReleaseScanSerial(santa, this, model));
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * Sends the request to transferorder/createTransferOrder. On success it saves the request and
     * its items locally, raises the company's transfer count and resets the request's tab. Both
     * callers reach it only after their submit checks pass.
     */
    void postRequest() {
        request.setOriginatedUser(santa.currentUser.getUserName());
        request.setStatus(RequestStatus.PENDING.name());
        // Overwrites the from-store chosen by the submit handlers with the source picker of the
        // request's tab. That combo must have a selection, otherwise this line throws on the
        // JavaFX thread before any overlay is added.
        Store fromStore = request.getRequestType().equals(RequestType.Outbound.name()) ? cmbTowareHouse1.getSelectionModel().getSelectedItem() : cmbRequestStore.getSelectionModel().getSelectedItem();
        request.setFromStoreCode(fromStore.getCode());
        request.setFromStoreName(fromStore.getName());
        // The overlay is a local box, so only this post's callbacks remove it, even if another
        // operation replaces the box field meanwhile.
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
                            // The payload is a JSON array holding one order object, whose
                            // transferOrderLines carry the items and their serials.
                            JSONArray jSONArray = new JSONArray();
                            JSONObject job = new JSONObject();
                            // recId is the request code, which the constructor or ResetInterface
                            // sets, so each reset yields a new recId.
                            job.put("recId", request.getCode());
                            job.put("requestReason", request.getReason());
                            job.put("status", request.getStatus());
                            job.put("requestReason", request.getReason());
                            // trim() throws if a store code is null; the catch below shows that
                            // message and removes the overlay.
                            job.put("fromLocationCode", request.getFromStoreCode().trim());
                            job.put("fromLocationName", request.getFromStoreName());
                            job.put("requesttype", request.getRequestType());
                            job.put("requestUser", request.getoriginatedUser());
                            job.put("toLocationCode", request.getToStoreCode().trim());
                            job.put("toLocationName", request.getToStoreName());
                            // Both dates are the same local clock reading, formatted as yyyy-MM-dd
                            // HH:mm:ss.
                            job.put("lastUpdatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                            job.put("requestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                            JSONArray jab = new JSONArray();
                            for (com.sylator.santa.RequestItem requestItem : request.getItems()) {
                                JSONObject joItem = new JSONObject();
                                joItem.put("requestCode", request.getCode());
                                // Every quantity field is sent as the item holds it. Besides
                                // quantityTransfer, toStoreInitQty is the only one this pane sets,
                                // through checkRequestQty.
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
                                    // Serials are always sent as not accepted; sysSerial is passed
                                    // on as the item holds it.
                                    jsSerial.put("isAccepted", false);
                                    jsSerial.put("sysSerial", serial.getSysSerial());
                                    jsonSerials.put(jsSerial);
                                }
                                joItem.put("Serials", jsonSerials);
                                jab.put(joItem);
                            }
                            job.put("transferOrderLines", jab);
                            jSONArray.put(job);

                            WebRequest req = new WebRequest("transferorder/createTransferOrder",
                                    RequestTypeEnum.POST, jSONArray.toString(), null, new IWebCallBack() {
                                        @Override
                                        public void onSuccess(String data) {
                                            try {
                                                // The response must be a JSON object; if parsing
                                                // fails, the catch reports the error and nothing is
                                                // saved locally.
                                                JSONObject reqJSONObject = new JSONObject(data);
                                                RequestItemDataList requestItemDataList = new RequestItemDataList(da);
                                                RequestDataList requestDataList = new RequestDataList(da);
                                                // These lists are built here only to carry this
                                                // request, its items and the company into their
                                                // update() calls.
                                                requestDataList.getOriginalList().add(request);

                                                // Auto-release applies only to Outbound requests
                                                // with the autoRelease flag set. The local copy
                                                // becomes RELEASED with the response's transferId,
                                                // although the payload said PENDING. A response
                                                // without transferId throws here and ends in the
                                                // catch.
                                                if (request.getRequestType().equals(RequestType.Outbound.name()) && request.getAutoRelease()) {
                                                    request.setStatus(RequestStatus.RELEASED.name());
                                                    request.setTransferId(reqJSONObject.getString("transferId"));
                                                }
                                                System.out.println(data);
                                                request.setSyncFlag(true);
                                                // The request, its items and the company are updated
                                                // between da.start() and da.end(); an exception in
                                                // between skips da.end() and goes to the catch.
                                                da.start();
                                                requestDataList.update();

                                                requestItemDataList.getOriginalList().addAll(request.getItems());

                                                requestItemDataList.update();

                                                // Each successful post raises lastTransferCount by
                                                // one; for example, 41 becomes 42.
                                                currentUser.getParentCompany().setLastTransferCount(currentUser.getParentCompany().getLastTransferCount() + 1);
                                                CompanyDataList companyDataList = new CompanyDataList(da);
                                                companyDataList.getOriginalList().add(currentUser.getParentCompany());
                                                companyDataList.update();
                                                da.end();

                                                Platform.runLater(() -> {
                                                    stackPane.getChildren().remove(box);
                                                    // The success text depends on the role check
                                                    // canReleaseWithoutApproval, not on the autoRelease
                                                    // flag tested above.
                                                    if (request.getRequestType().equals(RequestType.Outbound.name()) && TempRoleManagement.canReleaseWithoutApproval(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
                                                        parent.mainPage.showNotification(NotificationType.Success, "Request released successfully", parent);
                                                    } else {
                                                        parent.mainPage.showNotification(NotificationType.Success, "Transfer request " + request.getCode() + " created successfully", parent);
                                                    }
                                                    // Resets the tab the request came from, which clears
                                                    // its cart and gives the next request a fresh code.
                                                    ResetInterface(request.getRequestType().equals(RequestType.Inbound.name()));
                                                });

                                            } catch (Exception ex) {
                                                Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                                                Platform.runLater(() -> {
                                                    stackPane.getChildren().remove(box);
                                                    parent.mainPage.showNotification(NotificationType.Error, ex.getMessage(), parent);
                                                });
                                            }

                                        }

                                        @Override
                                        public void onError(String data) {
                                            // "Read timed out" is replaced by a retry notice, as
                                            // on the add paths; any other error text is shown as
                                            // it is.
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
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
                                    });
                            req.execute(false);
                        } catch (Exception ex) {
                            // Catches failures while building the payload or starting the web
                            // call.
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                parent.mainPage.showNotification(NotificationType.Error, ex.getMessage(), parent);
                            });
                            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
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
     * Asks the backend for stock of every request item at the location selected in cmbToStore
     * (Inbound) or cmbTowareHouse1 (Outbound), and
     * stores it as available and initial to-store quantity. Callers must make sure the request has
     * at least one item.
     */
    void checkRequestQty() {
        try {
            // Outbound reads cmbTowareHouse1 and every other type reads cmbToStore. A null
            // selection makes location.getCode() throw inside the task, where the catch shows it.
            final Store location = RequestType.Outbound.name().equals(request.getRequestType()) ? cmbTowareHouse1.getSelectionModel().getSelectedItem() : cmbToStore.getSelectionModel().getSelectedItem();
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
                                // Builds a comma list of item codes and drops the final comma; for
                                // example, items A1 and B2 give "A1,B2," and then "A1,B2".
                                String itemId = "";
                                for (com.sylator.santa.RequestItem requestItem : request.getItems()) {
                                    itemId += requestItem.getItemCode() + ",";
                                }
                                itemId = itemId.substring(0, itemId.length() - 1);
                                JSONObject param = new JSONObject()
                                        .put("item_Id", itemId)
                                        .put("locationId", location.getCode())
                                        .put("isRetailLocation", !location.getCode().equals(currentUser.getParentCompany().getB2bLocationCode()));
                                new SyncData(santa, da, currentUser.getParentCompany()).getInventory(param, new IDBEntity<StockItem>() {
                                    @Override
                                    public void onSuccess(ObservableList<StockItem> data) {
                                        stackPane.getChildren().remove(box);
                                        if (data.isEmpty()) {
                                            mainPage.showNotification(NotificationType.Information, "No result found", NewRequestPane.this);
                                        } else {
                                            data.forEach(ac -> {
                                                // get() throws if the backend returns an item code
                                                // that is not in the request.
                                                RequestItem requestItem1 = request.getItems().stream().filter(p -> p.getItemCode().equals(ac.getItemCode())).findAny().get();
                                                // Quantity is cast to int, so 3.9 becomes 3. The
                                                // same number goes into availableQty and into
                                                // toStoreInitQty, which postRequest later sends.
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
                                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, NewRequestPane.this);
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", NewRequestPane.this);
                                    }
                                });
                            } catch (Exception ex) {
                                Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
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

            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Saves a CSV template holding only the header row "Item Code,Quantity", the layout upload
     * reads back. Cancelling the save dialog does nothing.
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
                CSVUtils.writeLine(fileWriter, Arrays.asList("Item Code", "Quantity"));
                fileWriter.flush();
                fileWriter.close();
                mainPage.showNotification(NotificationType.Information, "Template downloaded successfully", this);
            }

        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Reads a CSV of item code and quantity rows into the current request, merging repeated codes.
     * It then rebuilds the carts and reports codes not found in santa.Products. Cancelling the
     * dialog returns at once.
     */
    void upload() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Template");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Document", Arrays.asList("*.csv", "*.CSV")));
        String FieldDelimiter = ",";
        File file = fileChooser.showOpenDialog(santa.stage);
        if (file == null) {
            return;
        }
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line, errors = "";
            List<RequestItem> requestItems = new ArrayList<>();
            int count = 0;
            while ((line = br.readLine()) != null) {
                // With -1 trailing empty fields are kept, so "A1," gives an empty quantity and the
                // row is skipped. A line with no comma has one field, so fields[1] throws and the
                // upload stops.
                String[] fields = line.split(FieldDelimiter, -1);
                // count > 0 skips the header row; rows with an empty code or quantity are ignored.
                if (count > 0 && !fields[0].isEmpty() && !fields[1].isEmpty()) {
                    // Codes are upper-cased and trimmed before matching, so " ab12" matches AB12.
                    StockItemData data = santa.Products.stream().filter(v -> v.getItemCode().equals(fields[0].toUpperCase().trim())).findAny().orElse(null);
                    // Unknown codes are collected, for example "The following item(s) not found:
                    // X1,Y2," with a trailing comma. This text replaces the success message, but
                    // known rows are still added.
                    if (data == null && errors.isEmpty()) {
                        errors = "The following item(s) not found: ";
                    }
                    if (data == null) {
                        errors += fields[0].toUpperCase().trim() + ",";
                    } else {
                        // A code already in the request or earlier in this file gets the row's
                        // quantity added; for example, rows A1,2 and A1,3 for a new code give one
                        // line of 5.
                        RequestItem requestItemExist = request.getItems().stream().filter(v -> v.getItemCode().equals(fields[0].toUpperCase().trim())).findAny().orElse(null);
                        if (requestItemExist == null) {
                            requestItemExist = requestItems.stream().filter(v -> v.getItemCode().equals(fields[0].toUpperCase().trim())).findAny().orElse(null);
                        }
                        if (requestItemExist == null) {
                            RequestItem requestItem = new RequestItem(da);
                            requestItem.setItemCode(fields[0].toUpperCase().trim());
                            requestItem.setItemName(data.getDescription());
                            // Integer.valueOf throws on text such as "2.5" or " 3". The upload
                            // then stops: additions to existing request items stay, and new items
                            // collected so far are dropped.
                            requestItem.setQuantity(Integer.valueOf(fields[1]));
                            requestItem.setRequestCode(request.getCode());
                            requestItems.add(requestItem);
                        } else {
                            requestItemExist.setQuantity(requestItemExist.getQuantity() + Integer.valueOf(fields[1]));
                        }
                    }

                }
                count++;
            }
            // New items join the request only here, after the whole file has been read.
            request.getItems().addAll(requestItems);
            request.resetNumbering();
            // Both carts are cleared and every row is rebuilt in the cart of the request's type,
            // so changed quantities and new items show up.
            vbRepeatingRequested.getChildren().clear();
            vbRepeatingRequested1.getChildren().clear();
            request.getItems().forEach(v -> {
                if (request.getRequestType().equals(RequestType.Inbound.name())) {
                    vbRepeatingRequested.getChildren().add(new RequestItemRepeatingCart(v, NewRequestPane.this));
                } else {
                    vbRepeatingRequested1.getChildren().add(new RequestItemRepeatingCart(v, NewRequestPane.this));
                }
            });
            mainPage.showNotification(NotificationType.Information, errors.isEmpty() ? "Data uploaded successfully" : errors, this);

        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Downloads the full product list from rProduct/GetSAPItems, stores it with
     * insertAllYudalaProduct and appends it to santa.Products, behind a progress overlay.
     */
    void loadAllYudalaProduct() {
        ProgressIndicator progressIndicator = new ProgressBar();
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
                        HttpGet httpGet = new HttpGet(santa.syncSetting.getBEURL() + "rProduct/GetSAPItems");
                        // Connect, socket and pool-wait timeouts come from the Santa settings; the
                        // single-item path in btnAdd1 sets none.
                        RequestConfig defaultRequestConfig = RequestConfig.custom()
                                .setConnectTimeout(Santa.connectionTimeOut)
                                .setSocketTimeout(Santa.socketTimeOut)
                                .setConnectionRequestTimeout(Santa.socketTimeOut)
                                .build();
                        httpGet.setHeader("Content-type", "application/json");
                        // try-with-resources closes the client and the response on every path.
                        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                                CloseableHttpResponse response = httpClient.execute(httpGet)) {
                        // 200 and 204 both count as success. A missing entity, as with 204, is
                        // read as "[]", which leads to the "Unable to load products" notice.
                        if (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 204) {
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                            StringBuilder stringBuilder = new StringBuilder();
                            String output;
                            System.out.println("Output from Server .... \n");
                            while ((output = br.readLine()) != null) {
                                System.out.println(output);
                                stringBuilder.append(output + "\n");
                            }
                            br.close();
                            httpClient.getConnectionManager().shutdown();
                            JSONArray jar = new JSONArray(stringBuilder.toString());
                            if (jar.length() > 0) {
                                List<StockItemData> list = new ArrayList<>();
                                for (int i = 0; i < jar.length(); i++) {
                                    JSONObject jo = jar.getJSONObject(i);
                                    StockItemData stkData = new StockItemData();
                                    stkData.setDescription(jo.isNull("ItemName") ? "" : jo.getString("ItemName"));
                                    stkData.setItemCode(jo.isNull("ItemCode") ? "" : jo.getString("ItemCode"));
                                    list.add(stkData);
                                }
                                StockItemList.insertAllYudalaProduct(list, da);
                                // The list is appended without removing existing codes, unlike
                                // btnAdd1, which replaces entries with the same code.
                                Platform.runLater(() -> santa.Products.addAll(list));
                            } else {
                                Platform.runLater(() -> mainPage.showNotification(NotificationType.Information, "Unable to load products", NewRequestPane.this));
                            }
                            // Runs after either branch above, so the overlay goes away whether or
                            // not products came back.
                            Platform.runLater(() -> stackPane.getChildren().remove(box));
                        } else {
                            // Any other status shows the response body as the error text.
                            BufferedReader br = new BufferedReader(
                                    new InputStreamReader((response.getEntity().getContent())));
                            StringBuilder stringBuilder = new StringBuilder();
                            String output;
                            while ((output = br.readLine()) != null) {
                                System.out.println(output);
                                stringBuilder.append(output + "\n");
                            }
                            br.close();
                            String fullError = stringBuilder.toString();
                            Platform.runLater(() -> mainPage.showNotification(NotificationType.Error, fullError, NewRequestPane.this));
                            Platform.runLater(() -> stackPane.getChildren().remove(box));
                        }
                        } catch (Exception e) {
                            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, e);
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), NewRequestPane.this);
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
     * Discards the current request and starts a new one of the given direction. It clears that
     * tab's cart, search field, comment and destination picker.
     */
    void ResetInterface(boolean isInbound) {
        if (isInbound) {
            vbRepeatingRequested.getChildren().clear();
            cmbToStore.getSelectionModel().clearSelection();
            SearchTextField.clear();
            Comment.clear();
            request = new Request(da);
            request.setRequestType(RequestType.Inbound.name());
            // The inbound source picker returns to the user's own store when that store is in the
            // list.
            if (currentUser != null && currentUser.getParentCompany() != null) {
                final Store store = cmbRequestStore.getItems().stream()
                        .filter(s -> s.getCode().equals(currentUser.getParentCompany().getStoreCode()))
                        .findAny().orElse(null);
                if (store != null) {
                    cmbRequestStore.getSelectionModel().select(store);
                }
            }

            // Index 0 is the Bulk entry added in the constructor.
            cmbTowareHouse1.getSelectionModel().select(0);
            // Each reset draws a new unique code, so the next post never reuses the recId of the
            // one just sent.
            request.setCode(Santa.getUniqueId(currentUser.getParentCompany().getStoreCode()));
            request.setFromStoreCode(santa.currentUser.getParentCompany().getStoreCode());
        } else {
            // The outbound reset puts both source pickers on the Bulk entry at index 0.
            cmbRequestStore.getSelectionModel().select(0);
            cmbTowareHouse1.getSelectionModel().select(0);
            vbRepeatingRequested1.getChildren().clear();
            // Clearing fires the listener with null, which it ignores; the new request below has
            // no destination until a store is picked again.
            cmbFromStore1.getSelectionModel().clearSelection();
            SearchTextField1.clear();
            Comment1.clear();
            request = new Request(da);
            request.setRequestType(RequestType.Outbound.name());
            request.setCode(Santa.getUniqueId(currentUser.getParentCompany().getStoreCode()));
            request.setFromStoreCode(santa.currentUser.getParentCompany().getStoreCode());
        }
    }

    /**
     * Adds a chosen product to the inbound request. A new product starts at quantity 1 with a cart
     * row; one already present goes up by one, so choosing it three times gives 3. A null choice
     * is ignored.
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
                vbRepeatingRequested.getChildren().add(new RequestItemRepeatingCart(requestItem, this));
            } else {
                // The row is found by item code among the inbound cart's children; its product's
                // quantity is raised so the row shows the new count.
                RequestItemRepeatingCart cart = (RequestItemRepeatingCart) vbRepeatingRequested.getChildren().stream()
                        .filter(cat -> ((RequestItemRepeatingCart) cat).product.getItemCode().equals(stockItemData.getItemCode()))
                        .findAny().orElse(null);
                cart.product.setQuantity(cart.product.getQuantity() + 1);
            }
            request.resetNumbering();
        }
    }

    /**
     * Same as populate for the outbound cart. Quantities here count picks, not serials, unlike the
     * serial-scan handler.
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
                vbRepeatingRequested1.getChildren().add(new RequestItemRepeatingCart(requestItem, this));
            } else {
                RequestItemRepeatingCart cart = (RequestItemRepeatingCart) vbRepeatingRequested1.getChildren().stream()
                        .filter(cat -> ((RequestItemRepeatingCart) cat).product.getItemCode().equals(stockItemData.getItemCode()))
                        .findAny().orElse(null);
                cart.product.setQuantity(cart.product.getQuantity() + 1);
            }
            request.resetNumbering();
        }
    }

    /**
     * Database-backed autocomplete search through StockItemList.selectAutoComplete.
     */
    @Override
    public List<SearchClass> searchData(String searchString) {
        // A null or empty string returns an empty list without querying.
        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        } else {
            try {
                return StockItemList.selectAutoComplete(searchString, da, false);
            } catch (SQLException ex) {
                Logger.getLogger(SalesPaneB2B.class.getName()).log(Level.SEVERE, null, ex);
                return new ArrayList<>();
            }
        }
    }

    /**
     * Case-insensitive substring search over allProducts on item code or description; for example,
     * "ab" matches code "XAB1" and description "Cable".
     */
    public List<StockItemData> searchDataHere(String searchString) {
        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        } else {
            List<StockItemData> result = allProducts.stream().filter(e -> e.getItemCode().toLowerCase().contains(searchString.toLowerCase())
                    || e.getDescription().toLowerCase().contains(searchString.toLowerCase())
            ).collect(Collectors.toList());
            // Matches are copied into a new LinkedList, so callers that trim the result never
            // change allProducts.
            LinkedList<StockItemData> searchResult = new LinkedList<>();
            searchResult.addAll(result.isEmpty() && result.size() > 0 ? allProducts : result);

            // Returns a view over the whole list; the autocomplete callers then keep at most 25
            // entries.
            return searchResult.subList(0, searchResult.size());
        }
    }
}
