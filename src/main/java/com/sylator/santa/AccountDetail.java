/*
 * Models an account entry with observable number, name, type and flag values, plus an unsaved
 * amount and a link to a parent Sale, and stores it in the AccountDetail table. initializeListener
 * attaches change listeners that call the setters, so edits made directly on the exposed
 * properties also reach the setters. Each setter snapshots the current values into vClone on the
 * first change and calls changeObjectState. insert and update refresh that snapshot after a
 * successful write, and update finds the stored row by the snapshot's accNumber and accType.
 * Changes to amount increment a counter on the parent Sale.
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

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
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

public class AccountDetail extends DbEntity {

    /**
     * Public and without a setter, so it is not snapshotted, not copied by clone and not written
     * to the table.
     */
    public StringProperty chequeNumber = new SimpleStringProperty("");
    public AccountDetail vClone;
    private boolean isCloned;
    private IntegerProperty position = new SimpleIntegerProperty();

    /**
     * The result comes only from isDefault: 10 when it is set and 0 otherwise. The value stored by
     * setPosition can be read only through positionProperty.
     */
    public int getPosition() {
        return isDefault.get() ? 10 : 0;
    }

    public void setPosition(int position) {
        // Uses the same snapshot-on-first-change rule as the other setters. Here the value is set
        // before changeObjectState runs.
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.position.set(position);
        changeObjectState();
    }

    public IntegerProperty positionProperty() {
        return position;
    }
    private BooleanProperty isDeleted = new SimpleBooleanProperty(false);

    public boolean getIsDeleted() {
        return isDeleted.get();
    }

    public void setIsDeleted(boolean isDeleted) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.isDeleted.set(isDeleted);
        changeObjectState();
    }

    public BooleanProperty isDeletedProperty() {
        return isDeleted;
    }

    private BooleanProperty isDefault = new SimpleBooleanProperty(false);

    public boolean getIsDefault() {
        return isDefault.get();
    }

    public void setIsDefault(boolean isDefault) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.isDefault.set(isDefault);
        changeObjectState();
    }

    public BooleanProperty isDefaultProperty() {
        return isDefault;
    }
    private BooleanProperty isDisable = new SimpleBooleanProperty(false);

    public boolean getIsDisable() {
        return isDisable.get();
    }

    public void setIsDisable(boolean isDisable) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.isDisable.set(isDisable);
        changeObjectState();
    }

    public BooleanProperty isDisableProperty() {
        return isDisable;
    }
    /**
     * Package-visible link read by the amount listener; while it is null, amount changes notify
     * nothing.
     */
    Sale parentSale;

    public Sale getParentSale() {
        return parentSale;
    }

    public void setParentSale(Sale parentSale) {
        this.parentSale = parentSale;
    }
    private DoubleProperty amount = new SimpleDoubleProperty();

    public double getAmount() {
        return amount.get();
    }

    /**
     * Sets the value without snapshotting or calling changeObjectState, and the amount is never
     * persisted. The amount listeners still fire on a change.
     */
    public void setAmount(double amount) {
        this.amount.set(amount);

    }

    public DoubleProperty amountProperty() {
        return amount;
    }

    private StringProperty accName = new SimpleStringProperty();

    public StringProperty accNameProperty() {
        return accName;
    }

    public String getAccName() {
        return accName.get();
    }

    public void setAccName(String accName) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.accName.set(accName);
    }

    private StringProperty accNumber = new SimpleStringProperty();

    public StringProperty accNumberProperty() {
        return accNumber;
    }

    public String getAccNumber() {
        return accNumber.get();
    }

    public void setAccNumber(String accNumber) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.accNumber.set(accNumber);
    }
    private StringProperty accType = new SimpleStringProperty();

    public StringProperty accAccTypeProperty() {
        return accType;
    }

    public String getAccType() {
        return accType.get();
    }

    public void setAccType(String accType) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.accType.set(accType);
    }

    /**
     * Captured once after the superclass constructor has run, and passed to the copy that clone
     * builds.
     */
    DataAccess dt = getDbAccess();

    public AccountDetail(DataAccess dbAccess) {
        super(dbAccess);
    }

    /**
     * The properties are set before initializeListener runs, so these initial values fire no
     * listeners and take no snapshot. A null Boolean argument throws NullPointerException when it
     * is unboxed into the boolean property.
     */
    public AccountDetail(String accNumber, String accName, String accType, Boolean isDefault, DataAccess dbAccess) {
        super(dbAccess);
        this.isDefault.set(isDefault);
        this.accNumber.set(accNumber);
        this.accName.set(accName);
        this.accType.set(accType);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }

    public AccountDetail(String accNumber, String accName, String accType, Boolean isDefault, Boolean isDisable, Boolean isDeleted, DataAccess dbAccess) {
        super(dbAccess);
        this.isDefault.set(isDefault);
        this.accNumber.set(accNumber);
        this.accName.set(accName);
        this.accType.set(accType);
        this.isDisable.set(isDisable);
        this.isDeleted.set(isDeleted);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();

    }

    /**
     * Follows the same order as the other constructors, except that accType is left null.
     */
    public AccountDetail(String accNumber, String accName, Boolean isDefault, Boolean isDisable, Boolean isDeleted, DataAccess dbAccess) {
        super(dbAccess);
        this.isDefault.set(isDefault);
        this.accNumber.set(accNumber);
        this.accName.set(accName);
        this.isDisable.set(isDisable);
        this.isDeleted.set(isDeleted);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();

    }

    /**
     * Registers amount with the inherited bps helper; no constructor calls this, so it must be
     * called separately.
     */
    public void setBindingInitialization() {
        bps.addPropertyChangeSupportFor(amount);
    }

    /**
     * Copies only the six persisted fields, so amount, position, chequeNumber and parentSale keep
     * their defaults in the copy. The copy comes from the single-argument constructor, which
     * attaches no listeners, so setting its values calls no setters. isCloned is set on this
     * object, which stops further snapshots until a failed insert clears it.
     */
    @Override
    public AccountDetail clone() {
        AccountDetail accountDetail = new AccountDetail(dt);
        setMustClone(false);
        accountDetail.accNumber.set(accNumber.get());
        accountDetail.accName.set(accName.get());
        accountDetail.accType.set(accType.get());
        accountDetail.isDefault.set(isDefault.get());
        accountDetail.isDisable.set(isDisable.get());
        accountDetail.isDeleted.set(isDeleted.get());
        setMustClone(true);
        isCloned = true;
        return accountDetail;
    }

    /**
     * Listeners are attached, so each value that actually changes here also runs the matching
     * setter and changeObjectState. vClone must be non-null.
     */
    protected void rollBack() {
        accNumber.set(vClone.accNumber.get());
        accName.set(vClone.accName.get());
        accType.set(vClone.accType.get());
        isDefault.set(vClone.isDefault.get());
        isDisable.set(vClone.isDisable.get());
        isDeleted.set(vClone.isDeleted.get());
        setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        try {
            String query = "INSERT INTO AccountDetail(accNumber,accName,accType,isDefault,isDisable,isDeleted) Values(?,?,?,?,?,?)";
            ParameterValue[] parameterValues = {
                new ParameterValue("accNumber", JDBCType.VARCHAR, accNumber.get()),
                new ParameterValue("accName", JDBCType.VARCHAR, accName.get()),
                new ParameterValue("accType", JDBCType.VARCHAR, accType.get()),
                new ParameterValue("isDefault", JDBCType.CHAR, isDefault.get()),
                new ParameterValue("isDisable", JDBCType.CHAR, isDisable.get()),
                new ParameterValue("isDeleted", JDBCType.CHAR, isDeleted.get())
            };
            getDbAccess().performDbOperation(query, parameterValues);
            vClone = clone();

        } catch (Exception e) {
            if (vClone != null) {
                rollBack();
            }
            // Clearing isCloned lets the next edit take a fresh snapshot.
            isCloned = false;
            throw e;
        }
    }

    @Override
    public void update() throws Exception {
        try {
            // The row is found by the snapshot's accNumber and accType, so both can change in one
            // update. Moving number N from type Savings to Current sets accType='Current' WHERE
            // accNumber='N' and accType='Savings'.
            String query = "UPDATE AccountDetail SET accNumber=?, accName=?,accType=?,isDefault=?, isDisable=?,isDeleted=? WHERE accNumber=? and accType=?";
            ParameterValue[] parameterValues = {
                new ParameterValue("accNumber", JDBCType.VARCHAR, accNumber.get()),
                new ParameterValue("accName", JDBCType.VARCHAR, accName.get()),
                new ParameterValue("accType", JDBCType.VARCHAR, accType.get()),
                new ParameterValue("isDefault", JDBCType.CHAR, isDefault.get()),
                new ParameterValue("isDisable", JDBCType.CHAR, isDisable.get()),
                new ParameterValue("isDeleted", JDBCType.CHAR, isDeleted.get()),
                new ParameterValue("accNumber", JDBCType.VARCHAR, vClone.accNumber.get()),
                new ParameterValue("accType", JDBCType.VARCHAR, vClone.accType.get())};
            getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = clone();

        } catch (Exception e) {
            // Only concurrency failures are translated, and they keep their message; any other
            // exception is rethrown unchanged.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            }
            throw e;
        }
    }

    @Override
    public void delete() {
        // Deletes by the current accNumber rather than the snapshot's, removing every row with
        // that number whatever its accType. The checked exception is wrapped in RuntimeException
        // because this override declares no throws clause.
        String query = "DELETE FROM AccountDetail WHERE accNumber=?";
        ParameterValue[] parameterValues = new ParameterValue[]{
            new ParameterValue("accNumber", JDBCType.VARCHAR, accNumber.get())};
        try {
            getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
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
        // Adds one to parentSale.trackerAmountDetail on each invalidation. The ChangeListener
        // below reads the new value on each change, which leaves the property valid, so every
        // later change invalidates it again.
        amount.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                if (parentSale != null) {
                    parentSale.trackerAmountDetail.set(parentSale.trackerAmountDetail.get() + 1);
                }
            }
        });

        // Passes the new value back through setAmount. That set finds the same value already in
        // place, so nothing changes and the listener does not loop.
        amount.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                try {
                    if (!newValue.equals("")) {
                        setAmount((double) newValue);

                    }
                } catch (Exception exception) {
                }
            }
        });

        // Sends direct property edits through setAccName. The setter's own set finds the value
        // already present, so this listener does not fire again and the recursion stops after one
        // pass. Empty strings are not passed on, and a null value makes equals throw, which the
        // catch absorbs.
        accName.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                try {
                    if (!newValue.equals("")) {
                        setAccName(newValue);

                    }
                } catch (Exception exception) {
                }
            }
        });

        accNumber.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                try {
                    if (!newValue.equals("")) {
                        // By the time this runs, the property already holds newValue, so the fresh
                        // copy is patched with oldValue. If the user types A2 over A1, vClone
                        // keeps A1, the key the stored row still has, for update's WHERE clause.
                        if (!isCloned && isMustClone()) {
                            vClone = AccountDetail.this.clone();
                            vClone.accNumber.set(oldValue);
                        }
                        setAccNumber(newValue);
                    }
                } catch (Exception exception) {
                }
            }
        });
        // The Boolean flags have no empty check. Each change calls the setter, whose own set makes
        // no change for the same value.
        isDefault.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                setIsDefault(newValue);
            }
        });

        isDisable.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                setIsDisable(newValue);
            }
        });
        isDeleted.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                setIsDeleted(newValue);
            }
        });
    }

    @Override
    public String toString() {
        // Returns null when accName was never set.
        return accName.get();
    }
}
