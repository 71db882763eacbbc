/*
 * Holds one PRODUCTSERIAL row as JavaFX properties and writes it back through the DataAccess
 * passed in. Every setter except setSn first lets the object snapshot its unedited values into
 * vClone, then changes the property and calls changeObjectState. insert() and update() send the
 * six stored columns as positional parameters and, on success, refresh the snapshot so it matches
 * what was written. update() finds the row by the snapshot's serial and itemCode. delete() keys on
 * the current serial only, and equals and hashCode also rest on serial alone.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;

import java.sql.JDBCType;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * JavaFX-property entity for the PRODUCTSERIAL table. The first setter call after loading stores a
 * copy of the unedited values in vClone. update() uses that copy to find the original row. A
 * failed insert() keeps the entered values and lets the next edit take a fresh snapshot.
 */
public class ProductSerial extends DbEntity {

    /**
     * Not part of insert, update, clone or rollBack, so it is never written to the table and never
     * restored from the snapshot.
     */
    private StringProperty saleItemCode = new SimpleStringProperty();

    public StringProperty saleItemCodeProperty() {
        return saleItemCode;
    }

    public String getSaleItemCode() {
        return saleItemCode.get();
    }

    public void setSaleItemCode(String saleItemCode) {
        // clone() is called before set(), so the snapshot holds the old value. clone() also sets
        // isCloned, so later edits skip this block and vClone keeps the values from before the
        // first edit.
        if (!isCloned && isMustClone()) {
        //create a deep copy of this instance
            vClone = clone();
        }
        this.saleItemCode.set(saleItemCode);
        changeObjectState();
    }

    private StringProperty whscode = new SimpleStringProperty();

    public StringProperty whscodeProperty() {
        return whscode;
    }

    public String getWhscode() {
        return whscode.get();
    }

