/*
 * Creates or edits one approval stage of the parent's approval, through text fields and check
 * boxes bound two-way to the stage's properties. A stage is added to the approval's stage list
 * only when it is not the parent's current stage, since edits to the current stage already land in
 * it through the bindings. New stores the bound stage the same way and rebinds the form to a fresh
 * stage, so several stages can be entered in one sitting.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.ApprovalStage;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

public class ApprovalStageDialog extends UIParent
{
    @FXML
    private JFXTextField tbDescription;
    @FXML
    private JFXTextField tbName;
    @FXML
    private JFXTextField tbOrder;
    @FXML
    private JFXTextField tbAccept;
    @FXML
    private JFXTextField tbReject;
    @FXML
    private JFXCheckBox chkEnable;
    @FXML
    private JFXCheckBox chkCanEdit;
    
    @FXML
    private JFXButton btnDone;
    @FXML
    private JFXButton btnNew;
    @FXML
    private JFXButton btnCancel;
    
    ApprovalStage approvalStage;
    ApprovalPane parent;
    
    /**
     * Shows a null value as null text and reads empty text as 0. Commas are stripped before
     * parsing, so "1,200" becomes 1200. Any other non-digit text makes parseInt throw a
     * NumberFormatException.
     */
    protected StringConverter intConverter = new IntegerStringConverter() {
		@Override
       public String toString(Integer object) 
		{
            if (object != null) 
            {
                return Integer.toString(object);
            }
            return null;
        }
                
		@Override
        public Integer fromString(String string) 
		{
			Integer d = 0;
            if (!string.isEmpty()) 
            {
                string = string.replace(",", "");
                d = Integer.parseInt(string);
            }
            return d;
        }
    };
	
	public ApprovalStageDialog(ApprovalPane parent)
	{
		super("ApprovalStageDialog.fxml", parent.santa);
		this.santa = parent.santa;
		this.title = parent.approval + " Approval Stage";
		this.parent = parent;
		// With no current stage a new one is made; otherwise the form edits the current stage in
		// place.
		if(parent.currentApprovalStage == null)
			approvalStage = new ApprovalStage(da);
		else
			approvalStage = parent.currentApprovalStage;
		
		approvalStage.setApprovalDescription(parent.approval.getDescription());
		
		tbDescription.textProperty().bindBidirectional(approvalStage.descriptionProperty());
		tbName.textProperty().bindBidirectional(approvalStage.nameProperty());
		tbOrder.textProperty().bindBidirectional(approvalStage.orderProperty(), intConverter);
		tbAccept.textProperty().bindBidirectional(approvalStage.minimumApproveProperty(), intConverter);
		tbReject.textProperty().bindBidirectional(approvalStage.minimumRejectProperty(), intConverter);
		chkEnable.selectedProperty().bindBidirectional(approvalStage.isDisableProperty());
		chkCanEdit.selectedProperty().bindBidirectional(approvalStage.canEditProperty());
		
		btnCancel.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				parent.dialog.close();
			}
		});
		
		btnDone.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				// Suppose stage A is current and New was pressed once, so the form holds a new
				// stage B. Done finds A's code differs from B's and adds B. When only A is edited,
				// nothing is added.
				if(parent.currentApprovalStage == null || !parent.currentApprovalStage.getCode().equals(approvalStage.getCode()))
	            {
					parent.approval.getStages().add(approvalStage);
	            	parent.setTableSource();
	            }
				parent.dialog.close();
			}
		});
		
		btnNew.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				rebind();
			}
		});
	}
	
	/**
	 * Unbinding comes first so the fields stop writing into the old stage; binding the fresh stage
	 * while still bound would tie both stages together through the same fields.
	 */
	public void rebind()
	{
		tbDescription.textProperty().unbindBidirectional(approvalStage.descriptionProperty());
		tbName.textProperty().unbindBidirectional(approvalStage.nameProperty());
		tbOrder.textProperty().unbindBidirectional(approvalStage.orderProperty());
		tbAccept.textProperty().unbindBidirectional(approvalStage.minimumApproveProperty());
		tbReject.textProperty().unbindBidirectional(approvalStage.minimumRejectProperty());
		chkEnable.selectedProperty().unbindBidirectional(approvalStage.isDisableProperty());
		chkCanEdit.selectedProperty().unbindBidirectional(approvalStage.canEditProperty());
		
		if(parent.currentApprovalStage == null || !parent.currentApprovalStage.getCode().equals(approvalStage.getCode()))
        {
			parent.approval.getStages().add(approvalStage);
        	parent.setTableSource();
        }
		// Binding to the new stage copies its values into the fields, which clears the form for
		// the next entry.
		approvalStage = new ApprovalStage(parent.da);
		approvalStage.setApprovalDescription(parent.approval.getDescription());
		
		tbDescription.textProperty().bindBidirectional(approvalStage.descriptionProperty());
		tbName.textProperty().bindBidirectional(approvalStage.nameProperty());
		tbOrder.textProperty().bindBidirectional(approvalStage.orderProperty(), intConverter);
		tbAccept.textProperty().bindBidirectional(approvalStage.minimumApproveProperty(), intConverter);
		tbReject.textProperty().bindBidirectional(approvalStage.minimumRejectProperty(), intConverter);
		chkEnable.selectedProperty().bindBidirectional(approvalStage.isDisableProperty());
		chkCanEdit.selectedProperty().bindBidirectional(approvalStage.canEditProperty());
	}
}
