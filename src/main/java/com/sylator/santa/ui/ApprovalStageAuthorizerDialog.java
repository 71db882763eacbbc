/*
 * Adds or edits one user who can authorize an approval stage, using name, email and a disable flag
 * bound both ways to a StageUser. Each StageUser is stamped with the parent approval's description
 * and the stage's code and name. The email field offers auto-completion over the users list, and
 * picking an entry fills both email and name. Done or New adds the user to the current stage's
 * user list, unless it is the one being edited with the same email. Done then closes this dialog
 * and reopens the parent's stage user dialog.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.StageUser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

public class ApprovalStageAuthorizerDialog extends UIParent {

    @FXML
    private JFXTextField tbName;
    @FXML
    private JFXTextField tbEmail;
    @FXML
    private JFXCheckBox chkEnable;

    @FXML
    private JFXButton btnDone;
    @FXML
    private JFXButton btnNew;
    @FXML
    private JFXButton btnCancel;
    StageUser stageUser;
    ApprovalStageAuthorizerListDialog parent;

    /**
     * Turns text into an Integer after removing commas, so "1,250" gives 1250 and an empty string
     * gives 0. A null Integer becomes null text.
     */
    protected StringConverter<? extends Number> intConverter = new IntegerStringConverter() {
        @Override
        public String toString(Integer object) {
            if (object != null) {
                return Integer.toString(object);
            }
            return null;
        }

        @Override
        public Integer fromString(final String string) {
            Integer d = 0;
            if (!string.isEmpty()) {
                d = Integer.parseInt(string.replace(",", ""));
            }
            return d;
        }
    };
    /**
     * Candidates for the email auto-completion. Each entry's key is matched and written to the
     * email field, and its data goes to the name field.
     */
    ObservableList<NameValueObject> users = FXCollections.observableArrayList();

    public ApprovalStageAuthorizerDialog(ApprovalStageAuthorizerListDialog parent) {
        super("ApprovalStageAuthorizerDialog.fxml", parent.santa);
        this.santa = parent.santa;
        this.title = "Approval Stage Authorizer";
        this.parent = parent;
        // When editing an existing stage user, the email field is locked. This keeps the email
        // equal to the one the Done check compares against.
        if (parent.currStageUser == null) {
            this.stageUser = new StageUser(da);
        } else {
            this.stageUser = parent.currStageUser;
            this.tbEmail.setDisable(true);
        }

        this.stageUser.setApprovalDescription(parent.parent.approval.getDescription());

        this.stageUser.setStageCode(parent.approvalStage.getCode());
        this.stageUser.setStageName(parent.approvalStage.getName());
        tbName.textProperty().bindBidirectional(stageUser.nameProperty());
        tbEmail.textProperty().bindBidirectional(stageUser.emailProperty());

        chkEnable.selectedProperty().bindBidirectional(stageUser.isDisableProperty());

        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parent.dialog.close();
            }
        });

        btnDone.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // A user is added when none was being edited, or when its email differs from the
                // edited one. After New, the fresh user's email differs, so it is added. An
                // unchanged edited user is not added again.
                if ((parent.currStageUser == null) || ((parent.currStageUser != null) && !parent.currStageUser.getEmail().equals(stageUser.getEmail()))) {
                    parent.parent.currentApprovalStage.getStageUsers().add(stageUser);
                }
                parent.dialog.close();
                // Reopens the parent's stage user dialog, so the list there shows the change.
                parent.parent.showDialog(ApprovalPane.DialogTypeEnum.StageUser);
            }
        });

        btnNew.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                rebind();
            }
        });

        AutoCompletionBinding<NameValueObject> autoCompletionBinding
                = TextFields.bindAutoCompletion(tbEmail,
                        request -> {
                            List<NameValueObject> result = searchResult(request.getUserText());
                            // At most the first 25 results are offered; for example, 40 matches
                            // show entries 0 to 24.
                            return result.size() > 25 ? result.subList(0, 25) : result;
                        });
        autoCompletionBinding.setOnAutoCompleted((AutoCompletionBinding.AutoCompletionEvent<NameValueObject> event) -> {
            populateResult(event.getCompletion());

        });
        autoCompletionBinding.setPrefWidth(550);

    }

    public List<NameValueObject> searchResult(String searchString) {
        // Null or empty input returns an empty list, so nothing is suggested before typing.
        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        }

        // Matching is a case-insensitive substring test on the key only.
        List<NameValueObject> result = users.stream().filter(e -> {
            return e.getKey().toLowerCase().contains(searchString.toLowerCase());
        }).collect(Collectors.toList());

        LinkedList<NameValueObject> searchResult = new LinkedList<>();
        // When nothing matches, the whole users list is returned instead of an empty one. For
        // example, "zz" with no match still offers every user, up to the 25-entry cap.
        searchResult.addAll(result.isEmpty() ? users : result);

        return searchResult.subList(0, searchResult.size());
    }

    public void populateResult(NameValueObject data) {
        tbEmail.setText(data.getKey());
        tbName.setText(data.getData());
    }

    /**
     * Keeps the dialog open for the next user. It detaches the current one, adds it under the same
     * rule as Done, and binds a freshly stamped StageUser. It also unlocks the email field, which
     * editing may have locked.
     */
    public void rebind() {
        tbEmail.textProperty().unbindBidirectional(stageUser.emailProperty());
        tbName.textProperty().unbindBidirectional(stageUser.nameProperty());
        chkEnable.selectedProperty().unbindBidirectional(stageUser.isDisableProperty());
        if ((parent.currStageUser == null) || ((parent.currStageUser != null) && !parent.currStageUser.getEmail().equals(stageUser.getEmail()))) {
            parent.parent.currentApprovalStage.getStageUsers().add(stageUser);
        }
        stageUser = new StageUser(parent.da);
        stageUser.setApprovalDescription(parent.parent.approval.getDescription());
        stageUser.setStageCode(parent.approvalStage.getCode());
        stageUser.setStageName(parent.approvalStage.getName());
        tbEmail.setDisable(false);

        tbEmail.textProperty().bindBidirectional(stageUser.emailProperty());
        tbName.textProperty().bindBidirectional(stageUser.nameProperty());

        chkEnable.selectedProperty().bindBidirectional(stageUser.isDisableProperty());
    }

}
