/*
 * Shows a purchase order's line items read-only: columns are bound by property name to
 * PurchaseLineItem, rows come straight from the parent's purchaseOrder, and the total label is set
 * once from dockTotalProperty. Cancel closes parent.dialog.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXListView;
import com.sylator.santa.PurchaseDeliveryNote;
import com.sylator.santa.PurchaseLineItem;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

public class PurchaseItemView extends UIParent {

    @FXML
    private JFXButton btnCancel;
    @FXML
    private TableView<PurchaseLineItem> table;
    @FXML
    JFXListView<PurchaseDeliveryNote> list;
    @FXML
    private TableColumn colDescription;
    @FXML
    private TableColumn colItemCode;
    @FXML
    private TableColumn colPrice;
    @FXML
    private TableColumn colSn;
    @FXML
    private TableColumn colQty;
    @FXML
    private TableColumn colTotal;

    IPurchasePane parent;
    @FXML
    private Label lblTotal;

    public PurchaseItemView(IPurchasePane parent) {
        super("PurchaseItemView.fxml", parent.santa);

        santa = parent.santa;
        title = "Product";
        this.parent = parent;

        // Each name must match an xProperty() or getX() on PurchaseLineItem, as in "lineTotal";
        // with no match PropertyValueFactory leaves the cells empty.
        colSn.setCellValueFactory(new PropertyValueFactory("sn"));
        colDescription.setCellValueFactory(new PropertyValueFactory("itemName"));
        colItemCode.setCellValueFactory(new PropertyValueFactory("itemCode"));
        colQty.setCellValueFactory(new PropertyValueFactory("quantity"));
        colPrice.setCellValueFactory(new PropertyValueFactory("price"));
        colTotal.setCellValueFactory(new PropertyValueFactory("lineTotal"));

        btnCancel.setOnAction((event) -> {
            parent.dialog.close();
        });
        // The table uses the order's own item list, so changes to that list show in the table.
        table.setItems(parent.purchaseOrder.getItems());
        // A one-time snapshot with no money formatting, so a total of 1500 shows as "1500.0".
        lblTotal.setText(Double.toString(parent.purchaseOrder.dockTotalProperty().get()));
    }
}
