/*
 * Loads rows of the quoted "User" table into the list inherited from DataList, turning each row
 * into a User built from eight named columns plus a DataAccess. Three selectAll overloads each
 * clear the list, run a query, append one User per row and close the connection in a finally
 * block. select adds a paged OR-of-LIKE search driven by the inherited currentPage and pagesize.
 * The static selectAutoComplete returns SearchClass label pairs instead of Users.
 */
package com.sylator.santa.list;

import com.sylator.santa.SearchClass;
import com.sylator.santa.User;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A list of users loaded from the "User" table.
 */
public class UserDataList extends DataList<User> {

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null. The
     * query methods below use getDataAccess() or a passed DataAccess rather than reading this
     * field directly.
     */
    public DataAccess dataAccess;

    public UserDataList(DataAccess da) {
        dataAccess = da;
        this.t = new User(da);
    }

    /**
     * Leaves dataAccess unset, so it stays null until something assigns the public field.
     */
    public UserDataList() {

    }

    @Override
    public void select() {

    }

    /**
     * Runs the query on da and closes da's connection afterwards, but each User is built with
     * getDataAccess(), not da, so the two may differ.
     */
    public void selectAll(String query, DataAccess da) {
        try {
            // Clearing first means a null result set, or an SQLException before the first row,
            // leaves the list empty rather than holding the previous load.
            getOriginalList().clear();
            // No values are bound, so the query text is expected to have no ? placeholders.
            ResultSet rs = da.select(query, da.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    // Columns are read by name, so the result set must hold all eight of them; a
                    // missing one throws SQLException, which is logged, and the rows read so far
                    // stay in the list.
                    User user = new User(rs.getDate("dateCreated"), rs.getString("firstName"), rs.getString("lastName"),
                            rs.getString("password"), rs.getString("roleDescription"),
                            rs.getString("status"), rs.getString("userName"), rs.getString("companyName"), getDataAccess());
                    // Each User keeps a clone taken right after it is built from the row, before
                    // any edits, as a snapshot of the loaded values.
                    user.vclone = user.clone();
                    getOriginalList().add(user);
                }

                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);

        } finally {
            try {
                // Runs whether the query succeeded or failed; an SQLException from the query or
                // from the close is logged, not thrown to the caller.
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Same load as the overload above, but passes param with the query instead of an empty
     * parameter set.
     */
    public void selectAll(String query, ParameterValue[] param, DataAccess da) {
        try {
            getOriginalList().clear();
            ResultSet rs = da.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    User user = new User(rs.getDate("dateCreated"), rs.getString("firstName"), rs.getString("lastName"),
                            rs.getString("password"), rs.getString("roleDescription"),
                            rs.getString("status"), rs.getString("userName"), rs.getString("companyName"), getDataAccess());
                    user.vclone = user.clone();
                    getOriginalList().add(user);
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

    /**
     * The query, each User and the close all go through getDataAccess(), unlike the overloads that
     * take a DataAccess argument.
     */
    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            getOriginalList().clear();
            ResultSet rs = getDataAccess().select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    User user = new User(rs.getDate("dateCreated"), rs.getString("firstName"), rs.getString("lastName"),
                            rs.getString("password"), rs.getString("roleDescription"),
                            rs.getString("status"), rs.getString("userName"), rs.getString("companyName"), getDataAccess());
                    user.vclone = user.clone();
                    getOriginalList().add(user);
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
     * Builds a paged OR-of-LIKE search over the User table. Going forward the list is not
     * cleared, so each call appends its rows to the existing ones; going back clears it first.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        // Page trace starting with reset: currentPage becomes 0, the fetch reads offset 0, and
        // currentPage ends at 1. A forward call then reads offset pagesize times 1 and leaves 2. A
        // backward call from 2 turns it into 0, clears the list, rereads page 0 and leaves 1; from
        // 1 it also becomes 0.
        DataAccess dt = getDataAccess();
        if (reset) {
            currentPage = 0;
        }
        // Going back from currentPage n reloads page n minus 2, the page before the one last
        // shown.
        if (!forward) {
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        ParameterValue[] parameterValue;
        String query = "Select  * From \"User\" Where ";
        // Construct Select query from SearchCondition Data Structure
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Cuts the last three characters, "or ", keeping the space after the final ? before order
        // by. With firstName and lastName the text reads: Where firstName like ? or lastName like
        // ? order by ...
        query = query.substring(0, query.length() - 3);
        // Fetches at most 50 rows. The offset is 50 times currentPage, so page 2 gives
        // "Limit 50 Offset 100".
        query += "order by Username ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try {

            if (rs != null) {
                // Only a backward move replaces the list. Because the clear happens after a
                // non-null result is returned, a null result leaves the list unchanged, though
                // currentPage keeps any reset or backward change made above.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    User user = new User(rs.getDate("dateCreated"), rs.getString("firstName"), rs.getString("lastName"),
                            rs.getString("password"), rs.getString("roleDescription"),
                            rs.getString("status"), rs.getString("userName"), rs.getString("companyName"), getDataAccess());
                    user.vclone = user.clone();
                    getOriginalList().add(user);
                }
                // The page counter moves only after a non-null result set is read, then names the
                // next page forward. Going backward loaded the page before the one shown, never
                // below 0.
                currentPage++;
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

    /**
     * Matches searchString anywhere in first name, last name, role description or user name and
     * returns one SearchClass per row, ordered by first name. With searchString "an", each of the
     * four values is "%an%". A matching row with first name A, last name B and user name c gives c
     * as the first argument and "A B[c]" as the label.
     */
    public static ArrayList<SearchClass> selectAutoComplete(String searchString, DataAccess dt) throws SQLException {
        ArrayList<SearchClass> result = new ArrayList<>();
        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        //assign some stuffs to the arraylist
        tempParamValue.add(new ParameterValue("firstName", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("lastName", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("roleDescription", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("userName", JDBCType.VARCHAR, "%" + searchString + "%"));
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);

        ParameterValue[] parameterValue;
        // Distinct drops only rows that are equal in every column.
        String query = "Select Distinct * From \"User\" Where ";
        // Construct Select query from SearchCondition Data Structure
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        query = query.substring(0, query.length() - 3);
        query += "order by firstName ASC";
        parameterValue = searchCondition.ConvertoparameterValuesArray();
        // If select returns null, the try block is skipped and an empty list is returned.
        ResultSet rs = dt.select(query, parameterValue);
        if (rs != null) {
            try {
                while (rs.next()) {
                    // A null name is concatenated as the text "null", so a row with no last name
                    // gives a label like "A null[c]".
                    result.add(new SearchClass(rs.getString("userName"),
                            rs.getString("firstName") + " " + rs.getString("lastName") + "[" + rs.getString("userName") + "]"));
                }

                rs.close();
            } catch (Exception ex) {
                if (rs != null) {
                    rs.close();
                }
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                try {
                    dt.closeConnection();
                } catch (SQLException ex) {
                    Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return result;
    }
}
