/*
 * Holds the in-memory rows of one entity type and writes their changes back through the entities
 * themselves. Subclasses fill originalList from queries, and each entity carries an ObjectState.
 * update() sorts the rows by that state with split(), then inserts, updates and deletes them in
 * that order and drops the removed rows from the list. The entity in t supplies the DataAccess,
 * and currentPage together with the fixed pagesize of 50 holds the paging state that subclass
 * select methods share.
 */
package com.sylator.santa.list;

import com.sylator.santa.DbEntity;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;

import java.sql.ResultSet;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public abstract class DataList<T extends DbEntity> {

    public final int pagesize = 50;
    protected int fetchSize = pagesize;
    /**
     * Counts the pages loaded so far; the subclass selects leave it one past the page just read.
     */
    public int currentPage;
    /**
     * Cached row count, where 0 means not yet counted.
     */
    protected int totalRecord;
    private ObservableList<T> newList = FXCollections.observableArrayList();
    private ObservableList<T> deleteList = FXCollections.observableArrayList();
    private ObservableList<T> updateList = FXCollections.observableArrayList();
    private ObservableList<T> originalList = FXCollections.observableArrayList();
    protected T t;

    /**
     * Depends on t being set, which the DataAccess constructors of the customer, employee and
     * cross-dock lists do.
     */
    public DataAccess getDataAccess() {
        return t.getDbAccess();
    }

    /**
     * Sorts originalList by state. Unchanged rows go nowhere. newList, updateList and deleteList
     * are rebuilt here.
     */
    public void split() {
        this.newList.clear();
        this.updateList.clear();
        this.deleteList.clear();
        try {            
            for (T t : originalList) {
                if (ObjectState.Changed == t.getState()) {
                    updateList.add(t);
                } else if (ObjectState.New == t.getState()) {
                    newList.add(t);
                } else if (ObjectState.Removed == t.getState()) {
                    deleteList.add(t);
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public void update() throws Exception {
        
            // split rebuilds the three lists from the current states, so anything they held before
            // is discarded.
            this.split();
            for (T t : newList) {
                if (null != t) {
                    t.beforeInsert();
                    t.insert();
                    t.afterInsert();
                    // Each row is marked Unchanged as soon as its own write succeeds, so if a
                    // later row throws, a new update call does not write the earlier rows again.
                    t.setState(ObjectState.Unchanged);
                }
            }

            for (T t : updateList) {
                if (null != t) {
                    t.update();
                    t.afterUpdate();
                    t.setState(ObjectState.Unchanged);
                }
            }

            for (T t : deleteList) {
                if (null != t) {
                    // Deleted rows keep the Removed state, which removeIf below uses to take them
                    // out of originalList.
                    t.delete();
                }
            }
            newList.clear();
            updateList.clear();
            deleteList.clear();
            // Removal happens only after every write above ran without throwing; an earlier
            // exception leaves the removed rows in the list.
            originalList.removeIf(new Predicate<T>() {
                @Override
                public boolean test(T t) {
                    return t.getState() == ObjectState.Removed;
                }
            });
           
    }

    public abstract void select();

    public abstract void selectAll(String query, ParameterValue[] param);

    public abstract void select(SearchCondition searchCondition, boolean forward, boolean reset);

    public ObservableList<T> getNewList() {
        return newList;
    }

    public void setNewList(ObservableList<T> newList) {
        this.newList = newList;
    }

    public ObservableList<T> getDeleteList() {
        return deleteList;
    }

    public void setDeleteList(ObservableList<T> deleteList) {
        this.deleteList = deleteList;
    }

    public ObservableList<T> getUpdateList() {
        return updateList;
    }

    public void setUpdateList(ObservableList<T> updateList) {
        this.updateList = updateList;
    }

    public ObservableList<T> getOriginalList() {
        return originalList;
    }

    public void setOriginalList(ObservableList<T> originalList) {
        this.originalList = originalList;
    }

    public int getTotalRecord(String className) {
        // The count runs only while the cache is 0. A table counted as empty is queried again on
        // each call, and once a nonzero count is cached, later row changes are not seen.
        if (this.totalRecord == 0) {
            // className is joined into the SQL as the table name.
            String query = "Select count(*) From " + className;
            ResultSet rs = getDataAccess().select(query, getDataAccess().getEmptyParameterValues());
            if (rs != null) {
                try {
                    while (rs.next()) {
                        // Reads the column labelled count(*); with a single result row, the loop
                        // sets totalRecord once.
                        totalRecord = rs.getInt("count(*)");
                    }
                    rs.close();
                } catch (Exception ex) {
                    Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    try {
                        // This finally sits inside the null check, so the connection is closed
                        // only when a result set came back.
                        getDataAccess().closeConnection();
                    } catch (Exception ex) {
                        Logger.getLogger(StockItemList.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
        return totalRecord;
    }

}
