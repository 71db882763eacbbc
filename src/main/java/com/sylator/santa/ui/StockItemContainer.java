/*
 * One row in the stock item list. It shows an item's name, type, code, prices and quantity, and
 * can open the StockItem form for that item. The constructor shades rows whose item sits at an
 * even index and colours the row red when the item has no quantity or no selling price. Unless the
 * pane is searching, building a row also opens the editor for its item. The constructor resets the
 * pane's isSearching flag afterwards, so each time the flag is set only the next row skips the
 * editor.
 */
package com.sylator.santa.ui;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.FloatStringConverter;

public class StockItemContainer extends UIParent {

    public com.sylator.santa.StockItem s;

    StockItemPane Stocklst;

    @FXML
    TextField Name;

    @FXML
    private Label SelectItem;

    @FXML
    private Label naira;

    @FXML
    private Label nairaB2B;

    @FXML
    private Label sellingPrice;

    @FXML
    private Label sellingPriceB2B;

    @FXML
    private Label costPrice;

    @FXML
    private Label lblItemCode;

    @FXML
    private Label type;

    @FXML
    private Label name;

    @FXML
    public Button EditButtn;

    @FXML
    private Label lblDisQty;

    @FXML
    private Button btnStockItem;

    StringConverter fconverter
            = new FloatStringConverter();

    StringConverter<? extends Number> dconverter
            = new DoubleStringConverter();

    public boolean which = false;
    MainPage mainPage;
    StockItemPane stockItemPane = null;
    Image image;

    public StockItemContainer(com.sylator.santa.StockItem stockItem, StockItemPane stockItemPane) throws Exception {

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("StockItemContainer.fxml"));

        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        // A load failure is only logged, and construction goes on with whatever fields were
        // injected.
        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            Logger.getLogger(StockItemContainer.class.getName()).log(Level.SEVERE, null, ex);
        }
        this.da = stockItemPane.da;
        this.mainPage = stockItemPane.mainPage;
        this.stockItemPane = stockItemPane;
        // Shading uses the item's position in the pane's list. An item not in the list, including
        // a null one, gives indexOf -1, and -1 % 2 is -1, so that row is not shaded.
        if (stockItemPane.stockItemList.getOriginalList().indexOf(stockItem) % 2 == 0) {
            this.setStyle("-fx-background-color:#D3D3D3");
        }
        // Without an item, the row creates a new one owned by the current user's company.
        if (stockItem == null) {
            this.s = new com.sylator.santa.StockItem(stockItemPane.da);
            s.setParentCompany(stockItemPane.currentUser.getParentCompany());
        } else {
            this.s = stockItem;
        }
        naira.setText(General.toNaira());
        nairaB2B.setText(General.toNaira());
        // The prices and item code are copied as text once. Unlike name, type and quantity, they
        // do not follow later edits to the item.
        sellingPrice.setText(General.formatDecimalToMoneyString(s.getSellingPrice()));
        sellingPriceB2B.setText(General.formatDecimalToMoneyString(s.getPriceB2B()));
        lblItemCode.setText(s.getItemCode());

        name.textProperty().bindBidirectional(s.nameProperty());
        type.textProperty().bindBidirectional(s.typeProperty());
        // The quantity is shown through the float converter, so later quantity changes update this
        // label.
        lblDisQty.textProperty().bindBidirectional(s.quantityProperty(), fconverter);

        // Highlight items without stock or without a selling price
        if (s.getQuantity() == 0 || s.getSellingPrice() == 0) {
            lblDisQty.setTextFill(Color.web("#ff0000"));
            lblItemCode.setTextFill(Color.web("#ff0000"));
            name.setTextFill(Color.web("#ff0000"));
            type.setTextFill(Color.web("#ff0000"));
            sellingPrice.setTextFill(Color.web("#ff0000"));
            SelectItem.setTextFill(Color.web("#ff0000"));
            naira.setTextFill(Color.web("#ff0000"));
        }
        // The pane's isSearching flag decides whether building this row also opens the editor
        // form. It is set back to false straight after, so it covers only one construction.
        if (stockItemPane.isSearching == false) {
            configureStockItem();
        }
        stockItemPane.isSearching = false;
    }

    public void configureStockItem() {
        try {
            new StockItem(this, s);
        } catch (Exception ex) {
            Logger.getLogger(StockItemContainer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The StockItem constructor already puts the form in the centre and shows the bottom bar, so
     * the two lines after it set the same state again.
     */
    public void EditItem() throws Exception {
        StockItem rk = new StockItem(this,s);
        mainPage.hbCenter.setContent(rk);
        mainPage.hbBottom.setVisible(true);
    }
}
