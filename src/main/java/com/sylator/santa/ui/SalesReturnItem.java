/*
 * Displays one sold item in a return pane: name with type, price, item code and labels bound
 * two-way to the item's bought and returned quantity texts. A hidden box is bound to the quantity
 * to return and pulls any value above the quantity sold back down to it.
 */
package com.sylator.santa.ui;

import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.UnitDataList;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.util.StringConverter;
import javafx.util.converter.FloatStringConverter;

public class SalesReturnItem extends UIControlBase {

    @FXML
    private Label QtyBoughtTF;
    @FXML
    private DecimalNumberTextBox QtyReturnTF;
    @FXML
    private Label lblTotalQtyBought;
    @FXML
    private Label lblDescription;
    @FXML
    private Label qtrlbl;
    @FXML
    private Label lblPrice;
    @FXML
    private Label stockId;
    @FXML
    private Label naira;
    @FXML
    private Label ReturnedQtyLabel;

    private UnitDataList unitDataList;

    private static DataAccess da;
    private ArrayList<ParameterValue> tempParamValue = new ArrayList<>();

    StringConverter fConverter = new FloatStringConverter();

    private com.sylator.santa.SaleItem saleItem;

    public com.sylator.santa.SaleItem getSaleItem() {
        return saleItem;
    }

    public SalesReturnItem(com.sylator.santa.SaleItem saleItem, DataAccess da, SalesReturnPane salesReturnPane) {
        this.saleItem = saleItem;
        lblDescription.setText(saleItem.getParentStockItem().getName() + " (" + saleItem.getParentStockItem().getType() + ")");
        naira.setText(General.toNaira());
        ReturnedQtyLabel.textProperty().bindBidirectional(saleItem.returnDisplayQuantityProperty());
        lblPrice.setText(General.formatDecimalToMoneyString(saleItem.getSellingPrice()));
        stockId.setText(saleItem.getParentStockItem().getItemCode());

        lblTotalQtyBought.textProperty().bindBidirectional(saleItem.totalQuantityBoughtProperty());
        QtyBoughtTF.textProperty().bindBidirectional(saleItem.quantityBoughtProperty());
        // fConverter turns the float property into text and back, so setting qtyToreturnQty
        // elsewhere updates this box and fires the cap below even though the box is hidden.
        QtyReturnTF.textProperty().bindBidirectional(saleItem.qtyToreturnQtyProperty(), fConverter);
        QtyReturnTF.setVisible(false);
        QtyReturnTF.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // cap the return quantity at the quantity sold
                if (Float.valueOf(QtyReturnTF.getText()) > saleItem.getQuantity()) {
                    // Setting the text re-enters this listener with a value equal to the quantity,
                    // which is not greater, so it stops after one pass; with 3 sold and 5 entered,
                    // the text becomes 3.0.
                    QtyReturnTF.setText(String.valueOf(saleItem.getQuantity()));
                }
            }
        });
    }

}
