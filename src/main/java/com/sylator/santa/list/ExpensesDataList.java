/*
 * Loads Expenses rows from the database into the inherited original list. Each row becomes an
 * Expenses object bound to this list's DataAccess, with a clone stored in vClone. selectAll
 * replaces the list with the rows of a caller's query. The paged select builds a like-search over
 * the condition's columns and moves the inherited currentPage counter as it reads. Both loaders
 * close the connection in finally and log any SQLException rather than throwing it, so callers see
 * only what loaded before an error.
 */
package com.sylator.santa.list;

import com.sylator.santa.Expenses;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExpensesDataList extends DataList<Expenses> {

    /**
     * Public, and left unset by the no-arg constructor; both loaders call it directly, so it must
     * be assigned before either runs.
     */
    public DataAccess dataAccess;

    public ExpensesDataList() {

    }

    public ExpensesDataList(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            // The list is emptied before the query runs, so a read that fails midway leaves only
            // the rows added before the error.
            getOriginalList().clear();
            ResultSet rs = dataAccess.select(query, param);

            if (rs != null) {
                while (rs.next()) {
                    Expenses ep = new Expenses(rs.getDate("\"date\""), rs.getDouble("amount"), rs.getString("description"), rs.getString("userName"), rs.getString("code"),rs.getString("companyName"),rs.getDouble("balanceBf"), dataAccess);
                    // The copy is taken from the newly built row before that row joins the list.
                    ep.vClone = ep.clone();

                    getOriginalList().add(ep);
                }
                rs.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(ExpensesDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(ExpensesDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {

        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            // Example: after reading page 2 the counter is 3, so going back sets it to 1 and
            // reloads page 1; from 1 or 0 it becomes 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        // SKIP is fetchSize times the page: with fetchSize 25 on page 2 it skips 50 rows, and
        // FIRST returns at most the next 25.
        String query = "SELECT FIRST " + fetchSize + " SKIP " + (fetchSize * currentPage) + " Distinct * FROM Expenses WHERE ";

        for (ParameterValue p : searchCondition.getParametersvalues()) {
            query += p.getParameterName() + " like ? or ";
        }
        // Drops the trailing "or ", so the names code and description give "WHERE code like ? or
        // description like ? " before ORDER BY is added.
        query = query.substring(0, query.length() - 3);
        query += " ORDER BY code ASC";

        // Values bind to the ? marks by position, so they must follow the same order as the names
        // looped above.
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

        try {
            ResultSet rs = dataAccess.select(query, parameterValue);

            if (rs != null) {
                // Clearing waits until a result set is back, while the counter was already moved
                // back above.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    Expenses ep = new Expenses(rs.getDate("\"date\""), rs.getDouble("amount"), rs.getString("description"), rs.getString("userName"), rs.getString("code"),rs.getString("companyName"),rs.getDouble("balanceBf"), dataAccess);
                    ep.vClone = ep.clone();

                    // Going forward, paged rows are appended; going back cleared the list.
                    getOriginalList().add(ep);
                }
                // The counter moves after the read, so reading page 2 leaves it at 3, the next page
                // forward. Going backward loaded the page before the one shown, never below 0.
                currentPage++;
                rs.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(ExpensesDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(ExpensesDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

}
