/*
 * Shows the purchase-order history of the parent pane's current order as a list labelled by SAP
 * code, with a table of the selected order's line items showing serial number, name, item code,
 * quantity and price. Choosing an order calls its resetNumbering and feeds its items to the table,
 * and Cancel closes the parent's dialog. The layout comes from POHistoryView.fxml, loaded by the
 * superclass constructor before the annotated fields are used.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXListView;
import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.PurchaseOrder;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;

public class POHistoryView extends UIParent {

    @FXML private JFXButton btnCancel;
    @FXML private TableView<PurchaseLineItem> table;
    @FXML JFXListView<PurchaseOrder> list;
    @FXML private TableColumn colDescription;
    @FXML private TableColumn colItemCode;
    @FXML private TableColumn colPrice;
    @FXML private TableColumn colSn;
    @FXML private TableColumn colQty;
    IPurchasePane parent;

    public POHistoryView(IPurchasePane parent) {
        super("POHistoryView.fxml", parent.santa);
        santa = parent.santa;
        title = "Product";
        this.parent = parent;
        // Values are looked up on PurchaseLineItem by property name, so a misspelt name leaves the
        // column empty rather than failing.
        colSn.setCellValueFactory(new PropertyValueFactory("sn"));
        colDescription.setCellValueFactory(new PropertyValueFactory("itemName"));
        colItemCode.setCellValueFactory(new PropertyValueFactory("itemCode"));
        colQty.setCellValueFactory(new PropertyValueFactory("quantity"));
        colPrice.setCellValueFactory(new PropertyValueFactory("price"));
        list.setItems(parent.purchaseOrder.getPOHistory());
        list.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Nothing happens when the selection becomes null, so the table keeps the last order's
            // items.
            if (newValue != null) {
                newValue.resetNumbering();
                table.setItems(newValue.getItems());
            }

        });

        list.setCellFactory(
                new Callback<ListView<PurchaseOrder>, ListCell<PurchaseOrder>>() {
            @Override
            public ListCell<PurchaseOrder> call(ListView p) {

                final Tooltip tooltip = new Tooltip();
                // Cells are reused while the list scrolls, so empty ones are cleared to keep a
                // recycled cell from showing an old order's code.
                ListCell<PurchaseOrder> cell = new ListCell<PurchaseOrder>() {
                    @Override
                    public void updateItem(PurchaseOrder po, boolean empty) {
                        super.updateItem(po, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(null);
                            Label code = new Label();
                            code.setText(po.getSapCode());
                            setTooltip(tooltip);
                            setGraphic(code);
                        }

                    }

                };
                return cell;
            }
        });

        btnCancel.setOnAction((ActionEvent e) -> {
            parent.dialog.close();
        });

    }

}
