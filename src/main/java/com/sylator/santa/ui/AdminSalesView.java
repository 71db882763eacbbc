/*
 * Lets a user fetch sales from a remote service by date range, store and optional invoice text,
 * list them, and inspect the items and payments of the selected sale. The Search button clears the
 * master saleList, resets the view and calls reloadSale, which builds a request URL and runs it on
 * a background Service; its callback refills saleList and calls setData to redraw. Selecting a
 * sale in listView runs setSelectionChange, which fills the item and payment tables and the total
 * label and records the choice in the shared field sale. The status combo narrows listView to a
 * filtered copy without touching saleList, so choosing ALL can restore the full set. The two
 * report menu items hand whatever listView currently shows, plus the date range, to a ReportPane,
 * and pushSales sends a single sale back to the server.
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
import com.sylator.santa.ISaleCallBack;
import com.sylator.santa.IWebCallBack;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.Sale;
import com.sylator.santa.SaleAccountDetailResolver;
import com.sylator.santa.SaleItem;
import com.sylator.santa.SaleStatus;
import com.sylator.santa.Store;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.AccountDataList;
import com.sylator.santa.list.SaleList;
import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.list.SyncSettingDataList;
import com.sylator.santa.list.UnitDataList;
import com.sylator.santa.report.ReportType;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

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
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import net.sf.jasperreports.engine.JRException;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Screen controller whose constructor wires every control, cell factory and listener, so all
 * behaviour below is set up once when the view is built.
 */
public class AdminSalesView extends UIParent {

    /**
     * Shared overlay host: reloadSale and pushSales add their progress box here, and the serial
     * dialogs use it as their container.
     */
    @FXML
    private StackPane stackPane;
    /**
     * Shows how many sales are in saleList, written only by setData.
     */
    @FXML
    private Label lblcount;
    @FXML
    private Label naira;
    /**
     * Shows the money total of the selected sale; setData resets it to "0.0" and
     * setSelectionChange fills it.
     */
    @FXML
    private Label total;
    /**
     * Set to today in the constructor; reloadSale widens it to the start of that day and the
     * report handlers pass it on as a java.sql.Date.
     */
    @FXML
    private JFXDatePicker fromDate;
    @FXML
    private JFXDatePicker toDate;
    /**
     * Free text sent as the condition query parameter when no explicit invoice number is passed to
     * reloadSale.
     */
    @FXML
    private JFXTextArea textAreaInvoice;
    /**
     * Its first entry is a synthetic store named "All", inserted after sorting so it stays on top
     * and is the default selection.
     */
    @FXML
    private JFXComboBox<Store> cmbStore;
    @FXML
    private JFXButton SearchButton;
    /**
     * Holds the name of each SaleStatus constant; the listener compares these names to each sale's
     * getSaleStatus() string.
     */
    @FXML
    private JFXComboBox<String> cmbFilter;
    /**
     * Its items are either saleList's own list or a filtered copy built by the status listener, so
     * the reports and the row count can differ.
     */
    @FXML
    private ListView<Sale> listView;
    /**
     * Opens the AuditDailySalesByAccount report over the listed sales.
     */
    @FXML
    private MenuItem summaryRpt;
    /**
     * Opens the DailySalesSummary report over the listed sales.
     */
    @FXML
    private MenuItem detailRpt;
    // sale item
    @FXML
    private TableView<SaleItem> tbItem;
    /**
     * Filled from getSaleAccountDetailResolvers() on selection, but from
     * getPayments().getOriginalList() when a status filter leaves one sale or keeps the current
     * one.
     */
    @FXML
    private TableView<SaleAccountDetailResolver> tbPayment;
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
    private TableColumn<Integer, SaleItem> colTotQty;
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
    /**
     * Raw-typed column whose cells show an eye button only for items that carry serials.
     */
    @FXML
    private TableColumn colSerial;
    @FXML
    private TableColumn colLineStatus;
    UnitDataList unitDataList;
    Customer currentCustomer;
    /**
     * Running sum of the new selection's payment amounts, rebuilt from zero on each selection
     * change; the label is fed from tot instead.
     */
    Double Total = 0.0;
    SyncSettingDataList syncSettingDataList = null;
    StoreDataList storeDataList = null;
    AccountDataList accontDataList = null;
    String errormsg;
    /**
     * Sale that was selected before the latest selection change.
     */
    Sale oldselectedSale;
    /**
     * Field rather than local so the serial-numbering lambda can increment it; reset to 0 before
     * each dialog is built.
     */
    int i = 0;
    /**
     * Currently selected sale: set by setSelectionChange, cleared by setData, and reused by the
     * status filter to refill the tables.
     */
    private Sale sale = null;
    private ArrayList<ParameterValue> tempParamValue = new ArrayList<>();

