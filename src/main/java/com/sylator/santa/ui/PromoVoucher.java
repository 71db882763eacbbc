/*
 * Drives the promo voucher screen. The constructor binds table columns to voucher properties,
 * installs renderers for dates, amounts, status and the used flag, and wires the buttons and
 * export menu items. Rows whose status is Pending are the ones saveVoucher posts to the server as
 * one JSON array before marking them Posted, while reloadVoucher replaces the whole table with the
 * server's list. Both network calls run inside a JavaFX Service, cover stackPane with an
 * indeterminate progress bar, and send every UI change from their callbacks through
 * Platform.runLater. export copies all, used or unused rows into an ExcelReportObject and writes
 * it with General.writeToExcel.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.ExcelReportObject;
import com.sylator.santa.IWebCallBack;
import com.sylator.santa.RequestTypeEnum;
import com.sylator.santa.Store;
import com.sylator.santa.WebRequest;
import com.sylator.santa.list.StoreDataList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen controller whose layout comes from PromoVoucher.fxml through UIParent. Its table holds
 * com.sylator.santa.PromoVoucher model objects, which share this class's simple name, so the model
 * type is always written fully qualified here.
 */
public class PromoVoucher extends UIParent {

    @FXML
    private StackPane stackPane;
    /**
     * Package-private rather than private, so other classes in this package can reach the table.
     * Its items list is what save, export and the status cell all read.
     */
    @FXML
    TableView<com.sylator.santa.PromoVoucher> table;
    @FXML
    private TableColumn colSn;
    @FXML
    private TableColumn colVoucherCode;
    @FXML
    private TableColumn colDateCreated;
    @FXML
    private TableColumn colValidFrom;
    @FXML
    private TableColumn colValidTill;
    @FXML
    private TableColumn colDateUsed;
    @FXML
    private TableColumn colStore;
    @FXML
    private MenuItem menuAll;
    @FXML
    private MenuItem menuUsed;
    @FXML
    private MenuItem menuUnUsed;
    @FXML
    private TableColumn colCustomerName;
    @FXML
    private TableColumn colCustomerCode;
    @FXML
    private TableColumn colvoucherCreator;
    @FXML
    private TableColumn colStoreuser;
    @FXML
    private TableColumn colIsUsed;
    @FXML
    private TableColumn colRemark;
    @FXML
    private TableColumn colStatus;
    @FXML
    private TableColumn colInvoice;
    @FXML
    private TableColumn colamt;
    @FXML
    private TableColumn colamtmin;

    @FXML
    private JFXButton btnSave;
    @FXML
    private JFXButton btnNew;
    @FXML
    private JFXButton btnEdit;
    @FXML
    private JFXButton btnReload;

    /**
     * Holds the most recently opened voucher dialog; each voucherDlg call replaces it with a new
     * instance.
     */
    JFXDialog dialog;
    /**
     * Records which button opened the dialog: New sets it false and Edit sets it true. It is the
     * only thing that differs between those two handlers.
     */
    boolean isEdit = false;

