/*
 * Builds one editable row for a sale line inside an admin sales pane and keeps it in step with its
 * SaleItem. The constructor shows code and name, shades the row, and binds the quantity box, price
 * box, stock label and manual check box two-way to the item's properties. The remove button drops
 * the row and the sale line sharing its item code. While manual is clear, quantity is capped at
 * stock and price at the selling price; setMaxQty reapplies the quantity cap and colour.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.list.UnitDataList;

import java.util.function.Predicate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextFormatter;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

public class SalesItemAdminCard extends UIControlBase {

    @FXML
    private Label lblItemCode;
    @FXML
    private Label naira;
    @FXML
    private JFXButton btnRemove;
    @FXML
    private Label lblItemName;
    @FXML
    private DecimalNumberTextBox tbPrice;
    @FXML
    private DecimalNumberTextBox tbQty;
    @FXML
    private Label lblAvailQty;

    public com.sylator.santa.SaleItem saleItem;

    private DataAccess da;
    @FXML
    private CheckBox chkManual;

    /**
     * sp must be a SalesPaneAdmin, since the shading and remove code cast it to one.
     */
    public SalesItemAdminCard(com.sylator.santa.SaleItem saleItem, ISalePane sp) {
        this.da = sp.getSanta().da;
        this.saleItem = saleItem;
        btnRemove.setGraphic(fontAwesome.create(FontAwesome.Glyph.TRASH).color(Color.RED).size(15.0));
        naira.setText("₦");
        lblItemCode.setText(saleItem.getItemCode());
        lblItemName.setText(saleItem.getItemName());

        UnitDataList unitDataList = new UnitDataList(da);

        // alternate row shading
        if (!((SalesPaneAdmin) sp).getContainer().getChildren().isEmpty() && (((SalesPaneAdmin) sp).getContainer().getChildren().size() + 1) % 2 <= 0) {
            // Grey when the container holds an odd number of children: with 1 child (1+1)%2 is 0,
            // so grey; with 0 or 2 the row is white.
            this.setStyle("-fx-background-color:#F3F3F3;");
        } else {
            this.setStyle("-fx-background-color:white;");
        }
        unitDataList.SelectAll();

        // A quantity of zero or less is raised to 1.
        this.saleItem.setQuantity(this.saleItem.getQuantity() > 0 ? this.saleItem.getQuantity() : 1);
        // Every child of the container must be a SalesItemAdminCard or the cast throws
        // ClassCastException; all rows and sale lines with this item code are removed.
        btnRemove.setOnAction((event) -> {
            ((SalesPaneAdmin) sp).getContainer().getChildren().removeIf(new Predicate<Node>() {
                @Override
                public boolean test(Node t) {
                    return ((SalesItemAdminCard) t).saleItem.getItemCode().equals(saleItem.getItemCode());
                }
            });
            sp.getSale().getSaleItemsList().removeIf(c -> c.getItemCode().equals(saleItem.getItemCode()));
        });

        // Reverts quantity to 0 with an error when the stock item's selling price is 0 and the
        // quantity was above 0 before the change.
        saleItem.addPropertyChangeListener((evt) -> {
            if (evt.getPropertyName().equals("quantity")) {
                if (((com.sylator.santa.SaleItem) evt.getSource()).getParentStockItem().getSellingPrice() == 0 && Float.valueOf((evt.getOldValue().toString()) + "") > 0) {
                    tbQty.setText("0.0");
                    sp.getMainPage().showNotification(NotificationType.Error,
                            "Item without price cannot be sold", sp instanceof SalesPane ? (SalesPane) sp : (SalesPaneB2B) sp);
                }
            }
        });

        tbPrice.setMin(-1);
        tbQty.setMin(-1);
        chkManual.selectedProperty().bindBidirectional(saleItem.isManualProperty());
        // Added after the binding, so it fires only on later toggles, not for the initial manual
        // state; clearing the box also resets the variable price to the selling price.
        chkManual.selectedProperty().addListener((ob, t, newValue) -> {
            if (newValue) {
                tbQty.setMax(Integer.MAX_VALUE);
                tbPrice.setMax(1000000000);
            } else {
                tbQty.setMax(saleItem.availableQty.get());
                tbPrice.setMax(saleItem.getSellingPrice());
                saleItem.setVariablePrice((saleItem.getSellingPrice()));
            }
        });
        lblAvailQty.textProperty().bindBidirectional(saleItem.availableQty, intConverter);
        tbQty.textProperty().bindBidirectional(saleItem.quantityProperty(), fConverter);
        // With 5 available, a quantity of 6 turns the stock label red and 5 keeps it green.
        tbQty.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (saleItem.availableQty.get() >= saleItem.getQuantity()) {
                    lblAvailQty.setStyle("-fx-text-fill:green;");
                } else {
                    lblAvailQty.setStyle("-fx-text-fill:red;");
                }
            }
        });

        // The formatter starts from the current variable price; the binding below then keeps text
        // and variablePrice in step.
        TextFormatter<Double> priceFormater = new TextFormatter(dConverter, Double.valueOf(saleItem.variablePriceProperty().get()));
        tbPrice.setTextFormatter(priceFormater);

        tbPrice.editableProperty().bindBidirectional(saleItem.isManualProperty());
        tbPrice.textProperty().bindBidirectional(saleItem.variablePriceProperty(), dConverter);
        General.selectAll(tbQty);
        tbQty.setMin(0);
    }

    /**
     * Manual items stay uncapped; otherwise the quantity maximum follows current stock and the
     * label colour is recomputed.
     */
    public void setMaxQty() {
        if (!saleItem.getIsManual()) {
            tbQty.setMax(saleItem.availableQty.get());

            if (saleItem.availableQty.get() >= saleItem.getQuantity()) {
                lblAvailQty.setStyle("-fx-text-fill:green;");
            } else {
                lblAvailQty.setStyle("-fx-text-fill:red;");
            }
        }
    }
}
