/*
 * Turns a JasperPrint into page images in a JavaFX pane, with paging, zoom and printing, and for
 * some reports lets the user fill the report again. The print, the page index and the zoom are
 * fields shared by every button handler; each handler changes them and then calls showPage, which
 * clamps the index, sets which buttons are enabled and renders the page. Every constructor runs
 * buildView once, which wires the handlers and adds the tool bar and the scroll pane; date and
 * sales controls are put in front of those afterwards. New prints come from the parent pane's
 * sales data sources or from fillReport, which builds rows from sales, stock or transfer requests.
 */
package com.sylator.santa.report;

import com.jfoenix.controls.JFXDialog;
import com.sylator.santa.PurchaseDeliveryNote;
import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.Request;
import com.sylator.santa.RequestItem;
import com.sylator.santa.Sale;
import com.sylator.santa.SaleItem;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.RequestDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.ui.General;
import com.sylator.santa.ui.NotificationType;
import com.sylator.santa.ui.ReportPane;
import com.sylator.santa.ui.Santa;
import com.sylator.santa.ui.UIParent;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.JasperReport;

/**
 * In-app viewer for a filled report. It shows one page at a time as an image, with paging, zoom
 * and printing. The ReportPane constructors show the print their pane filled; the report type,
 * rows and documents they also hand over describe what that print was filled from, and the viewer
 * needs only the print. A viewer given a dialog gets a Close button for it. The (Santa,
 * ReportType) constructor fills its own report for the transfer, credit-sales and category menu
 * items.
 */
public class JRViewerFxController extends UIParent {

    /**
     * Zoom moves in quarter steps between half size and three times size: from 1, two steps out
     * reach 0.5 and eight steps in reach 3.
     */
    private static final float ZOOM_STEP = 0.25f;
    private static final float MIN_ZOOM = 0.5f;
    private static final float MAX_ZOOM = 3f;

    /**
     * The handlers read these fields when clicked, so replacing jasperPrint after Generate is
     * enough for paging and printing to use the new report.
     */
    private JasperPrint jasperPrint;
    private int pageIndex;
    /**
     * The zoom carries over to a newly filled report; only the page index is reset.
     */
    private float zoom = 1f;

    private final HBox toolBar = new HBox(5);
    private final ImageView pageView = new ImageView();
    private final Label lblPage = new Label();
    private final Label lblZoom = new Label();
    private final Button btnFirst = new Button("First");
    private final Button btnPrevious = new Button("Previous");
    private final Button btnNext = new Button("Next");
    private final Button btnLast = new Button("Last");
    private final Button btnZoomOut = new Button("-");
    private final Button btnZoomIn = new Button("+");
    private final Button btnPrint = new Button("Print");

    /**
     * Only this constructor and the next add the sales tool bar, and it appears only for the three
     * daily sales types; with no dialog there is no Close button.
     */
    public JRViewerFxController(ReportPane parent, JasperPrint jasperPrint, ReportType reportType) {
        super(parent.app);
        buildView(jasperPrint, null);
        addSalesToolBar(parent, reportType);
    }

    public JRViewerFxController(ReportPane parent, JasperPrint jasperPrint, ReportType reportType,
            ObservableList<Sale> sales, ObservableList<com.sylator.santa.StockItem> stockItems) {
        super(parent.app);
        buildView(jasperPrint, null);
        addSalesToolBar(parent, reportType);
    }

    /**
     * Each constructor that takes a dialog shows the print with a Close button and no sales tool
     * bar.
     */
    public JRViewerFxController(ReportPane parent, JasperPrint jasperPrint, ReportType reportType,
            JFXDialog dialog, ObservableList<Request> requests) {
        super(parent.app);
        buildView(jasperPrint, dialog);
    }

    public JRViewerFxController(ReportPane parent, JasperPrint jasperPrint, JFXDialog dialog, PurchaseOrder purchaseOrder) {
        super(parent.app);
        buildView(jasperPrint, dialog);
    }

    public JRViewerFxController(ReportPane parent, JasperPrint jasperPrint, JFXDialog dialog, PurchaseDeliveryNote purchaseDeliveryNote) {
        super(parent.app);
        buildView(jasperPrint, dialog);
    }

