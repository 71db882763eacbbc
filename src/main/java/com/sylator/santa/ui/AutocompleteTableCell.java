package com.sylator.santa.ui;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

/**
 * Editable text cell whose editor suggests values from a list: those whose key or second field
 * contains the typed text, shown as "key - second". Choosing one, or typing a key exactly and
 * pressing Enter, fills the row from the value and commits its key; other text cancels the edit.
 */
public abstract class AutocompleteTableCell<T, V> extends TableCell<T, String> {

    private final List<V> values;
    private TextField txtBox;

    protected AutocompleteTableCell(List<V> values) {
        this.values = values;
    }

    /** The text the cell holds for a value. */
    protected abstract String key(V v);

    /** The value's second field, matched and shown beside the key. */
    protected abstract String second(V v);

    /** Sets the row's other fields from the value, since the column carries only the key. */
    protected abstract void fill(T row, V v);

    /** The editor's first text. */
    protected String initialText() {
        return getItem();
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
        txtBox = new TextField(initialText());
        txtBox.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        // At most 25 suggestions.
        AutoCompletionBinding<V> binding = TextFields.bindAutoCompletion(txtBox,
                request -> values.stream().filter(v -> matches(v, request.getUserText())).limit(25).collect(Collectors.toList()),
                new StringConverter<V>() {
            @Override
            public String toString(V v) {
                return key(v) + " - " + second(v);
            }

            @Override
            public V fromString(String string) {
                return find(string);
            }
        });
        binding.setOnAutoCompleted(event -> choose(event.getCompletion()));
        txtBox.setOnAction(event -> {
            V v = find(txtBox.getText());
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
     * Case-insensitive "contains" on the key and the second field.
     */
    private boolean matches(V v, String text) {
        String t = text == null ? "" : text.trim().toLowerCase();
        return (key(v) != null && key(v).toLowerCase().contains(t))
                || (second(v) != null && second(v).toLowerCase().contains(t));
    }

    private V find(String text) {
        String t = text == null ? "" : text.trim();
        return values.stream().filter(v -> t.equalsIgnoreCase(key(v))).findFirst().orElse(null);
    }

    private void choose(V v) {
        T row = getTableRow().getItem();
        if (row != null) {
            fill(row, v);
        }
        commitEdit(key(v));
    }
}
