/*
 * Holds one Replenishment row as JavaFX properties plus two key strings, one naming a purchase and
 * one naming a stock item. Each setter first copies the current values into vClone once, when
 * mustClone is on, and then marks the object as changed. insert, update and delete write the
 * values through DataAccess with parameterised SQL. update finds its row by the transactionCount
 * held in vClone. beforeInsert takes the next transaction number from the parent company, reached
 * through the purchase if one is found and otherwise through the stock item. Both parents are
 * loaded on first use by their codes.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.PurchaseList;
import com.sylator.santa.list.StockItemList;

import java.sql.Date;
import java.sql.JDBCType;
import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class Replenishment extends DbEntity {

    /**
     * Snapshot of the persisted values as they were before the first edit. rollBack restores from
     * it, and update uses its transactionCount as the row key. After a successful write it is
     * replaced with the values just written.
     */
    public Replenishment vClone;
    /**
     * True once Clone or testClone has produced a snapshot, so later setters keep the first
     * snapshot instead of overwriting it. It is reset to false only when insert or update fails.
     */
    private boolean isCloned;
    /**
     * Field initialisers run after the superclass constructor, so this reads whatever DataAccess
     * that constructor left behind. insert, update, delete and the purchase lookup all use it.
     */
    DataAccess dt = getDbAccess();

    //****referencing objects
    private StockItem parentStockItem;

    /**
     * Loaded lazily from stockItemBarcode. If no row matches, the field stays null and every call
     * runs the query again.
     */
    public StockItem getParentStockItem() {
        if (parentStockItem == null) {
            loadParentStockItem();
        }
        return parentStockItem;
    }

    /**
     * The snapshot is taken before anything changes, so rollBack can restore the old barcode. A
     * null parent stores an empty barcode rather than null.
     */
    public void setParentStockItem(StockItem parentStockItem) {
        if (!isCloned && isMustClone()) {
            vClone = Clone();
        }
        this.parentStockItem = parentStockItem;
        this.stockItemBarcode = parentStockItem == null ? "" : parentStockItem.getItemCode();
        changeObjectState();
    }

    /**
     * Looks up StockItem by itemCode using the stored barcode and keeps the first row, if any. The
     * list is built with its no-argument constructor, unlike the purchase lookup, which passes dt.
     */
    private void loadParentStockItem() {

        StockItemList stockItemList = new StockItemList();
        String query = "Select * From StockItem Where itemCode=?";
        stockItemList.selectAll(query, new ParameterValue[]{new ParameterValue("barcode", JDBCType.VARCHAR, stockItemBarcode)});

        if (stockItemList.getOriginalList().size() > 0) {
            parentStockItem = stockItemList.getOriginalList().get(0);

        }

    }

    private Purchase parentPurchase;

    public Purchase getParentPurchase() {
        if (parentPurchase == null) {
            loadParentPurchase();
        }
        return parentPurchase;
    }

    /**
     * Same order as setParentStockItem: snapshot, then reference and code together, then state. A
     * null purchase stores an empty purchaseCode.
     */
    public void setParentPurchase(Purchase parentPurchase) {
        if (!isCloned && isMustClone()) {
            vClone = Clone();
        }
        this.parentPurchase = parentPurchase;
        this.purchaseCode = parentPurchase == null ? "" : parentPurchase.getPurchaseCode();
        changeObjectState();
    }

    /**
     * Keeps the first Purchase row whose purchaseCode matches the stored code; with no match
     * parentPurchase stays null.
     */
    private void loadParentPurchase() {

        PurchaseList purList = new PurchaseList(dt);
        String query = "Select * From Purchase Where purchaseCode=?";
        purList.selectAll(query, new ParameterValue[]{new ParameterValue("purchaseCode", JDBCType.VARCHAR, purchaseCode)});

        if (purList.getOriginalList().size() > 0) {
            parentPurchase = purList.getOriginalList().get(0);

        }

    }
    //****controls
    private ObjectProperty<Date> newDate = new SimpleObjectProperty<>(java.sql.Date.valueOf(LocalDate.now()));

    public Date getNewDate() {
        return newDate.get();
    }

    public void setNewDate(Date newDate) {
        if (!isCloned && isMustClone()) {
            vClone = Clone();
        }

        this.newDate.set(newDate);
        changeObjectState();

    }

    public ObjectProperty<Date> dateProperty() {
        return newDate;
    }

    private FloatProperty balanceBf = new SimpleFloatProperty();

    public float getBalanceBf() {
        return balanceBf.get();
    }

    public void setBalanceBf(float balanceBf) {
        if (!isCloned && isMustClone()) {
            vClone = Clone();
        }
        this.balanceBf.set(balanceBf);
        changeObjectState();

    }

    public FloatProperty balanceBfProperty() {
        return balanceBf;
    }

    private StringProperty comment = new SimpleStringProperty();

    public String getComment() {
        return comment.get();
    }

    public void setComment(String comment) {
        if (!isCloned && isMustClone()) {
            vClone = Clone();
        }
        this.comment.set(comment);
        changeObjectState();

    }

    public StringProperty commentProperty() {
        return comment;
    }

    private FloatProperty quantity = new SimpleFloatProperty();
    /**
     * These two codes, not the parent objects, are what gets persisted and copied into snapshots.
     */
    private String stockItemBarcode;
    private String purchaseCode;

    public float getQuantity() {
        return quantity.get();
    }

    public void setQuantity(float quantity) {
        if (!isCloned && isMustClone()) {
            vClone = Clone();
        }
        this.quantity.set(quantity);
        changeObjectState();

    }

    public FloatProperty quantityProperty() {
        return quantity;
    }
    private IntegerProperty transactionCount = new SimpleIntegerProperty();

    public int getTransactionCount() {
        return transactionCount.get();
    }

    public void setTransactionCount(int transactionCount) {

        if (!isCloned && isMustClone()) {
            vClone = Clone();
        }

        this.transactionCount.set(transactionCount);
        changeObjectState();

    }

    public IntegerProperty transactionCountProperty() {
        return transactionCount;
    }

    /**
     * Copies the seven persisted values but not the cached parent objects. mustClone is switched
     * off on this object while copying and back on afterwards. isCloned is then set, so setters
     * stop taking new snapshots until a write fails.
     */
    public Replenishment Clone() {
        Replenishment rep = new Replenishment();
        setMustClone(false);
        rep.balanceBf.set(balanceBf.get());
        rep.comment.set(comment.get());
        rep.newDate.set(newDate.get());
        rep.purchaseCode = purchaseCode;
        rep.quantity.set(quantity.get());
        rep.stockItemBarcode = stockItemBarcode;
        rep.transactionCount.set(transactionCount.get());
        setMustClone(true);
        isCloned = true;
        return rep;
    }

    /**
     * Performs the same copy as Clone. insert and update call it after a successful write, so the
     * snapshot matches the database row again.
     */
    public Replenishment testClone() {
        Replenishment rep = new Replenishment();
        setMustClone(false);
        rep.balanceBf.set(balanceBf.get());
        rep.comment.set(comment.get());
        rep.newDate.set(newDate.get());
        rep.purchaseCode = purchaseCode;
        rep.quantity.set(quantity.get());
        rep.stockItemBarcode = stockItemBarcode;
        rep.transactionCount.set(transactionCount.get());
        setMustClone(true);
        isCloned = true;
        return rep;
    }

    /**
     * Needs vClone to be non-null. transactionCount is restored through its setter, so that step
     * also calls changeObjectState; the other fields are set directly.
     */
    public void rollBack() {

        balanceBf.set(vClone.balanceBf.get());
        comment.set(vClone.comment.get());
        newDate.set(vClone.newDate.get());
        purchaseCode = vClone.purchaseCode;
        quantity.set(vClone.quantity.get());
        stockItemBarcode = vClone.stockItemBarcode;
        setTransactionCount(vClone.getTransactionCount());

    }

    public Replenishment() {
    }

    /**
     * Values are set before initializeListener runs, so filling the properties here does not go
     * through the setters. The object starts Unchanged with mustClone on.
     */
    public Replenishment(Float balanceBf, String comment, String purchaseCode, Float quantity, String stockItemBarcode, Integer transactionCount, Date date, DataAccess de) {
        super(de);
        this.newDate.set(date);
        this.balanceBf.set(balanceBf);
        this.comment.set(comment);
        this.quantity.set(quantity);
        this.stockItemBarcode = stockItemBarcode;
        this.purchaseCode = purchaseCode;
        this.transactionCount.set(transactionCount);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }

    /**
     * Sets no values, listeners or mustClone flag; only the DataAccess is passed up.
     */
    public Replenishment(DataAccess dbAccess) {
        super(dbAccess);

    }

    @Override
    public void insert() throws Exception {
        try {
            // Date is quoted as a column name, and parameters follow the column order of the
            // statement.
            String query = "INSERT INTO Replenishment (balanceBf,comment,purchaseCode,quantity,stockItemBarcode,transactionCount,\"Date\") VALUES(?,?,?,?,?,?,?)";
            dt.performDbOperation(query, new ParameterValue[]{
                    new ParameterValue("balanceBf", JDBCType.FLOAT, balanceBf.get()),
                    new ParameterValue("comment", JDBCType.VARCHAR, comment.get()),
                    new ParameterValue("purchaseCode", JDBCType.VARCHAR, purchaseCode),
                    new ParameterValue("quantity", JDBCType.FLOAT, quantity.get()),
                    new ParameterValue("stockItemBarcode", JDBCType.VARCHAR, stockItemBarcode),
                    new ParameterValue("transactionCount", JDBCType.INTEGER, transactionCount.get()),
                    new ParameterValue("Date", JDBCType.DATE, newDate.get())});
            vClone = testClone();

        } catch (Exception ex) {
            // rollBack runs only when a snapshot exists, which a new object may not have. Clearing
            // isCloned lets the next setter take a fresh snapshot.
            if (vClone != null) {
                rollBack();
            }
            isCloned = false;
            throw ex;
        }

    }

    @Override
    public void update() throws Exception {

        try {
            // The new values go into SET, and the snapshot's transactionCount is the key. For
            // example, if the snapshot holds 5 and the field now holds 6, the row with 5 is
            // updated to 6.
            String query = "UPDATE Replenishment set balanceBf=?,comment=?, purchaseCode=?,quantity=?,stockItemBarcode=?,transactionCount=?,\"Date\"=? where transactionCount=?";

            dt.performDbOperation(query, new ParameterValue[]{new ParameterValue("balanceBf", JDBCType.FLOAT, balanceBf.get()),
                    new ParameterValue("comment", JDBCType.VARCHAR, comment.get()),
                    new ParameterValue("purchaseCode", JDBCType.VARCHAR, purchaseCode),
                    new ParameterValue("quantity", JDBCType.FLOAT, quantity.get()),
                    new ParameterValue("stockItemBarcode", JDBCType.VARCHAR, stockItemBarcode),
                    new ParameterValue("transactionCount", JDBCType.INTEGER, transactionCount.get()),
                    new ParameterValue("Date", JDBCType.DATE, newDate.get()),
                    //where clause 
                    new ParameterValue("cloneTransactionCount", JDBCType.INTEGER, vClone.transactionCount.get())}, true);
            vClone = testClone();

        } catch (Exception ex) {

            // Unlike insert, rollBack is called without a null check here, so update needs vClone
            // to be set. A BaseConcurrencyException is replaced by one with a fixed user-facing
            // message; other exceptions are rethrown unchanged.
            rollBack();
            isCloned = false;
            if (ex instanceof BaseConcurrencyException) {
                throw new BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
            } else {
                throw ex;
            }

        }

    }

    @Override
    public void delete() throws Exception {
        // Deletes by the current transactionCount, not by the snapshot's.
        String query = "Delete FROM Replenishment where transactionCount=?";
        dt.performDbOperation(query, new ParameterValue[]{new ParameterValue("transactionCount", JDBCType.INTEGER, transactionCount.get())});

    }

    @Override
    public void beforeInsert() {

//persisting foreign keys
        try {
            // Numbering comes from the purchase's company when a purchase is found, otherwise from
            // the stock item's company. For example, a company lastTransactionCount of 41 becomes
            // 42, this row takes 42, and the company row is updated before the insert.
            if (getParentPurchase() != null) {
                parentPurchase.getParentCompanyName().setLastTransactionCount(parentPurchase.getParentCompanyName().getLastTransactionCount() + 1);

                setTransactionCount(parentPurchase.getParentCompanyName().getLastTransactionCount());
                try {
                    parentPurchase.getParentCompanyName().update();
                } catch (Exception e) {
                    throw e;
                }
            } else {
                // getParentStockItem is called several times here, but after the first load it
                // returns the cached object without querying again.
                getParentStockItem().getParentCompany().setLastTransactionCount(getParentStockItem().getParentCompany().getLastTransactionCount() + 1);
                setTransactionCount(getParentStockItem().getParentCompany().getLastTransactionCount());
                try {
                    getParentStockItem().getParentCompany().update();
                } catch (Exception e) {
                    throw e;
                }

            }

        } catch (Exception ex) {
            // Failures here are logged and rethrown, so the insert does not go ahead.
            try {
                throw ex;
            } catch (Exception ex1) {
                Logger.getLogger(Replenishment.class.getName()).log(Level.SEVERE, null, ex1);
                throw new RuntimeException(ex1);
            }
        }
    }

    @Override
    public void afterInsert() {
    }

    @Override
    public void beforeUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Searchable getSearchable() {
        // Column names match the insert and update statements, including the quoted "Date".
        Searchable sb = new Searchable();
        sb.setTableName("Replenishment");
        String[] parameter = new String[7];
        parameter[0] = "balanceBf";
        parameter[1] = "comment";
        parameter[2] = "purchaseCode";
        parameter[3] = "quantity";
        parameter[4] = "stockItemBarcode";
        parameter[5] = "transactionCount";
        parameter[6] = "\"Date\"";
        sb.setParameters(parameter);
        return sb;
    }

    @Override
    public void initializeListener() {
        // Edits made directly on the properties, for example through UI bindings, are routed into
        // the setters so they also snapshot and mark state. The setter sets the same value again,
        // which JavaFX does not report as a change, so the listener does not loop.
        balanceBf.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                setBalanceBf((float) newValue);
            }
        });

        comment.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setComment(newValue);
            }
        });

        quantity.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setQuantity((float) newValue);
            }
        });

        transactionCount.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setTransactionCount((int) newValue);
            }
        });
    }

}
