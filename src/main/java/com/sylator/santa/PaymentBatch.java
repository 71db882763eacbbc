/*
 * Models a payment batch row as JavaFX properties so forms can bind to it, and persists it to the
 * PaymentBatch table through DbEntity's data access. Edits go through setters that copy the state
 * before the first change into vClone via clone(). rollBack() restores that copy, and update()
 * uses it to find the row by its previous batchCode. Listeners on amount, amountDeposited and
 * tellerNo send direct property changes through the same snapshot path. totalAmountBinding sums
 * the attached BatchSale amounts and writes the total back into amount, and generateCode builds
 * new batch codes from the Company table's counter.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.BatchSaleDataList;
import com.sylator.santa.list.CompanyDataList;

import java.sql.Date;
import java.sql.JDBCType;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.Observable;
import javafx.beans.binding.StringBinding;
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

public class PaymentBatch extends DbEntity {

    public boolean edited = false;
    public boolean isReadOnly = false;
    /**
     * getHistories returns this list itself, so callers edit this same list and bound views see
     * their changes.
     */
    private ObservableList<PaymentBatchHistory> histories
            = FXCollections.observableArrayList();

    public ObservableList<PaymentBatchHistory> getHistories() {
        return histories;
    }

    /**
     * Builds a separate copy, with a new BatchSale object for each attached sale. Fields are
     * copied through the public setters. setState(getState()) then overrides whatever state those
     * setters left. The final result.clone() makes the copy's rollback snapshot equal to the
     * copied values, so rolling the copy back straight away restores exactly what was copied.
     */
    public PaymentBatch deepClone() {
        PaymentBatch result = new PaymentBatch(dt);
        result.setAccountNo(accountNo.get());
        result.setAmount(amount.get());
        result.setAmountDeposited(amountDeposited.get());
        result.setAmountNotCash(amountNotCash.get());
        result.setBankName(bankName.get());
        result.setBatchCode(batchCode.get());
        result.setBatchUser(batchUser.get());
        result.setDateCreated(dateCreated.get());
        result.setRemark(remark.get());
        result.setSn(sn);
        result.setStatus(status.get());
        result.setStore(store.get());
        result.setSyncError(syncError.get());
        result.setSyncFlag(syncFlag.get());
        result.setTellerNo(tellerNo.get());
        result.setState(getState());
        this.getBatchSales().forEach((val) -> {
            BatchSale batchSale = new BatchSale(dt);
            batchSale.setAmount(val.getAmount());
            batchSale.setAmountNotCash(val.getAmountNotCash());
            batchSale.setBatchCode(val.getBatchCode());
            batchSale.setInvoiceNumber(val.getInvoiceNumber());
            batchSale.setSalesChannel(val.getSalesChannel());
            batchSale.setSn(val.getSn());
            batchSale.setState(val.getState());
            result.getBatchSales().add(batchSale);
        });
        result.vClone = result.clone();
        return result;
    }
    /**
     * This is a field rather than a local so the lambda in resetNumbering can increment it,
     * because Java lambdas cannot assign captured locals.
     */
    int counter = 0;
    public double initialAmt;

    public double initialAmountDeposited = 0.00;

    private DoubleProperty currentAmt = new SimpleDoubleProperty();

    public double getCurrentAmt() {
        return this.currentAmt.get();
    }

    public void setCurrentAmt(double currentAmt) {
        this.currentAmt.set(currentAmt);
    }

    public DoubleProperty currentAmtProperty() {
        return currentAmt;
    }

    /**
     * Renumbers the sales by list order starting at 1. For example, three sales get sn 1, 2 and 3,
     * whatever their old numbers were.
     */
    public void resetNumbering() {
        counter = 0;
        batchSales.forEach((val) -> {
            counter++;
            val.setSn(counter);
        });
    }

    private DoubleProperty amountNotCash = new SimpleDoubleProperty();

    public double getAmountNotCash() {
        return this.amountNotCash.get();
    }

    /**
     * Shows the pattern shared by the tracked setters. The first change after a snapshot reset
     * calls clone(), which copies the current, not yet changed, values into vClone and sets
     * isCloned. Later changes therefore keep that original snapshot for rollBack. Only after that
     * is the value written and changeObjectState called.
     */
    public void setAmountNotCash(double amount) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        this.amountNotCash.set(amount);
        changeObjectState();
    }

    public DoubleProperty amountNotCashProperty() {
        return amountNotCash;
    }

    private DoubleProperty amountDeposited
            = new SimpleDoubleProperty();

    public double getAmountDeposited() {
        return this.amountDeposited.get();
    }

    public void setAmountDeposited(double amountDeposited) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        this.amountDeposited.set(amountDeposited);
        changeObjectState();
    }

    public DoubleProperty amountDepositedProperty() {
        return amountDeposited;
    }
    private StringProperty adminRemark = new SimpleStringProperty("");

    public StringProperty adminRemarkProperty() {
        return adminRemark;
    }

    public String getAdminRemark() {
        return adminRemark.get();
    }

    /**
     * Unlike the other setters, this takes no snapshot and does not call changeObjectState.
     * adminRemark is also absent from clone, rollBack, insert and update.
     */
    public void setAdminRemark(String remark
    ) {
        this.adminRemark.set(remark);
    }

    private StringProperty remark = new SimpleStringProperty("");

    public StringProperty remarkProperty() {
        return remark;
    }

    public String getRemark() {
        return remark.get();
    }

    public void setRemark(String remark
    ) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        this.remark.set(remark);
        changeObjectState();
    }

    private StringProperty accountNo = new SimpleStringProperty("");

    public StringProperty accountNoProperty() {
        return accountNo;
    }

    public String getAccountNo() {
        return accountNo.get();
    }

    public void setAccountNo(String accountNo
    ) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        this.accountNo.set(accountNo);
        changeObjectState();
    }

    private StringProperty bankName = new SimpleStringProperty("");

    public StringProperty bankNameProperty() {
        return bankName;
    }

    public String getBankName() {
        return bankName.get();
    }

    public void setBankName(String bankName
    ) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        this.bankName.set(bankName);
        changeObjectState();
    }

    public int getSn() {
        return sn;
    }

    private StringProperty dateCreatedString = new SimpleStringProperty("");

    public StringProperty dateCreatedStringProperty() {
        return dateCreatedString;
    }
    private StringProperty dueDateString = new SimpleStringProperty("");

    /**
     * Writes the plain int field directly, with no snapshot and no changeObjectState.
     */
    public void setSn(int sn) {
        this.sn = sn;
    }

    private StringProperty tellerNo = new SimpleStringProperty("");

    public StringProperty tellerNoProperty() {
        return tellerNo;
    }

    public String getTellerNo() {
        return tellerNo.get();
    }

    public void setTellerNo(String tellerNo) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        this.tellerNo.set(tellerNo);
        changeObjectState();
    }
    /**
     * New batches start with the Created name from BatchStatusEnum, stored as a string.
     */
    private StringProperty status = new SimpleStringProperty(BatchStatusEnum.Created.name());

    public StringProperty statusProperty() {
        return status;
    }

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        this.status.set(status);
        changeObjectState();
    }

    private StringProperty syncError = new SimpleStringProperty();

    public StringProperty syncErrorProperty() {
        return syncError;
    }

    public String getSyncError() {
        return syncError.get();
    }

    public void setSyncError(String syncError) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        this.syncError.set(syncError);
        changeObjectState();
    }
    private DoubleProperty amount = new SimpleDoubleProperty();

    public double getAmount() {
        return amount.get();
    }

    public void setAmount(double amount) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        this.amount.set(amount);
        changeObjectState();
    }

    public DoubleProperty amountProperty() {
        return amount;
    }
    private StringProperty batchCode = new SimpleStringProperty();

    public String getBatchCode() {
        return batchCode.get();
    }

    public void setBatchCode(String batchCode) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        this.batchCode.set(batchCode);
        changeObjectState();
    }

    public StringProperty batchCodeProperty() {
        return batchCode;
    }

    private BooleanProperty syncFlag
            = new SimpleBooleanProperty();

    /**
     * The flag is boxed for callers. A null passed to setSyncFlag fails on unboxing inside
     * syncFlag.set.
     */
    public Boolean getSyncFlag() {
        return syncFlag.get();
    }

    public void setSyncFlag(Boolean syncFlag) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        this.syncFlag.set(syncFlag);
        changeObjectState();
    }
    private StringProperty batchUser = new SimpleStringProperty("");

    public String getBatchUser() {
        return batchUser.get();
    }

    public void setBatchUser(String batchUser) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        this.batchUser.set(batchUser);
        changeObjectState();
    }

    public StringProperty batchUserProperty() {
        return batchUser;
    }

    public BooleanProperty syncFlagProperty() {
        return syncFlag;
    }
    private StringProperty store = new SimpleStringProperty();

    public StringProperty storeProperty() {
        return store;
    }

    public String getStore() {
        return store.get();
    }

    public void setStore(String store) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        changeObjectState();
        this.store.set(store);
    }

    /**
     * Defaults to today's date at midnight as a java.sql.Date, which extends java.util.Date.
     */
    private ObjectProperty<java.util.Date> dateCreated
            = new SimpleObjectProperty<>(Date.valueOf(LocalDate.now()));

    public java.util.Date getDateCreated() {
        return dateCreated.get();
    }

    public void setDateCreated(java.util.Date date) {
        if (!isCloned && isMustClone()) {
            vClone
                    = clone();
        }
        changeObjectState();
        dateCreated.set(date);
    }

    public ObjectProperty<java.util.Date> dateCreatedProperty() {
        return dateCreated;
    }

    private ObservableList<BatchSale> batchSales
            = FXCollections.observableArrayList();
    /**
     * vClone holds the snapshot that rollBack restores and whose batchCode update() matches
     * against. isCloned is set by clone() and cleared in insert's failure path, and while it is
     * true the setters take no new snapshot.
     */
    public PaymentBatch vClone;
    private boolean isCloned;

    public ObservableList<BatchSale> getBatchSales() {
        return batchSales;
    }

    /**
     * Appends the BatchSale rows with this batch's code to batchSales without clearing the list
     * first, so a second call adds the same rows again. Adding to the list also invalidates
     * totalAmountBinding.
     */
    public void loadSales() {
        BatchSaleDataList batchSaleDataList
                = new BatchSaleDataList(this.getDbAccess());
        batchSaleDataList.selectAll("Select * From BatchSale where batchCode=?",
                new ParameterValue[]{new ParameterValue("batchCode",
                    JDBCType.VARCHAR, batchCode.get())});
        batchSales.addAll(batchSaleDataList.getOriginalList());
    }

    /**
     * Batches are equal only when both batchCodes are non-null and equal. A batch with a null code
     * is not even equal to itself.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        PaymentBatch obj = (PaymentBatch) object;
        if (obj.batchCode.get() == null || batchCode.get() == null) {
            return false;
        }
        return batchCode.get().equals(obj.batchCode.get());
    }

    /**
     * This instance initializer runs after each constructor's super(...) call and before the
     * constructor body, so generateCode and clone can already use dt.
     */
    DataAccess dt = getDbAccess();
    private int sn;

    public PaymentBatch(DataAccess dt) {
        super(dt);
    }

    /**
     * Starts a new batch whose code is fetched from the Company table during construction.
     * Listeners are installed last so these direct sets do not trigger them.
     */
    public PaymentBatch(String batchUser, String store, DataAccess dt) {
        super(dt);
        this.batchUser.set(batchUser);
        this.store.set(store);
        tellerNo.set("");
        batchCode.set(generateCode());
        initializeListener();
    }

    /**
     * Reads the first Company row, takes its last payment batch count plus one, and left-pads it
     * to five digits. For example, count 41 with store code S1 gives 42, padded to 00042, and
     * returns Batch-S1-00042. A number of six or more digits gives a negative pad length, so the
     * loop adds nothing.
     */
    String generateCode() {
        CompanyDataList compList = new CompanyDataList(dt);
        String query = "Select * From Company";
        compList.selectAll(query, dt.getEmptyParameterValues());

        int count = compList.getOriginalList().get(0).getLastPaymentBatchCount();
        String result = Integer.toString(count + 1);
        int lengh = 5 - result.length();

        // left-pad the sequence number with zeros to five digits
        for (int i = 0; i < lengh; i++) {
            result = "0" + result;
        }
        result = "Batch-" + compList.getOriginalList().get(0).getStoreCode() + "-" + result;
        return result;
    }

    /**
     * Rebuilds a batch from stored columns, setting fields directly and so bypassing the
     * snapshotting setters. The state is then marked Unchanged and mustClone is turned on, so the
     * first later edit takes a snapshot. Listeners come last so the loading sets do not fire them.
     */
    public PaymentBatch(String batchCode, java.util.Date dateCreated,
            String batchUser, String status, Boolean syncFlag,
            String store, double amount, String tellerNo,
            String syncError, String remark, double amountNotCash,
            String accNo, String bankName, double amountDeposited, DataAccess dbAccess) {
        super(dbAccess);
        this.accountNo.set(accNo);
        this.bankName.set(bankName);
        this.amountDeposited.set(amountDeposited);
        this.amountNotCash.set(amountNotCash);
        this.remark.set(remark);
        this.batchUser.set(batchUser);
        this.syncFlag.set(syncFlag);
        this.batchCode.set(batchCode);
        this.store.set(store);
        this.dateCreated.set(dateCreated);
        this.status.set(status);
        this.amount.set(amount);
        this.tellerNo.set(tellerNo);
        this.syncError.set(syncError);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }

    /**
     * Produces a snapshot with mustClone off and no BatchSale list. Calling it also changes this
     * object: mustClone is turned on and isCloned is set, which is what stops the setters from
     * taking another snapshot.
     */
    @Override
    public PaymentBatch clone() {
        PaymentBatch obj = new PaymentBatch(dt);
        obj.setMustClone(false);
        obj.batchUser.set(batchUser.get());
        obj.syncFlag.set(syncFlag.get());
        obj.batchCode.set(batchCode.get());
        obj.store.set(store.get());
        obj.syncFlag.set(syncFlag.get());
        obj.dateCreated.set(dateCreated.get());
        obj.status.set(status.get());
        obj.amount.set(amount.get());
        obj.tellerNo.set(tellerNo.get());
        obj.syncError.set(syncError.get());
        obj.amountNotCash.set(amountNotCash.get());
        obj.remark.set(remark.get());
        obj.bankName.set(bankName.get());
        obj.accountNo.set(accountNo.get());
        obj.amountDeposited.set(amountDeposited.get());
        setMustClone(true);
        isCloned = true;

        return obj;
    }

    /**
     * Copies every snapshot field back from vClone, so vClone must already exist. Sets on amount,
     * amountDeposited and tellerNo fire their listeners when the value differs. Those listeners
     * call the matching setters and so reach changeObjectState.
     */
    protected void rollBack() {
        batchUser.set(vClone.batchUser.get());
        syncFlag.set(vClone.syncFlag.get());
        batchCode.set(vClone.batchCode.get());
        store.set(vClone.store.get());
        dateCreated.set(vClone.dateCreated.get());
        status.set(vClone.status.get());
        amount.set(vClone.amount.get());
        tellerNo.set(vClone.tellerNo.get());
        syncError.set(vClone.syncError.get());
        amountNotCash.set(vClone.amountNotCash.get());
        remark.set(vClone.remark.get());
        bankName.set(vClone.bankName.get());
        accountNo.set(vClone.accountNo.get());
        amountDeposited.set((vClone.amountDeposited.get()));
        setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        // On success the snapshot is refreshed to the inserted values. On any failure the fields
        // revert to the snapshot, and isCloned is cleared so the next edit takes a fresh snapshot.
        // The exception is then rethrown.
        try {
            String query = "INSERT INTO PaymentBatch (batchUser,batchCode,syncFlag,"
                    + "store,dateCreated,status,amount,tellerNo,syncError,amountNotCash,remark,bankName,"
                    + "accountNo,amountDeposited) Values"
                    + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            // dateCreated is passed as a Timestamp built from its milliseconds, so the time of day
            // is kept.
            ParameterValue[] parameterValues = {
                new ParameterValue("batchUser", JDBCType.VARCHAR, batchUser.get()),
                new ParameterValue("batchCode", JDBCType.VARCHAR, batchCode.get()),
                new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get()),
                new ParameterValue("store", JDBCType.VARCHAR, store.get()),
                new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new Timestamp(dateCreated.get().getTime())),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("amount", JDBCType.DOUBLE, amount.get()),
                new ParameterValue("tellerNo", JDBCType.VARCHAR, tellerNo.get()),
                new ParameterValue("syncError", JDBCType.VARCHAR, syncError.get()),
                new ParameterValue("amountNotCash", JDBCType.DOUBLE, amountNotCash.get()),
                new ParameterValue("remark", JDBCType.VARCHAR, remark.get()),
                new ParameterValue("bankName", JDBCType.VARCHAR, bankName.get()),
                new ParameterValue("accountNo", JDBCType.VARCHAR, accountNo.get()),
                new ParameterValue("amountDeposited", JDBCType.DOUBLE, amountDeposited.get())
            };
            getDbAccess().
                    performDbOperation(query, parameterValues);
            vClone = clone();
        } catch (Exception e) {
            rollBack();
            isCloned = false;
            throw e;
        }

    }

    @Override
    public void update() throws Exception {
        try {
            String query = "UPDATE PaymentBatch SET batchUser=?,batchCode=?,"
                    + "syncFlag=?,store=?,dateCreated=?,status=?,amount=?,"
                    + "tellerNo=?,syncError=?,amountNotCash=?,remark=?,bankName=?,"
                    + "accountNo=?,amountDeposited=?  WHERE batchCode=?";
            // The last parameter, bound to the WHERE clause, is the snapshot's batchCode. A batch
            // whose code was edited therefore still updates the row stored under its earlier code.
            ParameterValue[] parameterValues = {
                new ParameterValue("batchUser", JDBCType.VARCHAR, batchUser.get()),
                new ParameterValue("batchCode", JDBCType.VARCHAR, batchCode.get()),
                new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get()),
                new ParameterValue("store", JDBCType.VARCHAR, store.get()),
                new ParameterValue("dateCreated", JDBCType.TIMESTAMP, new Timestamp(dateCreated.get().getTime())),
                new ParameterValue("status", JDBCType.VARCHAR, status.get()),
                new ParameterValue("amount", JDBCType.DOUBLE, amount.get()),
                new ParameterValue("tellerNo", JDBCType.VARCHAR, tellerNo.get()),
                new ParameterValue("syncError", JDBCType.VARCHAR, syncError.get()),
                new ParameterValue("amountNotCash", JDBCType.DOUBLE, amountNotCash.get()),
                new ParameterValue("remark", JDBCType.VARCHAR, remark.get()),
                new ParameterValue("bankName", JDBCType.VARCHAR, bankName.get()),
                new ParameterValue("accountNo", JDBCType.VARCHAR, accountNo.get()),
                new ParameterValue("amountDeposited", JDBCType.DOUBLE, amountDeposited.get()),
                new ParameterValue("descriptionClone", JDBCType.VARCHAR, vClone.batchCode.get())
            };
            getDbAccess().
                    performDbOperation(query, parameterValues, true);
            // The snapshot is refreshed so later rollBacks and updates start from the saved
            // values.
            vClone = clone();
        } catch (Exception e) {
            // A BaseConcurrencyException is rethrown as a ConsequentialConcurrencyException with
            // the same message and no cause. Other failures propagate unchanged.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            }
            throw e;
        }
    }

    /**
     * Failures are logged and rethrown, so callers can tell whether the row was removed.
     */
    @Override
    public void delete() throws Exception {
        // Matches the row by the current batchCode, not the snapshot's.
        String query = "DELETE FROM PaymentBatch WHERE batchCode=?";
        ParameterValue[] parameterValues = {
            new ParameterValue("batchCode", JDBCType.VARCHAR, batchCode.get())
        };
        try {
            getDbAccess().
                    performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    public DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Groups thousands and shows at most two decimals, so 1234.5 formats as 1,234.5.
     */
    public DecimalFormat dfTot = new DecimalFormat("#,###.##");
    /**
     * Any change to tracker invalidates totalAmountBinding, so callers can force a recount even
     * when batchSales itself has not changed.
     */
    public IntegerProperty tracker = new SimpleIntegerProperty();
    /**
     * result is the accumulator for computeValue. It is a field because the summing lambda cannot
     * add into a local.
     */
    double result;
    double resultNotCash = 0;
    /**
     * The binding is recomputed lazily, when read after batchSales or tracker change. It sums the
     * sale amounts and stores the total in amount, which fires the amount listener and setAmount.
     * It then returns the total formatted, so sales of 1000 and 250.5 give 1,250.5. An empty list
     * returns 0.00 and leaves amount unchanged.
     */
    public StringBinding totalAmountBinding = new StringBinding() {
        {
            super.bind(batchSales, tracker);
        }

        @Override
        protected String computeValue() {
            result = 0;
            if (batchSales.isEmpty()) {
                return "0.00";
            }

            if (batchSales.size() > 0) {
                batchSales.forEach((s) -> {
                    result += s.getAmount();
                });
            }
            amountProperty().set(result);
            return String.valueOf(dfTot.format(result));
        }
    };

    @Override
    public String toString() {
        // The batch code may be null for a batch built with PaymentBatch(DataAccess) until a code
        // is set.
        return batchCode.get();
    }

    /**
     * No extra work runs before or after insert and update for this type.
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
        // This always throws, so callers must not request a Searchable for batches.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Each listener catches direct property sets, such as from bound controls. The listener runs
     * after the property already holds the new value. So, on the first change, it takes the
     * snapshot and then puts the old value back into it. It then calls the setter with the same
     * value, which raises no second change event but does run changeObjectState.
     */
    @Override
    public void initializeListener() {
        amount.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (!isCloned && isMustClone()) {
                    vClone = PaymentBatch.this.clone();
                    vClone.amount.set(oldValue.doubleValue());
                }
                setAmount((Double) newValue);
            }
        });
        amountDeposited.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                if (!isCloned && isMustClone()) {
                    vClone = PaymentBatch.this.clone();
                    vClone.amountDeposited.set(oldValue.doubleValue());
                }
                setAmountDeposited((Double) newValue);
            }
        });
        tellerNo.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!isCloned && isMustClone()) {
                    vClone = PaymentBatch.this.clone();
                    vClone.tellerNo.set(oldValue);
                }
                setTellerNo(newValue);
            }
        });
    }

}
