/*
 * Builds one row card for a single sale in the admin sales list, filling labels and fields from
 * the Sale and colouring the status by sync error and sale status. The AdminSalesView passed in
 * supplies the current user, the database access, the notification host and the reload and push
 * actions, which the row's buttons call back into. For administrators only, a save button writes
 * the sale, its items and its account detail resolvers to the local database when no sale with
 * that invoice number exists there yet. If that write fails, it removes what it wrote. Approvals
 * or rejections, stored as comma-separated text, become one small label each under the approval
 * heading.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.Sale;
import com.sylator.santa.SaleStatus;
import com.sylator.santa.UserType;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.SaleAccountDetailResolverDataList;
import com.sylator.santa.list.SaleItemList;
import com.sylator.santa.list.SaleList;

import java.sql.JDBCType;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

public class AdminSalesViewItem extends UIControlBase {

    @FXML
    private VBox vbApprove;
    @FXML
    private Label custName;

    @FXML
    private Label custPhone;
    @FXML
    private Label total;

    @FXML
    private Label naira;
    @FXML
    private Label lblSaleRep;
    @FXML
    private TextField custNo;
    @FXML
    private TextField cashier;
    @FXML
    private TextField voucherCode;
    @FXML
    private TextField voucherAmt;
    @FXML
    private JFXButton btnReload;
    @FXML
    private JFXButton btnSave;
    @FXML
    private TextArea tbComment;
    @FXML
    private JFXButton btnPush;
    @FXML
    private Label img;
    @FXML
    private TextField date;
    @FXML
    private TextField store, invoice, saleId, creditType, creditToken, saleType;
    @FXML
    private Label lblApprove, status;

    public AdminSalesViewItem(Sale sale, AdminSalesView adminSalesView) {

        if (sale.getSyncFlag()) {
            img.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.GREEN).size(20));
        } else {
            img.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES_CIRCLE_ALT).color(Color.RED).size(20));
        }

        btnSave.setVisible(false);
        // The role description must equal the enum constant's name exactly. Any other role leaves
        // the save button hidden with no handler attached.
        if (adminSalesView.currentUser.getRoleDescription().equals(UserType.Administrator.name())) {
            btnSave.setVisible(true);
            // Store the sale with its items and resolvers locally when it is not in the database yet
            btnSave.setOnAction((ActionEvent event) -> {
                SaleList sl = new SaleList(adminSalesView.da);
                sl.selectAll("select * from Sale where invoiceNumber=?", new ParameterValue[]{new ParameterValue("invoiceNumber", JDBCType.INTEGER, sale.getInvoiceNumber())});

                // The save only goes ahead when the lookup by invoice number finds no row, so
                // pressing it on a sale that is already stored does nothing.
                if (sl.getOriginalList().isEmpty()) {
                    try {
                        sl.getOriginalList().add(sale);
                        SaleItemList slitem = new SaleItemList(adminSalesView.da);
                        SaleAccountDetailResolverDataList saleAccountDetailResolverDataList = new SaleAccountDetailResolverDataList(adminSalesView.da);
                        // Each item is given this view's database access and marked New before it
                        // joins the list that slitem.update() writes.
                        sale.getSaleItemsList().forEach(si -> {
                            si.setDbAccess(adminSalesView.da);
                            si.setState(ObjectState.New);
                            slitem.getOriginalList().add(si);
                        });
                        saleAccountDetailResolverDataList.getOriginalList().addAll(sale.getSaleAccountDetailResolvers());
                        // The sale row is written before its items and resolvers. If any of the
                        // three updates throws, the catch below deletes by the same invoice
                        // number.
                        sl.update();
                        slitem.update();
                        saleAccountDetailResolverDataList.update();

                    } catch (Exception ex) {
                        // A failure is shown, and what this save stored of the sale is taken back
                        // out, so it is not left without its items and can be saved again.
                        Logger.getLogger(AdminSalesViewItem.class.getName()).log(Level.SEVERE, null, ex);
                        try {
                            ParameterValue[] invoice = {new ParameterValue("invoiceNumber", JDBCType.INTEGER, sale.getInvoiceNumber())};
                            adminSalesView.da.performDbOperation("Delete FROM SaleAccountDetailResolver where invoiceNumber=?", invoice);
                            adminSalesView.da.performDbOperation("Delete FROM SaleItem where saleInvoiceNumber=?", invoice);
                            sale.delete();
                        } catch (Exception e) {
                            Logger.getLogger(AdminSalesViewItem.class.getName()).log(Level.SEVERE, null, e);
                        }
                        adminSalesView.mainPage.showNotification(NotificationType.Error, ex.getMessage(), adminSalesView);
                    }
                    
                }
            });
        }
        this.custName.setText(sale.getCustomerName());
        this.custNo.setText(sale.getd365CustomerNo());
        this.custPhone.setText(sale.getCustomerPhoneNumber());
        this.invoice.setText(sale.getHdInvoiceNo());
        this.store.setText("Store:" + sale.getStoreCode());
        this.saleId.setText(sale.getSaleId());
        // Empty strings are shown as readable placeholders; for example, an empty credit
        // description shows as "Cash Sale".
        this.creditType.setText(sale.getCreditDescription().isEmpty() ? "Cash Sale" : sale.getCreditDescription());
        this.creditToken.setText(sale.getCreditToken().isEmpty() ? "No Token" : sale.getCreditToken());
        // This text is overwritten with "Approvals" or "Decline" further down when the sale has
        // approvals or rejections.
        lblApprove.setText(sale.getIsManual() ? "Manual Sale" : "Normal sale");
        this.voucherCode.setText(sale.getPromoVoucher().isEmpty() ? "No voucher" : sale.getPromoVoucher());
        // Only a positive voucher amount is shown as money with the currency prefix. Zero or a
        // negative value shows "No Discount".
        voucherAmt.setText(sale.getPromoVoucherAmt() > 0 ? General.toNaira() + General.formatDecimalToMoneyString(Double.valueOf(sale.getPromoVoucherAmt())) : "No Discount");
        status.setText(sale.getSaleStatus());
        this.cashier.setText("Cashier:" + sale.getSaleStaffResponsible());
        this.lblSaleRep.setText(sale.getSalesRep().isEmpty() ? "Walk In Customer" : sale.getSalesRep());

        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        this.date.setText(format.format(sale.getTransactionDate()));

        this.total.setText(General.formatDecimalToMoneyString(sale.getAmountPaid()));
        this.naira.setText(General.toNaira());
        String saleTyp = sale.getSalesChannel();
        this.saleType.setText(sale.getIsManual() ? saleTyp + "-Manual Sale" : saleTyp + "-Normal sale");

        // A non-empty sync error overrides everything: red cross and red status, replacing the
        // icon chosen from the sync flag above. Otherwise the status is compared with enum names,
        // so "PENDING" gives a blue pause icon. A status that matches none of the four pairs keeps
        // the sync-flag icon and unstyled status.
        if (sale.getSyncError().isEmpty()) {
            if (sale.getSaleStatus().equals(SaleStatus.APPROVED.name()) || sale.getSaleStatus().equals(SaleStatus.PENDING.name())) {
                status.setStyle("-fx-background-color:blue;-fx-text-fill:white;");
                img.setGraphic(fontAwesome.create(FontAwesome.Glyph.PAUSE).color(Color.BLUE).size(20));
            }
            if (sale.getSaleStatus().equals(SaleStatus.RETURNED.name()) || sale.getSaleStatus().equals(SaleStatus.COMPLETED.name())) {
                img.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.GREEN).size(20));
                status.setStyle("-fx-background-color:green;-fx-text-fill:white;");
            }
            if (sale.getSaleStatus().equals(SaleStatus.CANCELLED.name()) || sale.getSaleStatus().equals(SaleStatus.DELETED.name())) {
                img.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.PURPLE).size(20));
                status.setStyle("-fx-background-color:purple;-fx-text-fill:white;");
            }
            if (sale.getSaleStatus().equals(SaleStatus.RETURNAPPROVED.name()) || sale.getSaleStatus().equals(SaleStatus.PENDINGRETURN.name())) {
                img.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.GREENYELLOW).size(20));
                status.setStyle("-fx-background-color:greenyellow;-fx-text-fill:white;");
            }
        } else {
            img.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES_CIRCLE).color(Color.RED).size(20));
            status.setStyle("-fx-background-color:red;-fx-text-fill:white;");
        }

        // Only manual sales keep the comment area in the layout. Its text is still set below
        // either way.
        if (!sale.getIsManual()) {
            getChildren().remove(tbComment);
        }

        btnReload.setOnAction(event -> {
            adminSalesView.reloadSale(String.valueOf(sale.getInvoiceNumber()));
        });

        btnPush.setOnAction(event -> {
            adminSalesView.pushSales(sale, "salesorder/createSalesorder");
        });

        tbComment.setText(sale.getSaleComment());
        // Approvals take precedence: if both approvals and rejections are non-empty, only the
        // approvals are listed. A value "A,B" yields two labels, "A" and "B".
        if ((sale.getApprovals() != null && !sale.getApprovals().isEmpty()) || (sale.getSalesRejectedBy() != null && !sale.getSalesRejectedBy().isEmpty())) {
            if (sale.getApprovals() != null && !sale.getApprovals().isEmpty()) {
                String css = "-fx-text-fill:white;-fx-font-size:12px;-fx-background-color:#73C685; -fx-padding: 3 3 3 3";
                String[] splits = sale.getApprovals().split(",");

                for (String s : splits) {
                    Label lbl = new Label(s);
                    lbl.setStyle(css);
                    vbApprove.getChildren().add(lbl);
                }
                lblApprove.setText("Approvals");
            } else {
                String css = "-fx-text-fill:white;-fx-font-size:12px;-fx-background-color:Red; -fx-padding: 3 3 3 3";
                String[] splits = sale.getSalesRejectedBy().split(",");
                for (String s : splits) {
                    Label lbl = new Label(s);
                    lbl.setStyle(css);
                    vbApprove.getChildren().add(lbl);
                }
                lblApprove.setText("Decline");
            }
        }
    }

   
}
