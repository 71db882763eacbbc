/*
 * Loads rows of the Request table into Request objects, either into the inherited original list
 * or, for searchRequest, into a new ArrayList. Each loader runs a parameterized select through a
 * DataAccess, builds one Request per row from named columns, stores a clone of it in vClone, then
 * closes the result set and the connection. On SQLException the list-filling methods log and call
 * closeQuietly. Every list-filling method clears the list before reading except paged select going
 * forward, which appends. Paged select keeps its position in the inherited currentPage and
 * pagesize fields between calls.
 */
package com.sylator.santa.list;

import com.sylator.santa.Request;
import com.sylator.santa.RequestStatus;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Typed as DataList<Request>, so the inherited original list holds Request objects, and the
 * overridden selectAll and select fill it through getDataAccess().
 */
public class RequestDataList extends DataList<Request> {

    /**
     * Stores a Request bound to da in the inherited field t; the no-argument constructor leaves t
     * unset.
     */
    public RequestDataList(DataAccess da) {
        t = new Request(da);
    }

    public RequestDataList() {
    }

    /**
     * Overrides the no-argument select with an empty body, so a call leaves the list unchanged.
     */
    @Override
    public void select() {

    }

    /**
     * Runs the caller's query with its parameters through the list's own DataAccess. The query
     * must return every column label read below, or getString and its siblings throw SQLException.
     * Its body matches selectAll(String, ParameterValue[]).
     */
    public void selectAllWithCode(String query, ParameterValue param[]) {
        Request temp;
        ResultSet rs = null;
        try {
            // The list is cleared before the query runs, so a null result set leaves it empty
            // rather than holding the previous rows.
            this.getOriginalList().clear();
            rs = this.getDataAccess().select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    // Arguments are positional, so their order must follow the Request
                    // constructor. The last argument is the DataAccess the row was read through.
                    temp = new Request(rs.getString("transferId"), rs.getInt("docEntry"),
                            rs.getString("code"), rs.getString("reason"), rs.getString("status"),
                            rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"),
                            rs.getString("requestType"), rs.getDate("requestDate"),
                            rs.getDate("dateAccept"), rs.getString("originatedUser"),
                            rs.getBoolean("isNew"), rs.getString("approvingUser"),
                            rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"),
                            rs.getString("acceptedComment"), rs.getString("toStoreCode"),
                            rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"),
                            rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"),
                            rs.getBoolean("isPrinted"), rs.getString("toStoreName"),
                            rs.getString("fromStoreName"), rs.getBoolean("autoRelease"),
                            rs.getString("declineBy"), rs.getBoolean("isRecall"),rs.getBoolean("isB2B"), this.getDataAccess());
                    // The clone is taken before the object is added or edited, so vClone holds the
                    // values exactly as read from this row.
                    temp.vClone = temp.clone();
                    this.getOriginalList().add(temp);
                }

                // Closing happens only inside the non-null branch; when select returns null,
                // neither the result set nor the connection is touched here.
                rs.close();
                this.getDataAccess().closeConnection();

            }
        } catch (SQLException ex) {
            // Rows read before the failing call stay in the list, because the catch does not clear
            // it.
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            closeQuietly(rs, this.getDataAccess());
        }

    }

    /**
     * Uses the passed da, not the list's own DataAccess, both for the query and for every Request
     * built. It binds empty parameter values, so the query text must have no placeholders.
     */
    public void selectAll(String query, DataAccess da) {
        Request temp;
        ResultSet rs = null;
        try {
            this.getOriginalList().clear();
            rs = da.select(query, da.getEmptyParameterValues());
            if (rs != null) {
                while (rs.next()) {
                    temp = new Request(rs.getString("transferId"), rs.getInt("docEntry"),
                            rs.getString("code"), rs.getString("reason"), rs.getString("status"),
                            rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"),
                            rs.getString("requestType"), rs.getDate("requestDate"),
                            rs.getDate("dateAccept"), rs.getString("originatedUser"),
                            rs.getBoolean("isNew"), rs.getString("approvingUser"),
                            rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"),
                            rs.getString("acceptedComment"), rs.getString("toStoreCode"),
                            rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"),
                            rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"),
                            rs.getBoolean("isPrinted"), rs.getString("toStoreName"),
                            rs.getString("fromStoreName"), rs.getBoolean("autoRelease"),
                            rs.getString("declineBy"), rs.getBoolean("isRecall"),rs.getBoolean("isB2B"), da);
                    temp.vClone = temp.clone();
                    this.getOriginalList().add(temp);
                }

                rs.close();
                da.closeConnection();

            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            closeQuietly(rs, da);
        }
    }

    /**
     * Fills the list with requests where storeCode is either the sender or the receiver, and the
     * request either falls in the date window or is not COMPLETED. Newest are first, and at most
     * 50 rows are kept.
     */
    public void selectAllByDateWithNotCompleted(Date from, Date to, DataAccess da, String storeCode) {
        Request temp;
        ResultSet rs = null;
        try {

            // Rebuilds the bounds from the calendar fields alone, so the window runs from midnight
            // of the from day to the last millisecond of the to day, whatever time of day the
            // arguments carry.
            Date start = new Date(from.getYear(), from.getMonth(), from.getDate(), 0, 0, 0);
            // Adding one to the day lets the Date constructor roll over month ends. For to = 31
            // January 15:30, it builds 1 February 00:00, and subtracting 1 ms gives 31 January
            // 23:59:59.999.
            Date end = new Date(new Date(to.getYear(), to.getMonth(), to.getDate() + 1, 0, 0, 0).getTime() - 1);
            this.getOriginalList().clear();
            // The parentheses make the store filter apply to both branches of the OR. A request
            // outside the window that is not COMPLETED still appears, and LIMIT 50 is applied
            // after the descending sort. The values are listed in placeholder order: store, store,
            // start, end, status.
            rs = da.select("Select * from Request where (fromStoreCode=? or toStoreCode=?) and (REQUESTDATE  between ? and ? or STATUS<>?) order by REQUESTDATE desc LIMIT 50", new ParameterValue[]{
                new ParameterValue("fromStoreCode", JDBCType.VARCHAR, storeCode),
                new ParameterValue("toStoreCode", JDBCType.VARCHAR, storeCode),
                new ParameterValue("requestDate", JDBCType.TIMESTAMP, new Timestamp(start.getTime())),
                new ParameterValue("requestDate", JDBCType.TIMESTAMP, new Timestamp(end.getTime())),
                new ParameterValue("requestDate", JDBCType.VARCHAR, RequestStatus.COMPLETED.name())});
            if (rs != null) {
                while (rs.next()) {
                    temp = new Request(rs.getString("transferId"), rs.getInt("docEntry"),
                            rs.getString("code"), rs.getString("reason"), rs.getString("status"),
                            rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"),
                            rs.getString("requestType"), rs.getDate("requestDate"),
                            rs.getDate("dateAccept"), rs.getString("originatedUser"),
                            rs.getBoolean("isNew"), rs.getString("approvingUser"),
                            rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"),
                            rs.getString("acceptedComment"), rs.getString("toStoreCode"),
                            rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"),
                            rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"),
                            rs.getBoolean("isPrinted"), rs.getString("toStoreName"),
                            rs.getString("fromStoreName"), rs.getBoolean("autoRelease"),
                            rs.getString("declineBy"), rs.getBoolean("isRecall"),rs.getBoolean("isB2B"), da);
                    temp.vClone = temp.clone();
                    this.getOriginalList().add(temp);
                }

                rs.close();
                da.closeConnection();

            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            closeQuietly(rs, da);
        }
    }

    /**
     * Fills the list from every store, with no row cap, newest first.
     */
    public void selectApprovedByDateWithNotCompleted(Date from, Date to, DataAccess da) {
        Request temp;
        ResultSet rs = null;
        try {

            // Same midnight-to-last-millisecond window as selectAllByDateWithNotCompleted. For
            // from = 5 May 09:00, start becomes 5 May 00:00.
            Date start = new Date(from.getYear(), from.getMonth(), from.getDate(), 0, 0, 0);
            Date end = new Date(new Date(to.getYear(), to.getMonth(), to.getDate() + 1, 0, 0, 0).getTime() - 1);
            this.getOriginalList().clear();
            // AND binds tighter than OR, so the query returns three groups: every request in the
            // window whatever its status, plus every APPROVED request and every RETURNED request
            // from any date.
            rs = da.select("Select * from Request where  REQUESTDATE between ? and ? or STATUS=? or STATUS=? order by REQUESTDATE desc", new ParameterValue[]{
                new ParameterValue("requestDate", JDBCType.TIMESTAMP, new Timestamp(start.getTime())),
                new ParameterValue("requestDate", JDBCType.TIMESTAMP, new Timestamp(end.getTime())),
                new ParameterValue("requestDate", JDBCType.VARCHAR, RequestStatus.APPROVED.name()),
                new ParameterValue("requestDate", JDBCType.VARCHAR, RequestStatus.RETURNED.name())});
            if (rs != null) {
                while (rs.next()) {
                    temp = new Request(rs.getString("transferId"), rs.getInt("docEntry"),
                            rs.getString("code"), rs.getString("reason"), rs.getString("status"),
                            rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"),
                            rs.getString("requestType"), rs.getDate("requestDate"),
                            rs.getDate("dateAccept"), rs.getString("originatedUser"),
                            rs.getBoolean("isNew"), rs.getString("approvingUser"),
                            rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"),
                            rs.getString("acceptedComment"), rs.getString("toStoreCode"),
                            rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"),
                            rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"),
                            rs.getBoolean("isPrinted"), rs.getString("toStoreName"),
                            rs.getString("fromStoreName"), rs.getBoolean("autoRelease"),
                            rs.getString("declineBy"), rs.getBoolean("isRecall"),rs.getBoolean("isB2B"), da);
                    temp.vClone = temp.clone();
                    this.getOriginalList().add(temp);
                }

                rs.close();
                da.closeConnection();

            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            closeQuietly(rs, da);
        }
    }

    /**
     * Returns a new list and leaves the instance list untouched. An SQLException from the select,
     * or from a close inside the catch, reaches the caller.
     */
    public static ArrayList<Request> searchRequest(String searchString, DataAccess dt, String storeCode) throws SQLException {

        Request temp = null;
        ArrayList<Request> result = new ArrayList<>();
        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        // The wildcards on both sides match any code containing the text. For example, "TR1"
        // becomes "%TR1%". Any % or _ inside searchString also acts as a LIKE wildcard.
        tempParamValue.add(new ParameterValue("Code", JDBCType.VARCHAR, "%" + searchString + "%"));

        SearchCondition searchCondition = new SearchCondition();

        searchCondition.setParametersvalues(tempParamValue);
        // The store filter is ANDed only with the first like term. With the single condition built
        // here, the result is the store filter AND Code like the pattern.
        String query = "Select * From Request Where (fromStoreCode=? or toStoreCode=?) and ";

        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query = query + pv.getParameterName() + " like ? or ";
        }

        // Strips the trailing "or " left by the loop and keeps the space before it. So "... and
        // Code like ? or " becomes "... and Code like ? ", which the order clause can follow
        // directly.
        query = query.substring(0, query.length() - 3);

        query = query + "order by Code ASC";

        // store code placeholders come first, followed by the search condition values
        ParameterValue[] conditionValues = searchCondition.ConvertoparameterValuesArray();
        // Two slots are added for the store placeholders. With the one condition here, the array
        // has 3 values: storeCode, storeCode, then the pattern.
        ParameterValue[] parameterValue = new ParameterValue[conditionValues.length + 2];
        parameterValue[0] = new ParameterValue("fromStoreCode", JDBCType.VARCHAR, storeCode);
        parameterValue[1] = new ParameterValue("toStoreCode", JDBCType.VARCHAR, storeCode);
        System.arraycopy(conditionValues, 0, parameterValue, 2, conditionValues.length);

        // This call sits outside the try, so a failure in the select itself propagates to the
        // caller.
        ResultSet rs = dt.select(query, parameterValue);
        if (rs != null) {
            try {
                while (rs.next()) {
                    temp = new Request(rs.getString("transferId"), rs.getInt("docEntry"),
                            rs.getString("code"), rs.getString("reason"), rs.getString("status"),
                            rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"),
                            rs.getString("requestType"), rs.getDate("requestDate"),
                            rs.getDate("dateAccept"), rs.getString("originatedUser"),
                            rs.getBoolean("isNew"), rs.getString("approvingUser"),
                            rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"),
                            rs.getString("acceptedComment"), rs.getString("toStoreCode"),
                            rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"),
                            rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"),
                            rs.getBoolean("isPrinted"), rs.getString("toStoreName"),
                            rs.getString("fromStoreName"), rs.getBoolean("autoRelease"),
                            rs.getString("declineBy"), rs.getBoolean("isRecall"),rs.getBoolean("isB2B"), dt);
                    temp.vClone = temp.clone();
                    result.add(temp);
                }

                rs.close();
                dt.closeConnection();
            }catch(Exception ex){
                if (rs != null) {
                rs.close();
                dt.closeConnection();
            }
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);}
            
        }

        // Empty when the select returned null or no code matched.
        return result;
    }

    /**
     * Same loading as selectAllWithCode, reading through the list's own DataAccess with the
     * caller's parameters.
     */
    @Override
    public void selectAll(String query, ParameterValue[] param) {
        Request temp;
        ResultSet rs = null;
        try {
            getOriginalList().clear();
            rs = getDataAccess().select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    temp = new Request(rs.getString("transferId"), rs.getInt("docEntry"),
                            rs.getString("code"), rs.getString("reason"), rs.getString("status"),
                            rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"),
                            rs.getString("requestType"), rs.getDate("requestDate"),
                            rs.getDate("dateAccept"), rs.getString("originatedUser"),
                            rs.getBoolean("isNew"), rs.getString("approvingUser"),
                            rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"),
                            rs.getString("acceptedComment"), rs.getString("toStoreCode"),
                            rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"),
                            rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"),
                            rs.getBoolean("isPrinted"), rs.getString("toStoreName"),
                            rs.getString("fromStoreName"), rs.getBoolean("autoRelease"),
                            rs.getString("declineBy"), rs.getBoolean("isRecall"),rs.getBoolean("isB2B"), this.getDataAccess());
                    temp.vClone = temp.clone();
                    getOriginalList().add(temp);
                }

                rs.close();
                getDataAccess().closeConnection();

            }
        } catch (SQLException ex) {
            Logger.getLogger(RequestDataList.class.getName()).log(Level.SEVERE, null, ex);
            closeQuietly(rs, getDataAccess());
        }
    }

    /**
     * Returns the total number of Request rows, or 0 when the result set is null, has no row, or
     * an SQLException occurs. A 0 therefore does not tell an empty table from a failure.
     */
    public static int getCount(DataAccess dac) {
        ResultSet rslt = null;
        try {

            rslt = dac.select("SELECT COUNT(*) FROM Request", dac.getEmptyParameterValues());
            if (rslt == null) {
                return 0;
            } else {
                if (rslt.next()) {
                    // Reads the unaliased COUNT(*) by the label COUNT, which relies on the
                    // database naming that column COUNT.
                    int count = rslt.getInt("COUNT");
                    rslt.close();
                    dac.closeConnection();
                    return count;
                } else {
                    rslt.close();
                    dac.closeConnection();
                    return 0;
                }

            }
        } catch (SQLException ex) {
            Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
            closeQuietly(rslt, dac);
            return 0;
        }
    }

    /**
     * Its body matches selectAll(String, ParameterValue[]). Whatever tables the query joins, its
     * result must carry every column label read below.
     */
    public void selectAllJoin(String query, ParameterValue[] param) {
        Request temp;
        ResultSet rs = null;
        try {
            getOriginalList().clear();
            rs = getDataAccess().select(query, param);
            if (rs != null) {
                while (rs.next()) {
                    temp = new Request(rs.getString("transferId"), rs.getInt("docEntry"),
                            rs.getString("code"), rs.getString("reason"), rs.getString("status"),
                            rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"),
                            rs.getString("requestType"), rs.getDate("requestDate"),
                            rs.getDate("dateAccept"), rs.getString("originatedUser"),
                            rs.getBoolean("isNew"), rs.getString("approvingUser"),
                            rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"),
                            rs.getString("acceptedComment"), rs.getString("toStoreCode"),
                            rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"),
                            rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"),
                            rs.getBoolean("isPrinted"), rs.getString("toStoreName"),
                            rs.getString("fromStoreName"), rs.getBoolean("autoRelease"),
                            rs.getString("declineBy"), rs.getBoolean("isRecall"),rs.getBoolean("isB2B"), this.getDataAccess());
                    temp.vClone = temp.clone();
                    getOriginalList().add(temp);
                }

                rs.close();
                getDataAccess().closeConnection();

            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            closeQuietly(rs, getDataAccess());
        }
    }

    /**
     * Appends one page of rows matching any of the conditions, ordered by code; going back
     * replaces the list with the page. Reset restarts from offset 0.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset) {
        // The DataAccess is read once here and used for the select and for closeQuietly.
        DataAccess dt = this.getDataAccess();
        if (reset) {
            currentPage = 0;
        }
        // Going back needs two steps, because currentPage already names the page after the one
        // shown. With pages 0 to 2 shown, currentPage is 3 and becomes 1; from 1 or 0 it becomes
        // 0.
        if (!forward) {
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        }
        String query = "Select * From Request Where ";
        // Each condition adds a "name like ?" term and all terms are joined by OR, so a row
        // matching any one of them qualifies.
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query = query + pv.getParameterName() + " like ? or ";
        }
        // searchCondition must hold at least one parameter, because only the loop appends the "or
        // " that this removes.
        query = query.substring(0, query.length() - 3);

        // Page size is fixed at 50. The offset is the page currentPage names; going back first
        // moved it to the page before the one last shown, never below page 0.
        query = query + "order by code ASC Limit " + pagesize + " Offset " + currentPage * pagesize;

        // Values come out in the same order the loop named them, so each one binds to its own like
        // placeholder.
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();

        ResultSet rs = dt.select(query, parameterValue);
        try {
            if (rs != null) {
                // The list is cleared only after a non-null result set arrives, so a null result
                // set going back leaves the current rows in place.
                if (!forward) {
                    getOriginalList().clear();
                }
                while (rs.next()) {
                    Request temp = new Request(rs.getString("transferId"), rs.getInt("docEntry"),
                            rs.getString("code"), rs.getString("reason"), rs.getString("status"),
                            rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"),
                            rs.getString("requestType"), rs.getDate("requestDate"),
                            rs.getDate("dateAccept"), rs.getString("originatedUser"),
                            rs.getBoolean("isNew"), rs.getString("approvingUser"),
                            rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"),
                            rs.getString("acceptedComment"), rs.getString("toStoreCode"),
                            rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"),
                            rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"),
                            rs.getBoolean("isPrinted"), rs.getString("toStoreName"),
                            rs.getString("fromStoreName"), rs.getBoolean("autoRelease"),
                            rs.getString("declineBy"), rs.getBoolean("isRecall"),rs.getBoolean("isB2B"), this.getDataAccess());
                    temp.vClone = temp.clone();
                    // Going forward the list is not cleared, so rows from successive calls
                    // accumulate.
                    getOriginalList().add(temp);
                }
                // The counter moves only after a non-null result set has been read, and then names
                // the next page to load going forward.
                currentPage++;

                rs.close();
                this.getDataAccess().closeConnection();

            }
        } catch (SQLException ex) {
            // An exception while reading skips the increment, so currentPage still names the page
            // that failed. Rows added before the failure stay in the list.
            Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            closeQuietly(rs, dt);
        }

    }

    /**
     * Closes the result set, if any, then the connection, and logs any failure instead of
     * throwing, so callers can use it inside their own catch blocks. If rs.close throws,
     * closeConnection is skipped because both calls share one try.
     */
    private static void closeQuietly(ResultSet rs, DataAccess da) {
        try {
            if (rs != null) {
                rs.close();
            }
            da.closeConnection();
        } catch (Exception ex) {
            Logger.getLogger(RequestDataList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
