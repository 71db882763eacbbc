/*
 * Loads employee rows (empId and empName) into the inherited originalList and provides static
 * helpers for an id or name lookup and for clearing the Employee table. Both selectAll forms
 * replace the list: one runs on a given DataAccess with no parameters, the other binds parameters
 * through the access object of the entity in t. select pages a LIKE search and keeps currentPage
 * across calls. The instance reads close their connection in finally and log SQL errors, while the
 * static lookup can throw when closing fails after an error.
 */
package com.sylator.santa.list;

import com.sylator.santa.Employee;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmployeeDataList extends DataList<Employee> {

    public EmployeeDataList(DataAccess dt) {
      // t holds dt, which getDataAccess returns for later reads and for the Employee objects built
      // from rows.
      t = new Employee(dt);
    }

    public EmployeeDataList() {

    }

    /**
     * Has no body, so a call leaves the list unchanged.
     */
    @Override
    public void select() {

    }

    public void selectAll(String query, DataAccess da) {
        try {
            this.getOriginalList().clear();

            // Runs on da with an empty parameter set, while the Employee objects receive the
            // access object of the entity in t.
            ResultSet rs = da.select(query, da.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    Employee employee = new Employee(
                            rs.getString("empId"),
                            rs.getString("empName"),
                            getDataAccess()
                    );
                    // The list was cleared first, so size()+1 numbers the rows 1, 2, 3 in result
                    // order.
                    employee.setSn(getOriginalList().size() + 1);
                    employee.vClone = employee.clone();
                    this.getOriginalList().add(employee);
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
            this.getOriginalList().clear();

            ResultSet rs = getDataAccess().select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    Employee employee = new Employee(
                            rs.getString("empId"),
                            rs.getString("empName"),
                            getDataAccess()
                    );
                    
                    // This form sets no serial number, unlike the form that takes a DataAccess.
                    employee.vClone = employee.clone();
                    this.getOriginalList().add(employee);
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

    public static ArrayList<Employee> selectAutoCompleteSalesRep(String searchString, DataAccess dt, Boolean productOnly) throws SQLException {

        ArrayList<Employee> result = new ArrayList<>();

        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();

        // Both empName and empId are matched against %term%, so '12' finds employees whose id or
        // name contains 12.
        tempParamValue.add(new ParameterValue("empName", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("empId", JDBCType.VARCHAR, "%" + searchString + "%"));

        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);

        String query = "Select Distinct * From Employee Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Removes the final 'or ', keeping the space before 'order by'.
        query = query.substring(0, query.length() - 3);
        query += "order by empName ASC";

        ParameterValue parameterValue[] = searchCondition.ConvertoparameterValuesArray();

        ResultSet rs = dt.select(query, parameterValue);
        if (rs != null) {
            try {
                while (rs.next()) {
                    // Each Employee is built with dt, the DataAccess passed in.
                    result.add(new Employee(rs.getString("empId"), rs.getString("empName"),dt));
                }
                rs.close();
                // The connection is closed here only when a result set came back.
                dt.closeConnection();
            } catch (Exception ex) {
                if (rs != null) {
                    // A SQLException from these closes leaves the method through its throws
                    // clause.
                    rs.close();
                    dt.closeConnection();
                }
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt = this.getDataAccess();
        // reset wins over direction: a reset with a backward move sets currentPage to 0 and skips
        // the backward rule, but the list is still cleared below.
        if (reset) {
            this.currentPage = 0;
        } else if (!forward) {
            // currentPage points past the shown page, so the previous page is two back.
            this.currentPage = this.currentPage > 1 ? this.currentPage - 2 : 0;
        }

        String query = "Select  * From Employee Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // drop the trailing "or "
        query = query.substring(0, query.length() - 3);
        // Rows are ordered by empId; currentPage 2 with pagesize 50 gives Offset 100.
        query += "order by empId ASC Limit " + this.pagesize + " Offset " + (this.pagesize * this.currentPage);
        ParameterValue parameterValue[] = searchCondition.ConvertoparameterValuesArray();

        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                // A backward read replaces the list; forward reads append to it.
                if (!forward) {
                    this.getOriginalList().clear();
                }
                while (rs.next()) {
                    Employee employee = new Employee(
                            rs.getString("empId"),
                            rs.getString("empName"),
                            getDataAccess()
                    );
                    employee.vClone = employee.clone();
                    this.getOriginalList().add(employee);
                }
                // currentPage advances past the loaded page. Going back never drops below 0.
                this.currentPage++;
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
    
    
    public static void deleteAll(DataAccess da) throws Exception {
        try {
            // Removes every Employee row and hands any failure to the caller unchanged.
            da.performDbOperation("Delete From Employee", da.getEmptyParameterValues());
        } catch (Exception e) {
            throw e;
        }
    }

}
