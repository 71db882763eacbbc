/*
 * Edits one request-approval mail recipient: the user selected in the AdminMailConfig table, or a
 * fresh one when nothing is selected. The text fields, checkbox and operation combo are bound to
 * the recipient's properties, so typing changes the object directly and nothing has to be copied
 * back. Done and New insert the recipient into the table's list only when it is not the selected
 * user, which means only a newly created one. New then calls rebind to start another blank entry
 * while the dialog stays open.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.RequestApprovalUser;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ToggleGroup;

/**
 * Dialog for adding or editing a request approval mail recipient
 */
public  class AdminMailConfigDialog extends UIParent {

    @FXML private JFXTextField tbFn;
    @FXML private JFXTextField tbEmail;
    @FXML private JFXComboBox<String> cmbOps;

    @FXML private JFXCheckBox chbStatus;

    @FXML
    private JFXButton btnNew;

    @FXML
    private JFXButton btnDone;

    /**
     * the button to cancel
     */
    @FXML
    private JFXButton btnCancel;

    /**
     * The recipient currently bound to the form; rebind replaces it, so after New it is never the
     * originally selected user.
     */
    RequestApprovalUser requestApprovalUser;
    ToggleGroup radioGroup = new ToggleGroup();

    boolean isEdit;


    public AdminMailConfigDialog(AdminMailConfig adminMailConfig)
    {
        super("AdminMailConfigDialog.fxml", adminMailConfig.santa);
        // A null selection means add mode, and the new recipient is created with this.da.
        this.requestApprovalUser = adminMailConfig.selectedUser== null ? new RequestApprovalUser(this.da): adminMailConfig.selectedUser;
            // bindBidirectional first copies the recipient's value into the field, so editing an
            // existing user shows its current data.
            tbEmail.textProperty().bindBidirectional(requestApprovalUser.emailProperty());
            tbFn.textProperty().bindBidirectional(requestApprovalUser.nameProperty());

            chbStatus.selectedProperty().bindBidirectional(requestApprovalUser.isEnableProperty());

            btnCancel.setOnAction(c->adminMailConfig.dialog.close());

            btnDone.setOnAction(c-> {
                // Identity comparison: an edited existing user is already in the list and only
                // needs the dialog closed, while a new one is put at the top.
                if(this.requestApprovalUser != adminMailConfig.selectedUser) {
                    adminMailConfig.list.add(0, this.requestApprovalUser);
                    adminMailConfig.table.refresh();
                }

                adminMailConfig.dialog.close();
            });

        // adds the current user and resets the form for another entry
        btnNew.setOnAction(x-> {
            if(this.requestApprovalUser != adminMailConfig.selectedUser) {
            adminMailConfig.list.add(0, this.requestApprovalUser);
                adminMailConfig.table.refresh();
            }

            rebind();
        });

        final ObservableList<String> optionsAcctType = FXCollections.observableArrayList();
        // Options are the enum constant names in declaration order, so index 0 is the first
        // constant.
        for(int i = 0; i< MailOperationEnum.values().length; i++){
            optionsAcctType.add(MailOperationEnum.values()[i].name());
        }
        this.cmbOps.setItems(optionsAcctType);
        this.cmbOps.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Null values, which clearSelection produces, are skipped so that clearing the
                // combo never wipes the recipient's operation type.
                if(newValue!=null && !requestApprovalUser.getOperationType().equals(newValue)){
                    requestApprovalUser.setOperationType(newValue);
                }
            }

        });
        // An existing recipient keeps its stored operation; otherwise the first option is
        // selected, and through the listener that also stores it on the recipient.
        if(requestApprovalUser!=null && !requestApprovalUser.getOperationType().isEmpty()){
            this.cmbOps.getSelectionModel().select(requestApprovalUser.getOperationType());
        }else{
            this.cmbOps.getSelectionModel().select(0);
        }

    }

    public void rebind() {

        // Unbinding first keeps the just-saved recipient from being overwritten when the fields
        // take the blank values of the new one.
        tbEmail.textProperty().unbindBidirectional(requestApprovalUser.emailProperty());
        tbFn.textProperty().unbindBidirectional(requestApprovalUser.nameProperty());

        chbStatus.selectedProperty().unbindBidirectional(requestApprovalUser.isEnableProperty());
        cmbOps.getSelectionModel().clearSelection();
        this.requestApprovalUser = new RequestApprovalUser(this.da);
        tbEmail.textProperty().bindBidirectional(requestApprovalUser.emailProperty());
        tbFn.textProperty().bindBidirectional(requestApprovalUser.nameProperty());

        chbStatus.selectedProperty().bindBidirectional(requestApprovalUser.isEnableProperty());
        // Clearing before select(0) forces a real selection change even if index 0 was already
        // chosen, so the listener fires and the new recipient gets an operation type.
        cmbOps.getSelectionModel().clearSelection();
        this.cmbOps.getSelectionModel().select(0);


    }


}
