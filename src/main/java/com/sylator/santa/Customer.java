/*
 * Customer record held in JavaFX properties that tracks edits against a snapshot and writes itself
 * to the CUSTOMER table. Each property setter first takes a one-time snapshot (vClone) through
 * clone, marks the object changed, then sets the value, and the property listeners send direct
 * property changes through those same setters. insert and update write the current values; update
 * finds the row by the snapshot's d365Code and phone number, and both refresh the snapshot on
 * success so the next edit is measured against the saved row. Static helpers search customers,
 * list debtors and find the "Anonymous" entry, and collectBalance spreads a payment over sales and
 * records the matching income and payment.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.CustomerDataList;
import com.sylator.santa.list.CustomerPaymentDataList;
import com.sylator.santa.list.IncomeDataList;
import com.sylator.santa.list.SaleList;

import java.sql.Date;
import java.sql.JDBCType;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class Customer extends DbEntity {

    /**
     * Snapshot of the values taken before the first edit and refreshed after each successful
     * insert or update; update's WHERE clause and rollBack read from it, so it must be non-null
     * before update runs.
     */
    public Customer vClone;
    /**
     * Set by clone and cleared only when insert fails; while it is true the setters keep the
     * existing snapshot, so vClone holds the values from before the first edit, not the last.
     */
    private boolean isCloned;
    public String getStoreCode() {
        return storeCode;
    }

    public void setStoreCode(String storeCode) {
        this.storeCode = storeCode;
    }
    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    /**
     * Field initializers run after the superclass constructor, so this captures the access object
     * once super(dbAccess) has finished; clone and loadParentCompanyName use it.
     */
    DataAccess dt = getDbAccess();

    public boolean isLoadDebt;

    private String storeCode;

    /**
     * The properties are set before initializeListener runs, so these assignments fire no listener
     * and take no snapshot, and the record starts Unchanged with cloning enabled. A null address
     * is stored as an empty string.
     */
    public Customer(String code, String d365Code, java.util.Date dateCreated, String email, String name, String phoneNumber, String address, String companyName, DataAccess dbAccess) {
        
        super(dbAccess);
        this.d365CodeProperty().set(d365Code);
        this.codeProperty().set(code);
        this.dateCreated.set(dateCreated);
        this.emailProperty().set(email);
        this.nameProperty().set(name);

        this.phoneNumberProperty().set(phoneNumber);
        this.addressProperty().set((address == null) ? "" : address);
        this.companyName = companyName;
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();

    }
    
    /**
     * Defaults to today's date as a java.sql.Date when no date is supplied.
     */
    private ObjectProperty<java.util.Date> dateCreated = new SimpleObjectProperty<>(java.sql.Date.valueOf(LocalDate.now()));

    public java.util.Date getDateCreated() {
        return dateCreated.get();
    }

    public void setDateCreated(java.util.Date date) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.dateCreated.set(date);
    }

    public ObjectProperty<java.util.Date> dateCreatedProperty() {
        return dateCreated;
    }

    private int sn; 
    public boolean isEdit = false;
    private String companyName;
    public Company parentCompanyName;

    /**
     * Leaves every property at its default: a random code, an empty address, today's date and null
     * for the rest.
     */
    public Customer(DataAccess dbAccess) {
        super(dbAccess);
        initializeListener();        
    }

    /**
     * Keeps companyName in step with the company so inserts and updates write its name; a null
     * company stores an empty name.
     */
    public void setParentCompanyName(Company cp) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }

        this.parentCompanyName = cp;
        this.companyName = (cp == null) ? "" : cp.getName();
        changeObjectState();
    }

    /**
     * Takes the first Company row whose name equals companyName; when none matches,
     * parentCompanyName stays null.
     */
    private void loadParentCompanyName() {
        CompanyDataList compList = new CompanyDataList(dt);
        String query = "Select * From Company where name=? ";
        compList.selectAll(query, new ParameterValue[]{new ParameterValue("name", JDBCType.VARCHAR, companyName)});
        if (compList.getOriginalList().size() > 0) {
            parentCompanyName = compList.getOriginalList().get(0);
        }
    }

    /**
     * The database is queried only while no company is cached, so a company that cannot be found
     * is looked up again on every call.
     */
    public Company getParentCompanyName() {
        if (parentCompanyName == null) {
            loadParentCompanyName();
        }

        return parentCompanyName;
    }

    private StringProperty name = new SimpleStringProperty();

    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.name.set(name);
    }

    private StringProperty d365Code = new SimpleStringProperty();

    public StringProperty d365CodeProperty() {
        return d365Code;
    }

    public String getD365Code() {
        // A null or empty code yields a fresh random UUID on every call without storing it, so two
        // calls can return different values until insert saves one.
        return d365Code.get() == null || d365Code.get().isEmpty() ? UUID.randomUUID().toString() : d365Code.get();
    }

    public void setD365Code(String d365) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        d365Code.set(d365);
    }

    /**
     * Each new Customer gets a random UUID code unless the constructor or setCode replaces it.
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

    private StringProperty phoneNumber = new SimpleStringProperty();

    public StringProperty phoneNumberProperty() {
        return phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber.get();
    }

    public void setPhoneNumber(String phoneNumber) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.phoneNumber.set(phoneNumber);
    }

    private StringProperty email = new SimpleStringProperty();

    public StringProperty emailProperty() {
        return email;
    }

    public String getEmail() {
        return email.get();
    }

    public void setEmail(String email) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.email.set(email);
    }

    private StringProperty address = new SimpleStringProperty("");

    public StringProperty addressProperty() {
        return address;
    }

    public String getAddress() {
        return address.get();
    }

    public void setAddress(String address) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.address.set(address);
    }

    /**
     * Cloning is turned off on the copy before its properties are set, so the copy's own listeners
     * call its setters without taking a snapshot of their own. Afterwards this object is marked
     * cloned, which stops the setters from replacing vClone until a failed insert clears the flag.
     * Only companyName is copied, not parentCompanyName.
     */
    public Customer clone() {
        Customer customer = new Customer(dt);
        customer.setMustClone(false);
        customer.email.set(this.email.get());
        customer.code.set(this.code.get());
        customer.d365Code.set(this.d365Code.get());
        customer.dateCreated.set(this.dateCreated.get());
        customer.name.set(this.name.get());
        customer.phoneNumber.set(this.phoneNumber.get());
        customer.address.set(this.address.get());
        customer.companyName = this.companyName;
        setMustClone(true);
        isCloned = true;
        return customer;
    }

    /**
     * Restores the seven property values from vClone, which must be non-null; each set fires the
     * listeners, which go through the setters and leave vClone as it is because isCloned is
     * already true.
     */
    protected void rollBack() {
        email.set(vClone.email.get());
        code.set(vClone.code.get());
        d365Code.set(vClone.d365Code.get());
        dateCreated.set(vClone.dateCreated.get());
        name.set(vClone.name.get());
        address.set(vClone.address.get());
        phoneNumber.set(vClone.phoneNumber.get());
        setMustClone(true);
    }

    /**
     * Applies amountPaid to the sales in list order, settling each balance it covers and putting
     * the rest on the first sale it cannot cover, then saves the sales, one Income and one
     * CustomerPayment, and returns the total still owed. Example: paying 150 against balances 100
     * and 80 settles the first, leaves the second at 30 with the comment noting (50.0 out of
     * 80.0), and returns 30. Income and payment are both recorded at the full amountPaid.
     */
    public double collectBalance(SaleList saleList, User currentUser, double amountPaid) {
        double rembalance = 0;

        IncomeDataList incomeList = new IncomeDataList(currentUser.getDbAccess());
        String incomeDescription = "Income from Customer Payment:Invoice No ";
        CustomerPaymentDataList custPytList = new CustomerPaymentDataList(currentUser.getDbAccess());
        CustomerPayment cp = new CustomerPayment(currentUser.getDbAccess());
        Income income = new Income(currentUser.getDbAccess());
        // The loop below reduces amountPaid, so the full payment is captured here first for the
        // income and payment records.
        income.setAmount(amountPaid);

        cp.amountPaidProperty().set(amountPaid);
        cp.setCustomerName(getName());
        cp.commentProperty().set("Payment for sale ");
        cp.codeProperty().set(UUID.randomUUID().toString());
        // The payment is dated with the parent company's current business day rather than the
        // system clock.
        cp.dateProperty().set(java.sql.Date.valueOf(currentUser.getParentCompany().getCurrentDay()));
        double balance = 0;

        // spread the payment over the sales in list order
        while (amountPaid > 0) {
            for (Sale s : saleList.getOriginalList()) {

                balance = s.getBalance();
                // Once the money runs out, the remaining sales are left untouched.
                if (amountPaid == 0) {
                    break;
                }
                // A sale with a zero balance also takes this branch: its invoice number is added
                // to the payment comment but not to the income description.
                if (amountPaid >= balance) {
                    if (s.getBalance() > 0) {
                        incomeDescription += s.getInvoiceNumber() + ",";
                    }

                    cp.commentProperty().set(cp.commentProperty().get() + String.valueOf(s.getInvoiceNumber()) + ",");
                    cp.setSaleInvoiceNumber(s.getInvoiceNumber());
                    s.amountPaidProperty().set(s.amountPaidProperty().get() + balance);

                    amountPaid -= balance;

                    s.setBalance(0);
                } else {
                    if (s.getBalance() > 0) {
                        incomeDescription += s.getInvoiceNumber() + ",";
                    }

                    cp.commentProperty().set(cp.commentProperty().get() + String.valueOf(s.getInvoiceNumber()) + "(" + amountPaid + " out of " + String.valueOf(balance) + "),");
                    cp.setSaleInvoiceNumber(s.getInvoiceNumber());
                    s.amountPaidProperty().set(s.amountPaidProperty().get() + amountPaid);
                    balance -= amountPaid;
                    amountPaid = 0;
                    s.setBalance(balance);
                }
            }
            // One pass pays every sale it can; anything left has no open balance to go to.
            break;
        }

        // Sums the balances of every sale in the list, including the ones this payment never
        // reached.
        for (Sale sale : saleList.getOriginalList()) {
            rembalance += sale.getBalance();
        }

        // Failures are logged and rethrown, so no income or payment records are written when the
        // sale update fails.
        try {
            saleList.update();
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }

        //income recorded from due sales
        income.setDescription(incomeDescription.substring(0, incomeDescription.length() - 1));
        // Only a positive amount is added to the list, but the list is updated either way.
        if (income.getAmount() > 0) {
            income.setParentCompany(currentUser.getParentCompany());
            income.setUserName(currentUser.getUserName());
            incomeList.getOriginalList().add(income);
        }
        try {
            incomeList.update();
        } catch (Exception ex) {
            Logger.getLogger(CustomerPayment.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
        //update database with customer payment details
        if (cp.getAmountPaid() > 0) {
            // Drops the comma after the last invoice, or the trailing space of the starting text
            // when the sale list was empty.
            cp.commentProperty().set(cp.commentProperty().get().substring(0, cp.commentProperty().get().length() - 1));
            cp.setParentUser(currentUser);
            custPytList.getOriginalList().add(cp);
            try {
                custPytList.update();
            } catch (Exception ex) {
                Logger.getLogger(CustomerPayment.class.getName()).log(Level.SEVERE, null, ex);
                throw new RuntimeException(ex);
            }
        }

        return rembalance;

    }

    /**
     * Matches the term anywhere in email, name, address or phone number through LIKE patterns,
     * while an empty term selects every customer. Example: "0803" becomes the pattern "%803%".
     */
    public static CustomerDataList SearchCustomers(String searchString, DataAccess da) {
        // drop a leading zero so phone numbers match with or without it
        if (!searchString.isEmpty()) {
            searchString = (searchString.charAt(0) == '0') ? searchString.substring(1) : searchString;
        }
        SearchCondition searchCondition;
        ArrayList<ParameterValue> tempParamValue = new ArrayList<ParameterValue>();
        tempParamValue.add(new ParameterValue("email", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("name", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("address", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("phoneNumber", JDBCType.VARCHAR, "%" + searchString + "%"));
        CustomerDataList customerList = new CustomerDataList(da);
        searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        if (!searchString.isEmpty()) {
            customerList.select(searchCondition, true, false);
        } else {

            customerList.SelectAll();
        }

        return customerList;

    }
    /**
     * Reset on each call, so a call that finds no "Anonymous" entry returns -1.
     */
    private static int returnIndex = -1;

    /**
     * Returns the index of the first customer named exactly "Anonymous", or -1 when there is none.
     */
    public static int getAnonymousIndex(CustomerDataList customerDataList) {
        returnIndex = -1;
        for (int i = 0; i < customerDataList.getOriginalList().size(); i++) {
            if (customerDataList.getOriginalList().get(i).getName().equals("Anonymous")) {
                returnIndex = i;
                break;
            }

        }
        return returnIndex;
    }

    /**
     * Returns each distinct customer with at least one sale that still has a balance and is not
     * flagged RETURNALL. Sales are matched by customer name, and only the name, phone number,
     * address and company name columns are read.
     */
    public static CustomerDataList LoadDebtors(DataAccess da) {
        CustomerDataList customerDataList = new CustomerDataList(da);
        customerDataList.selectAll("Select Distinct CUSTOMER.name,CUSTOMER.phoneNumber,CUSTOMER.address,CUSTOMER.companyName from CUSTOMER  "
                + "JOIN  SALE On  CUSTOMER.NAME= SALE.CUSTOMERNAME   where  SALE.BALANCE>0 and SALE.RETURNALL<>1", da.getEmptyParameterValues());
        return customerDataList;
    }

    @Override
    public void insert() throws Exception {
        // Fixes the d365 code once before binding, so the value written is the one left on the
        // property rather than a new UUID from each getD365Code call.
        this.d365Code.set(d365Code.get() == null || d365Code.get().isEmpty() ? UUID.randomUUID().toString() : d365Code.get());
        try {
            String query = "INSERT INTO CUSTOMER(d365Code,code,dateCreated,email,name,phoneNumber,address,companyName,lastSyncDate) Values(?,?,?,?,?,?,?,?,?)";
            
            // lastSyncDate comes from the superclass and must be non-null, since its time is read
            // to build the timestamp.
            ParameterValue[] parameterValues = {
                    new ParameterValue("d365Code", JDBCType.VARCHAR, d365Code.get()),
                    new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                    new ParameterValue("dateCreated", JDBCType.DATE, dateCreated.get()),
                    new ParameterValue("email", JDBCType.VARCHAR, email.get()),
                    new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                    new ParameterValue("phoneNumber", JDBCType.VARCHAR, phoneNumber.get()),
                    new ParameterValue("address", JDBCType.VARCHAR, address.get()),
                    new ParameterValue("companyName", JDBCType.VARCHAR, companyName),
                    new ParameterValue("lastSyncDate", JDBCType.TIMESTAMP, new Timestamp(lastSyncDate.getTime()))};

            getDbAccess().performDbOperation(query, parameterValues);
            // The saved values become the new snapshot, so a later update finds this row by them.
            vClone = clone();
        } catch (Exception e) {
            if (vClone != null) {
                rollBack();
            }
            // Clearing the flag lets the next setter take a fresh snapshot.
            isCloned = false;
            throw e;
        }
    }

    @Override
    public void update() throws Exception {
        try {

            if (this.getD365Code().equals("CUS-19786963")) {
                System.out.println("Name:"+this.getName() +" Phone Number"+this.getPhoneNumber()+" Temp Code"+this.getCode()+" Store"+this.getStoreCode());
            }

            // SET writes the current values while WHERE uses the snapshot's d365Code and phone
            // number, so a row whose code or number was just edited is still found; vClone must be
            // set before this runs.
            String query = "UPDATE CUSTOMER SET code=?, d365Code=?,phoneNumber=?,dateCreated=?, name=?,email=?,address=?,companyName=?,lastSyncDate=? WHERE "
                    + "d365Code=? and phoneNumber=?";
            ParameterValue[] parameterValues = {
                new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                    new ParameterValue("d365Code", JDBCType.VARCHAR, d365Code.get()),
                    new ParameterValue("phoneNumber", JDBCType.VARCHAR, phoneNumber.get()),
                    new ParameterValue("dateCreated", JDBCType.DATE, dateCreated.get()),
                    new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                    new ParameterValue("email", JDBCType.VARCHAR, email.get()),
                    new ParameterValue("address", JDBCType.VARCHAR, address.get()),
                    new ParameterValue("companyName", JDBCType.VARCHAR, companyName),
                     new ParameterValue("lastSyncDate", JDBCType.TIMESTAMP, new Timestamp(lastSyncDate.getTime())),
                    new ParameterValue("d365Code", JDBCType.VARCHAR, vClone.d365Code.get()),
                    new ParameterValue("phoneNumber", JDBCType.VARCHAR, vClone.phoneNumber.get())};

            getDbAccess().performDbOperation(query, parameterValues, true);
            // Refreshes the snapshot so the next update matches the row as it has just been
            // written.
            vClone = clone();

        } catch (Exception e) {
            //Catch concurrency exception and throw more informative.
            
            if (e instanceof BaseConcurrencyException) {
                // Only the message is carried over to the new exception; every other exception is
                // rethrown as it is.
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            }
            
            throw e;
        } 
    }

    @Override
    public void delete() throws Exception {
        // Deletes by phone number alone, using the snapshot's number when one exists so that a row
        // whose number was edited but not saved is still matched; every row with that number is
        // removed.
        String query = "DELETE FROM CUSTOMER WHERE phoneNumber=?";
        ParameterValue[] parameterValues = {
                new ParameterValue("d365Code", JDBCType.VARCHAR, vClone != null ? vClone.phoneNumber.get() : phoneNumber.get())

        };
        try {
            getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    @Override
    public Searchable getSearchable() {
        Searchable searchable = new Searchable();
        searchable.setTableName("Customer");
        String[] parameters = {"email,name", "phoneNumber", "address", "companyName"};
        searchable.setParameters(parameters);
        return searchable;
    }

    @Override
    public void beforeInsert() {
    }

    /**
     * Marks the record Unchanged once it has been written.
     */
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

    @Override
    public String toString() {
        // Returns the name, which is null until one is set.
        return this.name.get();
    }

    /**
     * Sends direct changes to the name, email, phone number and address properties through the
     * matching setters so they also mark the object changed. Setting the value a property already
     * holds fires no further change event, so the setters do not loop back into the listeners.
     */
    @Override
    public void initializeListener() {
        name.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setName(newValue);
            }
        });
        email.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setEmail(newValue);
            }
        });
        phoneNumber.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // The listener runs after the new value is in place, so a fresh snapshot would
                // hold the new number; writing oldValue into it keeps the number that update and
                // delete need to find the saved row.
                if (!isCloned && isMustClone()) {
                    vClone = Customer.this.clone();
                    vClone.phoneNumber.set(oldValue);
                }
                setPhoneNumber(newValue);
            }
        });
        address.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setAddress(newValue);
            }
        });
    }
}
