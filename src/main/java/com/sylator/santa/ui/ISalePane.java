/*
 * Operations a sale screen exposes to its helpers: access to the current Sale, pending sale, cart
 * stock items, layout panes, MainPage and Santa, plus callbacks for selection changes, reset,
 * completion, voucher checks, customer search and showing messages.
 */
package com.sylator.santa.ui;

import com.sylator.santa.PendingSales;
import com.sylator.santa.Sale;
import com.sylator.santa.list.StockItemList;

import javafx.scene.control.Dialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public interface ISalePane {        
    Santa getSanta();
    Sale getSale();
    
    void setSale(Sale sale);

    HBox getHbSales();
    
    void saleSelectionChanged();    
    void resetSale();

    void showDialog(String message);
    
    Dialog getDialog();
    MainPage getMainPage();
    
    PendingSales getPendingSale();   
    
    StockItemList getCartStockItemList();
    void setCartStockItemList(StockItemList cartStockItemList);
    
    VBox getRepeatingVBAdded();
    
    void done(int result);
    
    void ValidateVoucher(String voucherCode);
    
    void MarkVoucherUsed();

    StackPane getStackPane();

    void searchCustomer(String customerName);
}
