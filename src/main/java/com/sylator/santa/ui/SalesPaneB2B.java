/*
 * Drives a business-to-business sale screen loaded from SalesPaneB2B.fxml. The user finds stock
 * items through autocomplete, the search button or an exact code typed into the search field, and
 * builds a cart of sale items on the current Sale. The user then picks a customer, a credit
 * option, a payment term and optional cheque images, and completes the sale through makeSale,
 * showPayment and done. The field sale is the state every handler reads and writes; resetSale,
 * setSale and a manual-sale list selection swap in another Sale, so the total label binding is
 * rebound where that happens. Network work runs in javafx Service tasks that lay a progress bar
 * over stackPane and remove it in their callbacks, while manual sales live in
 * mainPage.manualSaleList and are drawn in listManualSales.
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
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

import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FXML Controller class
 */
public class SalesPaneB2B extends UIParent implements ISalePane {

    @FXML
    public StackPane stackPane;
    @FXML
    public VBox RepeatingVB;
    @FXML
    public VBox RepeatingVBAdded;
    @FXML
    private JFXComboBox<Employee> tbSalesRep;
    @FXML
    private JFXButton btnUpload;
    @FXML
    private JFXButton brnRemoveUpload;
    @FXML
    private JFXButton btnViewUplaod;
    @FXML
    private JFXTextField tbCreditToken;
    @FXML
    private JFXComboBox<String> cbCreditSale;
    @FXML
    private TextField SearchTextField;
    @FXML
    JFXComboBox<NameValueObject> cbPaymentTerm;
    @FXML
    private Button SearchButton;
    @FXML
    private ProgressIndicator pi;
    @FXML
    private Label TotalAmtTF;
    @FXML
    private ImageView sellimg;
    @FXML
    private ImageView imgCartCount;
    @FXML
    private Label nairaTotal;
    @FXML
    public FlowPane flowPane;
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
    private BorderPane repeaingContainer;
    @FXML
    private ScrollPane container;

    /**
     * Holds the SaleItem row most recently built by populateSearch; each pass of its loop
     * overwrites it, so after a search it refers to the last result row.
     */
    private SaleItem saleItemUI;
    /**
     * The Sale the screen is editing. TotalAmtTF is bound to this object's totalAmountBinding, so
     * code that replaces it (resetSale, saleSelectionChanged) unbinds and rebinds the label to
     * follow the new object.
     */
    public Sale sale;
    private com.sylator.santa.Customer customer;
    /**
     * Search results. populateSearch replaces the whole list when given a search value and reloads
     * it in place when given an empty one; the search-field handler reuses it through searPrecise
     * and reads only its first entry; resetSale resets it to a fresh empty list.
     */
    public StockItemList stockItemList;
    /**
     * Created lazily by the search-field handler the first time it is null, and otherwise only
     * read and written through the ISalePane getter and setter.
     */
    public StockItemList cartStockItemList;
    private CustomerDataList customerDataList;
    private com.sylator.santa.CustomerPayment customerPayment;
    private CustomerPaymentDataList cpdl;
    private ArrayList<ParameterValue> tempParamValue = new ArrayList<ParameterValue>();
    /**
     * Refers to the overlay box added by the most recent resendManualSaleMail, sendSMS, pushSale
     * or loadSale call; ValidateVoucher and searchCustomer add their overlays without storing them
     * here.
     */
    VBox progressContainer;
    @FXML
    private VBox saleAccNameContainer;
    @FXML
    private CheckBox chkFullyPaid;
    @FXML
    private TextArea txtComment;
    StringConverter<? extends Number> fConverter
            = new FloatStringConverter();
    StringConverter<? extends Number> dConverter
            = new DoubleStringConverter();

    /**
     * Every open sale that has a SaleListItem in hbSales. resetSale removes the sold ones and
     * reuses the one whose description is "New Sale" instead of creating another.
     */
    public PendingSales pendingSales;
    AccountDetailDataList lst;
    /**
     * One shared reference for the payment, customer search, cheque viewer and invoice dialogs;
     * each opening overwrites it. ValidateVoucher and searchCustomer close it without a null
     * check, so they run only after one of these dialogs has been opened.
     */
    public javafx.scene.control.Dialog<com.sylator.santa.Customer> dialog;
    ObservableList<NameValueObject> channnels = FXCollections.observableArrayList();
    ObservableList<NameValueObject> paymentTerms = FXCollections.observableArrayList();
    @FXML
    public JFXListView<Sale> listManualSales;

    /**
     * Upload button text for a sale without cheque images, also used as the title of the image
     * viewer dialog.
     */
    final String CHEQUE_TEXT = "Upload Cheque";
    boolean isResetSale = false;
    Double keepAmnthPaid = 0d;

