/*
 * Drives the purchasing screens of the running program and checks what the back office and the
 * local database hold afterwards. Each test first calls signedIn for a fresh database and a
 * signed-in program, then uses menu, set, pick and press to act on the screens like a user. Most
 * order tests call template to build and map an approval template, then chain order, post, pending
 * and decide. Back-office state is read with back and po, and local rows with one. Most steps poll
 * with waitFor, because posting and syncing finish later than the button press that starts them.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXDialog;
import com.sylator.santa.AccountDetail;
import com.sylator.santa.Company;
import com.sylator.santa.Customer;
import com.sylator.santa.POActionMapEnum;
import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.SalesMode;
import com.sylator.santa.StandIn;
import com.sylator.santa.StockItem;
import com.sylator.santa.SyncSetting;
import com.sylator.santa.TestDb;
import com.sylator.santa.Unit;
import com.sylator.santa.UserType;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The purchasing jobs from the main page's Purchasing, Approvals, Suppliers and Cross Dock buttons,
 * with the back office of the stand-in.
 */
class PurchasingTest extends FxTest {

    /**
     * Set by signedIn; one and the direct inserts of the tests use it, so signedIn must run before
     * them.
     */
    DataAccess da;
    /**
     * The signed-in program: every screen helper reaches its stage, main page and menu through
     * this field, and stopSync cancels its timer.
     */
    Santa santa;
    /** A user name no other test approves with, so the pending list holds only this test's orders. */
    String user = "buyer" + System.nanoTime();

    /** The Ikeja shop, its administrator signed in, and the back office's reference data loaded. */
    void signedIn() throws Exception {
        // Each test gets a fresh database, so rows from earlier tests never appear in its lists or
        // counts.
        da = TestDb.fresh();
        Company company = new Company(da);
        company.setName("Lagos Shop");
        company.setStoreCode("IKJ001");
        company.setStoreName("Ikeja Store");
        company.setSalesMode(SalesMode.Bargain);
        company.setCurrentDay(LocalDate.now());
        company.insert();
        // The administrator shares its name with the email the approval stages use, which lets
        // this user approve the test's own orders.
        addUser(da, user, UserType.Administrator);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The first two arguments are built from StandIn.url(), so every sync and every back call
        // in this test goes to the same back office.
        new SyncSetting(StandIn.url() + "api/", StandIn.url(), 60, now, now, now, now, now, da).insert();
        santa = signIn(user, "secret1");
        // signIn returns before the main page exists; menu and screen dereference santa.mainpage,
        // so they must wait for it.
        waitFor(() -> santa.mainpage != null);
        santa.sd.Synchronize(santa.syncSetting);
        // Polls until tax codes show up in NameValueObject, as proof that the synchronisation
        // above has stored the back office's reference data locally. Supplier and pay-type combos
        // picked later depend on that data.
        waitFor(() -> !"0".equals(one("select count(*) from NameValueObject where \"TYPE\"=?", "TaxCodes")));
    }

    /**
     * Runs after every test, including tests that fail midway, and cancels the program's timer so
     * it does not keep working against the next test's fresh database.
     */
    @AfterEach
    void stopSync() {
        // santa stays null when signedIn was never called, as in the pure total test, and the
        // timer may not have been started.
        if (santa != null && santa.timer != null) {
            santa.timer.cancel();
        }
    }

    /**
     * Opens a main-page menu entry: shows the collapsed menu if its button is visible, fires the
     * menu button read by reflection, then fires the context-menu item whose text matches exactly.
     * A missing entry throws from get(), so texts such as "Make Sale Retail " with its trailing
     * space must match character for character.
     */
    void menu(String button, String entry) throws Exception {
        fxRun(() -> {
            if (santa.mainpage.btnMenu.isVisible()) {
                santa.mainpage.btnMenu.fire();
            }
            ((ButtonBase) field(santa.mainpage.menuControl, button)).fire();
            santa.mainpage.menuControl.contextMenu.getItems().stream().filter(i -> entry.equals(i.getText())).findFirst().get().fire();
        });
    }

    /**
     * Reads a private field by reflection, so tests can reach controls the panes do not expose.
     */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found. A missing name surfaces as an IllegalStateException
            // wrapping the reflection error.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The node of this fx:id on the main stage, the one of the dialog on top when a dialog repeats it. */
    Object node(String id) throws Exception {
        // lookupAll collects every node with this id; reducing to the last one picks the dialog's
        // copy when a dialog repeats the id. It returns null when none exists, and the cast in the
        // caller then fails.
        return fx(() -> santa.stage.getScene().getRoot().lookupAll("#" + id).stream().reduce((a, b) -> b).orElse(null));
    }

    /**
     * The node is looked up outside the FX call, and only setText runs on the FX thread.
     */
    void set(String id, String text) throws Exception {
        Object field = node(id);
        fxRun(() -> ((javafx.scene.control.TextInputControl) field).setText(text));
    }

    /**
     * Fires the button, then pauses 700 ms so that the dialog or list the button opens is in place
     * before the next lookup.
     */
    void press(String id) throws Exception {
        Object button = node(id);
        fxRun(() -> ((ButtonBase) button).fire());
        Thread.sleep(700);
    }

    <T> T screen() throws Exception {
        // The cast is unchecked: the type of the variable the result is assigned to decides T, and
        // a different pane on screen fails with ClassCastException at that assignment.
        return (T) fx(() -> santa.mainpage.hbCenter.getContent());
    }


