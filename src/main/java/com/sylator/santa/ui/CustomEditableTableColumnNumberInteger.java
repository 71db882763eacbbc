/*
 * Provides a table cell for Integer values shown as text and edited in an IntegerNumberTextBox.
 * The box is limited by min and max when those are above zero. Enter commits the parsed integer.
 * Losing focus commits it and then calls notifyChange.propertyChange() on the owning UIParent.
 */
package com.sylator.santa.ui;

import com.sylator.santa.DbEntity;

import javafx.scene.control.TableCell;

public class CustomEditableTableColumnNumberInteger <T extends DbEntity> extends TableCell<T, Integer> {
    
    private IntegerNumberTextBox txtBox;
     UIParent notifyChange;
    /**
     * Bounds of 0 mean no limit, since createTextField applies only values above zero.
     */
    int max;
    int min;
    
    /**
     * Stores the bound and passes it to the current text box, which exists only after startEdit
     * has built one. Later edits pick up the stored value in createTextField.
     */
    public void setMax(int max){
        this.max=max;
        txtBox.setMax(this.max);
    }
     CustomEditableTableColumnNumberInteger(UIParent notifyChange) {
         this.notifyChange=notifyChange;
     }
    CustomEditableTableColumnNumberInteger(UIParent notifyChange,int min,int max) {
         this.notifyChange=notifyChange;
         this.max=max;
         this.min=min;
     }
    CustomEditableTableColumnNumberInteger(UIParent notifyChange,int max) {
         this.notifyChange=notifyChange;
         this.max=max;
     }
     
    @Override
    public void startEdit() {
        // Empty rows cannot be edited, and each edit builds a new box from the current value.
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
    public void updateItem(Integer item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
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

        txtBox = new IntegerNumberTextBox(getValue());
        // With min 0 and max 10, only the max is set, because a bound of 0 is treated as unset.
        if (min > 0) {
            txtBox.setMin(min);
        }
        if(max > 0){
            txtBox.setMax(max);
            
        }
        txtBox.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
        txtBox.setOnAction(e -> {
            commitEdit(Integer.parseInt(txtBox.getText()));
        });

        // Focus loss commits with Integer.valueOf and notifies the owner; text that does not parse
        // throws NumberFormatException.
        txtBox.focusedProperty().addListener((a, b, c) -> {
            if (!c) {
                System.out.println("Commiting Integer " + txtBox.getText());
                commitEdit(Integer.valueOf(txtBox.getText()));
                notifyChange.propertyChange();
            }

        });

    }

    /**
     * A null item shows as 0.
     */
    private Integer getValue() {
        return getItem() == null ? 0 : getItem();
    }

}
