/*
 * Static helpers that run a select through DataAccess and collect one string column from every row
 * into a list. Each closes the connection in a finally block whether or not reading succeeded. An
 * SQLException while reading is logged, and the rows read so far are returned. The instance part
 * only holds a list of Maker objects.
 */
package com.sylator.santa;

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

public class StockPreload {
    private List<Maker> makers = new ArrayList<>();

    public List<Maker> getMakers()
    {
        return makers;
    }

    /**
     * Appends one "like ?" test per parameter, joined with "or", to the caller's query, which must
     * therefore end where a condition can follow. With a query ending in WHERE, the result ends
     * "name like ? or size like ? or maker like ? ", because cutting three characters removes the
     * last "or ". Each parameter wraps searchString in % wildcards, so an empty string matches
     * every non-null value and null becomes the text %null%.
     */
    public static List<String> LoadColumn(DataAccess da, String query, String searchString)
    {
        List<String> makers = new ArrayList<>();
        ArrayList<ParameterValue> ParamList = new ArrayList<>();
        ParamList.add(new ParameterValue("name",JDBCType.VARCHAR,"%"+searchString+"%"));
        ParamList.add(new ParameterValue("size",JDBCType.VARCHAR,"%"+searchString+"%"));
        ParamList.add(new ParameterValue("maker",JDBCType.VARCHAR,"%"+searchString+"%"));
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(ParamList);
        for (ParameterValue pv : searchCondition.getParametersvalues()) {
            query =query + pv.getParameterName()+" like ? or ";  
        }
        query =query.substring(0,query.length()-3);
        ParameterValue[] paremeterValues = searchCondition.ConvertoparameterValuesArray();     
        ResultSet rs = da.select(query, paremeterValues);
        try {
            while(rs.next())
            {
                // Reads the maker column whatever the query's select list says, so the query must
                // return a column named maker.
                makers.add(rs.getString("maker"));
            }
            rs.close();
        } catch (SQLException ex) {
            Logger.getLogger(StockPreload.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(StockPreload.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return makers;
    }
    public static List<String> LoadColumnGen(DataAccess da, String query, String columnString)
    {
        List<String> makers = new ArrayList<>();
        // Runs a fixed distinct query on the items table with no parameters, then reads the column
        // named by columnString from each row.
        ResultSet rs = da.select("SELECT DISTINCT MAKER FROM ITEMS", da.getEmptyParameterValues());
        try {
            if(rs != null){
            while(rs.next())
            {
                makers.add(rs.getString(columnString));
            }
            // A null result gives an empty list. The connection is closed in any case.
            rs.close();
        }
        } catch (SQLException ex) {
            Logger.getLogger(Maker.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(Maker.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return makers;
    }

    public static List<String> LoadColumnGen(DataAccess da, String query, ParameterValue[] param, String columnString)
    {
        List<String> makers = new ArrayList<>();
        // Same as the fixed version, but with the caller's query and parameters.
        ResultSet rs = da.select(query, param);
        try {
            if(rs != null){
            while(rs.next())
            {
                makers.add(rs.getString(columnString));
            }
            rs.close();
        }
        } catch (SQLException ex) {
            Logger.getLogger(Maker.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                da.closeConnection();
            } catch (SQLException ex) {
                Logger.getLogger(Maker.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return makers;
    }

    public void setMakers(List<Maker> makers)
    {
        this.makers = makers;
    }
}
