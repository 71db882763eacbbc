/*
 * Holds one ReportSync row as an isSent flag for a currentDay. Setters take a single snapshot in
 * vClone before the first edit and then mark the object changed. update finds its row by the
 * snapshot's day and turns a BaseConcurrencyException into a ConsequentialConcurrencyException.
 * The value constructor takes the snapshot at once, so a loaded object always has one before any
 * edit.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;

import java.sql.Date;
import java.sql.JDBCType;
import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ReportSync extends DbEntity {

    //Object Properties 
    private boolean isCloned;
    /**
     * Snapshot used as the update key and as the source for rollBack. It is refreshed after each
     * successful insert or update.
     */
    public ReportSync vClone;
    private BooleanProperty isSent = new SimpleBooleanProperty();

    public boolean getIsSent() {
        return isSent.get();
    }
    /**
     * Defaults to today's date; it serves as the row key in update and delete.
     */
    private ObjectProperty<Date> currentDay = new SimpleObjectProperty<>(java.sql.Date.valueOf(LocalDate.now()));

    public Date getCurrentDay() {
        return currentDay.get();
    }

    public ObjectProperty<Date> currentDayProperty() {
        return currentDay;
    }

    /**
     * Here changeObjectState runs before the new day is set, whereas setIsSent sets the value
     * first.
     */
    public void setCurrentDay(Date date) {
       if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        
        changeObjectState();
        currentDay.set(date);
    }

    public void setIsSent(boolean isSent) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }

        this.isSent.set(isSent);
        changeObjectState();
    }


    public BooleanProperty isSentProperty() {
        return isSent;
    }

    
    /**
     * Restores both values from vClone, which must be non-null, and switches mustClone back on.
     */
    protected void rollBack() {
        isSent.set(vClone.isSent.get());
        currentDay.set(vClone.currentDay.get());
        setMustClone(true);
    }

    public ReportSync() {
     }

    /**
     * The snapshot is taken here, which sets isCloned, so setters do not replace it until
     * setIsCloned(false) is called or insert fails.
     */
    public ReportSync(Date currentDay, boolean isSent, DataAccess dbAccess) {
        super(dbAccess);
        this.isSent.set(isSent);
        this.currentDay.set(currentDay);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
        vClone = clone();
    }

    public ReportSync(DataAccess dbAccess) {
        super(dbAccess);
    }

    @Override
    public ReportSync clone() {
        ReportSync reportSync = new ReportSync();
        reportSync.setMustClone(false);

        reportSync.isSent.set(isSent.get());
        reportSync.currentDay.set(currentDay.get());

        setMustClone(true);
        isCloned = true;
        return reportSync;
    }

    @Override
    public void insert() throws Exception {
        try {
            // isSent is sent with type CHAR.
            final String query = "INSERT INTO ReportSync(isSent,currentDay)  Values(?,?)";
            final ParameterValue[] parameterValues = {
                new ParameterValue("isSent", JDBCType.CHAR, isSent.get()),
                new ParameterValue("currentDay", JDBCType.DATE, currentDay.get())};

            getDbAccess().performDbOperation(query, parameterValues);
            vClone = clone();

        } catch (Exception e) {
            // On failure the values are restored, the error is logged and passed on to the
            // caller.
            rollBack();
            isCloned = false;
            try {
                throw e;
            } catch (Exception ex) {
                Logger.getLogger(Company.class.getName()).log(Level.SEVERE, null, ex);
            }
            throw e;
        }
    }

    @Override
    public void update() throws Exception {
        try {
            // The new day goes into SET and the snapshot's day into WHERE. For example, after
            // moving from day A to day B, the row stored under A is rewritten with B.
            final String query = "UPDATE ReportSync SET isSent=?, currentDay=? WHERE currentDay=?";
            final ParameterValue[] parameterValues = {
                new ParameterValue("isSent", JDBCType.CHAR, isSent.get()),
                new ParameterValue("currentDay", JDBCType.DATE, currentDay.get()),
                new ParameterValue("clonecurrentDay", JDBCType.DATE, vClone.currentDay.get())};
            getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = clone();
        } catch (Exception e) {
            // No rollBack happens here, so after a failed update the edited values and the old
            // snapshot both remain.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            } else {
                throw e;
            }

        }
    }

    @Override
    public void delete() throws Exception {
        try {
            // Deletes by the snapshot's day when there is one. Errors are logged and passed on.
            final String query = "DELETE FROM ReportSync WHERE currentDay=?";
            final ParameterValue[] parameterValues = {new ParameterValue("currentDay", JDBCType.DATE, vClone != null ? vClone.currentDay.get() : currentDay.get())};
            getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Company.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    @Override
    public void beforeInsert() {
    }

    @Override
    public void afterInsert() {
        setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate() {

    }

    @Override
    public void afterUpdate() {
        setState(ObjectState.Unchanged);
    }

    /**
     * Setting this to false makes the next setter take a fresh snapshot.
     */
    public void setIsCloned(boolean isCloned) {
        this.isCloned = isCloned;
    }

    @Override
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initializeListener() {

    }

}
