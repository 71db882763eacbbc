/*
 * Lists units loaded from the database as UnitContainer rows and coordinates adding and saving
 * them. createUnit shows a blank Unit form, which appends accepted units to unitDataList and
 * unitVbrep, and the done button saves the whole list. validateControl flags needToSave when any
 * unit is New or Changed. completeControl asks through a warning whether to save; yes saves before
 * going to the menu, and no goes straight there.
 */
package com.sylator.santa.ui;

import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.list.UnitDataList;

import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import org.dbunit.database.DatabaseConnection;

/**
 * FXML Controller class
 */
public class UnitPane extends UIParent {

	public static DataAccess da;
	private static Connection con;
	@SuppressWarnings("unused")
	private static DatabaseConnection dc;

	@FXML
	private Button addNewUnitbut;
	@FXML
	private Button donebut;
	@FXML
	public VBox unitVbrep;
	/**
	 * Shared with the Unit forms, which add new units to its original list before it is saved.
	 */
	public UnitDataList unitDataList;

	MainPage mainPage;

	Unit cu = null;

	/**
	 * Initializes the controller class.
	 * 
	 * @param mainPage
	 * @throws Exception
	 */
	public UnitPane(MainPage mainPage) throws Exception {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("UnitPane.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try {
			fxmlLoader.load();
			this.santa = mainPage.santa;
			da = santa.da;
			this.mainPage = mainPage;
		} catch (IOException exception) {
			throw new RuntimeException(exception);
		}
		title = "Unit Page";
		// An empty search string is passed. Each loaded unit is marked isEdit, so the Unit form
		// treats it as already listed and never appends it again.
		unitDataList = com.sylator.santa.Unit.SearchUnit("", da);
		for (com.sylator.santa.Unit unit : unitDataList.getOriginalList()) {
			unit.isEdit = true;
			unitVbrep.getChildren().add(new UnitContainer(unit, this, santa));
		}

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
	}

	public void createUnit() {
		// The form is placed here rather than by Unit, which is given lanch false.
		com.sylator.santa.Unit unit = new com.sylator.santa.Unit(da);
		cu = new Unit(this, unit, false);
		mainPage.hbCenter.setContent(cu);
		mainPage.hbBottom.setVisible(true);

	}

	@Override
	void closeNotification() {
		mainPage.closeNotification();
	}

	/**
	 * Saves the whole list in one update. It reports success, or the exception message, itself and
	 * never throws. Returns false when the save failed.
	 */
	private boolean done() {
		try {
			unitDataList.update();
			mainPage.showNotification(NotificationType.Success, "Operation Successful", this);
		} catch (Exception ex) {
			mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
			return false;
		}
		return true;
	}

	@Override
	boolean validateControl() {
		errorMessage = "";
		needToSave = false;
		for (com.sylator.santa.Unit sa : unitDataList.getOriginalList()) {
			// Stops at the first New or Changed unit; the method itself always returns true.
			if (sa.getState() == ObjectState.Changed || sa.getState() == ObjectState.New) {
				needToSave = true;
				break;
			}
		}
		return true;
	}

	/**
	 * done reports its own errors; after a failed save the screen stays.
	 */
	@Override
	void yes() {
		try {
			// Skips the switch to the menu when the save failed, so the unsaved units stay on
			// screen.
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
		// isToMenu is set false before the prompt; yes and no set it true when they leave for the
		// menu.
		mainPage.isToMenu = false;
		mainPage.showNotification(NotificationType.Warning, "Do you want to save change(s)", this);
	}

}
