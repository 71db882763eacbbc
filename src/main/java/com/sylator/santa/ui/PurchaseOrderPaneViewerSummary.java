/*
 * Shows a read-only table of purchase orders fetched from a back-end HTTP endpoint for a search
 * text and a date range, and lets the user open an order's items or print it. The constructor
 * binds each column to a PurchaseOrder property, installs money formatting and button cells, wires
 * the search and reload buttons and runs a first load. loadMine lays an indeterminate progress bar
 * over the stack pane and then starts a background Service task. The task sends a GET with
 * searchString, startDate and endDate, and turns the returned JSON array into orders with their
 * line items, edit histories, delivery notes and approval histories. Table and notification
 * updates happen only inside Platform.runLater, and each outcome path removes the progress box its
 * own call added.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.POApprovalHistory;
import com.sylator.santa.PurchaseDeliveryNote;
import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.list.PurchaseOrderDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;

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
import javafx.scene.Node;
import javafx.scene.control.Button;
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
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A read-only pane: it only fetches and displays orders, and its two buttons open dialogs for one
 * row. It inherits santa, da, mainPage, fontAwesome, dialog, purchaseOrder, title and readOnly
 * from IPurchasePane.
 */
public class PurchaseOrderPaneViewerSummary extends IPurchasePane {

    /**
     * Holds the table and serves as the overlay container for both the loading bar and the
     * JFXDialog windows opened from the button cells.
     */
    @FXML
    private StackPane stackPane;
    @FXML
    private TableView<PurchaseOrder> table;
    @FXML
    private TableColumn colSn;
    @FXML
    private TableColumn colPOCode;
    @FXML
    private TableColumn colOrderNum;
    @FXML
    private TableColumn colUser;
    @FXML
    private TableColumn colDateCreated;
    @FXML
    private TableColumn colDueDate;
    @FXML
    private TableColumn colAmount;
    @FXML
    private TableColumn colTaxAmount;

    @FXML
    private TableColumn colTotalAmount;
    @FXML
    private TableColumn colCurrency;
    @FXML
    private TableColumn colVendor;
    @FXML
    private TableColumn colPayTerm;
    @FXML
    private TableColumn colView;
    @FXML
    private TableColumn colPrint;
    @FXML
    private TableColumn colSAPNo;
    /**
     * Its text is sent unchanged as the searchString query parameter on every load.
     */
    @FXML
    private JFXTextField tbSearch;
    /**
     * Together with the to picker, gives the inclusive day range sent as startDate and endDate;
     * both start as yesterday and today.
     */
    @FXML
    private JFXDatePicker from;
    @FXML
    private JFXDatePicker to;
    @FXML
    private JFXButton btnSearch;
    @FXML
    private JFXTextField txtFilter;
    @FXML
    private JFXButton btnReload;

    /**
     * Set to the progress box of the most recent load; the task lambdas remove the local box they
     * captured, not this field.
     */
    VBox progressContainer = null;
    /**
     * Backing list for the table; each successful load clears and refills this same list object
     * instead of replacing it.
     */
    PurchaseOrderDataList purchaseOrderDataList;
    PurchaseOrderDataList purchaseOrderDataListAll = null;
    StoreDataList storeDataList;
    /**
     * A field rather than a local, because the forEach lambda in loadMine must increment it; it is
     * reset to 0 before each numbering pass.
     */
    int counter = 0;

