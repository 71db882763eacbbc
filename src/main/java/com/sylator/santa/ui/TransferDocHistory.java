/*
 * Fills a row of labels from one TransferSAPDockHistory entry: the user, the action, the creation
 * time, the document entry number and the from and to descriptions.
 */
package com.sylator.santa.ui;

import com.sylator.santa.TransferSAPDockHistory;

import java.text.SimpleDateFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class TransferDocHistory extends UIParent {

    @FXML
    private Label lblUser;
    @FXML
    private Label lblDate;
    @FXML
    private Label lblDockNo;
    @FXML
    private Label lblAction;
    @FXML
    private Label lblFromDesn;
    @FXML
    private Label lblToDesn;

    public TransferDocHistory(Santa santa, TransferSAPDockHistory transferSAPDockHistory) {

        super("TransferDocHistory.fxml", santa);
        this.santa = santa;

        title = "Purcahse History";

        lblUser.setText(transferSAPDockHistory.getUser());

        lblAction.setText(transferSAPDockHistory.getRequestAction());
        // Shows day/month/year with 24-hour hours, minutes and seconds.
        lblDate.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(transferSAPDockHistory.getCreatedDate()));
        // getDocEntry gives an int, so it is turned into text with Integer.toString.
        lblDockNo.setText(Integer.toString(transferSAPDockHistory.getDocEntry()));
        lblFromDesn.setText(transferSAPDockHistory.getFromDescription());
        lblToDesn.setText(transferSAPDockHistory.getToDescription());


    }
}
