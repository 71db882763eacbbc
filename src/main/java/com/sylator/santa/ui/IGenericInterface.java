/*
 * Base screen class that adds a JFXDialog, a read-only flag, a selected PaymentBatch and a money
 * converter to UIParent.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXDialog;
import com.sylator.santa.PaymentBatch;

import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;

public class IGenericInterface extends UIParent {

    public JFXDialog dialog = new JFXDialog();
    boolean isReadOnly = false;
    PaymentBatch selectedPaymentBatch;

    public IGenericInterface(String view, Santa s) {
        super(view, s);
        santa = s;
    }

    /**
     * Shows values through General.formatDecimalToMoneyString and parses with commas removed.
     * Empty text gives 0.0 instead of throwing, so "1,250.5" reads as 1250.5 and "" as 0.0.
     */
    protected StringConverter<? extends Number> dConverter = new DoubleStringConverter() {
        @Override
        public String toString(Double object) {
            if (object != null) {
                return General.formatDecimalToMoneyString(object); 
            }else{
                return null;
            }
        }

        @Override
        public Double fromString(String string) {
            Double d = 0.0;
            if (!string.isEmpty()) {
                string = string.replace(",", "");
                d = Double.parseDouble(string);
            }
            return d;
        }
    };
}
