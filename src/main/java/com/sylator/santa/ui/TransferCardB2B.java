/*
 * Builds one card for a transfer request between B2B locations, fills its labels from the request,
 * and decides which buttons appear and what they do. The decision rests on the request's status,
 * its type (Inbound or Outbound), and whether the current user's parent company B2B location code
 * equals the request's from-store or to-store code. The Print, Release and Accept flows, reload,
 * item view and delete all hand work to the owning TransferPaneB2B, which supplies the current
 * user, the store list, the shared dialog field and the Release, Accept, reloadRequest, loadItems
 * and deleteRequest operations.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.RequestStatus;
import com.sylator.santa.RequestType;
import com.sylator.santa.Store;
import com.sylator.santa.UserType;
import com.sylator.santa.list.RequestDataList;
import com.sylator.santa.report.ReportType;

import java.text.SimpleDateFormat;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.controlsfx.glyphfont.FontAwesome;

public class TransferCardB2B extends UIParent {

	@FXML
	private TextField lblReqCode;

	@FXML
	private Label lblToStore;

	@FXML
	private Label lblFromStore;

	@FXML
	private Label lblDate;

	@FXML
	private Label lblStatus;

	@FXML
	private Label lblOrigUser;

	@FXML
	private Label lblReqType;

	@FXML
	private JFXButton btnDelete;

	@FXML
	private JFXButton btnAction;

	@FXML
	private JFXButton btnReload;

	@FXML
	private JFXButton btnCount;

	/**
	 * The request shown by this card; it is set once in the constructor and captured by every
	 * button handler.
	 */
	public com.sylator.santa.Request request = null;

	/**
	 * The transferPane is read for the current user at construction time, and it is used again
	 * later by each handler.
	 */
	public TransferCardB2B(com.sylator.santa.Request request, TransferPaneB2B transferPane) {

		// The @FXML fields are read right after this call, so this call must set them.
		super("TransferCardB2B.fxml", null);
		this.request = request;
		// Items are loaded only when the list is empty, so the count button below shows the real
		// number of items.
		if (request.getItems().isEmpty())
			request.loadRequestItems();
		// Both buttons start hidden; the rule blocks below make them visible only for matching
		// status, type and location.
		this.btnDelete.setVisible(false);
		this.btnAction.setVisible(false);
		btnDelete.setGraphic(fontAwesome.create(FontAwesome.Glyph.TRASH).color(Color.RED));
		btnReload.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH).color(Color.GREEN));
		lblReqCode.setText(request.getCode());
		lblToStore.setText(request.getToStoreName());
		lblFromStore.setText(request.getFromStoreName());
		lblOrigUser.setText(request.getoriginatedUser());
		lblReqType.setText(request.getRequestType());
		btnCount.setText(Integer.toString(request.getItems().size()));
		btnCount.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.GREEN));
		// The label is bound and follows later status changes. The colour style below is chosen
		// once from the status at construction and does not follow those changes.
		lblStatus.textProperty().bind(request.statusProperty());
		lblDate.setText(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(request.getRequestDate()));

		// Delete is offered to any Administrator (role description compared with the enum name).
		// For other users it is offered only while the request is APPROVED or PENDING and the
		// user's location is the from-store.
		if ((transferPane.currentUser.getRoleDescription().equals(UserType.Administrator.name()))
				|| (((request.getStatus().equals(RequestStatus.APPROVED.name()))
						|| (request.getStatus().equals(RequestStatus.PENDING.name())))
						&& (request.getFromStoreCode()
								.equals(transferPane.currentUser.getParentCompany().getB2bLocationCode())))) {
			btnDelete.setVisible(true);
		}

		// Print is offered for a RELEASED request when the user's location is the to-store of an
		// Inbound request or the from-store of an Outbound one.
		if ((request.getStatus().equals(RequestStatus.RELEASED.name()))
				&& ((request.getToStoreCode().equals(transferPane.currentUser.getParentCompany().getB2bLocationCode())
						&& request.getRequestType().equals(RequestType.Inbound.name()))
						|| (request.getFromStoreCode()
								.equals(transferPane.currentUser.getParentCompany().getB2bLocationCode())
								&& request.getRequestType().equals(RequestType.Outbound.name())))) {
			btnAction.setText("Print");
			btnAction.setVisible(true);
			btnAction.setGraphic(fontAwesome.create(FontAwesome.Glyph.PRINT));
			btnAction.setOnAction(event -> {
				// Stores are looked up by code in the full store list. The To address is the
				// receiving store's and the From address the releasing store's: for an Inbound
				// request the request's from-store receives, as the printout's swapped store names
				// show. If no store matches, the address field is left unchanged.
				boolean inbound = request.getRequestType().equals(RequestType.Inbound.name());
				Store found = transferPane.storeDataList.getOriginalList().stream()
						.filter(prdct -> prdct.getCode().equals(inbound ? request.getFromStoreCode() : request.getToStoreCode())).findAny().orElse(null);
				if (found != null) {
					request.storeToAddress = found.getAddress();
				}
				found = transferPane.storeDataList.getOriginalList().stream()
						.filter(prdct -> prdct.getCode().equals(inbound ? request.getToStoreCode() : request.getFromStoreCode())).findAny().orElse(null);
				if (found != null) {
					request.storeFromAddress = found.getAddress();
				}

				transferPane.dialog = new Dialog();
				transferPane.dialog.initStyle(StageStyle.DECORATED);
				transferPane.dialog.initOwner(transferPane.santa.stage);
				transferPane.dialog.setTitle("Release Items(s) Stock Report");
				transferPane.dialog.setResizable(true);
				transferPane.dialog.getDialogPane().setPrefWidth(1100);
				transferPane.dialog.getDialogPane().setPrefHeight(700);
				// If the report pane cannot be built, the error is logged and shown, and the dialog
				// does not open.
				try {
					transferPane.dialog.getDialogPane()
							.setContent(new ReportPane(transferPane.santa, ReportType.ReleaseReport, request));
				} catch (Exception ex) {
					Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, ex);
					transferPane.mainPage.showNotification(NotificationType.Error, "Unable to build the release report", transferPane);
					return;
				}

				transferPane.dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
				Optional<ButtonType> result = transferPane.dialog.showAndWait();
				// The printed flag is written at most once; later prints of an already printed
				// request save nothing. The dialog's only button is Cancel, so a present result is
				// that button.
				if (!request.getIsPrinted()) {
					if (result.isPresent()) {
						try {
							request.setIsPrinted(true);
							// The request is added to a fresh list before update() is called.
							RequestDataList requestDataList = new RequestDataList(da);
							requestDataList.getOriginalList().add(request);
							request.update();
						} catch (Exception ex) {
							// The flag is set back to false when saving fails, so the next print
							// tries to save it again.
							request.setIsPrinted(false);
							Logger.getLogger(TransferPane.class.getName()).log(Level.SEVERE, null, ex);
							transferPane.mainPage.showNotification(NotificationType.Error, "Unable to save the printed status of this transfer request", transferPane);
						}
					}
				}

			});

		}

		// Any status not listed here keeps the FXML default style.
		if (request.getStatus().equals(RequestStatus.CANCELLED.name())) {
			lblStatus.setStyle(
					"-fx-background-color:lightcoral;-fx-font-size: 12.0px;-fx-text-fill:white;-fx-label-padding:5 5 5 5");
		} else if (request.getStatus().equals(RequestStatus.PENDING.name())) {
			lblStatus.setStyle(
					"-fx-background-color:#f6c4ef;-fx-font-size: 12.0px;-fx-text-fill:black;-fx-label-padding:5 5 5 5");
		} else if (request.getStatus().equals(RequestStatus.DECLINED.name())) {
			lblStatus.setStyle(
					"-fx-background-color:#FF0000;-fx-font-size: 12.0px;-fx-text-fill:white;-fx-label-padding:5 5 5 5");
		} else if (request.getStatus().equals(RequestStatus.APPROVED.name())) {
			lblStatus.setStyle(
					"-fx-background-color:#34b962;-fx-font-size: 12.0px;-fx-text-fill:white;-fx-label-padding:5 5 5 5");
			// The approving user is shown as a tooltip only on APPROVED cards.
			Tooltip tooltip = new Tooltip(request.getApprovingUser());
			lblStatus.setTooltip(tooltip);

		} else if (request.getStatus().equals(RequestStatus.COMPLETED.name())) {
			lblStatus.setStyle(
					"-fx-background-color:#c5f6f4;-fx-font-size: 12.0px;-fx-text-fill:black;-fx-label-padding:5 5 5 5");
		} else if (request.getStatus().equals(RequestStatus.RELEASED.name())) {
			lblStatus.setStyle(
					"-fx-background-color:#0afff5;-fx-font-size: 12.0px;-fx-text-fill:black;-fx-label-padding:5 5 5 5");
		} else if (request.getStatus().equals(RequestStatus.ACCEPTED.name())) {
			lblStatus.setStyle("-fx-background-color:#B5C460;-fx-font-size: 12.0px;-fx-label-padding:5 5 5 5");
		} else if (request.getStatus().equals(RequestStatus.RETURNED.name())) {
			lblStatus.setStyle("-fx-background-color:#59c5c5;-fx-font-size: 12.0px;-fx-label-padding:5 5 5 5");
		}

		// Release is offered for APPROVED requests when the user's location is the to-store of an
		// Inbound or the from-store of an Outbound. Accept is offered for RELEASED or ACCEPTED
		// requests when the location is the from-store of an Inbound or the to-store of an
		// Outbound. If the Print rule also held, the text, graphic and handler set here replace
		// the print ones.
		if (
		// approve to release
		(request.getStatus().equals(RequestStatus.APPROVED.name())
				&& request.getRequestType().equals(RequestType.Inbound.name())
				&& request.getToStoreCode().equals(transferPane.currentUser.getParentCompany().getB2bLocationCode()))
				|| (request.getStatus().equals(RequestStatus.APPROVED.name())
						&& request.getRequestType().equals(RequestType.Outbound.name())
						&& request.getFromStoreCode()
								.equals(transferPane.currentUser.getParentCompany().getB2bLocationCode()))
				// released or accepted: accept
				||
				(request.getStatus().equals(RequestStatus.RELEASED.name())
						&& request.getFromStoreCode()
								.equals(transferPane.currentUser.getParentCompany().getB2bLocationCode())
						&& request.getRequestType().equals(RequestType.Inbound.name()))
				||
				(request.getStatus().equals(RequestStatus.RELEASED.name())
						&& request.getToStoreCode().equals(transferPane.currentUser.getParentCompany().getB2bLocationCode())
						&& request.getRequestType().equals(RequestType.Outbound.name()))

				||

				(request.getStatus().equals(RequestStatus.ACCEPTED.name())
						&& request.getRequestType().equals(RequestType.Outbound.name())
						&& request.getToStoreCode().equals(transferPane.currentUser.getParentCompany().getB2bLocationCode()))
				||

				(request.getStatus().equals(RequestStatus.ACCEPTED.name())
						&& request.getRequestType().equals(RequestType.Inbound.name())
						&& request.getFromStoreCode()
								.equals(transferPane.currentUser.getParentCompany().getB2bLocationCode()))) {
			btnAction.setVisible(true);
			// Only APPROVED gives Release; the remaining matching statuses give Accept.
			if (request.getStatus().equals(RequestStatus.APPROVED.name())) {
				btnAction.setText("Release");
				btnAction.setGraphic(fontAwesome.create(FontAwesome.Glyph.ARROW_UP).color(Color.GOLD));
			} else if (request.getStatus().equals(RequestStatus.RELEASED.name())
					|| request.getStatus().equals(RequestStatus.ACCEPTED.name())) {
				btnAction.setText("Accept");
				btnAction.setGraphic(fontAwesome.create(FontAwesome.Glyph.ARROW_DOWN).color(Color.GREEN));
			}
			btnAction.setOnAction(event -> {
				// Kept so the catch block below can put the status back.
				String previousStatus = request.getStatus();
				try {
					
					// The pane keeps a reference to this button through its accptRelease field.
					transferPane.accptRelease = btnAction;
					transferPane.dialog = new Dialog();
					transferPane.dialog.initStyle(StageStyle.DECORATED);
					transferPane.dialog.initOwner(transferPane.santa.stage);
					transferPane.dialog.setTitle("Transfer(Release/Accept)");
					transferPane.dialog.setResizable(true);
					transferPane.dialog.getDialogPane()
							.setContent(new TransferSaleItemScanDialogB2B(transferPane.santa, request));
					// The dialog's OK button is labelled by the same status test as the card
					// button, and it is compared by identity below.
					ButtonType buttonType = new ButtonType(
							request.getStatus().equals(RequestStatus.APPROVED.name()) ? "Release" : "Accept",
							ButtonBar.ButtonData.OK_DONE);
					transferPane.dialog.getDialogPane().getButtonTypes().add(buttonType);
					Optional<ButtonType> result = transferPane.dialog.showAndWait();
					

					if (result.isPresent()) {
						if (result.get() == buttonType) {
							if (request.getStatus().equals(RequestStatus.APPROVED.name())) {

								// Release has two checks. First, no item may have a released
								// quantity above its approved quantity. Second, either every item
								// matches exactly or a release comment is given. For example,
								// approved 5 and released 6 is refused; approved 5 and released 4
								// needs a comment.
								if (request.getItems().stream()
										.filter(v -> v.getReleasedQuantity() > v.getApprovedQty().intValue()).findAny()
										.orElse(null) == null) {
									if (request.getItems().stream()
											.filter(v -> v.getReleasedQuantity() != v.getApprovedQty().intValue())
											.findAny().orElse(null) == null
											|| (request.getItems().stream()
													.filter(v -> v.getReleasedQuantity() != v.getApprovedQty().intValue())
													.findAny().orElse(null) != null
													&& !request.getReleaseComment().isEmpty())) {
										
										// The release itself runs only after the user confirms in
										// this second prompt.
										new PromptDialog(transferPane.santa, "Release",
												"Are you sure you want to release this transfer request?",
												transferPane.stackPane, new DlgInterface() {
													@Override
													public void ok() {
														
														transferPane.Release(request);
													}

													@Override
													public void cancel() {
													}
												});
									} else
										transferPane.mainPage.showNotification(NotificationType.Error,
												"One or more items(s) has quantity not equals to requested quantity, Please specify comment and try again",
												transferPane);
								}else
									transferPane.mainPage.showNotification(NotificationType.Error,
											"One or more items(s) has quantity greater than approved quantity",
											transferPane);
							} else if (request.getStatus().equals(RequestStatus.RELEASED.name())
									|| request.getStatus().equals(RequestStatus.ACCEPTED.name())) {
								
								// Accept is refused if any accepted quantity exceeds the released
								// quantity or if the pane's own check reports excess. After that,
								// tempQty must equal the released quantity on every item, unless
								// an accepted comment is given.
								if (request.getItems().stream()
										.filter(v -> v.getAcceptedQty().intValue() > v.getReleasedQuantity()).findAny()
										.orElse(null) == null && !transferPane.isAcceptedQtyGreaterThanReleaseQty(request)) {
									if (request.getItems().stream().filter(v-> v.getTempQty().intValue() != v.getReleasedQuantity()).findAny().orElse(null) == null
											|| (request.getItems().stream().filter(v -> v.getTempQty().intValue() != v.getReleasedQuantity()).findAny().orElse(null) != null
											&& !request.getAcceptedComment().isEmpty())) {
										
										// The accept itself runs only after the user confirms in
										// this second prompt.
										new PromptDialog(transferPane.santa, "Accept",
												"Are you sure you want to accept this transfer request?",
												transferPane.stackPane, new DlgInterface() {
													@Override
													public void ok() {
														
														transferPane.Accept(request);
													}

													@Override
													public void cancel() {
													}
												});
									} else
										transferPane.mainPage.showNotification(NotificationType.Error,
												"One or more items(s) has quantity not equals to requested quantity, Please specify comment and try again",
												transferPane);
								} else
									transferPane.mainPage.showNotification(NotificationType.Error,
											"One or more items(s) has quantity greater than released quantity",
											transferPane);
							}
						}
					}
				} catch (Exception ex) {
					// On any exception the in-memory status is set back to what it was when the
					// button was pressed.
					request.setStatus(previousStatus);
					Logger.getLogger(TransferPane.class.getName()).log(Level.SEVERE, null, ex);
				}

			});
		}

		// Reload, the item list and delete are all carried out by the pane, and each is given this
		// card's request.
		btnReload.setOnAction(event -> {
			transferPane.reloadRequest(request);
		});

		btnCount.setOnAction(event -> {
			transferPane.loadItems(request);
		});

		// Deletion happens only after confirmation; the button is reachable only when the delete
		// rule above made it visible.
		btnDelete.setOnAction(event -> {
			new PromptDialog(transferPane.santa, "Remove Transfer Request",
					"Are you sure you want to remove this transfer request?", transferPane.stackPane,
					new DlgInterface() {
						@Override
						public void ok() {
							transferPane.deleteRequest(request);
						}

						@Override
						public void cancel() {
						}
					});

		});

	}

}
