/*
 * Represents an account with observable accNumber and name values and writes it to the Account
 * table through the inherited DataAccess. The first setter call while snapshotting is on copies
 * the current values into vClone, then each setter calls changeObjectState. insert and update
 * refresh that snapshot after a successful write. update and delete find the stored row by the
 * snapshot's accNumber, so a changed account number still matches the old row. A failed insert
 * restores the fields from the snapshot when one exists.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;

import java.sql.JDBCType;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Account extends DbEntity{

private StringProperty name=new SimpleStringProperty();
public String getName() {
    return name.get();
}
public void setName(String name) {
    // Only the first change is captured, because clone sets isCloned and only a failed insert
    // clears it. Later edits therefore leave the older values in vClone.
    if (!isCloned&&isMustClone()) {
            vClone=clone();
        }
        changeObjectState();
        this.name.set(name);
        
}
private StringProperty accNumber=new SimpleStringProperty();
public String getAccNumber() {
    return accNumber.get();
}
public void setAccNumber(String accNumber) {
    if (!isCloned&&isMustClone()) {
            vClone=clone();
        }
        changeObjectState();
        this.accNumber.set(accNumber);
}

/**
 * Holds the pre-edit or last-written values, and stays null until a setter, insert or update
 * creates it.
 */
public Account vClone;
private boolean isCloned;
/**
 * Captured once during field initialization, which runs after the superclass constructor returns;
 * clone hands it to the copy.
 */
DataAccess dt=getDbAccess();
    public Account(DataAccess dt) {
        super(dt);
    }
    /**
     * The values go straight into the properties and bypass the setters, so building the object
     * takes no snapshot. The object then starts as Unchanged with snapshotting on.
     */
    public Account(String accNumber,String name,DataAccess dbAccess) {
        super(dbAccess);
        this.accNumber.set(accNumber);
        this.name.set(name);
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }
    /**
     * Switches snapshotting off while copying and back on afterwards. It marks this object, not
     * the copy, as cloned, so later setters stop taking snapshots.
     */
    @Override
    public Account clone() {
               Account copy=new Account(dt);
               setMustClone(false);
               copy.accNumber.set(accNumber.get());
               copy.name.set(name.get());
               setMustClone(true);
               isCloned=true;
               return copy;
    }
    

    /**
     * Copies both fields back from vClone, so callers must first check that vClone is not null, as
     * insert does.
     */
    protected void rollBack() {
        accNumber.set(vClone.accNumber.get());
        name.set(vClone.name.get());
        setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        try {
            String query="INSERT INTO Account (accNumber,name) Values(?,?)";
            ParameterValue[] parameterValues={
              new ParameterValue("accNumber",JDBCType.VARCHAR, accNumber.get()),
              new ParameterValue("name",JDBCType.VARCHAR, name.get())
            };
            getDbAccess().performDbOperation(query, parameterValues);
            // The values just written become the new baseline, so the next update's WHERE clause
            // matches this row.
            vClone=clone();
            
        } catch (Exception e) {
            if (vClone != null) {
                rollBack();
            }
            // Clearing isCloned lets the next setter take a fresh snapshot.
            isCloned=false;
            throw e;
        }
    }

    @Override
    public void update() throws Exception {
        try {
            // The last placeholder is bound to the snapshot's accNumber. Changing A1 to A2 runs
            // SET accNumber='A2' WHERE accNumber='A1'. vClone must exist here, or the resulting
            // NullPointerException is rethrown as is.
            String query="UPDATE Account SET accNumber=?, name=? WHERE accNumber=?";
            ParameterValue[] parameterValues={
                new ParameterValue("accNumber",JDBCType.VARCHAR, accNumber.get()),
                new ParameterValue("name",JDBCType.VARCHAR, name.get()),
                new ParameterValue("accNumber",JDBCType.VARCHAR, vClone.accNumber.get())
            };
             getDbAccess().performDbOperation(query, parameterValues,true); 
             vClone=clone();
            
        } catch (Exception e) {
                // Only concurrency failures are translated, and they keep their message; every
                // other exception is rethrown unchanged.
                if (e instanceof BaseConcurrencyException) {
                    String message=e.getMessage();
                    throw new ConsequentialConcurrencyException(message,null);
                }
                throw e;
        }
    }

    @Override
    public void delete() throws Exception {
        // Deletes by the snapshot's accNumber when there is one. Failures are logged and
        // rethrown, so callers can tell that the delete failed.
        String query="DELETE FROM Account WHERE accNumber=?";
        ParameterValue[] parameterValues=new ParameterValue[]{
            new ParameterValue("accNumber",JDBCType.VARCHAR, vClone!=null ? vClone.accNumber.get() : accNumber.get())
        };
        try {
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
    public Searchable getSearchable() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initializeListener() {
        
    }

    /**
     * A plain int outside the observable fields, taking no part in snapshots, persistence or
     * equality.
     */
    private int sn;
    public int getSn() {
        return sn;
    }
    
    public void setSn(int sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        // String.valueOf turns a null name into the text "null".
        return String.valueOf(name.get());
    }

    /**
     * Returns false for any non-Account object. A null accNumber or name equals only another null
     * value.
     */
    @Override
    public boolean equals(Object object) {
        if(!(object instanceof Account)){
            return false;
        }
        
        else{
            Account other=(Account)(object);
            return (Objects.equals(accNumber.get(),other.accNumber.get()) && Objects.equals(name.get(),other.name.get()));
        }
    }

    /**
     * Hashes the same two fields that equals compares, so equal accounts hash alike. Both fields
     * are mutable, so an account changed while it sits in a hash-based collection can no longer be
     * found there.
     */
    @Override
    public int hashCode() {
        return Objects.hash(accNumber.get(), name.get());
    }
}