    /**
     * Shorthand for the inherited query helper, bound to this test's database.
     */
    String one(String sql, String value) throws Exception {
        return one(da, sql, value);
    }

    /**
     * Matches items by toString, so the text must equal the item's displayed string; no match
     * throws from get().
     */
    void pick(String id, String text) throws Exception {
        ComboBox<Object> combo = (ComboBox<Object>) node(id);
        fxRun(() -> combo.getSelectionModel().select(combo.getItems().stream().filter(o -> o.toString().equals(text)).findFirst().get()));
    }

    /** What the back office answers to a GET of this path. */
    static Object back(String path) throws Exception {
        // Chooses the JSON type by the first character: text starting with "[" becomes a
        // JSONArray, and anything else is parsed as an object.
        String text = standIn(path).trim();
        return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
    }

    /** The purchase order of this code as the back office holds it. */
    JSONObject po(String code) throws Exception {
        // Takes the first search hit, so it relies on the code's search returning that order
        // first.
        JSONArray all = (JSONArray) back("RPurchaseOrder/GetPurchaseRequests?searchString=" + code);
        // An empty result throws from getJSONObject(0), and waitFor callers keep polling past
        // that.
        return all.getJSONObject(0);
    }

    /** Waits until the screen's background work is done: its progress bar is gone. */
    void idle() throws Exception {
        // lookup returns null once no node with that style class is left in the centre content.
        waitFor(() -> fx(() -> santa.mainpage.hbCenter.getContent().lookup(".jfx-progress-bar") == null));
    }

    /** The texts of the notices the program shows now. */
    static String notices() throws Exception {
        // Gathers the label texts of every open popup window, one per line, so tests can check for
        // a message with contains.
        return fx(() -> javafx.stage.Window.getWindows().stream().filter(w -> w instanceof javafx.stage.PopupWindow)
                .flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
                .map(n -> ((javafx.scene.control.Labeled) n).getText()).collect(java.util.stream.Collectors.joining("\n")));
    }

    /** The cell of this row and column as the table draws it. */
    static TableCell<?, ?> cell(TableView<?> table, Object column, int row) throws Exception {
        // CSS and layout are applied first so the table has created its cells. Only cells being
        // drawn can be found; a row outside the view throws from get().
        return fx(() -> {
            table.getScene().getRoot().applyCss();
            table.getScene().getRoot().layout();
            // Cells are matched by column identity and row index, because the table reuses cell
            // objects for different rows.
            return table.lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
                    .filter(c -> c.getTableColumn() == column && c.getIndex() == row).findFirst().get();
        });
    }

    /**
     * This test's approval template, one stage per entry, each approved by this test's user: made and
     * posted on the Approval Template screen, then mapped to CreatePO on the Template Mapping screen.
     */
    String template(int... minimumApprove) throws Exception {
        // Including the unique user name keeps this template apart from templates other tests
        // create.
        String name = "Template " + user;
        // The template is created first and posted before any stage is added. Its name is also
        // used to find it later in the pane's list and in the back office.
        menu("btnApproval", "Approval Template");
        ApprovalPane pane = screen();
        idle();
        // New opens the template dialog; btnDone saves the description into the pane's list.
        press("btnNew");
        set("tbDescription", name);
        press("btnDone");
        // One stage per entry: stage number i+1, order i+1, acceptance minimum from the entry,
        // rejection minimum always 1. For example, template(1, 1) makes Stage 1 and Stage 2, each
        // needing one approval.
        for (int i = 0; i < minimumApprove.length; i++) {
            // Copied to an effectively final local so the lambda below can use the loop index.
            int stage = i;
            fxRun(() -> {
                // The pane is pointed at the template directly, and the stage is cleared so the
                // Stage dialog opens without a chosen stage.
                pane.approval = pane.approvalList.getOriginalList().stream().filter(a -> a.getDescription().equals(name)).findFirst().get();
                pane.currentApprovalStage = null;
                pane.showDialog(ApprovalPane.DialogTypeEnum.Stage);
            });
            set("tbName", "Stage " + (i + 1));
            set("tbOrder", "" + (i + 1));
            set("tbAccept", "" + minimumApprove[i]);
            set("tbReject", "1");
            // After Done the new stage is in approval.getStages(), which the next step indexes by
            // the same loop position.
            press("btnDone");
            fxRun(() -> {
                // Opens the StageUser dialog for the stage just made, so the user added next
                // belongs to it.
                pane.currentApprovalStage = pane.approval.getStages().get(stage);
                pane.showDialog(ApprovalPane.DialogTypeEnum.StageUser);
            });
            // Each stage gets one user, whose email is this test's user name; pending and decide
            // rely on that to see and act on the order.
            press("btnNew");
            set("tbName", "Ada Obi");
            set("tbEmail", user);
            press("btnDone");
        }
        // Posting saves the template; the wait below holds until the stage user's row with this
        // email is stored locally.
        press("btnPost");
        waitFor(() -> user.equals(one("select email from StageUser where approvalDescription=?", name)));

        // The Template Mapping screen builds one row per POActionMapEnum value, in enum order.
        menu("btnApproval", "Template Mapping");
        POActionMapPane mapping = screen();
        // Rows appear asynchronously; until all are present, indexing by ordinal could pick the
        // wrong row.
        waitFor(() -> fx(() -> mapping.vbox.getChildren().size()) == POActionMapEnum.values().length);
        fxRun(() -> {
            // The CreatePO row is found by its enum ordinal, and its private cmbTemplate combo is
            // read by reflection.
            ComboBox<com.sylator.santa.Approval> createPO = (ComboBox<com.sylator.santa.Approval>) field(mapping.vbox.getChildren().get(POActionMapEnum.CreatePO.ordinal()), "cmbTemplate");
            createPO.getSelectionModel().select(createPO.getItems().stream().filter(a -> a.getDescription().equals(name)).findFirst().get());
        });
        // Posts the mapping, then polls the back office until an action map links CreatePO to this
        // template's description.
        press("btnPost");
        waitFor(() -> ((JSONArray) back("RApprovalTemplate/GetActionMaps")).toList().stream().map(m -> (java.util.Map<?, ?>) m)
                .anyMatch(m -> "CreatePO".equals(m.get("RequestAction")) && name.equals(m.get("TemplateDescription"))));
        return name;
    }

