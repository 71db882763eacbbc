/*
 * Displays the store's stock items in a table, and keeps the local StockItem data in step with a
 * back-end service. The constructor loads the sync settings and the item list, wires the search,
 * autocomplete and three network actions (full resync, transfer of a product by code, and adding a
 * single item by code), then sets up the column renderers. populateSearch reloads stockItemList
 * from the database and hands its list to the table, so later changes to that list show on screen.
 * Each network action adds a progress overlay to stackPane, runs its work in a JavaFX Service, and
 * removes the overlay when its callback or catch block finishes. getProductsOld downloads every
 * product with its serials, replaces the StockItem and ProductSerial rows, and reports back
 * through resyncDone.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.IDBEntity;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.ProductSerial;
import com.sylator.santa.SearchClass;
import com.sylator.santa.SerialItemData;
import com.sylator.santa.StockItem;
import com.sylator.santa.StockItemData;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.ProductSerialDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.SyncSettingDataList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

public class StockItemListPane extends UIParent {

    /**
     * The text in this field does three jobs: it is the search value, the item code sent by the
     * transfer action, and the item code sent by the add action. Only the add action trims it.
     */
    @FXML
    private TextField SearchTF;
    @FXML
    private StackPane stackPane;
    /**
     * After each populateSearch call, this table's items are the same ObservableList instance as
     * stockItemList.getOriginalList(). Clearing or refilling that list therefore changes what the
     * table shows.
     */
    @FXML
    private TableView<StockItem> tbItems;

    @FXML
    private TableColumn<StockItem, String> colItemCode;
    @FXML
    private TableColumn<StockItem, String> colItemName;
    @FXML
    private TableColumn<StockItem, String> colGroup;
    /**
     * The row number column. Its cell factory also colours the number red for rows with no stock
     * or no selling price.
     */
    @FXML
    private TableColumn<StockItem, Integer> sn;
    @FXML
    private TableColumn<StockItem, Double> colPrice;
    @FXML
    private TableColumn<StockItem, Double> colB2BPrice;
    @FXML
    private TableColumn<StockItem, Float> colQty;
    @FXML
    private TableColumn<StockItem, Float> colCnsQty;
    @FXML
    private TableColumn<StockItem, Float> colDspQty;
    @FXML
    private TableColumn<StockItem, Float> colWeight;
    @FXML
    private TableColumn<StockItem, Integer> colTotQty;
    /**
     * This column has no cell value factory. Its cells get the row's StockItem by index and show
     * an eye button only when the item has serials.
     */
    @FXML
    private TableColumn colSerial;
    @FXML
    private JFXButton btnSearch;
    @FXML
    private JFXButton resync;
    @FXML
    private JFXButton btnAddINewtem;
    @FXML
    private JFXButton btnAddItemTransfer;
    /**
     * This is the list the table displays. It is replaced by populateSearch, refilled by the
     * resync callback, and batch-inserted into the database after a resync.
     */
    public StockItemList stockItemList;
    @FXML
    private Label lblItemCount;
    /**
     * When an action starts, it sets both this field and box to the same new VBox, and cleanup
     * removes both. Each new action overwrites them, so only the most recent overlay can be
     * reached through these fields.
     */
    VBox progressContainer;
    VBox box;

    /**
     * Loaded once in the constructor from the SyncSetting table. The transfer action reads the
     * back-end URL from its first row, so that table needs at least one row. If it is empty,
     * get(0) throws inside the task, and the task's catch block shows the message.
     */
    SyncSettingDataList syncSettingDataList = null;

    public StockItemListPane(Santa app) {
        super("StockItemListPane.fxml", app);
        title = "Stock Item List";
        // Loaded before any handler is attached, because the transfer button reads BEURL from this
        // list when it is clicked.
        syncSettingDataList = new SyncSettingDataList(da);
        syncSettingDataList.selectAll("Select * From SyncSetting", da);
        stockItemList = new StockItemList(da);
        // The starting count comes from a database count of the StockItem table, not from the size
        // of any list in memory.
        lblItemCount.setText(String.valueOf(stockItemList.getTotalRecord("StockItem")) + " Items available");
        resync.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH).color(Color.WHITE).size(15));
        btnAddINewtem.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.WHITE).size(15));

        // Full resync: asks the back end for the whole inventory of the current store and replaces
        // the local StockItem rows with the result.
        resync.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // An indeterminate bar (progress -1) is wrapped in a centred VBox and placed on
                // top of the content in stackPane. The callbacks below remove it.
                ProgressIndicator progressIndicator = new ProgressBar();
                progressIndicator.setProgress(-1.0F);
                box = new VBox(progressIndicator);
                box.setAlignment(Pos.CENTER);
                progressContainer = box;
                stackPane.getChildren().add(box);

                // The Service creates a fresh Task for each start, so the download runs off the
                // JavaFX application thread.
                Service service = new Service() {
                    @Override
                    protected Task createTask() {
                        return new Task() {
                            @Override
                            protected Object call() throws Exception {
                                SyncData sync = new SyncData(santa, da, currentUser.getParentCompany());
                                // item_Id is sent empty. locationId is the parent company's store
                                // code. isRetailLocation is true exactly when the parent company
                                // is not the main hub.
                                JSONObject param = new JSONObject()
                                        .put("item_Id", "")
                                        .put("locationId", currentUser.getParentCompany().getStoreCode())
                                        .put("isRetailLocation", !currentUser.getParentCompany().getIsMainHub());
                                // getInventory reports through onSuccess, onError or onTimeOut.
                                // Each of the three removes the overlay and resets the search.
                                sync.getInventory(param, new IDBEntity<StockItem>() {
                                    @Override
                                    public void onSuccess(ObservableList<StockItem> data) {
                                        try {

                                            // Both references are removed because they point to
                                            // the same VBox. If a later action has already
                                            // replaced box, removing progressContainer covers the
                                            // same node.
                                            stackPane.getChildren().remove(box);
                                            stackPane.getChildren().remove(progressContainer);

                                            // populateSearch("") runs first, so the table is bound
                                            // to stockItemList's list. The clear and addAll that
                                            // follow then put the downloaded items on screen
                                            // without calling setItems again.
                                            SearchTF.setText("");
                                            populateSearch("");
                                            stockItemList.getOriginalList().clear();
                                            stockItemList.getOriginalList().addAll(data);
                                            // totalQty is computed before the table refresh and
                                            // before the insert, because the red-row rule in the
                                            // cell factories reads item.totalQty.
                                            data.forEach(x -> x.setTotalQty());

                                            // The database is only replaced when something was
                                            // downloaded. An empty result leaves the old StockItem
                                            // rows in the database, but the list on screen is
                                            // still cleared by the clear above.
                                            if (data.size() > 0) {
                                                // The delete and the BatchInsert run between start
                                                // and end on the same connection. If either throws,
                                                // the catch calls rollBack, so the table is not left
                                                // emptied without its new rows.
                                                da.makeConnection();
                                                da.start();
                                                StockItemList.deleteAll(da);
                                                // BatchInsert writes the contents of stockItemList,
                                                // which at this point holds exactly the downloaded
                                                // data.
                                                stockItemList.BatchInsert();
                                                da.end();
                                            }
                                            tbItems.refresh();
                                            lblItemCount.setText(String.valueOf(stockItemList.getOriginalList().size()) + " Items available");
                                            mainPage.showNotification(NotificationType.Success, "Products Synchronized successfully", StockItemListPane.this);

                                        } catch (Exception ex) {
                                            // The exception is logged, and its message is shown as
                                            // an error. The on-screen list keeps the downloaded
                                            // items even though the database write was rolled
                                            // back.
                                            da.rollBack();
                                            Logger.getLogger(StockItemListPane.class.getName()).log(Level.SEVERE, null, ex);
                                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), StockItemListPane.this);
                                        }
                                    }

                                    @Override
                                    public void onError(String data) {
                                        // Back-end errors are shown as they arrive, with no
                                        // mapping of the message text. onTimeOut below does the
                                        // same.
                                        mainPage.showNotification(NotificationType.Error, data, StockItemListPane.this);
                                        stackPane.getChildren().remove(box);
                                        stackPane.getChildren().remove(progressContainer);

                                        SearchTF.setText("");
                                        populateSearch("");
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        mainPage.showNotification(NotificationType.Error, data, StockItemListPane.this);
                                        stackPane.getChildren().remove(box);
                                        stackPane.getChildren().remove(progressContainer);
                                        SearchTF.setText("");
                                        populateSearch("");
                                    }
                                });
                                return null;
                            }
                        };
                    }
                };
                // The task never calls updateProgress, so the bound progress stays at its initial
                // -1 and the bar stays indeterminate until it is removed.
                progressIndicator.progressProperty().bind(service.progressProperty());
                // Runs only when call() itself throws, for example while SyncData is built. It
                // removes box but not progressContainer, and shows the exception's toString.
                service.setOnFailed(failEvent -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), StockItemListPane.this);
                });
                service.start();

            }
        });

        // Transfer: asks the back end to find or create the typed product for this store, then
        // saves its code and name locally.
        btnAddItemTransfer.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // An empty field stops the action before any overlay is added, so nothing needs
                // cleaning up.
                if (SearchTF.getText().isEmpty()) {
                    mainPage.showNotification(NotificationType.Error, "Please supply item code and try again", StockItemListPane.this);
                    return;
                }
                // searPrecise on a throwaway list checks whether the code already exists locally.
                // If it does, the request is never sent.
                StockItemList temp = new StockItemList(da);
                temp.searPrecise(SearchTF.getText());
                if (!temp.getOriginalList().isEmpty()) {
                    mainPage.showNotification(NotificationType.Information, "Product already exist in your store", StockItemListPane.this);
                    return;
                }
                // A JFXProgressBar is used here, unlike the other two actions. Cleanup is the
                // same: box is removed when the task ends.
                JFXProgressBar progressIndicator = new JFXProgressBar();
                progressIndicator.setProgress(-1.0F);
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
                                try {
                                    // The path is joined to BEURL by plain concatenation, so the
                                    // stored URL must end with '/' for the request path to be well
                                    // formed.
                                    String url = syncSettingDataList.getOriginalList().get(0).getBEURL();
                                    httpget = new HttpGet(url + "RProduct/GetOrCreateProductsForStore");

                                    CloseableHttpClient client = HttpClientBuilder.create().build();
                                    List<NameValuePair> listParam = new ArrayList<>();
                                    // The store code and the untrimmed item code are sent as query
                                    // parameters. Step 256 turns them into, for example,
                                    // ...GetOrCreateProductsForStore?storeCode=S1&itemCode=A100.
                                    listParam.add(new BasicNameValuePair("storeCode", mainPage.currentUser.getParentCompany().getStoreCode()));
                                    listParam.add(new BasicNameValuePair("itemCode", SearchTF.getText()));
                                    httpget.setHeader("Content-type", "application/json");

                                    URI uri = new URIBuilder(httpget.getURI()).addParameters(listParam).build();
                                    httpget.setURI(uri);

                                    // try-with-resources closes the response first and then the
                                    // client, even when reading or parsing throws.
                                    try (CloseableHttpClient httpClient = client; CloseableHttpResponse response = client.execute(httpget)) {
                                    // Only status 200 counts as success. Any other status falls to
                                    // the else branch, where the response body becomes the error
                                    // message.
                                    if (response.getStatusLine().getStatusCode() == 200) {
                                        BufferedReader br = new BufferedReader(
                                                new InputStreamReader((response.getEntity().getContent())));

                                        String output;
                                        StringBuilder stringBuilder = new StringBuilder();
                                        System.out.println("Output from Server .... \n");
                                        // The body is read line by line and each line gets a
                                        // newline back, so the text passed to JSONArray matches
                                        // the body apart from line endings.
                                        while ((output = br.readLine()) != null) {
                                            System.out.println(output);
                                            stringBuilder.append(output + "\n");
                                        }

                                        br.close();
                                        client.getConnectionManager().shutdown();

                                        String result = stringBuilder.toString();
                                        // The body must be a JSON array. A non-array body throws
                                        // JSONException, which the outer catch shows as an error
                                        // and uses to remove the overlay.
                                        JSONArray ra = new JSONArray(result);
                                        if (ra.length() > 0) {
                                            List<StockItemData> list = new ArrayList<>();
                                            for (int i = 0; i < ra.length(); i++) {
                                                JSONObject jo = ra.getJSONObject(i);
                                                StockItemData stkData = new StockItemData();
                                                // A null ItemName or ItemCode becomes an empty
                                                // string. Only these two fields are taken from each
                                                // element.
                                                stkData.setDescription(jo.isNull("ItemName") ? "" : jo.getString("ItemName"));
                                                stkData.setItemCode(jo.isNull("ItemCode") ? "" : jo.getString("ItemCode"));
                                                list.add(stkData);
                                            }

                                            // The local insert runs on the task thread. UI
                                            // changes, such as adding to santa.Products and the
                                            // notifications, are posted with Platform.runLater
                                            // because call() runs off the application thread.
                                            StockItemList.insertYudalaProduct(list, da);
                                            Platform.runLater(() -> santa.Products.addAll(list));
                                            Platform.runLater(() -> {
                                                mainPage.showNotification(NotificationType.Success, "Operation successful", StockItemListPane.this);
                                                stackPane.getChildren().remove(box);
                                            });
                                        } else {
                                            Platform.runLater(() -> {
                                                mainPage.showNotification(NotificationType.Information, "no result found", StockItemListPane.this);
                                                stackPane.getChildren().remove(box);
                                            });
                                        }
                                    } else {
                                        // For a non-200 status, the whole body text is shown as
                                        // the error, with no parsing.
                                        BufferedReader br = new BufferedReader(
                                                new InputStreamReader((response.getEntity().getContent())));

                                        String output;
                                        StringBuilder stringBuilder = new StringBuilder();

                                        while ((output = br.readLine()) != null) {
                                            System.out.println(output);
                                            stringBuilder.append(output + "\n");
                                        }

                                        br.close();
                                        String fullError = stringBuilder.toString();

                                        Platform.runLater(() -> {
                                            mainPage.showNotification(NotificationType.Error, fullError, StockItemListPane.this);
                                            stackPane.getChildren().remove(box);
                                        });
                                    }
                                    }
                                } catch (Exception e) {
                                    Platform.runLater(() -> {
                                        mainPage.showNotification(NotificationType.Error, e.getMessage(), StockItemListPane.this);
                                        stackPane.getChildren().remove(box);
                                    });
                                    Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, e);
                                }
                                return null;
                            }
                        };
                    }
                };
                progressIndicator.progressProperty().bind(service.progressProperty());
                service.start();
            }
        });

        // Add item: fetches the typed item from the back end through SyncData and stores it in the
        // local StockItem table, replacing any row with the same code.
        btnAddINewtem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The same two guards as the transfer action run before the overlay is added: the
                // field must not be empty, and the code must not already exist locally.
                if (SearchTF.getText().isEmpty()) {
                    mainPage.showNotification(NotificationType.Error, "Please supply item code and try again", StockItemListPane.this);
                    return;
                }
                StockItemList temp = new StockItemList(da);
                temp.searPrecise(SearchTF.getText());

                if (temp.getOriginalList().size() != 0) {
                    mainPage.showNotification(NotificationType.Information, "Product already exist in your store", StockItemListPane.this);
                    return;
                }

                ProgressIndicator progressIndicator = new ProgressBar();
                progressIndicator.setProgress(-1.0F);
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
                                // The code is trimmed here, unlike in the transfer request. For
                                // example, " A100 " is sent as "A100".
                                JSONObject param = new JSONObject()
                                        .put("itemIds", SearchTF.getText().trim());
                                SyncData sync = new SyncData(santa, da, currentUser.getParentCompany());
                                sync.getITem(param, new IDBEntity<StockItem>() {
                                    @Override
                                    public void onSuccess(ObservableList<StockItem> data) {

                                        // The overlay is removed as soon as the callback runs, so
                                        // the early return in the catch below still leaves the
                                        // screen usable.
                                        stackPane.getChildren().remove(box);
                                        if (data.isEmpty()) {
                                            mainPage.showNotification(NotificationType.Information, "No result found", StockItemListPane.this);
                                        } else {
                                            try {
                                                // Each returned item is marked New and given the
                                                // shared data access object. This lets lst.update()
                                                // write the items as new rows after the delete
                                                // below.
                                                StockItemList lst = new StockItemList(da);
                                                data.forEach(dat
                                                        -> {
                                                    dat.setState(ObjectState.New);
                                                    dat.setDbAccess(da);
                                                });
                                                // The row whose ItemCode equals the trimmed text is
                                                // deleted first, so re-adding an existing code
                                                // replaces it rather than adding a duplicate.
                                                StockItemList.deleteAll("delete from StockItem where ItemCode=?", new ParameterValue[]{
                                                    new ParameterValue("ItemCode", JDBCType.VARCHAR, SearchTF.getText().trim())}, da);
                                                lst.getOriginalList().addAll(data);
                                                lst.update();
                                            } catch (Exception ex) {
                                                // On failure, the search text is kept so the user
                                                // can retry. The success notification and the field
                                                // reset are skipped.
                                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), StockItemListPane.this);
                                                return;
                                            }
                                            // Only the field is cleared. The table is not
                                            // reloaded, so the new item appears after the next
                                            // search or resync.
                                            SearchTF.setText("");

                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Success, "Item added to your inventory", StockItemListPane.this);
                                        }
                                    }

                                    @Override
                                    public void onError(String data) {
                                        stackPane.getChildren().remove(box);
                                        // The exact message "Read timed out" is replaced with a
                                        // friendlier retry prompt. Any other message is shown as
                                        // received.
                                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, StockItemListPane.this);
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", StockItemListPane.this);
                                    }
                                });
                                return null;
                            }
                        };
                    }
                };
                progressIndicator.progressProperty().bind(service.progressProperty());
                // As in the resync action, this only runs when call() throws before or inside
                // getITem.
                service.setOnFailed(failEvent -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), StockItemListPane.this);
                });
                service.start();
            }
        });

        // Suggestions are capped at 25 entries
        AutoCompletionBinding<SearchClass> autoCompletionBinding = TextFields.bindAutoCompletion(SearchTF, t -> {
            // Suggestions come from searchData. Empty input therefore yields no suggestions.
            List<SearchClass> result = searchData(t.getUserText());
            return result.size() > 25 ? result.subList(0, 25) : result;
        });
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<SearchClass>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<SearchClass> event) {
                // Choosing a suggestion runs a precise search on that suggestion's unique string,
                // which resets the list to page 0.
                populateSearch(event.getCompletion().getUniqueString());
            }
        });
        autoCompletionBinding.setPrefWidth(400);

        // The first load uses the field's current text. When that text is empty, populateSearch
        // takes the searchStock branch.
        populateSearch(SearchTF.getText().toString());

        btnSearch.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    if (!SearchTF.getText().toString().isEmpty()) {

                    }
                    // An empty field takes the searchStock branch, and non-empty text takes the
                    // precise branch. Exceptions from the search are logged, not shown.
                    populateSearch(SearchTF.getText());
                } catch (Exception ex) {
                    Logger.getLogger(StockItemPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // PropertyValueFactory finds each value by name, through a matching ...Property() method
        // or a getter. For example, "sn" resolves to snProperty() or getSn() on StockItem, so
        // renaming either side breaks the column silently.
        sn.setCellValueFactory(
                new PropertyValueFactory<StockItem, Integer>("sn")
        );
        colWeight.setCellValueFactory(
                new PropertyValueFactory<StockItem, Float>("netWeight")
        );
        colItemCode.setCellValueFactory(
                new PropertyValueFactory<StockItem, String>("itemCode")
        );
        colItemName.setCellValueFactory(
                new PropertyValueFactory<StockItem, String>("name")
        );
        colGroup.setCellValueFactory(
                new PropertyValueFactory<StockItem, String>("maker")
        );
        colQty.setCellValueFactory(
                new PropertyValueFactory<StockItem, Float>("quantity")
        );
        colCnsQty.setCellValueFactory(
                new PropertyValueFactory<StockItem, Float>("cnsQty")
        );
        colDspQty.setCellValueFactory(
                new PropertyValueFactory<StockItem, Float>("dspQty")
        );
        colTotQty.setCellValueFactory(
                new PropertyValueFactory<StockItem, Integer>("totalQty")
        );
        colPrice.setCellValueFactory(
                new PropertyValueFactory<StockItem, Double>("sellingPrice")
        );
        colB2BPrice.setCellValueFactory(
                new PropertyValueFactory<StockItem, Double>("priceB2B")
        );
        // The pane's width and the table's height follow the main page's centre area, so the table
        // resizes with the window.
        this.prefWidthProperty().bind(santa.mainpage.hbCenter.widthProperty());
        tbItems.prefHeightProperty().bind(santa.mainpage.hbCenter.heightProperty());

        // Rows with no stock or no selling price are shown in red
        sn.setCellFactory((param) -> {
            // A new Label is built on every update. Setting the graphic to null for empty cells
            // clears labels left by recycled cells.
            TableCell<StockItem, Integer> cell;
            cell = new TableCell<StockItem, Integer>() {
                @Override
                public void updateItem(Integer value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {
                        Label lbl = new Label(Integer.toString(value));
                        // The colour depends on the whole row, read through getTableRow(), not on
                        // this cell's value. A row is red when totalQty is 0 or the selling price
                        // is 0.
                        StockItem item = getTableRow().getItem();
                        if (item != null && (item.totalQty == 0 || item.getSellingPrice() == 0)) {
                            lbl.setTextFill(Color.web("#ff0000"));
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }

                }
            };
            return cell;
        });
        // totalQty is shown with the same red rule. Math.round here receives the int widened to
        // float, so the displayed value is unchanged.
        colTotQty.setCellFactory((param) -> {
            TableCell<StockItem, Integer> cell;
            cell = new TableCell<StockItem, Integer>() {
                @Override
                public void updateItem(Integer value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {
                        Label lbl = new Label(Integer.toString(Math.round(value)));
                        StockItem item = getTableRow().getItem();
                        if (item != null && (item.totalQty == 0 || item.getSellingPrice() == 0)) {
                            lbl.setTextFill(Color.web("#ff0000"));
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }

                }
            };
            return cell;
        });
        // Float quantities are shown as whole numbers using Math.round: 2.5 shows as 3, and 2.4
        // shows as 2.
        colQty.setCellFactory((param) -> {
            TableCell<StockItem, Float> cell;
            cell = new TableCell<StockItem, Float>() {
                @Override
                public void updateItem(Float value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {
                        Label lbl = new Label(Integer.toString(Math.round(value)));
                        StockItem item = getTableRow().getItem();
                        if (item != null && (item.totalQty == 0 || item.getSellingPrice() == 0)) {
                            lbl.setTextFill(Color.web("#ff0000"));
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }

                }
            };
            return cell;
        });
        // Consignment quantity uses the same rounding and the same red rule as the quantity
        // column.
        colCnsQty.setCellFactory((param) -> {
            TableCell<StockItem, Float> cell;
            cell = new TableCell<StockItem, Float>() {
                @Override
                public void updateItem(Float value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {
                        Label lbl = new Label(Integer.toString(Math.round(value)));
                        StockItem item = getTableRow().getItem();
                        if (item != null && (item.totalQty == 0 || item.getSellingPrice() == 0)) {
                            lbl.setTextFill(Color.web("#ff0000"));
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }

                }
            };
            return cell;
        });
        // Display quantity uses the same rounding and the same red rule as the quantity column.
        colDspQty.setCellFactory((param) -> {
            TableCell<StockItem, Float> cell;
            cell = new TableCell<StockItem, Float>() {
                @Override
                public void updateItem(Float value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {
                        Label lbl = new Label(Integer.toString(Math.round(value)));
                        StockItem item = getTableRow().getItem();
                        if (item != null && (item.totalQty == 0 || item.getSellingPrice() == 0)) {
                            lbl.setTextFill(Color.web("#ff0000"));
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }

                }
            };
            return cell;
        });

        // The text columns show the value unchanged but apply the same red rule, so a whole
        // flagged row reads red across all columns.
        colItemCode.setCellFactory((param) -> {
            TableCell<StockItem, String> cell;
            cell = new TableCell<StockItem, String>() {
                @Override
                @SuppressWarnings("empty-statement")
                public void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {
                        Label lbl = new Label(value);
                        StockItem item = getTableRow().getItem();
                        if (item != null && (item.totalQty == 0 || item.getSellingPrice() == 0)) {
                            lbl.setTextFill(Color.web("#ff0000"));
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }
                }
            };
            return cell;
        });

        colItemName.setCellFactory((param) -> {
            TableCell<StockItem, String> cell;
            cell = new TableCell<StockItem, String>() {
                @Override
                public void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {
                        Label lbl = new Label(value);
                        StockItem item = getTableRow().getItem();
                        if (item != null && (item.totalQty == 0 || item.getSellingPrice() == 0)) {
                            lbl.setTextFill(Color.web("#ff0000"));
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }
                }
            };
            return cell;
        });

        colGroup.setCellFactory((param) -> {
            TableCell<StockItem, String> cell;
            cell = new TableCell<StockItem, String>() {
                @Override
                public void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {
                        Label lbl = new Label(value);
                        StockItem item = getTableRow().getItem();
                        if (item != null && (item.totalQty == 0 || item.getSellingPrice() == 0)) {
                            lbl.setTextFill(Color.web("#ff0000"));
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }
                }
            };
            return cell;
        });
        // Prices are formatted with General.formatDecimalToMoneyString before they are shown. The
        // red rule again looks at the row, not at the formatted value.
        colPrice.setCellFactory((param) -> {
            TableCell<StockItem, Double> cell;
            cell = new TableCell<StockItem, Double>() {
                @Override
                public void updateItem(Double value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {
                        Label lbl = new Label(General.formatDecimalToMoneyString(value));
                        StockItem item = getTableRow().getItem();
                        if (item != null && (item.totalQty == 0 || item.getSellingPrice() == 0)) {
                            lbl.setTextFill(Color.web("#ff0000"));
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }
                }
            };
            return cell;
        });
        colB2BPrice.setCellFactory((param) -> {
            TableCell<StockItem, Double> cell;
            cell = new TableCell<StockItem, Double>() {
                @Override
                public void updateItem(Double value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {
                        Label lbl = new Label(General.formatDecimalToMoneyString(value));
                        StockItem item = getTableRow().getItem();
                        if (item != null && (item.totalQty == 0 || item.getSellingPrice() == 0)) {
                            lbl.setTextFill(Color.web("#ff0000"));
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }
                }
            };
            return cell;
        });
        // Builds the serial column cells. Each cell keeps one button and reconfigures it on every
        // update.
        Callback<TableColumn<StockItem, String>, TableCell<StockItem, String>> cellFactoryVieSerial
                = new Callback<TableColumn<StockItem, String>, TableCell<StockItem, String>>() {
                    @Override
                    public TableCell call(final TableColumn<StockItem, String> param
                    ) {
                        final TableCell<StockItem, String> cell = new TableCell<StockItem, String>() {
                            final JFXButton lbl = new JFXButton();

                            @Override
                            public void updateItem(String item, boolean empty
                            ) {
                                super.updateItem(item, empty);
                                // Empty cells clear both graphic and text, so a recycled cell does
                                // not keep a button from its previous row.
                                if (empty) {
                                    setGraphic(null);
                                    setText(null);
                                } else {
                                    // With no value factory on this column, the item argument is
                                    // null, so the StockItem is read from the table by the cell's
                                    // index.
                                    StockItem req = getTableView().getItems().get(getIndex());
                                    // Serials are present only if loadSerials ran for this item,
                                    // which populateSearch does for every item it loads.
                                    if (!req.getSerials().getOriginalList().isEmpty()) {
                                        lbl.setPrefHeight(30.0);
                                        lbl.setPrefWidth(30.0);
                                        lbl.setPadding(new javafx.geometry.Insets(0.0, 5.0, 0.0, 5.0));
                                        lbl.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.GREEN).size(15));
                                        lbl.setOnAction((ActionEvent e) -> {
                                            ObservableList<NameValueObject> observableList = FXCollections.observableArrayList();
                                            // The shared counter is reset on each click, so the
                                            // serials are numbered from 1 every time. For example,
                                            // serials [X9, Y3] become the keys "1" and "2".
                                            i = 0;
                                            req.getSerials().getOriginalList().forEach((x) -> {
                                                i++;
                                                NameValueObject valuePair = new NameValueObject(da);
                                                valuePair.setKey(Integer.toString(i));
                                                valuePair.setData(x.getSerial());
                                                observableList.add(valuePair);
                                            });
                                            // The dialog opens inside stackPane and cannot be
                                            // closed by clicking the overlay, so SerialView
                                            // receives the dialog to close it.
                                            JFXDialog dialog = new JFXDialog();
                                            dialog.setDialogContainer(stackPane);
                                            dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                                            dialog.setContent(new SerialView(santa, dialog, req.getName(), observableList));
                                            dialog.setOverlayClose(false);
                                            dialog.show();
                                        });
                                        setGraphic(lbl);
                                    } else {
                                        setGraphic(null);
                                    }
                                    // Centring and clearing the text run for every non-empty row,
                                    // whether or not a button is shown.
                                    setAlignment(Pos.CENTER);
                                    setText(null);
                                }
                            }
                        };
                        return cell;
                    }
                };
        colSerial.setCellFactory(cellFactoryVieSerial);
    }
    /**
     * A field rather than a local, because the forEach lambda in the serial dialog increments it,
     * and a lambda can only capture local variables that are effectively final.
     */
    int i = 0;

    /**
     * Non-empty text resets paging to 0 and runs a precise match. Empty text runs the general
     * stock search. Serials are then loaded for every item so the serial column can decide whether
     * to show its button.
     */
    @Override
    public void populateSearch(String SearchValue) {
        if (!SearchValue.isEmpty()) {
            stockItemList.currentPage = 0;
            stockItemList.searPrecise(SearchValue);
        } else {
            stockItemList.searchStock(SearchValue);
        }
        stockItemList.getOriginalList().forEach(x
                -> x.loadSerials()
        );
        // The table is given the list instance itself. This binding is what lets the resync
        // callback refresh the display by clearing and refilling that list.
        tbItems.setItems(stockItemList.getOriginalList());
        tbItems.refresh();
    }

    /**
     * Downloads the full product list for the store, replaces the StockItem and ProductSerial
     * tables, and stamps the sync time. Every outcome is reported through resyncDone, so UI
     * updates happen on the application thread.
     */
    public void getProductsOld() {
        List<StockItemData> list = new ArrayList<>();
        // The base URL comes from santa.syncSetting here, not from syncSettingDataList as in the
        // transfer action.
        String url = santa.syncSetting.getBEURL();
        SimpleDateFormat DateFor = new SimpleDateFormat("yyyy/MM/dd");
        StockItemList sil = new StockItemList(da);

        url = url + "rproduct/GetProducts";
        try {
            HttpGet httpGet = new HttpGet(url);
            List<NameValuePair> listParam = new ArrayList<>();
            listParam.add(new BasicNameValuePair("storeCode", currentUser.getParentCompany().getStoreCode()));
            URI uri = new URIBuilder(httpGet.getURI()).addParameters(listParam).build();
            httpGet.setURI(uri);
            // Connect, socket and connection-request timeouts come from Santa's static settings.
            // The socket value is also used for the connection-request timeout.
            RequestConfig defaultRequestConfig = RequestConfig.custom().setConnectTimeout(Santa.connectionTimeOut).setSocketTimeout(Santa.socketTimeOut).setConnectionRequestTimeout(Santa.socketTimeOut).build();
            httpGet.setHeader("Content-type", "application/json");

            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();

            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
            // A 204 response may have no entity. In that case, "[]" is read instead, so parsing
            // yields an empty array and the method reports success without touching the database.
            if (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 204) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));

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
                JSONArray jar = new JSONArray(result);
                // An empty array skips all database work and is reported as a success.
                if (jar.length() > 0) {
                    String rr = jar.toString();
                    for (int i = 0; i < jar.length(); i++) {
                        JSONObject jo = jar.getJSONObject(i);
                        StockItemData stkData = new StockItemData();
                        // Null JSON fields fall back to an empty string or 0. Quantity is rounded
                        // to a whole number, so 4.6 is stored as 5.
                        stkData.setDescription(jo.isNull("Name") ? "" : jo.getString("Name"));
                        stkData.setGroup(jo.isNull("Group") ? "" : jo.getString("Group"));
                        stkData.setItemCode(jo.isNull("ItemCode") ? "" : jo.getString("ItemCode"));
                        stkData.setPartNumber(jo.isNull("BarCode") ? "" : jo.getString("BarCode"));
                        stkData.setSellingPrice(jo.isNull("SellingPrice") ? 0.0 : jo.getDouble("SellingPrice"));
                        stkData.setCostPrice(jo.isNull("CostPrice") ? 0.0 : jo.getDouble("CostPrice"));
                        stkData.setB2bprice(jo.isNull("B2BPrice") ? 0.0 : jo.getDouble("B2BPrice"));
                        stkData.setStoreQuantity(jo.isNull("Quantity") ? 0 : (int) Math.round(jo.getDouble("Quantity")));
                        stkData.setCnsQty(jo.isNull("ConsignmentQty") ? 0.0 : jo.getDouble("ConsignmentQty"));
                        stkData.setDspQty(jo.isNull("DisplayQty") ? 0.0 : jo.getDouble("DisplayQty"));
                        // getJSONArray throws when Serials is missing or not an array. The outer
                        // catch then passes the message to resyncDone, and nothing has been
                        // deleted at that point.
                        JSONArray array = jo.getJSONArray("Serials");
                        if (array != null && array.length() > 0) {
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject joS = array.getJSONObject(j);
                                SerialItemData serialItemData = new SerialItemData();
                                serialItemData.setItemCode(joS.isNull("ItemCode") ? "" : joS.getString("ItemCode"));
                                serialItemData.setQuantity(joS.isNull("Quantity") ? 0 : joS.getInt("Quantity"));
                                serialItemData.setSerial(joS.isNull("Serial") ? "" : joS.getString("Serial"));
                                serialItemData.setStatus(joS.isNull("Status") ? "" : joS.getString("Status"));
                                serialItemData.setSysSerial(joS.isNull("SysSerial") ? 0 : joS.getInt("SysSerial"));
                                serialItemData.setWhsCode(joS.isNull("WhsCode") ? "" : joS.getString("WhsCode"));
                                stkData.getSerials().add(serialItemData);
                            }
                        }
                        list.add(stkData);
                    }
                    ObservableList<StockItem> finalProds = FXCollections.observableArrayList();
                    // The StockItem table is emptied here, inside the transaction that the writes
                    // below end, so a failure puts the old rows back.
                    da.makeConnection();
                    da.start();
                    StockItemList.deleteAll(da);
                    for (StockItemData prod : list) {
                        // Each downloaded product becomes a StockItem. The group is stored as the
                        // type, the stock unit is always "Pieces", and prices are narrowed to
                        // float.
                        StockItem si = new StockItem(da);
                        si.setName(prod.getDescription());
                        si.setItemCode(prod.getItemCode());
                        si.setType(prod.getGroup());
                        si.setQuantity(prod.getStoreQuantity());
                        si.setCostPrice((float) prod.getCostPrice());
                        si.setSellingPrice((float) prod.getSellingPrice());
                        si.setPriceB2B(prod.getB2bprice());
                        si.setParentCompany(currentUser.getParentCompany());
                        si.setCnsQty((float) prod.getCnsQty());
                        si.setDspQty((float) prod.getDspQty());
                        si.setStockUnit("Pieces");
                        // A product is kept unless an item already kept has an item code equal to
                        // both this product's part number and its item code. For example, with
                        // item code A1 and part number A1, a second A1 is dropped. With part
                        // number B7, it is kept.
                        if (finalProds.stream().filter((p)
                                -> p.getItemCode().equals(prod.getPartNumber())
                                && p.getItemCode().equals(prod.getItemCode())).findAny().orElse(null) == null) {

                            // Serial rows for this item code are deleted before the item's
                            // downloaded serials are attached. Only kept items have their serials
                            // attached.
                            StockItemList.deleteAllProductwithItemCodeFromProductSerial(da, si.getItemCode());

                            for (SerialItemData serial : prod.getSerials()) {
                                ProductSerial productSerial = new ProductSerial(da);
                                productSerial.setItemCode(serial.getItemCode());
                                productSerial.setQuantity(serial.getQuantity());
                                productSerial.setSerial(serial.getSerial());
                                productSerial.setStatus(serial.getStatus());
                                productSerial.setSysSerial(serial.getSysSerial());
                                productSerial.setWhscode(serial.getWhsCode());
                                si.getSerials().getOriginalList().add(productSerial);
                            }
                            finalProds.add(si);
                        }
                    }
                    // sil now holds exactly the kept items, which BatchInsert writes below.
                    sil.getOriginalList().clear();
                    sil.getOriginalList().addAll(finalProds);
                    // The serials of all kept items are gathered into one list, so a single update
                    // call writes them after ProductSerial is emptied.
                    ProductSerialDataList productSerialDataList = new ProductSerialDataList(da);
                    finalProds.forEach((val)
                            -> {
                        productSerialDataList.getOriginalList().addAll(val.getSerials().getOriginalList());
                    });
                    // The whole ProductSerial table is emptied before the batch writes, so only
                    // the serials just gathered remain afterwards.
                    ProductSerialDataList.deleteAll(da);
                    try {

                        da.start();
                        sil.BatchInsert();
                        productSerialDataList.update();
                        da.end();

                        // The last-read time is saved only after the batch writes succeed, so a
                        // failed resync does not move it forward.
                        SyncSettingDataList sdl = new SyncSettingDataList(da);
                        santa.syncSetting.setProdDateLastRead(new Timestamp(new Date().getTime()));
                        sdl.getOriginalList().add(santa.syncSetting);
                        sdl.update();

                        resyncDone("");
                    } catch (Exception ex) {
                        // Any failure in the batch writes or the timestamp update rolls back and
                        // passes the message to resyncDone as an error.
                        da.rollBack();
                        resyncDone(ex.getMessage());
                    }

                } else {

                    resyncDone("");
                }

            } else {

                // For any status other than 200 or 204, the response body is passed to resyncDone
                // as the error text.
                BufferedReader br = new BufferedReader(
                        new InputStreamReader((response.getEntity().getContent())));

                String output;
                StringBuilder stringBuilder = new StringBuilder();

                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }

                br.close();
                String fullError = stringBuilder.toString();
                resyncDone(fullError);

            }
            }
        } catch (Exception e) {

            // Network, URI and JSON failures all end here and are reported as errors. The overlay
            // is removed by resyncDone.
            resyncDone(e.getMessage());
        }
    }

    /**
     * Null or empty input returns an empty list without querying. An SQLException is logged and
     * also returns an empty list, so the autocomplete never receives null.
     */
    @Override
    public List<SearchClass> searchData(String searchString) {
        if (searchString != null && !searchString.equals("")) {
            try {
                return StockItemList.selectAutoComplete(searchString, da, false);
            } catch (SQLException ex) {
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            }
            return new ArrayList<>();
        }
        return new ArrayList<>();
    }

    @Override
    public void yes() {
    }

    /**
     * An empty string means success. Any other text is shown as an error, and the search and count
     * are left untouched. All of this runs on the application thread, so it can be called from a
     * background thread.
     */
    public void resyncDone(String erString) {
        Platform.runLater(() -> {

            // box is removed in both cases. progressContainer is only removed on success.
            stackPane.getChildren()
                    .remove(box);
            if (erString.isEmpty()) {
                stackPane.getChildren()
                        .remove(progressContainer);
                SearchTF.setText("");
                populateSearch("");
                // On success, the count is read again from the database, so it reflects the rows
                // just inserted rather than the size of the list on screen.
                lblItemCount.setText(String.valueOf(stockItemList.getTotalRecord("StockItem")) + " Items available");
                mainPage.showNotification(NotificationType.Success, "Products Synchronized successfully", this);
            } else {
                mainPage.showNotification(NotificationType.Error, erString, this);

            }
        });
    }
}
