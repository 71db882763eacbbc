/*
 * Loads Income rows into the inherited original list, reading date, amount, description, user
 * name, code, company name and balance brought forward for each. Each object is bound to this
 * list's DataAccess and given a clone in vClone. selectAll replaces the list with the rows of a
 * caller's query. The paged select runs a like-search ordered by code and keeps currentPage
 * pointing past the page it read. SQL errors are logged, not thrown, and the connection is closed
 * in finally.
 */
package com.sylator.santa.list;

import com.sylator.santa.Income;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IncomeDataList extends DataList<Income> {

    public DataAccess dataAccess;

    public IncomeDataList() {

    }

    /**
     * Also sets the inherited t to an Income on the same DataAccess; the no-arg constructor leaves
     * both dataAccess and t unset.
     */
    public IncomeDataList(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
        t = new Income(dataAccess);

    }

    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            // Emptied before the query runs, so a failed read leaves only the rows added before
            // the error.
            getOriginalList().clear();
            ResultSet rs = dataAccess.select(query, param);

            if (rs != null) {
                while (rs.next()) {
                    Income ep = new Income(rs.getDate("date"), rs.getDouble("amount"), rs.getString("description"), rs.getString("userName"), rs.getString("code"),rs.getString("companyName"),rs.getDouble("balanceBf"), dataAccess);
                    ep.vClone = ep.clone();

                    getOriginalList().add(ep);
                }
                rs.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {

        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            // Example: after page 2 was read the counter is 3, so going back makes it 1 and page 1
            // is reloaded; 1 or 0 becomes 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        // With fetchSize 10 and page 3, SKIP passes over 30 rows and FIRST returns at most the
        // next 10.
        String query = "SELECT FIRST " + fetchSize + " SKIP " + (fetchSize * currentPage) + " Distinct * FROM INCOME WHERE ";

        for (ParameterValue p : searchCondition.getParametersvalues()) {
            query += p.getParameterName() + " like ? or ";
        }

        // Removes the last three characters, the "or " after the final condition, leaving a space
        // before ORDER BY.
        query = query.substring(0, query.length() - 3);
        query += " ORDER BY CODE ASC";

        // The array binds to the ? marks by position, so its order must match the names looped
        // above.
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

        try {
            ResultSet rs = dataAccess.select(query, parameterValue);

            if (rs != null) {
                // Only a backward read clears the list, and only once a result set has come back.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    Income ep = new Income(rs.getDate("date"), rs.getDouble("amount"), rs.getString("description"), rs.getString("userName"), rs.getString("code"),rs.getString("companyName"),rs.getDouble("balanceBf"), dataAccess);
                    ep.vClone = ep.clone();

                    // Going forward, rows from each page are added to the list already held.
                    getOriginalList().add(ep);
                }
                // The page counter moves only when a result set came back, and then names the next
                // page forward. Back loaded the page before the one shown, never below 0.
                currentPage++;
                // The result set is closed after every row is read; the connection in finally.
                rs.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(IncomeDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(IncomeDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

}
