/*
 * Loads rows of the Company table into the inherited list, one Company per row, through the
 * DataAccess given to the constructor. Three loaders replace the list's contents: one runs a query
 * with parameters, one selects every row, and a migrate variant reads fewer columns. The paged
 * search instead appends or replaces one page at a time and advances the inherited currentPage.
 * Each loader reads through dataAccess.select and then calls dataAccess.closeConnection, so
 * dataAccess must be set before any of them runs.
 */
package com.sylator.santa.list;

import com.sylator.santa.Company;
import com.sylator.santa.SalesMode;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CompanyDataList extends DataList<Company>{

    /**
     * Every loader reads through this field. The no-argument constructor leaves it null, so those
     * loaders need the other constructor or a later assignment.
     */
    public DataAccess dataAccess;

    public CompanyDataList() {
    }

    public CompanyDataList(DataAccess d) {
         dataAccess=d;
         // t is an inherited field, set here to a Company bound to the same DataAccess; the
         // no-argument constructor sets neither.
         t=new Company(dataAccess);
    }

    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
            ResultSet rs=null;
            try {
                // Cleared before the query runs, so a failing query leaves the list empty or
                // holding only the rows read before the failure.
                getOriginalList().clear();
                rs=dataAccess.select(query,param);
                if(rs!=null){
                    while(rs.next()){
                        // JDBC getInt, getDouble and getBoolean give 0, 0.0 and false for SQL
                        // NULL, so numeric and flag columns never arrive as null. A null logo is
                        // swapped for whatever getNull("byte[]") returns. SalesMode.valueOf throws
                        // IllegalArgumentException for a modetype that names no constant, and
                        // NullPointerException for null. The SQLException catch does not handle
                        // either, so they leave the method.
                        Company company= new Company(rs.getString("costCenter"), rs.getString("storeCode"), rs.getString("storeName"), rs.getString("name"), 
                                (rs.getBytes("logo") == null) ? (byte[]) getDataAccess().getNull("byte[]"): rs.getBytes("logo"), rs.getString("address"), SalesMode.valueOf(rs.getString("modetype")), 
                                rs.getInt("numberOfReceipt"), rs.getInt("lastTransactionCount"), 
                                rs.getInt("lastInvoiceNumber"), rs.getInt("lastPurchaseCode"), 
                                rs.getInt("lastIncomeExpenseCount"), rs.getBoolean("allowDirectPurchase"),
                                rs.getInt("directPurchaseDuration"), rs.getDate("currentDay"), rs.getDouble("balanceBf"), rs.getBoolean("isCloseOfBusiness"),
                                rs.getString("downloadUrl"),(Integer) rs.getInt("lastTransferCount"),(Integer)rs.getInt("lastPaymentBatchCount")
                                ,rs.getString("locationCode"),rs.getBoolean("isMainHub"),rs.getString("hubLocationCode"),dataAccess);
                        


                        // The clone is taken before the item joins the list, so vClone holds the
                        // values exactly as read from the row.
                        company.vClone=company.clone();
                        getOriginalList().add(company);
                    }
                }
           
            } catch (SQLException ex) {
                Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                // Cleanup runs only when a result was obtained. The nested finally still calls
                // closeConnection if rs.close throws, and either failure is logged.
                if(rs!=null){
                    try {
                        try {
                            rs.close();
                        } finally {
                            dataAccess.closeConnection();
                        }
                    } catch (SQLException ex) {
                        Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }

    }

    public void selectAll() {
         try {
                getOriginalList().clear();
                // Takes every Company row with no parameters, in whatever order the database
                // returns them.
                ResultSet rs=dataAccess.select("select * from Company", dataAccess.getEmptyParameterValues());
                if(rs!=null){
                    while(rs.next()){
                        Company company= new Company(rs.getString("costCenter"), rs.getString("storeCode"), rs.getString("storeName"), rs.getString("name"), 
                                (rs.getBytes("logo") == null) ? (byte[]) getDataAccess().getNull("byte[]"): rs.getBytes("logo"), rs.getString("address"), SalesMode.valueOf(rs.getString("modetype")), 
                                rs.getInt("numberOfReceipt"), rs.getInt("lastTransactionCount"), 
                                rs.getInt("lastInvoiceNumber"), rs.getInt("lastPurchaseCode"), 
                                rs.getInt("lastIncomeExpenseCount"), rs.getBoolean("allowDirectPurchase"),
                                rs.getInt("directPurchaseDuration"), rs.getDate("currentDay"), rs.getDouble("balanceBf"), rs.getBoolean("isCloseOfBusiness"), 
                                rs.getString("downloadUrl"),(Integer) rs.getInt("lastTransferCount"),(Integer)rs.getInt("lastPaymentBatchCount"),
                                rs.getString("locationCode"),rs.getBoolean("isMainHub"),rs.getString("hubLocationCode"),dataAccess);
                        
                        company.vClone=company.clone();
                        getOriginalList().add(company);
                    }
                    
                     rs.close();   
                     dataAccess.closeConnection();
                }
           
            } catch (SQLException ex) {
                Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        
    }
      /**
       * Reads only some of the columns and passes them to a shorter Company constructor, so the
       * rows need not carry the columns the other loaders read. Fields outside that set are left
       * to that constructor.
       */
      public void selectAllMigrate(String query, ParameterValue[] param) {
            try {
                getOriginalList().clear();
                ResultSet rs=dataAccess.select(query,param);
                if(rs!=null){
                    while(rs.next()){
                        Company company= new Company(rs.getString("costCenter"), rs.getString("storeCode"), rs.getString("storeName"), rs.getString("name"), 
                                (rs.getBytes("logo") == null) ? (byte[]) getDataAccess().getNull("byte[]"): rs.getBytes("logo"), rs.getString("address"), SalesMode.valueOf(rs.getString("modetype")), 
                                rs.getInt("numberOfReceipt"), rs.getInt("lastTransactionCount"), 
                                rs.getInt("lastInvoiceNumber"), rs.getInt("lastIncomeExpenseCount"), 
                                rs.getDate("currentDay"), rs.getDouble("balanceBf"), rs.getBoolean("isCloseOfBusiness"), rs.getBoolean("isMainHub"),
                                rs.getString("hubLocationCode"),dataAccess);
                        company.vClone=company.clone();
                        getOriginalList().add(company);
                    }
                    
                     rs.close();
                     dataAccess.closeConnection();
                }
           
            } catch (SQLException ex) {
                Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
            }

    }

    /**
     * Fetches one page of 50 companies with FIRST/SKIP and appends it to the list, or going back
     * replaces the list with it. reset sets currentPage back to 0 first. The skip is 50 times
     * currentPage, so page 3 skips 150 rows.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        if(reset){
            currentPage=0;
        }        
        // Worked case: after pages 0, 1 and 2 were loaded forward, currentPage is 3. Back sets it
        // to 1, page 1 (skip 50) replaces the list, and the increment leaves 2, so the next
        // forward loads page 2 again. With currentPage 0 or 1, back reloads page 0.
        if(!forward) currentPage=(currentPage>1)?currentPage-2:0;
        // The page size and skip are written into the SQL text; only the search values are bound
        // as parameters.
        String query="SELECT FIRST "+50+" SKIP "+(50*currentPage)+" Distinct * FROM COMPANY WHERE ";
        for (ParameterValue p : searchCondition.getParametersvalues()) {
            // Each parameter becomes one "column like ?" term, and the terms are joined by or, so
            // a row matches when any one column matches. The values are bound from the same
            // condition by ConvertoparameterValuesArray.
            query += p.getParameterName() + " like ? or ";
        }
        // Cuts the final "or " (three characters, keeping the space before it), so the condition
        // needs at least one parameter for the WHERE clause to be complete.
        query = query.substring(0, query.length() - 3);
        query+=" ORDER BY name ASC";
        ParameterValue[] parameterValue=searchCondition.ConvertoparameterValuesArray();
        try {
            ResultSet rs=dataAccess.select(query, parameterValue);
            if(rs!=null){
                // Forward appends to what is shown, while back replaces it. The clear waits until
                // a result exists, so a null result leaves the list as it was.
                if(!forward) getOriginalList().clear();
                while(rs.next()){
                    // Unlike the other loaders, this one passes the logo as read, with no null
                    // substitution, and reads the mode column as modeType.
                    Company company= new Company(rs.getString("costCenter"), rs.getString("storeCode"), rs.getString("storeName"), rs.getString("name"), 
                        rs.getBytes("logo"), rs.getString("address"), SalesMode.valueOf(rs.getString("modeType")), 
                        rs.getInt("numberOfReceipt"), rs.getInt("lastTransactionCount"), 
                        rs.getInt("lastInvoiceNumber"), rs.getInt("lastPurchaseCode"), 
                        rs.getInt("lastIncomeExpenseCount"), rs.getBoolean("allowDirectPurchase"),
                        rs.getInt("directPurchaseDuration"), rs.getDate("currentDay"), rs.getDouble("balanceBf"), rs.getBoolean("isCloseOfBusiness"),
                        rs.getString("downloadUrl"),(Integer) rs.getInt("lastTransferCount"),(Integer)rs.getInt("lastPaymentBatchCount"),
                        rs.getString("locationCode"),rs.getBoolean("isMainHub"),rs.getString("hubLocationCode"),dataAccess);


                    company.vClone=company.clone();
                    getOriginalList().add(company);
                }               
                
               
                // currentPage now names the next page forward. Back loaded the page before the one
                // shown, never below 0.
                currentPage++;
                    
                rs.close();
                dataAccess.closeConnection();
            }
        } catch (SQLException ex) {
            Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
        } 
    }
    
    
    
}
