/*
 * Builds the dialog that adds or edits one line item of the parent pane's purchase order. The
 * constructor edits either parent.selectedStock or a fresh PurchaseLineItem prefilled from the
 * order, and binds the text fields bidirectionally to that item's properties, so typing updates it
 * directly. Done appends a new item to the order and recalculates the total. New does the same
 * through rebind() and then swaps in a blank item without closing the dialog. Item-code
 * autocompletion draws on santa.Products through searchResult() and fills the fields through
 * populateResult().
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.PurchaseType;
import com.sylator.santa.StockItemData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;

public class PurchaseOrderDialog extends UIParent {

    @FXML private VBox vbox;
    @FXML private GridPane grid;
    @FXML private JFXTextField tbDescription;
    @FXML private JFXTextField tbItemCode;
    @FXML private JFXTextField tbPrice;
    @FXML private JFXTextField tbQty;
    @FXML private JFXComboBox cmbCostCenter;
    @FXML private JFXComboBox cmbTaxCode;
    @FXML private JFXButton btnDone;
    @FXML private JFXButton btnNew;
    @FXML private JFXButton btnCancel;
    @FXML private JFXButton btnSearch;

    /**
     * The line item the fields are bound to now. rebind() replaces it, and the listeners read this
     * field on each call, so they always act on the current item.
     */
    PurchaseLineItem product;
    IPurchasePane parent;
    /**
     * Price converter: it formats values through General.formatDecimalToMoneyString and parses by
     * stripping commas, so "1,234.50" becomes 1234.5. An empty field becomes 0.0, and non-numeric
     * text makes parseDouble throw NumberFormatException.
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
            Double d = 0.0;
            if (!string.isEmpty()) {
                string = string.replace(",", "");
                d = Double.parseDouble(string);
            }
            return d;
        }
    };

    /**
     * Quantity converter with the same rules: "1,200" becomes 1200, an empty field becomes 0, and
     * a null value shows no text.
     */
    protected StringConverter intConverter = new IntegerStringConverter() {
        @Override
        public String toString(Integer object) {
            if (object != null) {
                return Integer.toString(object);
            } else {
                return null;
            }
        }

        @Override
        public Integer fromString(String string) {
            Integer d = 0;
            if (!string.isEmpty()) {
                string = string.replace(",", "");
                d = Integer.parseInt(string);
            }
            return d;
        }
    };

    /**
     * These lookups are loaded once per dialog; both preselection and rebind() search them by key.
     */
    ObservableList<NameValueObject> costcenters;
    ObservableList<NameValueObject> taxCodes;

    public PurchaseOrderDialog(IPurchasePane parent) {
        super("PurchaseOrderDialog.fxml", parent.santa);
        this.santa = parent.santa;
        this.title = "Product";
        this.parent = parent;
        costcenters = NameValueObject.select(NameValueObjectType.CostCentre.name(), da);
        taxCodes = NameValueObject.select(NameValueObjectType.TaxCodes.name(), da);
        // Service orders drop the whole grid from the layout and keep the description editable.
        // Other types disable the description, which populateResult() then fills from the chosen
        // stock item.
        if (parent.purchaseOrder.getPurchaseType().equals(PurchaseType.Service.name())) {
            vbox.getChildren().remove(grid);
        } else {
            tbDescription.setDisable(true);
        }
        cmbCostCenter.setItems(costcenters);
        confiGInterface();
        // With no selected item, a new one starts with tax code "EX", the order's cost center when
        // it has one, and a serial one past the current count, so 3 existing items give sn 4.
        // Otherwise the selected item is edited in place.
        if (parent.selectedStock == null) {
            product = new PurchaseLineItem(da);
            product.setTaxCode("EX");

            if (!parent.purchaseOrder.getCostCenter().isEmpty()) {
                product.setCostCenter(parent.purchaseOrder.getCostCenter());
            }
            product.setSn(parent.purchaseOrder.getItems().size() + 1);

            product.setParentCode(parent.purchaseOrder.getCode());
            product.setParentPurchase(parent.purchaseOrder);
        } else {
            product = parent.selectedStock;
        }

        // Looks up the typed code through the parent pane and passes this dialog so the result can
        // be applied here; an empty code does nothing.
        btnSearch.setOnAction(event -> {
            if (!tbItemCode.getText().isEmpty()) {
                parent.loadProduct(tbItemCode.getText(), this);
            }
        });

        // Preselection needs the item's cost center and tax code to be non-null and present in the
        // loaded lists, since get() on an empty Optional throws NoSuchElementException. It runs
        // before the listeners are added, so it writes nothing back.
        if (!product.getCostCenter().isEmpty()) {
            cmbCostCenter.getSelectionModel().select(costcenters.stream().filter(k -> k.getKey().equals(product.getCostCenter())).findAny().get());
        }

        cmbTaxCode.getSelectionModel().select(taxCodes.stream().filter(k -> k.getKey().equals(product.getTaxCode())).findAny().get());

        cmbCostCenter.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                // A null value comes from clearSelection() in rebind() and is ignored, so clearing
                // never wipes the item's cost center.
                if (newValue != null) {
                    product.setCostCenter(newValue.getKey());
                }
            }
        });
        cmbTaxCode.setItems(taxCodes);
        cmbTaxCode.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if (newValue != null) {
                    product.setTaxCode(newValue.getKey());
                }
            }
        });

        //Decribe is bound by default
        tbDescription.textProperty().bindBidirectional(product.itemNameProperty());
        tbDescription.textProperty().addListener((observable, oldValue, newValue) -> {
        });
        // Item code and quantity are bound only for Item orders. When getSapCode() is non-empty,
        // quantity and price bind to editQty and editPrice, so typing leaves quantity and price
        // themselves unchanged.
        if (parent.purchaseOrder.getPurchaseType().equals(PurchaseType.Item.name())) {
            tbItemCode.textProperty().bindBidirectional(product.itemCodeProperty());
            if (parent.purchaseOrder.getSapCode().isEmpty())
                tbQty.textProperty().bindBidirectional(product.quantityProperty(), intConverter);
            else
                tbQty.textProperty().bindBidirectional(product.editQtyProperty(), intConverter);
        }
        
        if (parent.purchaseOrder.getSapCode().isEmpty())
            tbPrice.textProperty().bindBidirectional(product.priceProperty(), dConverter);
        else 
            tbPrice.textProperty().bindBidirectional(product.editPriceProperty(), dConverter);

        // When the parent is a PurchaseDeliveryNotePane, closing returns to that pane's edit
        // dialog through showDialogEdit().
        btnCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (parent instanceof PurchaseDeliveryNotePane) {
                    parent.dialog.close();
                    ((PurchaseDeliveryNotePane) parent).showDialogEdit();
                } else {
                    parent.dialog.close();
                }
            }
        });

        btnDone.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The item is added only when no item was selected or its code differs from the
                // selected item's. A selected item edited here is changed through the bindings and
                // is not appended again.
                if (parent.selectedStock == null || !((parent.selectedStock.getCode()).equals(product.getCode()))) {
                    parent.purchaseOrder.getItems().add(product);
                    parent.purchaseOrder.recalculateTotal();
                }

                if (parent instanceof PurchaseDeliveryNotePane) {
                    parent.dialog.close();
                    ((PurchaseDeliveryNotePane) parent).showDialogEdit();
                } else {
                    parent.dialog.close();
                }
            }
        });

        btnNew.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                rebind();
            }
        });

        // More than 25 matches are cut to the first 25. 25 or
        // fewer are returned whole.
        AutoCompletionBinding<StockItemData> autoCompletionBinding = TextFields.bindAutoCompletion(
                tbItemCode, (AutoCompletionBinding.ISuggestionRequest request) -> {
                    List<StockItemData> result = searchResult(request.getUserText());
                    return result.size() > 25 ? result.subList(0, 25) : result;
                });

        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<StockItemData>>() {

            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<StockItemData> event) {
                populateResult(event.getCompletion());

            }
        });
        autoCompletionBinding.setPrefWidth(550);
    }
    
    /**
     * Matches the text case-insensitively as a substring of the item code or the description, so
     * "bolt" finds code "BOLT-10" and the description "Hex bolt". When nothing matches, the full
     * product list is returned and the caller trims it to 25. Null or empty text returns an empty
     * list.
     */
    public List<StockItemData> searchResult(String searchString) {
        if (searchString != null && !searchString.equals("")) {
            List<StockItemData> result = santa.Products.stream().filter(e -> 
                    e.getItemCode().toLowerCase().contains(searchString.toLowerCase()) ||
                    e.getDescription().toLowerCase().contains(searchString.toLowerCase()))
                    .collect(Collectors.toList());
            LinkedList<StockItemData> searchResult = new LinkedList<>();
            searchResult.addAll(result.isEmpty() ? santa.Products : result);
            return searchResult.subList(0, searchResult.size());
        } else {
            return new ArrayList<>();
        }
    }
    
    /**
     * Setting the text writes through the bidirectional bindings. The bound item gets the
     * description in every order type, and the code only in Item orders.
     */
    public void populateResult(StockItemData data) {
        tbItemCode.setText(data.getItemCode());
        tbDescription.setText(data.getDescription());
    }
    
    /**
     * Commits the current item and starts a blank one while the dialog stays open. The fields are
     * unbound from the old item first; otherwise further typing would keep changing the item just
     * added to the order. The new item gets the constructor's defaults, with sn one past the new
     * count, and is rebound under the same getSapCode() rule.
     */
    public void rebind() {
        tbDescription.textProperty().unbindBidirectional(product.itemNameProperty());
        tbQty.textProperty().unbindBidirectional(product.quantityProperty());
        if (parent.purchaseOrder.getPurchaseType().equals(PurchaseType.Item.name())) {
            tbItemCode.textProperty().unbindBidirectional(product.itemCodeProperty());
            if (parent.purchaseOrder.getSapCode().isEmpty())
                tbQty.textProperty().unbindBidirectional(product.quantityProperty());
            else
                tbQty.textProperty().unbindBidirectional(product.editQtyProperty());
        }

        if (parent.purchaseOrder.getSapCode().isEmpty())
            tbPrice.textProperty().unbindBidirectional(product.priceProperty());
        else
            tbPrice.textProperty().unbindBidirectional(product.editPriceProperty());
        // Clearing fires the listeners with null, which they ignore, so the committed item keeps
        // its cost center and tax code.
        cmbCostCenter.getSelectionModel().clearSelection();
        cmbTaxCode.getSelectionModel().clearSelection();
        cmbCostCenter.getSelectionModel().clearSelection();
        // This uses the same add rule as Done.
        if ((parent.selectedStock == null) || !((parent.selectedStock.getCode()).equals(product.getCode()))) {
            parent.purchaseOrder.getItems().add(product);
            parent.purchaseOrder.recalculateTotal();
        }

        product = new PurchaseLineItem(santa.da);
        product.setTaxCode("EX");
        product.setSn(parent.purchaseOrder.getItems().size() + 1);
        product.setParentCode(parent.purchaseOrder.getCode());
        product.setParentPurchase(parent.purchaseOrder);

        if (!parent.purchaseOrder.getCostCenter().isEmpty()) {
            product.setCostCenter(parent.purchaseOrder.getCostCenter());
            cmbCostCenter.getSelectionModel().select(costcenters.stream().filter(k -> k.getKey().equals(product.getCostCenter())).findAny().get());
        }

        // Each new item's tax selection is reset to "EX". The cost center is preselected only when
        // the order defines one; otherwise the cleared selection stays empty.
        cmbTaxCode.getSelectionModel().select(taxCodes.stream().filter(k -> k.getKey().equals(product.getTaxCode())).findAny().get());
        tbDescription.textProperty().bindBidirectional(product.itemNameProperty());
        if (parent.purchaseOrder.getPurchaseType().equals(PurchaseType.Item.name())) {
            tbItemCode.textProperty().bindBidirectional(product.itemCodeProperty());
            if (parent.purchaseOrder.getSapCode().isEmpty())
                tbQty.textProperty().bindBidirectional(product.quantityProperty(), intConverter);
            else
                tbQty.textProperty().bindBidirectional(product.editQtyProperty(), intConverter);
        }
        
        if (parent.purchaseOrder.getSapCode().isEmpty())
            tbPrice.textProperty().bindBidirectional(product.priceProperty(), dConverter);
        else
            tbPrice.textProperty().bindBidirectional(product.editPriceProperty(), dConverter);
    }

    void confiGInterface() {
        switch (parent.purchaseTypeEnum) {
            default:
                //Do nothing
        }
    }
}
