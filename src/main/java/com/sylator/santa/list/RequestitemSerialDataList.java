/*
 * Loads RequestitemSerial rows into the inherited original list from six columns per row, keeping
 * a clone of each item as read. Two loaders replace the list with one query's rows, and only the
 * one taking a DataAccess numbers them. The paged search appends pages going forward, replaces the
 * list going back, and tracks its position in currentPage. Each loader closes its connection in a
 * finally block, including after a logged SQLException.
 */
package com.sylator.santa.list;

import com.sylator.santa.RequestitemSerial;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestitemSerialDataList extends DataList<RequestitemSerial>{
 
    public RequestitemSerialDataList(DataAccess da) {
         t=new RequestitemSerial(da);
         
    }
    
    public RequestitemSerialDataList() {
    }
    
  
    
    /**
     * The body is empty, so calling it loads nothing.
     */
    @Override
    public void select() {
    }
    
   
    
    
    /**
     * The query and the final close go through da, while each built item is given getDataAccess();
     * no parameters are bound.
     */
    public void selectAll(String query, DataAccess da) {
        try {
            // Clearing first makes the serial numbers count from 1, and a null result set leaves
            // the list empty.
            getOriginalList().clear();
            ResultSet rs = da.select(query,da.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    RequestitemSerial request = new RequestitemSerial(rs.getString("requestCode"),
                            rs.getString("serial"), 
                            rs.getString("requestItemCode"), 
                            rs.getString("ItemCode"),
                            rs.getBoolean("ISACCEPTED"), 
                            rs.getInt("sysSerial"), 
                            getDataAccess()
                    );
                    
                    // Here the serial is set before the clone and as an int; it counts from 1
                    // because the list was just cleared, so the first row gets 1.
                    request.setSn(getOriginalList().size()+1);
                    request.vClone=request.clone();
                    getOriginalList().add(request);
                }
                rs.close();
            }
            
        } catch (SQLException ex) {
            // The error is logged and not rethrown, and rows read before it remain in the list.
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
      /**
       * Uses the same mapping with bound parameters through getDataAccess(), but items get no
       * serial number here.
       */
      @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            getOriginalList().clear();
            ResultSet rs =getDataAccess().select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    RequestitemSerial request = new RequestitemSerial(rs.getString("requestCode"),
                            rs.getString("serial"), 
                            rs.getString("requestItemCode"), 
                            rs.getString("ItemCode"),
                            rs.getBoolean("ISACCEPTED"), 
                            rs.getInt("sysSerial"),
                            getDataAccess());
                    request.vClone=request.clone();
                    getOriginalList().add(request);
                }
                rs.close();
                
            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    
    
     /**
      * Paged search that appends up to 50 rows ordered by requestItemCode, or replaces the list
      * going back. Clause building and page stepping match RequestItemDataList.select.
      */
     @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt=getDataAccess();
        // reset does not clear the list, so a forward call after it appends page 0 to the rows
        // already held.
        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            // Going back from currentPage 3 sets it to 1, so the fetch reads page 1 and the step
            // below leaves 2.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select * From RequestitemSerial Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query = query + pv.getParameterName() + " like ? or ";
        }
        // Drops the trailing "or "; the parameter list must not be empty, or the cut reaches into
        // the Where keyword.
        query = query.substring(0, query.length() - 3);
        // pages of 50 rows
        query = query + "order by requestItemCode ASC Limit " + pagesize + " Offset " + pagesize * currentPage;

        // Values are bound in the order ConvertoparameterValuesArray returns, which is expected to
        // match the ? markers built above.
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                if (!forward) {
                    // Only a non-null backward result clears the list, so forward paging keeps all
                    // earlier pages.
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    RequestitemSerial request = new RequestitemSerial(rs.getString("requestCode"),
                            rs.getString("serial"), rs.getString("requestItemCode"), rs.getString("ItemCode"),
                            rs.getBoolean("ISACCEPTED"), rs.getInt("sysSerial"),
                            getDataAccess());
                    request.vClone=request.clone();
                    getOriginalList().add(request);
                }
                // The page advances after the rows are read and then names the next page forward;
                // backward loaded the page before the one shown, never below 0.
                currentPage = currentPage + 1;
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // Closes through dt, the same access object that ran the query.
                dt.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
