/*
 * Loads POApprovalHistory records into the inherited original list: code, parent code, stage,
 * approving user, creation and approval dates, and remark. Each record is bound to getDataAccess()
 * and given a clone in vClone. One selectAll runs a caller's query through getDataAccess(), and
 * another reads the whole table through a given DataAccess. The paged select runs a like-search
 * ordered by code with LIMIT and OFFSET. Only the one-argument constructor builds an instance, and
 * SQL errors are logged, not thrown, with the connection closed in finally.
 */
package com.sylator.santa.list;

import com.sylator.santa.POApprovalHistory;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class POApprovalHistoryDataList extends DataList<POApprovalHistory> {

    public POApprovalHistoryDataList(DataAccess dm) {
        this.t = new POApprovalHistory(dm);
    }

    /**
     * Throws on every call, so instances must come from the DataAccess constructor.
     */
    public POApprovalHistoryDataList() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {

            // Both the query and the closing in finally go through getDataAccess().
            DataAccess dt = getDataAccess();
            getOriginalList().clear();
            ResultSet rs = dt.select(query, param);

            if (rs != null) {
                while (rs.next()) {
                    // getDate gives date-only values and returns null for SQL NULL in dateCreated
                    // or approvalDate.
                    POApprovalHistory obj = new POApprovalHistory(rs.getString("code"), rs.getString("parentCode"), rs.getString("stage"), rs.getString("approvingUser"), rs.getDate("dateCreated"), rs.getDate("approvalDate"), rs.getString("remark"), getDataAccess());
                    obj.vClone = obj.clone();
                    this.getOriginalList().add(obj);
                }
                rs.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(POApprovalHistoryDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(POApprovalHistoryDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Reads and closes through da, while each record built is bound to getDataAccess().
     */
    public void selectAll(DataAccess da) {
        try {

            getOriginalList().clear();
            // Distinct drops rows that repeat in every column.
            ResultSet rs = da.select("Select Distinct * from POApprovalHistory", da.getEmptyParameterValues());

            if (rs != null) {
                while (rs.next()) {
                    POApprovalHistory obj = new POApprovalHistory(rs.getString("code"), rs.getString("parentCode"), rs.getString("stage"), rs.getString("approvingUser"), rs.getDate("dateCreated"), rs.getDate("approvalDate"), rs.getString("remark"), getDataAccess());
                    obj.vClone = obj.clone();
                    this.getOriginalList().add(obj);
                }
                rs.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(POApprovalHistoryDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(POApprovalHistoryDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt = getDataAccess();
        if (reset) {
            this.currentPage = 0;
        }
        if (!forward) {
            // Example: after page 2 was read the counter is 3, so going back sets it to 1; 1 or 0
            // becomes 0.
            this.currentPage = this.currentPage > 1 ? this.currentPage - 2 : 0;
        }
        String query = "Select  * From POApprovalHistory Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        query = query.substring(0, query.length() - 3);
        // Example: fetchSize 10 on page 3 appends "order by code ASC Limit 10 Offset 30"; the
        // space left after the last ? keeps the clauses apart.
        query += "order by code ASC Limit " + this.fetchSize + " Offset " + (this.fetchSize * this.currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        // The query runs before the try, so the finally that closes the connection covers only the
        // reading of rows.
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                // Only a backward read that returned a result set empties the list first.
                if (!forward) {
                    this.getOriginalList().clear();
                }
                while (rs.next()) {
                    POApprovalHistory obj = new POApprovalHistory(rs.getString("code"), rs.getString("parentCode"), rs.getString("stage"), rs.getString("approvingUser"), rs.getDate("dateCreated"), rs.getDate("approvalDate"), rs.getString("remark"), getDataAccess());
                    obj.vClone = obj.clone();
                    // Going forward, new rows are added after those already held.
                    this.getOriginalList().add(obj);
                }
                // After reading page n the counter becomes n+1 in either direction. Going backward
                // loaded the page before the one shown, never below 0.
                this.currentPage += 1;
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
