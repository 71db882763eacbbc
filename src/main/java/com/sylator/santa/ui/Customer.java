/*
 * A customer form that edits one customer object by binding its text fields to the customer's
 * properties in both directions, then saves it and hands the result back to whoever opened it. Two
 * modes are chosen in the constructor: with a customer container (the customer list page) the form
 * saves, adds new customers to the container's list and closes the container's dialog; without one
 * it serves a sale pane, attaching the customer to the current sale and queuing a fresh empty
 * sale. save() holds the rules shared by both: serial number, parent company and the duplicate
 * phone check for new customers.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.Sale;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.CustomerDataList;

import java.sql.JDBCType;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;

public class Customer extends UIParent {

    CustomerPane cm;
  
    @FXML
    private JFXButton btnAddnew;

    @FXML
    public JFXTextField addressFld; 
    
    @FXML
    public JFXTextField phoneNoFld;
    
    @FXML
    public JFXTextField nameFld;
   
    @FXML
    public JFXTextField email;

    @FXML
    public JFXTextField codeFld;
    
    @FXML
    public JFXButton Cancelbttn;

    @FXML
    public JFXButton btnDone;
     MainPage mainPage;
     CustomerDataList cdt=new CustomerDataList(da);
     Santa santa;
     CustomerPane customerPane=null;
     com.sylator.santa.Customer customer=null;
     ICustomerContainer container;
     ISalePane sp;
     boolean isNew;

     public Customer(ICustomerContainer container1,ISalePane sp,com.sylator.santa.Customer customer) throws Exception {
        super("Customer.fxml",sp==null? container1.getSanta() :sp.getSanta());

        // A non-null container selects the list-page mode; the else branch needs a non-null sale
        // pane, as does the super call above.
        if(container1!=null){
            this.mainParent=(UIParent) container1; 
            hasParent=true;
            // The container sets the dialog title before building this form, so a dialog titled
            // "Edit Customer" never offers Add New.
            if(container1.getDialog().getTitle().equals("Edit Customer"))btnAddnew.setVisible(false);
            this.container=container1;
            if(customer.getState() == ObjectState.New) isNew=true;
            // The phone number is only editable for new customers, because save() checks duplicate
            // phone numbers only in that case.
            phoneNoFld.setDisable(!isNew);
            btnDone.setOnAction(event->{
                // This handler runs after the constructor has set this.customer, so it validates
                // and saves the bound customer; a duplicate phone number from save() lands in the
                // catch and is shown as an error notification.
                if(validated()){
                    try {
                        save();
                        // Only new customers are appended to the container's list; an edited
                        // customer is already in it.
                        if(isNew) container1.getCustomerDataList().getOriginalList().add(this.customer);
                        container1.updateOtherParam();
                        container1.getDialog().close();
                    } catch (Exception ex) {
                        container1.getSanta().mainpage.showNotification(NotificationType.Error, ex.getMessage(), (UIParent)container) ;                   
                    }
                } else {
                    ((UIParent)container1).mainPage.showNotification(NotificationType.Error, "please fill all customer's data", (UIParent)container) ;                   
                }
            });
        }
        else{
            btnAddnew.setVisible(false);
            Cancelbttn.setVisible(false);
            this.sp=sp;
           
            btnDone.setOnAction(event->{
                if(validated()){
                    try {
                        save();
                        // The sale gets the customer, then a new empty Sale is appended both to
                        // the pending sale's list and as a list item in the sale pane.
                        sp.getSale().setParentCustomer(customer);
                        Sale newSale=new Sale(da);
                        sp.getPendingSale().getSales().add(newSale);
                        sp.getHbSales().getChildren().add(new SaleListItem(newSale, sp, true));
                        
                        sp.getDialog().close();
                    } catch (Exception ex) {
                        // The notification owner must be a UIParent, so the pane is cast to
                        // whichever of the two sale pane types it is.
                        sp.getMainPage().showNotification(NotificationType.Error, ex.getMessage(), (sp instanceof SalesPane ) ? (SalesPane) sp :(SalesPaneB2B) sp) ;                    }
                } else {
                    sp.getMainPage().showNotification(NotificationType.Error, "please fill all customer's data", (sp instanceof SalesPane ) ? (SalesPane) sp : (SalesPaneB2B) sp) ;                   
                }
            });
        }
        // The sale-pane Done handler above uses the constructor argument. This field is the one
        // addNewUser may later replace.
        this.customer=customer;
           
            // Bidirectional binding means typing in a field writes straight into the customer, and
            // later changes to the customer show in the field.
            email.textProperty().bindBidirectional(this.customer.emailProperty());
            nameFld.textProperty().bindBidirectional(this.customer.nameProperty());
            addressFld.textProperty().bindBidirectional(this.customer.addressProperty());
            phoneNoFld.textProperty().bindBidirectional(this.customer.phoneNumberProperty());
        
         
        Cancelbttn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    cancel();
                  
                } catch (Exception ex) {
                    Logger.getLogger(StockItem.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
         btnAddnew.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                // In list-page mode Add New saves the current entry and clears the form for
                // another; otherwise only an empty list's update() is called.
                try {  if(container!=null)   addNewUser();
                else{
                    CustomerDataList customerList = new CustomerDataList(customer.getDbAccess());
                    customerList.update();
                }
                } catch (Exception ex) {
                    Logger.getLogger(User.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }
    
    /**
     * Fails when the name or phone number was never set, and also once DoneCustomer1 has set
     * isEdit.
     */
    public boolean validated(){
        return !(customer.nameProperty().get()==null||customer.phoneNumberProperty().get()==null||customer.isEdit);
    } 
    /**
     * Persists the form's customer through a one-element list of its own, so no other customer in
     * a list is written by this call.
     */
    void save() throws Exception{
        CustomerDataList customerList = new CustomerDataList(customer.getDbAccess());
        if(container!=null && customer.getState()==ObjectState.New){
            // The serial number follows the container's current list size: with 12 customers
            // listed, a new customer gets 13.
            customer.setSn(container.getCustomerDataList().getOriginalList().size() + 1);
        }
        customer.setParentCompanyName(sp==null ?container.getSanta().currentUser.getParentCompany() : sp.getSanta().currentUser.getParentCompany());
        if(customer.getState()==ObjectState.New){
            // The phone number is trimmed before the lookup, so " 0801 " and "0801" count as the
            // same number; any match stops the save with an exception.
            customerList.selectAll("Select *from Customer where phoneNumber=?", new ParameterValue[]{
                new ParameterValue("phoneNumber",JDBCType.VARCHAR,customer.getPhoneNumber().trim())                  
            });
           if(customerList.getOriginalList().size()>0){
                   throw new Exception("Phone Number already exist");
           }
           customer.setPhoneNumber(customer.getPhoneNumber().trim());
        }
       
        customerList.getOriginalList().add(customer);
        customerList.update();
    }
    /**
     * Fills a missing address with an empty string, stamps the parent company, sets isEdit and
     * asks the container to save its list; after this, validated() returns false for this
     * customer.
     */
    public void DoneCustomer1() throws Exception{
        if(!(customer.nameProperty().get()==null||customer.phoneNumberProperty().get()==null||customer.isEdit)){
            customer.addressProperty().set(customer.addressProperty().get()== null ? "" : customer.addressProperty().get());
                customer.setParentCompanyName(mainParent.mainPage.currentUser.getParentCompany());
                customer.isEdit=true;
                if(container!=null)container.done();
        }
 
    }

    private void cancel(){
        if(container!=null)container.getDialog().close();
      
    } 
    /**
     * The customer is added to the container's list only when save() has not thrown.
     */
    private void addNewUser(){
        if(validateControl()){
            if(!(customer.nameProperty().get()==null||customer.phoneNumberProperty().get()==null||customer.isEdit)){
               try {
                   customer.setParentCompanyName(mainParent.mainPage.currentUser.getParentCompany());
                   // The customer joins the page list only after save succeeds.
                   save();
                   container.getCustomerDataList().getOriginalList().add(customer);
                   container.updateOtherParam();
                   // The fields are unbound from the saved customer before binding to the new one;
                   // left bound, typing the next entry would also overwrite the customer just
                   // saved.
                   email.textProperty().unbindBidirectional(customer.emailProperty());
                   nameFld.textProperty().unbindBidirectional(customer.nameProperty());
                   addressFld.textProperty().unbindBidirectional(customer.addressProperty());
                   phoneNoFld.textProperty().unbindBidirectional(customer.phoneNumberProperty());
                   customer=new com.sylator.santa.Customer(container.getDataAccess());
                   email.textProperty().bindBidirectional(customer.emailProperty());
                    nameFld.textProperty().bindBidirectional(customer.nameProperty());
                    addressFld.textProperty().bindBidirectional(customer.addressProperty());
                    phoneNoFld.textProperty().bindBidirectional(customer.phoneNumberProperty());
                   
               } catch (Exception ex) {
                   ((UIParent)container).mainPage.showNotification(NotificationType.Error, ex.getMessage(), (UIParent)container) ;                   
                   Logger.getLogger(com.sylator.santa.ui.Customer.class.getName()).log(Level.SEVERE, null, ex);
               }
            }
      }
    }
   
    @Override
    void completeControl() {
        try {
            DoneCustomer1();
        } catch (Exception ex) {
            Logger.getLogger(com.sylator.santa.ui.Customer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
   
}
