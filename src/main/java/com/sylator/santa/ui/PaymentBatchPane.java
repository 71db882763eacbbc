/*
 * Shows the payment batches created between two picked dates in a table, and lets the user create,
 * edit, view, delete, find and post them. The field paymentBatchDataList holds the rows. Its
 * original list is the table's items, so search, populateSearch, done and delete change the table
 * by changing that list and then refreshing. The New and per-row Edit/View buttons open a
 * PaymentBatchNew dialog built from this pane; done() saves the result in one database transaction
 * and closes the dialog. Posting sends the chosen batches as JSON to a remote endpoint on a
 * background Service, then marks them synced and Posted in the database and in the table.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.BatchSale;
import com.sylator.santa.BatchStatusEnum;
import com.sylator.santa.PaymentBatch;
import com.sylator.santa.SearchClass;
import com.sylator.santa.UserType;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.BatchSaleDataList;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.PaymentBatchDataList;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.controlsfx.control.textfield.AutoCompletionBinding;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentBatchPane extends IGenericInterface {

    @FXML
    private StackPane stackPane;
    @FXML
    private JFXDatePicker fromDate;
    @FXML
    private JFXDatePicker toDate;
    @FXML
    private JFXTextField txtSearch;
    @FXML
    private JFXButton btnSearch;
    @FXML
    private JFXButton btnNew;
    @FXML
    private JFXComboBox<?> cmbFilter;
    @FXML
    private JFXButton btnPostPending;
    /**
     * Rows are PaymentBatch objects; every button cell below reads its batch with
     * getItems().get(getIndex()), so the cells depend on the table's item order.
     */
    @FXML
    private TableView<PaymentBatch> table;
    @FXML
    private TableColumn colSn;
    @FXML
    private TableColumn colBatchCode;
    @FXML
    private TableColumn colBatchDate;
    @FXML
    private TableColumn colBatchUser;
    @FXML
    private TableColumn colAmount;
    @FXML
    private TableColumn colAmountDeposited;
    @FXML
    private TableColumn colTellerNo;
    @FXML
    private TableColumn colStatus;
    @FXML
    private TableColumn colSales;
    @FXML
    private TableColumn colDel;
    @FXML
    private TableColumn colPost;

    /**
     * Created before the first search() call, which fills its original list; the constructor later
     * makes that same list the table's items.
     */
    PaymentBatchDataList paymentBatchDataList;

    /**
     * The injected controls are used straight after the super call, so they must already be set
     * when it returns; the date pickers start on today, so the first search lists only today's
     * batches.
     */
    public PaymentBatchPane(Santa santa) {
        super("PaymentBatchPane.fxml", santa);
        this.santa = santa;
        this.title = "Payment Batching Page";
        fromDate.setValue(LocalDate.now());
        toDate.setValue(LocalDate.now());

        colSn.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("sn"));
        colBatchCode.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("batchCode"));
        colAmount.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("amount"));
        colAmountDeposited.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("amountDeposited"));
        colBatchDate.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("dateCreated"));
        colBatchUser.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("batchUser"));
        colStatus.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("status"));
        colTellerNo.setCellValueFactory(new PropertyValueFactory<PaymentBatch, String>("tellerNo"));
        // Both money columns show their number through General.formatDecimalToMoneyString, and an
        // empty row has its text cleared so a reused cell shows nothing.
        colAmount.setCellFactory(col -> {
            TableCell<PaymentBatch, Number> cell = new TableCell<PaymentBatch, Number>() {
                @Override
                public void updateItem(Number price, boolean empty) {
                    super.updateItem(price, empty);
                    if (empty) {
                        setText(null);
                    } else if (price != null) {
                        setText(General.formatDecimalToMoneyString(price.doubleValue()));
                    }
                }
            };
            return cell;
        });
        colAmountDeposited.setCellFactory(col -> {
            TableCell<PaymentBatch, Number> cell = new TableCell<PaymentBatch, Number>() {
                @Override
                public void updateItem(Number price, boolean empty) {
                    super.updateItem(price, empty);
                    if (empty) {
                        setText(null);
                    } else if (price != null) {
                        setText(General.formatDecimalToMoneyString(price.doubleValue()));
                    }
                }
            };
            return cell;
        });

        // This must run before search(), which clears and refills this list and would fail on a
        // null field.
        paymentBatchDataList = new PaymentBatchDataList(da);
        search();

        btnNew.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.WHITE).size(15));
        btnPostPending.setGraphic(fontAwesome.create(FontAwesome.Glyph.EXTERNAL_LINK).color(Color.WHITE).size(15));
        // The Delete button is shown only for batches whose sync flag is false, so a batch already
        // posted cannot be deleted from this table. For a synced row the button is just hidden and
        // no new graphic is set.
        Callback<TableColumn<PaymentBatch, String>, TableCell<PaymentBatch, String>> cellFactoryDel = new Callback<TableColumn<PaymentBatch, String>, TableCell<PaymentBatch, String>>() {
            @Override
            public TableCell call(final TableColumn<PaymentBatch, String> param) {
                final TableCell<PaymentBatch, String> cell = new TableCell<PaymentBatch, String>() {

                    final JFXButton btn = new JFXButton("Delete");

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            // The row's batch comes from the table's list at this cell's index, so
                            // each handler below acts on the batch shown in that row when the cell
                            // was last updated.
                            final PaymentBatch req = getTableView().getItems().get(getIndex());
                            if (!req.getSyncFlag()) {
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
                            } else {
                                btn.setVisible(false);
                            }
                        }
                    }
                };
                return cell;
            }
        };
        colDel.setCellFactory(cellFactoryDel);

        // Unsynced batches get an Edit button and synced ones a View button. Both set
        // selectedPaymentBatch to the row's batch and call editView, so the dialog opens the same
        // way and only the label and icon differ.
        Callback<TableColumn<PaymentBatch, String>, TableCell<PaymentBatch, String>> cellFactorycolSales = new Callback<TableColumn<PaymentBatch, String>, TableCell<PaymentBatch, String>>() {
            @Override
            public TableCell call(final TableColumn<PaymentBatch, String> param) {
                final TableCell<PaymentBatch, String> cell = new TableCell<PaymentBatch, String>() {

                    final JFXButton btn = new JFXButton();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            final PaymentBatch req = getTableView().getItems().get(getIndex());
                            btn.setButtonType(JFXButton.ButtonType.FLAT);

                            if (!req.getSyncFlag()) {
                                btn.setText("Edit");
                                btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.PENCIL).color(Color.WHITE).size(10));
                                btn.setStyle("-fx-background-color: #4FC4F6;-fx-font-size: 10px;");
                            } else {
                                btn.setText("View");
                                btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.WHITE).size(10));
                                btn.setStyle("-fx-background-color: #4FC4F6;-fx-font-size: 10px;");
                            }
                            btn.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    selectedPaymentBatch = req;
                                    editView();
                                }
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
        colSales.setCellFactory(cellFactorycolSales);

        // The Post button works on a one-element list of the row's batch, using the same post()
        // path as the Post Pending button.
        Callback<TableColumn<PaymentBatch, String>, TableCell<PaymentBatch, String>> cellFactorypost = new Callback<TableColumn<PaymentBatch, String>, TableCell<PaymentBatch, String>>() {
            @Override
            public TableCell call(final TableColumn<PaymentBatch, String> param) {
                final TableCell<PaymentBatch, String> cell = new TableCell<PaymentBatch, String>() {

                    final JFXButton btn = new JFXButton("Post");

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            final PaymentBatch req = getTableView().getItems().get(getIndex());
                            // Because && binds tighter than ||, this reads (unsynced and Linked)
                            // or the current user's role passes adminOnly. A Created batch for a
                            // non-admin gets no button, while an admin sees Post on every row,
                            // including ones already posted.
                            if (!req.getSyncFlag()
                                    && req.getStatus().equals(BatchStatusEnum.Linked.name())
                                    || TempRoleManagement.adminOnly(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
                                btn.setButtonType(JFXButton.ButtonType.FLAT);
                                btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EXTERNAL_LINK).color(Color.WHITE).size(10));
                                btn.setStyle("-fx-background-color: #00A86B;-fx-font-size: 10px;");
                                btn.setVisible(true);

                                btn.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                        List<PaymentBatch> list = new ArrayList<>();
                                        list.add(req);
                                        post(list);
                                    }
                                });

                                setGraphic(btn);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            } else {
                                btn.setVisible(false);
                            }
                        }
                    }
                };
                return cell;
            }
        };
        colPost.setCellFactory(cellFactorypost);

        // The status column shows the status text in a padded label whose colour depends on
        // whether it is Created, Linked or Posted. Any other status value keeps whatever style the
        // reused label last had.
        Callback<TableColumn<PaymentBatch, String>, TableCell<PaymentBatch, String>> cellFactoryStatus = new Callback<TableColumn<PaymentBatch, String>, TableCell<PaymentBatch, String>>() {
            @Override
            public TableCell call(final TableColumn<PaymentBatch, String> param) {
                final TableCell<PaymentBatch, String> cell = new TableCell<PaymentBatch, String>() {

                    final Label lbl = new Label();

                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setGraphic(null);
                            setText(null);
                        } else {
                            final PaymentBatch req = getTableView().getItems().get(getIndex());
                            if (req.getStatus().equals(BatchStatusEnum.Created.name())) {
                                lbl.setStyle("-fx-background-color:#FC02DD;-fx-font-size: 12.0px;-fx-text-fill:white;");
                            } else if (req.getStatus().equals(BatchStatusEnum.Linked.name())) {
                                lbl.setStyle("-fx-background-color:#34b962;-fx-font-size: 12.0px;-fx-text-fill:white;");
                            } else if (req.getStatus().equals(BatchStatusEnum.Posted.name())) {
                                lbl.setStyle("-fx-background-color:#CCFFFF;-fx-font-size: 12.0px;-fx-text-fill:black;");
                            }

                            lbl.setText(req.getStatus());
                            lbl.setPadding(new Insets(0, 5, 0, 5));
                            setGraphic(lbl);
                            setAlignment(Pos.CENTER);
                            setText(null);
                        }
                    }
                };
                return cell;
            }
        };
        colStatus.setCellFactory(cellFactoryStatus);

        // Each typed text runs searchData, and only the first 25 suggestions are offered; choosing
        // one passes its unique string to populateSearch, which looks up a batch by that exact
        // code.
        AutoCompletionBinding<SearchClass> autoCompletionBinding = TextFields.bindAutoCompletion(txtSearch,
                (AutoCompletionBinding.ISuggestionRequest request) -> {
                    List<SearchClass> result = searchData(request.getUserText());
                    return result.size() > 25 ? result.subList(0, 25) : result;
                });
        autoCompletionBinding.setOnAutoCompleted(new EventHandler<AutoCompletionBinding.AutoCompletionEvent<SearchClass>>() {
            @Override
            public void handle(AutoCompletionBinding.AutoCompletionEvent<SearchClass> event) {
                populateSearch(event.getCompletion().getUniqueString());
            }
        });

        // selectedPaymentBatch is cleared before PaymentBatchNew is built from this pane, while
        // the Edit/View button sets it; that is the only difference between the two ways of
        // opening the dialog. The dialog is kept in the dialog field so done() can close it, and
        // overlay close is off, so a click outside it does not dismiss it.
        btnNew.setOnAction(event -> {
            try {
                selectedPaymentBatch = null;
                dialog = new JFXDialog();
                dialog.setDialogContainer(stackPane);
                dialog.setContent(new PaymentBatchNew(this));
                dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                dialog.setOverlayClose(false);
                dialog.show();
            } catch (Exception ex) {
                Logger.getLogger(PurchaseOrderPaneViewerPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        });

        // Loads the pending batches straight from the database, not from the table, so batches
        // outside the current date range are posted too. An empty result only shows an information
        // notice and sends nothing.
        btnPostPending.setOnAction(event -> {
            List<PaymentBatch> list = PaymentBatchDataList.selectAllPendingPostingPaymentBaqtch(da);
            if (list.isEmpty()) {
                mainPage.showNotification(NotificationType.Information, "No Pending Payment Batch", PaymentBatchPane.this);
            } else {
                post(list);
            }
        });

        btnSearch.setOnAction(event -> {
            search();
        });

        table.setItems(paymentBatchDataList.getOriginalList());
    }

    /**
     * The endpoint path is appended to the configured base URL. A progress bar with progress -1 is
     * indeterminate in JavaFX; it is laid over the pane in a VBox, and every finish path removes
     * that box again.
     */
    private void post(List<PaymentBatch> list) {
        String url = santa.syncSetting.getBEURL() + "RBatchPayment/CreateBatchPayment";
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        stackPane.getChildren().add(box);

        // The HTTP work runs in the Task's call() off the JavaFX thread, so every change to
        // controls, notifications and the table goes through Platform.runLater.
        Service service = new Service() {
            @Override
            protected Task createTask() {
                return new Task() {
                    @Override
                    protected Object call() throws Exception {
                        CloseableHttpClient httpClient = null;
                        CloseableHttpResponse response = null;
                        try {
                            JSONArray jSONArray = new JSONArray();
                            // Each batch becomes one JSON object, always sent with Status Posted
                            // whatever its local status, and its sales are nested under Sales. One
                            // request carries every batch in the list.
                            for (PaymentBatch payBatch : list) {
                                JSONObject job = new JSONObject();

                                job.put("Code", payBatch.getBatchCode());
                                job.put("BatchUser", payBatch.getBatchUser());
                                job.put("Status", BatchStatusEnum.Posted.name());
                                job.put("StoreCode", payBatch.getStore());
                                job.put("TellerNo", payBatch.getTellerNo());
                                job.put("TotalAmount", payBatch.getAmount());
                                job.put("AmountDeposited", payBatch.getAmountDeposited());
                                job.put("DateCreated", payBatch.getDateCreated());
                                job.put("Bank", payBatch.getBankName());
                                job.put("BankAccount", payBatch.getAccountNo());
                                job.put("Comment", payBatch.getRemark());
                                // AuditStatus is Failed when getAmountDeposited() != getAmount()
                                // for this batch, otherwise Pending.
                                job.put("AuditStatus", payBatch.getAmountDeposited() != payBatch.getAmount() ? "Failed" : "Pending");
                                JSONArray sales = new JSONArray();

                                for (BatchSale batchSale : payBatch.getBatchSales()) {
                                    JSONObject jsono = new JSONObject();
                                    jsono.put("Code", batchSale.getBatchCode());
                                    jsono.put("InvoiceNumber", batchSale.getInvoiceNumber());
                                    jsono.put("SalesChannel", batchSale.getSalesChannel());
                                    jsono.put("CashAmount", batchSale.getAmount());
                                    jsono.put("BalanceNotCash", batchSale.getAmountNotCash());
                                    sales.put(jsono);
                                }

                                job.put("Sales", sales);

                                jSONArray.put(job);
                            }

                            HttpPost httpPost = new HttpPost(url);
                            // Connect timeout uses connectionTimeOut, while both the socket
                            // timeout and the wait for a pooled connection use socketTimeOut.
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();
                            httpClient = HttpClients.custom()
                                    .setDefaultRequestConfig(defaultRequestConfig)
                                    .build();

                            System.out.println(jSONArray.toString());
                            httpPost.setEntity(new StringEntity(jSONArray.toString(), "UTF-8"));
                            httpPost.setHeader("Content-type", "application/json");
                            response = httpClient.execute(httpPost);
                            // Only 200 and 204 count as success. Any other status reads the whole
                            // response body line by line and shows it as the error text, and the
                            // local batches are left unsynced.
                            if (response.getStatusLine().getStatusCode() != 200
                                    && response.getStatusLine().getStatusCode() != 204) {

                                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                                StringBuilder stringBuilder = new StringBuilder();
                                String output;
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();

                                final String fullError = stringBuilder.toString();
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(box);
                                    mainPage.showNotification(NotificationType.Error, fullError, PaymentBatchPane.this);
                                });
                            } else {
                                // Success handling runs later on the JavaFX thread, so the batch
                                // list is captured in a final local for that lambda.
                                final List list1 = list;
                                Platform.runLater(() -> {
                                    try {
                                        // The posted batches are marked synced, cleared of sync
                                        // errors, set to Posted, and written through a fresh data
                                        // list, so only these batches are sent to update().
                                        PaymentBatchDataList payDataList = new PaymentBatchDataList(da);
                                        list1.forEach((val) -> {
                                            PaymentBatch s = (PaymentBatch) val;
                                            s.setSyncFlag(true);
                                            s.setSyncError("");
                                            s.setStatus(BatchStatusEnum.Posted.name());
                                            payDataList.getOriginalList().add(s);
                                        });

                                        payDataList.update();
                                        // Batches from the Post Pending query are separate objects
                                        // from the table's rows, so table rows are matched by
                                        // batch code and their sync flag set there too. After the
                                        // refresh their Delete button hides and Edit turns into
                                        // View.
                                        list1.forEach((c) -> {
                                            PaymentBatch c1 = (PaymentBatch) c;
                                            // A posted batch that is not in the table's list is
                                            // skipped here.
                                            PaymentBatch found = paymentBatchDataList.getOriginalList().stream().filter((x) -> x.getBatchCode().equals(c1.getBatchCode())).findAny().orElse(null);
                                            if (found != null) {
                                                found.setSyncFlag(true);
                                            }
                                        });
                                        table.refresh();
                                        mainPage.showNotification(NotificationType.Success, "Operation Successful", PaymentBatchPane.this);
                                        stackPane.getChildren().remove(box);

                                    } catch (Exception ex) {
                                        stackPane.getChildren().remove(box);
                                        mainPage.showNotification(NotificationType.Error, ex.getMessage(), PaymentBatchPane.this);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(box);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), PaymentBatchPane.this);
                            });
                        } finally {
                            HttpClientUtils.closeQuietly(response);
                            HttpClientUtils.closeQuietly(httpClient);
                        }
                        return null;
                    }
                };
            }
        };
        // service.start() must be called on the JavaFX thread; both callers of post() are button
        // handlers, so it is.
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();
    }

    /**
     * Called when the dialog finishes with a new or edited batch. An edited batch is expected to
     * already be in the table's list. Its status comes from the teller number: an empty teller
     * number gives Created and any other gives Linked.
     */
    public void done(PaymentBatch paymentBatch) {
        boolean isNew = paymentBatch.getState().equals(ObjectState.New);
        if (!isNew) {
            // The edited object replaces the table row with the same batch code at the same index,
            // so its position does not change. If no row has that code, findAny().get() throws
            // NoSuchElementException before anything is saved.
            int index = paymentBatchDataList.getOriginalList().indexOf(paymentBatchDataList.getOriginalList().stream().filter(x -> x.getBatchCode().equals(paymentBatch.getBatchCode())).findAny().get());
            paymentBatchDataList.getOriginalList().remove(index);
            paymentBatchDataList.getOriginalList().add(index, paymentBatch);
        }

        PaymentBatchDataList paymentBatchDataList1 = new PaymentBatchDataList(da);
        // For example, a batch saved with teller number "" is stored as Created, and once a teller
        // number is entered and saved again it becomes Linked, which makes it eligible for the
        // Post button.
        paymentBatch.setStatus(paymentBatch.getTellerNo().isEmpty() ? BatchStatusEnum.Created.name() : BatchStatusEnum.Linked.name());
        paymentBatchDataList1.getOriginalList().add(paymentBatch);

        BatchSaleDataList batchSaleDataList = new BatchSaleDataList(da);
        batchSaleDataList.getOriginalList().addAll(paymentBatch.getBatchSales());
        try {
            // The batch, its sales and, for a new batch, the company counter are written between
            // start() and end(), and rolled back together on failure. The batch row is saved before
            // its sales.
            da.makeConnection();
            da.start();
            paymentBatchDataList1.update();
            batchSaleDataList.update();

            // Only a new batch moves the parent company's payment batch counter, from 41 to 42 for
            // example, and it is saved in the same transaction as the batch, so both commit
            // together.
            if (isNew) {
                currentUser.getParentCompany().setLastPaymentBatchCount(currentUser.getParentCompany().getLastPaymentBatchCount() + 1);
                CompanyDataList comapCompanyDataList = new CompanyDataList(da);
                comapCompanyDataList.getOriginalList().add(currentUser.getParentCompany());
                comapCompanyDataList.update();
            }
            da.end();
            // Renumbering and refreshing happen only after the commit, so a failed save leaves the
            // table's numbering as it was.
            paymentBatchDataList.resetNumbering();
            table.refresh();
            mainPage.showNotification(NotificationType.Success, "Operation Successful", PaymentBatchPane.this);
        } catch (Exception ex) {
            da.rollBack();
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), PaymentBatchPane.this);
        }
        // Runs on success and on failure, so the dialog always closes after done().
        dialog.close();
    }

    private void viewSales(PaymentBatch paymentBatch) {
        dialog = new JFXDialog();
        dialog.setDialogContainer(stackPane);
        dialog.setContent(new PaymentBatchNew(this));
        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * Reads no argument: the dialog's content gets this pane, and callers set selectedPaymentBatch
     * before calling.
     */
    private void editView() {
        dialog = new JFXDialog();
        dialog.setDialogContainer(stackPane);
        dialog.setContent(new PaymentBatchNew(this));
        dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * The batch is marked Removed and sent to update() in a one-element data list. It is taken out
     * of the table only if that update succeeds; on failure the row stays and the error message is
     * shown.
     */
    private void delete(PaymentBatch paymentBatch) {
        PaymentBatchDataList paymentBatchDataList1 = new PaymentBatchDataList(da);
        paymentBatch.setState(ObjectState.Removed);
        paymentBatchDataList1.getOriginalList().add(paymentBatch);
        try {
            paymentBatchDataList1.update();
            paymentBatchDataList.getOriginalList().remove(paymentBatch);
            paymentBatchDataList.resetNumbering();
            table.refresh();
            mainPage.showNotification(NotificationType.Success, "Operation Successful", PaymentBatchPane.this);
        } catch (Exception ex) {
            mainPage.showNotification(NotificationType.Error, ex.getMessage(), PaymentBatchPane.this);
        }
    }

    /**
     * Looks up a batch by exact code with a bound parameter. Only exactly one match does anything:
     * zero or several matches leave the table unchanged.
     */
    @Override
    public void populateSearch(String searchValue) {
        PaymentBatchDataList paymentBatchDataList1 = new PaymentBatchDataList(da);
        paymentBatchDataList1.selectAll("Select * from PaymentBatch where batchCode=?",
                new ParameterValue[]{
                    new ParameterValue("batchCode", JDBCType.VARCHAR, searchValue)
                });
        if (paymentBatchDataList1.getOriginalList().size() == 1) {
            // If the batch is not in the table's list it is appended at the end. If it is already
            // there, that existing row moves to the top and is selected, so a batch outside the
            // current date range still becomes visible.
            PaymentBatch found = paymentBatchDataList.getOriginalList().stream().filter((c) -> c.getBatchCode().equals(paymentBatchDataList1.getOriginalList().get(0).getBatchCode())).findAny().orElse(null);
            if (found == null) {
                paymentBatchDataList.getOriginalList().add(paymentBatchDataList1.getOriginalList().get(0));
                table.refresh();
            } else {
                paymentBatchDataList.getOriginalList().remove(found);
                paymentBatchDataList.getOriginalList().add(0, found);
                table.refresh();
                table.getSelectionModel().select(found);
            }
            // Run after either branch, since both change the list's contents or order.
            paymentBatchDataList.resetNumbering();

        }
    }

    /**
     * A null or empty search string returns an empty list without querying. A SQLException is
     * logged and also gives an empty list, so the autocomplete shows no suggestions.
     */
    @Override
    public List<SearchClass> searchData(String searchString) {
        if (searchString == null || searchString.equals("")) {
            return new ArrayList<>();
        } else {
            try {
                return PaymentBatchDataList.searchAutoComplete(searchString, da);
            } catch (SQLException ex) {
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
                return new ArrayList<>();
            }
        }
    }

    /**
     * Replaces the table's contents with the batches dated between the two pickers. Both pickers
     * must hold a date, because Date.valueOf throws on null, and the clear happens before the
     * query, so a failing query leaves the table empty.
     */
    private void search() {
        paymentBatchDataList.getOriginalList().clear();
        paymentBatchDataList.getOriginalList()
                .addAll(PaymentBatchDataList.SearchByDate(Date.valueOf(fromDate.getValue()),
                        Date.valueOf(toDate.getValue()), da).getOriginalList());
        paymentBatchDataList.resetNumbering();
    }

}
