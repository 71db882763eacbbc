/*
 * Runs an administrator's point-of-sale screen. Staff find products in a cached product list, or
 * fetch them by item code from a remote backend, and add each one as a card in the cart. They then
 * fetch prices, stock quantities and account details for the chosen store, and finally validate
 * and record the sale and show its invoice. Every step works on the Sale held in `sale`: its items
 * back the cards in `container`, and its total binding drives the total label. Network calls run
 * in a JavaFX Service off the UI thread and hand UI changes back through Platform.runLater.
 * Validation refuses a sale with an empty invoice number, and in this pane only the pricing
 * response fills that number, so pricing must come before the sale is made.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.AccountDetail;
import com.sylator.santa.Employee;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.PendingSales;
import com.sylator.santa.Sale;
import com.sylator.santa.StockItemData;
import com.sylator.santa.Store;
import com.sylator.santa.core.NotEnoughQtyException;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.AccountDetailDataList;
import com.sylator.santa.list.CustomerDataList;
import com.sylator.santa.list.CustomerPaymentDataList;
import com.sylator.santa.list.EmployeeDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.report.ReportType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor hands this pane to SaleListItem, SalesItemAdminCard, PaymentOptionPane and
 * SearchCustomerPane. The ISalePane accessors near the end of the class are how those children can
 * reach the current sale, the dialog and the main page.
 */
public class SalesPaneAdmin extends UIParent implements ISalePane {
    @FXML
    public StackPane stackPane;
    @FXML
    public FlowPane container;
    @FXML
    private JFXDatePicker datePick;
    @FXML
    private TextField SearchTextField;
    @FXML
    private JFXComboBox<NameValueObject> cbChannel;
    @FXML
    private JFXTextField tbCreditToken;
    @FXML
    private JFXComboBox<String> cbCreditSale;
    @FXML
    private JFXComboBox<Store> cbStore;
    @FXML
    private JFXComboBox<Employee> cbSalesResponsible;
    @FXML
    private Button SearchButton;
    @FXML
    private Button btnSetPriceQty;
    @FXML
    private Label TotalAmtTF;
    @FXML
    private Label nairaTotal;
    @FXML
    public FlowPane flowPane;
    @FXML
    public HBox hbSales;
    @FXML
    public HBox searchHbdivider;
    @FXML
    private Button MakeSaleButton;
    @FXML
    private TextArea txtComment;

    /**
     * Card built most recently by populateSearch; no other code writes it.
     */
    private SalesItemAdminCard saleItemUI;
    /**
     * Sale being edited. resetSale and setSale replace it. The anonymous listeners in the
     * constructor read this field when they fire, not a value captured earlier, so they always act
     * on whichever sale is current.
     */
    public Sale sale;
    public StockItemList stockItemList;
    /**
     * Stays null until setCartStockItemList is called; nothing in this class fills it.
     */
    public StockItemList cartStockItemList;
    private CustomerDataList customerDataList;
    private ArrayList<ParameterValue> tempParamValue = new ArrayList<>();
    StringConverter<? extends Number> fConverter = new FloatStringConverter();
    StringConverter<? extends Number> dConverter = new DoubleStringConverter();
    /**
     * Sales waiting to be completed, each shown as a SaleListItem in hbSales; resetSale drops the
     * sold ones.
     */
    public PendingSales pendingSales;
    /**
     * Only loadAccountDetails writes this list.
     */
    AccountDetailDataList lst;
    public Dialog<com.sylator.santa.Customer> dialog;
    /**
     * Backing list for cbChannel, loaded once in the constructor and never refreshed.
     */
    ObservableList<NameValueObject> channnels = FXCollections.observableArrayList();
    com.sylator.santa.Customer customer;
    CustomerPaymentDataList cpdl;
    StoreDataList storeDataList;
    /**
     * getPriceWithQty clears this list and refills it with the selected store's accounts on each
     * successful pricing call.
     */
    public AccountDetailDataList accountDetailDataList;
    boolean isResetSale = false;
    Double keepAmnthPaid = 0.0;

