/*
 * Holds one sync configuration as JavaFX properties and saves it to the SyncSetting table through
 * DataAccess. The configuration is two endpoint URLs, a sync interval and five last-sync or
 * last-read timestamps. Each setter first takes a snapshot into vClone if none is pending, then
 * records the change and stores the value. insert and update write the same eight columns and,
 * when they succeed, replace vClone with the saved values. update finds the row by the snapshot's
 * endpoint. insert restores from the snapshot when it fails, and delete removes rows by the
 * current endpoint.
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

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class SyncSetting extends DbEntity {

    /**
     * Builds a setting already read from the database. Values go straight into the properties and
     * not through the setters, so no snapshot is taken and no change is recorded. The state is
     * then forced to Unchanged, and must-clone is switched on so the first later edit takes a
     * snapshot.
     */
    public SyncSetting(String d365URL, String beURL, int syncInterval, Timestamp custDateLastSync, Timestamp custDateLastRead, Timestamp saleDateLastSync, Timestamp prodDateLastRead, Timestamp transferLastDateRead, DataAccess dbAccess) {
        super(dbAccess);
        this.transferLastDateRead.set(transferLastDateRead);
        d365URLProperty().set(d365URL);
        beURLProperty().set(beURL);
        syncIntervalProperty().set(syncInterval);
        custDateLastSyncProperty().set(custDateLastSync);
        custDateLastReadProperty().set(custDateLastRead);
        saleDateLastSyncProperty().set(saleDateLastSync);
        prodDateLastReadProperty().set(prodDateLastRead);
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        initializeListener();
    }
    /**
     * Initialized after super(dbAccess) returns, so it starts as the base's DataAccess. clone
     * builds its copies with dt, while insert, update and delete go through getDbAccess().
     */
    DataAccess dt = getDbAccess();
    /**
     * isChecked is never copied by clone, restored by rollBack or written to the table.
     */
    private BooleanProperty isChecked = new SimpleBooleanProperty();

    /**
     * Bare instance used by clone. The fields keep their defaults, and neither the state nor
     * must-clone is set here.
     */
    public SyncSetting(DataAccess dt) {
        super(dt);
    }

    public boolean getIsChecked() {
        return isChecked.get();
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked.set(isChecked);
    }

    public BooleanProperty isCheckedProperty() {
        return isChecked;
    }

    private StringProperty d365URL = new SimpleStringProperty();

    public StringProperty d365URLProperty() {
        return d365URL;
    }

    public String getD365URL() {
        return d365URL.get();
    }

    public void setD365URL(String d365Url) {
        // The first edit after a save or a rollBack copies the values as they were before this
        // change. clone sets isCloned, so later edits keep that first snapshot. The other setters
        // follow the same steps.
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        d365URL.set(d365Url);
    }
    private StringProperty beURL = new SimpleStringProperty();

    public StringProperty beURLProperty() {
        return beURL;
    }

    public String getBEURL() {
        return beURL.get();
    }

    public void setBEURL(String endPoint) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        beURL.set(endPoint);
    }
    /**
     * Starts at 1 unless the full constructor sets it.
     */
    private IntegerProperty syncInterval = new SimpleIntegerProperty(1);

    public IntegerProperty syncIntervalProperty() {
        return syncInterval;
    }

    public int getSyncInterval() {
        return syncInterval.get();
    }

    /**
     * Example: on a row with interval 1, setSyncInterval(5) snapshots 1 and setSyncInterval(10)
     * takes no new snapshot, so rollBack would restore 1.
     */
    public void setSyncInterval(int syncInterval) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.syncInterval.set(syncInterval);
    }
    /**
     * Each timestamp field starts at the moment this object is created, so a bare instance holds a
     * non-null date until a setter changes it.
     */
    private ObjectProperty<Timestamp> custDateLastSync = new SimpleObjectProperty(new Timestamp(new Date().getTime()));

    /**
     * Returns the stored Timestamp typed as Date, since Timestamp extends Date.
     */
    public Date getCustDateLastSync() {
        return custDateLastSync.get();
    }

    public void setCustDateLastSync(Timestamp dateLastSync) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        custDateLastSync.set(dateLastSync);
    }

    public ObjectProperty<Timestamp> custDateLastSyncProperty() {
        return custDateLastSync;
    }
    private ObjectProperty<Timestamp> custDateLastRead = new SimpleObjectProperty(new Timestamp(new Date().getTime()));

    public Date getCustDateLastRead() {
        return custDateLastRead.get();
    }

    public void setCustDateLastRead(Timestamp custDateLastRead) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.custDateLastRead.set(custDateLastRead);
    }

    public ObjectProperty<Timestamp> custDateLastReadProperty() {
        return custDateLastRead;
    }

    private ObjectProperty<Timestamp> prodDateLastRead = new SimpleObjectProperty(new Timestamp(new Date().getTime()));

    public Date getProdDateLastRead() {
        return prodDateLastRead.get();
    }

    public void setProdDateLastRead(Timestamp prodDateLastRead) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.prodDateLastRead.set(prodDateLastRead);
    }

    public ObjectProperty<Timestamp> prodDateLastReadProperty() {
        return prodDateLastRead;
    }

    private ObjectProperty<Timestamp> saleDateLastSync = new SimpleObjectProperty(new Timestamp(new Date().getTime()));

    public Date getSaleDateLastSync() {
        return saleDateLastSync.get();
    }

    public void setSaleDateLastSync(Timestamp saleDateLastSync) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.saleDateLastSync.set(saleDateLastSync);
    }

    public ObjectProperty<Timestamp> saleDateLastSyncProperty() {
        return saleDateLastSync;
    }
    private ObjectProperty<Timestamp> transferLastDateRead = new SimpleObjectProperty(new Timestamp(new Date().getTime()));
    public Date getTransferLastDateRead() {
        return transferLastDateRead.get();
    }

    public void setTransferLastDateRead(Timestamp transferLastDateRead) {
        if (!isCloned && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.transferLastDateRead.set(transferLastDateRead);
    }

    /**
     * Exposes transferLastDateRead under this accessor name. Writing through it bypasses the
     * snapshot and the change tracking.
     */
    public ObjectProperty<Timestamp> saleTransferLastDateReadProperty() {
        return transferLastDateRead;
    }

    @Override
    public SyncSetting clone() {
        SyncSetting syncSetting = new SyncSetting(dt);
        // Must-clone is off on this object while the copy is filled. The copy's fields are set
        // directly, so no change is recorded on it. isCloned is then set so this object's next
        // setters keep this snapshot.
        this.setMustClone(false);
        syncSetting.syncInterval.set(syncInterval.get());
        syncSetting.beURL.set(beURL.get());
        syncSetting.custDateLastSync.set(custDateLastSync.get());
        syncSetting.custDateLastRead.set(custDateLastRead.get());
        syncSetting.saleDateLastSync.set(saleDateLastSync.get());
        syncSetting.prodDateLastRead.set(prodDateLastRead.get());
        syncSetting.transferLastDateRead.set(transferLastDateRead.get());
        syncSetting.d365URL.set(d365URL.get());
        isCloned = true;
        this.setMustClone(true);
        return syncSetting;
    }
    public SyncSetting vClone;
    private boolean isCloned;

    /**
     * Copies every persisted field back from vClone and clears isCloned, so the next edit takes a
     * new snapshot. vClone must be non-null; insert checks this before calling.
     */
    protected void rollBack() {
        beURL.set(vClone.beURL.get());
        syncInterval.set(vClone.syncInterval.get());
        custDateLastSync.set(vClone.custDateLastSync.get());
        custDateLastRead.set(vClone.custDateLastRead.get());
        saleDateLastSync.set(vClone.saleDateLastSync.get());
        prodDateLastRead.set(vClone.prodDateLastRead.get());
        d365URL.set(vClone.d365URL.get());
        transferLastDateRead.set(vClone.transferLastDateRead.get());
        isCloned = false;
        this.setMustClone(true);
    }
    @Override
    public void insert() throws Exception {

        try {
            // d365URL is stored in ERPENDPOINT and beURL in endPoint; the parameters follow the
            // column order.
            String query = "INSERT INTO SyncSetting(ERPENDPOINT,endPoint,syncInterval,custDateLastSync,custDateLastRead,saleDateLastSync,prodDateLastRead,transferLastDateRead) Values(?,?,?,?,?,?,?,?)";
            ParameterValue[] parameterValues = {
                new ParameterValue("ERPENDPOINT", JDBCType.VARCHAR, d365URL.get()),
                new ParameterValue("endPoint", JDBCType.VARCHAR, beURL.get()),
                new ParameterValue("syncInterval", JDBCType.INTEGER, syncInterval.get()),
                new ParameterValue("custDateLastSync", JDBCType.TIMESTAMP, custDateLastSync.get()),
                new ParameterValue("custDateLastRead", JDBCType.TIMESTAMP, custDateLastRead.get()),
                new ParameterValue("saleDateLastSync", JDBCType.TIMESTAMP, saleDateLastSync.get()),
                new ParameterValue("prodDateLastRead", JDBCType.TIMESTAMP, prodDateLastRead.get()),
                new ParameterValue("transferLastDateRead", JDBCType.TIMESTAMP, transferLastDateRead.get())};
            this.getDbAccess().performDbOperation(query, parameterValues);
            // After a successful write, vClone holds the saved values, which update later uses to
            // locate the row.
            vClone = clone();
        } catch (Exception e) {
            // Fields return to the last snapshot, if one exists, before the error is rethrown.
            if (vClone != null) {
                rollBack();
            }
            // Cleared so that the next setter call takes a new snapshot.
            isCloned = false;
            throw e;
        }
    }

    @Override
    public void update() throws Exception {

        try {
            String query = "UPDATE SyncSetting SET ERPENDPOINT=?, endPoint=?,"
                + "syncInterval=?, custDateLastSync=?,"
                + "custDateLastRead=?,saleDateLastSync=?,"
                + "prodDateLastRead=?, transferLastDateRead=? WHERE endPoint=?";
            // The last parameter is the endpoint from vClone, so a row whose endpoint was just
            // edited is still found by its stored value. Without a snapshot the current endpoint is used.
            ParameterValue[] parameterValues = {
                new ParameterValue("ERPENDPOINT", JDBCType.VARCHAR, d365URL.get()),
                new ParameterValue("endPoint", JDBCType.VARCHAR, beURL.get()),
                new ParameterValue("syncInterval", JDBCType.INTEGER, syncInterval.get()),
                new ParameterValue("custDateLastSync", JDBCType.TIMESTAMP, custDateLastSync.get()),
                new ParameterValue("custDateLastRead", JDBCType.TIMESTAMP, custDateLastRead.get()),
                new ParameterValue("saleDateLastSync", JDBCType.TIMESTAMP, saleDateLastSync.get()),
                new ParameterValue("prodDateLastRead", JDBCType.TIMESTAMP, prodDateLastRead.get()),
                new ParameterValue("transferLastDateRead", JDBCType.TIMESTAMP, transferLastDateRead.get()),
                new ParameterValue("endPoint", JDBCType.VARCHAR, vClone != null ? vClone.beURL.get() : beURL.get())
            };
            // Unlike insert and delete, this call passes true as a third argument. A
            // BaseConcurrencyException from this call is turned below into a
            // ConsequentialConcurrencyException.
            this.getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = clone();
        } catch (Exception e) {
            // There is no rollBack on this path: after a failed update, the edited values and the
            // old vClone stay as they were. A concurrency error keeps only its message, and any
            // other exception is rethrown unchanged.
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
        // Deletes by the current beURL. Failures are logged and rethrown, so the caller sees the
        // error.
        String query = "DELETE FROM SyncSetting WHERE endPoint=?";
        ParameterValue[] parameterValues = {
            new ParameterValue("endPoint", JDBCType.VARCHAR, beURL.get())
        };
        try {
            this.getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;

        }
    }

    @Override
    public void setDbAccess(DataAccess db) {
        // Replaces only dt, which later clones use. db is not passed to the base class, so this
        // override leaves what getDbAccess() returns for the SQL calls unchanged.
        dt = db;
    }

    /**
     * The insert and update hooks here do nothing.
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
        // Callers get an UnsupportedOperationException; this type offers no search description.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initializeListener() {

    }
}
