/*
 * Tests the REPORT menu and the close of the business day by filling each report from one shared
 * database and reading the printed text back. The static setup runs once and gives every test the
 * same shop: one store, one customer, Cash and POS accounts, two stocked items and three sales
 * made today. Most tests open a ReportPane or JRViewerFxController, take the filled JasperPrint
 * out of it with shown, and flatten it to strings with texts. Some tests add stock or sales of
 * their own on dates far in the past, so that the totals the other tests read for today stay the
 * same.
 */
package com.sylator.santa.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylator.santa.AccountDetail;
import com.sylator.santa.Customer;
import com.sylator.santa.Request;
import com.sylator.santa.RequestItem;
import com.sylator.santa.Sale;
import com.sylator.santa.SaleItem;
import com.sylator.santa.Store;
import com.sylator.santa.Unit;
import com.sylator.santa.UserType;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.report.JRViewerFxController;
import com.sylator.santa.report.ReportType;
import com.sylator.santa.report.SalesReportType;

import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRStyledTextAttributeSelector;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.fill.JRMeasuredText;
import net.sf.jasperreports.engine.util.JRStyledText;
import net.sf.jasperreports.engine.util.JRStyledTextUtil;
import net.sf.jasperreports.engine.util.JRTextMeasurerUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each report of the REPORT menu, filled from stock and sales entered with the program's classes
 * and checked on its totals; and the close of the business day from the main page.
 */
public class ReportsTest extends FxTest {

    static DataAccess da;
    static Santa santa;
    static Customer customer;

    @BeforeAll
    static void shopWithSalesAndStock() throws Exception {
        // The session is opened with today as the business day, and the close-of-business test
        // checks the day against that date.
        da = shop(LocalDate.now(), "ada", UserType.Administrator);
        Store store = new Store(da);
        store.setName("Marina Store");
        store.setCode("S001");
        store.insert();
        customer = new Customer(da);
        customer.setName("Chidi Eze");
        customer.setPhoneNumber("0803");
        customer.insert();
        // Two accounts share one number and differ only in type. A sale's payment is given the
        // type it is paid by, either Cash or POS.
        new AccountDetail("101", "Zenith Bank", "Cash", false, da).insert();
        new AccountDetail("101", "Zenith Bank", "POS", false, da).insert();
        new Unit("Pieces", 1f, da).insert();
        // The two items start with 25 phones at 189,500 and 60 power banks at 24,000.
        stock("PH-A15", "Galaxy A15", "Phones", 189500, 25);
        stock("AC-PB", "Power Bank", "Accessories", 24000, 60);
        santa = signIn("ada", "secret1");
        // The three sales are 2 × 189,500 = 379,000 in cash, 24,000 by POS, and 3 × 24,000 =
        // 72,000 in cash on a credit token. Together they make the 475,000 that the sales reports
        // assert, and they leave 23 + 56 = 79 units in stock.
        sell("PH-A15", 2, "Cash", "");
        sell("AC-PB", 1, "POS", "");
        sell("AC-PB", 3, "Cash", "TOKEN-1");
    }

    /**
     * Inserts an item whose selling price is price and whose quantity on hand is qty, placed in
     * the given group. The group is also set through setGroups after the item is built and before
     * it is inserted.
     */
    static void stock(String code, String name, String group, double price, float qty) throws Exception {
        com.sylator.santa.StockItem item = new com.sylator.santa.StockItem(code, "Lagos Shop", price / 2, null, group, name,
                false, qty, 0f, 0f, price, "", "Pieces", group, 0, null, 0d, "", "", 0, "", "", "Pieces", 1f, da);
        item.setGroups(group);
        item.insert();
    }

    static void sell(String code, float qty, String accType, String creditToken) throws Exception {
        // Sells on the current date, so the sale lands on the day the daily reports open on.
        sell(LocalDate.now(), code, qty, accType, creditToken);
    }

