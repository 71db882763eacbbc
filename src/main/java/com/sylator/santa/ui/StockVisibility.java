/*
 * Shows stock for items, either in the one store picked in cmbStore or across all locations, in
 * two tables that share one stackPane for progress bars and dialogs. The constructor loads the
 * store list, sets up every table column, and builds autocomplete for both search boxes from the
 * item codes and names read once from the local StockItem table into allProducts. Each search runs
 * in a background Service and puts an indeterminate progress bar on stackPane; it removes the bar
 * on success, error or timeout, then fills tbItems (one store) or tbItems1 (all locations).
 * searchItem reads from a REST endpoint and parses the JSON itself, while searchItemNew hands the
 * query to SyncData.getInventory and gets the rows back through callbacks. The report button turns
 * the rows in tbItems into a stock report dialog.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.sylator.santa.IDBEntity;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.ProductSerial;
import com.sylator.santa.StockItem;
import com.sylator.santa.StockItemData;
import com.sylator.santa.Store;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.list.SyncSettingDataList;
import com.sylator.santa.report.ReportType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.Date;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import net.sf.jasperreports.engine.JRException;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

public class StockVisibility extends UIParent{
    
    
    /**
     * Results of the single-store search. The report button uses these rows, and so does the
     * serial button, through getTableView().
     */
    @FXML
    private TableView<StockItem> tbItems;
   
    
    /**
     * Results of the all-locations search. searchItemNew only puts rows with a quantity above zero
     * here.
     */
    @FXML
    private TableView<StockItem> tbItems1;
    
    @FXML
    private javafx.scene.control.TableColumn colItemCode;
    
    @FXML
    private javafx.scene.control.TableColumn colName;
    
    @FXML
    private javafx.scene.control.TableColumn colGroup;
    
    @FXML
    private javafx.scene.control.TableColumn colStoreName;
    
    @FXML
    private javafx.scene.control.TableColumn colsn;
    
    @FXML
    private javafx.scene.control.TableColumn colsn1;
    
    @FXML
    private TableColumn colPrice;
    
    @FXML
    private TableColumn colPrice1;
    
     @FXML
     private TableColumn colPriceB2B;
    
     @FXML
    private TableColumn colPriceB2B1;
    
      @FXML
    private TableColumn colQty;
      
    @FXML
    private TableColumn colQty1;
    
     @FXML
    private TableColumn colCnsQty;
     
     @FXML
    private TableColumn colDspQty;
      
     @FXML
    private TableColumn colWeight1;
    
    @FXML
    private TableColumn colTotQty;
    
    @FXML
    private JFXButton btnSearch;
    
    @FXML
    private JFXButton btnRpt;
     
    @FXML
    private JFXButton btnSearch1;
    
    @FXML
    private StackPane stackPane;
    
    @FXML
    private JFXComboBox<Store> cmbStore;
    
    
    @FXML
    private javafx.scene.control.TableColumn colSerial;
    
    @FXML
    private Label lblitemName;
    
    
     @FXML
    private TextField searchBox;
     
     @FXML
    private TextField searchBox1;
    
    /**
     * searchItem replaces this list on each run, and the list's original list becomes the items of
     * tbItems.
     */
    public StockItemList stockItemList;
    /**
     * Item code and name pairs filled once, at the end of the constructor. searchDataH filters
     * them to give autocomplete suggestions for both search boxes.
     */
    public List<StockItemData> allProducts;
    /**
     * The VBox that holds the progress bar the most recent search placed on stackPane.
     */
    VBox progressContainer;
    /**
     * Running counter for numbering serials in the serial dialog. It is a field because the
     * forEach lambda cannot assign to a local variable, so each click resets it to 0 before
     * counting.
     */
    int i = 0;
    
     public StockVisibility(Santa app) {
        super("StockVisibility.fxml", app);
        title = "Stock List Visibility";
        stockItemList =  new StockItemList(da);
        // Width and table height follow the main page's centre area, so the screen resizes with
        // the window.
        this.prefWidthProperty().bind(santa.mainpage.hbCenter.widthProperty());
        tbItems.prefHeightProperty().bind(santa.mainpage.hbCenter.heightProperty());   
        
        
        StoreDataList storeDataList = new StoreDataList(da);
        // Loads every store row. The filter below drops stores with a null or empty name, so those
        // never appear in cmbStore.
        storeDataList.selectAll("Select *from store", da.getEmptyParameterValues());

        ObservableList<Store> stores = FXCollections.observableArrayList(storeDataList.getOriginalList().stream()
        .filter(prdct -> prdct.getName() != null && !prdct.getName().isEmpty()).collect(Collectors.toList()));

         cmbStore.setItems(stores);
        
        
        // Does nothing when tbItems is empty. The dialog title and the ReportPane both take the
        // name of the store currently selected in cmbStore.
        btnRpt.setOnAction((ActionEvent event) -> {
            if(tbItems.getItems().size() > 0) {
             // Both report dates are set to the current moment as java.sql.Date before the
             // ReportPane is built.
             ReportPane.FromDt  = new Date(new java.util.Date().getTime());
             ReportPane.ToDt  = new Date(new java.util.Date().getTime());
             final Dialog dialog = new Dialog();
             dialog.initStyle(StageStyle.DECORATED);
             dialog.initOwner(santa.stage);
             dialog.setTitle("Stock inventory for " + cmbStore.getSelectionModel().getSelectedItem().getName());
             dialog.setResizable(true);
             ReportPane reportPane;
             
                 // A JRException or IOException while building the report is logged, and in that
                 // case no dialog is shown.
                 try {
                     reportPane = new ReportPane(santa, ReportType.StockListAudit, tbItems.getItems(), null,  cmbStore.getSelectionModel().getSelectedItem().getName());
                     dialog.getDialogPane().setContent(reportPane);           
                     dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                     dialog.show();
                 } catch (JRException ex) {
                     Logger.getLogger(StockVisibility.class.getName()).log(Level.SEVERE, null, ex);
                 } catch (IOException ex) {
                     Logger.getLogger(StockVisibility.class.getName()).log(Level.SEVERE, null, ex);
                 }
            }
        });
        
        
        // Searches only the store selected in cmbStore and fills tbItems.
        btnSearch.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                searchItemNew(true);
            }
        });
        
        
        // The all-locations search needs some text in searchBox1; an empty box only shows an error
        // notice.
        btnSearch1.setOnAction(new EventHandler<ActionEvent>() {
            @Override public void handle(ActionEvent e) {
                if(!searchBox1.getText().isEmpty()) {
                searchItemNew(false);
                } else {
                     mainPage.showNotification(NotificationType.Error, "Please supply Item Code or Item Name", StockVisibility.this);
                }
            }
        });
        
        // PropertyValueFactory looks up the StockItem getter or property by the given name, for
        // example "sn" for the row number.
        colsn.setCellValueFactory(new PropertyValueFactory<>("sn"));
        colWeight1.setCellValueFactory(new PropertyValueFactory<>("netWeight"));
        colItemCode.setCellValueFactory(new PropertyValueFactory<>("itemCode"));
        colName.setCellValueFactory(new PropertyValueFactory<>("name"));
        colGroup.setCellValueFactory(new PropertyValueFactory<>("maker"));
        colQty.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        colCnsQty.setCellValueFactory(new PropertyValueFactory<>("cnsQty"));
        colDspQty.setCellValueFactory(new PropertyValueFactory<>("dspQty"));
        colTotQty.setCellValueFactory(new PropertyValueFactory<>("totalQty"));
        colPrice.setCellValueFactory(new PropertyValueFactory<>("sellingPrice"));
        colPriceB2B.setCellValueFactory(new PropertyValueFactory<>("priceB2B"));
        // Replaces the PropertyValueFactory set just above, so the column shows sellingPrice as a
        // money string from General.formatDecimalToMoneyString.
        colPrice.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<StockItem, String>, ObservableValue<String>>(){
             @Override
             public ObservableValue<String> call(TableColumn.CellDataFeatures<StockItem, String> param){
                  final StockItem value = param.getValue();
                  return new SimpleStringProperty(General.formatDecimalToMoneyString(Double.valueOf(value.getSellingPrice())));
             }
        });
        
        colPriceB2B.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<StockItem, String>, ObservableValue<String>>(){
             @Override
             public ObservableValue<String> call(TableColumn.CellDataFeatures<StockItem, String> param){
                  final StockItem value = param.getValue();
                  return new SimpleStringProperty(General.formatDecimalToMoneyString(Double.valueOf(value.getPriceB2B())));
             }
        });
        
        // Quantities are shown rounded to whole numbers with Math.round, for example 2.5 shows as
        // 3 and 2.4 as 2. The same applies to total, display and consignment quantities below.
        colQty.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<StockItem, String>, ObservableValue<String>>(){
             @Override
             public ObservableValue<String> call(TableColumn.CellDataFeatures<StockItem, String> param){
                  final StockItem value = param.getValue();
                  return new SimpleStringProperty(String.valueOf(Math.round(value.getQuantity())));
             }
        });
        
        colTotQty.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<StockItem, String>, ObservableValue<String>>(){
             @Override
             public ObservableValue<String> call(TableColumn.CellDataFeatures<StockItem, String> param){
                  final StockItem value = param.getValue();
                  return new SimpleStringProperty(String.valueOf((Math.round(value.getTotalQty()))));
             }
        });
        
        colDspQty.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<StockItem, String>, ObservableValue<String>>(){
             @Override
             public ObservableValue<String> call(TableColumn.CellDataFeatures<StockItem, String> param){
                  final StockItem value = param.getValue();
                  return new SimpleStringProperty(String.valueOf((Math.round(value.getDspQty()))));
             }
        });
        
        colCnsQty.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<StockItem, String>, ObservableValue<String>>(){
             @Override
             public ObservableValue<String> call(TableColumn.CellDataFeatures<StockItem, String> param){
                  final StockItem value = param.getValue();
                  return new SimpleStringProperty(String.valueOf((Math.round(value.getCnsQty()))));
             }
        });
        
        // The all-locations table gets the same money and rounding factories. Here too, the later
        // Callback replaces the PropertyValueFactory for price, B2B price and quantity.
        colPriceB2B1.setCellValueFactory(new PropertyValueFactory<>("priceB2B"));
        colPrice1.setCellValueFactory(new PropertyValueFactory<>("sellingPrice"));
        colsn1.setCellValueFactory(new PropertyValueFactory<>("sn"));
        colQty1.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        colStoreName.setCellValueFactory(new PropertyValueFactory<>("storeName"));
        
        colPrice1.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<StockItem, String>, ObservableValue<String>>(){
             @Override
             public ObservableValue<String> call(TableColumn.CellDataFeatures<StockItem, String> param){
                  final StockItem value = param.getValue();
                  return new SimpleStringProperty(General.formatDecimalToMoneyString(Double.valueOf(value.getSellingPrice())));
             }
        });
        
        colPriceB2B1.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<StockItem, String>, ObservableValue<String>>(){
             @Override
             public ObservableValue<String> call(TableColumn.CellDataFeatures<StockItem, String> param){
                  final StockItem value = param.getValue();
                  return new SimpleStringProperty(General.formatDecimalToMoneyString(Double.valueOf(value.getPriceB2B())));
             }
        });
        
        colQty1.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<StockItem, String>, ObservableValue<String>>(){
             @Override
             public ObservableValue<String> call(TableColumn.CellDataFeatures<StockItem, String> param){
                  final StockItem value = param.getValue();
                  return new SimpleStringProperty(String.valueOf(Math.round(value.getQuantity())));
             }
        });
        
        
        // Shows an eye button for items with serials; clicking it lists the serials in a dialog
        Callback<TableColumn<StockItem, String>, TableCell<StockItem, String>> cellFactoryVieSerial = (TableColumn<StockItem, String> param) -> {
           // Each cell keeps one JFXButton and reuses it. updateItem runs again whenever the cell
           // is reused for another row or becomes empty.
           final TableCell<StockItem, String> cell = new TableCell<StockItem, String>() {
             final JFXButton lbl = new JFXButton();

             @Override
             public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                   setGraphic(null);
                   setText(null);
                } else {
                   // The row's StockItem is read by index from the table rather than from the item
                   // argument, because the cell needs the whole item and its serials.
                   final StockItem req = getTableView().getItems().get(getIndex());  
                    // Only items with at least one serial get the button. Otherwise the graphic is
                    // cleared, so a reused cell does not keep a button from an earlier row.
                    if(!req.getSerials().getOriginalList().isEmpty()) {
                   lbl.setPrefHeight(30);
                   lbl.setPrefWidth(30); 
                   lbl.setPadding(new Insets(0,5,0,5));
                   lbl.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.GREEN).size(15));
                       
                   // The handler is set again on each update, so it always captures the item the
                   // cell shows right now.
                   lbl.setOnAction((ActionEvent event) -> { 
                        ObservableList<NameValueObject> observableList = FXCollections.observableArrayList();
                        // Numbering restarts at 1 on every click: three serials become keys "1",
                        // "2" and "3" in list order, each paired with its serial text.
                        i = 0;
                           req.getSerials().getOriginalList().forEach(x -> {
                               i++;
                               NameValueObject valuePair = new NameValueObject(da);
                                 valuePair.setKey(Integer.toString(i));
                                 valuePair.setData(x.getSerial());
                               observableList.add(valuePair);
                            }); 
                               // The dialog opens inside stackPane and cannot be closed by
                               // clicking the overlay. SerialView receives the dialog itself along
                               // with the item name and the numbered serials.
                               JFXDialog dialog = new JFXDialog();

                               dialog.setDialogContainer(stackPane);
                               dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);           
                               dialog.setContent(new SerialView(santa, dialog, req.getName(), observableList));                          
                               dialog.setOverlayClose(false);          
                               dialog.show();    
                                               
                   });                     
                   setGraphic(lbl); } else {
                              setGraphic(null);
                          }
                   setAlignment(Pos.CENTER);
                   setText(null);                    

                }
             }
           };
           return cell;
         };
        
        
        colSerial.setCellFactory(cellFactoryVieSerial);
         // Suggestions come from searchDataH and are cut to the first 25, so 40 matches show 25
         // entries.
         AutoCompletionBinding<StockItemData> autoCompletionBinding = TextFields.bindAutoCompletion(searchBox, (AutoCompletionBinding.ISuggestionRequest request) -> {
                List<StockItemData> result = searchDataH(request.getUserText());
                return (result.size() > 25) ? result.subList(0, 25) : result;
                    });
            autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<StockItemData>>() {
                                                            @Override
                                                            public void handle(AutoCompletionBinding.AutoCompletionEvent<StockItemData> event) {
                                                                // Picking a suggestion puts its item code in the
                                                                // box, and that code is what the single-store search
                                                                // sends.
                                                                searchBox.setText(event.getCompletion().getItemCode());
                                                            }
            });
            autoCompletionBinding.setPrefWidth(400);
            
            AutoCompletionBinding<StockItemData> autoCompletionBinding1 = TextFields.bindAutoCompletion(searchBox1, (AutoCompletionBinding.ISuggestionRequest request) -> {
                List<StockItemData> result = searchDataH(request.getUserText());
                return (result.size() > 25) ? result.subList(0, 25) : result;
                    });
            autoCompletionBinding1.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<StockItemData>>() {
                                                            @Override
                                                            public void handle(AutoCompletionBinding.AutoCompletionEvent<StockItemData> event) {
                                                                // Besides the item code, the all-locations box shows
                                                                // the picked item's description in lblitemName.
                                                                searchBox1.setText(event.getCompletion().getItemCode());
                                                                lblitemName.setText(event.getCompletion().getDescription());
                                                            }
            });
            autoCompletionBinding1.setPrefWidth(400);
            
             // The tooltip takes the box's text as it is here, during construction, and does not
             // change as the user types.
             searchBox1.setTooltip(new Tooltip(searchBox1.getText()));
             // Each StockItem row gives one StockItemData with its item code and name, and
             // together these feed the autocomplete.
             allProducts = new ArrayList<>();  
             StockItemList localProducts = new StockItemList(da); 
                    localProducts.selectAll("Select * from StockItem", da.getEmptyParameterValues());
                    localProducts.getOriginalList().forEach(pr -> {
                         StockItemData stockData = new StockItemData(pr.getItemCode(), pr.getName());
                         allProducts.add(stockData);
                     });
                    
    }
    
    
    
     /**
      * Needs a store in cmbStore; without one it only shows an error notice. It clears tbItems
      * first, so old rows are gone while the request runs.
      */
     public void searchItem() {
       if(cmbStore.getSelectionModel().getSelectedItem() != null) {
            tbItems.getItems().clear();
            // A progress value of -1 makes the bar indeterminate (the animated "busy" form).
            JFXProgressBar progressIndicator = new JFXProgressBar();
             progressIndicator.setProgress(-1.0f);
             VBox box = new VBox(progressIndicator);
             box.setAlignment(Pos.CENTER);
             progressContainer = box;
             stackPane.getChildren().add(box);
            
            // call() runs off the JavaFX thread, so every change to stackPane, tbItems or
            // notifications inside it goes through Platform.runLater.
            Service service = new Service() {
                 @Override protected Task createTask() {
                     return new Task() {
                     @Override protected Object call() throws Exception {
                         String url = "";
                         // The base URL from the sync settings is joined directly to the endpoint
                         // path, so it needs its own trailing separator.
                         url = SyncSettingDataList.getSyncSetting(da).getBEURL();
                         String itemCode = searchBox.getText();
                         url += "RProduct/GetProductsFromOtherStore";
                         // A fresh list for each run, so rows from an earlier search are never
                         // mixed with new ones.
                         stockItemList =  new StockItemList(da);
                         List<NameValuePair> listParam = new ArrayList<>();
                         // storeCode and searchString become query parameters when URIBuilder
                         // rebuilds the request URI below.
                         listParam.add(new BasicNameValuePair("storeCode", cmbStore.getSelectionModel().getSelectedItem().getCode()));
                         listParam.add(new BasicNameValuePair("searchString", itemCode));
                         try{  
                             HttpGet httpGet = new HttpGet(url);
                             // Connect, socket and pool-request timeouts come from the static
                             // settings on Santa; the pool wait uses the socket timeout.
                             RequestConfig defaultRequestConfig = RequestConfig.custom().setConnectTimeout(Santa.connectionTimeOut).
                                     setSocketTimeout(Santa.socketTimeOut).
                                     setConnectionRequestTimeout(Santa.socketTimeOut).build();
                             httpGet.setHeader("Content-type", "application/json");
                             CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
                             URI uri = new URIBuilder(httpGet.getURI()).addParameters(listParam).build();
                             httpGet.setURI(uri);
                             // The try-with-resources closes both the response and the client,
                             // whichever way the block ends.
                             try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
                         // Any status other than 200 or 204 counts as an error. The response body
                         // is read line by line, and its full text becomes the error notice.
                         if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {

                                 BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                                 StringBuilder stringBuilder = new StringBuilder();
                                 String output;
                               while ((output = br.readLine()) != null) {
                                 System.out.println(output);
                                 stringBuilder.append(output + "\n");
                                 }
                             br.close();
                             final String fullError = stringBuilder.toString();
                             VBox box1 = box;
                                 Platform.runLater(() -> {
                                     stackPane.getChildren().remove(box1);
                                     mainPage.showNotification(NotificationType.Error, fullError, StockVisibility.this);
                                 });
                             } else {
                                 // A 204 reply can carry no entity, so "[]" stands in for the body
                                 // and parses to an empty array, which leads to the "No result
                                 // found" notice.
                                 BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity() == null ? new java.io.ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent()));
                                 StringBuilder stringBuilder = new StringBuilder();
                                 String output;
                                 System.out.println("Output from Server .... \n");
                                 while ((output = br.readLine()) != null) {
                                         System.out.println(output);
                                         stringBuilder.append(output + "\n");
                                 }
                                 br.close();
                                 httpClient.getConnectionManager().shutdown();
                                 String result = stringBuilder.toString();
                                 // The body must be a top-level JSON array of product objects. Any
                                 // other shape throws here, and the outer catch shows the
                                 // exception message.
                                 JSONArray jar = new JSONArray(result);
                                 if(jar.length() > 0) {
                                     for(int i = 0; i < jar.length(); i++) {
                                         JSONObject jo = jar.getJSONObject(i);
                                         StockItem si = new StockItem(da);
                                         // org.json's isNull is true for both absent keys and JSON
                                         // null, so each missing field becomes "" or 0 instead of
                                         // throwing.
                                         si.setName(jo.isNull("Name") ? "" : jo.getString("Name"));
                                         si.setItemCode(jo.isNull("ItemCode") ? "" : jo.getString("ItemCode"));
                                         // The server's "Group" value is stored as the item's
                                         // type.
                                         si.setType(jo.isNull("Group") ? "" : jo.getString("Group"));
                                         si.setQuantity((float)(jo.isNull("Quantity") ? 0  : jo.getDouble("Quantity")));
                                         si.setSellingPrice((float)(jo.isNull("SellingPrice") ? 0 : jo.getDouble("SellingPrice")));
                                         si.setPriceB2B(jo.isNull("B2BPrice") ? 0 : jo.getDouble("B2BPrice"));
                                         si.setCnsQty(jo.isNull("ConsignmentQty") ? 0 : jo.getInt("ConsignmentQty"));
                                         si.setDspQty(jo.isNull("DisplayQty") ? 0 : jo.getInt("DisplayQty"));
                                         si.setParentCompany(currentUser.getParentCompany());
                                         si.setStockUnit("Pieces");
                                         // Row numbers follow the order of arrival: the list size
                                         // before adding plus one gives 1, 2, 3 and so on.
                                         si.setSn(stockItemList.getOriginalList().size() + 1);
                                         // getJSONArray throws when "Serials" is absent or is not
                                         // an array. That exception ends the whole parse in the
                                         // outer catch, and no rows are shown.
                                         JSONArray array = jo.getJSONArray("Serials");
                                         if(array != null && array.length() > 0) {
                                              for(int j = 0; j < array.length(); j++) {
                                                   JSONObject joS = array.getJSONObject(j);
                                                   ProductSerial serialItemData = new ProductSerial(da);
                                                   serialItemData.setItemCode(joS.isNull("ItemCode") ? "" : joS.getString("ItemCode"));
                                                   serialItemData.setQuantity(joS.isNull("Quantity") ? 0 : joS.getInt("Quantity"));
                                                   serialItemData.setSerial(joS.isNull("Serial") ? "" : joS.getString("Serial"));
                                                   serialItemData.setStatus(joS.isNull("Status") ? "" : joS.getString("Status"));;
                                                   serialItemData.setSysSerial(joS.isNull("SysSerial") ? 0 : joS.getInt("SysSerial"));
                                                   serialItemData.setWhscode(joS.isNull("WhsCode") ? "" : joS.getString("WhsCode"));
                                                   // The parsed serials go into the item's serial list,
                                                   // and that list decides whether the table shows the
                                                   // eye button for the row.
                                                   si.getSerials().getOriginalList().add(serialItemData);
                                              }
                                         }
                                         stockItemList.getOriginalList().add(si);
                                         
                                     }
                                 }
                                  
                                 VBox box1 = box;
                                 // The progress box is removed and the table filled on the JavaFX
                                 // thread. The notice appears only when the list ended up empty.
                                 Platform.runLater(() -> {
                                     stackPane.getChildren().remove(box1);
                                     tbItems.setItems(stockItemList.getOriginalList());
                                     tbItems.refresh();
                                     if(stockItemList.getOriginalList().isEmpty())
                                     mainPage.showNotification(NotificationType.Information, "No result found", StockVisibility.this); 
                                 });                            
                             }
                             }
                         } catch (Exception e){
                              // Connection, timeout and parse errors all end here. The progress
                              // bar is removed and the exception message is shown as an error.
                              VBox box1 = box;
                              Platform.runLater(() -> {
                                 stackPane.getChildren().remove(box1);
                                 mainPage.showNotification(NotificationType.Error, e.getMessage(), StockVisibility.this);
                             });
                         }
                       return null;
                     }
                 };
                 }
             };
            
            progressIndicator.progressProperty().bind(service.progressProperty());
            service.start();  
       } else {
           mainPage.showNotification(NotificationType.Error, "Please select store", this); 
       }
        
    

                  

    }  
     
     // withLocation: search the selected store into tbItems; otherwise search all locations into tbItems1
     public void searchItemNew(Boolean withLocation) {
       // Only the single-store mode needs a selected store. The all-locations mode goes ahead
       // without one.
       if((cmbStore.getSelectionModel().getSelectedItem() == null) && withLocation) {
           mainPage.showNotification(NotificationType.Error, "Please select store", this); 
       } else {
            if(withLocation) {
              tbItems.getItems().clear();
            } else {
                tbItems1.getItems().clear();
            }
            JFXProgressBar progressIndicator = new JFXProgressBar();
             progressIndicator.setProgress(-1.0f);
             VBox box = new VBox(progressIndicator);
             box.setAlignment(Pos.CENTER);
             progressContainer = box;
             stackPane.getChildren().add(box);
            
            Service service = new Service() {
                 @Override protected Task createTask() {
                     return new Task() {
                     @Override protected Object call() throws Exception {
                         // The text comes from searchBox in single-store mode and from searchBox1
                         // in all-locations mode.
                         String itemCode = withLocation ? searchBox.getText() : searchBox1.getText();
                         // locationId is the selected store code, or empty for all locations.
                         // isRetailLocation is true when the user's parent company is not the main
                         // hub.
                         JSONObject param = new JSONObject()
                                 .put("item_Id", itemCode)
                                 .put("locationId", withLocation ?  cmbStore.getSelectionModel().getSelectedItem().getCode() : "")
                                 .put("isRetailLocation", !currentUser.getParentCompany().getIsMainHub()); 
                        
                    // The rows arrive through the IDBEntity callbacks. call() returns right after
                    // this request is made, and the outcome is handled in the callbacks below.
                    new SyncData(santa, da, currentUser.getParentCompany()).getInventory(param, new IDBEntity<StockItem>() {

                            @Override
                            public void onSuccess(ObservableList<StockItem> data) {
                                // Every callback removes this run's own progress box before it
                                // updates any table or shows a notice.
                                stackPane.getChildren().remove(box); 
                                if(withLocation) {
                                tbItems.setItems(data);
                                tbItems.refresh(); 
                                } else {
                                  // The all-locations view keeps only rows with a quantity above
                                  // zero. Rows with quantities 0, 2 and 5 give two visible rows.
                                  ObservableList<StockItem> res = FXCollections.observableArrayList(data.stream()
                                .filter(prdct -> prdct.getQuantity() > 0).collect(Collectors.toList()));
                                  tbItems1.setItems(res);
                                  tbItems1.refresh();
                                }
                                // The "No result found" check uses the rows shown in the searched
                                // table, so an all-locations search whose rows all have zero
                                // quantity also shows the notice.
                                if(withLocation ? data.isEmpty() : tbItems1.getItems().isEmpty())
                                     mainPage.showNotification(NotificationType.Information, "No result found", StockVisibility.this); 
                            }

                            @Override
                            public void onError(String data) {
                                // Error text from SyncData is shown to the user as it arrives.
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, data, StockVisibility.this);
                            }

                            @Override
                            public void onTimeOut(String data) {
                                 // A timeout is reported the same way as an error, using the
                                 // message SyncData supplies.
                                 stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, data, StockVisibility.this);
                            }
                        });

                       return null;
                     }
                 };
                 }
             };
            
            progressIndicator.progressProperty().bind(service.progressProperty());
            // Catches anything thrown out of call() itself, for example while building the
            // parameters, removes the progress box and shows the exception.
            service.setOnFailed(failEvent -> {
                stackPane.getChildren().remove(box);
                mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), StockVisibility.this);
            });
            service.start();  
       }
     }  
     
     
      /**
       * Case-insensitive substring match on item code or description. For example, "ab" matches
       * code "XAB1" and name "Tab". A null or empty search string returns an empty list.
       */
      public List<StockItemData> searchDataH(String searchString){  
            if(searchString == null || searchString.equals("")){
                 return new ArrayList<>();
            }
        try{
            List<StockItemData> result = allProducts.stream().filter(e -> e.getItemCode().toLowerCase().contains(searchString.toLowerCase()) || e.getDescription().toLowerCase().contains(searchString.toLowerCase())).collect(Collectors.toList());
            LinkedList<StockItemData> searchResult = new LinkedList<>(); 
            searchResult.addAll(result.isEmpty() && (result.size() > 0) ? allProducts : result);
            // The sublist covers the whole list, so every match is returned in the order it has in
            // allProducts.
            return searchResult.subList(0, searchResult.size());
        }catch (Exception ex) {
            Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            return new ArrayList<>();
        }    
    }
      
}
