/*
 * Models a purchase delivery note as JavaFX properties. It holds header fields, line items and
 * invoices, and persists the header to the PurchaseDeliveryNote table through DataAccess. Once
 * cloning is required, the first setter call copies the current values into vClone, which rollBack
 * can restore and update uses to find the stored row. After a successful insert or update, vClone
 * is refreshed to the saved values. recalculateTotal rebuilds total from the line items.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;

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

public class PurchaseDeliveryNote extends DbEntity implements IPurchase {

    public String currency;
    private DoubleProperty total = new SimpleDoubleProperty();

    /**
     * @return the total
     */
    public double getTotal() {
        return total.get();
    }

    /**
     * @param lineTotal the total to set
     */
    public void setTotal(double lineTotal) {
        this.total.set(lineTotal);
    }

    public DoubleProperty totalProperty() {
        return total;
    }

    /**
     * This is a field rather than a local because the lambda in resetNumbering cannot assign a
     * local variable.
     */
    int counter = 0;
    public PurchaseOrder parentPO;

    /**
     * Numbers the items 1..n in list order, so three items get 1, 2 and 3. It calls no setter of
     * this note, so it takes no snapshot and leaves the object state as it is.
     */
    public void resetNumbering() {
        counter = 0;
        items.forEach(val -> {
            counter++;
            val.setSn(counter);
        });

    }
    /**
     * Only the header is written by insert and update. These line items feed recalculateTotal and
     * resetNumbering.
     */
    private ObservableList<PurchaseLineItem> items = FXCollections.<PurchaseLineItem>observableArrayList();

    /**
     * @return the items
     */
    public ObservableList<PurchaseLineItem> getItems() {
        return items;
    }

    private ObservableList<PurchaseInvoice> invoices = FXCollections.<PurchaseInvoice>observableArrayList();

    public int DocEntry;
    public int DockNum;
    public int BaseDocumentNum;

    public ObservableList<PurchaseInvoice> getInvoces() {
        return invoices;
    }
    /**
     * This plain field is separate from the total property, and recalculateTotal writes only the
     * property.
     */
    public double Total = 0.0;
    private StringProperty createComment = new SimpleStringProperty();

    public StringProperty createCommentProperty() {
        return createComment;
    }
    private StringProperty OrderNo = new SimpleStringProperty();

    public StringProperty OrderNoProperty() {
        return OrderNo;
    }
    private StringProperty createdBy = new SimpleStringProperty();

    public StringProperty createdByProperty() {
        return createdBy;
    }

    private StringProperty status = new SimpleStringProperty();

    public StringProperty statusProperty() {
        return status;
    }

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        // The snapshot pattern used by every header setter: when cloning is required and no
        // snapshot has been taken, clone() copies the pre-edit values into vClone. clone() also
        // sets isCloned, so later setters keep that first snapshot and rollBack can return to the
        // values before the edits began.
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.status.set(status);
    }

    private BooleanProperty syncFlag = new SimpleBooleanProperty();

    /**
     * @return the syncFlag
     */
    public Boolean getSyncFlag() {
        return syncFlag.get();
    }

    /**
     * @param syncFlag the syncFlag to set
     */
    public void setSyncFlag(Boolean syncFlag) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        // Unlike the other setters, this one calls changeObjectState after the value is set rather
        // than before.
        this.syncFlag.set(syncFlag);
        changeObjectState();
    }

    public BooleanProperty syncFlagProperty() {
        return syncFlag;
    }

    /**
     * Defaults to a random UUID string, so a note built with the DataAccess-only constructor
     * already has a distinct key for the WHERE clauses of update and delete.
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

    public void setBaseEntry(Integer baseEntry) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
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
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.poCode.set(poCode);
    }
    /**
     * The default is today at midnight as a java.sql.Date. Insert and update turn it into a
     * Timestamp through getTime, so it must not be null when saving.
     */
    private ObjectProperty<java.util.Date> dateCreated = new SimpleObjectProperty(java.sql.Date.valueOf(LocalDate.now()));

    public java.util.Date getDateCreated() {
        return dateCreated.get();
    }

    public void setDateCreated(java.util.Date date) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        dateCreated.set(date);
    }

    public ObjectProperty<java.util.Date> dateCreatedProperty() {
        return dateCreated;
    }

    private ObjectProperty<java.util.Date> dueDate = new SimpleObjectProperty(java.sql.Date.valueOf(LocalDate.now()));
    /**
     * The snapshot of the header values. It is null until clone() is first called on this object,
     * which is why insert and delete check it before use.
     */
    public PurchaseDeliveryNote vClone;
    /**
     * Set to true by clone() on the source object and cleared only by a failed insert. A cleared
     * flag makes the next setter take a new snapshot.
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
     * Field initializers run after super(dt) returns, so this holds whatever the base class
     * exposes through getDbAccess(). clone() hands it to the copy.
     */
    DataAccess dt = getDbAccess();

    /**
     * Sets no state, cloning flag or listener. clone() uses it to build a bare copy.
     */
    public PurchaseDeliveryNote(DataAccess dt) {
        super(dt);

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
    private int sn;

    /**
     * Assigns the properties directly instead of through the setters, so loading takes no snapshot
     * and marks no change. It then marks the object Unchanged and turns cloning on so the first
     * later edit is snapshotted.
     */
    public PurchaseDeliveryNote(String code, String sapCode, String supplierCode, String supplierName, java.util.Date dateCreated, java.util.Date dueDate, String poCode, Integer baseEntry, String status, Boolean syncFlag, String parentCode, DataAccess dbAccess) {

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
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }

    @Override
    public PurchaseDeliveryNote clone() {
        // The copy has cloning turned off, so its own setters never snapshot themselves. Only the
        // eleven header properties are copied; items, invoices and total are not.
        PurchaseDeliveryNote pnote = new PurchaseDeliveryNote(dt);
        pnote.setMustClone(false);
        pnote.code.set(code.get());
        pnote.sapCode.set(sapCode.get());
        pnote.supplierCode.set(supplierCode.get());
        pnote.supplierName.set(supplierName.get());
        pnote.dateCreated.set(dateCreated.get());
        pnote.dueDate.set(dueDate.get());
        pnote.poCode.set(poCode.get());
        pnote.baseEntry.set(baseEntry.get());
        pnote.status.set(status.get());
        pnote.syncFlag.set(syncFlag.get());
        pnote.parentCode.set(parentCode.get());
        // These two lines change this object, not the copy: cloning stays on and isCloned blocks
        // further snapshots until a failed insert clears it.
        setMustClone(true);
        isCloned = true;
        return pnote;
    }

    /**
     * Writes the eleven snapshot values back through the properties, so bound views update. It
     * requires vClone to be set and leaves isCloned and the object state as they are.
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
        setMustClone(true);
    }

    @Override
    public void insert() throws Exception {

        try {
            // The eleven placeholders are filled in array order, so the ParameterValue order must
            // match the column list.
            String query = "INSERT INTO PurchaseDeliveryNote (code,sapCode,supplierCode,supplierName,dateCreated,dueDate,poCode,baseEntry,status,syncFlag,parentCode) Values(?,?,?,?,?,?,?,?,?,?,?)";

            ParameterValue[] parameterValues
                    = {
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

            getDbAccess().performDbOperation(query, parameterValues);
            // Refreshes the snapshot to the saved values, so a later update's WHERE clause finds
            // this row by its saved code.
            vClone = this.clone();
        } catch (Exception ex) {
            // A failed insert restores the snapshot values, if a snapshot exists, and clears
            // isCloned, so the next setter takes a fresh snapshot. The exception is still rethrown.
            if (vClone != null) {
                rollBack();
            }
            isCloned = false;

            throw ex;

        }
    }

    @Override
    public void update() throws Exception {
        // The WHERE value is the snapshot's code, not the current one. For example, if code was
        // saved as A and then set to B, the row keyed A is rewritten with code B. A snapshot must
        // exist before this runs.
        String query = "UPDATE PurchaseDeliveryNote SET code=?,sapCode=?,supplierCode=?,supplierName=?,dateCreated=?,dueDate=?,poCode=?,baseEntry=?,status=?,syncFlag=?,parentCode=?  where code=?";

        ParameterValue[] parameterValues
                = {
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

        try {

            // On success the snapshot becomes the saved values, so the next update keys on the new
            // code.
            getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = this.clone();
        } catch (Exception ex) {

            // A BaseConcurrencyException is rethrown as a ConsequentialConcurrencyException with
            // the same message. Any other failure passes through unchanged. Unlike insert, a
            // failed update does not roll the values back.
            if (ex instanceof BaseConcurrencyException) {
                String message = ex.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            } else {
                throw ex;
            }

        }
    }

    @Override
    public void delete() throws Exception {

        // Deletes by the snapshot's code when one exists, else the current code. Failures are
        // logged and rethrown, so callers are told the row may still exist.
        String query = "DELETE FROM PurchaseDeliveryNote WHERE code=?";

        ParameterValue[] parameterValues = {new ParameterValue("code", JDBCType.VARCHAR, vClone != null ? vClone.code.get() : code.get())};

        try {
            getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    /**
     * These hooks do no work for this entity.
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
        // The handler sets the value the property already has. A DoubleProperty fires no change
        // for an equal value, so this does not loop.
        total.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setTotal(newValue.doubleValue());
            }
        });

    }

    @Override
    public void recalculateTotal() {
        // Restarts from zero, so repeated calls do not add up.
        total.set(0);
        for (PurchaseLineItem item : items) {

            // With qtyChangeable 2, price 10 and tax 3, the line adds 2*10+3 = 23.
            if (item.getQtyChangeable() > 0 && item.getQuantity() > 0) {

                setTotal(total.get() + (item.getQtyChangeable() * item.getPrice()) + item.getTax());
            } else if (item.getQtyChangeable() == 0 && item.getQuantity() > 0) {

                setTotal(total.get() + (item.getQuantity() * item.getPrice()) + item.getTax());
            } else {
                // Any other case, such as quantity 0 or below, adds the price alone with no
                // quantity and no tax.
                setTotal(total.get() + item.getPrice());
            }

        }
    }

}
