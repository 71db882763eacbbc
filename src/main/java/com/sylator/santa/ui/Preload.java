/*
 * Builds a Maker, Type, Size tree over the items table that loads each level on demand, and a
 * checkbox table of candidate stock items; the checked items are then written as stock through a
 * StockItemList. The tree starts with just a "Makers" root. loadMainGroup or Search adds makers,
 * and each maker and type node gets an empty child so it can be expanded. Its expansion listener
 * then queries the next level through setUpTree, caches it in mainLevel and swaps the empty child
 * for real nodes. Selecting a size, or a maker (which loads all its sizes), runs loadTableItems,
 * which gathers StockItem rows in CategoryTableList and copies them into originalItems for the
 * table. The shared nodeLevel field tells setUpTree which level it handles, so each caller sets it
 * right before calling; comitTodb then saves the checked rows and, inside a configuration pane,
 * reconciles them with that pane's keepItemList.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Company;
import com.sylator.santa.Maker;
import com.sylator.santa.Size;
import com.sylator.santa.StockItem;
import com.sylator.santa.StockPreload;
import com.sylator.santa.Type;
import com.sylator.santa.Unit;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ObjectState;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.StockItemList;

import java.io.IOException;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;

/**
 * A JavaFX control that is both root and controller of Preload.fxml, run in one of two modes
 * picked by the constructor: embedded in a ConfigurationPageContainerPane, or standalone under
 * MainPage with its own Populate button.
 */
public class Preload extends UIParent
{

//--------------------Data Members-------------------------------------//
    DataAccess da;

        /**
         * Multiple selection is enabled, but the selection listener only reacts to the most
         * recently selected node.
         */
        @FXML
    private TreeView<String> CategoryTree;
    @FXML
    private TableView<StockItem> StockItemTable;
    @FXML
    private TableColumn<StockItem, String> NameCol = new TableColumn("Name");
    /**
     * Shows and edits each row's isActive flag; a row counts as checked exactly when isActive is
     * true, which is what getCheckedItems, trimList and comitTodb read.
     */
    @FXML
    private TableColumn<StockItem, Boolean> SelectedCol = new TableColumn("SELECTED");
    /**
     * Only ever switches rows on; see SelectAllCheckBoxOnAction.
     */
    @FXML
    private CheckBox SelectAllCheckBox = new CheckBox("Select All");;
    /**
     * Visible only in standalone mode, where it runs comitTodb directly.
     */
    @FXML
    private Button PopulateButton;
    
    @FXML
    private TextField SearchTextField = new TextField();
    
    private ArrayList<String> CategoryTreeList = new ArrayList<String>();
    private ArrayList<String> mainGroups = new ArrayList<String>();
    private ArrayList<String> TempGroups = new ArrayList<String>();
    /**
     * Working list of candidate rows gathered across the sizes loaded so far; unchecked rows are
     * pruned before single-size loads, so checked rows survive moving between sizes.
     */
    private ArrayList<StockItem> CategoryTableList = new ArrayList<StockItem>();
    /**
     * Names of checked rows, refilled by getCheckedItems; trimList compares rows against it by
     * name only.
     */
    private ArrayList<String> selectedItems = new ArrayList<String>();
    
    /**
     * Copy of CategoryTableList that the table displays; loadTableItems replaces it with a new
     * list on every call, so removals made here, as in trimList, do not reach CategoryTableList.
     */
    private ObservableList<StockItem> originalItems;

    private Statement s = null;
    private Connection con = null;
    /**
     * Table queried by every lookup; it is concatenated into the SQL text, while maker, type and
     * size values are passed as bound parameters.
     */
    private String tableName = "items";
    /**
     * BaseTresItem and Type are reassigned for each node created, so they only refer to the last
     * maker or type node added.
     */
    private TreeItem<String> BaseTresItem = new TreeItem<String>();
    private TreeItem<String> Type = new TreeItem<String>();
    private TreeItem<String> Size = new TreeItem<String>();
    private TreeItem<String> Item = new TreeItem<String>();
    /**
     * Level-0 root; its children are kept in the same order as mainLevel.getMakers(), and
     * setUpTree finds a maker's tree node by that shared index.
     */
    private TreeItem<String> root = new TreeItem<String>("Makers");
    
    /**
     * Depth of the node being handled: 1 maker, 2 type, 3 size. Listeners write it and setUpTree
     * switches on it, so it must be set just before each setUpTree call.
     */
    int nodeLevel;
    String selectedString;
    /**
     * In-memory copy of the tree: makers holding types holding sizes holding item names, each with
     * an isLoaded flag so a level is turned into tree nodes or cached names only once.
     */
    private StockPreload mainLevel;
    
    /**
     * Non-null only in embedded mode; it decides button visibility, whether keepItemList
     * reconciliation runs and where errors are reported.
     */
    private ConfigurationPageContainerPane ParentConfigPagePane = null;
    
    Company company;
    
    /**
     * Set only in standalone mode; null when embedded.
     */
    MainPage mainPage;
    