    public JRViewerFxController(ReportPane parent, JasperPrint jasperPrint, JFXDialog dialog, ObservableList<PurchaseOrder> purchaseOrders) {
        super(parent.app);
        buildView(jasperPrint, dialog);
    }

    /**
     * Report screen of its own, for Tansfer, CreditSale, SaleByCategory and ProductByCategory. The
     * first three cover the dates picked in the tool bar (today at first); Generate fills the
     * report again. Any other type throws JRException.
     */
    public JRViewerFxController(Santa santa, ReportType reportType) throws JRException {
        super(santa);
        title = titleOf(reportType);
        DatePicker dpFrom = new DatePicker(LocalDate.now());
        DatePicker dpTo = new DatePicker(LocalDate.now());
        // The first fill uses today for both ends of the period. A JRException from it, such as
        // for a type fillReport does not handle, leaves the constructor, so no viewer is built.
        buildView(fillReport(reportType, dpFrom.getValue(), dpTo.getValue()), null);

        Button btnGenerate = new Button("Generate");
        btnGenerate.setOnAction(event -> {
            // A cleared DatePicker holds null, and fillReport needs both dates to build the
            // period.
            if (dpFrom.getValue() == null || dpTo.getValue() == null) {
                mainPage.showNotification(NotificationType.Error, "Pick the From and To dates", null);
                return;
            }
            try {
                jasperPrint = fillReport(reportType, dpFrom.getValue(), dpTo.getValue());
                // The index is reset so that the new report opens on its first page.
                pageIndex = 0;
                showPage();
            } catch (JRException ex) {
                Logger.getLogger(JRViewerFxController.class.getName()).log(Level.SEVERE, null, ex);
                mainPage.showNotification(NotificationType.Error, ex.getMessage(), null);
            }
        });
        // ProductByCategory takes no dates, so its pickers are kept out of the tool bar.
        if (reportType == ReportType.ProductByCategory) {
            // Index 0 places these controls before the paging buttons that buildView has already
            // added.
            toolBar.getChildren().addAll(0, List.of(btnGenerate, new Separator()));
        } else {
            toolBar.getChildren().addAll(0, List.of(new Label("From"), dpFrom, new Label("To"), dpTo, btnGenerate, new Separator()));
        }
    }

    /**
     * For the store's own sales reports (DailySales, DailySalesSummary, DailySalesByAccount): the
     * period, a search text and the kind of sales report in the tool bar. Generate fills the
     * chosen report again from the parent pane's data sources for that period.
     */
    private void addSalesToolBar(ReportPane parent, ReportType reportType) {
        // Any other report type keeps only the paging tool bar.
        if (reportType != ReportType.DailySales && reportType != ReportType.DailySalesSummary && reportType != ReportType.DailySalesByAccount) {
            return;
        }
        DatePicker dpFrom = new DatePicker(LocalDate.now());
        DatePicker dpTo = new DatePicker(LocalDate.now());
        TextField txtSearch = new TextField();
        txtSearch.setPromptText("Search");
        ComboBox<SalesReportType> cbReport = new ComboBox<>(FXCollections.observableArrayList(SalesReportType.values()));
        // The combo starts on the kind of report already shown: DailySales maps to by staff,
        // DailySalesByAccount to by payment mode, and DailySalesSummary to the summary.
        cbReport.setValue(reportType == ReportType.DailySales ? SalesReportType.SalesReportByStaff
                : reportType == ReportType.DailySalesByAccount ? SalesReportType.SalesReportByPayemntMode : SalesReportType.SalesSummary);
        Button btnGenerate = new Button("Generate");
        btnGenerate.setOnAction(event -> {
            try {
                // A cleared date is passed on as null: the search text alone then picks the sales.
                jasperPrint = fillSalesReport(parent, cbReport.getValue(), txtSearch.getText(),
                        dpFrom.getValue() == null ? null : java.sql.Date.valueOf(dpFrom.getValue()),
                        dpTo.getValue() == null ? null : java.sql.Date.valueOf(dpTo.getValue()));
                pageIndex = 0;
                showPage();
            } catch (JRException ex) {
                Logger.getLogger(JRViewerFxController.class.getName()).log(Level.SEVERE, null, ex);
                mainPage.showNotification(NotificationType.Error, ex.getMessage(), null);
            }
        });
        HBox salesBar = new HBox(5, new Label("From"), dpFrom, new Label("To"), dpTo, txtSearch, cbReport, btnGenerate);
        salesBar.setAlignment(Pos.CENTER_LEFT);
        salesBar.setPadding(new Insets(5, 5, 0, 5));
        // Index 0 puts the sales bar above the paging tool bar inside this pane.
        getChildren().add(0, salesBar);
    }

