/*
 * Loads PurchaseItem rows into the list inherited from DataList, either from a query the caller
 * passes in or as a paged search over the PurchaseItem table. Each row becomes a PurchaseItem on
 * the list's DataAccess, and a clone of it is stored in its vClone right after it is built. Paged
 * searches share the inherited currentPage counter, so a reset call must come before the forward
 * and back calls that follow it.
 */
package com.sylator.santa.list;

import com.sylator.santa.PurchaseItem;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurchaseItemList extends DataList<PurchaseItem>{

    /**
     * The item held in t is built on the given DataAccess. No rows are read until a select method
     * runs.
     */
    public PurchaseItemList(DataAccess dt) {
         this.t = new PurchaseItem(dt);
    }

    /**
     * Always throws UnsupportedOperationException, so callers must use selectAll or the paged
     * select.
     */
    @Override
    public void select() {
    throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The list is cleared before the query runs, so a null result leaves it empty. Unlike the
     * paged select, this method does not close the connection.
     */
    @Override
    public void selectAll(String query, ParameterValue[] param) {
         try {
            DataAccess dt = getDataAccess();
            getOriginalList().clear();
            ResultSet rslt = dt.select(query, param);
            if (rslt != null) {

                while (rslt.next()) {
                    // Under JDBC rules, a NULL quantity, costPrice, outStandingQty or sellingPrice
                    // reads as 0.
                    PurchaseItem purchaseItem = new PurchaseItem((rslt.getFloat("quantity")), rslt.getFloat("costPrice"), rslt.getDouble("sellingPrice"), rslt.getString("purchaseUnit"),    rslt.getString("purchaseCode"), rslt.getString("stockItemBarcode"),   rslt.getFloat("outStandingQty"), dt);
                    purchaseItem.vClone = purchaseItem.clone();
                    getOriginalList().add(purchaseItem);
                }
                rslt.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(PurchaseItemList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
         // Going forward the list is not cleared, so each page's rows are appended to the rows
         // already held; going back clears it.
         try {
            DataAccess dt = getDataAccess();
            if (reset) {
                currentPage = 0;
            }
            if (!forward) {
                // currentPage already points one past the page shown, so back subtracts two. With
                // page 3 shown, currentPage is 4; back sets it to 2, page 2 loads, and the
                // increment leaves 3. From page 0 or 1 it goes to 0.
                currentPage = currentPage > 1 ? currentPage - 2 : 0;
            }
            String query = "Select * From PurchaseItem Where ";
            for (ParameterValue pv : searchCondition.getParametersvalues()) {
                query += pv.getParameterName() + " like ? or ";
            }
            // Each name becomes "name like ?" joined by or. Cutting three characters drops the
            // last "or " and keeps a space, so the names quantity and purchaseUnit give "Where
            // quantity like ? or purchaseUnit like ? order by ...".
            query = query.substring(0, query.length() - 3);
            // The page size is fixed at 50. Offset is 50 times currentPage.
            query += "order by purchaseCode,stockItemBarcode ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
            ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

            ResultSet rs = dt.select(query, parameterValue);
            // A null result returns at once and leaves the list unchanged.
            if (rs == null) {
                return;
            }
            if (!forward) {
                getOriginalList().clear();
            }
            while (rs.next()) {
                // A row that fails to read is logged and skipped, and the loop goes on to the next
                // row. A failure inside rs.next itself falls to the outer handler.
                try {
                    PurchaseItem pur =new PurchaseItem((rs.getFloat("quantity")), rs.getFloat("costPrice"), rs.getDouble("sellingPrice"), rs.getString("purchaseUnit"),    rs.getString("purchaseCode"), rs.getString("stockItemBarcode"),   rs.getFloat("outStandingQty"), dt);
                    pur.vClone=pur.clone();
                    getOriginalList().add(pur);
                } catch (SQLException ex) {
                    Logger.getLogger(PurchaseItemList.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
            rs.close();
            // Reading page 0 leaves currentPage at 1, the next page forward. Back loaded the page
            // before the one shown, never below 0.
            currentPage++;
        } catch (SQLException ex) {
            Logger.getLogger(PurchaseItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // This runs on every path, including the early return on a null result.
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(PurchaseItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
}
