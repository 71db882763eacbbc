/*
 * Holds a purchase order's header as JavaFX properties, along with its line items, delivery notes,
 * invoices and approval history as observable lists, and writes the header to the PurchaseOrder
 * table. Setters of persisted fields save the pre-edit values into vClone on the first change and
 * then mark the object state as changed. rollBack restores fields from that snapshot, and update
 * uses the snapshot's code as the row key. insert and update refresh the snapshot after a
 * successful write, so it follows the last saved values. Line items are loaded separately by
 * loadPurchaseItem, and recalculateTotal sums them into the total property.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.PurchaseLineItemDataList;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Date;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Seventeen header fields are persisted, cloned and rolled back together; the other properties in
 * this class are for display only and are never written by insert or update.
 */
public class PurchaseOrder extends DbEntity implements IPurchase {

    public int DocEntry;
    public int DockNum;
    public int BaseDocumentNum;

    public String approvingUser;
    public String CurrentEditStage;
    public String CurrentCloseStage;

    public String CurrentCloseStatus;
    public String CurrentEditStatus;

    /**
     * sn is a plain int, not a property, so changing it notifies no listener and takes no
     * snapshot.
     */
    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    /**
     * This public field is separate from the total property further down; recalculateTotal updates
     * only the property.
     */
    public double Total = 0;

    private ObservableList<POApprovalHistory> histories = FXCollections.observableArrayList();

    public ObservableList<POApprovalHistory> getHistories() {
        return histories;
    }

    private ObservableList<PurchaseOrder> poHistories = FXCollections.observableArrayList();

    public ObservableList<PurchaseOrder> getPOHistory() {
        return poHistories;
    }

    public int approvedStatus = 0;

    private ObservableList<PurchaseLineItem> items = FXCollections.observableArrayList();

    public ObservableList<PurchaseLineItem> getItems() {
        return items;
    }
    private ObservableList<PurchaseDeliveryNote> deleveryNotes = FXCollections.observableArrayList();

    public ObservableList<PurchaseDeliveryNote> getDeleveryNotes() {
        return deleveryNotes;
    }

    private ObservableList<PurchaseInvoice> invoices = FXCollections.observableArrayList();

    public ObservableList<PurchaseInvoice> getInvoces() {
        return invoices;
    }

    /**
     * Kept as an instance field rather than a local so the lambda in resetNumbering can increment
     * it, since a lambda may only capture effectively final locals.
     */
    int counter = 0;

    /**
     * Numbers items 1..n in list order, so three items get 1, 2 and 3; an empty list leaves
     * counter at 0. Items in Removed state are numbered too, because no state check is made.
     */
    public void resetNumbering() {
        counter = 0;
        items.forEach(val -> {
            counter++;
            val.setSn(counter);
        });

    }

    /**
     * storeName, attachmentLink and the amount properties below fall outside the seventeen
     * persisted fields: insert, update, clone and rollBack ignore them, and their setters, where
     * present, take no snapshot.
     */
    private StringProperty storeName = new SimpleStringProperty("");

    public StringProperty storeNameProperty() {
        return storeName;
    }

    private StringProperty attachmentLink = new SimpleStringProperty("");

    public StringProperty attachmentLinkProperty() {
        return attachmentLink;
    }

    private DoubleProperty taxAmount = new SimpleDoubleProperty(0);

    public double getTaxAmount() {
        return taxAmount.get();
    }

    public void setTaxAmount(double totalTax) {
        taxAmount.set(totalTax);
    }

    public DoubleProperty taxAmountProperty() {
        return taxAmount;
    }
    private DoubleProperty totalAmount = new SimpleDoubleProperty(0);

    public double getTotalAmount() {
        return totalAmount.get();
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount.set(totalAmount);
    }

    public DoubleProperty totalAmountProperty() {
        return totalAmount;
    }
    private DoubleProperty dockTotal = new SimpleDoubleProperty(0);

    public DoubleProperty dockTotalProperty() {
        return dockTotal;
    }
    /**
     * Running sum written by recalculateTotal; the listener added in initializeListener also
     * watches this property.
     */
    private DoubleProperty total = new SimpleDoubleProperty(0);

    public DoubleProperty totalProperty() {
        return total;
    }

    public double getTotal() {
        return total.get();
    }

    public void setTotal(double lineTotal) {
        total.set(lineTotal);
    }

    private StringProperty syncError = new SimpleStringProperty("");

    public StringProperty syncErrorProperty() {
        return syncError;
    }

    private StringProperty createComment = new SimpleStringProperty("");

    public StringProperty createCommentProperty() {
        return createComment;
    }
    private BooleanProperty canEdit = new SimpleBooleanProperty(true);

