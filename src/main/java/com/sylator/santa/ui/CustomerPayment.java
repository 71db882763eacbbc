/*
 * A button labelled with a customer's name that, when clicked, loads that customer's unpaid sales
 * into the customer payment pane. The click handler fills the pane's debt table and balance field
 * and leaves the pane's customer and sale list pointing at this customer's data.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Sale;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.SaleList;

import java.sql.JDBCType;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;

public class CustomerPayment extends UIControlBase {
    
    @FXML
    private Button custButton;
    private CustomerPaymentPane customerPaymentPane;
    public SaleList saleList;
    public com.sylator.santa.Customer customer;
    /**
     * Static, so the data access set by the most recently constructed instance is shared by all
     * instances.
     */
    private static DataAccess da;

    
    public CustomerPayment(com.sylator.santa.Customer customer,  CustomerPaymentPane customerPaymentPane) throws Exception {
        da = customerPaymentPane.santa.da;
        saleList = new SaleList(da);
        this.customer=customer;
        this.customerPaymentPane = customerPaymentPane;
        custButton.textProperty().bind(customer.nameProperty());
        custButton.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                showDetails(); 
            }
        });
 
    } 
    
    private void showDetails(){
        customerPaymentPane.customer = customer;
        customerPaymentPane.saleList = saleList;
        customerPaymentPane.debtTable.setItems(null);
        float balance = 0;
        ParameterValue[] param = {
            new ParameterValue("customername", JDBCType.VARCHAR, customer.getName())
        };
        
        // Sales are matched by customer name, and only those with a positive balance and returnAll
        // not equal to 1 are loaded.
        customerPaymentPane.saleList=Sale.search("Select * from Sale where CustomerName = ? and balance > 0 and returnAll<>1",param,da);
            customerPaymentPane.debtTable.setItems(customerPaymentPane.saleList.getOriginalList());
           balance = 0;
            // The shown balance is the plain sum of the loaded sales' balances: 120.5 and 79.5
            // give 200.0.
            for(Sale sale: customerPaymentPane.saleList.getOriginalList()){
                balance += sale.getBalance();
           }
           customerPaymentPane.balancetxtfield.setText(String.valueOf(balance));
    } 

   

}
