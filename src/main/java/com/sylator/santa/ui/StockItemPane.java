/*
 * Shows stock items as a vertical list of StockItemContainer rows under an autocomplete search
 * field, loading them through a StockItemList built on the inherited data access. The constructor
 * sets the item-count label, fills the first rows, then wires Enter in the field, the Search, New
 * and Save buttons, and a scroll listener that loads another page while the field is empty. Saving
 * goes through done(), which calls validateControl() to set needToSave from the items' states and
 * only then updates the list. completeControl() raises a warning asking whether to save, and yes()
 * and no() lead back to the menu with or without saving.
 */
package com.sylator.santa.ui;

import com.sylator.santa.SearchClass;
import com.sylator.santa.StockItem;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.UnitDataList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class StockItemPane extends UIParent {

    @FXML
    private Button Search;
    @FXML
    private ScrollPane scrollContainer;
    @FXML
    private AutoCompleteTextField SearchField;
    @FXML
    public Button btnNew;
    @FXML
    private Button btnSave;
    @FXML
    private Label lblItemCount;
    @FXML
    public VBox vbRepeatingCntrl;
    public ObservableList<StockItem> stockList = FXCollections.observableArrayList();
    public StockItemList stockItemList;
    public StockItemList cartStockItemList;
    public boolean one = false;
    private ArrayList<ParameterValue> tempParamValue = new ArrayList();
    private Santa santa;
    public UnitDataList unitList;
    StockItem si;
    boolean isSearching = false;
    Image image = null;

    /**
     * Initializes the controller class.
     *
     * @param santa
     * @throws java.lang.Exception
     */
    public StockItemPane(Santa santa) throws Exception {
        super("StockItemPane.fxml", santa);
        this.title = "Stock Item Page";
        SearchField.container = this;
        stockItemList = new StockItemList(da);
        // The count covers the whole StockItem table, not the loaded rows; with 120 records the
        // label reads "120 Items available".
        lblItemCount.setText(String.valueOf(stockItemList.getTotalRecord("StockItem")) + " Items available");
        // With an empty field this takes the searchStock branch of populateSearch, which keeps the
        // current page so scrolling can advance it.
        populateSearch(SearchField.getText().toString());

        SearchField.setOnKeyPressed(
                new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent event) {
                        switch (event.getCode()) {
                            case ENTER:
                                try {

                                    // Enter on an empty field does nothing, so clearing the text
                                    // and pressing Enter does not reload the unfiltered list.
                                    if (!SearchField.getText().toString().isEmpty()) {
                                        populateSearch(SearchField.getText().toString());
                                    }

                                } catch (Exception ex) {
                                    Logger.getLogger(StockItemPane.class.getName()).log(Level.SEVERE, null, ex);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
        );

        Search.setOnAction(
                new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        try {
                            if (SearchField.getText().toString().isEmpty()) {
                                return;
                            }
                            // Results are copied into stockItemList's own list rather than shown
                            // from the returned list, because validateControl() and done() read
                            // only stockItemList; the page is reset to 0 so later paging restarts.
                            stockItemList.getOriginalList().clear();
                            vbRepeatingCntrl.getChildren().clear();
                            stockItemList.currentPage = 0;
                            StockItemList list = StockItem.searchStock(SearchField.getText().toString(), da);
                            stockItemList.getOriginalList().addAll(list.getOriginalList());
                            // Rows are added one at a time; a row whose container throws is logged
                            // and skipped while the rest still appear.
                            for (StockItem stock : stockItemList.getOriginalList()) {
                                try {
                                    stock.isEdit = true;
                                    isSearching = true;
                                    StockItemContainer si = new StockItemContainer(stock, StockItemPane.this);
                                    vbRepeatingCntrl.getChildren().addAll(si);
                                } catch (Exception ex) {
                                    Logger.getLogger(StockItemPane.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(StockItemPane.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
        );

        btnNew.setOnAction(
                new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        try {
                            NewItem();
                        } catch (Exception ex) {
                            Logger.getLogger(StockItemPane.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
        );
        btnSave.setOnAction(
                new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        try {
                            done();
                        } catch (Exception ex) {
                            Logger.getLogger(StockItemPane.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
        );

        scrollContainer.vvalueProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // A page is fetched only at the end of the scroll, while fewer rows are shown than
                // the table holds, and only when the field is empty. With 120 records and 50 rows
                // shown, currentPage goes from 0 to 1 and populateSearch rebuilds the rows from
                // whatever stockItemList then holds.
                if ((newValue.doubleValue() == scrollContainer.getHmax())
                        && (vbRepeatingCntrl.getChildren().size() < stockItemList.getTotalRecord("StockItem"))
                        && (SearchField.getText().toString().isEmpty())) {
                    stockItemList.currentPage++;
                    populateSearch(SearchField.getText().toString());
                }

            }
        });

    }

    public void NewItem() throws Exception {
        // Creates a StockItemContainer with no stock item and this pane as its owner; the instance
        // is not stored or added to the VBox here.
        new StockItemContainer(null, this);
    }

    //Save All
    public boolean done() {
        // validateControl() always returns true, so saving hinges on needToSave. With no changed
        // or new items nothing is written, no notification shows, and true is returned. A failed
        // update shows its message and returns false, which keeps yes() on this page.
        if (validateControl() && needToSave) {
            try {

                stockItemList.update();
                mainPage.showNotification(NotificationType.Success, "Operation Successful", this);

            } catch (Exception e) {
                mainPage.showNotification(NotificationType.Error, e.getMessage(), this);
                return false;
            }
        }
        return true;
    }

    @Override
    public void populateSearch(String SearchValue) {
        // Existing rows are always cleared first. Non-empty text resets the page to 0 and uses
        // searPrecise; empty text uses searchStock and keeps the current page.
        vbRepeatingCntrl.getChildren().clear();
        if (!SearchValue.isEmpty()) {
            stockItemList.currentPage = 0;
            stockItemList.searPrecise(SearchValue);
        } else {
            stockItemList.searchStock(SearchValue);
        }

        // Rows are collected first and added in one addAll, so the VBox sees a single change; a
        // row that fails to build is logged and left out.
        List<Node> children = new ArrayList<>();
        for (StockItem stock : stockItemList.getOriginalList()) {
            try {
                stock.isEdit = true;
                isSearching = true;
                StockItemContainer si = new StockItemContainer(stock, this);
                children.add(si);
            } catch (Exception ex) {
                Logger.getLogger(StockItemPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        vbRepeatingCntrl.getChildren().addAll(children);
    }

    @Override
    public List<SearchClass> searchData(String searchString) {
        // Null or empty input returns an empty list without querying, and an SQLException is
        // logged and also yields an empty list, so callers always get a list.
        if (searchString != null && !searchString.equals("")) {
            try {
                return StockItemList.selectAutoComplete(searchString, da, false);
            } catch (SQLException ex) {
                Logger.getLogger(SalesPane.class.getName()).log(Level.SEVERE, null, ex);
                return new ArrayList();
            }

        }
        return new ArrayList();
    }

    @Override
    void closeNotification() {
        mainPage.closeNotification();
    }

    @Override
    boolean validateControl() {
        // Both fields are reset on each call so an earlier result cannot carry over. The loop
        // stops at the first item in state Changed or New.
        errorMessage = "";
        needToSave = false;
        for (StockItem sa : stockItemList.getOriginalList()) {
            if (sa.getState() == ObjectState.Changed || sa.getState() == ObjectState.New) {
                needToSave = true;
                break;
            }
        }
        return true;
    }

    @Override
    void yes() {
        // Saves, then returns to the menu unless the save failed. isToMenu is set before the
        // notification closes and the center content switches.
        try {
            if (!done()) return;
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
        // Same navigation steps as yes(), but without calling done(), so pending edits are not
        // written.
        mainPage.isToMenu = true;
        closeNotification();
        mainPage.hbCenter.setContent(mainPage.menuControl);
        mainPage.hbBottom.setVisible(false);
    }

    @Override
    void completeControl() {
        // isToMenu is cleared before the warning appears; yes() and no() set it back to true when
        // leaving.
        mainPage.isToMenu = false;
        mainPage.showNotification(NotificationType.Warning, "Do you want to save change(s)", this);
    }

}
