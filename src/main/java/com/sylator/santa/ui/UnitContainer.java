/*
 * Shows one unit as a row whose name and quantity labels are two-way bound to the unit model, so
 * edits made in the Unit form appear here at once. Its button opens that Unit form in the main
 * page for every unit except Pieces, and any failure is logged.
 */
package com.sylator.santa.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;

/**
 * FXML Controller class
 */
public class UnitContainer extends UIControlBase {

	@FXML
	private Label namelab;
	@FXML
	private Label qtylab;
	@FXML
	private Button btnUnit;

	private UnitPane up;
	private Santa s;
	private com.sylator.santa.Unit unit;
	StringConverter<? extends Number> fconverter = new FloatStringConverter();
	StringConverter<? extends Number> dconverter = new DoubleStringConverter();

	/**
	 * Initializes the controller class.
	 *
	 * @param unit
	 * @param up
	 * @param s
	 */
	public UnitContainer(com.sylator.santa.Unit unit, UnitPane up, Santa s) {
		this.up = up;
		this.s = s;
		this.unit = unit;
		namelab.textProperty().bindBidirectional(unit.nameProperty());
		qtylab.textProperty().bindBidirectional(unit.quantityProperty(), (StringConverter<Number>) fconverter);
		btnUnit.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if (unit != null) {
					try {
						// the "Pieces" unit cannot be edited
						if (!unit.getName().equals("Pieces"))
							createEditPane();
					} catch (Exception ex) {
						Logger.getLogger(UnitContainer.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}
		});

	}

	private void createEditPane() throws Exception {
		// The Unit constructor, given lanch true, puts itself into the main page centre, so no
		// reference is kept here.
		new Unit(this.up, unit, true);
	}
}
