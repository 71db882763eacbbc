/*
 * Base pane for screens built from FXML, with this object as both the root and the controller. The
 * main constructor copies the data access, main page and current user from the Santa application
 * before loading the view. The hook methods are empty or return defaults (valid, needs saving, no
 * search results) for subclasses to override.
 */
package com.sylator.santa;

import com.sylator.santa.core.DataAccess;
import com.sylator.santa.ui.MainPage;
import com.sylator.santa.ui.Santa;
import com.sylator.santa.ui.UIController;
import com.sylator.santa.ui.UIParent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Popup;

public class UIParentBorderPane extends BorderPane {

    private UIController uiController;
    protected Santa santa;
    public String title;
    protected boolean hasParent;
    protected String errorMessage;
    Popup notificationPane;
    protected boolean needToSave = false;
    protected UIParent mainParent;
    protected MainPage mainPage;
    protected DataAccess da;
    public User currentUser;
    protected Pane root;

    public UIParentBorderPane() {

    }

    public UIParentBorderPane(String View, Santa mainApp) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(View));

        fxmlLoader.setRoot(this);
        this.santa=mainApp;
        // These fields are filled before load() runs, so anything the load calls on this
        // controller can already use them.
        this.da=this.santa.da;
        this.mainPage=this.santa.mainpage;
        this.currentUser=this.santa.currentUser;
        fxmlLoader.setController(this);
        try {
            root=fxmlLoader.load();
        } catch (IOException exception) {
            // An unreadable or missing view surfaces as an unchecked RuntimeException that wraps
            // the IOException.
            throw new RuntimeException(exception);
        }
    }

    void initControl(){

    }
    void completeControl(){

    }
    boolean validateControl() {
        return true;
    }
    public void showNotification(){

    }
     /**
      * Always returns true here, whatever the needToSave field holds.
      */
     boolean needToSave(){
        return true;

    }
    void yes() {

    }

    void no() {

    }
    void closeNotification() {

    }

    /**
     * Sets only the application; no FXML is loaded and da, mainPage and currentUser stay null.
     */
    public UIParentBorderPane(Santa mainapp) {
        santa = mainapp;

    }

    public void Rotate() {

    }

    /**
     * Returns a new empty list; subclasses supply real results.
     */
    public List<SearchClass> searchData(String searchString) {
        return new ArrayList<>();
    }

    public void populateSearch(String code){
    }
    public UIController getUiController() {
        return uiController;
    }

    public void setUiController(UIController uiController) {
        this.uiController = uiController;
    }

    public Santa getMainApp() {
        return santa;
    }

    public void setMainApp(Santa s) {
        santa = s;
    }
}
