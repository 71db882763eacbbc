/*
 * Tests the retail sales screen end to end by driving the real JavaFX controls on a database
 * rebuilt before each test. The setup signs a user in, opens SalesPane on the main page, and gives
 * its sale a customer and a sales rep. Tests scan items through the search field, pay through the
 * payment dialog found among the windows the main stage owns, and then check the Sale, StockItem
 * and batch rows in the database. Other tests cover credit approval, returns, serials, payment
 * batches and the admin sale, some by checking what the back office holds through standIn. Buttons
 * are fired with Platform.runLater or fxRun, and the results are awaited by polling with waitOnFx
 * or waitFor.
 */
package com.sylator.santa.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylator.santa.AccountDetail;
import com.sylator.santa.BatchSale;
import com.sylator.santa.Customer;
import com.sylator.santa.UserType;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.BatchSaleDataList;

import java.sql.Date;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The retail sales screen as the Make Sale menu opens it: items scanned into the cart, the sale
 * paid through the payment dialog, and the day's sales gathered into a payment batch.
 */
class SalesTest extends FxTest {

    DataAccess da;
    Santa santa;
    SalesPane pane;
    Customer customer;

    @BeforeEach
    void shopWithStock() throws Exception {
        da = shop(LocalDate.now(), "ada", UserType.Administrator);
        // TestDb empties every table, the rows a new database ships with included.
        new com.sylator.santa.Unit("Pieces", 1f, da).insert();
        com.sylator.santa.NameValueObject retail = new com.sylator.santa.NameValueObject(da);
        retail.setKey("Retail");
        retail.setData("Retail");
        // Adds the Retail sales channel, which the sale is saved under. The first test reads it
        // back from the salesChannel column.
        com.sylator.santa.list.StockItemList.insertChannels(java.util.List.of(retail), da);
        new AccountDetail("101", "Zenith Bank", "Cash", false, da).insert();
        new AccountDetail("101", "Zenith Bank", "POS", false, da).insert();
        new com.sylator.santa.StockItem("PH-A15", "Lagos Shop", 90000d, null, "Phones", "Galaxy A15", false, 25f, 0f, 0f,
                189500d, "", "Pieces", "Phones", 0, null, 0d, "", "", 0, "", "", "Pieces", 1f, da).insert();
        customer = new Customer(da);
        customer.setName("Ngozi Adeyemi");
        customer.setPhoneNumber("8031234567");
        customer.insert();
        java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
        // The sync setting points both URLs at the service given by StandIn.url(), which the
        // back-office calls in these tests reach.
        new com.sylator.santa.SyncSetting(com.sylator.santa.StandIn.url() + "api/", com.sylator.santa.StandIn.url(), 60, now, now, now, now, now, da).insert();
        santa = signIn("ada", "secret1");
        pane = fx(() -> new SalesPane(santa));
        fxRun(() -> {
            // Placing the pane on the main page and applying CSS lets the scene lookups by id,
            // such as #SearchTextField, find its controls.
            pane.mainPage.setContent(pane, true);
            pane.applyCss();
            // The customer and sales rep are set directly on the pane's sale, in place of choosing
            // them on screen.
            pane.getSale().setParentCustomer(customer);
            pane.getSale().setSalesRep("Adaeze Okafor(EMP001)");
        });
    }

    void scan(String code) throws Exception {
        fxRun(() -> {
            // The search field is looked up in the whole scene of the main stage. An ActionEvent
            // is then fired on it, as pressing Enter after a scan does.
            TextField search = (TextField) santa.stage.getScene().lookup("#SearchTextField");
            search.setText(code);
            search.fireEvent(new javafx.event.ActionEvent());
        });
    }

    /** Make Sale, then the payment dialog's amounts per account type, then Complete Sale. */
    void pay(double cash, double pos) throws Exception {
        // Make Sale is fired with runLater instead of fxRun, so the test thread does not wait on
        // the button's handler while the payment dialog opens.
        Platform.runLater(() -> ((javafx.scene.control.ButtonBase) santa.stage.getScene().lookup("#MakeSaleButton")).fire());
        javafx.scene.Node complete = null;
        // Polls up to 100 times at 100 ms intervals, about 10 s in all, for a stage owned by the
        // main stage that contains #btnSale. If none appears, button stays null and firing it
        // throws.
        for (int i = 0; i < 100 && complete == null; i++) {
            Thread.sleep(100);
            complete = fx(() -> Window.getWindows().stream().filter(w -> w instanceof javafx.stage.Stage && ((javafx.stage.Stage) w).getOwner() == santa.stage).map(w -> w.getScene().lookup("#btnSale"))
                    .filter(n -> n != null).findAny().orElse(null));
        }
        javafx.scene.Node button = complete;
        fxRun(() -> {
            for (AccountDetail account : pane.getSale().getAccountDetailList()) {
                // Each Cash account gets the cash amount, and every account of any other type gets
                // the pos amount.
                account.setAmount(account.getAccType().equals("Cash") ? cash : pos);
            }
            ((javafx.scene.control.ButtonBase) button).fire();

        });
    }

