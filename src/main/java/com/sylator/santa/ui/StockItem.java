/*
 * The form that edits a single stock item. The constructor loads the FXML layout with this object
 * as both root and controller. It then binds each text field two ways to a property of the item,
 * fills the unit box from the Unit table, wires the three buttons, and puts itself in the main
 * page's centre. Adding (addNewItem, or DoneItem through completeControl) puts the item into the
 * pane's list and rows, and cancel goes back to mainParent. Both adding paths are gated by the
 * same field checks and fall back to validateControl for the error text.
 */
package com.sylator.santa.ui;

import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.list.UnitDataList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;

import javax.imageio.ImageIO;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.IDataSet;

/**
 * Each instance is tied to the StockItemContainer that opened it and to one item object, and that
 * item object can be swapped by cancel.
 */
public class StockItem extends UIParent {

    private static Connection con;

    private static DatabaseConnection dc;

    private static IDataSet dataSet;

    /**
     * The item the fields are bound to. cancel replaces it with a fresh copy, and the fields only
     * follow the new object after reBind.
     */
    com.sylator.santa.StockItem stockItemSanta;

    StockItemPane s;

    public AnchorPane anchorPane;

    @FXML
    private VBox stockInput;

    @FXML
    public Button Cancelbttn;

    @FXML
    public DecimalNumberTextBox sellingPriceFld;

    @FXML
    public DecimalNumberTextBox costPriceFld;

    @FXML
    private Button btnAddnew;

    @FXML
    public ComboBox<com.sylator.santa.Unit> stockUnitFld;

    @FXML
    public TextField typeFld;

    @FXML
    public TextField sizeFld;

    @FXML
    public TextField nameFld;

    @FXML
    public TextField barCodeFld;

    @FXML
    public TextField makerFld;

    @FXML
    public TextField displayQtyFld;

    @FXML
    public Label DisplayQtyLabel;

    @FXML
    public Label QtyLabel;

    private static DataAccess da;

    Santa ui = new Santa();

    /**
     * The last display quantity worked out by the unit listener: the item's quantity times the
     * chosen unit's quantity.
     */
    double display = 0.0;

    @FXML
    private ImageView logpfield;

    @FXML
    private Button btnBrws;

    /**
     * The picture currently shown. The image listener encodes this field rather than its newValue
     * argument, so it must be set before logpfield.setImage is called.
     */
    Image image = null;

    StringConverter<? extends Number> fconverter = new FloatStringConverter();

    /**
     * A raw-typed text-to-Double converter, used for both price fields in the constructor and
     * again in reBind.
     */
    StringConverter dconverter = new DoubleStringConverter();

    private UnitDataList unitList = null;

    MainPage mainPage;

    /**
     * The list row that opened this form. addNewItem points it at the item and adds it to the
     * pane.
     */
    StockItemContainer stockItem = null;

    /**
     * The item cancel has just replaced. It is set only in cancel, just before reBind unbinds the
     * fields from it.
     */
    private com.sylator.santa.StockItem previousSanta = null;

