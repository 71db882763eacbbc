/*
 * Loads Role rows, each built from a company name, a description and a byte array of operations,
 * into the inherited original list. The unpaged loader replaces the list and maps SQL nulls
 * through the DataAccess's getNull. The paged search puts the page limit in the select head and
 * appends or replaces rows according to direction. Both loaders keep a clone of each role and
 * close the connection in finally.
 */
package com.sylator.santa.list;

import com.sylator.santa.Role;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RoleList extends DataList<Role>{
   public RoleList(DataAccess da){
        t=new Role(da);
    }  
    
     public RoleList(){
   } 
    
     /**
      * The body is empty, so nothing is loaded.
      */
     @Override
    public void select() {
        
    }

      @Override
    public void selectAll(String query, ParameterValue[] param) {
                try {
            // The list is replaced, not extended, and a null result set leaves it empty.
            getOriginalList().clear();
            ResultSet rs = getDataAccess().select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    Role role = new Role(
                            rs.getString("companyName") == null ? (String) getDataAccess().getNull("String") : rs.getString("companyName"),
                            rs.getString("description") == null ? (String) getDataAccess().getNull("String") : rs.getString("description"),
                            rs.getBytes("operations") == null ? (byte[]) getDataAccess().getNull("byte[]") : rs.getBytes("operations"),
                            getDataAccess());

                    // Roles keep their copy in vclone, in lower case, unlike the other row types
                    // here.
                    role.vclone = role.clone();
                    getOriginalList().add(role);
                }
                rs.close();
            }
        } catch (SQLException ex) {
            // The error is logged and swallowed, and roles built before the failure stay in the
            // list.
            Logger.getLogger(RoleList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(RoleList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
     /**
      * Paged search of 50 per page, with FIRST/SKIP in the select head before DISTINCT; page 2
      * gives "First 50 Skip 100". Rows are appended going forward and replace the list going
      * back, and null columns pass through unchanged.
      */
     @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
         DataAccess dt=getDataAccess();
        // reset rewinds to page 0 without clearing, so a forward call then appends.
        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            // Going back from currentPage 4 lands on 2, so the query skips 2*pagesize rows and
            // that page replaces the list.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        // The skip is computed after the direction step, so it always matches the page being
        // fetched.
        String query = "Select  First " + pagesize + " Skip " + pagesize * currentPage + " Distinct * From Role Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query = query + pv.getParameterName() + " like ? or ";
        }
        // Removes the last "or "; at least one search parameter is needed, or "Where " gets cut.
        query = query.substring(0, query.length() - 3);
        query = query + "order by description ASC";
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    // Unlike selectAll, nulls are passed to Role unchanged, and the role is bound
                    // to dt.
                    Role role = new Role(rs.getString("companyName"), rs.getString("description"), rs.getBytes("operations"), dt);
                    role.vclone = role.clone();
                    getOriginalList().add(role);
                }
                // The page steps forward after the fetch; backward steps back before it and stops at 0.
                currentPage = currentPage + 1;
                rs.close();
            }
        } catch (SQLException ex) {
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
