/*
 * Lets an admin fetch payment batches from a remote back end, look at their sales and history, and
 * post remarked batches back to it. The constructor wires the FXML controls and fills the store
 * filter with an extra All Stores entry. It also installs cell factories whose buttons put the
 * clicked row into selectedPaymentBatch before opening a dialog. search() runs an HTTP GET on a
 * background Service and replaces the rows of paymentBatchDataList, which the table shows
 * directly. post() sends every row with a non-empty admin remark as one JSON array and, on
 * success, empties those remarks; all UI changes from the background tasks go through
 * Platform.runLater.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.BatchSale;
import com.sylator.santa.BatchStatusEnum;
import com.sylator.santa.PaymentBatch;
import com.sylator.santa.PaymentBatchHistory;
import com.sylator.santa.Store;
import com.sylator.santa.list.PaymentBatchDataList;
import com.sylator.santa.list.StoreDataList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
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
import javafx.util.Callback;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Members such as da, mainPage, fontAwesome, dialog, isReadOnly and selectedPaymentBatch are used
 * here but not declared in this class, so they come from IGenericInterface or its ancestors.
 */
public class AdminPaymentBatchPane extends IGenericInterface {

    @FXML
    private StackPane stackPane;
    @FXML
    private JFXDatePicker fromDate;
    @FXML
    private JFXDatePicker toDate;
    @FXML
    private JFXTextField txASearch;
    @FXML
    private JFXComboBox<Store> cmbStore;
    @FXML
    private JFXButton btnSearch;
    @FXML
    private JFXButton btnPost;
    @FXML
    private JFXComboBox<?> cmbFilter;
    @FXML
    private TableView<PaymentBatch> table;
    @FXML
    private TableColumn colSn;
    @FXML
    private TableColumn colStoreName;
    @FXML
    private TableColumn colBatchCode;
    @FXML
    private TableColumn colTellerNo;
    @FXML
    private TableColumn colAmountDeposited;
    @FXML
    private TableColumn colStatus;
    @FXML
    private TableColumn colBatchDate;
    @FXML
    private TableColumn colBatchUser;
    @FXML
    private TableColumn colAmount;
    @FXML
    private VBox vbHistory;
    @FXML
    private TableColumn colSales;

    /**
     * Holds the table rows; its original list is set as the table's item list, so a change to one
     * is a change to the other.
     */
    PaymentBatchDataList paymentBatchDataList;
    /**
     * Stores loaded through da plus the All Stores entry at index 0; serves both the filter combo
     * and the translation between store codes and names in search() and post().
     */
    StoreDataList storeDataList = null;

