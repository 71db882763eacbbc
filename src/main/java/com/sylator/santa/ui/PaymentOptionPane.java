/*
 * Builds the payment-split screen for a sale: one accordion pane per account number, each holding
 * an AccountDetailItemPane per account, with the first account loaded given the sale total. The
 * accounts become the sale's account detail list, and the sale's detail-total binding drives the
 * total label. The sale button goes ahead only when the split total equals the item total, the
 * credit description is "Easy Buy" or the company is the main hub. It then drops accounts left at
 * zero and either marks the voucher used or finishes the sale. Voucher codes are passed to the
 * sale pane for checking.
 */
package com.sylator.santa.ui;

import com.sylator.santa.AccountDetail;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.AccountDetailDataList;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;

public class PaymentOptionPane extends UIParent {

    AccountDetailDataList lst;
    @FXML
    private Accordion accordion;
    @FXML
    private Button btnSale;
    @FXML
    private Button btnApplyCode;
    @FXML
    private Label lblTotal;
    @FXML
    private Label lblAmt;
    @FXML
    private Label lblNaira;
    @FXML
    private TextField tbVocher;

    ISalePane sp;
    StringConverter<? extends Number> dConverter = new DoubleStringConverter();
    /**
     * Counts accounts handled by loadAccounts; only at 0 does an account get the sale total, and
     * it is never reset, so only the first account of the first call is given it.
     */
    int i = 0;

    public PaymentOptionPane(ISalePane sp, boolean iscallback) {
        super("PaymentOptionPane.fxml", sp.getSanta());
        this.sp = sp;
        // The admin pane reuses its own account list after every amount is set to 0; other panes
        // load accounts from the database.
        if (sp instanceof SalesPaneAdmin) {
            ((SalesPaneAdmin) sp).accountDetailDataList.getOriginalList().forEach(x -> x.setAmount(0));
            loadAccounts(((SalesPaneAdmin) sp).accountDetailDataList, iscallback);
        }
        else {
            loadAccounts(null, iscallback);
        }
        lblNaira.setText(General.toNaira());
        tbVocher.setText(sp.getSale().getPromoVoucher());
        sp.getSale().trackerAmountDetail.set(sp.getSale().trackerAmountDetail.get() + 1);
        lblTotal.textProperty().bind(sp.getSale().totalAmountDetailBinding);
        btnSale.setOnAction((ev) -> {
            // Example: a split of 1000 against an item total of 1000 passes; 900 against 1000
            // passes only for "Easy Buy" or the main hub.
            if (sp.getSale().totalAmountDetailBinding.get().equals(sp.getSale().totalAmountBinding.get())
                    || sp.getSale().getCreditDescription().equals("Easy Buy")
                    || sp.getSanta().company.getIsMainHub()) {
                // Accounts left at exactly 0 are removed from the sale's list before it is
                // completed.
                sp.getSale().getAccountDetailList().removeIf(p -> p.amountProperty().get() == 0.00);
                // The voucher is marked used only for SalesPane or SalesPaneB2B with a positive
                // voucher amount; every other case calls done(1) directly.
                if (this.sp.getSale() != null
                        && this.sp.getSale().getPromoVoucherAmt() > 0
                        && (this.sp instanceof SalesPane
                        || this.sp instanceof SalesPaneB2B)) {
                    this.sp.MarkVoucherUsed();
                }
                else {
                    this.sp.done(1);
                }
            }
            else {
                sp.getMainPage().showNotification(NotificationType.Error,
                        "Total amount must be equal to item(s) total\n You must select Payment type for all account with value",
                        (UIParent) sp);
            }
        });
        btnApplyCode.setOnAction((ev) -> {
            sp.ValidateVoucher(tbVocher.getText());
        });

        // Expands the first account pane when at least one account was loaded.
        if (!accordion.getPanes().isEmpty()) {
            accordion.setExpandedPane(accordion.getPanes().get(0));
        }
    }

