/*
 * Renders one stock item as a sale row: name, code, CNS and DSP counts, and price, B2B price and
 * quantity fields bound two-way to the sale-item model. The add-to-cart icon is hidden whenever
 * the price text or the stock quantity reads as zero, and re-evaluated as either field changes.
 * Clicking it, before the sale is created, adds a duplicate of the item to the pane's sale and a
 * cart row, or raises the existing cart row's quantity by one. The manual checkbox makes the price
 * and quantity fields editable.
 */
package com.sylator.santa.ui;

import com.sylator.santa.core.DataAccess;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.UnitDataList;

import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

public class SaleItem extends UIControlBase {

    @FXML
    private HBox hbRow2;
    @FXML
    private ImageView btnAdd;
    @FXML
    private HBox hbRow1;
    /**
     * @return the saleItem
     */
    public com.sylator.santa.SaleItem getSaleItem() {
        return saleItem;
    }
    @FXML
    private CheckBox chkManual;
    @FXML
    private Label nairaB2B;
    @FXML
    private Label lblSku;
    @FXML
    private Label naira;
   
    @FXML
    private Label lblItemCode;
    @FXML
    private Label lblCns;
    @FXML
    private Label lblDsp;
    @FXML
    private TextField PriceTF;
    
    @FXML
    private TextField PriceTFB2B;

    @FXML
    private TextField lblStockQty;
    /**
     * Static, so every row shares one data access; each new row overwrites it with its pane's.
     */
    private static DataAccess da;
    private com.sylator.santa.SaleItem saleItem;
   
