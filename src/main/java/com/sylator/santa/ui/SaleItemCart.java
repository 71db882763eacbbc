/*
 * Builds one cart row for a sale item on a sales pane. It works on a clone of the given item and
 * binds the row's actual, display and consignment quantity fields to the clone's properties. Focus
 * listeners record which quantity field was focused last, and the add and reduce buttons change
 * only that quantity, capped by the parent stock item's counts. Reducing the last unit, or
 * pressing remove, takes the row out of the pane's container and the item out of the sale's item
 * list. The row is disabled once the sale has been created.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.SaleItem;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.list.UnitDataList;

import java.beans.PropertyChangeEvent;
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

    //<editor-fold defaultstate="collapsed" desc="UI">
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
    //</editor-fold>

    private static DataAccess da;
    /**
     * Holds a clone of the item passed in, so edits made through this row change the clone and
     * leave the caller's object as it was.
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
    @FXML
    private JFXButton btnviewserail;
    @FXML
    private Tooltip toolTipItemName;
    private UnitDataList unitDataList;

    /**
     * Decides which quantity the add and reduce buttons act on. It starts as Actual and changes
     * only when a field gains focus; losing focus does not reset it, so it keeps the last field
     * the user focused.
     */
    FocusHolder currentFocusHolder;

    /**
     * Actual pairs with QtyTF and quantity, Display with dspQty and dspQty, Consignment with
     * cndQty and cnsQty.
     */
    enum FocusHolder {
        Actual, Display, Consignment;
    }

    public SaleItemCart(SaleItem saleItemF, ISalePane sp) {

        da = sp.getSanta().da;
        if (sp.getSale().saleCreated) {
            this.setDisable(true);
        }
        currentFocusHolder = FocusHolder.Actual;

        try {
            saleItem = (SaleItem) saleItemF.fullClone();
        } catch (CloneNotSupportedException ex) {
            Logger.getLogger(SaleItemCart.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Colours rows by the sale's current item count: an even count gives a light grey
        // background and an odd count keeps the default, so 0 items gives grey and 1 item does
        // not.
        if (sp.getSale().getSaleItemsList().size() % 2 == 0) {
            this.setStyle("-fx-background-color:#F5F5F5");
        }

        lblItemCode.setText(saleItem.getItemCode());
        naira.setText("\u20A6");

        // Forces a quantity of at least one, so 0 or -2 becomes 1 while 3 stays 3.
        saleItem.setQuantity((saleItem.getQuantity() > 0 ? saleItem.getQuantity() : 1));
        chkManual.setSelected(saleItem.getIsManual());
        btnAdd.setImage(new Image("/com/sylator/santa/ui/Images/increase.png"));
        btnRemove.setImage(new Image("/com/sylator/santa/ui/Images/cart-remove.png"));
        imgReduce.setImage(new Image("/com/sylator/santa/ui/Images/decrease.png"));
        btnviewserail.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.GREEN).size(15));

        // Each focus listener reacts only to gaining focus (newValue true), which records the
        // field in currentFocusHolder.
        cndQty.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    currentFocusHolder = FocusHolder.Consignment;
                }
            }
        });

        dspQty.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    currentFocusHolder = FocusHolder.Display;
                }
            }
        });

        QtyTF.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    currentFocusHolder = FocusHolder.Actual;
                }
            }
        });

        lblName.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The tooltip text is rebuilt on each hover, so it reflects the item's serials at
                // that moment rather than at construction.
                toolTipItemName.setText(saleItem.serialToolTipProperty());
            }
        });

        btnAdd.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The actual quantity may pass the stock only for manual items: with stock 5 and
                // quantity 5, a non-manual item stays at 5 and a manual one goes to 6. Consignment
                // and display are always capped by the parent's counts.
                if (currentFocusHolder == FocusHolder.Actual) {
                    if (saleItem.getIsManual() || saleItem.quantityProperty().get() < saleItem.getParentStockItem().getQuantity()) {
                        saleItem.quantityProperty().set(saleItem.getQuantity() + 1);
                    }

                } else if (currentFocusHolder == FocusHolder.Consignment) {

                    if (saleItem.cnsQtyProperty().get() < saleItem.getParentStockItem().getCnsQty()) {
                        saleItem.cnsQtyProperty().set(saleItem.getCnsQty() + 1);
                    }

                } else if (currentFocusHolder == FocusHolder.Display) {

                    if (saleItem.dspQtyProperty().get() < saleItem.getParentStockItem().getDspQty()) {
                        saleItem.dspQtyProperty().set(saleItem.getDspQty() + 1);
                    }

                }

            }
        });

        // Reducing the last remaining unit removes the row and the item from the sale
        imgReduce.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {

                // Consuming the click keeps it from reaching the parent nodes.
                event.consume();
                if (currentFocusHolder == FocusHolder.Actual) {

                    // The last unit is quantity 1 with display and consignment both at 0; that
                    // case removes the row and the sale entry instead of dropping to 0. Otherwise
                    // the count is decremented and clamped, so quantity 1 with display 2 becomes 0
                    // and the row stays.
                    if (saleItem.dspQtyProperty().get() == 0 && saleItem.quantityProperty().get() == 1 && saleItem.cnsQtyProperty().get() == 0) {
                        // Each child is cast to SaleItemCart, so the container must hold only
                        // these rows. Every row and sale item whose parent item code matches is
                        // removed, including duplicates.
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

                    } else {

                        saleItem.quantityProperty().set(saleItem.getQuantity() > 0 ? (saleItem.getQuantity() - 1) : 0);
                    }

                } else if (currentFocusHolder == FocusHolder.Display) {
                    // Same rule for display: a display count of 1 with the other two at 0 removes
                    // the item, and any other state decrements display, never going below 0.
                    if (saleItem.dspQtyProperty().get() == 1 && saleItem.quantityProperty().get() == 0 && saleItem.cnsQtyProperty().get() == 0) {
                        sp.getRepeatingVBAdded().getChildren().removeIf(new Predicate<Node>() {
                            @Override
                            public boolean test(Node t) {
                                return ((SaleItemCart) t).saleItem.getParentStockItem().getItemCode().equals(saleItem.getParentStockItem()
                                        .getItemCode());
                            }
                        });
                        sp.getSale().getSaleItemsList().removeIf(new Predicate<SaleItem>() {
                            @Override
                            public boolean test(SaleItem t) {
                                return t.getParentStockItem().getItemCode().equals(saleItem.getParentStockItem().getItemCode());
                            }
                        });

                    } else {
                        saleItem.dspQtyProperty().set(saleItem.getDspQty() > 0 ? saleItem.getDspQty() - 1 : 0);
                    }

                } else if (currentFocusHolder == FocusHolder.Consignment) {
                    // Same rule for consignment: a consignment count of 1 with the other two at 0
                    // removes the item, and any other state decrements consignment.
                    if (saleItem.dspQtyProperty().get() == 0 && saleItem.quantityProperty().get() == 0 && saleItem.cnsQtyProperty().get() == 1) {
                        sp.getRepeatingVBAdded().getChildren().removeIf(new Predicate<Node>() {
                            @Override
                            public boolean test(Node t) {
                                return ((SaleItemCart) t).saleItem.getParentStockItem().getItemCode().equals(saleItem.getParentStockItem()
                                        .getItemCode());
                            }
                        });
                        sp.getSale().getSaleItemsList().removeIf(new Predicate<SaleItem>() {
                            @Override
                            public boolean test(SaleItem t) {
                                return t.getParentStockItem().getItemCode().equals(saleItem.getParentStockItem().getItemCode());
                            }
                        });

                    } else {
                        saleItem.cnsQtyProperty().set(saleItem.getCnsQty() > 0 ? saleItem.getCnsQty() - 1 : 0);
                    }

                }
            }
        });

        btnRemove.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                event.consume();
                // Matches rows on the item's own code, not the parent's code, and removes only the
                // first match; if none matches, remove(null) leaves the container unchanged.
                sp.getRepeatingVBAdded().getChildren().remove(sp.getRepeatingVBAdded().getChildren().stream().filter((prdct) -> {
                    return ((SaleItemCart) prdct).saleItem.getItemCode().equals(saleItem.getItemCode());

                }).findAny()
                        .orElse(null));

                // List.remove relies on SaleItem.equals, and this row holds a clone, so an entry
                // is taken out only if equals treats the clone as equal to it.
                sp.getSale().getSaleItemsList().remove(saleItem);
                // If any remaining item is manual, the whole sale is flagged manual; otherwise the
                // flag is cleared, unless a credit option on the sales pane keeps the sale manual.
                if (sp.getSale().getSaleItemsList().stream().filter(f -> f.getIsManual()).collect(Collectors.toList()).size() > 0) {
                    sp.getSale().setIsManual(true);
                } else if (!(sp instanceof SalesPane) || ((SalesPane) sp).cbCreditSale.getSelectionModel().getSelectedIndex() == 0) {
                    sp.getSale().setIsManual(false);
                }

            }
        });

        // Shows a non-modal dialog owned by the main stage, with a SerialTablePane for this item
        // and only a Cancel button.
        btnviewserail.setOnAction(event -> {

            Dialog dialog = new Dialog();
            dialog.initStyle(StageStyle.DECORATED);
            dialog.initOwner(sp.getSanta().stage);
            dialog.setTitle("Product Serials");
            dialog.setResizable(true);
            dialog.getDialogPane().setContent(new SerialTablePane(sp.getSanta(), false, saleItem));
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);

            dialog.show();
        });

        // A change counts only when the old quantity was positive and the parent's selling price
        // is 0. Then "0.0" is written to QtyTF, and the two-way binding pushes 0 back into
        // quantity. The notification cast needs sp to be a SalesPane or a SalesPaneB2B.
        saleItem.addPropertyChangeListener((PropertyChangeEvent evt) -> {
            if (evt.getPropertyName().equals("quantity") && ((SaleItem) evt.getSource()).getParentStockItem().getSellingPrice() == 0
                    && Float.valueOf(evt.getOldValue().toString()) > 0) {
                QtyTF.setText("0.0");
                sp.getMainPage().showNotification(NotificationType.Error,
                        "Item without price cannot be sold", sp instanceof SalesPane
                                ? (SalesPane) sp : (SalesPaneB2B) sp);

            }

        });

        //<editor-fold defaultstate="collapsed" desc="Bindings">
        lblName.setText(saleItem.getParentStockItem().getName());

        unitDataList = new UnitDataList(da);
        unitDataList.SelectAll();

        // From here on, text typed in the field and the quantity property update each other
        // through fConverter.
        QtyTF.textProperty().bindBidirectional(saleItem.quantityProperty(), fConverter);

        QtyTF.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Empty, "0" or "0.0" text shows "(0)"; any other text shows the property rounded,
                // so 2.6 shows "(3)".
                if (newValue.isEmpty() || newValue.equals("0.0") || newValue.equals("0")) {
                    lblStockQty.setText("(0)");
                } else {
                    lblStockQty.setText("("
                            + Integer.toString((Math.round(saleItem.getQuantity()))) + ")");
                }
            }
        });

        cndQty.textProperty().bindBidirectional(saleItem.cnsQtyProperty(), fConverter);
        cndQty.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // Any non-empty text shows the rounded consignment property in brackets; empty
                // text shows "(0)".
                if (!newValue.isEmpty()) {
                    lblCns.setText("("
                            + Integer.toString((Math.round(saleItem.getCnsQty()))) + ")");
                } else {
                    lblCns.setText("(0)");
                }
            }
        });
        dspQty.textProperty().bindBidirectional(saleItem.dspQtyProperty(), fConverter);
        dspQty.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.isEmpty()) {
                    lblDsp.setText("("
                            + Integer.toString((Math.round(saleItem.getDspQty()))) + ")");
                } else {
                    lblDsp.setText("(0)");
                }
            }
        });
        // When the parent has no display or consignment stock, that field becomes read-only; the
        // add button is capped at 0 in that case as well.
        if (saleItem.getParentStockItem().dspQtyProperty().get() == 0) {
            dspQty.setEditable(false);
        }
        if (saleItem.getParentStockItem().cnsQtyProperty().get() == 0) {
            cndQty.setEditable(false);
        }

        PriceTF.textProperty().bindBidirectional(saleItem.variablePriceProperty(), dConverter);
        // Sets the labels once at start, since the text listeners fire only on later changes.
        lblStockQty.setText("(" + Integer.toString(Math.round(saleItem.getQuantity())) + ")");
        lblCns.setText("(" + Integer.toString((saleItem.getCnsQty())) + ")");
        lblDsp.setText("(" + Integer.toString((saleItem.getDspQty())) + ")");

        PriceTF.addEventFilter(KeyEvent.KEY_TYPED, General.numeric_Validation(20));
        //</editor-fold>
        General.selectAll(QtyTF);
        General.selectAll(cndQty);
        General.selectAll(dspQty);

        // Non-manual items get their actual quantity capped at the stock quantity, which matches
        // the add button's rule; manual items have no upper cap here.
        if (!saleItem.isManualProperty().get()) {
            QtyTF.setMax(saleItem.getParentStockItem().getQuantity());
        }
        cndQty.setMax(saleItem.getParentStockItem().getCnsQty());
        cndQty.setMin(0);
        dspQty.setMax(saleItem.getParentStockItem().getDspQty());
        dspQty.setMin(0);

        cndQty.setMax(saleItem.getParentStockItem().getCnsQty());
        cndQty.setMin(0);

        if (!saleItem.getIsManual()) {
            QtyTF.setMax(saleItem.getParentStockItem().getQuantity());
        }
        QtyTF.setMin(0);

        // Sets the disabled state from saleCreated in both directions, so the row ends enabled
        // when the sale has not been created.
        this.setDisable(sp.getSale().saleCreated);
    }

}
