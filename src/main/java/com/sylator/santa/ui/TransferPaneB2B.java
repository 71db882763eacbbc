/*
 * Shows B2B transfer requests as cards in a flow pane, with a count of requests per status, and
 * sends release, accept, return and delete actions for them to a server. loadRequests fills
 * requestItemDataList from the local database for the chosen date range and the company's B2B
 * location code, moves pinned requests to the front, rebuilds the cards through setRequestControl
 * and refreshes the counts through labelStatus. Each server action adds a progress box to
 * stackPane, runs a JavaFX Service whose task makes the call, then stores the reply on the
 * Request, persists it through a new data list and removes the box. The fields temp, dialog,
 * searchRequest and requestDataList carry state between these calls, and yes() runs a return on
 * temp.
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
import javafx.scene.control.ProgressIndicator;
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

public class TransferPaneB2B extends UIParent
{
    
    @FXML
    private TextField searchBox;
    @FXML
    JFXComboBox cmbReqType;
    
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
    
    @FXML
    JFXButton btnNew;
    @FXML
    JFXButton btnReload;
    @FXML
    JFXButton btnSearch;
    
    @FXML
    private JFXDatePicker from;
    @FXML
    private JFXDatePicker to;
    
    @FXML
    private FlowPane fp;
    
    @FXML
    StackPane stackPane;
    
    /**
     * Release and Accept call setVisible on this button after a successful reply, so it must be
     * set before either action runs.
     */
    Button accptRelease;
          
    /**
     * Each action overwrites this with its newest progress box, but the handlers remove their own
     * local box, so overlapping actions each clean up only their own bar.
     */
    VBox progressContainer;
 
    /**
     * Holds the requests that back the cards, the status counts and the combo box filter;
     * loadRequests refills it, and deleteRequest removes entries from it.
     */
    RequestDataList requestItemDataList = new RequestDataList(da);
    /**
     * Used as a pin: when it holds anything, loadRequests moves its first entry to the front of
     * the shown list, so the search button and the reload paths clear it before reloading.
     */
    RequestDataList requestDataList = new RequestDataList(da);
    /**
     * Filled in the constructor with every row the store query returns.
     */
    StoreDataList storeDataList;
    
    /**
     * The request that yes() passes to Return, so it has to be set before yes() is called.
     */
    Request temp = null;
    /**
     * Set by loadItems to the open item dialog; resendMail closes it before sending, so resendMail
     * expects loadItems to have run first.
     */
    Dialog dialog = null;
    /**
     * A request code to pin: loadRequests moves the matching request to index 0 and then resets
     * this to the empty string, so a pin lasts for one load only.
     */
    String searchRequest = "";
    
    public TransferPaneB2B(Santa app) {
        super("TransferPaneB2B.fxml", app);
        
        santa = app;
        title = "Transfer B2B";
        // The default range runs from five days before today up to today, and loadRequests turns
        // both picker values into SQL dates for its query.
        from.setValue(LocalDate.now().minusDays(5));
        to.setValue(LocalDate.now());
        
        btnNew.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.WHITE).size(15));
        btnReload.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH).color(Color.WHITE).size(15));
        
        imgPending.setImage(new Image("/com/sylator/santa/ui/Images/pending.png"));
        imgClosed.setImage(new Image("/com/sylator/santa/ui/Images/complete.png"));
        imgDecline.setImage(new Image("/com/sylator/santa/ui/Images/decline.png"));
        imgCancelled.setImage(new Image("/com/sylator/santa/ui/Images/approve.png"));
        imgRelease.setImage(new Image("/com/sylator/santa/ui/Images/release.png"));
        imgAccepted.setImage(new Image("/com/sylator/santa/ui/Images/accept.png"));
        
        storeDataList = new StoreDataList(da);
        // The query takes no parameters, so the list gets every store row.
        storeDataList.selectAll("Select *from store",da.getEmptyParameterValues());
        final ObservableList<String> options = FXCollections.observableArrayList();
        
        // The options are the names of the RequestType values in declaration order, and the
        // listener below compares the chosen string against those names.
        for (int i = 0; i < RequestType.values().length; i++) {
            options.add(RequestType.values()[i].name());
        }
        
        Math.abs(Santa.SceneWidth.doubleValue());
        
        fp.setPrefWrapLength(Santa.SceneWidth);
        cmbReqType.setItems(options);
        // The first option is selected before the listener is attached at the next statement, so
        // this initial choice does not trigger a filter or a reload.
        cmbReqType.getSelectionModel().select(0);
        
        // A null choice, as left by populateResult's clearSelection, is ignored. "All" clears the
        // search box and reloads from the database. Any other choice filters the already loaded
        // list in memory without touching the database.
        cmbReqType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue ov, Object t, Object t1) {
                
                if (t1 != null) {
                    if (t1.toString().equals("All")) {
                        searchBox.clear();
                        loadRequests();
                    } else {
                        // With nothing loaded, the filter is skipped and the cards already on
                        // screen stay as they are.
                        if (requestItemDataList.getOriginalList().size() > 0) {

                            ObservableList<Request> requestList = FXCollections.observableArrayList();
                            // Only the Inbound name selects inbound requests, so every choice
                            // other than "All" and Inbound ends up showing the Outbound requests.
                            if (t1.toString().equals(RequestType.Inbound.name())) {

                                requestList.addAll(requestItemDataList.getOriginalList().stream().filter((Request p) -> p.getRequestType().equals(RequestType.Inbound.name())).collect(Collectors.toList()));

                            } else {
                                requestList.addAll(requestItemDataList.getOriginalList().stream().filter((Request p) -> p.getRequestType().equals(RequestType.Outbound.name())).collect(Collectors.toList()));
                            }

                            setRequestControl(requestList);
                        }
                    }
                }
            }
            
        });

        //create
        btnNew.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                

                NewRequest();

            }
        });

        // The first load runs only after the date pickers have values, because
        // java.sql.Date.valueOf throws on a null LocalDate.
        loadRequests();
        
        // Suggestions come from searchResult for the text typed so far, and an empty text gives an
        // empty list.
        AutoCompletionBinding<Request> autoCompletionBinding = TextFields.bindAutoCompletion(searchBox, i
                -> {
            List<Request> result = searchResult(i.getUserText());
            // Results longer than 25 are cut to their first 25 entries, and 25 or fewer are
            // returned whole.
            return (result.size() > 25) ? result.subList(0, 25) : result;
        });
        // Picking a suggestion shows only that request's card, through populateResult.
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<Request>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<Request> t) {
                populateResult(t.getCompletion());
                
            }
        });
        autoCompletionBinding.setPrefWidth(200);
     
        btnReload.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                reloadUnsync();

            }
        });
        // Non-empty text asks the server for that code through search(). Whitespace-only text also
        // counts as non-empty and is trimmed there to an empty recId. Empty text clears the pin
        // and reloads the local list.
        btnSearch.setOnAction(c -> {
            if (!searchBox.getText().isEmpty()) {
                search();
            } else {
                requestDataList.getOriginalList().clear();
                loadRequests();
            }
        });
        if(!UserType.valueOf(mainPage.currentUser.getRoleDescription()).equals(UserType.Administrator))
        {
            
        }
    }
    
    /**
     * Sums each item's editable accept quantity with its accepted quantity and compares that with
     * the released quantity, skipping items flagged hasAccepted. For example, released 10,
     * accepted 4 and editable 7 give 11, which is more than 10, so the result is true.
     */
    boolean isAcceptedQtyGreaterThanReleaseQty(Request req)
    {
        // true when an item not yet accepted would be accepted beyond its released quantity
        if(req.getItems().stream().filter((c)->(c.editableAccptQtyProperty().get()+c.getAcceptedQty())>c.getReleasedQuantity() && !c.hasAccepted).count()>0)
             return true;
         return false;
    }
    
    /**
     * Queries requests for the company's B2B location code and keeps those whose code contains the
     * typed text, ignoring case. For example, "ab" matches the code "TR-AB12". Null or empty text
     * gives an empty list, and an SQLException is logged and also gives an empty list.
     */
    public List<Request> searchResult(String searchString) {
        LinkedList<Request> searchResult = new LinkedList<>();
        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        } else {
            try {
                List<Request> result = RequestDataList.searchRequest(searchString, da, mainPage.currentUser.getParentCompany().getB2bLocationCode()).stream()
                        .filter((e) -> (e.getCode().toLowerCase().contains(searchString.toLowerCase())))
                        
                        .collect(Collectors.toList());
                // With no matching code, every loaded request is offered instead, so the
                // suggestion list is never empty while anything is loaded.
                if (result.isEmpty()) {
                    result = requestItemDataList.getOriginalList();
                }
               searchResult.addAll(result);
                return searchResult.subList(0, searchResult.size());
            } catch (SQLException ex) {
                Logger.getLogger(TransferPaneB2B.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return searchResult;
    }
    
    /**
     * Replaces all cards with a single card for the chosen request, then clears the combo
     * selection so the type filter no longer looks active; the listener ignores the null this
     * produces.
     */
    public void populateResult(Request data) {
        ObservableList<Request> lsit = FXCollections.observableArrayList();
        lsit.add(data);
        fp.getChildren().clear();
        lsit.forEach((reqs) -> {
            
            fp.getChildren().add(new TransferCardB2B(reqs,this));
            
        });
        cmbReqType.getSelectionModel().clearSelection();
    }
    
    /**
     * A null argument rebuilds the cards from the whole loaded list, and a non-null list is shown
     * exactly as given. Each card gets this pane so it can call back into the actions below.
     */
    void setRequestControl(ObservableList<Request> requestList) {
        fp.getChildren().clear();
        if (requestList != null) {
            requestList.forEach((reqs) -> {
                
                fp.getChildren().add(new TransferCardB2B(reqs,this));
                
            });
        } else {
            requestItemDataList.getOriginalList().forEach((reqs) -> {
               
                fp.getChildren().add(new TransferCardB2B(reqs,this));
                
            });
        }
        
    }
    
    /**
     * Sends a GET request to the approval-mail endpoint with the request code added as the last
     * path segment, and reports the outcome as a notification.
     */
    public void resendMail(Request req) {
        dialog.close();
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        // The task runs off the FX thread, so each callback wraps its removal of the progress box
        // and its notification in Platform.runLater.
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        String url = WebRequest.SENDAPPROVAL_TRANSFERS_MAIL + "/" + req.getCode();
                        new WebRequest(url, RequestTypeEnum.GET, null, null, new IWebCallBack() {
                            @Override
                            public void onSuccess(String data) {
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    TransferPaneB2B.this.mainPage.showNotification(NotificationType.Success, "Mail sent", TransferPaneB2B.this);
                                });
                                
                            }
                            
                            @Override
                            public void onError(String data) {
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    // The transport text "Read timed out" is swapped for a
                                    // friendly retry message, and any other error text is shown as
                                    // received.
                                    mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, TransferPaneB2B.this);
                                });
                                
                            }
                            
                            @Override
                            public void onTimeOut(String data) {
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", TransferPaneB2B.this);
                                });
                                
                            }
                            
                        }).execute(false);
                        return null;
                    }
                    
                };
                
            }
        };
        // The task never calls updateProgress, so the bound progress stays at its initial
        // indeterminate value and the bar keeps animating until the box is removed.
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();
    }
    
    /**
     * Asks the server for transfers changed since the last read date kept in the sync settings,
     * for this company's B2B location and store name, through SyncData. When data comes back it
     * clears the pin and reloads the list from the local database.
     */
    void reloadUnsync() {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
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
                        SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                        StoreDataList stores = new StoreDataList(da);
                        stores.selectAll(da);
                        // A made-up store built from the company's store name plus " Bulk
                        // Warehouse" and the B2B location code is put at index 0, so the lookup
                        // below can find a name for the company's own B2B code.
                        stores.getOriginalList().add(0, new Store(currentUser.getParentCompany().getStoreName() + " Bulk Warehouse", currentUser.getParentCompany().getB2bLocationCode(), "", "", "", da));
                       
                        String myStoreName = "";
                        // When no store carries the B2B code, the name stays the empty string and
                        // the URL ends with an empty last segment.
                        Store store = stores.getOriginalList().stream()
                                .filter((Store prdct) -> (prdct.getCode().equals(currentUser.getParentCompany().getB2bLocationCode())))
                                .findAny()
                                .orElse(null);
                        if (store != null) {
                            myStoreName = store.getName();
                            System.out.println(myStoreName);
                        }
                        // The date is formatted as yyyy-MM-dd HH:mm:ss and joined into the path
                        // with the location code and the store name, each separated by "/".
                        String url = WebRequest.GET_LASTSYNC_TRANSFERS + "/" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(santa.syncSetting.getTransferLastDateRead()) + "/" + currentUser.getParentCompany().getB2bLocationCode() + "/" + myStoreName;
                        syncData.getRequest(santa.syncSetting, url, true, new IDBEntity<Request>() {
                            @Override
                            public void onSuccess(ObservableList<Request> data) {
                                // An empty reply counts as "nothing new": the progress box is
                                // removed and an information notice is shown, and the list on
                                // screen is left unchanged.
                                if (data.isEmpty()) {
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Information, "No Request Found", TransferPaneB2B.this);
                                    });
                                } else {
                                    try {
                                        stackPane.getChildren().remove(box);
                                        requestDataList.getOriginalList().clear();
                                        loadRequests();
                                        mainPage.showNotification(NotificationType.Success, "Request reloaded successfully", TransferPaneB2B.this);
                                    } catch (Exception ex) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferPaneB2B.this);
                                    }
                                }
                            }
                            
                            @Override
                            public void onError(String data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, TransferPaneB2B.this);
                            }
                            
                            @Override
                            public void onTimeOut(String data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", TransferPaneB2B.this);
                            }
                            
                        });
                        return null;
                    }
                    
                };
                
            }
        };
        progressIndicator.progressProperty().bind(service.progressProperty());
        // This runs only when call() itself throws, for example when the store query fails; errors
        // reported by SyncData arrive through onError and onTimeOut instead.
        service.setOnFailed(failEvent -> {
            stackPane.getChildren().remove(box);
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), TransferPaneB2B.this);
        });
        service.start();
    }
    
    /**
     * Fetches one transfer from the server by its code and then reloads the local list, using the
     * same reply handling as reloadUnsync.
     */
    public void reloadRequest(Request request1) {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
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
                        SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                        
                        // The condition is a JSON object given as a query value; for the code T1
                        // the URL ends with ?condition={"recId":"T1"}.
                        JSONObject param = new JSONObject().put("recId", request1.getCode());
                        String url = WebRequest.GET_TRANSFERS + "?condition=" + param.toString();
                        syncData.getRequest(santa.syncSetting, url, true, new IDBEntity<Request>() {
                            @Override
                            public void onSuccess(ObservableList<Request> data) {
                                if (data.isEmpty()) {
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Information, "No Request Found", TransferPaneB2B.this);
                                    });
                                } else {
                                    try {
                                        stackPane.getChildren().remove(box);
                                        requestDataList.getOriginalList().clear();
                                        loadRequests();
                                        mainPage.showNotification(NotificationType.Success, "Request reloaded successfully", TransferPaneB2B.this);
                                    } catch (Exception ex) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferPaneB2B.this);
                                    }
                                }
                            }
                            
                            @Override
                            public void onError(String data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, TransferPaneB2B.this);
                            }
                            
                            @Override
                            public void onTimeOut(String data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", TransferPaneB2B.this);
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
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), TransferPaneB2B.this);
        });
        service.start();
     
    }
    
    /**
     * Fetches the transfer whose code is the trimmed search text and, if the server returns it,
     * reloads the local list.
     */
    void search() {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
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
                        SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                        
                        JSONObject param = new JSONObject().put("recId", searchBox.getText().trim());
                        String url = WebRequest.GET_TRANSFERS + "?condition=" + param.toString();
                        syncData.getRequest(santa.syncSetting, url, true, new IDBEntity<Request>() {
                            @Override
                            public void onSuccess(ObservableList<Request> data) {
                                if (data.isEmpty()) {
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Information, "No Request Found", TransferPaneB2B.this);
                                    });
                                } else {
                                    try {
                                       // The search box is cleared only when something was found,
                                       // so after a miss the typed code stays for another try.
                                       searchBox.clear();
                                        stackPane.getChildren().remove(box);
                                        requestDataList.getOriginalList().clear();
                                        loadRequests();
                                        mainPage.showNotification(NotificationType.Success, "Request reloaded successfully", TransferPaneB2B.this);
                                    } catch (Exception ex) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferPaneB2B.this);
                                    }
                                }
                            }
                            
                            @Override
                            public void onError(String data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, TransferPaneB2B.this);
                            }
                            
                            @Override
                            public void onTimeOut(String data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", TransferPaneB2B.this);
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
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), TransferPaneB2B.this);
        });
        service.start();
        
    }
    
    /**
     * Only requests whose status is PENDING or APPROVED may be deleted; a RELEASED request, for
     * example, gets an error notice and no server call. Before the call the request is stamped
     * with the current user and time as releasing user and date.
     */
    public void deleteRequest(Request request) {
        if (!request.getStatus().equals(RequestStatus.PENDING.name()) && !request.getStatus().equals(RequestStatus.APPROVED.name())) {
            mainPage.showNotification(NotificationType.Error, "Request cannot be deleted after Released", this);
        } else {
            request.setReleasingUser(currentUser.getUserName());
            request.setReleaseDate(new Date());
            JFXProgressBar progressIndicator = new JFXProgressBar();
            progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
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
                            // The request code is the last path segment of the DELETE call.
                            new WebRequest("transferorder/deleteTransferorder/" + request.getCode(), RequestTypeEnum.DELETE, null, null, new IWebCallBack() {
                                @Override
                                public void onSuccess(String data) {
                                    try {
                                           Platform.runLater(() -> {
                                          try {
                                                String rem = request.getCode();
                                                RequestDataList requestDataList=new RequestDataList(da);
                                                 // The request is handed to a fresh RequestDataList
                                                 // in state Removed, and update is called on that
                                                 // list only after the server has confirmed the
                                                 // delete.
                                                 request.setState(ObjectState.Removed);
                                                requestDataList.getOriginalList().add(request);
                                               requestDataList.update();
                                                // Removing the request from the loaded list and
                                                // rebuilding the cards from null makes its card
                                                // disappear without another database query.
                                                requestItemDataList.getOriginalList().remove(request);
                                                setRequestControl(null);
                                                stackPane.getChildren().remove(box);
                                                mainPage.showNotification(NotificationType.Success, "Request " + rem + " Removed successfully", TransferPaneB2B.this);
                                           } catch (Exception ex1) {
                                                mainPage.showNotification(NotificationType.Error, ex1.getMessage(), TransferPaneB2B.this);
                                                Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex1);
                                            }
                                             // The progress box is removed again after the try
                                             // block so it also goes when the try fails; removing
                                             // a node that is already gone leaves the children
                                             // unchanged.
                                             stackPane.getChildren().remove(box);
                                       });
                                    } catch (Exception ex) {
                                        Platform.runLater(() -> {
                                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferPaneB2B.this);
                                        Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                                        stackPane.getChildren().remove(box);
                                     });
                                    }
                                }
                                
                                @Override
                                public void onError(String data) {
                                    Platform.runLater(() -> {
                                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, TransferPaneB2B.this);
                                        Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, data);
                                        stackPane.getChildren().remove(box);
                                    });
                                }
                                
                                @Override
                                public void onTimeOut(String data) {
                                    Platform.runLater(() -> {
                                        
                                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", TransferPaneB2B.this);
                                        Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, data);
                                        stackPane.getChildren().remove(box);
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
    }
    
    /**
     * Stamps the request with the current user and time, sends it and its items as a release to
     * the server, and copies the server's transfer id, status and released quantities back before
     * saving them locally.
     */
    public void Release(Request request) {
        request.setReleasingUser(currentUser.getUserName());
         request.setReleaseDate(new Date());
        
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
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
                           
                            // The payload is a JSON array holding one object: the header fields
                            // plus transferOrderLines, where each line carries its quantities and
                            // a Serials array.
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
                            job.put("isB2B", request.getIsB2B());
                            // Both lastUpdatedDate and requestDate are set to the current time,
                            // not to the request's stored dates.
                            job.put("lastUpdatedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                            job.put("requestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                            JSONArray jab = new JSONArray();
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
                                joItem.put("currentQuantity", requestItem.getTempQty());
                                joItem.put("itemId", requestItem.getItemCode());
                                joItem.put("itemName", requestItem.getItemName());
                                joItem.put("code", requestItem.getCode());
                                JSONArray jsonSerials = new JSONArray();
                                for (RequestitemSerial serial : requestItem.getSerials()) {
                                    JSONObject jsSerial = new JSONObject();
                                    jsSerial.put("requestItemCode", serial.getRequestItemCode());
                                    jsSerial.put("serial", serial.getSerial());
                                    jsSerial.put("itemCode", serial.getItemCode());
                                    // Every serial is sent with isAccepted set to false, whatever
                                    // its local state.
                                    jsSerial.put("isAccepted", false);
                                    jsSerial.put("sysSerial", serial.getSysSerial());
                                    jsonSerials.put(jsSerial);
                                }
                                joItem.put("Serials", jsonSerials);
                                jab.put(joItem);
                            }
                            job.put("transferOrderLines", jab);
                            jSONArray.put(job);
                            new WebRequest("transferorder/releaseTransferorder", RequestTypeEnum.POST, jSONArray.toString(), null, new IWebCallBack() {
                                @Override
                                public void onSuccess(String data) {
                                    try {
                                        System.out.println(data);
                                        // The reply has to be a JSON array whose first object
                                        // holds transferId, status and transferOrderLines; any
                                        // missing key or parse error goes to the catch below,
                                        // which shows the raw reply text.
                                        JSONObject jsono = new JSONArray(data).getJSONObject(0);
                                        request.setTransferId(jsono.getString("transferId"));
                                        request.setStatus(jsono.getString("status"));
                                        // Each returned line is matched to a local item by itemId,
                                        // and a line with no match is skipped, so unmatched items
                                        // keep their old released quantity.
                                        for (int i = 0; i < jsono.getJSONArray("transferOrderLines").length(); i++) {
                                            JSONObject js = jsono.getJSONArray("transferOrderLines").getJSONObject(i);
                                            String itemCode = js.getString("itemId");
                                            
                                            com.sylator.santa.RequestItem item = request.getItems().stream()
                                                    .filter((com.sylator.santa.RequestItem prdct) -> (prdct.getItemCode().equals(itemCode)))
                                                    .findAny()
                                                    .orElse(null);
                                            if (item != null) {
                                                item.setReleasedQuantity(js.getInt("releasedQuantity"));
                                            }
                                        }
                                       
                                        // The request and its items are saved through new data
                                        // lists on the callback's thread, before any UI change is
                                        // posted.
                                        RequestDataList requestDataList=new RequestDataList(da);
                                        requestDataList.getOriginalList().add(request);
                                        requestDataList.update();
                                
                                        RequestItemDataList requestItemDataList = new RequestItemDataList(da);
                                        requestItemDataList.getOriginalList().addAll(request.getItems());
                                        requestItemDataList.update();
                                        // The counts are refreshed, but the cards are not rebuilt
                                        // here, so a card shows the new state only after its next
                                        // rebuild.
                                        Platform.runLater(() -> {
                                            accptRelease.setVisible(false);
                                            labelStatus();
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Success, "Request " + request.getCode() + " Successfully Released", TransferPaneB2B.this);
                                            
                                        });
                                    } catch (Exception ex) {
                                        Platform.runLater(() -> {
                                            mainPage.showNotification(NotificationType.Error, data, TransferPaneB2B.this);
                                            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                                            stackPane.getChildren().remove(box);
                                        });
                                    }
                                }
                                
                                @Override
                                public void onError(String data) {
                                    Platform.runLater(() -> {
                                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, TransferPaneB2B.this);
                                        Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, data);
                                        stackPane.getChildren().remove(box);
                                    });
                                    
                                }
                                
                                @Override
                                public void onTimeOut(String data) {
                                    Platform.runLater(() -> {
                                        
                                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", TransferPaneB2B.this);
                                        Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, data);
                                        stackPane.getChildren().remove(box);
                                    });
                                }
                                
                            }).execute(false);
                        } catch (Exception ex) {
                            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferPaneB2B.this);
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
     * Sends the request with each item's pending accept quantity to the server, copies back the
     * accepted quantities and the new status, saves both locally and then rebuilds the cards and
     * counts.
     */
    public void Accept(Request request) {
        request.setAcceptingUser(currentUser.getUserName());
        
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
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
                            job.put("isB2B", request.getIsB2B());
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
                                // An item already flagged hasAccepted sends 0; for example,
                                // tempQty 3 with hasAccepted true sends 0, and with hasAccepted
                                // false it sends 3.
                                joItem.put("currentQuantity", requestItem.hasAccepted?0:requestItem.getTempQty());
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
                            new WebRequest("transferorder/acceptTransferorder", RequestTypeEnum.POST, jSONArray.toString(), null, new IWebCallBack() {
                                @Override
                                public void onSuccess(String data) {
                                    try {
                                        System.out.println(data);
                                        JSONObject jsono = new JSONArray(data).getJSONObject(0);
                                        request.setTransferId(jsono.getString("transferId"));
                                        request.setStatus(jsono.getString("status"));
                                        for (int i = 0; i < jsono.getJSONArray("transferOrderLines").length(); i++) {
                                            JSONObject js = jsono.getJSONArray("transferOrderLines").getJSONObject(i);
                                            String itemCode = js.getString("itemId");
                                            
                                            com.sylator.santa.RequestItem item = request.getItems().stream()
                                                    .filter((com.sylator.santa.RequestItem prdct) -> (prdct.getItemCode().equals(itemCode)))
                                                    .findAny()
                                                    .orElse(null);
                                            if (item != null) {
                                                // The server's acceptedQty replaces the local value,
                                                // and tempQty is reset to 0 so a later accept does
                                                // not send the same quantity again.
                                                item.setAcceptedQty(js.getInt("acceptedQty"));
                                                item.setTempQty(0);
                                            }
                                        }
                                        RequestDataList requestDataList = new RequestDataList(da);
                                        requestDataList.getOriginalList().add(request);
                                        requestDataList.update();
                                
                                        RequestItemDataList requestItemDataList = new RequestItemDataList(da);
                                        requestItemDataList.getOriginalList().addAll(request.getItems());
                                        requestItemDataList.update();
                                        Platform.runLater(() -> {
                                            // Unlike Release, this also rebuilds the cards from
                                            // the loaded list before refreshing the counts.
                                            accptRelease.setVisible(false);
                                            setRequestControl(null);
                                            labelStatus();
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Success, "Request " + request.getCode() + " Successfully Accepted", TransferPaneB2B.this);
                                            
                                        });
                                    } catch (Exception ex) {
                                        Platform.runLater(() -> {
                                            mainPage.showNotification(NotificationType.Error, data, TransferPaneB2B.this);
                                            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                                            stackPane.getChildren().remove(box);
                                        });
                                    }
                                }
                                
                                @Override
                                public void onError(String data) {
                                    Platform.runLater(() -> {
                                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, TransferPaneB2B.this);
                                        Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, data);
                                        stackPane.getChildren().remove(box);
                                    });
                                    
                                }
                                
                                @Override
                                public void onTimeOut(String data) {
                                    Platform.runLater(() -> {
                                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", TransferPaneB2B.this);
                                        Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, data);
                                        stackPane.getChildren().remove(box);
                                    });
                                }
                                
                            }).execute(false);
                            
                        } catch (Exception ex) {
                            Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferPaneB2B.this);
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
     * Stamps the request with the returning user and time, posts every item's unaccepted balance
     * to the back-end return endpoint as a multipart file upload, and on success marks the request
     * RETURNED or COMPLETED and saves it with its items.
     */
    void Return(Request request) {
        request.setReturningUser(currentUser.getUserName());
        request.setReturnDate(new Date());
        
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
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
                            // The address is the back-end base URL from the sync settings with the
                            // path appended directly, so the base URL has to end with "/".
                            String url = santa.syncSetting.getBEURL();
                            url = url + "RRequest/ReturnRequestItems";
                            
                            JSONArray jSONArray = new JSONArray();
                            JSONObject job = new JSONObject();
                            job.put("Code", request.getCode());
                            job.put("Reason", request.getReason());
                            // Status is always sent as RELEASED, whatever the request's current
                            // status.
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
                            // The request's own date is formatted here, so a null request date
                            // throws and is reported through the outer catch.
                            job.put("RequestDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(request.getRequestDate()));
                            JSONArray jab = new JSONArray();
                            if (request.getItems().isEmpty()) {
                                // Items are read from the local database when none are attached,
                                // so a request loaded without items can still be returned.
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
                                // items fully accepted have nothing to return
                                if (requestItem.getReleasedQuantity() - requestItem.getAcceptedQty() == 0) {
                                    continue;
                                } else {
                                    // The returned quantity is released minus accepted; released
                                    // 10 and accepted 7 send 3, and a negative difference is also
                                    // sent as computed.
                                    joItem.put("ReturnedQty",( requestItem.getReleasedQuantity() - requestItem.getAcceptedQty()));
                                }
                                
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
                            
                            // Because && binds tighter than ||, the test is (Outbound and the
                            // source store is a warehouse) or (Inbound and the destination store
                            // is a warehouse); only then is returnOutwards=true added to the URL.
                            if ((request.getRequestType().equals(RequestType.Outbound.name()) && Santa.getWareHousesList().contains(request.getFromStoreCode()))
                                    || request.getRequestType().equals(RequestType.Inbound.name()) && Santa.getWareHousesList().contains(request.getToStoreCode())) {
                                System.out.println("Request Type:" + request.getRequestType() + " From Store" + request.getFromStoreCode() + ",To store:" + request.getToStoreCode());
                                List<NameValuePair> listParam = new ArrayList<>();
                                listParam.add(new BasicNameValuePair("returnOutwards", "true"));
                                URI uri = new URIBuilder(httpPost.getURI())
                                        .addParameters(listParam)
                                        .build();
                                
                                httpPost.setURI(uri);
                                
                            }
                            
                            // The connect, socket and connection-request timeouts come from
                            // Santa's settings, and the socket timeout is also used for leasing a
                            // connection.
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            CloseableHttpClient httpClient = HttpClients.custom()
                                    .setDefaultRequestConfig(defaultRequestConfig)
                                    .build();
                            
                            // The JSON is written to a file and sent as a binary multipart part
                            // named "payload" under that file's name, not as a request body.
                            File f = Santa.writePayLoadToFileAll(jSONArray.toString());
                            HttpEntity reqEntity = MultipartEntityBuilder.create()
                                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                                    .addBinaryBody("payload",
                                            f, ContentType.DEFAULT_BINARY, f.getName())
                                    .build();
                            httpPost.setEntity(reqEntity);
                            CloseableHttpResponse response = httpClient.execute(httpPost);
                            try {
                            String result;
                            // Any status other than 200 or 204 is treated as a failure, and the
                            // whole response body is shown as the error text.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));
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
                                    mainPage.showNotification(NotificationType.Error, fullError, TransferPaneB2B.this);
                                });
                            } else {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();
                                String output;
                                System.out.println("Output from Server .... \n");
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                httpClient.getConnectionManager().shutdown();
                                
                                result = stringBuilder.toString();
                                // A 204 reply has no body and is taken as Success.
                                JSONObject ra = response.getStatusLine().getStatusCode() == 204
                                        ? new JSONObject().put("Message", "Success") : new JSONObject(result);
                                
                                Platform.runLater(() -> {
                                    try {
                                        // A 200 body must parse as a JSON object with a
                                        // "Message" field. Any other message means failure, and
                                        // the text shown is the Message of the first entry in
                                        // "Responses". A parse failure ends in the outer catch,
                                        // which shows the exception message.
                                        if (ra.getString("Message").equals("Success")) {
                                            // The same warehouse test that added returnOutwards
                                            // decides the final status: RETURNED when it held,
                                            // COMPLETED otherwise.
                                            if ((request.getRequestType().equals(RequestType.Outbound.name()) && Santa.getWareHousesList().contains(request.getFromStoreCode()))
                                                    || request.getRequestType().equals(RequestType.Inbound.name()) && Santa.getWareHousesList().contains(request.getToStoreCode())) {
                                                System.out.println("Request Type:2 " + request.getRequestType() + " From Store" + request.getToStoreCode() + ",To store:" + request.getToStoreCode());
                                                request.setStatus(RequestStatus.RETURNED.name());
                                            } else {
                                                request.setStatus(RequestStatus.COMPLETED.name());
                                            }
                                               RequestDataList requestDataList = new RequestDataList(da);
                                        requestDataList.getOriginalList().add(request);
                                         // Every item gets released minus accepted as its returned
                                         // quantity, including fully accepted ones, which get 0;
                                         // the lists are updated only after this step.
                                         request.getItems().forEach((val)->{
                                            val.setReturnedQty( val.getReleasedQuantity() - val.getAcceptedQty());
                                         });
                                           RequestItemDataList requestItemDataList = new RequestItemDataList(da);
                                        requestItemDataList.getOriginalList().addAll(request.getItems());
                                            requestDataList.update();
                                           requestItemDataList.update();
                                            setRequestControl(null);
                                               labelStatus();
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Success, "Operation Successful", TransferPaneB2B.this);
                                        } else {
                                            
                                            JSONArray jSONArray1 = ra.getJSONArray("Responses");
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, jSONArray1.getJSONObject(0).getString("Message"), TransferPaneB2B.this);
                                            
                                        }
                                    } catch (Exception ex) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferPaneB2B.this);
                                        Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                    
                                });
                            }
                            } finally {
                                // The response and the client are closed on both the error and the
                                // success path.
                                response.close();
                                httpClient.close();
                            }
                        } catch (Exception ex) {
                            // A failure anywhere in building, sending or reading, including the
                            // file write, removes the progress box and shows the exception
                            // message; call still returns null, so the service never reports
                            // failure.
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), TransferPaneB2B.this);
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
     * Reads the items from the local database by request code only when the request has none yet,
     * so calling it twice never adds the same rows twice; if no rows are found the request stays
     * empty.
     */
    public void loadRequestItem(Request req) {
        if (req.getItems().isEmpty()) {
            RequestItemDataList requestItemDataList = new RequestItemDataList(da);
            requestItemDataList.selectAll("Select * from RequestItem where requestCode=?",
                    new ParameterValue[]{new ParameterValue("requestCode", JDBCType.VARCHAR, req.getCode())});
            
            req.getItems().addAll(requestItemDataList.getOriginalList());
            
        }
    }
    
    /**
     * Opens a resizable utility dialog owned by the main stage that shows the request's items and
     * has only a Cancel button. show() does not wait for it to close, and the dialog is kept in
     * the field so resendMail can close it.
     */
    public void loadItems(Request request) {
        dialog = new Dialog();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(santa.stage);
        dialog.setTitle("Transfer Item(s)");
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(new RequestItem(santa, request, this));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
        dialog.show();
    }
    
    /**
     * Opens the new-request pane as a child of the main page with this pane as its parent, and
     * backFromChild reloads the list when it returns.
     */
    private void NewRequest() {
        
        NewRequestPaneB2B requestPane = new NewRequestPaneB2B(santa,this);

        mainPage.showChild(requestPane);
        

    }
    
    
    /**
     * Counts the loaded requests per status by comparing status strings with the enum names. A
     * status outside these six, such as RETURNED set by Return, adds to no label. lblGranted
     * counts APPROVED and lblClose counts COMPLETED.
     */
    void labelStatus() {
               
        lblGranted.setText(String.valueOf(requestItemDataList.getOriginalList().stream().filter((Request p) -> p.getStatus().equals(RequestStatus.APPROVED.name())).count()));
        lblClose.setText(String.valueOf(requestItemDataList.getOriginalList().stream().filter((Request p) -> p.getStatus().equals(RequestStatus.COMPLETED.name())).count()));
        lblDecline.setText(String.valueOf(requestItemDataList.getOriginalList().stream().filter((Request p) -> p.getStatus().equals(RequestStatus.DECLINED.name())).count()));
        lblPending.setText(String.valueOf(requestItemDataList.getOriginalList().stream().filter((Request p) -> p.getStatus().equals(RequestStatus.PENDING.name())).count()));
        lblRelease.setText(String.valueOf(requestItemDataList.getOriginalList().stream().filter((Request p) -> p.getStatus().equals(RequestStatus.RELEASED.name())).count()));
        lblAccepted.setText(String.valueOf(requestItemDataList.getOriginalList().stream().filter((Request p) -> p.getStatus().equals(RequestStatus.ACCEPTED.name())).count()));
        
    }
    
    /**
     * Reads the requests for the date range and the company's B2B location code, applies the pins,
     * rebuilds the cards and counts, then clears the new flag on every request.
     */
    private void loadRequests() {
        requestItemDataList.selectAllByDateWithNotCompleted(java.sql.Date.valueOf(from.getValue()), java.sql.Date.valueOf(to.getValue()), da, santa.currentUser.getParentCompany().getB2bLocationCode());
        
        if (!searchRequest.isEmpty()) {
            // A request matching searchRequest is removed and put back at index 0; when it is not
            // in the result, nothing moves.
            Request sRequest = requestItemDataList.getOriginalList().stream().filter((v) -> (v.getCode().equals(searchRequest))).findAny().orElse(null);
            if (sRequest != null) {
                requestItemDataList.getOriginalList().removeIf((v) -> (v.getCode().equals(sRequest.getCode())));
                requestItemDataList.getOriginalList().add(0, sRequest);
            }
        }
        searchRequest = "";
        
        if (requestDataList.getOriginalList().size() > 0) {
            // The requestDataList pin goes in after the searchRequest pin, so it ends up first. It
            // is added at the front even when the query did not return it.
            requestItemDataList.getOriginalList().remove(requestDataList.getOriginalList().get(0));
            requestItemDataList.getOriginalList().add(0, requestDataList.getOriginalList().get(0));
        }
        
          setRequestControl(null);
          labelStatus();
        try {
            for (Request req : requestItemDataList.getOriginalList()) {
                // Every loaded request is marked as not new before the main page refreshes its
                // request notice; an error there is only logged.
                req.setIsNew(false);
            }
            
            mainPage.showNotificationRequest();
        } catch (Exception ex) {
            Logger.getLogger(TransferPaneB2B.class.getName()).log(Level.SEVERE, null, ex);
        }
       
    }
    
    
    /**
     * Runs when a child pane such as the new-request pane hands control back, so a request created
     * there shows up straight away.
     */
    @Override
    public void backFromChild() {
        loadRequests();
       
    }

    /**
     * Confirms a pending return by sending the request kept in temp through Return.
     */
    @Override
    public void yes() {
       Return(temp);
    }
    
}
