/*
 * Holds a purchase return document as JavaFX observable properties plus a list of line items, and
 * stores it as one row of the PurchaseReturn table keyed by code. When must-clone is on, the first
 * tracked setter call copies the current values into vClone; later copies come only from a
 * successful insert or update, or from the first setter after a failed insert. That copy is the
 * baseline that rollBack restores and that update uses to find the stored row. The total is
 * derived from the line items by recalculateTotal, and it is neither saved nor copied.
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

public class PurchaseReturn extends DbEntity implements IPurchase {

    /**
     * Kept as an instance field because the lambda in resetNumbering cannot modify a local
     * variable; after a call it holds the number of items.
     */
    int counter = 0;

    /**
     * Numbers the items 1..n in list order, so three items get 1, 2 and 3; an empty list leaves
     * counter at 0 and changes nothing.
     */
    public void resetNumbering() {

        counter = 0;
        items.forEach((val) -> {
            counter++;
            val.setSn(counter);
        });
    }

    /**
     * Line items are not copied by clone, not restored by rollBack and not written by insert or
     * update; they only feed resetNumbering and recalculateTotal.
     */
    private ObservableList<PurchaseLineItem> items = FXCollections.observableArrayList();

    public int DocEntry;
    public int DockNum;
    public int BaseDocumentNum;

    public ObservableList<PurchaseLineItem> getItems() {
        return items;
    }

    private StringProperty status = new SimpleStringProperty();

    public StringProperty statusProperty() {
        return status;
    }

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        // Takes the copy before the first change so that rollBack and update's WHERE clause see
        // the values as they were before editing; every tracked setter repeats this guard.
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();

        this.status.set(status);
    }
    private BooleanProperty syncFlag = new SimpleBooleanProperty();

    public Boolean getSyncFlag() {
        return syncFlag.get();
    }

    public void setSyncFlag(Boolean syncFlag) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }

        // Here the value is set before changeObjectState, the reverse of the other setters.
        this.syncFlag.set(syncFlag);
        this.changeObjectState();
    }

    public BooleanProperty syncFlagProperty() {
        return syncFlag;
    }
    /**
     * Starts as a random UUID, so each new return has a distinct key; update and delete locate the
     * row by this value.
     */
    private StringProperty code = new SimpleStringProperty(UUID.randomUUID().toString());

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return code.get();
    }

    public void setCode(String code) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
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
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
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
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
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
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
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
     * The Integer is unboxed into the int property, so passing null throws NullPointerException.
     */
    public void setBaseEntry(Integer baseEntry) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
        this.baseEntry.set(baseEntry);
    }

    private StringProperty poCode = new SimpleStringProperty();

    public StringProperty poCodeProperty() {
        return poCode;
    }

    public String getPoCode() {
        return poCode.get();
    }

    public void setPoCode(String poCode) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();

        this.poCode.set(poCode);
    }

    /**
     * Defaults to today's date at midnight; insert and update call getTime on it, so it must not
     * be null when saving, and the same holds for dueDate.
     */
    private ObjectProperty<java.util.Date> dateCreated = new SimpleObjectProperty<>(Date.valueOf(LocalDate.now()));

    public java.util.Date getDateCreated() {
        return dateCreated.get();
    }

    public void setDateCreated(java.util.Date date) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();

        this.dateCreated.set(date);
    }

    public ObjectProperty<java.util.Date> dateCreatedProperty() {
        return dateCreated;
    }

    private ObjectProperty<java.util.Date> dueDate = new SimpleObjectProperty<>(Date.valueOf(LocalDate.now()));

    public java.util.Date getDueDate() {
        return dueDate.get();
    }

    public void setDueDate(java.util.Date dueDate) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();

        this.dueDate.set(dueDate);
    }

    public ObjectProperty<java.util.Date> dueDateProperty() {
        return dueDate;
    }

    private DoubleProperty total = new SimpleDoubleProperty();

    public double getTotal() {
        return total.get();
    }

    /**
     * Unlike the tracked setters, this takes no copy and does not mark the object changed, because
     * total is recomputed from the items and never saved.
     */
    public void setTotal(double lineTotal) {
        total.set(lineTotal);
    }

    public DoubleProperty totalProperty() {
        return total;
    }

    private StringProperty parentCode = new SimpleStringProperty();

    public StringProperty parentCodeProperty() {
        return parentCode;
    }

    public String getParentCode() {
        return parentCode.get();
    }

    public void setParentCode(String parentCode) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();

        this.parentCode.set(parentCode);
    }
    /**
     * Last copy of the saved values; a setter called before any copy exists leaves this null, and
     * rollBack needs it to be non-null.
     */
    public PurchaseReturn vClone;
    /**
     * Set on the source object by clone and cleared only when insert fails, so after the first
     * copy setters stop taking new copies.
     */
    private boolean isCloned;

    /**
     * Assigned during field initialisation, which runs after the superclass constructor; clone
     * passes it to the copy.
     */
    DataAccess dt = this.getDbAccess();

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

    private int sn;

    /**
     * Leaves the defaults in place and sets neither state, must-clone nor the total listener;
     * clone builds its copies through this constructor.
     */
    public PurchaseReturn(DataAccess dt) {
        super(dt);
    }

    /**
     * Fills the properties directly instead of through the setters, so loading an existing row
     * neither takes a copy nor marks it changed; it then marks the object Unchanged and turns
     * must-clone on.
     */
    public PurchaseReturn(String code, String sapCode, String supplierCode, String supplierName, java.util.Date dateCreated,
            java.util.Date dueDate, String poCode, Integer baseEntry,
            String status, Boolean syncFlag, String parentCode, DataAccess dbAccess) {
        super(dbAccess);
        this.syncFlag.set(syncFlag);
        this.status.set(status);
        this.code.set(code);
        this.sapCode.set(sapCode);
        this.supplierCode.set(supplierCode);
        this.supplierName.set(supplierName);
        this.dateCreated.set(dateCreated);
        this.dueDate.set(dueDate);
        this.poCode.set(poCode);
        this.baseEntry.set(baseEntry);
        this.parentCode.set(parentCode);
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        this.initializeListener();
    }

    /**
     * Copies the eleven saved fields but not items or total; the copy has must-clone off, while
     * this object is marked as cloned with must-clone on.
     */
    @Override
    public PurchaseReturn clone() {
        PurchaseReturn preturn = new PurchaseReturn(dt);
        preturn.setMustClone(false);
        preturn.code.set(code.get());
        preturn.sapCode.set(sapCode.get());
        preturn.supplierCode.set(supplierCode.get());
        preturn.supplierName.set(supplierName.get());
        preturn.dateCreated.set(dateCreated.get());
        preturn.dueDate.set(dueDate.get());
        preturn.poCode.set(poCode.get());
        preturn.baseEntry.set(baseEntry.get());

        preturn.status.set(status.get());
        preturn.syncFlag.set(syncFlag.get());
        preturn.parentCode.set(parentCode.get());
        this.setMustClone(true);
        isCloned = true;

        return preturn;
    }

    /**
     * Puts the eleven saved fields back from vClone; items and total are left as they are.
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
    public void insert() throws Exception {
        try {

            // The two dates are bound as timestamps taken from their millisecond values, and the
            // other columns take the property values as they stand.
            String query = "INSERT INTO PurchaseReturn (code,sapCode,supplierCode,supplierName,dateCreated,dueDate,poCode,baseEntry,status,syncFlag,parentCode) Values(?,?,?,?,?,?,?,?,?,?,?)";
            ParameterValue[] parameterValues = {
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
            // The values just written become the new baseline.
            vClone = clone();
        } catch (Exception e) {
            // Restores the baseline, dropping edits made since it was taken, and clears isCloned
            // so that the next setter call takes a new copy.
            rollBack();
            isCloned = false;
            throw e;
        }

    }

    @Override
    public void update() throws Exception {
        try {
            // The final parameter binds the WHERE clause to the code held in the copy, so after
            // setCode the row stored under the old code is the one rewritten.
            String query = "UPDATE PurchaseReturn SET code=?,sapCode=?,supplierCode=?,supplierName=?,dateCreated=?,dueDate=?,poCode=?,baseEntry=?,status=?,syncFlag=?,parentCode=? where code=?";
            ParameterValue[] parameterValues = {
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
            // On success the written values become the baseline for the next update.
            vClone = clone();
        } catch (Exception e) {

            // A concurrency failure is rethrown as a ConsequentialConcurrencyException that keeps
            // only the message; unlike insert, nothing is rolled back here.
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
        // Uses the current code rather than the copy's, so if code was changed since the last save
        // the statement targets the new value.
        String query = "DELETE FROM PurchaseReturn WHERE code=?";
        ParameterValue[] parameterValues = {
            new ParameterValue("code", JDBCType.VARCHAR, code.get())
        };
        try {
            // Failures are logged and rethrown unchecked, so the caller learns the row remains.
            this.getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initializeListener() {
        // Writes the new value back into total; a JavaFX property only notifies listeners when its
        // value actually changes, so this does not loop.
        total.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setTotal((Double) newValue);
            }
        });
    }

    @Override
    public void recalculateTotal() {
        // Rebuilds the sum from zero; for example, price 10 and quantity 5 gives 20 when
        // qtyChangeable is 2, 50 when it is 0, and 10 when quantity is 0.
        total.set(0);

        for (PurchaseLineItem item : items) {
            // A positive changeable quantity takes precedence over the full quantity.
            if (item.getQtyChangeable() > 0 && item.getQuantity() > 0) {

                setTotal(total.get() + (item.getQtyChangeable() * item.getPrice()));
            } else if (item.getQtyChangeable() == 0 && item.getQuantity() > 0) {

                setTotal(total.get() + (item.getQuantity() * item.getPrice()));
            } else {
                // Reached when quantity is 0 or less, or qtyChangeable is negative; the item then
                // adds its price once.
                setTotal(total.get() + item.getPrice());
            }
        }

    }

}
