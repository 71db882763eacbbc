/*
 * Runs an audit screen for store sales. The user picks a store and a date range, or types invoice
 * numbers, and the screen fetches matching sales as JSON from a back-end HTTP service. It turns
 * each reply into Sale objects with line items, serials, payments and a customer, and shows them
 * in a list with a status icon. Picking a sale fills the item and payment tables and the customer
 * grid; a filter combo narrows the loaded set by status. Approve and Resync post the selected
 * sales back to the service and then reload. Network work runs inside JavaFX Service tasks, and
 * screen updates go back through Platform.runLater; saleList, sale and oldselectedSale carry state
 * between these steps.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextArea;
import com.sylator.santa.Account;
import com.sylator.santa.Customer;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.Sale;
import com.sylator.santa.SaleAccountDetailResolver;
import com.sylator.santa.SaleItem;
import com.sylator.santa.SaleItemSerial;
import com.sylator.santa.SearchClass;
import com.sylator.santa.Store;
import com.sylator.santa.SyncSetting;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.AccountDataList;
import com.sylator.santa.list.SaleList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.list.SyncSettingDataList;
import com.sylator.santa.list.UnitDataList;
import com.sylator.santa.report.ReportType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import net.sf.jasperreports.engine.JRException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.controlsfx.control.MaskerPane;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen controller built on UIParent; the constructor does all the wiring, and the
 * package-private methods below do the loading and posting, most of them on worker threads.
 */
public class SalesReturnPaneAudit extends UIParent {


    //FX Controls
    @FXML
    private JFXComboBox<String> cmbFilter;
    @FXML
    private JFXButton SearchButton;
    /**
     * Shown only for a selected sale that has an approving user and is manual or has a sync error;
     * runs resync() for every selected sale.
     */
    @FXML
    private JFXButton resyncSale;
    /**
     * Shown only for a selected sale with no approving user that is manual or has a sync error;
     * runs approve() for the selected sales.
     */
    @FXML
    private JFXButton btnApprove;
    @FXML
    private JFXDatePicker fromDate;
    @FXML
    private JFXDatePicker toDate;
    @FXML
    private StackPane stackPane;
    @FXML
    private SplitMenuButton rpt;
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
    private Label totCaption;
    @FXML
    private Label lblcount;
    @FXML
    private Label lblFilter;
    @FXML
    private Label lblCusPno;
    @FXML
    private Label lblcusName;
    @FXML
    private Label lblVoucherCode;
    @FXML
    private Label lblVoucherAmt;
    @FXML
    private MenuItem summaryRpt;
    @FXML
    private MenuItem detailRpt;
    @FXML
    private JFXTextArea lblSaleComment;
    /**
     * Bound both ways to the selected sale's approving comment by setCustomerInfo, so text typed
     * here becomes the "Comment" that approve() sends.
     */
    @FXML
    private JFXTextArea lblAuditComent;
    /**
     * When this holds any text, the Search button calls SearchWithInvoice instead of Search;
     * searchChanged clears it after each load.
     */
    @FXML
    private JFXTextArea textAreaInvoice;
    /**
     * Customer detail grid; it stays hidden until setCustomerInfo finds a customer on the shown
     * sale, and every reload or filter change hides it again.
     */
    @FXML
    private GridPane grid;
    @FXML
    private TableView<SaleAccountDetailResolver> tbPayment;
    @FXML
    private TableView<SaleItem> tbItem;
    @FXML
    private TableColumn<SaleItem, String> colItemCode;
    @FXML
    private TableColumn<SaleItem, String> colDescription;
    @FXML
    private TableColumn<SaleItem, String> colStore;
    @FXML
    private TableColumn<SaleItem, String> colRet;
    @FXML
    private TableColumn<SaleItem, Float> colQty;
    @FXML
    private TableColumn<SaleItem, Double> colPrice;
    @FXML
    private TableColumn<SaleAccountDetailResolver, Double> colAmount;
    @FXML
    private TableColumn<SaleAccountDetailResolver, String> colAccNo;
    @FXML
    private TableColumn<SaleAccountDetailResolver, String> colAccType;
    @FXML
    private TableColumn<SaleAccountDetailResolver, String> colpaycode;
    @FXML
    private TableColumn<SaleAccountDetailResolver, String> colAccName;
    @FXML
    private TableColumn colSerial;
    @FXML
    private TableColumn colLineStatus;

    /**
     * Holds the most recent progress box that a background action added to stackPane; each task
     * removes its own local box when it finishes.
     */
    VBox progressContainer;
    /**
     * Set to multiple selection in the constructor: approve and resync act on every selected sale,
     * while the detail tables follow only the focused selected item.
     */
    @FXML
    private ListView<Sale> listview;
    @FXML
    private JFXComboBox<Store> cmbStore;
   
    /**
     * The sale whose items and payments are in the tables. loadSaleItems sets it from the
     * selection, populateSearch resets it to a new empty Sale, and the filter listener falls back
     * to it.
     */
    private Sale sale = null;
    private ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
    /**
     * Last full result set. Search and SearchWithInvoice clear and refill this same object on a
     * worker thread, populateSearch swaps in a new object, and the filter combo always works from
     * it.
     */
    private SaleList saleList;
    UnitDataList unitDataList;
   
    Customer currentCustomer;

    //Variables
    
