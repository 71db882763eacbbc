/*
 * Drives the sync screens and jobs of the running program end to end against the StandIn server.
 * Each test builds a fresh database through TestDb.fresh() and seeds a shop with ikeja, and some
 * also seed a sale with sale. The test then either calls SyncData directly or signs in and works a
 * pane. Results are checked by querying the database with one, reading toasts or polling mail,
 * mostly through waitFor because the network work finishes off the test thread. Tests that sign in
 * cancel santa.timer at the end so its scheduled work stops.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Company;
import com.sylator.santa.IWebCallBack;
import com.sylator.santa.Log;
import com.sylator.santa.ManualPendingStatus;
import com.sylator.santa.ObjectDb;
import com.sylator.santa.RequestApprovalUser;
import com.sylator.santa.RequestTypeEnum;
import com.sylator.santa.Sale;
import com.sylator.santa.SaleItem;
import com.sylator.santa.SaleStatus;
import com.sylator.santa.SalesMode;
import com.sylator.santa.SampleTest;
import com.sylator.santa.StandIn;
import com.sylator.santa.SyncSetting;
import com.sylator.santa.TestDb;
import com.sylator.santa.UserType;
import com.sylator.santa.WebRequest;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.SyncSettingDataList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs that talk to the back office, the OMS and the ERP through the stand-in: background sync,
 * Sync Setting, Data Reload, approval-mail users, self-update, the token sample.
 */
class SyncTest extends FxTest {

    /**
     * STORE is the seeded shop's store code and B2B location code, and the store of every seeded
     * sale and sale line, so queries can filter on it.
     */
    static final String STORE = "IKJ001";
    /**
     * Ten minutes before the class loads (600000 ms = 10 × 60 × 1000); it is evaluated once, so
     * every test shares it, and it fills each timestamp of the seeded SyncSetting with a time
     * already past.
     */
    static final Timestamp LONG_AGO = new Timestamp(System.currentTimeMillis() - 600000);

    /** A shop at a store the back office knows, its admin, and its servers at the stand-in. */
    static Company ikeja(DataAccess da) throws Exception {
        Company company = new Company(da);
        company.setName("Lagos Shop");
        company.setStoreCode(STORE);
        company.setStoreName("Ikeja Store");
        company.setB2bLocationCode(STORE);
        // LAGM001 is also the fromLocationCode of the transfer the background-sync test posts, so
        // the pulled transfer comes from this shop's hub.
        company.setHubLocationCode("LAGM001");
        company.setSalesMode(SalesMode.Bargain);
        company.setCurrentDay(LocalDate.now());
        company.insert();
        // Every test of this class that signs in does so as this user, with signIn("admin",
        // "secret1").
        addUser(da, "admin", UserType.Administrator);
        // Both server URLs point at StandIn.url(), one with the api/ suffix, and the five LONG_AGO
        // values fill every timestamp the constructor takes.
        new SyncSetting(StandIn.url() + "api/", StandIn.url(), 1, LONG_AGO, LONG_AGO, LONG_AGO, LONG_AGO, LONG_AGO, da).insert();
        return company;
    }

    /**
     * Inserts one completed Bargain sale of 24000 with a single power-bank line and returns its
     * invoice number; manual sets the manual flag and a reason text, which the pending-sale test
     * uses to get a sale the back office leaves unsynced.
     */
    static int sale(DataAccess da, Company company, boolean manual) throws Exception {
        // The cast applies to the remainder before 100000 is added, so for a nonnegative nanoTime
        // the invoice lies between 100000 and 900099999; e.g. 1234567890123 % 900000000 =
        // 667890123, plus 100000 gives 667990123.
        int invoice = (int) (System.nanoTime() % 900000000) + 100000;
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Sale sale = new Sale("", now, now, invoice, 24000d, 24000d, 0d, 0d, 0d, SalesMode.Bargain, "Ikeja Shop", "Ngozi Adeyemi", "admin",
                false, "", "", false, false, 0d, STORE, "", manual, manual ? "price agreed with manager" : "", "Retail", STORE, "",
                String.valueOf(invoice), "", "", "", 0d, ManualPendingStatus.Completed.name(), "08031234567", "", "", "", "", "", "", "",
                SaleStatus.COMPLETED.name(), "", "", "", "", "", da);
        sale.setParentCompany(company);
        sale.insert();
        // The line carries the sale's invoice number, which links it to the sale, and item
        // AC-PB-20K, which the background-sync test later expects in both StockItem and
        // StockItemB2B.
        new SaleItem(1f, 0f, 0f, 0f, 24000d, false, "AC-PB-20K", "Pieces", invoice, 0d, "", STORE, "Power Bank 20000mAh", 20000d, 24000d, "", da).insert();
        return invoice;
    }