    public PromoVoucher(Santa app) {
        super("PromoVoucher.fxml", app);
        santa = app;
        title = "Promo Voucher";
        // Each PropertyValueFactory name is looked up on the model by property or getter name, so
        // a model rename that is not mirrored here leaves that column blank instead of failing at
        // compile time.
        colSn.setCellValueFactory(new PropertyValueFactory<>("sn"));
        colVoucherCode.setCellValueFactory(new PropertyValueFactory<>("code"));
        colDateCreated.setCellValueFactory(new PropertyValueFactory<>("dateCreated"));
        colValidFrom.setCellValueFactory(new PropertyValueFactory<>("validFrom"));
        colValidTill.setCellValueFactory(new PropertyValueFactory<>("validTill"));
        colDateUsed.setCellValueFactory(new PropertyValueFactory<>("dateUsed"));
        colCustomerName.setCellValueFactory(new PropertyValueFactory<>("customerName"));
        colStore.setCellValueFactory(new PropertyValueFactory<>("storeName"));
        colCustomerCode.setCellValueFactory(new PropertyValueFactory<>("customerCode"));
        colvoucherCreator.setCellValueFactory(new PropertyValueFactory<>("createdBy"));
        colStoreuser.setCellValueFactory(new PropertyValueFactory<>("storeUser"));
        colIsUsed.setCellValueFactory(new PropertyValueFactory<>("isUsed"));
        colRemark.setCellValueFactory(new PropertyValueFactory<>("remark"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colamt.setCellValueFactory(new PropertyValueFactory<>("promoVoucherAmt"));
        colamtmin.setCellValueFactory(new PropertyValueFactory<>("minAmt"));
        colInvoice.setCellValueFactory(new PropertyValueFactory<>("invoiceNumber"));
        // Renders the status column as a coloured label rather than plain text; the label is
        // created once per cell and reused whenever the cell is recycled.
        Callback<TableColumn<com.sylator.santa.PromoVoucher, String>, TableCell<com.sylator.santa.PromoVoucher, String>> cellFactoryVieSync = (TableColumn<com.sylator.santa.PromoVoucher, String> param) -> {
            TableCell<com.sylator.santa.PromoVoucher, String> cell = new TableCell<com.sylator.santa.PromoVoucher, String>() {
                final Label lbl = new Label();;
                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                        setText(null);
                    } else {
                        // Reads the row object through the table's item list and the cell index
                        // instead of the cell's own item, then decides the badge from getStatus.
                        com.sylator.santa.PromoVoucher req = getTableView().getItems().get(getIndex());
                        lbl.setPadding(new Insets(0, 5, 0, 5));
                        // Only the exact string "Pending" gives the red Pending badge; any other
                        // status, including an unexpected one, is drawn as a green Posted badge.
                        if (!req.getStatus().equals("Pending")) {
                            lbl.setText("Posted");
                            lbl.setStyle("-fx-background-color: #00A86B;-fx-text-fill: #FFFFFF;-fx-font-size: 12.0px;");
                        } else {
                            lbl.setText("Pending");
                            lbl.setStyle("-fx-background-color: #FF0000;-fx-text-fill: #FFFFFF;-fx-font-size: 12.0px;");
                        }
                        setGraphic(lbl);

                        setTooltip(new Tooltip("Pending post to server"));
                        setAlignment(Pos.CENTER);
                        setText(null);
                    }
                }
            };
            return cell;
        };
        colStatus.setCellFactory(cellFactoryVieSync);
        // Shows the voucher amount through General.formatDecimalToMoneyString; the minimum-amount
        // column keeps the default text rendering of its number.
        colamt.setCellFactory(col -> new TableCell<com.sylator.santa.PromoVoucher, Number>() {
            @Override
            public void updateItem(Number price, boolean empty) {
                super.updateItem(price, empty);
                if (empty) {
                    setText(null);
                } else if (price != null) {
                    setText(General.formatDecimalToMoneyString(price.doubleValue()));
                }
            }
        });
        // Each date cell gets its own SimpleDateFormat instance, because that class keeps internal
        // state and is not meant to be shared across cells. Dates show as day-month-year with
        // dashes, without the time part.
        colValidFrom.setCellFactory(column -> {
            TableCell<com.sylator.santa.PromoVoucher, Date> cell = new TableCell<com.sylator.santa.PromoVoucher, Date>() {
                private SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");

                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setText(null);
                    } else {
                        setText(format.format(item));
                    }
                }
            };

            return cell;
        });
        colValidTill.setCellFactory(column -> {
            TableCell<com.sylator.santa.PromoVoucher, Date> cell = new TableCell<com.sylator.santa.PromoVoucher, Date>() {
                private SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");

                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setText(null);
                    } else {
                        setText(format.format(item));
                    }
                }
            };

            return cell;
        });
        colDateCreated.setCellFactory(column -> {
            TableCell<com.sylator.santa.PromoVoucher, Date> cell = new TableCell<com.sylator.santa.PromoVoucher, Date>() {
                private SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");

                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setText(null);
                    } else {
                        setText(format.format(item));
                    }
                }
            };

            return cell;
        });
        colDateUsed.setCellFactory(column -> {
            TableCell<com.sylator.santa.PromoVoucher, Date> cell = new TableCell<com.sylator.santa.PromoVoucher, Date>() {
                private SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");

                @Override
                protected void updateItem(Date item, boolean empty) {
                    super.updateItem(item, empty);
                    // unused vouchers have no date used
                    if (empty || item == null) {
                        setText(null);
                    } else {
                        setText(format.format(item));
                    }
                }
            };

            return cell;
        });
        // Replaces the used flag with an icon: a green check for used vouchers and a hot-pink
        // pause glyph for unused ones. Each case sets its own tooltip.
        colIsUsed.setCellFactory(column -> {
            TableCell<com.sylator.santa.PromoVoucher, Boolean> cell = new TableCell<com.sylator.santa.PromoVoucher, Boolean>() {

                final Label lbl = new Label();;

                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                        setText(null);
                    } else {
                        // The Boolean is unboxed here, so the model must supply a non-null isUsed;
                        // reloadVoucher defaults a missing value to false.
                        if (item) {//used
                            lbl.setPadding(new Insets(0, 5, 0, 5));
                            lbl.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK).color(Color.GREEN).size(12));
                            setGraphic(lbl);
                            setTooltip(new Tooltip("Voucher Used"));
                            setAlignment(Pos.CENTER);
                            setText(null);
                        } else {//not used
                            lbl.setPadding(new Insets(0, 5, 0, 5));
                            lbl.setGraphic(fontAwesome.create(FontAwesome.Glyph.PAUSE).color(Color.HOTPINK).size(12));
                            setGraphic(lbl);
                            setTooltip(new Tooltip("Voucher not used"));
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                }
            };

            return cell;
        });

        // The save button only calls saveVoucher when at least one row is Pending. A table with
        // nothing to post therefore does nothing, and the "No new voucher to post" notice is not
        // shown from this button.
        btnSave.setOnAction(event -> {
            if (table.getItems().stream().filter(x -> x.getStatus().equals("Pending")).count() > 0) {
                saveVoucher();
            }
        });
        btnNew.setOnAction(event -> {
            isEdit = false;
            voucherDlg();
        });
        // Edit starts disabled and the selection listener keeps it enabled only while a row is
        // selected, so the dialog in edit mode always opens with a selection present.
        btnEdit.setDisable(true);
        table.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> btnEdit.setDisable(newVal == null));
        btnEdit.setOnAction(event -> {
            isEdit = true;
            voucherDlg();
        });
        btnReload.setOnAction(event -> reloadVoucher());
        // Each export menu item only runs when the table has rows. A filtered export can still
        // produce zero data rows, for example choosing Used when no voucher is used, which writes
        // a sheet with headers only.
        menuAll.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (table.getItems().size() > 0) {
                    export(ExportVoucher.All);
                }
            }
        });
        menuUnUsed.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (table.getItems().size() > 0) {
                    export(ExportVoucher.UnUsed);
                }
            }
        });
        menuUsed.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (table.getItems().size() > 0) {
                    export(ExportVoucher.Used);
                }
            }
        });

    }

    /**
     * Builds the spreadsheet in memory from the table's current items and hands it to
     * General.writeToExcel with the main stage. The success notification appears only when that
     * call returns true.
     */
    void export(ExportVoucher exportVoucher) {
        ExcelReportObject excelReportObject = new ExcelReportObject();
        // Sixteen headers, matched by position to the sixteen values added per row below; adding
        // or reordering a column means changing both lists together.
        excelReportObject.getHeaders().addAll(Arrays.asList("S/N", "Voucher", "Amount", "Min Amount", "Date Created",
                "Valid From", "Valid Till", "Date Used", "Store", "Invoice Number", "Customer Name", "Customer Code",
                "Voucher Creator", "Store User", "Is Used", "Remark"
        ));
        ObservableList<com.sylator.santa.PromoVoucher> items = FXCollections.observableArrayList();
        // Copies the chosen subset into a new list so the table's own items are never changed by
        // the export. All keeps every row, UnUsed keeps rows whose isUsed is false, and Used keeps
        // rows whose isUsed is true.
        switch (exportVoucher) {
            case All:
                table.getItems().forEach(val -> items.add(val));
                break;
            case UnUsed:
                table.getItems().stream().filter(s -> !s.getIsUsed()).collect(Collectors.toList()).forEach(val -> items.add(val));
                break;
            case Used:
                table.getItems().stream().filter(s -> s.getIsUsed()).collect(Collectors.toList()).forEach(val -> items.add(val));
                break;
        }
        for (com.sylator.santa.PromoVoucher item : items) {
            List<String> lst = new ArrayList<>();
            // Dates are written with Date.toString, not the table's day-month-year format, and
            // amounts with String.valueOf, so 50 becomes "50.0". Date Used is read only for used
            // vouchers; unused ones get the text "Not Used".
            lst.addAll(Arrays.asList(item.getSn(), item.getCode(),
                    String.valueOf(item.getPromoVoucherAmt()), String.valueOf(item.getMinAmt()), item.getDateCreated().toString(),
                    item.getValidFrom().toString(), item.getValidTill().toString(), item.getIsUsed() ? item.getDateUsed().toString() : "Not Used",
                    item.getStoreName(), item.getInvoiceNumber(), item.getCustomerName(), item.getCustomerCode(), item.getCreatedBy(),
                    item.getStoreUser(), item.getIsUsed() ? "Yes" : "No", item.getRemark()));
            excelReportObject.getValues().add(lst);
        }
        if (General.writeToExcel(santa.stage, excelReportObject)) {
            mainPage.showNotification(NotificationType.Success, "Voucher(s) Exported", PromoVoucher.this);
        }
    }

    /**
     * Selects which rows export writes, filtered on each voucher's isUsed flag.
     */
    enum ExportVoucher {
        All, Used, UnUsed
    }

    @SuppressWarnings("unchecked")
    void saveVoucher() {//save new voucher to server
        if (table.getItems().stream().filter(x -> x.getStatus().equals("Pending")).count() > 0) {
            // Takes a snapshot of the Pending rows before the task starts. The background code
            // works only on this list, and onSuccess updates these same objects, which are also
            // the table's rows.
            List<com.sylator.santa.PromoVoucher> promoVouchers = table.getItems().stream().filter(x -> x.getStatus().equals("Pending")).collect(Collectors.toList());
            JFXProgressBar progressIndicator = new JFXProgressBar();
            // A negative progress value makes the bar indeterminate. The Task never reports
            // progress, so after the bind below it stays indeterminate until the overlay box is
            // removed.
            progressIndicator.setProgress(-1);
            VBox box = new VBox(progressIndicator);
            box.setAlignment(Pos.CENTER);
            // The box is stacked over the table. Every outcome of the request — success, error,
            // timeout or exception — removes it again, so each new exit path must do the same or
            // the overlay stays up.
            stackPane.getChildren().add(box);
            Service service = new Service() {
                @Override
                protected Task createTask() {
                    return new Task() {

                        @Override
                        protected Object call() throws Exception {
                            try {
                                String url = santa.syncSetting.getBEURL();
                                url += "RSaleOrder/PostVoucher";
                                JSONArray jSONArray = new JSONArray();
                                for (com.sylator.santa.PromoVoucher voucher : promoVouchers) {
                                    JSONObject job = new JSONObject();
                                    job.put("code", voucher.getCode());
                                    // Dates are sent with a space between date and time, while
                                    // reloadVoucher parses the server's dates with a literal T
                                    // separator.
                                    job.put("validTill", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(voucher.getValidTill()));
                                    job.put("validFrom", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(voucher.getValidFrom()));
                                    job.put("remark", voucher.getRemark());
                                    job.put("createdBy", voucher.getCreatedBy());
                                    job.put("promoVoucherAmt", voucher.getPromoVoucherAmt());
                                    job.put("minAmt", voucher.getMinAmt());
                                    // Every posted voucher is sent as unused and with status
                                    // Posted, whatever its local values; the customer, store and
                                    // invoice fields are not sent.
                                    job.put("isUsed", false);
                                    job.put("status", "Posted");
                                    jSONArray.put(job);
                                }
                                // The JSON array string is the request body. The callbacks below
                                // decide what happens next; the task returns null whatever the
                                // result.
                                new WebRequest(WebRequest.CREATE_PROMOVOUCHER, RequestTypeEnum.POST, jSONArray.toString(), null, new IWebCallBack() {
                                    @Override
                                    public void onSuccess(String data) {
                                        // Only on success do the snapshot rows change from Pending
                                        // to Posted. On error or timeout they stay Pending, so a
                                        // later save sends them again.
                                        promoVouchers.forEach(v -> v.setStatus("Posted"));
                                        Platform.runLater(() -> {
                                            // Refresh redraws the cells so the status badges show
                                            // the new Posted value.
                                            table.refresh();
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Success, "Operation Successful", PromoVoucher.this);
                                        });
                                    }

                                    @Override
                                    public void onError(String data) {
                                        // The server's error text is printed and shown as an error
                                        // notification; the table is left as it was.
                                        Platform.runLater(() -> {
                                            System.out.println(data);
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, data, PromoVoucher.this);
                                        });
                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        Platform.runLater(() -> {
                                            System.out.println(data);
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, data, PromoVoucher.this);
                                        });
                                    }
                                }).execute(false);
                            } catch (Exception ex) {
                                Platform.runLater(() -> {
                                    System.out.println(ex.getMessage());
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, ex.getMessage(), PromoVoucher.this);
                                });
                            }
                            return null;
                        }
                    };
                }
            };
            // Binding progress after setProgress(-1) overrides that value, but the Service reports
            // -1 while its task gives no progress, so the bar still shows as indeterminate.
            progressIndicator.progressProperty().bind(service.progressProperty());
            service.start();

        } else {
            mainPage.showNotification(NotificationType.Information, "No new voucher to post", this);
        }
    }

    /**
     * Opens a new PromoVoucherDialog over stackPane and passes it this controller. Callers set
     * isEdit first so the state is in place before the dialog is built.
     */
    void voucherDlg() {
        dialog = new JFXDialog(stackPane, new PromoVoucherDialog(this), JFXDialog.DialogTransition.CENTER);
        // Clicking the overlay does not close the dialog, so it can only be closed from inside the
        // dialog.
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * Fetches all vouchers from the server and, on success, swaps in a brand-new item list. Any
     * Pending rows not yet posted are therefore dropped from the table.
     */
    @SuppressWarnings("unchecked")
    void reloadVoucher() {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        // Built up on the background side and handed to the table only once every record has
        // parsed, so a failure partway through leaves the current table untouched.
        ObservableList<com.sylator.santa.PromoVoucher> promoVouchers = FXCollections.observableArrayList();
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {

                    @Override
                    protected Object call() throws Exception {
                        try {
                            new WebRequest(WebRequest.GET_ALL_PROMOVOUCHER, RequestTypeEnum.GET, null, null, new IWebCallBack() {
                                @Override
                                public void onSuccess(String data) {
                                    try {
                                        JSONArray ra = new JSONArray(data);
                                        // The server's timestamps are read with a literal T
                                        // between date and time and no zone or fraction part; a
                                        // value that does not fit this pattern throws and ends the
                                        // whole load.
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        if (ra.length() > 0) {
                                            for (int i = 0; i < ra.length(); i++) {
                                                JSONObject jSONObject = ra.getJSONObject(i);
                                                com.sylator.santa.PromoVoucher voucher = new com.sylator.santa.PromoVoucher();
                                                // A null createdAt, validTill or validFrom is turned
                                                // into an empty string, which SimpleDateFormat.parse
                                                // rejects with a ParseException. That is caught
                                                // below and shown as an error, and no rows are
                                                // loaded.
                                                voucher.setDateCreated(df.parse(jSONObject.isNull("createdAt") ? "" : jSONObject.getString("createdAt")));
                                                // Date Used is optional: both a null and an empty
                                                // string leave it unset, which the Date Used cell
                                                // shows as blank.
                                                if (!jSONObject.isNull("dateUsed") && !jSONObject.getString("dateUsed").isEmpty()) {
                                                    voucher.setDateUsed(df.parse(jSONObject.getString("dateUsed")));
                                                }
                                                voucher.setCode(jSONObject.isNull("code") ? "" : jSONObject.getString("code"));
                                                voucher.setRemark(jSONObject.isNull("remark") ? "" : jSONObject.getString("remark"));
                                                voucher.setValidTill(df.parse(jSONObject.isNull("validTill") ? "" : jSONObject.getString("validTill")));
                                                voucher.setValidFrom(df.parse(jSONObject.isNull("validFrom") ? "" : jSONObject.getString("validFrom")));
                                                voucher.setCreatedBy(jSONObject.isNull("createdBy") ? "" : jSONObject.getString("createdBy"));
                                                // A missing isUsed defaults to false, so the icon
                                                // cell and the export filters always get a non-null
                                                // flag.
                                                voucher.setIsUsed(jSONObject.isNull("isUsed") ? false : jSONObject.getBoolean("isUsed"));
                                                voucher.setCustomerName(jSONObject.isNull("customerName") ? "" : jSONObject.getString("customerName"));
                                                voucher.setCustomerCode(jSONObject.isNull("customerCode") ? "" : jSONObject.getString("customerCode"));
                                                voucher.setStoreUser(jSONObject.isNull("storeUser") ? "" : jSONObject.getString("storeUser"));
                                                // The store name is resolved locally. The store code
                                                // is matched without regard to case against the full
                                                // list loaded through StoreDataList, and the name
                                                // stays empty when nothing matches or the stored
                                                // name is the text "null".
                                                String storeCode = jSONObject.isNull("storeCode") ? "" : jSONObject.getString("storeCode");
                                                // A StoreDataList is created and fully loaded again
                                                // for every record, so a response with n vouchers
                                                // runs n store queries.
                                                StoreDataList storeDataList = new StoreDataList(da);
                                                storeDataList.selectAll(da);
                                                voucher.setStoreName("");
                                                Store st = storeDataList.getOriginalList().stream().filter(x -> x.getCode().equalsIgnoreCase(storeCode)).findAny().orElse(null);
                                                if (st != null && !st.getName().equals("null")) {
                                                    voucher.setStoreName(st.getName());
                                                }
                                                voucher.setPromoVoucherAmt(jSONObject.isNull("promoVoucherAmt") ? 0.0 : jSONObject.getDouble("promoVoucherAmt"));
                                                voucher.setMinAmt(jSONObject.isNull("minAmt") ? 0.0 : jSONObject.getDouble("minAmt"));
                                                voucher.setInvoiceNumber(jSONObject.isNull("invoiceNumber") ? "" : jSONObject.getString("invoiceNumber"));
                                                // Serial numbers follow the server's order and start
                                                // at one; the third record gets "3".
                                                voucher.setSn(String.valueOf(i + 1));
                                                // Every loaded voucher counts as already on the
                                                // server, so none of them is sent again by
                                                // saveVoucher.
                                                voucher.setStatus("Posted");
                                                promoVouchers.add(voucher);
                                            }
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                // setItems replaces the list object rather than
                                                // adding to the old one, so the new rows take the
                                                // place of everything shown before.
                                                table.setItems(promoVouchers);
                                                table.refresh();
                                            });
                                        } else {
                                            // An empty array clears the current rows and shows an
                                            // information notice instead of an error.
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                table.getItems().clear();
                                                table.refresh();
                                                mainPage.showNotification(NotificationType.Information, "No Voucher Found", PromoVoucher.this);
                                            });
                                        }
                                    } catch (Exception ex) {
                                        // Parse or lookup failures are logged, and the raw
                                        // response is printed to help find the bad record. The
                                        // overlay is removed so the screen does not stay blocked.
                                        Logger.getLogger(PromoVoucher.class.getName()).log(Level.SEVERE, null, ex);
                                        Platform.runLater(() -> {
                                            System.out.println(data);
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), PromoVoucher.this);
                                        });
                                    }
                                }

                                @Override
                                public void onError(String data) {
                                    Platform.runLater(() -> {
                                        System.out.println(data);
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, data, PromoVoucher.this);
                                    });
                                }

                                @Override
                                public void onTimeOut(String data) {
                                    Platform.runLater(() -> {
                                        System.out.println(data);
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, data, PromoVoucher.this);
                                    });
                                }
                            }).execute(false);
                        } catch (Exception e) {
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), PromoVoucher.this);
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
}
