/*
 * A JavaFX screen for finding sales and acting on them. It can search local sales by text and date
 * range, reload a sale from the server, push unsynced sales, flip their sync flag, reprint
 * invoices and submit returns. The constructor wires the autocomplete search, the buttons, the
 * table columns and a list cell factory that draws each sale with its own action buttons.
 * Selecting a sale runs loadSaleItems, which fills the item and payment tables and the customer
 * grid. Network work in pushSales, returnSale and loadSale runs in a background Service, with a
 * progress overlay on stackPane that each callback removes. The fields sale, dialog and i are
 * shared between handlers.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.Customer;
import com.sylator.santa.Expenses;
import com.sylator.santa.ISaleCallBack;
import com.sylator.santa.IWebCallBack;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.Replenishment;
import com.sylator.santa.RequestTypeEnum;
import com.sylator.santa.Sale;
import com.sylator.santa.SaleAccountDetailResolver;
import com.sylator.santa.SaleItem;
import com.sylator.santa.SaleStatus;
import com.sylator.santa.SearchClass;
import com.sylator.santa.UserType;
import com.sylator.santa.WebRequest;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.ExpensesDataList;
import com.sylator.santa.list.ReplenishmentList;
import com.sylator.santa.list.SaleItemList;
import com.sylator.santa.list.SaleList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.list.UnitDataList;
import com.sylator.santa.report.ReportType;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import net.sf.jasperreports.engine.JRException;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen controller built on UIParent. The fields it uses but does not declare, such as da,
 * mainPage, currentUser, santa, fontAwesome, title, errorMessage and needToSave, are inherited
 * from that parent chain.
 */
public class SalesReturnPane extends UIParent {

    /**
     * Root container for the progress overlays added by pushSales, returnSale and loadSale, and
     * the host of the serial JFXDialog.
     */
    @FXML
    private StackPane stackPane;

    @FXML
    private JFXButton SearchButton;

    @FXML
    private JFXButton reprint;

    @FXML
    private JFXButton btnResyncSale;

    @FXML
    private JFXButton btnMark;

    @FXML
    private JFXButton btnPending;

    @FXML
    private DatePicker from;

    @FXML
    private DatePicker to;

    @FXML
    private Label lblTotal;

    @FXML
    private Label naira;

    @FXML
    private Label lblUsername;

    @FXML
    private Label lblPnum;

    @FXML
    private Label lblDate;

    @FXML
    private Label lblSap;

    @FXML
    private Label lblVoucherCode;

    @FXML
    private Label lblVoucherAmt;

    /**
     * Set to the overlay box by returnSale and loadSale each time they start a request.
     */
    VBox progressContainer;

    @FXML
    private GridPane grid;

    /**
     * Lists the payment records of the selected sale, read from its payments list.
     */
    @FXML
    private TableView<SaleAccountDetailResolver> tbPayment;

    /**
     * Lists the lines of the selected sale, bound directly to its sale item list, so edits to
     * those items show here after a refresh.
     */
    @FXML
    private TableView<SaleItem> tbItem;

    @FXML
    private TableColumn<String, SaleItem> colItemCode;

    @FXML
    private TableColumn<String, SaleItem> colPrice;

    @FXML
    private TableColumn<String, SaleItem> colRet;

    @FXML
    private TableColumn<SaleItem, String> colDescription;

    @FXML
    private TableColumn<Float, SaleItem> colQty;

    @FXML
    private TableColumn<Float, SaleItem> colCnsQty;

    @FXML
    private TableColumn<Float, SaleItem> colDspQty;

    @FXML
    private TableColumn<Integer, SaleItem> colTotQty;

    @FXML
    private TableColumn<String, SaleAccountDetailResolver> colAccName;

    @FXML
    private TableColumn<String, SaleAccountDetailResolver> colAccNo;

    @FXML
    private TableColumn<String, SaleAccountDetailResolver> colAmount;

    @FXML
    private TableColumn<String, SaleAccountDetailResolver> colAccType;

    @FXML
    private TableColumn<String, SaleAccountDetailResolver> colpaycode;

    /**
     * Its cells show an eye button for lines that have serials, built by the serial cell factory
     * in the constructor.
     */
    @FXML
    private TableColumn colSerial;

    /**
     * Its cells show the line status as a coloured badge, built by the line status cell factory in
     * the constructor.
     */
    @FXML
    private TableColumn colLineStatus;

    @FXML
    private TextField SearchTF;

    /**
     * Sale results, in multiple-selection mode; each row is drawn by the custom cell factory as a
     * grid with per-sale buttons.
     */
    @FXML
    private ListView<Sale> listview;

    @FXML
    private MenuItem menuMyStore;

    @FXML
    private MenuItem menuOtherStore;

    /**
     * The sale currently worked on. Searches reset it to a new empty Sale, and loadSaleItems sets
     * it to the list selection, which may be null. needToSave, validateControl and returnItem read
     * it.
     */
    private Sale sale = null;

    private SalesReturnItem salesReturnItemUI;

    /**
     * Cleared at the start of every search, every pending-sales load and every selection change.
     */
    private ArrayList<ParameterValue> tempParamValue = new ArrayList<ParameterValue>();

    private StockItemList stockItemList;

    private SaleList saleList;

    private Expenses expense;

    private ExpensesDataList expenseDataList;

    private Replenishment replenishment;

    private ReplenishmentList replenishmentDataList;

    private SaleItemList saleItemList;

    UnitDataList unitDataList;

    Customer currentCustomer;

    /**
     * Counter for numbering serials inside the serial button's lambda; it is a field because a
     * lambda cannot assign a local variable.
     */
    int i = 0;

    StoreDataList storeDataList;
    /**
     * The most recently opened plain dialog. returnSale, loadSale and printInvoice close it first,
     * so the return form, the other-store search dialog or the multi-sale list goes away before
     * the next step opens.
     */
    public Dialog dialog;

