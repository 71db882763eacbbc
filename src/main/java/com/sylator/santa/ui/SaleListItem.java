/*
 * Draws one tab button for a Sale in the pane's HBox of open sales. Clicking it makes that sale
 * current in the pane, highlights it and restyles the other tabs. The close image marks the sale
 * as sold, removes the tab and moves selection to another tab or resets the pane.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Customer;
import com.sylator.santa.Sale;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;

public class SaleListItem extends UIControlBase {

    @FXML
    private Button btnSale;

    @FXML
    private ImageView close;

    /**
     * The pane that owns the HBox of tabs; both handlers read and change the pane's current sale
     * through it.
     */
    private ISalePane salesPane;

    public Sale sale = null;

    StringConverter<? extends Number> fconverter = new FloatStringConverter();

    StringConverter<? extends Number> dconverter = new DoubleStringConverter();
    public Dialog<Customer> dialog;

    public SaleListItem(Sale sale, ISalePane salesPane, boolean isActive

    ) {
        this.salesPane = salesPane;
        this.sale = sale;

        // The surrounding HBox copies the button's style, so every setStyle on btnSale recolours
        // the whole tab.
        HBox parent = (HBox) btnSale.getParent();
        parent.styleProperty().bind(btnSale.styleProperty());

        btnSale.textProperty().bindBidirectional(sale.descriptionProperty());
        btnSale.setGraphic(fontAwesome.create('\uf007').color(Color.WHITE).size(15));

        // The close image is visible only while the sale allows closing.
        close.visibleProperty().bind(sale.AllowCloseProperty());
        close.setImage(new Image("/com/sylator/santa/ui/Images/close_x.png"));
        close.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                sale.isSold = true;
                event.consume();
                // Only this tab itself is removed.
                salesPane.getHbSales().getChildren().remove(SaleListItem.this);
                // Walks the remaining tabs and stops at the first one whose description differs
                // from the closed sale. A regular sale there becomes selected, and a "New Sale"
                // tab resets the pane instead. When no other tab qualifies, nothing is selected.
                for (Node object : salesPane.getHbSales().getChildren()) {
                    if (!(object instanceof SaleListItem)) 
                        continue;
                    if (! sale.getDescription().equals((((SaleListItem) object).sale.getDescription())) && 
                            ! ((SaleListItem) object).sale.getDescription().equals("New Sale")){
                        salesPane.setSale(((SaleListItem) object).sale); 
                        ((SaleListItem)object).setAsSelected();
                         salesPane.saleSelectionChanged();
                         break;
                    } else if(! sale.getDescription().equals((((SaleListItem) object).sale.getDescription())) &&
                            ((SaleListItem) object).sale.getDescription().equals("New Sale")){
                        salesPane.resetSale();
                        break;
                    }
                }

                // Only a SalesPane has the manual sales list, so for other panes this step is
                // skipped.
                if (salesPane instanceof SalesPane){
                    ((SalesPane)salesPane).listManualSales.getSelectionModel().clearSelection();
                }
                
            }
        });

        if (isActive) {
            setAsSelected();
        } else {
            // Tabs that are not active at creation start grey. After a click they become light
            // blue, and the selected tab is dark blue.
            btnSale.setStyle("-fx-background-color: #b2b2b2;");
        }

        btnSale.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                try {
                    salesPane.setSale(sale);

                    // Labels are skipped and every other child is cast to SaleListItem, so the
                    // HBox must hold only these two kinds of node.
                    for (Node object : salesPane.getHbSales().getChildren()) {
                        if (object instanceof Label) {
                            continue;
                        }
                        if (((SaleListItem) object).equals(SaleListItem.this)) {
                            setAsSelected();
                            salesPane.saleSelectionChanged();
                        } else {
                            ((SaleListItem) object).btnSale.setStyle("-fx-background-color: #4FC4F6;");
                        }
                    }
                    // Choosing the placeholder "New Sale" tab opens the pane's dialog with no
                    // argument.
                    if (sale.getDescription().equals("New Sale"))
                        salesPane.showDialog(null);
                } catch (Exception ex) {
                    Logger.getLogger(UnitContainer.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

    }
    
    public Sale getSale(){
        return sale;
    }

    void setAsSelected() {
        btnSale.setStyle("-fx-background-color: #04aadc;");
    }

    private void createEditPane() throws Exception {
    }
}
