/*
 * Fills the inherited list with PurchaseItemSerial rows, taken from a query the caller passes in,
 * from the whole PurchaseItemSerial table, or from a paged search ordered by parentCode. Each row
 * becomes a PurchaseItemSerial on the list's own DataAccess, with a clone kept in vClone. Each
 * method closes a connection in a finally block once reading ends. Paged searches move the
 * inherited currentPage counter, so each forward or back call depends on the one before it.
 */
package com.sylator.santa.list;

import com.sylator.santa.PurchaseItemSerial;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurchaseItemSerialDataList extends DataList<PurchaseItemSerial> {
    
    /**
     * @param dm this is the datamanager Object
     */
    public PurchaseItemSerialDataList(DataAccess dm) {
        
        this.t = new PurchaseItemSerial(dm);
    }
    
    /**
     * Always throws, so instances must come from the constructor that takes a DataAccess.
     */
    public PurchaseItemSerialDataList() {
        
        throw new UnsupportedOperationException("Not supported yet.");

    }
    
    @Override
    public void select() {
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
        
       
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        
        try {
            DataAccess dt = getDataAccess();
            // The list is emptied first. A null result leaves it empty; the connection is closed
            // either way.
            getOriginalList().clear();
            ResultSet rs = dt.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    
                    // Under JDBC rules, a NULL sysSerial reads as 0 and a NULL isAccepted as
                    // false.
                    PurchaseItemSerial obj = new PurchaseItemSerial(rs.getString("serial"),rs.getString("parentCode"),rs.getString("itemCode"),rs.getBoolean("isAccepted"), rs.getInt("sysSerial"), getDataAccess());
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                rs.close();
                
            }
       } catch (SQLException ex) {
            Logger.getLogger(PurchaseItemSerialDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(PurchaseItemSerialDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        
    }
    
    /**
     * Reads every row through the given DataAccess with an empty parameter list; Distinct drops
     * rows that repeat in every column. The objects built are bound to getDataAccess(), not to da,
     * and it is da's connection that is closed at the end.
     */
    public void selectAll(DataAccess da ) {
        try {
            getOriginalList().clear();
            ResultSet rs = da.select("Select Distinct * from PurchaseItemSerial", da.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    
                   PurchaseItemSerial obj = new PurchaseItemSerial(rs.getString("serial"),rs.getString("parentCode"),rs.getString("itemCode"),rs.getBoolean("isAccepted"), rs.getInt("sysSerial"), getDataAccess());
                   obj.vClone = obj.clone();
                   getOriginalList().add(obj);
                    
                }
                rs.close();

            }
        } catch (SQLException ex) {
            Logger.getLogger(PurchaseItemSerialDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(PurchaseItemSerialDataList.class.getName()).log(Level.SEVERE, null, ex);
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
            // currentPage points one past the page shown. With page 2 shown it is 3, so back sets
            // it to 1, page 1 loads, and the increment leaves 2. From page 0 or 1, back goes to 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select * From PurchaseItemSerial Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Removing three characters takes off the last "or " and keeps a space before order by.
        // For example, the names serial and itemCode give "Where serial like ? or itemCode like ?
        // ".
        query = query.substring(0, query.length() - 3);
        // The page size is 50, and the offset is 50 times currentPage.
        query += "order by parentCode ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                // Clearing only after a non-null result keeps the rows already shown when the
                // query returns nothing. Going forward appends the new page to those rows.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    PurchaseItemSerial obj = new PurchaseItemSerial(rs.getString("serial"),rs.getString("parentCode"),rs.getString("itemCode"),rs.getBoolean("isAccepted"), rs.getInt("sysSerial"), getDataAccess());
                    obj.vClone=obj.clone();
                    getOriginalList().add(obj);
                    
                }
                // The page counter moves only when a result came back, adding one, so it names the
                // next page forward. Back loaded the page before the one shown, never below 0.
                currentPage++;
                rs.close();
            }
            
        } catch (SQLException ex) {
            // These failures are logged under the StockItemList logger name, not under this class.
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
