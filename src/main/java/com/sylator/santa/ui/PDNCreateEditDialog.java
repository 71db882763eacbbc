/*
 * Dialog for creating or editing a purchase delivery note from the parent pane's purchase order:
 * the table shows the order's line items, and the serial box and list record scanned serial
 * numbers for the selected line. The constructor does all setup, switching columns and buttons
 * between edit and create mode, then wires the handlers; every action reads and writes the shared
 * parent.purchaseOrder and hands saving, posting or reopening to the parent, cast to
 * PurchaseDeliveryNotePane. Scanning a serial already on another line of the order goes through
 * the IConfirmDialogParent callbacks, whose yes path repeats the plain add path.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXTextArea;
import com.sylator.santa.PurchaseItemSerial;
import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.PurchaseType;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.list.ApprovalDataList;
import com.sylator.santa.list.StockItemList;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;

import org.controlsfx.glyphfont.FontAwesome;

public class PDNCreateEditDialog extends UIParent implements IConfirmDialogParent {

    @FXML
    private HBox hbTotal;
    @FXML
    private Label lblTotal;

    @FXML
    private Label lblCurrency;

    @FXML
    private JFXTextArea txAreaComment;

    @FXML
    private TextField tbSerial;
    @FXML
    private JFXListView<PurchaseItemSerial> listSerial;

    @FXML
    private HBox hbox;

    @FXML
    private JFXButton btnPost;

    @FXML
    private JFXButton btnCancel;

    @FXML
    private JFXButton btnSaveCont;

    @FXML
    private JFXButton btnNew;
    @FXML
    private JFXButton btnFillQty;

    @FXML
    private JFXButton btnClearSerial;

    @FXML
    JFXListView<PurchaseOrder> list;

    @FXML
    private TableView<PurchaseLineItem> table;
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
    private TableColumn colOpenQty;

    @FXML
    private TableColumn colDel;
    @FXML
    private TableColumn colEdit;
    @FXML
    private TableColumn colTaxamt;
    /**
     * Owning pane that supplies the purchase order, the open dialog and the selected stock line;
     * the button handlers cast it to PurchaseDeliveryNotePane, so it must be one.
     */
    IPurchasePane parent;

    /**
     * Converter for the bidirectional binding between lblTotal and the order total in edit mode.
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
            // Empty text gives 0 instead of a parse error; thousands separators are removed first,
            // so "1,234.50" parses to 1234.5.
            Double d = 0D;
            if (!string.isEmpty()) {
                string = string.replace(",", "");
                d = Double.parseDouble(string);
            }
            return d;
        }
    };

    @FXML
    private VBox vbScan;

    @FXML
    private HBox hbTableScan;

    /**
     * Closed by okConfirmDialog and noConfirmDialog; nothing in the constructor assigns it.
     */
    JFXDialog dialog;

    /**
     * Result slot for checkIfserialExistInPO, kept as a field because its nested lambdas cannot
     * assign a local variable.
     */
    PurchaseItemSerial found = null;

    public PDNCreateEditDialog(IPurchasePane parent, boolean isEdit) {
        super("PDNCreateEditDialog.fxml", parent.santa);
        this.santa = parent.santa;
        title = "Product";
        this.parent = parent;

        colSn.setCellValueFactory(new PropertyValueFactory<>("sn"));
        colDescription.setCellValueFactory(new PropertyValueFactory<>("itemName"));
        colDescription.setEditable(isEdit);

        colItemCode.setCellValueFactory(new PropertyValueFactory<>("itemCode"));
        colItemCode.setEditable(isEdit);
        colPrice.setCellValueFactory(new PropertyValueFactory<>("price"));
        colOpenQty.setCellValueFactory(new PropertyValueFactory<>("openQty"));
        colTaxamt.setCellValueFactory(new PropertyValueFactory<>("tax"));
        btnNew.setVisible(isEdit);
        lblTotal.setText("");
        lblCurrency.setText("");
        // Edit mode binds a live total and uses the editQty and editPrice properties; create mode
        // edits qtyChangeable, removes the New button and edit column, and shows a one-time total
        // that is not bound.
        if (isEdit) {
            // The total is recalculated before binding, because binding copies the order total
            // into the label text.
            parent.purchaseOrder.recalculateTotal();
            lblTotal.textProperty().bindBidirectional(parent.purchaseOrder.totalProperty(), dConverter);
            lblCurrency.setText(parent.purchaseOrder.getCurrency());
            hbox.getChildren().remove(btnSaveCont);
            colQty.setCellValueFactory(new PropertyValueFactory<>("editQty"));
            colPrice.setCellValueFactory(new PropertyValueFactory<>("editPrice"));
            ApprovalDataList approvalDataList = new ApprovalDataList(da);
            approvalDataList.selectAll(da);
            txAreaComment.setText(parent.purchaseOrder.remark);

            hbox.getChildren().removeAll(btnFillQty);

            hbTableScan.getChildren().remove(vbScan);
        } else {
            hbox.getChildren().removeAll(btnNew);
            table.getColumns().remove(colEdit);
            colQty.setCellValueFactory(new PropertyValueFactory<>("qtyChangeable"));
            txAreaComment.setVisible(false);
            lblTotal.setText(General.formatDecimalToMoneyString(parent.purchaseOrder.getTotalAmount()));

        }

        // Each serial cell is a label, a spacer that takes the spare width, and a red delete
        // button.
        listSerial.setCellFactory(new Callback<ListView<PurchaseItemSerial>, ListCell<PurchaseItemSerial>>() {
            @Override
            public ListCell<PurchaseItemSerial> call(ListView<PurchaseItemSerial> param) {
                final Tooltip tooltip = new Tooltip();
                ListCell<PurchaseItemSerial> cell;
                cell = new ListCell<PurchaseItemSerial>() {
                    @Override
                    public void updateItem(final PurchaseItemSerial serial, boolean empty) {
                        super.updateItem(serial, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(null);
                            Label code = new Label();
                            code.setText(serial.getSerial());
                            HBox bLabel = new HBox(code);
                            bLabel.setAlignment(Pos.CENTER_LEFT);
                            HBox hBoxRight = new HBox(10);
                            hBoxRight.setMinSize(USE_COMPUTED_SIZE, USE_COMPUTED_SIZE);
                            hBoxRight.setAlignment(Pos.CENTER);

                            JFXButton del = new JFXButton();
                            del.setButtonType(JFXButton.ButtonType.RAISED);
                            del.setGraphic(fontAwesome.create(FontAwesome.Glyph.TRASH).color(Color.RED).size(15));
                            del.setOnAction(event -> {
                                // Removing a serial also lowers the selected line's received
                                // quantity by one; the list items are that line's own serial list,
                                // so the removal changes the line too.
                                table.getSelectionModel().getSelectedItem().qtyChangeableProperty().set(table.getSelectionModel().getSelectedItem().qtyChangeableProperty().get() - 1);
                                listSerial.getItems().remove(serial);
                                listSerial.refresh();
                            });

                            Pane spacer = new Pane();
                            spacer.setMinSize(10, 1);
                            HBox root = new HBox();
                            root.setPadding(new Insets(5, 5, 5, 5));

                            code.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

                            HBox.setHgrow(spacer, Priority.ALWAYS);

                            hBoxRight.getChildren().addAll(del);

                            root.getChildren().addAll(bLabel, spacer, hBoxRight);
                            setTooltip(tooltip);
                            setGraphic(root);

                        }
                    }
                };
                return cell;
            }
        });

        // Enter in the serial box works on the selected table line; with no selection or an empty
        // box, an error notification says which of the two is missing.
        tbSerial.setOnAction(event -> {

            if (table.getSelectionModel().getSelectedItem() != null && !tbSerial.getText().isEmpty()) {

                PurchaseLineItem purchaseItem = table.getSelectionModel().getSelectedItem();
                // Scanning continues only while open quantity exceeds the number of serials: with
                // openQty 3 and 2 serials a third is accepted, and at 3 the box is cleared and an
                // information message shown.
                if (purchaseItem.getOpenQty() > purchaseItem.getSerials().size()) {
                    PurchaseItemSerial ser = checkIfserialExistInPO();
                    // A serial found on another line of the order, and not on this one, needs
                    // confirmation; a new serial is added directly; one already on this line is
                    // just selected in the list.
                    if (ser != null && purchaseItem.getSerials().stream().filter(z -> z.getSerial().equals(tbSerial.getText().trim())).count() == 0) {
                        showDialogConfirm();
                    } else if (purchaseItem.getSerials().stream().filter(x -> x.getSerial().equals(tbSerial.getText().trim())).count() == 0) {
                        PurchaseItemSerial serailItem = new PurchaseItemSerial(da);
                        serailItem.setItemCode(purchaseItem.getItemCode());
                        serailItem.setParentCode(purchaseItem.getCode());
                        serailItem.setSerial(tbSerial.getText().trim());
                        purchaseItem.getSerials().add(serailItem);

                        // Received quantity rises with each scan but stops at the line's ordered
                        // quantity: with quantity 5 and qtyChangeable already 5, a sixth serial is
                        // added without raising it.
                        if (purchaseItem.qtyChangeableProperty().get() < purchaseItem.getQuantity()) {
                            purchaseItem.qtyChangeableProperty().set(purchaseItem.qtyChangeableProperty().get() + 1);
                        }

                        tbSerial.clear();
                        tbSerial.requestFocus();

                        // The list shows the line's serial list itself, so only a refresh is
                        // needed to display the new entry.
                        listSerial.refresh();
                    } else if (!tbSerial.getText().isEmpty()) {
                        // keep the scanned serial, the text box is cleared before the lookup
                        String scannedSerial = tbSerial.getText().trim();
                        tbSerial.clear();
                        tbSerial.requestFocus();
                        // This branch runs only when the serial is already on this line, so the
                        // search always finds a match.
                        listSerial.getSelectionModel().select(purchaseItem.getSerials().stream().filter(p -> p.getSerial().equals(scannedSerial)).findAny().get());
                    }
                } else {
                    tbSerial.clear();
                    tbSerial.requestFocus();
                    mainPage.showNotification(NotificationType.Information, "All open quantity scaned", parent);
                }
            } else {
                mainPage.showNotification(NotificationType.Error, !tbSerial.getText().isEmpty() ? "Please select purchase Item" : "Serial box cannot be empty ", parent);
            }
        });

        // Points the serial list at the newly selected line's own serial collection; when the
        // selection clears, the previous line's serials stay shown.
        table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PurchaseLineItem>() {
            @Override
            public void changed(ObservableValue<? extends PurchaseLineItem> observable, PurchaseLineItem oldValue, PurchaseLineItem newValue) {
                if (newValue != null) {
                    listSerial.setItems(newValue.getSerials());
                }
            }
        });

        // Service orders hide item code and both quantity columns.
        if (parent.purchaseOrder.getPurchaseType().equals(PurchaseType.Service.name())) {
            colItemCode.setVisible(false);
            colOpenQty.setVisible(false);
            colQty.setVisible(false);
        }
        // The shared product list is loaded once and feeds the item-code autocomplete; after an
        // SQL failure it is only logged and the list stays empty.
        if (santa.Products.isEmpty()) {
            try {
                santa.Products.addAll(StockItemList.selectAllYuProducts(da));
            } catch (SQLException ex) {
                Logger.getLogger(SalesReturnPaneAudit.class
                        .getName()).log(Level.SEVERE, null, ex);
            }
        }

        table.setRowFactory(tv -> {
            TableRow<PurchaseLineItem> row = new TableRow<>();
            // Rows whose item has State equal to Removed are disabled, which keeps soft-deleted
            // lines visible but not editable.
            row.disableProperty().bind(Bindings.select(row.itemProperty(), "State").isEqualTo(ObjectState.Removed));
            return row;
        });

        Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryViewEdit = new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
            @Override
            public TableCell call(final TableColumn<PurchaseLineItem, String> param) {
                final TableCell<PurchaseLineItem, String> cell = new TableCell<PurchaseLineItem, String>() {
                    final JFXButton btn = new JFXButton();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            btn.setButtonType(JFXButton.ButtonType.FLAT);
                            btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(15));
                            btn.setStyle("-fx-background-color: #4FC4F6;");
                            // The row's line item is captured here so the button acts on the line
                            // shown in this cell.
                            final PurchaseLineItem req = getTableView().getItems().get(getIndex());

                            JFXButton btn = this.btn;
                            IPurchasePane pane = parent;
                            btn.setOnAction((ActionEvent event) -> {
                                // Stores the chosen line as the parent's selected stock, closes
                                // this dialog and opens the parent's line dialog for it; btnNew
                                // does the same with a null selection.
                                pane.selectedStock = req;
                                pane.dialog.close();
                                ((PurchaseDeliveryNotePane) pane).showDialogNew();
                            });
                            setGraphic(btn);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };
        colEdit.setCellFactory(cellFactoryViewEdit);

        Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryViewDelete = new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
            @Override
            public TableCell call(final TableColumn<PurchaseLineItem, String> param) {
                final TableCell<PurchaseLineItem, String> cell = new TableCell<PurchaseLineItem, String>() {
                    final JFXButton btn = new JFXButton();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            btn.setButtonType(JFXButton.ButtonType.RAISED);
                            btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES).color(Color.RED).size(15));
                            final PurchaseLineItem req = getTableView().getItems().get(getIndex());
                            if (req.getState().equals(ObjectState.Removed.name())) {
                                getTableRow().setDisable(false);
                            }
                            JFXButton btn = this.btn;
                            IPurchasePane pane = parent;
                            btn.setOnAction((ActionEvent event) -> {
                                // A line number of -1 is removed from the order list outright; any
                                // other line is only marked Removed and the total recalculated, so
                                // it stays in the table as a disabled row.
                                if (req.getLineNumber() == -1) {
                                    pane.purchaseOrder.getItems().remove(req);
                                } else {
                                    req.setState(ObjectState.Removed);
                                    pane.purchaseOrder.recalculateTotal();
                                }
                                table.refresh();
                            });
                            setGraphic(btn);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };
        colDel.setCellFactory(cellFactoryViewDelete);
        // Price and quantity cells use the custom editable numeric cells, which receive this
        // dialog.
        Callback<TableColumn<PurchaseLineItem, Double>, TableCell<PurchaseLineItem, Double>> priceFactory
                = (TableColumn<PurchaseLineItem, Double> column) -> {
                    return new CustomEditableTableColumnNumberDouble<>(this);
                };
        colPrice.setCellFactory(priceFactory);

        Callback<TableColumn<PurchaseLineItem, Integer>, TableCell<PurchaseLineItem, Integer>> qtyFactory
                = (TableColumn<PurchaseLineItem, Integer> column) -> {
                    return new CustomEditableTableColumnNumberInteger<>(this);
                };
        colQty.setCellFactory(qtyFactory);
        colDel.setVisible(isEdit);
        // Item-code autocomplete from the shared product list exists only in edit mode.
        if (isEdit) {
            Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> itemCodeFactory
                    = (TableColumn<PurchaseLineItem, String> column) -> {
                        return new CustomEditableTableColumnsPurchaseItemCodeAutocomplete<>(santa.Products);
                    };
            colItemCode.setCellFactory(itemCodeFactory);
        }

        // Clears every serial on the selected line and resets its received quantity to 0 in one
        // step, so count and serials stay consistent.
        btnClearSerial.setOnAction(event -> {
            if (table.getSelectionModel().getSelectedItem() != null) {
                table.getSelectionModel().getSelectedItem().getSerials().clear();
                table.getSelectionModel().getSelectedItem().qtyChangeableProperty().set(0);
                table.refresh();
            }
        });

        btnNew.setOnAction(event -> {
            parent.dialog.close();
            parent.selectedStock = null;
            ((PurchaseDeliveryNotePane) parent).showDialogNew();
        });

        // Sets each line's received quantity to its open quantity without looking at scanned
        // serials.
        btnFillQty.setOnAction(event -> {
            table.getItems().forEach(c -> c.qtyChangeableProperty().set(c.getOpenQty()));
            table.refresh();
        });

        // Both statements run over the order's item list, so each row ends up showing its saved
        // quantity.
        parent.purchaseOrder.getItems().forEach(c -> c.qtyChangeableProperty().set(0));

        table.setItems(parent.purchaseOrder.getItems());
        table.getItems().forEach(x -> x.qtyChangeableProperty().set(x.getQtySaved()));
        btnPost.setGraphic(fontAwesome.create(FontAwesome.Glyph.EXTERNAL_LINK).color(Color.WHITE).size(15));
        btnCancel.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES).color(Color.WHITE).size(15));
        btnNew.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.WHITE).size(15));
        btnSaveCont.setGraphic(fontAwesome.create(FontAwesome.Glyph.SAVE).color(Color.WHITE).size(15));
        btnSaveCont.setOnAction(event -> {
            ((PurchaseDeliveryNotePane) parent).savePOlocally(parent.purchaseOrder);
        });

        // Closes the dialog first; edit mode copies the comment into the order remark before
        // asking the parent to save the edit, and create mode asks the parent to post.
        btnPost.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                parent.dialog.close();
                if (isEdit) {
                    parent.purchaseOrder.remark = txAreaComment.getText();
                    ((PurchaseDeliveryNotePane) parent).editPo();
                } else {
                    ((PurchaseDeliveryNotePane) parent).post();
                }
            }
        });
        btnCancel.setOnAction(event -> {
            parent.dialog.close();
        });
    }

    /**
     * Scans every serial on every line of the order, Removed lines included, for the trimmed box
     * text; the last match wins and null means no line has it.
     */
    PurchaseItemSerial checkIfserialExistInPO() {
        // Reset is required because the field keeps the previous scan's match.
        found = null;
        parent.purchaseOrder.getItems().forEach(z -> z.getSerials().forEach(c -> {
            if (c.getSerial().equals(tbSerial.getText().trim())) {
                found = c;
            }

        }));
        return found;
    }

    public void showDialogConfirm() {
    }

    /**
     * Confirmation accepted: adds the serial to the selected line using the same steps and
     * quantity cap as a direct scan, unless the line already has it.
     */
    @Override
    public void okConfirmDialog() {
        dialog.close();
        // The table selection is expected to be the line that was selected when the scan asked for
        // confirmation.
        PurchaseLineItem purchaseItem = table.getSelectionModel().getSelectedItem();
        if (purchaseItem.getSerials().stream().filter(x -> x.getSerial().equals(tbSerial.getText().trim())).count() == 0) {
            PurchaseItemSerial serailItem = new PurchaseItemSerial(da);
            serailItem.setItemCode(purchaseItem.getItemCode());
            serailItem.setParentCode(purchaseItem.getCode());
            serailItem.setSerial(tbSerial.getText().trim());
            purchaseItem.getSerials().add(serailItem);

            if (purchaseItem.qtyChangeableProperty().get() < purchaseItem.getQuantity()) {
                purchaseItem.qtyChangeableProperty().set(purchaseItem.qtyChangeableProperty().get() + 1);
            }

            tbSerial.clear();
            tbSerial.requestFocus();

            listSerial.refresh();
        }
    }

    /**
     * Confirmation declined: the scan is discarded and the box is ready for the next serial.
     */
    @Override
    public void noConfirmDialog() {
        dialog.close();
        tbSerial.clear();
        tbSerial.requestFocus();
    }
}
