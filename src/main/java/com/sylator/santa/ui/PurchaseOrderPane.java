/*
 * Builds the JavaFX screen where a user composes a purchase order of stock items or services,
 * keeps it as a local draft, and posts it to a backend service. The constructor loads lookup lists
 * and the first stored order, fills the combos and table, and wires every handler, while each
 * combo listener copies the chosen key into the shared purchaseOrder field. The New Item or New
 * Service menu must create that order first, since most handlers only show a notice while it is
 * null. Posting and item lookup run on a JavaFX Service thread and return to the UI through
 * Platform.runLater, and upload merges CSV rows into the current order's line items.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextArea;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.PurchaseType;
import com.sylator.santa.StockItemData;
import com.sylator.santa.Store;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.PurchaseItemSerialDataList;
import com.sylator.santa.list.PurchaseLineItemDataList;
import com.sylator.santa.list.PurchaseOrderDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;
import com.sylator.santa.report.CSVUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Callback;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.controlsfx.control.textfield.TextFields;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pane that edits the inherited purchaseOrder through bound controls and table cells, and shows a
 * progress bar on stackPane while a background request is running.
 */
public class PurchaseOrderPane extends IPurchasePane {

  @FXML
  public Label lblTotal;
  @FXML
  private HBox hbox;
  @FXML
  private MenuItem itemMenu;
  @FXML
  private MenuItem serviceMenu;
  @FXML
  private javafx.scene.control.MenuItem newitemMenu;
  @FXML
  private javafx.scene.control.MenuItem newServiceMenu;
  @FXML
  private JFXDatePicker dueDate;

  @FXML
  private JFXTextArea tbcomment;
  @FXML
  private JFXComboBox<NameValueObject> cmbPayType;
  @FXML
  private JFXComboBox<NameValueObject> cmbCurrency;
  @FXML
  private JFXComboBox<NameValueObject> cmbCostCenter;
  @FXML
  private JFXComboBox<String> cmbSupplier;
  @FXML
  private JFXComboBox<Store> cmbStore;
  @FXML
  private TableView<PurchaseLineItem> table;
  @FXML
  private JFXButton btnPost;
  @FXML
  private JFXButton btnUpload;
  @FXML
  private JFXButton btnNew;
  @FXML
  private JFXButton btnSaveCont;
  @FXML
  private JFXButton btnAttachment;
  @FXML
  private StackPane stackPane;

  @FXML
  private TableColumn colDescription;
  @FXML
  private TableColumn colItemCode;
  @FXML
  private TableColumn colPrice;
  @FXML
  private TableColumn colDelete;
  @FXML
  private TableColumn colSn;
  @FXML
  private TableColumn colEdit;
  @FXML
  private TableColumn colHasSynced;
  @FXML
  private TableColumn colCostCenter;
  @FXML
  private TableColumn colTaxCode;
  @FXML
  private TableColumn colQty;
  @FXML
  private TableColumn colTotal;
  /**
   * Holds the last progress box added to stackPane by a post or product lookup. Each request also
   * keeps its own box reference for removal.
   */
  VBox progressContainer;
  /**
   * Running document total built while the post payload is assembled. It is a field rather than a
   * local because the forEach lambda that adds each line total cannot assign a local variable.
   */
  double dockTotal = 0;
   /**
    * Store rows loaded in the constructor. Both the store combo and the "Isolo" default selection
    * read its original list.
    */
   StoreDataList storeDataList =null;
  /**
   * Supplier display names only, because the supplier combo holds strings for auto-completion.
   * Listeners map a name back to its key through the suppliers lookup list.
   */
  ObservableList<String> suppliersList = FXCollections.observableArrayList();
  /**
   * File picked with the attachment button, sent as a second multipart part when posting. It is
   * set to null when it exceeds the size limit, on each new order, and after a post response is
   * parsed.
   */
  File attachment;

