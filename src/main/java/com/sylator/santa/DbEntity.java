/*
 * Base for persisted entities: it holds the DataAccess, the ObjectState and the mustClone flag
 * that subclass setters check before taking a snapshot, and declares the insert, update, delete,
 * hook and search methods each subclass supplies.
 */
package com.sylator.santa;

import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.Searchable;

import java.sql.Date;

public abstract class DbEntity implements Cloneable {

    /**
     * Shallow field copy from Object.clone; the class is Cloneable, so no
     * CloneNotSupportedException is thrown here.
     */
    public Object fullClone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Calls the no-argument constructor first, so the state starts as New before the access is
     * stored.
     */
    public DbEntity(DataAccess dbAccess) {
        this();
        this.dbAccess = dbAccess;
        this.mustClone = true;
    }

    public abstract void insert() throws Exception;

    public abstract void update() throws Exception;

    public abstract void delete() throws Exception;

    public abstract void beforeInsert();

    public abstract void afterInsert();

    public abstract void beforeUpdate();

    public abstract void afterUpdate();
    public abstract Searchable getSearchable();
    final BoundPropertySupport bps = new BoundPropertySupport(this);
    boolean isConstructor = false;
    private DataAccess dbAccess;
    private ObjectState state;
    private boolean mustClone = true;
    /**
     * Current time at construction, held as a java.sql.Date.
     */
    public java.util.Date lastSyncDate = new Date(new java.util.Date().getTime());

/**
 * Any state other than New or Removed becomes Changed, so a new entity still reads as New after
 * edits.
 */
public void changeObjectState(){

            if (!(getState().compareTo(ObjectState.New)== 0 || getState().compareTo(ObjectState.Removed) == 0 ) ) {
            state = ObjectState.Changed;
        }      
      }
    public abstract void initializeListener();

    /**
     * @return the dbAccess
     */
    public DataAccess getDbAccess() {
        return dbAccess;
    }

    /**
     * @param dbAccess the dbAccess to set
     */
    public void setDbAccess(DataAccess dbAccess) {
        this.dbAccess = dbAccess;
    }

    public ObjectState getState() {
        return state;

    }

    public void setState(ObjectState state) {
        this.state = state;
    }

    public DbEntity() {
        this.mustClone = true;
        state = ObjectState.New;
    }

    public boolean isMustClone() {
        return mustClone;
    }

    public void setMustClone(boolean mustClone) {
        this.mustClone = mustClone;

    }
}
