/*
 * Holds one log entry (message, timestamp, status and payload) as JavaFX properties and writes it
 * to the Log table through the DataAccess from the constructor. The setters follow the same
 * snapshot pattern as Issue: while cloning is enabled, the first change copies the values into
 * vClone, then the object is marked changed. Rows are matched on the date: update targets the
 * snapshot's dateLog, and deleteMain targets the current one.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Log extends DbEntity {

    /**
     * Snapshot used by update for the WHERE date and by rollBack; replaced after each successful
     * insert or update.
     */
    public Log vClone;
    /**
     * Becomes true once clone() has run, so later setters keep the existing snapshot; a failed
     * insert clears it.
     */
    private boolean isCloned;

    /**
     *
     * @param msg The Message of the Log
     * @param dateLog The Date of the Log
     * @param status The Status of the Log
     * @param objectState The State of the Object
     * @param payload The Payload of the Log
     * @param dbAccess The DAO Object
     */
    public Log(String msg, Date dateLog, String status, ObjectState objectState, String payload, DataAccess dbAccess) {
        super(dbAccess);

        this.msg.set(msg);
        this.payload.set(payload);
        this.dateLog.set(dateLog);
        this.status.set(status);

        // The caller's state is applied as given, unlike the other full constructor, which always
        // starts Unchanged.
        this.setState(objectState);

        this.setMustClone(true);
        initializeListener();

    }

    /**
     * This is the Constructor to be used in the application.
     *
     * @param msg The Message for the Log
     * @param dateLog The Date of the Log
     * @param status The Status for the Log
     * @param payload The Payload of the Log
     * @param dbAccess The DAO Object from the application
     */
    public Log(String msg, Date dateLog, String status, String payload, DataAccess dbAccess) {
        super(dbAccess);

        this.msg.set(msg);
        this.dateLog.set(dateLog);
        this.status.set(status);
        this.payload.set(payload);

        this.setState(ObjectState.Unchanged);

        this.setMustClone(true);
        initializeListener();

    }
    /**
     * Initialized after super(...) returns, so it holds the DataAccess the superclass stored;
     * clone passes it to the copy.
     */
    DataAccess dt = getDbAccess();

    /**
     * Kept only in memory: clone does not copy it, and insert and update do not read it.
     */
    private Timestamp sTimestamp;

    public Log(DataAccess dt) {
        super(dt);
    }

    public Timestamp getsTimestamp() {
        return sTimestamp;
    }

    public void setsTimestamp(Timestamp sTimestamp) {
        this.sTimestamp = sTimestamp;
    }

    /**
     * Defaults to "Failure", the first LogStatus name, until a constructor or setStatus changes
     * it.
     */
    private StringProperty status = new SimpleStringProperty("Failure");

    public StringProperty statusProperty() {
        return this.status;
    }

    public String getStatus() {
        return this.status.get();
    }

    public void setStatus(String status) {
        if (!isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.status.set(status);
    }

    /**
     * Defaults to the creation time as a Timestamp; insert, update and deleteMain call getTime on
     * it, so it must not be null.
     */
    private ObjectProperty<Date> dateLog = new SimpleObjectProperty(new Timestamp(new Date().getTime()));

    public Date getDateLog() {
        return this.dateLog.get();
    }

    public void setDateLog(Date dateLog) {
        if (!isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.dateLog.set(dateLog);
    }

    public ObjectProperty<Date> dateLogProperty() {
        return this.dateLog;
    }

    private StringProperty msg = new SimpleStringProperty();

    public StringProperty msgProperty() {
        return this.msg;
    }

    public String getmsg() {
        return this.msg.get();
    }

    public void setMsg(String msg) {
        if (!isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.msg.set(msg);
    }

    private StringProperty payload = new SimpleStringProperty();

    public StringProperty payLoadProperty() {
        return this.payload;
    }

    public String getPayload() {
        return this.payload.get();
    }

    public void setPayload(String payload) {
        if (!isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.payload.set(payload);
    }

    /**
     * The copy is built with the DataAccess-only constructor and has cloning turned off;
     * sTimestamp is not copied.
     */
    @Override
    public Log clone() {
        Log log = new Log(dt);
        log.setMustClone(false);
        log.status.set(status.get());
        log.msg.set(msg.get());
        log.dateLog.set(dateLog.get());
        log.payload.set(payload.get());
        this.setMustClone(true);
        this.isCloned = true;
        return log;
    }

    /**
     * Requires vClone to be non-null, so a setter, insert or update must have taken a snapshot
     * first.
     */
    protected void rollBack() {
        status.set(vClone.status.get());
        msg.set(vClone.msg.get());
        dateLog.set(vClone.dateLog.get());
        payload.set(vClone.payload.get());
        this.setMustClone(true);
    }

    @Override
    public void insert() throws Exception {

        try {

            String query = "INSERT INTO Log(msg,dateLog,status,payload) Values(?,?,?,?)";

            // A null message skips the write: nothing is stored, no exception is thrown and the
            // snapshot is not retaken.
            if (msg != null && msg.get() != null) {
                // Messages over 4999 characters are cut to their first 4998. For example, a
                // 6000-character message is stored as 4998 characters, while one of exactly 4999
                // is kept whole.
                if (!msg.get().isEmpty() && msg.get().length() > 4999) {
                    msg.set(msg.get().substring(0, 4998));
                }
                // The payload column is written as an empty string here, whatever the payload
                // property holds.
                ParameterValue[] parameterValues = new ParameterValue[]{
                    new ParameterValue("msg", JDBCType.VARCHAR, msg.get()),
                    new ParameterValue("dateLog", JDBCType.TIMESTAMP, new Timestamp(dateLog.get().getTime())),
                    new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                    new ParameterValue("payload", JDBCType.VARCHAR, "")
                };

                this.getDbAccess().performDbOperation(query, parameterValues);
                vClone = clone();
            } else {
                System.out.println("Error again");
            }

        } catch (Exception e) {
            // Clearing isCloned lets the next setter take a fresh snapshot once the exception has
            // reached the caller.
            isCloned = false;
            throw e;
        }

    }

    @Override
    public void update() throws Exception {

        try {

            // dateLog appears only in the WHERE clause, so a changed date is not written; rows are
            // matched on the snapshot's date, and concurrency failures come back as
            // ConsequentialConcurrencyException carrying only the message.
            String query = "UPDATE Log SET msg=?,status=?,payload=? WHERE dateLog=?";

            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("msg", JDBCType.VARCHAR, msg.get()),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("payload", JDBCType.VARCHAR, payload.get()),
                new ParameterValue("dateLog", JDBCType.TIMESTAMP, new Timestamp(vClone.dateLog.get().getTime()))
            };

            this.getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = clone();

        } catch (Exception e) {

            if (e instanceof BaseConcurrencyException) {
                throw new ConsequentialConcurrencyException(e.getMessage(), null);
            } else {
                throw e;
            }
        }

    }

    @Override
    public void delete() throws Exception {
        // Removes every row of the table, not only this entry. Failures are logged and rethrown.
        String query = "DELETE FROM Log";

        try {
            this.getDbAccess().performDbOperation(query, this.getDbAccess().getEmptyParameterValues());
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /**
     * Deletes the Log entries with this Log's date.
     */
    public void deleteMain() {
        // Unlike delete, a failure here is only logged and never reaches the caller.
        String query = "DELETE FROM Log WHERE dateLog=?";

        ParameterValue[] parameterValues = new ParameterValue[]{
            new ParameterValue("dateLog", JDBCType.TIMESTAMP, new Timestamp(dateLog.get().getTime()))
        };

        try {
            this.getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void beforeInsert() {

    }

    @Override
    public void afterInsert() {

    }

    @Override
    public void beforeUpdate() {

    }

    @Override
    public void afterUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * No listeners are attached, so writes through msgProperty(), statusProperty() or the other
     * exposed properties skip the setters: no snapshot is taken and the state is not changed.
     */
    @Override
    public void initializeListener() {

    }

}
