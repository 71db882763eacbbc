/*
 * Holds one ReportUser row, made of a name and an email, with email serving as the row key.
 * Setters take one snapshot in vClone before the first edit and then mark the object changed.
 * update finds its row by the snapshot's email, delete by the current one. The value constructor
 * snapshots at once, and listeners route direct property edits through the setters. equals
 * compares users by email.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;

import java.sql.JDBCType;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class ReportUser extends DbEntity {

    //Object Properties 
    private boolean isCloned;
    /**
     * Snapshot that update uses as its key and rollBack restores from; refreshed after each
     * successful insert or update.
     */
    public ReportUser vClone;
    private StringProperty name = new SimpleStringProperty();

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.name.set(name);
        changeObjectState();
    }
    private StringProperty email = new SimpleStringProperty();

    public String getEmail() {
        return email.get();
    }

    public StringProperty emailProperty() {
        return email;
    }

    public void setEmail(String email) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.email.set(email);
        changeObjectState();
    }

   
    /**
     * Requires vClone to be set; restores both fields and turns mustClone back on.
     */
    protected void rollBack() {
        name.set(vClone.name.get());
        email.set(vClone.email.get());
        setMustClone(true);
    }

    public ReportUser() {
    }

    /**
     * Values are set before the listeners are attached, so they do not pass through the setters.
     * The immediate snapshot sets isCloned.
     */
    public ReportUser(String name, String email, DataAccess dbAccess) {
        super(dbAccess);
        this.name.set(name);
        this.email.set(email);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
        vClone = clone();
    }

    public ReportUser(DataAccess dbAccess) {
        super(dbAccess);
    }

    @Override
    public ReportUser clone() {
        ReportUser reportUser = new ReportUser();
        reportUser.setMustClone(false);

        reportUser.name.set(name.get());
        reportUser.email.set(email.get());

        setMustClone(true);
        isCloned = true;
        return reportUser;
    }

    @Override
    public void insert() throws Exception {
        try {
            final String query = "INSERT INTO ReportUser(name,email)  Values(?,?)";
            final ParameterValue[] parameterValues = {
                new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                new ParameterValue("email", JDBCType.VARCHAR, email.get())};

            getDbAccess().performDbOperation(query, parameterValues);
            vClone = clone();

        } catch (Exception e) {
            // On failure the values are restored and the error is logged. It is then passed on to
            // the caller.
            rollBack();
            isCloned = false;
            try {
                throw e;
            } catch (Exception ex) {
                Logger.getLogger(Company.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }
        }
    }

    @Override
    public void update() throws Exception {
        try {
            // Changing the email from old to new writes new into the row whose email is still old,
            // taken from the snapshot.
            final String query = "UPDATE ReportUser SET name=?, email=? WHERE email=?";
            final ParameterValue[] parameterValues = {
                new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                new ParameterValue("email", JDBCType.VARCHAR, email.get()),
                new ParameterValue("cloneemail", JDBCType.VARCHAR, vClone.email.get())};
            getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = clone();
        } catch (Exception e) {
            // Only concurrency errors are rewrapped, keeping the original message; no rollBack is
            // done on any failure here.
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
            // Deletes by the current email. Errors are logged and passed on to the caller.
            final String query = "DELETE FROM ReportUser WHERE email=?";
            // Uses the current email, not the snapshot's, so this row must be found by the email
            // as edited.
            final ParameterValue[] parameterValues = {new ParameterValue("email", JDBCType.VARCHAR, email.get())};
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
        // Marks the object as matching the database after a successful insert.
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
     * Clearing this lets the next setter replace the snapshot.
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
        // Each edit made on a property is passed to the matching setter, so it snapshots and marks
        // state as a setter call would. Setting an equal value raises no further change event, so
        // the listener does not loop.
        name.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setName(newValue);
            }
        });
        
        email.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setEmail(newValue);
            }
        });
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        ReportUser user = (ReportUser) object;
        return user.getEmail().equals(this.getEmail());
    }
    

}
