/*
 * Holds one cross-dock item as JavaFX properties and saves it to the CrossDockItem table through
 * the DataAccess inherited from DbEntity. Each property setter first copies the current values
 * into vClone through clone(), if no copy has been taken yet and cloning is enabled, then changes
 * the property and marks the object state as changed. insert() uses that copy with rollBack() to
 * restore the values when the write fails. update() and delete() use its parentCode and itemCode
 * to find the stored row, so those key fields can be edited before saving. A successful insert or
 * update replaces the copy with the saved values.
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
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CrossDockItem extends DbEntity {

    /**
     * sn, syncFlag and qtyAvailable are held only in memory: clone() does not copy them,
     * rollBack() does not restore them, and no statement here writes them.
     */
    private int sn;

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }
    private StringProperty parentCode = new SimpleStringProperty();
    public boolean syncFlag;

    public StringProperty parentCodeProperty() {
        return parentCode;
    }

    public String getParentCode() {
        return this.parentCode.get();
    }

    public void setParentCode(String parentCode) {
        // A copy is taken only while isCloned is false, so vClone keeps the values from before the
        // first edit. For example, changing itemCode from A to B and then to C leaves A in vClone.
        if (!this.isCloned && isMustClone()) {
            this.vClone = this.clone();
        }
        changeObjectState();
        this.parentCode.set(parentCode);

    }

    private StringProperty itemCode = new SimpleStringProperty();

    public StringProperty itemCodeProperty() {
        return itemCode;
    }

    public String getItemCode() {
        return this.itemCode.get();
    }

    public void setItemCode(String itemCode) {
        if (!this.isCloned && isMustClone()) {
            this.vClone = this.clone();
        };
        changeObjectState();
        this.itemCode.set(itemCode);
    }

   private StringProperty itemName= new SimpleStringProperty();

    public String getItemName() {
        return this.itemName.get();
    }

    public StringProperty itemNameProperty() {
        return itemName;
    }

    public void setItemName(String itemName) {
        if (!this.isCloned && isMustClone()) {
            this.vClone = this.clone();
        };
        this.itemName.set(itemName);
        changeObjectState();
    }
    private IntegerProperty qtyAvailable = new SimpleIntegerProperty(0);

    public IntegerProperty qtyAvailableProperty() {
        return qtyAvailable;
    }
    /**
     * The property is bound to this bean under the name "quantity". The set override only calls
     * super, so it acts as a plain integer property.
     */
    private IntegerProperty quantity = new SimpleIntegerProperty(this, "quantity", 0) {
        @Override
        public void set(int value) {
            super.set(value);
        }

    };

    public IntegerProperty quantityProperty() {
        return quantity;
    }

    public int getQuantity() {
        return this.quantity.get();
    }

    public void setQuantity(int quantity) {
        if (!this.isCloned && isMustClone()) {
            this.vClone = this.clone();
        }

        this.quantity.set(quantity);
        changeObjectState();

    }

    private StringProperty syncError = new SimpleStringProperty("");

    public StringProperty syncErrorProperty() {
        return this.syncError;
    }

    public String getSyncError() {
        return this.syncError.get();
    }

    public void setSyncError(String syncError) {
        if (!this.isCloned && isMustClone()) {
            this.vClone = this.clone();
        }
        this.syncError.set(syncError);
        changeObjectState();
    }
    private DoubleProperty sellingPrice = new SimpleDoubleProperty();
    /**
     * The last saved values, or the values from before the first edit. update() reads its keys
     * without a null check, so an update needs a copy to exist.
     */
    public CrossDockItem vClone;
    /**
     * clone() sets this to true and nothing here sets it back except a failed insert. While it
     * stays true, setters leave vClone as it is.
     */
    private boolean isCloned;

    public double getSellingPrice() {
        return sellingPrice.get();
    }

    public void setSellingPrice(double sellingPrice) {
        if (!this.isCloned && isMustClone()) {
            this.vClone = this.clone();
        }
        this.sellingPrice.set(sellingPrice);
        this.changeObjectState();
    }

    public DoubleProperty sellingPriceProperty() {
        return sellingPrice;
    }
    /**
     * This initializer runs after the superclass constructor returns, so dt holds whatever
     * getDbAccess() gives at that point. clone() passes it on to each copy.
     */
    DataAccess dt = getDbAccess();

    public CrossDockItem(DataAccess dt) {
        super(dt);

    }



    /**
     * The properties are set directly, not through the setters, so building the item takes no copy
     * and leaves the state Unchanged. A null qty or price fails when it is unboxed into the int
     * and double properties.
     */
    public CrossDockItem(String itemCode, String itemName, Integer qty, Double price, String parentCode, String syncError, DataAccess dbAccess) {
        super(dbAccess);
        this.syncError.set(syncError);
        this.itemCode.set(itemCode);
        this.itemName.set(itemName);
        this.quantity.set(qty);
        sellingPrice.set(price);
        this.parentCode.set(parentCode);
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        initializeListener();

    }

    @Override
    public CrossDockItem clone() {
        // The copy is marked not to clone, so setting values on it never creates a copy of its
        // own.
        CrossDockItem copy = new CrossDockItem(this.dt);
        copy.setMustClone(false);
        copy.syncError.set(this.syncError.get());
        copy.itemCode.set(this.itemCode.get());
        copy.itemName.set(this.itemName.get());
        copy.quantity.set(this.quantity.get());
        copy.sellingPrice.set(this.sellingPrice.get());
        copy.parentCode.set(this.parentCode.get());
        // Turning cloning on for this object and setting isCloned also ends snapshotting for later
        // setters until isCloned is cleared.
        this.setMustClone(true);
        isCloned = true;
        return copy;
    }

    /**
     * Every persisted field is restored from vClone, so vClone must not be null. The object state
     * and isCloned are left as they are.
     */
    protected void rollBack() {
        this.syncError.set(this.vClone.syncError.get());
        this.itemCode.set(this.vClone.itemCode.get());
        this.itemName.set(this.vClone.itemName.get());
        this.quantity.set(this.vClone.quantity.get());
        this.sellingPrice.set(this.vClone.sellingPrice.get());
        this.parentCode.set(this.vClone.parentCode.get());
        this.setMustClone(true);
    }

    @Override
    public void beforeInsert() {
    }

    @Override
    public void afterInsert() {
    }

    @Override
    public void insert() throws Exception {
        try {
            String query;
            query = "INSERT INTO CrossDockItem (itemCode,itemName,quantity,sellingPrice,parentCode,syncError) Values(?,?,?,?,?,?)";
            // The parameters follow the column order of the INSERT, because the placeholders are
            // positional.
            ParameterValue[] parameterValues = {new ParameterValue("itemCode", JDBCType.VARCHAR, this.itemCode.get()),
                    new ParameterValue("itemName", JDBCType.VARCHAR, this.itemName.get()),
                    new ParameterValue("quantity", JDBCType.INTEGER, this.quantity.get()),
                    new ParameterValue("sellingPrice", JDBCType.DOUBLE, this.sellingPrice.get()),
                    new ParameterValue("parentCode", JDBCType.VARCHAR, this.parentCode.get()),
                    new ParameterValue("syncError", JDBCType.VARCHAR, this.syncError.get())};
            getDbAccess().performDbOperation(query, parameterValues);
            // After a successful insert, the copy now holds the values just stored. Later key
            // edits are then matched against the stored row.
            this.vClone = this.clone();

        } catch (Exception e) {
            // The values are restored only if a copy exists. Clearing isCloned lets the next
            // setter take a fresh copy.
            if (this.vClone != null) {
                this.rollBack();
            }
            this.isCloned = false;
            throw e;

        }

    }

    @Override
    public void afterUpdate() {
    }

    @Override
    public void beforeUpdate() {
    }

    @Override
    public void update() throws Exception {
        try {
            String query;
            // The row is located by the keys it was last saved with (held in vClone)
            query = "UPDATE CrossDockItem SET itemCode=?,itemName=?,quantity=?,sellingPrice=?,parentCode=?,syncError=? where parentCode=? and itemCode=?";
            // For example, a row saved with parentCode P1 and itemCode A, then edited to itemCode
            // B, yields SET itemCode=B ... where parentCode=P1 and itemCode=A. The last two
            // parameters come from vClone, not from the current values.
            ParameterValue[] parameterValues = {new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()),
                new ParameterValue("itemName", JDBCType.VARCHAR, itemName.get()),
                new ParameterValue("quantity", JDBCType.INTEGER, quantity.get()),
                new ParameterValue("sellingPrice", JDBCType.DOUBLE, sellingPrice.get()),
                new ParameterValue("parentCode", JDBCType.VARCHAR, parentCode.get()),
                new ParameterValue("syncError", JDBCType.VARCHAR, syncError.get()),
                new ParameterValue("parentCode", JDBCType.VARCHAR, this.vClone.parentCode.get()),
                new ParameterValue("itemCode", JDBCType.VARCHAR, this.vClone.itemCode.get())
            };
            getDbAccess().performDbOperation(query, parameterValues, true);
             // The copy is refreshed so that a second update finds the row by its new keys.
             this.vClone=this.clone();
        } catch (Exception e) {
            // A concurrency failure is rethrown as ConsequentialConcurrencyException, keeping only
            // its message. Any other exception is rethrown unchanged, and the edited values are
            // not rolled back.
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
        String query;
        // Like update(), this matches on the snapshot keys when a snapshot exists. A failure is logged
        // and rethrown, so callers are told the row may still exist.
        query = "DELETE FROM CrossDockItem WHERE parentCode=? and itemCode=? ";
        // Without a copy, the current values are taken as the stored keys.
        CrossDockItem saved = this.vClone != null ? this.vClone : this;
        ParameterValue[] parameterValues = {new ParameterValue("parentCode", JDBCType.VARCHAR, saved.parentCode.get()),
            new ParameterValue("itemCode", JDBCType.VARCHAR, saved.itemCode.get())};
        try {
            getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }

    }

    @Override
    public void initializeListener() {

    }

    @Override
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
