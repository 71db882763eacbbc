/*
 * Reads SyncSetting rows, each holding endpoints, a sync interval and several last-read or
 * last-sync timestamps, either into the inherited original list or into a single object. Two
 * selectAll overloads replace the list from a query: one through a given DataAccess with no
 * parameters, the other through getDataAccess() with parameters. The paged select appends matches
 * using currentPage and pagesize, and the static getSyncSetting returns one SyncSetting read from
 * the whole table. These loaders log SQL errors and close the connection in finally. A static
 * autocomplete helper searches the "User" table by name fields and returns SearchClass entries.
 */
package com.sylator.santa.list;

import com.sylator.santa.SearchClass;
import com.sylator.santa.SyncSetting;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncSettingDataList extends DataList<SyncSetting>{
    
   public DataAccess dataAccess;
    public SyncSettingDataList(DataAccess da)
    {   
        dataAccess=da;
        t = new SyncSetting(da);
    }

    public SyncSettingDataList() {
    }
    
    /**
     * Does nothing, where the other lists throw; callers get no rows and no error.
     */
    @Override
    public void select() {
    }
    
    /**
     * Replaces the list with the rows of a query run through da; each SyncSetting still receives
     * getDataAccess(), while da is the connection closed at the end.
     */
    public void selectAll(String query,DataAccess da) {
        
         try {
             
             getOriginalList().clear();
             ResultSet rs = da.select(query,da.getEmptyParameterValues());
            if(rs!=null){
                while(rs.next())
                {
                SyncSetting syncSetting = new SyncSetting(rs.getString("ERPENDPOINT"),
                    rs.getString("endPoint"),rs.getInt("syncInterval"),rs.getTimestamp("custDateLastSync") ,
                    rs.getTimestamp("custDateLastRead"),rs.getTimestamp("saleDateLastSync"),rs.getTimestamp("prodDateLastRead"),
                    rs.getTimestamp("transferLastDateRead"),
                    getDataAccess());
               // vClone is taken right after the row is read.
               syncSetting.vClone = syncSetting.clone();
                getOriginalList().add(syncSetting);
                
                }
            rs.close();
            }
          
        } catch (SQLException ex) {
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
     * Returns the SyncSetting built from the last row of the table, or null when there are no
     * rows, the result set is null, or the read fails.
     */
    public static SyncSetting getSyncSetting(DataAccess da)
    {
    SyncSetting syncSetting = null;
        try {
            String query = "Select * From SyncSetting";
            ResultSet rs = da.select(query,da.getEmptyParameterValues());
            if (rs != null) {
                // Each row overwrites syncSetting, so with several rows only the last one
                // survives.
                while (rs.next()) 
                {
                    syncSetting = new SyncSetting(rs.getString("ERPENDPOINT"),
                            rs.getString("endPoint"),rs.getInt("syncInterval"),
                            rs.getTimestamp("custDateLastSync"),
                            rs.getTimestamp("custDateLastRead"),rs.getTimestamp("saleDateLastSync"),rs.getTimestamp("prodDateLastRead"),
                            rs.getTimestamp("transferLastDateRead"),
                            da);
                   syncSetting.vClone = syncSetting.clone();
                }
            rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // Closes before the return, so the caller gets the object after da's connection
                // has been released.
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return syncSetting;
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        
         try {
             // Replaces rather than appends: the list is cleared before the query runs.
             getOriginalList().clear();
             ResultSet rs = getDataAccess().select(query,param);
            if(rs!=null){
                while(rs.next())
                {
                SyncSetting syncSetting = new SyncSetting(rs.getString("ERPENDPOINT"),
                    rs.getString("endPoint"),rs.getInt("syncInterval"),rs.getTimestamp("custDateLastSync") ,
                    rs.getTimestamp("custDateLastRead"),rs.getTimestamp("saleDateLastSync"),rs.getTimestamp("prodDateLastRead"),
                    rs.getTimestamp("transferLastDateRead"),
                    getDataAccess());
               syncSetting.vClone = syncSetting.clone();
                getOriginalList().add(syncSetting);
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
     * Pages through the SyncSetting table 50 rows at a time, ordered by endPoint, appending
     * matches, or replacing the list going back. Each row is read into a SyncSetting.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt=getDataAccess();
        // Reset is applied first, so reset with forward false stays on page 0.
        if(reset)
            currentPage=0;
        // Example: currentPage 1 (page 0 shown) becomes 0, so page 0 is reloaded and the list
        // replaced; currentPage 3 becomes 1.
        if(!forward)
            currentPage=(currentPage>1?currentPage-2:0);
        // Distinct drops exact duplicate rows before limit and offset apply.
        String query = "Select Distinct * From SyncSetting Where ";
        for(ParameterValue pv : searchCondition.getParametersvalues()){
            // Needs at least one parameter; each becomes 'column like ?' joined by or.
            query+=pv.getParameterName()+" like ? or ";
        }
        query=query.substring(0, query.length()-3);
        // The cut left a trailing space that separates the condition from order by. The offset is
        // pagesize*currentPage, so currentPage 2 gives an offset of 2*pagesize.
        query=query+"order by endPoint ASC Limit "+pagesize+" Offset "+(pagesize*currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if(rs!=null){
                // Forward calls add to the current rows, so repeated forward calls build one
                // growing list.
                if(!forward)
                    getOriginalList().clear();
                while(rs.next()) {
                 
                SyncSetting syncSetting = new SyncSetting(rs.getString("ERPENDPOINT"),
                    rs.getString("endPoint"),rs.getInt("syncInterval"),rs.getTimestamp("custDateLastSync") ,
                    rs.getTimestamp("custDateLastRead"),rs.getTimestamp("saleDateLastSync"),rs.getTimestamp("prodDateLastRead"),
                    rs.getTimestamp("transferLastDateRead"),
                    getDataAccess());
               syncSetting.vClone = syncSetting.clone();
                getOriginalList().add(syncSetting);
                }
                // This readies the next skip going forward (page 1 gives 50 rows skipped). Backward
                // loaded the page before the one shown, never below 0.
                currentPage++;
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
     * Searches the "User" table for rows where firstName, lastName, roleDescription or userName
     * contains searchString, ordered by firstName and with no paging.
     */
    public static ArrayList<SearchClass> selectAutoComplete(String searchString, DataAccess dt) throws SQLException {
        ArrayList<SearchClass> result = new ArrayList<>();
        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        
        // The % on both sides turns each like into a contains test; for example, searchString
        // 'ann' binds '%ann%'. A % or _ inside searchString also acts as a wildcard.
        tempParamValue.add(new ParameterValue("firstName", JDBCType.VARCHAR, "%"+searchString+"%"));
        tempParamValue.add(new ParameterValue("lastName",JDBCType.VARCHAR,"%"+searchString+"%"));
        tempParamValue.add(new ParameterValue("roleDescription", JDBCType.VARCHAR,"%"+searchString+"%"));
        tempParamValue.add(new ParameterValue("userName",JDBCType.VARCHAR,"%"+searchString+"%"));
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        // The table name is double-quoted so the word User is read as a table name.
        String query = "Select Distinct * From \"User\" Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Removes the trailing 'or ' left by the loop, which needs the four parameters added
        // above.
        query = query.substring(0, query.length() - 3);
        query = query + "order by firstName ASC";
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);

        if (rs != null) {
            try {
                while (rs.next()) {
                    // Each entry pairs userName with a label made of firstName, a space, lastName,
                    // then userName in square brackets; a null name column shows as the word null.
                    result.add(new SearchClass( rs.getString("userName"), rs.getString("firstName")+" "+rs.getString("lastName")+
                            "["+
                            rs.getString("userName")+"]"));
                }
                rs.close();
                // Closing happens inside the null check, so it runs only when select returned a
                // result set.
                dt.closeConnection();
            } catch (Exception ex) {
                // Closing again inside the catch can itself throw SQLException, which is why the
                // method declares it.
                if (rs != null) {
                    rs.close();
                    dt.closeConnection();
                }
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }
}
