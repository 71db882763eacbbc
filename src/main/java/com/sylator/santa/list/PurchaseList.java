/*
 * Loads Purchase rows into the inherited list, either from a query the caller passes in or as a
 * paged search over the Purchase table ordered by purchaseCode. Each row becomes a Purchase on the
 * list's DataAccess, with a copy from its Clone method stored in vClone. The paged search moves
 * the inherited currentPage counter, so back and forward results depend on the calls made before.
 * Neither method closes the connection.
 */
package com.sylator.santa.list;

import com.sylator.santa.Purchase;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PurchaseList extends DataList<Purchase>{

    public PurchaseList(DataAccess ds) {
        this.t = new Purchase(ds);
       
    }

    /**
     * Always throws, so instances must come from the constructor that takes a DataAccess.
     */
    public PurchaseList() {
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
                // The list is cleared before the query, so a null result leaves it empty.
                getOriginalList().clear();
                ResultSet rslt = dt.select(query, param);
                if (rslt != null) {
                    while (rslt.next()) {
                        Purchase purchase = new Purchase(rslt.getDouble("balance"), rslt.getString("supplierName"),  rslt.getString("companyName"), rslt.getDouble("totalAmount")  , rslt.getString("purchaseCode"), rslt.getString("purchasingOfficer"),rslt.getDate("date"),rslt.getString("mainPurchase"), rslt.getString("comment"), rslt.getBoolean("modified"), dt);
                        // Purchase is copied through its Clone method, where the other lists call
                        // clone.
                        purchase.vClone= purchase.Clone();
                        getOriginalList().add(purchase);

                    }
                    rslt.close();
                }
            } catch (SQLException ex) {
                Logger.getLogger(PurchaseList.class.getName()).log(Level.SEVERE, null, ex);
            }

        }


    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
            try {
                DataAccess dt = getDataAccess();
                if (reset) {
                    currentPage = 0;
                }
                if (!forward) {
                    // currentPage points one past the page shown. With page 2 shown it is 3, so
                    // back sets it to 1, and the increment leaves 2. From page 0 or 1, back goes
                    // to 0.
                    currentPage = currentPage > 1 ? currentPage - 2 : 0;
                }
                String query = "Select  * From Purchase Where ";
                for (ParameterValue pv : searchCondition.getParametersvalues()) {
                    query += pv.getParameterName() + " like ? or ";
                }
                // Cutting three characters removes the last "or " and keeps a space. For example,
                // the names supplierName and comment give "Where supplierName like ? or comment
                // like ? order by ...".
                query = query.substring(0, query.length() - 3);
                // Pages hold 50 rows. The offset is 50 times currentPage.
                query += "order by purchaseCode ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
                ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

                ResultSet rslt = dt.select(query, parameterValue);
                // A null result leaves the list unchanged.
                if (rslt != null) {

                    if (!forward) {
                        // Clearing only after a non-null result keeps the page already shown if
                        // the query returns nothing.
                        getOriginalList().clear();
                    }
                    while (rslt.next()) {
                        // A row that fails to read is logged and skipped, and the loop moves on. A
                        // failure in rslt.next goes to the outer handler.
                        try {

                           Purchase purchase = new Purchase(rslt.getDouble("balance"), rslt.getString("supplierName"),  rslt.getString("companyName"), rslt.getDouble("totalAmount")  , rslt.getString("purchaseCode"), rslt.getString("purchasingOfficer"),rslt.getDate("date"),rslt.getString("mainPurchase"), rslt.getString("comment"), rslt.getBoolean("modified"), dt);
                           purchase.vClone=purchase.Clone();
                           getOriginalList().add(purchase);

                        } catch (SQLException ex) {
                            Logger.getLogger(PurchaseList.class.getName()).log(Level.SEVERE, null, ex);
                        }

                    }

                    rslt.close();
                    // Reading page 0 gives 1, the next page forward. Back loaded the page before
                    // the one shown, never below 0.
                    currentPage++;

                }

            } catch (SQLException ex) {
                Logger.getLogger(PurchaseList.class.getName()).log(Level.SEVERE, null, ex);
            }
    }
    
}
