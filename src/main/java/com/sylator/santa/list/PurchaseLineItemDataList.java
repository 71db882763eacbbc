/*
 * Fills the inherited list with PurchaseLineItem rows, taken from a query the caller passes in,
 * from the whole PurchaseLineItem table, or from a paged search ordered by code. Each row becomes
 * a PurchaseLineItem on the list's own DataAccess. It gets a running number through setSn from the
 * list size at the moment it is added, and then a clone in vClone. Each method closes a connection
 * in a finally block. Paged searches move the inherited currentPage counter, so the numbering and
 * the page shown depend on the calls made before.
 */
package com.sylator.santa.list;

import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurchaseLineItemDataList extends DataList<PurchaseLineItem>{
    /**
     * @param dm this is the datamanager Object
     */
    public PurchaseLineItemDataList(DataAccess dm) {
        
        this.t = new PurchaseLineItem(dm);
    }
    
     /**
      * Always throws, so instances must come from the constructor that takes a DataAccess.
      */
     public PurchaseLineItemDataList() {
        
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
            getOriginalList().clear();
            ResultSet rs = dt.select(query, param);
            if (rs != null) {
                while (rs.next()) {

                   PurchaseLineItem obj = new  PurchaseLineItem(rs.getInt("quantity"), rs.getDouble("price"),rs.getString("itemCode"), rs.getString("itemName"),
                            rs.getInt("openQty"),rs.getString("taxCode"), rs.getInt("lineNumber"), rs.getInt("baseLineNumber"),rs.getString("parentCode"),
                            rs.getString("costCenter"),rs.getString("storeCode"), rs.getString("currency"), rs.getDouble("lineTotal"), rs.getString("code"), rs.getInt("returnedQty"), rs.getInt("qtySaved"), rs.getBoolean("isDeleted"), getDataAccess());
                    // Numbers rows from 1 in the order they are read, since the list was just
                    // cleared. The third row gets 3.
                    obj.setSn(getOriginalList().size()+1);
                    obj.vClone= obj.clone();
                    getOriginalList().add(obj);
                   
                }
                rs.close();
                
            }
         } catch (SQLException ex) {
            Logger.getLogger(PurchaseLineItemDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(PurchaseLineItemDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        
        
        
    }
    /**
     * Reads every row through the given DataAccess with an empty parameter list; Distinct drops
     * rows that repeat in every column. The objects built are bound to getDataAccess(), not to da,
     * and it is da's connection that is closed.
     */
    public void selectAll(DataAccess da ) {
        try {
            getOriginalList().clear();
            ResultSet rs = da.select("Select Distinct * from PurchaseLineItem", da.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    
                   PurchaseLineItem obj = new PurchaseLineItem(rs.getInt("quantity"), rs.getDouble("price"),rs.getString("itemCode"), rs.getString("itemName"),
                            rs.getInt("openQty"),rs.getString("taxCode"), rs.getInt("lineNumber"), rs.getInt("baseLineNumber"),rs.getString("parentCode"),
                            rs.getString("costCenter"),rs.getString("storeCode"), rs.getString("currency"), rs.getDouble("lineTotal"), rs.getString("code"), rs.getInt("returnedQty"), rs.getInt("qtySaved"), rs.getBoolean("isDeleted"), getDataAccess());
                    obj.setSn(getOriginalList().size()+1);
                   obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                    
                }
                rs.close();

            }
        } catch (SQLException ex) {
            Logger.getLogger(PurchaseLineItemDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(PurchaseLineItemDataList.class.getName()).log(Level.SEVERE, null, ex);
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
            // it to 2 and the increment later leaves 3. From page 0 or 1, back goes to 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select  * From PurchaseLineItem Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // Cutting three characters drops the last "or " and keeps a space. For example, the names
        // itemCode and itemName give "Where itemCode like ? or itemName like ? order by code ...".
        query = query.substring(0, query.length() - 3);
        // The page size is fixed at 50. Offset is 50 times currentPage.
        query += "order by code ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

        ResultSet rs = dt.select(query, parameterValue);
        try {

            if (rs != null) {
                if (!forward) {
                    // The list is cleared only when a result came back, so a null result keeps the
                    // rows and numbers already shown.
                    getOriginalList().clear();
                }
                while (rs.next()) {

                   PurchaseLineItem obj = new PurchaseLineItem(rs.getInt("quantity"), rs.getDouble("price"),rs.getString("itemCode"), rs.getString("itemName"),
                            rs.getInt("openQty"),rs.getString("taxCode"), rs.getInt("lineNumber"), rs.getInt("baseLineNumber"),rs.getString("parentCode"),
                            rs.getString("costCenter"),rs.getString("storeCode"), rs.getString("currency"), rs.getDouble("lineTotal"), rs.getString("code"), rs.getInt("returnedQty"), rs.getInt("qtySaved"), rs.getBoolean("isDeleted"), getDataAccess());
                    // Forward pages append, so numbering goes on from the rows already held: with
                    // 50 loaded, the next page starts at 51. Back clears the list first, so its
                    // rows start again at 1.
                    obj.setSn(getOriginalList().size()+1);
                  obj.vClone = obj.clone();
                    getOriginalList().add(obj);

                }

                // This runs only when a result came back; the counter then names the next page
                // forward. Back loaded the page before the one shown, never below 0.
                currentPage++;
                rs.close();
            }

        } catch (SQLException ex) {
            // These failures are logged under the StockItemList logger name.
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
