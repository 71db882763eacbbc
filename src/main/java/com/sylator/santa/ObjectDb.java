/*
 * Keeps a set of last-update timestamps and flags and saves the whole object to a file named by
 * FILENAME using Java serialization. saveLocalDb writes this instance, and the static loadLocalDb
 * reads one back. Static fields such as downloadPath and VERSION are not part of the serialized
 * state, so they keep their in-code values after a load. Callers must handle a null result from
 * loadLocalDb.
 */
package com.sylator.santa;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementing Serializable lets saveLocalDb write the whole instance, so every non-transient
 * instance field below is part of the stored file's format.
 */
public class ObjectDb implements Serializable{

    public static final String FILENAME = "ObjectDB";
    /**
     * A fixed serialVersionUID lets files written earlier still load after compatible field
     * changes; changing it makes loadLocalDb fail on existing files and return null.
     */
    private static final long serialVersionUID = 5864896800675704551L;
    public static String downloadPath = "aHR0cDovL2ZlZWRzLWludGVybmFsLmlnYmltby5jb20veXV2ZW5k";
    public static String VERSION = "2.0";
    /**
     * This is the only date set when the object is built; the other dates stay null until their
     * setters run, so a fresh instance reports no earlier update for them.
     */
    private Date lastUpdateDate = new Date();
    private Date lastUpdateB2B;
    private Date lastUpdateCustomers;
    private Date lastUpdateStores;
    private Date lastUpdateAccount;
    private Date lastUpdateYuProduct;
    private Date SalesChannel;
    private Date lastUpdateProductAfresh;
    private Date lastUpdateSupplier;
    private Date lastlogdeletedate;
    /**
     * Being a boxed Boolean, this field can hold null if the setter is given null, so
     * getOneTimeEndPointsLoaded callers should not auto-unbox it blindly.
     */
    private Boolean oneTimeEndPointsLoaded = false;
    /**
     * getDlls hands out this same list, so entries callers add or remove are stored on the next
     * saveLocalDb.
     */
    private List<String> dlls = new ArrayList<>();
    private boolean isDatabaseActivityAvailable;

    public Date getLastUpdateSupplier() {
        return lastUpdateSupplier;
    }

    public void setLastUpdateSupplier(Date lastUpdateSupplier) {
        this.lastUpdateSupplier = lastUpdateSupplier;
    }
    
    
    public Date getLastlogdeletedate() {
		return lastlogdeletedate;
	}

	public void setLastlogdeletedate(Date lastlogdeletedate) {
		this.lastlogdeletedate = lastlogdeletedate;
	}

	public Boolean getOneTimeEndPointsLoaded() {
        return oneTimeEndPointsLoaded;
    }

    public void setOneTimeEndPointsLoaded(Boolean oneTimeEndPointsLoaded) {
        this.oneTimeEndPointsLoaded = oneTimeEndPointsLoaded;
    }

    public Date getLastUpdateB2B() {
        return lastUpdateB2B;
    }

    public void setLastUpdateB2B(Date lastUpdateB2B) {
        this.lastUpdateB2B = lastUpdateB2B;
    }

    public Date getLastUpdateCustomers() {
        return lastUpdateCustomers;
    }

    public void setLastUpdateCustomers(Date lastUpdateCustomers) {
        this.lastUpdateCustomers = lastUpdateCustomers;
    }

    public Date getLastUpdateStores() {
        return lastUpdateStores;
    }

    public void setLastUpdateStores(Date lastUpdateStores) {
        this.lastUpdateStores = lastUpdateStores;
    }

    public Date getLastUpdateAccount() {
        return lastUpdateAccount;
    }

    public void setLastUpdateAccount(Date lastUpdateAccount) {
        this.lastUpdateAccount = lastUpdateAccount;
    }

    public Date getLastUpdateYuProduct() {
        return lastUpdateYuProduct;
    }

    public void setLastUpdateYuProduct(Date lastUpdateYuProduct) {
        this.lastUpdateYuProduct = lastUpdateYuProduct;
    }

    public Date getLastUpdateProductAfresh() {
        return lastUpdateProductAfresh;
    }

    public void setLastSalesChannel(Date SalesChannel) {
        this.SalesChannel = SalesChannel;
    }
    
    public Date getLastSalesChannel() {
        return SalesChannel;
    }
    
    public void setLastUpdateProductAfresh(Date lastUpdateProductAfresh) {
        this.lastUpdateProductAfresh = lastUpdateProductAfresh;
    }
    
    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public List<String> getDlls() {
        return dlls;
    }

    public void saveLocalDb() {
        // FileOutputStream creates or truncates the file at a path relative to the working
        // directory. An IOException is only logged, so the caller cannot tell whether the save
        // happened.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(FILENAME));) {

                oos.writeObject(this);

        } catch (IOException ex) {
            Logger.getLogger(ObjectDb.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static ObjectDb loadLocalDb() {

        try (FileInputStream fis = new FileInputStream(FILENAME);
                ObjectInputStream ois = new ObjectInputStream(fis);) {
            ObjectDb db = (ObjectDb) ois.readObject();

        	 return db;
        	 
        } catch (IOException ex) {
            Logger.getLogger(ObjectDb.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(ObjectDb.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached when the file is missing or unreadable, or the stored class cannot be resolved;
        // in each case the error is logged and the caller gets null instead of an exception.
        return null;
    }
    
    public boolean isIsDatabaseActivityAvailable() {
        return isDatabaseActivityAvailable;
    }

    public void setIsDatabaseActivityAvailable(boolean isDatabaseActivityAvailable) {
        this.isDatabaseActivityAvailable = isDatabaseActivityAvailable;
    }
}
