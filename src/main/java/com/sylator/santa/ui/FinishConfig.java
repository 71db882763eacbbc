/*
 * Loads FinishConfig.fxml with this object as both root and controller, rethrowing any IOException
 * unchecked.
 */
package com.sylator.santa.ui;

import java.io.IOException;

import javafx.fxml.FXMLLoader;

public class FinishConfig extends UIParent{

    public FinishConfig() {
       FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("FinishConfig.fxml"));
        
       fxmlLoader.setRoot(this);
       fxmlLoader.setController(this);
       
        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
       
    }
    
}
