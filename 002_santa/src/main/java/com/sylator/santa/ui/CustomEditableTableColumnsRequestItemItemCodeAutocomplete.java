package com.sylator.santa.ui;

import com.sylator.santa.RequestItem;
import com.sylator.santa.StockItemData;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

/**
 * Item code cell for transfer lines. The editor suggests products whose code or description
 * contains the typed text. Choosing one, or typing a code exactly and pressing Enter, sets the
 * line's item code and name.
 */
public class CustomEditableTableColumnsRequestItemItemCodeAutocomplete<T extends RequestItem> extends TableCell<T, String> {

    private final List<StockItemData> products;
    private TextField txtBox;

    public CustomEditableTableColumnsRequestItemItemCodeAutocomplete(List<StockItemData> products) {
        this.products = products;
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
        txtBox = new TextField(getItem());
        txtBox.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        // At most 25 suggestions, each shown as "code - description".
        AutoCompletionBinding<StockItemData> binding = TextFields.bindAutoCompletion(txtBox,
                request -> products.stream().filter(v -> matches(v, request.getUserText())).limit(25).collect(Collectors.toList()),
                new StringConverter<StockItemData>() {
            @Override
            public String toString(StockItemData v) {
                return v.getItemCode() + " - " + v.getDescription();
            }

            @Override
            public StockItemData fromString(String string) {
                return find(string);
            }
        });
        binding.setOnAutoCompleted(event -> choose(event.getCompletion()));
        // Enter takes only text that is exactly a product code; anything else leaves the cell unchanged.
        txtBox.setOnAction(event -> {
            StockItemData v = find(txtBox.getText());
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
     * Case-insensitive "contains" on the item code and the description.
     */
    private static boolean matches(StockItemData v, String text) {
        String t = text == null ? "" : text.trim().toLowerCase();
        return (v.getItemCode() != null && v.getItemCode().toLowerCase().contains(t))
                || (v.getDescription() != null && v.getDescription().toLowerCase().contains(t));
    }

    private StockItemData find(String text) {
        String t = text == null ? "" : text.trim();
        return products.stream().filter(v -> t.equalsIgnoreCase(v.getItemCode())).findFirst().orElse(null);
    }

    /**
     * The name is set through the row, since the column only carries the code.
     */
    private void choose(StockItemData v) {
        T row = getTableRow().getItem();
        if (row != null) {
            row.setItemCode(v.getItemCode());
            row.setItemName(v.getDescription());
        }
        commitEdit(v.getItemCode());
    }
}
