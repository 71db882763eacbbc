/*
 * Loads RequestApprovalUser rows into the inherited list, each holding an email, name, isEnable
 * flag and operationType. selectAll with a DataAccess runs a caller's query with no bound values
 * and numbers the rows from 1 in load order through setSn. selectAll with parameters runs a
 * caller's query through the list's own DataAccess without numbering. select runs a paged LIKE
 * search joined with or, appending pages going forward and clearing the list to reload an earlier
 * page going back. Each path closes its connection in finally and logs SQL errors.
 */
package com.sylator.santa.list;

import com.sylator.santa.RequestApprovalUser;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestApprovalUserDataList extends DataList<RequestApprovalUser> {

    /**
     * The DataAccess is passed to a new RequestApprovalUser held in t.
     */
    public RequestApprovalUserDataList(DataAccess da) {
        t = new RequestApprovalUser(da);
    }

    public RequestApprovalUserDataList() {
    }

    /**
     * Empty; loading goes through selectAll or select.
     */
    @Override
    public void select() {
    }

    public void selectAll(String query, DataAccess da) {
        try {
            getOriginalList().clear();
            // No caller values are bound; da supplies its empty parameter set.
            ResultSet rs = da.select(query, da.getEmptyParameterValues());
            if (null != rs) {
                while (rs.next()) {
                    // A NULL isEnable reads as false under JDBC getBoolean.
                    RequestApprovalUser request = new RequestApprovalUser(rs.getString("email"), rs.getString("name"), rs.getBoolean("isEnable"), rs.getString("operationType"), getDataAccess());
                    // The list was cleared above, so size() + 1 numbers the rows 1, 2, 3 in the
                    // order the result set returns them.
                    request.setSn(getOriginalList().size() + 1);
                    request.vClone = request.clone();
                    getOriginalList().add(request);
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
            if (null != rs) {
                while (rs.next()) {
                    // Unlike the DataAccess form, no serial number is set here.
                    RequestApprovalUser request = new RequestApprovalUser(rs.getString("email"), rs.getString("name"), rs.getBoolean("isEnable"), rs.getString("operationType"), getDataAccess());
                    request.vClone = request.clone();
                    getOriginalList().add(request);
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
        // A reset starts at 0. Going back from currentPage 2, set after page 1 was loaded, gives
        // 0, so page 0 is reloaded.
        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select  * From RequestApprovalUser Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            // A row is selected when any column matches, since the LIKE tests are joined by or.
            query += pv.getParameterName() + " like ? or ";
        }
        // Cutting three characters removes the final "or "; the clause stays whole only when at
        // least one parameter is present.
        query = query.substring(0, query.length() - 3);
        // Pages hold 50 rows ordered by accNumber; Offset is 50 times currentPage.
        query += "order by accNumber ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (null != rs) {
                // The list is cleared only once a result set exists, so a null result keeps the
                // current rows; rows loaded by paging get no serial number.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    RequestApprovalUser request = new RequestApprovalUser(rs.getString("email"), rs.getString("name"), rs.getBoolean("isEnable"), rs.getString("operationType"), getDataAccess());
                    request.vClone = request.clone();
                    // Going forward nothing is cleared, so each page is appended to the rows
                    // already held.
                    getOriginalList().add(request);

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
                // The connection is closed whether or not reading failed.
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

}
