/*
 * Holds one income entry (date, amount, description, user name, code, company name and
 * brought-forward balance) as JavaFX properties and writes it to the INCOME table through
 * DataAccess. The field setters take a snapshot into vClone when none has been taken yet, and the
 * listeners from initializeListener send property changes through those setters. rollBack restores
 * fields from that snapshot, and update finds the row by the code the snapshot holds. beforeInsert
 * and beforeUpdate draw the next code from the parent company's counter and save the company, and
 * insert undoes those company changes if the INCOME write fails. Parent user and company load
 * lazily, search returns incomes in a date range, and totalAmountBinding sums the positive amounts
 * in incomes.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.IncomeDataList;
import com.sylator.santa.list.UserDataList;

import java.sql.Date;
import java.sql.JDBCType;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.Observable;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The state methods (setState, changeObjectState), the clone flag (setMustClone, isMustClone) and
 * getDbAccess used here come from DbEntity, and the insert, update, delete and hook methods
 * override it.
 */
public class Income extends DbEntity {

    /**
     * Snapshot of the field values taken before the current edits or after the last successful
     * insert or update; rollBack copies from it and update builds its WHERE clause from its code,
     * so both need it to be non-null.
     */
    public Income vClone;
    /**
     * Set to true inside clone(), so only the first change after a snapshot clones; the insert
     * failure path is the only place here that clears it.
     */
    private boolean isCloned;
    /**
     * Field initializers run after super(dba) returns, so this holds what getDbAccess() gives at
     * that point; the SQL methods and every clone use it.
     */
    private DataAccess dataAccess = getDbAccess();
    public boolean isEdit = false;

    /**
     * clone() builds copies with this constructor, which attaches no listeners, so property
     * changes on such a copy bypass the setters.
     */
    public Income(DataAccess dba) {
        super(dba);
    }

    /**
     * The values are set before initializeListener runs, so they trigger no listener, take no
     * snapshot and leave the state alone; the object then starts as Unchanged.
     */
    public Income(Date date, double amount, String description, String userName, String code, String companyName, double balBf, DataAccess dbAccess) {
        super(dbAccess);

        this.balanceBf.set(balBf);
        this.date.set(date);
        this.amount.set(amount);
        this.description.set(description);
        this.userName.set(userName);
        this.code.set(code);
        this.companyName = companyName;
        setState(ObjectState.Unchanged);
        setMustClone(true);
        initializeListener();
    }

    //date
    private ObjectProperty<Date> date = new SimpleObjectProperty(Date.valueOf(LocalDate.now()));

    public ObjectProperty<Date> dateProperty() {
        return date;
    }

    public Date getDate() {
        return dateProperty().get();
    }

    public void setDate(Date date) {

        // clone() sets isCloned, so later edits keep this first snapshot instead of overwriting
        // it.
        if (isCloned == false && isMustClone()) {
            vClone = clone();
        }

        changeObjectState();
        dateProperty().set(date);

    }

    //Amount
    private DoubleProperty amount = new SimpleDoubleProperty();

    public DoubleProperty amountProperty() {
        return amount;
    }

    public double getAmount() {
        return amountProperty().get();
    }

    //BalanceBF
    private DoubleProperty balanceBf = new SimpleDoubleProperty();

    /**
     * Cached parents, filled by the setters or lazily by the get methods.
     */
    private User parentUser;
    private Company parentCompany;

    public DoubleProperty balanceBfProperty() {
        return balanceBf;
    }

    public double getBalanceBf() {
        return balanceBf.get();
    }

    public void setBalanceBf(double bfAmount) {
        if (isCloned == false && isMustClone()) {
            vClone = clone();
        }
        this.balanceBf.set(bfAmount);
        changeObjectState();
    }

    //Setters
    //amt
    public void setAmount(double amt) {
        if (isCloned == false && isMustClone()) {
            vClone = clone();
        }

        changeObjectState();
        amountProperty().set(amt);
    }

    //Users
    public void setParentUser(User user) {
        if (isCloned == false && isMustClone()) {
            vClone = clone();
        }

        changeObjectState();
        parentUser = user;
        // A null user clears the name to an empty string; setting the property fires the userName
        // listener, which goes through setUserName.
        userNameProperty().set(user == null ? "" : user.getUserName());
    }

