/*
 * Fills the inherited list with StageUser rows from one of three sources: a caller's query and
 * parameters, every row of StageUser read through a given DataAccess, or one page of a LIKE search
 * ordered by name. Each row becomes a StageUser bound to getDataAccess(), gets its clone stored in
 * vClone, and is added to getOriginalList(). Every method closes its connection in finally, even
 * after an error, and paging depends on currentPage carrying over from one select call to the
 * next.
 */
package com.sylator.santa.list;

import com.sylator.santa.StageUser;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds StageUser rows; each loaded row keeps a vClone copy.
 */
public class StageUserDataList extends DataList<StageUser> {

    /**
     * dm goes only to the prototype t; the loading methods reach the database through
     * getDataAccess().
     */
    public StageUserDataList(DataAccess dm) {
        t = new StageUser(dm);
    }

    /**
     * Always throws, so every usable instance is built with a DataAccess.
     */
    public StageUserDataList() {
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

            // Cleared before the query, so a null result set leaves the list empty; rows read
            // before a SQLException stay in it.
            getOriginalList().clear();
            ResultSet rs = dt.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    StageUser obj = new StageUser(rs.getString("StageCode"), rs.getString("approvalDescription"), rs.getString("email"), rs.getString("stageName"), rs.getBoolean("isDisable"), rs.getString("name"), getDataAccess());
                    // The clone is taken before the row is added, so it holds the values as read
                    // from the database.
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }

                rs.close();

            }

        } catch (SQLException ex) {
            // Only SQLException is caught here; any other exception still leaves through finally,
            // which closes the connection.
            Logger.getLogger(StageUserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StageUserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Runs the query on da, but each StageUser is given getDataAccess(). Distinct removes only
     * rows identical in every column.
     */
    public void selectAll(DataAccess da) {

        try {

            getOriginalList().clear();
            // The finally below closes da's connection, not the one returned by getDataAccess().
            ResultSet rs = da.select("Select Distinct * from StageUser", da.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    StageUser obj = new StageUser(rs.getString("stageCode"), rs.getString("approvalDescription"), rs.getString("email"), rs.getString("stageName"), rs.getBoolean("isDisable"), rs.getString("name"), getDataAccess());
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }

                rs.close();

            }

        } catch (SQLException ex) {
            Logger.getLogger(StageUserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StageUserDataList.class.getName()).log(Level.SEVERE, null, ex);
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
            // With pagesize 20, after two forward calls currentPage is 2 and the list holds 40
            // rows; a backward call sets it to 0, clears the list, reads offset 0, and leaves
            // currentPage at 1.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }

        String query = "Select " + " * From StageUser Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            // Every parameter becomes a "name like ?" test joined by or, so a row matches when any
            // one column matches; the names go into the SQL text as given.
            query += pv.getParameterName() + " like ? or ";
        }

        // drop the trailing "or "
        query = query.substring(0, query.length() - 3);

        query += "order by name ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                // Only a backward call clears the list; a forward call, even with reset, appends
                // the page to the rows already held.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {

                    StageUser obj = new StageUser(rs.getString("stageCode"), rs.getString("approvalDescription"), rs.getString("email"), rs.getString("stageName"), rs.getBoolean("isDisable"), rs.getString("name"), getDataAccess());

                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }

                // Incremented only when a result set came back and every row was read; otherwise
                // currentPage stays where the flags above left it.
                currentPage = currentPage + 1;

                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

}
