/*
 * Drives transfer requests between stores through release, accept, return, recall and
 * accept-return. loadRequests fills the list view from local rows plus any server results held in
 * requestDataList. Selecting an entry builds item cards and picks which of btnRelease and
 * btnReturn to show, from the status, the request type and whether the current store is the from
 * or to store. Release, Accept, Return and ReturnAccept each cover stackPane with a progress box
 * and call the server from a Service task. Back on the FX thread they set status and quantities,
 * write local rows and replace the selected entry.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.Request;
import com.sylator.santa.RequestItem;
import com.sylator.santa.RequestItemBin;
import com.sylator.santa.RequestStatus;
import com.sylator.santa.RequestType;
import com.sylator.santa.RequestitemSerial;
import com.sylator.santa.TransferSAPDockHistory;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.RequestDataList;
import com.sylator.santa.list.RequestItemBinDataList;
import com.sylator.santa.list.RequestItemDataList;
import com.sylator.santa.list.RequestitemSerialDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.list.SyncSettingDataList;
import com.sylator.santa.report.ReportType;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for releasing, accepting, returning and recalling transfer requests between stores. The
 * list is filled from local database rows; each action calls the server on a Service worker thread
 * and applies the result on the FX thread.
 */
public class TransferReleasePane extends UIParent {

    /**
     * Every operation stacks its own progress box on top of this pane's content and removes that
     * same box object on each way out. Two operations that overlap therefore each clear only their
     * own box, while progressContainer ends up pointing at whichever box was added last.
     */
    @FXML
    public StackPane stackPane;
    /**
     * Lower bound of the local query in loadRequests, which passes it with the to picker to the
     * date query. The constructor sets it to five days before today, and loadRequests reads the
     * value only when it runs.
     */
    @FXML
    private JFXDatePicker from;
    @FXML
    private JFXDatePicker to;
    /**
     * The typed text feeds three paths: the autocomplete suggestions through searchResult, the
     * btnSearch handler, which upper-cases it into a single-request fetch, and search(), which
     * sends it unchanged as the searchString query parameter.
     */
    @FXML
    private JFXTextField searchBox;
    @FXML
    private JFXButton btnSearch;
    /**
     * One button serves two actions. The selection listener labels it Release for APPROVED
     * requests and Accept for RELEASED or ACCEPTED ones, but the click handler branches on the
     * selected request's status, not on the label text.
     */
    @FXML
    private JFXButton btnRelease;
    /**
     * Labelled Return, Recall or Accept Return by the selection listener. Its handler only raises
     * a warning confirmation, and the work happens in yes(), which picks Return or ReturnAccept
     * from the status of the selection at that moment.
     */
    @FXML
    private JFXButton btnReturn;
    @FXML
    private JFXComboBox<?> cmbReqType;
    /**
     * The items shown are either requestItemDataList's own list, set by loadRequests, or a
     * one-entry list set by populateResult. The operations replace entries by selected index in
     * whichever of the two is current at that moment.
     */
    @FXML
    private JFXListView<Request> list;
    /**
     * Holds one TransferReleaseItemCard per item of the request being shown. The selection
     * listener and loadSelectedRequest clear and refill it, and loadRequests empties it because
     * the entry it belonged to may no longer be in the list.
     */
    @FXML
    private FlowPane itemContainer;
    Button accptRelease;
    /**
     * The overlay box of the most recently started operation; each operation replaces it with its
     * own.
     */
    VBox progressContainer;
    /**
     * Backs the list view: the local requests read by loadRequests, plus everything in
     * requestDataList.
     */
    RequestDataList requestItemDataList = new RequestDataList(da);
    /**
     * Holds requests fetched from the server by search() and reloadRequest(). loadRequests appends
     * them after the local rows.
     */
    RequestDataList requestDataList = new RequestDataList(da);

    /**
     * Read once in the constructor and never refreshed here. loadSelectedRequest turns from and to
     * store codes into names through it; a code with no matching row gives an empty name rather
     * than an error.
     */
    StoreDataList storeDataList;
    Request temp = null;
    /**
     * A code that the next loadRequests moves to the top of the list. It is cleared there after
     * one use.
     */
    String searchRequest = "";