    /**
     * Sales summary by item, sales by staff (one row per sale), sales by payment mode or by
     * business stream (one row per payment), for the period and search text.
     */
    public JasperPrint fillSalesReport(ReportPane parent, SalesReportType salesReportType, String search,
            java.sql.Date from, java.sql.Date to) throws JRException {
        General general = new General();
        // Each case pairs a compiled template, looked up by report type name, with rows from the
        // parent pane for the same period and search text.
        switch (salesReportType) {
            case SalesReportByStaff:
                return JasperFillManager.fillReport(general.getJsrpt(ReportType.DailySales.name()), general.reportParams(), parent.createDailySaleDataSource(parent.app, search, from, to));
            case SalesReportByPayemntMode:
                return JasperFillManager.fillReport(general.getJsrpt(ReportType.DailySalesByAccount.name()), general.reportParams(), parent.createDailySaleByAccountDataSource(parent.app, search, from, to));
            // The business-stream report reuses the payment-mode template but fills it from the
            // business-stream data source.
            case SalesReportByBusinessStream:
                return JasperFillManager.fillReport(general.getJsrpt(ReportType.DailySalesByAccount.name()), general.reportParams(), parent.createDailySaleByBusinessStreamDataSource(parent.app, search, from, to));
            // SalesSummary, and any value not named above, falls through to here.
            default:
                return JasperFillManager.fillReport(general.getJsrpt(ReportType.DailySalesSummary.name()), general.reportParams(), parent.createDailySalesSummaryDataSource(parent.app, search, from, to));
        }
    }

    /**
     * The date part of d (time of day 00:00:00.000), as a plain Date; null stays null.
     */
    public static Date dateAlone(Date d) {
        if (d == null) {
            return null;
        }
        // Calendar.getInstance uses the default time zone, so midnight is taken in that zone: a
        // time of 14:35:10.250 becomes 00:00:00.000 on the same calendar day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private void buildView(JasperPrint print, JFXDialog dialog) {
        // A null print is allowed; showPage treats it as a report without pages.
        jasperPrint = print;
        // Copies the shared services from santa when it is set, so that the handlers can report
        // through mainPage.
        if (santa != null) {
            da = santa.da;
            mainPage = santa.mainpage;
            currentUser = santa.currentUser;
        }
        btnFirst.setOnAction(event -> showPage(0));
        btnPrevious.setOnAction(event -> showPage(pageIndex - 1));
        btnNext.setOnAction(event -> showPage(pageIndex + 1));
        // jasperPrint is read on each click, so after Generate this button goes to the last page
        // of the new report.
        btnLast.setOnAction(event -> showPage(jasperPrint.getPages().size() - 1));
        btnZoomOut.setOnAction(event -> {
            // Clamped, so a further click at 0.5 keeps 0.5; showPage also disables the button once
            // the limit is reached.
            zoom = Math.max(MIN_ZOOM, zoom - ZOOM_STEP);
            showPage();
        });
        btnZoomIn.setOnAction(event -> {
            zoom = Math.min(MAX_ZOOM, zoom + ZOOM_STEP);
            showPage();
        });
        btnPrint.setOnAction(event -> print());

        toolBar.setAlignment(Pos.CENTER_LEFT);
        toolBar.setPadding(new Insets(5));
        toolBar.getChildren().addAll(btnFirst, btnPrevious, lblPage, btnNext, btnLast, new Separator(),
                btnZoomOut, lblZoom, btnZoomIn, new Separator(), btnPrint);
        // Only a viewer that was given a dialog can close it from the tool bar.
        if (dialog != null) {
            Button btnClose = new Button("Close");
            btnClose.setOnAction(event -> dialog.close());
            toolBar.getChildren().add(btnClose);
        }

        StackPane page = new StackPane(pageView);
        page.setPadding(new Insets(10));
        ScrollPane scrollPane = new ScrollPane(page);
        // Fitting to width makes the StackPane as wide as the viewport, so a page narrower than
        // the viewport is centred.
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefViewportHeight(600);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        getChildren().addAll(toolBar, scrollPane);

        // The first render, which also sets the page label and the enabled state of the buttons.
        showPage();
    }

