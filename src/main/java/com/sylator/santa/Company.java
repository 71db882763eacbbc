/*
 * Holds a store's settings, running counters and business-day state as JavaFX properties, and
 * reads and writes them as a row of the COMPANY table. Each property setter first copies the
 * object into the vClone snapshot when isCloned is false and mustClone is on, then marks the
 * object changed through changeObjectState and stores the value. Listeners added by the two full
 * constructors send direct property edits through those same setters. insert and update write the
 * persisted fields and refresh the snapshot on success; insert restores fields from the snapshot
 * on failure, and update finds its row by the snapshot's name. updateBusinessClose and
 * synchronizeCurrentDay move the current day to today under day-gap and weekday rules and save
 * through a CompanyDataList.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.DateOutOfSyncException;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.StockItemList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import javafx.collections.ObservableList;

public class Company extends DbEntity {

    public static final int MAXIMUM_NUMBER_OF_LOGIN_ATTEMPTS = 4;
    /**
     * Static, so a single user reference is shared by every Company object and by any code that
     * can see this class.
     */
    public  static User currentUser;

    /**
     * Snapshot made by clone(). The full constructors and a successful insert or update refresh
     * it, and a setter takes one when isCloned is false. rollBack copies from it and update
     * matches the row by its name, so it must be non-null before either runs.
     */
    public Company vClone;
    /**
     * Every clone() call sets this to true, and while it is true the setters keep the existing
     * snapshot instead of taking a new one. Only a failed insert resets it to false.
     */
    private boolean isCloned;
    /**
     * This initializer runs after the super(dbAccess) call returns, so getDbAccess() is read from
     * the base class. The two full constructors then overwrite the field with their dbAccess
     * argument, while the single-argument constructor keeps the inherited value.
     */
    public DataAccess dataAccess = getDbAccess();
    double directQty, notDirectQty;

    /**
     * clone() uses this to build the snapshot. It registers no listeners and takes no snapshot, so
     * vClone stays null on an object made this way.
     */
    public Company() {

    }

    /**
     * Loads every persisted field from the arguments, then marks the object Unchanged, enables
     * cloning, registers the listeners and takes the first snapshot. salesMode and currentDay are
     * dereferenced, and the two Integer counts are unboxed, so none of those four may be null.
     */
    public Company(String costCenter, String storeCode, String storeName, String name,
            byte[] logo, String address, SalesMode salesMode, int numberOfReceipt, int lastTransactionCount, int lastInvoiceNumber, int lastPurchaseCode, int lastIncomeExpenseCount, boolean allowDirectPurchase, int directPurchaseDuration, Date currentDay, double balanceBf, boolean isCloseOfBusiness, String downloadUrl, Integer lastTransferCount, Integer lastPaymentBatchCount, String locationCode, boolean isMainHub, String hubLocationCode, String b2bLocationCode, DataAccess dbAccess) {
        super(dbAccess);
        // All fields are filled before initializeListener runs, so these sets fire no listener and
        // leave the object state alone.
        this.b2bLocationCode.set(b2bLocationCode);
        this.isMainHub.set(isMainHub);
        this.hubLocationCode.set(hubLocationCode);
        this.locationCode.set(locationCode);
        this.lastTransferCount.set(lastTransferCount);
        this.lastPaymentBatchCount.set(lastPaymentBatchCount);
        // Assigned here because the field initializer above ran with getDbAccess(); dbAccess is
        // also passed to super.
        dataAccess = dbAccess;
        this.costCenter.set(costCenter);
        this.storeCode.set(storeCode);
        this.balanceBf.set(balanceBf);
        this.name.set(name);
        this.storeName.set(storeName);
        this.logo.set(logo);
        this.address.set(address);
        // The enum is kept as text, and the listener later parses it back with SalesMode.valueOf.
        this.salesMode.set(salesMode.toString());
        this.numberOfReceipt.set(numberOfReceipt);
        this.lastTransactionCount.set(lastTransactionCount);
        this.lastInvoiceNumber.set(lastInvoiceNumber);
        this.lastPurchaseCode.set(lastPurchaseCode);
        this.lastIncomeExpenseCount.set(lastIncomeExpenseCount);
        this.allowDirectPurchase.set(allowDirectPurchase);
        this.directPurchaseDuration.set(directPurchaseDuration);
        // The java.sql.Date becomes a LocalDate, the type the property holds; insert and update
        // turn it back with Date.valueOf.
        this.currentDay.set(currentDay.toLocalDate());
        this.isCloseOfBusiness.set(isCloseOfBusiness);
        this.downloadUrl.set(downloadUrl);
        // The order matters. Listeners are added only after all the sets above, and the snapshot
        // is taken last, so it holds every loaded value. Taking it also sets isCloned, which stops
        // later setters from replacing it.
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
        vClone = clone();
    }

    /**
     * Shorter variant. locationCode, downloadUrl, lastTransferCount, lastPaymentBatchCount,
     * lastPurchaseCode, allowDirectPurchase and directPurchaseDuration keep their initial values,
     * and insert would write those. For example, lastPaymentBatchCount stays 1 and
     * allowDirectPurchase stays false.
     */
    public Company(String costCenter, String storeCode, String storeName, String name,
            byte[] logo, String address, SalesMode salesMode, int numberOfReceipt, int lastTransactionCount, int lastInvoiceNumber, int lastIncomeExpenseCount, Date currentDay, double balanceBf, boolean isCloseOfBusiness, boolean isMainHub, String hubLocationCode, String b2bLocationCode, DataAccess dbAccess) {
        super(dbAccess);
        this.b2bLocationCode.set(b2bLocationCode);
        this.hubLocationCode.set(hubLocationCode);
        this.isMainHub.set(isMainHub);
        dataAccess = dbAccess;
        this.costCenter.set(costCenter);
        this.storeCode.set(storeCode);
        this.balanceBf.set(balanceBf);
        this.name.set(name);
        this.storeName.set(storeName);
        this.logo.set(logo);
        this.address.set(address);
        this.salesMode.set(salesMode.toString());
        this.numberOfReceipt.set(numberOfReceipt);
        this.lastTransactionCount.set(lastTransactionCount);
        this.lastInvoiceNumber.set(lastInvoiceNumber);
        this.lastIncomeExpenseCount.set(lastIncomeExpenseCount);
        this.currentDay.set(currentDay.toLocalDate());
        this.isCloseOfBusiness.set(isCloseOfBusiness);
        // Same closing sequence as the full constructor: state, cloning flag, listeners, then the
        // snapshot.
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
        vClone = clone();
    }

    /**
     * Registers no listeners and takes no snapshot, and dataAccess keeps the value from the field
     * initializer. vClone stays null until a setter takes a snapshot, and rollBack and update both
     * need it.
     */
    public Company(DataAccess dbAccess) {
        super(dbAccess);
    }

    /**
     * Persisted as downloadUrl by insert and update, and copied by clone and rollBack.
     */
    private StringProperty downloadUrl = new SimpleStringProperty();

    public StringProperty downloadUrlProperty() {
        return downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl.get();
    }

    /**
     * Every property setter here follows this pattern. When isCloned is false and mustClone is on,
     * the object is copied to vClone before the value changes, so the snapshot holds the old
     * value. changeObjectState then marks the object changed. After the first snapshot isCloned is
     * true, and later calls keep that snapshot.
     */
    public void setDownloadUrl(String downloadUrl) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.changeObjectState();
        this.downloadUrl.set(downloadUrl);
    }

    /**
     * Persisted as locationCode. It has a listener, so a direct property change also goes through
     * setLocationCode.
     */
    private StringProperty locationCode = new SimpleStringProperty();

    public StringProperty locationCodeProperty() {
        return locationCode;
    }

    public String getLocationCode() {
        return locationCode.get();
    }

    /**
     * Takes the snapshot and marks the state as in setDownloadUrl, then stores the new code.
     */
    public void setLocationCode(String locationCode) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.changeObjectState();
        this.locationCode.set(locationCode);
    }

    /**
     * allowDirectPurchase
     */
    private BooleanProperty allowDirectPurchase = new SimpleBooleanProperty();

    public boolean getAllowDirectPurchase() {
        return allowDirectPurchase.get();
    }

    /**
     * insert and update send this to the database with JDBCType.CHAR. The listener calls this
     * method with the Boolean it receives, unboxed to boolean.
     */
    public void setAllowDirectPurchase(boolean allowDirectPurchase) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.allowDirectPurchase.set(allowDirectPurchase);
        this.changeObjectState();
    }

    public BooleanProperty allowDirectPurchaseProperty() {
        return allowDirectPurchase;
    }

    /**
     * Persisted as b2bLocationCode. Unlike most string fields here it starts non-null, so clone
     * and insert only see null if a caller sets one.
     */
    private StringProperty b2bLocationCode = new SimpleStringProperty("");

    public StringProperty b2bLocationCodeProperty() {
        return b2bLocationCode;
    }

    public String getB2bLocationCode() {
        return b2bLocationCode.get();
    }

    /**
     * Setting the property fires its listener, which calls this setter again with the same value.
     * That second set fires no event, so the recursion ends after one extra changeObjectState
     * call.
     */
    public void setB2bLocationCode(String b2bLocationCode) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.b2bLocationCode.set(b2bLocationCode);
        this.changeObjectState();
    }

    ////////////////////// Hub ////////////////////////
    private BooleanProperty isMainHub = new SimpleBooleanProperty(false);

    public BooleanProperty isMainHubProperty() {
        return isMainHub;
    }

    public boolean getIsMainHub() {
        return isMainHub.get();
    }

    /**
     * Written with JDBCType.CHAR as isMainHub. A listener routes direct changes of
     * isMainHubProperty here.
     */
    public void setIsMainHub(boolean isMainHub) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.isMainHub.set(isMainHub);
        this.changeObjectState();
    }

    /**
     * Closed-for-the-day flag. No listener watches it, so a change made through
     * isCloseOfBusinessProperty skips the snapshot and state steps of setCloseOfBusiness.
     */
    private BooleanProperty isCloseOfBusiness = new SimpleBooleanProperty();

    /**
     * Reads only this object's flag; businessClose instead reads the flag of the first row stored
     * in the database.
     */
    public boolean getCloseOfBusiness() {
        return isCloseOfBusiness.get();
    }

    /**
     * updateBusinessClose calls this on the freshly loaded row, together with setCurrentDay,
     * before the list is saved.
     */
    public void setCloseOfBusiness(boolean isCloseOfBusiness) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.isCloseOfBusiness.set(isCloseOfBusiness);
        this.changeObjectState();
    }

    public BooleanProperty isCloseOfBusinessProperty() {
        return isCloseOfBusiness;
    }

    /**
     * directPurchaseDuration
     */
    private IntegerProperty directPurchaseDuration = new SimpleIntegerProperty();

    public int getDirectPurchaseDuration() {
        return directPurchaseDuration.get();
    }

    /**
     * Any int is accepted. The snapshot and state steps run before the value is stored.
     */
    public void setDirectPurchaseDuration(int directPurchaseDuration) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.changeObjectState();
        this.directPurchaseDuration.set(directPurchaseDuration);
    }

    /**
     * Balance Brought Forward
     */
    private DoubleProperty balanceBf = new SimpleDoubleProperty();

    /**
     * No listener watches balanceBf, so an edit through this property object bypasses setBalanceBf
     * and leaves the object state untouched.
     */
    public DoubleProperty balanceBfProperty() {
        return balanceBf;
    }

    public double getBalanceBf() {
        return balanceBf.get();
    }
    ////////Current Date//////////////////
    /**
     * Current Date
     */
    private ObjectProperty<LocalDate> currentDay = new SimpleObjectProperty(LocalDate.now());
    private Date CurrentDay;

    /**
     * The business day the store is working in. It starts as the date the object was built and is
     * replaced by the constructors, setCurrentDay and rollBack.
     */
    public LocalDate getCurrentDay() {
        return currentDay.get();
    }

    /**
     * A change through this property triggers the listener, which calls setCurrentDay with the new
     * date.
     */
    public ObjectProperty<LocalDate> currentDayProperty() {
        return currentDay;
    }

    /**
     * insert and update write this as JDBCType.DOUBLE.
     */
    public void setBalanceBf(double balanceBf) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.balanceBf.set(balanceBf);
        this.changeObjectState();
    }

    /**
     * Ignores this object's own flag. It loads all COMPANY rows and returns the closed flag of the
     * first one in the list, so the table must hold at least one row.
     */
    public boolean businessClose() {
        CompanyDataList companyDataList = new CompanyDataList(dataAccess);
        companyDataList.selectAll("Select * From Company ", dataAccess.getEmptyParameterValues());
        if (companyDataList.getOriginalList().get(0).isCloseOfBusiness.get() == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reopens the business day when the first stored row is closed and its current day is earlier
     * than today. Depending on today's weekday and the stored day's day of month, it sets that
     * row's current day to today, clears the closed flag and saves. Failures inside the weekday
     * switch, including DateOutOfSyncException, are logged rather than thrown.
     */
    public void updateBusinessClose() {
        CompanyDataList companyDataList = new CompanyDataList(dataAccess);
        companyDataList.selectAll("Select * From Company ", dataAccess.getEmptyParameterValues());
        // Nothing happens while the first row is still open.
        if (companyDataList.getOriginalList().get(0).isCloseOfBusiness.get() == true) {
            Calendar calEarliest = Calendar.getInstance();
            calEarliest.setTime(Date.valueOf(companyDataList.getOriginalList().get(0).currentDay.get()));
            Calendar calLatest = Calendar.getInstance();
            calLatest.setTime(Date.valueOf(LocalDate.now()));
            // Both sides are midnight dates built by Date.valueOf, so b is -1 only when the stored
            // day is before today. A stored day of today or later leaves the row untouched.
            int b = calEarliest.getTime().compareTo(Date.valueOf(LocalDate.now()));
            if (b == -1) {
                try {
                    // Date.getDay gives today's weekday, 0 for Sunday through 6 for Saturday. Each
                    // case then tests getDayOfMonth of the stored day, a value from 1 to 31.
                    switch (Date.valueOf(LocalDate.now()).getDay()) {
                        case 0:
                            // On Sunday the row reopens when the stored day is the 5th or later of
                            // its month. For example, a stored 7th moves to today, while a stored
                            // 3rd leaves the row closed.
                            if ((companyDataList.getOriginalList().get(0).currentDay.get().getDayOfMonth()) >= 5) {
                                // The current day and the closed flag are both set on the row
                                // just loaded, and only that list is saved.
                                companyDataList.getOriginalList().get(0).setCurrentDay(LocalDate.now());
                                companyDataList.getOriginalList().get(0).setCloseOfBusiness(false);
                                companyDataList.update();

                            }
                            break;
                        case 1:
                            // On Monday the empty branch keeps the row closed for a stored 1st to
                            // 4th. getDayOfMonth is never 0, so the else branch runs from the 5th
                            // onward and reopens the row.
                            if ((companyDataList.getOriginalList().get(0).currentDay.get().getDayOfMonth()) < 5
                                    && (companyDataList.getOriginalList().get(0).currentDay.get().getDayOfMonth()) != 0) {

                            } else {
                                companyDataList.getOriginalList().get(0).setCurrentDay(LocalDate.now());
                                companyDataList.getOriginalList().get(0).setCloseOfBusiness(false);
                                companyDataList.update();
                            }
                            break;
                        case 2:
                            // Tuesday reopens only for a stored 1st, and Wednesday to Saturday
                            // below need the 2nd, 3rd, 4th and 5th in turn. For example, with
                            // today Thursday and a stored 3rd, the row gets today's date, is
                            // opened and is saved.
                            if (companyDataList.getOriginalList().get(0).currentDay.get().getDayOfMonth() == 1) {
                                companyDataList.getOriginalList().get(0).setCurrentDay(LocalDate.now());
                                companyDataList.getOriginalList().get(0).setCloseOfBusiness(false);
                                companyDataList.update();

                            }

                            break;
                        case 3:
                            if (companyDataList.getOriginalList().get(0).currentDay.get().getDayOfMonth() == 2) {
                                companyDataList.getOriginalList().get(0).setCurrentDay(LocalDate.now());
                                companyDataList.getOriginalList().get(0).setCloseOfBusiness(false);
                                companyDataList.update();

                            }

                            break;
                        case 4:
                            if (companyDataList.getOriginalList().get(0).currentDay.get().getDayOfMonth() == 3) {
                                companyDataList.getOriginalList().get(0).setCurrentDay(LocalDate.now());
                                companyDataList.getOriginalList().get(0).setCloseOfBusiness(false);
                                companyDataList.update();
                            }

                            break;
                        case 5:
                            if (companyDataList.getOriginalList().get(0).currentDay.get().getDayOfMonth() == 4) {
                                companyDataList.getOriginalList().get(0).setCurrentDay(LocalDate.now());
                                companyDataList.getOriginalList().get(0).setCloseOfBusiness(false);
                                companyDataList.update();
                            }

                            break;
                        case 6:
                            if (companyDataList.getOriginalList().get(0).currentDay.get().getDayOfMonth() == 5) {
                                companyDataList.getOriginalList().get(0).setCurrentDay(LocalDate.now());
                                companyDataList.getOriginalList().get(0).setCloseOfBusiness(false);
                                companyDataList.update();
                            }

                            break;
                        // getDay never returns a value outside 0 to 6, so this branch is not
                        // reached. Its exception would be caught and logged below.
                        default:
                            throw new DateOutOfSyncException();
                    }
                } catch (Exception ex) {
                    // Failures from update() are logged at SEVERE and not passed on, so the method
                    // returns normally.
                    Logger.getLogger(Company.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }
    }

    /**
     * Takes the snapshot and marks the state before storing the date. synchronizeCurrentDay and
     * updateBusinessClose call it with today's date before saving.
     */
    public void setCurrentDay(LocalDate date) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.changeObjectState();
        this.currentDay.set(date);
    }

    /**
     * hubLocationCode
     */
    private StringProperty hubLocationCode = new SimpleStringProperty();

    public String getHubLocationCode() {
        return hubLocationCode.get();
    }

    public StringProperty hubLocationCodeProperty() {
        return hubLocationCode;
    }

    // Setter
    public void setHubLocationCode(String hubLocationCode) {
        // Same snapshot step as the other setters. The listener on hubLocationCode routes direct
        // edits here.
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.hubLocationCode.set(hubLocationCode);
        this.changeObjectState();
    }

    /**
     * The company's key. update matches WHERE name against the snapshot's name, delete matches it
     * against this current value, and User rows refer to the company through it.
     */
    private StringProperty name = new SimpleStringProperty();

    /**
     * Name *
     */
    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    /**
     * update saves a rename and then moves every User row holding the old name to the new one.
     */
    public void setName(String name) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.name.set(name);
        this.changeObjectState();
    }

    /**
     * Held only in memory. insert, update, clone and rollBack leave it out, and it has no
     * listener.
     */
    private StringProperty endPointOMS = new SimpleStringProperty();

    public StringProperty endPointOMSProperty() {
        return endPointOMS;
    }

    public String getEndPointOMS() {
        return endPointOMS.get();
    }

    public void setEndPointOMS(String endPointOMS) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.changeObjectState();
        this.endPointOMS.set(endPointOMS);
    }
    /**
     * Starts with a fixed default endpoint. Like endPointOMS, it is not persisted, cloned or
     * rolled back, so rollBack keeps whatever value was last set.
     */
    private StringProperty endPoint = new SimpleStringProperty("http://203.0.113.10:90/api");

    public StringProperty endPointProperty() {
        return endPoint;
    }

    public String getEndPoint() {
        return endPoint.get();
    }

    public void setEndPoint(String endPoint) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.changeObjectState();
        this.endPoint.set(endPoint);
    }

    /**
     * Cost Center *
     */
    private StringProperty costCenter = new SimpleStringProperty("RST013");

    public String getCostCenter() {
        return costCenter.get();
    }

    public StringProperty costCenterProperty() {
        return costCenter;
    }

    /**
     * Starts with a fixed default code that both full constructors overwrite. It is the first
     * column written by insert and update.
     */
    public void setCostCenter(String costCenter) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.costCenter.set(costCenter);
        this.changeObjectState();
    }

    private StringProperty storeName = new SimpleStringProperty();

    /**
     * Store Name *
     */
    public String getStoreName() {
        return storeName.get();
    }

    public StringProperty storeNameProperty() {
        return storeName;
    }

    /**
     * storeName is one of the columns getSearchable offers for searching.
     */
    public void setStoreName(String storeName) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.storeName.set(storeName);
        this.changeObjectState();
    }

    private StringProperty storeCode = new SimpleStringProperty();

    /**
     * Store Code *
     */
    public String getStoreCode() {
        return storeCode.get();
    }

    public StringProperty storeCodeProperty() {
        return storeCode;
    }

    /**
     * storeCode is persisted but is not among the searchable columns.
     */
    public void setStoreCode(String storeCode) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.storeCode.set(storeCode);
        this.changeObjectState();
    }

    /**
     * Logo *
     */
    private ObjectProperty<byte[]> logo = new SimpleObjectProperty<>();

    public ObjectProperty<byte[]> logoProperty() {
        return logo;
    }

    public byte[] getLogo() {
        return logo.get();
    }

    /**
     * The array is stored by reference, so later in-place edits of the caller's array also change
     * what insert and update write.
     */
    public void setLogo(byte[] logo) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.logo.set(logo);
        this.changeObjectState();
    }

    private StringProperty address = new SimpleStringProperty();

    /**
     * Address of Shop *
     */
    public String getAddress() {
        return address.get();
    }

    /**
     * address is persisted and searchable, and the listener sends direct edits here.
     */
    public void setAddress(String address) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.address.set(address);
        this.changeObjectState();
    }

    public StringProperty addressProperty() {
        return address;
    }

    ///////////////Mode/////////////////////////////
    public StringProperty salesModeProperty() {
        // Text property holding the enum's string form, saved in the modeType column.
        return salesMode;
    }
    /**
     * Starts as the name of the Bargain constant until a constructor or setter stores another
     * value.
     */
    private StringProperty salesMode = new SimpleStringProperty(SalesMode.Bargain.name());

    public String getSalesMode() {
        return salesMode.get();
    }

    /**
     * Stores salesMode.toString(), and the listener reads the text back with SalesMode.valueOf,
     * which expects an exact constant name. A null argument throws NullPointerException here.
     */
    public void setSalesMode(SalesMode salesMode) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.salesMode.set(salesMode.toString());
        this.changeObjectState();
    }

    ////////Last AutoGenerate Digit for Payment Batch //////////////////
    /**
     * Auto Generate *
     */
    private IntegerProperty lastPaymentBatchCount = new SimpleIntegerProperty(1);

    public int getLastPaymentBatchCount() {
        return lastPaymentBatchCount.get();
    }

    /**
     * Starts at 1, as numberOfReceipt does, while the other counters start at 0. No listener
     * watches it, so only this setter marks the change.
     */
    public void setLastPaymentBatchCount(int lastPaymentBatchCount) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.lastPaymentBatchCount.set(lastPaymentBatchCount);
        this.changeObjectState();
    }

    public IntegerProperty lastPaymentBatchCountProperty() {
        return lastPaymentBatchCount;
    }

    /**
     * Number of Receipt *
     */
    private IntegerProperty numberOfReceipt = new SimpleIntegerProperty(1);

    /**
     * Defaults to 1 until a constructor sets it. Its listener sends direct edits through
     * setNumberOfReceipt.
     */
    public int getNumberOfReceipt() {
        return numberOfReceipt.get();
    }

    public void setNumberOfReceipt(int numberOfReceipt) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.numberOfReceipt.set(numberOfReceipt);
        this.changeObjectState();
    }

    public IntegerProperty numberOfReceiptProperty() {
        return numberOfReceipt;
    }

    /**
     * directPurchaseDuration
     */
    public IntegerProperty directPurchaseDurationProperty() {
        return directPurchaseDuration;
    }

    ////////// InvoiceNumber //////////////////////////////
    /**
     * InvoiceNumber *
     */
    private String invoiceNumber;

    /**
     * invoiceNumber is a plain String, not a property. It has no listener, insert and update do
     * not persist it, and clone and rollBack do not copy it.
     */
    public String getInvoiceNo() {
        return invoiceNumber;
    }

    /**
     * Still takes the snapshot and marks the object changed, although this class never writes the
     * value to the database.
     */
    public void setInvoiceNo(String invoiceNumber) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.invoiceNumber = invoiceNumber;
        this.changeObjectState();
    }

    //////////////////////// Auto Generate Number//////////////////////////////
    private IntegerProperty lastTransactionCount = new SimpleIntegerProperty();

    public int getLastTransactionCount() {
        return lastTransactionCount.get();
    }

    /**
     * Persisted in lastTransactionCount. insert and update label the parameter lastTransaction,
     * but it sits at that column's position.
     */
    public void setLastTransactionCount(int lastTransactionCount) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.lastTransactionCount.set(lastTransactionCount);
        this.changeObjectState();
    }

    public IntegerProperty lastTransactionCountProperty() {
        return lastTransactionCount;
    }

    /**
     * Last Invoice Number *
     */
    private IntegerProperty lastInvoiceNumber = new SimpleIntegerProperty();

    public int getLastInvoiceNumber() {
        return lastInvoiceNumber.get();
    }

    public void setLastInvoiceNumber(int lastInvoiceNumber) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.lastInvoiceNumber.set(lastInvoiceNumber);
        this.changeObjectState();
    }

    public IntegerProperty lastInvoiceNumberProperty() {
        return lastInvoiceNumber;
    }
    ///////////////LastTransferCount///////////////////////////

    private IntegerProperty lastTransferCount = new SimpleIntegerProperty();

    public int getLastTransferCount() {
        return lastTransferCount.get();
    }

    /**
     * No listener watches lastTransferCount, so edits through lastTransferCountProperty skip this
     * setter's snapshot and state steps.
     */
    public void setLastTransferCount(int lastTransferCount) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.lastTransferCount.set(lastTransferCount);
        this.changeObjectState();
    }

    public IntegerProperty lastTransferCountProperty() {
        return lastTransferCount;
    }
    /**
     * Last Purchase Code *
     */
    private IntegerProperty lastPurchaseCode = new SimpleIntegerProperty();

    public int getLastPurchaseCode() {
        return lastPurchaseCode.get();
    }

    /**
     * Persisted as lastPurchaseCode. Only the first full constructor sets it; the shorter one
     * leaves it at 0.
     */
    public void setLastPurchaseCode(int lastPurchaseCode) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.lastPurchaseCode.set(lastPurchaseCode);
        this.changeObjectState();
    }

    public IntegerProperty lastPurchaseCodeProperty() {
        return lastPurchaseCode;
    }
    //////////////Last Income Count Expense/////////////////////// 
    /**
     * Last Income Expense Count *
     */
    private IntegerProperty lastIncomeExpenseCount = new SimpleIntegerProperty();

    public int getLastIncomeExpenseCount() {
        return lastIncomeExpenseCount.get();
    }

    /**
     * Persisted as lastIncomeExpenseCount, and both full constructors set it.
     */
    public void setLastIncomeExpenseCount(int lastIncomeExpenseCount) {
        if (!this.isCloned && this.isMustClone()) {
            this.vClone = this.clone();
        }
        this.lastIncomeExpenseCount.set(lastIncomeExpenseCount);
        this.changeObjectState();
    }

    public IntegerProperty lastIncomeExpenseCountProperty() {
        return lastIncomeExpenseCount;
    }

    /**
     * Counts whole days by stepping a copy of earliestDate forward one day at a time until it is
     * no longer before latestDate. Working on the copy keeps the caller's Calendar unchanged. The
     * result is never negative: an earliestDate at or after latestDate gives 0. For example,
     * midnight Monday to midnight Thursday loops three times and returns 3. The loop runs once per
     * day, so its cost grows with the gap.
     */
    public static long daysBetween(Calendar earliestDate, Calendar latestDate) {
        long daysBetween = 0;
        Calendar cloneEarliestDate = (Calendar) earliestDate.clone();
        while (cloneEarliestDate.before(latestDate)) {
            cloneEarliestDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;

    }

    /**
     * Moves the current day to today when the gap and weekday rules below allow it, and throws
     * DateOutOfSyncException otherwise. A failure of any other kind, including a failed save, is
     * rethrown as an IllegalStateException.
     */
    public void synchronizeCurrentDay() throws DateOutOfSyncException {
        try {

            // Both calendars are set from Date.valueOf, which gives midnight of each date, so
            // daysBetween returns the plain gap in calendar days.
            Calendar calEarliest = Calendar.getInstance();
            calEarliest.setTime(Date.valueOf(currentDay.get()));
            Calendar calLatest = Calendar.getInstance();
            calLatest.setTime(Date.valueOf(LocalDate.now()));
            // LocalDate.compareTo returns the year, month or day difference, so only its sign is
            // kept and b is -1, 0 or 1.
            int b = Integer.signum(currentDay.get().compareTo(LocalDate.now()));

            // Any day other than today enters here. A current day after today gives a daysBetween
            // result of 0, so it also passes the gap check and reaches the weekday switch.
            if (b == -1 || b == 1) {
                long days = daysBetween(calEarliest, calLatest);
                // Because daysBetween is never negative, only a gap of more than 3 days throws
                // here. For example, a current day of the 1st with today the 6th gives 5.
                if (days <= -1 || days > 3) {
                    throw new DateOutOfSyncException();
                } else {
                    // The object itself is placed in a fresh list, so the list's update() call
                    // applies to it after setCurrentDay.
                    CompanyDataList companyDataList = new CompanyDataList(dataAccess);
                    companyDataList.getOriginalList().add(this);
                    // Today's weekday from Date.getDay, 0 for Sunday to 6 for Saturday, picks the
                    // rule, and each rule checks the current day's day of month. When the rule
                    // passes, the current day becomes today and is saved; otherwise
                    // DateOutOfSyncException is thrown.
                    switch (Date.valueOf(LocalDate.now()).getDay()) {
                        case 0:
                            // Sunday accepts a current day on the 5th or later of its month.
                            if ((currentDay.get().getDayOfMonth()) >= 5) {
                                // The date changes in memory before the save. If update() then
                                // throws, the object keeps today's date and the exception leaves
                                // as IllegalStateException.
                                setCurrentDay(LocalDate.now());
                                companyDataList.update();
                            } else {
                                throw new DateOutOfSyncException();
                            }
                            break;
                        case 1:
                            // Monday rejects a current day on the 1st to 4th. getDayOfMonth is
                            // never 0, so the 5th onward is accepted.
                            if (currentDay.get().getDayOfMonth() < 5 && currentDay.get().getDayOfMonth() != 0) {
                                throw new DateOutOfSyncException();
                            } else {
                                setCurrentDay(LocalDate.now());
                                companyDataList.update();
                            }
                            break;
                        case 2:
                            // Tuesday to Saturday each accept one day of month: the 1st, 2nd, 3rd,
                            // 4th and 5th in turn. For example, with a current day of the 1st and
                            // today Tuesday the 2nd, the gap is 1, the rule holds, and the current
                            // day moves to the 2nd and is saved.
                            if (currentDay.get().getDayOfMonth() == 1) {
                                setCurrentDay(LocalDate.now());
                                companyDataList.update();
                            } else {
                                throw new DateOutOfSyncException();
                            }

                            break;
                        case 3:
                            if (currentDay.get().getDayOfMonth() == 2) {
                                setCurrentDay(LocalDate.now());
                                companyDataList.update();
                            } else {
                                throw new DateOutOfSyncException();
                            }

                            break;
                        case 4:
                            if (currentDay.get().getDayOfMonth() == 3) {
                                setCurrentDay(LocalDate.now());
                                companyDataList.update();
                            } else {
                                throw new DateOutOfSyncException();
                            }

                            break;
                        case 5:
                            if (currentDay.get().getDayOfMonth() == 4) {
                                setCurrentDay(LocalDate.now());
                                companyDataList.update();
                            } else {
                                throw new DateOutOfSyncException();
                            }

                            break;
                        case 6:
                            if (currentDay.get().getDayOfMonth() == 5) {
                                setCurrentDay(LocalDate.now());
                                companyDataList.update();
                            } else {
                                throw new DateOutOfSyncException();
                            }

                            break;
                        // Not reached, since getDay stays within 0 to 6.
                        default:
                            throw new DateOutOfSyncException();
                    }
                }
            } else if (b == 0) {
            } else {
                // Integer.signum yields only -1, 0 or 1, so this branch is not reached. A b of 0
                // means the current day is already today, and nothing changes.
                throw new DateOutOfSyncException();
            }

        } catch (Exception e) {
            // a date mismatch is passed on as such; other failures are wrapped and rethrown
            if (e instanceof DateOutOfSyncException) {
                throw new DateOutOfSyncException();
            }
            throw new IllegalStateException(e);
        }
    }

    //////////// Method to Load All Outstanding Items for Direct Purchase
    public ObservableList<StockItem> loadOutstandingItems() throws SQLException {
        // Returns the StockItemList's original list, holding every stock item whose
        // directPurchaseQty is above zero. The query takes no parameters, so an empty parameter
        // set is passed.
        String query = "Select * From StockItem Where directPurchaseQty>0 ";
        StockItemList directPurchaseQtyStockItems = new StockItemList(dataAccess);
        directPurchaseQtyStockItems.selectAll(query, dataAccess.getEmptyParameterValues());
        return directPurchaseQtyStockItems.getOriginalList();
    }

    /**
     * To write into Connect path text File *
     */
    public static void writeToconnectPathFile(String PreLoadstringFile, String stringFile) throws FileNotFoundException, IOException {
        // Only the absolute form of this relative name is used, and it resolves against the
        // working directory.
        File file = new File("ConnectionPath.txt");
        // Removing the file name leaves the working directory with its trailing separator, and the
        // relative path is appended to it. FileOutputStream overwrites an existing file and throws
        // FileNotFoundException when the folder does not exist.
        FileOutputStream fileOut = new FileOutputStream(file.getAbsolutePath().replace("ConnectionPath.txt", "") + "src\\com\\sylator\\santa\\ui\\ConnectionPath.txt");
        // An OutputStreamWriter built without a charset uses the platform default encoding.
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fileOut));
        // Writes the two strings as two lines, with no line break after the second. Closing the
        // BufferedWriter in finally also closes the file stream.
        try {
            bw.write(PreLoadstringFile);
            bw.newLine();
            bw.write(stringFile);
        } finally {
            bw.close();
        }
    }

    @Override
    public Company clone() {
        // Copies every persisted field into a new Company that has no listeners. endPoint,
        // endPointOMS, invoiceNumber and the DataAccess are not copied. Each call sets isCloned,
        // so later setters keep this copy as the snapshot.
        Company company = new Company();
        // mustClone is off while copying and is switched back on at the end whatever it was
        // before, so a caller that had turned it off finds it on again.
        this.setMustClone(false);

        company.b2bLocationCode.set(this.b2bLocationCode.get());
        company.isMainHub.set(this.isMainHub.get());
        company.hubLocationCode.set(this.hubLocationCode.get());

        company.costCenter.set(this.costCenter.get());
        company.storeCode.set(this.storeCode.get());
        company.name.set(this.name.get());
        company.storeName.set(this.storeName.get());
        company.address.set(this.address.get());
        // The logo array is shared by reference, not copied, so changing its bytes in place
        // changes the snapshot too.
        company.logo.set(this.logo.get());

        company.numberOfReceipt.set(this.numberOfReceipt.get());
        company.salesMode.set(this.salesMode.get());
        company.lastIncomeExpenseCount.set(this.lastIncomeExpenseCount.get());

        company.lastInvoiceNumber.set(this.lastInvoiceNumber.get());
        company.lastPurchaseCode.set(this.lastPurchaseCode.get());
        company.lastTransactionCount.set(this.lastTransactionCount.get());
        company.allowDirectPurchase.set(this.allowDirectPurchase.get());

        company.directPurchaseDuration.set(this.directPurchaseDuration.get());
        company.currentDay.set(this.currentDay.get());
        company.balanceBf.set(this.balanceBf.get());
        company.downloadUrl.set(this.downloadUrl.get());
        company.isCloseOfBusiness.set(this.isCloseOfBusiness.get());

        company.lastTransferCount.set(this.lastTransferCount.get());
        company.lastPaymentBatchCount.set(this.lastPaymentBatchCount.get());
        company.locationCode.set(this.locationCode.get());
        this.setMustClone(true);
        this.isCloned = true;
        return company;
    }

    /**
     * Restores the persisted fields from vClone, the reverse of clone(), so vClone must be set.
     * Each restored value that differs from the current one fires that field's listener where one
     * exists, and the listener calls the matching setter and changeObjectState. endPoint,
     * endPointOMS and invoiceNumber keep their current values.
     */
    protected void rollBack() {
        b2bLocationCode.set(vClone.b2bLocationCode.get());
        isMainHub.set(vClone.isMainHub.get());
        hubLocationCode.set(vClone.hubLocationCode.get());

        storeCode.set(vClone.storeCode.get());
        costCenter.set(vClone.costCenter.get());
        name.set(vClone.name.get());
        storeName.set(vClone.storeName.get());
        address.set(vClone.address.get());
        logo.set(vClone.logo.get());

        numberOfReceipt.set(vClone.numberOfReceipt.get());
        salesMode.set(vClone.salesMode.get());
        lastIncomeExpenseCount.set(vClone.lastIncomeExpenseCount.get());
        lastInvoiceNumber.set(vClone.lastInvoiceNumber.get());
        lastPurchaseCode.set(vClone.lastPurchaseCode.get());

        lastTransactionCount.set(vClone.lastTransactionCount.get());
        allowDirectPurchase.set(vClone.allowDirectPurchase.get());
        directPurchaseDuration.set(vClone.directPurchaseDuration.get());
        currentDay.set(vClone.currentDay.get());
        balanceBf.set(vClone.balanceBf.get());

        downloadUrl.set(vClone.downloadUrl.get());
        lastTransferCount.set(vClone.lastTransferCount.get());
        isCloseOfBusiness.set(vClone.isCloseOfBusiness.get());
        lastPaymentBatchCount.set(vClone.lastPaymentBatchCount.get());
        locationCode.set(vClone.locationCode.get());
        // Re-enables cloning. isCloned is not touched here, so insert resets it itself after
        // calling this method.
        this.setMustClone(true);
    }

    /**
     * Replaces only this class's dataAccess field and does not call the base version. Every query
     * here goes through dataAccess, so all of them use db from then on.
     */
    @Override
    public void setDbAccess(DataAccess db) {
        this.dataAccess = db;
    }

    /**
     * Writes all persisted fields as a new COMPANY row. The 24 ParameterValue entries follow the
     * same order as the 24 column names and question marks, so a new column needs a matching entry
     * at the same position. On success the snapshot is refreshed. On failure the fields are
     * restored from the snapshot, isCloned is cleared, and the error is logged and rethrown.
     */
    @Override
    public void insert() throws Exception {
        try {
            String query = "INSERT INTO COMPANY(costCenter,storeCode,storeName,name,address,logo,numberOfReceipt,"
                    + "modeType,lastIncomeExpenseCount,lastInvoiceNumber,lastPurchaseCode,lastTransactionCount,allowDirectPurchase,directPurchaseDuration,"
                    + "currentDay,balanceBf,isCloseOfBusiness,downloadUrl,lastTransferCount,lastPaymentBatchCount,locationCode,isMainHub,hubLocationCode,b2bLocationCode)" + " Values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            ParameterValue[] parameterValues = {
                new ParameterValue("costCenter", JDBCType.VARCHAR, costCenter.get()),
                new ParameterValue("storeCode", JDBCType.VARCHAR, storeCode.get()),
                new ParameterValue("storeName", JDBCType.VARCHAR, storeName.get()),
                new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                new ParameterValue("address", JDBCType.VARCHAR, address.get()),
                new ParameterValue("logo", JDBCType.BINARY, logo.get()),
                new ParameterValue("numberOfReceipt", JDBCType.INTEGER, numberOfReceipt.get()),
                new ParameterValue("modeType", JDBCType.VARCHAR, salesMode.get()),
                new ParameterValue("lastIncomeExpenseCount", JDBCType.INTEGER, lastIncomeExpenseCount.get()),
                new ParameterValue("lastInvoiceNumber", JDBCType.INTEGER, lastInvoiceNumber.get()),
                new ParameterValue("lastPurchaseCode", JDBCType.INTEGER, lastPurchaseCode.get()),
                new ParameterValue("lastTransaction", JDBCType.INTEGER, lastTransactionCount.get()),
                new ParameterValue("allowDirectPurchase", JDBCType.CHAR, allowDirectPurchase.get()),
                new ParameterValue("directPurchaseDuration", JDBCType.INTEGER, directPurchaseDuration.get()),
                new ParameterValue("currentDay", JDBCType.DATE, Date.valueOf(currentDay.get())),
                new ParameterValue("balanceBf", JDBCType.DOUBLE, balanceBf.get()),
                new ParameterValue("isCloseOfBusiness", JDBCType.CHAR, isCloseOfBusiness.get()),
                new ParameterValue("downloadUrl", JDBCType.VARCHAR, downloadUrl.get()),
                new ParameterValue("lastTransferCount", JDBCType.INTEGER, lastTransferCount.get()),
                new ParameterValue("lastPaymentBatchCount", JDBCType.INTEGER, lastPaymentBatchCount.get()),
                new ParameterValue("locationCode", JDBCType.VARCHAR, locationCode.get()),
                new ParameterValue("isMainHub", JDBCType.CHAR, isMainHub.get()),
                new ParameterValue("hubLocationCode", JDBCType.VARCHAR, hubLocationCode.get()),
                new ParameterValue("b2bLocationCode", JDBCType.VARCHAR, b2bLocationCode.get())};
            dataAccess.performDbOperation(query, parameterValues);
            // The snapshot now matches what was written, so a later rollBack returns to the
            // inserted values.
            this.vClone = this.clone();
        } catch (Exception e) {
            // Undoes setter changes made since the last snapshot. isCloned is then cleared, so the
            // next setter call takes a fresh snapshot.
            this.rollBack();
            this.isCloned = false;
            try {
                // The error is rethrown, logged just below and then passed on to the caller.
                throw e;
            } catch (Exception ex) {
                Logger.getLogger(Company.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }
        }
    }

    /**
     * Rewrites every persisted column of the row whose name equals the snapshot's name, so the row
     * is still found after setName changed the name in memory. The 25th parameter carries that old
     * name for the WHERE clause. Concurrency failures become ConsequentialConcurrencyException
     * with the same message and no cause. Other failures pass unchanged, and unlike insert,
     * nothing is rolled back.
     */
    @Override
    public void update() throws ConsequentialConcurrencyException, Exception {
        try {
            String query = "UPDATE COMPANY SET costCenter=?, storeCode=?, storeName=?, name=?,address=?,logo=?,"
                    + "numberOfReceipt=?,modeType=?,lastIncomeExpenseCount=?,lastInvoiceNumber=?,lastPurchaseCode=?,lastTransactionCount=?,allowDirectPurchase=?,directPurchaseDuration=?,"
                    + "currentDay=?,balanceBf=?,isCloseOfBusiness=?,downloadUrl=?,lastTransferCount=?,lastPaymentBatchCount=?, "
                    + "locationCode=?,isMainHub=?,hubLocationCode=?, b2bLocationCode=? WHERE name=?";
            ParameterValue[] parameterValues = {
                new ParameterValue("costCenter", JDBCType.VARCHAR, costCenter.get()),
                new ParameterValue("storeCode", JDBCType.VARCHAR, storeCode.get()),
                new ParameterValue("storeName", JDBCType.VARCHAR, storeName.get()),
                new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                new ParameterValue("address", JDBCType.VARCHAR, address.get()),
                new ParameterValue("logo", JDBCType.BINARY, logo.get()),
                new ParameterValue("numberOfReceipt", JDBCType.INTEGER, numberOfReceipt.get()),
                new ParameterValue("salesMode", JDBCType.VARCHAR, salesMode.get()),
                new ParameterValue("lastIncomeExpenseCount", JDBCType.INTEGER, lastIncomeExpenseCount.get()),
                new ParameterValue("lastInvoiceNumber", JDBCType.INTEGER, lastInvoiceNumber.get()),
                new ParameterValue("lastPurchaseCode", JDBCType.INTEGER, lastPurchaseCode.get()),
                new ParameterValue("lastTransaction", JDBCType.INTEGER, lastTransactionCount.get()),
                new ParameterValue("allowDirectPurchase", JDBCType.CHAR, allowDirectPurchase.get()),
                new ParameterValue("directPurchaseDuration", JDBCType.INTEGER, directPurchaseDuration.get()),
                new ParameterValue("currentDay", JDBCType.DATE, Date.valueOf(currentDay.get())),
                new ParameterValue("balanceBf", JDBCType.DOUBLE, balanceBf.get()),
                new ParameterValue("isCloseOfBusiness", JDBCType.CHAR, isCloseOfBusiness.get()),
                new ParameterValue("downloadUrl", JDBCType.VARCHAR, downloadUrl.get()),
                new ParameterValue("lastTransferCount", JDBCType.INTEGER, lastTransferCount.get()),
                new ParameterValue("lastPaymentBatchCount", JDBCType.INTEGER, lastPaymentBatchCount.get()),
                new ParameterValue("locationCode", JDBCType.VARCHAR, locationCode.get()),
                new ParameterValue("isMainHub", JDBCType.CHAR, isMainHub.get()),
                new ParameterValue("hubLocationCode", JDBCType.VARCHAR, hubLocationCode.get()),
                new ParameterValue("b2bLocationCode", JDBCType.VARCHAR, b2bLocationCode.get()),
                new ParameterValue("vCloneName", JDBCType.VARCHAR, vClone.name.get())

            };
            // The company row is written first. The rename check after it calls equals on
            // name.get(), so a null name ends in NullPointerException after the row is saved.
            dataAccess.performDbOperation(query, parameterValues, true);
            // Users find their company by name, so a rename is carried to them.
            if (!name.get().equals(vClone.name.get())) {
                dataAccess.performDbOperation("UPDATE \"User\" SET companyName=? WHERE companyName=?", new ParameterValue[]{
                    new ParameterValue("companyName", JDBCType.VARCHAR, name.get()), new ParameterValue("vCloneName", JDBCType.VARCHAR, vClone.name.get())});
            }
            // The snapshot is refreshed only after both statements succeed, so a retry after a
            // failure still targets the old name.
            this.vClone = this.clone();
        } catch (Exception e) {
            // The message is carried over, but the original exception is not attached as the
            // cause.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            } else {
                throw e;
            }

        }
    }

    /**
     * Matches on the current name, including an unsaved edit, unlike update, which uses the
     * snapshot's name. Failures are logged and rethrown.
     */
    @Override
    public void delete() throws Exception {
        try {
            String query = "DELETE FROM COMPANY WHERE name=?";
            // Binds the one name parameter. No other column narrows the match, so every row with
            // this name is removed.
            ParameterValue[] parameterValues = {new ParameterValue("name", JDBCType.VARCHAR, name.get())};
            dataAccess.performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Company.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }

    }

    @Override
    public Searchable getSearchable() {
        // Tells the search support which table and columns to search; modeType is the column that
        // holds salesMode.
        Searchable searchable = new Searchable();
        searchable.setTableName("Company");
        String[] parameters = {"name", "storeName", "address", "modeType"};
        searchable.setParameters(parameters);
        return searchable;
    }

    @Override
    public void beforeInsert() {

    }

    @Override
    public void afterInsert() {
        // After a successful insert the object is marked Unchanged again, clearing the changed
        // state the setters set.
        setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate() {

    }

    @Override
    public void afterUpdate() {
        // Likewise marks the object Unchanged after a successful update.
        setState(ObjectState.Unchanged);
    }

    /**
     * Each listener forwards the new value to the matching setter, so edits made through a
     * property object also take the snapshot and mark the object changed. The setter sets the same
     * value again, which fires no further event. balanceBf, isCloseOfBusiness, lastTransferCount,
     * lastPaymentBatchCount, endPoint and endPointOMS get no listener. Calling this twice would
     * register every listener twice.
     */
    @Override
    public void initializeListener() {

        name.addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setName(newValue);
            }

        });

        logo.addListener(new ChangeListener<byte[]>() {

            @Override
            public void changed(ObservableValue<? extends byte[]> ov, byte[] t, byte[] t1) {
                // isConstructor is inherited. While it is set, logo changes skip setLogo and leave
                // the object state alone.
                if (!isConstructor) {
                    setLogo(t1);
                }
            }
        });

        address.addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setAddress(newValue);
            }

        });

        salesMode.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, String t, String t1) {

                // Inside the listener, valueOf throws IllegalArgumentException for text that is
                // not a constant name and NullPointerException for null.
                setSalesMode(SalesMode.valueOf(t1));
            }
        });

        numberOfReceipt.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
                // Number values arrive boxed, and intValue converts them for the int setter.
                setNumberOfReceipt(t1.intValue());
            }
        });

        lastTransactionCount.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
                setLastTransactionCount(t1.intValue());
            }
        });

        lastInvoiceNumber.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
                setLastInvoiceNumber(t1.intValue());
            }
        });

        lastPurchaseCode.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
                setLastPurchaseCode(t1.intValue());
            }
        });
        lastIncomeExpenseCount.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
                setLastIncomeExpenseCount(t1.intValue());
            }
        });

        allowDirectPurchase.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
                // t1 is unboxed to boolean for the setter.
                setAllowDirectPurchase(t1);
            }
        });

        isMainHub.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
                setIsMainHub(t1);
            }
        });

        directPurchaseDuration.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
                setDirectPurchaseDuration(t1.intValue());
            }
        });

        currentDay.addListener(new ChangeListener<LocalDate>() {
            @Override
            public void changed(ObservableValue<? extends LocalDate> ov, LocalDate t, LocalDate t1) {
                // Fires when a caller changes the day through the property. setCurrentDay then
                // stores the same date again, which fires no further event.
                setCurrentDay(t1);
            }
        });
        storeName.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                setStoreName(t1);
            }
        });
        storeCode.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                setStoreCode(t1);
            }
        });
        costCenter.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                setCostCenter(t1);
            }
        });
        downloadUrl.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                setDownloadUrl(t1);
            }
        });

        locationCode.addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setLocationCode(newValue);
            }

        });

        hubLocationCode.addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setHubLocationCode(newValue);
            }

        });

        b2bLocationCode.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Routes direct edits of b2bLocationCodeProperty through the setter, like the
                // other string fields.
                setB2bLocationCode(newValue);
            }
        });

    }

}
