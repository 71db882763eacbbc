/*
 * Lets a user build a batch of new products, check them in a table and post them to a backend
 * service. Items are loaded from the local StockItem table, then added or replaced through the
 * edit dialog, a CSV upload or a server search. The table shows the list in stockList, so each of
 * these paths changes what is on screen. Search and post run their HTTP calls in background
 * Service tasks under an indeterminate bar on stackPane, then apply results and remove the bar on
 * the JavaFX thread through Platform.runLater. CSV export writes either a blank template or the
 * current list.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.StockItem;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.report.CSVUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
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
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields used here but not declared, such as santa, title, da, fontAwesome and mainPage, are
 * inherited through UIParent. All wiring happens in the constructor.
 */
public class NewProductPane extends UIParent {

    /**
     * Injected from the layout by matching field name. Each one is read in the constructor, so
     * renaming it here or in the layout leaves it null there.
     */
    @FXML
    private TextField SearchTextField;
    @FXML
    private TableView<StockItem> table;
    @FXML
    private JFXButton btnNew;
    @FXML
    private JFXButton btnPost;
    @FXML
    private JFXButton btnUpload;
    @FXML
    private JFXButton btnDownload;
    @FXML
    private JFXButton btnClear;
    @FXML
    private JFXButton btnDownloadData;
    @FXML
    private JFXButton SearchButton;
    @FXML
    private StackPane stackPane;
    @FXML
    private TableColumn colName;
    @FXML
    private TableColumn colItemCode;
    @FXML
    private TableColumn colPartNum;
    @FXML
    private TableColumn colgroup;
    @FXML
    private TableColumn colActive;
    @FXML
    private TableColumn colSn;
    @FXML
    private TableColumn colEdit;
    @FXML
    private TableColumn colHasSynced;
    @FXML
    private TableColumn colManufacturer;
    @FXML
    private TableColumn colItemUnit;

    /**
     * Replaced by a new dialog on each showDialog call.
     */
    JFXDialog dialog;
    /**
     * The item the dialog should work on: the row's item when its edit button is pressed, or null
     * when New is pressed. It is set right before showDialog, which hands this pane to the dialog.
     */
    StockItem selectedStock = null;

    /**
     * The table's items are this list's original list, so adding, clearing or replacing entries
     * here changes the rows shown.
     */
    public StockItemList stockList;

