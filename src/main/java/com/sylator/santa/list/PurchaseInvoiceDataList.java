/*
 * Reads purchase invoices from the PurchaseInvoice table into this list as PurchaseInvoice
 * objects. Each loader builds one object per row from code, sapCode, supplierCode, supplierName,
 * dateCreated, dueDate, poCode, baseEntry, status, syncFlag and parentCode, stores a clone in
 * vClone and closes the connection in finally. An SQLException is logged, not thrown. selectAll
 * takes either a caller's query and parameters or reads the whole table with duplicates removed,
 * while the paged select keeps currentPage between calls for forward and back moves after a reset.
 */
package com.sylator.santa.list;

import com.sylator.santa.PurchaseInvoice;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurchaseInvoiceDataList extends DataList<PurchaseInvoice>
{

    public PurchaseInvoiceDataList(DataAccess dm)
    {
        t = new PurchaseInvoice(dm);
    }

    public PurchaseInvoiceDataList()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void select()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Clears the list before querying. A null result leaves the list empty; the connection is
     * closed either way. An SQLException is logged and not rethrown, which leaves any rows already read.
     */
    @Override
    public void selectAll(String query, ParameterValue[] param)
    {
        try
        {

            DataAccess dt = getDataAccess();
            getOriginalList().clear();
            ResultSet rs = dt.select(query, param);
            if (rs != null)
            {
                while (rs.next())
                {
                    // A NULL baseEntry is read as 0 and a NULL syncFlag as false, by the JDBC
                    // getters; NULL dates stay null. A missing column throws SQLException, and the
                    // rows built before it stay in the list.
                    PurchaseInvoice obj = new PurchaseInvoice(rs.getString("code"),
                            rs.getString("sapCode"), rs.getString("supplierCode"), rs.getString("supplierName"), rs.getDate("dateCreated"), rs.getDate("dueDate"), rs.getString("poCode"), rs.getInt("baseEntry"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("parentCode"), getDataAccess());
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                rs.close();
            }
        } catch (SQLException ex)
        {
            Logger.getLogger(PurchaseInvoiceDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                getDataAccess().closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(PurchaseInvoiceDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void selectAll(DataAccess da)
    {
        try
        {

            getOriginalList().clear();
            // DISTINCT merges rows that match in every column, and the result has no set order.
            // The query and the close go through da, but each invoice is built on getDataAccess().
            ResultSet rs = da.select("Select Distinct * from PurchaseInvoice", da.getEmptyParameterValues());
            if (rs != null)
            {
                while (rs.next())
                {
                    PurchaseInvoice obj = new PurchaseInvoice(rs.getString("code"),
                            rs.getString("sapCode"), rs.getString("supplierCode"), rs.getString("supplierName"), rs.getDate("dateCreated"), rs.getDate("dueDate"), rs.getString("poCode"), rs.getInt("baseEntry"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("parentCode"), getDataAccess());
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                rs.close();
            }
        } catch (SQLException ex)
        {
            Logger.getLogger(PurchaseInvoiceDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                da.closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(PurchaseInvoiceDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Appends going forward and clears first going back. At least one search parameter must be
     * present for the "or " trim to work. A page is at most 50 rows.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset)
    {
        DataAccess dt = getDataAccess();
        if (reset)
        {
            currentPage = 0;
        }
        if (!forward)
        {
            // Going back from currentPage 2, meaning pages 0 and 1 are shown, gives page 0, and
            // the counter then becomes 1. With currentPage 5 it reloads page 3.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select  * From PurchaseInvoice Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues())
        {
            query += pv.getParameterName() + " like ? or ";
        }
        // If the only field is code, "code like ? or " becomes "code like ? ", which leaves one
        // space before "order".
        query = query.substring(0, query.length() - 3);
        // Ordering by code ascending keeps the pages from overlapping. The offset is pagesize
        // times currentPage, so 20 rows per page with currentPage 3 starts at row 60.
        query += "order by code ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try
        {
            if (rs != null)
            {
                // Back clears the list only after a result set comes back, so a null result keeps
                // what is already loaded.
                if (!forward)
                {
                    getOriginalList().clear();
                }
                while (rs.next())
                {
                    PurchaseInvoice obj = new PurchaseInvoice(rs.getString("code"),
                            rs.getString("sapCode"), rs.getString("supplierCode"), rs.getString("supplierName"), rs.getDate("dateCreated"), rs.getDate("dueDate"), rs.getString("poCode"), rs.getInt("baseEntry"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("parentCode"), getDataAccess());
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                // The page counter changes only when a result set was returned, and then names the
                // next page forward. Back loaded the page before the one shown, never below 0.
                currentPage += 1;
                rs.close();
            }
        } catch (SQLException ex)
        {
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                dt.closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

}
