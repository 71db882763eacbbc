/*
 * Loads cross-dock item rows from the database into the inherited originalList, turning each row
 * into a CrossDockItem that keeps a copy of itself in vClone. Both selectAll forms replace the
 * list: one runs a caller's query, the other reads the whole table through a given DataAccess.
 * select builds a paged LIKE search, and its currentPage counter carries over between calls. Every
 * read closes the connection in a finally block, and SQL errors are logged, leaving the list with
 * whatever rows were read.
 */
package com.sylator.santa.list;

import com.sylator.santa.CrossDockItem;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CrossDockItemDataList extends DataList<CrossDockItem> {

    /**
     * Stores a CrossDockItem built on dataAccess in t; getDataAccess reads the connection from t,
     * so the other methods depend on this constructor having run.
     */
    public CrossDockItemDataList(DataAccess dataAccess) {
        t = new CrossDockItem(dataAccess);
    }

    public CrossDockItemDataList() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void select() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void selectAll(String query, ParameterValue[] param) {
        try {
            DataAccess dt = this.getDataAccess();
            // The list is cleared before the query runs, so a failed or empty query leaves it
            // empty rather than showing the old rows.
            this.getOriginalList().clear();

            ResultSet rs = dt.select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    CrossDockItem obj = new CrossDockItem(
                            rs.getString("itemCode"),
                            rs.getString("itemName"),
                            rs.getInt("qty"),
                            rs.getDouble("price"),
                            rs.getString("parentCode"),
                            rs.getString("syncError"),
                            getDataAccess()
                            
                    );
                    // Keeps a copy of the row as loaded, taken before any edit touches the entity.
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                // The connection is closed in finally, also on a failure. A SQLException is logged,
                // not rethrown, and the list keeps the rows read before it.
                rs.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(CrossDockItemDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                this.getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(CrossDockItemDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public void selectAll(DataAccess da) {
        try {
            
            this.getOriginalList().clear();
            // Distinct collapses identical rows. The query takes no parameters, so the empty
            // parameter set from the same DataAccess is passed.
            ResultSet rs = da.select("Select Distinct * from CrossDockItem", da.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    // Rows are read through da, but each item is built with getDataAccess(), the
                    // access object of the entity in t, not with da.
                    CrossDockItem obj = new CrossDockItem(
                            rs.getString("itemCode"),
                            rs.getString("itemName"),
                            rs.getInt("qty"),
                            rs.getDouble("price"),
                            rs.getString("parentCode"),
                            rs.getString("syncError"),
                            getDataAccess()
                    );
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                rs.close();
            }

        } catch (SQLException ex) {
            Logger.getLogger(CrossDockItemDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // The connection closed here is the one on da, the DataAccess passed in.
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(CrossDockItemDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        DataAccess dt = this.getDataAccess();
        if (reset) {
            this.currentPage = 0;
        }
        if (!forward) {
            // currentPage sits one past the page shown, so going back moves it two steps. With
            // pagesize 50, showing page 2 leaves currentPage at 3; going back sets it to 1, and
            // the query uses Offset 50. reset runs first, so a reset combined with a backward move
            // still ends at 0.
            this.currentPage = this.currentPage > 1 ? this.currentPage - 2 : 0;
        }
        
        String query = "Select  * From CrossDockItem Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query += pv.getParameterName() + " like ? or ";
        }
        // drop the trailing "or "
        query = query.substring(0, query.length() - 3);
        // The space left after the last '?' keeps it apart from 'order by': two parameters give 'a
        // like ? or b like ? order by'. The offset is pagesize times currentPage, so page 3 starts
        // at row 150.
        query += "order by name ASC Limit " + this.pagesize + " Offset " + (this.pagesize * this.currentPage);
        ParameterValue parameterValue[] = searchCondition.ConvertoparameterValuesArray();

        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                if (!forward) {
                    // Only a backward move clears the list. Forward reads, including a reset read
                    // that moves forward, append the new page to the rows already held.
                    this.getOriginalList().clear();
                }
                while (rs.next()) {
                    CrossDockItem obj = new CrossDockItem(
                            rs.getString("itemCode"),
                            rs.getString("itemName"),
                            rs.getInt("qty"),
                            rs.getDouble("price"),
                            rs.getString("parentCode"),
                            rs.getString("syncError"),
                            getDataAccess()
                    );
                    obj.vClone = obj.clone();
                    getOriginalList().add(obj);
                }
                // currentPage moves after the rows are loaded, so loading page 0 leaves it at 1,
                // the next page forward. Back loaded the page before the one shown, never below 0.
                this.currentPage++;
                rs.close();
            }
        } catch (SQLException ex) {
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
