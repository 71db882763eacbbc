/*
 * Holds one request-item bin row as JavaFX properties and persists it through DataAccess with
 * parameterized SQL. Each tracked setter first copies the current values into vClone via clone(),
 * but only while isCloned is false and mustClone is set. It then writes the property and calls
 * changeObjectState. The snapshot supplies the WHERE keys for update and delete and the values
 * that rollBack restores; insert and update refresh it after success. Listeners send direct
 * property writes back through the setters and bump the parent RequestItem's counter when
 * quantities or the check flag change.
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
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class RequestItemBin extends DbEntity {

    public int getBinbsEntry() {
        return binbsEntry.get();
    }

    public void setBinbsEntry(int binbsEntry) {
        this.binbsEntry.set(binbsEntry);
    }

    public IntegerProperty binbsEntryProperty() {
        return binbsEntry;
    }

    /**
     * binbsEntry is not written by insert or update, nor copied by clone or rollBack, so it lives
     * only in memory.
     */
    private IntegerProperty binbsEntry = new SimpleIntegerProperty(0);
    /**
     * Snapshot of the pre-edit or last saved values; it stays null until a snapshot is taken,
     * which the full constructor does at once.
     */
    public RequestItemBin vClone;
    /**
     * Set by clone(); while true, setters keep the existing snapshot, so vClone still holds the
     * values from before the first edit.
     */
    private boolean isCloned;
    private StringProperty requestCode = new SimpleStringProperty("");

    public String getRequestCode() {
        return requestCode.get();
    }

    public StringProperty requestCodeProperty() {
        return requestCode;
    }

    public void setRequestCode(String requestCode) {
        // The snapshot is taken before the write so vClone keeps the old value; every tracked
        // setter here opens with the same guard.
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.requestCode.set(requestCode);
        changeObjectState();
    }
    private StringProperty code = new SimpleStringProperty("");

    public String getCode() {
        return code.get();
    }

    public StringProperty codeProperty() {
        return code;
    }

    public void setCode(String code) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.code.set(code);
        changeObjectState();
    }

    private StringProperty itemCode = new SimpleStringProperty("");

    public String getItemCode() {
        return itemCode.get();
    }

    public StringProperty itemCodeProperty() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.itemCode.set(itemCode);
        changeObjectState();
    }
    /**
     * Supplies the approved quantity and total binding read by setIsChecked, which needs it set
     * whenever a bin with stock is checked; the listeners tolerate null.
     */
    public RequestItem parenRequestItem;
    private IntegerProperty quantity =new SimpleIntegerProperty(0);
    public int getQuantity() {
        return quantity.get();
    }

    public void setQuantity(int quantity) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.quantity.set(quantity);
        changeObjectState();
    }
    public IntegerProperty quantityProperty(){
        return quantity;
    }
    
    private IntegerProperty availableQty = new  SimpleIntegerProperty(0);
    public int getAvailableQty() {
        return availableQty.get();
    }

    public void setAvailableQty(int availableQty) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.availableQty.set(availableQty);
        changeObjectState();
    }
    public IntegerProperty availableQtyProperty(){
        return availableQty;
    }
    
    private BooleanProperty isChecked = new SimpleBooleanProperty();

    public boolean getIsChecked() {
        return isChecked.get();
    }

    public void setIsChecked(boolean isChecked) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.isChecked.set(isChecked);
        // when checked, take as much of the available quantity as is still needed to reach the approved quantity
        if(isChecked&&availableQty.get()>0&&Integer.valueOf(parenRequestItem.totalQtyBinding.get())<parenRequestItem.getApprovedQty()){
            int qt = Integer.valueOf(parenRequestItem.totalQtyBinding.get());
            // Example: approved 10 and a current total of 6 give qtyPlaned 4; with 3 available the
            // quantity becomes min(3, 4) = 3, and with 7 available it becomes 4.
            int qtyPlaned = parenRequestItem.getApprovedQty()-qt;
            
            System.out.print(getAvailableQty()>qtyPlaned?qtyPlaned:getAvailableQty());
            setQuantity(getAvailableQty()>qtyPlaned?qtyPlaned:getAvailableQty());
        }
        
        else{
            // Unchecking, having no available stock, or a total already at or above the approved
            // quantity all reset this bin's quantity to zero.
            setQuantity(0);
        }
        changeObjectState();
    }

    public BooleanProperty isCheckedProperty() {
        return isChecked;
    }
    /**
     * Fields are written before listeners exist, so loading marks nothing changed; the closing
     * clone() records the loaded values as the baseline and sets isCloned.
     */
    public RequestItemBin(String code,String itemCode,String requestCode, Integer qty,Integer availQty,DataAccess dbAccess) {
        super(dbAccess);
        this.code.set(code);
        this.itemCode.set(itemCode);
        quantity.set(qty);
        availableQty.set(availQty);
        this.requestCode.set(requestCode);
        this.setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
        vClone=clone();
    }

    /**
     * Leaves vClone null, so the first tracked setter takes the snapshot, and only if mustClone is
     * on.
     */
    public RequestItemBin(DataAccess dbAccess) {
        super(dbAccess);
        initializeListener();
    }

   

    /**
     * When a a correct instance of this object is not able to be saved to the
     * database, it should be rolled back to its state before any modification
     * was attempted.
     */
    protected void rollBack() {
        // Restores the five persisted fields from vClone, which must be non-null; isChecked and
        // binbsEntry keep their current values.
        code.set(vClone.code.get());

        requestCode.set(vClone.requestCode.get());
        itemCode.set(vClone.itemCode.get());
        quantity.set(vClone.quantity.get());
        availableQty.set(vClone.availableQty.get());

        // Re-arms snapshotting; the restores of code and the two quantities above also fire their
        // listeners.
        setMustClone(true);
    }

    /**
     * Bare instance with no DataAccess and no listeners, used by clone() to hold the snapshot.
     */
    public RequestItemBin() {

    }

 
    @Override
    public RequestItemBin clone() {
        // The copy gets no listeners or DataAccess, and isChecked and binbsEntry are not copied
        // into it.
        RequestItemBin copy = new RequestItemBin();
        copy.setMustClone(false);
        copy.code.set(code.get());

        copy.requestCode.set(requestCode.get());
        copy.quantity.set(quantity.get());
        copy.itemCode.set(itemCode.get());
        copy.availableQty.set(availableQty.get());
        // mustClone is re-armed on the original, and isCloned blocks further snapshots until an
        // insert fails or setIsCloned(false) is called.
        setMustClone(true);
        isCloned = true;
        return copy;
    }

    @Override
    public void insert() throws Exception {
        try {
            // Parameter values are listed in the same order as the placeholders.
            final String query = "INSERT INTO RequestItemBin(code,itemCode,requestCode,quantity,availableQty)  Values(?,?,?,?,?)";

            ParameterValue[] parameterValues = {
                new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()),
                new ParameterValue("requestCode", JDBCType.VARCHAR, requestCode.get()),
                new ParameterValue("quantity", JDBCType.INTEGER, quantity.get()),
                new ParameterValue("availableQty", JDBCType.INTEGER, availableQty.get())
            };
            getDbAccess().performDbOperation(query, parameterValues);
            // After a successful write the saved values become the new baseline, so later updates
            // and deletes match this row.
            vClone = clone();

        } catch (Exception e) {
            // Clearing isCloned lets the next edit take a fresh snapshot. The exception is logged
            // and rethrown to the caller.
            rollBack();
            isCloned = false;
            try {
                throw e;
            } catch (Exception ex) {
                Logger.getLogger(Company.class.getName()).log(Level.SEVERE, null, ex);
            }
            throw e;
           
        }
    }

    @Override
    public void update() throws Exception {
        try {
            // The last parameter comes from vClone, so a changed code still finds the row saved
            // under its old code.
            final String query = "UPDATE RequestItemBin SET code=?,itemCode=?,requestCode=?, quantity=?,availableQty=? WHERE code=?";

            ParameterValue[] parameterValues = {
                new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()),
                new ParameterValue("requestCode", JDBCType.VARCHAR, requestCode.get()),
                new ParameterValue("quantity", JDBCType.INTEGER, quantity.get()),
                new ParameterValue("availableQty", JDBCType.INTEGER, availableQty.get()),
                new ParameterValue("code", JDBCType.VARCHAR, vClone.code.get())
            };
            getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = clone();
        } catch (Exception e) {
            // Concurrency failures are rewrapped with their message only and no cause; every other
            // exception is rethrown unchanged.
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
            // The row is matched on the snapshot's values when one exists. Failures are
            // logged and rethrown.
            final String query = "DELETE FROM RequestItemBin WHERE code=? and itemCode=? and requestCode=?";
            RequestItemBin stored = vClone != null ? vClone : this;
            ParameterValue[] parameterValues = {
                new ParameterValue("code", JDBCType.VARCHAR, stored.code.get()),
                new ParameterValue("itemCode", JDBCType.VARCHAR, stored.itemCode.get()),
                new ParameterValue("requestCode", JDBCType.VARCHAR, stored.requestCode.get())};

            getDbAccess().performDbOperation(query, parameterValues);

        } catch (Exception ex) {
            Logger.getLogger (Company.class.getName()).log(Level.SEVERE, null,ex);
            throw ex;
        }
    }

    @Override
    public void beforeInsert() {
    }

    @Override
    public void afterInsert() {
        this.setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate() {
    }

    @Override
    public void afterUpdate() {
        this.setState(ObjectState.Unchanged);
    }

    /**
     * Lets callers clear the flag so the next tracked setter takes a fresh snapshot.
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
        // Each listener passes a direct property write to its setter, which snapshots and marks
        // the state; the setter writes the same value again, so no further change event follows.
        code.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setCode(newValue);
            }
            
        });
        // Changes to quantity, available quantity and the check flag each add one to the parent's
        // trackerQty, so observers of that counter are notified.
        quantity.addListener(new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setQuantity(newValue.intValue());
                if(parenRequestItem!=null)
                    parenRequestItem.trackerQty.set( parenRequestItem.trackerQty.get()+1);
            }
            
        });
        
        availableQty.addListener(new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setAvailableQty(newValue.intValue());
                if(parenRequestItem!=null)
                parenRequestItem.trackerQty.set( parenRequestItem.trackerQty.get()+1);
            }
            
        });
        
        isChecked.addListener(new ChangeListener<Boolean>(){
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // setIsChecked recomputes the quantity, and when that value changes the quantity
                // listener bumps trackerQty a second time.
                setIsChecked(newValue);
                if(parenRequestItem!=null)
                parenRequestItem.trackerQty.set( parenRequestItem.trackerQty.get()+1);
            }
            
        });
    }

    @Override
    public boolean equals(Object object) {
        // Equality rests on code alone, so two bins with the same code but different items or
        // requests compare equal.
        if(object==null)
            return false;
        RequestItemBin other = (RequestItemBin)object;
        return other.getCode().equals(getCode());
    }

    
}
