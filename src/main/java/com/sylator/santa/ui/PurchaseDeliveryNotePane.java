/*
 * Drives the goods-receipt screen for purchase orders. It shows a list of orders fetched from the
 * backend and a table of the selected order's line items, and it runs background requests that
 * close an order, receive goods against it or edit it. The constructor wires the FXML controls,
 * lookup lists and handlers, then calls loadMine, which downloads orders with their lines,
 * approval histories and delivery notes and swaps them into purchaseOrderDataList on the FX
 * thread. Buttons in each list cell set the shared purchaseOrder field before opening a dialog or
 * exporting, and post and editPo read that same field, so it must name the intended order when
 * they run. Closing takes two steps: cell buttons toggle approvedStatus, then btnClosePO asks for
 * confirmation and yes() calls closePO, which sends every marked order that is not yet synced and
 * then reloads. savePOlocally, loadSavedGrpO and deleteSavedPOlocally keep orders in local
 * database tables, separate from the backend.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDatePicker;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXListView;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXTextArea;
import com.jfoenix.controls.JFXTextField;
import com.sylator.santa.ExcelReportObject;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.NameValueObjectType;
import com.sylator.santa.POActionMapEnum;
import com.sylator.santa.POApprovalHistory;
import com.sylator.santa.PurchaseDeliveryNote;
import com.sylator.santa.PurchaseItemSerial;
import com.sylator.santa.PurchaseLineItem;
import com.sylator.santa.PurchaseOrder;
import com.sylator.santa.PurchaseType;
import com.sylator.santa.PurchaseTypeEnum;
import com.sylator.santa.StockItemData;
import com.sylator.santa.UserType;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.POActionMapDataList;
import com.sylator.santa.list.PurchaseItemSerialDataList;
import com.sylator.santa.list.PurchaseLineItemDataList;
import com.sylator.santa.list.PurchaseOrderDataList;
import com.sylator.santa.list.StockItemList;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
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
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.controlsfx.glyphfont.FontAwesome;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields used here but not declared in this class come from IPurchasePane, among them
 * purchaseOrder, dialog, mainPage, santa, currentUser, fontAwesome, selectedStock, readOnly and
 * purchaseTypeEnum. Dialogs opened from this pane receive the pane itself, and purchaseOrder is
 * how a chosen order reaches them.
 */
public class PurchaseDeliveryNotePane extends IPurchasePane {

    /**
     * Shows the currency of the selected order. Every reload, load of saved orders and local
     * delete sets it back to the empty string, and it stays empty until the user selects an order.
     */
    @FXML
    Label lblCurrency;

    /**
     * Shows the selected order's total, formatted by General.formatDecimalToMoneyString. The
     * selection listener sets it after recalculateTotal runs, and the reload paths clear it.
     */
    @FXML
    Label lblTotal;
    /**
     * Master list of orders. Its items are purchaseOrderDataList's original list, so clearing or
     * refilling that list in place changes what the view shows.
     */
    @FXML
    JFXListView<PurchaseOrder> list;
    /**
     * Reason for closing orders. btnClosePO refuses to go on while it is empty. closePO reads it
     * as CloseComment for every order it sends and clears it once the server answers with success.
     */
    @FXML
    JFXTextArea closeComment;
    /**
     * Detail table for the selected order. The selection listener hands it the order's items list,
     * and the table is cleared whenever the order list is reloaded or an order is deleted locally.
     */
    @FXML
    private TableView<PurchaseLineItem> table;

    @FXML
    private JFXButton btnReload;
    @FXML
    private JFXButton btnSearch;
    @FXML
    private JFXButton btnClosePO;
    @FXML
    public StackPane stackPane;


    /**
     * The columns below are bound in the constructor through PropertyValueFactory, using
     * PurchaseLineItem property names. If a name does not match a property, the column shows empty
     * cells and no exception is thrown.
     */
    @FXML
    private TableColumn colDescription;
    @FXML
    private TableColumn colItemCode;
    @FXML
    private TableColumn colPrice;
    @FXML
    private TableColumn colSn;
    @FXML
    private TableColumn colCostCenter;
    @FXML
    private TableColumn colTaxCode;
    @FXML
    private TableColumn colQty;
    @FXML
    private TableColumn colTaxAmt;
    
     @FXML
    private TableColumn colOpenQty;

    /**
     * Backing store for the list view. loadMine, loadSavedGrpO and deleteSavedPOlocally change its
     * original list in place. btnClosePO and closePO scan that same list for orders whose
     * approvedStatus is greater than 0.
     */
    PurchaseOrderDataList purchaseOrderDataList = null;
    /**
     * Holds the progress box most recently added by a network method. Each method removes the box
     * it captured locally, so this field only tracks the latest one and is not used for removal.
     */
    javafx.scene.layout.VBox progressContainer;
    @FXML
    private JFXButton btnLoadGrpo;
    @FXML
    private JFXButton btnDelGrpo;
 
    @FXML
    private JFXDatePicker from;
    @FXML
    private JFXDatePicker to;
    @FXML
    private JFXTextField tbSearch;
    
