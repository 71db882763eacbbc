/*
 * Shows one manual sale awaiting approval as a list row, filling labels from a Sale and choosing
 * the main button's caption and action from the sale's manual status string. The row keeps the
 * owning pane as an ISalePane and casts it to SalesPane or SalesPaneB2B to save, pay, print, push,
 * resend or remove. Approved or Completed sales are handed to the pane to finish, Pending or
 * Created ones go out for approval, and Declined ones are marked cancelled and dropped.
 * setAppOrRej fills the approvals panel from comma-separated names on the sale and can be called
 * again to refresh it.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.sylator.santa.ManualPendingStatus;
import com.sylator.santa.Sale;
import com.sylator.santa.SaleStatus;
import com.sylator.santa.core.ObjectState;

import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;

public class PendingManualSaleItem extends UIParent {

    /**
     * Filled once in the constructor; lblStatus shows the raw manual status string, and none of
     * these labels are updated when a handler later changes the status.
     */
    @FXML
    private Label lblCusName, lblItemCount, lblAmt, lblDate, lblInvoice, lblStatus;
    @FXML
    private JFXButton btnSell, btnRemove, btnReload;
    @FXML
    private FlowPane vbApprovals;

    JFXDialog dialog = null;
    /**
     * The sale this row shows and changes; the button handlers read its status at click time, not
     * the value seen at construction.
     */
    public Sale sale;

    /**
     * Only SalesPane and SalesPaneB2B receive the type-specific calls; any other ISalePane only
     * gets setSale and getMainPage from the sell handler.
     */
    public PendingManualSaleItem(Santa app, Sale sale, ISalePane sp) {
        super("PendingManualSaleItem.fxml", app);
        santa = app;
        this.sale = sale;
        // The pattern puts the day first and uses a 24-hour clock with seconds.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String saleDateString = format.format(sale.getTransactionDate());

        // A sale with three item lines shows "3 Item(s)"; the amount is the paid amount formatted
        // by General, prefixed with General.toNaira().
        lblAmt.setText(General.toNaira() + General.formatDecimalToMoneyString(sale.getAmountPaid()));
        lblCusName.setText(sale.getCustomerName());
        lblItemCount.setText(String.valueOf(sale.getSaleItemsList().size()) + " Item(s)");
        lblDate.setText(saleDateString);
        lblStatus.setText(sale.getManualSaleStatus());
        lblInvoice.setText(String.valueOf(sale.getInvoiceNumber()));

        // Approved is compared through toString() and the others through name(); for an enum these
        // give the same text unless toString is overridden. A status matching none of the branches
        // leaves the caption from the FXML, and only an approved row turns green.
        if (sale.getManualSaleStatus().equals(ManualPendingStatus.Approved.toString())) {
            btnSell.setText("Sell");
            setStyle("-fx-background-color:Green");
        } else if (sale.getManualSaleStatus().equals(ManualPendingStatus.Pending.name()) || sale.getManualSaleStatus().equals(ManualPendingStatus.Created.name())) {
            btnSell.setText("Send for Approval");
        } else if (sale.getManualSaleStatus().equals(ManualPendingStatus.Declined.name())) {
            btnSell.setText("Remove");
        }

        String css = "-fx-text-fill:white;-fx-background-color:Green";
        // Only a Created sale, one not yet sent for approval, can be removed from here.
        btnRemove.setVisible(sale.getManualSaleStatus().equals(ManualPendingStatus.Created.name()));
        btnRemove.setOnAction((ev) -> {
            if (sp instanceof SalesPane) {
                ((SalesPane) sp).removeSale(this);
            }
            if (sp instanceof SalesPaneB2B) {
                ((SalesPaneB2B) sp).removeSale(this);
            }
        });
        btnSell.setOnAction((ev) -> {
            // Completed is accepted too, so a second click after the status was set to Completed
            // below still takes this path.
            if (sale.getManualSaleStatus().equals(ManualPendingStatus.Approved.toString()) || sale.getManualSaleStatus().equals(ManualPendingStatus.Completed.name())) {
                sp.setSale(sale);
                sale.setState(ObjectState.Changed);

                if (sp instanceof SalesPane) {
                    // The status becomes Completed before the branch below, so every SalesPane
                    // path sees a completed sale.
                    sale.setManualSaleStatus(ManualPendingStatus.Completed.name());
                    // Three cases: a payment term saves and removes at once; no credit description
                    // and no credit token, or a description of "Easy Buy", opens the payment
                    // screen; anything else is a credit sale that prints an invoice first. Because
                    // && binds tighter than ||, the middle test reads (description empty and token
                    // empty) or description is "Easy Buy".
                    if (sale.getPaymentTerm() != null && !sale.getPaymentTerm().isEmpty()) {
                        ((SalesPane) sp).saveAndRemove(this);
                    } else if (sale.getCreditDescription().isEmpty() && sale.getCreditToken().isEmpty() || sale.getCreditDescription().equals("Easy Buy")) {
                        ((SalesPane) sp).showPayment(false);
                    } else {
                        try {
                            sale.setManualSaleStatus(ManualPendingStatus.Completed.name());
                            // The invoice copy is given the data access and the original's item
                            // list before printing, and the row is saved and removed only after
                            // printing succeeds.
                            Sale ss = sale.CloneForInvoice();
                            ss.setDbAccess(da);
                            ss.setSaleItemsList(sale.getSaleItemsList());
                            ((SalesPane) sp).printInvoice(ss);
                            ((SalesPane) sp).saveAndRemove(this);
                        } catch (Exception ex) {
                            // A failure is logged and shown. The row stays, and its status goes
                            // back to Approved so that the sale can be sold again.
                            Logger.getLogger(PendingManualSaleItem.class.getName()).log(Level.SEVERE, null, ex);
                            sale.setManualSaleStatus(ManualPendingStatus.Approved.toString());
                            sp.getMainPage().showNotification(NotificationType.Error, ex.getMessage(), (UIParent) sp);
                        }
                    }
                }

                // B2B sales have no invoice-printing branch: a payment term saves directly,
                // otherwise the payment screen opens.
                if (sp instanceof SalesPaneB2B) {
                    sale.setManualSaleStatus(ManualPendingStatus.Completed.name());
                    if (sale.getPaymentTerm() != null && !sale.getPaymentTerm().isEmpty()) {
                        ((SalesPaneB2B) sp).saveAndRemove(this);
                    } else {
                        ((SalesPaneB2B) sp).showPayment(false);
                    }
                }
            } else if (sale.getManualSaleStatus().equals(ManualPendingStatus.Pending.name()) || sale.getManualSaleStatus().equals(ManualPendingStatus.Created.name())) {
                // Pending means approval was already requested, so the mail is resent; Created has
                // never been sent, so the sale is pushed.
                if (sp instanceof SalesPane) {
                    if (sale.getManualSaleStatus().equals(ManualPendingStatus.Pending.name())) {
                        ((SalesPane) sp).resendManualSaleMail(sale);
                    } else {
                        ((SalesPane) sp).pushSale(sale);
                    }
                }
                if (sp instanceof SalesPaneB2B) {
                    if (sale.getManualSaleStatus().equals(ManualPendingStatus.Pending.name())) {
                        ((SalesPaneB2B) sp).resendManualSaleMail(sale);
                    } else {
                        ((SalesPaneB2B) sp).pushSale(sale);
                    }
                }

            } else if (sale.getManualSaleStatus().equals(ManualPendingStatus.Declined.toString())) {
                // A declined sale is closed out as cancelled, flagged for sync and marked Changed
                // before the row leaves the pane.
                sale.setSaleComment("Manual sale declined");
                sale.setManualSaleStatus(ManualPendingStatus.Declined.name());
                sale.setSaleStatus(SaleStatus.CANCELLED.name());
                sale.setSyncFlag(true);
                sale.setState(ObjectState.Changed);
                if (sp instanceof SalesPane) {
                    ((SalesPane) sp).removeSale(this);
                }
                if (sp instanceof SalesPaneB2B) {
                    ((SalesPaneB2B) sp).removeSale(this);
                }
            }
        });
        // Reload passes the current sale back to the pane's loadSale.
        btnReload.setOnAction((ev) -> {
            if (sp instanceof SalesPane) {
                ((SalesPane) sp).loadSale(sale);
            }
            if (sp instanceof SalesPaneB2B) {
                ((SalesPaneB2B) sp).loadSale(sale);
            }
        });
        // Runs last, once the sale field has been set.
        setAppOrRej();

    }

    // Shows approvers in green, or, when there are none, rejecters in red
    public void setAppOrRej() {
        // Cleared first so a repeated call does not stack duplicate labels.
        vbApprovals.getChildren().clear();
        String apps = sale.getApprovals();
        String rejs = sale.getSalesRejectedBy();
        String css = "-fx-text-fill:white;-fx-background-color:green;"
                + "-fx-padding: 5 5 5 5;";
        // The literal text "NULL" counts the same as null or empty.
        if (apps != null && !apps.equals("NULL") && !apps.isEmpty()) {
            // Names are split on commas without trimming, so "a, b" gives labels "a" and " b".
            String[] splits = apps.split(",");
            for (String split : splits) {
                Label lbl = new Label(split);
                // Capping the width at 210 keeps one long name from widening the flow pane
                // further.
                lbl.setMaxWidth(210);
                lbl.setStyle(css);
                vbApprovals.getChildren().add(lbl);
            }
        } else if (rejs != null && !rejs.equals("NULL") && !rejs.isEmpty()) {
            String[] splits = rejs.split(",");
            for (String split : splits) {
                Label lbl = new Label(split);
                lbl.setMaxWidth(210);
                css = "-fx-text-fill:white;-fx-background-color:red;"
                        + "-fx-padding: 5 5 5 5;";
                lbl.setStyle(css);
                vbApprovals.getChildren().add(lbl);
            }
        }
    }
}
