/*
 * A Group pairing a text-and-icon label with a rounded rectangle used as a hover highlight.
 * createPopupMenuItem attaches the mouse enter and exit handlers, adds both nodes and returns the
 * group, so it has to be called once before the item is placed.
 */
package com.sylator.santa.ui;

import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class PopupMenuItem extends Group {

    // Variables
    public Label popUpMenuItem;
    final Rectangle bgRect = new Rectangle(); //menu highlighter

    // Constructors

    PopupMenuItem() {
        popUpMenuItem = new Label();

    }

    PopupMenuItem(String menuName, ContentDisplay labelPos, ImageView imgView) {
        popUpMenuItem = new Label(menuName, imgView);
        popUpMenuItem.setContentDisplay(labelPos);
        popUpMenuItem.setTextFill(Color.WHITE);
    }

    // Factory Methods

    public Group createPopupMenuItem() {
        this.setOnMouseEntered(new EventHandler<MouseEvent>() {

            public void handle(MouseEvent event) {
                // Sized from the label at each mouse entry, so it follows later size changes;
                // being added after the label, the half-transparent black rectangle is drawn over
                // it and dims it.
                bgRect.setWidth(popUpMenuItem.getWidth() + 2.0);
                bgRect.setHeight(popUpMenuItem.getHeight() + 2.0);
                bgRect.setArcHeight(5.0);
                bgRect.setArcWidth(5.0);
                bgRect.setFill(Color.BLACK);
                bgRect.setOpacity(0.5);
            }
        });

        this.setOnMouseExited(new EventHandler<MouseEvent>() {

            public void handle(MouseEvent event) {
                // Opacity 0 hides the highlight without removing it from the group.
                bgRect.setOpacity(0);
            }
        });

        this.getChildren().addAll(popUpMenuItem, bgRect);

        return this;
    }

}
