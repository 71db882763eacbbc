/*
 * Builds one menu tile from MenuCard.fxml, putting the given image into the icon label and the
 * text into the label. getButton hands out the tile's button so callers can attach an action.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

public class MenuCard extends UIParent {


    @FXML
    public Label label;

    @FXML
    public Label icon;

    @FXML
    public JFXButton btn;

    public MenuCard(Santa app,ImageView graphics,String text,String color) {
        super("MenuCard.fxml", app);
        this.santa = app;
        
        this.icon.setGraphic(graphics);
        this.label.setText(text);
        String css = "-fx-text-fill:white;-fx-background-color:#394264;"; 

    }

    public JFXButton getButton() {
        return this.btn;
    }
}
