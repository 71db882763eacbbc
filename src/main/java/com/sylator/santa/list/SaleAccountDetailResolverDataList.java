/*
 * Loads sale account payment rows into SaleAccountDetailResolver objects through a DataAccess held
 * in this class's own public field, which only the one-argument constructor sets. Two loaders
 * replace the inherited list, one of them without the paymentCode column, and the paged search
 * appends or replaces pages of matches ordered by CODE. Two static helpers work outside the list:
 * one looks up a customer's d365Code for an invoice, and the daily report builds a separate
 * observable list, calling that lookup once per row. Every list loader closes the connection in
 * finally.
 */
package com.sylator.santa.list;

import com.sylator.santa.SaleAccountDetailResolver;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SaleAccountDetailResolverDataList extends DataList<SaleAccountDetailResolver> {

    /**
     * Every instance method uses this field for its queries and closes and passes it to each built
     * row; with the no-argument constructor it stays null, so those methods then throw a
     * NullPointerException.
     */
    public DataAccess dataAccess;

    public SaleAccountDetailResolverDataList() {
    }

    public SaleAccountDetailResolverDataList(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
        t = new SaleAccountDetailResolver(dataAccess);
    }

    /**
     * Throws on every call; loading goes through selectAll, selectAllMigrate or the paged select.
     */
    @Override
    public void select() {
             throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            // The list is replaced, not extended, and a null result set leaves it empty.
            getOriginalList().clear();
            ResultSet rs = dataAccess.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    SaleAccountDetailResolver accountDetail = new SaleAccountDetailResolver(
                            rs.getString("accNumber"),
                            rs.getInt("invoiceNumber"),
                            rs.getDouble("amountPaid"),
                            rs.getTimestamp("transactionDate"),
                            rs.getString("accType"),
                            rs.getString("paymentCode"),                           
                            rs.getString("accountName"),
                            dataAccess);

                    // vClone holds a copy of the row as read from the columns.
                    accountDetail.vClone = accountDetail.clone();
                    this.getOriginalList().add(accountDetail);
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
    * Same as selectAll, except the row is built without paymentCode, so the query need not return
    * that column.
    */
   public void selectAllMigrate(String query, ParameterValue[] param) {
        try {
            getOriginalList().clear();
            ResultSet rs = dataAccess.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    SaleAccountDetailResolver accountDetail = new SaleAccountDetailResolver(
                            rs.getString("accNumber"),
                            rs.getInt("invoiceNumber"),
                            rs.getDouble("amountPaid"),
                            rs.getTimestamp("transactionDate"),
                            rs.getString("accType"),      
                            rs.getString("accountName"),
                            dataAccess);

                    accountDetail.vClone = accountDetail.clone();
                    this.getOriginalList().add(accountDetail);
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
     * Paged search of 50 per page, using FIRST/SKIP before DISTINCT; page 1 gives SKIP 50. Rows
     * are appended going forward, replace the list going back, and are ordered by CODE.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        
            // reset rewinds to page 0 but keeps the loaded rows; going back from currentPage 2
            // lands on 0 and skips 0 rows.
            if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        // FIRST and SKIP are computed after the direction step, so currentPage 3 gives SKIP
        // 3*pagesize.
        String query = "SELECT FIRST " + pagesize + " SKIP " + pagesize * currentPage + " Distinct * FROM SaleAccountDetailResolver WHERE ";

        for (ParameterValue p : searchCondition.getParametersvalues()) {
            query += p.getParameterName() + " like ? or ";
        }
        // Cuts the last "or ", so A and B give "A like ? or B like ? " before ORDER BY; with no
        // parameters the cut hits "WHERE ".
        query = query.substring(0, query.length() - 3);
        query += " ORDER BY CODE ASC";
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        try {

            ResultSet rs = dataAccess.select(query, parameterValue);
            if (rs != null) {
                if (!forward) {
                    // Only a non-null backward result clears the list, so forward paging
                    // accumulates pages.
                    this.getOriginalList().clear();
                }
                while (rs.next()) {
                    SaleAccountDetailResolver accountDetail = new SaleAccountDetailResolver(                            
                            rs.getString("accNumber"),
                            rs.getInt("invoiceNumber"),
                            rs.getDouble("amountPaid"),
                            rs.getTimestamp("transactionDate"),
                            rs.getString("accType"),
                            rs.getString("paymentCode"),                            
                            rs.getString("accountName"),
                            dataAccess);

                    accountDetail.vClone = accountDetail.clone();
                    this.getOriginalList().add(accountDetail);
                }
                // The page steps after the fetch, unless the result set is null, and then names the
                // next page forward. Backward loaded the page before the one shown, never below 0.
                currentPage = currentPage + 1;
                rs.close();

            }

        } catch (SQLException ex) {
            Logger.getLogger(SaleAccountDetailResolverDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(SaleAccountDetailResolverDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
}  
  /**
   * Returns the d365Code of the customer whose phone number matches the sale's CustomerPhoneNumber
   * for that invoice, reading only the first matching row; a null result set, no match or an
   * SQLException each give "", and a null column gives null.
   */
  public   static  String getSapCode(DataAccess dac,int InvoiceNo){
               try {

            // Leaves the connection open; selectDailySaleByAcct closes it once, after all rows.
            ResultSet rslt = dac.select("Select Customer.d365Code from Customer JOIN SALE on Customer.PHONENUMBER= SALE.CustomerPhoneNumber where  SALE.INVOICENUMBER=?",
                    new ParameterValue[]{
                        new ParameterValue("InvoiceNo", JDBCType.INTEGER, InvoiceNo)
                    }
            );

            if (rslt == null) {
                return "";
            }
            // The result set is closed before the early return, so a miss does not leave it open.
            if (!rslt.next()) {
                rslt.close();
                return "";
            }

            String code = rslt.getString("d365Code");
            rslt.close();
            return code;

        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
        }
               return "";
               }
    /**
     * Builds and returns a new observable list without touching the inherited list, which is why
     * it is static and takes its own DataAccess; an error yields the rows read so far, and a null
     * result set gives an empty list.
     */
    public   static ObservableList<SaleAccountDetailResolver> selectDailySaleByAcct(String query, ParameterValue[] param, DataAccess dataAccess) {
        
        ObservableList<SaleAccountDetailResolver> list = FXCollections.observableArrayList();
        try {
            
            ResultSet rs = dataAccess.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    SaleAccountDetailResolver accountDetail = new SaleAccountDetailResolver(dataAccess);                    
                    
                    // Report-only fields are set directly, while the stored columns go through
                    // setters.
                    accountDetail.ComanyName=rs.getString("companyName");
                    accountDetail.StoreName=rs.getString("storeName") ;                    
                    accountDetail.setAccNumber(rs.getString("accNumber"));
                    accountDetail.setInvoiceNumber(rs.getInt("invoiceNumber"));
                    accountDetail.setAmountPaid(rs.getDouble("amountPaid"));
                    accountDetail.setTransactionDate(rs.getTimestamp("transactionDate"));
                    accountDetail.setAccType(rs.getString("accType"));
                    accountDetail.CustomerName=rs.getString("Name");                   
                    accountDetail.saleChannel=rs.getString("SALESCHANNEL");    
                    // An ACCNAME of "Cash" with number 1001 gives "Cash(1001)"; a null name shows
                    // as "null(1001)".
                    accountDetail.FullAccountDetail=rs.getString("ACCNAME")+"("+rs.getString("accNumber")+")"; 
                    accountDetail.sellingStaff=rs.getString("SELLINGSTAFF");
                    accountDetail.setPaymentCode(rs.getString("PAYMENTCODE"));     
                    // The clone is taken before CustomerCode is filled, so the lookup result is
                    // set only after the copy is made.
                    accountDetail.vClone = accountDetail.clone();
                    // Runs one lookup query per row on the same dataAccess while this result set
                    // is still open.
                    accountDetail.CustomerCode=getSapCode(dataAccess, accountDetail.getInvoiceNumber());
                    list.add(accountDetail);
                }
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // The close comes after the loop, so every getSapCode call above ran before it.
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return list;
    }

}
