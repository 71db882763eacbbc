/*
 * Form for editing one Expenses item, with its description and amount fields bound both ways to
 * the item's properties so typing writes straight into it. With launch true it shows itself in the
 * main page's centre; otherwise the caller places it, as ExpensesPane.createExpense does. Adding
 * validates, appends the item to the parent pane's list together with an ExpenseContainer row, and
 * marks it isEdit so it is not added twice.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Expenses;
import com.sylator.santa.core.DataAccess;

import java.sql.Connection;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;

import org.dbunit.database.DatabaseConnection;

public class Expense extends UIParent{

    public static  DataAccess da;
    private static Connection con;
    private static DatabaseConnection dc;
    
    @FXML
    private Button btnAddNew;
    @FXML
    private Button cancelbutton;
    @FXML
    private TextArea desTxt;
    @FXML
    private TextField amtTxt;
    private ExpensesPane  expensesPane;
 
    private Expenses expenses =null;
    /**
     * Converts between the amount text and the Double value for the bidirectional binding.
     */
    StringConverter dconverter=new DoubleStringConverter();
    
    
    public Expense (ExpensesPane up,  Expenses expenses, boolean launch) throws Exception{
        super ("Expense.fxml",up.santa);
        expensesPane=up;
        this.expenses=expenses; 
        // cancel returns to this parent pane.
        mainParent=up;
        hasParent=true;
        desTxt.textProperty().bindBidirectional(expenses.descriptionProperty());
         amtTxt.textProperty().bindBidirectional(expenses.amountProperty(),dconverter );

        cancelbutton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                cancel();
            }
        });
        btnAddNew.setOnAction((event) -> {
            addNewExpense();
        });
        
        if(launch){
            up.mainPage.hbCenter.setContent(this);
            up.mainPage.hbBottom.setVisible(true);
        }
    }
  
    private void addNewExpense() {
       
        // isEdit blocks a second add of the same item, including items loaded by
        // ExpensesPane.search, which sets it.
        if(validateControl()&& needToSave && !expenses.isEdit){
            expenses.isEdit=true;
            expensesPane.expense.getExpenseItemsList().getOriginalList().add(expenses);
            expensesPane.expenseVbrep.getChildren().add(new ExpenseContainer(expenses, expensesPane, santa));
            
           try {
               // Replaces this form with a fresh blank one so another expense can be entered
               // straight away.
               expensesPane.createExpense();
            
           } catch (Exception ex) {
              expensesPane.mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
           }
            
        }
        else expensesPane.mainPage.showNotification(NotificationType.Error, errorMessage, expensesPane);
       
    }
    
    private void cancel () {
        // Edits already pushed into the item through the bindings stay in it; leaving the form
        // does not undo them.
        expensesPane.mainPage.hbCenter.setContent(mainParent);
    }

    /**
     * Same add as addNewExpense, but stays on this form instead of opening a new one.
     */
    private void done(){
        if(validateControl()&& needToSave && !expenses.isEdit){
        expenses.isEdit=true;
        expensesPane.expense.getExpenseItemsList().getOriginalList().add(expenses);
        expensesPane.expenseVbrep.getChildren().add(new ExpenseContainer(expenses, expensesPane, santa));
   
        }
        else expensesPane.mainPage.showNotification(NotificationType.Error, errorMessage, this);
    }
    
    /**
     * needToSave is true exactly when no error is found: the description is non-blank and the
     * amount is above zero. Empty or non-numeric amount text is treated as zero.
     */
    @Override
    boolean validateControl() {
        errorMessage="";
        needToSave=false;
        double amt;
        try { amt = Double.valueOf(amtTxt.getText()); } catch (NumberFormatException | NullPointerException ex) { amt = 0; }
        if((desTxt.getText()!=null && !desTxt.getText().trim().isEmpty())&& amt> 0) needToSave=true;
        if (desTxt.getText()==null || desTxt.getText().trim().isEmpty())errorMessage+="Expense description must not be empty\n";
        // An amount of -3 adds the same message as 0.
        if (amt==0 || amt<0)errorMessage+="Expense amount must not be zero";
      
        if(errorMessage.equals(""))return true;
 
        else return false;
    }

    @Override
    void completeControl() {
       done();
    }
    
}
