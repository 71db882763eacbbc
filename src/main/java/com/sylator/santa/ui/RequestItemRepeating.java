/*
 * Declares the controls and references for one sale-item row, with a constructor that takes the
 * item, its position and a NewRequestPane.
 */
package com.sylator.santa.ui;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class RequestItemRepeating extends UIControlBase {

    @FXML
    ImageView btnAdd;
    @FXML
    private Label lblName;

    @FXML
    private Label lblItemCode;

    @FXML
    private Label lblSku;

    @FXML
    HBox hbRemove;

    NewRequestPane np;

    com.sylator.santa.SaleItem saleItem;

    public RequestItemRepeating(com.sylator.santa.SaleItem saleItem, int pos, NewRequestPane np) {

    }

}
