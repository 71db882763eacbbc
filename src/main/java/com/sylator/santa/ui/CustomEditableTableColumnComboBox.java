/*
 * Provides a table cell for Double values that shows plain text and turns into a
 * DecimalNumberTextBox, with a minimum of 0, while editing. Pressing Enter commits the typed
 * value. Losing focus also commits it and then calls notifyChange.propertyChange() so the owning
 * UIParent can react.
 */
package com.sylator.santa.ui;

import com.sylator.santa.DbEntity;

import javafx.scene.control.TableCell;

public class CustomEditableTableColumnComboBox<T extends DbEntity>  extends TableCell<T, Double>  {
    
    UIParent notifyChange;
  private DecimalNumberTextBox txtBox;

    CustomEditableTableColumnComboBox() {
    }

    CustomEditableTableColumnComboBox(UIParent notifyChange) {
        this.notifyChange=notifyChange;
    }
  
  @Override
  public void startEdit() {
    // Empty rows cannot be edited. Each edit builds a new text box from the current value.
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
    // A null item shows as "0.0", because getValue turns null into 0.
    setText(getValue() + "");
        setGraphic(null);
  }

  @Override
  public void updateItem(Double item, boolean empty) {
      super.updateItem(item, empty);
      if (empty) {
          setText(null);
          setGraphic(null);
      } else {
          // Keeps the editor in sync when the row's item changes during an edit.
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
      // Fits the box to the cell width minus the graphic gap on both sides.
      txtBox.setMinWidth(this.getWidth()-this.getGraphicTextGap()*2);
      txtBox.setOnAction(e -> {
          commitEdit(Double.parseDouble(txtBox.getText()));
      });
      
    
      // Focus loss commits the text with Double.valueOf, and only this path notifies the owner;
      // text that does not parse throws NumberFormatException.
      txtBox.focusedProperty().addListener((a,b, c)-> {
          if(!c){
               System.out.println("Commiting Double "+txtBox.getText());
               commitEdit(Double.valueOf(txtBox.getText()));
               notifyChange.propertyChange();
          }
             
        });
      
  }

  private Double getValue() {
      return getItem() == null ? 0d : getItem();
  }
}
