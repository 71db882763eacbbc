/*
 * Models one sale as a database entity whose header fields are JavaFX properties, so screens can
 * bind to them and two string bindings can keep the displayed totals current. Many setters copy
 * the current values into vClone on the first change while mustClone is on, and rollBack restores
 * from that copy when insert or update fails. makeSale turns the on-screen lines into stored item
 * copies and lowers stock in memory. Inside one transaction it then calls saveList, which writes
 * the sale, its payments, items, serials and stock in that order. returnSales reverses part or all
 * of a loaded sale into stock, replenishment and expense rows. The static search methods load
 * sales with their items, and some of them also load payments.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.NotEnoughQtyException;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.AccountDetailDataList;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.CustomerDataList;
import com.sylator.santa.list.ExpensesDataList;
import com.sylator.santa.list.ReplenishmentList;
import com.sylator.santa.list.SaleAccountDetailResolverDataList;
import com.sylator.santa.list.SaleItemList;
import com.sylator.santa.list.SaleItemSerialDataList;
import com.sylator.santa.list.SaleList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.UserDataList;
import com.sylator.santa.ui.Santa;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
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

import javax.imageio.ImageIO;

public class Sale extends DbEntity
{

    public String postingUser = "";
    public String approvingUser = "";
    public String salesType;
    /**
     * When true, makeSale skips its whole preparation pass: the date and staff stamp, the comment
     * checks and the splitting of lines into item copies. saveList then still writes payment rows
     * and stock rows, even for a manual sale.
     */
    public boolean saleCreated = false;
    public String storeName;
    public String tempPromoCode = "";
    public double minAmount = 0.0d;
    public double amountCash;
    public double amountNotCash;
    /**
     * Images held in memory until saveList calls saveToFile, which happens only while imageUrl is
     * still empty.
     */
    public List<BufferedImage> img = new ArrayList<>();
    /**
     * Comma-separated image file paths built up by saveToFile. Clone puts this same property
     * object into the snapshot, while testClone copies only its text, so after Clone an edit here
     * also shows in vClone.
     */
    private ObjectProperty<String> imageUrl = new SimpleObjectProperty("");

    public String getImageUrl()
    {
        return imageUrl.get();
    }

    public void setImageUrl(String val)
    {
        imageUrl.set(val);
    }

    public ObjectProperty<String> imageUrlProperty()
    {
        return imageUrl;
    }

    private ObjectProperty<String> paymentTermDescription = new SimpleObjectProperty("");

    public String getPaymentTermDescription()
    {
        return paymentTermDescription.get();
    }

    public void setPaymentTermDescription(String val)
    {
        paymentTermDescription.set(val);
    }

    public ObjectProperty<String> paymentTermDescriptionProperty()
    {
        return paymentTermDescription;
    }

    private ObjectProperty<String> approvals = new SimpleObjectProperty("");

    public String getApprovals()
    {
        return approvals.get();
    }

    public void setApprovals(String val)
    {
        approvals.set(val);
    }

    public ObjectProperty<String> approvalsProperty()
    {
        return approvals;
    }

    private ObjectProperty<String> paymentTerm = new SimpleObjectProperty("");

    public String getPaymentTerm()
    {
        return paymentTerm.get();
    }

    public void setPaymentTerm(String val)
    {
        paymentTerm.set(val);
    }

    public ObjectProperty<String> paymentTermProperty()
    {
        return paymentTerm;
    }

    private ObjectProperty<String> customerEmail = new SimpleObjectProperty("");

    public String getCustomerEmail()
    {
        return customerEmail.get();
    }

    public void setCustomerEmail(String val)
    {
        customerEmail.set(val);
    }

    public ObjectProperty<String> customerEmailProperty()
    {
        return customerEmail;
    }

    private ObjectProperty<String> customerPhoneNumber = new SimpleObjectProperty("");

    public String getCustomerPhoneNumber()
    {
        return customerPhoneNumber.get();
    }

    public void setCustomerPhoneNumber(String val)
    {
        customerPhoneNumber.set(val);
    }

    public ObjectProperty<String> customerPhoneNumberProperty()
    {
        return customerPhoneNumber;
    }

    private ObjectProperty<String> returnedBy = new SimpleObjectProperty("");

    public String getReturnedBy()
    {
        return returnedBy.get();
    }

    public void setReturnedBy(String val)
    {
        returnedBy.set(val);
    }

    public ObjectProperty<String> returnedByProperty()
    {
        return returnedBy;
    }

    private ObjectProperty<String> salesRejectedBy = new SimpleObjectProperty("");

    public String getSalesRejectedBy()
    {
        return salesRejectedBy.get();
    }

    public void setSalesRejectedBy(String val)
    {
        salesRejectedBy.set(val);
    }

    public ObjectProperty<String> salesRejectedByProperty()
    {
        return salesRejectedBy;
    }

    private ObjectProperty<String> returnRejectedBy = new SimpleObjectProperty("");

    public String getReturnRejectedBy()
    {
        return returnRejectedBy.get();
    }

    public void setReturnRejectedBy(String val)
    {
        returnRejectedBy.set(val);
    }

    public ObjectProperty<String> returnRejectedByProperty()
    {
        return returnRejectedBy;
    }
    private ObjectProperty<String> returnComment = new SimpleObjectProperty("");

    public String getReturnComment()
    {
        return returnComment.get();
    }

    public void setReturnComment(String val)
    {
        returnComment.set(val);
    }

    public ObjectProperty<String> returnCommentProperty()
    {
        return returnComment;
    }

    private ObjectProperty<String> returnApprovals = new SimpleObjectProperty("");

    public String getReturnApprovals()
    {
        return returnApprovals.get();
    }

    public void setReturnApprovals(String val)
    {
        returnApprovals.set(val);
    }

    public ObjectProperty<String> returnApprovalsProperty()
    {
        return returnApprovals;
    }

    private ObjectProperty<String> actionComment = new SimpleObjectProperty("");

    public String getActionComment()
    {
        return actionComment.get();
    }

    public void setActionComment(String val)
    {
        actionComment.set(val);
    }

    public ObjectProperty<String> actionCommentProperty()
    {
        return actionComment;
    }

    private ObjectProperty<String> d365CustomerNo = new SimpleObjectProperty("");

    public String getd365CustomerNo()
    {
        return d365CustomerNo.get();
    }

    public void setD365CustomerNo(String val)
    {
        d365CustomerNo.set(val);
    }

    public ObjectProperty<String> d365CustomerNoProperty()
    {
        return d365CustomerNo;
    }

    /**
     * Starts as PENDING. saveList moves it to COMPLETED for a non-manual sale, or for a manual one
     * whose manualSaleStatus already reads Completed. The sale searches skip rows stored as
     * CANCELLED.
     */
    private ObjectProperty<String> saleStatus = new SimpleObjectProperty(SaleStatus.PENDING.name());

    public String getSaleStatus()
    {
        return saleStatus.get();
    }

    public void setSaleStatus(String val)
    {
        saleStatus.set(val);
    }

    public ObjectProperty<String> saleStatusProperty()
    {
        return saleStatus;
    }

    /**
     * Starts as Created; saveList sets it to Completed at the same moment it marks the sale
     * COMPLETED.
     */
    private StringProperty manualSaleStatus = new SimpleStringProperty(ManualPendingStatus.Created.name());

    public StringProperty manualSaleStatusProperty()
    {
        return manualSaleStatus;
    }

    public String getManualSaleStatus()
    {
        return manualSaleStatus.get();
    }

    public void setManualSaleStatus(String manualSaleStatus)
    {
        this.manualSaleStatus.set(manualSaleStatus);
    }

    private StringProperty approvingComment = new SimpleStringProperty("");

    public StringProperty approvingCommentProperty()
    {
        return approvingComment;
    }

    public String getApprovingComment()
    {
        return approvingComment.get();
    }

    public void setApprovingComment(String approvingComment)
    {
        this.approvingComment.set(approvingComment);
    }

    private StringProperty creditDescription = new SimpleStringProperty("");

    public StringProperty creditDescriptionProperty()
    {
        return creditDescription;
    }

    public String getCreditDescription()
    {
        return creditDescription.get();
    }

    public void setCreditDescription(String creditDescription)
    {
        // When mustClone is on and no snapshot exists yet, the values from before this change are
        // copied into vClone so rollBack can restore them. Clone sets isCloned itself, so later
        // setters skip this step until setIsCloned(false) runs or a failed insert or update clears
        // the flag.
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        changeObjectState();
        this.creditDescription.set(creditDescription);
    }

    private StringProperty creditToken = new SimpleStringProperty("");

    public StringProperty creditTokenProperty()
    {
        return creditToken;
    }

    public String getCreditToken()
    {
        return creditToken.get();
    }

    public void setCreditToken(String creditToken)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        changeObjectState();
        this.creditToken.set(creditToken);
    }

    private StringProperty promoVoucher = new SimpleStringProperty("");

    public StringProperty promoVoucherProperty()
    {
        return promoVoucher;
    }

    public String getPromoVoucher()
    {
        return promoVoucher.get();
    }

    public void setPromoVoucher(String promoVoucher)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        changeObjectState();
        this.promoVoucher.set(promoVoucher);
    }

    /**
     * Added to the payment total shown by totalAmountDetailBinding. Changing it through
     * setPromoVoucherAmt bumps trackerAmountDetail so that binding recomputes.
     */
    private DoubleProperty promoVoucherAmt = new SimpleDoubleProperty(0.0d);
    /**
     * Snapshot taken by Clone before the first change, or by testClone after each successful
     * insert or update. rollBack restores from it, and update finds the stored row by its invoice
     * number, so it must not be null when either of them runs.
     */
    public Sale vClone;
    /**
     * True once Clone has run; while it stays true, setters take no new snapshot. A failed insert
     * or update, or a call to setIsCloned(false), clears it so the next change snapshots again.
     */
    private boolean isCloned;

    public DoubleProperty promoVoucherAmtProperty()
    {
        return promoVoucherAmt;
    }

    public double getPromoVoucherAmt()
    {
        return promoVoucherAmt.get();
    }

    public void setPromoVoucherAmt(double promoVoucherAmt)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        changeObjectState();
        this.promoVoucherAmt.set(promoVoucherAmt);

        trackerAmountDetail.set(trackerAmountDetail.get() + 1);
    }

    /**
     * Returns the list filled by setPayments or replaced by the searches that load payments for
     * each sale.
     */
    public SaleAccountDetailResolverDataList getPayments()
    {
        return payments;
    }
    /**
     * Set only after makeSale's transaction has ended without an exception.
     */
    public boolean isSold = false;
    /**
     * Starts as "New Sale" and becomes the customer's name in setCustomer and setParentCustomer.
     * allowClose is switched on only once this text differs from "New Sale".
     */
    private ObjectProperty<String> description = new SimpleObjectProperty("New Sale");
    /**
     * "Original" for sales made with the no-argument constructor, "Duplicate" for sales rebuilt by
     * the loading constructor.
     */
    public String Reprint;
    private StringProperty costCenter = new SimpleStringProperty();

    public StringProperty costCenterProperty()
    {
        return costCenter;
    }

    public String getCostCenter()
    {
        return costCenter.get();
    }

    public void setCostCenter(String costCenter)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        changeObjectState();
        this.costCenter.set(costCenter);
    }

    private StringProperty locationCode = new SimpleStringProperty("");

    public StringProperty locationCodeProperty()
    {
        return locationCode;
    }

    public String getLocationCode()
    {
        return locationCode.get();
    }

    public void setLocationCode(String locationCode)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        changeObjectState();
        this.locationCode.set(locationCode);
    }

    private StringProperty salesChannel = new SimpleStringProperty("");

    public StringProperty salesChannelProperty()
    {
        return salesChannel;
    }

    public String getSalesChannel()
    {
        return salesChannel.get();
    }

    public void setSalesChannel(String salesChannel)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        changeObjectState();
        this.salesChannel.set(salesChannel);
    }

    public String getDescription()
    {
        return description.get();
    }

    /**
     * Unlike the setters of stored fields, this one takes no snapshot and does not call
     * changeObjectState; description is not among the columns written by insert or update.
     */
    public void setDescription(String description)
    {

        this.description.set(description);
    }
    /**
     * Defaults to the moment the object is created. insert and update store it, and the date-range
     * searches filter on this column.
     */
    private ObjectProperty<Timestamp> transactionDate
            = new SimpleObjectProperty<Timestamp>(new Timestamp(new Date().getTime()));

    public Timestamp getTransactionDate()
    {

        return transactionDate.get();
    }

    public void setTransactionDate(Timestamp transactionDate)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.transactionDate.set(transactionDate);
        changeObjectState();
    }

    public ObjectProperty<Timestamp> transactionDateProperty()
    {
        return transactionDate;
    }

    public ObjectProperty<String> descriptionProperty()
    {
        return description;
    }

    /**
     * Matched with LIKE by the text searches; setSaleId takes no snapshot.
     */
    private ObjectProperty<String> saleId = new SimpleObjectProperty("");

    public String getSaleId()
    {
        return saleId.get();
    }

    public void setSaleId(String val)
    {
        saleId.set(val);
    }

    public ObjectProperty<String> saleIdProperty()
    {
        return saleId;
    }

    /**
     * Defaults to creation time. makeSale sets it to the start of the company's current day, and
     * payment rows built in saveList take this value as their transaction date. insert writes it
     * to the "date" column only when isMigration is set.
     */
    private ObjectProperty<Timestamp> newDate
            = new SimpleObjectProperty<Timestamp>(new Timestamp(new Date().getTime()));

    public Timestamp getNewDate()
    {
        return newDate.get();
    }

    public ObjectProperty<Timestamp> dateProperty()
    {
        return newDate;
    }

    /**
     * Returns a plain String field rather than a property. It is set by setCustomer,
     * setParentCustomer, setCustomerName and the loading constructor, so UI bindings cannot follow
     * it.
     */
    public String getCustomerName()
    {
        return customerName;
    }
    /**
     * Zero until beforeInsert takes the next number from the company's counter. toString, equals,
     * delete and the child rows written by saveList all key on it.
     */
    private IntegerProperty invoiceNumber = new SimpleIntegerProperty();

    public int getInvoiceNumber()
    {
        return invoiceNumber.get();
    }

    /**
     * Takes the snapshot like the other setters, but does not call changeObjectState.
     */
    public void setInvoiceNumber(int invoiceNumber)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.invoiceNumber.set(invoiceNumber);
    }

    public IntegerProperty invoiceNumberProperty()
    {
        return invoiceNumber;
    }
    /**
     * Placeholder customer dated today, so getCustomer returns an object before any customer is
     * chosen. Field initialisers run after the superclass constructor, so getDbAccess is called
     * only after that constructor has finished.
     */
    private Customer customer = new Customer("", "", java.sql.Date.valueOf(LocalDate.now()),
            "Unknow", "", "", "", "", getDbAccess());
    /**
     * Lazily loaded by getParentCustomer; also set directly by setCustomer and setParentCustomer.
     */
    private Customer parentCustomer;
    /**
     * Lazily loaded by getParentAccountDetail from accountDetailNo; setParentAccountDetail keeps
     * both fields in step.
     */
    private AccountDetail parentAccountDetail;

    public Customer getCustomer()
    {
        return customer;
    }

    public void setCustomer(Customer customer)
    {

        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }

        // With a non-null customer, parentCustomer now holds the same object, so getParentCustomer
        // will not query the database for this sale.
        this.customer = customer;
        parentCustomer = customer;
        if (customer != null)
        {
            customerName = customer.getName();
            setCustomerEmail(customer.getEmail());
            setCustomerPhoneNumber(customer.getPhoneNumber());
            setD365CustomerNo(customer.getD365Code());

            description.set(customer.getName());
        }
        // A null customer leaves the copied name, contact fields and description as they were.
        // allowClose is only ever switched on here, never off.
        if (!description.get().equals("New Sale")) {
            allowClose.set(true);
        }
        changeObjectState();
    }

    public Customer getParentCustomer()
    {
        // Loads only when one of the two lookup keys is non-empty. With both empty it returns null
        // without a query, and with no matching row it queries again on every call.
        if (parentCustomer == null && (!d365CustomerNo.get().isEmpty() || !customerPhoneNumber.get().isEmpty()))
        {
            loadParentCustomer();
        }
        return parentCustomer;
    }

    public AccountDetail getParentAccountDetail()
    {
        // With no matching row the cache stays null, so each later call runs the query again.
        if (parentAccountDetail == null)
        {
            loadParentAccountDetail();
        }
        return parentAccountDetail;
    }
    /**
     * Set to true by returnSales when every bought unit has come back.
     * SearchSaleItemForSaleReturn(String, DataAccess) then leaves such sales out.
     */
    private BooleanProperty returnAll = new SimpleBooleanProperty();

    public Boolean getReturnAll()
    {
        return returnAll.get();
    }

    public void setReturnAll(Boolean returnAll)
    {

        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }

        this.returnAll.set(returnAll);
        changeObjectState();

    }

    /**
     * Exposes returnAll under this name; it is the same property that getReturnAll reads.
     */
    public BooleanProperty modifiedProperty()
    {
        return returnAll;
    }

    /**
     * When true, totalAmountBinding calls setIfb2B before summing, so line prices switch between
     * B2B and selling prices as quantities change.
     */
    private BooleanProperty isB2B = new SimpleBooleanProperty();

    public Boolean getB2B()
    {
        return isB2B.get();
    }

    public void setB2B(Boolean isB2B)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.isB2B.set(isB2B);
        changeObjectState();
    }

    /**
     * Sets every line's variablePrice from the bulk rule tested below. When the rule holds, each
     * line gets its B2B price if that is positive and its selling price otherwise; when it fails,
     * every line goes back to its selling price.
     */
    void setIfb2B()
    {
        int totalQuantity = 0;
        for (SaleItem saleItem1 : getSaleItemsList())
        {

            // Math.round counts fractional totals as whole units. Lines of 2.5 and 2.4 round to 3
            // and 2, giving 5, which passes even though the exact sum is 4.9.
            totalQuantity += Math.round(saleItem1.getTotalQty());

        }

        // Bulk rule: five or more lines, or any single line of five or more, or a rounded total of
        // five or more. Example: four lines of 1 each give 4 and fail; adding a fifth line passes
        // on the line count alone.
        if (getSaleItemsList().size() >= 5 || getSaleItemsList().stream().filter((item) -> (item.getTotalQty() >= 5)).findAny().orElse(null) != null || totalQuantity >= 5)
        {
            for (SaleItem saleItem : getSaleItemsList())
            {
                saleItem.setVariablePrice((saleItem.getPriceB2B()) > 0 ? saleItem.getPriceB2B() : saleItem.getSellingPrice());
            }
        }
        else
        {
            for (SaleItem saleItem : getSaleItemsList())
            {
                saleItem.setVariablePrice(saleItem.getSellingPrice());
            }

        }
    }

    public BooleanProperty isB2BProperty()
    {
        return isB2B;
    }
    /**
     * SearchSaleForSaleReturnNotSync selects the sales whose stored value is false.
     */
    private BooleanProperty syncFlag = new SimpleBooleanProperty();

    public Boolean getSyncFlag()
    {
        return syncFlag.get();
    }

    public void setSyncFlag(Boolean syncFlag)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.syncFlag.set(syncFlag);
        changeObjectState();
    }

    public BooleanProperty syncFlagProperty()
    {
        return syncFlag;
    }

    /**
     * makeSale sets this whenever the sale comment is non-empty. For a manual sale that needs
     * approval, saveList writes no payment rows and no stock rows.
     */
    private BooleanProperty isManual = new SimpleBooleanProperty();
    /**
     * The amount actually kept, set by saveList as amountPaid minus change. insert and update
     * store it as amountPaid, and fall back to totalAmount while it is still null.
     */
    Double amount;

    public Boolean getIsManual()
    {
        return isManual.get();
    }

    public void setIsManual(Boolean isManual)
    {

        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }

        this.isManual.set(isManual);
        changeObjectState();
    }

    public BooleanProperty isManualProperty()
    {
        return isManual;
    }

    /**
     * Keeps accountDetailNo in step with the cached account; null clears the number to "".
     */
    public void setParentAccountDetail(AccountDetail accountDetail)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        parentAccountDetail = accountDetail;
        accountDetailNo.set(accountDetail == null ? "" : accountDetail.getAccNumber());
        changeObjectState();
    }

    /**
     * Unlike setCustomer, a null argument here clears the name, phone, email, code and description
     * to "". The customer field itself is left untouched.
     */
    public void setParentCustomer(Customer parentCustomer)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.parentCustomer = parentCustomer;
        customerName = parentCustomer == null ? "" : parentCustomer.getName();
        setCustomerPhoneNumber(parentCustomer == null ? "" : parentCustomer.getPhoneNumber());
        setCustomerEmail(parentCustomer == null ? "" : parentCustomer.getEmail());
        setD365CustomerNo(parentCustomer == null ? "" : parentCustomer.getD365Code());

        description.set(parentCustomer == null ? "" : parentCustomer.getName());
        if (!description.get().equals("New Sale")) {
            allowClose.set(true);
        }
        changeObjectState();
    }

    private void loadParentCustomer()
    {
        CustomerDataList customerList = new CustomerDataList(getDbAccess());
        String query = "Select * From Customer Where d365Code=? or phoneNumber=?";
        customerList.selectAll(query, new ParameterValue[]
        {
            new ParameterValue("d365Code", JDBCType.VARCHAR, d365CustomerNo.get()),
                    new ParameterValue("phoneNumber", JDBCType.VARCHAR, customerPhoneNumber.get())
        });
        // Either key may match, and the first returned row wins. With no rows the cache stays null
        // and the next getParentCustomer call queries again.
        if (customerList.getOriginalList().size() > 0)
        {
            parentCustomer = customerList.getOriginalList().get(0);
        }
    }

    private void loadParentAccountDetail()
    {
        AccountDetailDataList accountDetails = new AccountDetailDataList(getDbAccess());
        String query = "Select * From AccountDetail Where accNumber=?";
        accountDetails.selectAll(query, new ParameterValue[]
        {
            new ParameterValue("accountDetailNo", JDBCType.VARCHAR, accountDetailNo.get())
        });
        // Only the first matching account row is kept.
        if (accountDetails.getOriginalList().size() > 0)
        {
            parentAccountDetail = accountDetails.getOriginalList().get(0);
        }
    }

    /**
     * Kept current by totalAmountBinding from the lines' quantities and prices, and overwritten by
     * performDiscount with the discounted sum.
     */
    private DoubleProperty totalAmount = new SimpleDoubleProperty();

    public double getTotalAmount()
    {
        return totalAmount.get();
    }

    public void setTotalAmount(double totalAmount)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.totalAmount.set(totalAmount);
        changeObjectState();
    }

    public DoubleProperty totalAmountProperty()
    {
        return totalAmount;
    }
    /**
     * Account number used as the lookup key for getParentAccountDetail.
     */
    private StringProperty accountDetailNo = new SimpleStringProperty("");

    public String getAccountDetailNo()
    {
        return accountDetailNo.get();
    }

    /**
     * Despite its name, this stores accountDetailNo. It takes the snapshot but does not call
     * changeObjectState.
     */
    public void setAmountCollected(String accountDetailNo)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }

        this.accountDetailNo.set(accountDetailNo);
    }

    public StringProperty accountDetailNoProperty()
    {
        return accountDetailNo;
    }
    /**
     * Compared with totalAmount by totalAmountBinding to derive change. performDiscount sets it
     * equal to the discounted total.
     */
    private DoubleProperty amountPaid = new SimpleDoubleProperty(0.0);

    public double getAmountPaid()
    {
        return amountPaid.get();
    }

    public void setAmountPaid(double amountPaid)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.amountPaid.set(amountPaid);
        changeObjectState();
    }

    public DoubleProperty amountPaidProperty()
    {
        return amountPaid;
    }
    /**
     * Copied by the clone methods and stored by insert and update, but never added into
     * totalAmount by totalAmountBinding.
     */
    private DoubleProperty shippingFee = new SimpleDoubleProperty(0.0);

    public double getShippingFee()
    {
        return shippingFee.get();
    }

    public void setShippingFee(double shippingFee)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.shippingFee.set(shippingFee);

        changeObjectState();
    }

    public DoubleProperty shippingFeeProperty()
    {
        return shippingFee;
    }
    /**
     * The part of amountPaid above the total. saveList subtracts it before recording the amount
     * paid.
     */
    private DoubleProperty Change = new SimpleDoubleProperty();

    public double getChange()
    {
        return Change.get();
    }

    public void setChange(double Change)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }

        this.Change.set(Change);
        changeObjectState();
    }

    public DoubleProperty changeProperty()
    {
        return Change;
    }
    /**
     * A percentage: getDiscountValue and performDiscount divide it by 100. The override only
     * forwards to super.set, so it behaves like a plain SimpleDoubleProperty.
     */
    private DoubleProperty discount = new SimpleDoubleProperty()
    {
        @Override
        public void set(double value)
        {
            super.set(value);
        }
    };

    public double getDiscount()
    {
        return discount.get();
    }

    public void setDiscount(double discount)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }

        this.discount.set(discount);
        changeObjectState();
    }

    public DoubleProperty discountProperty()
    {
        return discount;
    }
    /**
     * Reset to 0 by totalAmountBinding when the sale has no lines; otherwise it changes only
     * through setBalance, rollBack or the loading constructor.
     */
    private DoubleProperty balance = new SimpleDoubleProperty();

    public double getBalance()
    {
        return balance.get();
    }

    public void setBalance(double balance)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.balance.set(balance);
        changeObjectState();
    }

    public DoubleProperty balanceProperty()
    {
        return balance;
    }
    private DoubleProperty priceFix = new SimpleDoubleProperty();

    public double getPriceFix()
    {
        return priceFix.get();
    }

    public void setPriceFix(double priceFix)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }

        this.priceFix.set(priceFix);

        changeObjectState();
    }

    public DoubleProperty priceFixProperty()
    {
        return priceFix;
    }
    /**
     * Null until something sets it. makeSale forces Bargain, and insert and update always store
     * Bargain as modeType regardless of this value.
     */
    private StringProperty salesMode = new SimpleStringProperty();

    public StringProperty salesModeProperty()
    {
        return salesMode;
    }

    public String getSalesMode()
    {
        return salesMode.get();
    }

    /**
     * Stores toString of the constant, while rollBack and the listener read it back with
     * SalesMode.valueOf. The round trip therefore holds only while toString returns the constant's
     * name.
     */
    public void setSalesMode(SalesMode salesMode)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.salesMode.set(salesMode.toString());

        changeObjectState();
    }
    /**
     * selectAutoCompleteSaleRep offers past values of this column as suggestions.
     */
    private StringProperty salesRep = new SimpleStringProperty("");

    public StringProperty salesRepProperty()
    {
        return salesRep;
    }

    public String getSalesRep()
    {
        return salesRep.get();
    }

    public void setSalesRep(String salesRep)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.salesRep.set(salesRep);
        changeObjectState();
    }

    private StringProperty syncError = new SimpleStringProperty("");

    public StringProperty syncErrorProperty()
    {
        return syncError;
    }

    public String getSyncError()
    {
        return syncError.get();
    }

    public void setSyncError(String syncError)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.syncError.set(syncError);

        changeObjectState();
    }

    /**
     * When empty at insert time, the invoice number's text is stored in its place; update stores
     * it as it is.
     */
    private StringProperty hdInvoiceNo = new SimpleStringProperty("");

    public StringProperty hdInvoiceNoProperty()
    {
        return hdInvoiceNo;
    }

    public String getHdInvoiceNo()
    {
        return hdInvoiceNo.get();
    }

    public void setHdInvoiceNo(String hdInvoiceNo)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.hdInvoiceNo.set(hdInvoiceNo);
        changeObjectState();
    }
    private StringProperty saleComment = new SimpleStringProperty("");
    /**
     * Filled from the company by setParentCompany and stored by insert and update.
     */
    private String companyName;
    /**
     * Public cache of the company. getParentCompany fills it on first use, and makeSale,
     * beforeInsert and generateExpense read the current day and invoice counter from it.
     */
    public Company parentCompany;

    public StringProperty saleCommentProperty()
    {
        return saleComment;
    }

    public String getSaleComment()
    {
        return saleComment.get();
    }

    public void setSaleComment(String saleComment)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.saleComment.set(saleComment);
        changeObjectState();
    }

    /**
     * Not stored by insert or update. Its invalidation listener bumps tracker so
     * totalAmountBinding recomputes, and setIsFullpaid takes a snapshot without calling
     * changeObjectState.
     */
    BooleanProperty isFullyPaid = new SimpleBooleanProperty();

    public boolean getIsFullpaid()
    {
        return isFullyPaid.get();
    }

    public void setIsFullpaid(boolean isfullyPaid)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        isFullyPaid.set(isfullyPaid);
    }

    public BooleanProperty IsFullpaidProperty()
    {
        return isFullyPaid;
    }

    /**
     * Switched on by setCustomer and setParentCustomer once the description is no longer "New
     * Sale".
     */
    BooleanProperty allowClose = new SimpleBooleanProperty();

    public boolean getAllowClose()
    {
        return allowClose.get();
    }

    public void setAllowClose(boolean allowClose)
    {
        this.allowClose.set(allowClose);
    }

    public BooleanProperty AllowCloseProperty()
    {
        return allowClose;
    }

    public void setParentCompany(Company cp)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.parentCompany = cp;
        this.companyName = cp == null ? "" : cp.getName();

        changeObjectState();
    }

    /**
     * Reads every Company row and keeps the first one. With no rows getParentCompany returns null,
     * yet makeSale, beforeInsert and generateExpense call methods on its result, so a Company row
     * must exist.
     */
    private void loadParentCompany()
    {
        CompanyDataList compList = new CompanyDataList(getDbAccess());
        String query = "Select * From Company";
        compList.selectAll(query, getDbAccess().getEmptyParameterValues());
        if (compList.getOriginalList().size() > 0)
        {
            parentCompany = compList.getOriginalList().get(0);
        }
    }

    public Company getParentCompany()
    {
        if (parentCompany == null)
        {
            loadParentCompany();
        }
        return parentCompany;
    }

    private StringProperty storeCode = new SimpleStringProperty("");
    private String customerName;

    public String getStoreCode()
    {
        return storeCode.get();
    }

    public StringProperty storeCodeProperty()
    {
        return storeCode;
    }

    public void setStoreCode(String storeCode)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.storeCode.set(storeCode);
        changeObjectState();
    }

    public void setCustomerName(String cust)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        this.customerName = cust;
        changeObjectState();
    }

    /**
     * Public cache of the selling user. getStaff fills it by username, and setStaff writes it
     * together with sellingStaff.
     */
    public User Staff;
    private User parentUser;

    public User getStaff()
    {
        if (Staff == null)
        {
            UserDataList userDataList = new UserDataList(getDbAccess());
            userDataList.selectAll("Select * From User where username=?",
                    new ParameterValue[]
                    {
                        new ParameterValue("username", JDBCType.VARCHAR, sellingStaff)
            });
            // Only an exact single match is kept. With zero or several rows it stays null, and the
            // next call queries again.
            Staff = userDataList.getOriginalList().size() == 1 ? userDataList.getOriginalList().get(0) : null;
        }
        return Staff;
    }

    /**
     * The argument must not be null, because its user name is read straight away. Unlike
     * setParentUser, this takes no snapshot.
     */
    public void setStaff(User Staff)
    {
        this.Staff = Staff;
        sellingStaff = this.Staff.getUserName();
    }

    /**
     * Updates parentUser and sellingStaff but not Staff, so getStaff may keep returning a user
     * cached earlier.
     */
    public void setParentUser(User use)
    {
        if (!isCloned && isMustClone())
        {
            vClone = Clone();
        }
        parentUser = use;
        sellingStaff = use == null ? "" : use.getUserName();
        changeObjectState();
    }
    private ObservableList<SaleAccountDetailResolver> saleAccountDetailResolvers = FXCollections.observableArrayList();

    public ObservableList<SaleAccountDetailResolver> getSaleAccountDetailResolvers()
    {
        return saleAccountDetailResolvers;
    }
    /**
     * The on-screen lines. totalAmountBinding is bound to the list object held here at
     * construction time.
     */
    private ObservableList<SaleItem> saleItems = FXCollections.observableArrayList();

    public ObservableList<SaleItem> getSaleItemsList()
    {
        return saleItems;
    }
    
    public void setSaleItemsList(ObservableList<SaleItem> saleItems)
    {
        this.saleItems = saleItems;
        // totalAmountBinding stays bound to the list it was built with, so this listener bumps
        // tracker to make the binding recompute from the new list. Every call adds one more
        // listener to the list it receives.
        saleItems.addListener((Observable o) -> tracker.set(tracker.get() + 1));
        tracker.set(tracker.get() + 1);
    }
    
     /**
      * Builds one new SaleItem per stock item, tied to this sale. The result is returned but not
      * stored in saleItems.
      */
     public ObservableList<SaleItem> getSaleItems(ObservableList<StockItem> items)
    {
        ObservableList<SaleItem> saleItems = FXCollections.observableArrayList();
        
        for(StockItem si:items)
        {
             saleItems.add(new SaleItem(si,this.getDbAccess(),this));
        }
        
        return saleItems;
    } 
    /**
     * Payment lines entered for this sale; saveList turns each one into a
     * SaleAccountDetailResolver row. totalAmountDetailBinding is bound to the list held here at
     * construction, so after setAccountDetailList only trackerAmountDetail bumps make it
     * recompute.
     */
    private ObservableList<AccountDetail> accountDetailList = FXCollections.observableArrayList();
    /**
     * User name of the seller, used as the lookup key by getStaff and loadParentUser.
     */
    private String sellingStaff;

    /**
     * Working lists created by makeSale or returnSales. saveList and generateExpense read them, so
     * those methods must run after the list they need has been created.
     */
    SaleAccountDetailResolverDataList saleAccountDetailResolverDataList;
    SaleItemList saleItemList;
    SaleList saleList;
    StockItemList stockItemList;

    public ObservableList<AccountDetail> getAccountDetailList()
    {
        return accountDetailList;
    }

    public void setAccountDetailList(ObservableList<AccountDetail> accountDetails)
    {
        this.accountDetailList = accountDetails;
    }

    public void loadParentUser()
    {
        UserDataList userList = new UserDataList(getDbAccess());
        String query = "Select * From User Where userName=?";
        userList.selectAll(query, new ParameterValue[]
        {
            new ParameterValue("userName", JDBCType.VARCHAR, sellingStaff)
        });
        if (userList.getOriginalList().size() > 0)
        {
            parentUser = userList.getOriginalList().get(0);
        }
    }

    public User getParentUser()
    {
        if (parentUser == null)
        {
            loadParentUser();
        }
        return parentUser;
    }

    @Override
    public String toString()
    {
        // Shows the invoice number, so a sale reads as "0" until beforeInsert allocates one.
        return String.valueOf(invoiceNumber.get());
    }

    /**
     * Takes no snapshot and does not clear the cached Staff or parentUser, so those may still name
     * the previous seller.
     */
    public void setSaleStaffResponsible(String sellingStaff)
    {
        this.sellingStaff = sellingStaff;
    }

    public String getSaleStaffResponsible()
    {
        return this.sellingStaff;
    }

    /**
     * Builds a copy for printing an invoice. The fields from salesChannel down to paymentTerm
     * share this sale's property objects, so an edit on either sale shows on both. Like Clone, it
     * sets isCloned, and it fills vClone when no snapshot has been taken yet.
     */
    public Sale CloneForInvoice()
    {
        Sale chase = new Sale();
        // mustClone is switched off for the copy and on again at the end, so it is true after this
        // call whatever it was before.
        this.setMustClone(false);
        chase.syncFlag.set(this.syncFlag.get());
        chase.paymentTermDescription.set(this.paymentTermDescription.get());
        chase.transactionDate.set(this.transactionDate.get());
        chase.saleId.set(this.saleId.get());

        chase.accountDetailNo.set(this.accountDetailNo.get());
        chase.balance.set(this.balance.get());
        chase.companyName = this.companyName;

        chase.totalAmount.set(this.totalAmount.get());
        chase.sellingStaff = this.sellingStaff;

        chase.amountPaid.set(this.amountPaid.get());

        chase.isManual.set(this.isManual.get());

        chase.storeCode.set(this.storeCode.get());;
        chase.storeName = this.storeName;
        chase.costCenter.set(this.costCenter.get());
        chase.locationCode.set(this.locationCode.get());
        chase.salesMode.set(this.salesMode.get());

        chase.shippingFee.set(this.shippingFee.get());
        chase.customerName = this.customerName;

        chase.invoiceNumber.set(this.getInvoiceNumber());

        chase.priceFix.set(this.getPriceFix());
        chase.discount.set(this.discount.get());
        chase.syncError.set(this.syncError.get());
        chase.newDate.set(this.newDate.get());
        chase.returnAll.set(this.returnAll.get());
        chase.hdInvoiceNo.set(this.hdInvoiceNo.get());
        chase.isB2B.set(this.isB2B.get());
        // The payment lines list is shared as well, so the invoice copy also sees payment lines
        // added later.
        chase.accountDetailList = this.accountDetailList;

        chase.salesChannel = this.salesChannel;
        chase.creditDescription = this.creditDescription;
        chase.creditToken = this.creditToken;
        chase.promoVoucher = this.promoVoucher;
        chase.promoVoucherAmt = this.promoVoucherAmt;

        chase.customerEmail = this.customerEmail;
        chase.customerName = this.customerName;
        chase.customerPhoneNumber = this.customerPhoneNumber;
        chase.d365CustomerNo = this.d365CustomerNo;
        chase.paymentTerm = this.paymentTerm;
        this.setMustClone(true);

        if (!isCloned)
        {
            vClone = Clone();
        }
        isCloned = true;

        return chase;
    }

    /**
     * Builds the snapshot that setters store in vClone. Most fields are copied into new property
     * objects, so later edits here do not reach the snapshot; imageUrl is the one shared property.
     * Fields it does not copy, such as approvals or customerEmail, keep the new Sale's defaults in
     * the snapshot and are not restored by rollBack.
     */
    public Sale Clone()
    {
        Sale chase = new Sale();

        this.setMustClone(false);

        chase.returnComment.set(this.returnComment.get());
        chase.paymentTermDescription.set(this.paymentTermDescription.get());
        chase.returnRejectedBy.set(this.returnRejectedBy.get());
        chase.paymentTerm.set(this.paymentTerm.get());
        chase.salesRejectedBy.set(this.salesRejectedBy.get());
        chase.salesChannel.set(this.salesChannel.get());
        chase.syncFlag.set(this.syncFlag.get());
        chase.transactionDate.set(this.transactionDate.get());
        chase.saleId.set(this.saleId.get());
        chase.accountDetailNo.set(this.accountDetailNo.get());
        chase.balance.set(this.balance.get());
        chase.companyName = this.companyName;
        chase.totalAmount.set(this.totalAmount.get());
        chase.sellingStaff = this.sellingStaff;

        chase.amountPaid.set(this.amountPaid.get());
        chase.isManual.set(this.isManual.get());

        chase.storeCode.set(this.storeCode.get());;

        chase.salesMode.set(this.salesMode.get());
        chase.shippingFee.set(this.shippingFee.get());
        chase.customerName = this.customerName;

        chase.invoiceNumber.set(this.getInvoiceNumber());

        chase.priceFix.set(this.getPriceFix());
        chase.discount.set(this.discount.get());
        chase.syncError.set(this.syncError.get());

        chase.newDate.set(this.newDate.get());

        chase.returnAll.set(this.returnAll.get());
        chase.isB2B.set(this.isB2B.get());
        chase.costCenter.set(this.costCenter.get());
        chase.locationCode.set(this.locationCode.get());
        chase.hdInvoiceNo.set(this.hdInvoiceNo.get());
        chase.saleComment.set(this.saleComment.get());
        chase.creditDescription.set(this.creditDescription.get());
        chase.creditToken.set(this.creditToken.get());
        chase.promoVoucher.set(this.promoVoucher.get());
        chase.promoVoucherAmt.set(this.promoVoucherAmt.get());
        chase.imageUrl = this.imageUrl;
        this.setMustClone(true);
        // Setting isCloned here means the setter that called Clone, and every setter after it,
        // adds no further snapshot.
        isCloned = true;
        return chase;

    }

    /**
     * Refreshes vClone after a successful insert or update, so update's row lookup and any later
     * rollBack see the values just stored. It leaves isCloned unchanged, and fields it does not
     * copy, such as costCenter or creditToken, keep the new Sale's defaults in the snapshot.
     */
    public Sale testClone()
    {

        Sale chase = new Sale();

        this.setMustClone(false);

        chase.paymentTerm.set(this.paymentTerm.get());

        chase.paymentTermDescription.set(this.paymentTermDescription.get());
        chase.returnRejectedBy.set(this.returnRejectedBy.get());
        chase.returnComment.set(this.returnComment.get());
        chase.imageUrl.set(this.imageUrl.get());
        chase.syncFlag.set(this.syncFlag.get());
        chase.transactionDate.set(this.transactionDate.get());
        chase.saleId.set(this.saleId.get());
        chase.accountDetailNo.set(this.accountDetailNo.get());
        chase.balance.set(this.balance.get());
        chase.companyName = this.companyName;
        chase.totalAmount.set(this.totalAmount.get());
        chase.storeCode.set(this.storeCode.get());;
        chase.sellingStaff = this.sellingStaff;
        chase.amountPaid.set(this.amountPaid.get());

        chase.salesMode.set(this.salesMode.get());

        chase.customerName = this.customerName;

        chase.invoiceNumber.set(this.getInvoiceNumber());

        chase.priceFix.set(this.getPriceFix());
        chase.discount.set(this.discount.get());
        chase.newDate.set(this.newDate.get());
        chase.shippingFee.set(this.shippingFee.get());
        chase.returnAll.set(this.returnAll.get());
        chase.isB2B.set(this.isB2B.get());
        chase.salesRejectedBy.set(this.salesRejectedBy.get());

        this.setMustClone(true);

        return chase;

    }

    public void rollBack()
    {

        // The setters used here take no new snapshot only while isCloned is true or mustClone is
        // off. Otherwise the first of them would replace vClone with the current values before the
        // remaining fields were read from it.
        this.setBalance(vClone.getBalance());
        // Lines that assign fields hand the snapshot's property objects to this sale, so bindings
        // made earlier to the old objects stay attached to them. Lines that call set keep this
        // sale's own objects.
        this.syncFlag = vClone.syncFlag;
        this.paymentTermDescription = vClone.paymentTermDescription;
        this.returnComment = vClone.returnComment;
        this.returnRejectedBy = vClone.returnRejectedBy;
        this.paymentTerm = vClone.paymentTerm;
        this.imageUrl = vClone.imageUrl;
        this.salesRejectedBy = vClone.salesRejectedBy;
        this.transactionDate = vClone.transactionDate;
        this.accountDetailNo = vClone.accountDetailNo;
        this.saleId = vClone.saleId;
        this.companyName = vClone.companyName;
        this.storeCode = vClone.storeCode;
        this.syncError = vClone.syncError;
        this.isManual = vClone.isManual;
        this.hdInvoiceNo = vClone.hdInvoiceNo;

        this.costCenter.set(vClone.costCenter.get());
        this.locationCode.set(vClone.locationCode.get());
        this.sellingStaff = vClone.sellingStaff;
        this.customerName = vClone.customerName;
        this.setInvoiceNumber(vClone.getInvoiceNumber());
        this.setTotalAmount(vClone.getTotalAmount());
        this.setPriceFix(vClone.getPriceFix());
        this.setDiscount(vClone.getDiscount());
        this.setAmountPaid(vClone.getAmountPaid());;
        this.shippingFee = vClone.shippingFee;

        // Throws IllegalArgumentException or NullPointerException when the snapshot's salesMode is
        // not the name of a SalesMode constant.
        this.setSalesMode(SalesMode.valueOf(vClone.salesMode.get()));

        this.returnAll.set(vClone.returnAll.get());
        this.isB2B.set(vClone.isB2B.get());
        this.saleComment.set(vClone.saleComment.get());
        this.salesChannel.set(vClone.salesChannel.get());
        this.creditDescription.set(vClone.creditDescription.get());
        this.creditToken.set(vClone.creditToken.get());
        this.promoVoucher.set(vClone.promoVoucher.get());
        this.promoVoucherAmt.set(vClone.promoVoucherAmt.get());
        // mustClone is left on after a restore, ready for the next change to snapshot again.
        this.setMustClone(true);
    }

    /**
     * Installs no property listeners. It serves as the blank object for Clone, testClone and
     * CloneForInvoice.
     */
    public Sale()
    {
        Reprint = "Original";
    }

    /**
     * Rebuilds a stored sale. Every Integer, Double and Boolean argument is unboxed by set, so
     * none of them may be null, and salesMode must not be null either.
     */
    public Sale(String salesRep, Timestamp transactionDate, Timestamp date, Integer invoiceNumber, Double totalAmount, Double amountPaid, Double discount, Double balance, Double priceFix,
            SalesMode salesMode, String companyName, String customerName, String sellingStaff, Boolean returnAll, String accountDetailNo, String saleId, Boolean isB2B, Boolean syncFlag, Double shippingFee, String storeCode, String syncError, Boolean isManual, String saleComment,
            String salesChannel, String locationCode, String costCenter, String hdInvoiceNo, String creditDescription, String creditToken, String promoVoucher, Double promoVoucherAmt, String manualSaleStatus,
            String CustomerPhoneNumber, String CustomerEmail, String Approvals, String salesRejectedBy/*Reject Sale*/, String ReturnApprovals, String ReturnedBy,
            String ActionComment, String D365CustomerNo, String SaleStatus, String paymentTerm, String imageUrl, String returnRejectedBy/*Rejected Return*/, String returnComment, String paymentTermDescription, DataAccess de)
    {
        super(de);
        this.returnRejectedBy.set(returnRejectedBy);
        this.paymentTermDescription.set(paymentTermDescription);
        this.returnComment.set(returnComment);
        this.paymentTerm.set(paymentTerm);
        this.imageUrl.set(imageUrl);
        this.customerPhoneNumber.set(CustomerPhoneNumber);
        this.salesRejectedBy.set(salesRejectedBy);
        this.customerEmail.set(CustomerEmail);
        this.approvals.set(Approvals);
        this.returnApprovals.set(ReturnApprovals);
        this.returnedBy.set(ReturnedBy);
        this.actionComment.set(ActionComment);
        this.d365CustomerNo.set(D365CustomerNo);
        this.saleStatus.set(SaleStatus);
        this.manualSaleStatus.set(manualSaleStatus);
        this.syncFlag.set(syncFlag);
        this.salesRep.set(salesRep);
        // Only these few text fields and storeCode turn a null into ""; the other text arguments
        // are stored exactly as given.
        this.hdInvoiceNo.set(hdInvoiceNo == null ? "" : hdInvoiceNo);
        this.creditDescription.set(creditDescription == null ? "" : creditDescription);
        this.creditToken.set(creditToken == null ? "" : creditToken);
        this.costCenter.set(costCenter == null ? "" : costCenter);
        this.locationCode.set(locationCode == null ? "" : locationCode);

        this.transactionDate.set(transactionDate);
        this.newDate.set(date);
        this.saleId.set(saleId);
        this.isManual.set(isManual);
        this.accountDetailNo.set(accountDetailNo);
        this.invoiceNumber.set(invoiceNumber);
        this.totalAmount.set(totalAmount);
        this.amountPaid.set(amountPaid);
        this.syncError.set(syncError);
        
        this.discount.set(discount);
        this.balance.set(balance);
        this.priceFix.set(priceFix);
        this.storeCode.set(storeCode == null ? "" : storeCode);
        this.salesMode.set(salesMode.toString());
        this.customerName = customerName;
        this.companyName = companyName;
        this.sellingStaff = sellingStaff;
        this.shippingFee.set(shippingFee);
        this.returnAll.set(returnAll);
        this.saleComment.set(saleComment);
        this.isB2B.set(isB2B);
        this.salesChannel.set(salesChannel);
        this.promoVoucher.set(promoVoucher);
        this.promoVoucherAmt.set(promoVoucherAmt);;
        Reprint = "Duplicate";
        // The values above were put straight into the properties, bypassing the setters, so the
        // loaded sale starts as Unchanged.
        setState(ObjectState.Unchanged);
        // Listeners are added last so that the loading sets above do not run the setters' snapshot
        // and state logic.
        initializeListener();

    }

    /**
     * No listeners are installed here, so direct property edits on such a sale skip the snapshot
     * and changeObjectState that the setters perform.
     */
    public Sale(DataAccess dbAccess)
    {
        super(dbAccess);
    }

    /**
     * Writes each image in img as a PNG and appends its path to imageUrl, comma-separated. Files
     * go in a folder named "Files" next to the jar, made if missing ("File" on Windows).
     * Development runs use a fixed folder.
     */
    void saveToFile()
    {
        String filePath = "";
        if (Santa.isDevelopment)
        {
            filePath = "/Users/developer/NetBeansProjects/RetailApp/Files";
        }
        else
        {
            if (!System.getProperty("os.name").startsWith("Windows"))
            {

                // substring(1) drops the first character of the jar path; on macOS and Linux a
                // separator is put back in front.
                filePath = File.separator
                        + getClass().getProtectionDomain().getCodeSource().
                        getLocation().
                        getPath().
                        replace("Santa.jar",
                                   "Files").substring(1);
            }
            else
            {
                filePath = getClass().getProtectionDomain().getCodeSource().
                        getLocation().
                        getPath().
                        replace("Santa.jar",
                                   "File").substring(1);
            }
        }
        File outputFile = null;
        // An existing folder is fine, and the return value of mkdirs is not checked.
        new File(filePath).mkdirs();
        for (BufferedImage image : img)
        {
            // Each image gets its own name from Santa.getUniqueId("Upload") with a .png extension.
            String path = filePath + File.separator + Santa.getUniqueId("Upload") + ".png";
            outputFile = new File(path);
            try
            {
                ImageIO.write(image, "png", outputFile);
                // The first path is stored alone, and later ones are appended after a comma, for
                // example "a.png,b.png".
                this.setImageUrl((this.getImageUrl().isEmpty() || this.getImageUrl() == null) ? path : this.getImageUrl() + "," + path);
            }
            catch (Exception e)
            {
                // Any write failure becomes a RuntimeException, which saveList's catch turns into
                // a rollback. Files already written stay on disk.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * True only for a manual sale with no credit token where no line sells more than its stock
     * item's totalQty or below the stock selling price. Example: quantity 3 against totalQty 5 at
     * price 100 with selling price 100 passes, while a price of 90 fails.
     */
    boolean isManualWithoutApproval()
    {
        return this.getSaleItemsList().stream().filter((SaleItem sf) -> sf.getQuantity() > sf.getParentStockItem().totalQty || sf.getVariablePrice() < sf.getParentStockItem().getSellingPrice()).count() == 0 && this.getIsManual() && this.creditToken.get().isEmpty();
    }

    /**
     * Writes the sale, then its payments, then its items, then their serials, then the stock
     * changes, inside the transaction opened by makeSale. A failure in any of these rolls
     * back, puts the state back to New and rethrows with the message only.
     */
    private void saveList() throws Exception
    {
        // Example: amountPaid 5000 with change 200 records 4800 as paid; with no change the full
        // 5000 is recorded.
        if (this.Change.get() > 0)
        {
            amount = amountPaid.get() - this.Change.get();
        }
        else
        {
            amount = amountPaid.get();
        }

        // A manual sale stays pending until its manualSaleStatus reads Completed; any other sale
        // is completed here.
        if (this.getIsManual() == false || (this.getIsManual() && this.getManualSaleStatus().equals(ManualPendingStatus.Completed.toString())))
        {
            this.setSaleStatus(SaleStatus.COMPLETED.name());
            this.setManualSaleStatus(ManualPendingStatus.Completed.name());
        }
        // The sale row is written before payments and items, which then read getInvoiceNumber
        // after this write.
        saleList.getOriginalList().add(this);
        try
        {
            // Images are saved only when no paths are stored yet, so a sale that already has
            // imageUrl writes no new files.
            if (this.getImageUrl().isEmpty() && img != null)
            {
                saveToFile();
            }

            saleList.update();
        }
        catch (Exception e)
        {

            this.getDbAccess().rollBack();
            this.setState(ObjectState.New);
            Logger.getLogger(Sale.class.getName()).log(Level.SEVERE, null, e);
            throw new Exception(e.getMessage());
        }
        // A manual sale that still needs approval gets no payment rows here.
        if (saleCreated || this.getIsManual() == false || (isManualWithoutApproval()))
        {
            this.saleAccountDetailResolverDataList = new SaleAccountDetailResolverDataList(this.getDbAccess());
            // One row per payment line, carrying its cheque number as the payment code and dated
            // with newDate.
            for (AccountDetail accountDetail : accountDetailList)
            {
                SaleAccountDetailResolver saleAccountDetailResolver = new SaleAccountDetailResolver(this.getDbAccess());
                saleAccountDetailResolver.setAccNumber(accountDetail.getAccNumber());
                saleAccountDetailResolver.setAccType(accountDetail.getAccType());
                saleAccountDetailResolver.setAmountPaid(accountDetail.getAmount());
                saleAccountDetailResolver.setInvoiceNumber(this.getInvoiceNumber());
                saleAccountDetailResolver.setTransactionDate(this.getNewDate());
                saleAccountDetailResolver.setPaymentCode(accountDetail.chequeNumber.get());
                saleAccountDetailResolver.setAccountName(accountDetail.getAccName());
                saleAccountDetailResolverDataList.getOriginalList().add(saleAccountDetailResolver);
            }

            try
            {
                saleAccountDetailResolverDataList.update();
            }
            catch (Exception ex)
            {
                this.setState(ObjectState.New);
                this.getDbAccess().rollBack();
                Logger.getLogger(Sale.class.getName()).log(Level.SEVERE, null, ex);
                throw new Exception(ex.getMessage());
            }
        }
        if (saleItemList.getOriginalList().size() > 0)
        {
            try
            {
                for (SaleItem saleItem : saleItemList.getOriginalList())
                {

                    // Quantities are stored in base units. Example: 2 of a 12-unit pack is saved
                    // as 24.
                    saleItem.quantityProperty().set(saleItem.getQuantity() * saleItem.getParentUnit().getQuantity());
                }

                saleItemList.update();
            }
            catch (Exception e)
            {
                this.setState(ObjectState.New);
                this.getDbAccess().rollBack();
                Logger.getLogger(Sale.class.getName()).log(Level.SEVERE, null, e);
                throw new Exception(e.getMessage());
            }
        }
        if (saleItemList.getOriginalList().size() > 0)
        {
            try
            {
                // Serials from every item copy are gathered into one list and written in a single
                // update, after the items.
                SaleItemSerialDataList serialList = new SaleItemSerialDataList(getDbAccess());
                saleItemList.getOriginalList().forEach((val) ->
                {
                    serialList.getOriginalList().addAll(val.getSerials().getOriginalList());
                });
                serialList.update();
            }
            catch (Exception e)
            {
                this.getDbAccess().rollBack();
                this.setState(ObjectState.New);
                Logger.getLogger(Sale.class.getName()).log(Level.SEVERE, null, e);
                throw new Exception(e.getMessage());
            }
        }

        // Reads the first line, so the sale must have at least one line. Stock rows are written
        // only when that line has a stock item and the sale is created or non-manual.
        if (this.getSaleItemsList().get(0).getParentStockItem() != null && (saleCreated || this.getIsManual() == false))
        {
            // Collects the stock items that makeSale already lowered in memory, one entry per
            // on-screen line.
            stockItemList.getOriginalList().clear();
            for (SaleItem saleItem : this.getSaleItemsList())
            {
                stockItemList.getOriginalList().add(saleItem.getParentStockItem());
            }
            if (stockItemList.getOriginalList().size() > 0)
            {
                try
                {
                    stockItemList.update();
                }
                catch (Exception e)
                {
                    // A stock write failure rolls back and is rethrown like the others.
                    this.setState(ObjectState.New);
                    this.getDbAccess().rollBack();
                    Logger.getLogger(Sale.class.getName()).log(Level.SEVERE, null, e);
                    throw new Exception(e.getMessage());
                }
            }
        }
    }

    /**
     * Entry point for completing a sale. Unless saleCreated is set, it stamps the date and staff,
     * notes price and stock differences in the comment, and splits each line into stored item
     * copies. It then runs saveList between start and end, rolling back and rethrowing on failure.
     * isMakingSale stays true for the whole call, so totalAmountBinding returns the stored total
     * instead of recalculating it.
     */
    public void makeSale(User currentUser) throws Exception
    {
        salesMode.set(SalesMode.Bargain.toString());
        this.isMakingSale = true;
        stockItemList = new StockItemList(this.getDbAccess());
        saleList = new SaleList(this.getDbAccess());
        saleItemList = new SaleItemList(this.getDbAccess());

        // Any non-empty comment makes the sale manual, and this check runs before the "User
        // Comment:" prefix is added.
        if (!this.getSaleComment().isEmpty())
        {
            this.setIsManual(true);
        }
        if (!saleCreated)
        {
            // The date comes from the company's current business day at midnight, not from the
            // clock.
            this.dateProperty().set(Timestamp.valueOf(this.getParentCompany().getCurrentDay().atStartOfDay()));
            this.setStaff(currentUser);
            Boolean b2b = false;
            int totalQuantity = 0;
            for (SaleItem saleItem1 : this.getSaleItemsList())
            {

                totalQuantity += Math.round(saleItem1.getTotalQty());

            }

            // The same bulk rule as setIfb2B. Here it only chooses which stock price the checks
            // below compare each line with.
            if (this.getSaleItemsList().size() >= 5 || this.getSaleItemsList().stream().filter((item) -> (item.getTotalQty() >= 5)).findAny().orElse(null) != null || totalQuantity >= 5)
            {
                b2b = true;
            }
            if (this.getSaleComment() != null && !this.getSaleComment().isEmpty())
            {
                this.setSaleComment("User Comment:" + this.getSaleComment());
            }
            for (SaleItem saleItem : this.getSaleItemsList())
            {

                // Lines with a total quantity of 0 produce no comments and no stored items.
                if (saleItem.getTotalQty() > 0)
                {
                    // The line's variable price becomes its selling price before the checks below,
                    // so they compare what is actually charged with the stock prices.
                    saleItem.setSellingPrice(saleItem.getVariablePrice());
                    if (saleItem.getParentStockItem() != null)
                    {
                        saleItem.getParentStockItem().dateLastDateProperty().set(java.sql.Date.valueOf(this.getParentCompany().getCurrentDay()));
                    }

                    // When the stock item holds less than the line's total, a system comment is
                    // appended. If the comment was empty it names only the item code; otherwise it
                    // also gives the available quantity.
                    if (saleItem.getParentStockItem() != null && saleItem.getParentStockItem().getTotalQty() < saleItem.getTotalQty())
                    {

                        this.setSaleComment(this.getSaleComment().isEmpty() ? "System Comment:" + saleItem.getParentStockItem().getItemCode() : this.getSaleComment() + "\n System Comment:" + saleItem.getParentStockItem().getItemCode() + Integer.toString(saleItem.getParentStockItem().getTotalQty()) + " Quantity Available, Quantity altered");
                    }

                    if (saleItem.getParentStockItem() != null)
                    {
                        if (b2b)
                        {
                            // A bulk sale is compared with the stock item's B2B price; otherwise
                            // the selling price is used. Any difference appends a price comment.
                            if (saleItem.getParentStockItem().getPriceB2B() != saleItem.getSellingPrice())
                            {
                                this.setSaleComment(this.getSaleComment().isEmpty() ? "System Comment:" + saleItem.getParentStockItem().getItemCode() + " Selling Price "
                                                    : this.getSaleComment() + "\n System Comment:" + saleItem.getParentStockItem().getItemCode()
                                        + " Selling Price " + Double.toString(saleItem.getParentStockItem().getSellingPrice()) + " During Sale, Selling Price altered");
                            }
                        }
                        else if (saleItem.getParentStockItem().getSellingPrice() != saleItem.getSellingPrice())
                        {
                            this.setSaleComment(this.getSaleComment().isEmpty() ? "System Comment:" + saleItem.getParentStockItem().getItemCode() + " Selling Price "
                                                : this.getSaleComment() + "\n System Comment:" + saleItem.getParentStockItem().getItemCode()
                                        + " Selling Price " + Double.toString(saleItem.getParentStockItem().getSellingPrice()) + " During Sale, Selling Price altered");
                        }
                    }
                    // Each positive kind of quantity on a line (quantity, cnsQty, dspQty) becomes
                    // its own SaleItem copy with a fresh UUID code and the other two kinds zeroed.
                    // A line selling 2 plus 1 cns therefore yields two stored items.
                    if (saleItem.getQuantity() > 0)
                    {
                        SaleItem s = saleItem.clone();

                        s.codeProperty().set(UUID.randomUUID().toString());

                        s.setDbAccess(saleItem.getDbAccess());
                        if (saleItem.getParentStockItem() != null)
                        {
                            s.setParentStockItem(saleItem.getParentStockItem());
                        }
                        // Cost price is taken from the stock item at the moment of sale, or 0 when
                        // the line has no stock item.
                        s.setCostPrice(saleItem.getParentStockItem() != null ? s.getParentStockItem().getCostPrice() : 0);
                        s.dspQtyProperty().set(0f);
                        s.cnsQtyProperty().set(0f);
                        if (saleItem.getParentStockItem() != null)
                        {
                            // Example: 2 of a 6-unit pack against stock quantity 50 leaves 38.
                            // Only the in-memory stock item changes here; saveList writes it
                            // later.
                            s.getParentStockItem().quantityProperty().set(s.getParentStockItem().getQuantity() - (s.getQuantity() * s.getParentUnit().getQuantity()));
                        }
                        s.setParentSale(this);
                        // The line's serials take this copy's code and join its serial list, so
                        // saveList can write them after the items.
                        saleItem.getSerials().getOriginalList().forEach((v)
                                ->
                        {
                            v.setSaleItemCode(s.getCode());
                            s.getSerials().getOriginalList().add(v);
                        });

                        saleItemList.getOriginalList().add(s);
                    }

                    // Same as the block above, but cnsQty is kept and the stock item's cnsQty
                    // bucket is lowered.
                    if (saleItem.getCnsQty() > 0)
                    {
                        SaleItem s = saleItem.clone();
                        s.codeProperty().set(UUID.randomUUID().toString());
                        s.setDbAccess(saleItem.getDbAccess());
                        if (saleItem.getParentStockItem() != null)
                        {
                            s.setParentStockItem(saleItem.getParentStockItem());
                        }
                        s.setCostPrice(saleItem.getParentStockItem() != null ? s.getParentStockItem().getCostPrice() : 0);
                        s.dspQtyProperty().set(0f);
                        s.quantityProperty().set(0f);

                        if (saleItem.getParentStockItem() != null)
                        {
                            s.getParentStockItem().cnsQtyProperty().set(s.getParentStockItem().getCnsQty() - (s.getCnsQty() * s.getParentUnit().getQuantity()));
                        }
                        s.setParentSale(this);

                        saleItem.getSerials().getOriginalList().forEach((v)
                                ->
                        {
                            v.setSaleItemCode(s.getCode());
                            s.getSerials().getOriginalList().add(v);
                        });

                        saleItemList.getOriginalList().add(s);
                    }

                    // Same again for dspQty and the stock item's dspQty bucket.
                    if (saleItem.getDspQty() > 0)
                    {
                        SaleItem s = saleItem.clone();
                        s.codeProperty().set(UUID.randomUUID().toString());
                        s.setDbAccess(saleItem.getDbAccess());
                        if (saleItem.getParentStockItem() != null)
                        {
                            s.setParentStockItem(saleItem.getParentStockItem());
                        }
                        s.setCostPrice(saleItem.getParentStockItem() != null ? s.getParentStockItem().getCostPrice() : 0);
                        s.cnsQtyProperty().set(0f);
                        s.quantityProperty().set(0f);
                        if (saleItem.getParentStockItem() != null)
                        {
                            s.getParentStockItem().dspQtyProperty().set(s.getParentStockItem().getDspQty() - (s.getDspQty() * s.getParentUnit().getQuantity()));
                        }
                        s.setParentSale(this);
                        saleItem.getSerials().getOriginalList().forEach((v)
                                ->
                        {
                            v.setSaleItemCode(s.getCode());
                            s.getSerials().getOriginalList().add(v);
                        });
                        saleItemList.getOriginalList().add(s);
                    }
                }

            }

        }

        try
        {
            // saveList rolls back itself before rethrowing, so the catch below only rethrows after
            // one more rollback call.
            this.getDbAccess().start();
            saveList();
            this.getDbAccess().end();
            isSold = true;
        }
        catch (Exception ex)
        {
            this.getDbAccess().rollBack();
            throw ex;
        }
        finally
        {
            // Cleared even on failure, so totalAmountBinding goes back to recalculating totals
            // from the lines.
            this.isMakingSale = false;
        }
    }

    /**
     * Lets a line sell beyond stock by moving the shortfall into directPurchaseQty. It throws when
     * the item already has direct purchase quantity and Company.daysBetween from the last sale to
     * the company's current day exceeds getDirectPurchaseDuration.
     */
    private void DirectSale(SaleItem saleItem) throws NotEnoughQtyException
    {
        this.isMakingSale = true;
        Calendar CurrentDate = Calendar.getInstance();
        Calendar lastSaleSold = Calendar.getInstance();
        CurrentDate.setTime(java.sql.Date.valueOf(this.getParentCompany().getCurrentDay()));

        // With no last-sold date the current day is used, so the duration check compares the
        // current day with itself.
        if (saleItem.getParentStockItem().getDateLastSold() == null)
        {
            lastSaleSold.setTime(java.sql.Date.valueOf(this.getParentCompany().getCurrentDay()));
        }
        else
        {
            lastSaleSold.setTime(saleItem.getParentStockItem().getDateLastSold());
        }
        if (this.getParentCompany().getDirectPurchaseDuration() < Company.daysBetween(lastSaleSold, CurrentDate)
                && saleItem.getParentStockItem().getDirectPurchaseQty() != 0)
        {
            throw new NotEnoughQtyException("Direct Purchase Not possible for Item " + saleItem.getParentStockItem().getName() + " code " + saleItem.getParentStockItem().getItemCode());
        }
        // Example: 3 of a 10-unit pack against stock 25 adds 30 − 25 = 5 to directPurchaseQty, and
        // stock quantity is then set to 0.
        double directSaleQuantity = (saleItem.getQuantity() * saleItem.getParentUnit().getQuantity()) - saleItem.getParentStockItem().getQuantity();
        saleItem.getParentStockItem().directPurchaseQtyProperty().set(directSaleQuantity + saleItem.getParentStockItem().getDirectPurchaseQty());
        saleItem.getParentStockItem().quantityProperty().set(0);

    }

    /**
     * Runs any caller-supplied query and parameters; items and payments are not loaded.
     */
    public static SaleList search(String qry, ParameterValue[] param, DataAccess dt)
    {
        SaleList saleList = new SaleList(dt);
        saleList.selectAll(qry, param);
        return saleList;
    }
    /**
     * Starts as a list with no DataAccess. setPayments appends to it, while the searches that load
     * payments replace it.
     */
    private SaleAccountDetailResolverDataList payments = new SaleAccountDetailResolverDataList();

    public void setPayments(SaleAccountDetailResolverDataList payments)
    {
        // Appends rather than replaces, so calling this twice with the same list doubles the
        // entries.
        this.payments.getOriginalList().addAll(payments.getOriginalList());
    }

    /**
     * Finds non-cancelled sales for the return screen, either by text or by a date range, then
     * attaches each sale's items and payment rows. A sales person sees only their own sales.
     */
    public static SaleList SearchSaleItemForSaleReturn(String searcString, java.sql.Date FromDate, java.sql.Date ToDate, DataAccess dt, User user)
    {

        SaleList saleLst = new SaleList(dt);
        ArrayList<ParameterValue> tempParamValue = new ArrayList<ParameterValue>();
        SaleItemList saleItemList = new SaleItemList(dt);
        tempParamValue.clear();
        String query;
        // The user name goes into the SQL text with single quotes doubled; other roles get no
        // seller filter.
        if (user != null && user.getRoleDescription().equals(UserType.SalesPerson.name())){
             query = "Select * From Sale Where SaleStatus <> \"CANCELLED\" and SellingStaff='"+String.valueOf(user.getUserName()).replace("'", "''")+"' and ";
        } else {
             query = "Select * From Sale Where SaleStatus<> \"CANCELLED\" and ";
        }
        
        // a search string takes precedence over the date range
        if (searcString != null && !searcString.isEmpty()) {
            FromDate = null;
            ToDate = null;
        }
        if (searcString != null && !searcString.isEmpty() && FromDate != null && ToDate != null)
        {
            LocalDateTime fromDateTime = new Timestamp(FromDate.getTime()).toLocalDateTime();                
                LocalDateTime start = fromDateTime.with(LocalTime.MIN);

                Timestamp startTime
                        = Timestamp.valueOf(start);

                LocalDateTime end = new Timestamp(ToDate.getTime()).toLocalDateTime().with(LocalTime.MAX);

                Timestamp endTime
                        = Timestamp.valueOf(end);
                        query = query + "(saleId like ? or customerName like ? or invoiceNumber like ? or SellingStaff like ? or hdInvoiceNo like ? ) and transactionDate >= ? And transactionDate <= ? ORDER by invoiceNumber DESC ";       
                        saleLst.selectAll(query, new ParameterValue[]
            {
                new ParameterValue("saleId", JDBCType.VARCHAR, searcString),
                new ParameterValue("customerName", JDBCType.VARCHAR, searcString),
                new ParameterValue("invoiceNumber", JDBCType.VARCHAR, searcString),
                new ParameterValue("hdInvoiceNo", JDBCType.VARCHAR, searcString),
                new ParameterValue("SellingStaff", JDBCType.VARCHAR, searcString),
                new ParameterValue("ParamFromDate", JDBCType.TIMESTAMP, startTime),
                new ParameterValue("ParamToDate", JDBCType.TIMESTAMP, endTime)
            });

        }
        else if ((searcString != null && !searcString.isEmpty()) || FromDate == null || ToDate == null)
        {
            // With empty text and a missing date, no query runs and an empty list is returned.
            if ((searcString != null && !searcString.isEmpty()) && (FromDate == null || ToDate == null))
            {

                query = query + "(saleId like ? or customerName like ? or invoiceNumber like ? or SellingStaff like ? or hdInvoiceNo like ? ) ORDER by invoiceNumber DESC ";
                // The text is bound without added wildcards, so a match needs the whole value
                // unless the caller includes % itself.
                saleLst.selectAll(query, new ParameterValue[]
                {

                    new ParameterValue("saleId", JDBCType.VARCHAR, searcString),
                    new ParameterValue("customerName", JDBCType.VARCHAR, searcString),
                    new ParameterValue("invoiceNumber", JDBCType.VARCHAR, searcString),
                    new ParameterValue("SellingStaff", JDBCType.VARCHAR, searcString),
                    new ParameterValue("hdInvoiceNo", JDBCType.VARCHAR, searcString)
                });
            }

        }
        else
        {

            // The range runs from midnight of FromDate to the last instant of ToDate, both in
            // local time.
            LocalDateTime start = FromDate.toLocalDate().atTime(0, 0, 0);

            Timestamp startTime
                    = Timestamp.valueOf(start);

            LocalDateTime end = new Timestamp(ToDate.getTime()).toLocalDateTime().with(LocalTime.MAX);

            Timestamp endTime
                    = Timestamp.valueOf(end);
            // Here transactionDate is compared with epoch-millisecond numbers written into the SQL
            // text, not with bound timestamps.
            query = query + " transactionDate >= " + startTime.getTime() + " And transactionDate <= " + endTime.getTime() + "  ORDER by invoiceNumber DESC";
            saleLst.selectAll(query, dt.getEmptyParameterValues());

        }
        if (saleLst.getOriginalList().size() > 0)
        {
            // The same saleItemList object is reused for every sale, and its rows are added into
            // that sale's own line list.
            for (Sale sale : saleLst.getOriginalList())
            {

                tempParamValue.clear();
                tempParamValue.add(new ParameterValue("saleinvoicenumber", JDBCType.INTEGER, sale.getInvoiceNumber()));
                saleItemList.selectAll("Select * from SaleItem where saleinvoicenumber=?", new ParameterValue[]
                {
                    new ParameterValue("saleinvoicenumber", JDBCType.INTEGER, sale.getInvoiceNumber())
                });

                if (saleItemList.getOriginalList().size() > 0)
                {
                    sale.getSaleItemsList().addAll(saleItemList.getOriginalList());
                    for (SaleItem sitem : saleItemList.getOriginalList())
                    {
                        // Remembers the unit the item was sold in; generateExpense compares it
                        // with the unit chosen later to price the refund.
                        sitem.loadedUnit = sitem.getParentUnit().clone();
                        sale.totalSaleitemQtybought += sitem.getQuantity();
                        sitem.setHasQty(sitem.getQuantity() > 0);
                        // loads the parent stock item
                        sitem.getParentStockItem();
                    }
                }

                // Each sale gets its own payment list, loaded by invoice number.
                sale.payments = new SaleAccountDetailResolverDataList(dt);
                sale.payments.selectAll("Select * from SaleAccountDetailResolver where invoiceNumber=?", new ParameterValue[]
                {
                    new ParameterValue("invoiceNumber", JDBCType.INTEGER, sale.getInvoiceNumber())
                });
            }
        }
        return saleLst;
    }
    
    /**
     * Loads every non-cancelled sale not yet synced, with items and payments attached the same way
     * as the return search.
     */
    public static SaleList SearchSaleForSaleReturnNotSync( DataAccess dt)
    {

        SaleList saleLst = new SaleList(dt);
        ArrayList<ParameterValue> tempParamValue = new ArrayList<ParameterValue>();
        SaleItemList saleItemList = new SaleItemList(dt);
        tempParamValue.clear();
        String query;
        // syncFlag is bound as a CHAR parameter holding false.
        query = "Select * From Sale Where SaleStatus <> \"CANCELLED\" and SyncFlag=?";
        saleLst.selectAll(query, new ParameterValue[]
            {

                new ParameterValue("SyncFlag", JDBCType.CHAR, false)
               
            });

        
        if (saleLst.getOriginalList().size() > 0)
        {
            for (Sale sale : saleLst.getOriginalList())
            {

                tempParamValue.clear();
                tempParamValue.add(new ParameterValue("saleinvoicenumber", JDBCType.INTEGER, sale.getInvoiceNumber()));
                saleItemList.selectAll("Select * from SaleItem where saleinvoicenumber=?", new ParameterValue[]
                {
                    new ParameterValue("saleinvoicenumber", JDBCType.INTEGER, sale.getInvoiceNumber())
                });

                if (saleItemList.getOriginalList().size() > 0)
                {
                    sale.getSaleItemsList().addAll(saleItemList.getOriginalList());
                    for (SaleItem sitem : saleItemList.getOriginalList())
                    {
                        sitem.loadedUnit = sitem.getParentUnit().clone();
                        sale.totalSaleitemQtybought += sitem.getQuantity();
                        sitem.setHasQty(sitem.getQuantity() > 0);
                        // loads the parent stock item
                        sitem.getParentStockItem();
                    }
                }

                sale.payments = new SaleAccountDetailResolverDataList(dt);
                sale.payments.selectAll("Select * from SaleAccountDetailResolver where invoiceNumber=?", new ParameterValue[]
                {
                    new ParameterValue("invoiceNumber", JDBCType.INTEGER, sale.getInvoiceNumber())
                });
            }
        }
        return saleLst;
    }
    
    
    /**
     * True when any non-cancelled sale falls between midnight of FromDate and the last millisecond
     * of ToDate, both inclusive. The bounds use the deprecated Date constructor, so they are in
     * local time.
     */
    public static boolean iSaleOccurInDate( java.sql.Date FromDate, java.sql.Date ToDate, DataAccess dt)
    {

        SaleList saleLst = new SaleList(dt);
        ArrayList<ParameterValue> tempParamValue = new ArrayList<ParameterValue>();
        SaleItemList saleItemList = new SaleItemList(dt);
        tempParamValue.clear();
        String query;
        query = "Select Distinct * From Sale Where SaleStatus <> \"CANCELLED\" and transactionDate between ? And ? ";
        Date start = new Date(FromDate.getYear(), FromDate.getMonth(), FromDate.getDate(), 0, 0, 0);
            // Example: a ToDate of the 10th builds midnight of the 11th and subtracts 1 ms, giving
            // 23:59:59.999 on the 10th. On the 31st, the Date constructor rolls day 32 over to the
            // 1st of the next month.
            Date end = new Date(new Date(ToDate.getYear(), ToDate.getMonth(), ToDate.getDate() + 1, 0, 0, 0).getTime() - 1);
            
            
        saleLst.selectAll(query, new ParameterValue[]
            {

                new ParameterValue("ParamFromDate", JDBCType.TIMESTAMP, new Timestamp(start.getTime())),
                new ParameterValue("ParamToDate", JDBCType.TIMESTAMP, new Timestamp(end.getTime()))
               
            });
        
        return !saleLst.getOriginalList().isEmpty();
    }


    
       /**
        * Like the return search, but ordered by ascending invoice number, without hdInvoiceNo, and
        * text and dates may be combined. user must not be null, because its role is read directly.
        */
       public static SaleList SearchSaleItemByAcct(String searcString, java.sql.Date FromDate, java.sql.Date ToDate, DataAccess dt,User user)
    {

        SaleList saleLst = new SaleList(dt);
        ArrayList<ParameterValue> tempParamValue = new ArrayList<ParameterValue>();
        SaleItemList saleItemList = new SaleItemList(dt);
        tempParamValue.clear();
        String query;
        
        if (user.getRoleDescription().equals(UserType.SalesPerson.name())){
             query = "Select Distinct * From Sale Where SaleStatus <> \"CANCELLED\" and SellingStaff='"+String.valueOf(user.getUserName()).replace("'", "''")+"' and ";
        } else {
             query = "Select Distinct * From Sale Where SaleStatus <> \"CANCELLED\" and";
        }
        
         
        // When both the text and the dates are given, the sale has to match both.
        if (searcString != null && !searcString.isEmpty() && FromDate != null && ToDate != null)
        {
            query = query + "(saleId like ? or customerName like ? or invoiceNumber like ? or SellingStaff like ? ) and transactionDate between ? And ? ORDER by invoiceNumber ASC ";       
            Date start = new Date(FromDate.getYear(), FromDate.getMonth(), FromDate.getDate(), 0, 0, 0);
            Date end = new Date(new Date(ToDate.getYear(), ToDate.getMonth(), ToDate.getDate() + 1, 0, 0, 0).getTime() - 1);
                        saleLst.selectAll(query, new ParameterValue[]
            {
                new ParameterValue("saleId", JDBCType.VARCHAR, searcString),
                new ParameterValue("customerName", JDBCType.VARCHAR, searcString),
                new ParameterValue("invoiceNumber", JDBCType.VARCHAR, searcString),
                new ParameterValue("SellingStaff", JDBCType.VARCHAR, searcString),
                new ParameterValue("ParamFromDate", JDBCType.TIMESTAMP, new Timestamp(start.getTime())),
                new ParameterValue("ParamToDate", JDBCType.TIMESTAMP, new Timestamp(end.getTime()))
            });

        }
        else if ((searcString != null && !searcString.isEmpty()) || FromDate == null || ToDate == null)
        {
            if ((searcString != null && !searcString.isEmpty()) && (FromDate == null || ToDate == null))
            {

                query = query + "(saleId like ? or customerName like ? or invoiceNumber like ? or SellingStaff like ? ) ORDER by invoiceNumber ASC ";
                saleLst.selectAll(query, new ParameterValue[]
                {

                    new ParameterValue("saleId", JDBCType.VARCHAR, searcString),
                    new ParameterValue("customerName", JDBCType.VARCHAR, searcString),
                    new ParameterValue("invoiceNumber", JDBCType.VARCHAR, searcString),
                    new ParameterValue("SellingStaff", JDBCType.VARCHAR, searcString)
                });
            }

        }
        else
        {

            // Only this branch writes the dates as text, from 0:0 on FromDate to 23:59 on ToDate,
            // in the form java.sql.Date.toString gives.
            query = query + " transactionDate between '" + FromDate.toString() + " 0:0' And '"+ToDate.toString()+ " 23:59' ORDER by invoiceNumber ASC";       
             Date start = new Date(FromDate.getYear(), FromDate.getMonth(), FromDate.getDate(), 0, 0, 0);
            Date end = new Date(ToDate.getYear(), ToDate.getMonth(), ToDate.getDate(), 23, 59, 0);
            saleLst.selectAll(query, dt.getEmptyParameterValues());

        }
        if (saleLst.getOriginalList().size() > 0)
        {
            for (Sale sale : saleLst.getOriginalList())
            {

                tempParamValue.clear();
                tempParamValue.add(new ParameterValue("saleinvoicenumber", JDBCType.INTEGER, sale.getInvoiceNumber()));
                saleItemList.selectAll("Select * from SaleItem where saleinvoicenumber=?", new ParameterValue[]
                {
                    new ParameterValue("saleinvoicenumber", JDBCType.INTEGER, sale.getInvoiceNumber())
                });

                // Unlike the return search, this loads neither stock items nor payments for the
                // sales it finds.
                if (saleItemList.getOriginalList().size() > 0)
                {
                    sale.getSaleItemsList().addAll(saleItemList.getOriginalList());
                    for (SaleItem sitem : saleItemList.getOriginalList())
                    {
                        sitem.loadedUnit = sitem.getParentUnit().clone();
                        sale.totalSaleitemQtybought += sitem.getQuantity();
                        sitem.setHasQty(sitem.getQuantity() > 0);
                    }
                }
            }
        }
        return saleLst;
    }

    /**
     * Searches by customer name, staff and invoice number through SearchCondition, then drops
     * fully returned sales and zero-quantity items, so only returnable lines remain.
     */
    public static SaleList SearchSaleItemForSaleReturn(String searchString, DataAccess dt)
    {

        ArrayList<ParameterValue> tempParamValue = new ArrayList<ParameterValue>();
        SaleList saleList = new SaleList(dt);
        SaleItemList saleItemList = new SaleItemList(dt);
        tempParamValue.clear();
        SearchCondition searchCondition = new SearchCondition();

        // Wildcards wrap the text on both sides, so "ab" becomes "%ab%"; a null search string
        // becomes "%null%".
        tempParamValue.add(new ParameterValue("Customername", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("SellingStaff", JDBCType.VARCHAR, "%" + searchString + "%"));

        tempParamValue.add(new ParameterValue("invoiceNumber", JDBCType.VARCHAR, "%" + searchString + "%"));

        searchCondition.setParametersvalues(tempParamValue);
        saleList.select(searchCondition, true, true);
        saleList.getOriginalList().removeIf(new Predicate<Sale>()
        {
            @Override
            public boolean test(Sale t)
            {
                return t.returnAll.get();
            }
        });

        if (saleList.getOriginalList().size() > 0)
        {
            for (Sale sale : saleList.getOriginalList())
            {

                tempParamValue.clear();
                tempParamValue.add(new ParameterValue("saleinvoicenumber", JDBCType.INTEGER, sale.getInvoiceNumber()));
                saleItemList.selectAll("Select * from SaleItem where saleinvoicenumber=?", new ParameterValue[]
                {
                    new ParameterValue("saleinvoicenumber", JDBCType.INTEGER, sale.getInvoiceNumber())
                });

                if (saleItemList.getOriginalList().size() > 0)
                {
                    // Lines already returned down to zero quantity are removed before they are
                    // attached to the sale.
                    saleItemList.getOriginalList().removeIf(new Predicate<SaleItem>()
                    {
                        @Override
                        public boolean test(SaleItem t)
                        {

                            return (t.getQuantity() == 0);
                        }
                    });
                    sale.getSaleItemsList().addAll(saleItemList.getOriginalList());
                    for (SaleItem sitem : saleItemList.getOriginalList())
                    {
                        sitem.loadedUnit = sitem.getParentUnit().clone();
                        sale.totalSaleitemQtybought += sitem.getQuantity();
                    }
                }
            }
        }

        return saleList;
    }

    /**
     * Builds the refund expense for the current return from saleItemList, so it needs the list
     * that returnSales fills. getStaff must also find the seller.
     */
    public Expenses generateExpense()
    {
        Expenses expense = new Expenses(this.getDbAccess());;
        expense.setParentCompany(this.getParentCompany());
        expense.setCode(UUID.randomUUID().toString());
        expense.setUserName(this.getStaff().getUserName());
        expense.setDate(java.sql.Date.valueOf(this.getParentCompany().getCurrentDay()));
        float amtpaid = 0;
        for (SaleItem saleItem : saleItemList.getOriginalList())
        {
            // Example: returning 2 in the unit the item was sold in at 1200 each adds 2400.
            if (saleItem.loadedUnit.getName().equals(saleItem.getParentUnit().getName()))
            {
                amtpaid += saleItem.getQtyToreturnQty() * saleItem.getSellingPrice();
            }
            else
            {
                // If the unit has changed, the price is scaled by the sold unit's size: 5 pieces
                // from a 12-piece pack priced 1200 add 5 × 1200 / 12 = 500.
                amtpaid += saleItem.getQtyToreturnQty() * (saleItem.getSellingPrice() / saleItem.loadedUnit.getQuantity());
            }

        }

        expense.setAmount(amtpaid);

        expense.setDescription("Expense for Sale return " + this.getInvoiceNumber());

        return expense;
    }

    ReplenishmentList replenishmentList = null;
    /**
     * Sum of loaded item quantities, filled by the search methods; returnSales compares it with
     * the quantity being returned.
     */
    public float totalSaleitemQtybought;

    /**
     * Returns the quantity in each line's qtyToreturnQty: it puts the stock back, records a
     * replenishment per line and one expense, all between start and end. A write failure rolls
     * back and is rethrown.
     */
    public void returnSales() throws Exception
    {

        this.getDbAccess().start();
        float tempTotalQtyReturning = 0.0f;

        replenishmentList = new ReplenishmentList(this.getDbAccess());
        saleItemList = new SaleItemList(this.getDbAccess());
        stockItemList = new StockItemList(this.getDbAccess());

        for (SaleItem saleItem : this.getSaleItemsList())
        {
            // Lines asking to return more than their quantity are skipped silently.
            if (saleItem.getQtyToreturnQty() <= saleItem.getQuantity())
            {
                saleItem.getParentStockItem().setPrevBalaceBfQty(saleItem.getParentStockItem().getQuantity());
                // Example: returning 2 of a 6-unit pack gives retQty 12. Stock gains 12, the
                // line's quantity drops by 12 and its returnQty rises by 12.
                float retQty = saleItem.getQtyToreturnQty() * saleItem.getParentUnit().getQuantity();
                tempTotalQtyReturning += retQty;
                saleItem.setReturnQty(saleItem.getReturnQty() + retQty);
                saleItem.getParentStockItem().setQuantity(saleItem.getParentStockItem().getQuantity() + retQty);
                saleItem.setQuantity(saleItem.getQuantity() - retQty);
                replenishmentList.getOriginalList().add(saleItem.generateReplenishment("Replenishment for return of item with Barcode " + saleItem.getParentStockItem().getItemCode(), retQty));
                saleItemList.getOriginalList().add(saleItem);
                stockItemList.getOriginalList().add(saleItem.getParentStockItem());

            }
        }
        // Example: items loaded with 24 units in all and 24 being returned now mark the sale
        // returnAll; returning 10 of them leaves the sale row as it is.
        if (totalSaleitemQtybought - tempTotalQtyReturning == 0)
        {
            SaleList saleLst = new SaleList(this.getDbAccess());
            // vClone is refreshed first because update finds the stored row by the snapshot's
            // invoice number.
            this.vClone = this.Clone();
            this.setState(ObjectState.Changed);
           
            this.returnAll.set(true);
            saleLst.getOriginalList().add(this);
            try
            {
                saleLst.update();
            }
            catch (Exception ex)
            {
                Logger.getLogger(Sale.class.getName()).log(Level.SEVERE, null, ex);
                this.getDbAccess().rollBack();
                throw ex;
            }
        }
        // The item, replenishment, stock and expense writes run only when at least one line
        // qualified, and always in this order.
        if (this.saleItemList.getOriginalList().size() > 0)
        {
            try
            {
                saleItemList.update();
            }
            catch (Exception e)
            {
                Logger.getLogger(Sale.class.getName()).log(Level.SEVERE, null, e);
                this.getDbAccess().rollBack();
                throw e;
            }
            try
            {
                replenishmentList.update();
            }
            catch (Exception ex)
            {
                Logger.getLogger(Sale.class.getName()).log(Level.SEVERE, null, ex);
                this.getDbAccess().rollBack();
                throw ex;
            }

            try
            {
                stockItemList.update();
            }
            catch (Exception ex)
            {
                Logger.getLogger(Sale.class.getName()).log(Level.SEVERE, null, ex);
                this.getDbAccess().rollBack();
                throw ex;
            }

            ExpensesDataList expensesDataList = new ExpensesDataList(this.getDbAccess());
            Expenses expense = this.generateExpense();

            expensesDataList.getOriginalList().add(expense);
            try
            {
                expensesDataList.update();
            }
            catch (Exception ex)
            {
                Logger.getLogger(Sale.class.getName()).log(Level.SEVERE, null, ex);
                this.getDbAccess().rollBack();
                throw ex;
            }

        }
        // Commits whatever was written; when no line qualified and the sale was not fully
        // returned, nothing is written before this.
        this.getDbAccess().end();
    }

    /**
     * When true, insert stores newDate as the "date" column instead of the start of the company's
     * current day.
     */
    public boolean isMigration = false;

    @Override
    public void insert() throws Exception
    {
        try
        {
            // Each ? takes the ParameterValue at the same position in the array below, so a new
            // column must be added at the same position in both.
            String query = "INSERT INTO Sale (salesRep,transactionDate,\"date\",invoiceNumber,totalAmount,amountPaid,discount,balance,priceFix,modeType,companyName,customerName,sellingStaff,returnAll,accountDetailNo,saleId,isB2B,syncFlag,lastSyncDate,shippingFee,storeCode,syncError,isManual,saleComment,salesChannel,costCenter,locationCode,hdInvoiceNo, creditDescription,creditToken,promoVoucher,promoVoucherAmt,manualSaleStatus, customerPhoneNumber,customerEmail,approvals,salesRejectedBy,returnApprovals,returnedBy,actionComment,d365CustomerNo,saleStatus,paymentTerm,imageUrl,returnRejectedBy,returnComment,paymentTermDescription) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            ParameterValue[] parameterValue =
            {
                new ParameterValue("salesRep", JDBCType.VARCHAR, this.salesRep.get()),
                        new ParameterValue("transactionDate", JDBCType.TIMESTAMP, new Timestamp(this.transactionDate.get().getTime())),
                        new ParameterValue("\"date\"", JDBCType.TIMESTAMP, isMigration ? new Timestamp(this.dateProperty().get().getTime()) : Timestamp.valueOf(this.getParentCompany().getCurrentDay().atStartOfDay())),
                        new ParameterValue("invoiceNumber", JDBCType.INTEGER, this.invoiceNumber.get()),
                        new ParameterValue("totalAmount", JDBCType.DOUBLE, this.totalAmount.get()),
                        new ParameterValue("amountPaid", JDBCType.DOUBLE, this.amount == null ? this.totalAmount.get() : amount),
                        new ParameterValue("discount", JDBCType.DOUBLE, this.discount.get()),
                        new ParameterValue("balance", JDBCType.DOUBLE, this.balance.get()),
                        new ParameterValue("priceFix", JDBCType.DOUBLE, this.priceFix.get()),
                        new ParameterValue("modeType", JDBCType.VARCHAR, SalesMode.Bargain.name()),
                        new ParameterValue("companyName", JDBCType.VARCHAR, this.companyName),
                        new ParameterValue("customerName", JDBCType.VARCHAR, this.customerName),
                        new ParameterValue("sellingStaff", JDBCType.VARCHAR, this.sellingStaff),
                        new ParameterValue("returnAll", JDBCType.CHAR, this.returnAll.get()),
                        new ParameterValue("accountDetailNo", JDBCType.VARCHAR, this.accountDetailNo.get()),
                        new ParameterValue("saleId", JDBCType.VARCHAR, this.saleId.get()),
                        new ParameterValue("isB2B", JDBCType.CHAR, this.isB2B.get()),
                        new ParameterValue("syncFlag", JDBCType.CHAR, this.syncFlag.get()),
                        new ParameterValue("lastSyncDate", JDBCType.TIMESTAMP, new Timestamp(this.lastSyncDate.getTime())),
                        new ParameterValue("shippingFee", JDBCType.DOUBLE, this.shippingFee.get()),
                        new ParameterValue("storeCode", JDBCType.VARCHAR, this.storeCode.get()),
                        new ParameterValue("syncError", JDBCType.VARCHAR, this.syncError.get()),
                        new ParameterValue("isManual", JDBCType.CHAR, this.isManual.get()),
                        new ParameterValue("saleComment", JDBCType.VARCHAR, this.saleComment.get()),
                        new ParameterValue("salesChannel", JDBCType.VARCHAR, this.salesChannel.get()),
                        new ParameterValue("costCenter", JDBCType.VARCHAR, this.costCenter.get()),
                        new ParameterValue("locationCode", JDBCType.VARCHAR, this.locationCode.get()),
                        new ParameterValue("hdInvoiceNo", JDBCType.VARCHAR, this.hdInvoiceNo.get().isEmpty() ? String.valueOf(this.invoiceNumber.get()) : this.hdInvoiceNo.get()),
                        new ParameterValue("creditDescription", JDBCType.VARCHAR, this.creditDescription.get()),
                        new ParameterValue("creditToken", JDBCType.VARCHAR, this.creditToken.get()),
                        new ParameterValue("promoVoucher", JDBCType.VARCHAR, this.promoVoucher.get()),
                        new ParameterValue("promoVoucherAmt", JDBCType.DOUBLE, this.promoVoucherAmt.get()),
                        new ParameterValue("manualSaleStatus", JDBCType.VARCHAR, this.manualSaleStatus.get()),
                        new ParameterValue("customerPhoneNumber", JDBCType.VARCHAR, this.customerPhoneNumber.get()),
                        new ParameterValue("customerEmail", JDBCType.VARCHAR, this.customerEmail.get()),
                        new ParameterValue("approvals", JDBCType.VARCHAR, this.approvals.get()),
                        new ParameterValue("salesRejectedBy", JDBCType.VARCHAR, this.salesRejectedBy.get()),
                        new ParameterValue("returnApprovals", JDBCType.VARCHAR, this.returnApprovals.get()),
                        new ParameterValue("returnedBy", JDBCType.VARCHAR, this.returnedBy.get()),
                        new ParameterValue("actionComment", JDBCType.VARCHAR, this.actionComment.get()),
                        new ParameterValue("d365CustomerNo", JDBCType.VARCHAR, this.d365CustomerNo.get()),
                        new ParameterValue("saleStatus", JDBCType.VARCHAR, this.saleStatus.get()),
                        new ParameterValue("paymentTerm", JDBCType.VARCHAR, this.paymentTerm.get()),
                        new ParameterValue("imageUrl", JDBCType.VARCHAR, this.imageUrl.get()),
                        new ParameterValue("returnRejectedBy", JDBCType.VARCHAR, this.returnRejectedBy.get()),
                        new ParameterValue("returnComment", JDBCType.VARCHAR, this.returnComment.get()),
                        new ParameterValue("paymentTermDescription", JDBCType.VARCHAR, this.paymentTermDescription.get())
            };
            // When hdInvoiceNo is empty its column gets the invoice number's text, for example
            // "1042".
            this.getDbAccess().performDbOperation(query, parameterValue);
            // The snapshot now matches what was just stored.
            this.vClone = testClone();
        }
        catch (Exception ex)
        {

            // Restores the values from before the change; clearing isCloned lets the next edit
            // snapshot again.
            this.rollBack();
            isCloned = false;
            throw ex;
        }

    }

    @Override
    public void update() throws Exception
    {
        try
        {
            // The WHERE clause takes the snapshot's invoice number, so a changed invoice number
            // still updates the row stored under the old one.
            String query = "UPDATE Sale set salesRep=?, transactionDate=?, \"date\"=?,invoiceNumber=?,totalAmount=?,amountPaid=?,discount=?,balance=?,priceFix=?,modeType=?,companyName=?,customerName=?,sellingStaff=?,returnAll=?,accountDetailNo=?,saleId=?,isB2B=?,syncFlag=?,lastSyncDate=?,shippingFee=?,storeCode=?,syncError=?,isManual=?, "
                    + "saleComment=?, salesChannel=?,costCenter=?,locationCode=?,hdInvoiceNo=?,  creditDescription=?,creditToken=?,promoVoucher=?,promoVoucherAmt=? , manualSaleStatus=?,customerPhoneNumber=?,customerEmail=?,approvals=?,  salesRejectedBy=?, returnApprovals=?, returnedBy=?, actionComment=?, d365CustomerNo=?, saleStatus=?, paymentTerm=?, imageUrl=?, returnRejectedBy=?,returnComment=?, paymentTermDescription=?  where invoiceNumber=?";
            this.getDbAccess().performDbOperation(query, new ParameterValue[]
            {
                new ParameterValue("salesRep", JDBCType.VARCHAR, this.salesRep.get()),
                        new ParameterValue("transactionDate", JDBCType.TIMESTAMP, new Timestamp(this.transactionDate.get().getTime())),
                        new ParameterValue("\"date\"", JDBCType.TIMESTAMP, new Timestamp(this.newDate.get().getTime())),
                        new ParameterValue("invoiceNumber", JDBCType.INTEGER, this.invoiceNumber.get()),
                        new ParameterValue("totalAmount", JDBCType.DOUBLE, this.totalAmount.get()),
                        new ParameterValue("amountPaid", JDBCType.DOUBLE, this.amount == null ? this.totalAmount.get() : amount),
                        new ParameterValue("discount", JDBCType.DOUBLE, this.discount.get()),
                        new ParameterValue("balance", JDBCType.DOUBLE, this.balance.get()),
                        new ParameterValue("priceFix", JDBCType.DOUBLE, this.priceFix.get()),
                        new ParameterValue("modeType", JDBCType.VARCHAR, SalesMode.Bargain.name()),
                        new ParameterValue("companyName", JDBCType.VARCHAR, this.companyName),
                        new ParameterValue("customerName", JDBCType.VARCHAR, this.customerName),
                        new ParameterValue("sellingStaff", JDBCType.VARCHAR, this.sellingStaff),
                        new ParameterValue("returnAll", JDBCType.CHAR, this.returnAll.get()),
                        new ParameterValue("accountDetailNo", JDBCType.VARCHAR, this.accountDetailNo.get()),
                        new ParameterValue("sapDockNum", JDBCType.VARCHAR, this.saleId.get()),
                        new ParameterValue("isB2B", JDBCType.CHAR, this.isB2B.get()),
                        new ParameterValue("syncFlag", JDBCType.CHAR, this.syncFlag.get()),
                        new ParameterValue("lastSyncDate", JDBCType.TIMESTAMP, new Timestamp(this.lastSyncDate.getTime())),
                        new ParameterValue("shippingFee", JDBCType.DOUBLE, this.shippingFee.get()),
                        new ParameterValue("storeCode", JDBCType.VARCHAR, this.storeCode.get()),
                        new ParameterValue("syncError", JDBCType.VARCHAR, this.syncError.get()),
                        new ParameterValue("isManual", JDBCType.CHAR, this.isManual.get()),
                        new ParameterValue("saleComment", JDBCType.VARCHAR, this.saleComment.get()),
                        new ParameterValue("salesChannel", JDBCType.VARCHAR, this.salesChannel.get()),
                        new ParameterValue("costCenter", JDBCType.VARCHAR, this.costCenter.get()),
                        new ParameterValue("locationCode", JDBCType.VARCHAR, this.locationCode.get()),
                        new ParameterValue("hdInvoiceNo", JDBCType.VARCHAR, this.hdInvoiceNo.get()),
                        new ParameterValue("creditDescription", JDBCType.VARCHAR, this.creditDescription.get()),
                        new ParameterValue("creditToken", JDBCType.VARCHAR, this.creditToken.get()),
                        new ParameterValue("promoVoucher", JDBCType.VARCHAR, this.promoVoucher.get()),
                        new ParameterValue("promoVoucherAmt", JDBCType.DOUBLE, this.promoVoucherAmt.get()),
                        new ParameterValue("manualSaleStatus", JDBCType.VARCHAR, this.manualSaleStatus.get()),
                        new ParameterValue("customerPhoneNumber", JDBCType.VARCHAR, this.customerPhoneNumber.get()),
                        new ParameterValue("customerEmail", JDBCType.VARCHAR, this.customerEmail.get()),
                        new ParameterValue("approvals", JDBCType.VARCHAR, this.approvals.get()),
                        new ParameterValue("salesRejectedBy", JDBCType.VARCHAR, this.salesRejectedBy.get()),
                        new ParameterValue("returnApprovals", JDBCType.VARCHAR, this.returnApprovals.get()),
                        new ParameterValue("returnedBy", JDBCType.VARCHAR, this.returnedBy.get()),
                        new ParameterValue("actionComment", JDBCType.VARCHAR, this.actionComment.get()),
                        new ParameterValue("d365CustomerNo", JDBCType.VARCHAR, this.d365CustomerNo.get()),
                        new ParameterValue("saleStatus", JDBCType.VARCHAR, this.saleStatus.get()),
                        new ParameterValue("paymentTerm", JDBCType.VARCHAR, this.paymentTerm.get()),
                        new ParameterValue("imageUrl", JDBCType.VARCHAR, this.imageUrl.get()),
                        new ParameterValue("returnRejectedBy", JDBCType.VARCHAR, this.returnRejectedBy.get()),
                        new ParameterValue("returnComment", JDBCType.VARCHAR, this.returnComment.get()),
                        new ParameterValue("paymentTermDescription", JDBCType.VARCHAR, this.paymentTermDescription.get()),
                        new ParameterValue("cloneInvoiceNumber", JDBCType.INTEGER, this.vClone.invoiceNumber.get())
            }, true);

            // The snapshot now matches what was just stored.
            this.vClone = testClone();
        }
        catch (Exception ex)
        {

            this.rollBack();
            isCloned = false;
            // A concurrency failure is replaced by a message asking the user to reload, once the
            // values have been restored.
            if (ex instanceof BaseConcurrencyException)
            {
                throw new BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
            }
            throw ex;
        }
    }

    @Override
    public void delete() throws Exception
    {
        // Deletes only the Sale row; item, serial and payment rows are not touched here.
        String query = "Delete FROM Sale where invoiceNumber=?";
        this.getDbAccess().performDbOperation(query, new ParameterValue[]
        {
            new ParameterValue("invoiceNumber", JDBCType.INTEGER, this.invoiceNumber.get())
        });
    }

    @Override
    public void beforeInsert()
    {
        try
        {
            // Example: a 1500-character comment is cut to its first 999 characters, while a
            // comment of exactly 1000 is kept whole.
            if (this.getSaleComment().length() > 1000)
            {

                this.setSaleComment(this.getSaleComment().substring(0, 999));
            }
            // Only an unnumbered sale takes a number, so inserting again keeps the number it
            // already has.
            if (invoiceNumber.get() == 0)
            {
                // Example: a company counter at 1041 is saved as 1042, and the sale then takes
                // 1042. If the company update fails, the in-memory counter has already moved on
                // while the sale keeps 0.
                this.getParentCompany().setLastInvoiceNumber(this.getParentCompany().getLastInvoiceNumber() + 1);
                try
                {
                    this.getParentCompany().update();
                    invoiceNumber.set(this.getParentCompany().getLastInvoiceNumber());
                }
                catch (Exception e)
                {
                    throw e;
                }
            }
        }
        catch (Exception ex)
        {
            // Failures here are logged. They are rethrown while no invoice number is allocated, so
            // the insert does not go ahead with 0.
            Logger.getLogger(Sale.class.getName()).log(Level.SEVERE, null, ex);
            if (invoiceNumber.get() == 0)
            {
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void afterInsert()
    {
        // Marks the sale Unchanged once its row exists.
        this.setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate()
    {
    }

    @Override
    public void afterUpdate()
    {
    }

    @Override
    public Searchable getSearchable()
    {
        // Gives the table name and the column names offered to generic searches on Sale.
        Searchable sb = new Searchable();
        sb.setTableName("Sale");
        String[] parameter = new String[12];
        parameter[0] = "date";
        parameter[1] = "invoiceNumber";
        parameter[2] = "totalAmount";
        parameter[3] = "amountPaid";
        parameter[4] = "discount";
        parameter[5] = "balance";
        parameter[6] = "priceFix";
        parameter[7] = "saleMode";
        parameter[8] = "companyName";
        parameter[9] = "customerName";
        parameter[10] = "sellingStaff";
        parameter[11] = "salesRep";
        sb.setParameters(parameter);
        return sb;
    }
    public boolean manualEnt = false;

    public double getDiscountValue()
    {

        ArrayList<SaleItem> discountList = new ArrayList<>();
        double amount = 0;
        double discountVal = 0;

        for (SaleItem proSaleItem : this.getSaleItemsList())
        {
            if (proSaleItem.getQuantity() > 0)
            {
                discountList.add(proSaleItem);
                // Unit prices come from the stock item converted to the line's unit and are
                // rounded to two decimals through df before being multiplied.
                amount += proSaleItem.getQuantity() * Float.valueOf(df.format(Unit.convertUnitFromOneToAnother(proSaleItem.getParentStockItem(), proSaleItem.getParentUnit())));

            }
        }

        // The discount percentage is cast to float before dividing by 100.
        double disc = amount * ((float) this.getDiscount() / 100);

        if (disc > 0)
        {

            // With no qualifying lines or a zero discount it returns 0, so nothing divides by
            // zero.
            discountVal = disc / discountList.size();
        }

        return discountVal;
    }
    public double proRateValue;
    double prorateDiff;
    double proVal;
    int prorateListCount;

    public void setproRateValue(double proRateValue)
    {
        this.proRateValue = proRateValue;
    }

    public double proRateValueProperty()
    {
        return proRateValue;
    }
    public boolean alreadyProrate = false;
    public boolean isMakingSale;

    /**
     * Applies the discount to line prices and resets both totalAmount and amountPaid to the
     * discounted sum. Continuing the getDiscountValue example: 2 × 45 + 1 × 90 = 180.
     */
    public void performDiscount()
    {
        double amt = 0;
        double disc = this.getTotalAmount() * (this.discount.get() / 100);
        for (SaleItem sa : this.getSaleItemsList())
        {
            if (sa.getQuantity() > 0 && sa.getParentUnit() != null)
            {
                // Converts the line's share into a per-unit cut: 10 spread over 2 units is 5 off
                // each unit.
                float k = (float) getDiscountValue() / sa.getQuantity();

                // The price is reset from the stock item first, so getDiscountValue, which also
                // reads stock prices, is unaffected by cuts already made to earlier lines.
                sa.sellingPriceProperty().set(Float.valueOf(df.format(Unit.convertUnitFromOneToAnother(sa.getParentStockItem(), sa.getParentUnit()))));
                sa.sellingPriceProperty().set(Float.valueOf(df.format(sa.sellingPriceProperty().get() - Float.valueOf(df.format(k)))));;
                
                
                amt += sa.getSellingPrice() * sa.getQuantity();
            }
        }
        this.totalAmount.set(amt);;
        this.amountPaid.set(amt);;

    }

    /**
     * Spreads the gap between total and paid evenly over the lines flagged for proration. Example:
     * total 1000 and paid 940 give 60 over 3 lines, 20 each; with no flagged lines it returns 0.
     */
    private double Prorate()
    {

        ArrayList<SaleItem> prorateList = new ArrayList<>();
        double prorateDiff = this.getTotalAmount() - this.getAmountPaid();
        double prorateValue = 0;
        for (SaleItem proSaleItem : this.getSaleItemsList())
        {
            if (proSaleItem.getIsProrate())
            {
                prorateList.add(proSaleItem);
            }
        }
        if (prorateList.size() > 0)
        {

            prorateValue = prorateDiff / prorateList.size();
        }

        return prorateValue;
    }
    public boolean isAnyProrate = false;

    /**
     * Setting false lets the next setter take a fresh snapshot into vClone.
     */
    public void setIsCloned(boolean isCloned)
    {
        this.isCloned = isCloned;
    }
    /**
     * At most two decimals, using DecimalFormat's default half-even rounding and the default
     * locale's symbols; 45.678 formats as "45.68".
     */
    public DecimalFormat df = new DecimalFormat("#.##");
    /**
     * Adds thousands grouping for display: 12345.6 formats as "12,345.6".
     */
    public DecimalFormat dfTot=new DecimalFormat("#,###.##");
    /**
     * Counter bumped to force totalAmountBinding to recompute when something it cannot observe
     * changes, such as a replaced line list or isFullyPaid.
     */
    public IntegerProperty tracker = new SimpleIntegerProperty();
    /**
     * Counter bumped by setPromoVoucherAmt so totalAmountDetailBinding recomputes.
     */
    public IntegerProperty trackerAmountDetail = new SimpleIntegerProperty();

    /**
     * Displayed sale total. Bindings compute lazily, so its side effects on totalAmount, change
     * and balance happen only when something reads the value after an invalidation.
     */
    public StringBinding totalAmountBinding = new StringBinding()
    {
        {
            super.bind(saleItems, tracker);
        }

        @Override
        protected String computeValue()
        {
            double result = 0;

            // With no lines, balance and change are reset, and the text is "0.00" rather than
            // dfTot's "0".
            if (saleItems.size() == 0)
            {
                balance.set(0);
                Change.set(0);
                return "0.00";
            }
            // While makeSale runs, the stored total is returned so that line prices changing
            // during the save do not alter it.
            if (!isMakingSale)
            {

                if (saleItems.size() > 0)
                {
                    if (isB2B.get())
                    {
                        setIfb2B();
                    }

                    for (SaleItem si : saleItems)
                    {
                        if (si.getTotalQty() > 0)
                        {
                            result += si.getTotalQty() * si.getVariablePrice();
                        }
                    }
                    totalAmountProperty().set(result);
                    // Change is only raised here; when paid falls to the total or below, it keeps
                    // its last value unless the lines are emptied.
                    if (amountPaid.get() > totalAmount.get())
                    {
                        Change.set(amountPaid.get() - totalAmount.get());
                    }
                }
                else
                {
                    totalAmountProperty().set(amountPaid.get());
                    result = Float.valueOf(df.format(amountPaid.get()));
                }
            }
            else
            {
                result = totalAmount.get();
            }
            return String.valueOf(dfTot.format(result));
        }
    };

    /**
     * Displayed payment total: the positive payment line amounts plus the promo voucher amount.
     */
    public StringBinding totalAmountDetailBinding = new StringBinding()
    {
        {
            super.bind(accountDetailList, trackerAmountDetail);
        }

        @Override
        protected String computeValue()
        {

            double result = 0;

            if (accountDetailList.size() == 0)
            {
                // With no payment lines it shows "0", even when a voucher amount is set.
                return "0";
            }
            if (accountDetailList.size() > 0)
            {
                for (AccountDetail si : accountDetailList)
                {
                    // Zero and negative amounts are ignored. Example: 3000 and 1500 with a voucher
                    // of 500 show "5,000".
                    if(si.getAmount()>0) result += si.getAmount();
                }
            }

            result += promoVoucherAmt.get();

           

            return String.valueOf(dfTot.format(result));
        }
    };

    /**
     * Each listener routes a direct property change back through the matching setter, so edits
     * from bound controls also take the snapshot and call changeObjectState. The setter stores the
     * same value again, which JavaFX treats as no change, so no loop follows. Within this class
     * only the loading constructor calls this.
     */
    @Override
    public void initializeListener()
    {
        amountPaid.addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                setAmountPaid((double) newValue);
            }
        });
        totalAmount.addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                setTotalAmount((double) newValue);
            }
        });
        balance.addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                setBalance((double) newValue);
            }
        });;
        Change.addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                setChange((double) newValue);
            }
        });
        discount.addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                setDiscount((double) newValue);
            }
        });
        invoiceNumber.addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                setInvoiceNumber((int) newValue);
            }
        });
        priceFix.addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                setPriceFix((double) newValue);
            }
        });;
        salesMode.addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
            {
                setSalesMode(SalesMode.valueOf(newValue));
            }
        });
        salesRep.addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
            {
                setSalesRep(newValue);
            }
        });
        saleComment.addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
            {
                setSaleComment(newValue);
            }
        });
        approvingComment.addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
            {
                setApprovingComment(newValue);
            }
        });
        promoVoucherAmt.addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                setPromoVoucherAmt((double) newValue);
            }
        });

        // Any change of the fully paid flag makes totalAmountBinding recompute.
        isFullyPaid.addListener(new InvalidationListener()
        {

           
            @Override
            public void invalidated(Observable observable) {
              tracker.set(tracker.get()+1);
            }
        });

    }

    @Override
    public boolean equals(Object object)
    {
        // Sales compare by invoice number only, so two unsaved sales, both numbered 0, count as
        // equal.
        if (object == null || !(object instanceof Sale))
        {
            return false;
        }

        // cast to Sale so that we can compare data members
        Sale s = (Sale) object;

        // Compare the data members of the original object & passed object
        return (this.getInvoiceNumber() == (s.getInvoiceNumber()));
    }

    /**
     * Requires getParentCustomer to find a customer by code or phone; otherwise the name lookup
     * has nothing to read.
     */
    public String getTooltipData()
    {
        return "Name:" + this.getParentCustomer().getName()
                + "\nEmail:" + this.getParentCustomer().getEmail() + "\nDate of Purchase:" + this.dateProperty().get().toString()
                + "\nAmount Paid:\u20A6" + String.valueOf(this.amountPaid.get()) + "\nTotal number of item(s):" + String.valueOf(this.getSaleItemsList().size());
    }

    /**
     * Returns salesRep values from sales whose salesRep contains the text, each one used both as
     * the key and as the label. Distinct applies to whole rows, so the same rep can appear several
     * times.
     */
    public static ArrayList<SearchClass> selectAutoCompleteSaleRep(String searchString, DataAccess dt) throws SQLException
    {

        ArrayList<SearchClass> result = new ArrayList<SearchClass>();
        ArrayList<ParameterValue> tempParamValue = new ArrayList<ParameterValue>();
        tempParamValue.add(new ParameterValue("salesRep", JDBCType.VARCHAR, "%" + searchString + "%"));

        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        String query = "Select Distinct * From Sale Where ";

        for (ParameterValue pv : searchCondition.getParametersvalues())
        {
            query += pv.getParameterName() + " like ? or ";
        }
        // Strips the trailing "or " so that, with the single parameter, the query ends "salesRep
        // like ? order by salesRep ASC".
        query = query.substring(0, query.length() - 3);
        query += "order by salesRep ASC";
        ParameterValue[] parameterValue = searchCondition.ConvertoparameterValuesArray();
        ResultSet rs = dt.select(query, parameterValue);
        // A null result set gives an empty list; otherwise the result set and connection are
        // closed after reading.
        if (rs != null)
        {
            try
            {
                while (rs.next())
                {
                    result.add(new SearchClass(rs.getString("salesRep"), rs.getString("salesRep")));
                }
                rs.close();
                dt.closeConnection();
            }
            catch (Exception ex)
            {
                if (rs != null)
                {
                    rs.close();
                    dt.closeConnection();
                }
                Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return result;
    }
}
