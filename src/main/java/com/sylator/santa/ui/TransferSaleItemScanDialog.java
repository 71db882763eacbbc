/*
 * Drives the release and acceptance steps of a stock transfer request: the constructor prepares
 * each item's quantities from the request's status, binds the comment box to the matching stage
 * comment, sets up the item table and its editable columns, and wires the scan field, the add
 * button, the serial list and table selection. Selecting an item row puts that item's own serial
 * list in the list view. Scanning a serial then adds to that list, counting it as released at the
 * APPROVED stage or as accepted at later stages, and the list's remove icon reverses the same
 * counters. All changes are made in place on the request's item objects, which the table shows
 * directly.
 */
package com.sylator.santa.ui;

import com.sylator.santa.DbEntity;
import com.sylator.santa.Request;
import com.sylator.santa.RequestItem;
import com.sylator.santa.RequestStatus;
import com.sylator.santa.RequestType;
import com.sylator.santa.RequestitemSerial;
import com.sylator.santa.UserType;
import com.sylator.santa.list.StockItemList;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;
import javafx.util.Duration;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

public class TransferSaleItemScanDialog  extends UIParent{

    /**
     * Plain integer text converter: parsing strips commas first, so "1,200" gives 1200, and an
     * empty string gives 0, while other non-numeric text makes Integer.parseInt throw
     * NumberFormatException.
     */
    protected StringConverter<? extends Number> IntConverter = new IntegerStringConverter() {
        @Override
        public String toString(Integer object) {
            if (object != null) {
                return Integer.toString(object);
            }
            return null;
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
    Request request;
    @FXML
    Label errorLbl;
    @FXML
    TextArea comment;
    @FXML
    HBox hbox;
    @FXML
    Button btnAdd;
    @FXML
    ListView<RequestitemSerial> listview;
    @FXML
    TextField TFscan;
    @FXML
    private TableColumn colItemCode;
    @FXML
    private TableColumn colName;
    @FXML
    private TableColumn colQtyAppr;
    @FXML
    private TableColumn colQtyReq;
    @FXML
    private TableColumn colQtyRel;
    @FXML
    private TableColumn colQtyAccp;
    @FXML
    private TableView<RequestItem> table;

    public TransferSaleItemScanDialog(Santa app, Request request) {
        super("TransferSaleItemScanDialog.fxml", app);
        Callback<TableColumn<RequestItem, String>, TableCell<RequestItem, String>> itemCodeFactory;
        title = "Accept/Release";
        btnAdd.setVisible(false);
        errorLbl.setVisible(false);

        // Items are loaded only when the list is empty, so the status blocks below always work on
        // the request's real items.
        if (request.getItems().isEmpty()) {
            request.loadRequestItems();
        }

        // At PENDING the approved quantity of every item starts out equal to its requested
        // quantity, and hbox is hidden.
        if (request.getStatus().equals(RequestStatus.PENDING.name())) {
            comment.textProperty().bindBidirectional(request.approvalCommentProperty());
            request.getItems().forEach(v -> {
                v.setApprovedQty(v.getQuantity());
            });
            hbox.setVisible(false);
        }
        // At APPROVED the released and temp quantities start at the requested quantity; the first
        // scanned serial resets the released count to zero.
        if (request.getStatus().equals(RequestStatus.APPROVED.name())) {
            comment.textProperty().bindBidirectional(request.releaseCommentProperty());
            request.getItems().forEach(v -> {
                v.setReleasedQuantity(v.getQuantity());
                v.setTempQty(v.getQuantity());
            });

        }
        if (request.getStatus().equals(RequestStatus.RELEASED.name()) || request.getStatus().equals(RequestStatus.ACCEPTED.name())) {
            comment.textProperty().bindBidirectional(request.acceptedCommentProperty());
            request.getItems().forEach(v -> {


                if (request.getStatus().equals(RequestStatus.ACCEPTED.name())) { //mark items that have been 100% accepted as fully accepted
                    // Example: released 5, accepted 3 gives tempQty 2 still to accept; released 5,
                    // accepted 5 sets hasAccepted, which the row factory below uses to disable the
                    // row.
                    if (v.getAcceptedQty() == v.getReleasedQuantity()) {
                        v.hasAccepted = true;
                        v.setTempQty(v.getAcceptedQty());
                    } else {  // else show difference between released and accpeted as lest to accept
                        v.setTempQty(v.getReleasedQuantity() - v.getAcceptedQty());
                    }
                } else {
                    v.setTempQty(v.getReleasedQuantity()); //show what is released as yet to be accepted
                }

            });

        }
        colItemCode.setCellValueFactory(new PropertyValueFactory("itemCode"));
        // Only an approved outbound request seen by a head-office role gets an autocomplete
        // item-code cell; the product list is fetched once into santa.Products and reused by later
        // dialogs, and if the fetch fails the error is logged and the column uses whatever the
        // list already holds.
        if (request.getStatus().equals(RequestStatus.APPROVED.name())
                && request.getRequestType().equals(RequestType.Outbound.name()) && TempRoleManagement.headOfficeOnly(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            if (santa.Products.isEmpty()) {
                try {
                    santa.Products.addAll(StockItemList.selectAllYuProducts(da));
                } catch (SQLException ex) {
                    Logger.getLogger(NewRequestPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            itemCodeFactory = (TableColumn<RequestItem, String> column) -> new CustomEditableTableColumnsRequestItemItemCodeAutocomplete<>(santa.Products);

            colItemCode.setCellFactory(itemCodeFactory);

        }
        colName.setCellValueFactory(new PropertyValueFactory("itemName"));
        colQtyAppr.setCellValueFactory(new PropertyValueFactory("approvedQty"));
        colQtyReq.setCellValueFactory(new PropertyValueFactory("quantity"));
        // Every quantity column gets the same integer editing cell built with this dialog; whether
        // a column can be edited is set on the column itself below.
        Callback<TableColumn<RequestItem, Integer>, TableCell<RequestItem, Integer>> QtyApprFactory = (TableColumn<RequestItem, Integer> column) -> new CustomEditableTableColumnNumberInteger<>(this);
        colQtyAppr.setCellFactory(QtyApprFactory);
        // Approved quantities are editable only while the request is pending and the current role
        // may approve transfers.
        if (!request.getStatus().equals(RequestStatus.PENDING.name()) || !TempRoleManagement.canApproveTransfer(UserType.valueOf(currentUser.getRoleDescription()))) {
            colQtyAppr.setEditable(false);
        }
        Callback<TableColumn<RequestItem, Integer>, TableCell<RequestItem, Integer>> QtyReqFactory = (TableColumn<RequestItem, Integer> column) -> new CustomEditableTableColumnNumberInteger<>(this);
        colQtyReq.setCellFactory(QtyReqFactory);

        Callback<TableColumn<RequestItem, Integer>, TableCell<RequestItem, Integer>> QtyRelFactory = (TableColumn<RequestItem, Integer> column) -> new CustomEditableTableColumnNumberInteger<>(this);
        colQtyRel.setCellFactory(QtyRelFactory);
        // Released quantities are editable only at APPROVED and only for the sending store: the
        // to-store of an Inbound request or the from-store of an Outbound one. In every other case
        // the released column shows releasedQuantity and the accepted column shows tempQty.
        if (!request.getStatus().equals(RequestStatus.APPROVED.name()) || //not approved stage
                (!request.getToStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && request.getRequestType().equals(RequestType.Inbound.name())) || //inbound
                (!request.getFromStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && request.getRequestType().equals(RequestType.Outbound.name()))) { //out bond
            colQtyRel.setEditable(false);
            colQtyRel.setCellValueFactory(new PropertyValueFactory("releasedQuantity"));
            colQtyAccp.setCellValueFactory(new PropertyValueFactory("tempQty"));
        }
        Callback<TableColumn<RequestItem, Integer>, TableCell<RequestItem, Integer>> QtyAccpFactory = (TableColumn<RequestItem, Integer> column) -> new CustomEditableTableColumnNumberInteger<>(this);
        colQtyAccp.setCellFactory(QtyAccpFactory);

        // Since && binds tighter than ||, the first test reads "neither RELEASED nor ACCEPTED".
        // Accepted quantities are editable only at those stages and only for the receiving store:
        // the from-store of an Inbound request or the to-store of an Outbound one. This block runs
        // after the one above, so when both match, its value factories win. At least one of the
        // two always runs, because the first is skipped only at APPROVED, where this one's first
        // test holds.
        if (!request.getStatus().equals(RequestStatus.RELEASED.name()) && !request.getStatus().equals(RequestStatus.ACCEPTED.name()) || //not release stage
                (!request.getFromStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && request.getRequestType().equals(RequestType.Inbound.name())) || //inbound
                (!request.getToStoreCode().equals(currentUser.getParentCompany().getStoreCode()) && request.getRequestType().equals(RequestType.Outbound.name()))) { //outbond

            colQtyAccp.setEditable(false);
            colQtyRel.setCellValueFactory(new PropertyValueFactory("tempQty"));
            colQtyAccp.setCellValueFactory(new PropertyValueFactory("acceptedQty"));
        }
        // The table shows the request's own item list, so cell edits and scans change the
        // request's items directly.
        table.setItems(request.getItems());
        table.setRowFactory(tv -> {
            TableRow<RequestItem> row = new TableRow<>();
            // Bindings.select follows each row's current item to its hasAccepted value, so rows
            // for items that are fully accepted are disabled as items scroll in and out.
            row.disableProperty().bind(Bindings.select(row.itemProperty(), "hasAccepted").isEqualTo(true));
            return row;
        });

        // Nothing happens unless a row is selected and the field holds text, and in that case the
        // field is not cleared.
        TFscan.setOnAction(event -> {
            if (table.getSelectionModel().getSelectedItem() != null && !TFscan.getText().trim().isEmpty()) {
                RequestItem requestItem = table.getSelectionModel().getSelectedItem();
                // APPROVED stage: each new serial counts as one released unit.
                if (request.getStatus().equals(RequestStatus.APPROVED.name())) {
                    // Serials are matched on the trimmed text, so " A1 " and "A1" count as the
                    // same serial.
                    RequestitemSerial m = requestItem.getSerials().stream().filter(p -> p.getSerial().equals(TFscan.getText().trim())).findAny().orElse(null);
                    if (m == null) //not exist
                    {
                        RequestitemSerial serial = new RequestitemSerial(da);
                        serial.setItemCode(requestItem.getItemCode());
                        serial.setRequestItemCode(requestItem.getCode());
                        serial.setRequestCode(request.getCode());
                        serial.setSerial(TFscan.getText().trim());
                        // Serials are added only while fewer exist than the approved quantity;
                        // with approved 3 and 3 serials a fourth scan is dropped with no message.
                        // The first serial resets released to 0, so released then counts scanned
                        // serials (1, 2, 3), and tempQty is kept equal to it.
                        if (requestItem.getApprovedQty() > requestItem.getSerials().size()) {
                            if (requestItem.getSerials().size() == 0) {
                                requestItem.setReleasedQuantity(0);
                            }
                             requestItem.setReleasedQuantity(requestItem.getReleasedQuantity() + 1);
                             requestItem.setTempQty(requestItem.getReleasedQuantity());
                              requestItem.getSerials().add(serial);
                        }
                    } else {
                        // A duplicate serial shows a notice and selects the existing entry in the
                        // serial list.
                        showNotif(false, "Item with the same serial " + TFscan.getText() + " already exist");
                        listview.getSelectionModel().select(requestItem.getSerials().stream().filter(p -> p.getSerial().equals(TFscan.getText().trim())).findAny().get());
                    }
                    TFscan.clear();
                    TFscan.requestFocus();
                } else {
                    // Later stages: a scan counts as an acceptance only while the released
                    // quantity is greater than the serials on hand and the scanned serial is not
                    // already accepted. Example: released 2 with one serial not yet accepted;
                    // scanning that serial marks it accepted and raises acceptedQty.
                    RequestitemSerial m = requestItem.getSerials().stream().filter(p -> p.getSerial().equals(TFscan.getText().trim())).findAny().orElse(null);
                    if (requestItem.getReleasedQuantity() > requestItem.getSerials().size() && (m == null || !m.getIsAccepted())) {  // do it if released qty is greater than the existing serials and that sent item is not yet accepted
                        // The first serial resets acceptedQty to 0, dropping the value computed in
                        // the constructor, so acceptedQty counts scanned acceptances.
                        if (requestItem.getSerials().size() == 0) {
                            requestItem.setAcceptedQty(0);
                        }
                        requestItem.setAcceptedQty(requestItem.getAcceptedQty() + 1);
                        if (m == null) { // not in the collection yet: add it as accepted
                            RequestitemSerial serial = new RequestitemSerial(da);
                            serial.setItemCode(requestItem.getItemCode());
                            serial.setRequestItemCode(requestItem.getCode());
                            serial.setRequestCode(request.getCode());
                            serial.setSerial(TFscan.getText().trim());
                            requestItem.getSerials().add(serial);
                            serial.setIsAccepted(Boolean.TRUE);
                        } else {
                            m.setIsAccepted(Boolean.TRUE);
                        }

                    }

                    TFscan.clear();
                    TFscan.requestFocus();
                }
            }

        });
        // Adds a serial to the selected item with no status check and no approved-quantity cap;
        // released goes up only when serials now outnumber it, e.g. released 2 and 3 serials gives
        // released 3. The field is cleared and the button and label are hidden on every path.
        btnAdd.setOnAction(event -> {

            if (TFscan.getText().isEmpty() == false && table.getSelectionModel().getSelectedItem() != null) {
                RequestItem requestItem = table.getSelectionModel().getSelectedItem();
                RequestitemSerial m = requestItem.getSerials().stream().filter(p -> p.getSerial().equals(TFscan.getText().trim())).findAny().orElse(null);
                if (m == null) //not exist
                {
                    RequestitemSerial serial = new RequestitemSerial(da);
                    serial.setItemCode(requestItem.getItemCode());
                    serial.setRequestItemCode(requestItem.getCode());
                    serial.setSerial(TFscan.getText().trim());
                    requestItem.getSerials().add(serial);
                    if (requestItem.getReleasedQuantity() < requestItem.getSerials().size()) {
                        requestItem.setReleasedQuantity(requestItem.getReleasedQuantity() + 1);
                    }
                } else {
                    showNotif(false, "Item with the same serial " + TFscan.getText() + " already exist");
                    listview.getSelectionModel().select(requestItem.getSerials().stream().filter(p -> p.getSerial().equals(TFscan.getText().trim())).findAny().get());
                }
            } else {
                showNotif(false, "Please select item and  supply serial in the search box then try again ");
            }
            TFscan.clear();
            TFscan.requestFocus();
            btnAdd.setVisible(false);
            errorLbl.setVisible(false);
        });
        // Each list cell draws the serial in bold with a remove icon beside it; the grid is
        // rebuilt on every updateItem call.
        listview.setCellFactory(new Callback<ListView<RequestitemSerial>, ListCell<RequestitemSerial>>() {

            @Override
            public ListCell<RequestitemSerial> call(ListView<RequestitemSerial> param) {

                final Tooltip tooltip = new Tooltip();

                ListCell<RequestitemSerial> cell = new ListCell<RequestitemSerial>() {
                    @Override
                    public void updateItem(RequestitemSerial requstSerial, boolean empty) {
                        super.updateItem(requstSerial, empty);

                        if (empty) {
                            setText(null);
                            setGraphic(null);

                        } else {
                            setText(null);

                            GridPane grid = new GridPane();
                            grid.setHgap(10);
                            grid.setVgap(4);
                            grid.setPadding(new Insets(0, 10, 0, 10));

                            Label lblSerial = new Label();
                            lblSerial.setText(requstSerial.getSerial());

                            lblSerial.setStyle("-fx-font-weight: bold;");

                            grid.add(lblSerial, 0, 0);

                            // remove
                            ImageView btnRemove = new ImageView();
                            btnRemove.setFitHeight(20);
                            btnRemove.setFitWidth(20);
                            btnRemove.setImage(new Image("/com/sylator/santa/ui/Images/decline.png"));
                            grid.add(btnRemove, 1, 0);

                            //Action for Removing
                            btnRemove.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent event) {
                                    event.consume();
                                    // The list always holds the selected item's serials (see the
                                    // selection listener), so the selected table item owns the
                                    // serial being removed.
                                    RequestItem requestItem = table.getSelectionModel().getSelectedItem();
                                    if (requestItem == null) {
                                        return;
                                    }
                                    // At the approved stage removing a serial undoes a release. At
                                    // later stages only an accepted serial can be removed, which
                                    // undoes its acceptance and unmarks it.
                                    if (request.getStatus().equals(RequestStatus.APPROVED.name())) {
                                        requestItem.getSerials().remove(requstSerial);
                                        requestItem.setReleasedQuantity(requestItem.getReleasedQuantity() - 1);
                                        requestItem.setTempQty(requestItem.getReleasedQuantity());
                                    } else if (requstSerial.getIsAccepted()) {
                                        requestItem.getSerials().remove(requstSerial);
                                        requestItem.setAcceptedQty(requestItem.getAcceptedQty() - 1);
                                        requstSerial.setIsAccepted(false);
                                    }
                                    // Quantities were changed on the item directly, so the table
                                    // is refreshed to redraw its cells.
                                    table.refresh();
                                }
                            });

                            setTooltip(tooltip);
                            setGraphic(grid);
                        }
                    }

                };

                return cell;

            }

        });

        // The list view is given the item's own serial list rather than a copy, so serials added
        // by scans appear at once; clearing the selection leaves the last list shown.
        table.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<RequestItem>() {

            @Override
            public void changed(ObservableValue<? extends RequestItem> observable, RequestItem oldValue, RequestItem newValue) {
                if (newValue != null) {
                    listview.setItems(newValue.getSerials());
                }
            }
        });

    }

    /**
     * Casts the changed entity to RequestItem; any other entity type makes the cast throw
     * ClassCastException.
     */
    @Override
    public void propertyChange(DbEntity data) {
        RequestItem req = (RequestItem) data;
    }

    /**
     * Shows msg for 10 seconds, then hides the label and btnAdd. An earlier timeline is
     * stopped, so the label stays 10 s after the latest call.
     */
    void showNotif(boolean iswarning, String msg) {
        int notificationTimeInSecond = 10;
        if (iswarning) {
            btnAdd.setVisible(true);
        }
        errorLbl.setText(msg);
        errorLbl.setVisible(true);
        if (timeline != null) {
            timeline.stop();
        }
        // The empty KeyValue array means nothing is animated; the frame only runs its handler
        // once, after 10 seconds.
        timeline = new Timeline(new KeyFrame(Duration.seconds(notificationTimeInSecond), event -> {
            btnAdd.setVisible(false);
            errorLbl.setVisible(false);
        }, new KeyValue[0]));
        timeline.play();
    }

    /**
     * Holds the latest notification timer so that the next showNotif call can stop it.
     */
    Timeline timeline;

}
