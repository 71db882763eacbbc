/*
 * Holds one Store table row as JavaFX properties and writes it with insert, update and delete. The
 * first setter call on a loaded object copies every field into vClone via clone(), and isCloned
 * then stops later setters from replacing that copy. A successful insert or update refreshes the
 * copy. update finds the row by the copy's code, so a changed code still reaches the stored row,
 * while delete uses the current code. equals compares codes ignoring case.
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

public class Store extends DbEntity {

    /**
     * Field values as of the first edit or the last successful save; update's WHERE clause and
     * rollBack read it.
     */
    public Store vClone;
    private boolean isCloned;
    /**
     * Read during construction, after the superclass constructor; clone() hands it to each copy.
     */
    DataAccess dt = this.getDbAccess();

    public Store(DataAccess dt) {
        super(dt);
    }

    /**
     * Uses the implicit superclass constructor and sets only the code; it does not set the object
     * state or mustClone.
     */
    public Store(String code) {
        this.codeProperty().set(code);
    }


    /**
     * Fills the properties directly, bypassing the setters, then marks the object Unchanged with
     * mustClone on, so the first later setter call snapshots these values.
     */
    public Store(String name, String code, String address, String phoneNumber, String email, DataAccess dbAccess) {
        super(dbAccess);
        nameProperty().set(name);
        codeProperty().set(code);
        addressProperty().set(address);
        phoneNumberProperty().set(phoneNumber);
        emailProperty().set(email);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        this.initializeListener();

    }

    private StringProperty name = new SimpleStringProperty();

    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        // Only the first change after loading, or after a failed insert, takes a snapshot, so
        // vClone keeps the values from before that edit.
        if (isCloned == false && isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.name.set(name);
    }

    private StringProperty code = new SimpleStringProperty();

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return code.get();
    }

    public void setCode(String code) {
        if (isCloned == false && isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.code.set(code);
    }

    private StringProperty phoneNumber = new SimpleStringProperty();

    public StringProperty phoneNumberProperty() {
        return phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber.get();
    }

    public void setPhoneNumber(String phoneNumber) {
        if (isCloned == false && isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.phoneNumber.set(phoneNumber);
    }
    private StringProperty email = new SimpleStringProperty();

    public StringProperty emailProperty() {
        return email;
    }

    public String getEmail() {
        return email.get();
    }

    public void setEmail(String email) {
        if (isCloned == false && isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.email.set(email);
    }
    /**
     * Starts as an empty string, while the other text fields start null.
     */
    private StringProperty address = new SimpleStringProperty("");

    public StringProperty addressProperty() {
        return address;
    }

    public String getAddress() {
        return address.get();
    }

    public void setAddress(String address) {
        if (isCloned == false && isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.address.set(address);
    }

    @Override
    public Store clone() {
        Store store = new Store(dt);
        // The copy has mustClone off, so its own setters never take a snapshot.
        store.setMustClone(false);
        store.code.set(this.code.get());
        store.name.set(this.name.get());
        store.phoneNumber.set(this.phoneNumber.get());
        store.address.set(this.address.get());
        store.email.set(this.email.get());
        this.setMustClone(true);
        this.isCloned = true;
        return store;
    }

    /**
     * Restores every field from vClone through the properties, so no snapshot or state change is
     * triggered; vClone must be non-null.
     */
    protected void rollBack() {

        this.email.set(vClone.email.get());
        this.code.set(vClone.code.get());
        this.name.set(vClone.name.get());
        this.phoneNumber.set(vClone.phoneNumber.get());
        this.address.set(vClone.address.get());



        this.setMustClone(true);

    }

    @Override
    public void insert() throws Exception {
        try {
            String query = "INSERT INTO Store(code,email,name,phoneNumber,address) Values(?,?,?,?,?)";
            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("code", JDBCType.VARCHAR, this.code.get()),
                new ParameterValue("email", JDBCType.VARCHAR, this.email.get()),
                new ParameterValue("name", JDBCType.VARCHAR, this.name.get()),
                new ParameterValue("phoneNumber", JDBCType.VARCHAR, this.phoneNumber.get()),
                new ParameterValue("address", JDBCType.VARCHAR, this.address.get()),
            };
            this.getDbAccess().performDbOperation(query, parameterValues);
            vClone = this.clone();

        } catch (Exception e) {
            // On failure the values go back to vClone if it is present, and with isCloned cleared
            // the next setter call snapshots again.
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
            // For example, a store loaded with code C1 and then given setCode(C2) snapshots C1
            // first. The statement is then SET code=C2 ... WHERE code=C1, and the existing row
            // gets the new code.
            String query = "UPDATE Store SET code=?, email=?,name=?,phoneNumber=?,address=? WHERE code=?";
            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("code", JDBCType.VARCHAR, this.code.get()),
                new ParameterValue("email", JDBCType.VARCHAR, this.email.get()),
                new ParameterValue("name", JDBCType.VARCHAR, this.name.get()),
                new ParameterValue("phoneNumber", JDBCType.VARCHAR, this.phoneNumber.get()),
                new ParameterValue("address", JDBCType.VARCHAR, this.address.get()),
                new ParameterValue("code", JDBCType.VARCHAR, vClone.code.get()),};
            this.getDbAccess().performDbOperation(query, parameterValues, true);
            // The refreshed copy makes the saved code the key for the next update.
            vClone = this.clone();

        } catch (Exception e) {
            // A concurrency failure is rethrown as ConsequentialConcurrencyException carrying only
            // the message; other exceptions pass through, and the fields are not rolled back.
            if (e instanceof BaseConcurrencyException) {
                throw new ConsequentialConcurrencyException(e.getMessage(), null);
            } else {
                throw e;
            }
        }
    }


    @Override
    public void delete() throws Exception {
        // Uses the current code, not vClone. Errors are logged and rethrown.
        String query = "DELETE FROM Store WHERE code=?";
        ParameterValue[] parameterValues = new ParameterValue[]{
            new ParameterValue("code", JDBCType.VARCHAR, this.code.get()),};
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
    private int sn;

    @Override
    public void initializeListener() {

    }

    /**
     * @return the sn
     */
    public int getSn() {
        return sn;
    }

    /**
     * @param sn the sn to set
     */
    public void setSn(int sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        // Concatenating with an empty string turns a null name into the text "null" instead of
        // returning null.
        return "" + name.get();
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        // A non-null argument is cast to Store, so another type throws ClassCastException. The
        // result is true only when this code is neither null nor empty and equals the other code
        // ignoring case: C1 and c1 match, while two stores with empty codes do not.
        Store obj = (Store) object;

        return obj.code != null && ! this.code.isEmpty().get()?this.code.get().equalsIgnoreCase(obj.code.get()):false;

    }
    
}