    double stock() throws Exception {
        ResultSet rs = da.select("select quantity from StockItem where itemCode=?", new ParameterValue[]{
            new ParameterValue("itemCode", JDBCType.VARCHAR, "PH-A15")});
        rs.next();
        double qty = rs.getDouble(1);
        rs.close();
        return qty;
    }

    int sales() throws Exception {
        ResultSet rs = da.select("select count(*) from Sale", da.getEmptyParameterValues());
        rs.next();
        int count = rs.getInt(1);
        rs.close();
        return count;
    }

    @Test
    void scannedItemsPaidInCashAndCardAreSavedTakenFromStockAndBatchedByPaymentType() throws Exception {
        // Scanning the same code twice gives 2 × 189,500 = 379,000. The label shows it with
        // grouping and no decimals.
        scan("PH-A15");
        scan("PH-A15");
        assertEquals("379,000", fx(() -> ((javafx.scene.control.Label) santa.stage.getScene().lookup("#TotalAmtTF")).getText()));
        // The payment is 300,000 in cash plus 79,000 by POS, which equals the total exactly, so
        // the sale completes.
        pay(300000, 79000);

        ResultSet rs = da.select("select totalAmount, saleStatus, salesChannel from Sale", da.getEmptyParameterValues());
        assertTrue(rs.next());
        assertEquals(379000, rs.getDouble(1));
        assertEquals("COMPLETED", rs.getString(2));
        assertEquals("Retail", rs.getString(3));
        rs.close();
        // The stock drops from 25 to 23, one for each phone scanned.
        assertEquals(23, stock());

        // The day's sales not yet in a batch form one entry. Its amount of 300,000 is the cash
        // part, and amountNotCash holds the 79,000 paid by other means.
        BatchSaleDataList batch = BatchSaleDataList.SearchSaleNotBatch("", Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()), da);
        assertEquals(1, batch.getOriginalList().size());
        BatchSale sale = batch.getOriginalList().get(0);
        assertEquals(300000, sale.getAmount());
        assertEquals(79000, sale.getAmountNotCash());
    }

    @Test
    void aChequeWithItsImageCardAndTransferAreSavedAsOnePaymentRowEachAndTheImageBesideTheJar() throws Exception {
        // Cheque and Transfer accounts are added to the two from setup, so the payment dialog
        // lists four account types.
        new AccountDetail("101", "Zenith Bank", "Cheque", false, da).insert();
        new AccountDetail("101", "Zenith Bank", "Transfer", false, da).insert();
        scan("PH-A15");
        // Attaches a 4 × 4 image to the sale. Once the sale is saved, the sale row's imageUrl must
        // name an existing file.
        fxRun(() -> pane.getSale().img.add(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB)));
        Platform.runLater(() -> ((javafx.scene.control.ButtonBase) santa.stage.getScene().lookup("#MakeSaleButton")).fire());
        waitOnFx(() -> pane.getDialog() != null && pane.getDialog().isShowing());
        javafx.scene.Node button = find(santa, "btnSale");
        // The amounts are 0 + 100,000 + 50,000 + 39,500 = 189,500, the price of one phone. Every
        // type listed must have a key here, or get returns null.
        java.util.Map<String, Double> split = java.util.Map.of("Cash", 0d, "Cheque", 100000d, "POS", 50000d, "Transfer", 39500d);
        fxRun(() -> {
            for (AccountDetail account : pane.getSale().getAccountDetailList()) {
                account.setAmount(split.get(account.getAccType()));
                if (account.getAccType().equals("Cheque")) {
                    account.chequeNumber.set("CHQ-5531");
                }
            }
            ((javafx.scene.control.ButtonBase) button).fire();
        });

        ResultSet rs = da.select("select accType, amountPaid, paymentCode from SaleAccountDetailResolver order by accType", da.getEmptyParameterValues());
        StringBuilder rows = new StringBuilder();
        while (rs.next()) {
            // The payment code is read only for the cheque row, so the expected string does not
            // depend on what other rows store there.
            rows.append(rs.getString(1)).append(' ').append(rs.getDouble(2)).append(' ').append(rs.getString(1).equals("Cheque") ? rs.getString(3) : "").append(';');
        }
        rs.close();
        // The Cash account paid 0 and has no row, so only the three accounts that were paid are
        // saved.
        assertEquals("Cheque 100000.0 CHQ-5531;POS 50000.0 ;Transfer 39500.0 ;", rows.toString());
        rs = da.select("select saleStatus, imageUrl from Sale", da.getEmptyParameterValues());
        assertTrue(rs.next());
        assertEquals("COMPLETED", rs.getString(1));
        assertTrue(new java.io.File(rs.getString(2)).isFile());
        rs.close();
        // One phone was sold, which leaves 25 − 1 = 24.
        assertEquals(24, stock());
    }

    @Test
    void aPaymentShortOfTheTotalIsRefusedAndNothingIsSold() throws Exception {
        scan("PH-A15");
        // 100,000 is short of 189,500. The refused dialog stays open and is closed here, and then
        // no sale exists and the stock is still 25.
        pay(100000, 0);
        fxRun(() -> pane.getDialog().close());
        assertEquals(0, sales());
        assertEquals(25, stock());
    }

    @Test
    void aSaleWhoseInvoiceNumberCannotBeCountedIsRefusedAndNotStored() throws Exception {
        // This SQLite trigger aborts any update of Company with the message "refused". The sale
        // fails at the step that updates Company, and the test expects that message to be shown.
        da.performTableDDLOperation("create trigger refused before update on Company begin select raise(abort, 'refused'); end");
        try {
            scan("PH-A15");
            pay(189500, 0);
            waitFor(() -> fx(() -> shown("refused")));
            // The connection is closed before the count, so the count is read after the failed
            // sale's work has ended.
            da.closeConnection();
            assertEquals(0, sales());
        } finally {
            // The trigger is dropped in finally so that it cannot outlive this test, even when an
            // assertion fails.
            da.performTableDDLOperation("drop trigger refused");
        }
    }

    @Test
    void anEmptyCartOpensNoPayment() throws Exception {
        fxRun(() -> {
            try {
                // makeSale is called directly with nothing scanned, bypassing the button.
                pane.makeSale();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof javafx.stage.Stage && ((javafx.stage.Stage) w).getOwner() == santa.stage && w.getScene().lookup("#btnSale") != null)));
        assertEquals(0, sales());
    }

    /** Waits up to 10 s for a condition read on the JavaFX thread. */
    static void waitOnFx(Callable<Boolean> done) throws Exception {
        // Stops as soon as the condition is true or after 100 checks 100 ms apart. It does not
        // fail on timeout; the assertions that follow do.
        for (int i = 0; i < 100 && !fx(done); i++) {
            Thread.sleep(100);
        }
    }

    javafx.scene.Node node(String id) {
        // CSS is applied before the lookup so that controls just added to the scene can be found
        // by id.
        santa.stage.getScene().getRoot().applyCss();
        return santa.stage.getScene().lookup("#" + id);
    }

    @Test
    void aCreditSaleWaitsForApprovalAndIsSoldOnceTheBackOfficeApproves() throws Exception {
        // A store code of its own keeps this sale apart from earlier runs on the stand-in.
        String store = "T" + System.currentTimeMillis();
        scan("PH-A15");
        fxRun(() -> {
            // Choosing a credit provider and entering a token makes the sale wait for approval
            // instead of opening the payment dialog.
            santa.currentUser.getParentCompany().setStoreCode(store);
            ((javafx.scene.control.ComboBox<String>) node("cbCreditSale")).getSelectionModel().select("Ren Money");
            ((TextField) node("tbCreditToken")).setText("RM-778812");
            pane.getSale().setSaleComment("Ren Money credit");
            try {
                pane.makeSale();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        com.sylator.santa.Sale sale = fx(() -> pane.mainPage.manualSaleList.getOriginalList().get(0));
        // The sale first waits in the main page's manual sale list as Created. pushSale sends it
        // and it becomes Pending. After the approve call, loadSale reads it back as Approved, and
        // only then does btnSell complete it.
        assertEquals("Created", sale.getManualSaleStatus());
        fxRun(() -> pane.pushSale(sale));
        waitOnFx(() -> "Pending".equals(sale.getManualSaleStatus()));
        // Approves the sale on the back office, named by the store code set above and the invoice
        // number.
        standIn("_standin/sale/approve?store=" + store + "&invoice=" + sale.getInvoiceNumber());
        fxRun(() -> pane.loadSale(sale));
        waitOnFx(() -> "Approved".equals(sale.getManualSaleStatus()));
        fxRun(() -> ((javafx.scene.control.ButtonBase) node("btnSell")).fire());

        ResultSet rs = da.select("select manualSaleStatus, creditToken from Sale", da.getEmptyParameterValues());
        assertTrue(rs.next());
        assertEquals("Completed", rs.getString(1));
        assertEquals("RM-778812", rs.getString(2));
        rs.close();
        // A completed credit sale leaves the manual sale list.
        assertTrue(fx(() -> pane.mainPage.manualSaleList.getOriginalList().isEmpty()));
    }

    @Test
    void inBargainModeAPriceBelowTheSellingPriceSendsTheSaleForApprovalInsteadOfPayment() throws Exception {
        scan("PH-A15");
        fxRun(() -> {
            pane.getSale().getSaleItemsList().get(0).setIsManual(true);
            // The line's price of 150,000 is below the 189,500 selling price, and the line and
            // sale are both marked manual.
            pane.getSale().getSaleItemsList().get(0).setVariablePrice(150000);
            pane.getSale().setIsManual(true);
            ((javafx.scene.control.TextInputControl) node("txtComment")).setText("Price agreed with customer");
            try {
                pane.makeSale();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // No payment dialog opens. The sale is stored as PENDING and Created in Bargain mode, and
        // the stock stays at 25.
        assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof javafx.stage.Stage && ((javafx.stage.Stage) w).getOwner() == santa.stage && w.getScene().lookup("#btnSale") != null)));
        ResultSet rs = da.select("select saleStatus, manualSaleStatus, modeType from Sale", da.getEmptyParameterValues());
        assertTrue(rs.next());
        assertEquals("PENDING", rs.getString(1));
        assertEquals("Created", rs.getString(2));
        assertEquals("Bargain", rs.getString(3));
        rs.close();
        assertEquals(25, stock());
    }

    @Test
    void aManualSaleOfTwoItemsStoresTheCashiersCommentUnderOneUserCommentHeading() throws Exception {
        new com.sylator.santa.StockItem("PH-A05", "Lagos Shop", 60000d, null, "Phones", "Galaxy A05", false, 25f, 0f, 0f,
                99500d, "", "Pieces", "Phones", 0, null, 0d, "", "", 0, "", "", "Pieces", 1f, da).insert();
        scan("PH-A15");
        scan("PH-A05");
        fxRun(() -> {
            pane.getSale().setIsManual(true);
            ((javafx.scene.control.TextInputControl) node("txtComment")).setText("Customer collects tomorrow");
            try {
                pane.makeSale();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // The comment appears once under a single heading, even with two items in the sale.
        assertEquals("User Comment:Customer collects tomorrow", one(da, "select saleComment from Sale", null));
    }

    @Test
    void anUnknownVoucherIsRefusedAndTakesNothingOffTheSale() throws Exception {
        scan("PH-A15");
        Platform.runLater(() -> ((javafx.scene.control.ButtonBase) santa.stage.getScene().lookup("#MakeSaleButton")).fire());
        waitOnFx(() -> pane.getDialog() != null && pane.getDialog().isShowing());
        // Validates the code while the payment dialog is open. After the pause, the dialog must
        // still be showing, with no voucher code and no amount taken off.
        Platform.runLater(() -> pane.ValidateVoucher("NO-SUCH-CODE"));
        Thread.sleep(500);
        waitOnFx(() -> pane.getDialog() != null && pane.getDialog().isShowing());
        assertEquals(0, fx(() -> pane.getSale().getPromoVoucherAmt()));
        assertEquals("", fx(() -> pane.getSale().getPromoVoucher()));
        fxRun(() -> pane.getDialog().close());
    }

    @Test
    void aReturnOfMoreThanWasSoldIsSkippedAndAReturnWithinItRestocks() throws Exception {
        scan("PH-A15");
        pay(189500, 0);
        com.sylator.santa.Sale sale = com.sylator.santa.Sale.SearchSaleItemForSaleReturn("", Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()), da, santa.currentUser).getOriginalList().get(0);
        // Asks to return 2 of the 1 sold. This is skipped, and the stock stays at 24.
        sale.getSaleItemsList().get(0).setQtyToreturnQty(2);
        sale.returnSales();
        assertEquals(24, stock());
        // A return of 1 is within the 1 sold, so the phone is restocked to 25.
        sale.getSaleItemsList().get(0).setQtyToreturnQty(1);
        sale.returnSales();
        assertEquals(25, stock());
    }

    @Test
    void aSerialScannedWithinTheQuantityAndRemovedLeavesTheQuantityAsItWas() throws Exception {
        // One available serial is inserted for the phone.
        da.performDbOperation("insert into ProductSerial (itemCode, serial, quantity, sysSerial, status, whsCode) values (?, ?, 1, 1, 'Available', '01')", new ParameterValue[]{
            new ParameterValue("itemCode", JDBCType.VARCHAR, "PH-A15"), new ParameterValue("serial", JDBCType.VARCHAR, "SN-A15-1")});
        scan("PH-A15");
        // Three scans make one line with a quantity of 3.
        scan("PH-A15");
        scan("PH-A15");
        com.sylator.santa.SaleItem item = fx(() -> pane.getSale().getSaleItemsList().get(0));
        SerialTablePane serials = fx(() -> {
            // The serial picker is shown in a stage of its own, so lookups on the picker find its
            // controls.
            SerialTablePane shown = new SerialTablePane(santa, false, item);
            javafx.stage.Stage window = new javafx.stage.Stage();
            window.setScene(new javafx.scene.Scene(shown));
            window.show();
            return shown;
        });
        fxRun(() -> {
            TextField search = (TextField) serials.lookup("#search");
            search.setText("SN-A15-1");
            search.fireEvent(new javafx.event.ActionEvent());
        });
        // Entering the serial attaches it to the line. The quantity stays 3, because one serial is
        // within the 3 scanned.
        assertEquals(1, fx(() -> item.getSerials().getOriginalList().size()));
        assertEquals(3f, fx(() -> item.getQuantity()));
        fxRun(() -> {
            serials.applyCss();
            serials.layout();
            ((javafx.scene.control.ButtonBase) serials.lookup("#table").lookupAll(".button").iterator().next()).fire();
        });
        assertEquals(0, fx(() -> item.getSerials().getOriginalList().size()));
        // Removing the serial empties the list but keeps the scanned quantity of 3.
        assertEquals(3f, fx(() -> item.getQuantity()));
    }

    /** The button with this caption in a row of the list or table. */
    javafx.scene.control.ButtonBase rowButton(javafx.scene.Node list, String caption) {
        return rowButton(list, caption, null);
    }

    /** The button with this caption in the row that shows the item, or in any row when it is null. */
    javafx.scene.control.ButtonBase rowButton(javafx.scene.Node list, String caption, Object item) {
        list.applyCss();
        // A button matches when its caption equals the given one, it is visible, and, if an item
        // is given, its row holds that very object (compared with ==). Any match is returned, or
        // null when none is found.
        return (javafx.scene.control.ButtonBase) list.lookupAll(".button").stream().filter(b -> caption.equals(((javafx.scene.control.Labeled) b).getText())
                && b.isVisible() && (item == null || item == rowItem(b))).findAny().orElse(null);
    }

    static Object rowItem(javafx.scene.Node node) {
        // Walks up the parents to the nearest table row or list cell. The result is null when the
        // node is not inside one.
        while (node != null && !(node instanceof javafx.scene.control.TableRow || node instanceof javafx.scene.control.ListCell)) {
            node = node.getParent();
        }
        return node == null ? null : ((javafx.scene.control.IndexedCell<?>) node).getItem();
    }

    @Test
    void aSaleReloadedOnSalesDetailAndReturnedThroughTheBannerWritesItsRefundExpense() throws Exception {
        // A store code of its own keeps this sale apart from others on the stand-in.
        String store = "R" + System.currentTimeMillis();
        // The sale is placed under a store inserted with a code of its own, made from the current
        // time.
        new com.sylator.santa.Store("Marina Store", store, "", "", "", da).insert();
        fxRun(() -> santa.currentUser.getParentCompany().setStoreCode(store));
        scan("PH-A15");
        // A one-phone cash sale of 189,500 leaves 24 in stock before the return.
        pay(189500, 0);
        SalesReturnPane detail = fx(() -> new SalesReturnPane(santa));
        fxRun(() -> {
            pane.mainPage.setContent(detail, true);
            ((javafx.scene.control.ButtonBase) node("SearchButton")).fire();
        });
        javafx.scene.control.ListView<com.sylator.santa.Sale> sales = fx(() -> (javafx.scene.control.ListView<com.sylator.santa.Sale>) node("listview"));
        // The sale must be synced first. Its row then asks for a reload, and only after the reload
        // does it offer Initiate Return Approval.
        waitOnFx(() -> rowButton(sales, "Sync") != null);
        fxRun(() -> rowButton(sales, "Sync").fire());
        waitFor(() -> fx(() -> shown("Please reload the sale")));
        fxRun(() -> rowButton(sales, "Reload").fire());
        waitFor(() -> fx(() -> shown("loaded successfully")));
        waitOnFx(() -> rowButton(sales, "Initiate Return  Approval") != null);
        fxRun(() -> {
            sales.getSelectionModel().select(0);
            rowButton(sales, "Initiate Return  Approval").fire();
        });
        waitFor(() -> find(santa, "btnReturn") != null);
        // The return form with no comment asks through the Yes/No banner; Yes returns the selected sale here.
        click(santa, "btnReturn");
        // The Yes/No banner sits at the top of the main page, and calling yes on the current
        // content answers it.
        assertTrue(fx(() -> santa.mainpage.pnlPositioning.getTop()) instanceof NotificationPane);
        fxRun(() -> santa.mainpage.currentContent.yes());

        // The return puts the phone back, bringing the stock to 25. It also writes a refund
        // expense of 189,500 whose description contains "return".
        assertEquals(25, stock());
        assertEquals("189500.0", one(da, "select amount from Expenses where description like ?", "%return%"));
    }

    /**
     * One phone sold in cash, then on Payment Batching a new batch of the day's unbatched sales,
     * lodged with the given amount and posted by the program. Gives the batch's code.
     */
    String lodge(PaymentBatchPane batches, double deposited) throws Exception {
        // The new batch is matched to its row by identity, so Post is fired on this batch's row
        // only.
        com.sylator.santa.PaymentBatch made = batch(batches, deposited);
        javafx.scene.control.TableView<com.sylator.santa.PaymentBatch> table = fx(() -> (javafx.scene.control.TableView<com.sylator.santa.PaymentBatch>) node("table"));
        String code = made.getBatchCode();
        waitOnFx(() -> rowButton(table, "Post", made) != null);
        fxRun(() -> rowButton(table, "Post", made).fire());
        // Finishes once the back office lists the batch code.
        waitFor(() -> standIn("RBatchPayment/GetPayments?searchString=" + code).contains(code));
        return code;
    }

    /** One phone sold in cash, then its new batch saved with a teller and not yet posted. */
    com.sylator.santa.PaymentBatch batch(PaymentBatchPane batches, double deposited) throws Exception {
        fxRun(() -> {
            // The sales pane is put back on the main page, and its customer and rep set again,
            // before selling. This is needed because the tests that call this switch to the batch
            // pane between sales.
            pane.mainPage.setContent(pane, true);
            pane.getSale().setParentCustomer(customer);
            pane.getSale().setSalesRep("Adaeze Okafor(EMP001)");
        });
        scan("PH-A15");
        // A one-phone cash sale of 189,500 becomes the day's unbatched sale.
        pay(189500, 0);
        fxRun(() -> {
            pane.mainPage.setContent(batches, true);
            ((javafx.scene.control.ButtonBase) node("btnNew")).fire();
            ((javafx.scene.control.ButtonBase) ((javafx.scene.Parent) batches.dialog.getContent()).lookup("#btnSearch")).fire();
        });
        javafx.scene.Parent batch = fx(() -> (javafx.scene.Parent) batches.dialog.getContent());
        // The dialog shows the day's sale as the batch total before the lodged amount is typed.
        waitOnFx(() -> "189,500".equals(((javafx.scene.control.Label) batch.lookup("#lblTotalAmt")).getText()));
        fxRun(() -> {
            ((javafx.scene.control.ComboBox<?>) batch.lookup("#cmbBank")).getSelectionModel().select(0);
            ((TextField) batch.lookup("#tbTeller")).setText("TLR-" + deposited);
            ((TextField) batch.lookup("#tbAmtDeposited")).setText(String.valueOf(deposited));
            ((javafx.scene.control.TextInputControl) batch.lookup("#txArearemark")).setText("Lodged at Zenith");
            ((javafx.scene.control.ButtonBase) batch.lookup("#btnDone")).fire();
        });
        javafx.scene.control.TableView<com.sylator.santa.PaymentBatch> table = fx(() -> (javafx.scene.control.TableView<com.sylator.santa.PaymentBatch>) node("table"));
        // The new batch is taken as the last row of the table.
        return fx(() -> table.getItems().get(table.getItems().size() - 1));
    }

    @Test
    void aBatchWhoseSalesCannotBeSavedIsNotStoredEither() throws Exception {
        PaymentBatchPane batches = fx(() -> new PaymentBatchPane(santa));
        // This SQLite trigger aborts the insert of any BatchSale. The batch row must then be
        // missing as well, so a batch and its sales are saved together or not at all.
        da.performTableDDLOperation("create trigger refused before insert on BatchSale begin select raise(abort, 'refused'); end");
        try {
            batch(batches, 189500);
            waitFor(() -> fx(() -> shown("refused")));
            da.closeConnection();
            assertEquals("0", one(da, "select count(*) from PaymentBatch", null));
        } finally {
            da.performTableDDLOperation("drop trigger refused");
        }
    }

    @Test
    void postPendingSendsABatchTheTableDoesNotShowAndClearsItsProgressBar() throws Exception {
        // A batch code of its own: the stand-in keeps the batches that other tests post.
        santa.currentUser.getParentCompany().setLastPaymentBatchCount(100);
        PaymentBatchPane batches = fx(() -> new PaymentBatchPane(santa));
        String code = batch(batches, 189500).getBatchCode();
        fxRun(() -> {
            ((javafx.scene.control.DatePicker) node("fromDate")).setValue(LocalDate.now().minusDays(1));
            ((javafx.scene.control.DatePicker) node("toDate")).setValue(LocalDate.now().minusDays(1));
            ((javafx.scene.control.ButtonBase) node("btnSearch")).fire();
            ((javafx.scene.control.ButtonBase) node("btnPostPending")).fire();
        });
        waitFor(() -> standIn("RBatchPayment/GetPayments?searchString=" + code).contains(code));
        waitFor(() -> fx(() -> santa.stage.getScene().getRoot().lookupAll(".jfx-progress-bar").isEmpty()));
        // "No value present" is the message Optional.get gives when the Optional is empty. It must
        // not be shown.
        assertFalse(fx(() -> shown("No value present")));
    }

    /** Payment Batching(Admin): the batch found by its code, and its Edit dialog opened. */
    javafx.scene.Parent adminEdit(AdminPaymentBatchPane admin, String code) throws Exception {
        fxRun(() -> {
            ((TextField) node("txASearch")).setText(code);
            ((javafx.scene.control.ButtonBase) node("btnSearch")).fire();
        });
        javafx.scene.control.TableView<com.sylator.santa.PaymentBatch> table = fx(() -> (javafx.scene.control.TableView<com.sylator.santa.PaymentBatch>) node("table"));
        // Waits until the search leaves exactly one row, that row holds the given code, and it
        // shows an Edit button.
        waitOnFx(() -> table.getItems().size() == 1 && code.equals(table.getItems().get(0).getBatchCode()) && rowButton(table, "Edit", table.getItems().get(0)) != null);
        fxRun(() -> rowButton(table, "Edit", table.getItems().get(0)).fire());
        return fx(() -> (javafx.scene.Parent) admin.dialog.getContent());
    }

    @Test
    void batchesLodgedShortAndInFullShowTheAdminTheirBalanceAndSettlingItPassesTheBatchWithTheRunningTotal() throws Exception {
        new com.sylator.santa.Store("Marina Store", "S001", "", "", "", da).insert();
        PaymentBatchPane batches = fx(() -> new PaymentBatchPane(santa));
        // Each call sells a phone of 189,500. The first is lodged short at 186,500, and the second
        // is lodged in full.
        String lodgedShort = lodge(batches, 186500);
        String lodgedInFull = lodge(batches, 189500);

        AdminPaymentBatchPane admin = fx(() -> new AdminPaymentBatchPane(santa));
        fxRun(() -> {
            pane.mainPage.setContent(admin, true);
            ((javafx.scene.control.ComboBox<com.sylator.santa.Store>) node("cmbStore")).getSelectionModel().select(
                    ((javafx.scene.control.ComboBox<com.sylator.santa.Store>) node("cmbStore")).getItems().stream().filter(s -> "S001".equals(s.getCode())).findAny().get());
        });
        javafx.scene.Parent edit = adminEdit(admin, lodgedInFull);
        // The full batch has a balance of 189,500 − 189,500 = 0, and its balance field is
        // disabled.
        assertEquals("Balance(0.0):", fx(() -> ((javafx.scene.control.Label) edit.lookup("#lblBalance")).getText()));
        assertTrue(fx(() -> edit.lookup("#tbBalance").isDisabled()));
        fxRun(() -> ((javafx.scene.control.ButtonBase) edit.lookup("#btnCancel")).fire());

        javafx.scene.Parent settle = adminEdit(admin, lodgedShort);
        // The short batch has a balance of 189,500 − 186,500 = 3,000, which the admin then lodges.
        assertEquals("Balance(3000.0):", fx(() -> ((javafx.scene.control.Label) settle.lookup("#lblBalance")).getText()));
        fxRun(() -> {
            ((TextField) settle.lookup("#tbBalance")).setText("3000");
            ((javafx.scene.control.TextInputControl) settle.lookup("#tArearemark")).setText("Balance lodged late");
            ((javafx.scene.control.ButtonBase) settle.lookup("#btnDone")).fire();
            ((javafx.scene.control.ButtonBase) node("btnPost")).fire();
        });
        waitFor(() -> standIn("RBatchPayment/GetPayments?searchString=" + lodgedShort).contains("Balance lodged late"));
        org.json.JSONObject batch = new org.json.JSONArray(standIn("RBatchPayment/GetPayments?searchString=" + lodgedShort)).getJSONObject(0);
        assertEquals("Passed", batch.getString("AuditStatus"));
        // The back office shows the batch as Passed, with 186,500 + 3,000 = 189,500 as its current
        // amount and the settlement as its one history entry.
        assertEquals(189500, batch.getDouble("CurrentAmount"));
        assertEquals("S001", batch.getString("StoreCode"));
        assertEquals(1, batch.getJSONArray("PaymentHistories").length());
    }

    @Test
    void anAdminSaleIsPricedByTheBackOfficeRefusedWhenPaidShortAndSavedForTheChosenStore() throws Exception {
        new com.sylator.santa.Employee("EMP001", "Adaeze Okafor", da).insert();
        new com.sylator.santa.Store("Lekki Store", "LEK002", "", "", "", da).insert();
        SalesPaneAdmin admin = fx(() -> new SalesPaneAdmin(santa));
        fxRun(() -> {
            pane.mainPage.setContent(admin, true);
            ((TextField) node("SearchTextField")).setText("TV-55UHD");
            ((javafx.scene.control.ButtonBase) node("SearchButton")).fire();
        });
        waitOnFx(() -> !admin.getSale().getSaleItemsList().isEmpty());
        fxRun(() -> {
            ((javafx.scene.control.ComboBox<com.sylator.santa.Store>) node("cbStore")).getSelectionModel().select(0);
            ((javafx.scene.control.ComboBox<?>) node("cbChannel")).getSelectionModel().select(0);
            admin.getSale().setParentCustomer(pane.getSale().getParentCustomer());
            ((javafx.scene.control.ButtonBase) node("btnSetPriceQty")).fire();
        });
        waitOnFx(() -> !admin.getSale().getHdInvoiceNo().isEmpty() && admin.getSale().getTotalAmount() > 0);
        double total = fx(() -> admin.getSale().getTotalAmount());
        Platform.runLater(() -> ((javafx.scene.control.ButtonBase) node("MakeSaleButton")).fire());
        javafx.scene.Node complete = null;
        for (int i = 0; i < 100 && complete == null; i++) {
            Thread.sleep(100);
            complete = find(santa, "btnSale");
        }
        javafx.scene.Node button = complete;
        // A payment short of the total, typed into the store's account, is refused and saves nothing.
        fxRun(() -> {
            // 15,000 short of the total goes into the first account. This is refused with the
            // equal-total message, and no Sale row is written.
            admin.getSale().getAccountDetailList().get(0).setAmount(total - 15000);
            ((javafx.scene.control.ButtonBase) button).fire();
        });
        waitFor(() -> fx(() -> shown("Total amount must be equal")));
        assertEquals(0, sales());
        fxRun(() -> {
            admin.getSale().getAccountDetailList().get(0).setAmount(total);
            ((javafx.scene.control.ButtonBase) button).fire();
        });
        ResultSet rs = da.select("select storeCode, totalAmount, saleStatus from Sale", da.getEmptyParameterValues());
        assertTrue(rs.next());
        assertEquals("LEK002", rs.getString(1));
        // The back office priced the sale at 615,000, and it is saved under the chosen store.
        assertEquals(615000, rs.getDouble(2));
        assertEquals("COMPLETED", rs.getString(3));
        rs.close();
        // The next background sync pass posts it; the answer marks the row synced (so no later pass posts it again) with
        // the back office's sales id, and the back office holds the sale once.
        String invoice = one(da, "select hdInvoiceNo from Sale", null);
        // The background timer is started only to let one sync pass run, and it is cancelled once
        // the row shows syncFlag 1.
        santa.startSyncTimer();
        waitFor(() -> "1".equals(one(da, "select syncFlag from Sale", null)));
        santa.timer.cancel();
        assertTrue(one(da, "select saleId from Sale", null).startsWith("SO-"));
        // The back office is queried by invoice number, with the condition sent as URL-encoded
        // JSON, and must hold exactly one sales order.
        assertEquals(1, new org.json.JSONArray(standIn("salesorder/getSalesorder?condition="
                + java.net.URLEncoder.encode("{\"invoiceNumber\":\"" + invoice + "\"}", "UTF-8"))).length());
    }
}
