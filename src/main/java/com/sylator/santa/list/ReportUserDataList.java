/*
 * Loads ReportUser rows, each a name and an email, into the inherited list. The fixed selectAll
 * reads the whole table ordered by email. The other two run a caller's query, one through a
 * DataAccess the caller supplies and one through the list's own. All three clear the list first
 * and close the connection they used. select runs a paged LIKE search joined with or and ordered
 * by email, where a forward move appends a page and a backward move clears the list and reloads an
 * earlier page; SQL errors are logged and not rethrown.
 */
package com.sylator.santa.list;

import com.sylator.santa.ReportUser;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportUserDataList extends DataList<ReportUser> {

    /**
     * The given DataAccess goes to a new ReportUser kept in t.
     */
    public ReportUserDataList(DataAccess da) {
        t = new ReportUser(da);
    }

    public ReportUserDataList() {
    }

    /**
     * Left empty, so calling it loads nothing.
     */
    @Override
    public void select() {
    }

    public void selectAll() {
        try {
            String query = "Select * from ReportUser order by email";
            getOriginalList().clear();
            // No caller values are bound; the parameter set comes from getEmptyParameterValues().
            ResultSet rs = getDataAccess().select(query, getDataAccess().getEmptyParameterValues());
            if (null != rs) {
                while (rs.next()) {
                    // Columns are read by label, so their order in the query does not matter.
                    ReportUser reportUser = new ReportUser(rs.getString("name"), rs.getString("email"), getDataAccess());
                    reportUser.vClone = reportUser.clone();
                    getOriginalList().add(reportUser);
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
     * The query runs on da and da is closed, but every ReportUser is bound to getDataAccess().
     */
    public void selectAll(String query, ParameterValue[] param, DataAccess da) {
        try {
            getOriginalList().clear();
            ResultSet rs = da.select(query, param);
            if (null != rs) {
                while (rs.next()) {
                    ReportUser reportUser = new ReportUser(rs.getString("name"), rs.getString("email"), getDataAccess());
                    reportUser.vClone = reportUser.clone();
                    getOriginalList().add(reportUser);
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
        try
        {
            // Clearing before the query means a failure leaves only the rows read so far.
            getOriginalList().clear();
            ResultSet rs = getDataAccess().select(query, param);
            if (null != rs) {
                while (rs.next()) {
                    ReportUser reportUser = new ReportUser(rs.getString("name"), rs.getString("email"), getDataAccess());
                    reportUser.vClone = reportUser.clone();
                    getOriginalList().add(reportUser);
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
        // A reset goes to 0. Going back from currentPage 4, set after page 3 was loaded, gives 2,
        // and from 1 it gives 0, the floor.
        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
      
        String query = "Select * From ReportUser Where ";
        // Each column name is written into the SQL while its value binds to a ? placeholder; a row
        // matches if any test matches.
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Three characters cut off the last "or "; with the columns name and email the clause ends
        // "email like ? " ahead of "order by".
        query = query.substring(0, query.length() - 3);
        // Pages hold 50 rows ordered by email; Offset is 50 times currentPage.
        query += "order by email ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (null != rs) {
                // Clearing waits for a non-null result, so a null result leaves the list
                // untouched.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                      ReportUser reportUser = new ReportUser(rs.getString("name"), rs.getString("email"), getDataAccess());
                    reportUser.vClone = reportUser.clone();
                    // Going forward nothing is cleared, so each page is appended to the rows
                    // already held.
                    getOriginalList().add(reportUser);

                }
                // Runs only when a result set came back; currentPage then names the next page
                // forward. Moving back loaded the page before the one shown, never below page 0.
                currentPage++;
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // Closed in finally, after success or a logged SQLException.
                dt.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
     
    }

}
