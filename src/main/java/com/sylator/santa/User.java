/*
 * Holds one user row as JavaFX properties and writes it to the "User" table, keeping an undo
 * snapshot for failed writes. While the must-clone flag is on, the first setter call copies the
 * pre-change state into vclone via clone(), which also sets isclone so later edits keep that
 * snapshot. Insert and update refresh the snapshot after success and roll back to it on failure.
 * Update finds the row by the snapshot's userName, so a snapshot must exist before update runs.
 * Company and role are cached and looked up lazily by name and description.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.SearchCondition;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.RoleList;
import com.sylator.santa.list.UserDataList;

import java.sql.Date;
import java.sql.JDBCType;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class User extends DbEntity {

    /**
     * Cached company for companyName; filled by setParentCompany, validateUser or a lazy lookup in
     * getParentCompany.
     */
    private Company parentCompany;
    /**
     * Cached role, filled by setParentRole or lazily by loadParentRole.
     */
    private Role parentRole;
    /**
     * Field values from before the pending edits; rollBack copies them back and update reads its
     * userName to find the row.
     */
    public User vclone;
    /**
     * True while a snapshot is held, which stops later setter calls from overwriting it; clone()
     * sets it and rollBack clears it.
     */
    private boolean isclone;
    public boolean isEdit = false;

    /**
     * Properties are filled before initializeListener runs, so loading a row fires no setters and
     * takes no snapshot; the object then starts Unchanged with snapshots enabled. Field
     * initializers declared further down still run before this body.
     */
    public User(Date dateCreated, String firstName, String lastName, String password, String roleDescription, String status, String userName, String companyName, DataAccess dbAccess) {
        super(dbAccess);
        this.firstName.set(firstName);
        this.lastName.set(lastName);
        this.userName.set(userName);
        this.password.set(password);
        this.status.set(status);
        this.dateCreated.set(dateCreated);
        this.roleDescription = roleDescription;
        this.companyName = companyName;
        setMustClone(true);
        setState(ObjectState.Unchanged);
        initializeListener();
    }
    private StringProperty firstName = new SimpleStringProperty();

    /**
     * Unlike the full constructor, leaves the must-clone flag and the state untouched.
     */
    public User(DataAccess dbAccess) {
        super(dbAccess);
        initializeListener();
    }

    public String getFirstName() {
        return firstName.get();
    }

    public void setFirstName(String firstName) {
        // The snapshot is taken before the new value is stored, so vclone keeps the old name. When
        // the change arrives through the property listener instead, the property already holds the
        // new value, so that snapshot records it.
        if (!isclone && isMustClone()) {
            vclone = clone();
        }
        this.firstName.set(firstName);
        changeObjectState();
    }

    public StringProperty firstNameProperty() {
        return firstName;
    }
    private StringProperty lastName = new SimpleStringProperty();

    public String getLastName() {
        return lastName.get();
    }

    public void setLastName(String lastName) {
        if (!isclone && isMustClone()) {
            vclone = clone();
        }
        this.lastName.set(lastName);
        changeObjectState();
    }

    public StringProperty lastNameProperty() {
        return lastName;
    }
    private StringProperty userName = new SimpleStringProperty();

    public String getUserName() {
        return userName.get();
    }

    public void setUserName(String userName) {
        if (!isclone && isMustClone()) {
            vclone = clone();
        }
        this.userName.set(userName);
        changeObjectState();
    }

    /**
     * A null part is rendered as the text "null": first name "Ann" with no last name gives "Ann
     * null".
     */
    public String getFullName() {
        return this.firstName.get() + " " + this.lastName.get();
    }

    public StringProperty userNameProperty() {
        return userName;
    }
    private StringProperty password = new SimpleStringProperty();

    public String getPassword() {
        return password.get();
    }

    public void setPassword(String password) {
        if (!isclone && isMustClone()) {
            vclone = clone();
        }
        this.password.set(password);
        changeObjectState();
    }

    public StringProperty passwordProperty() {
        return password;
    }
    /**
     * New users start Active, the status validateUser requires.
     */
    private StringProperty status = new SimpleStringProperty("Active");

    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        if (!isclone && isMustClone()) {
            vclone = clone();
        }
        this.status.set(status);
        changeObjectState();
    }

    public User() {
        initializeListener();
    }

    public StringProperty statusProperty() {
        return status;
    }

    /**
     * Defaults to today's date and has no listener, so only setDateCreated marks a change.
     */
    private ObjectProperty dateCreated = new SimpleObjectProperty(Date.valueOf(LocalDate.now()));
    /**
     * Plain strings rather than properties, so no listener watches them; setParentRole and
     * setParentCompany keep them in step with the cached objects.
     */
    private String roleDescription;
    private String companyName;

    public Date getDateCreated() {
        return (Date) dateCreated.get();
    }

    public void setDateCreated(Date dateCreated) {
        if (!isclone && isMustClone()) {
            vclone = clone();
        }
        this.dateCreated.set(dateCreated);
        changeObjectState();
    }

    public ObjectProperty dateCreatedProperty() {
        return dateCreated;
    }

    /**
     * Returns the company only when exactly one row has this name; none or several give null,
     * unlike loadParentCompany, which takes the first match.
     */
    private static Company getSataticParentCompany(String companyName, DataAccess dt) {
        CompanyDataList compList = new CompanyDataList(dt);
        String query = "Select * From Company where name=?";

        compList.selectAll(query, new ParameterValue[]{
            new ParameterValue("name", java.sql.JDBCType.VARCHAR, companyName)});

        if (compList.getOriginalList().size() == 1) {
            return compList.getOriginalList().get(0);
        }
        return null;
    }

    /**
     * Matches on user name, password and Active status. Only a single match gets its company
     * attached here; with several matches the first is still returned and its company is loaded on
     * demand. No match gives null.
     */
    public static User validateUser(String username, String password, DataAccess da) {
        UserDataList userlist = new UserDataList(da);
        ParameterValue[] param = {new ParameterValue("username", JDBCType.VARCHAR, username),
            new ParameterValue("password", JDBCType.VARCHAR, password),
            new ParameterValue("status", JDBCType.VARCHAR, "Active")};

        userlist.selectAll("Select * from \"User\" where username = ? and password=? and status=?", param, da);
        if (userlist.getOriginalList().size() == 1) {
            userlist.getOriginalList().get(0).parentCompany = getSataticParentCompany(userlist.getOriginalList().get(0).companyName, da);

        }

        return userlist.getOriginalList().size() > 0 ? userlist.getOriginalList().get(0) : null;
    }

    /**
     * Fills a new copy with must-clone off, so the copy's own listeners and setters take no
     * snapshot of it, then turns the flag back on. Setting isclone on this object, not on the
     * copy, is what makes later setter calls keep the first snapshot.
     */
    @Override
    public User clone() {
        User cloneTemp = new User(this.getDbAccess());
        cloneTemp.setMustClone(false);
        cloneTemp.dateCreated.set(dateCreated.get());
        cloneTemp.firstName.set(firstName.get());
        cloneTemp.lastName.set(lastName.get());
        cloneTemp.password.set(password.get());
        cloneTemp.setRoleDescription(this.getRoleDescription());
        cloneTemp.status.set(status.get());
        cloneTemp.userName.set(userName.get());
        cloneTemp.companyName = this.companyName;
        cloneTemp.parentCompany = this.parentCompany;
        cloneTemp.setMustClone(true);
        isclone = true;
        return cloneTemp;
    }

    /**
     * Same copy as clone() but leaves isclone untouched, so it can be taken at any time without
     * disturbing this object's snapshot.
     */
    public User outerClone() {
        User cloneTemp = new User(this.getDbAccess());
        cloneTemp.setMustClone(false);
        cloneTemp.dateCreated.set(dateCreated.get());
        cloneTemp.firstName.set(firstName.get());
        cloneTemp.lastName.set(lastName.get());
        cloneTemp.password.set(password.get());
        cloneTemp.setRoleDescription(this.getRoleDescription());
        cloneTemp.status.set(status.get());
        cloneTemp.userName.set(userName.get());
        cloneTemp.companyName = this.companyName;
        cloneTemp.parentCompany = this.parentCompany;
        cloneTemp.setMustClone(true);

        return cloneTemp;
    }

    /**
     * Identity is the user name alone, and two users with null names are equal. Renaming changes
     * hashCode, so a user renamed while held in a hash-based set or map is no longer found under
     * its old hash.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof User)) {
            return false;
        }
        User user = (User) object;
        return Objects.equals(user.getUserName(), this.getUserName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getUserName());
    }

    /**
     * Restores the fields while isclone is still true, so the setters fired by listeners take no
     * new snapshot; clearing isclone afterwards lets the next edit start a fresh one. Requires
     * vclone to be set.
     */
    private void rollBack() {
        dateCreated.set(vclone.dateCreated.get());
        firstName.set(vclone.firstName.get());
        lastName.set(vclone.lastName.get());

        password.set(vclone.password.get());
        this.setRoleDescription(vclone.getRoleDescription());
        status.set(vclone.status.get());
        userName.set(vclone.userName.get());
        companyName = vclone.companyName;
        parentCompany = vclone.parentCompany;
        isclone = false;
        this.setMustClone(true);
    }

    public void setParentCompany(Company cp) {
        if (!isclone && isMustClone()) {
            vclone = clone();
        }
        parentCompany = cp;
        // A null company sets the name to an empty string, not null.
        companyName = cp == null ? "" : cp.getName();
        changeObjectState();
    }

    /**
     * Takes the first company with this name; with no match parentCompany stays null and the next
     * getParentCompany call queries again.
     */
    private void loadParentCompany() {
        CompanyDataList compList = new CompanyDataList(getDbAccess());
        String query = "Select * From Company where name=?";

        compList.selectAll(query, new ParameterValue[]{
            new ParameterValue("name", java.sql.JDBCType.VARCHAR, companyName)});

        if (compList.getOriginalList().size() > 0) {
            parentCompany = compList.getOriginalList().get(0);
        }
    }

    public Company getParentCompany() {
        if (parentCompany == null) {
            loadParentCompany();
        }
        return parentCompany;
    }

    /**
     * Snapshots whenever none is held, without checking the must-clone flag.
     */
    public void setParentRole(Role cp) {
        if (!isclone) {
            vclone = clone();
        }
        parentRole = cp;
        setRoleDescription(cp == null ? "" : cp.getDescription());
        changeObjectState();
    }

    /**
     * Looks up the current roleDescription and caches the first match; with no match the cache
     * stays null, so getParentRole queries again next time.
     */
    public void loadParentRole() {
        RoleList roleList = new RoleList(getDbAccess());
        String query = "Select * From Role Where description=?";

        roleList.selectAll(query, new ParameterValue[]{
            new ParameterValue("description", java.sql.JDBCType.VARCHAR, getRoleDescription())});

        if (roleList.getOriginalList().size() > 0) {
            parentRole = roleList.getOriginalList().get(0);
        }
    }

    public Role getParentRole() {
        if (parentRole == null) {
            loadParentRole();
        }
        return parentRole;
    }

    /**
     * Runs the caller's query with its parameters and returns the filled list.
     */
    public static UserDataList search(String qry, ParameterValue[] param, DataAccess dt) {
        UserDataList supplierPaymentDataList = new UserDataList(dt);
        supplierPaymentDataList.selectAll(qry, param);
        return supplierPaymentDataList;
    }

    /**
     * Searches user name, first name and last name for the text wrapped in % on both sides;
     * results are gathered in a second list and copied into the one returned.
     */
    public static UserDataList search(String searchString, DataAccess dt) {
        UserDataList userDataList = new UserDataList(dt);
        ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
        tempParamValue.clear();
        tempParamValue.add(new ParameterValue("username", java.sql.JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("firstname", java.sql.JDBCType.VARCHAR, "%" + searchString + "%"));
        tempParamValue.add(new ParameterValue("lastname", java.sql.JDBCType.VARCHAR, "%" + searchString + "%"));

        SearchCondition searchCondition = new SearchCondition();
        searchCondition.setParametersvalues(tempParamValue);
        UserDataList tempuserList = new UserDataList(dt);

        tempuserList.select(searchCondition, true, false);
        userDataList.getOriginalList().addAll(tempuserList.getOriginalList());
        return userDataList;
    }

    @Override
    public void insert() throws Exception {
        try {
            // Array order follows the column list and the ? placeholders below, so a new column
            // needs its value at the same position.
            ParameterValue[] paramValue = {
                new ParameterValue("dateCreated", java.sql.JDBCType.DATE, this.dateCreated.get()),
                new ParameterValue("firstName", java.sql.JDBCType.VARCHAR, this.firstName.get()),
                new ParameterValue("lastName", java.sql.JDBCType.VARCHAR, this.lastName.get()),
                new ParameterValue("password", java.sql.JDBCType.VARCHAR, this.password.get()),
                new ParameterValue("roleDescription", java.sql.JDBCType.VARCHAR, this.roleDescription),
                new ParameterValue("status", java.sql.JDBCType.VARCHAR, this.status.get()),
                new ParameterValue("userName", java.sql.JDBCType.VARCHAR, this.userName.get()),
                new ParameterValue("CompanyName", java.sql.JDBCType.VARCHAR, this.companyName)
            };

            String query = "insert into \"User\" (dateCreated,firstName,lastName,password,roleDescription ,status,userName,companyname) "
                    + "values(?,?,?,?,?,?,?,?)";

            this.getDbAccess().performDbOperation(query, paramValue);
            // A successful write refreshes the snapshot to the saved values, so a later rollBack
            // returns to what is now stored.
            this.vclone = this.clone();
        } catch (Exception ex) {
            // On failure the in-memory values revert to the snapshot before the exception is
            // passed on.
            this.rollBack();
            isclone = false;

            throw ex;
        }

    }

    @Override
    public void update() throws BaseConcurrencyException, Exception {
        // The where clause uses the snapshot's user name, so a rename is saved against the old
        // key: after setUserName("ann") on user "anna", the row where userName='anna' gets
        // userName='ann'.
        String query = "update \"User\" set dateCreated=?,firstName=?,lastName=?,password=?,roleDescription=?,status=?,userName=?,companyname=? where userName=?";

        try {
            ParameterValue[] paramValue = {
                new ParameterValue("dateCreated", java.sql.JDBCType.DATE, this.dateCreated.get()),
                new ParameterValue("firstName", java.sql.JDBCType.VARCHAR, this.firstName.get()),
                new ParameterValue("lastName", java.sql.JDBCType.VARCHAR, this.lastName.get()),
                new ParameterValue("password", java.sql.JDBCType.VARCHAR, this.password.get()),
                new ParameterValue("roleDescription", java.sql.JDBCType.VARCHAR, this.roleDescription),
                new ParameterValue("status", java.sql.JDBCType.VARCHAR, this.status.get()),
                new ParameterValue("userName", java.sql.JDBCType.VARCHAR, this.userName.get()),
                new ParameterValue("CompanyName", java.sql.JDBCType.VARCHAR, this.companyName),
                new ParameterValue("cloneUserName", java.sql.JDBCType.VARCHAR, this.vclone.userName.get())
            };
            this.getDbAccess().performDbOperation(query, paramValue, true);
            // The next update then finds the row by the name just saved.
            this.vclone = this.clone();
        } catch (Exception ex) {
            this.rollBack();
            // A concurrency failure is replaced by one with a user-facing message and no cause;
            // other exceptions are rethrown unchanged.
            if (ex instanceof BaseConcurrencyException) {
                throw new BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
            } else {
                throw ex;
            }
        }

    }

    @Override
    public void delete() {
        // Deletes by the current user name, including any unsaved rename.
        String query = "Delete from \"User\" where userName=? ";
        try {
            this.getDbAccess().performDbOperation(query, new ParameterValue[]{
                new ParameterValue("userName", java.sql.JDBCType.VARCHAR, this.userName.get())
            });
        } catch (Exception ex) {
            Logger.getLogger(User.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Searchable getSearchable() {
        Searchable sb = new Searchable();
        // companyName is not among the searchable columns.
        String[] parameters = {"dateCreated", "firstName", "lastName", "password", "roleDescription", "status", "userName"};
        sb.setTableName("User");
        sb.setParameters(parameters);
        return sb;

    }

    @Override
    public void beforeInsert() {

    }

    /**
     * Successful insert and update both leave the object Unchanged.
     */
    @Override
    public void afterInsert() {
        this.setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void afterUpdate() {
        this.setState(ObjectState.Unchanged);
    }

    /**
     * Routes direct changes on the five string properties, such as from bound controls, through
     * their setters so a snapshot is taken and the state updated. A setter call fires its own
     * listener once more, which stores the same value and so fires no further event.
     */
    @Override
    public void initializeListener() {
        firstName.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                User.this.setFirstName(newValue);
            }
        });

        lastName.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                User.this.setLastName(newValue);
            }
        });

        userName.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                User.this.setUserName(newValue);
            }
        });
        password.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                User.this.setPassword(newValue);
            }
        });
        status.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                User.this.setStatus(newValue);
            }
        });

    }

    public String getRoleDescription() {
        return roleDescription;
    }

    public void setRoleDescription(String roleDescription) {
        if (!isclone && isMustClone()) {
            vclone = clone();
        }
        this.roleDescription = roleDescription;
        changeObjectState();
    }

}