  /**
   * Runs the whole setup once: lookups, the stored draft, combo items, listeners, cell factories
   * and button handlers. It must finish before the user can act, because handlers capture the
   * local lookup lists built here.
   */
  public PurchaseOrderPane(Santa app) {
    super("PurchaseOrderPane.fxml", app);

    title = "Purchase Order";

    // The product cache is shared through santa, so it is filled from the database only when it is
    // still empty. A SQL failure is logged, the cache stays empty, and later lookups fall back to
    // loadProduct.
    if (santa.Products.isEmpty()) {
      try {
        santa.Products
            .addAll(StockItemList.selectAllYuProducts(da));
      } catch (SQLException ex) {
        Logger.getLogger(PurchaseOrderPane.class.getName()).log(Level.SEVERE, null, ex);

      }
    }

    // Each lookup list holds key/data pairs. Keys are what the order stores, and data is what the
    // combos and cells display.
    final ObservableList<NameValueObject> paymentTerms = NameValueObject
        .select(NameValueObjectType.PaymentTerm.name(), da);
    final ObservableList<NameValueObject> suppliers = NameValueObject
        .select(NameValueObjectType.Supplier.name(), da);
    final ObservableList<NameValueObject> costcenters = NameValueObject
        .select(NameValueObjectType.CostCentre.name(), da);
    final ObservableList<NameValueObject> taxCodes = NameValueObject
        .select(NameValueObjectType.TaxCodes.name(), da);

    suppliers.forEach(c -> {
      suppliersList.add(c.getData());
    });
    final ObservableList<NameValueObject> currencies = NameValueObject
        .select(NameValueObjectType.Currencies.name(), da);

    // Loads the stored purchase orders. Only the first one, if any, is restored below as the draft
    // being edited.
    PurchaseOrderDataList podl = new PurchaseOrderDataList(da);
    podl.selectAll(da);
    lblTotal.setText("");
    storeDataList = new StoreDataList(da);
    storeDataList.selectAll("Select *from store", da.getEmptyParameterValues());
    

    cmbStore.setItems(storeDataList.getOriginalList());
    cmbSupplier.setItems(suppliersList);
    cmbPayType.setItems(paymentTerms);
    cmbCostCenter.setItems(costcenters);
    cmbCurrency.setItems(currencies);
    // The line-item toolbar stays disabled until an order exists, either restored here or created
    // from a New menu.
    hbox.setDisable(true);
    cmbSupplier.setEditable(true);

    btnAttachment.setTooltip(new Tooltip("No attachment loaded"));
    btnAttachment.setOnAction((ActionEvent event) -> {
      FileChooser fileChooser = new FileChooser();
      attachment = fileChooser.showOpenDialog(santa.stage);
      if (attachment != null) {
        long size = attachment.length();

        // Size is compared in whole kilobytes after integer division. For example, 2,097,152 bytes
        // gives 2048 and is accepted, while 2,098,176 bytes gives 2049 and is rejected. The file
        // is cleared and the tooltip reset.
        if ((size / 1024) > 2048) {
          attachment = null;
          btnAttachment.setTooltip(new Tooltip("No attachment loaded"));
          mainPage.showNotification(NotificationType.Information,
              "Attachment File cannot be more than 2M.", this);
        } else {
          btnAttachment.setTooltip(new Tooltip(attachment.getAbsolutePath()));
        }
      } else {
        btnAttachment.setTooltip(new Tooltip("No attachment loaded"));
      }
    });

    // Suggestions come from the same observable list the combo shows, so typing a supplier name
    // offers matching entries.
    TextFields.bindAutoCompletion(cmbSupplier.getEditor(), cmbSupplier.getItems());

    // Restores the first stored order. It loads its lines, renumbers them, and binds the total
    // label and comment box so later edits flow straight into the order.
    if (!podl.getOriginalList().isEmpty()) {
      purchaseOrder = podl.getOriginalList().get(0);
      purchaseOrder.loadPurchaseItem();
      purchaseOrder.resetNumbering();
      lblTotal.textProperty().bindBidirectional(purchaseOrder.totalProperty(), dConverter);
      dueDate.setValue(
          purchaseOrder.getDueDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());

      // Each stored key is selected only when the lookup list contains it, because findAny().get()
      // throws on an empty result. An order whose supplier key is no longer listed just leaves the
      // combo blank.
      if (!purchaseOrder.getSupplierCode().isEmpty() && suppliers.stream()
          .filter(k -> k.getKey().equals(purchaseOrder.getSupplierCode())).count() > 0) {
        cmbSupplier.getSelectionModel()
            .select(suppliers.stream()
                .filter(k -> k.getKey().equals(purchaseOrder.getSupplierCode())).findAny().get()
                .getData());
      }
      if (!purchaseOrder.getPaymentTerm().isEmpty() && paymentTerms.stream()
          .filter(k -> k.getKey().equals(purchaseOrder.getPaymentTerm())).count() > 0) {
        cmbPayType.getSelectionModel()
            .select(paymentTerms.stream()
                .filter(k -> k.getKey().equals(purchaseOrder.getPaymentTerm())).findAny().get());
      }

      if (!purchaseOrder.getCurrency().isEmpty() && currencies.stream()
          .filter(k -> k.getKey().equals(purchaseOrder.getCurrency())).count() > 0) {
        cmbCurrency.getSelectionModel()
            .select(currencies.stream()
                .filter(k -> k.getKey().equals(purchaseOrder.getCurrency())).findAny().get());
      }
      if (!purchaseOrder.getCostCenter().isEmpty() && costcenters.stream()
          .filter(k -> k.getKey().equals(purchaseOrder.getCostCenter())).count() > 0) {
        cmbCostCenter.getSelectionModel()
            .select(costcenters
                .stream().filter(k -> k.getKey().equals(purchaseOrder.getCostCenter())).findAny()
                .get());
      }

      // The comment box is bound both ways to the order. Creating a new order unbinds this first,
      // so the old order stops receiving edits.
      tbcomment.textProperty().bindBidirectional(purchaseOrder.createCommentProperty());
      table.setItems(purchaseOrder.getItems());
      hbox.setDisable(false);

      // Selects the store whose code matches the draft's store code. The code has to be present in
      // storeDataList for get() to succeed.
      if(!purchaseOrder.getStoreCode().isEmpty()){
        cmbStore.getSelectionModel().select(storeDataList.getOriginalList().stream().filter(c -> c.getCode().equals(purchaseOrder.getStoreCode())).findAny().get());
      }

      // Item orders show the item code, quantity and total columns, and service orders hide them,
      // matching the fields a service line uses.
      if (purchaseOrder.getPurchaseType().equals(PurchaseType.Item.name())) {
        colItemCode.setVisible(true);
        colQty.setVisible(true);
        colTotal.setVisible(true);

      } else {
        colItemCode.setVisible(false);
        colQty.setVisible(false);
        colTotal.setVisible(false);
      }
    }

    btnUpload.setGraphic(fontAwesome.create(FontAwesome.Glyph.UPLOAD)
        .color(Color.WHITE)
        .size(13)
    );
    btnNew.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS)
        .color(Color.WHITE)
        .size(15)
    );
    btnSaveCont.setGraphic(fontAwesome.create(FontAwesome.Glyph.SAVE)
        .color(Color.WHITE)
        .size(13)
    );

    //event listeners
    dueDate.setOnAction((event) -> {
      // The picked day is stored as midnight GMT, while loading above converts the stored date
      // with the system default zone.
      Instant instant = Instant.from(dueDate.getValue().atStartOfDay(ZoneId.of("GMT")));
      purchaseOrder.setDueDate(Date.from(instant));
    });

    // The combo listeners below all follow one pattern. Without an order they tell the user to
    // click New, and with one they ignore null selections, which clearSelection produces, and copy
    // the chosen key into the order.
    cmbStore.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Store>() {
      @Override
      public void changed(ObservableValue<? extends Store> observable, Store oldValue,
          Store newValue) {
        if (purchaseOrder != null) {
          if(newValue !=null)
          purchaseOrder.setStoreCode(newValue.getCode());
        } else {
          mainPage.showNotification(NotificationType.Information, "Please "
              + "click new and try again", PurchaseOrderPane.this);
        }
      }
    });

    cmbCostCenter.getSelectionModel().selectedItemProperty()
        .addListener(new ChangeListener<NameValueObject>() {
          @Override
          public void changed(ObservableValue<? extends NameValueObject> observable,
              NameValueObject oldValue,
              NameValueObject newValue) {
            if (purchaseOrder != null) {
              if(newValue !=null)
              purchaseOrder.setCostCenter(newValue.getKey());
            } else {
              mainPage.showNotification(NotificationType.Information, "Please "
                  + "click new and try again", PurchaseOrderPane.this);
            }
          }
        });

    cmbSupplier.getSelectionModel().selectedItemProperty()
        .addListener(new ChangeListener<String>() {
          @Override
          public void changed(ObservableValue<? extends String> observable,
              String oldValue,
              String newValue) {
            if (purchaseOrder != null) {
              // The typed or chosen text counts only if it exactly equals a supplier's display
              // name. Free text that matches no supplier leaves the order's supplier code
              // unchanged.
              if (newValue != null && suppliers.stream().filter(x -> x.getData().equals(newValue))
                  .count() > 0) {
                purchaseOrder.setSupplierCode(suppliers.stream()
                    .filter(x -> x.getData().equals(newValue)).findAny().get().getKey());
                purchaseOrder.setSupplierName(newValue);
              }
            } else {
              mainPage.showNotification(NotificationType.Information, "Please "
                  + "click new and try again", PurchaseOrderPane.this);
            }
          }
        });

    cmbPayType.getSelectionModel().selectedItemProperty()
        .addListener(new ChangeListener<NameValueObject>() {
          @Override
          public void changed(ObservableValue<? extends NameValueObject> observable,
              NameValueObject oldValue,
              NameValueObject newValue) {
            if (purchaseOrder != null) {
              if (newValue != null) {
                purchaseOrder.setPaymentTerm(newValue.getKey());
              }
            } else {
              mainPage.showNotification(NotificationType.Information, "Please "
                  + "click new and try again", PurchaseOrderPane.this);
            }
          }
        });

    cmbCurrency.getSelectionModel().selectedItemProperty()
        .addListener(new ChangeListener<NameValueObject>() {
          @Override
          public void changed(ObservableValue<? extends NameValueObject> observable,
              NameValueObject oldValue,
              NameValueObject newValue) {
            if (purchaseOrder != null) {
              if (newValue != null) {
                purchaseOrder.setCurrency(newValue.getKey());
              }
            } else {
              mainPage.showNotification(NotificationType.Information, "Please "
                  + "click new and try again", PurchaseOrderPane.this);
            }
          }
        });

    // Starts a fresh service order. It unbinds the old comment binding before replacing
    // purchaseOrder, rebinds to the new order, and applies the default currency, cost-center key
    // and "Isolo" store through their combos.
    newServiceMenu.setOnAction((event) -> {
      try {
        if (purchaseOrder != null) {
          tbcomment.textProperty().unbindBidirectional(purchaseOrder.createCommentProperty());
        }
        purchaseOrder = new PurchaseOrder(da);
        purchaseOrder.setCurrency("NGN");
        purchaseOrder.setCostCenter("8000001");
        tbcomment.textProperty().bindBidirectional(purchaseOrder.createCommentProperty());
        cmbCurrency.getSelectionModel().clearSelection();
        cmbPayType.getSelectionModel().clearSelection();
        // The currency is re-selected after clearSelection so the listener fires and writes the
        // key back. get() requires "NGN" to be in the currencies list.
        cmbCurrency.getSelectionModel().select(currencies.stream()
            .filter(k -> k.getKey().equals(purchaseOrder.getCurrency()))
            .findAny().get());
        purchaseOrder.setPurchaseType(PurchaseType.Service.name());
        table.setItems(purchaseOrder.getItems());
        hbox.setDisable(false);
        cmbSupplier.getSelectionModel().clearSelection();
        cmbStore.getSelectionModel().select(storeDataList.getOriginalList().stream().filter(c -> c.getCode().equals("Isolo")).findAny().get());
        cmbCostCenter.getSelectionModel().select(costcenters.stream()
            .filter(c -> c.getKey().equals("8000001")).findAny().get());
        dueDate.setValue(LocalDate.now());
        // Service orders hide item code and quantity because service lines are uploaded with only
        // a description and a price.
        colItemCode.setVisible(false);
        colQty.setVisible(false);
        btnAttachment.setTooltip(new Tooltip("No attachment loaded"));
        attachment = null;

        lblTotal.textProperty().bindBidirectional(purchaseOrder.totalProperty(), dConverter);

        // Discards the stored PurchaseOrder and PurchaseLineItem records, so the previous local
        // draft is not restored next time. Any exception in this handler is only logged.
        StockItemList.deleteAll("PurchaseOrder", da);
        StockItemList.deleteAll("PurchaseLineItem", da);

      } catch (Exception ex) {
        Logger.getLogger(PurchaseOrderPane.class.getName()).log(Level.SEVERE, null, ex);
      }
    });

    // Same reset as the service menu, except the type is Item, so the item code, quantity and
    // total columns are shown.
    newitemMenu.setOnAction((event) -> {
      try {

        if (purchaseOrder != null) {
          tbcomment.textProperty().unbindBidirectional(purchaseOrder.createCommentProperty());
        }
        purchaseOrder = new PurchaseOrder(da);
        purchaseOrder.setCurrency("NGN");
        purchaseOrder.setCostCenter("8000001");
        tbcomment.textProperty().bindBidirectional(purchaseOrder.createCommentProperty());
        cmbCurrency.getSelectionModel().clearSelection();
        cmbPayType.getSelectionModel().clearSelection();
        cmbCurrency.getSelectionModel().select(currencies.stream()
            .filter(k -> k.getKey().equals(purchaseOrder.getCurrency()))
            .findAny().get());
        purchaseOrder.setPurchaseType(PurchaseType.Item.name());
        table.setItems(purchaseOrder.getItems());
        btnAttachment.setTooltip(new Tooltip("No attachment loaded"));
        attachment = null;
        hbox.setDisable(false);
        cmbSupplier.getSelectionModel().clearSelection();
        cmbCostCenter.getSelectionModel().select(costcenters.stream()
            .filter(c -> c.getKey().equals("8000001")).findAny().get());
        dueDate.setValue(LocalDate.now());
        cmbStore.getSelectionModel().select(storeDataList.getOriginalList().stream().filter(c -> c.getCode().equals("Isolo")).findAny().get());
        colItemCode.setVisible(true);
        colQty.setVisible(true);
        colTotal.setVisible(true);

        lblTotal.textProperty().bindBidirectional(purchaseOrder.totalProperty(), dConverter);
        StockItemList.deleteAll("PurchaseOrder", da);
        StockItemList.deleteAll("PurchaseLineItem", da);

      } catch (Exception ex) {
        Logger.getLogger(PurchaseOrderPane.class.getName()).log(Level.SEVERE, null, ex);
      }
    });

    // The delete, edit and sync columns get an empty property name and so carry no value. Their
    // cell factories read the row object by index instead.
    colSn.setCellValueFactory(new PropertyValueFactory<>("sn"));
    colDescription.setCellValueFactory(new PropertyValueFactory<>("itemName"));
    colItemCode.setCellValueFactory(new PropertyValueFactory<>("itemCode"));
    colQty.setCellValueFactory(new PropertyValueFactory<>("quantity"));
    colPrice.setCellValueFactory(new PropertyValueFactory<>("price"));
    colCostCenter.setCellValueFactory(new PropertyValueFactory<>("costCenter"));
    colTaxCode.setCellValueFactory(new PropertyValueFactory<>("taxCode"));
    colTotal.setCellValueFactory(new PropertyValueFactory<>("lineTotal"));
    colDelete.setCellValueFactory(new PropertyValueFactory<>(""));
    colEdit.setCellValueFactory(new PropertyValueFactory<>(""));
    colHasSynced.setCellValueFactory(new PropertyValueFactory<>(""));

    // Shows each line's cost-center display text in place of its key. Every non-empty key has to
    // exist in costcenters, since get() on an empty Optional throws during rendering.
    Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryCostCenter
        =
        new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
          @Override
          public TableCell call(final TableColumn<PurchaseLineItem, String> param) {
            final TableCell<PurchaseLineItem, String> cell = new TableCell<PurchaseLineItem, String>() {

              final Label label = new Label();

              @Override
              public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                  setGraphic(null);
                  setText(null);
                } else {

                  // The row object comes from the table items at this cell's index, because this
                  // column's cell value is empty.
                  PurchaseLineItem req = getTableView().getItems().get(getIndex());

                  if (!req.getCostCenter().isEmpty()) {
                    label.setText(costcenters.stream()
                        .filter(x -> x.getKey().equals(req.getCostCenter())).findAny().get()
                        .getData());
                  } else {
                    label.setText("");
                  }
                  setGraphic(label);
                  setAlignment(Pos.CENTER);
                  setText(null);
                }
              }
            };
            return cell;
          }
        };
    colCostCenter.setCellFactory(cellFactoryCostCenter);

    // Renders the tax-code column by mapping the line's tax key to the display text in taxCodes.
    Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryTax
        =
        new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
          @Override
          public TableCell call(final TableColumn<PurchaseLineItem, String> param) {
            final TableCell<PurchaseLineItem, String> cell = new TableCell<PurchaseLineItem, String>() {

              final Label label = new Label();

              @Override
              public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                  setGraphic(null);
                  setText(null);
                } else {

                  PurchaseLineItem req = getTableView().getItems().get(getIndex());

                  if (!req.getCostCenter().isEmpty()) {
                    label.setText(taxCodes.stream()
                        .filter(x -> x.getKey().equals(req.getTaxCode())).findAny().get()
                        .getData());
                  } else {
                    label.setText("");
                  }
                  setGraphic(label);
                  setAlignment(Pos.CENTER);
                  setText(null);
                }
              }
            };
            return cell;
          }
        };
    colTaxCode.setCellFactory(cellFactoryTax);

    // Puts a red remove button in each row. Clicking it removes that line object from the order's
    // item list, which the table shows directly.
    Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryViewDelete
        =
        new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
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
                  btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES)
                      .color(Color.RED)
                      .size(15)
                  );
                  PurchaseLineItem req = getTableView().getItems().get(getIndex());

                  btn.setOnAction(event -> {
                    purchaseOrder.getItems().remove(req);
                  });

                  // The order total is recalculated on every render of a non-empty delete cell.
                  purchaseOrder.recalculateTotal();
                  setGraphic(btn);
                  setAlignment(Pos.CENTER);
                  setText(null);
                }
              }
            };
            return cell;
          }
        };
    colDelete.setCellFactory(cellFactoryViewDelete);

    // The edit button marks the row's line as selectedStock and opens the line dialog, which edits
    // that line instead of creating one.
    Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryViewEdit
        =
        new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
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
                  btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT)
                      .color(Color.WHITE)
                      .size(20)
                  );
                  btn.setStyle("-fx-background-color: #4FC4F6;");
                  PurchaseLineItem req = getTableView().getItems().get(getIndex());

                  btn.setOnAction(event -> {
                    selectedStock = req;
                    showDialog();
                    //click on the product and show dialog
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

    // The status badge reads the order-level sync flag, so every row shows the same Posted or Not
    // Posted state. table.refresh() after a successful post redraws it.
    Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactoryVieSync
        =
        new Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>>() {
          @Override
          public TableCell call(final TableColumn<PurchaseLineItem, String> param) {
            final TableCell<PurchaseLineItem, String> cell = new TableCell<PurchaseLineItem, String>() {

              final Label lbl = new Label();

              @Override
              public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                  setGraphic(null);
                  setText(null);
                } else {

                  PurchaseLineItem req = getTableView().getItems().get(getIndex());
                  lbl.setPadding(new Insets(0, 5, 0, 5));
                  if (purchaseOrder.getSyncFlag()) {
                    lbl.setText("Posted");
                    lbl.setStyle(
                        "-fx-background-color: #00A86B;-fx-text-fill: #FFFFFF;-fx-font-size: 12.0px;");

                  } else {
                    lbl.setText("Not Posted");
                    lbl.setStyle(
                        "-fx-background-color: #FF0000;-fx-text-fill: #FFFFFF;-fx-font-size: 12.0px;");
                  }

                  setGraphic(lbl);
                  setAlignment(Pos.CENTER);
                  setText(null);
                }
              }
            };
            return cell;
          }
        };
    colHasSynced.setCellFactory(cellFactoryVieSync);

    // The total and price cells format numbers as money text. A null value on a non-empty cell
    // leaves the existing text as it is.
    colTotal.setCellFactory(col
        -> new TableCell<PurchaseLineItem, Number>() {
      @Override
      public void updateItem(Number price, boolean empty) {
        super.updateItem(price, empty);
        if (empty) {
          setText(null);
        } else if (price != null) {
          setText(General.formatDecimalToMoneyString(price.doubleValue()));
        }
      }
    });

    colPrice.setCellFactory(col
        -> new TableCell<PurchaseLineItem, Number>() {
      @Override
      public void updateItem(Number price, boolean empty) {
        super.updateItem(price, empty);
        if (empty) {
          setText(null);
        } else if (price != null) {
          setText(General.formatDecimalToMoneyString(price.doubleValue()));
        }
      }
    });

    // Saves the current order as the local draft. It first removes stored drafts and their lines
    // by parent code, then inserts the order, its lines and their serials, all marked New, between
    // da.start() and da.end().
    btnSaveCont.setOnAction(event -> {
      if (purchaseOrder != null) {
        try {
          PurchaseOrderDataList pdndl = new PurchaseOrderDataList(da);
          pdndl.selectAll(
              "Select * From PurchaseOrder where code=? and isSaveForPDN=?",
              new ParameterValue[]{new ParameterValue("isSaveForPDN", JDBCType.CHAR, false)});

          if (pdndl.getOriginalList().size() > 0) {
            StockItemList.deleteAll("delete from PurchaseOrder where isSaveForPDN=?",
                new ParameterValue[]{new ParameterValue("isSaveForPDN", JDBCType.CHAR, false)}, da);

            // Line items are deleted per removed order, matched on parentCode. A failure for one
            // order is logged and the loop continues with the rest.
            pdndl.getOriginalList().forEach(p -> {
              try {
                StockItemList.deleteAll("delete From PurchaseLineItem where parentCode=?",
                    new ParameterValue[]{new ParameterValue("parentCode", JDBCType.VARCHAR, p.getCode())},
                    da);
              } catch (Exception ex) {
                Logger.getLogger(PurchaseOrderPane.class.getName()).log(Level.SEVERE, null, ex);
              }
            });

          }
          PurchaseOrderDataList podl1 = new PurchaseOrderDataList(da);
          // Marking the order, each line and each serial as New makes update() insert them rather
          // than update existing rows.
          purchaseOrder.setState(ObjectState.New);
          purchaseOrder.setIsSaveForPDN(false);
          podl1.getOriginalList().add(purchaseOrder);

          PurchaseLineItemDataList purchaseLineItemDataList = new PurchaseLineItemDataList(da);
          PurchaseItemSerialDataList purchaseSerilaLineItemDataList = new PurchaseItemSerialDataList(da);

          purchaseOrder.getItems().forEach((u) -> {
            u.setState(ObjectState.New);
            purchaseLineItemDataList.getOriginalList().add(u);

            u.getSerials().forEach((z) -> {
              z.setState(ObjectState.New);
              purchaseSerilaLineItemDataList.getOriginalList().add(z);
            });
          });

          // The order is written before its lines and the lines before their serials, so parent
          // rows exist first. An exception anywhere is only logged, and the success notice is
          // skipped.
          da.start();
          podl1.update();
          purchaseLineItemDataList.update();
          purchaseSerilaLineItemDataList.update();
          da.end();

          mainPage.showNotification(NotificationType.Success,
              "Purchase request saved successfully", this);
        } catch (Exception ex) {
          Logger.getLogger(PurchaseOrderPane.class.getName()).
              log(Level.SEVERE, null, ex);
        }
      }
    });

    // Opens the line dialog with no selected line so it adds a new one. Without an order it asks
    // the user to choose a purchase type first.
    btnNew.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        if (purchaseOrder != null) {
          selectedStock = null;
          showDialog();
        } else {
          mainPage.showNotification(NotificationType.Information,
              "Please select New Purchase Type and try again", PurchaseOrderPane.this);
        }
      }
    });

    btnUpload.setOnAction(event -> {
      upload();
    });

    // The two template menus write CSV headers for item or service uploads. Their column order is
    // the order upload() reads.
    itemMenu.setOnAction(event -> {
      download(true);
    });

    serviceMenu.setOnAction(event -> {
      download(false);
    });

    // Posts only an order that exists and is not yet synced, and only after validation passes. The
    // indeterminate progress bar (-1) sits on stackPane until the background task removes it on
    // every outcome.
    btnPost.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        if (purchaseOrder != null && !purchaseOrder.getSyncFlag()) {
          if (validateControlHere()) {
            purchaseOrder.setParentTemplateDescription("Purchase Approval Template");

            JFXProgressBar progressIndicator = new JFXProgressBar();
            progressIndicator.setProgress(-1.0f);
            VBox box = new VBox(progressIndicator);
            box.setAlignment(Pos.CENTER);
            progressContainer = box;

            stackPane.getChildren().add(box);
            Service service = new Service() {
              @Override
              protected Task createTask() {

                // The task runs off the JavaFX thread. It builds the JSON payload, sends it, and
                // pushes every UI change back through Platform.runLater.
                return new Task() {
                  @Override
                  protected Object call() throws
                      Exception {
                    try {
                      String url = PurchaseOrderPane.this.santa.syncSetting.getBEURL();
                      url = url + "RPurchaseOrder/CreatePurchaseRequests";

                      JSONArray jSONArray = new JSONArray();

                      JSONObject job = new JSONObject();

                      job.put("DocNum", purchaseOrder.DockNum);
                      job.put("DocEntry", purchaseOrder.DocEntry);
                      job.put("BaseDocumentNum", purchaseOrder.BaseDocumentNum);
                      job.put("VendorId", purchaseOrder.getSupplierCode());
                      job.put("VendorName", purchaseOrder.getSupplierName());
                      job.put("DocDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                          .format((purchaseOrder.getDateCreated())));
                      job.put("DeliveryDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                          .format((purchaseOrder.getDueDate())));
                      job.put("Currency", purchaseOrder.getCurrency());
                      job.put("Status", purchaseOrder.getStatus());
                      job.put("Code", purchaseOrder.getCode());

                      dockTotal = 0;
                      // For service orders each line's total is overwritten with its price before
                      // summing. For example, service lines priced 400 and 600 give a DocTotal of
                      // 1000, while item lines add whatever lineTotal they already hold.
                      purchaseOrder.getItems().forEach(v -> {
                        if (purchaseOrder.getPurchaseType().equals(PurchaseType.Service.name())) {
                          v.setLineTotal(v.getPrice());

                          System.out.println("Price service: " + v.getPrice());

                        }
                        dockTotal += v.getLineTotal();
                        v.setCurrency(purchaseOrder.getCurrency());

                      });
                      job.put("DocTotal", dockTotal);

                      job.put("Comment", purchaseOrder.createCommentProperty().get());
                      job.put("PurchasingOfficer", PurchaseOrderPane.this.currentUser.getUserName());
                      job.put("ApprovalTemplateDescription", purchaseOrder.getParentTemplateDescription());

                      job.put("PurchaseType", purchaseOrder.getPurchaseType());
                      job.put("PaymentTerm", purchaseOrder.getPaymentTerm());
                      job.put("OrderNo", purchaseOrder.OrderNoProperty().get());

                      JSONArray jab = new JSONArray();
                      for (PurchaseLineItem purchaseLineItem : purchaseOrder.getItems()) {
                        JSONObject joItem = new JSONObject();
                        // Every line is sent with LineNumber -1, and the header fields are copied
                        // from the order as they stand.
                        joItem.put("LineNumber", -1);
                        joItem.put("BaseLineNumber", purchaseLineItem.getBaseLineNumber());
                        joItem.put("ItemCode", purchaseLineItem.getItemCode());
                        joItem.put("Qty", purchaseLineItem.getQuantity());
                        joItem.put("OpenQty", purchaseLineItem.getOpenQty());
                        joItem.put("UnitPrice", purchaseLineItem.getPrice());
                        joItem.put("CostCentre", purchaseLineItem.getCostCenter());
                        joItem.put("StoreCode", purchaseLineItem.getStoreCode());
                        joItem.put("TaxCode", purchaseLineItem.getTaxCode());
                        joItem.put("ItemName", purchaseLineItem.getItemName());
                        joItem.put("Currency", purchaseOrder.getCurrency());
                        // The per-line total is quantity times price when quantity is positive,
                        // otherwise just the price. For example, 3 at 250 sends 750, and 0 at 400
                        // sends 400.
                        joItem.put("LineTotal", purchaseLineItem.getQuantity() > 0 ? purchaseLineItem.getQuantity() * purchaseLineItem.getPrice() : purchaseLineItem.getPrice());

                        joItem.put("Code", purchaseLineItem.getCode());
                        joItem.put("Deleted", false);
                        // StoreCode is put twice, and the second put with the order's store code
                        // replaces the line's own value in the JSON object.
                        joItem.put("StoreCode",purchaseOrder.getStoreCode());

                        jab.put(joItem);
                      }

                      job.put("LineItems", jab);

                      jSONArray.put(job);

                      HttpPost httpPost = new HttpPost(
                          url);

                      // The connect, socket and pool timeouts come from Santa's static settings,
                      // and the socket value is also used for the connection-request timeout.
                      RequestConfig defaultRequestConfig
                          = RequestConfig.custom()
                              .setConnectTimeout(Santa.connectionTimeOut)
                              .setSocketTimeout(Santa.socketTimeOut)
                              .setConnectionRequestTimeout(Santa.socketTimeOut)
                              .build();
                      CloseableHttpClient httpClient = HttpClients.custom()
                          .setDefaultRequestConfig(defaultRequestConfig)
                          .build();

                      // The JSON array is written to a file and sent as the multipart "payload"
                      // part. The attachment, when present, is added as an "attachment" part.
                      File f = Santa.
                          writePayLoadToFileAll(jSONArray.toString());

                      HttpEntity reqEntity = null;
                      if (attachment != null) {
                        reqEntity = MultipartEntityBuilder.create()
                            .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                            .addBinaryBody("payload", f, ContentType.DEFAULT_BINARY, f.getName())
                            .addBinaryBody("attachment", attachment, ContentType.DEFAULT_BINARY, attachment.getName())
                            .build();
                      } else {
                        reqEntity = MultipartEntityBuilder.create()
                            .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                            .addBinaryBody("payload", f, ContentType.DEFAULT_BINARY, f.getName())
                            .build();
                      }

                      httpPost.setEntity(reqEntity);

                      // Both the client and the response are closed by try-with-resources. Any
                      // status other than 200 or 204 is treated as failure, and the response body
                      // is shown as the error text.
                      try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(
                          httpPost)) {
                      if (response.getStatusLine().getStatusCode() != 200 &&
                          response.getStatusLine().
                              getStatusCode() != 204) {

                        BufferedReader br = new BufferedReader(
                            new InputStreamReader(
                                (response.getEntity().getContent())));
                        StringBuilder stringBuilder = new StringBuilder();
                        String output;

                        while ((output = br.readLine()) != null) {
                          System.out.println(output);
                          stringBuilder.append(output + "\n");
                        }
                        br.close();
                        String fullError = stringBuilder.toString();

                        VBox box1 = box;

                        Platform.runLater(() -> {
                          PurchaseOrderPane.this.stackPane.getChildren().remove(box1);
                          PurchaseOrderPane.this.mainPage.
                          showNotification(NotificationType.Error, fullError,
                              PurchaseOrderPane.this);
                        });

                      } else {

                        BufferedReader br = new BufferedReader(
                            new InputStreamReader(
                                (response.getEntity().getContent())));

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
                        // A success body is parsed as a JSON array and only its first object is
                        // examined. A null ErrMessage means the order was accepted.
                        JSONArray ra = new JSONArray(result);
                        VBox box1 = box;

                        Platform.runLater(() -> {

                          try {
                            JSONObject jsono = ra.getJSONObject(0);

                            if (jsono != null) {
                              if (jsono.isNull("ErrMessage")) {
                                jsono.getString("POCode");
                                // On acceptance the order is flagged as synced, so a second post
                                // is refused. The stored draft records are discarded, and the
                                // table is refreshed to show the Posted badge.
                                purchaseOrder.setSyncFlag(Boolean.TRUE);

                                StockItemList.
                                    deleteAll("PurchaseOrder",
                                        PurchaseOrderPane.this.da);
                                StockItemList.
                                    deleteAll("PurchaseLineItem",
                                        PurchaseOrderPane.this.da);

                                table.refresh();
                              }
                              PurchaseOrderPane.this.stackPane.getChildren().remove(box1);
                              if (jsono.isNull("ErrMessage")) {
                                PurchaseOrderPane.this.mainPage.
                                showNotification(NotificationType.Success,
                                    "Purchase request created successfully",
                                    PurchaseOrderPane.this);
                              } else {
                                String error = jsono.getString("ErrMessage");
                                PurchaseOrderPane.this.mainPage.
                                showNotification(NotificationType.Error, error,
                                    PurchaseOrderPane.this);
                              }
                              // The attachment is cleared after any parsed reply, whether accepted
                              // or rejected, so the next post needs a new file.
                              attachment = null;
                            }
                          } catch (Exception ex) {
                            PurchaseOrderPane.this.stackPane.getChildren().remove(box1);
                            PurchaseOrderPane.this.mainPage.
                            showNotification(NotificationType.Error, ex.
                                getMessage(), PurchaseOrderPane.this);
                          }
                        });
                      }
                      }
                    } catch (Exception ex) {

                      VBox box1 = box;

                      Platform.runLater(() -> {
                        PurchaseOrderPane.this.stackPane.getChildren().remove(box1);
                        PurchaseOrderPane.this.mainPage.
                        showNotification(NotificationType.Error, ex.
                            getMessage(), PurchaseOrderPane.this);
                      });

                    }
                    return null;
                  }
                };
              }

            };
            // The bar stays indeterminate because the task never updates its progress.
            progressIndicator.progressProperty().bind(service.progressProperty());
            service.start();

          }

        } else {
          mainPage.
              showNotification(NotificationType.Information,
                  "No new purchase to post", PurchaseOrderPane.this);
        }
      }
    });

  }

  /**
   * Checks required fields in a fixed order and stops at the first failure. The result is one
   * message per attempt, and errorMessage is reset on entry so earlier text does not carry over.
   */
  boolean validateControlHere() {
    errorMessage = "";
    if (purchaseOrder.getSupplierCode().isEmpty()) {
      errorMessage += "No supplier selected\n";
      mainPage.showNotification(NotificationType.Error, errorMessage, this);
      return false;
    }
    if (purchaseOrder.getPaymentTerm().isEmpty()) {
      errorMessage += "No payment term selected";
      mainPage.showNotification(NotificationType.Error, errorMessage, this);
      return false;
    }
    if (purchaseOrder.getCurrency().isEmpty()) {
      errorMessage += "No currency selected";
      mainPage.showNotification(NotificationType.Error, errorMessage, this);
      return false;
    }
    if (purchaseOrder.createCommentProperty().get().isEmpty()) {
      errorMessage += "Please supply comment";
      mainPage.showNotification(NotificationType.Error, errorMessage, this);
      return false;
    }

    if (purchaseOrder.getItems().isEmpty()) {
      errorMessage += "No Line Item available";
      mainPage.showNotification(NotificationType.Error, errorMessage, this);
      return false;
    }

    // Any line with quantity 0 blocks posting. For example, three lines with quantities 2, 0 and 5
    // fail on the second one.
    if (purchaseOrder.getItems().stream().filter(val -> val.getQuantity() == 0).count() > 0) {
      errorMessage += "One or more items do not have quantity, please specify quantity for all items and try again ";
      mainPage.showNotification(NotificationType.Error, errorMessage, this);
      return false;
    }

    return true;
  }

  /**
   * The shared dialog is shown inside stackPane with a new PurchaseOrderDialog each time. Overlay
   * clicks do not close it, so the dialog itself has to dismiss it.
   */
  void showDialog() {
    dialog.setDialogContainer(stackPane);
    dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
    dialog.setContent(new PurchaseOrderDialog(this));
    dialog.setOverlayClose(false);
    dialog.show();
  }

  /**
   * Writes a CSV holding only the header row for the chosen type. Cancelling the save dialog
   * writes nothing, and write errors are shown and logged.
   */
  void download(boolean isItem) {
    FileChooser fileChooser = new FileChooser();
    //Set extension filter
    fileChooser.setTitle("Save Template");
    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Document", Arrays.
        asList("*.csv",
            "*.CSV")));
    File file = fileChooser.showSaveDialog(santa.stage);

    FileWriter fileWriter = null;
    try {
      if (file != null) {

        fileWriter = new FileWriter(file);
        if (isItem) {

          CSVUtils.writeLine(fileWriter, Arrays.asList("Item Code", "Quantity", "Price"));
        } else {

          CSVUtils.writeLine(fileWriter, Arrays.asList("Description", "Price"));
        }

        fileWriter.flush();
        fileWriter.close();
        mainPage.
            showNotification(NotificationType.Information,
                "Template downloaded successfully", this);

      }
    } catch (Exception ex) {
      mainPage.
          showNotification(NotificationType.Error, ex.getMessage(), this);
      Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
    }

  }

  /**
   * Reads a CSV chosen by the user into the current order, so an order has to exist first.
   * Cancelling leaves the reader null, which try-with-resources skips when closing.
   */
  void upload() {
    FileChooser fileChooser = new FileChooser();
    //Set extension filter
    fileChooser.setTitle("Save Template");
    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Document", Arrays.
        asList("*.csv",
            "*.CSV")));
    String line;
    String FieldDelimiter = ",";
    File file = fileChooser.showOpenDialog(santa.stage);

    try (BufferedReader br = file == null ? null : new BufferedReader(new FileReader(file))) {
      if (file != null) {
        boolean isItem = purchaseOrder.getPurchaseType().equals(PurchaseType.Item.name());
        PurchaseLineItem puItem;

        // New lines are collected separately and added only after the whole file is read. A number
        // parse error therefore adds no new lines, although existing lines already updated keep
        // their changes.
        List<PurchaseLineItem> purchaseLineItemmmm = new ArrayList<>();
        int count = 0;
        while (((line = br.readLine()) != null)) {
          // The -1 limit keeps trailing empty fields. For example, "AB1,," yields three fields, so
          // fields[1] and fields[2] exist and read as 0.
          String[] fields = line.split(FieldDelimiter, -1);

          // Row zero is the header written by download() and is skipped.
          if (count > 0) {

            // An empty first column stops reading at that row, but the lines gathered before it
            // are still added below.
            if (fields[0].isEmpty()) {
              mainPage.showNotification(NotificationType.Information,
                  isItem ? "Item Code cannot be empty" : "Decription cannot be empty", this);
              break;
            }
            // Looks up the item description in the product cache using the trimmed code in upper
            // case. The match against existing lines below uses the trimmed code as typed.
            StockItemData data = santa.Products.stream().filter(v -> v.getItemCode().
                equals(fields[0].toUpperCase().
                    trim())).findAny().orElse(null);

            // Existing lines are matched by item code for item orders and by name for service
            // orders. Only lines already in the order are searched, so two new rows with the same
            // key in one file create two lines.
            PurchaseLineItem purchaseLineItemExist = purchaseOrder.getItems().
                stream().
                filter(v -> (isItem ? v.getItemCode().
                    equals(fields[0].trim())
                    : v.getItemName().equals(fields[0].trim()))).findAny().orElse(null);

            if (purchaseLineItemExist == null) {

              puItem = new PurchaseLineItem(da);
              if (isItem) {
                puItem.setItemCode(fields[0].isEmpty() ? "" : fields[0].trim());
                puItem.setItemName(data != null ? data.getDescription() : "");
                puItem.setQuantity(fields[1].isEmpty() ? 0 : Integer.valueOf(fields[1].trim()));
                puItem.setPrice(fields[2].isEmpty() ? 0 : Double.parseDouble(fields[2].trim()));
                puItem.setParentCode(purchaseOrder.getCode());
                puItem.setParentPurchase(purchaseOrder);

              } else {
                puItem.setItemName(fields[0].trim());
                puItem.setPrice(fields[1].isEmpty() ? 0 : Double.parseDouble(fields[1].trim()));
                puItem.setParentCode(purchaseOrder.getCode());
                puItem.setParentPurchase(purchaseOrder);
              }

              // New lines get tax code "EX", store "Isolo" and the order's cost center.
              puItem.setTaxCode("EX");
              puItem.setStoreCode("Isolo");
              puItem.setCostCenter(purchaseOrder.getCostCenter());
              purchaseLineItemmmm.add(puItem);

            } else {
              // A matched line keeps its own cost center unless it has none, in which case it
              // takes the order's. Its code, name, quantity and price are overwritten from the
              // row.
              if (purchaseLineItemExist.getCostCenter().isEmpty()) {
                purchaseLineItemExist.setCostCenter(purchaseOrder.getCostCenter());
              }
              if (isItem) {
                purchaseLineItemExist.setItemCode(fields[0].isEmpty() ? "" : fields[0].trim());
                purchaseLineItemExist.setItemName(data != null ? data.getDescription() : "");
                purchaseLineItemExist.setQuantity(fields[1].isEmpty() ? 0
                    : Integer.valueOf(fields[1].
                        trim()));
                purchaseLineItemExist.
                    setPrice(fields[2].isEmpty() ? 0 : Double.parseDouble(fields[2].trim()));
              } else {
                purchaseLineItemExist.setItemName(fields[0].trim());
                purchaseLineItemExist.setPrice(fields[1].isEmpty() ? 0
                    : Double.parseDouble(fields[1].trim()));
              }
            }
          }
          count++;
        }
        // After merging, lines are renumbered and the total recalculated, and the table is pointed
        // back at the order's items and redrawn.
        purchaseOrder.getItems().addAll(purchaseLineItemmmm);
        purchaseOrder.resetNumbering();
        purchaseOrder.recalculateTotal();
        table.setItems(purchaseOrder.getItems());
        table.refresh();
        mainPage.
            showNotification(NotificationType.Information,
                "Data uploaded successfully", this);
      }

    } catch (Exception ex) {
      mainPage.
          showNotification(NotificationType.Error, ex.getMessage(), this);
      Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
    }

  }

  /**
   * Looks up an item code on the backend in a background task. Matches are stored in the local
   * product table and in santa's product cache, and the dialog is filled with the first match.
   */
  @Override
  public void loadProduct(String itemCode, PurchaseOrderDialog purchaseOrderDialog) {
    //search here from web sap database
    JFXProgressBar progressIndicator = new JFXProgressBar();
    progressIndicator.setProgress(-1.0f);
    VBox box = new VBox(progressIndicator);
    box.setAlignment(Pos.CENTER);
    progressContainer = box;

    stackPane.getChildren().add(box);

    Service service = new Service() {
      @Override
      protected Task createTask() {

        return new Task() {
          @Override
          protected Object call() throws
              Exception {
            HttpGet httpget = null;
            try {

              String url = PurchaseOrderPane.this.santa.syncSetting.getBEURL();
              // The code is URL-encoded so spaces or symbols in the query do not break the
              // request.
              httpget = new HttpGet(url + "RProduct/GetSAPItemsByItemCode?itemCode="
                  + URLEncoder.encode(String.valueOf(itemCode), "UTF-8"));
              CloseableHttpClient client = HttpClientBuilder.create().build();
              httpget.setHeader("Content-type", "application/json");

              try (CloseableHttpClient httpClient = client; CloseableHttpResponse response = client.execute(httpget)) {
              if (response.getStatusLine().getStatusCode() == 200) {

                BufferedReader br = new BufferedReader(new InputStreamReader(
                    (response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;

                while ((output = br.readLine()) != null) {
                  stringBuilder.append(output + "\n");
                }

                br.close();
                client.getConnectionManager().shutdown();

                String result = stringBuilder.toString();
                System.out.println("String " + result);
                JSONArray ra = new JSONArray(result);

                System.out.println("JSon " + ra.toString());
                // Each result object becomes a StockItemData, with a missing ItemName or ItemCode
                // read as an empty string.
                if (ra.length() > 0) {

                  List<StockItemData> list = new ArrayList<>();
                  for (int i = 0; i < ra.length(); i++) {
                    JSONObject jo = ra.getJSONObject(i);
                    StockItemData stkData = new StockItemData();
                    stkData.setDescription(jo.isNull("ItemName") ? "" : jo.getString("ItemName"));
                    stkData.setItemCode(jo.isNull("ItemCode") ? "" : jo.getString("ItemCode"));
                    list.add(stkData);

                  }
                  // Results are saved to the database on the task thread, while the shared product
                  // list is changed only on the JavaFX thread.
                  StockItemList.insertYudalaProduct(list, da);
                  Platform.runLater(() -> {
                  // Entries with the same code are removed before the new list is added, so a
                  // repeated lookup replaces cached products instead of duplicating them.
                  list.forEach(x -> {

                    PurchaseOrderPane.this.santa.Products.
                        removeIf(xy -> xy.getItemCode().equals(x.
                            getItemCode()));
                  });
                  PurchaseOrderPane.this.santa.Products.addAll(list);
                  });
                  PurchaseOrderDialog dialog = purchaseOrderDialog;
                  VBox box1 = box;
                  Platform.runLater(() -> {
                    // Only the first returned item fills the dialog, even when the lookup returns
                    // several.
                    dialog.populateResult(list.get(0));

                    PurchaseOrderPane.this.stackPane.getChildren().remove(box1);
                  });

                } else {
                  // An empty array leaves the dialog unchanged, removes the progress box and
                  // reports no result.
                  VBox box1 = box;
                  Platform.runLater(() -> {
                    PurchaseOrderPane.this.stackPane.getChildren().remove(box1);
                    //send notification here
                    PurchaseOrderPane.this.mainPage.
                    showNotification(NotificationType.Information,
                        "no result found", PurchaseOrderPane.this);

                  });

                }

              } else {
                // A non-200 reply shows the response body as the error and removes the progress
                // box.
                BufferedReader br = new BufferedReader(new InputStreamReader(
                    (response.getEntity().getContent())));

                StringBuilder stringBuilder = new StringBuilder();
                String output;

                while ((output = br.readLine()) != null) {
                  System.out.println(output);
                  stringBuilder.append(output + "\n");
                }

                br.close();
                String fullError = stringBuilder.toString();
                VBox box1 = box;
                Platform.runLater(() -> {

                  PurchaseOrderPane.this.mainPage.
                  showNotification(NotificationType.Error, fullError,
                      PurchaseOrderPane.this);
                  PurchaseOrderPane.this.stackPane.getChildren().remove(box1);

                });

              }

              }
            } catch (Exception e) {

              // Exceptions from the request or JSON parsing are shown and logged on the JavaFX
              // thread, and the progress box is removed.
              VBox box1 = box;
              Platform.runLater(() -> {
                PurchaseOrderPane.this.mainPage.
                showNotification(NotificationType.Error, e.getMessage(),
                    PurchaseOrderPane.this);
                PurchaseOrderPane.this.stackPane.getChildren().remove(box1);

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
}
