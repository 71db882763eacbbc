/*
 * Models one line of a purchase (a stock item bought under a purchase code, with quantity, prices,
 * unit and an outstanding quantity still owed by the supplier) and persists it through DataAccess.
 * Each setter takes a one-time snapshot into vClone, updates the JavaFX property, marks the object
 * state changed and bumps the parent purchase's tracker. Listeners installed by initializeListener
 * send direct property writes through those same setters. update uses the snapshot's keys to find
 * the row, and rollBack restores the snapshot. collectItem and collectCash settle the outstanding
 * quantity against the purchase's old items, as goods received or as cash.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.OutstandingQtyGreaterException;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.PurchaseList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.UnitDataList;

import java.sql.JDBCType;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

@SuppressWarnings("NonPublicExported")
public class PurchaseItem extends DbEntity
{

    public boolean isFromDb = false;
    /**
     * Running value of outstanding quantity settled as cash; collectCash adds outstanding quantity
     * times cost price each time it settles an amount.
     */
    public double incomeTot;
    public boolean IsCorrection = false;

    /**
     * Snapshot of the value fields taken by clone(); rollBack restores from it, and update uses
     * its purchaseCode and stockItemBarcode to locate the stored row.
     */
    public PurchaseItem vClone;

    /**
     * Prices are copied before initializeListener runs, so those writes do not go through the
     * setters; setParentUnit, however, already needs a resolvable parent purchase because it bumps
     * its tracker.
     */
    public PurchaseItem(StockItem stockItem, DataAccess dbAccess, Purchase parentPurchase)
    {
        super(dbAccess);
        setParentPurchase(parentPurchase);
        costPrice.set(stockItem.getCostPrice());
        sellingPrice.set(stockItem.getSellingPrice());
        setParentUnit(stockItem.getParentUnit());
        this.stockItemBarcode = stockItem.getItemCode();
        this.parentStockItem = stockItem;
        setMustClone(true);
        initializeListener();
        // The returned copy is discarded, but clone() sets isCloned, so later setter calls on this
        // item skip taking a snapshot.
        clone();

    }

    public PurchaseItem(DataAccess dbAccess)
    {
        super(dbAccess);
    }
    BooleanProperty istocash = new SimpleBooleanProperty();

    public boolean getIstocash()
    {
        return istocash.get();
    }

    /**
     * The flag must be set before collectCash runs, because collectCash returns without work
     * unless istocash is true; writing istocashProperty directly does not trigger the collection.
     */
    @SuppressWarnings("FinalizeDeclaration")
    public void setIstocash(boolean istocash)
    {
        this.istocash.set(istocash);
        collectCash();
    }

    public BooleanProperty istocashProperty()
    {
        return istocash;
    }
    BooleanProperty iscollect = new SimpleBooleanProperty();

    public boolean getIscollect()
    {
        return iscollect.get();
    }

    /**
     * collectItem runs only through this setter; there is no listener on iscollect, so writing
     * iscollectProperty directly does not trigger it.
     */
    public void setIscollect(boolean iscollect)
    {
        this.iscollect.set(iscollect);
        collectItem();
    }

    public BooleanProperty iscollectProperty()
    {
        return iscollect;
    }
    BooleanProperty isReset = new SimpleBooleanProperty();

    public boolean getIsReset()
    {
        return isReset.get();
    }

    /**
     * Same pattern as the other flags: resetOustanding does nothing unless isReset and isCheck are
     * both true when it runs.
     */
    public void setIsReset(boolean isReset)
    {
        this.isReset.set(isReset);
        resetOustanding();
    }

    public BooleanProperty isResetProperty()
    {
        return isReset;
    }
    BooleanProperty isCheck = new SimpleBooleanProperty();
    public String StockI;

    public boolean getIsCheck()
    {
        return isCheck.get();
    }

    public void setIsCheck(boolean ischeck)
    {
        isCheck.set(ischeck);
    }

    public BooleanProperty isCheckProperty()
    {
        return isCheck;
    }
    StockItem st = new StockItem();
    private boolean isCloned;
    /**
     * Field initializers run after super(dbAccess) returns, so dt receives whatever DataAccess the
     * superclass stored for this instance.
     */
    DataAccess dt = this.getDbAccess();

    /**
     * Loaded lazily from the database by barcode on first access; if no row matches, the field
     * stays null and the next call queries again.
     */
    public StockItem getParentStockItem()
    {
        if (this.parentStockItem == null)
        {
            loadParentStockItem();
        }
        return parentStockItem;
    }

    /**
     * The barcode key follows the stock item, becoming "" when the item is null, so a later update
     * or delete targets the new key.
     */
    @SuppressWarnings("FinalizeDeclaration")
    public void setParentStockItem(StockItem parentStockItem)
    {
        if (!isCloned && isMustClone())
        {
            this.vClone = this.clone();
        }
        this.parentStockItem = parentStockItem;
        this.stockItemBarcode = (parentStockItem == null) ? "" : parentStockItem.getItemCode();
        changeObjectState();
    }

    /**
     * Parameterized lookup by the current stockItemBarcode; only the first row returned is used.
     */
    private void loadParentStockItem()
    {
        StockItemList stockItemList = new StockItemList(getDbAccess());
        String query = "Select * From StockItem Where barcode=?";
        stockItemList.selectAll(query, new ParameterValue[]
        {
            new ParameterValue("barcode", JDBCType.VARCHAR, stockItemBarcode)
        });
        if (stockItemList.getOriginalList().size() > 0)
        {
            this.parentStockItem = stockItemList.getOriginalList().get(0);
        }
    }

    public Purchase getParentPurchase()
    {
        if (this.parentPurchase == null)
        {
            loadParentPurchase();
        }
        return parentPurchase;
    }

    /**
     * Keeps purchaseCode in step with the parent, using "" for a null parent; purchaseCode is half
     * of the row key used by update and delete.
     */
    public void setParentPurchase(Purchase parentPurchase)
    {
        if (!isCloned && isMustClone())
        {
            this.vClone = this.clone();
        }
        this.parentPurchase = parentPurchase;
        this.purchaseCode = (parentPurchase == null) ? "" : parentPurchase.getPurchaseCode();
        changeObjectState();
    }

    /**
     * Resolves the parent by purchaseCode with dt; the first matching purchase wins, and with no
     * match the parent stays null.
     */
    private void loadParentPurchase()
    {
        PurchaseList purList = new PurchaseList(dt);
        String query = "Select * From Purchase Where purchaseCode=?";
        purList.selectAll(query, new ParameterValue[]
        {
            new ParameterValue("purchaseCode", JDBCType.VARCHAR, purchaseCode)
        });
        if (purList.getOriginalList().size() > 0)
        {
            this.parentPurchase = purList.getOriginalList().get(0);

        }
    }

    private StockItem parentStockItem;
    private Purchase parentPurchase;
    private FloatProperty quantityRecalc = new SimpleFloatProperty();

    public float getQuantityRecalc()
    {
        return quantity.get();
    }

    /**
     * Divides by the unit's size when a unit is known and the value is non-zero; for example, 24
     * with a unit quantity of 12 stores 2. getParentUnit may trigger loadParentUnit here.
     */
    @SuppressWarnings("FinalizeDeclaration")
    public void setQuantityRecalc(float quantity) throws OutstandingQtyGreaterException
    {
        if (this.getParentUnit() != null && quantity != 0.0)
        {
            quantityRecalc.set(quantity / this.getParentUnit().getQuantity());
        }
        else
        {
            quantityRecalc.set(quantity);
        }

    }
    /**
     * Overridden so that any positive quantity marks the line checked; a zero quantity clears the
     * check, because super.set has already made quantity.get() equal the new value.
     */
    private FloatProperty quantity = new SimpleFloatProperty()
    {

        @Override
        public void set(float value)
        {
            super.set(value);
            if (value > 0 && !isCheck.get())
            {
                isCheck.set(true);
            }
            else if (value == 0 && quantity.get() == 0)
            {
                isCheck.set(false);
            }
        }
    };

    public float getQuantity()
    {
        return quantity.get();
    }

    /**
     * Once isCloned is true, further edits keep the first snapshot, so rollBack returns to the
     * state before the first edit, not the last.
     */
    @SuppressWarnings("FinalizeDeclaration")
    public void setQuantity(float quantity) throws OutstandingQtyGreaterException
    {
        if (!isCloned && isMustClone())
        {
            this.vClone = this.clone();
        }
        // With listeners installed this write also fires the change listener, which calls
        // setQuantity again with the same value; JavaFX change listeners fire only when the value
        // differs, so the nesting stops there.
        this.quantity.set(quantity);
        changeObjectState();
        // The tracker is a counter on the parent purchase that is raised on every edit as a change
        // signal; it needs a parent purchase that can be loaded.
        getParentPurchase().tracker.set(getParentPurchase().tracker.get() + 1);
    }

    public FloatProperty quantityRecalcProperty()
    {
        return quantityRecalc;
    }

    public FloatProperty quantityProperty()
    {
        return quantity;
    }
    private DoubleProperty costPrice = new SimpleDoubleProperty();

    public double getCostPrice()
    {
        return costPrice.get();
    }

    /**
     * Same snapshot, set, state-change and tracker sequence as setQuantity, but the tracker is
     * bumped before the state change.
     */
    public void setCostPrice(double costPrice)
    {
        if (!isCloned && isMustClone())
        {
            this.vClone = this.clone();
        }
        this.costPrice.set(costPrice);
        getParentPurchase().tracker.set(getParentPurchase().tracker.get() + 1);
        changeObjectState();
    }

    public DoubleProperty costPriceProperty()
    {
        return costPrice;
    }
    private DoubleProperty sellingPrice = new SimpleDoubleProperty();

    public double getSellingPrice()
    {
        return sellingPrice.get();
    }

    public void setSellingPrice(double sellingPrice)
    {
        if (!isCloned && isMustClone())
        {
            this.vClone = this.clone();
        }
        this.sellingPrice.set(sellingPrice);
        changeObjectState();
    }

    public DoubleProperty sellingPriceProperty()
    {
        return sellingPrice;
    }
    /**
     * Like quantity, a positive outstanding quantity checks the line, but a zero here clears the
     * check only when quantity is also zero.
     */
    private FloatProperty outStandingQty = new SimpleFloatProperty()
    {

        @Override
        public void set(float value)
        {
            super.set(value);
            if (value > 0 && !isCheck.get())
            {
                isCheck.set(true);
            }
            else if (value == 0 && quantity.get() == 0)
            {
                isCheck.set(false);
            }
        }

    };
    private String stockItemBarcode;
    public String purchaseCode;
    public String purchaseUnit;

    public float getOutStandingQty()
    {
        return outStandingQty.get();
    }

    /**
     * Called both by callers and by the outStandingQty change listener, so every write to the
     * property ends up marking the object changed.
     */
    @SuppressWarnings("FinalizeDeclaration")
    public void setOutStandingQty(float outStandingQty)
    {
        if (!isCloned && isMustClone())
        {
            this.vClone = this.clone();
        }
        this.outStandingQty.set(outStandingQty);
        changeObjectState();
        getParentPurchase().tracker.set(getParentPurchase().tracker.get() + 1);
    }

    public FloatProperty outStandingQtyProperty()
    {
        return outStandingQty;
    }

    public String getUnit()
    {
        return purchaseUnit;
    }

    /**
     * Assigning parentUnit directly means getParentUnit will not call loadParentUnit for it, so
     * the quantity division done there is skipped for units set this way.
     */
    @SuppressWarnings("FinalizeDeclaration")
    public void setParentUnit(Unit un)
    {
        if (!isCloned && isMustClone())
        {
            this.vClone = this.clone();
        }
        // purchaseUnit holds the unit's name and is what gets persisted; a null unit stores "".
        this.parentUnit = un;
        this.purchaseUnit = (un == null) ? "" : un.getName();
        getParentPurchase().tracker.set(getParentPurchase().tracker.get() + 1);
        changeObjectState();
    }
    private Unit parentUnit;
    boolean prevDIv = false;
    double parentTotalAmt;
    String parentSupplierName;

    /**
     * Looks up the unit by the stored purchaseUnit name and, unless prevDIv is set, converts
     * quantity and outstanding quantity to multiples of the unit size: 36 with a size of 12
     * becomes 3.
     */
    public void loadParentUnit()
    {
        UnitDataList unitList = new UnitDataList(getDbAccess());
        String query = "Select * From Unit Where name=?";
        unitList.selectAll(query, new ParameterValue[]
        {
            new ParameterValue("name", JDBCType.VARCHAR, purchaseUnit)
        });
        if (unitList.getOriginalList().size() > 0)
        {
            this.parentUnit = unitList.getOriginalList().get(0);
            if (!prevDIv)
            {
                this.quantity.set(quantity.get() / parentUnit.getQuantity());
                this.outStandingQty.set(outStandingQty.get() / parentUnit.getQuantity());
            }
            // Those property writes go through the listeners and mark the object changed;
            // resetting to Unchanged afterwards keeps this load-time conversion from counting as
            // an edit.
            setState(ObjectState.Unchanged);
        }

    }

    public Unit getParentUnit()
    {
        if (this.parentUnit == null)
        {
            loadParentUnit();
        }
        return parentUnit;
    }

    /**
     * Copies only the value fields that are persisted, not the parent references, isCheck or the
     * collection state, and the copy has no listeners.
     */
    @Override
    public PurchaseItem clone()
    {
        PurchaseItem chase = new PurchaseItem(dt);
        chase.setMustClone(false);
        chase.quantity.set(quantity.get());
        chase.costPrice.set(costPrice.get());
        chase.sellingPrice.set(sellingPrice.get());
        chase.purchaseUnit = purchaseUnit;
        chase.purchaseCode = purchaseCode;
        chase.outStandingQty.set(outStandingQty.get());
        chase.stockItemBarcode = stockItemBarcode;
        // Marking this item as cloned stops the setters from overwriting the snapshot until
        // rollBack or setIsCloned(false) clears the flag.
        isCloned = true;
        return chase;
    }

    /**
     * Unlike clone, this copy also carries isCheck and leaves this item's isCloned flag alone; the
     * copy gets mustClone enabled after its fields are filled, so it snapshots on its own first
     * setter call.
     */
    public PurchaseItem outerClone()
    {
        PurchaseItem chase = new PurchaseItem(dt);
        chase.setMustClone(false);
        chase.quantity.set(this.quantity.get());
        chase.costPrice.set(this.costPrice.get());
        chase.sellingPrice.set(this.sellingPrice.get());
        chase.purchaseUnit = this.purchaseUnit;
        chase.purchaseCode = this.purchaseCode;
        chase.outStandingQty.set(this.outStandingQty.get());
        chase.stockItemBarcode = this.stockItemBarcode;
        chase.isCheck.set(this.isCheck.get());
        chase.setMustClone(true);
        return chase;
    }

    /**
     * Listeners are attached, so each restored value also runs its setter; isCloned is still true
     * during this, so no new snapshot is taken until the flag is cleared at the end.
     */
    public void rollBack() throws OutstandingQtyGreaterException
    {
        quantity.set(vClone.quantity.get());
        costPrice.set(vClone.costPrice.get());
        sellingPrice.set(vClone.sellingPrice.get());
        purchaseUnit = vClone.purchaseUnit;
        purchaseCode = vClone.purchaseCode;
        outStandingQty.set(vClone.outStandingQty.get());
        stockItemBarcode = vClone.stockItemBarcode;
        setIsCloned(false);
    }

    public PurchaseItem()
    {
    }

    /**
     * Builds an item from stored column values; every numeric argument is unboxed, so none may be
     * null. Values are set before listeners exist, so no setter or tracker runs.
     */
    public PurchaseItem(Float quantity, Float costPrice, Double sellingPrice, String purchaseUnit, String purchaseCode, String stockItemBarcode, Float outStandingOty, DataAccess de)
    {
        super(de);
        this.sellingPrice.set(sellingPrice);

        this.purchaseUnit = purchaseUnit;
        this.quantity.set(quantity);
        this.costPrice.set(costPrice);
        this.purchaseCode = purchaseCode;
        this.stockItemBarcode = stockItemBarcode;
        this.outStandingQty.set(outStandingOty);
        // The object starts as Unchanged because these values mirror stored data, and the snapshot
        // taken below becomes the baseline for the first update.
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
        this.vClone = this.clone();
    }

    /**
     * Writes the seven persisted columns in the same order as the parameter array; on success the
     * snapshot is refreshed so a later update finds the row under these keys.
     */
    @Override
    public void insert() throws Exception
    {

        try
        {
            String query = "INSERT INTO PurchaseItem (quantity,costPrice,sellingPrice,purchaseUnit,purchaseCode,stockItemBarcode,outStandingQty) VALUES(?,?,?,?,?,?,?)";
            dt.performDbOperation(query, new ParameterValue[]
            {
                new ParameterValue("quantity", JDBCType.FLOAT, quantity.get()),
                new ParameterValue("costPrice", JDBCType.DOUBLE, costPrice.get()),
                new ParameterValue("sellingPrice", JDBCType.DOUBLE, sellingPrice.get()),
                new ParameterValue("purchaseUnit", JDBCType.VARCHAR, purchaseUnit),
                new ParameterValue("purchaseCode", JDBCType.VARCHAR, purchaseCode),
                new ParameterValue("stockItemBarcode", JDBCType.VARCHAR, stockItemBarcode),
                new ParameterValue("outStandingQty", JDBCType.FLOAT, outStandingQty.get())
            });
            vClone = this.clone();

        }
        catch (Exception ex)
        {
            // A failed insert restores the last snapshot before the exception is rethrown
            // unchanged.
            rollBack();
            setIsCloned(false);
            throw ex;
        }
    }

    @Override
    public void update() throws ConsequentialConcurrencyException, Exception
    {
        try
        {
            // The SET list takes the current values, but the WHERE clause uses the snapshot's
            // purchaseCode and barcode, so a changed key still matches the row stored under the
            // old one.
            String query = "UPDATE PurchaseItem set quantity=?,costPrice=?,sellingPrice=?, purchaseUnit=?,purchaseCode=?,stockItemBarcode=?,outStandingQty=? "
                    + "where purchaseCode=? and stockItemBarcode=?";
            dt.performDbOperation(query, new ParameterValue[]
            {
                new ParameterValue("quantity", JDBCType.FLOAT, quantity.get()),
                new ParameterValue("costPrice", JDBCType.DOUBLE, costPrice.get()),
                new ParameterValue("sellingPrice", JDBCType.DOUBLE, sellingPrice.get()),
                new ParameterValue("purchaseUnit", JDBCType.VARCHAR, purchaseUnit),
                new ParameterValue("purchaseCode", JDBCType.VARCHAR, purchaseCode),
                new ParameterValue("stockItemBarcode", JDBCType.VARCHAR, stockItemBarcode),
                new ParameterValue("outStandingQty", JDBCType.FLOAT, outStandingQty.get()),
                new ParameterValue("clonePurchaseCode", JDBCType.VARCHAR, vClone.purchaseCode),
                new ParameterValue("cloneStockItemBarcode", JDBCType.VARCHAR, vClone.stockItemBarcode)
            });

            vClone = this.clone();

        }
        catch (Exception ex)
        {
            rollBack();
            setIsCloned(false);
            // A concurrency failure is replaced by a new BaseConcurrencyException with a reload
            // message; any other exception is rethrown as is, in both cases after the rollback.
            if (ex instanceof BaseConcurrencyException)
            {
                throw new BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
            }
            else
            {
                throw ex;

            }

        }
    }

    /**
     * Unlike update, delete matches on the current purchaseCode and barcode, not on the
     * snapshot's.
     */
    @Override
    public void delete() throws Exception
    {
        String query = "Delete FROM PurchaseItem where purchaseCode=? and stockItemBarcode=?";
        dt.performDbOperation(query, new ParameterValue[]
        {
            new ParameterValue("purchaseCode", JDBCType.VARCHAR, purchaseCode),
            new ParameterValue("stockItemBarcode", JDBCType.VARCHAR, stockItemBarcode)
        });
    }

    /**
     * This method should be used to compare objects associated values
     */
    @Override
    public boolean equals(Object o)
    {
        // Two items are equal when their stockItemBarcode values match; a null argument gives
        // false, and a non-PurchaseItem argument throws ClassCastException from the cast.
        if (o == null)
        {
            return false;
        }
        return this.stockItemBarcode.equals(((PurchaseItem) o).stockItemBarcode);
    }
    //Code to reset outstanding Qty;

    /**
     * The following code is for updating of an existing qty from a list
     */
    public void resetOustanding()
    {
        // Finds the old purchase line with the same barcode and, if quantity, stock quantity or
        // outstanding quantity differ, restores them and clears the collection state; the loop
        // stops at the first barcode match either way.
        if (isCheck.get())
        {
            if (isReset.get())
            {
                for (PurchaseItem oldPurchaseItem : parentPurchase.getOldPurchaseItems())
                {
                    if (oldPurchaseItem.equals(this))
                    {
                        if (this.getQuantity() != oldPurchaseItem.getQuantity() || parentStockItem.getQuantity() != oldPurchaseItem.getParentStockItem().getQuantity() || this.getOutStandingQty() != oldPurchaseItem.getOutStandingQty())
                        {
                            this.quantity.set(oldPurchaseItem.getQuantity());
                            this.outStandingQty.set(oldPurchaseItem.getOutStandingQty());//reset outstanding
                            this.setParentStockItem(oldPurchaseItem.getParentStockItem());//reset the qty to the old amount

                            this.isOustandingEnd = false;//Reset the flag to allow for option for cash collection
                            this.replenishments.clear();
                            this.prevOutstandingQty = 0;

                        }
                        break;
                    }

                }
            }
        }
    }

    /**
     * Here we collect the outstanding replacement
     */
    public ObservableList<Replenishment> replenishments = FXCollections.observableArrayList();
    /**
     * Last replenishment built by postReplenishment; every one is also appended to replenishments.
     */
    Replenishment replenishment;

    /**
     * Receives the outstanding goods the user entered in outStandingQty. It skips the work when
     * that amount exceeds the old item's outstanding quantity, and otherwise adds it to quantity
     * and to stock, then recomputes what remains outstanding.
     */
    public void collectItem()
    {
        if (isCheck.get())
        {
            if (iscollect.get())
            {
                for (PurchaseItem oldPurchaseItem : parentPurchase.getOldPurchaseItems())
                {

                    if (oldPurchaseItem.equals(this))
                    {

                        if (outStandingQty.get() > oldPurchaseItem.outStandingQty.get())
                        {
                            return;
                        }
                        if (!isOustandingEnd)
                        {

                            // Runs before the stock quantity is raised, so the balance brought
                            // forward recorded on the replenishment is the stock level before this
                            // collection.
                            postReplenishment();//Each collection is recorded in the suppliers particulars
                            //if the stockItem qty had been purchase directly, remove the used qty from the direct purchase with the acctual qty that is received

                            if (this.getParentStockItem().getDirectPurchaseQty() > 0)
                            {
                                // Example: direct quantity 30, outstanding 2, unit size 12 gives
                                // 30 - 24 = 6; with direct quantity 1 the else branch stores 24 -
                                // 1 = 23.
                                if (this.getParentStockItem().getDirectPurchaseQty() > this.getOutStandingQty())
                                {
                                    this.getParentStockItem().setDirectPurchaseQty((this.getParentStockItem().getDirectPurchaseQty() - (this.getOutStandingQty() * this.getParentUnit().getQuantity())));

                                }
                                else
                                {
                                    this.getParentStockItem().directPurchaseQtyProperty().set((this.getOutStandingQty() * this.getParentUnit().getQuantity()) - this.getParentStockItem().getDirectPurchaseQty());

                                }
                            }

                            //Since we have record the collection to the supplier's recored, record it
                            quantity.set(quantity.get() + outStandingQty.get());
                            // Stock is kept in base units, so the collected outstanding amount is
                            // multiplied by the unit size: collecting 2 of a 12-unit pack adds 24.
                            this.getParentStockItem().quantityProperty().set((this.getParentStockItem().getQuantity() + this.getOutStandingQty() * this.getParentUnit().getQuantity()));

                            // First collection: old quantity 10 and old outstanding 5, entering 3
                            // raises quantity to 13 and leaves 15 - 13 = 2; a later entry of 1
                            // then leaves 2 - 1 = 1.
                            if (prevOutstandingQty > 0 && this.getOutStandingQty() > 0)
                            {
                                //Multiple collection from supplier in a season
                                outStandingQty.set(prevOutstandingQty - this.getOutStandingQty());
                                prevOutstandingQty = this.getOutStandingQty();
                            }
                            else if (this.getOutStandingQty() > 0 && prevOutstandingQty == 0)
                            {
                                //Handle theoritical outstanding qty
                                outStandingQty.set((oldPurchaseItem.getQuantity() + oldPurchaseItem.getOutStandingQty()) - this.getQuantity());
                                prevOutstandingQty = this.getOutStandingQty();
                            }

                            // Entering 0 on a first collection also lands here, after a
                            // zero-quantity replenishment has been recorded, and ends the
                            // collection.
                            if (this.getOutStandingQty() == 0)
                            {
                                this.isOustandingEnd = true;
                                /* An indicator flag to prevent re-enter of the function resulting to 
                                 * comprime the data that will be reterieve from the db
                                 */
                            }

                        }
                        else
                        {
                            //We should now zero the logic here so that anymore cheque written to affect to cash not item.
                            outStandingQty.set(0);
                        }
                        return;
                    }
                }
            }
        }
    }
    /**
     * Remaining outstanding quantity after the last collection or cash settlement; 0 means none
     * has happened since the last reset.
     */
    public float prevOutstandingQty;

    /**
     * Builds a Replenishment for the amount being collected, converted to base units, dated with
     * the company's current day; nothing in this method saves it, it is only added to
     * replenishments.
     */
    private void postReplenishment()
    {
        replenishment = new Replenishment(this.getDbAccess());
        replenishment.setParentPurchase(this.parentPurchase);
        replenishment.quantityProperty().set(this.getOutStandingQty() * this.getParentUnit().getQuantity());
        replenishment.setParentStockItem(this.parentStockItem);
        replenishment.commentProperty().set("Replenishment for Oustanding Qty" + this.getParentStockItem().getName() + " under purchase Code " + this.getParentPurchase().getPurchaseCode());
        replenishment.balanceBfProperty().set(parentStockItem.getQuantity());
        replenishment.dateProperty().set(java.sql.Date.valueOf(parentStockItem.getParentCompany().getCurrentDay()));
        replenishments.add(replenishment);

    }
    /**
     * Set once the outstanding quantity reaches zero; after that, collectItem and collectCash only
     * force outstanding to 0, until resetOustanding clears it.
     */
    public boolean isOustandingEnd;

    /**
     * Settles the entered outstanding amount as money rather than goods: incomeTot grows by that
     * amount times cost price, and quantity is left unchanged, so the entered amount is subtracted
     * explicitly.
     */
    public void collectCash()
    {
        if (isCheck.get())
        {
            if (istocash.get())
            {
                for (PurchaseItem oldPurchaseItem : parentPurchase.getOldPurchaseItems())
                {
                    if (oldPurchaseItem.equals(this))
                    {
                        if (outStandingQty.get() > oldPurchaseItem.outStandingQty.get())
                        {
                            return;
                        }
                        if (!isOustandingEnd)
                        {
                            // Repeat settlement: with 2 remaining, entering 1 leaves 1 and records
                            // it as the new remaining amount.
                            if (prevOutstandingQty > 0  && outStandingQty.get() > 0)
                            {
                                //Multiple collection from supplier in a season
                                if (prevOutstandingQty!= outStandingQty.get())
                                {
                                    this.incomeTot += outStandingQty.get() * costPrice.get();
                                    outStandingQty.set(prevOutstandingQty - outStandingQty.get());
                                    prevOutstandingQty = outStandingQty.get();                              
                                }
                                else 
                                {
                                  // When the entry equals the remaining amount, the result is 0
                                  // and prevOutstandingQty keeps its previous value.
                                  this.incomeTot += outStandingQty.get() * costPrice.get();
                                    outStandingQty.set(prevOutstandingQty - outStandingQty.get());  
                                }
                                                          
                            }
                            else
                            {    
                                //Handle theoritical outstanding qty
                                this.incomeTot += outStandingQty.get() * costPrice.get();
                                // First settlement: old quantity 10 and old outstanding 5, with
                                // quantity 10 and an entry of 3, leaves 15 - 10 - 3 = 2.
                                outStandingQty.set((oldPurchaseItem.quantity.get() + oldPurchaseItem.outStandingQty.get()) - quantity.get() - outStandingQty.get());
                                prevOutstandingQty = outStandingQty.get();
                            }
                            if (this.getOutStandingQty() == 0)
                            {
                                this.isOustandingEnd = true;
                                /* An indicator flag to prevent re-enter of the function resulting to 
                                 * comprime the data that will be reterieve from the db
                                 */
                            }

                        }
                        else
                        {
                            //We should now zero the logic here so that anymore cheque written to affect to cash not item.
                            outStandingQty.set(0);
                        }
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void beforeInsert()
    {

    }

    /**
     * The stored row now matches the in-memory values, so the object is marked Unchanged.
     */
    @Override
    public void afterInsert()
    {
        setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterUpdate()
    {
        setState(ObjectState.Unchanged);
    }

    /**
     * Table name and column list match the columns written by insert.
     */
    @Override
    public Searchable getSearchable()
    {
        Searchable sb = new Searchable();
        sb.setTableName("PurchaseItem");
        sb.setParameters(new String[]
        {
            "quantity", "costPrice", "sellingPrice", "purchaseUnit", "purchaseCode", "stockItemBarcode", "outStandingQty"
        });
        return sb;
    }

    /**
     * Clearing the flag lets the next setter call take a fresh snapshot into vClone.
     */
    public void setIsCloned(boolean isCloned)
    {
        this.isCloned = isCloned;
    }

    /**
     * Calling this more than once adds duplicate listeners. Each invalidation listener bumps the
     * parent purchase tracker, and each change listener sends a direct property write through the
     * matching setter.
     */
    @Override
    public void initializeListener()
    {
        isCheck.addListener(new InvalidationListener()
        {

            @Override
            public void invalidated(Observable observable)
            {
                getParentPurchase().tracker.set(getParentPurchase().tracker.get() + 1);

            }
        });
        quantity.addListener(new InvalidationListener()
        {

            @Override
            public void invalidated(Observable observable)
            {
                getParentPurchase().tracker.set(getParentPurchase().tracker.get() + 1);

            }
        });
        quantity.addListener(new ChangeListener<Number>()
        {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                try
                {
                    setQuantity((float) newValue);
                }
                catch (OutstandingQtyGreaterException ex)
                {
                    Logger.getLogger(PurchaseItem.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        costPrice.addListener(new InvalidationListener()
        {

            @Override
            public void invalidated(Observable observable)
            {
                getParentPurchase().tracker.set(getParentPurchase().tracker.get() + 1);

            }
        });
        // Because this calls setCostPrice, an edit made through costPriceProperty still takes a
        // snapshot and marks the object changed, like one made through the setter.
        costPrice.addListener(new ChangeListener<Number>()
        {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                setCostPrice(newValue.doubleValue());
            }
        });

        sellingPrice.addListener(new ChangeListener<Number>()
        {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                setSellingPrice((double) newValue);
            }
        });

        outStandingQty.addListener(new InvalidationListener()
        {

            @Override
            public void invalidated(Observable observable)
            {
                getParentPurchase().tracker.set(getParentPurchase().tracker.get() + 1);

            }
        });
        outStandingQty.addListener(new ChangeListener<Number>()
        {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {

                setOutStandingQty((float) newValue);

            }
        });
    }

}
