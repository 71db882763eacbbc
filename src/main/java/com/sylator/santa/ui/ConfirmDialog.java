/*
 * Shows a modal yes/no confirmation with a title and a message inside a JFoenix dialog over the
 * given StackPane, and reports the answer to an IConfirmDialogParent. The constructor wires the
 * buttons and opens the dialog at once.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

public class ConfirmDialog extends UIParent{

    @FXML
    private Label lblTitle;
    @FXML
    private Label lblMsg;
    @FXML
    private JFXButton btnYes;
    @FXML
    private JFXButton btnNo;

    
    SyncSettingPane pane;
    JFXDialog dialog=null;
    
    public ConfirmDialog(String titlee,String msg,StackPane sp,IConfirmDialogParent parent) {
       
        
                super("ConfirmDialog.fxml",null);

        lblTitle.setText(titlee);
        lblMsg.setText(msg);
        
        // The dialog closes before the parent callback runs, so a callback that opens another
        // dialog will not find this one still showing.
        btnYes.setOnAction((ActionEvent event) -> {
            close();
            parent.okConfirmDialog();
        });
        
         
        btnNo.setOnAction((ActionEvent event) -> {
            close();
            parent.noConfirmDialog();
        });
        
        show(sp);
    }
     
    
    void show(StackPane sp){
        // Clicking the overlay does not close the dialog, so the user must press Yes or No.
        dialog = new JFXDialog(sp, this, JFXDialog.DialogTransition.CENTER);
          dialog.setOverlayClose(false);
        dialog.show();
    
    }
    void close() {
        // Guards against close() being called before show() has created the dialog.
        if (dialog != null) {
            dialog.close();
        }
    }
    
    
}
