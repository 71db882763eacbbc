/*
 * Role models a company role as a company name, a description and a list of selected operations,
 * stored in the Role table as a binary column. Each operation's description is written with
 * DataOutputStream.writeUTF and read back until the bytes run out. Setters take a snapshot
 * (vclone) before the first change of an edit cycle. insert and update re-encode the working list
 * before writing, and rollBack restores the snapshot when either fails. update and delete find the
 * stored row by the snapshot's description, and the parent company is fetched by name on first
 * use.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.RoleList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Role extends DbEntity {

    private ObservableList<User> userList = FXCollections.observableArrayList();

    private Company parentCompany;//is a foriegn key so it is not necessary to add it back to the table
    /**
     * Set on the object a snapshot was taken from, so later setters keep that first snapshot
     * instead of replacing it; it is cleared again only when insert or update fails.
     */
    boolean isclone;
    /**
     * Last saved or pre-edit copy, used by rollBack and as the row key in update and delete.
     */
    public Role vclone;
    private List<Operation> operationsList;
    private String companyName;
    private StringProperty description;
    /**
     * Encoded form of selectedOperationsList; the two can differ until a save or a byte setter
     * brings them back in line.
     */
    private byte[] operationsSelected;
    public boolean isDbLoad = false;
    public List<Operation> selectedOperationsList;

    public boolean isNeedAdd() {
        return needAdd;
    }

    public void setNeedAdd(boolean needAdd) {
        this.needAdd = needAdd;
    }
    private boolean needAdd;
    /**
     * Bytes last produced by setOperations; the database columns are written from
     * operationsSelected, not from this field.
     */
    private byte[] operations;

    /**
     * Builds an already-stored role. setMustClone(false) runs before the operations setter and
     * setState(Unchanged) runs after it, so the setter's own changeObjectState leaves the new
     * object marked Unchanged.
     */
    public Role(String companyName, String description, byte[] operation, DataAccess dbAccess) {
        super(dbAccess);
        this.companyName = companyName;

        setMustClone(false);
        descriptionProperty().set(description);

        try {
            setOperationsSelected(operation);
        } catch (IOException ex) {
            Logger.getLogger(Role.class.getName()).log(Level.SEVERE, null, ex);
        }
        isDbLoad = true;
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }

    /**
     * Starts a new role with an empty operations list whose encoding is a zero-length array.
     */
    public Role(DataAccess dt) {
        super(dt);
        selectedOperationsList = new ArrayList<>();
        try {
            operationsSelected = serializeOperation(selectedOperationsList);
        } catch (IOException ex) {
            Logger.getLogger(Role.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Leaves every field null; description is created on first use through descriptionProperty.
     */
    public Role() {

    }

    public String getDescription() {
        return descriptionProperty().get();
    }

    public void setDescription(String description) {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }

        this.descriptionProperty().set(description);
        changeObjectState();
    }

    /**
     * Creates the property lazily so the constructors that never set a description still return a
     * usable property.
     */
    public StringProperty descriptionProperty() {
        if (description == null) {
            description = new SimpleStringProperty();
        }
        return description;
    }

    public byte[] getOperations() {
        return operationsSelected;
    }

    public List<Operation> getSelectedOperationsList() {
        return selectedOperationsList;
    }

    /**
     * Replaces only the working list; the stored bytes are refreshed by the no-argument overload,
     * which insert and update call.
     */
    public void setOperationsSelected(List<Operation> operation) throws IOException {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        selectedOperationsList = operation;
        changeObjectState();
    }

    /**
     * Refreshes the stored bytes from the working list before saving. An empty list stores empty
     * bytes.
     */
    public void setOperationsSelected() throws IOException {
        // A null list keeps the previous bytes.
        if (selectedOperationsList != null) {
            operationsSelected = serializeOperation(selectedOperationsList);
        }
    }

    /**
     * Encodes the list, then decodes the result into the working list, so both forms match. No
     * snapshot is taken here, unlike the other setters.
     */
    public void setOperations(List<Operation> operation) throws IOException {
        operations = serializeOperation(operation);
        setOperationLists(operations);
        changeObjectState();
    }

    public void setOperationsSelected(byte[] operation) throws IOException {
        if (!isclone) {
            if (isMustClone()) {
                vclone = clone();
            }
        }
        operationsSelected = operation;
        selectedOperationsList = deserializeOperation(operationsSelected);
        changeObjectState();
    }

    /**
     * Sets bytes and list together without a snapshot or a state change; used by rollBack and
     * setOperations.
     */
    public void setOperationLists(byte[] operation) throws IOException {
        operationsSelected = operation;
        selectedOperationsList = deserializeOperation(operationsSelected);
    }

    public ListProperty<Operation> operationsListProperty() {
        if (operationsList == null) {

            operationsList = new SimpleListProperty<>();
        }
        return (ListProperty<Operation>) operationsList;
    }

    /**
     * The copy is made through the loading constructor, so it starts Unchanged and holds the same
     * operations byte array as this object. Marking this object isclone makes later setters skip
     * snapshotting until a failed save clears the flag.
     */
    @Override
    public Role clone() {
        String compName = companyName;
        String desc = descriptionProperty().get();
        byte[] operations = getOperations();
        Role cloneTemp = new Role(compName, desc, operations, getDbAccess());

        cloneTemp.setMustClone(false);
        setMustClone(true);
        isclone = true;
        return cloneTemp;
    }

    /**
     * Restores the values held in vclone. Does nothing when no snapshot exists.
     */
    private void rollBack() {
        if (vclone == null) {
            return;
        }
        companyName = vclone.companyName;
        // Reads the field directly, so both this object and the snapshot must already have a
        // description property.
        description.set(vclone.description.get());//rollback to previous description
        try{
        setOperationLists(vclone.operationsSelected);
        }catch(IOException ex){
           Logger.getLogger(Role.class.getName()).log(Level.SEVERE, null, ex); 
        }
        setMustClone(true);
    }

    /**
     * Reads one readUTF entry per operation until no bytes remain; an empty array gives an empty
     * list. An entry cut off partway makes readUTF throw an IOException.
     */
    private List<Operation> deserializeOperation(byte[] operation) throws IOException {
        List<Operation> operationList = new ArrayList<>();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(operation);
        
        DataInputStream datainputStream = new DataInputStream(byteArrayInputStream);
        //use datainputstream to read strings
        while (datainputStream.available() > 0) {
            operationList.add(new Operation(datainputStream.readUTF()));
        }

        return operationList;
    }

    /**
     * writeUTF writes a two-byte length and then the text, so an operation described as "Sales"
     * takes 2 + 5 = 7 bytes and a list of two such entries takes 14.
     */
    private byte[] serializeOperation(List<Operation> operationList) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

        //loop through the items in the array and add them to the stream
        for (Operation operation : operationList) {
            dataOutputStream.writeUTF(operation.getDescription());
        }
        

        //returns byte array with data
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * search databases with search parameters
     *
     * @param qry - is a query string to search for record
     * @param param - the query parameters
     * @param dt - this is a dataaccess which is passed to all entities so as to
     * enable reuse of a single connection object
     * @return
     */
    public static RoleList search(String qry, ParameterValue[] param, DataAccess dt) {
        RoleList roleList = new RoleList(dt);
        roleList.selectAll(qry, param);
        return roleList;
    }


    /**
     * inserts Role object into the database
     * @throws java.lang.Exception
     */
    
    @Override
    public void insert() throws Exception {
        try {
            setOperationsSelected();
            ParameterValue[] paramValue = new ParameterValue[]{
                new ParameterValue("companyName", JDBCType.VARCHAR, companyName),
                new ParameterValue("description", JDBCType.VARCHAR, description.get()),
                new ParameterValue("operations", JDBCType.BINARY, getOperations())};
            String query = "insert into Role (companyName,description,operations) values(?,?,?)";
            getDbAccess().performDbOperation(query, paramValue);
            vclone = clone();
        } catch (Exception ex) {
            rollBack();
            isclone = false;
            throw ex;
        }

    }

    @Override
    public void update() throws Exception {

        // The WHERE value is the snapshot's description, so a role renamed since its last save
        // still matches its stored row.
        String query = "update Role set companyName=?,description=?,operations=? where description=?";

        try {
            //SHOULD CHECKIT COMPARE CHANGES
            setOperationsSelected();
            ParameterValue[] paramValue = {new ParameterValue("companyName", JDBCType.VARCHAR, companyName),
                new ParameterValue("description", JDBCType.VARCHAR, description.get()),
                new ParameterValue("operations", JDBCType.BINARY, getOperations()),
                new ParameterValue("cloneDecription", JDBCType.VARCHAR, vclone.description.get())};
            getDbAccess().performDbOperation(query, paramValue, true);
            vclone = clone();
        } catch (Exception ex) {
            rollBack();
            isclone = false;
            if (ex instanceof BaseConcurrencyException) {
                // Any concurrency failure is replaced with a fixed message for the user, after the
                // fields have been rolled back.
                throw new BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
            } else {
                throw ex;
            }
        }

    }

    @Override
    public void delete() throws Exception {
        // Rows are matched by the saved description, taken from the snapshot when there is one.
        String query = "Delete from Role  where description=? ";
        getDbAccess().performDbOperation(query, new ParameterValue[]{
            new ParameterValue("description", JDBCType.VARCHAR,
                    vclone != null ? vclone.description.get() : description.get())
        });
    }

    /**
     * given a company object this sets the parent company of the role
     * @param cp
     */
    
    public void setParentCompany(Company cp) {

        if (!isclone) {
            vclone = clone();
        }
        parentCompany = cp;
        companyName = (cp == null) ? "" : cp.getName();
        changeObjectState();
    }

    /**
     * loads the parent company of this role, basically get the respective
     * company object
     */
    
    public void loadParentCompany() {
        CompanyDataList compList = new CompanyDataList(getDbAccess());
        String query = "Select * From Company Where name=?";
        compList.selectAll(query, new ParameterValue[]{
            new ParameterValue("name", JDBCType.VARCHAR, companyName)
        });
        // Keeps only the first matching company. With no match, parentCompany stays unchanged, so
        // getParentCompany queries again on its next call.
        if (compList.getOriginalList().size() > 0) {
            parentCompany = compList.getOriginalList().get(0);
        }
    }

    @Override
    public void beforeInsert() {
    }

    @Override
    public void afterInsert() {
        setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterUpdate() {
        setState(ObjectState.Unchanged);
    }

    @Override
    public Searchable getSearchable() {
        Searchable searchable = new Searchable();
        searchable.setTableName("Role");
        // Column names offered for searching, matching the columns written by insert and update.
        String[] parameters = {"companyName", "description", "operations"};
        searchable.setParameters(parameters);
        return searchable;
    }

    public Company getParentCompany() {
        if (parentCompany == null) {
            loadParentCompany();
        }
        return parentCompany;
    }

    public ObservableList<User> getUserList() {
        return userList;
    }

    public void setUserList(ObservableList<User> userList) {
        this.userList = userList;
    }

    @Override
    public void initializeListener() {
    }

}
