/*
 * Holds one supplier as JavaFX properties and maps it to the Supplier table through the DataAccess
 * passed in. When cloning is enabled, each setter saves a snapshot of the record in vClone before
 * the first edit since the last save, then marks the state as changed. insert and update write
 * every field with parameterized SQL, take a fresh snapshot on success, and restore the fields
 * from the old snapshot on failure. update finds the row by the snapshot's email and delete by the
 * current phone number. Listeners on four properties send direct property changes back through the
 * setters.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.SupplierDataList;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class Supplier extends DbEntity {

    private int sn;

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }
    /**
     * SearchSupplier Method Searches for Suppliers in the database using the
     * string passed in as search criteria
     *
     * searchString - is the search string for Supplier Criteria
     *
     * returns all suppliers that match the criteria
     */
    public static SupplierDataList SearchSupplier(String searchString,DataAccess da) {
        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        //match the search string against each searchable column
        tempParamValue.add(new ParameterValue("name", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("address", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("phoneNumber", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("companyName", JDBCType.VARCHAR, "%" + searchString + "%"));
        //declare return object
        SupplierDataList supplierList = new SupplierDataList(da);
        //Create Search Condition Object
        SearchCondition searchCondition = new SearchCondition();

        searchCondition.setParametersvalues(tempParamValue);

        //select from database based on search criteria
        supplierList.select(searchCondition, true, false);

        return supplierList;
    }
    /**
     * Set by a field initializer, which runs after the superclass constructor, so it holds
     * whatever getDbAccess() returns once the DataAccess has been passed up. clone() and update()
     * use this field, while insert() and delete() call getDbAccess() directly.
     */
    DataAccess dt = getDbAccess();

    public Supplier() {
        // The no-argument form relies on the implicit superclass constructor, so no DataAccess is
        // passed up here.
        initializeListener();
    }

    //------------------------ existing Supplier------------------------------
    public Supplier(String address, String name, String phoneNumber,
            String email, String comapanyName, String paymentTerm, String bankName, String accountNumber, String accountName, String currency, String sortCode, Double creditLimit, Boolean syncFlag, String vendorGroup, DataAccess dbAccess) {
        super(dbAccess);
        this.syncFlag.set(syncFlag);
        this.name.set(name);
        this.address.set(address);
        this.phoneNumber.set(phoneNumber);
        this.email.set(email);
        this.vendorId.set(comapanyName);
        this.paymentTerm.set(paymentTerm);
        this.bankName.set(bankName);
        this.vendorGroup.set(vendorGroup);
        this.accountNumber.set(accountNumber);
        this.accountName.set(accountName);
        this.currency.set(currency);
        this.sortCode.set(sortCode);
        this.creditLimit.set(creditLimit);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }

    //--------------------------new Supplier---------------------------------
    public Supplier(DataAccess dbAccess) {
        // Used for a new record. Cloning is not turned on here, so the setters take no snapshot
        // unless setMustClone(true) is called later.
        super(dbAccess);
        initializeListener();
    }
    private BooleanProperty syncFlag = new SimpleBooleanProperty();
    /**
     * Becomes true when this object produces a clone. From then on the setters stop taking new
     * snapshots, so vClone keeps the values from before the first edit. insert/update failure
     * resets it to false so the next edit takes a fresh snapshot.
     */
    boolean isCloned;
    /**
     * The last saved or loaded values. rollBack() copies from it and update() uses its email as
     * the row key, so both need it to have been set.
     */
    public Supplier vClone;

    public Boolean getSyncFlag() {
        return syncFlag.get();
    }

    public void setSyncFlag(Boolean syncFlag) {
        // This same guard opens every setter that records a state change. The snapshot must come
        // before the property is written, so that vClone holds the value as it was before the
        // edit.
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.syncFlag.set(syncFlag);
        // Each setter ends this way, so any edit made through a setter marks the record as
        // changed, even when the new value equals the old one.
        changeObjectState();
    }

    public BooleanProperty syncFlagProperty() {
        return syncFlag;
    }
    private StringProperty name = new SimpleStringProperty();

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.name.set(name);
        changeObjectState();
    }

    public StringProperty nameProperty() {
        return name;
    }
    private StringProperty syncError = new SimpleStringProperty("");

    public StringProperty syncErrorProperty() {
        return syncError;
    }

    public String getSyncError() {
        return syncError.get();
    }

    /**
     * Unlike the other setters, this one neither takes a snapshot nor calls changeObjectState, so
     * a sync error message never marks the record as dirty.
     */
    public void setSyncError(String syncError) {
        this.syncError.set(syncError);
    }
    /**
     * Some properties start as an empty string (vendorGroup, email, vendorId, syncError) and the
     * rest start as null. Code that reads the getters of a new record must allow for both.
     */
    private StringProperty vendorGroup = new SimpleStringProperty("");

    public String getVendorGroup() {
        return vendorGroup.get();
    }

    public void setVendorGroup(String vendorGroup) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.vendorGroup.set(vendorGroup);
        changeObjectState();
    }

    public StringProperty vendorGroupProperty() {
        return vendorGroup;
    }
    private StringProperty email = new SimpleStringProperty("");

    public String getEmail() {
        return email.get();
    }

    public void setEmail(String email) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.email.set(email);
        changeObjectState();
    }

    public StringProperty emailProperty() {
        return email;
    }
    private StringProperty address = new SimpleStringProperty();

    public String getAddress() {
        return address.get();
    }

    public void setAddress(String address) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.address.set(address);
        changeObjectState();
    }

    public StringProperty addressProperty() {
        return address;
    }
    private StringProperty vendorId = new SimpleStringProperty("");

    public String getVendorId() {
        return vendorId.get();
    }

    public void setVendorId(String vendorId) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.vendorId.set(vendorId);
        changeObjectState();
    }

    public StringProperty vendorIdProperty() {
        return vendorId;
    }
    private StringProperty paymentTerm = new SimpleStringProperty();

    public String getPaymentTerm() {
        return paymentTerm.get();
    }

    public void setPaymentTerm(String paymentTerm) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.paymentTerm.set(paymentTerm);
        changeObjectState();
    }

    public StringProperty paymentTermProperty() {
        return paymentTerm;
    }
    private StringProperty bankName = new SimpleStringProperty();

    public String getBankName() {
        return bankName.get();
    }

    public void setBankName(String bankName) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.bankName.set(bankName);
        changeObjectState();
    }

    public StringProperty bankNameProperty() {
        return bankName;
    }
    private StringProperty accountName = new SimpleStringProperty();

    public String getAccountName() {
        return accountName.get();
    }

    public void setAccountName(String accountName) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.accountName.set(accountName);
        changeObjectState();
    }

    public StringProperty accountNameProperty() {
        return accountName;
    }
    private StringProperty accountNumber = new SimpleStringProperty();

    public String getAccountNumber() {
        return accountNumber.get();
    }

    public void setAccountNumber(String accountNumber) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.accountNumber.set(accountNumber);
        changeObjectState();
    }

    public StringProperty accountNumberProperty() {
        return accountNumber;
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

    public StringProperty currencyProperty() {
        return currency;
    }
    private StringProperty sortCode = new SimpleStringProperty();

    public String getSortCode() {
        return sortCode.get();
    }

    public void setSortCode(String sortCode) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.sortCode.set(sortCode);
        changeObjectState();
    }

    public StringProperty sortCodeProperty() {
        return sortCode;
    }
    /**
     * Stored as a primitive double. The constructor unboxes its Double argument here, so passing
     * null there fails instead of being stored.
     */
    private DoubleProperty creditLimit = new SimpleDoubleProperty();

    public double getCreditLimit() {
        return creditLimit.get();
    }

    public void setCreditLimit(double creditLimit) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.creditLimit.set(creditLimit);
        changeObjectState();
    }

    public DoubleProperty creditLimitProperty() {
        return creditLimit;
    }
    private StringProperty phoneNumber = new SimpleStringProperty();

    public String getPhoneNumber() {
        return phoneNumber.get();
    }

    public void setPhoneNumber(String phoneNumber) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        this.phoneNumber.set(phoneNumber);
        changeObjectState();
    }

    public StringProperty phoneNumberProperty() {
        return phoneNumber;
    }

    @Override
    public Supplier clone() {
        // The copy is built with the regular constructor, so its listeners are already attached.
        // Cloning is turned off first, so that when those listeners fire during the copy, the
        // copy's own setters do not start a nested clone.
        Supplier cloneTemp = new Supplier(dt);
        cloneTemp.setMustClone(false);
        cloneTemp.address.set(address.get());
        cloneTemp.name.set(name.get());
        cloneTemp.phoneNumber.set(phoneNumber.get());
        cloneTemp.email.set(email.get());
        cloneTemp.vendorId.set(vendorId.get());
        cloneTemp.paymentTerm.set(paymentTerm.get());
        cloneTemp.bankName.set(bankName.get());
        cloneTemp.accountNumber.set(accountNumber.get());
        cloneTemp.accountName.set(accountName.get());
        cloneTemp.currency.set(currency.get());
        cloneTemp.sortCode.set(sortCode.get());
        cloneTemp.creditLimit.set(creditLimit.get());
        cloneTemp.syncFlag.set(syncFlag.get());
        cloneTemp.vendorGroup.set(vendorGroup.get());
        // Cloning is turned back on only after all fields are copied, so the finished copy behaves
        // like any other editable record.
        cloneTemp.setMustClone(true);
        // The flag is set on the source object, not on the copy. This is what stops its setters
        // from replacing vClone on later edits.
        isCloned = true;
        return cloneTemp;
    }

    /**
     * Called while isCloned is still true. The listeners on name, address and phoneNumber fire and
     * call their setters during the restore, and the flag keeps those setters from overwriting
     * vClone halfway through. Callers reset isCloned only after this returns.
     */
    private void rollBack() {
        name.set(vClone.name.get());
        address.set(vClone.address.get());
        phoneNumber.set(vClone.phoneNumber.get());
        email.set(vClone.email.get());
        vendorId.set(vClone.vendorId.get());
        paymentTerm.set(vClone.paymentTerm.get());
        bankName.set(vClone.bankName.get());
        accountNumber.set(vClone.accountNumber.get());
        accountName.set(vClone.accountName.get());
        currency.set(vClone.currency.get());
        sortCode.set(vClone.sortCode.get());
        creditLimit.set(vClone.creditLimit.get());
        syncFlag.set(vClone.syncFlag.get());
        vendorGroup.set(vClone.vendorGroup.get());
        setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        try {

            // The parameters follow the order of the column list and placeholders in the query
            // below: 14 values for 14 question marks. Adding a column means changing both in the
            // same position. syncFlag is sent as CHAR here but as BOOLEAN in update().
            ParameterValue[] paramValue = new ParameterValue[]{
                new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                new ParameterValue("address", JDBCType.VARCHAR, address.get()),
                new ParameterValue("phoneNumber", JDBCType.VARCHAR, phoneNumber.get()),
                new ParameterValue("email", JDBCType.VARCHAR, email.get()),
                new ParameterValue("vendorId", JDBCType.VARCHAR, vendorId.get()),
                new ParameterValue("paymentTerm", JDBCType.VARCHAR, paymentTerm.get()),
                new ParameterValue("bankName", JDBCType.VARCHAR, bankName.get()),
                new ParameterValue("accountNumber", JDBCType.VARCHAR, accountNumber.get()),
                new ParameterValue("accountName", JDBCType.VARCHAR, accountName.get()),
                new ParameterValue("currency", JDBCType.VARCHAR, currency.get()),
                new ParameterValue("sortCode", JDBCType.VARCHAR, sortCode.get()),
                new ParameterValue("creditLimit", JDBCType.DOUBLE, creditLimit.get()),
                new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get()),
                new ParameterValue("vendorGroup", JDBCType.VARCHAR, vendorGroup.get())
            };
            String query = "insert into Supplier (name,address,phoneNumber,email,vendorId,paymentTerm,bankName,accountNumber,accountName,currency,sortCode,creditLimit,syncFlag,vendorGroup) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            getDbAccess().performDbOperation(query, paramValue);

            // After a successful write, the current values become the new baseline. clone() also
            // sets isCloned again, so the next edit does not take another snapshot.
            vClone = clone();

        } catch (Exception ex) {
            // On failure, the fields go back to the baseline and the exception is rethrown
            // unchanged, so the caller still sees the original error.
            rollBack();
            isCloned = false;
            throw ex;
        }

    }

    @Override
    public void update() throws BaseConcurrencyException, Exception {
        try {

            // Fourteen SET placeholders followed by one WHERE placeholder. The email column can
            // itself be changed, so the row is found by the email from the snapshot, not the
            // edited one.
            String query = "Update Supplier set name=?,address=?,"
                    + "phoneNumber=?,email=?,vendorId=?,"
                    + "paymentTerm=?,bankName=?,accountNumber=?,"
                    + "accountName=?,currency=?,sortCode=?,"
                    + "creditLimit=?,syncFlag=?,vendorGroup=? where email=? ";
            dt.performDbOperation(query, new
                    ParameterValue[]{
                        new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                        new ParameterValue("address", JDBCType.VARCHAR, address.get()),
                        new ParameterValue("phoneNumber", JDBCType.VARCHAR, phoneNumber.get()),
                        new ParameterValue("email", JDBCType.VARCHAR, email.get()),
                        new ParameterValue("vendorId", JDBCType.VARCHAR, vendorId.get()),
                        new ParameterValue("paymentTerm", JDBCType.VARCHAR, paymentTerm.get()),
                        new ParameterValue("bankName", JDBCType.VARCHAR, bankName.get()),
                        new ParameterValue("accountNumber", JDBCType.VARCHAR, accountNumber.get()),
                        new ParameterValue("accountName", JDBCType.VARCHAR, accountName.get()),
                        new ParameterValue("currency", JDBCType.VARCHAR, currency.get()),
                        new ParameterValue("sortCode", JDBCType.VARCHAR, sortCode.get()),
                        new ParameterValue("creditLimit", JDBCType.DOUBLE, creditLimit.get()),
                        new ParameterValue("syncFlag", JDBCType.BOOLEAN, syncFlag.get()),
                        new ParameterValue("vendorGroup", JDBCType.VARCHAR, vendorGroup.get()),
                        new ParameterValue("email", JDBCType.VARCHAR, vClone.email.get())
                    });
            // Same baseline refresh as in insert(): the saved values become what later edits are
            // compared against and restored to.
            vClone = clone();
        } catch (Exception ex) {
            rollBack();
            isCloned = false;
            // A concurrency failure is replaced by a new BaseConcurrencyException with a fixed
            // message for the user and no cause. Other exceptions pass through as they are. In
            // both cases the fields have already been restored.
            if (ex instanceof BaseConcurrencyException) {
                throw new BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
            } else {
                throw ex;
            }
        }

    }

    @Override
    public void delete() throws Exception {
        // The row is found by the current phone number, not by the snapshot value that update()
        // uses. A phone number edited and not yet saved therefore targets a different row.
        String query = "Delete from Supplier where phoneNumber=? ";
        try {
            getDbAccess().performDbOperation(query,
                    new ParameterValue[]{new ParameterValue("phoneNumber", JDBCType.VARCHAR, phoneNumber.get())});
        } catch (Exception ex) {
            // Failures are logged and rethrown. The caller is told, and state and vClone stay as they
            // were.
            Logger.getLogger(Supplier.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    @Override
    public Searchable getSearchable() {
        // Tells generic search code which table to query and which columns to match. The column
        // names here match those used in SearchSupplier.
        Searchable sb = new Searchable();
        String[] parameters = {"address", "name", "phoneNumber", "companyName"};
        sb.setTableName("Supplier");
        sb.setParameters(parameters);
        return sb;
    }

    @Override
    public void beforeInsert() {

    }

    @Override
    public void afterInsert() {

        // Resets the state once a row is written, so the record counts as clean until the next
        // setter call.
        setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterUpdate() {

        setState(ObjectState.Unchanged);
    }

    @Override
    public String toString() {
        // The name, which is null for a new record until a name is set.
        return name.get();
    }

    @Override
    public void initializeListener() {
        // Changes made straight on these properties, for example by bound controls, are sent back
        // through the setters, so they also record a state change. Inside the setter, set() is
        // called with a value equal to the current one, and JavaFX does not report that as a
        // change, so the listener does not fire again.
        phoneNumber.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setPhoneNumber(newValue);
            }
        });
        address.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setAddress(newValue);
            }
        });

        name.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setName(newValue);
            }
        });

        // Goes through setSyncError, which only sets the value again. Unlike the other three
        // listeners, this one records no state change.
        syncError.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setSyncError(newValue);
            }
        });
    }

}