    public AdminPaymentBatchPane(Santa santa) {
        // The @FXML fields are read right after this call, so the superclass constructor must have
        // loaded the named FXML and injected them by the time it returns.
        super("AdminPaymentBatchPane.fxml", santa);
        this.santa = santa;
        this.title = "Payment Batching Page";

        // Default range is two days ago through today, which covers three calendar days once
        // search() widens the ends to 00:00:00 and 23:59:59.
        fromDate.setValue(LocalDate.now().minusDays(2));
        toDate.setValue(LocalDate.now());

        storeDataList = new StoreDataList(da);
        storeDataList.selectAll(da);
        // Sentinel entry with code "-1"; search() checks for that code and then sends no storeCode
        // parameter at all.
        Store store = new Store(da);
        store.setCode("-1");
        store.setName("All Stores");
        // Inserted at index 0 so that selectFirst below makes All Stores the default filter.
        storeDataList.getOriginalList().add(0, store);
        cmbStore.setItems(storeDataList.getOriginalList());
        cmbStore.getSelectionModel().selectFirst();

        // The strings are bean property names looked up on PaymentBatch by reflection; a name that
        // matches no property leaves the column blank instead of raising an error.
        colSn.setCellValueFactory(new PropertyValueFactory<PaymentBatch, Integer>("sn"));
        colBatchCode.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("batchCode"));
        colAmount.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("amount"));
        colAmountDeposited.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("amountDeposited"));

        // Shows the date-only text that search() writes into dateCreatedStringProperty, not the
        // full dateCreated value.
        colBatchDate.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("dateCreatedString"));
        colBatchUser.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("batchUser"));
        colTellerNo.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("tellerNo"));
        // After search() the store field holds the store's name rather than its code, so this
        // column shows names.
        colStoreName.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("store"));

        // Status column: a row whose status is Passed gets a label, every other row gets an Edit
        // button that opens the admin edit dialog.
        Callback<TableColumn<PaymentBatch, String>, TableCell<PaymentBatch, String>> cellFactorycolStatus
                = new Callback<TableColumn<PaymentBatch, String>, TableCell<PaymentBatch, String>>() {
            @Override
            public TableCell call(final TableColumn<PaymentBatch, String> param) {
                final TableCell<PaymentBatch, String> cell = new TableCell<PaymentBatch, String>() {
                    final JFXButton btn = new JFXButton();
                    final Label lbl = new Label();
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused as rows scroll, so an empty cell must drop its graphic
                        // or it would keep showing the label or button of an earlier row.
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // No cell value factory is set on this column here, so the row object
                            // is fetched from the table by index instead of being taken from item.
                            final PaymentBatch req = getTableView().getItems().get(getIndex());
                            // Compared with the literal "Passed", while the branches below use
                            // BatchStatusEnum names; search() turns a missing AuditStatus into "",
                            // so getStatus() is not null for loaded rows.
                            if (req.getStatus().equals("Passed")) {
                                lbl.setText(req.getStatus());
                                lbl.setGraphic(fontAwesome.create('\uf087').color(Color.GREEN).size(15));
                                lbl.setPadding(new Insets(0, 5, 0, 5));
                                setGraphic(lbl);
                            } else {
                                // Type, text and icon are set on every update because the same
                                // button object is reused for whichever row the cell shows next.
                                btn.setButtonType(JFXButton.ButtonType.FLAT);
                                btn.setText("Edit");
                                btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(10));
                                // Pending gives a pink button; Failed or an empty status gives a
                                // red one.
                                if (req.getStatus().equals(BatchStatusEnum.Pending.name())) {
                                    btn.setStyle("-fx-background-color: #FC02DD;-fx-font-size: 10px;");
                                } else if (req.getStatus().equals(BatchStatusEnum.Failed.name()) || req.getStatus().isEmpty()) {
                                    btn.setStyle("-fx-background-color: #FF0000;-fx-font-size: 10px;");
                                }
                                // The handler captures req, the row of this update, and is
                                // replaced on every update, so a click always acts on the row the
                                // cell currently shows.
                                btn.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                        selectedPaymentBatch = req;
                                        editPaymentBatch();
                                    }
                                });
                                setGraphic(btn);
                            }
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };
                return cell;
            }    
        };
        colStatus.setCellFactory(cellFactorycolStatus);
        

        // Formats the amount through General.formatDecimalToMoneyString; empty rows clear their
        // text.
        colAmount.setCellFactory(col -> new TableCell<PaymentBatch, Number>() {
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
        
        // Same money formatting as the amount column, applied to the deposited amount.
        colAmountDeposited.setCellFactory(col -> new TableCell<PaymentBatch, Number>() {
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

        // Sales column: every non-empty row gets a View button that opens the batch in a read-only
        // dialog.
        Callback<TableColumn<PaymentBatch, String>, TableCell<PaymentBatch, String>> cellFactorycolSales
                = new Callback<TableColumn<PaymentBatch, String>, TableCell<PaymentBatch, String>>() {
            @Override
            public TableCell call(final TableColumn<PaymentBatch, String> param) {
                final TableCell<PaymentBatch, String> cell = new TableCell<PaymentBatch, String>() {
                    final JFXButton btn = new JFXButton();
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // As in the status column, the row is fetched by index because no
                            // value factory is set for this column here.
                            final PaymentBatch req = getTableView().getItems().get(getIndex());

                            btn.setButtonType(JFXButton.ButtonType.FLAT);
                            btn.setText("View");
                            btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.WHITE).size(10));
                            btn.setStyle("-fx-background-color: #4FC4F6;-fx-font-size: 10px;");
                            // The row goes into selectedPaymentBatch before editView builds the
                            // dialog, so the pane's state names the clicked batch at that moment.
                            btn.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    selectedPaymentBatch = req;
                                    editView();
                                }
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
        colSales.setCellFactory(cellFactorycolSales);
        
        // Starts empty; rows appear only once a search has finished.
        paymentBatchDataList = new PaymentBatchDataList(da);
        // Because the table holds this very list, setAll in search() updates the table without
        // another setItems call.
        table.setItems(paymentBatchDataList.getOriginalList());
        btnSearch.setOnAction(event -> search());
        
        // Posting happens only when at least one row has a non-empty admin remark; otherwise the
        // user just gets "No data to post". getAdminRemark must not return null here, since
        // isEmpty is called on its result.
        btnPost.setOnAction(event -> {
            if(paymentBatchDataList.getOriginalList().stream().filter(c -> !c.getAdminRemark().isEmpty()).count() > 0)
            post();
            else
                mainPage.showNotification(NotificationType.Information, "No data to post", this);
        });

        // Rebuilds the history panel from the newly selected batch, one PaymentBatchHistoryItem
        // per entry in its histories list.
        table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PaymentBatch>() {
            @Override
            public void changed(ObservableValue<? extends PaymentBatch> observable, PaymentBatch oldValue, PaymentBatch newValue) {
                // When the selection becomes null the panel is left as it is, which is why
                // search() clears vbHistory itself before loading new rows.
                if (newValue != null) {
                    vbHistory.getChildren().clear();

                    for (PaymentBatchHistory docHistory : newValue.getHistories()) {
                        vbHistory.getChildren().add(new PaymentBatchHistoryItem(santa, docHistory));
                    }

                }
            }
        });

    }
    
    

         /**
          * Sends the remarked rows to RBatchPayment/CreateBatchPayment as one JSON array on a
          * background Service, with an indeterminate progress bar over stackPane until the
          * response has been handled.
          */
         private void post() {
        String url = santa.syncSetting.getBEURL() + "RBatchPayment/CreateBatchPayment";
        // Same filter as the Post button check. The set of rows is fixed here, but their values
        // are read later, when the task builds the JSON.
        List<PaymentBatch> list = paymentBatchDataList.getOriginalList().stream().filter(c -> !c.getAdminRemark().isEmpty()).collect(Collectors.toList());

        // A progress of -1 makes the bar indeterminate; the task never calls updateProgress, so it
        // stays that way until the box is removed.
        final JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1F);
        // The box is laid over the pane's content; each way the task can finish removes this same
        // box again.
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        stackPane.getChildren().add(box);

        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {
                            JSONArray jSONArray = new JSONArray();
                            for(PaymentBatch payBatch : list){
                            JSONObject job = new JSONObject();
                            job.put("Code", payBatch.getBatchCode());
                            job.put("BatchUser", payBatch.getBatchUser());
                            // Every posted batch is sent with Status set to Posted, while
                            // AuditStatus carries the row's own status string.
                            job.put("Status", BatchStatusEnum.Posted.name());
                            // After search() the row's store field holds a name, so it is mapped
                            // back to the code of the store with that name; if no name matches,
                            // the stored string is sent unchanged.
                            job.put("StoreCode", storeDataList.getOriginalList().stream().filter(c -> c.getName().equals(payBatch.getStore())).findAny().map(c -> c.getCode()).orElse(payBatch.getStore()));
                            job.put("TellerNo", payBatch.getTellerNo());
                            job.put("TotalAmount", payBatch.getAmount());
                            job.put("InitialAmount", payBatch.initialAmt);
                            // CurrentAmount is the row's current amount plus its initial amount;
                            // for example, a current amount of 500 on an initial amount of 2000 is
                            // sent as 2500.
                            job.put("CurrentAmount", payBatch.getCurrentAmt() + payBatch.initialAmt);
                            job.put("DateCreated", payBatch.getDateCreated());
                            job.put("Bank", payBatch.getBankName());
                            job.put("BankAccount", payBatch.getAccountNo());
                            job.put("Comment", payBatch.getAdminRemark());
                            job.put("AuditStatus", payBatch.getStatus());
                            
                            // Each sale of the batch becomes one object under Sales, carrying the
                            // batch code, the invoice number, the channel and the cash and
                            // non-cash amounts.
                            JSONArray sales = new JSONArray();
                            for (BatchSale batchSale : payBatch.getBatchSales()) {
                                JSONObject jsono = new JSONObject();
                                jsono.put("Code", batchSale.getBatchCode());
                                jsono.put("InvoiceNumber", batchSale.getInvoiceNumber());
                                jsono.put("SalesChannel",batchSale.getSalesChannel());
                                jsono.put("CashAmount",batchSale.getAmount());
                                jsono.put("BalanceNotCash",batchSale.getAmountNotCash());       
                                sales.put(jsono);
                            }
                            job.put("Sales", sales);
                            jSONArray.put(job);
                            }
                            
                            HttpPost httpPost = new HttpPost(url);
                            // Connect and socket timeouts come from Santa's static settings; the
                            // socket timeout also bounds the wait for a pooled connection.
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            final CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig)
                                    .build();
                            System.out.println(jSONArray.toString());
                            // The whole array is the request body, encoded as UTF-8 and marked as
                            // JSON.
                            httpPost.setEntity(new StringEntity(jSONArray.toString(), "UTF-8"));
                            httpPost.setHeader("Content-type", "application/json");
                            // Both the client and the response are closed when this block exits,
                            // whether the request succeeded or not.
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
                            // Only 200 and 204 count as success; for any other status the body is
                            // read line by line, joined with newlines and shown as the error
                            // notification.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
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
                                    mainPage.showNotification(NotificationType.Error, fullError, AdminPaymentBatchPane.this);
                                });
                            } else {
                                //commit all updates to local data
                                
                                Platform.runLater(() -> {
                                    try {
                                    // Runs on the FX thread because it changes the rows the table
                                    // displays.
                                    list.forEach(c -> {
                                        // Finds the posted batch among the current rows by batch
                                        // code and empties its admin remark, so the next Post
                                        // click skips it unless a new remark is added; if no row
                                        // matches, get() throws and the catch below reports it.
                                        PaymentBatch found = paymentBatchDataList.getOriginalList().stream().filter(x -> x.getBatchCode().equals(c.getBatchCode())).findAny().get();
                                        found.setAdminRemark("");
                                    });

                                    // Forces the visible cells to redraw from the changed rows.
                                    table.refresh();
                                    mainPage.showNotification(NotificationType.Success, "Operation Successful", AdminPaymentBatchPane.this);
                                    stackPane.getChildren().remove(box);
                                    } catch (Exception ex) {
                                       stackPane.getChildren().remove(box);
                                       mainPage.showNotification(NotificationType.Error, ex.getMessage(), AdminPaymentBatchPane.this);
                                    }
                                });
                            }
                            }

                        } catch (Exception e) {
                            // Any exception while building, sending or reading the request ends
                            // here: the progress box is removed and the exception's message is
                            // shown.
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), AdminPaymentBatchPane.this);
                            });
                        }
                        return null;
                    }
                };
            }
        };
        // start() runs a fresh Task; because each click builds its own Service and progress box,
        // two clicks give two independent requests and overlays.
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();

    }

    /**
     * Queries RBatchPayment/GetPayments on a background Service, filtered by the selected store
     * and by either the search text or the date range, then replaces the table rows with the
     * parsed batches.
     */
    private void search() {
        final JFXProgressBar progressIndicator = new JFXProgressBar();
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
                        try {
                            String url = santa.syncSetting.getBEURL() + "RBatchPayment/GetPayments";
                            HttpGet httpGet = new HttpGet(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            httpGet.setHeader("Content-type", "application/json");
                            // Collected pairs are appended to the URL as a query string further
                            // down.
                            List<NameValuePair> listParam = new ArrayList<>();
                            // The All Stores entry, with code "-1", adds no storeCode parameter.
                            if (!cmbStore.getSelectionModel().getSelectedItem().getCode().equals("-1")) {
                                listParam.add(new BasicNameValuePair("storeCode", cmbStore.getSelectionModel().getSelectedItem().getCode()));
                            }
                            // A non-empty search text takes the place of the date range:
                            // searchString is sent trimmed and both date pickers are ignored.
                            if (!txASearch.getText().isEmpty()) {
                                listParam.add(new BasicNameValuePair("searchString", txASearch.getText().trim()));
                            } else {
                                final DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                // The from date starts at 00:00:00 and the to date ends at
                                // 23:59:59. For example, picking the same day for both sends
                                // "<day> 00:00:00" and "<day> 23:59:59".
                                LocalDateTime Strtdatetime = LocalDate
                                        .of(fromDate.getValue().getYear(), fromDate.getValue().getMonth()
                                                .getValue(), fromDate.getValue().getDayOfMonth()).atTime(0, 0, 0);

                                LocalDateTime Enddatetime = LocalDate
                                        .of(toDate.getValue().getYear(), toDate.getValue().getMonth().getValue(),
                                                toDate.getValue().getDayOfMonth()).atTime(23, 59, 59);
                                // The local date-time becomes an instant through the system zone
                                // and is formatted back in the default zone, so the text keeps
                                // exactly the picked wall-clock value.
                                String fromDt = format.format(Date.from(Strtdatetime.atZone(ZoneId.systemDefault()).toInstant()));
                                String toDt = format.format(Date.from(Enddatetime.atZone(ZoneId.systemDefault()).toInstant()));
                                listParam.add(new BasicNameValuePair("startDate", fromDt));
                                listParam.add(new BasicNameValuePair("endDate", toDt));
                            }

                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig)
                                    .build();
                            // URIBuilder appends the pairs to the base URL and encodes them as a
                            // query string.
                            URI uri = new URIBuilder(httpGet.getURI())
                                    .addParameters(listParam)
                                    .build();
                            httpGet.setURI(uri);
                            System.out.println(uri.getQuery());
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {

                            // Same success rule as in post(): anything other than 200 or 204 shows
                            // the response body as an error.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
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
                                    mainPage.showNotification(NotificationType.Error, fullError, AdminPaymentBatchPane.this);
                                });
                            } else {
                                // A 204 reply can come without an entity; "[]" is substituted
                                // then, so it parses as an empty array and the user sees "No
                                // Request Found".
                                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent()));
                                StringBuilder stringBuilder = new StringBuilder();
                                String output;
                                System.out.println("Output from Server .... \n");
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();

                                httpClient.getConnectionManager().shutdown();

                                // The body must be a JSON array; anything else throws and is
                                // reported by the catch at the end of the task.
                                JSONArray ra = new JSONArray(stringBuilder.toString());
                                List<PaymentBatch> loaded = new ArrayList<>();
                                // Rows are collected in a separate list and set on the table in
                                // one step on the FX thread, so the table never shows a half-built
                                // result.
                                if (ra.length() > 0) {

                                    System.out.print(ra);

                                    for (int i = 0; i < ra.length(); i++) {
                                        // Server dates are parsed in this pattern, without zone or
                                        // fractional seconds; the same parser also reads the
                                        // history dates below.
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        JSONObject jSONObject = ra.getJSONObject(i);
                                        PaymentBatch batch = new PaymentBatch(da);
                                        // Null JSON fields become "" or 0, so later isEmpty and
                                        // equals calls on these values do not meet null.
                                        batch.setBatchCode(jSONObject.isNull("Code") ? "" : jSONObject.getString("Code"));
                                        batch.setBatchUser(jSONObject.isNull("BatchUser") ? "" : jSONObject.getString("BatchUser"));
                                        batch.setStatus(jSONObject.isNull("AuditStatus") ? "" : jSONObject.getString("AuditStatus"));
                                        // StoreCode is held here only until it is swapped for the
                                        // name of the store with that code in storeDataList; each
                                        // returned code must match a loaded store, or the lookup's
                                        // get() throws and the whole search ends in the catch.
                                        batch.setStore(jSONObject.isNull("StoreCode") ? "" : jSONObject.getString("StoreCode"));
                                        batch.setTellerNo(jSONObject.isNull("TellerNo") ? "" : jSONObject.getString("TellerNo"));
                                        batch.setAmount(jSONObject.isNull("TotalAmount") ? 0 : jSONObject.getDouble("TotalAmount"));
                                        batch.setDateCreated(df.parse(jSONObject.isNull("DateCreated") ? "" : jSONObject.getString("DateCreated")));
                                        // Date-only text for the batch date column; the full date
                                        // stays in dateCreated and is sent back as DateCreated by
                                        // post().
                                        batch.dateCreatedStringProperty().set(new SimpleDateFormat("yyyy-MM-dd").format(batch.getDateCreated()));
                                        batch.setBankName(jSONObject.isNull("Bank") ? "" : jSONObject.getString("Bank"));
                                        batch.setAccountNo(jSONObject.isNull("BankAccount") ? "" : jSONObject.getString("BankAccount"));
                                        batch.setRemark(jSONObject.isNull("Comment") ? "" : jSONObject.getString("Comment"));
                                        batch.setAmountDeposited(jSONObject.isNull("AmountDeposited") ? 0 : jSONObject.getDouble("AmountDeposited"));
                                        batch.setSyncFlag(true);
                                        //set store name
                                        batch.setStore(storeDataList.getOriginalList().stream().filter(c-> c.getCode().equals(batch.getStore())).findAny().get().getName());
                                        //set store name ends here
                                        batch.initialAmt = jSONObject.isNull("InitialAmount") ? 0 : jSONObject.getDouble("InitialAmount");
                                        batch.setCurrentAmt(jSONObject.isNull("CurrentAmount") ? 0 : jSONObject.getDouble("CurrentAmount"));
                                        // Kept alongside amountDeposited, which is set above from
                                        // the same AmountDeposited field.
                                        batch.initialAmountDeposited = jSONObject.isNull("AmountDeposited") ? 0 : jSONObject.getDouble("AmountDeposited");

                                        // Sales and PaymentHistories are read with getJSONArray,
                                        // so each batch object must contain both arrays, even if
                                        // they are empty.
                                        JSONArray sales = jSONObject.getJSONArray("Sales");

                                        for (int j = 0; j < sales.length(); j++) {
                                            JSONObject sale = sales.getJSONObject(j);
                                            BatchSale batchSale = new BatchSale(da);
                                            batchSale.setBatchCode(batch.getBatchCode());
                                            // InvoiceNumber is read as an int and stored as its
                                            // decimal text.
                                            batchSale.setInvoiceNumber(sale.isNull("InvoiceNumber") ? "" : Integer.toString(sale.getInt("InvoiceNumber")));
                                            batchSale.setSalesChannel(sale.isNull("SalesChannel") ? "" : sale.getString("SalesChannel"));
                                            batchSale.setAmountNotCash(sale.isNull("BalanceNotCash") ? 0 : sale.getDouble("BalanceNotCash"));
                                            batchSale.setAmount(sale.isNull("CashAmount") ? 0 : sale.getDouble("CashAmount"));

                                            batch.getBatchSales().add(batchSale);

                                        }

                                        JSONArray histories = jSONObject.getJSONArray("PaymentHistories");

                                        for (int j = 0; j < histories.length(); j++) {
                                            JSONObject historyJson = histories.getJSONObject(j);

                                            PaymentBatchHistory history = new PaymentBatchHistory();
                                            history.setComment(historyJson.isNull("Comment") ? "" : historyJson.getString("Comment"));
                                            history.setUser(historyJson.isNull("AuditUser") ? "" : historyJson.getString("AuditUser"));
                                            java.util.Date dt = df.parse(historyJson.getString("Date"));
                                            // History dates are shown as 12-hour time with an
                                            // AM/PM marker.
                                            history.setDate(new SimpleDateFormat("yyyy-MM-dd hh:mm a").format(dt));
                                            history.setCurrentAmt(historyJson.isNull("CurrentAmount") ? 0 : historyJson.getDouble("CurrentAmount"));
                                            history.setPreviousAmt(historyJson.isNull("InitialAmount") ? 0 : historyJson.getDouble("InitialAmount"));

                                            batch.getHistories().add(history);
                                        }

                                        // A batch reaches loaded only when it has been parsed
                                        // completely; an exception part-way skips the table
                                        // update, because the catch runs instead.
                                        loaded.add(batch);

                                    }

                                    System.out.println("Finish");
                                    // On the FX thread: removes the progress box, clears the
                                    // history panel, swaps in the new rows and clears the search
                                    // text.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        vbHistory.getChildren().clear();
                                        // setAll replaces the whole content of the list the table
                                        // shows, and resetNumbering is called on the data list
                                        // only after the new rows are in place.
                                        paymentBatchDataList.getOriginalList().setAll(loaded);
                                        paymentBatchDataList.resetNumbering();
                                        table.refresh();
                                        // With the text cleared, the next search uses the date
                                        // range unless new text is typed.
                                        txASearch.clear();

                                    });
                                } else {
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        // The table's items are the data list's original list, so
                                        // this also empties paymentBatchDataList.
                                        table.getItems().clear();
                                        table.refresh();
                                        txASearch.clear();
                                        mainPage.showNotification(NotificationType.Information, "No Request Found", AdminPaymentBatchPane.this);
                                    });

                                }

                            }
                            }

                        } catch (Exception e) {
                            // Network, parse and lookup failures all end here, removing the
                            // progress box and showing the exception message.
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), AdminPaymentBatchPane.this);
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
     * Opens a PaymentBatchNew dialog inside stackPane with isReadOnly set to true; the View button
     * sets selectedPaymentBatch just before calling this.
     */
    private void editView() {
        isReadOnly = true;
        dialog = new JFXDialog();
        dialog.setDialogContainer(stackPane);
        dialog.setContent(new PaymentBatchNew(this));
        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);

        // Clicking outside the dialog does not close it.
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * Opens an AdminPaymentBatchEdit dialog, built with this pane, inside stackPane; the Edit
     * button sets selectedPaymentBatch just before calling this.
     */
    private void editPaymentBatch() {
        dialog = new JFXDialog();
        dialog.setDialogContainer(stackPane);
        dialog.setContent(new AdminPaymentBatchEdit(this));
        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);

        dialog.setOverlayClose(false);
        dialog.show();

    }

}
