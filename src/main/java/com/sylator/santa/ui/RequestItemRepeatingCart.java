/*
 * Builds one cart row for a RequestItem on the new-request screen and binds its labels and
 * quantity field to that item's properties. The row colours the available quantity red or green
 * against the requested quantity. Its increase and reduce buttons change the quantity and copy it
 * onto the same-coded item in np.request's list. remove() deletes the row and that item again. The
 * request type picks which list box holds the rows, both for striping and for removal.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.RequestType;

import java.util.function.Predicate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Each row owns one product, and every lookup or removal matches by that product's item code.
 */
public class RequestItemRepeatingCart extends UIControlBase {

    @FXML
    ImageView imgReduce;
    @FXML
    ImageView btnIncrease;
    @FXML
    ImageView imgRemove;
    @FXML
    JFXButton imgSerial;
    @FXML
    DecimalNumberTextBox QtyTF;
    @FXML
    private Label lblName;

    @FXML
    private Label lblItemCode;

    @FXML
    private Label sn;

    @FXML
    private Label lblAvaiQty;

    @FXML
    HBox hbQty;

    @FXML
    HBox hbRemove;

    NewRequestPane np;

    com.sylator.santa.RequestItem product;
    /**
     * Rounds for display, so 2.5f shows as "3" and 2.4f as "2". Parsing strips commas, so "1,250"
     * gives 1250.0, while an empty string throws NumberFormatException.
     */
    StringConverter fConverter = new FloatStringConverter() {
        @Override
        public String toString(Float object) {
            if (object != null) {
                return Integer.toString(Math.round(object));
            }
            return null;
        }

        @Override
        public Float fromString(String string) {
            string = string.replace(",", "");
            return Float.parseFloat(string);
        }
    };

    /**
     * Used by both bidirectional bindings below. Commas are removed and an empty string parses to
     * 0, so clearing the field sets the quantity to 0. Text that is not a whole number still
     * throws from parseInt.
     */
    StringConverter IntConverter = new IntegerStringConverter() {
        @Override
        public String toString(Integer object) {
            if (object != null) {
                return Integer.toString(object);
            }
            return null;
        }

        @Override
        public Integer fromString(String string) {

            string = string.replace(",", "");

            Integer d = 0;

            if (!string.isEmpty()) {
                d = Integer.parseInt(string);
            }

            return d;
        }
    };

    /**
     * Shows values through General.formatDecimalToMoneyString and parses after removing commas, so
     * "1,234.50" gives 1234.5.
     */
    StringConverter dConverter = new DoubleStringConverter() {
        @Override
        public String toString(Double object) {
            if (object != null) {
                return General.formatDecimalToMoneyString(object);
            }
            return null;
        }

        @Override
        public Double fromString(String string) {
            string = string.replace(",", "");
            return Double.parseDouble(string);
        }
    };

