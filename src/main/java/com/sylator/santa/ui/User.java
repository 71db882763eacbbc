/*
 * Creates or edits one user for a role inside a RoleContainer dialog, with the text fields two-way
 * bound to a com.sylator.santa.User model. The constructor binds the fields, treats a user who
 * already has a password as an edit, and maps three radio buttons to the status text. Done and Add
 * both validate and save the user and add a clone to the RoleContainer. Done then closes the
 * dialog, while Add calls createNewUser to rebind the form to a blank user. Error messages go to
 * the main page or to the configuration pane cpcp, depending on which is set.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Status;
import com.sylator.santa.UserType;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.list.UserDataList;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.IDataSet;

/**
 * FXML Controller class
 */
public class User extends UIParent {

    private static Connection con;
    private static DatabaseConnection dc;
    private static IDataSet dataSet;
    private static DataAccess da;

    @FXML
    private PasswordField cpasswordtxt;
    @FXML
    private Button btnAddnew;
    @FXML
    private Label cpL;
    @FXML
    private Label usernameLab;

    @FXML
    private Button doneButton;

    @FXML
    private TextField firstnametxt;
    @FXML
    private TextField lastnametxt;

    @FXML
    private PasswordField passwordtxt;
    @FXML
    private RadioButton rbActive;
    @FXML
    private RadioButton rbDisable;
    @FXML
    private RadioButton rbGone;

    @FXML
    private TextField usernametxt;
    RoleContainer roleContainer;

    ConfigurationPageContainerPane pareContainerPane;

    /**
     * createNewUser replaces this after each save made with Add, so the fields are then bound to a
     * fresh user.
     */
    com.sylator.santa.User user = null;
    /**
     * Each radio button's user data is its own label text, so the selected toggle yields the
     * status string directly.
     */
    ToggleGroup radioGroup = new ToggleGroup();
    boolean isEdit;
    @FXML
    HBox stastusContainer;
    String errorMsg;

