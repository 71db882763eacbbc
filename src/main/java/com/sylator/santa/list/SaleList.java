/*
 * Loads Sale rows from the database into the inherited original list. Every loader turns a row
 * into a Sale with the same column mapping, a defaulted hdInvoiceNo, images read from
 * comma-separated file paths, and a snapshot stored in vClone. selectAll loads the results of one
 * query, selectAllFull also attaches each sale's items and account detail resolvers, and select
 * pages through LIKE searches using the inherited currentPage and pagesize. Static helpers return
 * the highest invoice number, an integer "found" column from a query the caller supplies, and
 * autocomplete entries. Errors are logged instead of thrown, except where selectAutoComplete
 * declares SQLException.
 */
package com.sylator.santa.list;

import com.sylator.santa.Sale;
import com.sylator.santa.SalesMode;
import com.sylator.santa.SearchClass;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.io.File;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * The loaders read the Sale columns by name, so a query must return every column the constructor
 * call reads; a missing column makes getString or getInt throw SQLException for that row.
 */
public class SaleList extends DataList<Sale> {

    public DataAccess dataAccess;

    /**
     * Stores dt in the public field and gives the inherited t a Sale bound to the same DataAccess.
     */
    public SaleList(DataAccess dt) {

        dataAccess = dt;
        t = new Sale(dt);
    }

    /**
     * Leaves dataAccess and t unset.
     */
    public SaleList() {
    }

    /**
     * Does nothing; sales are loaded only by the overloads that take a query or a SearchCondition.
     */
    @Override
    public void select() {

    }

    /**
     * Replaces the list with the rows of query run with param. An exception on any row ends the
     * loop and is logged, and the sales already added stay in the list.
     */
    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            DataAccess dt = getDataAccess();

