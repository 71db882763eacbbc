/*
 * Shows one message with an icon in a notification bar, which reports back to the main page or,
 * when none is given, to the configuration container. Error and information messages hide the
 * Yes/No buttons and close themselves after 10 seconds through a single-frame Timeline. A warning
 * starts no timer and leaves the Yes/No row as it was, so it stays until the user answers or
 * closes it. Yes and No either act on the main page's current content or just close the bar.
 */
package com.sylator.santa.ui;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

public class NotificationPane extends UIControlBase {
    @FXML
    public ImageView btnClose;
    @FXML
    public Button btnNo;
    @FXML
    public HBox hboxYesNo;
    @FXML
    public Button btnYes;
    @FXML
    public Label lblNotificatn;
    @FXML
    private ImageView imviewIcon;
    ConfigurationPageContainerPane config;
    MainPage mainPage;
    Image image = null;


    public NotificationPane(ConfigurationPageContainerPane config, MainPage mainPage) throws Exception {
        // Only one owner is stored: when a main page is given, it is used and the config argument
        // is ignored.
        if(mainPage != null){
            this.mainPage = mainPage;
        }else{
            this.config = config ;
        }

        btnClose.setImage(new Image("/com/sylator/santa/ui/Images/close_x.png"));
        btnClose.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if(mainPage != null) {
                    mainPage.closeNotification();
                }
                else{
                    config.closeNotification();
                }
            }
        });

        btnYes.setOnAction(event -> {
            if(mainPage != null){
                // Yes resets the title and acts on the current content at once.
                mainPage.resetTitle();
                this.mainPage.currentContent.yes();
            }else{
                config.closeNotification();
            }
        });
        btnNo.setOnAction(event -> {
            if(mainPage != null){
                // No acts at once in the same way.
                mainPage.resetTitle();
                this.mainPage.currentContent.no();
            }else{
                config.closeNotification();
            }
        });


    }

    public void displayError(String text) {
        hboxYesNo.setVisible(false);
        lblNotificatn.setText(text);
        image = new Image("/com/sylator/santa/ui/Images/delete.png");
        imviewIcon.setImage(image);
        // The timeline has one key frame, so it fires once after 10 seconds. Each call starts its
        // own timer, so an earlier one still closes the bar at its own mark.
        Timeline timer = new Timeline(new KeyFrame(Duration.seconds(10), event -> {
            if(mainPage != null) {
                mainPage.closeNotification();
            }
            else{
                config.closeNotification();
            }
        }));
        timer.play();
    }

    /**
     * The Yes/No row is not hidden here, so it stays visible unless an earlier call hid it.
     */
    public void displayWarning(String text) {
        lblNotificatn.setText(text);
        image = new Image("/com/sylator/santa/ui/Images/warning_32.png");
        imviewIcon.setImage(image);
    }

    public void displayInformation(String text) {
        hboxYesNo.setVisible(false);
        lblNotificatn.setText(text);
        image = new Image("/com/sylator/santa/ui/Images/tick_32.png");
        imviewIcon.setImage(image);
        Timeline timer = new Timeline(new KeyFrame(Duration.seconds(10), event -> {
            if(mainPage != null) {
                mainPage.closeNotification();
            }
            else{
                config.closeNotification();
            }
        }));
        timer.play();
        }

}
