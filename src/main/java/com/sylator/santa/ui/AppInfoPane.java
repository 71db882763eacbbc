/*
 * Shows a read-only information page: the app version with the local database's last update time,
 * the parent company's last invoice number and current day, and the last sync times held in the
 * app's sync settings. The constructor loads the FXML through UIParent and then formats every
 * timestamp with one shared pattern.
 */
package com.sylator.santa.ui;

import com.sylator.santa.ObjectDb;

import java.sql.Date;
import java.text.SimpleDateFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

public class AppInfoPane extends UIParent {

    @FXML
    private Label lblVersion;
    @FXML
    private Label lblInvoice;
    @FXML
    private Label lblCurrAppDate;
    @FXML
    private Label lblLastProdPush;
    @FXML
    private Label lblLastCustPush;
    @FXML
    private Label lblLastCustPull;
    @FXML
    private Label lblLastSalePush;
    @FXML
    private Label lblLastSalePull;

    @FXML
    public Button btnSaveCustomer;

    public AppInfoPane(Santa app) throws Exception {
        super("AppInfoPane.fxml", app);
        title = "Application Information Page";

        // One day-month-name-year pattern with seconds is used for every timestamp on this page.
        SimpleDateFormat sf = new SimpleDateFormat("d-MMM-yyyy HH:mm:ss");
        // The version label also carries the local database's last update time, separated by
        // spaces.
        this.lblVersion.setText(ObjectDb.VERSION + "         " + sf.format(ObjectDb.loadLocalDb().getLastUpdateDate()));

        this.lblInvoice.setText(Integer.toString(app.currentUser.getParentCompany().getLastInvoiceNumber()));
        // The current day is converted to a java.sql.Date so that the same formatter can print it.
        this.lblCurrAppDate.setText(sf.format(Date.valueOf(app.currentUser.getParentCompany().getCurrentDay())));

        // Sync Time
        this.lblLastProdPush.setText(sf.format(app.syncSetting.getProdDateLastRead()));
        this.lblLastCustPush.setText(sf.format(app.syncSetting.getCustDateLastSync()));
        this.lblLastCustPull.setText(sf.format(app.syncSetting.getCustDateLastRead()));
        this.lblLastSalePush.setText(sf.format(app.syncSetting.getSaleDateLastSync()));
        this.lblLastSalePull.setText(sf.format(app.syncSetting.getSaleDateLastSync()));

    }

}
