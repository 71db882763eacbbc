/*
 * Holds one serial-number line of a request item as JavaFX properties and persists it through
 * DataAccess. Tracked setters copy the current values into vClone via clone() while isCloned is
 * false, then mark the state changed and write the property. The pair of serial and
 * requestItemCode identifies a row: update and delete match on the snapshot's pair, and equals and
 * hashCode use the current pair. No listeners are installed, and afterInsert and afterUpdate do
 * nothing.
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

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class RequestitemSerial extends DbEntity {

    public String getSerial() {
        return serial.get();
    }

    public void setSerial(String serial) {
        // Snapshot, then state change, then write; here changeObjectState runs before the value
        // changes, while setSysSerial and setIsAccepted call it after.
        if (!isCloned && isMustClone()) {
            vClone = clone();

        }
        changeObjectState();
        this.serial.set(serial);
    }

    public String getRequestItemCode() {
        return requestItemCode.get();
    }
    /**
     * A named property with this object as its bean; the set override only delegates, so it
     * behaves like a plain SimpleIntegerProperty.
     */
    private IntegerProperty sysSerial = new SimpleIntegerProperty(this, "sysSerial", 0) {
        @Override
        public void set(int newValue) {
            super.set(newValue);
        }

    };

    public int getSysSerial() {
        return sysSerial.get();
    }

    public void setSysSerial(int sysSerial) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.sysSerial.set(sysSerial);
        changeObjectState();
    }

    public IntegerProperty sysSerialProperty() {
        return sysSerial;
    }

    public void setRequestItemCode(String requestItemCode) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.requestItemCode.set(requestItemCode);
    }
    private StringProperty requestCode = new SimpleStringProperty();

    public StringProperty requestCodeProperty() {
        return requestCode;
    }

    public String getRequestCode() {
        return requestCode.get();
    }

    public void setRequestCode(String requestCode) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }

        changeObjectState();
        this.requestCode.set(requestCode);
    }
    private StringProperty serial = new SimpleStringProperty();
    private StringProperty requestItemCode = new SimpleStringProperty();
    private StringProperty itemCode = new SimpleStringProperty();

    public StringProperty itemCodeProperty() {
        return itemCode;
    }

    public String getItemCode() {
        return itemCode.get();
    }

    public void setItemCode(String itemCode) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.itemCode.set(itemCode);
    }
    private BooleanProperty isAccepted = new SimpleBooleanProperty();
    /**
     * Holds the WHERE keys and rollBack values; the full constructor takes no snapshot, so it
     * stays null until the first tracked setter runs or an insert succeeds.
     */
    public RequestitemSerial vClone;
    /**
     * Set by clone(); while true, setters keep the existing snapshot instead of replacing it.
     */
    private boolean isCloned;

    public Boolean getIsAccepted() {
        return isAccepted.get();
    }

    public void setIsAccepted(Boolean isAccepted) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.isAccepted.set(isAccepted);
        changeObjectState();
    }

    public BooleanProperty isAcceptedProperty() {
        return isAccepted;
    }
    /**
     * Field initializers run after the superclass constructor, so dt captures this instance's
     * DataAccess, which clone() passes to every copy.
     */
    DataAccess dt = getDbAccess();
    
    public RequestitemSerial(DataAccess dt) {
        super(dt);
    }

    /**
     * Fields are set directly so loading marks nothing changed, then snapshotting is enabled for
     * later edits.
     */
    public RequestitemSerial(String requestCode, String serial, String requestItemCode,String itemCode, Boolean isAccepted,Integer sysSerial, DataAccess dbAccess) {
        super(dbAccess);

        this.requestCode.set(requestCode);
        this.sysSerial.set(sysSerial);
        this.serial.set(serial);
        this.requestItemCode.set(requestItemCode);
        this.isAccepted.set(isAccepted);
        this.itemCode.set(itemCode);
        this.setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();

    }

    @Override
    public RequestitemSerial clone() {
        // The copy shares this DataAccess but has mustClone off and isCloned false, so its own
        // setters never take a snapshot.
        RequestitemSerial copy = new RequestitemSerial(dt);
        copy.setMustClone(false);
        
        copy.requestCode.set(requestCode.get());
        copy.sysSerial.set(sysSerial.get());
        copy.serial.set(serial.get());
        copy.requestItemCode.set(requestItemCode.get());
        copy.isAccepted.set(isAccepted.get());
        copy.itemCode.set(itemCode.get());
        setMustClone(true);
        isCloned = true;
        return copy;
    }

    /**
     * Restores all six persisted fields from vClone, which must be non-null, and re-arms
     * snapshotting; sn is not restored.
     */
    protected void rollBack() {
        serial.set(vClone.serial.get());
        requestCode.set(vClone.requestCode.get());
        sysSerial.set(vClone.sysSerial.get());
        requestItemCode.set(vClone.requestItemCode.get());
        isAccepted.set(vClone.isAccepted.get());
        itemCode.set(vClone.itemCode.get());
        setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        try {
            final String query = "INSERT INTO RequestitemSerial (requestCode,serial,requestItemCode,itemCode,isAccepted,sysSerial) Values(?,?,?,?,?,?)";
            // isAccepted is passed as its boolean value tagged CHAR; values follow placeholder
            // order.
            ParameterValue[] parameterValues = {
                new ParameterValue("requestCode", JDBCType.VARCHAR, requestCode.get()),
                new ParameterValue("serial", JDBCType.VARCHAR, serial.get()),
                new ParameterValue("requestItemCode", JDBCType.VARCHAR, requestItemCode.get()),
                new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()),
                new ParameterValue("isAccepted", JDBCType.CHAR, isAccepted.get()),
                new ParameterValue("sysSerial", JDBCType.INTEGER, sysSerial.get())
            };
            getDbAccess().performDbOperation(query, parameterValues);
            // The saved values become the new baseline for update and delete.
            vClone = clone();
        } catch (Exception e) {
            // Rollback runs only when a snapshot exists; isCloned is then cleared so the next edit
            // takes a fresh snapshot.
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
            // The WHERE pair comes from vClone, so changing serial or requestItemCode still
            // updates the row saved under the old pair.
            final String query = "UPDATE RequestitemSerial SET requestCode=?, serial=?, requestItemCode=?,itemCode=?,isAccepted=?,sysSerial=? WHERE serial=? and requestItemCode=?";

            ParameterValue[] parameterValues = {
                new ParameterValue("requestCode", JDBCType.VARCHAR, requestCode.get()),
                new ParameterValue("serial", JDBCType.VARCHAR, serial.get()),
                new ParameterValue("requestItemCode", JDBCType.VARCHAR, requestItemCode.get()),
                new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()),
                new ParameterValue("isAccepted", JDBCType.CHAR, isAccepted.get()),
                new ParameterValue("sysSerial", JDBCType.INTEGER, sysSerial.get()),
                new ParameterValue("accNumber", JDBCType.VARCHAR, vClone.serial.get()),
                new ParameterValue("requestItemCode", JDBCType.VARCHAR, vClone.requestItemCode.get()),};

            getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = clone();

        } catch (Exception e) {
            // Concurrency failures are rewrapped keeping only the message; other exceptions pass
            // through unchanged.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            } else {
                throw e;
            }
        }
    }

    /**
     * Failures are logged and rethrown, matching the signature, which declares Exception.
     */
    @Override
    public void delete() throws Exception {
            final String query = "DELETE FROM RequestitemSerial WHERE serial=? and requestItemCode=?";
            // Without a snapshot, the current serial and requestItemCode serve as the keys.
            ParameterValue[] parameterValues = {
                new ParameterValue("serial", JDBCType.VARCHAR, vClone != null ? vClone.serial.get() : serial.get()),
                new ParameterValue("requestItemCode", JDBCType.VARCHAR, vClone != null ? vClone.requestItemCode.get() : requestItemCode.get())
            };
             try {
                getDbAccess().performDbOperation(query, parameterValues);
            } catch (Exception ex) {
                Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }
        
    }

    @Override
    public void beforeInsert() {
    }

    /**
     * No state reset happens after a write here, unlike RequestItemBin.
     */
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
   /**
    * sn lives only in memory: it is not persisted, cloned, restored or compared.
    */
   private int sn;

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        // String.valueOf turns a null serial into the text "null" rather than throwing.
        return String.valueOf(serial.get());
        
    }
    
    
    @Override
    public boolean equals(Object object) {
       if(object==null)
           return false;
       RequestitemSerial other = (RequestitemSerial)object;
       // Needs a non-null serial and requestItemCode on this object; hashCode hashes the same
       // pair, so equal objects share a hash.
       return serial.get().equals(other.serial.get())&&requestItemCode.get().equals(other.requestItemCode.get());
    }

    @Override
    public int hashCode() {
        return Objects.hash(serial.get(), requestItemCode.get());
    }

   
}