            getOriginalList().clear();
            ResultSet rslt = dt.select(query, param);
            if (rslt != null) {

                while (rslt.next()) {

                    // Columns are passed in the order the Sale constructor expects.
                    // SalesMode.valueOf needs modeType to match a constant name exactly; otherwise
                    // it throws and loading stops.
                    Sale sale = new Sale(rslt.getString("salesRep"), rslt.getTimestamp("transactionDate"), rslt.getTimestamp("DATE"), rslt.getInt("invoiceNumber"), rslt.getDouble("totalAmount"), rslt.getDouble("amountPaid"), rslt.getDouble("discount"), rslt.getDouble("balance"), rslt.getDouble("priceFix"), SalesMode.valueOf(rslt.getString("modeType")), rslt.getString("companyName"), rslt.getString("customerName"), rslt.getString("sellingStaff"), rslt.getBoolean("returnAll"), rslt.getString("accountDetailNo"), rslt.getString("saleId"), rslt.getBoolean("isB2B"), rslt.getBoolean("syncFlag"), rslt.getDouble("shippingFee"), rslt.getString("storeCode"), rslt.getString("syncError"), rslt.getBoolean("isManual"), rslt.getString("saleComment"), rslt.getString("salesChannel"), rslt.getString("locationCode"), rslt.getString("costCenter"), rslt.getString("hdInvoiceNo"), rslt.getString("creditDescription"), rslt.getString("creditToken"), rslt.getString("promoVoucher"), rslt.getDouble("promoVoucherAmt"), rslt.getString("manualSaleStatus"), rslt.getString("customerPhoneNumber"), rslt.getString("customerEmail"), rslt.getString("approvals"), rslt.getString("salesRejectedBy"), rslt.getString("returnApprovals"), rslt.getString("returnedBy"), rslt.getString("actionComment"), rslt.getString("d365CustomerNo"), rslt.getString("saleStatus"), rslt.getString("paymentTerm"), rslt.getString("imageUrl"), rslt.getString("returnRejectedBy"), rslt.getString("returnComment"), rslt.getString("paymentTermDescription"), dt);

                    // A missing or empty hdInvoiceNo falls back to the numeric invoice number as
                    // text, so invoice 1042 gets "1042".
                    if (sale.getHdInvoiceNo() == null || sale.getHdInvoiceNo().isEmpty()) {
                        sale.setHdInvoiceNo(String.valueOf(sale.getInvoiceNumber()));
                    }

                    // imageUrl holds comma-separated file paths. For "a.png,b.png" with only a.png
                    // on disk, img ends up holding one image. Paths are not trimmed, so a space
                    // after a comma becomes part of the next path.
                    if (sale.getImageUrl() != null && !sale.getImageUrl().isEmpty()) {
                        sale.img.clear();
                        String[] paths = sale.getImageUrl().split(",");
                        for (String path : paths) {
                            File file = new File(path);
                            if (file.exists()) {
                                sale.img.add(ImageIO.read(file));
                            }
                        }
                    }

                    // Clone is called after the hdInvoiceNo fallback and image loading, so vClone
                    // is taken from the sale as adjusted above.
                    sale.vClone = sale.Clone();

                    getOriginalList().add(sale);

                }

                // Reached only when every row loads; the connection is closed in finally.
                rslt.close();

            }

        } catch (Exception ex) {
            Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Returns MAX(invoiceNumber) from SALE, or 0 when the result set is null, has no row, or a
     * SQLException is logged. On an empty table MAX yields SQL NULL, which getInt reads as 0. The
     * early returns still pass through finally, so the connection is closed on every path.
     */
    public static int selectLastInvoiceNumber(DataAccess dac) {

        int invoiceNumber = 0;

        try {

            ResultSet rslt = dac.select("SELECT Max(invoiceNumber) as highest FROM  SALE", dac.getEmptyParameterValues());

            if (rslt == null) {
                return 0;
            }

            if (rslt.next()) {

                invoiceNumber = rslt.getInt("highest");
                rslt.close();
            } else {

                rslt.close();
                return 0;

            }

        } catch (SQLException ex) {
            Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dac.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return invoiceNumber;

    }

    /**
     * Runs qry, which must return a column named found, and returns its integer value from the
     * first row. It returns 0 when there is no result set, no row, or a SQLException; finally
     * closes the connection on each path.
     */
    public static int cehckIfTbExist(DataAccess dac, String qry) {

        int found = 0;

        try {

            ResultSet rslt = dac.select(qry, dac.getEmptyParameterValues());

            if (rslt == null) {
                return 0;
            }

            if (rslt.next()) {

                found = rslt.getInt("found");
            } else {

                rslt.close();
                return 0;

            }

        } catch (SQLException ex) {
            Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dac.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return found;

    }

    /**
     * Loads sales the same way as selectAll, then runs two queries per sale by invoice number to
     * attach its sale items and account detail resolvers. The two child lists are created once and
     * reused for every sale.
     */
    public void selectAllFull(String query, ParameterValue[] param) {
        try {
            DataAccess dt = getDataAccess();
            SaleItemList saleItemList = new SaleItemList(dt);
            SaleAccountDetailResolverDataList saleAccountDetailResolverDataList = new SaleAccountDetailResolverDataList(dt);

            getOriginalList().clear();
            ResultSet rslt = dt.select(query, param);
            if (rslt != null) {

                while (rslt.next()) {

                    Sale sale = new Sale(rslt.getString("salesRep"), rslt.getTimestamp("transactionDate"), rslt.getTimestamp("DATE"), rslt.getInt("invoiceNumber"), rslt.getDouble("totalAmount"), rslt.getDouble("amountPaid"), rslt.getDouble("discount"), rslt.getDouble("balance"), rslt.getDouble("priceFix"), SalesMode.valueOf(rslt.getString("modeType")), rslt.getString("companyName"), rslt.getString("customerName"), rslt.getString("sellingStaff"), rslt.getBoolean("returnAll"), rslt.getString("accountDetailNo"), rslt.getString("saleId"), rslt.getBoolean("isB2B"), rslt.getBoolean("syncFlag"), rslt.getDouble("shippingFee"), rslt.getString("storeCode"), rslt.getString("syncError"), rslt.getBoolean("isManual"), rslt.getString("saleComment"), rslt.getString("salesChannel"), rslt.getString("locationCode"), rslt.getString("costCenter"), rslt.getString("hdInvoiceNo"), rslt.getString("creditDescription"), rslt.getString("creditToken"), rslt.getString("promoVoucher"), rslt.getDouble("promoVoucherAmt"), rslt.getString("manualSaleStatus"), rslt.getString("customerPhoneNumber"), rslt.getString("customerEmail"), rslt.getString("approvals"), rslt.getString("salesRejectedBy"), rslt.getString("returnApprovals"), rslt.getString("returnedBy"), rslt.getString("actionComment"), rslt.getString("d365CustomerNo"), rslt.getString("saleStatus"), rslt.getString("paymentTerm"), rslt.getString("imageUrl"), rslt.getString("returnRejectedBy"), rslt.getString("returnComment"), rslt.getString("paymentTermDescription"), dt);

                    if (sale.getHdInvoiceNo() == null || sale.getHdInvoiceNo().isEmpty()) {
                        sale.setHdInvoiceNo(String.valueOf(sale.getInvoiceNumber()));
                    }

                    if (sale.getImageUrl() != null && !sale.getImageUrl().isEmpty()) {
                        sale.img.clear();
                        String[] paths = sale.getImageUrl().split(",");
                        for (String path : paths) {
                            File file = new File(path);
                            if (file.exists()) {
                                sale.img.add(ImageIO.read(file));
                            }
                        }
                    }

                    sale.vClone = sale.Clone();

                    getOriginalList().add(sale);

                }

                // The sales result set is closed before the child queries run on the same
                // DataAccess.
                rslt.close();

                // load the items and account detail resolvers of every sale
                for (Sale sale : getOriginalList()) {

                    // saleinvoicenumber is bound as INTEGER from the sale's invoice number, so
                    // 1042 selects the SaleItem rows of invoice 1042.
                    saleItemList.selectAll("Select * from SaleItem where saleinvoicenumber=?", new ParameterValue[]{new ParameterValue("saleinvoicenumber", JDBCType.INTEGER, sale.getInvoiceNumber())});
                    saleAccountDetailResolverDataList.selectAll("Select * From SaleAccountDetailResolver where invoiceNumber=?", new ParameterValue[]{new ParameterValue("invoiceNumber", JDBCType.INTEGER, sale.getInvoiceNumber())});
                    // Resolvers are added whatever the list size, while items are added only when
                    // at least one was loaded.
                    sale.getSaleAccountDetailResolvers().addAll(saleAccountDetailResolverDataList.getOriginalList());

                    if (saleItemList.getOriginalList().size() > 0) {
                        sale.getSaleItemsList().addAll(saleItemList.getOriginalList());
                    }

                }

            }

        } catch (Exception ex) {
            // Any exception stops the loading and is logged; sales and children attached before it
            // stay.
            Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Pages through sales matching any of the conditions with LIKE, ordered by invoice number.
     * currentPage holds the index of the next page to load. reset sets it to 0, forward loads that
     * page and appends it, and backward clears the list and reloads the page before the one shown.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {

        try {

            DataAccess dt = getDataAccess();

            if (reset) {
                currentPage = 0;
            }
            if (!forward) {
                // Goes to the page before the one shown, never below 0.
                currentPage = currentPage > 1 ? currentPage - 2 : 0;
            }

            // The query takes the form "Select  * From Sale Where invoiceNumber like ? or name
            // like ? order by ...". Each condition adds one placeholder, filled from the array
            // ConvertoparameterValuesArray builds.
            String query = "Select "  + " * From Sale Where ";
            for (ParameterValue pv : searchCondition.getParametersvalues()) {
                query += pv.getParameterName() + " like ? or ";
            }

            // drop the trailing "or "
            query = query.substring(0, query.length() - 3);

            // The trim leaves a space after the last "?", which separates it from "order by". With
            // pagesize 20 and currentPage 2 the clause is Limit 20 Offset 40, the third page.
            query += "order by invoiceNumber ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
            ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

            ResultSet rslt = dt.select(query, parameterValue);
            if (rslt != null) {

                // Forward calls keep earlier pages and append, so the list grows page by page; a
                // backward call shows only the reloaded page.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rslt.next()) {

                    // Only SQLException is caught per row, so such a row is skipped and the loop
                    // continues. Other exceptions, such as an IOException from ImageIO or a bad
                    // modeType, end the load through the outer catch.
                    try {

                        Sale sale = new Sale(rslt.getString("salesRep"), rslt.getTimestamp("transactionDate"), rslt.getTimestamp("DATE"), rslt.getInt("invoiceNumber"), rslt.getDouble("totalAmount"), rslt.getDouble("amountPaid"), rslt.getDouble("discount"), rslt.getDouble("balance"), rslt.getDouble("priceFix"), SalesMode.valueOf(rslt.getString("modeType")), rslt.getString("companyName"), rslt.getString("customerName"), rslt.getString("sellingStaff"), rslt.getBoolean("returnAll"), rslt.getString("accountDetailNo"), rslt.getString("saleId"), rslt.getBoolean("isB2B"), rslt.getBoolean("syncFlag"), rslt.getDouble("shippingFee"), rslt.getString("storeCode"), rslt.getString("syncError"), rslt.getBoolean("isManual"), rslt.getString("saleComment"), rslt.getString("salesChannel"), rslt.getString("locationCode"), rslt.getString("costCenter"), rslt.getString("hdInvoiceNo"), rslt.getString("creditDescription"), rslt.getString("creditToken"), rslt.getString("promoVoucher"), rslt.getDouble("promoVoucherAmt"), rslt.getString("manualSaleStatus"), rslt.getString("customerPhoneNumber"), rslt.getString("customerEmail"), rslt.getString("approvals"), rslt.getString("salesRejectedBy"), rslt.getString("returnApprovals"), rslt.getString("returnedBy"), rslt.getString("actionComment"), rslt.getString("d365CustomerNo"), rslt.getString("saleStatus"), rslt.getString("paymentTerm"), rslt.getString("imageUrl"), rslt.getString("returnRejectedBy"), rslt.getString("returnComment"), rslt.getString("paymentTermDescription"), dt);

                        if (sale.getHdInvoiceNo() == null || sale.getHdInvoiceNo().isEmpty()) {
                            sale.setHdInvoiceNo(String.valueOf(sale.getInvoiceNumber()));
                        }

                        if (sale.getImageUrl() != null && !sale.getImageUrl().isEmpty()) {
                            sale.img.clear();
                            String[] paths = sale.getImageUrl().split(",");
                            for (String path : paths) {
                                File file = new File(path);
                                if (file.exists()) {
                                    sale.img.add(ImageIO.read(file));
                                }
                            }
                        }

                        sale.vClone = sale.Clone();

                        getOriginalList().add(sale);

                    } catch (SQLException ex) {
                        Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

                // Starting from 0, a call either way leaves currentPage at 1, the next page
                // forward. Backward loaded the page before the one shown, never below 0.
                rslt.close();

                // Reached only when the result set was not null and no exception left the loop;
                // otherwise currentPage keeps the value set before the query. Backward from 3 sets
                // 1, loads Offset pagesize, then leaves 2.
                currentPage = currentPage + 1;

            }

        } catch (Exception ex) {
            Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Returns matches for searchString across invoice number, customer name, selling staff and
     * phone number. Sales are inner-joined to Customer on d365CustomerNo = d365Code, so a sale
     * with no matching customer is never returned.
     */
    public static ArrayList<SearchClass> selectAutoComplete(String searchString, DataAccess dt) throws SQLException {
        ArrayList<SearchClass> result = new ArrayList<>();

        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        // Each value is wrapped in % on both sides, so "12" becomes "%12%" and matches anywhere in
        // the column, including inside invoice numbers.
        tempParamValue.add(new ParameterValue("invoiceNumber", JDBCType.VARCHAR, '%' + searchString + '%'));
        tempParamValue.add(new ParameterValue("name", JDBCType.VARCHAR, '%' + searchString + '%'));
        tempParamValue.add(new ParameterValue("sellingStaff", JDBCType.VARCHAR, '%' + searchString + '%'));
        tempParamValue.add(new ParameterValue("PhoneNumber", JDBCType.VARCHAR, '%' + searchString + '%'));

        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);

        String query = "Select " +  " invoiceNumber,name From Sale join Customer on Sale.d365CustomerNo=Customer.d365Code Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }

        // drop the trailing "or "
        query = query.substring(0, query.length() - 3);

        // There is no Limit here, unlike in select, so every match is returned.
        query += "order by invoiceNumber ASC";

        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

        ResultSet rs = dt.select(query, parameterValue);

        if (rs != null) {

            try {
                while (rs.next()) {
                    // For name "Ada" and invoice 1042, the SearchClass gets "1042" and
                    // "Ada[1042]".
                    result.add(new SearchClass(rs.getString("invoiceNumber"), rs.getString("name") + "[" + rs.getString("invoiceNumber") + "]"));
                }
                rs.close();
                // The connection is closed only inside this block, which runs when rs was not
                // null; a null result set returns an empty list.
                dt.closeConnection();

            } catch (Exception ex) {
                // rs.close here can throw SQLException, which the method declares; rows added
                // before the failure stay in result.
                if (rs != null) {
                    rs.close();
                    dt.closeConnection();
                }
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

        return result;
    }

}
