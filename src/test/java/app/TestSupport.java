/*
 * Helpers shared by the tests: a data folder with free loopback ports, a runner for work on the
 * JavaFX thread, a polling assertion, a message builder, and a socket client that talks to the app
 * as a device. Device connects to the Wi-Fi port read from Pref. It is therefore opened after
 * dataFolder and the server start, as the connection tests do.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.utilities.Pref;
import app.utils.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import org.json.JSONObject;

/** Each test class runs in a JVM of its own, with a data folder of its own. */
public class TestSupport {

    /** Makes the data folder, its ports free and listening on 127.0.0.1 alone, with the settings added. */
    public static File dataFolder(String... settings) throws IOException {
        File folder = Files.createTempDirectory("app-data").toFile();
        // Two free loopback ports, then any extra settings, such as
        // "securedClientConnection=true", appended as properties lines.
        List<String> lines = new ArrayList<>(List.of("listenAddress=127.0.0.1", "portWifi=" + freePort(), "portOldApp=" + freePort()));
        lines.addAll(List.of(settings));
        Files.write(new File(folder, "settings.properties").toPath(), lines);
        System.setProperty("app.dataFolder", folder.getPath());
        return folder;
    }

    /**
     * Binding to port 0 lets the OS pick an unused port; the socket is closed on return so the app
     * can bind it.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public static <T> T onFx(Callable<T> task) throws Exception {
        try {
            // startup throws IllegalStateException once the platform runs, so only the first call
            // starts it; turning implicit exit off keeps the JavaFX thread alive when windows
            // close, for later calls.
            Platform.startup(() -> Platform.setImplicitExit(false));
        } catch (IllegalStateException alreadyStarted) {
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Any throwable from the task, failed assertions included, reaches the caller
                // through get, wrapped in an ExecutionException.
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Waits at most 20 seconds; a stuck JavaFX thread ends in a TimeoutException.
        return result.get(20, TimeUnit.SECONDS);
    }

    public static void waitFor(BooleanSupplier condition) {
        // Up to 100 checks 50 ms apart, about five seconds, stopping as soon as the condition
        // holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Tools.sleep(50);
        }
        // A last check turns a condition that never held into a test failure.
        assertTrue(condition.getAsBoolean());
    }

    public static String message(String type, String data) {
        // data is spliced in raw, so it must already be JSON text: message("PAGE", "{}") gives
        // {"type": "PAGE", "data": {}}.
        return "{\"type\": \"" + type + "\", \"data\": " + data + "}";
    }

    /** Plays a device on Pref's Wi-Fi port. */
    public static class Device implements AutoCloseable {

        private final Socket socket;
        private final BufferedReader in;
        private final PrintWriter out;

        public Device(String name, boolean pro, String secureCode) throws IOException {
            socket = connect(Pref.get().getPortWifi());
            // Reads time out after five seconds, so an unanswered request raises
            // SocketTimeoutException instead of blocking.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Auto-flush sends each println at once.
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            // The first line is the handshake: device name, pro flag and secure code as one JSON
            // object.
            send(new JSONObject().put("deviceName", name).put("pro", pro).put("secureCode", secureCode).toString());
        }

        private static Socket connect(int port) throws IOException {
            // Retries while the server is not yet listening: 51 attempts 100 ms apart, rethrowing
            // the last refusal.
            for (int i = 0; ; i++) {
                try {
                    return new Socket(InetAddress.getLoopbackAddress(), port);
                } catch (ConnectException e) {
                    if (i == 50) {
                        throw e;
                    }
                    Tools.sleep(100);
                }
            }
        }

        public void send(String line) {
            out.println(line);
        }

        public String readLine() throws IOException {
            return in.readLine();
        }

        /** The next page the device is sent. */
        public JSONObject page() throws IOException {
            // The page travels as a JSON string inside the answer object, hence two parses.
            return new JSONObject(new JSONObject(readLine()).getString("COMMUNICATION_RESULT_PAGE"));
        }

        public JSONObject askPage() throws IOException {
            send(message("PAGE", "{}"));
            return page();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
