/*
 * Holds one purchase line as JavaFX properties that a UI can bind to, and stores it in the
 * PurchaseLineItem table through DataAccess. Listeners on the quantity, price, item and edit
 * properties send each change back through the matching setter. The setter takes a one-time
 * snapshot into vClone, recomputes lineTotal where it applies, and lets the parent purchase
 * recalculate its total. insert and update write seventeen columns, take a fresh snapshot on
 * success, and restore from the snapshot with rollBack on failure. The code property is a random
 * UUID by default and is the key for update, delete and the serial lookup.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.PurchaseItemSerialDataList;

import java.sql.JDBCType;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Relies on DbEntity for isMustClone, setMustClone, setState, changeObjectState and getDbAccess,
 * which drive the snapshot and dirty-state handling below.
 */
public class PurchaseLineItem extends DbEntity {

    /**
     * Filled only by loadSerials. It is not copied by clone and not written by insert or update.
     */
    ObservableList<PurchaseItemSerial> serials = FXCollections.observableArrayList();

    public ObservableList<PurchaseItemSerial> getSerials() {
        return serials;
    }

    /**
     * The lastPurchase, lineTotalWithTax, currentQty and soldOutMonth properties are plain
     * holders: no setter logic, no snapshot and no database column here.
     */
    private StringProperty lastPurchaseCurrency = new SimpleStringProperty();

    public StringProperty lastPurchaseCurrencyProperty() {
        return lastPurchaseCurrency;
    }

    private StringProperty lastPurchaseDate = new SimpleStringProperty();

    public StringProperty lastPurchaseDateProperty() {
        return lastPurchaseDate;
    }

    private DoubleProperty lastPurchasePrice = new SimpleDoubleProperty(0.0);

    public DoubleProperty lastPurchasePriceProperty() {
        return lastPurchasePrice;
    }

    private DoubleProperty lineTotalWithTax = new SimpleDoubleProperty(0.0);

    public DoubleProperty lineTotalWithTaxProperty() {
        return lineTotalWithTax;
    }

    private IntegerProperty currentQty = new SimpleIntegerProperty(0);

    public IntegerProperty currentQtyProperty() {
        return currentQty;
    }

    private IntegerProperty soldOutMonth = new SimpleIntegerProperty(0);

    public IntegerProperty soldOutMonthProperty() {
        return soldOutMonth;
    }

    /**
     * When set, each setLineTotal call asks this parent to recalculate its total. While it is
     * null, line totals change only locally.
     */
    IPurchase parentPurchase;

    public IPurchase getParentPurchase() {
        return parentPurchase;
    }

    public void setParentPurchase(IPurchase parent) {
        parentPurchase = parent;
    }

    private int sn;

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public boolean approved = false;
    private BooleanProperty isDeleted = new SimpleBooleanProperty(false);
    /**
     * Set to true by clone(), so later setters leave the existing vClone alone. Only rollBack and
     * setIsCloned(false) clear it, which lets the next change take a new snapshot.
     */
    private boolean isCloned;

    public Boolean getIsDeleted() {
        return isDeleted.get();
    }

