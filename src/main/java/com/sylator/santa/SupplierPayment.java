/*
 * Holds one supplier payment as JavaFX properties plus plain strings, and saves it to the
 * SupplierPayment table through DataAccess. Before an edit, the setters copy the current values
 * into vclone. update() uses that copy to find the stored row, and a failed insert or update
 * restores the fields from it. The isclone flag controls when a fresh copy is taken. Linked user,
 * purchase and supplier objects are stored only as name or code strings and are loaded lazily by
 * queries.
 */
package com.sylator.santa;

import com.sylator.santa.core.BaseConcurrencyException;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.core.Searchable;
import com.sylator.santa.list.PurchaseList;
import com.sylator.santa.list.SupplierDataList;
import com.sylator.santa.list.SupplierPaymentDataList;
import com.sylator.santa.list.UserDataList;

import java.sql.Date;
import java.sql.JDBCType;
import java.time.LocalDate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SupplierPayment extends DbEntity{
    
    /**
     * Listeners are attached only after the initial values are set, so filling the fields here
     * does not run the setters. The final clone() makes vclone match the loaded row, which
     * update() later needs to locate that row.
     */
    public SupplierPayment(Double amountPaid, String code, Date date, String purchaseCode, String recievingStaff, String supplierName, Double totalAmount,  String comment, DataAccess dbAccess){
        super(dbAccess);
        this.isConstructor = true;
        this.date.set(date);
        this.amountPaid.set(amountPaid);
        this.supplierName = supplierName;
        this.purchaseCode = purchaseCode;
        this.totalAmount.set(totalAmount);
        this.code.set(code);
        this.recievingStaff = recievingStaff;
        this.comment.set(comment);
        this.setState(ObjectState.Unchanged);
        this.setMustClone(true);
        this.isConstructor = false;  
        this.initializeListener();
        vclone = clone();
    }
    

        /**
         * Bare instance with no listeners and no vclone; clone() and outerClone() fill one of
         * these field by field.
         */
        public SupplierPayment(DataAccess dbAccess){
        super(dbAccess);   
    }
    
    User parentUser;
    Purchase parentPurchase;
    Supplier parentSupplier;
    /**
     * Copy of the values as they were before the current edits, or as last saved; update() and
     * rollBack() read it.
     */
    public SupplierPayment vclone;
    /**
     * Set to true by clone() and reset only when insert or update fails. While it is true, setters
     * do not take a new snapshot, so vclone keeps the values from before the first edit.
     */
    private boolean isclone;
    
    /**
     * Defaults to today's date, so an object made with the bare constructor still has a date to
     * save.
     */
    private ObjectProperty  date = new SimpleObjectProperty(Date.valueOf(LocalDate.now()));
    public Date getDate(){
        return (Date) date.get();
    }
    
    public void setDate(Date date){
        // Same snapshot-then-set pattern as the other setters: the copy is taken before the value
        // changes, so vclone holds the old date.
        if(!isclone && isMustClone())
            vclone = clone();

        this.date.set(date);
        changeObjectState();
    }
    
    public ObjectProperty dateProperty(){
        return date;
    }
    

    private DoubleProperty amountPaid = new SimpleDoubleProperty();
    private String supplierName;
    private String purchaseCode;
   public double getAmountPaid(){return amountPaid.get();
    }

   public void setAmountPaid(double amountPaid){
       if(!isclone && isMustClone())
           vclone = clone();

        this.amountPaid.set(amountPaid);
        changeObjectState();
       }

   public DoubleProperty amountPaidProperty(){
       return amountPaid;
       }

    private DoubleProperty totalAmount = new SimpleDoubleProperty();
    public double getTotalAmount(){return totalAmount.get();
    }

    public void setTotalAmount(double totalAmount){
        if(!isclone && isMustClone())
            vclone = clone();

        this.totalAmount.set(totalAmount);
        changeObjectState();
    }

    public DoubleProperty totalAmountProperty(){
        return totalAmount;
    }

    StringProperty  code = new SimpleStringProperty();

    public String getCode(){
        return code.get();
    }

    public void setCode(String code){
        if(!isclone && isMustClone())
           vclone = clone();

        this.code.set(code);
        changeObjectState();
    }

    public StringProperty codeProperty(){
        return code;
    }
    StringProperty comment = new SimpleStringProperty();
    private String recievingStaff;


    public StringProperty commentProperty(){
        return comment;
    }
    public String getComment(){
        return commentProperty().get();
    }

    public void setComment(String comment){
        if(!isclone && isMustClone())
            vclone = clone();

        // Here the state is marked before the value changes, unlike the other setters, which set
        // the value first.
        this.changeObjectState();
        this.commentProperty().set(comment);
    }

     @Override
    public SupplierPayment clone(){
        SupplierPayment cloneTemp = new SupplierPayment(this.getDbAccess());
        // Copying mustClone off for the copy keeps its setComment call below from snapshotting the
        // copy itself.
        cloneTemp.setMustClone(false);      
        
        cloneTemp.amountPaid.set(this.amountPaid.get());
        cloneTemp.code.set( this.code.get());        
        cloneTemp.date.set(this.date.get());        
        cloneTemp.setComment(this.comment.get());

        cloneTemp.purchaseCode = this.purchaseCode;
        cloneTemp.recievingStaff = this.recievingStaff;
        cloneTemp.supplierName = this.supplierName;
        
        cloneTemp.totalAmount.set(this.totalAmount.get());
        cloneTemp.setMustClone(true);
        // Marks the source, not the copy, so the source stops taking new snapshots until a failed
        // save resets the flag.
        this.isclone = true;
        
        return cloneTemp;
    }
    
     /**
      * Same copy as clone() except that the source's isclone flag is left alone, so the source's
      * own snapshot handling is not affected.
      */
     public SupplierPayment outerClone(){
        SupplierPayment cloneTemp = new SupplierPayment(this.getDbAccess());
        cloneTemp.totalAmount.set(this.totalAmount.get());
        cloneTemp.setMustClone(false);
        
        cloneTemp.amountPaid.set(this.amountPaid.get());
        cloneTemp.code.set( this.code.get());        
        cloneTemp.date.set(this.date.get());        
        cloneTemp.setComment(this.comment.get());
        cloneTemp.purchaseCode = this.purchaseCode;
        cloneTemp.recievingStaff = this.recievingStaff;
        cloneTemp.supplierName = this.supplierName;      
        cloneTemp.setMustClone(true);
        
        return cloneTemp;
    }
    
    
  /**
   * Reads vclone, so vclone must already exist, from the full constructor, a setter or an earlier
   * clone. Only the eight stored fields are restored; cached parent objects keep whatever was last
   * set.
   */
  private void rollBack(){
        
     this.amountPaid.set(vclone.amountPaid.get());
     this.totalAmount.set(vclone.totalAmount.get());
     this.code.set(vclone.code.get());     
     this.date.set(vclone.date.get());     
     this.purchaseCode = vclone.purchaseCode;
     this.recievingStaff = vclone.recievingStaff;
     this.supplierName = vclone.supplierName;
     this.comment.set(vclone.comment.get());   
     this.setMustClone(true);
        
    }


    public void setParentUser(User user){
        // Unlike the field setters, this ignores mustClone and snapshots whenever isclone is
        // false.
        if(!isclone)
            vclone = clone();

        parentUser = user;
        // A null user clears the link to an empty string rather than null.
        recievingStaff = user == null ? "": user.getUserName();
        this.changeObjectState();
    }

    public void loadParentUser(){
        UserDataList userList = new UserDataList(this.getDbAccess());
        String query = "Select * From User Where username=?";
        userList.selectAll(query,new ParameterValue[]{new ParameterValue("userame",JDBCType.VARCHAR,recievingStaff)});
        // If no row matches, parentUser stays null and the next getParentUser call queries again.
        if(userList.getOriginalList().size() > 0)
            parentUser = userList.getOriginalList().get(0);
    }

    public User getParentUser(){
        // Lazy load on first access, keyed by the stored recievingStaff name.
        if(parentUser == null)loadParentUser();
            return parentUser;
    }


    public void setParentPurchase(Purchase purchase){
        if(!isclone)
            vclone = clone();

        parentPurchase = purchase;
        purchaseCode = purchase == null ? "": purchase.getPurchaseCode();
        this.changeObjectState();
    }


    public void loadParentPurchase(){
        // Built without this object's DataAccess, unlike the other list loaders here.
        PurchaseList purchaseList = new PurchaseList();
        String query = "Select * From Purchase Where purchaseCode=?";
        purchaseList.selectAll(query,new ParameterValue[]{new ParameterValue("purchaseCode",JDBCType.VARCHAR,purchaseCode)});
        if(purchaseList.getOriginalList().size() > 0)
            parentPurchase = purchaseList.getOriginalList().get(0);
    }

    public Purchase getParentPurchase(){
        if(parentPurchase == null)loadParentPurchase();
            return parentPurchase;
    }


    public void setParentSupplier(Supplier sp){
        if(!isclone)
            vclone = clone();

        parentSupplier = sp;
        supplierName = sp == null ? "": sp.getName();
        this.changeObjectState();
    }

    /**
     * Changes only the stored name: it neither snapshots vclone nor marks the object changed, and
     * leaves parentSupplier as it is.
     */
    public void setSupplierName(String supplierName){
        this.supplierName = supplierName;
    }

    public void loadParentSupplier(){
        SupplierDataList supplierList = new SupplierDataList(this.getDbAccess());
        String query = "Select * From Supplier Where name=?";
        supplierList.selectAll(query,new ParameterValue[]{new ParameterValue("name",JDBCType.VARCHAR,supplierName)});
        if(supplierList.getOriginalList().size() > 0)
            parentSupplier = supplierList.getOriginalList().get(0);
    }

    public Supplier getParentSupplier(){
        if(parentSupplier == null)loadParentSupplier();
            return parentSupplier;
    }

    /**
     * Runs the caller's query and parameters through a new list bound to the given DataAccess and
     * returns that list.
     */
    public static SupplierPaymentDataList search(String qry, ParameterValue[] param, DataAccess dt){
        SupplierPaymentDataList supplierPaymentDataList = new SupplierPaymentDataList(dt);
        supplierPaymentDataList.selectAll(qry,param);
        return supplierPaymentDataList;
    }

    @Override
    public void insert() throws Exception {
            try{
                // Parameter order must match the column order and placeholders in the insert
                // statement below. The date column name is quoted because DATE is an SQL keyword.
                ParameterValue[] paramValue = {
                    new ParameterValue("amountPaid",JDBCType.DOUBLE,amountPaid.get()),
                    new ParameterValue("code",JDBCType.VARCHAR,code.get()),
                    new ParameterValue("\"date\"",JDBCType.DATE,date.get()),
                    new ParameterValue("purchaseCode",JDBCType.VARCHAR,purchaseCode),
                    new ParameterValue("recievingStaff",JDBCType.VARCHAR,recievingStaff),
                    new ParameterValue("supplierName",JDBCType.VARCHAR,supplierName),
                    new ParameterValue("totalAmount",JDBCType.DOUBLE,totalAmount.get()),
                    new ParameterValue("comment",JDBCType.VARCHAR,comment.get())};
                    String query ="insert into SupplierPayment (amountPaid,code,\"date\",purchaseCode,recievingStaff,supplierName,totalAmount,comment) values(?,?,?,?,?,?,?,?)";
                    getDbAccess().performDbOperation(query, paramValue);
                    
                    // A fresh snapshot after the insert lets a later update find this row by its
                    // current code and purchaseCode.
                    vclone = this.clone();
                }catch(Exception ex){
                // On failure the fields return to the snapshot and isclone is cleared, so the next
                // edit takes a new snapshot.
                rollBack();
                this.isclone = false;
                throw ex;
        }
    }

    @Override
    public void update() throws Exception {
        // the row is located by the values held before the current edits (vclone)
        String query ="update SupplierPayment set amountPaid=?,code=?,\"date\"=?,purchaseCode=?,recievingStaff=?,supplierName=?,totalAmount=?,comment=? where purchaseCode=? and code=?";
            try{                
                // The last two values fill the where clause from vclone. For example, if code was
                // edited from A1 to A2, the row is updated where code is A1 and the set clause
                // writes A2.
                ParameterValue[] paramValue = {
                    new ParameterValue("amountPaid",JDBCType.DOUBLE,amountPaid.get()),
                    new ParameterValue("code",JDBCType.VARCHAR,code.get()),
                    new ParameterValue("\"date\"",JDBCType.DATE,date.get()),
                    new ParameterValue("purchaseCode",JDBCType.VARCHAR,purchaseCode),
                    new ParameterValue("recievingStaff",JDBCType.VARCHAR,recievingStaff),
                    new ParameterValue("supplierName",JDBCType.VARCHAR,supplierName),
                    new ParameterValue("totalAmount",JDBCType.DOUBLE,totalAmount.get()),
                    new ParameterValue("comment",JDBCType.VARCHAR,comment.get()),
                    new ParameterValue("clonePurchaseCode",JDBCType.VARCHAR,vclone.purchaseCode),
                    new ParameterValue("cloneCode",JDBCType.VARCHAR,vclone.getCode())};
                    getDbAccess().performDbOperation(query, paramValue,true);
                    
                    // Once saved, the current values become the new baseline for the next update.
                    vclone = this.clone();
                }catch(Exception ex){
                rollBack();
                this.isclone = false;
                // Concurrency failures are rethrown with a user-facing reload message; any other
                // exception reaches the caller unchanged.
                if (ex instanceof BaseConcurrencyException){
                    throw new  BaseConcurrencyException("This object has been modified by another user, please reload your data", null);
        }else{
            throw ex;
        }
            
        }
    }

    @Override
    public void delete() throws Exception {
                String query = "Delete from SupplierPayment where code=? ";
            try {
               
                // Rows are matched by code alone. Failures are logged and passed to the caller.
                getDbAccess().performDbOperation(query,new ParameterValue[]{
                    new ParameterValue("code",JDBCType.VARCHAR,code.get())
            });
            } catch (Exception ex) {
                Logger.getLogger(SupplierPayment.class.getName()).log(Level.SEVERE, null, ex);
                throw ex;
            }
    }
    
    @Override
    public Searchable getSearchable(){
        Searchable sb = new Searchable();
        // Columns offered for searching; totalAmount and comment are not included.
        String[] parameters = {"amountPaid","code","\"date\"","purchaseCode","recievingStaff","supplierName"};
        sb.setTableName("SupplierPayment");
        sb.setParameters(parameters);
        return sb;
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
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void initializeListener(){
        // Only amountPaid, totalAmount and code are watched. Changes made through these
        // properties, for example from bound controls, go through the setters and mark the object
        // changed. Changes to date or comment made through their properties do not.
        amountPaid.addListener(new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Setting the value that the property already holds raises no second change event,
                // so this call marks the state without looping.
                SupplierPayment.this.setAmountPaid((double)newValue);
            }
        });

        totalAmount.addListener(new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                SupplierPayment.this.setTotalAmount((double)newValue);
            }
        });

        code.addListener(new ChangeListener<String>(){
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                SupplierPayment.this.setCode(newValue);
            }
        });
    }
}