    private void showPage(int index) {
        // There is no check here; showPage clamps the index, so Previous on page 0 or Next on the
        // last page cannot leave the range.
        pageIndex = index;
        showPage();
    }

    /**
     * Renders the current page at the current zoom and updates the page label and buttons. A
     * report without pages shows "No pages" and can be neither paged nor printed.
     */
    private void showPage() {
        int pages = jasperPrint == null ? 0 : jasperPrint.getPages().size();
        // With no pages the upper bound is -1 and the index ends at 0; with 5 pages, an index of 7
        // becomes 4 and -1 becomes 0.
        pageIndex = Math.max(0, Math.min(pageIndex, pages - 1));
        btnFirst.setDisable(pageIndex <= 0);
        btnPrevious.setDisable(pageIndex <= 0);
        // When pages is 0, 0 >= -1 holds, so Next and Last are disabled as well.
        btnNext.setDisable(pageIndex >= pages - 1);
        btnLast.setDisable(pageIndex >= pages - 1);
        btnZoomOut.setDisable(pages == 0 || zoom <= MIN_ZOOM);
        btnZoomIn.setDisable(pages == 0 || zoom >= MAX_ZOOM);
        btnPrint.setDisable(pages == 0);
        // A zoom of 0.75 shows as 75%.
        lblZoom.setText(Math.round(zoom * 100) + "%");
        if (pages == 0) {
            pageView.setImage(null);
            lblPage.setText("No pages");
            return;
        }
        lblPage.setText("Page " + (pageIndex + 1) + " of " + pages);
        try {
            // The zoom is the scale factor of the image. A failed render is logged and leaves the
            // view blank, while the label still names the page.
            BufferedImage image = (BufferedImage) JasperPrintManager.printPageToImage(jasperPrint, pageIndex, zoom);
            pageView.setImage(SwingFXUtils.toFXImage(image, null));
        } catch (JRException ex) {
            Logger.getLogger(JRViewerFxController.class.getName()).log(Level.SEVERE, null, ex);
            pageView.setImage(null);
        }
    }

    /**
     * Prints the whole report on the default printer, off the FX thread. The button stays disabled
     * until the job is handed over.
     */
    private void print() {
        btnPrint.setDisable(true);
        // The print is taken now, so a Generate during printing does not change which report is
        // printed.
        JasperPrint toPrint = jasperPrint;
        Thread thread = new Thread(() -> {
            String error = null;
            boolean printed = false;
            try {
                // false means no print dialog, so the job goes to the default printer.
                printed = JasperPrintManager.printReport(toPrint, false);
            } catch (Exception ex) {
                Logger.getLogger(JRViewerFxController.class.getName()).log(Level.SEVERE, null, ex);
                error = ex.getMessage();
            }
            // Copied into effectively final locals, as the lambda below requires, because error
            // and printed are reassigned above.
            boolean done = printed;
            String message = error;
            // Controls and notifications are touched only on the FX thread. A failed print shows
            // its message; a job that returned false without an exception just re-enables the
            // button, with no notice.
            Platform.runLater(() -> {
                btnPrint.setDisable(false);
                if (mainPage != null && message != null) {
                    mainPage.showNotification(NotificationType.Error, "Printing failed: " + message, null);
                } else if (mainPage != null && done) {
                    mainPage.showNotification(NotificationType.Success, "Report sent to the printer", null);
                }
            });
        });
        // A daemon thread does not keep the JVM running if the application exits while a job is
        // printing.
        thread.setDaemon(true);
        thread.start();
    }

    private static String titleOf(ReportType reportType) {
        switch (reportType) {
            case Tansfer:
                return "Transfer Report";
            case CreditSale:
                return "Credit Sales Report";
            case SaleByCategory:
                return "Sales By Category Report";
            case ProductByCategory:
                return "Product By Category Report";
            // Any type without a title of its own is titled "Report".
            default:
                return "Report";
        }
    }

