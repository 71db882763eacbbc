/*
 * Boots a JavaFX desktop client. It prepares the local database, picks the first screen, and keeps
 * a background sync running. start creates three DataAccess objects and derives log and payload
 * file paths from where the jar runs. It applies any DDL queries not yet recorded in the local
 * ObjectDb, then reads the company and active-user tables to choose between the configuration
 * pane, the update page and the login pane. When an update is needed, a background DownloadTask
 * streams the new jar with progress shown on UpdatePage, then installs it or falls back to Login.
 * Login builds SyncData, may clear the Log table, and starts the repeating sync timer. Compiled
 * Jasper reports are compiled on first request and cached, mostly in static fields shared by every
 * instance.
 */
package com.sylator.santa.ui;

import com.sylator.santa.Company;
import com.sylator.santa.ConnectionString;
import com.sylator.santa.DDL;
import com.sylator.santa.ObjectDb;
import com.sylator.santa.StockItemData;
import com.sylator.santa.SyncSetting;
import com.sylator.santa.core.DataAccess;
import com.sylator.santa.core.ParameterValue;
import com.sylator.santa.list.CompanyDataList;
import com.sylator.santa.list.StockItemList;
import com.sylator.santa.list.SyncSettingDataList;
import com.sylator.santa.list.UserDataList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.JDBCType;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.IDataSet;

public class Santa extends Application {

    public static Float dialogWidth = 1200f;
    public static Float dialogHeight = 700f;
    public static boolean isDevelopment = false;
    public String errorPath;
    public static String payloadSale;
    public static String payloadAll;
    public static int connectionTimeOut = 300000;
    public static int socketTimeOut = 300000;

    public List<StockItemData> Products = new ArrayList<>();
    public Stage stage;

    UITitlePane uITitlePane;
    public DataAccess da;
    public DataAccess daSync;
    public DataAccess daPreload;
    public Connection con;

    public Connection conSync;
    public Connection con2;
    private IDataSet dataSet;
    private DatabaseConnection dc;

    public com.sylator.santa.User currentUser;
    public MainPage mainpage;
    public Company company;

    public ConnectionString connectionString = null;

    public Timer timer = new Timer();
    SyncData sd;
    public SyncSetting syncSetting;

    private static final int SINGLE_INSTANCE_LISTENER_PORT = 9999;
    private static final String SINGLE_INSTANCE_FOCUS_MESSAGE = "focus";

    /**
     * Generated once when the class loads, so every Santa instance in this JVM sees the same
     * value.
     */
    private static final String instanceId = UUID.randomUUID().toString();

    private StringProperty downloadStatus = new SimpleStringProperty();
    private static final int FOCUS_REQUEST_PAUSE_MILLIS = 500;
    private JasperReport jsrpt;
    /**
     * Unlike the other report caches this one is per instance, so a new Santa object compiles
     * Invoice.jrxml again.
     */
    private JasperReport CompiledJasperReportInvoice = null;
    private static JasperReport CompiledJasperReportDailySales = null;
    private static JasperReport CompiledJasperReportDailySalesSummary = null;
    private static JasperReport CompiledJasperReportStockList = null;
    private static JasperReport CompiledJasperReportSalesByCategory = null;
    private static JasperReport CompiledJasperReportCreditSales = null;
    private static JasperReport CompiledJasperReportDailySalesByAccount = null;
    private static JasperReport CompiledJasperReportSProductByCategory = null;

    private static JasperReport CompiledJasperReportReleaseTransfer = null;
    private static JasperReport CompiledJasperReportReleaseTransferBin = null;
    private static JasperReport CompiledJasperReportGITTransfer = null;
    private static JasperReport CompiledJasperReportPO = null;
    private static JasperReport CompiledJasperReportPOs = null;
    private static JasperReport CompiledJasperReportGRPO = null;
    private static JasperReport CompiledJasperReportStockBarCode = null;
    private static JasperReport CompiledJasperReportStockBarCodeItem = null;

