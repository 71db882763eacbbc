/*
 * Loads Account rows into the list inherited from DataList, one Account per row built from its
 * accNumber and name columns. Two full loads replace the list with every row of a caller's query,
 * and a paged search builds its own LIKE query from a SearchCondition. Each load closes the
 * DataAccess connection when done and logs any SQLException rather than throwing it. The shared
 * currentPage counter is read by each search call to pick the offset, and then advanced.
 */
package com.sylator.santa.list;

import com.sylator.santa.Account;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountDataList extends DataList<Account> {

    /**
     * Builds the prototype t from the given DataAccess; the no-argument constructor leaves t
     * unset.
     */
    public AccountDataList(DataAccess da) {
        super();
        t = new Account(da);
    }

    public AccountDataList() {
        super();
    }

    @Override
    public void select() {
    }

    /**
     * Runs the query with no parameters through the DataAccess passed in, and numbers rows from 1
     * in load order, so the third row read gets sn 3.
     */
    public void selectAll(String query, DataAccess da) {
        try {
            getOriginalList().clear();
            ResultSet rs = da.select(query, da.getEmptyParameterValues());
            try {
                if (rs != null) {
                    while (rs.next()) {
                        Account account = new Account(rs.getString("accNumber"), rs.getString("name"), getDataAccess());
                        account.setSn(getOriginalList().size() + 1);
                        // vClone receives clone() of the account right after it is built from the
                        // row, before any change is made to it.
                        account.vClone = account.clone();
                        getOriginalList().add(account);
                    }
                    rs.close();
                }
            } finally {
                // The connection is always closed, even when no result set came back or a row
                // read fails. A SQLException is logged and not rethrown.
                da.closeConnection();
            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            getOriginalList().clear();
            ResultSet rs = this.getDataAccess().select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    Account account = new Account(rs.getString("accNumber"), rs.getString("name"), getDataAccess());
                    account.vClone = account.clone();
                    getOriginalList().add(account);
                }
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                this.getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Pages through accounts matching any search parameter, pagesize rows at a time ordered by
     * accNumber; reset restarts from page 0.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt = getDataAccess();
        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            // Example: after pages 0, 1 and 2 were loaded, currentPage is 3, so going back sets it
            // to 1, loads page 1 and leaves it at 2; from 1 or 0 it goes to 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select * From Account Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Cuts the last three characters, the trailing 'or ', leaving a space before 'order by';
        // this needs at least one parameter in the condition.
        query = query.substring(0, query.length() - 3);
        // With pagesize 20 and currentPage 2, this appends Limit 20 Offset 40, the third page.
        query += "order by accNumber ASC Limit " + pagesize + " Offset " + pagesize * currentPage;
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    Account account = new Account(rs.getString("accNumber"), rs.getString("name"), getDataAccess());
                    account.vClone = account.clone();
                    getOriginalList().add(account);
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