    /**
     * Builds the whole pane in one pass. It loads stored items, binds the columns and cell
     * factories, then wires the buttons to the handlers and helper methods below.
     */
    public NewProductPane(Santa app) {
        // The @FXML fields are read right after this call, so the superclass call must have loaded
        // the layout by the time it returns.
        super("NewProductPane.fxml", app);
        santa = app;
        title = "New Product";
        // Built over da, the same object that each new StockItem below is given.
        stockList = new StockItemList(da);
        // Loads stored rows filtered on syncFlag with a false parameter value. The post handler
        // deletes with that same false value after a full success.
        stockList.selectAll("Select * from StockItem where syncFlag=?", new ParameterValue[]{new ParameterValue("",
            JDBCType.CHAR, false)});
        // The table shows this exact list object, so later changes to stockList's original list
        // appear without another setItems call.
        table.setItems(stockList.getOriginalList());
        //bind to columns
        colSn.setCellValueFactory(new PropertyValueFactory("sn"));
        colName.setCellValueFactory(new PropertyValueFactory("name"));
        colItemCode.setCellValueFactory(new PropertyValueFactory("itemCode"));
        colPartNum.setCellValueFactory(new PropertyValueFactory("barCode"));
        colgroup.setCellValueFactory(new PropertyValueFactory("type"));
        colManufacturer.setCellValueFactory(new PropertyValueFactory("manufacture"));
        colItemUnit.setCellValueFactory(new PropertyValueFactory("itemUnit"));
        // These three columns draw their content entirely in the cell factories below. Those read
        // the row's StockItem by index, not the cell value.
        colActive.setCellValueFactory(new PropertyValueFactory(""));
        colEdit.setCellValueFactory(new PropertyValueFactory(""));
        colHasSynced.setCellValueFactory(new PropertyValueFactory(""));
        btnNew.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.WHITE).size(15));
        btnPost.setGraphic(fontAwesome.create(FontAwesome.Glyph.EXTERNAL_LINK).color(Color.WHITE).size(15));
        btnUpload.setGraphic(fontAwesome.create(FontAwesome.Glyph.UPLOAD).color(Color.WHITE).size(15));
        btnDownload.setGraphic(fontAwesome.create(FontAwesome.Glyph.DOWNLOAD).color(Color.WHITE).size(15));
        btnDownloadData.setGraphic(fontAwesome.create(FontAwesome.Glyph.DOWNLOAD).color(Color.WHITE).size(15));
        btnClear.setGraphic(fontAwesome.create(FontAwesome.Glyph.TRASH).color(Color.WHITE).size(15));

        // The edit column gets one button per cell. Cells are reused as rows scroll, so updateItem
        // points the button's action at the current row's item each time.
        Callback<TableColumn<StockItem, String>, TableCell<StockItem, String>>
                cellFactoryViewEdit = (TableColumn<StockItem, String> param) -> {
                    // make cell containing buttons
                    final TableCell<StockItem, String> cell = new TableCell<StockItem, String>() {
                        // Created once per cell and kept across updates; only its graphic, style
                        // and action are reset in updateItem.
                        final JFXButton btn = new JFXButton();

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            // Empty cells, such as rows past the end of the list, must drop the
                            // graphic, or a reused cell keeps showing an old button.
                            if (empty) {
                                setGraphic(null);
                                setText(null);
                            } else {
                                btn.setButtonType(JFXButton.ButtonType.FLAT);
                                btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(20));
                                btn.setStyle("-fx-background-color: #4FC4F6;");
                                // Reads the item by row index from the table's own list, which is
                                // stockList's original list.
                                StockItem req = getTableView().getItems().get(getIndex());
                                btn.setOnAction(
                                        (ActionEvent event) -> {
                                            // Captured on each update, so a click edits the row
                                            // the cell currently shows.
                                            selectedStock = req;
                                            showDialog();
                                        }
                                );
                                setGraphic(btn);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            }
                        }
                    };
                    return cell;
                };
        colEdit.setCellFactory(cellFactoryViewEdit);

        Callback<TableColumn<StockItem, String>, TableCell<StockItem, String>>
                cellFactoryViewActive = (TableColumn<StockItem, String> param) -> {
                    // make cell containing the active check box
                    final TableCell<StockItem, String> cell = new TableCell<StockItem, String>() {
                        final JFXCheckBox chk = new JFXCheckBox("Active");
                        // Remembers which item the checkbox is bound to, so the binding can be
                        // undone when the cell moves to another row.
                        StockItem bound;

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);

                            if (empty) {
                                setGraphic(null);
                                setText(null);
                            } else {
                                StockItem req = getTableView().getItems().get(getIndex());
                                // The bidirectional binding writes each toggle straight into the
                                // item's active property. There is no separate save step, and the
                                // next post or database update picks up the change. A reused
                                // cell lets go of the item it showed before.
                                if (bound != null) chk.selectedProperty().unbindBidirectional(bound.isActiveProperty());
                                bound = req;
                                chk.selectedProperty().bindBidirectional(req.isActiveProperty());
                                setGraphic(chk);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            }
                        }
                    };
                    return cell;
                };
        colActive.setCellFactory(cellFactoryViewActive);

        Callback<TableColumn<StockItem, String>, TableCell<StockItem, String>>
                cellFactoryVieSync = (TableColumn<StockItem, String> param) -> {
                    // make cell containing the sync status label
                    final TableCell<StockItem, String> cell = new TableCell<StockItem, String>() {
                        final Label lbl = new Label();

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);

                            if (empty) {
                                setGraphic(null);
                                setText(null);
                            } else {
                                StockItem req = getTableView().getItems().get(getIndex());
                                lbl.setPadding(new Insets(0, 5, 0, 5));
                                // Posted is shown when syncFlag is true. The post handler sets
                                // that flag from whether the server returned an empty SyncError
                                // for the item, and upload resets it to false.
                                if (req.getSyncFlag()) {
                                    lbl.setText("Posted");
                                    lbl.setStyle("-fx-background-color: #00A86B;"
                                            + "-fx-text-fill: #FFFFFF;-fx-font-size: 12.0px;");
                                } else {
                                    lbl.setText("Not Posted");
                                    lbl.setStyle("-fx-background-color: #FF0000;" + "-fx-text-fill: #FFFFFF;"
                                            + "-fx-font-size: 12.0px;");
                                }
                                // The tooltip carries the error text stored by the post handler.
                                // This is how a failed item's reason reaches the user.
                                setTooltip(new Tooltip(req.getSyncError()));
                                setGraphic(lbl);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            }
                        }
                    };
                    return cell;
                };
        colHasSynced.setCellFactory(cellFactoryVieSync);

        // New clears selectedStock before opening the dialog, so the dialog gets no item and an
        // earlier row's edit does not carry over.
        btnNew.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                selectedStock = null;
                showDialog();
            }
        });

        SearchButton.setOnAction(x -> {
            // Text made only of spaces passes this check. It is trimmed later, so the server then
            // gets an empty searchString.
            if (!SearchTextField.getText().isEmpty()) {
                //Progress Indicator
                JFXProgressBar progressIndicator = new JFXProgressBar();
                // A value of -1 makes the bar indeterminate. The task never reports progress, so
                // the bar stays that way until it is removed.
                progressIndicator.setProgress(-1F);

                VBox box = new VBox(progressIndicator);
                box.setAlignment(Pos.CENTER);

                // The box sits over the pane while the request runs. Each outcome below removes it
                // on the JavaFX thread: an error status, a result, no result or an exception.
                stackPane.getChildren().add(box);
                // A new Service is created per click, so two quick clicks start two separate
                // requests, each with its own bar.
                Service service = new Service() {

                    @Override
                    protected Task createTask() {
                        return new Task() {

                            @Override
                            protected Object call() throws Exception {
                                // Declared outside the try so the finally block can close whatever
                                // was opened, even when execute throws.
                                CloseableHttpClient httpClient = null;
                                CloseableHttpResponse response = null;
                                try {
                                    // Build the request params and set the headers
                                    String url = santa.syncSetting.getBEURL() + "RProduct/GetSAPItemsBySearch";
                                    HttpGet httpGet = new HttpGet(url);
                                    // Timeouts come from Santa's static settings. The wait for a
                                    // pooled connection reuses the socket timeout.
                                    RequestConfig defaultRequestConfig = RequestConfig.custom()
                                            .setConnectTimeout(Santa.connectionTimeOut)
                                            .setSocketTimeout(Santa.socketTimeOut)
                                            .setConnectionRequestTimeout(Santa.socketTimeOut)
                                            .build();
                                    httpGet.setHeader("Content-type", "application/json");
                                    List<NameValuePair> listParam = new ArrayList<>();
                                    listParam.add(new BasicNameValuePair("searchString", SearchTextField.getText().trim()));
                                    httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig)
                                            .build();
                                    //Add the search parameter and send the request
                                    URI uri = new URIBuilder(httpGet.getURI()).addParameters(listParam).build();
                                    // URIBuilder appends the trimmed text as a query parameter.
                                    // For example, a search for ab goes to the base URL plus
                                    // RProduct/GetSAPItemsBySearch?searchString=ab.
                                    httpGet.setURI(uri);
                                    response = httpClient.execute(httpGet);
                                    // Only 200 and 204 count as success. Any other status reads
                                    // the body line by line and shows all of it as the error
                                    // notice.
                                    if (response.getStatusLine().getStatusCode() != 200
                                            && response.getStatusLine().getStatusCode() != 204) {
                                        BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                        StringBuilder stringBuilder = new StringBuilder();
                                        String output;
                                        while ((output = br.readLine()) != null) {
                                            System.out.println(output);
                                            stringBuilder.append(output + "\n");
                                        }
                                        br.close();
                                        String fullError = stringBuilder.toString();
                                        Platform.runLater(() -> {
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, fullError, NewProductPane.this);

                                        });

                                    } else {
                                        //Read the response
                                        BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                        // The reader above turns a response with no entity, as a
                                        // 204 can have, into "[]". Such a response ends in the
                                        // no-results branch instead of failing to parse.
                                        StringBuilder stringBuilder = new StringBuilder();
                                        String output;
                                        System.out.println("Output from Server .... \n");
                                        while ((output = br.readLine()) != null) {
                                            System.out.println(output);
                                            stringBuilder.append(output + "\n");
                                        }
                                        br.close();
                                        httpClient.getConnectionManager().shutdown();
                                        //Convert the string builder to json array
                                        // The body must be a JSON array. Any other body throws
                                        // here, and the catch below removes the progress bar and
                                        // shows the message.
                                        JSONArray ra = new JSONArray(stringBuilder.toString());
                                        //Insert into the stock list
                                        List<StockItem> searchItems = new ArrayList<>();
                                        // Each element becomes a new StockItem. Keys that are null
                                        // or absent fall back to "" or false, because org.json's
                                        // isNull is true for both.
                                        if (ra.length() > 0) {
                                            for (int i = 0; i < ra.length(); i++) {
                                                JSONObject jSONObject = ra.getJSONObject(i);
                                                StockItem stck = new StockItem(da);
                                                stck.setItemCode(jSONObject.isNull("ItemCode") ? "" : jSONObject.getString("ItemCode"));
                                                stck.setName(jSONObject.isNull("ItemName") ? "" : jSONObject.getString("ItemName"));
                                                stck.setType(jSONObject.isNull("ItemGroup") ? "" : jSONObject.getString("ItemGroup"));
                                                stck.setManufacture(jSONObject.isNull("Manufacturer") ? ""
                                                        : jSONObject.getString("Manufacturer"));
                                                stck.setItemUnit(jSONObject.isNull("ItemUnit") ? ""
                                                        : jSONObject.getString("ItemUnit"));
                                                stck.setIsActive(jSONObject.isNull("IsActive") ? false : jSONObject
                                                        .getBoolean("IsActive"));
                                                searchItems.add(stck);
                                            }
                                            // Applied on the JavaFX thread. setAll swaps the whole
                                            // list's contents for the results, so items added
                                            // earlier in this pane are dropped from the list,
                                            // though their stored rows are untouched.
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                stockList.getOriginalList().setAll(searchItems);
                                                stockList.resetNumbering();
                                                table.setItems(stockList.getOriginalList());
                                                table.refresh();
                                                SearchTextField.clear();
                                            });
                                        } else {
                                            // With no results, the table's items are cleared. They
                                            // are stockList's original list, so an empty search
                                            // also empties the working list.
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                table.getItems().clear();
                                                table.refresh();
                                                SearchTextField.clear();
                                                mainPage.showNotification(NotificationType.Information, "No Request Found",
                                                        NewProductPane.this);
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    // Network errors, a body that is not a JSON array, and any
                                    // other exception end here. The notice shows the exception's
                                    // message, which can be null.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, e.getMessage(), NewProductPane.this);
                                    });
                                } finally {
                                    // Closing both here covers every exit from the try, including
                                    // the success branches that already shut down the connection
                                    // manager.
                                    HttpClientUtils.closeQuietly(response);
                                    HttpClientUtils.closeQuietly(httpClient);
                                }
                                return null;
                            }
                        };
                    }
                };
                // Binding ties the bar to the task, whose progress stays at its starting -1.
                progressIndicator.progressProperty().bind(service.progressProperty());
                service.start();

            }
        });
        btnPost.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Nothing is sent for an empty list; the else branch shows a notice instead.
                if (stockList.getOriginalList().size() > 0) {
                    // Every item needs a non-empty name and group (type). One item missing either
                    // blocks the whole batch, and no request starts.
                    if (stockList.getOriginalList().stream().filter(p -> p.getName() == null || p.getName().isEmpty() || p.getType() == null || p.getType().isEmpty())
                        .count() == 0) {
                        // Built on the JavaFX thread before the task starts, then read inside it.
                        String url = santa.syncSetting.getBEURL() + "RProduct/CreateItems";
                        //Progress Indicator
                        JFXProgressBar progressIndicator = new JFXProgressBar();
                        progressIndicator.setProgress(-1F);

                        VBox box = new VBox(progressIndicator);
                        VBox progressContainer = box;
                        box.setAlignment(Pos.CENTER);

                        stackPane.getChildren().add(box);
                        // Same structure as the search: one new Service per click, with the bar
                        // removed on every outcome.
                        Service service = new Service() {

                            @Override
                            protected Task createTask() {
                                return new Task() {

                                    @Override
                                    protected Object call() throws Exception {
                                        CloseableHttpClient httpClient = null;
                                        CloseableHttpResponse response = null;
                                        try {
                                            // Build the request params
                                            JSONArray jSONArray = new JSONArray();
                                            // One JSON object per item, in list order. TempCode is
                                            // the key the response entries are matched back to
                                            // items by.
                                            for (StockItem stockItem : stockList.getOriginalList()) {
                                                JSONObject job = new JSONObject();
                                                job.put("ItemCode", stockItem.getItemCode());
                                                job.put("ItemName", stockItem.getName());
                                                job.put("Quantity", stockItem.getQuantity());
                                                job.put("ItemGroup", stockItem.getType());
                                                job.put("Manufacturer", stockItem.getManufacture());
                                                job.put("ItemUnit", stockItem.getItemUnit());
                                                job.put("TempCode", stockItem.tempCodeProperty().get());
                                                System.out.println(stockItem.tempCodeProperty().get());
                                                job.put("IsActive", stockItem.getIsActive());
                                                jSONArray.put(job);
                                            }
                                            HttpPost httpPost = new HttpPost(url);
                                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                                .setConnectTimeout(Santa.connectionTimeOut)
                                                .setSocketTimeout(Santa.socketTimeOut)
                                                .setConnectionRequestTimeout(Santa.socketTimeOut)
                                                .build();
                                            httpClient = HttpClients.custom()
                                                .setDefaultRequestConfig(defaultRequestConfig).build();
                                            // The body is encoded as UTF-8. The header below only
                                            // sets the content type.
                                            httpPost.setEntity(new StringEntity(jSONArray.toString(), "UTF-8"));
                                            httpPost.setHeader("Content-type", "application/json");
                                            //Get the response
                                            response = httpClient.execute(httpPost);
                                            // Only 200 and 204 count as success. Other statuses
                                            // show the whole body as the error notice, and no item
                                            // is changed.
                                            if (response.getStatusLine().getStatusCode() != 200
                                                && response.getStatusLine().getStatusCode() != 204) {
                                                BufferedReader br = new BufferedReader(new InputStreamReader(
                                                    (response.getEntity().getContent())));
                                                StringBuilder stringBuilder = new StringBuilder();
                                                String output;
                                                while ((output = br.readLine()) != null) {
                                                    System.out.println(output);
                                                    stringBuilder.append(output + "\n");
                                                }
                                                br.close();
                                                String fullError = stringBuilder.toString();
                                                Platform.runLater(() -> {
                                                    stackPane.getChildren().remove(box);
                                                    mainPage.showNotification(NotificationType.Error, fullError,
                                                            NewProductPane.this);
                                                });
                                            } else {
                                                //Read the response
                                                BufferedReader br = new BufferedReader(new
                                                    InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                                // If there is no entity, the array read below is
                                                // empty and no item changes. If no item already has
                                                // error text, the stored rows are then deleted and
                                                // success is shown.
                                                StringBuilder stringBuilder = new StringBuilder();
                                                String output;
                                                while ((output = br.readLine()) != null) {
                                                    stringBuilder.append(output + "\n");
                                                }
                                                br.close();
                                                httpClient.getConnectionManager().shutdown();
                                                //Convert the string builder to json array
                                                JSONArray ra = new JSONArray(stringBuilder.toString());
                                                // A body that is not a JSON array throws before this
                                                // on the background thread, and the outer catch
                                                // reports it. Item changes happen here on the JavaFX
                                                // thread, because the items are bound to table
                                                // cells.
                                                Platform.runLater(() -> {
                                                    try {
                                                        for (int i = 0; i < ra.length(); i++) {
                                                            JSONObject jSONObject = ra.getJSONObject(i);
                                                            // Each result must carry TempCode. A missing key
                                                            // makes getString throw, and the catch below reports
                                                            // it after the earlier results have already been
                                                            // applied.
                                                            String TempCode = jSONObject.getString("TempCode");
                                                            // If several items share a temp code, findAny picks
                                                            // one of them. Results with no matching item are
                                                            // skipped.
                                                            StockItem found = stockList.getOriginalList().stream().filter(s -> s
                                                                .tempCodeProperty().get().equals(TempCode)).findAny()
                                                                .orElse(null);
                                                            if (found != null) {
                                                                // Worked case: TempCode T1, SyncError null and
                                                                // ItemCode A100 give the T1 item the error "",
                                                                // syncFlag true and item code A100. A non-empty
                                                                // SyncError leaves syncFlag false.
                                                                found.setSyncError(jSONObject.isNull("SyncError") ? "" :
                                                                    jSONObject.getString("SyncError"));
                                                                found.setSyncFlag(found.getSyncError().isEmpty());
                                                                found.setItemCode(jSONObject.isNull("ItemCode") ? "" :
                                                                    jSONObject.getString("ItemCode"));
                                                            }
                                                        }
                                                        // Success means no item in the whole list has error
                                                        // text. This includes items the response did not
                                                        // mention, which keep whatever error they had
                                                        // before.
                                                        if (stockList.getOriginalList().stream().filter(v ->
                                                            !v.getSyncError().isEmpty()).findAny().orElse(null) == null) {
                                                            // On full success, stored rows matching the false
                                                            // syncFlag value are deleted. The in-memory list
                                                            // stays, with the items updated above now showing as
                                                            // Posted.
                                                            StockItemList.deleteAll("Delete  From StockItem where syncFlag=?",
                                                                new ParameterValue[]{new ParameterValue("syncFlag",
                                                                JDBCType.CHAR, false)},
                                                                da);
                                                            mainPage.showNotification(NotificationType.Success,
                                                                "New Product posted successfully", NewProductPane.this);

                                                        } else {
                                                            mainPage.showNotification(NotificationType.Information,
                                                                "Some New Item(s) cannot be posted,please check the error"
                                                                + " message from the tooltip", NewProductPane.this);
                                                            // On a partial failure, the items that failed and
                                                            // the items already stored are passed to update, so
                                                            // stored items that were posted are stored as posted.
                                                            // The failed ones keep their error text so the
                                                            // tooltip can show it.
                                                            List<StockItem> dataTosave = stockList.getOriginalList().stream().filter(
                                                                v -> !v.getSyncError().isEmpty() || v.getState() != ObjectState.New).collect(Collectors.toList());
                                                            // A separate list holds only the filtered items, so
                                                            // update runs over those and not over everything
                                                            // shown.
                                                            StockItemList stockListdata = new StockItemList(da);
                                                            stockListdata.getOriginalList().addAll(dataTosave);
                                                            stockListdata.update();
                                                        }
                                                        // Items changed in place do not notify the table, so
                                                        // it is refreshed to redraw the labels and tooltips.
                                                        table.refresh();
                                                        System.out.println("Table Refreshed");
                                                    } catch (Exception ex) {
                                                        mainPage.showNotification(NotificationType.Error, ex.getMessage(),
                                                                NewProductPane.this);
                                                    }
                                                    // Placed after the try, so the bar is removed
                                                    // whether the results were applied or threw.
                                                    stackPane.getChildren().remove(box);
                                                });
                                            }
                                        } catch (Exception e) {
                                            // Reached for errors before the response is handled:
                                            // building the body, the request itself or parsing the
                                            // response.
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                mainPage.showNotification(NotificationType.Error, e.getMessage(),
                                                        NewProductPane.this);
                                            });
                                        } finally {
                                            HttpClientUtils.closeQuietly(response);
                                            HttpClientUtils.closeQuietly(httpClient);
                                        }
                                        return null;
                                    }
                                };
                            }
                        };
                        progressIndicator.progressProperty().bind(service.progressProperty());
                        service.start();
                    } else {
                        // Shown when the check above finds any item without a name or group; no
                        // request is made.
                        mainPage.showNotification(NotificationType.Error, "One or more products do not have Name or Group ",
                            NewProductPane.this);
                    }
                } else {
                    mainPage.showNotification(NotificationType.Error, "No Item to post ", NewProductPane.this);
                }
            }
        });
        btnDownload.setOnAction((v) -> {
            download();
        });
        btnUpload.setOnAction((v) -> {
            upload();
        });
        // Clear empties the working list, which the table shares, then deletes stored rows through
        // deleteAll with the table name.
        btnClear.setOnAction((v) -> {
            try {
                stockList.getOriginalList().clear();
                table.getItems().clear();
                // A failure here is only logged, and the user gets no notice. The in-memory list
                // is already empty by then.
                StockItemList.deleteAll("StockItem", da);
            } catch (Exception ex) {
                Logger.getLogger(NewProductPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        btnDownloadData.setOnAction((t) -> {
            downloadData();
        });
    }

    void showDialog() {
        // A fresh dialog is built each time over stackPane and given this pane. Overlay clicks are
        // turned off, so clicking outside the dialog leaves it open.
        dialog = new JFXDialog(stackPane, new NewProductDialog(this), JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * Writes a header-only template with six columns, in the order upload reads them. The first
     * column is matched against item codes, then come name, group, manufacturer, unit and the Y/N
     * active flag.
     */
    void download() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Template");
        fileChooser.getExtensionFilters()
            .add(new FileChooser.ExtensionFilter("CSV Document", Arrays.asList("*.csv", "*.CSV")));
        File file = fileChooser.showSaveDialog(santa.stage);
        FileWriter fileWriter = null;
        try {
            // A cancelled chooser returns null, so nothing is written and no notice is shown.
            if (file != null) {
                fileWriter = new FileWriter(file);
                CSVUtils.writeLine(fileWriter, Arrays.asList("Part Number", "Item Name", "Item Group", "Manufacturer", "Item Unit",
                    "Active(Y/N)"));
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
     * Exports the current in-memory list, not the stored table, in nine columns. Its column order
     * is not the one upload reads. For example, its second column holds the item code, where
     * upload expects the name.
     */
    void downloadData() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Data");
        fileChooser.getExtensionFilters()
            .add(new FileChooser.ExtensionFilter("CSV Document", Arrays.asList("*.csv", "*.CSV")));
        File file = fileChooser.showSaveDialog(santa.stage);
        FileWriter fileWriter = null;
        try {
            if (file != null) {
                fileWriter = new FileWriter(file);
                CSVUtils.writeLine(fileWriter, Arrays.asList("S/N", "Item Code", "Part Number", "Item Name",
                    "Item Group", "Manufacturer", "Item Unit", "Active", "Synced"));
                // S/N is counted here from 1 in list order. It is not taken from the item's sn
                // property.
                int i = 0;
                for (StockItem stk : stockList.getOriginalList()) {
                    i++;
                    List<String> list = new ArrayList<>();
                    list.add(Integer.toString(i));
                    list.add(stk.getItemCode());
                    list.add(""); // Part Number, which a product here does not carry
                    list.add(stk.getName());
                    list.add(stk.getType());
                    list.add(stk.getManufacture());
                    list.add(stk.getItemUnit());
                    // Booleans are written as Yes or No, unlike the Y/N the template header asks
                    // for.
                    list.add(stk.getIsActive() ? "Yes" : "No");
                    list.add(stk.getSyncFlag() ? "Yes" : "No");
                    CSVUtils.writeLine(fileWriter, list);
                }
                fileWriter.flush();
                fileWriter.close();
                mainPage.showNotification(NotificationType.Information, "Data downloaded successfully", this);
            }
        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads a CSV in the template layout. Rows whose first column matches an existing item code
     * update that item; other rows become new items.
     */
    void upload() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Template");
        fileChooser.getExtensionFilters()
            .add(new FileChooser.ExtensionFilter("CSV Document", Arrays.asList("*.csv", "*.CSV")));
        File file = fileChooser.showOpenDialog(santa.stage);
        // The reader is null when the chooser is cancelled. try-with-resources skips closing a
        // null resource, and the file check below skips the work.
        try (BufferedReader br = file == null ? null : new BufferedReader(new FileReader(file))) {
            if (file != null) {
                String line;
                List<StockItem> stockItemss = new ArrayList<>();
                int count = 0;
                while ((line = br.readLine()) != null) {
                    // split on commas that are outside double quotes
                    String[] fields = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
                    // count 0 is the header row, which is skipped.
                    if (count > 0) {
                        // Because count includes the header, at most 100 data rows are read. For
                        // example, header plus 150 rows reads rows 1 to 100, stops at the 101st,
                        // shows the notice, and still adds the rows read so far.
                        if (count > 100) {
                            // The notice appears, the loop stops, and the rows collected so far
                            // are still added after it.
                            mainPage.showNotification(NotificationType.Information, "Only 100 products is allowed per post", this);
                            break;
                        }
                        // Rows need all six columns. The split keeps trailing empty fields, so
                        // blank last columns still count. Reading a missing index throws, and the
                        // catch below drops every row read so far, because they are only added
                        // after the loop.
                        if (fields.length > 0) {
                            // An empty line still splits into one empty field, so it passes the
                            // check above and then throws at fields[1]. Matching covers only the
                            // items in stockList before this upload. Rows collected in stockItemss
                            // are not searched, so a code repeated within one file adds two items.
                            // New items get no item code from the first column.
                            StockItem stockItemExist = stockList.getOriginalList().stream().filter(v -> fields[0].trim().equals(
                                v.getItemCode())).findAny().orElse(null);
                            if (stockItemExist == null) {
                                StockItem stockItem = new StockItem(da);
                                // Example: P1,"Bolt, M8",Hardware,,pcs,Y splits into six fields,
                                // with the comma inside quotes kept. The surrounding quotes are
                                // then stripped, so the name becomes Bolt, M8. Inner quotes stay.
                                if (!fields[1].isEmpty()) {
                                    String val = fields[1].trim();
                                    if (val.startsWith("\""))
                                        val = val.substring(1);

                                    if (val.endsWith("\""))
                                        val = val.substring(0, val.length() - 1);
                                    stockItem.setName(val);
                                } else {
                                    stockItem.setName("");
                                }
                                // Empty fields become "". Others are trimmed, so a field of only
                                // spaces also ends up as "".
                                stockItem.setType(fields[2].isEmpty() ? "" : fields[2].trim());
                                stockItem.setManufacture(fields[3].isEmpty() ? "" : fields[3].trim());
                                stockItem.setItemUnit(fields[4].isEmpty() ? "" : fields[4].trim());
                                // Active is true for an empty field or for y in either case. Y
                                // gives true, while N, Yes or a padded " Y" give false, because
                                // this field is not trimmed.
                                stockItem.setIsActive(fields[5].isEmpty() || fields[5].equalsIgnoreCase("y"));
                                // Uploaded items start as not posted, which shows the red label.
                                stockItem.setSyncFlag(false);
                                stockItemss.add(stockItem);
                            } else {
                                //item code exist. just update the information there
                                if (!fields[1].isEmpty()) {
                                    // An existing item is changed in place right away. If a later
                                    // row throws, these edits stay applied while the new items are
                                    // dropped.
                                    String val = fields[1].trim();
                                    if (val.startsWith("\""))
                                        val = val.substring(1);

                                    if (val.endsWith("\""))
                                        val = val.substring(0, val.length() - 1);
                                    stockItemExist.setName(val);
                                } else {
                                    stockItemExist.setName("");
                                }
                                stockItemExist.setType(fields[2].isEmpty() ? "" : fields[2].trim());
                                stockItemExist.setManufacture(fields[3].isEmpty() ? "" : fields[3].trim());
                                stockItemExist.setItemUnit(fields[4].isEmpty() ? "" : fields[4].trim());
                                stockItemExist.setIsActive(fields[5].isEmpty() || fields[5].equalsIgnoreCase("y"));
                                // Any matched item is marked not posted again, so its label turns
                                // red until the next post succeeds for it.
                                stockItemExist.setSyncFlag(false);
                            }
                        }
                    }
                    // Incremented for the header and for every row read, including rows that
                    // change nothing.
                    count++;
                }
                // New items join the list only here, after every line has been parsed without
                // error.
                stockList.getOriginalList().addAll(stockItemss);
                stockList.resetNumbering();
                // Setting the items again and refreshing redraws the rows whose items were changed
                // in place. The list itself does not report those changes.
                table.setItems(stockList.getOriginalList());
                table.refresh();
                mainPage.showNotification(NotificationType.Information, "Data uploaded successfully", this);
            }
        } catch (Exception ex) {
            // Any read or parse error shows its message. In-place edits made to existing items
            // before the error remain.
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Redraws every row. This is needed whenever an item's fields change without the list itself
     * changing.
     */
    public void refreshTb() {         {
            table.refresh();
        }

    }

}
