/*
 * Loads Company rows from the database through a DataAccess object into the inherited original
 * list, building one Company per result row and giving each a clone as its snapshot. Two loaders
 * clear the list and read the full column set, either from a query the caller supplies or from the
 * whole Company table. A third loader reads a reduced column set. The paged search builds a LIKE
 * query from a SearchCondition and uses the inherited currentPage and pagesize counters to move
 * forward or back. Every loader closes the connection when it finishes and logs SQL errors instead
 * of throwing them.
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
     * Shared with every Company built here. It must be set, through the constructor or directly,
     * before any load, because the no-argument constructor leaves it null.
     */
    public DataAccess dataAccess;
    
    public CompanyDataList()
    {
        
    }
    
    public CompanyDataList(DataAccess d)
    {
        dataAccess = d;
        // Fills the inherited t with an empty Company bound to the same access object.
        t = new Company(dataAccess);
        
    }
    
    @Override
    public void select()
    {
        
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void selectAll(String query, ParameterValue[] param)
    {
        try {
            
            // Clearing first means the list holds only this query's rows. If reading fails midway,
            // it keeps the rows read before the error.
            getOriginalList().clear();
            ResultSet rs = dataAccess.select(query, param);
            Company company;
            // A null result set leaves the list empty, but the finally block still closes the
            // connection.
            if(rs!=null)
            {
            while(rs.next())
            {
                // Column names must match the query's result. A null logo is replaced by whatever
                // getDataAccess().getNull("byte[]") returns. An unknown modetype makes
                // SalesMode.valueOf throw an unchecked exception that the SQLException handler
                // does not catch, though finally still runs.
                company = new Company(rs.getString("costCenter"), rs.getString("storeCode"), rs.getString("storeName"), rs.getString("name"), rs.getBytes("logo") == null? (byte[])getDataAccess().getNull("byte[]") :rs.getBytes("logo"), rs.getString("address"), SalesMode.valueOf(rs.getString("modetype")), rs.getInt("numberOfReceipt"), rs.getInt("lastTransactionCount"), rs.getInt("lastInvoiceNumber"), rs.getInt("lastPurchaseCode"),rs.getInt("lastIncomeExpenseCount"), rs.getBoolean("allowDirectPurchase"), rs.getInt("directPurchaseDuration"), rs.getDate("currentDay"), rs.getDouble("balanceBf"), rs.getBoolean("isCloseOfBusiness"), rs.getString("downloadUrl"),rs.getInt("lastTransferCount"), rs.getInt("lastPaymentBatchCount") , rs.getString("locationCode"), rs.getBoolean("isMainHub"),rs.getString("hubLocationCode"),rs.getString("b2bLocationCode"), dataAccess);
                // The clone is taken right after construction, so the snapshot holds the values as
                // read from the row, before any later edits.
                company.vClone = company.clone();
                getOriginalList().add(company);
            }
            rs.close();
            }
        } catch (SQLException ex) {
            // Errors are logged, not rethrown, so the caller only sees a partly filled or empty
            // list.
            Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // Runs on success and on failure alike, so the connection is released after every
                // call.
                dataAccess.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(CompanyDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
    }
    
    public void selectAll()
    {
        try {
            
            getOriginalList().clear();
            // Reads every row of the Company table with no bind values.
            ResultSet rs = dataAccess.select("select * from Company", dataAccess.getEmptyParameterValues());
            Company company;
            if(rs!=null)
            {
            while(rs.next())
            {
                company = new Company(rs.getString("costCenter"), rs.getString("storeCode"), rs.getString("storeName"), rs.getString("name"), rs.getBytes("logo") == null? (byte[])getDataAccess().getNull("byte[]") :rs.getBytes("logo"), rs.getString("address"), SalesMode.valueOf(rs.getString("modetype")), rs.getInt("numberOfReceipt"), rs.getInt("lastTransactionCount"), rs.getInt("lastInvoiceNumber"), rs.getInt("lastPurchaseCode"),rs.getInt("lastIncomeExpenseCount"), rs.getBoolean("allowDirectPurchase"), rs.getInt("directPurchaseDuration"), rs.getDate("currentDay"), rs.getDouble("balanceBf"), rs.getBoolean("isCloseOfBusiness"), rs.getString("downloadUrl") ,rs.getInt("lastTransferCount"), rs.getInt("lastPaymentBatchCount"), rs.getString("locationCode"), rs.getBoolean("isMainHub"),rs.getString("hubLocationCode"),rs.getString("b2bLocationCode"),dataAccess);
                company.vClone = company.clone();
                getOriginalList().add(company);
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
    
    public void selectAllMigrate(String query, ParameterValue[] param)
    {
        try {
            
            getOriginalList().clear();
            ResultSet rs = dataAccess.select(query, param);
            Company company;
            if(rs!=null)
            {
            while(rs.next())
            {
                // Uses the shorter Company constructor, so the query needs only these columns.
                // lastPurchaseCode, allowDirectPurchase, directPurchaseDuration, downloadUrl,
                // lastTransferCount, lastPaymentBatchCount and locationCode are not read.
                company = new Company(rs.getString("costCenter"), rs.getString("storeCode"), rs.getString("storeName"), rs.getString("name"), rs.getBytes("logo") == null? (byte[])getDataAccess().getNull("byte[]") :rs.getBytes("logo"), rs.getString("address"), SalesMode.valueOf(rs.getString("modetype")), rs.getInt("numberOfReceipt"), rs.getInt("lastTransactionCount"), rs.getInt("lastInvoiceNumber"), rs.getInt("lastIncomeExpenseCount"), rs.getDate("currentDay"), rs.getDouble("balanceBf"), rs.getBoolean("isCloseOfBusiness"), rs.getBoolean("isMainHub"), rs.getString("hubLocationCode"), rs.getString("b2bLocationCode"), dataAccess);
                company.vClone = company.clone();
                getOriginalList().add(company);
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
     * Pages through COMPANY 50 rows at a time. Page 2 skips 100 rows. Going forward appends the
     * rows; going back clears the list first.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
     
       // With reset and forward both set, the query skips 0 rows and the counter ends at 1.
       if(reset)
       currentPage = 0;
       // Back steps the counter down by two. With currentPage 3 after showing the third page, it
       // becomes 1, the query skips pagesize rows, and the counter ends at 2. From 1 it drops to 0
       // and reloads the first page.
       if(!forward)
       currentPage = currentPage>1?currentPage-2:0;
   
      // FIRST gives the row limit and SKIP the offset. The WHERE clause is filled from the
      // condition's parameter names.
      String query = "SELECT FIRST "+pagesize+" SKIP "+(pagesize*currentPage)+" Distinct * FROM COMPANY WHERE ";
      
       for (ParameterValue p : searchCondition.getParametersvalues()) 
       {
           // With parameters name and address, the clause becomes "name like ? or address like ?
           // or " before trimming. Parameter names go into the SQL text directly, while their
           // values are passed separately as bind parameters.
           query = (query + p.getParameterName()) + " like ? or ";
       }
       
       // drop the trailing "or " left by the loop
       query = query.substring(0, query.length()-3);
       
       query = query+" ORDER BY name ASC";
       
       // Supplies the bind values for the like placeholders built above.
       ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        
       
       try {
            Company company = null;
            ResultSet rs = dataAccess.select(query, parameterValue);
            if(rs!=null)
            {               
                if(!forward)
                getOriginalList().clear();
                while(rs.next())
                {
                    // Unlike the other loaders, a null logo is passed through unchanged, and the
                    // mode column is read as modeType.
                    company = new Company(rs.getString("costCenter"), rs.getString("storeCode"), rs.getString("storeName"), rs.getString("name"), rs.getBytes("logo"), rs.getString("address"), SalesMode.valueOf(rs.getString("modeType")), rs.getInt("numberOfReceipt"), rs.getInt("lastTransactionCount"), rs.getInt("lastInvoiceNumber"), rs.getInt("lastPurchaseCode"), rs.getInt("lastIncomeExpenseCount"), rs.getBoolean("allowDirectPurchase"), rs.getInt("directPurchaseDuration"), rs.getDate("currentDay"), rs.getDouble("balanceBf"), rs.getBoolean("isCloseOfBusiness"), rs.getString("downloadUrl"), rs.getInt("lastTransferCount"), rs.getInt("lastPaymentBatchCount"), rs.getString("locationCode"), rs.getBoolean("isMainHub"),rs.getString("hubLocationCode"),rs.getString("b2bLocationCode"), dataAccess);
                    company.vClone = company.clone();
                    getOriginalList().add(company);
                }
            
            // The counter moves only after a result set is read, and then names the next page
            // forward. Back loaded the page before the one shown, never below 0.
            currentPage++;
                                              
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
    
   
    
}