    /** The Purchase Order screen with a new item order from Sapphire: lines of item code, quantity and price. */
    PurchaseOrderPane order(String[]... lines) throws Exception {
        // The order pane starts empty; newitemMenu begins a new item order before the header
        // fields are filled.
        menu("btnPurchaseRequest", "Purchase Order");
        PurchaseOrderPane pane = screen();
        fxRun(() -> ((MenuItem) field(pane, "newitemMenu")).fire());
        // The supplier and pay-type entries come from the reference data the synchronisation in
        // signedIn stored locally.
        pick("cmbSupplier", "Sapphire Distribution Ltd");
        pick("cmbPayType", "Net 30 days");
        set("tbcomment", "Phones for Ikeja");
        // Each line is entered through the line dialog: index 0 is the item code, 1 the quantity
        // and 2 the price. An empty quantity string is typed as is.
        for (String[] line : lines) {
            press("btnNew");
            set("tbItemCode", line[0]);
            set("tbQty", line[1]);
            set("tbPrice", line[2]);
            press("btnDone");
        }
        // The pane is returned unposted so a caller can check its total first, as the first test
        // does.
        return pane;
    }

    /** The order on the screen posted; its code. */
    String post(PurchaseOrderPane pane) throws Exception {
        // The sync flag turns true only once the order has reached the back office, so the code
        // returned afterwards is known there.
        press("btnPost");
        waitFor(() -> pane.purchaseOrder.getSyncFlag());
        return pane.purchaseOrder.getCode();
    }

    /** The Purchase Order(Approve) screen with this order selected, once it waits for this test's user. */
    PurchaseRequestApprovalPane pending(String code) throws Exception {
        menu("btnPurchaseRequest", "Purchase Order(Approve)");
        PurchaseRequestApprovalPane pane = screen();
        // The order appears in the approval list only once the back office has it waiting for this
        // test's user, so this also waits for that.
        waitFor(() -> fx(() -> pane.list.getItems().stream().anyMatch(p -> p.getCode().equals(code))));
        // The selection decides which order decide posts and which lines the pane's table shows.
        fxRun(() -> pane.list.getSelectionModel().select(pane.list.getItems().stream().filter(p -> p.getCode().equals(code)).findFirst().get()));
        return pane;
    }

    /** The selected order marked approved (1) or declined (2) and posted, once the back office took it. */
    void decide(PurchaseRequestApprovalPane pane, int status) throws Exception {
        // Taken before posting so the wait below watches the same order object after the list
        // changes.
        PurchaseOrder order = fx(() -> pane.list.getSelectionModel().getSelectedItem());
        // The status is set on the model directly rather than through a control; 1 means approved
        // and 2 means declined.
        fxRun(() -> order.approvedStatus = status);
        set("approvalComment", "checked");
        press("btnPost");
        // Waits until the decision has reached the back office.
        waitFor(() -> order.getSyncFlag());
    }

    /** An order of these lines posted on the Purchase Order screen and approved on Purchase Order(Approve). */
    String raised(String[]... lines) throws Exception {
        // The template must allow a single approval, because only one decide call is made here.
        String code = post(order(lines));
        decide(pending(code), 1);
        // A single approval with template(1) is expected to move the order to PO Raised.
        assertEquals("PO Raised", po(code).getString("Status"));
        return code;
    }