    public BooleanProperty canEditProperty() {
        return canEdit;
    }
    private StringProperty OrderNo = new SimpleStringProperty("");

    public StringProperty OrderNoProperty() {
        return OrderNo;
    }
    private StringProperty createdBy = new SimpleStringProperty("");

    public StringProperty createdByProperty() {
        return createdBy;
    }
    private StringProperty approvalComment = new SimpleStringProperty();

    public StringProperty approvalCommentProperty() {
        return approvalComment;
    }
    private StringProperty paymentTerm = new SimpleStringProperty("");

    public StringProperty paymentTermProperty() {
        return paymentTerm;
    }

    public String getPaymentTerm() {
        return paymentTerm.get();
    }

    /**
     * Every persisted-field setter follows this pattern. The first change after construction, or
     * after a failed insert, copies all seventeen fields into vClone, and clone() then sets
     * isCloned, so later edits keep the pre-edit baseline. changeObjectState flags the entity as
     * modified.
     */
    public void setPaymentTerm(String paymentTerm) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.paymentTerm.set(paymentTerm);
        changeObjectState();
    }

    public String getCreateComment() {
        return createComment.get();
    }

    public void setCreateComment(String createComment) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.createComment.set(createComment);
        changeObjectState();
    }

    private StringProperty currency = new SimpleStringProperty();

    public String getCurrency() {
        return currency.get();
    }

    public void setCurrency(String currency) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.currency.set(currency);
        changeObjectState();
    }

    private StringProperty costCenter = new SimpleStringProperty("");

    public String getCostCenter() {
        return costCenter.get();
    }

    public StringProperty costCenterProperty() {
        return costCenter;
    }

    public void setCostCenter(String costCenter) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.costCenter.set(costCenter);
        changeObjectState();
    }

    public StringProperty currencyProperty() {
        return currency;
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
            vClone = clone();
        }
        changeObjectState();
        this.status.set(status);
    }
    private BooleanProperty isSaveForPDN = new SimpleBooleanProperty();

    public Boolean getIsSaveForPDN() {
        return isSaveForPDN.get();
    }

    public void setIsSaveForPDN(Boolean isSaveForPDN) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.isSaveForPDN.set(isSaveForPDN);
        changeObjectState();
    }

    public BooleanProperty isSaveForPDNProperty() {
        return isSaveForPDN;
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
     * Defaults to a random UUID so a new order has a unique key before insert; update finds the
     * row by the snapshot's copy of this value.
     */
    private StringProperty code = new SimpleStringProperty(UUID.randomUUID().toString());

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return code.get();
    }

    /**
     * A changed code still reaches the database through update, because the WHERE clause matches
     * vClone's code, which holds the value from before the first edit.
     */
    public void setCode(String code) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.code.set(code);
    }
    private StringProperty purchaseType = new SimpleStringProperty();

    public StringProperty purchaseTypeProperty() {
        return purchaseType;
    }

    public String getPurchaseType() {
        return purchaseType.get();
    }

    public void setPurchaseType(String purchaseType) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.purchaseType.set(purchaseType);
    }
    private StringProperty currentStage = new SimpleStringProperty();

    public StringProperty currentStageProperty() {
        return currentStage;
    }

    public String getCurrentStage() {
        return currentStage.get();
    }

    public void setCurrentStage(String currentStage) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.currentStage.set(currentStage);
    }

    private StringProperty editTemplateDescription = new SimpleStringProperty("");

    public StringProperty editTemplateDescriptionProperty() {
        return editTemplateDescription;
    }
    private StringProperty parentTemplateDescription = new SimpleStringProperty();

    public StringProperty parentTemplateDescriptionProperty() {
        return parentTemplateDescription;
    }

    public String getParentTemplateDescription() {
        return parentTemplateDescription.get();
    }

    public void setParentTemplateDescription(String parentTemplateDescription) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.parentTemplateDescription.set(parentTemplateDescription);
    }
    private StringProperty sapCode = new SimpleStringProperty("");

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
    private StringProperty supplierCode = new SimpleStringProperty("");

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
    private StringProperty tempStatus = new SimpleStringProperty();

    public StringProperty tempStatusProperty() {
        return tempStatus;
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

    public Date dateApproved = new Date();
    public String remark = "";

    /**
     * Both dates default to today as a java.sql.Date. insert and update call getTime on them, so
     * neither may be null when saving.
     */
    private ObjectProperty<Date> dateCreated = new SimpleObjectProperty<>(java.sql.Date.valueOf(LocalDate.now()));

    public Date getDateCreated() {
        return dateCreated.get();
    }

    public void setDateCreated(Date date) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        dateCreated.set(date);
    }

    public ObjectProperty<Date> dateCreatedProperty() {
        return dateCreated;
    }
    private ObjectProperty<Date> dueDate = new SimpleObjectProperty<>(java.sql.Date.valueOf(LocalDate.now()));

    public Date getDueDate() {
        return dueDate.get();
    }

    public void setDueDate(Date dueDate) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.dueDate.set(dueDate);
    }

    public ObjectProperty<Date> dueDateProperty() {
        return dueDate;
    }
    /**
     * Text forms of the dates; nothing in this class keeps them in step with dateCreated or
     * dueDate.
     */
    private StringProperty dateCreatedString = new SimpleStringProperty("");

    public StringProperty dateCreatedStringProperty() {
        return dateCreatedString;
    }
    private StringProperty dueDateString = new SimpleStringProperty("");

    public StringProperty dueDateStringProperty() {
        return dueDateString;
    }
    private StringProperty storeCode = new SimpleStringProperty("Isolo");

    public StringProperty storeCodeProperty() {
        return storeCode;
    }

    public String getStoreCode() {
        return storeCode.get();
    }

    public void setStoreCode(String storeCode) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.storeCode.set(storeCode);
        changeObjectState();
    }

    /**
     * Snapshot of the seventeen persisted fields. It is taken by the first setter call and
     * refreshed after each successful insert or update; rollBack copies from it and update uses
     * its code as the key. It stays null until one of those happens.
     */
    public PurchaseOrder vClone;
    /**
     * Becomes true once clone() has run on this object, and while it is true, setters skip taking
     * a new snapshot. Only a failed insert sets it back to false.
     */
    private boolean isCloned;

    /**
     * Queries line items whose parentCode equals this order's current code and loads each one's
     * serials. It then appends them to items without clearing the list, so a second call adds the
     * same rows again.
     */
    public void loadPurchaseItem() {
        PurchaseLineItemDataList poList = new PurchaseLineItemDataList(getDbAccess());
        poList.selectAll("Select * From PurchaseLineItem  where parentCode=?",
                new ParameterValue[]{
                    new ParameterValue("parentCode", JDBCType.VARCHAR, code.get())
                });
        poList.getOriginalList().forEach((t) -> {
            t.loadSerials();
        });
        items.addAll(poList.getOriginalList());
    }

    /**
     * Set from getDbAccess() when field initializers run, which is after the DbEntity constructor;
     * clone passes it along so the copy shares this object's data access.
     */
    DataAccess dt = getDbAccess();
    private int sn;

    /**
     * Sets neither the state nor mustClone; clone builds its copy through this constructor and
     * then turns mustClone off itself.
     */
    public PurchaseOrder(DataAccess dt) {
        super(dt);
        initializeListener();
    }

    public PurchaseOrder(String code, String sapCode, String supplierCode, String supplierName, Date dateCreated, Date dueDate, String status, Boolean syncFlag, String currentStage, String parentTemplateDescription, String purchaseType, String paymentTerm, String currency, String store, String createComment, boolean isSaveForPDN, String costCenter, DataAccess dbAccess) {

        super(dbAccess);

        // Values go straight into the properties rather than through setters, so loading takes no
        // snapshot and does not mark the object changed. The state is then forced to Unchanged and
        // mustClone is enabled, so the first real edit takes a snapshot.
        this.isSaveForPDN.set(isSaveForPDN);
        this.costCenter.set(costCenter);
        this.createComment.set(createComment);
        this.storeCode.set(store);
        this.currency.set(currency);
        this.paymentTerm.set(paymentTerm);
        this.syncFlag.set(syncFlag);
        this.currentStage.set(currentStage);
        this.parentTemplateDescription.set(parentTemplateDescription);
        this.status.set(status);
        this.code.set(code);
        this.sapCode.set(sapCode);
        this.supplierCode.set(supplierCode);
        this.supplierName.set(supplierName);
        this.dateCreated.set(dateCreated);
        this.dueDate.set(dueDate);
        this.purchaseType.set(purchaseType);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }

    @Override
    public PurchaseOrder clone() {

        // Copies only the seventeen persisted fields; in the copy, items, the other lists and the
        // display properties start empty or at their defaults. mustClone is turned off on the copy
        // so its own setters never take snapshots.
        PurchaseOrder porder = new PurchaseOrder(dt);
        porder.setMustClone(false);
        porder.isSaveForPDN.set(this.isSaveForPDN.get());
        porder.createComment.set(this.createComment.get());
        porder.storeCode.set(this.storeCode.get());
        porder.currency.set(this.currency.get());
        porder.paymentTerm.set(this.paymentTerm.get());
        porder.purchaseType.set(this.purchaseType.get());
        porder.code.set(this.code.get());
        porder.sapCode.set(this.sapCode.get());
        porder.supplierCode.set(this.supplierCode.get());
        porder.supplierName.set(this.supplierName.get());
        porder.dateCreated.set(this.dateCreated.get());
        porder.dueDate.set(this.dueDate.get());
        porder.status.set(this.status.get());
        porder.syncFlag.set(this.syncFlag.get());
        porder.costCenter.set(this.costCenter.get());
        porder.currentStage.set(this.currentStage.get());
        porder.parentTemplateDescription.set(this.parentTemplateDescription.get());
        // These two lines act on this object, not the copy: they mark it as cloned so its setters
        // stop taking snapshots until isCloned is cleared.
        setMustClone(true);
        isCloned = true;
        return porder;
    }

    /**
     * Needs a snapshot in vClone to exist. Values are set on the properties directly, so listeners
     * see the change, but the object state is left as it was.
     */
    protected void rollBack() {
        this.isSaveForPDN.set(vClone.isSaveForPDN.get());
        this.createComment.set(vClone.createComment.get());
        this.storeCode.set(vClone.storeCode.get());
        this.code.set(vClone.code.get());
        this.currency.set(vClone.currency.get());
        this.purchaseType.set(vClone.purchaseType.get());
        this.paymentTerm.set(vClone.paymentTerm.get());
        this.sapCode.set(vClone.sapCode.get());
        this.costCenter.set(vClone.costCenter.get());
        this.supplierCode.set(vClone.supplierCode.get());
        this.supplierName.set(vClone.supplierName.get());
        this.dateCreated.set(vClone.dateCreated.get());
        this.dueDate.set(vClone.dueDate.get());
        this.syncFlag.set(vClone.syncFlag.get());
        this.status.set(vClone.status.get());
        this.currentStage.set(vClone.currentStage.get());
        this.parentTemplateDescription.set(vClone.parentTemplateDescription.get());
        setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        try {
            // The column list and the parameter array must stay in the same order, with 17 entries
            // each. Adding a field means changing both, as well as clone, rollBack and update.
            String query = "INSERT INTO PurchaseOrder (code,sapCode,supplierCode,supplierName,dateCreated,dueDate,status,syncFlag,currentStage,parentTemplateDescription,purchaseType,paymentTerm,currency,storeCode,createComment,isSaveForPDN,costCenter) Values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            ParameterValue[] parameterValues = {
                new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("sapCode", JDBCType.VARCHAR, sapCode.get()),
                new ParameterValue("supplierCode", JDBCType.VARCHAR, supplierCode.get()),
                new ParameterValue("supplierName", JDBCType.VARCHAR, supplierName.get()),
                new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new Timestamp(dateCreated.get().getTime())),
                new ParameterValue("dueDate", JDBCType.TIMESTAMP, new Timestamp(dueDate.get().getTime())),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get()),
                new ParameterValue("currentStage", JDBCType.VARCHAR, currentStage.get()),
                new ParameterValue("parentTemplateDescription", JDBCType.VARCHAR, parentTemplateDescription.get()),
                new ParameterValue("purchaseType", JDBCType.VARCHAR, purchaseType.get()),
                new ParameterValue("paymentTerm", JDBCType.VARCHAR, paymentTerm.get()),
                new ParameterValue("currency", JDBCType.VARCHAR, currency.get()),
                new ParameterValue("storeCode", JDBCType.VARCHAR, storeCode.get()),
                new ParameterValue("createComment", JDBCType.VARCHAR, createComment.get()),
                new ParameterValue("isSaveForPDN", JDBCType.CHAR, isSaveForPDN.get()),
                new ParameterValue("costCenter", JDBCType.VARCHAR, costCenter.get())};
            getDbAccess().performDbOperation(query, parameterValues);
            // Once the row is written, the snapshot is refreshed so that rollBack and update treat
            // these values as the saved baseline.
            vClone = clone();
        } catch (Exception e) {
            // On failure the fields go back to the snapshot, and isCloned is cleared so the next
            // setter takes a fresh snapshot; the exception is rethrown unchanged.
            rollBack();
            isCloned = false;
            throw e;
        }
    }

    @Override
    public void update() throws Exception {
        try {
            // Eighteen placeholders: the seventeen SET values, then the WHERE key from vClone. For
            // example, if code was edited from A to B, the statement sets code=B where code=A.
            String query = "UPDATE PurchaseOrder SET code=?,sapCode=?,supplierCode=?,supplierName=?,dateCreated=?,dueDate=?,status=?,syncFlag=?,currentStage=?,parentTemplateDescription=?,purchaseType=?,paymentTerm=?,currency=?,storeCode=?,createComment=?,isSaveForPDN=?,costCenter=? where code=?";
            ParameterValue[] parameterValues = {new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("sapCode", JDBCType.VARCHAR, sapCode.get()),
                new ParameterValue("supplierCode", JDBCType.VARCHAR, supplierCode.get()),
                new ParameterValue("supplierName", JDBCType.VARCHAR, supplierName.get()),
                new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new Timestamp(dateCreated.get().getTime())),
                new ParameterValue("dueDate", JDBCType.TIMESTAMP, new Timestamp(dueDate.get().getTime())),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get()),
                new ParameterValue("currentStage", JDBCType.VARCHAR, currentStage.get()),
                new ParameterValue("parentTemplateDescription", JDBCType.VARCHAR, parentTemplateDescription.get()),
                new ParameterValue("purchaseType", JDBCType.VARCHAR, purchaseType.get()),
                new ParameterValue("paymentTerm", JDBCType.VARCHAR, paymentTerm.get()),
                new ParameterValue("currency", JDBCType.VARCHAR, currency.get()),
                new ParameterValue("storeCode", JDBCType.VARCHAR, storeCode.get()),
                new ParameterValue("createComment", JDBCType.VARCHAR, createComment.get()),
                new ParameterValue("isSaveForPDN", JDBCType.CHAR, isSaveForPDN.get()),
                new ParameterValue("costCenter", JDBCType.VARCHAR, costCenter.get()),
                new ParameterValue("code", JDBCType.VARCHAR, vClone.code.get())
            };
            getDbAccess().performDbOperation(query, parameterValues, true);
            // Refreshes the baseline so the next update matches on the code just written.
            vClone = clone();
        } catch (Exception e) {
            // A BaseConcurrencyException is rethrown as a ConsequentialConcurrencyException
            // carrying its message, and other exceptions pass through. Unlike insert, nothing is
            // rolled back here, so the edited values stay on the object.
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
        // Failures are logged and rethrown, so callers can tell whether the row was removed.
        String query = "DELETE FROM PurchaseOrder WHERE code=?";
        // Keyed by the current code, not by the snapshot's code as update is.
        ParameterValue[] parameterValues = {
            new ParameterValue("code", JDBCType.VARCHAR, code.get())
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

        // Writes the new value back into total. A JavaFX DoubleProperty does not fire again when
        // set to the value it already holds, so this does not recurse. The cast unboxes the
        // Number, which is a Double for this property.
        total.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                PurchaseOrder.this.setTotal((double) newValue);
            }
        });

    }

    @Override
    public boolean equals(Object object) {

        // Orders are equal when their codes match. If either code is null the result is false, so
        // an order with a null code is not equal even to itself.
        if (object == null) {
            return false;
        }
        PurchaseOrder other = (PurchaseOrder) object;
        if (other.code.get() != null && code.get() != null) {
            return code.get().equals(other.code.get());
        } else {
            return false;
        }
    }

    @Override
    public void recalculateTotal() {
        // Starts from zero and skips items in Removed state; each remaining item adds an amount
        // chosen by the first matching case below, and every setTotal call fires the total
        // listener.
        total.set(0);
        for (PurchaseLineItem item : items) {
            if (item.getState() != ObjectState.Removed) {
                // For example, qtyChangeable 2, quantity 5, price 10 and tax 3 adds 2*10+3 = 23.
                if (item.getQtyChangeable() > 0 && item.getQuantity() > 0) {
                    setTotal(total.get() + (item.getQtyChangeable() * item.getPrice()) + item.getTax());
                } else if (item.getQtyChangeable() == 0 && (item.getQuantity() > 0 || item.editQtyProperty().get() > 0)) {
                    // When qtyChangeable is 0, the edit fields win if editQty is positive: editQty
                    // 4, editPrice 12 and tax 2 adds 50. Otherwise quantity*price+tax is used.
                    if (item.editQtyProperty().get() > 0) {
                        setTotal(total.get() + item.editQtyProperty().get() * item.editPriceProperty().get() + item.getTax());

                    } else {
                        setTotal(total.get() + (item.getQuantity() * item.getPrice()) + item.getTax());
                    }
                } else {
                    // Any other case, such as quantity 0 with no edit quantity, or a qtyChangeable
                    // that is positive while quantity is 0, adds the price alone with no tax.
                    setTotal(total.get() + item.getPrice());
                }
            }
        }
    }

}
