/*
 * Stores an employee id and name in the Employee table, with the same copy-before-change snapshot
 * as the other entities: the first setter copies the values into vClone, insert and update refresh
 * it, and update and delete match the row by the snapshot's empId. Equality and hashing use empId
 * alone, and toString shows the name.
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

public class Employee extends DbEntity {

    /**
     * The properties are created with the fields, so getters need no lazy setup.
     */
    public String getEmpId() {
        return empId.get();
    }

    public void setEmpId(String empId) {
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.empId.set(empId);
    }

    public String getEmpName() {
        return empName.get();
    }

    public void setEmpName(String empName) {
        if (!this.isCloned && this.isMustClone()) {
            vClone = this.clone();
        }
        changeObjectState();
        this.empName.set(empName);
    }
    private StringProperty empId = new SimpleStringProperty();
    private StringProperty empName = new SimpleStringProperty();
    public Employee vClone;
    private boolean isCloned;
    /**
     * Initialized after the base constructor returns, so it holds the DataAccess passed in; clone
     * hands it to the copy.
     */
    DataAccess dt = this.getDbAccess();
    /**
     * A plain number outside the snapshot and the stored columns; setting it does not change the
     * state.
     */
    private int sn;

    public Employee( DataAccess dt) {
        super(dt);
    }
    
    /**
     * Sets the properties directly, so no snapshot is taken, then marks the employee Unchanged.
     */
    public Employee(String empId, String empName, DataAccess dbAccess) {
        super(dbAccess);
        this.empId.set(empId);
        this.empName.set(empName);
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        initializeListener();
    }

    /**
     * The copy shares this employee's DataAccess and has mustClone false; setting isCloned here
     * stops later setters from snapshotting again. sn is not copied.
     */
    @Override
    public Employee clone() {
        Employee employee = new Employee(dt);
        employee.setMustClone(false);
        employee.empId.set(this.empId.get());
        employee.empName.set(this.empName.get());
        this.setMustClone(true);
        this.isCloned = true;
        return employee;
    }

    protected void rollBack() {
        this.empId.set(vClone.empId.get());
        this.empName.set(vClone.empName.get());
        this.setMustClone(true);
    }

    /**
     * Uses getDbAccess() rather than dt. On failure the values return to the snapshot if one
     * exists and isCloned is cleared, so the next setter takes a fresh snapshot.
     */
    @Override
    public void insert() throws Exception {
        try {
            String query = "INSERT INTO Employee (empId,"
                    + "empName) Values(?,?)";

            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("empId", JDBCType.VARCHAR, empId.get()),
                new ParameterValue("empName", JDBCType.VARCHAR, empName.get())
            };
            this.getDbAccess().performDbOperation(query, parameterValues);
            this.vClone = this.clone();

        } catch (Exception e) {
            if (vClone != null) {
                rollBack();
            }
            isCloned = false;
            throw e;
        }
    }

    /**
     * Matches the row by the snapshot's empId, so changing the id from E1 to E2 runs SET empId=E2
     * WHERE empId=E1; vClone must be set before this runs. Concurrency errors become
     * ConsequentialConcurrencyException carrying the message only.
     */
    @Override
    public void update() throws Exception {

        try {
            String query = "UPDATE Employee SET "
                    + "empId=?, empName=? WHERE empId=?";

            ParameterValue[] parameterValues = new ParameterValue[]{
                new ParameterValue("empId", JDBCType.VARCHAR, empId.get()),
                new ParameterValue("email", JDBCType.VARCHAR, empName.get()),
                new ParameterValue("empId", JDBCType.VARCHAR, vClone.empId.get())};

            this.getDbAccess().performDbOperation(query, parameterValues, true);
            vClone = this.clone();
        } catch (Exception e) {
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            } else {
                throw e;
            }

        }
    }

    /**
     * This deletes by the snapshot's empId when there is one. Errors are logged and rethrown.
     */
    @Override
    public void delete() throws Exception {
        String query = "DELETE FROM Employee WHERE empId=?";

        ParameterValue[] parameterValues = new ParameterValue[]{
            new ParameterValue("code", JDBCType.VARCHAR, vClone != null ? vClone.empId.get() : empId.get()
        )};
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

    /**
     * String.valueOf yields the text null when no name is set.
     */
    @Override
    public String toString() {
        return String.valueOf(empName.get());
    }

    /**
     * Compares empId only, so two employees with the same id and different names are equal.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        Employee other = (Employee) object;
        return this.empId.get().equals(other.empId.get());
    }

    /**
     * Agrees with equals: the same empId gives the same hash, and a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        String id = empId.get();
        return id == null ? 0 : id.hashCode();
    }

}
