/*
 * Shows purchase orders from a backend HTTP endpoint in two tabs, each with a list of orders and a
 * detail pane for the selected order. The constructor wires all the controls. Selection listeners
 * fill the detail panes, cell factories draw each order row with a status icon and action buttons,
 * and toolbar buttons reload, print or export to Excel. loadMine and loadAll each send a GET to
 * the same endpoint on a background Service. They parse the JSON array into PurchaseOrder objects
 * with lines, edit histories, delivery notes and approval histories, then swap the results into
 * the bound list on the FX thread. Row buttons and double-clicks store the chosen order in the
 * purchaseOrder field before building a dialog from this pane.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTabPane;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.Approval;
import com.sylator.santa.ExcelReportObject;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.POApprovalHistory;
import com.sylator.santa.PurchaseDeliveryNote;
import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.list.ApprovalDataList;
import com.sylator.santa.list.PurchaseOrderDataList;
import com.sylator.santa.list.StockItemList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.Date;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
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
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Pagination;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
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

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Read-only viewer of purchase orders with two tabs. The first tab lists orders fetched under the
 * current user's name; the second lists orders found by search text, approval, or date range.
 * Controls without a suffix belong to the first tab and controls ending in 1 to the second, except
 * the part-number columns.
 */
public class PurchaseOrderPaneViewerPane extends IPurchasePane {

    /**
     * Free text for the second tab's query. When it is non-empty, loadAll sends it as searchString
     * and uses the fixed wide range instead of the pickers. Picking a real approval clears it.
     */
    @FXML
    private JFXTextField tbSearch;

    /**
     * Start day for loadMine, sent as 00:00:00 of that day in startDate. It must hold a value when
     * loadMine runs, since its getValue() is dereferenced.
     */
    @FXML
    private JFXDatePicker from;

    /**
     * Start day for loadAll. It is read only when tbSearch is empty and no approval is selected.
     */
    @FXML
    private JFXDatePicker from1;

    /**
     * End day for loadMine, sent as 23:59:59 of that day so the whole day is included.
     */
    @FXML
    private JFXDatePicker to;

    /**
     * End day for loadAll's picker branch. Like from1, it is ignored once search text or an
     * approval is set.
     */
    @FXML
    private JFXDatePicker to1;

    /**
     * Approval filter for loadAll, holding the approvals read at construction plus the "None"
     * entry at index 0. When tbSearch is empty, a real choice's description is sent as
     * searchString.
     */
    @FXML
    private JFXComboBox<Approval> cmbApproval;

    /**
     * Runs loadMine with the current first-tab pickers.
     */
    @FXML
    private JFXButton btnSearch;

    /**
     * Runs loadAll with whatever filter is currently set on the second tab.
     */
    @FXML
    private JFXButton btnSearch1;

    /**
     * Opens a single report dialog covering every order in the first list.
     */
    @FXML
    private JFXButton btnPrint;

    /**
     * Opens a single report dialog covering every order in the second list.
     */
    @FXML
    private JFXButton btnPrint1;
    
    /**
     * Writes the second list's line items to a spreadsheet, one row per line.
     */
    @FXML
    private JFXButton btnExptExcel1;
    
    /**
     * Writes the first list's line items to a spreadsheet, one row per line.
     */
    @FXML
    private JFXButton btnExptExcel;

    @FXML
    Pagination pager;

    @FXML
    Pagination pager1;

    /**
     * Shows the selected order's stage, chosen by precedence: close stage, then edit stage, then
     * the normal stage. Blanked on every reload of the first tab.
     */
    @FXML
    Label lblCurrStage;

    /**
     * Status paired with lblCurrStage and chosen by the same precedence, so stage and status
     * always come from the same pair.
     */
    @FXML
    Label lblStatus;

    @FXML
    Label lblCurrStage1;

    @FXML
    Label lblStatus1;

    /**
     * Money text of the selected order's total amount, written after recalculateTotal has run.
     */
    @FXML
    Label lblTotal;

    @FXML
    Label lblTotal1;

    /**
     * Currency code of the selected order. It is blank until a selection and after each reload.
     */
    @FXML
    Label lblCurrency;

    @FXML
    Label lblCurrency1;

    /**
     * The tab the pane treats as the user's own. Switching to any other tab can trigger the lazy
     * loadAll.
     */
    @FXML
    private Tab tabMine;

    @FXML
    JFXTabPane tabPane;

    /**
     * First tab's order list. Its items are purchaseOrderDataList's original list, so loadMine's
     * clear and addAll show up directly.
     */
    @FXML
    JFXListView<PurchaseOrder> list;

    /**
     * Second tab's order list. It is given purchaseOrderDataListAll's list only when a loadAll
     * finishes, and keeps its default empty items before that.
     */
    @FXML
    JFXListView<PurchaseOrder> list1;

    /**
     * Holds the selected order's create comment, which both loaders read from the JSON "Comment"
     * field.
     */
    @FXML
    JFXTextArea approvalComment;

    @FXML
    JFXTextArea approvalComment1;

    /**
     * Filled with one PurchaseOrderHistory node per approval history of the selected first-tab
     * order.
     */
    @FXML
    private VBox vbHistory;

    @FXML
    private VBox vbHistory1;

    @FXML
    private TableView<PurchaseLineItem> table;

    @FXML
    private TableView<PurchaseLineItem> table1;

    @FXML
    private JFXButton btnReload;

    @FXML
    private JFXButton btnReload1;

    /**
     * Hosts the progress overlays of both loaders and every dialog this pane opens, so all of them
     * appear above the tab content.
     */
    @FXML
    public StackPane stackPane;

    /**
     * First-tab line columns, bound by property name in the constructor. Cost centre, tax code and
     * price also get custom cell factories there.
     */
    @FXML
    private TableColumn colDescription;

    @FXML
    private TableColumn colItemCode;

    /**
     * Shows the line price as money text through its own cell factory rather than the raw number.
     */
    @FXML
    private TableColumn colPrice;

    @FXML
    private TableColumn colSn;

    /**
     * Shows the cost centre's display text instead of its key, through a cell factory that looks
     * the key up.
     */
    @FXML
    private TableColumn colCostCenter;

    /**
     * Shows the tax code's display text, using the same key-to-text lookup as the cost-centre
     * column.
     */
    @FXML
    private TableColumn colTaxCode;

    @FXML
    private TableColumn colQty;

    /**
     * Second-tab columns mirror the first tab's, with the 1 suffix, and get their own copies of
     * the cell factories.
     */
    @FXML
    private TableColumn colDescription1;

    @FXML
    private TableColumn colItemCode1;

    @FXML
    private TableColumn colPrice1;

    @FXML
    private TableColumn colSn1;

    @FXML
    private TableColumn colCostCenter1;

    @FXML
    private TableColumn colTaxCode1;

    @FXML
    private TableColumn colQty1;

    /**
     * Part-number column of the second tab's table.
     */
    @FXML
    private TableColumn colPartNumber2;

    /**
     * Part-number column of the first tab's table.
     */
    @FXML
    private TableColumn colPartNumber1;

    /**
     * Holds the overlay of the latest load only. Each load removes its own box, so two loads in
     * flight each clear just their own.
     */
    VBox progressContainer = null;

    /**
     * Backing list for the first tab. loadMine replaces its contents on the FX thread, and
     * btnPrint passes the whole list to the report.
     */
    PurchaseOrderDataList purchaseOrderDataList;
    /**
     * Stays empty until the all tab is first fetched; the tab listener uses that emptiness to
     * trigger the first load.
     */
    PurchaseOrderDataList purchaseOrderDataListAll = null;
    /**
     * Opens the attachment of the order selected in the first list. It is hidden while that order
     * has no attachment.
     */
    @FXML
    Hyperlink lblPolink;

    /**
     * Second tab's attachment link, driven by list1's selection in the same way.
     */
    @FXML
    Hyperlink lblPolink1;

