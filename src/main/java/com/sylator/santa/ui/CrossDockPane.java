/*
 * A JavaFX pane for building and posting one cross dock, which is a list of item codes with
 * quantities. When it is built, it restores the first unposted cross dock from the local database,
 * or starts a new one, and binds the table to that cross dock's item list. Items can be added or
 * edited through a dialog, imported from a CSV file, checked against the backend for available
 * quantity, and posted to the backend. Each network call runs in a JavaFX Service while a progress
 * overlay sits on stackPane, and all UI changes go back to the FX thread through
 * Platform.runLater. Because the table shows crossDock's own item list, any change to that list is
 * what the table displays.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.CrossDock;
import com.sylator.santa.CrossDockItem;
import com.sylator.santa.StockItemData;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.CrossDockDataList;
import com.sylator.santa.list.CrossDockItemDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.report.CSVUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FXML Controller class
 *
 */
public class CrossDockPane extends UIParent {

    @FXML
    private TableView<CrossDockItem> table;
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
    private JFXButton SearchButton;
    @FXML
    private JFXButton btnCheckAvailability;
    @FXML
    private StackPane stackPane;
    @FXML
    private TableColumn colName;
    @FXML
    private TableColumn colItemCode;
    @FXML
    private TableColumn colQty;
    @FXML
    private TableColumn colSn;
    @FXML
    private TableColumn colEdit;
    @FXML
    private TableColumn colHasSynced;
    @FXML
    private TableColumn colAvailQty;

    /**
     * Holds the most recently opened item dialog; showDialog replaces it each time it runs.
     */
    JFXDialog dialog;
    /**
     * Tells the item dialog which row to edit. The row's edit button sets it to that row's item,
     * and btnNew sets it to null for a new item, always just before showDialog is called.
     */
    CrossDockItem selectedStock = null;
    /**
     * The cross dock being edited. The table is bound to this object's getItems() list, so
     * whenever the field is replaced the table has to be rebound, as btnClear and upload do.
     */
    public CrossDock crossDock;