    public void setWhscode(String whscode) {
        if (!isCloned && isMustClone()) {
        //create a deep copy of this instance
            vClone = clone();
        }
        this.whscode.set(whscode);
        changeObjectState();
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
        //create a deep copy of this instance
            vClone = clone();
        }
        this.status.set(status);
        changeObjectState();
    }

    private StringProperty itemCode = new SimpleStringProperty();

    public StringProperty itemCodeProperty() {
        return itemCode;
    }

    public String getItemCode() {
        return itemCode.get();
    }

    public void setItemCode(String itemCode) {
        if (!isCloned && isMustClone()) {
        //create a deep copy of this instance
            vClone = clone();
        }
        this.itemCode.set(itemCode);
        changeObjectState();
    }

    private StringProperty serial = new SimpleStringProperty();

    public StringProperty serialProperty() {
        return serial;
    }

    public String getSerial() {
        return serial.get();
    }

    public void setSerial(String serial) {
        if (!isCloned && isMustClone()) {
        //create a deep copy of this instance
            vClone = clone();
        }
        this.serial.set(serial);
        changeObjectState();
    }
    
    private IntegerProperty quantity = new SimpleIntegerProperty();

    public float getQuantity() {
        return quantity.get();
    }

    public void setQuantity(int quantity) {
        if (!isCloned && isMustClone()) {
        //create a deep copy of this instance
            vClone = clone();
        }
        this.quantity.set(quantity);
        changeObjectState();
    }

    public IntegerProperty quantityProperty() {
        return quantity;
    }

    private IntegerProperty sysSerial = new SimpleIntegerProperty();
    /**
     * Baseline copy that update() uses to locate the row and rollBack() uses to restore values. It
     * is null until the first snapshot, which only the setters, insert() and update() take.
     */
    public ProductSerial vClone;
    /**
     * Set to true by clone() on the source object and cleared only when insert() fails. While it
     * is true, the setters take no further snapshot.
     */
    private boolean isCloned;

    public float getSysSerial() {
        return sysSerial.get();
    }

    public void setSysSerial(int sysSerial) {
        if (!isCloned && isMustClone()) {
        //create a deep copy of this instance
            vClone = clone();
        }
        this.sysSerial.set(sysSerial);
        changeObjectState();
    }

    public IntegerProperty sysSerialProperty() {
        return sysSerial;
    }

    /**
     * Field initializers run after super(...) returns, so this holds whatever getDbAccess() yields
     * at that point. clone() passes it to the copy's constructor.
     */
    DataAccess dt = getDbAccess();
    private int sn; // not stored in the database

    public ProductSerial(DataAccess dt) {
        super(dt);
    }

    public ProductSerial(String itemCode, String serial, Integer qty, Integer sysSerial, String status, String whscode,
            DataAccess dbAccess) {
        super(dbAccess);

        // Values go straight into the properties and bypass the setters, so loading takes no
        // snapshot and never calls changeObjectState.
        this.itemCode.set(itemCode);
        this.serial.set(serial);
        // qty and sysSerial are unboxed into int here, so a null argument throws
        // NullPointerException.
        this.quantity.set(qty);
        this.sysSerial.set(sysSerial);
        this.status.set(status);
        this.whscode.set(whscode);

        // Marks the freshly loaded row as unchanged, then arms snapshotting so the first later
        // edit records these values.
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }

    @Override
    public ProductSerial clone() {
        // The copy is built with the one-argument constructor and has mustClone switched off. Its
        // properties are filled directly, so it takes no snapshot of its own while being filled.
        ProductSerial product = new ProductSerial(dt);
        product.setMustClone(false);

        product.itemCode.set(this.itemCode.get());
        product.serial.set(this.serial.get());
        product.quantity.set(this.quantity.get());
        product.sysSerial.set(this.sysSerial.get());
        product.status.set(this.status.get());
        product.whscode.set(this.whscode.get());

        // These flags change on this object, not on the copy, so the next setter call sees
        // isCloned true and skips snapshotting.
        setMustClone(true);
        isCloned = true;

        return product;
    }

    protected void rollBack() {
        // Reads every field from vClone, so a snapshot must already exist. isCloned is left as it
        // is, so vClone stays the baseline for the next update.
        itemCode.set(vClone.itemCode.get());
        serial.set(vClone.serial.get());
        quantity.set(vClone.quantity.get());
        sysSerial.set(vClone.sysSerial.get());
        status.set(vClone.status.get());
        whscode.set(vClone.whscode.get());

        setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        try {
            // The placeholders follow the parameter array order: itemCode, serial, quantity,
            // sysSerial, status, whscode.
            String query = "INSERT INTO PRODUCTSERIAL (itemCode,serial,quantity,sysSerial,status,whscode) Values(?,?,?,?,?,?)";

            ParameterValue[] parameterValues = {
                new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()),
                new ParameterValue("serial", JDBCType.VARCHAR, serial.get()),
                new ParameterValue("quantity", JDBCType.INTEGER, quantity.get()),
                new ParameterValue("sysSerial", JDBCType.INTEGER, sysSerial.get()),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("whscode", JDBCType.VARCHAR, whscode.get())
            };

            getDbAccess().performDbOperation(query, parameterValues);

            // After a successful insert the snapshot becomes the inserted values, so a later
            // update() finds this row by its stored serial and itemCode.
            vClone = clone();
        }
        catch (Exception e) {
            // The entered values are kept and isCloned is cleared, so the next edit
            // takes a fresh snapshot.
            setMustClone(true);
            isCloned = false;
            throw e;
        }
    }

    @Override
    public void update() throws Exception {
        try {
            // The SET values come from the current properties and the WHERE values come from
            // vClone, so a row whose key is being edited is still found. For example, changing
            // serial from A1 to A2 binds A2 in SET and A1 in WHERE.
            String query = "UPDATE PRODUCTSERIAL SET itemCode=?, serial=?,quantity=?,sysSerial=?,status=?,whscode=? WHERE serial=? and itemCode=?";

            ParameterValue[] parameterValues = {
                new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()),
                new ParameterValue("serial", JDBCType.VARCHAR, serial.get()),
                new ParameterValue("quantity", JDBCType.INTEGER, quantity.get()),
                new ParameterValue("sysSerial", JDBCType.INTEGER, sysSerial.get()),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("whscode", JDBCType.VARCHAR, whscode.get()),
                new ParameterValue("clone1", JDBCType.VARCHAR, vClone.serial.get()),
                new ParameterValue("clone2", JDBCType.VARCHAR, vClone.itemCode.get())
            };

            getDbAccess().performDbOperation(query, parameterValues, true);

            // Refreshing the snapshot makes the just-written serial and itemCode the key for the
            // next update. If the statement throws, vClone is untouched and a retry targets the
            // same row.
            vClone = clone();
        }
        catch (Exception e) {
            // Concurrency failures are rethrown as ConsequentialConcurrencyException carrying only
            // the message, with no cause. Every other exception passes through unchanged.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            }

            throw e;
        }
    }

    @Override
    public void delete() {
        // Matches on the current serial, not the snapshot, and ignores itemCode, so it removes
        // every row with that serial.
        String query = "DELETE FROM PRODUCTSERIAL WHERE serial=?";
        ParameterValue[] parameterValues = {
            new ParameterValue("serial", JDBCType.VARCHAR, serial.get())
        };

        try {
            // A failure is logged and rethrown unchecked, so the caller learns the delete did not
            // happen.
            getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(ProductSerial.class.getName()).log(Level.SEVERE, null, ex);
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
        
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        // Only the field changes here: no snapshot is taken and the object state is not touched.
        this.sn = sn;

    }
    
    @Override
    public String toString() {
        // Returns the serial, which is null until one is set.
        return serial.get();

    }
    
    @Override
    public boolean equals(Object object) {
        // Equality is by serial alone. A non-ProductSerial argument is unequal, and a null serial
        // is compared safely.
        if (!(object instanceof ProductSerial)) {
            return false;
        }
        ProductSerial other = (ProductSerial) object;
        return Objects.equals(serial.get(), other.serial.get());
    }

    @Override
    public int hashCode() {
        // Uses the same serial as equals, so equal objects hash alike. A null serial hashes to 0.
        return Objects.hashCode(serial.get());
    }
    
}
