/*
 * Row showing one expense's description and amount in labels bound both ways to the item's
 * properties, so edits made in an Expense form show up here at once. ExpensesPane adds one row per
 * listed item and whenever a new expense is added.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Expenses;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;

public class ExpenseContainer extends UIControlBase{
    
    @FXML
    private Label namelab; 
    @FXML
    private Label amtlab; 
  
   private ExpensesPane up;
   private Santa s;
   private Expenses expense;
   @FXML private Button btnExpense;
  
    StringConverter<? extends Number> fconverter=new FloatStringConverter();
    StringConverter dconverter=new DoubleStringConverter();
    public ExpenseContainer(Expenses expense, ExpensesPane up,  Santa s) {

        this.up=up;
        this.s=s;
        this.expense=expense;
       
        this.namelab.textProperty().bindBidirectional(expense.descriptionProperty());
        this.amtlab.textProperty().bindBidirectional(expense.amountProperty(),dconverter);

       
        this.btnExpense.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            }
        });
    }

    /**
     * Opens an Expense form for this row's item and launches it into the main page.
     */
    private void createEditPane() throws Exception {
        new Expense(up, expense, true);
    }
    
}
