/*
 * Builds a mail form that is shown inside the parent pane's dialog and sends its subject, body and
 * recipients through ReportMail. The constructor wires the Send and Cancel buttons. Send first
 * runs validateControlHere, which reports the first empty field as an error notification, and
 * sends only when every field is filled. Send results are shown through the parent's mainPage, and
 * the dialog that closes belongs to the parent.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXRadioButton;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.ReportMail;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

/**
 * Mail form shown inside the parent's dialog. A successful send or Cancel closes that dialog.
 */
public class MailControl extends UIParent {
    
    @FXML
    private VBox vbReport;
    @FXML
    private JFXRadioButton rbExcel;
    @FXML
    private JFXRadioButton rbPdf;
    @FXML
    private JFXTextField tbSubject;
    @FXML
    private JFXTextField tbRecipient;
    @FXML
    private JFXTextArea tbMail;
    @FXML
    private JFXButton btnSend;
    @FXML
    private JFXButton btnCancel;
    /**
     * Kept so validateControlHere can reach the parent's mainPage, since the constructor parameter
     * is visible only inside the constructor and its handlers.
     */
    UIParent parent ;
    /**
     * parent is read at once for santa, so it must not be null. Its mainPage and dialog are read
     * only later, when a button is pressed.
     */
    public MailControl(final IPurchasePane parent,final File attachment) {
        super("MailControl.fxml",parent.santa);
        this.parent =parent;
        // With no attachment, the report format section is removed from the form.
        if(attachment==null)
            getChildren().remove(vbReport);
        btnSend.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
               if(attachment!=null)return ;
               if(validateControlHere()){
                   ReportMail reportMail = new ReportMail(santa);
                   // sendReportMail reports success as a boolean. On false the dialog stays open
                   // with the entered text kept, so the user can send again.
                   if(reportMail.sendReportMail(tbSubject.getText(), tbMail.getText(), tbRecipient.getText())){
                       parent.mainPage.showNotification(NotificationType.Success, "Mail sent successfully", parent);
                       parent.dialog.close();
                   }else{
                       parent.mainPage.showNotification(NotificationType.Error, "Unable to send mail please try again later", parent);
                   }
               }
                
            }
        });
        btnCancel.setOnAction((t) -> {
            parent.dialog.close();
        });
        
    }
      /**
       * Checks body, recipient and subject, in that order. Only the first empty field is reported.
       * errorMessage is reset first so earlier text is not repeated.
       */
      boolean validateControlHere(){
          errorMessage ="";
        if(tbMail.getText().isEmpty()){
            errorMessage +="Please supply mail body";
            // This notification is attached to the form itself, while send results are attached to
            // the parent.
            parent.mainPage.showNotification(NotificationType.Error, errorMessage, this);
            return false;
        }
        if(tbRecipient.getText().isEmpty()){
            errorMessage +="Please supply mail recipient(s)";
            parent.mainPage.showNotification(NotificationType.Error, errorMessage, this);
            return false;
        }
        if(tbSubject.getText().isEmpty()){
            errorMessage +="Please supply mail subject";
            parent.mainPage.showNotification(NotificationType.Error, errorMessage, this);
            return false;
        }
        return   true;
     }
    
    
}
