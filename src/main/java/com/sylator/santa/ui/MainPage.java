/*
 * Hosts the main window: the constructor loads today's sales and the pending manual sales, wires
 * the top-bar buttons (logout, application info and a two-step close of business) and puts the
 * tile menu into the central scroll pane. Other pages are swapped into that same pane through
 * setContent, showChild and previous, which follow santa's scene list or a page's mainParent and
 * fall back to the menu. The constructor registers the page on santa.mainpage, so later code
 * reaches it there. Messages go through showNotification, which chooses a toast or an inline
 * Yes/No banner by type, and showNotificationRequest, which counts new approved and cancelled
 * requests on two badge buttons.
 */
package com.sylator.santa.ui;

import com.sylator.santa.ManualPendingStatus;
import com.sylator.santa.NameValueObject;
import com.sylator.santa.Request;
import com.sylator.santa.RequestStatus;
import com.sylator.santa.Sale;
import com.sylator.santa.SaleStatus;
import com.sylator.santa.UserType;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.RequestDataList;
import com.sylator.santa.list.SaleList;
import com.sylator.santa.list.StockItemList;

import java.net.URISyntaxException;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;

/**
 * Extends UIParent, whose da, currentUser, santa and notificationPane members are used here
 * without being declared.
 */
public class MainPage extends UIParent {

    @FXML
    private SplitMenuButton splitUser;

    @FXML
    private MenuItem logOut;

    @FXML
    public ScrollPane hbCenter;

    /**
     * Tile menu for the main page, built once in the constructor and shown again by backToMenu,
     * which reloads its tiles each time.
     */
    public MenuControl menuControl = null;
    ArrayList<UIParent> pages = new ArrayList<>();
    @FXML
    public Button btnMenu;
    @FXML
    public Button btnCloseBusiness;
    @FXML
    public Button btnFormClose;
    @FXML
    public Button btnSucccess;
    @FXML
    public Button btnCancel;
    @FXML
    public Button btnBusinessDate;

    @FXML
    public Label lbllTittle;

    @FXML
    StackPane stackPane;

    @FXML
    private Label lblNotificatn;

    @FXML
    private Label lblSuccess;

    @FXML
    private Label lblNotifCancel;

    @FXML
    private Label lblCompanyName;

    @FXML
    private Button btnNo;

    @FXML
    private ImageView imgLogo;

    @FXML
    private HBox hboxYesNo;

    @FXML
    private BorderPane topPanel;

    @FXML
    public BorderPane pnlPositioning;

    @FXML
    private Button btnYes;

    /**
     * Stopped, when set, each time the menu is shown or a notification is raised.
     */
    Timeline timeline;

    @FXML
    public Button btnPrev;

    @FXML
    public BorderPane hbBottom;
    /**
     * When true, previous() goes back to the menu instead of to the earlier entry in santa's scene
     * list. It starts true, and btnPrev sets it true again for any page without a parent.
     */
    boolean isToMenu = true;

    /**
     * Page most recently passed to setContent, or to showNotification with a non-null content.
     * showAppNotification does nothing while this is null.
     */
    public UIParent currentContent;
    public String notificationString;
    @FXML
    Dialog dialog;

    private ImageView ImgCloseBtn;
    int notificationTimeInSecond = 10;
    /**
     * Name/value pairs read from the SalesDimension table in the constructor. The list stays empty
     * if that query throws.
     */
    public List<NameValueObject> dimensions = new ArrayList<>();
    
