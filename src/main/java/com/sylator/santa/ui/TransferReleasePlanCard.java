/*
 * Lets the user split an item's release across its bins in a modal card, and undo those edits. The
 * constructor first snapshots the bins and the released quantity. It then adds one
 * TransferReleasePlanItemCard per bin to vb, and disables vb when the item is completed. Done
 * closes and keeps the live edits, while Cancel puts the snapshot back for items that are not
 * completed and then closes. Both buttons close through the parent card's dialog field, so the
 * card must be shown in that dialog.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.RequestItem;
import com.sylator.santa.RequestItemBin;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

public class TransferReleasePlanCard extends UIParent{
	@FXML private Label lblCode;
	@FXML private Label lblItemName;
	@FXML private VBox vb;
	@FXML private Label lblTotalQty;
	@FXML private Label lblQtyrelease;
	@FXML private JFXButton btnDone;
	@FXML private JFXButton btnCancel;
	/**
	 * Holds field-by-field copies of the bins made by keepOriginal; Cancel puts these back into
	 * the item.
	 */
	ObservableList<RequestItemBin> requestItemBinsKeep = FXCollections.observableArrayList();
	/**
	 * The released quantity at the moment the card opened, restored by Cancel.
	 */
	int releaseQty = 0;
	public TransferReleasePlanCard(TransferReleaseItemCard parent, RequestItem requestItem, boolean isCompleted) {
		super("TransferReleasePlanCard.fxml", null);
		requestItemBinsKeep.clear();
		keepOriginal(requestItem);
		
		lblCode.setText(requestItem.getItemCode());
		lblItemName.setText(requestItem.getItemName());
		// Shows the approved quantity, which is the cap the bin rows check released totals
		// against.
		lblQtyrelease.setText(String.valueOf(requestItem.getApprovedQty()));
		lblTotalQty.textProperty().bind(requestItem.totalQtyBinding);
		
		vb.setDisable(isCompleted);
		requestItem.getRequestItemBins().forEach(val -> 
		{
			// The back-reference is set before the row card is built, because the row's text
			// listener reads parenRequestItem on every edit.
			val.parenRequestItem = requestItem;
			vb.getChildren().add(new TransferReleasePlanItemCard(val));
		});
		
		btnDone.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK)
				.color(Color.WHITE).size(13));
		btnCancel.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES)
				.color(Color.WHITE).size(13));
		btnDone.setOnAction(e -> {
			parent.dialog.close();
		});
		// Cancel restores the bins and released quantity saved when the card was opened
		btnCancel.setOnAction(e -> {
			if (!isCompleted) 
			{
	            // The item's own bin list is cleared and refilled rather than replaced, so
	            // anything already holding that list sees the restored bins.
	            requestItem.getRequestItemBins().clear();
	            requestItem.getRequestItemBins().addAll(requestItemBinsKeep);
	            if (!isCompleted) {

	                requestItem.setReleasedQuantity(releaseQty);
	            }
			}
			parent.dialog.close();
		});
	}
	
	/**
	 * Builds new RequestItemBin objects instead of keeping references, because the row cards edit
	 * the live bins and shared objects would change the snapshot too. It must run before any row
	 * is edited.
	 */
	void keepOriginal(RequestItem requestItem)
	{
        requestItem.getRequestItemBins().forEach(x ->{
        	RequestItemBin bin = new RequestItemBin(x.getCode(), x.getItemCode(), x.getRequestCode(), x.getQuantity(), x.getAvailableQty(), x.getDbAccess());
        	requestItemBinsKeep.add(bin);
        });

        releaseQty = requestItem.getReleasedQuantity();
	}
}
