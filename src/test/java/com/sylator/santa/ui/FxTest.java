package com.sylator.santa.ui;

import com.sylator.santa.Company;
import com.sylator.santa.SalesMode;
import com.sylator.santa.StandIn;
import com.sylator.santa.TestDb;
import com.sylator.santa.User;
import com.sylator.santa.UserType;
import com.sylator.santa.core.DataAccess;

import java.time.LocalDate;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

/**
 * Runs the program's screens on the JavaFX thread, the way the program itself joins them.
 */
public abstract class FxTest {

    static {
        try {
            StandIn.url();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        Platform.setImplicitExit(false);
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    /** Each test class starts from a stand-in that holds only its data file. */
    @org.junit.jupiter.api.BeforeAll
    static void freshStandIn() throws Exception {
        StandIn.fresh();
    }

    protected static <T> T fx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    protected static void fxRun(Runnable task) throws Exception {
        fx(() -> {
            task.run();
            return null;
        });
    }

    /** A company whose business day is the given one, with one active user of the given role. */
    protected static DataAccess shop(LocalDate businessDay, String userName, UserType role) throws Exception {
        DataAccess da = TestDb.fresh();
        Company company = new Company(da);
        company.setName("Lagos Shop");
        company.setStoreCode("S001");
        company.setStoreName("Marina Store");
        company.setSalesMode(SalesMode.Bargain);
        company.setCurrentDay(businessDay);
        company.insert();
        addUser(da, userName, role);
        return da;
    }

    protected static void addUser(DataAccess da, String userName, UserType role) throws Exception {
        new User(new java.sql.Date(System.currentTimeMillis()), "Ada", "Obi", "secret1", role.name(), "Active",
                userName, "Lagos Shop", da).insert();
    }

    /** The program as it starts: Santa.start on a new stage. */
    protected static Santa start() throws Exception {
        Santa santa = fx(() -> {
            Santa started = new Santa();
            started.start(new Stage());
            return started;
        });
        // The sign-in screen starts the sync timer, whose first pass returns while no one is
        // signed in. A person takes longer than that to type; the tests wait for it, so that
        // pass does not run beside their own steps.
        CompletableFuture<Void> firstPass = new CompletableFuture<>();
        santa.timer.schedule(new java.util.TimerTask() {
            public void run() {
                firstPass.complete(null);
            }
        }, 0);
        firstPass.get(30, TimeUnit.SECONDS);
        return santa;
    }

    /** The node with this fx:id in the newest window that has one, the program's own stage last. */
    protected static Node find(Santa santa, String id) throws Exception {
        return fx(() -> {
            java.util.List<javafx.stage.Window> windows = new java.util.ArrayList<>(javafx.stage.Window.getWindows());
            java.util.Collections.reverse(windows);
            for (javafx.stage.Window window : windows) {
                Node node = window instanceof Stage && ((Stage) window).getOwner() == santa.stage ? lookup(window, id) : null;
                if (node != null) {
                    return node;
                }
            }
            return lookup(santa.stage, id);
        });
    }

    /** Skins (a ScrollPane's content, say) join the scene graph at the next CSS pass: run it first. */
    private static Node lookup(javafx.stage.Window window, String id) {
        window.getScene().getRoot().applyCss();
        return window.getScene().lookup("#" + id);
    }

    protected static void type(Santa santa, String id, String text) throws Exception {
        Node node = find(santa, id);
        fxRun(() -> ((TextInputControl) node).setText(text));
    }

    protected static void click(Santa santa, String id) throws Exception {
        Node node = find(santa, id);
        fxRun(() -> ((ButtonBase) node).fire());
    }

    /** Waits up to 30 s for what the program does in the background. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(100);
        }
        org.junit.jupiter.api.Assertions.assertTrue(done.call());
    }

    /** What the stand-in answers to a GET of this path. */
    protected static String standIn(String path) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(StandIn.url() + path).openConnection(java.net.Proxy.NO_PROXY);
        return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The first column of the first row the query gives, or null. */
    protected static String one(DataAccess da, String sql, Object value) throws Exception {
        java.sql.ResultSet rs = da.select(sql, value == null ? da.getEmptyParameterValues()
                : new com.sylator.santa.core.ParameterValue[]{new com.sylator.santa.core.ParameterValue("v",
                    value instanceof Integer ? java.sql.JDBCType.INTEGER : java.sql.JDBCType.VARCHAR, value)});
        String result = rs.next() ? rs.getString(1) : null;
        rs.close();
        return result;
    }

    protected static Santa signIn(String userName, String password) throws Exception {
        Santa santa = start();
        type(santa, "usernametxt", userName);
        type(santa, "passwordtxt", password);
        click(santa, "loginbutton");
        return santa;
    }

    /** Whether a notification showing this text is open over the program's window. */
    protected static boolean shown(String text) {
        return javafx.stage.Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene() != null && holds(w.getScene().getRoot(), text));
    }

    private static boolean holds(javafx.scene.Node node, String text) {
        return node instanceof javafx.scene.control.Labeled && ((javafx.scene.control.Labeled) node).getText() != null
                && ((javafx.scene.control.Labeled) node).getText().contains(text)
                || node instanceof javafx.scene.Parent && ((javafx.scene.Parent) node).getChildrenUnmodifiable().stream().anyMatch(n -> holds(n, text));
    }

    /** The mail in the stand-in's mail folder that holds this text, or null. */
    protected static String mail(String text) throws Exception {
        java.io.File[] files = new java.io.File(System.getProperty("standin.dir"), "mail").listFiles();
        for (java.io.File file : files == null ? new java.io.File[0] : files) {
            String mail = new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
            if (mail.contains(text)) {
                return mail;
            }
        }
        return null;
    }
}
