/*
 * Holds one stock issue row (balance, quantity, transaction count, comment, stock item barcode and
 * sale invoice number) as JavaFX properties and writes it to the ISSUE table through the
 * DataAccess given to the constructor. When cloning is enabled, the first setter call copies the
 * current values into vClone and then marks the object changed. update finds its row by that
 * snapshot's transaction count, and rollBack restores every field from it. The parent stock item
 * and sale are loaded lazily by barcode and invoice number. Before an insert, the parent company's
 * transaction counter is advanced and becomes this issue's count.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.SaleList;
import com.sylator.santa.list.StockItemList;

import java.sql.JDBCType;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class Issue extends DbEntity {

    /**
     * Snapshot taken by the first setter call while isCloned is false, and replaced after each
     * successful insert or update; update reads its transaction count for the WHERE clause.
     */
    public Issue vClone;

    /**
     * Becomes true once clone() has run on this object, which stops later setters from overwriting
     * vClone; the failure path of insert clears it so the next change takes a fresh snapshot.
     */
    private boolean isCloned;

    public Issue(DataAccess dbAccess) {

        super(dbAccess);
    }

    /**
     * Listeners are attached only after every field is written, so these starting values do not
     * pass through the setters and no snapshot is taken yet.
     */
    public Issue(float balance, float quantity, int transactionCount, String comment, String stockItemBarcode, int saleInvoiceNumber, DataAccess dbAccess) {

        super(dbAccess);

        isConstructor = true;

        this.balanceProperty().set(balance);
        this.quantityProperty().set(quantity);
        this.transactionCountProperty().set(transactionCount);
        this.commentProperty().set(comment);
        this.stockItemBarcode = stockItemBarcode;
        this.saleInvoiceNumberProperty().set(saleInvoiceNumber);

        //Set clone settings
        setMustClone(true);
        // With cloning enabled, the first later setter call takes the snapshot.
        setState(ObjectState.Unchanged);

        isConstructor = false;

        initializeListener();

    }

    /**
     * Instance initializers run after super(dbAccess) returns, so this holds the DataAccess the
     * superclass stored; clone, insert, update and delete all use it.
     */
    private DataAccess dataAccess = getDbAccess();

    public void setParentStockItem(StockItem stockItem) {

        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.parentStockItem = stockItem;

        // Only the barcode is persisted: a null stock item clears it to an empty string, and a
        // non-null one stores its item code as text.
        this.stockItemBarcode = stockItem == null ? "" : stockItem.getItemCode() + "";

        changeObjectState();

    }

    public void loadParentStockItem() {

        StockItemList stockItemList = new StockItemList(getDbAccess());

        String query = "Select * From STOCKITEM Where barCode =?";
        stockItemList.selectAll(query, new ParameterValue[]{
            new ParameterValue("barCode", JDBCType.VARCHAR, stockItemBarcode)
        });

        // When no row matches, parentStockItem stays null, so getParentStockItem returns null and
        // queries again on its next call.
        if (stockItemList.getOriginalList().size() > 0) {
            parentStockItem = stockItemList.getOriginalList().get(0);
        }
    }

    /**
     * Loads on demand; once a stock item is set or found it is cached and no further query runs.
     */
    public StockItem getParentStockItem() {

        if (parentStockItem == null) {
            loadParentStockItem();
        }
        return parentStockItem;
    }

    private StockItem parentStockItem;

    private FloatProperty balance = new SimpleFloatProperty();

    public FloatProperty balanceProperty() {
        return this.balance;
    }

    public float getBalance() {

        return this.balanceProperty().get();
    }

    /**
     * When called directly, the snapshot is taken before the new value is written, so vClone holds
     * the prior balance; every setter below uses the same order.
     */
    public void setBalance(float balance) {
        if (!isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.balanceProperty().set(balance);
    }

    private FloatProperty quantity = new SimpleFloatProperty();

    public FloatProperty quantityProperty() {
        return this.quantity;
    }

    public float getQuantity() {

        return this.quantityProperty().get();
    }

    public void setQuantity(float quantity) {
        if (!isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.quantityProperty().set(quantity);
    }

    private IntegerProperty transactionCount = new SimpleIntegerProperty();

    public IntegerProperty transactionCountProperty() {
        return this.transactionCount;
    }

    public int getTransactionCount() {

        return this.transactionCountProperty().get();
    }

    public void setTransactionCount(int transactionCount) {
        if (!isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.transactionCountProperty().set(transactionCount);
    }

    public void setParentSale(Sale sale) {

        if (!isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        // Only the invoice number is stored, 0 for a null sale; the cached parentSale field is
        // left as it is.
        this.saleInvoiceNumberProperty().set(sale == null ? 0 : sale.getInvoiceNumber());
    }

    public void loadParentSale() {

        SaleList saleList = new SaleList();

        String query = "Select * From Sale Where invoiceNumber =?";
        saleList.selectAll(query, new ParameterValue[]{
            new ParameterValue("invoiceNumber", JDBCType.INTEGER, saleInvoiceNumberProperty().get())
        });

        // As with the stock item, no match leaves parentSale null and the next getParentSale call
        // queries again.
        if (saleList.getOriginalList().size() > 0) {
            parentSale = saleList.getOriginalList().get(0);
        }
    }

    public Sale getParentSale() {

        if (parentSale == null) {
            loadParentSale();
        }
        return parentSale;
    }

    private Sale parentSale;

    private StringProperty comment = new SimpleStringProperty();

    public StringProperty commentProperty() {
        return this.comment;
    }

    public String getComment() {

        return this.commentProperty().get();
    }

    public void setComment(String comment) {
        if (!isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.commentProperty().set(comment);
    }

    private IntegerProperty saleInvoiceNumber = new SimpleIntegerProperty();

    public IntegerProperty saleInvoiceNumberProperty() {
        return this.saleInvoiceNumber;
    }

    public int getSaleInvoiceNumber() {

        return this.saleInvoiceNumberProperty().get();
    }

    public void setSaleInvoiceNumber(int saleInvoiceNumber) {
        if (!isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.saleInvoiceNumberProperty().set(saleInvoiceNumber);
    }

    private String stockItemBarcode;

    /**
     * The copy is built with the DataAccess-only constructor, so it has no listeners, and cloning
     * is turned off on it; the parent stock item and sale are not copied. Marking this object
     * isCloned makes later setters keep the existing snapshot.
     */
    @Override
    public Issue clone() {

        Issue issue = new Issue(this.dataAccess);
        issue.setMustClone(false);

        issue.balance.set(this.balance.get());

        issue.comment.set(this.comment.get());

        issue.quantity.set(this.quantity.get());

        issue.saleInvoiceNumber.set(this.saleInvoiceNumber.get());

        issue.stockItemBarcode = this.stockItemBarcode;

        issue.transactionCount.set(this.transactionCount.get());

        this.setMustClone(true);
        this.isCloned = true;
        return issue;

    }

    /**
     * Requires vClone to be non-null, so a setter, insert or update must have taken a snapshot
     * first.
     */
    protected void rollBack() {

        balance.set(vClone.balance.get());

        comment.set(vClone.comment.get());

        quantity.set(vClone.quantity.get());

        saleInvoiceNumber.set(vClone.saleInvoiceNumber.get());

        stockItemBarcode = vClone.stockItemBarcode;

        transactionCount.set(vClone.transactionCount.get());

        this.setMustClone(true);

    }

    /**
     * On failure the fields are restored from the snapshot and isCloned is cleared; the exception
     * is rethrown only into the inner catch and logged there, so callers of insert never see it.
     */
    @Override
    public void insert() {

        try {

            String query = "INSERT INTO ISSUE( balance, quantity, transactionCount, comment,"
                    + "stockItemBarcode, saleInvoiceNumber) Values(?,?,?,?,?,?)";

            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("balance", JDBCType.FLOAT, balance.get()),
                new ParameterValue("quantity", JDBCType.FLOAT, quantity.get()),
                new ParameterValue("transactionCount", JDBCType.INTEGER, transactionCount.get()),
                new ParameterValue("comment", JDBCType.VARCHAR, comment.get()),
                new ParameterValue("stockItemBarcode", JDBCType.VARCHAR, stockItemBarcode),
                new ParameterValue("saleInvoiceNumber", JDBCType.INTEGER, saleInvoiceNumber.get()),};

            dataAccess.performDbOperation(query, parameterValues);
            // Retaking the snapshot after success lets a following update match the row by the
            // count just written.
            vClone = clone();

        } catch (Exception e) {
            this.rollBack();
            this.isCloned = false;
            try {
                throw e;
            } catch (Exception ex) {
                Logger.getLogger(Issue.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    /**
     * Parameters follow the placeholder order: the six SET values, then the snapshot's transaction
     * count for WHERE. Example: snapshot count 7 and current count 9 give SET transactionCount=9
     * WHERE transactionCount=7.
     */
    @Override
    public void update() throws ConsequentialConcurrencyException, Exception {

        try {

            String query = "UPDATE ISSUE SET  "
                    + " balance=?, quantity=?, transactionCount=?, comment=?,"
                    + "stockItemBarcode=?, saleInvoiceNumber=? WHERE transactionCount=? ";

            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("balance", JDBCType.FLOAT, balance.get()),
                new ParameterValue("quantity", JDBCType.FLOAT, quantity.get()),
                new ParameterValue("transactionCount", JDBCType.INTEGER, transactionCount.get()),
                new ParameterValue("comment", JDBCType.VARCHAR, comment.get()),
                new ParameterValue("stockItemBarcode", JDBCType.VARCHAR, stockItemBarcode),
                new ParameterValue("saleInvoiceNumber", JDBCType.INTEGER, saleInvoiceNumber.get()),
                new ParameterValue("cloneTransactionCount", JDBCType.INTEGER, vClone.transactionCount.get()),};

            dataAccess.performDbOperation(query, parameterValues, true);
            vClone = clone();

        } catch (Exception e) {
            // A BaseConcurrencyException is rethrown as ConsequentialConcurrencyException carrying
            // only its message; any other failure propagates unchanged, and in both cases vClone
            // keeps its old values.
            if (e instanceof BaseConcurrencyException) {
                throw new ConsequentialConcurrencyException(e.getMessage(), null);
            } else {
                throw e;
            }
        }
    }

    @Override
    public void delete() throws Exception {

        try {

            // Keyed on the current transactionCount, not the snapshot's. Failures are logged and
            // rethrown.
            String query = "DELETE FROM ISSUE WHERE transactionCount=?";
            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("cloneTransactionCount", JDBCType.INTEGER, transactionCount.get())
            };

            dataAccess.performDbOperation(query, parameterValues);

        } catch (Exception ex) {
            Logger.getLogger(Issue.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }

    }

    /**
     * The six column names are the same ones insert and update write, for table Issue.
     */
    @Override
    public Searchable getSearchable() {

        Searchable searchable = new Searchable();

        searchable.setTableName("Issue");

        String[] parameters = new String[6];

        parameters[0] = "balance";

        parameters[1] = "quantity";

        parameters[2] = "transactionCount";

        parameters[3] = "comment";

        parameters[4] = "stockItemBarcode";

        parameters[5] = "saleInvoiceNumber";

        searchable.setParameters(parameters);

        return searchable;
    }

    /**
     * Reads the parentStockItem field directly rather than through getParentStockItem, so
     * setParentStockItem or a prior load must have run first. Example: a company count of 41
     * becomes 42 and this issue takes 42. Failures leave as an unchecked RuntimeException.
     */
    @Override
    public void beforeInsert() {

        try {

            parentStockItem.getParentCompany().setLastTransactionCount(
                    parentStockItem.getParentCompany().getLastTransactionCount() + 1);
            // The counter is advanced in memory before the company is saved. If that save fails,
            // the exception is logged and rethrown, so the insert does not go ahead.
            transactionCountProperty().set(parentStockItem.getParentCompany().getLastTransactionCount());

            try {

                parentStockItem.getParentCompany().update();
            } catch (Exception e) {

                throw e;

            }
        } catch (Exception ex) {
            Logger.getLogger(Purchase.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }

    }

    @Override
    public void afterInsert() {

        // Clears the changed state that the setters set through changeObjectState, now that the
        // row is stored.
        this.setState(ObjectState.Unchanged);

    }

    @Override
    public void beforeUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterUpdate() {

        this.setState(ObjectState.Unchanged);
    }

    /**
     * Routes every property change, including writes made through the exposed property objects,
     * into the matching setter so the snapshot and object state follow; the setter then sets the
     * value the property already holds, which fires no second change.
     */
    @Override
    public void initializeListener() {

        saleInvoiceNumber.addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // The cast relies on JavaFX passing an Integer for integer properties and a Float
                // for float properties.
                setSaleInvoiceNumber((Integer) newValue);
            }
        });

        comment.addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setComment(newValue);
            }
        });

        transactionCount.addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setTransactionCount((Integer) newValue);
            }
        });

        quantity.addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                setQuantity((Float) newValue);
            }
        });

        balance.addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                setBalance((Float) newValue);
            }
        });

    }
}
