/*
 * Drives transfer requests through the Transfer and B2B screens of a signed-in session against the
 * StandIn back office. signedIn seeds a shop, three stores and a SyncSetting and signs in, and
 * menu opens a screen through the main page's menu. raiseRequest, approve, released and
 * sendB2BRequest carry a request from PENDING through APPROVED and RELEASED so each test can check
 * a later step. Every test calls signedIn first, directly or through releaseScanDialog, which sets
 * the shared da and santa the helpers use, and stopSync cancels the sync timer after each test.
 * Progress is read from the local Request tables with one and from the back office's listings with
 * standIn.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Company;
import com.sylator.santa.Request;
import com.sylator.santa.RequestStatus;
import com.sylator.santa.RequestType;
import com.sylator.santa.RequestitemSerial;
import com.sylator.santa.SalesMode;
import com.sylator.santa.StandIn;
import com.sylator.santa.Store;
import com.sylator.santa.SyncSetting;
import com.sylator.santa.TestDb;
import com.sylator.santa.UserType;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The transfer jobs of the Transfer and B2B menus of the main page, between stores the stand-in
 * holds: Ikeja (IKJ001), Lekki (LEK002) and the Lagos warehouse (LAGM001).
 */
class TransferTest extends FxTest {

    /**
     * The current test's database; signedIn replaces it, and one and b2bLocation work on it.
     */
    DataAccess da;
    /**
     * The signed-in program; helpers reach its panes through mainpage.menuControl, and stopSync
     * cancels its timer.
     */
    Santa santa;

