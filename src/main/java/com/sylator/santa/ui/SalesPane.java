/*
 * Runs the sales screen. The user finds stock by autocomplete, by exact code on Enter or by
 * serial, builds a cart for the current Sale, picks a sales rep, a credit option and a payment
 * term, then completes the sale through a payment dialog or directly through done. The field sale
 * holds the shared current state: listeners on the total label, comment box and combos write into
 * whichever Sale that field holds when they fire, and resetSale or saleSelectionChanged reload the
 * controls after the field changes. Manual sales that need approval go into the main page's manual
 * sale list, where they can be pushed to the server, reloaded, resent or cancelled. Network work
 * runs in JavaFX Services behind an indeterminate progress bar overlay on stackPane, which the
 * success, error and timeout callbacks remove.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.AccountDetail;
import com.sylator.santa.Employee;
import com.sylator.santa.IDBEntity;
import com.sylator.santa.ISaleCallBack;
import com.sylator.santa.IWebCallBack;
import com.sylator.santa.ManualPendingStatus;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.PendingSales;
import com.sylator.santa.RequestTypeEnum;
import com.sylator.santa.Sale;
import com.sylator.santa.SaleItemSerial;
import com.sylator.santa.SaleStatus;
import com.sylator.santa.SearchClass;
import com.sylator.santa.WebRequest;
import com.sylator.santa.core.NotEnoughQtyException;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.AccountDetailDataList;
import com.sylator.santa.list.CustomerDataList;
import com.sylator.santa.list.CustomerPaymentDataList;
import com.sylator.santa.list.EmployeeDataList;
import com.sylator.santa.list.SaleList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.report.ReportType;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.AutoCompletionBinding.AutoCompletionEvent;
import org.controlsfx.control.textfield.TextFields;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesPane extends UIParent implements ISalePane {

    @FXML
    public StackPane stackPane;
    @FXML
    public VBox RepeatingVB;
    @FXML
    public VBox RepeatingVBAdded;

    @FXML
    private JFXButton btnUpload;
    @FXML
    private JFXButton brnRemoveUpload;
    @FXML
    private JFXButton btnViewUplaod;
    @FXML
    private TextField SearchTextField;
    @FXML
    private TextField cbSalesResponsible;
    /**
     * Holds the overlay box from the latest sendSMS, resendManualSaleMail, pushSale or loadSale
     * call. Each of those methods removes its own local box, not the box this field points to.
     */
    VBox progressContainer;
    @FXML
    private JFXTextField tbCreditToken;

    /**
     * Index 0 is the no-credit state. The constructor, resetSale and saleSelectionChanged select 0
     * to clear credit. The listener in the constructor compares the value with "No Credit" and
     * "Others", and makeSale checks for "Voucher".
     */
    @FXML
    JFXComboBox<String> cbCreditSale;

    /**
     * Filled from the PaymentTerm table when the pane is built. The selection listener in the
     * constructor copies the chosen entry's key into the sale's payment term and its data into the
     * term description.
     */
    @FXML
    JFXComboBox<NameValueObject> cbPaymentTerm;

    @FXML
    private Label TotalAmtTF;

    @FXML
    private Label nairaTotal;

    @FXML
    public HBox hbSales;

    @FXML
    public HBox searchHbdivider;

    @FXML
    public HBox hbUpload;

    @FXML
    public HBox hbPayTerm;

    @FXML
    private Button MakeSaleButton;

    @FXML
    private JFXButton btnSMS;

    @FXML
    private ScrollPane container;

    @FXML
    private TextArea txtComment;

    @FXML
    public JFXListView<Sale> listManualSales;

    /**
     * The last stock-result row control built by populateSearch. This is the UI SaleItem class,
     * not com.sylator.santa.SaleItem, which is used for cart lines.
     */
    private SaleItem saleItemUI;

    /**
     * The sale currently on screen. resetSale, selecting a manual sale and setSale replace it. The
     * listeners read this field at the moment they fire, so they always act on the sale shown at
     * that time.
     */
    public Sale sale;
    /**
     * Results of the latest stock search. populateSearch may replace the whole object, so
     * references taken earlier keep the old list. The Enter handler and searchSerial use only its
     * first element.
     */
    public StockItemList stockItemList;
    /**
     * Created lazily by the Enter handler and searchSerial when it is still null.
     */
    public StockItemList cartStockItemList;
    private CustomerDataList customerDataList;
    private com.sylator.santa.CustomerPayment customerPayment;
    private CustomerPaymentDataList cpdl;
    private ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
    StringConverter<? extends Number> fConverter = new FloatStringConverter();
    StringConverter<? extends Number> dConverter = new DoubleStringConverter();
    /**
     * Sales open as tabs in hbSales. resetSale reuses the one described as "New Sale", and done
     * removes a sale once it is completed.
     */
    public PendingSales pendingSales;
    AccountDetailDataList lst;
    /**
     * Shared by the cheque viewer, payment, customer search and invoice dialogs, and each opener
     * overwrites it. ValidateVoucher and searchCustomer call close on it without a null check, so
     * a dialog must have been opened before them. done checks for null first.
     */
    public Dialog dialog;
    ObservableList<NameValueObject> channnels = FXCollections.observableArrayList();
    ObservableList<NameValueObject> paymentTerms = FXCollections.observableArrayList();
    final String CHEQUE_TEXT = "Upload Cheque";

    EmployeeDataList salesResponsibles;

    boolean isResetSale = false;
    Double keepAmnthPaid = 0.0;

    public SalesPane(Santa app) throws Exception {

        super("SalesPane.fxml", app);
        title = "Sale Page";
        // This first sale is added below to pendingSales and shown as the first tab in hbSales.
        sale = new Sale(da);
        btnViewUplaod.setVisible(false);
        brnRemoveUpload.setVisible(false);
        btnUpload.setOnAction((event) -> {
            uploadImage();
        });
        // Payment terms are read from the database once per pane. Terms added later appear only
        // when a new pane is built.
        List<NameValueObject> paymentModes = StockItemList.selectAllNameValue(this.da, "PaymentTerm", "PaymentTerm", "Description");
        ObservableList<NameValueObject> obPT = FXCollections.observableArrayList(paymentModes);
        this.cbPaymentTerm.setItems(obPT);

        btnUpload.setText(CHEQUE_TEXT);

        // Shows each uploaded cheque image in a vertical FlowPane, each in a 300 by 300 box with
        // its ratio kept. uploadImage has already shrunk the images to 200 by 200.
        btnViewUplaod.setOnAction((event) -> {

            FlowPane bp = new FlowPane();
            bp.setOrientation(Orientation.VERTICAL);
            sale.img.forEach(im -> {
                ImageView imgView = new ImageView();
                imgView.setFitWidth(300);
                imgView.setFitHeight(300);
                imgView.setPreserveRatio(true);
                imgView.setImage(SwingFXUtils.toFXImage(im, null));

                bp.getChildren().add(imgView);
            });

            dialog = new Dialog();
            dialog.initStyle(StageStyle.DECORATED);
            dialog.initOwner(this.santa.stage);
            dialog.setTitle(CHEQUE_TEXT);
            dialog.setResizable(true);
            dialog.getDialogPane().setContent(bp);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
            dialog.show();
        });

        // Clearing the field clears the rep, but only on a sale not yet created. Typing a name
        // without picking a suggestion never sets the rep; only the completion handler below does
        // that.
        cbSalesResponsible.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                if (!this.sale.saleCreated) {
                    sale.setSalesRep("");
                }
            }
        });

        // Drops every attached image and returns the upload button and the view and remove buttons
        // to their starting state.
        brnRemoveUpload.setOnAction((event) -> {
            sale.img.clear();
            brnRemoveUpload.setVisible(false);
            btnViewUplaod.setVisible(false);
            btnUpload.setText("Upload Cheque");
        });
        stockItemList = new StockItemList(da);
        customerDataList = new CustomerDataList(da);
        cpdl = new CustomerPaymentDataList(da);
        customerPayment = new com.sylator.santa.CustomerPayment(da);
        nairaTotal.setText(General.toNaira());
        channnels.addAll(StockItemList.selectAllChannels(da));

        // Manual sales that are already saved are marked as created, closable tabs named after
        // their customer. Each item's variable price is reset to its selling price before the list
        // is shown.
        this.mainPage.manualSaleList.getOriginalList().forEach(s -> {
            s.setAllowClose(true);
            s.saleCreated = true;
            s.setDescription(s.getCustomerName());
            s.getSaleItemsList().forEach(si -> {
                si.setVariablePrice(si.getSellingPrice());
            });
        });
        btnSMS.setOnAction((event) -> {
            sendSMS();
        });

        // Index 0 is selected before the credit listener below is attached, so that listener does
        // not run for this first choice. For that reason tbCreditToken's visibility is set by hand
        // on the next lines.
        cbCreditSale.setItems(General.getCredits());
        cbCreditSale.getSelectionModel().select(0);

        tbCreditToken.setVisible(cbCreditSale.getSelectionModel().getSelectedIndex() != 0);
        hbPayTerm.setVisible(false);

        // A cleared selection (null) leaves the sale's term untouched. resetSale and the credit
        // listener clear the term themselves.
        cbPaymentTerm.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<NameValueObject>() {
            @Override
            public void changed(ObservableValue<? extends NameValueObject> observable, NameValueObject oldValue, NameValueObject newValue) {
                if (newValue != null) {
                    sale.setPaymentTerm(newValue.getKey());
                    sale.setPaymentTermDescription(newValue.getData());
                }
            }
        });

        // Handles three cases. "No Credit" hides the token and term controls, clears the term and
        // marks the sale manual only if some item is manual. "Others" shows the payment term box
        // instead of a token. Any other credit type shows the token field and clears the term.
        // Both credit cases force the sale to manual. Example: switching from "Others" to "No
        // Credit" on a cart with no manual item clears the term and sets isManual to false.
        cbCreditSale.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.equals("No Credit")) {
                    if (newValue.equals("Others")) {
                        tbCreditToken.setVisible(false);
                        hbPayTerm.setVisible(true);
                    } else {
                        tbCreditToken.setVisible(true);
                        hbPayTerm.setVisible(false);
                        cbPaymentTerm.getSelectionModel().clearSelection();
                        sale.setPaymentTerm("");
                        sale.setPaymentTermDescription("");
                    }
                    sale.setIsManual(true);
                } else {
                    hbPayTerm.setVisible(false);
                    tbCreditToken.clear();
                    tbCreditToken.setVisible(false);
                    cbPaymentTerm.getSelectionModel().clearSelection();
                    sale.setPaymentTerm("");
                    sale.setPaymentTermDescription("");

                    //perform check if sale is manual
                    if (sale.getSaleItemsList().stream().anyMatch(prdct -> prdct.getIsManual())) {
                        sale.setIsManual(true);
                    } else {
                        sale.setIsManual(false);
                    }

                }
            }
        });
        SearchTextField.requestFocus();
        pendingSales = new PendingSales();
        pendingSales.getSales().add(sale);
        hbSales.getChildren().add(new SaleListItem(sale, this, false));

        // The label is bound to the sale's total binding, so every change in the computed total is
        // copied into amountPaid after the thousands separators are removed: "12,500.00" becomes
        // 12500.0. Empty text is skipped because Double.valueOf("") would throw.
        this.TotalAmtTF.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.isEmpty()) {
                    sale.amountPaidProperty().set(Double.valueOf(newValue.replace(",", "")));
                }
            }
        });

        // Only non-empty text is copied, so deleting the whole comment keeps the previous comment
        // on the sale.
        txtComment.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.isEmpty()) {
                    sale.setSaleComment(newValue);
                }
            }
        });

        customerDataList.SelectAll();
        // Suggestions come from searchDataSalesRep and are cut to the first 25 matches.
        AutoCompletionBinding<Employee> autoCompletionBindingSalesRes = TextFields.bindAutoCompletion(cbSalesResponsible, request -> {
            List<Employee> result = searchDataSalesRep(request.getUserText());
            if (result.size() > 25) {
                return result.subList(0, 25);
            } else {
                return result;
            }

        });

        // Stores the rep as the employee name followed by the id in parentheses. This is the only
        // place in this class that sets a non-empty rep.
        autoCompletionBindingSalesRes.setOnAutoCompleted(new EventHandler<AutoCompletionEvent<Employee>>() {
            @Override
            public void handle(AutoCompletionEvent<Employee> event) {
                sale.setSalesRep(event.getCompletion().getEmpName() + "(" + event.getCompletion().getEmpId() + ")");
            }
        });

        // Stock suggestions come from searchData, also capped at 25. Choosing one loads the
        // matching rows through populateSearch using the suggestion's unique string.
        AutoCompletionBinding<SearchClass> autoCompletionBinding = TextFields.bindAutoCompletion(SearchTextField, request -> {
            List<SearchClass> result = searchData(request.getUserText());
            if (result.size() > 25) {
                return result.subList(0, 25);
            } else {
                return result;
            }

        });
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionEvent<SearchClass>>() {
            @Override
            public void handle(AutoCompletionEvent<SearchClass> event) {
                populateSearch(event.getCompletion().getUniqueString());
            }

        });
        autoCompletionBinding.setPrefWidth(550);

        // A sale that is already created, which is a saved manual sale, cannot be resubmitted from
        // this button; only a notice is shown. Exceptions from makeSale are only logged.
        MakeSaleButton.setOnAction(event -> {
            try {
                if (this.sale.saleCreated) {
                    mainPage.showNotification(NotificationType.Information, "Sale requires approval", this);
                } else {
                    makeSale();
                }
            } catch (Exception ex) {
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        // While bound, the label follows the current sale's total. resetSale and
        // saleSelectionChanged unbind it and rebind it to another sale's total.
        this.TotalAmtTF.textProperty().bind(sale.totalAmountBinding);
        TotalAmtTF.addEventFilter(KeyEvent.KEY_TYPED, General.numeric_Validation(20));

        General.selectAll(SearchTextField);

        // Pressing Enter looks the text up with searPrecise and uses only the first match. A new
        // item becomes a fresh cart line, a duplicate of the sale item built from the stock row,
        // appended to the sale and shown as a SaleItemCart. An item already in the cart goes up by
        // one as long as it stays within stock. Example: cart quantity 3 with stock 3 gives 4 > 3,
        // so a not-enough-quantity notice appears and the cart is unchanged.
        SearchTextField.setOnAction(event -> {
            sale.manualEnt = false;
            this.currentUser.getParentCompany().getSalesMode();
            stockItemList.searPrecise(SearchTextField.getText());

            if (stockItemList.getOriginalList().size() > 0) {
                if (getCartStockItemList() == null) {
                    setCartStockItemList(new StockItemList(da));
                }

                com.sylator.santa.SaleItem saleItem1 = this.sale.getSaleItemsList().stream().filter(si -> si.getParentStockItem().getItemCode().equals(this.stockItemList.getOriginalList().get(0).getItemCode())).findAny().orElse(null);

                if (this.stockItemList.getOriginalList().get(0).getQuantity() > 0) {
                    if (saleItem1 == null) {
                        com.sylator.santa.SaleItem saleItem2 = this.sale.getSaleItems(stockItemList.getOriginalList()).get(0).duplicate();
                        this.sale.getSaleItemsList().add(this.sale.getSaleItemsList().size(), saleItem2);
                        getRepeatingVBAdded().getChildren().add(new SaleItemCart(saleItem2, this));
                    } else {
                        // Finds the cart control by item code among RepeatingVBAdded's children.
                        // The cast assumes that box holds only SaleItemCart nodes.
                        SaleItemCart cart = (SaleItemCart) this.getRepeatingVBAdded().getChildren().stream().filter(cat -> ((SaleItemCart) cat).saleItem.getParentStockItem().getItemCode().equals(saleItem1.getParentStockItem().getItemCode())).findAny().orElse(null);

                        if (cart.saleItem.getQuantity() + 1 <= this.stockItemList.getOriginalList().get(0).getQuantity()) {
                            cart.saleItem.setQuantity(cart.saleItem.getQuantity() + 1);
                        } else {
                            mainPage.showNotification(NotificationType.Information, "Not enough quantity to add for item " + SearchTextField.getText(), this);
                        }
                    }
                } else {
                    mainPage.showNotification(NotificationType.Information, "Not enough quantity to add for item " + SearchTextField.getText(), this);
                }
            } else {
                mainPage.showNotification(NotificationType.Information, "No item found for " + SearchTextField.getText(), this);
            }
            SearchTextField.clear();
            SearchTextField.requestFocus();
        });
        // Shares the main page's manual sale list, so changes made elsewhere to that list appear
        // here, and refresh redraws the cells.
        listManualSales.setItems(mainPage.manualSaleList.getOriginalList());
        // Each non-empty update builds a new PendingManualSaleItem for its sale. Empty cells clear
        // their text and graphic so a reused cell does not show a stale sale.
        listManualSales.setCellFactory(new Callback<ListView<Sale>, ListCell<Sale>>() {
            @Override
            public ListCell<Sale> call(ListView<Sale> param) {
                Tooltip tooltip = new Tooltip();
                ListCell<Sale> cell = new ListCell<Sale>() {
                    @Override
                    public void updateItem(Sale s, boolean empty) {
                        super.updateItem(s, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);

                        } else {
                            setText(null);
                            PendingManualSaleItem node = new PendingManualSaleItem(santa, s, SalesPane.this);
                            setTooltip(tooltip);
                            setGraphic(node);
                        }
                    }
                };
                return cell;
            }
        });
        SalesPane sp = this;
        // Selecting a manual sale opens it as a tab only when no SaleListItem in hbSales has the
        // same invoice number. The new tab becomes the current sale, and saleSelectionChanged
        // reloads the controls. Selecting a sale that is already open changes nothing, not even
        // the current sale.
        listManualSales.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Sale>() {
            @Override
            public void changed(ObservableValue<? extends Sale> observable, Sale oldValue, Sale newValue) {
                if (newValue != null) {
                    if (hbSales.getChildren().stream().filter(s -> s.getClass() == SaleListItem.class && ((SaleListItem) s).sale.getInvoiceNumber() == newValue.getInvoiceNumber()).count() == 0) {
                        sale = newValue;
                        hbSales.getChildren().add(new SaleListItem(sale, sp, true));
                        saleSelectionChanged();
                    }
                }
            }
        });

    }

    /**
     * Scales any image to exactly 200 by 200 pixels, ignoring its aspect ratio, into a new image
     * of the given type. The type must not be TYPE_CUSTOM, because the BufferedImage constructor
     * rejects it.
     */
    static BufferedImage resizeImage(BufferedImage originalImage, int type) {

        int IMG_WIDTH = 200;
        int IMG_HEIGHT = 200;

        BufferedImage resizedImage = new BufferedImage(IMG_WIDTH, IMG_HEIGHT, type);
        Graphics2D g = resizedImage.createGraphics();
        g.drawImage(originalImage, 0, 0, IMG_WIDTH, IMG_HEIGHT, null);
        g.dispose();

        return resizedImage;
    }

    /**
     * Lets the user pick several JPG or PNG files and replaces the sale's cheque images with
     * resized copies. Every file is read before the old images are cleared, so one file that
     * ImageIO cannot read stops the whole batch with an error and leaves the earlier images
     * attached. Cancelling the chooser returns null and changes nothing.
     */
    void uploadImage() {
        FileChooser fc = new FileChooser();
        FileChooser.ExtensionFilter ext1 = new FileChooser.ExtensionFilter("JPG files(*.jpg)", "*.jpg", "*.JPG");
        FileChooser.ExtensionFilter ext2 = new FileChooser.ExtensionFilter("PNG files(*.png)", "*.png", "*.PNG");
        fc.getExtensionFilters().addAll(
                ext1, ext2);
        List<File> files = fc.showOpenMultipleDialog(this.santa.stage);
        if (files == null) {
            return;
        }
        try {
            List<BufferedImage> imgs = new ArrayList<>();
            for (File file : files) {
                BufferedImage bf = ImageIO.read(file);
                if (bf == null) {
                    throw new IOException("Unable to read image " + file.getName());
                }
                // A type of 0 means TYPE_CUSTOM, which cannot be used to create the resized copy,
                // so such images are redrawn as ARGB.
                int type = bf.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : bf.getType();
                bf = resizeImage(bf, type);
                imgs.add(bf);
            }
            this.sale.img.clear();
            this.sale.img.addAll(imgs);
            if (!imgs.isEmpty()) {
                btnViewUplaod.setVisible(true);
                brnRemoveUpload.setVisible(true);
                btnUpload.setText("Edit Cheque");
            }
        } catch (Exception e) {
            Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, e);
            mainPage.showNotification(NotificationType.Error, e.getMessage() == null ? "Unable to read image" : e.getMessage(), this);
        }

    }

    /**
     * Sends an SMS through SyncData inside a background Service, behind a progress overlay. The
     * overlay is removed by whichever of the error, timeout or success callbacks fires, or by
     * onFailed if call() throws.
     */
    private void sendSMS() {

        JFXProgressBar progressIndicator = new JFXProgressBar();

        // A negative progress makes the bar indeterminate. The binding to the service's progress
        // below keeps it that way, because the task never reports progress.
        progressIndicator.setProgress(-1.0F);

        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);

        // Service.start runs the task on a background thread, so building SyncData and making the
        // request happen off the FX application thread.
        Service service = new Service() {
            protected Task createTask() {

                return new Task() {
                    protected Object call() throws Exception {

                        SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                        syncData.sendSMS("", new IDBEntity<String>() {
                            @Override
                            public void onError(String data) {
                                mainPage.showNotification(NotificationType.Error, data, SalesPane.this);
                                stackPane.getChildren().remove(box);
                            }

                            @Override
                            public void onTimeOut(String data) {
                                mainPage.showNotification(NotificationType.Error, "Timeout", SalesPane.this);
                                stackPane.getChildren().remove(box);
                            }

                            @Override
                            public void onSuccess(ObservableList<String> data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Success, "Message Sent", SalesPane.this);
                            }
                        });

                        return null;
                    }
                };
            }
        };
        progressIndicator.progressProperty().bind(service.progressProperty());
        // onFailed runs only when call() throws. Errors reported through the callbacks are handled
        // there, and the task still ends as succeeded.
        service.setOnFailed(failEvent -> {
            stackPane.getChildren().remove(box);
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SalesPane.this);
        });
        service.start();
    }

    /**
     * Uses the same overlay and Service pattern as sendSMS. Sends the store code and the sale's
     * HdInvoiceNo, and the success notice reports that the sale was resent for approval.
     */
    public void resendManualSaleMail(Sale s) {

        JFXProgressBar progressIndicator = new JFXProgressBar();

        progressIndicator.setProgress(-1.0F);

        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);

        Service service = new Service() {
            protected Task createTask() {

                return new Task() {
                    protected Object call() throws Exception {

                        SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                        syncData.resendManualSaleMail(currentUser.getParentCompany().getStoreCode(), s.getHdInvoiceNo(), new IDBEntity<String>() {
                            @Override
                            public void onError(String data) {
                                mainPage.showNotification(NotificationType.Error, data, SalesPane.this);
                                stackPane.getChildren().remove(box);
                            }

                            @Override
                            public void onTimeOut(String data) {
                                mainPage.showNotification(NotificationType.Error, "Timeout", SalesPane.this);
                                stackPane.getChildren().remove(box);
                            }

                            @Override
                            public void onSuccess(ObservableList<String> data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Success, "Sale with invoice number " + s.getHdInvoiceNo() + " resent for approval", SalesPane.this);
                            }
                        });

                        return null;
                    }
                };
            }
        };
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.setOnFailed(failEvent -> {
            stackPane.getChildren().remove(box);
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SalesPane.this);
        });
        service.start();
    }

    /**
     * After the user confirms, the sale is recorded as cancelled by the current user, flagged for
     * sync and given manual status Completed. saveAndRemove then saves it and drops it from the
     * manual list. Choosing cancel does nothing.
     */
    public void removeSale(PendingManualSaleItem pm) {
        new PromptDialog(santa, "Remove Sale", "Are you sure you want to delete this sale? ", stackPane,
                new DlgInterface() {
                    @Override
                    public void ok() {

                        try {
                            pm.sale.setSaleComment(currentUser.getUserName() + " removed sale");
                            pm.sale.setSaleStatus(SaleStatus.CANCELLED.name());
                            pm.sale.setSyncFlag(true);
                            pm.sale.setManualSaleStatus(ManualPendingStatus.Completed.name());
                            saveAndRemove(pm);
                        } catch (Exception ex) {
                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesPane.this);
                        }

                    }

                    @Override
                    public void cancel() {

                    }
                });
    }

    /**
     * Looks up one stock unit by its serial and adds it to the cart with a SaleItemSerial record.
     * A new item becomes a cart line holding that serial. An existing line gets the serial
     * appended and its quantity raised by one, unless the same serial is already on it. Unlike the
     * Enter handler, no stock quantity check is made here.
     */
    private void searchSerial() {
        sale.manualEnt = false;
        this.currentUser.getParentCompany().getSalesMode();
        stockItemList.selectWithSerial(SearchTextField.getText());

        if (stockItemList.getOriginalList().size() > 0) {

            if (getCartStockItemList() == null) {
                setCartStockItemList(new StockItemList(da));
            }

            com.sylator.santa.SaleItem saleItem1 = this.sale.getSaleItemsList().stream().filter(si
                    -> si.getParentStockItem().getItemCode().equals(this.stockItemList.getOriginalList().get(0).getItemCode())).findAny().orElse(null);

            if (saleItem1 == null) {
                com.sylator.santa.SaleItem saleItem2 = this.sale.getSaleItems(stockItemList.getOriginalList()).get(0).duplicate();
                SaleItemSerial serial = new SaleItemSerial(da);
                serial.setItemCode(saleItem2.getItemCode());
                serial.setQuantity(1);
                serial.setSaleItemCode(saleItem2.getCode());
                serial.setStatus(this.stockItemList.getOriginalList().get(0).status);
                serial.setSysSerial(this.stockItemList.getOriginalList().get(0).sysSerial);
                serial.setWhscode(this.stockItemList.getOriginalList().get(0).whsCode);

                // Warehouse code "02" sets the cns flag, "07" sets the dsp flag and any other code
                // sets the act flag, so exactly one of the three is set on each serial.
                if (serial.getWhscode().equals("02")) {
                    serial.cnsProperty().set(true);
                } else if (serial.getWhscode().equals("07")) {
                    serial.dspProperty().set(true);
                } else {
                    serial.actProperty().set(true);
                }

                serial.setSerial(this.stockItemList.getOriginalList().get(0).serial);
                saleItem2.getSerials().getOriginalList().add(serial);
                this.sale.getSaleItemsList().add(this.sale.getSaleItemsList().size(), saleItem2);
                getRepeatingVBAdded().getChildren().add(new SaleItemCart(saleItem2, this));
            } else {
                SaleItemCart cart = (SaleItemCart) this.getRepeatingVBAdded().getChildren().stream().filter(cat -> ((SaleItemCart) cat).saleItem.getParentStockItem().getItemCode().equals(saleItem1.getParentStockItem().getItemCode())).findAny().orElse(null);

                // Duplicate serials are found by an exact string match against the serials already
                // on this cart line.
                SaleItemSerial ss = cart.saleItem.getSerials().getOriginalList().stream().filter(p-> p.getSerial().equals(this.stockItemList.getOriginalList().get(0).serial)).findAny().orElse(null);
                
                if(ss==null){
                SaleItemSerial serial = new SaleItemSerial(da);
                serial.setItemCode(cart.saleItem.getItemCode());
                serial.setQuantity(1);
                serial.setSaleItemCode(cart.saleItem.getCode());
                serial.setStatus(this.stockItemList.getOriginalList().get(0).status);
                serial.setSysSerial(this.stockItemList.getOriginalList().get(0).sysSerial);
                serial.setWhscode(this.stockItemList.getOriginalList().get(0).whsCode);
                serial.setSerial(this.stockItemList.getOriginalList().get(0).serial);

                if (serial.getWhscode().equals("02")) {
                    serial.cnsProperty().set(true);
                } else if (serial.getWhscode().equals("07")) {
                    serial.dspProperty().set(true);
                } else {
                    serial.actProperty().set(true);
                }
                cart.saleItem.getSerials().getOriginalList().add(serial);
                cart.saleItem.setQuantity(cart.saleItem.getQuantity() + 1);
                }else{
                 mainPage.showNotification(NotificationType.Information, "Item with the same serial " + SearchTextField.getText() + " already exist", this);
                }
            }
        } else {
            mainPage.showNotification(NotificationType.Information, "No item found for " + SearchTextField.getText(), this);

        }
        SearchTextField.clear();
        SearchTextField.requestFocus();
    }

    /**
     * Loads every stock row through the empty-text branch of populateSearch.
     */
    public void searchAll() {
        populateSearch("");
    }

    @Override
    public void populateSearch(String SearchValue) {

        sale.manualEnt = false;
        String saleMode = this.currentUser.getParentCompany().getSalesMode();

        if (SearchValue.isEmpty()) {
            stockItemList.selectAll("Select * From StockItem", da.getEmptyParameterValues());
        } else {
            stockItemList = com.sylator.santa.StockItem.searchStock(SearchValue, da);

        }

        RepeatingVB.getChildren().clear();
        List<Node> children = new ArrayList<>();
        if (stockItemList.getOriginalList().size() > 0) {
            RepeatingVB.getChildren().clear();
            ObservableList<com.sylator.santa.SaleItem> saleItemsss = sale.getSaleItems(stockItemList.getOriginalList());

            for (com.sylator.santa.SaleItem saleItem : saleItemsss) {
                saleItem.hasQtyProperty().set(saleItem.getParentStockItem().getQuantity() > 0);
                // The row number is the item's 1-based position in a list rebuilt from the same
                // stock results.
                int serial = sale.getSaleItems(stockItemList.getOriginalList()).indexOf(saleItem) + 1;
                saleItemUI = new SaleItem(saleItem, this, saleMode, serial);
                Santa.setAnimation(saleItemUI, RepeatingVB, AnimationEnum.BOTOM);
                children.add(saleItemUI);
            }
            RepeatingVB.getChildren().addAll(children);

        } else {
            mainPage.showNotification(NotificationType.Information, "No item found", this);
        }

    }

    @Override
    public List<SearchClass> searchData(String searchString) {

        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        } else {
            try {
                return StockItemList.selectAutoComplete(searchString, da, false);
            } catch (SQLException ex) {
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
                return new ArrayList<>();
            }
        }
    }

    /**
     * Follows the same rules as searchData for null or empty text and SQL errors, but searches
     * employees marked as sales reps.
     */
    public List<Employee> searchDataSalesRep(String searchString) {

        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        } else {
            try {
                new EmployeeDataList(da);
                return EmployeeDataList.selectAutoCompleteSalesRep(searchString, da, false);
            } catch (SQLException ex) {
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
                return new ArrayList<>();
            }
        }
    }

    @Override
    public void saleSelectionChanged() {

        if (this.hbSales.getChildren().size() > 2 || sale.saleCreated) {
            this.TotalAmtTF.textProperty().unbind();
            RepeatingVB.getChildren().clear();

            RepeatingVBAdded.getChildren().clear();

            txtComment.setText(sale.getSaleComment());

            sale.isMakingSale = false;

            hbPayTerm.setVisible(false);

            tbCreditToken.setVisible(false);

            cbSalesResponsible.setText(sale.getSalesRep());

            for (com.sylator.santa.SaleItem saleItem : sale.getSaleItemsList()) {
                RepeatingVBAdded.getChildren().add(new SaleItemCart(saleItem, this));
            }

            // A stored payment term shows the term box and selects the combo entry with the same
            // key. If no entry matches, null is selected, which clears the selection.
            if (!sale.getPaymentTerm().isEmpty()) {
                hbPayTerm.setVisible(true);
                cbPaymentTerm.getSelectionModel().select(cbPaymentTerm.getItems().stream().filter(prdct
                        -> prdct.getKey().equals(sale.getPaymentTerm())).findAny().orElse(null));
            }

            // Selecting a credit entry runs the credit listener whenever the choice changes. Any
            // new choice other than "Others" clears the sale's payment term just restored above
            // and may change isManual, so the order of these two blocks matters.
            if (!this.sale.getCreditToken().isEmpty()) {
                tbCreditToken.setVisible(true);
                tbCreditToken.setText(sale.getCreditToken());
                cbCreditSale.getSelectionModel().select(cbCreditSale.getItems().stream()
                        .filter(prdct -> prdct.equals(sale.getCreditDescription())).findAny().orElse(null));
            } else {
                cbCreditSale.getSelectionModel().select(0);
            }

            this.TotalAmtTF.textProperty().bind(sale.totalAmountBinding);

            if (this.sale.saleCreated) {
                this.txtComment.setEditable(false);
                this.cbSalesResponsible.setEditable(false);
            } else {
                this.txtComment.setEditable(true);
                this.cbSalesResponsible.setEditable(true);
            }

        }
    }

    @FXML
    private void SearchButtonOnAction(ActionEvent event) {
        if (!SearchTextField.getText().isEmpty()) {
            populateSearch(SearchTextField.getText());
        }
    }

    /**
     * Saves the sale through a one-element SaleList marked Changed, then drops it from the main
     * page's manual list and resets the form. Any failure is logged and shown; if update throws,
     * the sale stays in the list.
     */
    public void saveAndRemove(PendingManualSaleItem pm) {
        try {

            pm.sale.setState(ObjectState.Changed);
            SaleList sl = new SaleList(da);
            sl.getOriginalList().add(pm.sale);
            sl.update();
            mainPage.manualSaleList.getOriginalList().remove(pm.sale);
            listManualSales.refresh();
            resetSale();
        } catch (Exception e) {
            Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, e);
            mainPage.showNotification(NotificationType.Error, e.getMessage(), SalesPane.this);
        }
    }

    /**
     * Posts the sale to the salesorder/createSalesorder endpoint off the FX thread. On success the
     * sale is marked Pending, saved locally and its cell redrawn. An error reading exactly "Read
     * timed out" is shown as a generic try-again message.
     */
    public void pushSale(Sale s) {

        JFXProgressBar progressIndicator = new JFXProgressBar();

        progressIndicator.setProgress(-1.0F);

        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);

        Service service = new Service() {
            protected Task createTask() {

                return new Task() {
                    protected Object call() throws Exception {
                        SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                        syncData.pushSales(null, s, "salesorder/createSalesorder", new IWebCallBack() {
                            @Override
                            public void onSuccess(String data) {

                                try {
                                    s.setManualSaleStatus(ManualPendingStatus.Pending.name());
                                    s.setState(ObjectState.Changed);
                                    SaleList saleList = new SaleList(da);
                                    saleList.getOriginalList().add(s);
                                    saleList.update();
                                    listManualSales.refresh();
                                    mainPage.showNotification(NotificationType.Success, "Operation Successful", SalesPane.this);
                                    stackPane.getChildren().remove(box);

                                } catch (Exception ex) {
                                    Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesPane.this);
                                }

                            }

                            @Override
                            public void onError(String data) {
                                mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, SalesPane.this);
                                stackPane.getChildren().remove(box);
                            }

                            @Override
                            public void onTimeOut(String data) {
                                mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesPane.this);
                                stackPane.getChildren().remove(box);
                            }

                        });

                        return null;
                    }
                };
            }
        };
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.setOnFailed(failEvent -> {
            stackPane.getChildren().remove(box);
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SalesPane.this);
        });
        service.start();
    }

    /**
     * Fetches the server copy of a manual sale, using the trimmed store code and the invoice
     * number as text in a JSON condition; invoice 42 is sent as "42". replaceManualSaleAndUpdate
     * copies the first result onto the local sale. No result gives a not-found notice.
     */
    public void loadSale(Sale s) {

        // The box is created before the try block so the catch can still remove it if setup
        // throws.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        VBox box = new VBox(progressIndicator);

        try {

            progressIndicator.setProgress(-1.0F);

            box.setAlignment(Pos.CENTER);
            progressContainer = box;
            stackPane.getChildren().add(box);

            Service service = new Service() {
                protected Task createTask() {

                    return new Task() {
                        protected Object call() throws Exception {

                            SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                            JSONObject jSONObject = new JSONObject()
                                    .put("storeId", s.getStoreCode().trim())
                                    .put("invoiceNumber", String.valueOf(s.getInvoiceNumber()));

                            String url = "salesorder/getSalesorder?condition=" + jSONObject.toString();
                            syncData.getSale(url, da, new ISaleCallBack() {
                                @Override
                                public void onSuccess(SaleList data) {

                                    stackPane.getChildren().remove(box);
                                    if (data.getOriginalList().size() > 0) {
                                        replaceManualSaleAndUpdate(s, data.getOriginalList().get(0));
                                    } else {
                                        mainPage.showNotification(NotificationType.Information, String.valueOf(s.getInvoiceNumber()) + " not found", SalesPane.this);
                                    }
                                }

                                @Override
                                public void onError(String data) {
                                    mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, SalesPane.this);
                                    stackPane.getChildren().remove(box);
                                }

                                @Override
                                public void onTimeOut(String data) {
                                    mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesPane.this);
                                    stackPane.getChildren().remove(box);
                                }
                            });

                            return null;
                        }
                    };
                }
            };
            progressIndicator.progressProperty().bind(service.progressProperty());
            service.setOnFailed(failEvent -> {
                stackPane.getChildren().remove(box);
                mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SalesPane.this);
            });
            service.start();
        } catch (Exception ex) {
            stackPane.getChildren().remove(box);
            Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Copies only approvals, rejected-by, sale id, manual status, sale status and sync flag from
     * newSale; items and amounts on OldSale stay as they are. The updated sale is saved, passed to
     * mainPage.updateSalesList, and its cell is redrawn. Failures are only logged.
     */
    public void replaceManualSaleAndUpdate(Sale OldSale, Sale newSale) {
        try {
            OldSale.setApprovals(newSale.getApprovals());
            OldSale.setSalesRejectedBy(newSale.getSalesRejectedBy());
            OldSale.setSaleId(newSale.getSaleId());
            OldSale.setManualSaleStatus(newSale.getManualSaleStatus());
            OldSale.setSaleStatus(newSale.getSaleStatus());
            OldSale.setSyncFlag(newSale.getSyncFlag());
            OldSale.setState(ObjectState.Changed);

            SaleList saleList = new SaleList(da);
            saleList.getOriginalList().add(OldSale);
            saleList.update();
            ArrayList<Sale> arr = new ArrayList();
            arr.add(OldSale);
            mainPage.updateSalesList(arr);
            listManualSales.refresh();
        } catch (Exception ex) {
            Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    @Override
    public void ValidateVoucher(String code) {
        dialog.close();
        sale.setPromoVoucherAmt(0.0);
        sale.setPromoVoucher("");
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0F);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        try {
                            // The code is appended as a path segment to the validation URL and
                            // sent as a GET from inside the task.
                            WebRequest reques = new WebRequest(WebRequest.VALIDATE_PROMOVOUCHER + "/"
                                    + code, RequestTypeEnum.GET, null, null, new IWebCallBack() {
                                @Override
                                public void onSuccess(String data) {
                                    try {
                                        JSONArray ra = new JSONArray(data);
                                        // An empty JSON array means the code is not valid.
                                        // Otherwise the first element supplies the voucher amount,
                                        // the code and the minimum sale amount.
                                        if (ra.length() > 0) {
                                            System.out.println("JSon " + ra.toString());
                                            sale.setPromoVoucherAmt(ra.getJSONObject(0).getDouble("promoVoucherAmt"));
                                            sale.setPromoVoucher(ra.getJSONObject(0).getString("code"));
                                            sale.minAmount = ra.getJSONObject(0).getDouble("minAmt");
                                            // The UI changes are posted with Platform.runLater so
                                            // they run on the FX application thread.
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                // Example: amountPaid 4,000 with minAmt 5,000 fails
                                                // this check, so the voucher is removed and the
                                                // payment dialog reopens with iscallback false. An
                                                // amount of 5,000 or more reopens it with iscallback
                                                // true.
                                                if (sale.getAmountPaid() >= sale.minAmount) {
                                                    showPayment(true);
                                                } else {
                                                    sale.setPromoVoucherAmt(0.0);
                                                    sale.setPromoVoucher("");
                                                    mainPage.showNotification(NotificationType.Error, "Sorry,voucher applicable to sale of " + General.toNaira() + General.formatDecimalToMoneyString(sale.minAmount) + " and above", SalesPane.this);
                                                    showPayment(false);
                                                }
                                            });

                                        } else {
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                mainPage.showNotification(NotificationType.Error, "Invalid Voucher", SalesPane.this);
                                                showPayment(false);
                                            });
                                        }

                                    } catch (Exception ex) {
                                        Logger.getLogger(PromoVoucher.class.getName()).log(Level.SEVERE, null, ex);
                                        Platform.runLater(() -> {
                                            showPayment(false);
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesPane.this);
                                        });

                                    }
                                }

                                @Override
                                public void onError(String data) {
                                    Platform.runLater(() -> {
                                        showPayment(false);
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, SalesPane.this);
                                    });
                                }

                                @Override
                                public void onTimeOut(String data) {
                                    Platform.runLater(() -> {
                                        showPayment(false);
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesPane.this);
                                    });

                                }
                            });
                            reques.execute(false);

                        } catch (Exception e) {
                            Platform.runLater(() -> {
                                showPayment(false);
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), SalesPane.this);
                                Logger.getLogger(SalesReturnPaneAudit.class
                                        .getName()).log(Level.SEVERE, null, e);
                            });
                        }
                        return null;
                    }
                };
            }
        };
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();
    }

    @Override
    public void MarkVoucherUsed() {
        try {
            int val = SaleList.selectLastInvoiceNumber(da);
            // Example: a database value of 0 with a company last invoice of 150 gives 151; a
            // database value of 200 gives 201.
            if (val > 0) {
                val += 1;
            } else {
                val = currentUser.getParentCompany().getLastInvoiceNumber() + 1;
            }
            JSONObject json = new JSONObject().put("invoiceNumber", val)
                    .put("dateUsed", new Timestamp(new Date().getTime())).put("isUsed", true)
                    .put("code", sale.getPromoVoucher()).put("storeName", this.currentUser.getParentCompany().getStoreName())
                    .put("customerName", sale.getParentCustomer().getName()).put("customerCode", sale.getParentCustomer().getPhoneNumber())
                    .put("storeUser", currentUser.getUserName());
            WebRequest reques = new WebRequest(WebRequest.MARK_PROMOVOUCHER, RequestTypeEnum.PUT, json.toString(), null, new IWebCallBack() {
                @Override
                public void onSuccess(String data) {

                    Platform.runLater(() -> {
                        done(1);
                    });
                }

                @Override
                public void onError(String data) {
                    Platform.runLater(() -> {

                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, SalesPane.this);

                    });
                }

                @Override
                public void onTimeOut(String data) {
                    Platform.runLater(() -> {
                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesPane.this);

                    });

                }
            });
            reques.execute(false);
        } catch (Exception ex) {
            Platform.runLater(() -> {
                Logger.getLogger(SalesPane.class
                        .getName()).log(Level.SEVERE, null, ex);
                mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesPane.this);
            });

        }

    }

    @Override
    public void resetSale() {
        cbPaymentTerm.getSelectionModel().select(-1);
        hbPayTerm.setVisible(false);
        brnRemoveUpload.setVisible(false);
        btnViewUplaod.setVisible(false);
        btnUpload.setText("Upload Cheque");
        RepeatingVBAdded.getChildren().clear();

        // The branch depends only on a description equal to "New Sale", not on whether that sale
        // has items, and only the first such sale found is reused.
        if (pendingSales.getSales().stream().filter(x -> x.getDescription().equals("New Sale")).findAny().orElse(null) == null) {
            this.sale = new Sale(da);
            this.pendingSales.getSales().add(this.sale);
            hbSales.getChildren().add(new SaleListItem(this.sale, this, true));
            cbCreditSale.getSelectionModel().select(0);
            tbCreditToken.setText("");
            txtComment.setEditable(true);
            cbSalesResponsible.setEditable(true);
        } else {
            this.sale = pendingSales.getSales().stream().filter(x -> x.getDescription().equals("New Sale")).findAny().orElse(null);

            if (!sale.getCreditToken().isEmpty()) {
                tbCreditToken.setText(sale.getCreditToken());
                // Selecting the stored credit description runs the credit listener, which sets the
                // token field, term box and isManual for that choice.
                cbCreditSale.getSelectionModel().select(sale.getCreditDescription());
            } else {
                cbCreditSale.getSelectionModel().select(0);
            }

            tbCreditToken.setVisible(cbCreditSale.getSelectionModel().getSelectedIndex() != 0);
            if (!sale.getPaymentTerm().isEmpty()) {
                cbPaymentTerm.getSelectionModel().select(new NameValueObject(sale.getPaymentTerm(), sale.getPaymentTermDescription(), this.da));
                hbPayTerm.setVisible(true);
            } else {
                hbPayTerm.setVisible(false);
            }

            if (!sale.img.isEmpty()) {
                brnRemoveUpload.setVisible(true);
                btnViewUplaod.setVisible(true);
                btnUpload.setText("Edit Cheque");
            }

            for (com.sylator.santa.SaleItem saleItem : sale.getSaleItemsList()) {
                RepeatingVBAdded.getChildren().add(new SaleItemCart(saleItem, this));
            }

        }
        cbSalesResponsible.setText(sale.getSalesRep());
        txtComment.setText(sale.getSaleComment());
        sale.isMakingSale = false;
        TotalAmtTF.textProperty().unbind();
        this.TotalAmtTF.textProperty().bind(sale.totalAmountBinding);
        this.stockItemList = new StockItemList(da);
        RepeatingVB.getChildren().clear();
        SearchTextField.setText("");

    }

    /**
     * Opens the payment options and blocks in showAndWait until the dialog closes. If it closes
     * through Cancel, an approval that makeSale set to "automatic" is undone, returning the sale
     * to PENDING and Created status. Any other result leaves the sale as it is.
     */
    public void showPayment(boolean iscallback) {
        dialog = new Dialog();
        dialog.initStyle(StageStyle.DECORATED);
        dialog.initOwner(this.santa.stage);
        dialog.setTitle("Payment Option");
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(new PaymentOptionPane(this, iscallback));
        ButtonType cancelBtn = new ButtonType("Cancel");
        dialog.getDialogPane().getButtonTypes().addAll(cancelBtn);
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == cancelBtn) {
            if (sale.getApprovals().equals("automatic")) {
                sale.setApprovals("");
                sale.setApprovingComment("");
                sale.setSaleStatus(SaleStatus.PENDING.name());
                sale.setManualSaleStatus(ManualPendingStatus.Created.name());

            }

        }
    }

    /**
     * Validates the form, then decides whether money must be taken. isToMenu is cleared first so
     * validateControl runs its full checks. Example: a plain sale with no term and no token opens
     * the payment dialog, while an "Others" credit sale with a term goes straight to done(1).
     */
    public void makeSale() throws Exception {
        this.mainPage.isToMenu = false;
        if (validateControl()) {
            // The first test is true for non-manual sales and for manual sales that need no
            // approval. Example: a manual sale priced below its selling price makes
            // isManualWithoutApproval false, so done(1) runs and the sale joins the manual list.
            if (!(sale.getIsManual() && !isManualWithoutApproval()) && sale.getPaymentTerm().isEmpty() && (tbCreditToken.getText().isEmpty() || cbCreditSale.getSelectionModel().getSelectedItem().equals("Voucher"))) {
                //Show Payment Option Pane

                if (isManualWithoutApproval()) {
                    // A manual sale with no price drop or quantity change is approved
                    // automatically here. showPayment reverts this if its dialog is cancelled.
                    sale.setApprovals("automatic");
                    sale.setApprovingComment("Since price sold is  greater than selling price, sale does not need approval.");
                    sale.setSaleStatus(SaleStatus.APPROVED.name());
                    sale.setManualSaleStatus(ManualPendingStatus.Completed.name());
                }

                showPayment(false);

            } else {
                done(1); //credit or manual sale, no payment required
            }

        }
    }

    @Override
    void closeNotification() {
        mainPage.closeNotification();
    }

    @Override
    public void searchCustomer(final String text) {

        dialog.close();
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1.0F);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {

                        try {

                            // text must be non-empty. One leading '0' is dropped, so "0123" is
                            // searched as "123", while the dialog later receives the original
                            // text.
                            String serachText = text.charAt(0) == '0' ? text.substring(1) : text;

                            SyncData syncData = new SyncData(santa, da, currentUser.getParentCompany());
                            syncData.getCustomer(serachText, new IDBEntity<com.sylator.santa.Customer>() {
                                @Override
                                public void onError(String data) {
                                    Platform.runLater(() -> {
                                        showDialog(null);
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, SalesPane.this);
                                    });

                                }

                                @Override
                                public void onTimeOut(String data) {
                                    Platform.runLater(() -> {
                                        showDialog(null);
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesPane.this);
                                    });

                                }

                                @Override
                                public void onSuccess(ObservableList<com.sylator.santa.Customer> data) {
                                    Platform.runLater(() -> {
                                        if (data.isEmpty()) {
                                            showDialog(null);
                                            mainPage.showNotification(NotificationType.Information, "No cutomer found", SalesPane.this);
                                        } else {
                                            showDialog(text);
                                        }
                                        stackPane.getChildren().remove(box);
                                    });

                                }
                            });

                        } catch (JSONException ex) {
                            Platform.runLater(() -> {
                                showDialog(null);
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesPane.this);
                            });

                        }
                        return null;
                    }
                };
            }
        };

        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();

    }

    @Override
    public void showDialog(String cust) {
        dialog = new Dialog();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(this.santa.stage);
        dialog.setTitle("Search Customer");
        dialog.setResizable(true);

        dialog.getDialogPane().setContent(new SearchCustomerPane(this, cust));

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
        dialog.show();
    }

    /**
     * Shows a success notice, then the invoice report for ss in a resizable dialog sized from
     * Santa's dialog dimensions. Report or I/O failures are only logged, after the success notice
     * has already appeared.
     */
    public void printInvoice(Sale ss) {

        try {

            mainPage.showNotification(NotificationType.Success, "Operation Successful", this);
            dialog = new Dialog();
            dialog.initStyle(StageStyle.DECORATED);
            dialog.initOwner(this.santa.stage);
            dialog.setTitle("Invoice");
            dialog.setResizable(true);
            dialog.getDialogPane().setPrefHeight(Santa.dialogHeight.floatValue());
            dialog.getDialogPane().setPrefWidth(Santa.dialogWidth.floatValue());
            dialog.getDialogPane().setContent(new ReportPane(santa, ReportType.Invoice, ss, null, null, null));
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
            dialog.show();
        } catch (JRException ex) {
            Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Removes the first SaleListItem tab that matches the current sale: by customer name while its
     * invoice number is still 0, otherwise by invoice number. With no match, remove receives null
     * and nothing is removed.
     */
    public void removeSaleFromTopSaleList() {
        this.hbSales.getChildren().remove(this.hbSales.getChildren().stream().filter(prdct -> prdct instanceof SaleListItem
                && (sale.getInvoiceNumber() == 0
                ? ((SaleListItem) prdct).sale.getCustomerName().equals(sale.getCustomerName())
                : ((SaleListItem) prdct).sale.getInvoiceNumber() == sale.getInvoiceNumber()))
                .findAny().orElse(null));

    }

    @Override
    public void done(int flag) {
        if (flag == 1) {

            if (dialog != null && dialog.isShowing()) {
                dialog.close();
            }

            // Disables the form while the sale is saved. Every exception is caught below, so the
            // form is re-enabled on both paths.
            container.setDisable(true);

            try {

                sale.setSalesChannel("Retail");
                sale.setStoreCode(santa.currentUser.getParentCompany().getStoreCode());
                sale.storeName = (santa.currentUser.getParentCompany().getStoreName());
                LocalDateTime date = LocalDateTime.now();

                // The transaction date and an empty rep are set only for sales not yet created, so
                // a created manual sale completed after approval keeps its first date. The date is
                // the company's current business day at the wall-clock time: a clock of 14:05:09
                // gives that business day at 14:05:09.
                if ((sale.getIsManual() && !sale.saleCreated) || !sale.getIsManual()) {
                    if (this.cbSalesResponsible.getText().isEmpty()) {
                        sale.setSalesRep("");
                    }
                    sale.setTransactionDate(Timestamp.valueOf(santa.currentUser.getParentCompany().getCurrentDay().atTime(date.getHour(), date.getMinute(), date.getSecond())));
                }

                sale.setCostCenter(santa.currentUser.getParentCompany().getCostCenter());
                sale.setParentCompany(currentUser.getParentCompany());
                sale.setLocationCode(santa.currentUser.getParentCompany().getLocationCode());

                // Any credit choice except "No Credit" stores the credit type and token and forces
                // the sale to manual.
                if (!this.cbCreditSale.getSelectionModel().getSelectedItem().equals("No Credit")) {
                    sale.setCreditDescription(this.cbCreditSale.getSelectionModel().getSelectedItem());
                    sale.setCreditToken(this.tbCreditToken.getText());
                    sale.setIsManual(true);
                }

                sale.makeSale(currentUser);

                // If makeSale leaves HdInvoiceNo empty, the numeric invoice number is used as text
                // instead.
                if (sale.getHdInvoiceNo().isEmpty()) {
                    sale.setHdInvoiceNo(String.valueOf(sale.getInvoiceNumber()));
                }

                Sale saleForRpt = sale.CloneForInvoice();
                saleForRpt.setDbAccess(da);

                //Clone cannot copy serials from sale onto saleforRpt ,reset explicity
                saleForRpt.setSaleItemsList(sale.getSaleItemsList());

                // Removed from pendingSales and the tab row before resetSale runs, so resetSale
                // cannot pick this sale again.
                pendingSales.getSales().remove(sale);
                removeSaleFromTopSaleList();

                // isManualWithoutApproval still reads tbCreditToken at this point, so the token
                // typed for this sale decides this branch.
                if (this.sale.getIsManual() && !this.sale.saleCreated && !isManualWithoutApproval()) {
                    sale.saleCreated = true;
                    this.mainPage.manualSaleList.getOriginalList().add(0, sale);
                    listManualSales.refresh();
                    resetSale();
                } else {

                    if (this.sale.getIsManual() && this.sale.saleCreated) {
                        this.mainPage.manualSaleList.getOriginalList().remove(sale);
                        listManualSales.refresh();
                    }

                    resetSale();
                    printInvoice(saleForRpt);

                }

            } catch (Exception e) {
                // The exception class is compared exactly. Only NotEnoughQtyException itself gets
                // this fixed message; any other exception, subclasses included, shows its own
                // message.
                if (NotEnoughQtyException.class == e.getClass()) {
                    mainPage.showNotification(NotificationType.Error, "Maximum days set for direct purchase Exceeded", this);
                } else {
                    mainPage.showNotification(NotificationType.Error, e.getMessage(), this);
                }
            }

            container.setDisable(false);
        }
    }

    // A manual sale needs no approval when no item differs in quantity or is sold below its selling price, and no credit token is given
    public boolean isManualWithoutApproval() {
        // Example: a line with equal quantities and a variable price of 1,200 against a selling
        // price of 1,000 is not counted. With no other lines and an empty token, a manual sale
        // then needs no approval.
        return sale.getSaleItemsList().stream().filter(sf -> sf.getTotalQty() != sf.getParentStockItem().totalQty || sf.getVariablePrice() < sf.getParentStockItem().getSellingPrice()).count() == 0
                && sale.getIsManual() && tbCreditToken.getText().isEmpty();
    }

    @Override
    boolean validateControl() {
        errorMessage = "";
        needToSave = false;

        if (this.mainPage.isToMenu) {
            return true;
        } else {
            if (sale.getSaleItemsList().isEmpty()) {
                errorMessage += "No item selected to sell \n";
                mainPage.showNotification(NotificationType.Error, errorMessage, this);
                return false;
            }

            if (sale.getSalesRep().isEmpty()) {
                errorMessage += "Please select sales responsible";
                mainPage.showNotification(NotificationType.Error, errorMessage, this);
                return false;
            }

            // Serial counts are checked only on lines that have at least one serial. A line with 2
            // serials and quantity 3 fails; a line with none passes.
            if (sale.getSaleItemsList().stream().filter(p -> p.getSerials().getOriginalList().size() > 0 && p.getSerials().getOriginalList().size() != p.getTotalQty()).findAny().orElse(null) != null) {
                errorMessage += "One or more item(s) has serial(s) less than the quantity";
                mainPage.showNotification(NotificationType.Error, errorMessage, this);
                return false;

            }

            if (sale.getIsManual() && (sale.getSaleComment() == null || sale.getSaleComment().isEmpty())) {
                errorMessage += "Please enter reason(s) for manual sale \n";
                mainPage.showNotification(NotificationType.Error, errorMessage, this);
                return false;
            }

            if (sale.getParentCustomer() == null) {
                errorMessage += "Please select customer \n";
            }

            if (this.cbCreditSale.getSelectionModel().getSelectedIndex() > 0 && !cbCreditSale.getSelectionModel().getSelectedItem().equals("Others") && this.tbCreditToken.getText().isEmpty()) {
                errorMessage += "Please supply token for credit/voucher sale \n";
            }

            if (cbCreditSale.getSelectionModel().getSelectedItem().equals("Others") && sale.getPaymentTerm().isEmpty()) {
                errorMessage += "Please select payment term for the sale \n";
            }

            // The total label text is parsed after removing commas, so "1,250.00" gives 1250.0.
            // Zero or negative totals are rejected.
            if (Double.valueOf(this.TotalAmtTF.getText().replace(",", "")) == 0 || Double.valueOf(this.TotalAmtTF.getText().replace(",", "")) < 0) {
                errorMessage += "Please specify amount recieved from the customer";
            }

            if (!errorMessage.equals("")) {
                this.mainPage.showNotification(NotificationType.Error, errorMessage, this);
                return false;
            }
        }

        return true;
    }

    @Override
    void yes() {
        try {
            Sale current = sale;
            makeSale();
            if (!current.isSold)
                return;
            this.mainPage.isToMenu = true;
            closeNotification();
            this.mainPage.hbCenter.setContent(mainPage.menuControl);
            this.mainPage.hbBottom.setVisible(false);
        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
        }

    }

    @Override
    void no() {
        this.mainPage.isToMenu = true;
        closeNotification();
        this.mainPage.hbCenter.setContent(mainPage.menuControl);
        this.mainPage.hbBottom.setVisible(false);
    }

    @Override
    void completeControl() {
        this.mainPage.isToMenu = false;
        mainPage.showNotification(NotificationType.Warning, "Do you want to make sale for the selected item(s)", this);
    }

    private void loadAccountDetails() {
        lst = new AccountDetailDataList(da);
        lst.selectAll("Select * From AccountDetail ", da.getEmptyParameterValues());
        List<Node> children = new ArrayList<>();
        for (AccountDetail accountDetail : lst.getOriginalList()) {
            children.add(new AccountDetailItemPane(accountDetail));

        }

    }

    @Override
    public Santa getSanta() {
        return santa;
    }

    @Override
    public Sale getSale() {
        return sale;
    }

    @Override
    public HBox getHbSales() {
        return hbSales;
    }

    @Override
    public void setSale(Sale s) {
        sale = s;
    }

    @Override
    public Dialog getDialog() {
        return dialog;
    }

    @Override
    public MainPage getMainPage() {
        return mainPage;
    }

    @Override
    public PendingSales getPendingSale() {
        return pendingSales;
    }

    @Override
    public StockItemList getCartStockItemList() {
        return cartStockItemList;
    }

    @Override
    public void setCartStockItemList(StockItemList stckLst) {
        cartStockItemList = stckLst;
    }

    @Override
    public VBox getRepeatingVBAdded() {
        return RepeatingVBAdded;
    }

    @Override
    public StackPane getStackPane() {
        return this.stackPane;
    }
}
