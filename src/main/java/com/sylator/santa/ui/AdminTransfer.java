/*
 * Shows transfer requests awaiting approval and sends the user's approve or decline decision to a
 * backend over HTTP. loadRequests() runs a GET on a background Service, turns the JSON reply into
 * Request objects with their items and serials, and hands them to the table inside
 * Platform.runLater. For pending rows, and only when the server reported UserCanApprove, the cell
 * factories draw View, Approve and Decline buttons. Approve and Decline open a scan dialog, check
 * the approval comment, record the row in selectedRequestRow and the choice in isDeclineClicked,
 * then raise a warning notification for this screen. yes() reads those fields, saves the old
 * status in statusBeforeDecision, sets the new status and calls Accept. Accept posts the request
 * and puts the old status and approving user back if the post fails.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.Request;
import com.sylator.santa.RequestStatus;
import com.sylator.santa.RequestType;
import com.sylator.santa.RequestitemSerial;
import com.sylator.santa.Store;
import com.sylator.santa.list.RequestDataList;
import com.sylator.santa.list.StoreDataList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;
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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Admin screen built from AdminTransfer.fxml; the constructor wires every column, loads stores
 * synchronously, and then starts the first request load.
 */
public class AdminTransfer extends UIParent {

    /**
     * Its rows are Request objects; after a successful load the table shows requestDataList's
     * original list itself, so clearing getItems() also empties that list.
     */
    @FXML
    private TableView<Request> tbRequest;
    @FXML
    private TableColumn colreqFrom;
    @FXML
    private TableColumn colStoreName;
    @FXML
    private TableColumn colDate;
    @FXML
    private TableColumn colStatus;
    @FXML
    private TableColumn colUser;
    @FXML
    private TableColumn colApproveUser;
    /**
     * Bound to a "DUMMY" property, but its cell factory never reads the cell item; each cell draws
     * its own View button from the row's Request.
     */
    @FXML
    private TableColumn colView;
    @FXML
    private TableColumn colSn;
    @FXML
    JFXButton btnReload;

    @FXML
    StackPane stackPane;
    /**
     * Points at the progress box from the latest loadRequests or Accept call; each call replaces
     * it, and each background task removes its own local box, not this field.
     */
    VBox progressContainer;

    /**
     * Store codes are resolved to display names from this list during loadRequests, so it has to
     * be filled before the first load runs.
     */
    StoreDataList storeDataList;
    /**
     * Field initializers run after super(...) returns, so da must already be set by UIParent's
     * constructor when this list is created.
     */
    RequestDataList requestDataList = new RequestDataList(da);
    /**
     * Set by the Approve or Decline handler just before the confirmation warning, and read by
     * yes(); it keeps its value after a decision.
     */
    Request selectedRequestRow;
    /**
     * Decides which status yes() writes: false gives APPROVED, true gives DECLINED.
     */
    boolean isDeclineClicked = false;
    /**
     * Status the selected request had before yes() changed it; Accept puts it back if the call fails.
     */
    String statusBeforeDecision;

