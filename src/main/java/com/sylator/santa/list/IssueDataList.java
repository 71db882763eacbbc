/*
 * Loads Issue rows into the inherited original list, reading balance and quantity as floats and
 * transaction count and sale invoice number as ints. Each object is given a clone in vClone.
 * selectAll replaces the list with the rows of a caller's query. The paged select runs a
 * like-search ordered by transaction count and keeps currentPage pointing at the page after the
 * one read. Errors are logged, not thrown, and the connection is closed in finally.
 */
package com.sylator.santa.list;

import com.sylator.santa.Issue;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IssueDataList extends DataList<Issue> {

    public DataAccess dataAccess;

    public IssueDataList() {
    }

    public IssueDataList(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    /**
     * Does nothing; loading goes through selectAll or the paged select.
     */
    @Override
    public void select() {
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            // Emptied before the query runs, so a failed read keeps only the rows added before the
            // error.
            getOriginalList().clear();
            ResultSet rs = dataAccess.select(query, param);

            if (rs != null) {
                while (rs.next()) {
                    // getFloat and getInt return 0 for SQL NULL, so a missing balance, quantity,
                    // count or invoice number reads as 0.
                    Issue issue = new Issue(rs.getFloat("balance"), rs.getFloat("quantity"), rs.getInt("transactionCount"), rs.getString("comment"), rs.getString("stockItemBarcode"),rs.getInt("saleInvoiceNumber"), dataAccess);
                    issue.vClone = issue.clone();
                    getOriginalList().add(issue);
                }
                rs.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(IssueDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(IssueDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {

        if (reset) {
            currentPage = 0;
        }
        // Pages follow transaction count order. For example, fetchSize 50 on page 1 skips 50 rows
        // and returns rows 51 to 100.
        // Going backward reads the page before the one last read, never below 0.
        int page = forward ? currentPage : Math.max(currentPage - 2, 0);
        // The page is held in a local, so currentPage changes only after a result set is read. A
        // failed or null query leaves it as it was, apart from a reset.
        String query = "SELECT FIRST " + fetchSize + " SKIP " + (fetchSize * page) + " Distinct * FROM ISSUE WHERE ";

        for (ParameterValue p : searchCondition.getParametersvalues()) {
            query += p.getParameterName() + " like ? or ";
        }

        // Cuts the trailing "or ", keeping the space that separates the last condition from ORDER
        // BY.
        query = query.substring(0, query.length() - 3);
        query += " ORDER BY TRANSACTIONCOUNT ASC";

        // Values bind to the ? marks by position, in the same order as the names looped above.
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

        try {
            ResultSet rs = dataAccess.select(query, parameterValue);

            if (rs != null) {
                // Only a backward read that returned a result set empties the list first.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    Issue issue = new Issue(rs.getFloat("balance"), rs.getFloat("quantity"), rs.getInt("transactionCount"), rs.getString("comment"), rs.getString("stockItemBarcode"),rs.getInt("saleInvoiceNumber"), dataAccess);
                    issue.vClone = issue.clone();
                    // Forward reads append to the list, so successive pages accumulate; a backward read replaces it.
                    getOriginalList().add(issue);
                }
                // After reading page n the counter becomes n+1 in either direction.
                if (forward) {
                    currentPage++;
                } else {
                    currentPage = page + 1;
                }
                // If the read throws, only the connection is closed, in finally.
                rs.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(IssueDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(IssueDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

}