    /**
     * Returns false as soon as any account with a positive amount has no account type; other
     * children, such as the account-number label, are skipped.
     */
    public boolean validatedTrueAcctype() {
        for (Node object : accordion.getPanes()) {
            for (Node child : ((VBox) (((TitledPane) object).getContent())).getChildren()) {
                if (!(child instanceof AccountDetailItemPane)) {
                    continue;
                }
                AccountDetail acc = ((AccountDetailItemPane) child).accountDetail;
                if (acc != null) {
                    if (acc.getAmount() > 0) {
                        if (acc.getAccType() == null || acc.getAccType().isEmpty()) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public void loadAccounts(AccountDetailDataList lst, boolean iscallback) {

        // With no list given, loads the accounts that are neither disabled nor deleted.
        if (lst == null) {
            lst = new AccountDetailDataList(sp.getSanta().da);
            lst.selectAll("Select * From AccountDetail where isDisable=? and isDeleted=?",
                    new ParameterValue[]{
                        new ParameterValue("isDisable", JDBCType.CHAR, false),
                        new ParameterValue("isDeleted", JDBCType.CHAR, false)});
        }

        // Sorted by position from highest to lowest, so positions 1, 3, 2 become 3, 2, 1 and the
        // highest one gets the total.
        Comparator<AccountDetail> comparator = Comparator.comparingInt(AccountDetail::getPosition);
        comparator = comparator.reversed();
        FXCollections.sort(lst.getOriginalList(), comparator);

        List<AccountDetail> lisAccounts = new ArrayList<>();
        lst.getOriginalList().forEach(ac -> {
            ac.setParentSale(sp.getSale());
            //inject the amount into which ever is first
            if (i == 0) {
                // On a callback with a voucher, the total is reduced by it: a total of 5000 with a
                // 1000 voucher gives 4000.
                if (iscallback && sp.getSale().getPromoVoucherAmt() > 0) {
                    ac.amountProperty().set(sp.getSale().getTotalAmount() - sp.getSale().getPromoVoucherAmt());
                }
                else {
                    ac.amountProperty().set(sp.getSale().getTotalAmount());
                }
            }
            // Panes use the account number as their id, so a second account with the same number
            // is added to the existing pane rather than getting a new one.
            if (accordion.getPanes().stream()
                    .filter((TitledPane pane) -> pane.getId().equals(ac.getAccNumber())).count() == 0) {
                Label lbl = new Label("Account Number:" + ac.getAccNumber());
                VBox vb = new VBox(lbl);
                vb.getChildren().add(new AccountDetailItemPane(ac));
                vb.setSpacing(5.);
                TitledPane Tpane = new TitledPane(ac.getAccName(), vb);
                Tpane.setId(ac.getAccNumber());
                accordion.getPanes().add(Tpane);

            }
            else {
                TitledPane Tpane = accordion.getPanes().stream()
                        .filter((TitledPane pane) -> pane.getId().equals(ac.getAccNumber())).findAny().orElse(null);
                ((VBox) Tpane.getContent()).getChildren().add(new AccountDetailItemPane(ac));
            }
            i++;
        });
        // The sale gets the same list object the item panes edit.
        sp.getSale().setAccountDetailList(lst.getOriginalList());
        // The voucher is shown and locked only on a callback that already has one; otherwise its
        // code, amount and the sale's minAmount are cleared.
        if (sp.getSale().getPromoVoucherAmt() > 0 && iscallback) {
            lblAmt.setText(General.toNaira() + General.formatDecimalToMoneyString(sp.getSale().getPromoVoucherAmt()));
            tbVocher.setDisable(true);
            btnApplyCode.setDisable(true);
        }
        else {
            sp.getSale().setPromoVoucher("");
            sp.getSale().setPromoVoucherAmt(0);
            sp.getSale().minAmount = 0;
        }
    }

}
