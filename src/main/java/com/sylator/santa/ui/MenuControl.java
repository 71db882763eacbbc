/*
 * Builds the main menu screen and routes each menu choice to a content pane. The constructor first
 * fills tileContainer with dashboard tiles counted from mainPage.saleList. It then adds MenuCard
 * buttons to container and wires them, along with the FXML buttons, to private menu methods. Each
 * menu method creates a new ContextMenu in the shared contextMenu field, adds only the MenuItems
 * that the current role passes in TempRoleManagement, attaches handlers, and ends by calling
 * setClickContext to pop the menu up at its button. A typical handler builds or reuses a pane,
 * places it through mainPage, logs any exception and then calls setBottomVisibilityTrue.
 */
package com.sylator.santa.ui;

import com.jfoenix.controls.JFXButton;
import com.sylator.santa.SaleStatus;
import com.sylator.santa.UserType;
import com.sylator.santa.report.JRViewerFxController;
import com.sylator.santa.report.ReportType;

import eu.hansolo.tilesfx.Tile;
import eu.hansolo.tilesfx.TileBuilder;
import eu.hansolo.tilesfx.addons.Indicator;
import eu.hansolo.tilesfx.chart.ChartData;
import eu.hansolo.tilesfx.skins.BarChartItem;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;

import net.sf.jasperreports.engine.JRException;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Main menu screen. It builds the dashboard tiles and the row of menu cards, and opens a
 * role-filtered context menu for each card. Each menu entry swaps a pane into the centre of the
 * MainPage.
 */
public class MenuControl extends UIControlBase {

    @FXML
    private Button btnTest;
    @FXML
    private HBox hbRow1;
    @FXML
    private HBox hbRow2;
    /**
     * Opens the purchasing menu and anchors it in setClickContext. The four FXML buttons after it
     * have their visibility set from role checks, but this one does not, so every role can open
     * the purchasing menu. Which entries it shows still depends on the role.
     */
    @FXML
    private Button btnPurchaseRequest;
    /**
     * Opens the approval menu and serves as its popup anchor. The constructor shows it only when
     * canCreateApprovalTemplate passes for the current role.
     */
    @FXML
    private Button btnApproval;
    /**
     * Opens the vendor menu. The constructor shows it only when canCreateSupplier passes for the
     * current role.
     */
    @FXML
    private Button btnSupplier;

    /**
     * Opens the new-item menu. The constructor shows it only when canCreateProduct passes for the
     * current role.
     */
    @FXML
    private Button btnNewProduct;
    /**
     * Opens the cross dock menu. The constructor shows it only when canCreateCrossDock passes for
     * the current role.
     */
    @FXML
    private Button btnCrossDock;

    /**
     * Receives the dashboard tiles from setTiles. setTiles clears it before adding, so after each
     * call it holds exactly the five tiles that call just built.
     */
    @FXML
    private FlowPane tileContainer;

    @FXML
    private BarChart<String, Number> channelChart;
    @FXML
    private CategoryAxis xAxisChannel;
    @FXML
    private NumberAxis yaxisChannel;
    /**
     * These JFXButton fields are not FXML-injected. The constructor copies each one from the btn
     * of the MenuCard it builds, and the menu methods later pass them to setClickContext as popup
     * anchors.
     */
    private JFXButton btnB2B;
    private JFXButton btnTransfer;
    private JFXButton btnReport;
    private JFXButton btnSale;

    private JFXButton btnStockItem;
    private JFXButton btnSettings;
    @FXML
    private FlowPane container;

    @FXML
    private VBox vbContainer;
    /**
     * Only its width is read here, to drive container's wrap length. It must be injected before
     * the constructor body runs, or the binding throws a NullPointerException.
     */
    @FXML
    private SplitPane split;

    /**
     * Returns a new list each call with five fixed names, so callers can modify it without
     * affecting later calls.
     */
    public ObservableList<String> top5ProductSold() {
        // The five names are literal strings in fixed order. Nothing here derives them from
        // mainPage.saleList or any other sales data, so the list is the same whatever has been
        // sold.
        return FXCollections.observableArrayList(
                "Itel",
                "Samsung",
                "Infinix",
                "ASUS",
                "Redmi"
        );
    }

    /**
     * setTiles reassigns five of these fields on every call, so they refer to the most recent
     * tiles. The tiles actually on screen are tileContainer's children.
     */
    Tile businessDayTile, top5SaleChartTile, happinessTile, totalNoOfSaleTile, saleSyncstatusTile, channelbarChartTile;