    @FXML
    private Label lblName;
    private UnitDataList unitDataList;
   
        
 /**
  * pos drives striping: even rows (0, 2, ...) get the shaded background and field styles, odd rows
  * keep the defaults.
  */
 public SaleItem(com.sylator.santa.SaleItem saleItem,ISalePane sp,String Mode,int pos)
 {
     
     da=sp.getSanta().da;
     
     
     btnAdd.setImage(new Image("/com/sylator/santa/ui/Images/cart-add.png"));
     if(pos%2==0){
         this.setStyle("-fx-background-color:#F5F5F5");
         String style="-fx-background-color:#F3F3F3;-fx-background-radius:0px;"
                 + "-fx-padding:0,0,0,0;-fx-border-radius:0px;-fx-border-color:#F3F3F3;-fx-focus-color:transparent";
         PriceTF.setStyle(style+"-fx-text-fill: #ff0000;-fx-background-color:#F5F5F5");
         PriceTFB2B.setStyle(style+"-fx-text-fill: #ff00b6;-fx-background-color:#F5F5F5");
         lblStockQty.setStyle(style);
     }
        // Only the literal texts "0" and "0.0" count as zero here; a rendering such as "0.00"
        // leaves the button visible.
        PriceTF.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                
                 if (newValue.equals("0.0")||newValue.equals("0")||
                         ((lblStockQty.getText().equals("0.0")||lblStockQty.getText().equals("0"))&&saleItem.getTotalQty()<=0) )
                    btnAdd.setVisible(false);
                 else
                     btnAdd.setVisible(true);
            }
           
        });
        // Hides the button when the quantity reads zero and the item's total is at most zero, or
        // when the price field reads zero.
        lblStockQty.textProperty().addListener(new ChangeListener<String>() {
        @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if ((newValue.equals("0.0")||newValue.equals("0"))&&saleItem.getTotalQty()<=0|| 
                        PriceTF.getText().equals("0.0")||PriceTF.getText().equals("0") )
                  btnAdd.setVisible(false);
                 else
                    btnAdd.setVisible(true);
             }
           
        });
   
        // Initial visibility comes from the parent stock item; the bindings below run after the
        // listeners are attached, so the values they push in can toggle the button again.
        if(saleItem.getParentStockItem().getTotalQty()==0 ||saleItem.getParentStockItem().getSellingPrice()==0.0)
        btnAdd.setVisible(false);   
        else
        btnAdd.setVisible(true);
     // The formatters start from the model's current prices and use dConverter, matching the
     // bindings below.
     final TextFormatter<Double> priceFormater = new TextFormatter(dConverter,saleItem.sellingPriceProperty().get());
     final TextFormatter<Double> priceB2BFormater = new TextFormatter(dConverter,saleItem.priceB2BProperty().get());
     PriceTF.textProperty().bindBidirectional(saleItem.sellingPriceProperty(), dConverter);   
     PriceTF.setTextFormatter(priceFormater);
     
     PriceTFB2B.textProperty().bindBidirectional(saleItem.priceB2BProperty(), dConverter);   
     PriceTFB2B.setTextFormatter(priceB2BFormater);
    
     lblStockQty.textProperty().bindBidirectional(saleItem.quantityProperty(), fConverter);   
     chkManual.selectedProperty().bindBidirectional(saleItem.isManualProperty());
    
        lblCns.setText(Integer.toString(saleItem.getParentStockItem().getCnsQty()));
        lblDsp.setText(Integer.toString(saleItem.getParentStockItem().getDspQty()));
        
        // Editability of both price fields and the quantity field follows the manual flag.
        PriceTF.editableProperty().bindBidirectional(saleItem.isManualProperty());
        PriceTFB2B.editableProperty().bindBidirectional(saleItem.isManualProperty());
        lblStockQty.editableProperty().bindBidirectional(saleItem.isManualProperty());
        btnAdd.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>(){
            @Override
            public void handle(MouseEvent t) {
                
             // Clicks are ignored once the sale is created; the cart stock list is created lazily
             // on the first click.
             if(!sp.getSale().saleCreated)   { 
                  if(sp.getCartStockItemList()==null)
                    sp.setCartStockItemList(new StockItemList(sp.getSanta().da));

                 
                 // Items are matched by the parent stock item's code, so each stock item has at
                 // most one line in the sale.
                 com.sylator.santa.SaleItem matchingItem=sp.getSale().getSaleItemsList()
                  .stream().filter((final com.sylator.santa.SaleItem i)->{
                         return i.getParentStockItem().getItemCode().equals(saleItem.getParentStockItem().getItemCode());}
                  ).findAny().orElse(null); 
                if(matchingItem==null)
                {
                 // A duplicate is appended rather than the row's own model, so editing the cart
                 // line leaves this row unchanged.
                 com.sylator.santa.SaleItem c=saleItem.duplicate();
                   sp.getSale().getSaleItemsList().add(sp.getSale().getSaleItemsList().size(),c); 
                 // Any manual item marks the whole sale manual; nothing here sets it back.
                 if(sp.getSale().getSaleItemsList().stream().filter((final com.sylator.santa.SaleItem i)->{return i.getIsManual();}).collect(Collectors.toList()).size()>0)
                   sp.getSale().setIsManual(true);
                   SaleItemCart cartItem=new SaleItemCart(c,sp);
                   try {
                       // An animation failure is only printed; the cart row is still added.
                       Santa.setAnimation(cartItem,sp.getRepeatingVBAdded(),AnimationEnum.BOTOM);
                   } catch (Exception ex) {
                       System.err.println(ex.getMessage());

                   }
                   sp.getRepeatingVBAdded().getChildren().add(cartItem);
                 }
                else
                 {   
                     // Every child of the added-items box is cast to SaleItemCart and matched by
                     // item code.
                     SaleItemCart item=(SaleItemCart) sp.getRepeatingVBAdded().getChildren().stream().filter(i->{
                         return ((SaleItemCart)i).saleItem.getParentStockItem().getItemCode().equals(saleItem.getParentStockItem().getItemCode());
                           
                     }).findAny().orElse(null);
                     if(item!=null){
                         
                      // The cart quantity rises by one only while it is below this row's quantity:
                      // cart 2 with row 3 becomes 3, and further clicks change nothing.
                      if(item.saleItem.getQuantity()<saleItem.getQuantity())
                      item.saleItem.setQuantity(item.saleItem.getQuantity()+1);
	              }
                  }
                 
               }
            }
        }); 
        
        
        lblItemCode.setText(saleItem.getParentStockItem().getItemCode());
        // Reports an error when the quantity changes on an item whose parent has a zero selling
        // price and whose old quantity was above zero; the pane is cast to SalesPane or
        // SalesPaneB2B as the notification owner.
        saleItem.addPropertyChangeListener(evt->{
              if(evt.getPropertyName().equals("quantity"))
               if(((com.sylator.santa.SaleItem)evt.getSource()).getParentStockItem().getSellingPrice()==0 &&Float.valueOf(evt.getOldValue().toString())>0)
               sp.getMainPage().showNotification(NotificationType.Error, "Item without price "
                      + "can not be sold",sp instanceof SalesPane?(SalesPane)sp:(SalesPaneB2B)sp);
                 
         });
        lblName.setText(saleItem.getParentStockItem().getName());
        unitDataList= new UnitDataList(da);
        unitDataList.SelectAll();
        this.saleItem=saleItem;
        naira.setText(General.toNaira());
        nairaB2B.setText(General.toNaira());
        // The currency label follows the B2B field's visibility, so hiding that field on a plain
        // SalesPane hides both.
        nairaB2B.visibleProperty().bind(PriceTFB2B.visibleProperty());
        
        if(sp instanceof SalesPane)
        PriceTFB2B.setVisible(false);     
        
 }
    


  
}
