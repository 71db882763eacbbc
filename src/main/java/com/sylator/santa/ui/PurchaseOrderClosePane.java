/*
 * Lists overdue purchase orders fetched from a backend service and sends the ones the user marks
 * back as a cancellation request. The constructor wires the list, table and buttons, then calls
 * load(). load() runs an HTTP GET on a background Service, parses the JSON into PurchaseOrder
 * objects with their line items, approval histories and delivery notes, and swaps them into
 * purchaseOrderDataList on the JavaFX thread. Each list row's lock button flips the order's
 * approvedStatus between 0 and 1, the cancel button lists the marked codes in a warning, and yes()
 * runs post(). post() sends the marked orders not yet flagged as synced, records each returned
 * error on its order and calls load(true) to refresh, and in both load() and post() every change
 * to controls goes back through Platform.runLater.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.POApprovalHistory;
import com.sylator.santa.PurchaseDeliveryNote;
import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.PurchaseType;
import com.sylator.santa.PurchaseTypeEnum;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.list.PurchaseOrderDataList;
import com.sylator.santa.list.StockItemList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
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
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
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
 * Cancellation pane built on IPurchasePane. The dialog, purchaseOrder, selectedStock and readOnly
 * fields it assigns come from the base pane; they are set just before a dialog is constructed with
 * this pane, so they hold the clicked order or line when the dialog is built.
 */
public class PurchaseOrderClosePane extends IPurchasePane {

    @FXML
    JFXDatePicker dpStartDate;
    @FXML
    VBox vbHistory;
    @FXML
    Label lblCurrency;
    @FXML
    Label lblTotal;
    /**
     * Holds the orders returned by load(); its items are purchaseOrderDataList's original list,
     * which load() refills in place.
     */
    @FXML
    JFXListView<PurchaseOrder> list;
    /**
     * Its text is sent as ApprovalComment with every cancellation batch in post().
     */
    @FXML
    JFXTextArea approvalComment;
    /**
     * Shows the line items of the order selected in list; cleared by resetControl() after every
     * non-empty reload.
     */
    @FXML
    private TableView<PurchaseLineItem> table;
    @FXML
    private JFXButton btnReload;
    @FXML
    private JFXButton btnSearch;
    @FXML
    private JFXButton btnCancelPO;
    /**
     * Hosts the progress boxes added by load() and post() and every dialog this pane opens.
     */
    @FXML
    public StackPane stackPane;
    @FXML
    private TableColumn colDescription;
    @FXML
    private TableColumn colItemCode;
    @FXML
    private TableColumn colPrice;
    @FXML
    private TableColumn colSn;
    @FXML
    private TableColumn colCostCenter;
    @FXML
    private TableColumn colTaxCode;
    @FXML
    private TableColumn colQty;

    /**
     * Backing store for the order list; created once in the constructor and afterwards only
     * cleared and refilled, so the list view keeps showing the same observable list.
     */
    PurchaseOrderDataList purchaseOrderDataList = null;
    /**
     * Set to the progress box of the most recent load() or post() call; each task removes its own
     * box through a captured local instead of reading this field.
     */
    VBox progressContainer;
    @FXML
    private JFXTextField tbSearch;
    /**
     * Comma-separated codes of the marked orders, built by the cancel button; kept as a field
     * because the forEach lambda appends to it, which a local variable would not allow.
     */
    String cancelCodes = "";

    /**
     * Running total of one order's lines inside post(); a field for the same lambda reason, reset
     * to 0 before each order.
     */
    double dockTotal = 0;