    /**
     * Builds the five dashboard tiles and puts them into tileContainer. It assumes tileContainer
     * is already injected and mainPage.saleList is loaded.
     */
    public void setTiles() {
        // Every tile gets the same 240 by 200 preferred size, so the FlowPane lays them out as
        // equal cells that wrap into rows.
        final double width = 240;
        final double height = 200;

        // Fixed sample values for the donut tile. They do not come from the sales list.
        ChartData chartData1 = new ChartData("Item 1", 24, Tile.GREEN);
        ChartData chartData2 = new ChartData("Item 2", 10, Tile.BLUE);
        ChartData chartData3 = new ChartData("Item 3", 12, Tile.RED);
        ChartData chartData4 = new ChartData("Item 4", 13, Tile.YELLOW_ORANGE);

        // The date tile takes no value from mainPage. Apart from its title and size, its only
        // settings are the larger text and the black background, so what it displays is left to
        // the DATE skin itself.
        businessDayTile = TileBuilder.create()
                .skinType(Tile.SkinType.DATE)
                .prefSize(width, height)
                .textSize(Tile.TextSize.BIGGER)
                .title("Business Date")
                .backgroundColor(Color.BLACK)
                .build();

        // Its segments are the four ChartData entries above, 24, 10, 12 and 13, whatever
        // mainPage.saleList holds. The text string set on it never shows, because
        // textVisible(false) hides it.
        top5SaleChartTile = TileBuilder.create()
                .skinType(Tile.SkinType.DONUT_CHART)
                .prefSize(width, height)
                .title("DonutChart Tile")
                .textSize(Tile.TextSize.BIGGER)
                .text("Some \u00cftext")
                .backgroundColor(Color.NAVY)
                .textVisible(false)
                .chartData(chartData1, chartData2, chartData3, chartData4)
                .build();
        // Tile to display number of sales
        totalNoOfSaleTile = TileBuilder.create()
                .skinType(Tile.SkinType.CHARACTER)
                .prefSize(width, height)
                .title("Sales")
                .textSize(Tile.TextSize.NORMAL)
                .titleAlignment(TextAlignment.CENTER)
                .description(mainPage.saleList.getOriginalList().size() + " Sales")
                .backgroundColor(Color.INDIGO)
                .build();

        //Tile to display sales Sync status
        Indicator leftGraphics = new Indicator(Tile.GREEN);
        // All three lamps are switched on unconditionally, so each lamp stays lit even when its
        // count is zero. The lamps do not signal anything beyond what the numbers already show.
        leftGraphics.setOn(true);
        Indicator middleGraphics = new Indicator(Tile.PINK);
        middleGraphics.setOn(true);
        Indicator rightGraphics = new Indicator(Tile.RED);
        rightGraphics.setOn(true);
        // Sync status tile. Left counts synced sales whose manual status is COMPLETED. Right
        // counts synced sales whose status is PENDING. Middle counts every sale not yet synced.
        // For example, 10 synced sales with 6 completed and 3 pending, plus 2 unsynced sales, show
        // left 6, middle 2 and right 3. Every synced sale needs a non-null manual status, because equals
        // is called on it.
        saleSyncstatusTile = TileBuilder.create()
                .skinType(Tile.SkinType.STATUS)
                .prefSize(width, height)
                .backgroundColor(Color.web("#800080"))
                .title("Sales")
                .textSize(Tile.TextSize.BIGGER)
                .description("Sync. Status")
                .leftValue(mainPage.saleList.getOriginalList().stream().filter((it) -> it.getSyncFlag() && it.getManualSaleStatus().equals(SaleStatus.COMPLETED.name())).count())
                .rightValue(mainPage.saleList.getOriginalList().stream().filter((it) -> it.getSyncFlag() && it.getManualSaleStatus().equals(SaleStatus.PENDING.name())).count())
                .middleValue(mainPage.saleList.getOriginalList().stream().filter((it) -> !it.getSyncFlag()).count())
                .leftText("Successful")
                .middleText("Pending")
                .rightText("Fail")
                .leftGraphics(leftGraphics)
                .middleGraphics(middleGraphics)
                .rightGraphics(rightGraphics)
                .text("Text")
                .build();

        //Channel Tile
        int noB2B = mainPage.saleList.getOriginalList().stream().filter(sale -> sale.getB2B()).collect(Collectors.toList()).size();
        // Each sale lands in exactly one of the two counts, so noB2B + noRetail always equals the
        // total shown on the sales tile. For example, 12 sales with 4 flagged B2B give 4 and 8.
        int noRetail = mainPage.saleList.getOriginalList().stream().filter(sale -> !sale.getB2B()).collect(Collectors.toList()).size();

        // Retail is passed before B2B, so the bar tile lists Retail first. The two int counts
        // computed from the sales list become the bar values.
        final BarChartItem barChartItemRetail = new BarChartItem("Reail", noRetail, Tile.BLUE);
        final BarChartItem barChartItemB2B = new BarChartItem("B2B", noB2B, Tile.PINK);
        // decimals(0) shows the bar values as whole numbers, which suits counts. With 8 retail and
        // 4 B2B sales the bars read 8 and 4 rather than 8.00 and 4.00.
        channelbarChartTile = TileBuilder.create()
                .skinType(Tile.SkinType.BAR_CHART)
                .prefSize(width, height)
                .textSize(Tile.TextSize.BIGGER)
                .backgroundColor(Color.web("#008080"))
                .title("Sales By Channels")
                .barChartItems(barChartItemRetail, barChartItemB2B)
                .decimals(0)
                .build();

        // Gaps and padding are both 5 px. Two tiles side by side therefore need 5 + 240 + 5 + 240
        // + 5 = 495 px of width, and three need 740 px.
        tileContainer.setHgap(5);
        tileContainer.setVgap(5);
        // Centre alignment centres each row's content, so a partly filled last row sits in the
        // middle rather than at the left edge.
        tileContainer.setAlignment(Pos.CENTER);
        tileContainer.setCenterShape(true);
        tileContainer.setPadding(new Insets(5));
        // Clearing first means a repeat call replaces the tiles instead of appending a second set.
        tileContainer.getChildren().clear();
        // The add order is the display order: date, sales count, sync status, channel chart, then
        // the donut. The donut tile is built second but still shows last.
        tileContainer.getChildren().addAll(businessDayTile, totalNoOfSaleTile, saleSyncstatusTile, channelbarChartTile, top5SaleChartTile);

        ObservableList<PieChart.Data> pieChartData
                = FXCollections.observableArrayList(
                        new PieChart.Data("B2B", 30),
                        new PieChart.Data("Retail", 70)
                );
    }

    /**
     * Set once by the constructor. Every handler reads the current user, scene list and layout
     * regions through it.
     */
    MainPage mainPage = null;
    // List of child page left navigation

    SalesPane salesPane = null;
    /**
     * Pane fields keep the last instance opened from the menus. Only the sales, customer payment,
     * preload and unit panes are reused when they are non-null.
     */
    SalesPaneB2B salesPaneB2B = null;
    /**
     * Both the Sales Report and the Stock Report entries write this field, so it holds whichever
     * of the two report panes was opened most recently.
     */
    ReportPane dailySaleReportPane = null;
    SalesReturnPane salesReturnPane = null;
    /**
     * Cached: the Customer Payment handler creates it only while the field is null, and registers
     * it in santa's scene list only if it is not already there.
     */
    CustomerPaymentPane customerPayment = null;
    /**
     * Replaced on every Stock Item click. That handler removes the old instance from santa's scene
     * list before building the new one, so this field and the list entry normally refer to the
     * same pane.
     */
    StockItemPane stockItem = null;
    StockItemListPane stockItemListTable = null;
    StoreListPane storeListPane = null;
    TransferPane transferPane = null;
    AdminTransfer transferPaneAdmin = null;
    AdminTransferView transferPaneAdminView = null;
    StockVisibility storeVisibilityPane = null;
    AdminSalesView saleReturnPaneAudit = null;
    InventoryMovement inventoryMovement = null;

    Preload preload = null;
    ExpensesPane expensesPane = null;

    IncomePane incomePane = null;

    CompanyPane companyPane = null;

    RolePane rolePane = null;

    UnitPane unitPane = null;

    CustomerPane customerPane = null;
    AdminMailConfig adminMailConfig = null;
    DataReload dataReload = null;
    ApprovalPane approvalPane = null;
    SupplierPane supplierPane = null;
    NewProductPane newProductPane = null;
    CrossDockPane crossDockPane = null;
    PurchaseOrderPane purchaseOrderPane = null;
    PurchaseRequestApprovalPane purchaseOrderAOrderPane = null;

    PurchaseOrderPaneViewerPane purchaseOrderPaneViewerPane = null;

    PurchaseDeliveryNotePane purchaseDeliveryNotePane = null;

    PurchaseOrderClosePane purchaseOrderClosePane = null;

    SerialGeneratorPane serialGeneratorPane = null;

    POActionMapPane pOActionMapPane = null;
    PurchaseOrderPaneViewerSummary purchaseOrderPaneViewerSummary = null;
    PaymentBatchPane paymentBatchPane = null;
    SalesPaneAdmin salesPaneAdmin = null;
    AdminPaymentBatchPane adminPaymentBatchPane = null;
    TransferReleasePane transferReleasePane = null;
    StockItemListPaneB2B stockItemB2BPane = null;

    TransferPaneB2B transferB2B = null;
    
    PromoVoucher promoVoucherPane=null;

    /**
     * Holds the last category report viewer that was opened, and is replaced on each open.
     */
    JRViewerFxController jRViewerFxController = null;
    Menu menu = new Menu();
    /**
     * Rebuilt by every menu method just before setClickContext shows it.
     */
    ContextMenu contextMenu = null;

    /**
     * Shared by every instance. Changing it affects the icons of all menus built afterwards.
     */
    public static float iconSize = 32;

