/*
 * Checks the program's data layer and helpers: a company's values round-tripped through the
 * database, a delete the database refuses, B2B stock insert, search, completion and removal,
 * property-change events from a sale item, and CSV quoting. Each database test first calls
 * TestDb.fresh, which empties every table, so rows from earlier tests never show up in its reads.
 */
package com.sylator.santa;

import com.sylator.santa.core.DataAccess;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.StockItemB2BList;

import java.beans.PropertyChangeEvent;
import java.io.StringWriter;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DataAccessTest {

    @Test
    void companyIsSavedAndReadBackWithEveryKindOfValue() throws Exception {
        DataAccess da = TestDb.fresh();
        Company company = new Company(da);
        company.setName("Shop One");
        company.setStoreCode("S001");
        company.setSalesMode(SalesMode.Discount);
        company.setCurrentDay(LocalDate.of(2026, 3, 5));
        company.setAllowDirectPurchase(true);
        company.setBalanceBf(1250.5);
        company.setLastInvoiceNumber(41);
        company.insert();

        CompanyDataList list = new CompanyDataList(da);
        list.selectAll();
        // Index 0 is the company inserted above, since fresh left the table empty.
        Company read = list.getOriginalList().get(0);
        assertEquals("Shop One", read.getName());
        assertEquals("S001", read.getStoreCode());
        assertEquals(SalesMode.Discount.name(), read.getSalesMode());
        assertEquals(LocalDate.of(2026, 3, 5), read.getCurrentDay());
        assertTrue(read.getAllowDirectPurchase());
        // isMainHub was never set, so the stored default is expected to read back as false.
        assertFalse(read.getIsMainHub());
        assertEquals(1250.5, read.getBalanceBf());
        assertEquals(41, read.getLastInvoiceNumber());
    }

    @Test
    void aDeleteTheDatabaseRefusesReachesTheCaller() throws Exception {
        DataAccess da = TestDb.fresh();
        new Employee("E1", "Ada Obi", da).insert();
        // The trigger aborts any delete on Employee, so the delete below must throw and the row
        // count must stay at 1.
        da.performTableDDLOperation("create trigger kept before delete on Employee begin select raise(abort, 'kept'); end");
        try {
            assertThrows(Exception.class, new Employee("E1", "Ada Obi", da)::delete);
            assertEquals(1, new com.sylator.santa.list.EmployeeDataList(da).getTotalRecord("Employee"));
        } finally {
            // Dropping the trigger matters because fresh only deletes rows, so a trigger left
            // behind would block deletes in later tests that share the file.
            da.performTableDDLOperation("drop trigger kept");
        }
    }

    @Test
    void b2bStockIsStoredSearchedAndOfferedForCompletion() throws Exception {
        DataAccess da = TestDb.fresh();
        StockItemB2BList list = new StockItemB2BList(da);
        list.getOriginalList().add(new StockItemB2B("TV-55", "Shop One", 300.0, "Sony", "Bravia 55", "55in",
                java.sql.Date.valueOf("2026-01-02"), 4f, 20f, 450.0, true, false, "Hub", da));
        list.getOriginalList().add(new StockItemB2B("FR-01", "Shop One", 200.0, "LG", "Fridge", "300L",
                java.sql.Date.valueOf("2026-01-02"), 2f, 60f, 350.0, true, false, "Hub", da));
        list.BatchInsert();

        StockItemB2BList found = new StockItemB2BList(da);
        // The lower-case "brav" must still find "Bravia 55", so the search is expected to ignore
        // case for this value.
        found.searchStock("brav");
        assertEquals(1, found.getOriginalList().size());
        assertEquals("TV-55", found.getOriginalList().get(0).getItemCode());
        assertEquals(450.0, found.getOriginalList().get(0).getPrice());
        found.searchStock("fridge");
        assertEquals("FR-01", found.getOriginalList().get(0).getItemCode());
        // The first row of a search result is expected to carry sn 1.
        assertEquals(1, found.getOriginalList().get(0).getSn());
        assertEquals(Arrays.asList("FR-01"), StockItemB2B.searchStockItem("fridge", da));

        // The completion text is description, then [code], then Qty: and the quantity; the float
        // 4f prints as 4.0.
        assertEquals("Bravia 55[TV-55]Qty:4.0", StockItemB2BList.selectAutoComplete("TV", da).get(0).getToString());
        StockItemB2BList.deleteAll(da);
        // After deleteAll, even an empty search term must find no rows.
        found.searchStock("");
        assertTrue(found.getOriginalList().isEmpty());
    }

    @Test
    void saleItemReportsQuantityChangesUnderTheirName() {
        SaleItem item = new SaleItem(1f, 0f, 100.0, false, "TV-55", "Pieces", 1, 0.0, "Open", null);
        List<PropertyChangeEvent> events = new ArrayList<>();
        item.addPropertyChangeListener(events::add);
        item.setQuantity(3f);
        item.setSellingPrice(90.0);
        // Events arrive in the order of the setter calls, each named after its property.
        assertEquals("quantity", events.get(0).getPropertyName());
        assertSame(item, events.get(0).getSource());
        assertEquals(3f, events.get(0).getNewValue());
        assertEquals("sellingPrice", events.get(1).getPropertyName());
    }

    @Test
    void csvLinesQuoteOnlyWhatNeedsIt() throws Exception {
        StringWriter w = new StringWriter();
        com.sylator.santa.report.CSVUtils.writeLine(w, Arrays.asList("TV-55", "Bravia, 55\"", ""));
        // A field with a comma or quote gets wrapped in quotes and its inner quote doubled, so
        // Bravia, 55" becomes "Bravia, 55""". The empty field stays bare, and the line ends with a
        // newline.
        assertEquals("TV-55,\"Bravia, 55\"\"\",\n", w.toString());
    }
}
