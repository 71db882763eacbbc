/*
 * A page that lists customers in a table, with a search box backed by autocompletion, an Edit
 * button on each row and a New Customer button, both opening the Customer form in a dialog. The
 * page acts as that form's container: the form closes the dialog through getDialog(), adds to the
 * list from getCustomerDataList(), and calls updateOtherParam() after saving. customerList is
 * replaced on each search, so the table, the container methods and done() all work on the most
 * recently loaded list. Leaving the page goes through completeControl(), which asks whether to
 * save; yes() saves through done() and returns to the menu unless the save failed, while no()
 * returns without saving.
 */
package com.sylator.santa.ui;

import com.sylator.santa.SearchClass;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.CustomerDataList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;

/**
 * this class is used to design and implement the behaviour of the CustomerPane
 */

public class CustomerPane extends UIParent implements ICustomerContainer{
    
    @FXML
    private Button SearchButnCustomer;
    
    @FXML
    public TextField SearchFieldCustomer;
    
    @FXML
    private Button btnNewCustomer;

    @FXML
    private Label lblCount;

    @FXML
    private TableView<com.sylator.santa.Customer> table;
    
    @FXML
    private TableColumn<String, com.sylator.santa.Customer> colName;

    @FXML
    private TableColumn<String, com.sylator.santa.Customer> colEmail;

    @FXML
    private TableColumn<String, com.sylator.santa.Customer> colSapCode;

    @FXML
    private TableColumn<String, com.sylator.santa.Customer> colPnum;

    @FXML
    private TableColumn<String, com.sylator.santa.Customer> colAddress;

  
    @FXML
    private TableColumn<Integer, com.sylator.santa.Customer> colSn;

    @FXML
    private TableColumn colEdit;
    
    /**
     * Page state: customerList is the list now shown, dialog is the most recently opened form
     * dialog, and saveFailed carries done()'s outcome to yes().
     */
    private ArrayList<ParameterValue> tempParamValue=new ArrayList<>();
    
    public CustomerDataList customerList;
    Customer customerInput;
    boolean isSearching=false;
    private Set<String> possibleSuggestions=null;
    Dialog dialog;
    private boolean saveFailed=false;

