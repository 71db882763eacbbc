package com.sylator.santa.ui;

import com.sylator.santa.SaleItem;
import com.sylator.santa.StockItemData;

import java.util.List;

/**
 * Item code cell for sale lines: suggests products by code or description, and sets the line's item
 * code and name.
 */
public class CustomEditableTableColumnsSaleItemItemCodeAutocomplete<T extends SaleItem> extends AutocompleteTableCell<T, StockItemData> {

    public CustomEditableTableColumnsSaleItemItemCodeAutocomplete(List<StockItemData> products) {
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
    }
}
