/*
 * Shows one cart row for a sale item and keeps it in step with that item. The row binds three
 * quantity boxes (main stock, display and consignment) and a price label to the SaleItem held in
 * saleItem. Focus listeners record which quantity box was focused last, and the increase and
 * decrease images change only that quantity. Increases are capped by the parent stock item's
 * counts, and the main quantity is not capped when the item is manual. When a decrease would leave
 * all three quantities at zero, the row node and its sale items are removed from the pane instead.
 * A property listener sets the quantity to zero when the parent stock has no selling price. The
 * row is disabled once the sale has been created.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.SaleItem;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.list.UnitDataList;

import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

import org.controlsfx.glyphfont.FontAwesome;

public class SaleItemCart extends UIControlBase {

    @FXML
    private DecimalNumberTextBox QtyTF;
    @FXML
    private DecimalNumberTextBox cndQty;
    @FXML
    private DecimalNumberTextBox dspQty;
    @FXML
    private HBox hbRow2;
    @FXML
    private CheckBox chkManual;
    @FXML
    private ImageView btnAdd;
    @FXML
    private ImageView btnRemove;
    @FXML
    private HBox hbRow1;
    @FXML
    private Label lblPriceFromStock;
    @FXML
    private Label lblItemCode;
    @FXML
    private Label lblCns;
    @FXML
    private Label lblDsp;
    @FXML
    private Label PriceTF;
    @FXML
    private Label lblSku;
    /**
     * Static, so every new row replaces the one value shared by all rows with the data access of
     * its own pane.
     */
    private static DataAccess da;

    /**
     * Holds the result of fullClone on the item passed in. The remove handlers match rows and sale
     * items by this field's item code.
     */
    public SaleItem saleItem;
    @FXML
    private Label lblStockQty;
    @FXML
    private Label lblName;
    @FXML
    private Label naira;
    @FXML
    private ImageView imgReduce;
    /**
     * Picks which quantity the increase and decrease images act on: Actual is QtyTF, Display is
     * dspQty and Consignment is cndQty.
     */
    enum FocusHolder {
        Actual,
        Display,
        Consignment
    }

    @FXML
    private JFXButton btnviewserail;
    @FXML
    private Tooltip toolTipItemName;

    private UnitDataList unitDataList;

    /**
     * Set only when a box gains focus and never reset when focus is lost, so the images keep
     * acting on the box that was focused last; it starts as Actual.
     */
    FocusHolder currentFocusHolder;

    public SaleItemCart(SaleItem saleItemF, ISalePane sp) {
        da = sp.getSanta().da;
        
        if(sp.getSale().saleCreated)
            setDisable (true);

        currentFocusHolder = FocusHolder.Actual;
        
         // If the clone fails, the exception is only logged and construction goes on with saleItem
         // left at null.
         try {
            saleItem = (SaleItem) saleItemF.fullClone();
        } catch (CloneNotSupportedException ex) {
            Logger.getLogger(SaleItemCart.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Alternate rows are striped by the size of the sale's item list at construction time. For
        // example, a size of 2 gives the grey background and a size of 3 keeps the default.
        if ((sp.getSale().getSaleItemsList().size()) %2 == 0){
            String css = "-fx-background-color:#F5F5F5";
            this.setStyle(css);
        }

        lblItemCode.setText(saleItem.getParentStockItem().getItemCode());

        naira.setText("\u20A6");
        // A quantity of zero or less is raised to 1, so a new row starts with one unit. The
        // decrease handler removes the row when the main quantity is 1 and the others are 0, which
        // matches this starting state.
        saleItem.setQuantity((saleItem.getQuantity() > 0 ? saleItem.getQuantity() : 1f));
        chkManual.setSelected(saleItem.getIsManual());
        btnAdd.setImage(new Image("/com/sylator/santa/ui/Images/increase.png"));
        btnRemove.setImage(new Image("/com/sylator/santa/ui/Images/cart-remove.png"));
        imgReduce.setImage(new Image("/com/sylator/santa/ui/Images/decrease.png"));
        
        btnviewserail.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.GREEN).size(15));
                
        cndQty.focusedProperty().addListener(new ChangeListener<Boolean>(){

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if ( newValue == true){
                    currentFocusHolder = FocusHolder.Consignment;
                }
            }
            
        });
        dspQty.focusedProperty().addListener(new ChangeListener<Boolean>(){

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if ( newValue == true){
                    currentFocusHolder = FocusHolder.Display;
                }
            }
            
        });
        QtyTF.focusedProperty().addListener(new ChangeListener<Boolean>(){

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if ( newValue == true){
                    currentFocusHolder = FocusHolder.Actual;
                }
            }
            
        });
        lblName.setOnMouseEntered(new EventHandler<MouseEvent>(){

            @Override
            public void handle(MouseEvent event) {
                // The tooltip text is read again on each hover, so it shows the item's current
                // serial text instead of a value captured at construction.
                final String serialProperty = saleItem.serialToolTipProperty();
                toolTipItemName.setText(serialProperty);
            }
            
        });
        btnAdd.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // Main quantity: with stock at 5 and quantity at 5, a click does nothing unless
                // the item is manual. Display and consignment are always capped by the parent's
                // dspQty and cnsQty, and a click that fails its check is ignored.
                if (currentFocusHolder == FocusHolder.Actual &&
                        (saleItem.getIsManual() || saleItem.quantityProperty().get()  
                        < saleItem.getParentStockItem().getQuantity())){
                    saleItem.quantityProperty().set(saleItem.getQuantity() + 1);
                } else if ( currentFocusHolder == FocusHolder.Consignment && saleItem.cnsQtyProperty().get()  
                        < saleItem.getParentStockItem().getCnsQty()){
                    saleItem.cnsQtyProperty().set(saleItem.getCnsQty() + 1);

                } else if ( currentFocusHolder == FocusHolder.Display && saleItem.dspQtyProperty().get()  
                        < saleItem.getParentStockItem().getDspQty()){
                    saleItem.dspQtyProperty().set(saleItem.getDspQty() + 1);
                }

            }
        });
        imgReduce.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // Consumed so that parent nodes do not also handle the click.
                event.consume();
                if (currentFocusHolder == FocusHolder.Actual){
                    // Example: display 0, quantity 1 and consignment 0 means the row and every
                    // sale item with this item code are dropped. Quantity 1 with display 2 lowers
                    // the quantity to 0 and keeps the row.
                    if(saleItem.dspQtyProperty().get() == 0 && saleItem.quantityProperty().get() == 1 && saleItem.cnsQtyProperty().get() == 0 ){
                        sp.getRepeatingVBAdded().getChildren().removeIf(new Predicate<Node>() {

                            @Override
                            public boolean test(Node t) {
                                // The cast requires every child of the repeating box to be a
                                // SaleItemCart; any other node type would throw
                                // ClassCastException.
                                return ((SaleItemCart) t).saleItem.getParentStockItem().getItemCode().equals(saleItem.getParentStockItem().getItemCode());
                            }
                        });
                        sp.getSale().getSaleItemsList().removeIf(new Predicate<SaleItem>() {

                            @Override
                            public boolean test(SaleItem t) {
                                return t.getParentStockItem().getItemCode().equals(saleItem.getParentStockItem().getItemCode());
                            }
                        });
                    } else{
                        // The ternary keeps the quantity at 0 or above when a click arrives at
                        // zero.
                        saleItem.quantityProperty().set(saleItem.getQuantity() > 0 ? saleItem.getQuantity() - 1 : 0);
                    }
                } else if (currentFocusHolder == FocusHolder.Display){
                    // The same rule as the Actual branch, applied to the display count: only the
                    // last display unit, with the other two at zero, removes the row.
                    if(saleItem.dspQtyProperty().get() == 1 && saleItem.quantityProperty().get() == 0 && saleItem.cnsQtyProperty().get() == 0){
                        sp.getRepeatingVBAdded().getChildren().removeIf(new Predicate<Node>() {

                            @Override
                            public boolean test(Node t) {
                                return ((SaleItemCart) t).saleItem.getParentStockItem().getItemCode().equals(saleItem.getParentStockItem().getItemCode());
                            }
                        });
                        sp.getSale().getSaleItemsList().removeIf(new Predicate<SaleItem>() {

                            @Override
                            public boolean test(SaleItem t) {
                                return t.getParentStockItem().getItemCode().equals(saleItem.getParentStockItem().getItemCode());
                            }
                        });
                    } else{
                        saleItem.dspQtyProperty().set(saleItem.getDspQty() > 0 ? saleItem.getDspQty() - 1 : 0);
                    }
                    
                } else if (currentFocusHolder == FocusHolder.Consignment){
                    // The same rule applied to the consignment count.
                    if(saleItem.dspQtyProperty().get() == 0 && saleItem.quantityProperty().get() == 0 && saleItem.cnsQtyProperty().get() == 1){
                        sp.getRepeatingVBAdded().getChildren().removeIf(new Predicate<Node>() {

                            @Override
                            public boolean test(Node t) {
                                return ((SaleItemCart) t).saleItem.getParentStockItem().getItemCode().equals(saleItem.getParentStockItem().getItemCode());
                            }
                        });
                        sp.getSale().getSaleItemsList().removeIf(new Predicate<SaleItem>() {

                            @Override
                            public boolean test(SaleItem t) {
                                return t.getParentStockItem().getItemCode().equals(saleItem.getParentStockItem().getItemCode());
                            }
                        });
                    } else{
                        saleItem.cnsQtyProperty().set(saleItem.getCnsQty() > 0 ? saleItem.getCnsQty() - 1 : 0);
                    }
                }
                
            }
        });

        btnRemove.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                event.consume();
                // Removes the first row whose saleItem has the same item code, or nothing when no
                // row matches. The sale item itself is then removed by object identity and equals,
                // not by code.
                sp.getRepeatingVBAdded().getChildren().remove(sp.getRepeatingVBAdded().getChildren().stream().
                        filter(prdct -> (((SaleItemCart)prdct).saleItem.getItemCode().equals(saleItem.getItemCode()))).findAny().orElse(null));
                sp.getSale().getSaleItemsList().remove(saleItem);
                // The sale is marked manual when any remaining item is manual. If none are, the
                // flag keeps its previous value.
                if (sp.getSale().getSaleItemsList().stream().filter(f -> f.getIsManual()).collect(Collectors.toList()).size() > 0)
                    sp.getSale().setIsManual(true);                   
            }
        });
        
        // Opens a non-modal serial table for this item, owned by the main stage. show() returns at
        // once, and Cancel is the only button.
        btnviewserail.setOnAction(event-> {
            Dialog dialog = new Dialog();
            dialog.initStyle(StageStyle.DECORATED);
            dialog.initOwner(sp.getSanta().stage);
            dialog.setTitle("Product Serials");
            dialog.setResizable(true);
            dialog.getDialogPane().setContent(new SerialTablePane(sp.getSanta(), false, saleItem));
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
            dialog.show();
        });
        
        saleItem.addPropertyChangeListener(evt -> {
            // This fires only when the price is zero and the quantity moves away from a positive
            // value; the row starts at 1, so the first change qualifies. Writing "0.0" to the box
            // sets the quantity to zero through the binding set up later.
            if (evt.getPropertyName().equals("quantity") && 
                    ((SaleItem)evt.getSource()).getParentStockItem().getSellingPrice() ==0 &&
                    Float.valueOf(evt.getOldValue().toString()) > 0 ){
                QtyTF.setText("0.0");
                // The notification target is cast to SalesPane or SalesPaneB2B, so sp must be one
                // of those two types.
                sp.getMainPage().showNotification(NotificationType.Error, "Item without price cannot be sold", ((sp instanceof SalesPane) 
                        ? (SalesPane)sp :(SalesPaneB2B)sp));
            }
        });
        
        lblName.setText(saleItem.getParentStockItem().getName());
        unitDataList = new UnitDataList(da);
        unitDataList.SelectAll();

        // The two-way binding keeps the typed text and the item's quantity equal in both
        // directions, so the increase and decrease handlers update the box through the property.
        QtyTF.textProperty().bindBidirectional(saleItem.quantityProperty(),fConverter);
        QtyTF.textProperty().addListener(new ChangeListener<String>(){

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
               // Empty, "0.0" or "0" shows "(0)". Any other value shows the rounded quantity, for
               // example 2.6 shows "(3)".
               if (newValue.isEmpty() || newValue.equals("0.0") || newValue.equals("0")){
                   lblStockQty.setText("(0)");
               } else{
                   lblStockQty.setText("("+ Integer.toString((int)Math.round(saleItem.getQuantity())) +")");
               }
            }
        });
        
        cndQty.textProperty().bindBidirectional(saleItem.cnsQtyProperty(),fConverter);
        cndQty.textProperty().addListener(new ChangeListener<String>(){

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
               // Only empty text is treated as zero here. The label otherwise shows the rounded
               // consignment count from the item.
               if (newValue.isEmpty() ){
                   lblCns.setText("(0)");
               } else{
                   lblCns.setText("("+ Integer.toString((int)Math.round(saleItem.getCnsQty())) +")");
               }
            }
        });
        
        dspQty.textProperty().bindBidirectional(saleItem.dspQtyProperty(),fConverter);
        dspQty.textProperty().addListener(new ChangeListener<String>(){

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
               if (newValue.isEmpty() ){
                   lblDsp.setText("(0)");
               } else{
                   lblDsp.setText("("+ Integer.toString((int)Math.round(saleItem.getDspQty())) +")");
               }
            }
        });

        // A stock item with no display or consignment units makes the matching box read-only. The
        // box can still take focus, but the increase check 0 < 0 fails there.
        if(saleItem.getParentStockItem().dspQtyProperty().get() == 0)
            dspQty.setEditable(false);
        if(saleItem.getParentStockItem().cnsQtyProperty().get() == 0)
            cndQty.setEditable(false);
         
        PriceTF.textProperty().bindBidirectional(saleItem.variablePriceProperty(),dConverter);
        
        // The labels are set directly because the text listeners above react only to later
        // changes.
        lblStockQty.setText("("+ Integer.toString(Math.round(saleItem.getQuantity())) +")");
        lblCns.setText("("+ Integer.toString(saleItem.getCnsQty()) +")");
        lblDsp.setText("("+ Integer.toString(saleItem.getDspQty()) +")");
        
        // Key filter on the price label, with 20 passed to General.numeric_Validation.
        PriceTF.addEventFilter(KeyEvent.KEY_TYPED, General.numeric_Validation(20));

        General.selectAll(QtyTF);
        General.selectAll(cndQty);
        General.selectAll(dspQty);
        
        // Only non-manual items get the stock quantity as an upper limit, so manual items can
        // exceed stock. The lower limit for every box is 0.
        if (!saleItem.isManualProperty().get())
            QtyTF.setMax(saleItem.getParentStockItem().getQuantity());
        
        cndQty.setMax(saleItem.getParentStockItem().getCnsQty());
        cndQty.setMin(0d);
        dspQty.setMax(saleItem.getParentStockItem().getDspQty());
        dspQty.setMin(0d);
        cndQty.setMax(saleItem.getParentStockItem().getCnsQty());
        cndQty.setMin(0d);
        
        if (!saleItem.getIsManual())
                    QtyTF.setMax(saleItem.getParentStockItem().getQuantity());
        
        QtyTF.setMin(0d);
                  
        // Applied after the listeners and bindings are in place.
        setDisable (sp.getSale().saleCreated);
    }
}
