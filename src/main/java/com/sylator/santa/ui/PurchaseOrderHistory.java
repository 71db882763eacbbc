/*
 * Shows one approval-history entry: the constructor loads the FXML and copies the user, action,
 * date, remark and stage into labels.
 */
package com.sylator.santa.ui;

import com.sylator.santa.POApprovalHistory;

import java.text.SimpleDateFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class PurchaseOrderHistory extends UIParent {
    @FXML private Label lblUser;
    @FXML private Label lblDate;
    @FXML private Label lblComment;
    @FXML private Label lblAction;
    @FXML private Label lblStage;
    
    public PurchaseOrderHistory(Santa santa, POApprovalHistory purchaseApprovalHistory) {
        super("PurchaseOrderHistory.fxml", santa);
        this.santa=santa;
        title="Purcahse History";
        
        lblUser.setText(purchaseApprovalHistory.getApprovingUser());
        lblAction.setText(purchaseApprovalHistory.getActionTaken());
        // The date uses a 12-hour clock with an AM/PM marker, so 14:05 shows as 02:05 PM.
        lblDate.setText(new SimpleDateFormat("yyyy-MM-dd hh:mm a").format(purchaseApprovalHistory.getDateCreated()));
        lblComment.setText(purchaseApprovalHistory.getRemark());
        lblStage.setText(purchaseApprovalHistory.getStage());
    }
    
}