    UpdatePage updatePage;
    String passed = "";

    /**
     * Written by showScene from the primary screen's visual bounds; both stay 0 until the first
     * showScene call.
     */
    static Double SceneWidth = 0d;
    static Double SceneHeight = 0d;

    /**
     * Builds a new list on each call, so a caller can modify its copy without affecting later
     * callers; the order of the two entries is fixed.
     */
    public static List<String> getWareHousesList() {
        List<String> WareHousesList = new ArrayList<>();
        WareHousesList.add("Isolo");
        WareHousesList.add("Abuja");

        return WareHousesList;
    }

    /**
     * Compiles Transfer.jrxml on the first call and caches the result in a static field.
     * getResourceAsStream with a bare name resolves next to this class's package on the classpath.
     * On JRException the error is logged and null is returned, and the field stays null, so the
     * next call tries to compile again. The getters below follow the same pattern with their own
     * jrxml resource.
     */
    public JasperReport getCompiledJasperReportReleaseTransfer() {
        try {
            if (CompiledJasperReportReleaseTransfer == null) {
                CompiledJasperReportReleaseTransfer = JasperCompileManager.compileReport(getClass().getResourceAsStream("Transfer.jrxml"));
            }
            return CompiledJasperReportReleaseTransfer;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public JasperReport getCompiledJasperReportReleaseTransferBin() {
        try {
            if (CompiledJasperReportReleaseTransferBin == null) {
                CompiledJasperReportReleaseTransferBin = JasperCompileManager.compileReport(getClass().getResourceAsStream("TransferBin.jrxml"));
            }
            return CompiledJasperReportReleaseTransferBin;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public JasperReport getCompiledJasperReportGITTransfer() {
        try {
            if (CompiledJasperReportGITTransfer == null) {
                CompiledJasperReportGITTransfer = JasperCompileManager.compileReport(getClass().getResourceAsStream("PendingTransfer.jrxml"));
            }
            return CompiledJasperReportGITTransfer;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public JasperReport getCompiledJasperReportPO() {
        try {
            if (CompiledJasperReportPO == null) {
                CompiledJasperReportPO = JasperCompileManager.compileReport(getClass().getResourceAsStream("PurchaseOrder.jrxml"));
            }
            return CompiledJasperReportPO;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public JasperReport getCompiledJasperReportPOs() {
        try {
            if (CompiledJasperReportPOs == null) {
                CompiledJasperReportPOs = JasperCompileManager.compileReport(getClass().getResourceAsStream("PurchaseRequest.jrxml"));
            }
            return CompiledJasperReportPOs;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public JasperReport getCompiledJasperReportGRPO() {
        try {
            if (CompiledJasperReportGRPO == null) {
                CompiledJasperReportGRPO = JasperCompileManager.compileReport(getClass().getResourceAsStream("GRPurchaseOrder.jrxml"));
            }
            return CompiledJasperReportGRPO;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public JasperReport getCompiledJasperReportStockItemBarCode() {
        try {
            if (CompiledJasperReportStockBarCode == null) {
                CompiledJasperReportStockBarCode = JasperCompileManager.compileReport(getClass().getResourceAsStream("FullLabel.jrxml"));
            }
            return CompiledJasperReportStockBarCode;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public JasperReport getCompiledJasperReportStockItemBarCodeItem() {
        try {
            if (CompiledJasperReportStockBarCodeItem == null) {
                CompiledJasperReportStockBarCodeItem = JasperCompileManager.compileReport(getClass().getResourceAsStream("Label.jrxml"));
            }
            return CompiledJasperReportStockBarCodeItem;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Same lazy compile, but cached on this instance rather than statically.
     */
    public JasperReport getCompiledJasperReportInvoice() {
        try {
            if (CompiledJasperReportInvoice == null) {
                CompiledJasperReportInvoice = JasperCompileManager.compileReport(getClass().getResourceAsStream("Invoice.jrxml"));
            }
            return CompiledJasperReportInvoice;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Returns the static field directly, with no compile step, so the result is null unless the
     * field has been assigned.
     */
    public static JasperReport getCompiledJasperReportDailySales() {
        return CompiledJasperReportDailySales;
    }

    public static JasperReport getCompiledJasperReportDailySalesSummary() {
        return CompiledJasperReportDailySalesSummary;
    }

    public JasperReport getCompiledJasperReportStockList() {
        try {
            if (CompiledJasperReportStockList == null) {
                CompiledJasperReportStockList = JasperCompileManager.compileReport(getClass().getResourceAsStream("StockList.jrxml"));
            }
            return CompiledJasperReportStockList;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public JasperReport getCompiledJasperSalesByCategory() {
        try {
            if (CompiledJasperReportSalesByCategory == null) {
                CompiledJasperReportSalesByCategory = JasperCompileManager.compileReport(getClass().getResourceAsStream("SalesByCategory.jrxml"));
            }
            return CompiledJasperReportSalesByCategory;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public JasperReport getCompiledJasperCreditSales() {
        try {
            if (CompiledJasperReportCreditSales == null) {
                CompiledJasperReportCreditSales = JasperCompileManager.compileReport(getClass().getResourceAsStream("CreditSale.jrxml"));
            }
            return CompiledJasperReportCreditSales;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public JasperReport getCompiledJasperProductByCategory() {
        try {
            if (CompiledJasperReportSProductByCategory == null) {
                CompiledJasperReportSProductByCategory = JasperCompileManager.compileReport(getClass().getResourceAsStream("ProductByCategory.jrxml"));
            }
            return CompiledJasperReportSProductByCategory;
        } catch (JRException ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public static JasperReport getCompiledJasperReportDailySalesByAccount() {
        return CompiledJasperReportDailySalesByAccount;
    }

    public JasperReport getJsrpt() {
        return jsrpt;
    }

    /**
     * Requires updatePage to exist already; start builds it just before calling here. Task posts
     * message and progress changes to the FX thread, so the listener can set the label directly
     * and the bound progress bar updates safely. The thread is a daemon so it cannot keep the JVM
     * alive on its own.
     */
    public void checkStartDownload() {

        Task<Void> task = new DownloadTask(AppLoader.JarURL);
        task.messageProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                System.out.println(newValue);
                updatePage.lblMsgCounter.setText(newValue);
            }
        });
        updatePage.progressBar.progressProperty().bind(task.progressProperty());
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs off the FX thread. call streams the jar at the given URL into Santa.jar.update,
     * succeeded installs it over Santa.jar, and failed returns the user to the login screen.
     */
    private class DownloadTask extends Task<Void> {

        private String url;

        public DownloadTask(String url) {
            this.url = url;
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        protected Void call() throws Exception {

            // Removes any leftover update file before downloading; delete just returns false when
            // nothing is there.
            File updateJarExist = AppLoader.getAppFile("Santa.jar.update");
            updateJarExist.delete();

            url.substring(url.lastIndexOf("."), AppLoader.JarURL.length());

            URLConnection connection = new URL(url).openConnection();
            // -1 when the server sends no length, in which case the loop below writes the bytes
            // but reports no progress.
            long fileLength = connection.getContentLengthLong();

            try (
                    InputStream is = connection.getInputStream();
                    OutputStream os = Files.newOutputStream(Paths.get("Santa.jar.update"))) {

                long nread = 0L;
                byte[] buf = new byte[8192];
                int n;
                // read blocks until at least one byte arrives and returns -1 at end of stream,
                // which ends the loop.
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    nread += n;
                    if (fileLength > 0) {
                        // Multiplying before dividing keeps whole percents, and long arithmetic
                        // avoids overflow on large files; for example 4194304 of 8388608 bytes
                        // gives 4194304*100/8388608 = 50.
                        int val = (int) (nread * 100 / fileLength);
                        updateMessage("Update is " + Integer.toString(val) + "% Done...");
                        updateProgress(nread, fileLength);
                    }

                }

                File updatePacked = AppLoader.getAppFile("Santa.jar.update");
                // Stamps the downloaded file with the server's Last-Modified time, which succeeded
                // copies onto the installed jar and records as the update date; getLastModified
                // returns 0 when the header is missing.
                updatePacked.setLastModified(connection.getLastModified());
            }
            return null;
        }

        @Override
        protected void failed() {
            System.out.println("failed");
            Throwable ex = getException();
            logError(String.valueOf(ex));
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
            new Alert(Alert.AlertType.ERROR, "Update failed: " + String.valueOf(ex)).showAndWait();
            Login(company);
        }

        @Override
        protected void succeeded() {
            System.out.println("downloaded");
            File jar = AppLoader.getAppFile("Santa.jar");
            File updateJar = AppLoader.getAppFile("Santa.jar.update");

            if (updateJar.exists()) {
                try {
                    AppLoader.copyFile(updateJar, jar);
                    jar.setLastModified(updateJar.lastModified());
                    updateJar.delete();
                    //Record the date of the installed update
                    ObjectDb objectDb = ObjectDb.loadLocalDb() == null ? new ObjectDb() : ObjectDb.loadLocalDb();
                    objectDb.setLastUpdateDate(new Date(jar.lastModified()));
                    objectDb.saveLocalDb();

                } catch (Exception ex) {
                    logError(ex.getMessage());
                    Logger.getLogger(AppLoader.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            // A RuntimeException thrown here reaches the FX thread's uncaught exception handling
            // rather than any caller.
            if (!jar.exists() || !jar.canRead()) {
                throw new RuntimeException("Main Jar not found!");
            }

        }
    }

    /**
     * Shows the login pane first, then prepares syncing. syncSetting must be loaded from daSync
     * before startSyncTimer, because the timer period comes from it. Any exception is only logged;
     * if it happens before startSyncTimer, no sync runs.
     */
    public void Login(Company cdl) {

        try {
            LoginPane loginPane = new LoginPane(this, passed);
            showScene(loginPane);

            sd = new SyncData(this, daSync, cdl);

            syncSetting = SyncSettingDataList.getSyncSetting(daSync);

            // A missing local ObjectDb gets a fresh object, which is saved as soon as a log-delete
            // date is set.
            ObjectDb objectDb = ObjectDb.loadLocalDb() == null ? new ObjectDb() : ObjectDb.loadLocalDb();

            //For logs
            if (objectDb.getLastlogdeletedate() == null) {
                objectDb.setLastlogdeletedate(new Date());
                objectDb.saveLocalDb();
            }
            long end_Time = new java.util.Date().getTime();
            long cur_Time = objectDb.getLastlogdeletedate().getTime();
            long diff = end_Time - cur_Time;
            // DAYS.convert truncates, so 4 days 23 hours counts as 4 and the Log table is kept; at
            // 5 full days it is cleared and the date reset.
            long datediff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if (datediff >= 5) { // Delete log every 5 days
                StockItemList.deleteAll("Log", da);
                //Remember when the logs were last deleted
                objectDb.setLastlogdeletedate(new Date());
                objectDb.saveLocalDb();
            }

            startSyncTimer();

        } catch (Exception ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * A cancelled java.util.Timer cannot accept new tasks, so a fresh Timer replaces it. The first
     * sync runs immediately with delay 0, then repeats every getSyncInterval minutes; an interval
     * of 15 gives 15*60000 = 900000 ms. schedule rejects a period of 0 or less with
     * IllegalArgumentException. Synchronize runs on the Timer thread, not the FX thread.
     */
    public void startSyncTimer() {
        //cancel previous timer if instantiated
        if (timer != null) {
            timer.cancel();
            timer = new Timer();
        }
        timer.schedule(
                new TimerTask() {
            @Override
            public void run() {
                sd.Synchronize(syncSetting);
            }
        },
                0, syncSetting.getSyncInterval() * 60000
        );
    }

    /**
     * Moves child off one edge by the parent's current size, then animates that translate property
     * back to 0 over 500 ms with ease-in. With a parent 600 px high and TOP, translateY starts at
     * -600. The parent must already be laid out; with a size of 0 there is no visible slide. Each
     * listed case replaces the initial KeyValue.
     */
    public static void setAnimation(Region child, Region parentNode, AnimationEnum slideFrom) {

        KeyValue kv = new KeyValue(child.translateYProperty(), 0, Interpolator.EASE_IN);
        switch (slideFrom) {
            case TOP:
                child.translateYProperty().set(-1 * parentNode.getHeight());
                kv = new KeyValue(child.translateYProperty(), 0, Interpolator.EASE_IN);
                break;
            case BOTOM:
                child.translateYProperty().set(parentNode.getHeight());
                kv = new KeyValue(child.translateYProperty(), 0, Interpolator.EASE_IN);
                break;
            case LEFT:
                child.translateXProperty().set(-1 * parentNode.getWidth());
                kv = new KeyValue(child.translateXProperty(), 0, Interpolator.EASE_IN);
                break;
            case RIGHT:
                child.translateXProperty().set(parentNode.getWidth());
                kv = new KeyValue(child.translateXProperty(), 0, Interpolator.EASE_IN);
                break;
        }

        KeyFrame kf = new KeyFrame(Duration.millis(500), kv);
        Timeline timeline = new Timeline(kf);
        timeline.play();

    }

    public static String decodeString(String str) {
        // The basic Base64 decoder throws IllegalArgumentException on characters outside its
        // alphabet. The bytes become a String with the platform default charset.
        byte[] decodedBytes = Base64.getDecoder().decode(str);
        System.out.println("decodedBytes " + new String(decodedBytes));
        return new String(decodedBytes);
    }

    public static String encodeString(String str) {
        // getBytes uses the platform default charset, the same one decodeString uses, so a round
        // trip depends on both running with the same default.
        byte[] encodedBytes = Base64.getEncoder().encode(str.getBytes());
        System.out.println("encodedBytes " + new String(encodedBytes));
        return new String(encodedBytes);
    }

    /**
     * nextInt(999900) yields 0 to 999899, so the suffix is 10 to 999909; prefix INV with a draw of
     * 4511 gives INV-4521. The number is random, so two calls can return the same id.
     */
    public static String getUniqueId(String pefix) {
        Random rand = new Random();
        int resRandom = rand.nextInt(999900) + 10;
        return pefix + "-" + String.valueOf(resRandom);
    }

    String generateBarCode50() {
        String result = "";
        String standard = "YUD140806007109";
        // Appends the fixed string followed by the index, 0 through 49, one per line, so there are
        // 50 lines ending with a newline.
        for (int i = 0; i < 50; i++) {
            result = result + standard + Integer.toString(i) + "\n";
        }
        System.out.println("50 Barcode " + result);
        return result;
    }

    // Places errorLog.txt next to Santa.jar
    void setupLog() {
        // In development mode errorPath, payloadSale and payloadAll stay null.
        if (!isDevelopment) {
            if (!System.getProperty("os.name").startsWith("Windows")) {
                errorPath = File.separator
                        + getClass()
                                .getProtectionDomain().getCodeSource()
                                .getLocation().getPath()
                                .replace("Santa.jar", "errorLog.txt").substring(1);
            } else {

                // On Windows the URL path looks like /C:/app/Santa.jar; dropping the first
                // character gives C:/app/errorLog.txt, a valid drive path.
                errorPath = getClass()
                        .getProtectionDomain().getCodeSource()
                        .getLocation().getPath()
                        .replace("Santa.jar", "errorLog.txt").substring(1);
            }

            // Both payload files live in the same directory as the error log.
            payloadSale = errorPath.replace("errorLog.txt", "payloadSale.txt");
            payloadAll = errorPath.replace("errorLog.txt", "payloadAll.txt");
            File file = new File(errorPath);

            // Creates the log up front so logError can append; this needs the directory to exist,
            // and any IOException is only logged.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException ex) {
                    Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    @Override
    public void start(Stage stage) throws Exception {
        ConfigurationPageContainerPane cpcp = null;
        da = new DataAccess();
        daSync = new DataAccess();
        daPreload = new DataAccess();
        setupLog();
        /* Run Database activity changes */
        runDatabaseActivityChange();

        CompanyDataList cdl = new CompanyDataList(da);

        if (da == null) {
            System.out.println("Data Access is Null");
        }
        try {
            // A failed query is printed and ignored, leaving the list empty, which routes to the
            // configuration pane.
            cdl.selectAll();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        UserDataList userDataList = new UserDataList(da);
        this.stage = stage;
        stage.getIcons().add(new Image("/com/sylator/santa/ui/Images/logo_pink.png"));

        //i.e If Company Table is not empty
        if (cdl.getOriginalList().size() > 0) {
            this.company = cdl.getOriginalList().get(0);
            // Selects only users whose STATUS column equals Active.
            userDataList.selectAll("SELECT * From User where STATUS=?", new ParameterValue[]{
                new ParameterValue("Status", JDBCType.VARCHAR, "Active")
            }, da);
            if (userDataList.getOriginalList().size() > 0) {
                boolean need = false;
                // Development mode skips the update check and logs in directly.
                if (!isDevelopment) {
                    if (AppLoader.needUpdateApp()) {
                        // do your update...
                        updatePage = new UpdatePage(this);
                        // The update page uses a fixed 420 by 300 scene rather than the
                        // full-screen layout of showScene.
                        Scene scene = new Scene(updatePage, 420, 300);
                        stage.setTitle("Yuvend");
                        stage.setScene(scene);
                        stage.show();
                        checkStartDownload();
                    } else {
                        Login(cdl.getOriginalList().get(0));
                    }
                } else {
                    Login(cdl.getOriginalList().get(0));
                }
            } else {
                cpcp = new ConfigurationPageContainerPane(this);
                this.stage = stage;
                showScene(cpcp);
            }

        } else {
            cpcp = new ConfigurationPageContainerPane(this);
            this.stage = stage;
            showScene(cpcp);
        }

        stage.setOnCloseRequest(event -> {
            Platform.exit();
            System.exit(0);
        });
    }

    /**
     * Runs each DDL query from DDL.loadAllDll whose key is not yet in the ObjectDb list.
     * LinkedHashMap keeps the declared order, so later statements can depend on earlier ones. Only
     * keys whose statement succeeded are recorded, after the loop, so a failing statement is tried
     * again on the next start. The flag reset and the save happen even when loading the DDL map
     * fails.
     */
    public void runDatabaseActivityChange() {
        /* Run Database activity changes */
        ObjectDb objectDb = ObjectDb.loadLocalDb() == null ? new ObjectDb() : ObjectDb.loadLocalDb();
        List<String> keysNeddToKeepInDll = new ArrayList<>();
        try {
            LinkedHashMap<String, String> qryNames = DDL.loadAllDll();
            for (String qryName : qryNames.keySet()) {
                if (objectDb.getDlls().indexOf(qryName) == -1) {
                    try {
                        da.performTableDDLOperation(qryNames.get(qryName));
                        keysNeddToKeepInDll.add(qryName);
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        Logger.getLogger(SyncData.class.getName()).log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
        }
        objectDb.setOneTimeEndPointsLoaded(Boolean.FALSE);
        objectDb.getDlls().addAll(keysNeddToKeepInDll);
        objectDb.saveLocalDb();
    }

    /**
     * Overwrites payloadSale, because FileWriter is opened without append, and returns that File.
     * It depends on setupLog having set the path; when it is null, new File throws
     * NullPointerException, which is caught, so the method returns null.
     */
    public static File writePayLoadToFile(String payload) {
        try {
            File fileFormat = new File(payloadSale);
            BufferedWriter bf = new BufferedWriter(new FileWriter(fileFormat));
            bf.write(payload);
            bf.close();
            return fileFormat;
        } catch (Exception ex) {
            Logger.getLogger(SalesReturnPane.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Same as writePayLoadToFile, but writes to payloadAll.
     */
    public static File writePayLoadToFileAll(String payload) {

        try {
            File fileFormat = new File(payloadAll);
            BufferedWriter bf = new BufferedWriter(new FileWriter(fileFormat));
            bf.write(payload);
            bf.close();
            return fileFormat;
        } catch (Exception ex) {
            Logger.getLogger(SalesReturnPane.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Appends a timestamp line and then the message to errorLog.txt. When errorPath is null, as in
     * development mode, the FileWriter constructor throws, and the error only goes to
     * java.util.logging.
     */
    public void logError(String errorMsg) {
        try {
            Date date = new Date();

            BufferedWriter bf = new BufferedWriter(new FileWriter(errorPath, true));
            bf.write("Date Logged:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
            bf.newLine();
            bf.write(errorMsg);
            bf.newLine();
            bf.close();
        } catch (Exception ex) {
            Logger.getLogger(Santa.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sizes the stage to the primary screen's visual bounds, which exclude areas such as a
     * taskbar, and records that size in SceneWidth and SceneHeight. santa.css is resolved relative
     * to this class's package.
     */
    public void showScene(UIParent uiparent) {
        Screen screen = Screen.getPrimary();
        Scene scene = new Scene(uiparent);
        scene.getStylesheets().add(Santa.class.getResource("santa.css").toExternalForm());

        Rectangle2D bounds = screen.getVisualBounds();
        SceneWidth = bounds.getWidth();
        SceneHeight = bounds.getHeight();

        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY());
        stage.setWidth(bounds.getWidth());
        stage.setHeight(bounds.getHeight());
        stage.setScene(scene);
        stage.show();
    }

    /**
     * Same layout as showScene, but SceneWidth and SceneHeight keep their previous values.
     */
    public void setStage(UIParent uiparent) {
        Screen screen = Screen.getPrimary();
        Scene scene = new Scene(uiparent);
        scene.getStylesheets().add(Santa.class.getResource("santa.css").toExternalForm());
        Rectangle2D bounds = screen.getVisualBounds();
        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY());
        stage.setWidth(bounds.getWidth());
        stage.setHeight(bounds.getHeight());
        stage.setScene(scene);
        stage.show();
    }

    /**
     * Only appends to the history list; nothing is displayed.
     */
    public void setScene(UIParent uiparent) {
        scenes.add(uiparent);
    }

    /**
     * Clears the pane history before showing a new login pane; the sync timer keeps running.
     */
    public void logOut() throws Exception {
        scenes.clear();
        LoginPane loginPane = new LoginPane(this, passed);
        stage = stage;
        showScene(loginPane);
    }

    /**
     * Panes added through setScene, emptied by logOut; setScenes replaces the list reference
     * itself.
     */
    private ArrayList<UIParent> scenes = new ArrayList<>();

    public ArrayList<UIParent> getScenes() {
        return scenes;
    }

    public void setScenes(ArrayList<UIParent> scenes) {
        this.scenes = scenes;
    }

    public static void main(String args[]) {
        // launch creates a Santa instance and calls start on the FX application thread.
        launch(Santa.class, args);
    }

}
