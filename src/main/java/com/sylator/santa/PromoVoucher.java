/*
 * Holds a promotional voucher's details as JavaFX properties for binding, with no persistence of
 * its own. Each of the four date properties starts at a Timestamp of the moment the object is
 * created, both amounts start at 0 and status starts as Pending. Setting either validity date or
 * the voucher amount through its setter puts status back to Pending. The other setters change only
 * their own property.
 */
package com.sylator.santa;

import java.sql.Timestamp;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class PromoVoucher {
    /**
     * Timestamp is a Date subclass, so the default is a Date carrying the creation instant. Each
     * date property gets its own instance.
     */
    private ObjectProperty<Date> dateCreated = new SimpleObjectProperty(new Timestamp(new Date().getTime()));

    public Date getDateCreated() {
        return dateCreated.get();
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated.set(dateCreated);
    }

    public ObjectProperty<Date> dateCreatedProperty() {
        return dateCreated;
    }
    
    private ObjectProperty<Date> dateUsed = new SimpleObjectProperty(new Timestamp(new Date().getTime()));

    public Date getDateUsed() {
        return dateUsed.get();
    }

    public void setDateUsed(Date dateUsed) {
        this.dateUsed.set(dateUsed);
    }

    public ObjectProperty<Date> dateUsedProperty() {
        return dateUsed;
    }
    
    private ObjectProperty<Date> validTill = new SimpleObjectProperty(new Timestamp(new Date().getTime()));

    public Date getValidTill() {
        return validTill.get();
    }

    public void setValidTill(Date validTill) {
            this.validTill.set(validTill);
    // A new end date sends the voucher back to Pending. Writing through validTillProperty()
    // directly, for example by a binding, bypasses this and leaves status alone.
    setStatus("Pending");
    }

    public ObjectProperty<Date> validTillProperty() {
        return validTill;
    }
    
    private ObjectProperty<Date> validFrom = new SimpleObjectProperty(new Timestamp(new Date().getTime()));

    public Date getValidFrom() {
        return validFrom.get();
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom.set(validFrom);
    // This is the same reset as in setValidTill: a new start date makes status Pending again.
    setStatus("Pending");
    }

    public ObjectProperty<Date> validFromProperty() {
        return validFrom;
    }
    
    private StringProperty code = new SimpleStringProperty();

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return code.get();
    }

    public void setCode(String code) {
        this.code.set(code);
    }
    
    private StringProperty remark = new SimpleStringProperty();

    public StringProperty remarkProperty() {
        return remark;
    }

    public String getRemark() {
        return remark.get();
    }

    public void setRemark(String remark) {
        this.remark.set(remark);
    }
    
    private StringProperty createdBy = new SimpleStringProperty();

    public StringProperty createdByProperty() {
        return createdBy;
    }

    public String getCreatedBy() {
        return createdBy.get();
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy.set(createdBy);
    }
    
    private BooleanProperty isUsed = new SimpleBooleanProperty();

    public Boolean getIsUsed() {
        return isUsed.get();
    }

    public void setIsUsed(Boolean isUsed) {
        // isUsed.set takes a primitive boolean, so a null argument throws NullPointerException
        // when unboxed.
        this.isUsed.set(isUsed);
    }

    public BooleanProperty isUsedProperty() {
        return isUsed;
    }
    
    private StringProperty customerName = new SimpleStringProperty();

    public StringProperty customerNameProperty() {
        return customerName;
    }

    public String getCustomerName() {
        return customerName.get();
    }

    public void setCustomerName(String customerName) {
        this.customerName.set(customerName);
    }
    
    private StringProperty customerCode = new SimpleStringProperty();

    public StringProperty customerCodeProperty() {
        return customerCode;
    }

    public String getCustomerCode() {
        return customerCode.get();
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode.set(customerCode);
    }
    
    private StringProperty storeName = new SimpleStringProperty();

    public StringProperty storeNameProperty() {
        return storeName;
    }

    public String getStoreName() {
        return storeName.get();
    }

    public void setStoreName(String storeName) {
        this.storeName.set(storeName);
    }
    
    private StringProperty storeUser = new SimpleStringProperty();

    public StringProperty storeUserProperty() {
        return storeUser;
    }

    public String getStoreUser() {
        return storeUser.get();
    }

    public void setStoreUser(String storeUser) {
        this.storeUser.set(storeUser);
    }
    
    private StringProperty invoiceNumber = new SimpleStringProperty();

    public StringProperty invoiceNumberProperty() {
        return invoiceNumber;
    }

    public String getInvoiceNumber() {
        return invoiceNumber.get();
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber.set(invoiceNumber);
    }
    
    private StringProperty sn = new SimpleStringProperty();

    public StringProperty snProperty() {
        return sn;
    }

    public String getSn() {
        return sn.get();
    }

    public void setSn(String sn) {
        this.sn.set(sn);
    }
 
    /**
     * Starts as Pending, and the validity and amount setters reset it to this value. Only
     * setStatus or the property itself moves it to anything else.
     */
    private StringProperty status = new SimpleStringProperty("Pending");

    public StringProperty statusProperty() {
        return status;
    }

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        this.status.set(status);
    }
    
    private DoubleProperty promoVoucherAmt = new SimpleDoubleProperty(0);

    public DoubleProperty promoVoucherAmtProperty() {
        return promoVoucherAmt;
    }

    public double getPromoVoucherAmt() {
        return promoVoucherAmt.get();
    }

    public void setPromoVoucherAmt(double promoVoucherAmt) {
        this.promoVoucherAmt.set(promoVoucherAmt);
        // A changed voucher amount also returns status to Pending, even when the new amount equals
        // the old one.
        setStatus("Pending");
    }
    
    private DoubleProperty minAmt = new SimpleDoubleProperty(0);

    public DoubleProperty minAmtProperty() {
        return minAmt;
    }

    public double getMinAmt() {
        return minAmt.get();
    }

    public void setMinAmt(double minAmt) {
        // Unlike the voucher amount, a new minimum amount leaves status as it is.
        this.minAmt.set(minAmt);
    }
}
