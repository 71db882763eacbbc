/*
 * Edits one supplier in a form, either a fresh one or the pane's selected supplier, by binding
 * each text field bidirectionally to a property of the supplier field and copying combo choices
 * into it through selection listeners. Save adds the supplier to the pane's list unless it is the
 * selected one, then closes the dialog. New stores the current supplier the same way and swaps in
 * a fresh one via rebind, and Cancel only closes. The bindings write through as the user types, so
 * the supplier holds the edits before any button is pressed.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.Supplier;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;

public class SupplierDailog extends UIParent {

    @FXML
    private JFXTextField tbName;
    @FXML
    private JFXTextField tbAddress;
    @FXML
    private JFXTextField tbEmail;
    @FXML
    private JFXTextField tbPhone;
    @FXML
    private JFXTextField tbAccNo;
    @FXML
    private JFXTextField tbAccName;
    @FXML
    private JFXTextField tbCreditLimit;
    @FXML
    private JFXComboBox<NameValueObject> cmbBankName;
    @FXML
    private JFXComboBox<NameValueObject> cmbPayTerm;
    @FXML
    private JFXComboBox<NameValueObject> cmbCurrency;
    @FXML
    private JFXButton btnSave, btnNew, btnCancel;

    /**
     * The supplier the controls are bound to. rebind replaces it, and the combo listeners read
     * this field when they fire, so they always write to the current one.
     */
    Supplier supplier;
    SupplierPane parent;

    /**
     * Shows and parses the credit limit. toString passes non-null values to
     * General.formatDecimalToMoneyString and returns null for null. fromString strips commas
     * before parsing, so "1,250.50" becomes 1250.5, and an empty field becomes 0. Text that is
     * still not a number after the commas are removed makes Double.parseDouble throw
     * NumberFormatException.
     */
    protected StringConverter dConverter = new DoubleStringConverter() {
        @Override
        public String toString(Double object) {

            if (object != null) {
                return General.formatDecimalToMoneyString(object);
            } else {
                return null;
            }
        }

        @Override
        public Double fromString(String string) {
            Double d = 0d;
            if (!string.isEmpty()) {
                string = string.replace(",", "");
                d = Double.parseDouble(string);
            }
            return d;
        }
    };

    public SupplierDailog(final SupplierPane parent) {
        super("SupplierDailog.fxml", parent.santa);
        santa = parent.santa;
        title = "Supplier";
        this.parent = parent;

        ObservableList<NameValueObject> paymentTerms = NameValueObject.select(NameValueObjectType.PaymentTerm.name(), da);
        ObservableList<NameValueObject> banksNames = NameValueObject.select(NameValueObjectType.Banks.name(), da);
        ObservableList<NameValueObject> currencies = NameValueObject.select(NameValueObjectType.Currencies.name(), da);
        cmbBankName.setItems(banksNames);
        // A null selection, as after clearSelection in rebind, is ignored, so clearing a combo
        // leaves the supplier's previous value in place.
        cmbBankName.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if (newValue != null) supplier.setBankName(newValue.getData());
            }
        });
        cmbPayTerm.setItems(paymentTerms);
        cmbPayTerm.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if (newValue != null) supplier.setPaymentTerm(newValue.getData());
            }
        });
        cmbCurrency.setItems(currencies);
        cmbCurrency.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if (newValue != null) supplier.setCurrency(newValue.getData());
            }
        });

        if (parent.selectedSupplier == null) {
            supplier = new Supplier(da);
            // The serial number is one more than the pane's current list size, so a list of 12
            // suppliers gives 13.
            supplier.setSn(parent.supplierDataList.getOriginalList().size() + 1);

        } else {
            supplier = parent.selectedSupplier;
            // Stored bank, currency and payment term values are matched to combo items by data
            // string and selected. The listeners above then write the same value back, which
            // leaves the supplier unchanged.
            if (supplier.getBankName() != null && !supplier.getBankName().isEmpty()) {
                cmbBankName.getSelectionModel().select(banksNames.stream().filter(k -> k.getData().equals(supplier.getBankName())).findAny().get());
            }
            if (supplier.getCurrency() != null && !supplier.getCurrency().isEmpty()) {
                cmbCurrency.getSelectionModel().select(currencies.stream().filter(k -> k.getData().equals(supplier.getCurrency())).findAny().get());
            }
            if (supplier.getPaymentTerm() != null && !supplier.getPaymentTerm().isEmpty()) {
                cmbPayTerm.getSelectionModel().select(paymentTerms.stream().filter(k -> k.getData().equals(supplier.getPaymentTerm())).findAny().get());
            }

            // A supplier with its sync flag set has its email locked in this dialog. rebind turns
            // the field back on for the next fresh supplier.
            if (supplier.getSyncFlag()) {
                tbEmail.setDisable(true);

            }
        }

        // Typed or pasted text is upper-cased before it enters the field, so entering "acme" shows
        // and stores "ACME". The account name field below works the same way.
        tbName.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            change.setText(change.getText().toUpperCase());
            return change;
        }));

        tbAccName.setTextFormatter(new TextFormatter<String>((TextFormatter.Change change) -> {
            change.setText(change.getText().toUpperCase());
            return change;
        }));

        // bindBidirectional first copies the supplier's values into the fields, so an edited
        // supplier's data appears at once. The credit limit goes through dConverter in both
        // directions.
        tbCreditLimit.textProperty().bindBidirectional(supplier.creditLimitProperty(), dConverter);
        tbName.textProperty().bindBidirectional(supplier.nameProperty());
        tbAddress.textProperty().bindBidirectional(supplier.addressProperty());
        tbEmail.textProperty().bindBidirectional(supplier.emailProperty());
        tbPhone.textProperty().bindBidirectional(supplier.phoneNumberProperty());
        tbAccNo.textProperty().bindBidirectional(supplier.accountNumberProperty());
        tbAccName.textProperty().bindBidirectional(supplier.accountNameProperty());
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Only the dialog closes; edits already written into the bound supplier stay in
                // it.
                parent.dialog.close();
            }
        });

        btnSave.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // While editing, supplier is the same object as selectedSupplier, so the identity
                // test only differs once New has swapped in a fresh Supplier. An edited supplier
                // is therefore not added a second time.
                if (parent.selectedSupplier == null
                        || parent.selectedSupplier != supplier)
                    parent.supplierDataList.getOriginalList().add(supplier);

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
     * Called by New. Unbinding comes first, so the old supplier keeps its values when the fields
     * are refilled, and the cleared combos change nothing on it. The current supplier is added to
     * the list unless it is the pane's selected one, and the fresh supplier is numbered from the
     * new size. With 12 suppliers, adding the old one makes 13, so the new sn is 14.
     */
    public void rebind() {
        tbName.textProperty().unbindBidirectional(supplier.nameProperty());
        tbAddress.textProperty().unbindBidirectional(supplier.addressProperty());
        tbEmail.textProperty().unbindBidirectional(supplier.emailProperty());
        tbPhone.textProperty().unbindBidirectional(supplier.phoneNumberProperty());
        tbAccNo.textProperty().unbindBidirectional(supplier.accountNumberProperty());
        tbAccName.textProperty().unbindBidirectional(supplier.accountNameProperty());
        tbCreditLimit.textProperty().unbindBidirectional(supplier.creditLimitProperty());

        cmbBankName.getSelectionModel().clearSelection();
        cmbCurrency.getSelectionModel().clearSelection();
        cmbPayTerm.getSelectionModel().clearSelection();

        if (parent.selectedSupplier == null
                || parent.selectedSupplier != supplier) {
            parent.supplierDataList.getOriginalList().add(supplier);
        }
        supplier = new Supplier(da);
        supplier.setSn(parent.supplierDataList.getOriginalList().size() + 1);

        tbEmail.setDisable(false);
        tbCreditLimit.textProperty().bindBidirectional(supplier.creditLimitProperty(), dConverter);
        tbName.textProperty().bindBidirectional(supplier.nameProperty());
        tbAddress.textProperty().bindBidirectional(supplier.addressProperty());
        tbEmail.textProperty().bindBidirectional(supplier.emailProperty());
        tbPhone.textProperty().bindBidirectional(supplier.phoneNumberProperty());
        tbAccNo.textProperty().bindBidirectional(supplier.accountNumberProperty());
        tbAccName.textProperty().bindBidirectional(supplier.accountNameProperty());

    }

}