    /**
     * Looks up users by the current userName and keeps the first match; with no match parentUser
     * stays null, so getParentUser runs the query again on its next call.
     */
    public void loadParentUser() {
        UserDataList userList = new UserDataList();
        String query = "Select * From User Where userName =?";
        userList.selectAll(query, new ParameterValue[]{new ParameterValue("receivingStaffName", JDBCType.VARCHAR, userNameProperty())});
        if (userList.getOriginalList().size() > 0) {
            parentUser = userList.getOriginalList().get(0);
        }
    }

    public User getParentUser() {
        if (parentUser == null) {
            loadParentUser();
        }
        return parentUser;
    }

    // Company
    public void setParentCompany(Company comp) {
        if (isCloned == false && isMustClone()) {
            vClone = clone();
        }

        parentCompany = comp;
        // companyName is a plain String with no listener, so it changes only here, in the full
        // constructor, in clone and in rollBack.
        companyName = (comp == null ? "" : comp.getName());
        changeObjectState();
    }

    /**
     * Reads every COMPANY row and takes the first, whatever companyName holds; if the table is
     * empty parentCompany stays null and getParentCompany queries again next time.
     */
    public void loadParentCompany() {
        CompanyDataList companyList = new CompanyDataList(getDbAccess());
        String query = "Select * From COMPANY";
        companyList.selectAll(query, dataAccess.getEmptyParameterValues());
        if (companyList.getOriginalList().size() > 0) {
            parentCompany = companyList.getOriginalList().get(0);
        }
    }

    public Company getParentCompany() {
        if (parentCompany == null) {
            loadParentCompany();
        }
        return parentCompany;
    }

    //Description
    private StringProperty description = new SimpleStringProperty() {
        @Override
        public void set(String t) {
            super.set(t);
        }
    };

    public StringProperty descriptionProperty() {
        return description;
    }

    public String getDescription() {
        return descriptionProperty().get();
    }

