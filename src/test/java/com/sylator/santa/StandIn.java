package com.sylator.santa;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The stand-in for the outside services (stubs/standin.py) on the port the build gives, started
 * here when nothing answers there yet, and stopped when the tests end.
 */
public class StandIn {

    private static boolean checked;
    private static Process process;

    public static synchronized String url() throws Exception {
        String port = System.getProperty("standin.port", "8099");
        if (!checked && !answers(Integer.parseInt(port))) {
            start(port);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        }
        checked = true;
        return "http://127.0.0.1:" + port + "/";
    }

    /** The stand-in started again without what earlier tests sent it, when these tests started it. */
    public static synchronized String fresh() throws Exception {
        String url = url();
        if (process != null) {
            process.destroy();
            process.waitFor();
            new File(System.getProperty("standin.dir"), "state.json").delete();
            start(System.getProperty("standin.port", "8099"));
        }
        return url;
    }

    private static void start(String port) throws Exception {
        File dir = new File(System.getProperty("standin.dir"));
        dir.mkdirs();
        process = new ProcessBuilder("python3", new File(System.getProperty("basedir"), "stubs/standin.py").getPath(),
                "--port", port, "--smtp-port", System.getProperty("mail.smtp.port"), "--dir", dir.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir.getParentFile(), "standin.log"))).start();
        for (int i = 0; i < 100 && !(answers(Integer.parseInt(port)) && new File(dir, "truststore.p12").exists()); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
