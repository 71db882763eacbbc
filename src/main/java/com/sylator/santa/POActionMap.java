/*
 * Maps a template description to a purchase-order request action as one row of the POActionMap
 * table, holding both values in JavaFX string properties. The first setter call after construction
 * or a save stores a snapshot in vClone. insert and update refresh that snapshot after they
 * succeed, a failed insert restores values from it, and update uses its requestAction to find the
 * stored row. An object must therefore have a snapshot before update is called. Equality and
 * hashing depend on requestAction alone.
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

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class POActionMap extends DbEntity {

    public String getTemplateDescription() {
        return templateDescription.get();
    }

    /**
     * Takes a snapshot only when none is held yet and mustClone is set, so vClone keeps the values
     * from before the first edit. changeObjectState then runs before the new value is stored.
     */
    public void setTemplateDescription(String templateDescription) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.templateDescription.set(templateDescription);
    }

    public StringProperty templateDescriptionProperty() {
        return templateDescription;
    }

    public StringProperty requestActionProperty() {
        return requestAction;
    }

    private StringProperty requestAction = new SimpleStringProperty("");

    public String getRequestAction() {
        return requestAction.get();
    }

    public void setRequestAction(String requestAction) {
        if (!isCloned && this.isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        this.requestAction.set(requestAction);
    }

    private StringProperty templateDescription = new SimpleStringProperty("");

    /**
     * Holds the snapshot that update uses for its WHERE value and that insert uses for rollBack.
     * It is null until the first clone.
     */
    public POActionMap vClone;

    /**
     * Set by clone and cleared only when an insert fails, which lets the next setter take a fresh
     * snapshot.
     */
    private boolean isCloned;
    /**
     * Initialized during field initialization, which runs after the DbEntity constructor returns.
     * clone passes it to the copy.
     */
    DataAccess dt = this.getDbAccess();
    private int sn;

    /**
     * Unlike the three-argument constructor, it sets no state, does not set mustClone and does not
     * call initializeListener.
     */
    public POActionMap(DataAccess dt) {
        super(dt);
    }

    public POActionMap(String templateDescription, String requestAction, DataAccess dbAccess) {
        super(dbAccess);
        this.templateDescription.set(templateDescription);
        this.requestAction.set(requestAction);
        // Marks a freshly built row as Unchanged. Setting mustClone makes the first setter take a
        // snapshot.
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        initializeListener();
    }

    /**
     * The copy gets mustClone false, so its own setters never snapshot. Marking this object
     * isCloned stops further setters from replacing vClone.
     */
    @Override
    public POActionMap clone() {
        POActionMap poAction = new POActionMap(dt);
        poAction.setMustClone(false);
        poAction.templateDescription.set(this.templateDescription.get());
        poAction.requestAction.set(this.requestAction.get());
        this.setMustClone(true);
        isCloned = true;
        return poAction;
    }

    /**
     * Writes to the properties directly, bypassing the setters, so no new snapshot is taken.
     * vClone must be non-null.
     */
    protected void rollBack() {
        templateDescription.set(vClone.templateDescription.get());
        requestAction.set(vClone.requestAction.get());
        this.setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        try {
            String qry = "INSERT INTO POActionMap (templateDescription,requestAction) Values(?,?)";
            ParameterValue[] parameterValues = {new ParameterValue("templateDescription", JDBCType.VARCHAR, templateDescription.get()),
                new ParameterValue("requestAction", JDBCType.VARCHAR, requestAction.get())};
            this.getDbAccess().performDbOperation(qry, parameterValues);
            // After a successful insert, the snapshot matches the stored row, ready for a later
            // update.
            vClone = this.clone();
        } catch (Exception e) {
            // With no earlier snapshot there is nothing to restore, and the edited values stay.
            // Clearing isCloned lets the next setter snapshot again.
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
            // Finds the row by the snapshot's requestAction, so the action itself can be renamed.
            // For example, a snapshot holding "CreatePO" with a current value of "ClosePO" sets
            // requestAction to 'ClosePO' where it was 'CreatePO'. With no snapshot, building the
            // parameters throws NullPointerException, which is rethrown.
            String query = "UPDATE POActionMap SET templateDescription=?, requestAction=? WHERE requestAction=?";
            ParameterValue[] parameterValues = {new ParameterValue("templateDescription", JDBCType.VARCHAR, templateDescription.get()),
                new ParameterValue("requestAction", JDBCType.VARCHAR, requestAction.get()),
                new ParameterValue("requestAction",
                        JDBCType.VARCHAR, vClone.requestAction.get())};
            this.getDbAccess().performDbOperation(query, parameterValues, true);
            this.vClone = this.clone();
        } catch (Exception e) {
            // Unlike insert, a failed update leaves both the current values and vClone as they
            // were.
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
        // Deletes by templateDescription, while update matches on requestAction. Errors are logged
        // and rethrown.
        String query = "DELETE FROM POActionMap WHERE templateDescription=?";
        // Uses the current templateDescription, not the snapshot's, so a delete after an unsaved
        // edit looks for the edited text.
        ParameterValue[] parameterValues = new ParameterValue[]{
            new ParameterValue("templateDescription", JDBCType.VARCHAR, templateDescription.get())
        };
        try {
            this.getDbAccess().performDbOperation(query, parameterValues);
        } catch (Exception ex) {
            Logger.getLogger(Customer.class
                    .getName()).log(Level.SEVERE, null, ex);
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
     * @return the sn
     */
    public int getSn() {
        return sn;
    }

    /**
     * @param sn the sn to set
     */
    public void setSn(int sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        // String.valueOf turns a null action into the text "null" instead of throwing.
        return String.valueOf(requestAction.get());
    }

    /**
     * Matches only on requestAction, in line with hashCode. A non-POActionMap argument throws
     * ClassCastException, and a null action on this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        POActionMap other = (POActionMap) object;
        return this.requestAction.get().equals(other.requestAction.get());
    }

    @Override
    public int hashCode() {
        String action = requestAction.get();
        // A null action hashes to 0.
        return action == null ? 0 : action.hashCode();
    }
}