    /**
     * Same pattern as the other persisted setters. A snapshot is taken only while isCloned is
     * false and DbEntity requires cloning, so vClone keeps the values from before the first edit
     * or from the last successful save. The value is then stored and changeObjectState marks the
     * entity.
     */
    public void setIsDeleted(Boolean isDeleted) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }
        this.isDeleted.set(isDeleted);
        changeObjectState();
    }

    public BooleanProperty isDeletedProperty() {
        return isDeleted;
    }

    /**
     * Initialized when field initializers run, which is after the DbEntity constructor, so it
     * holds the DataAccess passed to the constructor. clone, insert, update and delete all go
     * through it.
     */
    DataAccess dt = this.getDbAccess();
    private IntegerProperty qtyChangeable = new SimpleIntegerProperty(0);

    public IntegerProperty qtyChangeableProperty() {
        return qtyChangeable;
    }

    public int getQtyChangeable() {
        return qtyChangeable.get();
    }

    /**
     * Working quantity kept apart from quantity. It is not persisted or snapshotted, and together
     * with editPrice it drives lineTotal.
     */
    private IntegerProperty editQty = new SimpleIntegerProperty(0) {
        @Override
        public void set(int value) {
            super.set(value);

        }
    };

    public int getEditQty() {

        return editQty.get();

    }

    /**
     * Works from editPrice, not price, and only for a positive quantity. With editPrice 3.0 and
     * qty 5, lineTotal becomes 15.0.
     */
    public void setEditQty(int qty) {
        editQty.set(qty);
        if (qty > 0) {
            setLineTotal(qty * editPriceProperty().get());
        }

    }

    public IntegerProperty editQtyProperty() {
        return editQty;
    }

    private IntegerProperty quantity = new SimpleIntegerProperty() {
        @Override
        public void set(int value) {
            super.set(value);

        }
    };

    public IntegerProperty quantityProperty() {
        return quantity;
    }

    public int getQuantity() {
        return quantity.get();
    }

    /**
     * With price 2.5 and quantity 4, lineTotal becomes 10.0 and the parent is asked to
     * recalculate. A quantity of 0 or less keeps the previous lineTotal but still marks the state
     * as changed.
     */
    public void setQuantity(int quantity) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }
        this.quantity.set(quantity);

        if (quantity > 0) {
            // Uses the persisted price, not editPrice; the edit pair has its own setters.
            setLineTotal(price.get() * quantity);

        }
        changeObjectState();
    }

    private IntegerProperty qtySaved = new SimpleIntegerProperty() {
        @Override
        public void set(int value) {
            super.set(value);

        }
    };

    public IntegerProperty qtySavedProperty() {
        return qtySaved;
    }

    public int getQtySaved() {
        return qtySaved.get();
    }

    public void setQtySaved(int qtySaved) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }
        this.qtySaved.set(qtySaved);

        changeObjectState();
    }

    private IntegerProperty openQty = new SimpleIntegerProperty() {
        @Override
        public void set(int value) {
            super.set(value);

        }
    };

    public IntegerProperty openQuantityProperty() {
        return openQty;
    }

    public int getOpenQty() {
        return openQty.get();
    }

    public void setOpenQty(int openQty) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }
        this.openQty.set(openQty);

        changeObjectState();
    }

    private IntegerProperty returnedQty = new SimpleIntegerProperty(0);

    public Integer getReturnedQty() {
        return returnedQty.get();
    }

    /**
     * The property returned here is returnedQty.
     */
    public IntegerProperty releaseQtyProperty() {
        return returnedQty;
    }

    public void setReturnedQty(Integer returnedQty) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }
        this.returnedQty.set(returnedQty);
        changeObjectState();
    }

    private DoubleProperty editPrice = new SimpleDoubleProperty() {
        @Override
        public void set(double value) {
            super.set(value);

        }
    };

    public double getEditPrice() {
        return editPrice.get();
    }

    /**
     * The check is on the price, not the quantity. With editPrice 3.0 and editQty 0, lineTotal
     * becomes 0.0; a price of 0 or less leaves lineTotal unchanged.
     */
    public void setEditPrice(double price) {
        editPrice.set(price);
        if (price > 0) {
            setLineTotal(price * (editQty.get()));
        }
    }

    public DoubleProperty editPriceProperty() {
        return editPrice;
    }

    private DoubleProperty tax = new SimpleDoubleProperty();

    public DoubleProperty taxProperty() {
        return tax;
    }

    public double getTax() {
        return tax.get();
    }

    /**
     * Stores the value only, with no snapshot and no state change; tax is not among the persisted
     * columns.
     */
    public void setTax(double tax) {
        this.tax.set(tax);
    }

    private DoubleProperty price = new SimpleDoubleProperty();

    public DoubleProperty priceProperty() {
        return price;
    }

    public double getPrice() {
        return price.get();
    }

    /**
     * Unlike setQuantity, this recomputes lineTotal for any value. Price 4.0 with quantity 0 gives
     * lineTotal 0.0, and a price of 0 gives 0.0 as well.
     */
    public void setPrice(double price) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }
        this.price.set(price);

        setLineTotal(price * (quantity.get()));

        changeObjectState();
    }
    private DoubleProperty lineTotal = new SimpleDoubleProperty();

    public double getLineTotal() {
        return lineTotal.get();
    }

    /**
     * The snapshot is taken before the write, so vClone keeps the previous total. recalculateTotal
     * is called only after the new value is stored.
     */
    public void setLineTotal(double lineTotal) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }
        this.lineTotal.set(lineTotal);
        if (parentPurchase != null) {
            parentPurchase.recalculateTotal();
        }

        changeObjectState();
    }

    public DoubleProperty lineTotalProperty() {
        return lineTotal;
    }
    /**
     * The extra arguments give the property this item as its bean and a name; the default is -1.
     */
    private IntegerProperty lineNumber = new SimpleIntegerProperty(this, "lineNumber", -1) {
        @Override
        public void set(int value) {
            super.set(value);

        }
    };

    public int getLineNumber() {
        return lineNumber.get();
    }

    public IntegerProperty lineNumberProperty() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }
        this.lineNumber.set(lineNumber);
        changeObjectState();
    }

    private IntegerProperty baseLineNumber = new SimpleIntegerProperty(this, "baseLineNumber", 0) {
        @Override
        public void set(int value) {
            super.set(value);

        }
    };

    public int getBaseLineNumber() {
        return baseLineNumber.get();
    }

    public IntegerProperty baseLineNumberProperty() {
        return baseLineNumber;
    }

    public void setBaseLineNumber(int baseLineNumber) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }
        this.baseLineNumber.set(baseLineNumber);
        changeObjectState();
    }

    private StringProperty partNumber = new SimpleStringProperty("");

    public StringProperty partNumberProperty() {
        return partNumber;
    }

    public String getPartNumber() {
        return partNumber.get();
    }

    /**
     * partNumber is not among the columns written by insert or update, and clone does not copy it.
     */
    public void setPartNumber(String partNumber) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }

        changeObjectState();
        this.partNumber.set(partNumber);
    }

    private StringProperty parentCode = new SimpleStringProperty("");

    public StringProperty parentCodeProperty() {
        return parentCode;
    }

    public String getParentCode() {
        return parentCode.get();
    }

    public void setParentCode(String parentCode) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }

        changeObjectState();
        this.parentCode.set(parentCode);
    }

    private StringProperty taxCode = new SimpleStringProperty("");

    public StringProperty taxCodeProperty() {
        return taxCode;
    }

    public String getTaxCode() {
        return taxCode.get();
    }

    public void setTaxCode(String taxCode) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }

        changeObjectState();
        this.taxCode.set(taxCode);
    }

    private StringProperty storeCode = new SimpleStringProperty("Isolo");

    public String getStoreCode() {
        return storeCode.get();
    }

    public StringProperty storeCodeProperty() {
        return storeCode;
    }

    public void setStoreCode(String storeCode) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }
        this.storeCode.set(storeCode);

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
            vClone = this.clone();
        }
        this.costCenter.set(costCenter);

        changeObjectState();
    }

    private StringProperty currency = new SimpleStringProperty("");

    public String getCurrency() {
        return currency.get();
    }

    public void setCurrency(String currency) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }
        this.currency.set(currency);
        changeObjectState();
    }

    public StringProperty currencyProperty() {
        return currency;
    }

    /**
     * Each new instance gets its own random UUID string; the full constructor replaces it with the
     * loaded value.
     */
    private StringProperty code = new SimpleStringProperty(UUID.randomUUID().toString());

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return code.get();
    }

    /**
     * update finds the row by the code held in vClone. After a code change, the next update
     * rewrites the key of the row that had the old code.
     */
    public void setCode(String code) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }

        changeObjectState();
        this.code.set(code);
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
            vClone = this.clone();
        }

        changeObjectState();
        this.itemCode.set(itemCode);
    }

    private StringProperty itemName = new SimpleStringProperty("");
    public PurchaseLineItem vClone;

    public String getItemName() {
        return itemName.get();
    }

    public StringProperty itemNameProperty() {
        return itemName;
    }

    public void setItemName(String itemName) {
        if (!isCloned && isMustClone()) {
            vClone = this.clone();
        }

        this.itemName.set(itemName);

        changeObjectState();
    }

    /**
     * Registers the listeners but does not set the state or mustClone itself.
     */
    public PurchaseLineItem(DataAccess dbAccess) {
        super(dbAccess);
        initializeListener();
    }

    /**
     * Selects the serial rows whose ParentCode equals this line's code. The list is not cleared
     * first, so each call appends what it reads.
     */
    public void loadSerials() {
        PurchaseItemSerialDataList serialDataList = new PurchaseItemSerialDataList(this.getDbAccess());
        serialDataList.selectAll("Select * From PurchaseItemSerial  where ParentCode=?", new ParameterValue[]{new ParameterValue("ParentCode", JDBCType.VARCHAR, code.get())});
        serials.addAll(serialDataList.getOriginalList());
    }

    // Snapshot of the current values, used by rollBack after a failed save.
    @Override
    public PurchaseLineItem clone() {
        // The copy gets its own listeners from this constructor, so each set below runs the copy's
        // setters. Its parentPurchase is null, so its totals never reach a parent.
        PurchaseLineItem chase = new PurchaseLineItem(dt);
        // Stops the copy's listener-driven setters from taking snapshots of their own.
        chase.setMustClone(false);
        // Copies the same seventeen fields that insert and update write; the edit values, tax and
        // serials are not copied.
        chase.qtySaved.set(qtySaved.get());

        chase.quantity.set(quantity.get());
        chase.price.set(price.get());
        chase.itemCode.set(itemCode.get());
        chase.itemName.set(itemName.get());
        chase.openQty.set(openQty.get());
        chase.taxCode.set(taxCode.get());
        chase.lineNumber.set(lineNumber.get());
        chase.baseLineNumber.set(baseLineNumber.get());
        chase.parentCode.set(parentCode.get());
        chase.costCenter.set(costCenter.get());
        chase.storeCode.set(storeCode.get());
        chase.currency.set(currency.get());
        // Copied after price and quantity, because their listeners recompute the copy's lineTotal
        // along the way; this set restores the original value.
        chase.lineTotal.set(lineTotal.get());
        chase.code.set(code.get());
        chase.returnedQty.set(returnedQty.get());
        chase.isDeleted.set(isDeleted.get());
        // Marks this instance, not the copy, so its setters stop replacing the snapshot.
        isCloned = true;
        return chase;
    }

    /**
     * Requires vClone to have been set by an earlier clone. isCloned is still true while the
     * values are copied back, so the listener-driven setters take no new snapshot.
     */
    public void rollBack() {
        // The quantity and price listeners fire here and recompute lineTotal from intermediate
        // values.
        quantity.set(vClone.quantity.get());
        qtySaved.set(vClone.qtySaved.get());

        price.set(vClone.price.get());
        itemCode.set(vClone.itemCode.get());
        itemName.set(vClone.itemName.get());
        openQty.set(vClone.openQty.get());
        taxCode.set(vClone.taxCode.get());
        lineNumber.set(vClone.lineNumber.get());
        baseLineNumber.set(vClone.baseLineNumber.get());
        parentCode.set(vClone.parentCode.get());
        costCenter.set(vClone.costCenter.get());
        storeCode.set(vClone.storeCode.get());
        currency.set(vClone.currency.get());
        // Copied after quantity and price so the saved total wins over the recomputed one.
        lineTotal.set(vClone.lineTotal.get());
        code.set(vClone.code.get());
        returnedQty.set(vClone.returnedQty.get());

        isDeleted.set(vClone.isDeleted.get());
        // Clearing isCloned lets the next edit take a fresh snapshot.
        setIsCloned(false);

    }

    /**
     * No listeners are registered, so property writes on this instance skip all setter logic.
     */
    public PurchaseLineItem() {
    }

    public PurchaseLineItem(Integer quantity, Double price, String itemCode, String itemName, Integer openQty, String taxCode, Integer lineNumber, Integer baseLineNumber, String parentCode, String costCenter, String storeCode, String currency, Double lineTotal, String code, Integer returnedQty, Integer qtySaved, Boolean isDeleted, DataAccess de) {
        super(de);
        // Values are set before initializeListener, so loading runs no setters, takes no snapshot
        // and leaves lineTotal as given.
        this.quantity.set(quantity);

        this.qtySaved.set(qtySaved);

        this.price.set(price);
        this.itemCode.set(itemCode);
        this.itemName.set(itemName);
        this.openQty.set(openQty);
        this.taxCode.set(taxCode);
        this.lineNumber.set(lineNumber);
        this.baseLineNumber.set(baseLineNumber);
        this.parentCode.set(parentCode);
        this.costCenter.set(costCenter);
        this.storeCode.set(storeCode);
        this.currency.set(currency);
        this.lineTotal.set(lineTotal);
        this.code.set(code);
        this.returnedQty.set(returnedQty);

        this.isDeleted.set(isDeleted);
        // A freshly loaded row starts Unchanged, and its first edit will snapshot the loaded
        // values.
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }

    /**
     * On success the current values become the new snapshot. On failure the values in vClone are
     * restored and the exception is rethrown.
     */
    @Override
    public void insert() throws Exception {

        try {
            String query = "INSERT INTO PurchaseLineItem ( quantity,price,itemCode,itemName,openQty,taxCode,lineNumber,baseLineNumber,parentCode,costCenter,storeCode, currency,lineTotal,code,returnedQty,qtySaved,isDeleted) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            dt.performDbOperation(query, new ParameterValue[]{new ParameterValue("quantity", JDBCType.INTEGER, quantity.get()), new ParameterValue("price", JDBCType.DOUBLE, price.get()), new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()), new ParameterValue("itemName", JDBCType.VARCHAR, itemName.get()), new ParameterValue("openQty", JDBCType.INTEGER, openQty.get()), new ParameterValue("taxCode", JDBCType.VARCHAR, taxCode.get()), new ParameterValue("lineNumber", JDBCType.INTEGER, lineNumber.get()), new ParameterValue("baseLineNumber", JDBCType.INTEGER, baseLineNumber.get()), new ParameterValue("parentCode", JDBCType.VARCHAR, parentCode.get()), new ParameterValue("costCenter", JDBCType.VARCHAR, costCenter.get()), new ParameterValue("storeCode", JDBCType.VARCHAR, storeCode.get()), new ParameterValue("currency", JDBCType.VARCHAR, currency.get()), new ParameterValue("lineTotal", JDBCType.DOUBLE, lineTotal.get()), new ParameterValue("code", JDBCType.VARCHAR, code.get()), new ParameterValue("returnedQty", JDBCType.INTEGER, returnedQty.get()), new ParameterValue("qtySaved", JDBCType.INTEGER, qtySaved.get()), new ParameterValue("isDeleted", JDBCType.CHAR, isDeleted.get())});
            // clone() also sets isCloned, so edits after the save keep this saved state as their
            // rollback point.
            vClone = this.clone();
        } catch (Exception ex) {
            // Restores from the snapshot taken before the edits; if none was taken, vClone is null
            // here.
            rollBack();
            setIsCloned(false);
            throw ex;

        }
    }

    /**
     * Writes all seventeen columns to the row whose code matches vClone's code, then takes a fresh
     * snapshot.
     */
    @Override
    public void update() throws ConsequentialConcurrencyException, Exception {
        try {
            String query = "UPDATE PurchaseLineItem set quantity=?,price=?,itemCode=?,itemName=?,openQty=?,taxCode=?,lineNumber=?,baseLineNumber=?,parentCode=?,costCenter=?,storeCode=?,currency=?,lineTotal=?,code=?,returnedQty=?,qtySaved=?,isDeleted=? where code=?";
            // The final parameter is the code saved in the snapshot, so the row is still found
            // after a change to code.
            dt.performDbOperation(query, new ParameterValue[]{new ParameterValue("quantity", JDBCType.INTEGER, quantity.get()), new ParameterValue("price", JDBCType.DOUBLE, price.get()), new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()), new ParameterValue("itemName", JDBCType.VARCHAR, itemName.get()), new ParameterValue("openQty", JDBCType.INTEGER, openQty.get()), new ParameterValue("taxCode", JDBCType.VARCHAR, taxCode.get()), new ParameterValue("lineNumber", JDBCType.INTEGER, lineNumber.get()), new ParameterValue("baseLineNumber", JDBCType.INTEGER, baseLineNumber.get()), new ParameterValue("parentCode", JDBCType.VARCHAR, parentCode.get()), new ParameterValue("costCenter", JDBCType.VARCHAR, costCenter.get()), new ParameterValue("storeCode", JDBCType.VARCHAR, storeCode.get()), new ParameterValue("currency", JDBCType.VARCHAR, currency.get()), new ParameterValue("lineTotal", JDBCType.DOUBLE, lineTotal.get()), new ParameterValue("code", JDBCType.VARCHAR, code.get()), new ParameterValue("returnedQty", JDBCType.INTEGER, returnedQty.get()), new ParameterValue("qtySaved", JDBCType.INTEGER, qtySaved.get()), new ParameterValue("isDeleted", JDBCType.CHAR, isDeleted.get()), new ParameterValue("cloneCode", JDBCType.VARCHAR, vClone.code.get())});

            vClone = this.clone();;
        } catch (Exception ex) {
            rollBack();
            setIsCloned(false);
            // A concurrency failure is replaced by a new BaseConcurrencyException with a reload
            // message. Other exceptions are rethrown as they are, both after rollBack.
            if (ex instanceof BaseConcurrencyException) {
                throw new BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
            }

            throw ex;
        }
    }

    /**
     * Deletes by the current code. It takes no snapshot and does no rollback, so a failure reaches
     * the caller unchanged.
     */
    @Override
    public void delete() throws Exception {

        String query = "Delete FROM PurchaseLineItem where code=?";

        dt.performDbOperation(query, new ParameterValue[]{new ParameterValue("code", JDBCType.VARCHAR, this.code.get())});

    }

    /**
     * Two items are equal when their code strings match. null gives false, and the argument must
     * be a PurchaseLineItem.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        return code.get().equals(((PurchaseLineItem) o).getCode()) ? true : false;
    }

    @Override
    public void beforeInsert() {
    }

    /**
     * Only insert marks the entity Unchanged afterwards; afterUpdate leaves the state as it is.
     */
    @Override
    public void afterInsert() {
        setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate() {
    }

    @Override
    public void afterUpdate() {
    }

    /**
     * Names the table and the searchable columns quantity, price, itemCode and itemName.
     */
    @Override
    public Searchable getSearchable() {
        Searchable sb = new Searchable();
        sb.setTableName("PurchaseLineItem");
        String[] parameter = {"quantity", "price", "itemCode", "itemName", null, null};
        sb.setParameters(parameter);
        return sb;

    }

    /**
     * Setting false makes the next setter take a new snapshot.
     */
    public void setIsCloned(boolean isCloned) {
        this.isCloned = isCloned;
    }

    /**
     * Each listener hands the new value to its setter. The setter sets the same value again, and
     * JavaFX fires a change only when the value differs, so this does not loop. Calling this twice
     * would register each listener twice.
     */
    @Override
    public void initializeListener() {
        {
            quantity.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    setQuantity(newValue.intValue());

                }
            });
            editQty.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    setEditQty(newValue.intValue());

                }
            });
            openQty.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    setOpenQty(newValue.intValue());
                }
            });
            itemCode.addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    setItemCode(newValue);
                }
            });
            itemName.addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    setItemName(newValue);
                }
            });

            // Through setPrice, a bound price change recomputes lineTotal for any quantity,
            // including 0.
            this.price.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    setPrice(newValue.doubleValue());
                }
            });
            editPrice.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    setEditPrice(newValue.doubleValue());
                }
            });
        }

    }

}
