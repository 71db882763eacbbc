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

    @BeforeEach
    void shopWithStock() throws Exception {
        da = shop(LocalDate.now(), "ada", UserType.Administrator);
        // TestDb empties every table, the rows a new database ships with included.
        new com.sylator.santa.Unit("Pieces", 1f, da).insert();
        com.sylator.santa.NameValueObject retail = new com.sylator.santa.NameValueObject(da);
        retail.setKey("Retail");
        retail.setData("Retail");
        com.sylator.santa.list.StockItemList.insertChannels(java.util.List.of(retail), da);
        new AccountDetail("101", "Zenith Bank", "Cash", false, da).insert();
        new AccountDetail("101", "Zenith Bank", "POS", false, da).insert();
        new com.sylator.santa.StockItem("PH-A15", "Lagos Shop", 90000d, null, "Phones", "Galaxy A15", false, 25f, 0f, 0f,
                189500d, "", "Pieces", "Phones", 0, null, 0d, "", "", 0, "", "", "Pieces", 1f, da).insert();
        Customer customer = new Customer(da);
        customer.setName("Ngozi Adeyemi");
        customer.setPhoneNumber("8031234567");
        customer.insert();
        santa = signIn("ada", "secret1");
        pane = fx(() -> new SalesPane(santa));
        fxRun(() -> {
            pane.mainPage.setContent(pane, true);
            pane.applyCss();
            pane.getSale().setParentCustomer(customer);
            pane.getSale().setSalesRep("Adaeze Okafor(EMP001)");
        });
    }

    void scan(String code) throws Exception {
        fxRun(() -> {
            TextField search = (TextField) santa.stage.getScene().lookup("#SearchTextField");
            search.setText(code);
            search.fireEvent(new javafx.event.ActionEvent());
        });
    }

    /** Make Sale, then the payment dialog's amounts per account type, then Complete Sale. */
    void pay(double cash, double pos) throws Exception {
        Platform.runLater(() -> ((javafx.scene.control.ButtonBase) santa.stage.getScene().lookup("#MakeSaleButton")).fire());
        javafx.scene.Node complete = null;
        for (int i = 0; i < 100 && complete == null; i++) {
            Thread.sleep(100);
            complete = fx(() -> Window.getWindows().stream().filter(w -> w instanceof javafx.stage.Stage && ((javafx.stage.Stage) w).getOwner() == santa.stage).map(w -> w.getScene().lookup("#btnSale"))
                    .filter(n -> n != null).findAny().orElse(null));
        }
        javafx.scene.Node button = complete;
        fxRun(() -> {
            for (AccountDetail account : pane.getSale().getAccountDetailList()) {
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
        scan("PH-A15");
        scan("PH-A15");
        assertEquals("379,000", fx(() -> ((javafx.scene.control.Label) santa.stage.getScene().lookup("#TotalAmtTF")).getText()));
        pay(300000, 79000);

        ResultSet rs = da.select("select totalAmount, saleStatus, salesChannel from Sale", da.getEmptyParameterValues());
        assertTrue(rs.next());
        assertEquals(379000, rs.getDouble(1));
        assertEquals("COMPLETED", rs.getString(2));
        assertEquals("Retail", rs.getString(3));
        rs.close();
        assertEquals(23, stock());

        BatchSaleDataList batch = BatchSaleDataList.SearchSaleNotBatch("", Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()), da);
        assertEquals(1, batch.getOriginalList().size());
        BatchSale sale = batch.getOriginalList().get(0);
        assertEquals(300000, sale.getAmount());
        assertEquals(79000, sale.getAmountNotCash());
    }

    @Test
    void aPaymentShortOfTheTotalIsRefusedAndNothingIsSold() throws Exception {
        scan("PH-A15");
        pay(100000, 0);
        fxRun(() -> pane.getDialog().close());
        assertEquals(0, sales());
        assertEquals(25, stock());
    }

    @Test
    void anEmptyCartOpensNoPayment() throws Exception {
        fxRun(() -> {
            try {
                pane.makeSale();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> w instanceof javafx.stage.Stage && ((javafx.stage.Stage) w).getOwner() == santa.stage && w.getScene().lookup("#btnSale") != null)));
        assertEquals(0, sales());
    }
}
