/*
 * Edits one StockItem in a form: a new blank item when the parent pane has no selected stock,
 * otherwise the selected item itself. Text fields and the active checkbox are bound both ways to
 * the item's properties, and the two combo boxes copy their selections into it through listeners.
 * Save adds a new item to the parent's stock list, then refreshes the parent and closes. New adds
 * the current item and starts another blank one through rebind. Cancel only refreshes and closes,
 * so edits already written through the bindings stay on a selected item.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.StockItem;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;

import org.controlsfx.control.textfield.TextFields;

public class NewProductDialog extends UIParent {
    @FXML
    private JFXTextField tbName;
    @FXML
    private JFXTextField tbItemCode;
    @FXML
    private JFXTextField tbPartNumber;
    @FXML
    private JFXComboBox cmbGroup;
    @FXML
    private JFXCheckBox chkActive;
    @FXML
    private JFXTextField tbItemUnit;
    @FXML
    private JFXComboBox<String> cmbManufacturer;
    @FXML
    private JFXButton btnSave;
    @FXML
    private JFXButton btnNew;
    @FXML
    private JFXButton btnCancel;
    StockItem product;

    NewProductPane parent;
    /**
     * Plain manufacturer names taken from the loaded records; they are both the editable combo's
     * items and the autocompletion source for its text editor.
     */
    ObservableList<String>  manufactures = FXCollections.observableArrayList();

    public NewProductDialog(NewProductPane parent) {
        super("NewProductDialog.fxml", parent.santa);

        this.santa = parent.santa;
        this.title = "Product";

        this.parent = parent;
        ObservableList<NameValueObject> itemGroups = NameValueObject.select(NameValueObjectType.ItemGroups.name(), da);
        ObservableList<NameValueObject>manufactureList = NameValueObject.select(NameValueObjectType.Manufacturers.name(), da);

        manufactureList.forEach(c -> manufactures.add(c.getData()));
        cmbManufacturer.setItems(manufactures);
        cmbManufacturer.setEditable(true);
        TextFields.bindAutoCompletion(cmbManufacturer.getEditor(), cmbManufacturer.getItems() );
        if(parent.selectedStock == null){
            product = new StockItem(da);
            // The serial number is one past the current list size, so with 12 items in the list
            // the new item gets 13.
            product.setSn(parent.stockList.getOriginalList().size()+1);
            product.setSyncFlag(false);
        }
        else{
            product = parent.selectedStock;
            if(product.getType() != null && !product.getType().isEmpty() ){
                // A type that matches none of the loaded item groups leaves the box empty. The
                // group listener is added later, so this selection does not write back to the
                // product.
                itemGroups.stream().filter(k -> k.getData().equals(product.getType())).findAny().ifPresent(g -> cmbGroup.getSelectionModel().select(g));
            }
            if(product.getManufacture() != null && !product.getManufacture().isEmpty() &&
                    manufactureList.stream().filter(k -> k.getData().equals(product.getManufacture())).count() > 0L){
                // The combo holds plain strings, so the matching record's data string is what gets
                // selected.
                cmbManufacturer.getSelectionModel().select(manufactureList.stream().filter(k -> k.getData().equals(product.getManufacture())).findAny().get().getData());


            }
        }

        // Binding both ways first sets the checkbox to the product's current value; after that,
        // ticking it writes straight into the product.
        this.chkActive.selectedProperty().bindBidirectional(product.isActiveProperty());

        cmbGroup.setItems(itemGroups);


        // Only a name found in the loaded manufacturer list reaches the product; any other value,
        // or a null from clearing, leaves the product's manufacturer unchanged.
        cmbManufacturer.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if(newValue != null ){
                    if(manufactureList.stream().filter(k -> k.getData().equals(newValue)).count() > 0L){
                        product.setManufacture(newValue);
                    }
                }
            }
        });

        // A null selection, such as the one rebind causes by clearing the box, leaves the
        // product's type unchanged.
        cmbGroup.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if(newValue != null ){
                    product.setType(newValue.getData());
                }
            }
        });


        // The fields first take the product's values, so an edited item opens filled in, and
        // typing then writes into the product at once.
        tbName.textProperty().bindBidirectional(product.nameProperty());
        tbItemUnit.textProperty().bindBidirectional(product.itemUnitProperty());
        tbItemCode.textProperty().bindBidirectional(product.itemCodeProperty());

        // Nothing is unbound or reverted here, so text already changed on a selected item is kept.
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parent.refreshTb();
                parent.dialog.close();
            }
        });

        btnSave.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // an edited stock item is already in the list; only new items are added
                if(parent.selectedStock == null || !parent.selectedStock.tempCodeProperty().get().equals(product.tempCodeProperty().get() )) {
                    parent.stockList.getOriginalList().add(product);
                }

                parent.refreshTb();
                parent.dialog.close();
            }
        });

        btnNew.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                rebind();
            }
        });
    }

    /**
     * Unbinding comes first so that clearing the form afterwards cannot overwrite the finished
     * item. The combo listeners read the product field, so once it is replaced they write to the
     * new item.
     */
    public void rebind(){
        tbName.textProperty().unbindBidirectional(product.nameProperty());
        tbItemUnit.textProperty().unbindBidirectional(product.itemUnitProperty());
        tbItemCode.textProperty().unbindBidirectional(product.itemCodeProperty());
        cmbGroup.getSelectionModel().clearSelection();;
        cmbManufacturer.getSelectionModel().clearSelection();;
        this.chkActive.selectedProperty().unbindBidirectional(product.isActiveProperty());
        // The item being edited is matched by identity here, so it is not added twice.
        if( parent.selectedStock == null || parent.selectedStock != product ) {
            parent.stockList.getOriginalList().add(product);
        }
        product = new StockItem(parent.da);
        // The count already includes the item just added: with 5 entries, adding the finished item
        // makes 6 and the new one gets 7.
        product.setSn(parent.stockList.getOriginalList().size()+1);
        product.setSyncFlag(false);
        tbName.textProperty().bindBidirectional(product.nameProperty());
        tbItemCode.textProperty().bindBidirectional(product.itemCodeProperty());
        this.chkActive.selectedProperty().bindBidirectional(product.isActiveProperty());
        tbItemUnit.textProperty().bindBidirectional(product.itemUnitProperty());
    }

}
