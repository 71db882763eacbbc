/*
 * Shows one bin row in the plan card: the bin code, its available quantity, an editable quantity
 * field and a selection checkbox, with the field and checkbox bound both ways to the bin's
 * properties. A listener on the field undoes an edit when the parent item's released quantity then
 * exceeds its approved quantity. The bin's parenRequestItem must be set before construction,
 * because the listener reads it on every change.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXCheckBox;
import com.sylator.santa.RequestItemBin;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

public class TransferReleasePlanItemCard extends UIParent{
	@FXML private Label lblBin;
	@FXML private Label lblQty;
	@FXML private TextField tbQty;
	@FXML private JFXCheckBox chbSelected;
	/**
	 * Same parsing rules as the item card: "1,250" becomes 1250 and empty text becomes 0.
	 */
	protected StringConverter IntConverter = new IntegerStringConverter() {
		@Override
		public String toString(Integer object) {
			if (object != null) {
				return Integer.toString(object);
			}
			return null;
		}

		@Override
		public Integer fromString(String string) {
			Integer d = 0;
			if (!string.isEmpty()) {
				string = string.replace(",", "");
				d = Integer.parseInt(string);
			}
			return d;
		}
	};
	
	public TransferReleasePlanItemCard(RequestItemBin requestItem) {
		
		super("TransferReleasePlanItemCard.fxml", null);
		lblBin.setText(requestItem.getCode());
		lblQty.setText(String.valueOf(requestItem.getAvailableQty()));
		// Typed text flows into the bin quantity through fromString, and quantity changes made
		// elsewhere rewrite the field through toString.
		tbQty.textProperty().bindBidirectional(requestItem.quantityProperty(), IntConverter);
	
		chbSelected.selectedProperty().bindBidirectional(requestItem.isCheckedProperty());
		// Revert the edit when the released total would exceed the approved quantity
		tbQty.textProperty().addListener(new ChangeListener<String>() {
		    @Override
		    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		    	// For example, with approved 10, if the released quantity reads 12 after the text
		    	// goes from "3" to "5", the quantity is set back to 3, and the binding rewrites
		    	// the field to "3".
		    	if(requestItem.parenRequestItem.getReleasedQuantity() > requestItem.parenRequestItem.getApprovedQty())
		    {
		    	// An old value of "" parses to 0 here, so reverting from a first entry leaves the
		    	// quantity at 0.
		    	requestItem.setQuantity((Integer) IntConverter.fromString(oldValue));
		    }
		    }
		});
		
	}
}