    public AdminTransfer(Santa app) {
        super("AdminTransfer.fxml", app);
        santa = app;
        super.title = "Transfer";
        // Each PropertyValueFactory looks up the named property on Request; for example "code"
        // reads codeProperty(), or getCode() if there is no such property, for every row.
        this.colSn.setCellValueFactory(new PropertyValueFactory<>("code"));
        this.colreqFrom.setCellValueFactory(new PropertyValueFactory<>("fromStoreName"));
        this.colStoreName.setCellValueFactory(new PropertyValueFactory<>("toStoreName"));
        this.colDate.setCellValueFactory(new PropertyValueFactory<>("requestDate"));
        this.colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        this.colUser.setCellValueFactory(new PropertyValueFactory<>("originatedUser"));
        this.colApproveUser.setCellValueFactory(new PropertyValueFactory<>("approvingUser"));
        this.colView.setCellValueFactory(new PropertyValueFactory<>("DUMMY"));
        FXCollections.observableArrayList();

        storeDataList = new StoreDataList(da);
        // Runs on the calling thread before any request is fetched, so the store names are ready
        // when loadRequests matches codes against them.
        storeDataList.selectAll("Select *from store", da.getEmptyParameterValues());

        // Reloading clears the table first and then fetches the whole list again from the server.
        btnReload.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadRequests();
            }
        });

        // Cells are reused while the table scrolls, so updateItem has to set or clear the graphic
        // for whatever row the cell now shows.
        Callback<TableColumn<Request, String>, TableCell<Request, String>> cellFactoryView = new Callback<TableColumn<Request, String>, TableCell<Request, String>>() {
            @Override
            public TableCell call(final TableColumn<Request, String> param) {
                final TableCell<Request, String> cell = new TableCell<Request, String>() {

                    final Button btn = new Button("View");

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // The row's Request is found by its index in the table items, because
                            // the bound "DUMMY" value gives the cell nothing to use.
                            Request req = getTableView().getItems().get(getIndex());
                            // UserCanApprove comes from the last server reply; status is compared
                            // with the enum's name, so "PENDING" shows the button and "APPROVED"
                            // hides it.
                            if (UserCanApprove && req.getStatus().equals(RequestStatus.PENDING.name())) {
                                btn.setStyle("-fx-background-color: #4FC4F6;");
                                btn.setVisible(true);
                                // The handler is set again on every update so that it captures the
                                // Request now shown in this reused cell.
                                btn.setOnAction((ActionEvent event) -> {

                                    Dialog dialog = new Dialog();
                                    dialog.initStyle(StageStyle.UTILITY);
                                    dialog.initOwner(santa.stage);
                                    dialog.setTitle("Transfer Item(s)");
                                    dialog.setResizable(true);
                                    dialog.getDialogPane().setContent(new RequestItem(santa, req, AdminTransfer.this));
                                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);

                                    // show() does not block, so the table stays usable while the
                                    // item dialog is open; the Approve and Decline handlers use
                                    // showAndWait instead.
                                    dialog.show();

                                });
                                setGraphic(btn);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            } else {
                                // Only the button is hidden; a graphic set while the cell showed a
                                // pending row stays attached, just invisible.
                                btn.setVisible(false);
                            }
                        }
                    }
                };
                return cell;
            }
        };
        colView.setCellFactory(cellFactoryView);
        // Drawn in the approving-user column; the cell ignores the bound approvingUser value and
        // builds its content from the row's Request.
        Callback<TableColumn<Request, String>, TableCell<Request, String>> cellFactoryApprove = new Callback<TableColumn<Request, String>, TableCell<Request, String>>() {
            @Override
            public TableCell call(final TableColumn<Request, String> param) {
                final TableCell<Request, String> cell = new TableCell<Request, String>() {

                    final Button btn = new Button("Approve");
                    final Button btnDecline = new Button("Decline");
                    final Label lbl = new Label();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            Request req = getTableView().getItems().get(getIndex());
                            // A new HBox is made on every update, so buttons from an earlier row
                            // never pile up in the cell.
                            HBox hb = new HBox();
                            if (UserCanApprove && req.getStatus().equals(RequestStatus.PENDING.name())) {
                                btn.setStyle("-fx-background-color: #000;");
                                btnDecline.setStyle("-fx-background-color: #980000;");
                                hb.setSpacing(20);
                                hb.getChildren().addAll(btn, btnDecline);
                                btn.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                        try {
                                            Dialog dialog = new Dialog();
                                            dialog.initStyle(StageStyle.DECORATED);
                                            dialog.initOwner(santa.stage);
                                            dialog.setTitle("Transfer Approval");
                                            dialog.setResizable(true);
                                            // The scan dialog is given the same Request, and the
                                            // check after showAndWait reads approved quantities
                                            // and the approval comment from that Request once the
                                            // dialog closes.
                                            dialog.getDialogPane().setContent(new TransferSaleItemScanDialog(santa, req));
                                            ButtonType buttonType = new ButtonType("Approve", ButtonBar.ButtonData.OK_DONE);
                                            dialog.getDialogPane().getButtonTypes().add(buttonType);

                                            Optional<ButtonType> result = dialog.showAndWait();

                                            // The button type is compared by identity, so the
                                            // result must be this exact Approve instance; any
                                            // other way of closing skips everything below.
                                            if (result.isPresent() && result.get() == buttonType) {
                                                // A quantity mismatch is only allowed when an approval comment is given
                                                if ((req.getItems().stream().filter(v -> v.getApprovedQty().intValue() != v.getQuantity()).findAny().orElse(null) != null) && (req.getItems().stream().filter(v -> v.getApprovedQty().intValue() != v.getQuantity()).findAny().orElse(null) == null || req.getApprovalComment().isEmpty())) {
                                                    // Given that a mismatch exists, the middle null test
                                                    // is always false, so this error shows only when the
                                                    // comment is empty; for example, quantity 5,
                                                    // approved 3 and comment "" lands here, while the
                                                    // same numbers with a comment go on to the
                                                    // confirmation.
                                                    mainPage.showNotification(NotificationType.Error, "One or more items(s) has quantity not equals to requested quantity, Please specify comment and try again"   , AdminTransfer.this);

                                                } else {

                                                    // The row and the flag are stored before the warning
                                                    // is shown, because yes() acts on whatever these
                                                    // fields hold when it runs.
                                                    selectedRequestRow = req;
                                                    isDeclineClicked = false;
                                                    mainPage.showNotification(NotificationType.Warning, "Are you sure you want to approve request " + req.getCode(), AdminTransfer.this);

                                                }
                                            }
                                        } catch (Exception ex) {
                                            // Failures in the handler, such as an exception from
                                            // the scan dialog, are only logged, under
                                            // TransferPane's logger name; no notification is
                                            // shown.
                                            Logger.getLogger(TransferPane.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }
                                }
                                );
                                btnDecline.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                        try {
                                            Dialog dialog = new Dialog();
                                            dialog.initStyle(StageStyle.DECORATED);
                                            dialog.initOwner(santa.stage);
                                            dialog.setTitle("Transfer Decline");
                                            dialog.setResizable(true);
                                            dialog.getDialogPane().setContent(new TransferSaleItemScanDialog(santa, req));
                                            ButtonType buttonType = new ButtonType("Decline", ButtonBar.ButtonData.OK_DONE);
                                            dialog.getDialogPane().getButtonTypes().add(buttonType);

                                            Optional<ButtonType> result = dialog.showAndWait();

                                            if (result.isPresent() && result.get() == buttonType) {
                                                // Decline needs a non-empty approval comment; with
                                                // an empty one the dialog closes and nothing else
                                                // happens, with no message.
                                                if (!req.getApprovalComment().isEmpty()) {

                                                    // The status on req is left as it is here, and
                                                    // yes() sets DECLINED before posting.

                                                    selectedRequestRow = req;
                                                    // Setting the flag here makes yes() write DECLINED
                                                    // rather than APPROVED before it posts.
                                                    isDeclineClicked = true;
                                                    mainPage.showNotification(NotificationType.Warning, "Are you sure you want to decline request " + req.getCode(), AdminTransfer.this);

                                                }
                                            }
                                        } catch (Exception ex) {
                                            Logger.getLogger(TransferPane.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    }
                                }
                                );
                                setGraphic(hb);
                            } else {
                                // For rows without Approve and Decline buttons, the label shows
                                // the approving user, but only when an accepting user is recorded;
                                // otherwise the cell is blank.
                                if (!req.getAcceptingUser().isEmpty()) {
                                    hb.getChildren().add(lbl);
                                    lbl.setText(req.getApprovingUser());
                                    setGraphic(hb);
                                } else {
                                    setGraphic(null);
                                }
                            }
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };
        // The approve factory goes on colApproveUser, so that column's bound approvingUser value
        // is replaced by buttons or a label.
        colApproveUser.setCellFactory(cellFactoryApprove);
        // The first load starts inside the constructor, so the table fills in asynchronously after
        // the screen is built.
        loadRequests();
    }

    /**
     * Stays false until a successful load parses UserCanApprove; both cell factories read it to
     * decide whether to show action buttons.
     */
    boolean UserCanApprove = false;

    /**
     * Posts the request, with its status already changed by yes(), to RRequest/ApproveRequests on
     * a background Service; on a non-success reply or an exception it restores the earlier status
     * and approving user.
     */
    void Accept(Request request) {
        // yes() has already overwritten the row's status, so the earlier value comes from
        // statusBeforeDecision; both saved values are put back if the post fails.
        String previousStatus = statusBeforeDecision;
        String previousUser = request.getApprovingUser();

        // The current user is written into the Request before the body is built, so the posted
        // ApprovingUser is this user.
        request.setApprovingUser(currentUser.getUserName()
        );

        JFXProgressBar progressIndicator = new JFXProgressBar();
        // A negative progress value puts the bar in indeterminate mode while the call runs.
        progressIndicator.setProgress(-1);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER
        );
        progressContainer = box;

        stackPane.getChildren()
                .add(box);

        // The Task runs off the JavaFX thread, so every change to the table, the stack pane or the
        // notifications is wrapped in Platform.runLater.
        Service s = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {

                            // The path is appended directly, so the base URL must end with a
                            // slash; a base ending in "api/" gives "api/RRequest/ApproveRequests".
                            String url = santa.syncSetting.getBEURL();
                            url += "RRequest/ApproveRequests";

                            // The body is a JSON array that holds this one request object.
                            JSONArray jSONArray = new JSONArray();
                            JSONObject job = new JSONObject();
                            job.put("Code", request.getCode());
                            job.put("Reason", request.getReason());
                            // Status carries APPROVED or DECLINED as set by yes(); the backend is
                            // told the decision only through this field.
                            job.put("Status", request.getStatus());
                            job.put("Reason", request.getReason());
                            job.put("StoreCode", request.getFromStoreCode());

                            job.put("DocEntry", request.getDocEntry());

                            // ApprovalDate, LastUpdatedDate and RequestDate are all stamped with
                            // the current local time as "yyyy-MM-dd HH:mm:ss", without the 'T'
                            // separator that loadRequests parses.
                            job.put("ApprovalDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                            job.put("ReleaseComment", request.getReleaseComment());
                            job.put("ReleasingUser", request.getReleasingUser());
                            job.put("ApprovalComment", request.getApprovalComment());

                            job.put("AcceptComment", request.getAcceptedComment());

                            job.put("AcceptingUser", request.getAcceptingUser());
                            job.put("ApprovingUser", request.getApprovingUser());
                            job.put("RequestType", request.getRequestType());

                            job.put("OriginatingUser", request.getoriginatedUser());
                            job.put("DestinationStore", request.getToStoreCode());
                            job.put("LastUpdatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                            job.put("RequestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                            JSONArray jab = new JSONArray();
                            JSONObject joItem;
                            // Each item is sent with its requested, released, approved and
                            // accepted quantities; Serials is always an empty array, even for
                            // items that were loaded with serials.
                            for (com.sylator.santa.RequestItem requestItem : request.getItems()) {
                                joItem = new JSONObject();
                                joItem.put("RequestCode", request.getCode());
                                joItem.put("Quantity", requestItem.getQuantity());

                                joItem.put("DestinationStore", request.getToStoreCode());

                                joItem.put("ReleasedQty", requestItem.getReleasedQuantity());
                                joItem.put("ApprovedQty", requestItem.getApprovedQty());
                                joItem.put("AcceptedQty", requestItem.getAcceptedQty());
                                joItem.put("ItemCode", requestItem.getItemCode());
                                joItem.put("ItemName", requestItem.getItemName());
                                joItem.put("Code", requestItem.getCode());

                                joItem.put("Serials", new JSONArray());

                                jab.put(joItem);
                            }

                            job.put("RequestItems", jab);

                            jSONArray.put(job);

                            HttpPost httpPost = new HttpPost(url);
                            // Connect time comes from santa.connectionTimeOut, while both the
                            // socket timeout and the wait for a pooled connection use
                            // santa.socketTimeOut.
                            RequestConfig defaultRequestConfig = RequestConfig.custom().setConnectTimeout(santa.connectionTimeOut)
                                    .setSocketTimeout(santa.socketTimeOut)
                                    .setConnectionRequestTimeout(santa.socketTimeOut).build();

                            // try-with-resources closes the client and the response on both
                            // success and failure.
                            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build()) {

                            // The text is encoded as UTF-8. The explicit Content-type header set
                            // below is the one sent.
                            httpPost.setEntity(new StringEntity(jSONArray.toString(), "UTF-8"));
                            httpPost.setHeader("Content-type", "application/json");
                            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {

                            // Only 200 and 204 count as success; any other status reads the
                            // response body and shows it as the error text.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                // The error body is read with the platform default charset, line
                                // by line, and each line gets a trailing newline.
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();

                                String output;
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                // Puts the pre-decision status and approving user back, then
                                // refreshes the table so the row shows Approve and Decline again.
                                Platform.runLater(() -> {
                                    request.setStatus(previousStatus);
                                    request.setApprovingUser(previousUser);
                                    tbRequest.refresh();
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, AdminTransfer.this);

                                });

                            } else {

                                // On success the row keeps its new status, so the refresh redraws
                                // the row and the status check no longer sees PENDING; the buttons
                                // give way to the label or a blank cell.
                                Platform.runLater(() -> {
                                    tbRequest.refresh();
                                    stackPane.getChildren().remove(box);
                                    String destntStoreName = request.getRequestType().equals(RequestType.Inbound) ? request.getFromStoreName() : request.getFromStoreName();
                                    mainPage.showNotification(NotificationType.Success, "Operation successful", AdminTransfer.this);

                                });

                            }
                            }
                            }

                        } catch (Exception ex) {
                            // Connection errors, timeouts and JSON errors get the same rollback;
                            // the notification text is the exception message, which may be null.
                            Platform.runLater(() -> {
                                request.setStatus(previousStatus);
                                request.setApprovingUser(previousUser);
                                tbRequest.refresh();
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), AdminTransfer.this);
                            });

                        }

                        return null;
                    }
                };
            }
        };

        // The bar follows the Service's progress, which stays indeterminate because the task never
        // reports any.
        progressIndicator.progressProperty()
                .bind(s.progressProperty());
        s.start();

    }

    /**
     * Fetches the requests that the current user may approve and replaces the table contents with
     * them; the reply is an object with UserCanApprove and a Requests array.
     */
    void loadRequests() {
        // The table is emptied before the fetch starts, so it stays empty if the call fails or
        // returns no requests.
        tbRequest.getItems().clear();
        String url = santa.syncSetting.getBEURL() + "RRequest/GetRequestsToApprove";
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);

        Service s = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {

                        try {
                            HttpGet httpGet = new HttpGet(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom().setConnectTimeout(santa.connectionTimeOut)
                                    .setSocketTimeout(santa.socketTimeOut)
                                    .setConnectionRequestTimeout(santa.socketTimeOut).build();
                            List<NameValuePair> listParam = new ArrayList<>();
                            // The current user's name goes in the query string as approvingUser,
                            // and URIBuilder encodes it.
                            listParam.add(new BasicNameValuePair("approvingUser", currentUser.getUserName()));

                            URI uri = new URIBuilder(httpGet.getURI()).addParameters(listParam).build();
                            httpGet.setURI(uri);
                            httpGet.setHeader("Content-type", "application/json");

                            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                                    CloseableHttpResponse response = httpClient.execute(httpGet)) {
                            String fullError;
                            // Same success rule as Accept: 200 or 204 go on to parsing, and
                            // anything else shows the raw body as an error.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();

                                String output;

                                while ((output = br.readLine()) != null) {

                                    System.out.println(output);

                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                fullError = stringBuilder.toString();
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, AdminTransfer.this);

                                });

                            } else {
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));

                                StringBuilder stringBuilder = new StringBuilder();

                                String output;
                                System.out.println("Output from Server .... \n");
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();

                                httpClient.getConnectionManager().shutdown();
                                // An empty body, which a 204 may give, is not a valid JSON object,
                                // so this throws and the catch below shows the exception message.
                                JSONObject resultObj = new JSONObject(stringBuilder.toString());
                                // A missing or null UserCanApprove becomes false; it is set here,
                                // before the runLater below, so the rows drawn from this load use
                                // the new value.
                                UserCanApprove = resultObj.isNull("UserCanApprove") ? false : resultObj.getBoolean("UserCanApprove");
                                // A missing Requests key throws, and the whole load ends with an
                                // error notification.
                                JSONArray ra = resultObj.getJSONArray("Requests");
                                // An empty array only shows "No Transfer Found"; the table stays
                                // cleared from the start of the load.
                                if (ra.length() > 0) {
                                    List<Request> loaded = new ArrayList<>();
                                    for (int i = 0; i < ra.length(); i++) {
                                        JSONObject jSONObject = ra.getJSONObject(i);
                                        Request request = new Request(da);

                                        // org.json's isNull is true for both a missing key and a
                                        // JSON null, so absent text fields become "" and absent
                                        // numbers become 0.
                                        request.setCode(jSONObject.isNull("Code") ? "" : jSONObject.getString("Code"));

                                        request.setReason(jSONObject.isNull("Reason") ? "" : jSONObject.getString("Reason"));
                                        request.setStatus(jSONObject.isNull("Status") ? "" : jSONObject.getString("Status"));
                                        request.setFromStoreCode(jSONObject.isNull("StoreCode") ? "" : jSONObject.getString("StoreCode"));
                                        request.setRequestType(jSONObject.isNull("RequestType") ? "" : jSONObject.getString("RequestType"));
                                        request.setOriginatedUser(jSONObject.isNull("OriginatingUser") ? "" : jSONObject.getString("OriginatingUser"));
                                        request.setDocEntry(jSONObject.isNull("DocEntry") ? 0 : jSONObject.getInt("DocEntry"));

                                        // DateFormat.parse reads from the start of the text and
                                        // may leave trailing text unused, so a value with
                                        // fractional seconds after the seconds field still parses.
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        // DateAccepted, ApprovalDate, ReleaseDate and ReturnDate
                                        // are left unset when absent or null. The other dates are
                                        // read with getString and no isNull guard; an absent or
                                        // null one throws, which ends the whole load and shows the
                                        // exception message.
                                        Date dt;
                                        if (!jSONObject.isNull("DateAccepted")) {
                                            dt = df.parse(jSONObject.getString("DateAccepted"));
                                            // Some dates are stored as java.sql.Date and others as
                                            // java.util.Date; both keep the same millisecond value
                                            // from the parsed Date.
                                            request.setDateAccept(new java.sql.Date(dt.getTime()));
                                        }

                                        dt = df.parse(jSONObject.getString("LastUpdatedDate"));

                                        request.setLastUpdatedDate(new java.sql.Date(dt.getTime()));

                                        if (!jSONObject.isNull("ApprovalDate")) {
                                            dt = df.parse(jSONObject.getString("ApprovalDate"));
                                            request.approvalDateProperty().set(new java.util.Date(dt.getTime()));
                                        }
                                        if (!jSONObject.isNull("ReleaseDate")) {
                                            dt = df.parse(jSONObject.getString("ReleaseDate"));
                                            request.releaseDateProperty().set(new java.util.Date(dt.getTime()));
                                        }
                                        dt = df.parse(jSONObject.getString("RequestDate"));
                                        request.requestDateProperty().set(new java.sql.Date(dt.getTime()));
                                        if (!jSONObject.isNull("ReturnDate")) {
                                            dt = df.parse(jSONObject.getString("ReturnDate"));
                                            request.returnDateProperty().set(new java.util.Date(dt.getTime()));
                                        }
                                        request.setApprovingUser(jSONObject.isNull("ApprovingUser") ? "" : jSONObject.getString("ApprovingUser"));
                                        request.setReleasingUser(jSONObject.isNull("ReleasingUser") ? "" : jSONObject.getString("ReleasingUser"));
                                        request.setAcceptingUser(jSONObject.isNull("AcceptingUser") ? "" : jSONObject.getString("AcceptingUser"));

                                        request.setApprovalComment(jSONObject.isNull("ApprovalComment") ? "" : jSONObject.getString("ApprovalComment"));
                                        request.setReleaseComment(jSONObject.isNull("ReleaseComment") ? "" : jSONObject.getString("ReleaseComment"));
                                        request.setAcceptedComment(jSONObject.isNull("AcceptComment") ? "" : jSONObject.getString("AcceptComment"));
                                        request.setToStoreCode(jSONObject.isNull("DestinationStore") ? "" : jSONObject.getString("DestinationStore"));
                                        request.setReturningUser(jSONObject.isNull("ReturningUser") ? "" : jSONObject.getString("ReturningUser"));
                                        request.setReturningComment(jSONObject.isNull("ReturningComment") ? "" : jSONObject.getString("ReturningComment"));
                                        // Store names are matched by code against the list loaded
                                        // in the constructor; a code with no match gives an empty
                                        // name instead of an error.
                                        Store store = storeDataList.getOriginalList().stream().filter(v -> v.getCode().equals(request.getFromStoreCode())).findAny().orElse(null);

                                        request.setFromStoreName(store == null ? "" : store.getName());

                                        store = storeDataList.getOriginalList().stream().filter(v -> v.getCode().equals(request.getToStoreCode())).findAny().orElse(null);
                                        request.toStoreNameProperty().set(store == null ? "" : store.getName());

                                        JSONObject jsonItem;
                                        // Every request must carry a RequestItems array; a missing
                                        // one throws and discards the whole load.
                                        JSONArray requestArray = jSONObject.getJSONArray("RequestItems");

                                        for (int j = 0; j < requestArray.length(); j++) {
                                            jsonItem = requestArray.getJSONObject(j);
                                            com.sylator.santa.RequestItem requestItem = new com.sylator.santa.RequestItem(da);
                                            // The value set is the parent request's Code, but the
                                            // isNull test checks the item's own Code, so an item
                                            // without Code gets "" as its request code.
                                            requestItem.setRequestCode(jsonItem.isNull("Code") ? "" : jSONObject.getString("Code"));
                                            requestItem.setQuantity(jsonItem.isNull("Quantity") ? 0 : jsonItem.getInt("Quantity"));
                                            requestItem.setReason(jsonItem.isNull("Reason") ? "" : jsonItem.getString("Reason"));
                                            requestItem.setReleasedQuantity(jsonItem.isNull("ReleasedQty") ? 0 : jsonItem.getInt("ReleasedQty"));
                                            requestItem.setItemCode(jsonItem.isNull("ItemCode") ? "" : jsonItem.getString("ItemCode"));
                                            requestItem.setItemName(jsonItem.isNull("ItemName") ? "" : jsonItem.getString("ItemName"));
                                            requestItem.setOriginatedStore(jsonItem.isNull("OriginatingStore") ? "" : jsonItem.getString("OriginatingStore"));
                                            requestItem.setToStoreInitQty(jsonItem.isNull("DestinationStoreQty") ? 0 : jsonItem.getInt("DestinationStoreQty"));

                                            requestItem.setApprovedQty(jsonItem.isNull("ApprovedQty") ? 0 : jsonItem.getInt("ApprovedQty"));
                                            requestItem.setAcceptedQty(jsonItem.isNull("AcceptedQty") ? 0 : jsonItem.getInt("AcceptedQty"));
                                            requestItem.setReturnedQty(jsonItem.isNull("ReturnedQty") ? 0 : jsonItem.getInt("ReturnedQty"));
                                            // The item's own Code is stored separately from its
                                            // request code, and Accept later posts it back as the
                                            // item Code.
                                            requestItem.setCode(jsonItem.isNull("Code") ? "" : jsonItem.getString("Code"));
                                            JSONObject jsonSerial;
                                            // Every item must have a Serials array, even an empty
                                            // one; a missing one throws and ends the load.
                                            JSONArray jSONArray = jsonItem.getJSONArray("Serials");

                                            for (int k = 0; k < jSONArray.length(); k++) {
                                                jsonSerial = jSONArray.getJSONObject(k);
                                                RequestitemSerial requestitemSerial = new RequestitemSerial(da);
                                                requestitemSerial.setRequestItemCode(jsonSerial.isNull("RequestItemCode") ? "" : jsonSerial.getString("RequestItemCode"));
                                                requestitemSerial.setSerial(jsonSerial.isNull("Serial") ? "" : jsonSerial.getString("Serial"));
                                                requestitemSerial.setItemCode(jsonSerial.isNull("ItemCode") ? "" : jsonSerial.getString("ItemCode"));
                                                // A missing IsAccepted reads as false and a missing
                                                // SysSerial as 0.
                                                requestitemSerial.setIsAccepted(jsonSerial.isNull("IsAccepted") ? false : jsonSerial.getBoolean("IsAccepted"));

                                                requestitemSerial.setSysSerial(jsonSerial.isNull("SysSerial") ? 0 : jsonSerial.getInt("SysSerial"));

                                                requestItem.getSerials().add(requestitemSerial);
                                            }

                                            request.getItems().add(requestItem);
                                        }
                                        // The rows are collected on the background thread and
                                        // copied into the list only inside runLater.
                                        loaded.add(request);
                                    }
                                    // The collected rows replace the list contents in a single
                                    // setAll on the JavaFX thread, and the table is pointed at
                                    // that same list.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        requestDataList.getOriginalList().setAll(loaded);
                                        tbRequest.setItems(requestDataList.getOriginalList());

                                    });

                                } else {
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Information, "No Transfer Found", AdminTransfer.this);

                                    });

                                }

                            }
                            }
                        } catch (Exception e) {
                            // Any exception during fetch or parsing ends here; rows parsed before
                            // the failure are dropped, because the list of loaded rows is never
                            // handed over.
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), AdminTransfer.this);
                            });

                        }

                        return null;
                    }
                };
            }
        };
        // As in Accept, the bar stays indeterminate because the task never reports progress.
        progressIndicator.progressProperty().bind(s.progressProperty());
        s.start();
    }

    /**
     * Acts on the row and flag stored by the Approve or Decline handler; when no row has been
     * selected it does nothing.
     */
    @Override
    public void yes(){
        // The status is saved before it is overwritten, so a PENDING row set to APPROVED goes back
        // to PENDING if Accept's post fails.
        statusBeforeDecision = selectedRequestRow != null ? selectedRequestRow.getStatus() : null;
        if (selectedRequestRow != null && !isDeclineClicked) {
            selectedRequestRow.setStatus(RequestStatus.APPROVED.name());
            Accept(selectedRequestRow);
        }else if (selectedRequestRow != null && isDeclineClicked) {
            selectedRequestRow.setStatus(RequestStatus.DECLINED.name());
            Accept(selectedRequestRow);
        }
    }
}
