/*
 * Loads customer payment rows into the inherited originalList, either through a caller's query or
 * through a paged LIKE search over the CUSTOMERPAYMENT table. Both reads use the dataAccess field,
 * since this class never sets t, and both close that connection in finally while logging SQL
 * errors. select places FIRST and SKIP in the select list to pick the page and tracks the next
 * page in currentPage.
 */
package com.sylator.santa.list;

import com.sylator.santa.CustomerPayment;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerPaymentDataList extends DataList<CustomerPayment> {

    public DataAccess dataAccess;

    /**
     * dataAccess stays null here, so it must be assigned through the public field before any read.
     */
    public CustomerPaymentDataList() {
        
    }

    public CustomerPaymentDataList(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
    }

    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            // The list is cleared first, so it holds only this query's rows, or none if the query
            // fails.
            this.getOriginalList().clear();

            ResultSet rs = dataAccess.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    CustomerPayment customerPayment = new CustomerPayment(
                           rs.getString("customerName"),
                         rs.getString("code"),
                         rs.getDate("date"),
                         rs.getDouble("amountPaid"),
                         rs.getString("receivingStaff"),
                         rs.getInt("saleInvoiceNumber"),
                         rs.getString("comment"),
                            dataAccess
                    );
                    customerPayment.vClone = customerPayment.clone();
                    this.getOriginalList().add(customerPayment);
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

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        if (reset) {
            this.currentPage = 0;
        }
        // The working page is computed without changing currentPage. currentPage 3 going back
        // gives page 1, which is SKIP 50 with pagesize 50; currentPage 0 or 1 going back both give
        // page 0.
        int page = forward ? this.currentPage : Math.max(this.currentPage - 2, 0);
        // The page size and offset sit in the select list, before Distinct, not after the WHERE
        // clause.
        String query = "SELECT FIRST " + this.pagesize + " SKIP " + (pagesize * page) + " Distinct * FROM CUSTOMERPAYMENT WHERE ";
        for (ParameterValue p : searchCondition.getParametersvalues()) {
            query += p.getParameterName() + " like ? or ";
        }
        // drop the trailing "or "
        query = query.substring(0, query.length() - 3);
        // The leading space keeps the clause apart from the last '?' left by the substring above.
        query += " ORDER BY customername ASC";
        ParameterValue parameterValue[] = searchCondition.ConvertoparameterValuesArray();
        try {

            ResultSet rs = dataAccess.select(query, parameterValue);
            if (rs != null) {
                // A backward read replaces the list; forward reads append to it.
                if (!forward) {
                    this.getOriginalList().clear();
                }
                while (rs.next()) {
                    CustomerPayment customerPayment = new CustomerPayment(
                            rs.getString("customerName"),
                         rs.getString("code"),
                         rs.getDate("date"),
                         rs.getDouble("amountPaid"),
                         rs.getString("receivingStaff"),
                         rs.getInt("saleInvoiceNumber"),
                         rs.getString("comment"),
                            dataAccess
                    );              
                    this.getOriginalList().add(customerPayment);
                }
                // currentPage moves only when a result set came back. Going back stops at the first page.
                if (forward) {
                    this.currentPage++;
                } else {
                    // After a backward read, currentPage becomes one past the page loaded, the
                    // same place a forward read leaves it; loading page 1 sets it to 2.
                    this.currentPage = page + 1;
                }
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(CustomerDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(CustomerDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
