/*
 * Loads purchase-return rows from the database into the inherited list, turning each row into a
 * PurchaseReturn bound to a DataAccess. The two selectAll forms clear the list and fill it with
 * every row a query returns. select builds a LIKE search over the given columns and reads it one
 * page at a time, using the inherited currentPage and pagesize. Paging forward appends each page
 * to what is already held, while paging back clears the list and reloads an earlier page. Every
 * load path closes its connection in finally and logs SQL errors instead of throwing them.
 */
package com.sylator.santa.list;

import com.sylator.santa.PurchaseReturn;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurchaseReturnDataList extends DataList<PurchaseReturn> {

    /**
     * The given DataAccess is handed to a new PurchaseReturn kept in t; rows loaded later are
     * built with getDataAccess().
     */
    public PurchaseReturnDataList(DataAccess dm) {
        t = new PurchaseReturn(dm);
    }

    /**
     * Construction without a DataAccess is refused with UnsupportedOperationException.
     */
    public PurchaseReturnDataList() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void select() {
        // The no-argument select is not available and always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            DataAccess dt = getDataAccess();
            // The list is cleared before the query runs, so after an SQLException it holds only
            // the rows read before the failure, and the caller sees no exception.
            getOriginalList().clear();
            ResultSet rs = dt.select(query, param);
            if (null != rs) {
                while (rs.next()) {
                    // Columns are read by label, so their order in the query does not matter; a
                    // NULL baseEntry reads as 0 and a NULL syncFlag as false, as JDBC getInt and
                    // getBoolean define.
                    PurchaseReturn obj = new PurchaseReturn(rs.getString("code"), rs.getString("sapCode"), rs.getString("supplierCode"), rs.getString("supplierName"), rs.getDate("dateCreated"), rs.getDate("dueDate"), rs.getString("poCode"), rs.getInt("baseEntry"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("parentCode"), getDataAccess());
                    // Each object gets the result of its own clone() in vClone before it joins the
                    // list.
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(PurchaseReturnDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // This runs whether or not the query succeeded, so the connection is closed after
                // an error too.
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(PurchaseReturnDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

/**
 * Loads the whole PurchaseReturn table through the given DataAccess rather than the list's own,
 * and Distinct drops rows that are identical in every column. The objects are still bound to
 * getDataAccess(), and only da is closed afterwards.
 */
public void selectAll(DataAccess da) {
        try {
            getOriginalList().clear();
            ResultSet rs = da.select("Select Distinct * from PurchaseReturn", da.getEmptyParameterValues());
            if (null != rs) {
                while (rs.next()) {
                    PurchaseReturn obj = new PurchaseReturn(rs.getString("code"), rs.getString("sapCode"), rs.getString("supplierCode"), rs.getString("supplierName"), rs.getDate("dateCreated"), rs.getDate("dueDate"), rs.getString("poCode"), rs.getInt("baseEntry"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("parentCode"), getDataAccess());
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(PurchaseReturnDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(PurchaseReturnDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt = getDataAccess();
        // A reset starts from page 0. Going back subtracts two because currentPage already names
        // the page after the one shown: after page 1 was loaded currentPage is 2, so it becomes 0
        // and page 0 is reloaded.
        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select  * From PurchaseReturn Where ";
        // Each search column adds one LIKE test joined with or, so a row matches when any column
        // matches; with columns code and poCode the clause reads "code like ? or poCode like ? or
        // ".
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Dropping the last three characters removes the trailing "or " and keeps the space before
        // "order by"; this relies on the condition holding at least one parameter.
        query = query.substring(0, query.length() - 3);
        // Pages hold 50 rows; Offset is 50 times currentPage, so currentPage 2 gives "Offset
        // 100".
        query += "order by code ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (null != rs) {
                // Clearing waits until a result set exists, so if the query returns null the rows
                // already shown stay in place.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    PurchaseReturn obj = new PurchaseReturn(rs.getString("code"), rs.getString("sapCode"), rs.getString("supplierCode"), rs.getString("supplierName"), rs.getDate("dateCreated"), rs.getDate("dueDate"), rs.getString("poCode"), rs.getInt("baseEntry"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("parentCode"), getDataAccess());
                    obj.vClone = obj.clone();
                    // Going forward nothing is cleared, so each page is appended to the rows
                    // already held.
                    getOriginalList().add(obj);
                }
                // The counter moves only when a result set came back, and then names the next page
                // forward. Moving back loaded the page before the one shown, never below page 0.
                currentPage++;
                rs.close();
            }
        } catch (SQLException ex) {
            // An SQLException while reading skips the currentPage increment, so the next forward
            // call asks for the same offset again.
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dt.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
