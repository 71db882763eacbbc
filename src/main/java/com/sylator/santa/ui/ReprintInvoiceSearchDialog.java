/*
 * Builds a sale-lookup request from the chosen store and one search criterion, and hands it to the
 * parent pane to load. The store combo is filled once in the constructor. Each menu item routes to
 * onAction with its own SearchParams value. onAction checks the inputs, builds a JSON object
 * holding the store code and the trimmed search text, and passes it to parent.loadSale. The dialog
 * keeps no result of its own.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.Store;
import com.sylator.santa.list.StoreDataList;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up a sale to reprint within a chosen store by invoice number, customer name, phone or
 * email. The match is loaded into the parent SalesReturnPane.
 */
public class ReprintInvoiceSearchDialog extends UIParent {

    @FXML private JFXComboBox<Store> cmbStore;
    @FXML private JFXTextField tbSearch;
    @FXML private SplitMenuButton split;
    @FXML private MenuItem menuInvoice;
    @FXML private MenuItem menuName;
    @FXML private MenuItem menuPhone;
    @FXML private MenuItem menuEmail;

    SalesReturnPane parent;
    
    public ReprintInvoiceSearchDialog(SalesReturnPane parent) {
        super("ReprintInvoiceSearchDialog.fxml", parent.santa);
        this.santa=parent.santa;
        this.parent=parent;
        title="Re-print Sale Invoice";
        
        // The list is filled by selectAll before getOriginalList is handed to the combo, so the
        // combo offers whatever stores that query loaded.
        StoreDataList stores = new StoreDataList(da);
        stores.selectAll(da);
        
        cmbStore.setItems(stores.getOriginalList());
        
        // The listener body is empty. onAction reads the current store selection itself each time
        // a search runs.
        cmbStore.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, 
                Object newValue) {
                
            }
        });
        
        // Each menu item picks which single criterion key is sent with the store id.
        menuInvoice.setOnAction(event -> onAction(SearchParams.INVOICE));
        menuName.setOnAction(event -> onAction(SearchParams.NAME));
        menuPhone.setOnAction(event -> onAction(SearchParams.PHONE));
        menuEmail.setOnAction(event -> onAction(SearchParams.EMAIL));
        
    }        
    
    /**
     * The search text is read when a menu item fires, not as the user types. For example, store
     * code "S1", text " 0712 " and PHONE give {"storeId":"S1","customerPhone":"0712"}.
     */
    private void onAction(SearchParams searchParams) {
        // A store and search text are both required. Whitespace-only text passes this check but is
        // sent trimmed as an empty value.
        if (tbSearch.getText().isEmpty() || cmbStore.getSelectionModel().getSelectedItem() == null) {
            parent.mainPage.showNotification(NotificationType.Information, "Please select store and fill the search box", this);
        } else {
            JSONObject json;
            try {
                json = new JSONObject();
                // Every request carries storeId plus exactly one criterion key.
                switch(searchParams) {
                    case INVOICE:
                        json.put("storeId", cmbStore.getSelectionModel().getSelectedItem().getCode())
                                .put("invoiceNumber", tbSearch.getText().trim());break;
                    case NAME:
                        json.put("storeId", cmbStore.getSelectionModel().getSelectedItem().getCode())
                                .put("customerName", tbSearch.getText().trim());break;
                    case PHONE:
                        json.put("storeId", cmbStore.getSelectionModel().getSelectedItem().getCode())
                                .put("customerPhone", tbSearch.getText().trim());break;
                    case EMAIL:
                        json.put("storeId", cmbStore.getSelectionModel().getSelectedItem().getCode())
                                .put("customerEmail", tbSearch.getText().trim());break;
                }
                // The request goes to loadSale with null as its second argument. What loadSale
                // does with the request decides what the user sees next.
                parent.loadSale(json, null);
            } catch (JSONException ex) {
                // A JSONException is only logged at SEVERE. loadSale is not called and the user
                // gets no notification.
                Logger.getLogger(ReprintInvoiceSearchDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