    Double Total = 0.00;
    /**
     * Every back-end call builds its URL from the first row's BEURL, so at least one SyncSetting
     * row must be loaded before any search, approve or resync.
     */
    SyncSettingDataList syncSettingDataList = null;
    /**
     * Sorted by name, then given a synthetic "All" entry at index 0 with code "-1". It feeds the
     * store combo and is used to turn store codes from the server into names.
     */
    StoreDataList storeDataList = null;
    AccountDataList accontDataList = null;
    /**
     * Kept as a field because the lambda in the resync handler appends to it, and a lambda cannot
     * reassign a captured local.
     */
    String errormsg;
    /**
     * The previously selected sale. setCustomerInfo unbinds its approving comment from the audit
     * text area before binding the new one, and every search resets it to null.
     */
    Sale oldselectedSale;
    /**
     * Field rather than local so the serial-list lambda can increment it; each click resets it to
     * 0, so the serials are numbered from 1.
     */
    int i =0;
    /**
     * Loads this screen's FXML through the super call, loads units, sync settings, stores,
     * accounts and products from the local data access object, then installs the cell factories
     * and listeners. The controls it touches must be set up by the time the super call returns.
     */
    public SalesReturnPaneAudit(Santa app) {
        super("SalesReturnPaneAudit.fxml", app);

        title = "Sale Information Page";

        //Execute the query to initialize the unit datalist object
        unitDataList = new UnitDataList(da);
        unitDataList.SelectAll();

        //Initialize Sale Data List
        saleList = new SaleList(da);

       
        // Both pickers start on today, so a Search with no other change covers today from 00:00:00
        // to 23:59:59.
        fromDate.setValue(LocalDate.now());
        toDate.setValue(LocalDate.now());


        grid.setVisible(false);

      
        //Get all the Sync Setting
        syncSettingDataList = new SyncSettingDataList(da);
        syncSettingDataList.selectAll("Select * From SyncSetting", da);

        storeDataList = new StoreDataList(da);
        storeDataList.selectAll(da);
        // Multiple selection lets one approve or resync call cover several sales at once.
        listview.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
       
        // Builds the filter options from the enum names, in declaration order: None, Pending,
        // AuditApproved, SuccessfullyPosted, Failed.
        ObservableList<String> reportFilter = FXCollections.observableArrayList();
        for (int i = 0; i < ReportFilterEnum.values().length; i++) {
            reportFilter.add(ReportFilterEnum.values()[i].name());
        }
        cmbFilter.setItems(reportFilter);
        // Rebuilds the list view from saleList with no network call. The chosen filter decides
        // which loaded sales stay, and then the tables and grid are reset.
        cmbFilter.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                SaleList sales = new SaleList(da);
                // searchChanged clears the combo's selection, which fires this listener with a
                // null new value. Falling back to the old value re-applies the previous filter,
                // for example "Pending", to the freshly loaded saleList.
                String value = newValue == null ? oldValue : newValue;
                // With nothing loaded, a filter change leaves the list view as it was.
                if (saleList.getOriginalList().size() > 0) {
                    if (value.equals(ReportFilterEnum.None.name())) {
                        sales.getOriginalList().addAll(saleList.getOriginalList());
                    } else if (value.equals(ReportFilterEnum.AuditApproved.name())) {
                        // AuditApproved keeps manual sales with no sync error that have an
                        // approving user but no posting user.
                        sales.getOriginalList().addAll(saleList.getOriginalList().stream().filter(p -> p.getSyncError().isEmpty() && p.postingUser.isEmpty() && !p.approvingUser.isEmpty() && p.getIsManual()).collect(Collectors.toList()));
                    } else if (value.equals(ReportFilterEnum.Pending.name())) {
                        // Pending keeps manual sales with no sync error that have neither an
                        // approving user nor a posting user.
                        sales.getOriginalList().addAll(saleList.getOriginalList().stream().filter(p -> p.getSyncError().isEmpty() && p.getIsManual() && p.postingUser.isEmpty() && p.approvingUser.isEmpty()).collect(Collectors.toList()));

                    } else if (value.equals(ReportFilterEnum.SuccessfullyPosted.name())) {
                        // SuccessfullyPosted keeps every non-manual sale with no sync error,
                        // whatever the user fields hold.
                        sales.getOriginalList().addAll(saleList.getOriginalList().stream().filter(p -> p.getSyncError().isEmpty() && !p.getIsManual()).collect(Collectors.toList()));
                    } else {
                        // The final branch serves Failed and any other name: it keeps every sale
                        // whose sync error text is not empty.
                        sales.getOriginalList().addAll(saleList.getOriginalList().stream().filter(p -> !p.getSyncError().isEmpty()).collect(Collectors.toList()));
                    }

                    // Replacing the items clears the selection, so the selection listener fires
                    // with null and the tables must be refilled below.
                    listview.getItems().clear();
                    listview.getItems().addAll(sales.getOriginalList());
                    
                    tbItem.getItems().clear();
                    tbPayment.getItems().clear();
                    grid.setVisible(false);
                    // With exactly one match, that sale is selected and its items, payments and
                    // customer are shown at once.
                    if (sales.getOriginalList().size() == 1) {
                        listview.getSelectionModel().select(0);
                        tbItem.setItems(sales.getOriginalList().get(0).getSaleItemsList());
                        tbItem.refresh();
                        tbPayment.setItems(sales.getOriginalList().get(0).getPayments().getOriginalList());
                        tbPayment.refresh();
                        setCustomerInfo(sales.getOriginalList().get(0));
                    }else if (sale != null) {
                     tbItem.setItems(sale.getSaleItemsList());
                        tbItem.refresh();
                        tbPayment.setItems(sale.getPayments().getOriginalList());
                        tbPayment.refresh();
                    }
                }

            }
        });

        // For each sale line that has serials, this cell shows an eye button; clicking it opens a
        // dialog listing those serials. Lines without serials show nothing.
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

                            // The cell's own String value is not used; the SaleItem is read from
                            // the table by the row index.
                            final SaleItem req = getTableView().getItems().get(getIndex());

                            // The graphic is set to null in the other branch because cells are
                            // reused as rows scroll, and a stale button would otherwise stay on a
                            // line without serials.
                            if (!req.getSerials().getOriginalList().isEmpty()) {
                                lbl.setPrefHeight(30);
                                lbl.setPrefWidth(30);
                                lbl.setPadding(new Insets(0, 5, 0, 5));
                                lbl.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.GREEN).size(15));
                                lbl.setOnAction(e -> {
                                    ObservableList<NameValueObject> observableList = FXCollections.observableArrayList();
                                    // For a line with serials A and B, the dialog receives key "1"
                                    // with data A and key "2" with data B.
                                    i = 0;
                                    req.getSerials().getOriginalList().forEach(x -> {
                                        i++;
                                        NameValueObject valuePair = new NameValueObject(da);
                                        valuePair.setKey(Integer.toString(i));
                                        valuePair.setData(x.getSerial());
                                        observableList.add(valuePair);
                                    });
                                    //display dialog
                                    JFXDialog dialog = new JFXDialog();

                                    // The dialog opens over stackPane and cannot be closed by
                                    // clicking the overlay, so SerialView receives the dialog to
                                    // close it.
                                    dialog.setDialogContainer(stackPane);

                                    dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                                    dialog.setContent(new SerialView(santa, dialog, req.getItemName(), observableList));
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

        //set The cell factory for serial
        colSerial.setCellFactory(cellFactoryVieSerial);
        btnApprove.setVisible(false);
        // Compares store names without regard to case, so "bravo" sorts after "Alpha".
        Comparator<? super Store> comparatorMyObject_Name = new Comparator<Store>() {

            @Override
            public int compare(Store o1, Store o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        };
        // Sorting happens before "All" is inserted at index 0, so "All" always stays first in the
        // combo.
        Collections.sort(storeDataList.getOriginalList(), comparatorMyObject_Name);
        resyncSale.setVisible(false);
       
        //Add the "All" store option at the top
        Store store = new Store(da);
        // Code "-1" marks the "All" entry; the approve and resync handlers refuse to run while it
        // is selected.
        store.setCode("-1");
        store.setName("All");
        storeDataList.getOriginalList().add(0, store);

        //Get all the accounts
        accontDataList = new AccountDataList(da);
        // Accounts are loaded and sorted by name so the account-name column's autocomplete offers
        // them in alphabetical order.
        accontDataList.selectAll("Select *from Account", da.getEmptyParameterValues());

        Comparator<? super Account> comparatorMyObject_Name_Account = new Comparator<Account>() {

            @Override
            public int compare(Account o1, Account o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        };
        Collections.sort(accontDataList.getOriginalList(), comparatorMyObject_Name_Account);
        cmbStore.setItems(storeDataList.getOriginalList());
        cmbStore.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {

            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
             
            }
        });

        cmbStore.setItems(storeDataList.getOriginalList());
        cmbStore.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {

            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
             
            }
        });

        lblSap.setText("");
        lblCusPno.setText("");
        lblcusName.setText("");

        Circle circle = new Circle(15, 15, 42);

        Tooltip tp = new Tooltip("Search by the following\nName\nPhone Number\nInvoice Number\nStaff");
        Tooltip.install(circle, tp);



        // santa.Products is shared across the application, so products are loaded only when it is
        // empty. A SQL failure is logged and leaves it empty, so the next construction tries
        // again.
        if(santa.Products.isEmpty()){
        //Download all the stock items
        try {
            santa.Products.addAll(StockItemList.selectAllYuProducts(da));
        } catch (SQLException ex) {
            Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, ex);
        }
        }
        // PropertyValueFactory looks up the property by name at run time, so each string here must
        // match a property or getter on the row type, or the column shows blanks.
        colRet.setCellValueFactory(new PropertyValueFactory("returnQty"));

        //itemcode
        colItemCode.setCellValueFactory(new PropertyValueFactory("itemCode"));
        // Item-code cells autocomplete from the shared product list loaded above.
        Callback<TableColumn<SaleItem, String>, TableCell<SaleItem, String>> itemCodeFactory = (param) -> new CustomEditableTableColumnsSaleItemItemCodeAutocomplete(santa.Products);

        colItemCode.setCellFactory(itemCodeFactory);

        //description
        colDescription.setCellValueFactory(new PropertyValueFactory("itemName"));
        // Shows the item name in a label whose tooltip is bound to the row item's
        // serialToolTipProperty.
        colDescription.setCellFactory(param -> {
            TableCell<SaleItem, String> cell = new TableCell<SaleItem, String>() {
                @Override
                public void updateItem(final String value, final boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {
                        final Label lbl = new Label(value);
                        // getTableRow().getItem() can be null while a row is not yet attached to
                        // an item; the label is then shown without a tooltip.
                        SaleItem item = getTableRow().getItem();
                        if (item != null) {
                            final Tooltip tooltip = new Tooltip(item.serialToolTipProperty());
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

        //quantity
        colQty.setCellValueFactory(new PropertyValueFactory("quantity"));
        //selling price
        colPrice.setCellValueFactory(new PropertyValueFactory("sellingPrice"));

        //amount paid
        colAmount.setCellValueFactory(new PropertyValueFactory("amountPaid"));
        //Storename
        colStore.setCellValueFactory(new PropertyValueFactory("storeName"));

        // Shows a line's status as a styled label: "Invoiced" gets one background, any other
        // non-empty status gets another, and an empty status shows nothing.
        Callback<TableColumn<SaleItem, String>, TableCell<SaleItem, String>> cellFactorycolLineStatus
                = new Callback<TableColumn<SaleItem, String>, TableCell<SaleItem, String>>() {
                    @Override
                    public TableCell call(final TableColumn<SaleItem, String> param) {
                        final TableCell<SaleItem, String> cell = new TableCell<SaleItem, String>() {
                            final Label lbl = new Label();

                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                if (empty) {
                                    setGraphic(null);
                                    setText(null);
                                } else {
                                    final SaleItem req = getTableView().getItems().get(getIndex());
                                    if (!req.getLineStatus().isEmpty()) {

                                        if (req.getLineStatus().equals("Invoiced")) {
                                            lbl.setStyle("-fx-background-color:#CCFFFF;" + "-fx-font-size: 12.0px;");
                                        } else {
                                            lbl.setStyle("-fx-background-color:#FC02DD;" + "-fx-font-size: 12.0px;");
                                        }

                                        lbl.setText(req.getLineStatus());
                                        lbl.setPadding(new Insets(0, 5, 0, 5));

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

        //set The cell factory for line status
        colLineStatus.setCellFactory(cellFactorycolLineStatus);

        // The store code passed to each cell is read from the list view's selection at the moment
        // the table creates the cell; cells created with nothing selected get "".
        Callback<TableColumn<SaleItem, String>, TableCell<SaleItem, String>> storeNameFactory = (param) -> new CustomEditableTableColumnsSaleItemStorenameAutocomplete(storeDataList.getOriginalList(), 
        		listview.getSelectionModel().getSelectedItem() != null ? listview.getSelectionModel().getSelectedItem().getStoreCode() : "");

        colStore.setCellFactory(storeNameFactory);

        //acccount name
        colAccName.setCellValueFactory(new PropertyValueFactory("accountName"));
        Callback<TableColumn<SaleAccountDetailResolver, String>, TableCell<SaleAccountDetailResolver, String>> accNameFactory = (param) -> new CustomEditableTableColumnsAutocomplete(accontDataList.getOriginalList());
        colAccName.setCellFactory(accNameFactory);
        //account number
        colAccNo.setCellValueFactory(new PropertyValueFactory("accNumber"));
        //account type
        colAccType.setCellValueFactory(new PropertyValueFactory("accType"));
        //payment code
        colpaycode.setCellValueFactory(new PropertyValueFactory("paymentCode"));

        //register sales item list selection change listener
        listview.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Sale>() {

            @Override
            public void changed(ObservableValue<? extends Sale> observable, Sale oldValue, Sale newValue) {
                if (newValue != null) {
                    // Kept so that setCustomerInfo can unbind the previous sale's approving
                    // comment before binding the new one.
                    oldselectedSale = oldValue;
                    Total = 0.0;
                    newValue.getPayments().getOriginalList().forEach(val -> Total = Total + val.getAmountPaid());
                    totCaption.setText("Total:" + General.toNaira());
                    // The total label shows the sale's stored amountPaid, which came from the
                    // "Amount" field in the server reply.
                    lblTotal.setText(General.formatDecimalToMoneyString(newValue.getAmountPaid()));
                    lblVoucherCode.setText(newValue.getPromoVoucher());
                    lblVoucherAmt.setText(General.toNaira() + General.formatDecimalToMoneyString(newValue.getPromoVoucherAmt()));
                    // A non-manual sale with no sync error gets no button; otherwise a sale
                    // without an approving user gets Approve, and one with an approving user gets
                    // Resync. Example: a manual sale with no error and an empty approving user
                    // shows only Approve.
                    if (!newValue.getIsManual() && newValue.getSyncError().isEmpty()) {
                        resyncSale.setVisible(false);
                        btnApprove.setVisible(false);
                    }  else if(newValue.approvingUser.isEmpty()) {
                        btnApprove.setVisible(true);
                        resyncSale.setVisible(false);
                    }else{
                               resyncSale.setVisible(true);
                        btnApprove.setVisible(false);
                    }

                }

                loadSaleItems();

            }

        });

        // Each list cell draws a grid: a status icon spanning the left column, then the invoice
        // number, document id, date, credit description, credit token and status text. The tooltip
        // object belongs to the cell and is rewritten on each update.
        listview.setCellFactory(new Callback<ListView<Sale>, ListCell<Sale>>() {
            @Override
            public ListCell<Sale> call(ListView<Sale> param) {
                final Label overlayLabel = new Label();

                // Custom rendering of the table cell.
                final Tooltip tooltip = new Tooltip();
                ListCell<Sale> cell = new ListCell<Sale>() {
                    @Override
                    public void updateItem(final Sale sale, boolean empty) {
                        super.updateItem(sale, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(null);
                            final GridPane grid = new GridPane();
                            grid.setHgap(10);
                            grid.setVgap(4);
                            grid.setPadding(new Insets(0, 10, 0, 10));

                            //Status icon
                            final Label icon = new Label();

                            // Icon rules: any sync error gives a red cross; a manual sale with no
                            // approving or posting user gives pause; a non-manual sale with
                            // neither user gives a green check; a manual approved but unposted
                            // sale gives a purple check; any posting user gives a green-yellow
                            // check.
                            if (sale.getSyncError().isEmpty()) {
                                if (sale.getIsManual() && sale.postingUser.isEmpty() && sale.approvingUser.isEmpty()) {
                                    icon.setGraphic(fontAwesome.create(FontAwesome.Glyph.PAUSE).color(Color.BLUE).size(20));
                                } else if (sale.postingUser.isEmpty() && sale.approvingUser.isEmpty() && !sale.getIsManual()) {
                                    icon.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.GREEN).size(20));

                                } else if (sale.postingUser.isEmpty() && !sale.approvingUser.isEmpty() && sale.getIsManual()) {

                                    icon.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.PURPLE).size(20));
                                } else if (!sale.postingUser.isEmpty()) {
                                    icon.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.GREENYELLOW).size(20));
                                }

                            } else {
                                icon.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES_CIRCLE).color(Color.RED).size(20));
                            }
                            String cachelisticon = " -fx-text-fill: #444444;"
                                    + "-fx-font: bold; "
                                    + "-fx-effect: dropshadow( three-pass-box, rgba(0,0,0,0.4), 3, 0.0, 1, 1);";
                            icon.setStyle(cachelisticon);
                            // The icon spans one column and four rows, so the text labels in
                            // column 1 line up beside it.
                            grid.add(icon, 0, 0, 1, 4);

                            Label name = new Label("Invoice Number:" + sale.getHdInvoiceNo());
                            name.setStyle("-fx-background-color:#4FC4F6;"
                                    + "-fx-text-fill:white;");
                            name.setPadding(new Insets(0, 5, 0, 5));

                            name.setFont(Font.font("Arial", FontWeight.BOLD, 11));
                            grid.add(name, 1, 0);
                            //Add SAP Number
                            Label dockNum = new Label("SAP Number:" + sale.getSaleId());
                            grid.add(dockNum, 1, 1);
                            //Add Transaction Date
                            Label dateLabel = new Label("Transaction Date:" + new SimpleDateFormat("dd-MM-yyyy").format(sale.getNewDate()));
                            dateLabel.setFont(Font.font("Arial", FontWeight.NORMAL, 11));
                            grid.add(dateLabel, 1, 2);

                            //description
                            Label creditDescription = new Label(sale.getCreditDescription().isEmpty() ? "Credit/Voucher Desc.: No Credit" : "Credit/Voucher Desc.: " + sale.getCreditDescription());
                            creditDescription.setFont(Font.font("Arial", FontWeight.NORMAL, 11));
                            grid.add(creditDescription, 1, 3);

                            Label creditToken = new Label(sale.getCreditToken().isEmpty() ? "Credit/Voucher Token: No Token" : "Credit Token: " + sale.getCreditToken());

                            grid.add(creditToken, 1, 4);

                            if (!sale.getCreditToken().isEmpty()) {
                                creditToken.setFont(Font.font("Arial", FontWeight.BOLD, 11));
                            } else {
                                creditToken.setFont(Font.font("Arial", FontWeight.NORMAL, 11));
                            }

                            // Status text: any sync error gives "Failed"; otherwise any posting
                            // user, or a non-manual sale, gives "Successfuly posted"; a manual
                            // sale gives "Pending audit approval" without an approving user and
                            // "Pending  posting" with one.
                            final Label dt = new Label(sale.getSyncError().isEmpty() ? sale.postingUser.isEmpty() ? sale.getIsManual() ?  sale.approvingUser.isEmpty() ? "Pending audit approval" : "Pending  posting" : "Successfuly posted" : "Successfuly posted" : "Failed");
                            grid.add(dt, 1, 5);
                            // Tooltip text follows the same cases as the icon, with the raw sync
                            // error shown for failed sales.
                            if (sale.getSyncError().isEmpty()) {
                                if (sale.getIsManual() && sale.postingUser.isEmpty() && sale.approvingUser.isEmpty()) {
                                    tooltip.setText("Pending as a result of manual sale");

                                } else if (sale.postingUser.isEmpty() && sale.approvingUser.isEmpty() && !sale.getIsManual()) {
                                    tooltip.setText("Successfuly posted to SAP");
                                } else if (sale.postingUser.isEmpty() && !sale.approvingUser.isEmpty() && sale.getIsManual()) {
                                    tooltip.setText("Pending  account approval");
                                } else if (!sale.postingUser.isEmpty()) {
                                    tooltip.setText("Posted By " + sale.postingUser + "\nReviewed By " + sale.approvingUser);
                                }

                            } else {
                                tooltip.setText(sale.getSyncError());

                            }
                            setTooltip(tooltip);
                            setGraphic(grid);
                        }
                    }
                };
                return cell;
            }
        });

        //Factory  for Quantity 
        Callback<TableColumn<SaleItem, Float>, TableCell<SaleItem, Float>> qtyFactory = (
                TableColumn<SaleItem, Float> param) -> new CustomEditableTableColumnNumberFloat(this);

        //Factory for TableCell Price
        Callback<TableColumn<SaleItem, Double>, TableCell<SaleItem, Double>> priceFactory = (
                TableColumn<SaleItem, Double> param) -> new CustomEditableTableColumnNumberDouble(this);

        // Opens the audit-by-account report on the items the list view shows now, so an active
        // filter limits the report. It passes the picked dates through ReportPane's static fields
        // and the selected store's name.
        summaryRpt.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (listview.getItems().size() > 0) {
                    Dialog dialog = new Dialog();
                    dialog.initStyle(StageStyle.DECORATED);
                    dialog.initOwner(santa.stage);
                    dialog.setTitle("Sales Report");
                    dialog.setResizable(true);

                    try {
                        ReportPane.FromDt = Date.valueOf(fromDate.getValue());
                        ReportPane.ToDt = Date.valueOf(toDate.getValue());
                        // The static dates must be set before the ReportPane is built here. A
                        // JasperReports or IO failure is logged, and the dialog still opens with
                        // only Cancel.
                        dialog.getDialogPane().setContent(new ReportPane(santa, ReportType.AuditDailySalesByAccount, null, listview.getItems(), cmbStore.getSelectionModel().getSelectedItem().getName()));
                    } catch (JRException | IOException ex) {
                        Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                    dialog.show();
                }
            }
        });

        // Same flow as the summary item, but with the DailySalesSummary report type.
        detailRpt.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (listview.getItems().size() > 0) {
                    Dialog dialog = new Dialog();
                    dialog.initStyle(StageStyle.DECORATED);
                    dialog.initOwner(santa.stage);
                    dialog.setTitle("Sales Report");
                    dialog.setResizable(true);

                    try {
                        ReportPane.FromDt = Date.valueOf(fromDate.getValue());
                        ReportPane.ToDt = Date.valueOf(toDate.getValue());
                        dialog.getDialogPane().setContent(new ReportPane(santa, ReportType.DailySalesSummary, null, listview.getItems(), cmbStore.getSelectionModel().getSelectedItem().getName()));
                    } catch (JRException | IOException ex) {
                        Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                    dialog.show();
                }
            }
        });


        // Approving needs a real store, not null and not the "All" entry, plus a selected sale.
        // approve() then runs on a fresh background Service while an indeterminate bar sits over
        // the screen.
        btnApprove.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                if (cmbStore.getSelectionModel().getSelectedItem() != null && !cmbStore.getSelectionModel().getSelectedItem().getCode().equals("-1")) {
                    if (listview.getSelectionModel().getSelectedItem() != null) {
                        MaskerPane masker = new MaskerPane();

                        JFXProgressBar progressIndicator = new JFXProgressBar();
                        // A Task's progress starts at -1, so once the bar is bound to the service
                        // it stays indeterminate, because the task never reports progress.
                        progressIndicator.setProgress(-1.0f);
                        VBox box = new VBox(progressIndicator);

                        box.setAlignment(Pos.CENTER);
                        progressContainer = box;
                        stackPane.getChildren().add(box);

                        Service service = new Service<Void>() {

                            @Override
                            protected Task<Void> createTask() {
                                return new Task<Void>() {

                                    @Override
                                    protected Void call() throws Exception {
                                        // Perform your long running operation here...
                                        approve();

                                        // The box is removed only after approve() returns, which
                                        // includes any reload it triggers. approve() catches its
                                        // own exceptions, so call() returns normally and this line
                                        // is reached.
                                        Platform.runLater(() -> stackPane.getChildren().remove(box));

                                        return null;
                                    }
                                };
                            }
                        };
                        progressIndicator.progressProperty().bind(service.progressProperty());

                        service.start();
                    } else {
                        mainPage.showNotification(NotificationType.Error, "Please select sale to approve", SalesReturnPaneAudit.this);
                    }
                } else {
                    mainPage.showNotification(NotificationType.Error, "Please Valid Store", SalesReturnPaneAudit.this);
                }
            }

        });

        //--
        resyncSale.setOnAction(event -> {
            // Checks the store, then builds one message for each selected sale whose amountPaid is
            // exactly 0.00; resync runs only if no message was built. Example: two selected sales,
            // one with amount 0.00, give one error message ending in a comma, and nothing is sent.
            try {
                if (cmbStore.getSelectionModel().getSelectedItem() != null && !cmbStore.getSelectionModel().getSelectedItem().getCode().equals("-1")) {
                    //Check if payment is equal to total
                    errormsg = "";
                    listview.getSelectionModel().getSelectedItems().forEach(sa -> {
                        if (sa.getAmountPaid() == 0.00) {
                            errormsg += "Sale ( " + sa.getHdInvoiceNo() + " ) total amount not equal to payment total,";

                        }
                    });
                    if (errormsg.isEmpty()) {
                        MaskerPane masker = new MaskerPane();

                        JFXProgressBar progressIndicator = new JFXProgressBar();
                        progressIndicator.setProgress(-1.0f);
                        VBox box = new VBox(progressIndicator);

                        box.setAlignment(Pos.CENTER);
                        progressContainer = box;
                        stackPane.getChildren().add(box);

                        // A new Service is made on each click; resync() runs on its worker thread,
                        // and the progress box is removed afterwards on the FX thread.
                        Service service = new Service<Void>() {

                            @Override
                            protected Task<Void> createTask() {
                                return new Task<Void>() {

                                    @Override
                                    protected Void call() throws Exception {
                                        // Perform your long running operation here...
                                        resync();
                                        Platform.runLater(() -> stackPane.getChildren().remove(box));

                                        return null;
                                    }
                                };
                            }
                        };

                        progressIndicator.progressProperty().bind(service.progressProperty());

                        service.start();
                    } else {
                        Platform.runLater(() -> mainPage.showNotification(NotificationType.Error, errormsg, this));
                    }
                } else {
                    Platform.runLater(() -> mainPage.showNotification(NotificationType.Error, "Please Valid Store", this));
                }

            } catch (Exception ex) {
                Platform.runLater(() -> {
                     System.out.println(ex.getMessage());
                    mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
                });
            }
        });

        //Search Button On Action
        SearchButton.setOnAction(event -> {
            //On Action
            if (cmbStore.getSelectionModel().getSelectedItem() != null) {
               MaskerPane masker = new MaskerPane();
               
                // Searching accepts any store, including "All". The worker calls Search(false)
                // when the invoice text area is empty and SearchWithInvoice otherwise, then
                // removes the progress box.
                JFXProgressBar progressIndicator = new JFXProgressBar();
                progressIndicator.setProgress(-1.0f);
                VBox box = new VBox(progressIndicator);

                box.setAlignment(Pos.CENTER);
                progressContainer = box;
                stackPane.getChildren().add(box);

                Service service = new Service<Void>() {

                    @Override
                    protected Task<Void> createTask() {
                        return new Task<Void>() {

                            @Override
                            protected Void call() throws Exception {
                                
                                // Perform your long running operation here...
                                if(textAreaInvoice.getText().isEmpty())
                                Search(false);
                                else
                                SearchWithInvoice();
                               
                                Platform.runLater(() -> stackPane.getChildren().remove(box));

                                return null;
                            }
                        };
                    }
                };
                progressIndicator.progressProperty().bind(service.progressProperty());

                        service.start();
                
            } else {
                mainPage.showNotification(NotificationType.Error, "Please Select Store", this);
            }
        });
       
       
        //Set glyph to button value
        btnApprove.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(15));
        resyncSale.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(15));
       
       
    }
    
    /**
     * Runs on a worker thread. Sends one JSON object per selected sale that is manual or has a
     * sync error to the ApproveSales endpoint. A 200 or 204 reply reloads through Search(true);
     * any other reply's body is shown as an error notification.
     */
    void approve(){
     try {
     Sale sa = listview.getSelectionModel().getSelectedItem();
    
        String url = syncSettingDataList.getOriginalList().get(0).getBEURL();
       
      
        url += "RSaleOrder/ApproveSales";
             JSONArray jSONArray = new JSONArray();
            // Non-manual sales without a sync error are dropped; if every selected sale is
            // dropped, an empty JSON array is still posted.
            List<Sale> sales = listview.getSelectionModel().getSelectedItems().stream().filter(p -> p.getIsManual() || !p.getSyncError().isEmpty()).collect(Collectors.toList());
            for (Sale sale : sales) {
                JSONObject param = new JSONObject();
                //Comes in as parameter
                param.put("StoreCode", cmbStore.getSelectionModel().getSelectedItem().getCode());
                param.put("InvoiceNumber", sale.getHdInvoiceNo());
                // The approving user is the signed-in user, and the comment is each sale's
                // approvingComment, which the audit text area edits for the sale it is bound to.
                param.put("ApprovingUser", mainPage.currentUser.getUserName());
                param.put("Comment", sale.getApprovingComment());
                jSONArray.put(param);
            }
           
        HttpPost httpPost = new HttpPost(url);
        // Timeouts come from Santa's static settings; the wait for a pooled connection reuses the
        // socket timeout.
        RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setConnectTimeout(Santa.connectionTimeOut)
                .setSocketTimeout(Santa.socketTimeOut)
                .setConnectionRequestTimeout(Santa.socketTimeOut)
                .build();

        CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();

        StringEntity stringEntity = new StringEntity(jSONArray.toString(), "UTF-8");
        httpPost.setEntity(stringEntity);

        httpPost.setHeader("Content-type", "application/json");

        // Try-with-resources closes the response and the client in reverse order; both names refer
        // to the same client.
        try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {

        if (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 204) {

            // Search runs on this same worker thread, so the progress box stays up until the
            // reload has finished.
            Search(true);
    
        } else {
            // The error body is read line by line, printed, and joined with newline characters
            // into the notification text.
            BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

            String output;

            StringBuilder stringBuilder = new StringBuilder();
            //Go Ahead
            while ((output = br.readLine()) != null) {
                System.out.println(output);
                stringBuilder.append(output + "\n");

            }
            br.close();

            Platform.runLater(() -> {
                mainPage.showNotification(NotificationType.Error, stringBuilder.toString(), this);
             });

        }
      
        }
    } catch (Exception ex) {
        // Any failure, whether network, JSON or a missing sync setting, is logged and shown; the
        // notification text is the exception message.
        Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, ex);
        Platform.runLater(() -> {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
        });
    }
    }
    	   
    /**
     * Runs on a worker thread. Builds a full JSON copy of every selected sale that has an
     * approving user, including the customer, line items with serials, and payments. It writes the
     * array to a file and uploads it as a multipart part to the SyncManualSales endpoint, then
     * reloads on a 200 reply.
     */
    void resync() {
        try {
            String url = syncSettingDataList.getOriginalList().get(0).getBEURL();

            url += "RSaleOrder/SyncManualSales";
            //Create Json to post
            JSONArray jSONArray = new JSONArray();
            // Only sales with a non-null, non-empty approving user are sent; the others are left
            // out without notice.
            List<Sale> sales = listview.getSelectionModel().getSelectedItems().stream().filter(p -> p.approvingUser != null && !p.approvingUser.isEmpty()).collect(Collectors.toList());
            for (Sale sa : sales) {
                JSONObject param = new JSONObject();
                //Set sale item details

                //Sale Return Section
                param.put("InvoiceNumber", sa.getHdInvoiceNo());
                param.put("SAPDocNum", sa.getSaleId());
                JSONObject jsCustomer = new JSONObject();
                // The sale's customer must be set; Search and SearchWithInvoice attach one to
                // every sale they build.
                jsCustomer.put("Name", sa.getParentCustomer().getName());
                jsCustomer.put("Email", "");
                jsCustomer.put("SAPCode", sa.getParentCustomer().getD365Code());
                jsCustomer.put("PhoneNo", sa.getParentCustomer().getPhoneNumber());
                jsCustomer.put("Code", "");
                jsCustomer.put("StoreCode", cmbStore.getSelectionModel().getSelectedItem().getCode());
                //Add customer to parent
                param.put("Customer", jsCustomer);
                //Comes in as parameter
                param.put("StoreCode", cmbStore.getSelectionModel().getSelectedItem().getCode());
                param.put("Discount", sa.getPromoVoucherAmt());
                param.put("StoreUser", sa.getSaleStaffResponsible());
                // For a B2B sale the rep string must parse as an int; "" or text throws
                // NumberFormatException, which the outer catch shows, and nothing is sent. For
                // other sales, org.json's put with a null value removes the key, so
                // "SalesResponsible" is left out.
                param.put("SalesResponsible", sa.isB2BProperty().get() ? Integer.parseInt(sa.getSalesRep()) : null);
                param.put("PostingUser", mainPage.currentUser.getUserName());
                param.put("IsManual", sa.getIsManual());
                param.put("CreditDescription", sa.getCreditDescription());
                param.put("CreditToken", sa.getCreditToken());
                param.put("Comment", sa.getSaleComment());
                param.put("SaleDate", sa.getNewDate());
                param.put("Location", sa.getLocationCode());
                param.put("Channel", sa.getSalesChannel());
                param.put("Amount", sa.getAmountPaid());
                param.put("PromoVoucher", sa.getPromoVoucher());

                JSONArray jsObjectArray = new JSONArray();
                for (SaleItem item : sa.getSaleItemsList()) {
                    JSONObject jsItem = new JSONObject();
                    jsItem.put("ItemCode", item.getItemCode());
                    jsItem.put("Qty", item.getTotalQty());
                    jsItem.put("UnitPrice", item.getSellingPrice());
                    // Line discounts are always sent as 0; the sale-level discount goes in
                    // "Discount" above, taken from the promo voucher amount.
                    jsItem.put("Discount", 0);
                    jsItem.put("ItemName", item.getItemName());
                    jsItem.put("CostCentre", item.costCentre);
                    jsItem.put("Code", item.getCode());
                    jsItem.put("CostPrice", item.getCostPrice());
                    // A store code that is null or the text "NULL" becomes null, which org.json
                    // drops from the item object.
                    jsItem.put("StoreCode", item.getStoreCode() != null && !item.getStoreCode().equals("NULL") ? item.getStoreCode() : null);
                    jsItem.put("Channel", item.channel);
                    //For the serial
                    JSONArray jaArraySerial = new JSONArray();

                    // Each serial is sent with the string quantity "1". A JSONException on one
                    // serial is logged and that serial is skipped, while the others are still
                    // added.
                    item.getSerials().getOriginalList().forEach(v -> {
                        try {
                            JSONObject jSONObject1 = new JSONObject();
                            jSONObject1.put("ItemCode", v.getItemCode());
                            jSONObject1.put("Serial", v.getSerial());
                            jSONObject1.put("Quantity", "1");
                            jSONObject1.put("SysSerial", v.getSysSerial());
                            jSONObject1.put("Status", v.getStatus());
                            jSONObject1.put("WhsCode", v.getWhscode());
                            jaArraySerial.put(jSONObject1);
                        } catch (JSONException ex1) {
                            Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex1);
                        }

                    });
                    jsItem.put("Serials", jaArraySerial);
                    jsObjectArray.put(jsItem);
                }
                param.put("LineItems", jsObjectArray);

                //Payment line item (Sale Account Detail object)
                JSONArray payementArray = new JSONArray();
                for (SaleAccountDetailResolver sadr : sa.getPayments().getOriginalList()) {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("AccountNumber", sadr.getAccNumber());
                    jSONObject.put("AmountPaid", sadr.getAmountPaid());
                    jSONObject.put("AccountType", sadr.getAccType());
                    payementArray.put(jSONObject);

                }
                param.put("PaymentDetails", payementArray);

                jSONArray.put(param);
            }

            HttpPost httpPost = new HttpPost(url);
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();

            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();

            // The whole payload goes into a file, which is then attached as a binary part named
            // "payload" under the file's own name.
            File f = Santa.writePayLoadToFileAll(jSONArray.toString());

            HttpEntity reqEntity = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .addBinaryBody("payload", f, ContentType.DEFAULT_BINARY, f.getName())
                    .build();
            httpPost.setEntity(reqEntity);

            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {

            if (response.getStatusLine().getStatusCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

                String output;

                StringBuilder stringBuilder = new StringBuilder();
                //Go Ahead
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                httpClient.getConnectionManager().shutdown();
                String result = stringBuilder.toString();

                // The reply must parse as a JSON object. A body that does not parse throws here,
                // skips the reload, and is shown through the catch block.
                JSONObject jo = new JSONObject(result);
                  Search(true);
             
            }else{
               BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

                String output;

                StringBuilder stringBuilder = new StringBuilder();
                //Go Ahead
                
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                
            Platform.runLater(() -> {
                 mainPage.showNotification(NotificationType.Error, stringBuilder.toString(), this);
             });
            }
            }
        } catch (Exception ex) {
            Platform.runLater(() -> {
                mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
            });

        }
    }

    
    /**
     * Runs on a worker thread. Clears saleList, asks the GetStoreSales endpoint for the selected
     * store's sales between the two picked dates, and rebuilds saleList from the JSON array reply.
     * isReload is passed on to searchChanged so the "no sale found" notice can be held back after
     * approve or resync.
     */
    void Search(boolean isReload) {
       //reset Object
       saleList.getOriginalList().clear();
       oldselectedSale = null;
        String url = syncSettingDataList.getOriginalList().get(0).getBEURL();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
       
        // The range runs from 00:00:00 on the from-date to 23:59:59 on the to-date, in the system
        // zone. For example, picking the same day in both pickers asks for that day's 00:00:00 to
        // 23:59:59.
        LocalDateTime Strtdatetime = LocalDate.of(fromDate.getValue().getYear(), fromDate.getValue().getMonth().getValue(), fromDate.getValue().getDayOfMonth())
                .atTime(0, 0, 0);

        LocalDateTime Enddatetime = LocalDate.of(toDate.getValue().getYear(), toDate.getValue().getMonth().getValue(), toDate.getValue().getDayOfMonth())
                .atTime(23, 59, 59);
        // Turning the local times into an Instant and back in the same system zone yields the same
        // wall-clock text, so start ends in 00:00:00 and end in 23:59:59.
        String fromDt = format.format(Date.from(Strtdatetime.atZone(ZoneId.systemDefault()).toInstant()));
        String toDt = format.format(Date.from(Enddatetime.atZone(ZoneId.systemDefault()).toInstant()));
        HttpGet httpget = null;
        try {

            httpget = new HttpGet(url + "RSaleOrder/GetStoreSales");
            List<NameValuePair> listParam = new ArrayList<>();
            listParam.add(new BasicNameValuePair("storeCode", cmbStore.getSelectionModel().getSelectedItem().getCode() == "-1" ? null : cmbStore.getSelectionModel().getSelectedItem().getCode()));
            listParam.add(new BasicNameValuePair("start", fromDt));
            listParam.add(new BasicNameValuePair("end", toDt));

            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();
            CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
            // URIBuilder appends and URL-encodes the three parameters, giving a query of
            // storeCode, start and end.
            URI uri = new URIBuilder(httpget.getURI()).addParameters(listParam).build();
            
            httpget.setURI(uri);
            
            httpget.setHeader("Content-type", "application/json");
            try (CloseableHttpClient httpClient = client; CloseableHttpResponse response = client.execute(httpget)) {
            if (response.getStatusLine().getStatusCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

                String output;

                StringBuilder stringBuilder = new StringBuilder();
                //Go Ahead
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                client.getConnectionManager().shutdown();
                String result = stringBuilder.toString();

                // The body must be a JSON array with one object per sale; any other shape throws
                // and falls to the catch block.
                JSONArray ra = new JSONArray(result);
                for (int i = 0; i < ra.length(); i++) {
                    JSONObject jo = ra.getJSONObject(i);
                    Sale sa = new Sale(da);
                    sa.setHdInvoiceNo(jo.isNull("InvoiceNumber") ? "" : jo.getString("InvoiceNumber"));
                    // Store codes are upper-cased before the case-insensitive lookup; when no
                    // store matches, storeName is left unchanged.
                    sa.setStoreCode(jo.isNull("StoreCode") ? "" : jo.getString("StoreCode").toUpperCase());

                    Store str = storeDataList.getOriginalList().stream().filter(p -> p.getCode().equalsIgnoreCase(sa.getStoreCode())).findAny().orElse(null);
                    if (str != null) {
                        sa.storeName = str.getName();
                    }
                    sa.setSaleStaffResponsible(jo.isNull("StoreUser") ? "" : jo.getString("StoreUser"));
                    // The same "Discount" value is stored both as the discount and, further down,
                    // as the promo voucher amount; a reply with Discount 500 sets both to 500.
                    sa.setDiscount(jo.isNull("Discount") ? 0.0 : jo.getDouble("Discount"));
                    sa.setSaleStaffResponsible(jo.isNull("StoreUser") ? "" : jo.getString("StoreUser"));
                    // org.json's isNull is also true for a missing key, so the has() checks change
                    // nothing. Keys read with only isNull still fall back to "" or 0 when absent.
                    sa.setSalesRep(jo.has("SalesResponsible") ? (jo.isNull("SalesResponsible") ? "" : jo.getString("SalesResponsible")) : "");
                    // getBoolean accepts a JSON boolean or the strings "true" and "false" in any
                    // case; anything else throws and the whole search fails.
                    sa.setIsManual(jo.isNull("IsManual") ? false : jo.getBoolean("IsManual"));
                    sa.postingUser = jo.has("PostingUser") ? (jo.isNull("PostingUser") ? "" : jo.getString("PostingUser")) : "";
                    sa.setSyncError(jo.has("ErrMessage") ? (jo.isNull("ErrMessage") ? "" : jo.getString("ErrMessage")) : "");
                    sa.setSaleComment(jo.has("Comment") ? (jo.isNull("Comment") ? "" : jo.getString("Comment")) : "");
                    sa.setApprovingComment(jo.has("ApprovalComment") ? (jo.isNull("ApprovalComment") ? "" : jo.getString("ApprovalComment")) : "");
                    sa.approvingUser = jo.has("ApprovingUser") ? (jo.isNull("ApprovingUser") ? "" : jo.getString("ApprovingUser")) : "";
                    Customer cust = new Customer(da);
                    sa.setSaleId(jo.has("SAPDocNum") ? (jo.isNull("SAPDocNum") ? "" : jo.getString("SAPDocNum")) : "");
                    sa.setLocationCode(jo.has("Location") ? (jo.isNull("Location") ? "" : jo.getString("Location")) : "");
                    sa.setSalesChannel(jo.has("Channel") ? (jo.isNull("Channel") ? "" : jo.getString("Channel")) : "");
                    sa.setAmountPaid(jo.isNull("Amount") ? 0 : jo.getDouble("Amount"));
                    sa.setPromoVoucherAmt(jo.isNull("Discount") ? 0 : jo.getDouble("Discount"));

                    // Parsed in the system zone; DateFormat.parse(String) stops after the pattern,
                    // so trailing text such as fractional seconds or a zone suffix is ignored.
                    // Text that does not fit the pattern throws and fails the search.
                    if (jo.has("SaleDate") && !jo.isNull("SaleDate")) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        java.util.Date parse = simpleDateFormat.parse(jo.getString("SaleDate"));
                       
                        Timestamp ts = new Timestamp(parse.getTime());
                        sa.dateProperty().set(ts);
                        
                    }
                    sa.setPromoVoucher(jo.isNull("PromoVoucher") ? "" : jo.getString("PromoVoucher"));

                    sa.setCreditDescription(jo.isNull("CreditDescription") ? "" : jo.getString("CreditDescription"));
                    sa.setCreditToken(jo.isNull("CreditToken") ? "" : jo.getString("CreditToken"));
                    //Populate customer
                    JSONObject jCust = jo.getJSONObject("Customer");
                    cust.setName(jCust.isNull("Name") ? "" : jCust.getString("Name"));
                    cust.setEmail(jCust.isNull("Email") ? "" : jCust.getString("Email"));
                    cust.setD365Code(jCust.isNull("SAPCode") ? "" : jCust.getString("SAPCode"));
                    cust.setPhoneNumber(jCust.isNull("PhoneNo") ? "" : jCust.getString("PhoneNo"));
                    cust.setCode(jCust.isNull("Code") ? "" : jCust.getString("Code"));
                    cust.setStoreCode(jCust.isNull("StoreCode") ? "" : jCust.getString("StoreCode"));
                    //Add it to the parent
                    sa.setCustomer(cust);
                    
                    
                    //Populate lineItems
                    JSONArray jsonArray = jo.getJSONArray("LineItems");

                    for (int j = 0; j < jsonArray.length(); j++) {
                        SaleItem saleItem = new SaleItem(da);
                        saleItem.setParentSale(sa);

                        saleItem.setItemCode(jsonArray.getJSONObject(j).isNull("ItemCode") ? "" : jsonArray.getJSONObject(j).getString("ItemCode"));
                        // Quantity and cost price are narrowed from double to float, so very
                        // precise values are rounded.
                        saleItem.setQuantity(jsonArray.getJSONObject(j).isNull("Qty") ? 0 : (float) jsonArray.getJSONObject(j).getDouble("Qty"));
                        saleItem.setSellingPrice(jsonArray.getJSONObject(j).isNull("UnitPrice") ? 0.0 : jsonArray.getJSONObject(j).getDouble("UnitPrice"));
                        saleItem.setCostPrice((float) (jsonArray.getJSONObject(j).isNull("CostPrice") ? 0.0 : jsonArray.getJSONObject(j).getDouble("CostPrice")));
                        saleItem.setCode(jsonArray.getJSONObject(j).isNull("Code") ? "" : jsonArray.getJSONObject(j).getString("Code"));
                        saleItem.setStoreCode(jsonArray.getJSONObject(j).isNull("StoreCode") ? "" : jsonArray.getJSONObject(j).getString("StoreCode").toUpperCase());
                        saleItem.channel = jsonArray.getJSONObject(j).isNull("Channel") ? "" : jsonArray.getJSONObject(j).getString("Channel");
                        saleItem.costCentre = jsonArray.getJSONObject(j).isNull("CostCentre") ? "" : jsonArray.getJSONObject(j).getString("CostCentre");

                        Store store = storeDataList.getOriginalList().stream().filter(f -> f.getCode().equalsIgnoreCase(saleItem.getStoreCode())).findAny().orElse(null);
                        if (store != null) {
                            
                            // The store name is set only when a store matched and the item's store
                            // code is not empty.
                            saleItem.storeNameProperty().set(saleItem.getStoreCode().isEmpty() ? "" : store.getName());
                        }

                        saleItem.setItemName(jsonArray.getJSONObject(j).isNull("ItemName") ? "" : jsonArray.getJSONObject(j).getString("ItemName"));
                        //Load into serials 
                        JSONArray jSONArray = jsonArray.getJSONObject(j).getJSONArray("Serials");
                        for (int k = 0; k < jSONArray.length(); k++) {
                            JSONObject joS = jSONArray.getJSONObject(k);
                            SaleItemSerial serialItemData = new SaleItemSerial(da);
                            serialItemData.setItemCode(joS.isNull("ItemCode") ? "" : joS.getString("ItemCode"));
                            // getInt accepts numbers or numeric strings and truncates decimals, so
                            // a quantity of 1.9 becomes 1.
                            serialItemData.setQuantity(joS.isNull("Quantity") ? 0 : joS.getInt("Quantity"));
                            serialItemData.setSerial(joS.isNull("Serial") ? "" : joS.getString("Serial"));
                            serialItemData.setStatus(joS.isNull("Status") ? "" : joS.getString("Status"));
                            serialItemData.setSysSerial(joS.isNull("SysSerial") ? 0 : joS.getInt("SysSerial"));
                            serialItemData.setWhscode(joS.isNull("WhsCode") ? "" : joS.getString("WhsCode"));
                            saleItem.getSerials().getOriginalList().add(serialItemData);
                        }
                        sa.getSaleItemsList().add(saleItem);

                    }
                    
                    //Populate Payment Details
                    JSONArray jsonArrayPayment = jo.getJSONArray("PaymentDetails");
                    for (int j = 0; j < jsonArrayPayment.length(); j++) {
                        SaleAccountDetailResolver AccResolver = new SaleAccountDetailResolver(da);

                        AccResolver.setAccNumber(jsonArrayPayment.getJSONObject(j).isNull("AccountNumber") ? "" : jsonArrayPayment.getJSONObject(j).getString("AccountNumber"));
                        AccResolver.setAmountPaid(jsonArrayPayment.getJSONObject(j).isNull("AmountPaid") ? 0.0 : jsonArrayPayment.getJSONObject(j).getDouble("AmountPaid"));
                        AccResolver.setAccountName(jsonArrayPayment.getJSONObject(j).isNull("AccountName") ? "" : jsonArrayPayment.getJSONObject(j).getString("AccountName"));
                        AccResolver.setAccType(jsonArrayPayment.getJSONObject(j).has("AccountType") ? (jsonArrayPayment.getJSONObject(j).isNull("AccountType") ? "" : jsonArrayPayment.getJSONObject(j).getString("AccountType")) : "");
                        AccResolver.setPaymentCode(jsonArrayPayment.getJSONObject(j).has("PaymentCode") ? (jsonArrayPayment.getJSONObject(j).isNull("PaymentCode") ? "" : jsonArrayPayment.getJSONObject(j).getString("PaymentCode")) : "");

                        sa.getPayments().getOriginalList().add(AccResolver);
                    }

                    // Called only after the items and payments are attached, and before the sale
                    // is added to saleList.
                    sa.initializeListener();
                    saleList.getOriginalList().add(sa);
                }
                // The list view and tables may only be touched on the FX thread, so the refresh is
                // queued there.
                Platform.runLater(() -> {
                    searchChanged(isReload);
                });

            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

                String output;

                StringBuilder stringBuilder = new StringBuilder();
                //Go Ahead
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");

                }
                br.close();
                // The error body is shown as the notification text.
                String fullError = stringBuilder.toString();
                Platform.runLater(() -> {
                    mainPage.showNotification(NotificationType.Error, fullError, SalesReturnPaneAudit.this);
                });
            }
          
            }
        } catch (Exception e) {
              // forceUpdate shows whatever saleList holds at the failure: nothing, or the sales
              // parsed before the error.
              Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, e);
              Platform.runLater(() -> {
                  forceUpdate();
                  mainPage.showNotification(NotificationType.Error, e.getMessage(), SalesReturnPaneAudit.this);
              });
        }

    }
    
    
    
     /**
      * Runs on a worker thread. Does the same work as Search, but asks the SearchStoreSales
      * endpoint with the store code and the invoice text as typed, without dates, and always
      * passes false so the "no sale found" notice can show.
      */
     void SearchWithInvoice() {
       //reset Object
       saleList.getOriginalList().clear();
       oldselectedSale = null;
        String url = syncSettingDataList.getOriginalList().get(0).getBEURL();

        HttpGet httpget = null;
        try {

            httpget = new HttpGet(url + "RSaleOrder/SearchStoreSales");
            List<NameValuePair> listParam = new ArrayList<>();
            listParam.add(new BasicNameValuePair("storeCode", cmbStore.getSelectionModel().getSelectedItem().getCode() == "-1" ? null : cmbStore.getSelectionModel().getSelectedItem().getCode()));
            // The whole text area content goes as one "invoices" parameter, URL-encoded by
            // URIBuilder.
            listParam.add(new BasicNameValuePair("invoices", textAreaInvoice.getText()));
          
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(Santa.connectionTimeOut)
                    .setSocketTimeout(Santa.socketTimeOut)
                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                    .build();
            CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
            URI uri = new URIBuilder(httpget.getURI()).addParameters(listParam).build();
         
            httpget.setURI(uri);
            
            httpget.setHeader("Content-type", "application/json");
            try (CloseableHttpClient httpClient = client; CloseableHttpResponse response = client.execute(httpget)) {
            if (response.getStatusLine().getStatusCode() == 200) {
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

                String output;

                StringBuilder stringBuilder = new StringBuilder();
                //Go Ahead
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                client.getConnectionManager().shutdown();
                String result = stringBuilder.toString();

                JSONArray ra = new JSONArray(result);
                for (int i = 0; i < ra.length(); i++) {
                    JSONObject jo = ra.getJSONObject(i);
                    Sale sa = new Sale(da);
                    sa.setHdInvoiceNo(jo.isNull("InvoiceNumber") ? "" : jo.getString("InvoiceNumber"));
                    // Unlike Search, store codes are kept in their original case here; the store
                    // lookup ignores case, so names still resolve the same way.
                    sa.setStoreCode(jo.isNull("StoreCode") ? "" : jo.getString("StoreCode"));

                    Store str = storeDataList.getOriginalList().stream().filter(p -> p.getCode().equalsIgnoreCase(sa.getStoreCode())).findAny().orElse(null);
                    if (str != null) {
                        sa.storeName = str.getName();
                    }
                    sa.setSaleStaffResponsible(jo.isNull("StoreUser") ? "" : jo.getString("StoreUser"));
                    sa.setDiscount(jo.isNull("Discount") ? 0.0 : jo.getDouble("Discount"));
                    sa.setSaleStaffResponsible(jo.isNull("StoreUser") ? "" : jo.getString("StoreUser"));
                    sa.setSalesRep(jo.has("SalesResponsible") ? (jo.isNull("SalesResponsible") ? "" : jo.getString("SalesResponsible")) : "");
                    sa.setIsManual(jo.isNull("IsManual") ? false : jo.getBoolean("IsManual"));
                    sa.postingUser = jo.has("PostingUser") ? (jo.isNull("PostingUser") ? "" : jo.getString("PostingUser")) : "";
                    sa.setSyncError(jo.has("ErrMessage") ? (jo.isNull("ErrMessage") ? "" : jo.getString("ErrMessage")) : "");
                    sa.setSaleComment(jo.has("Comment") ? (jo.isNull("Comment") ? "" : jo.getString("Comment")) : "");
                    sa.setApprovingComment(jo.has("ApprovalComment") ? (jo.isNull("ApprovalComment") ? "" : jo.getString("ApprovalComment")) : "");
                    sa.approvingUser = jo.has("ApprovingUser") ? (jo.isNull("ApprovingUser") ? "" : jo.getString("ApprovingUser")) : "";
                    Customer cust = new Customer(da);
                    sa.setSaleId(jo.has("SAPDocNum") ? (jo.isNull("SAPDocNum") ? "" : jo.getString("SAPDocNum")) : "");
                    sa.setLocationCode(jo.has("Location") ? (jo.isNull("Location") ? "" : jo.getString("Location")) : "");
                    sa.setSalesChannel(jo.has("Channel") ? (jo.isNull("Channel") ? "" : jo.getString("Channel")) : "");
                    sa.setPromoVoucherAmt(jo.isNull("Discount") ? 0 : jo.getDouble("Discount"));
                    sa.setPromoVoucher(jo.isNull("PromoVoucher") ? "" : jo.getString("PromoVoucher"));
                    sa.setAmountPaid(jo.isNull("Amount") ? 0.0 : jo.getDouble("Amount"));
                    // SaleDate is parsed the same way as in Search, and trailing text after the
                    // seconds is ignored.
                    if (jo.has("SaleDate") && !jo.isNull("SaleDate")) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        java.util.Date parse = simpleDateFormat.parse(jo.getString("SaleDate"));
                        sa.dateProperty().set(new Timestamp(parse.getTime()));
                    }

                    sa.setCreditDescription(jo.isNull("CreditDescription") ? "" : jo.getString("CreditDescription"));
                    sa.setCreditToken(jo.isNull("CreditToken") ? "" : jo.getString("CreditToken"));
                    //Populate customer
                    JSONObject jCust = jo.getJSONObject("Customer");
                    cust.setName(jCust.isNull("Name") ? "" : jCust.getString("Name"));
                    cust.setEmail(jCust.isNull("Email") ? "" : jCust.getString("Email"));
                    cust.setD365Code(jCust.isNull("SAPCode") ? "" : jCust.getString("SAPCode"));
                    cust.setPhoneNumber(jCust.isNull("PhoneNo") ? "" : jCust.getString("PhoneNo"));
                    cust.setCode(jCust.isNull("Code") ? "" : jCust.getString("Code"));
                    cust.setStoreCode(jCust.isNull("StoreCode") ? "" : jCust.getString("StoreCode"));
                    //Add it to the parent
                    sa.setCustomer(cust);
                    
                    
                    //Populate lineItems
                    JSONArray jsonArray = jo.getJSONArray("LineItems");

                    for (int j = 0; j < jsonArray.length(); j++) {
                        SaleItem saleItem = new SaleItem(da);
                        saleItem.setParentSale(sa);

                        saleItem.setItemCode(jsonArray.getJSONObject(j).isNull("ItemCode") ? "" : jsonArray.getJSONObject(j).getString("ItemCode"));
                        saleItem.setQuantity(jsonArray.getJSONObject(j).isNull("Qty") ? 0 : (float) jsonArray.getJSONObject(j).getDouble("Qty"));
                        saleItem.setSellingPrice(jsonArray.getJSONObject(j).isNull("UnitPrice") ? 0.0 : jsonArray.getJSONObject(j).getDouble("UnitPrice"));
                        saleItem.setCostPrice((float) (jsonArray.getJSONObject(j).isNull("CostPrice") ? 0.0 : jsonArray.getJSONObject(j).getDouble("CostPrice")));
                        saleItem.setCode(jsonArray.getJSONObject(j).isNull("Code") ? "" : jsonArray.getJSONObject(j).getString("Code"));

                        // Item store codes are also kept in their original case here, while Search
                        // upper-cases them.
                        saleItem.setStoreCode(jsonArray.getJSONObject(j).isNull("StoreCode") ? "" : jsonArray.getJSONObject(j).getString("StoreCode"));
                        saleItem.channel = jsonArray.getJSONObject(j).isNull("Channel") ? "" : jsonArray.getJSONObject(j).getString("Channel");
                        saleItem.costCentre = jsonArray.getJSONObject(j).isNull("CostCentre") ? "" : jsonArray.getJSONObject(j).getString("CostCentre");

                        Store store = storeDataList.getOriginalList().stream().filter(f -> f.getCode().equalsIgnoreCase(saleItem.getStoreCode())).findAny().orElse(null);
                        if (store != null) {
                            
                            saleItem.storeNameProperty().set(saleItem.getStoreCode().isEmpty() ? "" : store.getName());
                        }

                        saleItem.setItemName(jsonArray.getJSONObject(j).isNull("ItemName") ? "" : jsonArray.getJSONObject(j).getString("ItemName"));
                        //Load into serials 
                        JSONArray jSONArray = jsonArray.getJSONObject(j).getJSONArray("Serials");
                        for (int k = 0; k < jSONArray.length(); k++) {
                            JSONObject joS = jSONArray.getJSONObject(k);
                            SaleItemSerial serialItemData = new SaleItemSerial(da);
                            serialItemData.setItemCode(joS.isNull("ItemCode") ? "" : joS.getString("ItemCode"));
                            serialItemData.setQuantity(joS.isNull("Quantity") ? 0 : joS.getInt("Quantity"));
                            serialItemData.setSerial(joS.isNull("Serial") ? "" : joS.getString("Serial"));
                            serialItemData.setStatus(joS.isNull("Status") ? "" : joS.getString("Status"));
                            serialItemData.setSysSerial(joS.isNull("SysSerial") ? 0 : joS.getInt("SysSerial"));
                            serialItemData.setWhscode(joS.isNull("WhsCode") ? "" : joS.getString("WhsCode"));
                            saleItem.getSerials().getOriginalList().add(serialItemData);
                        }
                       
                        sa.getSaleItemsList().add(saleItem);

                    }
                    
                    //Populate Payment Details
                    JSONArray jsonArrayPayment = jo.getJSONArray("PaymentDetails");
                    for (int j = 0; j < jsonArrayPayment.length(); j++) {
                        SaleAccountDetailResolver AccResolver = new SaleAccountDetailResolver(da);

                        AccResolver.setAccNumber(jsonArrayPayment.getJSONObject(j).isNull("AccountNumber") ? "" : jsonArrayPayment.getJSONObject(j).getString("AccountNumber"));
                        AccResolver.setAmountPaid(jsonArrayPayment.getJSONObject(j).isNull("AmountPaid") ? 0.0 : jsonArrayPayment.getJSONObject(j).getDouble("AmountPaid"));
                        AccResolver.setAccountName(jsonArrayPayment.getJSONObject(j).isNull("AccountName") ? "" : jsonArrayPayment.getJSONObject(j).getString("AccountName"));
                        AccResolver.setAccType(jsonArrayPayment.getJSONObject(j).has("AccountType") ? (jsonArrayPayment.getJSONObject(j).isNull("AccountType") ? "" : jsonArrayPayment.getJSONObject(j).getString("AccountType")) : "");
                        AccResolver.setPaymentCode(jsonArrayPayment.getJSONObject(j).has("PaymentCode") ? (jsonArrayPayment.getJSONObject(j).isNull("PaymentCode") ? "" : jsonArrayPayment.getJSONObject(j).getString("PaymentCode")) : "");

                        sa.getPayments().getOriginalList().add(AccResolver);
                    }

                    sa.initializeListener();
                    saleList.getOriginalList().add(sa);
                }
                // Queued on the FX thread; false lets searchChanged report an empty result.
                Platform.runLater(() -> {
                    searchChanged(false);
                });

            } else {
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

                String output;

                StringBuilder stringBuilder = new StringBuilder();
                //Go Ahead
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");

                }
                br.close();
                String fullError = stringBuilder.toString();
                Platform.runLater(() -> {
                    mainPage.showNotification(NotificationType.Error, fullError, SalesReturnPaneAudit.this);
                });
            }
          

            }
        } catch (Exception e) {
              Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, e);
              Platform.runLater(() -> {
                  // Shows whatever saleList held when the failure happened, then shows the error
                  // text.
                  forceUpdate();
                  mainPage.showNotification(NotificationType.Error, e.getMessage(), SalesReturnPaneAudit.this);
              });

        }

    }
     
    /**
     * Refills the list view from saleList. It queues its own runLater, so when called from code
     * already on the FX thread, the refill happens after that code has finished.
     */
    void forceUpdate() {
        Platform.runLater(() -> {
            listview.getItems().clear();
            listview.getItems().addAll(saleList.getOriginalList());
            listview.refresh();

        });
    }

    
   
    
    /**
     * Runs on the FX thread after a search. Because forceUpdate only queues the refill, the steps
     * below act on the list view's current items, and the refill from saleList lands afterwards.
     * The tables, notice, filter reset and count are handled here.
     */
    void searchChanged(boolean isreload) {
        forceUpdate();

        tbItem.getItems().clear();
        tbPayment.getItems().clear();
        grid.setVisible(false);
        // With exactly one loaded sale, its items, payments and customer go straight into the
        // tables and grid.
        if (saleList.getOriginalList().size() == 1) {
            listview.getSelectionModel().select(0);
            tbItem.setItems(saleList.getOriginalList().get(0).getSaleItemsList());
            tbItem.refresh();
            tbPayment.setItems(saleList.getOriginalList().get(0).getPayments().getOriginalList());
            tbPayment.refresh();
            setCustomerInfo(saleList.getOriginalList().get(0));
        }
       
        // No notice after a reload, and none when sales were found. The text area is read here
        // before it is cleared below, which decides which wording is shown.
        if(saleList.getOriginalList().isEmpty() && !isreload)
        mainPage.showNotification(NotificationType.Information, textAreaInvoice.getText().isEmpty() ?  "No Sale Found for the selected store" : "No Sale found for these invoice(s) " + textAreaInvoice.getText(), this);
        // Clearing the filter fires its listener with a null new value, which re-applies the
        // previous filter to the new saleList.
        cmbFilter.getSelectionModel().clearSelection();
        textAreaInvoice.clear();
        // For example, three loaded sales give "3 Sales loaded".
        lblcount.setText(Integer.toString(saleList.getOriginalList().size()) + " Sales loaded");
    }
    
    /**
     * Shows the customer grid for a sale that has a customer and ties the audit text area to that
     * sale's approving comment. Without a customer the grid is hidden and the bindings are left as
     * they were.
     */
    void setCustomerInfo(Sale sale){
     if (sale.getParentCustomer() != null) {
            grid.setVisible(true);
            lblSaleComment.setText(sale.getSaleComment());
            // The previous sale is unbound first so that later typing changes only the new sale.
            // The clear() after unbinding empties the text area only.
            if (oldselectedSale != null) {
                lblAuditComent.textProperty().unbindBidirectional(oldselectedSale.approvingCommentProperty());
                lblAuditComent.clear();
            }
            // bindBidirectional first copies the sale's comment into the text area; after that,
            // edits flow both ways. Selecting sale B after sale A shows B's comment and leaves A's
            // unchanged.
            lblAuditComent.textProperty().bindBidirectional(sale.approvingCommentProperty());
            lblSap.setText(sale.getParentCustomer().getD365Code());
            lblCusPno.setText(sale.getParentCustomer().getPhoneNumber());
            lblcusName.setText(sale.getParentCustomer().getName());
        } else {
            grid.setVisible(false);
        }
    }
    
    //populate Sale Search
    @Override
     public void populateSearch(String SearchValue) {
        // Local search path: it replaces saleList with a new result from
        // Sale.SearchSaleItemForSaleReturn, using the search value and the picked dates. It runs
        // on the calling thread and touches the list and tables directly.
        tempParamValue.clear();
        // sale becomes a new empty Sale, so the filter listener's fallback branch would then show
        // empty tables.
        sale = new Sale(da);
       lblTotal.setText("0.0");
       lblVoucherAmt.setText("");
       lblVoucherCode.setText("");
       
        tbItem.getItems().clear();
        tbPayment.getItems().clear();
        // A picker with no value sends null for that bound instead of a date.
        saleList = Sale.SearchSaleItemForSaleReturn(SearchValue, fromDate.getValue() != null ? Date.valueOf(fromDate.getValue()):null, toDate.getValue() != null ? Date.valueOf(toDate.getValue()):null, da, currentUser);

        listview.getItems().clear();
        listview.getItems().addAll(saleList.getOriginalList());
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
     * Autocomplete source: null or empty text returns an empty list at once, and a SQL error is
     * logged and also gives an empty list.
     */
    @Override
    public List<SearchClass> searchData(final String searchString) {
        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        }
        try {
            return SaleList.selectAutoComplete(searchString, da);

        } catch (SQLException ex) {
            Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
        }
        return new ArrayList<>();

    }

    /**
     * Recomputes the selected sale's total as the sum of price times quantity over its items and
     * stores it as amountPaid. Example: 100 × 2 plus 50 × 1 gives 250. A sale must be selected
     * when this is called.
     */
    @Override
    public void propertyChange() {
        Total = 0.0;
        //Subtotal All Purchase Item
        listview.getSelectionModel().getSelectedItem().getSaleItemsList().forEach(val -> Total = Total + (val.getSellingPrice() * val.getQuantity()));
        listview.getSelectionModel().getSelectedItem().setAmountPaid(Total);
        lblTotal.setText(General.formatDecimalToMoneyString(listview.getSelectionModel().getSelectedItem().getAmountPaid()));

    }
    
    //On Action Search Button
    @FXML
    private void SearchButtonOnAction(ActionEvent event) {


    }

   //Other Controls OnAction

    @FXML
    private void RefreshButtonOnAction(ActionEvent event) {

    }



    @FXML
    private void ReturnItemButtonOnAction(ActionEvent event) {


    }

    /**
     * Points the tables at the selected sale's items and payments and fills the customer grid.
     * With no selection, sale becomes null and the tables keep their current contents.
     */
    private void loadSaleItems() {
        tempParamValue.clear();
        sale = listview.getSelectionModel().getSelectedItem();
        if (sale != null) {
            tbItem.setItems(sale.getSaleItemsList());
            tbItem.refresh();
            tbPayment.setItems(sale.getPayments().getOriginalList());
            tbPayment.refresh();
            setCustomerInfo(sale);
        }
        
    }

    /**
     * Returns to the main menu: it closes any notification, swaps the center content back to the
     * menu and hides the bottom bar.
     */
    @Override
    void no() {
        mainPage.isToMenu = true;
        closeNotification();
        mainPage.hbCenter.setContent(mainPage.menuControl);
        mainPage.hbBottom.setVisible(false);
    }

    @Override
    void closeNotification() {
        mainPage.closeNotification();
    }

    @Override
    void completeControl() {
        mainPage.isToMenu = true;
    }

    /**
     * Names are compared as strings by the filter listener. Their order here is the order shown in
     * the combo, and any name it does not test for behaves like Failed.
     */
    enum ReportFilterEnum {
        None,Pending,AuditApproved, SuccessfullyPosted, Failed
    }

   
}
