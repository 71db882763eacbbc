/*
 * Shows stock transfer requests fetched from a backend for a date range and store, or for a record
 * id typed into the search box, and lets an administrator approve or decline a request, open its
 * items and see its document history. Each load replaces requestDataList, and the status combo
 * builds filtered views of that list on the client without calling the backend again. yes()
 * records the selected row's current status and sets the new one before Accept posts the decision;
 * Accept restores the old status and approving user if the call fails. Network work runs in a
 * JavaFX Service or on a plain thread, and screen changes from those threads go through
 * Platform.runLater. The two GIT buttons fetch a report on a worker thread, turn the JSON into
 * Request objects and show them in a ReportPane dialog.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextArea;
import com.sylator.santa.IDBEntity;
import com.sylator.santa.Request;
import com.sylator.santa.RequestStatus;
import com.sylator.santa.RequestType;
import com.sylator.santa.RequestitemSerial;
import com.sylator.santa.Store;
import com.sylator.santa.TransferSAPDockHistory;
import com.sylator.santa.WebRequest;
import com.sylator.santa.list.RequestDataList;
import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.report.ReportType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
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
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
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

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The controls used right after the super call come from the FXML that the super call loads, so no
 * control here can be touched before it.
 */
public class AdminTransferView extends UIParent {

    @FXML
    JFXComboBox cmbReqType;

    @FXML
    JFXComboBox<Store> cmbStore;

    @FXML
    JFXDatePicker toDate;

    @FXML
    JFXDatePicker fromDate;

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
    private TableColumn colReportType;

    @FXML
    private TableColumn colDel;

    @FXML
    private TableColumn colView;

    @FXML
    private TableColumn colSn;

    @FXML
    JFXButton btnSearch;

    @FXML
    JFXButton btnGit;

    @FXML
    JFXButton btnGitOld;

    @FXML
    StackPane stackPane;

    @FXML
    JFXTextArea txASearch;

    @FXML
    VBox vbHistory;

    /**
     * Holds the overlay most recently added by Accept or loadRequests; generateGIT uses a local
     * box and does not set it.
     */
    VBox progressContainer;
    /**
     * Filled once in the constructor and read later by generateGIT to turn store codes into names.
     * Its first element is the synthetic "All" store.
     */
    StoreDataList storeDataList;
    /**
     * Unfiltered result of the last load; the status filter always starts from this list, so it
     * must be kept whole and never replaced by a filtered copy.
     */
    RequestDataList requestDataList = new RequestDataList(da);
    /**
     * Read by yes() to know which request the decision applies to; when it is null, yes() changes
     * nothing.
     */
    Request selectedRequestRow;
    /**
     * Chooses between the decline and approve paths in yes(); false means approve.
     */
    boolean isDeclineClicked = false;
    /**
     * Status the selected request had before yes() changed it; Accept puts it back if the call fails.
     */
    String statusBeforeDecision;

