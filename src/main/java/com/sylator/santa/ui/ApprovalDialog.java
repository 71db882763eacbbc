/*
 * Edits one approval template, a description, a type and a disable flag, in a dialog opened from
 * ApprovalPane. The text field and check box are bound both ways to the approval's properties, so
 * typing changes the object directly. The combo box pushes its choice through a listener. Done
 * adds the approval to the parent's list unless it is the one being edited. New does the same and
 * then starts a fresh approval in the same dialog.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.Approval;
import com.sylator.santa.report.ApprovalType;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;

public class ApprovalDialog extends UIParent {

    @FXML
    private JFXTextField tbDescription;
    @FXML
    private JFXCheckBox chkEnable;
    @FXML
    private JFXComboBox<String> cmbType;

    @FXML
    private JFXButton btnDone;
    @FXML
    private JFXButton btnNew;
    @FXML
    private JFXButton btnCancel;
    Approval approval;
    ApprovalPane parent;

    public ApprovalDialog(ApprovalPane parent) {
        super("ApprovalDialog.fxml", parent.santa);
        this.santa = parent.santa;
        this.title = "Approval Template";
        this.parent = parent;

        // When the parent has no approval selected, a new one is created. Otherwise that very
        // object is edited in place.
        if (parent.approval == null) {
            this.approval = new Approval(da);
        } else {
            this.approval = parent.approval;
        }

        // The choices are the ApprovalType constant names, in declaration order.
        final ObservableList<String> options = FXCollections.observableArrayList();
        for (int i = 0; i < ApprovalType.values().length; i++) {
            options.add(ApprovalType.values()[i].name());
        }
        cmbType.setItems(options);

        tbDescription.textProperty().bindBidirectional(approval.descriptionProperty());
        // The selection is cleared first. It is then set to the stored type only when one exists,
        // so a new approval shows an empty combo box.
        cmbType.getSelectionModel().select(-1);
        if (!approval.getType().isEmpty()) {
            cmbType.getSelectionModel().select(approval.getType());
        }
        cmbType.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Null or empty values are ignored, so clearing the selection keeps the approval's
                // previous type. The listener reads the approval field each time, so after rebind
                // it writes to the new approval.
                if (newValue != null && !newValue.isEmpty()) {
                    approval.setType(newValue);
                }
            }

        });

        chkEnable.selectedProperty().bindBidirectional(approval.isDisableProperty());

        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parent.dialog.close();
            }
        });

        btnDone.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // When editing the parent's own approval, both sides are the same object, so it is
                // not added twice.
                if ((parent.approval == null) || parent.approval != approval) {
                    parent.approvalList.getOriginalList().add(approval);
                }
                parent.dialog.close();
            }
        });

        btnNew.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                rebind();

            }
        });

    }

    /**
     * Closes the current approval and starts a new one without closing the dialog. The current
     * approval is first detached from the controls and added to the parent's list, unless it is
     * the parent's own approval. A new Approval is then bound in its place. The combo box listener
     * needs no rebinding because it reads the field.
     */
    public void rebind() {
        tbDescription.textProperty().unbindBidirectional(approval.descriptionProperty());
        // Clearing the selection fires the listener with null, which it ignores, so the outgoing
        // approval keeps its type.
        cmbType.getSelectionModel().select(-1);

        chkEnable.selectedProperty().unbindBidirectional(approval.isDisableProperty());
        if ((parent.approval == null) || parent.approval != approval) {
            parent.approvalList.getOriginalList().add(approval);
        }
        approval = new Approval(parent.da);
        tbDescription.textProperty().bindBidirectional(approval.descriptionProperty());
        chkEnable.selectedProperty().bindBidirectional(approval.isDisableProperty());
    }

}
