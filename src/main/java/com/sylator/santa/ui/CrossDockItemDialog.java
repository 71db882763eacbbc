/*
 * Provides the form for adding or editing one item of the CrossDockPane's current cross dock. The
 * code, name and quantity fields are bound both ways to a CrossDockItem, so typing writes straight
 * into the item. An autocomplete on the item code searches santa.Products and fills the code and
 * name. Save and New append the item to the parent's list unless it is the item being edited; New
 * then starts a fresh item, and Save or Cancel close parent.dialog.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.CrossDockItem;
import com.sylator.santa.StockItemData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

public class CrossDockItemDialog extends UIParent{

   
    @FXML
    private JFXTextField tbQty;
    @FXML
    private JFXTextField tbItemCode;
    @FXML
    private JFXTextField tbName;
    @FXML
    private JFXButton btnSave;
    @FXML
    private JFXButton btnNew;
    @FXML
    private JFXButton btnCancel;
    
    CrossDockItem product;
    CrossDockPane parent;
    /**
     * Converts between the quantity text and the integer. A null value shows as no text, empty
     * text parses as 0, and commas are removed first, so "1,200" becomes 1200. Other non-digit
     * text makes parseInt throw NumberFormatException.
     */
    protected StringConverter intConverter = new IntegerStringConverter() {
        @Override
        public String toString(Integer object) {
            if (object != null) {
                return Integer.toString(object);
            }
            return null;
        }

        @Override
        public Integer fromString(String string) {
            Integer d= 0;
            if (!string.isEmpty()) {
                string = string.replace(",", "");
                d = Integer.parseInt(string);
            }

            return d;
        }
    };

    
    public CrossDockItemDialog(CrossDockPane parent) {
           super("CrossDockItemDialog.fxml",parent.santa);
        
        
        santa= parent.santa;
        title="Cross Dock";
    
        this.parent=parent;
        
        // With no selected item, a new one is numbered after the existing items; with 3 items its
        // sn is 4. Otherwise the selected item is edited in place.
        if(parent.selectedStock ==null ){
            
            product=new CrossDockItem(da);
            product.setParentCode(parent.crossDock.getCode());
            product.setSn(parent.crossDock.getItems().size()+1);
        }else{
            product=parent.selectedStock;
           
        }
        
        // Because these bindings write straight into product, editing a selected item changes it
        // as the user types.
        tbItemCode.textProperty().bindBidirectional(product.itemCodeProperty());
        tbName.textProperty().bindBidirectional(product.itemNameProperty());
        tbQty.textProperty().bindBidirectional(product.quantityProperty(), intConverter);
        
        
        
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Cancel only closes; a new item that was never saved or moved on with New is not
                // added.
                parent.dialog.close();
            }
        });
        btnSave.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The item is appended unless it is the selected item being edited. This keeps
                // an edit from being listed twice.
                if(parent.selectedStock != product){
                    parent.crossDock.getItems().add(product);

                }
                parent.dialog.close();
            }
        });
        btnNew.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
               rebind();
                
                
            }
        });


        
       
        
        
        // Each keystroke runs searchResult on the typed text.
        AutoCompletionBinding<StockItemData>autoCompletionBinding=TextFields.bindAutoCompletion(tbItemCode, request ->{
                    List<StockItemData> result = searchResult(request.getUserText());
                 // Shows at most 25 suggestions once there are more than 25.
                 // A list of exactly 25 is shown whole.
                 return  result.size() > 25 ? result.subList(0, 25) : result;
                });
        
        // Choosing a suggestion puts its code and description into the fields, and the bindings
        // carry them into product.
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<StockItemData>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<StockItemData> event) {
              populateResult(event.getCompletion());
            }
        });

        
        autoCompletionBinding.setPrefWidth(550);
    }

    /**
     * Returns an empty list for null or empty text. Otherwise it keeps the products whose code or
     * description contains the text, ignoring case. When nothing matches it returns every product,
     * so "zz" with no match still offers the whole list, cut to 25 by the caller.
     */
    public  List<StockItemData> searchResult(String searchString){
        if (!(searchString == null || searchString.equals(""))) {
            List<StockItemData> result = santa.Products.stream().filter(e ->e.getItemCode().toLowerCase().contains(searchString.toLowerCase()) || e.getDescription().toLowerCase().contains(searchString.toLowerCase())).collect(Collectors.toList());
            LinkedList<StockItemData> searchResult = new LinkedList<>();
            searchResult.addAll(result.isEmpty() ? santa.Products : result);
            
            // A view over the whole list, from 0 to size.
            return searchResult.subList(0, searchResult.size());
        }
        
        return new ArrayList<>();
    }
    
    public void populateResult(StockItemData data){
        tbItemCode.setText(data.getItemCode());
        tbName.setText(data.getDescription());
    }

    /**
     * Unbinds first so later typing cannot reach the previous item. The previous item is appended
     * unless it is the selected item. The new item's sn is counted after that append: 2 items grow
     * to 3, and the new sn is 4.
     */
    public void rebind() {
        tbItemCode.textProperty().unbindBidirectional(product.itemCodeProperty());
        tbQty.textProperty().unbindBidirectional(product.quantityProperty());
        tbName.textProperty().unbindBidirectional(product.itemNameProperty());
        
        if(parent.selectedStock != product){
            parent.crossDock.getItems().add(product);
        }
        product=new CrossDockItem(parent.da);
        product.setParentCode(parent.crossDock.getCode());
        product.setSn(parent.crossDock.getItems().size()+1);

        tbItemCode.textProperty().bindBidirectional(product.itemCodeProperty());
        tbQty.textProperty().bindBidirectional(product.quantityProperty(), intConverter);
        tbName.textProperty().bindBidirectional(product.itemNameProperty());
    }
}
