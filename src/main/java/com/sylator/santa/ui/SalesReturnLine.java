/*
 * Renders one numbered line of a sale return with its code, name, price charged and quantity sold,
 * and an editable box bound two-way to the item's quantity to return.
 */
package com.sylator.santa.ui;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;
import javafx.util.converter.FloatStringConverter;

public class SalesReturnLine extends UIControlBase {

    @FXML
    private Label lblItemId;

    @FXML
    private Label lblSn;
    @FXML
    private Label lblName;
    @FXML
    private Label lblQtyBought;
    @FXML
    private Label lblPrice;
    @FXML
    public DecimalNumberTextBox tbReturn;

    StringConverter fConverter = new FloatStringConverter();

    private com.sylator.santa.SaleItem saleItem;

    public SalesReturnLine(com.sylator.santa.SaleItem saleItem, int no) {
        this.saleItem = saleItem;
        lblItemId.setText(saleItem.getItemCode());
        // no is zero-based, so the first line shows 1.
        lblSn.setText(Integer.toString(no + 1));
        lblPrice.setText(General.formatDecimalToMoneyString(saleItem.getVariablePrice()));
        lblName.setText(saleItem.getItemName());
        lblQtyBought.setText(Float.toString(saleItem.getQuantity()));

        tbReturn.textProperty().bindBidirectional(saleItem.qtyToreturnQtyProperty(), fConverter);
        // Keystrokes are screened by a filter from General built with the quantity sold.
        tbReturn.addEventFilter(KeyEvent.KEY_TYPED, General.vaalidateTextBoxInput(saleItem.getQuantity()));
    }

}
