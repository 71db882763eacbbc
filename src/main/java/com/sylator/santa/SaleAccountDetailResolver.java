/*
 * SaleAccountDetailResolver models one row of the SaleAccountDetailResolver table, linking an
 * account number and invoice number to an amount paid, payment code, account type, account name
 * and transaction time. The fields are JavaFX properties. Each setter first keeps a pre-edit copy
 * in vClone, taken at most once per edit cycle. insert and update write all seven columns and then
 * renew that copy. update finds the stored row by the copy's account number and invoice number, so
 * a change to either key still targets the old row, while delete uses the current values.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;

import java.sql.JDBCType;
import java.sql.Timestamp;
import java.util.Date;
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

public class SaleAccountDetailResolver extends DbEntity {//whenever a new customer sales transaction is done an entry here is created/its quary executed
    public String sellingStaff;
    public SaleAccountDetailResolver vClone;
    /**
     * Set once this object has produced a copy; setters then skip further snapshots until insert
     * fails and clears it.
     */
    private boolean isCloned;
    /**
     * Field initializers run after the superclass constructor, so this holds what getDbAccess
     * returns at that point; clone passes it to each copy.
     */
    DataAccess dt = getDbAccess();
    public String FullAccountDetail;
    public String  saleChannel;
    public String ComanyName;
    public String StoreName;
    public String CustomerName;
    public String CustomerCode;
    public Date javDate;
    
   private IntegerProperty invoiceNumber  =new  SimpleIntegerProperty();
   
    public int getInvoiceNumber() {
        return  invoiceNumber.get();
    }

    public void setInvoiceNumber(int invoiceNumber) {
        if (!isCloned) {
            if (isMustClone()) {
                vClone = clone();
            }
        }
        changeObjectState();
        this.invoiceNumber.set(invoiceNumber);
    }
    
    public IntegerProperty invoiceNumberProperty() {
        
        return invoiceNumber;
    }

    private StringProperty accNumber = new SimpleStringProperty("");

    public StringProperty accNumberProperty() {
        return accNumber;
    }

    public String getAccNumber() {
        return accNumber.get();
    }

    public void setAccNumber(String accNumber) {
        if (!isCloned) {
            if (isMustClone()) {
                vClone = clone();
            }
        }
        changeObjectState();
        this.accNumber.set(accNumber);
    }

    
    private StringProperty accountName  = new SimpleStringProperty("");

    public StringProperty accountNameProperty() {
        return accountName;
    }

    public String getAccountName() {
        return accountName.get();
    }

    public void setAccountName(String accountName) {
        if (!isCloned) {
            if (isMustClone()) {
                vClone = clone();
            }
        }
        changeObjectState();
        this.accountName.set(accountName);
    }
    
    private StringProperty paymentCode = new SimpleStringProperty("");//payment code received in the current transaction

    public StringProperty paymentCodeProperty() {
        return paymentCode;
    }

    public String getPaymentCode() {
        return paymentCode.get();
    }

    public void setPaymentCode(String paymentCode) {
        if (!isCloned) {
            if (isMustClone()) {
                vClone = clone();
            }
        }
        changeObjectState();
        this.paymentCode.set(paymentCode);
    }
    private DoubleProperty amountPaid = new SimpleDoubleProperty(0);//payment amount received in the current transaction

    public double getAmountPaid() {
        return amountPaid.get();
    }

    public void setAmountPaid(double amountPaid) {
        if (!isCloned) {
            if (isMustClone()) {
                vClone = clone();
            }
        }
        this.amountPaid.set(amountPaid);
        changeObjectState();
    }

    public DoubleProperty amountPaidProperty() {
        return amountPaid;
    }
    
    

    /**
     * Defaults to the time the object is created, so a row inserted without setTransactionDate
     * gets that moment.
     */
    private ObjectProperty<Timestamp> transactionDate = new SimpleObjectProperty(new Timestamp((new Date()).getTime()));
    
     public Timestamp getTransactionDate() {
        return transactionDate.get();
    }

    public void setTransactionDate(Timestamp transactionDate) {
        if (!isCloned) {
            if (isMustClone()) {
                vClone = clone();
            }
        }
        this.transactionDate.set(transactionDate);
        changeObjectState();
    }

    
    
    public ObjectProperty<Timestamp> transactionDateProperty() {
        return transactionDate;
    }
    
    //note the object is saved using the accNumber and invoiceNumber, so any changes to them must be reflected
    //in the update query for this object
    private StringProperty accType = new SimpleStringProperty("");
     
    public StringProperty accAccTypeProperty() {
        return accType;
    }

    public String getAccType() {
        return accType.get();
    }

    public void setAccType(String accType) {
        if (!isCloned) {
            if (isMustClone()) {
                vClone = clone();
            }
        }
        changeObjectState();
        this.accType.set(accType);
    }

    
   
    /**
     * Builds an already-stored detail, marked Unchanged. amountPaid is unboxed into the property,
     * so it must not be null.
     */
    public SaleAccountDetailResolver( String accNumber,int invoiceNumber, Double amountPaid,Timestamp transactionDate,String accType,  String paymentCode ,String accountName, DataAccess dbAccess) {
        super(dbAccess);
        this.transactionDate.set(transactionDate);
        this.accType.set(accType);
        this.accNumber.set(accNumber);
        this.invoiceNumber.set(invoiceNumber);
        this.amountPaid.set(amountPaid);
        this.paymentCode.set(paymentCode);
        this.accountName.set(accountName);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }
    
     /**
      * Same as the fuller constructor but without a payment code, which keeps its default empty
      * string.
      */
     public SaleAccountDetailResolver( String accNumber,int invoiceNumber, Double amountPaid,Timestamp transactionDate,String accType, String accountName, DataAccess dbAccess) {
        super(dbAccess);
        this.transactionDate.set(transactionDate);
        this.accType.set(accType);
        this.accNumber.set(accNumber);
        this.invoiceNumber.set(invoiceNumber);
        this.accountName.set(accountName);
        this.amountPaid.set(amountPaid);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }
