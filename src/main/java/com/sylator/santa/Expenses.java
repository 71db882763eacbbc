/*
 * Keeps one row of the EXPENSES table as JavaFX properties that screens can bind to, and writes it
 * back with insert, update and delete through the shared DataAccess. Before the first edit, a
 * setter stores a copy in vClone; rollBack restores from that copy, and update uses its code to
 * find the row. beforeInsert numbers the expense from the parent company's counter, records the
 * company balance in balanceBf and deducts the amount, and insert undoes those company changes
 * when the write fails. The owning user and company are looked up by name on first use, and
 * totalAmountBinding sums a held list of expenses.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.ConsequentialConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.ExpensesDataList;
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
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Expenses extends DbEntity{

    public Expenses(DataAccess dbAccess) {
        super(dbAccess);
    }
    /**
     * Builds an expense already held in the database: state is set to Unchanged and the snapshot
     * is taken at once, so later setters, which check isCloned, keep these loaded values as the
     * rollback point. Listeners are added only after the values are set, so loading does not run
     * the setters.
     */
    public Expenses(Date date, double amount, String description, String userName, String code,String companyName,double balanceBf, DataAccess dbAccess) {
        super(dbAccess);
        this.balanceBf.set(balanceBf);
        this.date.set(date);
        this.amount.set(amount);
        this.description.set(description);
        this.userName.set(userName);
        this.code.set(code);
        this.companyName=companyName;
        setState(ObjectState.Unchanged);
        this.setMustClone(true);
        this.initializeListener();
        this.vClone = this.clone();
    }

    /**
     * Copy of the values from before the current edits; update finds the row by its code and
     * rollBack restores from it. It stays null until the full constructor, a setter, or a
     * successful insert or update stores a copy.
     */
    public Expenses vClone;
    /**
     * True once this object has produced a snapshot, which stops setters from replacing vClone
     * with values already edited; in the shown code only a failed insert clears it.
     */
    private boolean isCloned;
    /**
     * Field initializers run after the super constructor, so this holds the DataAccess passed to
     * it.
     */
    private DataAccess dataAccess = getDbAccess();
    public boolean isEdit = false;
   
    // Date
    private ObjectProperty<Date>date = new SimpleObjectProperty<Date>(java.sql.Date.valueOf(LocalDate.now()));
    public ObjectProperty<Date> dateProperty() {
        return date;
    }
    public Date getDate() {
        return date.get();
    }
    public void setDate(Date date) {
        // The snapshot comes before the change so vClone keeps the old date; the other setters use
        // the same guard.
        if(!isCloned && isMustClone()) vClone = clone();
        changeObjectState();
        this.date.set(date);
    }
    // Amount
    private DoubleProperty amount = new SimpleDoubleProperty();
    public DoubleProperty amountProperty() {
        return amount;
    }
    public double getAmount() {
        return amount.get();
    }
    public void setAmount(double amount) {
        if(!isCloned && isMustClone()) vClone = clone();
        changeObjectState();
        this.amount.set(amount);
    }
    private DoubleProperty balanceBf= new SimpleDoubleProperty();
    public DoubleProperty balanceBfProperty() {
        return balanceBf;
    }
    public double getBalanceBf() {
        return balanceBf.get();
    }
    public void setBalanceBf(double balanceBf) {
        if(!isCloned && isMustClone()) vClone = clone();
        this.balanceBf.set(balanceBf);
        changeObjectState();
    }
    // Parent User
    private User parentUser;
    public void setParentUser(User user) {
        if(!isCloned && isMustClone()) vClone = clone();
        changeObjectState();
        this.parentUser = user;
        // Keeps userName, the stored key, in step with the object; a null user leaves an empty
        // name.
        this.userName.set(user == null ? "" : user.getUserName());
    }
    /**
     * Finds the user by the stored userName and keeps the first match; with no match parentUser
     * stays null, so getParentUser queries again on its next call.
     */
    public void loadParentUser(){
        UserDataList users= new UserDataList(dataAccess);
        String query="Select * From User Where userName =?";
        users.selectAll(query, new ParameterValue[] {
            new ParameterValue("userName", JDBCType.VARCHAR, this.userName.get())
        });
        if(users.getOriginalList().size()>0)
        parentUser = users.getOriginalList().get(0);
    };
    public User getParentUser() {
        if(parentUser==null)
            loadParentUser();
        return parentUser;
    }
    // Parent Company
    private Company parentCompany;
    /**
     * Sets companyName, the value written to the database, from the company, with null giving an
     * empty name; no snapshot is taken before this change.
     */
    public void setParentCompany(Company company) {
        this.parentCompany=company;
        this.companyName = company == null ? "" : company.getName();
        changeObjectState();
    }
    /**
     * Same lookup as loadParentUser but by company name, keeping the first match or leaving
     * parentCompany null.
     */
    public void loadParentCompany(){
        CompanyDataList company= new CompanyDataList();
        String query="Select * From COMPANY Where name =?";
        company.selectAll(query, new ParameterValue[] {
            new ParameterValue("companyName", JDBCType.VARCHAR, this.companyName)
        });
        if(company.getOriginalList().size()>0)
        parentCompany = company.getOriginalList().get(0);
    };
    public Company getParentCompany() {
        if(parentCompany==null)
            loadParentCompany();
        return parentCompany;
    }
    
    // description
    private StringProperty description = new SimpleStringProperty();
    /**
     * @return description String property//
     **/
    public StringProperty descriptionProperty() {
        return description;
    }
    /**
     * @return description
     **/
    public String getDescription() {
        return description.get();
    }	
    /**
     * @param description
     * Sets the description value.
     **/
    public void setDescription(String description) {
        if(!isCloned && isMustClone()) vClone = clone();
        changeObjectState();
        this.description.set(description);
    }
    private StringProperty userName = new SimpleStringProperty();
    /**
     * @return userName String property//
     **/
    public StringProperty userNameProperty() {
        return userName;
    }
    /**
     * @return userName
     **/
    public String getUserName() {
        return userName.get();
    }	
    /**
     * @param userName
     * Sets the userName value.
     **/
    public void setUserName(String userName) {
        if(!isCloned && isMustClone()) vClone = clone();
        changeObjectState();
        this.userName.set(userName);
    }
    private StringProperty code = new SimpleStringProperty();
    public StringProperty codeProperty() {
        return code;
    }
    public String getCode() {
        return code.get();
    }	
    public void setCode(String code) {
        if(!isCloned && isMustClone()) vClone = clone();
        changeObjectState();
        this.code.set(code);
    }
    private String companyName;
    //<editor-fold defaultstate="collapsed" desc="clone method">
    /**
     * @return Duplicated Expenses object
     **/
    @Override
    public Expenses clone() {
        // The copy does not snapshot itself and gets no parent objects or listeners, only the
        // stored column values.
        Expenses v = new Expenses(dataAccess);
        v.setMustClone(false);
        v.amount.set(amount.get());
        v.code.set(code.get());
        v.companyName = this.companyName;
        v.date.set(date.get());
        v.description.set(description.get());
        v.userName.set(userName.get());
        v.balanceBf.set(this.balanceBf.get());
        // Marks this object as snapshotted so its setters do not overwrite vClone.
        this.setMustClone(true);
        this.isCloned = true;
        return v;
    }
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="rollBack method">
    protected void rollBack() {
        amount.set(vClone.amount.get());
        code.set(vClone.code.get());
        companyName = vClone.companyName;
        date.set(vClone.date.get());
        description.set(vClone.description.get());
        userName.set(vClone.userName.get());
        balanceBf.set(vClone.balanceBf.get());
        this.setMustClone(true);
    }
    //</editor-fold>
    
    @Override
    public void insert() throws Exception{
        try {
            String query="INSERT INTO EXPENSES( \"date\", amount, description, userName,code,companyName,balanceBf) Values(?,?,?,?,?,?,?)";
            ParameterValue [] parameterValues={
                new ParameterValue("\"date\"", JDBCType.DATE, date.get()),
                new ParameterValue("amount", JDBCType.DOUBLE, amount.get()),
                new ParameterValue("description", JDBCType.VARCHAR, description.get()),
                new ParameterValue("userName", JDBCType.VARCHAR, userName.get()),
                new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("companyName", JDBCType.VARCHAR, companyName),
                new ParameterValue("balanceBf", JDBCType.DOUBLE, balanceBf.get())
            };
            dataAccess.performDbOperation(query,parameterValues);
            // Refreshes the snapshot to the stored values, so a later update locates the row by
            // the code just inserted.
            vClone=clone();
        } catch (Exception e) {
            // The count and balance that beforeInsert saved on the company are put back.
            getParentCompany().setLastIncomeExpenseCount(getParentCompany().getLastIncomeExpenseCount()-1);
            // balanceBf holds the company balance from before the deduction: with a balance of 500
            // and an amount of 120 the company went to 380, and here it is set back to 500.
            getParentCompany().setBalanceBf(balanceBf.get());
            getParentCompany().update();
            // The old values come back, if a snapshot exists, and the next edit takes a new
            // snapshot. The error is still passed on.
            if (vClone != null) {
                rollBack();
            }
            isCloned = false;
            throw e;
        }
    }
    
    /**
     * Uses only its arguments, not this object's values; BETWEEN includes both end dates, and the
     * rows are copied into a new observable list.
     */
    public ObservableList<Expenses> search(Date FromDate,Date ToDate,DataAccess dt){
        ObservableList<Expenses>res=FXCollections.observableArrayList();
        ExpensesDataList result=new ExpensesDataList(dt);
        result.selectAll("select * from EXPENSES where  \"date\" between ? And ?", new ParameterValue[]{
             new ParameterValue("ParamFromDate",JDBCType.DATE, FromDate),
             new ParameterValue("ParamToDate",JDBCType.DATE, ToDate)
        });
        for(Expenses object:result.getOriginalList())
            res.add(object);
        return res;
    }
    
    @Override
    public void update() throws Exception {
        try {
            // The WHERE clause uses the code from vClone, so the row is found even if code was
            // changed since the snapshot; vClone must not be null here.
            String query="UPDATE EXPENSES SET  \"date\"=?, amount=?, description=?, userName=?,code=?, companyName=?, balanceBf=? WHERE code=? ";
            ParameterValue [] parameterValues={
                new ParameterValue("\"date\"", JDBCType.DATE, date.get()),
                new ParameterValue("amount", JDBCType.DOUBLE, amount.get()),
                new ParameterValue("description", JDBCType.VARCHAR, description.get()),
                new ParameterValue("userName", JDBCType.VARCHAR, userName.get()),
                new ParameterValue("code", JDBCType.VARCHAR, code.get()),
                new ParameterValue("companyName", JDBCType.VARCHAR, companyName),
                new ParameterValue("balanceBf", JDBCType.DOUBLE, balanceBf.get()),
                new ParameterValue("Code", JDBCType.VARCHAR, vClone.code.get())
            };
            dataAccess.performDbOperation(query,parameterValues,true);
            vClone=clone();
        } catch (Exception e) {
            // A concurrency conflict is passed on as ConsequentialConcurrencyException with the
            // same message; other errors go out unchanged.
            if (e instanceof BaseConcurrencyException) {
                String message = e.getMessage();
                throw new ConsequentialConcurrencyException(message, null);
            }
            throw e;
        }
    }

    @Override
    public void delete() throws Exception {
        try {
            // Deletes by the current code, not the snapshot's.
            String query="DELETE FROM EXPENSES WHERE code=?";
            ParameterValue[] parameterValues={
                new ParameterValue("Code", JDBCType.VARCHAR, code.get())
            };
            dataAccess.performDbOperation(query,parameterValues);
        } catch (Exception ex) {
            // Failures are logged at SEVERE and rethrown. The caller is told.
            Logger.getLogger(Expenses.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
    }

    @Override
    public Searchable getSearchable() {
        Searchable searchable = new Searchable();
        searchable.setTableName("Expenses");
        // date is quoted so SQL reads it as a column name rather than the DATE keyword, matching
        // the insert and update statements.
        String[] parameters=new String[]{
            "\"date\"","amount","description","userName","code","companyName"
        };
        searchable.setParameters(parameters);
        return searchable;
    }

    @Override
    public void beforeInsert() {
        // getParentCompany is called first, so the lazy load has run before the parentCompany
        // field is read. Example: a counter of 41 becomes 42 and the new expense's code is "42".
        getParentCompany().setLastIncomeExpenseCount(parentCompany.getLastIncomeExpenseCount()+1);
        this.code.set(String.valueOf(parentCompany.getLastIncomeExpenseCount()));

        // balanceBf is taken before the amount is deducted, and that is the value insert's failure
        // path restores.
        this.balanceBf.set(this.getParentCompany().getBalanceBf());
        this.getParentCompany().setBalanceBf(this.getParentCompany().getBalanceBf()-this.getAmount());

        // If the company update fails, the error is logged and passed on, so the insert does not go ahead.
        try {
            parentCompany.update();
        } catch (Exception e) {
            try {
                throw e;
            } catch (Exception ex) {
                Logger.getLogger(Expenses.class.getName()).log(Level.SEVERE, null, ex);
                // Wrapped in an unchecked exception because this method declares no checked ones.
                throw new IllegalStateException(ex);
            }
        }
    }

    @Override
    public void afterInsert() {
        // Both after hooks mark the object Unchanged once the write has gone through; beforeUpdate
        // does nothing.
        setState(ObjectState.Unchanged);
    }
    @Override
    public void beforeUpdate() {}
    @Override
    public void afterUpdate() {
        setState(ObjectState.Unchanged);
    }
    
     //expenses Items-------------------------------------------------------------------//
    private ExpensesDataList expenses=new ExpensesDataList();
    public ExpensesDataList getExpenseItemsList()
    {
        return expenses;
    }
    /**
     * The binding below keeps watching the list it was built with; a list set here is read by
     * computeValue, but its changes reach the binding only through tracker.
     */
    public void setExpenseItemsList(ExpensesDataList expenses)
    {
        this.expenses=expenses;
    }
    //for changes in list
    public IntegerProperty tracker=new SimpleIntegerProperty();
    public DecimalFormat df =new DecimalFormat("#.##");
    /**
     * Sums the positive amounts of the held list rounded to two decimals: amounts 3.333, 4.444 and
     * -2 give 7.777, times 100 is 777.7, rounded 778, shown as "7.78". It recomputes when the list
     * or tracker changes, and bumping tracker is how an edited amount inside an item is reported.
     */
    public StringBinding  totalAmountBinding=new StringBinding() {
        {
            // Relies on expenses being declared above, so it is already set when this initializer
            // runs.
            super.bind(new Observable[]{expenses.getOriginalList(),tracker});
        }

        @Override
        protected String computeValue() {
            double result = 0.0;
            
           for(Expenses object:expenses.getOriginalList())
            {
                // Zero and negative amounts are left out of the total.
                if(object.getAmount()>0)
               result+=(object.getAmount());
            }
            return String.valueOf(Math.round(result * 100) / 100.0);
        }
    };

    @Override
    public void initializeListener() {
        // Edits made straight on the properties, such as by bound controls, go through the setters
        // so the state change runs; the setter sets the same value again, which fires no further
        // change, so this does not loop.
        date.addListener(new ChangeListener<Date>(){
            @Override
            public void changed(ObservableValue<? extends Date> observable, Date oldValue, Date newValue) {
                setDate(newValue);
            }
        });
        amount.addListener(new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number t, Number t1) {
                setAmount(t1.doubleValue());
            }
        });
        description.addListener(new ChangeListener<String>(){
            @Override
            public void changed(ObservableValue<? extends String> ov, String t, String t1) {
                setDescription(t1);
            }
        });
    }
    
}
