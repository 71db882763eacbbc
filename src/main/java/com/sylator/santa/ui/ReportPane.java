/*
 * Builds a JavaFX pane that fills a JasperReports template with rows taken from sales, stock
 * items, transfer requests or purchase documents, and shows the result in a JRViewerFxController
 * added as the pane's child. Each constructor picks a template and a row builder, either by
 * switching on the ReportType or by its parameter types. It then calls
 * JasperFillManager.fillReport with general.reportParams() and hands the filled print, plus any
 * source lists, to the controller. The create…DataSource methods walk or query the domain objects
 * and append one numbered row per sale, item, payment account or bin; several also refill the
 * public saleList or the stockItemList field, so the viewer works on the same records the report
 * shows. Lambdas in the builders add into fields such as tot, qty, totQty and the tax sums, so
 * those values persist between calls on one pane. GenerateBarCode adds a barcode or item-label
 * viewer to an existing pane, such as one made by ReportPane(Santa).
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXDialog;
import com.sylator.santa.AccountDetail;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.PurchaseDeliveryNote;
import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.Request;
import com.sylator.santa.RequestType;
import com.sylator.santa.Sale;
import com.sylator.santa.SaleAccountDetailResolver;
import com.sylator.santa.StockItemDataPrint;
import com.sylator.santa.UserType;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.SaleAccountDetailResolverDataList;
import com.sylator.santa.list.SaleList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.report.JRCreditDataSource;
import com.sylator.santa.report.JRDailySaleBYAccountDataSource;
import com.sylator.santa.report.JRDailySaleDataSource;
import com.sylator.santa.report.JRDailySalesSummaryDataSource;
import com.sylator.santa.report.JRInvoiceDataSource;
import com.sylator.santa.report.JRReleasePODataSource;
import com.sylator.santa.report.JRReleaseTransferDataSource;
import com.sylator.santa.report.JRStockItemBarCodeDataSource;
import com.sylator.santa.report.JRStockListDataSource;
import com.sylator.santa.report.JRViewerFxController;
import com.sylator.santa.report.ReportType;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

public class ReportPane  extends UIParent {

    /**
     * General-purpose constructor; the stockItemList and saleList parameters hide the fields of
     * the same names, so only the StockListAudit, AuditDailySalesByAccount and CreditSale cases
     * read the caller's lists. Any report type without a case here leaves controller null, and
     * null is then added as a child. CreditSale is handled only by this constructor.
     */
    public ReportPane(Santa app, ReportType reportType,Sale sale, ObservableList<com.sylator.santa.StockItem> stockItemList,ObservableList<Sale> saleList,String StoreName) throws JRException, IOException {
        super("DailySaleReportPane.fxml", app);

       
        this.app = app;
        // The sale is kept only when given, so a null sale leaves the field null, and the Invoice
        // case then fails inside createInvoiceDataSource, which reads sale's items without a
        // check.
        if (sale != null) {
            this.sale = sale;

        }
        // Both locals stay null until a case assigns them; every case that breaks normally sets
        // both before the switch ends.
        JRViewerFxController controller = null;
        JasperPrint rpt = null;

        // A fresh General per pane supplies the template lookup by report name and the shared
        // report parameters.
        General general = new General();

        switch (reportType) {
            case DailySales:
                super.title = "Daily Sales Report";
                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createDailySaleDataSource());
                controller = new JRViewerFxController(this, rpt, ReportType.DailySales);
                break;
            case DailySalesByAccount:
                super.title = "Daily Sales By Account Report";
                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createDailySaleByAccountDataSource());
                controller = new JRViewerFxController(this, rpt, ReportType.DailySalesByAccount);
                break;
            case StockList:
                super.title = "Stock List Report";
                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createStockListDataSource());
                controller = new JRViewerFxController(this, rpt, ReportType.StockList);
                break;
             // Audit variant: the compiled stock-list template comes from app, the rows come from
             // the caller's list and store name, and the viewer is told it shows a plain StockList
             // with no source lists.
             case StockListAudit:
                super.title = "Stock List Report";
                // createStockListDataSource sorts the caller's list in place by name before the
                // rows are built.
                rpt = JasperFillManager.fillReport(app.getCompiledJasperReportStockList(), general.reportParams(), createStockListDataSource(stockItemList,StoreName));
                controller = new JRViewerFxController(this, rpt, ReportType.StockList);
                break;
            case Invoice:

                super.title = "Invoice";
                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createInvoiceDataSource());
                controller = new JRViewerFxController(this, rpt, ReportType.Invoice);
                break;
                // Builds the summary from today's sales through the no-argument builder, which
                // also refills the saleList field, but this constructor passes no list to the
                // viewer.
                case DailySalesSummary:
                super.title = "Daily Summary Report";

                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createDailySalesSummaryDataSource());


                controller = new JRViewerFxController(this,rpt,ReportType.DailySalesSummary);

                break;
                // The rows come from the caller's sales with one row per payment account, while
                // the viewer is given the DailySalesByAccount type.
                case AuditDailySalesByAccount:
                super.title = "Daily Sales By Account Report";

                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createDailySaleByAccountDataSourceAudit(saleList,StoreName));


                controller = new JRViewerFxController(this,rpt,ReportType.DailySalesByAccount);

                break;

                // Each sale in the caller's list becomes one row, with the amount paid as its
                // amount.
                case CreditSale:
                super.title = "Credit Sales Report";

                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createCreditSalesDataSource(saleList));


                controller = new JRViewerFxController(this,rpt,ReportType.CreditSale);

                break;
           

        }
        
        // Runs after the switch, so the pane holds exactly one viewer child on normal completion.
        this.getChildren().add(controller);
    }

    /**
     * Audit constructor: like the first one but without a Sale, and the StockListAudit,
     * DailySalesSummary and AuditDailySalesByAccount cases pass the caller's lists on to the
     * viewer. A type with no case, such as CreditSale, leaves controller null.
     */
    public ReportPane(Santa app, ReportType reportType,ObservableList<com.sylator.santa.StockItem> stockItemList,ObservableList<Sale> saleList,String StoreName) throws JRException, IOException {
        super("DailySaleReportPane.fxml", app);
        this.app = app;
       
        JRViewerFxController controller = null;
        JasperPrint rpt = null;

        General general = new General();

        switch (reportType) {
            case DailySales:
                super.title = "Daily Sales Report";
                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createDailySaleDataSource());
                controller = new JRViewerFxController(this, rpt, ReportType.DailySales);
                break;
            case DailySalesByAccount:
                super.title = "Daily Sales By Account Report";
                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createDailySaleByAccountDataSource());
                controller = new JRViewerFxController(this, rpt, ReportType.DailySalesByAccount);
                break;
            case StockList:
                super.title = "Stock List Report";
                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createStockListDataSource());
                controller = new JRViewerFxController(this, rpt, ReportType.StockList);
                break;
            // Same rows as in the first constructor, but this case passes the caller's stock list
            // to the viewer as its second list, with the sale list cast to null.
            case StockListAudit:
                super.title = "Stock List Report";
                rpt = JasperFillManager.fillReport(app.getCompiledJasperReportStockList(), general.reportParams(), createStockListDataSource(stockItemList,StoreName));
                controller = new JRViewerFxController(this, rpt, ReportType.StockList,(ObservableList) null,stockItemList);
                break;
            case Invoice:

                super.title = "Invoice";
                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createInvoiceDataSource());
                controller = new JRViewerFxController(this, rpt, ReportType.Invoice);
                break;
                // Summarises the caller's sales instead of querying today's, and tags the viewer
                // as DailySalesSummaryAudit.
                case DailySalesSummary:
                super.title = "Daily Summary Report";

                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createDailySalesSummaryDataSource(saleList,StoreName));


                // The builder clears the saleList field and refills it from the caller's list,
                // while the viewer receives the caller's list itself.
                controller = new JRViewerFxController(this,rpt,ReportType.DailySalesSummaryAudit,saleList,null);

                break;
                // Unlike the first constructor, the viewer here gets the AuditDailySalesByAccount
                // type and the caller's sales.
                case AuditDailySalesByAccount:
                super.title = "Daily Sales By Account Report";

                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createDailySaleByAccountDataSourceAudit(saleList,StoreName));


                controller = new JRViewerFxController(this,rpt,ReportType.AuditDailySalesByAccount,saleList,null);

                break;

        }
       
        // A report type that matches no case reaches this line with controller still null.
        this.getChildren().add(controller);
    }

    /**
     * Constructor for the live reports that take no caller data; each case fills its rows from the
     * database for the current user. The saleList and stockItemList used here are the fields,
     * which are initialised before this body runs and are refilled by the builders.
     */
    public ReportPane(Santa app,ReportType reportType) throws JRException, IOException {
        super("DailySaleReportPane.fxml", app);
        this.app = app;
       
        JRViewerFxController controller = null;
        JasperPrint rpt = null;


        General general = new General();

        switch (reportType) {
            // createDailySaleDataSource clears saleList and adds every sale of today, so the
            // viewer receives exactly the sales shown in the report.
            case DailySales:
                super.title = "Daily Sales Report";
                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createDailySaleDataSource());
                controller = new JRViewerFxController(this, rpt, ReportType.DailySales, saleList, null);
                break;
            case DailySalesByAccount:
                super.title = "Daily Sales By Account Report";
                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createDailySaleByAccountDataSource());
                controller = new JRViewerFxController(this, rpt, ReportType.DailySalesByAccount);
                break;
            // Stock rows go into the stockItemList field as they are built, and that field is
            // handed to the viewer as its item list.
            case StockList:
                super.title = "Stock List Report";
                rpt = JasperFillManager.fillReport(app.getCompiledJasperReportStockList(), general.reportParams(), createStockListDataSource());
                // The cast picks the controller overload that takes a sale list and an item list;
                // here only the item list is given.
                controller = new JRViewerFxController(this, rpt, ReportType.StockList, (ObservableList) null, stockItemList);
                break;
            case Invoice:

                super.title = "Invoice";
                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createInvoiceDataSource());
                controller = new JRViewerFxController(this, rpt, ReportType.Invoice);
                break;
                // The no-argument builder leaves saleList empty when no sales are found today,
                // which decides the controller form below.
                case DailySalesSummary:
                super.title = "Daily Summary Report";

                rpt = JasperFillManager.fillReport(general.getJsrpt(reportType.name()), general.reportParams(), createDailySalesSummaryDataSource());


                // With no sales the viewer gets no list; otherwise it receives the sales behind
                // the summary rows.
                if(saleList.isEmpty()){
                controller = new JRViewerFxController(this,rpt,ReportType.DailySalesSummary);
                }else{
                controller = new JRViewerFxController(this,rpt,ReportType.DailySalesSummary,saleList,null);
                }

                break;

        }
       
        this.getChildren().add(controller);
    }

    /**
     * Invoice-only constructor: the reportType parameter is ignored, and the compiled invoice
     * template always comes from app. A null sale leaves the field unset and makes
     * createInvoiceDataSource fail.
     */
    public ReportPane(Santa app,ReportType reportType, Sale sale) throws JRException, IOException {
        super("DailySaleReportPane.fxml", app);
        this.app = app;
        if (sale != null) {
            this.sale = sale;

        }
        JRViewerFxController controller = null;
        JasperPrint rpt = null;
        General general = new General();

        super.title = "Invoice";
        
        // createInvoiceDataSource groups the sale's lines by item code and reads currentUser for
        // the cashier name and company details.
        rpt = JasperFillManager.fillReport(app.getCompiledJasperReportInvoice(), general.reportParams(), createInvoiceDataSource());
        controller = new JRViewerFxController(this, rpt, ReportType.Invoice);
        this.getChildren().add(controller);
    }

    /**
     * Transfer constructor: both branches build the same rows from the request and differ only in
     * the compiled template.
     */
    public ReportPane(Santa app, ReportType reportType,Request request) throws JRException, IOException {
        super("DailySaleReportPane.fxml", app);
        this.app = app;

        JRViewerFxController controller = null;
        JasperPrint rpt = null;
        General general = new General();


        super.title = "Release Transfer";
        // ReleaseReport selects the plain transfer template; every other type selects the bin
        // template.
        if (reportType == ReportType.ReleaseReport) {
            rpt = JasperFillManager.fillReport(app.getCompiledJasperReportReleaseTransfer(), general.reportParams(), createReleaseTransferDataSource(request));
        } else {
            rpt = JasperFillManager.fillReport(app.getCompiledJasperReportReleaseTransferBin(), general.reportParams(), createReleaseTransferDataSource(request));
        }

        // The caller's reportType goes to the viewer unchanged, so it tells it which of the two
        // templates was filled.
        controller = new JRViewerFxController(this, rpt, reportType);
        this.getChildren().add(controller);
    }

    /**
     * Lists several transfer requests in one report, with each request's items as rows; the dialog
     * and the requests go to the viewer along with the fixed GIT type.
     */
    public ReportPane(Santa app, ReportType reportType,JFXDialog dialogFromParent
                    ,ObservableList<Request> requests) throws JRException, IOException {
        super("DailySaleReportPane.fxml", app);
        this.app = app;

        JRViewerFxController controller = null;
        JasperPrint rpt = null;
        General general = new General();


        super.title = "GIT Pending Transfer";

        // The list overload of createReleaseTransferDataSource resets totQty per request, so each
        // request's rows carry only its own quantity total.
        rpt = JasperFillManager.fillReport(app.getCompiledJasperReportGITTransfer(), general.reportParams(), createReleaseTransferDataSource(requests));

        // The dialog is passed through so the viewer can work with the dialog that opened it.
        controller = new JRViewerFxController(this, rpt,ReportType.GIT,dialogFromParent,requests);
        this.getChildren().add(controller);
    }


    /**
     * Single purchase order report; it uses the same window title string as the GIT pane.
     */
    public ReportPane(Santa app, JFXDialog dialogFromParent, PurchaseOrder purchaseOrder) throws JRException, IOException {
        super("DailySaleReportPane.fxml", app);
        this.app = app;

        JRViewerFxController controller = null;
        JasperPrint rpt = null;
        General general = new General();


        super.title = "GIT Pending Transfer";

        // The builder computes one tax percentage for the whole order before emitting one row per
        // line.
        rpt = JasperFillManager.fillReport(app.getCompiledJasperReportPO(), general.reportParams(), createReleasePODataSource(purchaseOrder));

        // This controller overload takes no ReportType; the order object selects the behaviour.
        controller = new JRViewerFxController(this, rpt,dialogFromParent,purchaseOrder);
        this.getChildren().add(controller);
    }

    /**
     * Goods-received report for a delivery note; the order code, remark, payment term, purchase
     * type and order number come from its parentPO.
     */
    public ReportPane(Santa app, JFXDialog dialogFromParent, PurchaseDeliveryNote purchaseDeliveryNote) throws JRException, IOException {
        super("DailySaleReportPane.fxml", app);
        this.app = app;

        JRViewerFxController controller = null;
        JasperPrint rpt = null;
        General general = new General();


        super.title = "GIT Pending Transfer";

        // Same row layout as a purchase order, filled into the GRPO template.
        rpt = JasperFillManager.fillReport(app.getCompiledJasperReportGRPO(), general.reportParams(), createReleasePODataSource(purchaseDeliveryNote));

        controller = new JRViewerFxController(this, rpt,dialogFromParent,purchaseDeliveryNote);
        this.getChildren().add(controller);
    }

    /**
     * Several purchase orders in one report; the tax percentage is recomputed for each order.
     */
    public ReportPane(Santa app, JFXDialog dialogFromParent, ObservableList<PurchaseOrder> purchaseOrder) throws JRException, IOException {
        super("DailySaleReportPane.fxml", app);
        this.app = app;

        JRViewerFxController controller = null;
        JasperPrint rpt = null;
        General general = new General();


        super.title = "GIT Pending Transfer";

        // The list overload resets the tax and amount totals for each order before its rows are
        // added.
        rpt = JasperFillManager.fillReport(app.getCompiledJasperReportPOs(), general.reportParams(), createReleasePODataSource(purchaseOrder));

        controller = new JRViewerFxController(this, rpt,dialogFromParent,purchaseOrder);
        this.getChildren().add(controller);
    }

    /**
     * Adds a label viewer to this pane after construction; it reads the app field, so app must
     * already be set, as the ReportPane(Santa) constructor does. The report gets an empty
     * parameter map rather than general.reportParams().
     */
    public void GenerateBarCode(JFXDialog dialogFromParent,ObservableList<StockItemDataPrint> stockItemDataPrints,boolean barCode) throws JRException, IOException {
        JRViewerFxController controller = null;
        JasperPrint rpt = null;
        General general = new General();
        HashMap<String,Object> params = new HashMap<>();

        // barCode true picks the barcode template, false the item template; both receive the same
        // rows.
        rpt = JasperFillManager.fillReport((barCode ? app.getCompiledJasperReportStockItemBarCode() : app.getCompiledJasperReportStockItemBarCodeItem()), params, createStockBarCodePrint(stockItemDataPrints));

        // No ReportType and no source list are passed, only the dialog.
        controller = new JRViewerFxController(this, rpt, null, dialogFromParent, null);
        this.getChildren().add(controller);
    }

    /**
     * Calls the no-argument UIParent constructor implicitly, so no FXML name is passed and no
     * report is filled; only app is set, which GenerateBarCode then uses.
     */
    public ReportPane(Santa s) {

        this.app = s;

    }

     /**
      * Holds the application object that supplies the data access object, the current user and the
      * compiled templates.
      */
     public Santa app;

    /**
     * Declared for the dialog a pane belongs to; the constructors pass their dialog straight to
     * the controller.
     */
    JFXDialog dialogFromParent;

    /**
     * Resolved once per instance from the class's package; getResource returns null when the file
     * is absent, and calling toString on that throws while the pane is being constructed.
     */
    final String rptPath = this.getClass().getResource("DailySales.jrxml").toString();

    /**
     * The sale read by createInvoiceDataSource; it is set only by the constructors that take a
     * Sale.
     */
    Sale sale;
    
    /**
     * Receives each stock item that createStockListDataSource() emits, in row order with its
     * serial number set, for the StockList viewer.
     */
    ObservableList<com.sylator.santa.StockItem> stockItemList=FXCollections.observableArrayList();
      /**
       * Public list of the sales behind the current report; most sale builders clear it, and
       * several refill it.
       */
      public ObservableList<Sale> saleList = FXCollections.observableArrayList();
      /**
       * Running amount written by the sale builders' lambdas, which cannot assign a local
       * variable.
       */
      Double tot = 0.0;

  /**
   * Shared by every pane; the audit by-account builder copies them into each row as the report's
   * date range.
   */
  public static Date ToDt,FromDt;


  /**
   * Lists today's sales for the current user, one row per sale, in the order the search returns
   * them. The row number counts sales from 1, and the amount column is the sale's amount paid.
   */
  private JRDataSource createDailySaleDataSource() {
    
        JRDailySaleDataSource aDataSource = new JRDailySaleDataSource();

        // Today is passed as both ends of the range; the empty search text adds no name or invoice
        // filter.
        SaleList sales = Sale.SearchSaleItemForSaleReturn("", Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()), app.da, app.currentUser);
        int i = 0;
        // Cleared before the loop so the list holds only the sales in these rows, and the viewer
        // built afterwards sees the same set.
        saleList.clear();
     for (Sale aSale : sales.getOriginalList()) {
            i++;

            aSale.getSaleItemsList().forEach(si->{
                tot+= (si.getVariablePrice()*si.getQuantity());
                 if(si.getReturnQty()>0){
                   tot+=((si.getQuantity()-si.getReturnQty()) * si.getVariablePrice());  
                 }
            });
            
            // The store name comes from the main page's user rather than from the sale, so every
            // row shows that user's store.
            aDataSource.add(null, "", aSale.getHdInvoiceNo(), aSale.getd365CustomerNo(), aSale.getCustomerName(), app.mainpage.currentUser.getParentCompany().getStoreName(), aSale.getStaff().getFullName(), new BigDecimal(aSale.getAmountPaid()), JRViewerFxController.dateAlone(aSale.getNewDate()), Integer.toString(i));
         
            saleList.add(aSale);
        }
        return aDataSource;
    }

     /**
      * Lists today's payments per account: one row for each SALEACCOUNTDETAILRESOLVER record
      * joined to its sale, customer, company and account. Salespeople see only their own sales;
      * other roles see every store's records.
      */
     public JRDataSource createDailySaleByAccountDataSource() {
        JRDailySaleBYAccountDataSource aDataSource = new JRDailySaleBYAccountDataSource();

        // This local hides the saleList field, so the field is left untouched by this method.
        ObservableList<SaleAccountDetailResolver> saleList=FXCollections.observableArrayList();
        String subQry= "";
        String sellingStaff = null;
        // For a salesperson, the extra condition puts one placeholder before the date
        // placeholders, and withSellingStaff puts the user name first in the values to match that
        // order.
        if(currentUser.getRoleDescription().equals(UserType.SalesPerson.name())) {
            subQry=" SALE.SellingStaff=? and ";
            sellingStaff = currentUser.getUserName();
        }
        
        // Today, from 00:00 to the end of the day, bound as timestamps after the salesperson value.
        ParameterValue[] today = {new ParameterValue("ParamFromDate", JDBCType.TIMESTAMP, java.sql.Timestamp.valueOf(LocalDate.now().atStartOfDay())),
            new ParameterValue("ParamToDate", JDBCType.TIMESTAMP, java.sql.Timestamp.valueOf(LocalDate.now().atTime(java.time.LocalTime.MAX)))};
        // Rows are sorted by time and then by account number, so one account's entries appear
        // together only within the same time.
        String completeQry = " order by  SALEACCOUNTDETAILRESOLVER.TRANSACTIONDATE,SALEACCOUNTDETAILRESOLVER.ACCNUMBER";
        // Sales whose status is CANCELLED are excluded; the joins also drop any payment whose
        // sale, customer, company or account record has no match.
        String query = "select  ACCOUNTDETAIL.ACCNAME,  SALEACCOUNTDETAILRESOLVER.INVOICENUMBER,SALE.COMPANYNAME,SALE.SELLINGSTAFF,COMPANY.STORENAME, CUSTOMER.\"NAME\" " +
                ",SALE.SALESCHANNEL,SALEACCOUNTDETAILRESOLVER.AMOUNTPAID,SALEACCOUNTDETAILRESOLVER.TRANSACTIONDATE, SALEACCOUNTDETAILRESOLVER.ACCNUMBER,SALEACCOUNTDETAILRESOLVER.ACCTYPE,"
                + "SALEACCOUNTDETAILRESOLVER.PAYMENTCODE from  SALEACCOUNTDETAILRESOLVER join SALE on SALEACCOUNTDETAILRESOLVER.INVOICENUMBER=SALE.INVOICENUMBER "
                + "join CUSTOMER on SALE.CustomerPhoneNumber = CUSTOMER.PHONENUMBER join COMPANY on (SALE.COMPANYNAME = COMPANY.NAME)\n"
                + " join ACCOUNTDETAIL on SALEACCOUNTDETAILRESOLVER.ACCNUMBER= ACCOUNTDETAIL.ACCNUMBER and SALEACCOUNTDETAILRESOLVER.ACCTYPE= ACCOUNTDETAIL.ACCTYPE WHERE SaleStatus <> \"CANCELLED\" and "+subQry+"SALEACCOUNTDETAILRESOLVER.TRANSACTIONDATE between ? And ?";
        
        // The values array must list the values in placeholder order: the selling staff when
        // present, then the from and to timestamps.
        saleList.addAll(SaleAccountDetailResolverDataList.selectDailySaleByAcct(query+completeQry, withSellingStaff(sellingStaff, today), da));
        
        int i = 0;

        for (SaleAccountDetailResolver aSale : saleList) {
            i++;

            // The transaction date fills both the from and to columns of each row, since the
            // report covers the single day.
            aDataSource.add(null, "", String.valueOf(aSale.getInvoiceNumber()),aSale.CustomerCode,aSale.CustomerName, aSale.StoreName, aSale.FullAccountDetail, new BigDecimal(aSale.getAmountPaid()), JRViewerFxController.dateAlone(aSale.getTransactionDate()), Integer.toString(i),aSale.getTransactionDate(),aSale.getTransactionDate(),"",aSale.sellingStaff,aSale.getAccType(),aSale.getAccNumber(),"");
        }
        return aDataSource;
    }
    /**
     * Returns the array unchanged when there is no staff filter. Otherwise it returns a copy one
     * longer with the staff value at index 0, because the staff condition comes before every other
     * placeholder in the SQL. Example: two date values become staff, from, to.
     */
    private static ParameterValue[] withSellingStaff(String sellingStaff, ParameterValue[] values) {
        if (sellingStaff == null) {
            return values;
        }
        // arraycopy shifts the original values to start at index 1, keeping their order.
        ParameterValue[] all = new ParameterValue[values.length + 1];
        all[0] = new ParameterValue("SellingStaff", JDBCType.VARCHAR, sellingStaff);
        System.arraycopy(values, 0, all, 1, values.length);
        return all;
    }

