/*
 * Shows the serial numbers attached to one sale item in a table and lets them be edited. Each row
 * has a running number, three tick-box status columns and a remove button. The table is backed
 * directly by the sale item's serial list, so the handlers add and remove serials in place and
 * raise or lower the item's quantity when the serial count crosses getTotalQty. Serials come in
 * through the search box, which looks them up in stock, or through the Add button, which registers
 * the typed text and is revealed only by the warning from a failed search on a manual item. Every
 * add or remove ends in resetSerial, and all messages share one timeline that hides them again.
 */
package com.sylator.santa.ui;

import com.sylator.santa.SaleItem;
import com.sylator.santa.SaleItemSerial;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.StoreDataList;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.paint.Color;
import javafx.util.Callback;
import javafx.util.Duration;

import org.controlsfx.glyphfont.FontAwesome;

public class SerialTablePane extends UIParent {
    @FXML
    private Label lblName;
    @FXML
    private Button btnAdd;
    @FXML
    private TextField search;
    @FXML
    private TableView<SaleItemSerial> table;
    @FXML
    private TableColumn<SaleItemSerial, Integer> colSn;
    @FXML
    private TableColumn<SaleItemSerial, String> colSerial;
    @FXML
    private TableColumn colAct;
    @FXML
    private TableColumn colCns;
    @FXML
    private TableColumn colDsp;
    @FXML
    private TableColumn colDel;
    StoreDataList storeDataList;
    /**
     * Row counter kept as a field because the numbering lambdas in the constructor and in
     * resetSerial increment it, and a lambda cannot modify a local variable.
     */
    int sn = 0;
    @FXML
    Label lblError;
    /**
     * The notification timer currently running, kept so that a newer message can stop it before it
     * hides that message early.
     */
    Timeline timeline;

