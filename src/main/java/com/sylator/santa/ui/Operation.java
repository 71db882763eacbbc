/*
 * A checkbox row for one operation of a role. The constructor creates a domain Operation from the
 * description, loads its FXML with this object as both root and controller, and binds the checkbox
 * text and selection to the operation both ways. Each toggle then adds the operation to the role's
 * selected list, or removes it, matching by description, and marks a role that was Unchanged as
 * Changed.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Role;
import com.sylator.santa.core.ObjectState;

import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.VBox;

public class Operation extends VBox {

    @FXML
    CheckBox operationCheckbox;

    public com.sylator.santa.Operation operation;
    Role ParentRole;

    /**
     * Loads no FXML and creates no operation, so the checkbox and operation stay null.
     */
    public Operation(){

    }

    public  Operation(String description, Role role) throws IOException {
        ParentRole = role;
        operation = new com.sylator.santa.Operation(description);

        // The FXML is named after the runtime class and resolved next to it, so for this class it
        // is Operation.fxml in the same package.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(this.getClass().getSimpleName() + ".fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);




        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            // Load failures come out unchecked even though the constructor declares IOException.
            throw new RuntimeException(exception);
        }

        // This must follow the load, which injects the checkbox; the checkbox then shows the
        // operation's description and checked state.
        operationCheckbox.textProperty().bindBidirectional(operation.descriptionProperty());
        operationCheckbox.selectedProperty().bindBidirectional(operation.isCheckedProperty() );
        if( operationCheckbox.isSelected()){

        }

        operationCheckbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue,Boolean newValue) {
                //select the operations for the selected role
                if(operationCheckbox.isSelected() != newValue){
                    return;
                }

                operationCheckbox.setSelected(newValue);
                boolean isExist = false;
                if (newValue) {
                    // The checkbox text is bound to the operation's description, so a description
                    // already in the list stops a duplicate from being added.
                    for (com.sylator.santa.Operation object : ParentRole.getSelectedOperationsList()) {
                        if (object.getDescription().equals( operationCheckbox.getText() ) ) {
                            isExist = true;
                            break;
                        }
                    }

                    if (!isExist) {
                        ParentRole.getSelectedOperationsList().add(operation);
                        // Only Unchanged moves to Changed; any other state is kept as it is.
                        if(ParentRole.getState() == ObjectState.Unchanged){
                            ParentRole.setState(ObjectState.Changed);
                        }
                    }
                } else {
                    // Only the first entry with a matching description is removed; if none
                    // matches, the list and state stay unchanged.
                    for (int i = 0; i < ParentRole.selectedOperationsList.size(); i++) {
                        if ( ParentRole.getSelectedOperationsList().get(i).getDescription().equals(operation.getDescription()) ) {
                            ParentRole.selectedOperationsList.remove(i);
                            if(ParentRole.getState() == ObjectState.Unchanged){
                                ParentRole.setState(ObjectState.Changed);
                            }
                            break;
                        }
                    }
                }
            }
        });

    }
}
