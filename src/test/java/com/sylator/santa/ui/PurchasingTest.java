package com.sylator.santa.ui;

import com.jfoenix.controls.JFXDialog;
import com.sylator.santa.Company;
import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.SalesMode;
import com.sylator.santa.StandIn;
import com.sylator.santa.SyncSetting;
import com.sylator.santa.TestDb;
import com.sylator.santa.UserType;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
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

    DataAccess da;
    Santa santa;
    /** A user name no other test approves with, so the pending list holds only this test's orders. */
    String user = "buyer" + System.nanoTime();

    /** The Ikeja shop, its administrator signed in, and the back office's reference data loaded. */
    void signedIn() throws Exception {
        da = TestDb.fresh();
        Company company = new Company(da);
        company.setName("Lagos Shop");
        company.setStoreCode("IKJ001");
        company.setStoreName("Ikeja Store");
        company.setSalesMode(SalesMode.Bargain);
        company.setCurrentDay(LocalDate.now());
        company.insert();
        addUser(da, user, UserType.Administrator);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        new SyncSetting(StandIn.url() + "api/", StandIn.url(), 60, now, now, now, now, now, da).insert();
        santa = signIn(user, "secret1");
        waitFor(() -> santa.mainpage != null);
        santa.sd.Synchronize(santa.syncSetting);
        waitFor(() -> !"0".equals(one("select count(*) from NameValueObject where \"TYPE\"=?", "TaxCodes")));
    }

    @AfterEach
    void stopSync() {
        if (santa != null && santa.timer != null) {
            santa.timer.cancel();
        }
    }

    void menu(String button, String entry) throws Exception {
        fxRun(() -> {
            if (santa.mainpage.btnMenu.isVisible()) {
                santa.mainpage.btnMenu.fire();
            }
            ((ButtonBase) field(santa.mainpage.menuControl, button)).fire();
            santa.mainpage.menuControl.contextMenu.getItems().stream().filter(i -> entry.equals(i.getText())).findFirst().get().fire();
        });
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The node of this fx:id on the main stage, the one of the dialog on top when a dialog repeats it. */
    Object node(String id) throws Exception {
        return fx(() -> santa.stage.getScene().getRoot().lookupAll("#" + id).stream().reduce((a, b) -> b).orElse(null));
    }

    void set(String id, String text) throws Exception {
        Object field = node(id);
        fxRun(() -> ((javafx.scene.control.TextInputControl) field).setText(text));
    }

    void press(String id) throws Exception {
        Object button = node(id);
        fxRun(() -> ((ButtonBase) button).fire());
        Thread.sleep(700);
    }

    <T> T screen() throws Exception {
        return (T) fx(() -> santa.mainpage.hbCenter.getContent());
    }


    String one(String sql, String value) throws Exception {
        return one(da, sql, value);
    }

    void pick(String id, String text) throws Exception {
        ComboBox<Object> combo = (ComboBox<Object>) node(id);
        fxRun(() -> combo.getSelectionModel().select(combo.getItems().stream().filter(o -> o.toString().equals(text)).findFirst().get()));
    }

    static Object back(String method, String path, Object body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.url() + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        String text = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
    }

    /** The purchase order of this code as the back office holds it. */
    JSONObject po(String code) throws Exception {
        JSONArray all = (JSONArray) back("GET", "RPurchaseOrder/GetPurchaseRequests?searchString=" + code, null);
        return all.getJSONObject(0);
    }

    /** The back office's purchase template: one stage per entry, each approved by this test's user. */
    void template(int... minimumApprove) throws Exception {
        JSONArray stages = new JSONArray();
        for (int i = 0; i < minimumApprove.length; i++) {
            stages.put(new JSONObject().put("Code", "S" + i + user).put("Name", "Stage " + (i + 1)).put("Order", i + 1)
                    .put("MinimumApprove", minimumApprove[i]).put("MinimumReject", 1)
                    .put("StageUsers", new JSONArray().put(new JSONObject().put("Email", user).put("Name", "Ada"))));
        }
        back("POST", "RApprovalTemplate/CreateApprovalTemplate", new JSONArray().put(new JSONObject()
                .put("Description", "Purchase Approval Template").put("IsDisable", false).put("Stages", stages)));
    }

    /** A purchase order for 4 phones, raised at the back office, due yesterday. */
    String raised() throws Exception {
        template();
        String code = UUID.randomUUID().toString();
        back("POST", "RPurchaseOrder/CreatePurchaseRequests", new JSONArray().put(new JSONObject().put("Code", code)
                .put("VendorId", "V-0001").put("VendorName", "Sapphire Distribution Ltd").put("Currency", "NGN")
                .put("DocDate", LocalDate.now() + " 00:00:00").put("DeliveryDate", LocalDate.now().minusDays(1) + " 00:00:00").put("PurchasingOfficer", user)
                .put("ApprovalTemplateDescription", "Purchase Approval Template").put("PurchaseType", "Item").put("DocTotal", 600000)
                .put("LineItems", new JSONArray().put(new JSONObject().put("Code", code + "-1").put("ItemCode", "PH-A15-128")
                        .put("ItemName", "Galaxy A15 128GB").put("Qty", 4).put("UnitPrice", 150000).put("StoreCode", "Isolo")))));
        return code;
    }

    @Test
    void purchaseOrderIsRaisedAndSentButNotWithALineWithoutQuantity() throws Exception {
        signedIn();
        template(1);
        menu("btnPurchaseRequest", "Purchase Order");
        PurchaseOrderPane pane = screen();
        fxRun(() -> ((MenuItem) field(pane, "newitemMenu")).fire());
        pick("cmbSupplier", "Sapphire Distribution Ltd");
        pick("cmbPayType", "Net 30 days");
        set("tbcomment", "Phones for Ikeja");
        String[][] lines = {{"PH-A15-128", "10", "150000"}, {"TV-43FHD", "", "280000"}};
        for (String[] line : lines) {
            press("btnNew");
            set("tbItemCode", line[0]);
            set("tbQty", line[1]);
            set("tbPrice", line[2]);
            press("btnDone");
        }
        Label total = (Label) node("lblTotal");
        assertEquals("1,780,000", fx(() -> total.getText()));

        press("btnPost");
        Thread.sleep(1500);
        assertFalse(pane.purchaseOrder.getSyncFlag());

        fxRun(() -> pane.purchaseOrder.getItems().get(1).setQuantity(2));
        fxRun(() -> pane.purchaseOrder.recalculateTotal());
        press("btnPost");
        waitFor(() -> pane.purchaseOrder.getSyncFlag());
        JSONObject sent = po(pane.purchaseOrder.getCode());
        assertEquals(2060000, sent.getDouble("DocTotal"));
        assertEquals("V-0001", sent.getString("VendorId"));
        assertEquals("NET30", sent.getString("PaymentTerm"));
        assertEquals("Stage 1", sent.getString("CurrentStage"));
        assertEquals("0", one("select count(*) from PurchaseOrder where code<>?", ""));
    }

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
        order.getItems().addAll(phones, service, removed);
        order.recalculateTotal();
        assertEquals(3250, order.getTotal());
    }

    @Test
    void purchaseOrderIsApprovedStageByStageAndThenRaised() throws Exception {
        signedIn();
        template(1, 1);
        String code = raisedWithStages();
        menu("btnPurchaseRequest", "Purchase Order(Approve)");
        PurchaseRequestApprovalPane pane = screen();
        for (String stage : new String[]{"Stage 1", "Stage 2"}) {
            waitFor(() -> pane.purchaseOrderDataList.getOriginalList().stream().anyMatch(p -> p.getCode().equals(code) && p.getCurrentStage().equals(stage)));
            fxRun(() -> pane.purchaseOrderDataList.getOriginalList().forEach(p -> p.approvedStatus = 1));
            set("approvalComment", "fine");
            press("btnPost");
            waitFor(() -> po(code).getJSONArray("histories").length() == (stage.equals("Stage 1") ? 1 : 2));
        }
        assertEquals("PO Raised", po(code).getString("Status"));
        assertEquals(user, po(code).getJSONArray("histories").getJSONObject(1).getString("ApprovingUser"));
    }

    @Test
    void doubleClickOnAnOrderCodeOpensItsEditDialog() throws Exception {
        signedIn();
        template(1);
        String code = raisedWithStages();
        menu("btnPurchaseRequest", "Purchase Order(Approve)");
        PurchaseRequestApprovalPane pane = screen();
        waitFor(() -> fx(() -> pane.list.getItems().stream().anyMatch(p -> p.getCode().equals(code))));
        fxRun(() -> {
            pane.list.getSelectionModel().select(pane.list.getItems().stream().filter(p -> p.getCode().equals(code)).findFirst().get());
            pane.list.applyCss();
            pane.list.layout();
            javafx.scene.control.Label label = (javafx.scene.control.Label) pane.list.lookupAll(".label").stream()
                    .filter(n -> code.equals(((javafx.scene.control.Label) n).getText())).findFirst().get();
            label.applyCss();
            label.layout();
            javafx.scene.Node text = label.getChildrenUnmodifiable().get(0);
            text.fireEvent(new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    javafx.scene.input.MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, true, false, false, null));
        });
        assertTrue(fx(() -> pane.lookup(".jfx-dialog") != null));
    }

    @Test
    void purchaseOrderMarkedTwiceIsDeclined() throws Exception {
        signedIn();
        template(2);
        String code = raisedWithStages();
        menu("btnPurchaseRequest", "Purchase Order(Approve)");
        PurchaseRequestApprovalPane pane = screen();
        waitFor(() -> pane.purchaseOrderDataList.getOriginalList().size() == 1);
        fxRun(() -> pane.purchaseOrderDataList.getOriginalList().get(0).approvedStatus = 2);
        set("approvalComment", "too dear");
        press("btnPost");
        waitFor(() -> "Declined".equals(po(code).getString("Status")));
    }

    /** A purchase order sent through the program's own post, waiting at the template's first stage. */
    String raisedWithStages() throws Exception {
        String code = UUID.randomUUID().toString();
        back("POST", "RPurchaseOrder/CreatePurchaseRequests", new JSONArray().put(new JSONObject().put("Code", code)
                .put("VendorId", "V-0001").put("VendorName", "Sapphire Distribution Ltd").put("Currency", "NGN")
                .put("DeliveryDate", LocalDate.now() + " 00:00:00").put("ApprovalTemplateDescription", "Purchase Approval Template")
                .put("PurchaseType", "Item").put("LineItems", new JSONArray().put(new JSONObject().put("Code", code + "-1")
                        .put("ItemCode", "TV-43FHD").put("ItemName", "43 inch TV").put("Qty", 2).put("UnitPrice", 280000)))));
        return code;
    }

    @Test
    void purchaseOrdersAreListedAndOnePrinted() throws Exception {
        signedIn();
        String code = raised();
        menu("btnPurchaseRequest", "Purchase Order(View)");
        PurchaseOrderPaneViewerPane pane = screen();
        waitFor(() -> pane.purchaseOrderDataList.getOriginalList().stream().anyMatch(p -> p.getCode().equals(code)));
        PurchaseOrder po = pane.purchaseOrderDataList.getOriginalList().stream().filter(p -> p.getCode().equals(code)).findFirst().get();
        assertEquals("PO Raised", po.getStatus());
        assertEquals(600000, fx(() -> {
            po.recalculateTotal();
            return po.getTotal();
        }));
        ReportPane report = fx(() -> new ReportPane(santa, new JFXDialog(), po));
        assertTrue(fx(() -> report.getChildren().stream().anyMatch(c -> c instanceof com.sylator.santa.report.JRViewerFxController)));
    }

    @Test
    void overduePurchaseOrderGetsAReminderMailAndIsCancelledOnYes() throws Exception {
        signedIn();
        String code = raised();
        menu("btnPurchaseRequest", "Purchase Order(Cancel)");
        PurchaseOrderClosePane pane = screen();
        DatePicker start = (DatePicker) node("dpStartDate");
        fxRun(() -> start.setValue(LocalDate.now().plusDays(1)));
        press("btnReload");
        waitFor(() -> pane.purchaseOrderDataList.getOriginalList().stream().anyMatch(p -> p.getCode().equals(code)));

        File mails = new File(System.getProperty("standin.dir"), "mail");
        int before = mails.exists() ? mails.list().length : 0;
        fxRun(() -> {
            pane.dialog = new JFXDialog(pane.stackPane, new MailControl(pane, null), JFXDialog.DialogTransition.NONE);
            pane.dialog.show();
        });
        set("tbRecipient", "sales@sapphire.example");
        set("tbSubject", "Overdue order " + code);
        set("tbMail", "Please deliver the phones.");
        press("btnSend");
        waitFor(() -> mails.list() != null && mails.list().length > before
                && Arrays.stream(mails.listFiles()).anyMatch(f -> read(f).contains(code)));

        fxRun(() -> pane.purchaseOrderDataList.getOriginalList().forEach(p -> p.approvedStatus = p.getCode().equals(code) ? 1 : 0));
        set("approvalComment", "vendor unresponsive");
        press("btnCancelPO");
        assertTrue(fx(() -> santa.mainpage.pnlPositioning.getTop()) instanceof NotificationPane);
        fxRun(() -> santa.mainpage.currentContent.yes());
        waitFor(() -> "PO Cancelled".equals(po(code).getString("Status")));
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    @Test
    void goodsAreReceivedNoMoreThanOrderedAndTheOrderClosedOnYes() throws Exception {
        signedIn();
        String code = raised();
        menu("btnPurchaseRequest", "Purchase Delivery Note");
        PurchaseDeliveryNotePane pane = screen();
        waitFor(() -> pane.purchaseOrderDataList.getOriginalList().stream().anyMatch(p -> p.getCode().equals(code)));
        PurchaseOrder po = pane.purchaseOrderDataList.getOriginalList().stream().filter(p -> p.getCode().equals(code)).findFirst().get();
        fxRun(() -> {
            ((ListView<PurchaseOrder>) field(pane, "list")).getSelectionModel().select(po);
            pane.purchaseOrder = po;
            pane.dialog = new JFXDialog(pane.stackPane, new PDNCreateEditDialog(pane, false), JFXDialog.DialogTransition.NONE);
            pane.dialog.show();
        });
        javafx.scene.control.TableView<PurchaseLineItem> lines = fx(() -> (javafx.scene.control.TableView<PurchaseLineItem>) pane.dialog.lookup("#table"));
        fxRun(() -> lines.getSelectionModel().select(0));
        for (int i = 1; i <= 5; i++) {
            TextField serial = fx(() -> (TextField) pane.dialog.lookup("#tbSerial"));
            String text = "SN-" + code.substring(0, 8) + "-" + i;
            fxRun(() -> {
                serial.setText(text);
                serial.fireEvent(new javafx.event.ActionEvent());
            });
        }
        assertEquals(4, po.getItems().get(0).getSerials().size());
        assertEquals(4, po.getItems().get(0).getQtyChangeable());
        fxRun(() -> po.getItems().get(0).getSerials().remove(3));
        fxRun(() -> po.getItems().get(0).qtyChangeableProperty().set(3));
        ButtonBase post = fx(() -> (ButtonBase) pane.dialog.lookup("#btnPost"));
        fxRun(() -> post.fire());
        waitFor(() -> po(code).getJSONArray("DeliveryNotes").length() == 1);
        assertEquals(1, po(code).getJSONArray("LineItems").getJSONObject(0).getInt("OpenQty"));

        press("btnReload");
        waitFor(() -> pane.purchaseOrderDataList.getOriginalList().stream().anyMatch(p -> p.getCode().equals(code) && !p.getDeleveryNotes().isEmpty()));
        fxRun(() -> pane.purchaseOrderDataList.getOriginalList().forEach(p -> p.approvedStatus = p.getCode().equals(code) ? 1 : 0));
        set("closeComment", "the rest is not coming");
        press("btnClosePO");
        fxRun(() -> santa.mainpage.currentContent.yes());
        waitFor(() -> "PO Closed".equals(po(code).getString("Status")));
    }

    @Test
    void crossDockWithItemsIsSent() throws Exception {
        signedIn();
        menu("btnCrossDock", "Cross Dock");
        CrossDockPane pane = screen();
        press("btnNew");
        set("tbItemCode", "AC-PB-20K");
        set("tbName", "Power Bank 20000mAh");
        set("tbQty", "3");
        press("btnSave");
        press("btnPost");
        waitFor(() -> pane.crossDock.getSyncFlag());
        assertEquals(3, pane.crossDock.getItems().get(0).getQuantity());
        assertEquals("0", one("select count(*) from CrossDockItem where itemCode=?", "AC-PB-20K"));
    }

    @Test
    void vendorIsCreatedEditedAndSent() throws Exception {
        signedIn();
        menu("btnSupplier", "Vendor");
        String email = user + "@vendor.example";
        press("btnNew");
        set("tbName", "Kano " + user);
        set("tbEmail", email);
        set("tbAddress", "3 Bompai Road, Kano");
        pick("cmbBankName", "Access Bank");
        pick("cmbPayTerm", "Cash on delivery");
        pick("cmbCurrency", "Naira");
        press("btnSave");
        SupplierPane pane = screen();
        fxRun(() -> {
            pane.selectedSupplier = pane.supplierDataList.getOriginalList().get(0);
            pane.showDialog();
        });
        set("tbAddress", "5 Bompai Road, Kano");
        press("btnSave");
        press("btnPost");
        waitFor(() -> one("select \"KEY\" from NameValueObject where \"DATA\"=?", ("KANO " + user).toUpperCase()) != null);
        String vendorId = one("select \"KEY\" from NameValueObject where \"DATA\"=?", ("KANO " + user).toUpperCase());
        JSONObject sent = ((JSONArray) back("GET", "RSupplier/GetSuppliers?searchString=" + email, null)).getJSONObject(0);
        assertEquals(vendorId, sent.getString("VendorId"));
        assertEquals("5 Bompai Road, Kano", sent.getString("Address"));
        assertEquals("COD", sent.getString("PaymentTerm"));
    }

    @Test
    void approvalTemplateWithStagesAndAuthorisersIsPostedAndMapped() throws Exception {
        signedIn();
        String name = "Template " + user;
        menu("btnApproval", "Approval Template");
        ApprovalPane pane = screen();
        press("btnNew");
        set("tbDescription", name);
        press("btnDone");
        fxRun(() -> {
            pane.approval = pane.approvalList.getOriginalList().stream().filter(a -> a.getDescription().equals(name)).findFirst().get();
            pane.currentApprovalStage = null;
            pane.showDialog(ApprovalPane.DialogTypeEnum.Stage);
        });
        set("tbName", "Manager");
        set("tbOrder", "1");
        set("tbAccept", "2");
        set("tbReject", "1");
        press("btnDone");
        fxRun(() -> {
            pane.currentApprovalStage = pane.approval.getStages().get(0);
            pane.showDialog(ApprovalPane.DialogTypeEnum.StageUser);
        });
        press("btnNew");
        set("tbName", "Ada Obi");
        set("tbEmail", user);
        press("btnDone");
        press("btnPost");
        waitFor(() -> user.equals(one("select email from StageUser where approvalDescription=?", name)));
        assertEquals("2", one("select minimumApprove from ApprovalStage where approvalDescription=?", name));
        JSONObject posted = ((JSONArray) back("GET", "RApprovalTemplate/GetApprovalTemplates", null)).toList().stream()
                .map(o -> new JSONObject((java.util.Map<?, ?>) o)).filter(o -> o.getString("Description").equals(name)).findFirst().get();
        assertEquals(user, posted.getJSONArray("Stages").getJSONObject(0).getJSONArray("StageUsers").getJSONObject(0).getString("Email"));

        menu("btnApproval", "Template Mapping");
        POActionMapPane mapping = screen();
        waitFor(() -> fx(() -> mapping.vbox.getChildren().size()) == 4);
        fxRun(() -> {
            ComboBox<com.sylator.santa.Approval> first = (ComboBox<com.sylator.santa.Approval>) field(mapping.vbox.getChildren().get(0), "cmbTemplate");
            first.getSelectionModel().select(first.getItems().stream().filter(a -> a.getDescription().equals(name)).findFirst().get());
        });
        press("btnPost");
        waitFor(() -> ((JSONArray) back("GET", "RApprovalTemplate/GetActionMaps", null)).toList().stream()
                .anyMatch(m -> name.equals(((java.util.Map<?, ?>) m).get("TemplateDescription"))));
    }
}
