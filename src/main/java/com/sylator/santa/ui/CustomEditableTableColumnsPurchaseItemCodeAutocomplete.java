package com.sylator.santa.ui;

import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.StockItemData;

import java.util.List;

/**
 * Item code cell for purchase lines: suggests products by code or description, and sets the line's
 * item code, name and part number.
 */
public class CustomEditableTableColumnsPurchaseItemCodeAutocomplete<T extends PurchaseLineItem> extends AutocompleteTableCell<T, StockItemData> {

    public CustomEditableTableColumnsPurchaseItemCodeAutocomplete(List<StockItemData> products) {
        super(products);
    }

    @Override
    protected String key(StockItemData v) {
        return v.getItemCode();
    }

    @Override
    protected String second(StockItemData v) {
        return v.getDescription();
    }

    @Override
    protected void fill(T row, StockItemData v) {
        row.setItemCode(v.getItemCode());
        row.setItemName(v.getDescription());
        row.setPartNumber(v.getPartNumber());
    }
}
