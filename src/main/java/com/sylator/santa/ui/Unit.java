/*
 * Edits one unit of measure through the Unit.fxml form, whose name and quantity fields are two-way
 * bound to a com.sylator.santa.Unit model, so typing changes the model directly. The constructor
 * loads the form and binds it, and when lanch is true it places itself in the main page centre.
 * Add and completeControl both append a valid unit that is not yet listed to the owning UnitPane's
 * list and rows. Add then calls UnitPane.createUnit to swap in a blank form, and Cancel returns to
 * the UnitPane.
 */
package com.sylator.santa.ui;

import com.sylator.santa.core.DataAccess;

import java.io.IOException;
import java.sql.Connection;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;
import javafx.util.converter.FloatStringConverter;

import org.dbunit.database.DatabaseConnection;

/**
 * FXML Controller class
 */
public class Unit extends UIParent {

    /**
     * Static, so every form overwrites in its constructor the one value that all instances share.
     */
    public static DataAccess da;
    private static Connection con;
    @SuppressWarnings("unused")
	private static DatabaseConnection dc;

    @FXML
    private Button btnAddNew;
    @FXML
    private Button cancelbutton;
    @FXML
    private TextField nametxt;
    @FXML
    private TextField qtytxt;
    private UnitPane unitPane;

    com.sylator.santa.Unit unit = null;
    /**
     * Converts quantity text to a float and back; the wildcard type is cast to
     * StringConverter<Number> where it is bound.
     */
    StringConverter<? extends Number> fconverter = new FloatStringConverter();
    String errorMsg;

    /**
     * Initializes the controller class.
     *
     * @param unitPane
     * @param unit
     * @param lanch
     */
    public Unit(final UnitPane unitPane, com.sylator.santa.Unit unit, boolean lanch) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("Unit.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // load must run before the bindings below, because it injects the @FXML fields they
            // use.
            fxmlLoader.load();
            this.santa = unitPane.santa;
            this.unitPane = unitPane;
            da = this.unitPane.santa.da;
            // cancel puts mainParent back into the centre, so the form returns to its unit list.
            this.mainParent = this.unitPane;
            this.unit = unit;
           
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        hasParent = true;
        nametxt.textProperty().bindBidirectional(unit.nameProperty());
        qtytxt.textProperty().bindBidirectional(unit.quantityProperty(),(StringConverter<Number>) fconverter);
        cancelbutton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                cancel();
            }
        });
        btnAddNew.setOnAction(e -> addNewUnit());
        // UnitPane.createUnit passes false and places the form itself, while UnitContainer passes
        // true.
        if (lanch) {

            unitPane.mainPage.hbCenter.setContent(this);
            unitPane.mainPage.hbBottom.setVisible(true);
        }

    }

    private void cancel() {
        unitPane.mainPage.hbCenter.setContent(mainParent);
        unitPane.mainPage.closeNotification();
    }

    private void addNewUnit() {
        // Adds only when the quantity is non-zero, the name is non-empty and the unit is not yet
        // listed. isEdit marks a listed unit, so pressing Add again for an added unit does
        // nothing. Otherwise an error shows only when validateControl finds one.
        if (unit.quantityProperty().get() !=0 && unit.nameProperty().get() !=null && !unit.nameProperty().get().equals("") && !unit.isEdit){
            unit.isEdit = true;
            unitPane.unitDataList.getOriginalList().add(unit);
             unitPane.unitVbrep.getChildren().add(new UnitContainer(unit,unitPane, santa));
             try {
                 // Opens a fresh blank form so several units can be entered one after another.
                 unitPane.createUnit();
             } catch (Exception ex) {
             	unitPane.mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
             }
            
        }
        else if (!validateControl()){
        	unitPane.mainPage.showNotification(NotificationType.Error, errorMsg, this);
        }
            
    }
    private void done() {
        if (unit.quantityProperty().get() !=0 && unit.nameProperty().get() !=null && !unit.nameProperty().get().equals("") && !unit.isEdit){
            unit.isEdit = true;
            unitPane.unitDataList.getOriginalList().add(unit);
             unitPane.unitVbrep.getChildren().add(new UnitContainer(unit,unitPane, santa));
            
        }
        else if (!validateControl()){
        	unitPane.mainPage.showNotification(NotificationType.Error, errorMsg, this);
        }
            
    }

    @Override
	boolean validateControl() {
		errorMsg = "";
		if (nametxt.getText() == null || nametxt.getText().trim().isEmpty()) {
			errorMsg += "Quantity description must not be empty\n";
		}
		// "0.0" is how the float converter prints a zero quantity, so zero counts as empty;
		// messages accumulate, one line each.
		if (qtytxt.getText() == null || qtytxt.getText().trim().isEmpty()|| qtytxt.getText().equals("0.0")) {
			errorMsg += "Quantity must not be empty";
		}
		if (errorMsg.equals("")) {
			return true;
		}
		return false;
	}

	@Override
	void completeControl() {
		done();
	}
}
