/*
 * Screen that lists expenses between two dates and saves changes to them. The expense field holds
 * the item list behind the rows and the total binding behind lblTotal. Search refills that list
 * and adds an ExpenseContainer per item; add-new opens an Expense form that appends to it. done
 * saves through the list's update when validateControl finds a New or Changed item, and yes saves
 * then returns to the menu only if saving did not fail.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Expenses;
import com.sylator.santa.core.ObjectState;

import java.sql.Connection;
import java.sql.Date;
import java.time.LocalDate;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.dbunit.database.DatabaseConnection;

public class ExpensesPane extends UIParent {
    
    private static Connection con;
    private static DatabaseConnection dc;
    
    @FXML // fx:id="dpFrom"
    private DatePicker dpFrom;

    @FXML // fx:id="lblTotal"
    public Label lblTotal;

    @FXML // fx:id="dpTo"
    private DatePicker dpTo;

    @FXML // fx:id="btnSearch"
    private Button btnSearch;

    @FXML // fx:id="addNewUnitbut"
    private Button addNewUnitbut;

    @FXML //fx:id="donebut"
    private Button donebut;
    
    @FXML //fx:id="expenseVbrep" 
    public VBox expenseVbrep; 
    
    /**
     * Not one expense but the holder of the item list and totalAmountBinding the screen works on.
     */
    Expenses expense=null;
    Expense  cu=null;
    
   
    @FXML
    private Button btnDel;
  
    public ExpensesPane (Santa app) throws Exception{    
        super("ExpensesPane.fxml",app);    
        expense=new Expenses(da);
        
        title="Expense Page";
        // Both pickers default to today, so a first search covers the current day only.
        dpFrom.setValue(LocalDate.now());
        dpTo.setValue(LocalDate.now());

        btnSearch.setOnAction(event-> {
            search();
        });
        
        addNewUnitbut.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
           try {
               createExpense();
               
           } catch (Exception ex) {
               Logger.getLogger(UnitPane.class.getName()).log(Level.SEVERE, null, ex);
           }
            }
        });
        donebut.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                done();
            }
        });    
        
        // Once bound, lblTotal's text follows the binding; setting it directly throws in JavaFX.
        this.lblTotal.textProperty().bind(expense.totalAmountBinding);

    }
  
    private void delete() {
      try {
       // Marks every listed item Removed so the following update deletes them; a failure is only
       // logged.
       expense.getExpenseItemsList().getOriginalList().forEach(new Consumer<Expenses>(){
                @Override
                public void accept(Expenses t) {
                    t.setState(ObjectState.Removed);
                }
            });
      expense.getExpenseItemsList().update();
        } catch (Exception ex) {
            Logger.getLogger(ExpensesPane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void search() {
        Expenses finder=new Expenses(da);
        // The list is cleared and refilled in place with the items dated between the two picker
        // values.
        expense.getExpenseItemsList().getOriginalList().clear();
        expense.getExpenseItemsList().getOriginalList().addAll(finder.search(Date.valueOf(dpFrom.getValue()), Date.valueOf(dpTo.getValue()), da));
       expenseVbrep.getChildren().clear();
        double Total=0;
        for(Expenses unit : expense.getExpenseItemsList().getOriginalList()){
          // isEdit set here stops an Expense form opened for a loaded item from adding it to the
          // list again.
          unit.isEdit=true;
          unit.tracker.set(unit.tracker.get()+1);
          expenseVbrep.getChildren().add(new ExpenseContainer(unit, this, santa));
          
         }  
    }
    
    /**
     * The new item takes the current user's company, that company's current day as its date, and
     * the user; the form is built with launch false because this method places it itself.
     */
    public void createExpense() throws Exception {
        Expenses expenses =new Expenses(da);
        expenses.setParentCompany(mainPage.currentUser.getParentCompany());
        expenses.dateProperty().set(Date.valueOf(mainPage.currentUser.getParentCompany().getCurrentDay()));
        expenses.setParentUser(mainPage.currentUser);
        cu =new Expense(this, expenses, false);
        
        mainPage.hbCenter.setContent(cu);
        mainPage.hbBottom.setVisible(true);
    }
      
    private boolean done(){
       // With no New or Changed item nothing is saved and true is returned, so yes still moves to
       // the menu.
       if(validateControl() && this.needToSave){
           try {
           expense.getExpenseItemsList().update();
           mainPage.showNotification(NotificationType.Success, "Operation Successful",this);
          } catch (Exception ex) {
             mainPage.showNotification(NotificationType.Error, ex.getMessage(),this);
             return false;
          }
               
       }
       return true;
    }
    
    @Override
    void closeNotification() {
        mainPage.closeNotification();
    }
    
    /**
     * Never reports an error; it only sets needToSave, stopping at the first New or Changed item.
     */
    @Override
    boolean validateControl(){
        errorMessage="";
        needToSave=false;
        for (Expenses sa : expense.getExpenseItemsList().getOriginalList()) {
            if ((( sa.getState() == ObjectState.Changed || sa.getState() == ObjectState.New))){
                needToSave = true;
                break;
            }
        }
               
        return true;
    }

    /**
     * done shows its own errors and does not throw. The menu is shown only when saving did not fail.
     */
    @Override
    void yes() {
       try {
           if(!done())return;
           
           mainPage.isToMenu=true;
                closeNotification();
                mainPage.hbCenter.setContent(mainPage.menuControl);
                mainPage.hbBottom.setVisible(false);
       } catch (Exception ex) {
           mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
       }
    }

    @Override
    void no() {
        mainPage.isToMenu=true;
        closeNotification();
        mainPage.hbCenter.setContent(mainPage.menuControl);
        mainPage.hbBottom.setVisible(false);
    }
    
    @Override
    void completeControl() {
       mainPage.isToMenu=false;
       mainPage.showNotification(NotificationType.Warning, "Do you want to save change(s)",this);
    }
}