    /**
     * Posts a pending inbound transfer to StandIn, then signs in and starts the sync timer and
     * waits for five Success rows in Log. After that the sale must be flagged synced with an SO-
     * id, the transfer and its two-unit line must be pulled into Request and RequestItem, and the
     * sale's item must be in both stock tables.
     */
    @Test
    void backgroundSyncPushesCompletedSalesAndPullsTransfersAndProducts() throws Exception {
        DataAccess da = TestDb.fresh();
        Company company = ikeja(da);
        int invoice = sale(da, company, false);
        // Deriving the transfer code from the invoice gives each run a code no earlier run posted,
        // which the lookups by code below rely on.
        String transfer = "TR-" + invoice;
        CompletableFuture<String> posted = new CompletableFuture<>();
        new WebRequest(WebRequest.CREATE_TRANSFER, RequestTypeEnum.POST, "[{\"recId\":\"" + transfer + "\",\"status\":\"PENDING\","
                + "\"fromLocationCode\":\"LAGM001\",\"toLocationCode\":\"" + STORE + "\",\"requesttype\":\"Inbound\",\"requestUser\":\"hub\","
                + "\"transferOrderLines\":[{\"requestCode\":\"" + transfer + "\",\"itemId\":\"TV-43FHD\",\"itemName\":\"43 inch TV\",\"quantityTransfer\":2}]}]",
                null, new IWebCallBack() {
            // The callbacks complete the future, exceptionally on error or timeout, so the wait
            // below turns a failed post into a thrown exception.
            public void onSuccess(String response) { posted.complete(response); }
            public void onError(String message) { posted.completeExceptionally(new Exception(message)); }
            public void onTimeOut(String message) { posted.completeExceptionally(new Exception(message)); }
        }).execute(false);
        // Blocks up to 30 seconds, so sync never starts without the transfer already at StandIn.
        posted.get(30, TimeUnit.SECONDS);

        Santa santa = signIn("admin", "secret1");
        waitFor(() -> santa.mainpage != null);
        santa.startSyncTimer();

        // Sync runs off the test thread, so the asserts below are only read once the Log holds
        // five Success rows.
        waitFor(() -> one(da, "select count(*) from Log where status='Success'", null).equals("5"));
        // syncFlag 1 marks the sale as pushed; in the pending-sale test it stays 0.
        assertEquals("1", one(da, "select syncFlag from Sale where invoiceNumber=?", invoice));
        // After the push, saleId holds the back office's sale order id, which starts with SO-.
        assertTrue(one(da, "select saleId from Sale where invoiceNumber=?", invoice).startsWith("SO-"));
        assertEquals(transfer, one(da, "select code from Request where code=?", transfer));
        assertEquals("2", one(da, "select quantity from RequestItem where requestCode=?", transfer));
        assertNotNull(one(da, "select quantity from StockItem where itemCode=?", "AC-PB-20K"));
        assertNotNull(one(da, "select quantity from StockItemB2B where itemCode=?", "AC-PB-20K"));
        santa.timer.cancel();
    }

    /**
     * A manual sale is pushed with pushSales on a SyncData built without signing in; the answer
     * must be Saved, yet the sale keeps syncFlag 0.
     */
    @Test
    void aSaleTheBackOfficeLeavesPendingStaysUnsynced() throws Exception {
        DataAccess da = TestDb.fresh();
        Company company = ikeja(da);
        int invoice = sale(da, company, true);
        CompletableFuture<String> done = new CompletableFuture<>();
        new SyncData(null, da, company).pushSales(SyncSettingDataList.getSyncSetting(da), null, WebRequest.CREATE_SALEORDER, new IWebCallBack() {
            // Each callback completes the future normally with its text, so an error or timeout
            // fails the equality check below and shows that text, instead of throwing from get.
            public void onSuccess(String response) { done.complete(response); }
            public void onError(String message) { done.complete(message); }
            public void onTimeOut(String message) { done.complete(message); }
        });
        assertEquals("Saved", done.get(30, TimeUnit.SECONDS));
        assertEquals("0", one(da, "select syncFlag from Sale where invoiceNumber=?", invoice));
    }

