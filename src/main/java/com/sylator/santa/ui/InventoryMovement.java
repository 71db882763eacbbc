/*
 * Looks up an item's stock movements at one store between two dates and shows them in a table. The
 * constructor fills the location combo, preselects the store matching the user's parent company
 * store code, wires search-field autocomplete through searchData, and binds each column to a
 * property of the row type. Clicking search requires a location, overlays an indeterminate
 * progress bar on the stack pane, and starts a background Service whose task builds a JSON request
 * and hands it to SyncData. The SyncData callbacks fill the table, labels or notifications, and
 * they, the failure handler and the setup catch each remove the overlay box.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXChipView;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.IDBEntity;
import com.sylator.santa.SearchClass;
import com.sylator.santa.Store;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;

import java.sql.Date;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.textfield.TextFields;
import org.json.JSONObject;

public class InventoryMovement extends UIParent {

    @FXML
    private StackPane stackPane;
    @FXML
    private TextField SearchTextField;
    @FXML
    private JFXComboBox<Store> cmbLocation;
    @FXML
    private JFXButton btnSearch;
    public  Dialog dialog ;
    @FXML
    private DatePicker from;
    @FXML
    private DatePicker to;
    public StockItemList stockList;
    @FXML
    private Label lblItemId;
    @FXML
    private Label lblItemName;
    @FXML
    private TableView<com.sylator.santa.InventoryMovement> container;
    @FXML
    private TableColumn<com.sylator.santa.InventoryMovement, String> colTransactionType;
    @FXML
    private TableColumn<com.sylator.santa.InventoryMovement, String> colTransNo;
    @FXML
    private TableColumn<com.sylator.santa.InventoryMovement, String> colStatusIssue;
    @FXML
    private TableColumn<com.sylator.santa.InventoryMovement, String> colQty;
    @FXML
    private TableColumn<com.sylator.santa.InventoryMovement, String> colStatusReciept;
    @FXML
    private TableColumn<com.sylator.santa.InventoryMovement, String> colTransDate;
   VBox progressContainer;
   JFXChipView<com.sylator.santa.StockItem>    chipView;
    public InventoryMovement(Santa santa)  {
        super("InventoryMovement.fxml",santa);
        this.santa = santa;
        title = "Inventory Movement";
        // Suggestions come from searchData on the typed text and are capped at 25, so 40 matches
        // show only the first 25 through a subList view.
        TextFields.bindAutoCompletion(SearchTextField, (request) -> {
                      List<SearchClass>  result = searchData(request.getUserText());
                      return result.size()>25?result.subList(0,25):result;
                    
                });
        // Both dates default to today, so a search with untouched pickers covers only the current
        // day.
        from.setValue(LocalDate.now());
        to.setValue(LocalDate.now());
        SearchTextField.requestFocus();
        
       //fill locations 
     StoreDataList storeDataList   = new StoreDataList(da);
     // Every store row is loaded, then stores with a null or empty name are dropped before they
     // reach the combo.
     storeDataList.selectAll("Select *from store", da.getEmptyParameterValues());
      ObservableList<Store> stores = FXCollections.observableArrayList(storeDataList.getOriginalList().stream().filter(store->store.getName()!=null&&!store.getName().isEmpty()).collect(Collectors.toList()));
        cmbLocation.setItems(stores);
     //select default location
     Store store = stores.stream().filter(f->f.getCode().equals(santa.currentUser.getParentCompany().getStoreCode()))
             .findAny().orElse(null);
     if(store!=null)
         cmbLocation.getSelectionModel().select(store);
       //factory for column
        colTransactionType.setCellValueFactory(new PropertyValueFactory<com.sylator.santa.InventoryMovement, String>("transType"));
         colTransNo.setCellValueFactory(new PropertyValueFactory<com.sylator.santa.InventoryMovement, String>("transNo"));
         colStatusIssue.setCellValueFactory(new PropertyValueFactory<com.sylator.santa.InventoryMovement, String>("statusIssue"));
         colQty.setCellValueFactory(new PropertyValueFactory<com.sylator.santa.InventoryMovement, String>("quantity"));
         colStatusReciept.setCellValueFactory(new PropertyValueFactory<com.sylator.santa.InventoryMovement, String>("statusReceipt"));
         colTransDate.setCellValueFactory(new PropertyValueFactory<com.sylator.santa.InventoryMovement, String>("transDate"));
             
      btnSearch.setOnAction((t) -> {
            if (cmbLocation.getSelectionModel().getSelectedItem() == null) {
                mainPage.showNotification(NotificationType.Error, "Please select a location", InventoryMovement.this);
                return;
            }
            JFXProgressBar progressIndicator = new JFXProgressBar();
            // A progress of -1 makes the bar an indeterminate animation rather than a percentage.
            progressIndicator.setProgress(-1);
            VBox box = new VBox(progressIndicator);
            try {
                box.setAlignment(Pos.CENTER);
                // Only the most recently created overlay is kept in this field; the callbacks
                // remove their own box by reference.
                progressContainer =box;
                stackPane.getChildren().add(box);
                // A Service builds a new Task on each start, so the network call runs off the
                // JavaFX application thread.
                Service service = new Service() {

                    @Override
                    protected Task createTask() {
                        return new Task() {

                            @Override
                            protected Object call() throws Exception {
                               // The task reads the pickers, search field and combo selection from
                               // its background thread at the moment it runs.
                               SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                               DateFormat format = new SimpleDateFormat("dd-MM-yyyy");
                               // The range runs from 00:00 on the from date to 23:59 on the to
                               // date, but the dd-MM-yyyy pattern keeps only day, month and year,
                               // so these times never reach the request.
                               LocalDateTime Strtdatetime = LocalDate.of(from.getValue().getYear(), from.getValue().getMonth().getValue(), from.getValue().getDayOfMonth()).atTime(0, 0,0);
                               LocalDateTime Enddatetime = LocalDate.of(to.getValue().getYear(), to.getValue().getMonth().getValue(),to.getValue().getDayOfMonth()).atTime(23, 59,0);
                               String fromDt = format.format(Date.from(Strtdatetime.atZone(ZoneId.systemDefault()).toInstant())) ;
                               String toDt =format.format(Date.from(Enddatetime.atZone(ZoneId.systemDefault()).toInstant()));
                               // The request carries the trimmed search text as itemId, the
                               // selected store's code as locationId, and the two formatted dates.
                               JSONObject param = new JSONObject().put("itemId", SearchTextField.getText().trim())
                                       .put("locationId",cmbLocation.getSelectionModel().getSelectedItem().getCode())
                                       .put("fromDateTime", fromDt ).put("toDateTime", toDt);
                               syncData.getInventoryMovement(param.toString(), new IDBEntity<com.sylator.santa.InventoryMovement>() {

                                   @Override
                                   public void onSuccess(ObservableList<com.sylator.santa.InventoryMovement> data) {
                                       stackPane.getChildren().remove(box);
                                       // An empty result only shows a notice; the table keeps
                                       // whatever rows an earlier search put there.
                                       if (!data.isEmpty()) {
                                           container.setItems(data);
                                           container.refresh();
                                           // The item name and id labels are taken from the first
                                           // returned row.
                                           lblItemName.setText(data.get(0).getItemName());
                                           lblItemId.setText(data.get(0).getItemId());
                                       } else {
                                           mainPage.showNotification(NotificationType.Information, "No sale found", InventoryMovement.this);
                                       }

                                   }

                                   @Override
                                   public void onError(String data) {
                                       // A "Read timed out" message is swapped for a retry notice;
                                       // any other error text is shown as received.
                                       mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, InventoryMovement.this);
                                       stackPane.getChildren().remove(box);
                                   
                                   }
                                   @Override
                                   public void onTimeOut(String data) {
                                       mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again",InventoryMovement.this);
                                       stackPane.getChildren().remove(box);

                                   
                                   }
                               });
                               
                               // Results travel through the callback, so the task's own value is
                               // unused.
                               return null;
                            }

                            
                        };
                          
                    }
                   
                };
                progressIndicator.progressProperty().bind(service.progressProperty());
                // This fires only if call throws, for example while building SyncData or the
                // parameters, and shows the exception's string form.
                service.setOnFailed(failEvent -> {
                    stackPane.getChildren().remove(box);
                    mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), InventoryMovement.this);
                });
                service.start();           
            } catch (Exception ex) {
                // Covers failures while building or starting the service, so the overlay does not
                // stay on screen.
                stackPane.getChildren().remove(box);
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        
      });
    }
     @Override
    public List<SearchClass> searchData(String searchString) {

        if (searchString == null || searchString.equals("")) {

            return new ArrayList<>();
        } else {
            try {
                return StockItemList.selectAutoComplete(searchString,da ,true);
            } catch (SQLException ex) {
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return new ArrayList<>();
    }


}