/**
     * create an empty sale account detail object
     * @param dbAccess
     */
    public SaleAccountDetailResolver(DataAccess dbAccess) {
        super(dbAccess);
    }

    @Override
    public SaleAccountDetailResolver clone() {

        SaleAccountDetailResolver accountDetail = new SaleAccountDetailResolver(dt);
        accountDetail.setMustClone(false);
        accountDetail.paymentCode.set(paymentCode.get());
        accountDetail.accNumber.set(accNumber.get());
        accountDetail.invoiceNumber.set(invoiceNumber.get());
        accountDetail.amountPaid.set(amountPaid.get());
        accountDetail.accountName.set(accountName.get());
    
        setMustClone(true);
        isCloned = true;
        return accountDetail;

     }

    /**
     * Restores the five fields that clone copies from vClone and re-enables snapshotting for the
     * next setter.
     */
    protected void rollBack() {
        
        
        paymentCode.set(vClone.paymentCode.get());
        accNumber.set(vClone.accNumber.get());
        invoiceNumber.set(vClone.invoiceNumber.get());
        amountPaid.set(vClone.amountPaid.get());
        accountName.set(vClone.accountName.get());
        setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        try {

            String query = "INSERT INTO SaleAccountDetailResolver(accType,transactionDate,accNumber,invoiceNumber,amountPaid,paymentCode,accountName) Values(?,?,?,?,?,?,?)";
            ParameterValue[] parameterValues = {
                new ParameterValue("accType", JDBCType.VARCHAR, accType.get()),
                new ParameterValue("transactionDate", JDBCType.TIMESTAMP, new Timestamp(transactionDate.get().getTime())),
                new ParameterValue("accNumber", JDBCType.VARCHAR, accNumber.get()),
                new ParameterValue("invoiceNumber", JDBCType.INTEGER, invoiceNumber.get()),
                new ParameterValue("amountPaid", JDBCType.DOUBLE, amountPaid.get()),
                new ParameterValue("paymentCode", JDBCType.VARCHAR,paymentCode.get()),
                new ParameterValue("accountName", JDBCType.VARCHAR, accountName.get())
            };
            // On success the copy is renewed to match the written row. On failure the fields roll
            // back and isCloned is cleared so the next edit snapshots again.
            getDbAccess().performDbOperation(query, parameterValues);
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

            String query = "UPDATE SaleAccountDetailResolver SET accType=?,transactionDate=?, accNumber=?, invoiceNumber=?,amountPaid=?,paymentCode=?, accountName=? WHERE accNumber=? and invoiceNumber=?";
            // The last two parameters come from vClone, so the WHERE clause matches the row as
            // last saved even if accNumber or invoiceNumber has changed since.
            ParameterValue[] parameterValues = {
                new ParameterValue("accType", JDBCType.VARCHAR, accType.get()),
                new ParameterValue("transactionDate", JDBCType.TIMESTAMP,new Timestamp(transactionDate.get().getTime())),
                new ParameterValue("accNumber", JDBCType.VARCHAR, accNumber.get()),
                new ParameterValue("invoiceNumber", JDBCType.INTEGER, invoiceNumber.get()),
                new ParameterValue("amountPaid", JDBCType.DOUBLE, amountPaid.get()),
                new ParameterValue("paymentCode", JDBCType.VARCHAR,paymentCode.get()),
                new ParameterValue("accountName", JDBCType.VARCHAR, accountName.get()),
                new ParameterValue("accNumber", JDBCType.VARCHAR, vClone.accNumber.get()),
                new ParameterValue("invoiceNumber", JDBCType.INTEGER, vClone.invoiceNumber.get())
            };
            getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = clone();
        } catch (Exception e) {
            // A concurrency failure is rethrown as ConsequentialConcurrencyException with the same
            // message; other failures pass through. Unlike insert, the fields are not rolled back
            // here.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            } else {
                throw e;
            }
        }
    }

    @Override
    public void delete() throws Exception {
        // Matches on the current account and invoice numbers, not the snapshot's, so a key changed
        // since the last save targets a different row.
        String query = "DELETE FROM SaleAccountDetailResolver WHERE accNumber=? and invoiceNumber=?";
        ParameterValue[] parameterValues = {new ParameterValue("accNumber", JDBCType.VARCHAR, accNumber.get()),
            new ParameterValue("invoiceNumber", JDBCType.INTEGER,invoiceNumber.get()),};
        
        // Failures are logged and rethrown, so callers can tell whether the row was removed.
        try {
            getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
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
    public void initializeListener() {
    }

    @Override
    public Searchable getSearchable() {
       throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
