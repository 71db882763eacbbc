/*
 * Builds the approval setup screen: a list of approval templates, a table of the selected
 * template's stages, and dialogs for editing templates, stages and stage users, all sharing the
 * public approval and currentApprovalStage fields. Templates sync with a backend over HTTP on a
 * background Service in two directions. The post button serializes every template, with its nested
 * stages and their users, into one JSON array and sends it. Loading fetches the backend's
 * templates and rebuilds them as local objects. After either succeeds, each object is looked up in
 * the local database and marked Changed when exactly one stored row matches, then templates,
 * stages and users are saved in that order. Each outcome removes the progress overlay and shows a
 * notification on the FX thread.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.Approval;
import com.sylator.santa.ApprovalStage;
import com.sylator.santa.StageUser;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.ApprovalDataList;
import com.sylator.santa.list.ApprovalStageDataList;
import com.sylator.santa.list.StageUserDataList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.JDBCType;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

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
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen for editing approval templates; it uses fields not declared here (santa, title, da,
 * mainPage, fontAwesome), so they come from UIParent or its ancestors.
 */
public class ApprovalPane extends UIParent {
    @FXML
    JFXListView<Approval> list;

    @FXML
    StackPane stackPane;

    @FXML
    JFXButton btnNew;
    @FXML
    JFXButton btnPost;
    @FXML
    JFXButton btnReload;

    /**
     * These columns are bound in the constructor by property name to ApprovalStage members, so
     * renaming a getter breaks the binding silently at runtime.
     */
    @FXML
    private TableColumn colName;

    @FXML
    private TableColumn colDescription;

    @FXML
    private TableColumn colEditable;

    @FXML
    private TableColumn colMinApprove;

    @FXML
    private TableColumn colMinReject;

    @FXML
    private TableColumn colOrder;

    /**
     * colUsers and colEdit show buttons, not values; their cell factories draw the button and
     * ignore the cell item.
     */
    @FXML
    private TableColumn colUsers;

    @FXML
    private TableColumn colEdit;

    /**
     * Shows the stages of the current approval; setTableSource hands it that approval's own stage
     * list, so the two stay the same list.
     */
    @FXML
    private TableView<ApprovalStage> table;

    /**
     * Replaced on each showDialog call, so it always refers to the most recently opened dialog.
     */
    @FXML
    JFXDialog dialog;

    /**
     * Template the dialogs work on: set by a list selection or a row's buttons, and cleared by the
     * new button before a fresh template dialog opens.
     */
    public Approval approval;
    /**
     * Stage picked by a table row button just before the stage or stage user dialog opens; the
     * dialog reads it from this pane.
     */
    public ApprovalStage currentApprovalStage;
    /**
     * Backing data list; its original list is what the ListView shows, what posting serializes and
     * what both sync paths save locally.
     */
    ApprovalDataList approvalList;

