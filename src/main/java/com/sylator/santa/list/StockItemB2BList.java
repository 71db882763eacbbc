/*
 * Loads StockItemB2B rows into the inherited list in three ways: the whole table, or one exact
 * code, through selectAll, and a paged LIKE search through select, with searchStock choosing
 * between them. Each way ends in read, which turns every row into an item, numbers it after the
 * items already held, and closes the result set and the connection. BatchInsert goes the other way
 * and writes the held items back as one batch. The static methods delete rows or build
 * autocomplete entries without touching any list.
 */
package com.sylator.santa.list;

import com.sylator.santa.SearchClass;
import com.sylator.santa.StockItemB2B;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds StockItemB2B rows, the hub's stock for B2B sales, read from the StockItemB2B table.
 * Every loader numbers the items from 1 with setSn and keeps a clone of each item in vclone.
 */
public class StockItemB2BList extends DataList<StockItemB2B> {

    public StockItemB2BList(DataAccess da) {
        t = new StockItemB2B(da);
    }

    @Override
    public void select() {

    }

    /**
     * Every field is matched with LIKE '%text%'. An empty search loads the whole table.
     */
    public void searchStock(String searchString) {
        // Each of the six columns gets the same pattern: "ab" becomes "%ab%", which matches any
        // value containing ab.
        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        tempParamValue.add(new ParameterValue("companyName", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("make", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("name", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("size", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("itemCode", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("storeName", JDBCType.VARCHAR, "%" + searchString + "%"));
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        if (searchString != null && !searchString.equals("")) {
            // select never clears the list on a forward call, so it is cleared here; a new search
            // then starts on its first page instead of being appended to the previous results.
            getOriginalList().clear();
            select(searchCondition, true, true);
        } else {
            // A null search string also takes this path.
            this.selectAll("Select * From StockItemB2B order by name", getDataAccess().getEmptyParameterValues());
        }
    }

    /**
     * Loads the items whose itemCode equals the argument.
     */
    public void searPrecise(String searString) {
        // Equality, not LIKE, so only an exact code matches; Distinct drops rows that repeat in
        // every column.
        selectAll("Select Distinct * From StockItemB2B where itemCode=? order by name",
                new ParameterValue[]{new ParameterValue("itemCode", JDBCType.VARCHAR, searString)});
    }

    /**
     * Clears the list, then loads the rows of the query.
     */
    @Override
    public void selectAll(String query, ParameterValue[] param) {
        // Clearing first makes read number the items from 1.
        getOriginalList().clear();
        read(getDataAccess().select(query, param));
    }

    /**
     * Appends the rows matching any of the conditions, a page at a time. Going back replaces the
     * list with the page.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        // currentPage counts the pages already fetched, and the offset below is currentPage *
        // pagesize.
        if (reset) {
            currentPage = 0;
        }
        if (!forward) {
            // Going back steps two pages: one for the page just shown and one to reach the page
            // before it. With pagesize 20 and two pages loaded (currentPage 2), it becomes 0, the
            // offset is 0, the first page is loaded again, and currentPage ends at 1. From 1 or 0
            // it stays at 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select * From StockItemB2B Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            // The conditions are ORed, so a row matches if any named column matches its pattern;
            // the name goes into the query text, while the value is bound to its "?".
            query += pv.getParameterName() + " like ? or ";
        }
        // Cutting three characters drops the trailing "or " and leaves a space before "order". For
        // the six columns of searchStock, with pagesize 20 and currentPage 0, the text ends
        // "storeName like ? order by itemCode ASC Limit 20 Offset 0".
        query = query.substring(0, query.length() - 3) + "order by itemCode ASC Limit " + pagesize + " Offset " + (currentPage * pagesize);
        if (!forward) {
            // A backward page replaces the list; a forward page is appended to it.
            getOriginalList().clear();
        }
        read(getDataAccess().select(query, searchCondition.ConvertoparameterValuesArray()));
        // Raised after the read, so the next forward call fetches the following page.
        currentPage++;
    }

    /**
     * A null result set leaves the list as it is.
     */
    private void read(ResultSet rs) {
        if (rs == null) {
            return;
        }
        try {
            // Serial numbers continue from the current size, so a second page of 20 after a first
            // page of 20 starts at 21.
            int i = getOriginalList().size() + 1;
            while (rs.next()) {
                StockItemB2B stockItem = new StockItemB2B(rs.getString("itemCode"), rs.getString("companyName"),
                        rs.getDouble("costPrice"), rs.getString("make"), rs.getString("name"), rs.getString("size"),
                        rs.getDate("lastSyncDate"), rs.getFloat("quantity"), rs.getFloat("netWeight"), rs.getDouble("price"),
                        rs.getBoolean("isActive"), rs.getBoolean("syncFlag"), rs.getString("storeName"), getDataAccess());
                stockItem.setSn(i++);
                // The clone keeps the item as it was loaded, alongside the copy held in the list.
                stockItem.vclone = stockItem.clone();
                getOriginalList().add(stockItem);
            }
        } catch (SQLException ex) {
            Logger.getLogger(StockItemB2BList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Runs after a failed read too, so the result set and the connection are closed either
            // way. An SQLException from the loop is only logged, and the items read before it stay
            // in the list.
            try {
                rs.close();
                getDataAccess().closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockItemB2BList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Writes every item in the list as one batch, in the column order of StockItemB2B.insertQuery.
     */
    public void BatchInsert() throws Exception {
        List<ParameterValue[]> parameters = new ArrayList<>();
        for (StockItemB2B val : getOriginalList()) {
            // Thirteen values per item, giving one parameter array per row of the batch.
            parameters.add(new ParameterValue[]{new ParameterValue("itemCode", JDBCType.VARCHAR, val.getItemCode()),
                new ParameterValue("companyName", JDBCType.VARCHAR, val.getCompanyName()),
                new ParameterValue("costPrice", JDBCType.DOUBLE, val.getCostPrice()),
                new ParameterValue("make", JDBCType.VARCHAR, val.getMake()),
                new ParameterValue("name", JDBCType.VARCHAR, val.getName()),
                new ParameterValue("quantity", JDBCType.FLOAT, val.getQuantity()),
                new ParameterValue("price", JDBCType.DOUBLE, val.getPrice()),
                new ParameterValue("size", JDBCType.VARCHAR, val.getSize()),
                new ParameterValue("netWeight", JDBCType.FLOAT, val.getNetWeight()),
                new ParameterValue("syncFlag", JDBCType.CHAR, val.getSyncFlag()),
                new ParameterValue("isActive", JDBCType.CHAR, val.getIsActive()),
                new ParameterValue("lastSyncDate", JDBCType.DATE, val.getLastSyncDate()),
                new ParameterValue("storeName", JDBCType.VARCHAR, val.getStoreName())});
        }
        getDataAccess().performDbOperationBatch(StockItemB2B.insertQuery, parameters);
    }

    public static void deleteAll(DataAccess da) throws Exception {
        // Removes every row of the table.
        da.performDbOperation("Delete From StockItemB2B", da.getEmptyParameterValues());
    }

    /**
     * Runs the statement with its parameters.
     */
    public static void deleteAll(String qry, ParameterValue[] parameterValues, DataAccess da) throws Exception {
        // Nothing in this method ties qry to the StockItemB2B table or to a delete.
        da.performDbOperation(qry, parameterValues);
    }

    /**
     * Items whose name, code or make contains the text, labelled "name[itemCode]Qty:quantity".
     */
    public static List<SearchClass> selectAutoComplete(String searchString, DataAccess dt) throws SQLException {
        List<SearchClass> result = new ArrayList<>();
        String query = "Select Distinct * From StockItemB2B Where name like ? or itemCode like ? or make like ? order by itemCode ASC";
        ResultSet rs = dt.select(query, new ParameterValue[]{new ParameterValue("name", JDBCType.VARCHAR, "%" + searchString + "%"),
            new ParameterValue("itemCode", JDBCType.VARCHAR, "%" + searchString + "%"),
            new ParameterValue("make", JDBCType.VARCHAR, "%" + searchString + "%")});
        // A null result set gives an empty list.
        if (rs != null) {
            try {
                while (rs.next()) {
                    // An item named Rice with code A1 and quantity 5 is labelled
                    // "Rice[A1]Qty:5.0", since the float prints with a decimal part; the item code
                    // is the entry's key.
                    result.add(new SearchClass(rs.getString("itemCode"), rs.getString("name") + "[" + rs.getString("itemCode") + "]" + "Qty:" + rs.getFloat("quantity")));
                }
            } finally {
                // Closes the result set and the connection before an SQLException from the loop
                // reaches the caller.
                rs.close();
                dt.closeConnection();
            }
        }
        return result;
    }
}
