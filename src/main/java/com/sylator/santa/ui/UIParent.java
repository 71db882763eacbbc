/*
 * Base VBox for application screens. The two-argument constructor and setLoader both copy the data
 * access object, main page and current user from the app, then load an FXML view with this object
 * as root and controller, so the loader injects @FXML fields into the subclass. The other methods
 * are do-nothing or default-result hooks for subclasses to override, and a subclass can also carry
 * a UIController.
 */
package com.sylator.santa.ui;

import com.sylator.santa.DbEntity;
import com.sylator.santa.SearchClass;
import com.sylator.santa.core.DataAccess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

public class UIParent extends VBox {

    GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");

    org.controlsfx.control.NotificationPane notificationPane;
    private UIController uiController;
    public Santa santa;


    protected String title;
    protected boolean hasParent;
    protected String errorMessage;
    protected boolean needToSave = false;
    protected UIParent mainParent;
    protected MainPage mainPage;
    protected DataAccess da;
    public com.sylator.santa.User currentUser;
    protected Pane root;
    public DbEntity entity;

    public UIParent() {


    }

    /**
     * The view path is resolved against the subclass's class. Shared references are copied before
     * loading because FXMLLoader calls any initialize() method during load(). A null app leaves
     * da, mainPage and currentUser null.
     */
    public UIParent(String View, Santa mainApp) {
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(View));
        fxmlLoader.setRoot(this);
        this.santa = mainApp;
        if (santa != null) {
            da = santa.da;
            mainPage = santa.mainpage;
             currentUser = santa.currentUser;
        }

        fxmlLoader.setController(this);

        try {
            root = (Pane) fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Takes the view name without ".fxml" and gives a view to objects built with the app-only
     * constructor, picking up the shared references the same way.
     */
    public void setLoader(String name) {
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource(name + ".fxml"));
        fxmlLoader.setRoot(this);
        if (santa != null) {
            da = santa.da;
            mainPage = santa.mainpage;
             currentUser = santa.currentUser;
        }

        fxmlLoader.setController(this);

        try {
            root = (Pane) fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }
    
    void initControl() {
    }
    void completeControl(){
        
    }
    
    /**
     * By default validation always passes.
     */
    boolean validateControl(){
        return true;
    }

    public void showNotification() {
    }
    /**
     * By default a screen always reports that it needs saving.
     */
    boolean needToSave() {
        return true;
    }
    void yes() {
    }
    void no() {
    }
       void closeNotification(){
        
    }
    /**
     * Stores the app but loads no view and copies no shared references; setLoader supplies both.
     */
    public UIParent(Santa mainapp) {

        super();

        this.santa = mainapp;

    }

    public void Rotate() {

    }

    /**
     * Default search finds nothing and returns a new empty list on each call.
     */
    public List<SearchClass> searchData(String searchString) {
        return new ArrayList<SearchClass>();
    }

    public void backFromChild() {

    }

    public void populateSearch(String searchString) {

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
        this.santa = s;
    }

    public void propertyChange() {

    }

    public void propertyChange(DbEntity data) {

    }
}
