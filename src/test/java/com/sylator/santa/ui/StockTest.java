/*
 * Exercises the stock screens of the main page against the database from TestDb.fresh and the
 * server at StandIn.url(). signedInAtIkeja seeds a company with store code IKJ001, an
 * administrator and a SyncSetting pointing at that server, then signs in. menu opens a MenuControl
 * button by reflection and fires the context-menu entry with the given text. Tests then type and
 * click by node id, wait for background syncs with waitFor, and check both the tables on screen
 * and the rows read back through one. stopSync cancels the sync timer that signing in starts,
 * after each test; a few tests call the lists and helpers directly without the UI.
 */
package com.sylator.santa.ui;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sylator.santa.Company;
import com.sylator.santa.Maker;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.SalesMode;
import com.sylator.santa.StandIn;
import com.sylator.santa.StockItemData;
import com.sylator.santa.StockItemDataPrint;
import com.sylator.santa.SyncSetting;
import com.sylator.santa.TestDb;
import com.sylator.santa.UserType;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.report.JRStockItemBarCodeDataSource;

import java.lang.reflect.Field;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintImage;
import net.sf.jasperreports.engine.JRPrintText;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The stock jobs from the STOCK ITEM, B2B, Purchasing and New Product menus of the main page, with
 * the stock known to the back office of the stand-in for store IKJ001.
 */
class StockTest extends FxTest {

    /**
     * Set by signedInAtIkeja, or directly by tests that need no UI, and used by one, menu and
     * stopSync.
     */
    DataAccess da;
    Santa santa;

    /** The Ikeja shop, its administrator signed in, its servers at the stand-in. */
    void signedInAtIkeja() throws Exception {
        da = TestDb.fresh();
        Company company = new Company(da);
        company.setName("Lagos Shop");
        company.setStoreCode("IKJ001");
        company.setStoreName("Ikeja Store");
        // The B2B location code is the store code, so the B2B resync reads the same location's
        // stock.
        company.setB2bLocationCode("IKJ001");
        company.setSalesMode(SalesMode.Bargain);
        company.setCurrentDay(LocalDate.now());
        company.insert();
        addUser(da, "admin", UserType.Administrator);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Both URLs point at StandIn.url(), the first with api/ appended, so every sync in these
        // tests reaches that server.
        new SyncSetting(StandIn.url() + "api/", StandIn.url(), 60, now, now, now, now, now, da).insert();
        santa = signIn("admin", "secret1");
        // Waits until the main page exists and is attached to a scene, read on the FX thread,
        // because menu and find need it laid out.
        waitFor(() -> fx(() -> santa.mainpage != null && santa.mainpage.getScene() != null));
    }

    @AfterEach
    void stopSync() {
        // Cancelling the timer stops its background syncs from going on after the test has
        // finished with its database.
        if (santa != null && santa.timer != null) {
            santa.timer.cancel();
        }
    }

