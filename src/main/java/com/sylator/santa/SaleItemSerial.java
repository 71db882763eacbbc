/*
 * Represents one serial line of a sale item and stores it in the SALEITEMSERIAL table through the
 * DataAccess held by DbEntity. Before the first edit, the data setters copy the current values
 * into vClone. Insert and update refresh that copy after they succeed. Update and delete then find
 * the row by the key values as stored, not by the edited ones. Listeners keep the three flags cns,
 * dsp and act exclusive: turning one on clears the other two and writes a warehouse code, which
 * for act comes from the first Company row.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.CompanyDataList;

import java.sql.JDBCType;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SaleItemSerial extends DbEntity
{

    public BooleanProperty whschangableProperty(){
        return whschangable;
    }
    private BooleanProperty whschangable= new SimpleBooleanProperty(); 

   
    // <editor-fold defaultstate="collapsed" desc="Cns Property">
    private BooleanProperty cns= new SimpleBooleanProperty(); 

    public BooleanProperty cnsProperty(){
        return cns;
    }
    
    public  Boolean getCns(){
        return cns.get();
    }
    /**
     * Setting true writes warehouse code "02" through setWhscode, so it counts as an edit, and
     * then clears act and dsp directly; setting false only stores the flag. The cns listener calls
     * back into this method, so a direct call runs the true branch twice and repeats the same
     * assignments.
     */
    public void  setCns(Boolean cns){
        this.cns.set(cns);
        if(cns)
        {
            setWhscode("02");
            act.set(false);
            dsp.set(false);
        }
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Dsp Property">
    private BooleanProperty dsp= new SimpleBooleanProperty(); 

    public BooleanProperty dspProperty(){
        return dsp;
    }
    
    public  Boolean getDsp(){
        return dsp.get();
    }
    /**
     * Follows the setCns pattern with code "07". Clearing cns and act fires their listeners with
     * false, and false only stores the flag, so the chain stops there.
     */
    public void  setDsp(Boolean dsp){
        this.dsp.set(dsp);
        if(dsp)
        {
            setWhscode("07");
            cns.set(false);
            act.set(false);
           
        }
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Act Property">
    private BooleanProperty act= new SimpleBooleanProperty(); 

    public BooleanProperty actProperty(){
        return act;
    }
    
    public  Boolean getAct(){
        return act.get();
    }
    /**
     * Company cached on first use by getParentCompany; it stays null until a Company row has been
     * read.
     */
    Company parentCompany;
    /**
     * Reads every Company row and keeps the first one in list order. If the table is empty the
     * cache stays null, so the next call queries again.
     */
    private void loadParentCompany() {
        CompanyDataList compList= new CompanyDataList(getDbAccess());
        String query="Select * From Company";
        compList.selectAll(query,getDbAccess().getEmptyParameterValues());
         if(compList.getOriginalList().size()>0)
        parentCompany=compList.getOriginalList().get(0);
    }
 public Company getParentCompany() {
        if(parentCompany==null)
            loadParentCompany();
        
        return parentCompany;
    }
    
    /**
     * Unlike the other two flags, the warehouse code comes from the company's store code. Turning
     * act on therefore needs a Company row to exist, and the first time it may run a database
     * query.
     */
    public void  setAct(Boolean act){
        this.act.set(act);
        if(act)
        {
            setWhscode(getParentCompany().getStoreCode());
            cns.set(false);
            dsp.set(false);
        }
    }
    // </editor-fold>
     private StringProperty saleItemCode=new SimpleStringProperty();
    public StringProperty saleItemCodeProperty(){
        return saleItemCode;
    }
    public String getSaleItemCode() {
        return saleItemCode.get();
    }

    /**
     * Every data setter follows this pattern. While snapshotting is required and none has been
     * taken yet, clone() copies the current values into vClone and marks isCloned, so later edits
     * keep that older copy. The new value is then set and changeObjectState is called.
     */
    public void setSaleItemCode(String saleItemCode) {
        if( !isCloned && isMustClone())
            vClone=clone();
        this.saleItemCode.set(saleItemCode);
        changeObjectState();
    }
    
    private StringProperty whscode=new SimpleStringProperty();
    public StringProperty whscodeProperty(){
        return whscode;
    }
    public String getWhscode() {
        return whscode.get();
    }

    public void setWhscode(String whscode) {
        if( !isCloned && isMustClone())
            vClone=clone();
        this.whscode.set(whscode);
        changeObjectState();
    }
    
    
    
        private StringProperty status=new SimpleStringProperty();
    public StringProperty statusProperty(){
        return status;
    }
    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        if( !isCloned && isMustClone())
            vClone=clone();
        this.status.set(status);
        changeObjectState();
    }
    
    
    
    private StringProperty itemCode=new SimpleStringProperty();
    public StringProperty itemCodeProperty(){
        return itemCode;
    }
    public String getItemCode() {
        return itemCode.get();
    }

    public void setItemCode(String itemCode) {
        if( !isCloned && isMustClone())
            vClone=clone();
        this.itemCode.set(itemCode);
        changeObjectState();
    }
    
    
    
    private StringProperty serial=new SimpleStringProperty();
    public StringProperty serialProperty(){
        return serial;
    }
    public String getSerial() {
        return serial.get();
    }

    public void setSerial(String serial) {
        if( !isCloned && isMustClone())
            vClone=clone();
        this.serial.set(serial);
        changeObjectState();
    }
    
    

    
    
     private IntegerProperty quantity=new SimpleIntegerProperty();
    public float getQuantity() {
        return quantity.get();
    }

    public void setQuantity(int quantity) {
        if( !isCloned && isMustClone())
            vClone=clone();
        this.quantity.set(quantity);
        changeObjectState();
        
    }
    public IntegerProperty quantityProperty()
    {
        return quantity;
    }
    
    
     private IntegerProperty sysSerial=new SimpleIntegerProperty();
     /**
      * Copy of the seven stored fields, taken before the first edit or after the last successful
      * insert or update. Update and delete put its key fields in their WHERE clauses, and rollBack
      * restores from it.
      */
     public SaleItemSerial vClone;
     /**
      * Set by clone(), so only the first edit takes a snapshot. Only a failed insert clears it,
      * which lets the next edit take a new snapshot.
      */
     private boolean isCloned;
     
    public float getSysSerial() {
        return sysSerial.get();
    }

    public void setSysSerial(int sysSerial) {
        if( !isCloned && isMustClone())
            vClone=clone();
        this.sysSerial.set(sysSerial);
        changeObjectState();
    }
    public IntegerProperty sysSerialProperty()
    {
        return sysSerial;
    }
    
    

    /**
     * Read from getDbAccess() during field initialisation, which runs after super(dt) returns;
     * clone() builds its copy with it.
     */
    DataAccess dt=getDbAccess();
    /**
     * Blank entity for a new row. It sets neither the state nor the snapshot flag, so both keep
     * whatever values DbEntity gives them.
     */
    public SaleItemSerial(DataAccess dt) {
        super(dt);
        initializeListener();
    }

    /**
     * The constructor writes values straight to the properties and skips the setters, so loading
     * takes no snapshot and records no change. Only after that is the object marked Unchanged and
     * snapshotting turned on, so the first later edit captures the loaded values. qty and
     * sysSerial are unboxed, so a null for either throws NullPointerException.
     */
    public SaleItemSerial(String itemCode,String serial, Integer qty,Integer sysSerial,
            String status,  
            
            
            String whscode, 
             String saleitemCode,
            DataAccess dbAccess) {
            super(dbAccess); 
                this.itemCode.set(itemCode);
                this.serial.set(serial);
                this.quantity.set(qty);
                this.sysSerial.set(sysSerial);
                this.status.set(status);
                this.whscode.set(whscode);
                this.saleItemCode.set(saleitemCode);
                
                setState(ObjectState.Unchanged);
                setMustClone(true);
                initializeListener();
    }
    /**
     * Copies only the seven stored fields; the copy keeps default values for cns, dsp, act,
     * whschangable and sn. The copy has snapshotting off, so editing it never takes a nested copy.
     * This object is marked isCloned and keeps snapshotting on.
     */
    @Override
       public SaleItemSerial clone(){
            SaleItemSerial copy  = new SaleItemSerial(dt);
            copy.setMustClone(false);
            copy.itemCode.set(this.itemCode.get());
            
             copy.serial.set(this.serial.get());
              copy.quantity.set(this.quantity.get());
              copy.sysSerial.set(this.sysSerial.get());
              copy.status.set(this.status.get());
              copy.whscode.set(this.whscode.get());
              copy.saleItemCode.set(this.saleItemCode.get());
              
            setMustClone(true);
            isCloned=true;
            return copy;
        }
        /**
         * Restores the seven fields from vClone by setting the properties directly, so no new
         * snapshot is taken and changeObjectState is not called.
         */
        protected void rollBack() {
            itemCode.set(vClone.itemCode.get());
            serial.set(vClone.serial.get());
            quantity.set(vClone.quantity.get());
            sysSerial.set(vClone.sysSerial.get());
            status.set(vClone.status.get());
            whscode.set(vClone.whscode.get());
            saleItemCode.set(vClone.saleItemCode.get());
          
            setMustClone(true);
        }
        /**
         * On success the snapshot is refreshed, so a later update or delete matches the values
         * just inserted. On failure the fields go back to the snapshot and isCloned is cleared so
         * the next edit takes a new one; the exception still reaches the caller.
         */
        @Override
        public void insert() throws Exception {
          try{
            String query="INSERT INTO SALEITEMSERIAL " +
                    "(itemCode,serial,quantity,sysSerial,status,whscode,saleItemCode) " +
                    "Values(?,?,?,?,?,?,?)";
            // The order here matches the column list and the seven placeholders.
            ParameterValue[] parameterValues={ 
                                              
                                              new ParameterValue("itemCode",  JDBCType.VARCHAR,itemCode.get()),
                                               new ParameterValue("serial",  JDBCType.VARCHAR,serial.get()),
                                                new ParameterValue("quantity",  JDBCType.INTEGER,quantity.get()),
                                                 new ParameterValue("sysSerial",  JDBCType.INTEGER,sysSerial.get()),
                                               new ParameterValue("status",  JDBCType.VARCHAR,status.get()),
                                              
                                              
                                               new ParameterValue("whscode",  JDBCType.VARCHAR,whscode.get()),
                                                new ParameterValue("saleItemCode",  JDBCType.VARCHAR,saleItemCode.get())
                                              
                                              
            };
           getDbAccess().performDbOperation(query, parameterValues);
           vClone=clone();
          }
          catch(Exception e){
              rollBack();
               isCloned=false;
              throw e;
          }
            
        }

        /**
         * Writes all seven columns and finds the row by serial, itemCode and saleItemCode as held
         * in vClone, so changing a key field still updates the original row. Example: changing
         * serial from A1 to A2 binds A2 in the SET part and A1 in the WHERE part. A snapshot must
         * exist before this runs. After success vClone is refreshed. A BaseConcurrencyException is
         * rethrown as ConsequentialConcurrencyException with the same message; any other exception
         * is rethrown unchanged.
         */
        @Override
        public void update() throws Exception {
           try{
               String query="UPDATE SALEITEMSERIAL SET itemCode=?, serial=?,quantity=?,sysSerial=?,status=?,whscode=?,saleItemCode=? WHERE serial=? and itemCode=? and saleItemCode=?";
               ParameterValue[] parameterValues={ 
                                              
                                              new ParameterValue("itemCode",  JDBCType.VARCHAR,itemCode.get()),
                                               new ParameterValue("serial",  JDBCType.VARCHAR,serial.get()),
                                                new ParameterValue("quantity",  JDBCType.INTEGER,quantity.get()),
                                                 new ParameterValue("sysSerial",  JDBCType.INTEGER,sysSerial.get()),
                                               new ParameterValue("status",  JDBCType.VARCHAR,status.get()),
                                               
                                               
                                               new ParameterValue("whscode",  JDBCType.VARCHAR,whscode.get()),
                                                new ParameterValue("saleItemCode",  JDBCType.VARCHAR,saleItemCode.get()),
                                               
                                                new ParameterValue("clone",  JDBCType.VARCHAR,vClone.serial.get()),
                                                new ParameterValue("clone1",  JDBCType.VARCHAR,vClone.itemCode.get()),
                                                new ParameterValue("clone2",  JDBCType.VARCHAR,vClone.saleItemCode.get())
                                                
            };
          getDbAccess().performDbOperation(query, parameterValues,true);
            vClone=clone();
            }
            catch(Exception e)
            {
                if(e instanceof BaseConcurrencyException)
                {
                   String message=e.getMessage();
                    throw new ConsequentialConcurrencyException(message,null);
                }
                throw e;
                
            }
        }

        @Override
        public void delete() throws Exception {
              // Matches on the stored serial and saleItemCode in vClone when a copy exists, else on
              // the current values. A failure is logged and rethrown to the caller.
              String query="DELETE FROM SALEITEMSERIAL WHERE serial=? and saleItemCode=?";
            ParameterValue[] parameterValues={ 
                
                new ParameterValue("serial",  JDBCType.VARCHAR,vClone != null ? vClone.serial.get() : serial.get()),
                new ParameterValue("saleItemCode",  JDBCType.VARCHAR,vClone != null ? vClone.saleItemCode.get() : saleItemCode.get())
                  
               
            };
            try {
                getDbAccess().performDbOperation(query, parameterValues);
            } catch (Exception ex) {
                 Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
                 throw ex;
            }
        }

        /**
         * The before and after hooks for insert and update are empty, so nothing extra runs around
         * those operations for this entity.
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

        /**
         * Always throws, so this entity cannot serve where a Searchable is required.
         */
        @Override
        public Searchable getSearchable() {
              throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void initializeListener() {
            // Checking one of the cns/dsp/act flags clears the other two and sets the warehouse code
            cns.addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // The setter gets the value that is already stored, so its own set() fires no
                // second event. Only the flags it clears fire events, and those carry false.
                setCns(newValue);
            }
            
        });
            dsp.addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                setDsp(newValue);
            }
            
        });
            act.addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                setAct(newValue);
            }
            
        });
        }
        
        /**
         * Kept only in memory: insert and update do not write it, and clone does not copy it.
         */
        private int sn;
        public int getSn() {
        return sn;
    }
    public void setSn(int sn) {
        this.sn = sn;
    }

    /**
     * Shows only the serial, which is null if it was never set.
     */
    @Override
    public String toString() {
        return serial.get();
    }
    
    /**
     * Equality depends on the serial string alone; itemCode, saleItemCode and every other field
     * are ignored.
     */
    @Override
        public boolean equals(Object object) 
        {
            if(object==null)
                return false;
            SaleItemSerial other=(SaleItemSerial)object;
            return this.serial.get().equals(other.serial.get()) && this.serial.get().equals(other.serial.get());
            
            
        }
  
}