    /**
     * Runs on the JavaFX thread: it sets up columns, filter options and the store list, and wires
     * every button. The store list query runs synchronously here.
     */
    public AdminTransferView(Santa app) {
        super("AdminTransferView.fxml", app);
        this.santa = app;
        title = "Transfer View";
        // Both pickers start at today, so an immediate Search covers just the current day.
        fromDate.setValue(LocalDate.now());
        toDate.setValue(LocalDate.now());
        colSn.setCellValueFactory(new PropertyValueFactory<>("code"));
        colreqFrom.setCellValueFactory(new PropertyValueFactory<>("fromStoreName"));//from store name
        colStoreName.setCellValueFactory(new PropertyValueFactory<>("toStoreName"));//to store name
        colDate.setCellValueFactory(new PropertyValueFactory<>("requestDate"));
        colStatus.setCellValueFactory(new PropertyValueFactory<>("status"));
        colUser.setCellValueFactory(new PropertyValueFactory<>("originatedUser"));
        colReportType.setCellValueFactory(new PropertyValueFactory<>("requestType"));
        // The View cell never reads its item and gets the row's Request by index, so this property
        // name only gives the column a value factory.
        colView.setCellValueFactory(new PropertyValueFactory<>("DUMMY"));
        colDel.setCellValueFactory(new PropertyValueFactory<>("isDeleted"));
        // Options are "All", then each RequestStatus name in declaration order, then "Not
        // Deleted". For example, selecting index 0 always means "All", and the last index always
        // means "Not Deleted".
        ObservableList<String> options = FXCollections.observableArrayList();
        for (int i = 0; i < RequestStatus.values().length; i++) {
            options.add(RequestStatus.values()[i].name());
        }
        options.add(0, "All");
        options.add(options.size(), "Not Deleted");
        cmbReqType.setItems(options);
        cmbReqType.getSelectionModel().select(0);
        // Filters on the client from requestDataList rather than reloading. A status choice keeps
        // rows whose getStatus() equals that enum name exactly.
        cmbReqType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                if (newValue != null) {
                    ObservableList<Request> requestList = FXCollections.observableArrayList();
                    if (newValue.toString().equals("All")) {
                        // Shows the original list itself, not a copy, so a later setAll on it is
                        // visible in the table without setting items again.
                        tbRequest.setItems(requestDataList.getOriginalList());
                    } else if (newValue.toString().equals("Not Deleted")) {
                        // Builds a new list of rows whose isDeleted flag is false; later changes
                        // to the original list are not reflected until the filter is picked again.
                        requestList.addAll(requestDataList.getOriginalList().stream().filter(p -> !p.isDeleted).collect(Collectors.toList()));
                        tbRequest.setItems(requestList);
                    } else {
                        // With nothing loaded, a status choice leaves the table's current items
                        // untouched instead of showing an empty copy.
                        if (requestDataList.getOriginalList().size() > 0) {
                            requestList.addAll(requestDataList.getOriginalList().
                                    stream().
                                    filter(p -> p.getStatus().equals(newValue.toString())).collect(Collectors.toList()));
                            tbRequest.setItems(requestList);
                        }
                    }
                    // Forces the cell factories to redraw the badges for whatever list is now
                    // showing.
                    tbRequest.refresh();
                }
            }
        });
        storeDataList = new StoreDataList(da);
        // Loads every store row synchronously on the JavaFX thread during construction.
        storeDataList.selectAll("Select *from store", da.getEmptyParameterValues());
        // The synthetic "All" entry is matched later by its name, not its code. loadRequests sends
        // the literal "All" when this entry is chosen.
        storeDataList.getOriginalList().add(0, new Store("All", "001", "", "", "", da));
        cmbStore.setItems(storeDataList.getOriginalList());
        // Replaced by the second setOnAction further down, because setOnAction keeps only the last
        // handler. The store check there is the one that runs.
        btnSearch.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                loadRequests();
            }
        });
        // generateGIT blocks on HTTP, so it runs on its own thread. false asks for the current GIT
        // report and true asks for the old one.
        btnGit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                new Thread(() -> generateGIT(false)).start();
            }
        });
        btnGitOld.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                new Thread(() -> generateGIT(true)).start();
            }
        });
        // Draws the status as a coloured label and keeps the cell text empty. The label is created
        // once per cell and reused as the cell shows different rows.
        Callback<TableColumn<Request, String>, TableCell<Request, String>> cellFactory
                = new Callback<TableColumn<Request, String>, TableCell<Request, String>>() {
            @Override
            public TableCell call(final TableColumn param) {
                final TableCell<Request, String> cell = new TableCell<Request, String>() {

                    final Label lbl = new Label();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // Reads the row object by index rather than using the item, because
                            // the badge needs the whole Request, for example the approving user
                            // for its tooltip.
                            Request req = getTableView().getItems().get(getIndex());

                            // Cleared first because the label is reused, so a tooltip from an
                            // earlier APPROVED row does not stay on a row with a different status.
                            lbl.setTooltip(null);
                            if (req.getStatus().equals(RequestStatus.CANCELLED.name())) {
                                lbl.setStyle("-fx-background-color:lightcoral;"
                                        + "-fx-font-size: 12.0px;");
                            }
                            else if (req.getStatus().equals(RequestStatus.PENDING.name())) {
                                lbl.setStyle("-fx-background-color:#FC02DD;"
                                        + "-fx-font-size: 12.0px;");
                            } else if (req.getStatus().equals(RequestStatus.DECLINED.name())) {
                                lbl.setStyle("-fx-background-color:#FF0000;"
                                        + "-fx-font-size: 12.0px;");
                            } else if (req.getStatus().equals(RequestStatus.APPROVED.name())) {
                                lbl.setStyle("-fx-background-color:#34b962;"
                                        + "-fx-font-size: 12.0px;");
                                // Only APPROVED rows get a tooltip, and it shows who approved the
                                // request.
                                Tooltip tooltip = new Tooltip(req.getApprovingUser());
                                lbl.setTooltip(tooltip);
                            } else if (req.getStatus().equals(RequestStatus.COMPLETED.name())) {
                                lbl.setStyle("-fx-background-color:#CCFFFF;"
                                        + "-fx-font-size: 12.0px;");
                            } else if (req.getStatus().equals(RequestStatus.RELEASED.name())) {
                                lbl.setStyle("-fx-background-color:#0afff5;"
                                        + "-fx-font-size: 12.0px;");
                            } else if (req.getStatus().equals(RequestStatus.ACCEPTED.name())) {
                                lbl.setStyle("-fx-background-color:#B5C460;"
                                        + "-fx-font-size: 12.0px;");
                            }
                            // The label always shows the raw status string, whatever colour branch
                            // ran.
                            lbl.setText(req.getStatus());
                            lbl.setPadding(new Insets(0, 5, 0, 5));
                            setGraphic(lbl);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }

                    }
                };
                return cell;
            }

        };
        colStatus.setCellFactory(cellFactory);

        // Shows the deleted flag as a red YES or green NO badge with white text, taken from the
        // row's isDeleted field.
        Callback<TableColumn<Request, String>, TableCell<Request, String>> cellFactoryDel
                = new Callback<TableColumn<Request, String>, TableCell<Request, String>>() {
            @Override
            public TableCell call(final TableColumn<Request, String> param) {
                final TableCell<Request, String> cell = new TableCell<Request, String>() {

                    final Label lbl = new Label();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            Request req = getTableView().getItems().get(getIndex());
                            if (req.isDeleted) {
                                lbl.setStyle("-fx-background-color:#FF0000;"
                                        + "-fx-font-size: 11.0px;");
                                lbl.setText("YES");
                            } else {
                                lbl.setStyle("-fx-background-color:#00A86B;"
                                        + "-fx-font-size: 11.0px;");
                                lbl.setText("NO");
                            }
                            lbl.setTextFill(Color.web("#FFFFFF"));
                            lbl.setPadding(new Insets(0, 5, 0, 5));
                            setGraphic(lbl);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }

                    }
                };
                return cell;
            }

        };
        colDel.setCellFactory(cellFactoryDel);

        // Shows one View button per non-empty row. The handler is set again on each update so it
        // always points at the row the cell currently shows.
        Callback<TableColumn<Request, String>, TableCell<Request, String>> cellFactoryView
                = new Callback<TableColumn<Request, String>, TableCell<Request, String>>() {
            @Override
            public TableCell call(final TableColumn<Request, String> param) {
                final TableCell<Request, String> cell = new TableCell<Request, String>() {

                    final JFXButton btn = new JFXButton("View");

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            Request req = getTableView().getItems().get(getIndex());
                            btn.setStyle("-fx-background-color: #4FC4F6;");
                            // The dialog is non-modal and owned by the main stage. Each click
                            // builds a new RequestItem pane for that request.
                            btn.setOnAction(event -> {
                                Dialog dialog = new Dialog();
                                dialog.initStyle(StageStyle.UTILITY);
                                dialog.initOwner(santa.stage);
                                dialog.setTitle("Transfer Item(s)");
                                dialog.setResizable(true);
                                // Passes this view to the item pane so that pane can call back
                                // into this screen.
                                dialog.getDialogPane().setContent(new RequestItem(santa, req, AdminTransferView.this));
                                // Only a Cancel button is offered; any actions on the items live
                                // inside the RequestItem pane.
                                dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                                dialog.show();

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
        colView.setCellFactory(cellFactoryView);

        // The handler that actually runs: it refuses to search without a chosen store, because
        // loadRequests reads the selected store's name without a null check.
        btnSearch.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (cmbStore.getSelectionModel().getSelectedItem() != null) {
                    loadRequests();
                } else {
                    mainPage.showNotification(NotificationType.Error, "Please Select store", AdminTransferView.this);
                }
            }
        });
        // Rebuilds the history panel each time the selection changes, with one TransferDocHistory
        // node per document history entry. A null selection leaves the panel as it was.
        tbRequest.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Request>() {
            @Override
            public void changed(
                    ObservableValue<? extends Request> observable,
                    Request oldValue, Request newValue) {
                if (newValue != null) {
                    vbHistory.getChildren().clear();
                    for (TransferSAPDockHistory docHistory : newValue.getDocHistories()) {
                        vbHistory.getChildren().add(new TransferDocHistory(santa, docHistory));
                    }
                }
            }
        });
    }

    /**
     * Sends the request's current state to the backend as a decision. The caller must already have
     * set the new status and statusBeforeDecision, as yes() does. The Request object is changed in
     * place, and on an error response or exception its status and approving user are rolled back.
     */
    void Accept(Request request) {
        // Captured now because statusBeforeDecision is a shared field that a later yes() call
        // could overwrite before this task finishes.
        String previousStatus = statusBeforeDecision;
        String previousUser = request.getApprovingUser();
        // Set before the payload is built so the backend receives the current user as
        // ApprovingUser. previousUser allows the rollback.
        request.setApprovingUser(currentUser.getUserName());
        ProgressIndicator progressIndicator = new ProgressBar();
        progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        // The overlay sits in the StackPane above the table until the response or an error removes
        // it.
        progressContainer = box;
        stackPane.getChildren().add(box);
        Service service
                = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {
                            // Runs on the Service's worker thread. Everything in this try,
                            // including building the payload, falls back to the catch below on any
                            // exception.
                            String url = santa.syncSetting.getBEURL();
                            url = url + "RRequest/ApproveRequests";
                            // The endpoint receives a JSON array; here it always holds one request
                            // object.
                            JSONArray jSONArray = new JSONArray();
                            JSONObject job = new JSONObject();
                            job.put("Code", request.getCode());
                            job.put("Reason", request.getReason());
                            job.put("Status", request.getStatus());
                            job.put("Reason", request.getReason());
                            job.put("StoreCode", request.getFromStoreCode());
                            job.put("DocEntry", request.getDocEntry());
                            // ApprovalDate, LastUpdatedDate and RequestDate are all set to the
                            // local time at send, using the yyyy-MM-dd HH:mm:ss pattern.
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
                            // Each item carries its quantities and codes. Serials is sent as an
                            // empty array whatever serials the item holds.
                            JSONArray jab = new JSONArray();
                            for (com.sylator.santa.RequestItem requestItem : request.getItems()) {
                                JSONObject joItem = new JSONObject();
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
                            // Connect and socket timeouts come from Santa's static settings. A
                            // timeout throws and takes the rollback path in the catch.
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            httpPost.setEntity(new StringEntity(jSONArray.toString(), "UTF-8"));
                            httpPost.setHeader("Content-type", "application/json");
                            // try-with-resources closes both the response and the client,
                            // whichever branch runs.
                            try (CloseableHttpClient httpClient
                                    = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                                    CloseableHttpResponse response = httpClient.execute(httpPost)) {
                            // 200 and 204 count as success; any other status, for example 500,
                            // reads the body as the error text.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                // UI changes and the rollback run on the JavaFX thread. The table
                                // is refreshed so the badge goes back to the old status.
                                Platform.runLater(() -> {
                                    mainPage.showNotification(NotificationType.Error, fullError, AdminTransferView.this);
                                    request.setStatus(previousStatus);
                                    request.setApprovingUser(previousUser);
                                    tbRequest.refresh();
                                    stackPane.getChildren().remove(box);
                                });
                            } else {
                                // On success the already-changed status stays, and the refresh
                                // shows the new badge. The message includes the request code, the
                                // from-store name and the new status.
                                Platform.runLater(() -> {
                                    tbRequest.refresh();
                                    stackPane.getChildren().remove(box);
                                    String destntStoreName = request.getRequestType().equals(RequestType.Inbound) ? request.getFromStoreName() : request.getFromStoreName();
                                    mainPage.showNotification(NotificationType.Success, "Stock Transfer Request " + request.getCode() + " For " + destntStoreName + " has been " + request.getStatus(), AdminTransferView.this);
                                });
                            }
                            }
                        } catch (Exception ex) {
                            // Any exception, such as a timeout or a failed payload build, shows
                            // its message and rolls back the same way as an error response.
                            Platform.runLater(() -> {
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), AdminTransferView.this);
                                request.setStatus(previousStatus);
                                request.setApprovingUser(previousUser);
                                tbRequest.refresh();
                                stackPane.getChildren().remove(box);
                            });
                        }
                        return null;
                    }
                };
            }
        };
        // Binding after the indeterminate setting ties the bar to the Service's progress value
        // from then on.
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();
    }

    /**
     * Clears the table and history at once, then fetches on a Service thread through SyncData, and
     * on success replaces requestDataList with the result. The chosen store must be non-null; the
     * Search handler checks this before calling.
     */
    void loadRequests() {
        // Clears whichever list the table currently shows, which may be the original list or a
        // filtered copy.
        tbRequest.getItems().clear();
        vbHistory.getChildren().clear();
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        Service service
                = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        // Sends the literal "All" for the synthetic entry and the store code for
                        // any other entry. A null selection would throw here, and setOnFailed
                        // would then report it.
                        String store = cmbStore.getSelectionModel().getSelectedItem().
                                getName().equals("All") ? "All" : cmbStore.getSelectionModel().getSelectedItem().getCode();
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The range covers whole days: the start is midnight of fromDate and the
                        // end is 23:59:59 of toDate. For example, the same day in both pickers
                        // gives 00:00:00 to 23:59:59 of that day, in the system time zone.
                        LocalDateTime Strtdatetime = LocalDate.of(fromDate.getValue().getYear(), fromDate.getValue().getMonth().getValue(), fromDate.getValue().getDayOfMonth()).atTime(0, 0, 0);
                        LocalDateTime Enddatetime = LocalDate.of(toDate.getValue().getYear(), toDate.getValue().getMonth().getValue(), toDate.getValue().getDayOfMonth()).atTime(23, 59, 59);
                        // Date.from gives a java.util.Date, and the pattern prints the full time,
                        // so the end value keeps 23:59:59.
                        String fromDt = format.format(java.sql.Date.from(Strtdatetime.atZone(ZoneId.systemDefault()).toInstant()));
                        String toDt = format.format(java.sql.Date.from(Enddatetime.atZone(ZoneId.systemDefault()).toInstant()));
                        // Path form: base, then start, end and store, each separated by a slash,
                        // with the store being either "All" or a store code.
                        String url = WebRequest.GET_TRANSFERS_WITH_DATE + "/" + fromDt + "/" + toDt + "/" + store;
                        // A non-empty search box replaces the whole date and store query with a
                        // lookup by record id. The id is sent as a JSON condition of the form
                        // {"recId": text}, and the dates and store are ignored.
                        if (!txASearch.getText().isEmpty()) {
                            JSONObject param = new JSONObject().put("recId", txASearch.getText());
                            url = WebRequest.GET_TRANSFERS + "?condition=" + param.toString();
                        }
                        SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                        // The true flag and the callback's thread come from SyncData. The empty
                        // branch below wraps its UI work in runLater and the other branches do
                        // not.
                        syncData.getRequest(santa.syncSetting, url, true, new IDBEntity<Request>() {
                            @Override
                            public void onSuccess(ObservableList<Request> data) {
                                // An empty result clears the stored list. Because the table was
                                // cleared at the start, the screen ends up empty and shows a "No
                                // Request Found" notice.
                                if (data.isEmpty()) {
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        requestDataList.getOriginalList().clear();
                                        mainPage.showNotification(NotificationType.Information, "No Request Found", AdminTransferView.this);
                                    });
                                } else {
                                    stackPane.getChildren().remove(box);
                                    vbHistory.getChildren().clear();
                                    // setAll keeps the same list instance, so the "All" filter
                                    // view and any other holder of the original list see the new
                                    // rows.
                                    requestDataList.getOriginalList().setAll(data);
                                    tbRequest.setItems(requestDataList.getOriginalList());
                                    tbRequest.refresh();
                                    // Resets the status filter to "All". If "All" was already
                                    // selected the listener does not fire, which is why the items
                                    // are set directly just above.
                                    cmbReqType.getSelectionModel().select(0);
                                    // Clearing the box makes the next Search use the date and
                                    // store query again instead of the record id.
                                    txASearch.clear();
                                }
                            }

                            @Override
                            public void onError(String data) {
                                stackPane.getChildren().remove(box);
                                // A "Read timed out" message is replaced with a general retry
                                // message; any other error text is shown as received.
                                mainPage.showNotification(NotificationType.Error,
                                        data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, AdminTransferView.this);
                            }

                            @Override
                            public void onTimeOut(String data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", AdminTransferView.this);
                            }
                        });
                        return null;
                    }
                };
            }
        };
        progressIndicator.progressProperty().bind(service.progressProperty());
        // Covers exceptions thrown inside call() itself, for example the null store case, as
        // opposed to errors SyncData reports through the callback.
        service.setOnFailed(failEvent -> {
            stackPane.getChildren().remove(box);
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), AdminTransferView.this);
        });
        service.start();
    }
    boolean UserCanApprove = false;
    /**
     * Written by each generateGIT call just before its GET. Two threads started close together
     * share this one field.
     */
    String url;

    /**
     * Runs on a plain thread started by a GIT button, so every UI change is posted with
     * Platform.runLater. Those runnables run in the order they are posted, so the overlay is added
     * before the finally block removes it.
     */
    void generateGIT(boolean old) {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        // old chooses the endpoint: false fetches GetGITReport and true fetches GetOldGITReport
        // from the configured base URL.
        if (!old) {
            url = santa.syncSetting.getBEURL() + "RRequest/GetGITReport";
        } else {
            url = santa.syncSetting.getBEURL() + "RRequest/GetOldGITReport";
        }
        progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        Platform.runLater(() -> stackPane.getChildren().add(box));
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            HttpGet httpGet = new HttpGet(url);
            RequestConfig defaultRequestConfig = RequestConfig.custom().
                    setConnectTimeout(Santa.connectionTimeOut).
                    setSocketTimeout(Santa.socketTimeOut).
                    setConnectionRequestTimeout(Santa.socketTimeOut).
                    build();
            httpGet.setHeader("Content-type", "application/json");
            httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
            response = httpClient.execute(httpGet);

            // Any status other than 200 or 204 shows the response body as the error, and no report
            // opens.
            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                String output;
                StringBuilder stringBuilder = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                String fullError = stringBuilder.toString();
                Platform.runLater(() -> {
                    mainPage.showNotification(NotificationType.Error, fullError, this);
                });
            } else {
                // A response without an entity is read as "[]", so for example a 204 with no body
                // goes to the "No GIT Pending Found" branch.
                BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                String output;
                StringBuilder stringBuilder = new StringBuilder();
                System.out.println("Output from Server .... \n");
                while ((output = br.readLine()) != null) {
                    System.out.println(output);
                    stringBuilder.append(output + "\n");
                }
                br.close();
                // Releases the client's connections once the body has been read; the finally block
                // closes the client quietly again.
                httpClient.getConnectionManager().shutdown();
                // A body that is not a JSON array throws here and ends in the general catch with
                // an error notification.
                JSONArray ra = new JSONArray(stringBuilder.toString());
                if (ra.length() > 0) {
                    System.out.println(ra);
                    RequestDataList requestDataListGIT = new RequestDataList(da);
                    for (int i = 0; i < ra.length(); i++) {
                        JSONObject jSONObject = ra.getJSONObject(i);
                        Request request = new Request(da);
                        // Text fields that are null in the JSON become empty strings; numbers fall
                        // back to 0 and booleans to false.
                        request.setCode(jSONObject.isNull("Code") ? "" : jSONObject.getString("Code"));
                        request.setReason(jSONObject.isNull("Reason") ? "" : jSONObject.getString("Reason"));
                        request.setStatus(jSONObject.isNull("Status") ? "" : jSONObject.getString("Status"));
                        request.setFromStoreCode(jSONObject.isNull("StoreCode") ? "" : jSONObject.getString("StoreCode"));
                        request.setRequestType(jSONObject.isNull("RequestType") ? "" : jSONObject.getString("RequestType"));
                        request.setOriginatedUser(jSONObject.isNull("OriginatingUser") ? "" : jSONObject.getString("OriginatingUser"));
                        request.isDeleted = jSONObject.isNull("Deleted") ? false : jSONObject.getBoolean("Deleted");
                        request.setDocEntry(jSONObject.isNull("DocEntry") ? 0 : jSONObject.getInt("DocEntry"));
                        // Dates must look like yyyy-MM-dd'T'HH:mm:ss and are read in the system
                        // time zone. parse ignores text after the seconds, such as fractional
                        // seconds. These six fields have no null check, so a missing key or text
                        // that does not parse throws, and the catch shows that message and opens
                        // no report.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        Date dt = df.parse(jSONObject.getString("DateAccepted"));
                        request.setDateAccept(new java.sql.Date(dt.getTime()));
                        dt = df.parse(jSONObject.getString("LastUpdatedDate"));
                        request.setLastUpdatedDate(new java.sql.Date(dt.getTime()));
                        dt = df.parse(jSONObject.getString("ApprovalDate"));
                        request.approvalDateProperty().set(new java.sql.Date(dt.getTime()));
                        dt = df.parse(jSONObject.getString("ReleaseDate"));
                        request.releaseDateProperty().set(new java.sql.Date(dt.getTime()));
                        dt = df.parse(jSONObject.getString("RequestDate"));
                        request.requestDateProperty().set(new java.sql.Date(dt.getTime()));
                        dt = df.parse(jSONObject.getString("ReturnDate"));
                        request.returnDateProperty().set(new java.sql.Date(dt.getTime()));
                        request.setApprovingUser(jSONObject.isNull("ApprovingUser") ? "" : jSONObject.getString("ApprovingUser"));
                        request.setReleasingUser(jSONObject.isNull("ReleasingUser") ? "" : jSONObject.getString("ReleasingUser"));
                        request.setAcceptingUser(jSONObject.isNull("AcceptingUser") ? "" : jSONObject.getString("AcceptingUser"));
                        request.setApprovalComment(jSONObject.isNull("ApprovalComment") ? "" : jSONObject.getString("ApprovalComment"));
                        request.setReleaseComment(jSONObject.isNull("ReleaseComment") ? "" : jSONObject.getString("ReleaseComment"));
                        request.setAcceptedComment(jSONObject.isNull("AcceptComment") ? "" : jSONObject.getString("AcceptComment"));
                        request.setToStoreCode(jSONObject.isNull("DestinationStore") ? "" : jSONObject.getString("DestinationStore"));
                        request.setReturningUser(jSONObject.isNull("ReturningUser") ? "" : jSONObject.getString("ReturningUser"));
                        request.setReturningComment(jSONObject.isNull("ReturningComment") ? "" : jSONObject.getString("ReturningComment"));
                        // Looks up the store name from the list loaded in the constructor; when no
                        // store has that code, the fallback below applies.
                        Store StoreFrom = storeDataList.getOriginalList().stream()
                                .filter(v -> v.getCode().equals(request.getFromStoreCode()))
                                .findAny()
                                .orElse(null);
                        // Example: an unknown code "01" gives "Main Ware House", and any other
                        // unknown code gives an empty name. If a loaded store has code "01", its
                        // own name is used.
                        request.setFromStoreName(StoreFrom == null ? request.getFromStoreCode().equals("01") ? "Main Ware House" : "" : StoreFrom.getName());
                        Store StoreTo = storeDataList.getOriginalList().stream()
                                .filter(v -> v.getCode().equals(request.getToStoreCode()))
                                .findAny()
                                .orElse(null);
                        request.toStoreNameProperty().set(StoreTo == null ? request.getToStoreCode().equals("01") ? "Main Ware House" : "" : StoreTo.getName());
                        // RequestItems and each item's Serials are read without null checks, so a
                        // missing array fails the whole report the same way a bad date does.
                        JSONArray requestArray = jSONObject.getJSONArray("RequestItems");
                        for (int j = 0; j < requestArray.length(); j++) {
                            JSONObject jsono = requestArray.getJSONObject(j);
                            com.sylator.santa.RequestItem requestItem = new com.sylator.santa.RequestItem(da);
                            requestItem.setRequestCode(jsono.isNull("Code") ? "" : jSONObject.getString("Code"));
                            requestItem.setQuantity(jsono.isNull("Quantity") ? 0 : jsono.getInt("Quantity"));
                            requestItem.setReason(jsono.isNull("Reason") ? "" : jsono.getString("Reason"));
                            requestItem.setReleasedQuantity(jsono.isNull("ReleasedQty") ? 0 : jsono.getInt("ReleasedQty"));
                            requestItem.setItemCode(jsono.isNull("ItemCode") ? "" : jsono.getString("ItemCode"));
                            requestItem.setItemName(jsono.isNull("ItemName") ? "" : jsono.getString("ItemName"));
                            requestItem.setOriginatedStore(jsono.isNull("OriginatingStore") ? "" : jsono.getString("OriginatingStore"));
                            requestItem.setToStoreInitQty(jsono.isNull("DestinationStoreQty") ? 0 : jsono.getInt("DestinationStoreQty"));
                            requestItem.setApprovedQty(jsono.isNull("ApprovedQty") ? 0 : jsono.getInt("ApprovedQty"));
                            requestItem.setAcceptedQty(jsono.isNull("AcceptedQty") ? 0 : jsono.getInt("AcceptedQty"));
                            requestItem.setReturnedQty(jsono.isNull("ReturnedQty") ? 0 : jsono.getInt("ReturnedQty"));
                            requestItem.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                            JSONArray jSONArray = jsono.getJSONArray("Serials");
                            for (int k = 0; k < jSONArray.length(); k++) {
                                JSONObject jsono1 = jSONArray.getJSONObject(k);
                                RequestitemSerial requestitemSerial = new RequestitemSerial(da);
                                requestitemSerial.setRequestItemCode(jsono1.isNull("RequestItemCode") ? "" : jsono1.getString("RequestItemCode"));
                                requestitemSerial.setSerial(jsono1.isNull("Serial") ? "" : jsono1.getString("Serial"));
                                requestitemSerial.setItemCode(jsono1.isNull("ItemCode") ? "" : jsono1.getString("ItemCode"));
                                requestitemSerial.setIsAccepted(jsono1.isNull("IsAccepted") ? false : jsono1.getBoolean("IsAccepted"));
                                requestitemSerial.setSysSerial(jsono1.isNull("SysSerial") ? 0 : jsono1.getInt("SysSerial"));
                                requestItem.getSerials().add(requestitemSerial);
                            }
                            request.getItems().add(requestItem);
                        }
                        // Requests are collected in response order in a new list separate from
                        // requestDataList, so the table on screen is not affected.
                        requestDataListGIT.getOriginalList().add(request);
                    }
                    // The dialog must be built on the JavaFX thread. A failure while building it
                    // is only logged and no notification is shown.
                    Platform.runLater(() -> {
                        JFXDialog dialog;
                        try {
                            dialog = new JFXDialog();
                            // The dialog opens inside this view's StackPane, above the table.
                            dialog.setDialogContainer(stackPane);
                            dialog.setContent(new ReportPane(santa, ReportType.GIT, dialog, requestDataListGIT.getOriginalList()));
                            dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                            // Clicking the overlay does not close the dialog, so it closes only
                            // through its content.
                            dialog.setOverlayClose(false);
                            dialog.show();
                        } catch (Exception ex) {
                            Logger.getLogger(AdminTransferView.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    });
                } else {
                    // Reached when the array is empty, including the "[]" used for a missing
                    // entity.
                    Platform.runLater(() -> {
                        mainPage.showNotification(NotificationType.Information, "No GIT Pending Found", this);
                    });
                }
            }
        } catch (Exception e) {
            // Network, JSON and date parsing errors all end here, and only the exception message
            // is shown.
            Platform.runLater(() -> {
                mainPage.showNotification(NotificationType.Error, e.getMessage(), this);
            });
        } finally {
            // Runs after either outcome so the progress overlay never stays on screen. The two
            // closeQuietly calls do not throw even when the client or response was never created.
            Platform.runLater(() -> stackPane.getChildren().remove(box));
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpClient);
        }
    }

    /**
     * The selected row's status is recorded before it is changed, so Accept can put it back if the
     * backend call fails. isDeclineClicked chooses DECLINED over APPROVED, and both outcomes go
     * through the same Accept call. With no selected row, nothing is sent and statusBeforeDecision
     * becomes null.
     */
    @Override
    public void yes() {
        statusBeforeDecision = selectedRequestRow != null ? selectedRequestRow.getStatus() : null;
        if (selectedRequestRow != null && !isDeclineClicked) {
            selectedRequestRow.setStatus(RequestStatus.APPROVED.name());
            Accept(selectedRequestRow);
        } else if (selectedRequestRow != null && isDeclineClicked) {
            selectedRequestRow.setStatus(RequestStatus.DECLINED.name());
            Accept(selectedRequestRow);
        }
    }
}
