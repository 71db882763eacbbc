/*
 * Holds an observable list of Sale objects, created empty and returned directly for callers to
 * fill and watch.
 */
package com.sylator.santa;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PendingSales {

    private ObservableList<Sale> sales;

    public PendingSales() {
        sales = FXCollections.observableArrayList();
        
    }

    public ObservableList<Sale> getSales() {
        return sales;
    }

}
