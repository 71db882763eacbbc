/*
 * Shows one unit of the item being serialised, with its running number and internal number, and a
 * text field bound both ways to the item's IMEI property, so typed serials feed the barcode
 * printing in SerialGeneratorPane. Pressing Enter moves focus down the rows of the parent's vbox.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.StockItemDataPrint;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class SerialRepeatingItem extends UIParent {

    @FXML
    private Label lblSn;
    @FXML
    private Label lblInternerSerail;
    @FXML
    public JFXTextField tbSerial;
    /**
     * Shared with the parent, whose print buttons read it straight from each row.
     */
    public StockItemDataPrint item;

    public SerialRepeatingItem(StockItemDataPrint item, SerialGeneratorPane parent) {
        super("SerialRepeatingItem.fxml", parent.santa);
        this.item = item;
        // The stripe depends on the vbox size before this row is added, so the first row (size 0)
        // is shaded, the second is not, and so on alternately.
        if (parent.vbox.getChildren().size() % 2 == 0) {
            this.setStyle("-fx-background-color:#f4f4f4");
        }
        lblSn.setText(Integer.toString(item.getSn()));
        lblInternerSerail.setText(item.getInternalNo());
        tbSerial.textProperty().bindBidirectional(item.imeiProperty());
        // ENTER moves focus to the next row's serial field
        tbSerial.setOnKeyPressed(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent ke) {
                if (ke.getCode().equals(KeyCode.ENTER)) {
                    if (parent.vbox.getChildren().indexOf(SerialRepeatingItem.this) + 1 < parent.vbox.getChildren().size()) {
                        ((SerialRepeatingItem) parent.vbox.getChildren().get(parent.vbox.getChildren().indexOf(SerialRepeatingItem.this) + 1)).tbSerial.requestFocus();
                    } else {
                        // On the last row focus moves to the container, so Enter never wraps back
                        // to the first row.
                        parent.vbox.requestFocus();
                    }
                }
            }
        });
    }

}
