/*
 * Shows a read-only list of name/value pairs for one item inside a dialog the caller supplies.
 * Each row shows the key beside the value in bold, and the close button closes that dialog. The
 * caller builds the data list and the dialog; this view only displays them and wires the button.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.sylator.santa.NameValueObject;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.util.Callback;

public class SerialView extends UIParent {
    
    @FXML
    private ListView<NameValueObject> list;
        
    @FXML
    private Label lblItemName;
    
    @FXML
    private JFXButton btnClose;

    public SerialView(Santa parent,JFXDialog dialog,String itemName,ObservableList<NameValueObject> data) {
        super("SerialView.fxml", parent);        
        
        this.santa=parent;
        this.title="Request Items";
        // The given list is displayed as is, so later changes the caller makes to it show up in
        // the view.
        list.setItems(data);
        lblItemName.setText(itemName);
        
        btnClose.setOnAction((event)->{
            dialog.close();
        });
        
        // Each cell created by this factory gets its own Tooltip, which is attached whenever the
        // cell shows a row.
        list.setCellFactory(new Callback<ListView<NameValueObject>, ListCell<NameValueObject>>(){
            @Override
            public ListCell<NameValueObject> call(ListView<NameValueObject> param) {
                final Tooltip tooltip = new Tooltip();

                ListCell<NameValueObject> cell = new ListCell<NameValueObject>() {
                    @Override
                    public void updateItem(NameValueObject requstSerial, boolean empty) {
                        super.updateItem(requstSerial, empty);
                        // Empty rows clear both text and graphic, so recycled cells past the end
                        // of the list show nothing.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(null);
                            // The grid is rebuilt on every update, so no labels from a previously
                            // shown row survive when a cell is reused.
                            GridPane grid = new GridPane();
                            grid.setHgap(10);
                            grid.setVgap(4);
                            grid.setPadding(new Insets(0, 10, 0, 10));

                            Label lblSn=new Label();
                            lblSn.setText(requstSerial.getKey());
                            grid.add(lblSn, 0, 0);
                            
                            Label lblSerial=new Label();
                            lblSerial.setText(requstSerial.getData());
                            lblSerial.setStyle("-fx-font-weight: bold;");
                            grid.add(lblSerial, 1, 0);
                            
                            setTooltip(tooltip);
                            setGraphic(grid);
                        }
                    }
                };
                return cell;
            }
        }
        ); 
    }     
}