    public TransferReleasePane(Santa app) {
        super("TransferReleasePane.fxml", app);
        // santa supplies the owner stage for every dialog opened here and syncSetting, whose base
        // URL starts every server call; reloadRequest and search also stamp the transfer read time
        // on that same syncSetting object.
        santa = app;
        title = "Transfer Planning & Release";
        // The default date range covers the last five days up to today.
        from.setValue(LocalDate.now().minusDays(5));
        to.setValue(LocalDate.now());
        // Stores are read before loadRequests runs, so a fetch started from the list already finds
        // the names it looks up by code.
        storeDataList = new StoreDataList(da);
        storeDataList.selectAll(da);
        // Both action buttons stay hidden until a selection decides which ones apply.
        btnRelease.setVisible(false);
        btnReturn.setVisible(false);
        // The Accept Return branch of the selection listener replaces this icon with a check mark;
        // the Return and Recall branches change only the text, so in those cases the button shows
        // whichever icon was set on it last.
        btnReturn.setGraphic(fontAwesome.create(FontAwesome.Glyph.ROCKET).color(Color.WHITE).size(13));
        // searchResult is asked for suggestions on each typed text. An empty text gives none, and
        // a text with no local match returns every loaded request, which the cut below then trims
        // to its first 25 entries.
        AutoCompletionBinding<Request> autoCompletionBinding = TextFields.bindAutoCompletion(searchBox, (AutoCompletionBinding.ISuggestionRequest t) -> {
            List<Request> result = searchResult(t.getUserText());
            // More than 25 matches are cut to the first 25.
            // 30 matches show 25; exactly 25 show all 25.
            if (result.size() > 25) {
                return result.subList(0, 25);
            } else {
                return result;
            }
        });
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<Request>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<Request> event) {
                // Picking a suggestion narrows the list to that one request.
                populateResult(event.getCompletion());
            }
        });
        // Listens to the selected-items list rather than a selected-item property. The handler
        // never reads the change details; it looks up the first selected index itself, so a change
        // in any selected entry redraws the view for that first one.
        list.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<Request>() {
            @Override
            public void onChanged(Change<? extends Request> c) {
                // With nothing selected the handler returns at once, so the cards and buttons of
                // the last shown request stay on screen until another entry is picked.
                if (list.getSelectionModel().getSelectedIndices().isEmpty()) {
                    return;
                }
                // The request is read from the first selected index, not from the change object,
                // so any change to the selection redraws the cards for whatever is selected.
                Request newValue = list.getItems().get(list.getSelectionModel().getSelectedIndices().get(0));
                if (newValue != null) {
                    // A request with no items in memory has them read, together with each item's
                    // bins, from the local database before any card is built. A request whose
                    // items are already loaded is not reread here, so unsent edits on its items
                    // survive reselection.
                    if (newValue.getItems().isEmpty()) {
                        loadRequestItem(newValue);
                    }
                    // An approved request is fetched from the server once, because that call also
                    // brings the bin locations a release needs. Loaded stops a second fetch on
                    // reselect. Requests in every other status are drawn from what is already in
                    // memory.
                    if (newValue.getStatus().equals(RequestStatus.APPROVED.name()) && !newValue.Loaded) {
                        // The fetch runs on a worker thread and this call returns at once. The
                        // cards for this request are drawn when the reply has been stored, and
                        // only if the same code is still selected then; until that point the
                        // container still shows the previous request's cards.
                        loadSelectedRequest(newValue);
                    } else {
                        // If an approved request reaches this point with no bins on its first
                        // item, Loaded is cleared so the next selection fetches it again. A
                        // request with no items is skipped by this test.
                        if (!newValue.getItems().isEmpty() && newValue.getItems().get(0).getRequestItemBins().isEmpty() && newValue.getStatus().equals(RequestStatus.APPROVED.name())) {
                            newValue.Loaded = false;
                        }
                        // Old cards are removed first so that switching between requests never
                        // leaves items of two requests side by side.
                        itemContainer.getChildren().clear();
                        // Cards follow the order of the request's item list, which is the order
                        // loadRequestItem or the server reply put them in.
                        newValue.getItems().forEach(x -> {
                            // The card flag is false only for APPROVED requests.
                            itemContainer.getChildren().add(new TransferReleaseItemCard(TransferReleasePane.this, x, !newValue.getStatus().equals(RequestStatus.APPROVED.name())));
                        });

                        // The outer test admits only the four workflow statuses, and only requests
                        // where the current store is the from or to store, for either request
                        // type. Any other request hides both buttons in the else branch.
                        if (((newValue.getStatus().equals(RequestStatus.ACCEPTED.name())
                                || newValue.getStatus().equals(RequestStatus.APPROVED.name())
                                || newValue.getStatus().equals(RequestStatus.RETURNED.name())
                                || newValue.getStatus().equals(RequestStatus.RELEASED.name()))) && ((newValue.getToStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Inbound.name()))
                                || (newValue.getFromStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Outbound.name()))
                                || (newValue.getToStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Outbound.name()))
                                || (newValue.getFromStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Inbound.name())))) {
                            // Release is offered only to the sending side: the from store of an
                            // Outbound request, or the to store of an Inbound one. For Inbound
                            // requests the roles are reversed. The to store releases and the from
                            // store accepts, as the RELEASED and ACCEPTED branches below show.
                            if (newValue.getStatus().equals(RequestStatus.APPROVED.name()) && ((newValue.getFromStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Outbound.name()))
                                    || (newValue.getToStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Inbound.name())))) {
                                // APPROVED on the sending side shows only Release. The btnReturn
                                // handler has no case for APPROVED, so that button is hidden to
                                // keep it from offering an action that does nothing.
                                btnRelease.setText("Release");
                                btnRelease.setGraphic(fontAwesome.create(FontAwesome.Glyph.ROCKET).color(Color.WHITE).size(13));
                                btnRelease.setVisible(true);
                                btnReturn.setVisible(false);
                            } else if (newValue.getStatus().equals(RequestStatus.RETURNED.name()) && ((newValue.getFromStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Outbound.name()))
                                    || (newValue.getToStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Inbound.name())))) {

                                // A RETURNED request is confirmed by the store that released it.
                                // The check icon replaces the rocket set in the constructor, and
                                // after confirmation yes() sends the request to ReturnAccept.
                                btnReturn.setText("Accept Return");
                                btnReturn.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK).color(Color.WHITE).size(13));
                                btnRelease.setVisible(false);
                                btnReturn.setVisible(true);
                            } else if (newValue.getStatus().equals(RequestStatus.ACCEPTED.name()) && ((newValue.getFromStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Inbound.name()))
                                    || (newValue.getToStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Outbound.name())))) {
                                // ACCEPTED on the receiving side shows both buttons. Accept
                                // reopens the scan dialog for the items not yet marked
                                // hasAccepted, and Return sends back everything still outstanding
                                // through Return, for example released 10 with 6 accepted returns
                                // 4.
                                btnReturn.setText("Return");
                                btnRelease.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK).color(Color.WHITE).size(13));
                                btnRelease.setVisible(true);
                                btnReturn.setVisible(true);
                                btnRelease.setText("Accept");
                            } else if (newValue.getStatus().equals(RequestStatus.RELEASED.name()) && ((newValue.getFromStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Inbound.name()))
                                    || (newValue.getToStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Outbound.name())))) {

                                // RELEASED on the receiving side shows only Accept, which opens
                                // the scan dialog before Accept runs. Recall is hidden because
                                // only the sending side may pull a released request back.
                                btnRelease.setText("Accept");
                                btnRelease.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK).color(Color.WHITE).size(13));
                                btnRelease.setVisible(true);
                                btnReturn.setVisible(false);

                            } else if (newValue.getStatus().equals(RequestStatus.RELEASED.name()) && ((newValue.getFromStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Outbound.name()))
                                    || (newValue.getToStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && newValue.getRequestType().equals(RequestType.Inbound.name())))) {
                                // RELEASED on the sending side offers Recall, which yes() routes
                                // to Return. A request that passes the outer test but none of
                                // these branches, for instance APPROVED on the receiving side,
                                // leaves both buttons exactly as the previous selection left them.
                                btnReturn.setText("Recall");
                                btnRelease.setVisible(false);
                                btnReturn.setVisible(true);

                            }

                        } else {
                            // A status outside the four workflow ones, or a request naming neither
                            // store as the current one, hides both buttons so no action can be
                            // started on it.
                            btnRelease.setVisible(false);
                            btnReturn.setVisible(false);

                        }

                    }
                }

            }
        });
        // This handler only asks for confirmation. The work happens in yes(), which sends RELEASED
        // and ACCEPTED requests to Return and RETURNED ones to ReturnAccept, using the same
        // statuses tested here.
        btnReturn.setOnAction(event -> {

            // Any other status, or no selection at all, makes this click do nothing; no
            // confirmation is raised and yes() is not reached.
            if (list.getSelectionModel().getSelectedItem() != null
                    && ((list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.RETURNED.name())
                    || list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.ACCEPTED.name())
                    || list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.RELEASED.name())))) {
                // The three messages differ only in wording. All of them go through the same
                // confirmation, and the decision about which operation runs is made again in yes()
                // from the status at that moment.
                if (list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.RELEASED.name())) {
                    mainPage.showNotification(NotificationType.Warning, "Are you sure you want to recall all the item(s) for this request "
                            + list.getSelectionModel().getSelectedItem().getCode(), TransferReleasePane.this);
                } else if (list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.RETURNED.name())) {
                    mainPage.showNotification(NotificationType.Warning, "Are you sure you want to accept all the item(s) in this return "
                            + list.getSelectionModel().getSelectedItem().getCode(), TransferReleasePane.this);
                } else if (list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.ACCEPTED.name())) {
                    mainPage.showNotification(NotificationType.Warning, "Are you sure you want to return all the remaining item(s) in this request "
                            + list.getSelectionModel().getSelectedItem().getCode(), TransferReleasePane.this);
                }
            }

        }
        );
        // APPROVED requests are checked and released at once. RELEASED and ACCEPTED ones first
        // open the scan dialog, then are checked and accepted. Any other status, or no selection,
        // leaves the click without effect.
        btnRelease.setOnAction(event -> {
            if (list.getSelectionModel().getSelectedItem() != null && ((list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.APPROVED.name())) || list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.RELEASED.name()) || list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.ACCEPTED.name()))) {
                if (list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.APPROVED.name())) {
                    // A release needs at least one item with a released quantity above zero, and
                    // no item may release more than was approved. Approved 10 with released 12 is
                    // refused; approved 10 with released 10 goes through.
                    if (list.getSelectionModel().getSelectedItem().getItems().stream().filter(va -> va.getReleasedQuantity() > 0).count() > 0) {
                        if (list.getSelectionModel().getSelectedItem().getItems().stream().filter(v -> v.getReleasedQuantity() > v.getApprovedQty()).findAny().orElse(null) == null) {
                            // The selected request object itself is passed, so whatever released
                            // quantities and bin quantities its items hold at this moment are what
                            // Release puts in the payload.
                            Release(list.getSelectionModel().getSelectedItem());
                        } else {
                            mainPage.showNotification(NotificationType.Error, "One or more items(s) has quantity greater than approved quantity", TransferReleasePane.this);
                        }
                    } else {
                        mainPage.showNotification(NotificationType.Error, "No release quantity specified", TransferReleasePane.this);
                    }
                } else if (list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.RELEASED.name()) || list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.ACCEPTED.name())) {
                    //scan item/scan serial

                    try {
                        // showAndWait below blocks this handler until the dialog closes, so the
                        // quantity checks after it read the values as the dialog left them.
                        Dialog dialog = new Dialog();
                        dialog.initStyle(StageStyle.DECORATED);
                        dialog.initOwner(santa.stage);
                        dialog.setTitle("Transfer(Release/Accept)");
                        dialog.setResizable(true);
                        // The dialog content receives the selected request object, the same object
                        // whose items the accept checks read once the dialog closes.
                        dialog.getDialogPane().setContent(new TransferSaleItemScanDialog(santa, list.getSelectionModel().getSelectedItem()));
                        // This branch is reached only for RELEASED or ACCEPTED requests, so here
                        // the button is always labelled Accept.
                        ButtonType buttonType = new ButtonType(list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.APPROVED.name()) ? "Release" : "Accept", ButtonBar.ButtonData.OK_DONE);
                        // Only this one button type is added to the dialog; any result other than
                        // it skips the checks and leaves the request unchanged.
                        dialog.getDialogPane().getButtonTypes().add(buttonType);
                        Optional<ButtonType> result = dialog.showAndWait();
                        if (result.isPresent() && result.get() == buttonType) {
                            // The status is tested again after the dialog closes, although only
                            // these two statuses can reach this branch in the first place.
                            if (list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.RELEASED.name()) || list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.ACCEPTED.name())) {
                                // Two limits apply before accepting. No item's stored accepted
                                // quantity may exceed its released quantity. For items not yet
                                // marked hasAccepted, the earlier accepted quantity plus the
                                // amount entered now may not exceed it either. Released 10 with 4
                                // already accepted allows at most 6 more.
                                if (list.getSelectionModel().getSelectedItem().getItems().stream().filter(v -> v.getAcceptedQty() > v.getReleasedQuantity()).findAny().orElse(null) == null && isAcceptedQtyGreaterThanReleaseQty(list.getSelectionModel().getSelectedItem())==false) {
                                    // If any entered quantity differs from its released quantity,
                                    // an accept comment is required. Released 10 with 8 entered
                                    // needs a comment; entering the full released quantity on
                                    // every item does not.
                                    if (list.getSelectionModel().getSelectedItem().getItems().stream().filter(v -> (v.editableAccptQtyProperty().get() != v.getReleasedQuantity())  ).findAny().orElse(null) == null
                                            || (list.getSelectionModel().getSelectedItem().getItems().stream().filter(v -> (v.editableAccptQtyProperty().get() != v.getReleasedQuantity())  ).findAny().orElse(null) != null && !list.getSelectionModel().getSelectedItem().getAcceptedComment().isEmpty())) {

                                        // Accept runs asynchronously, so this handler returns
                                        // before the server answers; the status, quantities and
                                        // list entry change later on the FX thread.
                                        Accept(list.getSelectionModel().getSelectedItem());
                                    } else {
                                        mainPage.showNotification(NotificationType.Error, "One or more items(s) has quantity not equals to requested quantity, Please specify comment and try again", TransferReleasePane.this);

                                    }
                                } else {
                                    mainPage.showNotification(NotificationType.Error, "One or more items(s) has quantity greater than released quantity", TransferReleasePane.this);

                                }
                            }
                        }
                    } catch (Exception ex) {
                        // The status is left as it is and the error is shown. Nothing is written
                        // to the database here.
                        mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
                        // Any exception from building or showing the dialog is logged with its
                        // stack trace after the message has been shown to the user.
                        Logger.getLogger(TransferPane.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            }
        });

        // Each cell builds a new layout every time updateItem hands it a request, so apart from
        // the cell object and its tooltip nothing carries over from the request it showed before.
        list.setCellFactory(new Callback<ListView<Request>, ListCell<Request>>() {
            @Override
            public ListCell<Request> call(ListView<Request> param) {

                Label lblTag = new Label();
                // One tooltip is made per cell and set on it with no text; it is shared across
                // every request the cell shows.
                Tooltip tooltip = new Tooltip();
                ListCell<Request> cell = new ListCell<Request>() {
                    @Override
                    public void updateItem(Request req, boolean empty) {
                        // Cells are reused, so an empty cell must drop the text and graphic left
                        // by an earlier request.
                        super.updateItem(req, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // The text is cleared so the graphic built below is the cell's only
                            // content.
                            setText(null);
                            GridPane grid = new GridPane();
                            grid.setHgap(10);
                            grid.setVgap(4);
                            grid.setPadding(new Insets(0, 10, 0, 10));

                            Label reqCodelbl = new Label(req.getCode());
                            reqCodelbl.setFont(Font.font("Arial", FontWeight.BOLD, 11));
                            reqCodelbl.setPrefWidth(200);
                            // pane1 grows to take all spare width in the header, pushing the date
                            // to the right edge and keeping the code on the left.
                            Pane pane1 = new Pane();
                            HBox.setHgrow(pane1, Priority.ALWAYS);
                            // A null request date makes this format call throw, and the cell for
                            // that request is then not drawn.
                            Label reqDatelbl = new Label(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(req.getRequestDate()));
                            reqDatelbl.setPrefWidth(150);
                            reqDatelbl.setFont(Font.font("Times New Roman", FontWeight.BOLD, 11));
                            HBox header = new HBox(reqCodelbl, pane1, reqDatelbl);
                            header.setPadding(new Insets(0, 10, 0, 10));
                            Label origStoreCaption = new Label("Originated Store:");
                            origStoreCaption.setPrefWidth(90);
                            // The names are whatever the request object carries.
                            // loadSelectedRequest fills them from storeDataList, while the request
                            // objects built in reloadRequest and search get no names set there.
                            Label origStorelbl = new Label(req.fromStoreNameProperty().get());
                            origStoreCaption.setFont(Font.font("Arial", FontWeight.NORMAL, 11));
                            origStorelbl.setFont(Font.font("Arial", FontWeight.BOLD, 11));
                            HBox fromStore = new HBox(origStoreCaption, origStorelbl);
                            fromStore.setPadding(new Insets(0, 10, 0, 10));
                            fromStore.setSpacing(10);

                            Label targetStoreCaption = new Label("Target Store:");
                            targetStoreCaption.setPrefWidth(90);
                            Label targetStorelbl = new Label(req.getToStoreName());
                            targetStoreCaption.setFont(Font.font("Arial", FontWeight.NORMAL, 11));
                            targetStorelbl.setFont(Font.font("Arial", FontWeight.BOLD, 11));
                            HBox targettore = new HBox(targetStoreCaption, targetStorelbl);
                            targettore.setPadding(new Insets(0, 10, 0, 10));
                            targettore.setSpacing(10);

                            Label origUserCaption = new Label("Originated User:");
                            origUserCaption.setPrefWidth(90);
                            Label origUserStorelbl = new Label(req.getoriginatedUser());
                            origUserCaption.setFont(Font.font("Arial", FontWeight.NORMAL, 11));
                            origUserStorelbl.setFont(Font.font("Arial", FontWeight.BOLD, 11));
                            HBox origuser = new HBox(origUserCaption, origUserStorelbl);
                            origuser.setPadding(new Insets(0, 10, 0, 10));
                            origuser.setSpacing(10);

                            Label statusCaption = new Label("Status:");
                            Label statuslbl = new Label();
                            // The label is bound both ways to the request's status, so its text
                            // follows every setStatus call. The colour below is chosen only when
                            // the cell updates, so a status change needs list.refresh() for the
                            // colour to follow, as the operations below do.
                            statuslbl.textProperty().bindBidirectional(req.statusProperty());
                            statuslbl.setPadding(new Insets(5, 10, 5, 10));
                            // Statuses outside these eight keep the default label look, with no
                            // background colour and no tooltip.
                            if (req.getStatus().equals(RequestStatus.CANCELLED.name())) {
                                statuslbl.setStyle("-fx-background-color:lightcoral;-fx-font-size: 12.0px;-fx-text-fill:white;");
                            } else if (req.getStatus().equals(RequestStatus.PENDING.name())) {
                                statuslbl.setStyle("-fx-background-color:#FC02DD;-fx-font-size: 12.0px;-fx-text-fill:white;");
                            } else if (req.getStatus().equals(RequestStatus.DECLINED.name())) {
                                statuslbl.setStyle("-fx-background-color:#FF0000;-fx-font-size: 12.0px;-fx-text-fill:white;");
                            } else if (req.getStatus().equals(RequestStatus.APPROVED.name())) {
                                statuslbl.setStyle("-fx-background-color:#34b962;-fx-font-size: 12.0px;-fx-text-fill:white;");
                                // Only APPROVED requests get a tooltip on the status label, and it
                                // shows the approving user.
                                Tooltip tooltip1 = new Tooltip(req.getApprovingUser());
                                statuslbl.setTooltip(tooltip1);
                            } else if (req.getStatus().equals(RequestStatus.COMPLETED.name())) {
                                // COMPLETED, RELEASED and ACCEPTED set no text fill, so their text
                                // keeps the default colour while the other styled statuses use
                                // white text.
                                statuslbl.setStyle("-fx-background-color:#CCFFFF;-fx-font-size: 12.0px;");
                            } else if (req.getStatus().equals(RequestStatus.RELEASED.name())) {
                                statuslbl.setStyle("-fx-background-color:#0afff5;-fx-font-size: 12.0px;");
                            } else if (req.getStatus().equals(RequestStatus.ACCEPTED.name())) {
                                statuslbl.setStyle("-fx-background-color:#B5C460;-fx-font-size: 12.0px;");
                            } else if (req.getStatus().equals(RequestStatus.RETURNED.name())) {
                                statuslbl.setStyle("-fx-background-color:#59c5c5;-fx-font-size: 12.0px;-fx-text-fill:white;");
                            }
                            statusCaption.setFont(Font.font("Arial", FontWeight.NORMAL, 11));
                            statusCaption.setPrefWidth(90);
                            statuslbl.setFont(Font.font("Arial", FontWeight.BOLD, 11));
                            HBox status = new HBox(statusCaption, statuslbl);
                            status.setPadding(new Insets(0, 10, 0, 10));
                            status.setSpacing(10);

                            Label requestTypeCaption = new Label("Request Type:");
                            requestTypeCaption.setPrefWidth(90);
                            Label requestTypelbl = new Label(req.getRequestType());
                            requestTypeCaption.setFont(Font.font("Arial", FontWeight.NORMAL, 11));
                            requestTypelbl.setFont(Font.font("Arial", FontWeight.BOLD, 11));
                            HBox reqType = new HBox(requestTypeCaption, requestTypelbl);
                            reqType.setPadding(new Insets(0, 10, 0, 10));
                            reqType.setSpacing(10);
                            // Print opens the bin release report for this request in a dialog; the
                            // test further down decides whether the button is visible at all.
                            JFXButton printBtn = new JFXButton("Print");
                            printBtn.setButtonType(JFXButton.ButtonType.RAISED);
                            printBtn.setStyle("-fx-background-color: #843C98;");
                            printBtn.setOnAction(event -> {
                                // Items are read from the local database first if none are in
                                // memory, so the report pane has lines to show.
                                if (req.getItems().isEmpty()) {
                                    loadRequestItem(req);
                                }
                                Dialog dialog = new Dialog();
                                dialog.initStyle(StageStyle.DECORATED);
                                dialog.initOwner(santa.stage);
                                dialog.setTitle("Release Items(s) Stock Report");
                                dialog.setResizable(true);

                                try {

                                    // If the report pane cannot be built, the error is logged and
                                    // shown and the handler returns before the dialog opens, so
                                    // the printed flag is not touched.
                                    dialog.getDialogPane().setContent(new ReportPane(santa, ReportType.ReleaseReportBin, req));
                                } catch (Exception ex) {
                                    Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, ex);
                                    mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
                                    return;
                                }
                                dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                                Optional<ButtonType> result = dialog.showAndWait();
                                // The printed flag is set the first time the report dialog closes
                                // through a button result, and is written at once with
                                // req.update(). Later prints leave it as it is.
                                if (!req.getIsPrinted() && result.isPresent()) {
                                    try {
                                        req.setIsPrinted(true);
                                        // This local requestDataList shadows the field of the same
                                        // name, so the list of server results held by the pane is
                                        // not touched by printing.
                                        RequestDataList requestDataList = new RequestDataList(da);
                                        requestDataList.getOriginalList().add(req);
                                        req.update();
                                    } catch (Exception ex) {
                                        // The flag was set in memory before update(), so if the
                                        // write fails it stays true on the object and only the log
                                        // records the failure; the next print will not retry the
                                        // write.
                                        Logger.getLogger(TransferPane.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            });
                            // Print is offered on the sending side of a RELEASED request: the to
                            // store for Inbound, the from store for Outbound.
                            if ((req.getStatus().equals(RequestStatus.RELEASED.name())) && ((req.getToStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && req.getRequestType().equals(RequestType.Inbound.name()))
                                    || (req.getFromStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && req.getRequestType().equals(RequestType.Outbound.name())))) {
                                printBtn.setVisible(true);
                            } else {
                                printBtn.setVisible(false);

                            }
                            JFXButton reloadBtn = new JFXButton("Reload");
                            reloadBtn.setButtonType(JFXButton.ButtonType.RAISED);
                            reloadBtn.setStyle("-fx-background-color: #00A86B;");
                            // Reload fetches this request afresh from the server and replaces its
                            // local rows.
                            reloadBtn.setOnAction(event -> loadSelectedRequest(req));
                            // pane2 grows between the two buttons so that Print sits at the left
                            // and Reload at the right, and the layout keeps its shape when Print
                            // is hidden.
                            Pane pane2 = new Pane();
                            HBox.setHgrow(pane2, Priority.ALWAYS);
                            HBox bottom = new HBox(printBtn, pane2, reloadBtn);
                            bottom.setPadding(new Insets(10, 10, 10, 10));
                            setTooltip(tooltip);
                            // Rows from top to bottom: code and date, originating store, target
                            // store, originating user, status, request type, and the button row.
                            VBox vBox = new VBox(header, fromStore, targettore, origuser, status, reqType, bottom);
                            setGraphic(vBox);
                        }
                    }
                };
                return cell;
            }
        });
        // The list is loaded only after the cell factory is set, so the first cells use the custom
        // layout.
        loadRequests();
        btnSearch.setOnAction(event -> {
            // A typed code is upper-cased and fetched from the server as a single request. An
            // empty box drops any server results and reloads from the local database only.
            if (!searchBox.getText().isEmpty()) {
                // A fresh Request carries only the typed code. loadSelectedRequest fills every
                // other field from the server and inserts it at the top of the list unless an
                // entry there already has the returned code.
                Request request = new Request(da);
                request.setCode(searchBox.getText().toUpperCase());
                loadSelectedRequest(request);
            } else {
                requestDataList.getOriginalList().clear();
                loadRequests();
            }

        });
    }

    /**
     * Sends the accept for every item not yet marked hasAccepted. On success it adds the entered
     * amounts to the accepted quantities, decides between COMPLETED and ACCEPTED, and writes the
     * request and its items locally. The HTTP call runs on a Service worker thread; every UI
     * change goes through Platform.runLater.
     */
    void Accept(Request request) {
        // Set before the payload is built, so AcceptingUser in the payload is the current user. It
        // stays on the in-memory request even when the call fails.
        request.setAcceptingUser(currentUser.getUserName());
        // Progress -1 is the indeterminate state. The bar is bound below to the service's
        // progress, which the task never updates from its initial -1, so it keeps animating until
        // its box is removed.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        // Each operation places its own overlay box on stackPane. Every exit path below removes
        // it; a path that skipped the removal would leave the pane covered.
        progressContainer = box;
        stackPane.getChildren().add(box);
        // Service.start() must be called on the FX thread, and Accept is reached from the
        // btnRelease handler, which runs there. createTask builds the task whose call() then runs
        // on a background thread.
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        // The endpoint path is appended with no separator, so the configured base
                        // URL must already end with one.
                        String url = "";
                        try {
                            url = santa.syncSetting.getBEURL();
                            url = url + "RRequest/AcceptRequestItems";

                            // The payload is an array holding exactly one request object with its
                            // items nested inside.
                            JSONArray jSONArray = new JSONArray();
                            JSONObject job = new JSONObject();
                            job.put("Code", request.getCode());
                            job.put("Reason", request.getReason());
                            // The Status field always carries RELEASED, also when an ACCEPTED
                            // request is accepted a second time.
                            job.put("Status", RequestStatus.RELEASED.name());
                            job.put("Reason", request.getReason());
                            // StoreCode is the from store whatever the request type, and
                            // DestinationStore is the to store, matching how loadSelectedRequest
                            // maps these keys back.
                            job.put("StoreCode", request.getFromStoreCode());
                            job.put("DocEntry", request.getDocEntry());
                            // Each timestamp builds its own SimpleDateFormat; that class is not
                            // thread-safe, so none is shared between this worker and other
                            // threads. Times are local time in yyyy-MM-dd HH:mm:ss form.
                            job.put("DateAccepted", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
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
                            // The request date must be set, or format throws and the outer catch
                            // shows the error without contacting the server.
                            job.put("RequestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(request.getRequestDate()));
                            JSONArray jab = new JSONArray();
                            // Items are sent in list order. An item with hasAccepted true is left
                            // out together with its serials, so a request whose items are all
                            // marked sends an empty RequestItems array.
                            for (RequestItem requestItem : request.getItems()) {
                                // Items already marked hasAccepted are left out, so a second
                                // accept sends only the remaining items.
                                if (requestItem.hasAccepted) {
                                    continue;
                                }
                                JSONObject joItem = new JSONObject();
                                joItem.put("RequestCode", request.getCode());
                                joItem.put("Quantity", requestItem.getQuantity());
                                joItem.put("DestinationStore", request.getToStoreCode());
                                joItem.put("ReleasedQty", requestItem.getReleasedQuantity());
                                joItem.put("ApprovedQty", requestItem.getApprovedQty());
                                // AcceptedQty carries only the amount entered in this round, not
                                // the running total. The total is added up locally after success.
                                joItem.put("AcceptedQty", requestItem.editableAccptQtyProperty().get());
                                joItem.put("ItemCode", requestItem.getItemCode());
                                joItem.put("ItemName", requestItem.getItemName());
                                joItem.put("Code", requestItem.getCode());
                                JSONArray jsonSerials = new JSONArray();
                                // Every serial of an included item is sent with IsAccepted false,
                                // whatever the flag stored on the serial.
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
                            // Timeouts come from static settings on Santa; the wait for a pooled
                            // connection reuses the socket timeout rather than a value of its own.
                            HttpPost httpPost = new HttpPost(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            // A client is built for each call and closed together with the
                            // response by the try block below.
                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                            // The whole payload is printed to standard output before sending.
                            System.out.println(jSONArray.toString());
                            // The JSON is written to a file and sent as the multipart part named
                            // payload, not as the request body.
                            File f = Santa.writePayLoadToFileAll(jSONArray.toString());
                            // The multipart body has a single binary part named payload, and the
                            // file's own name is sent as the part's file name.
                            HttpEntity reqEntity = MultipartEntityBuilder.create()
                                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                                    .addBinaryBody("payload", f, ContentType.DEFAULT_BINARY, f.getName()
                                    ).build();

                            httpPost.setEntity(reqEntity);
                            // Try-with-resources closes in reverse order, the response first and
                            // then the client.
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
                            // Both 200 and 204 count as success. Any other code shows the response
                            // body as the error text.
                            if ((response.getStatusLine().getStatusCode() != 200) && (response.getStatusLine().getStatusCode() != 204)) {
                                // The error body is read in full on the worker thread, since its
                                // stream is closed together with the response when the try block
                                // ends.
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();

                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                // The notification and the overlay removal touch the scene graph,
                                // so they go through runLater onto the FX thread.
                                Platform.runLater(() -> {
                                    mainPage.showNotification(NotificationType.Error, fullError, TransferReleasePane.this);
                                    stackPane.getChildren().remove(box);

                                });

                            } else {
                                //connection was established successfully 200
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader(response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent()));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                System.out.println("Output from Server .... \n");
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                // The connection manager is shut down once the body has been read;
                                // the try block then closes the client again on its way out.
                                httpClient.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();
                                // A success response must be a JSON object with a Message field;
                                // a 204 reply has no body and is taken as Success. Any value other
                                // than Success shows the first entry of Responses instead.
                                JSONObject ra = response.getStatusLine().getStatusCode() == 204
                                        ? new JSONObject().put("Message", "Success") : new JSONObject(result);
                                // The result is applied on the FX thread because it changes the
                                // list, the buttons and the status labels bound to the request.
                                Platform.runLater(() -> {
                                    try {
                                        if (ra.getString("Message").equals("Success")) {
                                            request.getItems().forEach(x -> {
                                                // Items already marked hasAccepted keep their
                                                // quantity; the rest add the entered amount.
                                                // Accepted 4 with 5 entered gives 9.
                                                int accptQty = x.hasAccepted ? x.getAcceptedQty() : (x.getAcceptedQty() + x.editableAccptQtyProperty().get());

                                                // The running total is stored on the item while the
                                                // entered amount in editableAccptQty is left as it
                                                // is.
                                                x.setAcceptedQty(accptQty);
                                            });
                                            // The request becomes COMPLETED only when every item
                                            // has accepted exactly what was released. One item at
                                            // released 10 and accepted 9 leaves it ACCEPTED.
                                            if (request.getItems().stream().filter(v -> v.getAcceptedQty() != v.getReleasedQuantity()).findAny().orElse(null) == null) {
                                                request.setStatus(RequestStatus.COMPLETED.name());
                                            } else {
                                                request.setStatus(RequestStatus.ACCEPTED.name());
                                            }

                                            // One-entry lists make update() act on this request
                                            // and its items alone. The request row is written
                                            // before the item rows.
                                            RequestDataList requestDataList = new RequestDataList(da);
                                            requestDataList.getOriginalList().add(request);

                                            RequestItemDataList requestItemDataList = new RequestItemDataList(da);
                                            requestItemDataList.getOriginalList().addAll(request.getItems());
                                            requestDataList.update();
                                            requestItemDataList.update();
                                            // Only btnRelease is hidden; btnReturn keeps its label
                                            // and visibility until the next selection redraws the
                                            // buttons.
                                            btnRelease.setVisible(false);
                                            stackPane.getChildren().remove(box);

                                            mainPage.showNotification(NotificationType.Success, "Request " + request.getCode() + " Successfully Accepted", TransferReleasePane.this);
                                            list.refresh();
                                            // The entry at the selected index is replaced so its
                                            // cell is redrawn with the new status colour. This
                                            // relies on the selection not moving while the call
                                            // ran.
                                            list.getItems().set(list.getSelectionModel().getSelectedIndex(), request);
                                        } else {
                                            // A non-Success reply must carry a Responses array,
                                            // and the first entry's Message is shown. If that
                                            // array is missing, the exception goes to the catch
                                            // below and its message is shown instead.
                                            JSONArray jSONArray1 = ra.getJSONArray("Responses");
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, jSONArray1.getJSONObject(0).getString("Message"), TransferReleasePane.this);
                                        }
                                    } catch (Exception ex) {
                                        // Whatever fails while applying the result, the overlay is
                                        // removed and the exception's message is shown; local rows
                                        // written before the failure stay written.
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
                                    }
                                });
                            }
                            }
                        } catch (Exception ex) {
                            // Failures before the reply is applied end here, for example a
                            // connection error, a timeout, a file write error or a body that is
                            // not JSON.
                            Platform.runLater(() -> {
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
                                stackPane.getChildren().remove(box);

                            });
                        }
                        // The task's return value is not read anywhere; all effects reach the
                        // screen through runLater.
                        return null;
                    }

                };
            }
        };
        progressIndicator.progressProperty().bind(service.progressProperty());
        // The service starts at once and Accept returns while the call is still in flight.
        service.start();
    }

    //Load individual Selected Request
    public void loadSelectedRequest(Request request) {
        // Same overlay handling as Accept: the box is added before the service starts and each
        // outcome below removes it.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0);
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
                            // GET with the request code as the requestCode query parameter. The
                            // reply holds one request with its items, serials, bin locations and
                            // doc history entries, or the literal null.
                            String url = santa.syncSetting.getBEURL() + "RRequest/GetRequstItemsLocations";
                            HttpGet httpGet = new HttpGet(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            httpGet.setHeader("Content-type", "application/json");
                            List<NameValuePair> listParam = new ArrayList<NameValuePair>();
                            listParam.add(new BasicNameValuePair("requestCode", request.getCode()));

                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                            // URIBuilder appends the encoded parameter to the URL's query string,
                            // so codes with special characters reach the server intact.
                            URI uri = new URIBuilder(httpGet.getURI())
                                    .addParameters(listParam)
                                    .build();
                            httpGet.setURI(uri);
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
                            if ((response.getStatusLine().getStatusCode() != 200) && (response.getStatusLine().getStatusCode() != 204)) {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();

                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, TransferReleasePane.this);
                                });

                            } else {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader(response.getEntity().getContent()));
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
                                // A missing request comes back as the literal null. The reading
                                // loop appends a newline to every line, so the text to compare is
                                // "null\n".
                                if (!result.equals("null\n")) {
                                    // A body that is neither null nor a JSON object throws here
                                    // and ends in the outer catch with nothing changed locally.
                                    JSONObject jSONObject = new JSONObject(result);
                                    // The code is overwritten with the server's, so a request
                                    // built from typed text takes the server's code from here on.
                                    request.setCode(jSONObject.isNull("Code") ? "" : jSONObject.getString("Code"));
                                    request.setReason(jSONObject.isNull("Reason") ? "" : jSONObject.getString("Reason"));
                                    // The status is set on the FX thread because visible cells
                                    // bind their label to it. The other fields are filled on the
                                    // worker thread before the request is shown.
                                    Platform.runLater(() -> {
                                        try {
                                            // A status that cannot be read is logged and the
                                            // request keeps the status it had.
                                            request.setStatus(jSONObject.isNull("Status") ? "" : (jSONObject.getString("Status")));

                                        } catch (JSONException ex) {
                                            Logger.getLogger(TransferReleasePane.class.getName()).log(Level.SEVERE, null, ex);
                                        }

                                    });
                                    // StoreCode maps to the from store and DestinationStore to the
                                    // to store, as in the payloads the actions send.
                                    request.setFromStoreCode(jSONObject.isNull("StoreCode") ? "" : jSONObject.getString("StoreCode"));
                                    request.setRequestType(jSONObject.isNull("RequestType") ? "" : jSONObject.getString("RequestType"));
                                    request.setOriginatedUser(jSONObject.isNull("OriginatingUser") ? "" : jSONObject.getString("OriginatingUser"));
                                    // DocEntry starts from the request's own field and may be
                                    // replaced by the doc history loop further down.
                                    request.setDocEntry(jSONObject.isNull("DocEntry") ? 0 : jSONObject.getInt("DocEntry"));
                                    // tempCode is kept for the local-row match on the FX thread
                                    // below.
                                    request.tempCode = jSONObject.isNull("StoreTempCode") ? "" : jSONObject.getString("StoreTempCode");
                                    // The Deleted flag decides later whether the local rows are
                                    // marked Removed or deleted and written again.
                                    request.isDeleted = (jSONObject.isNull("Deleted") ? false : jSONObject.getBoolean("Deleted"));
                                    // Dates arrive as yyyy-MM-dd'T'HH:mm:ss. Unlike the other
                                    // fields they have no fallback, so a missing date key fails
                                    // the whole load through the outer catch.
                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    Date dt = df.parse(jSONObject.getString("DateAccepted"));
                                    // Each parsed time is wrapped in java.sql.Date with the same
                                    // milliseconds, so the time of day is kept in the value.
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
                                    // A store code with no row in storeDataList gives an empty
                                    // name rather than failing the load.
                                    request.setFromStoreName(storeDataList.getOriginalList().stream().filter(s -> s.getCode().equals(request.getFromStoreCode())).map(s -> s.getName()).findAny().orElse(""));
                                    request.setToStoreName(storeDataList.getOriginalList().stream().filter(s -> s.getCode().equals(request.getToStoreCode())).map(s -> s.getName()).findAny().orElse(""));
                                    request.setReturningUser(jSONObject.isNull("ReturningUser") ? "" : jSONObject.getString("ReturningUser"));
                                    request.setReturningComment(jSONObject.isNull("ReturningComment") ? "" : jSONObject.getString("ReturningComment"));
                                    // The server's items replace whatever was in memory, including
                                    // amounts entered on the cards but not yet sent.
                                    request.getItems().clear();
                                    JSONArray requestArray = jSONObject.getJSONArray("RequestItems");
                                    for (int j = 0; j < requestArray.length(); j++) {
                                        JSONObject jsono = requestArray.getJSONObject(j);
                                        RequestItem requestItem = new RequestItem(da);
                                        // Each item's request code is taken from the Code of the
                                        // parent request object.
                                        requestItem.setRequestCode(jsono.isNull("Code") ? "" : jSONObject.getString("Code"));
                                        // A missing numeric field becomes 0 and a missing text
                                        // field becomes empty, so a partial item still loads.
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
                                        // Serials, ItemLocations, RequestItems and SapDocs are
                                        // read with getJSONArray, which throws when the key is
                                        // missing, so each must be present in the reply even when
                                        // empty.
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

                                        JSONArray jSONArrayBin = jsono.getJSONArray("ItemLocations");
                                        for (int k = 0; k < jSONArrayBin.length(); k++) {
                                            JSONObject jsono1 = jSONArrayBin.getJSONObject(k);
                                            RequestItemBin requestItemBin = new RequestItemBin(da);
                                            // A bin's code holds the bin location and its quantity
                                            // holds the picked quantity. Release sends that
                                            // quantity back as PickedQty.
                                            requestItemBin.setCode(jsono1.isNull("BinLocation") ? "" : jsono1.getString("BinLocation"));
                                            // Bins take their item code from the item and their
                                            // request code from the request, which already holds
                                            // the server's code at this point.
                                            requestItemBin.setItemCode(requestItem.getItemCode());
                                            requestItemBin.setRequestCode(request.getCode());
                                            requestItemBin.setAvailableQty(jsono1.isNull("AvailableQty") ? 0 : jsono1.getInt("AvailableQty"));
                                            // BinAbsEntry is stored as received and sent back
                                            // unchanged by Release.
                                            requestItemBin.setBinbsEntry(jsono1.isNull("BinAbsEntry") ? 0 : jsono1.getInt("BinAbsEntry"));
                                            requestItemBin.setQuantity(jsono1.isNull("PickedQty") ? 0 : jsono1.getInt("PickedQty"));

                                            requestItem.getRequestItemBins().add(requestItemBin);

                                        }
                                        request.getItems().add(requestItem);
                                    }
                                    JSONArray jSONArrayDoc = jSONObject.getJSONArray("SapDocs");
                                    for (int k = 0; k < jSONArrayDoc.length(); k++) {
                                        JSONObject jsono1 = jSONArrayDoc.getJSONObject(k);
                                        TransferSAPDockHistory transferDocHistory = new TransferSAPDockHistory();
                                        // The request code of a history entry is read as an
                                        // integer, unlike the request's own code.
                                        transferDocHistory.setRequestCode(jsono1.isNull("RequestCode") ? 0 : jsono1.getInt("RequestCode"));
                                        transferDocHistory.setDocEntry(jsono1.isNull("DocEntry") ? 0 : jsono1.getInt("DocEntry"));
                                        transferDocHistory.setRequestAction(jsono1.isNull("RequestStatus") ? "" : jsono1.getString("RequestStatus"));
                                        // CreatedDate has no fallback; a missing value throws and
                                        // ends the whole load in the outer catch.
                                        dt = df.parse(jsono1.getString("CreatedDate"));
                                        // Each doc history entry's creation date is also written
                                        // to the request's return date, so the last entry in the
                                        // array wins.
                                        request.returnDateProperty().set(new Date(dt.getTime()));
                                        transferDocHistory.setCreatedDate(new Date(dt.getTime()));
                                        transferDocHistory.setFromDescription(jsono1.isNull("FromDescription") ? "" : jsono1.getString("FromDescription"));
                                        transferDocHistory.setToDescription(jsono1.isNull("ToDescription") ? "" : jsono1.getString("ToDescription"));
                                        transferDocHistory.setUser(jsono1.isNull("StoreUser") ? "" : jsono1.getString("StoreUser"));
                                        // DocEntry follows the doc history entry whose action is
                                        // RELEASED. If there are several, the last one in the
                                        // array wins.
                                        if (transferDocHistory.getRequestAction().equals(RequestStatus.RELEASED.name())) {
                                            request.setDocEntry(transferDocHistory.getDocEntry());
                                        }
                                        // History entries are appended to the request's list in
                                        // the order they arrive.
                                        request.getDocHistories().add(transferDocHistory);

                                    }
                                    // The database writes and the list changes for this request
                                    // run together on the FX thread, after every field has been
                                    // filled.
                                    Platform.runLater(() -> {
                                        try {
                                            RequestDataList requestDataList = new RequestDataList(da);
                                            // Local rows are matched by either the server code or
                                            // the store temporary code, so a request first saved
                                            // under its temporary code is also found. Matching
                                            // rows are deleted unless the server marks the request
                                            // deleted.
                                            requestDataList.selectAll("Select * From Request where Code=? or Code=?", new ParameterValue[]{new ParameterValue("Code", JDBCType.VARCHAR, request.tempCode), new ParameterValue("Code", JDBCType.VARCHAR, request.getCode())});
                                            if (requestDataList.getOriginalList().size() > 0) {
                                                if (request.isDeleted) {
                                                    request.setState(ObjectState.Removed);
                                                } else {
                                                    try {
                                                        // Request rows are deleted by temporary or server
                                                        // code, but item and bin rows by the server code
                                                        // alone.
                                                        StockItemList.deleteAll("Delete From Request where Code=? or Code=?", new ParameterValue[]{new ParameterValue("Code", JDBCType.VARCHAR, request.tempCode), new ParameterValue("Code", JDBCType.VARCHAR, request.getCode())}, da);
                                                        StockItemList.deleteAll("Delete From RequestItem where requestCode=?", new ParameterValue[]{new ParameterValue("requestCode", JDBCType.VARCHAR, request.getCode())}, da);
                                                        StockItemList.deleteAll("Delete From RequestItemBin where requestCode=?", new ParameterValue[]{new ParameterValue("requestCode", JDBCType.VARCHAR, request.getCode())}, da);
                                                    } catch (Exception ex) {
                                                        // A failed delete is only logged; the writes below
                                                        // still go ahead.
                                                        Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
                                                    }
                                                }
                                            }
                                            // Unless it was marked Removed above, the request is
                                            // then written as New, so update() inserts a fresh row
                                            // after the delete above.
                                            if (!request.isDeleted || requestDataList.getOriginalList().isEmpty()) {
                                                request.setState(ObjectState.New);
                                            }
                                            // A new list is used for the write, so the lookup rows
                                            // selected above are not written back.
                                            requestDataList = new RequestDataList(da);
                                            requestDataList.getOriginalList().add(request);
                                            requestDataList.update();

                                            RequestItemDataList requestItemDataListt = new RequestItemDataList(da);
                                            RequestitemSerialDataList requestitemSerialDataList = new RequestitemSerialDataList(da);
                                            RequestItemBinDataList requestItemBinDataList = new RequestItemBinDataList(da);
                                            // A deleted request gets no item, serial or bin rows.
                                            if (!request.isDeleted) {
                                                requestItemDataListt.getOriginalList().addAll(request.getItems());
                                            }
                                            requestItemDataListt.getOriginalList().forEach(v -> {
                                                requestitemSerialDataList.getOriginalList().addAll(v.getSerials());
                                                // Bins are stored only for requests past APPROVED.
                                                // For an approved request they stay in memory until
                                                // Release stores those with a quantity above zero.
                                                if (!request.getStatus().equals(RequestStatus.APPROVED.name())) {
                                                    requestItemBinDataList.getOriginalList().addAll(v.getRequestItemBins());
                                                }
                                            });

                                            // Items are written before their bins, and both after
                                            // the request row.
                                            requestItemDataListt.update();
                                            requestItemBinDataList.update();
                                            //Update Requestitemserials
                                            requestitemSerialDataList.getOriginalList().forEach(v -> {
                                                // A serial with exactly one matching local row is
                                                // marked Changed so update() rewrites that row. With
                                                // no match, its state is left as constructed.
                                                RequestitemSerialDataList requestDataList1 = new RequestitemSerialDataList(da);
                                                // One lookup runs for each serial, matching on
                                                // serial and request item code.
                                                requestDataList1.selectAll("Select * From RequestitemSerial where Serial=? and RequestItemCode=?", new ParameterValue[]{new ParameterValue("Serial", JDBCType.VARCHAR, v.getSerial()), new ParameterValue("RequestItemCode", JDBCType.VARCHAR, v.getRequestItemCode())});
                                                // Two or more matching rows also leave the state as
                                                // constructed, just like no match.
                                                if (requestDataList1.getOriginalList().size() == 1) {
                                                    v.setState(ObjectState.Changed);
                                                }
                                            });
                                            requestitemSerialDataList.update();

                                            // The overlay is removed before the list is touched;
                                            // if anything below throws, the catch removes the same
                                            // box again.
                                            stackPane.getChildren().remove(box);
                                            // The request is added at the top only if no entry
                                            // already carries its code, so reloading an existing
                                            // entry does not duplicate it.
                                            if (list.getItems().stream().filter(x -> x.getCode().equals(request.getCode())).findAny().orElse(null) == null) {
                                                // When the list shows requestItemDataList's own
                                                // list, this insert also lands in that list; after
                                                // populateResult it lands only in the one-entry
                                                // list.
                                                list.getItems().add(0, request);
                                            }

                                            // Cards are rebuilt only while this request is selected.
                                            // The card flag is false only for APPROVED requests,
                                            // as in the selection listener.
                                            if (list.getSelectionModel().getSelectedItem() != null && list.getSelectionModel().getSelectedItem().getCode().equals(request.getCode())) {
                                                itemContainer.getChildren().clear();
                                                request.getItems().forEach(x -> {
                                                    itemContainer.getChildren().add(new TransferReleaseItemCard(TransferReleasePane.this, x, !request.getStatus().equals(RequestStatus.APPROVED.name())));
                                                });
                                            }
                                            list.refresh();
                                            // Loaded stops the selection listener from fetching
                                            // this request again.
                                            request.Loaded = true;
                                            // The selection is checked again after the insert
                                            // above, since an insert at index 0 moves later
                                            // entries down by one.
                                            if (list.getSelectionModel().getSelectedIndex() > -1 && list.getSelectionModel().getSelectedItem().getCode().equals(request.getCode())) {
                                                list.getItems().set(list.getSelectionModel().getSelectedIndex(), request);

                                            }
                                        } catch (Exception ex) {
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
                                        }
                                    });

                                } else {
                                    // A null reply removes the overlay and reports that no request
                                    // has this code; nothing in memory or in the database changes.
                                    Platform.runLater(() -> {
                                        try {
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, "Request Not Found", TransferReleasePane.this);
                                        } catch (Exception ex) {
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
                                        }
                                    });
                                }
                            }
                            }
                        } catch (Exception e) {
                            // Errors from the call or the parse end here. A failure before the
                            // runLater block leaves the local rows untouched.
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), TransferReleasePane.this);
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
     * True when some item not yet marked hasAccepted would exceed its released quantity once the
     * entered amount is added. Released 10, accepted 4 and entered 7 gives 11, so it returns true.
     */
    boolean isAcceptedQtyGreaterThanReleaseQty(Request req) {
        // count() walks every item; the result is the same as stopping at the first match.
        if (req.getItems().stream().filter(c -> (c.editableAccptQtyProperty().get() + c.getAcceptedQty() > c.getReleasedQuantity() && !c.hasAccepted)).count() > 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Suggestions for the search box. Null or empty text gives an empty list.
     */
    public List<Request> searchResult(String searchString) {
        // A LinkedList collects the results, while the early return for empty text hands back a
        // separate empty ArrayList.
        LinkedList<Request> searchResult = new LinkedList();
        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        }
        try {

            // Local search results are filtered again to codes that contain the text, ignoring
            // case.
            List<Request> result = RequestDataList.searchRequest(searchString, da, "").stream().filter(e -> e.getCode().toLowerCase().contains(searchString.toLowerCase())).collect(Collectors.toList());
            // With no match, the whole loaded list is offered instead, so suggestions stay
            // non-empty while requests are loaded.
            searchResult.addAll(result.isEmpty() ? requestItemDataList.getOriginalList() : result);
            // subList over the full range returns a view backed by searchResult, not a separate
            // copy.
            return searchResult.subList(0, searchResult.size());
        } catch (SQLException ex) {
            // On a database error the error is logged and the still-empty list is returned, so the
            // search box shows no suggestions.
            Logger.getLogger(TransferReleasePane.class.getName()).log(Level.SEVERE, null, ex);
        }
        return searchResult;
    }

    /**
     * Shows only the given request by giving the list a new items list. The list stops sharing
     * requestItemDataList until loadRequests sets it back.
     */
    public void populateResult(Request data) {
        ObservableList<Request> lsit = FXCollections.observableArrayList();
        lsit.add(data);
        // The list is first given an empty list and then the one-entry list. The forEach runs
        // once, since lsit holds one request.
        list.setItems(FXCollections.observableArrayList());
        lsit.forEach(val -> {
            list.setItems(lsit);
        });
        list.refresh();
    }

    /**
     * Fetches requests matching this request's code for the current store, and rebuilds their
     * local request, item and serial rows (no bins). It then stamps the transfer read time and
     * reloads the list. The database writes run on the worker thread here.
     */
    void reloadRequest(Request request1) {

        // Progress box as in the other operations; every branch below removes it.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0);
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
                            // GET with storeCode set to the current store and searchString set to
                            // the given request's code. The reply is a JSON array of requests.
                            String url = santa.syncSetting.getBEURL() + "RRequest/GetRequestsRegular";
                            HttpGet httpGet = new HttpGet(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            httpGet.setHeader("Content-type", "application/json");
                            List<NameValuePair> listParam = new ArrayList<NameValuePair>();
                            listParam.add(new BasicNameValuePair("storeCode", currentUser.getParentCompany().getStoreCode()));
                            listParam.add(new BasicNameValuePair("searchString", request1.getCode()));
                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                            URI uri = new URIBuilder(httpGet.getURI())
                                    .addParameters(listParam)
                                    .build();
                            httpGet.setURI(uri);
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
                            if ((response.getStatusLine().getStatusCode() != 200) && (response.getStatusLine().getStatusCode() != 204)) {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();

                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, TransferReleasePane.this);
                                });

                            } else {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader(response.getEntity() == null ? new ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent()));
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
                                // A body that is not a JSON array throws and ends in the outer
                                // catch.
                                JSONArray ra = new JSONArray(result);
                                // An empty array leaves local data and requestDataList untouched
                                // and only reports that nothing was found.
                                if (ra.length() > 0) {
                                    // loadRequests appends requestDataList, so it is cleared
                                    // before being refilled with the server results.
                                    requestDataList.getOriginalList().clear();
                                    for (int i = 0; i < ra.length(); i++) {
                                        JSONObject jSONObject = ra.getJSONObject(i);
                                        // A new Request is built for each entry; the request
                                        // passed in is used only for its code.
                                        Request request = new Request(da);
                                        request.setCode(jSONObject.isNull("Code") ? "" : jSONObject.getString("Code"));
                                        request.setReason(jSONObject.isNull("Reason") ? "" : jSONObject.getString("Reason"));
                                        // Status is set here on the worker thread; these objects
                                        // are not yet shown, so no bound label is touched.
                                        request.setStatus(jSONObject.isNull("Status") ? "" : (jSONObject.getString("Status")));
                                        request.setFromStoreCode(jSONObject.isNull("StoreCode") ? "" : jSONObject.getString("StoreCode"));
                                        request.setRequestType(jSONObject.isNull("RequestType") ? "" : jSONObject.getString("RequestType"));
                                        request.setOriginatedUser(jSONObject.isNull("OriginatingUser") ? "" : jSONObject.getString("OriginatingUser"));
                                        request.setDocEntry(jSONObject.isNull("DocEntry") ? 0 : jSONObject.getInt("DocEntry"));
                                        request.tempCode = jSONObject.isNull("StoreTempCode") ? "" : jSONObject.getString("StoreTempCode");
                                        request.isDeleted = (jSONObject.isNull("Deleted") ? false : jSONObject.getBoolean("Deleted"));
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
                                        JSONArray requestArray = jSONObject.getJSONArray("RequestItems");
                                        for (int j = 0; j < requestArray.length(); j++) {
                                            JSONObject jsono = requestArray.getJSONObject(j);
                                            RequestItem requestItem = new RequestItem(da);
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
                                                // Only this load path sets the request code on each
                                                // serial.
                                                requestitemSerial.setRequestCode(request.getCode());
                                                requestItem.getSerials().add(requestitemSerial);
                                            }
                                            request.getItems().add(requestItem);

                                        }
                                        JSONArray jSONArrayDoc = jSONObject.getJSONArray("SapDocs");
                                        for (int k = 0; k < jSONArrayDoc.length(); k++) {
                                            JSONObject jsono1 = jSONArrayDoc.getJSONObject(k);
                                            TransferSAPDockHistory transferDocHistory = new TransferSAPDockHistory();
                                            transferDocHistory.setRequestCode(jsono1.isNull("RequestCode") ? 0 : jsono1.getInt("RequestCode"));
                                            transferDocHistory.setDocEntry(jsono1.isNull("DocEntry") ? 0 : jsono1.getInt("DocEntry"));
                                            transferDocHistory.setRequestAction(jsono1.isNull("RequestStatus") ? "" : jsono1.getString("RequestStatus"));
                                            dt = df.parse(jsono1.getString("CreatedDate"));
                                            request.returnDateProperty().set(new Date(dt.getTime()));
                                            transferDocHistory.setCreatedDate(new Date(dt.getTime()));
                                            transferDocHistory.setFromDescription(jsono1.isNull("FromDescription") ? "" : jsono1.getString("FromDescription"));
                                            transferDocHistory.setToDescription(jsono1.isNull("ToDescription") ? "" : jsono1.getString("ToDescription"));
                                            transferDocHistory.setUser(jsono1.isNull("StoreUser") ? "" : jsono1.getString("StoreUser"));
                                            if (transferDocHistory.getRequestAction().equals(RequestStatus.RELEASED.name())) {
                                                request.setDocEntry(transferDocHistory.getDocEntry());
                                            }
                                            request.getDocHistories().add(transferDocHistory);

                                        }
                                        requestDataList.getOriginalList().add(request);
                                    }
                                    // Same matching as in loadSelectedRequest: rows under the
                                    // temporary or server code are deleted unless the server marks
                                    // the request deleted.
                                    requestDataList.getOriginalList().forEach(t -> {
                                        // This lookup list shadows the requestDataList field
                                        // inside the lambda.
                                        RequestDataList requestDataList = new RequestDataList(da);
                                        requestDataList.selectAll("Select * From Request where Code=? or Code=?", new ParameterValue[]{new ParameterValue("Code", JDBCType.VARCHAR, t.tempCode), new ParameterValue("Code", JDBCType.VARCHAR, t.getCode())});
                                        if (requestDataList.getOriginalList().size() > 0) {
                                            if (t.isDeleted) {
                                                t.setState(ObjectState.Removed);
                                            } else {
                                                try {
                                                    StockItemList.deleteAll("Delete From Request where Code=? or Code=?", new ParameterValue[]{new ParameterValue("Code", JDBCType.VARCHAR, t.tempCode), new ParameterValue("Code", JDBCType.VARCHAR, t.getCode())}, da);
                                                    // No RequestItemBin rows are deleted here, and none
                                                    // are written below.
                                                    StockItemList.deleteAll("Delete From RequestItem where requestCode=?", new ParameterValue[]{new ParameterValue("requestCode", JDBCType.VARCHAR, t.getCode())}, da);
                                                } catch (Exception ex) {
                                                    Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
                                                }
                                            }
                                        }

                                    });
                                    int size = requestDataList.getOriginalList().size();
                                    // The request rows are written on the worker thread here.
                                    requestDataList.update();

                                    RequestItemDataList requestItemDataListt = new RequestItemDataList(da);
                                    RequestitemSerialDataList requestitemSerialDataList = new RequestitemSerialDataList(da);

                                    // Items and serials are written only for requests not marked
                                    // deleted.
                                    requestDataList.getOriginalList().forEach(v -> {
                                        if (!v.isDeleted) {
                                            requestItemDataListt.getOriginalList().addAll(v.getItems());
                                        }

                                    });
                                    // Serials are gathered only from the items just collected, so
                                    // requests marked deleted contribute none.
                                    requestItemDataListt.getOriginalList().forEach(v -> {
                                        requestitemSerialDataList.getOriginalList().addAll(v.getSerials());

                                    });
                                    // Item rows are written after the request rows.
                                    requestItemDataListt.update();

                                    //Update Requestitemserials
                                    requestitemSerialDataList.getOriginalList().forEach(v -> {
                                        // As in loadSelectedRequest, one lookup per serial decides
                                        // between rewriting the row and the constructed state.
                                        RequestitemSerialDataList requestDataList = new RequestitemSerialDataList(da);
                                        requestDataList.selectAll("Select * From RequestitemSerial where Serial=? and RequestItemCode=?", new ParameterValue[]{new ParameterValue("Serial", JDBCType.VARCHAR, v.getSerial()), new ParameterValue("RequestItemCode", JDBCType.VARCHAR, v.getRequestItemCode())});
                                        if (requestDataList.getOriginalList().size() == 1) {
                                            v.setState(ObjectState.Changed);
                                        }
                                    });
                                    requestitemSerialDataList.update();
                                    //Update the New Last Date Read
                                    SyncSettingDataList sdl = new SyncSettingDataList(da);
                                    // The transfer read time moves to now only after all local
                                    // writes above have gone through.
                                    santa.syncSetting.setTransferLastDateRead(new java.sql.Timestamp(new java.util.Date().getTime()));
                                    sdl.getOriginalList().add(santa.syncSetting);
                                    // The updated sync setting is written through a one-entry
                                    // list.
                                    sdl.update();
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Success, "Request reloaded successfully", TransferReleasePane.this);
                                        // The server results are dropped before loadRequests, so
                                        // the list shows only what the local query returns.
                                        requestDataList.getOriginalList().clear();
                                        // loadRequests reads back from the local database what was
                                        // just written here.
                                        loadRequests();
                                    });
                                } else {
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Information, "No Request Found", TransferReleasePane.this);
                                    });
                                }
                            }
                            }
                        } catch (Exception e) {
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), TransferReleasePane.this);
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
     * Fetches requests matching the search box text for the current store and stores them locally
     * as reloadRequest does. Here the database work runs on the FX thread, not the worker thread.
     */
    void search() {
        // The overlay is added on the FX thread before the service starts.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0);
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
                            String url = santa.syncSetting.getBEURL() + "RRequest/GetRequestsRegular";
                            HttpGet httpGet = new HttpGet(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            httpGet.setHeader("Content-type", "application/json");
                            List<NameValuePair> listParam = new ArrayList<NameValuePair>();
                            listParam.add(new BasicNameValuePair("storeCode", currentUser.getParentCompany().getStoreCode()));
                            // The search text is read when the task runs, not when search() is
                            // called.
                            listParam.add(new BasicNameValuePair("searchString", searchBox.getText()));
                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                            URI uri = new URIBuilder(httpGet.getURI())
                                    .addParameters(listParam)
                                    .build();
                            httpGet.setURI(uri);
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
                            if ((response.getStatusLine().getStatusCode() != 200) && (response.getStatusLine().getStatusCode() != 204)) {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();

                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, TransferReleasePane.this);
                                });

                            } else {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader(response.getEntity() == null ? new ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent()));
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
                                JSONArray ra = new JSONArray(result);
                                if (ra.length() > 0) {
                                    // Earlier server results are dropped before this reply's
                                    // requests are added.
                                    requestDataList.getOriginalList().clear();
                                    for (int i = 0; i < ra.length(); i++) {
                                        JSONObject jSONObject = ra.getJSONObject(i);
                                        Request request = new Request(da);
                                        request.setCode(jSONObject.isNull("Code") ? "" : jSONObject.getString("Code"));
                                        request.setReason(jSONObject.isNull("Reason") ? "" : jSONObject.getString("Reason"));
                                        request.setStatus(jSONObject.isNull("Status") ? "" : (jSONObject.getString("Status")));
                                        request.setFromStoreCode(jSONObject.isNull("StoreCode") ? "" : jSONObject.getString("StoreCode"));
                                        request.setRequestType(jSONObject.isNull("RequestType") ? "" : jSONObject.getString("RequestType"));
                                        request.setOriginatedUser(jSONObject.isNull("OriginatingUser") ? "" : jSONObject.getString("OriginatingUser"));
                                        request.setDocEntry(jSONObject.isNull("DocEntry") ? 0 : jSONObject.getInt("DocEntry"));
                                        request.tempCode = jSONObject.isNull("StoreTempCode") ? "" : jSONObject.getString("StoreTempCode");
                                        request.isDeleted = (jSONObject.isNull("Deleted") ? false : jSONObject.getBoolean("Deleted"));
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
                                        JSONArray requestArray = jSONObject.getJSONArray("RequestItems");
                                        for (int j = 0; j < requestArray.length(); j++) {
                                            JSONObject jsono = requestArray.getJSONObject(j);
                                            RequestItem requestItem = new RequestItem(da);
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
                                        JSONArray jSONArrayDoc = jSONObject.getJSONArray("SapDocs");
                                        for (int k = 0; k < jSONArrayDoc.length(); k++) {
                                            JSONObject jsono1 = jSONArrayDoc.getJSONObject(k);
                                            TransferSAPDockHistory transferDocHistory = new TransferSAPDockHistory();
                                            transferDocHistory.setRequestCode(jsono1.isNull("RequestCode") ? 0 : jsono1.getInt("RequestCode"));
                                            transferDocHistory.setDocEntry(jsono1.isNull("DocEntry") ? 0 : jsono1.getInt("DocEntry"));
                                            transferDocHistory.setRequestAction(jsono1.isNull("RequestStatus") ? "" : jsono1.getString("RequestStatus"));
                                            dt = df.parse(jsono1.getString("CreatedDate"));
                                            request.returnDateProperty().set(new Date(dt.getTime()));
                                            transferDocHistory.setCreatedDate(new Date(dt.getTime()));
                                            transferDocHistory.setFromDescription(jsono1.isNull("FromDescription") ? "" : jsono1.getString("FromDescription"));
                                            transferDocHistory.setToDescription(jsono1.isNull("ToDescription") ? "" : jsono1.getString("ToDescription"));
                                            transferDocHistory.setUser(jsono1.isNull("StoreUser") ? "" : jsono1.getString("StoreUser"));
                                            if (transferDocHistory.getRequestAction().equals(RequestStatus.RELEASED.name())) {
                                                request.setDocEntry(transferDocHistory.getDocEntry());
                                            }
                                            request.getDocHistories().add(transferDocHistory);

                                        }
                                        requestDataList.getOriginalList().add(request);
                                    }
                                    // The lookup and delete of matching local rows still run here
                                    // on the worker thread; only the writes after them move to the
                                    // FX thread.
                                    requestDataList.getOriginalList().forEach(t -> {
                                        RequestDataList requestDataList = new RequestDataList(da);
                                        requestDataList.selectAll("Select * From Request where Code=? or Code=?", new ParameterValue[]{new ParameterValue("Code", JDBCType.VARCHAR, t.tempCode), new ParameterValue("Code", JDBCType.VARCHAR, t.getCode())});
                                        if (requestDataList.getOriginalList().size() > 0) {
                                            if (t.isDeleted) {
                                                t.setState(ObjectState.Removed);
                                            } else {
                                                try {
                                                    StockItemList.deleteAll("Delete From Request where Code=? or Code=?", new ParameterValue[]{new ParameterValue("Code", JDBCType.VARCHAR, t.tempCode), new ParameterValue("Code", JDBCType.VARCHAR, t.getCode())}, da);
                                                    StockItemList.deleteAll("Delete From RequestItem where requestCode=?", new ParameterValue[]{new ParameterValue("requestCode", JDBCType.VARCHAR, t.getCode())}, da);
                                                } catch (Exception ex) {
                                                    Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, null, ex);
                                                }
                                            }
                                        }

                                    });

                                    Platform.runLater(() -> {
                                        try {
                                            int size = requestDataList.getOriginalList().size();
                                            // Request rows are written first, then items, then
                                            // serials, then the sync setting.
                                            requestDataList.update();

                                            RequestItemDataList requestItemDataListt = new RequestItemDataList(da);
                                            RequestitemSerialDataList requestitemSerialDataList = new RequestitemSerialDataList(da);

                                            requestDataList.getOriginalList().forEach(v -> {
                                                if (!v.isDeleted) {
                                                    requestItemDataListt.getOriginalList().addAll(v.getItems());
                                                }

                                            });
                                            requestItemDataListt.getOriginalList().forEach(v -> {
                                                requestitemSerialDataList.getOriginalList().addAll(v.getSerials());

                                            });
                                            requestItemDataListt.update();

                                            //Update Requestitemserials
                                            requestitemSerialDataList.getOriginalList().forEach(v -> {
                                                RequestitemSerialDataList requestDataList = new RequestitemSerialDataList(da);
                                                requestDataList.selectAll("Select * From RequestitemSerial where Serial=? and RequestItemCode=?", new ParameterValue[]{new ParameterValue("Serial", JDBCType.VARCHAR, v.getSerial()), new ParameterValue("RequestItemCode", JDBCType.VARCHAR, v.getRequestItemCode())});
                                                if (requestDataList.getOriginalList().size() == 1) {
                                                    v.setState(ObjectState.Changed);
                                                }
                                            });
                                            requestitemSerialDataList.update();
                                            //Update the New Last Date Read
                                            SyncSettingDataList sdl = new SyncSettingDataList(da);
                                            // The transfer read time moves to now only after the
                                            // request, item and serial rows have been written.
                                            santa.syncSetting.setTransferLastDateRead(new java.sql.Timestamp(new java.util.Date().getTime()));
                                            sdl.getOriginalList().add(santa.syncSetting);
                                            sdl.update();

                                            // The overlay is removed before the list reload, and
                                            // the success notice comes after it.
                                            stackPane.getChildren().remove(box);
                                            // The first result's code is pinned to the top by
                                            // loadRequests. requestDataList is not cleared here,
                                            // so the server results are also appended after the
                                            // local rows.
                                            searchRequest = requestDataList.getOriginalList().isEmpty() ? "" : requestDataList.getOriginalList().get(0).getCode();
                                            // loadRequests reads the pinned code and clears it
                                            // again.
                                            loadRequests();
                                            mainPage.showNotification(NotificationType.Success, "Request reloaded successfully", TransferReleasePane.this);

                                        } catch (Exception ex) {
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
                                        }

                                    });

                                } else {
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Information, "No Request Found", TransferReleasePane.this);
                                    });
                                }
                            }
                            }
                        } catch (Exception e) {
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), TransferReleasePane.this);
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
     * Sends the released quantities and the picked bins. On success it marks the request RELEASED,
     * takes the journal number as DocEntry, and writes the request, its items and the picked bins
     * locally.
     */
    void Release(Request request) {
        // The releasing user and date are set before the call, so they stay on the in-memory
        // request even if the call fails.
        request.setReleasingUser(currentUser.getUserName());
        // The release date goes on the request now; the payload's ReleaseDate is a separate
        // timestamp taken when the task builds it.
        request.setReleaseDate(new Date());
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0);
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
                        String url = "";
                        try {
                            url = santa.syncSetting.getBEURL();
                            // Endpoint for releasing; the reply is a JSON object with Message and
                            // Responses.
                            url = url + "RRequest/ReleaseRequestItems";

                            JSONArray jSONArray = new JSONArray();
                            JSONObject job = new JSONObject();
                            job.put("Code", request.getCode());
                            job.put("Reason", request.getReason());
                            // The Status field carries APPROVED, the only status from which a
                            // release is started.
                            job.put("Status", RequestStatus.APPROVED.name());
                            job.put("Reason", request.getReason());
                            // StoreCode is the from store, as in the other payloads.
                            job.put("StoreCode", request.getFromStoreCode());
                            job.put("DocEntry", request.getDocEntry());
                            job.put("ReleaseDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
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
                            job.put("RequestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(request.getRequestDate()));
                            JSONArray jab = new JSONArray();
                            // Every item is sent, including those with a released quantity of 0;
                            // the btnRelease checks require only that at least one is above 0.
                            for (RequestItem requestItem : request.getItems()) {
                                JSONObject joItem = new JSONObject();
                                joItem.put("RequestCode", request.getCode());
                                joItem.put("Quantity", requestItem.getQuantity());
                                joItem.put("DestinationStore", request.getToStoreCode());
                                // ReleasedQty is the quantity released now; no accepted quantity
                                // is sent.
                                joItem.put("ReleasedQty", requestItem.getReleasedQuantity());
                                joItem.put("ApprovedQty", requestItem.getApprovedQty());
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
                                JSONArray jsonBins = new JSONArray();
                                for (RequestItemBin bin : requestItem.getRequestItemBins()) {
                                    // Only bins with a picked quantity above zero are sent.
                                    if (bin.getQuantity() > 0) {
                                        JSONObject jsBin = new JSONObject();
                                        // BinLocation carries the bin's code, which
                                        // loadSelectedRequest filled from the server's
                                        // BinLocation.
                                        jsBin.put("BinLocation", bin.getCode());
                                        // RequestItemCode carries the bin's item code, as set when
                                        // the bin was loaded.
                                        jsBin.put("RequestItemCode", bin.getItemCode());
                                        jsBin.put("AvailableQty", bin.getAvailableQty());
                                        jsBin.put("PickedQty", bin.getQuantity());
                                        jsBin.put("BinAbsEntry", bin.getBinbsEntry());
                                        jsonBins.put(jsBin);

                                    }
                                }
                                joItem.put("ItemLocations", jsonBins);
                                jab.put(joItem);
                            }
                            job.put("RequestItems", jab);
                            jSONArray.put(job);
                            HttpPost httpPost = new HttpPost(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                            // The payload is written to a file before upload, as in Accept.
                            File f = Santa.writePayLoadToFileAll(jSONArray.toString());

                            HttpEntity reqEntity = MultipartEntityBuilder.create()
                                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                                    .addBinaryBody("payload", f, ContentType.DEFAULT_BINARY, f.getName()
                                    ).build();
                            httpPost.setEntity(reqEntity);
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
                            if ((response.getStatusLine().getStatusCode() != 200) && (response.getStatusLine().getStatusCode() != 204)) {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();

                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, TransferReleasePane.this);
                                });

                            } else {
                                //connection was established successfully 200
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader(response.getEntity().getContent()));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();

                                while ((output = br.readLine()) != null) {
                                    // In this branch the reply is not printed.
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                httpClient.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();
                                // The body must be a JSON object; anything else throws and ends in
                                // the outer catch.
                                JSONObject ra = new JSONObject(result);
                                Platform.runLater(() -> {
                                    try {
                                        if (ra.getString("Message").equals("Success")) {

                                            request.setStatus(RequestStatus.RELEASED.name());
                                            // A Success reply must also carry Responses with at
                                            // least one entry holding JournalNo.
                                            JSONArray jSONArray1 = ra.getJSONArray("Responses");
                                            // The JournalNo of the first response entry becomes
                                            // the request's DocEntry.
                                            request.setDocEntry(jSONArray1.getJSONObject(0).getInt("JournalNo"));
                                            RequestDataList requestDataList = new RequestDataList(da);
                                            requestDataList.getOriginalList().add(request);
                                            // The request row is written before the items and
                                            // bins.
                                            requestDataList.update();

                                            RequestItemDataList requestItemDataList = new RequestItemDataList(da);
                                            requestItemDataList.getOriginalList().addAll(request.getItems());

                                            RequestItemBinDataList requestItemBinDataList = new RequestItemBinDataList(da);
                                            request.getItems().forEach(val -> {
                                                // Only bins with a quantity above zero are stored,
                                                // and only after the server has confirmed the
                                                // release.
                                                requestItemBinDataList.getOriginalList().addAll(val.getRequestItemBins().stream().filter(c -> c.getQuantity() > 0).collect(Collectors.toList()));

                                            });

                                            requestItemDataList.update();
                                            requestItemBinDataList.update();
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Success, "Request " + request.getCode() + " Successfully Released", TransferReleasePane.this);
                                            list.refresh();
                                            // As in Accept, the selected entry is replaced so its
                                            // cell redraws with the RELEASED colour.
                                            list.getItems().set(list.getSelectionModel().getSelectedIndex(), request);
                                        } else {
                                            JSONArray jSONArray1 = ra.getJSONArray("Responses");
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, jSONArray1.getJSONObject(0).getString("Message"), TransferReleasePane.this);
                                        }
                                    } catch (Exception ex) {
                                        // The error is shown and logged, then the overlay is
                                        // removed.
                                        mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
                                        Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                                        stackPane.getChildren().remove(box);
                                    }
                                });

                            }
                            }
                        } catch (Exception ex) {
                            // Failures before the reply is applied are logged as well as shown.
                            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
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
     * Confirms a returned request on the sending side. On success the request becomes COMPLETED,
     * and each item's returned quantity is set to released minus accepted.
     */
    void ReturnAccept(Request request) {
        // The returning user becomes the current user, replacing the value loaded with the
        // request; it is set before the call, so it stays on failure.
        request.setReturningUser(currentUser.getUserName());
        request.setReturnDate(new Date());
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0);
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
                            String url = santa.syncSetting.getBEURL();
                            // Endpoint for confirming a return on the sending side.
                            url = url + "RRequest/AcceptRequestItemsInwards";

                            JSONArray jSONArray = new JSONArray();
                            JSONObject job = new JSONObject();
                            job.put("Code", request.getCode());
                            job.put("Reason", request.getReason());
                            job.put("Status", RequestStatus.RELEASED);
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
                            job.put("RequestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(request.getRequestDate()));
                            JSONArray jab = new JSONArray();
                            // Items missing from memory are read from the local database here, on
                            // the worker thread.
                            if (request.getItems().isEmpty()) {
                                loadRequestItem(request);
                            }
                            for (RequestItem requestItem : request.getItems()) {
                                JSONObject joItem = new JSONObject();
                                joItem.put("RequestCode", request.getCode());
                                joItem.put("Quantity", requestItem.getQuantity());
                                joItem.put("DestinationStore", request.getToStoreCode());
                                joItem.put("ReleasedQty", requestItem.getReleasedQuantity());
                                joItem.put("ApprovedQty", requestItem.getApprovedQty());
                                joItem.put("AcceptedQty", requestItem.getAcceptedQty());
                                // The item object is partly filled before this test. Items with
                                // nothing returned are skipped and that object is dropped.
                                if (requestItem.getReturnedQty() == 0) {
                                    continue;
                                }
                                // ReturnedQty is the stored value loaded with the request, not
                                // computed here.
                                joItem.put("ReturnedQty", requestItem.getReturnedQty());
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

                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                            File f = Santa.writePayLoadToFileAll(jSONArray.toString());

                            HttpEntity reqEntity = MultipartEntityBuilder.create()
                                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                                    .addBinaryBody("payload", f, ContentType.DEFAULT_BINARY, f.getName()
                                    ).build();
                            httpPost.setEntity(reqEntity);
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
                            if ((response.getStatusLine().getStatusCode() != 200) && (response.getStatusLine().getStatusCode() != 204)) {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();

                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, TransferReleasePane.this);
                                });

                            } else {
                                //connection was established successfully 200
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader(response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent()));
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
                                // A 204 reply with no body counts as Success.
                                JSONObject ra = response.getStatusLine().getStatusCode() == 204
                                        ? new JSONObject().put("Message", "Success") : new JSONObject(result);
                                Platform.runLater(() -> {
                                    try {
                                        if (ra.getString("Message").equals("Success")) {
                                            // COMPLETED is set first; the quantities below are
                                            // then written together with it.
                                            request.setStatus(RequestStatus.COMPLETED.name());
                                            RequestDataList requestDataList = new RequestDataList(da);
                                            requestDataList.getOriginalList().add(request);
                                            request.getItems().forEach(val -> {
                                                // Released 10 with 7 accepted gives a returned
                                                // quantity of 3.
                                                val.setReturnedQty(val.getReleasedQuantity() - val.getAcceptedQty());
                                            });
                                            RequestItemDataList requestItemDataList = new RequestItemDataList(da);
                                            requestItemDataList.getOriginalList().addAll(request.getItems());
                                            requestDataList.update();
                                            requestItemDataList.update();
                                            // Only btnRelease is hidden; btnReturn keeps its
                                            // Accept Return label until the next selection.
                                            btnRelease.setVisible(false);
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Success, "Operation Successful", TransferReleasePane.this);
                                            list.refresh();
                                            // The entry at the selected index is replaced so its
                                            // cell redraws with the COMPLETED colour.
                                            list.getItems().set(list.getSelectionModel().getSelectedIndex(), request);
                                        } else {
                                            JSONArray jSONArray1 = ra.getJSONArray("Responses");
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, jSONArray1.getJSONObject(0).getString("Message"), TransferReleasePane.this);
                                        }
                                    } catch (Exception ex) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
                                        Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                });
                            }
                            }
                        } catch (Exception ex) {
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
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
     * Reads items and their bins from the local database only when none are in memory, so repeated
     * calls do not add duplicates.
     */
    void loadRequestItem(Request req) {
        if (req.getItems().isEmpty()) {
            // Items are matched by request code.
            RequestItemDataList requestItemDataList1 = new RequestItemDataList(da);
            requestItemDataList1.selectAll("Select * from RequestItem where requestCode=?", new ParameterValue[]{new ParameterValue("requestCode", JDBCType.VARCHAR, req.getCode())});
            // Bins are read for each item before the items join the request.
            requestItemDataList1.getOriginalList().forEach(val -> {
                loadRequestItemBin(val);

            });
            // Items are added only now, after their bins are filled.
            req.getItems().addAll(requestItemDataList1.getOriginalList());

        }
    }

    /**
     * Bins are matched by request code and item code, and are read only when the item holds none
     * in memory.
     */
    void loadRequestItemBin(RequestItem reqItem) {
        if (reqItem.getRequestItemBins().isEmpty()) {
            RequestItemBinDataList requestItemDataList1 = new RequestItemBinDataList(da);
            requestItemDataList1.selectAll("Select * from RequestItemBin where requestCode=? and itemCode=?", new ParameterValue[]{new ParameterValue("requestCode", JDBCType.VARCHAR, reqItem.getRequestCode()),
                    new ParameterValue("requestCode", JDBCType.VARCHAR, reqItem.getItemCode())});
            // The bins found are appended to the item's list, which was empty.
            reqItem.getRequestItemBins().addAll(requestItemDataList1.getOriginalList());
        }
    }

    /**
     * Rebuilds the list from local requests between the two date pickers, then appends any
     * requests held in requestDataList. Items are reloaded from the database for every request,
     * which drops any unsaved quantities held in memory.
     */
    private void loadRequests() {
        // Both pickers must hold a date, since java.sql.Date.valueOf fails on null; the
        // constructor sets them.
        requestItemDataList.selectApprovedByDateWithNotCompleted(java.sql.Date.valueOf(from.getValue()), java.sql.Date.valueOf(to.getValue()), da);
        // A request whose code matches searchRequest is moved to the front of the list.
        if (!searchRequest.isEmpty()) {
            // Only a request found among the local rows is pinned; server results appended later
            // are not searched.
            Request sRequest = requestItemDataList.getOriginalList().stream().filter(v -> v.getCode().equals(searchRequest)).findAny().orElse(null);
            if (null != sRequest) {
                // removeIf drops every entry with that code before one copy goes back at index 0,
                // so three local rows with the same code become one.
                requestItemDataList.getOriginalList().removeIf(v -> v.getCode().equals(sRequest.getCode()));
                requestItemDataList.getOriginalList().add(0, sRequest);

            }
        }
        // searchRequest pins a request for one load only.
        searchRequest = "";
        // Server results follow the local rows.
        requestItemDataList.getOriginalList().addAll(requestDataList.getOriginalList());
        // Items are cleared first so loadRequestItem, which loads only into an empty list, reads
        // them afresh.
        requestItemDataList.getOriginalList().forEach(v -> {
            v.getItems().clear();
            // loadRequestItem also reads each item's bins.
            loadRequestItem(v);

        });
        // The previous request's cards are cleared, since the list below is replaced.
        itemContainer.getChildren().clear();
        // The list view shares this list object, so changes made to it later show up in the list.
        list.setItems(requestItemDataList.getOriginalList());
        list.refresh();
        try {
            // Every shown request is marked as not new before the request notification is
            // refreshed.
            requestItemDataList.getOriginalList().forEach(req -> req.setIsNew(false));
            // A failure in the notification refresh is only logged; the list is already shown.
            mainPage.showNotificationRequest();
        } catch (Exception ex) {
            Logger.getLogger(TransferReleasePane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns everything released but not accepted. It serves both a recall on the sending side of
     * a RELEASED request and the return of the rest on the receiving side of an ACCEPTED one.
     */
    void Return(Request request) {
        // The current user and the current time are set as returner and return date before the
        // call, and they stay set if it fails.
        request.setReturningUser(currentUser.getUserName());
        request.setReturnDate(new Date());
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0);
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
                            String url = santa.syncSetting.getBEURL();
                            // Endpoint for returning what is released but not accepted.
                            url = url + "RRequest/ReturnRequestItems";

                            JSONArray jSONArray = new JSONArray();
                            JSONObject job = new JSONObject();
                            job.put("Code", request.getCode());
                            job.put("Reason", request.getReason());
                            // The payload status is RELEASED for both a recall and a return after
                            // accepting.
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
                            job.put("RequestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(request.getRequestDate()));
                            JSONArray jab = new JSONArray();
                            // When no items are in memory, they are read from the local database
                            // here, on the worker thread.
                            if (request.getItems().isEmpty()) {
                                loadRequestItem(request);
                            }
                            for (RequestItem requestItem : request.getItems()) {
                                JSONObject joItem = new JSONObject();
                                joItem.put("RequestCode", request.getCode());
                                joItem.put("Quantity", requestItem.getQuantity());
                                joItem.put("DestinationStore", request.getToStoreCode());
                                joItem.put("ReleasedQty", requestItem.getReleasedQuantity());
                                joItem.put("ApprovedQty", requestItem.getApprovedQty());
                                joItem.put("AcceptedQty", requestItem.getAcceptedQty());
                                // Items with nothing outstanding are skipped. Released 10 with 6
                                // accepted sends ReturnedQty 4; released 10 with 10 accepted sends
                                // nothing for that item.
                                if ((requestItem.getReleasedQuantity() - requestItem.getAcceptedQty()) == 0) {
                                    continue;
                                }
                                // Only a difference of exactly 0 is skipped; the btnRelease checks
                                // keep accepted at or below released.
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
                            // When the sending store is in the warehouse list (the from store for
                            // Outbound, the to store for Inbound), returnOutwards=true is added to
                            // the URL. On success the request is left RETURNED to wait for Accept
                            // Return; otherwise it goes straight to COMPLETED.
                            if (((request.getRequestType().equals(RequestType.Outbound.name()) && Santa.getWareHousesList().contains(request.getFromStoreCode())) || (request.getRequestType().equals(RequestType.Inbound.name()) && Santa.getWareHousesList().contains(request.getToStoreCode())))) {
                                // Prints the request type and both store codes to standard output.
                                System.out.println("Request Type:" + request.getRequestType() + " From Store" + request.getFromStoreCode() + ",To store:" + request.getToStoreCode());
                                List<NameValuePair> listParam = new ArrayList<NameValuePair>();
                                // returnOutwards=true is added to the query string of the POST
                                // URL.
                                listParam.add(new BasicNameValuePair("returnOutwards", "true"));
                                URI uri = new URIBuilder(httpPost.getURI())
                                        .addParameters(listParam)
                                        .build();
                                httpPost.setURI(uri);
                            }

                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                            File f = Santa.writePayLoadToFileAll(jSONArray.toString());
                            HttpEntity reqEntity = MultipartEntityBuilder.create()
                                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                                    .addBinaryBody("payload", f, ContentType.DEFAULT_BINARY, f.getName()
                                    ).build();
                            httpPost.setEntity(reqEntity);
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
                            if ((response.getStatusLine().getStatusCode() != 200) && (response.getStatusLine().getStatusCode() != 204)) {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();

                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, TransferReleasePane.this);
                                });

                            } else {
                                //connection was established successfully 200
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader(response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent()));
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
                                // A 204 reply has no body and is taken as Success.
                                JSONObject ra = response.getStatusLine().getStatusCode() == 204
                                        ? new JSONObject().put("Message", "Success") : new JSONObject(result);
                                Platform.runLater(() -> {
                                    try {

                                        if (ra.getString("Message").equals("Success")) {
                                            // This must repeat the test used when building the
                                            // URL, so the stored status matches the mode the
                                            // server was asked to use.
                                            if (((request.getRequestType().equals(RequestType.Outbound.name()) && Santa.getWareHousesList().contains(request.getFromStoreCode())) || (request.getRequestType().equals(RequestType.Inbound.name()) && Santa.getWareHousesList().contains(request.getToStoreCode())))) {
                                                System.out.println("Request Type:2 " + request.getRequestType() + " From Store" + request.getFromStoreCode() + ",To store:" + request.getToStoreCode());
                                                request.setStatus(RequestStatus.RETURNED.name());
                                            } else {
                                                request.setStatus(RequestStatus.COMPLETED.name());
                                            }
                                            RequestDataList requestDataList = new RequestDataList(da);
                                            requestDataList.getOriginalList().add(request);
                                            request.getItems().forEach(val -> {
                                                // After success each item's returned quantity is
                                                // released minus accepted, the same amount that was
                                                // sent.
                                                val.setReturnedQty(val.getReleasedQuantity() - val.getAcceptedQty());
                                            });
                                            RequestItemDataList requestItemDataList = new RequestItemDataList(da);
                                            requestItemDataList.getOriginalList().addAll(request.getItems());
                                            // The request row is written before its item rows.
                                            requestDataList.update();
                                            requestItemDataList.update();
                                            // Both buttons are hidden until the next selection
                                            // redraws them from the new status.
                                            btnRelease.setVisible(false);
                                            btnReturn.setVisible(false);
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Success, "Operation Successful", TransferReleasePane.this);
                                            list.refresh();
                                            list.getItems().set(list.getSelectionModel().getSelectedIndex(), request);
                                        } else {
                                            JSONArray jSONArray1 = ra.getJSONArray("Responses");
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, jSONArray1.getJSONObject(0).getString("Message"), TransferReleasePane.this);
                                        }
                                    } catch (Exception ex) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
                                        Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                });
                            }
                            }
                        } catch (Exception ex) {
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferReleasePane.this);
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
     * Runs once the confirmation from btnReturn is accepted. It relies on a request still being
     * selected, and dispatches on the same statuses that handler tested.
     */
    @Override
    public void yes() {
        if (list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.RELEASED.name())) {
            // A RELEASED request is being recalled by its sending store.
            Return(list.getSelectionModel().getSelectedItem());
        } else if (list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.RETURNED.name())) {
            // A RETURNED request goes to ReturnAccept.
            ReturnAccept(list.getSelectionModel().getSelectedItem());
        } else if (list.getSelectionModel().getSelectedItem().getStatus().equals(RequestStatus.ACCEPTED.name())) {
            // An ACCEPTED request returns the unaccepted remainder from the receiving side.
            Return(list.getSelectionModel().getSelectedItem());
        }
    }

}
