/*
 * A form that either creates promo vouchers or edits the unused ones shown in the parent
 * PromoVoucher view's table. In edit mode it shows the unused count and the remark, both locked,
 * and Done rewrites dates, amount and minimum amount of every unused voucher in place. In create
 * mode Done builds the requested number of vouchers with random ten-digit codes and appends them.
 * Both paths and Cancel close parent.dialog, so the parent must hold the dialog showing this form.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;

public class PromoVoucherDialog extends UIParent {

    @FXML
    private JFXDatePicker from;
    @FXML
    private JFXDatePicker to;
    @FXML
    private JFXTextField tbVoucherCount, tbVoucherAmt, tbVoucherAmtMin;
    @FXML
    private JFXTextArea tAreaRemark;
    @FXML
    private JFXButton btnDone, btnCancel;

    PromoVoucher parent;

    public PromoVoucherDialog(PromoVoucher parent) {
        super("PromoVoucherDialog.fxml", parent.santa);

        santa = parent.santa;
        title = "Product";
        this.parent = parent;

        // Both dates default to today.
        from.setValue(LocalDate.now());
        to.setValue(LocalDate.now());

        if (parent.isEdit) {
            // Edit mode needs at least one row, since the remark is read from row 0.
            tbVoucherCount.setText(Long.toString(parent.table.getItems().stream().filter(x -> x.getIsUsed() == false).count()));
            tAreaRemark.setDisable(true);
            tbVoucherCount.setDisable(true);
            tAreaRemark.setText(parent.table.getItems().get(0).getRemark());
        }

        btnDone.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (parent.isEdit) {
                    parent.table.getItems().stream().filter(x -> x.getIsUsed() == false).forEach((val) -> {
                        val.setCreatedBy(santa.currentUser.getUserName());
                        // The window runs from 00:00 on the from date to 22:59 on the to date,
                        // both read as UTC; with the same day picked for both, a voucher is valid
                        // from midnight to 22:59 UTC that day.
                        LocalDateTime nextTime1 = from.getValue().atTime(0, 0);
                        Instant fromDate1 = nextTime1.toInstant(ZoneOffset.UTC);
                        LocalDateTime nextTimeTill1 = to.getValue().atTime(22, 59);
                        Instant validTill1 = nextTimeTill1.toInstant(ZoneOffset.UTC);
                        val.setValidFrom(Date.from(fromDate1));
                        val.setValidTill(Date.from(validTill1));
                        // Blank or non-numeric text makes Double.valueOf throw, so the handler
                        // stops before closing the dialog, and vouchers already updated keep their
                        // changes.
                        val.setPromoVoucherAmt(Double.valueOf(tbVoucherAmt.getText()));
                        val.setMinAmt(Double.valueOf(tbVoucherAmtMin.getText()));
                    });
                } else {
                    // A zero or negative count adds nothing, but the dialog still closes.
                    int count = Integer.valueOf(tbVoucherCount.getText());
                    int total = parent.table.getItems().size();
                    ObservableList<com.sylator.santa.PromoVoucher> list = FXCollections.observableArrayList();
                    for (int i = 0; i < count; i++) {
                        com.sylator.santa.PromoVoucher voucher = new com.sylator.santa.PromoVoucher();
                        voucher.setCode(generateVoucher(10));
                        voucher.setCreatedBy(santa.currentUser.getUserName());
                        voucher.setIsUsed(false);
                        voucher.setRemark(tAreaRemark.getText());

                        LocalDateTime nextTime = from.getValue().atTime(0, 0);
                        Instant fromDate = nextTime.toInstant(ZoneOffset.UTC);
                        LocalDateTime nextTimeTill = to.getValue().atTime(22, 59);
                        Instant validTill = nextTimeTill.toInstant(ZoneOffset.UTC);

                        voucher.setValidFrom(Date.from(fromDate));
                        voucher.setValidTill(Date.from(validTill));
                        voucher.setStatus("Pending");
                        // Serial numbers continue from the current row count: with 5 rows and a
                        // count of 3, the new vouchers get "6", "7" and "8".
                        voucher.setSn(String.valueOf(total + 1 + i));
                        voucher.setPromoVoucherAmt(Double.valueOf(tbVoucherAmt.getText()));
                        voucher.setMinAmt(Double.valueOf(tbVoucherAmtMin.getText()));
                        list.add(voucher);
                    }
                    // The new vouchers are collected first and added in one call, so the table
                    // sees a single change.
                    parent.table.getItems().addAll(list);
                    parent.table.refresh();
                }
                parent.dialog.close();
            }
        });

        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parent.dialog.close();
            }
        });

    }

    // Random numeric voucher code of the given length
    String generateVoucher(int length) {
        // Each position is one of ten digits chosen uniformly by SecureRandom; a length of 0
        // returns an empty string.
        String characters = "1234567890";
        StringBuilder result = new StringBuilder();
        while (length > 0) {
            SecureRandom rand = new SecureRandom();
            result.append(characters.charAt(rand.nextInt(characters.length())));
            length--;
        }
        return result.toString();
    }
}
