/*
 * Shows one role as a titled pane loaded from its own FXML, with a UserContainer row for each of
 * its users. It shares state with its RolePane: the Users list, the accordion holding this pane,
 * the movedUser waiting to be pasted and the data access used for new users. A new-user button
 * opens a user form in a dialog, and a delete button drops this pane from the accordion. The paste
 * button gives the moved user this role, saves it through a UserDataList and reloads the RolePane.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Role;
import com.sylator.santa.UserType;
import com.sylator.santa.list.UserDataList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;

public class RoleContainer extends UITitlePane {

    public RolePane rolePane;
    @FXML
    private Button deleteRole;
    @FXML
    private Button editbutton;
    @FXML
    public VBox innervbRepeatingCntrl;
    @FXML
    private Button newuser;
    @FXML
    private Button pasteRole;
    @FXML
    private TextField roletxt;
    @FXML
    public TitledPane titledPane;
    @FXML
    private VBox vbOperation;

    private String sourceRole;
    /**
     * True while edit() shows the rename text field, and flipped on each call.
     */
    boolean txtVisible;

    private List<com.sylator.santa.Operation> lstOperations = new ArrayList<>();

    /**
     * The role name captured when renaming starts, compared with the typed name when it ends.
     */
    private String prevName;
    com.sylator.santa.User c = null;
    /**
     * The latest dialog opened by showUser; each call replaces it.
     */
    Dialog<Customer> dialog;

    public RoleContainer(RolePane rp, String description) throws IOException, Exception {
        this.rolePane = rp;
        // The FXML is found by simple class name, RoleContainer.fxml, beside this class. This
        // object is both root and controller, so the @FXML fields exist only after load().
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(getClass().getSimpleName() + ".fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // Load failures are rethrown unchecked, so the checked IOException never leaves the
            // constructor from here.
            throw new RuntimeException(exception);
        }

        // Paste is enabled only for admin user types, and during setup. valueOf throws IllegalArgumentException if
        // the role description is not a UserType name.
        this.pasteRole.setDisable(rp.mainPage != null && !TempRoleManagement.adminOnly(UserType.valueOf(rp.mainPage.currentUser.getRoleDescription())));

        this.mainApp = rp.santa;

        this.newuser.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Goes on when rolePane.cpcp is set, or when the current user's role is not
                // SalesPerson. A SalesPerson with cpcp null gets no dialog.
                if (!(rolePane.cpcp == null && !rolePane.currentUser.getRoleDescription().equals(UserType.SalesPerson.name()) || rolePane.cpcp != null)) {
                    return;
                }
                showUser(null);
            }
        });

        // This title is what showUser copies into a new user's role description.
        titledPane.setText(description);

        editbutton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            }
        });

        deleteRole.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                deleteRole();
            }
        });

        pasteRole.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The description captured at construction is passed, not the current title, so a
                // rename through edit() does not change which role pasted users get.
                pasteUser(description);
            }
        });

    }

    /**
     * Reads a classpath resource relative to this class's package, or from the root if the path
     * starts with '/', one entry per line, using the platform default charset. Returns null rather
     * than an empty list when the resource is missing or reading fails, so callers must check for
     * null.
     */
    public List<String> readTextFile(String pathString) {

        List<String> Rslst = new ArrayList<>();
        InputStream inputStream = this.getClass().getResourceAsStream(pathString);
        if (inputStream != null) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    Rslst.add(line);
                }
                return Rslst;
            } catch (IOException ex) {
                Logger.getLogger(Role.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        } else {
            System.out.println("inputStream == null");
            return null;
        }

    }

    /**
     * The duplicate check uses the list's contains, so it follows User.equals. A user already in
     * rolePane.Users gets no second row, and the row and list entry are always added together.
     */
    public void addUser(com.sylator.santa.User user) {
        if (!rolePane.Users.getOriginalList().contains(user)) {
            UserContainer pi = new UserContainer(user, this);
            innervbRepeatingCntrl.getChildren().add(pi);
            rolePane.Users.getOriginalList().add(user);
        }
    }

    /**
     * Unlike addUser, adds a row without checking or changing rolePane.Users.
     */
    public void show(com.sylator.santa.User user) {
        UserContainer pi = new UserContainer(user, this);
        innervbRepeatingCntrl.getChildren().add(pi);
    }

    /**
     * Two-phase toggle. The first call saves the old name, moves the title into the text field and
     * unbinds it. The second call renames the role and binds the title to it only when the typed
     * name is non-empty and differs from prevName.
     */
    private void edit(Role role) {
        txtVisible = !txtVisible;
        if (txtVisible) {
            prevName = role.getDescription();
            editbutton.setText("OK");
            roletxt.setText(titledPane.getText());
            titledPane.textProperty().unbind();
            titledPane.setText("");
        } else {
            editbutton.setText("E");

            String newName = roletxt.getText();

            // check if theres actually a change in the role name, then update it.
            if (!prevName.equals(newName) && !newName.equals("")) {
                role.setDescription(newName);
                titledPane.textProperty().bind(role.descriptionProperty());
            }

        }
        roletxt.setVisible(txtVisible);
    }

    /**
     * A null argument means a new user, created with the RolePane's da. It takes cpcp's company
     * when cpcp is set, otherwise the current user's company, and this pane's title as its role. A
     * non-null user opens in edit mode. The dialog has only a Cancel button, and show() returns
     * without waiting for it.
     */
    public void showUser(com.sylator.santa.User userHere) {
        boolean editMode = false;
        if (userHere == null) {
            userHere = new com.sylator.santa.User(rolePane.da);
            userHere.setParentCompany(rolePane.cpcp != null ? rolePane.cpcp.company : rolePane.currentUser.getParentCompany());
            userHere.setRoleDescription(titledPane.getText());
        } else {
            editMode = true;
        }
        dialog = new Dialog<Customer>();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(rolePane.santa.stage);
        if (editMode) {
            dialog.setTitle("Edit User");
        } else {
            dialog.setTitle("New User");
        }
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(new com.sylator.santa.ui.User(this, userHere));

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);

        dialog.show();
    }

    /**
     * Removes only this pane from the RolePane accordion; its users and stored data are left alone
     * here.
     */
    private void deleteRole() {
        rolePane.Accd.getPanes().remove(this);
    }

    /**
     * Does nothing while rolePane.movedUser is null. movedUser is not cleared afterwards, so
     * pasting again reapplies the role. If update or reload fails, the error is logged and the new
     * role stays set on the in-memory user.
     */
    private void pasteUser(String roleName) {

        if (rolePane.movedUser != null) {
            UserDataList ud = new UserDataList(rolePane.da);
            rolePane.movedUser.setRoleDescription(roleName);
            ud.getOriginalList().add(rolePane.movedUser);
            try {
                ud.update();
                rolePane.reloadData();
            } catch (Exception ex) {
                Logger.getLogger(RoleContainer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