    /** A shop at the given store, its user of the given role signed in, its servers at the stand-in. */
    void signedIn(String storeCode, UserType role) throws Exception {
        // Each call takes a new database from TestDb.fresh and drops the one before.
        da = TestDb.fresh();
        Company company = new Company(da);
        company.setName("Lagos Shop");
        company.setStoreCode(storeCode);
        company.setStoreName(storeCode);
        // The B2B location is LAGM001 whatever store is given, so B2B requests are raised from the
        // Lagos warehouse; b2bLocation changes it later.
        company.setB2bLocationCode("LAGM001");
        company.setSalesMode(SalesMode.Bargain);
        company.setCurrentDay(LocalDate.now());
        company.insert();
        addUser(da, "ada", role);
        // Each pair is code then name, and the address is the name plus " address", e.g. "Ikeja
        // Store address", as the printed-release test expects.
        for (String[] s : new String[][]{{"IKJ001", "Ikeja Store"}, {"LEK002", "Lekki Store"}, {"LAGM001", "Lagos MWH50"}}) {
            new Store(s[1], s[0], s[1] + " address", "", "", da).insert();
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        new SyncSetting(StandIn.url() + "api/", StandIn.url(), 60, now, now, now, now, now, da).insert();
        santa = signIn("ada", "secret1");
        // Waits on the FX thread for the main page, its menu control and its scene, since menu
        // fires the main page's buttons and reads menuControl fields.
        waitFor(() -> fx(() -> santa.mainpage != null && santa.mainpage.menuControl != null && santa.mainpage.getScene() != null));
    }

    /**
     * Walks up the parents until a node of the given type is found and returns it cast; here it
     * reaches the New Request form that holds a lines box. If no ancestor matches, the walk
     * reaches null, isInstance(null) is false, and getParent on null throws NullPointerException.
     */
    static <T> T ancestor(javafx.scene.Node node, Class<T> type) {
        while (!type.isInstance(node)) {
            node = node.getParent();
        }
        return type.cast(node);
    }

    @AfterEach
    void stopSync() {
        // Runs after each test, also a failed one; santa is still null when a test failed before
        // signing in.
        if (santa != null && santa.timer != null) {
            santa.timer.cancel();
        }
    }

    /**
     * Opens a screen as a user would, all in one FX task: the menu button, then the card button
     * held in the MenuControl field named card (read by reflection with setAccessible), then the
     * context-menu item whose text equals entry. The card decides which "Transfer" entry is meant,
     * since both btnTransfer and btnB2B have one. A missing field becomes IllegalStateException; a
     * missing entry makes get throw NoSuchElementException.
     */
    void menu(String card, String entry) throws Exception {
        fxRun(() -> {
            santa.mainpage.btnMenu.fire();
            try {
                java.lang.reflect.Field field = MenuControl.class.getDeclaredField(card);
                field.setAccessible(true);
                ((ButtonBase) field.get(santa.mainpage.menuControl)).fire();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
            santa.mainpage.menuControl.contextMenu.getItems().stream().filter(i -> entry.equals(i.getText())).findFirst().get().fire();
        });
    }


    /**
     * Shorthand for one on this test's database.
     */
    String one(String sql, String value) throws Exception {
        return one(da, sql, value);
    }

    /** New Request from the Transfer screen: two units of an item asked of another store. */
    String raiseRequest(String fromStore, String item) throws Exception {
        menu("btnTransfer", "Transfer");
        click(santa, "btnNew");
        ComboBox<Store> source = (ComboBox<Store>) find(santa, "cmbToStore");
        // The store asked for goods is picked in cmbToStore and is saved as the request's
        // toStoreCode, as the first test checks; stores whose name ends in Bulk are passed over so
        // a bulk entry with the same code is never chosen.
        fxRun(() -> source.getSelectionModel().select(source.getItems().stream().filter(s -> fromStore.equals(s.getCode()) && !s.getName().endsWith("Bulk")).findFirst().get()));
        Pane lines = (Pane) find(santa, "vbRepeatingRequested");
        type(santa, "SearchTextField", item);
        click(santa, "btnAdd");
        // Exactly one line must appear, so a search that adds nothing or adds twice stops here.
        waitFor(() -> fx(() -> lines.getChildren().size()) == 1);
        // Two units are set on the line's product; approve and released later work with those two.
        fxRun(() -> ((RequestItemRepeatingCart) lines.getChildren().get(0)).product.setQuantity(2));
        type(santa, "Comment", "Restock");
        // The code is read from the form that holds the lines, so the saved row can be found
        // afterwards.
        String code = fx(() -> ancestor(lines, NewRequestPane.class).request.getCode());
        click(santa, "btnRequest");
        // PENDING in the local Request table marks the send as done.
        waitFor(() -> "PENDING".equals(one("select status from Request where code=?", code)));
        return code;
    }

    /** Transfer(Admin Approve): the request's row, once the back office lists it. */
    TableView<Request> adminApprove(String code) throws Exception {
        menu("btnTransfer", "Transfer(Admin Approve)");
        TableView<Request> table = (TableView<Request>) find(santa, "tbRequest");
        // The table fills from the back office, so this waits until the code is listed.
        waitFor(() -> fx(() -> table.getItems().stream().anyMatch(r -> code.equals(r.getCode()))));
        return table;
    }

    /** Transfer(Admin Approve): every line approved in full and posted, as the Approve button and the Yes of the banner post it. */
    void approve(String code) throws Exception {
        TableView<Request> table = adminApprove(code);
        AdminTransfer approve = santa.mainpage.menuControl.transferPaneAdmin;
        fxRun(() -> {
            // The row is chosen and yes() called directly; each line is approved in full by
            // copying its requested quantity, e.g. 2 requested gives 2 approved.
            approve.selectedRequestRow = table.getItems().stream().filter(r -> code.equals(r.getCode())).findFirst().get();
            approve.selectedRequestRow.getItems().forEach(i -> i.setApprovedQty(i.getQuantity()));
            approve.yes();
        });
        // Done once the back office's regular request search for the code reports APPROVED.
        waitFor(() -> standIn("RRequest/GetRequestsRegular?searchString=" + code).contains("\"APPROVED\""));
    }

    /**
     * Ikeja asks Lekki for two phones and the request is approved. The shop is then switched to
     * Lekki, which reloads the request and releases both units. The local row must end RELEASED
     * with releasedQuantity 2.
     */
    @Test
    void storeRequestIsSentThenApprovedFromAdminApproveAndReleasedAtTheSource() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        String code = raiseRequest("LEK002", "PH-A15-128");
        assertEquals("LEK002", one("select toStoreCode from Request where code=?", code));
        assertEquals("2", one("select quantity from RequestItem where requestCode=?", code));

        approve(code);

        // The source store reloads it, releases both units and prints the release note
        da.performDbOperation("update Company set storeCode='LEK002'", da.getEmptyParameterValues());
        santa.currentUser.getParentCompany().setStoreCode("LEK002");
        TransferPane transfers = santa.mainpage.menuControl.transferPane;
        Request request = fx(() -> {
            Request r = new Request(da);
            r.setCode(code);
            // reloadRequest fetches the request by code into the local tables; the wait below is
            // on its local status becoming APPROVED.
            transfers.reloadRequest(r);
            return r;
        });
        waitFor(() -> "APPROVED".equals(one("select status from Request where code=?", code)));
        Request loaded = fx(() -> {
            // backFromChild runs before the request is taken from requestItemDataList's original
            // list.
            transfers.backFromChild();
            return transfers.requestItemDataList.getOriginalList().stream().filter(r -> code.equals(r.getCode())).findFirst().get();
        });
        fxRun(() -> {
            loaded.getItems().forEach(i -> {
                // Released and temp quantities are both set to 2, the full approved amount.
                i.setReleasedQuantity(2);
                i.setTempQty(2);
            });
            // Release is called directly, after accptRelease is set to a new Button that belongs
            // to no scene.
            transfers.accptRelease = new javafx.scene.control.Button();
            transfers.Release(loaded);
        });
        waitFor(() -> "RELEASED".equals(one("select status from Request where code=?", code)));
        assertEquals("2", one("select releasedQuantity from RequestItem where requestCode=?", code));
    }

    /**
     * On the second tab of a new request, Lekki is picked in cmbFromStore1 and Ikeja in
     * cmbTowareHouse1. The saved request must come from IKJ001 and go to Lekki Store, so the first
     * combo holds the receiving store and the second the sending one.
     */
    @Test
    void anOutboundRequestLeavesTheChosenWarehouseForTheChosenStore() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        menu("btnTransfer", "Transfer");
        click(santa, "btnNew");
        javafx.scene.control.TabPane tabs = (javafx.scene.control.TabPane) find(santa, "tabPane");
        fxRun(() -> tabs.getSelectionModel().select(1));
        ComboBox<Store> to = (ComboBox<Store>) find(santa, "cmbFromStore1");
        ComboBox<Store> from = (ComboBox<Store>) find(santa, "cmbTowareHouse1");
        fxRun(() -> {
            to.getSelectionModel().select(to.getItems().stream().filter(s -> "LEK002".equals(s.getCode())).findFirst().get());
            from.getSelectionModel().select(from.getItems().stream().filter(s -> "IKJ001".equals(s.getCode())).findFirst().get());
        });
        Pane lines = (Pane) find(santa, "vbRepeatingRequested1");
        type(santa, "SearchTextField1", "TV-43FHD");
        click(santa, "btnAdd1");
        waitFor(() -> fx(() -> lines.getChildren().size()) == 1);
        type(santa, "Comment1", "Restock");
        // The code is read from the form before sending, to find the saved row.
        String code = fx(() -> ancestor(lines, NewRequestPane.class).request.getCode());
        click(santa, "btnRequest1");
        waitFor(() -> "PENDING".equals(one("select status from Request where code=?", code)));
        assertEquals("IKJ001", one("select fromStoreCode from Request where code=?", code));
        assertEquals("Lekki Store", one("select toStoreName from Request where code=?", code));
    }