    /**
     * Wires icons, handlers, column bindings and cell factories before calling loadTemplate, so
     * the list is already watching approvalList when the loaded templates arrive.
     */
    public ApprovalPane(Santa app) {
        // Everything below reads the @FXML fields, so it relies on this call having loaded the
        // layout and injected them.
        super("ApprovalPane.fxml", app);

        this.santa = app;
        this.title = "Approval Setup";
        this.btnNew.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.WHITE).size(15));
        this.btnPost.setGraphic(fontAwesome.create(FontAwesome.Glyph.EXTERNAL_LINK).color(Color.WHITE).size(15));
        this.btnReload.setGraphic(fontAwesome.create(FontAwesome.Glyph.EXTERNAL_LINK).color(Color.WHITE).size(15));

        // Clearing approval first keeps a template from an earlier selection out of the
        // new-template dialog.
        this.btnNew.setOnAction(actionEvent -> {
            this.approval = null;
            showDialog(DialogTypeEnum.Approval);
        });

        // Must exist before list.setItems below, which takes its original list.
        this.approvalList = new ApprovalDataList(this.da);

        // PropertyValueFactory looks up a matching property method or getter on each row's
        // ApprovalStage, for example "minimumApprove" reads minimumApproveProperty or
        // getMinimumApprove.
        this.colName.setCellValueFactory(new PropertyValueFactory<>("name"));
        this.colDescription.setCellValueFactory(new PropertyValueFactory<>("description"));
        this.colEditable.setCellValueFactory(new PropertyValueFactory<>("canEdit"));
        this.colMinApprove.setCellValueFactory(new PropertyValueFactory<>("minimumApprove"));
        this.colMinReject.setCellValueFactory(new PropertyValueFactory<>("minimumReject"));
        this.colOrder.setCellValueFactory(new PropertyValueFactory<>("order"));
        this.colUsers.setCellValueFactory(new PropertyValueFactory<>(""));
        this.colEdit.setCellValueFactory(new PropertyValueFactory<>(""));

        // Cell factory for colEdit: each cell keeps one button for its lifetime, restyles it on
        // every update and binds its click to the row it currently shows.
        Callback<TableColumn<ApprovalStage, String>, TableCell<ApprovalStage, String>> cellFactoryViewEdit
                =
                new Callback<TableColumn<ApprovalStage, String>, TableCell<ApprovalStage, String>>() {
                    @Override
                    public TableCell call(final TableColumn<ApprovalStage, String> param) {
                        final TableCell<ApprovalStage, String> cell = new TableCell<ApprovalStage, String>() {
                            final JFXButton btn = new JFXButton();

                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                // Empty cells, including the filler rows under the last stage,
                                // show no button at all.
                                if (empty) {
                                    setGraphic(null);
                                    setText(null);
                                } else {
                                    btn.setButtonType(JFXButton.ButtonType.FLAT);
                                    btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(20));
                                    btn.setStyle("-fx-background-color: #4FC4F6;");
                                    // The row's stage is read at update time and captured, so a
                                    // click acts on the stage this cell last showed; when the cell
                                    // is reused for another row, updateItem runs again and rebinds
                                    // the button.
                                    ApprovalStage req = getTableView().getItems().get(getIndex());
                                    btn.setOnAction(event -> {
                                        // Set before showDialog because the dialog receives this
                                        // pane and reads the chosen stage from it.
                                        currentApprovalStage = req;
                                        showDialog(DialogTypeEnum.Stage);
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

        this.colEdit.setCellFactory(cellFactoryViewEdit);
        this.colEdit.setCellValueFactory(new PropertyValueFactory<>(""));

        // Same pattern as the edit column, with a differently coloured button that opens the stage
        // user dialog for the row's stage.
        Callback<TableColumn<ApprovalStage, String>, TableCell<ApprovalStage, String>> cellFactoryViewUsers
                =
                new Callback<TableColumn<ApprovalStage, String>, TableCell<ApprovalStage, String>>() {
                    @Override
                    public TableCell call(final TableColumn<ApprovalStage, String> param) {
                        final TableCell<ApprovalStage, String> cell = new TableCell<ApprovalStage, String>() {
                            final JFXButton btn = new JFXButton();

                            @Override
                            public void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                if (empty) {
                                    setGraphic(null);
                                    setText(null);
                                } else {
                                    btn.setButtonType(JFXButton.ButtonType.FLAT);
                                    btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(20));
                                    btn.setStyle("-fx-background-color: #7D3C98;");
                                    ApprovalStage req = getTableView().getItems().get(getIndex());
                                    btn.setOnAction(event -> {
                                        // As with the edit button, the stage must be stored on the
                                        // pane before the dialog is built.
                                        currentApprovalStage = req;
                                        showDialog(DialogTypeEnum.StageUser);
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

        this.colUsers.setCellFactory(cellFactoryViewUsers);

        // The ListView shares the data list's observable list instead of a copy, which is why
        // setAll in loadTemplate updates it without further wiring.
        this.list.setItems(approvalList.getOriginalList());
        // Each row shows the template description on the left and, pushed to the right edge, an
        // edit button and an add-stage button.
        this.list.setCellFactory(new Callback<ListView<Approval>, ListCell<Approval>>() {
            public ListCell<Approval> call(ListView<Approval> param) {
                Tooltip tooltip = new Tooltip();
                ListCell<Approval> cell = new ListCell<Approval>() {
                    @Override
                    public void updateItem(Approval approvalItem, boolean empty) {
                        super.updateItem(approvalItem, empty);
                        // Empty rows drop both text and graphic so a reused cell shows nothing
                        // from its previous template.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(null);

                            // A new layout and new buttons are built on every update; nothing from
                            // the previous item is reused.
                            Label name = new Label();
                            name.setText(approvalItem.getDescription());

                            HBox bLabel = new HBox(name);
                            bLabel.setAlignment(Pos.CENTER_LEFT);

                            HBox hBoxRight = new HBox(10);
                            // -1 is Region.USE_COMPUTED_SIZE, so the box takes the size its two
                            // buttons need.
                            hBoxRight.setMinSize(-1, -1);
                            hBoxRight.setAlignment(Pos.CENTER);

                            JFXButton edit = new JFXButton();
                            edit.setButtonType(JFXButton.ButtonType.RAISED);
                            edit.setStyle("-fx-background-color: #4FC4F6;");
                            edit.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(15));
                            // Captures this row's template, so the dialog edits it even when a
                            // different row is selected.
                            edit.setOnAction(event -> {
                                approval = approvalItem;
                                showDialog(DialogTypeEnum.Approval);
                            });

                            JFXButton newStage = new JFXButton();
                            newStage.setButtonType(JFXButton.ButtonType.RAISED);
                            newStage.setStyle("-fx-background-color: #999999;");
                            newStage.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.WHITE).size(15));
                            newStage.setOnAction(event -> {
                                // Points approval at this row's template before the stage dialog
                                // opens, so a new stage is meant for this template and not the
                                // selected one.
                                approval = approvalItem;
                                showDialog(DialogTypeEnum.Stage);
                            });

                            Pane spacer = new Pane();
                            spacer.setMinSize(10, 1);

                            HBox root = new HBox();
                            root.setPadding(new Insets(5, 5, 5, 5));

                            // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the label keeps its
                            // preferred width instead of being shrunk and clipped.
                            name.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

                            // The spacer takes all spare width, which is what pushes the button
                            // box to the right edge.
                            HBox.setHgrow(spacer, Priority.ALWAYS);

                            hBoxRight.getChildren().addAll(edit, newStage);

                            root.getChildren().addAll(bLabel, spacer, hBoxRight);

                            setTooltip(tooltip);setGraphic(root);}}};
                return cell;
            }
        });

        this.btnPost.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                // Built from the sync setting's base URL, the same base loadTemplate uses with a
                // different endpoint.
                final String url = (santa.syncSetting.getBEURL() + "RApprovalTemplate/CreateApprovalTemplate");
                JFXProgressBar progressIndicator = new JFXProgressBar();
                // A value of -1 makes the bar indeterminate while the request runs.
                progressIndicator.setProgress(-1.0f);
                VBox progressContainer = new VBox(progressIndicator);
                progressContainer.setAlignment(Pos.CENTER);
                // Added over the stack pane as an overlay; each outcome below removes it again on
                // the FX thread.
                stackPane.getChildren().add(progressContainer);
                // A new Service per click runs the HTTP and database work off the FX thread.
                Service<Void> service = new Service<Void>() {
                    @Override
                    protected Task<Void> createTask() {
                        return new Task<Void>() {
                            @Override
                            protected Void call() throws Exception {
                                // Declared outside the try so the finally block can reach them
                                // whichever step fails.
                                CloseableHttpClient httpClient = null;
                                CloseableHttpResponse response = null;
                                try {
                                    // One JSON object per template, each nesting its stages and
                                    // each stage nesting its users, so one request carries the
                                    // whole tree.
                                    JSONArray jSONArray = new JSONArray();
                                    for (Approval approval : approvalList.getOriginalList()) {
                                        JSONObject job = new JSONObject();
                                        job.put("Description", approval.getDescription());
                                        // DateCreated carries the moment of sending, formatted as
                                        // year-month-day hour:minute:second with no zone, not a
                                        // date stored on the template.
                                        job.put("DateCreated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                        job.put("IsDisable", approval.getIsDisable());
                                        JSONArray stagesJSONArray = new JSONArray();
                                        for (ApprovalStage stage : approval.getStages()) {
                                            JSONObject stageJSONObject = new JSONObject();
                                            // Copies the parent description into the stage object
                                            // itself, so the stage and its JSON agree.
                                            stage.setApprovalDescription(approval.getDescription());
                                            stageJSONObject.put("ApprovalDescription", stage.getApprovalDescription());
                                            stageJSONObject.put("Code", stage.getCode());
                                            stageJSONObject.put("Description", stage.getDescription());
                                            stageJSONObject.put("IsDisable", stage.getIsDisable());
                                            stageJSONObject.put("CanEdit", stage.getCanEdit());
                                            stageJSONObject.put("Order", stage.getOrder());
                                            stageJSONObject.put("Name", stage.getName());
                                            stageJSONObject.put("MinimumApprove", stage.getMinimumApprove());
                                            stageJSONObject.put("MinimumReject", stage.getMinimumReject());
                                            JSONArray stageUsersJSONArray = new JSONArray();
                                            for (StageUser stageUser : stage.getStageUsers()) {
                                                JSONObject stageUserJSONObject = new JSONObject();
                                                // Each user gets its template description, stage
                                                // code and stage name copied from its parents; the
                                                // copied StageCode is also what the local lookup
                                                // after a successful post matches on.
                                                stageUser.setApprovalDescription(approval.getDescription());
                                                stageUserJSONObject.put("ApprovalDescription", stageUser.getApprovalDescription());
                                                stageUser.setStageCode(stage.getCode());
                                                stageUserJSONObject.put("StageCode", stageUser.getStageCode());
                                                stageUser.setStageName(stage.getName());
                                                stageUserJSONObject.put("StageName", stageUser.getStageName());
                                                stageUserJSONObject.put("Email", stageUser.getEmail());
                                                stageUserJSONObject.put("Name", stageUser.getName());
                                                stageUserJSONObject.put("IsDisable", stageUser.getIsDisable());
                                                stageUsersJSONArray.put(stageUserJSONObject);
                                            }
                                            stageJSONObject.put("StageUsers", stageUsersJSONArray);
                                            stagesJSONArray.put(stageJSONObject);
                                        }
                                        job.put("Stages", stagesJSONArray);
                                        jSONArray.put(job);
                                    }
                                    HttpPost httpPost = new HttpPost(url);
                                    // Timeouts come from static settings on Santa; the socket
                                    // timeout also limits the wait for a connection from the pool.
                                    RequestConfig defaultRequestConfig = RequestConfig.custom()
                                            .setConnectTimeout(Santa.connectionTimeOut)
                                            .setSocketTimeout(Santa.socketTimeOut)
                                            .setConnectionRequestTimeout(Santa.socketTimeOut)
                                            .build();
                                    httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();

                                    // The body is the serialized array sent as UTF-8 text.
                                    httpPost.setEntity(new StringEntity(jSONArray.toString(), "UTF-8"));

                                    httpPost.setHeader("Content-type", "application/json");
                                    response = httpClient.execute(httpPost);
                                    // Only 200 and 204 count as success; any other status reads
                                    // the body line by line and shows it as the error text.
                                    if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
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
                                        // UI changes go through runLater because this code runs on
                                        // the task's thread.
                                        Platform.runLater(() -> {
                                            stackPane.getChildren().remove(progressContainer);
                                            mainPage.showNotification(NotificationType.Error, fullError, ApprovalPane.this);
                                        });
                                    } else {

                                        // These collect every stage and user of all templates so
                                        // each table is saved by a single update call.
                                        ApprovalStageDataList approvalStageDataListSave = new ApprovalStageDataList(da);
                                        StageUserDataList stageUserDataListSave = new StageUserDataList(da);

                                        approvalList.getOriginalList().forEach(c -> {
                                            ApprovalDataList appList = new ApprovalDataList(da);
                                            // Templates are matched against local storage by
                                            // description alone.
                                            appList.selectAll("Select * From Approval where Description=?",
                                                    new ParameterValue[]{
                                                            new ParameterValue("Description", JDBCType.VARCHAR, c.getDescription())
                                                    });
                                            // Marked Changed only when exactly one row matches;
                                            // with zero or several matches the state is left as it
                                            // was. Stages are checked only under a matched
                                            // template, and users only under a matched stage.
                                            if (appList.getOriginalList().size() == 1) {
                                                c.setState(ObjectState.Changed);
                                                for (ApprovalStage stage : c.getStages()) {
                                                    ApprovalStageDataList approvalStageDataList = new ApprovalStageDataList(da);
                                                    // Stages match on code alone, regardless of which
                                                    // template they belong to.
                                                    approvalStageDataList.selectAll("Select * From ApprovalStage where Code=?",
                                                            new ParameterValue[]{
                                                                    new ParameterValue("Code", JDBCType.VARCHAR, stage.getCode())
                                                            });
                                                    if (approvalStageDataList.getOriginalList().size() == 1) {
                                                        stage.setState(ObjectState.Changed);
                                                        for (StageUser stageUser : stage.getStageUsers()) {
                                                            StageUserDataList stageUserDataList = new StageUserDataList(da);
                                                            // Users match on email plus stage code; the code was
                                                            // copied from the parent stage while the JSON was
                                                            // built.
                                                            stageUserDataList.selectAll("Select * From StageUser where Email=? and StageCode=?",
                                                                    new ParameterValue[]{
                                                                            new ParameterValue("Email", JDBCType.VARCHAR, stageUser.getEmail()),
                                                                            new ParameterValue("StageCode", JDBCType.VARCHAR, stageUser.getStageCode())
                                                                    });
                                                            if (stageUserDataList.getOriginalList().size() == 1) {
                                                                stageUser.setState(ObjectState.Changed);
                                                            }
                                                        }
                                                    }
                                                }

                                            }
                                            // Every stage and user is queued for saving, matched
                                            // or not.
                                            approvalStageDataListSave.getOriginalList().addAll(c.getStages());
                                            c.getStages().forEach(stage -> stageUserDataListSave.getOriginalList().addAll(stage.getStageUsers()));

                                        });

                                        // Saved in parent order: templates, then stages, then
                                        // users.
                                        approvalList.update();
                                        approvalStageDataListSave.update();
                                        stageUserDataListSave.update();
                                        Platform.runLater(() -> {
                                            stackPane.getChildren().remove(progressContainer);
                                            mainPage.showNotification(NotificationType.Success, "Approval Template successfully saved.", ApprovalPane.this);
                                        });
                                    }
                                } catch (Exception e) {
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(progressContainer);
                                        mainPage.showNotification(NotificationType.Error, e.getMessage(), ApprovalPane.this);
                                    });
                                } finally {
                                    // Runs after every outcome, releasing the response and the
                                    // client.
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
        });

        // Reload runs the same fetch as the initial load, replacing the current list with the
        // backend's templates.
        this.btnReload.setOnAction(event -> {
            loadTemplate();
        });

        this.list.getSelectionModel().selectedItemProperty()
                .addListener(new ChangeListener<Approval>() {
                    @Override
                    public void changed(ObservableValue<? extends Approval> observable, Approval oldValue, Approval newValue) {
                        // A null selection, as when the list is refilled, is ignored, so the table
                        // keeps showing the last template's stages.
                        if (newValue != null) {
                            approval = newValue;
                            setTableSource();
                        }
                    }
                });

        // First load, started once the list and all handlers are in place.
        loadTemplate();
    }

    /**
     * Fetches all templates from the backend in a background task and builds them as local objects
     * there; the list replacement and the local save then run on the FX thread.
     */
    public void loadTemplate() {

        final String url = (santa.syncSetting.getBEURL() + "RApprovalTemplate/GetApprovalTemplates");

        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0f);
        VBox progressContainer = new VBox(progressIndicator);
        progressContainer.setAlignment(Pos.CENTER);
        stackPane.getChildren().add(progressContainer);
        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        CloseableHttpClient httpClient = null;
                        CloseableHttpResponse response = null;
                        // Any exception from the request, parsing or object building lands in the
                        // catch below and ends the load with an error.
                        try {
                            HttpGet httpGet = new HttpGet(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            // Sets the same JSON content header as the post, although this request
                            // has no body.
                            httpGet.setHeader("Content-type", "application/json");
                            httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                            response = httpClient.execute(httpGet);
                            // Only 200 and 204 count as success; otherwise the body is read line
                            // by line and shown as the error.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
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
                                    stackPane.getChildren().remove(progressContainer);
                                    mainPage.showNotification(NotificationType.Error, fullError, ApprovalPane.this);
                                });
                            } else {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                System.out.println("Output from Server .... \n");
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                // Shuts down the client's connections once the body is read; the
                                // finally block still closes the response and client.
                                httpClient.getConnectionManager().shutdown();
                                // The body must be a single JSON array; any other shape throws and
                                // ends in the error notification.
                                JSONArray resultArray = new JSONArray(stringBuilder.toString());
                                if (resultArray.length() > 0) {
                                    // Objects are built into a plain list off the FX thread and
                                    // handed to the UI list only inside runLater.
                                    java.util.List<Approval> loaded = new java.util.ArrayList<>();
                                    for (int i = 0; i < resultArray.length(); i++) {
                                        JSONObject jSONObject = resultArray.getJSONObject(i);
                                        Approval newApproval = new Approval(da);
                                        // A missing or null Description becomes an empty string,
                                        // as do the other text fields below.
                                        newApproval.setDescription(jSONObject.isNull("Description") ? "" : jSONObject.getString("Description"));

                                        // DateCreated is required: getString throws when it is
                                        // missing or null, and parse throws unless the text begins
                                        // with date, a literal T, and time to the second; either
                                        // failure aborts the whole load.
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        java.util.Date dt = df.parse(jSONObject.getString("DateCreated"));
                                        // Stored as a java.sql.Date holding the parsed
                                        // milliseconds.
                                        newApproval.setDateCreated(new java.sql.Date(dt.getTime()));
                                        // A missing IsDisable defaults to true, so a template
                                        // without the flag loads as disabled.
                                        newApproval.setIsDisable(jSONObject.isNull("IsDisable") ? true : jSONObject.getBoolean("IsDisable"));
                                        newApproval.setSyncFlag(true);
                                        newApproval.setStatus(jSONObject.isNull("Status") ? "" : jSONObject.getString("Status"));
                                        // The first setter took its snapshot of an empty row: an update of the stored row matches on these values.
                                        newApproval.vClone = newApproval.clone();
                                        // Stages must be present as an array; getJSONArray throws
                                        // otherwise and the load ends with an error.
                                        JSONArray approvalStageArray = jSONObject.getJSONArray("Stages");
                                        for (int j = 0; j < approvalStageArray.length(); j++) {
                                            JSONObject stageJSONObject = approvalStageArray.getJSONObject(j);
                                            ApprovalStage approvalStage = new ApprovalStage(da);
                                            approvalStage.setApprovalDescription(stageJSONObject.isNull("ApprovalDescription") ? "" : stageJSONObject.getString("ApprovalDescription"));
                                            approvalStage.setDescription(stageJSONObject.isNull("Description") ? "" : stageJSONObject.getString("Description"));
                                            approvalStage.setCode(stageJSONObject.isNull("Code") ? "" : stageJSONObject.getString("Code"));
                                            // Missing stage fields default to disabled, not
                                            // editable, order 0 and both minimums 0, so a stage
                                            // sent with only a code and name gets those values.
                                            approvalStage.setIsDisable(stageJSONObject.isNull("IsDisable") ? true : stageJSONObject.getBoolean("IsDisable"));
                                            approvalStage.setCanEdit(stageJSONObject.isNull("CanEdit") ? false : stageJSONObject.getBoolean("CanEdit"));
                                            approvalStage.setOrder(stageJSONObject.isNull("Order") ? 0 : stageJSONObject.getInt("Order"));
                                            approvalStage.setName(stageJSONObject.isNull("Name") ? "" : stageJSONObject.getString("Name"));
                                            approvalStage.setMinimumApprove(stageJSONObject.isNull("MinimumApprove") ? 0 : stageJSONObject.getInt("MinimumApprove"));
                                            approvalStage.setMinimumReject(stageJSONObject.isNull("MinimumReject") ? 0 : stageJSONObject.getInt("MinimumReject"));
                                            // As with the template, the snapshot is taken only
                                            // after every field is set.
                                            approvalStage.vClone = approvalStage.clone();
                                            // StageUsers is required in the same way as Stages.
                                            JSONArray stageuserArray = stageJSONObject.getJSONArray("StageUsers");
                                            for (int k = 0; k < stageuserArray.length(); k++) {
                                                JSONObject stageUserJSONObject = stageuserArray.getJSONObject(k);
                                                StageUser stageUser = new StageUser(da);
                                                stageUser.setApprovalDescription(stageUserJSONObject.isNull("ApprovalDescription") ? "" : stageUserJSONObject.getString("ApprovalDescription"));
                                                stageUser.setStageName(stageUserJSONObject.isNull("StageName") ? "" : stageUserJSONObject.getString("StageName"));
                                                stageUser.setStageCode(stageUserJSONObject.isNull("StageCode") ? "" : stageUserJSONObject.getString("StageCode"));
                                                stageUser.setEmail(stageUserJSONObject.isNull("Email") ? "" : stageUserJSONObject.getString("Email"));
                                                stageUser.setName(stageUserJSONObject.isNull("Name") ? "" : stageUserJSONObject.getString("Name"));
                                                stageUser.setIsDisable(stageUserJSONObject.isNull("IsDisable") ? true : stageUserJSONObject.getBoolean("IsDisable"));
                                                stageUser.vClone = stageUser.clone();
                                                // Users attach to their stage and stages to their
                                                // template, giving the same tree that posting sends.
                                                approvalStage.getStageUsers().add(stageUser);
                                            }
                                            newApproval.getStages().add(approvalStage);
                                        }
                                        loaded.add(newApproval);
                                    }
                                    // Everything below touches the list, the table and the
                                    // database, so it runs on the FX thread.
                                    Platform.runLater(() -> {
                                        // Replaces all templates at once; the ListView shows the
                                        // new ones immediately.
                                        approvalList.getOriginalList().setAll(loaded);
                                        try {
                                            // Empties the stage table; while a template was shown,
                                            // its items are that old template's own stage list,
                                            // which setAll has just dropped from the pane.
                                            table.getItems().clear();

                                            ApprovalStageDataList approvalStageDataListSave = new ApprovalStageDataList(da);
                                            StageUserDataList stageUserDataListSave = new StageUserDataList(da);

                                            // Same matching rules as after a post, applied to the
                                            // freshly loaded objects so rows already stored
                                            // locally are marked Changed.
                                            approvalList.getOriginalList().forEach(c -> {
                                                ApprovalDataList appList = new ApprovalDataList(da);
                                                appList.selectAll("Select * From Approval where Description=?",
                                                        new ParameterValue[]{
                                                                new ParameterValue("Description", JDBCType.VARCHAR, c.getDescription())
                                                        });
                                                if (appList.getOriginalList().size() == 1) {
                                                    c.setState(ObjectState.Changed);
                                                    for (ApprovalStage stage : c.getStages()) {
                                                        ApprovalStageDataList approvalStageDataList = new ApprovalStageDataList(da);
                                                        approvalStageDataList.selectAll("Select * From ApprovalStage where Code=?",
                                                                new ParameterValue[]{
                                                                        new ParameterValue("Code", JDBCType.VARCHAR, stage.getCode())
                                                                });
                                                        if (approvalStageDataList.getOriginalList().size() == 1) {
                                                            stage.setState(ObjectState.Changed);
                                                            for (StageUser stageUser : stage.getStageUsers()) {
                                                                StageUserDataList stageUserDataList = new StageUserDataList(da);
                                                                stageUserDataList.selectAll("Select * From StageUser where Email=? and StageCode=?",
                                                                        new ParameterValue[]{
                                                                                new ParameterValue("Email", JDBCType.VARCHAR, stageUser.getEmail()),
                                                                                new ParameterValue("StageCode", JDBCType.VARCHAR, stageUser.getStageCode())
                                                                        });
                                                                if (stageUserDataList.getOriginalList().size() == 1) {
                                                                    stageUser.setState(ObjectState.Changed);
                                                                }
                                                            }
                                                        }
                                                    }

                                                }
                                                approvalStageDataListSave.getOriginalList().addAll(c.getStages());
                                                c.getStages().forEach(stage -> stageUserDataListSave.getOriginalList().addAll(stage.getStageUsers()));

                                            });

                                            // Same save order as after a post: templates, then
                                            // stages, then users.
                                            approvalList.update();
                                            approvalStageDataListSave.update();
                                            stageUserDataListSave.update();
                                        } catch (Exception ex) {
                                            // A local save failure is reported with its own
                                            // prefix, apart from network errors.
                                            mainPage.showNotification(NotificationType.Error, "Error saving template " + ex.getMessage(), ApprovalPane.this);
                                        }
                                        // Removed after the save whether it succeeded or failed.
                                        stackPane.getChildren().remove(progressContainer);
                                    });
                                } else {
                                    // An empty array, including the one used for a missing body,
                                    // leaves the current list as it was.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(progressContainer);
                                        mainPage.showNotification(NotificationType.Information, "No Template  Found", ApprovalPane.this);
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // Covers request, parse and build failures; the overlay is removed and
                            // the message shown.
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(progressContainer);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), ApprovalPane.this);
                            });
                        } finally {
                            // Runs after every outcome, releasing the response and the client.
                            HttpClientUtils.closeQuietly(response);
                            HttpClientUtils.closeQuietly(httpClient);
                        }
                        return null;
                    }
                };
            }
        };
        // The bar is bound to the service's progress just before the service starts.
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();
    }

    /**
     * Points the table at the approval's own stage list, so stages added to it through a dialog
     * appear after a refresh; a null approval leaves the table unchanged.
     */
    public void setTableSource() {
        if (approval != null) {
            table.setItems(approval.getStages());
            // Redraws the cells so the button columns rebind to the rows now shown.
            table.refresh();
        }

    }

    /**
     * Builds a new dialog of the requested kind over stackPane, passing this pane so the dialog
     * can read approval and currentApprovalStage, then shows it.
     */
    void showDialog(DialogTypeEnum dialogTypeEnum) {
        switch (dialogTypeEnum) {
            case Approval:
                dialog = new JFXDialog(stackPane, new ApprovalDialog(this), JFXDialog.DialogTransition.CENTER);
                break;
            case Stage:
                dialog = new JFXDialog(stackPane, new ApprovalStageDialog(this), JFXDialog.DialogTransition.CENTER);
                break;
            case StageUser:
                dialog = new JFXDialog(stackPane, new ApprovalStageAuthorizerListDialog(this), JFXDialog.DialogTransition.CENTER);
                break;
        }

        // Clicking the overlay does not close the dialog; it has to close itself.
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * Kinds of dialog showDialog can open: template, stage, or stage users.
     */
    enum DialogTypeEnum {
        Approval, Stage, StageUser
    }


}