    /**
     * The FXML fields used here (container, split, tileContainer) must already be non-null when
     * this body runs. The Sale card is added only for users who can make sales or see global
     * sales. The other cards are always added.
     */
    public MenuControl(MainPage mainPage) throws URISyntaxException {
        this.mainPage = mainPage;
        // Must run after mainPage is assigned, because setTiles reads mainPage.saleList. The tile
        // counts are read only here, so they stay fixed until setTiles is called again.
        setTiles();
        // getResourceAsStream resolves relative to this class's package, so the image must sit
        // next to MenuControl.
        ImageView imageView = new ImageView(new Image(getClass().getResourceAsStream("sale-item.png")));
        // The six card icons are all fitted to 50 by 50, whatever the size of the image file, so
        // the cards line up with icons of equal size.
        imageView.setFitHeight(50);
        imageView.setFitWidth(50);
        // UserType.valueOf throws IllegalArgumentException when the role description matches no
        // constant by exact, case-sensitive name. Every role check in this class relies on that
        // match.
        if (TempRoleManagement.canMakeSale(UserType.valueOf(mainPage.currentUser.getRoleDescription())) || TempRoleManagement.canSeeGlobalSales(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // The card is built from mainPage.santa, the icon, its label and a fourth string that
            // differs per card. After the card is added to container, only its btn is used by this
            // class.
            MenuCard saleCard = new MenuCard(mainPage.santa, imageView, "Make Sale", "Tomato");
            // btnSale stays null when the role check above fails. sale() is reached only through
            // this button's handler.
            btnSale = saleCard.btn;
            // Added before any other card, so when the role allows it, Make Sale is the first card
            // in the row.
            container.getChildren().add(saleCard);
            btnSale.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    sale();
                }
            });
        }
        // Transfer

        imageView = new ImageView(new Image(getClass().getResourceAsStream("trolley.png")));
        imageView.setFitHeight(50);
        imageView.setFitWidth(50);

        // Transfer and B2B cards load the same icon resource. Each card gets its own ImageView,
        // since one node cannot appear in two places in the scene graph.
        MenuCard transCard = new MenuCard(mainPage.santa, imageView, "Transfer", "Orange");
        // Only the button is kept in a field. The card itself stays reachable through container's
        // children.
        btnTransfer = transCard.btn;
        container.getChildren().add(transCard);
        //B2B

        imageView = new ImageView(new Image(getClass().getResourceAsStream("trolley.png")));
        imageView.setFitHeight(50);
        imageView.setFitWidth(50);

        MenuCard B2BCard = new MenuCard(mainPage.santa, imageView, "B2B", "Green");
        // btnB2B becomes the anchor the B2B menu pops up at. Like the other card buttons, it gets
        // its handler further down.
        btnB2B = B2BCard.btn;
        container.getChildren().add(B2BCard);
        //Stock Item
        imageView = new ImageView(new Image(getClass().getResourceAsStream("stock-item.png")));
        imageView.setFitHeight(50);
        imageView.setFitWidth(50);
        MenuCard stockCard = new MenuCard(mainPage.santa, imageView, "STOCK ITEM", "Gray");
        btnStockItem = stockCard.btn;
        container.getChildren().add(stockCard);
        //Report

        imageView = new ImageView(new Image(getClass().getResourceAsStream("reports.png")));
        imageView.setFitHeight(50);
        imageView.setFitWidth(50);
        MenuCard reportCard = new MenuCard(mainPage.santa, imageView, "REPORT", "Violet");
        btnReport = reportCard.btn;
        container.getChildren().add(reportCard);
        //Setting

        imageView = new ImageView(new Image(getClass().getResourceAsStream("setting.png")));
        imageView.setFitHeight(50);
        imageView.setFitWidth(50);
        MenuCard settingCard = new MenuCard(mainPage.santa, imageView, "SETTINGS", "DodgerBlue");
        btnSettings = settingCard.btn;
        // Settings is the last card added, so it always ends the row of cards.
        container.getChildren().add(settingCard);

        // Each card handler calls its menu method on every click, and the method builds its
        // ContextMenu anew. Role checks and item lists are therefore evaluated fresh each time a
        // card is pressed.
        btnSettings.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                settings();
            }
        });
        btnStockItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                stockItem();
            }
        });
        btnTransfer.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                transfer();
            }
        });

        btnB2B.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                b2b();
            }
        });

        // Cards wrap at 80% of the split pane's width and follow it on resize. A 1000 px split
        // wraps at 800 px.
        container.prefWrapLengthProperty().bind(split.widthProperty().multiply(0.8));

        btnReport.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                report();
            }
        });
        // These five FXML buttons get lambdas rather than anonymous classes, and both forms
        // register an ActionEvent handler in the same way. If any of these buttons was not
        // injected, this code throws NullPointerException and construction fails.
        btnPurchaseRequest.setOnAction(event -> purchaseRequest());
        btnApproval.setOnAction(event -> approval());
        btnSupplier.setOnAction(event -> supplier());
        btnNewProduct.setOnAction(event -> newItem());
        btnCrossDock.setOnAction(event -> crossDock());
        // The role is resolved once here for the four visibility calls below. The menu methods
        // instead call UserType.valueOf again for each check.
        UserType userType = UserType.valueOf(mainPage.currentUser.getRoleDescription());
        // setVisible(false) hides a button, but in a JavaFX layout the hidden node still keeps its
        // slot unless it is also made unmanaged, and nothing here does that. A hidden button can
        // leave a gap.
        btnApproval.setVisible(TempRoleManagement.canCreateApprovalTemplate(userType));
        btnSupplier.setVisible(TempRoleManagement.canCreateSupplier(userType));
        btnNewProduct.setVisible(TempRoleManagement.canCreateProduct(userType));
        btnCrossDock.setVisible(TempRoleManagement.canCreateCrossDock(userType));

    }

    // Shows the current context menu at the button's screen position
    private void setClickContext(Button btn) {
        // Precondition: the button must already be attached to a scene inside a shown window. Each
        // menu method must assign a fresh contextMenu before calling here, or the previous menu is
        // shown again.
        Scene scene = btn.getScene();

        // Window getX and getY are the window's own position in screen coordinates, the first of
        // the three offsets that are summed below.
        Point2D windowCoord = new Point2D(scene.getWindow().getX(), scene.getWindow().getY());
        // Scene getX and getY give the scene's offset inside its window, such as the space taken
        // by decorations above and left of the content.
        Point2D sceneCoord = new Point2D(scene.getX(), scene.getY());
        // localToScene(0, 0) maps the button's own top-left corner into scene coordinates. This
        // includes any nesting inside containers and any transforms on its parents.
        Point2D nodeCoord = btn.localToScene(0.0, 0.0);
        // Screen position of the button's top-left corner: window origin, plus the scene's offset
        // inside the window, plus the button's position in the scene. For example, a window at
        // (100, 50), a scene offset of (8, 31) and a button at (20, 200) give (128, 281).
        // Math.round keeps the point on whole pixels.
        double clickX = Math.round(windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX());
        double clickY = Math.round(windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY());

        // The owner is the main stage rather than the button's window, so the popup follows that
        // stage.
        contextMenu.show(mainPage.santa.stage, clickX, clickY);
    }

    /**
     * New-item menu, shown at btnNewProduct. It has a single Product entry.
     */
    private void newItem() {
        menu = new Menu();
        // A fresh ContextMenu replaces the one from the last menu opened, so items from other
        // menus never carry over into this one.
        contextMenu = new ContextMenu();
        MenuItem product = new MenuItem("Product");
        // Glyph icons come from the fontAwesome factory, which is not declared in this class. They
        // are coloured here and sized by the shared static iconSize, so a change to iconSize
        // affects the next menu built.
        product.setGraphic(fontAwesome.create(FontAwesome.Glyph.CART_ARROW_DOWN).color(Color.web("#394264")).size(iconSize));

        contextMenu.getItems().addAll(product);
        product.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // A new NewProductPane is built on every click and overwrites the field.
                    // Nothing here reuses the previous instance or removes it from any list.
                    newProductPane = new NewProductPane(mainPage.santa);
                    // This entry sets the top bar, the title and the centre content by hand rather
                    // than through setContent.
                    mainPage.pnlPositioning.getTop().setVisible(true);
                    mainPage.lbllTittle.setText(newProductPane.title);
                    mainPage.hbCenter.setContent(newProductPane);
                } catch (Exception ex) {
                    // Logging with a null message records only the exception and its stack trace
                    // at SEVERE. This code shows the user no dialog, so the failure is visible
                    // only in the log.
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Runs after the try block, so the bottom bar is shown even when building the pane
                // fails and the exception is only logged.
                mainPage.setBottomVisibilityTrue();
            }
        });
        // The single-entry menu opens at the new-item button. That button is visible only for
        // roles that pass canCreateProduct.
        setClickContext(btnNewProduct);
    }

    /**
     * Vendor menu, shown at btnSupplier. The icon is loaded from an absolute classpath path.
     */
    private void supplier() {
        menu = new Menu();
        contextMenu = new ContextMenu();
        MenuItem supplier = new MenuItem("Vendor");
        // Image(String) resolves a string with no URL scheme as a classpath path. The icon must
        // therefore be packaged under com/sylator/santa/ui/Images, and it is loaded again on every
        // call.
        supplier.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/transfertruck.png")));
        contextMenu.getItems().addAll(supplier);
        supplier.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Unlike the new-item entry, this one hands the new pane to
                    // mainPage.setContent instead of setting the title and centre content by hand.
                    supplierPane = new SupplierPane(mainPage.santa);
                    mainPage.setContent(supplierPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        setClickContext(btnSupplier);
    }

    /**
     * Cross dock menu, shown at btnCrossDock. It has a single entry.
     */
    private void crossDock() {
        menu = new Menu();
        contextMenu = new ContextMenu();
        MenuItem crossDock = new MenuItem("Cross Dock");
        crossDock.setGraphic(fontAwesome.create(FontAwesome.Glyph.MARS_DOUBLE).color(Color.BROWN).size(iconSize));
        contextMenu.getItems().addAll(crossDock);
        crossDock.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Built fresh on each click and placed through setContent, the same flow as
                    // the vendor entry. A failing constructor leaves crossDockPane holding the
                    // previous instance.
                    crossDockPane = new CrossDockPane(mainPage.santa);
                    mainPage.setContent(crossDockPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        setClickContext(btnCrossDock);
    }

    /**
     * Builds the Sales menu from role checks. Items are created for several actions, but only
     * those added to contextMenu below appear in it.
     */
    private void sale() {

        // Both the menu field and contextMenu are reset here, but only contextMenu is populated
        // and shown.
        menu = new Menu();
        contextMenu = new ContextMenu();
        Image image = new Image("/com/sylator/santa/ui/Images/make_sale.png");
        MenuItem makeSale = new MenuItem("Make Sale Retail ");
        makeSale.setGraphic(fontAwesome.create(FontAwesome.Glyph.CART_PLUS).color(Color.web("#394264")).size(iconSize));
        // Labelled Sales Detail, this entry opens a new SalesReturnPane on every click. It is
        // added together with Make Sale Retail under the same permission.
        MenuItem saleReturn = new MenuItem("Sales Detail");
        saleReturn.setGraphic(fontAwesome.create(FontAwesome.Glyph.CART_ARROW_DOWN).color(Color.GREEN).size(iconSize));

        MenuItem customerPaymentMenuItem = new MenuItem("Customer Payment");

        MenuItem paymentBatchadmin = new MenuItem("Payment Batching(Admin)");
        paymentBatchadmin.setGraphic(fontAwesome.create(FontAwesome.Glyph.MONEY).color(Color.GREY).size(iconSize));
        MenuItem paymentBatch = new MenuItem("Payment Batching");
        paymentBatch.setGraphic(fontAwesome.create(FontAwesome.Glyph.MONEY).color(Color.LIGHTGREEN).size(iconSize));
        MenuItem makeSaleB2B = new MenuItem("Make Sale B2B");
        makeSaleB2B.setGraphic(fontAwesome.create(FontAwesome.Glyph.CART_PLUS).color(Color.DEEPPINK).size(iconSize));
        MenuItem makeSaleAdmin = new MenuItem("Make Sale(Admin)");
        makeSaleAdmin.setGraphic(fontAwesome.create(FontAwesome.Glyph.CART_PLUS).color(Color.RED).size(iconSize));
        MenuItem saledetailAudit = new MenuItem("Sale Information");
        saledetailAudit.setGraphic(fontAwesome.create(FontAwesome.Glyph.SHOPPING_CART).color(Color.PINK).size(iconSize));
        //promo
         MenuItem promoVoucherItem = new MenuItem("Promo Voucher");
        promoVoucherItem.setGraphic(fontAwesome.create(FontAwesome.Glyph.CREDIT_CARD).color(Color.FORESTGREEN).size(iconSize));

        // Order of the checks sets the order of the entries: global sale information, then make
        // sale and sales detail, then promo vouchers.
        if (TempRoleManagement.canSeeGlobalSales(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // Worked example: a role that passes canSeeGlobalSales and canMakeSale and no other
            // check gets, in order, Sale Information, Make Sale Retail, Sales Detail, Make Sale
            // B2B and Payment Batching.
            contextMenu.getItems().addAll(saledetailAudit);
        }
        if (TempRoleManagement.canMakeSale(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // Both entries hang on the same make-sale permission.
            contextMenu.getItems().addAll(makeSale, saleReturn);
        }
        if (TempRoleManagement.canSeePromo(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // The promo entry sits between the two make-sale groups because the canMakeSale check
            // is split in two around it. Moving this block changes the visible order.
            contextMenu.getItems().add(promoVoucherItem);
        }
        if (TempRoleManagement.canMakeSale(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().addAll(makeSaleB2B, paymentBatch);
        }
        if (TempRoleManagement.canSeePaymentBatch(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // When both batching checks pass, the admin batching entry comes after the plain one.
            // The two entries open different panes, AdminPaymentBatchPane and PaymentBatchPane.
            contextMenu.getItems().add(paymentBatchadmin);
        }
        if (TempRoleManagement.canMakeAdminSale(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // Added last, so Make Sale(Admin) is always the bottom entry when the role passes
            // canMakeAdminSale.
            contextMenu.getItems().add(makeSaleAdmin);
        }
        
        promoVoucherItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Each click builds a new PromoVoucher, and the field keeps only the latest
                    // one. If the constructor throws, the field keeps the previous pane and
                    // setContent is skipped.
                    promoVoucherPane = new PromoVoucher(mainPage.santa);
                    mainPage.setContent(promoVoucherPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        paymentBatch.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    paymentBatchPane = new PaymentBatchPane(mainPage.santa);
                    mainPage.setContent(paymentBatchPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        paymentBatchadmin.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    adminPaymentBatchPane = new AdminPaymentBatchPane(mainPage.santa);
                    mainPage.setContent(adminPaymentBatchPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        saledetailAudit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // AdminSalesView is given the whole MainPage rather than mainPage.santa,
                    // unlike most panes opened from this menu.
                    saleReturnPaneAudit = new AdminSalesView(mainPage);
                    mainPage.setContent(saleReturnPaneAudit, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        makeSaleB2B.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // The B2B sales pane is created once and reused, so its state survives when
                    // the menu is reopened. The contains check below registers it in santa's scene
                    // list only once.
                    if (salesPaneB2B == null) {
                        salesPaneB2B = new SalesPaneB2B(mainPage.santa);
                    }
                    mainPage.setContent(salesPaneB2B, true);
                    if (!mainPage.santa.getScenes().contains(salesPaneB2B)) {
                        mainPage.santa.getScenes().add(salesPaneB2B);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        makeSaleAdmin.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // A new admin sales pane is built on each click. The previous instance is
                    // removed from the scene list first, so only the current one stays registered.
                    mainPage.santa.getScenes().remove(salesPaneAdmin);
                    // If this constructor throws, the old admin pane has already been removed from
                    // the scene list, while the field still refers to it and nothing is re-added.
                    salesPaneAdmin = new SalesPaneAdmin(mainPage.santa);
                    mainPage.setContent(salesPaneAdmin, true);
                    if (!mainPage.santa.getScenes().contains(salesPaneAdmin)) {
                        mainPage.santa.getScenes().add(salesPaneAdmin);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        makeSale.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // The retail sales pane is cached in the same way as the B2B pane. Most other
                    // entries build a new pane on every click.
                    if (salesPane == null) {
                        salesPane = new SalesPane(mainPage.santa);
                    }
                    mainPage.setContent(salesPane, true);
                    if (!mainPage.santa.getScenes().contains(salesPane)) {
                        mainPage.santa.getScenes().add(salesPane);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        saleReturn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    salesReturnPane = new SalesReturnPane(mainPage.santa);
                    mainPage.setContent(salesReturnPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        customerPaymentMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Cached like the retail and B2B sales panes, so whatever the payment pane
                    // holds survives reopening until this MenuControl is discarded.
                    if (customerPayment == null) {
                        customerPayment = new CustomerPaymentPane(mainPage.santa);
                    }
                    mainPage.setContent(customerPayment, true);
                    if (!mainPage.santa.getScenes().contains(customerPayment)) {
                        mainPage.santa.getScenes().add(customerPayment);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        customerPaymentMenuItem.setVisible(false);

        // Opens at the Sale card. This needs btnSale to be non-null, which the constructor's role
        // check guarantees whenever this handler exists.
        setClickContext(btnSale);
    }

    /**
     * Report menu. Only the role-gated entries appear, in this order.
     */
    private void report() {
        // Unlike the first four menu methods, this one leaves the menu field untouched and only
        // replaces contextMenu.
        contextMenu = new ContextMenu();
        MenuItem salesReport = new MenuItem("Sales Report");
        salesReport.setGraphic(fontAwesome.create(FontAwesome.Glyph.BUILDING).color(Color.BURLYWOOD).size(iconSize));
        MenuItem creditRptmenu = new MenuItem("Credit Sales Report");
        creditRptmenu.setGraphic(fontAwesome.create(FontAwesome.Glyph.AREA_CHART).color(Color.GREEN).size(iconSize));
        MenuItem stockRpt = new MenuItem("Stock Report");
        stockRpt.setGraphic(fontAwesome.create(FontAwesome.Glyph.BUILDING_ALT).color(Color.DEEPSKYBLUE).size(iconSize));
        MenuItem transferRpt = new MenuItem("Transfer Report");
        transferRpt.setGraphic(fontAwesome.create(FontAwesome.Glyph.CUBES).color(Color.CADETBLUE).size(iconSize));
        MenuItem productCategoryItem = new MenuItem("Product Category Report");
        productCategoryItem.setGraphic(fontAwesome.create(FontAwesome.Glyph.CUBES).color(Color.CADETBLUE).size(iconSize));

        MenuItem salesCategoryItem = new MenuItem("Sales Category Report");
        salesCategoryItem.setGraphic(fontAwesome.create(FontAwesome.Glyph.CART_ARROW_DOWN).color(Color.CORAL).size(iconSize));

        // The Sales Report is tied to the make-sale permission.
        if (TempRoleManagement.canMakeSale(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // Worked example: a role passing only canMakeSale and canSeeStockReport gets Sales
            // Report then Stock Report. A role passing every check gets Sales Report, Stock
            // Report, Credit Sales Report, Transfer Report, Sales Category Report and Product
            // Category Report.
            contextMenu.getItems().addAll(salesReport);
        }
        if (TempRoleManagement.canSeeStockReport(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().addAll(stockRpt);
        }
        if (TempRoleManagement.canSeeCreditSales(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().add(creditRptmenu);
        }
        if (TempRoleManagement.canSeeTransferReport(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().add(transferRpt);
        }
        if (TempRoleManagement.canGenerateSalesProductCategoryReport(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // One check adds both category entries, with Sales Category before Product Category,
            // which is the reverse of the order in which they are built above.
            contextMenu.getItems().addAll(salesCategoryItem, productCategoryItem);
        }
        // The transfer and credit viewers are held only in locals, unlike the category viewers,
        // which are kept in jRViewerFxController.
        transferRpt.setOnAction((event) -> {
            try {
                // A new JRViewerFxController for the report type is built on each click and passed
                // straight to setContent. Any exception from it is caught and logged.
                JRViewerFxController transfer = new JRViewerFxController(mainPage.santa, ReportType.Tansfer);
                mainPage.setContent(transfer, true);
            } catch (Exception ex) {
                Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
            }
            mainPage.setBottomVisibilityTrue();
        });

        creditRptmenu.setOnAction((event) -> {
            try {
                JRViewerFxController creditRpt = new JRViewerFxController(mainPage.santa, ReportType.CreditSale);
                mainPage.setContent(creditRpt, true);
            } catch (Exception ex) {
                Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
            }
            mainPage.setBottomVisibilityTrue();
        });

        salesCategoryItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    jRViewerFxController = new JRViewerFxController(mainPage.santa, ReportType.SaleByCategory);
                    mainPage.setContent(jRViewerFxController, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        productCategoryItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    jRViewerFxController = new JRViewerFxController(mainPage.santa, ReportType.ProductByCategory);
                    mainPage.setContent(jRViewerFxController, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        salesReport.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Only JRException and IOException are caught here. Any other exception leaves
                    // the handler before setBottomVisibilityTrue runs.
                    dailySaleReportPane = new ReportPane(mainPage.santa, ReportType.DailySalesSummary);
                    mainPage.setContent(dailySaleReportPane, true);
                } catch (JRException | IOException ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        stockRpt.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Like the Sales Report entry, this catches only JRException and IOException,
                    // and it writes the same dailySaleReportPane field, replacing a Sales Report
                    // pane if one was open.
                    dailySaleReportPane = new ReportPane(mainPage.santa, ReportType.StockList);
                    mainPage.setContent(dailySaleReportPane, true);
                } catch (JRException | IOException ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        setClickContext(btnReport);
    }

    /**
     * Approval menu, shown at btnApproval. Both entries are added for every role.
     */
    private void approval() {
        contextMenu = new ContextMenu();
        Image image = null;
        MenuItem approvalMenu = new MenuItem("Approval Template");
        image = new Image("/com/sylator/santa/ui/Images/likependind.png");
        // The template entry uses an image icon, while the mapping entry below uses a glyph. Each
        // menu build creates a new ImageView, so no node is shared between menus.
        approvalMenu.setGraphic(new ImageView(image));
        MenuItem poMaplMenu = new MenuItem("Template Mapping");
        image = new Image("/com/sylator/santa/ui/Images/likependind.png");
        poMaplMenu.setGraphic(fontAwesome.create(FontAwesome.Glyph.COGS).color(Color.DARKORANGE).size(iconSize));
        poMaplMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // A new POActionMapPane is built on each click and placed through setContent.
                    pOActionMapPane = new POActionMapPane(mainPage.santa);
                    mainPage.setContent(pOActionMapPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        approvalMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // A new ApprovalPane is built on each click. Failures are logged and the
                    // bottom bar is still shown.
                    approvalPane = new ApprovalPane(mainPage.santa);
                    mainPage.setContent(approvalPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        // Template first, then mapping. The addAll order is the menu order.
        contextMenu.getItems().addAll(approvalMenu, poMaplMenu);
        setClickContext(btnApproval);

    }

    /**
     * Stock menu. A new ContextMenu is built on every click, so role checks are re-evaluated each
     * time it opens.
     */
    private void stockItem() {
        contextMenu = new ContextMenu();
        Image image = null;
        // My Inventory opens StockItemListPane, while the Stock Item entry opens StockItemPane.
        // The two are different panes with separate fields.
        MenuItem stockItemMenuItemTable = new MenuItem("My Inventory");
        stockItemMenuItemTable.setGraphic(fontAwesome.create(FontAwesome.Glyph.LIST_ALT).color(Color.BROWN).size(iconSize));
        MenuItem inventoryMovementMenu = new MenuItem("Inventory Movement");
        inventoryMovementMenu.setGraphic(fontAwesome.create(FontAwesome.Glyph.CAR).color(Color.ALICEBLUE).size(iconSize));
        MenuItem stockItemMenuItem = new MenuItem("Stock Item");
        MenuItem storeListMenuItem = new MenuItem("Store List");
        storeListMenuItem.setGraphic(fontAwesome.create(FontAwesome.Glyph.COLUMNS).color(Color.PURPLE).size(iconSize));
        MenuItem storevisibility = new MenuItem("Stock Visibility");
        storevisibility.setGraphic(fontAwesome.create(FontAwesome.Glyph.BINOCULARS).color(Color.BLUEVIOLET).size(iconSize));
        MenuItem transferRelease = new MenuItem("Transfer Release");
        transferRelease.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/transfer_store.png")));
        MenuItem transfer = new MenuItem("Transfer");
        transfer.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/transfer_store.png")));
        MenuItem transferAdmin = new MenuItem("Transfer(Admin Approve)");
        transferAdmin.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/transfer_admin.png")));
        MenuItem transferAdminView = new MenuItem("Transfer(Admin View)");
        transferAdminView.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/transfer_admin_view.png")));
        MenuItem preloadItem = new MenuItem("Preload");

        MenuItem serialItem = new MenuItem("Serial Generator");
        serialItem.setGraphic(fontAwesome.create(FontAwesome.Glyph.BARCODE).color(Color.BURLYWOOD).size(iconSize));

        // These three entries appear for every role. The transfer and serial items built above are
        // reached from the Transfer and purchasing menus instead.
        contextMenu.getItems().addAll(storevisibility, storeListMenuItem, inventoryMovementMenu);
        // Inserted at index 0, so store users see "My Inventory" above the three entries that
        // everyone gets.
        if (TempRoleManagement.storeOnly(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().add(0, stockItemMenuItemTable);
            // Worked example: a store-only role sees My Inventory, Stock Visibility, Store List,
            // Inventory Movement, Stock Item and Preload. Any other role sees only the middle
            // three.
            contextMenu.getItems().addAll(stockItemMenuItem, preloadItem);
        }

        inventoryMovementMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    inventoryMovement = new InventoryMovement(mainPage.santa);
                    mainPage.setContent(inventoryMovement, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        transferRelease.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    transferReleasePane = new TransferReleasePane(mainPage.santa);
                    mainPage.setContent(transferReleasePane, true);

                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        serialItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {

                    serialGeneratorPane = new SerialGeneratorPane(mainPage.santa);

                    mainPage.setContent(serialGeneratorPane, true);

                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        stockItemMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // If the StockItemPane constructor throws, the old pane has already been
                    // removed from the scene list, while the stockItem field still refers to it.
                    mainPage.santa.getScenes().remove(stockItem);
                    stockItem = new StockItemPane(mainPage.santa);
                    mainPage.setContent(stockItem, true);
                    // Added without a contains check, because the remove above has just taken out
                    // the previous instance from this entry and the new pane cannot yet be in the
                    // list.
                    mainPage.santa.getScenes().add(stockItem);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        stockItemMenuItemTable.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // A new list pane is built on each click. Only the store-only role gets this
                    // entry, as the first item.
                    stockItemListTable = new StockItemListPane(mainPage.santa);
                    mainPage.setContent(stockItemListTable, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        storevisibility.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Stock Visibility is one of the three entries added for every role, and it is
                    // rebuilt fresh on each click.
                    storeVisibilityPane = new StockVisibility(mainPage.santa);
                    mainPage.setContent(storeVisibilityPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        transfer.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    transferPane = new TransferPane(mainPage.santa);

                    mainPage.setContent(transferPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        transferAdmin.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    transferPaneAdmin = new AdminTransfer(mainPage.santa);
                    mainPage.setContent(transferPaneAdmin, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        transferAdminView.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    transferPaneAdminView = new AdminTransferView(mainPage.santa);
                    mainPage.setContent(transferPaneAdminView, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        storeListMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    storeListPane = new StoreListPane(mainPage.santa);
                    mainPage.setContent(storeListPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        preloadItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Preload is created once, with a null first argument and this MainPage, and
                    // then reused on later clicks.
                    if (preload == null) {
                        preload = new Preload(null, mainPage);
                    }
                    mainPage.setContent(preload, true);
                    // The contains check keeps a reused Preload from being added to santa's scene
                    // list a second time when the entry is clicked again.
                    if (!mainPage.santa.getScenes().contains(preload)) {
                        mainPage.santa.getScenes().add(preload);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        // Opens at the Stock Item card after all handlers are attached. Attaching them later would
        // still work, since the menu is not interactive until shown.
        setClickContext(btnStockItem);
    }

    /**
     * B2B menu. Both entries depend on the same transfer permission. Without it the menu opens
     * with no items.
     */
    private void b2b() {
        // The B2B menu is rebuilt on each click, like the others, so a role change between clicks
        // would be picked up.
        contextMenu = new ContextMenu();
        MenuItem menuStockItem = new MenuItem("Stock Item");
        menuStockItem.setGraphic(fontAwesome.create(FontAwesome.Glyph.LIST_ALT).color(Color.BROWN).size(iconSize));
        MenuItem transfer = new MenuItem("Transfer");
        transfer.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/transfer_store.png")));
        menuStockItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // A new B2B stock list pane is built on each click, with no caching or
                    // scene-list registration.
                    stockItemB2BPane = new StockItemListPaneB2B(mainPage.santa);
                    mainPage.setContent(stockItemB2BPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        transfer.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    transferB2B = new TransferPaneB2B(mainPage.santa);
                    mainPage.setContent(transferB2B, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        // A single check adds both entries, stock item before transfer. It is the same
        // canCreateTransfer check that gates the Transfer entry in the transfer menu.
        if (TempRoleManagement.canCreateTransfer(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().addAll(menuStockItem, transfer);
        }
        // Shown even when no entry was added.
        setClickContext(btnB2B);
    }

    /**
     * Transfer menu. Only the admin view and create-transfer entries are ever added. Which ones
     * appear depends on the two role checks.
     */
    private void transfer() {
        contextMenu = new ContextMenu();
        MenuItem transferRelease = new MenuItem("Transfer Release");
        transferRelease.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/transfer_store.png")));
        MenuItem transfer = new MenuItem("Transfer");
        transfer.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/transfer_store.png")));
        MenuItem transferAdmin = new MenuItem("Transfer(Admin Approve)");
        transferAdmin.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/transfer_admin.png")));
        MenuItem transferAdminView = new MenuItem("Transfer(Admin View)");
        transferAdminView.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/transfer_admin_view.png")));
        // Worked example: a role passing canSeeGlobalTransferView and canApproveTransfer but not
        // canCreateTransfer gets Transfer(Admin View), Transfer Release and Transfer(Admin
        // Approve). Adding canCreateTransfer inserts Transfer after Admin View.
        if (TempRoleManagement.canSeeGlobalTransferView(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().addAll(transferAdminView);

        }
        if (TempRoleManagement.canCreateTransfer(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().addAll(transfer);
        }
        // The same global-view check as above is repeated here so that Transfer Release lands
        // after the Transfer entry rather than next to Admin View.
        if (TempRoleManagement.canSeeGlobalTransferView(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().add(transferRelease);
        }
        if (TempRoleManagement.canApproveTransfer(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // Added last, so Transfer(Admin Approve) is always the bottom entry when the role may
            // approve transfers.
            contextMenu.getItems().add(transferAdmin);
        }

        transferRelease.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    transferReleasePane = new TransferReleasePane(mainPage.santa);
                    mainPage.setContent(transferReleasePane, true);

                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        transfer.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // This handler and the Transfer handler in stockItem both write transferPane,
                    // so the field holds whichever transfer pane was opened last.
                    transferPane = new TransferPane(mainPage.santa);

                    mainPage.setContent(transferPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        transferAdmin.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    transferPaneAdmin = new AdminTransfer(mainPage.santa);
                    mainPage.setContent(transferPaneAdmin, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        transferAdminView.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    transferPaneAdminView = new AdminTransferView(mainPage.santa);
                    mainPage.setContent(transferPaneAdminView, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        setClickContext(btnTransfer);
    }

    /**
     * Purchasing menu, opened from btnPurchaseRequest. The handlers here set the title, the centre
     * content and the top bar directly instead of going through setContent.
     */
    private void purchaseRequest() {
        // Rebuilt on every click. Which items appear depends on five separate checks, three
        // through TempRoleManagement and two by exact role-name comparison.
        contextMenu = new ContextMenu();

        MenuItem purchaseOrderItem = new MenuItem("Purchase Order");
        purchaseOrderItem.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/porder.png")));
        MenuItem purchaseDeliveryItem = new MenuItem("Purchase Delivery Note");
        purchaseDeliveryItem.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/deliveryNoteView.png")));

        MenuItem purchaseOrderItemApprove = new MenuItem("Purchase Order(Approve)");
        purchaseOrderItemApprove.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/purchase-books.png")));
        MenuItem purchaseOrderView = new MenuItem("Purchase Order(View)");
        purchaseOrderView.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/porderView.png")));
        MenuItem purchaseOrderCancel = new MenuItem("Purchase Order(Cancel)");
        purchaseOrderCancel.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/poCancel.png")));
        MenuItem purchaseInvoiceItem = new MenuItem("Purchase Invoice");
        purchaseInvoiceItem.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/pinvoice.png")));
        MenuItem purchaseView = new MenuItem("Purchase View Summary");
        purchaseView.setGraphic(new ImageView(new Image("/com/sylator/santa/ui/Images/pinvoice.png")));
        MenuItem serialItem = new MenuItem("Serial Generator");
        serialItem.setGraphic(fontAwesome.create(FontAwesome.Glyph.BARCODE).color(Color.BURLYWOOD).size(iconSize));

        // The approve entry is gated by the transfer-approval permission, not a purchasing one.
        if (TempRoleManagement.canApproveTransfer(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // When present, the approve entry is the first item in the purchasing menu.
            contextMenu.getItems().add(purchaseOrderItemApprove);
        }
        // The order view and the summary view are shown to every role.
        contextMenu.getItems().addAll(purchaseOrderView, purchaseView);
        if (TempRoleManagement.canCreatePurchaseRequest(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // Even with purchase-request permission, warehouse users and auditors do not get the
            // create entry. The comparison is against the enum constant names.
            if (!mainPage.currentUser.getRoleDescription().equals(UserType.WhareHouseUser.name())) {
                // The nested checks amount to one condition: the role string equals neither
                // WhareHouseUser nor Auditor. Both comparisons are exact and case-sensitive.
                if (!mainPage.currentUser.getRoleDescription().equals(UserType.Auditor.name())) {
                    contextMenu.getItems().addAll(purchaseOrderItem);
                }
            }
        }
        // Only an exact Administrator role string gets the cancel entry. No TempRoleManagement
        // check is involved.
        if (mainPage.currentUser.getRoleDescription().equals(UserType.Administrator.name())) {
            // Worked example: an Administrator that passes canApproveTransfer,
            // canCreatePurchaseRequest and canInbound gets seven entries: Approve, View, View
            // Summary, Purchase Order, Cancel, Delivery Note and Serial Generator.
            contextMenu.getItems().addAll(purchaseOrderCancel);
        }
        if (TempRoleManagement.canInbound(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // Delivery note then serial generator, both gated by canInbound and always the last
            // two entries when present.
            contextMenu.getItems().addAll(purchaseDeliveryItem, serialItem);
        }
        purchaseView.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    purchaseOrderPaneViewerSummary = new PurchaseOrderPaneViewerSummary(mainPage.santa);
                    // Same three steps as setContent would cover, done by hand: show the top bar,
                    // set the title from the pane, then place the pane in the centre.
                    mainPage.pnlPositioning.getTop().setVisible(true);
                    mainPage.lbllTittle.setText(purchaseOrderPaneViewerSummary.title);
                    mainPage.hbCenter.setContent(purchaseOrderPaneViewerSummary);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        purchaseOrderCancel.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // The title label is read from the pane's title field right after
                    // construction, so the title shown is whatever the constructor left there.
                    purchaseOrderClosePane = new PurchaseOrderClosePane(mainPage.santa);
                    mainPage.pnlPositioning.getTop().setVisible(true);
                    mainPage.lbllTittle.setText(purchaseOrderClosePane.title);
                    mainPage.hbCenter.setContent(purchaseOrderClosePane);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        serialItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // The same serial generator pane is also reachable from stockItem's menu
                    // setup, and both handlers write serialGeneratorPane.
                    serialGeneratorPane = new SerialGeneratorPane(mainPage.santa);
                    mainPage.pnlPositioning.getTop().setVisible(true);
                    mainPage.lbllTittle.setText(serialGeneratorPane.title);
                    mainPage.hbCenter.setContent(serialGeneratorPane);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        purchaseDeliveryItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Built fresh per click, with the top bar, title and centre set by hand, as in
                    // the other purchasing entries.
                    purchaseDeliveryNotePane = new PurchaseDeliveryNotePane(mainPage.santa);
                    mainPage.pnlPositioning.getTop().setVisible(true);
                    mainPage.lbllTittle.setText(purchaseDeliveryNotePane.title);
                    mainPage.hbCenter.setContent(purchaseDeliveryNotePane);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        purchaseOrderView.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    purchaseOrderPaneViewerPane = new PurchaseOrderPaneViewerPane(mainPage.santa);
                    mainPage.pnlPositioning.getTop().setVisible(true);
                    mainPage.lbllTittle.setText(purchaseOrderPaneViewerPane.title);
                    mainPage.hbCenter.setContent(purchaseOrderPaneViewerPane);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        purchaseOrderItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Opens a new PurchaseOrderPane. This entry is added only for roles that pass
                    // the purchase-request check and are neither warehouse users nor auditors.
                    purchaseOrderPane = new PurchaseOrderPane(mainPage.santa);
                    mainPage.pnlPositioning.getTop().setVisible(true);
                    mainPage.lbllTittle.setText(purchaseOrderPane.title);
                    mainPage.hbCenter.setContent(purchaseOrderPane);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        purchaseInvoiceItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // This handler only shows the bottom bar. It builds no pane and changes neither
                // the title nor the centre content.
                mainPage.setBottomVisibilityTrue();
            }
        });

        purchaseOrderItemApprove.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // The inner catch logs failures while building and placing the pane. The outer
                    // catch covers only the first setBottomVisibilityTrue call, and
                    // setBottomVisibilityTrue runs again after it either way.
                    try {
                        purchaseOrderAOrderPane = new PurchaseRequestApprovalPane(mainPage.santa);
                        mainPage.pnlPositioning.getTop().setVisible(true);
                        mainPage.lbllTittle.setText(purchaseOrderAOrderPane.title);
                        mainPage.hbCenter.setContent(purchaseOrderAOrderPane);
                    } catch (Exception ex) {
                        Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    mainPage.setBottomVisibilityTrue();
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        setClickContext(btnPurchaseRequest);
    }

    /**
     * Settings menu. Entries are added from role checks first and then hidden by exact role name.
     * A hidden item stays in the list but is not displayed.
     */
    private void settings() {
        // The settings menu is rebuilt on each click, so the show and hide decisions below are
        // made anew each time.
        contextMenu = new ContextMenu();
        Image image = null;
        MenuItem SyncSetting = new MenuItem("Sync Setting");
        SyncSetting.setGraphic(fontAwesome.create(FontAwesome.Glyph.REFRESH).color(Color.SKYBLUE).size(iconSize));
        MenuItem company = new MenuItem("Company");
        company.setGraphic(fontAwesome.create(FontAwesome.Glyph.BRIEFCASE).color(Color.FUCHSIA).size(iconSize));
        MenuItem userRoleItem = new MenuItem("Role and User");
        userRoleItem.setGraphic(fontAwesome.create(FontAwesome.Glyph.USERS).color(Color.YELLOWGREEN).size(iconSize));

        MenuItem customer = new MenuItem("Customer");
        customer.setGraphic(fontAwesome.create(FontAwesome.Glyph.USER_PLUS).color(Color.BROWN).size(iconSize));

        MenuItem supplier = new MenuItem("Supplier");
        MenuItem unit = new MenuItem("Unit");
        // Labelled Approvals, this entry opens AdminMailConfig. It is added only for admin-only
        // roles and hidden again for sales persons and sales managers.
        MenuItem adminUser = new MenuItem("Approvals");
        image = new Image("/com/sylator/santa/ui/Images/admin_user.png");
        adminUser.setGraphic(new ImageView(image));
        MenuItem dataLoad = new MenuItem("Data Reload");
        dataLoad.setGraphic(fontAwesome.create(FontAwesome.Glyph.DATABASE).color(Color.DARKORCHID).size(iconSize));

        dataLoad.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    dataReload = new DataReload(mainPage.santa);
                    mainPage.setContent(dataReload, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        // storeOnly gates both Sync Setting here and Customer further down.
        if (TempRoleManagement.storeOnly(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            // Worked example: a role passing storeOnly, canSeeCompany and canSeeDataReload but not
            // adminOnly gets Sync Setting, Company, Role and User, Customer and Data Reload, in
            // that order.
            contextMenu.getItems().addAll(SyncSetting);
        }
        if (TempRoleManagement.canSeeCompany(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().add(company);
        }
        if (TempRoleManagement.adminOnly(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().add(adminUser);
        }
        // Role and User is added for every role.
        contextMenu.getItems().addAll(userRoleItem);
        if (TempRoleManagement.storeOnly(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().addAll(customer);
        }
        if (TempRoleManagement.canSeeDataReload(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
            contextMenu.getItems().add(dataLoad);
        }

        // Sales persons never see Company, Sync Setting or Approvals, even if a role check above
        // added them.
        if (mainPage.currentUser.getRoleDescription().equals(UserType.SalesPerson.name())) {
            // Worked example: for a SalesPerson whose checks added Sync Setting, Company, Role and
            // User and Customer, only Role and User and Customer remain visible.
            company.setVisible(false);
            SyncSetting.setVisible(false);
            adminUser.setVisible(false);
        }
        // Sales managers keep Company and Sync Setting but never see Approvals.
        if (mainPage.currentUser.getRoleDescription().equals(UserType.SalesManager.name())) {
            adminUser.setVisible(false);
        }
        SyncSetting.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // The sync settings pane is held in a local only, so no field keeps it after
                    // the handler returns.
                    SyncSettingPane syncSettingPane = new SyncSettingPane(mainPage.santa);
                    mainPage.setContent(syncSettingPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        company.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // CompanyPane is given two null arguments followed by the MainPage, unlike
                    // most panes here, which take mainPage.santa.
                    companyPane = new CompanyPane(null, null, mainPage);
                    mainPage.setContent(companyPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        userRoleItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // RolePane is given two null arguments followed by mainPage.santa, whereas
                    // CompanyPane receives the MainPage itself.
                    rolePane = new RolePane(null, null, mainPage.santa);
                    mainPage.setContent(rolePane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        customer.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    customerPane = new CustomerPane(mainPage.santa);
                    mainPage.setContent(customerPane, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });

        unit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // Unit pane is cached and registered once, the same way as the sales panes.
                    if (unitPane == null) {
                        unitPane = new UnitPane(mainPage);
                    }
                    mainPage.setContent(unitPane, true);
                    if (!mainPage.santa.getScenes().contains(unitPane)) {
                        mainPage.santa.getScenes().add(unitPane);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        unit.setVisible(false);

        adminUser.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                try {
                    // A new AdminMailConfig is built on each click and placed through setContent.
                    // Failures are logged and the bottom bar is still shown.
                    adminMailConfig = new AdminMailConfig(mainPage.santa);
                    mainPage.setContent(adminMailConfig, true);
                } catch (Exception ex) {
                    Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                }
                mainPage.setBottomVisibilityTrue();
            }
        });
        // The menu opens at the top-left corner of the Settings card button.
        setClickContext(btnSettings);
    }
}
