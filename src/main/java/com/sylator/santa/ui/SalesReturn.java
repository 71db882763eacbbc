/*
 * Shows one sale for return: its invoice number and sale id, one numbered SalesReturnLine per
 * item, a comment box bound to the sale's return comment, and a button that hands the sale to the
 * parent SalesReturnPane. Ticking the all box sets each line's quantity to return to the full
 * quantity sold.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.sylator.santa.Sale;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

public class SalesReturn extends UIControlBase {

    @FXML
    private JFXButton btnReturn;

    @FXML
    private JFXCheckBox chkAll;
    @FXML
    private TextArea tbComment;
    @FXML
    private Label lblInvoiceNo;
    @FXML
    private Label lblSaleId;
    @FXML
    private VBox vbItems;

    public SalesReturn(Sale sale, UIParent uIParent) {
        lblInvoiceNo.setText(Integer.toString(sale.getInvoiceNumber()));
        lblSaleId.setText(sale.getSaleId());

        // A blank comment stops the return with a warning; uIParent must be a SalesReturnPane for
        // both branches.
        btnReturn.setOnAction(eh -> {
            if (tbComment.getText().isEmpty()) {
                ((SalesReturnPane) uIParent).mainPage.
                        showNotification(NotificationType.Warning, "Please return supply comment", uIParent);
                return;
            }
            ((SalesReturnPane) uIParent).returnSale(sale);
        });

        chkAll.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    sale.getSaleItemsList().forEach(action -> action.setQtyToreturnQty(action.getQuantity()));
                }
            }
        });

        // Selecting fires the listener once, so every line starts at its full quantity; the box is
        // then locked.
        chkAll.setSelected(true);
        chkAll.setDisable(true);
        tbComment.textProperty().bindBidirectional(sale.returnCommentProperty());
        setLines(sale.getSaleItemsList());
    }

    /**
     * Rebuilds the list; each line gets its zero-based index, shown as a 1-based serial number.
     */
    void setLines(ObservableList<com.sylator.santa.SaleItem> lines) {
        vbItems.getChildren().clear();
        for (int i = 0; i < lines.size(); i++) {
            SalesReturnLine saleReturnLine = new SalesReturnLine(lines.get(i), i);
            vbItems.getChildren().add(saleReturnLine);
        }
    }
}