    /** A retail sale as the sales screen completes it: one line, paid into one account. */
    static void sell(LocalDate day, String code, float qty, String accType, String creditToken) throws Exception {
        // The sale is built and completed on the JavaFX thread. Checked exceptions are wrapped in
        // a RuntimeException because the lambda cannot throw them.
        fxRun(() -> {
            try {
                com.sylator.santa.list.StockItemList items = new com.sylator.santa.list.StockItemList(da);
                items.selectAll("Select * From StockItem where itemCode = ?", new com.sylator.santa.core.ParameterValue[]{
                    new com.sylator.santa.core.ParameterValue("itemCode", java.sql.JDBCType.VARCHAR, code)});
                // This throws if no stock row has the code, so stock must insert an item before it
                // can be sold.
                com.sylator.santa.StockItem stockItem = items.getOriginalList().get(0);
                Sale sale = new Sale(da);
                sale.setParentCompany(santa.currentUser.getParentCompany());
                sale.setCustomer(customer);
                sale.setStoreCode("S001");
                sale.setSalesChannel("Retail");
                // Each sale is stamped at 10:00 on the given day, which places it clearly inside
                // that day.
                sale.setTransactionDate(java.sql.Timestamp.valueOf(day.atTime(10, 0)));
                sale.setCreditToken(creditToken);
                // A credit description is set only when a token is given. This is what separates
                // the 72,000 credit sale from the two plain sales.
                sale.setCreditDescription(creditToken.isEmpty() ? "" : "Easy Credit");
                SaleItem line = new SaleItem(stockItem, da, sale);
                line.setItemCode(code);
                line.setQuantity(qty);
                line.setVariablePrice(stockItem.getSellingPrice());
                sale.getSaleItemsList().add(line);
                AccountDetail payment = new AccountDetail("101", "Zenith Bank", accType, false, da);
                // The payment and the amount paid both equal quantity × selling price, so every
                // sale is paid exactly in full. For example, 3 × 24,000 = 72,000.
                payment.setAmount(qty * stockItem.getSellingPrice());
                sale.getAccountDetailList().add(payment);
                sale.amountPaidProperty().set(qty * stockItem.getSellingPrice());
                sale.makeSale(santa.currentUser);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /** Every text the filled report prints. */
    static List<String> texts(JasperPrint print) {
        List<String> texts = new ArrayList<>();
        // Collects text elements from every page in page order. Other kinds of element, such as
        // images or lines, are left out.
        for (JRPrintPage page : print.getPages()) {
            for (JRPrintElement element : page.getElements()) {
                if (element instanceof JRPrintText) {
                    texts.add(((JRPrintText) element).getFullText());
                }
            }
        }
        return texts;
    }

    static JasperPrint shown(javafx.scene.Node node) throws Exception {
        // A ReportPane holds its viewer as its first child, and a viewer can also be passed in
        // directly.
        JRViewerFxController viewer = (JRViewerFxController) (node instanceof ReportPane ? ((ReportPane) node).getChildren().get(0) : node);
        // The filled print is read from the viewer's private jasperPrint field by reflection. This
        // throws NoSuchFieldException if that field is renamed.
        java.lang.reflect.Field field = JRViewerFxController.class.getDeclaredField("jasperPrint");
        field.setAccessible(true);
        return (JasperPrint) field.get(viewer);
    }

    /** The button of the dialog opened last, as the user sees it on top. */
    static void clickNewest(Santa santa, String id) throws Exception {
        fxRun(() -> {
            // Stacked dialogs can use the same button id. The last node lookupAll returns is taken
            // as the button of the newest dialog.
            List<javafx.scene.Node> buttons = new ArrayList<>(santa.stage.getScene().getRoot().lookupAll("#" + id));
            ((javafx.scene.control.ButtonBase) buttons.get(buttons.size() - 1)).fire();
        });
    }

    @Test
    void barcodeLabelsOpenInTheViewer() throws Exception {
        // Builds a single label by hand, with no database row behind it. The item name is the text
        // expected to appear on the printed page.
        com.sylator.santa.StockItemDataPrint label = new com.sylator.santa.StockItemDataPrint();
        label.setItemCode("PH-A15");
        label.setItemName("Phone A15");
        ReportPane pane = new ReportPane(santa);
        fxRun(() -> {
            try {
                // A null first argument and a one-item list are passed, and the result is read
                // straight from the pane the call fills.
                pane.GenerateBarCode(null, javafx.collections.FXCollections.observableArrayList(label), true);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertTrue(texts(shown(pane)).contains("Phone A15"), texts(shown(pane)).toString());
    }

    @Test
    void salesReportForTheDayAndARange() throws Exception {
        // The pane opens the daily summary for today. It therefore shows the 475,000 of the three
        // setup sales and none of the sales other tests date in the past.
        ReportPane pane = fx(() -> new ReportPane(santa, ReportType.DailySalesSummary));
        assertTrue(texts(shown(pane)).contains("475,000.00"), texts(shown(pane)).toString());

        JRViewerFxController viewer = (JRViewerFxController) pane.getChildren().get(0);
        // The range runs from seven days ago to today. The sales dated 40 and 50 days back by
        // other tests fall outside it, so the total stays 475,000.
        java.sql.Date from = java.sql.Date.valueOf(LocalDate.now().minusDays(7));
        java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());
        List<String> byStaff = texts(fx(() -> viewer.fillSalesReport(pane, SalesReportType.SalesReportByStaff, "", from, today)));
        assertTrue(byStaff.contains("475,000.00"), byStaff.toString());
        // The by-payment-mode total must equal the by-staff total, because every sale was paid in
        // full into exactly one account.
        List<String> byAccount = texts(fx(() -> viewer.fillSalesReport(pane, SalesReportType.SalesReportByPayemntMode, "", from, today)));
        assertTrue(byAccount.contains("475,000.00"), byAccount.toString());
    }

    @Test
    void salesByStaffTakesAPartReturnOffTheSale() throws Exception {
        // Three power banks sold on a day of their own, one of them returned as Sales Return does it
        LocalDate day = LocalDate.now().minusDays(50);
        sell(day, "AC-PB", 3, "Cash", "");
        java.sql.Date date = java.sql.Date.valueOf(day);
        // Reads the sale back through the sales-return search and returns one of its three units.
        Sale sale = Sale.SearchSaleItemForSaleReturn("", date, date, da, santa.currentUser).getOriginalList().get(0);
        sale.getSaleItemsList().get(0).setQtyToreturnQty(1);
        sale.returnSales();
        ReportPane pane = fx(() -> new ReportPane(santa, ReportType.DailySalesSummary));
        JRViewerFxController viewer = (JRViewerFxController) pane.getChildren().get(0);
        List<String> texts = texts(fx(() -> viewer.fillSalesReport(pane, SalesReportType.SalesReportByStaff, "", date, date)));
        // The net is 3 × 24,000 − 24,000 = 48,000, which shows the return is subtracted from the
        // sale instead of cancelling it.
        assertTrue(texts.contains("48,000.00"), texts.toString());
    }

    /** The text as printed, when JasperReports measures it whole on one line of its field; else null. */
    static String onOneLine(JRPrintText text) {
        // Measures the text as JasperReports would lay it out, using the element's own font, size
        // and field width.
        JasperReportsContext context = DefaultJasperReportsContext.getInstance();
        JRStyledText styled = JRStyledTextUtil.getInstance(context).getStyledText(text, JRStyledTextAttributeSelector.getNoBackcolorSelector(context));
        JRMeasuredText measured = JRTextMeasurerUtil.getInstance(context).createTextMeasurer(text).measure(styled, 0, 0, false, false);
        // Two conditions must both hold. The whole text must fit, meaning the offset reaches its
        // length, and the height must be under two lines of fontsize × lineSpacingFactor. Only
        // then is the text returned as printed.
        return measured.getTextOffset() == styled.getText().length() && measured.getTextHeight() < 2 * text.getLineSpacingFactor() * text.getFontsize()
                ? JRStyledTextUtil.getInstance(context).getTruncatedText(text) : null;
    }

    @Test
    void salesSummaryPrintsADayOfMillionsInFull() throws Exception {
        // Two 548,750 TVs sold on a day of their own: a line and a day of 1,097,500
        LocalDate day = LocalDate.now().minusDays(40);
        // Exactly 2 TVs are stocked and both are sold, which leaves 0 on hand and keeps the stock
        // total at 79.
        stock("TV-98", "98 inch TV", "TVs", 548750, 2);
        sell(day, "TV-98", 2, "Cash", "");
        ReportPane pane = fx(() -> new ReportPane(santa, ReportType.DailySalesSummary));
        fxRun(() -> {
            // The viewer's first child is its toolbar. Each date picker there is set to the sale
            // day, and then every button on the bar is fired to refill the report.
            javafx.scene.layout.HBox bar = (javafx.scene.layout.HBox) ((JRViewerFxController) pane.getChildren().get(0)).getChildren().get(0);
            bar.getChildren().stream().filter(n -> n instanceof javafx.scene.control.DatePicker).forEach(n -> ((javafx.scene.control.DatePicker) n).setValue(day));
            bar.getChildren().stream().filter(n -> n instanceof javafx.scene.control.Button).forEach(n -> ((javafx.scene.control.Button) n).fire());
        });
        List<String> amounts = new ArrayList<>();
        for (JRPrintPage page : shown(pane).getPages()) {
            for (JRPrintElement element : page.getElements()) {
                // Texts are matched on a prefix so that an amount printed cut off or wrapped is
                // still found. onOneLine then returns null for it, and the assertion fails.
                if (element instanceof JRPrintText && ((JRPrintText) element).getFullText().startsWith("1,097,5")) {
                    amounts.add(onOneLine((JRPrintText) element));
                }
            }
        }
        // The assertion expects two amounts, the sale's line and the day's total, each 2 × 548,750
        // = 1,097,500 and each printed whole on one line.
        assertEquals(List.of("1,097,500.00", "1,097,500.00"), amounts, texts(shown(pane)).toString());
    }

    @Test
    void dailySalesByAccountReadsTodaysPayments() throws Exception {
        List<String> texts = texts(shown(fx(() -> new ReportPane(santa, ReportType.DailySalesByAccount))));
        assertTrue(texts.contains("475,000.00"), texts.toString());
    }

    @Test
    void stockReport() throws Exception {
        List<String> texts = texts(shown(fx(() -> new ReportPane(santa, ReportType.StockList))));
        // The 23 phones and 56 power banks left add up to 79. Items other tests add here have 0 on
        // hand.
        assertTrue(texts.contains("79"), texts.toString());
    }

    @Test
    void stockReportPrintsConsignmentAndDisplayQuantities() throws Exception {
        // The item has 0 on hand, with 17 and 13 in the next two quantity positions, and the
        // report must print both.
        com.sylator.santa.StockItem item = new com.sylator.santa.StockItem("AU-MIC", "Lagos Shop", 5000d, null, "Audio", "Microphone",
                false, 0f, 17f, 13f, 10000d, "", "Pieces", "Audio", 0, null, 0d, "", "", 0, "", "", "Pieces", 1f, da);
        item.setGroups("Audio");
        item.insert();
        List<String> texts = texts(shown(fx(() -> new ReportPane(santa, ReportType.StockList))));
        assertTrue(texts.contains("17") && texts.contains("13"), texts.toString());
    }

    @Test
    void creditSalesReportListsOnlyCreditSales() throws Exception {
        List<String> texts = texts(shown(fx(() -> new JRViewerFxController(santa, ReportType.CreditSale))));
        // Only the token sale of 3 × 24,000 = 72,000 is listed. The 379,000 cash sale of phones
        // must not appear in any form.
        assertTrue(texts.contains("72,000.00"), texts.toString());
        assertTrue(texts.stream().noneMatch(t -> t.contains("379,000")), texts.toString());
    }

    @Test
    void categoryReports() throws Exception {
        List<String> sales = texts(shown(fx(() -> new JRViewerFxController(santa, ReportType.SaleByCategory))));
        assertTrue(sales.contains("475,000.00"), sales.toString());
        List<String> products = texts(shown(fx(() -> new JRViewerFxController(santa, ReportType.ProductByCategory))));
        // Groups the stock by category and shows the same 79 units the stock list shows.
        assertTrue(products.contains("79"), products.toString());
    }

    @Test
    void transferReport() throws Exception {
        // Writes a pending outbound request directly, plus one line of 4 phones, so the transfer
        // report has exactly one row to print.
        Request request = new Request(da);
        request.setCode("TR-1");
        request.setFromStoreName("Marina Store");
        request.setToStoreName("Lekki Store");
        request.setStatus("PENDING");
        request.setRequestType("Outbound");
        request.insert();
        RequestItem item = new RequestItem(da);
        item.setItemCode("PH-A15");
        item.setQuantity(4);
        item.setRequestCode("TR-1");
        item.insert();
        List<String> texts = texts(shown(fx(() -> new JRViewerFxController(santa, ReportType.Tansfer))));
        assertTrue(texts.stream().anyMatch(t -> t.startsWith("Transfer Report")), texts.toString());
        assertTrue(texts.contains("4"), texts.toString());
    }

    @Test
    void closeOfBusinessMovesTheBusinessDayOn() throws Exception {
        // A second sign-in gives a fresh main window, so the buttons clicked here cannot be
        // confused with those of the shared session.
        Santa other = signIn("ada", "secret1");
        click(other, "btnCloseBusiness");
        // Closing the business day asks for confirmation twice, and each time the newest dialog's
        // Yes is clicked.
        clickNewest(other, "btnYes");
        clickNewest(other, "btnYes");
        ResultSet rs = da.select("select currentDay, isCloseOfBusiness from Company", da.getEmptyParameterValues());
        rs.next();
        // The business day has moved on from today to tomorrow, and the company is marked as
        // closed for business.
        assertEquals(LocalDate.now().plusDays(1), rs.getDate(1).toLocalDate());
        assertEquals("1", rs.getString(2));
        rs.close();
    }
}
