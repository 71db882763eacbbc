/*
 * JavaFX row control that shows one user's username, first name, last name and status, bound both
 * ways to that user's properties so edits in either place stay in step. The edit button asks the
 * owning role container to show the user, and the move button stores the user as the pending moved
 * user on that container's role pane.
 */
package com.sylator.santa.ui;

import com.sylator.santa.UserType;
import com.sylator.santa.core.ObjectState;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public class UserContainer extends UIControlBase {

    @FXML
    Button edit;

    @FXML
    Button btnMove;

    @FXML
    Label lblbUsername;

    @FXML
    Label fn;

    @FXML
    Label ln;

    @FXML
    Label status;

    public RoleContainer roleContainer;
    public com.sylator.santa.User user;

    public UserContainer(com.sylator.santa.User user, RoleContainer roleContainer) {

        this.roleContainer = roleContainer;
        this.user = user;

        lblbUsername.textProperty().bindBidirectional(this.user.userNameProperty());
        fn.textProperty().bindBidirectional(this.user.firstNameProperty());
        ln.textProperty().bindBidirectional(this.user.lastNameProperty());
        status.textProperty().bindBidirectional(this.user.statusProperty());

        edit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                roleContainer.showUser(user);
            }
        });

        // Disabled only when a main page exists and TempRoleManagement.adminOnly rejects the
        // current user's role; with no main page the button stays enabled. UserType.valueOf throws
        // if the role description is not an exact constant name.
        btnMove.setDisable(roleContainer.rolePane.mainPage != null && !TempRoleManagement.adminOnly(UserType.valueOf(roleContainer.rolePane.mainPage.currentUser.getRoleDescription())));
        btnMove.setOnAction(event -> {
            // Only records the selection; the actual move is left to whatever reads movedUser.
            roleContainer.rolePane.movedUser = user;
        });

    }

    private void callCreateUser(){
        new com.sylator.santa.ui.User(roleContainer,user);
    }

    private void createChangePasswordPane(){

    }

    private void moveUser(){
    }

    private void deleteUser(){
        /*
        delete this user
         */
        user.setState(ObjectState.Removed);
        // The user is marked Removed before this row is detached from the container's list, so the
        // data change does not depend on the row still being on screen.
        roleContainer.innervbRepeatingCntrl.getChildren().remove(this);
    }

}
