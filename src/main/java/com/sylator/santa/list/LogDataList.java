/*
 * Loads Log entries, each with a message, timestamp, status and payload, into the inherited
 * original list, and gives each entry a clone in vClone. The three selectAll forms differ only in
 * query and DataAccess: a fixed newest-first query, a caller's query run on a given DataAccess,
 * and a caller's query run on getDataAccess(). The paged select searches the quoted Log table with
 * LIMIT and OFFSET and advances currentPage. A static helper searches the User table for
 * autocomplete suggestions. SQL errors are logged, not thrown, except when the helper's own
 * closing calls fail.
 */
package com.sylator.santa.list;

import com.sylator.santa.Log;
import com.sylator.santa.SearchClass;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogDataList extends DataList<Log> {

    /**
     * Only this constructor sets t; the no-arg one leaves it unset.
     */
    public LogDataList(DataAccess da) {
        t = new Log(da);
    }
    
    public LogDataList() {
    }

    @Override
    public void select() {
    }

    public void selectAll() {
        try {
            // dateLog desc puts the newest entries first, while the paged select below sorts
            // oldest first.
            String query = "Select * from Log order by dateLog desc";
            getOriginalList().clear();
            ResultSet rs = getDataAccess().select(query, getDataAccess().getEmptyParameterValues());

            if (rs != null) {
                while (rs.next()) {

                    // getTimestamp keeps the time of day, as in the other loaders.
                    Log eventLog = new Log(rs.getString("msg"), rs.getTimestamp("dateLog"), rs.getString("status"), rs.getString("payLoad"), getDataAccess());
                    eventLog.vClone = eventLog.clone();

                    getOriginalList().add(eventLog);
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
     * Reads and closes through da, but each Log built here is bound to getDataAccess(), not to da.
     */
    public void selectAll(String query, ParameterValue[] param, DataAccess da) {
        try {
            // Emptied before the query, so an error partway through leaves only the entries read
            // so far.
            getOriginalList().clear();
            ResultSet rs = da.select(query, param);

            if (rs != null) {
                while (rs.next()) {

                    Log eventLog = new Log(rs.getString("msg"), rs.getTimestamp("dateLog"), rs.getString("status"),rs.getString("payLoad"), getDataAccess());
                    eventLog.vClone = eventLog.clone();

                    getOriginalList().add(eventLog);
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

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            getOriginalList().clear();
            ResultSet rs = getDataAccess().select(query, param);

            if (rs != null) {
                while (rs.next()) {

                    Log eventLog = new Log(rs.getString("msg"), rs.getTimestamp("dateLog"), rs.getString("status"),rs.getString("payLoad"), getDataAccess());
                    eventLog.vClone = eventLog.clone();

                    getOriginalList().add(eventLog);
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

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt = getDataAccess();
        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            // Example: after page 2 was read the counter is 3, so going back makes it 1; values of
            // 1 or 0 become 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select  * From \"Log\" Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Cutting the trailing "or " keeps a space that the appended clause relies on: msg and
        // status with fetchSize 20 on page 2 give "... msg like ? or status like ? order by
        // dateLog ASC Limit 20 Offset 40".
        query = query.substring(0, query.length() - 3);
        query += "order by dateLog ASC Limit " + this.fetchSize + " Offset " + (this.fetchSize * this.currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        // The query runs before the try, so the finally that closes the connection covers only the
        // reading of rows.
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                // Only a backward read clears the list; going forward, new entries follow those
                // already held.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    Log eventLog = new Log(rs.getString("msg"), rs.getTimestamp("dateLog"), rs.getString("status"),rs.getString("payLoad"), getDataAccess());
                    eventLog.vClone = eventLog.clone();

                    // Going forward, results are appended to what the list already holds.
                    getOriginalList().add(eventLog);
                }
                // Steps only when a result set came back, and then names the page after the one
                // just read.
                currentPage++;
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

    /**
     * Static: it needs no list instance and fills nothing in one, returning a new list of matches
     * from the User table.
     */
    public static ArrayList<SearchClass> selectAutoComplete(String searchString, DataAccess dt) throws SQLException {

        ArrayList<SearchClass> result = new ArrayList<SearchClass>();

        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        // Each term is wrapped in %, so it matches anywhere in the column; a null searchString
        // becomes the text "%null%".
        tempParamValue.add(new ParameterValue("firstName", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("lastName", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("roleDescription", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("userName", JDBCType.VARCHAR, "%" + searchString + "%"));

        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);

        // The four columns are joined with or, so a user matches if any of first name, last name,
        // role description or user name contains the term.
        String query = "Select Distinct * From \"User\" Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        query = query.substring(0, query.length() - 3);
        query += "order by firstName ASC";
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        if (rs != null) {
            try {
                while (rs.next()) {
                    // The label is first and last name followed by the user name in square
                    // brackets; the user name is also passed on its own as the first argument.
                    result.add(new SearchClass(rs.getString("userName"), rs.getString("firstName") + " " + rs.getString("lastName") + "[" + rs.getString("userName") + "]"));
                }
                rs.close();
                dt.closeConnection();
            } catch (Exception ex) {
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
