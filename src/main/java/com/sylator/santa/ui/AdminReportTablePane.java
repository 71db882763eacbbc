/*
 * Builds an admin screen with three tables and keeps each one in step with its data. The first
 * table lists report users read from the local ReportUser store; edits and deletes are saved at
 * once through ReportUserDataList. The second lists approving users, fetched from the backend by
 * HTTP GET; edits stay in memory until Save posts the whole list back as JSON. The third shows
 * ReportSync rows with a sent or pending icon. Network calls run in JavaFX Service tasks off the
 * UI thread and hand results back through Platform.runLater, and the progress overlay in stackPane
 * is removed on success, HTTP error and exception alike.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.ReportSync;
import com.sylator.santa.ReportUser;
import com.sylator.santa.RequestApprovalUser;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.list.ReportSyncDataList;
import com.sylator.santa.list.ReportUserDataList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdminReportTablePane extends UIParent {

    /**
     * Its items are the data list's originalList itself, so removing a row here removes it from
     * that list too.
     */
    @FXML
    private TableView<ReportUser> table;
     /**
      * Approving users held only in memory: loadRequestUsers replaces the items wholesale, and
      * btnSave posts whatever rows are present at the time of the click.
      */
     @FXML
    private TableView<RequestApprovalUser> tableAdm;
     /**
      * Read-only log of ReportSync rows, loaded once in the constructor.
      */
     @FXML
    private TableView<ReportSync> tableLog;
    @FXML
    private Button btnNew;
    @FXML
    private Button btnSave;
    @FXML
    private Button btnNewReq;

    @FXML
    private TableColumn colName;
    @FXML
    private TableColumn colEmail;
    /**
     * Button column whose cell value is unused; each cell builds its own Delete button in
     * updateItem.
     */
    @FXML
    private TableColumn colDelete;
    @FXML
    private TableColumn colNameAdm;
    @FXML
    private TableColumn colEmailAdm;
    @FXML
    private TableColumn colDisableAdm;
    @FXML
    private TableColumn colDate;
    @FXML
    private TableColumn colEditAdm;
    @FXML
    private TableColumn colEdit;
    /**
     * Holds the Boolean from the row's isSent property; the cell factory turns it into an icon.
     */
    @FXML
    TableColumn<ReportSync, Boolean> colStatus;

    boolean isNew = true;
    /**
     * Holds the most recently opened dialog. Both dialog methods overwrite it, and every Save
     * handler closes whatever it holds at the moment of the click.
     */
    private Dialog dialog = null;

    /**
     * Host for the progress overlay, which each network call stacks on top of the tables.
     */
    @FXML
    StackPane stackPane;

    /**
     * Last progress box added; it is written by both network paths and never read here.
     */
    VBox progressContainer;
    
    public AdminReportTablePane(Santa app) {
        super("AdminReportTablePane.fxml", app);
        title = "Admin. Users";
        
        
        
        // PropertyValueFactory looks up the "name" property on each row object by reflection, so
        // renaming the accessors breaks the column without any compile error.
        colName.setCellValueFactory(
                new PropertyValueFactory("name"));
        colEmail.setCellValueFactory(
                new PropertyValueFactory("email"));
        colNameAdm.setCellValueFactory(
                new PropertyValueFactory("name"));
        colEmailAdm.setCellValueFactory(
                new PropertyValueFactory("email"));

        // Sizes this pane to the main page's centre area so it follows window resizes.
        this.prefWidthProperty().bind(santa.mainpage.hbCenter.widthProperty());
         this.prefHeightProperty().bind(santa.mainpage.hbCenter.heightProperty());

        // Loads every ReportUser row; the query takes no parameters, hence the empty parameter
        // values.
        ReportUserDataList rptDataList = new ReportUserDataList(app.da);
        rptDataList.selectAll("Select * From ReportUser", app.da.getEmptyParameterValues());
        table.setItems(rptDataList.getOriginalList());

        
        // Serialises every approving-user row and POSTs it on a background service, showing an
        // indeterminate bar until the response arrives.
        btnSave.setOnAction((event) -> {
            // The path is appended to getBEURL() with no separator added, so the base must already
            // end with any slash it needs.
            String url = santa.syncSetting.getBEURL()+ "RRequest/CreateApprovingUsers";
           // A progress of -1 shows the indeterminate animation. The task never updates its
           // progress, so the bound value stays indeterminate for the whole call.
           ProgressIndicator progressIndicator = new ProgressBar();
            progressIndicator.setProgress(-1);
            VBox box = new VBox(progressIndicator);
            box.setAlignment(Pos.CENTER);
            progressContainer = box;
            stackPane.getChildren().add(box);
            // Service calls createTask each time start() runs; here start() is called once on a
            // fresh Service per click.
            Service service = new Service() {
                @Override
                protected Task createTask() {
                    return new Task() {
                        @Override
                        protected Object call() throws Exception {
                            try {
                                // Each row becomes one object with Name, Email and Enabled keys,
                                // in table order; an empty table sends an empty array.
                                JSONArray jSONArray = new JSONArray();
                                JSONObject jSONObject;

                                HttpPost httpPost = new HttpPost(url);

                                 for (RequestApprovalUser cs : tableAdm.getItems()) {
                                    jSONObject = new JSONObject();
                                    jSONObject.put("Name", cs.getName());
                                    jSONObject.put("Email", cs.getEmail());
                                    jSONObject.put("Enabled", cs.getIsEnable());
 jSONArray.put(jSONObject);
                                 }

                                // The pool wait limit reuses the socket timeout value; Santa
                                // supplies both limits.
                                RequestConfig defaultRequestConfig = RequestConfig.custom()
                                        .setConnectTimeout(Santa.connectionTimeOut)
                                        .setSocketTimeout(Santa.socketTimeOut)
                                        .setConnectionRequestTimeout(Santa.socketTimeOut)
                                        .build();

                                // A new client is built for each click and closed by the
                                // try-with-resources below.
                                CloseableHttpClient httpClient = HttpClients.custom()
                                        .setDefaultRequestConfig(defaultRequestConfig)
                                        .build();

                                // The body is encoded in UTF-8 and declared as JSON.
                                httpPost.setEntity(new StringEntity(jSONArray.toString(), "UTF-8"));
                                httpPost.setHeader("Content-type", "application/json");

                                try (CloseableHttpClient client = httpClient;
                                        CloseableHttpResponse response = httpClient.execute(httpPost)) {

                                // Both 200 and 204 count as success; any other status shows the
                                // reason phrase as the error.
                                if (response.getStatusLine().getStatusCode() != 200
                                        && response.getStatusLine().getStatusCode() != 204) {
                                    String fullError = response.getStatusLine().getReasonPhrase();
                                    // Scene graph changes must run on the FX thread, so the
                                    // overlay removal and the notification are posted from the
                                    // worker.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error,
                                                fullError, AdminReportTablePane.this);

                                    });
                                } else {
                                    httpClient.getConnectionManager().shutdown();
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Success,
                                                "Operation Successful", AdminReportTablePane.this);

                                    });
                                }

                                }
                            } catch (Exception e) {
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error,
                                            e.getMessage(), AdminReportTablePane.this);
                                });
                            }
                            // The task result is not used; outcomes are reported only through
                            // notifications.
                            return null;
                        }
                    };
                }

            };
            // Ties the bar to the service so it reflects the running task's progress.
            progressIndicator.progressProperty().bind(service.progressProperty());
            service.start();
        });
        btnNew.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.WHITE).size(20));
        btnNewReq.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.WHITE).size(20));
         btnSave.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK).color(Color.WHITE).size(20));
        // Passing null puts the dialog in create mode.
        btnNew.setOnAction((e) -> {
            this.showDialog(null);
        });
        
         btnNewReq.setOnAction((e) -> {
            this.showDialogAdmReq(null);
        });

        // An empty property name gives no usable cell value; the cell draws only its button.
        colEditAdm.setCellValueFactory(new PropertyValueFactory(""));
        Callback<TableColumn<RequestApprovalUser, String>, TableCell<RequestApprovalUser, String>> cellFactoryViewEditAdm
                = new Callback<TableColumn<RequestApprovalUser, String>, TableCell<RequestApprovalUser, String>>() {
                    @Override
                    public TableCell call(final TableColumn<RequestApprovalUser, String> param) {
                        final TableCell<RequestApprovalUser, String> cell = new TableCell<RequestApprovalUser, String>() {

                            // A cell is reused for different rows while scrolling, so this one
                            // button is kept and reconfigured on each update.
                            final Button btn = new Button("Edit");

                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                // Empty rows past the data must not keep a stale button.
                                if (empty) {
                                    setGraphic(null);
                                    setText(null);
                                } else {
                                    btn.setStyle("-fx-background-color: #4FC4F6;");
                                    // The row is looked up by index on every update and the
                                    // handler is replaced, so a recycled cell always edits its
                                    // current row.
                                    final RequestApprovalUser req = getTableView().getItems().get(getIndex());
                                    btn.setOnAction((event) -> {

                                        // Opens the dialog in edit mode; changes go straight into
                                        // this row's properties through bindings.
                                        showDialogAdmReq(req);

                                    });
                                    btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(20));

                                    setGraphic(btn);
                                    setAlignment(Pos.CENTER);
                                    setText(null);
                                }
                            }
                        };
                        return cell;
                    }
                };
        colEditAdm.setCellFactory(cellFactoryViewEditAdm);
        
        // Same pattern as the approving-user edit column, but it saves through the local store.
        colEdit.setCellValueFactory(new PropertyValueFactory(""));
        Callback<TableColumn<ReportUser, String>, TableCell<ReportUser, String>> cellFactoryViewEdit
                = new Callback<TableColumn<ReportUser, String>, TableCell<ReportUser, String>>() {
                    @Override
                    public TableCell call(final TableColumn<ReportUser, String> param) {
                        final TableCell<ReportUser, String> cell = new TableCell<ReportUser, String>() {

                            final Button btn = new Button("Edit");

                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                if (empty) {
                                    setGraphic(null);
                                    setText(null);
                                } else {
                                    btn.setStyle("-fx-background-color: #4FC4F6;");
                                    // Captured afresh on each update so the handler targets the
                                    // row this cell shows now.
                                    final ReportUser req = getTableView().getItems().get(getIndex());
                                    btn.setOnAction((event) -> {

                                        try {
                                            showDialog(req);
                                        } catch (Exception ex) {
                                            Logger.getLogger(TransferPane.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                    });
                                    btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(20));

                                    setGraphic(btn);
                                    setAlignment(Pos.CENTER);
                                    setText(null);
                                }
                            }
                        };
                        return cell;
                    }
                };
        colEdit.setCellFactory(cellFactoryViewEdit);

        colDelete.setCellValueFactory(new PropertyValueFactory(""));
        Callback<TableColumn<ReportUser, String>, TableCell<ReportUser, String>> cellFactoryViewDel
                = new Callback<TableColumn<ReportUser, String>, TableCell<ReportUser, String>>() {
                    @Override
                    public TableCell call(final TableColumn<ReportUser, String> param) {
                        final TableCell<ReportUser, String> cell = new TableCell<ReportUser, String>() {

                            final Button btn = new Button("Delete");

                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                if (empty) {
                                    setGraphic(null);
                                    setText(null);
                                } else {
                                    // Delete is permanent: the row is saved as Removed to the
                                    // store as well as taken off the table.
                                    btn.setStyle("-fx-background-color: #FF4444;");
                                    final ReportUser req = getTableView().getItems().get(getIndex());
                                    btn.setOnAction((event) -> {

                                        try {
                                            // Matching is by identity, so only this exact row
                                            // object is removed. The row is marked Removed and
                                            // saved through a fresh data list inside the
                                            // predicate. If that save throws, the error is shown
                                            // and the predicate returns false, so the row stays.
                                            table.getItems().removeIf((ReportUser v) -> {
                                                if (v == req) {
                                                    try {
                                                        ReportUserDataList reportUserDataList = new ReportUserDataList(da);
                                                        req.setState(ObjectState.Removed);
                                                        reportUserDataList.getOriginalList().add(req);
                                                        reportUserDataList.update();
                                                    } catch (Exception ex) {
                                                        Logger.getLogger(AdminReportTablePane.class.getName()).log(Level.SEVERE, null, ex);
                                                        santa.mainpage.showNotification(NotificationType.Error, ex.getMessage(), AdminReportTablePane.this);
                                                        return false;
                                                    }

                                                }
                                                return v == req;
                                            });
                                        } catch (Exception ex) {
                                            Logger.getLogger(TransferPane.class.getName()).log(Level.SEVERE, null, ex);
                                        }

                                    });
                                    table.refresh();
                                    setGraphic(btn);
                                    setAlignment(Pos.CENTER);
                                    setText(null);
                                }
                            }
                        };
                        return cell;
                    }
                };
        colDelete.setCellFactory(cellFactoryViewDel);
        
        
        // Checkbox column that edits each approving user's enabled flag in place.
        colDisableAdm.setCellValueFactory(new PropertyValueFactory(""));
        Callback<TableColumn<RequestApprovalUser, String>, TableCell<RequestApprovalUser, String>> cellFactoryViewDelAdm
                = new Callback<TableColumn<RequestApprovalUser, String>, TableCell<RequestApprovalUser, String>>() {
                    @Override
                    public TableCell call(final TableColumn<RequestApprovalUser, String> param) {
                        final TableCell<RequestApprovalUser, String> cell = new TableCell<RequestApprovalUser, String>() {

                            final CheckBox cb = new CheckBox("Enabled");
                            // Remembers which row property the checkbox is bound to, so it can be
                            // unbound when the cell moves to another row; otherwise one checkbox
                            // would stay tied to several rows.
                            Property<Boolean> boundEnable;

                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                if (empty) {
                                    setGraphic(null);
                                    setText(null);
                                } else {
                                   final RequestApprovalUser req = getTableView().getItems().get(getIndex());
                                    if (boundEnable != null) {
                                        cb.selectedProperty().unbindBidirectional(boundEnable);
                                    }
                                    // A bidirectional binding copies the row's current value into
                                    // the checkbox first, then keeps both in step.
                                    boundEnable = req.isEnableProperty();
                                    cb.selectedProperty().bindBidirectional(boundEnable);
                                    tableAdm.refresh();
                                    setGraphic(cb);
                                    setAlignment(Pos.CENTER);
                                    setText(null);
                                }
                            }
                        };
                        return cell;
                    }
                };
        colDisableAdm.setCellFactory(cellFactoryViewDelAdm);
        
       
         // Loads every ReportSync row for the log table; the query takes no parameters.
         ReportSyncDataList reportSyncDataList = new ReportSyncDataList(da);
        reportSyncDataList.selectAll("Select * From ReportSync ", da.getEmptyParameterValues());
        // The date column shows the row's currentDay property as is.
        colDate.setCellValueFactory(
                new PropertyValueFactory("currentDay"));
         colStatus.setCellValueFactory(
                 new PropertyValueFactory("isSent"));
          Callback<TableColumn<ReportSync, Boolean>, TableCell<ReportSync, Boolean>> cellFactoryStatus
                = new Callback<TableColumn<ReportSync, Boolean>, TableCell<ReportSync, Boolean>>() {
                    @Override
                    public TableCell<ReportSync, Boolean> call(final TableColumn<ReportSync, Boolean> param) {
                        final TableCell<ReportSync, Boolean> cell = new TableCell<ReportSync, Boolean>() {

                           

                            @Override
                            public void updateItem(Boolean status, boolean empty) {
                                super.updateItem(status, empty);
                                // The icon follows the row's getIsSent(): pending image when
                                // false, tick image when true, both scaled to 25x25. The graphic is
                                // cleared while the cell is empty or the status is null.
                                if (!empty && status!= null) {
                                    final ReportSync req = getTableView().getItems().get(getIndex());
                                    HBox hb = new HBox();
                                    hb.setAlignment(Pos.CENTER);
                                    ImageView imageView = new ImageView();

                                    if (!req.getIsSent()) {
                                        // Images load from classpath resources, and a new Image is
                                        // created on each update.
                                        imageView.setImage(new Image("/com/sylator/santa/ui/Images/pending.png"));
                                    } else {
                                        imageView.setImage(new Image("/com/sylator/santa/ui/Images/tick_32.png"));

                                    }
                                    imageView.setFitHeight(25);
                                    imageView.setFitWidth(25);

                                    hb.getChildren().add(imageView);
                                    setGraphic(hb);
                                } else {
                                    setGraphic(null);
                                }
                                
                            }
                        };
                        return cell;
                    }
                };
        colStatus.setCellFactory(cellFactoryStatus);
        
        
        // The log table shares the data list's originalList.
        tableLog.setItems(reportSyncDataList.getOriginalList());
        
        
        //load other users:
        loadRequestUsers();
       

    }
    
    /**
     * Opens a dialog to create a report user (null argument) or edit one. When editing, the fields
     * are bound to the user's properties, so typing changes the row at once, even if the dialog is
     * then cancelled; Save only persists it.
     */
    public void showDialog(ReportUser reportUser) {
        VBox vBox = new VBox();
        vBox.setSpacing(5);

        JFXTextField name = new JFXTextField();
        name.setLabelFloat(true);
        name.setPrefWidth(300);
        name.setPromptText("User fullname");

        JFXTextField email = new JFXTextField();
        email.setLabelFloat(true);
        email.setPrefWidth(200);
        email.setPromptText("User valid email address");
        // The bindings are never removed, so these fields stay linked to the user after the dialog
        // closes.
        if(reportUser != null){
             name.textProperty().bindBidirectional(reportUser.nameProperty());
            email.textProperty().bindBidirectional(reportUser.emailProperty());
            
         }   
        Button save = new Button("Save");
        // A fresh data list holding only this one user is saved with update(). If update() throws,
        // the error is shown, the dialog stays open and no row is added.
        save.setOnAction((event) -> {
            try {
                ReportUserDataList reportUserDataList = new ReportUserDataList(da);
                if (reportUser == null) {
                    ReportUser ru = new ReportUser(da);
                    ru.setEmail(email.getText());
                    ru.setName(name.getText());
                    reportUserDataList.getOriginalList().add(ru);
                    reportUserDataList.update();
                
                    // The new row reaches the table only after the save succeeds, so the table
                    // never shows an unsaved user.
                    table.getItems().add(ru);
                    

                }else{
                    reportUserDataList.getOriginalList().add(reportUser);
                reportUserDataList.update();
                

                }

                // The same success text is shown for both create and edit.
                santa.mainpage.showNotification(NotificationType.Success, "User created successfully", AdminReportTablePane.this);
                table.refresh();
                dialog.close();
            } catch (Exception ex) {
                santa.mainpage.showNotification(NotificationType.Error, ex.getMessage(), AdminReportTablePane.this);
                Logger.getLogger(AdminReportTablePane.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        vBox.getChildren().addAll(name, email, save);

        String style = "   -fx-background-repeat: repeat;"
                + "    -fx-background-color: #394264;"
                + "    -fx-padding: 8px 8px 16px 8px;";
        vBox.setStyle(style);

        // A new dialog is built on each call, owned by the main stage. Its only built-in button is
        // Cancel; saving goes through the Save button in the content.
        dialog = new Dialog();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(santa.stage);
        dialog.setResizable(true);
        dialog.setTitle(reportUser == null ? "New User" : "Edit User");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
        dialog.getDialogPane().setContent(vBox);
        dialog.show();

    }
    
    /**
     * Opens a dialog to add or edit an approving user. Nothing is persisted here: changes live
     * only in tableAdm until btnSave posts the list.
     */
    public void showDialogAdmReq(RequestApprovalUser reqUser) {
        VBox vBox = new VBox();
        vBox.setSpacing(5);

        JFXTextField name = new JFXTextField();
      name.setPrefWidth(300);
        name.setLabelFloat(true);
        name.setPromptText("User fullname");
        

        JFXTextField email = new JFXTextField();
        email.setPrefWidth(200);
        email.setLabelFloat(true);
        email.setPromptText("User valid email address");
       
       CheckBox checkBox = new CheckBox("Enabled");

        
        if(reqUser != null){
             name.textProperty().bindBidirectional(reqUser.nameProperty());
            email.textProperty().bindBidirectional(reqUser.emailProperty());
            // When editing, the checkbox is tied to the same isEnable property as the table's
            // checkbox column, so both show the same value.
            checkBox.selectedProperty().bindBidirectional(reqUser.isEnableProperty());
         }else{
            // New approving users are created enabled, so the checkbox is hidden in create mode.
            checkBox.setVisible(false);
        }
        Button save = new Button("Done");
        save.setOnAction((event) -> {
            try {
                
                // In edit mode the bindings have already applied every change, so only the refresh
                // and close remain.
                if (reqUser == null) {
                    RequestApprovalUser ru = new RequestApprovalUser(da);
                    ru.setEmail(email.getText());
                    ru.setName(name.getText());
                    // Matches the hidden checkbox: every user added here starts enabled.
                    ru.setIsEnable(true);                    
                    
                    tableAdm.getItems().add(ru);
                    

                }

                tableAdm.refresh();
                dialog.close();
            } catch (Exception ex) {
                mainPage.showNotification(NotificationType.Error, ex.getMessage(), AdminReportTablePane.this);
                Logger.getLogger(AdminReportTablePane.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        vBox.getChildren().addAll(name, email, checkBox, save);

        dialog = new Dialog();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(santa.stage);
        dialog.setResizable(true);
        dialog.setTitle(reqUser == null ? "New User" : "Edit User");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
        dialog.getDialogPane().setContent(vBox);
        dialog.show();

    }
    
    /**
     * Fetches approving users from the backend and replaces tableAdm's items. It is called from
     * the constructor and runs asynchronously, so the table is empty until the response arrives.
     */
    void loadRequestUsers() {
        // Cleared first, so on an HTTP error or an exception the table stays empty rather than
        // showing the old rows.
        tableAdm.getItems().clear();
        String url = santa.syncSetting.getBEURL()+ "RRequest/GetApprovingUsers";

        ProgressIndicator progressIndicator = new ProgressBar();
        progressIndicator.setProgress(-1);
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

                            HttpGet httpGet = new HttpGet(url);

                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();

                            httpGet.setHeader("Content-type", "application/json");

                             CloseableHttpClient httpClient = HttpClients.custom()
                                    .setDefaultRequestConfig(defaultRequestConfig)
                                    .build();

                            try (CloseableHttpClient client = httpClient;
                                    CloseableHttpResponse response = httpClient.execute(httpGet)) {

                            // Only 200 counts as success here, unlike the POST, which also accepts
                            // 204.
                            if (response.getStatusLine().getStatusCode() == 200) {

                                // The body is read line by line, echoed to standard output, and
                                // rebuilt with a newline after each line before parsing.
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));

                                String output;
                                StringBuilder stringBuilder = new StringBuilder();

                                
                                System.out.println("Output from Server .... \n");
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }

                                br.close();
                                httpClient.getConnectionManager().shutdown();

                                // The body must be a JSON array at the top level; anything else
                                // throws and is reported by the catch below.
                                JSONArray ra = new JSONArray(stringBuilder.toString());

                                JSONObject jaJSONObject;
                                ObservableList<RequestApprovalUser> requestApprovalUsers = FXCollections.observableArrayList();
                               
                                // Serial numbers run from 1 in response order; for example, an
                                // array of two objects gives rows with sn 1 and 2. A missing Name,
                                // Email or Enabled key throws, and the whole load fails with no
                                // rows shown.
                                for (int i = 0; i < ra.length(); i++) {

                                    jaJSONObject = ra.getJSONObject(i);
                                    
                                   RequestApprovalUser rau = new RequestApprovalUser(AdminReportTablePane.this.da);
                                      rau.setSn(i+1);
                                      rau.setEmail(jaJSONObject.getString("Email"));
                                      rau.setName(jaJSONObject.getString("Name"));
                                      rau.setIsEnable(jaJSONObject.getBoolean("Enabled"));
                                   
                                         requestApprovalUsers.add(rau);
                                   
                                   
                                }

                                    // The list is built on the worker and swapped in on the FX
                                    // thread, so the table is never changed off that thread.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        tableAdm.setItems(requestApprovalUsers);
                                    });
                                }
                             else {
                                String fullError = response.getStatusLine().getReasonPhrase();
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, AdminReportTablePane.this);
                                });
                            }
                            }
                        } catch (Exception e) {
                            Platform.runLater(() -> {
                            stackPane.getChildren().remove(box);
                            mainPage.showNotification(NotificationType.Error, e.getMessage(), AdminReportTablePane.this);
                            });

                        }
                        return null;
                    }
                };
            }
        };
        // As in the save path, the bar stays indeterminate because the task never reports
        // progress.
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();
    }
}