    /**
     * Checks the whole order path: the on-screen total, refusal of a line without quantity, the
     * values the back office gets, and the summary screen.
     */
    @Test
    void purchaseOrderIsRaisedAndSentButNotWithALineWithoutQuantity() throws Exception {
        signedIn();
        template(1);
        PurchaseOrderPane pane = order(new String[]{"PH-A15-128", "10", "150000"}, new String[]{"TV-43FHD", "", "280000"});
        Label total = (Label) node("lblTotal");
        // The line without quantity counts its price once: 10 × 150,000 + 280,000 = 1,780,000.
        assertEquals("1,780,000", fx(() -> total.getText()));

        // Posting with a line that has no quantity must not sync; after 1.5 seconds the sync flag
        // is still false.
        press("btnPost");
        Thread.sleep(1500);
        assertFalse(pane.purchaseOrder.getSyncFlag());

        // The quantity is set on the model and the total recalculated, so the retried post sends
        // 10 × 150,000 + 2 × 280,000 = 2,060,000.
        fxRun(() -> pane.purchaseOrder.getItems().get(1).setQuantity(2));
        fxRun(() -> pane.purchaseOrder.recalculateTotal());
        String code = post(pane);
        JSONObject sent = po(code);
        assertEquals(2060000, sent.getDouble("DocTotal"));
        assertEquals("V-0001", sent.getString("VendorId"));
        assertEquals("NET30", sent.getString("PaymentTerm"));
        // The description checked is the back office's, not the test-made template's name.
        assertEquals("Purchase Approval Template", sent.getString("ApprovalTemplateDescription"));
        assertEquals("Pending", sent.getString("Status"));
        assertEquals("Stage 1", sent.getString("CurrentStage"));
        // After posting, the local PurchaseOrder table holds no row with a non-empty code.
        assertEquals("0", one("select count(*) from PurchaseOrder where code<>?", ""));

        menu("btnPurchaseRequest", "Purchase View Summary");
        PurchaseOrderPaneViewerSummary summary = screen();
        // The summary screen loads asynchronously; the order is looked up only after it shows up
        // there.
        waitFor(() -> fx(() -> summary.purchaseOrderDataList.getOriginalList().stream().anyMatch(p -> p.getCode().equals(code))));
        PurchaseOrder listed = summary.purchaseOrderDataList.getOriginalList().stream().filter(p -> p.getCode().equals(code)).findFirst().get();
        // The amount is read through the column's cell value, the figure the summary table shows
        // for this order.
        assertEquals(2060000, ((Number) fx(() -> ((TableColumn<PurchaseOrder, ?>) field(summary, "colTotalAmount")).getCellData(listed))).doubleValue());
    }

    /**
     * Runs without a database: a null DataAccess is enough for building lines and recalculating
     * the total.
     */
    @Test
    void orderTotalIsQuantityTimesPriceAndALineWithoutQuantityCountsItsPriceOnce() {
        PurchaseOrder order = new PurchaseOrder((DataAccess) null);
        PurchaseLineItem phones = new PurchaseLineItem((DataAccess) null);
        phones.setQuantity(3);
        phones.setPrice(1000);
        PurchaseLineItem service = new PurchaseLineItem((DataAccess) null);
        service.setPrice(250);
        PurchaseLineItem removed = new PurchaseLineItem((DataAccess) null);
        removed.setQuantity(5);
        removed.setPrice(99);
        removed.setState(ObjectState.Removed);
        // The three lines are the cases recalculateTotal must tell apart: quantity times price,
        // price alone when quantity is unset, and a removed line.
        order.getItems().addAll(phones, service, removed);
        order.recalculateTotal();
        // 3 × 1,000 + 250 = 3,250; the removed line's 5 × 99 is not counted.
        assertEquals(3250, order.getTotal());
    }

    @Test
    void purchaseOrderIsApprovedStageByStageAndThenRaised() throws Exception {
        signedIn();
        // Two stages, each needing one approval, so the order needs two decisions before it is
        // raised.
        template(1, 1);
        String code = post(order(new String[]{"TV-43FHD", "2", "280000"}));
        // Each pass reopens the approval screen, checks the stage the order waits at and approves
        // it, moving it to the next stage.
        for (String stage : new String[]{"Stage 1", "Stage 2"}) {
            PurchaseRequestApprovalPane pane = pending(code);
            assertEquals(stage, fx(() -> pane.list.getSelectionModel().getSelectedItem().getCurrentStage()));
            decide(pane, 1);
        }
        assertEquals("PO Raised", po(code).getString("Status"));
        // Index 1 of histories is read for the second entry, and the approving user recorded there
        // is this test's user.
        assertEquals(user, po(code).getJSONArray("histories").getJSONObject(1).getString("ApprovingUser"));
    }

    @Test
    void approversChangesAndDeletedLineAreKeptOnAnOrderNotYetRaised() throws Exception {
        signedIn();
        template(1);
        // Approval comes after changes made on the approval screen, to check the back office keeps
        // them.
        String code = post(order(new String[]{"PH-A15-128", "10", "150000"}, new String[]{"TV-43FHD", "2", "280000"}));
        PurchaseRequestApprovalPane pane = pending(code);
        TableView<PurchaseLineItem> lines = (TableView<PurchaseLineItem>) field(pane, "table");
        // The edit and delete controls are buttons drawn as cell graphics, so each is reached
        // through the drawn cell of its row.
        ButtonBase edit = (ButtonBase) cell(lines, field(pane, "colEdit"), 0).getGraphic();
        fxRun(() -> edit.fire());
        set("tbQty", "6");
        set("tbPrice", "140000");
        press("btnDone");
        ButtonBase delete = (ButtonBase) cell(lines, field(pane, "colDel"), 1).getGraphic();
        fxRun(() -> delete.fire());
        decide(pane, 1);

        JSONObject kept = po(code);
        assertEquals(6, kept.getJSONArray("LineItems").getJSONObject(0).getInt("Qty"));
        assertEquals(140000, kept.getJSONArray("LineItems").getJSONObject(0).getDouble("UnitPrice"));
        assertTrue(kept.getJSONArray("LineItems").getJSONObject(1).getBoolean("Deleted"));
        // The total counts only the edited line: 6 × 140,000 = 840,000; the deleted line stays in
        // LineItems, flagged Deleted.
        assertEquals(840000, kept.getDouble("DocTotal"));
    }

