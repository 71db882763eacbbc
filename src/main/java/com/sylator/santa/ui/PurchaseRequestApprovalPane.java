/*
 * Builds a JavaFX approval screen that downloads the current user's pending purchase orders from a
 * web back end, lets the user mark each order as approved, declined or pending, and posts the
 * marked orders back. The constructor sets up the FXML columns and cell factories. It also hooks
 * the order list's selection so that choosing an order fills the line-item table, the history box
 * and the header labels, and it ends by calling loadMine. loadMine and post each run their HTTP
 * work in a background Service and pass their UI updates back through Platform.runLater, which
 * also removes the progress box they pushed onto stackPane. post reads approvedStatus from the
 * list's orders, applies the server's per-order results, and then calls loadMine(true) to rebuild
 * the list. The edit dialogs share state with this pane through the inherited purchaseOrder,
 * selectedStock and dialog fields.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextArea;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.POApprovalHistory;
import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.PurchaseType;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.list.PurchaseOrderDataList;
import com.sylator.santa.list.StockItemList;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseRequestApprovalPane extends IPurchasePane {

    @FXML
    Label lblCurrStage;
    @FXML
    Label lblStatus;
    @FXML
    Label lblCurrency;
    @FXML
    Label lblTotal;
    @FXML
    JFXListView<PurchaseOrder> list;
    @FXML
    JFXTextArea approvalComment;

    @FXML
    JFXTextArea txtAreaPoComment;
    @FXML
    private VBox vbHistory;
    @FXML
    private TableView<PurchaseLineItem> table;
    @FXML
    private JFXButton btnPost;
    @FXML
    private JFXButton btnReload;
    @FXML
    private StackPane stackPane;
    @FXML
    private TableColumn colLastPrice;
    @FXML
    private TableColumn colLastSoldMnth;
    @FXML
    private TableColumn colLastDatePurch;
    @FXML
    private TableColumn colCurrQty;
    @FXML
    private TableColumn colDescription;
    @FXML
    private TableColumn colItemCode;
    @FXML
    private TableColumn colPrice;
    @FXML
    private TableColumn colEditPrice;
    @FXML
    private TableColumn colSn;
    @FXML
    private TableColumn colEdit;
    @FXML
    private TableColumn colCostCenter;
    @FXML
    private TableColumn colTaxCode;
    @FXML
    private TableColumn colQty;
    @FXML
    private TableColumn colEditQty;
    @FXML
    private TableColumn colTotal;
    @FXML
    private TableColumn colDel;

    /**
     * Holds the orders shown in list. Its original list is the list's backing collection: loadMine
     * clears and refills it in place, and post and the Post button scan it for approvedStatus.
     */
    PurchaseOrderDataList purchaseOrderDataList = null;
    /**
     * Points at the most recent progress box added by loadMine or post. The per-result error path
     * in post removes the box through this field rather than through its local copy.
     */
    VBox progressContainer;
    /**
     * Cost-centre lookup entries, loaded once in the constructor. The cost-centre cell factory
     * matches a line's code against each entry's key and shows that entry's getData text.
     */
    ObservableList<NameValueObject> costcenters;
    /**
     * Tax-code lookup entries, used by the tax cell factory in the same key-to-getData way as
     * costcenters.
     */
    ObservableList<NameValueObject> taxCodes;
    /**
     * Running sum for post's forEach lambda. A lambda cannot assign a local variable, so the sum
     * lives in a field, and post resets it to zero before summing each order's lines.
     */
    double dockTotal = 0.0;

    /**
     * Wires the whole screen and then starts the first load. Everything the cell factories need,
     * such as products, lookups and the data list, is prepared before loadMine runs.
     */
    public PurchaseRequestApprovalPane(Santa app) {
        super("PurchaseRequestApprovalPane.fxml", app);
        title = "Purchase Order Approval";

        // The shared product cache on santa is filled from the database only when it is empty, so
        // opening this pane again does not reload it. A SQL failure is only logged, and the pane
        // still opens without products.
        if (santa.Products.isEmpty()) {
            try {
                //product
                santa.Products.addAll(StockItemList.selectAllYuProducts(da));

            } catch (SQLException ex) {
                Logger.getLogger(PurchaseOrderPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Both lookups are loaded here, on the constructor's thread and before any table cell
        // renders, so the cost-centre and tax cell factories can resolve codes as soon as rows
        // appear.
        costcenters = NameValueObject.select(NameValueObjectType.CostCentre.name(), da);
        taxCodes = NameValueObject.select(NameValueObjectType.TaxCodes.name(), da);

        // Both toolbar buttons get white icons of size 15 from the inherited fontAwesome helper.
        btnReload.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH).color(Color.WHITE).size(15));
        btnPost.setGraphic(fontAwesome.create(FontAwesome.Glyph.EXTERNAL_LINK).color(Color.WHITE).size(15));

        // Created before list.setItems further down, because its original list becomes the list's
        // items.
        purchaseOrderDataList = new PurchaseOrderDataList(da);
        // Each PropertyValueFactory binds a column to the PurchaseLineItem property of that name.
        // A name with no matching property leaves the column's values null.
        colSn.setCellValueFactory(new PropertyValueFactory("sn"));
        colDescription.setCellValueFactory(new PropertyValueFactory("itemName"));
        colItemCode.setCellValueFactory(new PropertyValueFactory("itemCode"));
        colQty.setCellValueFactory(new PropertyValueFactory("quantity"));
        colPrice.setCellValueFactory(new PropertyValueFactory("price"));
        colCostCenter.setCellValueFactory(new PropertyValueFactory("costCenter"));
        colTaxCode.setCellValueFactory(new PropertyValueFactory("taxCode"));
        colTotal.setCellValueFactory(new PropertyValueFactory("lineTotal"));
        // An empty property name gives no value. Cells on real rows are still non-empty, though,
        // so the edit cell factory below still draws its button there.
        colEdit.setCellValueFactory(new PropertyValueFactory(""));
        colEditQty.setCellValueFactory(new PropertyValueFactory("editQty"));
        colEditPrice.setCellValueFactory(new PropertyValueFactory("editPrice"));
        colLastDatePurch.setCellValueFactory(new PropertyValueFactory("lastPurchaseDate"));
        colLastPrice.setCellValueFactory(new PropertyValueFactory("lastPurchasePrice"));
        colLastSoldMnth.setCellValueFactory(new PropertyValueFactory("soldOutMonth"));
        colCurrQty.setCellValueFactory(new PropertyValueFactory("currentQty"));

        // The price, total, last-price and edit-price columns all use the same rendering. Each
        // non-empty cell with a value gets text from General.formatDecimalToMoneyString, and an
        // empty cell clears its text.
        colPrice.setCellFactory(col -> new TableCell<PurchaseLineItem, Number>() {
            @Override
            public void updateItem(Number price, boolean empty) {
                super.updateItem(price, empty);
                if (empty) {
                    setText(null);
                } else {

                    if (price != null) {
                        setText(General.formatDecimalToMoneyString(price.doubleValue()));
                    }
                }
            }
        });
        // Line totals use the same money formatting as the unit price.
        colTotal.setCellFactory(col -> new TableCell<PurchaseLineItem, Number>() {
            @Override
            public void updateItem(Number price, boolean empty) {
                super.updateItem(price, empty);
                if (empty) {
                    setText(null);
                } else {

                    if (price != null) {
                        setText(General.formatDecimalToMoneyString(price.doubleValue()));
                    }
                }
            }
        });
        // The last purchase price is formatted the same way. Its currency is held separately on
        // the line and is not shown in this cell.
        colLastPrice.setCellFactory(col -> new TableCell<PurchaseLineItem, Number>() {
            @Override
            public void updateItem(Number price, boolean empty) {
                super.updateItem(price, empty);
                if (empty) {
                    setText(null);
                } else {

                    if (price != null) {
                        setText(General.formatDecimalToMoneyString(price.doubleValue()));
                    }
                }
            }
        });
        // Edit prices are formatted the same way. The column is hidden for orders with an empty
        // getSapCode value, as the selection listener decides.
        colEditPrice.setCellFactory(col -> new TableCell<PurchaseLineItem, Number>() {
            @Override
            public void updateItem(Number price, boolean empty) {
                super.updateItem(price, empty);
                if (empty) {
                    setText(null);
                } else {

                    if (price != null) {
                        setText(General.formatDecimalToMoneyString(price.doubleValue()));
                    }
                }
            }
        });

        // The header labels start blank. The currency and total are filled only when an order is
        // selected, and the total is then bound to that order.
        lblTotal.setText("");
        lblCurrency.setText("");
        // Renders the cost-centre name instead of the stored code. A single Label is reused as the
        // graphic for whichever row the cell currently shows.
        Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryCostCenter
                = new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
            @Override
            public TableCell call(final TableColumn<PurchaseLineItem, String> param) {
                final TableCell<PurchaseLineItem, String> cell = new TableCell<PurchaseLineItem, String>() {
                    final Label label = new Label();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // Reads the row's line item from the table's items by cell index, so
                            // the lookup uses the line's own cost-centre code.
                            final PurchaseLineItem req = getTableView().getItems().get(getIndex());
                            // A non-empty cost centre must match a key in costcenters, since
                            // findAny().get() throws when nothing matches. An empty code clears
                            // the label text.
                            if (!req.getCostCenter().isEmpty()) {
                                label.setText(costcenters.stream().filter(x -> x.getKey().equals(req.getCostCenter())).findAny().get().getData());
                            } else {
                                label.setText("");
                            }

                            // The text appears through the centred Label graphic, and the cell's
                            // own text stays null so nothing is drawn twice.
                            setGraphic(label);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };
        colCostCenter.setCellFactory(cellFactoryCostCenter);
        // Gives each non-empty row a red "times" button. The click handler is attached only when
        // the order selected in the list allows editing.
        Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryViewDelete
                = new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
            @Override
            public TableCell call(final TableColumn<PurchaseLineItem, String> param) {
                final TableCell<PurchaseLineItem, String> cell = new TableCell<PurchaseLineItem, String>() {
                    final JFXButton btn = new JFXButton();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // The button type and icon are set again on every update, because
                            // JavaFX reuses cells across rows.
                            btn.setButtonType(JFXButton.ButtonType.RAISED);
                            btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES).color(Color.RED).size(15));

                            final PurchaseLineItem req = getTableView().getItems().get(getIndex());
                            // Editing rights come from the order selected in the list, which is
                            // the order whose items the selection listener put into this table.
                            if (list.getSelectionModel().getSelectedItem().canEditProperty().get()) {
                                // Delete only marks the line Removed and never takes it out of the
                                // list. The row factory then disables the row, post leaves the
                                // line out of DocTotal and sends it with Deleted set to true, and
                                // recalculateTotal is called on the order before the table
                                // redraws.
                                btn.setOnAction(event -> {
                                    //delete
                                    req.setState(ObjectState.Removed);

                                    list.getSelectionModel().getSelectedItem().recalculateTotal();
                                    table.refresh();

                                });
                            }
                            // Lines whose Deleted flag is set are marked Removed again whenever
                            // they are drawn, so the state stays in step with the flag.
                            if (req.getIsDeleted()) {
                                req.setState(ObjectState.Removed);
                            }

                            setGraphic(btn);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };
        colDel.setCellFactory(cellFactoryViewDelete);
        // The edit button stores the selected order and the clicked line in the inherited
        // purchaseOrder and selectedStock fields before it calls showDialog. PurchaseOrderDialog
        // is built from this pane, so it can read both fields.
        Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryViewEdit
                = (final TableColumn<PurchaseLineItem, String> param) -> {
                    final TableCell<PurchaseLineItem, String> cell = new TableCell<PurchaseLineItem, String>() {
                        final JFXButton btn = new JFXButton();

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty) {
                                setGraphic(null);
                                setText(null);
                            } else {
                                // Flat button with a white edit icon. The background colour comes
                                // from the inline style on the next lines.
                                btn.setButtonType(JFXButton.ButtonType.FLAT);
                                btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(20));
                                btn.setStyle("-fx-background-color: #4FC4F6;");

                                // Reads the row's line by index. The handler below captures it, so
                                // each click edits the line the cell showed when the handler was
                                // set.
                                final PurchaseLineItem req = getTableView().getItems().get(getIndex());
                                if (list.getSelectionModel().getSelectedItem().canEditProperty().get()) {
                                    if (list.getSelectionModel().getSelectedItem().canEditProperty().get()) {
                                        btn.setOnAction((event) -> {
                                            purchaseOrder = list.getSelectionModel().getSelectedItem();
                                            selectedStock = req;
                                            showDialog();
                                        });
                                    }
                                }

                                setGraphic(btn);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            }
                        }
                    };
                    return cell;
                };
        colEdit.setCellFactory(cellFactoryViewEdit);
        // Resolves tax codes against taxCodes in the same way cost centres are resolved. A
        // non-empty tax code must match a key there, because findAny().get() throws when nothing
        // matches, and an empty code shows a blank label.
        Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryTax
                = new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
            @Override
            public TableCell call(final TableColumn<PurchaseLineItem, String> param) {
                final TableCell<PurchaseLineItem, String> cell = new TableCell<PurchaseLineItem, String>() {
                    final Label label = new Label();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            final PurchaseLineItem req = getTableView().getItems().get(getIndex());
                            if (!req.getTaxCode().isEmpty()) {
                                label.setText(taxCodes.stream().filter(x -> x.getKey().equals(req.getTaxCode())).findAny().get().getData());
                            } else {
                                label.setText("");
                            }

                            setGraphic(label);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };
        colTaxCode.setCellFactory(cellFactoryTax);

        // The list shows the original list itself, so clearing and refilling that list in loadMine
        // changes the rows directly.
        list.setItems(purchaseOrderDataList.getOriginalList());
        // Runs on every selection change. A null selection, for example while the items are being
        // replaced, leaves the table, history and labels as they were.
        list.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PurchaseOrder>() {
            @Override
            public void changed(ObservableValue<? extends PurchaseOrder> observable, PurchaseOrder oldValue, PurchaseOrder newValue) {

                if (newValue != null) {
                    // The edit-price and edit-quantity columns are shown only for orders with a
                    // non-empty getSapCode value. For all other orders they stay hidden.
                    if (newValue.getSapCode().isEmpty()) {
                        colEditPrice.setVisible(false);
                        colEditQty.setVisible(false);
                    } else {
                        colEditPrice.setVisible(true);
                        colEditQty.setVisible(true);
                    }

                    // The table shows the order's own item list. Removed marks and dialog edits
                    // made in the table therefore change the same objects that post later
                    // serialises.
                    table.setItems(newValue.getItems());
                    // The history panel is rebuilt from scratch for each selection, with one
                    // PurchaseOrderHistory node per history entry, in the order they were loaded.
                    vbHistory.getChildren().clear();
                    newValue.getHistories().forEach((v) -> {
                        vbHistory.getChildren().add(new PurchaseOrderHistory(santa, v));
                    });
                    // The stage and status shown come from the close workflow when
                    // CurrentCloseStage is set, otherwise from the edit workflow, otherwise from
                    // the order's general stage and status. Close wins when both are set. For
                    // example, an empty close stage with edit stage "Review" shows "Review" and
                    // CurrentEditStatus.
                    if (newValue.CurrentCloseStage.isEmpty() && newValue.CurrentEditStage.isEmpty()) {
                        lblCurrStage.setText(newValue.getCurrentStage());
                        lblStatus.setText(newValue.getStatus());
                    } else if (!newValue.CurrentCloseStage.isEmpty()) {
                        lblCurrStage.setText(newValue.CurrentCloseStage);
                        lblStatus.setText(newValue.CurrentCloseStatus);
                    } else if (!newValue.CurrentEditStage.isEmpty()) {
                        lblCurrStage.setText(newValue.CurrentEditStage);
                        lblStatus.setText(newValue.CurrentEditStatus);
                    }

                    // The order's creation comment is shown read-only in its own area. It is
                    // separate from approvalComment, which post sends for the whole batch.
                    txtAreaPoComment.setText(newValue.getCreateComment());
                    lblCurrency.setText(newValue.getCurrency());
                    // The total is recalculated before binding, so the label starts from the
                    // current lines. bindBidirectional with dConverter then keeps the label text
                    // and the order's total property in step.
                    newValue.recalculateTotal();
                    lblTotal.textProperty().bindBidirectional(newValue.totalProperty(), dConverter);
                }
            }
        });

        // Each order row shows the order code, coloured by sync outcome, and a button that cycles
        // the order's approvedStatus. A new graphic is built on every update, so no state is
        // carried between reused cells except the tooltip.
        list.setCellFactory(new Callback<ListView<PurchaseOrder>, ListCell<PurchaseOrder>>() {
            @Override
            public ListCell<PurchaseOrder> call(ListView<PurchaseOrder> param) {
                // One tooltip per cell, reused for whichever order the cell shows. Its text is set
                // to the order's sync error on each update.
                Tooltip tooltip = new Tooltip();
                ListCell<PurchaseOrder> cell = new ListCell<PurchaseOrder>() {
                    @Override
                    public void updateItem(PurchaseOrder po, boolean empty) {
                        super.updateItem(po, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(null);
                            Label code = new Label();
                            // The code gets one colour when the order synced with no error and
                            // another when a sync error is present. Unsynced orders with no error
                            // keep the default label colour.
                            if (po.syncErrorProperty().get().isEmpty() && po.getSyncFlag()) {
                                code.setTextFill(Color.web("#00A86B"));
                            } else if (!po.syncErrorProperty().get().isEmpty()) {
                                code.setTextFill(Color.web("#FF0000"));
                            }

                            code.setText(po.getCode());
                            HBox bLabel = new HBox(code);
                            bLabel.setAlignment(Pos.BOTTOM_LEFT);
                            //approve-release
                            JFXButton appRelea = new JFXButton();
                            // The pending icon differs when the order is in an edit workflow, that
                            // is, when CurrentEditStage is non-empty.
                            if (po.CurrentEditStage.isEmpty()) {
                                appRelea.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/likependind.png")));
                            } else {
                                appRelea.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/likependindEdit.png")));
                            }

                            //action
                            appRelea.setOnAction(event -> {
                                if (po.approvedStatus == 0) {
                                    appRelea.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/appr.png")));
                                    po.approvedStatus = 1;
                                } else if (po.approvedStatus == 1) {
                                    appRelea.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/decl.png")));
                                    po.approvedStatus = 2;
                                } else {
                                    appRelea.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/likependind.png")));
                                    po.approvedStatus = 0;
                                }

                            });

                            // Orders that are already synced have a disabled code and toggle,
                            // which matches post skipping any order whose sync flag is set.
                            code.setDisable(po.getSyncFlag());
                            appRelea.setDisable(po.getSyncFlag());
                            appRelea.setPrefSize(35.0, 35);
                            HBox root = new HBox();
                            root.setPadding(new Insets(5, 5, 5, 5));
                            // Keeps the code label from shrinking below its preferred size when
                            // the row is narrow.
                            code.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
                            Pane spacer = new Pane();
                            // The spacer grows to push the toggle button to the right edge, with a
                            // gap of at least 10 pixels.
                            HBox.setHgrow(spacer, Priority.ALWAYS);
                            spacer.setMinSize(10, 1);
                            root.getChildren().addAll(bLabel, spacer, appRelea);

                            // The tooltip text is the order's sync error, which is empty for
                            // orders with no error.
                            tooltip.setText(po.syncErrorProperty().get());
                            setTooltip(tooltip);

                            setGraphic(root);
                        }
                    }
                };
                return cell;
            }
        });

        // A primary-button double click opens the order-level approval edit dialog, as opposed to
        // the per-line edit button in the table.
        list.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getButton() == MouseButton.PRIMARY) {
                    if (event.getClickCount() == 2) {
                        // A double click opens the edit dialog only when it hits a Label or its
                        // text, such as the order code, and only when the order allows editing.
                        if (event.getTarget() instanceof Label || ((javafx.scene.Node) event.getTarget()).getParent() instanceof Label) {
                            // Uses the list's selection, which the first click of the double click
                            // has already set to the clicked order.
                            if (list.getSelectionModel().getSelectedItem().canEditProperty().get()) {
                                purchaseOrder = list.getSelectionModel().getSelectedItem();
                                // The dialog gets this pane and reads the order from
                                // purchaseOrder. Overlay close is turned off, so clicking outside
                                // the dialog does not dismiss it.
                                dialog = new JFXDialog(stackPane, new PurchaseOrderApprovalEditDialog(PurchaseRequestApprovalPane.this), JFXDialog.DialogTransition.CENTER);
                                dialog.setOverlayClose(false);
                                dialog.show();
                            }
                        }
                    }
                }
            }
        });

        // Reload fetches the pending requests again with no success notice. It replaces any
        // approve or decline marks the user has set, because new order objects start at status 0.
        btnReload.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadMine(false);
            }
        });

        // Posting needs a uniform batch: at least one order must be marked, and all marked orders
        // must be either approved (1) or declined (2). For example, statuses {1,1,0} and {2,0}
        // post, while {1,2} and {0,0} show the notice. This matters because post sends one
        // Approved flag for the whole batch.
        btnPost.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // An empty list gets its own notice before the approve or decline check runs.
                if (purchaseOrderDataList.getOriginalList().size() > 0) {
                    if ((purchaseOrderDataList.getOriginalList().stream().filter(tt -> tt.approvedStatus == 1).count() == 0 && purchaseOrderDataList.getOriginalList().stream().filter(tt -> tt.approvedStatus == 2).count() > 0)
                            || purchaseOrderDataList.getOriginalList().stream().filter(tt -> tt.approvedStatus == 1).count() > 0 && purchaseOrderDataList.getOriginalList().stream().filter(tt -> tt.approvedStatus == 2).count() == 0) {
                        post();
                    } else {
                        mainPage.showNotification(NotificationType.Information, "You can either approve or decline all per post ", PurchaseRequestApprovalPane.this);
                    }

                } else {
                    mainPage.showNotification(NotificationType.Information, "Nothing to approve", PurchaseRequestApprovalPane.this);
                }

            }
        });

        // Rows whose line State is Removed are disabled. Bindings.select follows each row's
        // current item as the row is reused, and an empty row yields false.
        table.setRowFactory((TableView<PurchaseLineItem> tv) -> {
            TableRow<PurchaseLineItem> row = new TableRow<>();
            row.disableProperty().bind(
                    Bindings.select(row.itemProperty(), "State").isEqualTo(ObjectState.Removed));

            return row;
        });

        // The first load runs as soon as the pane is built, with no success notice.
        loadMine(false);
    }

    /**
     * Fetches the current user's pending requests in the background and replaces the list's
     * contents. When showNotification is true, a success notice follows a non-empty load.
     */
    void loadMine(boolean showNotification) {
        // A progress value of -1 makes the bar indeterminate. The box sits on top of stackPane
        // until each result path removes it inside runLater.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        this.progressContainer = box;
        stackPane.getChildren().add(box);
        //task
        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {

                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        try {

                            // The endpoint is the base URL from the sync settings plus a fixed
                            // path. The user's name is added as the email query parameter by the
                            // URIBuilder below.
                            String url = santa.syncSetting.getBEURL() + "RPurchaseOrder/GetMyPendingRequests";
                            HttpGet httpGet = new HttpGet(url);
                            final HttpHost proxy = new HttpHost("127.0.0.1", 8888, "http");
                            // Connect, socket and pool-lease timeouts come from Santa's static
                            // settings. The socket timeout value is also reused as the
                            // connection-request timeout.
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            httpGet.setHeader("Content-type", "application/json");
                            List<NameValuePair> listParam = new ArrayList<NameValuePair>();
                            listParam.add(new BasicNameValuePair("email", currentUser.getUserName()));
                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                            URI uri = new URIBuilder(httpGet.getURI())
                                    .addParameters(listParam)
                                    .build();
                            httpGet.setURI(uri);
                            // try-with-resources closes both the client and the response, whether
                            // the body is read normally or an exception escapes to the outer
                            // catch.
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
                            // Any status other than 200 or 204 counts as failure. The response
                            // body is echoed to standard output and shown as the error notice, and
                            // no list change happens.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();

                                String output;

                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();

                                String fullError = stringBuilder.toString();
                                VBox box1 = box;

                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box1);
                                    mainPage.showNotification(NotificationType.Error, fullError, PurchaseRequestApprovalPane.this);
                                });

                            } else {
                                // A response with no entity, as a 204 may have, is read as an
                                // empty JSON array, so it falls into the "No Purchase Request
                                // Found" branch.
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));

                                StringBuilder stringBuilder = new StringBuilder();

                                String output;
                                while ((output = br.readLine()) != null) {
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                httpClient.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();
                                System.out.println(result);
                                JSONArray ra;
                                // A body that is not a JSON array throws here, and the outer catch
                                // then shows the exception message.
                                ra = new JSONArray(result);

                                // Orders are built into a separate list on the worker thread and
                                // swapped into purchaseOrderDataList only inside runLater. The
                                // list's items are therefore changed only on the JavaFX thread.
                                PurchaseOrderDataList podl = new PurchaseOrderDataList(da);
                                if (ra.length() > 0) {

                                    for (int i = 0; i < ra.length(); i++) {
                                        JSONObject jSONObject = ra.getJSONObject(i);

                                        PurchaseOrder po = new PurchaseOrder(da);
                                        // isNull is true both for JSON null and for a missing key,
                                        // so absent fields become 0, an empty string or false.
                                        // Later isEmpty checks on stages, codes and errors then
                                        // never see null.
                                        po.DocEntry = jSONObject.isNull("DocEntry") ? 0 : jSONObject.getInt("DocEntry");
                                        po.DockNum = jSONObject.isNull("DocNum") ? 0 : jSONObject.getInt("DocNum");
                                        po.CurrentEditStage = jSONObject.isNull("CurrentEditStage") ? "" : jSONObject.getString("CurrentEditStage");
                                        po.CurrentCloseStage = jSONObject.isNull("CurrentCloseStage") ? "" : jSONObject.getString("CurrentCloseStage");
                                        po.CurrentEditStatus = jSONObject.isNull("CurrentEditStatus") ? "" : jSONObject.getString("CurrentEditStatus");
                                        po.CurrentCloseStatus = jSONObject.isNull("CurrentCloseStatus") ? "" : jSONObject.getString("CurrentCloseStatus");
                                        po.BaseDocumentNum = jSONObject.isNull("BaseDocumentNum") ? 0 : jSONObject.getInt("BaseDocumentNum");

                                        po.setTotal(jSONObject.isNull("DocTotal") ? 0.0d : jSONObject.getDouble("DocTotal"));
                                        po.setCode(jSONObject.isNull("Code") ? "" : jSONObject.getString("Code"));
                                        po.setSupplierCode(jSONObject.isNull("VendorId") ? "" : jSONObject.getString("VendorId"));
                                        po.setSupplierName(jSONObject.isNull("VendorName") ? "" : jSONObject.getString("VendorName"));
                                        po.editTemplateDescriptionProperty().set(jSONObject.isNull("EditTemplateDescription") ? "" : jSONObject.getString("EditTemplateDescription"));
                                        // Dates are parsed in local time with the pattern
                                        // yyyy-MM-dd'T'HH:mm:ss, and any trailing text such as
                                        // fractional seconds is ignored. DocDate, DeliveryDate and
                                        // history DateCreated are read without a null check, so a
                                        // missing date ends the whole load in the catch.
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        Date dt = df.parse(jSONObject.getString("DocDate"));
                                        po.setDateCreated(new Date(dt.getTime()));
                                        dt = df.parse(jSONObject.getString("DeliveryDate"));
                                        po.setDueDate(new Date(dt.getTime()));
                                        po.setCurrency(jSONObject.isNull("Currency") ? "" : jSONObject.getString("Currency"));
                                        po.setStatus(jSONObject.isNull("Status") ? "" : jSONObject.getString("Status"));
                                        po.createCommentProperty().set(jSONObject.isNull("Comment") ? "" : jSONObject.getString("Comment"));
                                        po.createdByProperty().set(jSONObject.isNull("PurchasingOfficer") ? "" : jSONObject.getString("PurchasingOfficer"));
                                        po.setParentTemplateDescription(jSONObject.isNull("ApprovalTemplateDescription") ? "" : jSONObject.getString("ApprovalTemplateDescription"));
                                        po.setPurchaseType(jSONObject.isNull("PurchaseType") ? "" : jSONObject.getString("PurchaseType"));
                                        po.setPaymentTerm(jSONObject.isNull("PaymentTerm") ? "" : jSONObject.getString("PaymentTerm"));
                                        po.OrderNoProperty().set(jSONObject.isNull("OrderNo") ? "" : jSONObject.getString("OrderNo"));
                                        po.setCurrentStage(jSONObject.isNull("CurrentStage") ? "" : jSONObject.getString("CurrentStage"));
                                        po.canEditProperty().set(jSONObject.isNull("CanEdit") ? false : jSONObject.getBoolean("CanEdit"));
                                        po.syncErrorProperty().set(jSONObject.isNull("SyncError") ? "" : jSONObject.getString("SyncError"));
                                        po.setCreateComment(jSONObject.isNull("Comment") ? "" : jSONObject.getString("Comment"));
                                        po.setSapCode(jSONObject.isNull("SAPCode") ? "" : jSONObject.getString("SAPCode"));
                                        // LineItems and histories are required, since getJSONArray
                                        // throws when the key is missing or null.
                                        JSONArray lineArray = jSONObject.getJSONArray("LineItems");

                                        for (int j = 0; j < lineArray.length(); j++) {
                                            JSONObject jsono = lineArray.getJSONObject(j);
                                            // Each line keeps a back reference to its order
                                            // through setParentPurchase.
                                            PurchaseLineItem purchaseLineItem = new PurchaseLineItem(da);

                                            purchaseLineItem.setParentPurchase(po);
                                            purchaseLineItem.setLineNumber(jsono.isNull("LineNumber") ? 0 : jsono.getInt("LineNumber"));
                                            purchaseLineItem.setBaseLineNumber(jsono.isNull("BaseLineNumber") ? 0 : jsono.getInt("BaseLineNumber"));
                                            purchaseLineItem.setItemCode(jsono.isNull("ItemCode") ? "" : jsono.getString("ItemCode"));
                                            // The quantity fields are read as int. org.json
                                            // truncates a fractional number, so a Qty of 2.5 loads
                                            // as 2.
                                            purchaseLineItem.setQuantity(jsono.isNull("Qty") ? 0 : jsono.getInt("Qty"));
                                            purchaseLineItem.setEditQty(jsono.isNull("EditQty") ? 0 : jsono.getInt("EditQty"));
                                            purchaseLineItem.setOpenQty(jsono.isNull("OpenQty") ? 0 : jsono.getInt("OpenQty"));
                                            purchaseLineItem.setPrice(jsono.isNull("UnitPrice") ? 0.0d : jsono.getDouble("UnitPrice"));
                                            purchaseLineItem.setEditPrice(jsono.isNull("EditPrice") ? 0.0d : jsono.getDouble("EditPrice"));
                                            purchaseLineItem.setCostCenter(jsono.isNull("CostCentre") ? "" : jsono.getString("CostCentre"));
                                            purchaseLineItem.setStoreCode(jsono.isNull("StoreCode") ? "" : jsono.getString("StoreCode"));
                                            purchaseLineItem.setTaxCode(jsono.isNull("TaxCode") ? "" : jsono.getString("TaxCode"));
                                            purchaseLineItem.setItemName(jsono.isNull("ItemName") ? "" : jsono.getString("ItemName"));
                                            purchaseLineItem.setCurrency(jsono.isNull("Currency") ? "" : jsono.getString("Currency"));
                                            purchaseLineItem.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            purchaseLineItem.setIsDeleted(jsono.isNull("Deleted") ? false : jsono.getBoolean("Deleted"));
                                            // The state follows the Deleted flag: deleted lines
                                            // load as Removed and show as disabled rows, and all
                                            // other lines load as New.
                                            purchaseLineItem.setState(purchaseLineItem.getIsDeleted() ? ObjectState.Removed : ObjectState.New);
                                            purchaseLineItem.lastPurchasePriceProperty().set(jsono.isNull("LastPurchasePrice") ? 0.0d : jsono.getDouble("LastPurchasePrice"));
                                            purchaseLineItem.lastPurchaseDateProperty().set(jsono.isNull("LastPurchaseDate") ? "" : jsono.getString("LastPurchaseDate"));
                                            purchaseLineItem.soldOutMonthProperty().set(jsono.isNull("SoldOutMonth") ? 0 : jsono.getInt("SoldOutMonth"));
                                            purchaseLineItem.lastPurchaseCurrencyProperty().set(jsono.isNull("LastPurchaseCurrency") ? "" : jsono.getString("LastPurchaseCurrency"));
                                            purchaseLineItem.currentQtyProperty().set(jsono.isNull("CurrentQty") ? 0 : jsono.getInt("CurrentQty"));
                                            po.getItems().add(purchaseLineItem);
                                        }
                                        JSONArray historiesArray = jSONObject.getJSONArray("histories");

                                        for (int j = 0; j < historiesArray.length(); j++) {
                                            JSONObject jsono = historiesArray.getJSONObject(j);
                                            POApprovalHistory pOApprovalHistory = new POApprovalHistory(da);

                                            pOApprovalHistory.setStage(jsono.isNull("Stage") ? "" : jsono.getString("Stage"));
                                            pOApprovalHistory.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            pOApprovalHistory.setApprovingUser(jsono.isNull("ApprovingUser") ? "" : jsono.getString("ApprovingUser"));
                                            dt = df.parse(jsono.getString("DateCreated"));
                                            pOApprovalHistory.setDateCreated(new Date(dt.getTime()));
                                            pOApprovalHistory.setRemark(jsono.isNull("Remark") ? "" : jsono.getString("Remark"));
                                            pOApprovalHistory.setActionTaken(jsono.isNull("ActionTaken") ? "" : jsono.getString("ActionTaken"));

                                            po.getHistories().add(pOApprovalHistory);
                                        }
                                        // resetNumbering is called only after every line has been
                                        // added to the order.
                                        po.resetNumbering();
                                        podl.getOriginalList().add(po);
                                    }
                                    VBox box1 = box;
                                    boolean notifyUser = showNotification;
                                    // On the JavaFX thread, this drops the progress box, clears
                                    // the table, replaces the list contents in place, clears the
                                    // header labels left over from the old selection, and reports
                                    // success if asked.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box1);
                                        table.getItems().clear();
                                        purchaseOrderDataList.getOriginalList().clear();
                                        purchaseOrderDataList.getOriginalList().addAll(podl.getOriginalList());
                                        table.refresh();
                                        list.setItems(purchaseOrderDataList.getOriginalList());
                                        list.refresh();
                                        resetControl();
                                        if (notifyUser) {
                                            mainPage.showNotification(NotificationType.Success, "Operation Successful", PurchaseRequestApprovalPane.this);
                                        }
                                    });
                                } else {
                                    // An empty array still clears the old orders and table, so the
                                    // screen shows no stale requests, and an information notice
                                    // follows.
                                    VBox box1 = box;
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box1);
                                        table.getItems().clear();
                                        purchaseOrderDataList.getOriginalList().clear();
                                        table.refresh();
                                        list.setItems(purchaseOrderDataList.getOriginalList());
                                        list.refresh();
                                        mainPage.showNotification(NotificationType.Information, "No Purchase Request Found", PurchaseRequestApprovalPane.this);
                                        resetControl();
                                    });
                                }

                            }

                            }
                        } catch (Exception e) {
                            VBox box1 = box;
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box1);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), PurchaseRequestApprovalPane.this);

                            });
                        }

                        return null;
                    }
                };
            }
        };
        // The progress bar follows the service's progress, which stays indeterminate because the
        // task never reports progress.
        progressIndicator.progressProperty().bind(service.progressProperty());
        // Service.start must be called on the JavaFX application thread. The task itself runs on a
        // background thread.
        service.start();

    }

    /**
     * Sends every marked, not-yet-synced order to ApproveRequests as one multipart upload. It then
     * applies the server's per-order results to the list and reloads.
     */
    void post() {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        this.progressContainer = box;
        stackPane.getChildren().add(box);
        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {

                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        try {

                            String url = santa.syncSetting.getBEURL();

                            url += "RPurchaseOrder/ApproveRequests";
                            // One approving user, one comment and one Approved flag apply to every
                            // order in the batch.
                            JSONObject js = new JSONObject();
                            js.put("ApprovingUser", currentUser.getUserName());
                            js.put("ApprovalComment", approvalComment.getText());
                            PurchaseOrderDataList podl = new PurchaseOrderDataList(da);
                            // Only orders with approvedStatus 1 or 2 whose sync flag is unset are
                            // sent. Already synced orders are skipped even if they are marked.
                            podl.getOriginalList().addAll(purchaseOrderDataList.getOriginalList().stream().filter(po -> po.approvedStatus > 0 && !po.getSyncFlag()).collect(Collectors.toList()));
                            boolean approved = false;
                            // Approved is true only when every order being sent has status 1.
                            // Because the Post button rejects mixed batches, false means every
                            // order was declined. If all marked orders are already synced, no
                            // orders are sent and Approved is true.
                            if (podl.getOriginalList().stream().filter(po -> po.approvedStatus == 1).count() == podl.getOriginalList().size()) {
                                approved = true;
                            }
                            js.put("Approved", approved);
                            JSONArray jSONArray = new JSONArray();

                            for (PurchaseOrder purchaseOrder : podl.getOriginalList()) {
                                JSONObject job = new JSONObject();
                                job.put("DocNum", purchaseOrder.DockNum);
                                job.put("DocEntry", purchaseOrder.DocEntry);
                                job.put("BaseDocumentNum", purchaseOrder.BaseDocumentNum);
                                job.put("VendorId", purchaseOrder.getSupplierCode());
                                job.put("VendorName", purchaseOrder.getSupplierName());
                                // Dates are sent as yyyy-MM-dd HH:mm:ss, a different shape from
                                // the T-separated pattern used when they are read in.
                                job.put("DocDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purchaseOrder.getDateCreated()));
                                job.put("DeliveryDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purchaseOrder.getDueDate()));
                                job.put("Currency", purchaseOrder.getCurrency());
                                job.put("Status", purchaseOrder.getStatus());
                                job.put("Code", purchaseOrder.getCode());
                                // Reset for each order, so the DocTotal of one order does not
                                // include lines of the previous one.
                                dockTotal = 0.0d;

                                purchaseOrder.getItems().forEach(v -> {
                                    // A line with LineNumber -1, a zero price and a positive edit
                                    // price first takes its edit price and edit quantity as its
                                    // real price and quantity, so it counts in the totals below.
                                    if (v.getLineNumber() == -1 && v.getPrice() == 0.0d && v.editPriceProperty().get() > 0) {
                                        v.setPrice(v.editPriceProperty().get());
                                        v.setQuantity(v.editQtyProperty().get());
                                    }

                                    // For the Service purchase type, the line total is set to the
                                    // price alone and the quantity is ignored.
                                    if (purchaseOrder.getPurchaseType().equals(PurchaseType.Service.name())) {
                                        v.setLineTotal(v.getPrice());
                                    }
                                    // Removed lines are left out of DocTotal. For example, lines
                                    // with totals 100 and 50, with the 50 marked Removed, give a
                                    // DocTotal of 100.
                                    if (v.getState() != ObjectState.Removed) {
                                        dockTotal += v.getLineTotal();
                                    }
                                });
                                job.put("DocTotal", dockTotal);
                                job.put("Comment", purchaseOrder.createCommentProperty().get());
                                job.put("PurchasingOfficer", purchaseOrder.createdByProperty().get());
                                job.put("ApprovalTemplateDescription", purchaseOrder.getParentTemplateDescription());
                                job.put("EditTemplateDescription", purchaseOrder.editTemplateDescriptionProperty().get());
                                job.put("PurchaseType", purchaseOrder.getPurchaseType());
                                job.put("PaymentTerm", purchaseOrder.getPaymentTerm());
                                job.put("OrderNo", purchaseOrder.OrderNoProperty().get());
                                // Every line is sent, including Removed ones, which the Deleted
                                // flag below identifies.
                                JSONArray jab = new JSONArray();
                                for (PurchaseLineItem item : purchaseOrder.getItems()) {
                                    JSONObject joItem = new JSONObject();
                                    joItem.put("LineNumber", item.getLineNumber());
                                    joItem.put("BaseLineNumber", item.getBaseLineNumber());
                                    joItem.put("ItemCode", item.getItemCode());
                                    joItem.put("Qty", item.getQuantity());
                                    joItem.put("EditQty", item.editQtyProperty().get());
                                    joItem.put("OpenQty", item.getOpenQty());
                                    joItem.put("UnitPrice", item.getPrice());
                                    joItem.put("EditPrice", item.editPriceProperty().get());
                                    joItem.put("CostCentre", item.getCostCenter());
                                    joItem.put("StoreCode", item.getStoreCode());
                                    joItem.put("TaxCode", item.getTaxCode());
                                    joItem.put("ItemName", item.getItemName());
                                    joItem.put("Currency", item.getCurrency());
                                    // LineTotal is worked out here as quantity times price, or as
                                    // the price alone when the quantity is 0 or less. For example,
                                    // 3 × 20.0 gives 60.0, and quantity 0 with price 20.0 gives
                                    // 20.0. This is separate from the getLineTotal values summed
                                    // into DocTotal.
                                    joItem.put("LineTotal", item.getQuantity() > 0 ? item.getQuantity() * item.getPrice() : item.getPrice());
                                    joItem.put("Code", item.getCode());
                                    // Deleted comes from the row state, so lines removed with the
                                    // delete button in this session are sent as deleted.
                                    joItem.put("Deleted", item.getState() == ObjectState.Removed);
                                    jab.put(joItem);
                                }
                                job.put("LineItems", jab);
                                jSONArray.put(job);

                            }
                            js.put("Requests", jSONArray);

                            HttpPost httpPost = new HttpPost(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();

                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                            // The JSON is written to a file by Santa.writePayLoadToFileAll and
                            // uploaded as a binary multipart part named payload, not as a JSON
                            // request body.
                            File f = Santa.writePayLoadToFileAll(js.toString());
                            HttpEntity reqEntity = MultipartEntityBuilder.create()
                                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                                    .addBinaryBody("payload", f, ContentType.DEFAULT_BINARY, f.getName())
                                    .build();
                            httpPost.setEntity(reqEntity);
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
                            // Error statuses are handled as in loadMine: the body becomes the
                            // error notice, and no sync flags are changed.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();
                                String output;

                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();

                                String fullError = stringBuilder.toString();
                                VBox box1 = box;

                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box1);
                                    mainPage.showNotification(NotificationType.Error, fullError, PurchaseRequestApprovalPane.this);
                                });

                            } else {
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));

                                StringBuilder stringBuilder = new StringBuilder();

                                String output;
                                while ((output = br.readLine()) != null) {
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                httpClient.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();
                                // A successful reply is a JSON array of per-order results, each
                                // with a POCode and an ErrMessage, and an empty body is read as an
                                // empty array.
                                JSONArray ra = new JSONArray(result);
                                VBox box1 = box;

                                // Results are applied on the JavaFX thread because they change the
                                // sync properties of orders shown in the list.
                                Platform.runLater(() -> {
                                    for (int i = 0; i < ra.length(); i++) {
                                        try {
                                            JSONObject jsono = ra.getJSONObject(i);
                                            String poCode = jsono.isNull("POCode") ? "" : jsono.getString("POCode");
                                            String poErrorMsg = jsono.isNull("ErrMessage") ? "" : jsono.getString("ErrMessage");

                                            // Results are matched to orders by code, and a result
                                            // whose code matches no order in the list is skipped.
                                            PurchaseOrder po = purchaseOrderDataList.getOriginalList().stream().filter(v -> v.getCode().equals(poCode)).findAny().orElse(null);
                                            if (po != null) {
                                                po.syncErrorProperty().set(poErrorMsg);
                                                // An empty ErrMessage sets the sync flag, which
                                                // disables the order's toggle. A non-empty message
                                                // leaves the order unsynced, colours its code as an
                                                // error and becomes its tooltip.
                                                po.setSyncFlag(po.syncErrorProperty().get().isEmpty());
                                            }
                                        } catch (Exception ex) {
                                            stackPane.getChildren().remove(progressContainer);
                                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), PurchaseRequestApprovalPane.this);
                                            Logger.getLogger(PurchaseRequestApprovalPane.class.getName()).log(Level.SEVERE, null, ex.getLocalizedMessage());
                                            return;
                                        }
                                    }
                                    list.refresh();
                                    stackPane.getChildren().remove(box1);
                                    resetControl();
                                    // After the results are applied, the list is rebuilt from what
                                    // the server returns, with a success notice.
                                    loadMine(true);
                                });
                            }

                            }
                        } catch (Exception ex) {
                            VBox box1 = box;
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box1);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), PurchaseRequestApprovalPane.this);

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
     * Clears the header labels, the order comment and the history panel. The table and the list
     * selection are left untouched.
     */
    void resetControl() {
        lblCurrStage.setText("");
        lblStatus.setText("");
        lblCurrency.setText("");
        lblTotal.setText("");
        txtAreaPoComment.clear();
        vbHistory.getChildren().clear();
    }

    /**
     * Opens the line-edit dialog over stackPane. The edit button's handler sets purchaseOrder and
     * selectedStock first, so PurchaseOrderDialog can read them from this pane, and overlay close
     * is off, so clicking outside does not dismiss it.
     */
    void showDialog() {
        dialog = new JFXDialog(stackPane, new PurchaseOrderDialog(this), JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);

        dialog.show();
    }

}
