/*
 * Loads SupplierPayment rows into the inherited original list, mapping eight columns per row and
 * storing each object's clone() in vclone. One method runs a caller's query and replaces the list.
 * The other pages through rows matching a SearchCondition using the inherited currentPage and
 * pagesize, writing the page size and row skip straight into the select list. Both close the
 * connection in a finally block and log SQL errors instead of throwing them.
 */
package com.sylator.santa.list;

import com.sylator.santa.SupplierPayment;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SupplierPaymentDataList extends DataList<SupplierPayment>{
    public SupplierPaymentDataList(DataAccess da)
    {
        super();
        t = new SupplierPayment(da);
    }
    
    @Override
    public void select() {
        // Always throws; loading goes through selectAll or the paged select.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        
         try {
             DataAccess dt = getDataAccess();
             // The list is emptied before the query runs, so a null result or an early failure
             // leaves it empty.
             getOriginalList().clear();
             ResultSet rs = dt.select(query,param);
            if(rs!=null){
                while(rs.next())
                {
                    SupplierPayment suplierPayment = new SupplierPayment(
                        rs.getDouble("amountPaid"),
                        rs.getString("code"),
                        rs.getDate("\"date\""),
                        rs.getString("purchaseCode"),
                        rs.getString("recievingStaff"),
                        rs.getString("supplierName"),
                        rs.getDouble("totalAmount"),
                        rs.getString("comment"),
                        getDataAccess()
                    );
                    
                    // vclone is set right after construction, so it reflects the row as loaded.
                    suplierPayment.vclone = suplierPayment.clone();
                    getOriginalList().add(suplierPayment);
                }
                rs.close();
            }
          
        } catch (SQLException ex) {
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    /**
     * Appends up to 50 rows per page, ordered by code; going back clears the list first. FIRST
     * and SKIP come before DISTINCT in the select list, so page 3 skips 150 rows.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt=getDataAccess();
        // Reset zeroes the page before the backward step, so reset with forward false still ends
        // on page 0.
        if(reset)
            currentPage=0;
        // Example: with currentPage 4 (page 3 shown) this gives 2, so page 2 loads and the
        // increment below leaves 3.
        if(!forward)
            currentPage=(currentPage>1?currentPage-2:0);
        // The skip uses currentPage after any reset or step back; for example, currentPage 2 skips
        // pagesize*2 rows.
        String query = "Select First "+pagesize+" Skip "+(pagesize*currentPage)+" Distinct * From SupplierPayment Where ";
        // One like placeholder per parameter, joined by or; at least one parameter is needed for
        // the cut below to remove only the trailing 'or '.
        for(ParameterValue pv : searchCondition.getParametersvalues()){
            query+=pv.getParameterName()+" like ? or ";
        }
        // Removes the final 'or ', leaving the clause ending in 'like ? ' before the order by is
        // added.
        query=query.substring(0, query.length()-3);
        query=query+" order by code ASC";
        // The bound values must come in the same order as the column names emitted in the loop.
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try {
            if(rs!=null){
                // A forward call appends to the rows already shown, including right after a reset.
                if(!forward)
                    getOriginalList().clear();
                while(rs.next())
                {
                    // Each payment is given dt, the same DataAccess that ran this query.
                    SupplierPayment supplierPayment = new SupplierPayment(
                        rs.getDouble("amountPaid"),
                        rs.getString("code"),
                        rs.getDate("date"),
                        rs.getString("purchaseCode"),
                        rs.getString("recievingStaff"),
                        rs.getString("supplierName"),
                        rs.getDouble("totalAmount"),
                        rs.getString("comment"),
                        dt
                    );
                    
                supplierPayment.vclone=supplierPayment.clone();
                getOriginalList().add(supplierPayment);
                }
                // The page moves only after a successful fetch, and then names the next page
                // forward. Going back loaded the page before the one shown, never below page 0.
                currentPage++;
                rs.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // Runs on every path, including when the query returned a null result set.
                dt.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