    public SalesPaneB2B(Santa app) throws Exception {
        super("SalesPaneB2B.fxml", app);

        title = "B2B Sale Page";
        // The first sale of the screen is flagged B2B here and, further down, added to
        // pendingSales and shown as the first SaleListItem in hbSales.
        sale = new Sale(da);
        sale.isB2BProperty().set(true);
        btnViewUplaod.setVisible(false);
        brnRemoveUpload.setVisible(false);
        // Uploading replaces the sale's image list rather than appending to it; see uploadImage.
        btnUpload.setOnAction(eevent -> {
            uploadImage();
        });

        // Payment terms are read through StockItemList.selectAllNameValue with the table and
        // column names PaymentTerm and Description; saleSelectionChanged later matches a sale's
        // term against these items by key.
        List<NameValueObject> paymentModes = StockItemList.selectAllNameValue(da, "PaymentTerm", "PaymentTerm", "Description");
        ObservableList<NameValueObject> obPT = FXCollections.observableArrayList(paymentModes);
        cbPaymentTerm.setItems(obPT);
        btnUpload.setText("Upload Cheque");
        // Shows each attached image scaled into a 300 by 300 box that keeps its ratio, stacked
        // vertically in a FlowPane, inside a decorated dialog that offers only Cancel.
        btnViewUplaod.setOnAction(e -> {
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
            dialog = new Dialog<>();
            dialog.initStyle(StageStyle.DECORATED);
            dialog.initOwner(santa.stage);
            dialog.setTitle(CHEQUE_TEXT);
            dialog.setResizable(true);
            dialog.getDialogPane().setContent(bp);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
            dialog.show();
        });

        // Clearing the images also restores the initial button state: view and remove hidden and
        // the upload text back to CHEQUE_TEXT, the same state resetSale sets.
        brnRemoveUpload.setOnAction(e -> {
            sale.img.clear();
            brnRemoveUpload.setVisible(false);
            btnViewUplaod.setVisible(false);
            btnUpload.setText(CHEQUE_TEXT);
        });
        // The token field is shown only while a credit option is chosen. The start-up check and
        // resetSale test for index 0, while the listener below tests for the text "No Credit", so
        // both agree as long as the first entry of General.getCredits() is that text.
        cbCreditSale.setItems(General.getCredits());
        cbCreditSale.getSelectionModel().select(0);
        tbCreditToken.setVisible(cbCreditSale.getSelectionModel().getSelectedIndex() != 0);
        cbCreditSale.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.equals("No Credit")) {
                    tbCreditToken.setVisible(true);
                } else {
                    tbCreditToken.setVisible(false);
                }
            }

        });
        stockItemList = new StockItemList(da);
        customerDataList = new CustomerDataList(da);
        cpdl = new CustomerPaymentDataList(da);
        customerPayment = new com.sylator.santa.CustomerPayment(da);
        nairaTotal.setText(General.toNaira());
        // The payment-term row stays hidden until saleSelectionChanged or resetSale shows a sale
        // that already carries a term.
        hbPayTerm.setVisible(false);
        SearchTextField.requestFocus();

        // Employees ordered by empId fill the sales-rep combo; the sale starts with an empty rep
        // id until one is picked, and the combo listener then writes the chosen empId into the
        // sale.
        EmployeeDataList employeeDataList = new EmployeeDataList(da);
        employeeDataList.selectAll("Select * from Employee order by empId asc", da.getEmptyParameterValues());
        tbSalesRep.setItems(employeeDataList.getOriginalList());
        sale.setSalesRep("");
        pendingSales = new PendingSales();
        pendingSales.getSales().add(sale);
        hbSales.getChildren().add(new SaleListItem(sale, this, false));

        // Only non-empty text is copied into the sale, so erasing the text area leaves the
        // previous comment on the sale rather than clearing it.
        txtComment.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.isEmpty()) {
                    sale.setSaleComment(newValue);
                }
            }

        });
        // Mirrors the total label into amountPaid after removing thousands separators, for example
        // "12,500.00" becomes 12500.0. Because the label is bound to the sale total below,
        // amountPaid follows every total change without user input.
        TotalAmtTF.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.isEmpty()) {
                    sale.amountPaidProperty().set(Double.valueOf(newValue.replace(",", "")));
                }
            }

        });
        customerDataList.SelectAll();
        // Suggestions come from searchData and are cut to the first 25; 40 matches would show only
        // subList(0, 25), and 10 matches are shown as they are.
        AutoCompletionBinding<SearchClass> autoCompletionBinding = TextFields.bindAutoCompletion(SearchTextField,
                request -> {
                    List<SearchClass> result = searchData(request.getUserText());
                    return result.size() > 25 ? result.subList(0, 25) : result;
                });

        // Choosing a suggestion passes its unique string to populateSearch, which rebuilds the
        // result rows in RepeatingVB.
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<SearchClass>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<SearchClass> event) {
                populateSearch(event.getCompletion().getUniqueString());
            }
        });

        autoCompletionBinding.setPrefWidth(550);

        // Any exception from makeSale is only logged here; user-facing messages come from
        // validateControl and done.
        MakeSaleButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    makeSale();
                } catch (Exception ex) {
                    Logger.getLogger(SalesPaneB2B.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        });

        TotalAmtTF.textProperty().bind(sale.totalAmountBinding);
        // Raw listener: the new value is cast to Employee and its empId becomes the sale's rep, so
        // each programmatic selection such as the one in setSale also rewrites the rep.
        tbSalesRep.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                sale.setSalesRep(((Employee) newValue).getEmpId());
            }
        });
        TotalAmtTF.addEventFilter(KeyEvent.KEY_TYPED, General.numeric_Validation(20));

        General.selectAll(SearchTextField);
        // Enter in the search field adds one unit of an item by exact code using the first
        // searPrecise match. No match shows "No item found"; zero stock shows not enough quantity;
        // an item not yet in the cart gets a duplicated SaleItem appended plus a SaleItemCart row.
        // An item already in the cart gains one unit only while that stays within stock, so with
        // stock 3 and 3 in the cart the message is shown. The field is cleared and refocused each
        // time, ready for the next entry.
        SearchTextField.setOnAction(ev -> {
            sale.manualEnt = false;
            String salesMode = currentUser.getParentCompany().getSalesMode();
            stockItemList.searPrecise(SearchTextField.getText());

            if (stockItemList.getOriginalList().size() > 0) {
                if (getCartStockItemList() == null) {
                    setCartStockItemList(new StockItemList(da));
                }
                // The cart match is by item code, so the same item is never added as two cart
                // lines from this handler.
                com.sylator.santa.SaleItem saleItem1 = sale.getSaleItemsList().stream().filter(si -> si.getParentStockItem().getItemCode().equals(stockItemList.getOriginalList().get(0).getItemCode())).findAny().orElse(null);
                if (stockItemList.getOriginalList().get(0).getQuantity() > 0) {
                    if (saleItem1 == null) {//Not found ,then add
                        com.sylator.santa.SaleItem saleItem2 = sale.getSaleItems(stockItemList.getOriginalList()).get(0).duplicate();
                        sale.getSaleItemsList().add(sale.getSaleItemsList().size(), saleItem2);
                        getRepeatingVBAdded().getChildren().add(new SaleItemCart(saleItem2, this));
                    } else {//Item found for update, increase quantity
                        // Every child of RepeatingVBAdded is cast to SaleItemCart while searching
                        // for the row with the same item code, so that box must hold only cart
                        // rows.
                        SaleItemCart cart = (SaleItemCart) getRepeatingVBAdded().getChildren().stream().filter(cat -> ((SaleItemCart) cat).saleItem.getParentStockItem().getItemCode().equals(saleItem1.getParentStockItem().getItemCode())).findAny().orElse(null);
                        if ((cart.saleItem.getQuantity() + 1) <= stockItemList.getOriginalList().get(0).getQuantity()) {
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
        // Shares mainPage.manualSaleList's observable list, so additions and removals there show
        // up here at once; refresh() calls elsewhere redraw cells after a sale changes in place.
        listManualSales.setItems(mainPage.manualSaleList.getOriginalList());
        // Each non-empty cell builds a new PendingManualSaleItem on every update and hands it this
        // pane, so its actions call back into removeSale, pushSale, loadSale and the other public
        // methods here.
        listManualSales.setCellFactory(new Callback<ListView<Sale>, ListCell<Sale>>() {
            @Override
            public ListCell<Sale> call(ListView<Sale> param) {

                Tooltip tooltip = new Tooltip();
                final ListCell<Sale> cell = new ListCell<Sale>() {

                    @Override
                    public void updateItem(Sale s, boolean empty) {
                        super.updateItem(s, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(null);
                            PendingManualSaleItem node = new PendingManualSaleItem(santa, s, SalesPaneB2B.this);
                            setTooltip(tooltip);
                            setGraphic(node);
                        }
                    }
                };
                return cell;
            }
        });
        // Keeps a reference to this pane for use inside the anonymous listener, where this would
        // mean the listener.
        SalesPaneB2B sp = this;
        // Opening a manual sale makes it current only if no SaleListItem in hbSales has the same
        // invoice number. The sale then gets its own SaleListItem and saleSelectionChanged redraws
        // the cart, so selecting an already open sale again does nothing.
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
     * Lets the user pick several JPG or PNG files; cancelling returns null and leaves the sale's
     * images unchanged.
     */
    void uploadImage() {
        FileChooser fc = new FileChooser();
        FileChooser.ExtensionFilter ext1 = new FileChooser.ExtensionFilter("JPG files(*.jpg)", "*.jpg", "*.JPG");
        FileChooser.ExtensionFilter ext2 = new FileChooser.ExtensionFilter("PNG files(*.png)", "*.png", "*.PNG");
        fc.getExtensionFilters().addAll(ext1, ext2);
        List<File> file = fc.showOpenMultipleDialog(santa.stage);
        if (file == null) {
            return;
        }
        try {
            // Images are collected in a local list and swapped in only after all have been read,
            // so one unreadable file leaves the earlier images in place. ImageIO.read returns null
            // for a format it cannot decode; the getType call then throws, and the catch shows the
            // error.
            List<BufferedImage> images = new ArrayList<>();
            for (File files : file) {
                BufferedImage bf = ImageIO.read(files);
                // Type 0 is BufferedImage.TYPE_CUSTOM, which is mapped to TYPE_INT_ARGB before
                // SalesPane.resizeImage is called.
                int type = bf.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : bf.getType();
                bf = SalesPane.resizeImage(bf, type);
                images.add(bf);
            }
            sale.img.clear();
            sale.img.addAll(images);
            btnViewUplaod.setVisible(true);
            brnRemoveUpload.setVisible(true);
            btnUpload.setText("Edit Cheque");
        } catch (Exception eve) {
            mainPage.showNotification(NotificationType.Error, "Unable to read the selected image(s)", this);
        }
    }

    /**
     * Asks the server to resend the approval mail for a manual sale identified by store code and
     * the sale's hd invoice number. An indeterminate bar covers stackPane until the success, error
     * or timeout callback, or the service's failure handler, removes it.
     */
    public void resendManualSaleMail(Sale s) {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                        syncData.resendManualSaleMail(currentUser.getParentCompany().getStoreCode(), s.getHdInvoiceNo(), new IDBEntity<String>() {
                            @Override
                            public void onError(String data) {
                                mainPage.showNotification(NotificationType.Error, data, SalesPaneB2B.this);
                                stackPane.getChildren().remove(box);
                            }

                            @Override
                            public void onTimeOut(String data) {
                                mainPage.showNotification(NotificationType.Error, "Timeout", SalesPaneB2B.this);
                                stackPane.getChildren().remove(box);
                            }

                            @Override
                            public void onSuccess(ObservableList<String> data) {
                                mainPage.showNotification(NotificationType.Success, "Sale with invoice number " + s.getHdInvoiceNo() + " resent for approval", SalesPaneB2B.this);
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
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SalesPaneB2B.this);
        });
        service.start();
    }

    private void sendSMS() {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                        syncData.sendSMS("", new IDBEntity<String>() {
                            @Override
                            public void onError(String data) {
                                mainPage.showNotification(NotificationType.Error, data, SalesPaneB2B.this);
                                stackPane.getChildren().remove(box);
                            }

                            @Override
                            public void onTimeOut(String data) {
                                mainPage.showNotification(NotificationType.Error, "Timeout", SalesPaneB2B.this);
                                stackPane.getChildren().remove(box);
                            }

                            @Override
                            public void onSuccess(ObservableList<String> data) {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Success, "Message Sent", SalesPaneB2B.this);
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
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SalesPaneB2B.this);
        });
        service.start();
    }

    /**
     * After confirmation the sale is marked cancelled and declined, flagged for sync and given a
     * comment naming the current user. saveAndRemove then stores it and drops it from the manual
     * list; cancelling the prompt changes nothing.
     */
    public void removeSale(PendingManualSaleItem pm) {
        new PromptDialog(santa, "Remove Sale", "Are you sure you want to delete this sale? ", stackPane, new DlgInterface() {
            @Override
            public void ok() {
                try {
                    pm.sale.setSaleComment(currentUser.getUserName() + " removed sale");
                    pm.sale.setSaleStatus(SaleStatus.CANCELLED.name());
                    pm.sale.setManualSaleStatus(ManualPendingStatus.Declined.name());
                    pm.sale.setSyncFlag(true);
                    saveAndRemove(pm);
                } catch (Exception ex) {
                    mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesPaneB2B.this);

                }
            }

            @Override
            public void cancel() {

            }
        });

    }

    /**
     * An empty search value makes populateSearch reload every StockItem row instead of searching.
     */
    public void searchAll() {
        populateSearch("");
    }

    @Override
    public void ValidateVoucher(String code) {
        dialog.close();
        sale.setPromoVoucherAmt(0.0);
        sale.setPromoVoucher("");
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1);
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
                            new WebRequest(WebRequest.VALIDATE_PROMOVOUCHER + "/" + code, RequestTypeEnum.GET, null, null, new IWebCallBack() {
                                @Override
                                public void onSuccess(String data) {
                                    // The reply is a JSON array; its first object gives
                                    // promoVoucherAmt, code and minAmt. UI work goes through
                                    // Platform.runLater because this callback does not run on the
                                    // FX thread.
                                    try {
                                        JSONArray ra = new JSONArray(data);
                                        if (ra.length() > 0) {
                                            System.out.println("JSon " + ra.toString());
                                            sale.setPromoVoucherAmt(ra.getJSONObject(0).getDouble("promoVoucherAmt"));
                                            sale.setPromoVoucher(ra.getJSONObject(0).getString("code"));
                                            sale.minAmount = ra.getJSONObject(0).getDouble("minAmt");
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                // The voucher stays only if the amount paid reaches
                                                // its minimum: with minAmt 50000 and 30000 paid, the
                                                // voucher is cleared, the minimum is reported and
                                                // the payment dialog reopens with false; with 60000
                                                // paid it reopens with true.
                                                if (sale.getAmountPaid() >= sale.minAmount) {
                                                    showPayment(true);
                                                } else {
                                                    sale.setPromoVoucherAmt(0d);
                                                    sale.setPromoVoucher("");
                                                    mainPage.showNotification(NotificationType.Error, "Sorry,voucher applicable to sale of " + General.toNaira() + General.formatDecimalToMoneyString(sale.minAmount) + " and above", SalesPaneB2B.this);
                                                    showPayment(false);

                                                }
                                            });
                                        } else {
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                mainPage.showNotification(NotificationType.Error, "Invalid Voucher", SalesPaneB2B.this);
                                                showPayment(false);
                                            });
                                        }

                                    } catch (Exception ex) {
                                        Logger.getLogger(PromoVoucher.class.getName()).log(Level.SEVERE, null, ex);
                                        Platform.runLater(() -> {
                                            showPayment(false);
                                            stackPane.getChildren().remove(box);
                                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesPaneB2B.this);
                                        });

                                    }

                                }

                                @Override
                                public void onError(String data) {
                                    Platform.runLater(() -> {
                                        showPayment(false);
                                        stackPane.getChildren().remove(box);
                                        // A "Read timed out" error text is replaced by a generic
                                        // retry message; any other server text is shown as it is.
                                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, SalesPaneB2B.this);
                                    });
                                }

                                @Override
                                public void onTimeOut(String data) {
                                    Platform.runLater(() -> {
                                        showPayment(false);
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesPaneB2B.this);
                                    });
                                }
                            }).execute(false);
                        } catch (Exception e) {
                            Platform.runLater(() -> {
                                showPayment(false);
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), SalesPaneB2B.this);
                                Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, e);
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
            // Predicts the invoice number this sale will get: the last saved invoice number plus
            // one, or, if none is stored (0 or less), the company's last invoice number plus one.
            // For example 120 gives 121, and 0 with a company value of 500 gives 501.
            int val = SaleList.selectLastInvoiceNumber(da);
            if (val > 0) {
                ++val;
            } else {
                val = currentUser.getParentCompany().getLastInvoiceNumber() + 1;
            }
            // The customer name and phone come from the sale's customer; with no customer set the
            // resulting exception lands in the catch and is shown as a notification.
            JSONObject json = new JSONObject().put("invoiceNumber", val)
                    .put("dateUsed", new Timestamp(new Date().getTime()))
                    .put("isUsed", true)
                    .put("code", sale.getPromoVoucher())
                    .put("storeName", currentUser.getParentCompany().getStoreName())
                    .put("customerName", sale.getParentCustomer().getName())
                    .put("customerCode", sale.getParentCustomer().getPhoneNumber())
                    .put("storeUser", currentUser.getUserName());
            new WebRequest(WebRequest.MARK_PROMOVOUCHER, RequestTypeEnum.PUT, json.toString(), null, new IWebCallBack() {
                @Override
                public void onSuccess(String data) {
                    Platform.runLater(() -> {
                        done(1);
                    });
                }

                @Override
                public void onError(String data) {
                    Platform.runLater(() -> {
                        mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, SalesPaneB2B.this);
                    });
                }

                @Override
                public void onTimeOut(String data) {
                    Platform.runLater(() -> {
                        mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesPaneB2B.this);
                    });
                }
            }).execute(false);
        } catch (Exception ex) {
            Platform.runLater(() -> {
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
                mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesPaneB2B.this);
            });

        }
    }

    @Override
    public void populateSearch(String SearchValue) {
        sale.manualEnt = false;
        String saleMode = currentUser.getParentCompany().getSalesMode();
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
                // Items with no stock are marked so their row can show they cannot be sold.
                saleItem.hasQtyProperty().set(saleItem.getParentStockItem().getQuantity() > 0);
                // The serial shown on each row is its 1-based position, found with indexOf in a
                // fresh getSaleItems result; the third item shows 3.
                int serial = sale.getSaleItems(stockItemList.getOriginalList()).indexOf(saleItem) + 1;
                saleItemUI = new SaleItem(saleItem, this, saleMode, serial);
                Santa.setAnimation(saleItemUI, RepeatingVB, AnimationEnum.BOTOM);
                children.add(saleItemUI);
            }
            // Rows are gathered first and added with one addAll after each has been given its
            // entry animation.
            RepeatingVB.getChildren().addAll(children);
        } else {
            mainPage.showNotification(NotificationType.Information, "No item found", this);
        }
    }

    @Override
    public List<SearchClass> searchData(String searchString) {
        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        }
        try {
            if (tbSalesRep.isFocused()) {
                return Sale.selectAutoCompleteSaleRep(searchString, da);
            } else {
                return StockItemList.selectAutoComplete(searchString, da, false);
            }
        } catch (SQLException ex) {
            Logger.getLogger(SalesPaneB2B.class.getName()).log(Level.SEVERE, null, ex);
            return new ArrayList<>();
        }
    }

    @Override
    public void saleSelectionChanged() {
        if (hbSales.getChildren().size() > 2 || sale.saleCreated) {
            // The total label is unbound first, because a bound property cannot be rebound to the
            // new sale's binding.
            TotalAmtTF.textProperty().unbind();
            RepeatingVB.getChildren().clear();
            RepeatingVBAdded.getChildren().clear();
            txtComment.setText(sale.getSaleComment());
            sale.isMakingSale = false;
            hbPayTerm.setVisible(false);
            tbCreditToken.setVisible(false);
            for (com.sylator.santa.SaleItem saleItem : sale.getSaleItemsList()) {
                RepeatingVBAdded.getChildren().add(new SaleItemCart(saleItem, this));
            }
            // The payment term is selected by matching item keys against the sale's term; if no
            // item matches, the selection is set to null.
            if (!sale.getPaymentTerm().isEmpty()) {
                hbPayTerm.setVisible(true);
                cbPaymentTerm.getSelectionModel().select(cbPaymentTerm.getItems().stream().filter(prdct -> prdct.getKey().equals(sale.getPaymentTerm())).findAny().orElse(null));
            }
            if (!sale.getCreditToken().isEmpty()) {
                tbCreditToken.setVisible(true);
                tbCreditToken.setText(sale.getCreditToken());
            }
            TotalAmtTF.textProperty().bind(sale.totalAmountBinding);
            // Comments of an already created sale are shown read-only.
            if (sale.saleCreated) {
                txtComment.setEditable(false);
            } else {
                txtComment.setEditable(true);
            }
        }

    }

    /**
     * Stores the sale by putting it, marked Changed, into a one-element SaleList and calling
     * update(). It then drops the sale from the shared manual list and resets the screen; any
     * exception is logged and shown.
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
            Logger.getLogger(SalesPaneB2B.class.getName()).log(Level.SEVERE, null, e);
            mainPage.showNotification(NotificationType.Error, e.getMessage(), this);
        }
    }

    @FXML
    private void SearchButtonOnAction(ActionEvent event) {
        if (!SearchTextField.getText().toString().isEmpty()) {
            populateSearch(SearchTextField.getText().toString());
        }
    }

    @Override
    public void resetSale() {
        hbSales.getChildren().removeIf(new Predicate<Node>() {
            @Override
            public boolean test(Node t) {
                if (t instanceof SaleListItem) {
                    return ((SaleListItem) t).sale.isSold;
                }
                return false;
            }
        });
        pendingSales.getSales().removeIf(new Predicate<Sale>() {
            @Override
            public boolean test(Sale t) {
                return t.isSold;
            }
        });
        TotalAmtTF.textProperty().unbind();
        RepeatingVB.getChildren().clear();
        cbCreditSale.getSelectionModel().select(0);
        tbCreditToken.setVisible(cbCreditSale.getSelectionModel().getSelectedIndex() != 0);
        tbCreditToken.setText("");
        cbPaymentTerm.getSelectionModel().select(0);
        hbPayTerm.setVisible(false);
        brnRemoveUpload.setVisible(false);
        btnViewUplaod.setVisible(false);
        btnUpload.setText(CHEQUE_TEXT);
        RepeatingVBAdded.getChildren().clear();
        // Reusing the existing "New Sale" keeps only one unsold new sale in the list after
        // repeated resets.
        if (pendingSales.getSales().stream().filter(x -> x.getDescription().equals("New Sale")).findAny().orElse(null) == null) {
            sale = new Sale(da);
            sale.isB2BProperty().set(true);
            pendingSales.getSales().add(sale);
            hbSales.getChildren().add(new SaleListItem(sale, this, true));
        } else {
            sale = pendingSales.getSales().stream().filter(x -> x.getDescription().equals("New Sale")).findAny().orElse(null);
            sale.setB2B(true);
            // A reused sale brings back its own credit token and option, payment term and cheque
            // buttons, since the defaults were set just above.
            if (!sale.getCreditToken().isEmpty()) {
                tbCreditToken.setVisible(true);
                tbCreditToken.setText(sale.getCreditToken());
                cbCreditSale.getSelectionModel().select(sale.getCreditDescription());
            }
            if (!sale.getPaymentTerm().isEmpty()) {
                // The term is selected by building a NameValueObject from the sale's term key and
                // description.
                cbPaymentTerm.getSelectionModel().select(new NameValueObject(sale.getPaymentTerm(), sale.getPaymentTermDescription(), da));
                hbPayTerm.setVisible(true);
            }
            if (!sale.img.isEmpty()) {
                brnRemoveUpload.setVisible(true);
                btnViewUplaod.setVisible(true);
                btnUpload.setText(CHEQUE_TEXT);
            }
        }
        txtComment.setText(sale.getSaleComment());
        sale.isMakingSale = false;
        TotalAmtTF.textProperty().unbind();
        // Rebinds the total label to whichever sale is now current, so the amountPaid listener
        // writes into that sale.
        TotalAmtTF.textProperty().bind(sale.totalAmountBinding);
        stockItemList = new StockItemList(da);
        RepeatingVB.getChildren().clear();
        SearchTextField.setText("");
    }

    public void showPayment(boolean iscallback) {
        // Opens PaymentOptionPane in a utility dialog; the flag is true only when ValidateVoucher
        // has just accepted a voucher and false in every other caller.
        dialog = new Dialog<>();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(santa.stage);
        dialog.setTitle("Payment Option");
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(new PaymentOptionPane(this, iscallback));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
        dialog.show();
    }

    /**
     * Sends a manual sale to the server at "salesorder/createSalesorder". On success the sale is
     * marked Pending, stored through a one-element SaleList and its cell redrawn; every callback
     * path and the service failure handler remove the overlay.
     */
    public void pushSale(Sale s) {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        progressContainer = box;
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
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
                                    mainPage.showNotification(NotificationType.Success, "Operation Successful", SalesPaneB2B.this);
                                    stackPane.getChildren().remove(box);
                                } catch (Exception ex) {
                                    Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
                                    mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesPaneB2B.this);
                                    stackPane.getChildren().remove(box);
                                }

                            }

                            @Override
                            public void onError(String data) {
                                mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, SalesPaneB2B.this);
                                stackPane.getChildren().remove(box);
                            }

                            @Override
                            public void onTimeOut(String data) {
                                mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesPaneB2B.this);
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
            mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SalesPaneB2B.this);
        });
        service.start();
    }

    public void loadSale(Sale s) {
        // Fetches the server copy of a manual sale, asking with a JSON condition built from store
        // id and invoice number in the query string.
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1);
        VBox box = new VBox(progressIndicator);
        try {
            box.setAlignment(Pos.CENTER);
            progressContainer = box;
            stackPane.getChildren().add(box);
            Service service = new Service() {
                @Override
                protected Task createTask() {
                    return new Task() {
                        @Override
                        protected Object call() throws Exception {
                            SyncData syncData = new SyncData(santa, da, santa.currentUser.getParentCompany());
                            JSONObject jSONObject = new JSONObject().put("storeId", s.getStoreCode()).put("invoiceNumber", String.valueOf(s.getInvoiceNumber()));
                            String url = "salesorder/getSalesorder?condition=" + jSONObject.toString();
                            syncData.getSale(url, da, new ISaleCallBack() {
                                @Override
                                public void onSuccess(SaleList data) {
                                    stackPane.getChildren().remove(box);
                                    // An empty result reports the invoice number as not found;
                                    // otherwise the first returned sale is merged into the local
                                    // one.
                                    if (data.getOriginalList().size() > 0) {
                                        replaceManualSaleAndUpdate(s, data.getOriginalList().get(0));
                                    } else {
                                        mainPage.showNotification(NotificationType.Information, String.valueOf(s.getInvoiceNumber()) + " not found", SalesPaneB2B.this);
                                    }

                                }

                                @Override
                                public void onError(String data) {
                                    mainPage.showNotification(NotificationType.Error, data.equals("Read timed out") ? "Unable to fulfil your request at the moment , Please try again" : data, SalesPaneB2B.this);
                                    stackPane.getChildren().remove(box);
                                }

                                @Override
                                public void onTimeOut(String data) {
                                    mainPage.showNotification(NotificationType.Error, "Unable to fulfil your request at the moment , Please try again", SalesPaneB2B.this);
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
                mainPage.showNotification(NotificationType.Error, String.valueOf(service.getException()), SalesPaneB2B.this);
            });
            service.start();
        } catch (Exception ex) {
            stackPane.getChildren().remove(box);
            Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void replaceManualSaleAndUpdate(Sale OldSale, Sale newSale) {
        // Copies only approvals, rejecter, sale id, manual status, sale status and sync flag from
        // the server copy into the local object. The same instance therefore stays in the manual
        // list, and it is then stored and passed to mainPage.updateSalesList; errors are only
        // logged.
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
            ArrayList<Sale> arr = new ArrayList<>();
            arr.add(OldSale);
            mainPage.updateSalesList(arr);
            listManualSales.refresh();
        } catch (Exception ex) {
            Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void makeSale() throws Exception {
        // Clearing isToMenu makes validateControl run its full checks instead of returning true at
        // once.
        mainPage.isToMenu = false;
        if (validateControl()) {
            // The payment dialog is shown only for a sale that is not manual and has no payment
            // term, and either has no credit token or uses the "Voucher" option. Otherwise the
            // sale completes at once, for example "Others" with a payment term set goes straight
            // to done(1).
            if (!sale.getIsManual() && sale.getPaymentTerm().isEmpty() && (tbCreditToken.getText().isEmpty() || cbCreditSale.getSelectionModel().getSelectedItem().equals("Voucher"))) {
                showPayment(false);
            } else {
                done(1);
            }
        }
    }

    @Override
    void closeNotification() {
        mainPage.closeNotification();

    }

    @Override
    public void showDialog(String text) {
        dialog = new Dialog<>();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(santa.stage);
        dialog.setTitle("Search Customer");
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(new SearchCustomerPane(this, text));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
        dialog.show();
    }

    @Override
    public void searchCustomer(String text) {
        dialog.close();
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1);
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

                            // One leading zero is dropped before the lookup, so "0123" is sent as
                            // "123"; charAt(0) needs text with at least one character.
                            String serachText = text.charAt(0) == '0' ? text.substring(1) : text;
                            SyncData sData = new SyncData(santa, da, currentUser.getParentCompany());
                            sData.getCustomer(serachText, new IDBEntity<com.sylator.santa.Customer>() {
                                @Override
                                public void onSuccess(ObservableList<com.sylator.santa.Customer> data) {
                                    String s = text;
                                    Platform.runLater(() -> {
                                        if (data.isEmpty()) {
                                            showDialog(null);
                                            mainPage.showNotification(NotificationType.Information, "No cutomer found", SalesPaneB2B.this);
                                        } else {
                                            showDialog(s);
                                        }
                                        stackPane.getChildren().remove(box);
                                    });
                                }

                                @Override
                                public void onError(String data) {
                                    Platform.runLater(() -> {
                                        showDialog(null);
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, data, SalesPaneB2B.this);
                                    });

                                }

                                @Override
                                public void onTimeOut(String data) {
                                    Platform.runLater(() -> {
                                        showDialog(null);
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, data, SalesPaneB2B.this);
                                    });

                                }
                            });
                        } catch (JSONException ex) {
                            Platform.runLater(() -> {
                                showDialog(null);
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesPaneB2B.this);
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
    public void done(int flag) {
        if (flag == 1) {
            if (dialog != null && dialog.isShowing()) {
                dialog.close();
            }
            container.setDisable(true);
            try {
                sale.tempPromoCode = "";
                sale.setSalesChannel("B2B");
                sale.setStoreCode(santa.currentUser.getParentCompany().getStoreCode());
                sale.storeName = santa.currentUser.getParentCompany().getStoreName();
                // The transaction date is the start of the company's current business day, not the
                // clock time.
                sale.setTransactionDate(Timestamp.valueOf(santa.currentUser.getParentCompany().getCurrentDay().atStartOfDay()));
                sale.setCostCenter(santa.currentUser.getParentCompany().getCostCenter());
                sale.setParentCompany(currentUser.getParentCompany());
                sale.setLocationCode(santa.currentUser.getParentCompany().getLocationCode());
                // Any option other than "No Credit" turns the sale into a manual one carrying the
                // option's text and the entered token.
                if (!cbCreditSale.getSelectionModel().getSelectedItem().equals("No Credit")) {
                    sale.setCreditDescription(cbCreditSale.getSelectionModel().getSelectedItem());
                    sale.setCreditToken(tbCreditToken.getText());
                    sale.setIsManual(true);
                }
                sale.makeSale(currentUser);
                // Falls back to the plain invoice number when no hd invoice number was set.
                if (sale.getHdInvoiceNo().isEmpty()) {
                    sale.setHdInvoiceNo(String.valueOf(sale.getInvoiceNumber()));
                }
                // The invoice copy is taken before resetSale, because resetSale replaces the sale
                // field and the report must show the sale just made.
                Sale saleForRpt = sale.CloneForInvoice();
                saleForRpt.setDbAccess(da);
                saleForRpt.setSaleItemsList(sale.getSaleItemsList());

                // The first completion of a manual sale only adds it to the top of the pending
                // manual list and resets the screen, with no invoice. A manual sale that was
                // created before is taken off that list, and every sale that reaches this branch
                // gets the success message and an invoice dialog.
                if (sale.getIsManual() && !sale.saleCreated) {
                    sale.saleCreated = true;
                    mainPage.manualSaleList.getOriginalList().add(0, sale);
                    listManualSales.refresh();
                    resetSale();
                } else {
                    if (sale.getIsManual() && sale.saleCreated) {
                        mainPage.manualSaleList.getOriginalList().remove(sale);
                        listManualSales.refresh();
                    }

                    resetSale();
                    mainPage.showNotification(NotificationType.Success, "Operation Successful", this);
                    dialog = new Dialog<>();
                    dialog.initStyle(StageStyle.DECORATED);
                    dialog.initOwner(santa.stage);
                    dialog.setTitle("Invoice");
                    dialog.setResizable(true);
                    dialog.getDialogPane().setPrefHeight(Santa.dialogHeight.floatValue());
                    dialog.getDialogPane().setPrefWidth(Santa.dialogWidth.floatValue());
                    dialog.getDialogPane().setContent(new ReportPane(santa, ReportType.Invoice, saleForRpt, null, null, null));
                    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                    dialog.show();
                }

            } catch (Exception e) {
                // NotEnoughQtyException is matched by exact class and shown with its own fixed
                // text; any other exception shows its message.
                if (NotEnoughQtyException.class == e.getClass()) {
                    mainPage.showNotification(NotificationType.Error, "Maximum days set for direct purchase Exceeded", this);
                } else {
                    mainPage.showNotification(NotificationType.Error, e.getMessage(), this);
                }
            }
            container.setDisable(false);
        }
    }

    @Override
    boolean validateControl() {
        errorMessage = "";
        needToSave = false;
        if (mainPage.isToMenu) {
            return true;
        }
        if (sale.getSaleItemsList().isEmpty()) {
            errorMessage += "No item selected to sell \n";
            mainPage.showNotification(NotificationType.Error, errorMessage, this);
            return false;
        }
        // An item that has serials must have exactly as many serials as its total quantity:
        // quantity 3 with 2 serials fails, and an item with no serials passes.
        if (sale.getSaleItemsList().stream().filter(p -> p.getSerials().getOriginalList().size() > 0 && p.getSerials().getOriginalList().size() != (p.getTotalQty())).findAny().orElse(null) != null) {
            errorMessage += "One or more item(s) has serial(s) less than the quantity";
            mainPage.showNotification(NotificationType.Error, errorMessage, this);
            return false;
        }
        // A sale with any manual item needs a non-empty comment giving the reason.
        if (sale.getSaleItemsList().stream().anyMatch(s -> s.getIsManual() == Boolean.TRUE) && (sale.getSaleComment() == null || sale.getSaleComment().isEmpty())) {
            errorMessage += "Please enter reason(s) for manual sale \n";
            mainPage.showNotification(NotificationType.Error, errorMessage, this);
            return false;
        }
        if (sale.getParentCustomer() == null) {
            errorMessage += "Please select customer \n";
        }
        // Every credit option after the first needs a token, except "Others", which instead needs
        // a payment term.
        if (cbCreditSale.getSelectionModel().getSelectedIndex() > 0) {
            if (!cbCreditSale.getSelectionModel().getSelectedItem().equals("Others") && tbCreditToken.getText().isEmpty()) {
                errorMessage += "Please supply token for credit/voucher sale \n";
            }
        }
        if (cbCreditSale.getSelectionModel().getSelectedItem().equals("Others") && sale.getPaymentTerm().isEmpty()) {
            errorMessage += "Please select payment term for the sale \n";
        }

        // The total text is parsed after removing commas; "0.00" or a negative value adds the
        // amount message.
        if (Double.valueOf(this.TotalAmtTF.getText().replace(",", "")) == 0d || Double.valueOf(this.TotalAmtTF.getText().replace(",", "")) < 0d) {
            errorMessage += "Please specify amount recieved from the customer";
        }
        if (!errorMessage.equals("")) {
            mainPage.showNotification(NotificationType.Error, errorMessage, this);
            return false;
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
            mainPage.isToMenu = true;
            closeNotification();
            mainPage.hbCenter.setContent(mainPage.menuControl);
            mainPage.hbBottom.setVisible(false);
        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), SalesPaneB2B.this);
        }
    }

    @Override
    void no() {
        mainPage.isToMenu = true;
        closeNotification();
        mainPage.hbCenter.setContent(mainPage.menuControl);
        mainPage.hbBottom.setVisible(false);

    }

    @Override
    void completeControl() {
        mainPage.isToMenu = false;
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
        Employee selectedEmployee = tbSalesRep.getItems().stream().filter(val -> val.getEmpId().equals(s.getSalesRep())).findAny().orElse(null);
        if (selectedEmployee == null) {
            tbSalesRep.getSelectionModel().select(0);
        } else {
            tbSalesRep.getSelectionModel().select(selectedEmployee);
        }
    }

    @Override
    public javafx.scene.control.Dialog getDialog() {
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
        return stackPane;
    }

}
