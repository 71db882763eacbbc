/*
 * Loads rows of the RequestItemBin table into RequestItemBin objects held in the inherited
 * original list, mapping the code, itemCode, requestCode, quantity and availableQty columns. Each
 * loader clears or extends the list and stores a clone of every new object in its vClone field. It
 * closes the result set after a full read and closes the connection in a finally block. The paged
 * select keeps currentPage and uses the inherited pagesize between calls, so the order of forward,
 * back and reset calls decides which rows load.
 */
package com.sylator.santa.list;

import com.sylator.santa.RequestItemBin;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The DataAccess constructor sets the inherited t to a bin bound to that DataAccess; the
 * no-argument constructor leaves t unset.
 */
public class RequestItemBinDataList extends DataList<RequestItemBin>
{
    public RequestItemBinDataList(DataAccess da)
    {
        t = new RequestItemBin(da);
    }
    
    public RequestItemBinDataList()
    {
    }
    
    /**
     * Does nothing; bins are loaded only through the query-taking methods.
     */
    @Override
    public void select()
    {        
    }
       
    /**
     * Runs a query without parameters on da, refills the list and closes da's connection
     * afterwards, but each bin is built with the list's own getDataAccess() rather than da. A
     * missing column or other SQLException is logged and leaves the rows read so far.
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
                    RequestItemBin request = new RequestItemBin(
                            rs.getString("code"),
                            rs.getString("itemCode"),
                            rs.getString("requestCode"), 
                            rs.getInt("quantity"),
                            rs.getInt("availableQty"),                        
                            getDataAccess());
                    request.vClone = request.clone();
                    getOriginalList().add(request);
                }
                rs.close();
            }
        }
        catch (SQLException ex)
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

    /**
     * Runs the caller's query and parameters on the list's own DataAccess. The query must return
     * all five mapped columns, and quantity and availableQty read as 0 when NULL, as
     * ResultSet.getInt does.
     */
    @Override
    public void selectAll(String query, ParameterValue[] param) 
    {
        try
        {
            getOriginalList().clear();
            ResultSet rs = getDataAccess().select(query, param);
            if (rs != null)
            {
                while (rs.next())
                {
                    RequestItemBin request = new RequestItemBin(
                            rs.getString("code"),
                            rs.getString("itemCode"),
                            rs.getString("requestCode"), 
                            rs.getInt("quantity"),
                            rs.getInt("availableQty"),                        
                            getDataAccess());
                    request.vClone = request.clone();
                    getOriginalList().add(request);
                }
                rs.close();
            }
        }
        catch (SQLException ex)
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
     * Loads up to 50 bins that match any condition with LIKE, ordered by code, appending them
     * to the current list, or replacing it going back. reset sets the counter to 0 first. The
     * counter moves only after a non-null result is read in full, naming the next page forward;
     * going back first loads the page before the one shown, never below 0.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset)
    {
        DataAccess dt = getDataAccess();
        if (reset)
            currentPage = 0;
        // Back steps by 2 because currentPage names the next page: with a pagesize of 20 and
        // currentPage 3, back gives 1, loads Offset 20, and the increment below leaves 2.
        if (!forward)
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        String query = "Select  * From RequestItemBin "
                + "Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues())
            query += pv.getParameterName() + " like ? or ";
        query = query.substring(0, query.length() - 3);
        query += "order by code ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try
        {
            if (rs != null)
            {
                // Clearing waits for a non-null result, so a null one on a back step keeps the
                // rows while the lowered counter stays.
                if (!forward)
                    getOriginalList().clear();
                while (rs.next())
                {                    
                    RequestItemBin request = new RequestItemBin(
                            rs.getString("code"),
                            rs.getString("itemCode"),
                            rs.getString("requestCode"), 
                            rs.getInt("quantity"),
                            rs.getInt("availableQty"),                        
                            getDataAccess());
                    request.vClone = request.clone();
                    getOriginalList().add(request);
                }
                currentPage++;
                rs.close();
            }
        }
        catch (SQLException ex)
        {
            java.util.logging.Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                getDataAccess().closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
