package com.sylator.santa.ui;

import com.sylator.santa.ObjectDb;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Self-update support for Santa.start and its DownloadTask: where the published jar is, whether it
 * is newer than the installed one, and the files beside the running jar.
 */
public class AppLoader {

    /**
     * The published Santa.jar, under the feed base that ObjectDb keeps encoded.
     */
    public static String JarURL = Santa.decodeString(ObjectDb.downloadPath) + "/Santa.jar";

    /**
     * The check runs on the FX thread before the first screen, so it gives up after this long.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * The file of that name in the folder of the running jar, or in the classes folder when the
     * program runs unpacked. If the location cannot be read, the name is taken as is, relative to
     * the working directory.
     */
    public static File getAppFile(String name) {
        try {
            File location = new File(AppLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File folder = location.isDirectory() ? location : location.getParentFile();
            return new File(folder, name);
        } catch (Exception ex) {
            Logger.getLogger(AppLoader.class.getName()).log(Level.SEVERE, null, ex);
            return new File(name);
        }
    }

    /**
     * Replaces to with a copy of from.
     */
    public static void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * True when the published jar's Last-Modified is later than the date of the installed update
     * recorded in ObjectDb. A failed or unanswered check, or a reply without Last-Modified, means no
     * update, so the program goes on to the login.
     */
    public static boolean needUpdateApp() {
        try {
            long published;
            HttpURLConnection connection = (HttpURLConnection) new URL(JarURL).openConnection();
            try {
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                published = connection.getLastModified();
            } finally {
                connection.disconnect();
            }
            if (published == 0) {
                return false;
            }
            ObjectDb objectDb = ObjectDb.loadLocalDb() == null ? new ObjectDb() : ObjectDb.loadLocalDb();
            Date installed = objectDb.getLastUpdateDate();
            return installed == null || published > installed.getTime();
        } catch (Exception ex) {
            Logger.getLogger(AppLoader.class.getName()).log(Level.WARNING, "Update check failed: {0}", ex.getClass().getName());
            return false;
        }
    }
}
