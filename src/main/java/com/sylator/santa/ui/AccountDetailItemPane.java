/*
 * Shows one payment entry for an AccountDetail: a label with its type, an amount box, and a cheque
 * number field kept only for Cheque types. The amount text is bound both ways to the detail's
 * amount through a DoubleStringConverter, with a minimum of 0.0. The other fields are set once
 * when the pane is built.
 */
package com.sylator.santa.ui;

import com.sylator.santa.AccountDetail;
import com.sylator.santa.AccountPaymentType;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;

public class AccountDetailItemPane extends UIControlBase 
{
    public AccountDetail accountDetail;
    StringConverter dConverter = new DoubleStringConverter();

    @FXML
    private DecimalNumberTextBox tfAmount;
    @FXML
    private TextField tbchequeNumber;
    @FXML
    private Label naira;
     @FXML
    private Label lblType;
     @FXML
    private VBox vbCheque;
      @FXML
    private HBox hb;

    /**
     * getAccType() must not be null here, since equals is called on it directly.
     */
    public AccountDetailItemPane(AccountDetail accountDetail) 
    {
        naira.setText(General.toNaira());
        this.accountDetail = accountDetail;
        // For any type other than Cheque the cheque box is removed from hb, so only cheque
        // payments show a number field.
        if(!accountDetail.getAccType().equals("Cheque"))
        {
           hb.getChildren().remove(vbCheque);          
        }else{
            tbchequeNumber.textProperty().bindBidirectional(this.accountDetail.chequeNumber);
        }
        // The converter turns the typed text into a Double and back, so the detail's amount
        // follows each edit.
        tfAmount.textProperty().bindBidirectional(this.accountDetail.amountProperty(), dConverter);
        tfAmount.setMin(0.0);
       General.selectAll(tfAmount);
        ObservableList<String> optionsAcctType = FXCollections.observableArrayList();
        
        for (int i = 0; i < AccountPaymentType.values().length; i++) 
        {
           optionsAcctType.add(AccountPaymentType.values()[i].name());  
        }
        
        lblType.setText(this.accountDetail.getAccType());
       
    }
}