    /**
     * Rebuilt by each comitTodb call that finds at least one checked row.
     */
    public StockItemList stockItemList = null;
    
    ObservableList<StockItem> tempOriginalItems;

    public Preload(ConfigurationPageContainerPane cpcp, MainPage mainPage) {
        
       FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("Preload.fxml"));
	    fxmlLoader.setRoot(this);
	    fxmlLoader.setController(this);
	
	    try {
	        fxmlLoader.load();
                if (cpcp != null) {
                    super.santa = cpcp.santa;
                    ParentConfigPagePane = cpcp;
                    company = ParentConfigPagePane.company;
                    PopulateButton.setVisible(false);
                } else {
                    super.santa = mainPage.santa;
                    
                    this.mainPage = mainPage;
                    company = mainPage.currentUser.getParentCompany();
                    PopulateButton.setVisible(true);
                    title = "Preload Page";
                }
                da = super.santa.daPreload;
	    } catch (IOException exception) {
	        throw new RuntimeException(exception);
	    }
	    
	    // Only the root is shown; nothing is queried until loadMainGroup or Search adds makers.
	    CategoryTree.setRoot(root);
        CategoryTree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Rebuilds the path of the newly selected node into values and loads content for it: a
        // maker loads all its rows, a size loads that size's rows, and a type selection does
        // nothing here.
        CategoryTree.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<TreeItem<String>>() { 
            @Override
            public void changed(ObservableValue<? extends TreeItem<String>> observableValue, TreeItem<String> oldItem, TreeItem<String> newItem) {
                
                if (newItem != null) {
                    String[] values;
                    String SelectedItem;
                        SelectedItem = newItem.getValue();
                        // The empty children added for expansion have a null value, so selecting
                        // one is ignored.
                        if (SelectedItem == null) {
                            return;
                        }
                        nodeLevel = CategoryTree.getNodeLevel(newItem);
                        values = new String[nodeLevel];

                        // values holds the path, not in plain top-down order. For a size S under
                        // type T under maker M (level 3), values[2]=S, the first step up reaches T
                        // giving values[0]=T, the second reaches M giving values[1]=M, so values
                        // is {T, M, S}; a type gives {M, T} and a maker {M}.
                        if (nodeLevel != 0) {
                            values[nodeLevel - 1] = SelectedItem;
                            for (int i = 0; i < nodeLevel - 1; i++) {
                                newItem = newItem.getParent();
                                if (nodeLevel != 0) {
                                    values[i] = newItem.getValue();
                                }
                            }
                        }
                        
                        // Selecting a maker drops unchecked rows, makes sure its types are loaded,
                        // then loads the rows of every size of every type.
                        if (nodeLevel == 1) {
                            try {
                                for (int i = 0; i < CategoryTableList.size(); i++) {
                                    if (!CategoryTableList.get(i).getIsActive()) {
                                        // Decrementing i keeps the loop from skipping the row that
                                        // moves into the removed slot.
                                        CategoryTableList.remove(i);
                                        i--;
                                    }
                                }
                                
                                setUpTree(SelectedItem, values);
                                // newItem is still the maker here, since the path loop does not
                                // run at level 1.
                                if (newItem.getChildren().size() > 0) {                                
                                    newItem.setExpanded(true);
                                    for(TreeItem<String> child : newItem.getChildren())
                                        {
                                            // Switching expansion on and off fires the type's
                                            // expansion listener, which loads its sizes into
                                            // mainLevel and the tree without leaving the type
                                            // open; on the second event the type is already
                                            // loaded, so nothing is added twice.
                                            child.expandedProperty().set(true);
                                            child.expandedProperty().set(false);
                                            // Size children exist only after the toggle above, so
                                            // this call has to follow it.
                                            loadAllItemsForMaker(child);
                                        }
                                    // The table is pointed at the latest copy and its columns are
                                    // rebuilt.
                                    StockItemTable.setItems(originalItems);
                                    setTableModel();
                                }
                            } catch (SQLException ex) {
                                Logger.getLogger(Preload.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        } else if (nodeLevel == 3) {
                            try {
                                setUpTree(SelectedItem, values);
                            } catch (SQLException ex) {
                                Logger.getLogger(Preload.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }
                }
            }
        });



            // Enter in the search field runs the same search as the search button.
            SearchTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getCode().equals(KeyCode.ENTER)) {
                        Search();
                    }
                }
            });
            
            // Standalone mode commits from this button; embedded mode commits through
            // completeControl.
            PopulateButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    comitTodb();
                }
            });
            
    }
    /**
     * Takes a type node and loads table rows for each of its size children, building the {type,
     * maker, size} order loadTableItems expects, e.g. type "typeA" under maker "makerB" with size
     * "s10" gives {"typeA", "makerB", "s10"}. loadAll is true, so unchecked rows are not pruned
     * between sizes and rows from all sizes build up.
     */
    private void loadAllItemsForMaker(TreeItem<String> values) throws SQLException {
        for (TreeItem<String> child : values.getChildren()) {
            String[] tempValue = new String[3];
            tempValue[0] = values.getValue();
            tempValue[1] = values.getParent().getValue();
            tempValue[2] = child.getValue();
            loadTableItems(tempValue, tableName, true);
        }
    }
    
    /**
     * Refills selectedItems with the names of rows whose isActive is true; when the table has no
     * items list it returns before clearing, leaving the earlier names.
     */
    private void getCheckedItems()
    {
        if(StockItemTable.getItems() == null)
            return;
        selectedItems.clear();
        for(int i = 0; i < StockItemTable.getItems().size(); i++)
        {
            if(StockItemTable.getItems().get(i).getIsActive())
            {
                selectedItems.add(StockItemTable.getItems().get(i).getName());
            }
        }

    }
    /**
     * Replaces mainLevel with a fresh model holding every maker from Maker.LoadMakers and adds one
     * tree node per maker. It does not clear root, which is why Search clears the tree first. Any
     * exception is printed, not propagated.
     */
    public void loadMainGroup() {
        mainGroups.clear();

        mainLevel = new StockPreload();
        try {
            mainLevel.getMakers().addAll( Maker.LoadMakers(da));
            setUpMainGroup();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Adds one tree node per maker in mainLevel, in list order, each with an empty child so the
     * tree draws an expand arrow before its types are known. The listener fires on both expand and
     * collapse; the isLoaded checks in setUpTree keep repeated events from adding types twice.
     */
    private void setUpMainGroup() {
        if (mainLevel.getMakers().size() > 0) {
            for (int i = 0; i < mainLevel.getMakers().size(); i++) {
                BaseTresItem = new TreeItem<String>(mainLevel.getMakers().get(i).getMaker());

                BaseTresItem.getChildren().add(new TreeItem<String>());          
                root.getChildren().add(BaseTresItem);          
                  BaseTresItem.expandedProperty().addListener(new ChangeListener<Boolean>() {  
                       @Override
                       public void changed(ObservableValue<? extends Boolean> observable, 
                             Boolean oldValue, Boolean newValue) { 
                               // One listener class serves every maker node, so it recovers the
                               // node from the property's bean instead of using BaseTresItem,
                               // which points only at the last maker added.
                               BooleanProperty bp = (BooleanProperty)observable;
                               TreeItem<String> t = (TreeItem<String>)bp.getBean();
                               String SelectedItem = t.getValue();
                               String[] values;
                               nodeLevel = CategoryTree.getNodeLevel(t);

                                values = new String[nodeLevel];

                                if (nodeLevel != 0) {
                                    values[nodeLevel - 1] = SelectedItem;
                                    for (int i = 0; i < nodeLevel - 1; i++) {
                                        t = t.getParent();
                                        if (nodeLevel != 0) {
                                            values[i] = t.getValue();
                                        }
                                    }
                                }
                               //here we are getting the node that is expanding.(SelectedItem) and the values array is the path of that node.
                            try {
                                setUpTree(SelectedItem, values);
                            } catch (SQLException ex) {
                                Logger.getLogger(Preload.class.getName()).log(Level.SEVERE, null, ex);
                            }
                       }
                    });
            }
        }
    }  
    /**
     * values must be in {type, maker, size} order. Finds the matching size in mainLevel; the first
     * time it queries the distinct item names for that maker, type and size and caches them on the
     * size, and later calls reuse the cache. Each name becomes an unchecked StockItem added to
     * CategoryTableList unless checkifAlreadyAdded matches it or existInStockItem reports it.
     * Every path ends by copying CategoryTableList into originalItems, even when no size matches.
     */
    private void loadTableItems(String[] values, String tableName, boolean loadAll) throws SQLException {
        StockItem si;
        String query = "";
        String barCode;
        boolean isSelected = false;
        Random randomNumber = new Random();
        int maxValue = 1000;
        
        getCheckedItems();
        // A single-size load drops unchecked rows from earlier loads first; a whole-maker load
        // keeps them so all its sizes' rows stay together.
        if(!loadAll)
        {
            for (int i = 0; i < CategoryTableList.size(); i++) 
            {
                if (!CategoryTableList.get(i).getIsActive()) 
                {
                    CategoryTableList.remove(i);
                    i--;
                }
            }
        }
        for (int i = 0; i < mainLevel.getMakers().size(); i++) {
            if (mainLevel.getMakers().get(i).getMaker().equals(values[1])) {
                for (int j = 0; j < mainLevel.getMakers().get(i).getTypes().size(); j++) {
                    if (mainLevel.getMakers().get(i).getTypes().get(j).getType().equals(values[0])) {
                        for (int k = 0; k < mainLevel.getMakers().get(i).getTypes().get(j).getSizes().size(); k++) {
                            if (mainLevel.getMakers().get(i).getTypes().get(j).getSizes().get(k).getSize().equals(values[2])) {

                                // isLoaded means the names are cached. It is set only after the
                                // loop, so a failing query leaves the size to be queried again
                                // next time.
                                if (!mainLevel.getMakers().get(i).getTypes().get(j).getSizes().get(k).isLoaded) {
                                    
                                    query = "SELECT DISTINCT Name From " + tableName + " WHERE Maker=? and Type=? and Size=?";
                                    java.util.List<String> ls = StockPreload.LoadColumnGen(da, query,
                                            new ParameterValue[]{
                                                new ParameterValue("Maker", JDBCType.VARCHAR, mainLevel.getMakers().get(i).getMaker()),
                                                new ParameterValue("Type", JDBCType.VARCHAR, mainLevel.getMakers().get(i).getTypes().get(j).getType()),
                                                new ParameterValue("Size", JDBCType.VARCHAR, mainLevel.getMakers().get(i).getTypes().get(j).getSizes().get(k).getSize())
                                        }, "Name");
                                    for (String text : ls) 
                                    {
                                        isSelected = false;
                                        if (text != null) 
                                        {
                                            mainLevel.getMakers().get(i).getTypes().get(j).getSizes().get(k).getListStringObject().add(text);
                                            // The item code is the name, a slash and a random
                                            // number from 0 to 999, e.g. "Nut/42", drawn from a
                                            // Random created for this call.
                                            barCode = text + "/" + String.valueOf(randomNumber.nextInt(maxValue));
                                            // This check keeps one row per name, maker, type and
                                            // size when the same size is loaded again.
                                            if(checkifAlreadyAdded(text, mainLevel.getMakers().get(i).getMaker(),
                                                    mainLevel.getMakers().get(i).getTypes().get(j).getType(),
                                                    mainLevel.getMakers().get(i).getTypes().get(j).getSizes().get(k).getSize()))
                                            {
                                                continue;
                                            }
                                            si = new StockItem(text, values[1], values[0], values[2], isSelected, company);
                                            si.setItemCode(barCode);
                                            if(!si.existInStockItem())
                                                CategoryTableList.add(si);
                                        }
                                    }
                                     mainLevel.getMakers().get(i).getTypes().get(j).getSizes().get(k).isLoaded = true;
                                     // The table gets a fresh copy, so rows added above appear
                                     // once setItems is called with it.
                                     originalItems = FXCollections.observableArrayList (CategoryTableList);
                                     return;
                                }else
                                {
                                    // Cached path: rows are built from the names stored on the
                                    // first load, with new random item codes.
                                    for (String text : mainLevel.getMakers().get(i).getTypes().get(j).getSizes().get(k).getListStringObject())
                                    {
                                        isSelected = false;
                                        if (text != null)
                                        {
                                            barCode = text + "/" + String.valueOf(randomNumber.nextInt(maxValue));
                                            if (checkifAlreadyAdded(text, mainLevel.getMakers().get(i).getMaker(),
                                                    mainLevel.getMakers().get(i).getTypes().get(j).getType(),
                                                    mainLevel.getMakers().get(i).getTypes().get(j).getSizes().get(k).getSize()))
                                            {
                                                continue;
                                            }
                                            si = new StockItem(text, values[1], values[0], values[2], isSelected, company);
                                            si.setItemCode(barCode);
                                            if(!si.existInStockItem())
                                                CategoryTableList.add(si);
                                        }
                                    }
                                    originalItems = FXCollections.observableArrayList (CategoryTableList);
                                    return;
                                }
                                
                            }
                        }
                    }
                }
            }
        }
        // With no matching size the list is unchanged, but originalItems still becomes a new copy
        // of it.
        originalItems = FXCollections.observableArrayList (CategoryTableList);
    }
    /**
     * Returns true as soon as a row matches on name, size, maker and type. If that row is
     * unchecked it is removed from CategoryTableList before returning, and the caller still skips
     * the name, so that item is absent from the list afterwards.
     */
    private boolean checkifAlreadyAdded(String itemName, String maker, String type, String size)
    {
        for (int i = 0; i < CategoryTableList.size(); i++) 
        {
            if (CategoryTableList.get(i).getName().equals(itemName) &&
                    CategoryTableList.get(i).getSize().equals(size) &&
                    CategoryTableList.get(i).getMaker().equals(maker) &&
                    CategoryTableList.get(i).getType().equals(type)) 
            {
                if (!CategoryTableList.get(i).getIsActive()) 
                {
                    CategoryTableList.remove(i);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches on the nodeLevel field, not on values.length, so callers must set nodeLevel
     * first. Level 1 loads a maker's types and adds type nodes, level 2 loads a type's sizes and
     * adds size nodes, level 3 fills the table for one size. Tree nodes are found by index,
     * relying on tree children being in the same order as mainLevel's lists.
     */
    private void setUpTree(String SelectedItem, String[] values) throws SQLException {
        switch (nodeLevel) {
            case 1:
                String param = "maker";
                if (mainLevel.getMakers().size() > 0) 
                {
                    try 
                    {
                        // getLevelItems adds types to the model only while the maker is unloaded,
                        // so a repeated expansion runs the query but adds nothing.
                        getLevelItems(param, values, tableName, "Type");
                        for (int j = 0; j < mainLevel.getMakers().size(); j++) 
                        {
                            if (SelectedItem.equals(mainLevel.getMakers().get(j).getMaker())) 
                            {
                                if (!mainLevel.getMakers().get(j).isLoaded) 
                                {
                                    for (int i = 0; i < mainLevel.getMakers().get(j).getTypes().size(); i++) 
                                    {
                                        Type = new TreeItem<String>(mainLevel.getMakers().get(j).getTypes().get(i).getType());
                                        // The empty child lets the type be expanded before its
                                        // sizes are loaded.
                                        Type.getChildren().add(new TreeItem<String>());
                                        // Same path rebuilding as the maker listener; expanding a
                                        // type reaches case 2 of setUpTree.
                                        Type.expandedProperty().addListener(new ChangeListener<Boolean>() {
                                            @Override
                                            public void changed(ObservableValue<? extends Boolean> observable,
                                                    Boolean oldValue, Boolean newValue) {
                                                BooleanProperty bp = (BooleanProperty) observable;
                                                TreeItem<String> t = (TreeItem<String>) bp.getBean();
                                                //here we are getting the node that is expanding.(SelectedItem) and the values array is the path of that node.
                                                String SelectedItem = t.getValue();
                                                String[] values;
                                                nodeLevel = CategoryTree.getNodeLevel(t);

                                                values = new String[nodeLevel];

                                                if (nodeLevel != 0) {
                                                    values[nodeLevel - 1] = SelectedItem;
                                                    for (int i = 0; i < nodeLevel - 1; i++) {
                                                        t = t.getParent();
                                                        if (nodeLevel != 0) {
                                                            values[i] = t.getValue();
                                                        }
                                                    }
                                                }
                                                try {
                                                    setUpTree(SelectedItem, values);
                                                } catch (SQLException ex) {
                                                    Logger.getLogger(Preload.class.getName()).log(Level.SEVERE, null, ex);
                                                }
                                            }
                                        });
                                        // Types are appended after the maker's empty child, so
                                        // their tree index is i+1 until that child is removed
                                        // below, after which tree and model indexes agree again.
                                        root.getChildren().get(j).getChildren().add(Type);
                                    }
                                    // Index 0 is the empty child, since it was added when the
                                    // maker node was created.
                                    root.getChildren().get(j).getChildren().remove(0);
                                    // Marks the maker loaded so later expand or collapse events do
                                    // not add its types again.
                                    mainLevel.getMakers().get(j).isLoaded = true;
                                    break;
                                } 
                            }
                        }
                    } 
                    catch (SQLException ex) 
                    {
                        Logger.getLogger(Preload.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                break;

            // values is {maker, type} here.
            case 2:
                param = "Type";

                int makerIndex = 0;
                int typeIndex = 0;
                // Adds the type's sizes to the model unless the type is already loaded.
                getLevelItems(param, values, tableName, "Size");

                for (int j = 0; j < mainLevel.getMakers().size(); j++) {
                    if (values[0].equals(mainLevel.getMakers().get(j).getMaker())) {

                        makerIndex = j;
                        for (int i = 0; i < mainLevel.getMakers().get(j).getTypes().size(); i++) {
                            // Only an unloaded type gets size nodes; an already loaded type ends
                            // the search in the else branch.
                            if (values[1].equals(mainLevel.getMakers().get(j).getTypes().get(i).getType())
                                    && (!mainLevel.getMakers().get(j).getTypes().get(i).isLoaded)) {

                                typeIndex = i;

                                for (int k = 0; k < mainLevel.getMakers().get(j).getTypes().get(i).getSizes().size(); k++) {

                                    TreeItem<String> sizeNode = new TreeItem<String>(mainLevel.getMakers().get(j).getTypes().get(i).getSizes().get(k).getSize());
                                    // Size nodes get no empty child, so they are leaves; their
                                    // rows are loaded when the size is selected.
                                    sizeNode.expandedProperty().addListener(new ChangeListener<Boolean>() {
                                        @Override
                                        public void changed(ObservableValue<? extends Boolean> observable,
                                                Boolean oldValue, Boolean newValue) {
                                            BooleanProperty bp = (BooleanProperty) observable;
                                            TreeItem<String> t = (TreeItem<String>) bp.getBean();
                                            //here we are getting the node that is expanding.(SelectedItem) and the values array is the path of that node.
                                            String SelectedItem = t.getValue();
                                            String[] values;
                                            nodeLevel = CategoryTree.getNodeLevel(t);

                                            values = new String[nodeLevel];

                                            if (nodeLevel != 0) {
                                                values[nodeLevel - 1] = SelectedItem;
                                                for (int i = 0; i < nodeLevel - 1; i++) {
                                                    t = t.getParent();
                                                    if (nodeLevel != 0) {
                                                        values[i] = t.getValue();
                                                    }
                                                }
                                            }
                                        }
                                    });
                                    // Sizes go after the type's empty child, which is removed just
                                    // below.
                                    root.getChildren().get(j).getChildren().get(i).getChildren().add(sizeNode);
                                }
                                if (!mainLevel.getMakers().get(j).getTypes().get(typeIndex).isLoaded) {
                                    root.getChildren().get(j).getChildren().get(typeIndex).getChildren().remove(0);
                                    mainLevel.getMakers().get(j).getTypes().get(typeIndex).isLoaded = true;
                                    break;
                                }
                            } else if (values[1].equals(mainLevel.getMakers().get(j).getTypes().get(i).getType())
                                    && (mainLevel.getMakers().get(j).getTypes().get(i).isLoaded)) {
                                break;
                            }
                        }

                    }
                }
                break;
            // values is {type, maker, size}; after this load the list holds this size's rows plus
            // checked rows kept from earlier loads.
            case 3:
                try 
                {
                    loadTableItems(values, tableName, false);
                    StockItemTable.setItems(originalItems);
                    setTableModel();
                } catch (SQLException ex) 
                {
                    Logger.getLogger(Preload.class.getName()).log(Level.SEVERE, null, ex);
                }
                break;
        }
    }

    /**
     * Loads the next level's distinct values into mainLevel for a path of length 1 or 2, or item
     * names for length 3. selection is the column fetched and param the column filtered on; both
     * go into the SQL text and the path values are bound. Example: values {"makerA"}, param
     * "maker", selection "Type" gives "SELECT DISTINCT Type From items WHERE maker = ?" with
     * makerA bound.
     */
    private void getLevelItems(String param, String[] values, String tableName, String selection) throws SQLException {
        String query = "";
        CategoryTreeList.clear();
        boolean outermostExit = false;
        if (values.length == 1) {
            query = "SELECT DISTINCT " + selection + " From " + tableName + " WHERE " + param + " = ?";
            java.util.List<String> ls = StockPreload.LoadColumnGen(da, query,
                    new ParameterValue[]{new ParameterValue(param, JDBCType.VARCHAR, values[0])},
                    selection);
            for (String text : ls) {
                if (text != null) {

                    Type type = new Type(text);
                    for (int i = 0; i < mainLevel.getMakers().size(); i++) {
                        if (mainLevel.getMakers().get(i).getMaker().equals(values[0])) {
                            // A loaded maker already has its types in the model; the flag stops
                            // duplicates, although the query has already run.
                            if (mainLevel.getMakers().get(i).isLoaded) {
                                outermostExit = true;
                                break;
                            }
                            mainLevel.getMakers().get(i).getTypes().add(type);
                            break;
                        }
                    }
                }
                if (outermostExit) {
                    break;
                }
            }

        } else if (values.length == 2) {
            query = "SELECT DISTINCT " + selection + " From " + tableName + " WHERE " + param + " = ?" + " and Maker=?";
            for (int i = 0; i < mainLevel.getMakers().size(); i++) {
                if (mainLevel.getMakers().get(i).getMaker().equals(values[0])) {
                    for (int j = 0; j < mainLevel.getMakers().get(i).getTypes().size(); j++) {
                        if (mainLevel.getMakers().get(i).getTypes().get(j).getType().equals(values[1])) {
                            java.util.List<String> ls = StockPreload.LoadColumnGen(da, query,
                                    new ParameterValue[]{new ParameterValue(param, JDBCType.VARCHAR, values[1]),
                                        new ParameterValue("Maker", JDBCType.VARCHAR, values[0])},
                                    selection);
                            for (String text : ls) {
                                if (text != null) {
                                    // Same guard for a loaded type: the sizes are not added a
                                    // second time.
                                    if (mainLevel.getMakers().get(i).getTypes().get(j).isLoaded) {
                                        outermostExit = true;
                                        break;
                                    }
                                    Size sizeObj = new Size(text);
                                    mainLevel.getMakers().get(i).getTypes().get(j).getSizes().add(sizeObj);
                                }
                            }
                            break;
                        }
                        if (outermostExit) {
                            break;
                        }
                    }

                    break;
                }
            }

        } else if (values.length == 3) {
            // Length-3 paths use {type, maker, size} order, like loadTableItems; names are
            // appended to the size's cache without checking isLoaded.
            query = "SELECT DISTINCT " + selection + " From " + tableName + " WHERE Maker=? and Type=? and Size=?";
            for (int i = 0; i < mainLevel.getMakers().size(); i++) {
                if (mainLevel.getMakers().get(i).getMaker().equals(values[1])) {
                    for (int j = 0; j < mainLevel.getMakers().get(i).getTypes().size(); j++) {
                        if (mainLevel.getMakers().get(i).getTypes().get(j).getType().equals(values[0])) {
                            for (int k = 0; k < mainLevel.getMakers().get(i).getTypes().get(j).getSizes().size(); k++) {
                                if (mainLevel.getMakers().get(i).getTypes().get(j).getSizes().get(k).getSize().equals(values[2])) {
                                    java.util.List<String> ls = StockPreload.LoadColumnGen(da, query,
                                            new ParameterValue[]{new ParameterValue("Maker", JDBCType.VARCHAR, values[1]),
                                                new ParameterValue("Type", JDBCType.VARCHAR, values[0]),
                                                new ParameterValue("Size", JDBCType.VARCHAR, values[2])},
                                            selection);
                                    for (String text : ls) {
                                        if (text != null) {
                                            mainLevel.getMakers().get(i).getTypes().get(j).getSizes().get(k).getListStringObject().add(text);
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
            }

        }
    }
    
    
    /**
     * Checks every row of the current copy when the box becomes selected; clearing the box leaves
     * rows unchanged. The header check box from setTableModel handles both directions.
     */
    @FXML
    private void SelectAllCheckBoxOnAction(ActionEvent event) 
    {
        if(SelectAllCheckBox.isSelected() && originalItems != null)
        {
            for(StockItem si : originalItems)
            {
                si.setIsActive(true);
            }
        }
    }

    /**
     * Saves the checked rows of the current copy; each gets the main data access and a "Pieces"
     * unit with factor 1. In embedded mode, rows already in the pane's keepItemList are marked
     * Unchanged, and keepItemList entries that are no longer checked are appended marked Removed,
     * so one update call applies both. Nothing happens when no row is checked.
     */
    private void comitTodb()
    {
        getCheckedItems();
        tempOriginalItems = FXCollections.observableArrayList();
        if (originalItems != null) {
            for (StockItem stockItem : originalItems) {
                if (stockItem.getIsActive()) {
                    // Saving goes through santa.da, while the unit is built with the lookup access
                    // da.
                    stockItem.setDbAccess(super.santa.da);
                    stockItem.setParentUnit(new Unit("Pieces", 1f, da));
                    tempOriginalItems.add(stockItem);
                }
            }
        }
                
        if(tempOriginalItems.size() > 0)
        {
                stockItemList = new StockItemList(super.santa.da);
                stockItemList.getOriginalList().addAll(tempOriginalItems);
                try
                {
                    if(ParentConfigPagePane != null && ParentConfigPagePane.keepItemList != null)
                    {
                        for(StockItem item : stockItemList.getOriginalList())
                        {
                            // contains relies on StockItem's equality to decide whether a row was
                            // already kept.
                            if(ParentConfigPagePane.keepItemList.getOriginalList().contains(item))
                                item.setState(ObjectState.Unchanged);
                        }
                        for(StockItem item : ParentConfigPagePane.keepItemList.getOriginalList())
                        {
                            if(!stockItemList.getOriginalList().contains(item))
                            {
                                item.setState(ObjectState.Removed);
                                item.setDbAccess(super.santa.da);
                                stockItemList.getOriginalList().add(item);
                            }
                        }
                    }
                    stockItemList.update();
                    if(ParentConfigPagePane != null)
                    {
                        // keepItemList is rebuilt from new StockItem objects on santa.da, copying
                        // code, prices, name, maker, company, unit, size and type from the saved
                        // rows.
                        ParentConfigPagePane.keepItemList.getOriginalList().clear();
                        StockItem temp;
                        for(StockItem object : stockItemList.getOriginalList())
                        {
                            temp = new StockItem(super.santa.da);
                            temp.setItemCode(object.getItemCode());
                            temp.setCostPrice(object.getCostPrice());
                            temp.setName(object.getName());
                            temp.setMaker(object.getMaker());
                            temp.setParentCompany(object.getParentCompany());
                            temp.setParentUnit(object.getParentUnit());
                            temp.setSellingPrice(object.getSellingPrice());
                            temp.setSize(object.getSize());
                            temp.setType(object.getType());
                            ParentConfigPagePane.keepItemList.getOriginalList().add(temp);
                        }
                    }
                    // When the table is showing this list, clearing it also empties the table.
                    this.originalItems.clear();
                    
                    // Success is reported only in standalone mode; errors go to the main page when
                    // there is one, otherwise to the configuration pane.
                    if(mainPage != null)
                        mainPage.showNotification(NotificationType.Success, "Operation Successful", this);
                    
                }catch(Exception ex)
                {
                    if(mainPage != null)
                        mainPage.showNotification(NotificationType.Error, ex.getMessage(), this);
                    else
                        ParentConfigPagePane.Notification(NotificationType.Error, ex.getMessage(), this);
                }
        }
    }
    
    @FXML
    private void SearchButtonOnAction(ActionEvent event)
    {
        Search();
    }
    
    /**
     * When makers are shown, clears the tree, table, working list and model, so checked rows are
     * dropped as well. Empty text then reloads all makers; other text loads the makers that
     * StockPreload.LoadColumn returns for it.
     */
    private void Search()
    {
        // mainLevel is still null if loadMainGroup has never run.
        if (mainLevel == null) 
        {
            mainLevel = new StockPreload();
        }
        
        String SearchValue = SearchTextField.getText();
        if (root.getChildren().size() > 0)
        {
            // The table shows originalItems, so this clears that list too.
            StockItemTable.getItems().clear();
            root.getChildren().clear();
            CategoryTableList.clear();
            mainLevel.getMakers().clear();
        }
        
        if( "".equals(SearchValue))
        {
            loadMainGroup();
            return;
        }
        
        mainGroups.clear();
        for (String preload : StockPreload.LoadColumn(da, "SELECT DISTINCT maker FROM items WHERE ", SearchTextField.getText())) 
        {
            mainLevel.getMakers().add(new Maker(preload));
        }
        setUpMainGroup();
    }
    
    @FXML
    private void TrimListButtonOnAction(ActionEvent event)
    {
        trimList();
    }
    
    /**
     * Removes from originalItems every row whose name is not among the checked names, e.g. rows A
     * checked and B unchecked leave only A. Rows are read through StockItemTable.getItems() while
     * removing from originalItems; the indexes agree because the table is always given
     * originalItems, and decrementing i keeps the next row from being skipped. Matching is by
     * name, so an unchecked row that shares a name with a checked one is kept.
     */
    public void trimList()
    {
        boolean isThere;
        selectedItems.clear();
        getCheckedItems();
        for(int i = 0; i < StockItemTable.getItems().size(); i++)
        {
            isThere = false;
            for(int j = 0; j < selectedItems.size(); j++)
            {
                if( StockItemTable.getItems().get(i).getName() == null? selectedItems.get(j) == null : StockItemTable.getItems().get(i).getName().equals(selectedItems.get(j)))
                    isThere = true;
            }
            if(!isThere)
            {
                originalItems.remove(i);
                i--;
            }
        }
    }
    
    /**
     * Header check box action: sets isActive on every displayed row to the box's state, checking
     * or unchecking all of them; the bound cell boxes follow.
     */
    EventHandler<ActionEvent> handler = new EventHandler<ActionEvent>() {
        @Override
        public void handle(ActionEvent event) {
            CheckBox cb = (CheckBox)event.getSource();
            TableColumn column = (TableColumn)cb.getUserData();
            if (cb.isSelected())
            {
                for(int i = 0; i < StockItemTable.getItems().size(); i++)
                {
                    StockItemTable.getItems().get(i).isActiveProperty().set(true);
                }
            }else
            {
                for(int i = 0; i < StockItemTable.getItems().size(); i++)
                {
                    StockItemTable.getItems().get(i).isActiveProperty().set(false);
                }
            }
    }};
        /**
         * Header check box of the Selected column, replaced each time setTableModel runs.
         */
        CheckBox cb;
    /**
     * Binds Name to each StockItem's name property and Selected to its isActive property. It puts
     * a new unchecked header box on the Selected column and uses CheckBoxTableCell so each cell
     * edits isActive directly. Runs after every load, which resets the header box.
     */
    private void setTableModel()
    {
        NameCol.setCellValueFactory(new PropertyValueFactory("name"));
        SelectedCol.setCellValueFactory(new PropertyValueFactory("isActive"));
        
        cb = new CheckBox();
        cb.setOnAction(handler);
        SelectedCol.setGraphic(cb);
        
        SelectedCol.setCellFactory(new Callback<TableColumn<StockItem, Boolean>, TableCell<StockItem, Boolean>>() {
            public TableCell<StockItem, Boolean> call(TableColumn<StockItem, Boolean> p) {
                return new CheckBoxTableCell<>();
            }
        });
        
        StockItemTable.getColumns().setAll(NameCol, SelectedCol);
    }
    
    /**
     * Cell showing a check box bound both ways to the row's BooleanProperty, so a click changes
     * the item and an item change shows in the cell; a value that is not a BooleanProperty leaves
     * the box unbound.
     */
    static public class CheckBoxTableCell<S, T> extends TableCell<S, T> {

    private final CheckBox checkBox;
    private ObservableValue<T> ov;

    public CheckBoxTableCell() {
        this.checkBox = new CheckBox();
        this.checkBox.setAlignment(Pos.CENTER);
        setAlignment(Pos.CENTER);
        setGraphic(checkBox);
    }

    @Override
    public void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else {
            setGraphic(checkBox);
            // Cells are reused for other rows, so the old row's binding is removed before binding
            // the new one; otherwise one box would drive two items.
            if (ov instanceof BooleanProperty) {
                checkBox.selectedProperty().unbindBidirectional((BooleanProperty) ov);
            }
            // Uses the row's observable instead of item, because item is a plain value that cannot
            // be written back.
            ov = getTableColumn().getCellObservableValue(getIndex());
            if (ov instanceof BooleanProperty) {
                checkBox.selectedProperty().bindBidirectional((BooleanProperty) ov);
            }
        }
    }
}

    /**
     * UIParent hook; commits exactly as the Populate button does.
     */
    @Override
    void completeControl() {
        comitTodb();
    }

    /**
     * Delegates to mainPage, which is set only in standalone mode.
     */
    @Override
    void closeNotification() {
        mainPage.closeNotification();
    }
}