/**
 * Searchable version of the by-account report. Search text and dates choose one of three query
 * forms, and the chosen from and to bounds are written into every row. The result is held in a
 * local list that hides the field, and the field saleList is only cleared.
 */
public JRDataSource createDailySaleByAccountDataSource(Santa app,String searcString,Date FromDate, Date ToDate) {
        JRDailySaleBYAccountDataSource aDataSource = new JRDailySaleBYAccountDataSource();

        ObservableList<SaleAccountDetailResolver> saleList=FXCollections.observableArrayList();
        String subQry= "";
        String sellingStaff = null;
        // Same salesperson rule as the daily version: the staff placeholder comes first.
        if(app.currentUser.getRoleDescription().equals(UserType.SalesPerson.name())) {
            subQry=" SALE.SellingStaff=? and ";
            sellingStaff = app.currentUser.getUserName();
        }
        
        String completeQry = " order by  SALEACCOUNTDETAILRESOLVER.TRANSACTIONDATE,SALEACCOUNTDETAILRESOLVER.ACCNUMBER";
        String query = "select  ACCOUNTDETAIL.ACCNAME,SALEACCOUNTDETAILRESOLVER.ACCTYPE, SALEACCOUNTDETAILRESOLVER.INVOICENUMBER,SALE.COMPANYNAME,SALE.sellingStaff,COMPANY.STORENAME, CUSTOMER.\"NAME\" " +
                " , SALE.SALESCHANNEL, SALEACCOUNTDETAILRESOLVER.AMOUNTPAID,SALEACCOUNTDETAILRESOLVER.TRANSACTIONDATE, SALEACCOUNTDETAILRESOLVER.ACCNUMBER,SALEACCOUNTDETAILRESOLVER.ACCTYPE,"
                + "SALEACCOUNTDETAILRESOLVER.PAYMENTCODE from  SALEACCOUNTDETAILRESOLVER join SALE on SALEACCOUNTDETAILRESOLVER.INVOICENUMBER=SALE.INVOICENUMBER "
                + "join CUSTOMER on SALE.CustomerPhoneNumber = CUSTOMER.PHONENUMBER join COMPANY on (SALE.COMPANYNAME = COMPANY.NAME) "
                + " join ACCOUNTDETAIL on SALEACCOUNTDETAILRESOLVER.ACCNUMBER= ACCOUNTDETAIL.ACCNUMBER and SALEACCOUNTDETAILRESOLVER.ACCTYPE= ACCOUNTDETAIL.ACCTYPE WHERE SaleStatus <> \"CANCELLED\" and "+subQry ;
        
                
            // Each Calendar takes its date when one is given and otherwise keeps the current
            // time. The three zero adds leave the from bound at FromDate's own time.
            Calendar clFromDt = Calendar.getInstance();
            if (FromDate != null) clFromDt.setTime(FromDate);
            clFromDt.add(Calendar.HOUR, 0);
            clFromDt.add(Calendar.SECOND, 0);
            clFromDt.add(Calendar.MINUTE, 0);

            Calendar clToDt = Calendar.getInstance();
            if (ToDate != null) clToDt.setTime(ToDate);
            // Adds 23 hours, 59 minutes and 59 seconds: a ToDate at midnight gives 23:59:59 on that day.
            clToDt.add(Calendar.HOUR, 23);
            clToDt.add(Calendar.SECOND, 59);
            clToDt.add(Calendar.MINUTE, 59);
            
            
             // The branches trace as follows: text with both dates adds a text filter and a
             // parameterised date range; text with a missing date adds the text filter only; no
             // text with both dates goes to the last branch; no text with a missing date runs no
             // query and gives an empty report.
             if ((searcString != null && !searcString.isEmpty()) && (FromDate != null && ToDate != null)) {
                query += "(SALE.customerName like ? or SALEACCOUNTDETAILRESOLVER.invoiceNumber like ? or SALE.SellingStaff like ? ) and SALEACCOUNTDETAILRESOLVER.TRANSACTIONDATE between ? And ? ";
                 saleList.addAll(SaleAccountDetailResolverDataList.selectDailySaleByAcct(query+completeQry,
                        withSellingStaff(sellingStaff, new ParameterValue[]{new ParameterValue("customerName", JDBCType.VARCHAR, searcString),
                            new ParameterValue("invoiceNumber", JDBCType.VARCHAR, searcString),
                            new ParameterValue("SellingStaff", JDBCType.VARCHAR, searcString),
                            new ParameterValue("ParamFromDate", JDBCType.TIMESTAMP, new java.sql.Timestamp(clFromDt.getTime().getTime())),
                            new ParameterValue("ParamToDate", JDBCType.TIMESTAMP, new java.sql.Timestamp(clToDt.getTime().getTime()))}), app.da));
            } else if ((searcString != null && !searcString.isEmpty()) || (FromDate == null || ToDate == null)) {
                // When the search text is empty this inner test fails, so the query is never run
                // and saleList stays empty.
                if (searcString != null && !searcString.isEmpty() && (FromDate == null || ToDate == null)) {
                    query += "(SALE.customerName like ? or SALEACCOUNTDETAILRESOLVER.invoiceNumber like ? or SALE.SellingStaff like ? ) ";
                     saleList.addAll(SaleAccountDetailResolverDataList.selectDailySaleByAcct(query+completeQry, withSellingStaff(sellingStaff, new ParameterValue[]{new ParameterValue("customerName", JDBCType.VARCHAR, searcString), new ParameterValue("invoiceNumber", JDBCType.VARCHAR, searcString),new ParameterValue("SellingStaff", JDBCType.VARCHAR, searcString)}), app.da));

                }
            } else {
                // The bounds are written into the SQL text as epoch-millisecond numbers instead of
                // placeholders, so only the staff value, if any, is bound.
                query+= " SALEACCOUNTDETAILRESOLVER.TRANSACTIONDATE between  "+clFromDt.getTime().getTime()+" And "+ clToDt.getTime().getTime();
                saleList.addAll(SaleAccountDetailResolverDataList.selectDailySaleByAcct(query+completeQry, withSellingStaff(sellingStaff, app.da.getEmptyParameterValues()), app.da));
             
            }
        
        int i = 0;
        // Clears the field, not the local list built above; the field receives none of these rows.
        this.saleList.clear();
        for (SaleAccountDetailResolver aSale : saleList) {
            i++;

            // Every row carries the same from and to bounds, taken from the two Calendars, so the
            // report header can show the searched range.
            aDataSource.add(null, "", String.valueOf(aSale.getInvoiceNumber()),aSale.CustomerCode,aSale.CustomerName, aSale.StoreName, 
                    aSale.FullAccountDetail, new BigDecimal(aSale.getAmountPaid()), 
                    JRViewerFxController.dateAlone(aSale.getTransactionDate()),
                    Integer.toString(i),
                    clFromDt.getTime(),clToDt.getTime(),
                    "",aSale.sellingStaff,aSale.getAccType(),aSale.getAccNumber(),"");
        }
        return aDataSource;
    }

