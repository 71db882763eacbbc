/*
 * Loads customer rows into the inherited originalList and offers static helpers for an
 * autocomplete lookup and for clearing the Customer table. SelectAll and selectAll replace the
 * list with the whole table or with a caller's query, numbering rows from 1 through setSn. select
 * builds a paged LIKE search across the condition's columns and moves currentPage between calls.
 * The instance reads pass the dataAccess field to each Customer they create, close a connection in
 * finally, and log SQL errors instead of throwing them. The static methods take their DataAccess
 * as an argument and need no instance.
 */
package com.sylator.santa.list;

import com.sylator.santa.Customer;
import com.sylator.santa.SearchClass;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerDataList extends DataList<Customer> {

    /**
     * This field is held alongside the access object of the entity in t. selectAll and select
     * query through this field, while SelectAll queries through getDataAccess().
     */
    public DataAccess dataAccess;

    public CustomerDataList(DataAccess dataAccess) {
        this.dataAccess = dataAccess;
        // Sets t so that getDataAccess works; the no-argument constructor leaves both t and
        // dataAccess unset.
        t = new Customer(dataAccess);
    }

    public CustomerDataList() {
    }

    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
       
    }
    
    public void SelectAll(){
        try {
            this.getOriginalList().clear();
            ResultSet rs = getDataAccess().select("Select * from Customer", getDataAccess().getEmptyParameterValues());
            // Serial numbers start at 1 and follow result order, so the third row read gets sn 3.
            int i = 1;
            if (rs != null) {
                while (rs.next()) {
                    Customer customer = new Customer(
                            rs.getString("code"),
                            rs.getString("d365Code"),
                            rs.getDate("dateCreated"),
                            rs.getString("email"),
                            rs.getString("name"),
                            rs.getString("phoneNumber"),
                            rs.getString("address"),
                            rs.getString("companyName"),
                            dataAccess     
                    );
                    customer.setSn(i);
                    // The copy is taken after setSn, so it already carries the serial number.
                    customer.vClone = customer.clone();
                    this.getOriginalList().add(customer);
                    i++;
                }
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            this.getOriginalList().clear();

            ResultSet rs = dataAccess.select(query, param);
            if (rs != null) {
                // The counter restarts at 1 on each call, matching the list that was just cleared.
                int i = 1;
                while (rs.next()) {
                    Customer customer = new Customer(
                            rs.getString("code"),
                            rs.getString("d365Code"),
                            rs.getDate("dateCreated"),
                            rs.getString("email"),
                            rs.getString("name"),
                            rs.getString("phoneNumber"),
                            rs.getString("address"),
                            rs.getString("companyName"),
                            dataAccess
                    );
                    customer.setSn(i);
                    customer.vClone = customer.clone();
                    this.getOriginalList().add(customer);
                    i++;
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
        String query = "SELECT * FROM CUSTOMER WHERE ";
        for (ParameterValue p : searchCondition.getParametersvalues()) {
            query += p.getParameterName() + " like ? or ";
        }
        // drop the trailing "or "
        query = query.substring(0, query.length() - 3);
        // Only a backward move changes currentPage before the query: currentPage 4 going back
        // becomes 2, which gives Offset 100 with pagesize 50.
        if (!forward) {
            this.currentPage = this.currentPage > 1 ? this.currentPage - 2 : 0;
        }
        query += "order by name ASC Limit " + this.pagesize + " Offset " + (this.pagesize * this.currentPage);
        ParameterValue parameterValue[] = searchCondition.ConvertoparameterValuesArray();
        try {
            ResultSet rs = dataAccess.select(query, parameterValue);
            if (rs != null) {
                if (!forward) {
                    this.getOriginalList().clear();
                }
                // sn counts from 1 within each page read, not across the whole list.
                int i = 1;
                while (rs.next()) {
                    Customer customer = new Customer(
                            rs.getString("code"),
                            rs.getString("d365Code"),
                            rs.getDate("dateCreated"),
                            rs.getString("email"),
                            rs.getString("name"),
                            rs.getString("phoneNumber"),
                            rs.getString("address"),
                            rs.getString("companyName"),
                            dataAccess
                    );
                    customer.setSn(i);
                    customer.vClone = customer.clone();
                    this.getOriginalList().add(customer);
                    i++;
                }
                // The page moves after the read and then names the next page forward. Going back
                // loaded the page before the one shown, never below page 0.
                this.currentPage++;
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(CustomerDataList.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(CustomerDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(CustomerDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public static ArrayList<SearchClass> selectAutoComplete(String searchString, DataAccess dt) throws SQLException {

        ArrayList<SearchClass> result = new ArrayList<>();

        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();

        // The same %term% pattern is bound to four columns, so a match in any one of email, name,
        // phoneNumber or address returns the row; for example, '55' matches a phone number
        // containing 55.
        tempParamValue.add(new ParameterValue("email", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("name", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("phoneNumber", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("address", JDBCType.VARCHAR, "%" + searchString + "%"));

        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);

        String query = "Select Distinct * From Customer Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Drops the trailing 'or ', leaving a space before 'order by'.
        query = query.substring(0, query.length() - 3);
        query += "order by email ASC";

        ParameterValue parameterValue[] = searchCondition.ConvertoparameterValuesArray();

        ResultSet rs = dt.select(query, parameterValue);
        if (rs != null) {
            try {
                while (rs.next()) {
                    // The phone number is the value and 'name[phone]' is the label, so a customer
                    // Ann with phone 555 shows as Ann[555].
                    result.add(new SearchClass(rs.getString("phoneNumber"), rs.getString("name") + "[" + rs.getString("phoneNumber") + "]"));
                }
                rs.close();
                // The connection is closed here only when a result set came back.
                dt.closeConnection();
            } catch (Exception ex) {
                // A SQLException raised by these closes escapes the method through its throws
                // clause, because nothing here catches it.
                if (rs != null) {
                    rs.close();
                    dt.closeConnection();
                }
                Logger.getLogger(CustomerDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The list comes back empty both when nothing matches and when the query yields no result
        // set.
        return result;
    }
    
    public static void deleteAll(DataAccess da) throws Exception {
        try {
            // Removes every Customer row and passes any failure to the caller unchanged.
            da.performDbOperation("Delete From Customer", da.getEmptyParameterValues());
        } catch (Exception e) {
            throw e;
        }
    }
}
