/*
 * Lists one StockItemPriceCostSetting row for each item of the StockItemList handed in, inside a
 * configuration container page. The pane loads its own FXML with itself as root and controller,
 * takes its data access from that container, and fills the rows at once and on each Search click.
 * completeControl() commits the edits by updating the whole list, reporting a failure through the
 * container.
 */
package com.sylator.santa.ui;

import com.sylator.santa.StockItem;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.list.StockItemList;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class StockItemPriceCostSettingPane extends UIParent {

    @FXML
    private Button btnSearch;
    @FXML
    private TextField txtSearch;
    @FXML
    private VBox vbReapeating;
   StockItemList stockItemList = null;
    
    DataAccess da;
     ConfigurationPageContainerPane cpcp;
   
    
    StockItemList keptItemList = null;
    
    
   
    public StockItemPriceCostSettingPane( ConfigurationPageContainerPane cpcp , MainPage mp,StockItemList stockItemList) {
        

         // Loading must come before the fields are used, since btnSearch and vbReapeating are
         // injected by it; an IOException becomes a RuntimeException, so construction fails.
         FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("StockItemPriceCostSettingPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        
       
        
        this.cpcp = cpcp;
        this.da = cpcp.da;
        this.stockItemList=stockItemList;
        
        
        // search() rebuilds the rows from every item in the list passed to the constructor.
        search();

        
    btnSearch.setOnAction(event -> search());
    
    }
    
    
    private void search() {
         // With a null list the box is left as it is, without even being cleared.
         if (stockItemList != null) {
            vbReapeating.getChildren().clear();
            for (StockItem object : stockItemList.getOriginalList()) {
              
                StockItemPriceCostSetting stockItemPriceCostSetting = new StockItemPriceCostSetting(object, this);
                vbReapeating.getChildren().add(stockItemPriceCostSetting);
            }
        }
    }
    
    
    
    public void comit(){
      try {
          // A failure is logged and shown in the setup wizard's banner.
          stockItemList.update();
      } catch (Exception ex) {
          Logger.getLogger(StockItemPriceCostSettingPane.class.getName()).log(Level.SEVERE, null, ex);
          cpcp.Notification(NotificationType.Error, ex.getMessage(), this);
      }
    
    }
    
  @Override
  void completeControl(){
  // The rows write typed values straight into the items, so committing here saves whatever has
  // been entered across all rows.
  comit();
  }
    
}
