/*
 * Edits the payment batch selected in AdminPaymentBatchPane, showing its code, initial deposit and
 * outstanding balance, and binding teller number, remark and current amount straight to the batch.
 * The balance (amount minus initial amount) sets the upper limit for the balance field and decides
 * whether that field is editable at all. On Done, validate requires a remark and a teller number.
 * The batch is then marked Passed when the current plus initial amount equals the amount or the
 * pass box is ticked, and Failed otherwise. Validation errors are shown as a notification and the
 * dialog stays open.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.BatchStatusEnum;

import java.math.BigDecimal;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.IntegerStringConverter;

public class AdminPaymentBatchEdit extends UIParent {
    @FXML
    private JFXCheckBox chkPass;

    @FXML
    private Label lblBatchNo;

    @FXML
    private Label lblAmtDeposited;

    @FXML
    private JFXTextField tbTellerNo;

    @FXML
    private Label lblBalance;

    @FXML
    private JFXTextField tbBalance;

    @FXML
    private JFXTextArea tArearemark;
    @FXML
    private JFXButton btnDone;


    @FXML private JFXButton btnCancel;

    AdminPaymentBatchPane parent;

    String errormsg = "";

    public AdminPaymentBatchEdit(AdminPaymentBatchPane parent) {
        super("AdminPaymentBatchEdit.fxml", parent.santa);
        santa = parent.santa;
        this.title = "Payment Batch Edit";
        this.parent = parent;

        lblBatchNo.setText(parent.selectedPaymentBatch.getBatchCode());
        lblAmtDeposited.setText(String.valueOf(parent.selectedPaymentBatch.initialAmountDeposited));
        tbTellerNo.textProperty().bindBidirectional(parent.selectedPaymentBatch.tellerNoProperty());


        // Example: an amount of 5000 with an initial amount of 2000 gives a balance of 3000, which
        // is shown in the label and used as the upper limit for entries.
        double balance = parent.selectedPaymentBatch.getAmount() - parent.selectedPaymentBatch.initialAmt;
        lblBalance.setText("Balance("+String.valueOf(balance)+"):");

        // A manual pass is only possible when more was deposited than the amount; for example,
        // 4000 deposited against 5000 leaves the box disabled.
        chkPass.setDisable(parent.selectedPaymentBatch.getAmountDeposited() <= parent.selectedPaymentBatch.getAmount());

        // With nothing outstanding the field is disabled and left unbound, so the field's text
        // never reaches currentAmt.
        if(balance > 0){
            tbBalance.textProperty().bindBidirectional((parent.selectedPaymentBatch.currentAmtProperty()), dConverter);
        }else{
            tbBalance.setDisable(true);
        }
        tArearemark.textProperty().bindBidirectional(parent.selectedPaymentBatch.adminRemarkProperty());



        btnDone.setOnAction(v->{

            if(validate()) {
                // Passed needs the sum to match in decimals, e.g. 2000.1 + 3000.2 == 5000.3, or the
                // pass checkbox. The second test is the exact complement, so exactly one status is
                // set.
                if(isSettled()
                || chkPass.selectedProperty().get()){
                    parent.selectedPaymentBatch.setStatus(BatchStatusEnum.Passed.name());
                }
                if(!isSettled()
                && chkPass.selectedProperty().get() == false){
                    parent.selectedPaymentBatch.setStatus(BatchStatusEnum.Failed.name());
                }

                parent.dialog.close();

            }else{
                parent.mainPage.showNotification(NotificationType.Information, errormsg, parent);
            }


        });
        btnCancel.setOnAction(v->parent.dialog.close());

        // revert any entry that is not a number between 0 and the balance
        tbBalance.textProperty().addListener((observable, oldValue, newValue) -> {
            try
            {

                // Empty text also throws here and reverts; with a balance of 3000, "3500" or "-1"
                // reverts while "2500" stays.
                Double i = Double.valueOf(newValue);
                if(!(i >= 0  && i <= balance)){
                    ((StringProperty) observable).setValue(oldValue);
                }

            }
            catch (Exception e)
            {
                ((StringProperty) observable).setValue(oldValue);
            }
        });
        tbBalance.addEventFilter(KeyEvent.KEY_TYPED,General.decimal_validation());
    }

    /**
     * Field initialisers run after the super call but before the rest of the constructor body, so
     * this converter already exists when the constructor binds tbBalance.
     */
    protected StringConverter dConverter = new DoubleStringConverter() {

        @Override
        public String toString(Double object){
            if( object != null){
                return General.formatDecimalToMoneyString(object);
            }else{
                return null;
            }

        }
        @Override
        public Double fromString(String string){
            // Empty text maps to 0.0 instead of failing, and commas are stripped first so
            // "1,250.50" parses as 1250.5.
            Double d = 0.0;
            if( !string.isEmpty()){
                string = string.replace(",", "");
                d = Double.parseDouble(string);
            }
            return d;
        }
    };

    protected StringConverter<? extends Number> intConverter = new IntegerStringConverter() {

        @Override
        public String toString(Integer object){
            if( object != null){
                return Integer.toString(object);
            }else{
                return null;
            }

        }
        @Override
        public Integer fromString(String string){
            // Same rules for whole numbers: "" gives 0 and "1,200" gives 1200, while other
            // non-digits make parseInt throw.
            Integer d = 0;
            if( !string.isEmpty()){
                string = string.replace(",", "");
                d = Integer.parseInt(string);
            }
            return d;
        }
    };

    private boolean isSettled(){
        // BigDecimal.valueOf uses each double's shortest decimal text, so the sum is exact in
        // decimal, and compareTo ignores scale so 5000.30 equals 5000.3.
        return BigDecimal.valueOf(parent.selectedPaymentBatch.currentAmtProperty().get())
                .add(BigDecimal.valueOf(parent.selectedPaymentBatch.initialAmt))
                .compareTo(BigDecimal.valueOf(parent.selectedPaymentBatch.getAmount())) == 0;
    }

    private boolean validate(){
        // Reset on every call. Messages from both checks are appended, so an empty result means
        // every check passed.
        errormsg = "";

        if(parent.selectedPaymentBatch.getAdminRemark().isEmpty()){
            errormsg = "Please supply remark/comment";
        }

        if(parent.selectedPaymentBatch.getTellerNo().isEmpty()){
            errormsg += "Please supply teller Number";
        }
        return errormsg.isEmpty();
    }

}
