/*
 * Fills the inherited list with PurchaseOrder rows, taken from a query the caller passes in, from
 * the whole PurchaseOrder table, or from a paged search ordered by code. Each row becomes a
 * PurchaseOrder on the list's own DataAccess, with its two dates turned into java.util.Date and a
 * clone kept in vClone. Each method closes a connection in a finally block once reading ends.
 * Paged searches move the inherited currentPage counter, so each forward or back call depends on
 * the one before it.
 */
package com.sylator.santa.list;

import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurchaseOrderDataList extends DataList<PurchaseOrder> {
    
    /**
     * @param dm this is the datamanager Object
     */
    public PurchaseOrderDataList(DataAccess dm) {
        
        this.t = new PurchaseOrder(dm);
    }
    
    /**
     * Always throws, so instances must come from the constructor that takes a DataAccess.
     */
    public PurchaseOrderDataList() {
        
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
            // Clearing first means a null result leaves the list empty.
            getOriginalList().clear();
            ResultSet rs = dt.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    
                    // dateCreated and dueDate must be non-NULL. rs.getDate returns null for SQL
                    // NULL, and getTime on null throws NullPointerException, which the
                    // SQLException handlers do not catch.
                    PurchaseOrder obj = new PurchaseOrder(rs.getString("code"),rs.getString("sapCode"),rs.getString("supplierCode"),rs.getString("supplierName"),new Date(rs.getDate("dateCreated").getTime()),new Date(rs.getDate("dueDate").getTime()), rs.getString("status"), rs.getBoolean("syncFlag"),rs.getString("currentStage"), rs.getString("parentTemplateDescription"), rs.getString("purchaseType"), rs.getString("paymentTerm"), rs.getString("currency"),rs.getString("storeCode"),rs.getString("createComment"),rs.getBoolean("isSaveForPDN"),rs.getString("costCenter"), getDataAccess());
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                rs.close();
                
            }
       } catch (SQLException ex) {
            Logger.getLogger(PurchaseOrderDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(PurchaseOrderDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        
    }
    
    /**
     * Reads every row through the given DataAccess with an empty parameter list; Distinct drops
     * rows that repeat in every column. The objects built use getDataAccess(), not da, and da's
     * connection is the one closed.
     */
    public void selectAll(DataAccess da ) {
        try {
            getOriginalList().clear();
            ResultSet rs = da.select("Select Distinct * from PurchaseOrder", da.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    
                    PurchaseOrder obj = new PurchaseOrder(rs.getString("code"),rs.getString("sapCode"),rs.getString("supplierCode"),rs.getString("supplierName"),new Date(rs.getDate("dateCreated").getTime()),new Date(rs.getDate("dueDate").getTime()), rs.getString("status"), rs.getBoolean("syncFlag"),rs.getString("currentStage"), rs.getString("parentTemplateDescription"), rs.getString("purchaseType"), rs.getString("paymentTerm"), rs.getString("currency"),rs.getString("storeCode"),rs.getString("createComment"),rs.getBoolean("isSaveForPDN"),rs.getString("costCenter"), getDataAccess());
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                    
                }
                rs.close();

            }
        } catch (SQLException ex) {
            Logger.getLogger(PurchaseOrderDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(PurchaseOrderDataList.class.getName()).log(Level.SEVERE, null, ex);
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
            // currentPage points one past the page shown. With page 3 shown it is 4, so back sets
            // it to 2 and the increment leaves 3. From page 0 or 1, back goes to 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select  * From PurchaseOrder Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Cutting three characters drops the last "or " and keeps a space. For example, the names
        // status and supplierName give "Where status like ? or supplierName like ? order by code
        // ...".
        query = query.substring(0, query.length() - 3);
        // The page size is 50. Offset is 50 times currentPage.
        query += "order by code ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                // The list is cleared only after a non-null result, so a failed back call keeps
                // the page already shown. Forward calls append.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    PurchaseOrder obj = new PurchaseOrder(rs.getString("code"),rs.getString("sapCode"),rs.getString("supplierCode"),rs.getString("supplierName"),new Date(rs.getDate("dateCreated").getTime()),new Date(rs.getDate("dueDate").getTime()), rs.getString("status"), rs.getBoolean("syncFlag"),rs.getString("currentStage"), rs.getString("parentTemplateDescription"), rs.getString("purchaseType"), rs.getString("paymentTerm"), rs.getString("currency"),rs.getString("storeCode"),rs.getString("createComment"),rs.getBoolean("isSaveForPDN"),rs.getString("costCenter"), getDataAccess());
                    obj.vClone=obj.clone();
                    getOriginalList().add(obj);
                    
                }
                // This is reached only when a result came back; the page then names the next page
                // forward. Back loaded the page before the one shown, never below 0.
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
