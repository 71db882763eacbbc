/*
 * Builds an edit dialog for the header fields of the parent pane's purchase order: supplier,
 * payment term, currency and due date. The constructor loads the three lookup lists and preselects
 * the order's current values. It then registers selection listeners that write each new choice
 * straight into parent.purchaseOrder. Because edits reach the order as soon as they are made, both
 * buttons only close parent.dialog.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;

import java.time.ZoneId;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;

import org.controlsfx.control.textfield.TextFields;

public class PurchaseOrderApprovalEditDialog extends UIParent {

    @FXML private JFXComboBox<NameValueObject> cmbPayType;
    @FXML private JFXComboBox<NameValueObject> cmbCurrency;
    @FXML private JFXComboBox<String> cmbSupplier;
    @FXML private JFXDatePicker dueDate;
    @FXML private JFXButton btnDone;
    @FXML private JFXButton btnCancel;
    IPurchasePane parent;

    /**
     * Supplier display names for cmbSupplier. The combo holds plain strings, so the supplier
     * listener recovers the key by searching the loaded suppliers for a matching name.
     */
    ObservableList<String> suppliersList = FXCollections.observableArrayList();

    public PurchaseOrderApprovalEditDialog(IPurchasePane parent) {
        super("PurchaseOrderApprovalEditDialog.fxml",parent.santa);
        this.santa=parent.santa;
        title="Purcahse Order Edit";
        //Configure Read Only
        if(parent.readOnly){
            // In read-only mode Done is hidden, leaving Cancel as the only way to close.
            cmbSupplier.setEditable(false);
            cmbPayType.setEditable(false);
            cmbCurrency.setEditable(false);
            dueDate.setEditable(false);
            btnDone.setVisible(false);
        }
        this.parent = parent;
        ObservableList<NameValueObject> paymentTerms = NameValueObject.select(NameValueObjectType.PaymentTerm.name(), da);
        ObservableList<NameValueObject> suppliers = NameValueObject.select(NameValueObjectType.Supplier.name(), da);
        ObservableList<NameValueObject> currencies = NameValueObject.select(NameValueObjectType.Currencies.name(), da);
        suppliers.forEach(c -> suppliersList.add(c.getData()));
        cmbSupplier.setItems(suppliersList);
        cmbSupplier.setEditable(true);
        // Typing in the supplier editor suggests names from the same list the combo shows.
        TextFields.bindAutoCompletion(cmbSupplier.getEditor(), cmbSupplier.getItems());
        cmbPayType.setItems(paymentTerms);
        cmbCurrency.setItems(currencies);
        
        // Each preselect runs only when the order holds a non-empty key, and it needs that key to
        // exist in the loaded list, since get() on an empty Optional throws
        // NoSuchElementException. For the supplier, the matching entry's data text is selected
        // because the combo holds names, not objects.
        if (parent.purchaseOrder.getSupplierCode() != null && !parent.purchaseOrder.getSupplierCode().isEmpty()) {
            cmbSupplier.getSelectionModel().select(suppliers.stream().filter(k-> k.getKey().equals(parent.purchaseOrder.getSupplierCode())).findAny().get().getData());
        }
        
        if (parent.purchaseOrder.getPaymentTerm()!= null && !parent.purchaseOrder.getPaymentTerm().isEmpty()) {
            cmbPayType.getSelectionModel().select(paymentTerms.stream().filter(k-> k.getKey().equals(parent.purchaseOrder.getPaymentTerm())).findAny().get());
        }
        
        if (parent.purchaseOrder.getCurrency()!= null && !parent.purchaseOrder.getCurrency().isEmpty()) {
            cmbCurrency.getSelectionModel().select(currencies.stream().filter(k-> k.getKey().equals(parent.purchaseOrder.getCurrency())).findAny().get());
        }
        // LocalDate convert java.util.Date and Timezone
        dueDate.setValue(parent.purchaseOrder.getDueDate().toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate());
        
        // The listeners are added after the preselects, so showing the current values writes
        // nothing back into the order.
        cmbSupplier.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // A null value or a typed name that matches no supplier is ignored. A known name
                // sets both the supplier code and the name; if two entries share a name, findAny
                // may return either key.
                if ((newValue != null) && (suppliers.stream().filter(x -> x.getData().equals(newValue)).count() > 0)) {
                    parent.purchaseOrder.setSupplierCode(suppliers.stream().filter(x -> x.getData().equals(newValue)).findAny().get().getKey());
                    parent.purchaseOrder.setSupplierName(newValue);
                }
            }
        });

        cmbPayType.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                // A null value comes from a cleared selection and is ignored, so the order keeps
                // its last key.
                if (newValue != null) {
                    parent.purchaseOrder.setPaymentTerm(newValue.getKey());
                }
            }
        });

        cmbCurrency.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if (newValue != null) {
                    parent.purchaseOrder.setCurrency(newValue.getKey());
                }
            }
        });

        // Cancel only closes the dialog, and choices already made stay in the order because the
        // listeners applied them immediately.
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parent.dialog.close();
            }
        });
        
        // Done closes the same way; nothing is left to save here.
        btnDone.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parent.dialog.close();
            }
        });
    }

}
