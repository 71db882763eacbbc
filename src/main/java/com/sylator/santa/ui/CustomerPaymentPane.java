/*
 * Screen for collecting money owed by customers and viewing their payment history. The search and
 * load-debtors buttons reset the current selection and fill the vertical box with one
 * CustomerPayment row per customer found, each built with this pane. The public fields customer
 * and saleList hold the selection that collection and the payment-history tab read. Completing the
 * screen asks a yes/no question: yes collects through collectBalance and returns to the menu only
 * if that did not fail, while no returns to the menu without collecting.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Sale;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.CustomerDataList;
import com.sylator.santa.list.CustomerPaymentDataList;
import com.sylator.santa.list.IncomeDataList;
import com.sylator.santa.list.SaleList;

import java.sql.Connection;
import java.sql.Date;
import java.util.ArrayList;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.IDataSet;

public class CustomerPaymentPane extends UIParent {
    
    private static Connection con;
    private static IDataSet dataSet;
    private static DatabaseConnection dc;
    
    /**
     * Null until a customer is chosen; refreshPaymentHistory returns early on null, while
     * collectBalance calls it directly.
     */
    public com.sylator.santa.Customer customer =null;
    /**
     * Sales with an outstanding balance, shown in debtTable; after a collection, entries whose
     * balance reaches exactly 0 are removed.
     */
    public SaleList saleList;
    public CustomerPaymentDataList custPytList;
    public IncomeDataList incomeList;
    
    @FXML 
    public VBox CustomervbRepeatingControl; 
    
    @FXML //fx:id="pBox"
    HBox pBox;
    
    @FXML //fx:id="amountTxtfield"
    public TextField amountTxtfield;
    
    @FXML //fx:id="balanceCol"
    public TableColumn<Sale,Double> balanceCol;
    
    @FXML //fx:id="balancetxtfield"
    public TextField balancetxtfield;
    
    @FXML //fx:id="commentNoColumn"
    public TableColumn<Sale,String> commentNoColumn;
    
    @FXML //fx:id="collectButton"
    public Button collectButton;
    
    @FXML //fx:id="date"
    public TableColumn<Sale,Date> date;
    
    @FXML //fx:id="debtTable"
    public TableView<Sale> debtTable;
    
    @FXML //fx:id="table2"
    public TableView<com.sylator.santa.CustomerPayment> table2;
    
    @FXML //fx:id="loadDebtorButton"
    public Button loadDebtorButton;
    
    @FXML //fx:id="searchButton"
    public Button searchButton;
    
    @FXML //fx:id="searchTxtfield"
    public TextField searchTxtfield;
    
    @FXML //fx:id="staffCol"
    private TableColumn<com.sylator.santa.CustomerPayment,String> staffCol;
    
    @FXML //fx:id="paymentTab"
    private Tab paymentTab;
    
    @FXML //fx:id="salesTab"
    private Tab salesTab;

    @FXML //fx:id="invoiceNoColumn"
    private TableColumn<com.sylator.santa.CustomerPayment,Integer> invoiceNoColumn;

    @FXML //fx:id="date2"
    private TableColumn<com.sylator.santa.CustomerPayment,Date> date2;
    
    @FXML  
    private TableColumn<com.sylator.santa.CustomerPayment,Double> AmountCol;
    
    private ArrayList<ParameterValue> tempParamValue = new ArrayList<>();  
    public CustomerPaymentDataList paymentList;

    
    public CustomerPaymentPane(Santa app) throws Exception{    
        super("CustomerPaymentPane.fxml",app);    // Call superclass constructor
        title="Customer Payment Page";
        
        // PropertyValueFactory finds the value by property name, e.g. "newDate" through
        // newDateProperty() or getNewDate(); a name that matches no Sale accessor leaves the
        // column's cells empty.
        commentNoColumn.setCellValueFactory(new PropertyValueFactory< Sale,String>("comment"));
        date.setCellValueFactory(new PropertyValueFactory< Sale,Date>("newDate"));
        balanceCol.setCellValueFactory(new PropertyValueFactory<Sale,Double>("balance"));
        
        staffCol.setCellValueFactory(new PropertyValueFactory< com.sylator.santa.CustomerPayment,String>("receivingStaff"));
                        
        invoiceNoColumn.setCellValueFactory(new PropertyValueFactory< com.sylator.santa.CustomerPayment,Integer>("invoiceNumber"));
        date2.setCellValueFactory(new PropertyValueFactory< com.sylator.santa.CustomerPayment,Date>("date"));
        AmountCol.setCellValueFactory(new PropertyValueFactory< com.sylator.santa.CustomerPayment,Double>("amountPaid"));
        
        collectButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                collectBalance();
            }
        });
        
        // Shows the collection controls again after the payment tab hid them.
        salesTab.setOnSelectionChanged(new EventHandler<Event>() {
           
            @Override
            public void handle(Event event) {
               salesInit();
            }
       
        });
        
         // JavaFX fires this when the tab gains or loses selection. refreshPaymentHistory reads
         // the customer's name, so it does nothing until a customer is chosen.
         paymentTab.setOnSelectionChanged(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                paymentInit();
                refreshPaymentHistory();
            }
       
        });
        
        // Failures in search are only logged, not shown to the user.
        searchButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    search();
                } catch (Exception ex) {
                    Logger.getLogger(CustomerPaymentPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
       
        });   
        
         // Clearing the selection first means a collection cannot run against the previous
         // customer's sales.
         loadDebtorButton.setOnAction( new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                customer=null;
                saleList=null;
               loadDebtors();
            }
        });  
         
         // Event filters run before the text field handles a key, so either General validator can
         // stop a typed character before it is inserted.
         amountTxtfield.addEventFilter(KeyEvent.KEY_TYPED,General.vaalidateTextBoxInput());
         amountTxtfield.addEventFilter(KeyEvent.KEY_TYPED, General.numeric_Validation(10));
         
    }
    
   
     
    /**
     * validateControl must run first because it sets needToSave. The short-circuit keeps that
     * order. It returns silently when nothing is to be saved. Returns false when the collection
     * was refused or failed.
     */
    private boolean collectBalance() {
        try {
            // validateControl returns false only after setting needToSave true, so a refused
            // collection yields false and a form with nothing to collect yields true.
            if(!validateControl() || !this.needToSave)return !this.needToSave;
            // A non-numeric amount throws either here or in validateControl; both calls are inside
            // the try, so it ends as an error notification and a false result.
            balancetxtfield.setText(String.valueOf(customer.collectBalance(saleList, mainPage.currentUser, Float.valueOf(amountTxtfield.getText()))));
            amountTxtfield.setText("0.0");
            // Equality with 0 is exact, so a sale keeps its row unless its balance becomes exactly
            // zero.
            saleList.getOriginalList().removeIf(new Predicate<Sale>(){
                @Override
                public boolean test(Sale t) {
                  return t.balanceProperty().get()==0;
                }
            });
              debtTable.setItems(saleList.getOriginalList());
            
            mainPage.showNotification(NotificationType.Information, "Operation Successful", this);
        } catch (Exception e) {
            mainPage.showNotification(NotificationType.Error, e.getMessage(), this);
            return false;
        }
        return true;
    }
    
    private void refreshPaymentHistory()
    {
        if(customer==null)return;
        paymentList=new CustomerPaymentDataList(da);
        paymentList= com.sylator.santa.CustomerPayment.Search(customer.getName(),da);
        table2.setItems(paymentList.getOriginalList());
    }

    /**
     * Resets every piece of selection state and the visible tables before listing new matches, so
     * nothing from the previous customer stays collectable.
     */
    private void search() throws Exception {
        customer=null;
        saleList=null;
        this.tempParamValue.clear();
        CustomervbRepeatingControl.getChildren().clear();
        debtTable.getItems().clear();
        table2.getItems().clear();
        balancetxtfield.setText("0.0");
        amountTxtfield.setText("0.0");
        
        CustomerDataList customerDataList=com.sylator.santa.Customer.SearchCustomers(searchTxtfield.getText(), da);
        for(com.sylator.santa.Customer cust : customerDataList.getOriginalList()){
            CustomervbRepeatingControl.getChildren().addAll(new CustomerPayment(cust, this));       
        } 
    }
    
    private void salesInit() {
        amountTxtfield.setVisible(true);
        balancetxtfield.setVisible(true);
        collectButton.setVisible(true);
        pBox.setVisible(true);
    }
    
    /**
     * Hides the collection inputs so no amount can be entered while the history table is shown.
     */
    private void paymentInit(){
        amountTxtfield.setVisible(false);
        balancetxtfield.setVisible(false);
        collectButton.setVisible(false);
        pBox.setVisible(false);
    }

    /**
     * Leaves customer and saleList alone; the button handler clears them before calling this.
     */
    private void loadDebtors() {
        debtTable.getItems().clear();
        table2.getItems().clear();
        CustomervbRepeatingControl.getChildren().clear();
        debtTable.getItems().clear();
        balancetxtfield.setText("0.0");
        amountTxtfield.setText("0.0");
        
        CustomerDataList customerDataList=com.sylator.santa.Customer.LoadDebtors(da);
        for(com.sylator.santa.Customer customer : customerDataList.getOriginalList()){
            try {      
                // A row that fails to build is logged and skipped, so the remaining debtors are
                // still listed.
                CustomervbRepeatingControl.getChildren().add(new CustomerPayment(customer, this));
            } catch (Exception ex) {
                Logger.getLogger(CustomerPaymentPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * collectBalance shows its own errors and does not throw. The menu is shown only when the
     * collection did not fail.
     */
    @Override
    void yes() {
        try {
            if(!collectBalance())return;
            mainPage.isToMenu = true;
            closeNotification();
            mainPage.hbCenter.setContent(mainPage.menuControl);
            mainPage.hbBottom.setVisible(false);
        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
        }
    }

    @Override
    void no() {
        mainPage.isToMenu = true;
        closeNotification();
        mainPage.hbCenter.setContent(mainPage.menuControl);
        mainPage.hbBottom.setVisible(false);
    }

    @Override
    void closeNotification() {
        mainPage.closeNotification();
    }

    @Override
    void completeControl() {
        mainPage.isToMenu = false;
        mainPage.showNotification(NotificationType.Warning, "Do you want to collect customer payment for the selected sale", this);
    }

    /**
     * The checks run in order: no rows, balance text exactly "0.0", or a zero amount each leave
     * needToSave false. Example: balance "150.0" and amount "-5" set needToSave true, then add the
     * amount error and return false; amount "50" returns true.
     */
    @Override
    boolean validateControl() {
        errorMessage = "";
        needToSave = false;
        if (!(this.CustomervbRepeatingControl.getChildren().size()>0))needToSave = false;
        else  if(balancetxtfield.getText().equals("0.0"))  needToSave = false;
            else if (Double.valueOf(amountTxtfield.getText())==0)  needToSave = false;  
                else needToSave = true;  
        if (this.needToSave) {
            // An empty sale list is an error only once needToSave is true.
            if (this.saleList.getOriginalList().size() == 0) {
                errorMessage += "No item to collect \n";  
            }
            if (Double.valueOf(amountTxtfield.getText())==0 || Double.valueOf(amountTxtfield.getText())<0) {
                errorMessage += "Please specify amount recieved from the customer";
            }
            if (!this.errorMessage.equals("")) {
                mainPage.showNotification(NotificationType.Error, errorMessage, this);
                    return false;
                }
        }
        return true;
    }
}
