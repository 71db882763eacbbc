/*
 * Shows one request item as a card with its code, name and quantities, plus a button that opens a
 * modal planning dialog for that item. Most labels are set once from the item, but the
 * released-quantity label is bound both ways to the item's property, so it tracks changes made
 * while planning. The button creates the dialog on the owning pane's stack pane and keeps it in
 * the dialog field, which the plan card later reads to close itself. Whether the item is completed
 * switches the button between view and plan text and icons, and the flag is passed on to the
 * dialog.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.sylator.santa.RequestItem;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.controlsfx.glyphfont.FontAwesome;

public class TransferReleaseItemCard extends UIParent{
	@FXML private Label lblItemCode;
	@FXML private Label lblItemName;
	@FXML private StackPane stackPane;
	@FXML private Label lblReqQty;
	@FXML private Label lblApprQty;
	@FXML private Label lblRelQty;
	@FXML private Label lblReturnQty;
	@FXML private Label lblAccptQty;
	@FXML private JFXButton btnPlan;
	JFXDialog dialog = null;
	/**
	 * Converts between label text and Integer: a null value shows as null text, commas are
	 * stripped before parsing so "1,250" becomes 1250, and an empty string yields 0.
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
	
	public TransferReleaseItemCard(TransferReleasePane transferReleasePane, RequestItem requestItem, boolean isCompleted) {
		super("TransferReleaseItemCard.fxml", null);
		lblItemCode.setText(requestItem.getItemCode());
		lblItemName.setText(requestItem.getItemName());
		lblReqQty.setText(String.valueOf(requestItem.getQuantity()));
		lblApprQty.setText(String.valueOf(requestItem.getApprovedQty()));
		// Unlike the other quantities, this label is bound to the item's released quantity through
		// IntConverter, so later changes to that property update it without rebuilding the card.
		lblRelQty.textProperty().bindBidirectional(requestItem.releasedQuantityProperty(), IntConverter);
		lblAccptQty.setText(String.valueOf(requestItem.getAcceptedQty()));
		lblReturnQty.setText(String.valueOf(requestItem.getReturnedQty()));
		
		btnPlan.setText(isCompleted ? "View" : "Plan");
		btnPlan.setGraphic(isCompleted
				? fontAwesome.create(FontAwesome.Glyph.EYE)
						.color(Color.WHITE).size(13)
				: fontAwesome.create(FontAwesome.Glyph.GE)
						.color(Color.WHITE).size(13));
		
		
		btnPlan.setOnAction(e -> {
			// Each click builds a new dialog and stores it in the field, because
			// TransferReleasePlanCard closes itself through parent.dialog.
			dialog = new JFXDialog(transferReleasePane.stackPane,
					new TransferReleasePlanCard(this,
							requestItem, isCompleted),
					JFXDialog.DialogTransition.CENTER);
			// Clicking outside cannot dismiss the dialog, so it closes only through the plan
			// card's Done or Cancel, and Cancel's restore step cannot be skipped.
			dialog.setOverlayClose(false);
			dialog.show();
		});
	}
}
