/*
 * The update screen passes UpdatePage.fxml to the UIParent constructor, and its @FXML fields are
 * public so outside code can set progress, text and the counter.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXProgressBar;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;

/**
 * A page showing an update progress bar
 */
public class UpdatePage extends UIParent {
    
    @FXML
    public StackPane stackPane;
    @FXML
    public WebView updateText;
    @FXML
    public JFXProgressBar progressBar;
    @FXML
    public Label lblMsgCounter;
            
    public UpdatePage(Santa app) {
        super("UpdatePage.fxml",app);
    }
}
