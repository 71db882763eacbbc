/*
 * Holds one StageUser table row as JavaFX properties, so its fields can be bound to the interface,
 * and writes it back with insert, update and delete. The first setter call on a loaded object
 * snapshots every field into vClone through clone(). Later setters skip the snapshot because
 * isCloned is then true. update and delete use the snapshot's stageCode and email as the row key,
 * so edits to those two fields still find the stored row. A successful insert or update refreshes
 * the snapshot to the saved values.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;

import java.sql.JDBCType;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class StageUser extends DbEntity{
    
    private StringProperty stageCode=new SimpleStringProperty();

    public StringProperty stageCodeProperty() {
        return stageCode;
    }

    public String getStageCode() {
        return stageCode.get();
    }

    public void setStageCode(String stageCode) {
        // A snapshot is taken before the first change only, because clone() sets isCloned, so the
        // copy holds the values as they were before this edit.
        if(isCloned ==false && isMustClone()){
      vClone =this.clone();
    }
   changeObjectState();
        this.stageCode.set(stageCode);
    }

     private StringProperty approvalDescription=new SimpleStringProperty();

    public StringProperty approvalDescriptionProperty() {
        return approvalDescription;
    }

    public String getApprovalDescription() {
        return approvalDescription.get();
    }

    public void setApprovalDescription(String approvalDescription) {
        if(isCloned ==false && isMustClone()){
      vClone =this.clone();
    }
   changeObjectState();
        this.approvalDescription.set(approvalDescription);
    }

    
    /**
     * Defaults to false, unlike the string fields, which start null.
     */
    private BooleanProperty isDisable=new SimpleBooleanProperty(false);

    public boolean getIsDisable() {
        return isDisable.get();
    }

    public void setIsDisable(boolean isDisable ) {
         if(isCloned == false && isMustClone()){
      vClone =this.clone();
    }
        this.isDisable.set(isDisable);
        changeObjectState();
    }

    public BooleanProperty isDisableProperty() {
        return isDisable;
    }
     private StringProperty name=new SimpleStringProperty();
    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
         if(isCloned == false && isMustClone()){
      vClone =this.clone();
    }
        changeObjectState();
        this.name.set(name);
    }
    private StringProperty stageName=new SimpleStringProperty();

    public String getStageName() {
        return stageName.get();
    }

    public void setStageName(String stageName) {
         if(isCloned == false && isMustClone()){
      vClone =this.clone();
    }
        this.stageName.set(stageName);
        changeObjectState();
    }
    public  StringProperty stageNameProperty() {
        return this.stageName;

    }
     private StringProperty email=new SimpleStringProperty();
       /**
        * Copy of the field values taken at the first edit or after the last successful insert or
        * update. Its stageCode and email pick the row in update and delete, and rollBack restores
        * from it.
        */
       public StageUser vClone;
       
    /**
     * Set by clone() and cleared only when insert fails; while it is true, setters do not
     * overwrite vClone.
     */
    private boolean isCloned;

    public String getEmail() {
        return email.get();
    }

    public void setEmail(String email) {
         if(isCloned == false && isMustClone()){
      vClone =this.clone();
    }
        this.email.set(email);
        changeObjectState();
    }

    public StringProperty emailProperty() {
        return email;
    } 
    /**
     * Read once while the object is built, after the superclass constructor has run; clone()
     * passes it to each copy.
     */
    DataAccess dt = this.getDbAccess();

    public StageUser(DataAccess dt) {
        super(dt);
    }
    
   
    private int sn;
    /**
     * Fills the properties directly rather than through the setters, so no snapshot is taken and
     * changeObjectState is not called. The object then starts Unchanged with mustClone on, so the
     * first later setter call snapshots these loaded values. isDisable is a Boolean that is
     * unboxed, so null throws NullPointerException.
     */
    public StageUser(String stageCode,String approvalDescription,String email,String stageName,Boolean isDisable,String name,DataAccess dbAccess){
        super(dbAccess);
        this.stageCode.set(stageCode);
        this.approvalDescription.set(approvalDescription);
        this.isDisable.set(isDisable);
        this.email.set(email);
        this.name.set(name);
        this.stageName.set(stageName);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        this.initializeListener();



    }
    @Override
    public StageUser clone() {
        // The copy gets mustClone off, so its own setters never start another snapshot chain.
        StageUser stageUser= new StageUser(dt);
        stageUser.setMustClone(false);
        stageUser.stageName.set(this.stageName.get());
        stageUser.approvalDescription.set(this.approvalDescription.get());
        stageUser.isDisable.set(this.isDisable.get());
        stageUser.email.set(this.email.get());
        stageUser.name.set(this.name.get());
        stageUser.stageCode.set(this.stageCode.get());

        // Marking this object as cloned stops its setters from replacing vClone; insert and update
        // still call clone() themselves to refresh it.
        this.setMustClone(true);
        this.isCloned=true;
        return stageUser;
    }
    /**
     * Copies every field back from vClone by writing the properties directly, so reverting neither
     * takes a new snapshot nor calls changeObjectState; vClone must be non-null.
     */
    protected void rollBack(){
        this.stageName.set( vClone.stageName.get());
        this.approvalDescription.set( vClone.approvalDescription.get());
        this.isDisable.set( vClone.isDisable.get());
        this.email.set( vClone.email.get());
        this.name.set( vClone.name.get());
        this.stageCode.set( vClone.stageCode.get());
           
       
        this.setMustClone(true);
        
    }

    @Override
    public void insert() throws Exception {
       try {
            String query = "INSERT INTO StageUser (stageCode,approvalDescription,stageName,isDisable,email,name) Values(?,?,?,?,?,?)";
            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("stageCode", JDBCType.VARCHAR, this.stageCode.get()),
                new ParameterValue("approvalDescription", JDBCType.VARCHAR, this.approvalDescription.get()),
                new ParameterValue("stageName", JDBCType.VARCHAR, this.stageName.get()),
                new ParameterValue("isDisable", JDBCType.CHAR, this.isDisable.get()),
                new ParameterValue("email", JDBCType.VARCHAR, this.email.get()),
                new ParameterValue("name", JDBCType.VARCHAR, this.name.get()),
                

            };
            // The snapshot is refreshed only after the insert succeeds, so a later update keys on
            // the values just stored.
            this.getDbAccess().performDbOperation(query, parameterValues);
            vClone =this.clone();

        } catch (Exception e) {
            // On failure the values revert when a saved copy exists, and isCloned is cleared, so
            // the next edit takes a fresh copy.
            if (vClone != null) {
                rollBack();
            }
            isCloned = false;
            throw e;
        }

    }

    @Override
    public void update() throws Exception {
       try {
            // The SET list takes the current values and the WHERE clause takes the snapshot's key.
            // For example, with a row loaded as stageCode S1 and email A, calling setEmail(B)
            // snapshots A first, so the statement becomes SET ... email=B WHERE stageCode=S1 and
            // email=A.
            String query = "UPDATE StageUser SET stageCode=?,approvalDescription=?,stageName=?,isDisable=?,email=?,name=? where stageCode=? and email=?";
            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("stageCode", JDBCType.VARCHAR, this.stageCode.get()),
                new ParameterValue("approvalDescription", JDBCType.VARCHAR, this.approvalDescription.get()),
                new ParameterValue("stageName", JDBCType.VARCHAR, this.stageName.get()),
                new ParameterValue("isDisable", JDBCType.CHAR, this.isDisable.get()),
                new ParameterValue("email", JDBCType.VARCHAR, this.email.get()),
                new ParameterValue("name", JDBCType.VARCHAR, this.name.get()),
                new ParameterValue("stageCode", JDBCType.VARCHAR, vClone.stageCode.get()),
                new ParameterValue("email", JDBCType.VARCHAR, vClone.email.get()),

            };
            this.getDbAccess().performDbOperation(query, parameterValues, true);
             // Refreshing the snapshot makes the new stageCode and email the key for the next
             // update or delete.
             vClone =this.clone();
            
        } catch (Exception e) {
             // Concurrency failures are rethrown as ConsequentialConcurrencyException with the
             // same message and no cause; any other exception passes through unchanged. In both
             // cases the fields and the snapshot stay as they are.
             if(e instanceof BaseConcurrencyException){
              throw new ConsequentialConcurrencyException(e.getMessage(),null );

          }else{
              throw e;
          }
        }
    }

   

    @Override
    public void delete() throws Exception {
         // Matches on the stored key in vClone when a copy exists, else on the current values.
         // Failures are logged and rethrown, so callers get the error.
         String query = "DELETE FROM StageUser WHERE stageCode=? and email=?";
        ParameterValue[] parameterValues = new ParameterValue[]{
            new ParameterValue("stageCode", JDBCType.VARCHAR, vClone != null ? vClone.stageCode.get() : this.stageCode.get()),
                    new ParameterValue("email", JDBCType.VARCHAR, vClone != null ? vClone.email.get() : this.email.get()),

        };
        try {
            this.getDbAccess().performDbOperation(query, parameterValues);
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
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initializeListener() {
     
    }
}