    public StockItem(StockItemContainer stockItem, com.sylator.santa.StockItem stockItemSanta) throws Exception {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("StockItem.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            // The @FXML fields are injected during load, so every use of them below depends on
            // this call succeeding.
            fxmlLoader.load();
            santa = stockItem.mainPage.santa;
            mainPage = stockItem.mainPage;
            this.stockItem = stockItem;
            da = mainPage.santa.da;
            mainParent = stockItem.stockItemPane;
            hasParent = true;
            this.stockItemSanta = stockItemSanta;
        } catch (IOException exception) {
            // A layout that fails to load is rethrown unchecked, so no half-built form ever
            // reaches the page.
            throw new RuntimeException(exception);
        }
        // The item's stored bytes are decoded here. ImageIO.read returns null for data it cannot
        // decode, and in that case the view stays empty.
        if (stockItemSanta.getImage() != null) {
            try {
                BufferedImage successfulImage = ImageIO.read(new ByteArrayInputStream(stockItemSanta.getImage()));
                if (successfulImage != null) {
                    image = SwingFXUtils.toFXImage(successfulImage, null);
                    logpfield.setImage(image);
                }
            } catch (IOException ex) {
                Logger.getLogger(CompanyPane.class.getName()).log(Level.SEVERE, null, ex);

            }
        }

        this.nameFld.textProperty().bindBidirectional(this.stockItemSanta.nameProperty());
        this.makerFld.textProperty().bindBidirectional(this.stockItemSanta.makerProperty());
        this.sizeFld.textProperty().bindBidirectional(this.stockItemSanta.sizeProperty());
        this.typeFld.textProperty().bindBidirectional(this.stockItemSanta.typeProperty());
        this.sellingPriceFld.textProperty().bindBidirectional(this.stockItemSanta.sellingPriceProperty(), dconverter);
        this.costPriceFld.textProperty().bindBidirectional(this.stockItemSanta.costPriceProperty(), dconverter);
        this.displayQtyFld.textProperty().bindBidirectional(this.stockItemSanta.displayQuantityProperty());
        this.barCodeFld.textProperty().bindBidirectional(this.stockItemSanta.itemCodeProperty());

        // Every Unit row is loaded, and its list backs the combo box, so the box's indexes match
        // the list's order.
        this.unitList = new UnitDataList(da);
        this.unitList.selectAll("Select * from Unit", da.getEmptyParameterValues());
        this.stockUnitFld.setItems(unitList.getOriginalList());

        // With no units the box stays empty and the item's parent unit is left as it was.
        if (unitList.getOriginalList().size() > 0) {
            // An item with no stock unit defaults to the entry at Unit.getPiecesIndex, and it also
            // takes that entry as its parent unit. Otherwise the box shows the item's current
            // parent unit.
            if (this.stockItemSanta.getStockUnit() == null) {
                this.stockUnitFld.setValue(this.stockUnitFld.getItems().get(com.sylator.santa.Unit.getPiecesIndex(unitList)));
                stockItemSanta.setParentUnit(this.stockUnitFld.getItems().get(com.sylator.santa.Unit.getPiecesIndex(unitList)));
            } else {
                this.stockUnitFld.setValue(this.stockItemSanta.getParentUnit());
            }
        }
        // The listener is added after the value above is set, so that initial choice does not fire
        // it. Later changes recompute the display quantity: quantity 3 with a unit quantity of 12
        // gives 36.0, shown as "36.0".
        this.stockUnitFld.valueProperty().addListener(new ChangeListener<com.sylator.santa.Unit>() {
            @Override
            public void changed(ObservableValue<? extends com.sylator.santa.Unit> observable, com.sylator.santa.Unit oldValue, com.sylator.santa.Unit newValue) {
                stockItemSanta.setParentUnit(newValue);
                double quantity = stockItemSanta.getQuantity();
                display = quantity * stockItemSanta.getParentUnit().getQuantity();
                displayQtyFld.setText(display + "");
            }
        });

        // Store the shown image on the item as PNG bytes
        this.logpfield.imageProperty().addListener(new ChangeListener<Image>() {
            @Override
            public void changed(ObservableValue<? extends Image> observable, Image oldValue, Image newValue) {
                // The picture decoded in the constructor is set before this listener exists, so it
                // is not re-encoded. Only pictures set later, through loadImage, reach this code.
                // If encoding fails, the error is logged and the item still receives the empty
                // byte array.
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                try {
                    ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", s);
                } catch (IOException ex) {
                    Logger.getLogger(CompanyPane.class.getName()).log(Level.SEVERE, null, ex);
                }
                stockItemSanta.setImage(s.toByteArray());
            }
        });

        // Each button handler calls its action and logs any exception, so a failure never leaves
        // the event thread.
        btnBrws.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    loadImage();
                } catch (Exception ex) {
                    Logger.getLogger(StockItemPane.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        btnAddnew.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    addNewItem();
                } catch (Exception ex) {
                    Logger.getLogger(User.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        this.Cancelbttn.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                try {
                    cancel();
                } catch (Exception ex) {
                    Logger.getLogger(StockItem.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        General.selectAll(sellingPriceFld);
        General.selectAll(costPriceFld);
        // The form takes over the main page's centre here and the bottom bar is shown. Building a
        // StockItem is therefore enough to display it.
        mainPage.hbCenter.setContent(this);
        mainPage.hbBottom.setVisible(true);
    }

    /**
     * The gate needs a non-null name and item code, a cost price other than 0.0, and an item not
     * yet marked isEdit. Setting isEdit first means a second press cannot add the same item twice.
     * When the gate fails, validateControl decides whether to show errors, so an item that is
     * already added and has valid fields gives no message.
     */
    private void addNewItem() {
        if (this.stockItemSanta.nameProperty().get() != null && this.stockItemSanta.itemCodeProperty().get() != null
                && this.stockItemSanta.costPriceProperty().get() != 0.0 && !stockItemSanta.isEdit) {
            this.stockItemSanta.isEdit = true;
            stockItemSanta.setParentCompany(mainPage.currentUser.getParentCompany());
            stockItem.stockItemPane.stockItemList.getOriginalList().add(this.stockItemSanta);
            stockItem.s = this.stockItemSanta;
            stockItem.stockItemPane.vbRepeatingCntrl.getChildren().add(stockItem);
            try {
                stockItem.stockItemPane.NewItem();
            } catch (Exception ex) {
                Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
            }

        } else if (!validateControl()) {
            stockItem.stockItemPane.mainPage.showNotification(NotificationType.Error, errorMessage, this);
        }
    }

    /**
     * Offers JPEG, JPG and PNG filters. The dialog has no owner window, and closing it returns
     * null, which leaves the picture unchanged. A file ImageIO cannot decode raises a notification
     * and the current image is kept.
     */
    private void loadImage() {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter extFilterJPG = new FileChooser.ExtensionFilter("JPG files (*.jpg)", "*.jpg", "*.JPG");
        FileChooser.ExtensionFilter extFilterJPEG = new FileChooser.ExtensionFilter("JPEG files (*.jpeg)", "*.jpeg", "*.JPEG");
        FileChooser.ExtensionFilter extFilterPNG = new FileChooser.ExtensionFilter("PNG files (*.png)", "*.png", "*.PNG");

        fileChooser.getExtensionFilters().addAll(extFilterJPEG, extFilterJPG, extFilterPNG);

        File file = fileChooser.showOpenDialog(null);

        if (file != null) {
            try {
                BufferedImage successfullmage = ImageIO.read(file);
                if (successfullmage == null) {
                    stockItem.stockItemPane.mainPage.showNotification(NotificationType.Error, "The selected file is not a readable image\n", this);
                    return;
                }
                image = SwingFXUtils.toFXImage(successfullmage, null);
                logpfield.setImage(image);
            } catch (IOException ex) {
                Logger.getLogger(CompanyPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Needs previousSanta to be non-null, which cancel ensures before it calls this. Each field is
     * unbound from the old item before it is bound to the new one. Without the unbind, typing
     * would still write into the old object.
     */
    private void reBind() {
        this.nameFld.textProperty().unbindBidirectional(previousSanta.nameProperty());
        this.nameFld.textProperty().bindBidirectional(stockItemSanta.nameProperty());
        this.makerFld.textProperty().unbindBidirectional(previousSanta.makerProperty());
        this.makerFld.textProperty().bindBidirectional(stockItemSanta.makerProperty());
        this.sizeFld.textProperty().unbindBidirectional(previousSanta.sizeProperty());
        this.sizeFld.textProperty().bindBidirectional(stockItemSanta.sizeProperty());
        this.typeFld.textProperty().unbindBidirectional(previousSanta.typeProperty());
        this.typeFld.textProperty().bindBidirectional(stockItemSanta.typeProperty());
        this.sellingPriceFld.textProperty().unbindBidirectional(previousSanta.sellingPriceProperty());
        this.sellingPriceFld.textProperty().bindBidirectional(stockItemSanta.sellingPriceProperty(), dconverter);
        this.costPriceFld.textProperty().unbindBidirectional(previousSanta.costPriceProperty());
        this.costPriceFld.textProperty().bindBidirectional(stockItemSanta.costPriceProperty(), dconverter);
        this.displayQtyFld.textProperty().unbindBidirectional(previousSanta.displayQuantityProperty());
        this.displayQtyFld.textProperty().bindBidirectional(stockItemSanta.displayQuantityProperty());
        this.barCodeFld.textProperty().unbindBidirectional(previousSanta.itemCodeProperty());
        this.barCodeFld.textProperty().bindBidirectional(stockItemSanta.itemCodeProperty());
    }

    /**
     * If the item has a vclone, the item is replaced by a clone of it. That copy gets its own
     * vclone so a later cancel can restore again, and it is reset to the user's company and the
     * Unchanged state. The view then goes back to mainParent whether or not a vclone existed.
     */
    private void cancel() {
        if (stockItemSanta.vclone != null) {
            previousSanta = stockItemSanta;
            stockItemSanta = (stockItemSanta.vclone).clone();
            stockItemSanta.vclone = stockItemSanta.clone();
            stockItemSanta.setParentCompany(mainPage.currentUser.getParentCompany());
            stockItemSanta.setState(ObjectState.Unchanged);
            reBind();
        }
        closeNotification();
        stockItem.stockItemPane.mainPage.hbCenter.setContent(mainParent);
        stockItem.stockItemPane.closeNotification();
    }

    /**
     * This uses the same gate as addNewItem. It builds a new container row instead of reusing one,
     * and it neither sets the parent company nor calls NewItem.
     */
    public void DoneItem() throws Exception {
        if (this.stockItemSanta.nameProperty().get() != null && this.stockItemSanta.itemCodeProperty().get() != null
                && this.stockItemSanta.costPriceProperty().get() != 0.0 && !stockItemSanta.isEdit) {
            this.stockItemSanta.isEdit = true;
            stockItem.stockItemPane.stockItemList.getOriginalList().add(this.stockItemSanta);
            // The new row's constructor calls configureStockItem unless the pane is searching.
            // That builds another StockItem form, which takes over the main page's centre.
            StockItemContainer st = new StockItemContainer(this.stockItemSanta,stockItem.stockItemPane);
            stockItem.stockItemPane.vbRepeatingCntrl.getChildren().add(st);

        } else if (!validateControl()) {
            stockItem.stockItemPane.mainPage.showNotification(NotificationType.Error, errorMessage, this);
        }
    }

    @Override
    boolean validateControl() {
        // Each failing check appends one line to errorMessage. The method returns true only when
        // none were added.
        errorMessage = "";
        if (this.nameFld.getText() == null || "".equals(this.nameFld.getText().trim())) {
            errorMessage += "Item Name must not be empty\n";
        }
        if (this.barCodeFld.getText() == null || "".equals(this.barCodeFld.getText().trim())) {
            errorMessage += "Barcode must not be empty\n";
        }
        if (this.costPriceFld.getText() == null || "".equals(this.costPriceFld.getText().trim())) {
            errorMessage += "cost price must not be empty\n";
        }
        if (this.costPriceFld.getText() != null && !"".equals(this.costPriceFld.getText().trim())
                && this.sellingPriceFld.getText() != null && !"".equals(this.sellingPriceFld.getText().trim())) {
            // Double.valueOf throws NumberFormatException for text that is not a number. A cost of
            // "50" against a selling price of "40" adds the price message.
            if (Double.valueOf(this.costPriceFld.getText()) > Double.valueOf(this.sellingPriceFld.getText())) {
                errorMessage += "Cost Price must not greater than Selling Price ";
            }
        }
        if (errorMessage.equals("")) {
            return true;
        }
        return false;
    }

    @Override
    void completeControl() {
        try {
            this.DoneItem();
        } catch (Exception ex) {
            Logger.getLogger(Customer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
