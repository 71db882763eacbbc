/*
 * Loads Store rows into the inherited list and can delete all of them. The two selectAll methods
 * read every row of a query, store each Store's clone in vClone, then sort the list by name
 * ignoring case; the variant taking a DataAccess also skips empty names and numbers stores with
 * setSn. The paged search instead keeps database order by code and grows or replaces the list
 * according to currentPage and its forward and reset flags. Each read closes its connection in
 * finally.
 */
package com.sylator.santa.list;

import com.sylator.santa.Store;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds Store rows; both selectAll variants leave the list sorted by name, ignoring case.
 */
public class StoreDataList extends DataList<Store> {

    /**
     * da reaches only the prototype t; stores built by the load methods are given getDataAccess().
     */
    public StoreDataList(DataAccess da) {
        t = new Store(da);
    }

    public StoreDataList() {
    }

    @Override
    public void select() {
    }

    /**
     * Loads every Store, skipping rows whose name is empty. A null name throws
     * NullPointerException, which the SQLException catch does not handle.
     */
    public void selectAll(DataAccess da) {
        try {
            // Cleared first, so a null result set leaves an empty list.
            getOriginalList().clear();

            ResultSet rs = da.select("Select * from Store", da.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    // The query runs on da, but each Store is bound to getDataAccess(), and the
                    // finally closes da's connection.
                    Store store = new Store(rs.getString("name"), rs.getString("code"), rs.getString("address"), rs.getString("phoneNumber"), rs.getString("email"), getDataAccess());
                    // sn counts only kept rows and is set before sorting. For rows "Zeta", "",
                    // "Alpha", Zeta gets 1 and Alpha gets 2, and after the sort Alpha(2) comes
                    // before Zeta(1).
                    store.setSn(getOriginalList().size() + 1);
                    // Copy taken after setSn so it carries the number.
                    store.vClone = store.clone();
                    if (!store.getName().isEmpty()) {
                        getOriginalList().add(store);
                    }
                }

                if (getOriginalList().size() > 0) {
                    // Equal names ignoring case, such as "north" and "North", are left in load
                    // order, since Collections.sort is stable.
                    Comparator<? super Store> comparatorMyObject_Name = new Comparator<Store>() {
                        @Override
                        public int compare(Store o1, Store o2) {
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        }
                    };
                    Collections.sort(getOriginalList(), comparatorMyObject_Name);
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

            // Unlike selectAll(DataAccess), this keeps rows with empty names and does not set sn.
            ResultSet rs = getDataAccess().select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    Store store = new Store(rs.getString("name"), rs.getString("code"), rs.getString("address"), rs.getString("phoneNumber"), rs.getString("email"), getDataAccess());
                    store.vClone = store.clone();
                    getOriginalList().add(store);
                }

                // With rows "beta", "Alpha", "" the sorted list is "", "Alpha", "beta", as an
                // empty name sorts before every other.
                if (getOriginalList().size() > 0) {
                    Comparator<? super Store> comparatorMyObject_Name = new Comparator<Store>() {
                        @Override
                        public int compare(Store o1, Store o2) {
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        }
                    };
                    Collections.sort(getOriginalList(), comparatorMyObject_Name);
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

        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            // A backward call steps currentPage back two, because after each load it already
            // points past the page shown; from currentPage 3 with pagesize 10 it reloads offset 10
            // and ends at 2.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }

        String query = "Select "  + " * From Store Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }

        // drop the trailing "or "
        query = query.substring(0, query.length() - 3);

        // Results here stay ordered by code as the database returns them; unlike selectAll, this
        // path is not re-sorted by name.
        query += "order by code ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                // Forward calls append, so after three forward calls the list holds up to three
                // pages; only a backward call replaces it with a single page.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {

                    Store store = new Store(rs.getString("name"), rs.getString("code"), rs.getString("address"), rs.getString("phoneNumber"), rs.getString("email"), getDataAccess());
                    store.vClone = store.clone();
                    getOriginalList().add(store);
                }

                // Reached only when a result set came back and every row was read, so a null
                // result or a SQLException leaves currentPage unchanged.
                currentPage = currentPage + 1;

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

    /**
     * Removes every row of STORE. The catch rethrows the same exception, so callers see any
     * failure.
     */
    public static void deleteAll(DataAccess da) throws Exception {

        try {
            // No WHERE clause and no parameters, so every row of STORE is removed in one
            // statement.
            da.performDbOperation("Delete From STORE", da.getEmptyParameterValues());
            return;
        } catch (Exception e) {
            throw e;
        }

    }

}
