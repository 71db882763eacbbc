/*
 * Models a cross-dock record and writes its scalar fields to the CrossDock table. Those fields are
 * a description, creation date, user email, code, status and sync flag, held alongside an
 * observable list of CrossDockItem objects. The code defaults to a random UUID and the date to
 * today, so a new instance has a key before it is saved. As in BatchSale, the first edit stores a
 * pre-edit copy in vClone, and update and delete find the row by that copy's code. The items stay
 * in memory: clone, rollBack and the queries leave them out.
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
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class CrossDock extends DbEntity {

    /**
     * Kept as a field because a lambda cannot assign a local variable; it holds the last number
     * given out.
     */
    int counter = 0;

    /**
     * Renumbers the items 1 to n in list order. Example: after the second of three items is
     * removed, the remaining two get 1 and 2.
     */
    public void resetNumbering() {
        counter = 0;
        crossDockItems.forEach((val) -> {
            counter++;
            val.setSn(counter);
        });
    }

    private StringProperty status = new SimpleStringProperty();

    public StringProperty statusProperty() {
        return status;
    }

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {

        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.status.set(status);
    }

    private BooleanProperty syncFlag = new SimpleBooleanProperty();

    public Boolean getSyncFlag() {
        return syncFlag.get();
    }

    public void setSyncFlag(Boolean syncFlag) {

        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.syncFlag.set(syncFlag);
        // Only true is pushed down, by setting each item's syncFlag field; passing false leaves
        // the items as they were.
        if (syncFlag == true) {
            crossDockItems.forEach(c -> c.syncFlag = true);
        }
        changeObjectState();
    }

    public BooleanProperty syncFlagProperty() {
        return syncFlag;
    }

    private StringProperty description = new SimpleStringProperty();

    public String getDescription() {
        return description.get();
    }

    public void setDescription(String description) {

        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.description.set(description);
        changeObjectState();
    }

    public StringProperty descriptionProperty() {
        return description;
    }
    private StringProperty userEmail = new SimpleStringProperty();

    public String getUserEmail() {
        return userEmail.get();
    }

    public void setUserEmail(String userEmail) {

        if (!isCloned && isMustClone()) {
            vClone = clone();
        }

        this.userEmail.set(userEmail);
        changeObjectState();
    }

    public StringProperty userEmailProperty() {
        return userEmail;
    }

    /**
     * Defaults to today as a java.sql.Date, a java.util.Date subclass, so it fits the property
     * type.
     */
    private ObjectProperty<java.util.Date> dateCreated = new SimpleObjectProperty(Date.valueOf(LocalDate.now()));

    public java.util.Date getDateCreated() {
        return dateCreated.get();
    }

    public void setDateCreated(java.util.Date date) {

        if (!isCloned && isMustClone()) {
            vClone = clone();
        }

        changeObjectState();
        dateCreated.set(date);
    }

    public ObjectProperty<java.util.Date> dateCreatedProperty() {
        return dateCreated;
    }

    /**
     * Random UUID by default; this code is the row key for update and delete.
     */
    private StringProperty code = new SimpleStringProperty(UUID.randomUUID().toString());

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return code.get();
    }

    public void setCode(String code) {

        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.code.set(code);
    }

    @Override
    public void beforeInsert() {
    }

    @Override
    public void afterInsert() {
    }

    /**
     * getItems returns this list itself, so callers edit it directly; no code here saves the
     * items.
     */
    ObservableList<CrossDockItem> crossDockItems = FXCollections.observableArrayList();

    public ObservableList<CrossDockItem> getItems() {
        return crossDockItems;
    }

    @Override
    public void beforeUpdate() {
    }

    @Override
    public void afterUpdate() {
    }
    /**
     * Copy of the last loaded or saved scalar values; its code selects the row in update and
     * delete.
     */
    public CrossDock vClone;
    /**
     * Set by clone() and cleared only when insert fails; while true, setters take no new snapshot.
     */
    private boolean isCloned;

    /**
     * Captured from getDbAccess() during construction and given to each clone.
     */
    DataAccess dt = this.getDbAccess();
    private int sn;

    public CrossDock(DataAccess dt) {
        super(dt);
    }

    /**
     * Sets the properties directly, so no snapshot or state change happens before
     * setState(Unchanged). setMustClone(true) then arms the snapshot for later edits.
     */
    public CrossDock(String description, java.util.Date date, String user, String code, String status, Boolean syncFlag, DataAccess dbAccess) {
        super(dbAccess);
        this.syncFlag.set(syncFlag);
        this.status.set(status);
        this.description.set(description);
        this.dateCreated.set(date);
        this.userEmail.set(user);
        this.code.set(code);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }

    @Override
    public CrossDock clone() {
        // Copies the six scalar properties only, not the items or sn. It also marks this object as
        // cloned.
        CrossDock crossDock = new CrossDock(dt);
        crossDock.setMustClone(false);
        crossDock.description.set(description.get());
        crossDock.dateCreated.set(dateCreated.get());
        crossDock.userEmail.set(userEmail.get());
        crossDock.code.set(code.get());
        crossDock.status.set(status.get());
        crossDock.syncFlag.set(syncFlag.get());
        setMustClone(true);
        isCloned = true;
        return crossDock;

    }

    /**
     * Restores the six scalar properties from vClone; insert calls this only when vClone exists.
     */
    protected void rollBack() {
        description.set(vClone.description.get());
        dateCreated.set(vClone.dateCreated.get());
        userEmail.set(vClone.userEmail.get());
        code.set(vClone.code.get());
        syncFlag.set(vClone.syncFlag.get());
        status.set(vClone.status.get());
        setMustClone(true);
    }

    @Override
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initializeListener() {

    }

    @Override
    public void insert() throws Exception {
        try {
            String query = "INSERT INTO CrossDock (description,dateCreated,userEmail,code,status,syncFlag) Values(?,?,?,?,?,?)";
            // dateCreated is sent as a Timestamp built from its milliseconds, keeping the time of
            // day. A null date throws here, inside the try, so the catch path runs.
            ParameterValue[] parameterValues = {new ParameterValue("description", JDBCType.VARCHAR, description.get()),
                new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new Timestamp(dateCreated.get().getTime())),
                new ParameterValue("userEmail", JDBCType.VARCHAR, userEmail.get()),
                new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get())};
            this.getDbAccess().performDbOperation(query, parameterValues);
            vClone = clone();
        } catch (Exception e) {
            // Reverts to the snapshot if one exists and clears isCloned so the next edit snapshots
            // again; the exception is still rethrown.
            if (vClone != null) {
                rollBack();
            }
            isCloned = false;
            throw e;
        }

    }

    @Override
    public void update() throws Exception {
        try {
            // The last parameter is the snapshot's code, or the current code when there is no
            // snapshot. Example: changing the code from A to B runs SET code='B' where code='A'.
            String query = "UPDATE CrossDock SET description=?,dateCreated=?,userEmail=?,code=?,status=?,syncFlag=? where code=?";
            ParameterValue[] parameterValues = {new ParameterValue("description", JDBCType.VARCHAR, description.get()),
                new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new Timestamp(dateCreated.get().getTime())),
                new ParameterValue("userEmail", JDBCType.VARCHAR, userEmail.get()),
                new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get()),
                new ParameterValue("code", JDBCType.VARCHAR, vClone != null ? vClone.code.get() : code.get())};
            this.getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = clone();
        } catch (Exception e) {
            // Concurrency failures become ConsequentialConcurrencyException with only the message;
            // edited values are not rolled back.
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
        // Matches on the snapshot's code when there is one. Items are not deleted here.
        String query = "DELETE FROM CrossDock WHERE code=? ";
        ParameterValue[] parameterValues = {new ParameterValue("code", JDBCType.VARCHAR, vClone != null ? vClone.code.get() : code.get())};

        // Failures are logged and rethrown.
        try {
            this.getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }

    }

}