    /**
     * Builds the whole pane in one pass. It fills the lookup lists, binds the columns and installs
     * the listeners and factories. It then starts loadMine partway through, before the print,
     * search and export handlers are attached.
     */
    public PurchaseOrderPaneViewerPane(Santa app) {
        // The @FXML fields are used from the next statements on, so they must already be filled in
        // when this call returns.
        super("PurchaseOrderPaneViewerPane.fxml", app);
        this.title = "Purchase Order View";
        this.readOnly = true;
    	// Stock products are fetched only when the shared santa.Products list is empty. A SQL
    	// failure is logged and the pane still opens.
    	if (santa.Products.isEmpty()) {
	            try {
	                // The products are appended to the shared list, so a pane built later finds it
	                // non-empty and skips this query.
	                santa.Products.addAll(StockItemList.selectAllYuProducts(da));
	            } catch (SQLException ex) {
	                Logger.getLogger(PurchaseOrderPane.class.getName()).log(Level.SEVERE, null, ex);
	            }
	        }
        // Both tabs start with a range from yesterday to today.
        from.setValue(LocalDate.now().minusDays(1));
        to.setValue(LocalDate.now());

        from1.setValue(LocalDate.now().minusDays(1));
        to1.setValue(LocalDate.now());

        // Approvals are read from the database once, here. An approval added later appears only in
        // a pane built after it.
        ApprovalDataList approvalDataList = new ApprovalDataList(da);
        approvalDataList.selectAll(da);
        // "None" sits at index 0 as the no-filter choice. loadAll compares the description with
        // "None" and then sends no searchString.
        approvalDataList.getOriginalList().add(0, new Approval("None", da));

        // The combo shows the list that the ApprovalDataList holds, None entry included. Nothing
        // is selected at first, so loadAll uses the date pickers until the user makes a choice.
        cmbApproval.setItems(approvalDataList.getOriginalList());
        this.cmbApproval.valueProperty().addListener(new ChangeListener<Approval>() {
            @Override
            public void changed(ObservableValue<? extends Approval> observable, Approval oldValue, Approval newValue) {
                // Clearing the text lets the chosen approval reach loadAll, which uses tbSearch
                // first whenever it is non-empty. Picking "None" leaves the text alone, because
                // "None" sends no filter.
                if (newValue != null && !newValue.getDescription().equals("None")) {
                    // Only a real approval clears the text. A null value, as a cleared selection
                    // gives, leaves the text as it is, just as "None" does.
                    tbSearch.clear();
                }
            }
        });

        // Opens the attachment URL held in the link's tooltip through the platform's host
        // services. The link stays hidden until a selected order has an attachment.
        lblPolink.setOnAction((event) -> {
            // The handler is installed on the hyperlink itself, so the event target is that link
            // and the cast holds.
            Hyperlink h = (Hyperlink) event.getTarget();
            // The tooltip is set in the same step that makes the link visible, so a visible link
            // carries the attachment URL here.
            String s = h.getTooltip().getText();
            // The URL text is passed unchanged to the host services from santa, which ask the
            // platform to open it outside the application.
            this.santa.getHostServices().showDocument(s);
        });

        // Same tooltip-to-URL path as the first link, for the order selected in list1.
        lblPolink1.setOnAction((event) -> {
            Hyperlink h = (Hyperlink) event.getTarget();
            String s = h.getTooltip().getText();
            this.santa.getHostServices().showDocument(s);
            // The event is consumed so it goes no further up the scene graph.
            event.consume();
        });

        // Cost centres and tax codes are read once here and used for every cell lookup in both
        // tables.
        ObservableList<NameValueObject> costcenters = NameValueObject.select(NameValueObjectType.CostCentre.name(), da);
        // Both lists are captured by the cell factories below, so every lookup uses the codes as
        // they were when the pane was built.
        ObservableList<NameValueObject> taxCodes = NameValueObject.select(NameValueObjectType.TaxCodes.name(), da);

        // Each tab has its own data list; loadMine fills only this one and loadAll only the next.
        purchaseOrderDataList = new PurchaseOrderDataList(da);
        // This replaces the null from the field declaration before the tab listener is installed,
        // because that listener calls getOriginalList on it.
        purchaseOrderDataListAll = new PurchaseOrderDataList(da);
        // Each name must match a getter or property method on PurchaseLineItem; a mismatch leaves
        // the column blank.
        colSn.setCellValueFactory(new PropertyValueFactory<>("sn"));
        colDescription.setCellValueFactory(new PropertyValueFactory<>("itemName"));
        colItemCode.setCellValueFactory(new PropertyValueFactory<>("itemCode"));
        colQty.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        colPrice.setCellValueFactory(new PropertyValueFactory<>("price"));

        colCostCenter.setCellValueFactory(new PropertyValueFactory<>("costCenter"));
        colTaxCode.setCellValueFactory(new PropertyValueFactory<>("taxCode"));
        // colPartNumber1 is the first tab's column and colPartNumber2 the second's. This differs
        // from the other columns, where the 1 suffix marks the second tab.
        colPartNumber1.setCellValueFactory(new PropertyValueFactory<>("partNumber"));

        // The second table's columns use the same property names as the first, so both tables read
        // the same PurchaseLineItem members.
        colSn1.setCellValueFactory(new PropertyValueFactory<>("sn"));
        colDescription1.setCellValueFactory(new PropertyValueFactory<>("itemName"));
        colItemCode1.setCellValueFactory(new PropertyValueFactory<>("itemCode"));
        colQty1.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        colPrice1.setCellValueFactory(new PropertyValueFactory<>("price"));
        colCostCenter1.setCellValueFactory(new PropertyValueFactory<>("costCenter"));
        colTaxCode1.setCellValueFactory(new PropertyValueFactory<>("taxCode"));
        colPartNumber2.setCellValueFactory(new PropertyValueFactory<>("partNumber"));

        // Totals and currencies start blank and are filled only when an order is selected.
        lblTotal.setText("");
        lblTotal1.setText("");
        lblCurrency.setText("");
        lblCurrency1.setText("");
        // The first link stays hidden until a selected order has an attachment.
        lblPolink.setVisible(false);
        // The list is bound before any load runs, so it shows loadMine's results as soon as that
        // method refills the same list.
        list.setItems(purchaseOrderDataList.getOriginalList());

        // Fills the first tab's detail pane from the newly selected order, replacing everything
        // the previous selection set.
        list.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PurchaseOrder>() {
            @Override
            public void changed(ObservableValue<? extends PurchaseOrder> observable, PurchaseOrder oldValue, PurchaseOrder newValue) {

                // A null selection, such as the one left when a reload clears the list, changes
                // nothing here; the loaders clear the detail pane themselves.
                if (newValue != null) {

                    // The loaders store "" for a missing attachment, so isEmpty can be called here
                    // without a null check.
                    if (newValue.attachmentLinkProperty().get().isEmpty()) {
                        lblPolink.setVisible(false);
                    } else {
                        // The link's target is kept in its tooltip text, where the link's action
                        // handler reads it back.
                        lblPolink.setTooltip(new Tooltip(newValue.attachmentLinkProperty().get()));
                        lblPolink.setVisible(true);
                    }
                    // The table is bound to the order's own item list.
                    table.setItems(newValue.getItems());
                    // The comment box shows the create comment, which both loaders take from the
                    // JSON "Comment" field.
                    approvalComment.setText(newValue.getCreateComment());
                    vbHistory.getChildren().clear();
                    // History rows are rebuilt from scratch on each selection.
                    newValue.getHistories().forEach(v -> vbHistory.getChildren().add(new PurchaseOrderHistory(santa, v)));
                    // Close stage takes precedence over edit stage, and both over the normal
                    // stage. getCurrentStage and getStatus show only when both are empty.
                    if (newValue.CurrentCloseStage.isEmpty() && newValue.CurrentEditStage.isEmpty()) {
                        lblCurrStage.setText(newValue.getCurrentStage());
                        lblStatus.setText(newValue.getStatus());
                    } else if (!newValue.CurrentCloseStage.isEmpty()) {
                        // A set close stage wins even when an edit stage is also set. Example:
                        // close stage and edit stage both filled shows the close stage and close
                        // status.
                        lblCurrStage.setText(newValue.CurrentCloseStage);
                        lblStatus.setText(newValue.CurrentCloseStatus);
                    } else if (!newValue.CurrentEditStage.isEmpty()) {
                        // Reached only when the close stage is empty and the edit stage is not, so
                        // the edit stage and edit status show.
                        lblCurrStage.setText(newValue.CurrentEditStage);
                        lblStatus.setText(newValue.CurrentEditStatus);
                    }
                    
                    lblCurrency.setText(newValue.getCurrency());
                    // Lines are renumbered and the total recalculated on every selection, before
                    // the total label reads the amount.
                    newValue.resetNumbering();
                    newValue.recalculateTotal();
                    lblTotal.setText(General.formatDecimalToMoneyString(newValue.getTotalAmount()));
                }
            }
        });
        // Fills the second tab's detail pane from list1's selection, following the same steps as
        // the first tab.
        this.list1.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PurchaseOrder>() {
            @Override

            public void changed(ObservableValue<? extends PurchaseOrder> observable, PurchaseOrder oldValue, PurchaseOrder newValue) {
                // A null selection leaves the second detail pane as it is; loadAll clears it on
                // reload.
                if (newValue != null) {

                    // The attachment link check mirrors the first tab. An empty link, which the
                    // loaders store for a JSON null, keeps it hidden.
                    if (newValue.attachmentLinkProperty().get().isEmpty()) {
                        lblPolink1.setVisible(false);
                    } else {
                        lblPolink1.setTooltip(new Tooltip(newValue.attachmentLinkProperty().get()));
                        lblPolink1.setVisible(true);
                    }
                    // The second table shows the selected order's line items.
                    table1.setItems(newValue.getItems());
                    approvalComment1.setText(newValue.getCreateComment());

                    // History rows for the second tab are rebuilt from scratch on each selection,
                    // as in the first tab.
                    vbHistory1.getChildren().clear();
                    newValue.getHistories().forEach(v -> vbHistory1.getChildren().add(new PurchaseOrderHistory(santa, v)));
                    // Same precedence as the first tab: close stage, then edit stage, then the
                    // normal stage and status.
                    if (newValue.CurrentCloseStage.isEmpty() && newValue.CurrentEditStage.isEmpty()) {
                        lblCurrStage1.setText(newValue.getCurrentStage());
                        lblStatus1.setText(newValue.getStatus());
                    } else if (!newValue.CurrentCloseStage.isEmpty()) {
                        // As in the first tab, a set close stage wins over any edit stage.
                        lblCurrStage1.setText(newValue.CurrentCloseStage);
                        lblStatus1.setText(newValue.CurrentCloseStatus);
                    } else if (!newValue.CurrentEditStage.isEmpty()) {
                        lblCurrStage1.setText(newValue.CurrentEditStage);
                        lblStatus1.setText(newValue.CurrentEditStatus);
                    }
                    // Currency, renumbering, recalculation and the total label follow the same
                    // order as in the first tab.
                    lblCurrency1.setText(newValue.getCurrency());
                    newValue.resetNumbering();
                    newValue.recalculateTotal();
                    lblTotal1.setText(General.formatDecimalToMoneyString(newValue.getTotalAmount()));
                }
            }
        });

        // Draws each first-list row as the order code on the left and a right-hand group of icons
        // and buttons.
        list.setCellFactory(new Callback<ListView<PurchaseOrder>, ListCell<PurchaseOrder>>() {
            @Override
            public ListCell<PurchaseOrder> call(ListView<PurchaseOrder> param) {
                // One tooltip per cell, reused on every update. Its text is the order's sync
                // error, which is empty when there is none.
                final Tooltip tooltip = new Tooltip();
                // The cell is created once per visible row and reused as the list scrolls;
                // updateItem rebuilds its whole graphic every time.
                ListCell<PurchaseOrder> cell = new ListCell<PurchaseOrder>() {
                    @Override
                    public void updateItem(PurchaseOrder po, boolean empty) {
                        // Calling super first keeps the cell's item and empty flag in step with
                        // the list before the row is drawn.
                        super.updateItem(po, empty);
                        // An empty row must drop its old graphic, otherwise a recycled cell would
                        // still show a previous order.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {

                            // The row shows only its graphic, so the text stays null.
                            setText(null);

                            // A new label, new buttons and freshly loaded images are made on each
                            // update; nothing carries over from the cell's previous order.
                            Label code = new Label();

                            code.setText(po.getCode());
                            // Wrapping the label in its own HBox lets it be aligned to the bottom
                            // left within the row.
                            HBox bLabel = new HBox(code);

                            // A non-empty sync error marks the code in red.
                            if (!(po.syncErrorProperty().get()).isEmpty()) {
                                code.setTextFill(Color.web("#FF0000"));
                            }
                            bLabel.setAlignment(Pos.BOTTOM_LEFT);
                            // The status icon starts as the pending image and is replaced for
                            // known statuses. PO Raised shows the edited image when an edit stage
                            // is set and the plain raised image otherwise. Declined, closed and
                            // cancelled orders get red glyphs; any other status keeps the pending
                            // image.
                            JFXButton appRelea = new JFXButton();
                            appRelea.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/likependind.png")));

                            // The two PO Raised tests have opposite edit-stage conditions, so at
                            // most one applies. Example: PO Raised with an empty edit stage sets
                            // the raised image here; the chain below then matches nothing and
                            // leaves it.
                            if (po.getStatus().equals("PO Raised") && po.CurrentEditStage.isEmpty()) {
                                appRelea.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/poRaised_s.png")));
                            }
                            // Example: a Declined order skips both PO Raised tests and gets the
                            // thumbs-down glyph. A status not named in this chain keeps the
                            // pending image.
                            if (po.getStatus().equals("PO Raised") && !po.CurrentEditStage.isEmpty()) {
                                appRelea.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/poRaisedEdited_s.png")));
                            } else if (po.getStatus().equals("Declined")) {
                                appRelea.setGraphic(fontAwesome.create(FontAwesome.Glyph.THUMBS_ALT_DOWN).color(Color.web("#FF0000")).size(18));
                            } else if (po.getStatus().equals("PO Closed")) {
                                appRelea.setGraphic(fontAwesome.create(FontAwesome.Glyph.LOCK).color(Color.web("#FF0000")).size(18));
                            } else if (po.getStatus().equals("PO Cancelled")) {
                                appRelea.setGraphic(fontAwesome.create(FontAwesome.Glyph.CLOSE).color(Color.web("#FF0000")).size(18));
                            }

                            // Print button for this one order. It is added only in the raised
                            // layout below.
                            JFXButton print = new JFXButton();
                            print.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/printer.png")));

                            // Opens the report for this row's order alone. Clicking the overlay
                            // does not close it, and exceptions are only logged.
                            print.setOnAction((event) -> {
                                try {
                                    JFXDialog dialog = new JFXDialog();

                                    // The dialog is shown inside stackPane, above the list.
                                    dialog.setDialogContainer(stackPane);
                                    // ReportPane receives this row's order alone, while the
                                    // toolbar print button passes the whole list.
                                    dialog.setContent(new ReportPane(santa, dialog, po));
                                    dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                                    dialog.setOverlayClose(false);
                                    dialog.show();

                                } catch (Exception ex) {
                                    Logger.getLogger(PurchaseOrderPaneViewerPane.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            });

                            // Both icon buttons are fixed at 25 by 25 pixels so the rows line up.
                            print.setPrefSize(25, 25);
                            appRelea.setPrefSize(25, 25);

                            // Button for this order's delivery notes. It is added only when the
                            // order has at least one.
                            JFXButton viewPdn = new JFXButton();
                            viewPdn.setOnAction((event) -> {

                                // purchaseOrder is set to this row's order before the dialog is
                                // built from this pane, so the row's order is used rather than the
                                // list selection.
                                purchaseOrder = po;
                                // The dialog goes into the dialog field here, while the print
                                // dialog above stays in a local variable.
                                dialog = new JFXDialog(stackPane, new PDNViewDialog(PurchaseOrderPaneViewerPane.this), JFXDialog.DialogTransition.CENTER);
                                dialog.setOverlayClose(false);
                                dialog.show();
                            });
                            // Both eye buttons use the same glyph and differ only by colour and
                            // tooltip.
                            viewPdn.setTooltip(new Tooltip("View Inbound(s)"));
                            viewPdn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.web("#00A86B")).size(18));

                            // Button for this order's edit histories. It is added only when the
                            // order has at least one.
                            JFXButton viewPOHistory = new JFXButton();
                            viewPOHistory.setOnAction((event) -> {

                                // purchaseOrder is set to this row's order before the history
                                // dialog is built from this pane.
                                purchaseOrder = po;
                                // Same dialog pattern as the inbound button, with POHistoryView as
                                // its content.
                                dialog = new JFXDialog(stackPane, new POHistoryView(PurchaseOrderPaneViewerPane.this), JFXDialog.DialogTransition.CENTER);
                                dialog.setOverlayClose(false);
                                dialog.show();
                            });
                            viewPOHistory.setTooltip(new Tooltip("View PO History"));
                            viewPOHistory.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.web("#00FF00")).size(18));

                            // root is the row's outer box, with 5 pixels of padding on every side.
                            HBox root = new HBox();
                            root.setPadding(new Insets(5, 5, 5, 5));
                            // Buttons in the right group sit 10 pixels apart.
                            HBox hBoxRight = new HBox(10);

                            // The code label never shrinks below its preferred size, so the code
                            // stays whole in a narrow row; the spacer keeps at least a 10-pixel
                            // gap.
                            code.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);

                            Pane spacer = new Pane();
                            // The spacer takes all spare width, pushing whatever follows it to the
                            // right edge.
                            HBox.setHgrow(spacer, Priority.ALWAYS);
                            spacer.setMinSize(10, 1);
                            // Only a raised order without a sync error shows the print and view
                            // buttons; every other row shows just its status icon.
                            if (po.getStatus().equals("PO Raised") && po.syncErrorProperty().get().isEmpty()) {
                                // bLabel and spacer are added here and then added again to root
                                // below. A JavaFX node has only one parent, so the second add
                                // moves them out, and hBoxRight ends up holding only the buttons,
                                // pushed right by the growing spacer.
                                hBoxRight.getChildren().addAll(bLabel, spacer, print);
                                // Example: a raised order with two delivery notes and no edit
                                // history shows print, the inbound button and the status icon, in
                                // that order.
                                if (!po.getDeleveryNotes().isEmpty()) {
                                    hBoxRight.getChildren().add(viewPdn);
                                }
                                if (!po.getPOHistory().isEmpty()) {
                                    hBoxRight.getChildren().add(viewPOHistory);
                                }
                                // The status icon always comes last in the right group.
                                hBoxRight.getChildren().add(appRelea);

                                root.getChildren().addAll(bLabel, spacer, hBoxRight);
                            } else {
                                // All other rows show only the code, the spacer and the status
                                // icon.
                                root.getChildren().addAll(bLabel, spacer, appRelea);
                            }

                            // The shared tooltip's text is replaced on every update, so it always
                            // matches the order the cell shows now.
                            tooltip.setText(po.syncErrorProperty().get());
                            setTooltip(tooltip);
                            setGraphic(root);
                        }
                    }
                };
                return cell;
            }
        });

        // A double-click on the first list opens the approval edit dialog for the selected order.
        list.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // Only the primary button counts; a double-click with the right or middle button
                // does nothing.
                if (
                        event.getButton()
                        .equals(MouseButton.PRIMARY)) {
                    // The count must equal 2 exactly. The second click opens the dialog, and a
                    // third click in the same burst reports 3 and opens no second one.
                    if (event.getClickCount()
                        == 2) {

                        // Only a double-click on a Label opens the edit dialog, so clicks on
                        // buttons or empty row space do nothing. The order comes from the list
                        // selection, which the first click has already set.
                        if (event.getTarget() instanceof javafx.scene.control.Label) {

                            // The selected order goes into purchaseOrder before the dialog is
                            // built from this pane.
                            purchaseOrder = list.getSelectionModel().getSelectedItem();
                            // Held in the dialog field, like the dialogs opened by the row
                            // buttons.
                            dialog = new JFXDialog(stackPane, new PurchaseOrderApprovalEditDialog(PurchaseOrderPaneViewerPane.this), JFXDialog.DialogTransition.CENTER);
                            dialog.setOverlayClose(

                                    false);
                            dialog.show();
                        }
                    }
                }
            }
        });
        // Row layout for the second list, built the same way as the first list's.
        list1.setCellFactory(

                new Callback<ListView<PurchaseOrder>, ListCell<PurchaseOrder>>() {
                    @Override
                    public ListCell<PurchaseOrder> call(ListView<PurchaseOrder> param) {
                        final Tooltip tooltip = new Tooltip();
                        // As in the first list, the cell is reused and its graphic is rebuilt on
                        // every update.
                        ListCell<PurchaseOrder> cell = new ListCell<PurchaseOrder>() {

                            @Override
                            public void updateItem(PurchaseOrder po, boolean empty
                                    ) {
                                super.updateItem(po, empty);
                                // Empty rows drop their graphic so a recycled cell shows no
                                // earlier order.
                                if (empty) {
                                    setText(null);
                                    setGraphic(null);
                                } else {

                                    setText(null);

                                    Label code = new Label();

                                    code.setText(po.getCode());
                                    HBox bLabel = new HBox(code);

                                    if (!(po.syncErrorProperty().get()).isEmpty()) {
                                        code.setTextFill(Color.web("#FF0000"));
                                    }
                                    bLabel.setAlignment(Pos.BOTTOM_LEFT);
                                    // Same status-icon rules as the first list: pending by
                                    // default, raised or raised-edited for PO Raised, and red
                                    // glyphs for declined, closed and cancelled orders.
                                    JFXButton appRelea = new JFXButton();
                                    appRelea.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/likependind.png")));

                                    // Same two PO Raised tests as the first list: the raised image
                                    // with no edit stage, the edited image when one is set.
                                    if (po.getStatus().equals("PO Raised") && po.CurrentEditStage.isEmpty()) {
                                        appRelea.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/poRaised_s.png")));
                                    }
                                    if (po.getStatus().equals("PO Raised") && !po.CurrentEditStage.isEmpty()) {
                                        appRelea.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/poRaisedEdited_s.png")));
                                    } else if (po.getStatus().equals("Declined")) {
                                        appRelea.setGraphic(fontAwesome.create(FontAwesome.Glyph.THUMBS_ALT_DOWN).color(Color.web("#FF0000")).size(18));
                                    } else if (po.getStatus().equals("PO Closed")) {
                                        appRelea.setGraphic(fontAwesome.create(FontAwesome.Glyph.LOCK).color(Color.web("#FF0000")).size(18));
                                    } else if (po.getStatus().equals("PO Cancelled")) {
                                        appRelea.setGraphic(fontAwesome.create(FontAwesome.Glyph.CLOSE).color(Color.web("#FF0000")).size(18));
                                    }

                                    // Print button for this row's order alone, added only in the
                                    // raised layout.
                                    JFXButton print = new JFXButton();
                                    print.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/printer.png")));

                                    print.setOnAction((event) -> {
                                        try {
                                            JFXDialog dialog = new JFXDialog();

                                            dialog.setDialogContainer(stackPane);
                                            // ReportPane receives only this row's order.
                                            dialog.setContent(new ReportPane(santa, dialog, po));
                                            dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                                            dialog.setOverlayClose(false);
                                            dialog.show();

                                        } catch (Exception ex) {
                                            Logger.getLogger(PurchaseOrderPaneViewerPane.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    });

                                    print.setPrefSize(25, 25);
                                    appRelea.setPrefSize(25, 25);

                                    // Inbound button, added only when the order has delivery
                                    // notes.
                                    JFXButton viewPdn = new JFXButton();
                                    viewPdn.setOnAction((event) -> {

                                        // purchaseOrder is set to this row's order before the
                                        // dialog is built from this pane.
                                        purchaseOrder = po;
                                        dialog = new JFXDialog(stackPane, new PDNViewDialog(PurchaseOrderPaneViewerPane.this), JFXDialog.DialogTransition.CENTER);
                                        dialog.setOverlayClose(false);
                                        dialog.show();
                                    });
                                    viewPdn.setTooltip(new Tooltip("View Inbound(s)"));
                                    viewPdn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.web("#00A86B")).size(18));

                                    // History button, added only when the order has edit
                                    // histories.
                                    JFXButton viewPOHistory = new JFXButton();
                                    viewPOHistory.setOnAction((event) -> {

                                        // purchaseOrder is set to this row's order before the
                                        // history dialog is built from this pane.
                                        purchaseOrder = po;
                                        dialog = new JFXDialog(stackPane, new POHistoryView(PurchaseOrderPaneViewerPane.this), JFXDialog.DialogTransition.CENTER);
                                        dialog.setOverlayClose(false);
                                        dialog.show();
                                    });
                                    viewPOHistory.setTooltip(new Tooltip("View PO History"));
                                    viewPOHistory.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.web("#00FF00")).size(18));

                                    HBox root = new HBox();
                                    root.setPadding(new Insets(5, 5, 5, 5));
                                    HBox hBoxRight = new HBox(10);

                                    // The code label keeps at least its preferred size, so a
                                    // narrow row never cuts the code short.
                                    code.setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);

                                    Pane spacer = new Pane();
                                    HBox.setHgrow(spacer, Priority.ALWAYS);
                                    spacer.setMinSize(10, 1);
                                    // Only a raised order without a sync error gets the print and
                                    // view buttons; other rows show just the status icon.
                                    if (po.getStatus().equals("PO Raised") && po.syncErrorProperty().get().isEmpty()) {
                                        // bLabel and spacer are added here and then added again to
                                        // root below. A JavaFX node has only one parent, so the
                                        // second add moves them out, and hBoxRight keeps only the
                                        // buttons.
                                        hBoxRight.getChildren().addAll(bLabel, spacer, print);
                                        // Example: a raised order with no delivery notes skips
                                        // this button and goes straight to the history check.
                                        if (!po.getDeleveryNotes().isEmpty()) {
                                            hBoxRight.getChildren().add(viewPdn);
                                        }
                                        if (!po.getPOHistory().isEmpty()) {
                                            hBoxRight.getChildren().add(viewPOHistory);
                                        }
                                        hBoxRight.getChildren().add(appRelea);

                                        root.getChildren().addAll(bLabel, spacer, hBoxRight);
                                    } else {
                                        // All other rows show only the code, the spacer and the
                                        // status icon.
                                        root.getChildren().addAll(bLabel, spacer, appRelea);
                                    }

                                    // The tooltip text follows the current order's sync error on
                                    // every update.
                                    tooltip.setText(po.syncErrorProperty().get());
                                    setTooltip(tooltip);

                                    setGraphic(root);
                                }
                            }
                        };

                        return cell;
                    }
                }
        );
        // A double-click on the second list is handled the same way as on the first.
        list1.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                if (
                        event.getButton()
                        .equals(MouseButton.PRIMARY)) {
                    if (event.getClickCount()
                        == 2) {

                        // Only a double-click on a Label opens the edit dialog, using the order
                        // that the first click selected.
                        if (event.getTarget() instanceof javafx.scene.control.Label) {

                            // Takes the order from list1's selection, which the first click of the
                            // double-click has set.
                            purchaseOrder = list1.getSelectionModel().getSelectedItem();
                            // The edit dialog is built from this pane after purchaseOrder is set,
                            // as in the first list.
                            dialog = new JFXDialog(stackPane, new PurchaseOrderApprovalEditDialog(PurchaseOrderPaneViewerPane.this), JFXDialog.DialogTransition.CENTER);
                            dialog.setOverlayClose(

                                    false);
                            dialog.show();
                        }
                    }
                }
            }
        });

        // Reload icon for the first tab, drawn as a white glyph.
        btnReload.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH).color(Color.WHITE
        ).size(15));

        btnReload.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Reload reruns the same query as the search button, with the current dates.
                loadMine();
            }
        });
        // Cost-centre cell for the first table. The cell ignores the item value it is given and
        // reads the row's line object instead.
        Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryCostCenter = new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
            @Override
            public TableCell call(final TableColumn<PurchaseLineItem, String> param) {
                final TableCell<PurchaseLineItem, String> cell = new TableCell<PurchaseLineItem, String>() {

                    // One label per cell, reused by every update of that cell.
                    final Label label = new Label();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // getIndex is the row this cell shows now, so the line at that index
                            // in the table's items supplies the code.
                            PurchaseLineItem req = getTableView().getItems().get(getIndex());
                            // The loaders store "" for a missing cost centre, so isEmpty is
                            // reached without a null check.
                            if (!req.getCostCenter().isEmpty()) {
                                // Shows the cost centre's display text, found by key in the list
                                // read at construction. An empty code skips the lookup. A code
                                // missing from the list makes get() throw inside updateItem. The
                                // row object is taken from the table by index, not from the cell's
                                // item value.
                                label.setText(costcenters.stream().filter(x -> x.getKey().equals(req.getCostCenter())).findAny().get().getData());
                            } else {
                                label.setText("");
                            }
                            // The label is the graphic and the text stays null, so only the
                            // looked-up text shows, centred in the cell.
                            setGraphic(label);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };

                return cell;
            }
        };
        // Replaces the default cell. The value factory still supplies the cell's item, which this
        // cell leaves unused.
        colCostCenter.setCellFactory(cellFactoryCostCenter);

        // Tax-code cell for the first table, following the same pattern as the cost-centre cell.
        Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryTax = new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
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
                            // The row's line is taken by index, as in the cost-centre cell.
                            PurchaseLineItem req = getTableView().getItems().get(getIndex());
                            // A line with no tax code shows an empty label instead of a lookup
                            // result.
                            if (!req.getTaxCode().isEmpty()) {
                                // Shows the tax code's display text, found by key in taxCodes. An
                                // empty code skips the lookup; a code missing from the list makes
                                // get() throw.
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
        // The tax column of the first table now shows display text instead of codes.
        colTaxCode.setCellFactory(cellFactoryTax);

        // Cost-centre cell for the second table, reading table1's rows.
        Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryCostCenter1 = new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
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
                            // The line comes from table1's items at this cell's index.
                            PurchaseLineItem req = getTableView().getItems().get(getIndex());
                            if (!req.getCostCenter().isEmpty()) {
                                // Same cost-centre lookup as the first tab's column, for table1.
                                label.setText(costcenters.stream().filter(x -> x.getKey().equals(req.getCostCenter())).findAny().get().getData());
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
        // The second table's cost-centre column now shows display text.
        colCostCenter1.setCellFactory(cellFactoryCostCenter1);

        // Tax-code cell for the second table.
        Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryTax1 = new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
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
                            // The line comes from table1's items at this cell's index.
                            PurchaseLineItem req = getTableView().getItems().get(getIndex());
                            if (!req.getTaxCode().isEmpty()) {
                                // Same tax-code lookup as the first tab's column, for table1.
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
        // The second table's tax column now shows display text.
        colTaxCode1.setCellFactory(cellFactoryTax1);

        // Price cell for the first table. Its item is the Number supplied by the price value
        // factory.
        colPrice.setCellFactory(

                col -> {
                    return
                    new TableCell<PurchaseLineItem, Number>() {
                        @Override
                        public void updateItem(Number price, boolean empty) {
                            super.updateItem(price, empty);
                            // Empty rows get no text, so recycled cells do not keep an old price.
                            if (empty) {
                                setText(null);
                            } else if (
                                    price
                                    != null) {
                                // Prices are shown as money text instead of raw doubles.
                                this.setText(General.formatDecimalToMoneyString(price.doubleValue()));
                            }

                        }
                    };
                }
        );

        // Price cell for the second table, the same as the first.
        colPrice1.setCellFactory(
                col -> {
                    return
                    new TableCell<PurchaseLineItem, Number>() {
                        @Override
                        public void updateItem(Number price, boolean empty) {
                            super.updateItem(price, empty);
                            if (empty) {
                                setText(null);
                            } else if (
                                    price
                                    != null) {
                                this.setText(General.formatDecimalToMoneyString(price.doubleValue()));
                            }
                        }
                    };
                }
        );

        // Reload icon for the second tab.
        btnReload1.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH)
                .color(Color.WHITE).size(15));

        // Both export buttons share the tooltip and the spreadsheet glyph.
        btnExptExcel1.setTooltip(new Tooltip("Export PO to Excel"));
        btnExptExcel1.setGraphic(fontAwesome.create(FontAwesome.Glyph.FILE_EXCEL_ALT)
                .color(Color.web("#7D3C98")).size(18));

        btnExptExcel.setTooltip(new Tooltip("Export PO to Excel"));
        btnExptExcel.setGraphic(fontAwesome.create(FontAwesome.Glyph.FILE_EXCEL_ALT)
                .color(Color.web("#7D3C98")).size(18));

        btnReload1.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void
                    handle(ActionEvent event
                    ) {
                // Reload reruns loadAll with the current search text, approval and dates.
                loadAll();

            }
        });

        // Reacts to tab switches so the second tab can load on demand.
        this.tabPane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
            @Override
            public void changed(ObservableValue<? extends Tab> observable, Tab oldValue, Tab newValue) {
                // The all tab is loaded lazily: the first switch to any tab other than tabMine
                // fetches it. Later switches keep the current list until reload or search. If a
                // load leaves the list empty, the next switch fetches again.
                if (!tabMine.equals(newValue)) {

                    if (purchaseOrderDataListAll.getOriginalList().isEmpty()) {
                        loadAll();
                    }

                }
            }
        });

        // The first tab starts loading as soon as the pane is built, and its overlay appears on
        // stackPane at once.
        loadMine();
        // Print icons for both tabs.
        btnPrint.setGraphic(fontAwesome.create(FontAwesome.Glyph.PRINT).color(Color.WHITE).size(18));
        btnPrint1.setGraphic(fontAwesome.create(FontAwesome.Glyph.PRINT).color(Color.WHITE).size(18));
        btnPrint.setOnAction((event) -> {
            // Printing does nothing when the list is empty; otherwise ReportPane receives every
            // order currently loaded in this tab.
            if (!purchaseOrderDataList.getOriginalList().isEmpty()) {
                try {
                    JFXDialog dialog = new JFXDialog();

                    dialog.setDialogContainer(stackPane);
                    // The report receives the list itself, as the last loadMine left it.
                    dialog.setContent(new ReportPane(santa, dialog, purchaseOrderDataList.getOriginalList()));
                    dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                    dialog.setOverlayClose(false);
                    dialog.show();

                } catch (Exception ex) {
                    Logger.getLogger(PurchaseOrderPaneViewerPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        btnPrint1.setOnAction((event) -> {
            // Printing does nothing when the all list is empty; otherwise every loaded order goes
            // to the report.
            if (!purchaseOrderDataListAll.getOriginalList().isEmpty()) {
                try {
                    JFXDialog dialog = new JFXDialog();

                    dialog.setDialogContainer(stackPane);
                    // The report receives the second tab's list as the last loadAll left it.
                    dialog.setContent(new ReportPane(santa, dialog, purchaseOrderDataListAll.getOriginalList()));
                    dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                    dialog.setOverlayClose(false);
                    dialog.show();

                } catch (Exception ex) {
                    Logger.getLogger(PurchaseOrderPaneViewerPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        // Search and reload both call loadMine, so they behave the same way.
        btnSearch.setOnAction((event) -> {
            loadMine();
        });
        // On the second tab, search and reload both call loadAll.
        btnSearch1.setOnAction((event) -> {
            loadAll();
        });
        
        // Builds the spreadsheet from the orders in list1 at the moment of the click.
        btnExptExcel1.setOnAction((event) -> {
            // Headers and value rows are collected in this object, which writeToExcel then
            // receives.
            ExcelReportObject excelReportObject = new ExcelReportObject();
            
            // One row per line item, with the order's code, supplier and creation date repeated on
            // each row. The columns follow the headers in order, and an order with no lines adds
            // no rows. Example: orders with 3 and 2 lines give 5 rows.
            excelReportObject.getHeaders().addAll(Arrays.asList("PO Code", "Supplier Name", "Date Created", "Item Name", "Item Code", "Qty", "Price", "Tax Amount"));
            
            // list1's items are purchaseOrderDataListAll's list once loadAll has run. Before that
            // they are empty, so only the headers are added.
            this.list1.getItems().forEach(x -> {
            	for(PurchaseLineItem item: x.getItems()) {
	            	// A new row list per line, holding eight strings in the same order as the
	            	// headers.
	            	List<String> lst = new ArrayList<String>();
	                // Numbers are written with Integer.toString and Double.toString, not money
	                // formatting. Example: a price of 1500.5 gives "1500.5", and 20000000.0 gives
	                // "2.0E7".
	                lst.addAll(Arrays.asList(x.getCode(), x.getSupplierName(), new SimpleDateFormat("dd-MM-yyyy").format(x.getDateCreated()), item.getItemName(), item.getItemCode(), Integer.toString(item.getQuantity()), Double.toString(item.getPrice()), Double.toString(item.taxProperty().get())));
	                excelReportObject.getValues().add(lst);
                }
            
            }
            );
            
            // The notification appears only when writeToExcel reports success; a cancelled or
            // failed write shows nothing here.
            if(General.writeToExcel(app.stage, excelReportObject)) {
            	mainPage.showNotification(NotificationType.Success, "P.O Exported", this);
            }
        });
        
        btnExptExcel.setOnAction((event) -> {
            ExcelReportObject excelReportObject = new ExcelReportObject();
            
            // Same export as the all tab, taken from the first tab's list: one row per line item,
            // with the order's fields repeated.
            excelReportObject.getHeaders().addAll(Arrays.asList("PO Code", "Supplier Name", "Date Created", "Item Name", "Item Code", "Qty", "Price", "Tax Amount"));
            
            // Rows come from the first list, whose items are purchaseOrderDataList's list.
            this.list.getItems().forEach(x -> {
            	for(PurchaseLineItem item: x.getItems()) {
	            	List<String> lst = new ArrayList<String>();
	                // The creation date is written with dd-MM-yyyy, unlike the year-first patterns
	                // sent to and read from the server.
	                lst.addAll(Arrays.asList(x.getCode(), x.getSupplierName(), new SimpleDateFormat("dd-MM-yyyy").format(x.getDateCreated()), item.getItemName(), item.getItemCode(), Integer.toString(item.getQuantity()), Double.toString(item.getPrice()), Double.toString(item.taxProperty().get())));
	                excelReportObject.getValues().add(lst);
                }
            
            }
            );
            
            // The notification appears only when the write reports success.
            if(General.writeToExcel(app.stage, excelReportObject)) {
            	mainPage.showNotification(NotificationType.Success, "P.O Exported", this);
            }
        });
    }

    /**
     * Fetches the current user's orders for the first tab's date range and replaces the first list
     * and its detail pane. The request and parsing run on a Service thread, and the results are
     * applied on the FX thread.
     */
    void loadMine() {
        // A progress of -1 makes the bar indeterminate. The bar is bound to the service's
        // progress, and the task never calls updateProgress, so it keeps running until the overlay
        // is removed.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(
                -1.0f);
        // The bar sits alone in a centred VBox laid over the stack pane's content.
        VBox box = new VBox(progressIndicator);
        box.setAlignment(

                Pos.CENTER);
        progressContainer = box;
        // Adding the overlay touches the scene, so this code must run on the FX thread. The
        // constructor and button handlers call it from there.
        stackPane.getChildren().
                add(box);
        // The request and parsing run in a Service task off the FX thread; every UI change below
        // goes through Platform.runLater.
        Service service = new Service() {
            @Override
            protected Task createTask() {
                // start() calls createTask, and the task's call method then runs on a background
                // thread.
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        // Everything from the request to the final runLater is inside one try, so
                        // any failure becomes an error notification.
                        try {

                            // Connect and socket timeouts come from Santa; the wait for a pooled
                            // connection also uses the socket timeout.
                            final String url = santa.syncSetting.getBEURL() + "RPurchaseOrder/GetPurchaseRequests";
                            HttpGet httpGet = new HttpGet(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();

                            httpGet.setHeader("Content-type", "application/json");

                            List<NameValuePair> listParam = new ArrayList<>();
                            // This tab always sends the current user's name as searchString.
                            // tbSearch and cmbApproval only feed loadAll.
                            listParam.add(new BasicNameValuePair("searchString", currentUser.getUserName()));
                            // SimpleDateFormat keeps mutable state, so each call makes its own
                            // instance instead of sharing one.
                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The picked days become a full-day range: 00:00:00 on the from day to
                            // 23:59:59 on the to day. The Date round trip and SimpleDateFormat
                            // both use the system default zone, so the strings equal the local
                            // wall time. Example: picking day D for both gives "D 00:00:00" and "D
                            // 23:59:59".
                            LocalDateTime Strtdatetime = LocalDate.of(from.getValue().getYear(), from.getValue().getMonth().getValue(), from.getValue().getDayOfMonth()).atTime(0, 0, 0);
                            // A cleared picker returns null, the getValue() chain throws, and the
                            // catch reports the error before any request is sent.
                            LocalDateTime Enddatetime = LocalDate.of(to.getValue().getYear(), to.getValue().getMonth().getValue(), to.getValue().getDayOfMonth()).atTime(23, 59, 59);
                            String fromDt = format.format(Date.from(Strtdatetime.atZone(ZoneId.systemDefault()).toInstant()));
                            String toDt = format.format(Date.from(Enddatetime.atZone(ZoneId.systemDefault()).toInstant()));
                            // The two strings are sent as the startDate and endDate query
                            // parameters.
                            listParam.add(new BasicNameValuePair("startDate", fromDt));
                            listParam.add(new BasicNameValuePair("endDate", toDt));

                            // One client per load. The error branch closes it, and the success
                            // branch shuts down its connection manager.
                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();

                            // The parameters go into the query string, and URIBuilder encodes the
                            // spaces and colons in the date strings.
                            URI uri = new URIBuilder(httpGet.getURI()).addParameters(listParam).build();
                            httpGet.setURI(uri);
                            // Timeouts and connection failures throw from execute and end in the
                            // catch.
                            CloseableHttpResponse response = httpClient.execute(httpGet);
                            // Any status other than 200 or 204 counts as failure; the body is read
                            // line by line and shown verbatim as the error notification. A 204
                            // takes the success path below.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                // The error body is read as text and becomes the notification
                                // message.
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();
                                String output;
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output).append("\n");
                                }
                                // Reader, response and client are closed before the notification
                                // is queued.
                                br.close();
                                response.close();
                                httpClient.close();
                                String fullError = stringBuilder.toString();
                                // The overlay removal and the notification run on the FX thread;
                                // the list keeps its previous orders.
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, PurchaseOrderPaneViewerPane.this);
                                });

                            } else {
                                // A response with no entity is read as "[]", which parses to an
                                // empty array and ends in "No Purchase Request Found". Example: a
                                // 204 with no body.
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();

                                String output;
                                System.out.println("Output from Server .... \n");
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output).append("\n");
                                }
                                br.close();
                                // Releases the client's connections on the success path.
                                httpClient.getConnectionManager().shutdown();
                                // Lines are joined with "\n", which the JSON parser skips as
                                // whitespace.
                                String result = stringBuilder.toString();
                                // The body must be a JSON array. An object or an empty body throws
                                // here and ends in the catch.
                                JSONArray ra = new JSONArray(result);

                                // A scratch list filled on this worker thread; the bound list is
                                // touched only later, on the FX thread.
                                PurchaseOrderDataList podl = new PurchaseOrderDataList(da);

                                // An empty array takes the else branch, which clears the tab and
                                // reports that nothing was found.
                                if (ra.length() > 0) {
                                    // Orders keep the order of the response array.
                                    for (int i = 0; i < ra.length(); i++) {
                                        JSONObject jSONObject = ra.getJSONObject(i);
                                        PurchaseOrder po = new PurchaseOrder(da);
                                        // Every scalar field is optional: a JSON null becomes 0,
                                        // "", or false.
                                        po.DocEntry = jSONObject.isNull("DocEntry") ? 0 : jSONObject.getInt("DocEntry");
                                        // The JSON DocNum is stored in the field named DockNum.
                                        po.DockNum = jSONObject.isNull("DocNum") ? 0 : jSONObject.getInt("DocNum");
                                        // The stage and status strings default to "" because the
                                        // list cells and selection listeners call isEmpty on them;
                                        // a null would throw there.
                                        po.CurrentEditStage = jSONObject.isNull("CurrentEditStage") ? "" : jSONObject.getString("CurrentEditStage");
                                        po.CurrentCloseStage = jSONObject.isNull("CurrentCloseStage") ? "" : jSONObject.getString("CurrentCloseStage");
                                        po.CurrentEditStatus = jSONObject.isNull("CurrentEditStatus") ? "" : jSONObject.getString("CurrentEditStatus");
                                        po.CurrentCloseStatus = jSONObject.isNull("CurrentCloseStatus") ? "" : jSONObject.getString("CurrentCloseStatus");
                                        System.out.println(po.getCode() + " Edit Stage is:" + po.CurrentEditStage);
                                        po.BaseDocumentNum = jSONObject.isNull("BaseDocumentNum") ? 0 : jSONObject.getInt("BaseDocumentNum");
                                        po.setSapCode(jSONObject.isNull("SAPCode") ? "" : jSONObject.getString("SAPCode"));
                                        // Comment feeds remark here and the create comment further
                                        // down.
                                        po.approvingUser = jSONObject.isNull("ApprovingUser") ? "" : jSONObject.getString("ApprovingUser");
                                        po.remark = jSONObject.isNull("Comment") ? "" : jSONObject.getString("Comment");
                                        po.setTotal(jSONObject.isNull("DocTotal") ? 0 : jSONObject.getDouble("DocTotal"));
                                        System.out.println(jSONObject.optString("Code") + " " + Double.toString(jSONObject.optDouble("DocTotal")));
                                        // An order with a null Code gets "", which its list row
                                        // then shows as an empty label.
                                        po.setCode(jSONObject.isNull("Code") ? "" : jSONObject.getString("Code"));
                                        // VendorId and VendorName give the supplier code and name.
                                        po.setSupplierCode(jSONObject.isNull("VendorId") ? "" : jSONObject.getString("VendorId"));
                                        po.setSupplierName(jSONObject.isNull("VendorName") ? "" : jSONObject.getString("VendorName"));
                                        // Attachment defaults to "", and an empty value keeps the
                                        // link hidden when the order is selected.
                                        po.attachmentLinkProperty().set(jSONObject.isNull("Attachment") ? "" : jSONObject.getString("Attachment"));
                                        // One parser serves every date of this order, including
                                        // those in its edit histories, delivery notes and approval
                                        // histories.
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        // The pattern has no zone, so the text is read as local
                                        // time in the default zone. parse(String) stops where the
                                        // pattern ends, so trailing fractional seconds are
                                        // ignored.
                                        java.util.Date dt = df.parse(jSONObject.getString("DocDate"));

                                        // A new Date is made from the parsed milliseconds before
                                        // dt is reused.
                                        po.setDateCreated(new java.util.Date(dt.getTime()));
                                        dt = df.parse(jSONObject.getString("DeliveryDate"));
                                        po.setDueDate(new java.util.Date(dt.getTime()));
                                        dt = df.parse(jSONObject.getString("DateApproved"));
                                        po.dateApproved = new java.util.Date(dt.getTime());
                                        po.setCurrency(jSONObject.isNull("Currency") ? "" : jSONObject.getString("Currency"));
                                        // Status drives the row's icon and buttons, which compare
                                        // it with exact strings such as "PO Raised".
                                        po.setStatus(jSONObject.isNull("Status") ? "" : jSONObject.getString("Status"));
                                        po.createCommentProperty().set(jSONObject.isNull("Comment") ? "" : jSONObject.getString("Comment"));
                                        // PurchasingOfficer is stored as the order's createdBy
                                        // value.
                                        po.createdByProperty().set(jSONObject.isNull("PurchasingOfficer") ? "" : jSONObject.getString("PurchasingOfficer"));
                                        po.setParentTemplateDescription(jSONObject.isNull("ApprovalTemplateDescription") ? "" : jSONObject.getString("ApprovalTemplateDescription"));
                                        po.setPurchaseType(jSONObject.isNull("PurchaseType") ? "" : jSONObject.getString("PurchaseType"));
                                        // A non-empty SyncError turns the order's code red,
                                        // becomes the row's tooltip, and hides the print and view
                                        // buttons for that row.
                                        po.syncErrorProperty().set(jSONObject.isNull("SyncError") ? "" : jSONObject.getString("SyncError"));
                                        // The payment-term list is queried again for every order
                                        // in the response.
                                        ObservableList<NameValueObject> paymentTerms = NameValueObject.select(NameValueObjectType.PaymentTerm.name(), da);
                                        // The isNull test comes first, so getString is never
                                        // called on a JSON null.
                                        if (!jSONObject.isNull("PaymentTerm") && !jSONObject.getString("PaymentTerm").isEmpty()) {
                                            String str = jSONObject.getString("PaymentTerm");
                                            // A non-empty payment term code is replaced by its
                                            // display text from the PaymentTerm list. A code that
                                            // is not in that list makes get() throw
                                            // NoSuchElementException, which also ends the whole
                                            // load in the catch. When PaymentTerm is null or
                                            // empty, the order keeps its default.
                                            String paymentType = paymentTerms.stream().filter(c -> c.getKey().equals(str)).findAny().get().getData();
                                            po.setPaymentTerm(paymentType);
                                        }
                                        po.OrderNoProperty().set(jSONObject.isNull("OrderNo") ? "" : jSONObject.getString("OrderNo"));
                                        // This normal stage is shown only when the close and edit
                                        // stages are both empty.
                                        po.setCurrentStage(jSONObject.isNull("CurrentStage") ? "" : jSONObject.getString("CurrentStage"));
                                        // LineItems, EditHistories, DeliveryNotes and histories
                                        // are read with getJSONArray, which throws when a key is
                                        // missing or null. Every date string is also parsed
                                        // without a null check. Either failure ends the whole load
                                        // in the catch at the end, so no order from this response
                                        // is shown.
                                        JSONArray lineArray = jSONObject.getJSONArray("LineItems");
                                        for (int j = 0; j < lineArray.length(); j++) {
                                            JSONObject jsono = lineArray.getJSONObject(j);
                                            PurchaseLineItem purchaseLineItem = new PurchaseLineItem(da);
                                            // Each line points back to the order it belongs to.
                                            purchaseLineItem.setParentPurchase(po);
                                            purchaseLineItem.setLineNumber(jsono.isNull("LineNumber") ? 0 : jsono.getInt("LineNumber"));
                                            purchaseLineItem.setBaseLineNumber(jsono.isNull("BaseLineNumber") ? 0 : jsono.getInt("BaseLineNumber"));
                                            purchaseLineItem.setItemCode(jsono.isNull("ItemCode") ? "" : jsono.getString("ItemCode"));
                                            // getInt truncates a fractional quantity; 2.5 becomes
                                            // 2.
                                            purchaseLineItem.setQuantity(jsono.isNull("Qty") ? 0 : jsono.getInt("Qty"));
                                            purchaseLineItem.setOpenQty(jsono.isNull("OpenQty") ? 0 : jsono.getInt("OpenQty"));
                                            // Price and tax keep their fractional parts as
                                            // doubles.
                                            purchaseLineItem.setPrice(jsono.isNull("UnitPrice") ? 0 : jsono.getDouble("UnitPrice"));
                                            purchaseLineItem.setTax(jsono.isNull("TaxAmount") ? 0 : jsono.getDouble("TaxAmount"));
                                            purchaseLineItem.setCostCenter(jsono.isNull("CostCentre") ? "" : jsono.getString("CostCentre"));
                                            purchaseLineItem.setStoreCode(jsono.isNull("StoreCode") ? "" : jsono.getString("StoreCode"));
                                            purchaseLineItem.setTaxCode(jsono.isNull("TaxCode") ? "" : jsono.getString("TaxCode"));
                                            purchaseLineItem.setItemName(jsono.isNull("ItemName") ? "" : jsono.getString("ItemName"));
                                            purchaseLineItem.setCurrency(jsono.isNull("Currency") ? "" : jsono.getString("Currency"));
                                            purchaseLineItem.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            // A missing Deleted flag reads as false.
                                            purchaseLineItem.setIsDeleted(jsono.isNull("Deleted") ? false : jsono.getBoolean("Deleted"));
                                            purchaseLineItem.setPartNumber(jsono.isNull("PartNumber") ? "" : jsono.getString("PartNumber"));
                                            po.getItems().add(purchaseLineItem);
                                        }

                                        // Each edit history is built as its own PurchaseOrder with
                                        // its own lines and stored under getPOHistory. The row's
                                        // history button appears only when this list is non-empty.
                                        JSONArray requestEditHistoryArray = jSONObject.getJSONArray("EditHistories");
                                        for (int j = 0; j < requestEditHistoryArray.length(); j++) {
                                            JSONObject jsono = requestEditHistoryArray.getJSONObject(j);
                                            // Each edit history is built as a new PurchaseOrder,
                                            // separate from po.
                                            PurchaseOrder poEditHistory = new PurchaseOrder(da);
                                            poEditHistory.setSapCode(jsono.isNull("SAPCode") ? "" : jsono.getString("SAPCode"));
                                            poEditHistory.DocEntry = jsono.isNull("DocEntry") ? 0 : jsono.getInt("DocEntry");
                                            poEditHistory.DockNum = jsono.isNull("DocNum") ? 0 : jsono.getInt("DocNum");
                                            poEditHistory.BaseDocumentNum = jsono.isNull("BaseDocumentNum") ? 0 : jsono.getInt("BaseDocumentNum");
                                            poEditHistory.setTotal(jsono.isNull("DocTotal") ? 0 : jsono.getDouble("DocTotal"));
                                            poEditHistory.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            poEditHistory.setSupplierCode(jsono.isNull("VendorId") ? "" : jsono.getString("VendorId"));
                                            poEditHistory.setSupplierName(jsono.isNull("VendorName") ? "" : jsono.getString("VendorName"));
                                            // dt is reused for every date of this order, and each
                                            // value is turned into a new Date right after parsing.
                                            dt = df.parse(jsono.getString("DocDate"));
                                            poEditHistory.setDateCreated(new java.util.Date(dt.getTime()));
                                            dt = df.parse(jsono.getString("DeliveryDate"));
                                            poEditHistory.setDueDate(new java.util.Date(dt.getTime()));
                                            poEditHistory.setStatus(jsono.isNull("Status") ? "" : jsono.getString("Status"));
                                            poEditHistory.createCommentProperty().set(jsono.isNull("Comment") ? "" : jsono.getString("Comment"));
                                            poEditHistory.createdByProperty().set(jsono.isNull("PurchasingOfficer") ? "" : jsono.getString("PurchasingOfficer"));
                                            poEditHistory.OrderNoProperty().set(jsono.isNull("OrderNo") ? "" : jsono.getString("OrderNo"));
                                            // Edit-history lines read no TaxAmount and no Deleted
                                            // flag, so those keep whatever a new PurchaseLineItem
                                            // holds.
                                            JSONArray lineArrayPdn = jsono.getJSONArray("LineItems");
                                            for (int k = 0; k < lineArrayPdn.length(); k++) {
                                                JSONObject jsonoItem = lineArrayPdn.getJSONObject(k);
                                                PurchaseLineItem purchaseLineItem = new PurchaseLineItem(da);
                                                // These lines point to the history order, not to po.
                                                purchaseLineItem.setParentPurchase(poEditHistory);
                                                purchaseLineItem.setLineNumber(jsonoItem.isNull("LineNumber") ? 0 : jsonoItem.getInt("LineNumber"));
                                                purchaseLineItem.setBaseLineNumber(jsonoItem.isNull("BaseLineNumber") ? 0 : jsonoItem.getInt("BaseLineNumber"));
                                                purchaseLineItem.setItemCode(jsonoItem.isNull("ItemCode") ? "" : jsonoItem.getString("ItemCode"));
                                                purchaseLineItem.setQuantity(jsonoItem.isNull("Qty") ? 0 : jsonoItem.getInt("Qty"));
                                                purchaseLineItem.setOpenQty(jsonoItem.isNull("OpenQty") ? 0 : jsonoItem.getInt("OpenQty"));
                                                purchaseLineItem.setPrice(jsonoItem.isNull("UnitPrice") ? 0 : jsonoItem.getDouble("UnitPrice"));
                                                purchaseLineItem.setCostCenter(jsonoItem.isNull("CostCentre") ? "" : jsonoItem.getString("CostCentre"));
                                                purchaseLineItem.setStoreCode(jsonoItem.isNull("StoreCode") ? "" : jsonoItem.getString("StoreCode"));
                                                purchaseLineItem.setTaxCode(jsonoItem.isNull("TaxCode") ? "" : jsonoItem.getString("TaxCode"));
                                                purchaseLineItem.setItemName(jsonoItem.isNull("ItemName") ? "" : jsonoItem.getString("ItemName"));
                                                purchaseLineItem.setCurrency(jsonoItem.isNull("Currency") ? "" : jsonoItem.getString("Currency"));
                                                purchaseLineItem.setCode(jsonoItem.isNull("Code") ? "" : jsonoItem.getString("Code"));
                                                purchaseLineItem.setPartNumber(jsonoItem.isNull("PartNumber") ? "" : jsonoItem.getString("PartNumber"));
                                                poEditHistory.getItems().add(purchaseLineItem);
                                            }
                                            po.getPOHistory().add(poEditHistory);
                                        }

                                        // Delivery notes go to getDeleveryNotes. The row's inbound
                                        // button appears only when this list is non-empty.
                                        JSONArray deliveryNotesArray = jSONObject.getJSONArray("DeliveryNotes");
                                        for (int j = 0; j < deliveryNotesArray.length(); j++) {
                                            JSONObject jsono = deliveryNotesArray.getJSONObject(j);
                                            // Each delivery note is its own PurchaseDeliveryNote,
                                            // filled from the same field names as an order.
                                            PurchaseDeliveryNote purchaseDeliveryNote = new PurchaseDeliveryNote(da);
                                            purchaseDeliveryNote.setSapCode(jsono.isNull("SAPCode") ? "" : jsono.getString("SAPCode"));
                                            purchaseDeliveryNote.DocEntry = jsono.isNull("DocEntry") ? 0 : jsono.getInt("DocEntry");
                                            purchaseDeliveryNote.DockNum = jsono.isNull("DocNum") ? 0 : jsono.getInt("DocNum");
                                            purchaseDeliveryNote.BaseDocumentNum = jsono.isNull("BaseDocumentNum") ? 0 : jsono.getInt("BaseDocumentNum");
                                            purchaseDeliveryNote.setTotal(jsono.isNull("DocTotal") ? 0 : jsono.getDouble("DocTotal"));
                                            purchaseDeliveryNote.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            purchaseDeliveryNote.setSupplierCode(jsono.isNull("VendorId") ? "" : jsono.getString("VendorId"));
                                            purchaseDeliveryNote.setSupplierName(jsono.isNull("VendorName") ? "" : jsono.getString("VendorName"));
                                            dt = df.parse(jsono.getString("DocDate"));
                                            purchaseDeliveryNote.setDateCreated(new java.util.Date(dt.getTime()));
                                            dt = df.parse(jsono.getString("DeliveryDate"));
                                            purchaseDeliveryNote.setDueDate(new java.util.Date(dt.getTime()));
                                            purchaseDeliveryNote.setStatus(jsono.isNull("Status") ? "" : jsono.getString("Status"));
                                            purchaseDeliveryNote.createCommentProperty().set(jsono.isNull("Comment") ? "" : jsono.getString("Comment"));
                                            purchaseDeliveryNote.createdByProperty().set(jsono.isNull("PurchasingOfficer") ? "" : jsono.getString("PurchasingOfficer"));
                                            // ParentCode becomes the note's poCode.
                                            purchaseDeliveryNote.setPoCode(jsono.isNull("ParentCode") ? "" : jsono.getString("ParentCode"));
                                            purchaseDeliveryNote.OrderNoProperty().set(jsono.isNull("OrderNo") ? "" : jsono.getString("OrderNo"));
                                            // A delivery note takes its currency from the parent
                                            // order.
                                            purchaseDeliveryNote.currency = po.getCurrency();
                                            JSONArray lineArrayPdn = jsono.getJSONArray("LineItems");
                                            for (int k = 0; k < lineArrayPdn.length(); k++) {

                                                JSONObject jsonoItem = lineArrayPdn.getJSONObject(k);
                                                PurchaseLineItem purchaseLineItem = new PurchaseLineItem(da);
                                                // These lines point to the delivery note, not to po.
                                                purchaseLineItem.setParentPurchase(purchaseDeliveryNote);
                                                purchaseLineItem.setLineNumber(jsonoItem.isNull("LineNumber") ? 0 : jsonoItem.getInt("LineNumber"));
                                                purchaseLineItem.setBaseLineNumber(jsonoItem.isNull("BaseLineNumber") ? 0 : jsonoItem.getInt("BaseLineNumber"));
                                                purchaseLineItem.setItemCode(jsonoItem.isNull("ItemCode") ? "" : jsonoItem.getString("ItemCode"));
                                                purchaseLineItem.setQuantity(jsonoItem.isNull("Qty") ? 0 : jsonoItem.getInt("Qty"));
                                                purchaseLineItem.setOpenQty(jsonoItem.isNull("OpenQty") ? 0 : jsonoItem.getInt("OpenQty"));
                                                purchaseLineItem.setPrice(jsonoItem.isNull("UnitPrice") ? 0 : jsonoItem.getDouble("UnitPrice"));
                                                purchaseLineItem.setCostCenter(jsonoItem.isNull("CostCentre") ? "" : jsonoItem.getString("CostCentre"));
                                                purchaseLineItem.setStoreCode(jsonoItem.isNull("StoreCode") ? "" : jsonoItem.getString("StoreCode"));
                                                purchaseLineItem.setTaxCode(jsonoItem.isNull("TaxCode") ? "" : jsonoItem.getString("TaxCode"));
                                                purchaseLineItem.setItemName(jsonoItem.isNull("ItemName") ? "" : jsonoItem.getString("ItemName"));
                                                purchaseLineItem.setCurrency(jsonoItem.isNull("Currency") ? "" : jsonoItem.getString("Currency"));
                                                purchaseLineItem.setCode(jsonoItem.isNull("Code") ? "" : jsonoItem.getString("Code"));
                                                purchaseLineItem.setTax(jsonoItem.isNull("TaxAmount") ? 0 : jsonoItem.getDouble("TaxAmount"));
                                                purchaseLineItem.setPartNumber(jsonoItem.isNull("PartNumber") ? "" : jsonoItem.getString("PartNumber"));
                                                // Line total with tax for a delivery-note line. A
                                                // quantity of zero counts the price once instead of
                                                // giving zero. Example: price 20, quantity 3 and tax
                                                // 9 give 20 × 3 + 9 = 69; the same price and tax
                                                // with quantity 0 give 29.
                                                purchaseLineItem.lineTotalWithTaxProperty().set(((purchaseLineItem.getQuantity() == 0) ? (purchaseLineItem.getPrice() + purchaseLineItem.getTax()) : ((purchaseLineItem.getPrice() * purchaseLineItem.getQuantity()) + purchaseLineItem.getTax())));

                                                purchaseDeliveryNote.getItems().add(purchaseLineItem);
                                            }
                                            // The note's total is recalculated only after all its
                                            // lines are in.
                                            purchaseDeliveryNote.recalculateTotal();
                                            po.getDeleveryNotes().add(purchaseDeliveryNote);
                                        }

                                        // Approval histories fill vbHistory when the order is
                                        // selected.
                                        JSONArray historiesArray = jSONObject.getJSONArray("histories");
                                        for (int j = 0; j < historiesArray.length(); j++) {
                                            JSONObject jsono = historiesArray.getJSONObject(j);
                                            POApprovalHistory pOApprovalHistory = new POApprovalHistory(da);
                                            pOApprovalHistory.setStage(jsono.isNull("Stage") ? "" : jsono.getString("Stage"));
                                            pOApprovalHistory.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            pOApprovalHistory.setApprovingUser(jsono.isNull("ApprovingUser") ? "" : jsono.getString("ApprovingUser"));
                                            // DateCreated is required; a null or missing value
                                            // throws and ends the whole load.
                                            dt = df.parse(jsono.getString("DateCreated"));
                                            pOApprovalHistory.setDateCreated(new java.util.Date(dt.getTime()));
                                            pOApprovalHistory.setRemark(jsono.isNull("Remark") ? "" : jsono.getString("Remark"));
                                            pOApprovalHistory.setActionTaken(jsono.isNull("ActionTaken") ? "" : jsono.getString("ActionTaken"));
                                            po.getHistories().add(pOApprovalHistory);
                                        }
                                        // The order joins podl only after all its nested arrays
                                        // have parsed.
                                        podl.getOriginalList().add(po);
                                    }
                                    // box1 names the same overlay box for use inside the lambda.
                                    VBox box1 = box;
                                    // Orders are built in podl on the worker thread and copied
                                    // into the bound list only here, on the FX thread, since that
                                    // list backs the ListView. Only this call's own overlay is
                                    // removed, so another load's overlay stays.
                                    Platform.runLater(() -> {

                                        stackPane.getChildren().remove(box1);

                                        // Replacing the list drops the selection, so the detail
                                        // pane (line table, history, stage, status, currency,
                                        // total and comment) is cleared to match.
                                        table.getItems().clear();
                                        // The bound list is cleared and refilled in place, so the
                                        // ListView keeps the same list object.
                                        purchaseOrderDataList.getOriginalList().clear();
                                        purchaseOrderDataList.getOriginalList().addAll(podl.getOriginalList());
                                        // Each order's total amount is raised by every line's tax
                                        // plus its line total, starting from whatever a new
                                        // PurchaseOrder holds. Example: lines with line totals 100
                                        // and 50 and taxes 15 and 7.5 add 172.5. The selection
                                        // listener calls recalculateTotal again before the total
                                        // label reads the amount.
                                        podl.getOriginalList().forEach(x -> x.getItems().forEach(z -> x.setTotalAmount(x.getTotalAmount() + z.getTax() + z.getLineTotal())));
                                        vbHistory.getChildren().clear();
                                        lblCurrStage.setText("");
                                        lblStatus.setText("");
                                        lblCurrency.setText("");
                                        lblTotal.setText("");
                                        approvalComment.clear();
                                        // Refreshing the cleared table drops any cells still
                                        // showing old lines.
                                        table.refresh();
                                        // The same list is set again and refreshed so every
                                        // visible cell runs updateItem with the new orders.
                                        list.setItems(purchaseOrderDataList.getOriginalList());
                                        list.refresh();
                                    });
                                } else {
                                    // An empty array still clears the previous result before
                                    // telling the user that nothing was found.
                                    VBox box1 = box;
                                    Platform.runLater(() -> {

                                        stackPane.getChildren().remove(box1);
                                        table.getItems().clear();
                                        purchaseOrderDataList.getOriginalList().clear();
                                        vbHistory.getChildren().clear();
                                        lblCurrStage.setText("");
                                        lblStatus.setText("");
                                        lblCurrency.setText("");
                                        lblTotal.setText("");
                                        approvalComment.clear();
                                        table.refresh();
                                        list.setItems(purchaseOrderDataList.getOriginalList());
                                        list.refresh();
                                        // The information notice is queued after the detail pane
                                        // has been cleared.
                                        mainPage.showNotification(NotificationType.Information, "No Purchase Request Found", PurchaseOrderPaneViewerPane.this);
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // Any exception in the request or parsing ends here, including JSON
                            // and date-parse errors. The overlay is removed and the message is
                            // shown; the list keeps its previous contents.
                            VBox box1 = box;
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box1);
                                // getMessage() can be null, for example for a
                                // NullPointerException, and then the notification receives null.
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), PurchaseOrderPaneViewerPane.this);
                            });
                        }
                        // The return value is not used; results reach the UI only through
                        // runLater.
                        return null;
                    }
                };

            }
        };
        progressIndicator.progressProperty().bind(service.progressProperty()
        );
        // start() must be called on the FX thread, which is where every caller of loadMine runs.
        service.start();

    }

    /**
     * Fetches orders for the second tab, filtered by search text, approval, or date range, and
     * replaces list1 and its detail pane. It runs off the FX thread like loadMine.
     */
    void loadAll() {
        // Same overlay setup as loadMine; two loads in flight each have their own box.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(
                -1.0f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(

                Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().
                add(box);
        // A new Service per call, as in loadMine, so loadAll can overlap with other loads.
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {

                            // Same endpoint as loadMine; only the query parameters differ.
                            final String url = santa.syncSetting.getBEURL() + "RPurchaseOrder/GetPurchaseRequests";
                            HttpGet httpGet = new HttpGet(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();

                            httpGet.setHeader("Content-type", "application/json");
                            // The client is built before the parameters here, which makes no
                            // difference to the request.
                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                            List<NameValuePair> listParam = new ArrayList<>();
                            // With no search text and no approval picked, the all tab filters by
                            // its own pickers, from1 and to1. Picking "None" still counts as a
                            // selection, so it takes the else branch, sends no searchString, and
                            // uses the fixed range below.
                            if (tbSearch.getText()
                                            .isEmpty() && cmbApproval.getSelectionModel()
                                    .getSelectedItem() == null) {
                                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // Same full-day range as loadMine, but taken from this tab's own
                                // pickers, from1 and to1.
                                LocalDateTime Strtdatetime = LocalDate.of(from1.getValue().getYear(), from1.getValue().getMonth().getValue(), from1.getValue().getDayOfMonth()).atTime(0, 0, 0);
                                // A cleared from1 or to1 throws here and ends in the catch.
                                LocalDateTime Enddatetime = LocalDate.of(to1.getValue().getYear(), to1.getValue().getMonth().getValue(), to1.getValue().getDayOfMonth()).atTime(23, 59, 59);
                                String fromDt = format.format(Date.from(Strtdatetime.atZone(ZoneId.systemDefault()).toInstant()));
                                String toDt = format.format(Date.from(Enddatetime.atZone(ZoneId.systemDefault()).toInstant()));
                                listParam.add(new BasicNameValuePair("startDate", fromDt));
                                listParam.add(new BasicNameValuePair("endDate", toDt));
                            } else {
                                // Search text takes precedence over the approval. The approval
                                // listener clears tbSearch when a real approval is picked, so old
                                // text does not hide the choice.
                                if (!tbSearch.getText().isEmpty()) {
                                    listParam.add(new BasicNameValuePair("searchString", tbSearch.getText()));
                                } else if (!cmbApproval.getSelectionModel().getSelectedItem().getDescription().equals("None")) {
                                    listParam.add(new BasicNameValuePair("searchString", cmbApproval.getSelectionModel().getSelectedItem().getDescription()));
                                }
                                // a search ignores the date pickers and uses a fixed wide range
                                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                LocalDateTime Strtdatetime = LocalDate.of(2017, 1, 1).atTime(0, 0, 0);
                                // The fixed range ends at 23:59:00, not 23:59:59 as in the picker
                                // branch.
                                LocalDateTime Enddatetime = LocalDate.of(2050, 1, 1).atTime(23, 59, 0);
                                String fromDt = format.format(Date.from(Strtdatetime.atZone(ZoneId.systemDefault()).toInstant()));
                                String toDt = format.format(Date.from(Enddatetime.atZone(ZoneId.systemDefault()).toInstant()));
                                listParam.add(new BasicNameValuePair("startDate", fromDt));
                                listParam.add(new BasicNameValuePair("endDate", toDt));

                            }
                            // Example: text "ABC" gives searchString=ABC with the fixed range,
                            // while empty text with "None" picked gives only startDate and
                            // endDate.
                            URI uri = new URIBuilder(httpGet.getURI()).addParameters(listParam).build();
                            httpGet.setURI(uri);
                            CloseableHttpResponse response = httpClient.execute(httpGet);
                            // Same status rule as loadMine: only 200 and 204 are parsed; any other
                            // body is shown as the error text.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();
                                String output;
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output).append("\n");
                                }
                                br.close();
                                response.close();
                                httpClient.close();
                                String fullError = stringBuilder.toString();
                                VBox box1 = box;
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box1);
                                    mainPage.showNotification(NotificationType.Error, fullError, PurchaseOrderPaneViewerPane.this);
                                });

                            } else {
                                // A missing entity is read as "[]", which leads to the
                                // empty-result branch.
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();

                                String output;
                                System.out.println("Output from Server .... \n");
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output).append("\n");
                                }
                                br.close();
                                httpClient.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();
                                // The body must be a JSON array; anything else throws into the
                                // catch.
                                JSONArray ra = new JSONArray(result);

                                PurchaseOrderDataList podl = new PurchaseOrderDataList(da);

                                if (ra.length() > 0) {
                                    for (int i = 0; i < ra.length(); i++) {
                                        JSONObject jSONObject = ra.getJSONObject(i);
                                        PurchaseOrder po = new PurchaseOrder(da);
                                        po.DocEntry = jSONObject.isNull("DocEntry") ? 0 : jSONObject.getInt("DocEntry");
                                        po.DockNum = jSONObject.isNull("DocNum") ? 0 : jSONObject.getInt("DocNum");
                                        // loadAll reads the same top-level fields as loadMine, in
                                        // a different order.
                                        po.BaseDocumentNum = jSONObject.isNull("BaseDocumentNum") ? 0 : jSONObject.getInt("BaseDocumentNum");
                                        po.setSapCode(jSONObject.isNull("SAPCode") ? "" : jSONObject.getString("SAPCode"));
                                        po.CurrentEditStage = jSONObject.isNull("CurrentEditStage") ? "" : jSONObject.getString("CurrentEditStage");
                                        po.CurrentCloseStage = jSONObject.isNull("CurrentCloseStage") ? "" : jSONObject.getString("CurrentCloseStage");
                                        po.CurrentEditStatus = jSONObject.isNull("CurrentEditStatus") ? "" : jSONObject.getString("CurrentEditStatus");
                                        po.CurrentCloseStatus = jSONObject.isNull("CurrentCloseStatus") ? "" : jSONObject.getString("CurrentCloseStatus");
                                        po.approvingUser = jSONObject.isNull("ApprovingUser") ? "" : jSONObject.getString("ApprovingUser");
                                        po.remark = jSONObject.isNull("Comment") ? "" : jSONObject.getString("Comment");
                                        po.setTotal(jSONObject.isNull("DocTotal") ? 0 : jSONObject.getDouble("DocTotal"));
                                        System.out.println(jSONObject.optString("Code") + " " + Double.toString(jSONObject.optDouble("DocTotal")));
                                        po.setCode(jSONObject.isNull("Code") ? "" : jSONObject.getString("Code"));
                                        po.setSupplierCode(jSONObject.isNull("VendorId") ? "" : jSONObject.getString("VendorId"));
                                        po.setSupplierName(jSONObject.isNull("VendorName") ? "" : jSONObject.getString("VendorName"));
                                        // Same parser rules as loadMine: local time in the default
                                        // zone, with one parser per order.
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        java.util.Date dt = df.parse(jSONObject.getString("DocDate"));

                                        po.setDateCreated(new java.util.Date(dt.getTime()));
                                        dt = df.parse(jSONObject.getString("DeliveryDate"));
                                        po.setDueDate(new java.util.Date(dt.getTime()));

                                        po.setCurrency(jSONObject.isNull("Currency") ? "" : jSONObject.getString("Currency"));
                                        po.setStatus(jSONObject.isNull("Status") ? "" : jSONObject.getString("Status"));
                                        po.createCommentProperty().set(jSONObject.isNull("Comment") ? "" : jSONObject.getString("Comment"));
                                        po.createdByProperty().set(jSONObject.isNull("PurchasingOfficer") ? "" : jSONObject.getString("PurchasingOfficer"));
                                        po.setParentTemplateDescription(jSONObject.isNull("ApprovalTemplateDescription") ? "" : jSONObject.getString("ApprovalTemplateDescription"));
                                        po.setPurchaseType(jSONObject.isNull("PurchaseType") ? "" : jSONObject.getString("PurchaseType"));
                                        po.syncErrorProperty().set(jSONObject.isNull("SyncError") ? "" : jSONObject.getString("SyncError"));
                                        // Unlike loadMine, a null DateApproved is allowed here. dt
                                        // still holds the parsed DeliveryDate, so dateApproved
                                        // takes the delivery date. Example: DateApproved null
                                        // leaves both dates equal.
                                        po.dateApproved = jSONObject.isNull("DateApproved") ? new java.util.Date(dt.getTime()) : new java.util.Date(df.parse(jSONObject.getString("DateApproved")).getTime());
                                        po.attachmentLinkProperty().set(jSONObject.isNull("Attachment") ? "" : jSONObject.getString("Attachment"));
                                        // The payment-term list is queried again for every order,
                                        // as in loadMine.
                                        ObservableList<NameValueObject> paymentTerms = NameValueObject.select(NameValueObjectType.PaymentTerm.name(), da);
                                        if (!jSONObject.isNull("PaymentTerm") && !jSONObject.getString("PaymentTerm").isEmpty()) {
                                            String str = jSONObject.getString("PaymentTerm");
                                            // Same lookup as in loadMine: an unknown payment term
                                            // code throws and ends the load in the catch.
                                            String paymentType = paymentTerms.stream().filter(c -> c.getKey().equals(str)).findAny().get().getData();
                                            po.setPaymentTerm(paymentType);
                                        }
                                        po.OrderNoProperty().set(jSONObject.isNull("OrderNo") ? "" : jSONObject.getString("OrderNo"));
                                        po.setCurrentStage(jSONObject.isNull("CurrentStage") ? "" : jSONObject.getString("CurrentStage"));
                                        // LineItems must be present as an array, or the whole load
                                        // ends in the catch.
                                        JSONArray lineArray = jSONObject.getJSONArray("LineItems");
                                        for (int j = 0; j < lineArray.length(); j++) {
                                            JSONObject jsono = lineArray.getJSONObject(j);
                                            PurchaseLineItem purchaseLineItem = new PurchaseLineItem(da);
                                            purchaseLineItem.setParentPurchase(po);
                                            purchaseLineItem.setLineNumber(jsono.isNull("LineNumber") ? 0 : jsono.getInt("LineNumber"));
                                            purchaseLineItem.setBaseLineNumber(jsono.isNull("BaseLineNumber") ? 0 : jsono.getInt("BaseLineNumber"));
                                            purchaseLineItem.setItemCode(jsono.isNull("ItemCode") ? "" : jsono.getString("ItemCode"));
                                            purchaseLineItem.setQuantity(jsono.isNull("Qty") ? 0 : jsono.getInt("Qty"));
                                            purchaseLineItem.setOpenQty(jsono.isNull("OpenQty") ? 0 : jsono.getInt("OpenQty"));
                                            purchaseLineItem.setPrice(jsono.isNull("UnitPrice") ? 0 : jsono.getDouble("UnitPrice"));
                                            purchaseLineItem.setTax(jsono.isNull("TaxAmount") ? 0 : jsono.getDouble("TaxAmount"));
                                            purchaseLineItem.setCostCenter(jsono.isNull("CostCentre") ? "" : jsono.getString("CostCentre"));
                                            purchaseLineItem.setStoreCode(jsono.isNull("StoreCode") ? "" : jsono.getString("StoreCode"));
                                            purchaseLineItem.setTaxCode(jsono.isNull("TaxCode") ? "" : jsono.getString("TaxCode"));
                                            purchaseLineItem.setItemName(jsono.isNull("ItemName") ? "" : jsono.getString("ItemName"));
                                            purchaseLineItem.setCurrency(jsono.isNull("Currency") ? "" : jsono.getString("Currency"));
                                            purchaseLineItem.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            purchaseLineItem.setIsDeleted(jsono.isNull("Deleted") ? false : jsono.getBoolean("Deleted"));
                                            purchaseLineItem.setPartNumber(jsono.isNull("PartNumber") ? "" : jsono.getString("PartNumber"));
                                            po.getItems().add(purchaseLineItem);
                                        }

                                        JSONArray requestEditHistoryArray = jSONObject.getJSONArray("EditHistories");
                                        for (int j = 0; j < requestEditHistoryArray.length(); j++) {
                                            JSONObject jsono = requestEditHistoryArray.getJSONObject(j);
                                            PurchaseOrder poEditHistory = new PurchaseOrder(da);
                                            poEditHistory.setSapCode(jsono.isNull("SAPCode") ? "" : jsono.getString("SAPCode"));
                                            poEditHistory.DocEntry = jsono.isNull("DocEntry") ? 0 : jsono.getInt("DocEntry");
                                            poEditHistory.DockNum = jsono.isNull("DocNum") ? 0 : jsono.getInt("DocNum");
                                            poEditHistory.BaseDocumentNum = jsono.isNull("BaseDocumentNum") ? 0 : jsono.getInt("BaseDocumentNum");
                                            poEditHistory.setTotal(jsono.isNull("DocTotal") ? 0 : jsono.getDouble("DocTotal"));
                                            poEditHistory.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            poEditHistory.setSupplierCode(jsono.isNull("VendorId") ? "" : jsono.getString("VendorId"));
                                            poEditHistory.setSupplierName(jsono.isNull("VendorName") ? "" : jsono.getString("VendorName"));
                                            dt = df.parse(jsono.getString("DocDate"));
                                            poEditHistory.setDateCreated(new java.util.Date(dt.getTime()));
                                            dt = df.parse(jsono.getString("DeliveryDate"));
                                            poEditHistory.setDueDate(new java.util.Date(dt.getTime()));
                                            poEditHistory.setStatus(jsono.isNull("Status") ? "" : jsono.getString("Status"));
                                            poEditHistory.createCommentProperty().set(jsono.isNull("Comment") ? "" : jsono.getString("Comment"));
                                            poEditHistory.createdByProperty().set(jsono.isNull("PurchasingOfficer") ? "" : jsono.getString("PurchasingOfficer"));
                                            poEditHistory.OrderNoProperty().set(jsono.isNull("OrderNo") ? "" : jsono.getString("OrderNo"));
                                            // As in loadMine, edit-history lines read no TaxAmount
                                            // or Deleted flag.
                                            JSONArray lineArrayPdn = jsono.getJSONArray("LineItems");
                                            for (int k = 0; k < lineArrayPdn.length(); k++) {
                                                JSONObject jsonoItem = lineArrayPdn.getJSONObject(k);
                                                PurchaseLineItem purchaseLineItem = new PurchaseLineItem(da);
                                                purchaseLineItem.setParentPurchase(poEditHistory);
                                                purchaseLineItem.setLineNumber(jsonoItem.isNull("LineNumber") ? 0 : jsonoItem.getInt("LineNumber"));
                                                purchaseLineItem.setBaseLineNumber(jsonoItem.isNull("BaseLineNumber") ? 0 : jsonoItem.getInt("BaseLineNumber"));
                                                purchaseLineItem.setItemCode(jsonoItem.isNull("ItemCode") ? "" : jsonoItem.getString("ItemCode"));
                                                purchaseLineItem.setQuantity(jsonoItem.isNull("Qty") ? 0 : jsonoItem.getInt("Qty"));
                                                purchaseLineItem.setOpenQty(jsonoItem.isNull("OpenQty") ? 0 : jsonoItem.getInt("OpenQty"));
                                                purchaseLineItem.setPrice(jsonoItem.isNull("UnitPrice") ? 0 : jsonoItem.getDouble("UnitPrice"));
                                                purchaseLineItem.setCostCenter(jsonoItem.isNull("CostCentre") ? "" : jsonoItem.getString("CostCentre"));
                                                purchaseLineItem.setStoreCode(jsonoItem.isNull("StoreCode") ? "" : jsonoItem.getString("StoreCode"));
                                                purchaseLineItem.setTaxCode(jsonoItem.isNull("TaxCode") ? "" : jsonoItem.getString("TaxCode"));
                                                purchaseLineItem.setItemName(jsonoItem.isNull("ItemName") ? "" : jsonoItem.getString("ItemName"));
                                                purchaseLineItem.setCurrency(jsonoItem.isNull("Currency") ? "" : jsonoItem.getString("Currency"));
                                                purchaseLineItem.setCode(jsonoItem.isNull("Code") ? "" : jsonoItem.getString("Code"));
                                                purchaseLineItem.setPartNumber(jsonoItem.isNull("PartNumber") ? "" : jsonoItem.getString("PartNumber"));
                                                poEditHistory.getItems().add(purchaseLineItem);
                                            }
                                            po.getPOHistory().add(poEditHistory);
                                        }

                                        // Delivery notes are built exactly as in loadMine.
                                        JSONArray deliveryNotesArray = jSONObject.getJSONArray("DeliveryNotes");
                                        for (int j = 0; j < deliveryNotesArray.length(); j++) {
                                            JSONObject jsono = deliveryNotesArray.getJSONObject(j);
                                            PurchaseDeliveryNote purchaseDeliveryNote = new PurchaseDeliveryNote(da);
                                            purchaseDeliveryNote.setSapCode(jsono.isNull("SAPCode") ? "" : jsono.getString("SAPCode"));
                                            purchaseDeliveryNote.DocEntry = jsono.isNull("DocEntry") ? 0 : jsono.getInt("DocEntry");
                                            purchaseDeliveryNote.DockNum = jsono.isNull("DocNum") ? 0 : jsono.getInt("DocNum");
                                            purchaseDeliveryNote.BaseDocumentNum = jsono.isNull("BaseDocumentNum") ? 0 : jsono.getInt("BaseDocumentNum");
                                            purchaseDeliveryNote.setTotal(jsono.isNull("DocTotal") ? 0 : jsono.getDouble("DocTotal"));
                                            purchaseDeliveryNote.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            purchaseDeliveryNote.setSupplierCode(jsono.isNull("VendorId") ? "" : jsono.getString("VendorId"));
                                            purchaseDeliveryNote.setSupplierName(jsono.isNull("VendorName") ? "" : jsono.getString("VendorName"));
                                            dt = df.parse(jsono.getString("DocDate"));
                                            purchaseDeliveryNote.setDateCreated(new java.util.Date(dt.getTime()));
                                            dt = df.parse(jsono.getString("DeliveryDate"));
                                            purchaseDeliveryNote.setDueDate(new java.util.Date(dt.getTime()));
                                            purchaseDeliveryNote.setStatus(jsono.isNull("Status") ? "" : jsono.getString("Status"));
                                            purchaseDeliveryNote.createCommentProperty().set(jsono.isNull("Comment") ? "" : jsono.getString("Comment"));
                                            purchaseDeliveryNote.createdByProperty().set(jsono.isNull("PurchasingOfficer") ? "" : jsono.getString("PurchasingOfficer"));
                                            purchaseDeliveryNote.setPoCode(jsono.isNull("ParentCode") ? "" : jsono.getString("ParentCode"));
                                            purchaseDeliveryNote.OrderNoProperty().set(jsono.isNull("OrderNo") ? "" : jsono.getString("OrderNo"));
                                            // The note takes its currency from the parent order,
                                            // which was read above.
                                            purchaseDeliveryNote.currency = po.getCurrency();
                                            JSONArray lineArrayPdn = jsono.getJSONArray("LineItems");
                                            for (int k = 0; k < lineArrayPdn.length(); k++) {
                                                JSONObject jsonoItem = lineArrayPdn.getJSONObject(k);
                                                PurchaseLineItem purchaseLineItem = new PurchaseLineItem(da);
                                                purchaseLineItem.setParentPurchase(purchaseDeliveryNote);
                                                purchaseLineItem.setLineNumber(jsonoItem.isNull("LineNumber") ? 0 : jsonoItem.getInt("LineNumber"));
                                                purchaseLineItem.setBaseLineNumber(jsonoItem.isNull("BaseLineNumber") ? 0 : jsonoItem.getInt("BaseLineNumber"));
                                                purchaseLineItem.setItemCode(jsonoItem.isNull("ItemCode") ? "" : jsonoItem.getString("ItemCode"));
                                                purchaseLineItem.setQuantity(jsonoItem.isNull("Qty") ? 0 : jsonoItem.getInt("Qty"));
                                                purchaseLineItem.setOpenQty(jsonoItem.isNull("OpenQty") ? 0 : jsonoItem.getInt("OpenQty"));
                                                purchaseLineItem.setPrice(jsonoItem.isNull("UnitPrice") ? 0 : jsonoItem.getDouble("UnitPrice"));
                                                purchaseLineItem.setCostCenter(jsonoItem.isNull("CostCentre") ? "" : jsonoItem.getString("CostCentre"));
                                                purchaseLineItem.setStoreCode(jsonoItem.isNull("StoreCode") ? "" : jsonoItem.getString("StoreCode"));
                                                purchaseLineItem.setTaxCode(jsonoItem.isNull("TaxCode") ? "" : jsonoItem.getString("TaxCode"));
                                                purchaseLineItem.setItemName(jsonoItem.isNull("ItemName") ? "" : jsonoItem.getString("ItemName"));
                                                purchaseLineItem.setCurrency(jsonoItem.isNull("Currency") ? "" : jsonoItem.getString("Currency"));
                                                purchaseLineItem.setCode(jsonoItem.isNull("Code") ? "" : jsonoItem.getString("Code"));
                                                purchaseLineItem.setTax(jsonoItem.isNull("TaxAmount") ? 0 : jsonoItem.getDouble("TaxAmount"));
                                                purchaseLineItem.setPartNumber(jsonoItem.isNull("PartNumber") ? "" : jsonoItem.getString("PartNumber"));
                                                // Same line-total rule as in loadMine: price ×
                                                // quantity + tax, with a zero quantity counted as
                                                // one unit. Example: price 20, quantity 0 and tax 9
                                                // give 29.
                                                purchaseLineItem.lineTotalWithTaxProperty().set(((purchaseLineItem.getQuantity() == 0) ? (purchaseLineItem.getPrice() + purchaseLineItem.getTax()) : ((purchaseLineItem.getPrice() * purchaseLineItem.getQuantity()) + purchaseLineItem.getTax())));
                                                purchaseDeliveryNote.getItems().add(purchaseLineItem);
                                            }
                                            purchaseDeliveryNote.recalculateTotal();
                                            po.getDeleveryNotes().add(purchaseDeliveryNote);
                                        }

                                        // Approval histories feed vbHistory1 when the order is
                                        // selected.
                                        JSONArray historiesArray = jSONObject.getJSONArray("histories");
                                        for (int j = 0; j < historiesArray.length(); j++) {
                                            JSONObject jsono = historiesArray.getJSONObject(j);
                                            POApprovalHistory pOApprovalHistory = new POApprovalHistory(da);
                                            pOApprovalHistory.setStage(jsono.isNull("Stage") ? "" : jsono.getString("Stage"));
                                            pOApprovalHistory.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            pOApprovalHistory.setApprovingUser(jsono.isNull("ApprovingUser") ? "" : jsono.getString("ApprovingUser"));
                                            // DateCreated must be a date string, or the whole load
                                            // ends in the catch.
                                            dt = df.parse(jsono.getString("DateCreated"));
                                            pOApprovalHistory.setDateCreated(new java.util.Date(dt.getTime()));
                                            pOApprovalHistory.setRemark(jsono.isNull("Remark") ? "" : jsono.getString("Remark"));
                                            pOApprovalHistory.setActionTaken(jsono.isNull("ActionTaken") ? "" : jsono.getString("ActionTaken"));
                                            po.getHistories().add(pOApprovalHistory);
                                        }
                                        // Lines are numbered before the order is listed; selecting
                                        // the order renumbers them again.
                                        po.resetNumbering();
                                        // The order joins podl only after all its nested arrays
                                        // have parsed.
                                        podl.getOriginalList()
                                                .add(po);
                                    }
                                    VBox box1 = box;
                                    // Orders built off-thread are copied into the bound list only
                                    // here, on the FX thread; only this call's overlay is removed.
                                    Platform.runLater(() -> {

                                        stackPane.getChildren().remove(box1);
                                        // The second tab's table and bound list are cleared before
                                        // the new orders are copied in.
                                        table1.getItems().clear();
                                        purchaseOrderDataListAll.getOriginalList().clear();
                                        purchaseOrderDataListAll.getOriginalList().addAll(podl.getOriginalList());
                                        // Same accumulation as in loadMine: every line's tax plus
                                        // line total is added to its order's total amount.
                                        podl.getOriginalList().forEach(x -> x.getItems().forEach(z -> x.setTotalAmount(x.getTotalAmount() + z.getTax() + z.getLineTotal())));
                                        vbHistory1.getChildren().clear();
                                        lblCurrStage1.setText("");
                                        lblStatus1.setText("");
                                        lblCurrency1.setText("");
                                        lblTotal1.setText("");
                                        table1.refresh();
                                        approvalComment1.clear();
                                        // Setting the same list again and refreshing makes every
                                        // visible cell rebuild its row for the new orders.
                                        list1.setItems(purchaseOrderDataListAll.getOriginalList());
                                        list1.refresh();
                                    });
                                } else {
                                    // An empty array still clears the previous result before
                                    // reporting that nothing was found.
                                    VBox box1 = box;
                                    Platform.runLater(() -> {

                                        stackPane.getChildren().remove(box1);
                                        table1.getItems().clear();
                                        // The list is emptied in place, so list1 stays bound to
                                        // the same object.
                                        purchaseOrderDataListAll.getOriginalList().clear();
                                        table1.refresh();
                                        vbHistory1.getChildren().clear();
                                        lblCurrStage1.setText("");
                                        lblStatus1.setText("");
                                        approvalComment1.clear();
                                        lblCurrency1.setText("");
                                        lblTotal1.setText("");
                                        list1.setItems(purchaseOrderDataListAll.getOriginalList());
                                        list1.refresh();
                                        mainPage.showNotification(NotificationType.Information, "No Purchase Request Found", PurchaseOrderPaneViewerPane.this);
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in the request or parsing ends here. The overlay is
                            // removed, the message is shown, and list1 keeps its previous
                            // contents.
                            VBox box1 = box;
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box1);
                                // getMessage() can be null, and then the notification receives
                                // null as its text.
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), PurchaseOrderPaneViewerPane.this);
                            });
                        }
                        return null;
                    }
                };

            }
        };
        progressIndicator.progressProperty().bind(service.progressProperty()
        );
        // start() must be called on the FX thread; the tab listener and button handlers that call
        // loadAll run there.
        service.start();

    }
}
