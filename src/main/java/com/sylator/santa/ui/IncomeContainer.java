/*
 * One list row for an income record. Its labels are bound to the record's description and amount,
 * so edits made in the Income form show in the row at once.
 */
package com.sylator.santa.ui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;

public class IncomeContainer extends UIControlBase {

    @FXML
    private Label namelab;
    @FXML
    private Label amtlab;
    @FXML
    private Button btnIncome;
    private IncomePane up;
    private Santa s;
    private com.sylator.santa.Income income;
    StringConverter<? extends Number> fconverter = new FloatStringConverter();
	StringConverter dconverter = new DoubleStringConverter();

    public IncomeContainer(com.sylator.santa.Income income, IncomePane up, Santa s) {
        this.up = up;
        this.s = s;
        this.income = income;

        namelab.textProperty().bindBidirectional(income.descriptionProperty());
        // The plain DoubleStringConverter shows the amount without grouping, so 1500 appears as
        // "1500.0" rather than in the money format used by the form converters.
        amtlab.textProperty().bindBidirectional(income.amountProperty(), dconverter);

        btnIncome.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            }
        });
    }

    private void createEditPane() throws Exception {
		new Income(up, income, true) ;
    }

}
