/*
 * Loads AccountDetail rows into the inherited list, each built from accNumber, accName, accType
 * and isDefault, and in most loads also from isDisable and isDeleted. Every load clears the list
 * first, reads through the dataAccess field, closes that connection in finally and logs any
 * SQLException instead of throwing it. The fixed-query loads differ only in their filter: all
 * rows, rows not marked deleted, or not-deleted rows of the Cash payment type. A paged search
 * shares the currentPage counter with the base class, and the static deleteAll empties the table.
 */
package com.sylator.santa.list;

import com.sylator.santa.AccountDetail;
import com.sylator.santa.AccountPaymentType;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountDetailDataList extends DataList<AccountDetail> {

    /**
     * Set only by the DataAccess constructor, which also builds the prototype t from it; every
     * load here reads through this field.
     */
    public DataAccess dataAccess;

    public AccountDetailDataList() {
    }

    public AccountDetailDataList(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
        t = new AccountDetail(dataAccess);
    }

    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Loads a caller's query while reading only accNumber, accName, accType and isDefault, so the
     * query need not return isDisable or isDeleted.
     */
    public void selectMigrate(String query, ParameterValue[] param) {
        try {
            getOriginalList().clear();
            ResultSet rs = dataAccess.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    AccountDetail accountDetail = new AccountDetail(rs.getString("accNumber"),
                            rs.getString("accName"), rs.getString("accType"),
                            rs.getBoolean("isDefault"), dataAccess);
                    // vClone takes clone() of the detail right after it is built from the row,
                    // before any change is made to it.
                    accountDetail.vClone = accountDetail.clone();
                    getOriginalList().add(accountDetail);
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

    /**
     * Loads every row of a caller's query, which must return all six columns read below.
     */
    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            getOriginalList().clear();
            ResultSet rs = dataAccess.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    AccountDetail accountDetail = new AccountDetail(rs.getString("accNumber"),
                            rs.getString("accName"), rs.getString("accType"),
                            rs.getBoolean("isDefault"), rs.getBoolean("isDisable"),
                            rs.getBoolean("isDeleted"), dataAccess);
                    accountDetail.vClone = accountDetail.clone();
                    getOriginalList().add(accountDetail);
                }
                rs.close();
                // The connection is always closed, in finally. A SQLException is logged and not
                // rethrown, so the list keeps whatever rows were read before it.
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
     /**
      * Loads the whole AccountDetail table with no filter and no parameters.
      */
     public void selectAll() {
        try {
            getOriginalList().clear();
            ResultSet rs = dataAccess.select("Select * From AccountDetail",dataAccess.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    AccountDetail accountDetail = new AccountDetail(rs.getString("accNumber"),
                            rs.getString("accName"), rs.getString("accType"),
                            rs.getBoolean("isDefault"), rs.getBoolean("isDisable"),
                            rs.getBoolean("isDeleted"), dataAccess);
                    accountDetail.vClone = accountDetail.clone();
                    getOriginalList().add(accountDetail);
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
 /**
  * Treats a row as not deleted when isDeleted equals the bound false value, is null, or is an
  * empty string, so rows never given a flag still appear.
  */
 public void selectAllNotDeleted() {
        try {
            getOriginalList().clear();
            ResultSet rs = dataAccess.select("Select * From AccountDetail where isDeleted=? or isDeleted is null or isDeleted='' ", new ParameterValue[]{new ParameterValue("isDeleted", JDBCType.CHAR, false)});
            if (rs != null) {
                while (rs.next()) {
                    AccountDetail accountDetail = new AccountDetail(rs.getString("accNumber"),
                            rs.getString("accName"), rs.getString("accType"),
                            rs.getBoolean("isDefault"), rs.getBoolean("isDisable"),
                            rs.getBoolean("isDeleted"), dataAccess);
                    accountDetail.vClone = accountDetail.clone();
                    getOriginalList().add(accountDetail);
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
 public void selectAllOnlyCash() {
        try {
            getOriginalList().clear();
            // Applies the same not-deleted filter, joined by AND to an exact match of accType
            // against the name of AccountPaymentType.Cash; the parentheses keep the OR chain from
            // absorbing the AND.
            ResultSet rs = dataAccess.select("Select * From AccountDetail where (isDeleted=? or isDeleted is null or isDeleted='') and accType=? ", new ParameterValue[]{new ParameterValue("isDeleted", JDBCType.CHAR, false),new ParameterValue("accType",JDBCType.VARCHAR, AccountPaymentType.Cash.name())});
            if (rs != null) {
                while (rs.next()) {
                    AccountDetail accountDetail = new AccountDetail(rs.getString("accNumber"),
                            rs.getString("accName"), rs.getString("accType"),
                            rs.getBoolean("isDefault"), rs.getBoolean("isDisable"),
                            rs.getBoolean("isDeleted"), dataAccess);
                    accountDetail.vClone = accountDetail.clone();
                    getOriginalList().add(accountDetail);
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
    /**
     * Pages through detail rows matching any search parameter; the row window goes at the front of
     * the query as FIRST pagesize SKIP pagesize*currentPage, so with pagesize 10 and currentPage 3
     * it reads FIRST 10 SKIP 30.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            // Example: with currentPage 2, after pages 0 and 1 were loaded, going back sets it to
            // 0, reloads page 0 alone and ends at 1.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "SELECT FIRST " + pagesize + " SKIP " + pagesize * currentPage + " Distinct * FROM AccountDetail WHERE ";
        for (ParameterValue p : searchCondition.getParametersvalues()) {

            query += p.getParameterName() + " like ? or ";
        }
        // Removes the trailing 'or ' left by the loop; the condition needs at least one search
        // parameter for the WHERE clause to be complete.
        query = query.substring(0, query.length() - 3);
        query += " ORDER BY CODE ASC";
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        try {
            // The select runs inside the try, so the finally block closes the connection after it
            // in every case.
            ResultSet rs = dataAccess.select(query, parameterValue);
            if (rs != null) {
                if (!forward) {
                    // A backward move clears the list first, so it holds only the earlier page.
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    AccountDetail accountDetail = new AccountDetail(rs.getString("accNumber"),
                            rs.getString("accName"), rs.getString("accType"),
                            rs.getBoolean("isDefault"), rs.getBoolean("isDisable"),
                            rs.getBoolean("isDeleted"), dataAccess);                  
                    accountDetail.vClone = accountDetail.clone();
                    // Going forward, rows are appended, so loaded pages accumulate.
                    getOriginalList().add(accountDetail);
                }
                rs.close();
            }
            // Here the page moves even when no result set came back, and then names the next page
            // forward. Going back loaded the page before the one shown, never below 0.
            currentPage++;
        } catch (SQLException ex) {
            Logger.getLogger(AccountDetailDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(AccountDetailDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Deletes every AccountDetail row; unlike the loads, a failure is not logged but is passed on
     * to the caller unchanged by the catch.
     */
    public static void deleteAll(DataAccess da) throws Exception {
        try {
            da.performDbOperation("Delete From AccountDetail", da.getEmptyParameterValues());
        } catch (Exception e) {
            throw e;
        }
    }
}
