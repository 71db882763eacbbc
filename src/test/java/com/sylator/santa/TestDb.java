package com.sylator.santa;

import com.sylator.santa.core.DataAccess;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * An empty database where the program keeps it: Db/SANTA.db beside the jar under test. The file
 * stays, so that connections still open from an earlier test see the same, emptied tables.
 */
public class TestDb {

    public static DataAccess fresh() throws Exception {
        DataAccess da = new DataAccess();
        List<String> tables = new ArrayList<>();
        ResultSet rs = da.select("select name from sqlite_master where type='table'", da.getEmptyParameterValues());
        while (rs.next()) {
            tables.add(rs.getString(1));
        }
        rs.close();
        for (String table : tables) {
            da.performDbOperation("delete from \"" + table + "\"", da.getEmptyParameterValues());
        }
        new java.io.File("ObjectDB").delete();
        return da;
    }
}