    /**
     * Initializes the controller class.
     *
     * @param roleContainer
     * @param user
     */
    public User(RoleContainer roleContainer, com.sylator.santa.User user) {

        super("User.fxml", roleContainer.rolePane.santa);
        this.roleContainer = roleContainer;
        this.user = user;
        firstnametxt.textProperty().bindBidirectional(this.user.firstNameProperty());
        lastnametxt.textProperty().bindBidirectional(this.user.lastNameProperty());
        usernametxt.textProperty().bindBidirectional(this.user.userNameProperty());
        passwordtxt.textProperty().bindBidirectional(this.user.passwordProperty());
        // A non-empty password marks an existing user. The confirm field is pre-filled so that
        // validation passes unchanged, and the username becomes read-only.
        if (passwordtxt.getText() != null && !passwordtxt.getText().isEmpty()) {
            cpasswordtxt.setText(passwordtxt.getText());
            isEdit = true;
            // Outside the configuration pane, where cpcp is null, a salesperson cannot change the
            // status or add further users.
            if (roleContainer.rolePane.cpcp == null && roleContainer.rolePane.currentUser.getRoleDescription().equals(UserType.SalesPerson.name())) {
                stastusContainer.setVisible(false);
                btnAddnew.setVisible(false);
            }
            usernametxt.setEditable(false);
        }
        rbActive.setToggleGroup(radioGroup);
        rbDisable.setToggleGroup(radioGroup);
        rbGone.setToggleGroup(radioGroup);
        rbActive.setUserData(rbActive.getText());
        rbDisable.setUserData(rbDisable.getText());
        rbGone.setUserData(rbGone.getText());
        // The radio button whose user data matches the stored status is selected.
        if (this.user.getStatus() != null && !this.user.getStatus().trim().isEmpty()) {
            for (Toggle t : radioGroup.getToggles()) {
                if (this.user.getStatus().equals(t.getUserData())) {
                    t.setSelected(true);
                }
            }
        } else if (this.user.getStatus() == null || this.user.getStatus().trim().isEmpty()) {
            // A user with no status is given Active, though no radio button is selected for it
            // here.
            this.user.setStatus("Active");
        }
        // getRoleDescription must not be null here; a non-empty role is stored as the group's user
        // data.
        if (!this.user.getRoleDescription().isEmpty()) {
            radioGroup.setUserData(this.user.getRoleDescription());
        }
        // Each new selection writes its label text into the status property.
        radioGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {

                if (radioGroup.getSelectedToggle() != null) {
                    radioGroup.getSelectedToggle().getUserData().toString();
                    user.statusProperty().setValue(radioGroup.getSelectedToggle().getUserData().toString());
                }
            }
        });
        doneButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    addNewUser(false);
                } catch (Exception ex) {
                    Logger.getLogger(User.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        btnAddnew.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    addNewUser(true);
                } catch (Exception ex) {
                    Logger.getLogger(User.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

    }

    /**
     * addAnother true keeps the dialog open for another user; false closes it. The user is saved through
     * a new one-item list. The container then gets a clone marked Unchanged, carrying the role
     * from the titled pane text.
     */
    private void addNewUser(boolean addAnother) throws CloneNotSupportedException {
        if (validateControl()) {
            try {
                // Wraps the single user in a UserDataList, because saving is done by the list's
                // update method.
                UserDataList uu = new UserDataList(roleContainer.rolePane.da);
                uu.getOriginalList().add(user);
                uu.update();

                com.sylator.santa.User userU = user.clone();
                userU.setParentCompany(user.getParentCompany());
                userU.setRoleDescription(roleContainer.titledPane.getText());
                userU.setState(ObjectState.Unchanged);
                roleContainer.addUser(userU);

                // Once a user is added, the Next button is shown when the role pane sits inside a
                // parent container pane.
                if (roleContainer.rolePane.parentContainerPane != null) {
                    roleContainer.rolePane.parentContainerPane.btnNext.setVisible(true);
                }

                if (addAnother) {
                    createNewUser();
                } else {
                    // The dialog reference is cleared after closing, and the role container is
                    // expanded to show the added user.
                    roleContainer.dialog.close();
                    roleContainer.dialog = null;
                    roleContainer.setExpanded(true);
                }
            } catch (Exception ex) {
                // Save errors prefer the main page and fall back to cpcp, and they are also
                // logged.
                if (roleContainer.rolePane.mainPage != null) {
                    roleContainer.rolePane.mainPage.showNotification(NotificationType.Error, ex.getMessage(), roleContainer.rolePane);
                } else {
                    roleContainer.rolePane.cpcp.Notification(NotificationType.Error, ex.getMessage(), roleContainer.rolePane);
                }
                Logger.getLogger(User.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            // validateControl has already posted errorMsg, so this branch posts it once more,
            // preferring the main page where validateControl prefers cpcp.
            if (roleContainer.rolePane.mainPage != null) {
                roleContainer.rolePane.mainPage.showNotification(NotificationType.Error, errorMsg, roleContainer.rolePane);
            } else {
                roleContainer.rolePane.cpcp.Notification(NotificationType.Error, errorMsg, roleContainer.rolePane);
            }
        }
    }

    /**
     * Starts a blank user after a save. Each field is unbound from the old model before rebinding,
     * so typing no longer changes the saved user. Status, the role taken from the titled pane and
     * the parent company are preset.
     */
    public void createNewUser() {
        isEdit = false;
        usernametxt.setEditable(true);
        com.sylator.santa.User oldUser = user;
        user = new com.sylator.santa.User(roleContainer.rolePane.da);
        firstnametxt.textProperty().unbindBidirectional(oldUser.firstNameProperty());
        firstnametxt.textProperty().bindBidirectional(user.firstNameProperty());
        lastnametxt.textProperty().unbindBidirectional(oldUser.lastNameProperty());
        lastnametxt.textProperty().bindBidirectional(user.lastNameProperty());
        usernametxt.textProperty().unbindBidirectional(oldUser.userNameProperty());
        usernametxt.textProperty().bindBidirectional(user.userNameProperty());
        passwordtxt.textProperty().unbindBidirectional(oldUser.passwordProperty());
        passwordtxt.textProperty().bindBidirectional(user.passwordProperty());
        cpasswordtxt.setText("");
        rbActive.setSelected(true);
        user.setStatus("Active");
        user.setRoleDescription(roleContainer.titledPane.getText());
        // The company comes from cpcp when the form runs inside the configuration pane, and
        // otherwise from the current user.
        user.setParentCompany((roleContainer.rolePane.cpcp != null) ? roleContainer.rolePane.cpcp.company : roleContainer.rolePane.currentUser.getParentCompany());
    }

    private void cancel() {
    }

    /**
     * Lists the toString of each UserType constant in declaration order.
     */
    private ObservableList<String> UserTypes() {
        ObservableList<String> tList = FXCollections.observableArrayList();
        for (UserType c : UserType.values()) {
            tList.add(c.toString());
        }
        return tList;
    }

    /**
     * Lists the toString of each Status constant in declaration order.
     */
    private ObservableList<String> Statuses() {
        ObservableList<String> tList = FXCollections.observableArrayList();
        for (Status c : Status.values()) {
            tList.add(c.toString());
        }
        return tList;
    }

    /**
     * Adds one line per failed check. For example, username "ann", password "x" and confirm "y"
     * leave only the confirm-password message. The confirm check also fails when the confirm text
     * or the username is null.
     */
    private void checkControlToValidate() {
        errorMsg = "";
        if (usernametxt.getText() == null || usernametxt.getText().trim().isEmpty()) {
            errorMsg += "Username must not be empty\n";
        }
        if (passwordtxt.getText() == null || passwordtxt.getText().trim().isEmpty()) {
            errorMsg += "Password must not be empty\n";
        }
        if (cpasswordtxt.getText() == null || (usernametxt.getText() == null || !(cpasswordtxt.getText().equals(passwordtxt.getText())))) {
            errorMsg += "confirm Password must not be empty and must be the same as password ";
        }

    }

    @Override
    boolean validateControl() {
        checkControlToValidate();
        // The message is trimmed, so an errorMsg holding only whitespace counts as valid. Messages
        // go to cpcp first, and otherwise to the main page.
        if (errorMsg.trim().isEmpty()) {
            return true;
        } else {
            if (roleContainer.rolePane.cpcp != null) {
                roleContainer.rolePane.cpcp.Notification(NotificationType.Error, errorMsg, this);
            } else {
                roleContainer.rolePane.mainPage.showNotification(NotificationType.Error, errorMsg, this);
            }
        }
        return false;

    }

    @Override
    void completeControl() {
        // completeControl acts like Done, saving the user and closing the dialog.
        try {
            addNewUser(false);
        } catch (Exception ex) {
            Logger.getLogger(User.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