    /**
     * Master list of the last fetched sales; filtering reads from it but never changes it, and
     * targeted reloads swap single entries in place.
     */
    private SaleList saleList;
    /**
     * Field so the forEach lambda in setSelectionChange can accumulate into it.
     */
    Double tot = 0.0;

    public AdminSalesView(MainPage mp) {
        super("AdminSalesView.fxml", mp.santa);
        title = "Global Sales";
        // saleList must exist before the listView is bound to its list further down.
        saleList = new SaleList(da);
        fromDate.setValue(LocalDate.now());
        toDate.setValue(LocalDate.now());
        syncSettingDataList = new SyncSettingDataList(da);
        // Loads every SyncSetting row into the list.
        syncSettingDataList.selectAll("Select * From SyncSetting", da);
        storeDataList = new StoreDataList(da);
        storeDataList.selectAll(da);
        // Several rows can be selected, but only the model's single selected item drives the
        // detail tables.
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        ObservableList<String> reportFilter = FXCollections.observableArrayList();
        // One filter entry per SaleStatus constant, in declaration order.
        for (int i = 0; i < SaleStatus.values().length; i++) {
            reportFilter.add(SaleStatus.values()[i].name());
        }
        cmbFilter.setItems(reportFilter);
        cmbFilter.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable,
                    String oldValue, String newValue) {
                SaleList sales = new SaleList(da);
                // When the combo is cleared newValue is null, so the previous status is reused
                // instead of failing on equals.
                String value = newValue == null ? oldValue : newValue;
                // With nothing loaded the filter does nothing, so picking a status before a search
                // leaves the view unchanged.
                if (saleList.getOriginalList().size() > 0) {
                    // ALL goes through setData(null), which reattaches the full list, empties both
                    // tables and nulls sale; sales stays empty, so neither branch below runs.
                    if (value.equals(SaleStatus.ALL.name())) {
                        setData(null);
                    } else {
                        // Builds the subset from saleList by exact, case-sensitive status string;
                        // saleList itself is left intact for a later ALL.
                        sales.getOriginalList().clear();
                        sales.getOriginalList().addAll(saleList.getOriginalList().stream()
                                .filter(sale -> sale.getSaleStatus().equals(value))
                                .collect(Collectors.toList()));
                        listView.setItems(sales.getOriginalList());
                        tbItem.setItems(FXCollections.observableArrayList());
                        tbPayment.setItems(FXCollections.observableArrayList());
                    }

                    // select(0) fires the listView listener, which fills the tables and total; the
                    // next lines then replace the tables with the item list and the raw payment
                    // list of that sale.
                    if (sales.getOriginalList().size() == 1) {
                        listView.getSelectionModel().select(0);
                        tbItem.setItems(sales.getOriginalList().get(0).getSaleItemsList());
                        tbItem.refresh();
                        tbPayment.setItems(sales.getOriginalList().get(0).getPayments().getOriginalList());
                        tbPayment.refresh();
                    } else if (sale != null) {
                        tbItem.setItems(sale.getSaleItemsList());
                        tbItem.refresh();
                        tbPayment.setItems(sale.getPayments().getOriginalList());
                        tbPayment.refresh();
                    }
                }
            }
        });

        // Serial column cells: an eye button that opens a dialog listing the row item's serial
        // numbers.
        Callback<TableColumn<SaleItem, String>, TableCell<SaleItem, String>> cellFactoryVieSerial
                = new Callback<TableColumn<SaleItem, String>, TableCell<SaleItem, String>>() {
            @Override
            public TableCell call(final TableColumn<SaleItem, String> param) {
                final TableCell<SaleItem, String> cell = new TableCell<SaleItem, String>() {
                    // One button per cell, reused across updates; its handler is replaced on each
                    // update so it always acts on the row currently shown.
                    final JFXButton lbl = new JFXButton();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // The String cell value is unused; the row's SaleItem is looked up by
                            // index in the table's items.
                            final SaleItem req = getTableView().getItems().get(getIndex());
                            if (!req.getSerials().getOriginalList().isEmpty()) {
                                lbl.setPrefHeight(30);
                                lbl.setPrefWidth(30);
                                lbl.setPadding(new Insets(0, 5, 0, 5));
                                lbl.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.GREEN).size(15));
                                lbl.setOnAction(event -> {
                                    ObservableList<NameValueObject> observableList = FXCollections.observableArrayList();
                                    // Numbering restarts at 1 for each click: three serials give
                                    // keys "1", "2" and "3" paired with their serial text.
                                    i = 0;
                                    req.getSerials().getOriginalList().forEach(x -> {
                                        i++;
                                        var valuePair = new NameValueObject(da);
                                        valuePair.setKey(Integer.toString(i));
                                        valuePair.setData(x.getSerial());
                                        observableList.add(valuePair);
                                    });
                                    final JFXDialog dialog = new JFXDialog();
                                    dialog.setDialogContainer(stackPane);
                                    dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                                    dialog.setContent(new SerialView(santa, dialog, req.getItemName(), observableList));
                                    // Clicking the overlay around the dialog does not close it.
                                    dialog.setOverlayClose(false);
                                    dialog.show();
                                });
                                this.setGraphic(lbl);

                            } else {
                                // Items without serials get no button, but the cell is still
                                // centred with no text.
                                this.setGraphic(null);
                            }
                            setAlignment(Pos.CENTER);
                            this.setText(null);

                        }
                    }
                };
                return cell;
            }
        };

        colSerial.setCellFactory(cellFactoryVieSerial);

        Comparator<Store> comparatorMyObject_Name = new Comparator<Store>() {

            @Override
            public int compare(Store o1, Store o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        };
        // PropertyValueFactory looks up a JavaFX property or getter named after the given string
        // on each row object.
        colTotQty.setCellValueFactory(new PropertyValueFactory<>("totalQty"));
        colRet.setCellValueFactory(new PropertyValueFactory<>("returnQty"));
        colItemCode.setCellValueFactory(new PropertyValueFactory<>("itemCode"));
        final Callback<TableColumn<SaleItem, String>, TableCell<SaleItem, String>> itemCodeFactory
                = (TableColumn<SaleItem, String> param) -> {

                    // Item-code cells autocomplete against santa.Products.
                    return new CustomEditableTableColumnsSaleItemItemCodeAutocomplete<>(santa.Products);

                };
        colItemCode.setCellFactory(itemCodeFactory);
        colDescription.setCellValueFactory(new PropertyValueFactory<>("itemName"));
        // Description cells wrap the name in a Label so a tooltip built from the row item's
        // serialToolTipProperty can be attached.
        colDescription.setCellFactory(param -> {
            TableCell<SaleItem, String> cell = new TableCell<SaleItem, String>() {
                @Override
                public void updateItem(String value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value != null && !empty) {
                        Label lbl = new Label(value);
                        SaleItem item = this.getTableRow().getItem();
                        // The row's item can be null while rows are still being laid out, so the
                        // tooltip is only added when it exists.
                        if (item != null) {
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
        colQty.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        colPrice.setCellValueFactory(new PropertyValueFactory<>("sellingPrice"));
        colAmount.setCellValueFactory(new PropertyValueFactory<>("amountPaid"));
        // Line status cells show the status as a coloured label: "Invoiced" gets one background,
        // any other non-empty status another, and an empty status shows nothing.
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
                                    lbl.setStyle("-fx-background-color:#CCFFFF;-fx-font-size: 12.0px;");
                                } else {
                                    lbl.setStyle("-fx-background-color:#FC02DD;-fx-font-size: 12.0px;");
                                }
                                lbl.setText(req.getLineStatus());
                                lbl.setPadding(new Insets(0, 5, 0, 5));
                                setGraphic(lbl);
                                setAlignment(Pos.CENTER);
                                this.setGraphic(lbl);
                            } else {
                                this.setGraphic(null);
                            }
                            setAlignment(Pos.CENTER);
                            this.setText(null);

                        }
                    }
                };
                return cell;
            }
        };
        colLineStatus.setCellFactory(cellFactorycolLineStatus);
        colAccName.setCellValueFactory(new PropertyValueFactory<>("accountName"));
        final Callback<TableColumn<SaleAccountDetailResolver, String>, TableCell<SaleAccountDetailResolver, String>> accNameFactory
                = (TableColumn<SaleAccountDetailResolver, String> param) -> {

                    // The lambda dereferences accontDataList only when a cell is built, so the
                    // field, still null at this point, has to be assigned later in this
                    // constructor before the table makes cells.
                    return new CustomEditableTableColumnsAutocomplete<>(accontDataList.getOriginalList());

                };
        colAccName.setCellFactory(accNameFactory);
        colAccNo.setCellValueFactory(new PropertyValueFactory<>("accNumber"));
        colAccType.setCellValueFactory(new PropertyValueFactory<>("accType"));
        colpaycode.setCellValueFactory(new PropertyValueFactory<>("paymentCode"));

        // Stores are sorted case-insensitively by name first, so the "All" entry added next stays
        // at the top.
        Collections.sort(storeDataList.getOriginalList(), comparatorMyObject_Name);

        Store store = new Store(da);
        // reloadSale recognises this entry by its name "All" and sends the literal "All" instead
        // of a store code.
        store.setCode("-1");
        store.setName("All");
        storeDataList.getOriginalList().add(0, store);

        accontDataList = new AccountDataList(da);
        accontDataList.selectAll("Select *from Account", da.getEmptyParameterValues());
        Comparator<Account> comparatorMyObject_Name_Account = new Comparator<Account>() {

            @Override
            public int compare(Account o1, Account o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        };
        // Accounts are sorted case-insensitively by name for the account-name autocomplete.
        Collections.sort(accontDataList.getOriginalList(), comparatorMyObject_Name_Account);

        cmbStore.setItems(storeDataList.getOriginalList());
        // Pre-selecting "All" means a search can run without the user picking a store.
        cmbStore.getSelectionModel().select(0);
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

        listView.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Sale>() {

            @Override
            public void changed(ObservableValue<? extends Sale> observable, Sale oldValue, Sale newValue) {
                // A null new value, as when the list is cleared or its items are replaced, is
                // ignored, so the tables keep whatever setData left.
                if (newValue != null) {
                    oldselectedSale = oldValue;
                    Total = 0.0;
                    newValue.getPayments().getOriginalList().forEach(val -> {
                        Total += val.getAmountPaid();
                    });

                    setSelectionChange();

                }
            }
        });

        // Each list cell owns one tooltip and reuses it, showing the sale's sync error text; the
        // graphic is a fresh AdminSalesViewItem built with this view as owner on every update.
        listView.setCellFactory(new Callback<ListView<Sale>, ListCell<Sale>>() {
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
                            setGraphic(new AdminSalesViewItem(sale, AdminSalesView.this));
                        }
                    }
                };

                return cell;
            }
        });
        listView.setItems(saleList.getOriginalList());

        // A search wipes saleList first and shows the empty state (count "0 Sale(s) Loaded"), then
        // reloads everything, since an empty invoice number means a full reload.
        SearchButton.setOnAction(v -> {
            if (cmbStore.getSelectionModel().getSelectedItem() != null) {
                saleList.getOriginalList().clear();
                setData(null);
                reloadSale("");
            } else {
                santa.mainpage.showNotification(NotificationType.Error, "Please Select Store", this);
            }
        });

        summaryRpt.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // With nothing listed no dialog opens; the report gets listView's items, so an
                // active status filter narrows the report too.
                if (listView.getItems().size() > 0) {
                    Dialog dialog = new Dialog();
                    dialog.initStyle(StageStyle.DECORATED);
                    dialog.initOwner(santa.stage);
                    dialog.setTitle("Sales Report");
                    dialog.setResizable(true);
                    try {
                        // The date range is written to ReportPane's static fields before the pane
                        // is constructed.
                        ReportPane.FromDt = java.sql.Date.valueOf(fromDate.getValue());
                        ReportPane.ToDt = java.sql.Date.valueOf(toDate.getValue());
                        dialog.getDialogPane().setContent(new ReportPane(santa, ReportType.AuditDailySalesByAccount, null, listView.getItems(), cmbStore.getSelectionModel().getSelectedItem().getName()));
                    } catch (JRException ex) {
                        Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                    dialog.show();
                }
            }
        });
        detailRpt.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (listView.getItems().size() > 0) {
                    Dialog dialog = new Dialog();
                    dialog.initStyle(StageStyle.DECORATED);
                    dialog.initOwner(santa.stage);
                    dialog.setTitle("Sales Report");
                    dialog.setResizable(true);
                    try {
                        ReportPane.FromDt = java.sql.Date.valueOf(fromDate.getValue());
                        ReportPane.ToDt = java.sql.Date.valueOf(toDate.getValue());
                        dialog.getDialogPane().setContent(new ReportPane(santa, ReportType.DailySalesSummary, null, listView.getItems(), cmbStore.getSelectionModel().getSelectedItem().getName()));
                    } catch (JRException ex) {
                        Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                    dialog.show();
                }

            }
        });

        // Currency label text comes from General.toNaira().
        naira.setText(General.toNaira());

    }

    /**
     * Fetches sales from the server for the chosen store and dates; an empty invoiceNo replaces
     * the whole list, a non-empty one refreshes a single entry in it.
     */
    void reloadSale(final String invoiceNo) {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1F);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        // The progress box sits on top of stackPane until one of the callbacks or the failure
        // handler removes it.
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        // Sends "All" for the synthetic entry, otherwise the selected store's
                        // code.
                        String store = cmbStore.getSelectionModel().getSelectedItem().getName().equals("All") ? "All" : cmbStore.getSelectionModel().getSelectedItem().getCode();
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The range covers whole days in local time: from 00:00:00 on the from day
                        // to 23:59:59 on the to day.
                        LocalDateTime Strtdatetime = LocalDate.of(fromDate.getValue().getYear(), fromDate.getValue().getMonth().getValue(), fromDate.getValue().getDayOfMonth()).atTime(0, 0, 0);
                        LocalDateTime Enddatetime = LocalDate.of(toDate.getValue().getYear(), toDate.getValue().getMonth().getValue(), toDate.getValue().getDayOfMonth()).atTime(23, 59, 59);
                        // The local start and end times go through an Instant and back to text in
                        // the default zone, so the formatted strings keep the local wall-clock
                        // values.
                        String fromDt = format.format(Date.from(Strtdatetime.atZone(ZoneId.systemDefault()).toInstant()));
                        String toDt = format.format(Date.from(Enddatetime.atZone(ZoneId.systemDefault()).toInstant()));
                        // Dates and store become path segments, giving the form
                        // salesorder/getDateChange/<from>/<to>/<store>.
                        String url = "salesorder/getDateChange/" + fromDt + "/" + toDt + "/" + store;
                        // A condition is added when either source has text and invoiceNo takes
                        // priority: with invoiceNo "" and the text area holding ABC, the URL ends
                        // "?condition=ABC".
                        if (!(textAreaInvoice.getText().isEmpty() && invoiceNo.isEmpty())) {
                            String param = invoiceNo.isEmpty() ? textAreaInvoice.getText() : invoiceNo;
                            url += "?condition=" + param;
                        }

                        new SyncData(santa, da, null).getSale(url, da, new ISaleCallBack() {
                            @Override
                            public void onSuccess(SaleList data) {
                                // Only a full reload replaces saleList; for a single invoice the
                                // list is kept and setData swaps in the returned copy.
                                if (invoiceNo.isEmpty()) {
                                    saleList.getOriginalList().clear();
                                    saleList.getOriginalList().addAll(data.getOriginalList());
                                }

                                // An empty result only shows a notification and leaves the list as
                                // it was, which after Search is already cleared.
                                if (data.getOriginalList().isEmpty()) {
                                    mainPage.showNotification(NotificationType.Information, "No result found", AdminSalesView.this);
                                } else {
                                    // For a targeted reload only the first returned sale is used,
                                    // and setData expects a loaded sale with the same invoice
                                    // number.
                                    setData(invoiceNo.isEmpty() ? null : data.getOriginalList().get(0));
                                    mainPage.showNotification(NotificationType.Success, "Operation successful", AdminSalesView.this);
                                }
                                stackPane.getChildren().remove(box);

                            }

                            @Override
                            public void onError(String data) {
                                // A "Read timed out" message is replaced by a friendlier retry
                                // text; any other error text is shown unchanged.
                                mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, AdminSalesView.this);
                                stackPane.getChildren().remove(box);

                            }

                            @Override
                            public void onTimeOut(String data) {
                                mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", AdminSalesView.this);
                                stackPane.getChildren().remove(box);

                            }
                        });

                        return null;
                    }
                };
            }
        };
        progressIndicator.progressProperty().bind(service.progressProperty());
        // Runs only when call() itself throws, as opposed to the request errors reported through
        // the callback; it shows the exception's string form.
        service.setOnFailed(failEvent -> {
            stackPane.getChildren().remove(box);
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), AdminSalesView.this);
        });
        service.start();
    }

    /**
     * Sends one sale to the given url using the app's sync settings and the current user's parent
     * company; the local list is not updated, so the success message asks for a reload.
     */
    void pushSales(final Sale s, final String url) {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1F);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {

                        new SyncData(santa, da, currentUser.getParentCompany()).pushSales(santa.syncSetting, s, url, new IWebCallBack() {
                            @Override
                            public void onSuccess(String data) {
                                stackPane.getChildren().remove(box);
                                santa.mainpage.showNotification(NotificationType.Success, "Operation successful, Please reload the sale", AdminSalesView.this);
                            }

                            @Override
                            public void onError(String data) {
                                santa.mainpage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, AdminSalesView.this);
                                stackPane.getChildren().remove(box);
                            }

                            @Override
                            public void onTimeOut(String data) {
                                santa.mainpage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", AdminSalesView.this);
                                stackPane.getChildren().remove(box);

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
            santa.mainpage.showNotification(NotificationType.Error, String.valueOf(service.getException()), AdminSalesView.this);
        });
        service.start();
    }

    private void setData(Sale s) {
        if (s != null) {
            // Matches on invoice number with ==; get() throws if no loaded sale matches, so s must
            // come from a sale already in saleList.
            Sale sl = saleList.getOriginalList().stream()
                    .filter(sale -> sale.getInvoiceNumber() == s.getInvoiceNumber()).findAny().get();
            // Replacing the entry in place keeps its position in the list.
            saleList.getOriginalList().set(saleList.getOriginalList().indexOf(sl), s);
        } else {
            // Reattaching the master list removes any status filter that replaced listView's
            // items.
            listView.setItems(saleList.getOriginalList());
        }
        listView.refresh();
        tbItem.setItems(FXCollections.observableArrayList());
        tbItem.refresh();
        tbPayment.setItems(FXCollections.observableArrayList());
        tbPayment.refresh();
        // Clearing the selection reference stops the status filter from refilling the tables with
        // a sale no longer shown.
        sale = null;
        // Counts the master list, not the visible one: 12 loaded sales give "12 Sale(s) Loaded"
        // even when a filter shows fewer.
        lblcount.setText(saleList.getOriginalList().size() + " Sale(s) Loaded");
        total.setText("0.0");

    }

    private void setSelectionChange() {
        // Any parameters gathered for the previous selection are dropped.
        tempParamValue.clear();
        // With multiple selection this is the model's single selected item, so only one sale feeds
        // the tables.
        sale = listView.getSelectionModel().getSelectedItem();

        if (sale != null) {
            tbItem.setItems(sale.getSaleItemsList());
            tbItem.refresh();
            tbPayment.setItems(sale.getSaleAccountDetailResolvers());
            tbPayment.refresh();
            tot = 0.0;
            // The total adds amountPaid over the account detail rows: 1500.0 and 500.0 give tot
            // 2000.0, then formatted as money for the label.
            sale.getSaleAccountDetailResolvers().forEach(sdr -> tot += sdr.getAmountPaid());
            total.setText(General.formatDecimalToMoneyString(tot));
        }
    }

}