    /** Opens a menu button of the main page and picks one of its entries. */
    void menu(String button, String entry) throws Exception {
        // The menu buttons are private fields of MenuControl, so the named field is read by
        // reflection and its button fired, which fills contextMenu.
        click(santa, "btnMenu");
        fxRun(() -> {
            try {
                Field field = MenuControl.class.getDeclaredField(button);
                field.setAccessible(true);
                ((ButtonBase) field.get(santa.mainpage.menuControl)).fire();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
            // The entry is matched by exact text; get() throws if no entry has it, failing the
            // test at once.
            santa.mainpage.menuControl.contextMenu.getItems().stream().filter(i -> entry.equals(i.getText())).findFirst().get().fire();
            // Hiding the menu and applying CSS and layout makes the nodes of the new content
            // findable by id right after this returns.
            santa.mainpage.menuControl.contextMenu.hide();
            santa.stage.getScene().getRoot().applyCss();
            santa.stage.getScene().getRoot().layout();
        });
    }


    /**
     * Reads one value as a string with the test's database; value is the single bound parameter,
     * or null for none. A count reads as "8" and a double column as "189500.0".
     */
    String one(String sql, String value) throws Exception {
        return one(da, sql, value);
    }

    <T> TableView<T> table(String id) throws Exception {
        // Unchecked cast: the caller chooses the row type, and a wrong one fails only when a row
        // is used.
        return (TableView<T>) find(santa, id);
    }

    @Test
    void myInventoryResyncsTheStoreStockAndAddsAnItemByCode() throws Exception {
        signedInAtIkeja();
        menu("btnStockItem", "My Inventory");
        click(santa, "resync");
        // The resync runs in the background, so the count is polled until the server's 8 items are
        // stored.
        waitFor(() -> "8".equals(one("select count(*) from StockItem", null)));
        assertEquals("189500.0", one("select sellingPrice from StockItem where itemCode=?", "PH-A15-128"));
        assertEquals("25.0", one("select quantity from StockItem where itemCode=?", "PH-A15-128"));
        TableView<?> items = table("tbItems");
        assertEquals(8, fx(() -> items.getItems().size()));
        // A second resync that the database refuses must leave these 8 rows in place.
        refusedResyncKeeps("StockItem");

        // Deleting one item and adding it back by its code makes the add fetch it from the server
        // again.
        da.performDbOperation("delete from StockItem where itemCode=?", new ParameterValue[]{new ParameterValue("i", JDBCType.VARCHAR, "TV-55UHD")});
        type(santa, "SearchTF", "TV-55UHD");
        click(santa, "btnAddINewtem");
        waitFor(() -> "55 inch 4K UHD Smart TV".equals(one("select name from StockItem where itemCode=?", "TV-55UHD")));
    }

    @Test
    void storeListSyncsTheStoresAndStockVisibilityShowsAnotherStore() throws Exception {
        signedInAtIkeja();
        menu("btnStockItem", "Store List");
        TableView<?> stores = table("tbStore");
        click(santa, "btnSyncStore");
        // The store list starts smaller, so more than 3 rows means the sync from the server has
        // arrived.
        waitFor(() -> fx(() -> stores.getItems().size()) > 3);
        assertEquals("Lekki Store", one("select name from Store where code=?", "LEK002"));

        menu("btnStockItem", "Stock Visibility");
        ComboBox<com.sylator.santa.Store> store = (ComboBox<com.sylator.santa.Store>) find(santa, "cmbStore");
        fxRun(() -> store.getSelectionModel().select(store.getItems().stream().filter(s -> "LEK002".equals(s.getCode())).findFirst().get()));
        TableView<com.sylator.santa.StockItem> items = table("tbItems");
        click(santa, "btnSearch");
        // Searching another store fills the table in the background; its 6 items come from the
        // server.
        waitFor(() -> fx(() -> items.getItems().size()) == 6);
        // Columns are read by position, 4 and then 3, so reordering the table's columns would
        // break these checks.
        assertEquals("15", fx(() -> String.valueOf(items.getColumns().get(4).getCellData(
                items.getItems().stream().filter(i -> "PH-A15-128".equals(i.getItemCode())).findFirst().get()))));
        assertEquals("Phones", fx(() -> items.getColumns().get(3).getCellData(
                items.getItems().stream().filter(i -> "PH-A15-128".equals(i.getItemCode())).findFirst().get())));
    }

    @Test
    void inventoryMovementListsTheMovesOfAnItemAtAStore() throws Exception {
        signedInAtIkeja();
        // A Store row for IKJ001 gives the location combo an entry to select at index 0.
        new com.sylator.santa.Store("Ikeja Store", "IKJ001", "", "", "", da).insert();
        menu("btnStockItem", "Inventory Movement");
        type(santa, "SearchTextField", "PH-A15-128");
        ComboBox<com.sylator.santa.Store> location = (ComboBox<com.sylator.santa.Store>) find(santa, "cmbLocation");
        DatePicker from = (DatePicker) find(santa, "from");
        fxRun(() -> {
            location.getSelectionModel().select(0);
            // The from date lies far back, so the first row of the moves is the opening balance.
            from.setValue(LocalDate.of(2023, 1, 1));
        });
        TableView<?> moves = table("container");
        click(santa, "btnSearch");
        waitFor(() -> fx(() -> moves.getItems().size()) > 0);
        assertEquals("Opening balance", fx(() -> moves.getColumns().get(0).getCellData(0)));
    }

    @Test
    void stockItemEditedAndKeptWhenLeavingWithYes() throws Exception {
        signedInAtIkeja();
        new com.sylator.santa.StockItem("TV-43FHD", "Lagos Shop", 250000d, null, "Televisions", "43 inch TV", false, 6f, 0f, 0f,
                310000d, "43 inch", "Pieces", "LED", 0, null, 0d, "", "", 0, "", "", "Pieces", 1f, da).insert();
        menu("btnStockItem", "Stock Item");
        // The list is kept so btnPrev can be shown to bring back that same instance rather than a
        // new one.
        UIParent list = fx(() -> (UIParent) santa.mainpage.hbCenter.getContent());
        click(santa, "EditButtn");
        type(santa, "sellingPriceFld", "320000.0");
        TextField barCode = (TextField) find(santa, "barCodeFld");
        assertEquals("TV-43FHD", fx(() -> barCode.getText()));
        click(santa, "btnPrev");
        assertSame(list, fx(() -> santa.mainpage.hbCenter.getContent()));
        // A second Prev on the list with an unsaved edit raises a NotificationPane at the top;
        // answering yes through currentContent stores 320000.0.
        click(santa, "btnPrev");
        assertTrue(fx(() -> santa.mainpage.pnlPositioning.getTop()) instanceof NotificationPane);
        assertSame(list, santa.mainpage.currentContent);
        fxRun(() -> santa.mainpage.currentContent.yes());
        assertEquals("320000.0", one("select sellingPrice from StockItem where itemCode=?", "TV-43FHD"));
    }

    /** The catalogue the preload reads: name, maker, type, size. */
    void catalogue() throws Exception {
        // Seven rows from three makers; one maker has two types, and its phone type has two sizes,
        // one of them shared by two names, which the tree test relies on.
        for (String[] item : new String[][]{{"Galaxy A15", "Samsung", "Phone", "128GB"}, {"Galaxy A25", "Samsung", "Phone", "128GB"},
            {"Galaxy A15", "Samsung", "Phone", "256GB"}, {"Crystal UHD TV", "Samsung", "Television", "55 inch"},
            {"Redmi Note 13", "Xiaomi", "Phone", "256GB"}, {"Smart TV A Pro", "Xiaomi", "Television", "43 inch"},
            {"Chest Freezer", "Haier Thermocool", "Freezer", "200L"}}) {
            da.performDbOperation("insert into ITEMS(Name, Maker, Type, Size) values (?, ?, ?, ?)", new ParameterValue[]{
                new ParameterValue("Name", JDBCType.VARCHAR, item[0]), new ParameterValue("Maker", JDBCType.VARCHAR, item[1]),
                new ParameterValue("Type", JDBCType.VARCHAR, item[2]), new ParameterValue("Size", JDBCType.VARCHAR, item[3])});
        }
    }

    /** The preload screen with its maker tree loaded from the catalogue. */
    TreeView<String> preload() throws Exception {
        catalogue();
        menu("btnStockItem", "Preload");
        TextField search = (TextField) find(santa, "SearchTextField");
        // Enter in the search field loads the maker tree; the root is expanded so its children
        // exist to select.
        fxRun(() -> search.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
        TreeView<String> tree = (TreeView<String>) find(santa, "CategoryTree");
        fxRun(() -> tree.getRoot().setExpanded(true));
        return tree;
    }

    static TreeItem<String> child(TreeItem<String> parent, String value) {
        // get() throws when no child has the value, so a missing tree node fails the test.
        return parent.getChildren().stream().filter(c -> value.equals(c.getValue())).findFirst().get();
    }

    @Test
    void preloadSeedsTheCheckedItemsOfAMakerIntoTheStock() throws Exception {
        signedInAtIkeja();
        TreeView<String> tree = preload();
        // Selecting a maker node lists that maker's catalogue items.
        fxRun(() -> tree.getSelectionModel().select(child(tree.getRoot(), "Xiaomi")));
        TableView<com.sylator.santa.StockItem> items = table("StockItemTable");
        assertEquals(Arrays.asList("Redmi Note 13", "Smart TV A Pro"),
                fx(() -> items.getItems().stream().map(i -> i.getName()).sorted().collect(Collectors.toList())));
        // Column 1 holds each row's checkbox as a BooleanProperty; setting it checks only that one
        // item.
        fxRun(() -> ((BooleanProperty) items.getColumns().get(1).getCellObservableValue(
                items.getItems().stream().filter(i -> "Redmi Note 13".equals(i.getName())).findFirst().get())).set(true));
        // Populate inserts only checked items, so one row exists for the maker, its code starting
        // with the name and a slash.
        click(santa, "PopulateButton");
        ResultSet rs = da.select("select itemCode, type, size from StockItem where maker=?", new ParameterValue[]{
            new ParameterValue("maker", JDBCType.VARCHAR, "Xiaomi")});
        assertTrue(rs.next());
        assertTrue(rs.getString(1).startsWith("Redmi Note 13/"), rs.getString(1));
        assertEquals("Phone", rs.getString(2));
        assertEquals("256GB", rs.getString(3));
        assertFalse(rs.next());
        rs.close();
    }

    @Test
    void theTreeGoesMakerTypeSizeAndASizeListsOnlyItsItems() throws Exception {
        signedInAtIkeja();
        TreeView<String> tree = preload();
        // LoadMakers yields each maker once, though the catalogue repeats them.
        assertEquals(Arrays.asList("Haier Thermocool", "Samsung", "Xiaomi"),
                Maker.LoadMakers(da).stream().map(Maker::getMaker).sorted().collect(Collectors.toList()));
        TreeItem<String> samsung = child(tree.getRoot(), "Samsung");
        fxRun(() -> samsung.setExpanded(true));
        assertEquals(Arrays.asList("Phone", "Television"), samsung.getChildren().stream().map(TreeItem::getValue).sorted().collect(Collectors.toList()));
        TreeItem<String> phone = child(samsung, "Phone");
        fxRun(() -> phone.setExpanded(true));
        assertEquals(Arrays.asList("128GB", "256GB"), phone.getChildren().stream().map(TreeItem::getValue).sorted().collect(Collectors.toList()));
        // Selecting a size lists only the items under that maker, type and size: two of its three
        // phone rows.
        fxRun(() -> tree.getSelectionModel().select(child(phone, "128GB")));
        TableView<com.sylator.santa.StockItem> items = table("StockItemTable");
        assertEquals(Arrays.asList("Galaxy A15", "Galaxy A25"),
                fx(() -> items.getItems().stream().map(i -> i.getName()).sorted().collect(Collectors.toList())));
    }

    /** The serial generator with rows loaded for the given item and quantity. */
    SerialGeneratorPane serials(String code, String qty) throws Exception {
        // Seeds the product list with TV-55UHD so the generator knows that code.
        StockItemList.insertYudalaProduct(new ArrayList<>(List.of(new StockItemData("TV-55UHD", "55 inch 4K UHD Smart TV"))), da);
        menu("btnPurchaseRequest", "Serial Generator");
        type(santa, "txItemCode", code);
        type(santa, "txQty", qty);
        click(santa, "btnLoadDetail");
        return fx(() -> (SerialGeneratorPane) santa.mainpage.hbCenter.getContent());
    }

    @Test
    void serialsAreGeneratedForAnItemAndPrintOnLabelsWithBarCodes() throws Exception {
        signedInAtIkeja();
        // The code is typed in lower case and still found, so the code lookup ignores case.
        SerialGeneratorPane pane = serials("tv-55uhd", "3");
        List<StockItemDataPrint> rows = fx(() -> pane.vbox.getChildren().stream().map(n -> ((SerialRepeatingItem) n).item).collect(Collectors.toList()));
        // One row per unit, numbered 1 to 3 in order.
        assertEquals(Arrays.asList(1, 2, 3), rows.stream().map(StockItemDataPrint::getSn).collect(Collectors.toList()));
        assertTrue(rows.stream().allMatch(r -> "TV-55UHD".equals(r.getItemCode())));
        // Only the second row gets a typed serial, so the label loop prints it there and the
        // internal number on rows 1 and 3.
        fxRun(() -> ((SerialRepeatingItem) pane.vbox.getChildren().get(1)).tbSerial.setText("356938035643809"));

        JRStockItemBarCodeDataSource labels = new JRStockItemBarCodeDataSource();
        for (StockItemDataPrint row : rows) {
            String serial = row.getImei().isEmpty() ? row.getInternalNo() : row.getImei();
            labels.add(row.getItemCode(), pane.generateBarCode(serial, 350, 100, 12), row.getItemName(), serial);
        }
        // Fills the compiled barcode label report from one data source entry per row, and collects
        // the text and image elements of its first page.
        JasperPrint print = JasperFillManager.fillReport(santa.getCompiledJasperReportStockItemBarCode(), new HashMap<>(), labels);
        List<String> texts = new ArrayList<>();
        int images = 0;
        for (JRPrintElement element : print.getPages().get(0).getElements()) {
            if (element instanceof JRPrintText) {
                texts.add(((JRPrintText) element).getFullText());
            } else if (element instanceof JRPrintImage) {
                images++;
            }
        }
        // One barcode image per row.
        assertEquals(3, images);
        assertTrue(texts.contains("Code: TV-55UHD"), texts.toString());
        assertTrue(texts.contains("356938035643809"), texts.toString());
        assertTrue(texts.contains(rows.get(0).getInternalNo()), texts.toString());
    }

    @Test
    void aSerialIsThirteenHexDigitsAndEachRowGetsItsOwn() throws Exception {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            // Each new StockItemDataPrint must get a 13-character upper-case hex internal number,
            // and 50 of them must all differ.
            numbers.add(new StockItemDataPrint().getInternalNo());
        }
        assertTrue(numbers.stream().allMatch(n -> n.matches("[0-9A-F]{13}")), numbers.toString());
        assertEquals(50, numbers.stream().distinct().count());
    }

    @Test
    void theBarCodeReadsBackAsTheSerial() throws Exception {
        signedInAtIkeja();
        SerialGeneratorPane pane = fx(() -> new SerialGeneratorPane(santa));
        java.awt.image.BufferedImage image = pane.generateBarCode("985B3282630D4", 350, 100, 12);
        // ZXing reads the generated image back, so the barcode must encode exactly the string
        // given.
        assertEquals("985B3282630D4", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText());
    }

    @Test
    void anItemCodeTheProductsDoNotKnowGivesNoSerials() throws Exception {
        signedInAtIkeja();
        SerialGeneratorPane pane = serials("XX-0000", "3");
        // An unknown code loads no rows at all.
        assertEquals(0, fx(() -> pane.vbox.getChildren().size()));
    }

    @Test
    void aNewProductIsPostedToTheBackOfficeAndThenSeenInTheStock() throws Exception {
        signedInAtIkeja();
        // A group of type ItemGroups gives cmbGroup an entry to select.
        new NameValueObject("Phones", "Phones", "ItemGroups", da).insert();
        menu("btnNewProduct", "Product");
        click(santa, "btnNew");
        type(santa, "tbName", "Galaxy S24 Ultra");
        type(santa, "tbItemUnit", "Pieces");
        ComboBox<NameValueObject> group = (ComboBox<NameValueObject>) find(santa, "cmbGroup");
        fxRun(() -> group.getSelectionModel().select(0));
        click(santa, "btnSave");
        TableView<com.sylator.santa.StockItem> products = table("table");
        click(santa, "btnPost");
        // Posting runs in the background; once the sync flag is set, the item code assigned by the
        // server is in the row.
        waitFor(() -> fx(() -> products.getItems().get(0).getSyncFlag()));
        String code = fx(() -> products.getItems().get(0).getItemCode());
        assertFalse(code.isEmpty());

        menu("btnStockItem", "My Inventory");
        type(santa, "SearchTF", code);
        click(santa, "btnAddINewtem");
        waitFor(() -> "Galaxy S24 Ultra".equals(one("select name from StockItem where itemCode=?", code)));
        // The maker column of the fetched item holds the group value chosen above.
        assertEquals("Phones", one("select maker from StockItem where itemCode=?", code));
    }

    /**
     * Waits for the program's native file dialog with this title, gives it the keyboard (no window
     * manager runs under Xvfb to do so), and types the path and Enter into it as a user would.
     */
    static void chooseFile(String title, java.io.File file) throws Exception {
        // xdotool waits for a visible window whose title matches exactly, being anchored, then
        // pauses and focuses it; timeout ends the wait after 30 seconds, and a nonzero exit fails
        // the test.
        assertEquals(0, new ProcessBuilder("timeout", "30", "xdotool", "search", "--sync", "--onlyvisible", "--name", "^" + title + "$",
                "sleep", "0.5", "windowfocus").inheritIO().start().waitFor(), "no file dialog " + title);
        java.awt.Robot robot = new java.awt.Robot();
        robot.setAutoDelay(20);
        for (char c : (file.getPath() + "\n").toCharArray()) {
            // Newline becomes Enter, which confirms the dialog; underscore is sent as Shift with
            // minus, and upper-case letters with Shift.
            int key = c == '\n' ? java.awt.event.KeyEvent.VK_ENTER : java.awt.event.KeyEvent.getExtendedKeyCodeForChar(c == '_' ? '-' : c);
            boolean shift = Character.isUpperCase(c) || c == '_';
            if (shift) {
                robot.keyPress(java.awt.event.KeyEvent.VK_SHIFT);
            }
            robot.keyPress(key);
            robot.keyRelease(key);
            if (shift) {
                robot.keyRelease(java.awt.event.KeyEvent.VK_SHIFT);
            }
        }
    }

    @Test
    void aProductWithoutAGroupIsNotPostedAndAnUploadAddsTheFileRowsToTheUnpostedProducts() throws Exception {
        signedInAtIkeja();
        menu("btnNewProduct", "Product");
        // The time in the name keeps products posted by earlier runs from matching the server
        // search below.
        String name = "Tecno Spark " + System.currentTimeMillis();
        click(santa, "btnNew");
        type(santa, "tbName", name);
        type(santa, "tbItemUnit", "Pieces");
        click(santa, "btnSave");
        click(santa, "btnPost");
        // Without a group the post is refused with this message, and the server knows no product
        // of that name.
        waitFor(() -> fx(() -> shown("One or more products do not have Name or Group")));
        assertEquals("[]", standIn("RProduct/GetSAPItemsBySearch?searchString=" + java.net.URLEncoder.encode(name, "UTF-8")).trim());

        java.io.File csv = new java.io.File(System.getProperty("java.io.tmpdir"), "products" + System.currentTimeMillis() + ".csv");
        // A header and two rows in the column order the upload reads.
        java.nio.file.Files.writeString(csv.toPath(), "Part Number,Item Name,Item Group,Manufacturer,Item Unit,Active(Y/N)\n"
                + "PN-TAB-A9,Galaxy Tab A9,Tablets,Samsung,Pieces,Y\nPN-PAD-SE,Redmi Pad SE,Tablets,Xiaomi,Pieces,Y\n");
        csv.deleteOnExit();
        ButtonBase upload = (ButtonBase) find(santa, "btnUpload");
        // fire is posted with runLater and not waited for, because the file dialog stays open
        // until chooseFile answers it.
        javafx.application.Platform.runLater(upload::fire);
        chooseFile("Save Template", csv);
        TableView<com.sylator.santa.StockItem> products = table("table");
        // The two file rows follow the unposted product in file order, and the file's group lands
        // in the type.
        waitFor(() -> fx(() -> products.getItems().size()) == 3);
        assertEquals(Arrays.asList(name, "Galaxy Tab A9", "Redmi Pad SE"), fx(() -> products.getItems().stream().map(i -> i.getName()).collect(Collectors.toList())));
        assertEquals("Tablets", fx(() -> products.getItems().get(2).getType()));
    }

    @Test
    void b2bStockListResyncsFromTheB2BLocation() throws Exception {
        signedInAtIkeja();
        menu("btnB2B", "Stock Item");
        click(santa, "resync");
        waitFor(() -> "8".equals(one("select count(*) from StockItemB2B", null)));
        TableView<?> items = table("tbItems");
        assertEquals(8, fx(() -> items.getItems().size()));
        refusedResyncKeeps("StockItemB2B");
    }

    /** A resync whose new rows the database refuses shows why and keeps the 8 stored rows. */
    void refusedResyncKeeps(String table) throws Exception {
        // This SQLite trigger aborts every insert into the table with the message refused, so the
        // resync must fail.
        da.performTableDDLOperation("create trigger refused before insert on " + table + " begin select raise(abort, 'refused'); end");
        try {
            click(santa, "resync");
            waitFor(() -> fx(() -> shown("refused")));
            // The connection is closed before counting; the 8 rows must still be there after the
            // failed resync.
            da.closeConnection();
            assertEquals("8", one("select count(*) from " + table, null));
        } finally {
            // The trigger is dropped even when a check fails, so later inserts in the test work
            // again.
            da.performTableDDLOperation("drop trigger refused");
        }
    }

    @Test
    void searchFindsACodeExactlyAndSuggestsByPartOfTheName() throws Exception {
        // No UI: three items are stored, two of whose codes share a prefix.
        da = TestDb.fresh();
        for (String[] item : new String[][]{{"PH-A15", "Galaxy A15"}, {"PH-A15-256", "Galaxy A15 256GB"}, {"TV-43", "Smart TV"}}) {
            new com.sylator.santa.StockItem(item[0], "Lagos Shop", 1d, null, "Phones", item[1], false, 1f, 0f, 0f,
                    2d, "", "Pieces", "", 0, null, 0d, "", "", 0, "", "", "Pieces", 1f, da).insert();
        }
        StockItemList list = new StockItemList(da);
        // A precise search matches the whole code, so PH-A15-256 is left out.
        list.searPrecise("PH-A15");
        assertEquals(Arrays.asList("PH-A15"), list.getOriginalList().stream().map(i -> i.getItemCode()).collect(Collectors.toList()));
        // Autocomplete matches part of the name and returns both items named with it.
        assertEquals(Arrays.asList("PH-A15", "PH-A15-256"),
                StockItemList.selectAutoComplete("Galaxy", da, false).stream().map(s -> s.getUniqueString()).collect(Collectors.toList()));
        StockItemList found = new StockItemList(da);
        // searchStock ignores case: tv finds TV-43 only, and galaxy finds both of the other two
        // items.
        found.searchStock("tv");
        assertEquals(Arrays.asList("TV-43"), found.getOriginalList().stream().map(i -> i.getItemCode()).collect(Collectors.toList()));
        found.searchStock("galaxy");
        assertEquals(Arrays.asList("PH-A15", "PH-A15-256"), found.getOriginalList().stream().map(i -> i.getItemCode()).collect(Collectors.toList()));
    }
}
