/*
 * Builds and edits a payment batch, a group of sales tied to a cash bank account, teller number,
 * remark and deposited amount. Sales get into the batch either by a date-range search, which
 * replaces the whole list, or by picking an invoice from the autocomplete suggestions. The
 * constructor picks the batch to work on (a new one, a deepClone of the parent's selection, or the
 * selection itself when read-only) and binds the form fields two-way to its properties. Synced
 * batches are shown locked, with the header, Done button and delete column removed. Done validates
 * and hands the batch to the parent PaymentBatchPane, while deleting a row is saved at once
 * through its own data list.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.AccountDetail;
import com.sylator.santa.AccountPaymentType;
import com.sylator.santa.BatchSale;
import com.sylator.santa.PaymentBatch;
import com.sylator.santa.SearchClass;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.list.AccountDetailDataList;
import com.sylator.santa.list.BatchSaleDataList;

import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;

public class PaymentBatchNew extends UIParent {

    /**
     * Converter for the deposited-amount field: values show as money strings and typed text is
     * parsed after its commas are removed, so "1,250.50" becomes 1250.5.
     */
    protected StringConverter dConverter = new DoubleStringConverter() {
        @Override
        public String toString(Double object) {
            if (object != null) {
                return General.formatDecimalToMoneyString(object);
            }
            return null;
        }

        @Override
        public Double fromString(String string) {
            Double d = 0.;
            // Empty text gives 0 rather than null; other text that is not a number makes
            // parseDouble throw NumberFormatException.
            if (!string.isEmpty()) {
                string = string.replace(",", "");
                d = Double.parseDouble(string);
            }
            return d;
        }
    };
    @FXML
    private JFXCheckBox chkAllow;
    @FXML
    private StackPane stackPane;

    @FXML
    private JFXDatePicker fromDate;
    @FXML
    private JFXDatePicker toDate;
    @FXML
    private JFXTextField txSearch;
    @FXML
    private JFXTextField tbAmtDeposited;
    @FXML
    private JFXTextArea txArearemark;
    @FXML
    private JFXButton btnSearch;
    @FXML
    private JFXButton btnClear;
    @FXML
    private TableView<BatchSale> table;
    @FXML
    private JFXComboBox<AccountDetail> cmbBank;

    @FXML
    private TableColumn colSn;
    @FXML
    private TableColumn colInvoiceNo;
    @FXML
    private TableColumn colAmount;
    @FXML
    private TableColumn colAmountNotCash;
    @FXML
    private TableColumn colChannel;
    @FXML
    private TableColumn colDel;

    @FXML
    private JFXTextField tbTeller;
    @FXML
    private Label lblTotalAmt;
    @FXML
    private JFXButton btnDone;
    @FXML
    private JFXButton btnCancel;
    @FXML
    private HBox hboxHeader;
    @FXML
    private HBox hbTitle;

    @FXML
    private VBox vbContainer;
    /**
     * Batch shown on this screen: a new batch or a deepClone of the parent's selection when
     * editable, the parent's selection itself when read-only.
     */
    PaymentBatch paymentBatch;
    IGenericInterface parent;
    /**
     * When true, the deposited amount may be higher than the batch amount; it follows the checkbox
     * and starts true if the stored deposit is already higher.
     */
    boolean allow;

    public PaymentBatchNew(IGenericInterface parent) {
        super("PaymentBatchNew.fxml", parent.santa);
        santa = parent.santa;
        title = "New Payment Batch";
        this.parent = parent;

        // Only cash accounts are offered in the bank combo box.
        AccountDetailDataList accts = new AccountDetailDataList(da);
        accts.selectAllOnlyCash();
        fromDate.setValue(LocalDate.now());
        toDate.setValue(LocalDate.now());

        btnDone.setGraphic(fontAwesome.create(FontAwesome.Glyph.CHECK).color(Color.WHITE).size(15));
        btnClear.setGraphic(fontAwesome.create(FontAwesome.Glyph.TRASH).color(Color.WHITE).size(15));
        btnCancel.setGraphic(fontAwesome.create(FontAwesome.Glyph.CLOSE).color(Color.WHITE).size(15));
        // Suggestions are capped at 25 entries once more than 25 match. Picking a suggestion adds
        // that sale to the batch.
        AutoCompletionBinding<SearchClass> autoCompletionBinding = TextFields.bindAutoCompletion(txSearch,
                request -> {
                    List<SearchClass> result = searchData(request.getUserText());
                    return result.size() > 25 ? result.subList(0, 25) : result;
                });
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<SearchClass>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<SearchClass> event) {
                populateSearch(event.getCompletion().getUniqueString());
            }
        });

        // Unticking the override resets the deposit to the batch amount, so a deposit above the
        // total cannot outlast the override.
        chkAllow.selectedProperty().addListener((obs, wasSelected, isNowSelected) -> {
            allow = isNowSelected;
            if (isNowSelected == false) {
                paymentBatch.setAmountDeposited(paymentBatch.getAmount());
            }
        });
        btnCancel.setOnAction((ev) -> {
            try {

                // Cancel only closes the parent's dialog; any error is printed to standard output,
                // not shown to the user.
                parent.dialog.close();
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        });
        if (parent.isReadOnly == false) {
            // A new batch takes the current user's name and the parent company's store code.
            paymentBatch = parent.selectedPaymentBatch == null ? new PaymentBatch(currentUser.getUserName(), currentUser.getParentCompany().getStoreCode(), da) : parent.selectedPaymentBatch.deepClone();
        }
        else {
            paymentBatch = parent.selectedPaymentBatch;
        }
        // Called here and after each change to the sales list.
        paymentBatch.resetNumbering();

        // When the batch already names a bank but the cash-only list is empty, a cash account is
        // built from the batch's account number and name so the combo box can still show it; the
        // account whose name matches is then selected.
        if (paymentBatch.getBankName() != null && !paymentBatch.getBankName().isEmpty()) {
            if (accts.getOriginalList().isEmpty()) {
                accts.getOriginalList().add(new AccountDetail(paymentBatch.getAccountNo(), paymentBatch.getBankName(), AccountPaymentType.Cash.name(), true, da));
            }

            cmbBank.getSelectionModel().
                    select(accts.getOriginalList().stream().
                            filter(k -> k.getAccName().equals(paymentBatch.getBankName())).findAny().get());
        }
        // Example: amount 1000 and deposited 1200 sets allow, so the checkbox starts ticked and
        // the deposit listener keeps 1200.
        if (paymentBatch.getAmountDeposited() > paymentBatch.getAmount()) {
            allow = true;
        }
        chkAllow.setSelected(allow);
        tbTeller.textProperty().bindBidirectional(paymentBatch.tellerNoProperty());
        txArearemark.textProperty().bindBidirectional(paymentBatch.remarkProperty());
        // Typed text reaches the batch through dConverter, and changes to the batch's deposit show
        // up formatted as money.
        tbAmtDeposited.textProperty().bindBidirectional(paymentBatch.amountDepositedProperty(), dConverter);
        // The total label follows the batch's own binding, so adding or removing sales updates it
        // with no manual step.
        lblTotalAmt.textProperty().bind(paymentBatch.totalAmountBinding);
        table.setItems(paymentBatch.getBatchSales());
        tbTeller.setDisable(paymentBatch.getSyncFlag());
        cmbBank.setItems(accts.getOriginalList());
        // Added after the first selection above, so only user picks copy the bank name and account
        // number into the batch; validate checks the bank name later.
        cmbBank.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<AccountDetail>() {

            @Override
            public void changed(ObservableValue<? extends AccountDetail> observable, AccountDetail oldValue, AccountDetail newValue) {
                paymentBatch.setBankName(newValue.getAccName());
                paymentBatch.setAccountNo(newValue.getAccNumber());
            }
        });
        // Synced batches become view-only: searching, saving, deleting and editing the bank,
        // deposit, remark and override are all taken away, and Cancel reads Close.
        if (paymentBatch.getSyncFlag()) {
            vbContainer.getChildren().remove(hboxHeader);
            btnDone.setVisible(false);
            table.getColumns().remove(colDel);
            btnCancel.setText("Close");
            cmbBank.setDisable(true);
            tbAmtDeposited.setDisable(true);
            txArearemark.setEditable(false);
            chkAllow.setDisable(true);
        }
        else {
            // For unsynced batches the hbTitle box is removed and the header with the search
            // controls is kept.
            vbContainer.getChildren().remove(hbTitle);

        }

        // PropertyValueFactory looks up BatchSale properties by these names, so each string has to
        // match a BatchSale property or getter.
        colSn.setCellValueFactory(new PropertyValueFactory<BatchSale, Integer>("sn"));
        colAmount.setCellValueFactory(new PropertyValueFactory<BatchSale, Number>("amount"));
        colAmountNotCash.setCellValueFactory(new PropertyValueFactory<BatchSale, Number>("amountNotCash"));
        colChannel.setCellValueFactory(new PropertyValueFactory<BatchSale, String>("salesChannel"));
        colInvoiceNo.setCellValueFactory(new PropertyValueFactory<BatchSale, String>("invoiceNumber"));

        // Amount cells show money formatting; empty rows are blanked because cells are reused.
        colAmount.setCellFactory(col -> new TableCell<BatchSale, Number>() {
            @Override
            public void updateItem(Number price, boolean empty) {
                super.updateItem(price, empty);
                if (empty) {
                    setText(null);
                }
                else if (price != null) {
                    setText(General.formatDecimalToMoneyString(price.doubleValue()));
                }
            }
        });

        // Delete cells each own one button; its action is rewired on every updateItem to the sale
        // in the current row, since a cell moves between rows as the table scrolls.
        Callback<TableColumn<BatchSale, String>, TableCell<BatchSale, String>> cellFactoryDel = (TableColumn<BatchSale, String> param) -> {
            final TableCell<BatchSale, String> cell = new TableCell<BatchSale, String>() {
                final JFXButton btn = new JFXButton("Delete");

                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                        setText(null);
                    }
                    else {
                        // The row's sale is read by index because this column has no cell value
                        // factory, so the item handed to the cell is null.
                        BatchSale req = getTableView().getItems().get(getIndex());
                        if (!paymentBatch.getSyncFlag()) {
                            btn.setButtonType(JFXButton.ButtonType.FLAT);
                            btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.TRASH).color(Color.WHITE).size(10));
                            btn.setStyle("-fx-background-color: #FF0000;-fx-font-size: 10px;");
                            btn.setVisible(true);
                            btn.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    delete(req);
                                }
                            });
                            setGraphic(btn);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                        else {
                            // For synced batches the button stays hidden; the column is also
                            // removed from the table above.
                            btn.setVisible(false);

                        }

                    }
                }
            };
            return cell;
        };
        colDel.setCellFactory(cellFactoryDel);

        //actions
        btnDone.setOnAction((ev) -> {

            // On valid input a new batch is appended to the parent's data list and an edited one
            // replaces the parent's selectedPaymentBatch; either way the parent's done receives
            // it, and the parent has to be a PaymentBatchPane for these casts to work.
            if (validate()) {
                if (parent.selectedPaymentBatch == null) {
                    ((PaymentBatchPane) parent).paymentBatchDataList.getOriginalList().add(paymentBatch);
                }
                else {
                    ((PaymentBatchPane) parent).selectedPaymentBatch = paymentBatch;
                }
                ((PaymentBatchPane) parent).done(paymentBatch);
            }
            else {
                // Shows the message that validate built.
                this.mainPage.showNotification(NotificationType.Error, errorMessage, parent);
            }

        });
        btnSearch.setOnAction((ev) -> {
            // Replaces the batch's current sales with the search results.
            search();
        });
        btnClear.setOnAction((ev) -> {
            // Clearing only empties the batch's list on screen; nothing is saved here, unlike a
            // row delete.
            paymentBatch.getBatchSales().clear();
            paymentBatch.resetNumbering();
            table.refresh();
        });
        // Rolls the text back unless it parses to a number from 0 to the batch amount, or allow is
        // set: with amount 500, typing 600 restores the old text, but with the override ticked 600
        // stays. Clearing the field fails to parse and is rolled back too.
        tbAmtDeposited.textProperty().addListener((observable, oldValue, newValue) -> {
            try {
                Double amount = Double.valueOf(newValue.replace(",", ""));
                if ((amount >= 0) && (amount <= paymentBatch.getAmount()) || allow) {
                }
                else {
                    ((StringProperty) observable).setValue(oldValue);
                }
            }
            catch (Exception e) {
                ((StringProperty) observable).setValue(oldValue);
            }

        });
        //validation
        tbAmtDeposited.addEventFilter(KeyEvent.KEY_TYPED, General.decimal_validation());
    }

    /**
     * Replaces the whole sale list with unbatched sales between the two picker dates, searched
     * with empty text, and stamps each with this batch's code before renumbering.
     */
    private void search() {
        paymentBatch.getBatchSales().clear();

        BatchSaleDataList saleList = BatchSaleDataList.SearchSaleNotBatch("", Date.valueOf(fromDate.getValue()), Date.valueOf(toDate.getValue()), da);

        saleList.getOriginalList().forEach(sale -> {
            sale.setBatchCode(paymentBatch.getBatchCode());
            paymentBatch.getBatchSales().add(sale);
        });

        paymentBatch.resetNumbering();
        table.refresh();
    }

    /**
     * Saves the removal first: the sale is marked Removed and sent through a fresh
     * BatchSaleDataList's update. It leaves the table only if that succeeds; on failure the error
     * is shown and the row stays. Numbering is reset either way.
     */
    private void delete(BatchSale sale) {
        BatchSaleDataList saleList = new BatchSaleDataList(da);
        sale.setState(ObjectState.Removed);
        saleList.getOriginalList().add(sale);
        try {
            saleList.update();
            paymentBatch.getBatchSales().remove(sale);
            table.refresh();
        }
        catch (Exception ex) {
            parent.mainPage.showNotification(NotificationType.Error, ex.getMessage(), parent);
        }
        paymentBatch.resetNumbering();
    }

    private void viewItems(BatchSale sale) {
    }

    /**
     * Bank and remark are required only when a teller number is entered, and the messages add up:
     * a teller number with no bank and no remark gives both lines. An empty teller number always
     * passes.
     */
    boolean validate() {
        errorMessage = "";
        if (!paymentBatch.getTellerNo().isEmpty()) {
            if (paymentBatch.getBankName() == null || paymentBatch.getBankName().isEmpty()) {
                errorMessage = "Please select bank ";
            }
        }
        if (!paymentBatch.getTellerNo().isEmpty()) {
            if (paymentBatch.getRemark().isEmpty()) {
                errorMessage += "\n Please supply remark";
            }
        }

        return errorMessage.isEmpty();
    }

    @Override
    public void populateSearch(String SearchValue) {
        BatchSaleDataList saleList = BatchSaleDataList.SearchSaleNotBatch(SearchValue, null, null, da);
        if (saleList.getOriginalList().size() == 1) {
            BatchSale existing = paymentBatch.getBatchSales().stream().filter(c -> c.
                    getInvoiceNumber().equals(saleList.getOriginalList().get(0).getInvoiceNumber())).findAny().orElse(null);
            if (existing == null) {
                BatchSale batchSale = saleList.getOriginalList().get(0);
                batchSale.setBatchCode(paymentBatch.getBatchCode());
                paymentBatch.getBatchSales().add(batchSale);
                paymentBatch.resetNumbering();
                table.refresh();
            }
            else {
                // already in the batch: move it to the top and select it
                paymentBatch.getBatchSales().remove(existing);
                paymentBatch.getBatchSales().add(0, existing);
                paymentBatch.resetNumbering();
                table.refresh();
                table.getSelectionModel().select(existing);

            }
        }
    }

    @Override
    public List<SearchClass> searchData(String searchString) {
        if (searchString == null || searchString.equals("")) {
            return new ArrayList<SearchClass>();

        }
        try {
            return BatchSaleDataList.selectAutoComplete(searchString, da);
        }
        catch (SQLException ex) {
            Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            return new ArrayList<SearchClass>();
        }
    }

}
