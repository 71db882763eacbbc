/*
 * Loads CrossDock records into the inherited list, building one object per row from description,
 * date, user, code, status and syncFlag. Two loaders replace the list's contents, either from a
 * given query or from every distinct CrossDock row. The paged search appends or replaces one page
 * and advances currentPage. Each loader closes the connection of the DataAccess it read from, and
 * items are built with getDataAccess() even when another DataAccess is passed in.
 */
package com.sylator.santa.list;

import com.sylator.santa.CrossDock;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CrossDockDataList extends DataList<CrossDock>{

    public CrossDockDataList(DataAccess dm) {
        t=new CrossDock(dm); 
    }

    public CrossDockDataList() {
        // An instance can only be made with a DataAccess, because this constructor always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void select() {      
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void selectAll(String query, ParameterValue[] param) {
         try {
            DataAccess dt=getDataAccess();
            // Cleared before the query, so a failure leaves the list empty or partly filled; the
            // finally closes the connection either way.
            getOriginalList().clear();
            ResultSet rs=dt.select(query,param);
            if(rs!=null){
                while(rs.next()){
                    CrossDock obj=new CrossDock( rs.getString("description"), rs.getDate("date"), rs.getString("user"), rs.getString("code"), rs.getString("status"),rs.getBoolean("syncFlag"),getDataAccess());
                    obj.vClone=obj.clone();
                    getOriginalList().add(obj);
                }
                 rs.close();
            }
           
            
        } catch (SQLException ex) {
            Logger.getLogger(CrossDockDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(CrossDockDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void selectAll(DataAccess da) {
         try {
            getOriginalList().clear();
            // Distinct drops rows that repeat in every column.
            ResultSet rs=da.select("Select Distinct * from CrossDock",da.getEmptyParameterValues());
            if(rs!=null){
                while(rs.next()){
                    CrossDock obj=new CrossDock( rs.getString("description"), rs.getDate("date"), rs.getString("user"), rs.getString("code"), rs.getString("status"),rs.getBoolean("syncFlag"),getDataAccess());
                    // The clone is taken right after the row is read, before the item joins the
                    // list.
                    obj.vClone=obj.clone();
                    getOriginalList().add(obj);
                }
                 rs.close();
            }
           
            
        } catch (SQLException ex) {
            Logger.getLogger(CrossDockDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(CrossDockDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Fetches one page of 50 CrossDock rows and appends it, or going back replaces the list with
     * it. The offset is 50 times currentPage, so page 1 starts at row 50.
     */
    @Override
    public void select( SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt=getDataAccess();
        if(reset){
            currentPage=0;
        } 
        // Worked case: pages 0 and 1 loaded forward leave currentPage at 2. Back sets it to 0,
        // page 0 replaces the list, and the increment leaves 1, so the next forward loads page 1.
        if(!forward) currentPage=(currentPage>1)?currentPage-2:0;
        String query;
        query = "Select  * From CrossDock Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        query = query.substring(0, query.length() - 3);
        // Rows are ordered by name, and the limit and offset come from the inherited pagesize. The
        // search needs at least one parameter, since the cut removes three characters after the
        // last term.
        query += "order by name ASC Limit "+pagesize+" Offset "+(pagesize*currentPage);
        ParameterValue[] parameterValue=searchCondition.ConvertoparameterValuesArray();
        ResultSet rs=dt.select(query,parameterValue);
        try {
                if(rs!=null){
                    // Back clears the list before adding; forward appends to what is shown.
                    if(!forward) getOriginalList().clear();
                    while(rs.next()){
                            CrossDock obj=new CrossDock( rs.getString("description"), rs.getDate("date"), rs.getString("user"), rs.getString("code"), rs.getString("status"),rs.getBoolean("syncFlag"),getDataAccess());
                            obj.vClone=obj.clone();
                            getOriginalList().add(obj);
                    }
                    // The page changes only after a non-null result, and then names the next page
                    // forward. Going back loaded the page before the one shown, never below 0.
                    currentPage++;
                }
               
                            
                    } catch (SQLException ex) {
                       Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
                    } finally {
                        try {
                            // Cleanup depends on having a result: with a null one, neither close
                            // runs.
                            if(rs!=null){
                                rs.close();
                                dt.closeConnection();
                            }
                        } catch (SQLException ex) {
                            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }  

    }
    
    

    
    
}
