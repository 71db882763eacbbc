/*
 * Loads POActionMap rows, each holding a template description and a request action, into the
 * inherited original list. Every loader numbers rows with setSn as list size plus one and gives
 * each object a clone in vClone. selectAll takes a caller's query, the no-argument selectAll reads
 * the whole table, and the paged select runs a like-search and moves currentPage. Connections are
 * closed in finally, and SQL errors are logged, not thrown.
 */
package com.sylator.santa.list;

import com.sylator.santa.POActionMap;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class POActionMapDataList extends DataList<POActionMap> {

    public DataAccess dataAccess;

    public POActionMapDataList() {
    }

    /**
     * Also sets the inherited t to a POActionMap on the same DataAccess; the no-arg constructor
     * leaves both unset.
     */
    public POActionMapDataList(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
        t = new POActionMap(dataAccess);
    }

    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            // Emptying first makes numbering restart at 1 on each call.
            getOriginalList().clear();
            ResultSet rs = dataAccess.select(query, param);

            if (rs != null) {
                while (rs.next()) {
                    POActionMap po = new POActionMap(rs.getString("templateDescription"), rs.getString("requestAction"), dataAccess);
                     // The number comes from the list size before this row is added, so the first
                     // row gets 1, and it is set before clone() is called.
                     po.setSn(getOriginalList().size() + 1);
                    po.vClone = po.clone();
                    getOriginalList().add(po);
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

    public void selectAll() {
        try {
            getOriginalList().clear();
            // There is no ORDER BY, so the row order, and with it each row's number, is whatever
            // the database returns.
            ResultSet rs = dataAccess.select("Select * From POActionMap", dataAccess.getEmptyParameterValues());

            if (rs != null) {
                while (rs.next()) {
                    POActionMap po = new POActionMap(rs.getString("templateDescription"), rs.getString("requestAction"), dataAccess);
                    po.setSn(getOriginalList().size() + 1);
                    po.vClone = po.clone();

                    getOriginalList().add(po);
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
            // Example: after page 2 the counter is 3, so going back sets it to 1 and page 1 is
            // reloaded; 1 or 0 becomes 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        // With fetchSize 20 on page 1, SKIP passes over 20 rows and FIRST returns at most 20 more.
        String query = "SELECT FIRST " + fetchSize + " SKIP " + (fetchSize * currentPage) + " Distinct * FROM POActionMap WHERE ";

        for (ParameterValue p : searchCondition.getParametersvalues()) {
            query += p.getParameterName() + " like ? or ";
        }
        query = query.substring(0, query.length() - 3);
        query += " ORDER BY CODE ASC";

        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

        try {
            ResultSet rs = dataAccess.select(query, parameterValue);

            if (rs != null) {
                if (!forward) {
                    // Only a backward read clears the list, so numbering then restarts at 1.
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    POActionMap po = new POActionMap(rs.getString("templateDescription"), rs.getString("requestAction"), dataAccess);
                    // Going forward the list is not cleared, so numbering continues across pages. A
                    // second page of 20 read after a first gets 21 to 40.
                    po.setSn(getOriginalList().size() + 1);
                    po.vClone = po.clone();

                    getOriginalList().add(po);
                }
                // The counter steps only when a result set came back, and then names the next page
                // forward. Going back loaded the page before the one shown, never below 0.
                currentPage++;
                rs.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(POActionMapDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(POActionMapDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

}
