/*
 * A JavaFX-observable database row for a request-approval recipient, holding an email, a name, an
 * enabled flag and an operation type, saved to the RequestApprovalUser table with the email in the
 * accNumber column. The first edit, made through a setter or directly on a property, first
 * snapshots the unchanged values into vClone. That snapshot gives update its WHERE key and gives
 * rollBack the values to restore after a failed insert. A successful insert or update replaces the
 * snapshot with the values just saved.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.ui.MailOperationEnum;

import java.sql.JDBCType;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class RequestApprovalUser extends DbEntity {

    public String getEmail() {
        return email.get();
    }

    public void setEmail(String email) {
        // The snapshot is taken before the new value is stored, so vClone keeps the old email.
        // clone() sets isCloned, so later edits leave that snapshot alone.
        if (!isCloned
                && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.email.set(email);
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        if (!isCloned
                && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.name.set(name);
    }

    public String getOperationType() {
        return operationType.get();
    }

    public void setOperationType(String operationType) {
        if (!isCloned
                && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.operationType.set(operationType);
    }
    private StringProperty operationType = new SimpleStringProperty("");
    private StringProperty email = new SimpleStringProperty();
    private StringProperty name = new SimpleStringProperty();
    private BooleanProperty isEnable = new SimpleBooleanProperty(true);
    // snapshot of the saved values, used for rollback and as the update key
    public RequestApprovalUser vClone;
    /**
     * Set by every clone() call, including the re-snapshot after a successful insert or update, so
     * setters then stop replacing vClone. The only reset here is after a failed insert.
     */
    private boolean isCloned;

    public boolean getIsEnable() {
        return this.isEnable.get();
    }

    public void setIsEnable(boolean Enable) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.isEnable.set(Enable);
        changeObjectState();
    }

    public BooleanProperty isEnableProperty() {
        return this.isEnable;
    }

    public StringProperty nameProperty() {
        return this.name;
    }

    public StringProperty emailProperty() {
        return this.email;
    }

    public StringProperty operationTypeProperty() {
        return this.operationType;
    }
    /**
     * Filled from the base class after super() has run; clone() passes it on so copies share the
     * same data access.
     */
    DataAccess dt = getDbAccess();
    private int sn;

    public RequestApprovalUser(DataAccess dt) {
        super(dt);
        // The default is set before the listeners are added, so it does not go through
        // setOperationType and is not treated as an edit.
        this.operationType.set(MailOperationEnum.TransferApproval.name()); //setting default operationType
        initializeListener();
    }

    public RequestApprovalUser(String accNumber, String name, Boolean isEnable, String operationType, DataAccess dbAccess) {
        super(dbAccess);
        this.email.set(accNumber);
        this.name.set(name);
        this.isEnable.set(isEnable);
        this.operationType.set(operationType);
        // Used for values as they are stored: the row is marked Unchanged and snapshotting is
        // turned on. Listeners are added only afterwards, so the sets above are not treated as
        // edits.
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        initializeListener();
    }

    @Override
    public RequestApprovalUser clone() {
        RequestApprovalUser copy = new RequestApprovalUser(dt);
        // The copy's flag is turned off before its fields are set, so the copy's own listeners,
        // which fire on these sets, never make the copy snapshot itself.
        copy.setMustClone(false);
        copy.email.set(this.email.get());
        copy.name.set(this.name.get());
        copy.isEnable.set(this.isEnable.get());
        copy.operationType.set(this.operationType.get());
        setMustClone(true);
        isCloned = true;
        return copy;
    }

    protected void rollBack() {
        // Needs a snapshot to exist; vClone is dereferenced without a null check.
        this.email.set(this.vClone.email.get());
        this.name.set(this.vClone.name.get());
        this.isEnable.set(this.vClone.isEnable.get());
        this.operationType.set(this.vClone.operationType.get());
        this.setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        try {
            // The bind order must match the column list, and the email value goes into the
            // accNumber column.
            String query = "INSERT INTO RequestApprovalUser (accNumber,name,isEnable,operationType) Values(?,?,?,?)";
            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("email", JDBCType.VARCHAR, email.get()),
                new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                new ParameterValue("isEnable", JDBCType.CHAR, isEnable.get()),
                new ParameterValue("operationType", JDBCType.VARCHAR, operationType.get())};
            getDbAccess().performDbOperation(query, parameterValues);
            // The values just saved become the new snapshot, so a later update matches on the
            // stored email.
            vClone = clone();
        } catch (Exception e) {
            // Restores the last snapshot and clears isCloned, so the next edit takes a fresh
            // snapshot.
            rollBack();
            isCloned = false;
            throw e;
        }
    }

    @Override
    public void update() throws Exception {
        try {
            // The key comes from vClone, so changing the email itself still finds the stored row.
            // For example, changing a@x to b@x binds b@x in SET and a@x in WHERE.
            String query = "UPDATE RequestApprovalUser SET accNumber=?, name=?, isEnable=?,operationType=? WHERE accNumber=?";
            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("email", JDBCType.VARCHAR, email.get()),
                new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                new ParameterValue("isEnable", JDBCType.CHAR, isEnable.get()),
                new ParameterValue("operationType", JDBCType.VARCHAR, operationType.get()),
                new ParameterValue("accNumber", JDBCType.VARCHAR, vClone.email.get())};
            getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = clone();
        } catch (Exception e) {
            // Concurrency failures are rethrown as ConsequentialConcurrencyException, and other
            // exceptions are rethrown unchanged. Unlike insert, no rollback runs, so the fields
            // keep their edited values.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            } else {
                throw e;
            }

        }
    }

    @Override
    public void delete() {
        // Matches on the current email, not the snapshot, so an unsaved email change targets the
        // new value.
        String query = "DELETE FROM RequestApprovalUser WHERE accNumber=?";
        ParameterValue[] parameterValues = new ParameterValue[]{
            new ParameterValue("email", JDBCType.VARCHAR, email.get())
        };

        try {
            getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            // Wrapped as unchecked because delete declares no checked exceptions.
            throw new RuntimeException(ex);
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

    @Override
    public void initializeListener() {
        // These listeners send direct property writes, such as edits from bound controls, through
        // the setters, so they also snapshot the values and change the object state.
        name.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setName(newValue);
            }
        });
        email.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // The property already holds the new value when this runs, so the clone copies the
                // new email. Writing oldValue into it keeps the stored key that update needs.
                if (!isCloned && isMustClone()) {
                    vClone = RequestApprovalUser.this.clone();
                    vClone.email.set(oldValue);
                }
                setEmail(newValue);
            }
        });
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        // String.valueOf returns "null" when the name is null.
        return String.valueOf(name.get());
    }
    
     @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (!(object instanceof RequestApprovalUser)) {
            return false;
        }
        RequestApprovalUser other = (RequestApprovalUser) object;
        if (other.email == null || other == null) {
            return false;
        } else {
            // Equality uses only email and name, so rows that differ only in isEnable,
            // operationType or sn compare equal.
            return Objects.equals(this.email.get(), other.email.get()) && Objects.equals(this.name.get(), other.name.get());
        }
    }
           
}
