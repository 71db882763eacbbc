/*
 * A JavaFX-observable record of one request line that is loaded into, edited in, and written back
 * to the RequestItem table. Each persisted value lives in a property. When isMustClone() is true
 * and no snapshot exists yet, a setter first copies the current values into vClone, so vClone
 * keeps the last saved key and values while this object takes the edits. insert and update write
 * the current values and then take a fresh snapshot; update and delete locate the row by the
 * requestCode and itemCode held in vClone; rollBack copies vClone back. Serials are loaded on
 * demand by code, and a string binding over the bin list sums bin quantities into
 * releasedQuantity.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.RequestitemSerialDataList;

import java.sql.JDBCType;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.Observable;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class RequestItem extends DbEntity {

    /**
     * Snapshot of the values before the current edits. update and delete take the row key from it
     * and rollBack restores from it, so it must already be set by a setter, clone or an earlier
     * insert or update before any of those run.
     */
    public RequestItem vClone;
    /**
     * Set by clone() and cleared only when insert fails. While it is true, setters skip taking a
     * new snapshot, so vClone keeps the values from the first edit or from the last successful
     * insert or update.
     */
    private boolean isCloned;

    public boolean getHasAccepted() {
        return hasAccepted;
    }

    public void setHasAccepted(boolean hasAccepted) {
        this.hasAccepted = hasAccepted;
    }

    /**
     * Like sn, storeName, tempQty and the other screen-only quantities, this flag is not copied by
     * clone, restored by rollBack or written by insert or update.
     */
    public boolean hasAccepted = false;
    /**
     * editableAccptQty below is this same property object, so a change through either accessor is
     * seen by both.
     */
    private IntegerProperty tempQty = new SimpleIntegerProperty(0);

    public Integer getTempQty() {
        return tempQty.get();
    }

    public IntegerProperty tempQtyProperty() {
        return tempQty;
    }

    public void setTempQty(Integer tempQty) {

        this.tempQty.set(tempQty);
    }

    /**
     * Field initializers run after super(dt) returns, so this holds whatever getDbAccess() yields
     * once DbEntity is built; clone() passes it to the copy.
     */
    DataAccess dt = getDbAccess();

    public RequestItem(DataAccess dt) {
        super(dt);
    }

    /**
     * Joins the loaded serials in list order. For serials A and B the loop builds "(A, B, " and
     * the trim below gives "(A, B)". With no serials the result is "", so loadSerials must run
     * first to show anything.
     */
    public String getSerialString() {
        String rslt = serials.size() > 0 ? "(" : "";
        for (RequestitemSerial requestserial : serials) {
            rslt += requestserial.getSerial() + ", ";
        }
        // Drops the trailing ", " and closes the bracket; an empty string is returned unchanged.
        rslt = rslt.length() > 0 ? rslt.substring(0, rslt.length() - 2) + ")" : rslt;
        return rslt;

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
    private StringProperty requestCode = new SimpleStringProperty("");

    public StringProperty requestCodeProperty() {
        return requestCode;
    }

    public String getRequestCode() {
        return requestCode.get();
    }

    public void setRequestCode(String requestCode) {
        // The snapshot is taken before the change, so vClone keeps the old requestCode, which
        // update and delete use to find the stored row.
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();

        this.requestCode.set(requestCode);
    }
    private StringProperty lineNumber = new SimpleStringProperty("");

    public StringProperty lineNumberProperty() {
        return lineNumber;
    }

    public String getLineNumber() {
        return lineNumber.get();
    }

    public void setLineNumber(String lineNumber) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
        this.lineNumber.set(lineNumber);

    }
    /**
     * The override only delegates to super, so this behaves as a plain integer property named
     * "quantity" with this item as its bean.
     */
    private IntegerProperty quantity = new SimpleIntegerProperty(this, "quantity", 0) {
        @Override
        public void set(int value) {
            super.set(value);
        }
    };

    public int getQuantity() {
        return quantity.get();
    }

    public void setQuantity(int quantity) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.quantity.set(quantity);
        this.changeObjectState();

    }

    /**
     * Starts at -1, and nothing in this class sets it.
     */
    private IntegerProperty availableQty = new SimpleIntegerProperty(-1);

    public IntegerProperty availableQtyProperty() {
        return availableQty;
    }
    private IntegerProperty editableAccptQty = tempQty;

    public IntegerProperty editableAccptQtyProperty() {
        return editableAccptQty;
    }

    /**
     * Not linked to releasedQuantity here; a value typed into it reaches the row only if other
     * code copies it over.
     */
    private IntegerProperty editableReleaseQty = new SimpleIntegerProperty(0);

    public IntegerProperty editableReleaseQtyProperty() {
        return editableReleaseQty;
    }

    private IntegerProperty releasedQuantity = new SimpleIntegerProperty(this, "releasedQuantity", 0) {
        @Override
        public void set(int value) {
            super.set(value);
        }
    };

    public int getReleasedQuantity() {
        return releasedQuantity.get();
    }

    public void setReleasedQuantity(int releasedQuantity) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.releasedQuantity.set(releasedQuantity);
        this.changeObjectState();
    }

    public IntegerProperty releasedQuantityProperty() {
        return releasedQuantity;
    }

    public IntegerProperty quantityProperty() {
        return quantity;
    }

    private StringProperty reason = new SimpleStringProperty("");

    public StringProperty reasonProperty() {
        return reason;
    }

    public String getReason() {
        return reason.get();
    }

    public void setReason(String reason) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();

        this.reason.set(reason);
    }
    private StringProperty storeName = new SimpleStringProperty("");

    public StringProperty storeNameProperty() {
        return storeName;
    }

    public String getStoreName() {
        return storeName.get();
    }

    /**
     * The setter can take a snapshot and change the object state, but storeName itself is not in
     * clone, rollBack or either SQL statement.
     */
    public void setStoreName(String storeName) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();
        this.storeName.set(storeName);
    }
    private StringProperty itemCode = new SimpleStringProperty("");

    public StringProperty itemCodeProperty() {
        return itemCode;
    }

    public String getItemCode() {
        return itemCode.get();
    }

    /**
     * itemCode is the second half of the row key, so the old value must stay in vClone for update
     * and delete to match the stored row.
     */
    public void setItemCode(String barCode) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();

        this.itemCode.set(barCode);
    }

    private FloatProperty netWeight = new SimpleFloatProperty(0f);

    public float getNetWeight() {
        return netWeight.get();
    }

    public void setNetWeight(float netWeight) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.netWeight.set(netWeight);
        this.changeObjectState();

    }

    public FloatProperty netWeightProperty() {
        return netWeight;
    }

    private StringProperty itemName = new SimpleStringProperty("");

    public String getItemName() {
        return itemName.get();
    }

    public StringProperty itemNameProperty() {
        return itemName;
    }

    public void setItemName(String itemName) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.itemName.set(itemName);
        this.changeObjectState();
    }
    private StringProperty originatedStore = new SimpleStringProperty("");

    public String getOriginatedStore() {
        return originatedStore.get();
    }

    public StringProperty originatedStoreProperty() {
        return originatedStore;
    }

    public void setOriginatedStore(String originatedStore) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.originatedStore.set(originatedStore);
        this.changeObjectState();
    }
    private IntegerProperty toStoreInitQty = new SimpleIntegerProperty(0);

    public Integer getToStoreInitQty() {
        return toStoreInitQty.get();
    }

    /**
     * Exposes toStoreInitQty, which the full constructor fills from its fromStoreInitQty argument.
     */
    public IntegerProperty ToStoreInitQtyProperty() {
        return toStoreInitQty;
    }

    public void setToStoreInitQty(Integer destinationStoreQty) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.toStoreInitQty.set(destinationStoreQty);
        this.changeObjectState();
    }
    private IntegerProperty acceptedQty = new SimpleIntegerProperty(0);

    public Integer getAcceptedQty() {
        return acceptedQty.get();
    }

    public IntegerProperty acceptedQtyProperty() {
        return acceptedQty;
    }

    public void setAcceptedQty(Integer acceptedQty) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.acceptedQty.set(acceptedQty);
        this.changeObjectState();
    }
    private IntegerProperty returnedQty = new SimpleIntegerProperty(0);

    public Integer getReturnedQty() {
        return returnedQty.get();
    }

    /**
     * Returns the same property that getReturnedQty and setReturnedQty use.
     */
    public IntegerProperty releaseQtyProperty() {
        return returnedQty;
    }

    public void setReturnedQty(Integer returnedQty) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.returnedQty.set(returnedQty);

        this.changeObjectState();
    }

    private IntegerProperty approvedQty = new SimpleIntegerProperty(0);

    public Integer getApprovedQty() {
        return approvedQty.get();
    }

    public IntegerProperty approvedQtyProperty() {
        return approvedQty;
    }

    public void setApprovedQty(Integer approvedQty) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.approvedQty.set(approvedQty);
        this.changeObjectState();
    }

    /**
     * Each new item starts with a random UUID string, which the full constructor replaces.
     * loadSerials matches serial rows against this value.
     */
    private StringProperty code = new SimpleStringProperty(UUID.randomUUID().toString());

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return code.get();
    }

    public void setCode(String code) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        this.changeObjectState();

        this.code.set(code);
    }
    /**
     * Filled only by loadSerials and read by getSerialString.
     */
    ObservableList<RequestitemSerial> serials = FXCollections.observableArrayList();

    public ObservableList<RequestitemSerial> getSerials() {
        return serials;
    }

    /**
     * Changes to this list invalidate totalQtyBinding.
     */
    ObservableList<RequestItemBin> requestItemBins = FXCollections.observableArrayList();

    public ObservableList<RequestItemBin> getRequestItemBins() {
        return requestItemBins;
    }

    public void loadSerials() {
        RequestitemSerialDataList serialDataList = new RequestitemSerialDataList(getDbAccess());
        // The parameter is named requestCode, but its value is this item's code, so serials are
        // tied to the line's code rather than to its request.
        serialDataList.selectAll("Select * From RequestitemSerial  where REQUESTITEMCODE=?", new ParameterValue[]{new ParameterValue("requestCode", JDBCType.VARCHAR, code.get())});
        // Replaces the list contents, so each call holds only the loaded rows.
        this.serials.setAll(serialDataList.getOriginalList());

    }

    /**
     * Writes straight to the copy's properties, bypassing the setters, so building the copy
     * neither snapshots nor changes its state. Only the fourteen persisted fields are copied;
     * serials, bins, storeName, sn and the screen-only quantities stay at their defaults in the
     * copy. A new persisted field has to be added here and in rollBack.
     */
    @Override
    public RequestItem clone() {
        RequestItem requestItem = new RequestItem(dt);
        requestItem.setMustClone(false);
        requestItem.requestCode.set(this.requestCode.get());
        requestItem.netWeight.set(this.netWeight.get());
        requestItem.quantity.set(this.quantity.get());
        requestItem.releasedQuantity.set(this.releasedQuantity.get());
        requestItem.lineNumber.set(this.lineNumber.get());
        requestItem.reason.set(this.reason.get());
        requestItem.itemCode.set(this.itemCode.get());
        requestItem.itemName.set(this.itemName.get());
        requestItem.originatedStore.set(this.originatedStore.get());
        requestItem.returnedQty.set(this.returnedQty.get());
        requestItem.toStoreInitQty.set(this.toStoreInitQty.get());
        requestItem.acceptedQty.set(this.acceptedQty.get());
        requestItem.approvedQty.set(this.approvedQty.get());
        requestItem.code.set(this.code.get());

        // Calling clone changes this object as well: afterwards setters no longer re-snapshot
        // until isCloned is cleared.
        this.setMustClone(true);
        this.isCloned = true;
        return requestItem;
    }

    /**
     * Restores the same fourteen fields that clone copies, writing the properties directly.
     * isCloned and the object state are left as they were.
     */
    protected void rollBack() {
        requestCode.set(vClone.requestCode.get());
        quantity.set(vClone.quantity.get());
        netWeight.set(vClone.netWeight.get());
        releasedQuantity.set(vClone.releasedQuantity.get());
        lineNumber.set(vClone.lineNumber.get());
        reason.set(vClone.reason.get());
        itemCode.set(vClone.itemCode.get());
        itemName.set(vClone.itemName.get());
        originatedStore.set(vClone.originatedStore.get());
        returnedQty.set(vClone.returnedQty.get());
        toStoreInitQty.set(vClone.toStoreInitQty.get());
        acceptedQty.set(vClone.acceptedQty.get());
        approvedQty.set(vClone.approvedQty.get());
        code.set(vClone.code.get());
        this.setMustClone(true);
    }

    /**
     * Sets the properties directly, so loading a row neither snapshots nor changes the state
     * before the state is forced to Unchanged. returnedQty, originatedStore and storeName are not
     * parameters and keep their defaults. The boxed arguments are unboxed into primitive
     * properties, so a null quantity or weight throws NullPointerException.
     */
    public RequestItem(String requestCode, Integer quantity, Integer releasedQuantity, String reason, String barCode, String itemName, Integer fromStoreInitQty, Integer acceptedQty, Integer approvedQty, String code, String lineNumber, Float netWeight, DataAccess dbAccess) {
        super(dbAccess);
        this.itemName.set(itemName);
        this.netWeight.set(netWeight);

        this.toStoreInitQty.set(fromStoreInitQty);

        this.acceptedQty.set(acceptedQty);
        this.releasedQuantity.set(releasedQuantity);
        this.approvedQty.set(approvedQty);
        this.code.set(code);
        this.requestCodeProperty().set(requestCode);
        this.quantityProperty().set(quantity);
        this.lineNumberProperty().set(lineNumber);
        this.reasonProperty().set(reason);
        this.itemCodeProperty().set(barCode);
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        this.initializeListener();
    }

    @Override
    public void insert() throws Exception {

        try {
            // Thirteen columns; the parameter array below lists the values in the same order.
            String query = "INSERT INTO RequestItem(requestCode,quantity,releasedQuantity,reason,itemCode,itemName,toStoreInitQty,acceptedQty,approvedQty,code,returnedQty,lineNumber,netWeight) Values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
            ParameterValue[] parameterValues = {
                new ParameterValue("requestCode", JDBCType.VARCHAR, requestCode.get()), new ParameterValue("quantity", JDBCType.INTEGER, quantity.get()),
                new ParameterValue("releasedQuantity", JDBCType.INTEGER, releasedQuantity.get()), new ParameterValue("reason", JDBCType.VARCHAR, reason.get()),
                new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()), new ParameterValue("itemName", JDBCType.VARCHAR, itemName.get()),
                new ParameterValue("toStoreInitQty", JDBCType.INTEGER, toStoreInitQty.get()), new ParameterValue("acceptedQty", JDBCType.INTEGER, acceptedQty.get()),
                new ParameterValue("approvedQty", JDBCType.INTEGER, approvedQty.get()), new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("returnedQty", JDBCType.INTEGER, returnedQty.get()), new ParameterValue("lineNumber", JDBCType.VARCHAR, lineNumber.get()),
                new ParameterValue("lineNumber", JDBCType.FLOAT, netWeight.get())
            };
            getDbAccess().performDbOperation(query, parameterValues);
            // Refreshes the snapshot so that a later update or delete finds the row by the key
            // just inserted.
            vClone = clone();
        } catch (Exception e) {
            // Puts the fields back to the snapshot and clears isCloned, so the next setter takes a
            // new snapshot.
            rollBack();
            this.isCloned = false;
            throw e;
        }
    }

    @Override
    public void update() throws Exception {

        try {
            // SET takes the current values, while WHERE takes the key from vClone. For example,
            // changing itemCode from A to B runs WHERE itemCode='A' and stores B.
            String query = "UPDATE RequestItem SET requestCode=?, quantity=?,releasedQuantity=?,reason=?,itemCode=?,itemName=?,toStoreInitQty=?,acceptedQty=?,approvedQty=?,code=?,returnedQty=?,lineNumber=?,netWeight=? WHERE requestCode=? and itemCode=?";
            ParameterValue[] parameterValues = {
                new ParameterValue("requestCode", JDBCType.VARCHAR, requestCode.get()), new ParameterValue("quantity", JDBCType.INTEGER, quantity.get()),
                new ParameterValue("releasedQuantity", JDBCType.INTEGER, releasedQuantity.get()), new ParameterValue("reason", JDBCType.VARCHAR, reason.get()),
                new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()), new ParameterValue("itemName", JDBCType.VARCHAR, itemName.get()),
                new ParameterValue("toStoreInitQty", JDBCType.INTEGER, toStoreInitQty.get()), new ParameterValue("acceptedQty", JDBCType.INTEGER, acceptedQty.get()),
                new ParameterValue("approvedQty", JDBCType.INTEGER, approvedQty.get()), new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("returnedQty", JDBCType.INTEGER, returnedQty.get()), new ParameterValue("lineNumber", JDBCType.VARCHAR, lineNumber.get()),
                new ParameterValue("netWeight", JDBCType.FLOAT, netWeight.get()), new ParameterValue("requestCode", JDBCType.VARCHAR, vClone.requestCode.get()),
                new ParameterValue("itemCode", JDBCType.VARCHAR, vClone.itemCode.get())
            };
            getDbAccess().performDbOperation(query, parameterValues, true);
            // After success the snapshot holds B, so the next update or delete looks for B.
            vClone = clone();
        } catch (Exception e) {
            // A concurrency failure from the data layer is rethrown as a
            // ConsequentialConcurrencyException carrying the same message; every other exception
            // passes through unchanged and no rollBack is done.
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
        // The key comes from vClone, so unsaved edits to requestCode or itemCode do not change
        // which row is removed.
        String query = "DELETE FROM RequestItem WHERE requestCode=? and itemCode=?";
        ParameterValue[] parameterValues = {new ParameterValue("requestCode", JDBCType.VARCHAR, vClone.requestCode.get()), new ParameterValue("itemCode", JDBCType.VARCHAR, vClone.itemCode.get())
        };
        try {
            // Failures are logged and rethrown, so the caller can tell whether the row was
            // deleted.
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
    public IntegerProperty trackerQty = new SimpleIntegerProperty();
    // Sums the bin quantities and keeps releasedQuantity in step with the total
    public StringBinding totalQtyBinding = new StringBinding() {
        {
            // Depends on the bin list and trackerQty. Replacing a bin or adding or removing one
            // invalidates the binding, but a change inside a bin's own quantity does not unless
            // trackerQty also changes.
            super.bind(new Observable[]{requestItemBins, trackerQty});
        }

        // A field rather than a local variable, because the lambda below cannot assign to a local.
        Integer qty;

        @Override
        protected String computeValue() {
            qty = 0;
            // With no bins this returns "0" without touching releasedQuantity, so that value keeps
            // whatever it held before.
            if (requestItemBins.isEmpty()) {
                return "0";
            }
            if (requestItemBins.size() > 0) {
                requestItemBins.forEach(s -> qty += s.getQuantity());
            }
            // Runs on the first read after an invalidation. Bins with quantities 3 and 5 give "8"
            // and set releasedQuantity to 8 through the setter, which can also take a snapshot and
            // change the object state.
            RequestItem.this.setReleasedQuantity(qty);
            return String.valueOf(qty);
        }
    };

}
