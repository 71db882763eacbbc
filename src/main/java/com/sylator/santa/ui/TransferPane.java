/*
 * Shows the current store's transfer requests as cards in a flow pane and runs the server actions
 * on them: release, accept, return, delete, resend mail and reload. The loaded requests live in
 * requestItemDataList. loadRequests refills it from the date pickers and the store code, moves any
 * searched or held request to the front, and then rebuilds the cards through setRequestControl and
 * the status counts through labelStatus. Every server action follows one pattern: it adds an
 * indeterminate progress overlay to stackPane, runs the call in a JavaFX Service task, and in the
 * callbacks removes that overlay and shows a notification. Release, accept and return update the
 * request and its items from the reply and store them through fresh one-off data lists before
 * refreshing the view.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.IDBEntity;
import com.sylator.santa.IWebCallBack;
import com.sylator.santa.Request;
import com.sylator.santa.RequestStatus;
import com.sylator.santa.RequestType;
import com.sylator.santa.RequestTypeEnum;
import com.sylator.santa.RequestitemSerial;
import com.sylator.santa.Store;
import com.sylator.santa.UserType;
import com.sylator.santa.WebRequest;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.RequestDataList;
import com.sylator.santa.list.RequestItemDataList;
import com.sylator.santa.list.StoreDataList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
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
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

public class TransferPane extends UIParent {

    /**
     * Read by the autocompletion binding, by the search button and, on the background thread, by
     * search(), which sends its trimmed text as the request code; search() clears it after a
     * successful fetch.
     */
    @FXML
    private TextField searchBox;
    /**
     * Raw-typed combo that holds the name of every RequestType constant in declaration order, with
     * the first one selected at start. Its listener filters the loaded cards by type without
     * querying again.
     */
    @FXML
    JFXComboBox cmbReqType;
    /**
     * The six status icons get their images in the constructor by resource path, so each image
     * file must be on the classpath under the ui Images folder, or the Image constructor throws
     * IllegalArgumentException.
     */
    @FXML
    private ImageView imgPending;
    @FXML
    private ImageView imgClosed;
    @FXML
    private ImageView imgDecline;
    @FXML
    private ImageView imgCancelled;
    @FXML
    private ImageView imgRelease;
    @FXML
    private ImageView imgAccepted;
    /**
     * Count labels filled only by labelStatus. Their names do not all match the status they show:
     * lblGranted shows the APPROVED count and lblClose shows the COMPLETED count.
     */
    @FXML
    private Label lblPending;
    @FXML
    private Label lblClose;
    @FXML
    private Label lblDecline;
    @FXML
    private Label lblGranted;
    @FXML
    private Label lblRelease;
    @FXML
    private Label lblAccepted;
    /**
     * btnNew opens NewRequestPane, btnReload runs reloadUnsync, and btnSearch runs either search
     * or a plain reload; the first two also get white FontAwesome glyphs in the constructor.
     */
    @FXML
    JFXButton btnNew, btnReload, btnSearch;
    /**
     * Start and end of the date range passed to selectAllByDateWithNotCompleted. loadRequests
     * converts both with java.sql.Date.valueOf, which throws NullPointerException on a null
     * LocalDate, so both pickers must hold a value whenever requests load; the constructor sets
     * five days ago and today.
     */
    @FXML
    private JFXDatePicker from;
    @FXML
    private JFXDatePicker to;
    /**
     * Holds one TransferCard per shown request. setRequestControl and populateResult clear it
     * before adding cards, so an old listing and a new one are never mixed. Its wrap length is the
     * scene width, read once in the constructor.
     */
    @FXML
    private FlowPane fp;
    /**
     * Host for the progress overlays: each server action adds a VBox with an indeterminate bar
     * here, and its callbacks remove that same VBox, captured locally, when the call ends.
     */
    @FXML
    StackPane stackPane;
    /**
     * Release and Accept hide this button on success, so it has to be non-null before either of
     * them succeeds.
     */
    Button accptRelease;
    /**
     * Points at the overlay of the most recent action, and each action overwrites it. The
     * callbacks use their own captured box instead, so overlapping actions each remove only their
     * own overlay.
     */
    VBox progressContainer;
    /**
     * Despite its name, this is a RequestDataList of whole requests. It is the listing that
     * loadRequests fills and that the combo filter, the searchResult fallback,
     * setRequestControl(null), labelStatus and deleteRequest read or change.
     */
    RequestDataList requestItemDataList = new RequestDataList(da);
    /**
     * Holder checked by loadRequests: when it holds any request, its first entry is moved to the
     * front of the listing. Reload, search and the empty search button clear it first, so after
     * them nothing is moved to the front this way.
     */
    RequestDataList requestDataList = new RequestDataList(da);
    /**
     * Filled once in the constructor with every store row, using the SQL text shown there and an
     * empty parameter set.
     */
    StoreDataList storeDataList;

    /**
     * Request used by yes(), which hands it to Return. It must be set before yes() is called,
     * because Return dereferences it at once.
     */
    Request temp = null;
    /**
     * Last dialog opened by loadItems. resendMail closes it first, so loadItems must have run at
     * least once before resendMail, or resendMail throws NullPointerException.
     */
    Dialog dialog = null;
    /**
     * Code of a request to move to the top on the next loadRequests. loadRequests resets it to
     * empty after every run, so it affects one load only.
     */
    String searchRequest = "";

    public TransferPane(Santa app) {
        super("TransferPane.fxml", app);
        this.santa = app;
        this.title = "Transfer";
        // The default range covers the last five days up to today: when today is the 10th, the
        // range starts on the 5th.
        this.from.setValue(LocalDate.now().minusDays(5));
        this.to.setValue(LocalDate.now());

        btnNew.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS)
                .color(Color.WHITE).size(15));
        btnReload.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH)
                .color(Color.WHITE).size(15));
        imgPending.setImage(new Image(
                "/com/sylator/santa/ui/Images/pending.png"));
        imgClosed.setImage(new Image(
                "/com/sylator/santa/ui/Images/complete.png"));
        imgDecline.setImage(new Image(
                "/com/sylator/santa/ui/Images/decline.png"));
        imgCancelled.setImage(new Image(
                "/com/sylator/santa/ui/Images/approve.png"));
        imgRelease.setImage(new Image(
                "/com/sylator/santa/ui/Images/release.png"));
        imgAccepted.setImage(new Image(
                "/com/sylator/santa/ui/Images/accept.png"));
        storeDataList = new StoreDataList(da);
        storeDataList.selectAll("Select *from store", da.getEmptyParameterValues());
        // Adds one option per RequestType constant, using name(). The listener's string checks
        // against Inbound, Outbound and All therefore depend on those constant names; an All
        // option exists only if RequestType has a constant with that name.
        ObservableList<String> options = FXCollections.observableArrayList();
        for (int i = 0; i < RequestType.values().length; i++) {
            options.add(RequestType.values()[i].name());
        }
        Math.abs(Santa.SceneWidth.doubleValue());
        fp.setPrefWrapLength(Santa.SceneWidth);
        cmbReqType.setItems(options);
        // The first option is selected before the listener is added on the next statement. This
        // initial choice does not fire the listener, so it does not trigger a second load on top
        // of the one at the end of the constructor.
        cmbReqType.getSelectionModel().select(0);

        // Filters the loaded listing by the chosen type on the JavaFX thread. A null value, as
        // after populateResult clears the selection, does nothing. All clears the search box and
        // reloads from the date range. Any other value filters requestItemDataList in memory, but
        // only when it holds at least one request; otherwise the current cards stay.
        cmbReqType.getSelectionModel().selectedItemProperty()
                .addListener(new ChangeListener() {
                    @Override
                    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                        ObservableList<Request> requestList;
                        if (newValue != null) {
                            if (newValue.toString().equals("All")) {
                                searchBox.clear();
                                loadRequests();
                            } else if (requestItemDataList.getOriginalList().size() > 0) {
                                requestList = FXCollections.observableArrayList();
                                // Only Inbound gets its own filter; every other name except All
                                // falls through to the Outbound filter. Example: with three loaded
                                // requests of types Inbound, Outbound and Inbound, choosing
                                // Inbound shows two cards and any other type shows one.
                                if (newValue.toString().equals(RequestType.Inbound.name())) {
                                    requestList
                                            .addAll(requestItemDataList.getOriginalList()
                                                    .stream()
                                                    .filter(p -> p.getRequestType()
                                                            .equals(RequestType.Inbound.name()))
                                                    .collect(Collectors.toList()));
                                } else {
                                    requestList
                                            .addAll(requestItemDataList.getOriginalList()
                                                    .stream()
                                                    .filter(p -> p.getRequestType()
                                                            .equals(RequestType.Outbound.name()))
                                                    .collect(Collectors.toList()));
                                }

                                // The filtered list is passed in directly, so the combo filter
                                // leaves requestItemDataList unchanged and the labelStatus counts
                                // still cover the whole listing.
                                setRequestControl(requestList);
                            }
                        }
                    }
                });
        btnNew.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // Opens the new-request screen as a child; when it returns, backFromChild reloads
                // the listing.
                NewRequest();
            }
        });
        // The listing is loaded before the autocompletion binding is set up, so the fallback in
        // searchResult already has requests to offer from the first keystroke.
        loadRequests();
        AutoCompletionBinding<Request> autoCompletionBinding = TextFields.bindAutoCompletion(searchBox, suggestionRequest -> {
            // The suggestion callback runs for each change of the typed text and delegates to
            // searchResult, which queries through RequestDataList.searchRequest.
            List<Request> result = searchResult(suggestionRequest.getUserText());
            // Results longer than 25 are cut to their first 25 entries; 25 or fewer are shown
            // whole. A 30-entry result shows 25.
            return result.size() > 25 ? result.subList(0, 25) : result;
        });
        // Picking a suggestion replaces all cards with the single card of the chosen request and
        // clears the type combo.
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<Request>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<Request> event) {
                populateResult(event.getCompletion());
            }
        });

        // Width of the suggestion popup, in pixels.
        autoCompletionBinding.setPrefWidth(200);

        btnReload.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // Pulls the requests changed since the last transfer sync, then reloads the
                // listing.
                reloadUnsync();
            }
        });
        // Any non-empty text, even spaces alone, goes to search(), which trims it and fetches that
        // code from the server. An empty box clears the held request and reloads from the date
        // range, which undoes a single-card or filtered view.
        btnSearch.setOnAction((ActionEvent e) -> {
            if (!searchBox.getText().isEmpty()) {
                search();
            } else {
                requestDataList.getOriginalList().clear();
                loadRequests();
            }
        });
        if (!UserType.valueOf(mainPage.currentUser.getRoleDescription()).equals(UserType.Administrator)) {
        }
    }

    boolean isAcceptedQtyGreaterThanReleaseQty(Request req) {
        // True when at least one item not yet marked hasAccepted would have more accepted than
        // released, that is, its editable accepted quantity plus its already accepted quantity
        // exceeds its released quantity. Example: released 10, already accepted 6 and editable 5
        // give 11 > 10, so true; editable 4 gives 10, not greater, so false. Items with
        // hasAccepted set, and requests with no items, never make it true.
        if (req.getItems().stream().filter(c -> (c.editableAccptQtyProperty().get() + c.getAcceptedQty()) > c.getReleasedQuantity() && !c.hasAccepted).count() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Lists the requests whose code matches the search string, or all loaded
     * requests when none match
     *
     * @param searchString
     * @return matched requests based on the search string
     */
    public List<Request> searchResult(String searchString) {
        LinkedList<Request> searchResult = new LinkedList<>();
        // Null or empty input returns a new empty list without any lookup, so the binding shows no
        // suggestions.
        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        } else {
            try {
                // Candidates come from RequestDataList.searchRequest for the current user's store
                // code. Only those whose code contains the search text, ignoring case, are kept;
                // for example, ab keeps a request coded XAB12.
                List<Request> result = RequestDataList.searchRequest(searchString,
                        da, mainPage.currentUser.getParentCompany().getStoreCode())
                        .stream()
                        .filter((e) -> e.getCode().toLowerCase().contains(searchString.toLowerCase()))
                        .collect(Collectors.toList());
                // When no code matches, the whole loaded listing is offered instead, so the
                // suggestions are never empty while anything is loaded. Typing text that matches
                // nothing with 40 loaded requests yields 40 entries, which the provider then cuts
                // to 25.
                searchResult.addAll((result.isEmpty()) ? requestItemDataList.getOriginalList()
                        : result);
                // A subList over the full size is a view of the whole LinkedList, so every
                // collected request is returned.
                return searchResult.subList(0, (searchResult.size()));

            } catch (SQLException ex) {
                // When the SQLException is thrown, nothing has been added yet, so after logging
                // the method returns the still-empty list.
                Logger.getLogger(TransferPane.class.getName()).log(Level.SEVERE, null, ex);
            }
            return searchResult;
        }
    }

    /**
     * Adds search result to the Window Pane
     *
     * @param data
     */
    public void populateResult(Request data) {
        // Wraps the single chosen request in a list and rebuilds the pane with just its card.
        ObservableList<Request> lsit = FXCollections.observableArrayList();
        lsit.add(data);
        fp.getChildren().clear();
        lsit.forEach((reqs) -> {
            fp.getChildren().add(new TransferCard(reqs, this));
        });
        // Clearing the combo fires its listener with a null value, which the listener ignores, so
        // the single card stays on screen and no type shows as chosen.
        cmbReqType.getSelectionModel().clearSelection();
    }

    /**
     * Shows the given requests, or all loaded requests when null
     *
     * @param requestList
     */
    void setRequestControl(ObservableList<Request> requestList) {
        // Always clears fp first and builds fresh TransferCard objects, each given this pane. A
        // null list means the whole loaded listing; an empty list leaves the pane empty.
        fp.getChildren().clear();
        if (requestList != null) {
            requestList.forEach((reqs) -> {
                fp.getChildren().add(new TransferCard(reqs, this));
            });
        } else {
            requestItemDataList.getOriginalList().forEach((reqs) -> {
                fp.getChildren().add(new TransferCard(reqs, this));
            });
        }
    }

    public void resendMail(Request req) {
        // Closes the items dialog before starting, so the dialog from loadItems must exist.
        dialog.close();
        JFXProgressBar progressIndicator = new JFXProgressBar();
        // Progress -1 makes the bar indeterminate. The binding at the end keeps it tied to the
        // service, whose task never reports progress, so the bar keeps moving until the overlay is
        // removed.
        progressIndicator.setProgress(-1.0f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        // Records this overlay as the latest one; the callbacks below remove the locally captured
        // box, not this field.
        progressContainer = box;
        stackPane.getChildren().add(box);
        // The Service creates its Task on the JavaFX thread and runs call() on a background
        // thread, so the web request does not block the UI. The task returns null, and only the
        // web callbacks remove the overlay.
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        // The GET path is the mail endpoint constant plus a slash and the request
                        // code; for code T7 the path ends in /T7.
                        String url = WebRequest.SENDAPPROVAL_TRANSFERS_MAIL
                                + "/" + req.getCode();

                        new WebRequest(url, RequestTypeEnum.GET,
                                null, null, new IWebCallBack() {
                                    @Override
                                    public void onSuccess(String data) {
                                        // Each callback copies box into a local before handing its
                                        // work to Platform.runLater, where the overlay is removed
                                        // and the notification is shown on the JavaFX thread.
                                        VBox box1 = box;
                                        Platform.runLater(() -> {

                                            stackPane.getChildren().remove(box1);
                                            mainPage.showNotification(NotificationType.Success,
                                                    "Mail sent", TransferPane.this);

                                        });

                                    }

                                    @Override
                                    public void onError(String data) {
                                        VBox box1 = box;
                                        Platform.runLater(() -> {
                                            stackPane.getChildren().remove(box1);
                                            mainPage.showNotification(NotificationType.Error,
                                                    (data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data),
                                                    TransferPane.this);
                                        });

                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        VBox box1 = box;
                                        Platform.runLater(() -> {
                                            stackPane.getChildren().remove(box1);
                                            // A timeout always shows the retry message, whatever
                                            // data holds.
                                            mainPage.showNotification(NotificationType.Error,
                                                    "Unable to fulfil your request at the moment , Please try again",
                                                    TransferPane.this);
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
    }

    /**
     * Reload requests changed since the last sync from the server
     */
    void reloadUnsync() {
        // Sets up the same overlay as the other actions. Here a task that throws is handled by the
        // setOnFailed handler below.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {

                        SyncData syncData = new SyncData(santa, da,
                                santa.currentUser.getParentCompany());
                        // Reads every store again on the background thread to find the name of the
                        // current user's store. A store whose code equals the user's store code
                        // supplies the name; if none matches, the name stays empty.
                        StoreDataList stores = new StoreDataList(da);
                        stores.selectAll(da);
                        String myStoreName = "";
                        Store store = stores.getOriginalList().stream().filter(prdct
                                -> prdct.getCode().equals(currentUser.getParentCompany().getStoreCode())).findAny().orElse(null);
                        if (store != null) {
                            myStoreName = store.getName();
                            System.out.println(myStoreName);
                        }

                        // URL layout: endpoint / last transfer read time as yyyy-MM-dd HH:mm:ss /
                        // store code / store name. For store code S1 named Main the URL ends in
                        // /S1/Main; with no matching store it ends in /S1/. A null read time makes
                        // format throw, which fails the task and reaches setOnFailed.
                        String url = WebRequest.GET_LASTSYNC_TRANSFERS + "/"
                                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(santa.syncSetting.getTransferLastDateRead()) + "/"
                                + currentUser.getParentCompany().getStoreCode() + "/" + myStoreName;
                        // getRequest is called with the sync settings, the URL and true, and
                        // reports back through IDBEntity. An empty result only informs the user
                        // and leaves the listing as it is.
                        syncData.getRequest(santa.syncSetting, url, true, new IDBEntity<Request>() {

                            @Override
                            public void onSuccess(ObservableList<Request> data) {
                                if (data.isEmpty()) {
                                    VBox box1 = box;
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box1);
                                        mainPage.showNotification(NotificationType.Information,
                                                "No Request Found", TransferPane.this);
                                    });

                                } else {
                                    // In this branch the overlay removal, loadRequests and the
                                    // notification run inside the callback itself rather than
                                    // through Platform.runLater, so the branch needs getRequest to
                                    // call back on the JavaFX thread.
                                    try {
                                        stackPane.getChildren().remove(box);
                                        // Clearing the held request first means the reloaded
                                        // listing keeps its plain load order, apart from any
                                        // searchRequest move.
                                        requestDataList.getOriginalList().clear();
                                        loadRequests();
                                        mainPage.showNotification(NotificationType.Success,
                                                "Request reloaded successfully", TransferPane.this);
                                       
                                    } catch (Exception ex) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error,
                                                ex.getMessage(), TransferPane.this);
                                    }
                                }
                            }

                            @Override
                            public void onError(String data) {

                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error,
                                        (data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data),
                                        TransferPane.this);
                            }

                            @Override
                            public void onTimeOut(String data) {

                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error,
                                        "Unable to fulfil your request at the moment , Please try again",
                                        TransferPane.this);
                            }
                        });

                        return null;
                    }
                };
            }
        };

        progressIndicator.progressProperty().bind(service.progressProperty());
        // Runs on the JavaFX thread when call() throws, for example during the store lookup or the
        // date formatting. It removes the overlay and shows the exception's toString, which
        // includes its class name.
        service.setOnFailed(failEvent -> {
            stackPane.getChildren().remove(box);
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), TransferPane.this);
        });
        service.start();
    }

    /**
     * Reload specific request from the server
     *
     * @param request1
     */
    public void reloadRequest(Request request1) {
        // Fetches one request by its code through the same sync path as reloadUnsync, then
        // rebuilds the whole listing; only the code of request1 is used.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        SyncData syncData = new SyncData(santa, da,
                                santa.currentUser.getParentCompany());

                        // The condition is a JSON object with recId set to the code. For code T7
                        // the URL ends in ?condition={"recId":"T7"}, appended as it is, without
                        // URL encoding.
                        JSONObject param = new JSONObject().put("recId", request1.getCode());
                        String url = WebRequest.GET_TRANSFERS
                                + "?condition=" + param.toString();

                        syncData.getRequest(santa.syncSetting, url, true, new IDBEntity<Request>() {

                            @Override
                            public void onSuccess(ObservableList<Request> data) {
                                // An empty reply only informs the user; the listing is not
                                // reloaded.
                                if (data.isEmpty()) {
                                    VBox box1 = box;
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box1);
                                        mainPage.showNotification(NotificationType.Information,
                                                "No Request Found", TransferPane.this);
                                    });

                                } else {
                                    try {
                                        stackPane.getChildren().remove(box);
                                        requestDataList.getOriginalList().clear();
                                        loadRequests();
                                        mainPage.showNotification(NotificationType.Success,
                                                "Request reloaded successfully", TransferPane.this);
                                       
                                    } catch (Exception ex) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error,
                                                ex.getMessage(), TransferPane.this);
                                    }
                                }
                            }

                            @Override
                            public void onError(String data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error,
                                        (data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data),
                                        TransferPane.this);
                            }

                            @Override
                            public void onTimeOut(String data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error,
                                        "Unable to fulfil your request at the moment , Please try again",
                                        TransferPane.this);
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
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), TransferPane.this);
        });
        service.start();
    }

    /**
     * Fetch the request whose code is in the search box from the server
     */
    void search() {
        // Fetches the request whose code is typed in the search box, using the same sync call as
        // reloadRequest, and then reloads the listing.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        SyncData syncData = new SyncData(santa, da,
                                santa.currentUser.getParentCompany());

                        // searchBox is read here, on the background thread when the task runs, not
                        // when the button is pressed. Surrounding spaces are trimmed, so the typed
                        // text "  T7 " becomes T7.
                        JSONObject param = new JSONObject().put("recId", searchBox.getText().trim());
                        String url = WebRequest.GET_TRANSFERS
                                + "?condition=" + param.toString();

                        syncData.getRequest(santa.syncSetting, url, true, new IDBEntity<Request>() {

                            @Override
                            public void onSuccess(ObservableList<Request> data) {
                                if (data.isEmpty()) {
                                    VBox box1 = box;
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box1);
                                        mainPage.showNotification(NotificationType.Information,
                                                "No Request Found", TransferPane.this);
                                    });

                                } else {
                                    try {
                                        // The box is cleared only after a non-empty reply, so a
                                        // code that finds nothing stays in the box for correction.
                                        searchBox.clear();
                                        stackPane.getChildren().remove(box);
                                        requestDataList.getOriginalList().clear();
                                        loadRequests();
                                        mainPage.showNotification(NotificationType.Success,
                                                "Request reloaded successfully", TransferPane.this);
                                        
                                    } catch (Exception ex) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error,
                                                ex.getMessage(), TransferPane.this);
                                    }
                                }
                            }

                            @Override
                            public void onError(String data) {

                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error,
                                        (data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data),
                                        TransferPane.this);
                            }

                            @Override
                            public void onTimeOut(String data) {

                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error,
                                        "Unable to fulfil your request at the moment , Please try again",
                                        TransferPane.this);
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
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), TransferPane.this);
        });
        service.start();
    }

    /**
     * Delete request with status of Pending or Approved
     *
     * @param request
     */
    public void deleteRequest(Request request) {
        // Only PENDING and APPROVED requests can be deleted. Any other status, such as RELEASED or
        // COMPLETED, stops here with an error, before any overlay or server call.
        if (!request.getStatus().equals(RequestStatus.PENDING.name())
                && !request.getStatus().equals(RequestStatus.APPROVED.name())) {
            mainPage.showNotification(NotificationType.Error,
                    "Request cannot be deleted after Released", this);
            return;
        }
        // The releasing user and date are written onto the in-memory request before the delete
        // call, whether or not the call then succeeds.
        request.setReleasingUser(currentUser.getUserName());
        request.setReleaseDate(new Date());
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {

                        // Sends an HTTP DELETE to the relative path
                        // transferorder/deleteTransferorder/ followed by the request code, with no
                        // body.
                        new WebRequest("transferorder/deleteTransferorder/" + request.getCode(), RequestTypeEnum.DELETE,
                                null, null,
                                new IWebCallBack() {

                                    @Override
                                    public void onSuccess(String data) {
                                        try {

                                            VBox box1 = box;
                                            // All local changes for a successful delete run on the
                                            // JavaFX thread.
                                            Platform.runLater(() -> {
                                                try {
                                                    String rem = request.getCode();
                                                    RequestDataList requestDataList1 = new RequestDataList(da);
                                                    // The request is marked Removed and pushed through
                                                    // its own one-element RequestDataList, so update()
                                                    // acts only on this request.
                                                    request.setState(ObjectState.Removed);
                                                    requestDataList1.getOriginalList().add(request);
                                                    requestDataList1.update();

                                                    // The request is then dropped from the listing by
                                                    // equals, and the full listing is redrawn.
                                                    requestItemDataList.getOriginalList().remove(request);
                                                    setRequestControl(null);
                                                    stackPane.getChildren().remove(box1);
                                                    mainPage.showNotification(NotificationType.Success,
                                                            "Request " + rem + " Removed successfully", TransferPane.this);

                                                } catch (Exception ex1) {
                                                    mainPage.showNotification(NotificationType.Error,
                                                            ex1.getMessage(), TransferPane.this);
                                                    Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex1);
                                                }
                                                // Removing the overlay again after the try also
                                                // covers the catch path; removing a box that is
                                                // already gone does nothing.
                                                stackPane.getChildren().remove(box1);
                                            });

                                        } catch (Exception ex) {
                                            // Catches failures while scheduling the runLater work;
                                            // failures inside that work are caught by the inner
                                            // catch instead.
                                            VBox box1 = box;
                                            Platform.runLater(() -> {
                                                mainPage.showNotification(NotificationType.Error,
                                                        ex.getMessage(), TransferPane.this);
                                                Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                                                stackPane.getChildren().remove(box1);
                                            });

                                        }
                                    }

                                    @Override
                                    public void onError(String data) {
                                        VBox box1 = box;
                                        Platform.runLater(() -> {
                                            mainPage.showNotification(NotificationType.Error,
                                                    (data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data),
                                                    TransferPane.this);
                                            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, data);
                                            stackPane.getChildren().remove(box1);
                                        });

                                    }

                                    @Override
                                    public void onTimeOut(String data) {
                                        VBox box1 = box;
                                        Platform.runLater(() -> {
                                            mainPage.showNotification(NotificationType.Error,
                                                    "Unable to fulfil your request at the moment , Please try again",
                                                    TransferPane.this);
                                            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, data);
                                            stackPane.getChildren().remove(box1);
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
    }

    /**
     * Release request to the server
     *
     * @param request
     */
    public void Release(Request request) {
        // Stamps the releasing user and the current time on the request before sending, and keeps
        // them even if the call fails.
        request.setReleasingUser(currentUser.getUserName());
        request.setReleaseDate(new Date());
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {

                            // The body is a JSON array with one transfer-order object. org.json's
                            // put drops a key whose value is null, so a request with no reason,
                            // for instance, is sent without requestReason.
                            JSONArray jSONArray = new JSONArray();
                            JSONObject job = new JSONObject();
                            job.put("recId", request.getCode());
                            job.put("requestReason", request.getReason());
                            job.put("status", request.getStatus());
                            job.put("requestReason", request.getReason());

                            job.put("fromLocationCode", request.getFromStoreCode());
                            job.put("fromLocationName", request.getFromStoreName());

                            job.put("isRecall", request.getIsRecall());
                            job.put("requesttype", request.getRequestType());

                            job.put("requestUser", request.getoriginatedUser());
                            job.put("toLocationCode", request.getToStoreCode());
                            job.put("toLocationName", request.getToStoreName());
                            // Both lastUpdatedDate and requestDate carry the time of sending,
                            // formatted yyyy-MM-dd HH:mm:ss, not the request's own date.
                            job.put("lastUpdatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                            job.put("requestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                            JSONArray jab = new JSONArray();
                            // One line per item. The model class is written with its full name
                            // because the simple name RequestItem in this package refers to the
                            // dialog content class that loadItems uses.
                            for (com.sylator.santa.RequestItem requestItem : request.getItems()) {
                                JSONObject joItem = new JSONObject();
                                joItem.put("requestCode", request.getCode());
                                joItem.put("netWeight", requestItem.getNetWeight());
                                joItem.put("quantityTransfer", requestItem.getQuantity());
                                joItem.put("releasedQuantity", requestItem.getReleasedQuantity());
                                joItem.put("returnedQty", requestItem.getReturnedQty());
                                joItem.put("toStoreInitQty", requestItem.getToStoreInitQty());
                                joItem.put("acceptedQty", requestItem.getAcceptedQty());
                                joItem.put("approvedQty", requestItem.getApprovedQty());
                                joItem.put("lineNumber", requestItem.getLineNumber());
                                // currentQuantity comes from getTempQty, not from one of the
                                // stored quantity fields sent above.
                                joItem.put("currentQuantity", requestItem.getTempQty());
                                joItem.put("itemId", requestItem.getItemCode());
                                joItem.put("itemName", requestItem.getItemName());
                                joItem.put("code", requestItem.getCode());

                                JSONArray jsonSerials = new JSONArray();
                                // Every serial is sent with isAccepted false on release.
                                for (RequestitemSerial serial : requestItem.getSerials()) {
                                    JSONObject jsSerial = new JSONObject();
                                    jsSerial.put("requestItemCode", serial.getRequestItemCode());
                                    jsSerial.put("serial", serial.getSerial());
                                    jsSerial.put("itemCode", serial.getItemCode());
                                    jsSerial.put("isAccepted", false);
                                    jsSerial.put("sysSerial", serial.getSysSerial());
                                    jsonSerials.put(jsSerial);
                                }
                                joItem.put("Serials", jsonSerials);
                                jab.put(joItem);
                            }
                            job.put("transferOrderLines", jab);
                            jSONArray.put(job);
                            // POSTs the JSON text as the body to the relative path
                            // transferorder/releaseTransferorder.
                            new WebRequest("transferorder/releaseTransferorder",
                                    RequestTypeEnum.POST, jSONArray.toString(), null,
                                    new IWebCallBack() {

                                        @Override
                                        public void onSuccess(String data) {
                                            try {
                                                System.out.println(data);
                                                // The reply must be a JSON array whose first object
                                                // carries transferId, status and transferOrderLines.
                                                // A missing key or any other shape throws into the
                                                // catch below, which shows the raw reply as the
                                                // error.
                                                JSONObject jsono = new JSONArray(data).getJSONObject(0);
                                                request.setTransferId(jsono.getString("transferId"));
                                                request.setStatus(jsono.getString("status"));
                                                
                                                // Each returned line is matched to a request item by
                                                // comparing itemId with the item code. findAny takes
                                                // one match when codes repeat, and lines with no
                                                // matching item are skipped. Example: a line with
                                                // itemId A1 and releasedQuantity 8 sets the released
                                                // quantity of the A1 item to 8.
                                                for (int i = 0; i < jsono.getJSONArray("transferOrderLines").length(); i++) {
                                                    JSONObject js = jsono.getJSONArray("transferOrderLines").getJSONObject(i);
                                                    String itemCode = js.getString("itemId");
                                                    com.sylator.santa.RequestItem item = request
                                                            .getItems().stream()
                                                            .filter(prdct -> prdct
                                                            .getItemCode()
                                                            .equals(itemCode))
                                                            .findAny().orElse(null);
                                                    if (item != null) {
                                                        item.setReleasedQuantity(js.getInt("releasedQuantity"));
                                                    }
                                                }

                                                // The request and its items are stored through fresh
                                                // one-off data lists on the callback's thread,
                                                // before the UI work below; a storage failure also
                                                // lands in the catch and shows the reply text.
                                                RequestDataList requestDataList1 = new RequestDataList(da);
                                                requestDataList1.getOriginalList().add(request);
                                                requestDataList1.update();
                                                
                                                RequestItemDataList requestItemDataList1 = new RequestItemDataList(da);
                                                requestItemDataList1.getOriginalList().addAll(request.getItems());
                                                requestItemDataList1.update();

                                                VBox box2 = box;
                                                Request request1 = request;
                                                // On the JavaFX thread the accept/release button is
                                                // hidden and the status counts are redone; the cards
                                                // themselves are not rebuilt here.
                                                Platform.runLater(() -> {
                                                    accptRelease.setVisible(false);
                                                    labelStatus();
                                                    stackPane.getChildren().remove(box2);
                                                    mainPage.showNotification(NotificationType.Success,
                                                            "Request " + request1.getCode() + " Successfully Released", TransferPane.this);
                                                });

                                            } catch (Exception ex) {
                                                VBox box2 = box;
                                                Platform.runLater(() -> {
                                                    mainPage.showNotification(NotificationType.Error,
                                                            data, TransferPane.this);
                                                    Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                                                    stackPane.getChildren().remove(box2);
                                                });

                                            }
                                        }

                                        @Override
                                        public void onError(String data) {
                                            VBox box2 = box;
                                            Platform.runLater(() -> {
                                                mainPage.showNotification(NotificationType.Error,
                                                        (data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data),
                                                        TransferPane.this);
                                                Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, data);
                                                stackPane.getChildren().remove(box2);
                                            });

                                        }

                                        @Override
                                        public void onTimeOut(String data) {
                                            VBox box2 = box;
                                            Platform.runLater(() -> {
                                                mainPage.showNotification(NotificationType.Error,
                                                        "Unable to fulfil your request at the moment , Please try again",
                                                        TransferPane.this);
                                                Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, data);
                                                stackPane.getChildren().remove(box2);
                                            });

                                        }
                                    })
                                    .execute(false);

                        } catch (Exception ex) {
                            // Catches failures while building the JSON or starting the web
                            // request. These skip the callbacks, so the overlay is removed here.
                            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                            VBox box1 = box;
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box1);
                                mainPage.showNotification(NotificationType.Error,
                                        ex.getMessage(), TransferPane.this);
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
     * Accept request on the server and update its status from the response
     *
     * @param request
     */
    public void Accept(Request request) {
        // Stamps the accepting user on the request before sending. Unlike Release, no date is set
        // here and isRecall is not sent.
        request.setAcceptingUser(currentUser.getUserName());
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {

                            JSONArray jSONArray = new JSONArray();
                            JSONObject job = new JSONObject();
                            job.put("recId", request.getCode());
                            job.put("requestReason", request.getReason());
                            job.put("status", request.getStatus());
                            job.put("requestReason", request.getReason());

                            job.put("fromLocationCode", request.getFromStoreCode());
                            job.put("fromLocationName", request.getFromStoreName());

                            job.put("requesttype", request.getRequestType());
                            job.put("requestUser", request.getoriginatedUser());
                            job.put("toLocationCode", request.getToStoreCode());
                            job.put("toLocationName", request.getToStoreName());
                            job.put("lastUpdatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                            job.put("requestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

                            JSONArray jab = new JSONArray();

                            for (com.sylator.santa.RequestItem requestItem : request.getItems()) {
                                JSONObject joItem = new JSONObject();
                                joItem.put("requestCode", request.getCode());
                                joItem.put("quantityTransfer", requestItem.getQuantity());
                                joItem.put("releasedQuantity", requestItem.getReleasedQuantity());
                                joItem.put("returnedQty", requestItem.getReturnedQty());
                                joItem.put("toStoreInitQty", requestItem.getToStoreInitQty());
                                joItem.put("acceptedQty", requestItem.getAcceptedQty());
                                joItem.put("approvedQty", requestItem.getApprovedQty());
                                joItem.put("lineNumber", requestItem.getLineNumber());
                                // Items already marked hasAccepted send 0 as currentQuantity; the
                                // others send their temporary quantity as an int. Example: tempQty
                                // 4 is sent as 4, or as 0 if the item has already been accepted.
                                joItem.put("currentQuantity", requestItem.hasAccepted ? 0 : requestItem.getTempQty().intValue());
                                joItem.put("netWeight", requestItem.getNetWeight());
                                joItem.put("itemId", requestItem.getItemCode());
                                joItem.put("itemName", requestItem.getItemName());
                                joItem.put("code", requestItem.getCode());

                                JSONArray jsonSerials = new JSONArray();
                                for (RequestitemSerial serial : requestItem.getSerials()) {
                                    JSONObject jsSerial = new JSONObject();
                                    jsSerial.put("requestItemCode", serial.getRequestItemCode());
                                    jsSerial.put("serial", serial.getSerial());
                                    jsSerial.put("itemCode", serial.getItemCode());
                                    jsSerial.put("isAccepted", false);
                                    jsSerial.put("sysSerial", serial.getSysSerial());
                                    jsonSerials.put(jsSerial);
                                }
                                joItem.put("Serials", jsonSerials);
                                jab.put(joItem);
                            }
                            job.put("transferOrderLines", jab);
                            jSONArray.put(job);
                            new WebRequest("transferorder/acceptTransferorder",
                                    RequestTypeEnum.POST, jSONArray.toString(),
                                    null, new IWebCallBack() {
                                        @Override
                                        public void onSuccess(String data) {
                                            try {
                                                System.out.println(data);
                                                // The reply has the same shape as for Release. Here
                                                // each matched line sets the item's accepted
                                                // quantity from acceptedQty and resets its temporary
                                                // quantity to 0, so a later accept sends 0 for that
                                                // item.
                                                JSONObject jsono = new JSONArray(data).getJSONObject(0);
                                                request.setTransferId(jsono.getString("transferId"));
                                                request.setStatus(jsono.getString("status"));
                                                for (int i = 0; i < jsono.getJSONArray("transferOrderLines").length(); i++) {
                                                    JSONObject js = jsono.getJSONArray("transferOrderLines").getJSONObject(i);
                                                    String itemCode = js.getString("itemId");
                                                    com.sylator.santa.RequestItem item = request
                                                            .getItems().stream()
                                                            .filter(prdct -> prdct
                                                            .getItemCode()
                                                            .equals(itemCode)).findAny()
                                                            .orElse(null);
                                                    if (item != null) {
                                                        item.setAcceptedQty(js.getInt("acceptedQty"));
                                                        item.setTempQty(0);
                                                    }
                                                }

                                                RequestDataList requestDataList1 = new RequestDataList(da);
                                                requestDataList1.getOriginalList().add(request);
                                                requestDataList1.update();
                                                RequestItemDataList requestItemDataList1 = new RequestItemDataList(da);
                                                requestItemDataList1.getOriginalList().addAll(request.getItems());
                                                requestItemDataList1.update();
                                                VBox box2 = box;
                                                Request request1 = request;
                                                // Unlike Release, a successful accept rebuilds every
                                                // card as well as the counts.
                                                Platform.runLater(() -> {
                                                    accptRelease.setVisible(false);
                                                    setRequestControl(null);
                                                    labelStatus();
                                                    stackPane.getChildren().remove(box2);
                                                    mainPage.showNotification(NotificationType.Success,
                                                            "Request " + request1.getCode() + " Successfully Accepted", TransferPane.this);
                                                });

                                            } catch (Exception ex) {
                                                VBox box2 = box;
                                                Platform.runLater(() -> {
                                                    mainPage.showNotification(NotificationType.Error,
                                                            data, TransferPane.this);
                                                    Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                                                    stackPane.getChildren().remove(box2);
                                                });

                                            }
                                        }

                                        @Override
                                        public void onError(String data) {
                                            VBox box2 = box;
                                            Platform.runLater(() -> {
                                                mainPage.showNotification(NotificationType.Error,
                                                        (data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data),
                                                        TransferPane.this);
                                                Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, data);
                                                stackPane.getChildren().remove(box2);
                                            });

                                        }

                                        @Override
                                        public void onTimeOut(String data) {
                                            VBox box2 = box;
                                            Platform.runLater(() -> {
                                                mainPage.showNotification(NotificationType.Error,
                                                        "Unable to fulfil your request at the moment , Please try again",
                                                        TransferPane.this);
                                                Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, data);
                                                stackPane.getChildren().remove(box2);
                                            });

                                        }
                                    }).execute(false);

                        } catch (Exception ex) {
                            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                            VBox box1 = box;
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box1);
                                mainPage.showNotification(NotificationType.Error,
                                        ex.getMessage(), TransferPane.this);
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
     * Return already accepted and RELEASED requests
     *
     * @param request
     */
    void Return(Request request) {

        // Stamps the returning user and date on the request; the payload below uses its own
        // timestamps for ReturnDate and LastUpdatedDate.
        request.setReturningUser(currentUser.getUserName());
        request.setReturnDate(new Date());

        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        // Declared outside the try so that the finally block can close them on
                        // every path.
                        CloseableHttpClient httpClient = null;
                        CloseableHttpResponse response = null;
                        try {
                            // This action posts directly with Apache HttpClient to the back-end
                            // URL from the sync settings plus RRequest/ReturnRequestItems, and its
                            // payload uses capitalised keys.
                            String url = santa.syncSetting.getBEURL();
                            url += "RRequest/ReturnRequestItems";
                            JSONArray jSONArray = new JSONArray();
                            JSONObject job = new JSONObject();
                            job.put("Code", request.getCode());
                            job.put("Reason", request.getReason());
                            // The status sent is always RELEASED, whatever the request's current
                            // status; the final status is decided after the reply.
                            job.put("Status", RequestStatus.RELEASED.name());
                            job.put("Reason", request.getReason());
                            job.put("StoreCode", request.getFromStoreCode());
                            job.put("ReturningUser", request.getReturningUser());
                            job.put("ReturningComment", request.getReturningComment());
                            job.put("ReturnDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                            job.put("DocEntry", request.getDocEntry());
                            job.put("DateAccepted", request.getDateAccept());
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
                            // RequestDate formats the request's own date. A null date makes format
                            // throw, which the outer catch shows as an error before anything is
                            // sent.
                            job.put("RequestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(request.getRequestDate()));
                            JSONArray jab = new JSONArray();

                            // When the request has no items, they are loaded from storage first,
                            // on this background thread, so the lines below cover the stored
                            // items.
                            if (request.getItems().isEmpty()) {
                                loadRequestItem(request);
                            }
                            for (com.sylator.santa.RequestItem requestItem : request.getItems()) {
                                JSONObject joItem = new JSONObject();
                                joItem.put("RequestCode", request.getCode());
                                joItem.put("Quantity", requestItem.getQuantity());
                                joItem.put("DestinationStore", request.getToStoreCode());
                                joItem.put("ReleasedQty", requestItem.getReleasedQuantity());
                                joItem.put("ApprovedQty", requestItem.getApprovedQty());
                                joItem.put("AcceptedQty", requestItem.getAcceptedQty());
                                joItem.put("netWeight", requestItem.getNetWeight());
                                // lines with nothing left to return are skipped
                                if (requestItem.getReleasedQuantity() - requestItem.getAcceptedQty() == 0) {
                                    continue;
                                }
                                // The returned quantity is released minus accepted; for example,
                                // released 10 and accepted 7 send ReturnedQty 3.
                                joItem.put("ReturnedQty", requestItem.getReleasedQuantity() - requestItem.getAcceptedQty());
                                joItem.put("ItemCode", requestItem.getItemCode());
                                joItem.put("ItemName", requestItem.getItemName());
                                joItem.put("Code", requestItem.getCode());
                                JSONArray jsonSerials = new JSONArray();
                                for (RequestitemSerial serial : requestItem.getSerials()) {
                                    JSONObject jsSerial = new JSONObject();
                                    jsSerial.put("RequestItemCode", serial.getRequestItemCode());
                                    jsSerial.put("Serial", serial.getSerial());
                                    jsSerial.put("ItemCode", serial.getItemCode());
                                    jsSerial.put("IsAccepted", false);
                                    jsSerial.put("SysSerial", serial.getSysSerial());

                                    jsonSerials.put(jsSerial);
                                }
                                joItem.put("Serials", jsonSerials);
                                jab.put(joItem);
                            }
                            job.put("RequestItems", jab);
                            jSONArray.put(job);
                            HttpPost httpPost = new HttpPost(url);

                            // returnOutwards=true is added to the query when the request is
                            // Outbound from a store in the warehouse list, or Inbound to one.
                            // Example: an Outbound request whose from-store code is in that list
                            // posts to ReturnRequestItems?returnOutwards=true.
                            if ((request.getRequestType().equals(RequestType.Outbound.name())
                                    && Santa.getWareHousesList().contains(request.getFromStoreCode()))
                                    || (request.getRequestType().equals(RequestType.Inbound.name())
                                    && Santa.getWareHousesList().contains(request.getToStoreCode()))) {
                                System.out.println("Request Type:" + request.getRequestType()
                                        + " From Store" + request.getFromStoreCode() + ",To store:" + request.getToStoreCode());
                                List<NameValuePair> listParam = new ArrayList();
                                listParam.add(new BasicNameValuePair("returnOutwards", "true"));
                                URI uri = new URIBuilder(httpPost.getURI())
                                        .addParameters(listParam)
                                        .build();
                                httpPost.setURI(uri);
                            }
                            // Connect and socket timeouts come from the application's settings,
                            // and the socket timeout also bounds the wait for a pooled connection.
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            httpClient = HttpClients.custom()
                                    .setDefaultRequestConfig(defaultRequestConfig).build();
                            // The JSON text is written to a file and sent as a multipart binary
                            // part named payload, under the file's own name, rather than as a JSON
                            // body.
                            File f = Santa.writePayLoadToFileAll(jSONArray.toString());
                            HttpEntity reqEntity = MultipartEntityBuilder.create()
                                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                                    .addBinaryBody("payload", f,
                                            ContentType.DEFAULT_BINARY, f.getName())
                                    .build();

                            httpPost.setEntity(reqEntity);
                            response = httpClient.execute(httpPost);
                            // Any status other than 200 or 204 is an error: the reply body is read
                            // line by line and shown whole as the error text.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(
                                        (response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();
                                String output;
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);

                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                VBox box1 = box;
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box1);
                                    mainPage.showNotification(NotificationType.Error,
                                            fullError, TransferPane.this);
                                });

                            } else {
                                // A reply with no entity, as a 204 normally is, is read as an
                                // empty stream, so the loop below simply ends.
                                BufferedReader br = new BufferedReader(new InputStreamReader(
                                        (response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();
                                String output;
                                System.out.println("Output from Server .... \n");
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");

                                }
                                br.close();
                                // On success the client's connection manager is shut down here.
                                // The finally block closes the response and the client again, and
                                // closeQuietly ignores any IOException from that.
                                httpClient.getConnectionManager().shutdown();

                                String result = stringBuilder.toString();
                                // A successful reply must be a JSON object, except a 204 reply,
                                // which has no body and is taken as Success. Parse failures reach
                                // the outer catch and are shown as errors.
                                JSONObject ra = response.getStatusLine().getStatusCode() == 204
                                        ? new JSONObject().put("Message", "Success") : new JSONObject(result);
                                // Status handling and storage run on the JavaFX thread with the
                                // parsed reply.
                                Request request1 = request;
                                VBox box1 = box;
                                Platform.runLater(() -> {
                                    try {
                                        // A Success message settles the final status: RETURNED for
                                        // the same warehouse cases that added returnOutwards,
                                        // COMPLETED for every other request. Example: an Inbound
                                        // request to a warehouse store becomes RETURNED; one
                                        // between two non-warehouse stores becomes COMPLETED.
                                        if (ra.getString("Message").equals("Success")) {
                                            if ((request1.getRequestType().equals(RequestType.Outbound.name()) && Santa.getWareHousesList().contains(request1.getFromStoreCode()))
                                                    || (request1.getRequestType().equals(RequestType.Inbound.name()) && Santa.getWareHousesList().contains(request1.getToStoreCode()))) {
                                                System.out.println("Request Type:2 " + request1.getRequestType()
                                                        + " From Store" + request1.getToStoreCode() + ",To store:" + request1.getToStoreCode());
                                                request1.setStatus(RequestStatus.RETURNED.name());
                                            } else {
                                                request1.setStatus(RequestStatus.COMPLETED.name());
                                            }
                                            RequestDataList requestDataList1 = new RequestDataList(da);
                                            requestDataList1.getOriginalList().add(request1);
                                            // Every item gets a ReturnedQty of released minus
                                            // accepted; lines skipped in the payload get 0.
                                            request1.getItems().forEach(val -> val.setReturnedQty(val.getReleasedQuantity() - val.getAcceptedQty()));

                                            RequestItemDataList requestItemDataList1 = new RequestItemDataList(da);
                                            requestItemDataList1.getOriginalList().addAll(request1.getItems());

                                            // The request is stored before its items, and both are
                                            // stored before the cards and counts are rebuilt.
                                            requestDataList1.update();

                                            requestItemDataList1.update();
                                            setRequestControl(null);

                                            labelStatus();
                                            stackPane.getChildren().remove(box1);
                                            mainPage.showNotification(NotificationType.Success,
                                                    "Operation Successful", TransferPane.this);

                                        } else {
                                            // Any other message is treated as a failure whose
                                            // first Responses entry holds the text to show; a
                                            // reply without that array throws into the catch
                                            // below.
                                            JSONArray jSONArray1 = ra.getJSONArray("Responses");
                                            stackPane.getChildren().remove(box1);
                                            mainPage.showNotification(NotificationType.Error,
                                                    jSONArray1.getJSONObject(0).getString("Message"),
                                                    TransferPane.this);
                                        }

                                    } catch (Exception ex1) {
                                        stackPane.getChildren().remove(box1);
                                        mainPage.showNotification(NotificationType.Error,
                                                ex1.getMessage(), TransferPane.this);
                                        Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex1);
                                    }
                                });
                            }

                        } catch (Exception ex) {
                            // Network, parsing and payload errors from the background thread end
                            // here: the overlay is removed and the exception message is shown.
                            VBox box1 = box;
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box1);
                                mainPage.showNotification(NotificationType.Error,
                                        ex.getMessage(), TransferPane.this);
                            });
                        } finally {
                            HttpClientUtils.closeQuietly(response);
                            HttpClientUtils.closeQuietly(httpClient);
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
     * Loads the items of a request from the database if it has none yet
     *
     * @param req The request whose items are loaded
     */
    public void loadRequestItem(Request req) {
        // Runs only for a request without items, so a second call adds nothing. The items are read
        // with a query parameterised on requestCode and appended to the request's own item list.
        if (req.getItems().isEmpty()) {
            RequestItemDataList requestItemDataList1 = new RequestItemDataList(da);
            requestItemDataList1.selectAll("Select * from RequestItem where requestCode=?", new ParameterValue[]{
                new ParameterValue("requestCode", JDBCType.VARCHAR, req.getCode())
            });
            req.getItems().addAll(requestItemDataList1.getOriginalList());
        }
    }

    /**
     * Shows the items of a request in a dialog
     *
     * @param request The request whose items are shown
     */
    public void loadItems(Request request) {
        // Builds a new dialog on each call and keeps it in the dialog field so resendMail can
        // close it. It is a resizable utility-style window owned by the main stage, with only a
        // Cancel button; show() returns at once without waiting for the dialog to close.
        dialog = new Dialog();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(santa.stage);
        dialog.setTitle("Transfer Item(s)");
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(new RequestItem(santa, request, this));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
        dialog.show();
    }

    private void NewRequest() {
        // The child pane gets this pane as its parent. On return, backFromChild reloads the
        // listing so that new requests appear.
        NewRequestPane requestPane = new NewRequestPane(santa, this);
        mainPage.showChild(requestPane);
    }

    /**
     * Updates the request count shown for each status
     */
    void labelStatus() {
        // Counts the loaded listing by exact status name, with one stream pass per label. Statuses
        // outside these six, such as RETURNED, are counted nowhere. Example: statuses PENDING,
        // PENDING and APPROVED give lblPending 2, lblGranted 1 and 0 for the others.
        lblGranted.setText(String.valueOf(requestItemDataList.getOriginalList()
                .stream().filter(p -> p.getStatus().equals(RequestStatus.APPROVED.name()))
                .count()));
        lblClose.setText(String.valueOf(requestItemDataList.getOriginalList()
                .stream().filter(p -> p.getStatus().equals(RequestStatus.COMPLETED.name()))
                .count()));
        lblDecline.setText(String.valueOf(requestItemDataList.getOriginalList()
                .stream().filter(p -> p.getStatus().equals(RequestStatus.DECLINED.name()))
                .count()));
        lblPending.setText(String.valueOf(requestItemDataList.getOriginalList()
                .stream().filter(p -> p.getStatus().equals(RequestStatus.PENDING.name()))
                .count()));
        lblRelease.setText(String.valueOf(requestItemDataList.getOriginalList()
                .stream().filter(p -> p.getStatus().equals(RequestStatus.RELEASED.name()))
                .count()));
        lblAccepted.setText(String.valueOf(requestItemDataList.getOriginalList()
                .stream().filter(p -> p.getStatus().equals(RequestStatus.ACCEPTED.name()))
                .count()));
    }

    private void loadRequests() {
        // Refills the listing from selectAllByDateWithNotCompleted for the picked range and the
        // current user's store code.
        requestItemDataList.selectAllByDateWithNotCompleted(java.sql.Date.valueOf(from.getValue()),
                java.sql.Date.valueOf(to.getValue()), da, santa.currentUser.getParentCompany().getStoreCode());

        // A pending searchRequest code moves its request to the front: loaded A, B, C with
        // searchRequest C become C, A, B. If no loaded request has that code, the order is
        // unchanged.
        if (!searchRequest.isEmpty()) {
            Request sRequest = requestItemDataList.getOriginalList().stream()
                    .filter(v -> v.getCode().equals(searchRequest)).findAny().orElse(null);
            if (sRequest != null) {
                requestItemDataList.getOriginalList().removeIf(v -> v.getCode().equals(sRequest.getCode()));
                requestItemDataList.getOriginalList().add(0, sRequest);
            }
        }
        // Cleared on every run, so the move applies to this load only.
        searchRequest = "";
        // When requestDataList holds a request, its first entry is removed by equals and
        // reinserted at index 0. It moves to the front if it was loaded, or is added at the front
        // if not: loaded A, B with held X become X, A, B.
        if (requestDataList.getOriginalList().size() > 0) {
            requestItemDataList.getOriginalList().remove(requestDataList.getOriginalList().get(0));
            requestItemDataList.getOriginalList().add(0, requestDataList.getOriginalList().get(0));
        }
        // Cards and counts are rebuilt only after both moves, so they match the final order.
        setRequestControl(null);

        labelStatus();
        try {
            // Every loaded request is marked not new before the main page refreshes its request
            // notification. A failure in either step is logged, and the load still counts as done.
            requestItemDataList.getOriginalList().forEach((req) -> {
                req.setIsNew(false);
            });
            mainPage.showNotificationRequest();
        } catch (Exception ex) {
            Logger.getLogger(TransferPane.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void backFromChild() {
        // Coming back from a child pane, such as the new-request pane, reloads the listing with
        // the current date range.
        loadRequests();

    }

    @Override
    public void yes() {
        // Overrides the parent's yes() hook by running Return on the request held in temp.
        Return(temp);
    }

}
