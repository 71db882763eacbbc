/*
 * Fills the inherited original list with SaleItemSerial objects, one per row of item code, serial,
 * quantity, system serial, status, warehouse code and sale item code, each storing its own clone
 * in vClone. Two selectAll forms replace the list from a caller's query: one runs it on a
 * DataAccess passed in, the other on getDataAccess(), and both close that connection when done.
 * select runs a paged LIKE search over SALEITEMSERIAL and advances currentPage across calls. Its
 * pages pile up going forward, and a backward call reloads an earlier page alone.
 */
package com.sylator.santa.list;

import com.sylator.santa.SaleItemSerial;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SaleItemSerialDataList extends DataList<SaleItemSerial> {

    /**
     * Builds the inherited t from da; the no-argument constructor below assigns nothing.
     */
    public SaleItemSerialDataList(DataAccess da) {
        t = new SaleItemSerial(da);
    }

    public SaleItemSerialDataList() {

    }

    /**
     * Empty override: calling it changes neither the list nor currentPage.
     */
    @Override
    public void select() {
    }

    /**
     * The query runs on da with empty parameters, but each row is built with this list's own
     * getDataAccess(); da's connection is the one closed afterwards.
     */
    public void selectAll(String query, DataAccess da) {
        try {
            getOriginalList().clear();

            // Clearing came first, so if this query yields null or fails, the list ends empty.
            ResultSet rs = da.select(query, da.getEmptyParameterValues());
            SaleItemSerial sis;
            if (rs != null) {
                while (rs.next()) {
                    sis = new SaleItemSerial(rs.getString("itemCode"), rs.getString("serial"),
                            rs.getInt("quantity"), rs.getInt("sysSerial"), rs.getString("status"),
                            rs.getString("whscode"), rs.getString("saleItemCode"), this.getDataAccess());
                    // vClone is taken right after construction, before the item joins the list, so
                    // it matches the row as read.
                    sis.vClone = sis.clone();
                    this.getOriginalList().add(sis);

                }
                rs.close();

            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            // The list is cleared first, and the connection is always closed, in finally.
            getOriginalList().clear();
            // Both the query and the connection closed in finally use getDataAccess(), not a
            // passed-in DataAccess.
            ResultSet rs = this.getDataAccess().select(query, param);
            SaleItemSerial sis;
            if (rs != null) {
                while (rs.next()) {
                    sis = new SaleItemSerial(rs.getString("itemCode"), rs.getString("serial"),
                            rs.getInt("quantity"), rs.getInt("sysSerial"), rs.getString("status"),
                            rs.getString("whscode"), rs.getString("saleItemCode"), this.getDataAccess());
                    sis.vClone = sis.clone();
                    this.getOriginalList().add(sis);

                }
                rs.close();

            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);

        } finally {
            try {
                this.getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt = this.getDataAccess();
        String query;
        if (reset) {
            this.currentPage = 0;
        }
        if (!forward) {
            // From currentPage 2, after pages 0 and 1 were loaded, this gives 0 and page 0 is
            // reloaded. The increment below then sets it to 1.
            currentPage = (currentPage > 1) ? currentPage - 2 : 0;
        }
        // The search parameters are joined with "like ? or ", the trailing "or " is trimmed, and
        // at least one parameter is needed. Rows are ordered by itemCode, 50 per page, with
        // 50 times currentPage as the Offset.
        query = "Select  * From SALEITEMSERIAL Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {

            query = query + pv.getParameterName() + " like ? or ";
        }
        query = query.substring(0, query.length() - 3);
        query = query + "order by itemCode ASC Limit " + pagesize + " Offset " + (pagesize * this.currentPage);

        // These values bind to the ? placeholders in order, one for each name in the loop.
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

        // The query runs before the try, so only reading the rows is guarded, and the finally
        // below runs once reading begins.
        ResultSet rs = dt.select(query, parameterValue);

        SaleItemSerial sis;

        try {
            if (rs != null) {
                if (!forward) {
                    // On a backward call the rebuilt list holds just the one page read.
                    this.getOriginalList().clear();
                }
                while (rs.next()) {

                    sis = new SaleItemSerial(rs.getString("itemCode"), rs.getString("serial"),
                            rs.getInt("quantity"), rs.getInt("sysSerial"), rs.getString("status"),
                            rs.getString("whscode"), rs.getString("saleItemCode"), this.getDataAccess());
                    sis.vClone = sis.clone();
                    // Going forward rows are appended without clearing, so successive pages
                    // accumulate.
                    this.getOriginalList().add(sis);

                }

                // This adds 1 either way; backward subtracted 2 before the query but stops at 0.
                currentPage++;
                rs.close();
            }
        } catch (SQLException ex) {
            // On a read error currentPage is not advanced, because the increment sits after the
            // loop.
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                this.getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

}
