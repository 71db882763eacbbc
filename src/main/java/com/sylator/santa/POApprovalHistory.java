/*
 * Holds one approval-history record as JavaFX properties and writes it to the POApprovalHistory
 * table through DataAccess with parameterised INSERT, UPDATE and DELETE statements. The
 * edit-tracked setters save a snapshot of all seven persisted fields into vClone before the first
 * change, then mark the object state as changed. That snapshot is used in two ways: update uses it
 * to find the row by its previous code, and a failed insert uses it to restore the fields. After
 * each successful insert or update, the snapshot is refreshed to the values just written, so the
 * next update matches the stored row.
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

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class POApprovalHistory extends DbEntity {

    public String Comment;
    private final StringProperty actionTaken = new SimpleStringProperty();

    public StringProperty actionTakenProperty() {
        return this.actionTaken;
    }

    public String getActionTaken() {
        return actionTaken.get();
    }

    public void setActionTaken(String actionTaken) {
        this.actionTaken.set(actionTaken);
    }
    /**
     * Each new instance gets a random UUID string as its key. That means a record has a unique
     * code before it is ever inserted, and update and delete then match rows by this code.
     */
    private final StringProperty code = new SimpleStringProperty(UUID.randomUUID().toString());

    public StringProperty codeProperty() {
        return this.code;
    }

    public String getCode() {
        return code.get();
    }

    public void setCode(String code) {
        // The snapshot is taken only once per edit cycle. clone() sets isCloned, so later setter
        // calls skip this step and vClone keeps the values from before the first edit.
        if (!isCloned && isMustClone()) {
            this.vClone = this.clone();
        }
        // The state is marked as changed before the new value is stored. The snapshot above has
        // already recorded the old value.
        changeObjectState();
        this.code.set(code);
    }
    private final StringProperty stage = new SimpleStringProperty();

    public StringProperty stageProperty() {
        return this.stage;
    }

    public String getStage() {
        return stage.get();
    }

    public void setStage(String stage) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.clone();
        }
        changeObjectState();
        this.stage.set(stage);
    }
    private final StringProperty approvingUser = new SimpleStringProperty();

    public String getApprovingUser() {
        return approvingUser.get();
    }

    public StringProperty approvingUserProperty() {
        return this.approvingUser;
    }

    public void setApprovingUser(String approvingUser) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.clone();
        }
        this.approvingUser.set(approvingUser);
        changeObjectState();
    }
    /**
     * The default is today's date as a java.sql.Date at local midnight, held behind the
     * java.util.Date type of the property.
     */
    private final ObjectProperty<java.util.Date> approvalDate = new SimpleObjectProperty(Date.valueOf(LocalDate.now()));

    public ObjectProperty<java.util.Date> approvalDateProperty() {
        return this.approvalDate;
    }

    public java.util.Date getApprovalDate() {
        return approvalDate.get();
    }

    public void setApprovalDate(java.util.Date approvalDate) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.clone();
        }
        changeObjectState();
        this.approvalDate.set(approvalDate);
    }
    /**
     * Same default as approvalDate: today's date at local midnight. It is converted to a TIMESTAMP
     * when written.
     */
    private final ObjectProperty<java.util.Date> dateCreated = new SimpleObjectProperty<>(Date.valueOf(LocalDate.now()));

    public ObjectProperty<java.util.Date> dateCreatedProperty() {
        return this.dateCreated;
    }

    public java.util.Date getDateCreated() {
        return dateCreated.get();
    }

    public void setDateCreated(java.util.Date dateCreated) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.clone();
        }
        changeObjectState();
        this.dateCreated.set(dateCreated);
    }
    private final StringProperty parentCode = new SimpleStringProperty();

    public StringProperty parentCodeProperty() {
        return this.parentCode;
    }

    public String getParentCode() {
        return parentCode.get();
    }

    public void setParentCode(String parentCode) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.clone();
        }
        changeObjectState();
        this.parentCode.set(parentCode);
    }
    private final StringProperty remark = new SimpleStringProperty();

    public StringProperty remarkProperty() {
        return this.remark;
    }

    public String getRemark() {
        return remark.get();
    }

    public void setRemark(String remark) {
        if (!isCloned && isMustClone()) {
            this.vClone = this.clone();
        }
        changeObjectState();
        this.remark.set(remark);
    }
    /**
     * vClone is the snapshot of the last known or persisted values. rollBack reads it, and update
     * uses its code in the WHERE clause.
     */
    public POApprovalHistory vClone;
    /**
     * Set by clone() and cleared only when an insert fails. While it is true, setters do not take
     * a new snapshot.
     */
    private boolean isCloned;
    /**
     * The field is initialised from getDbAccess() after the base constructor has run, and clone()
     * passes it to the copy's constructor.
     */
    DataAccess dt = getDbAccess();
    private int sn;

    public POApprovalHistory(DataAccess dt) {
        super(dt);
    }

    /**
     * Loads a record whose values are already known. The properties are set directly rather than
     * through the setters, so no snapshot is taken and no state change is recorded while loading.
     */
    public POApprovalHistory(String code, String parentCode, String stage, String approvingUser,
            java.util.Date dateCreated, java.util.Date approvalDate, String remark, DataAccess dbAccess) {
        super(dbAccess);
        this.code.set(code);
        this.parentCode.set(parentCode);
        this.stage.set(stage);
        this.approvingUser.set(approvingUser);
        this.dateCreated.set(dateCreated);
        this.approvalDate.set(approvalDate);
        this.remark.set(remark);
        // The record starts as Unchanged with mustClone on, so the first setter call after
        // construction captures these loaded values in vClone.
        super.setState(ObjectState.Unchanged);
        super.setMustClone(true);
        this.initializeListener();
    }

    @Override
    public POApprovalHistory clone() {
        // The copy's mustClone is turned off, and its properties are filled directly. This avoids
        // any snapshot logic on the copy itself.
        POApprovalHistory copy = new POApprovalHistory(dt);
        copy.setMustClone(false);
        copy.code.set(this.code.get());
        copy.stage.set(this.stage.get());
        copy.approvingUser.set(this.approvingUser.get());
        copy.approvalDate.set(this.approvalDate.get());
        copy.dateCreated.set(this.dateCreated.get());
        copy.remark.set(this.remark.get());
        copy.parentCode.set(this.parentCode.get());
        // These calls act on this object, not the copy. Marking isCloned stops the setters from
        // overwriting the snapshot just made, and mustClone stays on for later cycles.
        super.setMustClone(true);
        this.isCloned = true;
        return copy;
    }

    /**
     * Copies all seven persisted fields back from vClone and re-enables cloning. It requires
     * vClone to be non-null, which is why insert checks for it first.
     */
    protected void rollBack() {
        this.code.set(this.vClone.code.get());
        this.stage.set(this.vClone.stage.get());
        this.approvingUser.set(this.vClone.approvingUser.get());
        this.approvalDate.set(this.vClone.approvalDate.get());
        this.dateCreated.set(this.vClone.dateCreated.get());
        this.remark.set(this.vClone.remark.get());
        this.parentCode.set(this.vClone.parentCode.get());
        super.setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        try {
            String query = "INSERT INTO POApprovalHistory "
                    + "(code,stage,approvingUser,approvalDate,dateCreated,remark,parentCode)"
                    + " Values(?,?,?,?,?,?,?)";
            // Both dates are converted with getTime(), so approvalDate and dateCreated must be
            // non-null. If either is null, the call throws inside the try block and takes the
            // rollback path.
            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("code", JDBCType.VARCHAR, this.code.get()),
                new ParameterValue("stage", JDBCType.VARCHAR, this.stage.get()),
                new ParameterValue("approvingUser", JDBCType.VARCHAR, this.approvingUser.get()),
                new ParameterValue("approvalDate", JDBCType.TIMESTAMP, new Timestamp(this.approvalDate.get().getTime())),
                new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new Timestamp(this.dateCreated.get().getTime())),
                new ParameterValue("remark", JDBCType.VARCHAR, this.remark.get()),
                new ParameterValue("parentCode", JDBCType.VARCHAR, this.parentCode.get())
            };
            getDbAccess().performDbOperation(query, parameterValues);
            // On success, the snapshot is replaced with the values just inserted, so a later
            // update finds the row by this code.
            vClone = this.clone();
        } catch (Exception e) {
            // On failure the fields are restored from the snapshot, if one exists. isCloned is
            // cleared so the next edit takes a fresh snapshot.
            if (this.vClone != null) {
                this.rollBack();
            }
            this.isCloned = false;
            throw e;
        }
    }

    @Override
    public void update() throws Exception {
        try {
            // The SET clause may change code itself, so the row is located by the snapshot's code
            // instead of the current one.
            String query = "UPDATE POApprovalHistory "
                    + "SET code=?,stage=?,approvingUser=?,approvalDate=?,dateCreated=?,remark=?,parentCode=? "
                    + " where code=?";
            // The eighth parameter binds the WHERE clause to vClone's code. For example, if the
            // row was stored as "A" and setCode("B") was then called, vClone holds "A" and the
            // statement sets code to B where code is A.
            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("code", JDBCType.VARCHAR, this.code.get()),
                new ParameterValue("stage", JDBCType.VARCHAR, this.stage.get()),
                new ParameterValue("approvingUser", JDBCType.VARCHAR, this.approvingUser.get()),
                new ParameterValue("approvalDate", JDBCType.TIMESTAMP, new Timestamp(this.approvalDate.get().getTime())),
                new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new Timestamp(this.dateCreated.get().getTime())),
                new ParameterValue("remark", JDBCType.VARCHAR, this.remark.get()),
                new ParameterValue("parentCode", JDBCType.VARCHAR, this.parentCode.get()),
                new ParameterValue("code", JDBCType.VARCHAR, this.vClone.code.get())
            };
            this.getDbAccess().performDbOperation(query, parameterValues, true);
            // After a successful update, the snapshot holds the new values, so the next update's
            // WHERE clause uses the code now in the table.
            this.vClone = this.clone();
        } catch (Exception ex) {
            // A BaseConcurrencyException is rethrown as a ConsequentialConcurrencyException with
            // the same message and a null second argument. Any other exception propagates
            // unchanged.
            if (ex instanceof BaseConcurrencyException) {
                String message = ex.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            }
            throw ex;
        }
    }

    @Override
    public void delete() throws Exception {
        // The row is matched by the current code, not the snapshot's code. If code was changed
        // without being saved, the delete targets the new value.
        String query = "DELETE FROM POApprovalHistory WHERE code=?";
        ParameterValue[] parameterValues = new ParameterValue[]{
            new ParameterValue("code", JDBCType.VARCHAR, this.code.get())
        };
        try {
            // Failures are logged and rethrown, so the caller gets a sign that the row was
            // not deleted.
            getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    @Override
    public void beforeInsert() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterInsert() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void beforeUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initializeListener() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