    public RequestItemRepeatingCart(com.sylator.santa.RequestItem product, NewRequestPane np) {
        this.product = product;
        this.np = np;
        // The row is not yet in the box while it is being built, so the count excludes it. Counts
        // 0, 2 and 4 mean the 1st, 3rd and 5th rows get the grey background.
        if (np.request.getRequestType().equals(RequestType.Inbound.name()) ? (np.vbRepeatingRequested.getChildren().size() % 2 == 0) : (np.vbRepeatingRequested1.getChildren().size() % 2 == 0)) {
            this.setStyle("-fx-background-color:#F3F3F3");
        }
        // A zero quantity is raised to 1 before the bindings are made, so a new row never starts
        // at 0.
        if (product.getQuantity() == 0) {
            product.setQuantity(1);
        }

        this.sn.textProperty().bind(product.snProperty());
        btnIncrease.setImage(new Image("/com/sylator/santa/ui/Images/increase.png"));
        imgReduce.setImage(new Image("/com/sylator/santa/ui/Images/decrease.png"));
        imgRemove.setImage(new Image("/com/sylator/santa/ui/Images/cart-remove.png"));
        imgSerial.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.GREEN).size(15));
        // The binding runs both ways: typing updates the product's quantity through IntConverter,
        // and the increase and reduce handlers update the field by setting that property.
        QtyTF.textProperty().bindBidirectional(product.quantityProperty(), IntConverter);
        lblAvaiQty.textProperty().bindBidirectional(product.availableQtyProperty(), IntConverter);
        // Fires only when the available-quantity text changes. With 3 available and 5 requested
        // the label turns red, and with 5 available it turns green.
        lblAvaiQty.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                int newv = Integer.valueOf(newValue);
                if (newv < product.getQuantity()) {
                    lblAvaiQty.setTextFill(Color.web("#FF0000"));
                } else {
                    lblAvaiQty.setTextFill(Color.web("#00A86B"));
                }
            }
        });
        // The matching check fires when the quantity changes. A quantity of 6 against 5 available
        // turns the label red, while 5 against 5 leaves it green, as the listener above also does.
        QtyTF.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // an emptied field counts as zero, as in IntConverter
                int newv = newValue.isEmpty() ? 0 : Integer.valueOf(newValue);
                if (newv > product.availableQtyProperty().get()) {
                    lblAvaiQty.setTextFill(Color.web("#FF0000"));
                } else {
                    lblAvaiQty.setTextFill(Color.web("#00A86B"));
                }
            }
        });
        QtyTF.setMax(1000000);
        // Each click handler consumes its event so the click does not bubble up to the row or its
        // container.
        imgSerial.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                event.consume();
                np.showDialog(product);
            }
        });

        this.lblItemCode.textProperty().bind(product.itemCodeProperty());

        imgRemove.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                event.consume();
                remove();
            }
        });

        // Adds one to this row's product and copies the new value onto the first item in the
        // request's list with the same code. If that item is the product itself the copy changes
        // nothing, and if no item matches the copy is skipped.
        btnIncrease.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                event.consume();
                product.quantityProperty().set((product.getQuantity() + 1));
                com.sylator.santa.RequestItem req = np.request.getItems().stream().filter(p -> p.getItemCode().equals(product.getItemCode())).findAny().orElse(null);
                if (req != null) {
                    req.setQuantity(Math.round(product.getQuantity()));
                }
            }
        });

        imgReduce.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                event.consume();
                // At 1 or less the row is removed instead of dropping to 0. From 2 one click gives
                // 1, and the next click removes the item.
                if (product.quantityProperty().get() <= 1) {
                    remove();
                } else {
                    product.quantityProperty().set(product.getQuantity() - 1);

                    com.sylator.santa.RequestItem req = np.request.getItems().stream().filter(p -> p.getItemCode().equals(product.getItemCode())).findAny().orElse(null);
                    if (req != null) {
                        req.setQuantity(Math.round(product.getQuantity()));
                    }
                }
            }
        });

        lblName.textProperty().bind(product.itemNameProperty());
    }

    /**
     * Removes every row with this item code from the box for the request type, then every request
     * item with that code, so all duplicates of the code go. The cast requires every child of that
     * box to be a RequestItemRepeatingCart, otherwise ClassCastException is thrown.
     */
    public void remove() {
        if (np.request.getRequestType().equals(RequestType.Inbound.name())) {
            np.vbRepeatingRequested.getChildren().removeIf(new Predicate<Node>() {
                @Override
                public boolean test(Node t) {
                    return ((RequestItemRepeatingCart) t).product.getItemCode().equals(product.getItemCode());
                }
            });
        } else {
            np.vbRepeatingRequested1.getChildren().removeIf(new Predicate<Node>() {
                @Override
                public boolean test(Node t) {
                    return ((RequestItemRepeatingCart) t).product.getItemCode().equals(product.getItemCode());
                }
            });
        }
        np.request.getItems().removeIf(new Predicate<com.sylator.santa.RequestItem>() {
            @Override
            public boolean test(com.sylator.santa.RequestItem t) {
                return t.getItemCode().equals(product.getItemCode());
            }
        });
    }

}
