package com.sylator.santa.ui;

import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;

/**
 * Titled pane holding its owning application and a UI controller; the notification hook does
 * nothing here.
 */
public class UITitlePane extends TitledPane {

    /**
     * the notification pane we use to alert user on wrong data entry where its
     * required
     */
    Popup notificationPane;
    /**
     * a VBox to hold things in the NotificationPane
     */
    VBox vBox;
    /**
     * the UI control caller
     */
    private UIController uiController;
    /**
     * the Form Application owner
     */
    protected Santa mainApp;

    public void showNotification() {
    }

    public UITitlePane() {
    }

    /**
     * Only stores the owner; no view is loaded.
     */
    public UITitlePane(Santa mainapp) {
        super();
        mainApp = mainapp;
    }

    public void Rotate() {
    }

    /**
     * @return the uiController
     */
    public UIController getUiController() {
        return uiController;
    }

    /**
     * @param uiController the uiController to set
     */
    public void setUiController(UIController uiController) {
        this.uiController = uiController;
    }

    /**
     * @return the MainApp
     */
    public Santa getMainApp() {
        return mainApp;
    }

}
