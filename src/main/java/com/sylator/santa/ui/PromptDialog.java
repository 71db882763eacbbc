/*
 * A yes/cancel prompt that shows itself as a JFXDialog over the given StackPane as soon as it is
 * built; each button closes it first and then calls the matching DlgInterface callback.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

public class PromptDialog extends UIParent {

    @FXML
    private Label tile, content;
    @FXML
    private JFXButton btnYes, btnCancel;

    JFXDialog dialog = null;

    public PromptDialog(Santa app, String title, String content, StackPane sp,DlgInterface dlgInterface) {
        super("PromptDialog.fxml", app);
        santa = app;

        btnYes.setOnAction((eh) -> {
            close();
            dlgInterface.ok();
        });
        btnCancel.setOnAction((eh) -> {
            close();
            dlgInterface.cancel();
        });

        tile.setText(title);
        this.content.setText(content);

        show(sp);
    }

    void show(StackPane sp) {
        dialog = new JFXDialog(sp, this, JFXDialog.DialogTransition.CENTER);
        // With overlay close off, only the two buttons can dismiss the prompt, so one of the two
        // callbacks always ends it.
        dialog.setOverlayClose(false);
        dialog.show();
    }

    void close() {
        if (dialog != null) dialog.close();
    }
}
