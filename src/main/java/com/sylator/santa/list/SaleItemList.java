/*
 * Loads SaleItem rows from a ResultSet into the inherited original list, building one SaleItem per
 * row and storing a clone of each in its vclone field. selectAll and selectAllMigrate replace the
 * whole list from a caller's query; the migrate variant reads a smaller set of columns. select
 * builds its own paged LIKE search over SaleItem and moves currentPage, so repeated forward calls
 * read successive pages and a backward call steps back. SQL errors are logged and the method
 * returns, keeping whatever rows were already added.
 */
package com.sylator.santa.list;

import com.sylator.santa.SaleItem;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SaleItemList extends DataList<SaleItem> {

    public DataAccess dataAccess;

    /**
     * Keeps dt in the public field and builds the inherited t as a SaleItem bound to the same
     * DataAccess.
     */
    public SaleItemList(DataAccess dt) {
        dataAccess = dt;
        t = new SaleItem(dt);
    }

    /**
     * The no-argument form always throws, so callers must use selectAll or the paged select.
     */
    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Reads only quantity, returnQty, prices, Prorate, ItemCode, saleUnit, invoice number and
     * lineStatus, and never calls setTotalQty. The query must supply these exact column names, or
     * the first row fails and the loop ends.
     */
    public void selectAllMigrate(String query, ParameterValue[] param) {
        try {
            DataAccess dt = getDataAccess();
            // Clearing before the query means a null or failed result leaves an empty list rather
            // than the previous rows.
            getOriginalList().clear();
            ResultSet rslt = dt.select(query, param);

            // A null ResultSet is treated as no rows.
            if (rslt != null) {
                while (rslt.next()) {
                    SaleItem saleItem = new SaleItem(rslt.getFloat("quantity"),
                            rslt.getFloat("returnQty"), rslt.getDouble("sellingPrice"), rslt.getBoolean("Prorate"),
                            rslt.getString("ItemCode"), rslt.getString("saleUnit"),
                            rslt.getInt("saleInvoiceNumber"), rslt.getDouble("priceB2B"), rslt.getString("lineStatus"), dt);
                    // The clone is taken right after construction, so it holds the values as
                    // loaded from the row.
                    saleItem.vclone = saleItem.clone();
                    getOriginalList().add(saleItem);
                }
                rslt.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(SaleItemList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            DataAccess dt = getDataAccess();
            getOriginalList().clear();
            ResultSet rslt = dt.select(query, param);

            if (rslt != null) {
                while (rslt.next()) {
                    SaleItem saleItem = new SaleItem(rslt.getFloat("quantity"),
                            rslt.getFloat("cnsQty"), rslt.getFloat("dspQty"),
                            rslt.getFloat("returnQty"), rslt.getDouble("sellingPrice"), rslt.getBoolean("Prorate"),
                            rslt.getString("ItemCode"), rslt.getString("saleUnit"),
                            rslt.getInt("saleInvoiceNumber"), rslt.getDouble("priceB2B"), rslt.getString("code"),
                            rslt.getString("storeCode"), rslt.getString("itemName"), rslt.getDouble("costPrice"),
                            rslt.getDouble("variablePrice"), rslt.getString("lineStatus"), dt);
                    // setTotalQty runs before the clone is taken, so vclone also carries the
                    // computed total.
                    saleItem.setTotalQty();
                    saleItem.vclone = saleItem.clone();
                    getOriginalList().add(saleItem);
                }
                rslt.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(SaleItemList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        try {
            DataAccess dt = getDataAccess();
            String query;
            if (reset) {
                this.currentPage = 0;
            }
            if (!forward) {
                // Backward subtracts 2 because currentPage already points past the page on screen.
                // At 1, with page 0 shown, it becomes 0 and page 0 is read again.
                currentPage = (currentPage > 1) ? currentPage - 2 : 0;
            }
            query = "Select * From SaleItem Where ";
            for (ParameterValue pv : searchCondition.getParametersvalues()) {

                query = query + pv.getParameterName() + " like ? or ";
            }
            // Each parameter adds "name like ? or ". Cutting the last three characters drops "or "
            // but keeps the space, so names a and b give "Where a like ? or b like ? order by
            // ...".
            query = query.substring(0, query.length() - 3);
            // The page size is fixed at 50, and the Offset value is 50 times currentPage.
            query = query + "order by saleInvoiceNumber,stockItemBarcode ASC Limit " + pagesize + " Offset " + (pagesize * this.currentPage);

            // These values fill the ? placeholders, one for each parameter name joined above.
            ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
            ResultSet rs = dt.select(query, parameterValue);

            if (rs != null) {
                if (!forward) {
                    // A reset with forward true still appends page 0 after whatever rows the list
                    // already holds.
                    this.getOriginalList().clear();
                }
                while (rs.next()) {
                    // A row that fails to read is logged and skipped, and the loop moves on. Rows
                    // are appended going forward; going back cleared the list.
                    try {
                        SaleItem saleItem = new SaleItem(rs.getFloat("quantity"),
                                rs.getFloat("cnsQty"), rs.getFloat("dspQty"),
                                rs.getFloat("returnQty"), rs.getDouble("sellingPrice"), rs.getBoolean("Prorate"),
                                rs.getString("ItemCode"), rs.getString("saleUnit"),
                                rs.getInt("saleInvoiceNumber"), rs.getDouble("priceB2B"), rs.getString("code"),
                                rs.getString("storeCode"), rs.getString("itemName"), rs.getDouble("costPrice"),
                                rs.getDouble("variablePrice"), rs.getString("lineStatus"), dt);
                        saleItem.setTotalQty();
                        saleItem.vclone = saleItem.clone();
                        this.getOriginalList().add(saleItem);
                    } catch (SQLException ex) {
                        Logger.getLogger(SaleItemList.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // currentPage moves after the read, from 0 to 1, the next page forward. Backward
                // loaded the page before the one shown, never below 0: from 3 it reads page 1.
                // The connection is always closed, in finally.
                rs.close();
                currentPage++;

            }

        } catch (SQLException ex) {
            // If reading fails outside the per-row catch, currentPage is not advanced, because the
            // increment follows the loop.
            Logger.getLogger(SaleItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(SaleItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