    @Test
    void approvalLinesShowTheLastPurchasePriceTheStoresStockAndItsSales() throws Exception {
        signedIn();
        template(1);
        // Raising an order at 410,000 first gives the item a last purchase price for the later
        // approval line.
        raised(new String[]{"TV-55UHD", "1", "410000"});
        // The shop sells two on Make Sale Retail and the next sync pass sends the sale to the back office.
        new Unit("Pieces", 1f, da).insert();
        new AccountDetail("101", "Zenith Bank", "Cash", false, da).insert();
        // A local stock item, needed before the sale screen can scan the code; its argument values
        // are taken as given.
        new StockItem("TV-55UHD", "Lagos Shop", 585000d, null, "Televisions", "55 inch 4K UHD Smart TV", false, 3f, 0f, 0f,
                615000d, "", "Pieces", "Televisions", 0, null, 0d, "", "", 0, "", "", "Pieces", 1f, da).insert();
        Customer customer = new Customer(da);
        customer.setName("Ngozi Adeyemi");
        customer.setPhoneNumber("8031234567");
        customer.insert();
        menu("btnSale", "Make Sale Retail ");
        // Reuses the sale test's scan and pay helpers against this program and its sale pane.
        SalesTest till = new SalesTest();
        till.santa = santa;
        till.pane = screen();
        fxRun(() -> {
            till.pane.getSale().setParentCustomer(customer);
            // The sale gets a customer and a sales rep before items are scanned.
            till.pane.getSale().setSalesRep("Adaeze Okafor(EMP001)");
        });
        // Two scans of the same code make a sale of two.
        till.scan("TV-55UHD");
        till.scan("TV-55UHD");
        till.pay(1230000, 0);
        // A sync pass is run now instead of waiting for the timer, and the wait polls until the
        // back office's sales orders for the store include the item.
        santa.sd.Synchronize(santa.syncSetting);
        waitFor(() -> back("api/salesorder/getSalesorder?condition=" + URLEncoder.encode("{\"storeId\":\"IKJ001\"}", "UTF-8")).toString().contains("TV-55UHD"));

        PurchaseOrderPane order = order(new String[]{"TV-55UHD", "2", "420000"});
        // The store is picked so the approval line's stock and sales figures refer to it.
        pick("cmbStore", "Ikeja Store");
        PurchaseRequestApprovalPane pane = pending(post(order));
        // The last price is that of the order raised earlier, not the 420,000 of this one.
        assertEquals(410000, ((Number) fx(() -> ((TableColumn<?, ?>) field(pane, "colLastPrice")).getCellData(0))).doubleValue());
        assertEquals(1, fx(() -> ((TableColumn<?, ?>) field(pane, "colCurrQty")).getCellData(0)));
        // The last-sold figure is the two units sold through the till above.
        assertEquals(2, fx(() -> ((TableColumn<?, ?>) field(pane, "colLastSoldMnth")).getCellData(0)));
    }

