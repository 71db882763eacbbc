/*
 * Income screen that lists income records dated between two pickers, shows their bound total,
 * opens the Income form for new records and saves pending changes. One long-lived income object
 * owns the item list: search refills it, Income forms append to it, and done writes it through
 * update. Leaving the screen goes through completeControl, which asks for confirmation. Yes then
 * saves before returning to the menu, and no returns without saving.
 */
package com.sylator.santa.ui;

import com.sylator.santa.core.ObjectState;

import java.sql.Date;
import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class IncomePane extends UIParent {

    @FXML
    private Button addNewUnitbut;

    @FXML
    private DatePicker dpFrom;

    @FXML
    private DatePicker dpTo;
    
    @FXML
    private Button btnSearch;

    @FXML
    private Button donebut;

    @FXML
    public VBox expenseVbrep;
    
    @FXML
    private Label lblTotal;
    
    /**
     * The most recently opened Income form.
     */
    Income cu;

    /**
     * Holds the item list shown in expenseVbrep and the totalAmountBinding behind lblTotal.
     */
    com.sylator.santa.Income income = null;

    public IncomePane(Santa app) throws Exception {
        super("IncomePane.fxml", app);
        title = "Income Page";
        // Both pickers start on today's date, so the first search covers a single day.
        dpFrom.setValue(LocalDate.now());
        dpTo.setValue(LocalDate.now());
        
        income = new com.sylator.santa.Income(da);
        
        addNewUnitbut.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                try {
                    createUnit();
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
        
        btnSearch.setOnAction(event-> search());
        
        lblTotal.textProperty().bind(income.totalAmountBinding);

    }
    
    /**
     * Queries through a separate Income object, then clears and refills the existing list instead
     * of replacing it, so lblTotal stays bound to the same income. The row box is rebuilt with one
     * IncomeContainer per result. Both pickers must hold a date, because java.sql.Date.valueOf
     * needs a non-null LocalDate.
     */
    private void search(){
        com.sylator.santa.Income inc = new com.sylator.santa.Income(da);
        income.getIncomeItemsList().getOriginalList().clear();
                income.getIncomeItemsList().getOriginalList().addAll(inc.search(java.sql.Date.valueOf(dpFrom.getValue()), java.sql.Date.valueOf(dpTo.getValue()), da));
                expenseVbrep.getChildren().clear();                 
                
                for (com.sylator.santa.Income unit : income.getIncomeItemsList().getOriginalList()) {
                    expenseVbrep.getChildren().add(new IncomeContainer(unit, this, santa));          }
            
    }
    
    
    /**
     * A new record starts with the current user's company and user, and the company's current day
     * as its date. The form is created with launch false and placed in the centre here.
     */
    public void createUnit() throws Exception {
        com.sylator.santa.Income unit = new com.sylator.santa.Income(da);
        unit.setParentCompany(mainPage.currentUser.getParentCompany());
        unit.dateProperty().set(java.sql.Date.valueOf(mainPage.currentUser.getParentCompany().getCurrentDay()));
        unit.setParentUser(mainPage.currentUser);
        
        cu = new Income(this, unit, false);
        mainPage.hbCenter.setContent(cu);
        mainPage.hbBottom.setVisible(true);
    }
    private boolean done() {
        // Saves only when some item is New or Changed. Otherwise nothing is written and no
        // notification appears. Returns false only when the save failed.
        if (validateControl() && needToSave ){
            try {
                income.getIncomeItemsList().update();
                mainPage.showNotification(NotificationType.Success, "Operation Successful", this);
            } catch (Exception ex) {
                mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
                return false;
            }                   
        }
        
        return true;
    }
    
    @Override
    void closeNotification() {
        mainPage.closeNotification();
    }
    @Override
    boolean validateControl() {
        errorMessage = "";
        needToSave = false;        
        // The scan stops at the first New or Changed item. A list with none leaves needToSave
        // false, so done writes nothing; this method never reports an error.
        for (com.sylator.santa.Income sa : income.getIncomeItemsList().getOriginalList()) {
            if (sa.getState() == ObjectState.Changed || sa.getState() == ObjectState.New){
                needToSave = true;
                break;
            }                
        }        
        return true;
    }

    @Override
    void yes() {
       // A failed save leaves the screen as it is, with the error shown by done().
       try {
                if (!done()) return;
                mainPage.isToMenu = true;
                closeNotification();
                mainPage.hbCenter.setContent(mainPage.menuControl);
                mainPage.hbBottom.setVisible(false);
            } catch (Exception ex) {
                mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
            } 
        
    }

    @Override
    void no() {
       mainPage.isToMenu = true;
                closeNotification();
                mainPage.hbCenter.setContent(mainPage.menuControl);
                mainPage.hbBottom.setVisible(false);
        
    }

    @Override
    void completeControl() {
        // isToMenu is cleared before asking; yes and no both set it back to true.
        mainPage.isToMenu = false; 
        mainPage.showNotification(NotificationType.Warning, "Do you want to save change(s)",this);
    }

}