/**
 * Same queries, branching and staff rule as the searchable by-account builder; the only difference
 * is that the last column of each row is the sale's channel, which lets the report group by it.
 */
public JRDataSource createDailySaleByBusinessStreamDataSource(Santa app,String searcString,Date FromDate, Date ToDate) {
        JRDailySaleBYAccountDataSource aDataSource = new JRDailySaleBYAccountDataSource();

        ObservableList<SaleAccountDetailResolver> saleList=FXCollections.observableArrayList();
        String subQry= "";
        String sellingStaff = null;
        if(app.currentUser.getRoleDescription().equals(UserType.SalesPerson.name())) {
            subQry=" SALE.SellingStaff=? and ";
            sellingStaff = app.currentUser.getUserName();
        }
        
        String completeQry = " order by  SALEACCOUNTDETAILRESOLVER.TRANSACTIONDATE,SALEACCOUNTDETAILRESOLVER.ACCNUMBER";
        String query = "select  ACCOUNTDETAIL.ACCNAME,SALEACCOUNTDETAILRESOLVER.ACCTYPE, SALEACCOUNTDETAILRESOLVER.INVOICENUMBER,SALE.COMPANYNAME,SALE.sellingStaff,COMPANY.STORENAME, CUSTOMER.\"NAME\" " +
                " , SALE.SALESCHANNEL, SALEACCOUNTDETAILRESOLVER.AMOUNTPAID,SALEACCOUNTDETAILRESOLVER.TRANSACTIONDATE, SALEACCOUNTDETAILRESOLVER.ACCNUMBER,SALEACCOUNTDETAILRESOLVER.ACCTYPE,"
                + "SALEACCOUNTDETAILRESOLVER.PAYMENTCODE from  SALEACCOUNTDETAILRESOLVER join SALE on SALEACCOUNTDETAILRESOLVER.INVOICENUMBER=SALE.INVOICENUMBER "
                + "join CUSTOMER on SALE.CustomerPhoneNumber = CUSTOMER.PHONENUMBER join COMPANY on (SALE.COMPANYNAME = COMPANY.NAME) "
                + " join ACCOUNTDETAIL on SALEACCOUNTDETAILRESOLVER.ACCNUMBER= ACCOUNTDETAIL.ACCNUMBER and SALEACCOUNTDETAILRESOLVER.ACCTYPE= ACCOUNTDETAIL.ACCTYPE WHERE SaleStatus <> \"CANCELLED\" and "+subQry ;
        
                
            Calendar clFromDt = Calendar.getInstance();
            if (FromDate != null) clFromDt.setTime(FromDate);
            clFromDt.add(Calendar.HOUR, 0);
            clFromDt.add(Calendar.SECOND, 0);
            clFromDt.add(Calendar.MINUTE, 0);

            Calendar clToDt = Calendar.getInstance();
            if (ToDate != null) clToDt.setTime(ToDate);
            clToDt.add(Calendar.HOUR, 23);
            clToDt.add(Calendar.SECOND, 59);
            clToDt.add(Calendar.MINUTE, 59);
            
            
             if ((searcString != null && !searcString.isEmpty()) && (FromDate != null && ToDate != null)) {
                query += "(SALE.customerName like ? or SALEACCOUNTDETAILRESOLVER.invoiceNumber like ? or SALE.SellingStaff like ? ) and SALEACCOUNTDETAILRESOLVER.TRANSACTIONDATE between ? And ? ";
                 saleList.addAll(SaleAccountDetailResolverDataList.selectDailySaleByAcct(query+completeQry,
                        withSellingStaff(sellingStaff, new ParameterValue[]{new ParameterValue("customerName", JDBCType.VARCHAR, searcString),
                            new ParameterValue("invoiceNumber", JDBCType.VARCHAR, searcString),
                            new ParameterValue("SellingStaff", JDBCType.VARCHAR, searcString),
                            new ParameterValue("ParamFromDate", JDBCType.TIMESTAMP, new java.sql.Timestamp(clFromDt.getTime().getTime())),
                            new ParameterValue("ParamToDate", JDBCType.TIMESTAMP, new java.sql.Timestamp(clToDt.getTime().getTime()))}), app.da));
            } else if ((searcString != null && !searcString.isEmpty()) || (FromDate == null || ToDate == null)) {
                if (searcString != null && !searcString.isEmpty() && (FromDate == null || ToDate == null)) {
                    query += "(SALE.customerName like ? or SALEACCOUNTDETAILRESOLVER.invoiceNumber like ? or SALE.SellingStaff like ? ) ";
                     saleList.addAll(SaleAccountDetailResolverDataList.selectDailySaleByAcct(query+completeQry, withSellingStaff(sellingStaff, new ParameterValue[]{new ParameterValue("customerName", JDBCType.VARCHAR, searcString), new ParameterValue("invoiceNumber", JDBCType.VARCHAR, searcString),new ParameterValue("SellingStaff", JDBCType.VARCHAR, searcString)}), app.da));

                }
            } else {
                query+= " SALEACCOUNTDETAILRESOLVER.TRANSACTIONDATE between   "+clFromDt.getTime().getTime()+" And "+ clToDt.getTime().getTime();
                saleList.addAll(SaleAccountDetailResolverDataList.selectDailySaleByAcct(query+completeQry, withSellingStaff(sellingStaff, app.da.getEmptyParameterValues()), app.da));
             
            }
        
        int i = 0;
        this.saleList.clear();
        for (SaleAccountDetailResolver aSale : saleList) {
            i++;

            // aSale.saleChannel fills the final column that the by-account version leaves empty.
            aDataSource.add(null, "", String.valueOf(aSale.getInvoiceNumber()),aSale.CustomerCode,aSale.CustomerName, aSale.StoreName, 
                    aSale.FullAccountDetail, new BigDecimal(aSale.getAmountPaid()), 
                    JRViewerFxController.dateAlone(aSale.getTransactionDate()),
                    Integer.toString(i),
                    clFromDt.getTime(),clToDt.getTime(),
                    "",aSale.sellingStaff,aSale.getAccType(),aSale.getAccNumber(),aSale.saleChannel);
        }
        return aDataSource;
    }

    /**
     * Static, so it uses only its arguments and the static date range. It recalculates each sale's
     * total amount and emits one row per payment account of each sale.
     */
    public static JRDataSource createDailySaleByAccountDataSourceAudit(ObservableList <Sale> sales,String StoreName) {
        JRDailySaleBYAccountDataSource aDataSource = new JRDailySaleBYAccountDataSource();

        int i = 0;

        for (Sale sales1 : sales) 
        {
            // The total is reset before summing so that calling this again does not add onto the
            // previous total.
            sales1.setTotalAmount(0.0);
           
            sales1.getSaleItemsList().forEach(si -> sales1.setTotalAmount(sales1.getTotalAmount()+ (si.getTotalQty() * si.getVariablePrice())));
            // One row is emitted per account detail, not per sale. A sale paid from two accounts
            // gives two rows, each with that account's amount paid, and the row number counts rows across
            // all sales.
            for (SaleAccountDetailResolver accDetail :   sales1.getSaleAccountDetailResolvers()) {
                i++;
           
                // Rebuilds the account label as type, a space-dash-space separator, then the
                // number, overwriting any value already stored.
                accDetail.FullAccountDetail = accDetail.getAccType()+" - "+accDetail.getAccNumber();
                
                // The store name is the caller's, the same for every row, and the amount is this
                // account's share of the sale.
                aDataSource.add(null, "", String.valueOf(sales1.getInvoiceNumber()),sales1.getCustomerName(),sales1.getd365CustomerNo(),  StoreName,
                        accDetail.FullAccountDetail, new BigDecimal(accDetail.getAmountPaid()),
                        sales1.getTransactionDate(),
                        Integer.toString(i),
                        FromDt,ToDt,
                        sales1.getSaleStatus(),sales1.getSaleStaffResponsible(),sales1.getSalesChannel(),accDetail.getAccNumber(),
                        sales1.getSaleId());
            }
        }
        return aDataSource;
    }

        /**
         * Summary from the caller's sales: one row per sale item, with the item's channel name as
         * the sale type and the caller's store name. The saleList field is refilled with the
         * caller's sales in the same order.
         */
        private JRDataSource createDailySalesSummaryDataSource(ObservableList<Sale> saleList,String storeName) {

            JRDailySalesSummaryDataSource aDataSource = new JRDailySalesSummaryDataSource();
       
        int i = 0;
         // Cleared before the loop and refilled with each sale as its rows are done, so it ends
         // holding the sales behind these rows.
         this.saleList.clear();
         List<NameValueObject> channels= new ArrayList<>();
        // On a database error the failure is logged and channels stays the empty list, so every
        // row falls back to the raw channel key.
        try {
            channels = (StockItemList.selectAllChannels(app.da)); 
        } catch (SQLException ex) {
            Logger.getLogger(ReportPane.class.getName()).log(Level.SEVERE, null, ex);
        }
     for (Sale aSale : saleList) {
                
           for(com.sylator.santa.SaleItem saleItem : aSale.getSaleItemsList()){
                i++;
                // Amount equals variable price times rounded total quantity: price 250 and
                // quantity 2.4 give 250 × 2 = 500.
                double amt = (saleItem.getVariablePrice() * Math.round((saleItem.getTotalQty())));
                BigDecimal bigie = new BigDecimal(amt);
                // Falls back to the raw channel key when no channel name is known
                NameValueObject channel = channels.stream().filter(c -> c.getKey().equals(saleItem.channel)).findAny().orElse(null);
                // salesType is overwritten for each item, so after the loop it holds the last
                // item's channel; each row reads it just after it is set.
                aSale.salesType = (channel==null?saleItem.channel:channel.getData());
                // The last column is the sale id, and the row number i counts items across all
                // sales.
                aDataSource.add(null, "", aSale.getHdInvoiceNo(), aSale.getCustomerName(),
                        storeName, 
                        aSale.getSaleStaffResponsible(),
                        saleItem.getItemCode(),saleItem.getItemName(), 
                        Math.round(saleItem.getTotalQty()),
                        new BigDecimal(saleItem.getVariablePrice()), Integer.toString(i), 
                        aSale.salesType,"",bigie,aSale.getTransactionDate(),
                        saleItem.getSerialString(),
                        aSale.getSaleId());
            }
            // Each sale is added once, after all its items, regardless of how many rows it
            // produced.
            this.saleList.add(aSale);
          }
        return aDataSource;
    }
    /**
     * Today's summary for the current user: one row per sale item with quantity net of returns,
     * the sale's store name looked up from all stores, and B2B or Retail as the type.
     */
    private JRDataSource createDailySalesSummaryDataSource() {

            JRDailySalesSummaryDataSource aDataSource = new JRDailySalesSummaryDataSource();
        // All stores are loaded once before the loop, so the lookup below runs in memory for each
        // item.
        StoreDataList storeDataList = new StoreDataList(app.da);

        storeDataList.selectAll(app.da);
        // Today is both ends of the range, and the empty search adds no text filter.
        SaleList sales = Sale.SearchSaleItemForSaleReturn("", Date.valueOf(LocalDate.now()), Date.valueOf(LocalDate.now()), app.da, app.currentUser);
        
        int i = 0;
         saleList.clear();

     for (Sale aSale : sales.getOriginalList()) {
                
           for(com.sylator.santa.SaleItem saleItem : aSale.getSaleItemsList()){
                i++;
                // Uses quantity minus returned quantity: 5 sold, 2 returned at 100 each give 3 ×
                // 100 = 300.
                double amt = (saleItem.getVariablePrice() * Math.round((saleItem.getQuantity()-saleItem.getReturnQty())));
                BigDecimal bigie = new BigDecimal(amt);
               
               java.util.Date newDate = new java.util.Date();
               
               // Serials are loaded before getSerialString is read for the row.
               saleItem.loadSerials();
               
               
               
                // A sale with an empty store code is treated as belonging to the current user's
                // store.
                String storeCode = aSale.getStoreCode().isEmpty() ? app.currentUser.getParentCompany().getStoreCode()
                        : aSale.getStoreCode();
               
                // Codes are compared after trimming both sides; get() throws
                // NoSuchElementException when no store has a matching code.
                aSale.storeName = storeDataList.getOriginalList().stream().filter(x->x.getCode().trim().equals(storeCode.trim()))
                        .findAny().get().getName();
                aDataSource.add(null, "", aSale.getHdInvoiceNo(), 
                         aSale.getCustomerName(), 
                         aSale.storeName, 
                        aSale.getStaff().getFullName(),
                         saleItem.getItemCode(),saleItem.getItemName(), 
                         Math.round(saleItem.getQuantity()-saleItem.getReturnQty()),
                        new BigDecimal(saleItem.getVariablePrice()), Integer.toString(i), 
                        aSale.getB2B() ? "B2B" : "Retail","",bigie,
                        aSale.getTransactionDate(),
                        saleItem.getSerialString(),
                        aSale.getSaleId());
            }
            this.saleList.add(aSale);
          }
        return aDataSource;
    }

    /**
     * Searchable summary: one row per item of each matching sale, with total quantity rounded, the
     * current user's store name and B2B or Retail as the type. saleList is refilled with the
     * matching sales.
     */
    public JRDataSource createDailySalesSummaryDataSource(Santa app, String search, Date fromDate, Date toDate) {

        JRDailySalesSummaryDataSource aDataSource = new JRDailySalesSummaryDataSource();

        // The search text and the two dates go straight to the sale search along with the current
        // user.
        SaleList sales = Sale.SearchSaleItemForSaleReturn(search,fromDate,toDate, app.da,app.currentUser);
       
        int i = 0;
         saleList.clear();

      for (Sale aSale : sales.getOriginalList()) {
            aSale.getSaleItemsList().forEach(si->{
                tot+= (si.getVariablePrice()*si.getQuantity());
                 if(si.getReturnQty()>0){
                   tot+=((si.getQuantity()-si.getReturnQty()) * si.getVariablePrice());  
                 }
            });


           // Row numbers run across all items of all sales, starting at 1.
           for(com.sylator.santa.SaleItem saleItem : aSale.getSaleItemsList()){
                i++;
                // Amount equals variable price times rounded total quantity: 120 × 3 gives 360.
                double amt = (saleItem.getVariablePrice() * Math.round((saleItem.getTotalQty())));
                BigDecimal bigie = new BigDecimal(amt);
                java.util.Date newDate = new java.util.Date();
               
               saleItem.loadSerials();
               
               
                // The date column holds the sale's date unless it equals, to the millisecond, the
                // moment newDate was made, in which case a fresh current date is used.
                aDataSource.add(null, "", String.valueOf(aSale.getInvoiceNumber()),aSale.getCustomerName(), app.currentUser.getParentCompany().getStoreName(), aSale.getStaff().getFullName(), saleItem.getItemCode(),saleItem.getItemName(), Math.round(saleItem.getTotalQty()), new BigDecimal(saleItem.getVariablePrice()), Integer.toString(i), aSale.getB2B() ? "B2B" : "Retail","",bigie, newDate.compareTo(new java.util.Date(aSale.getNewDate().getTime()))==0 ?  new java.util.Date() :new  java.util.Date(aSale.getNewDate().getTime()),saleItem.getSerialString(),aSale.getSaleId());
            }
            this.saleList.add(aSale);
          }
        return aDataSource;
    }
   
    /**
     * Searchable daily sales list: one row per matching sale, with the total recomputed from its
     * items, or taken from payments for Easy Buy credit sales. saleList is refilled with the same
     * sales.
     */
    public JRDataSource createDailySaleDataSource(Santa app, String search, Date fromDate, Date toDate) {
      
        JRDailySaleDataSource aDataSource = new JRDailySaleDataSource();

       SaleList sales = Sale.SearchSaleItemForSaleReturn(search,fromDate,toDate, app.da,app.currentUser);
       
        int i = 0;
         saleList.clear();

     for (Sale aSale : sales.getOriginalList()) {
            i++;
             // tot is a field so the lambda below can add to it; it is reset here so each sale
             // starts from zero.
             tot=0.0;
            aSale.getSaleItemsList().forEach(si->{
                // A return lowers the stored quantity (Sale.returnSales), so price × quantity is
                // already net of returns: 3 sold at 100 and 1 returned give 2 × 100 = 200.
                tot+= (si.getVariablePrice()*si.getQuantity());
            });
            
            // getCreditDescription must not return null here. For an Easy Buy sale the item total
            // is discarded and replaced by the sum of payments: payments of 200 and 300 give 500.
            if(aSale.getCreditDescription().equals("Easy Buy")){
            tot=0.0;
            aSale.getPayments().getOriginalList().forEach(pay->{
                    tot+=pay.getAmountPaid();
             });
            }
            // The invoice number is prefixed with two zeros: invoice 1234 appears as 001234.
            aDataSource.add(null, "", "00"+String.valueOf(aSale.getInvoiceNumber()), aSale.getd365CustomerNo(),
                    aSale.getCustomerName(), app.mainpage.currentUser.getParentCompany().getStoreName(),
                    aSale.getStaff().getFullName(), new BigDecimal(tot.doubleValue()),
                    JRViewerFxController.dateAlone(aSale.getNewDate()),
                    Integer.toString(i));
            this.saleList.add(aSale);
        }
        return aDataSource;
    }

    /**
     * Lists every stock item grouped by type, each row numbered in order and added to the
     * stockItemList field along with its serial number.
     */
    private JRDataSource createStockListDataSource() {
       
        JRStockListDataSource aDataSource = new JRStockListDataSource();
        
        StockItemList stockList = new StockItemList(app.da);
              
        // Rows come back in name order, and the sort below keeps that order inside each type.
        stockList.selectAll("Select * From StockItem order by name", da.getEmptyParameterValues());

      
       // Compares types without regard to case; a null type throws when compared.
       Comparator<? super com.sylator.santa.StockItem> comparatorMyObject_Name=new Comparator<com.sylator.santa.StockItem>() {
            @Override
            public int compare(com.sylator.santa.StockItem o1, com.sylator.santa.StockItem o2) {
               return o1.getType().compareToIgnoreCase(o2.getType());
            }
        };
        
        // Collections.sort is stable, so items of equal type stay in the name order returned by
        // the query.
        Collections.sort(stockList.getOriginalList(),comparatorMyObject_Name);
        int i = 0;
        
        for (com.sylator.santa.StockItem stck : stockList.getOriginalList()) {
            i++;
            // The serial number stored on the item equals the row number printed for it.
            stck.setSn(i);
            // Items are appended without clearing the list first.
            stockItemList.add(stck);
            aDataSource.add(null, "", stck.getItemCode(), stck.getMaker(),currentUser.getParentCompany().getStoreName(), stck.getName(),Math.round(stck.getQuantity()), Math.round(stck.getCnsQty()), Math.round(stck.getDspQty()), new BigDecimal(stck.getSellingPrice()), new BigDecimal(stck.getPriceB2B()), Integer.toString(i));
        }
        return aDataSource;
    }

    

    /**
     * Builds stock rows from the caller's list and store name, numbered in name order.
     */
    private JRDataSource createStockListDataSource(ObservableList<com.sylator.santa.StockItem> stockList,String StoreName) {

        JRStockListDataSource aDataSource = new JRStockListDataSource();
        
        Comparator<? super com.sylator.santa.StockItem> comparatorMyObject_Name=new Comparator<com.sylator.santa.StockItem>() {
            @Override
            public int compare(com.sylator.santa.StockItem o1, com.sylator.santa.StockItem o2) {
               return o1.getName().compareToIgnoreCase(o2.getName());
            }
        };
        
        // Sorts the caller's list in place, so anything displaying that list is reordered by name
        // as well.
        Collections.sort(stockList,comparatorMyObject_Name);
        int i = 0;
        
        for (com.sylator.santa.StockItem stck : stockList) {
           i++;
          
            // Quantities are rounded to whole numbers, and the two prices go to the report as
            // BigDecimal values.
            aDataSource.add(null, "", stck.getItemCode(), stck.getMaker(),StoreName, stck.getName(),Math.round(stck.getQuantity()), Math.round(stck.getCnsQty()), Math.round(stck.getDspQty()), new BigDecimal(stck.getSellingPrice()), new BigDecimal(stck.getPriceB2B()), Integer.toString(i));
        }
        return aDataSource;
    }

    /**
     * Holds the quantity summed by the invoice and transfer lambdas, which cannot assign a local
     * variable.
     */
    int qty=0;
     /**
      * Holds the Easy Buy payment sum added up inside the invoice lambda.
      */
     Double amountPaid=0.0;
    /**
     * Builds the invoice for the stored sale: one row per distinct item code with its quantities
     * summed, and a payment block that is repeated on every row. Example: lines A×2, B×1, A×3 give
     * rows A with 5 and B with 1.
     */
    private JRDataSource createInvoiceDataSource() {
        JRInvoiceDataSource aDataSource = new JRInvoiceDataSource();
        
        // One invoice line per item code, with the quantities of all its sale lines summed
        for(com.sylator.santa.SaleItem si : sale.getSaleItemsList()){
            // Reset for each sale line; a repeated item code is skipped below, so only the first
            // line of a code produces a row.
            qty=0;
          // Counts rows already in the data source with this item code; zero means this is the
          // first line with that code.
          if(aDataSource.getInvoiceItems().stream().filter(val-> val.itemCode.equals(si.getItemCode())).count()==0){
          sale.getSaleItemsList().forEach(val->{
              if(val.getItemCode().equals(si.getItemCode())){
                  qty+=val.getTotalQty();
              }
          });
            // Amount is the selling price times the summed quantity: 5 × 40 gives 200.
            double amt = (si.getSellingPrice() * Math.round((qty)));
            BigDecimal bigie = new BigDecimal(amt);
            String itemCode = si.getItemCode();
            
            // The payment block is HTML text that the template prints as written.
            String paymentHtml = "<div><b>Payment Information</b></div><hr/>";
                 
            // An empty credit token marks a paid sale: it lists the account details if there are
            // any, otherwise the recorded payments, and then any voucher discount.
            if(sale.getCreditToken().isEmpty())
            {
           if (sale.getAccountDetailList().size() > 0) {
                 for (AccountDetail aa : sale.getAccountDetailList()){
                paymentHtml += "<div><b><span>"+ aa.getAccType()+":</b></span> <span>" +General.toNaira()+ General.formatDecimalToMoneyString(aa.getAmount())+"</span></div>";
                }
            
            }else if(sale.getPayments().getOriginalList().size()>0)
            {
     
                 for (SaleAccountDetailResolver aa : sale.getPayments().getOriginalList())
                 {
                   paymentHtml += "<div><span><b>"+ aa.getAccType()+":</b></span> <span>" +General.toNaira()+ General.formatDecimalToMoneyString(aa.getAmountPaid())+"</span></div>";
                }
                 
             }
             // The discount line is shown only when the voucher amount is above zero.
             if(sale.getPromoVoucherAmt()>0)
             {
                  paymentHtml += "<div><b><span>Discount:</b></span> <span>"+General.toNaira() + General.formatDecimalToMoneyString(sale.getPromoVoucherAmt())+"</span></div>";
             }
            }
            else
            {
                // A credit sale shows its credit description in place of payment lines.
                paymentHtml += "<div><b><span>"+(sale.getCreditDescription())+":Credit Sale</b></span></div>";

                // For Easy Buy the cash already paid is added: payments of 150 and 50 show 200.
                if (sale.getCreditDescription().equals("Easy Buy")) {
                  amountPaid = 0.0;
      
              sale.getPayments().getOriginalList().forEach(res -> {
                amountPaid +=res.getAmountPaid();

            });
              paymentHtml +="<div><b><span> Cash paid:"+General.toNaira()+General.formatDecimalToMoneyString(amountPaid)+"</b></span></div>";
                }
            }
            // The cashier is the current user, not the sale's staff, and the address, cost centre
            // and location code come from the user's company.
            aDataSource.add(null, "", sale.getHdInvoiceNo(), sale.getd365CustomerNo(), sale.getCustomerName(), sale.storeName, currentUser.getFullName(), itemCode, si.getItemName(), qty, bigie, new BigDecimal(si.getSellingPrice()), sale.Reprint, sale.getTransactionDate(), paymentHtml,
                    si.getSerialString(),currentUser.getParentCompany().getAddress(),currentUser.getParentCompany().getCostCenter(),currentUser.getParentCompany().getLocationCode());
          }
        }
        return aDataSource;
    }

    /**
     * Total released quantity printed on every transfer row; a lambda adds into it, so it is a
     * field.
     */
    int totQty=0;

    /**
     * Transfer note for one request: one row per released item, or one row per bin with stock when
     * the item has bins. Every row shows the request's total released quantity. totQty is not
     * reset here and starts at zero only on a new pane.
     */
    private JRDataSource createReleaseTransferDataSource(Request request) {
        
        JRReleaseTransferDataSource aDataSource = new JRReleaseTransferDataSource();
        String fromStore;
        String toStore;
    
             // For an inbound request the two store names swap places, so the from column always
             // names the store the goods leave.
             if(request.getRequestType().equals(RequestType.Inbound.name())){
                 fromStore =request.getToStoreName();
                 toStore = request.getFromStoreName();
             } else {
                 fromStore =request.getFromStoreName();
                 toStore = request.getToStoreName();
             }
     // Sums released quantities across all items: items releasing 3 and 2 give 5 on every row.
     request.getItems().forEach(it->totQty += it.getReleasedQuantity());
     
        // Rows follow the request's item order.
        for(com.sylator.santa.RequestItem si : request.getItems()){
            qty=0;
            java.util.Date newDate=new java.util.Date();
        
        // Items without bins are printed once with their released quantity; items with bins are
        // printed per bin.
        if(si.getRequestItemBins().isEmpty()) {
               
                 // An item with zero released quantity produces no row.
                 if(si.getReleasedQuantity()>0){
                aDataSource.add(null, request.getTransferId(),"",
                        request.getCode(),
                        currentUser.getFullName(),
                        si.getItemCode(), si.getItemCode(), 
                        fromStore,
                        toStore,
                        si.getItemName(),
                        si.getReleasedQuantity(),
                        request.getStatus(),
                        newDate,
                        si.getSerialString(),
                        request.getIsPrinted()? "Duplicate":"Original",
                        "",Float.valueOf(si.getNetWeight()),request.storeToAddress,
                        request.storeFromAddress,totQty);
                 }
            }else{
               // Each bin with a positive quantity gives its own row with the bin code and that
               // bin's quantity; the item's released quantity is not used.
               si.getRequestItemBins().forEach(va->{
                  if(va.getQuantity()>0){
                  aDataSource.add(null, request.getTransferId(), "",
                        request.getCode(), 
                        currentUser.getFullName(), 
                        si.getItemCode(), 
                        si.getItemCode(), 
                        fromStore,
                        toStore, 
                        si.getItemName(), 
                        va.getQuantity(), 
                        request.getStatus(),
                        newDate, 
                        si.getSerialString(),
                        request.getIsPrinted()? "Duplicate":"Original",va.getCode(),Float.valueOf(si.getNetWeight()),request.storeToAddress,
                        request.storeFromAddress,totQty);
                  }
                 });
            }
        }
        return aDataSource;
    }

    /**
     * Lists several requests: one row per item of every request, including items with zero
     * quantity, using the item's requested quantity.
     */
    private JRDataSource createReleaseTransferDataSource(ObservableList<Request> requests) {

        JRReleaseTransferDataSource aDataSource = new JRReleaseTransferDataSource();
        // Requests are handled in list order, with each request's items following directly.
        requests.forEach(v -> {
            // Reset per request so each request's rows carry only its own released total.
            totQty=0;
            v.getItems().forEach(it->totQty += it.getReleasedQuantity());
            // No release or bin filter applies here, unlike the single-request version.
            v.getItems().forEach(si -> {
                qty = 0;
                java.util.Date newDate = new java.util.Date();

                // The to store is passed before the from store, and the returning user and request
                // type are added to each row.
                aDataSource.add(null, "", v.getCode(), currentUser.getFullName(), si.getItemCode(),
                        si.getItemCode(), v.getToStoreName(), v.getFromStoreName(),
                        si.getItemName(), si.getQuantity(), v.getStatus(), newDate,v.getReturningUser(),
                        v.getRequestType(),si.getSerialString(),v.getIsPrinted()? "Duplicate":"Original" ,"",Float.valueOf(si.getNetWeight()),
                        v.storeToAddress, v.storeFromAddress,
                        totQty

                );

            });
        });
        return aDataSource;
    }

    /**
     * Totals shared by the purchase builders' lambdas; each builder resets them before summing.
     */
    double totTax = 0.0,totalAmt = 0.0,txPercentage=0.0;
   
    /**
     * One row per order line, each carrying the order header fields and the order-wide tax
     * percentage.
     */
    private JRDataSource createReleasePODataSource(PurchaseOrder v) {

        JRReleasePODataSource aDataSource = new JRReleasePODataSource();
        // Reset so a second call on the same pane does not add onto the previous totals.
        totalAmt=0.0;
        totTax = 0.0;
        txPercentage =0.0;

            v.getItems().forEach(si -> {
            totTax += si.getTax();
            totalAmt += si.getLineTotal();
        });
            
         // Tax percentage equals total tax times 100 over the total of line totals: tax 75 on
         // lines totalling 1000 gives 7.5. No tax gives 0.
         txPercentage  = (totTax > 0 ? totTax*100 / totalAmt : 0.0);
            
        v.getItems().forEach(si -> {
                qty = 0;
                java.util.Date newDate = new java.util.Date();

                // new BigDecimal(double) keeps the exact binary value, so a price like 0.1 carries
                // many decimal places unless the template formats it. A zero quantity is printed
                // as 1.
                aDataSource.add(null,
                        v.getCode(), 
                        si.getPartNumber(),
                        si.getItemCode(),
                        si.getItemName(),
                        v.getSapCode(),
                        v.getSupplierName(),
                        v.getSupplierCode(),
                        new BigDecimal(si.getPrice()),
                        new BigDecimal(si.getLineTotal()),
                        new BigDecimal(si.getTax()),
                        new BigDecimal(txPercentage),
                        si.getQuantity()==0?1:si.getQuantity(),
                        v.getStatus(),
                        newDate,v.dateApproved,
                        v.getDueDate(),v.remark,
                       v.getPaymentTerm(),v.approvingUser,v.getPurchaseType(),
                        v.OrderNoProperty().get(),
                    v.getSapCode(),"",v.getCurrency()
                );

            });
           
        return aDataSource;
    }

    /**
     * Lists the caller's credit sales in order, one row per sale, with the amount paid and the
     * payment term.
     */
    private JRDataSource createCreditSalesDataSource(ObservableList<Sale> v) {

        JRCreditDataSource aDataSource = new JRCreditDataSource();

        // i starts at 0 and is printed before it grows, so the first row is numbered 0, unlike the
        // other builders.
        for(int i=0; i < v.size(); i++){
            Sale si = v.get(i);
            // The store code, not a store name, fills the store column.
            aDataSource.add(null,
                        "", 
                       si.getHdInvoiceNo(),
                        si.getd365CustomerNo(),
                        si.getCustomerName(),
                        si.getStoreCode(), 
                        "",
                        new BigDecimal(si.getAmountPaid()),
                        si.getNewDate(),
                        Integer.toString(i),
                        si.getPaymentTerm(),
                        si.getSaleId());
                }
        return aDataSource;
    }
    
    /**
     * Goods-received rows: the same layout and tax rule as a purchase order, but the header fields
     * come from the note's parentPO, and the note's creation date and creator replace the approval
     * date and approver.
     */
    private JRDataSource createReleasePODataSource(PurchaseDeliveryNote v) {

        JRReleasePODataSource aDataSource = new JRReleasePODataSource();
        totalAmt=0.0;
        totTax = 0.0;
        txPercentage =0.0;

            v.getItems().forEach(si -> {
            totTax += si.getTax();
            totalAmt += si.getLineTotal();
        });
            
         // Same formula as for an order: tax 30 on 600 gives 5.
         txPercentage  = (totTax > 0 ? totTax*100 / totalAmt : 0.0);
        v.getItems().forEach(si -> {
                qty = 0;
                java.util.Date newDate = new java.util.Date();
                // The order code comes from parentPO, while the SAP code, supplier and status come
                // from the note.
                aDataSource.add(null,
                           v.parentPO.getCode(), 
                        si.getPartNumber(),
                        si.getItemCode(),
                        si.getItemName(),
                        v.getSapCode(),
                        v.getSupplierName(),
                        v.getSupplierCode(),
                        new BigDecimal(si.getPrice()),
                        new BigDecimal(si.getLineTotal()),
                        new BigDecimal(si.getTax()),
                        new BigDecimal(txPercentage),
                        si.getQuantity()==0?1:si.getQuantity(),
                        v.getStatus(),
                        newDate,
                      v.getDateCreated(),
                        v.getDueDate(),v.parentPO.remark,
                       v.parentPO.getPaymentTerm(),v.createdByProperty().get(),v.parentPO.getPurchaseType(),
                        v.parentPO.OrderNoProperty().get(),
                        v.parentPO.getSapCode() ,"",v.currency
                );

            });



        return aDataSource;
    }

    /**
     * Several purchase orders in one data source, rows grouped by order in list order.
     */
    private JRDataSource createReleasePODataSource(ObservableList<PurchaseOrder> pos) {

        JRReleasePODataSource aDataSource = new JRReleasePODataSource();

            // The tax totals are fields shared by these lambdas, so they are reset at the start of
            // each order.
            pos.forEach(v -> {
            // Without this reset each order's percentage would include the lines of the orders
            // before it.
            totTax = 0.0;
            totalAmt = 0.0;
            v.getItems().forEach(si -> {
            totTax += si.getTax();
            totalAmt += si.getLineTotal();
        });
         txPercentage  = (totTax > 0 ? totTax*100 / totalAmt : 0.0);
            v.getItems().forEach(si -> {
               
                qty = 0;
                java.util.Date newDate = new java.util.Date();
              
                // txPercentage is computed per order above, with the same rule as a single order.
                aDataSource.add(null, v.getCode(), si.getPartNumber(),
                        si.getItemCode(), si.getItemName(), v.getSapCode(), v.getSupplierName(), 
                        v.getSupplierCode(), new BigDecimal(si.getPrice()), new BigDecimal(si.getLineTotal()), new BigDecimal(si.getTax()), new BigDecimal(txPercentage),si.getQuantity()==0?1:si.getQuantity(), v.getStatus(), newDate, v.dateApproved, v.getDueDate(), v.remark, v.getPaymentTerm(), v.approvingUser, v.getPurchaseType(),
                        v.OrderNoProperty().get(), v.getSapCode(), "",v.getCurrency());

           });
            });
        return aDataSource;
      }


     /**
      * One label row per entry, in the order of the list.
      */
     private JRDataSource createStockBarCodePrint(ObservableList<StockItemDataPrint> stockItemDataPrints) {

        JRStockItemBarCodeDataSource aDataSource = new JRStockItemBarCodeDataSource();

            stockItemDataPrints.forEach(v ->{
               
               
              // The last column takes the IMEI, or the internal number when the IMEI is empty;
              // getImei must not return null.
              aDataSource.add(v.getItemCode(), v.getBarCode(), v.getItemName(),v.getImei().isEmpty() ? v.getInternalNo() : v.getImei());

           });
        return aDataSource;
      }


}
