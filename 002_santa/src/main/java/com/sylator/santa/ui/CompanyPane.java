/*
 * Edits one company's settings through form fields bound two-way to the company's properties. It
 * runs in one of two modes: first-time setup, when built with a configuration container and with
 * the done button hidden, or main-page mode. done() validates the form and persists the company
 * through a CompanyDataList. On the first save in setup mode it also persists a SyncSetting
 * holding the two endpoint URLs. In main-page mode, completeControl() asks whether to save and
 * yes() or no() return to the menu; in setup mode it saves at once and failures surface as
 * exceptions.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.Company;
import com.sylator.santa.SyncSetting;
import com.sylator.santa.UserType;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.SyncSettingDataList;

import java.io.IOException;
import java.sql.Connection;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;
import javafx.util.converter.BooleanStringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.IDataSet;

public class CompanyPane extends UIParent
{
	/**
	 * Static, so every CompanyPane shares one DataAccess; it is taken from santa.da in the
	 * constructor and replaced with a fresh one whenever done() runs in setup mode.
	 */
	private static DataAccess da;
	static Connection con;
	static IDataSet dataSet;
	static DatabaseConnection dc;

	Company company;
	@FXML
	JFXCheckBox chkHub;
	@FXML
	JFXTextField nameTextField;
	@FXML
	JFXTextField hubLocation;
	@FXML
	JFXTextField addressTextField;
	@FXML
	HBox hbUrlSAp;
	@FXML
	HBox hbUrlOMS;
	@FXML
	TextField serverNameTextField;
	@FXML
	TextField dwnloadUrl;
	@FXML
	JFXTextField numberOfReceiptTextField;
	@FXML
	JFXTextField endPoint;
	@FXML
	JFXTextField endPointOMS;
	@FXML
	JFXTextField costCenter;
	@FXML
	JFXTextField storeName;
	@FXML
	JFXTextField storeCode;
	@FXML
	JFXTextField locationCode;
	@FXML
	DatePicker appDate;
	@FXML
	Button doneButton;
	@FXML
	private JFXTextField lstInvoiceNo;

	public ConfigurationPageContainerPane parent;
	StringConverter intconverter = new IntegerStringConverter();
	StringConverter<? extends Boolean> booleaConverter = new BooleanStringConverter();
	MainPage mainPage;
	/**
	 * True only when built with a ConfigurationPageContainerPane; keeps the endpoint fields
	 * editable and makes the next successful done() create the SyncSetting, after which it is
	 * cleared.
	 */
	boolean isFirstTime;
	private boolean saved;

	/**
	 * mainPage must be non-null whenever cpcp is null or cmpCompany is null, because both of those
	 * branches read from it.
	 */
	public CompanyPane(ConfigurationPageContainerPane cpcp, Company cmpCompany,
			MainPage mainPage)
	{
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(
				"CompanyPane.fxml"));
		fxmlLoader.setRoot(this);
		fxmlLoader.setController(this);
		try
		{
			fxmlLoader.load();
			if (cpcp != null)
			{
				isFirstTime = true;
				santa = cpcp.santa;
				doneButton.setVisible(false);
			}
			else
			{
				santa = mainPage.santa;
				this.mainPage = mainPage;
				serverNameTextField.setEditable(false);
				if (!mainPage.currentUser.getParentCompany()
						.getAllowDirectPurchase())
				{
				}
				title = "Company Page";
				if (!mainPage.currentUser.getRoleDescription().equals(
						UserType.Administrator.name()))
				{
					appDate.setVisible(false);
					dwnloadUrl.setVisible(false);
				}
			}
			da = santa.da;
		}
		catch (IOException exception)
		{
			throw new RuntimeException(exception);
		}
		if (cmpCompany == null)
		{
			company = mainPage.currentUser.getParentCompany();
		}
		else
		{
			company = cmpCompany;
		}
		// Bidirectional bindings write each edit straight into the company, so it already holds
		// the form's values when done() persists it.
		nameTextField.textProperty().bindBidirectional(company.nameProperty());
		locationCode.textProperty().bindBidirectional(
				company.locationCodeProperty());
		addressTextField.textProperty().bindBidirectional(
				company.addressProperty());
		costCenter.textProperty().bindBidirectional(
				company.costCenterProperty());
		endPoint.textProperty().bindBidirectional(company.endPointProperty());
		endPointOMS.textProperty().bindBidirectional(
				company.endPointOMSProperty());

		storeName.textProperty().bindBidirectional(company.storeNameProperty());
		storeCode.textProperty().bindBidirectional(company.storeCodeProperty());
		appDate.valueProperty().bindBidirectional(company.currentDayProperty());
		dwnloadUrl.textProperty().bindBidirectional(
				company.downloadUrlProperty());
		chkHub.selectedProperty().bindBidirectional(
				company.isMainHubProperty());
		hubLocation.textProperty().bindBidirectional(
				company.hubLocationCodeProperty());

		// Endpoints can be changed only during first-time setup and are read-only afterwards.
		if (!isFirstTime)
		{
			endPoint.setDisable(true);
			endPointOMS.setDisable(true);
		}

		// The database path comes from the jar's location: "/C:/app/Santa.jar" becomes
		// "/C:/app/Db/SANTA.FDB", and substring(1) drops the leading slash. The field is not bound
		// to the company and only feeds the non-empty check in validateControl().
		serverNameTextField.setText(this.getClass().getProtectionDomain()
				.getCodeSource().getLocation().getPath()
				.replace("Santa.jar", "Db/SANTA.FDB").substring(1));
		numberOfReceiptTextField.textProperty().bindBidirectional(
				company.numberOfReceiptProperty(), intconverter);
		lstInvoiceNo.textProperty().bindBidirectional(
				company.lastInvoiceNumberProperty(), intconverter);

		doneButton.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				done();
			}
		});
	}

	/**
	 * Sets saved to the outcome. In main-page mode every outcome becomes a notification. In setup
	 * mode a validation failure or any exception is rethrown as a RuntimeException.
	 */
	private void done()
	{
		saved = false;
		try
		{
			// Setup mode has no main page, so a new DataAccess is created and handed to santa and
			// the company before saving.
			if (mainPage == null)
			{
				da = new DataAccess();
				santa.da = da;
				company.dataAccess = da;
			}
			if (validateControl())
			{
				CompanyDataList companyDataList = new CompanyDataList(da);
				// The company is wrapped in a one-item list so that update() can persist it.
				companyDataList.getOriginalList().add(company);
				companyDataList.update();
				santa.company = company;

				// Clearing isFirstTime stops a second done() from creating another SyncSetting.
				if (isFirstTime)
				{
					SyncSetting syncSetting = new SyncSetting(da);
					syncSetting.setBEURL(endPoint.getText());
					syncSetting.setD365URL(endPointOMS.getText());

					SyncSettingDataList syncSettingDataList = new SyncSettingDataList(da);
					syncSettingDataList.getOriginalList().add(syncSetting);
					syncSettingDataList.update();
					isFirstTime = false;
				}
				saved = true;

				if (mainPage != null)
				{
					mainPage.showNotification(NotificationType.Success,
							"Operation Successful", this);
				}
			}
			else if (mainPage != null)
			{
				mainPage.showNotification(NotificationType.Error, errorMessage,
						this);
			}
			else
			{
				// Caught just below and rewrapped in a RuntimeException with the same message.
				throw new IllegalStateException(errorMessage);
			}
		}
		catch (Exception ex)
		{
			if (mainPage != null)
			{
				mainPage.showNotification(NotificationType.Error,
						ex.getMessage(), this);
			}
			else
			{
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Rebuilds errorMessage on each call, adding one line per empty required field. With an empty
	 * name and store code it becomes "Company name must not be empty\nStore code must not be
	 * empty\n" and false is returned. In main-page mode, needToSave is set only when the company's
	 * state is Changed.
	 */
	@Override
	boolean validateControl()
	{
		errorMessage = "";
		if (mainPage != null)
		{
			needToSave = false;
			if (company != null
					&& company.getState() == ObjectState.Changed)
			{
				needToSave = true;
			}
		}

		if (nameTextField.getText() == null
				|| nameTextField.getText().isEmpty())
		{
			errorMessage += "Company name must not be empty\n";
		}
		if (serverNameTextField.getText() == null
				|| serverNameTextField.getText().isEmpty())
		{
			errorMessage += "Server name must not be empty\n";
		}
		if (storeName.getText() == null || storeName.getText().isEmpty())
		{
			errorMessage += "Store name must not be empty\n";
		}
		if (storeCode.getText() == null || storeCode.getText().isEmpty())
		{
			errorMessage += "Store code must not be empty\n";
		}

		if (!errorMessage.trim().isEmpty())
		{
			return false;
		}
		return true;
	}

	@Override
	void closeNotification()
	{
		if (mainPage != null)
		{
			mainPage.closeNotification();
		}
	}

	/**
	 * Leaves for the menu only when the save succeeded. On failure done() has already shown the
	 * error, so the page stays open.
	 */
	@Override
	void yes()
	{
		try
		{
			done();
			if (!saved)
			{
				return;
			}
			mainPage.isToMenu = true;
			this.closeNotification();
			mainPage.hbCenter.setContent(mainPage.menuControl);
			mainPage.hbBottom.setVisible(false);
		}
		catch (Exception ex)
		{
			mainPage.showNotification(NotificationType.Error, ex.getMessage(),
					this);
		}
	}

	/**
	 * Returns to the menu without saving; values already written into the company through the
	 * bindings stay there.
	 */
	@Override
	void no()
	{
		mainPage.isToMenu = true;
		this.closeNotification();
		mainPage.hbCenter.setContent(mainPage.menuControl);
		mainPage.hbBottom.setVisible(false);
	}

	/**
	 * In main-page mode, isToMenu is cleared and a Warning asks whether to save; yes() and no()
	 * set it back when they navigate. In setup mode the company is saved without asking.
	 */
	@Override
	void completeControl()
	{
		if (mainPage != null)
		{
			mainPage.isToMenu = false;
			mainPage.showNotification(NotificationType.Warning,
					"Do you want to save change(s)", this);
		}
		else
		{
			needToSave = true;
			done();
			this.closeNotification();
		}
	}
}
