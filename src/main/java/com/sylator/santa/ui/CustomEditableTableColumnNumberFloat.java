/*
 * Provides a table cell for Float values shown as plain text and edited in a DecimalNumberTextBox
 * with a minimum of 0. Enter commits the parsed float. Losing focus commits it and then calls
 * notifyChange.propertyChange() so the owning UIParent can react to the change.
 */
package com.sylator.santa.ui;

import com.sylator.santa.DbEntity;

import javafx.scene.control.TableCell;

public class CustomEditableTableColumnNumberFloat <T extends DbEntity> extends TableCell<T, Float> {

    private DecimalNumberTextBox txtBox;

    UIParent notifyChange;

    CustomEditableTableColumnNumberFloat(UIParent notifyChange) {
        this.notifyChange = notifyChange;
    }

    /**
     * The flag is ignored and notifyChange stays unset.
     */
    CustomEditableTableColumnNumberFloat(boolean isNumber) {
    }

    @Override
    public void startEdit() {
        // Only non-empty rows enter edit mode, and each edit builds a new text box.
        if (!isEmpty()) {
            super.startEdit();
            createTextField();
            setText(null);
            setGraphic(txtBox);
            txtBox.selectAll();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getValue() + "");
        setGraphic(null);
    }

    @Override
    public void updateItem(Float item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            // During an edit, a new item value is written into the open box.
            if (isEditing()) {
                if (txtBox != null) {
                    txtBox.setText(getValue() + "");
                }
                setText(null);
                setGraphic(txtBox);
            } else {
                setText(getValue() + "");
                setGraphic(null);
            }
        }
    }

    private void createTextField() {
        txtBox = new DecimalNumberTextBox(getValue());
        txtBox.setMin(0);
        // Leaves room for the graphic gap on each side of the cell.
        txtBox.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        txtBox.setOnAction(e -> {
            commitEdit(Float.parseFloat(txtBox.getText()));
        });

        // Commits on focus loss and then notifies the owner. Enter goes through setOnAction above,
        // which commits without notifying.
        txtBox.focusedProperty().addListener((a, b, c) -> {
            if (!c) {
                System.out.println("Commiting Float" + txtBox.getText());
                commitEdit(Float.valueOf(txtBox.getText()));
                notifyChange.propertyChange();
            }

        });

    }

    /**
     * A null item is treated as 0f, so it shows as "0.0".
     */
    private Float getValue() {
        return getItem() == null ? 0f : getItem();
    }

}
