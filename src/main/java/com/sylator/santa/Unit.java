/*
 * Saves named units with a float quantity to the Unit table and converts quantities and stock-item
 * prices by the ratio of unit quantities. Listeners on both properties route every edit, whether
 * through a setter or the property, into setName or setQuantity. These take one snapshot of the
 * pre-edit values into vclone per save cycle. insert and update replace vclone when they succeed
 * and restore from it when they fail. update also matches the row by vclone's name and quantity,
 * so a row whose stored values differ from the snapshot is not matched. Static helpers search
 * names by substring and find the unit named Pieces in a list.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.UnitDataList;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class Unit extends DbEntity {

    

    /**
     * The listeners are attached only after the initial values are set, so construction takes no
     * snapshot. isConstructor, from the base class, is raised meanwhile, and the state is then
     * forced to Unchanged.
     */
    public Unit(String name, Float quantity, DataAccess dbAccess) {
        super(dbAccess);
        isConstructor = true;
        nameProperty().set(name);
        quantityProperty().set(quantity);
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        isConstructor = false;
        initializeListener();
    }
    public boolean isEdit = false;
    boolean isclone;
    public Unit vclone;
    private StringProperty name = new SimpleStringProperty();
    private String unitName;

    /**
     * Unlike the no-argument constructor, this one attaches the listeners. clone and outerClone
     * build their copies through it.
     */
    public Unit(DataAccess dbAccess) {
        super(dbAccess);
        initializeListener();
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        // Setting the property fires the name listener. Because isclone is now true, the listener
        // only calls setName again with the same value, and that nested set raises no event, which
        // ends the chain.
        this.name.set(name);
        this.unitName = name;
        changeObjectState();
    }

    public StringProperty nameProperty() {
        return name;
    }
    private FloatProperty quantity = new SimpleFloatProperty();

    public float getQuantity() {
        return quantity.get();
    }

    public void setQuantity(float quantity) {
        if (!isclone && isMustClone()) {
            vclone = this.clone();
        }
        this.quantity.set(quantity);
        changeObjectState();
    }

    public FloatProperty quantityProperty() {
        return quantity;
    }

    public Unit() {
    }

    @Override
    public Unit clone() {
        Unit cloneTemp = new Unit(getDbAccess());
        // Must-clone is off while the copy is filled, so the copy's own listeners pass the values
        // through without snapshotting it.
        cloneTemp.setMustClone(false);
        cloneTemp.name.set(name.get());
        cloneTemp.quantity.set(quantity.get());
        cloneTemp.setMustClone(true);
        // Marks this object as having a snapshot, so later edits keep it until a failure clears
        // the flag.
        this.isclone = true;
        return cloneTemp;
    }
   
    /**
     * Builds the same copy as clone but leaves isclone untouched, so taking it does not change
     * this object's snapshot logic.
     */
    public Unit outerClone() {
        Unit cloneTemp = new Unit(getDbAccess());
        cloneTemp.setMustClone(false);
        cloneTemp.name.set(name.get());
        cloneTemp.quantity.set(quantity.get());
        cloneTemp.setMustClone(true);
        return cloneTemp;
    }
    /**
     * The sets fire the listeners, which re-enter the setters with isclone still true. Callers
     * clear isclone afterwards, and vclone must be non-null.
     */
    private void rollBack() {
        this.name.set(vclone.name.get());
        this.quantity.set(vclone.quantity.get());
        this.setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        try {

            ParameterValue[] paramValue = {
                new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                new ParameterValue("quantity", JDBCType.FLOAT, quantity.get())};
            String query = "insert into Unit (name,quantity) values(?,?)";
            this.getDbAccess().performDbOperation(query, paramValue);
            // The saved values become the snapshot that update uses in its WHERE clause.
            vclone = clone();
        } catch (Exception ex) {
            if (vclone != null) {
                rollBack();
            }
            isclone = false;
            throw ex;
        }
    }

    @Override
    public void update() throws BaseConcurrencyException, Exception {
        // The row is matched by the snapshot's old values. Example: a unit stored as Box with
        // quantity 12 and edited to 24 runs SET name=Box, quantity=24 WHERE name=Box and
        // quantity=12.
        String query = "update Unit set name=?,quantity=? "
            + "where name=? and quantity=?";

        try {
            // vclone is read without a null check, so update expects a snapshot from an earlier
            // edit, insert or update.
            ParameterValue[] paramValue = {
                new ParameterValue("name", JDBCType.VARCHAR, name.get()),
                new ParameterValue("quantity", JDBCType.FLOAT, quantity.get()),
                new ParameterValue("cloneName", JDBCType.VARCHAR, vclone.name.get()),
                new ParameterValue("cloneQuantity", JDBCType.FLOAT, vclone.quantity.get())};
            this.getDbAccess().performDbOperation(query, paramValue, true);
            vclone = clone();
        } 
        catch (Exception ex) {
            // Every failure restores the snapshot and clears isclone. A concurrency error is
            // replaced by a new one carrying a reload message in place of the original message.
            rollBack();
            isclone = false;

            if (ex instanceof BaseConcurrencyException) {
                throw new BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
            } else {

                throw ex;

            }

        }

    }

    @Override
    public void delete() throws Exception {
        // Deletes every row with this name. Failures are logged and rethrown.
        String query = "Delete from Unit  where name=? ";
        try {
            this.getDbAccess().performDbOperation(query, new ParameterValue[]{
                new ParameterValue("name", JDBCType.VARCHAR, name.get())
            });
        } catch (Exception ex) {
            Logger.getLogger(Unit.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    @Override
    public Searchable getSearchable() {
        // Describes the table and the two columns offered for generic searching.
        Searchable sb = new Searchable();
        String[] parameters = {"name", "quantity"};
        sb.setTableName("Unit");
        sb.setParameters(parameters);
        return sb;
    }

    public static UnitDataList SearchUnit(String searchString, DataAccess da) {
        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        // The term is wrapped in percent signs for a substring match: "ox" becomes "%ox%", and an
        // empty term becomes "%%".
        tempParamValue.add(new ParameterValue("name", JDBCType.VARCHAR, "%" + searchString + "%"));

        UnitDataList unitList = new UnitDataList(da);
        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        unitList.select(searchCondition, true, false);
        
        return unitList;
    }

    @Override
    public void beforeInsert() {
        
    }

    @Override
    public void afterInsert() {
        // A fresh insert is marked Unchanged, so it needs no follow-up save.
        this.setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate() {
        // Any caller of this hook gets an UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterUpdate() {
       
    }

    @Override
    public String toString() {
        // Shows the unit by its name; the result is null when no name is set.
        return name.get();
    }

    public float convertUnit(Unit fromUnit) {
        // Ratio of this unit's quantity to the other's: 12 over 1 gives 12. Float division by zero
        // gives Infinity or NaN and does not throw.
        return this.quantity.get() / fromUnit.getQuantity();
    }
    public float convertUnit(float frmQty) {
        return this.quantity.get() / frmQty;
    }
    public static Double convertUnitFromOneToAnother(StockItem stockItem, Unit toUnit) {
       // Price per base quantity scaled to the target unit: a selling price of 120 with a parent
       // quantity of 12 and a target quantity of 6 gives 120 / 12 * 6 = 60.
       return (stockItem.getSellingPrice()/  stockItem.getParentUnit().getQuantity()*toUnit.getQuantity());
    }
    public static Double convertUnitFromOneToAnotherCp(StockItem stockItem, Unit toUnit) {
       // The same scaling as above, applied to the cost price.
       return (stockItem.getCostPrice()/  stockItem.getParentUnit().getQuantity())*toUnit.getQuantity();
    }
    private static int returnIndex = -1;
  /**
   * Scans the original list in order and returns the first index whose name is exactly "Pieces"
   * (case-sensitive), or -1 when there is none. The shared static returnIndex is reset on each
   * call.
   */
  public static int getPiecesIndex(UnitDataList unitDataList){
     returnIndex = -1;
     for (int i=0;i<unitDataList.getOriginalList().size();i++){
         Unit u=unitDataList.getOriginalList().get(i);
         if (u.getName().equals(("Pieces"))){
            returnIndex=i;break;
         }
     }
     return returnIndex;
  
  }
    @Override
    public void initializeListener() {
        name.addListener(new ChangeListener<String>(){

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // clone copies the name after the change, so vclone's name is overwritten with
                // oldValue to hold the pre-edit value. Cloning is switched off on vclone
                // meanwhile, so its own listener takes no snapshot.
                if (!isclone && isMustClone()) {
                    vclone = Unit.this.clone();
                    vclone.setMustClone(false);
                    vclone.name.set(oldValue);
                    vclone.setMustClone(true);
                }
                // Routes every property change, including ones made through nameProperty(), into
                // setName so the change is recorded.
                setName(newValue);
            }
            
        });
        quantity.addListener(new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue){
                // Same as for the name, with the old value converted from Number to float before
                // it is stored in the snapshot.
                if (!isclone && isMustClone()) {
                    vclone = Unit.this.clone();
                    vclone.setMustClone(false);
                    vclone.quantity.set(oldValue.floatValue());
                    vclone.setMustClone(true);
                }
                setQuantity(newValue.floatValue());
            }
        });
        
    }
}