    public void setDescription(String description) {
        if (isCloned == false && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        descriptionProperty().set(description);

    }

    // User name
    private StringProperty userName = new SimpleStringProperty();

    public StringProperty userNameProperty() {
        return userName;
    }

    public String getUserName() {
        return userNameProperty().get();
    }

    public void setUserName(String name) {
        if (isCloned == false && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        userNameProperty().set(name);
    }

    // Code and company name
    private StringProperty code = new SimpleStringProperty();
    private String companyName;

    public StringProperty codeProperty() {
        return code;
    }

    public String getCode() {
        return codeProperty().get();
    }

    public void setCode(String code) {
        if (isCloned == false && isMustClone()) {
            vClone = clone();
        }
        changeObjectState();
        codeProperty().set(code);

    }

    @Override
    public Income clone() {
        // The copy has mustClone off and its fields are set directly rather than through setters,
        // so copying takes no further snapshot and changes no state; the parent user and company
        // are not copied.
        Income clone = new Income(dataAccess);
        clone.setMustClone(false);
        clone.amount.set(amount.get());
        clone.code.set(code.get());
        clone.companyName = companyName;
        clone.date.set(date.get());
        clone.description.set(description.get());
        clone.userName.set(userName.get());
        clone.balanceBf.set(balanceBf.get());
        setMustClone(true);
        // Marks this object as snapshotted, so its setters stop cloning until isCloned is cleared.
        isCloned = true;
        return clone;
    }

    /**
     * Restores every persisted field from vClone; the property sets fire the listeners, but
     * isCloned is still true, so vClone is not replaced while it is being read.
     */
    protected void rollBack() {

        amount.set(vClone.amount.get());
        code.set(vClone.code.get());
        companyName = vClone.companyName;
        date.set(vClone.date.get());
        description.set(vClone.description.get());
        userName.set(vClone.userName.get());
        balanceBf.set(vClone.balanceBf.get());
        setMustClone(true);
    }

    @Override
    public void insert() throws Exception {
        try {
            String query = "INSERT INTO INCOME( \"date\", amount, description, userName,code,companyName,balanceBf) Values(?,?,?,?,?,?,?)";
            ParameterValue[] params = {new ParameterValue("date", JDBCType.DATE, date.get()),
                new ParameterValue("amount", JDBCType.DOUBLE, amount.get()),
                new ParameterValue("description", JDBCType.VARCHAR, description.get()),
                new ParameterValue("userName", JDBCType.VARCHAR, userName.get()),
                new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("companyName", JDBCType.VARCHAR, companyName),
                new ParameterValue("balanceBf", JDBCType.DOUBLE, balanceBf.get())};

            dataAccess.performDbOperation(query, params);

            // A successful write refreshes the snapshot to match the stored row, whose code update
            // later uses to find it.
            vClone = clone();

        } catch (Exception ex) {
            // The count and balance that beforeInsert saved on the company are put back.
            getParentCompany().setLastIncomeExpenseCount(getParentCompany().getLastIncomeExpenseCount() - 1);
            // With a company balance of 500 and an amount of 200, beforeInsert stored 500 in
            // balanceBf and raised the company to 700, so this sets it back to 500 while the
            // counter goes from 8 back to 7.
            getParentCompany().setBalanceBf(balanceBf.get());
            getParentCompany().update();
            rollBack();
            // Cleared after the rollback so the next edit snapshots the restored values.
            isCloned = false;
            throw ex;

        }
    }

    @Override
    public void update() throws Exception {
        try {
            // The WHERE clause uses the snapshot's code, not the current one, so the SET clause
            // can give the row a new code, as beforeUpdate does, while the row is still found by
            // the code it had.
            String query = "UPDATE INCOME SET  \"date\"=?, amount=?, description=?, userName=?,code=?, companyName=?, balanceBf=? WHERE code=? ";
            ParameterValue[] params = {new ParameterValue("date", JDBCType.DATE, date.get()),
                new ParameterValue("amount", JDBCType.DOUBLE, amount.get()),
                new ParameterValue("description", JDBCType.VARCHAR, description.get()),
                new ParameterValue("userName", JDBCType.VARCHAR, userName.get()),
                new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("companyName", JDBCType.VARCHAR, companyName),
                new ParameterValue("balanceBf", JDBCType.DOUBLE, balanceBf.get()),
                new ParameterValue("cloneCode", JDBCType.VARCHAR, vClone.code.get())};
            dataAccess.performDbOperation(query, params, true);

            vClone = clone();

        } catch (Exception ex) {
            // A concurrency failure is rethrown as ConsequentialConcurrencyException carrying only
            // the message; any other exception propagates unchanged, and in both cases the
            // snapshot is left as it was.
            if (ex instanceof BaseConcurrencyException) {
                String errMsg = ex.getMessage();
                throw new ConsequentialConcurrencyException(errMsg, null);
            }
            throw ex;
        }
    }

    @Override
    public void delete() {
        try {
            // Deletes by the current code, not the snapshot's; a failure is logged and wrapped in
            // RuntimeException because delete declares no checked exceptions.
            String query = "DELETE FROM INCOME WHERE code=?";
            ParameterValue[] params = {new ParameterValue("vCloneCode", JDBCType.VARCHAR, code.get())};
            dataAccess.performDbOperation(query, params);
        } catch (Exception ex) {
            Logger.getLogger(Income.class.getName()).log(Level.SEVERE, null, ex);
            throw new RuntimeException(ex);
        }

    }

    @Override
    public Searchable getSearchable() {
        Searchable s = new Searchable();
        s.setTableName("Income");
        // "date" is quoted as in the SQL statements, since DATE is an SQL keyword; balanceBf is
        // not among the searchable columns.
        String[] params = new String[]{"\"date\"", "amount", "description", "userName", "code", "companyName"};
        s.setParameters(params);
        return s;
    }

    @Override
    public void beforeInsert() {
        // The counter is raised and becomes the new code, and the company balance is stored as
        // this entry's balanceBf before the amount is added: counter 7, balance 500 and amount 200
        // give code "8", balanceBf 500 and a company balance of 700.
        getParentCompany().setLastIncomeExpenseCount(getParentCompany().getLastIncomeExpenseCount() + 1);
        codeProperty().set(String.valueOf(getParentCompany().getLastIncomeExpenseCount()));
        this.balanceBf.set(getParentCompany().getBalanceBf());
        getParentCompany().setBalanceBf(getParentCompany().getBalanceBf() + getAmount());

        try {
            // If the company update fails, the error is logged and rethrown, so the insert does
            // not go ahead.
            parentCompany.update();
        } catch (Exception e) {
            try {
                throw e;
            } catch (Exception ex) {
                // Wrapping in RuntimeException lets the checked exception leave a method that
                // declares none.
                Logger.getLogger(Income.class.getName()).log(Level.SEVERE, null, ex);
                throw new RuntimeException(ex);
            }
        }
    }

    @Override
    public void afterInsert() {
        // Returns the state to Unchanged, the state the full constructor gives a freshly built
        // entry.
        setState(ObjectState.Unchanged);
    }

    @Override
    public void beforeUpdate() {
        // Each update draws a fresh code from the company counter, so a counter of 12 gives code
        // "13", and saves the company; unlike beforeInsert, the balances are left alone.
        getParentCompany().setLastIncomeExpenseCount(getParentCompany().getLastIncomeExpenseCount() + 1);
        codeProperty().set(String.valueOf(getParentCompany().getLastIncomeExpenseCount()));
        try {
            getParentCompany().update();
        } catch (Exception e) {
            try {
                throw e;
            } catch (Exception ex) {
                Logger.getLogger(Expenses.class.getName()).log(Level.SEVERE, null, ex);
                // Any failure saving the company becomes a RuntimeException, so the update does
                // not go ahead.
                throw new RuntimeException(ex);
            }
        }

    }

    @Override
    public void afterUpdate() {
        setState(ObjectState.Unchanged);
    }

    /**
     * Declared before totalAmountBinding, so it already exists when the binding's initializer
     * binds to its list.
     */
    private IncomeDataList incomes = new IncomeDataList();

    public IncomeDataList getIncomeItemsList() {
        return incomes;
    }

    public void setIncomeItemsList(IncomeDataList incomes) {
        this.incomes = incomes;
    }

    //incomes dated between the start date and the end date
    public ObservableList<Income> search(Date FromDate, Date ToDate, DataAccess dt) {

        ObservableList<Income> res = FXCollections.observableArrayList();

        // The query runs on the DataAccess passed in, not this entity's; BETWEEN includes both end
        // dates.
        IncomeDataList result = new IncomeDataList(dt);

        result.selectAll("select * from INCOME "
                + "where  \"date\" between ? And ?",
                new ParameterValue[]{new ParameterValue("ParamFromDate", JDBCType.DATE, FromDate), new ParameterValue("ParamToDate", JDBCType.DATE, ToDate),}
        );

        // Rows are copied into a new observable list, which stays empty when nothing matches.
        for (Income object : result.getOriginalList()) {
            res.add(object);
        }

        return res;

    }

    /**
     * The pattern rounds to at most two decimals and drops trailing zeros.
     */
    public DecimalFormat df = new DecimalFormat("#.##");

    public StringBinding totalAmountBinding = new StringBinding() {
        {
            // Binding to the original list of the IncomeDataList present at construction marks the
            // total invalid whenever that list changes, and computeValue runs again on the next
            // read.
            super.bind(incomes.getOriginalList());
        }

        @Override
        protected String computeValue() {
            // Only positive amounts count, so zeros and negatives are skipped: 150, -20 and 50.5
            // give 200.5, shown as "200.5".
            double total = 0;
            for (Income income : incomes.getOriginalList()) {
                if (income.getAmount() > 0) {
                    total += income.getAmount();
                }
            }
            // Rounds to at most two decimals, so a total of 100 shows as "100".
            return df.format(total);
        }
    };

    @Override
    public void initializeListener() {
        // Each listener sends a property change through the matching setter so it snapshots and
        // changes state; the setter sets the same value again, which the property does not report
        // as a change, so the listener does not loop.
        this.code.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setCode(newValue);
            }
        });

        this.userName.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setUserName(newValue);
            }
        });

        this.description.addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                setDescription(newValue);
            }
        });

        this.amount.addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
                // When this listener runs the property already holds the new value, so the
                // snapshot's amount is replaced with the old value t; clone() has set isCloned, so
                // setAmount does not clone again.
                if (isCloned == false && isMustClone()) {
                    vClone = Income.this.clone();
                    vClone.amount.set(t.doubleValue());
                }
                setAmount((Double) t1);
            }
        });

        this.date.addListener(new ChangeListener<Date>() {
            @Override
            public void changed(ObservableValue<? extends java.sql.Date> observable, Date oldValue, Date newValue) {
                setDate(newValue);
            }
        });

    }

}
