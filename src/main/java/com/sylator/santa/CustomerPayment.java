/*
 * Holds one customer payment as JavaFX properties and stores it in the CUSTOMERPAYMENT table
 * through insert, update and delete, with a static search by customer name. Most setters follow
 * one order: on the first change they copy the current values into vClone, then mark the entity
 * Changed through the base class, then write the new value. The snapshot keeps the key from before
 * the first change or from the last save, so update and delete match the row by that code, and a
 * failed insert can restore fields from it. Customer, company, sale and user are fetched lazily on
 * first get and cached.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.CustomerDataList;
import com.sylator.santa.list.CustomerPaymentDataList;
import com.sylator.santa.list.SaleList;
import com.sylator.santa.list.UserDataList;

import java.sql.Date;
import java.sql.JDBCType;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CustomerPayment extends DbEntity {

    /**
     * Snapshot of the values before the first change; it is refreshed after each successful insert
     * and update. Update's WHERE clause reads its code, so it must be set before update runs.
     */
    public CustomerPayment vClone;
    /**
     * Set to true by clone(), so only the first setter call takes a snapshot; insert sets it back
     * to false on failure so the next change snapshots again.
     */
    private boolean isCloned;
    /**
     * Read once while the object is built, after the base constructor has stored the access; later
     * setDbAccess calls do not change it, and insert, update and delete use this copy rather than
     * getDbAccess().
     */
    private DataAccess dataAccess = getDbAccess();
    /**
     * Name of the company last passed to setParentCompanyName, or "" for null; it is not among the
     * columns insert and update write.
     */
    private String companyName;
    StringProperty comment = new SimpleStringProperty();

    public StringProperty commentProperty() {
        return comment;
    }

    public String getComment() {
        return commentProperty().get();
    }

    public void setComment(String comment) {
        // The snapshot must be taken before the new value is written, otherwise vClone would
        // already hold the changed comment and rollBack could not restore the old one.
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.commentProperty().set(comment);
    }
    private ObjectProperty<Date> date;
    private Customer parentCustomer;
    public Company parentCompanyName;
    private DoubleProperty amountPaid;
    private StringProperty receivingStaff;
    private Sale parentSale;
    private StringProperty code;
    private IntegerProperty saleInvoiceNumber;
    private StringProperty customerName;
    private User parentUser;

    public CustomerPayment() {
    }

    /**
     * Fills the properties directly instead of through the setters, so no snapshot is taken and
     * the state does not become Changed while the values are loaded.
     */
    public CustomerPayment(String customerName, String code, Date date,
            double amountPaid, String receivingStaff, int saleInvoiceNumber, String comment,
            DataAccess dbAccess) {

        super(dbAccess);
        isConstructor = true;
        codeProperty().set(code);
        dateProperty().set(date);
        amountPaidProperty().set(amountPaid);
        receivingStaffProperty().set(receivingStaff);
        saleInvoiceNumberProperty().set(saleInvoiceNumber);
        customerNameProperty().set(customerName);
        commentProperty().set(comment);
        // Replaces the New state set by the base constructor, so a later setter call moves this
        // payment to Changed.
        setState(ObjectState.Unchanged);
        setMustClone(true);
        isConstructor = false;
        initializeListener();
    }

    /**
     * Leaves every property unset and the state New, as the base constructor sets it.
     */
    public CustomerPayment(DataAccess dbAccess) {
        super(dbAccess);
    }

    /**
     * Each property is created on first access, so getters and setters never meet a null property,
     * even on an object built with the no-argument constructor.
     */
    public ObjectProperty<Date> dateProperty() {
        if (date == null) {
            date = new SimpleObjectProperty<>();
        }
        return date;
    }

    public Date getDate() {
        return dateProperty().get();
    }

    public void setDate(Date date) {
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.dateProperty().set(date);
    }

    /**
     * This stores the customer's email in customerName, or "" for null, and caches the customer as
     * parentCustomer.
     */
    public void setParentCustomer(Customer customer) {
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        customerNameProperty().set(customer == null ? "" : customer.getEmail());
        parentCustomer = customer;
    }
    
    /**
     * Queries Customer rows whose name equals the stored customerName and caches the first one;
     * with no match parentCustomer stays null, so each later getParentCustomer call queries again.
     */
    public void loadParentCustomer(){
        CustomerDataList customerList = new CustomerDataList();
        String query = "Select * From Customer Where name =?";
        customerList.selectAll(query, new ParameterValue[]{
            new ParameterValue("customerName", JDBCType.VARCHAR, customerNameProperty().get())
        });
        if (customerList.getOriginalList().size() > 0){
            parentCustomer = customerList.getOriginalList().get(0);
        }
    }

    public Customer getParentCustomer() {
        if(parentCustomer == null){
            loadParentCustomer();
        }
        return parentCustomer;
    }

    /**
     * Unlike the other setters this stores the company before marking the state and writes no
     * property, so insert and update do not carry the company.
     */
    public void setParentCompanyName(Company cp) {
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        parentCompanyName = cp;
        companyName = cp == null ? "" : cp.getName();
        changeObjectState();
    }

    /**
     * Reads every Company row without a filter and caches the first one returned; with no rows the
     * field stays null and the next getter call queries again.
     */
    private void loadParentCompanyName() {
        CompanyDataList compList = new CompanyDataList(getDbAccess());
        String query = "Select * From Company ";
        compList.selectAll(query, getDbAccess().getEmptyParameterValues());
        if (compList.getOriginalList().size() > 0) {
            parentCompanyName = compList.getOriginalList().get(0);
        }
    }

    public Company getParentCompanyName() {
        if (parentCompanyName == null) {
            loadParentCompanyName();
        }
        return parentCompanyName;
    }

    public DoubleProperty amountPaidProperty() {
        if (amountPaid == null) {
            amountPaid = new SimpleDoubleProperty();
        }
        return amountPaid;
    }

    public double getAmountPaid() {
        return amountPaidProperty().get();
    }

    public void setAmountPaid(double amountPaid) {
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.amountPaidProperty().set(amountPaid);
    }

    public StringProperty receivingStaffProperty() {
        if (receivingStaff == null) {
            receivingStaff = new SimpleStringProperty();
        }
        return receivingStaff;
    }

    public String getReceivingStaff() {
        return receivingStaffProperty().get();
    }

    public void setReceivingStaff(String receivingStaff) {
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.receivingStaffProperty().set(receivingStaff);
    }

    /**
     * Links by invoice number and caches the sale so getParentSale skips the query. Example: a
     * null sale sets the number to 0 and parentSale to null, so a later getParentSale looks up
     * invoice 0.
     */
    public void setParentSale(Sale sale) {
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        saleInvoiceNumberProperty().set(sale == null ? 0 : sale.getInvoiceNumber());
        parentSale = sale;
    }
    
    /**
     * Looks up sales by the stored invoice number and caches the first; an empty result leaves
     * parentSale null.
     */
    public void loadParentSale() {
        SaleList saleList = new SaleList(getDbAccess());
        String query = "Select * From Sale Where invoiceNumber =?";
        saleList.selectAll(query, new ParameterValue[]{
            new ParameterValue("saleinvoiceNumber", JDBCType.INTEGER, saleInvoiceNumberProperty().get())
        });
             if (saleList.getOriginalList().size() > 0) {
            parentSale = saleList.getOriginalList().get(0);
        }
    }


    public Sale getParentSale() {
        if(parentSale == null){
            loadParentSale();
        }
        return parentSale;
    }

    public StringProperty codeProperty() {
        if (code == null) {
            code = new SimpleStringProperty();
        }
        return code;
    }

    public String getCode() {
        return codeProperty().get();
    }

    public void setCode(String code) {
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.codeProperty().set(code);
    }

    public IntegerProperty saleInvoiceNumberProperty() {
        if (saleInvoiceNumber == null) {
            saleInvoiceNumber = new SimpleIntegerProperty();
        }
        return saleInvoiceNumber;
    }

    public int getSaleInvoiceNumber() {
        return saleInvoiceNumberProperty().get();
    }

    public void setSaleInvoiceNumber(int saleInvoiceNumber) {
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.saleInvoiceNumberProperty().set(saleInvoiceNumber);
    }

    public StringProperty customerNameProperty() {
        if (customerName == null) {
            customerName = new SimpleStringProperty();
        }
        return customerName;
    }

    public String getCustomerName() {
        return customerNameProperty().get();
    }

    public void setCustomerName(String customerName) {
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.customerNameProperty().set(customerName);
    }

    /**
     * Records only the user's name in receivingStaff, or "" for null; parentUser itself is filled
     * later by loadParentUser from that name.
     */
    public void setParentUser(User user) {
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        receivingStaffProperty().set(user == null ? "" : user.getUserName());
    }


    /**
     * Finds users whose userName equals receivingStaff and caches the first match; with none,
     * parentUser stays null.
     */
    public void loadParentUser() {
        UserDataList userList = new UserDataList();
        String query = "Select * From User Where userName =?";
        userList.selectAll(query, new ParameterValue[]{
            new ParameterValue("receivingStaffName", JDBCType.VARCHAR, receivingStaffProperty().get())
        });
        if (userList.getOriginalList().size() > 0) {
            parentUser = userList.getOriginalList().get(0);
        }
    }

    public User getParentUser() {
        if (parentUser == null) {
            loadParentUser();
        }
        return parentUser;
    }

    /**
     * Runs an equality query on CustomerName, so only rows whose stored name equals searchString
     * are returned; the list uses the DataAccess passed in, not any entity's.
     */
    public static CustomerPaymentDataList Search(String searchString, DataAccess da) {
        CustomerPaymentDataList customerPaymentDataList = new CustomerPaymentDataList(da);
        customerPaymentDataList.selectAll("Select * from CustomerPayment where CustomerName = ?", new ParameterValue[] {
            new ParameterValue("customername", JDBCType.VARCHAR, searchString)
        });
        return customerPaymentDataList;
    }

    /**
     * Copies the seven stored values into a payment built with the no-argument constructor, so the
     * copy has no DataAccess, state New and mustClone false. Parent caches and companyName are not
     * copied. Setting isCloned on this object is what stops later setters from snapshotting again.
     */
    @Override
    public CustomerPayment clone() {
        CustomerPayment customerPayment = new CustomerPayment();
        customerPayment.setMustClone(false);
        customerPayment.amountPaidProperty().set(this.amountPaidProperty().get());
        customerPayment.codeProperty().set(this.codeProperty().get());
        customerPayment.customerNameProperty().set(this.customerNameProperty().get());
        customerPayment.dateProperty().set(this.dateProperty().get());
        customerPayment.receivingStaffProperty().set(this.receivingStaffProperty().get());
        customerPayment.saleInvoiceNumberProperty().set(this.saleInvoiceNumberProperty().get());
        customerPayment.commentProperty().set(this.commentProperty().get());
        this.setMustClone(true);
        this.isCloned = true;
        return customerPayment;
    }

    /**
     * Restores the seven stored values from vClone, which must be set; the object state is left
     * unchanged.
     */
    protected void rollBack() {
        this.amountPaidProperty().set(vClone.amountPaidProperty().get());
        this.codeProperty().set(vClone.codeProperty().get());
        this.customerNameProperty().set(vClone.customerNameProperty().get());
        this.dateProperty().set(vClone.dateProperty().get());
        this.receivingStaffProperty().set(vClone.receivingStaffProperty().get());
        this.saleInvoiceNumberProperty().set(vClone.saleInvoiceNumberProperty().get());
        this.commentProperty().set(vClone.commentProperty().get());
        this.setMustClone(true);
    }

    @Override
    public void beforeInsert() {
    }

    @Override
    public void afterInsert() {
    }

    /**
     * Calling this hook throws UnsupportedOperationException; update does not call it.
     */
    @Override
    public void beforeUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * On success the snapshot is refreshed to the inserted values, so later update and delete find
     * the row by this code. On failure the fields return to the snapshot when one exists, isCloned
     * is cleared so the next setter snapshots again, and the exception is rethrown.
     */
    @Override
    public void insert() throws Exception {
        try {
            String query = "INSERT INTO CUSTOMERPAYMENT("
                    + " customerName, code, \"date\", amountPaid,"
                    + "receivingStaff, saleInvoiceNumber,comment) Values(?,?,?,?,?,?,?)";
            // The values must stay in the same order as the seven placeholders in the column list.
            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("customerName", JDBCType.VARCHAR, customerNameProperty().get()),
                new ParameterValue("code", JDBCType.VARCHAR, codeProperty().get()),
                new ParameterValue("date", JDBCType.DATE, dateProperty().get()),
                new ParameterValue("amountPaid", JDBCType.DOUBLE, amountPaidProperty().get()),
                new ParameterValue("receivingStaff", JDBCType.VARCHAR, receivingStaffProperty().get()),
                new ParameterValue("saleInvoiceNumber", JDBCType.INTEGER, saleInvoiceNumberProperty().get()),
                new ParameterValue("comment", JDBCType.VARCHAR, commentProperty().get())};
            dataAccess.performDbOperation(query, parameterValues);
            vClone = clone();

        } catch (Exception e) {
            if (vClone != null) {
                rollBack();
            }
            isCloned = false;
            throw e;
        }
    }

    /**
     * Writes all seven columns and matches the row by the snapshot's code, so a changed code still
     * updates the row that holds the old one. Example: code changed from A to B gives SET code=B
     * WHERE code=A.
     */
    @Override
    public void update() throws ConsequentialConcurrencyException, Exception {

        try {
     String query = "UPDATE CUSTOMERPAYMENT SET "
                    + " customerName=?, code=?, \"date\"=?, amountPaid=?,"
                    + "receivingStaff=?, saleInvoiceNumber=?,comment=?"
                    + "  WHERE code=? ";

            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("customerName", JDBCType.VARCHAR, customerNameProperty().get()),
                new ParameterValue("code", JDBCType.VARCHAR, codeProperty().get()),
                new ParameterValue("date", JDBCType.DATE, dateProperty().get()),
                new ParameterValue("amountPaid", JDBCType.DOUBLE, amountPaidProperty().get()),
                new ParameterValue("receivingStaff", JDBCType.VARCHAR, receivingStaffProperty().get()),
                new ParameterValue("saleInvoiceNumber", JDBCType.INTEGER, saleInvoiceNumberProperty().get()),
                 new ParameterValue("comment", JDBCType.VARCHAR, commentProperty().get()),
                new ParameterValue("Code", JDBCType.VARCHAR, vClone.codeProperty().get())};

            // On success the snapshot takes the new values, so in the example above the next
            // update matches code B.
            dataAccess.performDbOperation(query, parameterValues, true);
            vClone = this.clone();
        } catch (Exception e) {
            // Concurrency failures are rethrown as ConsequentialConcurrencyException with the same
            // message and no cause; other exceptions pass through as they are. Unlike insert, no
            // fields are rolled back here.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            } else {
                throw e;
            }

        }
    }

    /**
     * This deletes by the snapshot's code when there is one. Failures are logged at SEVERE and rethrown, so the
     * caller sees the error.
     */
    @Override
    public void delete() throws Exception {
        try {
            String query = "DELETE FROM CUSTOMERPAYMENT WHERE code=?";

            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("Code", JDBCType.VARCHAR, vClone != null ? vClone.codeProperty().get() : codeProperty().get())
            };
            dataAccess.performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(CustomerPayment.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    @Override
    public void initializeListener() {
    }

    /**
     * Names the searchable columns of the CustomerPayment table, with date double-quoted as in the
     * insert and update statements since DATE is an SQL keyword; comment is not among them.
     */
    @Override
    public Searchable getSearchable() {
        Searchable searchable = new Searchable();
        searchable.setTableName("CustomerPayment");
        String[] parameters ={"customerName","code","\"date\"","amountPaid","receivingStaff","saleInvoiceNumber"};
        searchable.setParameters(parameters);
        return searchable;
    }
}