    /**
     * Builds all data objects on the shared db access `da` first, because the combo boxes and
     * bindings set up next read from them. The order of setup matters: the amount-paid listener is
     * added before the total label is bound, so the first binding already pushes the total into
     * the sale.
     */
    public SalesPaneAdmin(Santa app) throws Exception {
        super("SalesPaneAdmin.fxml", app);
        title = "Sale Page";

        sale = new Sale(da);
        customer = new com.sylator.santa.Customer(da);
        stockItemList = new StockItemList(da);
        customerDataList = new CustomerDataList(da);
        cpdl = new CustomerPaymentDataList(da);
        nairaTotal.setText(General.toNaira());
        channnels.addAll(StockItemList.selectAllChannels(da));
        cbChannel.setItems(channnels);
        if (channnels.size() > 0) {
            // Picks the channel equal to a NameValueObject built from "14000". If nothing matches,
            // indexOf returns -1 and the combo box stays without a selection.
            int index = channnels.indexOf(new NameValueObject("14000"));
            if (index >= 0)
                cbChannel.getSelectionModel().select(index);
        }
        // Entry 0 counts as the no-credit choice here, while the listener below checks for the
        // text "No Credit". These two rules agree only as long as that text is the first entry of
        // General.getCredits().
        cbCreditSale.setItems(General.getCredits());
        cbCreditSale.getSelectionModel().select(0);
        tbCreditToken.setVisible(cbCreditSale.getSelectionModel().getSelectedIndex() != 0);
        cbCreditSale.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // The token field is shown only for a credit entry, so a cash sale never displays
                // it.
                if (newValue.equals("No Credit"))
                    tbCreditToken.setVisible(false);
                else
                    tbCreditToken.setVisible(true);
            }
        });
        accountDetailDataList = new AccountDetailDataList(da);
        datePick.setValue(LocalDate.now());
        SearchTextField.requestFocus();

        EmployeeDataList employeeDataList = new EmployeeDataList(da);
        // Employees are sorted by empId and the first becomes the default sales rep. At least one
        // employee row must exist, because getEmpId is called on the selected item right away.
        employeeDataList.selectAll("Select * from Employee order by empId asc", da.getEmptyParameterValues());
        cbSalesResponsible.setItems(employeeDataList.getOriginalList());
        cbSalesResponsible.getSelectionModel().select(0);
        sale.setSalesRep(cbSalesResponsible.getSelectionModel().getSelectedItem().getEmpId());

        storeDataList = new StoreDataList(da);
        storeDataList.selectAll(da);
        cbStore.setItems(storeDataList.getOriginalList());

        // The starting sale is the first pending sale. The false flag here differs from the true
        // used when resetSale adds a later sale.
        pendingSales = new PendingSales();
        pendingSales.getSales().add(sale);
        hbSales.getChildren().add(new SaleListItem(sale, this, false));
        // The comment box and the sale's comment stay in sync both ways; resetSale and
        // saleSelectionChanged rebind it whenever `sale` changes.
        txtComment.textProperty().bindBidirectional(sale.saleCommentProperty());
        // Keeps the sale's amount paid equal to the displayed total. Commas are stripped before
        // parsing, so "1,250.50" becomes 1250.5. Empty text is skipped so that parsing never sees
        // an empty string.
        TotalAmtTF.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (!newValue.isEmpty())
                    sale.amountPaidProperty().set(Double.valueOf(newValue.replace(",", "")));
            }
        });
        // A raw listener that writes the newly picked employee's id into the current sale. setSale
        // and resetSale both change the selection, so this listener also runs in those cases.
        cbSalesResponsible.getSelectionModel().selectedItemProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                sale.setSalesRep(((Employee) newValue).getEmpId());
            }
        });

        // Loads every customer into customerDataList up front.
        customerDataList.SelectAll();

        // Suggestions come from searchDataHere, which filters the in-memory santa.Products cache.
        // Typing never causes a network call.
        AutoCompletionBinding<StockItemData> autoCompletionBinding = TextFields.bindAutoCompletion(SearchTextField,
                request -> {
                    // Lists longer than 25 are cut to their first 25 entries. Lists of 25 or fewer
                    // are returned whole.
                    List<StockItemData> result = searchDataHere(request.getUserText());
                    return result.size() > 25 ? result.subList(0, 25) : result;
                });

        // Choosing a suggestion adds it to the cart, or adds one to its quantity if it is already
        // there.
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<StockItemData>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<StockItemData> event) {
                populateSearch(event.getCompletion());
            }
        });
        autoCompletionBinding.setPrefWidth(550);

        // Any exception from makeSale is only logged here, so a failure in this path shows no
        // message unless makeSale or done reports it first.
        MakeSaleButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    makeSale();
                } catch (Exception ex) {
                    Logger.getLogger(SalesPaneAdmin.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        // Binding makes the label follow the sale's total. Because the listener above is already
        // attached, amountPaid is updated on every change of the total.
        TotalAmtTF.textProperty().bind(sale.totalAmountBinding);
        TotalAmtTF.addEventFilter(KeyEvent.KEY_TYPED, General.numeric_Validation(20));
        General.selectAll(SearchTextField);

        // Fills the shared product cache from the local database only when it is empty, so panes
        // opened later reuse the same list.
        if (santa.Products.isEmpty()) {
            try {
                santa.Products.addAll(StockItemList.selectAllYuProducts(da));
            } catch (SQLException ex) {
                Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // Pricing needs a store because each requested line carries the selected store's code as
        // its warehouse.
        btnSetPriceQty.setOnAction(event -> {
            if (cbStore.getSelectionModel().getSelectedItem() != null)
                getPriceWithQty();
            else
                mainPage.showNotification(NotificationType.Error, "Please select store and try again", this);
        });
        // Looks up an item code on the backend, saves the results locally, refreshes the product
        // cache and puts the first match in the cart. Empty text only produces a notice.
        SearchButton.setOnAction(event -> {
            if (!SearchTextField.getText().isEmpty()) {
                // Overlays a progress bar on stackPane. Each success, empty-result and error path
                // below removes the same box on the UI thread.
                JFXProgressBar progressIndicator = new JFXProgressBar();
                progressIndicator.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                VBox box = new VBox(progressIndicator);
                box.setAlignment(Pos.CENTER);
                stackPane.getChildren().add(box);
                Service service = new Service() {
                    @Override
                    protected Task createTask() {
                        return new Task() {
                            @Override
                            protected Object call() throws Exception {
                                HttpGet httpget = null;
                                HttpClient client = null;
                                try {
                                    String url = santa.syncSetting.getBEURL();
                                    // The search text is URL-encoded, so spaces and symbols in an
                                    // item code arrive intact as the itemCode query value.
                                    httpget = new HttpGet(url + "RProduct/GetSAPItemsByItemCode?itemCode="
                                            + URLEncoder.encode(SearchTextField.getText(), "UTF-8"));
                                    client = HttpClientBuilder.create().build();
                                    httpget.setHeader("Content-type", "application/json");
                                    HttpResponse response = client.execute(httpget);
                                    // Only status 200 is parsed. Any other status falls to the
                                    // else branch, which shows the response body as the error
                                    // text.
                                    if (response.getStatusLine().getStatusCode() == 200) {
                                        BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                        StringBuilder stringBuilder = new StringBuilder();
                                        String output;
                                        while ((output = br.readLine()) != null) {
                                            stringBuilder.append(output + "\n");
                                        }
                                        br.close();
                                        // The connection manager is shut down once the body is
                                        // read; closeQuietly in the finally block still runs
                                        // afterwards, on every path.
                                        client.getConnectionManager().shutdown();
                                        String result = stringBuilder.toString();
                                        System.out.println("String " + result);
                                        // The body must be a JSON array. Anything else throws
                                        // JSONException, which the catch below turns into an error
                                        // notification.
                                        JSONArray ra = new JSONArray(result);
                                        System.out.println("JSon " + ra.toString());
                                        if (ra.length() > 0) {
                                            List<StockItemData> list = new ArrayList<>();
                                            for (int i = 0; i < ra.length(); i++) {
                                                JSONObject jo = ra.getJSONObject(i);
                                                StockItemData stkData = new StockItemData();
                                                // Null ItemName or ItemCode values become empty
                                                // strings, so later lowercase and equals calls in
                                                // searchDataHere never meet null.
                                                stkData.setDescription(jo.isNull("ItemName") ? "" : jo.getString("ItemName"));
                                                stkData.setItemCode(jo.isNull("ItemCode") ? "" : jo.getString("ItemCode"));
                                                list.add(stkData);
                                            }
                                            // Results are written to the local database before the
                                            // cache changes, while still on the background thread.
                                            StockItemList.insertYudalaProduct(list, da);
                                            // Removes any cached product that has the same item
                                            // code before adding the new ones, so repeating a
                                            // search never duplicates entries. For example, a
                                            // cache of A and B plus a result B' ends as A and B'.
                                            Platform.runLater(() -> {
                                                list.forEach(x -> santa.Products.removeIf(xy -> xy.getItemCode().equals(x.getItemCode())));
                                                santa.Products.addAll(list);
                                            });
                                            // Only the first returned item goes into the cart. The
                                            // overlay is removed in the same UI-thread step, after
                                            // that card exists.
                                            Platform.runLater(() -> {
                                                populateSearch(list.get(0));
                                                stackPane.getChildren().remove(box);
                                            });
                                        } else
                                            Platform.runLater(() -> {
                                                stackPane.getChildren().remove(box);
                                                mainPage.showNotification(NotificationType.Information, "no result found", SalesPaneAdmin.this);
                                            });
                                    } else {
                                        // The error body is kept whole, with its line breaks, and
                                        // shown as the notification text.
                                        BufferedReader br = new BufferedReader(new InputStreamReader((response.getEntity().getContent())));
                                        StringBuilder stringBuilder = new StringBuilder();
                                        String output;
                                        while ((output = br.readLine()) != null) {
                                            System.out.println(output);
                                            stringBuilder.append(output + "\n");
                                        }
                                        br.close();
                                        String fullError = stringBuilder.toString();
                                        Platform.runLater(() -> {
                                            mainPage.showNotification(NotificationType.Error, fullError, SalesPaneAdmin.this);
                                            stackPane.getChildren().remove(box);
                                        });
                                    }
                                } catch (Exception e) {
                                    // Network, parsing and database failures all land here; the
                                    // message is shown and the full exception is logged.
                                    Platform.runLater(() -> {
                                        mainPage.showNotification(NotificationType.Error, e.getMessage(), SalesPaneAdmin.this);
                                        stackPane.getChildren().remove(box);
                                        Logger.getLogger(SalesReturnPaneAudit.class.getName()).log(Level.SEVERE, null, e);
                                    });
                                } finally {
                                    // Runs on every path, including when the client was never
                                    // built and is still null.
                                    HttpClientUtils.closeQuietly(client);
                                }
                                return null;
                            }
                        };
                    }
                };
                // The task never reports progress itself, so the bar only reflects the Service's
                // own progress value.
                progressIndicator.progressProperty().bind(service.progressProperty());
                service.start();

            } else
                mainPage.showNotification(NotificationType.Information, "Please supply item code", this);
        });

    }

    @Override
    public void searchCustomer(String text) {
    }

    /**
     * Adds the item as a new card with quantity 1, or adds one to the quantity if a card with the
     * same item code is already in the cart. Every child of container is cast to
     * SalesItemAdminCard, so container must hold nothing but those cards.
     */
    public void populateSearch(StockItemData stockItemData) {
        Node node = container.getChildren().stream().filter(x -> ((SalesItemAdminCard) x).saleItem.getItemCode()
                .equals(stockItemData.getItemCode())).findAny().orElse(null);
        if (node == null) {
            sale.manualEnt = false;
            com.sylator.santa.SaleItem saleItem;
            List<Node> children = new ArrayList();
            // A new line starts with zero selling, B2B and cost prices. It stays at zero until
            // getPriceWithQty fills in the store price.
            if (stockItemData != null) {
                saleItem = new com.sylator.santa.SaleItem(da);
                saleItem.setParentSale(sale);
                saleItem.setSellingPrice(0.0);
                saleItem.setQuantity(1);
                saleItem.setPriceB2B(0.0);
                saleItem.setCostPrice(0.0);
                saleItem.setItemCode(stockItemData.getItemCode());
                saleItem.setItemName(stockItemData.getDescription());
                // The clone is taken only after initializeListener, so vclone keeps the item's
                // starting state as the cart first saw it.
                saleItem.setMustClone(true);
                saleItem.initializeListener();
                saleItem.vclone = saleItem.clone();
                saleItemUI = new SalesItemAdminCard(saleItem, this);
                children.add(saleItemUI);
                // The card and the sale's item list are kept in step: saleSelectionChanged
                // rebuilds cards from the list, and getPriceWithQty finds cards by item code.
                container.getChildren().addAll(children);
                sale.getSaleItemsList().add(saleItem);
            } else
                mainPage.showNotification(NotificationType.Information, "No item found", SalesPaneAdmin.this);
        } else {
            ((SalesItemAdminCard) node).saleItem.setQuantity(((SalesItemAdminCard) node).saleItem.getQuantity() + 1);
        }
    }

    public List<StockItemData> searchDataHere(String searchString) {
        // Null or empty text gives an empty list, so the suggestion popup shows nothing.
        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        }
        // Case-insensitive substring match on item code or description. For example, "abc" matches
        // code "XABC1" and also the description "Fabcloth".
        List<StockItemData> result = santa.Products.stream().filter(e -> e.getItemCode().toLowerCase().contains(searchString.toLowerCase())
                || e.getDescription().toLowerCase().contains(searchString.toLowerCase())).collect(Collectors.toList());
        // Copies the matches into a fresh list and returns a view over all of it; the
        // autocompletion callback then keeps at most 25.
        LinkedList<StockItemData> searchResult = new LinkedList<>();
        searchResult.addAll(result.isEmpty() && result.size() > 0 ? santa.Products : result);
        return searchResult.subList(0, searchResult.size());
    }


    @Override
    public void saleSelectionChanged() {
        // Acts only when hbSales holds more than two children. It then rebuilds the cart and
        // rebinds the comment and total to whatever `sale` now refers to.
        if (hbSales.getChildren().size() > 2) {
            // The label must be unbound before the cards are rebuilt and then rebound, because a
            // bound text property cannot be bound to the new sale's total directly.
            TotalAmtTF.textProperty().unbind();
            container.getChildren().clear();
            txtComment.textProperty().unbind();
            txtComment.textProperty().bindBidirectional(sale.saleCommentProperty());
            sale.isMakingSale = false;
            for (com.sylator.santa.SaleItem saleItem : sale.getSaleItemsList()) {
                container.getChildren().add(new SalesItemAdminCard(saleItem, this));
            }
            TotalAmtTF.textProperty().bind(sale.totalAmountBinding);
        }

    }


    @Override
    public void resetSale() {
        // Drops sold sales from both the strip of list items and pendingSales. Any child that is
        // not a SaleListItem stays.
        hbSales.getChildren().removeIf(new Predicate<Node>() {
            @Override
            public boolean test(Node t) {
                if (t instanceof SaleListItem) {
                    return ((SaleListItem) t).sale.isSold;
                } else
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
        container.getChildren().clear();
        // Reuses a waiting sale described as "New Sale" if one exists; otherwise it creates one
        // and resets channel, store, date, rep and credit controls. Store, channel and date are
        // reset only when a new sale is created.
        if (pendingSales.getSales().stream().filter(x -> x.getDescription().equals("New Sale")).findAny().orElse(null) == null) {
            sale = new Sale(da);
            if (channnels.size() > 0) {
                int index = channnels.indexOf(new NameValueObject("14000"));
                if (index >= 0)
                    cbChannel.getSelectionModel().select(index);
            }
            pendingSales.getSales().add(sale);
            hbSales.getChildren().add(new SaleListItem(sale, this, true));
            // Clearing the store forces the user to pick one again before pricing or selling.
            cbStore.getSelectionModel().clearSelection();
            datePick.setValue(LocalDate.now());
            cbSalesResponsible.getSelectionModel().select(0);
            sale.setSalesRep(cbSalesResponsible.getSelectionModel().getSelectedItem().getEmpId());
            cbCreditSale.getSelectionModel().select(0);
            tbCreditToken.setVisible(cbCreditSale.getSelectionModel().getSelectedIndex() != 0);
            tbCreditToken.setText("");
        } else {
            // Only the rep and credit controls are reset for a reused sale; its store and date
            // selections stay as they were.
            sale = pendingSales.getSales().stream().filter(x -> x.getDescription().equals("New Sale")).findAny().orElse(null);
            cbSalesResponsible.getSelectionModel().select(0);
            sale.setSalesRep(cbSalesResponsible.getSelectionModel().getSelectedItem().getEmpId());
            cbCreditSale.getSelectionModel().select(0);
            tbCreditToken.setVisible(cbCreditSale.getSelectionModel().getSelectedIndex() != 0);
            tbCreditToken.setText("");
        }
        // Rebinding must follow the reassignment of `sale`, or the comment box and total would
        // keep tracking the sale just sold.
        txtComment.textProperty().unbind();
        txtComment.textProperty().bindBidirectional(sale.saleCommentProperty());
        sale.isMakingSale = false;
        TotalAmtTF.textProperty().unbind();
        TotalAmtTF.textProperty().bind(sale.totalAmountBinding);
        // Starts a fresh stock list for the new sale; container is cleared again after the
        // rebinding.
        stockItemList = new StockItemList(da);
        container.getChildren().clear();
        SearchTextField.setText("");
    }

    /**
     * Sends every cart item code with the selected store's warehouse code to the backend. The
     * reply sets the invoice number, location, cost centre and store accounts, then updates each
     * card's available quantity, price and name. Every cart line carries the same store code, and
     * the caller ensures a store is selected.
     */
    public void getPriceWithQty() {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        stackPane.getChildren().add(box);
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        CloseableHttpClient httpClient = null;
                        CloseableHttpResponse response = null;
                        try {
                            // The current invoice number goes in the query as storeInvoiceNo; it
                            // is empty on the first pricing of a sale.
                            String url = santa.syncSetting.getBEURL() + "RProduct/GetSaleDetails?storeInvoiceNo=" +
                                    sale.getHdInvoiceNo();
                            // Request body: one object per sale item, for example two items give
                            // [{"ItemCode":"A","WhsCode":"S1"},{"ItemCode":"B","WhsCode":"S1"}].
                            JSONArray jSONArray = new JSONArray();
                            for (com.sylator.santa.SaleItem saleItem : sale.getSaleItemsList()) {
                                JSONObject joItem = new JSONObject();
                                joItem.put("ItemCode", saleItem.getItemCode());
                                joItem.put("WhsCode", cbStore.getSelectionModel().getSelectedItem().getCode());
                                jSONArray.put(joItem);
                            }
                            HttpPost httpPost = new HttpPost(url);
                            // Connect, socket and pool-wait timeouts come from Santa's settings,
                            // so a slow backend ends in the catch block rather than hanging the
                            // task.
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            httpClient = HttpClients.custom()
                                    .setDefaultRequestConfig(defaultRequestConfig)
                                    .build();
                            StringEntity stringEntity = new StringEntity(jSONArray.toString(), "UTF-8");
                            httpPost.setEntity(stringEntity);
                            httpPost.setHeader("Content-type", "application/json");
                            response = httpClient.execute(httpPost);
                            // Both 200 and 204 take the parsing path; every other status shows the
                            // response body as an error.
                            if (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine()
                                    .getStatusCode() == 204) {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();
                                String output;
                                System.out.println("Output from Server .... \n");
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                httpClient.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();
                                // The body must be one JSON object; an array or text throws and
                                // ends in the error notification.
                                JSONObject ra = new JSONObject(result);
                                if (ra != null) {
                                    // The invoice number is taken only while the sale has none, so
                                    // pricing again keeps the number first issued.
                                    if (sale.getHdInvoiceNo().isEmpty())
                                        sale.setHdInvoiceNo(ra.isNull("HQInvoiceNo") ? "" :
                                                ra.getString("HQInvoiceNo"));
                                    // StoreConfig and Items must both be present; getJSONObject
                                    // and getJSONArray throw when they are missing, which ends in
                                    // the error notification.
                                    JSONObject jar = ra.getJSONObject("StoreConfig");
                                    sale.setLocationCode(jar.isNull("Location") ? "" : jar.getString("Location"));
                                    sale.setCostCenter(jar.isNull("CostCentre") ? "" : jar.getString("CostCentre"));
                                    JSONArray accounts = jar.isNull("StoreAccounts") ? new JSONArray() :
                                            jar.getJSONArray("StoreAccounts");
                                    // The list is cleared before filling, so after changing store
                                    // and pricing again only the new store's accounts remain.
                                    accountDetailDataList.getOriginalList().clear();
                                    if (accounts.length() > 0)
                                        for (int i = 0; i < accounts.length(); ++i) {
                                            JSONObject js = accounts.getJSONObject(i);
                                            AccountDetail accountDetail = new AccountDetail(da);
                                            accountDetail.setAccName(js.isNull("AccountName") ? "" :
                                                    js.getString("AccountName").trim());
                                            accountDetail.setAccNumber(js.isNull("AccountNo") ? "" :
                                                    js.getString("AccountNo").trim());
                                            accountDetail.setAccType(js.isNull("AccountType") ? "" :
                                                    js.getString("AccountType").trim());
                                            // A missing or null IsDefault counts as false; text
                                            // fields are trimmed.
                                            accountDetail.setIsDefault(js.isNull("IsDefault") ? false :
                                                    js.getBoolean("IsDefault"));
                                            // Keeps the sale's payment total current, as the loaded accounts do.
                                            accountDetail.initializeListener();
                                            accountDetailDataList.getOriginalList().add(accountDetail);
                                        }
                                    // Item updates run in one UI-thread step, because they change
                                    // cards and their bound properties.
                                    final JSONArray items = ra.getJSONArray("Items");
                                    Platform.runLater(() -> {
                                        for (int i = 0; i < items.length(); i++) {
                                            try {
                                                JSONObject jSONObject = items.getJSONObject(i);
                                                StockItemData data = new StockItemData();
                                                data.setItemCode(jSONObject.isNull("ItemCode") ? "" :
                                                        jSONObject.getString("ItemCode"));
                                                // Quantity is rounded to an int, so 2.4 becomes 2
                                                // and 2.5 becomes 3.
                                                data.setStoreQuantity(jSONObject.isNull("Quantity") ? 0 : (int)
                                                        Math.round(jSONObject.getDouble("Quantity")));
                                                data.setSellingPrice(jSONObject.isNull("SellingPrice") ? 0 :
                                                        jSONObject.getDouble("SellingPrice"));
                                                data.setDescription(jSONObject.isNull("Name") ? "" :
                                                        jSONObject.getString("Name"));
                                                data.setB2bprice(jSONObject.isNull("B2BPrice") ? 0 :
                                                        jSONObject.getDouble("B2BPrice"));
                                                // Each returned item code is expected to match a
                                                // card already in the cart.
                                                SalesItemAdminCard adminCard = (SalesItemAdminCard)
                                                        container.getChildren().stream().filter(zx ->
                                                                ((SalesItemAdminCard) zx).saleItem.getItemCode()
                                                                        .equals(data.getItemCode())).findAny().get();
                                                com.sylator.santa.SaleItem slItem = adminCard.saleItem;
                                                slItem.availableQty.set(data.getStoreQuantity());
                                                // The card's maximum quantity is applied only when
                                                // the store has stock, that is when the available
                                                // quantity is above zero.
                                                if (slItem.availableQty.get() > 0)
                                                    adminCard.setMaxQty();
                                                // The store price becomes both the variable price
                                                // and the selling price.
                                                slItem.setVariablePrice(data.getSellingPrice());
                                                slItem.setSellingPrice(data.getSellingPrice());
                                                slItem.setItemName(data.getDescription());
                                            } catch (JSONException ex) {
                                                mainPage.showNotification(NotificationType.Error, ex.getMessage(),
                                                        SalesPaneAdmin.this);
                                            }
                                        }
                                        // The overlay is removed only after every returned item
                                        // has been handled.
                                        stackPane.getChildren().remove(box);
                                    });
                                } else
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Information, "No Items Found",
                                                SalesPaneAdmin.this);
                                    });
                            } else {
                                // The error body becomes the notification text, line breaks
                                // included.
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));
                                StringBuilder stringBuilder = new StringBuilder();
                                String output;
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();

                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, SalesPaneAdmin.this);
                                });
                            }
                        } catch (Exception e) {
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), SalesPaneAdmin.this);
                            });
                        } finally {
                            // Closes the response before the client, on every path.
                            HttpClientUtils.closeQuietly(response);
                            HttpClientUtils.closeQuietly(httpClient);
                        }
                        return null;
                    }
                };
            }
        };
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();
    }

    public void showPayment() {
        // Kept in `dialog` so done(1) can close the payment window once payment completes.
        dialog = new Dialog<>();
        dialog.initStyle(StageStyle.DECORATED);
        dialog.initOwner(santa.stage);
        dialog.setTitle("Payment Option");
        dialog.setResizable(true);
        // PaymentOptionPane gets this pane and false; its content decides when done is called.
        dialog.getDialogPane().setContent(new PaymentOptionPane(this, false));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
        dialog.show();
    }

    private void makeSale() throws Exception {
        // Clearing isToMenu makes validateControl run every check instead of returning early.
        mainPage.isToMenu = false;
        if (validateControl()) {
            // An empty token sends the user to the payment dialog. A token completes the sale
            // straight away as a credit sale through done(1).
            if (tbCreditToken.getText().isEmpty())
                showPayment();
            else
                done(1);
        }
    }

    @Override
    void closeNotification() {
        mainPage.closeNotification();
    }

    @Override
    public void showDialog(String str) {
        dialog = new Dialog<>();
        dialog.initStyle(StageStyle.UTILITY);
        dialog.initOwner(santa.stage);
        dialog.setTitle("Search Customer");
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(new SearchCustomerPane(this, str));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
        dialog.show();
    }

    @Override
    public void done(int flag) {
        // Only flag 1 does anything. Any other value leaves the sale untouched.
        if (flag == 1) {
            if (dialog != null && dialog.isShowing())
                dialog.close();
            // The cart is disabled while the sale is saved and enabled again after the try block,
            // on success or on a caught exception.
            container.setDisable(true);
            try {
                sale.setSalesChannel(cbChannel.getSelectionModel().getSelectedItem().getKey());
                sale.setStoreCode(cbStore.getSelectionModel().getSelectedItem().getCode());
                sale.storeName = cbStore.getSelectionModel().getSelectedItem().getName();
                // Credit description and token are recorded, and the sale is marked manual, only
                // when a credit entry is chosen.
                if (!cbCreditSale.getSelectionModel().getSelectedItem().equals("No Credit")) {
                    sale.setCreditDescription(cbCreditSale.getSelectionModel().getSelectedItem());
                    sale.setCreditToken(tbCreditToken.getText());
                    sale.setIsManual(true);
                }
                // The sale is stored under the signed-in user.
                sale.makeSale(currentUser);
                // The invoice copy is taken before resetSale, which replaces `sale`. The copy is
                // given the db access and the same item list so the report has the lines that were
                // sold.
                Sale saleForRpt = sale.CloneForInvoice();
                saleForRpt.setDbAccess(da);
                saleForRpt.setSaleItemsList(sale.getSaleItemsList());
                // resetSale drops the now-sold sale and puts a fresh or waiting "New Sale" in
                // place.
                this.resetSale();
                mainPage.showNotification(NotificationType.Success, "Operation Successful", this);
                dialog = new Dialog<>();
                dialog.initStyle(StageStyle.DECORATED);
                dialog.initOwner(santa.stage);
                dialog.setTitle("Invoice");
                dialog.setResizable(true);
                dialog.getDialogPane().setContent(new ReportPane(santa, ReportType.Invoice, saleForRpt, null, null,
                        null));
                dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                dialog.show();
            } catch (Exception e) {
                // Only an exception of exactly the NotEnoughQtyException class gets the fixed
                // text; subclasses and other exceptions show their own message.
                if (NotEnoughQtyException.class == e.getClass())
                    mainPage.showNotification(NotificationType.Error, "Maximum days set for direct purchase" +
                            " Exceeded", this);
                else
                    mainPage.showNotification(NotificationType.Error, e.getMessage(), this);
            }
            // Runs after either branch so the cart is usable again.
            container.setDisable(false);
        }
    }

    @Override
    boolean validateControl() {
        errorMessage = "";
        needToSave = false;
        // When the user is heading back to the menu, every check is skipped and the result is
        // true.
        if (mainPage.isToMenu)
            return true;
        // The first three checks stop at once with their own message. The later checks add to
        // errorMessage and are shown together, so a missing customer and a missing store give one
        // notification with both lines.
        if (sale.getSaleItemsList().isEmpty()) {
            errorMessage += "No item selected to sell \n";
            mainPage.showNotification(NotificationType.Error, errorMessage, this);
            return false;
        }
        // An item with serials must have exactly totalQty of them. For example, 2 serials on a
        // quantity of 3 fails, while an item with no serials passes.
        if (sale.getSaleItemsList().stream().filter(p -> p.getSerials().getOriginalList().size() > 0 && p.getSerials().getOriginalList().size() != p.getTotalQty()).findAny().orElse(null) != null) {
            errorMessage += "One or more item(s) has serial(s) less than the quantity";
            mainPage.showNotification(NotificationType.Error, errorMessage, this);
            return false;
        }
        // Any manual line means the sale needs a non-empty comment.
        if (sale.getSaleItemsList().stream().anyMatch(s -> (s.getIsManual() == Boolean.TRUE)) &&
                (sale.getSaleComment() == null || sale.getSaleComment().isEmpty())) {
            errorMessage += "Please enter reason(s) for manual sale \n";
            mainPage.showNotification(NotificationType.Error, errorMessage, this);
            return false;
        }
        // A null parent customer means no customer has been chosen yet.
        if (sale.getParentCustomer() == null)
            errorMessage += "Please add customer \n";

        if (sale.getHdInvoiceNo().isEmpty())
            errorMessage += "Invoice number is not set,click Add Price button to generate invoice number and try again";
        if (cbStore.getSelectionModel().getSelectedItem() == null)
            errorMessage += "Please select store \n";
        if (cbCreditSale.getSelectionModel().getSelectedIndex() > 0 && tbCreditToken.getText().isEmpty())
            errorMessage += "Please supply token for credit sale \n";

        // The total label is parsed after commas are removed; a value of zero or below, such as
        // "0.00", is rejected.
        if (Double.valueOf(TotalAmtTF.getText().replace(",", "")) == 0.0 || Double.valueOf(TotalAmtTF.getText().replace(",", "")) < 0.0)
            errorMessage += "Please specify amount recieved from the customer";


        if (!errorMessage.equals("")) {
            mainPage.showNotification(NotificationType.Error, errorMessage, this);
            return false;
        }
        return true;
    }

    @Override
    void yes() {
        try {
            // The reference is kept because a successful sale runs resetSale, which replaces
            // `sale`. Checking the old object shows whether it was actually sold.
            Sale current = sale;
            makeSale();
            // Validation failing, or the payment dialog opening instead of an immediate sale,
            // leaves isSold false, so the pane stays open.
            if (!current.isSold)
                return;
            mainPage.isToMenu = true;
            closeNotification();
            mainPage.hbCenter.setContent(mainPage.menuControl);
            mainPage.hbBottom.setVisible(false);
        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
        }
    }

    @Override
    void no() {
        // Leaves without selling; the pending sales stay as they are in this pane.
        mainPage.isToMenu = true;
        closeNotification();
        mainPage.hbCenter.setContent(mainPage.menuControl);
        mainPage.hbBottom.setVisible(false);
    }

    @Override
    void completeControl() {
        // isToMenu is cleared so that, if the user agrees, validation runs in full.
        mainPage.isToMenu = false;
        mainPage.showNotification(NotificationType.Warning, "Do you want to make sale for the selected item(s)", this);
    }

    private void loadAccountDetails() {
        // Reads every AccountDetail row into lst and builds one AccountDetailItemPane per row in a
        // local list.
        lst = new AccountDetailDataList(da);
        lst.selectAll("Select * From AccountDetail ", da.getEmptyParameterValues());
        List<Node> children = new ArrayList();
        for (AccountDetail accountDetail : lst.getOriginalList()) {
            AccountDetailItemPane accPane = new AccountDetailItemPane(accountDetail);
            children.add(accPane);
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
        // Replaces the current sale and shows its rep. If no employee matches, index 0 is
        // selected, and if that changes the selection the listener writes that employee's id into
        // s.
        sale = s;
        Employee selectedEmployee = cbSalesResponsible.getItems().stream().filter(val -> val.getEmpId().equals
                (s.getSalesRep())).findAny().orElse(null);
        if (selectedEmployee == null)
            cbSalesResponsible.getSelectionModel().select(0);
        else
            cbSalesResponsible.getSelectionModel().select(selectedEmployee);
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
        // Null unless setCartStockItemList has been called.
        return cartStockItemList;
    }

    @Override
    public void setCartStockItemList(StockItemList stckLst) {
        cartStockItemList = stckLst;
    }

    public FlowPane getContainer() {
        return container;
    }

    @Override
    public VBox getRepeatingVBAdded() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void ValidateVoucher(String voucherCode) {
    }

    @Override
    public void MarkVoucherUsed() {
    }

    @Override
    public StackPane getStackPane() {
        return stackPane;
    }
}
