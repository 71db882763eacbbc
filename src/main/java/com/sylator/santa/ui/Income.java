/*
 * Form for entering one income record, with the description and amount fields bound both ways to
 * the record's properties, so typing updates the record directly. Add New validates the record,
 * appends it to the owning IncomePane's list and row box, then opens a fresh blank form.
 * Completion through completeControl does the same without opening a new form. Records are only
 * held in the pane's list here; IncomePane writes them when it saves.
 */
package com.sylator.santa.ui;

import com.sylator.santa.core.DataAccess;

import java.sql.Connection;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;

import org.dbunit.database.DatabaseConnection;

public class Income extends UIParent {

    public static DataAccess da;
    private static Connection con;
    private static DatabaseConnection dc;

    @FXML
    private Button cancelbutton;
    @FXML
    private Button btnAddNew;
    @FXML
    private TextField desTxt;
    @FXML
    private TextField amtTxt;
    
    private IncomePane incomePane;
    private com.sylator.santa.Income income = null;
    StringConverter dconverter = new DoubleStringConverter();

    /**
     * When launch is true, the form puts itself in the main page's centre area and shows the
     * bottom bar. IncomePane.createUnit passes false and places the form itself.
     */
    public Income(IncomePane incomePane, com.sylator.santa.Income income, boolean launch) throws Exception {
        super("Income.fxml", incomePane.santa);
        this.incomePane = incomePane;
        this.mainParent = incomePane;
        this.income = income;
        this.hasParent = true;

        desTxt.textProperty().bindBidirectional(income.descriptionProperty());
        amtTxt.textProperty().bindBidirectional(income.amountProperty(), dconverter);

        cancelbutton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                cancel();
            }
        });

        btnAddNew.setOnAction(event -> addNewIncome());

        if (launch) {
            incomePane.mainPage.hbCenter.setContent(this);
            incomePane.mainPage.hbBottom.setVisible(true);
        }

        // The filters work together: typing into an empty amount gives "0.0" and drops the key,
        // and after that only digits and '.' pass, up to 10 characters.
        amtTxt.addEventFilter(KeyEvent.KEY_TYPED, General.vaalidateTextBoxInput());
        amtTxt.addEventFilter(KeyEvent.KEY_TYPED, General.numeric_Validation(10));
    }

    private void addNewIncome() {
        // isEdit is set on the first add, so a record already in the list is never added a second
        // time.
        if (validateControl() && needToSave && !income.isEdit) {
            income.isEdit = true;
            incomePane.income.getIncomeItemsList().getOriginalList().add(income);
            incomePane.expenseVbrep.getChildren().add(new IncomeContainer(income, incomePane, santa));
            try {
                // Opens a new blank form for the next entry; a failure is shown as an error on the
                // pane.
                incomePane.createUnit();
            } catch (Exception ex) {
                incomePane.mainPage.showNotification(NotificationType.Error, ex.getMessage(), incomePane);
            }

        } else {
            incomePane.mainPage.showNotification(NotificationType.Error, errorMessage, this);

        }
    }

    private void done() {
        if (validateControl() && needToSave && !income.isEdit) {
            income.isEdit = true;
            incomePane.income.getIncomeItemsList().getOriginalList().add(income);
            incomePane.expenseVbrep.getChildren().add(new IncomeContainer(income, incomePane, santa));
        } else {
            incomePane.mainPage.showNotification(NotificationType.Error, errorMessage, this);
        }
    }

    private void cancel() {
        incomePane.mainPage.hbCenter.setContent(mainParent);
    }

    @Override
    boolean validateControl() {
        errorMessage = "";
        needToSave = false;
        // Saving needs a non-blank description and an amount above zero. Empty or non-numeric
        // amount text is treated as zero.
        double amt;
        try { amt = Double.valueOf(amtTxt.getText()); } catch (NumberFormatException | NullPointerException ex) { amt = 0; }
        if (desTxt.getText() != null && !desTxt.getText().trim().isEmpty() && amt > 0.0) {
            needToSave = true;
        }

        if (desTxt.getText() == null || desTxt.getText().trim().isEmpty()) {
            errorMessage += "Income description must not be empty\n";
        }

        // Negative or unreadable amounts also get this message, so "-5" and "abc" both yield
        // "Income amount must not be zero".
        if ((amt == 0.0) || amt < 0.0) {
            errorMessage += "Income amount must not be zero";
        }
        if (errorMessage.equals("")) {
            return true;

        }
        return false;
    }

    @Override
    void completeControl() {
        done();
    }

}
