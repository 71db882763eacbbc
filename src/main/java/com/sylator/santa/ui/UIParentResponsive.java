package com.sylator.santa.ui;

import com.jfoenix.controls.JFXMasonryPane;
import com.sylator.santa.DbEntity;
import com.sylator.santa.SearchClass;
import com.sylator.santa.core.DataAccess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

/**
 * Base masonry pane for responsive forms. The hooks below are no-ops or permissive defaults, and
 * subclasses override them.
 */
public class UIParentResponsive extends JFXMasonryPane {

    GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");
    /**
     * the notification pane we use to alert user on wrong data entry where its
     * required
     */
    org.controlsfx.control.NotificationPane notificationPane;
    /**
     * the UI control caller
     */
    private UIController uiController;
    /**
     * the Form Application owner
     */
    protected Santa santa;
    /**
     * this is the form title there by representing the attached DbEntity
     */
    protected String title;
    /**
     * checks if this UI has a parent
     */
    protected boolean hasParent;
    /**
     * this is the form error message which shows when validation fails
     */
    protected String errorMessage;
    /**
     * this is to check if to save a change document by the user before leaving
     */
    protected boolean needToSave = false;
    /**
     * this is the parent page for all the form. to return to when a ui goes out
     * of focus
     */
    protected UIParentResponsive mainParent;
    /**
     * MainPage
     */
    protected MainPage mainPage;
    protected DataAccess da;
    public com.sylator.santa.User currentUser;

    protected Pane root;

    public UIParentResponsive() {
    }

    public UIParentResponsive(String view, Santa mainApp) {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(view));
        fxmlLoader.setRoot(this);
        santa = mainApp;
        if (santa != null) {
            da = santa.da;
            mainPage = santa.mainpage;
            currentUser = santa.currentUser;
        }
        fxmlLoader.setController(this);

        try {
            root = fxmlLoader.load();

        } catch (IOException exception) {
            // A load failure becomes unchecked, so a constructed pane always has its view loaded.
            throw new RuntimeException(exception);
        }
    }

    void initControl() {
    }

    void completeControl() {
    }

    /**
     * Default accepts any input.
     */
    boolean validateControl() {
        return true;
    }

    public void showNotification() {
    }

    /**
     * Default reports that there is always something to save.
     */
    boolean needToSave() {
        return true;
    }

    void yes() {
    }

    void no() {
    }

    void closeNotification() {
    }

    /**
     * Loads no FXML and only keeps mainapp; da, mainPage and currentUser stay null.
     */
    public UIParentResponsive(Santa mainapp) {
        super();
        santa = mainapp;
    }

    public void Rotate() {
    }

    /**
     * Default result is an empty list, never null.
     */
    public List<SearchClass> searchData(String str) {
        return new ArrayList<>();
    }

    public void backFromChild() {
    }

    /**
     * populate a search box.
     */
    public void populateSearch(String str) {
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
        return santa;
    }

    /**
     * @param mainApp the MainApp to set
     */
    public void setMainApp(Santa mainApp) {
        this.santa = mainApp;
    }

    public void propertyChange() {
    }

    public void propertyChange(DbEntity source) {
    }

}
