/*
 * Loads Unit rows, each a name and a float quantity, into the inherited original list, and keeps
 * each object's clone() in vclone. SelectAll reads the whole Unit table, selectAll runs a caller's
 * query with parameters, and the paged select appends rows matching a SearchCondition using
 * currentPage and pagesize. All three close the connection in a finally block and log SQL errors
 * rather than throwing them.
 */
package com.sylator.santa.list;

import com.sylator.santa.Unit;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UnitDataList extends DataList<Unit>{
    
    public UnitDataList(DataAccess dm)
    {   
        super();
        t = new Unit(dm);
    }

    public UnitDataList() {
    }
    
    @Override
    public void select() {
        // Always throws; load through SelectAll, selectAll or the paged select.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    /**
     * Replaces the list with every row of the Unit table, in whatever order the database returns
     * them.
     */
    public void SelectAll() {
        
        try {
             getOriginalList().clear();
             ResultSet rs = getDataAccess().select("Select * from Unit",getDataAccess().getEmptyParameterValues());
             if (rs != null) {
                 while (rs.next()) {
                     // quantity is read with getFloat, so a null column reads as 0.
                     Unit unit = new Unit(rs.getString("name"),rs.getFloat("quantity"), getDataAccess());
                unit.vclone = unit.clone();
                this.getOriginalList().add(unit);
                }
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
    @Override
    public void selectAll(String query, ParameterValue[] param) {
        
         // Clearing happens before the try, so the list is empty even if the query throws.
         this.getOriginalList().clear();
         try {
             ResultSet rs = getDataAccess().select(query, param);
             if (rs != null) {
            while(rs.next())
            {
                Unit unit = new Unit(rs.getString("name"),rs.getFloat("quantity"), getDataAccess());
                unit.vclone = unit.clone();
                this.getOriginalList().add(unit);
            }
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
    /**
     * Appends one page of up to 50 matching rows, ordered by name; going back clears the list
     * first. reset returns to page 0.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt=getDataAccess();
        // Reset is applied before the backward step, so both together still load page 0.
        if(reset)
            currentPage=0;
        // Example: currentPage 3 becomes 1, while currentPage 0 or 1 becomes 0 and reloads the
        // first page.
        if(!forward)
            currentPage=(currentPage>1?currentPage-2:0);
        String query = "Select * From Unit Where ";
        for(ParameterValue pv : searchCondition.getParametersvalues()){
            // One 'column like ?' per parameter, joined by or; at least one parameter is needed.
            query+=pv.getParameterName()+" like ? or ";
        }
        // Drops the final 'or ' but keeps its space, which the order by clause relies on.
        query=query.substring(0, query.length()-3);
        // pages of 50 rows; the offset is counted in rows
        query=query+"order by name ASC Limit "+pagesize+" Offset "+(pagesize*currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if(rs!=null){
                // Only stepping back replaces the rows; forward calls, with or without reset,
                // append.
                if(!forward)
                    getOriginalList().clear();
                while(rs.next())
                {
                // Units here get dt, the DataAccess that ran the query.
                Unit unit = new Unit(rs.getString("name"),rs.getFloat("quantity"), dt);
                unit.vclone=unit.clone();
                this.getOriginalList().add(unit);
                }
                // This readies the next offset going forward (page 1 gives offset 50). Backward
                // loaded the page before the one shown, never below 0.
                currentPage++;
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // Runs on every path, so the connection is released even when the query returned a
                // null result set.
                dt.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