    public PurchaseOrderPaneViewerSummary(Santa app) {
        super("PurchaseOrderPaneViewerSummary.fxml", app);

        title = "Purchase Order View Summary";
        readOnly = true;

        // Fills the shared product list from the database only when it is empty, so later panes
        // reuse it; an SQLException is only logged and construction goes on with an empty list.
        if (santa.Products.isEmpty()) {
            try {
                santa.Products.addAll(StockItemList.selectAllYuProducts(da));
            } catch (SQLException ex) {
                Logger.getLogger(PurchaseOrderPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The default range covers yesterday and today, so the first automatic load shows two days
        // of orders.
        from.setValue(LocalDate.now().minusDays(1));
        to.setValue(LocalDate.now());

        purchaseOrderDataList = new PurchaseOrderDataList(da);
        purchaseOrderDataListAll = new PurchaseOrderDataList(da);

        // PropertyValueFactory finds values by name on each PurchaseOrder, trying a method named
        // name plus "Property" first; "OrderNo", for example, resolves to OrderNoProperty(), the
        // same property set during parsing.
        colSn.setCellValueFactory(new PropertyValueFactory("sn"));
        colPOCode.setCellValueFactory(new PropertyValueFactory("code"));
        colOrderNum.setCellValueFactory(new PropertyValueFactory("OrderNo"));
        colUser.setCellValueFactory(new PropertyValueFactory("createdBy"));
        colDateCreated.setCellValueFactory(new PropertyValueFactory("dateCreatedString"));
        colDueDate.setCellValueFactory(new PropertyValueFactory("dueDateString"));
        colAmount.setCellValueFactory(new PropertyValueFactory("dockTotal"));
        colTaxAmount.setCellValueFactory(new PropertyValueFactory("tax"));
        colTotalAmount.setCellValueFactory(new PropertyValueFactory("totalAmount"));
        colCurrency.setCellValueFactory(new PropertyValueFactory("currency"));
        colVendor.setCellValueFactory(new PropertyValueFactory("supplierName"));
        colPayTerm.setCellValueFactory(new PropertyValueFactory("paymentTerm"));
        colSAPNo.setCellValueFactory(new PropertyValueFactory("sapCode"));
        // The three money columns share one rendering rule: an empty row clears its text, a number
        // is shown through General.formatDecimalToMoneyString, and a null value in a non-empty row
        // leaves the text unchanged.
        colTotalAmount.setCellFactory(col -> {
            return new TableCell<PurchaseOrder, Number>() {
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
            };
        });
        // Net amount column: shows dockTotal, which the load step reduces by the summed line taxes
        // before display.
        colAmount.setCellFactory(col -> {
            return new TableCell<PurchaseOrder, Number>() {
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
            };
        });

        // Tax column: same money formatting as the other two amount columns.
        colTaxAmount.setCellFactory(col -> {
            return new TableCell<PurchaseOrder, Number>() {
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
            };
        });

        // The button columns ignore their cell value; a cell only needs to belong to a non-empty
        // row to draw its button.
        colPrint.setCellValueFactory(new PropertyValueFactory<>("DUMMY"));

        Callback<TableColumn<PurchaseOrder, String>, TableCell<PurchaseOrder, String>> cellFactoryPrintRelease
                = (TableColumn<PurchaseOrder, String> param) -> {
                    final TableCell<PurchaseOrder, String> cell = new TableCell<PurchaseOrder, String>() {
                        // One Button per cell, reused as JavaFX recycles the cell for other rows;
                        // updateItem therefore resets visibility and the action handler every time
                        // so no state from an earlier row remains.
                        final Button btn = new Button("Print");

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty) {
                                setGraphic(null);
                                setText(null);
                            } else {
                                btn.setStyle("-fx-background-color: #11982A;");
                                // The order is taken by the cell's current index when the cell is
                                // updated, and the handler below captures this order.
                                PurchaseOrder po = getTableView().getItems().get(getIndex());
                                // Printing is offered only for orders whose status is exactly "PO
                                // Raised" and whose sync error is empty; parsing always sets the
                                // sync error to at least "", so the isEmpty call has a value to
                                // test.
                                if (po.getStatus().equals("PO Raised") && po.syncErrorProperty().get().isEmpty()) {
                                    btn.setVisible(true);
                                    btn.setOnAction(event -> {
                                        try {
                                            JFXDialog dialog = new JFXDialog();
                                            dialog.setDialogContainer(stackPane);
                                            // The report pane receives the dialog so it can close
                                            // it; overlay closing is turned off, so clicking
                                            // outside the dialog does not dismiss it.
                                            dialog.setContent(new ReportPane(santa, dialog, po));
                                            dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                                            dialog.setOverlayClose(false);
                                            dialog.show();
                                        } catch (Exception ex) {
                                            Logger.getLogger(PurchaseOrderPaneViewerPane.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    });
                                } else {
                                    // The button stays in the cell as its graphic but is hidden,
                                    // so the column keeps its layout for orders that cannot be
                                    // printed.
                                    btn.setVisible(false);
                                }
                                setGraphic(btn);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            }
                        }
                    };

                    return cell;
                };
        colPrint.setCellFactory(cellFactoryPrintRelease);

        colView.setCellValueFactory(new PropertyValueFactory<>("DUMMY"));

        Callback<TableColumn<PurchaseOrder, String>, TableCell<PurchaseOrder, String>> cellView
                = (TableColumn<PurchaseOrder, String> param) -> {
                    final TableCell<PurchaseOrder, String> cell = new TableCell<PurchaseOrder, String>() {
                        final Button btn = new Button("Items");

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty) {
                                setGraphic(null);
                                setText(null);
                            } else {
                                btn.setStyle("-fx-background-color: #117598;");
                                // Unlike the print cell, this handler reads the row at click time,
                                // so it always uses whatever order the recycled cell shows at that
                                // moment.
                                btn.setOnAction(event -> {
                                    try {
                                        // The inherited dialog and purchaseOrder fields are
                                        // assigned before PurchaseItemView is built from this
                                        // pane, so anything that reads them through the pane while
                                        // the view is being constructed sees the clicked row and
                                        // its dialog.
                                        dialog = new JFXDialog();
                                        dialog.setDialogContainer(stackPane);
                                        PurchaseOrder po = getTableView().getItems().get(getIndex());
                                        purchaseOrder = po;
                                        dialog.setContent(new PurchaseItemView(PurchaseOrderPaneViewerSummary.this));
                                        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                                        dialog.setOverlayClose(false);
                                        dialog.show();
                                    } catch (Exception ex) {
                                        Logger.getLogger(PurchaseOrderPaneViewerPane.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                });
                                setGraphic(btn);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            }
                        }
                    };

                    return cell;
                };
        colView.setCellFactory(cellView);

        // Reload and Search both run the same loadMine, so both use the current search text and
        // date pickers; the constructor also runs it once so the table is filled on open.
        btnReload.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH).color(Color.WHITE).size(15));
        btnReload.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadMine();
            }
        });

        btnSearch.setOnAction(event -> loadMine());

        loadMine();

    }

    /**
     * Starts one asynchronous fetch and returns at once. Each call makes its own Service and
     * progress box, so a second click during a load adds a second bar, and each task removes only
     * the box it captured.
     */
    void loadMine() {

        JFXProgressBar progressIndicator = new JFXProgressBar();
        // A progress of -1 makes the bar indeterminate; the binding below keeps it that way,
        // because the task never reports progress.
        progressIndicator.setProgress(-1.0);
        VBox box = new VBox(new Node[]{progressIndicator});
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);

        // createTask runs on the JavaFX thread, but call() runs on a background thread, so every
        // UI change inside call() is posted with Platform.runLater.
        Service service = new Service() {
            @Override
            protected Task createTask() {
                Task task = new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {
                            // The endpoint is the configured back-end base URL with the path
                            // appended directly, so the base URL must end with the separator it
                            // needs.
                            String url = santa.syncSetting.getBEURL() + "RPurchaseOrder/GetPurchaseRequests";
                            HttpGet httpGet = new HttpGet(url);
                            // Connect, socket and pool-lease timeouts come from Santa's static
                            // settings; a timeout raises an exception that ends in the outer catch
                            // with an error notification.
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();

                            httpGet.setHeader("Content-type", "application/json");
                            List<NameValuePair> listParam = new ArrayList<>();
                            // A null search text would be added as a parameter with no value; an
                            // empty text sends an empty searchString.
                            listParam.add(new BasicNameValuePair("searchString", tbSearch.getText()));

                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                            // The range is widened to whole days in local time. The start is
                            // 00:00:00 on the from date and the end is 23:59:59 on the to date.
                            // Both are sent as "yyyy-MM-dd HH:mm:ss". A null picker value throws
                            // here and ends in the catch below with an error notification.
                            LocalDateTime Strtdatetime = LocalDate.of(from.getValue().getYear(), from.getValue().getMonth().getValue(), from.getValue().getDayOfMonth()).atTime(0, 0, 0);
                            LocalDateTime Enddatetime = LocalDate.of(to.getValue().getYear(), to.getValue().getMonth().getValue(), to.getValue().getDayOfMonth()).atTime(23, 59, 59);
                            // Date.from here is the inherited java.util.Date factory; converting
                            // through the system zone and formatting back in that zone yields the
                            // same wall-clock text, so a chosen from date is sent as that day at
                            // 00:00:00.
                            String fromDt = format.format(Date.from(Strtdatetime.atZone(ZoneId.systemDefault()).toInstant()));
                            String toDt = format.format(Date.from(Enddatetime.atZone(ZoneId.systemDefault()).toInstant()));

                            listParam.add(new BasicNameValuePair("startDate", fromDt));
                            listParam.add(new BasicNameValuePair("endDate", toDt));

                            CloseableHttpClient httpClient = HttpClients.custom()
                                    .setDefaultRequestConfig(defaultRequestConfig)
                                    .build();
                            // URIBuilder encodes the three parameters and appends them as the
                            // query string, so spaces and colons in the dates and the search text
                            // are escaped.
                            URI uri = new URIBuilder(httpGet.getURI()).addParameters(listParam).build();

                            httpGet.setURI(uri);
                            // The try-with-resources closes the client and response on every exit,
                            // including the early return after an error status and any exception
                            // thrown while parsing.
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
                            // Any status other than 200 or 204 is treated as a failure, and the
                            // whole response body becomes the text of the error notification.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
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
                                // The progress box and the notification belong to the UI, so they
                                // are handled on the JavaFX thread; the task itself returns right
                                // after posting this.
                                Platform.runLater(() -> {
                                    System.out.println("line 593 " + fullError);
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, PurchaseOrderPaneViewerSummary.this);
                                });
                                return null;
                            } else {
                                // A 204 or another reply with no entity is read as "[]", which
                                // takes the empty-result branch and shows the information notice
                                // instead of failing to parse.
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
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
                                // The body must be a JSON array; an object or non-JSON text makes
                                // this constructor throw, and the outer catch shows the exception
                                // message.
                                JSONArray ra = new JSONArray(result);

                                // Orders are collected into a separate list on the background
                                // thread, so the list the table shows is only touched later on the
                                // JavaFX thread.
                                PurchaseOrderDataList podl = new PurchaseOrderDataList(da);

                                if (ra.length() > 0) {
                                    for (int i = 0; i < ra.length(); i++) {
                                        JSONObject jSONObject = ra.getJSONObject(i);
                                        PurchaseOrder po = new PurchaseOrder(da);
                                        // org.json's isNull is true both for an explicit null and
                                        // for a missing key, so each field here falls back to 0 or
                                        // "" in either case.
                                        po.DocEntry = jSONObject.isNull("DocEntry") ? 0 : jSONObject.getInt("DocEntry");
                                        po.DockNum = jSONObject.isNull("DocNum") ? 0 : jSONObject.getInt("DocNum");
                                        po.CurrentEditStage = jSONObject.isNull("CurrentEditStage") ? "" : jSONObject.getString("CurrentEditStage");
                                        po.CurrentCloseStage = jSONObject.isNull("CurrentCloseStage") ? "" : jSONObject.getString("CurrentCloseStage");
                                        po.CurrentEditStatus = jSONObject.isNull("CurrentEditStatus") ? "" : jSONObject.getString("CurrentEditStatus");
                                        po.CurrentCloseStatus = jSONObject.isNull("CurrentCloseStatus") ? "" : jSONObject.getString("CurrentCloseStatus");
                                        System.out.println(po.getCode() + " Edit Stage is:" + po.CurrentEditStage);
                                        po.BaseDocumentNum = jSONObject.isNull("BaseDocumentNum") ? 0 : jSONObject.getInt("BaseDocumentNum");
                                        po.setSapCode(jSONObject.isNull("SAPCode") ? "" : jSONObject.getString("SAPCode"));
                                        po.approvingUser = jSONObject.isNull("ApprovingUser") ? "" : jSONObject.getString("ApprovingUser");
                                        po.remark = jSONObject.isNull("Comment") ? "" : jSONObject.getString("Comment");

                                        // DocTotal is stored in dockTotal as sent; after loading,
                                        // the summed line taxes are subtracted from it, so the
                                        // amount column shows a net value.
                                        po.dockTotalProperty().set(jSONObject.isNull("DocTotal") ? 0.0 : jSONObject.getDouble("DocTotal"));
                                        System.out.println(jSONObject.optString("Code") + " " + Double.toString(jSONObject.optDouble("DocTotal")));

                                        po.setCode(jSONObject.isNull("Code") ? "" : jSONObject.getString("Code"));
                                        po.setSupplierCode(jSONObject.isNull("VendorId") ? "" : jSONObject.getString("VendorId"));
                                        po.setSupplierName(jSONObject.isNull("VendorName") ? "" : jSONObject.getString("VendorName"));
                                        // Parsing reads only the year-month-day prefix and the
                                        // literal T and ignores the rest of the text, so a full
                                        // timestamp becomes local midnight of that day. DocDate
                                        // and DeliveryDate have no null check: a missing or
                                        // malformed value throws and aborts the whole load, not
                                        // just this record.
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'");
                                        java.util.Date dt = df.parse(jSONObject.getString("DocDate"));
                                        po.setDateCreated(dt);
                                        // The display strings are formatted from the parsed dates,
                                        // so the created and due columns always show
                                        // year-month-day only.
                                        po.dateCreatedStringProperty().set(new SimpleDateFormat("yyyy-MM-dd").format(dt));
                                        dt = df.parse(jSONObject.getString("DeliveryDate"));
                                        po.setDueDate(new java.util.Date(dt.getTime()));
                                        po.dueDateStringProperty().set(new SimpleDateFormat("yyyy-MM-dd").format(dt));
                                        po.setCurrency(jSONObject.isNull("Currency") ? "" : jSONObject.getString("Currency"));
                                        po.setStatus(jSONObject.isNull("Status") ? "" : jSONObject.getString("Status"));
                                        po.createCommentProperty().set(jSONObject.isNull("Comment") ? "" : jSONObject.getString("Comment"));
                                        po.createdByProperty().set(jSONObject.isNull("PurchasingOfficer") ? "" : jSONObject.getString("PurchasingOfficer"));
                                        po.setParentTemplateDescription(jSONObject.isNull("ApprovalTemplateDescription") ? "" : jSONObject.getString("ApprovalTemplateDescription"));
                                        po.setPurchaseType(jSONObject.isNull("PurchaseType") ? "" : jSONObject.getString("PurchaseType"));
                                        po.syncErrorProperty().set(jSONObject.isNull("SyncError") ? "" : jSONObject.getString("SyncError"));
                                        // With no DateApproved, the approval date falls back to a
                                        // copy of dt, which at this point holds the delivery date
                                        // parsed above.
                                        po.dateApproved = jSONObject.isNull("DateApproved") ? new java.util.Date(dt.getTime()) : new java.util.Date(df.parse(jSONObject.getString("DateApproved")).getTime());
                                        // The payment-term list is read from the database once for
                                        // each order in the response.
                                        ObservableList<NameValueObject> paymentTerms = NameValueObject.select(NameValueObjectType.PaymentTerm.name(), da);
                                        // A missing or empty PaymentTerm leaves the order's term
                                        // unset. A code with no matching key makes get() throw
                                        // NoSuchElementException, which ends the load in the outer
                                        // catch with an error notification.
                                        if (!jSONObject.isNull("PaymentTerm") && !jSONObject.getString("PaymentTerm").isEmpty()) {
                                            String paymentTermCode = jSONObject.getString("PaymentTerm");
                                            String paymentType = paymentTerms.stream().filter(nameValue -> nameValue.getKey().equals(paymentTermCode)).findAny().get().getData();
                                            po.setPaymentTerm(paymentType);
                                        }
                                        po.OrderNoProperty().set(jSONObject.isNull("OrderNo") ? "" : jSONObject.getString("OrderNo"));
                                        po.setCurrentStage(jSONObject.isNull("CurrentStage") ? "" : jSONObject.getString("CurrentStage"));

                                        // LineItems, EditHistories, DeliveryNotes and histories
                                        // are read with getJSONArray, so a record lacking any of
                                        // these keys throws and ends the whole load in the catch.
                                        JSONArray lineArray = jSONObject.getJSONArray("LineItems");
                                        for (int j = 0; j < lineArray.length(); j++) {
                                            JSONObject jsono = lineArray.getJSONObject(j);
                                            PurchaseLineItem purchaseLineItem = new PurchaseLineItem(da);
                                            purchaseLineItem.setParentPurchase(po);
                                            // The line is linked to its parent and added to the
                                            // order first, and its fields are filled after; the
                                            // list holds the same object, so the later setters
                                            // still reach it.
                                            po.getItems().add(purchaseLineItem);
                                            purchaseLineItem.setLineNumber(jsono.isNull("LineNumber") ? 0 : jsono.getInt("LineNumber"));
                                            purchaseLineItem.setBaseLineNumber(jsono.isNull("BaseLineNumber") ? 0 : jsono.getInt("BaseLineNumber"));
                                            purchaseLineItem.setItemCode(jsono.isNull("ItemCode") ? "" : jsono.getString("ItemCode"));
                                            purchaseLineItem.setQuantity(jsono.isNull("Qty") ? 0 : jsono.getInt("Qty"));
                                            purchaseLineItem.setOpenQty(jsono.isNull("OpenQty") ? 0 : jsono.getInt("OpenQty"));
                                            purchaseLineItem.setPrice(jsono.isNull("UnitPrice") ? 0 : jsono.getDouble("UnitPrice"));
                                            // Only top-level order lines read TaxAmount;
                                            // edit-history and delivery-note lines leave their tax
                                            // unset. These tax values are what the numbering pass
                                            // later sums per order.
                                            purchaseLineItem.setTax(jsono.isNull("TaxAmount") ? 0 : jsono.getDouble("TaxAmount"));
                                            purchaseLineItem.setCostCenter(jsono.isNull("CostCentre") ? "" : jsono.getString("CostCentre"));
                                            purchaseLineItem.setStoreCode(jsono.isNull("StoreCode") ? "" : jsono.getString("StoreCode"));
                                            purchaseLineItem.setTaxCode(jsono.isNull("TaxCode") ? "" : jsono.getString("TaxCode"));
                                            purchaseLineItem.setItemName(jsono.isNull("ItemName") ? "" : jsono.getString("ItemName"));
                                            purchaseLineItem.setCurrency(jsono.isNull("Currency") ? "" : jsono.getString("Currency"));
                                            purchaseLineItem.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            purchaseLineItem.setIsDeleted(jsono.isNull("Deleted") ? false : jsono.getBoolean("Deleted"));
                                        }

                                        // Each edit history becomes its own PurchaseOrder with its
                                        // own line items, attached to the current order's PO
                                        // history list.
                                        JSONArray requestEditHistoryArray = jSONObject.getJSONArray("EditHistories");
                                        for (int j = 0; j < requestEditHistoryArray.length(); j++) {
                                            JSONObject jsono = requestEditHistoryArray.getJSONObject(j);
                                            PurchaseOrder poEditHistory = new PurchaseOrder(da);

                                            poEditHistory.setSapCode(jsono.isNull("SAPCode") ? "" : jsono.getString("SAPCode"));
                                            poEditHistory.DocEntry = jsono.isNull("DocEntry") ? 0 : jsono.getInt("DocEntry");
                                            poEditHistory.DockNum = jsono.isNull("DocNum") ? 0 : jsono.getInt("DocNum");
                                            poEditHistory.BaseDocumentNum = jsono.isNull("BaseDocumentNum") ? 0 : jsono.getInt("BaseDocumentNum");

                                            poEditHistory.setTotal(jsono.isNull("DocTotal") ? 0.0 : jsono.getDouble("DocTotal"));
                                            poEditHistory.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            poEditHistory.setSupplierCode(jsono.isNull("VendorId") ? "" : jsono.getString("VendorId"));
                                            poEditHistory.setSupplierName(jsono.isNull("VendorName") ? "" : jsono.getString("VendorName"));

                                            // dt is reused for each nested record's dates, which
                                            // is why it holds the delivery date of the last parsed
                                            // record when the next one starts.
                                            dt = df.parse(jsono.getString("DocDate"));
                                            poEditHistory.setDateCreated(new java.util.Date(dt.getTime()));
                                            dt = df.parse(jsono.getString("DeliveryDate"));
                                            poEditHistory.setDueDate(new java.util.Date(dt.getTime()));
                                            poEditHistory.setStatus(jsono.isNull("Status") ? "" : jsono.getString("Status"));
                                            poEditHistory.createCommentProperty().set(jsono.isNull("Comment") ? "" : jsono.getString("Comment"));
                                            poEditHistory.createdByProperty().set(jsono.isNull("PurchasingOfficer") ? "" : jsono.getString("PurchasingOfficer"));
                                            poEditHistory.OrderNoProperty().set(jsono.isNull("OrderNo") ? "" : jsono.getString("OrderNo"));

                                            // Edit-history lines read the same keys as order lines
                                            // except TaxAmount, and they also read PartNumber.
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

                                        // Delivery notes are built the same way as edit histories,
                                        // plus ParentCode, which is stored as the code of the
                                        // order they belong to.
                                        JSONArray deliveryNotesArray = jSONObject.getJSONArray("DeliveryNotes");
                                        for (int j = 0; j < deliveryNotesArray.length(); j++) {
                                            JSONObject jsono = deliveryNotesArray.getJSONObject(j);
                                            PurchaseDeliveryNote purchaseDeliveryNote = new PurchaseDeliveryNote(da);

                                            purchaseDeliveryNote.setSapCode(jsono.isNull("SAPCode") ? "" : jsono.getString("SAPCode"));
                                            purchaseDeliveryNote.DocEntry = jsono.isNull("DocEntry") ? 0 : jsono.getInt("DocEntry");
                                            purchaseDeliveryNote.DockNum = jsono.isNull("DocNum") ? 0 : jsono.getInt("DocNum");
                                            purchaseDeliveryNote.BaseDocumentNum = jsono.isNull("BaseDocumentNum") ? 0 : jsono.getInt("BaseDocumentNum");

                                            purchaseDeliveryNote.setTotal(jsono.isNull("DocTotal") ? 0.0 : jsono.getDouble("DocTotal"));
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
                                                purchaseDeliveryNote.getItems().add(purchaseLineItem);
                                            }
                                            po.getDeleveryNotes().add(purchaseDeliveryNote);
                                        }

                                        // The approval-history key is lower-case "histories",
                                        // unlike the other array keys; each entry becomes a
                                        // POApprovalHistory with its stage, approver, date, remark
                                        // and action.
                                        JSONArray historiesArray = jSONObject.getJSONArray("histories");
                                        for (int j = 0; j < historiesArray.length(); j++) {
                                            JSONObject jsono = historiesArray.getJSONObject(j);
                                            POApprovalHistory pOApprovalHistory = new POApprovalHistory(da);
                                            pOApprovalHistory.setStage(jsono.isNull("Stage") ? "" : jsono.getString("Stage"));
                                            pOApprovalHistory.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            pOApprovalHistory.setApprovingUser(jsono.isNull("ApprovingUser") ? "" : jsono.getString("ApprovingUser"));

                                            // DateCreated has no null check and uses the same
                                            // date-only format, so a missing value aborts the load
                                            // like DocDate does.
                                            dt = df.parse(jsono.getString("DateCreated"));

                                            pOApprovalHistory.setDateCreated(new java.util.Date(dt.getTime()));
                                            pOApprovalHistory.setRemark(jsono.isNull("Remark") ? "" : jsono.getString("Remark"));
                                            pOApprovalHistory.setActionTaken(jsono.isNull("ActionTaken") ? "" : jsono.getString("ActionTaken"));

                                            po.getHistories().add(pOApprovalHistory);
                                        }
                                        // Called only after every line, history and delivery note
                                        // has been attached to the order.
                                        po.resetNumbering();
                                        podl.getOriginalList().add(po);
                                    }
                                    // The visible list is swapped on the JavaFX thread; until this
                                    // runs, the table keeps showing the previous load.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        table.getItems().clear();
                                        purchaseOrderDataList.getOriginalList().clear();
                                        // The same purchaseOrderDataList object is cleared and
                                        // refilled with the new orders, so the table's later
                                        // setItems points at this list again.
                                        purchaseOrderDataList.getOriginalList().addAll(podl.getOriginalList());
                                        // Resetting here makes serial numbers start at 1 on every
                                        // load, in the order the server returned the records.
                                        counter = 0;

                                        // For each order, every line's tax is added to the order's
                                        // tax amount and subtracted from dockTotal. For example,
                                        // with DocTotal 118, a starting tax amount of 0 and two
                                        // lines taxed 10 and 8, the tax amount becomes 18 and
                                        // dockTotal becomes 100. The total amount is then the tax
                                        // amount plus getTotal().
                                        purchaseOrderDataList.getOriginalList().forEach((order) -> {
                                            counter++;
                                            order.setSn(counter);
                                            order.getItems().forEach((PurchaseLineItem lineItem) -> {
                                                order.setTaxAmount(order.getTaxAmount() + lineItem.getTax());
                                                order.dockTotalProperty().set(order.dockTotalProperty().get() - lineItem.getTax());
                                            });
                                            order.setTotalAmount(order.getTaxAmount() + order.getTotal());

                                        });
                                        // Setting the items and refreshing makes the cells redraw,
                                        // so the button cells re-evaluate the status and sync
                                        // error of each row.
                                        table.setItems(purchaseOrderDataList.getOriginalList());
                                        table.refresh();
                                    });

                                } else {
                                    // An empty array, including the "[]" used for a reply with no
                                    // body, clears the table and its list and shows an information
                                    // notice.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        table.getItems().clear();
                                        purchaseOrderDataList.getOriginalList().clear();
                                        table.refresh();
                                        mainPage.showNotification(NotificationType.Information, "No Purchase Request Found", PurchaseOrderPaneViewerSummary.this);
                                    });
                                }
                            }
                            }
                        } catch (Exception e) {
                            // Any exception from the request, the JSON parsing, the date parsing,
                            // the payment-term lookup or a null date picker ends here; the table
                            // keeps its previous rows and the message is shown as an error.
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                System.out.println("line 600 " + e.getMessage());
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), PurchaseOrderPaneViewerSummary.this);
                            });

                        }
                        // The task's value is never used; all results reach the UI through the
                        // runLater blocks above.
                        return null;
                    }

                };
                return task;
            }
        };
        // The bar follows the Service's progress, which stays indeterminate because the task does
        // not call updateProgress.
        progressIndicator.progressProperty().bind(service.progressProperty());
        // Service.start must run on the JavaFX thread; every caller here (the constructor and the
        // two button handlers) does so.
        service.start();

    }

}
