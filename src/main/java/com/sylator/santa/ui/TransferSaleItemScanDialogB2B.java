/*
 * A JavaFX dialog for moving a B2B transfer request through its stages: approving quantities,
 * releasing items by scanning serials, and accepting released serials. The constructor sets each
 * item's quantities from the request status and binds the comment box to that status's comment
 * property. It also decides which quantity columns can be edited, from the status, the request
 * direction and the user's company B2B location. Scans in the text field add serials to the item
 * selected in the table, and a selection listener points the serial list at that item's serials.
 * Messages go through showNotif, which shows the error label for ten seconds using one shared
 * Timeline.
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
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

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

public class TransferSaleItemScanDialogB2B extends UIParent {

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

    /**
     * Timer for the message on screen; showNotif stops and replaces it, so only the latest message
     * decides when the label and add button hide.
     */
    Timeline timeline;

    /**
     * Integer converter for the quantity cells; a null value renders as null text rather than
     * "null".
     */
    protected StringConverter< ? extends Number> IntConverter = new IntegerStringConverter() {
        @Override
        public String toString(Integer object) {
            if (object != null) {
                return Integer.toString(object);
            }
            return null;
        }

        @Override
        public Integer fromString(String string) {
            // Empty text becomes 0 rather than null, and commas are removed first, so "1,200"
            // parses to 1200. Any other non-digit text makes parseInt throw NumberFormatException,
            // and nothing here catches it.
            Integer d = 0;
            if (!string.isEmpty()) {
                string = string.replace(",", "");
                d = Integer.parseInt(string);
            }
            return d;
        }
    };

    public TransferSaleItemScanDialogB2B(Santa app, Request request) {
        // The super call loads the FXML that injects the annotated fields, so they can only be
        // used after it returns, as every later line does.
        super("TransferSaleItemScanDialogB2B.fxml", app);
        title = "Accept/Release B2B";

        btnAdd.setVisible(false);
        errorLbl.setVisible(false);
        // Items are loaded only when the list is empty, so a request whose items are already in
        // memory keeps its edited quantities and serials.
        if (request.getItems().isEmpty()) {
            request.loadRequestItems();
        }
        // The status string picks which comment property the text area edits and how quantities
        // start. While PENDING, each approved quantity starts at the requested one and the scan
        // row is hidden.
        if (request.getStatus().equals(RequestStatus.PENDING.name())) {
            comment.textProperty().bindBidirectional(request.approvalCommentProperty());
            request.getItems().forEach(v -> v.setApprovedQty(v.getQuantity()));
            hbox.setVisible(false);
        }
        // While APPROVED, released and temporary quantities start at the full requested quantity;
        // the first serial scanned for an item resets its released count to 0 before counting.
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
                if (request.getStatus().equals(RequestStatus.ACCEPTED.name())) {
                    // A fully accepted item gets hasAccepted, which locks its row, and shows its
                    // accepted count; otherwise tempQty is the remainder, e.g. released 5 and
                    // accepted 3 gives 2.
                    if (v.getAcceptedQty() == v.getReleasedQuantity()) {
                        v.hasAccepted = true;
                        v.setTempQty(v.getAcceptedQty());
                    } else {
                        v.setTempQty(v.getReleasedQuantity() - v.getAcceptedQty());
                    }
                } else {
                    // In RELEASED status nothing is accepted yet, so the pending amount is the
                    // whole released quantity.
                    v.setTempQty(v.getReleasedQuantity());

                }
            });
        }

        colItemCode.setCellValueFactory(new PropertyValueFactory<>("itemCode"));
        // Only an APPROVED outbound request opened by a head-office role gets an autocomplete
        // item-code cell. The role description must match a UserType constant, or valueOf throws
        // IllegalArgumentException.
        if (request.getStatus().equals(RequestStatus.APPROVED.name())
                && request.getRequestType().equals(RequestType.Outbound.name())
                && TempRoleManagement.headOfficeOnly(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {

            // The product list is fetched once and kept in santa.Products for later dialogs. On
            // SQLException the error is logged and the autocomplete uses whatever the list already
            // holds.
            if (santa.Products.isEmpty()) {
                try {
                    santa.Products.addAll(StockItemList.selectAllYuProducts(da));

                } catch (SQLException ex) {
                    Logger.getLogger(NewRequestPane.class
                            .getName()).log(Level.SEVERE, null, ex);
                }

            }
            Callback<TableColumn<RequestItem, String>, TableCell<RequestItem, String>> itemCodeFactory
                    = (TableColumn<RequestItem, String> l) -> new CustomEditableTableColumnsRequestItemItemCodeAutocomplete<>(santa.Products);

            colItemCode.setCellFactory(itemCodeFactory);

        }
        colName.setCellValueFactory(new PropertyValueFactory<>("itemName"));

        colQtyAppr.setCellValueFactory(new PropertyValueFactory<>("approvedQty"));
        colQtyReq.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        Callback<TableColumn<RequestItem, Integer>, TableCell<RequestItem, Integer>> QtyApprFactory
                = (TableColumn<RequestItem, Integer> p) -> new CustomEditableTableColumnNumberInteger<>(this);
        colQtyAppr.setCellFactory(QtyApprFactory);
        // Approved quantity is editable only while PENDING and only for roles allowed to approve
        // transfers.
        if (!request.getStatus().equals(RequestStatus.PENDING.name()) || !TempRoleManagement.canApproveTransfer(UserType.valueOf(currentUser.getRoleDescription()))) {
            colQtyAppr.setEditable(false);
        }

        Callback<TableColumn<RequestItem, Integer>, TableCell<RequestItem, Integer>> QtyReqFactory
                = (TableColumn<RequestItem, Integer> p) -> new CustomEditableTableColumnNumberInteger<>(this);
        colQtyReq.setCellFactory(QtyReqFactory);

        Callback<TableColumn<RequestItem, Integer>, TableCell<RequestItem, Integer>> QtyRelFactory
                = (TableColumn<RequestItem, Integer> p) -> new CustomEditableTableColumnNumberInteger<>(this);
        colQtyRel.setCellFactory(QtyRelFactory);

        // Release is editable only in APPROVED status and only for the releasing side: the
        // destination store for Inbound, the source store for Outbound, each compared with the
        // user's company B2B location. Otherwise the columns show the released and pending
        // amounts.
        if (!request.getStatus().equals(RequestStatus.APPROVED.name())
                || (!request.getToStoreCode().equals(currentUser.getParentCompany().getB2bLocationCode()) && request.getRequestType().equals(RequestType.Inbound.name()))
                || (!request.getFromStoreCode().equals(currentUser.getParentCompany().getB2bLocationCode()) && request.getRequestType().equals(RequestType.Outbound.name()))) {
            colQtyRel.setEditable(false);
            colQtyRel.setCellValueFactory(new PropertyValueFactory<>("releasedQuantity"));
            colQtyAccp.setCellValueFactory(new PropertyValueFactory<>("tempQty"));
        }

        Callback<TableColumn<RequestItem, Integer>, TableCell<RequestItem, Integer>> QtyAccpFactory
                = (TableColumn<RequestItem, Integer> p) -> new CustomEditableTableColumnNumberInteger<>(this);
        colQtyAccp.setCellFactory(QtyAccpFactory);
        // The first two tests bind together as one term (status is neither RELEASED nor ACCEPTED),
        // and either store check on its own also locks the column. Accepting belongs to the source
        // store for Inbound and the destination store for Outbound, the mirror of the release
        // rule.
        if (!request.getStatus().equals(RequestStatus.RELEASED.name()) && !request.getStatus().equals(RequestStatus.ACCEPTED.name())
                || (!request.getFromStoreCode().equals(currentUser.getParentCompany().getB2bLocationCode()) && request.getRequestType().equals(RequestType.Inbound.name()))
                || (!request.getToStoreCode().equals(currentUser.getParentCompany().getB2bLocationCode()) && request.getRequestType().equals(RequestType.Outbound.name()))) {
            colQtyAccp.setEditable(false);
            // When both lock conditions hold, these factories replace those set just above. For
            // example, an APPROVED request seen by the releasing side skips the first block, so
            // here release shows tempQty and accept shows acceptedQty.
            colQtyRel.setCellValueFactory(new PropertyValueFactory<>("tempQty"));
            colQtyAccp.setCellValueFactory(new PropertyValueFactory<>("acceptedQty"));
        }
        table.setItems(request.getItems());
        // rows of fully accepted items are locked
        table.setRowFactory(view -> {
            final TableRow<RequestItem> row = new TableRow<>();
            // Bindings.select reads hasAccepted from the row's current item; an empty row yields
            // null, which is not equal to true, so empty rows stay enabled.
            row.disableProperty().bind(Bindings.select(row.itemProperty(), "hasAccepted").isEqualTo(true));
            return row;
        });
        // Enter in the scan field does nothing unless a table row is selected and the field holds
        // text. The scanned text is trimmed before it is compared or stored.
        TFscan.setOnAction((t) -> {
            if (table.getSelectionModel().getSelectedItem() != null && !TFscan.getText().trim().isEmpty()) {
                
                RequestItem requestItem = table.getSelectionModel().getSelectedItem();
                // Scans in APPROVED status record released serials; any other status falls through
                // to the accept path.
                if (request.getStatus().equals(RequestStatus.APPROVED.name())) {

                    RequestitemSerial serial;
                    List<RequestitemSerial> collect = requestItem.getSerials().stream()
                            .filter(p -> p.getSerial().equals(TFscan.getText().trim()))
                            .collect(Collectors.toList());
                    // A new serial is counted only while the item has fewer serials than its
                    // approved quantity. For example, with 3 approved, a fourth distinct scan is
                    // dropped with no message.
                    if (collect.size() == 0) {
                        serial = new RequestitemSerial(da);
                        serial.setItemCode(requestItem.getItemCode());
                        serial.setRequestItemCode(requestItem.getCode());
                        serial.setRequestCode(request.getCode());
                        serial.setSerial(TFscan.getText().trim());
                        if (requestItem.getApprovedQty() > requestItem.getSerials().size()) {
                            // The first serial clears the released count that was set to the full
                            // quantity at open, so after one scan released and tempQty are both 1.
                            if (requestItem.getSerials().size() == 0) {
                                requestItem.setReleasedQuantity(0);
                            }
                            int releasedQuantity = requestItem.getReleasedQuantity() + 1;
                            requestItem.setReleasedQuantity(releasedQuantity);
                            requestItem.setTempQty(releasedQuantity);
                            requestItem.getSerials().add(serial);
                        }
                    } else {
                        // A duplicate is reported and also selected in the serial list, which at
                        // this point shows the selected item's serials.
                        showNotif(false, "Item with the same serial " + TFscan.getText() + " already exist");
                        List<RequestitemSerial> CollectedSerial = requestItem.getSerials().stream().filter(p -> p.getSerial().equals(TFscan.getText().trim()))
                                .collect(Collectors.toList());
                        listview.getSelectionModel().select(CollectedSerial.get(0));
                    }
                    // The field is cleared and refocused in every case, so a scanner can send the
                    // next code straight away.
                    TFscan.clear();
                    TFscan.requestFocus();
                } else {
                    // The accept path reuses a serial already stored on the item when one matches,
                    // else it creates one marked accepted.
                    RequestitemSerial orElse = requestItem.getSerials().stream()
                             .filter(p -> p.getSerial().equals(TFscan.getText().trim()))
                             .findAny()
                             .orElse(null);
                    // A scan counts only while the item's serial count is below its released
                    // quantity, and never for a serial already marked accepted, so repeat scans
                    // don't raise the accepted count.
                    if (requestItem.getReleasedQuantity() > requestItem.getSerials().size()
                            && ( orElse == null || !orElse.getIsAccepted())) {
                        // The first serial for the item restarts the accepted count at 0, so it
                        // becomes 1 after this scan.
                        if (requestItem.getSerials().size() == 0) {
                                requestItem.setAcceptedQty(0);
                        }
                        requestItem.setAcceptedQty(requestItem.getAcceptedQty() + 1);
                        
                        RequestitemSerial serial;
                        if (orElse == null) {
                           
                            serial = new RequestitemSerial(da);
                            serial.setItemCode(requestItem.getItemCode());
                            serial.setRequestItemCode(requestItem.getCode());
                            serial.setRequestCode(request.getCode());
                            serial.setSerial(TFscan.getText().trim());
                            requestItem.getSerials().add(serial);
                            serial.setIsAccepted(Boolean.TRUE);
                        } else {
                            orElse.setIsAccepted(Boolean.TRUE);
                        }
                    }
                    TFscan.clear();
                    TFscan.requestFocus();
                }

            }
        });

        // The add button only becomes visible through showNotif with the warning flag. It adds the
        // field's text as a serial to the selected item, using the same duplicate check as the
        // scan path.
        btnAdd.setOnAction((t) -> {
            if (!TFscan.getText().isEmpty() && table.getSelectionModel().getSelectedItem() != null) {
                RequestItem requestItem = table.getSelectionModel().getSelectedItem();

                List<RequestitemSerial> collect = requestItem.getSerials().stream().filter(p -> p.getSerial().equals(TFscan.getText().trim())).collect(Collectors.toList());
                if (collect.size() == 0) {
                    RequestitemSerial serial = new RequestitemSerial(da);
                    serial.setItemCode(requestItem.getItemCode());
                    serial.setRequestItemCode(requestItem.getCode());
                    // Unlike the scan path, this serial gets no request code and its accepted flag
                    // is left untouched.
                    serial.setSerial(TFscan.getText().trim());

                    requestItem.getSerials().add(serial);
                    // Released quantity grows only when the serial count passes it, so with
                    // released 3 and 2 serials, adding one leaves it at 3.
                    if (requestItem.getReleasedQuantity() < requestItem.getSerials().size()) {
                        requestItem.setReleasedQuantity(requestItem.getReleasedQuantity() + 1);
                    }
                } else {
                    showNotif(false, "Item with the same serial " + TFscan.getText() + " already exist");
                    List<RequestitemSerial> CollectedSerial = requestItem.getSerials().stream().filter(p -> p.getSerial().equals(TFscan.getText().trim()))
                            .collect(Collectors.toList());
                    listview.getSelectionModel().select(CollectedSerial.get(0));
                }

            } else {
                // Reached when the field is empty or no item is selected. The emptiness test here
                // is on the untrimmed text, so a field of only spaces passes it.
                showNotif(false, "Please select item and  supply serial in the search box then try again ");

            }
            // Whatever the outcome, the field resets and the button and error label hide, ending
            // any add prompt.
            TFscan.clear();
            TFscan.requestFocus();
            btnAdd.setVisible(false);
            errorLbl.setVisible(false);
        });

        listview.setCellFactory(new Callback<ListView<RequestitemSerial>, ListCell<RequestitemSerial>>() {
            @Override
            public ListCell<RequestitemSerial> call(ListView<RequestitemSerial> param) {
                final Tooltip tooltip = new Tooltip();
                ListCell<RequestitemSerial> cell = new ListCell<RequestitemSerial>() {
                    @Override
                    public void updateItem(RequestitemSerial requstSerial, boolean empty) {
                        super.updateItem(requstSerial, empty);

                        // Cells are reused as the list scrolls, so an empty cell must clear both
                        // text and graphic or it would keep showing an old serial.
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

                            ImageView btnRemove = new ImageView();
                            btnRemove.setFitHeight(20);
                            btnRemove.setFitWidth(20);

                            // The remove icon is loaded from the classpath again each time a cell
                            // is updated.
                            btnRemove.setImage(new Image("/com/sylator/santa/ui/Images/decline.png"));

                            grid.add(btnRemove, 1, 0);
                            btnRemove.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                                @Override
                                public void handle(MouseEvent t) {

                                    // Consuming the click keeps it from also acting as a list
                                    // selection.
                                    t.consume();
                                    // The selected table row owns the serials on show, since the
                                    // selection listener puts that row's serial list in this view;
                                    // with no selection the click does nothing.
                                    RequestItem requestItem = table.getSelectionModel().getSelectedItem();
                                    if (requestItem == null) {
                                        return;
                                    }
                                    // Removing a serial while APPROVED lowers the released count.
                                    // In any later status only an accepted serial can be removed,
                                    // which un-flags it and lowers the accepted count.
                                    if (request.getStatus().equals(RequestStatus.APPROVED.name())) {
                                        requestItem.getSerials().remove(requstSerial);
                                        int releasedQuantity = requestItem.getReleasedQuantity() - 1;
                                        requestItem.setReleasedQuantity(releasedQuantity);
                                        requestItem.setTempQty(releasedQuantity);
                                    }else if (requstSerial.getIsAccepted()){
                                        requestItem.getSerials().remove(requstSerial);
                                        requestItem.setAcceptedQty(requestItem.getAcceptedQty() - 1);
                                        requstSerial.setIsAccepted(false);
                                    }
                                    // Refresh redraws the quantity cells, which were changed
                                    // through the item rather than through an edit in the table.
                                    table.refresh();
                                }
                            });

                            // The tooltip is created per cell but given no text here.
                            setTooltip(tooltip);
                            setGraphic(grid);
                        }
                    }
                };

                return cell;
            }
        });

        // Each new table selection swaps the serial list to that item's own serial list. Clearing
        // the selection leaves the previous list on screen.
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
     * Casts the changed entity to RequestItem and does nothing more; an entity of any other type
     * would throw ClassCastException.
     */
    @Override
    public void propertyChange(DbEntity data) {
        RequestItem req = (RequestItem) data;

    }

    /**
     * Shows msg in the error label for ten seconds; a true warning flag also shows the add button,
     * which the timer hides again.
     */
    void showNotif(boolean iswarning, String msg) {
        int notificationTimeInSecond = 10;
        if (iswarning) {
            btnAdd.setVisible(true);
        }
        errorLbl.setText(msg);
        errorLbl.setVisible(true);
        // Stopping the previous timer keeps an older message from hiding this new one before its
        // ten seconds run out.
        if (timeline != null) {
            timeline.stop();
        }
        // One key frame at ten seconds hides the label and button; it changes no property values,
        // hence the empty KeyValue array.
        timeline = new Timeline(
                new KeyFrame(Duration.seconds(notificationTimeInSecond),
                        event -> {
                            btnAdd.setVisible(false);

                            errorLbl.setVisible(false);

                        }, new KeyValue[0])
        );
        timeline.play();
    }
}
