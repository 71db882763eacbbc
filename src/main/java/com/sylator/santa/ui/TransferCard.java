/*
 * Builds the card for one transfer request: it loads the request's items when none are held, fills
 * the labels and colours the status label. It then chooses which buttons to show and what the
 * action button does from the current user's role, the request's status and type, and whether the
 * user's store is the from-store or the to-store. Every handler works through the TransferPane
 * passed in. The handlers reuse its dialog field for the report and scan dialogs and leave
 * release, accept, reload, item listing and deletion to the pane's methods.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.Request;
import com.sylator.santa.RequestItem;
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

public class TransferCard extends UIParent {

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
     * The request shown by this card; the handlers below read and change it in place.
     */
    public Request request = null;

    public TransferCard(Request request, TransferPane transferPane) {
        super("TransferCard.fxml", null);

        this.request = request;
        // Items are loaded only when the list is empty, and the count on btnCount is taken after
        // this.
        if (request.getItems().isEmpty()) {
            request.loadRequestItems();
        }
        // Delete and action stay hidden unless a rule below shows them.
        btnDelete.setVisible(false);
        btnAction.setVisible(false);

        btnDelete.setGraphic(fontAwesome.create(FontAwesome.Glyph.TRASH).color(Color.RED));
        btnReload.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH).color(Color.GREEN));

        lblReqCode.setText(request.getCode());
        lblToStore.setText(request.getToStoreName());
        lblFromStore.setText(request.getFromStoreName());
        lblOrigUser.setText(request.getoriginatedUser());
        lblReqType.setText(request.getRequestType());
        btnCount.setText(Integer.toString(request.getItems().size()));
        btnCount.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.GREEN));

        // The label text follows later status changes through the binding, but the style chosen
        // further down is fixed from the status at construction.
        lblStatus.textProperty().bind(request.statusProperty());
        // HH is the 24-hour clock, so 14:30 shows as 14:30.
        lblDate.setText(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(request.getRequestDate()));

        // Delete is offered to an Administrator for any request. Other users get it only for
        // APPROVED or PENDING requests sent from their own store.
        if (transferPane.currentUser.getRoleDescription().equals(UserType.Administrator.name())
                || ((request.getStatus().equals(RequestStatus.APPROVED.name())
                || request.getStatus().equals(RequestStatus.PENDING.name()))
                && request.getFromStoreCode().equals(transferPane.currentUser.getParentCompany().getStoreCode())))
            btnDelete.setVisible(true);

        // Print is offered on RELEASED requests to the to-store user of an Inbound request or the
        // from-store user of an Outbound one. The Release/Accept rule further down can replace
        // this button's text and handler for the same request.
        if (request.getStatus().equals(RequestStatus.RELEASED.name())
                && ((request.getToStoreCode().equals(transferPane.currentUser.getParentCompany().getStoreCode())
                && request.getRequestType().equals(RequestType.Inbound.name()))
                || (request.getFromStoreCode().equals(transferPane.currentUser.getParentCompany().getStoreCode())
                && request.getRequestType().equals(RequestType.Outbound.name())))) {

            btnAction.setText("Print");
            btnAction.setVisible(true);
            btnAction.setGraphic(fontAwesome.create(FontAwesome.Glyph.PRINT));

            btnAction.setOnAction(event -> {

                // Addresses are looked up by store code. The To address is the receiving store's
                // and the From address the releasing store's: for an Inbound request the request's
                // from-store receives, as the printout's swapped store names show. A code missing
                // from the list leaves that address unchanged.
                boolean inbound = request.getRequestType().equals(RequestType.Inbound.name());
                Store found = transferPane.storeDataList.getOriginalList().stream().filter(prdct -> prdct.getCode().equals(inbound ? request.getFromStoreCode() : request.getToStoreCode())).findAny().orElse(null);

                if (found != null) {
                    request.storeToAddress = found.getAddress();
                }


                found = transferPane.storeDataList.getOriginalList().stream().filter(prdct -> prdct.getCode().equals(inbound ? request.getToStoreCode() : request.getFromStoreCode())).findAny().orElse(null);

                if (found != null) {
                    request.storeFromAddress = found.getAddress();
                }

                // The report dialog is stored in transferPane.dialog, replacing whatever dialog
                // the pane held. Only CANCEL is added, so the dialog just shows the report.
                transferPane.dialog = new Dialog();
                transferPane.dialog.initStyle(StageStyle.DECORATED);
                transferPane.dialog.initOwner(transferPane.santa.stage);
                transferPane.dialog.setTitle("Release Items(s) Stock Report");

                transferPane.dialog.setResizable(true);
                transferPane.dialog.getDialogPane().setPrefWidth(1100);
                transferPane.dialog.getDialogPane().setPrefHeight(700);
                // If ReportPane cannot be built, the error is logged, the user is notified and the
                // handler returns before the dialog shows, so the printed flag is left as it was.
                try {
                    transferPane.dialog.getDialogPane().setContent(new ReportPane(transferPane.santa, ReportType.ReleaseReport, request));
                } catch (Exception ex) {
                    Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, ex);
                    transferPane.mainPage.showNotification(NotificationType.Error, "Unable to build the release report", transferPane);
                    return;
                }

                transferPane.dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);

                Optional<ButtonType> result = transferPane.dialog.showAndWait();

                // The printed flag is saved only the first time, because a request already marked
                // as printed skips this block. The request is added to a new RequestDataList
                // created with da before update is called. If either step throws, the flag is set
                // back to false and the user is told.
                if (!request.getIsPrinted() && result.isPresent()) {
                    try {

                        request.setIsPrinted(true);
                        RequestDataList requestDataList = new RequestDataList(da);
                        requestDataList.getOriginalList().add(request);
                        request.update();

                    } catch (Exception ex) {
                        request.setIsPrinted(false);
                        java.util.logging.Logger.getLogger(TransferPane.class.getName()).log(Level.SEVERE, null, ex);
                        transferPane.mainPage.showNotification(NotificationType.Error, "Unable to save the printed status of this transfer request", transferPane);
                    }
                }

            });

        }

        // One style per status. A status not listed keeps the label's style from the FXML, and
        // ACCEPTED and RETURNED set no text fill. APPROVED also gets a tooltip naming the
        // approving user.
        if (request.getStatus().equals(RequestStatus.CANCELLED.name())) {
            lblStatus.setStyle("-fx-background-color:lightcoral;"
                    + "-fx-font-size: 12.0px;"
                    + "-fx-text-fill:white;"
                    + "-fx-label-padding:5 5 5 5");
        } else if (request.getStatus().equals(RequestStatus.PENDING.name())) {
            lblStatus.setStyle("-fx-background-color:#f6c4ef;"
                    + "-fx-font-size: 12.0px;"
                    + "-fx-text-fill:black;"
                    + "-fx-label-padding:5 5 5 5");
        } else if (request.getStatus().equals(RequestStatus.DECLINED.name())) {
            lblStatus.setStyle("-fx-background-color:#FF0000;"
                    + "-fx-font-size: 12.0px;"
                    + "-fx-text-fill:white;"
                    + "-fx-label-padding:5 5 5 5");
        } else if (request.getStatus().equals(RequestStatus.APPROVED.name())) {
            lblStatus.setStyle("-fx-background-color:#34b962;"
                    + "-fx-font-size: 12.0px;"
                    + "-fx-text-fill:white;"
                    + "-fx-label-padding:5 5 5 5");
            Tooltip tooltip = new Tooltip(request.getApprovingUser());
            lblStatus.setTooltip(tooltip);

        } else if (request.getStatus().equals(RequestStatus.COMPLETED.name())) {

            lblStatus.setStyle("-fx-background-color:#c5f6f4;"
                    + "-fx-font-size: 12.0px;"
                    + "-fx-text-fill:black;"
                    + "-fx-label-padding:5 5 5 5");

        } else if (request.getStatus().equals(RequestStatus.RELEASED.name())) {

            lblStatus.setStyle("-fx-background-color:#0afff5;"
                    + "-fx-font-size: 12.0px;"
                    + "-fx-text-fill:black;"
                    + "-fx-label-padding:5 5 5 5");

        } else if (request.getStatus().equals(RequestStatus.ACCEPTED.name())) {

            lblStatus.setStyle("-fx-background-color:#B5C460;"
                    + "-fx-font-size: 12.0px;"
                    + "-fx-label-padding:5 5 5 5");

        } else if (request.getStatus().equals(RequestStatus.RETURNED.name())) {

            lblStatus.setStyle("-fx-background-color:#59c5c5;"
                    + "-fx-font-size: 12.0px;"
                    + "-fx-label-padding:5 5 5 5");

        }

        // Release or Accept is shown to the store that acts next. For APPROVED, that is the
        // to-store on Inbound and the from-store on Outbound. For RELEASED and ACCEPTED, it is the
        // from-store on Inbound and the to-store on Outbound. For example, a RELEASED Inbound
        // request whose to-store and from-store are both the user's store meets this rule and the
        // Print rule. The setOnAction here then replaces the Print handler, so the button reads
        // Accept.
        if ((request.getStatus().equals(RequestStatus.APPROVED.name()) && request.getRequestType().equals(RequestType.Inbound.name())
                && request.getToStoreCode().equals(transferPane.currentUser.getParentCompany().getStoreCode()))
                || (request.getStatus().equals(RequestStatus.APPROVED.name()) && request.getRequestType().equals(RequestType.Outbound.name())
                && request.getFromStoreCode().equals(transferPane.currentUser.getParentCompany().getStoreCode()))
                || (request.getStatus().equals(RequestStatus.RELEASED.name()) && request.getFromStoreCode().equals(transferPane.currentUser.getParentCompany().getStoreCode())
                && request.getRequestType().equals(RequestType.Inbound.name()))
                || (request.getStatus().equals(RequestStatus.RELEASED.name()) && request.getToStoreCode().equals(transferPane.currentUser.getParentCompany().getStoreCode())
                && request.getRequestType().equals(RequestType.Outbound.name()))
                || (request.getStatus().equals(RequestStatus.ACCEPTED.name())
                && request.getRequestType().equals(RequestType.Outbound.name())
                && request.getToStoreCode().equals(transferPane.currentUser.getParentCompany().getStoreCode()))
                || (request.getStatus().equals(RequestStatus.ACCEPTED.name())
                && request.getRequestType().equals(RequestType.Inbound.name())
                && request.getFromStoreCode().equals(transferPane.currentUser.getParentCompany().getStoreCode()))) {

            btnAction.setVisible(true);

            if (request.getStatus().equals(RequestStatus.APPROVED.name())) {
                btnAction.setText("Release");
                btnAction.setGraphic(fontAwesome.create(FontAwesome.Glyph.ARROW_UP).color(Color.GOLD));
            } else if (request.getStatus().equals(RequestStatus.RELEASED.name()) || request.getStatus().equals(RequestStatus.ACCEPTED.name())) {

                btnAction.setText("Accept");
                btnAction.setGraphic(fontAwesome.create(FontAwesome.Glyph.ARROW_DOWN).color(Color.GREEN));
            }
            btnAction.setOnAction(event -> {
                String previousStatus = request.getStatus();
                try {

                    // The pane keeps a reference to this button through accptRelease. The scan
                    // dialog replaces transferPane.dialog, and its confirm button is labelled
                    // Release for APPROVED and Accept for any other status.
                    transferPane.accptRelease = btnAction;
                    transferPane.dialog = new Dialog();
                    transferPane.dialog.initStyle(StageStyle.DECORATED);
                    transferPane.dialog.initOwner(transferPane.santa.stage);
                    transferPane.dialog.setTitle("Transfer(Release/Accept)");
                    transferPane.dialog.setResizable(true);
                    transferPane.dialog.getDialogPane().setContent(new TransferSaleItemScanDialog(transferPane.santa, request));
                    ButtonType buttonType = new javafx.scene.control.ButtonType(request.getStatus().equals(RequestStatus.APPROVED.name()) ? "Release" : "Accept", ButtonBar.ButtonData.OK_DONE);

                    transferPane.dialog.getDialogPane().getButtonTypes().add(buttonType);

                    Optional<ButtonType> result = transferPane.dialog.showAndWait();

                    // Only the custom Release/Accept button continues; any other result of the
                    // dialog does nothing.
                    if (result.isPresent() && (result.get() == buttonType)) {
                        if (request.getStatus().equals(RequestStatus.APPROVED.name())) {
                            // Release check: any item whose released quantity is above its
                            // approved quantity blocks the release. Otherwise, an item whose
                            // released quantity differs from the approved one needs a release
                            // comment. For example, approved 10 and released 8 with an empty
                            // comment gives the error, while the same quantities with a comment go
                            // on to the confirmation.
                            RequestItem requestItem = request.getItems().stream().filter(v -> v.getReleasedQuantity() > v.getApprovedQty()).findAny().orElse(null);

                            if (requestItem == null) {

                                requestItem = request.getItems().stream().filter(v -> v.getReleasedQuantity() != v.getApprovedQty()).findAny().orElse(null);
                                // This is true only when some item differs and the release comment
                                // is empty.
                                if (requestItem != null && (requestItem == null || request.getReleaseComment().isEmpty())) {
                                    transferPane.mainPage.showNotification(NotificationType.Error, "One or more items(s) has quantity not equals to requested quantity, Please specify comment and try again", transferPane);
                                } else {
                                    // Nothing changes until the user confirms: ok hands the
                                    // request to transferPane.Release, and cancel does nothing.
                                    new PromptDialog(transferPane.santa, "Release", "Are you sure you want to release this transfer request?", transferPane.stackPane, new DlgInterface() {
                                        @Override
                                        public void ok() {
                                            transferPane.Release(request);
                                        }

                                        @Override
                                        public void cancel() {
                                        }
                                    });
                                }
                            } else {
                                transferPane.mainPage.showNotification(NotificationType.Error, "One or more items(s) has quantity greater than approved quantity", transferPane);
                            }
                        } else if (request.getStatus().equals(RequestStatus.RELEASED.name()) || request.getStatus().equals(RequestStatus.ACCEPTED.name())) {
                            // Accept check: an item accepted above its released quantity, or the
                            // pane's isAcceptedQtyGreaterThanReleaseQty test, blocks the accept.
                            // Otherwise, an item whose temp quantity differs from its released
                            // quantity needs an accepted comment. For example, released 10 and
                            // temp 9 with an empty comment gives the error.
                            RequestItem requestItem = request.getItems().stream().filter(v -> v.getAcceptedQty() > v.getReleasedQuantity()).findAny().orElse(null);

                            if (requestItem == null && !transferPane.isAcceptedQtyGreaterThanReleaseQty(request)) {

                                requestItem = request.getItems().stream().filter(v -> v.getTempQty() != v.getReleasedQuantity()).findAny().orElse(null);
                                if (requestItem != null && (requestItem == null || request.getAcceptedComment().isEmpty())) {
                                    transferPane.mainPage.showNotification(NotificationType.Error, "One or more items(s) has quantity not equals to requested quantity, Please specify comment and try again", transferPane);
                                } else {
                                    // Confirming hands the request to transferPane.Accept; cancel
                                    // does nothing.
                                    new PromptDialog(transferPane.santa, "Accept", "Are you sure you want to accept this transfer request?", transferPane.stackPane, new DlgInterface() {
                                        @Override
                                        public void ok() {
                                            transferPane.Accept(request);
                                        }

                                        @Override
                                        public void cancel() {
                                        }

                                    });
                                }
                            } else {
                                transferPane.mainPage.showNotification(NotificationType.Error, "One or more items(s) has quantity greater than released quantity", transferPane);
                            }

                        }
                    }

                } catch (Exception ex) {
                    // Any exception in this flow sets the in-memory status back to what it was
                    // when the button was pressed.
                    request.setStatus(previousStatus);
                    Logger.getLogger(TransferPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            });

        }

        // Reloading and item listing go straight to the pane for this request.
        btnReload.setOnAction(event -> {
            transferPane.reloadRequest(request);
        });

        btnCount.setOnAction(event -> {
            transferPane.loadItems(request);
        });
        // Deletion asks for confirmation first, and only ok passes the request to
        // transferPane.deleteRequest.
        btnDelete.setOnAction(event -> {
            new PromptDialog(transferPane.santa, "Remove Transfer Request", "Are you sure you want to remove this transfer request?", transferPane.stackPane, new DlgInterface() {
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
