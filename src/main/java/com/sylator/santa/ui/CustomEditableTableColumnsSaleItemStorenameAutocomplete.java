package com.sylator.santa.ui;

import com.sylator.santa.SaleItem;
import com.sylator.santa.Store;

import java.util.List;

/**
 * Store name cell for sale lines: suggests stores by name or code, and sets the line's store name
 * and code. A line without a store opens with the store of the sale (storeCode) in the editor.
 */
public class CustomEditableTableColumnsSaleItemStorenameAutocomplete<T extends SaleItem> extends AutocompleteTableCell<T, Store> {

    private final List<Store> stores;
    private final String storeCode;

    public CustomEditableTableColumnsSaleItemStorenameAutocomplete(List<Store> stores, String storeCode) {
        super(stores);
        this.stores = stores;
        this.storeCode = storeCode;
    }

    @Override
    protected String key(Store v) {
        return v.getName();
    }

    @Override
    protected String second(Store v) {
        return v.getCode();
    }

    @Override
    protected void fill(T row, Store v) {
        row.setStoreCode(v.getCode());
        row.setStoreName(v.getName());
    }

    /**
     * Name of the sale's own store, or "" when no store has that code.
     */
    @Override
    protected String initialText() {
        if (getItem() != null && !getItem().isEmpty()) {
            return getItem();
        }
        Store store = stores.stream().filter(v -> v.getCode() != null && v.getCode().trim().equals(storeCode == null ? "" : storeCode.trim()))
                .findFirst().orElse(null);
        return store == null ? "" : store.getName();
    }
}
