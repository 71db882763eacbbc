/*
 * Loads rows of the Request table into Request objects, either into the inherited original list
 * or, for searchRequest, into a new list that is returned. Each loader runs a query through a
 * DataAccess and maps every column of a row in one constructor call. It stores a clone of each new
 * object in its vClone field, then closes the result set and the connection. Callers pass their
 * own SQL and parameters, pass a DataAccess to use instead of the list's own, or use the fixed
 * date, status and LIKE queries. The paged select keeps currentPage between calls, so the order of
 * its forward, back and reset calls decides which rows load.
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
 * Holds Request objects loaded by the methods below; the DataAccess constructor sets the inherited
 * t to a Request bound to that DataAccess, while the no-argument constructor leaves t unset.
 */
public class RequestDataList extends DataList<Request>
{
    public RequestDataList(DataAccess da)
    {
        t = new Request(da);
    }
    
    public RequestDataList()
    {
    }
    
    /**
     * Does nothing: Request rows are loaded only by the query-taking methods below, so calling
     * this leaves the list as it was.
     */
    @Override
    public void select()
    {        
    }
    
    /**
     * Replaces the original list with the rows of a caller-supplied query run through the list's
     * own DataAccess. The query must return every column the Request constructor reads, including
     * toStoreName and fromStoreName; a missing column throws SQLException on the first row, which
     * is logged and leaves the list empty. Any other SQLException partway through keeps the rows
     * already added.
     */
    public void selectAllWithCode(String query, ParameterValue[] param)
    {
        try
        {
            // Clearing before the query means a failed or null result leaves an empty list, not
            // the previous contents.
            getOriginalList().clear();
            // A null result set is treated as no rows, so the list stays empty and only the
            // connection is closed.
            ResultSet rs = getDataAccess().select(query, param);
            if (rs != null)
            {
                while (rs.next())
                {
                    Request request = new Request(rs.getString("transferId"), rs.getInt("docEntry"), rs.getString("code"), rs.getString("reason"),
                            rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"), rs.getString("requestType"),
                            rs.getDate("requestDate"), rs.getDate("dateAccept"), rs.getString("originatedUser"), rs.getBoolean("isNew"), rs.getString("approvingUser"), rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"), rs.getString("acceptedComment"),
                            rs.getString("toStoreCode"), rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"), rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"), rs.getBoolean("isPrinted"), rs.getString("toStoreName"), rs.getString("fromStoreName"),
                            rs.getBoolean("autoRelease"), rs.getString("declineBy"), rs.getBoolean("isRecall"), getDataAccess());
                    // vClone receives a copy of the object as it was read from the row, taken
                    // before any caller can change it.
                    request.vClone = request.clone();
                    getOriginalList().add(request);
                }
                // The result set is closed only on the normal path, while the finally block closes
                // the connection on every path, including an SQLException or a runtime exception
                // thrown during mapping.
                rs.close();
            }
        }
        catch (SQLException ex)
        {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                getDataAccess().closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Same mapping as selectAllWithCode, but the query runs on da with no parameters, da's
     * connection is the one closed, and each Request is given da rather than the list's own
     * DataAccess. The query string therefore has to carry no ? placeholders.
     */
    public void selectAll(String query, DataAccess da)
    {
        try
        {
            getOriginalList().clear();
            ResultSet rs = da.select(query, da.getEmptyParameterValues());
            if (rs != null)
            {
                while (rs.next())
                {
                    Request request = new Request(rs.getString("transferId"), rs.getInt("docEntry"), rs.getString("code"), rs.getString("reason"),
                            rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"), rs.getString("requestType"),
                            rs.getDate("requestDate"), rs.getDate("dateAccept"), rs.getString("originatedUser"), rs.getBoolean("isNew"), rs.getString("approvingUser"), rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"), rs.getString("acceptedComment"),
                            rs.getString("toStoreCode"), rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"), rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"), rs.getBoolean("isPrinted"), rs.getString("toStoreName"), rs.getString("fromStoreName"),
                            rs.getBoolean("autoRelease"), rs.getString("declineBy"), rs.getBoolean("isRecall"), da);
                    request.vClone = request.clone();
                    getOriginalList().add(request);
                }
                rs.close();
            }
        }
        catch (SQLException ex)
        {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                da.closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Loads at most 50 requests, newest first, whose request date falls within the widened from–to
     * days or whose status is not COMPLETED. Because OR joins the two tests, an open request from
     * any date is included, and a completed one only when its date is in range. LIMIT applies
     * after the ordering, so only the 50 newest matching rows remain.
     */
    public void selectAllByDateWithNotCompleted(Date from, Date to, DataAccess da)
    {
        // A null from or to throws NullPointerException, which the catch does not handle; the
        // finally block still closes da's connection before it propagates.
        try
        {
            // Widens the range to full days in local time. A from at 14:30 becomes 00:00 that day,
            // and a to at 09:10 becomes the last millisecond of that day. The 1900 offset from
            // getYear goes back into the constructor, so the year is unchanged.
            Date start = new Date(from.getYear(), from.getMonth(), from.getDate(), 0, 0, 0);
            // Adding one day and subtracting 1 ms also works at month and year ends, because the
            // Date constructor normalises an out-of-range day: a to on the 31st of a 31-day month
            // gives day 32, normalised to 00:00 on the 1st of the next month, and minus 1 ms that
            // is 23:59:59.999 on the 31st.
            Date end = new Date(new Date(to.getYear(), to.getMonth(), to.getDate() + 1, 0, 0, 0).getTime() - 1);
            getOriginalList().clear();
            // The three values bind to the ? marks in order: start, end, then the enum name
            // COMPLETED compared as text against STATUS.
            ResultSet rs = da.select("Select * from Request where REQUESTDATE between ? and ? or STATUS<>? order by REQUESTDATE desc LIMIT 50",
                    new ParameterValue[]
                    {
                        new ParameterValue("requestDate", JDBCType.TIMESTAMP, new Timestamp(start.getTime())),
                        new ParameterValue("requestDate", JDBCType.TIMESTAMP, new Timestamp(end.getTime())),
                        new ParameterValue("requestDate", JDBCType.VARCHAR, RequestStatus.COMPLETED.name())
                    });
            if (rs != null)
            {
                while (rs.next())
                {
                    Request request = new Request(rs.getString("transferId"), rs.getInt("docEntry"), rs.getString("code"), rs.getString("reason"),
                            rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"), rs.getString("requestType"),
                            rs.getDate("requestDate"), rs.getDate("dateAccept"), rs.getString("originatedUser"), rs.getBoolean("isNew"), rs.getString("approvingUser"), rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"), rs.getString("acceptedComment"),
                            rs.getString("toStoreCode"), rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"), rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"), rs.getBoolean("isPrinted"), rs.getString("toStoreName"), rs.getString("fromStoreName"),
                            rs.getBoolean("autoRelease"), rs.getString("declineBy"), rs.getBoolean("isRecall"), da);
                    request.vClone = request.clone();
                    getOriginalList().add(request);
                }
                rs.close();
            }
        }
        catch (SQLException ex)
        {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                da.closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Uses the same day widening as above but no row limit. It matches requests dated within the
     * range plus every request in APPROVED or RETURNED status whatever its date, newest first;
     * requests outside the range in any other status are left out.
     */
    public void selectApprovedByDateWithNotCompleted(Date from, Date to, DataAccess da)
    {
        try
        {
            Date start = new Date(from.getYear(), from.getMonth(), from.getDate(), 0, 0, 0);
            Date end = new Date(new Date(to.getYear(), to.getMonth(), to.getDate() + 1, 0, 0, 0).getTime() - 1);
            getOriginalList().clear();
            // Binding order is start, end, APPROVED, RETURNED, matching the four ? marks from left
            // to right.
            ResultSet rs = da.select("Select * from Request where  REQUESTDATE between ? and ? or STATUS=? or STATUS=? order by REQUESTDATE desc",
                    new ParameterValue[]
                    {
                        new ParameterValue("requestDate", JDBCType.TIMESTAMP, new Timestamp(start.getTime())),
                        new ParameterValue("requestDate", JDBCType.TIMESTAMP, new Timestamp(end.getTime())),
                        new ParameterValue("requestDate", JDBCType.VARCHAR, RequestStatus.APPROVED.name()),
                        new ParameterValue("requestDate", JDBCType.VARCHAR, RequestStatus.RETURNED.name())
                    });
            if (rs != null)
            {
                while (rs.next())
                {
                    Request request = new Request(rs.getString("transferId"), rs.getInt("docEntry"), rs.getString("code"), rs.getString("reason"),
                            rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"), rs.getString("requestType"),
                            rs.getDate("requestDate"), rs.getDate("dateAccept"), rs.getString("originatedUser"), rs.getBoolean("isNew"), rs.getString("approvingUser"), rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"), rs.getString("acceptedComment"),
                            rs.getString("toStoreCode"), rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"), rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"), rs.getBoolean("isPrinted"), rs.getString("toStoreName"), rs.getString("fromStoreName"),
                            rs.getBoolean("autoRelease"), rs.getString("declineBy"), rs.getBoolean("isRecall"), da);
                    request.vClone = request.clone();
                    getOriginalList().add(request);
                }
                rs.close();
            }
        }
        catch (SQLException ex)
        {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                da.closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Static search that leaves every list instance untouched and returns a new list of requests
     * whose Code contains searchString, ordered by Code. The characters % and _ inside
     * searchString keep their LIKE meaning, and a null searchString becomes the text %null%
     * through string concatenation.
     */
    public static ArrayList<Request> searchRequest(String searchString, DataAccess dt) throws SQLException
    {
        ArrayList<Request> result = new ArrayList<Request>();
        ArrayList<ParameterValue> tempParamValue = new ArrayList<ParameterValue>();
        tempParamValue.add(new ParameterValue("Code", JDBCType.VARCHAR, "%" + searchString + "%"));
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        String query = "Select * From Request "
                + "Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues())
        {
            query += pv.getParameterName() + " like ? or ";
        }
        // Cutting the last 3 characters drops the trailing "or " but keeps the space after ?, so
        // with the single Code condition the query reads "Select * From Request Where Code like ?
        // order by Code ASC".
        query = query.substring(0, query.length() - 3);
        query += "order by Code ASC";
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        // This call sits outside the try, so anything it throws reaches the caller directly.
        ResultSet rs = dt.select(query, parameterValue);
        if (rs != null)
        {
            try
            {
                while (rs.next())
                {
                    Request request = new Request(rs.getString("transferId"), rs.getInt("docEntry"), rs.getString("code"), rs.getString("reason"),
                            rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"), rs.getString("requestType"),
                            rs.getDate("requestDate"), rs.getDate("dateAccept"), rs.getString("originatedUser"), rs.getBoolean("isNew"), rs.getString("approvingUser"), rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"), rs.getString("acceptedComment"),
                            rs.getString("toStoreCode"), rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"), rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"), rs.getBoolean("isPrinted"), rs.getString("toStoreName"), rs.getString("fromStoreName"),
                            rs.getBoolean("autoRelease"), rs.getString("declineBy"), rs.getBoolean("isRecall"), dt);
                    request.vClone = request.clone();
                    result.add(request);
                }
                rs.close();
                dt.closeConnection();
            }
            catch (Exception ex)
            {
                // The catch takes any Exception and keeps the rows mapped before the failure in
                // the returned list; if one of these close calls throws, its SQLException leaves
                // through the throws clause and the logging below is skipped.
                if (rs != null)
                {
                    rs.close();
                    dt.closeConnection();
                }
                java.util.logging.Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }

    /**
     * Overrides the base loader with the same mapping as selectAllWithCode: it runs the caller's
     * query and parameters on the list's own DataAccess, refills the original list, and closes
     * that connection afterwards.
     */
    @Override
    public void selectAll(String query, ParameterValue[] param) 
    {
        try
        {
            getOriginalList().clear();
            ResultSet rs = getDataAccess().select(query, param);
            if (rs != null)
            {
                while (rs.next())
                {
                    Request request = new Request(rs.getString("transferId"), rs.getInt("docEntry"), rs.getString("code"), rs.getString("reason"),
                            rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"), rs.getString("requestType"),
                            rs.getDate("requestDate"), rs.getDate("dateAccept"), rs.getString("originatedUser"), rs.getBoolean("isNew"), rs.getString("approvingUser"), rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"), rs.getString("acceptedComment"),
                            rs.getString("toStoreCode"), rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"), rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"), rs.getBoolean("isPrinted"), rs.getString("toStoreName"), rs.getString("fromStoreName"),
                            rs.getBoolean("autoRelease"), rs.getString("declineBy"), rs.getBoolean("isRecall"), getDataAccess());
                    request.vClone = request.clone();
                    getOriginalList().add(request);
                }
                rs.close();
            }
        }
        catch (SQLException ex)
        {
            Logger.getLogger(RequestDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                getDataAccess().closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(RequestDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Returns the row count of the Request table, or 0 when the query yields no result set, no
     * row, or an SQLException. The value is read from a column labelled COUNT, so it depends on
     * the database naming the COUNT(*) column that way; otherwise getInt throws and 0 is returned.
     */
    public static int getCount(DataAccess dac)
    {
        try
        {
            ResultSet rslt = dac.select("SELECT COUNT(*) FROM Request", dac.getEmptyParameterValues());
            if (rslt == null)
            {
                return 0;
            }
            else
            {
                if (!rslt.next())
                {
                    rslt.close();
                    return 0;
                }
                else
                {
                    // The return value is computed before the finally block runs, so the
                    // connection closes only after getInt has produced the count.
                    return rslt.getInt("COUNT");
                }
            }
        }
        catch (SQLException ex)
        {
            java.util.logging.Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                dac.closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(SaleList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return 0;
    }

    /**
     * Same mapping and clean-up as selectAll with parameters; a join query passed here must still
     * return columns under the names read below, such as toStoreName and fromStoreName.
     */
    public void selectAllJoin(String query, ParameterValue[] param)
    {
        try
        {
            getOriginalList().clear();
            ResultSet rs = getDataAccess().select(query, param);
            if (rs != null)
            {
                while (rs.next())
                {
                    Request request = new Request(rs.getString("transferId"), rs.getInt("docEntry"), rs.getString("code"), rs.getString("reason"),
                            rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"), rs.getString("requestType"),
                            rs.getDate("requestDate"), rs.getDate("dateAccept"), rs.getString("originatedUser"), rs.getBoolean("isNew"), rs.getString("approvingUser"), rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"), rs.getString("acceptedComment"),
                            rs.getString("toStoreCode"), rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"), rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"), rs.getBoolean("isPrinted"), rs.getString("toStoreName"), rs.getString("fromStoreName"),
                            rs.getBoolean("autoRelease"), rs.getString("declineBy"), rs.getBoolean("isRecall"), getDataAccess());
                    request.vClone = request.clone();
                    getOriginalList().add(request);
                }
                rs.close();
            }
        }
        catch (SQLException ex)
        {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                getDataAccess().closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Loads up to 50 Request rows that match any of the conditions with LIKE, ordered by code,
     * and then moves the page counter. Going forward rows are added to what the list already
     * holds; going back the list is cleared first.
     */
    @Override
    public void select(SearchCondition searchCondition, boolean forward, boolean reset)
    {
        DataAccess dt = getDataAccess();
        if (reset)
            currentPage = 0;
        // Going back subtracts 2 because currentPage already names the page after the one shown:
        // with currentPage 3 (page 2 shown), back sets 1, loads Offset 50, and the increment below
        // leaves 2. From currentPage 1 or 0 it goes to 0.
        if (!forward)
            currentPage = currentPage > 1 ? currentPage - 2 : 0;
        String query = "Select * From Request "
                + "Where ";
        for (ParameterValue pv : searchCondition.getParametersvalues())
            query += pv.getParameterName() + " like ? or ";
        query = query.substring(0, query.length() - 3);
        // The page size is fixed at 50 here, and page n starts at row 50*n; for example,
        // currentPage 2 gives Limit 50 Offset 100.
        query += "order by code ASC Limit " + 50 + " Offset " + (50 * currentPage);
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        try
        {
            if (rs != null)
            {
                // The list is cleared only after a non-null result arrives, so a null result on a
                // backward step keeps the current rows while currentPage stays at its lowered
                // value.
                if (!forward)
                    getOriginalList().clear();
                while (rs.next())
                {
                    Request request = new Request(rs.getString("transferId"), rs.getInt("docEntry"), rs.getString("code"), rs.getString("reason"),
                            rs.getString("status"), rs.getBoolean("syncFlag"), rs.getString("fromStoreCode"), rs.getString("requestType"),
                            rs.getDate("requestDate"), rs.getDate("dateAccept"), rs.getString("originatedUser"), rs.getBoolean("isNew"), rs.getString("approvingUser"), rs.getString("releasingUser"), rs.getString("acceptingUser"),
                            rs.getString("approvalComment"), rs.getString("releaseComment"), rs.getString("acceptedComment"),
                            rs.getString("toStoreCode"), rs.getDate("lastUpdatedDate"), rs.getDate("approvalDate"), rs.getDate("releaseDate"), rs.getDate("returnDate"),
                            rs.getString("returningUser"), rs.getString("returningComment"), rs.getBoolean("isPrinted"), rs.getString("toStoreName"), rs.getString("fromStoreName"),
                            rs.getBoolean("autoRelease"), rs.getString("declineBy"), rs.getBoolean("isRecall"), getDataAccess());
                    request.vClone = request.clone();
                    getOriginalList().add(request);
                }
                // The counter moves only after a non-null result has been read in full, and then
                // names the next page forward. A null result set or an SQLException skips this
                // step. Backward loaded the page before the one shown, never below 0.
                currentPage++;
                rs.close();
            }
        }
        catch (SQLException ex)
        {
            java.util.logging.Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
        } finally
        {
            try
            {
                getDataAccess().closeConnection();
            } catch (SQLException ex)
            {
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
