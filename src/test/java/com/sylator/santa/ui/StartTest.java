/*
 * Drives the program's startup and sign-in through the FxTest helpers, which find nodes by id and
 * run reads and changes on the FX thread. A fresh database makes start() show the configuration
 * wizard, whose company page and Roles and Users page are filled in by typing and clicking. Once a
 * company and an active administrator are stored, the next start shows the LoginPane. The sign-in
 * tests seed a shop whose business day is chosen per test, then check which root the stage ends
 * on, what business day is stored, the attempt counter and which main-page buttons each role sees.
 */
package com.sylator.santa.ui;

import com.sylator.santa.TestDb;
import com.sylator.santa.UserType;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.SyncSettingDataList;

import java.sql.ResultSet;
import java.time.LocalDate;

import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.Node;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class StartTest extends FxTest {

    @Test
    void firstStartRunsTheWizardAndTheNextStartAsksToSignIn() throws Exception {
        // The DataAccess is kept so the rows the wizard wrote can be read back after the UI is
        // done with them.
        DataAccess da = TestDb.fresh();
        Santa santa = start();
        // With no company stored, the first start lands on the wizard; fx returns the lambda's
        // value as read on the FX thread.
        assertTrue(fx(() -> santa.stage.getScene().getRoot()) instanceof ConfigurationPageContainerPane);
        type(santa, "nameTextField", "Lagos Shop");
        type(santa, "storeName", "Marina Store");
        type(santa, "storeCode", "S001");
        type(santa, "endPoint", "http://127.0.0.1:8099/");
        type(santa, "endPointOMS", "http://127.0.0.1:8099/api/");
        // This Next leaves the company page, so the administrator is added on the Roles and Users
        // page.
        click(santa, "btnNext");
        addAdministrator(santa);
        click(santa, "btnNext");
        // Only checks that a btnNext node is still in the scene after finishing, not which page
        // shows it.
        assertNotNull(find(santa, "btnNext"));

        CompanyDataList companies = new CompanyDataList(da);
        companies.selectAll();
        assertEquals("Lagos Shop", companies.getOriginalList().get(0).getName());
        // The URL typed into endPointOMS is the one getD365URL returns, so that field and this
        // getter go together.
        assertEquals("http://127.0.0.1:8099/api/", SyncSettingDataList.getSyncSetting(da).getD365URL());
        // The table name is quoted as an identifier; the user name is bound as a VARCHAR parameter
        // rather than put into the SQL text.
        ResultSet rs = da.select("select roleDescription, status from \"User\" where userName=?", new com.sylator.santa.core.ParameterValue[]{
            new com.sylator.santa.core.ParameterValue("userName", java.sql.JDBCType.VARCHAR, "admin")});
        assertTrue(rs.next());
        assertEquals("Administrator", rs.getString(1));
        assertEquals("Active", rs.getString(2));
        // The result set is closed before the second start, which reads the same database.
        rs.close();

        // A second Santa on the same database finds the company and the active administrator, so
        // it asks for a sign-in instead of rerunning the wizard.
        Santa again = start();
        assertTrue(fx(() -> again.stage.getScene().getRoot()) instanceof LoginPane);
    }

    /** On the wizard's Roles and Users page, New User and Save for the active administrator Ada Obi. */
    static void addAdministrator(Santa santa) throws Exception {
        click(santa, "newuser");
        type(santa, "firstnametxt", "Ada");
        type(santa, "lastnametxt", "Obi");
        type(santa, "usernametxt", "admin");
        type(santa, "passwordtxt", "secret1");
        type(santa, "cpasswordtxt", "secret1");
        click(santa, "rbActive");
        click(santa, "doneButton");
    }

    @Test
    void wizardRefusesToFinishWithoutAnActiveAdministrator() throws Exception {
        TestDb.fresh();
        Santa santa = start();
        type(santa, "nameTextField", "Lagos Shop");
        type(santa, "storeCode", "S001");
        click(santa, "btnNext");
        // The expected text includes the trailing newline, so the label must match exactly,
        // newline and all.
        assertEquals("Store name must not be empty\n", ((Label) find(santa, "lblNotificatn")).getText());
        type(santa, "storeName", "Marina Store");
        // The first Next now passes with a store name, and the second, on the users page with no
        // user, is refused; startsWith leaves the rest of the message unchecked.
        click(santa, "btnNext");
        click(santa, "btnNext");
        String message = ((Label) find(santa, "lblNotificatn")).getText();
        assertTrue(message.startsWith("No Active user created"), message);
        // newuser still being found shows the wizard stayed on the Roles and Users page.
        assertNotNull(find(santa, "newuser"));
    }

    @Test
    void savingAnEditedUserAndStartingANewOneLeavesTheSavedUserAsItWas() throws Exception {
        TestDb.fresh();
        Santa santa = start();
        type(santa, "nameTextField", "Lagos Shop");
        type(santa, "storeName", "Marina Store");
        type(santa, "storeCode", "S001");
        click(santa, "btnNext");
        addAdministrator(santa);
        // Opens the saved user for editing, then starts a new one; typing the new first name must
        // not reach the fn label of the saved user.
        click(santa, "edit");
        click(santa, "btnAddnew");
        type(santa, "firstnametxt", "Bola");
        assertEquals("Ada", ((Label) find(santa, "fn")).getText());
    }

    @Test
    void administratorOnTodaysBusinessDayEntersTheMainPage() throws Exception {
        // The shop's business day is today, so an administrator goes straight in; these tests
        // assume users made by shop and addUser sign in with secret1.
        shop(LocalDate.now(), "admin", UserType.Administrator);
        Santa santa = signIn("admin", "secret1");
        assertTrue(fx(() -> santa.stage.getScene().getRoot()) instanceof MainPage);
        assertEquals("admin", santa.currentUser.getUserName());
    }

    @Test
    void aRenamedCompanyStillLetsItsUsersSignIn() throws Exception {
        shop(LocalDate.now(), "admin", UserType.Administrator);
        Santa santa = signIn("admin", "secret1");
        waitFor(() -> santa.mainpage != null);
        // The company screen is opened directly on the main page; the two nulls are passed as they
        // stand.
        fxRun(() -> santa.mainpage.setContent(new CompanyPane(null, null, santa.mainpage), true));
        type(santa, "nameTextField", "Lagos Shop Ltd");
        click(santa, "doneButton");
        // logOut throws a checked exception, which the Runnable given to fxRun cannot, so it is
        // wrapped.
        fxRun(() -> {
            try {
                santa.logOut();
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        type(santa, "usernametxt", "admin");
        type(santa, "passwordtxt", "secret1");
        click(santa, "loginbutton");
        assertTrue(fx(() -> santa.stage.getScene().getRoot()) instanceof MainPage);
        // After signing in again, the user's parent company carries the new name, so the rename
        // did not cut users off from their company.
        assertEquals("Lagos Shop Ltd", santa.currentUser.getParentCompany().getName());
    }

    @Test
    void administratorOnAnotherDayPicksTheBusinessDay() throws Exception {
        // The stored day is three days back, so an administrator is kept on the LoginPane with the
        // date picker shown. For example, with today the 10th, the stored day is the 7th; picking
        // the 9th and firing the action lets the user in and stores the 9th as the company's
        // current day.
        DataAccess da = shop(LocalDate.now().minusDays(3), "admin", UserType.Administrator);
        Santa santa = signIn("admin", "secret1");
        DatePicker dp = (DatePicker) find(santa, "dp");
        assertTrue(fx(() -> santa.stage.getScene().getRoot()) instanceof LoginPane);
        assertTrue(dp.isVisible());
        fxRun(() -> {
            dp.setValue(LocalDate.now().minusDays(1));
            dp.fireEvent(new javafx.event.ActionEvent());
        });
        assertTrue(fx(() -> santa.stage.getScene().getRoot()) instanceof MainPage);
        CompanyDataList companies = new CompanyDataList(da);
        companies.selectAll();
        assertEquals(LocalDate.now().minusDays(1), companies.getOriginalList().get(0).getCurrentDay());
    }

    @Test
    void headOfficeRoleMovesTheBusinessDayToToday() throws Exception {
        // An Auditor on a shop two days behind is let in without a picker, and the company's day
        // is moved to today.
        DataAccess da = shop(LocalDate.now().minusDays(2), "auditor", UserType.Auditor);
        Santa santa = signIn("auditor", "secret1");
        assertTrue(fx(() -> santa.stage.getScene().getRoot()) instanceof MainPage);
        CompanyDataList companies = new CompanyDataList(da);
        companies.selectAll();
        assertEquals(LocalDate.now(), companies.getOriginalList().get(0).getCurrentDay());
    }

    @Test
    void wrongPasswordCountsAttemptsAndTheFourthLocksTheButton() throws Exception {
        shop(LocalDate.now(), "admin", UserType.Administrator);
        Santa santa = start();
        type(santa, "usernametxt", "admin");
        type(santa, "passwordtxt", "wrong");
        // Four clicks with the wrong password; the label shows the count reached and the button is
        // disabled after the fourth.
        for (int i = 0; i < 4; i++) {
            click(santa, "loginbutton");
        }
        assertEquals("Username or Password does not match,4 attempt(s)", ((Label) find(santa, "lblerror")).getText());
        assertTrue(find(santa, "loginbutton").isDisabled());
    }

    @Test
    void mainPageShowsThePurchasingButtonsEachRoleMayUse() throws Exception {
        DataAccess da = shop(LocalDate.now(), "admin", UserType.Administrator);
        addUser(da, "seller", UserType.SalesPerson);
        Santa admin = signIn("admin", "secret1");
        // The administrator sees all five purchasing buttons.
        for (String id : new String[]{"btnPurchaseRequest", "btnApproval", "btnSupplier", "btnNewProduct", "btnCrossDock"}) {
            assertTrue(find(admin, id).isVisible(), id);
        }
        // A second sign-in in the same test starts another Santa; the salesperson gets Purchase
        // Request but not Approval or New Product.
        Santa seller = signIn("seller", "secret1");
        Node approval = find(seller, "btnApproval");
        assertFalse(approval.isVisible());
        assertFalse(find(seller, "btnNewProduct").isVisible());
        assertTrue(find(seller, "btnPurchaseRequest").isVisible());
    }
}

