/*
 * Reads purchase delivery notes from the PurchaseDeliveryNote table into this list. Each loader
 * builds one PurchaseDeliveryNote per row from the same eleven columns, stores a clone in vClone
 * and closes the connection in finally, logging an SQLException instead of throwing it. selectAll
 * can take a caller's query and parameters or read the whole table with duplicates removed. The
 * paged select runs a LIKE search across the given fields and keeps currentPage between calls, so
 * it is started with reset and then moved forward or back.
 */
package com.sylator.santa.list;

import com.sylator.santa.PurchaseDeliveryNote;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurchaseDeliveryNoteDataList extends DataList<PurchaseDeliveryNote>
{

    public PurchaseDeliveryNoteDataList(DataAccess dm)
    {
        t = new PurchaseDeliveryNote(dm);
    }

    public PurchaseDeliveryNoteDataList()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void select()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The list is cleared first. When select returns null, the list stays empty; the connection
     * is closed either way. An SQLException is logged and not rethrown, which leaves any
     * rows already read.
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
                    // baseEntry comes from getInt and syncFlag from getBoolean, so NULLs there
                    // arrive as 0 and false, while a NULL dateCreated or dueDate arrives as null.
                    // A column missing from the query raises SQLException and stops the loop.
                    PurchaseDeliveryNote obj = new PurchaseDeliveryNote(rs.getString("code"),
                            rs.getString("sapCode"), rs.getString("supplierCode"), rs.getString("supplierName"), rs.getDate("dateCreated"), rs.getDate("dueDate"), rs.getString("poCode"), rs.getInt("baseEntry"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("parentCode"), getDataAccess());
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                rs.close();
            }
        } catch (SQLException ex)
        {
            Logger.getLogger(PurchaseDeliveryNoteDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                getDataAccess().closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(PurchaseDeliveryNoteDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void selectAll(DataAccess da)
    {
        try
        {

            getOriginalList().clear();
            // DISTINCT folds identical rows into one, and with no ORDER BY the row order is the
            // database's. The query and the close use da, while each note is built on
            // getDataAccess().
            ResultSet rs = da.select("Select Distinct * from PurchaseDeliveryNote", da.getEmptyParameterValues());
            if (rs != null)
            {
                while (rs.next())
                {
                    PurchaseDeliveryNote obj = new PurchaseDeliveryNote(rs.getString("code"),
                            rs.getString("sapCode"), rs.getString("supplierCode"), rs.getString("supplierName"), rs.getDate("dateCreated"), rs.getDate("dueDate"), rs.getString("poCode"), rs.getInt("baseEntry"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("parentCode"), getDataAccess());
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                rs.close();
            }
        } catch (SQLException ex)
        {
            Logger.getLogger(PurchaseDeliveryNoteDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                da.closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(PurchaseDeliveryNoteDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Rows are appended going forward; going back clears the list first. The trim assumes at
     * least one search parameter, so that a trailing "or " exists to remove. A page is at most 50
     * rows.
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
            // If pages 0 to 2 were loaded, currentPage is 3. Going back sets it to 1, so page 1
            // loads and the counter ends at 2; from 0 or 1 it reloads page 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select * From PurchaseDeliveryNote Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues())
        {
            query += pv.getParameterName() + " like ? or ";
        }
        // For code and supplierName the text ends in "supplierName like ? or ". Dropping three
        // characters removes "or " and keeps the space that comes before "order".
        query = query.substring(0, query.length() - 3);
        // Paging follows code ascending. The offset is pagesize times currentPage, so with 20 per
        // page, currentPage 1 skips the first 20 rows. Only the search values are bound; the limit
        // and offset are written into the text.
        query += "order by code ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try
        {
            if (rs != null)
            {
                if (!forward)
                {
                    // The list is cleared only once a result set exists, so a null result keeps
                    // the rows it already had.
                    getOriginalList().clear();
                }
                while (rs.next())
                {
                    PurchaseDeliveryNote obj = new PurchaseDeliveryNote(rs.getString("code"),
                            rs.getString("sapCode"), rs.getString("supplierCode"), rs.getString("supplierName"), rs.getDate("dateCreated"), rs.getDate("dueDate"), rs.getString("poCode"), rs.getInt("baseEntry"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("parentCode"), getDataAccess());
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                // The page moves only after a result set came back, and then names the next page
                // forward. Moving back loaded the page before the one shown, never below 0.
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
