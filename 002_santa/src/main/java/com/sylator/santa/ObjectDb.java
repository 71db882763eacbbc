/*
 * Keeps a set of dates, flags and a list of strings in one Serializable object and stores it as a
 * whole in a file named by FILENAME, opened relative to the working directory. saveLocalDb writes
 * this instance with Java serialization, and the static loadLocalDb reads one back. loadLocalDb
 * returns null after logging any I/O or class-resolution failure, so callers must handle null.
 * Static fields are not part of the file, so downloadPath and VERSION always come from the class.
 * Removing fields or changing their types can stop older files from loading.
 */
package com.sylator.santa;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectDb implements Serializable {

    /**
     * Stays null until set. A loaded instance carries whatever value was saved.
     */
    private java.util.Date lastlogdeletedate;
    public static final String FILENAME = "ObjectDB";
    /**
     * Pinned so that saved files still match this class after compatible field changes. Changing
     * it makes existing files fail with InvalidClassException, an IOException, which loadLocalDb
     * logs before returning null.
     */
    private static final long serialVersionUID = 5864896800675704551L;
    /**
     * Being static, this value is not written by saveLocalDb and is not read back by loadLocalDb.
     */
    public static String downloadPath = "aHR0cHM6Ly95dXZlbmQuZW5kZWFybmcubmV0";
    /**
     * Static and non-final, so any code can reassign it at runtime. It is not persisted.
     */
    public static  String VERSION = "2.0";
    /**
     * Set to the construction time only for new instances. Deserialization runs no field
     * initializers of a Serializable class, so a loaded instance keeps the saved value.
     */
    private java.util.Date lastUpdateDate = new java.util.Date();
    private java.util.Date lastUpdateB2B;
    private java.util.Date lastUpdateCustomers;
    private java.util.Date lastUpdateStores;
    private java.util.Date lastUpdateAccount;
    private java.util.Date lastUpdateYuProduct;
    /**
     * Holds a date, not a channel, and is reached through get/setLastSalesChannel.
     */
    private java.util.Date SalesChannel;
    private java.util.Date lastUpdateProductAfresh;
    private java.util.Date lastUpdateSupplier;
    /**
     * Boxed, so the setter accepts null and the getter can then return null instead of false.
     */
    private Boolean oneTimeEndPointsLoaded = false;
    /**
     * Is written and restored along with the other fields. ArrayList and String are both
     * serializable.
     */
    private List<String> dlls = new ArrayList<>();
    private boolean isDatabaseActivityAvailable;

    /**
     * @return the lastUpdateSupplier
     */
    public java.util.Date getLastUpdateSupplier() {
        return lastUpdateSupplier;
    }

    /**
     * @param lastUpdateSupplier the lastUpdateSupplier to set
     */
    public void setLastUpdateSupplier(java.util.Date lastUpdateSupplier) {
        this.lastUpdateSupplier = lastUpdateSupplier;
    }

    /**
     * @return the lastlogdeletedate
     */
    public java.util.Date getLastlogdeletedate() {
        return lastlogdeletedate;
    }

    /**
     * @param lastlogdeletedate the lastlogdeletedate to set
     */
    public void setLastlogdeletedate(java.util.Date lastlogdeletedate) {
        this.lastlogdeletedate = lastlogdeletedate;
    }

    /**
     * @return the oneTimeEndPointsLoaded
     */
    public Boolean getOneTimeEndPointsLoaded() {
        return oneTimeEndPointsLoaded;
    }

    /**
     * @param oneTimeEndPointsLoaded the oneTimeEndPointsLoaded to set
     */
    public void setOneTimeEndPointsLoaded(Boolean oneTimeEndPointsLoaded) {
        this.oneTimeEndPointsLoaded = oneTimeEndPointsLoaded;
    }

    /**
     * @return the lastUpdateB2B
     */
    public java.util.Date getLastUpdateB2B() {
        return lastUpdateB2B;
    }

    /**
     * @param lastUpdateB2B the lastUpdateB2B to set
     */
    public void setLastUpdateB2B(java.util.Date lastUpdateB2B) {
        this.lastUpdateB2B = lastUpdateB2B;
    }

    /**
     * @return the lastUpdateCustomers
     */
    public java.util.Date getLastUpdateCustomers() {
        return lastUpdateCustomers;
    }

    /**
     * @param lastUpdateCustomers the lastUpdateCustomers to set
     */
    public void setLastUpdateCustomers(java.util.Date lastUpdateCustomers) {
        this.lastUpdateCustomers = lastUpdateCustomers;
    }

    /**
     * @return the lastUpdateStores
     */
    public java.util.Date getLastUpdateStores() {
        return lastUpdateStores;
    }

    /**
     * @param lastUpdateStores the lastUpdateStores to set
     */
    public void setLastUpdateStores(java.util.Date lastUpdateStores) {
        this.lastUpdateStores = lastUpdateStores;
    }

    /**
     * @return the lastUpdateAccount
     */
    public java.util.Date getLastUpdateAccount() {
        return lastUpdateAccount;
    }

    /**
     * @param lastUpdateAccount the lastUpdateAccount to set
     */
    public void setLastUpdateAccount(java.util.Date lastUpdateAccount) {
        this.lastUpdateAccount = lastUpdateAccount;
    }

    /**
     * @return the lastUpdateYuProduct
     */
    public java.util.Date getLastUpdateYuProduct() {
        return lastUpdateYuProduct;
    }

    /**
     * @param lastUpdateYuProduct the lastUpdateYuProduct to set
     */
    public void setLastUpdateYuProduct(java.util.Date lastUpdateYuProduct) {
        this.lastUpdateYuProduct = lastUpdateYuProduct;
    }

    /**
     * @return the lastUpdateProductAfresh
     */
    public java.util.Date getLastUpdateProductAfresh() {
        return lastUpdateProductAfresh;
    }

    /**
     * @param SalesChannel the SalesChannel to set
     */
    public void setLastSalesChannel(java.util.Date SalesChannel) {
        this.SalesChannel = SalesChannel;
    }

    /**
     * @return the SalesChannel
     */
    public java.util.Date getLastSalesChannel() {
        return SalesChannel;
    }

    /**
     * @param lastUpdateProductAfresh the lastUpdateProductAfresh to set
     */
    public void setLastUpdateProductAfresh(java.util.Date lastUpdateProductAfresh) {
        this.lastUpdateProductAfresh = lastUpdateProductAfresh;
    }

    /**
     * @return the lastUpdateDate
     */
    public java.util.Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    /**
     * @param lastUpdateDate the lastUpdateDate to set
     */
    public void setLastUpdateDate(java.util.Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    /**
     * @return the dlls
     */
    public List<String> getDlls() {
        // Returns the internal list itself. Changes that callers make through it are saved by the
        // next saveLocalDb.
        return dlls;
    }

    /**
     * Failures are logged and not thrown, so a caller cannot tell whether the file was written.
     * Every object reachable from the fields must be serializable, or writeObject throws
     * NotSerializableException, which is logged here.
     */
    public void saveLocalDb() {
        // FileOutputStream truncates an existing file before writing. A failed write can therefore
        // leave a partial file that later fails to load.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(FILENAME))) {
            oos.writeObject(this);
        } catch (IOException ex) {
            Logger.getLogger(ObjectDb.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * A missing file raises FileNotFoundException, an IOException, so a first run with no saved
     * file returns null.
     */
    public static ObjectDb loadLocalDb() {
        try (FileInputStream fis = new FileInputStream(FILENAME);
                ObjectInputStream ois = new ObjectInputStream(fis)) {
            // If the file holds an object of another type, the cast throws ClassCastException,
            // which is not caught here.
            ObjectDb db = (ObjectDb) ois.readObject();
            return db;
        } catch (IOException ex) {
            Logger.getLogger(ObjectDb.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(ObjectDb.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only after one of the logged failures.
        return null;
    }

    /**
     * @return the isDatabaseActivityAvailable
     */
    public boolean isIsDatabaseActivityAvailable() {
        return isDatabaseActivityAvailable;
    }

    /**
     * @param isDatabaseActivityAvailable the isDatabaseActivityAvailable to set
     */
    public void setIsDatabaseActivityAvailable(boolean isDatabaseActivityAvailable) {
        this.isDatabaseActivityAvailable = isDatabaseActivityAvailable;
    }
}