    /**
     * When isreadOnly is true, the tick boxes and remove buttons are disabled and both the search
     * and Add handlers return at once, so nothing in the list can change.
     */
    public SerialTablePane(Santa santa, boolean isreadOnly, SaleItem saleItem) {
        super("SerialTablePane.fxml", santa);
        this.santa = santa;

        // Loads every row of the store table into storeDataList when the pane is built.
        storeDataList = new StoreDataList(da);
        storeDataList.selectAll("Select *from store", da.getEmptyParameterValues());

        // The table shares the sale item's own list instance, so adding to or removing from that
        // list shows up in the table without any refresh call.
        table.setItems(saleItem.getSerials().getOriginalList());

        lblName.setText(saleItem.getItemName());

        // Numbers the existing serials in list order before display; for example, three serials
        // get 1, 2 and 3. resetSerial repeats this after each change.
        saleItem.getSerials().getOriginalList().forEach((SaleItemSerial val) -> {
            sn++;
            val.setSn(sn);
        });

        // The message label and Add button start hidden; only showNotif makes them visible.
        lblError.setVisible(false);
        btnAdd.setVisible(false);
        search.requestFocus();

        colSn.setCellValueFactory(new PropertyValueFactory<>("sn"));
        colSerial.setCellValueFactory(new PropertyValueFactory<>("serial"));

        // Each cell reuses one CheckBox as the table recycles it across rows. The box's user data
        // records which serial it is bound to, so that binding is removed before the new row is
        // bound. Without the unbind, ticking a box would also change a serial the cell showed
        // earlier.
        Callback<TableColumn<SaleItemSerial, String>, TableCell<SaleItemSerial, String>> cellFactoryViewAct
                = (final TableColumn<SaleItemSerial, String> param) -> {
                    final TableCell<SaleItemSerial, String> cell = new TableCell<SaleItemSerial, String>() {
                        final CheckBox chk = new CheckBox();

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty) {
                                setGraphic(null);
                                setText(null);
                            } else {
                                if (isreadOnly) {
                                    chk.setDisable(true);
                                }
                                // These columns have no cell value factory, so item is always null
                                // here, and the row's serial is read from the table's list by
                                // index instead.
                                SaleItemSerial serial = getTableView().getItems().get(getIndex());
                                if (chk.getUserData() != null) {
                                    chk.selectedProperty().unbindBidirectional(((SaleItemSerial) chk.getUserData()).actProperty());
                                }
                                chk.selectedProperty().bindBidirectional(serial.actProperty());
                                chk.setUserData(serial);
                                setGraphic(chk);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            }
                        }
                    };
                    return cell;
                };
        colAct.setCellFactory(cellFactoryViewAct);

        // Same recycling pattern as the act column, bound to each serial's dsp property.
        Callback<TableColumn<SaleItemSerial, String>, TableCell<SaleItemSerial, String>> cellFactoryViewDsp
                = (final TableColumn<SaleItemSerial, String> param) -> {
                    final TableCell<SaleItemSerial, String> cell = new TableCell<SaleItemSerial, String>() {
                        final CheckBox chk = new CheckBox();

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty) {
                                setGraphic(null);
                                setText(null);
                            } else {
                                if (isreadOnly) {
                                    chk.setDisable(true);
                                }
                                SaleItemSerial serial = getTableView().getItems().get(getIndex());
                                if (chk.getUserData() != null) {
                                    chk.selectedProperty().unbindBidirectional(((SaleItemSerial) chk.getUserData()).dspProperty());
                                }
                                chk.selectedProperty().bindBidirectional(serial.dspProperty());
                                chk.setUserData(serial);
                                setGraphic(chk);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            }
                        }
                    };
                    return cell;
                };
        colDsp.setCellFactory(cellFactoryViewDsp);

        // Same recycling pattern again, bound to each serial's cns property.
        Callback<TableColumn<SaleItemSerial, String>, TableCell<SaleItemSerial, String>> cellFactoryViewCns
                = (final TableColumn<SaleItemSerial, String> param) -> {
                    final TableCell<SaleItemSerial, String> cell = new TableCell<SaleItemSerial, String>() {
                        final CheckBox chk = new CheckBox();

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty) {
                                setGraphic(null);
                                setText(null);
                            } else {
                                if (isreadOnly) {
                                    chk.setDisable(true);
                                }
                                SaleItemSerial serial = getTableView().getItems().get(getIndex());
                                if (chk.getUserData() != null) {
                                    chk.selectedProperty().unbindBidirectional(((SaleItemSerial) chk.getUserData()).cnsProperty());
                                }
                                chk.selectedProperty().bindBidirectional(serial.cnsProperty());
                                chk.setUserData(serial);
                                setGraphic(chk);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            }
                        }
                    };
                    return cell;
                };
        colCns.setCellFactory(cellFactoryViewCns);

        // Each row's button removes that serial, lowers the sale item's quantity by one when the
        // serial count was above getTotalQty, and renumbers the remaining rows.
        Callback<TableColumn<SaleItemSerial, String>, TableCell<SaleItemSerial, String>> cellFactoryViewDel
                = (final TableColumn<SaleItemSerial, String> param) -> {
                    final TableCell<SaleItemSerial, String> cell = new TableCell<SaleItemSerial, String>() {
                        final Button btn = new Button();

                        @Override
                        public void updateItem(String item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty) {
                                setGraphic(null);
                                setText(null);
                            } else {
                                if (isreadOnly) {
                                    btn.setDisable(true);
                                }
                                SaleItemSerial serial = getTableView().getItems().get(getIndex());
                                btn.setPrefWidth(25);
                                btn.setPrefHeight(25);
                                btn.setGraphic(fontAwesome.create(FontAwesome.Glyph.MINUS_CIRCLE).color(Color.RED).size(15.0));
                                // The handler is replaced on every updateItem, so a recycled
                                // button always removes the serial of the row it currently shows.
                                btn.setOnAction(event -> {
                                    saleItem.getSerials().getOriginalList().remove(serial);

                                    // The check runs after the removal. For example, with
                                    // getTotalQty 3 and four serials, removing one leaves 3, 3 <=
                                    // 3 holds and the quantity drops by one. With getTotalQty 3
                                    // and three serials, 2 remains and the quantity is unchanged.
                                    if (saleItem.getTotalQty() <= saleItem.getSerials().getOriginalList().size()) {
                                        saleItem.setQuantity(saleItem.getQuantity() - 1);
                                    }
                                    resetSerial();
                                });
                                setGraphic(btn);
                                setAlignment(Pos.CENTER);
                                setText(null);
                            }
                        }
                    };
                    return cell;
                };
        colDel.setCellFactory(cellFactoryViewDel);

        search.setOnAction((event) -> {
            if (isreadOnly) {
                return;
            }
            currentUser.getParentCompany().getSalesMode();

            StockItemList stockItemList = new StockItemList(da);
            // Looks the typed text up in stock. When several rows match, only the first is used
            // for the duplicate check and for the new serial's fields.
            stockItemList.selectWithSerial(search.getText());

            if (stockItemList.getOriginalList().size() > 0) {

                // Duplicates are detected by comparing against the serial returned from stock, not
                // against the raw search text.
                if (saleItem.getSerials().getOriginalList().stream().filter((SaleItemSerial p)
                        -> p.getSerial().equals(stockItemList.getOriginalList().get(0).serial)
                ).findAny().orElse(null) == null) {

                    SaleItemSerial serial = new SaleItemSerial(da);
                    serial.setItemCode(saleItem.getItemCode());
                    serial.setQuantity(1);
                    serial.setSaleItemCode(saleItem.getCode());
                    serial.setStatus(stockItemList.getOriginalList().get(0).status);
                    serial.setSysSerial(stockItemList.getOriginalList().get(0).sysSerial);
                    serial.setWhscode(stockItemList.getOriginalList().get(0).whsCode);
                    serial.setSerial(stockItemList.getOriginalList().get(0).serial);
                    saleItem.getSerials().getOriginalList().add(serial);

                    // Mirrors the remove rule. For example, with getTotalQty 2, a third serial
                    // makes 2 < 3 true and the quantity rises by one; while the count stays within
                    // getTotalQty, the quantity is unchanged.
                    if (saleItem.getTotalQty() < saleItem.getSerials().getOriginalList().size()) {
                        saleItem.setQuantity(saleItem.getQuantity() + 1);
                    }
                    // the warehouse code decides which status column is ticked
                    if (serial.getWhscode().equals("02")) {
                        serial.cnsProperty().set(true);
                    } else if (serial.getWhscode().equals("07")) {
                        serial.dspProperty().set(true);
                    } else {
                        // Any warehouse code other than the two checked above marks the serial as
                        // act.
                        serial.actProperty().set(true);
                    }
                    resetSerial();
                } else {
                    showNotif(false, "Item with the same serial " + search.getText() + " already exist");
                    // get() cannot fail here, because this branch is reached only after the same
                    // filter found a match.
                    table.getSelectionModel().select(saleItem.getSerials().getOriginalList().stream().filter((SaleItemSerial p)
                            -> p.getSerial().equals(stockItemList.getOriginalList().get(0).serial)
                    ).findAny().get());
                }

                search.clear();
                search.requestFocus();

            } else {
                // For manual items the text is kept and the warning reveals Add, so the unknown
                // serial can be registered as typed. Otherwise the box is cleared for the next
                // scan.
                if (saleItem.getIsManual()) {
                    showNotif(true, "No item found for " + search.getText() + " click Add to register the serial");
                } else {
                    showNotif(false, "No item found for " + search.getText());
                    search.clear();
                    search.requestFocus();
                }
            }
        });

        // Registers the typed text as a serial without any stock lookup. The warehouse is set to
        // the current user's company store code, act is ticked, and the same duplicate and
        // quantity rules as the search path apply.
        btnAdd.setOnAction((event) -> {
            if (isreadOnly) {
                return;
            }
            // An empty box is rejected with a message instead of creating a serial with an empty
            // number.
            if (!search.getText().isEmpty()) {
                if (saleItem.getSerials().getOriginalList().stream().filter((SaleItemSerial p)
                        -> p.getSerial().equals(search.getText())
                ).findAny().orElse(null) == null) {

                    SaleItemSerial serial = new SaleItemSerial(da);
                    serial.setItemCode(saleItem.getItemCode());
                    serial.setQuantity(1);
                    serial.setSaleItemCode(saleItem.getCode());
                    serial.setWhscode(santa.currentUser.getParentCompany().getStoreCode());
                    serial.actProperty().set(true);
                    serial.setSerial(search.getText());
                    saleItem.getSerials().getOriginalList().add(serial);

                    if (saleItem.getTotalQty() < saleItem.getSerials().getOriginalList().size()) {
                        saleItem.setQuantity(saleItem.getQuantity() + 1);
                    }
                    resetSerial();
                    lblError.setVisible(false);
                } else {
                    showNotif(false, "Item with the same serial " + search.getText() + " already exist");
                    table.getSelectionModel().select(saleItem.getSerials().getOriginalList().stream().filter((SaleItemSerial p)
                            -> p.getSerial().equals(search.getText())
                    ).findAny().get());
                }
            } else {
                showNotif(false, "Please supply serial in the search box and try again ");
            }

            // Whatever the outcome, the box is cleared and the Add button is hidden, so Add has to
            // be revealed again by another failed search; a message stays until its timeline ends.
            search.clear();
            search.requestFocus();
            btnAdd.setVisible(false);
        });

    }

    @Override
    public void yes() {
    }

    void showNotif(boolean iswarning, String msg) {
        int notificationTimeInSecond = 10;
        // Only warnings reveal Add; plain errors show the message alone.
        if (iswarning) {
            btnAdd.setVisible(true);
        }
        lblError.setText(msg);
        lblError.setVisible(true);
        // Stopping the previous timer matters: if one message appears at 0 s and another at 6 s,
        // the old timer would otherwise fire at 10 s and hide the new message after only 4 s.
        if (timeline != null) {
            timeline.stop();
        }
        // After ten seconds both the message and the Add button are hidden, whichever made them
        // visible.
        timeline = new Timeline(new KeyFrame(Duration.seconds(notificationTimeInSecond), (ActionEvent event) -> {
            btnAdd.setVisible(false);
            lblError.setVisible(false);
        }));
        timeline.play();
    }

    /**
     * Renumbers from 1 in table order. Because the table shares the serial list, this keeps the
     * numbers contiguous after any add or remove.
     */
    void resetSerial() {
        sn = 0;
        table.getItems().forEach((SaleItemSerial val) -> {
            sn++;
            val.setSn(sn);
        });
    }

}
