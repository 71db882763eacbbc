/*
 * A JavaFX pane that lists B2B stock items in a table and lets the user search them, refresh the
 * whole list from the remote sync service, or fetch one missing item by its code. The constructor
 * wires every button, the autocompletion and the table cells. populateSearch is the single path
 * that fills the table from stockItemList. Both remote actions show a progress overlay in
 * stackPane, run a SyncData request inside a JavaFX Service task, and remove the overlay in the
 * result callbacks. The box and progressContainer fields carry that overlay between the click
 * handler and the callbacks.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.IDBEntity;
import com.sylator.santa.SearchClass;
import com.sylator.santa.StockItemB2B;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.StockItemB2BList;
import com.sylator.santa.list.SyncSettingDataList;

import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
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

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONObject;

public class StockItemListPaneB2B extends UIParent {

    @FXML
    private TextField SearchTF;

    @FXML
    private StackPane stackPane;

    @FXML
    private TableView<StockItemB2B> tbItems;

    @FXML
    private TableColumn<StockItemB2B, String> colItemCode;

    @FXML
    private TableColumn<StockItemB2B, String> colItemName;

    @FXML
    private TableColumn<StockItemB2B, String> colGroup;

    @FXML
    private TableColumn<StockItemB2B, Integer> sn;

    @FXML
    private TableColumn<StockItemB2B, Double> colPrice;

    @FXML
    private TableColumn<StockItemB2B, Float> colQty;

    @FXML
    private TableColumn<StockItemB2B, Float> colWeight;

    @FXML
    private JFXButton btnSearch;

    @FXML
    private JFXButton resync;

    @FXML
    private JFXButton btnAddINewtem;

    @FXML
    private JFXButton btnAddItemTransfer;
    /**
     * Backing list for the table: populateSearch sets its original list as the table's items, and
     * the resync callback replaces that list's contents in place, so the table follows without a
     * new setItems call.
     */
    public StockItemB2BList stockItemList;

    @FXML
    private Label lblItemCount;

    /**
     * Each time an overlay is shown, the same VBox is stored in both progressContainer and box, so
     * callbacks can remove it through either field; a later click overwrites both with the newer
     * overlay.
     */
    VBox progressContainer;

    VBox box;

    /**
     * Filled once in the constructor with every row of the SyncSetting table.
     */
    SyncSettingDataList syncSettingDataList = null;

    int i = 0;

    /**
     * Field setup must follow the super call, because lblItemCount, resync and the other controls
     * are only non-null after the FXML has been loaded.
     */
    public StockItemListPaneB2B(Santa app) {
        super("StockItemListPaneB2B.fxml", app);
        this.title = "Stock Item List B2B";
        syncSettingDataList = new SyncSettingDataList(da);
        syncSettingDataList.selectAll("Select * From SyncSetting", da);
        stockItemList = new StockItemB2BList(da);
        // The initial count comes from getTotalRecord on the StockItemB2B table, so it reflects
        // stored rows rather than what the table currently shows.
        lblItemCount.setText(String.valueOf(stockItemList.getTotalRecord("StockItemB2B")) + " Items available");

        resync.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH).color(Color.WHITE).size(15));
        btnAddINewtem.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.WHITE).size(15));
        // Full resync: asks the service for the whole inventory of the company's B2B location and,
        // on success, replaces both the in-memory list and the stored StockItemB2B rows.
        resync.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // A progress of -1 puts the bar in indeterminate mode, since the request reports
                // no steps.
                ProgressIndicator progressIndicator = new ProgressBar();
                progressIndicator.setProgress(-1.0);

                box = new VBox(progressIndicator);
                box.setAlignment(Pos.CENTER);
                progressContainer = box;

                // The overlay is stacked over the table; every exit path below must remove it, or
                // it stays on screen.
                stackPane.getChildren().add(box);
                Service service = new Service() {
                    @Override
                    protected Task createTask() {
                        return new Task() {
                            @Override
                            protected Object call() throws Exception {
                                // SyncData is built inside call(), so construction and the request
                                // start off the FX thread; any exception thrown here ends the task
                                // and triggers setOnFailed below.
                                final SyncData sync = new SyncData(santa, da, currentUser.getParentCompany());
                              JSONObject param= new JSONObject().put("item_Id", "").put("locationId", currentUser.getParentCompany().getB2bLocationCode()).put("isRetailLocation", false);

                                sync.getInventoryB2B(param, new IDBEntity<StockItemB2B>() {
                                    @Override
                                    public void onSuccess(ObservableList<StockItemB2B> data) {

                                        // Order matters: populateSearch("") first reloads
                                        // stockItemList from the database, and only then is its
                                        // content cleared and replaced by the received data. With
                                        // an empty response the table and count end at 0 while the
                                        // stored rows stay untouched.
                                        try {

                                            stackPane.getChildren().remove(box);
                                            stackPane.getChildren().remove(progressContainer);
                                            SearchTF.setText("");
                                            populateSearch("");
                                            stockItemList.getOriginalList().clear();
                                            stockItemList.getOriginalList().addAll(data);
                                            if(data.size()>0){
                                            // deleteAll and BatchInsert run between start and end
                                            // on one connection, so a failure in either reaches
                                            // the catch, where rollBack is attempted before the
                                            // error is shown.
                                            da.makeConnection();
                                            da.start();
                                            StockItemB2BList.deleteAll(da);
                                            // BatchInsert works on stockItemList, whose original
                                            // list now holds exactly the received data, so the
                                            // table's contents are what gets written.
                                            stockItemList.BatchInsert();
                                            da.end();
                                            }
                                            // refresh re-runs the cell factories, so the red
                                            // colouring is recomputed for the new rows.
                                            tbItems.refresh();
                                            // Unlike the constructor, this count is the in-memory
                                            // list size, e.g. 120 received items give "120 Items
                                            // available".
                                            lblItemCount.setText(String.valueOf(stockItemList.getOriginalList().size()) + " Items available");
                                            mainPage.showNotification(NotificationType.Success, "Products Synchronized successfully", StockItemListPaneB2B.this);
                                        } catch (Exception ex) {
                                            da.rollBack();
                                            Logger.getLogger(StockItemListPaneB2B.class.getName()).log(Level.SEVERE, null, ex);
                                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), StockItemListPaneB2B.this);
                                        }
                                    }

                                    @Override
                                    public void onError(String data) {
                                        mainPage.showNotification(NotificationType.Error, data, StockItemListPaneB2B.this);
                                        stackPane.getChildren().remove(box);
                                        stackPane.getChildren().remove(progressContainer);
                                        SearchTF.setText("");
                                        populateSearch("");
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        mainPage.showNotification(NotificationType.Error, data, StockItemListPaneB2B.this);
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

                // The task never calls updateProgress, so the bound progress keeps the Task's
                // initial value of -1 and the bar stays indeterminate.
                progressIndicator.progressProperty().bind(service.progressProperty());

                // Fires only when call() itself throws; errors that the service reports through
                // onError or onTimeOut never reach this handler.
                service.setOnFailed(failEvent -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), StockItemListPaneB2B.this);
                });
                service.start();

            }
        });

        // Add item: needs a code in SearchTF, looks it up locally first, and asks the service for
        // it only when no local row matches.
        btnAddINewtem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (SearchTF.getText().isEmpty()) {
                    mainPage.showNotification(NotificationType.Error, "Please supply item code and try again", StockItemListPaneB2B.this);
                } else {
                    StockItemB2BList temp = new StockItemB2BList(da);
                    // searPrecise on a separate list leaves stockItemList and the table untouched
                    // while checking for an existing item.
                    temp.searPrecise(SearchTF.getText());
                    if (temp.getOriginalList().size() == 0) {
                        ProgressIndicator progressIndicator = new ProgressBar();
                        progressIndicator.setProgress(-1.0);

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
                                        // The code is read from SearchTF when the task runs, not
                                        // when the button was clicked, and is trimmed before
                                        // sending.
                                        JSONObject param = new JSONObject().put("itemIds", SearchTF.getText().trim());

                                        SyncData sync = new SyncData(santa, da, currentUser.getParentCompany());
                                        sync.getITemB2B(param, new IDBEntity<StockItemB2B>() {
                                            @Override
                                            public void onSuccess(ObservableList<StockItemB2B> data) {
                                                // The overlay is removed up front, so both the empty
                                                // and non-empty branches leave the pane usable.
                                                stackPane.getChildren().remove(box);
                                                if (data.isEmpty()) {
                                                    mainPage.showNotification(NotificationType.Information, "No result found", StockItemListPaneB2B.this);
                                                } else {
                                                    try {
                                                        StockItemB2BList lst = new StockItemB2BList(da);
                                                        // Each received item is marked New and given the
                                                        // data access object before lst.update() is called
                                                        // on the list that holds them.
                                                        data.forEach(dat -> {
                                                            dat.setState(ObjectState.New);
                                                            dat.setDbAccess(da);
                                                        });

                                                        // Rows with the same trimmed ItemCode are deleted
                                                        // first, so storing a code that already has rows
                                                        // replaces them instead of adding a duplicate.
                                                        StockItemB2BList.deleteAll("delete from StockItemB2B where ItemCode=?", new ParameterValue[]{new ParameterValue("ItemCode", JDBCType.VARCHAR, SearchTF.getText().trim())}, da);

                                                        lst.getOriginalList().addAll(data);

                                                        lst.update();
                                                    } catch (Exception ex) {
                                                        mainPage.showNotification(NotificationType.Error, ex.getMessage(), StockItemListPaneB2B.this);
                                                        // Returning here keeps the typed code in SearchTF,
                                                        // so the user can retry without retyping it.
                                                        return;
                                                    }
                                                    // The newly stored item does not appear in the table
                                                    // until the next populateSearch call.
                                                    SearchTF.setText("");
                                                    stackPane.getChildren().remove(box);
                                                    mainPage.showNotification(NotificationType.Success, "Item added to your inventory", StockItemListPaneB2B.this);
                                                }

                                            }

                                            @Override
                                            public void onError(String data) {
                                                stackPane.getChildren().remove(box);
                                                // The raw "Read timed out" text is replaced by the
                                                // same friendly message that onTimeOut shows; any
                                                // other error text is shown as received.
                                                mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, StockItemListPaneB2B.this);
                                            }

                                            @Override
                                            public void onTimeOut(String data) {
                                                stackPane.getChildren().remove(box);
                                                mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", StockItemListPaneB2B.this);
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
                            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), StockItemListPaneB2B.this);
                        });
                        service.start();
                    } else {
                        mainPage.showNotification(NotificationType.Information, "Product already exist in your store", StockItemListPaneB2B.this);
                    }
                }
            }
        });

        // Suggestions are capped: more than 25 matches gives subList(0, 25), so 30 matches show
        // 25, and exactly 25 are all shown.
        AutoCompletionBinding<SearchClass> autoCompletionBinding = TextFields.bindAutoCompletion(SearchTF, (param) -> {
            List<SearchClass> result = searchData(param.getUserText());
            return result.size() > 25 ? result.subList(0, 25) : result;
        });
        // Picking a suggestion filters the table by that suggestion's unique string through the
        // precise search.
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<SearchClass>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<SearchClass> event) {
                StockItemListPaneB2B.this.populateSearch(event.getCompletion().getUniqueString());

            }
        });
        autoCompletionBinding.setPrefWidth(400);
        // Initial table load; with the field empty at startup this takes the searchStock branch of
        // populateSearch.
        populateSearch(SearchTF.getText().toString());
        // Searching with an empty field loads the default stock view; any other text runs the
        // precise search.
        btnSearch.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    if (!SearchTF.getText().toString().isEmpty()) {

                    }
                    populateSearch(SearchTF.getText());
                } catch (Exception ex) {
                    Logger.getLogger(StockItemPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // Each PropertyValueFactory name is resolved against StockItemB2B's matching getter or
        // property at render time; a misspelt name leaves that column blank rather than failing.
        sn.setCellValueFactory(new PropertyValueFactory<>("sn"));
        colWeight.setCellValueFactory(new PropertyValueFactory<>("netWeight"));
        colItemCode.setCellValueFactory(new PropertyValueFactory<>("itemCode"));
        colItemName.setCellValueFactory(new PropertyValueFactory<>("name"));
        colGroup.setCellValueFactory(new PropertyValueFactory<>("make"));
        colQty.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        colPrice.setCellValueFactory(new PropertyValueFactory<>("price"));
        // The pane width and the table height follow the main page's centre area, so the table
        // resizes with the window.
        this.prefWidthProperty().bind(santa.mainpage.hbCenter.widthProperty());
        tbItems.prefHeightProperty().bind(santa.mainpage.hbCenter.heightProperty());

        // Rows without stock or without a price are shown in red
        sn.setCellFactory(column -> {
            TableCell<StockItemB2B, Integer> cell = new TableCell<StockItemB2B, Integer>() {
                @Override
                public void updateItem(Integer value, boolean empty) {
                    super.updateItem(value, empty);
                    // Cells are reused as the table scrolls, so a null value must clear the
                    // graphic, or an empty row would keep the previous label.
                    if (value != null) {

                        Label lbl = new Label(Integer.toString(value));
                        // The colour rule reads the whole row item rather than this cell's value,
                        // so every column of a row is red or plain together.
                        StockItemB2B item = this.getTableRow().getItem();
                        if (item != null) {
                            if (item.getQuantity() == 0 || item.getPrice() == 0) {
                                lbl.setTextFill(Color.web("#ff0000"));
                            }
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }

                }
            };
            return cell;
        });
        // Quantity is rounded to a whole number for display, e.g. 2.4 shows as 2 and 2.5 as 3; the
        // red rule still tests the unrounded quantity against 0.
        colQty.setCellFactory(column -> {
            TableCell<StockItemB2B, Float> cell = new TableCell<StockItemB2B, Float>() {
                @Override
                public void updateItem(Float value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null) {
                        Label lbl = new Label(Integer.toString(Math.round(value)));
                        StockItemB2B item = this.getTableRow().getItem();
                        if (item != null) {
                            if (item.getQuantity() == 0 || item.getPrice() == 0) {
                                lbl.setTextFill(Color.web("#ff0000"));
                            }
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }

                }
            };
            return cell;
        });
        // Text columns (item code, name, group) repeat the same label-and-colour rule without any
        // formatting of the value.
        colItemCode.setCellFactory(column -> {
            TableCell<StockItemB2B, String> cell = new TableCell<StockItemB2B, String>() {
                @Override
                public void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null) {

                        Label lbl = new Label(value);
                        StockItemB2B item = this.getTableRow().getItem();
                        if (item != null) {
                            if (item.getQuantity() == 0 || item.getPrice() == 0) {
                                lbl.setTextFill(Color.web("#ff0000"));
                            }
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }
                }
            };
            return cell;
        });
        colItemName.setCellFactory(column -> {
            TableCell<StockItemB2B, String> cell = new TableCell<StockItemB2B, String>() {
                @Override
                public void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null) {
                        Label lbl = new Label(value);
                        StockItemB2B item = this.getTableRow().getItem();
                        if (item != null) {
                            if (item.getQuantity() == 0 || item.getPrice() == 0) {
                                lbl.setTextFill(Color.web("#ff0000"));
                            }
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }

                }
            };
            return cell;
        });
        colGroup.setCellFactory(column -> {
            TableCell<StockItemB2B, String> cell = new TableCell<StockItemB2B, String>() {
                @Override
                public void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null) {
                        Label lbl = new Label(value);
                        StockItemB2B item = this.getTableRow().getItem();
                        if (item != null) {
                            if (item.getQuantity() == 0 || item.getPrice() == 0) {
                                lbl.setTextFill(Color.web("#ff0000"));
                            }
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }

                }
            };
            return cell;
        });
        // Price is shown through General.formatDecimalToMoneyString, while the red test compares
        // the raw price with 0.
        colPrice.setCellFactory(column -> {
            TableCell<StockItemB2B, Double> cell = new TableCell<StockItemB2B, Double>() {
                @Override
                public void updateItem(Double value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null) {
                        Label lbl = new Label(General.formatDecimalToMoneyString(value));
                        StockItemB2B item = this.getTableRow().getItem();
                        if (item != null) {
                            if (item.getQuantity() == 0 || item.getPrice() == 0) {
                                lbl.setTextFill(Color.web("#ff0000"));
                            }
                        }
                        setGraphic(lbl);
                    } else {
                        setGraphic(null);
                    }

                }
            };
            return cell;
        });
    }

    @Override
    public void populateSearch(String SearchValue) {
        if (!SearchValue.isEmpty()) {
            stockItemList.currentPage = 0;
            stockItemList.searPrecise(SearchValue);
        } else {
            stockItemList.searchStock(SearchValue);
        }

        tbItems.setItems(stockItemList.getOriginalList());
        tbItems.refresh();
    }

    @Override
    public List<SearchClass> searchData(String searchString) {
        if (searchString != null && !searchString.equals("")) {
            try {
                return StockItemB2BList.selectAutoComplete(searchString, da);
            } catch (SQLException ex) {
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public void yes() {

    }

    /**
     * Completion hook that can be called from any thread: the work is posted to the FX thread with
     * runLater. An empty string means success, which reloads the table and takes the count from
     * the stored table; any other string is shown as the error. erString must not be null, because
     * isEmpty is called on it.
     */
    public void resyncDone(String erString) {
        Platform.runLater(() -> {
            stackPane.getChildren().remove(box);
            if (erString.isEmpty()) {
                stackPane.getChildren().remove(progressContainer);
                SearchTF.setText("");
                populateSearch("");
                lblItemCount.setText(String.valueOf(stockItemList.getTotalRecord("StockItemB2B")) + " Items available");

                mainPage.showNotification(NotificationType.Success, "Products Synchronized successfully", StockItemListPaneB2B.this);
            } else {
                mainPage.showNotification(NotificationType.Error, erString, this);
            }

        });

    }
}