    public SalesReturnPane(Santa app) throws Exception {
        super("SalesReturnPane.fxml", app);
        title = "Sale Detail Page";
        // Units are selected once here, before any sale is shown.
        unitDataList = new UnitDataList(da);
        unitDataList.SelectAll();

        stockItemList = new StockItemList(da);
        saleList = new SaleList(da);
        saleItemList = new SaleItemList(da);

        expense = new Expenses(da);
        expenseDataList = new ExpensesDataList(da);
        replenishmentDataList = new ReplenishmentList(da);
        replenishment = new Replenishment(da);
        // Both pickers start at today; populateSearch passes them as the date bounds of the
        // search.
        from.setValue(LocalDate.now());
        to.setValue(LocalDate.now());
        grid.setVisible(false);

        // All stores are loaded once so each found sale can get storeName by matching its store
        // code. The lookups use findAny().get(), so a code with no matching store throws
        // NoSuchElementException.
        storeDataList = new StoreDataList(da);
        storeDataList.selectAll(da);

        // The search tooltip is installed on this circle and, further down, on SearchTF as well.
        Circle circle = new Circle(15, 15, 42);
        //create a tooltip
        Tooltip tp = new Tooltip(
                "Search by the following\n"
                + "Name\n"
                + "Phone Number\n"
                + "Invoice Number\n"
                + "Staff"
        );
        Tooltip.install(circle, tp);

        // Every change of the typed text asks searchData for suggestions; empty text yields an
        // empty list and so no suggestions.
        AutoCompletionBinding<SearchClass> autoCompletionBinding = TextFields.bindAutoCompletion(SearchTF, (AutoCompletionBinding.ISuggestionRequest request) -> {
            // More than 25 matches are cut to the first 25. With 30 matches 25 are offered, and
            // with exactly 25 all 25 are kept.
            List<SearchClass> result = searchData(request.getUserText());
            // limit number of suggestions in data-store search
            return result.size() > 25 ? result.subList(0, 25) : result;
        });

        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<SearchClass>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<SearchClass> event) {
                // Choosing a suggestion runs a full search with that suggestion's unique string as
                // the search text.
                populateSearch(event.getCompletion().getUniqueString());
            }
        });

        // UserType.valueOf needs the role description to equal a constant name exactly, otherwise
        // it throws IllegalArgumentException. Any role other than Administrator hides the mark
        // button.
        if (!UserType.valueOf(mainPage.currentUser.getRoleDescription()).equals(UserType.Administrator)) {
            btnMark.setVisible(false);
        }

        // Multiple selection lets btnMark act on several sales at once. The selection listener
        // below follows selectedItemProperty, which tracks the most recently selected row.
        listview.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Flips the sync flag of each selected sale and clears its sync error, then saves them
        // together. A synced sale becomes unsynced, and on refresh its row shows the red icon and
        // a Sync button. Errors while saving are only logged.
        btnMark.setOnAction(x -> {
            if (listview.getSelectionModel().getSelectedItems() != null) {

                try {
                    listview.getSelectionModel().getSelectedItems().forEach(val -> {
                        if (val.getSyncFlag()) {
                            val.setSyncFlag(false);
                        } else {
                            val.setSyncFlag(true);
                        }
                        val.setSyncError("");
                    });
                    // A fresh list holds only the selected sales, so update writes just those
                    // rows.
                    SaleList saleListHere = new SaleList(da);
                    saleListHere.getOriginalList().addAll(listview.getSelectionModel().getSelectedItems());
                    saleListHere.update();
                    // Refresh redraws the cells so the icon and the Sync button follow the new
                    // flag.
                    listview.refresh();
                } catch (Exception ex) {
                    Logger.getLogger(SalesReturnPane.class
                            .getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        );
        // Resets the screen the same way populateSearch does, then loads the sales not yet synced.
        // The search text and the date pickers are ignored here.
        btnPending.setOnAction(c -> {
            tempParamValue.clear();
            sale = new Sale(da);
            lblTotal.setText("0.0");

            tbItem.getItems().clear();
            tbPayment.getItems().clear();
            grid.setVisible(false);

            saleList = Sale.SearchSaleForSaleReturnNotSync(da);
            listview.getItems().clear();

            saleList.getOriginalList().forEach(val -> {
                // A missing or empty store code falls back to the user's company store. Here the
                // literal text "NULL" also falls back, which populateSearch does not do.
                String storeCode = (val.getStoreCode() != null && !val.getStoreCode().isEmpty() && !val.getStoreCode().equals("NULL"))
                        ? val.getStoreCode() : currentUser.getParentCompany().getStoreCode();
                val.storeName = storeDataList.getOriginalList().stream().filter(x -> x.getCode().equals(storeCode)).findAny().get().getName();
            });
            listview.getItems().addAll(saleList.getOriginalList());
            // With exactly one result it is selected and its items, payments and customer are
            // shown at once. With two or more, nothing is selected.
            if (saleList.getOriginalList().size() == 1) {
                listview.getSelectionModel().select(0);
                tbItem.setItems(saleList.getOriginalList().get(0).getSaleItemsList());
                tbItem.refresh();

                tbPayment.setItems(saleList.getOriginalList().get(0).getPayments().getOriginalList());
                tbPayment.refresh();

                setCustomerInfo(saleList.getOriginalList().get(0));
            }
            listview.refresh();
        });

        // Each PropertyValueFactory reads the property of the row object whose name it is given,
        // for example itemCode on SaleItem.
        this.colItemCode.setCellValueFactory(new PropertyValueFactory<>("itemCode"));
        this.colDescription.setCellValueFactory(new PropertyValueFactory<>("itemName"));
        // Description cells show a label whose tooltip is bound to the row item's serial tooltip
        // property. loadSerials runs on every redraw of a non-empty cell, before the tooltip is
        // built.
        this.colDescription.setCellFactory(param -> {

            TableCell<SaleItem, String> cell = new TableCell<SaleItem, String>() {
                @Override
                public void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {

                        Label lbl = new Label(value);

                        // The row item is read from the table row because the cell value is only
                        // the description text.
                        SaleItem item = getTableRow().getItem();
                        if (item != null) {
                            item.loadSerials();
                            Tooltip tooltip = new Tooltip(item.serialToolTipProperty());
                            lbl.setTooltip(tooltip);
                        }
                        setGraphic(lbl);

                    } else {
                        setGraphic(null);
                    }
                }
            };
            return cell;
        });
        this.colRet.setCellValueFactory(new PropertyValueFactory<String, SaleItem>("returnQty"));
        this.colQty.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        this.colPrice.setCellValueFactory(new PropertyValueFactory<>("sellingPrice"));
        this.colCnsQty.setCellValueFactory(new PropertyValueFactory<>("cnsQty"));
        this.colDspQty.setCellValueFactory(new PropertyValueFactory<>("dspQty"));
        this.colTotQty.setCellValueFactory(new PropertyValueFactory<>("totalQty"));
        this.colAccName.setCellValueFactory(new PropertyValueFactory<>("accountName"));
        this.colAccNo.setCellValueFactory(new PropertyValueFactory<>("accNumber"));
        this.colAmount.setCellValueFactory(new PropertyValueFactory<>("amountPaid"));
        this.colAccType.setCellValueFactory(new PropertyValueFactory<>("accType"));
        this.colpaycode.setCellValueFactory(new PropertyValueFactory<>("paymentCode"));

        this.SearchTF.setTooltip(tp);

        // On each selection change, shows the amount paid with the currency sign and sets the mark
        // button's text to the opposite of the sale's sync state. It then calls loadSaleItems even
        // when the selection became null.
        this.listview.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<Sale>() {
            @Override
            public void changed(ObservableValue<? extends Sale> observable, Sale oldValue, Sale newValue) {
                if (newValue != null) {
                    lblTotal.setText(General.toNaira() + General.formatDecimalToMoneyString(newValue.getAmountPaid()));

                    // A synced sale offers "Mark Unsync" and an unsynced one offers "Mark Sync",
                    // matching the toggle in btnMark's handler.
                    if (newValue.getSyncFlag()) {
                        btnMark.setText("Mark Unsync");
                    } else {
                        btnMark.setText("Mark Sync");
                    }

                }

                loadSaleItems();
            }
        }
        );

        // create custom cell factory for line status column
        Callback<TableColumn<SaleItem, String>, TableCell<SaleItem, String>> cellFactorycolLineStatus = new Callback<TableColumn<SaleItem, String>, TableCell<SaleItem, String>>() {
            @Override
            public TableCell call(final TableColumn<SaleItem, String> param) {
                final TableCell<SaleItem, String> cell = new TableCell<SaleItem, String>() {
                    // One label per cell, reused across redraws and restyled on each update.
                    final Label lbl = new Label();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // The row's SaleItem is taken from the table by the cell's index
                            // rather than from the cell value.
                            final SaleItem req = getTableView().getItems().get(getIndex());
                            // getLineStatus must not be null. An empty status shows no badge.
                            if (!req.getLineStatus().isEmpty()) {

                                // "Invoiced" gets a light blue badge, and any other non-empty
                                // status gets a magenta one.
                                if (req.getLineStatus().equals("Invoiced")) {
                                    lbl.setStyle("-fx-background-color:#CCFFFF;-fx-font-size: 12.0px;");
                                } else {
                                    lbl.setStyle("-fx-background-color:#FC02DD;-fx-font-size: 12.0px;");
                                }
                                lbl.setText(req.getLineStatus());
                                lbl.setPadding(new Insets(0.0, 5.0, 0.0, 5.0));
                                setGraphic(lbl);
                                setAlignment(Pos.CENTER);
                                setGraphic(lbl);
                            } else {
                                setGraphic(null);
                            }
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };
        // The line status cells are installed on a raw-typed column, so the generic types are not
        // checked here.
        colLineStatus.setCellFactory(cellFactorycolLineStatus);

        // create custom cell factory for serial column
        Callback<TableColumn<SaleItem, String>, TableCell<SaleItem, String>> cellFactoryVieSerial = new Callback<TableColumn<SaleItem, String>, TableCell<SaleItem, String>>() {
            @Override
            public TableCell call(final TableColumn<SaleItem, String> param) {
                final TableCell<SaleItem, String> cell = new TableCell<SaleItem, String>() {
                    final JFXButton lbl = new JFXButton();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            final SaleItem req = getTableView().getItems().get(getIndex());
                            // The eye button appears only when the line has at least one serial;
                            // otherwise the cell is blank.
                            if (!req.getSerials().getOriginalList().isEmpty()) {
                                lbl.setPrefHeight(30);
                                lbl.setPrefWidth(30);
                                lbl.setPadding(new Insets(0.0, 5.0, 0.0, 5.0));
                                lbl.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.GREENYELLOW).size(15));
                                // A click lists the line's serials as numbered key/value pairs and
                                // shows them in a SerialView over stackPane.
                                lbl.setOnAction(event -> {
                                    ObservableList<NameValueObject> observableList = FXCollections.observableArrayList();
                                    // Resetting the shared counter restarts numbering on every
                                    // click. Three serials are keyed "1", "2" and "3" each time.
                                    i = 0;
                                    req.getSerials().getOriginalList().forEach(x -> {
                                        ++i;
                                        NameValueObject valuePair = new NameValueObject(da);
                                        valuePair.setKey(Integer.toString(i));
                                        valuePair.setData(x.getSerial());
                                        observableList.add(valuePair);
                                    });

                                    JFXDialog dialog = new JFXDialog();
                                    dialog.setDialogContainer(stackPane);
                                    dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                                    dialog.setContent(new SerialView(santa, dialog, req.getItemName(), observableList));
                                    // Clicking the overlay does not close the dialog. SerialView
                                    // receives the dialog itself.
                                    dialog.setOverlayClose(false);
                                    dialog.show();
                                });

                                setGraphic(lbl);
                            } else {
                                setGraphic(null);
                            }
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };
        colSerial.setCellFactory(cellFactoryVieSerial);

        // Each sale row is rebuilt as a fresh GridPane on every update. Column 0 holds the sync
        // icon, and column 1 stacks the text rows and the buttons that apply to the sale.
        this.listview.setCellFactory(new Callback<ListView<Sale>, ListCell<Sale>>() {
            @Override
            public ListCell<Sale> call(ListView<Sale> param) {
                Label lblHead;
                lblHead = new Label();

                Tooltip tooltip = new Tooltip();
                // One Tooltip per cell is created here and reused across updates to show the
                // sale's sync error.
                ListCell<Sale> cell = new ListCell<Sale>() {
                    @Override
                    public void updateItem(Sale sale, boolean empty) {
                        super.updateItem(sale, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {

                            setText(null);
                            GridPane grid = new GridPane();
                            grid.setStyle("-fx-font-size: 11px; -fx-background-color:#ececf5;");

                            grid.setHgap(10);
                            grid.setVgap(4);
                            grid.setPadding(new Insets(0, 10, 0, 10));

                            Label icon = new Label();
                            // A green check marks a synced sale and a red cross marks an unsynced
                            // one.
                            if (sale.getSyncFlag()) {
                                icon.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.GREEN).size(20));
                            } else {
                                icon.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES_CIRCLE_ALT).color(Color.RED).size(20));

                            }
                            final String cachelisticon = " -fx-text-fill: #444444;"
                                    + "-fx-font: bold; "
                                    + "-fx-effect: dropshadow( three-pass-box, rgba(0,0,0,0.4), 3, 0.0, 1, 1);";
                            icon.setStyle(cachelisticon);

                            grid.add(icon, 0, 0, 1, 2);

                            final Label name = new Label("Invoice Number:" + sale.getHdInvoiceNo());
                            final String cachelistname = "-fx-font-weight: bold;";

                            name.setStyle(cachelistname);
                            grid.add(name, 1, 0);
                            Label date = new Label("Transaction Date:" + new SimpleDateFormat("dd-MM-yyyy").format(sale.getTransactionDate()));

                            grid.add(date, 1, 1);
                            // "Not Sync" shows only when both the sale id and the sync error are
                            // empty. An empty id with a non-empty error shows "Sale Id:" followed
                            // by nothing.
                            Label dt = new Label((sale.getSaleId().isEmpty() && sale.getSyncError().isEmpty()) ? "Not Sync" : "Sale Id:" + sale.getSaleId());
                            String style = "-fx-font-weight: bold;";
                            // Manual sales get a shaded background on the sale id label.
                            if (sale.getIsManual()) {
                                style += "-fx-background-color:#F6DDCC;";
                            }
                            dt.setStyle(style);
                            grid.add(dt, 1, 2);

                            // An empty credit description or token shows a "No Credit" or "No
                            // Token" placeholder. A present token is shown in bold.
                            final Label creditDescription = new Label(sale.getCreditDescription().isEmpty() ? "Credit Description: No Credit" : "Credit Description: " + sale.getCreditDescription());
                            grid.add(creditDescription, 1, 3);

                            final Label creditToken = new Label(sale.getCreditToken().isEmpty() ? "Credit Token: No Token" : "Credit Token: " + sale.getCreditToken());
                            grid.add(creditToken, 1, 4);
                            if (!sale.getCreditToken().isEmpty()) {
                                creditToken.setStyle(cachelistname);
                            }
                            JFXButton btnReload = new JFXButton("Reload");
                            btnReload.setStyle("-fx-background-color: #B4B3C9 ;");
                            // Reload asks the server for this store and invoice number and passes
                            // the sale, so loadSale replaces this row instead of opening a
                            // reprint.
                            btnReload.setOnAction((event) -> {
                                try {
                                    loadSale(new JSONObject()
                                            .put("storeId", sale.getStoreCode())
                                            .put("invoiceNumber", String.valueOf(sale.getInvoiceNumber())), sale);
                                } catch (JSONException ex) {
                                    Logger.getLogger(SalesReturnPane.class
                                            .getName()).log(Level.SEVERE, null, ex);
                                }
                            });
                            grid.add(btnReload, 1, 5);
                            // see if there is attatchment
                            if (!sale.img.isEmpty()) {
                                // The attachment button appears only when the sale has images, and
                                // it takes row 6.
                                JFXButton btnViewImage = new JFXButton("View Attachment");
                                btnViewImage.setStyle("-fx-background-color: #4FC4F6 ;");
                                grid.add(btnViewImage, 1, 6);
                                btnViewImage.setOnAction(event -> {
                                    FlowPane bp = new FlowPane();
                                    bp.setOrientation(Orientation.VERTICAL);

                                    // Each image is converted from AWT to a JavaFX image and
                                    // fitted within 300 by 300 with its aspect ratio kept, stacked
                                    // in a vertical FlowPane.
                                    sale.img.forEach(im -> {
                                        ImageView imgView = new ImageView();
                                        imgView.setFitWidth(300);
                                        imgView.setFitHeight(300);
                                        imgView.setPreserveRatio(true);
                                        imgView.setImage(SwingFXUtils.toFXImage(im, null));

                                        bp.getChildren().add(imgView);
                                    });

                                    // Stored in the shared dialog field, so a later returnSale,
                                    // loadSale or printInvoice closes it.
                                    dialog = new Dialog();
                                    dialog.initStyle(StageStyle.DECORATED);
                                    dialog.initOwner(santa.stage);
                                    dialog.setTitle("Files");
                                    dialog.setResizable(true);
                                    dialog.getDialogPane().setContent(bp);
                                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                                    dialog.show();
                                });

                            }

                            // The return button appears for synced COMPLETED sales and for any
                            // PENDINGRETURN or RETURNAPPROVED sale. Its label reads "Initiate
                            // Return Approval", "PENDING RETURN" or "RETURN" respectively.
                            if ((sale.getSyncFlag() && sale.getSaleStatus().equals(SaleStatus.COMPLETED.name())) || sale.getSaleStatus().equals(SaleStatus.PENDINGRETURN.name()) || sale.getSaleStatus().equals(SaleStatus.RETURNAPPROVED.name())) {
                                JFXButton btnReturn = new JFXButton("Initiate Return  Approval");
                                btnReturn.setStyle("-fx-background-color: #7c4ff6;");
                                if (sale.getSaleStatus().equals(SaleStatus.PENDINGRETURN.name())) {
                                    btnReturn.setText("PENDING RETURN");
                                }
                                if (sale.getSaleStatus().equals(SaleStatus.RETURNAPPROVED.name())) {
                                    btnReturn.setText("RETURN");
                                }
                                btnReturn.setOnAction((event) -> {
                                    // The status is read again at click time. COMPLETED and
                                    // PENDINGRETURN open the SalesReturn form with this pane,
                                    // while RETURNAPPROVED posts the return directly through
                                    // returnSale.
                                    if (sale.getSaleStatus().equals(SaleStatus.PENDINGRETURN.name()) || sale.getSaleStatus().equals(SaleStatus.COMPLETED.name())) {
                                        dialog = new Dialog();
                                        dialog.initStyle(StageStyle.DECORATED);
                                        dialog.initOwner(santa.stage);
                                        dialog.setTitle("Return");
                                        dialog.setResizable(true);
                                        dialog.getDialogPane().setContent(new SalesReturn(sale, SalesReturnPane.this));
                                        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                                        dialog.show();
                                    }
                                    if (sale.getSaleStatus().equals(SaleStatus.RETURNAPPROVED.name())) {
                                        returnSale(sale);
                                    }
                                });
                                // It goes to row 7 when the attachment button holds row 6, and to
                                // row 6 otherwise.
                                grid.add(btnReturn, 1, (sale.img.isEmpty() ? 6 : 7));
                            }

                            // With no sales rep the label reads "Sales Rep.: " and nothing more.
                            Label salesResponsible = new Label(sale.getSalesRep().isEmpty() ? "Sales Rep.: " : "Sales Responsible: " + sale.getSalesRep());

                            // Rows from here are placed at getRowCount() + 1, one past the next
                            // free row. With rows 0 to 6 filled, the count is 7 and this label
                            // lands in row 8.
                            grid.add(salesResponsible, 1, grid.getRowCount() + 1);

                            // Unsynced sales get a Sync button that pushes to the create endpoint.
                            // The admin Update button below pushes to the update endpoint whatever
                            // the sync state.
                            if (!sale.getSyncFlag()) {
                                JFXButton btnUpdate = new JFXButton("Sync");
                                btnUpdate.setStyle("-fx-background-color: #43C6B6;");
                                grid.add(btnUpdate, 1, grid.getRowCount() + 1);
                                btnUpdate.setOnAction((event) -> {
                                    pushSales(sale, "salesorder/createSalesorder");

                                });
                            }
                            // Here the role is compared by name, whereas the constructor converts
                            // it with UserType.valueOf.
                            if (currentUser.getRoleDescription().equals(UserType.Administrator.name())) {
                                JFXButton btnUpdate = new JFXButton("Update");
                                btnUpdate.setStyle("-fx-background-color: #73C6B6;");
                                grid.add(btnUpdate, 1, grid.getRowCount() + 1);
                                btnUpdate.setOnAction((event) -> {
                                    pushSales(sale, "salesorder/updateSalesorderDetails");

                                });
                            }

                            // The row tooltip shows the sale's sync error, which is empty for a
                            // sale without one.
                            tooltip.setText(sale.getSyncError());
                            setTooltip(tooltip);
                            //Cell Graphic is a GridPane
                            setGraphic(grid);
                        }
                    }
                };
                return cell;
            }
        });
        General.selectAll(SearchTF);
        // Opens a Duplicate Invoice report for the selected sale. Report errors are logged and the
        // dialog still opens without content. Unlike printInvoice, it neither sets Reprint on the
        // sale nor applies the dialog size.
        reprint.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (listview.getSelectionModel().getSelectedItem() != null) {
                    Dialog dialog = new Dialog();
                    dialog.initStyle(StageStyle.DECORATED);
                    dialog.initOwner(santa.stage);
                    dialog.setTitle("Duplicate Invoice");
                    dialog.setResizable(true);
                    try {
                        // ReportPane is built with the sale, and the report type decides that an
                        // invoice is rendered.
                        dialog.getDialogPane().setContent(new ReportPane(santa, ReportType.Invoice, listview.getSelectionModel().getSelectedItem()));
                    } catch (JRException ex) {
                        Logger.getLogger(SalesReturnPane.class
                                .getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(SalesReturnPane.class
                                .getName()).log(Level.SEVERE, null, ex);
                    }
                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                    dialog.show();
                }
            }
        });

        // Reprints the selected local sale through printInvoice. With no selection nothing
        // happens.
        menuMyStore.setOnAction(it -> {
            if (listview.getSelectionModel().getSelectedItem() != null) {
                printInvoice(listview.getSelectionModel().getSelectedItem());
            }
        });

        // Opens an invoice search for sales from other stores. Keeping it in the dialog field lets
        // loadSale and printInvoice close it when a result arrives.
        menuOtherStore.setOnAction(it -> {
            dialog = new Dialog();
            dialog.initStyle(StageStyle.DECORATED);
            dialog.initOwner(santa.stage);
            dialog.setTitle("Sale");
            dialog.setResizable(true);
            dialog.getDialogPane().setContent(new ReprintInvoiceSearchDialog(this));
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
            dialog.show();
        });

        // Passes no sale, so what gets pushed is decided inside SyncData.pushSales.
        btnResyncSale.setOnAction(et -> {
            pushSales(null, "salesorder/createSalesorder");
        });
    }

    /**
     * Shows an indeterminate progress overlay and runs SyncData.pushSales to the given endpoint in
     * a background Service. Every callback removes the overlay and shows a notification. On
     * success the current search text is searched again, which replaces a pending-sales list with
     * search results.
     */
    void pushSales(Sale s, String url) {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        // A negative progress makes the bar indeterminate. The binding below keeps it so, because
        // a Task's progress stays at -1 unless it updates it.
        progressIndicator.setProgress(-1.0f);

        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        // SyncData is built per push with the user's parent company, and the sync
                        // settings come from the application object.
                        new SyncData(santa, da, currentUser.getParentCompany()).pushSales(santa.syncSetting, s, url, new IWebCallBack() {
                            @Override
                            public void onSuccess(String data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Success, "Operation successful,Please reload the sale", SalesReturnPane.this);
                                populateSearch(SearchTF.getText());
                            }

                            @Override
                            public void onError(String data) {
                                // A "Read timed out" error is replaced with a generic retry
                                // message; any other error text is shown as it is.
                                mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, SalesReturnPane.this);
                                stackPane.getChildren().remove(box);
                            }

                            @Override
                            public void onTimeOut(String data) {

                                mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesReturnPane.this);
                                stackPane.getChildren().remove(box);
                            }
                        });

                        return null;
                    }
                };
            }
        };

        progressIndicator.progressProperty().bind(service.progressProperty());
        // An exception thrown out of call(), for example while building SyncData, fails the
        // Service; the overlay is then removed and the exception text is shown.
        service.setOnFailed(failEvent -> {
            stackPane.getChildren().remove(box);
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SalesReturnPane.this);
        });
        service.start();
    }

    /**
     * Shows several sales returned by loadSale in a dialog list, each drawn as a SaleReprintItem.
     */
    void showListviewDialog(ObservableList<Sale> sales) {
        ListView<Sale> list = new ListView<>();
        list.setPrefWidth(800);
        list.setPrefHeight(500);
        list.setItems(sales);

        list.setCellFactory(new Callback<ListView<Sale>, ListCell<Sale>>() {
            @Override
            public ListCell<Sale> call(ListView<Sale> param) {
                Tooltip tooltip = new Tooltip();
                ListCell<Sale> cell = new ListCell<Sale>() {
                    @Override
                    public void updateItem(Sale sale, boolean empty) {
                        super.updateItem(sale, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(null);

                            tooltip.setText(sale.getSyncError());
                            setTooltip(tooltip);

                            // The first row gets true as the SaleReprintItem flag and every other
                            // row gets false. The position is found with indexOf, so of two equal
                            // sales only the first counts as the first row.
                            int index = list.getItems().indexOf(sale);
                            SaleReprintItem srp = null;

                            if (index == 0) {
                                srp = new SaleReprintItem(sale, true, SalesReturnPane.this);

                            } else {
                                srp = new SaleReprintItem(sale, false, SalesReturnPane.this);
                            }

                            setGraphic(srp);
                        }
                    }
                };
                return cell;
            }
        });

        // Kept in the dialog field, so choosing a sale that leads to printInvoice closes this list
        // first.
        dialog = new Dialog();
        dialog.initStyle(StageStyle.DECORATED);
        dialog.initOwner(santa.stage);
        dialog.setTitle("Sale");
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(list);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
        dialog.show();
    }

    /**
     * Closes any open dialog, such as the return form, then posts the return in a background
     * Service. The payload holds the sale header and, for each line, the item code and the
     * quantity to return. On a RETURNED reply the sale is marked synced, the returned quantities
     * go back into stock and everything is saved, and the visible row is updated.
     */
    public void returnSale(Sale s) {
        if (dialog != null) {
            dialog.close();
        }
        //add username
        if (s.getSaleStatus().equals(SaleStatus.COMPLETED.name())) {
            // Only a COMPLETED sale gets the current user as returnedBy; for any other status the
            // value already on the sale is sent.
            s.setReturnedBy(currentUser.getUserName());
        }

        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);

        VBox box = new VBox(progressIndicator);

        try {
            box.setAlignment(Pos.CENTER);
            // The overlay is remembered in progressContainer as well as removed by the callbacks
            // below.
            progressContainer = box;
            stackPane.getChildren().add(box);

            Service service = new Service() {
                @Override
                protected Task createTask() {
                    return new Task() {
                        @Override
                        protected Object call() throws Exception {

                            JSONObject json = new JSONObject();
                            // Header fields are sent under the server's names: the sale id as
                            // salesId and the header invoice number as invoiceNumber.
                            json.put("salesId", s.getSaleId());
                            json.put("invoiceNumber", s.getHdInvoiceNo());
                            json.put("storeId", s.getStoreCode());
                            json.put("returnComment", s.getReturnComment());
                            json.put("returnedBy", s.getReturnedBy());
                            JSONArray jsonArr = new JSONArray();

                            // Every line is sent, including lines whose quantity to return is
                            // zero.
                            s.getSaleItemsList().forEach(item -> {
                                try {
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("itemId", item.getItemCode());
                                    jsonObj.put("returnQty", item.getQtyToreturnQty());
                                    jsonArr.put(jsonObj);
                                } catch (JSONException ex1) {
                                    // A JSON error on one line removes the overlay and shows the
                                    // error; the loop and the request still go on.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, ex1.getMessage(), SalesReturnPane.this);
                                    });

                                }
                            });
                            json.put("lines", jsonArr);

                            System.out.println("payload:" + jsonArr.toString());

                            new WebRequest(WebRequest.SALES_RETURN, RequestTypeEnum.POST, json.toString(), null,
                                    new IWebCallBack() {
                                @Override
                                public void onSuccess(String data) {

                                    try {
                                        // The reply is read as a JSON array and only its first
                                        // object is used. An empty array shows the generic retry
                                        // error, and the overlay is removed without saving.
                                        JSONArray jsonArr = new JSONArray(data);
                                        if (jsonArr.length() > 0) {
                                            JSONObject json = jsonArr.getJSONObject(0);
                                            // Status and sync error are copied from the reply onto
                                            // the sale, and a JSON null error becomes an empty
                                            // string.
                                            s.setSaleStatus(json.getString("salesOrderStatus"));
                                            s.setSyncError(json.isNull("syncError") ? "" : json.getString("syncError"));
                                            // Local lists collect just the records changed by this
                                            // reply, so each update writes only them.
                                            SaleList sl = new SaleList(da);
                                            StockItemList stockItemList = new StockItemList(da);
                                            SaleItemList saleItemList = new SaleItemList(da);
                                            // Stock and return quantities change only when the
                                            // reply has no error and the status is RETURNED.
                                            if (s.getSyncError().isEmpty() && s.getSaleStatus().equals(SaleStatus.RETURNED.name())) {

                                                //reset returnedqty
                                                s.setSyncFlag(true);

                                                // For each returned line, its server return quantity
                                                // is copied onto the local line that has the same
                                                // item code.
                                                JSONArray salelines = json.getJSONArray("salesOrderLines");
                                                for (int j = 0; j < salelines.length(); j++) {
                                                    JSONObject sljson = salelines.getJSONObject(j);
                                                    String itemCode = sljson.getString("itemId");
                                                    // An item id that matches no local line leaves item
                                                    // null. The NullPointerException that follows lands
                                                    // in the catch below, which shows its message.
                                                    SaleItem item = s.getSaleItemsList().stream().filter(prdct -> prdct.getItemCode().equals(itemCode)).findAny().orElse(null);
                                                    // A JSON null return quantity is stored as 0.
                                                    item.setReturnQty(sljson.isNull("returnQty") ? 0f : sljson.getInt("returnQty"));

                                                }
                                                //add applicable returns to stock and update
                                                s.getSaleItemsList().forEach(si -> {
                                                    // Only lines with a positive return quantity change
                                                    // stock. A parent stock item holding 10 with 3
                                                    // returned is set to 13, and both the stock item and
                                                    // the line are queued for saving.
                                                    if (si.getReturnQty() > 0) {
                                                        if (da == null) {
                                                            System.out.println("Da is null");
                                                        }
                                                        si.setDbAccess(da);
                                                        si.getParentStockItem().setQuantity(si.getParentStockItem().getQuantity() + si.getReturnQty());
                                                        stockItemList.getOriginalList().add(si.getParentStockItem());
                                                        saleItemList.getOriginalList().add(si);
                                                    }
                                                });
                                            }

                                            // The sale itself is saved whatever the reply said, so
                                            // a status other than RETURNED and any sync error are
                                            // stored too.
                                            sl.getOriginalList().add(s);
                                            sl.update();

                                            // Empty lists are skipped, so no update is issued when
                                            // nothing went back to stock.
                                            if (!stockItemList.getOriginalList().isEmpty()) {
                                                stockItemList.update();
                                            }

                                            if (!saleItemList.getOriginalList().isEmpty()) {
                                                saleItemList.update();
                                            }

                                            // The visible row is matched by invoice number and
                                            // updated in place so the cell redraws with its new
                                            // state. The overlay is removed and success is shown
                                            // whether or not such a row is found.
                                            Sale sale1 = listview.getItems().stream().filter(prdct -> prdct.getInvoiceNumber() == s.getInvoiceNumber()).findAny().orElse(null);
                                            if (sale1 != null) {
                                                sale1.setSaleStatus(s.getSaleStatus());
                                                sale1.setSyncFlag(s.getSyncFlag());
                                                sale1.setSyncError(s.getSyncError());

                                                // The overlay removal, the list refresh and the
                                                // notification are posted to the FX thread with
                                                // Platform.runLater.
                                                Platform.runLater(() -> {
                                                    System.out.println("status :" + s.getSaleStatus());
                                                    stackPane.getChildren().remove(box);
                                                    listview.refresh();
                                                    mainPage.showNotification(NotificationType.Success, "Operation successful", SalesReturnPane.this);
                                                });

                                            } else {
                                                Platform.runLater(() -> {
                                                    stackPane.getChildren().remove(box);
                                                    mainPage.showNotification(NotificationType.Success, "Operation successful", SalesReturnPane.this);
                                                });
                                            }
                                        } else {
                                            // An empty reply array counts as a failure and shows
                                            // the generic retry message.
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesReturnPane.this);
                                            });
                                        }
                                    } catch (Exception ex) {
                                        // Any exception while reading the reply or saving is
                                        // logged and its message shown, with the overlay removed.
                                        Platform.runLater(() -> {
                                            Logger.getLogger(SalesReturnPane.class
                                                    .getName()).log(Level.SEVERE, null, ex);
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesReturnPane.this);
                                        });
                                    }
                                }

                                @Override
                                public void onError(String data) {
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, SalesReturnPane.this);
                                    });
                                }

                                @Override
                                public void onTimeOut(String data) {
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesReturnPane.this);
                                    });
                                }
                            }).execute(false);
                            return null;
                        }
                    };
                }
            };

            progressIndicator.progressProperty().bind(service.progressProperty());
            service.start();
        } catch (Exception ex) {
            // Only errors thrown while setting up or starting the Service reach here; the overlay
            // is removed and the error is logged.
            stackPane.getChildren().remove(box);
            Logger.getLogger(SalesPane.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Closes any open dialog and fetches the sales that match the JSON condition in the
     * background. The result goes one of four ways: with no local sale, several results open the
     * list dialog and one result is reprinted. With a local sale, the first result replaces it in
     * storage and in the list. With no results at all, "No sale found" is shown.
     */
    public void loadSale(JSONObject js, Sale s) {
        if (dialog != null) {
            dialog.close();
        }
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);

        VBox box = new VBox(progressIndicator);

        try {
            box.setAlignment(Pos.CENTER);
            progressContainer = box;
            stackPane.getChildren().add(box);

            Service service = new Service() {
                @Override
                protected Task createTask() {
                    return new Task() {
                        @Override
                        protected Object call() throws Exception {
                            // SyncData is built with the application's current user company, not
                            // the inherited currentUser used by pushSales.
                            SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                            // The condition JSON text is appended to the query string as it is.
                            String url = "salesorder/getSalesorder?condition=" + js.toString();
                            syncData.getSale(url, da, new ISaleCallBack() {
                                @Override
                                public void onSuccess(SaleList data) {
                                    System.out.println(data.toString());
                                    stackPane.getChildren().remove(box);
                                    // For example, three results with s null open the list dialog,
                                    // one result with s null goes straight to printInvoice, and
                                    // zero results show "No sale found".
                                    if (data.getOriginalList().size() > 0 && s == null) {
                                        if (data.getOriginalList().size() > 1) {
                                            showListviewDialog(data.getOriginalList());
                                        } else {
                                            printInvoice(data.getOriginalList().get(0));
                                        }
                                    } else {
                                        // Only the first server result is used to replace the
                                        // local sale; any further results are ignored.
                                        if (data.getOriginalList().size() > 0 && s != null) {
                                            try {
                                                SaleList list = new SaleList(da);
                                                SaleItemList lines = new SaleItemList(da);
                                                // sale as returned by the server

                                                Sale saleFromServer = data.getOriginalList().get(0);
                                                // Like its lines below, the server sale is marked
                                                // Changed before list.update(), and it keeps the
                                                // local transaction date in place of the server's.
                                                saleFromServer.setState(ObjectState.Changed);
                                                saleFromServer.setTransactionDate(s.getTransactionDate());
                                                saleFromServer.setDbAccess(da);
                                                // The snapshot is taken after the state, date and
                                                // database access are set, so it includes those
                                                // edits.
                                                saleFromServer.vClone = saleFromServer.Clone();

                                                list.getOriginalList().add(saleFromServer);
                                                // mark the lines as changed so they are saved
                                                saleFromServer.getSaleItemsList().forEach(ret -> {
                                                    ret.vclone = ret.clone();
                                                    ret.setDbAccess(da);
                                                    // As a locally read line, it keeps the unit it was loaded with for the refund.
                                                    ret.loadedUnit = ret.getParentUnit().clone();
                                                    // Each line is cloned into vclone and given the
                                                    // database access before it is marked Changed.
                                                    ret.setState(ObjectState.Changed);
                                                });

                                                // The header is saved before the lines.
                                                lines.getOriginalList().addAll(saleFromServer.getSaleItemsList());
                                                // save sale and sale items
                                                list.update();
                                                lines.update();

                                                // The local payments are attached only after saving,
                                                // so the row shows them while this save does not
                                                // write them.
                                                saleFromServer.setPayments(s.getPayments());

                                                // replace
                                                System.out.println("SaleId:" + saleFromServer.getSaleId());
                                                // The server sale takes the local sale's position in
                                                // the list. If s is no longer in the list, indexOf
                                                // gives -1, remove throws, and the catch shows the
                                                // error.
                                                int index = listview.getItems().indexOf(s);
                                                listview.getItems().remove(index);
                                                listview.getItems().add(index, saleFromServer);
                                                mainPage.showNotification(NotificationType.Success, "Sale with invoice  number " + s.getHdInvoiceNo() + " loaded successfully", SalesReturnPane.this);
                                                listview.refresh();
                                            } catch (Exception ex) {
                                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesReturnPane.this);

                                            }
                                        } else {
                                            // Also reached when a local sale was given but the
                                            // server returned nothing.
                                            mainPage.showNotification(NotificationType.Information, "No sale found", SalesReturnPane.this);
                                        }
                                    }
                                }

                                @Override
                                public void onError(String data) {
                                    // As in pushSales, a read timeout is reported with the generic
                                    // retry message.
                                    mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, SalesReturnPane.this);
                                    stackPane.getChildren().remove(box);
                                }

                                @Override
                                public void onTimeOut(String data) {
                                    mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesReturnPane.this);
                                    stackPane.getChildren().remove(box);
                                }
                            });

                            return null;
                        }
                    };
                }
            };

            progressIndicator.progressProperty().bind(service.progressProperty());
            // A failure thrown out of call() removes the overlay and shows the exception text.
            service.setOnFailed(failEvent -> {
                stackPane.getChildren().remove(box);
                mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SalesReturnPane.this);
            });
            service.start();
        } catch (Exception ex) {
            stackPane.getChildren().remove(box);
            Logger.getLogger(SalesPane.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Closes the shared dialog, such as the other-store search or the multi-sale list, then opens
     * a Duplicate Invoice report for the sale. The new dialog is local and not stored, so a later
     * call does not close it.
     */
    void printInvoice(Sale s) {
        if (this.dialog != null) {
            this.dialog.close();
        }
        Dialog dialog = new Dialog();
        dialog.initStyle(StageStyle.DECORATED);
        dialog.initOwner(santa.stage);
        dialog.setTitle("Duplicate Invoice");
        dialog.setResizable(true);

        // The preferred size comes from the application's dialog dimensions.
        dialog.getDialogPane().setPrefHeight(Santa.dialogHeight.floatValue());
        dialog.getDialogPane().setPrefWidth(Santa.dialogWidth.floatValue());
        try {
            // Reprint is set on the sale before ReportPane is built from it, so it marks the
            // printed copy as "Duplicate".
            s.Reprint = "Duplicate";
            dialog.getDialogPane().setContent(new ReportPane(santa, ReportType.Invoice, s));
        } catch (JRException ex) {
            Logger.getLogger(SalesReturnPane.class
                    .getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SalesReturnPane.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
        dialog.show();
    }

    /**
     * The customer grid shows only for a sale with a parent customer, filling name, date, phone
     * and customer number; otherwise the grid is hidden.
     */
    void setCustomerInfo(Sale sale) {
        if (sale.getParentCustomer() != null) {
            grid.setVisible(true);
            lblUsername.setText(sale.getCustomerName());
            // The date is shown as day-month-year with 24-hour time, for example "dd-MM-yyyy
            // HH:mm:ss".
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            String saleDateString = format.format(sale.getTransactionDate());
            lblDate.setText(saleDateString);
            lblPnum.setText(sale.getCustomerPhoneNumber());
            lblSap.setText(sale.getd365CustomerNo());

        } else {
            grid.setVisible(false);
        }
    }

    /**
     * Resets the working sale, totals, tables and customer grid, then searches local sales by text
     * between the chosen dates. Store names are filled in, and a single result is selected and
     * shown at once.
     */
    @Override
    public void populateSearch(String SearchValue) {
        tempParamValue.clear();
        sale = new Sale(da);
        lblTotal.setText("0.0");

        tbItem.getItems().clear();
        tbPayment.getItems().clear();
        grid.setVisible(false);

        // A cleared date picker passes null for that bound instead of a date.
        saleList = Sale.SearchSaleItemForSaleReturn(SearchValue, from.getValue() != null ? java.sql.Date.valueOf(from.getValue()) : null, to.getValue() != null ? java.sql.Date.valueOf(to.getValue()) : null, da, currentUser);
        listview.getItems().clear();

        saleList.getOriginalList().forEach(val -> {
            // Unlike the pending-sales load, only a null or empty store code falls back to the
            // user's company store here.
            String storeCode = (val.getStoreCode() != null && !val.getStoreCode().isEmpty())
                    ? val.getStoreCode() : currentUser.getParentCompany().getStoreCode();
            val.storeName = storeDataList.getOriginalList().stream().filter(x -> x.getCode().equals(storeCode)).findAny().get().getName();
        });
        listview.getItems().addAll(saleList.getOriginalList());
        // With exactly one result, the tables are filled and the customer is shown as well as the
        // row being selected.
        if (saleList.getOriginalList().size() == 1) {
            listview.getSelectionModel().select(0);
            tbItem.setItems(saleList.getOriginalList().get(0).getSaleItemsList());
            tbItem.refresh();

            tbPayment.setItems(saleList.getOriginalList().get(0).getPayments().getOriginalList());
            tbPayment.refresh();

            setCustomerInfo(saleList.getOriginalList().get(0));
        }
        listview.refresh();
    }

    /**
     * Feeds the autocomplete. Null or empty text gives an empty list without a query, and an SQL
     * error is logged and also gives an empty list.
     */
    @Override
    public List<SearchClass> searchData(String searchString) {
        if (searchString != null && !searchString.equals("")) {
            try {
                return SaleList.selectAutoComplete(searchString, da);
            } catch (SQLException ex) {
                Logger.getLogger(SalesPane.class
                        .getName()).log(Level.SEVERE, null, ex);
                return new ArrayList<>();
            }
        } else {
            return new ArrayList<>();

        }

    }

    /**
     * Runs the same search as choosing a suggestion, using the text as typed.
     */
    @FXML
    private void SearchButtonOnAction(final ActionEvent event) {
        populateSearch(SearchTF.getText());
    }

    @FXML
    private void RefreshButtonOnAction(final ActionEvent event) {
        resetSalereturn();
    }

    private void resetSalereturn() {
    }

    /**
     * A return is attempted only when the list has rows and the selected sale has a line with a
     * quantity to return. Errors are shown rather than thrown; it then returns false.
     */
    private boolean returnItem() {

        try {
            if (listview.getItems().size() > 0) {
                // A return runs only when needToSave finds a quantity to return on the selected
                // sale's lines.
                if (needToSave()) {
                    // The current user is set as staff before returnSales performs the return on
                    // the sale.
                    sale.setStaff(mainPage.currentUser);
                    sale.returnSales();
                    resetSalereturn();
                    mainPage.showNotification(NotificationType.Information, "Operation Successful", this);
                }
            }
        } catch (Exception e) {
            mainPage.showNotification(NotificationType.Error, e.getMessage(), this);
            return false;
        }
        // True is also returned when no return was attempted, for example with an empty list.
        return true;
    }

    /**
     * Makes the selected sale the working sale and binds its lines and payments to the tables. It
     * then fills the voucher labels and the customer grid. With no selection the tables keep what
     * they showed.
     */
    private void loadSaleItems() {
        tempParamValue.clear();
        sale = listview.getSelectionModel().getSelectedItem();
        if (sale != null) {
            tbItem.setItems(sale.getSaleItemsList());
            tbItem.refresh();
            tbPayment.setItems(sale.getPayments().getOriginalList());
            tbPayment.refresh();

            // Voucher amount and code are shown only when the voucher amount is above zero; an
            // amount of 0.0 leaves both labels blank.
            lblVoucherAmt.setText(sale.getPromoVoucherAmt() > 0.0 ? (General.toNaira() + General.formatDecimalToMoneyString(sale.getPromoVoucherAmt())) : "");
            lblVoucherCode.setText(sale.getPromoVoucherAmt() > 0.0 ? sale.getPromoVoucher() : "");
            setCustomerInfo(sale);
        }
    }

    /**
     * Sets the inherited errorMessage and needToSave fields. needToSave becomes true when any line
     * of the working sale has a sold quantity above zero. An error is shown and false returned
     * only when errors were collected.
     */
    @Override
    boolean validateControl() {
        errorMessage = "";
        // Here needToSave is the inherited field, not the method below, and it is based on
        // getQuantity rather than on the quantity to return.
        needToSave = false;

        if (sale != null) {
            for (SaleItem sa : sale.getSaleItemsList()) {
                if (sa.getQuantity() > 0) {
                    //A sale item has been added
                    needToSave = true;
                    break;
                }
            }
        }

        if (needToSave) {
            if (sale.getSaleItemsList().size() == 0) {
                errorMessage += "No item to sell";
            }

            if (!errorMessage.equals("")) {
                mainPage.showNotification(NotificationType.Error, errorMessage, this);
                return false;
            }
        }

        return true;
    }

    @Override
    boolean needToSave() {
        //true if any line of the selected sale has a quantity to return

        if (sale != null) {
            // Both the working sale and a list selection must be present. The lines checked are
            // the selection's; a line with 0.5 to return gives true.
            if (listview.getSelectionModel().getSelectedItem() != null) {
                for (SaleItem saleitem : listview.getSelectionModel().getSelectedItem().getSaleItemsList()) {

                    if (saleitem.qtyToreturnQtyProperty().get() > 0.0f) {
                        return true;

                    }
                }
            }
        }

        return false;
    }

    /**
     * Performs the return and, only if returnItem reports success, goes back to the main menu by
     * closing the notification, showing the menu and hiding the bottom bar.
     */
    @Override
    void yes() {
        try {
            // returnItem handles its own errors; after a failed return the screen stays.
            if (!returnItem()) return;

            // isToMenu is set before the content switch, as in no().
            mainPage.isToMenu = true;
            closeNotification();
            mainPage.hbCenter.setContent(mainPage.menuControl);
            mainPage.hbBottom.setVisible(false);
        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
        }

    }

    /**
     * Goes back to the main menu without returning anything, using the same steps as yes().
     */
    @Override
    void no() {
        mainPage.isToMenu = true;
        closeNotification();
        mainPage.hbCenter.setContent(mainPage.menuControl);
        mainPage.hbBottom.setVisible(false);
    }

    /**
     * Delegates to the main page, which owns the notification.
     */
    @Override
    void closeNotification() {
        mainPage.closeNotification();
    }

    /**
     * Only flags that the next navigation goes to the menu; nothing is saved here.
     */
    @Override
    void completeControl() {
        mainPage.isToMenu = true;
    }

}
