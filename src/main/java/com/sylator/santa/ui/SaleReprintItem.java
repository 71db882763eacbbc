/*
 * Fills one reprint row from a Sale, with invoice number, customer name, phone and a date as
 * day-month-year with hyphens, and removes the header box when showHeader is false. The print
 * button sends that sale to the return pane's printInvoice.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.Sale;

import java.text.SimpleDateFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class SaleReprintItem extends UIControlBase{

    @FXML
    private HBox hbTitle;
    @FXML
    private Label lblInvoceNo;
    @FXML
    private Label lblDate;
    @FXML
    private Label lblName;
    @FXML
    private Label lblPhone;
    @FXML
    private JFXButton btnPrint;

    public SaleReprintItem(Sale sale, boolean showHeader, SalesReturnPane sp) {
        if (!showHeader) 
            getChildren().remove(hbTitle);
         
        
        lblInvoceNo.setText(sale.getHdInvoiceNo());
        lblName.setText(sale.getCustomerName());
        lblDate.setText(new SimpleDateFormat("dd-MM-yyyy").format(sale.getNewDate()));
        lblPhone.setText(sale.getCustomerPhoneNumber());
        btnPrint.setOnAction(event -> sp.printInvoice(sale));
    }
    
}
