package com.sylator.santa.ui;

import com.sylator.santa.SaleItem;
import com.sylator.santa.Store;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

/**
 * Store name cell for sale lines. The editor suggests stores whose name or code contains the typed
 * text. Choosing one, or typing a name exactly and pressing Enter, sets the line's store name and
 * code. A line without a store opens with the store of the sale (storeCode) in the editor.
 */
public class CustomEditableTableColumnsSaleItemStorenameAutocomplete<T extends SaleItem> extends TableCell<T, String> {

    private final List<Store> stores;
    private final String storeCode;
    private TextField txtBox;

    public CustomEditableTableColumnsSaleItemStorenameAutocomplete(List<Store> stores, String storeCode) {
        this.stores = stores;
        this.storeCode = storeCode;
    }

    @Override
    public void startEdit() {
        // Empty rows never enter edit mode. A new text box is built for every edit.
        if (!isEmpty()) {
            super.startEdit();
            createTextField();
            setText(null);
            setGraphic(txtBox);
            txtBox.selectAll();
            txtBox.requestFocus();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItem());
        setGraphic(null);
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            if (txtBox != null) {
                txtBox.setText(item);
            }
            setText(null);
            setGraphic(txtBox);
        } else {
            setText(item);
            setGraphic(null);
        }
    }

    private void createTextField() {
        txtBox = new TextField(getItem() == null || getItem().isEmpty() ? saleStoreName() : getItem());
        txtBox.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        // At most 25 suggestions, each shown as "name - code".
        AutoCompletionBinding<Store> binding = TextFields.bindAutoCompletion(txtBox,
                request -> stores.stream().filter(v -> matches(v, request.getUserText())).limit(25).collect(Collectors.toList()),
                new StringConverter<Store>() {
            @Override
            public String toString(Store v) {
                return v.getName() + " - " + v.getCode();
            }

            @Override
            public Store fromString(String string) {
                return find(string);
            }
        });
        binding.setOnAutoCompleted(event -> choose(event.getCompletion()));
        // Enter takes only text that is exactly a store name; anything else leaves the cell unchanged.
        txtBox.setOnAction(event -> {
            Store v = find(txtBox.getText());
            if (v != null) {
                choose(v);
            } else {
                cancelEdit();
            }
        });
        txtBox.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
            }
        });
    }

    /**
     * Case-insensitive "contains" on the store name and code.
     */
    private static boolean matches(Store v, String text) {
        String t = text == null ? "" : text.trim().toLowerCase();
        return (v.getName() != null && v.getName().toLowerCase().contains(t))
                || (v.getCode() != null && v.getCode().toLowerCase().contains(t));
    }

    private Store find(String text) {
        String t = text == null ? "" : text.trim();
        return stores.stream().filter(v -> t.equalsIgnoreCase(v.getName())).findFirst().orElse(null);
    }

    /**
     * The code is set through the row, since the column only carries the name.
     */
    private void choose(Store v) {
        T row = getTableRow().getItem();
        if (row != null) {
            row.setStoreCode(v.getCode());
            row.setStoreName(v.getName());
        }
        commitEdit(v.getName());
    }

    /**
     * Name of the sale's own store, or "" when no store has that code.
     */
    private String saleStoreName() {
        Store store = stores.stream().filter(v -> v.getCode() != null && v.getCode().trim().equals(storeCode == null ? "" : storeCode.trim()))
                .findFirst().orElse(null);
        return store == null ? "" : store.getName();
    }
}
