/*
 * Holds one sale line that links an invoice number to a batch code, with a sales channel, an
 * amount and a non-cash amount, and writes it to the BatchSale table. The values are JavaFX
 * properties that UI code can bind to. On the first edit after loading, each property setter
 * stores a pre-edit copy in vClone. update and delete find the stored row by that copy's
 * invoiceNumber and batchCode, so changing either key still targets the old row. insert and update
 * refresh vClone after they succeed.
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

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class BatchSale extends DbEntity {
    
    public int getSn() {
        return sn;
    }
    
    /**
     * sn is a plain field: setting it takes no snapshot, calls no state change, and sn appears in
     * no query.
     */
    public void setSn(int sn) {
        this.sn = sn;
    }
    private StringProperty salesChannel = new SimpleStringProperty();
    
    public StringProperty salesChannelProperty() {
        return salesChannel;
    }
    
    public String getSalesChannel() {
        return salesChannel.get();
    }
    
    public void setSalesChannel(String salesChannel) {
        
        // Snapshot only before the first change: clone() sets isCloned, so later edits keep the
        // original values in vClone instead of overwriting them with intermediate ones.
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.salesChannel.set(salesChannel);
    }
    
    private StringProperty invoiceNumber = new SimpleStringProperty();
    public double TotalAmount;
    
    public StringProperty invoiceNumberProperty() {
        return invoiceNumber;
    }
    
    public String getInvoiceNumber() {
        return invoiceNumber.get();
    }
    
    public void setInvoiceNumber(String invoiceNumber) {
        
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.invoiceNumber.set(invoiceNumber);
    }
    
    private DoubleProperty amountNotCash = new SimpleDoubleProperty();
    
    public double getAmountNotCash() {
        return amountNotCash.get();
    }
    
    public void setAmountNotCash(double amount) {
        
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        
        this.amountNotCash.set(amount);
        changeObjectState();
    }
    
    public DoubleProperty amountNotCashProperty() {
        return amountNotCash;
    }
    
    private DoubleProperty amount = new SimpleDoubleProperty();
    
    public double getAmount() {
        return amount.get();
    }
    
    public void setAmount(double amount) {
        
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.amount.set(amount);
        changeObjectState();
    }
    
    public DoubleProperty amountProperty() {
        return amount;
    }
    
    /**
     * Starts as an empty string, unlike the other properties, so an object built with only
     * DataAccess has a non-null batch code.
     */
    private StringProperty batchCode = new SimpleStringProperty("");
    /**
     * Copy of the last loaded or saved values; its invoiceNumber and batchCode are the row key
     * used by update and delete.
     */
    public BatchSale vClone;
    /**
     * Set to true by clone() on this object and reset to false only when insert fails; while true,
     * setters take no new snapshot.
     */
    private boolean isCloned;
    
    public String getBatchCode() {
        return batchCode.get();
    }
    
    public void setBatchCode(String batchCode) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.batchCode.set(batchCode);
        changeObjectState();
    }
    
    public StringProperty batchCodeProperty() {
        return batchCode;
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
    /**
     * Captured from getDbAccess() during construction and given to every clone, so copies use the
     * same data access.
     */
    DataAccess dt = getDbAccess();
    
    @Override
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void initializeListener() {
        
    }
    private int sn;
    
    /**
     * Fills the properties directly rather than through the setters, so no snapshot is taken
     * before setState(Unchanged). setMustClone(true) then arms the snapshot for the first later
     * edit.
     */
    public BatchSale(String invoiceNo, String batchCode, String salesChannel, double amount, double amountNotCash, DataAccess dt) {
        super(dt);
        this.invoiceNumber.set(invoiceNo);
        this.amountNotCash.set(amountNotCash);
        this.batchCode.set(batchCode);
        this.salesChannel.set(salesChannel);
        this.amount.set(amount);
        
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }
    
    /**
     * Constructor used by clone(). clone() turns must-clone off on the new object, so the copy
     * never snapshots itself.
     */
    public BatchSale(DataAccess dt) {
        super(dt);
    }
    
    /**
     * Copies only the five stored properties into a new object. As a side effect it marks this
     * object as cloned, which stops the setters from snapshotting again.
     */
    @Override
    public BatchSale clone() {
        BatchSale obj = new BatchSale(dt);
        obj.setMustClone(false);
        obj.invoiceNumber.set(invoiceNumber.get());
        obj.batchCode.set(batchCode.get());
        obj.salesChannel.set(salesChannel.get());
        obj.amount.set(amount.get());
        obj.amountNotCash.set(amountNotCash.get());
        
        setMustClone(true);
        isCloned = true;
        return obj;
        
    }
    
    /**
     * Restores the five stored properties from vClone; insert calls it only when vClone is
     * non-null.
     */
    protected void rollBack() {
        this.salesChannel.set(vClone.salesChannel.get());
        this.amount.set(vClone.amount.get());
        this.invoiceNumber.set(vClone.invoiceNumber.get());
        this.batchCode.set(vClone.batchCode.get());
        this.amountNotCash.set(vClone.amountNotCash.get());
        setMustClone(true);
    }
    
    @Override
    public void insert() throws Exception {
        try {
            
            String query = "INSERT INTO BatchSale (invoiceNumber,batchCode,salesChannel,amount,amountNotCash) Values(?,?,?,?,?)";
            ParameterValue[] parameterValues = {new ParameterValue("invoiceNumber", JDBCType.VARCHAR, invoiceNumber.get()),
                new ParameterValue("batchCode", JDBCType.VARCHAR, batchCode.get()),
                new ParameterValue("salesChannel", JDBCType.VARCHAR, salesChannel.get()),
                new ParameterValue("amount", JDBCType.DOUBLE, amount.get()),
                new ParameterValue("amountNotCash", JDBCType.DOUBLE, amountNotCash.get())
            };
            
            // The snapshot is refreshed only after the write succeeds, so it matches what is now
            // stored.
            this.getDbAccess().performDbOperation(query, parameterValues);
            vClone = clone();
        } catch (Exception e) {
            // Reverts to the snapshot when one exists and clears isCloned, so the next setter call
            // takes a fresh snapshot; the exception still reaches the caller.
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
            
            // Example: a row loaded as INV1/B1 and then edited to B2 runs SET batchCode='B2' WHERE
            // invoiceNumber='INV1' and batchCode='B1', because the last two parameters come from
            // vClone.
            String query = "UPDATE BatchSale SET invoiceNumber=?,batchCode=?,salesChannel=?,amount=?,amountNotCash=? WHERE invoiceNumber=? and batchCode=?";
            // parameters are bound in placeholder order
            ParameterValue[] parameterValues = {new ParameterValue("invoiceNumber", JDBCType.VARCHAR, invoiceNumber.get()),
                new ParameterValue("batchCode", JDBCType.VARCHAR, batchCode.get()),
                new ParameterValue("salesChannel", JDBCType.VARCHAR, salesChannel.get()),
                new ParameterValue("amount", JDBCType.DOUBLE,amount.get()),
                new ParameterValue("amountNotCash", JDBCType.DOUBLE, amountNotCash.get()),
                new ParameterValue("invoiceNumberClone", JDBCType.VARCHAR, vClone.invoiceNumber.get()),
                new ParameterValue("batchCodeClone", JDBCType.VARCHAR, vClone.batchCode.get())
            };
            this.getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = clone();
        } catch (Exception e) {
            // Concurrency failures are rethrown as ConsequentialConcurrencyException with only the
            // message. Any other exception is rethrown unchanged. Nothing is rolled back, so the
            // edited values stay on the object.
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
        
        
        // Matches on the snapshot's key values when a snapshot exists, else on the current ones.
        String query = "DELETE FROM BatchSale WHERE invoiceNumber=? and batchCode=?";
        ParameterValue[] parameterValues = {new ParameterValue("invoiceNumber", JDBCType.VARCHAR, vClone != null ? vClone.invoiceNumber.get() : invoiceNumber.get()),
            new ParameterValue("batchCode", JDBCType.VARCHAR, vClone != null ? vClone.batchCode.get() : batchCode.get())};
        // Failures are logged and rethrown, so the caller gets a signal that the delete
        // failed.
        try {
            this.getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        
    }
    
    @Override
    public String toString() {
        // Example: invoice INV1 with batch B1 gives INV1-B1.
        return invoiceNumber.get() + "-" + batchCode.get();
    }
}
