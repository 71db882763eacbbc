/*
 * Reads Replenishment rows into the inherited list, each built from balance, comment, purchase
 * code, quantity, barcode, transaction count and date. selectAll runs a query the caller supplies
 * and replaces the list's contents. select builds a LIKE search joined with or, orders it by
 * transactionCount and fetches one page at a time. Going forward it appends each page, and going
 * back it reloads an earlier page. SQL errors are logged rather than thrown.
 */
package com.sylator.santa.list;

import com.sylator.santa.Replenishment;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReplenishmentList extends DataList<Replenishment> {

    /**
     * The DataAccess is given to a new Replenishment held in t.
     */
    public ReplenishmentList(DataAccess dt) {

        t = new Replenishment(dt);
    }

    @Override
    public void select() {
        // Always throws; only the query-based loads are supported.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            DataAccess dt = this.getDataAccess();
            // Clearing first means a failed or empty query leaves the list empty.
            this.getOriginalList().clear();
            ResultSet rslt = dt.select(query, param);
            if (rslt != null) {
                while (rslt.next()) {
                    // balanceBf and quantity are read as floats; a NULL in either, or in
                    // transactionCount, reads as 0 under JDBC.
                    Replenishment replenishment = new Replenishment(rslt.getFloat("balanceBf"), rslt.getString("comment"),
                            rslt.getString("purchaseCode"), rslt.getFloat("quantity"), rslt.getString("stockItemBarcode"),
                            rslt.getInt("transactionCount"), rslt.getDate("Date"), dt);

                    // vClone takes the value of this class's Clone() method, spelled with a
                    // capital C.
                    replenishment.vClone = replenishment.Clone();
                    this.getOriginalList().add(replenishment);
                }
                rslt.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(ReplenishmentList.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        try {
            DataAccess dt = this.getDataAccess();

            // A reset starts at page 0. Going back from currentPage 3, which follows a load of
            // page 2, gives 1, so page 1 is reloaded; from currentPage 1 it gives 0.
            if (reset) {
                currentPage = 0;
            }
            if (!forward) {
                currentPage = currentPage > 1 ? currentPage - 2 : 0;
            }
            String query = "Select * From Replenishment Where ";
            // A row is selected when any column matches, since the LIKE tests are joined with or.
            for (ParameterValue pv : searchCondition.getParametersvalues()) {
                query += pv.getParameterName() + " like ? or ";
            }
            // Cutting three characters removes the final "or "; with the single column
            // stockItemBarcode the clause becomes "stockItemBarcode like ? " before the order by.
            query = query.substring(0, query.length() - 3);
            // Pages hold 50 rows ordered by transactionCount; Offset is 50 times currentPage.
            query += "order by transactionCount ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
            ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
            ResultSet rs = dt.select(query, parameterValue);
            if (null != rs) {
                // Clearing happens only after a result set arrives, so a null result leaves the
                // current rows in place.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    // A failure on one row is logged and that row skipped, and the loop goes on
                    // with the next; only a failure in rs.next() ends the loop through the outer
                    // catch.
                    try {
                        Replenishment replenishment = new Replenishment(rs.getFloat("balanceBf"), rs.getString("comment"), rs.getString("purchaseCode"), rs.getFloat("quantity"), rs.getString("stockItemBarcode"), rs.getInt("transactionCount"), rs.getDate("date"), dt);
                        replenishment.vClone = replenishment.Clone();
                        this.getOriginalList().add(replenishment);
                    } catch (SQLException ex) {
                        Logger.getLogger(ReplenishmentList.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // Runs after all rows are read; currentPage then names the next page forward.
                // Moving back loaded the page before the one shown, never below page 0.
                currentPage++;
                rs.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(ReplenishmentList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // The finally runs after both success and a logged failure, so select always
                // closes the connection.
                this.getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(ReplenishmentList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
}
