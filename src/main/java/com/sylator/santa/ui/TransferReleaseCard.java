/*
 * Shows one transfer request as a card whose labels come from TransferReleaseCard.fxml. The
 * request constructor fills every label at once, while the no-argument constructor leaves them for
 * a later setData call. Only the status label is bound to the request, so it alone tracks later
 * changes; the other labels are one-time copies.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.Request;

import java.text.SimpleDateFormat;

import javafx.fxml.FXML;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class TransferReleaseCard extends UIParent {
  VBox root;
  @FXML private Text lblTransferCode;
  @FXML private Text lblDate;
  @FXML private Text lblOriginatedStore;
  @FXML private Text lblTargetStore;
  @FXML private Text lblOriginatedUser;
  @FXML private Text lblStatus;
  @FXML private JFXButton btnPrint;
  @FXML private JFXButton btnReload;
  public TransferReleaseCard(Request request) {
    // The labels are @FXML fields, so they are used only after this super call, which names the
    // FXML file.
    super("TransferReleaseCard.fxml", null);
    lblTransferCode.setText(request.getCode());
    lblOriginatedStore.setText(request.getFromStoreName());
    lblTargetStore.setText(request.toStoreNameProperty().get());
    lblOriginatedUser.setText(request.originatedUserProperty().get());
    // Bound rather than set, so the label follows later status changes on the request. Binding
    // again in setData replaces this binding.
    lblStatus.textProperty().bind(request.statusProperty());
    // This pattern uses dashes and no seconds, while setData uses slashes and seconds, so the date
    // text depends on which path filled the card.
    lblDate.setText(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(request.getRequestDate()));
    btnPrint.setOnAction(
        e -> {

        } 
    );
    btnReload.setOnAction(
        e -> {

        } 
    );
  }
  /**
   * The labels keep their FXML contents until setData is called.
   */
  public TransferReleaseCard() {
    super("TransferReleaseCard.fxml", null);
    btnPrint.setOnAction(
        e -> {

        } 
    );
    btnReload.setOnAction(
        e -> {

        } 
    );
  }
  
  /**
   * Refills the labels of an existing card, typically one built with the no-argument constructor.
   */
  public void setData(Request request)
  {
	  lblTransferCode.setText(request.getCode());
	    lblOriginatedStore.setText(request.getFromStoreName());
	    lblTargetStore.setText(request.toStoreNameProperty().get());
	    lblOriginatedUser.setText(request.originatedUserProperty().get());
	    lblStatus.textProperty().bind(request.statusProperty());
	    lblDate.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(request.getRequestDate()));
  }
}
