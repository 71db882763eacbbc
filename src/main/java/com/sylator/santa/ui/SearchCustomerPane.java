/*
 * Lets the user find or create the customer for the current sale of an ISalePane shown in a
 * dialog. Search text either goes to the sale pane's own search, or feeds a ControlsFX
 * autocomplete whose chosen suggestion refills the results table from the database. Picking a
 * customer sets it on the sale, adds a pending New Sale entry with its list item unless one
 * exists, and closes the dialog; with several results this needs the add button, while a lone
 * result closes on selection. The new-customer button swaps the dialog content for a customer
 * form.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Sale;
import com.sylator.santa.SearchClass;
import com.sylator.santa.list.CustomerDataList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;

public class SearchCustomerPane extends UIParent {

    @FXML
    private TableColumn<com.sylator.santa.Customer, String> addressColumn;

    @FXML
    private TableColumn<com.sylator.santa.Customer, String> nameColumn;
    @FXML
    private TableColumn<com.sylator.santa.Customer, String> emailColumn;

    @FXML
    private TableColumn<com.sylator.santa.Customer, String> pnumColumn;
    @FXML
    private Button searchBtn;
    @FXML
    private Button btnAdd;
    @FXML
    private TextField searchBox;

    @FXML
    private Button btnNewCustomer;
    @FXML
    private TableView<com.sylator.santa.Customer> tableCustomer;

    public SearchCustomerPane(ISalePane sp, String seaString) {
        super("SearchCustomerPane.fxml", sp.getSanta());
        // A non-null seaString fills the table before any listener is attached.
        if (seaString != null) {
            populateSearch(seaString);
        }
        searchBtn.setOnAction(event -> {
            sp.searchCustomer(searchBox.getText());
        });

        AutoCompletionBinding<com.sylator.santa.SearchClass> autoCompletionBinding = 
                    TextFields.bindAutoCompletion(searchBox,
                request -> {
                    // Each request's text goes to searchData; a null or empty request yields no
                    // suggestions.
                    List<SearchClass> result = searchData(request.getUserText());

                    // More than 25 matches are cut to the first 25.
                    // Exactly 25 are kept whole.
                    return result.size() > 25 ? result.subList(0, 25) : result;
                });
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<SearchClass>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<SearchClass> event) {
                // The chosen suggestion's unique string becomes the search term for the table.
                populateSearch((event.getCompletion()).getUniqueString());
            }
        });
        autoCompletionBinding.setPrefWidth(340);

        // Whenever a row becomes selected, that customer is set on the sale at once; the dialog
        // closes here only when the table holds exactly one row, otherwise btnAdd finishes the
        // choice.
        tableCustomer.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observableValue, Object oldValue, Object newValue) {
                if (tableCustomer.getSelectionModel().getSelectedItem() != null) {
                    sp.getSale().setParentCustomer(tableCustomer.getSelectionModel().getSelectedItem());
                    if(tableCustomer.getItems().size() == 1){
                        Sale newSale = new Sale(da);
                        // A New Sale entry is added only if no pending sale already has the
                        // description New Sale, so repeated picks don't stack such entries.
                        if (sp.getPendingSale().getSales().stream().filter(x -> x.getDescription().equals("New Sale")).findAny().orElse(null) == null) {
                            sp.getPendingSale().getSales().add(newSale);
                            sp.getHbSales().getChildren().add(new SaleListItem(newSale, sp, false));
                        }
                        sp.getDialog().close();
                    }
            
                }
            }
        });
        addressColumn.setCellValueFactory(new PropertyValueFactory<>("address"));
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        emailColumn.setCellValueFactory(new PropertyValueFactory<>("email"));
        pnumColumn.setCellValueFactory(new PropertyValueFactory<>("phoneNumber"));
        btnAdd.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK_CIRCLE).color(Color.WHITE).size(20.0));
        // Relies on the selection listener having already set the customer; without a selection it
        // shows an error instead.
        btnAdd.setOnAction(event -> {
            if (tableCustomer.getSelectionModel().getSelectedItem() != null) {
                Sale newSale = new Sale(da);
                if (sp.getPendingSale().getSales().stream().filter(x -> x.getDescription().equals("New Sale")).findAny().orElse(null) == null) {
                    sp.getPendingSale().getSales().add(newSale);
                    sp.getHbSales().getChildren().add(new SaleListItem(newSale, sp, false));
                }
                sp.getDialog().close();
            } else {
                sp.getMainPage().showNotification(NotificationType.Error, "please select customer or create new customer", sp instanceof SalesPane ? (SalesPane) sp : (SalesPaneB2B) sp);
            }
        });
        btnNewCustomer.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS_CIRCLE).color(Color.WHITE).size(20.0));
        btnNewCustomer.setOnAction(event -> {
            // Any failure while building the form is logged at SEVERE.
            try {
                sp.getDialog().setTitle("New Customer");
                sp.getDialog().getDialogPane().setContent(new Customer(null, sp, new com.sylator.santa.Customer(da)));
            } catch (Exception ex) {
                Logger.getLogger(SearchCustomerPane.class.getName()).log(Level.SEVERE, null, ex);
            }

        });
    }

    @Override
    public void populateSearch(String SearchValue) {
        // Replaces the table contents with the original list of customers matching the value.
        tableCustomer.setItems(com.sylator.santa.Customer.SearchCustomers(SearchValue, da).getOriginalList());
    }

    @Override
    public List<SearchClass> searchData(String searchString) {
        // Null or empty text, or an SQLException (logged), gives an empty list rather than null.
        if (searchString != null && !searchString.equals("")) {
            try {
                return CustomerDataList.selectAutoComplete(searchString, da);
            } catch (SQLException ex) {
                Logger.getLogger(SearchCustomerPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return new ArrayList<>();
    }
}
