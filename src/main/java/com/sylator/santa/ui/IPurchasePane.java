/*
 * Holds the state of a purchase pane: the selected line item, the order being edited, a dialog and
 * a read-only flag. It also supplies a money converter that subclasses can bind to amount fields.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXDialog;
import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.PurchaseTypeEnum;

import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;

public class IPurchasePane extends UIParent {

    public PurchaseLineItem selectedStock = null;
    public PurchaseOrder purchaseOrder = null;
    public JFXDialog dialog = new JFXDialog();
    public boolean readOnly = false;
    /**
     * A new pane starts as a PO-type purchase and is editable.
     */
    public PurchaseTypeEnum purchaseTypeEnum = PurchaseTypeEnum.PO;

    /**
     * Passes the view and app to UIParent, then assigns the same app to santa again.
     */
    public IPurchasePane(String view, Santa s) {
        super(view, s);
        santa = s;
    }

    public void loadProduct(String itemCode, PurchaseOrderDialog dialog) {

    }

    /**
     * Same rules as in IGenericInterface: empty text gives 0.0, commas are stripped, and 1250.5
     * displays as "1,250.5".
     */
    protected StringConverter dConverter = new DoubleStringConverter() {
        @Override
        public String toString(Double object) {
            // Null is returned as is and never reaches the formatter.
            if (object != null) {
                return General.formatDecimalToMoneyString(object);
            } else {
                return null;
            }
        }

        @Override
        public Double fromString(String string) {
            Double d = 0.0;
            // Example: "12,500.75" becomes "12500.75", then 12500.75. Letters or a currency sign
            // still make parseDouble throw NumberFormatException.
            if (!string.isEmpty()) {
                string = string.replace(",", "");
                d = Double.parseDouble(string);
            }
            return d;
        }
    };
}
