/*
 * Represents one row of the StockItemB2B table as a JavaFX-observable entity that tracks its own
 * edits and can undo them. Each column lives in a property. The setters take a snapshot copy
 * (vclone) while the isclone flag is false, then call changeObjectState. Listeners send direct
 * property changes back through those setters. insert and update bind all thirteen columns,
 * refresh the snapshot on success, and on failure restore every field from it. update matches the
 * row by the snapshot's item code, so a changed code still finds its stored row. Static helpers
 * search and clear tables through a supplied DataAccess.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.StockItemB2BList;
import com.sylator.santa.list.StockItemList;

import java.sql.Date;
import java.sql.JDBCType;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Field setters share one rule: vclone holds the values from before the current series of edits,
 * and isclone records that such a snapshot is already held.
 */
public class StockItemB2B extends DbEntity {

    /**
     * Starts as an empty string, while make, name, size and itemCode start as null.
     */
    private StringProperty storeName = new SimpleStringProperty("");

    public StringProperty storeNameProperty() {
        return this.storeName;
    }

    public String getStoreName() {
        return this.storeName.get();
    }

    /**
     * Like the other field setters, this copies the entity into vclone only when isclone is false
     * and the base class reports cloning as required. clone() sets isclone, so later edits in the
     * same series keep the first snapshot. changeObjectState then marks the entity as modified.
     */
    public void setStoreName(String storeName) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        this.storeName.set(storeName);
        changeObjectState();
    }

    /**
     * The thirteen placeholders are filled in this order by the array built in insert(), so a
     * column added here must be added at the same position there.
     */
    public static String insertQuery = "insert into StockItemB2B  (itemCode,companyName,costPrice,make,"
            + "name,quantity,price,size,netWeight,syncFlag,isActive,lastSyncDate,storeName) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Fourteen placeholders: the thirteen columns in insert order, then the key in the where
     * clause, which update() fills from the snapshot's item code.
     */
    public static String updateQuery = "update StockItemB2B set itemCode=?,companyName=?,costPrice=?,"
            + "make=?,name=?,quantity=?,price=?,size=?,netWeight=?,syncFlag=?,isActive=?,lastSyncDate=?,storeName=? "
            + "where ItemCode=?";
    /**
     * Plain field with no property, snapshot or state change, and not written by insert or update.
     */
    private int sn;

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public boolean isEdit = false;
    /**
     * Cached Company, filled by setParentCompany or loaded on first use by getParentCompany.
     */
    private Company parentCompany;

    /**
     * Neither this constructor nor the next attaches listeners or takes a snapshot, so vclone
     * stays null until clone() runs and direct property edits are not tracked.
     */
    public StockItemB2B() {
        super();
    }

    public StockItemB2B(DataAccess dbAccess) {
        super(dbAccess);
    }

    private FloatProperty netWeight = new SimpleFloatProperty();

    public float getNetWeight() {
        return this.netWeight.get();
    }

    public void setNetWeight(float netWeight) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        this.netWeight.set(netWeight);
        changeObjectState();
    }

    public FloatProperty netWeightProperty() {
        return this.netWeight;
    }

    /**
     * Defaults to true, so a new entity counts as flagged for sync until it is set otherwise.
     */
    private BooleanProperty syncFlag = new SimpleBooleanProperty(true);

    public Boolean getSyncFlag() {
        return this.syncFlag.get();
    }

    public void setSyncFlag(Boolean syncFlag) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        this.syncFlag.set(syncFlag);
        changeObjectState();
    }

    public BooleanProperty syncFlagProperty() {
        return this.syncFlag;
    }

    /**
     * Fields are set straight on the properties before initializeListener runs, so loading values
     * does not go through the setters or mark the entity changed. Only after the state is set to
     * Unchanged is the first snapshot taken, which also sets isclone.
     */
    public StockItemB2B(String itemCode, String companyName, Double costPrice, String make, String name, String size, Date lastSyncDate, Float qty, Float netWeight, Double price, Boolean isActive, Boolean syncFlag, String storeName, DataAccess dt) {
        super(dt);
        this.netWeight.set(netWeight);
        this.itemCode.set(itemCode);
        this.name.set(name);
        this.make.set(make);
        this.size.set(size);
        this.storeName.set(storeName);
        this.costPrice.set(costPrice);
        this.quantity.set(qty);
        this.companyName.set(companyName);
        this.price.set(price);
        this.isActive.set(isActive);
        this.syncFlag.set(syncFlag);
        this.lastSyncDate.set(lastSyncDate);
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        this.initializeListener();
        vclone = clone();
    }

    /**
     * Uses the parent company's DataAccess, so getParentCompany must resolve to a Company or this
     * call fails.
     */
    public boolean existInStockItem() {
        StockItemList stockItemList = new StockItemList(this.getParentCompany().getDbAccess());
        // Matches on name, make and size together, and the parameters are given in placeholder
        // order.
        stockItemList.selectAll("Select * From StockItemB2B where name=? and make=? and size=?", new ParameterValue[]{new ParameterValue("name", JDBCType.VARCHAR, this.name.get()), new ParameterValue("maker", JDBCType.VARCHAR, this.make.get()), new ParameterValue("size", JDBCType.VARCHAR, this.size.get())});
        // True only for exactly one matching row: zero rows or duplicates both give false.
        return stockItemList.getOriginalList().size() == 1;
    }

    private StringProperty make = new SimpleStringProperty();

    public StringProperty makerProperty() {
        return make;
    }

    public String getMake() {
        return make.get();
    }

    public void setMake(String maker) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        this.make.set(maker);
        changeObjectState();
    }

    /**
     * Holds the selling price, stored separately from costPrice.
     */
    private DoubleProperty price = new SimpleDoubleProperty();

    public double getPrice() {
        return this.price.get();
    }

    public void setPrice(double price) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        this.price.set(price);
        changeObjectState();
    }

    public DoubleProperty priceProperty() {
        return this.price;
    }

    private BooleanProperty isActive = new SimpleBooleanProperty();

    public BooleanProperty isActiveProperty() {
        return this.isActive;
    }

    public boolean getIsActive() {
        return this.isActive.get();
    }

    public void setIsActive(boolean isActive) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        this.isActive.set(isActive);
        changeObjectState();
    }

    private StringProperty name = new SimpleStringProperty();

    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        this.name.set(name);
        changeObjectState();
    }
    /**
     * The item code identifies the entity in equals, hashCode, delete and, through the snapshot,
     * in update's where clause.
     */
    private StringProperty itemCode = new SimpleStringProperty();
    /**
     * Set to true by clone(), including the clone() calls in the constructor, insert and update,
     * and reset to false only after a failed insert or update.
     */
    boolean isclone;
    /**
     * Snapshot that rollBack restores from and whose item code update uses as the key.
     */
    public StockItemB2B vclone;

    public StringProperty itemCodeProperty() {
        return itemCode;
    }

    public String getItemCode() {
        return itemCode.get();
    }

    public void setItemCode(String itemCode) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        this.itemCode.set(itemCode);
        changeObjectState();
    }

    /**
     * A random UUID per instance. No query here reads or writes it, so it is not stored.
     */
    private StringProperty tempCode = new SimpleStringProperty(UUID.randomUUID().toString());

    public StringProperty tempCodeProperty() {
        return tempCode;
    }

    private StringProperty size = new SimpleStringProperty();

    public String getSize() {
        return size.get();
    }

    public void setSize(String size) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        this.size.set(size);
        changeObjectState();
    }

    public StringProperty sizeProperty() {
        return size;
    }

    /**
     * Defaults to the current date as a java.sql.Date. The raw property type is why
     * getLastSyncDate casts.
     */
    private ObjectProperty lastSyncDate = new SimpleObjectProperty(Date.valueOf(LocalDate.now()));

    public Date getLastSyncDate() {
        return (Date) this.lastSyncDate.get();
    }

    public void setLastSyncDate(Date LastSyncDate) {
        if (!isclone) {
            if (this.isMustClone()) {
                this.vclone = this.clone();
            }
        }
        this.lastSyncDate.set(LastSyncDate);
        this.changeObjectState();
    }

    public ObjectProperty lastSyncDateProperty() {
        return this.lastSyncDate;
    }
    private DoubleProperty costPrice = new SimpleDoubleProperty();

    public double getCostPrice() {
        return this.costPrice.get();
    }

    public void setCostPrice(double costPrice) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        this.costPrice.set(costPrice);
        changeObjectState();
    }

    public DoubleProperty costPriceProperty() {
        return this.costPrice;
    }

    private FloatProperty quantity = new SimpleFloatProperty();

    public float getQuantity() {
        return this.quantity.get();
    }

    /**
     * The extra vclone check means that after a failed save clears isclone, a quantity change
     * alone keeps the existing snapshot, while the other setters replace it.
     */
    public void setQuantity(float quantity) {
        // only snapshot when no earlier snapshot exists
        if (!isclone && isMustClone() && vclone == null) {
            vclone = clone();
        }
        this.quantity.set(quantity);
        changeObjectState();
    }

    public FloatProperty quantityProperty() {
        return this.quantity;
    }
    private StringProperty companyName = new SimpleStringProperty("");

    public String getCompanyName() {
        return companyName.get();
    }

    public StringProperty companyNameProperty() {
        return companyName;
    }

    /**
     * Goes through the snapshot rule like the other setters, whereas setParentCompany writes the
     * name without taking a snapshot.
     */
    public void setcompanyName(String companyName) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        this.companyName.set(companyName);
        changeObjectState();
    }

    /**
     * Builds a substring pattern for five columns, for example "abc" becomes "%abc%", and returns
     * the item codes of matching rows.
     */
    public static ArrayList<String> searchStockItem(String searchString, DataAccess dt) {

        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        ArrayList<String> result = new ArrayList<>();
        StockItemB2BList stockItemList = new StockItemB2BList(dt);
        tempParamValue.add(new ParameterValue("itemCode", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("companyName", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("make", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("name", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("size", JDBCType.VARCHAR, "%" + searchString + "%"));
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        // A null or empty search runs no query and returns an empty list. The patterns built
        // above, such as "%null%", are then never used.
        if (searchString != null && !searchString.equals("")) {
            stockItemList.select(searchCondition, true, false);
            stockItemList.getOriginalList().forEach(v -> result.add(v.getItemCode()));
        }
        return result;
    }

    /**
     * Searches the StockItem table rather than StockItemB2B, on four columns. A null or empty
     * string returns every StockItem row instead.
     */
    public static StockItemList searchStock(String searchString, DataAccess dt) {
        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        StockItemList stockItemList = new StockItemList(dt);
        tempParamValue.add(new ParameterValue("companyName", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("name", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("itemCode", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("type", JDBCType.VARCHAR, "%" + searchString + "%"));
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        if (searchString != null && !searchString.equals("")) {
            stockItemList.select(searchCondition, true, false);
        } else {
            stockItemList.selectAll("Select * From StockItem", dt.getEmptyParameterValues());
        }
        return stockItemList;
    }

    @Override
    public void insert() throws Exception {
        try {
            ParameterValue[] paramValue = {
                new ParameterValue("itemCode", JDBCType.VARCHAR, this.itemCode.get()),
                new ParameterValue("companyName", JDBCType.VARCHAR, this.companyName.get()),
                new ParameterValue("costPrice", JDBCType.DOUBLE, this.costPrice.get()),
                new ParameterValue("make", JDBCType.VARCHAR, this.make.get()),
                new ParameterValue("name", JDBCType.VARCHAR, this.name.get()),
                new ParameterValue("quantity", JDBCType.FLOAT, this.quantity.get()),
                new ParameterValue("price", JDBCType.DOUBLE, this.price.get()),
                new ParameterValue("size", JDBCType.VARCHAR, this.size.get()),
                new ParameterValue("netWeight", JDBCType.FLOAT, this.netWeight.get()),
                new ParameterValue("syncFlag", JDBCType.CHAR, this.syncFlag.get()),
                new ParameterValue("isActive", JDBCType.CHAR, this.isActive.get()),
                new ParameterValue("lastSyncDate", JDBCType.DATE, this.lastSyncDate.get()),
                new ParameterValue("storeName", JDBCType.VARCHAR, this.storeName.get())};
            this.getDbAccess().performDbOperation(StockItemB2B.insertQuery, paramValue);
            // Refreshes the snapshot to the saved values, which also sets isclone, so later edits
            // start a new series from this state.
            this.vclone = this.clone();}
        catch(Exception ex){
            // rollBack runs before isclone is cleared. While it restores fields, the listeners
            // call the setters, and a false isclone would make them re-snapshot the half-restored
            // entity that rollBack is still reading from. rollBack reads vclone, so a snapshot
            // must exist.
            rollBack();
            // Clearing the flag lets the next setter call take a fresh snapshot of the restored
            // values.
            isclone=false;
            throw ex;
        }
    }

    /**
     * Removes every row in StockItemB2B. Failures are logged and rethrown unchecked.
     */
    public static void deleteAll(DataAccess dt) {
        String query = "Delete from StockItemB2B";
        try {
            dt.performDbOperation(query, dt.getEmptyParameterValues());
        } catch (Exception ex) {
            Logger.getLogger(StockItemB2B.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public void update() throws BaseConcurrencyException, Exception {
        try{
        // The final parameter is the snapshot's item code. If itemCode is changed from "A1" to
        // "B1" before saving, the where clause still targets "A1" and rewrites that row with code
        // "B1".
        ParameterValue[] paramValue = {
            new ParameterValue("itemCode", JDBCType.VARCHAR, this.itemCode.get()),
            new ParameterValue("companyName", JDBCType.VARCHAR, this.companyName.get()),
            new ParameterValue("costPrice", JDBCType.DOUBLE, this.costPrice.get()),
            new ParameterValue("make", JDBCType.VARCHAR, this.make.get()),
            new ParameterValue("name", JDBCType.VARCHAR, this.name.get()),
            new ParameterValue("quantity", JDBCType.FLOAT, this.quantity.get()),
            new ParameterValue("price", JDBCType.DOUBLE, this.price.get()),
            new ParameterValue("size", JDBCType.VARCHAR, this.size.get()),
            new ParameterValue("netWeight", JDBCType.FLOAT, this.netWeight.get()),
            new ParameterValue("syncFlag", JDBCType.CHAR, this.syncFlag.get()),
            new ParameterValue("isActive", JDBCType.CHAR, this.isActive.get()),
            new ParameterValue("lastSyncDate", JDBCType.DATE, this.lastSyncDate.get()),
            new ParameterValue("storeName", JDBCType.VARCHAR, this.storeName.get()),
            new ParameterValue("cloneItemCode", JDBCType.VARCHAR, this.vclone.itemCode.get())};
        this.getDbAccess().performDbOperation(StockItemB2B.updateQuery, paramValue, true);
        // After a successful update the snapshot holds the new code, so the next update keys on
        // "B1".
        this.vclone = this.clone();
        }
        catch(Exception ex){
           rollBack();
            isclone=false;
            // A concurrency failure is replaced by a new exception carrying a reload message and
            // no cause. Other exceptions are rethrown unchanged after the same restore.
            if (ex instanceof BaseConcurrencyException) {
                throw new BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
            }
            throw ex;
        }
    }

    @Override
    public void delete() {
        // Errors are logged and rethrown unchecked, so callers can tell the row was not removed.
        String query = "Delete from \"StockItemB2B\" where itemCode=? ";
        try {
            // Keys on the current item code, not the snapshot's, so an unsaved code change makes
            // this target a different row than update would.
            this.getDbAccess().performDbOperation(query, new ParameterValue[]{new ParameterValue("itemCode", JDBCType.VARCHAR, this.itemCode.get())});
        } catch (Exception ex) {
            Logger.getLogger(StockItemB2B.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Searchable getSearchable() {
        // Describes the StockItem table and the five columns searchStockItem also matches, for use
        // by generic search code.
        Searchable sb = new Searchable();
        sb.setTableName("StockItem");
        String[] parameters = {"itemCode", "companyName", "make", "name", "size"};
        sb.setParameters(parameters);
        return sb;
    }

    @Override
    public StockItemB2B clone() {
        StockItemB2B cloneTemp = new StockItemB2B(this.getDbAccess());
        cloneTemp.setMustClone(false);
        cloneTemp.itemCode.set(this.itemCode.get());
        cloneTemp.netWeight.set(this.netWeight.get());
        cloneTemp.name.set(this.name.get());
        cloneTemp.make.set(this.make.get());
        cloneTemp.size.set(this.size.get());
        cloneTemp.price.set(this.price.get());
        cloneTemp.costPrice.set(this.costPrice.get());
        cloneTemp.quantity.set(this.quantity.get());
        cloneTemp.lastSyncDate.set(this.lastSyncDate.get());
        cloneTemp.storeName.set(this.storeName.get());
        cloneTemp.syncFlag.set(this.syncFlag.get());
        cloneTemp.isActive.set(this.isActive.get());
        cloneTemp.companyName = this.companyName;
        cloneTemp.setMustClone(true);
        // Marks this entity, not the copy, as holding a snapshot, which stops the setters from
        // snapshotting again.
        this.isclone=true;
        return cloneTemp;
    }
    
    /**
     * Copies the snapshot's values into the existing property objects, so bindings and
     * listeners on them stay in place.
     */
    private void rollBack(){
       // Setting values that differ from the current ones fires the listeners, which call the
       // setters. isclone is still true at this point, so they mark the state changed without
       // replacing vclone.
       this.itemCode.set(this.vclone.itemCode.get());
       this.name.set(this.vclone.name.get());
       this.storeName.set(this.vclone.storeName.get());
       this.netWeight.set(this.vclone.netWeight.get());
       this.make.set(this.vclone.make.get());
       this.size.set(this.vclone.size.get());
       this.price.set(this.vclone.price.get());
       this.costPrice.set(this.vclone.costPrice.get());
       this.quantity.set(this.vclone.quantity.get());
       this.lastSyncDate.set(this.vclone.lastSyncDate.get());
       this.syncFlag.set(this.vclone.syncFlag.get());
       this.isActive.set(this.vclone.isActive.get());
       this.companyName.set(this.vclone.companyName.get());
      // Re-enables cloning so the next edit series can snapshot once isclone is cleared.
      this.setMustClone(true);
    }

    /**
     * A null company stores an empty name. companyName has no listener and no snapshot is taken
     * here, so the state change is signalled explicitly.
     */
    public void setParentCompany(Company cp) {
        this.parentCompany = cp;
        this.companyName.set(cp == null ? "" : cp.getName());
        this.changeObjectState();

    }

    /**
     * Looks up the Company whose name equals companyName and takes the first row. With no match
     * parentCompany is left unchanged.
     */
    public void loadParentCompany() {
        CompanyDataList compList = new CompanyDataList(this.getDbAccess());
        ParameterValue[] paramValue = {new ParameterValue("name", JDBCType.VARCHAR, this.companyName.get())};
        String query = "Select * From Company where name=?";
        compList.selectAll(query, paramValue);
        if (compList.getOriginalList().size() > 0) {
            this.parentCompany = compList.getOriginalList().get(0);
        }
    }

    /**
     * Lazy load: while no company matches, parentCompany stays null, so every call queries again
     * and returns null.
     */
    public Company getParentCompany() {
        if (this.parentCompany == null) {
            this.loadParentCompany();
        }
        return this.parentCompany;
    }

    @Override
    public void beforeInsert() {
    }

    @Override
    public void afterInsert() {
        // A saved entity counts as Unchanged until its next edit.
        this.setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate() {
    }

    @Override
    public void afterUpdate() {
        // As with insert, a successful update leaves the entity Unchanged.
        this.setState(ObjectState.Unchanged);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof StockItemB2B)) {
            return false;
        } else {
            StockItemB2B stockItem = (StockItemB2B) object;
            if(stockItem.itemCode.get()==null || this.itemCode.get() ==null){
                return false;
            }
            return this.itemCode.get().equals(stockItem.itemCode.get());

        }

    }

    @Override
    public int hashCode() {
        String code = this.itemCode.get();
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public void initializeListener() {
        this.make.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setMake(newValue);
            }
        });
        this.name.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setName(newValue);
            }
        });
        this.storeName.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setStoreName(newValue);
            }
        });
        this.size.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setSize(newValue);
            }
        });
        this.price.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // A DoubleProperty reports its new value as a Double, so the cast holds.
                setPrice((Double) newValue);
            }
        });
        this.costPrice.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setCostPrice((Double) newValue);
            }
        });
        this.quantity.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // A FloatProperty reports a Float, matching setQuantity's float parameter after
                // unboxing.
                setQuantity((Float) newValue);
            }
        });
        this.storeName.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setStoreName(newValue);
            }
        });
    }

}
