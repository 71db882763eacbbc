/*
 * Loads ApprovalStage rows into the inherited list, each built from code, approvalDescription,
 * ORDER, isDisable, description, canEdit, name, minimumApprove and minimumReject. A caller's query
 * runs through getDataAccess(), a full load of the table runs through a DataAccess passed in, and
 * a paged search builds a LIKE query ordered by name and moves the shared currentPage counter.
 * Each load closes its connection in finally and logs any SQLException instead of throwing it.
 */
package com.sylator.santa.list;

import com.sylator.santa.ApprovalStage;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApprovalStageDataList extends DataList<ApprovalStage> {

    /**
     * The only usable constructor: it builds the prototype t from the given DataAccess, while the
     * no-argument constructor and select() throw UnsupportedOperationException.
     */
    public ApprovalStageDataList(DataAccess dm) {
        t = new ApprovalStage(dm);
    }

    public ApprovalStageDataList() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Clears the list, then adds one stage per row of the caller's query, which must return all
     * nine columns read below; ORDER and the two minimums are read with getInt, so a SQL NULL
     * there becomes 0.
     */
    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            DataAccess dt = getDataAccess();
            getOriginalList().clear();
            ResultSet rs = dt.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    ApprovalStage obj = new ApprovalStage(rs.getString("code"),
                            rs.getString("approvalDescription"), rs.getInt("ORDER"),
                            rs.getBoolean("isDisable"), rs.getString("description"),
                            rs.getBoolean("canEdit"), rs.getString("name"),
                            rs.getInt("minimumApprove"), rs.getInt("minimumReject"), getDataAccess());
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                rs.close();
                // The connection is always closed, in finally. A SQLException is logged and not
                // rethrown.
            }
        } catch (SQLException ex) {
            Logger.getLogger(ApprovalStageDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(ApprovalStageDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Reads the whole table through the given DataAccess and closes that connection, while each
     * stage it builds is given getDataAccess().
     */
    public void selectAll(DataAccess da) {
        try {
            getOriginalList().clear();
            // Distinct drops rows that repeat in every column, so a duplicated stage is loaded
            // only once.
            ResultSet rs = da.select("Select Distinct * from ApprovalStage", da.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    ApprovalStage obj = new ApprovalStage(rs.getString("code"),
                            rs.getString("approvalDescription"), rs.getInt("ORDER"),
                            rs.getBoolean("isDisable"), rs.getString("description"),
                            rs.getBoolean("canEdit"), rs.getString("name"),
                            rs.getInt("minimumApprove"), rs.getInt("minimumReject"), getDataAccess());
                    // vClone takes clone() of the stage right after it is built from the row,
                    // before any change is made to it.
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(ApprovalStageDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(ApprovalStageDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Pages through stages matching any search parameter; with pagesize 10 and currentPage 0, the
     * first call reads Limit 10 Offset 0 and leaves currentPage at 1, so the next forward call
     * reads Offset 10.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt = getDataAccess();
        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            // Example: with currentPage 4, going back sets it to 2, clears the list, loads page 2
            // and leaves it at 3, the page after the one now shown.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select * From ApprovalStage Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Removes the trailing 'or ' of the last LIKE test; the condition must hold at least one
        // search parameter.
        query = query.substring(0, query.length() - 3);
        query += "order by name ASC Limit " + pagesize + " Offset " + pagesize * currentPage;
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        // The query runs outside the try, so only the row reading is covered by the finally block
        // that closes dt.
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    ApprovalStage obj = new ApprovalStage(rs.getString("code"),
                            rs.getString("approvalDescription"), rs.getInt("ORDER"),
                            rs.getBoolean("isDisable"), rs.getString("description"),
                            rs.getBoolean("canEdit"), rs.getString("name"),
                            rs.getInt("minimumApprove"), rs.getInt("minimumReject"), getDataAccess());
                    obj.vClone = obj.clone();
                    // Going forward the list is not cleared, so loaded pages accumulate.
                    getOriginalList().add(obj);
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