    /**
     * Seeds stock item PH-A15 and one Available serial SN-9 for it, then enters the serial in the
     * outbound search field; one line for PH-A15 carrying SN-9 must be added.
     */
    @Test
    void aScannedSerialAddsItsItemToTheOutboundRequest() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        new com.sylator.santa.StockItem("PH-A15", "Lagos Shop", 90000d, null, "Phones", "Galaxy A15", false, 25f, 0f, 0f,
                189500d, "", "Pieces", "Phones", 0, null, 0d, "", "", 0, "", "", "Pieces", 1f, da).insert();
        // The serial is written straight into PRODUCTSERIAL with quantity 1, system serial 9 and
        // warehouse 01.
        da.performDbOperation("insert into PRODUCTSERIAL(ITEMCODE, SERIAL, QUANTITY, SYSSERIAL, STATUS, WHSCODE) values(?,?,?,?,?,?)", new ParameterValue[]{
            new ParameterValue("itemCode", JDBCType.VARCHAR, "PH-A15"), new ParameterValue("serial", JDBCType.VARCHAR, "SN-9"),
            new ParameterValue("quantity", JDBCType.INTEGER, 1), new ParameterValue("sysSerial", JDBCType.INTEGER, 9),
            new ParameterValue("status", JDBCType.VARCHAR, "Available"), new ParameterValue("whsCode", JDBCType.VARCHAR, "01")});
        menu("btnTransfer", "Transfer");
        click(santa, "btnNew");
        javafx.scene.control.TabPane tabs = (javafx.scene.control.TabPane) find(santa, "tabPane");
        fxRun(() -> tabs.getSelectionModel().select(1));
        Pane lines = (Pane) find(santa, "vbRepeatingRequested1");
        type(santa, "SearchTextField1", "SN-9");
        javafx.scene.Node field = find(santa, "SearchTextField1");
        // An ActionEvent on the field stands for Enter, and no Add click follows, so the line can
        // only come from the serial lookup.
        fxRun(() -> field.fireEvent(new javafx.event.ActionEvent()));
        // Checked at once, without waitFor, so the line must be added within the action itself.
        assertEquals(1, (int) fx(() -> lines.getChildren().size()));
        com.sylator.santa.RequestItem item = fx(() -> ancestor(lines, NewRequestPane.class).request.getItems().get(0));
        assertEquals("PH-A15", item.getItemCode());
        assertEquals("SN-9", item.getSerials().get(0).getSerial());
    }

    /** The Resend for Approval button of the items dialog opened last; the dialog is closed when the button is not shown. */
    ButtonBase resend() throws Exception {
        // The button belongs to the items dialog opened last. When it is hidden, that dialog's
        // window is closed so the next check starts with none open. The button is returned either
        // way for the caller to test.
        ButtonBase button = (ButtonBase) find(santa, "btnResendApproval");
        fxRun(() -> {
            if (!button.isVisible()) {
                button.getScene().getWindow().hide();
            }
        });
        return button;
    }

    /** Fires the View button in the request's row of an admin table. */
    void view(TableView<Request> table, String code) throws Exception {
        fxRun(() -> {
            // Cells exist only for rows on screen, so the row is scrolled into view and CSS and
            // layout run before the lookup. The cell fired is the one in the code's row whose
            // graphic is a button labelled View; get throws when there is none.
            table.scrollTo(table.getItems().stream().filter(r -> code.equals(r.getCode())).findFirst().get());
            table.applyCss();
            table.layout();
            ((ButtonBase) table.lookupAll(".table-cell").stream().map(n -> (javafx.scene.control.TableCell<?, ?>) n)
                    .filter(c -> c.getTableRow() != null && c.getTableRow().getItem() != null && code.equals(((Request) c.getTableRow().getItem()).getCode())
                            && c.getGraphic() instanceof ButtonBase && "View".equals(((ButtonBase) c.getGraphic()).getText()))
                    .findFirst().get().getGraphic()).fire();
        });
    }

    /**
     * Ikeja raises a request to Lekki. View in Admin Approve and in Admin View must both hide
     * Resend for Approval. The request card's Items on the store's own Transfer screen must show
     * it, and firing it must send a mail naming the code.
     */
    @Test
    void resendForApprovalIsOfferedOnTheStoresTransferScreenOnly() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        String code = raiseRequest("LEK002", "TV-43FHD");

        view(adminApprove(code), code);
        assertFalse(resend().isVisible());
        view(adminView(code), code);
        assertFalse(resend().isVisible());

        // The store's own Transfer screen: the request card's Items, then Resend for Approval
        menu("btnTransfer", "Transfer");
        TransferPane transfers = santa.mainpage.menuControl.transferPane;
        ButtonBase items = fx(() -> {
            transfers.applyCss();
            // Cards sit in the pane's #fp box; the card whose request has the code is found, and
            // its #btnCount opens the items dialog.
            return (ButtonBase) ((Pane) transfers.lookup("#fp")).getChildren().stream().map(n -> (TransferCard) n)
                    .filter(c -> code.equals(c.request.getCode())).findFirst().get().lookup("#btnCount");
        });
        fxRun(items::fire);
        ButtonBase button = resend();
        assertTrue(button.isVisible());
        fxRun(button::fire);
        // Waits for a mail whose subject holds the code in parentheses followed by "needs your
        // attention".
        waitFor(() -> mail("(" + code + ") needs your attention") != null);
    }

    /** Transfer(Admin View) of the Lekki store, once it lists the request. */
    TableView<Request> adminView(String code) throws Exception {
        // Admin View lists by store: LEK002 is chosen and Search pressed, then this waits until
        // the code is listed.
        menu("btnTransfer", "Transfer(Admin View)");
        ComboBox<Store> stores = (ComboBox<Store>) find(santa, "cmbStore");
        fxRun(() -> stores.getSelectionModel().select(stores.getItems().stream().filter(s -> "LEK002".equals(s.getCode())).findFirst().get()));
        click(santa, "btnSearch");
        TableView<Request> table = (TableView<Request>) find(santa, "tbRequest");
        waitFor(() -> fx(() -> table.getItems().stream().anyMatch(r -> code.equals(r.getCode()))));
        return table;
    }

    /**
     * A request from Ikeja to Lekki must show in Admin View for Lekki with both store names filled
     * in.
     */
    @Test
    void adminViewFindsTheTransfersOfAStoreInADateRange() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        String code = raiseRequest("LEK002", "TV-43FHD");
        TableView<Request> table = adminView(code);
        Request found = fx(() -> table.getItems().stream().filter(r -> code.equals(r.getCode())).findFirst().get());
        assertEquals("Ikeja Store", found.getFromStoreName());
        assertEquals("Lekki Store", found.getToStoreName());
    }

    /** Transfer Release: both units of the approved request taken from the warehouse's bin and released. */
    Request released(String code) throws Exception {
        // Loads the request by code into Transfer Release and waits until it is Loaded. It then
        // puts both units in the first bin of the first line, sets 2 released and releases. Only
        // the first line and bin are filled, which fits the one-line, two-unit requests
        // raiseRequest makes.
        menu("btnTransfer", "Transfer Release");
        TransferReleasePane release = santa.mainpage.menuControl.transferReleasePane;
        Request request = new Request(da);
        request.setCode(code);
        fxRun(() -> release.loadSelectedRequest(request));
        // Loaded is a field of the request that is read here as the sign the load has finished.
        waitFor(() -> fx(() -> request.Loaded));
        fxRun(() -> {
            request.getItems().get(0).getRequestItemBins().get(0).setQuantity(2);
            request.getItems().get(0).setReleasedQuantity(2);
            release.Release(request);
        });
        waitFor(() -> "RELEASED".equals(one("select status from Request where code=?", code)));
        return request;
    }

    /**
     * The Lagos warehouse releases two power banks from bin LAGM001-R01, Ikeja accepts one, then
     * returns the other; local and back-office quantities are checked after each step.
     */
    @Test
    void warehouseReleasesFromItsBinsThenTheStoreAcceptsPartAndReturnsTheRest() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        String code = raiseRequest("LAGM001", "AC-PB-20K");
        approve(code);
        Request request = released(code);
        assertEquals("Lagos MWH50", request.getToStoreName());
        assertEquals("LAGM001-R01", request.getItems().get(0).getRequestItemBins().get(0).getCode());
        assertEquals("2", one("select QUANTITY from RequestItemBin where REQUESTCODE=?", code));
        TransferReleasePane release = santa.mainpage.menuControl.transferReleasePane;
        // docEntry holds a value above zero once the release is through.
        assertTrue(Integer.parseInt(one("select docEntry from Request where code=?", code)) > 0);

        // The requesting store accepts one unit now
        fxRun(() -> {
            // Accepting 1 of the 2 released is a part acceptance; acceptedQty must read 1 locally
            // and AcceptedQty 1 at the back office.
            request.getItems().get(0).setTempQty(1);
            release.Accept(request);
        });
        waitFor(() -> "ACCEPTED".equals(one("select status from Request where code=?", code)));
        assertEquals("1", one("select acceptedQty from RequestItem where requestCode=?", code));
        assertTrue(standIn("RRequest/GetRequestsRegular?searchString=" + code).contains("\"AcceptedQty\": 1"));

        // and returns the unit it did not receive
        fxRun(() -> release.Return(request));
        waitFor(() -> "1".equals(one("select returnedQty from RequestItem where requestCode=?", code)));
        assertTrue(standIn("RRequest/GetRequestsRegular?searchString=" + code).contains("\"RETURNED\""));
    }

    /** Transfer Release: selects the request, searches its code and, once the back office's status is in, tells what its Return button offers. */
    String returnOffered(String code, String status) throws Exception {
        // The request is selected, its code searched, and the wait lasts until the list holds it
        // with the expected status and Loaded. It is then deselected and selected again so the
        // selection handling runs on the fresh row. The Return button's text, or an empty string
        // when hidden, is what it offers.
        javafx.scene.control.ListView<Request> list = (javafx.scene.control.ListView<Request>) find(santa, "list");
        fxRun(() -> list.getSelectionModel().select(list.getItems().stream().filter(r -> code.equals(r.getCode())).findFirst().get()));
        type(santa, "searchBox", code);
        click(santa, "btnSearch");
        waitFor(() -> fx(() -> list.getItems().stream().anyMatch(r -> code.equals(r.getCode()) && status.equals(r.getStatus()) && r.Loaded)));
        ButtonBase button = (ButtonBase) find(santa, "btnReturn");
        return fx(() -> {
            list.getSelectionModel().clearSelection();
            list.getSelectionModel().select(list.getItems().stream().filter(r -> code.equals(r.getCode())).findFirst().get());
            return button.isVisible() ? button.getText() : "";
        });
    }

    /**
     * After the release, the machine becomes the warehouse's. For the RELEASED request, Return
     * reads Recall, and its banner's Yes must make the back office report 2 returned and RETURNED.
     * Then it reads Accept Return, and yes() must complete the request at the back office and
     * locally.
     */
    @Test
    void warehouseRecallsItsReleaseThenAcceptsTheReturnAfterTheYesNoConfirmation() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        String code = raiseRequest("LAGM001", "AC-PB-20K");
        approve(code);
        released(code);

        da.performDbOperation("update Company set storeCode='LAGM001'", da.getEmptyParameterValues());
        santa.currentUser.getParentCompany().setStoreCode("LAGM001");
        menu("btnTransfer", "Transfer Release");
        TransferReleasePane release = santa.mainpage.menuControl.transferReleasePane;
        assertEquals("Recall", returnOffered(code, "RELEASED"));
        click(santa, "btnReturn");
        javafx.scene.Node yes = find(santa, "btnYes");
        assertTrue(fx(() -> yes.isVisible()));
        click(santa, "btnYes");
        // Right after the click, Yes belongs to no scene, which the message states as the banner
        // acting at once.
        assertNull(fx(() -> yes.getScene()), "the banner's Yes acts at once");
        waitFor(() -> standIn("RRequest/GetRequestsRegular?searchString=" + code).contains("\"ReturnedQty\": 2"));
        assertTrue(standIn("RRequest/GetRequestsRegular?searchString=" + code).contains("\"RETURNED\""));

        // Once the back office reports RETURNED, the same button offers Accept Return to the
        // warehouse.
        assertEquals("Accept Return", returnOffered(code, "RETURNED"));
        click(santa, "btnReturn");
        // The second confirmation is given by calling yes() directly.
        fxRun(release::yes);
        waitFor(() -> standIn("RRequest/GetRequestsRegular?searchString=" + code).contains("\"COMPLETED\""));
        waitFor(() -> "COMPLETED".equals(one("select status from Request where code=?", code)));
    }

    /**
     * For Outbound and Inbound, in both the plain and the B2B pane, a RELEASED card's action must
     * open the print dialog with Ikeja's address as from and Lekki's as to. The codes swap between
     * the two kinds, so the addresses follow the sending store rather than fromStoreCode. A
     * release card must also name Lekki Store as its target.
     */
    @Test
    void aPrintedReleaseHasTheSendingStoresAddressAsFromAndTheReceivingStoresAsTo() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        // The B2B location is set to IKJ001 so the B2B cards treat this shop's store as the B2B
        // location.
        b2bLocation("IKJ001");
        menu("btnTransfer", "Transfer");
        TransferPane pane = santa.mainpage.menuControl.transferPane;
        menu("btnB2B", "Transfer");
        TransferPaneB2B b2b = santa.mainpage.menuControl.transferB2B;
        // Outbound: this store sends to Lekki. Inbound: Lekki asked this store for the goods.
        for (String[] kind : new String[][]{{"Outbound", "IKJ001", "LEK002"}, {"Inbound", "LEK002", "IKJ001"}}) {
            for (boolean isB2B : new boolean[]{false, true}) {
                Request request = new Request(da);
                // Both rounds of a kind reuse the same code, since these requests are never
                // inserted.
                request.setCode("IKJ001-" + kind[0]);
                request.setRequestType(kind[0]);
                request.setStatus(RequestStatus.RELEASED.name());
                request.setFromStoreCode(kind[1]);
                request.setToStoreCode(kind[2]);
                request.requestDateProperty().set(new java.sql.Date(System.currentTimeMillis()));
                javafx.scene.Node card = fx(() -> isB2B ? new TransferCardB2B(request, b2b) : new TransferCard(request, pane));
                // Fired through runLater, so the test thread does not wait on the action itself;
                // the pane's dialog is then polled until it shows.
                javafx.application.Platform.runLater(((ButtonBase) card.lookup("#btnAction"))::fire);
                // Reads the dialog field of whichever pane this round uses.
                Callable<javafx.scene.control.Dialog> dialog = () -> isB2B ? b2b.dialog : pane.dialog;
                waitFor(() -> fx(() -> dialog.call() != null && dialog.call().isShowing()));
                String where = kind[0] + (isB2B ? " B2B" : "");
                assertEquals("Ikeja Store address", request.storeFromAddress, where);
                assertEquals("Lekki Store address", request.storeToAddress, where);
                // Closes the dialog so the next round waits on a newly shown one.
                fxRun(() -> (isB2B ? b2b.dialog : pane.dialog).close());
            }
        }

        // The release card names the request's target store as its target
        Request request = new Request(da);
        request.setCode("IKJ001-R");
        request.setFromStoreName("Ikeja Store");
        request.setToStoreName("Lekki Store");
        request.requestDateProperty().set(new java.sql.Date(System.currentTimeMillis()));
        // A card built with the request and an empty card filled by setData must both show Lekki
        // Store in lblTargetStore.
        TransferReleaseCard built = fx(() -> new TransferReleaseCard(request));
        TransferReleaseCard refilled = fx(() -> new TransferReleaseCard());
        fxRun(() -> refilled.setData(request));
        for (TransferReleaseCard card : List.of(built, refilled)) {
            assertEquals("Lekki Store", fx(() -> ((javafx.scene.text.Text) card.lookup("#lblTargetStore")).getText()));
        }
    }

    /**
     * At Lekki, an ACCEPTED Outbound request from Ikeja to Lekki must offer Accept on btnRelease
     * and Return on btnReturn in Transfer Release.
     */
    @Test
    void anAcceptedOutboundRequestOffersAcceptAndReturnToItsReceivingStore() throws Exception {
        signedIn("LEK002", UserType.Administrator);
        Request request = new Request(da);
        request.setCode("IKJ001-OUT-1");
        request.setStatus(RequestStatus.ACCEPTED.name());
        request.setRequestType(RequestType.Outbound.name());
        request.setFromStoreCode("IKJ001");
        request.setToStoreCode("LEK002");
        request.requestDateProperty().set(new java.sql.Date(System.currentTimeMillis()));
        request.insert();
        menu("btnTransfer", "Transfer Release");
        javafx.scene.control.ListView<Request> list = (javafx.scene.control.ListView<Request>) find(santa, "list");
        ButtonBase accept = (ButtonBase) find(santa, "btnRelease");
        ButtonBase ret = (ButtonBase) find(santa, "btnReturn");
        fxRun(() -> list.getSelectionModel().select(list.getItems().stream().filter(r -> "IKJ001-OUT-1".equals(r.getCode())).findFirst().get()));
        // btnRelease carries the Accept text here; a hidden button compares as an empty string.
        assertEquals("Accept", fx(() -> accept.isVisible() ? accept.getText() : ""));
        assertEquals("Return", fx(() -> ret.isVisible() ? ret.getText() : ""));
    }

    /** New Request on the B2B Transfer screen: one unit asked of the shop's B2B location. */
    String raiseB2BRequest() throws Exception {
        // Opens the B2B Transfer screen and a new request, then sends it with sendB2BRequest.
        menu("btnB2B", "Transfer");
        click(santa, "btnNew");
        return sendB2BRequest();
    }

    /** The open B2B New Request form: one unit of TV-55UHD added and sent, its code once PENDING. */
    String sendB2BRequest() throws Exception {
        // Works on whichever B2B New Request form is open, so it serves both the first request and
        // the next one sent from the same screen; it adds TV-55UHD without setting a quantity.
        Pane lines = (Pane) find(santa, "vbRepeatingRequested");
        type(santa, "SearchTextField", "TV-55UHD");
        click(santa, "btnAdd");
        waitFor(() -> fx(() -> lines.getChildren().size()) == 1);
        type(santa, "Comment", "Hub stock");
        String code = fx(() -> ancestor(lines, NewRequestPaneB2B.class).request.getCode());
        click(santa, "btnRequest");
        waitFor(() -> "PENDING".equals(one("select status from Request where code=?", code)));
        return code;
    }

    /**
     * Ikeja raises a B2B request, which must come from LAGM001 and appear in the back office's
     * date-change listing for LAGM001. With the in-memory store switched to LAGM001, the card's
     * Items must offer Resend for Approval, and firing it sends the attention mail.
     */
    @Test
    void b2bRequestGoesFromTheHubToTheRetailStore() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        String code = raiseB2BRequest();
        assertEquals("LAGM001", one("select fromStoreCode from Request where code=?", code));
        assertTrue(standIn("api/transferorder/getDateChange/2000-01-01%2000:00:00/LAGM001/x/true").contains(code));

        // The hub's own B2B Transfer screen offers Resend for Approval for it
        fxRun(() -> santa.currentUser.getParentCompany().setStoreCode("LAGM001"));
        TransferPaneB2B pane = santa.mainpage.menuControl.transferB2B;
        TransferCardB2B card = card(pane, code);
        fxRun(() -> ((ButtonBase) card.lookup("#btnCount")).fire());
        ButtonBase button = resend();
        assertTrue(button.isVisible());
        fxRun(button::fire);
        waitFor(() -> mail("(" + code + ") needs your attention") != null);
    }

    @Test
    void aSecondB2BRequestIsSentFromTheSameScreen() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        String first = raiseB2BRequest();
        Pane lines = (Pane) find(santa, "vbRepeatingRequested");
        // After the first send the form's lines must empty, showing it is ready for the next
        // request.
        waitFor(() -> fx(() -> lines.getChildren().isEmpty()));
        String code = sendB2BRequest();
        assertNotEquals(first, code);
        assertEquals("LAGM001", one("select fromStoreCode from Request where code=?", code));
    }

    /** The shop's B2B location becomes the given one, as on another shop's machine. */
    void b2bLocation(String code) throws Exception {
        // Changes every Company row and the signed-in user's company, so stored and in-memory
        // reads both see the new location.
        da.performDbOperation("update Company set b2bLocationCode=?", new ParameterValue[]{new ParameterValue("b", JDBCType.VARCHAR, code)});
        santa.currentUser.getParentCompany().setB2bLocationCode(code);
    }

    TransferCardB2B card(TransferPaneB2B pane, String code) throws Exception {
        // backFromChild runs first so the cards are rebuilt, and applyCss before lookup so #fp is
        // found; get throws when no card has the code.
        fxRun(() -> pane.backFromChild());
        return fx(() -> {
            pane.applyCss();
            return ((Pane) pane.lookup("#fp")).getChildren().stream().map(n -> (TransferCardB2B) n)
                    .filter(c -> code.equals(c.request.getCode())).findFirst().get();
        });
    }

    static String action(TransferCardB2B card) throws Exception {
        // Returns the action button's text, or an empty string when it is hidden, so tests can
        // compare a hidden action to "".
        return fx(() -> card.lookup("#btnAction").isVisible() ? ((ButtonBase) card.lookup("#btnAction")).getText() : "");
    }

    /**
     * A B2B request raised at Ikeja is approved, then released by the retail side with location
     * IKJ001, then accepted at the hub with location LAGM001. Accepting the single unit must leave
     * acceptedQty 1 and the request COMPLETED.
     */
    @Test
    void b2bTransferIsReleasedByTheRetailStoreAndAcceptedAtTheHub() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        String code = raiseB2BRequest();
        assertEquals("1", one("select isB2B from Request where code=?", code));
        approve(code);

        // The retail store's machine reloads it and releases the unit
        b2bLocation("IKJ001");
        TransferPaneB2B pane = santa.mainpage.menuControl.transferB2B;
        fxRun(() -> {
            Request r = new Request(da);
            r.setCode(code);
            pane.reloadRequest(r);
        });
        waitFor(() -> "APPROVED".equals(one("select status from Request where code=?", code)));
        TransferCardB2B released = card(pane, code);
        assertEquals("Release", action(released));
        // lblOrigUser must show ada, the user who raised the request.
        assertEquals("ada", fx(() -> ((javafx.scene.control.Label) released.lookup("#lblOrigUser")).getText()));
        fxRun(() -> {
            released.request.getItems().forEach(i -> {
                i.setReleasedQuantity(1);
                i.setTempQty(1);
            });
            pane.accptRelease = new javafx.scene.control.Button();
            pane.Release(released.request);
        });
        waitFor(() -> "RELEASED".equals(one("select status from Request where code=?", code)));
        // Once released, the retail side's action becomes Print.
        assertEquals("Print", action(card(pane, code)));

        // and the hub accepts it
        b2bLocation("LAGM001");
        TransferCardB2B accepted = card(pane, code);
        // With the location switched back to LAGM001, the same request's card offers Accept.
        assertEquals("Accept", action(accepted));
        fxRun(() -> {
            accepted.request.getItems().forEach(i -> i.setTempQty(1));
            pane.Accept(accepted.request);
        });
        // Waits on acceptedQty 1; by then the status must already read COMPLETED, with one of one
        // released unit accepted.
        waitFor(() -> "1".equals(one("select acceptedQty from RequestItem where requestCode=?", code)));
        assertEquals("COMPLETED", one("select status from Request where code=?", code));
    }

    /**
     * As a SalesPerson, rebuilds the B2B card for each status and B2B location and checks which
     * action and whether Delete show. Each row of turns is status, location, expected action text
     * (empty when hidden) and whether Delete is visible.
     */
    @Test
    void b2bCardOffersEachStepOnlyToTheSideWhoseTurnItIs() throws Exception {
        signedIn("IKJ001", UserType.SalesPerson);
        menu("btnB2B", "Transfer");
        TransferPaneB2B pane = santa.mainpage.menuControl.transferB2B;
        Request request = new Request(da);
        request.setCode("IKJ001-B2B-1");
        request.setRequestType(RequestType.Inbound.name());
        request.setFromStoreCode("LAGM001");
        request.setToStoreCode("IKJ001");
        request.requestDateProperty().set(new java.sql.Date(System.currentTimeMillis()));
        // E.g. APPROVED at LAGM001 offers no action but Delete, and APPROVED at IKJ001 offers
        // Release without Delete. RELEASED offers Accept at the hub and Print at the store, and
        // ACCEPTED at the hub still offers Accept.
        String[][] turns = {{"APPROVED", "LAGM001", "", "true"}, {"APPROVED", "IKJ001", "Release", "false"},
            {"RELEASED", "LAGM001", "Accept", "false"}, {"RELEASED", "IKJ001", "Print", "false"}, {"ACCEPTED", "LAGM001", "Accept", "false"}};
        for (String[] turn : turns) {
            request.setStatus(turn[0]);
            b2bLocation(turn[1]);
            // A new card each round, so it reflects the status and location set just before.
            TransferCardB2B card = fx(() -> new TransferCardB2B(request, pane));
            assertEquals(turn[2], action(card), turn[0] + " at " + turn[1]);
            assertEquals(Boolean.parseBoolean(turn[3]), fx(() -> card.lookup("#btnDelete").isVisible()), turn[0] + " at " + turn[1]);
        }
    }

    /**
     * With 10 released and 6 already accepted, 4 remain. tempQty 5 gives 6 + 5 = 11 > 10 and is
     * refused; 4 gives 10 and is allowed, and the editable accepted quantity then reads 4.
     */
    @Test
    void quantitiesAboveWhatWasReleasedAreRefusedAndEnteredAcceptsCount() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        menu("btnTransfer", "Transfer");
        TransferPane pane = santa.mainpage.menuControl.transferPane;
        com.sylator.santa.RequestItem item = new com.sylator.santa.RequestItem(da);
        item.setReleasedQuantity(10);
        item.setAcceptedQty(6);
        Request request = new Request(da);
        request.getItems().add(item);
        item.setTempQty(5);
        assertTrue(pane.isAcceptedQtyGreaterThanReleaseQty(request));
        item.setTempQty(4);
        assertFalse(pane.isAcceptedQtyGreaterThanReleaseQty(request));
        assertEquals(4, item.editableAccptQtyProperty().get());
    }

    /**
     * At LEK002, the scan dialog of an approved Inbound request from IKJ001 for one item, requested
     * and approved in this quantity, with its row selected.
     */
    TransferSaleItemScanDialog releaseScanDialog(int quantity) throws Exception {
        // At LEK002, the Inbound request from IKJ001 is the one Lekki releases; it is built in
        // memory only, with no code and no insert.
        signedIn("LEK002", UserType.Administrator);
        Request request = new Request(da);
        request.setStatus(RequestStatus.APPROVED.name());
        request.setRequestType(RequestType.Inbound.name());
        request.setFromStoreCode("IKJ001");
        request.setToStoreCode("LEK002");
        com.sylator.santa.RequestItem item = new com.sylator.santa.RequestItem(da);
        item.setItemCode("PH-A15-128");
        item.setQuantity(quantity);
        item.setApprovedQty(quantity);
        request.getItems().add(item);
        TransferSaleItemScanDialog dialog = fx(() -> new TransferSaleItemScanDialog(santa, request));
        // The single line is selected before any scan.
        fxRun(() -> scanTable(dialog).getSelectionModel().select(0));
        return dialog;
    }

    static TableView<com.sylator.santa.RequestItem> scanTable(TransferSaleItemScanDialog dialog) {
        // The dialog's table is looked up by its id, #table.
        return (TableView<com.sylator.santa.RequestItem>) dialog.lookup("#table");
    }

    static void scan(TransferSaleItemScanDialog dialog, String serial) throws Exception {
        // Sets the serial and fires an ActionEvent, standing for Enter, in one FX task.
        fxRun(() -> {
            dialog.TFscan.setText(serial);
            dialog.TFscan.fireEvent(new javafx.event.ActionEvent());
        });
    }

    /**
     * With 2 approved, scanning SN-1, SN-1, SN-2, SN-3 must count 2. The repeated SN-1 is not
     * counted again, and SN-3 comes past the approved quantity, leaving SN-1,SN-2 in scan order.
     */
    @Test
    void releaseScansCountSerialsUpToTheApprovedQuantityOnce() throws Exception {
        TransferSaleItemScanDialog dialog = releaseScanDialog(2);
        // The item is read once; the scans change this same object.
        com.sylator.santa.RequestItem item = scanTable(dialog).getItems().get(0);
        for (String serial : new String[]{"SN-1", "SN-1", "SN-2", "SN-3"}) {
            scan(dialog, serial);
        }
        assertEquals(2, item.getReleasedQuantity());
        assertEquals("SN-1,SN-2", String.join(",", item.getSerials().stream().map(RequestitemSerial::getSerial).toArray(String[]::new)));
    }

    @Test
    void aScannedReleaseShowsInTheReleasedColumn() throws Exception {
        TransferSaleItemScanDialog dialog = releaseScanDialog(3);
        TableView<com.sylator.santa.RequestItem> table = scanTable(dialog);
        // One scan against three approved must put 1 in row 0 of colQtyRel.
        scan(dialog, "SN-1");
        // The column the released quantity is typed in, and which Release sends as the quantity moved now.
        assertEquals(1, fx(() -> table.getColumns().stream().filter(c -> "colQtyRel".equals(c.getId())).findFirst().get().getCellData(0)));
    }

    /**
     * A RELEASED request is passed to deleteRequest; half a second later it must still be
     * RELEASED.
     */
    @Test
    void onlyApprovedOrPendingRequestsCanBeDeleted() throws Exception {
        signedIn("IKJ001", UserType.Administrator);
        menu("btnTransfer", "Transfer");
        TransferPane pane = santa.mainpage.menuControl.transferPane;
        Request request = new Request(da);
        request.setCode("IKJ001-DEL-1");
        request.setStatus(RequestStatus.RELEASED.name());
        request.setRequestType(RequestType.Inbound.name());
        request.setFromStoreCode("IKJ001");
        request.setToStoreCode("LEK002");
        request.requestDateProperty().set(new java.sql.Date(System.currentTimeMillis()));
        request.insert();
        fxRun(() -> pane.deleteRequest(request));
        // A fixed 500 ms pause rather than waitFor, since the expected outcome is that nothing
        // changes.
        Thread.sleep(500);
        assertEquals("RELEASED", one("select status from Request where code=?", "IKJ001-DEL-1"));
    }
}
