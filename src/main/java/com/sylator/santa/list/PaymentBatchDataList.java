/*
 * Reads payment batches from the PaymentBatch table and turns each row into a PaymentBatch object.
 * Most of the methods fill the list held by this object: the two selectAll overloads, the paged
 * select and SearchByDate, which builds a new list and fills it through selectAll. Two static
 * methods return their own lists instead: one holds unsynced batches that have a teller number,
 * the other holds autocomplete entries. Each row loader builds the batch, calls loadSales, stores
 * a clone in vClone and closes the connection in finally. The paged select keeps currentPage
 * between calls, so a search starts with reset and then pages forward or back.
 */
package com.sylator.santa.list;

import com.sylator.santa.PaymentBatch;
import com.sylator.santa.SearchClass;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;
import com.sylator.santa.ui.General;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PaymentBatchDataList extends DataList<PaymentBatch>
{

    public PaymentBatchDataList(DataAccess dm)
    {
        t = new PaymentBatch(dm);
    }

    public PaymentBatchDataList()
    {

    }

    @Override
    public void select()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The list is cleared before the query runs. If select returns null, the list stays empty; the
     * connection is closed either way. An SQLException is logged and not rethrown, so the list
     * keeps whatever rows were read before the failure.
     */
    @Override
    public void selectAll(String query, ParameterValue[] param)
    {
        try
        {
            DataAccess dt = getDataAccess();
            getOriginalList().clear();
            ResultSet rs = dt.select(query, param);
            if (rs != null)
            {

                while (rs.next())
                {
                    // Columns are read by name, so a missing one of these fourteen raises
                    // SQLException and ends the loop. As with any JDBC getter, a NULL amount,
                    // amountNotCash or amountDeposited arrives as 0.0, and a NULL syncFlag arrives
                    // as false.
                    PaymentBatch paymentBatch = new PaymentBatch(rs.getString("batchCode"),
                            rs.getDate("dateCreated"),  rs.getString("batchUser"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("store"), rs.getDouble("amount"),rs.getString("tellerNo"), rs.getString("syncError"), rs.getString("remark"), rs.getDouble("amountNotCash"), rs.getString("accountNo"), rs.getString("bankName"), rs.getDouble("amountDeposited"), getDataAccess());
                    // loadSales runs while rs is still open and before the clone is taken, so the
                    // snapshot put in vClone is made after the sales are attached.
                    paymentBatch.loadSales();
                    paymentBatch.vClone = paymentBatch.clone();
                    getOriginalList().add(paymentBatch);
                }
                rs.close();
            }
        } catch (SQLException ex)
        {
            Logger.getLogger(PaymentBatchDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                getDataAccess().closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(PaymentBatchDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Widens the two dates to whole days, from 00:00:00 on FromDate to the last millisecond of
     * ToDate. With FromDate equal to ToDate this covers one day. A null date throws
     * NullPointerException.
     */
    public static PaymentBatchDataList SearchByDate(java.sql.Date FromDate, java.sql.Date ToDate, DataAccess dt)
    {
        // getYear, getMonth and getDate return the local-time year offset from 1900 and the
        // zero-based month, which is what this constructor expects, so they pass straight back
        // without conversion.
        java.util.Date start = new java.util.Date(FromDate.getYear(), FromDate.getMonth(), FromDate.getDate(), 00, 00, 00);
        // Day plus one can run past the month, and the Date constructor rolls it over. A ToDate of
        // 31 January gives 1 February 00:00:00, and subtracting 1 ms gives 31 January
        // 23:59:59.999.
        java.util.Date end = new java.util.Date(new java.util.Date(ToDate.getYear(), ToDate.getMonth(), ToDate.getDate() + 1, 00, 00, 00).getTime() - 1);
        // BETWEEN includes both ends, and the rows come back with the highest batchCode first.
        String query = "Select * from PaymentBatch where dateCreated between ? and ?  ORDER by batchCode DESC";
        PaymentBatchDataList paymentBatchDataList = new PaymentBatchDataList(dt);
        // Both bounds are bound as TIMESTAMP so the time of day is kept, in the same order as the
        // two ? marks.
        paymentBatchDataList.selectAll(query, new ParameterValue[]
        {
            new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new java.sql.Timestamp(start.getTime())),
            new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new java.sql.Timestamp(end.getTime()))

        });

        return paymentBatchDataList;
    }

    /**
     * This is a field and not a local variable because the lambda in resetNumbering cannot assign
     * a local. It holds the last number handed out.
     */
    int counter = 0;

    /**
     * Static, so no list instance is touched. It selects batches whose tellerNo is non-blank after
     * TRIM and whose syncFlag equals false, bound as CHAR. Rows are built on da, and da's
     * connection is closed in finally. After an SQLException the rows read so far are returned.
     */
    public static List<PaymentBatch> selectAllPendingPostingPaymentBaqtch(DataAccess da)
    {
        List<PaymentBatch> result = new ArrayList<>();
        try
        {
             ResultSet rs = da.select("SELECT * FROM PaymentBatch WHERE (tellerNo IS NOT NULL AND TRIM(tellerNo) <> '') and syncFlag=?", new ParameterValue[]{new ParameterValue("syncFlag", JDBCType.CHAR, false)});

            if (rs != null)
            {

                while (rs.next())
                {
                    PaymentBatch paymentBatch = new PaymentBatch(rs.getString("batchCode"),
                            rs.getDate("dateCreated"),  rs.getString("batchUser"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("store"), rs.getDouble("amount"),rs.getString("tellerNo"), rs.getString("syncError"), rs.getString("remark"), rs.getDouble("amountNotCash"), rs.getString("accountNo"), rs.getString("bankName"), rs.getDouble("amountDeposited"), da);
                    paymentBatch.loadSales();
                    paymentBatch.vClone = paymentBatch.clone();
                    result.add(paymentBatch);
                }
                rs.close();
            }
        } catch (SQLException ex)
        {
            Logger.getLogger(PaymentBatchDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                da.closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(PaymentBatchDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return result;
    }

    /**
     * Numbers the rows 1 to n in list order, so three batches get 1, 2 and 3. On an empty list
     * nothing is set and counter stays 0.
     */
    public void resetNumbering()
    {
        counter = 0;
        getOriginalList().forEach((val)
                -> {
            counter = counter + 1;
            val.setSn(counter);
        });
    }

    /**
     * Loads the whole table with no filter and no order. The query and the close go through da,
     * while each row is built on getDataAccess(). After an SQLException the list keeps the rows
     * read before it.
     */
    public void selectAll(DataAccess da)
    {
        try
        {
            getOriginalList().clear();

            ResultSet rs = da.select("Select * from PaymentBatch", da.getEmptyParameterValues());
            if (rs != null)
            {

                while (rs.next())
                {

                    PaymentBatch paymentBatch = new PaymentBatch(rs.getString("batchCode"),
                            rs.getDate("dateCreated"),  rs.getString("batchUser"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("store"), rs.getDouble("amount"),rs.getString("tellerNo"), rs.getString("syncError"), rs.getString("remark"), rs.getDouble("amountNotCash"), rs.getString("accountNo"), rs.getString("bankName"), rs.getDouble("amountDeposited"), getDataAccess());
                    paymentBatch.loadSales();
                    paymentBatch.vClone = paymentBatch.clone();
                    getOriginalList().add(paymentBatch);
                }
                rs.close();
            }
        } catch (SQLException ex)
        {
            Logger.getLogger(PaymentBatchDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                da.closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(PaymentBatchDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Going forward rows are appended; going back clears the list first. At least one parameter
     * is needed, since the trim removes the trailing "or ".
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset)
    {
        DataAccess dt = getDataAccess();
        if (reset)
        {
            currentPage = 0;
        }
        if (!forward)
        {
            // After pages 0, 1 and 2 have loaded, currentPage is 3. Going back sets it to 1, page
            // 1 loads again, and the counter ends at 2. From 1 or 0 it goes to page 0.
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select  * From PaymentBatch Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues())
        {
            query += pv.getParameterName() + " like ? or ";
        }
        // With batchCode and tellerNo the text ends in "tellerNo like ? or ". Cutting three
        // characters removes "or " and keeps the space that comes before "order".
        query = query.substring(0, query.length() - 3);
        // Offset is pagesize times currentPage: with a page size of 20, currentPage 2 starts at
        // row 40. Only the search values are bound; the limit and offset are joined into the text.
        query += "order by batchCode ASC Limit " + pagesize + " Offset " + (pagesize * currentPage);
        // The values must come in the same order as the ? marks built in the loop above.
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try
        {
            if (rs != null)
            {
                // The list is cleared only after a result set arrives, so a null result keeps the
                // rows already held.
                if (!forward)
                {
                    getOriginalList().clear();
                }
                while (rs.next())
                {
                    PaymentBatch paymentBatch = new PaymentBatch(rs.getString("batchCode"),
                            rs.getDate("dateCreated"),  rs.getString("batchUser"), rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("store"), rs.getDouble("amount"),rs.getString("tellerNo"), rs.getString("syncError"), rs.getString("remark"), rs.getDouble("amountNotCash"), rs.getString("accountNo"), rs.getString("bankName"), rs.getDouble("amountDeposited"), getDataAccess());
                    paymentBatch.loadSales();
                    paymentBatch.vClone = paymentBatch.clone();
                    getOriginalList().add(paymentBatch);
                }
                // The page changes only when a result set came back, and then names the next page
                // forward. Moving back loaded the page before the one shown, never below 0.
                currentPage += 1;
                rs.close();
            }
        } catch (SQLException ex)
        {
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                dt.closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Finds searchString anywhere in batchCode, tellerNo or batchUser and returns one SearchClass
     * per match, keyed by batchCode and carrying a display label. Only batchCode, tellerNo and
     * amount are selected, so the loop can read no other column.
     */
    public static ArrayList<SearchClass> searchAutoComplete(String searchString, DataAccess dt) throws SQLException
    {
        ArrayList<SearchClass> result = new ArrayList<>();
        ResultSet rs;
        String va;

        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        // With % on both sides, LIKE matches the text at any position: "12" matches "B120".
        tempParamValue.add(new ParameterValue("batchCode", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("tellerNo", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("batchUser", JDBCType.VARCHAR, "%" + searchString + "%"));

        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        String query = "Select batchCode,tellerNo,amount from PaymentBatch Where ";

        for (ParameterValue pv : searchCondition.getParametersvalues())
        {
            query += pv.getParameterName() + " like ? or ";
        }
        query = query.substring(0, query.length() - 3);

        query += "order by batchCode ASC";
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        rs = dt.select(query, parameterValue);
        if (rs != null)
        {
            try
            {
                while (rs.next())
                {
                    String teller = rs.getString("tellerNo");
                    // The label is the batchCode, then "-Amt:" and the amount as formatted by
                    // General.formatDecimalToMoneyString, then the teller in parentheses, as in
                    // B7-Amt:<amount>(T3). A null or empty tellerNo adds nothing.
                    va = rs.getString("batchCode") + "-Amt:" + General.formatDecimalToMoneyString(rs.getDouble("amount"));
                    va +=(teller!=null && !teller.isEmpty()?"(" + teller + ")" :"");
                    result.add(new SearchClass(rs.getString("batchCode"), va));
                }
                rs.close();
                // The connection is closed here, after a full read and not in finally, so it is
                // closed only when select returned a result set.
                dt.closeConnection();
            } catch (Exception ex)
            {
                // rs cannot be null here. If closing it or the connection throws SQLException,
                // that exception leaves through the method's throws clause before the log line
                // runs.
                if (rs != null)
                {
                    rs.close();
                    dt.closeConnection();
                }
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }

        }
        return result;
    }

}