    public CustomerPane(Santa app) throws Exception{
        super("CustomerPane.fxml", app);
        santa=app;
         title="Customer Page";
        customerList = new CustomerDataList(da);
        possibleSuggestions=new HashSet();
        populateSearch("");
        // The label shows the record count reported for the Customer table, not the number of rows
        // currently loaded.
        lblCount.setText(String.valueOf(customerList.getTotalRecord("Customer")) + " Items available");
        btnNewCustomer.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS_CIRCLE).color(Color.WHITE).size(20));
       // Each keystroke asks searchData for suggestions; lists of 25 or fewer pass through whole.
       AutoCompletionBinding<SearchClass> autoCompletionBinding = TextFields.bindAutoCompletion(SearchFieldCustomer, (AutoCompletionBinding.ISuggestionRequest request) -> {
            List<SearchClass> result =  searchData(request.getUserText());
            // The subList end index is exclusive. With 30 matches, 25 are offered; with exactly
            // 25, all 25 are offered.
            return result.size()>25 ? result.subList(0, 25) : result;
        });
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<SearchClass>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<SearchClass> event)
            {
            
                // Choosing a suggestion reloads the table filtered by that suggestion's unique
                // string.
                populateSearch(event.getCompletion().getUniqueString());
            }
        });

        autoCompletionBinding.setPrefWidth(400);

        // Each name must match a property or getter on the customer class; a name that does not
        // match leaves that column's cells empty.
        colSn.setCellValueFactory(new PropertyValueFactory("sn"));
        colName.setCellValueFactory( new PropertyValueFactory("name"));
        colSapCode.setCellValueFactory( new PropertyValueFactory("d365Code"));
        colPnum.setCellValueFactory( new PropertyValueFactory("phoneNumber"));
        colEmail.setCellValueFactory( new PropertyValueFactory("email"));
        colAddress.setCellValueFactory( new PropertyValueFactory("address"));
        
        Callback<TableColumn<com.sylator.santa.Customer, String>, TableCell<com.sylator.santa.Customer, String>> cellFactoryView = new Callback<TableColumn<com.sylator.santa.Customer, String>, TableCell<com.sylator.santa.Customer, String>>() {
            @Override
            public TableCell call( final TableColumn<com.sylator.santa.Customer, String> param) {
                // Cells are reused as the table scrolls, so each updateItem call rereads the row's
                // customer and replaces the button's handler; an empty cell shows nothing.
                final TableCell<com.sylator.santa.Customer, String> cell = new TableCell<com.sylator.santa.Customer, String>() {
 
                    final Button btn = new Button("Edit");
                    
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // The customer is taken by cell index from the table's current items,
                            // which populateSearch replaces on every search.
                            com.sylator.santa.Customer customer = getTableView().getItems().get(getIndex());
                            
                            btn.setStyle("-fx-background-color: #4FC4F6;");
                            btn.setOnAction((ActionEvent event) -> {                                
                                try {
                                    // The title must be set before the Customer form is built,
                                    // because its constructor reads the dialog title to decide
                                    // whether to hide Add New.
                                    dialog=new Dialog();
                                    dialog.initStyle(StageStyle.UTILITY);
                                    dialog.initOwner(santa.stage);
                                    dialog.setTitle("Edit Customer");
                                    dialog.setResizable(true);
                                    dialog.getDialogPane().setContent(new Customer(CustomerPane.this,null, customer));
                                    // The CANCEL button type gives the dialog a way to close
                                    // besides the form's own buttons.
                                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                                    dialog.show();
                                    
                                } catch (Exception ex) {
                                    Logger.getLogger(CustomerPane.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            });
                            btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(20));
                            setGraphic(btn);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
 
                };
                return cell;
            }
        };
        colEdit.setCellFactory(cellFactoryView);
        
        // The page width and table height follow the main page's center area, so the page resizes
        // with the window.
        prefWidthProperty().bind(santa.mainpage.hbCenter.widthProperty());  
        table.prefHeightProperty().bind(santa.mainpage.hbCenter.heightProperty()); 
        SearchButnCustomer.setOnAction(new EventHandler<ActionEvent>(){
            
            public void handle(ActionEvent arg0){
                try {
                    populateSearch(SearchFieldCustomer.getText());
                } catch (Exception ex) {
                    Logger.getLogger(StockItemPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        
        // Same dialog setup as Edit, but titled "New Customer" and holding a fresh customer on the
        // page's data access, so Add New stays visible.
        btnNewCustomer.setOnAction(new EventHandler<ActionEvent>(){
             
            public void handle(ActionEvent arg0){
                try {
                    dialog=new Dialog();
                    dialog.initStyle(StageStyle.UTILITY);
                    dialog.initOwner(santa.stage);
                    dialog.setTitle("New Customer");
                    dialog.setResizable(true);
                    dialog.getDialogPane().setContent(new Customer(CustomerPane.this,null, new com.sylator.santa.Customer(da)));
                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                    dialog.show();
                    
                } catch (Exception ex) {
                    Logger.getLogger(CustomerPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    public void autoCompletionLearnWord(String newWord){
        possibleSuggestions.add(newWord);
    }

    @Override
    public List<SearchClass> searchData(String searchString) {
        // A null or empty search string returns an empty list without querying; a database error
        // also yields an empty list instead of reaching the autocompletion callback.
        if(searchString!=null && !searchString.equals("")){
            try{
             return CustomerDataList.selectAutoComplete(searchString, da);
           }catch(SQLException e){
               return new ArrayList<>();
           }
        }
        return new ArrayList<>();
    }
    
    /**
     * this method populate the table in the design by searching for any parameter if passed to the search filter
     * @param SearchValue this parameter passed to filter the search to be done
     */
    @Override
    public void populateSearch(String SearchValue){
        customerList.currentPage=0;
        // The whole list object is replaced, so customers added through the form and saved by
        // done() belong to the latest search result.
        customerList=com.sylator.santa.Customer.SearchCustomers(SearchValue, da);
        // Giving the table the list's backing collection lets additions made by the Customer form
        // appear after a refresh.
        table.setItems(customerList.getOriginalList());
        table.refresh();
    }
    /**
     * this method saves the result of the table in the design by running its validation method and update the table
     */
    @Override
    public void done(){
        // Nothing is written when validateControl finds no new or changed customer, for example
        // when the list is empty.
        if(validateControl() && needToSave){
            try {
                customerList.update();
                table.refresh();
                mainPage.showNotification(NotificationType.Success, "Operation Successful", this);
            } catch (Exception ex) {
                // The flag tells yes() not to leave the page after a failed save.
                saveFailed=true;
                mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
            }
        }
    }

    @Override
    void closeNotification() {
        mainPage.closeNotification();
    }

    /**
     * checks whether any customer is new or changed and sets needToSave accordingly
     * @return always true
     */
    @Override
    boolean validateControl(){
        errorMessage="";
        needToSave=false;
        for(com.sylator.santa.Customer sa:customerList.getOriginalList()){
            // Stops at the first new or changed customer, since one is enough to require a save.
            if(sa.getState()==ObjectState.Changed||sa.getState()==ObjectState.New){
                needToSave=true;
                break;
            }
        }
        return true;
    }

    @Override
    void yes() {
        try {
            // Reset before saving so a failure from an earlier attempt does not block leaving
            // after a later success.
            saveFailed=false;
            done();
            if(saveFailed){
                return;
            }
            mainPage.isToMenu=true;
            closeNotification();
            mainPage.hbCenter.setContent(mainPage.menuControl);
            mainPage.hbBottom.setVisible(false);
            
        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
        }
    }

    @Override
    void no() {
        mainPage.isToMenu=true;
        closeNotification();
        mainPage.hbCenter.setContent(mainPage.menuControl);
        mainPage.hbBottom.setVisible(false);
    }

    
    @Override
    void completeControl() {
        // isToMenu is cleared while the save question is open; yes() and no() set it back before
        // switching to the menu.
        mainPage.isToMenu=false;
        mainPage.showNotification(NotificationType.Warning, "Do you want to save change(s)", this);
    }
  
    @Override
    public Dialog getDialog() {
        return dialog;
      
    }

    @Override
    public com.sylator.santa.list.CustomerDataList getCustomerDataList() {
        return customerList;
    }

    @Override
    public com.sylator.santa.core.DataAccess getDataAccess() {
        return da;
    }

    @Override
    public void updateOtherParam() {
        // Called by the Customer form after it saves; the table, count label and a success message
        // are all refreshed.
        table.setItems(customerList.getOriginalList());
        table.refresh();
        lblCount.setText(String.valueOf(customerList.getTotalRecord("Customer")) + " Items available");
        mainPage.showNotification(NotificationType.Success, "Operation Successful", this);
    }

    @Override
    public Santa getSanta() {
        return santa;
    }
      
}
