/*
 * Loads Approval rows into the inherited list, each built from description, dateCreated,
 * isDisable, status, syncFlag and TYPE. One load runs a caller's query through getDataAccess(),
 * another reads the whole Approval table through a DataAccess passed in, and a paged search builds
 * its own LIKE query and advances the shared currentPage counter. Each load clears the list first
 * (the search does so only when moving back), closes the connection in finally and logs any
 * SQLException rather than throwing it.
 */
package com.sylator.santa.list;

import com.sylator.santa.Approval;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApprovalDataList extends DataList<Approval> {

    /**
     * The only usable constructor: it builds the prototype t from the given DataAccess, while the
     * no-argument constructor and select() throw UnsupportedOperationException.
     */
    public ApprovalDataList(DataAccess dm) {
        t = new Approval(dm);
    }

    public ApprovalDataList() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            DataAccess dt = getDataAccess();
            getOriginalList().clear();
            ResultSet rs = dt.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    Approval approval = new Approval(rs.getString("description"),
                            rs.getDate("dateCreated"), rs.getBoolean("isDisable"),
                            rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("TYPE"), getDataAccess());
                    approval.vClone = approval.clone();
                    getOriginalList().add(approval);
                }
                rs.close();
                // The connection is always closed, in finally. A SQLException is logged and
                // swallowed.
            }
        } catch (SQLException ex) {
            Logger.getLogger(ApprovalDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(ApprovalDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Reads every Approval row through the given DataAccess and closes that connection, yet each
     * Approval it builds is given getDataAccess().
     */
    public void selectAll(DataAccess da) {
        try {
            getOriginalList().clear();
            ResultSet rs = da.select("Select * from Approval", da.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    Approval approval = new Approval(rs.getString("description"),
                            rs.getDate("dateCreated"), rs.getBoolean("isDisable"),
                            rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("TYPE"), getDataAccess());
                    // vClone takes clone() of the approval right after it is built from the row,
                    // before any change is made to it.
                    approval.vClone = approval.clone();
                    getOriginalList().add(approval);
                }
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(ApprovalDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(ApprovalDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Pages through approvals matching any search parameter, ordered by description; with pagesize
     * 25 and currentPage 4, the query ends Limit 25 Offset 100, and a forward call then leaves
     * currentPage at 5.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt = getDataAccess();
        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            // Example: with currentPage 1, going back sets it to 0, reloads page 0 into a cleared
            // list and leaves it at 1.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select * From Approval Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Cuts the trailing 'or ' so the last LIKE test is followed by the space before 'order
        // by'; the condition needs at least one parameter.
        query = query.substring(0, query.length() - 3);
        query += "order by description ASC Limit " + pagesize + " Offset " + pagesize * currentPage;
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        // The query runs before the try, so the finally block that closes dt covers only the
        // reading of rows.
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    Approval approval = new Approval(rs.getString("description"),
                            rs.getDate("dateCreated"), rs.getBoolean("isDisable"),
                            rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("TYPE"), getDataAccess());
                    approval.vClone = approval.clone();
                    // Going forward the list is not cleared, so loaded pages accumulate.
                    getOriginalList().add(approval);
                }
                // The page moves only when a result set came back, and then names the next page
                // forward. Going back loaded the page before the one shown, never below 0.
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
}