    /**
     * Loads the FXML, restores or creates the cross dock, sets up the columns and cell factories,
     * and wires every button. The product cache in santa.Products is filled here the first time,
     * because upload looks item codes up in it.
     */
    public CrossDockPane(Santa application) {
        super("CrossDockPane.fxml", application);
        this.santa = application;
        this.title = "Cross Dock";

        // This must run before table.setItems, since crossDock is null until loadSavedCrossDock
        // assigns it.
        loadSavedCrossDock();
        table.setItems(crossDock.getItems());
        // Each PropertyValueFactory looks up the named property, or its getter, on CrossDockItem.
        // For example, "itemCode" resolves to itemCodeProperty() or getItemCode().
        colSn.setCellValueFactory(new PropertyValueFactory<CrossDockItem, String>("sn"));
        colName.setCellValueFactory(new PropertyValueFactory<CrossDockItem, String>("itemName"));
        colItemCode.setCellValueFactory(new PropertyValueFactory<CrossDockItem, String>("itemCode"));
        colQty.setCellValueFactory(new PropertyValueFactory<CrossDockItem, String>("quantity"));
        colAvailQty.setCellValueFactory(new PropertyValueFactory<CrossDockItem, String>("qtyAvailable"));
        // These two columns get no real cell value. The cell factories below build their content
        // from the row's CrossDockItem, found by index, and not from the cell value.
        colEdit.setCellValueFactory(new PropertyValueFactory<>(""));
        colHasSynced.setCellValueFactory(new PropertyValueFactory<>(""));

        btnNew.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.WHITE).size(15));
        btnPost.setGraphic(fontAwesome.create(FontAwesome.Glyph.EXTERNAL_LINK).color(Color.WHITE).size(15));
        btnClear.setGraphic(fontAwesome.create(FontAwesome.Glyph.TRASH).color(Color.WHITE).size(15));
        btnUpload.setGraphic(fontAwesome.create(FontAwesome.Glyph.UPLOAD).color(Color.WHITE).size(15));
        btnDownload.setGraphic(fontAwesome.create(FontAwesome.Glyph.DOWNLOAD).color(Color.WHITE).size(15));
        btnCheckAvailability.setGraphic(fontAwesome.create(FontAwesome.Glyph.SEARCH_PLUS).color(Color.WHITE).size(15));

        // Builds the cells of the edit column. Each non-empty cell shows a button that opens the
        // item dialog for its own row.
        Callback<TableColumn<CrossDockItem, String>, TableCell<CrossDockItem, String>> cellFactoryViewEdit
                = new Callback<TableColumn<CrossDockItem, String>, TableCell<CrossDockItem, String>>() {
            @Override
            public TableCell call(final TableColumn<CrossDockItem, String> param) {
                final TableCell<CrossDockItem, String> cell = new TableCell<CrossDockItem, String>() {
                    final JFXButton btn = new JFXButton();
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused as the table scrolls, so an empty row has to clear the
                        // button left over from an earlier row.
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            btn.setButtonType(JFXButton.ButtonType.FLAT);
                            btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(20));
                            btn.setStyle("-fx-background-color: #4FC4F6;"); 
                            // The row item is looked up by the cell's current index each time the
                            // cell updates, so after reuse the handler always refers to the row
                            // being shown now.
                            final CrossDockItem req = getTableView().getItems().get(getIndex());
                            btn.setOnAction(event -> {
                                selectedStock = req;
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

        // Builds the cells of the status column. Each non-empty cell shows a green "Posted" or red
        // "Not Posted" label, taken from the row's syncFlag.
        Callback<TableColumn<CrossDockItem, String>, TableCell<CrossDockItem, String>> cellFactoryVieSync
                = new Callback<TableColumn<CrossDockItem, String>, TableCell<CrossDockItem, String>>() {
            @Override
            public TableCell call(final TableColumn<CrossDockItem, String> param) {
                final TableCell<CrossDockItem, String> cell = new TableCell<CrossDockItem, String>() {
                    final Label lbl = new Label();
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            final CrossDockItem req = getTableView().getItems().get(getIndex());
                            lbl.setPadding(new Insets(0, 5, 0, 5));
                            lbl.setPadding(new Insets(0, 5, 0, 5));
                            // upload and btnNew never set syncFlag. The post response handler sets
                            // it to true only for items whose SyncError came back empty.
                            if (req.syncFlag) {
                                lbl.setText("Posted");
                                lbl.setStyle("-fx-background-color: #00A86B;"
                                        + "-fx-text-fill: #FFFFFF;"
                                        + "-fx-font-size: 12.0px;");
                            } else {
                                lbl.setText("Not Posted");
                                lbl.setStyle("-fx-background-color: #FF0000;"
                                        + "-fx-text-fill: #FFFFFF;"
                                        + "-fx-font-size: 12.0px;");
                            }
                            setGraphic(lbl);
                            setGraphic(lbl);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };

        colHasSynced.setCellFactory(cellFactoryVieSync);

        // Clearing selectedStock tells the dialog it is creating a new item and not editing one.
        btnNew.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                selectedStock = null;
                showDialog();
            }
        });

        // Posts the whole cross dock to the backend when it is not yet marked as synced and every
        // item has an item code. The response marks each item as posted or failed, and the local
        // database is then updated to match.
        btnPost.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (!crossDock.getSyncFlag()) {
                    // Counts items whose item code is null or empty. Any count above zero blocks
                    // the post.
                    long missingCodeCount = crossDock.getItems().stream().filter(p -> p.getItemCode() == null || p.getItemCode().isEmpty())
                            .count();

                    if (missingCodeCount == 0) {
                        // The endpoint is the backend base URL from the sync settings with the
                        // path appended directly, so the base URL is expected to end with a
                        // separator.
                        String url = santa.syncSetting.getBEURL() + "RCrossDock/CreateCrossDockItems";
                        JFXProgressBar progressIndicator = new JFXProgressBar();
                        // A progress of -1 makes the bar indeterminate. The Task never calls
                        // updateProgress, so the bar stays indeterminate even after it is bound to
                        // the service.
                        progressIndicator.setProgress(-1);
                        VBox box = new VBox(progressIndicator);
                        box.setAlignment(Pos.CENTER);
                        // The overlay is removed on every exit path of the task: the error status,
                        // the success handler and the exception handler.
                        stackPane.getChildren().add(box);
                        // The Service runs its task on a background thread. Work on the scene
                        // graph inside it is therefore wrapped in Platform.runLater.
                        Service service = new Service() {
                            @Override
                            protected Task createTask() {
                                return new Task() {
                                    @Override
                                    protected Object call() throws Exception {
                                        try {
                                            JSONArray jSONArray = new JSONArray();
                                            JSONObject crJSONObject = new JSONObject();
                                            // The timestamp is the local time when the post is
                                            // made, formatted as text, for example "2020-01-31
                                            // 14:05:09".
                                            crJSONObject.put("DateCreated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                            crJSONObject.put("UserEmail", currentUser.getUserName());
                                            crJSONObject.put("Code", crossDock.getCode());

                                            JSONArray crossDockItemJSONArray = new JSONArray();
                                            // Each item is sent with its code, name, quantity and
                                            // parent code. The parent code links the item to this
                                            // cross dock's Code.
                                            for (CrossDockItem crossDockItem : crossDock.getItems()) {
                                                JSONObject job = new JSONObject();
                                                job.put("ItemCode", crossDockItem.getItemCode());
                                                job.put("ItemName", crossDockItem.getItemName());
                                                job.put("Quantity", crossDockItem.getQuantity());
                                                job.put("ParentCode", crossDockItem.getParentCode());
                                                crossDockItemJSONArray.put(job);
                                            }
                                            crJSONObject.put("CrossDockItems", crossDockItemJSONArray);
                                            // The body is a JSON array with exactly one cross dock
                                            // object in it.
                                            jSONArray.put(crJSONObject);

                                            HttpPost httpPost = new HttpPost(url);
                                            // The connect and socket timeouts come from static
                                            // settings on Santa. The socket timeout is also used
                                            // as the limit for getting a connection from the pool.
                                            RequestConfig defaultRequestConfig
                                                    = RequestConfig.custom()
                                                    .setConnectTimeout(Santa.connectionTimeOut)
                                                    .setSocketTimeout(Santa.socketTimeOut)
                                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                                    .build();

                                            CloseableHttpClient httpClient = HttpClients.custom()
                                                    .setDefaultRequestConfig(defaultRequestConfig)
                                                    .build();

                                            httpPost.setEntity(new StringEntity(jSONArray.toString(), "UTF-8"));
                                            httpPost.setHeader("Content-type", "application/json");
                                            CloseableHttpResponse response = httpClient.execute(httpPost);
                                            //there is an issue
                                            if (response.getStatusLine().getStatusCode() != 200
                                                    && response.getStatusLine().getStatusCode() != 204) {
                                                // Any status other than 200 or 204 is treated as a
                                                // failure. The whole response body is collected and
                                                // shown as the error notification, and no item flags
                                                // change.
                                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                                String output;
                                                StringBuilder stringBuilder = new StringBuilder();
                                                while ((output = br.readLine()) != null) {
                                                    System.out.println(output);
                                                    stringBuilder.append(output + "\n");
                                                }
                                                br.close();
                                                response.close();
                                                httpClient.close();
                                                String fullError = stringBuilder.toString();
                                                Platform.runLater(() -> {
                                                    stackPane.getChildren().remove(box);
                                                    mainPage.showNotification(NotificationType.Error, fullError, CrossDockPane.this);
                                                });
                                            } else {
                                                // A 204 response may have no entity, so a missing
                                                // body is replaced with "[]". The parse below then
                                                // gives an empty array and no item is updated.
                                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                                String output;
                                                StringBuilder stringBuilder = new StringBuilder();
                                                while ((output = br.readLine()) != null) {
                                                    stringBuilder.append(output + "\n");
                                                }
                                                br.close();
                                                response.close();
                                                httpClient.getConnectionManager().shutdown();

                                                // The success body is parsed on the background
                                                // thread, so a body that is not a JSON array goes to
                                                // the outer catch and shows an error notification.
                                                final JSONArray ra = new JSONArray(stringBuilder.toString());
                                                Platform.runLater(() -> {
                                                    try {
                                                        // Each result object is matched to a local item by
                                                        // exact ItemCode. Results with no matching code are
                                                        // ignored.
                                                        for (int i = 0; i < ra.length(); i++) {
                                                            JSONObject jSONObject = ra.getJSONObject(i);
                                                            String itemCode = jSONObject.getString("ItemCode");
                                                            CrossDockItem found = crossDock.getItems().stream().filter(s -> s.getItemCode().equals(itemCode)).findAny().orElse(null);
                                                            if (found != null) {
                                                                // A null or missing-as-null SyncError is stored as
                                                                // an empty string, so an empty error is what marks
                                                                // an item as posted.
                                                                found.setSyncError(jSONObject.isNull("SyncError") ? "" : jSONObject.getString("SyncError"));
                                                                found.syncFlag = found.getSyncError().isEmpty();
                                                                System.out.println(found.syncFlag ? "True " : "False " + found.getItemCode());
                                                            }
                                                        }
                                                        // Any item that still has a non-empty sync error
                                                        // means the post was only partial.
                                                        CrossDockItem firstFailed = crossDock.getItems().stream().filter(v -> !v.getSyncError().isEmpty()).findAny().orElse(null);
                                                        if (firstFailed == null) {
                                                            // When every item posted, all unposted cross docks
                                                            // and their items are deleted locally. Items are
                                                            // deleted first because their delete selects parent
                                                            // codes from the CrossDock rows that the second
                                                            // statement then removes.
                                                            StockItemList.deleteAll("Delete  From CrossDockItem where parentCode in (Select code From CrossDock where syncFlag=?)", new ParameterValue[]{
                                                                    new ParameterValue("syncFlag", JDBCType.CHAR, false)
                                                            }, da);
                                                            StockItemList.deleteAll("Delete  From CrossDock where syncFlag=?", new ParameterValue[]{
                                                                    new ParameterValue("syncFlag", JDBCType.CHAR, false)
                                                            }, da);
                                                            // Marking the cross dock as synced makes any later
                                                            // click on btnPost show "already posted" without
                                                            // sending another request.
                                                            crossDock.setSyncFlag(true);
                                                            mainPage.showNotification(NotificationType.Success, "Cross Dock posted successfully", CrossDockPane.this);
                                                        } else {
                                                            mainPage.showNotification(NotificationType.Information, "Some Cross DOck Item(s) cannot be posted,please check the error message from the tooltip", CrossDockPane.this);
                                                            // Only the failed items are kept in the local
                                                            // database, so a later load restores just the items
                                                            // that still need posting.
                                                            List<CrossDockItem> dataTosave = crossDock.getItems().stream().filter(v -> !v.getSyncError().isEmpty()).collect(Collectors.toList());

                                                            CrossDockDataList crossDockDataList = new CrossDockDataList(da);

                                                            // The cross dock is saved with syncFlag false, which
                                                            // is the value loadSavedCrossDock queries for when
                                                            // the pane is next built.
                                                            crossDock.setSyncFlag(false);
                                                            crossDockDataList.getOriginalList().add(crossDock);
                                                            crossDockDataList.update();

                                                            CrossDockItemDataList crossDockItemDataList = new CrossDockItemDataList(da);
                                                            crossDockItemDataList.getOriginalList().addAll(dataTosave);
                                                            crossDockItemDataList.update();
                                                        }
                                                        // Rebinding and refreshing redraws the status
                                                        // column, because syncFlag is a plain field and
                                                        // changing it does not notify the table.
                                                        table.setItems(crossDock.getItems());
                                                        table.refresh();
                                                    } catch (Exception ex1) {
                                                        mainPage.showNotification(NotificationType.Error, ex1.getMessage(), CrossDockPane.this);
                                                    }
                                                    stackPane.getChildren().remove(box);
                                                });

                                            }

                                        } catch (Exception e) {
                                            // Network errors, timeouts and JSON parse failures on
                                            // the background thread end here. The overlay is
                                            // removed and the message is shown.
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                mainPage.showNotification(NotificationType.Error, e.getMessage(), CrossDockPane.this);
                                            });
                                        }

                                        return null;
                                    }
                                };
                            }
                        };
                        // The binding follows the task's progress, which stays at -1
                        // (indeterminate) because the task never reports any.
                        progressIndicator.progressProperty().bind(service.progressProperty());

                        service.start();
                    } else {
                        mainPage.showNotification(NotificationType.Error, "One or more products do not have item code or quantity", CrossDockPane.this);
                    }
                } else {
                    mainPage.showNotification(NotificationType.Error, "Cross Dock Item(s) already posted", CrossDockPane.this);
                }

            }
        });

        btnDownload.setOnAction(event -> {
            download();
        });

        btnUpload.setOnAction(event -> {
            upload();
        });

        // The product catalogue is loaded from the local database only while the shared list is
        // empty, so it is filled once and reused by later panes. If loading fails, the error is
        // logged and the list stays empty, and every uploaded code is then reported as not found.
        if (santa.Products.isEmpty()) {
            try {
                santa.Products.addAll(StockItemList.selectAllYuProducts(da));
            } catch (SQLException ex) {
                Logger.getLogger(CrossDockPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        btnClear.setOnAction(event -> {
            // The table still holds the previous cross dock's item list, so the clear below
            // empties that list, and the table is then bound to the new cross dock's items.
            this.crossDock = new CrossDock(da);
            table.getItems().clear();
            table.setItems(crossDock.getItems());
            table.refresh();
        });

        // Checking is refused when the table has no rows, so the backend is never asked about an
        // empty list.
        btnCheckAvailability.setOnAction(event -> {
            if (!table.getItems().isEmpty()) {
                checkAvailability();
            } else {
                mainPage.showNotification(NotificationType.Error, "No Item(s) available to check", this);
            }
        });
    }

    /**
     * Sends the item codes in the table to the backend and writes the returned quantities into
     * each item's qtyAvailable. It uses the same Service, overlay and status handling as posting,
     * and leaves the post state unchanged.
     */
    void checkAvailability() {
        try {

            JFXProgressBar progressIndicator = new JFXProgressBar();
            progressIndicator.setProgress(-1);
            VBox box = new VBox(progressIndicator);
            box.setAlignment(Pos.CENTER);
            this.stackPane.getChildren().add(box);
            Service service = new Service() {
                @Override
                protected Task createTask() {
                    return new Task() {
                        @Override
                        protected Object call() throws Exception {
                            try {

                                String url = santa.syncSetting.getBEURL();
                                url += "RCrossDock/GetVirtualQuantityForItems";
                                JSONArray jSONArray = new JSONArray();
                                // The table's item list is read on the background thread to build
                                // a JSON array of objects that hold only ItemCode.
                                for (CrossDockItem crossDockItem : table.getItems()) {
                                    JSONObject joItem = new JSONObject();
                                    joItem.put("ItemCode", crossDockItem.getItemCode());
                                    jSONArray.put(joItem);
                                }

                                HttpPost httpPost = new HttpPost(url);
                                RequestConfig defaultRequestConfig
                                        = RequestConfig.custom()
                                        .setConnectTimeout(Santa.connectionTimeOut)
                                        .setSocketTimeout(Santa.socketTimeOut)
                                        .setConnectionRequestTimeout(Santa.socketTimeOut)
                                        .build();

                                CloseableHttpClient httpClient = HttpClients.custom()
                                        .setDefaultRequestConfig(defaultRequestConfig)
                                        .build();

                                httpPost.setEntity(new StringEntity(jSONArray.toString(), "UTF-8"));
                                httpPost.setHeader("Content-type", "application/json");
                                CloseableHttpResponse response = httpClient.execute(httpPost);
                                //there is an issue
                                if (response.getStatusLine().getStatusCode() != 200
                                        && response.getStatusLine().getStatusCode() != 204) {
                                    BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                    String output;
                                    StringBuilder stringBuilder = new StringBuilder();
                                    while ((output = br.readLine()) != null) {
                                        System.out.println(output);
                                        stringBuilder.append(output + "\n");
                                    }
                                    br.close();
                                    response.close();
                                    httpClient.close();
                                    String fullError = stringBuilder.toString();
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, fullError, CrossDockPane.this);
                                    });

                                } else {
                                    BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                    String output;
                                    StringBuilder stringBuilder = new StringBuilder();
                                    System.out.println("Output from Server .... \n");
                                    while ((output = br.readLine()) != null) {
                                        System.out.println(output);
                                        stringBuilder.append(output + "\n");
                                    }
                                    br.close();
                                    response.close();
                                    httpClient.getConnectionManager().shutdown();

                                    // The response is expected to be a JSON array of objects, each
                                    // with ItemCode and Quantity.
                                    final JSONArray ra = new JSONArray(stringBuilder.toString());
                                    Platform.runLater(() -> {
                                        // Each result is handled on its own. A missing key, or a
                                        // code that is not in the table, makes get() or getInt
                                        // throw; the error is logged and the loop goes on with the
                                        // next result.
                                        for (int i = 0; i < ra.length(); i++) {
                                            try {
                                                JSONObject jsono = ra.getJSONObject(i);

                                                final String itemCode = jsono.getString("ItemCode");
                                                int qty = jsono.getInt("Quantity");
                                                CrossDockItem crossDockItem = table.getItems().stream().filter(p -> p.getItemCode().equals(itemCode)).findAny().get();
                                                // The quantity is set through the property, and the
                                                // table is refreshed afterwards so the available
                                                // quantity column is redrawn.
                                                crossDockItem.qtyAvailableProperty().set(qty);
                                            } catch (Exception ex1) {
                                                Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex1);
                                            }
                                        }
                                        table.refresh();
                                        stackPane.getChildren().remove(box);
                                        // The success notice appears even when some results were
                                        // skipped and logged.
                                        mainPage.showNotification(NotificationType.Success, "Quantity successfully loaded", CrossDockPane.this);
                                    });
                                }

                            } catch (Exception ex) {
                                // Any failure before the FX thread update, such as a timeout, a
                                // connection error or a body that is not a JSON array, is logged,
                                // the overlay is removed and the message is shown.
                                Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, ex.getMessage(), CrossDockPane.this);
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
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens a new CrossDockItemDialog on stackPane and passes it this pane. The dialog reads
     * selectedStock to decide whether it edits a row or creates one.
     */
    void showDialog() {
        this.dialog = new JFXDialog(stackPane, new CrossDockItemDialog(CrossDockPane.this), JFXDialog.DialogTransition.CENTER);
        // Clicking the overlay does not close the dialog, so it closes only through its own
        // controls.
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * Saves a CSV template with just the header row "Item Code,Quantity", which is the format
     * upload reads.
     */
    void download() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Template");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Document", Arrays.asList("*.csv", "*.CSV")));
        // showSaveDialog returns null when cancelled. Nothing is then written and no notification
        // is shown.
        File file = fileChooser.showSaveDialog(santa.stage);
        FileWriter fileWriter = null;
        try {

            if (file != null) {

                fileWriter = new FileWriter(file);
                List<String> row = Arrays.asList("Item Code", "Quantity");
                CSVUtils.writeLine(fileWriter, row);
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
     * Imports item codes and quantities from a CSV file into the current cross dock. Codes are
     * checked against the product cache, codes already in the cross dock have their quantities
     * added to, and the total import is capped at 100 data rows.
     */
    void upload() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Template");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Document", Arrays.asList("*.csv", "*.CSV")));
        final String FieldDelimiter = ",";
        File file = fileChooser.showOpenDialog(santa.stage);
        // dialog cancelled
        if (file == null) {
            return;
        }
        // The reader is closed by try-with-resources, even when a row fails to parse.
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line = "";

            String errors = "";
            List<CrossDockItem> newItems = new ArrayList<>();
            int count = 0;
            while ((line = br.readLine()) != null) {
                // The limit of -1 keeps trailing empty fields. For example, "ABC," splits into
                // ["ABC", ""], so fields[1] exists but is empty, and Integer.valueOf then throws.
                String[] fields = line.split(FieldDelimiter, -1);
                // The first line, where count is 0, is the header and is skipped.
                if (count > 0) {
                    // count includes the header as 0, so data rows 1 to 100 are read. The row that
                    // would be the 101st data line stops the loop, so at most 100 rows are imported
                    // per file.
                    if (count > 100) {
                        mainPage.showNotification(NotificationType.Information, "Only 100 products is allowed per post", this);
                        break;
                    }
                    // Rows with an empty first field, such as blank lines, are ignored and add no
                    // error.
                    if (!fields[0].isEmpty()) {
                        // Codes are upper-cased and trimmed before lookup. For example, " abc1 "
                        // matches the product ABC1.
                        StockItemData data = santa.Products.stream().filter(v -> v.getItemCode().equals(fields[0].toUpperCase().trim())).findAny().orElse(null);

                        if (data == null) {
                            // Unknown codes are gathered into one message, each with a comma after
                            // it, and shown after the import. Known codes in the same file are
                            // still imported.
                            if (errors.isEmpty()) {
                                errors = "The following item(s) not found: ";
                            }
                            errors += fields[0].toUpperCase().trim() + ",";
                        } else {
                            // A code already in the cross dock gets the row's quantity added to
                            // it. For example, ABC1 at 5 plus a row "ABC1,3" gives 8. The lookup
                            // only searches crossDock's items and not newItems, so two rows in one
                            // file with the same new code each create a separate item.
                            CrossDockItem crossDockExist = crossDock.getItems().stream().filter(v -> v.getItemCode().equals(fields[0].toUpperCase().trim())).findAny().orElse(null);

                            if (crossDockExist == null) {
                                CrossDockItem crossDockItem = new CrossDockItem(da);
                                crossDockItem.setItemCode(fields[0].toUpperCase().trim());
                                crossDockItem.setItemName(data.getDescription());
                                // A quantity that is not a number throws NumberFormatException.
                                // That goes to the catch below, so none of the new items collected
                                // so far are added, while quantities already added to existing
                                // items stay.
                                crossDockItem.setQuantity(Integer.valueOf(fields[1]));
                                crossDockItem.setParentCode(crossDock.getCode());
                                newItems.add(crossDockItem);
                            } else {
                                crossDockExist.setQuantity(crossDockExist.getQuantity() + Integer.valueOf(fields[1]));
                            }
                        }
                    }
                }
                count++;
            }

            // New items are added only after the whole file has been read, so a failed parse adds
            // nothing new.
            crossDock.getItems().addAll(newItems);
            // Renumbers the items after the additions, so the sn column follows the new order.
            crossDock.resetNumbering();
            table.setItems(crossDock.getItems());
            table.refresh();
            if (errors.isEmpty()) {
                mainPage.showNotification(NotificationType.Information, "Data uploaded successfully", this);
            } else {
                mainPage.showNotification(NotificationType.Error, errors, this);
            }
        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Restores the first cross dock whose syncFlag is false, together with its items, or creates a
     * new empty cross dock when there is none. Only the first match is used, even if the query
     * returns several.
     */
    private void loadSavedCrossDock() {

        CrossDockDataList crossDockDataList = new CrossDockDataList(da);
        boolean hasSynced = false;
        // Unposted cross docks are the ones a partial post saved, since a full post deletes them.
        String query = "Select * from CrossDock where syncFlag=?";
        crossDockDataList.selectAll(query, new ParameterValue[]{
            new ParameterValue("", JDBCType.CHAR, hasSynced)
        });

        if (crossDockDataList.getOriginalList().size() > 0) {

            // Items are loaded separately by parentCode, which is the Code that posting sends as
            // each item's ParentCode.
            crossDock = crossDockDataList.getOriginalList().get(0);

            CrossDockItemDataList crossDockItemDataList = new CrossDockItemDataList();
            String query2 = "Select * from CrossDockItem where parentCode=?";
            crossDockItemDataList.selectAll(query2, new ParameterValue[]{
                new ParameterValue("parentCode", JDBCType.VARCHAR, crossDock.getCode())
            });
            crossDock.getItems().addAll(crossDockItemDataList.getOriginalList());
        } else {
            // With no unposted cross dock saved, a fresh one is created with the data-access
            // object, the same way btnClear does.
            crossDock = new CrossDock(da);
        }
    }

}
