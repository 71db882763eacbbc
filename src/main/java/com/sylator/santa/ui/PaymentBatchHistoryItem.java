/*
 * Shows one payment batch history record by loading its FXML layout and copying the record's user,
 * date, comment and previous and current amounts into labels.
 */
package com.sylator.santa.ui;

import com.sylator.santa.PaymentBatchHistory;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class PaymentBatchHistoryItem extends UIParent {
    @FXML private Label lblUser;
    @FXML private Label lblDate;
    @FXML private Label lblPrevAmt;
    @FXML private Label lblCurrAmt;
    @FXML private Label lblComment;
    public PaymentBatchHistoryItem(Santa santa,PaymentBatchHistory paymentBatchHistory) {
        super("PaymentBatchHistoryItem.fxml", santa);
        this.santa = santa;
        this.title = "Purcahse History";
        lblUser.setText(paymentBatchHistory.getUser());
        // The two amounts go through String.valueOf, so they appear as plain numbers, while the
        // user, date and comment are set as returned.
        lblPrevAmt.setText(String.valueOf(paymentBatchHistory.getPreviousAmt()));
        lblDate.setText(paymentBatchHistory.getDate());
        lblComment.setText(paymentBatchHistory.getComment());
        lblCurrAmt.setText(String.valueOf(paymentBatchHistory.getCurrentAmt()));
        
    }
    
}
