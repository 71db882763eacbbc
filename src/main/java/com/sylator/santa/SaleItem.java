/*
 * Models one line of a sale: item identity, prices, the sold, consignment, display and returned
 * quantities, and line status, held in JavaFX properties so screens can bind to them, and read and
 * written in the SaleItem table through parameterized SQL on a DataAccess. Most setters take a
 * snapshot (vclone) through clone() before the first change; update() finds the stored row by the
 * snapshot's invoice number and item code, and rollBack() restores from it. The parent sale, stock
 * item, unit and serials are loaded by query on first access. initializeListener() ties quantity,
 * price and prorate changes back into the parent Sale, clearing its payment, discount and prorate
 * flags and incrementing its tracker.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.SaleItemSerialDataList;
import com.sylator.santa.list.SaleList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.list.UnitDataList;

import java.beans.PropertyChangeListener;
import java.sql.Date;
import java.sql.JDBCType;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SaleItem extends DbEntity {

    /**
     * Snapshot of the values before the pending change. update() uses its invoice number and item
     * code as the WHERE key, rollBack() copies values back from it, and insert() and update()
     * replace it after they succeed.
     */
    public SaleItem vclone;
    /**
     * Field initializers run after the superclass constructor returns, so this takes whatever
     * getDbAccess() reports at that point. It is declared before serials so the serial list below
     * is built with it.
     */
    DataAccess dt = getDbAccess();
    /**
     * Joins every serial with a trailing newline for a tooltip; serials A and B give "A\nB\n", and
     * an empty list gives "".
     */
    public String serialToolTipProperty() {
        String rslt = "";

        if (serials.getOriginalList().size() > 0) {
            for (SaleItemSerial l : serials.getOriginalList()) {
                rslt += l.getSerial() + "\n";
            }
        }

        return rslt;
    }

    /**
     * Builds "(A, B)" from serials A and B: each serial is followed by ", ", and the last two
     * characters are then cut and ")" added. Only a non-empty list starts the text with "(", so an
     * empty list leaves the text empty and skips the cut.
     */
    public String getSerialString() {
        String rslt = (serials.getOriginalList().size() > 0) ? "(" : "";

        for (SaleItemSerial saleItemSerial : serials.getOriginalList()) {
            rslt += saleItemSerial.getSerial() + ", ";
        }
        rslt = (rslt.length() > 0) ? rslt.substring(0, rslt.length() - 2) + ")" : rslt;

        return rslt;
    }

    /**
     * Filled only by loadSerials(), which runs its query only while this list is empty.
     */
    private SaleItemSerialDataList serials = new SaleItemSerialDataList(dt);

    public SaleItemSerialDataList getSerials() {
        return serials;
    }
    /**
     * Display-only store name; its setter takes no snapshot and does not call changeObjectState().
     */
    private StringProperty storeName = new SimpleStringProperty();
    public String channel;
    public String costCentre;

    public StringProperty storeNameProperty() {
        return storeName;
    }

    public String getStoreName() {
        return storeName.get();
    }

    public void setStoreName(String storeName) {
        this.storeName.set(storeName);
    }

    public IntegerProperty availableQty = new SimpleIntegerProperty();
    /**
     * Cached total, recomputed by setTotalQty() and on every getTotalQty() call.
     */
    public int totalQty;

    /**
     * Sums sold, consignment and display quantities without subtracting returns. Only the sold
     * quantity is cast to int before the sum; quantity 2.7, cnsQty 1.5 and dspQty 0 give 2 + 1.5 +
     * 0 = 3.5, stored as 3.
     */
    public void setTotalQty() {
        this.totalQty = (int) ((int) quantityProperty().get()+ cnsQtyProperty().get() + dspQtyProperty().get());
    }

    /**
     * Same sum as setTotalQty() minus returnQty; quantity 5, cnsQty 2, dspQty 1 and returnQty 3
     * give 5, which overwrites the cached totalQty.
     */
    public int getTotalQty() {
        this.totalQty = (int) ((int) quantityProperty().get() + cnsQtyProperty().get() + dspQtyProperty().get() - returnQty.get());
        return totalQty;
    }
    private DoubleProperty costPrice = new SimpleDoubleProperty();

    public double getCostPrice() {
        return costPrice.get();
    }

    public void setCostPrice(double costPrice) {
        // Snapshot guard shared by the setters: clone() sets iscloned, so only the first change
        // after a reset records the old values. rollBack() and a failed insert or update clear
        // iscloned to allow the next snapshot.
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.costPrice.set(costPrice);
        changeObjectState();
    }

    public DoubleProperty costPriceProperty() {
        return costPrice;
    }
    /**
     * Starts as an empty string rather than null, so a line made without a status binds "" on
     * insert.
     */
    private StringProperty lineStatus = new SimpleStringProperty("");

    public StringProperty lineStatusProperty() {
        return lineStatus;
    }

    public String getLineStatus() {
        return lineStatus.get();
    }

    public void setLineStatus(String lineStatus) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        // Here changeObjectState() runs before the new value is stored, the reverse of
        // setCostPrice().
        changeObjectState();
        this.lineStatus.set(lineStatus);
    }
    /**
     * Each new line gets a random UUID code. Loading constructors overwrite it with the stored
     * code, and duplicate() assigns a fresh one. loadSerials() matches serials by this code.
     */
    private StringProperty code = new SimpleStringProperty(UUID.randomUUID().toString());
    public double duplicateSellinPrice;

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return code.get();
    }

    public void setCode(String code) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        changeObjectState();
        this.code.set(code);
    }
    public StockItem parentStockItem;

    /**
     * Looks up the stock item on first access by the current item code. If no row matches, the
     * field stays null and every later call runs the query again.
     */
    public StockItem getParentStockItem() {
        if (this.parentStockItem == null) {
            loadParentStockItem();
        }
        return parentStockItem;
    }

    /**
     * Copies the item code and name from the stock item, or "" for both when it is null. Both go
     * through their setters, which also snapshot and call changeObjectState().
     */
    public void setParentStockItem(StockItem parentStockItem) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.parentStockItem = parentStockItem;
        this.setItemCode(parentStockItem == null ? "" : parentStockItem.getItemCode());
        this.setItemName(parentStockItem == null ? "" : parentStockItem.getName());
        changeObjectState();
    }

    /**
     * Takes the first StockItem row with this item code. Its name is written back through
     * setItemName(), so a lazy load can itself mark the line as changed.
     */
    private void loadParentStockItem() {
        StockItemList stockItemList = new StockItemList(dt);
        String query = "Select * From StockItem Where ItemCode=?";
        stockItemList.selectAll(query, new ParameterValue[]{new ParameterValue("ItemCode", JDBCType.VARCHAR, this.itemCode.get())});
        if (stockItemList.getOriginalList().size() > 0) {
            this.parentStockItem = stockItemList.getOriginalList().get(0);
            this.setItemName(stockItemList.getOriginalList().get(0).getName());
        }
    }

    public double getduplicateSellinPrice() {
        return duplicateSellinPrice;
    }
    private BooleanProperty isManual = new SimpleBooleanProperty();

    public Boolean getIsManual() {
        return isManual.get();
    }

    /**
     * When manual mode is turned off and the stock item's price or quantity differs from this
     * line's, both are reset from the stock item, directly on the properties. For example, a stock
     * price of 10 against a line price of 12 puts 10 and the stock quantity back. The property
     * listeners still fire for these changes.
     */
    public void setIsManual(Boolean isManual) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.isManual.set(isManual);

        if (this.getParentStockItem() != null) {
            if (!isManual) {
                if ((this.getParentStockItem().getSellingPrice() != this.getSellingPrice()) || (this.getParentStockItem().getQuantity() != this.getQuantity())) {
                    sellingPrice.set(this.getParentStockItem().getSellingPrice());
                    quantity.set(this.getParentStockItem().getQuantity());
                }

            }
        }
        // Reads the parentSale field directly, so the parent sale must already be set. The sale is
        // only ever switched to manual here, never back.
        if (this.parentSale.getSaleItemsList().stream().filter(f -> f.getIsManual()).count() > 0) {
            this.parentSale.setIsManual(true);
        }
    }

    public BooleanProperty isManualProperty() {
        return isManual;
    }

    public void setduplicateSellinPrice(double sellingPrice) {
        this.duplicateSellinPrice = sellingPrice;
    }
    /**
     * setQuantity() clears this when the quantity becomes 0; only setHasQty() sets it back to
     * true.
     */
    private BooleanProperty hasQty = new SimpleBooleanProperty();

    public boolean getHasQty() {
        return hasQty.get();
    }

    public void setHasQty(boolean hasQty) {
        this.hasQty.set(hasQty);
    }

    public BooleanProperty hasQtyProperty() {
        return hasQty;
    }
    private DoubleProperty sellingPrice = new SimpleDoubleProperty();
    /**
     * beforeInsert() may replace this with the code of the consignment or display warehouse.
     */
    private StringProperty storeCode = new SimpleStringProperty();

    public String getStoreCode() {
        return storeCode.get();
    }

    public StringProperty storeCodeProperty() {
        return storeCode;
    }

    public void setStoreCode(String storeCode) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.storeCode.set(storeCode);
        changeObjectState();
    }

    public double getSellingPrice() {
        return sellingPrice.get();
    }

    public void setSellingPrice(double sellingPrice) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.sellingPrice.set(sellingPrice);
        changeObjectState();
    }

    public DoubleProperty sellingPriceProperty() {
        return sellingPrice;
    }
    /**
     * Its setter takes no snapshot and does not call changeObjectState(); duplicate() seeds it
     * with the selling price.
     */
    private DoubleProperty variablePrice = new SimpleDoubleProperty();

    public double getVariablePrice() {
        return variablePrice.get();
    }

    public void setVariablePrice(double variablePrice) {
        this.variablePrice.set(variablePrice);
    }

    public DoubleProperty variablePriceProperty() {
        return variablePrice;
    }
    private DoubleProperty priceB2B = new SimpleDoubleProperty();

    public double getPriceB2B() {
        return priceB2B.get();
    }

    public void setPriceB2B(double priceB2B) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.priceB2B.set(priceB2B);
        changeObjectState();
    }

    public DoubleProperty priceB2BProperty() {
        return priceB2B;
    }
    private FloatProperty quantity = new SimpleFloatProperty();

    public float getQuantity() {
        return quantity.get();
    }

    /**
     * A zero quantity clears hasQty; a nonzero quantity leaves hasQty as it was.
     */
    public void setQuantity(float quantity) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.quantity.set(quantity);
        if (quantity == 0)
            hasQty.set(false);
        changeObjectState();
    }

    public FloatProperty quantityProperty() {
        return quantity;
    }
    private FloatProperty dspQty = new SimpleFloatProperty(0);

    /**
     * Truncates the float to int for callers, so 1.9 reads as 1 while the property keeps 1.9.
     */
    public int getDspQty() {
        return (int) dspQty.get();
    }

    public void setDspQty(float dspQty) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.dspQty.set(dspQty);

        changeObjectState();
    }

    public FloatProperty dspQtyProperty() {
        return dspQty;
    }
    private FloatProperty cnsQty = new SimpleFloatProperty(0);

    public int getCnsQty() {
        return (int) cnsQty.get();
    }

    public void setCnsQty(float cnsQty) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.cnsQty.set(cnsQty);

        changeObjectState();
    }

    public FloatProperty cnsQtyProperty() {
        return cnsQty;
    }
    private StringProperty quantityBought = new SimpleStringProperty();

    public String getQuantityBought() {
        return quantityBought.get();
    }

    /**
     * Recomputes the text on every call, so a binding gets the value as of when the property was
     * fetched.
     */
    public StringProperty quantityBoughtProperty() {
        setQuantityBought();
        return quantityBought;
    }

    /**
     * Expresses the quantity in whole parent units plus leftover pieces. getParentUnit() loads the
     * unit by saleUnit name. With quantity 14 and a unit "Box" of 12, 14/12 prints as "1.1666666",
     * and splitting on "." keeps "1". The remainder is 2.0, giving "1 Box 2.0 and pieces".
     * Quantity 24 gives "2 Box " with no remainder text.
     */
    public void setQuantityBought() {
        String whole = String.valueOf(this.getQuantity() / this.getParentUnit().getQuantity());
        String[] temparr = whole.split("\\.");
        float mod = this.getQuantity() % this.getParentUnit().getQuantity();
        quantityBought.set(temparr[0] + " " + this.getParentUnit().getName() + " " + ((mod > 0) ? String.valueOf(mod) + " and pieces" : ""));
    }
    private StringProperty totalQuantityBought = new SimpleStringProperty();

    public String getTotalQuantityBought() {
        return totalQuantityBought.get();
    }

    public StringProperty totalQuantityBoughtProperty() {
        setTotalQuantityBought();
        return totalQuantityBought;
    }

    /**
     * Same as setQuantityBought() but adds returnQty back, so it shows the amount before returns;
     * quantity 10, returnQty 4 and a unit of 12 give 14, shown as "1 Box 2.0 and pieces".
     */
    public void setTotalQuantityBought() {
        String whole = String.valueOf((this.getQuantity() + this.getReturnQty()) / this.getParentUnit().getQuantity());
        String[] temparr = whole.split("\\.");
        float mod = (this.getQuantity() + getReturnQty()) % this.getParentUnit().getQuantity();
        totalQuantityBought.set(temparr[0] + " " + this.getParentUnit().getName() + " " + ((mod > 0) ? String.valueOf(mod) + " and pieces" : ""));
    }

    private StringProperty displayQuantity = new SimpleStringProperty();

    public String getDisplayQuantity() {
        return displayQuantity.get();
    }

    /**
     * Reads the parentStockItem field without loading it, so the stock item must already be set.
     * It uses the stock item's quantity, not this line's, and puts no space between the unit name
     * and the remainder, giving "1 Box2.0 and pieces".
     */
    public void setDisplayQuantity() {
        String whole = String.valueOf(parentStockItem.getQuantity() / parentStockItem.getParentUnit().getQuantity());
        String[] temparr = whole.split("\\.");
        float mod = parentStockItem.getQuantity() % parentStockItem.getParentUnit().getQuantity();

        displayQuantity.set(temparr[0] + " " + this.parentStockItem.getParentUnit().getName() + ((mod > 0) ? String.valueOf(mod) + " and pieces" : ""));
    }

    public Unit loadedUnit = new Unit();

    /**
     * Like setDisplayQuantity(), but loads the stock item if needed and puts a space before the
     * remainder text.
     */
    public void setDisplayQuantityInternal() {

        String whole = String.valueOf(this.getParentStockItem().getQuantity() / this.getParentStockItem().getParentUnit().getQuantity());
        String[] temparr = whole.split("\\.");
        float mod = this.getParentStockItem().getQuantity() % this.getParentStockItem().getParentUnit().getQuantity();
        displayQuantity.set(temparr[0] + " " + this.getParentStockItem().getParentUnit().getName() + " " + ((mod > 0) ? String.valueOf(mod) + " and pieces" : ""));

    }

    /**
     * Recomputes from the stock item on every call.
     */
    public StringProperty displayQuantityProperty() {
        setDisplayQuantityInternal();
        return displayQuantity;
    }
    private BooleanProperty isProrate = new SimpleBooleanProperty(this, "isProrate", false);

    public boolean getIsProrate() {
        return isProrate.get();
    }

    public void setIsProrate(boolean isProrate) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.isProrate.set(isProrate);
        changeObjectState();
    }

    public BooleanProperty isProrateProperty() {
        return isProrate;
    }
    private FloatProperty returnQty = new SimpleFloatProperty();

    public float getReturnQty() {
        return returnQty.get();
    }

    public void setReturnQty(float returnQty) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.returnQty.set(returnQty);
        changeObjectState();
    }

    public FloatProperty returnQtyProperty() {
        return returnQty;
    }
    // Falls back to 0 when more is requested than was sold.
    private FloatProperty qtyToreturnQty = new SimpleFloatProperty(this, "qtyToreturnQty", 0) {
        // The bound is inclusive and is checked against the sold quantity at the moment of the
        // set. With quantity 5, setting 5 keeps 5, while 7 stores 0. A later drop in quantity does
        // not re-check a stored value.
        @Override
        public void set(float value) {
            if (quantity.get() >= value) {
                super.set(value);
            } else {
                super.set(0);
            }
        }
    };
    /**
     * Set to returnQty each time setReturnDisplayQuantity() runs.
     */
    private float AccumulateReturnQty;

    public float getQtyToreturnQty() {
        return qtyToreturnQty.get();
    }

    public void setQtyToreturnQty(float qtyToreturnQty) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.qtyToreturnQty.set(qtyToreturnQty);
        changeObjectState();
    }

    public FloatProperty qtyToreturnQtyProperty() {
        return qtyToreturnQty;
    }

    public float getAccumulateReturnQty() {
        return AccumulateReturnQty;
    }

    public void setAccumulateReturnQty(float AccumulateReturnQty) {
        this.AccumulateReturnQty = AccumulateReturnQty;
    }
    private StringProperty returnDisplayQuantity = new SimpleStringProperty();

    public String getReturnDisplayQuantity() {
        return returnDisplayQuantity.get();
    }

    /**
     * The first getParentUnit() call loads the unit, which the later lines read through the
     * parentUnit field directly, so that call must stay first. With returnQty 5 and a unit "Box"
     * of 12, 5/12 keeps "0" and the remainder 5.0 gives "0 Box5.0 and pieces".
     */
    public void setReturnDisplayQuantity() {
        String whole = String.valueOf(returnQty.get() / this.getParentUnit().getQuantity());
        this.AccumulateReturnQty = returnQty.get();
        String[] temparr = whole.split("\\.");
        float mod = returnQty.get() % parentUnit.getQuantity();
        returnDisplayQuantity.set(temparr[0] + " " + parentUnit.getName() + ((mod > 0) ? String.valueOf(mod) + " and pieces" : ""));
    }

    /**
     * Each call recomputes the text and also overwrites AccumulateReturnQty.
     */
    public StringProperty returnDisplayQuantityProperty() {
        setReturnDisplayQuantity();
        return returnDisplayQuantity;
    }
    private StringProperty itemName = new SimpleStringProperty();

    public StringProperty itemNameProperty() {
        return itemName;
    }

    public String getItemName() {
        return itemName.get();
    }

    public void setItemName(String name) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.itemName.set(name);
        changeObjectState();
    }

    private StringProperty itemCode = new SimpleStringProperty();

    public StringProperty itemCodeProperty() {
        return itemCode;

    }

    public String getItemCode() {
        return itemCode.get();

    }

    public void setItemCode(String itemCode) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.itemCode.set(itemCode);
        changeObjectState();

    }

    /**
     * Loads the sale by saleInvoiceNumber on first access; it stays null if no row matches.
     */
    public Sale getParentSale() {
        if (this.parentSale == null) {
            loadParentSale();
        }
        return parentSale;
    }
    private Sale parentSale;

    /**
     * Keeps saleInvoiceNumber in step with the sale, so later inserts, updates and deletes use the
     * sale's number; a null sale clears it.
     */
    public void setParentSale(Sale newParentSale) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        parentSale = newParentSale;
        this.saleInvoiceNumber = newParentSale == null ? null : parentSale.getInvoiceNumber();
        changeObjectState();
    }
    /**
     * Together with the item code, this is the key update() and delete() use for the row; it is a
     * boxed Integer and can be null.
     */
    private Integer saleInvoiceNumber;

    /**
     * Takes the first Sale row with the invoice number; a null number is bound as is.
     */
    private void loadParentSale() {
        SaleList saleList = new SaleList(dt);
        String query = "Select * From Sale Where invoiceNumber=?";
        saleList.selectAll(query, new ParameterValue[]{new ParameterValue("saleInvoiceNumber", JDBCType.INTEGER, this.saleInvoiceNumber)});
        if (saleList.getOriginalList().size() > 0) {
            this.parentSale = saleList.getOriginalList().get(0);
        }
    }

    /**
     * Runs only while the serial list is empty, so calling it again does not add duplicates. Rows
     * are matched on both this line's code and item code, and appended to the list's original
     * list.
     */
    public void loadSerials() {
        if (serials.getOriginalList().size() == 0) {
            SaleItemSerialDataList serialList = new SaleItemSerialDataList(dt);
            String query = "Select * From SALEITEMSERIAL Where SALEITEMCODE=? and ITEMCODE=?";
            serialList.selectAll(query, new ParameterValue[]{new ParameterValue("SALEITEMCODE", JDBCType.VARCHAR, this.code.get()),
                new ParameterValue("ITEMCODE", JDBCType.VARCHAR, this.itemCode.get())});
            serials.getOriginalList().addAll(serialList.getOriginalList());
        }
    }

    /**
     * Unit name used to look up the Unit row by name; insert() and update() write "Pieces" when
     * this is null.
     */
    private String saleUnit = "Pieces";

    /**
     * Dereferences the parentSale field, so the parent sale must be set before this call. A null
     * unit stores "" as the unit name. It clears the sale's manualEnt flag and increments its
     * tracker.
     */
    public void setParentUnit(Unit un) {
        if (!iscloned && isMustClone()) {
            vclone = this.clone();
        }
        this.parentUnit = un;
        this.saleUnit = un == null ? "" : un.getName();
        this.parentSale.manualEnt = false;
        this.parentSale.tracker.set(this.parentSale.tracker.get() + 1);
        changeObjectState();

    }

    /**
     * Prefers the entity's current DataAccess and falls back to dt only when that is null; the
     * first Unit row with the name wins.
     */
    public void loadParentUnit() {
        UnitDataList saleUnitList = new UnitDataList(getDbAccess() == null ? dt : getDbAccess());
        String query = "Select * From Unit Where name=?";

        saleUnitList.selectAll(query, new ParameterValue[]{new ParameterValue("name", JDBCType.VARCHAR, this.saleUnit)});

        if (saleUnitList.getOriginalList().size() > 0) {
            this.parentUnit = saleUnitList.getOriginalList().get(0);
        }
    }
    private Unit parentUnit;

    /**
     * Returns null when no unit matches saleUnit, and the quantity text builders then fail on the
     * null.
     */
    public Unit getParentUnit() {
        if (this.parentUnit == null) {
            loadParentUnit();
        }
        return parentUnit;
    }

    /**
     * Copies the persisted values into a bare SaleItem made with the no-arg constructor, with no
     * listeners and no DataAccess. mustClone is off while copying and ends up true. iscloned is
     * set, which stops setters from taking further snapshots until it is cleared.
     */
    @Override
    public SaleItem clone() {
        SaleItem chase = new SaleItem();
        setMustClone(false);
        chase.lineStatus.set(this.lineStatus.get());
        chase.quantity.set(this.quantity.get());
        chase.cnsQty.set(this.cnsQty.get());
        chase.dspQty.set(this.dspQty.get());
        chase.code.set(this.code.get());
        chase.costPrice.set(this.costPrice.get());
        chase.isManual.set(this.isManual.get());
        chase.itemName.set(this.itemName.get());
        chase.storeCode.set(this.storeCode.get());
        chase.returnQty.set(this.returnQty.get());
        chase.sellingPrice.set(this.sellingPrice.get());
        chase.isProrate.set(this.isProrate.get());
        chase.itemCode.set(this.itemCode.get());
        chase.saleUnit = this.saleUnit;
        chase.variablePrice = this.variablePrice;
        chase.saleInvoiceNumber = this.saleInvoiceNumber;
        chase.priceB2B = this.priceB2B;
        setMustClone(true);
        this.iscloned = true;
        return chase;
    }

    /**
     * Makes a new line for the same item with a single unit in one bucket. It gives quantity 1 if
     * the original sold any; otherwise consignment 1 if cnsQty is above 0; otherwise display 1 if
     * dspQty is above 0. For example, quantity 0, cnsQty 3 and dspQty 2 give 0, 1 and 0.
     */
    public SaleItem duplicate() {

        SaleItem chase = new SaleItem(dt);
        chase.quantity.set(this.quantity.get() > 0 ? 1 : 0);
        chase.cnsQty.set(chase.quantity.get() > 0 ? 0 : this.cnsQty.get() > 0 ? 1 : this.cnsQty.get());
        chase.dspQty.set(chase.quantity.get() > 0 ? 0 : this.cnsQty.get() > 0 ? 0 : this.dspQty.get() > 0 ? 1 : 0.0f);
        chase.code.set(UUID.randomUUID().toString());
        chase.itemName.set(this.itemName.get());
        chase.lineStatus.set(this.lineStatus.get());
        chase.returnQty.set(this.returnQty.get());
        chase.sellingPrice.set(this.sellingPrice.get());
        chase.isProrate.set(this.isProrate.get());
        chase.itemCode = this.itemCode;
        chase.saleUnit = this.saleUnit;
        chase.saleInvoiceNumber = this.saleInvoiceNumber;
        chase.variablePrice.set(this.sellingPrice.get());
        chase.priceB2B.set(this.priceB2B.get());
        chase.isManual = this.isManual;
        // State New makes the copy a fresh row. setParentSale() runs before setParentUnit()
        // because the latter needs the sale. Listeners are attached last so the sets above do not
        // reset the parent sale's totals.
        chase.setState(ObjectState.New);
        chase.setParentStockItem(this.getParentStockItem());
        chase.setParentSale(this.getParentSale());
        chase.setParentUnit(this.getParentUnit());
        chase.initializeListener();
        return chase;
    }

    /**
     * Requires a snapshot. Quantity, return quantity, selling price and prorate go through their
     * setters, so listeners and state changes fire; the other fields take the snapshot's property
     * objects or values. It then clears iscloned and turns mustClone on so the next edit takes a
     * new snapshot.
     */
    public void rollBack() {
        this.setQuantity(vclone.getQuantity());
        this.cnsQty = vclone.cnsQty;
        this.lineStatus = vclone.lineStatus;
        this.dspQty = vclone.dspQty;
        this.quantity = vclone.quantity;
        this.setReturnQty(vclone.getReturnQty());
        this.setSellingPrice(vclone.getSellingPrice());
        this.setIsProrate(vclone.getIsProrate());
        this.itemCode = vclone.itemCode;
        this.itemName = vclone.itemName;
        this.code = vclone.code;
        this.storeCode = vclone.storeCode;
        this.saleUnit = vclone.saleUnit;
        this.variablePrice = vclone.variablePrice;
        this.saleInvoiceNumber = vclone.saleInvoiceNumber;
        this.priceB2B = vclone.priceB2B;
        this.setIscloned(false);
        this.setMustClone(true);
    }
    private boolean iscloned, isConstructor;

    /**
     * Used by clone(): no DataAccess is passed to the superclass, and no listeners or snapshot are
     * set up.
     */
    public SaleItem() {
    }

    /**
     * Loading constructor: values go straight onto the properties before listeners exist, so
     * reading a row does not touch any sale. It marks the line Unchanged and takes the snapshot
     * last, after mustClone is on.
     */
    public SaleItem(Float quantity, Float returnQty, Double sellingPrice, Boolean isProrate, String ItemCode,
            String saleUnit, Integer saleInvoiceNumber, Double priceB2B, String lineStatus, DataAccess de) {
        super(de);
        this.saleInvoiceNumber = saleInvoiceNumber;
        this.quantity.set(quantity);
        this.returnQty.set(returnQty);
        this.sellingPrice.set(sellingPrice);
        this.isProrate.set(isProrate);
        this.itemCode.set(ItemCode);
        this.saleUnit = saleUnit;
        this.setState(ObjectState.Unchanged);
        this.priceB2B.set(priceB2B);
        bps.addPropertyChangeSupportFor(this.quantity);
        bps.addPropertyChangeSupportFor(this.sellingPrice);
        setMustClone(true);
        initializeListener();
        vclone = this.clone();

    }

    /**
     * Same loading pattern as above for the full column set, including code, store, name, cost and
     * variable price.
     */
    public SaleItem(Float quantity, Float cnsQty, Float dspQty, Float returnQty, Double sellingPrice, Boolean isProrate, String ItemCode,
            String saleUnit, Integer saleInvoiceNumber, Double priceB2B, String code, String storeCode, String itemName, Double costPrice, Double variablePrice, String lineStatus, DataAccess de) {
        super(de);
        this.variablePrice.set(variablePrice);
        this.saleInvoiceNumber = saleInvoiceNumber;
        this.lineStatus.set(lineStatus);
        this.costPrice.set(costPrice);
        this.quantity.set(quantity);
        this.storeCode.set(storeCode);
        this.dspQty.set(dspQty);
        this.cnsQty.set(cnsQty);
        this.code.set(code);
        this.itemName.set(itemName);
        this.returnQty.set(returnQty);
        this.sellingPrice.set(sellingPrice);
        this.isProrate.set(isProrate);
        this.itemCode.set(ItemCode);
        this.saleUnit = saleUnit;
        this.setState(ObjectState.Unchanged);
        this.priceB2B.set(priceB2B);
        bps.addPropertyChangeSupportFor(this.quantity);
        bps.addPropertyChangeSupportFor(this.sellingPrice);
        setMustClone(true);
        initializeListener();
        vclone = this.clone();

    }

    /**
     * Leaves listeners and the snapshot to the caller; duplicate() adds them afterwards.
     */
    public SaleItem(DataAccess dbAccess) {
        super(dbAccess);

    }

    /**
     * Builds a new line from a stock item. The parent sale is set first so saleInvoiceNumber is
     * known. Setters here run before initializeListener(), so they do not reset the sale's totals.
     * The snapshot is taken at the end from the finished values.
     */
    public SaleItem(StockItem si, DataAccess dbAccess, Sale parentSale) {
        super(dbAccess);
        setParentSale(parentSale);
        sellingPrice.set(si.getSellingPrice());
        setQuantity(si.getQuantity());
        setPriceB2B(si.getPriceB2B());
        this.setCnsQty(si.getCnsQty());
        this.setDspQty(si.getDspQty());
        this.costPrice.set(si.getCostPrice());
        this.itemName.set(si != null ? si.getName() : "");
        setParentStockItem(si);
        setMustClone(true);
        bps.addPropertyChangeSupportFor(quantity);
        bps.addPropertyChangeSupportFor(sellingPrice);
        initializeListener();
        vclone = this.clone();
    }

    /**
     * Binds the 16 columns in the order of the column list. On success the snapshot is refreshed
     * so later updates key on the inserted values. On failure the line is rolled back to the
     * snapshot, iscloned is cleared and the exception is rethrown.
     */
    @Override
    public void insert() throws Exception {
        try {
            String query = "INSERT INTO "
                    + "SaleItem (ItemCode,saleUnit,saleInvoiceNumber,sellingPrice,Prorate,returnQty,quantity,cnsQty,dspQty,priceB2B,code,storeCode,itemName,costPrice,variablePrice,lineStatus) "
                    + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            dt.performDbOperation(query, new ParameterValue[]{
                new ParameterValue("ItemCode", JDBCType.VARCHAR, this.itemCode.get()),
                new ParameterValue("saleUnit", JDBCType.VARCHAR, this.saleUnit == null ? "Pieces" : this.saleUnit),
                new ParameterValue("saleInvoiceNumber", JDBCType.INTEGER, this.saleInvoiceNumber),
                new ParameterValue("sellingPrice", JDBCType.DOUBLE, this.sellingPrice.get()),
                new ParameterValue("Prorate", JDBCType.CHAR, this.isProrate.get()),
                new ParameterValue("returnQty", JDBCType.FLOAT, this.returnQty.get()),
                new ParameterValue("quantity", JDBCType.FLOAT, this.quantity.get()),
                new ParameterValue("cnsQty", JDBCType.FLOAT, this.cnsQty.get()),
                new ParameterValue("dspQty", JDBCType.FLOAT, this.dspQty.get()),
                new ParameterValue("priceB2B", JDBCType.DOUBLE, this.priceB2B.get()),
                new ParameterValue("code", JDBCType.VARCHAR, this.code.get()),
                new ParameterValue("storeCode", JDBCType.VARCHAR, this.storeCode.get()),
                new ParameterValue("itemName", JDBCType.VARCHAR, this.itemName.get()),
                new ParameterValue("costPrice", JDBCType.DOUBLE, this.costPrice.get()),
                new ParameterValue("variablePrice", JDBCType.DOUBLE, this.variablePrice.get()),
                new ParameterValue("lineStatus", JDBCType.VARCHAR, this.lineStatus.get())
            });
            vclone = this.clone();
        } catch (Exception ex) {
            this.rollBack();
            this.setIscloned(false);
            throw ex;
        }
    }

    /**
     * The WHERE clause uses the snapshot's invoice number and item code. So if the item code
     * changed from A to B, the row stored under A is rewritten with B, and the snapshot then moves
     * to B.
     */
    @Override
    public void update() throws Exception {
        try {
            String query = "UPDATE SaleItem set ItemCode=?,saleUnit=?,saleInvoiceNumber=?,sellingPrice=?,Prorate=?,returnQty=?,quantity=?,cnsQty=?,dspQty=?,priceB2B=?,code=?,storeCode=?, itemName=?,costPrice=?,variablePrice=?, lineStatus=? where saleInvoiceNumber=? and ItemCode=?";
            dt.performDbOperation(query, new ParameterValue[]{
                new ParameterValue("ItemCode", JDBCType.VARCHAR, this.itemCode.get()),
                new ParameterValue("saleUnit", JDBCType.VARCHAR, this.saleUnit == null ? "Pieces" : this.saleUnit),
                new ParameterValue("saleInvoiceNumber", JDBCType.INTEGER, this.saleInvoiceNumber),
                new ParameterValue("sellingPrice", JDBCType.DOUBLE, this.sellingPrice.get()),
                new ParameterValue("Prorate", JDBCType.CHAR, this.isProrate.get()),
                new ParameterValue("returnQty", JDBCType.FLOAT, this.returnQty.get()),
                new ParameterValue("quantity", JDBCType.FLOAT, this.quantity.get()),
                new ParameterValue("cnsQty", JDBCType.FLOAT, this.cnsQty.get()),
                new ParameterValue("dspQty", JDBCType.FLOAT, this.dspQty.get()),
                new ParameterValue("priceB2B", JDBCType.DOUBLE, this.priceB2B.get()),
                new ParameterValue("code", JDBCType.VARCHAR, this.code.get()),
                new ParameterValue("storeCode", JDBCType.VARCHAR, this.storeCode.get()),
                new ParameterValue("itemName", JDBCType.VARCHAR, this.itemName.get()),
                new ParameterValue("costPrice", JDBCType.DOUBLE, this.costPrice.get()),
                new ParameterValue("variablePrice", JDBCType.DOUBLE, this.variablePrice.get()),
                new ParameterValue("lineStatus", JDBCType.VARCHAR, this.lineStatus.get()),
                new ParameterValue("cloneSaleInvoiceNumber", JDBCType.INTEGER, this.vclone.saleInvoiceNumber),
                new ParameterValue("cloneSaleItemCode", JDBCType.VARCHAR, this.vclone.getItemCode())
            });
            vclone = this.clone();
        } catch (Exception ex) {
            this.rollBack();
            this.setIscloned(false);
            if (ex instanceof BaseConcurrencyException) {
                throw new BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
            }
            throw ex;
        }
    }

    /**
     * Uses the current invoice number and item code rather than the snapshot, and removes every
     * row matching both.
     */
    @Override
    public void delete() throws Exception {
        String query = "Delete FROM SaleItem where saleInvoiceNumber=? and ItemCode=?";
        dt.performDbOperation(query, new ParameterValue[]{new ParameterValue("saleInvoiceNumber", JDBCType.INTEGER, this.saleInvoiceNumber),
            new ParameterValue("ItemCode", JDBCType.VARCHAR, this.itemCode.get())});
    }

    public void setIscloned(boolean iscloned) {
        this.iscloned = iscloned;
    }

    /**
     * Fills a 0 invoice number from the parent sale. Consignment takes precedence over display: a
     * positive cnsQty selects "Consignment Warehouse", and otherwise a positive dspQty selects
     * "Display Items Warehouse". The store code changes only when exactly one store has that name.
     * Lookup failures are logged and not thrown, so the insert proceeds.
     */
    @Override
    public void beforeInsert() {
        if (this.saleInvoiceNumber == 0) {
            this.saleInvoiceNumber = getParentSale().getInvoiceNumber();
        }

        if (cnsQty.get() > 0) {
            try {
                StoreDataList storeDataList = new StoreDataList(dt);
                storeDataList.selectAll("Select * FROM Store where Name=?", new ParameterValue[]{new ParameterValue("Name", JDBCType.VARCHAR, "Consignment Warehouse")});
                if (storeDataList.getOriginalList().size() == 1) {
                    storeCode.set(storeDataList.getOriginalList().get(0).getCode());
                }
            } catch (Exception ex) {
                Logger.getLogger(SaleItem.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (dspQty.get() > 0) {

            try {
                StoreDataList storeDataList = new StoreDataList(dt);
                storeDataList.selectAll("Select * FROM Store where Name=?", new ParameterValue[]{new ParameterValue("Name", JDBCType.VARCHAR, "Display Items Warehouse")});
                if (storeDataList.getOriginalList().size() == 1) {
                    storeCode.set(storeDataList.getOriginalList().get(0).getCode());
                }
            } catch (Exception ex) {
                Logger.getLogger(SaleItem.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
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
     * A qty of 0 means the whole line quantity: qty 0 with line quantity 3 gives 3, and qty 2
     * gives 2. The balance brought forward comes from the stock item and the date from the parent
     * sale's company current day; the replenishment is returned without being saved here.
     */
    public Replenishment generateReplenishment(String Comment, float qty) {
        Replenishment replenishment = new Replenishment(dt);
        if (qty == 0) {
            replenishment.quantityProperty().set(getQuantity());
        } else {
            replenishment.quantityProperty().set(qty);
        }
        replenishment.setParentStockItem(getParentStockItem());
        replenishment.commentProperty().set(Comment);
        replenishment.balanceBfProperty().set(getParentStockItem().getPrevBalaceBfQty());
        replenishment.dateProperty().set(Date.valueOf(getParentSale().getParentCompany().getCurrentDay()));
        return replenishment;
    }

    /**
     * Gives the table name and the field names offered for searching this entity.
     */
    @Override
    public Searchable getSearchable() {
        Searchable sb = new Searchable();
        sb.setTableName("SaleItem");
        String[] parameter = new String[]{"stockItemBarcode", "ItemCode", "saleUnit",
            "saleInvoiceNumber", "sellingPrice", "isProrate", "returnQty", "quantity"};
        sb.setParameters(parameter);
        return sb;
    }

    /**
     * Calling this more than once adds each listener again. The change listeners pass each direct
     * property edit, such as from a bound control, through the setter, so it is snapshotted and
     * recorded. The setter stores the same value, so no second change event follows.
     */
    @Override
    public void initializeListener() {
        this.sellingPrice.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                // getParentSale() may run a query if the sale is not yet set, and these listeners
                // expect it to resolve.
                getParentSale().manualEnt = false;
                getParentSale().tracker.set(getParentSale().tracker.get() + 1);
            }
        });
        this.sellingPrice.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setSellingPrice((double) newValue);
            }
        });
        this.variablePrice.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setVariablePrice((double) newValue);
            }
        });
        this.variablePrice.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                getParentSale().tracker.set(getParentSale().tracker.get() + 1);
            }
        });
        this.quantity.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                // Any change to a quantity clears the sale's amount paid, discount and prorate and
                // manual flags, then increments its tracker.
                getParentSale().amountPaidProperty().set(0.0);
                getParentSale().manualEnt = false;
                getParentSale().alreadyProrate = false;
                getParentSale().setDiscount(0.0);
                getParentSale().tracker.set(getParentSale().tracker.get() + 1);
            }
        });
        this.quantity.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                try {
                    // Exceptions from the cast or the setter are swallowed, so a failed re-set
                    // leaves the property value as it is.
                    if (!newValue.equals("")) {
                        setQuantity((float) newValue);
                    }
                } catch (Exception e) {
                }
            }
        });
        this.cnsQty.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                getParentSale().amountPaidProperty().set(0.0);
                getParentSale().manualEnt = false;
                getParentSale().alreadyProrate = false;
                getParentSale().setDiscount(0.0);
                getParentSale().tracker.set(getParentSale().tracker.get() + 1);
            }
        });
        this.cnsQty.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                try {
                    if (!newValue.equals("")) {
                        setCnsQty((float) newValue);
                    }
                } catch (Exception e) {
                }
            }
        });
        this.dspQty.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                getParentSale().amountPaidProperty().set(0.0);
                getParentSale().manualEnt = false;
                getParentSale().alreadyProrate = false;
                getParentSale().setDiscount(0.0);
                getParentSale().tracker.set(getParentSale().tracker.get() + 1);
            }
        });
        this.dspQty.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                try {
                    if (!newValue.equals("")) {
                        setDspQty((float) newValue);
                    }
                } catch (Exception e) {
                }
            }
        });
        this.isProrate.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                setIsProrate(newValue);
            }
        });
        this.isProrate.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                // Unlike the other listeners, this one does nothing when no parent sale can be
                // found.
                if (getParentSale() != null) {
                    getParentSale().setDiscount(0.0);
                    getParentSale().alreadyProrate = false;
                    getParentSale().manualEnt = false;
                    getParentSale().tracker.set(getParentSale().tracker.get() + 1);
                }
            }
        });
        // Passes edits made on the bound property through setIsManual(), so turning manual off
        // restores the stock price and quantity.
        this.isManual.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                setIsManual(newValue);
            }
        });
    }

    /**
     * Forwards to the inherited property-change support, which the constructors register for
     * quantity and selling price.
     */
    public final void addPropertyChangeListener(PropertyChangeListener listener) {
        bps.addChangeListener(listener);
    }

    public final void removePropertyChangeListener(PropertyChangeListener listener) {
        bps.removeChangeListener(listener);
    }

    /**
     * Replaces only this class's dt; the serial list built at construction keeps the DataAccess it
     * was given.
     */
    @Override
    public void setDbAccess(DataAccess db) {
        this.dt = db;
    }

    /**
     * Equality depends only on the item code, so two lines for the same item on different sales
     * compare equal.
     */
    @Override
    public boolean equals(Object object) {
        if (object != null) {
            if (object instanceof SaleItem) {
                SaleItem saleItem = (SaleItem) object;
                return getItemCode().equals(saleItem.getItemCode());
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
