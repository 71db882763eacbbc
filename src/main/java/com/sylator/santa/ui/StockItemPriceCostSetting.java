/*
 * Builds one editable row for a stock item's selling and cost prices, as created by
 * StockItemPriceCostSettingPane for each item in its list. The description joins name, size and
 * type, so an item named Bolt of size 10mm and type Steel shows "Bolt (10mm ,Steel)", and the unit
 * label shows the parent unit's name.
 */
package com.sylator.santa.ui;

import com.sylator.santa.StockItem;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;

public class StockItemPriceCostSetting extends UIControlBase {
    
    @FXML
    private TextField txtSp;
    @FXML
    private Label lblDesc;
    @FXML
    private TextField txtCostp;
    @FXML
    private Label lblUnit;
    
    
    StringConverter<? extends Number> fConverter = new FloatStringConverter();
    StringConverter dConverter = new DoubleStringConverter();
    public StockItemPriceCostSetting(StockItem stockItem,StockItemPriceCostSettingPane parentContainer) {
        
       
        
        lblDesc.setText(stockItem.getName()+" ("+stockItem.getSize()+" ,"+stockItem.getType()+")");
        // Both prices are bound two-way through DoubleStringConverter, so typing writes straight
        // into the item's properties. No separate save step happens in this row.
        txtSp.textProperty().bindBidirectional(stockItem.sellingPriceProperty(),dConverter);
        txtCostp.textProperty().bindBidirectional(stockItem.costPriceProperty(),dConverter);
        lblUnit.setText(stockItem.getParentUnit().getName());
        // Each price field gets two KEY_TYPED filters, a general input check followed by a numeric
        // check with argument 10; filters see each key before the field handles it.
        txtCostp.addEventFilter(KeyEvent.KEY_TYPED,General.vaalidateTextBoxInput());
        txtCostp.addEventFilter(KeyEvent.KEY_TYPED, General.numeric_Validation(10));
        txtSp.addEventFilter(KeyEvent.KEY_TYPED,General.vaalidateTextBoxInput());
        txtSp.addEventFilter(KeyEvent.KEY_TYPED, General.numeric_Validation(10));
    }
    
    
    
    
    
}