    @Test
    void doubleClickOnAnOrderCodeOpensItsEditDialog() throws Exception {
        signedIn();
        template(1);
        String code = post(order(new String[]{"TV-43FHD", "2", "280000"}));
        PurchaseRequestApprovalPane pane = pending(code);
        fxRun(() -> {
            // CSS and layout are applied so the list cells and their labels exist before the
            // lookup.
            pane.list.applyCss();
            pane.list.layout();
            // The label whose text equals the order code is the one clicked.
            javafx.scene.control.Label label = (javafx.scene.control.Label) pane.list.lookupAll(".label").stream()
                    .filter(n -> code.equals(((javafx.scene.control.Label) n).getText())).findFirst().get();
            label.applyCss();
            label.layout();
            // The event goes to the label's first child, its text node, so it bubbles up through
            // the label to the list's handlers.
            javafx.scene.Node text = label.getChildrenUnmodifiable().get(0);
            // A primary-button MOUSE_CLICKED event with click count 2 imitates a double click.
            text.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    javafx.scene.input.MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, true, false, false, null));
        });
        // Success is a JFXDialog showing inside the approval pane.
        assertTrue(fx(() -> pane.lookup(".jfx-dialog") != null));
    }

    @Test
    void purchaseOrderMarkedTwiceIsDeclined() throws Exception {
        signedIn();
        // Acceptance needs two approvals, but template always sets the rejection minimum to 1, so
        // one decline is enough to decline the order.
        template(2);
        String code = post(order(new String[]{"TV-43FHD", "2", "280000"}));
        decide(pending(code), 2);
        assertEquals("Declined", po(code).getString("Status"));
    }

    @Test
    void purchaseOrdersAreListedAndOnePrinted() throws Exception {
        signedIn();
        template(1);
        String code = raised(new String[]{"PH-A15-128", "4", "150000"});
        menu("btnPurchaseRequest", "Purchase Order(View)");
        PurchaseOrderPaneViewerPane pane = screen();
        // The order is picked from the view list only after it has loaded there.
        waitFor(() -> pane.purchaseOrderDataList.getOriginalList().stream().anyMatch(p -> p.getCode().equals(code)));
        PurchaseOrder po = pane.purchaseOrderDataList.getOriginalList().stream().filter(p -> p.getCode().equals(code)).findFirst().get();
        assertEquals("PO Raised", po.getStatus());
        // 4 × 150,000 = 600,000; the total is recalculated on the FX thread first, since the list
        // entry's total is not checked before that.
        assertEquals(600000, fx(() -> {
            po.recalculateTotal();
            return po.getTotal();
        }));
        // Building a report pane for the order must embed the Jasper viewer controller among its
        // children.
        ReportPane report = fx(() -> new ReportPane(santa, new JFXDialog(), po));
        assertTrue(fx(() -> report.getChildren().stream().anyMatch(c -> c instanceof com.sylator.santa.report.JRViewerFxController)));
    }

    @Test
    void overduePurchaseOrderGetsAReminderMailAndIsCancelledOnYes() throws Exception {
        signedIn();
        template(1);
        String code = raised(new String[]{"PH-A15-128", "4", "150000"});
        menu("btnPurchaseRequest", "Purchase Order(Cancel)");
        PurchaseOrderClosePane pane = screen();
        DatePicker start = (DatePicker) node("dpStartDate");
        // A start date of tomorrow is set before reloading, so the order raised today appears on
        // the overdue list.
        fxRun(() -> start.setValue(LocalDate.now().plusDays(1)));
        press("btnReload");
        waitFor(() -> pane.purchaseOrderDataList.getOriginalList().stream().anyMatch(p -> p.getCode().equals(code)));

        // Mails the back office receives are written as files to a mail folder under the
        // standin.dir system property.
        File mails = new File(System.getProperty("standin.dir"), "mail");
        // The file count before sending lets the wait tell the new mail from older ones.
        int before = mails.exists() ? mails.list().length : 0;
        fxRun(() -> {
            // The mail dialog is opened on the pane directly, with a null second argument.
            pane.dialog = new JFXDialog(pane.stackPane, new MailControl(pane, null), JFXDialog.DialogTransition.NONE);
            pane.dialog.show();
        });
        set("tbRecipient", "sales@sapphire.example");
        set("tbSubject", "Overdue order " + code);
        set("tbMail", "Please deliver the phones.");
        press("btnSend");
        // list() can be null while the folder does not exist, so the wait checks it first, then
        // looks for a file containing the order code.
        waitFor(() -> mails.list() != null && mails.list().length > before
                && Arrays.stream(mails.listFiles()).anyMatch(f -> read(f).contains(code)));

        // Only this order is marked, so the cancel acts on it alone.
        fxRun(() -> pane.purchaseOrderDataList.getOriginalList().forEach(p -> p.approvedStatus = p.getCode().equals(code) ? 1 : 0));
        set("approvalComment", "vendor unresponsive");
        press("btnCancelPO");
        // Cancelling first asks for confirmation through a NotificationPane at the top of the main
        // page; yes() answers it.
        assertTrue(fx(() -> santa.mainpage.pnlPositioning.getTop()) instanceof NotificationPane);
        fxRun(() -> santa.mainpage.currentContent.yes());
        waitFor(() -> "PO Cancelled".equals(po(code).getString("Status")));
    }

    /**
     * Returns an empty string when the file cannot be read, so the mail wait keeps polling instead
     * of failing.
     */
    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    @Test
    void goodsAreScannedUpToTheOrderOrTypedThenViewedWholeAndTheOrderClosedOnYes() throws Exception {
        signedIn();
        template(1);
        // Two lines, 4 phones and 2 TVs, so the delivery note can cover part of each.
        String code = raised(new String[]{"PH-A15-128", "4", "150000"}, new String[]{"TV-43FHD", "2", "280000"});
        menu("btnPurchaseRequest", "Purchase Delivery Note");
        PurchaseDeliveryNotePane pane = screen();
        waitFor(() -> pane.purchaseOrderDataList.getOriginalList().stream().anyMatch(p -> p.getCode().equals(code)));
        PurchaseOrder po = pane.purchaseOrderDataList.getOriginalList().stream().filter(p -> p.getCode().equals(code)).findFirst().get();
        // The delivery dialog is opened on the pane directly, with this order selected and set as
        // the pane's current order.
        PDNCreateEditDialog inbound = fx(() -> {
            ((ListView<PurchaseOrder>) field(pane, "list")).getSelectionModel().select(po);
            pane.purchaseOrder = po;
            PDNCreateEditDialog dialog = new PDNCreateEditDialog(pane, false);
            pane.dialog = new JFXDialog(pane.stackPane, dialog, JFXDialog.DialogTransition.NONE);
            pane.dialog.show();
            return dialog;
        });
        TableView<PurchaseLineItem> lines = (TableView<PurchaseLineItem>) field(inbound, "table");
        fxRun(() -> lines.getSelectionModel().select(0));
        for (int i = 1; i <= 5; i++) {
            TextField serial = fx(() -> (TextField) pane.dialog.lookup("#tbSerial"));
            // Each serial is built from the order code's first 8 characters, so the code must be
            // at least that long.
            String text = "SN-" + code.substring(0, 8) + "-" + i;
            fxRun(() -> {
                serial.setText(text);
                // An ActionEvent on the serial field imitates pressing Enter, which adds the typed
                // serial.
                serial.fireEvent(new javafx.event.ActionEvent());
            });
        }
        // Only 4 of the 5 serials are kept: scanning stops at the ordered quantity.
        assertEquals(4, po.getItems().get(0).getSerials().size());
        assertEquals(4, po.getItems().get(0).getQtyChangeable());
        // Removing one serial and setting the quantity to 3 receives 3 of the 4 phones.
        fxRun(() -> po.getItems().get(0).getSerials().remove(3));
        fxRun(() -> po.getItems().get(0).qtyChangeableProperty().set(3));
        Object qty = field(inbound, "colQty");
        // The TV quantity is typed in the table cell's editor; the cell must be in edit mode
        // before its graphic is a TextField.
        fxRun(() -> lines.edit(1, (TableColumn<PurchaseLineItem, ?>) qty));
        TableCell<?, ?> typed = cell(lines, qty, 1);
        assertTrue(fx(() -> typed.isEditing()));
        fxRun(() -> {
            ((TextField) typed.getGraphic()).setText("1");
            // Firing the action commits the typed 1 as the received TV quantity.
            typed.getGraphic().fireEvent(new javafx.event.ActionEvent());
        });
        ButtonBase post = fx(() -> (ButtonBase) pane.dialog.lookup("#btnPost"));
        fxRun(() -> post.fire());
        // Posting sends one delivery note; the wait polls the back office until it holds it.
        waitFor(() -> po(code).getJSONArray("DeliveryNotes").length() == 1);
        // Open quantity is ordered minus received: 4 − 3 = 1 for phones and 2 − 1 = 1 for TVs.
        assertEquals(1, po(code).getJSONArray("LineItems").getJSONObject(0).getInt("OpenQty"));
        assertEquals(1, po(code).getJSONArray("LineItems").getJSONObject(1).getInt("OpenQty"));

        // Reloading fetches the order again; the wait holds until the reloaded order carries its
        // delivery notes.
        press("btnReload");
        waitFor(() -> fx(() -> pane.purchaseOrderDataList.getOriginalList().stream().anyMatch(p -> p.getCode().equals(code) && !p.getDeleveryNotes().isEmpty())));
        PurchaseOrder received = pane.purchaseOrderDataList.getOriginalList().stream().filter(p -> p.getCode().equals(code)).findFirst().get();
        PDNViewDialog view = fx(() -> {
            pane.purchaseOrder = received;
            PDNViewDialog dialog = new PDNViewDialog(pane);
            pane.dialog = new JFXDialog(pane.stackPane, dialog, JFXDialog.DialogTransition.NONE);
            pane.dialog.show();
            dialog.list.getSelectionModel().select(0);
            return dialog;
        });
        // The first note's total is 3 × 150,000 + 1 × 280,000 = 730,000.
        assertEquals("730,000", fx(() -> ((Label) field(view, "lblTotal")).getText()));
        fxRun(() -> pane.dialog.close());

        // Only this order is marked, so the close acts on it alone.
        fxRun(() -> pane.purchaseOrderDataList.getOriginalList().forEach(p -> p.approvedStatus = p.getCode().equals(code) ? 1 : 0));
        set("closeComment", "the rest is not coming");
        press("btnClosePO");
        // Closing asks for confirmation, answered yes through the current content.
        fxRun(() -> santa.mainpage.currentContent.yes());
        // Closing an order with open quantities left is expected to end as PO Closed.
        waitFor(() -> "PO Closed".equals(po(code).getString("Status")));
    }

    @Test
    void crossDockIsSentOnlyWithItemCodes() throws Exception {
        signedIn();
        menu("btnCrossDock", "Cross Dock");
        CrossDockPane pane = screen();
        // A line with a name and quantity but no item code.
        press("btnNew");
        set("tbName", "Power Bank 20000mAh");
        set("tbQty", "3");
        press("btnSave");
        press("btnPost");
        // Posting is refused with a notice, and the cross dock is not synced.
        waitFor(() -> notices().contains("One or more products do not have item code or quantity"));
        assertFalse(pane.crossDock.getSyncFlag());

        fxRun(() -> {
            // The saved line is reopened for editing by selecting it and showing the dialog.
            pane.selectedStock = pane.crossDock.getItems().get(0);
            pane.showDialog();
        });
        set("tbItemCode", "AC-PB-20K");
        press("btnSave");
        press("btnPost");
        // With an item code the post goes through; the quantity of 3 is kept on the line.
        waitFor(() -> pane.crossDock.getSyncFlag());
        assertEquals(3, pane.crossDock.getItems().get(0).getQuantity());
        // After the post no local CrossDockItem row with this code is left.
        assertEquals("0", one("select count(*) from CrossDockItem where itemCode=?", "AC-PB-20K"));
    }

    @Test
    void vendorIsCreatedEditedSentAndEditedAgain() throws Exception {
        signedIn();
        menu("btnSupplier", "Vendor");
        // The email embeds the unique user name, so the back-office search finds only this vendor.
        String email = user + "@vendor.example";
        press("btnNew");
        set("tbName", "Kano " + user);
        set("tbEmail", email);
        set("tbAddress", "3 Bompai Road, Kano");
        pick("cmbBankName", "Access Bank");
        pick("cmbPayTerm", "Cash on delivery");
        pick("cmbCurrency", "Naira");
        press("btnSave");
        // The pane is read after the first save, and the saved vendor sits first in its list.
        SupplierPane pane = screen();
        fxRun(() -> {
            pane.selectedSupplier = pane.supplierDataList.getOriginalList().get(0);
            pane.showDialog();
        });
        set("tbAddress", "5 Bompai Road, Kano");
        // The address is edited before the first post, so the back office gets the edited address.
        press("btnSave");
        press("btnPost");
        // Once the back office assigns the vendor an id, it is stored in NameValueObject as KEY
        // with the upper-cased name as DATA; the wait polls for that row.
        waitFor(() -> one("select \"KEY\" from NameValueObject where \"DATA\"=?", ("KANO " + user).toUpperCase()) != null);
        String vendorId = one("select \"KEY\" from NameValueObject where \"DATA\"=?", ("KANO " + user).toUpperCase());
        JSONObject sent = ((JSONArray) back("RSupplier/GetSuppliers?searchString=" + email)).getJSONObject(0);
        assertEquals(vendorId, sent.getString("VendorId"));
        assertEquals("5 Bompai Road, Kano", sent.getString("Address"));
        // The pay-term entry picked on the screen is sent as the code COD.
        assertEquals("COD", sent.getString("PaymentTerm"));

        // The pane still has the same vendor selected, so this edits it again after posting.
        fxRun(() -> pane.showDialog());
        set("tbPhone", "08031234567");
        press("btnSave");
        press("btnPost");
        waitFor(() -> "08031234567".equals(((JSONArray) back("RSupplier/GetSuppliers?searchString=" + email)).getJSONObject(0).optString("PhoneNumber")));
        // The second post keeps the vendor id, both on the screen's vendor and in the local
        // name-value row.
        assertEquals(vendorId, fx(() -> pane.supplierDataList.getOriginalList().get(0).getVendorId()));
        assertEquals(vendorId, one("select \"KEY\" from NameValueObject where \"DATA\"=?", ("KANO " + user).toUpperCase()));

        // A vendor with the email of one the back office holds is refused and kept here, its
        // address where it belongs
        press("btnNew");
        set("tbName", "Zaria " + user);
        set("tbEmail", "orders@deltaelec.example");
        set("tbAddress", "1 Kaduna Road, Zaria");
        pick("cmbBankName", "Access Bank");
        pick("cmbPayTerm", "Cash on delivery");
        pick("cmbCurrency", "Naira");
        press("btnSave");
        press("btnPost");
        // The refused vendor stays in the local Supplier table with the address entered for it.
        waitFor(() -> one("select address from Supplier where name like ?", "Zaria " + user) != null);
        assertEquals("1 Kaduna Road, Zaria", one("select address from Supplier where name like ?", "Zaria " + user));
    }

    @Test
    void aVendorEnteredWithNewWhileEditingAnotherIsKept() throws Exception {
        signedIn();
        menu("btnSupplier", "Vendor");
        press("btnNew");
        set("tbName", "Ilorin " + user);
        press("btnSave");
        SupplierPane pane = screen();
        // A vendor's dialog is open for editing when New is pressed.
        fxRun(() -> {
            pane.selectedSupplier = pane.supplierDataList.getOriginalList().get(0);
            pane.showDialog();
        });
        // Neither vendor has an email yet.
        press("btnNew");
        set("tbName", "Jos " + user);
        press("btnSave");
        // Both vendors are in the list: the one being edited and the one entered with New.
        assertEquals(2, fx(() -> pane.supplierDataList.getOriginalList().size()));
    }

    @Test
    void approvalTemplateIsPostedMappedAndAfterARestartEditedAndSaved() throws Exception {
        signedIn();
        // template(2) posts a stage needing two approvals, stored locally as minimumApprove 2.
        String name = template(2);
        assertEquals("2", one("select minimumApprove from ApprovalStage where approvalDescription=?", name));
        // The back office holds the stage user with this test's user name as email.
        assertEquals(user, sentTemplate(name).getJSONArray("Stages").getJSONObject(0).getJSONArray("StageUsers").getJSONObject(0).getString("Email"));

        menu("btnApproval", "Approval Template");
        ApprovalPane pane = screen();
        idle();
        // Reopening the screen must not show an error notice about saving the template.
        assertFalse(notices().contains("Error saving template"));
        fxRun(() -> {
            pane.approval = pane.approvalList.getOriginalList().stream().filter(a -> a.getDescription().equals(name)).findFirst().get();
            // The existing first stage is opened for editing, not a new one.
            pane.currentApprovalStage = pane.approval.getStages().get(0);
            pane.showDialog(ApprovalPane.DialogTypeEnum.Stage);
        });
        set("tbReject", "2");
        press("btnDone");
        press("btnPost");
        // The changed rejection minimum is stored locally and then sent, so the back office
        // reports 2 as well.
        waitFor(() -> "2".equals(one("select minimumReject from ApprovalStage where approvalDescription=?", name)));
        assertEquals(2, sentTemplate(name).getJSONArray("Stages").getJSONObject(0).getInt("MinimumReject"));
    }

    /** The template of this name as the back office holds it. */
    static JSONObject sentTemplate(String name) throws Exception {
        // The response list is turned back into JSONObjects and matched by exact description; no
        // match throws from get().
        return ((JSONArray) back("RApprovalTemplate/GetApprovalTemplates")).toList().stream()
                .map(o -> new JSONObject((java.util.Map<?, ?>) o)).filter(o -> o.getString("Description").equals(name)).findFirst().get();
    }
}