    POActionMapDataList pOActionMapDataList;
    /**
     * Builds the codes shown in the close confirmation. It is a field because the forEach lambda
     * in btnClosePO appends to it, and a lambda cannot reassign a local variable.
     */
    String poCodes="";
   /**
    * Running document total filled by the forEach lambdas in closePO, post and editPo. It is a
    * field for the same lambda reason as poCodes. closePO resets it before each order, and post
    * and editPo reset it before summing.
    */
   double dockTotal=0;
    public PurchaseDeliveryNotePane(Santa app) {
        super("PurchaseDeliveryNotePane.fxml", app);
        this.title = "Purchase Delivery Note";
        pOActionMapDataList=new POActionMapDataList(this.da);
        pOActionMapDataList.selectAll();
        this.purchaseTypeEnum=PurchaseTypeEnum.PDN;
        // santa.Products is a cache shared across the application. The database read runs only
        // when the cache is empty, so panes created later reuse its entries. A SQLException is
        // logged, and construction goes on with whatever the cache holds.
        if(santa.Products.isEmpty())
             try {
                 santa.Products.addAll(StockItemList.selectAllYuProducts(this.da));
             } catch (SQLException ex) {
                 Logger.getLogger(PurchaseOrderPane.class.getName()).log(Level.SEVERE, null, ex);
             }
         // The cost centre and tax code lookups are loaded once here. The cell factories below
         // capture these two lists to turn the keys stored on each line into display text, so
         // later changes to the lookups are not seen until the pane is rebuilt.
         ObservableList<NameValueObject> costcenters = NameValueObject.select(NameValueObjectType.CostCentre.name(), this.da);
        ObservableList<NameValueObject> taxCodes = NameValueObject.select(NameValueObjectType.TaxCodes.name(), this.da);
        // Default range is yesterday through today. loadMine sends this range only when the search
        // box is empty; otherwise the search text replaces it.
        from.setValue(LocalDate.now().minusDays(1));
        to.setValue(LocalDate.now());
        btnReload.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH).color(Color.WHITE).size(15));
          btnClosePO.setGraphic(fontAwesome.create(FontAwesome.Glyph.CLOSE).color(Color.WHITE).size(15));
          btnDelGrpo.setGraphic(fontAwesome.create(FontAwesome.Glyph.TRASH).color(Color.WHITE).size(15));
          btnLoadGrpo.setGraphic(fontAwesome.create(FontAwesome.Glyph.REPLY_ALL).color(Color.WHITE).size(15));
       
   
        this.purchaseOrderDataList = new PurchaseOrderDataList(da);

        
        colSn.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, Integer>("sn"));
        colDescription.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, String>("itemName"));
        colItemCode.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, String>("itemCode"));
        colQty.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, Integer>("quantity"));
        colPrice.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, Double>("price"));
        colCostCenter.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, String>("costCenter"));
        colTaxCode.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, String>("taxCode"));
        
        colOpenQty.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, Integer>("openQty"));
       
        colTaxAmt.setCellValueFactory(new PropertyValueFactory<PurchaseLineItem, Double>("tax"));
    
        lblTotal.setText("");
        lblCurrency.setText("");
        // The view is given purchaseOrderDataList's original list, not a new list. Later clear and
        // addAll calls on it therefore update the view, and the setItems calls that follow them
        // hand over that same list again.
        list.setItems(this.purchaseOrderDataList.getOriginalList());
        // On every non-null selection this points the detail table at that order's items,
        // recomputes the total and fills both labels. A null selection, for example after the list
        // is cleared, leaves table and labels unchanged, which is why each reload path clears them
        // itself.
        list.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PurchaseOrder>() {
            @Override
            public void changed(ObservableValue<? extends PurchaseOrder> observable, PurchaseOrder oldValue, PurchaseOrder newValue) {
                // You can get the value of the selected item from 'newValue' param.
                 if (newValue != null) {
                   
                     table.setItems(newValue.getItems());
                     table.refresh();
                       // recalculateTotal is called before getTotalAmount is read, so the label
                       // shows the figure as of that recalculation. It does not show whatever
                       // loadMine or loadSavedGrpO accumulated when the order was loaded.
                       newValue.recalculateTotal();
                     lblCurrency.setText(newValue.getCurrency());
                      lblTotal.setText(General.formatDecimalToMoneyString(newValue.getTotalAmount()));
                 }
               
            }
        });

        // Each cell shows the order's code on the left and a row of action buttons on the right.
        // Every non-empty updateItem builds new buttons and handlers, so each handler captures the
        // order that the cell is showing at that moment, even after the cell is recycled.
        list.setCellFactory(new Callback<ListView<PurchaseOrder>, ListCell<PurchaseOrder>>() {
            @Override
            public ListCell<PurchaseOrder> call(ListView<PurchaseOrder> param) {

                // One tooltip per cell, created with the cell and reused on each update. Its text
                // is set to the order's sync error on every non-empty render.
                final Tooltip tooltip = new Tooltip();
                ListCell<PurchaseOrder> cell = new ListCell<PurchaseOrder>() {
                    @Override
                    public void updateItem(PurchaseOrder po, boolean empty) {
                        super.updateItem(po, empty);

                        // Cells are recycled as the list scrolls. An empty cell must drop both
                        // text and graphic, or it would keep the previous order's code and
                        // buttons.
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(null);
                            Label code = new Label();
                            // Code colour reflects sync state. It is green when syncFlag is true
                            // and the sync error is empty, red whenever the error text is
                            // non-empty whatever the flag says, and the default colour otherwise.
                            // For example, flag true with error "" gives green; flag true with any
                            // error text gives red.
                            if (po.syncErrorProperty().get().isEmpty() && po.getSyncFlag()) {
                                code.setTextFill(Color.web("#00A86B"));
                            } else if (!po.syncErrorProperty().get().isEmpty()) {
                                code.setTextFill(Color.web("#FF0000"));
                            }
                             code.setText(po.getCode());
                            HBox bLabel = new HBox(code);
                            bLabel.setAlignment(Pos.CENTER_LEFT);
                            HBox hBoxRight = new HBox(10);
                            hBoxRight.setMinSize(-1, -1);
                            hBoxRight.setAlignment(Pos.CENTER);
                            
                            JFXButton viewPdn = new JFXButton();
                           // Sets purchaseOrder before building the dialog. PDNViewDialog is given
                           // only the pane, so the shared field has to name this order when the
                           // dialog is built.
                           viewPdn.setOnAction((event) -> {
                               purchaseOrder=po;
                                dialog = new JFXDialog(stackPane, new PDNViewDialog(PurchaseDeliveryNotePane.this), JFXDialog.DialogTransition.CENTER);
                                dialog.setOverlayClose(false);
                                dialog.show();
                        });
                                viewPdn.setTooltip(new Tooltip("View Inbound(s)"));
                              JFXButton newPDn = new JFXButton();
                                newPDn.setGraphic(fontAwesome.create(FontAwesome.Glyph.PLUS).color(Color.web("#7D3C98")).size(18));
                                  viewPdn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EYE).color(Color.web("#00A86B")).size(18));
                                // Opens PDNCreateEditDialog with false as its second argument for
                                // a new inbound against this order. showDialogEdit builds the same
                                // dialog with true.
                                newPDn.setOnAction(
                                        (ActionEvent event) -> {
                                            purchaseOrder=po;
                                            dialog = new JFXDialog(stackPane, new PDNCreateEditDialog(PurchaseDeliveryNotePane.this,false), JFXDialog.DialogTransition.CENTER);
                                            dialog.setOverlayClose(false);
                                            dialog.show();
                                        });
                                
                                JFXButton editPDn = new JFXButton();
                                editPDn.setTooltip(new Tooltip("Edit PO"));
                               editPDn.setGraphic(fontAwesome.create(FontAwesome.Glyph.PENCIL).color(Color.web("#4FC4F6")).size(18));
                                // Sets purchaseOrder to this order before showDialogEdit builds
                                // the edit dialog from the pane.
                                editPDn.setOnAction(
                                        (ActionEvent event) -> {
                                            purchaseOrder=po;
                                            showDialogEdit();
                                           
                                        });
                                JFXButton expexcel=new JFXButton();
                                expexcel.setTooltip(new Tooltip("Export PO to Excel"));
                                expexcel.setGraphic(fontAwesome.create(FontAwesome.Glyph.FILE_EXCEL_ALT).color(Color.web("#7D3C98")).size(18));
                                // Builds one Excel row per line item, in the header order below,
                                // with the order code and supplier name repeated on every row.
                                // Quantity, price and tax are written as strings through
                                // Integer.toString and Double.toString, so 12.5 becomes "12.5".
                                // The success notification appears only when General.writeToExcel
                                // returns true. This handler also overwrites the shared
                                // purchaseOrder.
                                expexcel.setOnAction(
                  (ActionEvent event) -> {
                      purchaseOrder=po;
                      ExcelReportObject excelReportObject = new ExcelReportObject();
                excelReportObject.getHeaders().addAll(Arrays.asList("PO Code","Supplier Name", "Item Name", "Item Code", "Qty", "Price", "Tax Amount"));
                  
                for (PurchaseLineItem item : purchaseOrder.getItems()) {
                   List<String> lst=new ArrayList<>();
                  lst.addAll(Arrays.asList(purchaseOrder.getCode(),purchaseOrder.getSupplierName(),item.getItemName(),item.getItemCode(),Integer.toString(item.getQuantity()),Double.toString(item.getPrice()),Double.toString(item.taxProperty().get())));
                  excelReportObject.getValues().add(lst);
                    
                } 
            
                 if(General.writeToExcel(app.stage, excelReportObject))
                 mainPage.showNotification(NotificationType.Success, "P.O Exported", PurchaseDeliveryNotePane.this);
            });
                                
                                JFXButton closePDn = new JFXButton();
                                closePDn.setTooltip(new Tooltip("Close PO"));
                                closePDn.setGraphic(fontAwesome.create(FontAwesome.Glyph.UNLOCK).color(Color.web("#09FA60")).size(18));
                                // Toggles whether this PO is marked for closing
                                closePDn.setOnAction(
                  (ActionEvent event) -> {
                      // approvedStatus acts as the close mark: 0 means unmarked and 1 means
                      // marked. btnClosePO and closePO select orders whose approvedStatus is
                      // greater than 0. Pressing the button again sets the value back to 0, and
                      // the icon switches between a red lock and a green unlock to match.
                      if(po.approvedStatus==0){
                        closePDn.setGraphic(fontAwesome.create(FontAwesome.Glyph.LOCK).color(Color.web("#FF0000")).size(18));
                        po.approvedStatus=1;
                      }else {
                        closePDn.setGraphic(fontAwesome.create(FontAwesome.Glyph.UNLOCK).color(Color.web("#09FA60")).size(18));
                        po.approvedStatus=0;
                      }
            });
                                newPDn.setTooltip(new Tooltip("Create new Inbound"));
                                viewPdn.setDisable(po.getSyncFlag());
                            
                            
                            viewPdn.setDisable(po.getSyncFlag());
                           
                            HBox root = new HBox();
                            root.setPadding(new Insets(5, 5, 5, 5));
                            
                            code.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
                            Pane spacer = new Pane();
                            HBox.setHgrow(spacer, Priority.ALWAYS);
                            spacer.setMinSize(10, 1);
                            hBoxRight.getChildren().add(expexcel);
                            // The view button is added only for orders with at least one delivery
                            // note parsed from the DeliveryNotes array in loadMine. Orders loaded
                            // from the local tables get the button only if their delivery note
                            // list is filled somewhere else.
                            if (!po.getDeleveryNotes().isEmpty()) {
                               hBoxRight.getChildren().add(viewPdn);
                                
                            }
                           
                            // UserType.valueOf throws IllegalArgumentException if the current
                            // user's role description is not exactly the name of a UserType
                            // constant. That exception stops this cell's updateItem before the
                            // buttons and graphic are set.
                            if (TempRoleManagement.canEditPO(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
                                 hBoxRight.getChildren().add(editPDn);
                            }
                            // After this step the buttons run, from left to right: Excel, view
                            // (when notes exist), edit (when the role allows it), close, new.
                            hBoxRight.getChildren().addAll( closePDn,newPDn);
                            
                            root.getChildren().addAll(bLabel, spacer, hBoxRight);
                            // The tooltip carries the ErrMessage that closePO wrote into
                            // syncErrorProperty for this order, so hovering over a red code shows
                            // why it failed.
                            tooltip.setText(po.syncErrorProperty().get());
                            setTooltip(tooltip);

                            setGraphic(root);
                        }
                    }
                };

                return cell;
            }
        });
        

        // A double click with the primary button opens PurchaseOrderApprovalEditDialog in
        // read-only mode for the order selected in the list. Only clicks whose target is a Label
        // qualify, such as the order code label, so clicks on the spacer or cell padding are
        // ignored.
        list.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getButton().equals(MouseButton.PRIMARY)) {
                    if (event.getClickCount() == 2) {
                        if (event.getTarget() instanceof Label) {
                            // The first click of a double click has already updated the selection,
                            // so the selected item is the order that was clicked. readOnly is set
                            // to true before the dialog is built so the dialog can see it.
                            purchaseOrder = list.getSelectionModel().getSelectedItem();
                            readOnly=true;
                            dialog = new JFXDialog(stackPane, new PurchaseOrderApprovalEditDialog(PurchaseDeliveryNotePane.this), JFXDialog.DialogTransition.CENTER);
                            dialog.setOverlayClose(false);
                            dialog.show();
                        }
                    }
                }
            }
        });
        
        
        
        // Factory for an edit-button cell. Each non-empty row gets a flat button that sets
        // purchaseOrder to the list's selected order and selectedStock to that row's line item,
        // then opens PurchaseOrderDialog through showDialog. The button is created once per cell
        // and its handler is replaced on every render.
        Callback<TableColumn<PurchaseLineItem, String>, TableCell<PurchaseLineItem, String>> cellFactory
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
                                    btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.EDIT).color(Color.WHITE).size(15));
                                    btn.setStyle("-fx-background-color: #4FC4F6;");
                                    // The row's item is read from the table by index when the cell
                                    // renders. The handler captures that item, so it stays tied to
                                    // the row the cell last showed.
                                    final PurchaseLineItem req = getTableView().getItems().get(getIndex());

                                    btn.setOnAction((ActionEvent event) -> {
                                        purchaseOrder = list.getSelectionModel().getSelectedItem();
                                        selectedStock = req;
                                        showDialog();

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

        // Shows the description of a line's cost centre instead of its key, by searching the
        // costcenters lookup loaded in the constructor. An empty key shows a blank label. A key
        // that is not in the lookup makes findAny().get() throw NoSuchElementException while the
        // cell renders.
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

                                    final PurchaseLineItem req = getTableView().getItems().get(getIndex());
                                    if (!req.getCostCenter().isEmpty()) {
                                        label.setText(costcenters.stream()
                                                .filter(x -> x.getKey().equals(req.getCostCenter())).findAny().get().getData());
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

        // Same lookup pattern for tax codes against taxCodes. A line whose tax code equals some
        // NameValueObject's getKey shows that object's getData text, and an empty code shows
        // blank. An unknown code makes get() throw NoSuchElementException while the cell renders.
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

                                    final PurchaseLineItem req = getTableView().getItems().get(getIndex());
                                    if (!req.getTaxCode().isEmpty()) {
                                        label.setText(taxCodes.stream()
                                                .filter(x -> x.getKey().equals(req.getTaxCode())).findAny().get().getData());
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
        
       
        // Clears the search text first, so loadMine drops the search string and falls back to the
        // from/to date range.
        btnReload.setOnAction((ActionEvent event) -> {
            tbSearch.clear();
           loadMine(false);
        });

     
        // Only validates the input and asks for confirmation. It needs a non-empty comment and at
        // least one order with approvedStatus greater than 0, then shows a Warning notification
        // that lists their codes. The request itself is sent by closePO, which this pane's yes()
        // calls.
        btnClosePO.setOnAction((ActionEvent event) -> {
            if (!closeComment.getText().isEmpty()) {
                // findAny is used only to check that at least one order is marked. The next line
                // collects every marked order, so that the message can list all of them.
                PurchaseOrder markedOrder = purchaseOrderDataList.getOriginalList().stream().filter(d -> d.approvedStatus > 0).findAny().orElse(null);
                if (markedOrder != null) {
                    List<PurchaseOrder> pos = purchaseOrderDataList.getOriginalList().stream().filter(d -> d.approvedStatus > 0).collect(Collectors.toList());
                    poCodes = "";
                    pos.forEach(x -> {
                        // Each code is followed by a comma, and the substring below drops the last
                        // one. For example, marked orders A1 and B2 build "A1,B2," and the message
                        // shows "A1,B2". At least one order is marked in this branch, so poCodes
                        // has at least one character and the substring cannot fail.
                        poCodes += (x.getCode() + ",");

                    });
                    mainPage.showNotification(NotificationType.Warning, "Are you sure you want to close " + poCodes.substring(0, poCodes.length() - 1) + " Request(s)?", PurchaseDeliveryNotePane.this);
                } else {
                    mainPage.showNotification(NotificationType.Error, "No Purchase selected to close", PurchaseDeliveryNotePane.this);
                }
            } else {
                mainPage.showNotification(NotificationType.Error, "Please specify comment and try again", PurchaseDeliveryNotePane.this);
            }

        });
      
       // The first load runs after every handler is attached, with notifications off. A successful
       // first load with data therefore shows no message, while an empty result still shows "No
       // Purchase Request Found".
       tbSearch.clear();
         loadMine(false);
        btnSearch.setOnAction(event -> {
              loadMine(false);
        });
        // Acts only when an order is selected. Passing true makes deleteSavedPOlocally tell the
        // user when that order has no saved copy in the local tables.
        btnDelGrpo.setOnAction(
         (ActionEvent event) -> {
            if(list.getSelectionModel().getSelectedItem()!=null){
              deleteSavedPOlocally(list.getSelectionModel().getSelectedItem(),true);
            }
            
        });
        // Replaces the backend list with the orders saved in the local tables. The backend list
        // comes back only through Reload, Search or another call to loadMine.
        btnLoadGrpo.setOnAction((ActionEvent event) -> {
         loadSavedGrpO();
        });
        
       
        
    }
   
    /**
     * Removes the locally saved copy of an order. It first selects the PurchaseOrder rows that
     * match the code and the order's isSaveForPDN value. Only if any exist does it delete those
     * header rows, then the PurchaseLineItem rows whose parentCode equals each matched row's code.
     * On success the order also leaves the in-memory list, and the table and labels are cleared.
     * With no match, a message appears only when showmsg is true; savePOlocally passes false so
     * old copies are cleared without a message.
     */
    public void deleteSavedPOlocally(PurchaseOrder po,boolean showmsg) {
        PurchaseOrderDataList pdndl=new PurchaseOrderDataList(da);
      
        // The select runs before the delete because it gives both the existence check and the
        // codes needed to delete line items. Once the header delete has run, those rows can no
        // longer be queried.
        pdndl.selectAll("Select * From PurchaseOrder where code=? and isSaveForPDN=?", new ParameterValue[]{
                        new ParameterValue("Code",JDBCType.VARCHAR,po.getCode()),
                        new ParameterValue("isSaveForPDN",JDBCType.CHAR,po.getIsSaveForPDN())
                    });
           if(pdndl.getOriginalList().size()>0){
             try {
                 StockItemList.deleteAll("delete from PurchaseOrder where code=? and isSaveForPDN=?",new ParameterValue[]{
                        new ParameterValue("Code",JDBCType.VARCHAR,po.getCode()),
                        new ParameterValue("isSaveForPDN",JDBCType.CHAR,po.getIsSaveForPDN())
                    },da);
                 
                 // Line items are deleted one matched header row at a time. A failure for one row
                 // shows an error but does not stop the loop or the success message that follows.
                 pdndl.getOriginalList().forEach(p->{
                     
                     try {
                         StockItemList.deleteAll("delete From PurchaseLineItem where parentCode=?",new ParameterValue[]{
                        new ParameterValue("parentCode",JDBCType.VARCHAR,p.getCode())
                    },da);
                     } catch (Exception ex) {
                      mainPage.showNotification(NotificationType.Error, ex.getMessage(), PurchaseDeliveryNotePane.this);
                     }
                 });
                 mainPage.showNotification(NotificationType.Success, po.getCode() +" deleted successfully", PurchaseDeliveryNotePane.this);
             // Removing the order from the original list removes it from the view. setItems then
             // hands the view that same list again, and the detail table and labels are cleared
             // because the removed order may have been the one selected.
             purchaseOrderDataList.getOriginalList().remove(po);
            list.setItems(purchaseOrderDataList.getOriginalList());
           table.getItems().clear();
          table.refresh();
             lblCurrency.setText("");
        lblTotal.setText("");
        list.refresh();
             } catch (Exception ex) {
                 mainPage.showNotification(NotificationType.Error, ex.getMessage(), PurchaseDeliveryNotePane.this);
             }
              
           }else if(showmsg){
             mainPage.showNotification(NotificationType.Information, "The selected P.O canot be deleted, because it's not save locally", PurchaseDeliveryNotePane.this);  
          
              }
     
    }
    /**
     * Writes the order, its line items and their serials to the local tables as new rows. Any
     * earlier copy is deleted first. Then the order, every line and every serial are set to New,
     * each line's parentCode becomes the order code and each serial's parentCode becomes its
     * line's code. The three lists are written with update, in the order headers, lines, serials.
     * Any exception during these steps is shown as an error notification.
     */
    public void savePOlocally(PurchaseOrder po) {
        try {
            // The earlier copy is removed before the flag is set to true below, so the delete
            // query uses the order's isSaveForPDN value as it was when this method was called.
            deleteSavedPOlocally(po,false);
        // These calls change the in-memory order itself: it stays marked New and saved for
        // delivery, and its lines and serials get new parent codes, all visible to later code that
        // uses the same objects.
        po.setState(ObjectState.New);     
        po.setIsSaveForPDN(true);
        PurchaseOrderDataList podl = new PurchaseOrderDataList(da);
        PurchaseLineItemDataList plidl = new PurchaseLineItemDataList(da);
        PurchaseItemSerialDataList pisdl=new PurchaseItemSerialDataList(da);
        podl.getOriginalList().add(po);
        po.getItems().forEach((x) -> {
            x.setState(ObjectState.New);
            // qtySaved records qtyChangeable, the quantity being received, as it stood at save
            // time, so a reload from the local tables can bring back the partly entered receipt.
            x.setQtySaved(x.qtyChangeableProperty().get());
            x.setParentCode(po.getCode());
            plidl.getOriginalList().add(x);
            x.getSerials().forEach(se->{
                se.setParentCode(x.getCode());
                se.setState(ObjectState.New);
                pisdl.getOriginalList().add(se);
            });
        });
        // Headers are written before lines and lines before serials, so each child row is written
        // after the rows its parentCode refers to.
        podl.update();
        plidl.update(); pisdl.update();
        
        mainPage.showNotification(NotificationType.Success, "G.R.P.O saved successfully", PurchaseDeliveryNotePane.this);
            
        } catch (Exception ex) {
             mainPage.showNotification(NotificationType.Error,ex.getMessage(), PurchaseDeliveryNotePane.this);
        }
     
    }
    /**
     * Replaces the list contents with every locally saved order, meaning rows whose isSaveForPDN
     * is true. Orders with an empty items list get loadPurchaseItem called, and then each line's
     * tax and line total are added to that order's total. With no rows, an Information message
     * appears. In both cases the list is set again and the table and labels are cleared.
     */
    void loadSavedGrpO() {
            purchaseOrderDataList.getOriginalList().clear();
        purchaseOrderDataList.selectAll("Select * from PurchaseOrder where isSaveForPDN=?", new ParameterValue[]{
                new ParameterValue("isSaveForPDN",JDBCType.CHAR,true)
            });
        if(purchaseOrderDataList.getOriginalList().size()>0){
            purchaseOrderDataList.getOriginalList().forEach((x) -> {
                if (x.getItems().size() == 0) {
                    x.loadPurchaseItem();
                }
                x.getItems().forEach(z->{
                    // Totals add onto the existing getTotalAmount. For example, starting from 0,
                    // one line with tax 5 and line total 50 and another with tax 2 and line total
                    // 20 give 77.
                    x.setTotalAmount(x.getTotalAmount()+z.getTax() + z.getLineTotal());
                });
            });
        }else{
               mainPage.showNotification(NotificationType.Information, "No G.R.P.O found", PurchaseDeliveryNotePane.this);
        
            }
         list.setItems(purchaseOrderDataList.getOriginalList());
            list.refresh();
        table.getItems().clear();
     table.refresh();
         lblCurrency.setText("");
        lblTotal.setText("");
       
    }
    
     /**
      * Fetches orders awaiting delivery notes from the backend on a background Service and
      * replaces the list contents on the FX thread. A progress box is added to stackPane before
      * the service starts. It is removed on each way the task can end: HTTP error, success with
      * data, success with no data, or exception. showNotification decides whether a success
      * message appears; when it is false and no orders come back, an Information message appears
      * instead.
      */
     void loadMine(boolean showNotification) {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        // In JavaFX a progress of -1 means indeterminate, so the bar animates until the box is
        // removed. The binding set at the end of the method keeps this value, because the service
        // reports no progress of its own.
        progressIndicator.setProgress(-1f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);

        this.progressContainer = box;
        stackPane.getChildren().add(box);

        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {

                    @Override
                    protected Void call() throws Exception {

                        try {
                            // tbSearch, from and to are read once, on the worker thread, while the
                            // request is built. Changes made after the service starts do not
                            // affect this fetch.
                            String url = santa.syncSetting.getBEURL() + "RPurchaseOrder/GetRequestsForDeliveryNote";

                            HttpGet httpGet = new HttpGet(url);
                            List<NameValuePair> listParam = new ArrayList<>();
                           // A non-empty search string replaces the date filter. The request
                           // carries either searchString alone or both startDate and endDate,
                           // never a mix.
                           if(!tbSearch.getText().isEmpty()){
                            listParam.add(new BasicNameValuePair("searchString",tbSearch.getText()));
                           }else{
                            
                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The range always covers whole days. The start is the from-day at
                            // 00:00:00 and the end is the to-day at 23:59:59, both sent as
                            // yyyy-MM-dd HH:mm:ss in the system default zone.
                            LocalDateTime Strtdatetime = LocalDate.of(from.getValue().getYear(), from.getValue().getMonth().getValue(), from.getValue().getDayOfMonth()).atTime(0, 0, 0);
                            LocalDateTime Enddatetime = LocalDate.of(to.getValue().getYear(), to.getValue().getMonth().getValue(), to.getValue().getDayOfMonth()).atTime(23, 59, 59);
                            // Date.from and SimpleDateFormat both work in the system default zone
                            // here, so converting to an instant and formatting back leaves the
                            // wall-clock value unchanged. For example, a from-day at midnight is
                            // sent as that day followed by 00:00:00.
                            String fromDt = String.valueOf(format.format(Date.from(Strtdatetime.atZone(ZoneId.systemDefault()).toInstant())));
                            String toDt = String.valueOf(format.format(Date.from(Enddatetime.atZone(ZoneId.systemDefault()).toInstant())));
                            listParam.add(new BasicNameValuePair("startDate",fromDt));
                            listParam.add(new BasicNameValuePair("endDate",toDt));
                            
                           }
                        
                             // addParameters encodes the pairs and appends them to the query
                             // string of the endpoint URL. httpGet then receives the rebuilt URI,
                             // because its URI was fixed when the request was created.
                             URI uri = new URIBuilder(httpGet.getURI()).addParameters(listParam).build();
                            httpGet.setURI(uri);
                             // Timeouts come from Santa's static settings. The timeout for getting
                             // a connection from the pool reuses the socket timeout value.
                             RequestConfig defaultRequestConfig = RequestConfig.custom()
                                .setConnectTimeout(Santa.connectionTimeOut)
                                .setSocketTimeout(Santa.socketTimeOut)
                                .setConnectionRequestTimeout(Santa.socketTimeOut)
                                .build();

                        httpGet.setHeader("Content-type", "application/json");
                        CloseableHttpClient httpClient = HttpClients.custom()
                                .setDefaultRequestConfig(defaultRequestConfig)
                                .build();

                            // try-with-resources closes the response and then the client on every
                            // branch below, including when parsing throws.
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpGet)) {
                            // Any status other than 200 or 204 is treated as an error. The body is
                            // read line by line, echoed to standard output and shown in full as
                            // the error notification.
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {

                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                javafx.scene.layout.VBox progressBox = box;
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(progressBox);
                                    mainPage.showNotification(NotificationType.Error, fullError, PurchaseDeliveryNotePane.this);

                                });

                            } else {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity() == null ? new ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                while ((output = br.readLine()) != null) {
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                 // Shuts the connection manager down as soon as the body is read.
                                 // The try-with-resources close still runs afterwards.
                                 httpClient.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();
                                // The body must be a JSON array. Anything else throws
                                // JSONException, which the outer catch shows as an error, and the
                                // current list is left as it was.
                                JSONArray ra = new JSONArray(result);
                                PurchaseOrderDataList podl = new PurchaseOrderDataList(da);

                                if (ra.length() > 0) {

                                    for (int i = 0; i < ra.length(); i++) {
                                        JSONObject jSONObject = ra.getJSONObject(i);
                                        PurchaseOrder po = new PurchaseOrder(da);
                                        // A null JSON field becomes 0 or the empty string. Fields
                                        // read without an isNull check, such as DocDate,
                                        // DeliveryDate, LineItems, histories and DeliveryNotes,
                                        // must be present. If one is missing, JSONException or
                                        // ParseException stops parsing of the whole response, and
                                        // none of the orders are shown.
                                        po.DocEntry = jSONObject.isNull("DocEntry") ? 0 : jSONObject.getInt("DocEntry");
                                        po.DockNum = jSONObject.isNull("DocNum") ? 0 : jSONObject.getInt("DocNum");
                                        po.BaseDocumentNum = jSONObject.isNull("BaseDocumentNum") ? 0 : jSONObject.getInt("BaseDocumentNum");
                                        po.CurrentEditStage = jSONObject.isNull("CurrentEditStage") ? "" : jSONObject.getString("CurrentEditStage");
                                        po.setTotal(jSONObject.isNull("DocTotal") ? 0 : jSONObject.getDouble("DocTotal"));
                                        po.setCode(jSONObject.isNull("Code") ? "" : jSONObject.getString("Code"));
                                        po.setSupplierCode(jSONObject.isNull("VendorId") ? "" : jSONObject.getString("VendorId"));
                                        po.setSupplierName(jSONObject.isNull("VendorName") ? "" : jSONObject.getString("VendorName"));
                                        // Dates arrive as yyyy-MM-dd'T'HH:mm:ss. DateFormat.parse
                                        // reads from the start of the text and does not require
                                        // all of it to be used, so extra text after the seconds is
                                        // ignored.
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        po.setSapCode(jSONObject.isNull("SAPCode") ? "" : jSONObject.getString("SAPCode"));
                                        java.util.Date dt = df.parse(jSONObject.getString("DocDate"));
                                        po.setDateCreated(new java.util.Date(dt.getTime()));
                                        dt = df.parse(jSONObject.getString("DeliveryDate"));
                                        po.setDueDate(new java.util.Date(dt.getTime()));
                                        po.setCurrency(jSONObject.isNull("Currency") ? "" : jSONObject.getString("Currency"));
                                        po.setStatus(jSONObject.isNull("Status") ? "" : jSONObject.getString("Status"));
                                        po.createCommentProperty().set(jSONObject.isNull("Comment") ? "" : jSONObject.getString("Comment"));

                                        po.createdByProperty().set(jSONObject.isNull("PurchasingOfficer") ? "" : jSONObject.getString("PurchasingOfficer"));
                                        po.setParentTemplateDescription(jSONObject.isNull("ApprovalTemplateDescription") ? "" : jSONObject.getString("ApprovalTemplateDescription"));
                                        po.setPurchaseType(jSONObject.isNull("PurchaseType") ? "" : jSONObject.getString("PurchaseType"));

                                        po.setPaymentTerm(jSONObject.isNull("PaymentTerm") ? "" : jSONObject.getString("PaymentTerm"));

                                        po.OrderNoProperty().set(jSONObject.isNull("OrderNo") ? "" : jSONObject.getString("OrderNo"));
                                        JSONArray lineArray = jSONObject.getJSONArray("LineItems");
                                        for (int j = 0; j < lineArray.length(); j++) {
                                            JSONObject jsono = lineArray.getJSONObject(j);
                                            PurchaseLineItem purchaseLineItem = new PurchaseLineItem(da);
                                            purchaseLineItem.setParentPurchase(po);
                                            purchaseLineItem.setLineNumber(jsono.isNull("LineNumber") ? 0 : jsono.getInt("LineNumber"));
                                            purchaseLineItem.setBaseLineNumber(jsono.isNull("BaseLineNumber") ? 0 : jsono.getInt("BaseLineNumber"));
                                            purchaseLineItem.setItemCode(jsono.isNull("ItemCode") ? "" : jsono.getString("ItemCode"));
                                            purchaseLineItem.setQuantity(jsono.isNull("Qty") ? 0 : jsono.getInt("Qty"));
                                            // Edited quantity and price start equal to the server
                                            // values. editPo later sends both the original and the
                                            // edited figures, and it copies the edited ones into
                                            // new lines that have no price.
                                            purchaseLineItem.editQtyProperty().set(purchaseLineItem.getQuantity());
                                            purchaseLineItem.setOpenQty(jsono.isNull("OpenQty") ? 0 : jsono.getInt("OpenQty"));
                                            purchaseLineItem.setPrice(jsono.isNull("UnitPrice") ? 0 : jsono.getDouble("UnitPrice"));
                                         
                                            purchaseLineItem.editPriceProperty().set(purchaseLineItem.getPrice());
                                            // Every line loaded from the server starts with
                                            // approved set to true.
                                            purchaseLineItem.approved = true;
                                            purchaseLineItem.setCostCenter(jsono.isNull("CostCentre") ? "" : jsono.getString("CostCentre"));
                                            purchaseLineItem.setStoreCode(jsono.isNull("StoreCode") ? "" : jsono.getString("StoreCode"));
                                            purchaseLineItem.setTaxCode(jsono.isNull("TaxCode") ? "" : jsono.getString("TaxCode"));
                                            purchaseLineItem.setItemName(jsono.isNull("ItemName") ? "" : jsono.getString("ItemName"));
                                            purchaseLineItem.setCurrency(jsono.isNull("Currency") ? "" : jsono.getString("Currency"));
                                            purchaseLineItem.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            purchaseLineItem.setTax(jsono.isNull("TaxAmount") ? 0 : jsono.getDouble("TaxAmount"));
                                            po.getItems().add(purchaseLineItem);

                                        }
                                        // Approval history entries are added to the order in the
                                        // same order as the server's array. Each entry's
                                        // DateCreated is required, and it is parsed with the same
                                        // pattern as the order dates.
                                        JSONArray historiesArray = jSONObject.getJSONArray("histories");
                                        for (int j = 0; j < historiesArray.length(); j++) {
                                            JSONObject jsono = historiesArray.getJSONObject(j);
                                            POApprovalHistory pOApprovalHistory = new POApprovalHistory(da);
                                            pOApprovalHistory.setStage(jsono.isNull("Stage") ? "" : jsono.getString("Stage"));
                                            pOApprovalHistory.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));
                                            pOApprovalHistory.setApprovingUser(jsono.isNull("ApprovingUser") ? "" : jsono.getString("ApprovingUser"));
                                            dt = df.parse(jsono.getString("DateCreated"));
                                            pOApprovalHistory.setDateCreated(new java.util.Date(dt.getTime()));
                                            pOApprovalHistory.setRemark(jsono.isNull("Remark") ? "" : jsono.getString("Remark"));
                                            pOApprovalHistory.setActionTaken(jsono.isNull("ActionTaken") ? "" : jsono.getString("ActionTaken"));
                                            po.getHistories().add(pOApprovalHistory);

                                        }
                                        // Each delivery note is built like an order but has its
                                        // own line items, whose parent is the note rather than the
                                        // order. These notes decide whether the cell shows the
                                        // view button.
                                        JSONArray delievryNotesArray = jSONObject.getJSONArray("DeliveryNotes");
                                        for (int j = 0; j < delievryNotesArray.length(); j++) {
                                            JSONObject jsono = delievryNotesArray.getJSONObject(j);
                                            PurchaseDeliveryNote pdn = new PurchaseDeliveryNote(da);
                                            pdn.setSapCode(jsono.isNull("SAPCode") ? "" : jsono.getString("SAPCode"));
                                            pdn.DocEntry = jsono.isNull("DocEntry") ? 0 : jsono.getInt("DocEntry");
                                            pdn.DockNum = jsono.isNull("DocNum") ? 0 : jsono.getInt("DocNum");
                                            pdn.BaseDocumentNum = jsono.isNull("BaseDocumentNum") ? 0 : jsono.getInt("BaseDocumentNum");
                                            pdn.setTotal(jsono.isNull("DocTotal") ? 0 : jsono.getDouble("DocTotal"));
                                            pdn.setCode(jsono.isNull("Code") ? "" : jsono.getString("Code"));

                                            pdn.setSupplierCode(jsono.isNull("VendorId") ? "" : jsono.getString("VendorId"));
                                            pdn.setSupplierName(jsono.isNull("VendorName") ? "" : jsono.getString("VendorName"));
                                            dt = df.parse(jsono.getString("DocDate"));
                                            pdn.setDateCreated(new java.util.Date(dt.getTime()));
                                            dt = df.parse(jsono.getString("DeliveryDate"));
                                            pdn.setDueDate(new java.util.Date(dt.getTime()));

                                            pdn.setStatus(jsono.isNull("Status") ? "" : jsono.getString("Status"));
                                            pdn.createCommentProperty().set(jsono.isNull("Comment") ? "" : jsono.getString("Comment"));

                                            pdn.createdByProperty().set(jsono.isNull("PurchasingOfficer") ? "" : jsono.getString("PurchasingOfficer"));

                                            pdn.OrderNoProperty().set(jsono.isNull("OrderNo") ? "" : jsono.getString("OrderNo"));
                                            JSONArray lineArrayPdn = jsono.getJSONArray("LineItems");
                                            for (int k = 0; k < lineArrayPdn.length(); k++) {
                                                JSONObject jsonoItem = lineArrayPdn.getJSONObject(k);
                                                PurchaseLineItem purchaseLineItem = new PurchaseLineItem(da);
                                                purchaseLineItem.setParentPurchase(pdn);
                                                pdn.getItems().add(purchaseLineItem);
                                                purchaseLineItem.setLineNumber(jsonoItem.isNull("LineNumber") ? 0 : jsonoItem.getInt("LineNumber"));
                                                purchaseLineItem.setBaseLineNumber(jsonoItem.isNull("BaseLineNumber") ? 0 : jsonoItem.getInt("BaseLineNumber"));
                                                purchaseLineItem.setItemCode(jsonoItem.isNull("ItemCode") ? "" : jsonoItem.getString("ItemCode"));
                                                purchaseLineItem.setQuantity(jsonoItem.isNull("Qty") ? 0 : jsonoItem.getInt("Qty"));
                                                purchaseLineItem.setOpenQty(jsonoItem.isNull("OpenQty") ? 0 : jsonoItem.getInt("OpenQty"));
                                                purchaseLineItem.setPrice(jsonoItem.isNull("UnitPrice") ? 0 : jsonoItem.getDouble("UnitPrice"));
                                              
                                               
                                                purchaseLineItem.setCostCenter(jsonoItem.isNull("CostCentre") ? "" : jsonoItem.getString("CostCentre"));
                                                purchaseLineItem.setStoreCode(jsonoItem.isNull("StoreCode") ? "" : jsonoItem.getString("StoreCode"));
                                                purchaseLineItem.setTaxCode(jsonoItem.isNull("TaxCode") ? "" : jsonoItem.getString("TaxCode"));
                                                purchaseLineItem.setItemName(jsonoItem.isNull("ItemName") ? "" : jsonoItem.getString("ItemName"));
                                                purchaseLineItem.setCurrency(jsonoItem.isNull("Currency") ? "" : jsonoItem.getString("Currency"));
                                                purchaseLineItem.setCode(jsonoItem.isNull("Code") ? "" : jsonoItem.getString("Code"));
                                                  purchaseLineItem.setTax(jsonoItem.isNull("TaxAmount") ? 0 : jsonoItem.getDouble("TaxAmount"));
                                                // lineTotalWithTax is price times quantity plus tax,
                                                // or price plus tax when quantity is 0. For example,
                                                // price 10, quantity 3 and tax 4 give 34, while
                                                // price 10, quantity 0 and tax 4 give 14.
                                                purchaseLineItem.lineTotalWithTaxProperty().set(purchaseLineItem.getQuantity()==0?purchaseLineItem.getPrice()+purchaseLineItem.getTax():(purchaseLineItem.getPrice()*purchaseLineItem.getQuantity())+ purchaseLineItem.getTax());
                                                System.out.print(po.getCode() +" Delivery note Tax amount"+purchaseLineItem.getTax());
                                               

                                            }
                                            po.getDeleveryNotes().add(pdn);

                                        }
                                        // resetNumbering is called only after all lines and
                                        // delivery notes are attached, then the finished order is
                                        // added to the temporary list.
                                        po.resetNumbering();
                                        podl.getOriginalList().add(po);
                                    }

                                    javafx.scene.layout.VBox progressBox = box;
                                    boolean notifyUser = showNotification;
                                    // All UI changes happen on the FX thread. The table is
                                    // cleared, the original list is emptied and refilled with the
                                    // parsed orders, each order's total is increased by its lines'
                                    // tax and line totals, then the labels are cleared and the
                                    // list is set and refreshed.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(progressBox);
                                        table.getItems().clear();
                                          purchaseOrderDataList.getOriginalList().clear();
                                        purchaseOrderDataList.getOriginalList().addAll(podl.getOriginalList());
                                        table.refresh();
                                        // Totals are added here, after the orders are in the list.
                                        // The list holds the same objects, so their totals change
                                        // in place. For example, lines with line totals 100 and 50
                                        // and taxes 15 and 0 add 165.
                                        podl.getOriginalList().forEach((x) -> {
                                            x.getItems().forEach(item->{
                                                x.setTotalAmount(x.getTotalAmount()+item.getTax()+ item.getLineTotal());
                                                
                                            });
                                          
                                           
                                        });
                                         lblCurrency.setText("");
                                    lblTotal.setText("");
                                       list.setItems(purchaseOrderDataList.getOriginalList());
                                        list.refresh();
                                        if (notifyUser) {
                                            mainPage.showNotification(NotificationType.Success, "Operation Successful", PurchaseDeliveryNotePane.this);
                                        }
                                        // Search text is cleared after every load, so the next
                                        // Reload or Search uses the date range unless the user
                                        // types again.
                                        tbSearch.clear();
                                    });

                                } else {

                                    javafx.scene.layout.VBox progressBox = box;
                                    boolean notifyUser = showNotification;
                                    // An empty array still clears the table, the list contents and
                                    // the labels, so orders from the previous load are not left on
                                    // screen.
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(progressBox);
                                        table.getItems().clear();
                                        purchaseOrderDataList.getOriginalList().clear();
                                        lblCurrency.setText("");
                                        lblTotal.setText("");
                                        table.refresh();
                                        list.setItems(purchaseOrderDataList.getOriginalList());
                                        list.refresh();
                                        if (notifyUser) {
                                            mainPage.showNotification(NotificationType.Success, "Operation Successful", PurchaseDeliveryNotePane.this);
                                        } else {
                                            mainPage.showNotification(NotificationType.Information, "No Purchase Request Found", PurchaseDeliveryNotePane.this);
                                        }
                                    });

                                }

                            }

                            }
                        } catch (Exception e) {
                            // Every exception in the task ends here, including HTTP failures, JSON
                            // errors and date parse errors. The progress box is removed and the
                            // exception message is shown, and the list keeps its previous
                            // contents.
                            javafx.scene.layout.VBox progressBox = box;
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(progressBox);
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), PurchaseDeliveryNotePane.this);
                            });
                        }
                        return null;
                    }
                };
            }

        };

        // The bar is bound to the service's progress. The task never calls updateProgress, so the
        // service keeps reporting -1 and the bar stays indeterminate.
        progressIndicator.progressProperty().bind(service.progressProperty());
        service.start();
    }
    /**
     * Sends a ClosePO action for every order with approvedStatus greater than 0 and syncFlag
     * false, in one multipart request to CreatePurchaseRequests. The response array is matched
     * back to orders by POCode: each matched order gets the returned ErrMessage as its sync error,
     * and syncFlag becomes true only when that message is empty. After that, the comment and
     * search fields are cleared and loadMine(true) reloads the list.
     */
    void closePO(boolean shownotification) {
        PurchaseOrderDataList podl = new PurchaseOrderDataList(da);
        // The orders to close are collected on the FX thread before the service starts. Changing
        // marks while the request is running does not change what is sent.
        podl.getOriginalList().addAll(purchaseOrderDataList.getOriginalList().stream()
                .filter(v -> v.approvedStatus > 0 && !v.getSyncFlag()).collect(Collectors.toList()));

        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        this.progressContainer = box;
        stackPane.getChildren().add(box);

        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {

                    @Override
                    protected Void call() throws Exception {
                        try {
                            String url = santa.syncSetting.getBEURL();
                             url += "RPurchaseOrder/CreatePurchaseRequests";
                            JSONArray jSONArray = new JSONArray();
                       

                            for (PurchaseOrder purchaseOrder1 : podl.getOriginalList()) {
                                JSONObject job = new JSONObject();
                                // Each order becomes one JSON object built from the header values
                                // loadMine parsed. Action is set to ClosePO, and the same close
                                // comment is attached to every order.
                                job.put("DocNum", purchaseOrder1.DockNum);
                                job.put("DocEntry", purchaseOrder1.DocEntry);
                                job.put("BaseDocumentNum", purchaseOrder1.BaseDocumentNum);
                                job.put("VendorId", purchaseOrder1.getSupplierCode());

                                job.put("VendorName", purchaseOrder1.getSupplierName());
                                // Dates go out as yyyy-MM-dd HH:mm:ss, separated by a space.
                                // loadMine reads the server's dates in the yyyy-MM-dd'T'HH:mm:ss
                                // form, with a T.
                                job.put("DocDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purchaseOrder1.getDateCreated()));

                                job.put("DeliveryDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purchaseOrder1.getDueDate()));

                                job.put("Currency", purchaseOrder1.getCurrency());
                                job.put("Status", purchaseOrder1.getStatus());
                                job.put("Code", purchaseOrder1.getCode());
                                job.put("Action", POActionMapEnum.ClosePO.name());
                                job.put("CloseComment", closeComment.getText());
                               // Reset for each order, so each DocTotal covers only that order's
                               // lines and nothing from the previous order.
                               dockTotal=0;
                              
                                purchaseOrder1.getItems().forEach(v -> {
                                    // When purchaseType equals the name of PurchaseType.Service,
                                    // each line's total is replaced by its unit price before
                                    // summing, so quantity does not count. For example, price 200
                                    // and quantity 3 give a line total of 200. This writes to the
                                    // in-memory line.
                                    if (purchaseOrder1.getPurchaseType().equals(PurchaseType.Service.name())) {
                                        v.setLineTotal(v.getPrice());
                                    }
                                    if (!v.getState().equals(ObjectState.Removed.name())) {
                                     
                                        dockTotal += v.getLineTotal();
                                    }
                                });

                                job.put("DocTotal", dockTotal);
                                job.put("Comment", purchaseOrder1.createCommentProperty().get());
                                job.put("PurchasingOfficer", purchaseOrder1.createdByProperty().get());

                                job.put("ApprovalTemplateDescription", purchaseOrder1.getParentTemplateDescription());
                                job.put("PurchaseType", purchaseOrder1.getPurchaseType());
                                job.put("PaymentTerm", purchaseOrder1.getPaymentTerm());
                                job.put("OrderNo", purchaseOrder1.OrderNoProperty().get());
                                JSONArray jab = new JSONArray();
                                for (PurchaseLineItem purchaseLineItem : purchaseOrder1.getItems()) {
                                    JSONObject joItem = new JSONObject();
                                    // LineNumber is sent as -1 for every line of a close request.
                                    // BaseLineNumber keeps the value parsed from the server.
                                    joItem.put("LineNumber",-1);
                                    joItem.put("BaseLineNumber",purchaseLineItem.getBaseLineNumber());
                                    joItem.put("ItemCode", purchaseLineItem.getItemCode());
                                    joItem.put("Qty", purchaseLineItem.getQuantity());
                                    joItem.put("OpenQty", purchaseLineItem.getOpenQty());
                                    joItem.put("UnitPrice", purchaseLineItem.getPrice());
                                    joItem.put("CostCentre", purchaseLineItem.getCostCenter());
                                    joItem.put("StoreCode", purchaseLineItem.getStoreCode());
                                    joItem.put("TaxCode", purchaseLineItem.getTaxCode());
                                    joItem.put("ItemName", purchaseLineItem.getItemName());
                                    joItem.put("Currency", purchaseLineItem.getCurrency());
                                    // LineTotal is quantity times price when quantity is positive,
                                    // otherwise price alone. For example, quantity 4 at 12.5 gives
                                    // 50, and quantity 0 at 12.5 gives 12.5.
                                    joItem.put("LineTotal", purchaseLineItem.getQuantity() > 0 ? purchaseLineItem.getQuantity() * purchaseLineItem.getPrice() : purchaseLineItem.getPrice());
                                    joItem.put("Code", purchaseLineItem.getCode());
                                    // Deleted depends on whether the order's state is Removed, not
                                    // the line's, so every line of an order gets the same value.
                                    joItem.put("Deleted", purchaseOrder1.getState() == ObjectState.Removed);
                                    
                                    jab.put(joItem);
                                }
                                job.put("LineItems", jab);
                                jSONArray.put(job);
                            }

                            HttpPost httpPost = new HttpPost(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();

                            CloseableHttpClient httpClient = HttpClients.custom()
                                    .setDefaultRequestConfig(defaultRequestConfig).build();
                            // Santa.writePayLoadToFileAll writes the JSON text to a file. The file
                            // is uploaded as the multipart part named payload rather than sent as
                            // a JSON request body.
                            File f = Santa.writePayLoadToFileAll(jSONArray.toString());
                            HttpEntity reqEntity = MultipartEntityBuilder.create()
                                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                                    .addBinaryBody("payload", f, ContentType.DEFAULT_BINARY, f.getName())
                                    .build();
                           httpPost.setEntity(reqEntity);
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));

                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                javafx.scene.layout.VBox progressBox = box;
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(progressBox);
                                    mainPage.showNotification(NotificationType.Error, fullError, PurchaseDeliveryNotePane.this);

                                });
                            } else {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity() == null ? new ByteArrayInputStream("[]".getBytes()) : response.getEntity().getContent())));

                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                while ((output = br.readLine()) != null) {
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                httpClient.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();

                                JSONArray ra = new JSONArray(result);
                                javafx.scene.layout.VBox progressBox = box;
                                Platform.runLater(() -> {
                                    // Runs on the FX thread because it changes observable
                                    // properties of orders shown in the list. An entry that cannot
                                    // be read is logged and skipped, and the rest of the entries
                                    // are still applied.
                                    for (int i = 0; i < ra.length(); i++) {
                                        try {
                                            JSONObject jsono = ra.getJSONObject(i);

                                            String poCode = jsono.isNull("POCode") ? "" : jsono.getString("POCode");
                                            String poErrorMsg = jsono.isNull("ErrMessage") ? "" : jsono.getString("ErrMessage");

                                            PurchaseOrder po = purchaseOrderDataList.getOriginalList().stream()
                                                    .filter(v -> v.getCode().equals(poCode)).findAny().orElse(null);
                                            if (po != null) {
                                                po.syncErrorProperty().set(poErrorMsg);
                                                // syncFlag becomes true exactly when ErrMessage is
                                                // null or empty. Any non-empty message sets the flag
                                                // false and turns the order's code red, with the
                                                // message in the cell tooltip.
                                                po.setSyncFlag(po.syncErrorProperty().get().isEmpty());

                                            }

                                        } catch (Exception ex) {
                                            Logger.getLogger(PurchaseRequestApprovalPane.class.getName()).log(Level.SEVERE, null, ex.getLocalizedMessage());
                                        }
                                    }

                                    table.refresh();
                                    stackPane.getChildren().remove(progressBox);
                                    tbSearch.clear();
                                    closeComment.clear();
                                    // loadMine fetches again from the server and replaces the
                                    // orders in the list, including those whose sync fields were
                                    // just set.
                                    loadMine(true);

                                });
                            }

                            }
                        } catch (Exception ex) {
                            javafx.scene.layout.VBox progressBox = box;
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(progressBox);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), PurchaseDeliveryNotePane.this);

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

    /**
     * Sends the shared purchaseOrder to CreateGRPOFromPO as a single JSON object, with its lines
     * and each line's serials. The response must have status 200 or 204. If its text contains
     * Error, it is shown as an error. Otherwise the order's syncFlag is set and loadMine(true)
     * reloads the list.
     */
    void post() {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);
        this.progressContainer = box;
        stackPane.getChildren().add(box);

        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {

                    @Override
                    protected Void call() throws Exception {
                        try {
                            String url = santa.syncSetting.getBEURL();
                          
                             url += "RPurchaseOrder/CreateGRPOFromPO";
                            JSONObject job = new JSONObject();
                            // purchaseOrder must already name the order to receive, normally set
                            // by a list cell button, and it is read here from the worker thread.
                            job.put("DocNum", purchaseOrder.DockNum);
                            job.put("DocEntry", purchaseOrder.DocEntry);
                            job.put("BaseDocumentNum", purchaseOrder.BaseDocumentNum);

                            job.put("VendorId", purchaseOrder.getSupplierCode());

                            job.put("VendorName", purchaseOrder.getSupplierName());

                            job.put("DocDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purchaseOrder.getDateCreated()));
                            job.put("DeliveryDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purchaseOrder.getDueDate()));

                            job.put("Currency", purchaseOrder.getCurrency());

                            job.put("Status", purchaseOrder.getStatus());

                            job.put("Code", purchaseOrder.getCode());

                            // Reset before summing, so DocTotal is the sum of getLineTotal over
                            // every line of this order, with no line skipped because of its state.
                            dockTotal=0;

                            purchaseOrder.getItems().forEach(v -> {
                                if (purchaseOrder.getPurchaseType().equals(PurchaseType.Service)) {
                                    v.setLineTotal(v.getPrice());
                                }
                                dockTotal += v.getLineTotal();
                            });

                            job.put("DocTotal", dockTotal);
                            job.put("Comment", purchaseOrder.createCommentProperty().get());
                            // PurchasingOfficer is the logged-in user's name here. closePO instead
                            // sends the officer that was loaded with the order.
                            job.put("PurchasingOfficer", currentUser.getUserName());
                            job.put("ApprovalTemplateDescription", purchaseOrder.getParentTemplateDescription());

                            job.put("PurchaseType", purchaseOrder.getPurchaseType());

                            job.put("PaymentTerm", purchaseOrder.getPaymentTerm());
                            job.put("OrderNo", purchaseOrder.OrderNoProperty().get());
                            JSONArray jab = new JSONArray();
                            for (PurchaseLineItem purchaseLineItem : purchaseOrder.getItems()) {
                                JSONObject joItem = new JSONObject();
                                joItem.put("LineNumber", purchaseLineItem.getLineNumber());
                                joItem.put("BaseLineNumber", purchaseLineItem.getBaseLineNumber());
                                joItem.put("ItemCode", purchaseLineItem.getItemCode());
                                 // Qty is the changeable quantity, the amount being received now,
                                 // while LineTotal below still uses the ordered quantity. For
                                 // example, ordered 10 at 5 and receiving 4 sends Qty 4 and
                                 // LineTotal 50.
                                 joItem.put("Qty", purchaseLineItem.getQtyChangeable());
                                 joItem.put("UnitPrice", purchaseLineItem.getPrice());
                                 joItem.put("OpenQty", purchaseLineItem.getOpenQty());
                                joItem.put("CostCentre", purchaseLineItem.getCostCenter());
                                joItem.put("StoreCode", purchaseLineItem.getStoreCode());
                                joItem.put("TaxCode", purchaseLineItem.getTaxCode());
                                joItem.put("ItemName", purchaseLineItem.getItemName());
                                joItem.put("Currency", purchaseLineItem.getCurrency());
                                joItem.put("LineTotal", purchaseLineItem.getQuantity() > 0 ? purchaseLineItem.getQuantity() * purchaseLineItem.getPrice() : purchaseLineItem.getPrice());
                                joItem.put("Code", purchaseLineItem.getCode());
                                joItem.put("Deleted", purchaseOrder.getState().equals(ObjectState.Removed.name()));
                                //add serials
                                JSONArray jsona=new JSONArray();
                                // Each serial is sent as its own entry with Quantity 1, so a line
                                // with three serials sends three entries under Serials.
                                for(PurchaseItemSerial serial:purchaseLineItem.getSerials()){
                                    JSONObject jsono=new JSONObject();
                                    jsono.put("ItemCode", serial.getItemCode());
                                    jsono.put("Quantity", 1);
                                    jsono.put("Serial", serial.getSerial());
                                    jsona.put(jsono);
                                }
                                joItem.put("Serials", jsona);
                                jab.put(joItem);
                            }

                            job.put("LineItems", jab);

                          
                            HttpPost httpPost = new HttpPost(url);
                            RequestConfig defaultRequestConfig = RequestConfig.custom()
                                    .setConnectTimeout(Santa.connectionTimeOut)
                                    .setSocketTimeout(Santa.socketTimeOut)
                                    .setConnectionRequestTimeout(Santa.socketTimeOut)
                                    .build();

                            CloseableHttpClient httpClient = HttpClients.custom()
                                    .setDefaultRequestConfig(defaultRequestConfig).build();

                            File f = Santa.writePayLoadToFileAll(job.toString());
                           HttpEntity reqEntity = MultipartEntityBuilder.create()
                                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                                    .addBinaryBody("payload", f, ContentType.DEFAULT_BINARY, f.getName())
                                    .build();
                           httpPost.setEntity(reqEntity);
                            
                            try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {

                            if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {

                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));

                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                javafx.scene.layout.VBox progressBox = box;
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(progressBox);
                                    mainPage.showNotification(NotificationType.Error, fullError, PurchaseDeliveryNotePane.this);

                                });
                            } else {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity() == null ? new ByteArrayInputStream(new byte[0]) : response.getEntity().getContent())));

                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                while ((output = br.readLine()) != null) {
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                httpClient.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();

                                javafx.scene.layout.VBox progressBox = box;
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(progressBox);
                                    // Success is decided by a substring test. Text containing
                                    // Error anywhere is shown as an error and the order stays
                                    // unsynced; any other text, including empty text, sets
                                    // syncFlag and reloads.
                                    if (result.contains("Error")) {
                                         mainPage.showNotification(NotificationType.Error, result, PurchaseDeliveryNotePane.this);
                                    } else {
                                    
                                        purchaseOrder.setSyncFlag(true);
                                         tbSearch.clear();
                                         loadMine(true);
                                    }

                                });
                            }
                            }
                        } catch (Exception ex) {
                            javafx.scene.layout.VBox progressBox = box;
                            Platform.runLater(() -> {
                                stackPane.getChildren().remove(progressBox);
                                mainPage.showNotification(NotificationType.Error, ex.getMessage(), PurchaseDeliveryNotePane.this);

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
    /**
     * Submits an edit of the shared purchaseOrder to CreatePurchaseRequests with Action
     * EditPODecrease. purchaseOrder.remark must be non-empty; otherwise only an error notification
     * appears and nothing is sent. Each line carries both its current Qty and UnitPrice and its
     * editQty and editPrice. The first entry of the response decides the result: a non-empty
     * ErrMessage is shown and lines marked Removed are dropped from the order in memory; otherwise
     * syncFlag is set and the list reloads.
     */
    void editPo() {
        if (!purchaseOrder.remark.isEmpty()) {
            JFXProgressBar progressIndicator = new JFXProgressBar();
            progressIndicator.setProgress(-1f);
            VBox box = new VBox(progressIndicator);
            box.setAlignment(Pos.CENTER);
            this.progressContainer = box;
            stackPane.getChildren().add(box);

            Service<Void> service = new Service<Void>() {
                @Override
                protected Task<Void> createTask() {
                    return new Task<Void>() {

                        @Override
                        protected Void call() throws Exception {
                            try {
                                String url = santa.syncSetting.getBEURL();
                                url += "RPurchaseOrder/CreatePurchaseRequests";

                                JSONArray jSONArray = new JSONArray();

                                JSONObject job = new JSONObject();
                               
                                job.put("DocNum", purchaseOrder.DockNum);
                                job.put("DocEntry", purchaseOrder.DocEntry);
                                job.put("BaseDocumentNum", purchaseOrder.BaseDocumentNum);
                                job.put("VendorId", purchaseOrder.getSupplierCode());
                                job.put("VendorName", purchaseOrder.getSupplierName());
                                job.put("DocDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purchaseOrder.getDateCreated()));

                                job.put("DeliveryDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purchaseOrder.getDueDate()));

                                job.put("Currency", purchaseOrder.getCurrency());
                                job.put("Status", purchaseOrder.getStatus());
                                job.put("Code", purchaseOrder.getCode());
                                // remark is sent as EditComment, separate from the order's
                                // creation Comment below.
                                job.put("EditComment", purchaseOrder.remark);
                                job.put("Action", POActionMapEnum.EditPODecrease.name());

                               dockTotal=0;
                                purchaseOrder.getItems().forEach(v -> {
                                    // A new line (LineNumber -1) with price 0 and a positive
                                    // edited price takes both its edited price and its edited
                                    // quantity before totals are summed. For example, price 0,
                                    // editPrice 8 and editQty 5 become price 8 and quantity 5.
                                    if ((v.getLineNumber()==-1)&& (v.getPrice() == 0 && v.editPriceProperty().get() > 0)) {
                                        v.setPrice(v.editPriceProperty().get());
                                        v.setQuantity(v.editQtyProperty().get());
                                    }

                                    // Here purchaseType is compared with the name of
                                    // PurchaseType.Service. For service orders each line total
                                    // becomes its unit price, so quantity does not count in
                                    // DocTotal.
                                    if (purchaseOrder.getPurchaseType().equals(PurchaseType.Service.name())) {
                                        v.setLineTotal(v.getPrice());
                                    }
                                    // Lines in state Removed are left out of DocTotal but are
                                    // still sent in LineItems, with Deleted set to true.
                                    if (v.getState() != ObjectState.Removed) {
                                        dockTotal += v.getLineTotal();
                                    }
                                    // Every line's currency is overwritten with the order's
                                    // currency before the lines are serialized, so all lines go
                                    // out in one currency.
                                    v.setCurrency(purchaseOrder.getCurrency());

                                });

                                job.put("DocTotal", dockTotal);
                                job.put("Comment", purchaseOrder.createCommentProperty().get());
                                job.put("PurchasingOfficer", currentUser.getUserName());
                                job.put("ApprovalTemplateDescription", purchaseOrder.getParentTemplateDescription());
                                job.put("EditTemplateDescription", purchaseOrder.editTemplateDescriptionProperty().get());

                                job.put("PurchaseType", purchaseOrder.getPurchaseType());

                                job.put("PaymentTerm", purchaseOrder.getPaymentTerm());

                                job.put("OrderNo", purchaseOrder.OrderNoProperty().get());
                                JSONArray jab = new JSONArray();
                                for (PurchaseLineItem purchaseLineItem : purchaseOrder.getItems()) {
                                    JSONObject joItem = new JSONObject();
                                    joItem.put("LineNumber", purchaseLineItem.getLineNumber());
                                    joItem.put("BaseLineNumber", purchaseLineItem.getBaseLineNumber());
                                    joItem.put("ItemCode", purchaseLineItem.getItemCode());
                                    // Current and edited values are sent side by side: Qty and
                                    // UnitPrice carry the values held on the line, editQty and
                                    // editPrice the edited ones.
                                    joItem.put("editQty", purchaseLineItem.editQtyProperty().get());
                                    joItem.put("OpenQty", purchaseLineItem.getOpenQty());
                                    joItem.put("Qty", purchaseLineItem.getQuantity());
                                    joItem.put("UnitPrice", purchaseLineItem.getPrice());
                                    joItem.put("editPrice", purchaseLineItem.editPriceProperty().get());
                                    joItem.put("CostCentre", purchaseLineItem.getCostCenter());
                                    joItem.put("StoreCode", purchaseLineItem.getStoreCode());
                                    joItem.put("TaxCode", purchaseLineItem.getTaxCode());
                                    joItem.put("ItemName", purchaseLineItem.getItemName());
                                    joItem.put("Currency", purchaseLineItem.getCurrency());
                                    joItem.put("LineTotal", purchaseLineItem.getQuantity() > 0 ? purchaseLineItem.getQuantity() * purchaseLineItem.getPrice() : purchaseLineItem.getPrice());
                                    joItem.put("Code", purchaseLineItem.getCode());
                                    joItem.put("Deleted", purchaseLineItem.getState() == ObjectState.Removed);
                                    joItem.put("StoreCode", purchaseLineItem.getStoreCode());
                                   
                                    jab.put(joItem);
                                }
                                job.put("LineItems", jab);
                                // The single order is wrapped in an array, the same shape closePO
                                // sends to this endpoint.
                                jSONArray.put(job);
                                HttpPost httpPost = new HttpPost(url);
                                RequestConfig defaultRequestConfig = RequestConfig.custom()
                                        .setConnectTimeout(Santa.connectionTimeOut)
                                        .setSocketTimeout(Santa.socketTimeOut)
                                        .setConnectionRequestTimeout(Santa.socketTimeOut)
                                        .build();

                                CloseableHttpClient httpClient = HttpClients.custom()
                                        .setDefaultRequestConfig(defaultRequestConfig).build();
                                File f = Santa.writePayLoadToFileAll(jSONArray.toString());
                                  HttpEntity reqEntity = MultipartEntityBuilder.create()
                                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                                    .addBinaryBody("payload", f, ContentType.DEFAULT_BINARY, f.getName())
                                    .build();
                               httpPost.setEntity(reqEntity);
                                try (CloseableHttpClient client = httpClient; CloseableHttpResponse response = httpClient.execute(httpPost)) {
                                if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 204) {

                                    BufferedReader br = new BufferedReader(
                                            new InputStreamReader((response.getEntity().getContent())));

                                    String output;
                                    StringBuilder stringBuilder = new StringBuilder();
                                    while ((output = br.readLine()) != null) {
                                        System.out.println(output);
                                        stringBuilder.append(output + "\n");
                                    }
                                    br.close();
                                    String fullError = stringBuilder.toString();
                                    javafx.scene.layout.VBox progressBox = box;
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(progressBox);
                                        mainPage.showNotification(NotificationType.Error, fullError, PurchaseDeliveryNotePane.this);

                                    });
                                } else {
                                    BufferedReader br = new BufferedReader(
                                            new InputStreamReader((response.getEntity().getContent())));

                                    String output;
                                    StringBuilder stringBuilder = new StringBuilder();
                                    System.out.println("Output from Server .... \n");
                                    while ((output = br.readLine()) != null) {
                                        System.out.println(output);
                                        stringBuilder.append(output + "\n");
                                    }
                                    br.close();
                                    httpClient.getConnectionManager().shutdown();
                                    String result = stringBuilder.toString();
                                    // The response is parsed as an array, and only its first
                                    // element is read on the FX thread. An empty array makes
                                    // getJSONObject(0) throw JSONException, which the catch below
                                    // shows as an error after removing the progress box.
                                    JSONArray ra = new JSONArray(result);
                                    javafx.scene.layout.VBox progressBox = box;
                                    Platform.runLater(() -> {

                                        try {
                                            JSONObject jsono = ra.getJSONObject(0);
                                            if (jsono != null) {

                                                if (!jsono.isNull("ErrMessage") && (!jsono.getString("ErrMessage").isEmpty())) {
                                                    stackPane.getChildren().remove(progressBox);
                                                    mainPage.showNotification(NotificationType.Error, jsono.getString("ErrMessage"), PurchaseDeliveryNotePane.this);
                                                    // On error, lines in state Removed are dropped from
                                                    // the in-memory order so they disappear from the
                                                    // table. The order itself stays unsynced.
                                                    purchaseOrder.getItems().removeIf(d -> d.getState() == ObjectState.Removed);
                                                } else {
                                                    // The value is not used, but getString throws
                                                    // JSONException when POCode is missing. A success
                                                    // entry without POCode therefore goes to the catch
                                                    // below and shows as an error instead of reloading.
                                                    jsono.getString("POCode");

                                                    purchaseOrder.setSyncFlag(Boolean.TRUE);
                                                    table.refresh();
                                                    stackPane.getChildren().remove(progressBox);
                                                    tbSearch.clear();
                                                    loadMine(true);
                                                }
                                            }

                                        } catch (JSONException ex) {
                                            stackPane.getChildren().remove(progressBox);
                                            mainPage.showNotification(NotificationType.Error, ex.getMessage(), PurchaseDeliveryNotePane.this);
                                        }

                                    });
                                }
                                }
                            } catch (Exception ex) {
                                javafx.scene.layout.VBox progressBox = box;
                                Platform.runLater(() -> {
                                    stackPane.getChildren().remove(progressBox);
                                    mainPage.showNotification(NotificationType.Error, ex.getMessage(), PurchaseDeliveryNotePane.this);

                                });
                            }
                            return null;
                        }
                    };
                }

            };

            progressIndicator.progressProperty().bind(service.progressProperty());
            service.start();

        } else {
            mainPage.showNotification(NotificationType.Error, "Please specify comment and try again", PurchaseDeliveryNotePane.this);
        }

    }

    /**
     * Opens PurchaseOrderDialog. The table's edit cell factory calls this after setting
     * purchaseOrder and selectedStock, and showDialogNew builds the same dialog.
     */
    void showDialog() {
        dialog = new JFXDialog(stackPane, new PurchaseOrderDialog(this), JFXDialog.DialogTransition.CENTER);
        // setOverlayClose(false) keeps a click outside the dialog from dismissing it, so it closes
        // only through its own controls.
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * Opens PDNCreateEditDialog with true as its second argument, the edit form. The cell's edit
     * button sets purchaseOrder first.
     */
    public void showDialogEdit() {
        dialog = new JFXDialog(stackPane, new PDNCreateEditDialog(this,true), JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show();
    }

    public void showDialogNew() {
        dialog = new JFXDialog(stackPane, new PurchaseOrderDialog(this), JFXDialog.DialogTransition.CENTER);
        dialog.setOverlayClose(false);
        dialog.show();
    }

    /**
     * In this pane, confirming the warning raised by btnClosePO leads to closePO, with false as
     * its argument.
     */
    @Override
    public void yes() {
        this.closePO(false);
    }

    /**
     * Looks up an item code on the backend and stores the returned items in the local product
     * table and in santa.Products, then hands the first one to the given dialog. The database
     * insert runs on the worker thread. The cache update and the dialog update are queued as two
     * runLater calls, which the FX thread runs in that order. An empty result shows an Information
     * message, and a status other than 200 or any exception shows an error.
     */
    @Override
    public void loadProduct(String itemCode, PurchaseOrderDialog purchaseOrderDialog) {
        JFXProgressBar progressIndicator = new JFXProgressBar();
        progressIndicator.setProgress(-1f);
        VBox box = new VBox(progressIndicator);
        box.setAlignment(Pos.CENTER);

        this.progressContainer = box;
        stackPane.getChildren().add(box);

        Service<Void> service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {

                    @Override
                    protected Void call() throws Exception {
                        HttpGet httpget = null;
                        try {
                            String url = santa.syncSetting.getBEURL();

                            // itemCode goes in as a query parameter through URIBuilder, which
                            // encodes it, so codes with spaces or symbols still form a valid URL.
                            httpget = new HttpGet(new URIBuilder(url + "RProduct/GetSAPItemsByItemCode").addParameter("itemCode", itemCode).build());
                            // This client is built with HttpClientBuilder defaults, without the
                            // RequestConfig timeouts used by the other requests in this class.
                            CloseableHttpClient client = HttpClientBuilder.create().build();
                            httpget.setHeader("Content-type", "application/json");
                            try (CloseableHttpClient httpClient = client; CloseableHttpResponse response = client.execute(httpget)) {

                            if (response.getStatusLine().getStatusCode() == 200) {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));

                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                while ((output = br.readLine()) != null) {
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                client.getConnectionManager().shutdown();
                                String result = stringBuilder.toString();
                                System.out.println("String " + result);
                                JSONArray ra = new JSONArray(result);
                                System.out.println("JSon " + ra.toString());
                                if (ra.length() > 0) {
                                    // The local variable named list hides the list view field
                                    // inside this block. From here to the end of the branch, list
                                    // means these StockItemData results.
                                    List<StockItemData> list = new ArrayList<>();

                                    for (int i = 0; i < ra.length(); i++) {
                                        JSONObject jo = ra.getJSONObject(i);
                                        StockItemData stkData = new StockItemData();
                                        stkData.setDescription(jo.isNull("ItemName") ? "" : jo.getString("ItemName"));
                                        stkData.setItemCode(jo.isNull("ItemCode") ? "" : jo.getString("ItemCode"));
                                        list.add(stkData);

                                    }

                                    StockItemList.insertYudalaProduct(list, da);
                                    Platform.runLater(() -> {
                                        list.forEach(x -> {
                                            // Cached entries with the same item code are removed
                                            // before adding, so a returned code replaces the
                                            // cached entry instead of adding a second one.
                                            santa.Products.removeIf(xy -> xy.getItemCode().equals(x.getItemCode()));
                                        });
                                        santa.Products.addAll(list);
                                    });
                                    PurchaseOrderDialog dialog = purchaseOrderDialog;
                                    javafx.scene.layout.VBox progressBox = box;
                                    Platform.runLater(() -> {
                                        // Only the first returned item goes to the dialog, even
                                        // when the backend returns several. The progress box is
                                        // removed in the same FX-thread step.
                                        dialog.populateResult(list.get(0));
                                        stackPane.getChildren().remove(progressBox);

                                    });

                                } else {
                                    javafx.scene.layout.VBox progressBox = box;
                                    Platform.runLater(() -> {
                                        stackPane.getChildren().remove(progressBox);
                                        mainPage.showNotification(NotificationType.Information, "no result found", PurchaseDeliveryNotePane.this);

                                    });

                                }

                            } else {
                                BufferedReader br = new BufferedReader(
                                        new InputStreamReader((response.getEntity().getContent())));
                                String output;
                                StringBuilder stringBuilder = new StringBuilder();
                                while ((output = br.readLine()) != null) {
                                    System.out.println(output);
                                    stringBuilder.append(output + "\n");
                                }
                                br.close();
                                String fullError = stringBuilder.toString();
                                javafx.scene.layout.VBox progressBox = box;
                                Platform.runLater(() -> {
                                    mainPage.showNotification(NotificationType.Error, fullError, PurchaseDeliveryNotePane.this);
                                    stackPane.getChildren().remove(progressBox);
                                });
                            }

                            }
                        } catch (Exception e) {
                            javafx.scene.layout.VBox progressBox = box;
                            Platform.runLater(() -> {
                                mainPage.showNotification(NotificationType.Error, e.getMessage(), PurchaseDeliveryNotePane.this);
                                stackPane.getChildren().remove(progressBox);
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
