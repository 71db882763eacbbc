/*
 * StockItem is an observable, in-memory copy of one row of the StockItem table, holding prices,
 * quantities, descriptive text, an image and flags, with lazy lookups of its Company, Unit and
 * serials. Most setters first snapshot the persisted fields into vclone, doing so only while
 * isclone is false. They then change the value and call changeObjectState so the base entity
 * records the edit. insert and update write 22 columns in the order of the static SQL strings, and
 * update finds the row by the snapshot's itemCode. A success takes a fresh snapshot; a failure
 * runs rollBack and clears isclone so the next edit snapshots again.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.ProductSerialDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.UnitDataList;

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

public class StockItem extends DbEntity {

    //begin store name property
    
    private StringProperty storeName = new SimpleStringProperty("");

    public StringProperty storeNameProperty() {
        return storeName;
    }

    public String getStoreName() {
        return storeName.get();
    }

    public void setStoreName(String storeName) {
        this.storeName.set(storeName);
    }
    
    //end store name property
    public static String insertQuery = "insert into StockItem  ("
            + "itemCode,companyName,costPrice,image,maker,name,"
            + "preload,quantity,cnsQty,dspQty,sellingPrice,size,stockUnit,"
            + "type,directPurchaseQty,dateLastSold,priceB2B,isActive,"
            + "syncFlag,manufacture,itemUnit,netWeight)"
            + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * The same 22 columns in the same order, plus a 23rd placeholder for the WHERE clause. update
     * fills it with vclone's itemCode, so an item whose code was edited is still found under the
     * code it was loaded or last saved with.
     */
    public static String updateQuery = "update StockItem set itemCode=?,companyName=?,costPrice=?,"
            + "image=?,maker=?"
            + ",name=?,preload=?,quantity=?,"
            + "cnsQty=?,dspQty=?,sellingPrice=?"
            + ",size=?,stockUnit=?,type=?,directPurchaseQty=?"
            + ",dateLastSold=?, priceB2B=?,isActive=?,syncFlag=?,"
            + "manufacture=?,itemUnit=?,netWeight=?"
            + " where ItemCode=?";

    /**
     * Field initializers run after the superclass constructor, so getDbAccess() here returns
     * whatever DataAccess the chosen constructor passed to super; loadSerials fills this list.
     */
    private ProductSerialDataList serials = new ProductSerialDataList(this.getDbAccess());

    public ProductSerialDataList getSerials() {
        return serials;
    }

    public int totalQty;
    
    /**
     * Only quantity is truncated before the float addition, and the sum is truncated again:
     * quantity 2.7, cnsQty 1.5 and dspQty 0.4 give 2 + 1.5 + 0.4 = 3.9, stored as 3.
     */
    public void setTotalQty() {
        totalQty = (int) ((int) this.quantityProperty().get() + this.cnsQtyProperty().get() + this.dspQtyProperty().get());
    }
    public int getTotalQty() {
        // Recomputes the same sum on every call, so the result is current even if setTotalQty was
        // never called or the quantities changed since.
        totalQty = (int) ((int) this.quantityProperty().get() + this.cnsQtyProperty().get() + this.dspQtyProperty().get());
        return totalQty;
    }

    private StringProperty syncError = new SimpleStringProperty("");

    public StringProperty syncErrorProperty() {
        return syncError;
    }

    public String getSyncError() {
        return syncError.get();
    }

    /**
     * Pattern most setters follow: when isclone is false and cloning is enabled, clone() stores
     * the persisted fields in vclone and sets isclone, so later edits keep that first snapshot as
     * the rollback point. syncError itself is not saved to the database, cloned or rolled back.
     */
    public void setSyncError(String syncError) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = this.clone();
            }

        }
        this.syncError.set(syncError);
        changeObjectState();
    }

    private StringProperty manufacture = new SimpleStringProperty("");

    public StringProperty manufactureProperty() {
        return manufacture;
    }

    public String getManufacture() {
        return manufacture.get();
    }

    public void setManufacture(String manufacture) {
        if (!isclone) {

            if (isMustClone()) {
                vclone = this.clone();
            }

        }
        // manufacture is a persisted column, so after this change insert and update write it and
        // rollBack restores it from vclone.
        this.manufacture.set(manufacture);
        changeObjectState();
    }

    private StringProperty itemUnit = new SimpleStringProperty("");

    public StringProperty itemUnitProperty() {
        return itemUnit;
    }

    public String getItemUnit() {
        return itemUnit.get();
    }

    public void setItemUnit(String itemUnit) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = this.clone();
            }
        }
        this.itemUnit.set(itemUnit);
        changeObjectState();
    }

    public int getSn() {
        return sn;
    }

    /**
     * sn is a plain field; setting it takes no snapshot, marks nothing changed and is never
     * written to the database.
     */
    public void setSn(int sn) {
        this.sn = sn;
    }

    public boolean isEdit = false;
 

    /**
     * Caches filled on demand by getParentCompany and getParentUnit; the database stores only the
     * names kept in companyName and stockUnit.
     */
    private Company parentCompany;
    private Unit parentUnit;

    /**
     * Attaches no listeners and takes no snapshot, so vclone stays null until a setter clones.
     */
    public StockItem() {
    }
    
    /**
     * clone() builds its copies with this constructor, which skips initializeListener, so
     * snapshots carry no change listeners.
     */
    public StockItem(DataAccess dbAccess){
        super(dbAccess);
       
    }

    private FloatProperty dspQty = new SimpleFloatProperty();

    public int getDspQty() {
        // The value is stored as a float but returned truncated, e.g. 3.9 reads as 3;
        // dspQtyProperty gives the exact value.
        return (int) dspQty.get();
    }

    public void setDspQty(float dspQty) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = this.clone();
            }

        }
        this.dspQty.set(dspQty);
        changeObjectState();
    }

    public FloatProperty dspQtyProperty() {
        return dspQty;
    }

    private FloatProperty netWeight = new SimpleFloatProperty();

    public float getNetWeight() {
        return netWeight.get();
    }

    public void setNetWeight(float netWeight) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.netWeight.set(netWeight);
        changeObjectState();
    }

    public FloatProperty netWeightProperty() {
        return netWeight;
    }

    private FloatProperty cnsQty = new SimpleFloatProperty();

    /**
     * Filled only by the first full constructor; insert, update and clone do not use them.
     */
    public String serial;
    public String status;
    public String whsCode;
    public int sysSerial;

    /**
     * Truncates like getDspQty: a stored 2.5 is returned as 2.
     */
    public int getCnsQty() {
        return (int) cnsQty.get();
    }

    public void setCnsQty(float cnsQty) {
        if (!isclone && isMustClone()) {

            vclone = this.clone();

        }
        this.cnsQty.set(cnsQty);
        changeObjectState();
    }

    public FloatProperty cnsQtyProperty() {
        return cnsQty;
    }

    /**
     * New items start with the flag true; insert and update send it as a CHAR parameter.
     */
    private BooleanProperty syncFlag = new SimpleBooleanProperty(true);

    public Boolean getSyncFlag() {
        return syncFlag.get();
    }

    public void setSyncFlag(Boolean syncFlag) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = this.clone();
            }
        }
        this.syncFlag.set(syncFlag);
        changeObjectState();
    }

    public BooleanProperty syncFlagProperty() {
        return syncFlag;
    }

    /**
     * Values go straight into the properties before any listener exists, so no setter runs during
     * loading. The item is then marked Unchanged, cloning is enabled, listeners are attached and
     * vclone is taken, which also sets isclone so the loaded values remain the rollback point. The
     * boxed numeric and Boolean arguments must not be null, because they are unboxed into
     * primitive properties.
     */
    public StockItem(String itemCode, String companyName, Double costPrice,
            byte[] image, String maker, String name,
            Boolean preload, Float quantity,
            Float cnsQty, Float dspQty,
            Double sellingPrice, String size,
            String stockUnit, String type,
            double directPurchaseQty, Date dateLastSold,
            Double priceB2B, String serial,
            String status, Integer sysSerial,
            String whsCode, String manufacture,
            String itemUnit, Float netWeight,DataAccess dt) {
        super(dt);
        this.manufacture.set(manufacture);
        this.netWeight.set(netWeight);
        this.itemUnit.set(itemUnit);
        this.whsCode = whsCode;
        this.status = status;
        this.sysSerial = sysSerial;
        this.serial = serial;
        this.itemCode.set(itemCode);
        this.name.set(name);
        this.dspQty.set(dspQty);
        this.cnsQty.set(cnsQty);
        this.maker.set(maker);
        this.size.set(size);
        this.type.set(type);
        this.image.set(image);
        this.sellingPrice.set(sellingPrice);
        this.costPrice.set(costPrice);
        this.quantity.set(quantity);
        this.directPurchaseQty.set(directPurchaseQty);
        this.dateLastSold.set(dateLastSold);
        this.stockUnit = stockUnit;
        this.preload.set(preload);
        this.companyName = companyName;
        this.priceB2B.set(priceB2B);
        setState(ObjectState.Unchanged);
        this.setMustClone(true);
        initializeListener();
        this.vclone = this.clone();

    }

    /**
     * Same loading sequence as the constructor above, but it takes isActive and syncFlag instead
     * of serial and warehouse fields, matching the columns of insertQuery; boxed arguments must
     * again be non-null.
     */
    public StockItem(String itemCode, String companyName, Double costPrice,
            byte[] image, String maker, String name,
            Boolean preload, Float quantity, Float cnsQty,
            Float dspQty, Double sellingPrice,
            String size, String stockUnit, String type,
            double directPurchaseQty, Date dateLastSold,
            Double priceB2B, Boolean isActive, Boolean syncFlag,
            String manufacture, String itemUnit, float netWeight,DataAccess dt) {
        super(dt);
        this.manufacture.set(manufacture);
        this.netWeight.set(netWeight);
        this.itemUnit.set(itemUnit);
        this.syncFlag.set(syncFlag);
        this.isActive.set(isActive);
        this.itemCode.set(itemCode);
        this.name.set(name);
        this.dspQty.set(dspQty);
        this.cnsQty.set(cnsQty);
        this.maker.set(maker);
        this.size.set(size);
        this.type.set(type);
        this.image.set(image);
        this.sellingPrice.set(sellingPrice);
        this.costPrice.set(costPrice);
        this.quantity.set(quantity);
        this.directPurchaseQty.set(directPurchaseQty);
        this.dateLastSold.set(dateLastSold);
        this.stockUnit = stockUnit;
        this.preload.set(preload);
        this.companyName = companyName;
        this.priceB2B.set(priceB2B);
        setState(ObjectState.Unchanged);
        this.setMustClone(true);
        initializeListener();
        this.vclone = this.clone();

    }
    
    /**
     * No DataAccess is passed here; existInStockItem uses the company's instead. setIsActive and
     * setParentCompany run before initializeListener, so those two assignments fire no listeners.
     */
    public StockItem(String name, String maker, String type, String size,boolean isSelected, Company company) {
        this.name.set(name);
        this.maker.set(maker);
        this.size.set(size);
        this.type.set(type);
        setIsActive(isSelected);
        setParentCompany(company);
        initializeListener();
    }

    public boolean existInStockItem() {
        // Runs on the parent company's DataAccess, so getParentCompany must resolve to a company,
        // either set directly or found by companyName.
        StockItemList stockItemList = new StockItemList(getParentCompany().getDbAccess());
        stockItemList.selectAll("Select * From StockItem where name=? and maker=? and type=? and size=?"
                , new ParameterValue[]{
                    new ParameterValue("name", JDBCType.VARCHAR, name.get())
                    , new ParameterValue("maker", JDBCType.VARCHAR, maker.get())
                    , new ParameterValue("type", JDBCType.VARCHAR, type.get())
                    , new ParameterValue("size", JDBCType.VARCHAR, size.get())});
        // True only when exactly one row matches all four fields; no match and duplicate matches
        // both return false.
        if (stockItemList.getOriginalList().size() == 1) {
            return true;
        } else {
            return false;
        }
    }

    public float getPrevBalaceBfQty() {
        return prevBalanceBfQty;
    }

    /**
     * prevBalanceBfQty is a plain field outside the snapshot and persistence cycle, so setting it
     * does not mark the item changed.
     */
    public void setPrevBalaceBfQty(float prevBalanceBfQty) {
        this.prevBalanceBfQty = prevBalanceBfQty;
    }

    private float prevBalanceBfQty;
    private StringProperty maker = new SimpleStringProperty();
    private int sn;

    public StringProperty makerProperty() {
        return maker;
    }

    /**
     * getGroups and setGroups read and write the maker property, the same value as getMaker and
     * setMaker.
     */
    public String getGroups() {
        return maker.get();
    }

    public void setGroups(String maker) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.maker.set(maker);
        changeObjectState();
    }
    /**
     * Observable and snapshot-triggering, but not among the persisted, cloned or rolled-back
     * fields.
     */
    private StringProperty subGroup_name = new SimpleStringProperty();

    public StringProperty subGroup_nameProperty() {
        return subGroup_name;
    }

    public String getSubGroup_name() {
        return subGroup_name.get();
    }

    public void setSubGroup_name(String subGroup_name) {

        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }

        this.subGroup_name.set(subGroup_name);
        changeObjectState();
    }
    private DoubleProperty priceB2B = new SimpleDoubleProperty();

    public double getPriceB2B() {
        return this.priceB2B.get();
    }

    public void setPriceB2B(double priceB2B) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }

        this.priceB2B.set(priceB2B);
        changeObjectState();
    }

    public DoubleProperty priceB2BProperty() {
        return priceB2B;
    }

    /**
     * Sent to the database as a CHAR parameter; the conversion from boolean is left to DataAccess.
     */
    private BooleanProperty isActive = new SimpleBooleanProperty();

    public BooleanProperty isActiveProperty() {
        return isActive;
    }

    public boolean getIsActive() {
        return this.isActive.get();
    }

    public void setIsActive(boolean isActive) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.isActive.set(isActive);
        changeObjectState();
    }

    private BooleanProperty isReplaced = new SimpleBooleanProperty();

    public BooleanProperty isReplacedProperty() {
        return isReplaced;
    }

    public boolean getIsReplaced() {
        return this.isReplaced.get();
    }

    /**
     * Unlike the other setters, this takes no snapshot and does not call changeObjectState, so
     * toggling it leaves the object state as it was.
     */
    public void setIsReplaced(boolean isReplaced) {
        this.isReplaced.set(isReplaced);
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
                vclone = this.clone();
            }
        }
        this.name.set(name);
        changeObjectState();
    }
    /**
     * Row key: delete, equals and loadSerials match on the current value, while update matches on
     * vclone's copy.
     */
    private StringProperty itemCode = new SimpleStringProperty();
    /**
     * True once a snapshot is held in vclone. clone() sets it on the source object; only a failed
     * insert or update clears it.
     */
    boolean isclone;
    /**
     * Snapshot of the 22 persisted fields. update reads its itemCode for the WHERE clause, and
     * rollBack restores from it.
     */
    public StockItem vclone;

    public StringProperty itemCodeProperty() {
        return itemCode;
    }

    public String getItemCode() {
        return itemCode.get();
    }

    /**
     * Taking the snapshot before the change is what lets update rename a row: with vclone holding
     * "A1", setting "A2" produces itemCode='A2' where ItemCode='A1'.
     */
    public void setItemCode(String itemCode) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.itemCode.set(itemCode);
        changeObjectState();
    }
    /**
     * A random UUID per instance with no setter. It is neither persisted nor cloned, so a clone
     * gets a different value.
     */
    private StringProperty tempCode = new SimpleStringProperty(UUID.randomUUID().toString());

    public StringProperty tempCodeProperty() {
        return tempCode;
    }

    public String getMaker() {
        return maker.get();
    }

    public void setMaker(String maker) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = this.clone();
            }

        }
        this.maker.set(maker);
        changeObjectState();
    }

    private StringProperty size = new SimpleStringProperty();

    public String getSize() {
        return size.get();
    }

    public void setSize(String size) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = this.clone();
            }
        }
        this.size.set(size);
        changeObjectState();
    }

    public StringProperty sizeProperty() {
        return size;
    }

    private StringProperty type = new SimpleStringProperty();

    public String getType() {
        return type.get();
    }

    public void setType(String type) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = this.clone();
            }
        }
        this.type.set(type);
        changeObjectState();
    }

    public StringProperty typeProperty() {
        return type;
    }

    /**
     * Defaults to the current date when the object is built. The property is raw, so
     * getDateLastSold casts to java.sql.Date and fails on any other value type.
     */
    private ObjectProperty dateLastSold = new SimpleObjectProperty(Date.valueOf(LocalDate.now()));

    public Date getDateLastSold() {
        return (Date) dateLastSold.get();
    }

    public void setDateLastSold(Date dateLastSold) {

        if (!isclone) {

            if (isMustClone()) {
                vclone = this.clone();
            }

        }
        this.dateLastSold.set(dateLastSold);
        changeObjectState();
    }

    public ObjectProperty dateLastDateProperty() {
        return dateLastSold;
    }

    /**
     * clone copies the array reference, so the snapshot shares the same bytes; replace the array
     * rather than editing it in place, or rollBack cannot restore the old image.
     */
    private ObjectProperty<byte[]> image = new SimpleObjectProperty();

    public byte[] getImage() {
        return image.get();
    }

    public void setImage(byte[] image) {

        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.image.set(image);
        changeObjectState();
    }

    public ObjectProperty<byte[]> imageProperty() {
        return image;
    }
    private DoubleProperty sellingPrice = new SimpleDoubleProperty();

    public double getSellingPrice() {
        return sellingPrice.get();
    }

    public void setSellingPrice(double sellingPrice) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.sellingPrice.set(sellingPrice);
        changeObjectState();
    }

    public DoubleProperty sellingPriceProperty() {
        return sellingPrice;
    }
    private DoubleProperty costPrice = new SimpleDoubleProperty();

    public double getCostPrice() {
        return costPrice.get();
    }

    public void setCostPrice(double costPrice) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.costPrice.set(costPrice);
        changeObjectState();
    }

    public DoubleProperty costPriceProperty() {
        return costPrice;
    }
    private FloatProperty quantity = new SimpleFloatProperty();

    public float getQuantity() {
        return quantity.get();
    }

    public void setQuantity(float quantity) {
        // Unlike the other setters, this one also requires vclone to be null, so it snapshots only
        // when no snapshot has ever existed. It then refreshes displayQuantity, which may query
        // the Unit table through getParentUnit.
        if (!isclone && isMustClone() && vclone == null) {
            vclone = this.clone();
        }
        this.quantity.set(quantity);
        setDisplayQuantity();
        changeObjectState();
    }

    public FloatProperty quantityProperty() {
        return quantity;
    }
    private FloatProperty quantityWithdraw = new SimpleFloatProperty();

    public float getQuantityWithDraw() {
        return quantityWithdraw.get();
    }

    public void setQuantityWithDraw(float quantityWithDraw) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.quantityWithdraw.set(quantityWithDraw);
        changeObjectState();
    }

    public FloatProperty quantityWithdrawProperty() {
        return quantityWithdraw;
    }
    private FloatProperty replacementValue = new SimpleFloatProperty();

    public float getReplacementValue() {
        return replacementValue.get();
    }

    public void setReplacementValue(float replacementValue) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.replacementValue.set(replacementValue);
        changeObjectState();
    }

    public FloatProperty replacementValueProperty() {
        return replacementValue;
    }
    private StringProperty comment = new SimpleStringProperty();

    public String getComment() {
        return comment.get();
    }

    public StringProperty commentProperty() {
        return comment;
    }

    public void setComment(String comment) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.comment.set(comment);
        changeObjectState();
    }
    /**
     * Derived text built by setDisplayQuantity; it is never persisted.
     */
    private StringProperty displayQuantity = new SimpleStringProperty();
    /**
     * Unit name saved in the stockUnit column; loadParentUnit looks up the Unit row by this name.
     */
    private String stockUnit;

    public String getDisplayQuantity() {
        // Recomputes before reading so the text matches the current quantity and unit.
        setDisplayQuantity();
        return this.displayQuantity.get();
    }

    // shows the quantity as whole parent units plus the remaining pieces
    public void setDisplayQuantity() {

        // Zero is handled before any unit lookup, so "0 pieces" appears even when no unit exists.
        if (getQuantity() == 0) {
            displayQuantity.set("0 pieces");
        } else if (this.getParentUnit() != null) {

            // With quantity 25 and a unit quantity of 12, 25 / 12 gives 2.0833333, and splitting
            // at the dot keeps "2". 25 % 12 gives 1.0, producing "2 <unit name> 1.0 pieces"; with
            // 24 the remainder is 0 and the pieces part is empty. If no unit is found, the
            // previous text stays unchanged.
            String whole = String.valueOf((getQuantity() / getParentUnit().getQuantity()));
            String temparr[] = whole.split("\\.");
            float mod = getQuantity() % getParentUnit().getQuantity();
            displayQuantity.set(temparr[0] + " " + getParentUnit().getName() + " "
                    + (mod > 0 ? mod + " pieces" : ""));

        }

    }

    /**
     * Same whole-units-plus-pieces format, applied to directPurchaseQty; zero yields "0 <unit
     * name>". This method needs a resolvable parent unit on every path, including zero.
     */
    public String getDisplayQuantityCOnverted() {
        if (directPurchaseQty.get() == 0.0) {
            return 0 + " " + this.getParentUnit().getName();
        }
        String whole = String.valueOf(this.directPurchaseQty.get() / (this.getParentUnit().getQuantity()));
        String temparr[] = whole.split("\\.");
        float mod = (float) (this.directPurchaseQty.get() % this.getParentUnit().getQuantity());
        return temparr[0] + " " + this.getParentUnit().getName() + " "
                + (mod > 0 ? mod + " pieces" : "");
    }

    public StringProperty displayQuantityProperty() {

        // Recomputed on each access, and setQuantity refreshes it, so a bound control sees
        // quantity changes made through the setter.
        setDisplayQuantity();

        return displayQuantity;
    }

    public String getStockUnit() {
        return stockUnit;
    }

    public void setStockUnit(String stockUnit) {
        // Changes only the name: no snapshot, no changeObjectState, and an already cached
        // parentUnit is kept, so getParentUnit returns the old unit until the cache is replaced.
        this.stockUnit = stockUnit;
    }
    private BooleanProperty preload = new SimpleBooleanProperty();
    /**
     * Saved in the companyName column; setParentCompany keeps it in step with parentCompany.
     */
    private String companyName;

    public boolean isPreload() {
        return preload.get();
    }

    public void setPreload(boolean preload) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.preload.set(preload);
        changeObjectState();
    }

    public BooleanProperty prealoadProperty() {
        return preload;
    }
    private DoubleProperty directPurchaseQty = new SimpleDoubleProperty();

    public double getDirectPurchaseQty() {
        return directPurchaseQty.get();
    }

    public void setDirectPurchaseQty(double directPurchaseQty) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.directPurchaseQty.set(directPurchaseQty);
        changeObjectState();
    }

    public DoubleProperty directPurchaseQtyProperty() {
        return directPurchaseQty;
    }

    /**
     * Each of the six ParameterValues wraps the text in % wildcards for a pattern match, and
     * StockItemList.select receives all of them. A null or empty search returns an empty list
     * without querying; otherwise the matching item codes are returned.
     */
    public static ArrayList<String> searchStockItem(String searchString,DataAccess dt) {
        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        ArrayList<String> result = new ArrayList<>();
        StockItemList stockItemList = new StockItemList(dt);
        tempParamValue.add(new ParameterValue("barCode", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("companyName", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("maker", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("name", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("size", JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("type", JDBCType.VARCHAR, "%" + searchString + "%"));
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        // The patterns are built before this check, but with null or empty input they are never
        // sent.
        if (searchString != null && !searchString.equals("")) {
            stockItemList.select(searchCondition, true, false);
            stockItemList.getOriginalList().forEach(v -> result.add(v.getItemCode()));
        }
        return result;
    }

    /**
     * Matches the text against four columns; a null or empty search returns every row through
     * selectAll instead.
     */
    public static StockItemList searchStock(String searchString,DataAccess dt) {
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
        // On failure rollBack restores the snapshot, which must exist in vclone, and isclone is
        // cleared so the next setter takes a new snapshot; the original exception is then
        // rethrown.
        try {
            ParameterValue[] paramValue
                    = {new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()),
                        new ParameterValue("companyName", JDBCType.VARCHAR, companyName),
                        new ParameterValue("costPrice", JDBCType.DOUBLE, costPrice.get()),
                        new ParameterValue("image", JDBCType.BINARY, image.get()),
                        new ParameterValue("maker", JDBCType.VARCHAR, maker.get()),
                        new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                        new ParameterValue("preload", JDBCType.CHAR, preload.get()),
                        new ParameterValue("quantity", JDBCType.FLOAT, quantity.get()),
                        new ParameterValue("cnsQty", JDBCType.FLOAT, cnsQty.get()),
                        new ParameterValue("dspQty", JDBCType.FLOAT, dspQty.get()),
                        new ParameterValue("sellingPrice", JDBCType.DOUBLE, sellingPrice.get()),
                        new ParameterValue("size", JDBCType.VARCHAR, size.get()),
                        new ParameterValue("stockUnit", JDBCType.VARCHAR, stockUnit),
                        new ParameterValue("type", JDBCType.VARCHAR, type.get()),
                        new ParameterValue("directPurchaseQty", JDBCType.DOUBLE, directPurchaseQty.get()),
                        new ParameterValue("dateLastSold", JDBCType.DATE, dateLastSold.get()),
                        new ParameterValue("priceB2B", JDBCType.DOUBLE, priceB2B.get()),
                        new ParameterValue("isActive", JDBCType.CHAR, isActive.get()),
                        new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get()),
                        new ParameterValue("manufacture", JDBCType.VARCHAR, manufacture.get()),
                        new ParameterValue("itemUnit", JDBCType.VARCHAR, itemUnit.get()),
                        new ParameterValue("netWeight", JDBCType.FLOAT, netWeight.get())};

            this.getDbAccess().performDbOperation(insertQuery, paramValue);
            // The new snapshot equals what was just stored, and clone() sets isclone, so later
            // edits roll back to this saved state.
            this.vclone = this.clone();

        } catch (Exception ex) {
            this.rollBack();
            this.isclone = false;
            throw ex;
        }
    }

    /**
     * Removes every row. Errors are logged and swallowed, so the caller cannot tell a failed
     * delete from a successful one.
     */
    public static void deleteAll(DataAccess dt) {
        String query = "Delete from StockItem";
        try {
            dt.performDbOperation(query, dt.getEmptyParameterValues());
        } catch (Exception ex) {
            Logger.getLogger(StockItem.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void update() throws BaseConcurrencyException, Exception {
        try {
            // The 23rd value, vclone's itemCode, fills the WHERE placeholder, so vclone must be
            // non-null before update is called.
            ParameterValue[] paramValue
                    = {new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get()),
                        new ParameterValue("companyName", JDBCType.VARCHAR, companyName),
                        new ParameterValue("costPrice", JDBCType.DOUBLE, costPrice.get()),
                        new ParameterValue("image", JDBCType.BINARY, image.get()),
                        new ParameterValue("maker", JDBCType.VARCHAR, maker.get()),
                        new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                        new ParameterValue("preload", JDBCType.CHAR, preload.get()),
                        new ParameterValue("quantity", JDBCType.FLOAT, quantity.get()),
                        new ParameterValue("cnsQty", JDBCType.FLOAT, cnsQty.get()),
                        new ParameterValue("dspQty", JDBCType.FLOAT, dspQty.get()),
                        new ParameterValue("sellingPrice", JDBCType.DOUBLE, sellingPrice.get()),
                        new ParameterValue("size", JDBCType.VARCHAR, size.get()),
                        new ParameterValue("stockUnit", JDBCType.VARCHAR, stockUnit),
                        new ParameterValue("type", JDBCType.VARCHAR, type.get()),
                        new ParameterValue("directPurchaseQty", JDBCType.DOUBLE, directPurchaseQty.get()),
                        new ParameterValue("dateLastSold", JDBCType.DATE, dateLastSold.get()),
                        new ParameterValue("priceB2B", JDBCType.DOUBLE, priceB2B.get()),
                        new ParameterValue("isActive", JDBCType.CHAR, isActive.get()),
                        new ParameterValue("syncFlag", JDBCType.CHAR, syncFlag.get()),
                        new ParameterValue("manufacture", JDBCType.VARCHAR, manufacture.get()),
                        new ParameterValue("itemUnit", JDBCType.VARCHAR, itemUnit.get()),
                        new ParameterValue("netWeight", JDBCType.FLOAT, netWeight.get()),
                        new ParameterValue("cloneItemCode", JDBCType.VARCHAR, vclone.itemCode.get())};

            this.getDbAccess().performDbOperation(updateQuery, paramValue, true);

            // Refreshes the snapshot to the stored values, ready for the next edit and possible
            // rollback.
            this.vclone = this.clone();
        } catch (Exception ex) {

            // Restores the snapshot before rethrowing. A BaseConcurrencyException is replaced by a
            // new one carrying a message for the user; any other exception propagates unchanged.
            this.rollBack();
            this.isclone = false;
            if (ex instanceof BaseConcurrencyException) {
                throw new BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
            }
            throw ex;
        }
    }

    @Override
    public void delete() throws Exception {
        // Matches on the current itemCode rather than vclone's, so an unsaved code edit changes
        // which row is deleted.
        String query = "Delete from \"StockItem\" where itemCode=? ";

        // Errors are logged and rethrown, so delete() does not return normally when the delete
        // fails.
        try {
            this.getDbAccess().performDbOperation(query, new ParameterValue[]{
                new ParameterValue("itemCode", JDBCType.VARCHAR, itemCode.get())});
        } catch (Exception ex) {
            Logger.getLogger(StockItem.class
                    .getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }

    }

    @Override
    public Searchable getSearchable() {
        // Names the table and the seven text columns offered to generic searches; prices,
        // quantities and the image are not among them.
        Searchable sb = new Searchable();
        sb.setTableName("StockItem");
        String parameters[] = {"itemCode", "companyName", "maker", "name", "size", "stockUnit", "type"};
        sb.setParameters(parameters);
        return sb;
    }

    @Override
    public StockItem clone() {
        // Builds a listener-free copy holding the 22 persisted fields; storeName, comment,
        // syncError, the withdraw and replacement values and both parent caches are not copied.
        // The side effect lands on the source: this.isclone becomes true, so its setters stop
        // snapshotting.
        StockItem cloneTemp = new StockItem(this.getDbAccess());
        cloneTemp.setMustClone(false);
        cloneTemp.itemCode.set(itemCode.get());
        cloneTemp.netWeight.set(netWeight.get());
        cloneTemp.name.set(name.get());
        cloneTemp.cnsQty.set(cnsQty.get());
        cloneTemp.dspQty.set(dspQty.get());
        cloneTemp.maker.set(maker.get());
        cloneTemp.size.set(size.get());
        cloneTemp.type.set(type.get());
        cloneTemp.image.set(image.get());
        cloneTemp.sellingPrice.set(sellingPrice.get());
        cloneTemp.costPrice.set(costPrice.get());
        cloneTemp.quantity.set(quantity.get());
        cloneTemp.dateLastSold.set(dateLastSold.get());
        cloneTemp.manufacture.set(manufacture.get());
        cloneTemp.itemUnit.set(itemUnit.get());
        cloneTemp.stockUnit = stockUnit;
        cloneTemp.directPurchaseQty.set(directPurchaseQty.get());
        cloneTemp.preload.set(preload.get());
        cloneTemp.priceB2B.set(priceB2B.get());
        cloneTemp.syncFlag.set(syncFlag.get());
        cloneTemp.isActive.set(isActive.get());
        cloneTemp.companyName = companyName;
        cloneTemp.setMustClone(true);
        this.isclone = true;
        return cloneTemp;
    }

    private void rollBack() {

        // Assigns the snapshot's property objects rather than copying their values. This object
        // therefore shares those instances with vclone until a new snapshot replaces it. Listeners
        // from initializeListener, and any bindings made earlier, stay on the replaced objects.
        this.itemCode = vclone.itemCode;
        this.name = vclone.name;
        this.cnsQty = vclone.cnsQty;
        this.netWeight = vclone.netWeight;
        this.dspQty = vclone.dspQty;
        this.maker = vclone.maker;
        this.size = vclone.size;
        this.type = vclone.type;
        this.image = vclone.image;
        this.sellingPrice = vclone.sellingPrice;
        this.costPrice = vclone.costPrice;
        this.quantity = vclone.quantity;
        this.directPurchaseQty = vclone.directPurchaseQty;
        this.dateLastSold = vclone.dateLastSold;
        this.manufacture = vclone.manufacture;
        this.itemUnit = vclone.itemUnit;
        this.stockUnit = vclone.stockUnit;
        this.preload = vclone.preload;
        this.priceB2B = vclone.priceB2B;
        this.syncFlag = vclone.syncFlag;
        this.isActive = vclone.isActive;
        this.companyName = vclone.companyName;
        // Re-enables snapshots; insert and update also reset isclone so the next edit clones
        // again.
        this.setMustClone(true);

    }

    public void setParentCompany(Company cp) {

        this.parentCompany = cp;
        // A null company clears the stored name to an empty string; no snapshot is taken before
        // this change.
        this.companyName = (cp == null ? "" : cp.getName());
        changeObjectState();
    }

    public void loadParentCompany() {

        CompanyDataList compList = new CompanyDataList(this.getDbAccess());
        ParameterValue[] paramValue = {new ParameterValue("name", JDBCType.VARCHAR, this.companyName)};
        String query = "Select * From Company where name=?";
        // Takes the first Company with this name; with no match the cache stays null, so
        // getParentCompany queries again on each call.
        compList.selectAll(query, paramValue);
        if (compList.getOriginalList().size() > 0) {

            this.parentCompany = compList.getOriginalList().get(0);

        }
    }

    public Company getParentCompany() {
        if (this.parentCompany == null) {
            loadParentCompany();
        }
        return this.parentCompany;
    }

    public void setParentUnit(Unit un) {

        if (!isclone) {
            // Snapshots whenever isclone is false, without checking isMustClone as the field
            // setters do.
            this.vclone = this.clone();
        }

        this.parentUnit = un;
        // A null unit stores an empty name, which loadParentUnit would later look up as is.
        this.stockUnit = (un == null ? "" : un.getName());
        changeObjectState();
    }

    public void loadParentUnit() {

        UnitDataList unitList = new UnitDataList(this.getDbAccess());
        String query = "Select * From Unit where name=?";
     
             // Takes the first Unit with the stored name; with no match parentUnit stays null and
             // display text cannot be built from it.
             unitList.selectAll(query, new ParameterValue[]{new ParameterValue("name", JDBCType.VARCHAR, this.stockUnit)});
        if (unitList.getOriginalList().size() > 0) {

            this.parentUnit = unitList.getOriginalList().get(0);

        }
    }

    public void loadSerials() {

        ProductSerialDataList serialList = new ProductSerialDataList(this.getDbAccess());
        String query = "Select * From ProductSerial where itemCode=?";
        serialList.selectAll(query
                , new ParameterValue[]{new ParameterValue("itemCode", JDBCType.VARCHAR, this.itemCode.get())});

        // Appends to the existing list, so calling this twice lists each serial twice.
        this.serials.getOriginalList().addAll(serialList.getOriginalList());
    }

    public Unit getParentUnit() {
        // Queries again on every call while no unit has been found, including each time
        // setDisplayQuantity runs.
        if (this.parentUnit == null) {
            loadParentUnit();
        }
        return this.parentUnit;
    }

    @Override
    public void beforeInsert() {
    }

    @Override
    public void afterInsert() {
        // Resets the object state so the freshly stored item is no longer treated as changed.
        setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate() {
    }

    @Override
    public void afterUpdate() {
        // Same reset after an update, matching the fresh snapshot taken in update.
        setState(ObjectState.Unchanged);
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        // Items are equal only by itemCode. A non-StockItem argument fails at this cast, and an
        // item with a null code equals nothing, not even itself.
        StockItem stockItem = (StockItem) object;
        if (stockItem.itemCode.get() == null || this.itemCode.get() == null) {
            return false;
        }
        return this.itemCode.get().equals(stockItem.itemCode.get());
    }

    @Override
    public void initializeListener() {

        // Each listener calls the matching setter with the new value. The setter stores an equal
        // value, which raises no further change event, so there is no loop. Its net effect is that
        // edits made directly on a property, for example through a binding, also snapshot and call
        // changeObjectState. Only the three constructors that take field values attach these
        // listeners.
        maker.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setMaker(newValue);
            }
        });

        subGroup_name.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setSubGroup_name(newValue);
            }
        });

        name.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setName(newValue);
            }
        });

        size.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setSize(newValue);
            }
        });

        type.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setType(newValue);
            }
        });

        image.addListener(new ChangeListener<byte[]>() {
            @Override
            public void changed(ObservableValue<? extends byte[]> observable, byte[] oldValue, byte[] newValue) {
                setImage(newValue);
            }
        });
        
        sellingPrice.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // The cast matches DoubleProperty, whose listener values are Double; the float
                // properties below cast to Float for the same reason.
                setSellingPrice((Double) newValue);
            }
        });

        costPrice.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setCostPrice((Double) newValue);
            }
        });

        quantity.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setQuantity((Float) newValue);
            }
        });

        quantityWithdraw.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setQuantityWithDraw((Float) newValue);
            }
        });

        replacementValue.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setReplacementValue((Float) newValue);
            }
        });

        directPurchaseQty.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setDirectPurchaseQty((Double) newValue);
            }
        });

        // setStoreName only stores the value, so this listener does not mark the item changed.
        storeName.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setStoreName(newValue);
            }
        });
    }

}
