/*
 * Backs a yes/no confirmation for closing the business day of the signed-in user's parent company.
 * No only closes the hosting dialog. Yes closes it, marks the company closed, moves its current
 * day forward by one, saves it through a CompanyDataList update and then logs the user out. The
 * company object is changed in place, so the catch block has to undo the day and the flag itself
 * when saving fails.
 */
package com.sylator.santa.report;

import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.ui.Santa;
import com.sylator.santa.ui.UIParent;

import java.sql.Date;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;

public class CloseOfBusinessDialog extends UIParent {

    @FXML
    public Button btnYes;
    @FXML
    private Button btnNo;

    public CloseOfBusinessDialog(final Santa santa, final Dialog daDialog) {
        // The handlers are attached right after super, so the @FXML buttons have to be set by the
        // time it returns.
        super("CloseOfBusinessDialog.fxml", santa);
        btnNo.setOnAction((ActionEvent event) -> {
            daDialog.close();
        });
        btnYes.setOnAction((ActionEvent event) -> {
            daDialog.close();
            Date previousDay = null;
            boolean saved = false;
            try {
                previousDay = Date.valueOf(santa.currentUser.getParentCompany().getCurrentDay());
                CompanyDataList companyDataList = new CompanyDataList(santa.da);
                santa.currentUser.getParentCompany().setCloseOfBusiness(true);
                // increase a day [Close of business]
                Calendar calendar = Calendar.getInstance();
                // Calendar carries over month and year ends, so the last day of a month becomes
                // the first day of the next.
                calendar.setTime(Date.valueOf(santa.currentUser.getParentCompany().getCurrentDay()));
                // add a new Day to the current day.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                santa.currentUser.getParentCompany().setCurrentDay(new java.sql.Date(calendar.getTime().getTime()).toLocalDate());
                // The fresh list holds only this company, so update acts on just that one entry.
                companyDataList.getOriginalList().add(santa.currentUser.getParentCompany());
                santa.currentUser.getParentCompany().setCloseOfBusiness(true);
                companyDataList.update();
                saved = true;
                santa.logOut();        

            } catch (Exception ex) {
                // Failures are logged and shown. If the company was not saved, its day and closed
                // flag are put back, and logOut is skipped if an earlier step throws.
                Logger.getLogger(CloseOfBusinessDialog.class.getName()).log(Level.SEVERE, null, ex);
                if (!saved) {
                    if (previousDay != null) {
                        santa.currentUser.getParentCompany().setCurrentDay(previousDay.toLocalDate());
                    }
                    santa.currentUser.getParentCompany().setCloseOfBusiness(false);
                    new Alert(Alert.AlertType.ERROR, "The business day could not be closed. Please try again.").showAndWait();
                }
            }
        });

    }

}