    public PurchaseOrderClosePane(Santa app) {
        super("PurchaseOrderClosePane.fxml", app);
        title = "Purchase Cancel";
        purchaseTypeEnum = PurchaseTypeEnum.PDN;
        // The product list is loaded from the database only when it is empty; a SQLException is
        // logged and construction carries on with the list still empty.
        if (santa.Products.isEmpty()) {
            try {
                santa.Products.addAll(StockItemList.selectAllYuProducts(da));
            } catch (SQLException ex) {
                Logger.getLogger(PurchaseOrderPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        btnReload.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH).color(Color.WHITE).size(15));
        btnCancelPO.setGraphic(fontAwesome.create(FontAwesome.Glyph.CLOSE).color(Color.WHITE).size(15));

        purchaseOrderDataList = new PurchaseOrderDataList(da);
        // Each PropertyValueFactory looks up a property or getter on PurchaseLineItem by name, so
        // "sn" reads snProperty() or getSn(); renaming those members leaves the column's cells
        // empty rather than failing at compile time.
        colSn.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, String>("sn"));
        colDescription.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, String>("itemName"));
        colItemCode.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, String>("itemCode"));
        colQty.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, String>("quantity"));
        colPrice.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, String>("price"));
        colCostCenter.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, String>("costCenter"));
        colTaxCode.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, String>("taxCode"));

        lblTotal.setText("");
        lblCurrency.setText("");
        // Defaults the start date to today, so the first load() sends today's local midnight as
        // startDate.
        dpStartDate.setValue(LocalDate.now());

        list.setItems(purchaseOrderDataList.getOriginalList());

        // Fills the detail area for the newly selected order. The listener fires with null when
        // the selection is cleared, for example when load() clears the list, and that case leaves
        // the details as they are.
        list.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PurchaseOrder>() {

            @Override
            public void changed(ObservableValue<? extends PurchaseOrder> observable, PurchaseOrder oldValue, PurchaseOrder newValue
            ) {

                if (newValue != null) {
                    table.setItems(newValue.getItems());
                    table.refresh();
                    vbHistory.getChildren().clear();

                    // Rebuilds the history panel from scratch so histories of the previously
                    // selected order do not stay on screen.
                    newValue.getHistories().forEach(v -> vbHistory.getChildren().add(new PurchaseOrderHistory(santa, v)));
                    lblCurrency.setText(newValue.getCurrency());
                    // The total is recalculated before binding because bindBidirectional first
                    // copies the order's total into the label through dConverter; the label then
                    // follows later changes to that total.
                    newValue.recalculateTotal();
                    lblTotal.textProperty().bindBidirectional(newValue.totalProperty(), dConverter);
                }
            }
        });

        // Renders each order row as its code, the days since its due date, a reminder button and a
        // lock toggle.
        list.setCellFactory(new Callback<ListView<PurchaseOrder>, ListCell<PurchaseOrder>>() {

            @Override
            public ListCell<PurchaseOrder> call(ListView<PurchaseOrder> param
            ) {
                // One Tooltip is created per cell and reused on every updateItem, with its text
                // swapped to the shown order's sync error.
                Tooltip tooltip = new Tooltip();
                ListCell<PurchaseOrder> cell = new ListCell<PurchaseOrder>() {
                    @Override
                    public void updateItem(PurchaseOrder po, boolean empty
                    ) {
                        super.updateItem(po, empty);
                        // Empty rows, including recycled cells past the end of the list, drop both
                        // text and graphic so no stale row content remains.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(null);
                            Label code = new Label();
                            // Code colour is green when the order is sync-flagged with no error,
                            // red whenever a sync error is present, and the default colour
                            // otherwise. syncErrorProperty() must hold a non-null string, since
                            // isEmpty() is called on it.
                            if (po.syncErrorProperty().get().isEmpty() && po.getSyncFlag()) {
                                code.setTextFill(Color.web("#00A86B"));
                            } else if (!po.syncErrorProperty().get().isEmpty()) {
                                code.setTextFill(Color.web("#FF0000"));
                            }
                            Label overDueLabel = new Label();
                            // Whole days between now and the due date, truncated toward zero by
                            // TimeUnit.convert: a due time 36 hours ago gives 129,600,000 ms and
                            // shows "1 Day(s) Ago", and a due time 36 hours ahead gives "-1 Day(s)
                            // Ago".
                            long now = new Date().getTime();
                            long dueTime = po.getDueDate().getTime();
                            long diff = now - dueTime;
                            long datediff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                            overDueLabel.setText(Long.toString(datediff) + " Day(s) Ago");
                            overDueLabel.setStyle("  -fx-font-size: 10px; -fx-font-weight: bold;");
                            overDueLabel.setTextFill(Color.web("#FF0000"));
                            code.setText(po.getCode());
                            HBox bLabel = new HBox(code);
                            bLabel.setAlignment(Pos.CENTER_LEFT);
                            HBox hBoxRight = new HBox(10);
                            // -1 is Region.USE_COMPUTED_SIZE, letting the box size itself from its
                            // children.
                            hBoxRight.setMinSize(-1, -1);
                            hBoxRight.setAlignment(Pos.CENTER);

                            JFXButton closeBtn = new JFXButton();
                            closeBtn.setGraphic(fontAwesome.create(FontAwesome.Glyph.UNLOCK).color(Color.web("#09FA60")).size(18));

                            // toggles whether this order is marked for cancellation
                            closeBtn.setOnAction(event -> {

                                // Status 0 becomes 1, which the cancel button and post() treat as
                                // marked since they select approvedStatus > 0; any other value
                                // returns to 0. The icon is swapped to match.
                                if (po.approvedStatus == 0) {
                                    closeBtn.setGraphic(fontAwesome.create(FontAwesome.Glyph.LOCK).color(Color.web("#FF0000")).size(18));
                                    po.approvedStatus = 1;
                                } else {
                                    closeBtn.setGraphic(fontAwesome.create(FontAwesome.Glyph.UNLOCK).color(Color.web("#09FA60")).size(18));
                                    po.approvedStatus = 0;

                                }
                            });

                            // Opens a MailControl dialog over this pane; clicking the overlay
                            // outside it does not close it.
                            JFXButton sendRemainder = new JFXButton();
                            sendRemainder.setTooltip(new Tooltip("Send Reminder Mail"));
                            sendRemainder.setGraphic(fontAwesome.create(FontAwesome.Glyph.ENVELOPE).color(Color.web("#4FC4F6")).size(18));

                            sendRemainder.setOnAction(event -> {
                                dialog = new JFXDialog(stackPane, new MailControl(PurchaseOrderClosePane.this, null), JFXDialog.DialogTransition.CENTER);
                                dialog.setOverlayClose(false);
                                dialog.show();
                            });

                            HBox root = new HBox();
                            root.setPadding(new Insets(5, 5, 5, 5));
                            // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the code label
                            // keeps its preferred width instead of being squeezed by the spacer.
                            code.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
                            Pane spacer = new Pane();

                            // The spacer takes all spare width, pushing the overdue label and the
                            // buttons to the right edge of the row.
                            HBox.setHgrow(spacer, Priority.ALWAYS);
                            spacer.setMinSize(10, 1);
                            hBoxRight.getChildren().addAll(overDueLabel, sendRemainder, closeBtn);
                            root.getChildren().addAll(bLabel, spacer, hBoxRight);
                            tooltip.setText(po.syncErrorProperty().get());
                            setTooltip(tooltip);

                            setGraphic(root);

                        }

                    }
                };
                return cell;
            }
        });

        // A primary-button double-click opens the selected order in the approval edit dialog in
        // read-only mode.
        list.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event
            ) {
                if (event.getButton() == MouseButton.PRIMARY
                        && event.getClickCount() == 2) {
                    // Only double-clicks whose event target is a Label open the dialog; any other
                    // target returns without action.
                    if (!(event.getTarget() instanceof Label)) {
                        return;
                    } else {
                        // The selected order and the readOnly flag are assigned before the dialog
                        // is constructed with this pane, so the pane already points at the clicked
                        // order when the dialog is built.
                        purchaseOrder = list.getSelectionModel().getSelectedItem();
                        readOnly = true;
                        dialog = new JFXDialog(stackPane, new PurchaseOrderApprovalEditDialog(PurchaseOrderClosePane.this), JFXDialog.DialogTransition.CENTER);
                        dialog.setOverlayClose(false);
                        dialog.show();
                    }
                }

            }

        });

        // Cell factory for an edit-button column: each non-empty cell shows a button that opens
        // the order dialog for its row's line item.
        Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactroy
                = new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
            @Override
            public TableCell call(final TableColumn<PurchaseLineItem, String> param
            ) {
                final TableCell<PurchaseLineItem, String> cell = new TableCell<PurchaseLineItem, String>() {
                    // One button per cell, reused across updateItem calls; its handler is replaced
                    // on each update so it refers to the row currently shown.
                    final JFXButton btn = new JFXButton();

                    @Override
                    public void updateItem(String item, boolean empty
                    ) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            btn.setButtonType(JFXButton.ButtonType.FLAT);
                            btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(15));
                            btn.setStyle("-fx-background-color: #4FC4F6;");
                            // getIndex() is the row this cell shows after recycling, so the item
                            // is fetched fresh on each update rather than captured once.
                            PurchaseLineItem req = getTableView().getItems().get(getIndex());
                            btn.setOnAction((ActionEvent event) -> {
                                // The order comes from the list selection and the line from the
                                // row; both are stored on the pane before showDialog() builds the
                                // dialog.
                                purchaseOrder = list.getSelectionModel().getSelectedItem();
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

        // Reload clears the search text first, so it sends an empty searchString with the chosen
        // start date.
        btnReload.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event
            ) {
                tbSearch.clear();
                load(false);
            }
        });
        // Initial load with an empty search string and today's date; showNotification is false, so
        // no success message is shown.
        tbSearch.clear();
        load(false);
        // Search runs only with non-empty text; with an empty box this button does nothing, and
        // reload is the way to query with an empty search.
        btnSearch.setOnAction(event -> {
            if (!tbSearch.getText().isEmpty()) {
                load(false);
            }
        });
        // Collects the codes of marked orders and asks for confirmation; with none marked it only
        // warns.
        btnCancelPO.setOnAction((c) -> {
            // The first stream only checks that some order is marked; the second collects all of
            // them in list order.
            if (purchaseOrderDataList.getOriginalList().stream().filter(d -> d.approvedStatus > 0).findAny().orElse(null) != null) {
                List<PurchaseOrder> pos = purchaseOrderDataList.getOriginalList().stream().filter(d -> d.approvedStatus > 0).collect(Collectors.toList());
                cancelCodes = "";
                pos.forEach(x -> {
                    cancelCodes += x.getCode() + ",";
                }
                );
                // cancelCodes ends with a comma here because at least one order is marked, so
                // substring drops it: codes PO1 and PO2 build "PO1,PO2," and the message shows
                // "PO1,PO2". The pane passes itself to the notification, and its yes() override
                // starts post().
                mainPage.showNotification(NotificationType.Warning, "Are you sure you want to cancel " + cancelCodes.substring(0, cancelCodes.length() - 1) + " Request(s)?", PurchaseOrderClosePane.this);

            } else {
                mainPage.showNotification(NotificationType.Warning, "No Purchase selected to cancel", PurchaseOrderClosePane.this);
            }
        });
    }

    /**
     * Fetches overdue orders on a background Service and replaces the list contents on the JavaFX
     * thread. showNotification true adds a success message; false stays quiet on success but still
     * reports an empty result. Each call adds its own progress box and removes exactly that box
     * when it finishes or fails.
     */
    void load(boolean showNotification) {
        // A progress of -1 makes the bar indeterminate while the request runs.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox progressBox = new VBox(progressIndicator);
        progressBox.setAlignment(Pos.CENTER);
        progressContainer = progressBox;
        stackPane.getChildren().add(progressBox);
        // A new Service is created and started on each call, so overlapping calls run side by
        // side, each with its own progress box, and whichever finishes last decides the list
        // contents.
        Service service = new Service() {

            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {
                            // The endpoint is the backend base URL from the sync settings with a
                            // fixed path appended by plain concatenation, so the base must end
                            // with a path separator.
                            String url = santa.syncSetting.getBEURL();
                            url += "RPurchaseOrder/GetPurchaseRequestsOverdue";

                            HttpGet httpGet = new HttpGet(url);
                            List<NameValuePair> listParam = new ArrayList<>();
                            // tbSearch and dpStartDate are read here on the task's thread, at the
                            // moment the request is built.
                            listParam.add(new BasicNameValuePair("searchString", tbSearch.getText()));
                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The picked date at 00:00:00 in the system time zone, formatted as
                            // "yyyy-MM-dd HH:mm:ss". Converting through Instant and back with the
                            // same zone keeps that midnight, so the parameter reads the picked
                            // date followed by 00:00:00, except where a daylight-saving change
                            // skips that midnight.
                            LocalDateTime Strtdatetime = LocalDate.of(dpStartDate.getValue().getYear(), dpStartDate.getValue().getMonth().getValue(), dpStartDate.getValue().getDayOfMonth()).atTime(0, 0, 0);
                            String fromDt = format.format(java.sql.Date.from(Strtdatetime.atZone(ZoneId.systemDefault()).toInstant()));
                            listParam.add(new BasicNameValuePair("startDate", fromDt));
                            // URIBuilder appends both parameters, URL-encoded, to the query
                            // string.
                            URI uri = new URIBuilder(httpGet.getURI()).addParameters(listParam).build();
                            httpGet.setURI(uri);

                            // Connection and socket timeouts come from static application
                            // settings; the connection-request timeout reuses the socket value.
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            httpGet.setHeader("Content-type", "application/json");

                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();

                            // try-with-resources closes the client and the response when the block
                            // ends, on success or on failure.
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
                            // Any status other than 200 or 204 is treated as an error: the body is
                            // read line by line, echoed to standard output and shown as an error
                            // notification, and the list is left unchanged.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br;
                                br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

                                StringBuilder stringBuilder = new StringBuilder();

                                String output;
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");

                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                VBox box1 = progressBox;
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box1);
                                    mainPage.showNotification(NotificationType.Error, fullError, PurchaseOrderClosePane.this);
                                });
                            } else {
                                BufferedReader br;
                                // A response with no entity, which a 204 can be, is read as the
                                // empty array "[]", so it takes the no-results branch below.
                                br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));

                                StringBuilder stringBuilder = new StringBuilder();

                                String output;
                                while ((output = br.readLine()) != null) {
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                httpClient.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();
                                // The body must be a JSON array; anything else throws
                                // JSONException, which the outer catch shows as an error
                                // notification.
                                JSONArray ra = new JSONArray(result);
                                // Parsed orders are collected in a separate list off the JavaFX
                                // thread and are copied into the visible list only inside
                                // runLater.
                                PurchaseOrderDataList podl = new PurchaseOrderDataList(da);
                                
                                if (ra.length() > 0) {
                                    
                                    for (int i = 0; i < ra.length(); i++) {
                                        JSONObject jSONObject = ra.getJSONObject(i);

                                        PurchaseOrder po = new PurchaseOrder(da);
                                        // isNull is true for both a null and a missing key, so
                                        // numeric fields fall back to 0 and text fields to "" in
                                        // either case.
                                        po.DocEntry = jSONObject.isNull("DocEntry") ? 0 : jSONObject.getInt("DocEntry");
                                        po.DockNum = jSONObject.isNull("DocNum") ? 0 : jSONObject.getInt("DocNum");
                                        po.BaseDocumentNum = jSONObject.isNull("BaseDocumentNum") ? 0 : jSONObject.getInt("BaseDocumentNum");
                                        po.setTotal(jSONObject.isNull("DocTotal") ? 0 : jSONObject.getDouble("DocTotal"));
                                        po.setCode(jSONObject.isNull("Code") ? "" : jSONObject.getString("Code"));
                                        po.setSupplierCode(jSONObject.isNull("VendorId") ? "" : jSONObject.getString("VendorId"));
                                        po.setSupplierName(jSONObject.isNull("VendorName") ? "" : jSONObject.getString("VendorName"));
                                        // DocDate and DeliveryDate have no default, so a null or
                                        // missing value throws and the outer catch reports it,
                                        // failing the whole load. DateFormat.parse(String) stops
                                        // after the pattern, so a value with fractional seconds or
                                        // a zone suffix parses to the whole second.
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
                                        // LineItems, histories and DeliveryNotes must be present
                                        // as arrays, because getJSONArray throws otherwise; the
                                        // histories key is lowercase.
                                        JSONArray lineArray = jSONObject.getJSONArray("LineItems");

                                        for (int j = 0; j < lineArray.length(); j++) {
                                            JSONObject jsono = lineArray.getJSONObject(j);

                                            PurchaseLineItem purchaseLineItem = new PurchaseLineItem(da);
                                            // Each line keeps a reference to its parent order
                                            // before it is added to that order's items.
                                            purchaseLineItem.setParentPurchase(po);
                                            purchaseLineItem.setLineNumber(jsono.isNull("LineNumber") ? 0 : jsono.getInt("LineNumber"));
                                            purchaseLineItem.setBaseLineNumber(jsono.isNull("BaseLineNumber") ? 0 : jsono.getInt("BaseLineNumber"));
                                            purchaseLineItem.setItemCode(jsono.isNull("ItemCode") ? "" : jsono.getString("ItemCode"));
                                            purchaseLineItem.setQuantity(jsono.isNull("Qty") ? 0 : jsono.getInt("Qty"));
                                            purchaseLineItem.setOpenQty(jsono.isNull("OpenQty") ? 0 : jsono.getInt("OpenQty"));
                                            purchaseLineItem.setPrice(jsono.isNull("UnitPrice") ? 0 : jsono.getDouble("UnitPrice"));
                                            purchaseLineItem.setCostCenter(jsono.isNull("CostCentre") ? "" : jsono.getString("CostCentre"));
                                            purchaseLineItem.setStoreCode(jsono.isNull("StoreCode") ? "" : jsono.getString("StoreCode"));
                                            purchaseLineItem.setTaxCode(jsono.isNull("TaxCode") ? "" : jsono.getString("TaxCode"));
                                            purchaseLineItem.setItemName(jsono.isNull("ItemName") ? "" : jsono.getString("ItemName"));
                                            purchaseLineItem.setCurrency(jsono.isNull("Currency") ? "" : jsono.getString("Currency"));
                                            purchaseLineItem.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));

                                            po.getItems().add(purchaseLineItem);

                                        }
                                        JSONArray historiesArray = jSONObject.getJSONArray("histories");
                                        for (int j = 0; j < historiesArray.length(); j++) {
                                            JSONObject jsono = historiesArray.getJSONObject(j);

                                            POApprovalHistory pOApprovalHistory = new POApprovalHistory(da);
                                            pOApprovalHistory.setStage(jsono.isNull("Stage") ? "" : jsono.getString("Stage"));
                                            pOApprovalHistory.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            pOApprovalHistory.setApprovingUser(jsono.isNull("ApprovingUser") ? "" : jsono.getString("ApprovingUser"));
                                            // Each history's DateCreated is parsed with the same
                                            // pattern and likewise has no default for a null or
                                            // missing value.
                                            dt = df.parse(jsono.getString("DateCreated"));
                                            pOApprovalHistory.setDateCreated(new Date(dt.getTime()));
                                            pOApprovalHistory.setRemark(jsono.isNull("Remark") ? "" : jsono.getString("Remark"));
                                            pOApprovalHistory.setActionTaken(jsono.isNull("ActionTaken") ? "" : jsono.getString("ActionTaken"));
                                            po.getHistories().add(pOApprovalHistory);
                                        }
                                        // Delivery notes are parsed like orders, each with its own
                                        // line items parented to the note rather than to the
                                        // order.
                                        JSONArray delievryNotesArray = jSONObject.getJSONArray("DeliveryNotes");
                                        for (int j = 0; j < delievryNotesArray.length(); j++) {
                                            JSONObject jsono = delievryNotesArray.getJSONObject(j);

                                            PurchaseDeliveryNote pdn = new PurchaseDeliveryNote(da);
                                            pdn.setSapCode(jsono.isNull("SAPCode") ? "" : jsono.getString("SAPCode"));
                                            pdn.DocEntry = jsono.isNull("DocEntry") ? 0 : jsono.getInt("DocEntry");
                                            pdn.DockNum = jsono.isNull("DocNum") ? 0 : jsono.getInt("DocNum");
                                            pdn.BaseDocumentNum = jsono.isNull("BaseDocumentNum") ? 0 : jsono.getInt("BaseDocumentNum");
                                            pdn.setTotal(jsono.isNull("DocTotal") ? 0 : jsono.getDouble("DocTotal"));
                                            pdn.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            pdn.setSupplierCode(jsono.isNull("VendorId") ? "" : jsono.getString("VendorId"));
                                            pdn.setSupplierName(jsono.isNull("VendorName") ? "" : jsono.getString("VendorName"));
                                            
                                            dt = df.parse(jsono.getString("DocDate"));

                                            pdn.setDateCreated(new Date(dt.getTime()));

                                            dt = df.parse(jsono.getString("DeliveryDate"));
                                            pdn.setDueDate(new Date(dt.getTime()));
                                            pdn.setStatus(jsono.isNull("Status") ? "" : jsono.getString("Status"));
                                            pdn.createCommentProperty().set(jsono.isNull("Comment") ? "" : jsono.getString("Comment"));
                                            pdn.createdByProperty().set(jsono.isNull("PurchasingOfficer") ? "" : jsono.getString("PurchasingOfficer"));
                                            pdn.OrderNoProperty().set(jsono.isNull("OrderNo") ? "" : jsono.getString("OrderNo"));

                                            JSONArray lineArrayPdn = jsono.getJSONArray("LineItems");

                                            for (int k = 0; k < lineArrayPdn.length(); k++) {
                                                JSONObject jsonoItem = lineArrayPdn.getJSONObject(k);

                                                PurchaseLineItem purchaseLineItem = new PurchaseLineItem(da);
                                                purchaseLineItem.setParentPurchase(pdn);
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

                                                pdn.getItems().add(purchaseLineItem);

                                            }
                                            po.getDeleveryNotes().add(pdn);
                                        }

                                        // resetNumbering() runs only after all lines, histories
                                        // and notes are attached, so it sees the complete item
                                        // list.
                                        po.resetNumbering();
                                        podl.getOriginalList().add(po);
                                    }
                                    // progressBox and showNotification are copied to locals for
                                    // the lambda; box1 is this call's own box, independent of
                                    // progressContainer, which a later call may overwrite.
                                    VBox box1 = progressBox;
                                    boolean notify = showNotification;
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box1);
                                        table.getItems().clear();

                                        // The existing observable list is cleared and refilled in
                                        // place, so the list view keeps the same backing list, and
                                        // refresh() redraws the rows.
                                        purchaseOrderDataList.getOriginalList().clear();
                                        purchaseOrderDataList.getOriginalList().addAll(podl.getOriginalList());
                                        list.setItems(purchaseOrderDataList.getOriginalList());
                                        list.refresh();
                                        if (notify) {
                                            mainPage.showNotification(NotificationType.Success, "Operation Successful", PurchaseOrderClosePane.this);

                                        }
                                        // The detail panel is cleared because the previously
                                        // selected order object is no longer in the list after the
                                        // refill.
                                        resetControl();
                                    });
                                } else {
                                    // An empty array clears the list and the table. With
                                    // showNotification false the user sees "No Purchase Request
                                    // Found"; with true only the success message is shown.
                                    VBox box1 = progressBox;
                                    boolean notify = showNotification;
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box1);
                                        table.getItems().clear();

                                        purchaseOrderDataList.getOriginalList().clear();
                                        table.refresh();
                                        list.setItems(purchaseOrderDataList.getOriginalList());
                                        list.refresh();
                                        if (notify) {
                                            mainPage.showNotification(NotificationType.Success, "Operation Successful", PurchaseOrderClosePane.this);

                                        } else {
                                            mainPage.showNotification(NotificationType.Information, "No Purchase Request Found", PurchaseOrderClosePane.this);

                                        }

                                    });
                                }
                            }

                            }
                        } catch (Exception e) {
                            // Any exception while building, sending or parsing lands here: the
                            // progress box is removed and the message is shown, and the list stays
                            // as it was. getMessage() can be null for some exceptions.
                            VBox box1 = progressBox;
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box1);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), PurchaseOrderClosePane.this);
                            });

                        }
                        return null;
                    }
                };
            }
        };
        // The bar follows the service's progress; the task never calls updateProgress, so it never
        // shows a percentage.
        progressIndicator.progressProperty().bind(service.progressProperty());

        service.start();
    }

    /**
     * Clears the currency, the total, the line table and the history panel after a reload replaces
     * the orders.
     */
    void resetControl() {
        lblCurrency.setText("");
        lblTotal.setText("");
        table.getItems().clear();
        table.refresh();
        vbHistory.getChildren().clear();

    }

    /**
     * Sends the marked orders to the backend's cancel endpoint on a background Service, writes
     * each returned error onto its order, then reloads with a success notification. Progress box
     * handling matches load().
     */
    void post() {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox progressBox = new VBox(progressIndicator);
        progressBox.setAlignment(Pos.CENTER);
        progressContainer = progressBox;
        stackPane.getChildren().add(progressBox);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {
                            String url = santa.syncSetting.getBEURL();
                            url += "RPurchaseOrder/CancelPOs";
                            // The request body holds ApprovingUser, ApprovalComment and Approved,
                            // plus Requests, an array with one object per marked order.
                            JSONObject js = new JSONObject();
                            js.put("ApprovingUser", currentUser.getUserName());
                            js.put("ApprovalComment", approvalComment.getText());
                            PurchaseOrderDataList podl = new PurchaseOrderDataList(da);
                            // Only orders with approvedStatus above 0 that are not yet
                            // sync-flagged are sent, so orders already flagged as synced are not
                            // sent again.
                            podl.getOriginalList().addAll(purchaseOrderDataList.getOriginalList().stream().filter(v -> v.approvedStatus > 0 && !v.getSyncFlag()).collect(Collectors.toList()));
                            boolean approved = false;
                            // Approved is true only when every sent order has status exactly 1.
                            // The row toggle in this pane writes only 0 or 1, so each order
                            // selected above has 1; with none selected, a count of 0 equals a size
                            // of 0 and Approved is still true.
                            if (podl.getOriginalList().stream().filter(v -> v.approvedStatus == 1).count() == podl.getOriginalList().size()) {
                                approved = true;
                            }
                            js.put("Approved", approved);
                            JSONArray jSONArray = new JSONArray();
                            for (PurchaseOrder purchaseOrder1 : podl.getOriginalList()) {
                                JSONObject job = new JSONObject();
                                // The header fields echo what load() parsed and use the same key
                                // names, so the backend receives the order as it was fetched.
                                job.put("DocNum", purchaseOrder1.DockNum);
                                job.put("DocEntry", purchaseOrder1.DocEntry);
                                job.put("BaseDocumentNum", purchaseOrder1.BaseDocumentNum);
                                job.put("VendorId", purchaseOrder1.getSupplierCode());
                                job.put("VendorName", purchaseOrder1.getSupplierName());
                                // Dates are sent as "yyyy-MM-dd HH:mm:ss", without the 'T'
                                // separator that load() expects when parsing them.
                                job.put("DocDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purchaseOrder1.getDateCreated()));
                                job.put("DeliveryDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purchaseOrder1.getDueDate()));
                                job.put("Currency", purchaseOrder1.getCurrency());
                                job.put("Status", purchaseOrder1.getStatus());
                                job.put("Code", purchaseOrder1.getCode());
                                // DocTotal is recomputed from the lines. For a Service purchase
                                // type each line's total is first overwritten with its unit price,
                                // ignoring quantity, and lines whose state is Removed are left
                                // out; Service lines priced 40 and 25, the second Removed, give
                                // DocTotal 40.
                                dockTotal = 0;
                                purchaseOrder1.getItems().forEach(v -> {
                                    if (purchaseOrder1.getPurchaseType().equals(PurchaseType.Service.name())) {
                                        v.setLineTotal(v.getPrice());
                                    }
                                    if (!v.getState().equals(ObjectState.Removed.name())) {
                                        dockTotal += v.getLineTotal();
                                    }
                                });
                                job.put("DocTotal", dockTotal);
                                job.put("Comment", purchaseOrder1.createCommentProperty().get());
                                job.put("PurchasingOfficer", purchaseOrder1.createdByProperty().get());
                                job.put("ApprovalTemplateDescription", purchaseOrder1.getParentTemplateDescription());
                                job.put("PurchaseType", purchaseOrder1.getPurchaseType());
                                job.put("PaymentTerm", purchaseOrder1.getPaymentTerm());
                                job.put("OrderNo", purchaseOrder1.OrderNoProperty().get());
                                JSONArray jab = new JSONArray();
                                for (PurchaseLineItem purchaseLineItem : purchaseOrder1.getItems()) {
                                    JSONObject joItem = new JSONObject();
                                    // Every line is sent with LineNumber -1, whatever LineNumber
                                    // load() read; BaseLineNumber carries the stored value.
                                    joItem.put("LineNumber", -1);
                                    joItem.put("BaseLineNumber", purchaseLineItem.getBaseLineNumber());
                                    joItem.put("ItemCode", purchaseLineItem.getItemCode());
                                    joItem.put("Qty", purchaseLineItem.getQuantity());
                                    joItem.put("OpenQty", purchaseLineItem.getOpenQty());
                                    joItem.put("UnitPrice", purchaseLineItem.getPrice());
                                    joItem.put("CostCentre", purchaseLineItem.getCostCenter());
                                    joItem.put("StoreCode", purchaseLineItem.getStoreCode());
                                    joItem.put("TaxCode", purchaseLineItem.getTaxCode());
                                    joItem.put("ItemName", purchaseLineItem.getItemName());
                                    joItem.put("Currency", purchaseLineItem.getCurrency());
                                    // LineTotal is computed separately from the DocTotal loop:
                                    // quantity times price when quantity is positive, otherwise
                                    // the price alone. Quantity 3 at 12.5 gives 37.5, and quantity
                                    // 0 at 12.5 gives 12.5. Lines in the Removed state are still
                                    // included in this array.
                                    joItem.put("LineTotal", purchaseLineItem.getQuantity() > 0 ? purchaseLineItem.getQuantity() * purchaseLineItem.getPrice() : purchaseLineItem.getPrice());
                                    joItem.put("Code", purchaseLineItem.getCode());
                                    // Deleted comes from the order's state, not the line's, so all
                                    // lines of one order carry the same flag.
                                    joItem.put("Deleted", purchaseOrder1.getState() == ObjectState.Removed);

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
                            CloseableHttpClient httpClient = HttpClients
                                    .custom()
                                    .setDefaultRequestConfig(defaultRequestConfig)
                                    .build();

                            // The body is encoded as UTF-8; the Content-type header below names no
                            // charset.
                            StringEntity stringEntity = new StringEntity(js.toString(), "UTF-8");
                            httpPost.setEntity(stringEntity);
                            httpPost.setHeader("Content-type", "application/json");

                            // Both the client and the response are closed when this block ends.
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {

                            // A status other than 200 or 204 shows the raw body as an error; no
                            // order flags change and no reload happens.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {

                                BufferedReader br;
                                br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

                                StringBuilder stringBuilder = new StringBuilder();

                                String output;
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");

                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                VBox box1 = progressBox;
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box1);
                                    mainPage.showNotification(NotificationType.Error, fullError, PurchaseOrderClosePane.this);
                                });
                            } else {

                                BufferedReader br;
                                // A missing entity is read as "[]", meaning no per-order results
                                // and only the reload below.
                                br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));

                                StringBuilder stringBuilder = new StringBuilder();

                                String output;
                                while ((output = br.readLine()) != null) {
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                httpClient.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();
                                // The reply must be a JSON array of objects with POCode and
                                // ErrMessage; a non-array body throws here and goes to the outer
                                // catch, which removes the progress box and skips the reload.
                                JSONArray ra = new JSONArray(result);
                                VBox box1 = progressBox;
                                // Results are applied on the JavaFX thread because they change
                                // order properties that the list cells read.
                                Platform.runLater(() -> {
                                    for (int i = 0; i < ra.length(); i++) {
                                        try {
                                            JSONObject jsono = ra.getJSONObject(i);
                                            String poCode = jsono.isNull("POCode") ? "" : jsono.getString("POCode");
                                            String poErrorMsg = jsono.isNull("ErrMessage") ? "" : jsono.getString("ErrMessage");
                                            // The order is matched by code; a code not in the list
                                            // is skipped, and with duplicate codes findAny picks
                                            // one of them.
                                            PurchaseOrder po = purchaseOrderDataList.getOriginalList().stream().filter(v -> v.getCode().equals(poCode)).findAny().orElse(null);
                                            if (po != null) {
                                                po.syncErrorProperty().set(poErrorMsg);
                                                // An empty or null ErrMessage marks the order as
                                                // synced; otherwise the message becomes its sync
                                                // error and the flag is cleared. These values are
                                                // set on the current objects, which the reload below
                                                // replaces with newly parsed ones.
                                                po.setSyncFlag(po.syncErrorProperty().get().isEmpty());
                                            }
                                        } catch (Exception ex1) {
                                            // A malformed entry is logged and the loop moves on,
                                            // so one bad entry does not stop the others from being
                                            // applied.
                                            Logger.getLogger(PurchaseRequestApprovalPane.class.getName()).log(Level.SEVERE, null, ex1.getLocalizedMessage());
                                        }
                                    }
                                    // The search box is cleared and load(true) fetches a fresh
                                    // list with a success notification; that load adds its own
                                    // progress box.
                                    table.refresh();
                                    stackPane.getChildren().remove(box1);
                                    tbSearch.clear();
                                    load(true);

                                });

                            }

                            }
                        } catch (Exception ex) {
                            VBox box1 = progressBox;
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box1);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), PurchaseOrderClosePane.this);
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
     * Opens PurchaseOrderDialog for the order and line item stored by the table's edit button;
     * clicking the overlay does not close it.
     */
    void showDialog() {
        dialog = new JFXDialog(stackPane, new PurchaseOrderDialog(PurchaseOrderClosePane.this), JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * Opens PDNCreateEditDialog for this pane with true as its second argument, in the shared
     * stack pane.
     */
    public void showDialogEdit() {
        dialog = new JFXDialog(stackPane, new PDNCreateEditDialog(PurchaseOrderClosePane.this, true), JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * Opens the same PurchaseOrderDialog as showDialog(), using whatever purchaseOrder and
     * selectedStock currently hold.
     */
    public void showDialogNew() {

        dialog = new JFXDialog(stackPane, new PurchaseOrderDialog(PurchaseOrderClosePane.this), JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * Overrides the base pane's yes() hook; here it starts post() for the orders currently marked.
     */
    @Override
    public void yes() {
        post();
    }

}
