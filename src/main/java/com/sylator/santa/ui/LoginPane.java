/*
 * Login screen that checks credentials, counts failed attempts, and reconciles the company's
 * business day with the system date before opening the main page. login sets currUser and
 * dateComparison and routes administrators and roles that TempRoleManagement lets override the
 * business day; the button handler then calls checkDateDifferences for stock managers, sales
 * persons and sales managers. That check either enters directly, blocks login when the business
 * day is ahead, or shows a dialog of unclosed days to close one at a time. enterNow stores the
 * user on santa and switches to MainPage.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.Company;
import com.sylator.santa.UserType;
import com.sylator.santa.list.CompanyDataList;

import java.net.URISyntaxException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import org.controlsfx.glyphfont.FontAwesome;

public class LoginPane extends UIParent {

    /**
     * Failed-attempt count for this pane instance; nothing here resets it.
     */
    int number_of_trials;
    public VBox anchorPane;
    @FXML
    private DatePicker dp;
    @FXML
    private ImageView logo;
    @FXML
    JFXTextField usernametxt;
    @FXML
    private JFXPasswordField passwordtxt;
    @FXML
    JFXButton loginbutton;
    @FXML
    private HBox hblbErrDatePicker, hbBusinessClose;
    @FXML
    private Label lblerror;
    com.sylator.santa.User currUser;
    /**
     * Only the sign matters: negative means the business day is before today, positive after, zero
     * the same day.
     */
    int dateComparison;

    public LoginPane(Santa santa, String passed) throws Exception {
        super("LoginPane.fxml", santa);

        // As the default button, pressing Enter in the fields triggers login.
        loginbutton.setDefaultButton(true);
        logo.setImage(new Image("/com/sylator/santa/ui/Images/kongapink.png"));
        loginbutton.setGraphic(fontAwesome.create(FontAwesome.Glyph.SIGN_IN).color(Color.WHITE));
        loginbutton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    login();
                    // A null user means the credentials failed, which login has already reported.
                    if (currUser != null) {
                        if (currUser.getRoleDescription().equals(UserType.StockManager.name())
                                || (currUser.getRoleDescription().equals(UserType.SalesPerson.name()))
                                || (currUser.getRoleDescription().equals(UserType.SalesManager.name()))) {
                            // Only these three roles get the date check here; administrators and
                            // override roles were handled inside login.
                            checkDateDifferences();
                        }
                    }
                } catch (Exception ex) {
                    Logger.getLogger(LoginPane.class.getName()).log(Level.SEVERE, null, ex);
                    lblerror.setText("Login failed, please try again.");
                    lblerror.setVisible(true);
                }
            }
        });

    }

    public void checkDateDifferences() {
        // The business day is behind today, so the days from it up to today are offered for
        // closing.
        if (dateComparison < 0) {
            Dialog dialog = new Dialog<>();
            final ObservableList<String> obl = FXCollections.observableArrayList();
            final long interval = 1000 * 60 * 60 * 24; // 1 Day
            final long endTime = new java.util.Date().getTime();
            // Starting at midnight of the business day and stepping 86,400,000 ms until now, a
            // business day two days back yields three rows: that day, the next, and today.
            long curTime = Timestamp.valueOf(currUser.getParentCompany().getCurrentDay().atStartOfDay()).getTime();

            while (curTime <= endTime) {
                obl.add(new SimpleDateFormat("dd-MMM-yyyy").format(new java.sql.Date(curTime)));
                curTime += interval;
            }

            // The column's value factory is not used for display; each cell reads its row's string
            // by index.
            TableView< String> table = new TableView<>();
            table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            final TableColumn dateCol = new TableColumn("Date");
            dateCol.setCellValueFactory(new PropertyValueFactory<String, String>("DUMMY"));

            table.getColumns().addAll(dateCol);

            Callback<TableColumn<String, String>, TableCell<String, String>> cellFactoryView = new Callback<TableColumn<String, String>, TableCell<String, String>>() {
                @Override
                public TableCell call(final TableColumn<String, String> param) {
                    final TableCell<String, String> cell = new TableCell<String, String>() {

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty) {
                                setGraphic(null);
                                setText(null);
                            } else {
                                final String value = getTableView().getItems().get(getIndex());
                                final Button btn = new Button(value);

                                btn.setTooltip(new Tooltip("Click to close business for " + value));
                                // Only the first row's button is enabled, so days close oldest
                                // first; after a removal and refresh the next day becomes row 0
                                // and its button is enabled.
                                if (getIndex() > 0) {
                                    btn.setDisable(true);
                                }

                                final TableView view = table;

                                final Dialog tableDialog = dialog;
                                btn.setOnAction((ActionEvent event) -> {

                                    // The predicate advances and saves the business day for the
                                    // clicked date, then returns true to remove that row. A
                                    // ParseException is logged and the row is still removed, while
                                    // any other exception returns false and keeps it.
                                    view.getItems().removeIf(new Predicate() {
                                        @Override
                                        public boolean test(Object t) {

                                            if (t.toString().equals(value)) {

                                                try {
                                                    Calendar c = Calendar.getInstance();
                                                    c.setTime(new SimpleDateFormat("dd-MMM-yyyy").parse(t.toString()));
                                                    c.add(Calendar.DATE, 1);
                                                    // The business day moves to the following day only
                                                    // if that day has already begun; closing today gives
                                                    // tomorrow's midnight, which is after now, so the
                                                    // date is unchanged but the row is still removed.
                                                    if (c.getTime().compareTo(new java.util.Date()) <= 0) {
                                                        currUser.getParentCompany().setCurrentDay(new java.sql.Date(c.getTime().getTime()).toLocalDate());
                                                        CompanyDataList companyDataList = new CompanyDataList(da);
                                                        currUser.getParentCompany().setCloseOfBusiness(false);
                                                        // The company is put in a fresh list so update
                                                        // writes it back.
                                                        companyDataList.getOriginalList().add(currUser.getParentCompany());
                                                        companyDataList.update();
                                                    }
                                                } catch (ParseException ex) {
                                                    Logger.getLogger(LoginPane.class.getName()).log(Level.SEVERE, null, ex);
                                                } catch (Exception ex) {
                                                    Logger.getLogger(LoginPane.class.getName()).log(Level.SEVERE, null, ex);
                                                    return false;
                                                }
                                            }

                                            return t.toString().equals(value);
                                        }

                                    });
                                    view.refresh();
                                    // The dialog closes itself once every day has been removed.
                                    if (view.getItems().size() == 0) {
                                        tableDialog.close();
                                    }

                                });
                                setGraphic(btn);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            }
                        }
                    };
                    return cell;
                }
            };
            dateCol.setCellFactory(cellFactoryView);

            table.setItems(obl);

            dialog.initStyle(StageStyle.UTILITY);
            dialog.initOwner(santa.stage);
            dialog.setTitle("Close Of Business Days");
            dialog.setResizable(true);
            dialog.getDialogPane().setContent(table);
            // Pressing Close also ends showAndWait, so the user enters even with days still open.
            ButtonType ok = new ButtonType("Close", ButtonBar.ButtonData.FINISH);

            dialog.getDialogPane().setStyle(
                    "   -fx-background-repeat: repeat;"
                    + "    -fx-background-color: #394264;"
                    + "    -fx-padding: 8px 8px 16px 8px;"
            );
            dialog.getDialogPane().getButtonTypes().setAll(ok);
            // showAndWait blocks until the dialog is closed, and only then is the main page
            // opened.
            dialog.showAndWait();
            enterNow();
        } else if (dateComparison > 0) {
            // The business day is ahead of the system date; login is blocked by disabling the
            // button until an administrator changes the date.
            lblerror.setText("Application Date" + "(" + new SimpleDateFormat("dd-MMM-yyyy").format(new java.sql.Date(Timestamp.valueOf(currUser.getParentCompany().getCurrentDay().atStartOfDay()).getTime())) + ") must not  greater than System date,Please contact Admin.");
            lblerror.setVisible(true);
            loginbutton.setDisable(true);
        } else {
            enterNow();
        }
    }

    public void enterNow() {
        try {
            santa.currentUser = currUser;
            MainPage mp = new MainPage(santa);
            // The business date on the main page is shown as d-MMM-yyyy, without a leading zero on
            // the day.
            mp.btnBusinessDate.setText("Business Date: " + (new SimpleDateFormat("d-MMM-yyyy").format(java.sql.Date.valueOf(santa.currentUser.getParentCompany().getCurrentDay()))));
            santa.showScene(mp);
        } catch (URISyntaxException ex) {
            Logger.getLogger(LoginPane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void checkIfBusinessday() {

    }

    public void login() throws SQLException, URISyntaxException {
        // A null user means validateUser matched no account.
        currUser = com.sylator.santa.User.validateUser(usernametxt.getText(), passwordtxt.getText(), santa.da);
        if (currUser != null) {

            // The comparison uses the stored business day before any role below changes it.
            dateComparison = currUser.getParentCompany().getCurrentDay().compareTo(LocalDate.now());
            lblerror.setVisible(false);

            // UserType.valueOf throws on a role text that matches no constant; the button handler
            // catches it and shows "Login failed".
            if (TempRoleManagement.canRoleOverBusinessDay(UserType.valueOf(currUser.getRoleDescription()))) {
                // Override roles have the business day set to today's date in the system time zone
                // and saved; a save error is only logged, and the user still enters.
                currUser.getParentCompany().setCurrentDay(new java.util.Date().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
                currUser.getParentCompany().setCloseOfBusiness(false);

                CompanyDataList cdl = new CompanyDataList(da);
                currUser.getParentCompany().setCloseOfBusiness(false);
                cdl.getOriginalList().add(currUser.getParentCompany());

                try {
                    cdl.update();
                } catch (Exception ex) {
                    Logger.getLogger(LoginPane.class.getName()).log(Level.SEVERE, null, ex);
                }
                enterNow();

            } else if (currUser.getRoleDescription().equals(UserType.Administrator.name())) {
                // Both bounds together mean the dates are equal.
                if (dateComparison >= 0 && dateComparison <= 0) {
                    enterNow();

                } else {
                    lblerror.setText("Application date less or greater than system date");
                    lblerror.setVisible(true);
                    dp.setVisible(true);
                    dp.setValue(currUser.getParentCompany().currentDayProperty().get());
                    // Picking any date saves it as the business day and enters; the chosen date is
                    // not checked against today.
                    dp.setOnAction((ActionEvent event) -> {
                        try {
                            currUser.getParentCompany().setCurrentDay(dp.getValue());
                            currUser.getParentCompany().setCloseOfBusiness(false);

                            CompanyDataList cdl = new CompanyDataList(da);
                            currUser.getParentCompany().setCloseOfBusiness(false);
                            cdl.getOriginalList().add(currUser.getParentCompany());
                            cdl.update();
                            enterNow();

                        } catch (Exception ex) {
                            Logger.getLogger(LoginPane.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    });
                }
            }
        } else {
            number_of_trials++;
            lblerror.setText("Username or Password does not match," + number_of_trials + " attempt(s)");
            lblerror.setVisible(true);
            // Equality means the button is disabled exactly when the count reaches the maximum.
            if (number_of_trials == Company.MAXIMUM_NUMBER_OF_LOGIN_ATTEMPTS) {
                loginbutton.setDisable(true);
            }
        }
    }

}
