/*
 * Represents one row of the NameValueObject table, a KEY, DATA and TYPE triple of strings,
 * together with the DataAccess used to write it. insert and update run one parameterized statement
 * through the instance's own DataAccess. The static insertBatch sends many rows in one batch call.
 * Both select methods build a JavaFX ObservableList from the KEY, DATA and TYPE columns and always
 * close the result set and the DataAccess connection afterwards. Equality depends on key alone.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.UserDataList;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * This class is an abstraction for object where key:value relationship exists.
 *
 */
public class NameValueObject {

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     *
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     *
     * @return the data
     */
    public String getData() {
        return data;
    }

    /**
     *
     * @param data the data to set
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * Stays null when the key-only constructor is used, so insert and update on such an instance
     * throw NullPointerException.
     */
    DataAccess dt = null;
    private String key;
    private String data;
    private String type;

    public NameValueObject(DataAccess dt) {
        this.dt = dt;
    }

    /**
     * Returns data, so list controls show the DATA text. This is null when data was never set.
     */
    public String toString() {
        return data;
    }

    /**
     * Compares key only and ignores data and type. Two instances with null keys are never equal,
     * not even an instance with itself. A non-NameValueObject argument throws ClassCastException
     * at the cast.
     */
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        NameValueObject obj = (NameValueObject) object;
        if (obj.key != null && key != null) {
            return key.equals(obj.key);
        }
        return false;
    }

    public NameValueObject(String key, String data, DataAccess dt) {
        this.dt = dt;
        this.key = key;
        this.data = data;
    }

    /**
     * Builds an instance with no DataAccess. It fits only comparisons by key, not database writes.
     */
    public NameValueObject(String key) {
        this.key = key;
    }

    public NameValueObject(String key, String data, String type, DataAccess dt) {
        this.dt = dt;
        this.key = key;
        this.data = data;
        this.type = type;
    }

    public void insert() throws Exception {
        try {
            String query = "INSERT INTO NameValueObject(\"KEY\",\"DATA\",\"TYPE\") Values(?,?,?)";
            // The array order key, data, type must match the three placeholders in the column
            // list.
            ParameterValue[] parameterValues = {new ParameterValue("key", JDBCType.VARCHAR, key),
                new ParameterValue("data", JDBCType.VARCHAR, data), new ParameterValue("type", JDBCType.VARCHAR, type)};
            dt.performDbOperation(query, parameterValues);
        } catch (Exception e) {
            throw e;

        }
    }

    /**
     * Builds one parameter array per element, in list order, and hands all of them to
     * performDbOperationBatch in a single call. An empty list passes an empty parameter list. Any
     * failure is rethrown unchanged.
     */
    public static void insertBatch(List<NameValueObject> list, DataAccess dt) throws Exception {
        try {
            String query = "INSERT INTO NameValueObject(\"KEY\",\"DATA\",\"TYPE\") Values(?,?,?)";
            List<ParameterValue[]> parameters = new ArrayList<>();
            list.forEach(val -> {
                ParameterValue[] paramValue = {new ParameterValue("key", JDBCType.VARCHAR, val.getKey()),
                    new ParameterValue("data", JDBCType.VARCHAR, val.getData()), new ParameterValue("type", JDBCType.VARCHAR, val.getType())};
                parameters.add(paramValue);

            });
            dt.performDbOperationBatch(query, parameters);
        } catch (Exception ex) {
            throw ex;

        }
    }

    public void update() throws Exception {
        try {
            // The WHERE clause reuses the current key and type. For example, key "K1" with type
            // "Banks" updates only DATA on the row with KEY 'K1' and TYPE 'Banks'. A key or type
            // changed on this object therefore matches the row stored under the new values.
            String query = "UPDATE  NameValueObject SET "
                    + "\"KEY\"=?, \"DATA\"=?,\"TYPE\"=?  WHERE \"KEY\"=? and \"TYPE\"=?";
            // The five values map in order to KEY, DATA, TYPE, then the WHERE key and the WHERE
            // type. The fifth value carries type despite its name.
            ParameterValue[] parameterValues = {new ParameterValue("key", JDBCType.VARCHAR, key),
                new ParameterValue("data", JDBCType.VARCHAR, data), new ParameterValue("type", JDBCType.VARCHAR, type),
                new ParameterValue("key", JDBCType.VARCHAR, key), new ParameterValue("key", JDBCType.VARCHAR, type)};

            dt.performDbOperation(query, parameterValues, true);
        } catch (Exception e) {
            // A BaseConcurrencyException is re-raised as ConsequentialConcurrencyException with
            // the same message. Every other exception is rethrown unchanged.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            }
            throw e;

        }
    }

    public void delete() {

    }

    /**
     * Runs any query the caller supplies. Its result must include KEY, DATA and TYPE columns, or
     * the SQLException is logged and the rows read so far are returned. The connection of dt is
     * closed after the query.
     */
    public static ObservableList<NameValueObject> select(String qry, ParameterValue[] parameterValues, DataAccess dt) {
        ObservableList<NameValueObject> result = FXCollections.observableArrayList();
        ResultSet rs = null;
        try {
            rs = dt.select(qry, parameterValues);
            // A null result set yields an empty list rather than an exception.
            if (rs != null) {
                while (rs.next()) {
                    result.add(new NameValueObject(rs.getString("KEY"), rs.getString("DATA"), rs.getString("TYPE"), dt));
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            closeResources(rs, dt);
        }
        return result;
    }

    /**
     * Returns all rows of one type sorted by DATA. For example, "Banks" yields every bank entry in
     * alphabetical order of its data.
     */
    public static ObservableList<NameValueObject> select(String type, DataAccess dt) {
        ObservableList<NameValueObject> result = FXCollections.observableArrayList();
        ResultSet rs = null;
        try {
            rs = dt.select("Select * From NameValueObject where \"TYPE\"=? order by \"DATA\" ",
                    new ParameterValue[]{new ParameterValue("TYPE", JDBCType.VARCHAR, type)});
            if (rs != null) {
                while (rs.next()) {
                    result.add(new NameValueObject(rs.getString("KEY"), rs.getString("DATA"), rs.getString("TYPE"), dt));
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            closeResources(rs, dt);
        }
        return result;
    }

    /**
     * The inner finally makes closeConnection run even when rs.close throws. An SQLException from
     * either call is logged and not rethrown.
     */
    private static void closeResources(ResultSet rs, DataAccess dt) {
        try {
            try {
                if (rs != null) {
                    rs.close();
                }
            } finally {
                dt.closeConnection();
            }
        } catch (SQLException ex) {
            Logger.getLogger(UserDataList.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Executes any statement and reports the outcome as a boolean: true on success, false after
     * logging any exception.
     */
    public static boolean Delete(String qry, ParameterValue[] parameterValues, DataAccess dt) {
        try {
            dt.performDbOperation(qry, parameterValues);
            return true;
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }
}