    /**
     * Points the HTTPS proxy at a port nothing listens on, so getProducts cannot reach a server;
     * it must return a Failure log with the authentication message and write no StockItem rows.
     */
    @Test
    void aFailedSignInIsLoggedAsUnableToAuthenticate() throws Exception {
        DataAccess da = TestDb.fresh();
        Company company = ikeja(da);
        String proxyPort = System.getProperty("https.proxyPort");
        // Port 0 asks the OS for a free port; closing the socket at the end of the try leaves that
        // port with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            Log log = new SyncData(null, da, company).getProducts(SyncSettingDataList.getSyncSetting(da), null);
            assertEquals("Failure", log.getStatus());
            assertEquals("Unable to authenticate, please try again", log.getmsg());
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
        }
        assertEquals("0", one(da, "select count(*) from StockItem", null));
    }

    /**
     * Seeds a Log row and saves a last log deletion six days back in the local ObjectDb, then
     * starts the program; the start must delete the row and set the last deletion date to today.
     */
    @Test
    void theStartClearsALogOlderThanFiveDays() throws Exception {
        DataAccess da = TestDb.fresh();
        ikeja(da);
        new Log("an old pass", new Date(), "Success", "", da).insert();
        // When no local ObjectDb has been saved yet, a new one is made so the date can still be
        // set and saved.
        ObjectDb objectDb = ObjectDb.loadLocalDb() == null ? new ObjectDb() : ObjectDb.loadLocalDb();
        objectDb.setLastlogdeletedate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)));
        objectDb.saveLocalDb();
        start();
        assertEquals("0", one(da, "select count(*) from Log where msg=?", "an old pass"));
        // The saved date goes through java.sql.Date to compare only the calendar day, not the time
        // it was saved.
        assertEquals(LocalDate.now(), new java.sql.Date(ObjectDb.loadLocalDb().getLastlogdeletedate().getTime()).toLocalDate());
    }

    /**
     * Opens Sync Setting and checks that its log table lists the seeded row. On the second tab, an
     * interval of "ten" must raise the parse error as a toast and leave the back-office URL
     * unchanged. An interval of 3 must then be saved and replace santa.timer, and btnStore must
     * load the shop's store into Store.
     */
    @Test
    void syncSettingSavesTheServersRestartsTheTimerLoadsStoresAndShowsTheLog() throws Exception {
        DataAccess da = TestDb.fresh();
        ikeja(da);
        new Log("0 sale pushed to D365", new Date(), "Success", "", da).insert();
        Santa santa = signIn("admin", "secret1");
        waitFor(() -> santa.mainpage != null);
        fxRun(() -> santa.mainpage.setContent(new SyncSettingPane(santa), true));
        TableView<?> log = (TableView<?>) find(santa, "logTb");
        assertEquals(1, fx(() -> log.getItems().size()));

        TabPane tabs = (TabPane) find(santa, "tabPane");
        fxRun(() -> tabs.getSelectionModel().select(1));
        // The old Timer is kept so assertNotSame can show that a good save builds a new one.
        Timer before = santa.timer;
        // An interval that is not a number is refused before either server is changed.
        String server = santa.syncSetting.getBEURL();
        type(santa, "endPointUrl", server + "next/");
        type(santa, "tbSyncInterval", "ten");
        click(santa, "btnSaveEndPoints");
        waitFor(() -> toasts(santa).contains("For input string: \"ten\""));
        assertEquals(server, santa.syncSetting.getBEURL());
        // The URL is typed back to the original before the good save, so the store load below
        // still reaches StandIn.
        type(santa, "endPointUrl", server);
        type(santa, "tbSyncInterval", "3");
        click(santa, "btnSaveEndPoints");
        // Read from the database, not the pane, to prove the save was written.
        assertEquals(3, SyncSettingDataList.getSyncSetting(da).getSyncInterval());
        assertNotSame(before, santa.timer);

        click(santa, "btnStore");
        waitFor(() -> STORE.equals(one(da, "select code from Store where code=?", STORE)));
        santa.timer.cancel();
    }

    /** The texts of the toasts the main page shows over the program's window. */
    static java.util.List<String> toasts(Santa santa) throws Exception {
        // Toasts are found as popup windows owned by the program's stage. applyCss makes each
        // popup's controls build their skins first, so the labels inside them exist when lookupAll
        // searches for the label style class. A toast that has already closed is no longer among
        // the windows.
        return fx(() -> javafx.stage.Window.getWindows().stream()
                .filter(w -> w instanceof javafx.stage.PopupWindow && ((javafx.stage.PopupWindow) w).getOwnerWindow() == santa.stage)
                .flatMap(w -> {
                    w.getScene().getRoot().applyCss();
                    return w.getScene().getRoot().lookupAll(".label").stream();
                }).map(n -> ((javafx.scene.control.Labeled) n).getText()).collect(java.util.stream.Collectors.toList()));
    }

    /**
     * Adds one empty account row and saves; the pane must show the all-fields toast and insert no
     * AccountDetail row.
     */
    @Test
    void saveAccountsWithAnEmptyAddedRowAsksForAllFieldsAndSavesNothing() throws Exception {
        DataAccess da = TestDb.fresh();
        ikeja(da);
        Santa santa = signIn("admin", "secret1");
        waitFor(() -> santa.mainpage != null);
        SyncSettingPane pane = fx(() -> {
            SyncSettingPane settings = new SyncSettingPane(santa);
            santa.mainpage.setContent(settings, true);
            return settings;
        });
        TabPane tabs = (TabPane) find(santa, "tabPane");
        fxRun(() -> tabs.getSelectionModel().select(1));
        javafx.scene.Node add = find(santa, "btnAdd");
        // find returns a plain Node here, so a MOUSE_CLICKED event is built and fired at it:
        // primary button down, click count 1, marked synthesized, no pick result.
        fxRun(() -> add.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, true, false, false, null)));
        // One child in RepeatingVB confirms the empty row exists before saving.
        assertEquals(1, fx(() -> pane.RepeatingVB.getChildren().size()));
        click(santa, "btnSaveAccDetail");
        waitFor(() -> toasts(santa).contains("you must fill all field "));
        assertEquals("0", one(da, "select count(*) from AccountDetail", null));
        santa.timer.cancel();
    }

    /**
     * Loads the store from the back office until its email column reads NULL through one, then
     * sends a reminder mail from the Purchase Order close pane; the captured mail must carry no
     * Reply-To header.
     */
    @Test
    void aMailFromAStoreWithoutEmailCarriesNoReplyTo() throws Exception {
        DataAccess da = TestDb.fresh();
        ikeja(da);
        Santa santa = signIn("admin", "secret1");
        waitFor(() -> santa.mainpage != null);
        fxRun(() -> santa.mainpage.setContent(new SyncSettingPane(santa), true));
        click(santa, "btnStore");
        waitFor(() -> "NULL".equals(one(da, "select email from Store where code=?", STORE)));

        // Purchase Order(Cancel): the reminder mail of an order
        fxRun(() -> {
            PurchaseOrderClosePane pane = new PurchaseOrderClosePane(santa);
            santa.mainpage.setContent(pane, true);
            pane.dialog = new com.jfoenix.controls.JFXDialog(pane.stackPane, new MailControl(pane, null), com.jfoenix.controls.JFXDialog.DialogTransition.NONE);
            pane.dialog.show();
        });
        // nanoTime in the subject keeps this mail apart from any other that mail(...) can see.
        String subject = "Overdue order " + System.nanoTime();
        type(santa, "tbRecipient", "sales@sapphire.example");
        type(santa, "tbSubject", subject);
        type(santa, "tbMail", "Please deliver the phones.");
        click(santa, "btnSend");
        waitFor(() -> mail(subject) != null);
        // The whole mail text is the assertion message, so a failure shows its headers.
        assertFalse(mail(subject).contains("Reply-To"), mail(subject));
        santa.timer.cancel();
    }

    /**
     * Fires Bank and then Dimensions on Data Reload; banks must fill AccountDetail, and dimensions
     * must fill CostCenter, BusinessUnit and BusinessStream.
     */
    @Test
    void dataReloadLoadsBanksAndDimensions() throws Exception {
        DataAccess da = TestDb.fresh();
        ikeja(da);
        Santa santa = signIn("admin", "secret1");
        waitFor(() -> santa.mainpage != null);
        fxRun(() -> {
            try {
                // The DataReload constructor can throw a checked exception, which is rethrown
                // unchecked from the lambda.
                santa.mainpage.setContent(new DataReload(santa), true);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        ButtonBase bank = (ButtonBase) find(santa, "btnBank");
        ButtonBase dimensions = (ButtonBase) find(santa, "btnDim");
        fxRun(bank::fire);
        waitFor(() -> !"0".equals(one(da, "select count(*) from AccountDetail", null)));
        fxRun(dimensions::fire);
        waitFor(() -> !"0".equals(one(da, "select count(*) from CostCenter", null)));
        // Business units and streams are only checked after the wait on CostCenter has passed.
        assertNotEquals("0", one(da, "select count(*) from BusinessUnit", null));
        assertNotEquals("0", one(da, "select count(*) from BusinessStream", null));
        santa.timer.cancel();
    }

    /**
     * Starts both reloads in one FX task, then waits until stackPane's child count is back to what
     * it was before either started; a progress bar left behind would keep the count higher.
     */
    @Test
    void twoDataReloadsStartedTogetherBothTakeTheirProgressBarAway() throws Exception {
        DataAccess da = TestDb.fresh();
        ikeja(da);
        Santa santa = signIn("admin", "secret1");
        waitFor(() -> santa.mainpage != null);
        DataReload reload = fx(() -> new DataReload(santa));
        fxRun(() -> santa.mainpage.setContent(reload, true));
        // The child count before any reload is the baseline the final wait compares against.
        int shown = fx(() -> reload.stackPane.getChildren().size());
        ButtonBase bank = (ButtonBase) find(santa, "btnBank");
        ButtonBase dimensions = (ButtonBase) find(santa, "btnDim");
        fxRun(() -> {
            bank.fire();
            dimensions.fire();
        });
        waitFor(() -> fx(() -> reload.stackPane.getChildren().size()) == shown);
        santa.timer.cancel();
    }

    /**
     * Opens the approval-mail page and waits for its table to list at least one user from the back
     * office, whose email must not be empty.
     */
    @Test
    void approvalsShowTheApprovingUsersOfTheBackOffice() throws Exception {
        DataAccess da = TestDb.fresh();
        ikeja(da);
        Santa santa = signIn("admin", "secret1");
        waitFor(() -> santa.mainpage != null);
        AdminMailConfig page = fx(() -> {
            AdminMailConfig config = new AdminMailConfig(santa);
            santa.mainpage.setContent(config, true);
            return config;
        });
        waitFor(() -> fx(() -> page.table.getItems().size()) > 0);
        RequestApprovalUser user = fx(() -> page.table.getItems().get(0));
        assertFalse(user.getEmail().isEmpty());
        santa.timer.cancel();
    }

    /**
     * Marks the installed version as updated an hour ago and copies the program's jar into the
     * update feed, then starts the program. The first start must show UpdatePage and record the
     * feed file's time as the last update date. A second start must show LoginPane.
     */
    @Test
    void aNewerJarInTheFeedIsInstalledAtTheStartAndTheNextStartSignsIn() throws Exception {
        DataAccess da = TestDb.fresh();
        ikeja(da);
        ObjectDb installed = new ObjectDb();
        installed.setLastUpdateDate(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)));
        installed.saveLocalDb();
        File jar = AppLoader.getAppFile("Santa.jar");
        // The copy goes under update/ in the folder named by the standin.dir property.
        File feed = new File(System.getProperty("standin.dir"), "update/Santa.jar");
        Files.copy(jar.toPath(), feed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            Santa santa = start();
            assertTrue(fx(() -> santa.stage.getScene().getRoot()) instanceof UpdatePage);
            // The file time is cut to whole seconds before comparing, e.g. 123456 ms becomes
            // 123000, so only the seconds have to match.
            waitFor(() -> ObjectDb.loadLocalDb().getLastUpdateDate() != null
                    && ObjectDb.loadLocalDb().getLastUpdateDate().getTime() == feed.lastModified() / 1000 * 1000);
            assertEquals(feed.length(), jar.length());
            Santa again = start();
            assertTrue(fx(() -> again.stage.getScene().getRoot()) instanceof LoginPane);
        } finally {
            // Deletes the feed copy, even after a failure, so no later start finds a newer jar.
            feed.delete();
        }
    }

    /**
     * Deletes cache.json and runs SampleTest with System.out captured; the output must show an
     * access token and the cache file must not be empty.
     */
    @Test
    void theTokenSampleSignsInAndKeepsItsCache() throws Exception {
        File cache = new File("cache.json");
        cache.delete();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            SampleTest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // (?s) lets .* span line breaks, so the token line may be anywhere in the output; \w+
        // needs at least one word character after the label.
        assertTrue(printed.toString().matches("(?s).*Access token: \\w+.*"));
        assertTrue(cache.length() > 0);
    }
}
