/*
 * Represents a purchase invoice header whose fields are JavaFX properties, holds its line items,
 * and writes the header to a PurchaseInvoice table through parameterized SQL. Before its first
 * change, each setter except setTotal saves the current values into vClone via clone(). That
 * snapshot lets rollBack restore them, and lets update find the row by the snapshot's code even
 * after code itself was edited. insert and update refresh the snapshot after a successful write,
 * and a failed insert restores it. The line items feed recalculateTotal, which sums them into the
 * total property, and resetNumbering renumbers them in list order.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;

import java.sql.Date;
import java.sql.JDBCType;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PurchaseInvoice extends DbEntity implements IPurchase {

    /**
     * Held as a field because the lambda in resetNumbering cannot assign a local variable; after a
     * run it equals the item count.
     */
    int counter = 0;

    /**
     * Assigns serial numbers 1, 2, 3 and so on in current list order; for example, after the
     * second of three items is removed, the remaining two become 1 and 2, and an empty list leaves
     * counter at 0.
     */
    public void resetNumbering() {
        counter = 0;
        items.forEach((val) -> {
            counter++;
            val.setSn(counter);
        });
    }
    /**
     * Line items are not copied by clone or restored by rollBack, and insert, update and delete
     * write only header columns.
     */
    private ObservableList<PurchaseLineItem> items = FXCollections.observableArrayList();

    public int DocEntry;

    public int DockNum;

    public int BaseDocumentNum;

    /**
     * Returns the live list, so callers' additions and removals are exactly what recalculateTotal
     * and resetNumbering iterate over.
     */
    public ObservableList<PurchaseLineItem> getItems() {
        return items;
    }
    public double Total = 0.0;

    private StringProperty status = new SimpleStringProperty();

    public StringProperty statusProperty() {
        return status;
    }

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        // The snapshot is taken only while isCloned is false and mustClone is set; clone() sets
        // isCloned, so only the first edit after a save or a failed insert records the prior
        // values, and later edits change just the live property.
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.status.set(status);
    }
    private DoubleProperty total = new SimpleDoubleProperty();

    public double getTotal() {
        return total.get();
    }

    /**
     * Unlike the other setters, this takes no snapshot and does not change the object state; total
     * is filled by recalculateTotal rather than loaded or saved.
     */
    public void setTotal(double lineTotal) {
        total.set(lineTotal);
    }

    public DoubleProperty totalProperty() {
        return total;
    }

    private BooleanProperty syncFlag = new SimpleBooleanProperty();

    public Boolean getSyncFlag() {
        return syncFlag.get();
    }

    public void setSyncFlag(Boolean syncFlag) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.syncFlag.set(syncFlag);
        changeObjectState();
    }

    public BooleanProperty syncFlagProperty() {
        return syncFlag;
    }

    /**
     * Starts as a random UUID string so a new invoice has a distinct key before any insert; the
     * full constructor overwrites it with the stored code.
     */
    private StringProperty code = new SimpleStringProperty(UUID.randomUUID().toString());

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return code.get();
    }

    public void setCode(String code) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.code.set(code);
    }

    private StringProperty sapCode = new SimpleStringProperty();

    public StringProperty sapCodeProperty() {
        return sapCode;
    }

    public String getSapCode() {
        return sapCode.get();
    }

    public void setSapCode(String sapCode) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.sapCode.set(sapCode);
    }

    private StringProperty supplierCode = new SimpleStringProperty();

    public StringProperty supplierCodeProperty() {
        return supplierCode;
    }

    public String getSupplierCode() {
        return supplierCode.get();
    }

    public void setSupplierCode(String supplierCode) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.supplierCode.set(supplierCode);
    }

    private StringProperty supplierName = new SimpleStringProperty();

    public StringProperty supplierNameProperty() {
        return supplierName;
    }

    public String getSupplierName() {
        return supplierName.get();
    }

    public void setSupplierName(String supplierName) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.supplierName.set(supplierName);
    }
    private IntegerProperty baseEntry = new SimpleIntegerProperty();

    public IntegerProperty baseEntryProperty() {
        return baseEntry;
    }

    public Integer getBaseEntry() {
        return baseEntry.get();
    }

    /**
     * The Integer is unboxed when passed to the property's set, so a null argument throws
     * NullPointerException.
     */
    public void setBaseEntry(Integer baseEntry) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.baseEntry.set(baseEntry);
    }
    private StringProperty parentCode = new SimpleStringProperty();

    public StringProperty parentCodeProperty() {
        return parentCode;
    }

    public String getParentCode() {
        return parentCode.get();
    }

    public void setParentCode(String parentCode) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.parentCode.set(parentCode);
    }

    private StringProperty poCode = new SimpleStringProperty();

    public StringProperty poCodeProperty() {
        return poCode;
    }

    public String getPoCode() {
        return poCode.get();
    }

    public void setPoCode(String poCode) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.poCode.set(poCode);
    }
    /**
     * Defaults to today as a java.sql.Date at local midnight; insert and update call getTime on
     * it, so it must be non-null when saving.
     */
    private ObjectProperty<java.util.Date> dateCreated = new SimpleObjectProperty(Date.valueOf(LocalDate.now()));

    public java.util.Date getDateCreated() {
        return dateCreated.get();
    }

    public void setDateCreated(java.util.Date date) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.dateCreated.set(date);
    }

    public ObjectProperty<java.util.Date> dateCreatedProperty() {
        return dateCreated;
    }
    private ObjectProperty<java.util.Date> dueDate = new SimpleObjectProperty(Date.valueOf(LocalDate.now()));
    /**
     * Holds the pre-edit or last-saved values; rollBack copies from it, and update uses its code
     * in the WHERE clause.
     */
    public  PurchaseInvoice vClone;
    /**
     * Set to true by clone() and cleared only when insert fails, it stops the setters from taking
     * a second snapshot.
     */
    private boolean isCloned;

    public java.util.Date getDueDate() {
        return dueDate.get();
    }

    public void setDueDate(java.util.Date dueDate) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.dueDate.set(dueDate);
    }

    public ObjectProperty<java.util.Date> dueDateProperty() {
        return dueDate;
    }
    /**
     * Field initializers run after the super constructor returns, so this reads the DataAccess the
     * base class stored; clone hands it to the copy.
     */
    DataAccess dt = this.getDbAccess();
    private int sn;

    /**
     * Used by clone for the snapshot copy; unlike the full constructor, it neither marks the state
     * Unchanged nor attaches the total listener.
     */
    public PurchaseInvoice(DataAccess dt) {
        super(dt);
    }

    /**
     * Loads a row's values straight into the properties, bypassing the setters so no snapshot is
     * taken and the state is not changed, then marks the object Unchanged and enables a snapshot
     * on the first edit.
     */
    public PurchaseInvoice(String code, String sapCode, String supplierCode, String suppliername, java.util.Date dateCreated, java.util.Date dueDate, String poCode, Integer baseEntry, String status, Boolean syncflag, String parentCode, DataAccess dbAccess) {
        super(dbAccess);

        this.syncFlag.set(syncflag);
        this.status.set(status);
        this.code.set(code);
        this.sapCode.set(sapCode);
        this.supplierCode.set(supplierCode);
        this.supplierName.set(suppliername);
        this.dateCreated.set(dateCreated);
        this.dueDate.set(dueDate);
        this.poCode.set(poCode);
        this.baseEntry.set(baseEntry);
        this.parentCode.set(parentCode);
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        initializeListener();
    }

    /**
     * Copies the eleven header properties into a new instance with mustClone cleared, so the
     * copy's own setters take no snapshot; it also sets isCloned on this object, the side effect
     * the setters rely on to snapshot only once.
     */
    @Override
    public PurchaseInvoice clone() {
        PurchaseInvoice pinvoice = new PurchaseInvoice(dt);
        pinvoice.setMustClone(false);
        pinvoice.code.set(code.get());
        pinvoice.sapCode.set(sapCode.get());
        pinvoice.supplierCode.set(supplierCode.get());
        pinvoice.supplierName.set(supplierName.get());
        pinvoice.dateCreated.set(dateCreated.get());
        pinvoice.dueDate.set(dueDate.get());
        pinvoice.poCode.set(poCode.get());
        pinvoice.baseEntry.set(baseEntry.get());
        pinvoice.status.set(status.get());
        pinvoice.syncFlag.set(syncFlag.get());
        pinvoice.parentCode.set(parentCode.get());
        this.setMustClone(true);
        this.isCloned = true;

        return pinvoice;
    }

    /**
     * Writes each header value back from vClone, so a snapshot must exist; it leaves isCloned
     * unchanged, and insert's failure path clears it afterwards.
     */
    protected void rollBack() {
        code.set(vClone.code.get());
        sapCode.set(vClone.sapCode.get());
        supplierCode.set(vClone.supplierCode.get());
        supplierName.set(vClone.supplierName.get());
        dateCreated.set(vClone.dateCreated.get());
        dueDate.set(vClone.dueDate.get());
        poCode.set(vClone.poCode.get());
        baseEntry.set(vClone.baseEntry.get());
        syncFlag.set(vClone.syncFlag.get());
        status.set(vClone.status.get());
        parentCode.set(vClone.parentCode.get());
        this.setMustClone(true);
    }

    @Override
    public  void insert() throws Exception {
        try {
            // The parameter array must follow the placeholder order exactly, one entry per
            // question mark.
            String query = "INSERT INTO PurchaseInvoice (code,sapCode,supplierCode,supplierName,dateCreated,dueDate,poCode,baseEntry,status,syncFlag,parentCode) Values(?,?,?,?,?,?,?,?,?,?,?)";

            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("sapCode", JDBCType.VARCHAR, sapCode.get()),
                new ParameterValue("supplierCode", JDBCType.VARCHAR, supplierCode.get()),
                new ParameterValue("supplierName", JDBCType.VARCHAR, supplierName.get()),
                new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new Timestamp(dateCreated.get().getTime())),
                new ParameterValue("dueDate", JDBCType.TIMESTAMP, new Timestamp(dueDate.get().getTime())),
                new ParameterValue("poCode", JDBCType.VARCHAR, poCode.get()),
                new ParameterValue("baseEntry", JDBCType.VARCHAR, baseEntry.get()),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get()),
                new ParameterValue("parentCode", JDBCType.VARCHAR, parentCode.get())

            };
            this.getDbAccess().performDbOperation(query, parameterValues);
            // After a successful insert, the snapshot becomes the saved values, so a later
            // update's WHERE clause finds this new row by its code.
            vClone = clone();
        } catch (Exception e) {
            // On failure, the pre-edit values are restored if a snapshot was taken, and isCloned
            // is cleared so the next edit snapshots afresh before the exception is rethrown.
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
            // The twelfth placeholder takes the old code from vClone, so renaming code through
            // setCode still updates the original row; for example, changing code A to B writes B
            // where code=A.
            String query = "UPDATE PurchaseInvoice SET code=?,sapCode=?,supplierCode=?,supplierName=?,dateCreated=?,dueDate=?,poCode=?,baseEntry=?,status=?,syncFlag=?,parentCode=?   where code=?";

            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("sapCode", JDBCType.VARCHAR, sapCode.get()),
                new ParameterValue("supplierCode", JDBCType.VARCHAR, supplierCode.get()),
                new ParameterValue("supplierName", JDBCType.VARCHAR, supplierName.get()),
                new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new Timestamp(dateCreated.get().getTime())),
                new ParameterValue("dueDate", JDBCType.TIMESTAMP, new Timestamp(dueDate.get().getTime())),
                new ParameterValue("poCode", JDBCType.VARCHAR, poCode.get()),
                new ParameterValue("baseEntry", JDBCType.VARCHAR, baseEntry.get()),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get()),
                new ParameterValue("parentCode", JDBCType.VARCHAR, parentCode.get()),
                new ParameterValue("code", JDBCType.VARCHAR, vClone.code.get())
            };

            this.getDbAccess().performDbOperation(query, parameterValues, true);
            // Refreshing the snapshot makes the newly written code the key for the next update.
            vClone = clone();
        } catch (Exception e) {
            // A concurrency failure is rethrown as ConsequentialConcurrencyException carrying the
            // same message, and other failures pass through unchanged; in neither case are the
            // properties rolled back.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            } else {
                throw e;
            }
        }

    }

    /**
     * Failures are logged and rethrown, so the caller can tell whether the row was deleted.
     */
    @Override
    public void delete() throws Exception  {
        // Keys on the live code property rather than on vClone's code, unlike update.
        String query = "DELETE FROM PurchaseInvoice WHERE code=?";

        ParameterValue[] parameterValues = new ParameterValue[]{
            new ParameterValue("code", JDBCType.VARCHAR, code.get())
        };
        try {
            this.getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /**
     * The insert and update hooks do nothing for this type.
     */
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
        // Each change calls setTotal with the new value, which sets the value it already holds and
        // so fires no further change event.
        total.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setTotal((Double) newValue);
            }
        });
    }

    @Override
    public void recalculateTotal() {
        total.set(0);
        for (PurchaseLineItem item : items) {

            // Adds one amount per item. With qtyChangeable 3, quantity 5 and price 10, it adds 30.
            // With qtyChangeable 0 and the same quantity and price, it adds 50. Any other case,
            // such as quantity 0 or a negative qtyChangeable, adds the price once, here 10.
            if (item.getQtyChangeable() > 0 && item.getQuantity() > 0) {
                setTotal(total.get() + (item.getQtyChangeable() * item.getPrice()));
            } else if (item.getQtyChangeable() == 0 && item.getQuantity() > 0) {
                setTotal(total.get() + (item.getQuantity() * item.getPrice()));
            } else {
                setTotal(total.get() + (1 * item.getPrice()));
            }

        }
    }

}
