/*
 * Lists the delivery notes of the parent pane's purchase order and, for the selected note, shows
 * its line items in a table along with its creator and its money-formatted total. Each list row
 * carries the note's SAP code and a print button that opens a report dialog inside the calling
 * pane's stack pane. The layout comes from PDNViewDialog.fxml, loaded by the superclass
 * constructor before the constructor body uses the annotated fields. The parent pane supplies the
 * app instance, the order, the dialog that Cancel closes and the host for the report dialog.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXDialog;
import com.jfoenix.controls.JFXListView;
import com.sylator.santa.PurchaseDeliveryNote;
import com.sylator.santa.PurchaseLineItem;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import net.sf.jasperreports.engine.JRException;

import org.controlsfx.glyphfont.FontAwesome;

public class PDNViewDialog extends UIParent {

    @FXML private Label lblUser;
    @FXML private Label lblTotal;
    @FXML private JFXButton btnCancel;
    @FXML private TableView<PurchaseLineItem> table;
    @FXML JFXListView<PurchaseDeliveryNote> list;
    @FXML private TableColumn colDescription;
    @FXML private TableColumn colItemCode;
    @FXML private TableColumn colPrice;
    @FXML private TableColumn colSn;
    @FXML private TableColumn colQty;
    @FXML private TableColumn colOpenQty;
    @FXML private TableColumn colTax;
    @FXML private TableColumn colTotal;
    /**
     * The pane that opened this view; it is read again later, when Print and Cancel run, not only
     * during construction.
     */
    IPurchasePane parent;

    public PDNViewDialog(IPurchasePane parent) {
        super("PDNViewDialog.fxml", parent.santa);
        santa = parent.santa;
        title = "Product";
        this.parent = parent;
        // Each factory looks up a PurchaseLineItem property by this exact name, so a name with no
        // matching property leaves that column blank rather than failing.
        colSn.setCellValueFactory(new PropertyValueFactory("sn"));
        colDescription.setCellValueFactory(new PropertyValueFactory("itemName"));
        colItemCode.setCellValueFactory(new PropertyValueFactory("itemCode"));
        colQty.setCellValueFactory(new PropertyValueFactory("quantity"));
        colPrice.setCellValueFactory(new PropertyValueFactory("price"));
        colOpenQty.setCellValueFactory(new PropertyValueFactory("openQty"));
        colTax.setCellValueFactory(new PropertyValueFactory("tax"));
        colTotal.setCellValueFactory(new PropertyValueFactory("lineTotalWithTax"));
        list.setItems(parent.purchaseOrder.getDeleveryNotes());
        list.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                // The note's resetNumbering runs before its items are bound to the table; a null
                // selection, as when the list is cleared, leaves the table and both labels showing
                // the previous note.
                newValue.resetNumbering();
                table.setItems(newValue.getItems());
                lblUser.setText(newValue.createdByProperty().get());
                lblTotal.setText(General.formatDecimalToMoneyString(newValue.getTotal()));
            }
        });
        // Cells are reused while the list scrolls, so updateItem builds a new row graphic on every
        // non-empty update and clears text and graphic for empty cells, which drops the previous
        // note's content.
        list.setCellFactory(new Callback<ListView<PurchaseDeliveryNote>, ListCell<PurchaseDeliveryNote>>() {
            @Override
            public ListCell<PurchaseDeliveryNote> call(ListView p) {

                final Tooltip tooltip = new Tooltip();
                ListCell<PurchaseDeliveryNote> cell = new ListCell<PurchaseDeliveryNote>() {
                    @Override
                    public void updateItem(PurchaseDeliveryNote po, boolean empty) {
                        super.updateItem(po, empty);
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            setText(null);
                            Label code = new Label();
                            code.setText(po.getSapCode());
                            HBox hBoxRight = new HBox(10);
                            // -1 is Region.USE_COMPUTED_SIZE, so the box takes its minimum size
                            // from the button inside it.
                            hBoxRight.setMinSize(-1, -1);
                            hBoxRight.setAlignment(Pos.CENTER);
                            JFXButton print = new JFXButton();
                            print.setButtonType(JFXButton.ButtonType.RAISED);
                            print.setStyle("-fx-background-color: #4FC4F6;");
                            print.setGraphic(fontAwesome.create(FontAwesome.Glyph.PRINT).color(Color.WHITE)
                                    .size(15));
                            IPurchasePane pane = parent;
                            // The handler captures this cell's note, so Print uses the note shown
                            // in that row, not whichever note is selected in the list.
                            print.setOnAction((ActionEvent event) -> {
                                try {
                                    JFXDialog dialog = new JFXDialog();
                                    // The else branch casts any pane that is not a
                                    // PurchaseDeliveryNotePane to PurchaseOrderPaneViewerPane to
                                    // reach its stack pane.
                                    if (pane instanceof PurchaseDeliveryNotePane) {
                                        dialog.setDialogContainer(((PurchaseDeliveryNotePane) pane).stackPane);
                                    } else {
                                        dialog.setDialogContainer(((PurchaseOrderPaneViewerPane) pane).stackPane);
                                    }

                                    // The note is linked to its purchase order, both by code and
                                    // by reference, before ReportPane receives it.
                                    po.setParentCode(pane.purchaseOrder.getCode());
                                    po.parentPO = pane.purchaseOrder;
                                    dialog.setContent(new ReportPane(santa, dialog, po));
                                    dialog.setTransitionType(JFXDialog.DialogTransition.CENTER);
                                    dialog.setOverlayClose(false);
                                    dialog.show();
                                } catch (JRException ex) {
                                    Logger.getLogger(PDNViewDialog.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (IOException ex) {
                                    Logger.getLogger(PDNViewDialog.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            });

                            Pane spacer = new Pane();
                            spacer.setMinSize(10, 1);

                            HBox root = new HBox();
                            root.setPadding(new Insets(5, 5, 5, 5));

                            // NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the code label keeps
                            // its full width while the spacer set to grow takes the remaining
                            // space and pushes the print button to the right edge.
                            code.setMinSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
                            HBox.setHgrow(spacer, Priority.ALWAYS);

                            hBoxRight.getChildren().addAll(print);
                            root.getChildren().addAll(code, spacer, hBoxRight);
                            setTooltip(tooltip);
                            setGraphic(root);
                        }

                    }

                };
                return cell;
            }
        });

        // Cancel closes the dialog held by the parent pane, not a window owned by this view.
        btnCancel.setOnAction((ActionEvent e) -> {
            parent.dialog.close();
        });

    }

}
