/*
 * Loads RequestItem rows from SQL queries into the inherited original list, one object per row
 * built from the same twelve columns. Three loaders clear the list, run a query, keep a clone of
 * each item and number the items from 1. The paged search instead adds rows to the list or
 * replaces them depending on direction, and it moves the inherited currentPage. Every loader
 * closes the connection in its finally block, so each call ends with it closed whether it read
 * rows or hit an SQLException.
 */
package com.sylator.santa.list;

import com.sylator.santa.RequestItem;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestItemDataList extends DataList<RequestItem> {
     
   public RequestItemDataList(DataAccess da){
       t=new RequestItem(da);
   }
    public RequestItemDataList(){
  }

    /**
     * The body is empty, so calling it loads nothing and leaves the list as it is.
     */
    @Override
    public void select() {
       
    }

     /**
      * Runs the query with no bound parameters through the passed dataAccess, which also closes
      * the connection at the end, while each built item is given getDataAccess(), the list's own
      * access object.
      */
     public void selectAll(String query,DataAccess dataAccess) {
         try {
             // Clearing first means the list holds only this query's rows and the serial numbers
             // below start at 1; if the result set is null the list stays empty.
             getOriginalList().clear();
             ResultSet rs = dataAccess.select(query,dataAccess.getEmptyParameterValues());
             if (rs != null) {
                 while (rs.next()) {
                    RequestItem request = new RequestItem(rs.getString("requestCode"), rs.getInt("quantity"), 
                                                            rs.getInt("releasedQuantity"), rs.getString("reason"), 
                                                            rs.getString("itemCode"), rs.getString("itemName"),
                                                            rs.getInt("toStoreInitQty"), rs.getInt("acceptedQty"), 
                                                            rs.getInt("approvedQty"),rs.getString("code"),
                                                            rs.getString("lineNumber"),
                                                            rs.getFloat("netWeight"),getDataAccess());
                       // The clone is taken before setSn, so it copies the item as built from the
                       // columns, before the serial is assigned.
                       request.vClone=request.clone();
                       // The serial is the 1-based position the item is about to take: the third
                       // row sees size 2 and gets "3".
                       request.setSn(String.valueOf(getOriginalList().size()+1));
                       getOriginalList().add(request);
                 }
                 rs.close();
                
            }
         } catch (SQLException ex) {
             // On an SQLException the error is only logged, not rethrown, and the rows read before
             // the failure stay in the list.
             Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
         } finally {
             try {
                 dataAccess.closeConnection();
             } catch (SQLException ex) {
                 Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
             }
         }
    }
     
           /**
            * Uses the same row mapping as the overload above, but the query runs with the caller's
            * bound parameters through getDataAccess(), and that same object's connection is closed
            * in finally.
            */
           @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            getOriginalList().clear();
             ResultSet rs =getDataAccess().select(query, param);
            if (rs != null) {
                while (rs.next()) {
                   RequestItem request = new RequestItem(rs.getString("requestCode"), rs.getInt("quantity"), 
                                                            rs.getInt("releasedQuantity"), rs.getString("reason"), 
                                                            rs.getString("itemCode"), rs.getString("itemName"),
                                                            rs.getInt("toStoreInitQty"), rs.getInt("acceptedQty"), 
                                                            rs.getInt("approvedQty"),rs.getString("code"),
                                                            rs.getString("lineNumber"),
                                                            rs.getFloat("netWeight"),getDataAccess());
                    request.vClone=request.clone();
                    request.setSn(String.valueOf(getOriginalList().size()+1));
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
               * Has the same effect as selectAll(String, ParameterValue[]): it clears, loads and
               * numbers rows, and unlike the paged select it never touches currentPage.
               */
              public void select(String query, ParameterValue[] param) {
        try {
            getOriginalList().clear();
             ResultSet rs =getDataAccess().select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    RequestItem request = new RequestItem(rs.getString("requestCode"), rs.getInt("quantity"), 
                                                            rs.getInt("releasedQuantity"), rs.getString("reason"), 
                                                            rs.getString("itemCode"), rs.getString("itemName"),
                                                            rs.getInt("toStoreInitQty"), rs.getInt("acceptedQty"), 
                                                            rs.getInt("approvedQty"),rs.getString("code"),
                                                            rs.getString("lineNumber"),
                                                            rs.getFloat("netWeight"),getDataAccess());
                    request.vClone=request.clone();
                    request.setSn(String.valueOf(getOriginalList().size()+1));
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
     * Paged search that appends up to 50 rows going forward and replaces the list going back. It
     * ORs a LIKE test over every parameter in searchCondition.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
DataAccess dt=getDataAccess();
        // reset only rewinds the page and does not clear the list, so a reset forward call appends
        // page 0 after whatever is already loaded.
        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            // After two forward calls currentPage is 2, so going back sets it to 0 and reloads
            // page 0; from 1 or 0 it also lands on 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select  * From RequestItem Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            // Each parameter name goes into the SQL text and its value is later bound to the
            // matching ?; names A and B give "A like ? or B like ? or ".
            query = query + pv.getParameterName() + " like ? or ";
        }
        // Cutting three characters drops the final "or " and leaves a space before "order by";
        // with no parameters the cut reaches into "Where " instead, so at least one parameter is
        // required.
        query = query.substring(0, query.length() - 3);
        // pages of 50 rows
        query = query + "order by requestCode,itemCode ASC Limit " + pagesize + " Offset " + pagesize * currentPage;

        // The values are bound in this array's order, which is expected to follow
        // getParametersvalues so that each ? gets its own name's value.
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                if (!forward) {
                    // The list is cleared only after a non-null backward result, so a query that
                    // returns null keeps the old rows.
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    RequestItem request = new RequestItem(rs.getString("requestCode"), rs.getInt("quantity"), 
                                                            rs.getInt("releasedQuantity"), rs.getString("reason"), 
                                                            rs.getString("itemCode"), rs.getString("itemName"),
                                                            rs.getInt("toStoreInitQty"), rs.getInt("acceptedQty"), 
                                                            rs.getInt("approvedQty"),rs.getString("code"),
                                                            rs.getString("lineNumber"),
                                                            rs.getFloat("netWeight"),getDataAccess());

                    // Unlike the other loaders in this class, no serial number is set here.
                    request.vClone=request.clone();
                    getOriginalList().add(request);
                }
                // The page moves after the fetch, so this call used the old page: page 2 reads
                // Offset 100, then the page becomes 3, the next page forward. Backward loaded the
                // page before the one shown, never below 0. A null result set skips this step.
                currentPage = currentPage + 1;
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

  
   
  
}
