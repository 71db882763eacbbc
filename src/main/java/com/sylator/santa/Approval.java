/*
 * Maps one Approval table row onto JavaFX properties and writes it back with SQL through the base
 * entity's DataAccess. On the first edit while mustClone is set and no snapshot is marked, each
 * setter calls clone() to keep the prior field values in vClone. clone then marks this object as
 * cloned, so later edits keep that snapshot. insert and update refresh the snapshot after success,
 * update and delete use its description as the row key, and a failed insert restores fields from
 * it. The ApprovalStage list lives in memory only; no statement here reads or writes it.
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

/**
 * Approval row keyed by description: update and delete match the description held in vClone (they
 * use the current one when there is no vClone). vClone is a copy of the field values taken just
 * before the first edit.
 */
public class Approval extends DbEntity  {

    private StringProperty status = new SimpleStringProperty();

    public StringProperty statusProperty() {
        return status;
    }

    public String getStatus() {
        return status.get();
    }

    /**
     * The snapshot is taken before the new value is stored, so vClone keeps the prior status; once
     * isCloned is true, further edits skip it.
     */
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
        changeObjectState();
    }

    private StringProperty type = new SimpleStringProperty("");

    public String getType() {
        return type.get();
    }

    public void setType(String type) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.type.set(type);
        changeObjectState();
    }

    public StringProperty typeProperty() {
        return type;
    }

    public BooleanProperty syncFlagProperty() {
        return syncFlag;
    }

    private StringProperty description = new SimpleStringProperty();

    public StringProperty descriptionProperty() {
        return description;
    }

    public String getDescription() {
        return description.get();
    }

    public void setDescription(String description) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.description.set(description);
    }

    /**
     * Defaults to today's date as a java.sql.Date, a java.util.Date subclass, so a new Approval
     * has a value for insert to turn into a Timestamp.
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
        this.dateCreated.set(date);
    }

    public ObjectProperty<java.util.Date> dateCreatedProperty() {
        return dateCreated;
    }

    /**
     * Not copied by clone, not restored by rollBack and absent from every statement below; a clone
     * starts with its own empty list.
     */
    private ObservableList<ApprovalStage> stages = FXCollections.observableArrayList();

    public ObservableList<ApprovalStage> getStages() {
        return stages;
    }

    private BooleanProperty isDisable = new SimpleBooleanProperty(false);
    
    /**
     * vClone is null until the first snapshot. isCloned is set by clone and cleared only after a
     * failed insert; while it is set, setters keep the existing snapshot instead of replacing it.
     */
    public Approval vClone;
    private boolean isCloned;

    public boolean getIsDisable() {
        return isDisable.get();
    }

    public void setIsDisable(boolean isDisable) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.isDisable.set(isDisable);
        changeObjectState();
    }

    public BooleanProperty isDisableProperty() {
        return isDisable;
    }

    @Override
    public void initializeListener() {

    }

    /**
     * Field initializers run after super(...) returns, so dt holds what getDbAccess() yields then;
     * clone passes it to the copy.
     */
    DataAccess dt = getDbAccess();

    private int sn;

    /**
     * Sets description directly rather than through the setter, so construction takes no snapshot
     * and leaves the state Unchanged; setMustClone(true) lets the first setter call snapshot.
     */
    public Approval(String description, DataAccess dt) {
        super(dt);
        this.description.set(description);
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        initializeListener();
    }

    public Approval(DataAccess dt) {
        super(dt);
    }

    /**
     * Values are set directly; unboxing a null isDisable or syncFlag throws NullPointerException.
     */
    public Approval(String description, java.util.Date dateCreated, Boolean isDisable, String status, Boolean syncFlag, String type, DataAccess dbAccess) {
        super(dbAccess);
        this.type.set(type);
        this.syncFlag.set(syncFlag);
        this.status.set(status);
        this.description.set(description);
        this.dateCreated.set(dateCreated);
        this.isDisable.set(isDisable);
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        initializeListener();
    }

    /**
     * The copy gets mustClone false, so its own setters never snapshot. Marking this object as
     * cloned is what limits setters to one snapshot per save cycle.
     */
    @Override
    public Approval clone() {
        Approval approval = new Approval(dt);
        approval.setMustClone(false);

        approval.description.set(description.get());
        approval.dateCreated.set(dateCreated.get());
        approval.isDisable.set(isDisable.get());
        approval.status.set(status.get());
        approval.syncFlag.set(syncFlag.get());
        approval.type.set(type.get());
        this.setMustClone(true);
        this.isCloned = true;
        return approval;
    }

    /**
     * Restores the six fields from vClone but leaves isCloned alone; insert clears it afterwards.
     */
    protected void rollBack() {
        this.description.set(vClone.description.get());
        this.dateCreated.set(vClone.dateCreated.get());
        this.isDisable.set(vClone.isDisable.get());
        this.syncFlag.set(vClone.syncFlag.get());
        this.status.set(vClone.status.get());
        this.type.set(vClone.type.get());
        this.setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        // On success the saved values become the new snapshot. On failure, fields revert to an
        // existing snapshot and isCloned is cleared, so the next edit snapshots afresh; the
        // exception still reaches the caller.
        try {
            String query = "INSERT INTO Approval (description,dateCreated,isDisable,status,syncFlag,\"TYPE\") Values(?,?,?,?,?,?)";

            // Entries follow the placeholder order. A null dateCreated fails at getTime() before
            // the query runs and is then handled like a failed insert.
            ParameterValue[] parameterValues = {new ParameterValue("description", JDBCType.VARCHAR, description.get()),
                new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new Timestamp(dateCreated.get().getTime())),
                new ParameterValue("isDisable", JDBCType.CHAR, isDisable.get()),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get()),
                new ParameterValue("type", JDBCType.VARCHAR, type.get())
            };
            this.getDbAccess().performDbOperation(query, parameterValues);
            vClone = clone();
        } catch (Exception ex) {
            if (vClone != null) {
                rollBack();
            }
            isCloned = false;
            throw ex;
        }
    }

    @Override
    public void update() throws Exception {
        try {
            // The WHERE value comes from vClone, so a changed description still finds the stored
            // row. Without vClone the current description is used.
            String query = "UPDATE Approval SET description=?, dateCreated=?,isDisable=?,status=?,syncFlag=?,\"TYPE\"=? WHERE description=?";
            ParameterValue[] parameterValues = {new ParameterValue("description", JDBCType.VARCHAR, description.get()),
                new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new Timestamp(dateCreated.get().getTime())),
                new ParameterValue("isDisable", JDBCType.CHAR, isDisable.get()),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get()),
                new ParameterValue("type", JDBCType.VARCHAR, type.get()),
                new ParameterValue("descriptionClone", JDBCType.VARCHAR, vClone != null ? vClone.description.get() : description.get())
            };
            this.getDbAccess().performDbOperation(query, parameterValues, true);
            // With 'Leave' stored, setDescription('Annual leave') snapshots 'Leave', so the update
            // matches WHERE description='Leave'. vClone then becomes 'Annual leave' for the next
            // update.
            vClone = clone();
        } catch (Exception ex) {
            // Concurrency failures are rethrown as ConsequentialConcurrencyException with the same
            // message and null as the second argument. Fields and vClone stay as they were, so a
            // retry targets the same row.
            if (ex instanceof BaseConcurrencyException) {
                String message = ex.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            } else {
                throw ex;
            }

        }
    }

    @Override
    public void delete() throws Exception {
        // Matches the snapshot description, or the current one when there is no snapshot. Failures
        // are logged and rethrown, so the caller is told.
        String query = "DELETE FROM Approval WHERE description=?";
        ParameterValue[] parameterValues = {new ParameterValue("description", JDBCType.VARCHAR, vClone != null ? vClone.description.get() : description.get())};
        try {
            this.getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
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

    }

    @Override
    public String toString() {
        // Null when no description was ever set.
        return description.get();
    }

    @Override
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
