/*
 * Maps one ApprovalStage row, keyed by code, onto JavaFX properties and saves it with SQL through
 * the base entity's DataAccess. Setters follow a snapshot cycle: the first edit while mustClone is
 * set and no snapshot is marked calls clone() into vClone, and clone marks the object so later
 * edits keep that snapshot. update matches the snapshot's code and then refreshes the snapshot.
 * insert refreshes the snapshot on success and restores from it on failure, and delete matches the
 * current code. The StageUser list stays in memory only and is not part of clone, rollBack or any
 * statement.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;

import java.sql.JDBCType;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ApprovalStage extends DbEntity {

    /**
     * A random UUID string gives each new stage a distinct code before insert; the full
     * constructor overwrites it with the stored value.
     */
    private StringProperty code = new SimpleStringProperty(UUID.randomUUID().toString());

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return code.get();
    }

    /**
     * Changing code changes the row key; update still finds the old row through the snapshot's
     * code and writes the new code over it.
     */
    public void setCode(String code) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.code.set(code);

    }

    private StringProperty approvalDescription = new SimpleStringProperty();

    public StringProperty approvalDescriptionProperty() {
        return approvalDescription;
    }

    public String getApprovalDescription() {
        return approvalDescription.get();
    }

    public void setApprovalDescription(String approvalDescription) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.approvalDescription.set(approvalDescription);
    }

    private BooleanProperty isDisable = new SimpleBooleanProperty(false);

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

    private BooleanProperty canEdit = new SimpleBooleanProperty(false);

    public boolean getCanEdit() {
        return canEdit.get();
    }

    public void setCanEdit(boolean canEdit) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.canEdit.set(canEdit);
        changeObjectState();
    }

    public BooleanProperty canEditProperty() {
        return canEdit;
    }

    /**
     * Starts empty for every instance, including clones; only in-memory callers fill it.
     */
    private ObservableList<StageUser> stageUsers = FXCollections.observableArrayList();

    public ObservableList<StageUser> getStageUsers() {
        return stageUsers;
    }

    private IntegerProperty order = new SimpleIntegerProperty();

    public int getOrder() {
        return order.get();
    }

    public void setOrder(int order) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.order.set(order);
        changeObjectState();
    }

    public IntegerProperty orderProperty() {
        return order;
    }

    private IntegerProperty minimumApprove = new SimpleIntegerProperty();

    public int getMinimumApprove() {
        return minimumApprove.get();
    }

    public void setMinimumApprove(int minimumApprove) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.minimumApprove.set(minimumApprove);
        changeObjectState();
    }

    public IntegerProperty minimumApproveProperty() {
        return minimumApprove;
    }

    private IntegerProperty minimumReject = new SimpleIntegerProperty();

    public int getMinimumReject() {
        return minimumReject.get();
    }

    public void setMinimumReject(int minimumReject) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.minimumReject.set(minimumReject);
        changeObjectState();
    }

    public IntegerProperty minimumRejectProperty() {
        return minimumReject;
    }

    private StringProperty name = new SimpleStringProperty();

    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.name.set(name);
    }

    private StringProperty description = new SimpleStringProperty();
    
    /**
     * vClone is null until the first snapshot. isCloned is set by clone and cleared only after a
     * failed insert; while it is set, setters keep the existing snapshot.
     */
    public ApprovalStage vClone;
    private boolean isCloned;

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

    /**
     * Field initializers run after super(...) returns, so dt holds what getDbAccess() yields then;
     * clone builds its copy with it.
     */
    DataAccess dt = getDbAccess();

    private int sn;

    /**
     * clone uses this constructor and then turns cloning off on the copy; state and clone settings
     * otherwise stay at the base class's defaults.
     */
    public ApprovalStage(DataAccess dt) {
        super(dt);
    }

    /**
     * Integer and Boolean arguments are unboxed when set, so a null order, isDisable, canEdit,
     * minimumApprove or minimumReject throws NullPointerException; null strings are kept as they
     * are.
     */
    public ApprovalStage(String code, String approvalDescription, Integer order, Boolean isDisable, String description, Boolean canEdit, String name, Integer minimumApprove, Integer minimumReject, DataAccess dbAccess) {
        super(dbAccess);
        this.code.set(code);
        this.approvalDescription.set(approvalDescription);
        this.order.set(order);
        this.isDisable.set(isDisable);
        this.description.set(description);
        this.canEdit.set(canEdit);
        this.name.set(name);
        this.minimumApprove.set(minimumApprove);
        this.minimumReject.set(minimumReject);

        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        initializeListener();
    }

    @Override
    public void initializeListener() {

    }

    /**
     * Copies all nine fields, including code, so the snapshot's code is the key update matches.
     * The copy gets mustClone false, and this object is marked cloned so setters stop taking
     * snapshots.
     */
    @Override
    public ApprovalStage clone() {
        ApprovalStage approvalStage = new ApprovalStage(dt);
        approvalStage.setMustClone(false);
        approvalStage.description.set(description.get());
        approvalStage.approvalDescription.set(approvalDescription.get());
        approvalStage.isDisable.set(isDisable.get());
        approvalStage.canEdit.set(canEdit.get());
        approvalStage.order.set(order.get());
        approvalStage.name.set(name.get());
        approvalStage.minimumApprove.set(minimumApprove.get());
        approvalStage.minimumReject.set(minimumReject.get());
        approvalStage.code.set(code.get());
        this.setMustClone(true);
        this.isCloned = true;
        return approvalStage;
    }

    /**
     * Restores all nine fields from vClone, code included, but leaves isCloned for insert to
     * clear.
     */
    protected void rollBack() {
        this.description.set(vClone.description.get());
        this.approvalDescription.set(vClone.approvalDescription.get());
        this.isDisable.set(vClone.isDisable.get());
        this.canEdit.set(vClone.canEdit.get());
        this.order.set(vClone.order.get());
        this.name.set(vClone.name.get());
        this.minimumApprove.set(vClone.minimumApprove.get());
        this.minimumReject.set(vClone.minimumReject.get());
        this.code.set(vClone.code.get());
        this.setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        // On success the saved values become the new snapshot. On failure, fields revert to
        // vClone, isCloned is cleared so the next edit snapshots afresh, and the exception is
        // rethrown.
        try {
            // ORDER is quoted because it is an SQL reserved word; a quoted name must match the
            // column's exact case.
            String query = "INSERT INTO ApprovalStage (code,approvalDescription,description,isDisable,canEdit,\"ORDER\",name,minimumApprove,minimumReject) Values(?,?,?,?,?,?,?,?,?)";

            // Entries follow the placeholder order; keep the two in step when adding a column.
            ParameterValue[] parameterValues = {new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("approvalDescription", JDBCType.VARCHAR, approvalDescription.get()),
                new ParameterValue("description", JDBCType.VARCHAR, description.get()),
                new ParameterValue("isDisable", JDBCType.CHAR, isDisable.get()),
                new ParameterValue("canEdit", JDBCType.CHAR, canEdit.get()),
                new ParameterValue("order", JDBCType.INTEGER, order.get()),
                new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                new ParameterValue("minimumApprove", JDBCType.INTEGER, minimumApprove.get()),
                new ParameterValue("minimumReject", JDBCType.INTEGER, minimumReject.get())};
            this.getDbAccess().performDbOperation(query, parameterValues);
            vClone = clone();
        } catch (Exception ex) {
            rollBack();
            isCloned = false;
            throw ex;
        }
    }

    @Override
    public void update() throws Exception {
        try {
            // The last placeholder is the WHERE key and takes vClone.code, so update relies on a
            // snapshot existing. For example, after setCode('B') on a stage saved as 'A', the row
            // with code 'A' is rewritten with code 'B'.
            String query = "UPDATE ApprovalStage SET code=?, approvalDescription=?,description=?,isDisable=?,canEdit=?,\"ORDER\"=?,name=?,minimumApprove=?,minimumReject=? WHERE code=?";
            ParameterValue[] parameterValues = {new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("approvalDescription", JDBCType.VARCHAR, approvalDescription.get()),
                new ParameterValue("description", JDBCType.VARCHAR, description.get()),
                new ParameterValue("isDisable", JDBCType.CHAR, isDisable.get()),
                new ParameterValue("canEdit", JDBCType.CHAR, canEdit.get()),
                new ParameterValue("order", JDBCType.INTEGER, order.get()),
                new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                new ParameterValue("minimumApprove", JDBCType.INTEGER, minimumApprove.get()),
                new ParameterValue("minimumReject", JDBCType.INTEGER, minimumReject.get()),
                new ParameterValue("code", JDBCType.VARCHAR, vClone.code.get())};
            this.getDbAccess().performDbOperation(query, parameterValues, true);
            // Refreshing the snapshot makes the next update match the code just written, 'B' in
            // that example.
            vClone = clone();
        } catch (Exception ex) {
            // Concurrency failures become ConsequentialConcurrencyException with the same message
            // and null as the second argument. Fields and vClone are untouched, so a retry uses
            // the same key.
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
        // Matches the current code. If the code changed since the last save, this targets the new
        // value. Failures are logged and rethrown.
        String query = "DELETE FROM ApprovalStage WHERE code=?";
        ParameterValue[] parameterValues = {new ParameterValue("code", JDBCType.VARCHAR, code.get())};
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
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
