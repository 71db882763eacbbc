/*
 * Reads rows of the PRODUCTSERIAL table into ProductSerial objects held in this list, and can also
 * empty that table. Each loader builds one object per row from itemCode, serial, quantity,
 * sysSerial, status and whscode, stores a clone of it in vClone, and closes the connection in
 * finally, logging any SQLException. The paged select keeps currentPage between calls, so a search
 * starts with reset and then moves forward or back. deleteAll is static and works only on the
 * database, not on any list.
 */
package com.sylator.santa.list;

import com.sylator.santa.ProductSerial;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProductSerialDataList extends DataList<ProductSerial>
{

    public ProductSerialDataList(DataAccess da)
    {
        t = new ProductSerial(da);
    }

    public ProductSerialDataList()
    {

    }

    @Override
    public void select()
    {

    }

    /**
     * Runs query with no parameters through da, but binds each row to getDataAccess(). The list is
     * cleared first. A null result leaves it empty; the connection is closed either way.
     */
    public void selectAll(String query, DataAccess da)
    {
        try
        {
            getOriginalList().clear();
            ResultSet rs = da.select(query, da.getEmptyParameterValues());
            if (rs != null)
            {
                while (rs.next())
                {
                    // quantity and sysSerial are read with getInt, so a NULL in either arrives as
                    // 0. The clone is taken right after construction, with nothing else loaded.
                    ProductSerial sis = new ProductSerial(rs.getString("itemCode"),
                            rs.getString("serial"), rs.getInt("quantity"), rs.getInt("sysSerial"), rs.getString("status"), rs.getString("whscode"), getDataAccess());
                    sis.vClone = sis.clone();
                    getOriginalList().add(sis);
                }
                rs.close();
            }
        } catch (SQLException ex)
        {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                da.closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void selectAll(String query, ParameterValue[] param)
    {
        try
        {
            getOriginalList().clear();
            // Unlike the overload that takes a DataAccess, this one uses getDataAccess() for both
            // the query and the close, and binds param as given.
            ResultSet rs = getDataAccess().select(query, param);
            if (rs != null)
            {
                while (rs.next())
                {
                    ProductSerial sis = new ProductSerial(rs.getString("itemCode"),
                            rs.getString("serial"), rs.getInt("quantity"), rs.getInt("sysSerial"), rs.getString("status"), rs.getString("whscode"), getDataAccess());
                    sis.vClone = sis.clone();
                    getOriginalList().add(sis);
                }
                rs.close();
            }
        } catch (SQLException ex)
        {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                getDataAccess().closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Appends to the list going forward and clears it going back. At least one search parameter
     * is needed, because the trim removes the trailing "or ". A page is at most 50 rows, and
     * moving back, before the query, stops at page 0.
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
            // With currentPage 4 after pages 0 to 3, going back loads page 2 and leaves the
            // counter at 3. From 1 it reloads page 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select  * From PRODUCTSERIAL Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues())
        {
            query += pv.getParameterName() + " like ? or ";
        }
        // For itemCode and serial the text ends in "serial like ? or ", and the cut leaves "serial
        // like ? " so "order" follows after a space.
        query = query.substring(0, query.length() - 3);
        // Rows are ordered by itemCode, so the offset pagesize times currentPage moves through one
        // stable order. With a page size of 20, page 3 starts at row 60.
        query += "order by itemCode ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try
        {
            if (rs != null)
            {
                // Clearing waits for a result set, so a null result leaves the current rows in
                // place.
                if (!forward)
                {
                    getOriginalList().clear();
                }
                while (rs.next())
                {
                    ProductSerial sis = new ProductSerial(rs.getString("itemCode"),
                            rs.getString("serial"), rs.getInt("quantity"), rs.getInt("sysSerial"), rs.getString("status"), rs.getString("whscode"), getDataAccess());
                    sis.vClone = sis.clone();
                    getOriginalList().add(sis);
                }
                // After a forward load the counter names the next page to fetch.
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

    /**
     * Deletes every row of PRODUCTSERIAL with no condition. Any exception from performDbOperation
     * reaches the caller as thrown.
     */
    public static void deleteAll(DataAccess da) throws Exception
    {
        try
        {
            da.performDbOperation("Delete From PRODUCTSERIAL", da.getEmptyParameterValues());
        } catch (Exception e)
        {
            throw e;
        }

    }

}
