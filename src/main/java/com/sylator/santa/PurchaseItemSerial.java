/*
 * Holds one serial-number row of a purchase item in JavaFX properties and writes it to the
 * PurchaseItemSerial table through the base entity's DataAccess. Each setter first copies the
 * object into vClone when snapshots are enabled and none has been taken yet, then marks the object
 * state as changed. A successful insert or update refreshes that snapshot, so it holds the last
 * stored values. Update finds the stored row by the snapshot's serial and parentCode, and a failed
 * insert restores the fields from the snapshot.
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

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PurchaseItemSerial extends DbEntity{
    
    public String getSerial() {
        return serial.get();
    }

    /**
     * The snapshot is taken before the new value is written, so vClone keeps the value that was
     * last loaded or stored; later setters skip this step because isCloned is already true.
     */
    public void setSerial(String serial) {
        if(!isCloned && isMustClone()){
            vClone=this.clone();
        }
        changeObjectState();
        this.serial.set(serial);
    }

    public String getParentCode() {
        return parentCode.get();
    }

    private IntegerProperty sysSerial= new SimpleIntegerProperty(this,"sysSerial",0){
        @Override
        public void set(int newValue) {
            super.set(newValue);
        }
    };

    public int getSysSerial() {
        return sysSerial.get();
    }

    public void setSysSerial(int sysSerial) {
        if(!isCloned && isMustClone()){
            vClone=this.clone();
        }        
        this.sysSerial.set(sysSerial);
        changeObjectState();
    }

    public IntegerProperty sysSerialProperty() {
        return sysSerial;
    }
    

    public void setParentCode(String parentCode) {
        if(!isCloned && isMustClone()){
            vClone=this.clone();
        }
        changeObjectState();
        this.parentCode.set(parentCode);
    }

    private StringProperty serial = new SimpleStringProperty();
    private StringProperty parentCode = new SimpleStringProperty();
    private StringProperty itemCode = new SimpleStringProperty();

    public StringProperty itemCodeProperty() {
        return itemCode;
    }

    public String getItemCode() {
        return itemCode.get();
    }

    public void setItemCode(String itemCode) {
         if(!isCloned && isMustClone()){
            vClone=this.clone();
        }
        changeObjectState();
        this.itemCode.set(itemCode);
    }
    private BooleanProperty isAccepted =new SimpleBooleanProperty();
    /**
     * Last known stored copy of this row; update reads its key and rollBack reads all five fields
     * from it, so both need it to be non-null.
     */
    public PurchaseItemSerial vClone;
    /**
     * Set by clone() and cleared only after a failed insert; while it is true, setters leave
     * vClone alone.
     */
    private boolean isCloned;

    public Boolean getIsAccepted() {
        return isAccepted.get();
    }

    public void setIsAccepted(Boolean isAccepted) {
         if(!isCloned && isMustClone()){
            vClone=this.clone();
        }
        this.isAccepted.set(isAccepted);
        changeObjectState();
    }

    public BooleanProperty isAcceptedProperty() {
        return isAccepted;
    }
    
    /**
     * Passed to the copy that clone() builds.
     */
    DataAccess dt=getDbAccess();
    private int sn;
    
    public PurchaseItemSerial(DataAccess dt) {
        super(dt);
    }
    
    /**
     * Fields are set straight on the properties, bypassing the setters, so loading takes no
     * snapshot and changes no state; the object then starts Unchanged with snapshots enabled.
     */
    public PurchaseItemSerial(String serial,String requestItemCode,String itemCode,
            Boolean isAccepted,Integer sysSerial,DataAccess dbAccess){
        super(dbAccess);
        this.sysSerial.set(sysSerial);
        this.serial.set(serial);
        this.parentCode.set(requestItemCode);
        this.isAccepted.set(isAccepted);
        this.itemCode.set(itemCode);
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        initializeListener();
    }

    @Override
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initializeListener() {
        
    }

    /**
     * Copies all five fields without going through the setters and disables snapshotting on the
     * copy, so the copy never clones itself. On this object, snapshots stay enabled and isCloned
     * becomes true, which stops later setters from overwriting the snapshot.
     */
    @Override
    public PurchaseItemSerial clone() {
        PurchaseItemSerial purchaseSerial=new PurchaseItemSerial(dt);
        purchaseSerial.setMustClone(false);
        purchaseSerial.sysSerial.set(this.sysSerial.get());
        purchaseSerial.serial.set(this.serial.get());
        purchaseSerial.parentCode.set(this.parentCode.get());
        purchaseSerial.isAccepted.set(this.isAccepted.get());
        purchaseSerial.itemCode.set(this.itemCode.get());
        
        this.setMustClone(true);
        isCloned=true;
        return purchaseSerial;
    }
    
    /**
     * Copies every field back from vClone without touching the object state, then re-enables
     * snapshotting.
     */
    protected void rollBack(){
        this.serial.set(this.vClone.serial.get());
        this.sysSerial.set(this.vClone.sysSerial.get());
        this.parentCode.set(this.vClone.parentCode.get());
        this.isAccepted.set(this.vClone.isAccepted.get());
        this.itemCode.set(this.vClone.itemCode.get());
        this.setMustClone(true);
    }

    @Override
    public void beforeInsert() {
       
    }

    @Override
    public void insert() throws Exception {
        try {
            // isAccepted is bound with JDBC type CHAR while its value is a Boolean.
            String query="INSERT INTO PurchaseItemSerial (serial,parentCode,itemCode,isAccepted,sysSerial) Values(?,?,?,?,?)";  
            ParameterValue[] parameterValues ={
                new ParameterValue("serial",JDBCType.VARCHAR,this.serial.get()),
                new ParameterValue("parentCode",JDBCType.VARCHAR,this.parentCode.get()),
                new ParameterValue("itemCode",JDBCType.VARCHAR,this.itemCode.get()),
                new ParameterValue("isAccepted",JDBCType.CHAR,this.isAccepted.get()),
                new ParameterValue("sysSerial",JDBCType.INTEGER,this.sysSerial.get())
            };
            this.getDbAccess().performDbOperation(query, parameterValues);
            // The freshly stored values become the new snapshot, which the next update's WHERE
            // clause uses.
            vClone=this.clone();
        }
        catch (Exception e) {
            // Restores the fields from the snapshot and clears isCloned, so the next setter takes
            // a fresh snapshot before editing again.
            rollBack();
            isCloned=false;
            throw e;
        }
    }

    @Override
    public void afterInsert() {

    }

    @Override
    public void beforeUpdate() {

    }

    @Override
    public void update() throws Exception {
        try {
            // The SET list uses the current values and the WHERE clause uses the snapshot's key,
            // so a changed key is still matched: if serial went from A1 to A2, the row stored with
            // serial A1 is rewritten with A2.
            String query="UPDATE PurchaseItemSerial SET serial=?, parentCode=?,itemCode=?,isAccepted=?,sysSerial=? WHERE " 
                    + "serial=? and parentCode=?"; 
            ParameterValue[] parameterValues ={
                new ParameterValue("serial",JDBCType.VARCHAR,this.serial.get()),
                new ParameterValue("parentCode",JDBCType.VARCHAR,this.parentCode.get()),
                new ParameterValue("itemCode",JDBCType.VARCHAR,this.itemCode.get()),
                new ParameterValue("isAccepted",JDBCType.CHAR,this.isAccepted.get()),
                new ParameterValue("sysSerial",JDBCType.INTEGER,this.sysSerial.get()),
                new ParameterValue("serial",JDBCType.VARCHAR,this.vClone.serial.get()),
                new ParameterValue("parentCode",JDBCType.VARCHAR,this.vClone.parentCode.get())
            };
            this.getDbAccess().performDbOperation(query, parameterValues,true);
            // After the write, the snapshot moves to the new key so that a second update finds the
            // row.
            vClone=this.clone();
        }
        catch (Exception e) {
            // A concurrency failure is rethrown as ConsequentialConcurrencyException carrying only
            // its message, and other exceptions pass through unchanged; unlike insert, the fields
            // are not rolled back here.
            if(e instanceof BaseConcurrencyException){
                String message=e.getMessage();
               throw new ConsequentialConcurrencyException(message,null);
            }
            else {
                throw e;
            }
        }
    }

    @Override
    public void afterUpdate() {

    }

    @Override
    public void delete() throws Exception {
        // Matches on the current serial and parentCode rather than the snapshot, so it expects
        // these fields to equal the stored key, as they do right after an insert or update.
        String query="DELETE FROM PurchaseItemSerial WHERE serial=? and parentCode=?";
        ParameterValue[] parameterValues={
            new ParameterValue("serial",JDBCType.VARCHAR, this.serial.get()),
            new ParameterValue("parentCode",JDBCType.VARCHAR,this.parentCode.get())
        };
        // A failure here is logged and rethrown; the caller is told that the delete failed.
        try{
            this.getDbAccess().performDbOperation(query, parameterValues);
        } 
        catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }
}