    /**
     * saleList holds today's sales, newest invoice first. manualSaleList holds manual sales that
     * are not yet synced and are neither completed nor declined. loadSales rebuilds both lists,
     * and updateSalesList patches them.
     */
    public SaleList saleList = null;
    public SaleList manualSaleList = null;
    /**
     * The FXML fields are used right after super, so the parent constructor must have loaded
     * MainPage.fxml into them. santa's data access and current user must also be ready, since the
     * queries and the user-name lookup run here.
     */
    public MainPage(Santa santa) throws URISyntaxException {
        super("MainPage.fxml", santa);
        // Registered before any handler can run, so other pages can reach this one through
        // santa.mainpage.
        this.santa.mainpage = this;
        try {
            this.dimensions = StockItemList.selectAllNameValue(this.da, "SalesDimension", "Code", "Stream", "Name");
        } catch (SQLException ex) {
            // A failed query is only logged, and construction goes on with an empty dimension
            // list.
            Logger.getLogger(MainPage.class.getName()).log(Level.SEVERE, null, ex);
        }
        this.loadSales();

        lbllTittle.setText("Main Page");
        splitUser.setText(currentUser.getUserName());
        
        Button button = new Button("notification");
        // Creates a ControlsFX notification pane around a placeholder button and stores it in the
        // inherited notificationPane field.
        notificationPane = new org.controlsfx.control.NotificationPane(button);
        notificationPane.setPrefHeight(40);
        super.notificationPane = notificationPane;
        logOut.setOnAction((event) -> {
            try {
                santa.logOut();
            } catch (Exception ex) {
                Logger.getLogger(MainPage.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        );

        setCompanyName();
        
        // Opens a non-blocking utility dialog, owned by the main stage, that shows AppInfoPane and
        // offers only a Cancel button. A new Dialog is built on every click.
        btnBusinessDate.setOnAction((event) -> {

            try {
                dialog = new Dialog();
                dialog.initStyle(StageStyle.UTILITY);
                dialog.initOwner(santa.stage);
                dialog.setTitle("Application Information");
                dialog.setResizable(true);
                dialog.getDialogPane().setContent(new AppInfoPane(santa));
                dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
                dialog.show();
            } catch (Exception ex) {
                Logger.getLogger(MainPage.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        // Both prompts must be confirmed before the day is closed. Cancelling either prompt leaves
        // the company unchanged.
        btnCloseBusiness.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                dialog = new Dialog();

                SimpleDateFormat sfd = new SimpleDateFormat("dd/MM/yyyy");
                // The date in both prompts is the company's current business day, not the system
                // clock, formatted as day/month/year.
                String date = sfd.format(Date.valueOf(santa.currentUser.getParentCompany().getCurrentDay()));
                new PromptDialog(santa, "Close Business", "This concludes Sale for the day,you will not be able to"
                        + " make sale for today " + date + " again.", stackPane, new DlgInterface() {
                    @Override
                    public void ok() {

                        new PromptDialog(santa, "Confirm Business Close", "Are you sure you want to close business "
                                + "for today " + date + "?", stackPane, new DlgInterface() {
                                    @Override
                                    public void ok() {

                                        // previousDay and saved let the catch undo the in-memory
                                        // change only when the database update did not finish.
                                        Date previousDay = null;
                                        boolean saved = false;
                                        try {
                                            previousDay = Date.valueOf(santa.currentUser.getParentCompany().getCurrentDay());
                                            CompanyDataList companyDataList = new CompanyDataList(santa.da);
                                            santa.currentUser.getParentCompany().setCloseOfBusiness(true);
                                            // Moves the business day forward by one calendar day.
                                            // Calendar rolls over months and years, so the last
                                            // day of a month becomes the first day of the next.
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTime(Date.valueOf(santa.currentUser.getParentCompany().getCurrentDay()));
                                            calendar.add(Calendar.DATE, 1);
                                            santa.currentUser.getParentCompany().setCurrentDay(new java.sql.Date(calendar.getTime().getTime()).toLocalDate());
                                            // The company is added to the list's original list so
                                            // that update() writes it back. The closed flag is set
                                            // again just before the write.
                                            companyDataList.getOriginalList().add(santa.currentUser.getParentCompany());
                                            santa.currentUser.getParentCompany().setCloseOfBusiness(true);
                                            companyDataList.update();
                                            saved = true;
                                            // Log-out runs only after the update. If the update
                                            // throws, the catch logs and shows the error, puts the
                                            // day and closed flag back, and the user stays logged in.
                                            santa.logOut();
                                        } catch (Exception ex) {
                                            Logger.getLogger(MainPage.class.getName()).log(Level.SEVERE, null, ex);
                                            // If saved is already true, the exception came from
                                            // logOut, so the day and flag stay as they were
                                            // written.
                                            if (!saved) {
                                                if (previousDay != null) {
                                                    santa.currentUser.getParentCompany().setCurrentDay(previousDay.toLocalDate());
                                                }
                                                santa.currentUser.getParentCompany().setCloseOfBusiness(false);
                                                showNotification(NotificationType.Error, "The business day could not be closed. Please try again.", null);
                                            }
                                        }
                                    }

                                    @Override
                                    public void cancel() {
                                    }
                                });

                    }

                    @Override
                    public void cancel() {
                    }
                });
            }
        });

        menuControl = new MenuControl(this);
        menuControl.setTiles();
        hbCenter.setContent(menuControl);

        // The bottom bar is hidden while the menu shows. It is shown again when a page is opened,
        // through setBottomVisibilityTrue or previous.
        hbBottom.setVisible(false);

        btnMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                backToMenu();
            }

        });

        btnPrev.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // A top-level page always goes back to the menu. A child page goes through
                // previous() to its mainParent instead.
                if (!hasParent) {
                    isToMenu = true;
                }
                previous();
            }
        });
        // The badge buttons are set once at start-up from the requests flagged new. The normal top
        // panel is then placed in the positioning pane.
        showNotificationRequest();
        pnlPositioning.setTop(topPanel);
    }
    
    /**
     * Replaces both SaleList objects with fresh ones instead of clearing them, so code holding the
     * old lists keeps stale data.
     */
    public void loadSales() {
        saleList = new SaleList(da);
        manualSaleList = new SaleList(da);
        LocalDateTime now = LocalDateTime.now();
        
        // Today's window runs from local midnight to the last nanosecond of the day. The date
        // column is compared in epoch milliseconds, so both bounds go into the SQL text through
        // getTime().
        LocalDateTime start = now.with(LocalTime.MIN);
        java.sql.Timestamp startTime = java.sql.Timestamp.valueOf(start);

        LocalDateTime end = now.with(LocalTime.MAX);
        java.sql.Timestamp endTime = java.sql.Timestamp.valueOf(end);
        this.saleList.selectAll("Select * From Sale  where   \"date\" >= "+startTime.getTime()+" And \"date\" <="+endTime.getTime()+" ORDER by invoiceNumber DESC", da.getEmptyParameterValues());
        // Selects pending manual sales: unsynced (syncflag 0), with an empty saleId, isManual 1,
        // and a manualSaleStatus other than Completed or Declined. The parameters bind in the
        // order of the question marks.
        this.manualSaleList.selectAllFull("select * from Sale where syncflag = 0 and saleId='' "
                + "and isManual = ? and manualSaleStatus <> ? and manualSaleStatus <> ? ", 
                new ParameterValue[]{
                    new ParameterValue("isManual", JDBCType.INTEGER, 1),
                    new ParameterValue("manualSaleStatus", JDBCType.VARCHAR, ManualPendingStatus.Completed.name()),
                    new ParameterValue("manualSaleStatus", JDBCType.VARCHAR, ManualPendingStatus.Declined.name())}
        );
    }

    /**
     * Merges incoming sales by invoice number, and one sale can land in both lists.
     */
    public void updateSalesList(ArrayList<Sale> sales) {
        sales.forEach((t) -> {
            // A completed sale replaces the saleList entry with the same invoice number in place,
            // or is appended when there is none. For example, a completed invoice 42 overwrites
            // the existing invoice 42 and keeps its position. Sales with any other status leave
            // saleList alone.
            if (t.getSaleStatus().equals(SaleStatus.COMPLETED.name())) {
                Sale fountSale = this.saleList.getOriginalList().stream().filter(sale -> sale.getInvoiceNumber() == t.getInvoiceNumber()).findAny().orElse(null);
                if (fountSale != null) {
                    this.saleList.getOriginalList().set(this.saleList.getOriginalList().indexOf(fountSale), t);
                }
                else {
                    this.saleList.getOriginalList().add(t);
                }
            }
            // A sale whose manual status is not Completed is merged into manualSaleList. An
            // existing entry takes only the new approvals, sale status and rejecting user and
            // keeps its other fields. A new sale is appended as it is.
            if (!t.getManualSaleStatus().equals(ManualPendingStatus.Completed.name())) {
                
                Sale fountSale = this.manualSaleList.getOriginalList().stream().filter(sale -> sale.getInvoiceNumber() == t.getInvoiceNumber()).findAny().orElse(null);
                // saleCreated is set on the incoming sale even when only the existing entry is
                // updated.
                t.saleCreated = true;
                if (fountSale != null) {
                    fountSale.setApprovals(t.getApprovals());
                    fountSale.setSaleStatus(t.getSaleStatus());
                    fountSale.setSalesRejectedBy(t.getSalesRejectedBy());
                }
                else {
                    this.manualSaleList.getOriginalList().add(t);
                }
                // The manual-sales list view is refreshed only once the menu's sales pane has been
                // built.
                if (this.menuControl != null && this.menuControl.salesPane != null) {
                    this.menuControl.salesPane.listManualSales.refresh();
                }
            }
        });
    }
    /**
     * Creates the logo, company name, title, business-date and close buttons, the two round badge
     * buttons and the user menu in code, assigning each to the matching field.
     */
    private void buildTopBar() {

        HBox hbBusinessClose = new HBox();
        hbBusinessClose.prefWidth(400);
        hbBusinessClose.setSpacing(10);
        hbBusinessClose.setAlignment(Pos.CENTER);
        imgLogo = new ImageView();
        imgLogo.setFitHeight(30);
        imgLogo.setFitWidth(120);
        imgLogo.setPickOnBounds(true);
        imgLogo.setPreserveRatio(true);

        lblCompanyName = new Label();
        lblCompanyName.setPrefHeight(16);

        // Label placed on the top
        lblCompanyName.setStyle("-fx-text-fill: white");

        lblCompanyName.setFont(Font.font("Verdana", 15));
        lblCompanyName.setPadding(new Insets(0, 0, 0, 5));

        hbBusinessClose.getChildren().addAll(imgLogo, lblCompanyName);

        this.lbllTittle = new Label();
        lbllTittle.setStyle("-fx-text-fill: white;");
        lbllTittle.setFont(Font.font("System", FontWeight.BOLD, 14));

        BorderPane.setMargin(lbllTittle, new Insets(5, 0, 0, 0));

        HBox right = new HBox();
        BorderPane.setMargin(right, new Insets(5, 0, 3, 0));
        BorderPane.setAlignment(right, Pos.TOP_LEFT);

        btnBusinessDate = new Button();
        String css = "-fx-background-color:#7a0c5e,"
                + "linear-gradient(#fefafb, #fce8f0),"
                + "linear-gradient(#aa4b5b 0%, #752e3a 49%, #87515a 50%, #7a0c5e 100%);"
                + "-fx-background-insets: 0,1,2;"
                + "-fx-background-radius: 3,2,1;"
                + "-fx-padding: 3 30 3 30;"
                + "-fx-text-fill: white; "
                + "-fx-font-size: 16px;";
        btnBusinessDate.setStyle(css);
        HBox.setMargin(btnBusinessDate, new Insets(5, 0, 0, 0));

        btnCloseBusiness = new Button("Close Business");
        HBox.setMargin(btnBusinessDate, new Insets(5, 10, 0, 10));

        // A 5em radius with min and max sizes of 20px makes each badge a fixed 20 by 20 circle.
        String roundCss = "-fx-background-color: #349227;"
                + "-fx-background-radius: 5em; "
                + "-fx-min-width: 20px; "
                + "-fx-min-height: 20px;"
                + "-fx-max-width: 20px; "
                + "-fx-max-height: 20px;"
                + "-fx-text-fill: white;"
                + "-fx-font-size: 12px;";

        // notification buttons below
        btnSucccess = new Button();
        btnSucccess.setStyle(roundCss);
        lblSuccess = new Label();
        lblSuccess.setStyle("-fx-text-fill: white;");
        lblSuccess.setFont(Font.font("System", FontWeight.BOLD, 12));
        btnSucccess.setGraphic(lblSuccess);
        HBox.setMargin(btnSucccess, new Insets(5, 0, 0, 0));

        btnCancel = new Button();
        btnCancel.setStyle(roundCss);
        lblNotifCancel = new Label();
        lblNotifCancel.setStyle("-fx-text-fill: white;");
        lblNotifCancel.setFont(Font.font("System", FontWeight.BOLD, 12));
        btnCancel.setGraphic(lblSuccess);
        HBox.setMargin(btnSucccess, new Insets(5, 0, 0, 0));

        splitUser = new SplitMenuButton();
        logOut = new MenuItem("Logout");
        splitUser.getItems().add(logOut);
        BorderPane.setMargin(splitUser, new Insets(0, 0, 5, 0));

        right.getChildren().addAll(btnBusinessDate, btnCloseBusiness, btnSucccess, btnCancel, splitUser);
    }

    /**
     * Shows a five-second toast in the bottom right with the given count. Clicking it opens the
     * transfer screen that suits the user's role and shows the bottom bar.
     */
    public void showClosableNotification(int count) {
        Notifications notifications = Notifications
                .create()
                .title("Transfer Notification")
                .text("You have " + Integer.toString(count) + " New Notification")
                .graphic(new ImageView(new Image("/com/sylator/santa/ui/Images/transfertruck.png")))
                .hideAfter(Duration.seconds(5))
                .position(Pos.BOTTOM_RIGHT)
                .onAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        try {

                            // Warehouse-only roles get TransferReleasePane, and every other role
                            // gets TransferPane. If the role description matches no UserType name,
                            // valueOf throws, the catch only logs it, and the bottom bar is still
                            // shown.
                            if (TempRoleManagement.wareHouseAlone(UserType.valueOf(mainPage.currentUser.getRoleDescription()))) {
                                TransferReleasePane transferPane = new TransferReleasePane(santa);
                                pnlPositioning.getTop().setVisible(true);
                                lbllTittle.setText(transferPane.title);
                                hbCenter.setContent(transferPane);
                                
                            } else {
                                TransferPane transferPane = new TransferPane(santa);
                                pnlPositioning.getTop().setVisible(true);
                                lbllTittle.setText(transferPane.title);
                                hbCenter.setContent(transferPane);
                                
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(MenuControl.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        setBottomVisibilityTrue();

                    }
                });

        notifications.show();
    }

    /**
     * Reads the requests flagged new and splits them into approved and cancelled. Each group
     * drives one badge with a count label, a tooltip listing its requests and a click that opens
     * TransferPane. Requests with any other status count toward neither badge.
     */
    public void showNotificationRequest() {
        String style = "-fx-background-color: #349227; "
                + "-fx-background-radius: 5em; "
                + "-fx-min-width: 20px; "
                + "-fx-min-height: 20px; "
                + "-fx-max-width: 20px; "
                + "-fx-max-height: 20px; "
                + "-fx-text-fill: white; "
                + "-fx-font-size: 12px;"
                + " ";

        RequestDataList requestDataList = new RequestDataList(da);
    
        // isNew is bound as a CHAR parameter with the value true, so only requests still marked
        // new are counted.
        requestDataList.selectAll("Select * From Request where isNew=?", new ParameterValue[]{new ParameterValue("isNew", JDBCType.CHAR, true)});

        if (requestDataList.getOriginalList().size() > 0) {

            ObservableList<Request> requestsSuccess = requestDataList.getOriginalList()
                    .stream()
                    .filter(p -> p.getStatus().equals(RequestStatus.APPROVED.name()))
                    .collect(Collectors.collectingAndThen(Collectors.toList(), l -> {
                        return FXCollections.observableArrayList(l);
                    }));

            ObservableList<Request> requestsCancelled = requestDataList.getOriginalList()
                    .stream()
                    .filter(p -> p.getStatus().equals(RequestStatus.CANCELLED.name()))
                    .collect(Collectors.collectingAndThen(Collectors.toList(), l -> {
                        return FXCollections.observableArrayList(l);
                    }));

            // success notification
            if (requestsSuccess.size() > 0) {
                String s = "";
                int counter = 0;
                for (Request request : requestsSuccess) {
                    counter++;
                    // Builds the tooltip text with numbered entries: two approved requests give
                    // entries prefixed (1). and (2). Each entry names the request type, request
                    // date and originating user.
                    s = s + "(" + Integer.toString(counter) + ")."
                           + " Your " + request.getRequestType() + " Request raised on the " + request.getRequestDate().toString()
                            + " \n By user ("+ request.getoriginatedUser() + ")"
                           + " has been approved.";
                }
                // Each group hides the other badge only when the other group is empty, so both
                // badges stay visible when both have entries.
                if (requestsCancelled.size() == 0) {
                    btnCancel.setVisible(false);
                }
                btnSucccess.setVisible(true);
                // Each call starts its own daemon timer. It ticks once after 1 s, writes the count
                // captured now, not a re-queried one, and then stops.
                Timer timer = new Timer(true);
                timer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        Platform.runLater(() -> {
                            lblSuccess.setText(Integer.toString(requestsSuccess.size()));
                        });
                        timer.cancel();
                    }
                }, 1000, 1000);

                Tooltip tpSuccess = new Tooltip(s);
                btnSucccess.setTooltip(tpSuccess);
                // Opens TransferPane with the top area visible and shows the bottom bar.
                btnSucccess.setOnAction((event) -> {

                    TransferPane transferPane = new TransferPane(santa);
                    pnlPositioning.getTop().setVisible(true);
                    lbllTittle.setText(transferPane.title);
                    hbCenter.setContent(transferPane);
                    setBottomVisibilityTrue();
                });
            }

            if (requestsCancelled.size() > 0) {
                String s = "";
                int counter = 0;
                for (Request request : requestsCancelled) {
                    counter++;
                    // Cancelled entries are numbered 1, 2 and so on, without brackets or a period.
                    s = s + Integer.toString(counter) + " Your " + request.getRequestType() + " Request raised on the " 
                            + request.getRequestDate().toString() + " \n By " +request.getoriginatedUser()  + " has been cancelled.";
                }
                if (requestsSuccess.size() == 0) {
                    btnSucccess.setVisible(false);
                }
                btnCancel.setVisible(true);
                // Uses the same one-shot daemon timer as the approved badge, writing the cancelled
                // count captured here after one second.
                Timer timer = new Timer(true);
                timer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        Platform.runLater(() -> {
                            lblNotifCancel.setText(Integer.toString(requestsCancelled.size()));
                        });
                        timer.cancel();
                    }
                }, 1000, 1000);
                Tooltip tpCancel = new Tooltip(s);
                btnCancel.setTooltip(tpCancel);
                btnCancel.setOnAction((event) -> {

                    TransferPane transferPane = new TransferPane(santa);
                    pnlPositioning.getTop().setVisible(true);
                    lbllTittle.setText(transferPane.title);
                    hbCenter.setContent(transferPane);
                    setBottomVisibilityTrue();
                });
            }

        } else {
            // With no new requests at all, both badges are hidden.
            btnCancel.setVisible(false);
            btnSucccess.setVisible(false);
        }
    }

    /**
     * Shows an information toast tied to the current page. It does nothing before any page has
     * been set.
     */
    public void showAppNotification(String text) {
        if (currentContent != null) {
            this.showNotification(NotificationType.Information, text, currentContent);

        }
    }

    
    /**
     * Puts the normal top panel back, removing any warning banner that showNotification placed
     * there.
     */
    public void resetTitle(){
        pnlPositioning.setTop(topPanel);
    }
    @Override
    public void closeNotification() {

        resetTitle();
    }

    /**
     * yesNotification and noNotification both hide the top area and differ only in the value they
     * return.
     */
    public boolean yesNotification() {
        pnlPositioning.getTop().setVisible(false);
        return true;
    }

    public boolean noNotification() {
        pnlPositioning.getTop().setVisible(false);
        return false;

    }

    /**
     * The page currently in the centre becomes the child's mainParent, which previous() returns
     * to. The Menu button stays hidden until that return.
     */
    public void showChild(UIParent child) {
        child.hasParent = true;
        child.mainParent = (UIParent) hbCenter.getContent();

        hbCenter.setContent(child);
        lbllTittle.setText(child.title);
        btnMenu.setVisible(false);
    }

    /**
     * Restores the menu and reloads its tiles, hides the bottom bar, replaces any warning banner
     * with the top panel and stops the timeline if one exists.
     */
    private void backToMenu() {
        hbCenter.setContent(menuControl);
        menuControl.setTiles();
        lbllTittle.setText("Main Page");
        hbBottom.setVisible(false);
        resetTitle();
        if (timeline != null) {
            timeline.stop();
        }
        this.pnlPositioning.getTop().setVisible(true);
    }

    public void setBottomVisibilityTrue() {
        hbBottom.setVisible(true);
    }

    public void setBottomVisibilityFalse() {
        hbBottom.setVisible(false);
    }

    public void hideShowNotification(String msg) {
        this.pnlPositioning.setTop(topPanel);
    }

    /**
     * Sets no parent link, unlike showChild, so previous() handles the page through santa's scene
     * list or the menu. It also records the page as currentContent for later notifications.
     */
    public void setContent(UIParent node, Boolean visibleTop) {

        this.pnlPositioning.getTop().setVisible(visibleTop);
        lbllTittle.setText(node.title);
        hbCenter.setContent(node);
        currentContent = node;
    }

    /**
     * A null content keeps the previous currentContent. A Warning shows the Yes/No banner, which
     * answers currentContent.yes() or no().
     */
    public void showNotification(NotificationType notificationType, String msg, UIParent content) {
        if (content != null) {
            currentContent = content;
        }

        if (timeline != null) {
            timeline.stop();
        }
        // Error, Success and Information become five-second toasts in the bottom right of the main
        // stage. Any other type replaces the top panel with a warning banner until resetTitle or
        // closeNotification restores it.
        if (notificationType == NotificationType.Error) {
            JFXNotifications.create()
                    .title("Error")
                    .text(msg)
                    .hideAfter(Duration.seconds(5))
                    .owner(santa.stage)
                    .position(Pos.BOTTOM_RIGHT)
                    .showError();
        } else if (notificationType == NotificationType.Success) {
            JFXNotifications.create()
                    .title("Success ")
                    .text(msg)
                    .hideAfter(Duration.seconds(5))
                    .owner(santa.stage)
                    .position(Pos.BOTTOM_RIGHT)
                    .showSuccess();
        } else if (notificationType == NotificationType.Information) {
            JFXNotifications.create()
                    .title("Info")
                    .text(msg)
                    .hideAfter(Duration.seconds(5))
                    .owner(santa.stage)
                    .position(Pos.BOTTOM_RIGHT)
                    .showInfo();
        } else {
            try {
                NotificationPane warning = new NotificationPane(null, this);
                warning.displayWarning(msg);
                pnlPositioning.setTop(warning);
            } catch (Exception ex) {
                // If the banner cannot be built, the error is only logged and the top panel stays
                // as it was.
                Logger.getLogger(MainPage.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Decides where Back leads, and validateControl may run more than once in one click. A
     * validated page from the scene list goes to the menu when it is first or isToMenu is set,
     * running completeControl first only if needToSave is true. Otherwise it goes to the earlier
     * scene: a valid page at index 2 with isToMenu false moves to index 1.
     */
    private void previous() {
        UIParent d = (UIParent) hbCenter.getContent();

        int position = santa.getScenes().indexOf(d);
        //validate parent for revert scenario
        if (position >= 0 && d.validateControl()) {
            if (position == 0 || isToMenu) {
                if (!d.needToSave) {
                    backToMenu();
                    return;
                }
                d.completeControl();
                if (isToMenu) {
                    backToMenu();
                    return;
                }
            } else {
                hbCenter.setContent(santa.getScenes().get(position - 1));
                hbBottom.setVisible(true);
            }
        } else if (d.mainParent != null && d.validateControl()) {
            position = santa.getScenes().indexOf(d.mainParent);
            d.completeControl();
            hbCenter.setContent(d.mainParent);
            d.mainParent.backFromChild();
            hbBottom.setVisible(true);
            btnMenu.setVisible(true);
            lbllTittle.setText(d.mainParent.title);

        } else {
            // Reached when the page is outside the scene list or fails validation. An invalid
            // child still runs completeControl and stays in place, and any other page goes to the
            // menu.
            if (!d.validateControl() && d.mainParent != null) {
                d.completeControl();
            } else {
                backToMenu();
            }
        }
    }

    /**
     * Shows the store name of the user's parent company, and leaves the label unset when there is
     * no current user.
     */
    private void setCompanyName() {
        if (currentUser != null) {
            lblCompanyName.setText(currentUser.getParentCompany().getStoreName());
        }
    }

}
