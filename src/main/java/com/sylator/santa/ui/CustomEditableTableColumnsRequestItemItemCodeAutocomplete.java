package com.sylator.santa.ui;

import com.sylator.santa.RequestItem;
import com.sylator.santa.StockItemData;

import java.util.List;

/**
 * Item code cell for transfer lines: suggests products by code or description, and sets the line's item
 * code and name.
 */
public class CustomEditableTableColumnsRequestItemItemCodeAutocomplete<T extends RequestItem> extends AutocompleteTableCell<T, StockItemData> {

    public CustomEditableTableColumnsRequestItemItemCodeAutocomplete(List<StockItemData> products) {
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
