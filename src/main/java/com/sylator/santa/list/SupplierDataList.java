/*
 * Loads Supplier rows from the database into the inherited original list. Each result row becomes
 * a Supplier built from fourteen columns, and its clone() is kept in vClone. Three methods share
 * that row mapping: one runs a caller's query with parameters, one reads the whole Supplier table
 * through a given DataAccess, and one pages through rows matching a SearchCondition using the
 * inherited currentPage and pagesize. Each of them closes the connection in a finally block and
 * logs SQL errors rather than throwing them, so a failed load keeps whatever rows were added
 * before the error.
 */
package com.sylator.santa.list;

import com.sylator.santa.Supplier;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SupplierDataList extends DataList<Supplier>{
    public SupplierDataList(DataAccess dm)
    {
        t = new Supplier(dm);
        
    }

    /**
     * Always throws, so a SupplierDataList can only be built with a DataAccess.
     */
    public SupplierDataList() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void select() {
        // Always throws; callers must load through selectAll or the SearchCondition overload of
        // select.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void selectAll(String query, ParameterValue[] param) {
        
         try {
             DataAccess dt =getDataAccess();
             // Clearing first makes this a replace rather than an append, and the list stays empty
             // if the query yields no result set.
             getOriginalList().clear();
             ResultSet rs = dt.select(query,param);
            // A null result set is treated as no rows.
            if(rs!=null){
                while(rs.next())
                {
                Supplier supplier = new Supplier(rs.getString("name"), rs.getString("address"),
                    rs.getString("phoneNumber"), rs.getString("email"), rs.getString("vendorId"),  rs.getString("paymentTerm"),
                    rs.getString("bankName"), rs.getString("accountNumber"), rs.getString("accountName"),  rs.getString("currency"),
                    rs.getString("sortCode"),rs.getDouble("creditLimit"),rs.getBoolean("syncFlag"),rs.getString("vendorGroup"),getDataAccess());
                // The clone is taken right after construction, so vClone matches the row as read.
                supplier.vClone = supplier.clone();
                getOriginalList().add(supplier);
                
                }
            rs.close();
            }
          
        } catch (SQLException ex) {
            Logger.getLogger(SupplierDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // Runs on success and on SQL failure alike, so the connection is released after
                // every call.
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(SupplierDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    /**
     * Reads every row of the Supplier table through the given da, which is also the connection
     * closed at the end; each Supplier is still handed getDataAccess(), not da.
     */
    public void selectAll(DataAccess da) {
        
         try {
             getOriginalList().clear();
             // Distinct drops rows whose every column repeats another row.
             ResultSet rs = da.select("Select Distinct * from Supplier",da.getEmptyParameterValues());
            if(rs!=null){
                while(rs.next())
                {
                Supplier supplier = new Supplier(rs.getString("name"), rs.getString("address"),
                    rs.getString("phoneNumber"), rs.getString("email"), rs.getString("vendorId"),  rs.getString("paymentTerm"),
                    rs.getString("bankName"), rs.getString("accountNumber"), rs.getString("accountName"),  rs.getString("currency"),
                    rs.getString("sortCode"),rs.getDouble("creditLimit"),rs.getBoolean("syncFlag"),rs.getString("vendorGroup"),getDataAccess());
                supplier.vClone = supplier.clone();
                getOriginalList().add(supplier);
                
                }
            rs.close();
            }
          
        } catch (SQLException ex) {
            Logger.getLogger(SupplierDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(SupplierDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    } 
   

    /**
     * Appends one page of up to 50 matching rows, ordered by name; going back clears the list
     * first. A row matches if any parameter matches. reset restarts from page 0.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt=getDataAccess();
        // Reset zeroes the page before the direction step, so a reset with forward false still
        // loads page 0.
        if(reset)
            currentPage=0;
        // currentPage holds the next page to load, one past the page on screen, so stepping back
        // by two reaches the page before it. Example: with page 2 shown, currentPage is 3; it
        // becomes 1, page 1 loads, and the increment below leaves 2.
        if(!forward)
            currentPage=(currentPage>1?currentPage-2:0);
        String query = "Select * From Supplier Where ";
        // Each parameter adds one like placeholder joined by or, so at least one parameter must be
        // given, because the cut below assumes a trailing ' or '.
        for(ParameterValue pv : searchCondition.getParametersvalues()){
            query+=pv.getParameterName()+" like ? or ";
        }
        // Cutting three characters drops 'or ' but keeps the space before it, so 'name like ? or '
        // ends as 'name like ? ' and the order by clause follows cleanly.
        query=query.substring(0, query.length()-3);
        // pages of 50 rows; the offset is counted in rows
        query=query+"order by name ASC Limit "+pagesize+" Offset "+(pagesize*currentPage);
        // The placeholders are bound from this array, which must follow the same order as
        // getParametersvalues in the loop above.
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if(rs!=null){
                // A reset with forward true still appends to the rows already in the list.
                if(!forward)
                    getOriginalList().clear();
                while(rs.next())
                {
                Supplier supplier = new Supplier(rs.getString("name"), rs.getString("address"),
                    rs.getString("phoneNumber"), rs.getString("email"), rs.getString("vendorId"),  rs.getString("paymentTerm"),
                    rs.getString("bankName"), rs.getString("accountNumber"), rs.getString("accountName"),  rs.getString("currency"),
                    rs.getString("sortCode"),rs.getDouble("creditLimit"),rs.getBoolean("syncFlag"),rs.getString("vendorGroup"),getDataAccess());
                supplier.vClone=supplier.clone();
                this.getOriginalList().add(supplier);
                }
                // The counter moves after the fetch either way and readies the next offset (page 2
                // gives offset 100). Backward loaded the page before the one shown, never below 0.
                currentPage++;
                rs.close();
            }
        } catch (SQLException ex) {
            // Errors from this method are logged under the StockItemList logger name.
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
