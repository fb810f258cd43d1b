/*
 * Accepts device sockets on the Wi-Fi port and serves each on its own thread. Each socket becomes
 * a MobileConnection, which reads the device's first line. When Communication reports the server
 * as secured, the device name and code are checked against the allowed ids in Pref. Accepted
 * connections stay in a shared list while their message loop runs, and are removed when it ends or
 * fails.
 */
package app.core.connection.multiv2;

import app.core.connection.Communication;
import app.core.logging.Logger;
import app.core.utilities.Pref;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listens on the Wi-Fi port and keeps a MobileConnection of each device until its socket closes. */
public class MultiConnectionManager extends Thread {

    // Singleton
    private static final MultiConnectionManager instance = new MultiConnectionManager();

    /**
     * Copy-on-write, because device threads add and remove entries while other threads iterate the
     * list.
     */
    private final List<MobileConnection> connections = new CopyOnWriteArrayList<>();

    private MultiConnectionManager() {
        super("MultiConnectionManager");
    }

    public static MultiConnectionManager get() {
        return instance;
    }

    public List<MobileConnection> getConnections() {
        return connections;
    }

    @Override
    public void run() {
        try (ServerSocket server = new ServerSocket(Pref.get().getPortWifi(), 50, Pref.get().getListenAddress())) {
            Logger.get().log("Connection", "Waiting for devices on port " + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                // One thread per device, so each blocking message loop leaves accept free.
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException e) {
            Logger.get().logError("Connection", "Stopped waiting for devices: " + e.getMessage());
        }
    }

    private void serve(Socket socket) {
        MobileConnection connection = null;
        // Closes the socket whenever serve leaves, including after a rejection.
        try (socket) {
            connection = new MobileConnection(socket);
            if (Communication.isSecured()
                    && !Pref.get().isAllowedAppId(connection.getInstanceName(), connection.getSecureCode())) {
                Logger.get().logError("Connection", "Device not allowed, closing: " + connection.getInstanceName());
                // A rejected device is never added to the list, and its socket is closed on
                // return.
                return;
            }
            connections.add(connection);
            Logger.get().log("Connection", "Device connected: " + connection.getInstanceName());
            connection.handleMessages();
        } catch (Exception e) {
            Logger.get().logError("Connection", "Device connection failed: " + e.getMessage());
        } finally {
            // When the MobileConnection constructor throws, connection is null, and removing null
            // changes nothing.
            connections.remove(connection);
        }
    }
}