    private JasperPrint fillReport(ReportType reportType, LocalDate from, LocalDate to) throws JRException {
        JasperReport template;
        JRDataSource dataSource;
        // Every fill starts from General's parameters; only the transfer report adds a "title"
        // that names the period in dd/MM/yyyy form.
        java.util.Map<String, Object> params = new General().reportParams();
        switch (reportType) {
            case Tansfer:
                template = santa.getCompiledJasperReportGITTransfer();
                dataSource = createTransferDataSource(from, to);
                params.put("title", "Transfer Report " + from.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                        + " - " + to.format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                break;
            case CreditSale:
                template = santa.getCompiledJasperCreditSales();
                dataSource = createCreditSalesDataSource(from, to);
                break;
            case SaleByCategory:
                template = santa.getCompiledJasperSalesByCategory();
                dataSource = createSalesByCategoryDataSource(from, to);
                break;
            case ProductByCategory:
                template = santa.getCompiledJasperProductByCategory();
                // No dates are used here; the whole stock is read.
                dataSource = createProductByCategoryDataSource();
                break;
            default:
                // No other type has a template, so the (Santa, ReportType) constructor throws for
                // it.
                throw new JRException("No report of type " + reportType);
        }
        return JasperFillManager.fillReport(template, params, dataSource);
    }

    /**
     * Sales of the period as loaded for the sales reports: not cancelled, and only their own for
     * a sales person.
     */
    private List<Sale> salesOf(LocalDate from, LocalDate to) {
        // With empty search text, the result is every sale in the period that the loader lets
        // through.
        return Sale.SearchSaleItemForSaleReturn("", java.sql.Date.valueOf(from), java.sql.Date.valueOf(to), santa.da, santa.currentUser).getOriginalList();
    }

    /**
     * Sales with a credit token, one row each, laid out as ReportPane lays out credit sales.
     */
    private JRDataSource createCreditSalesDataSource(LocalDate from, LocalDate to) {
        JRCreditDataSource aDataSource = new JRCreditDataSource();
        // i counts only credit sales: of three sales where the second has no token, the other two
        // are numbered 1 and 2.
        int i = 0;
        for (Sale sale : salesOf(from, to)) {
            if (sale.getCreditToken() == null || sale.getCreditToken().isEmpty()) {
                continue;
            }
            i++;
            aDataSource.add(null, "", sale.getHdInvoiceNo(), sale.getd365CustomerNo(), sale.getCustomerName(),
                    sale.getStoreCode(), "", new BigDecimal(sale.getAmountPaid()), sale.getNewDate(),
                    Integer.toString(i), sale.getPaymentTerm(), sale.getSaleId());
        }
        return aDataSource;
    }

    /**
     * One row per sale line, ordered by the product's item group so the report can group on it.
     * Quantities are net of returns.
     */
    private JRDataSource createSalesByCategoryDataSource(LocalDate from, LocalDate to) {
        JRCategoryReportDataSource aDataSource = new JRCategoryReportDataSource();
        // Transaction dates print as day-month-year with dashes; a sale without a date gets an
        // empty cell.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String storeName = santa.currentUser.getParentCompany().getStoreName();
        for (Sale sale : salesOf(from, to)) {
            String dateSold = sale.getTransactionDate() == null ? "" : dateFormat.format(sale.getTransactionDate());
            for (SaleItem saleItem : sale.getSaleItemsList()) {
                // Serials are loaded before getSerialString is read for the row.
                saleItem.loadSerials();
                int qty = saleItem.getTotalQty();
                // The line total is the variable price times the quantity, so 2500.0 for 3 units
                // gives 7500; an unknown product gives the group "".
                aDataSource.add("", null, saleItem.getItemCode(), saleItem.getItemName(),
                        groupOf(saleItem.getParentStockItem()), dateSold, "", storeName,
                        new BigDecimal(saleItem.getVariablePrice()), new BigDecimal(saleItem.getPriceB2B()),
                        new BigDecimal(saleItem.getCostPrice()), new BigDecimal(saleItem.getVariablePrice() * qty),
                        General.toNaira(), qty, saleItem.getCnsQty(), saleItem.getDspQty(), saleItem.getSerialString());
            }
        }
        return numberedByGroup(aDataSource);
    }

    /**
     * The store's stock, one row per product, ordered by item group and then by name.
     */
    private JRDataSource createProductByCategoryDataSource() {
        JRCategoryReportDataSource aDataSource = new JRCategoryReportDataSource();
        StockItemList stockList = new StockItemList(santa.da);
        // All stock rows come in name order, and numberedByGroup keeps that name order within each
        // group.
        stockList.selectAll("Select * From StockItem order by name", santa.da.getEmptyParameterValues());
        String storeName = santa.currentUser.getParentCompany().getStoreName();
        for (com.sylator.santa.StockItem stck : stockList.getOriginalList()) {
            // The count column rounds the quantity, so 4.5 gives 5, while the value column uses
            // the exact quantity: 100.0 * 2.5 gives 250.
            aDataSource.add("", null, stck.getItemCode(), stck.getName(), groupOf(stck), "", "", storeName,
                    new BigDecimal(stck.getSellingPrice()), new BigDecimal(stck.getPriceB2B()),
                    new BigDecimal(stck.getCostPrice()), new BigDecimal(stck.getSellingPrice() * stck.getQuantity()),
                    General.toNaira(), Math.round(stck.getQuantity()), stck.getCnsQty(), stck.getDspQty(), "");
        }
        return numberedByGroup(aDataSource);
    }

    /**
     * Sorts the rows by group, ignoring case and keeping the order within a group, then numbers
     * them from 1.
     */
    private static JRCategoryReportDataSource numberedByGroup(JRCategoryReportDataSource aDataSource) {
        // List.sort is stable, and groupOf never returns null, which the case-insensitive
        // comparator could not take. Groups "b", "A", "a" sort to "A", "a", "b", with "A" and "a"
        // kept in the order they arrived, and are then numbered "1" to "3".
        aDataSource.getItems().sort(Comparator.comparing((CategoryReport row) -> row.group, String.CASE_INSENSITIVE_ORDER));
        for (int i = 0; i < aDataSource.getItems().size(); i++) {
            aDataSource.getItems().get(i).SN = Integer.toString(i + 1);
        }
        return aDataSource;
    }

    private static String groupOf(com.sylator.santa.StockItem stockItem) {
        // A missing product or group becomes "", so that every row can be sorted and printed.
        return stockItem == null || stockItem.getGroups() == null ? "" : stockItem.getGroups();
    }

    /**
     * Transfers requested in the period with their lines, in the row layout of the pending
     * transfer list.
     */
    private JRDataSource createTransferDataSource(LocalDate from, LocalDate to) {
        JRReleaseTransferDataSource aDataSource = new JRReleaseTransferDataSource();
        RequestDataList requestDataList = new RequestDataList(santa.da);
        // The period runs from the start of the first day to LocalTime.MAX on the last, so
        // requests at any time on the To day fall inside the inclusive BETWEEN.
        requestDataList.selectAll("Select * from Request where requestDate between ? and ? order by requestDate", new ParameterValue[]{
            new ParameterValue("requestDate", JDBCType.TIMESTAMP, Timestamp.valueOf(from.atStartOfDay())),
            new ParameterValue("requestDate", JDBCType.TIMESTAMP, Timestamp.valueOf(to.atTime(LocalTime.MAX)))});
        for (Request request : requestDataList.getOriginalList()) {
            // The request's items are loaded before their quantities are summed.
            request.loadRequestItems();
            // The request's total is repeated on each of its rows: lines of 2 and 3 units both
            // carry 5.
            int totQty = request.getItems().stream().mapToInt(RequestItem::getQuantity).sum();
            for (RequestItem si : request.getItems()) {
                // Rows of a request with isPrinted set are marked "Duplicate", all others
                // "Original"; the current user's full name goes on every row.
                aDataSource.add(null, "", request.getCode(), santa.currentUser.getFullName(), si.getItemCode(),
                        si.getItemCode(), request.getFromStoreName(), request.getToStoreName(), si.getItemName(),
                        si.getQuantity(), request.getStatus(), request.getRequestDate(), "", request.getRequestType(),
                        si.getSerialString(), request.getIsPrinted() ? "Duplicate" : "Original", "",
                        Float.valueOf(si.getNetWeight()), request.storeToAddress, request.storeFromAddress, totQty);
            }
        }
        return aDataSource;
    }
}
