/*
 * Serves one request from a mobile app that uses the older connection protocol, on its own thread.
 * It reads a single UTF-8 line: a restore request is handled locally and answered with a restored
 * result, and any other request is answered with a page warning that the app is too old. For the
 * warning, the reply is written to the incoming socket, which is then closed, a notification is
 * added, and the same data is sent again over a new connection to the device's address on the
 * configured Wi-Fi port. When a socket was given, a finally block closes it whatever path the
 * request took.
 */
package app.core.connection;

import app.core.fileassociation.FileAssociationManager;
import app.core.localevents.RestoreStagesEvent;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationManager;
import app.core.objects.TemplatePage;
import app.core.utilities.Pref;
import app.utils.PubSub;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javafx.application.Platform;

import org.json.JSONArray;
import org.json.JSONObject;

public class HandleOldConnectionWarningToMobileThread extends Thread {

    //Global variables
    private Socket socket;

    //Constructor
    public HandleOldConnectionWarningToMobileThread(Socket incomingRequestSocket) {
        // A null socket is accepted here; run() then only logs and exits.
        socket = incomingRequestSocket;
    }

    //Thread method that handles the request
    @Override
    public void run() {
        if (socket != null) {
            try {
                //GET REQUEST FROM MOBILE DEVICE
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // Only the first line is read, so processing starts once a newline arrives or the
                // client closes its side. readLine returns null at end of stream.
                String requestValue = reader.readLine();

                // DEBUG LOGGING
                Logger.get().logError("System", "Deprecated Communication received: " + requestValue);
                if (socket != null) {
                    // Logs the client address, the remote port and the local port.
                    Logger.get().logError("System", "Deprecated Communication info: " + socket.getInetAddress().getHostAddress() + " (" + socket.getPort() + ") (" + socket.getLocalPort() + ")");
                }

                // The client closed the stream without a request
                if (requestValue == null) {
                    // Returning here still reaches the finally block, which closes the socket.
                    return;
                }

                // CHECK FOR SPECIAL REQUEST
                if (requestValue.contains("\"restore\"")) {
                    // The restore handler writes its own reply and closes the socket; the later
                    // close in finally then has no effect.
                    handleRestoreRequest(requestValue, socket);
                } else {
                    // HANDLE OTHER REQUESTS: (NO SUPPORT)

                    // PREP RESULT AND SEND
                    JSONObject resultObject = createWarningPageMessage();

                    //create DataOutputStream from socket
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // The reply is the warning JSON prefixed with ufp=. getBytes uses the platform
                    // default charset, while the second send below uses UTF-8.
                    String data = "ufp=" + resultObject.toString();
                    System.err.println(data);
                    out.write(data.getBytes());  //write byte to socket
                    out.flush();


                    // CLOSE CONNECTION
                    InetAddress ip = this.socket.getInetAddress();
                    // The device address was saved just before this close because the new
                    // connection below needs it.
                    socket.close();

                    // Show notification about having too low of a version
                    showRequiresMobileVersion4Plus();

                    // Setup new socket to send the warning message on the expected new port
                    Socket s = new Socket(ip, Pref.get().getPortWifi());
                    // Connects to the same device address on the port from Pref.getPortWifi(). A
                    // failure to connect throws IOException, which the catch logs as Error (2).
                    // Nagle's algorithm is turned off so the small message is sent without delay.
                    s.setTcpNoDelay(true);

                    OutputStream out2 = s.getOutputStream();
                    PrintWriter output = new PrintWriter(new OutputStreamWriter(out2, StandardCharsets.UTF_8));
                    // println adds a line separator after the data, which the first reply does not
                    // have.
                    output.println(data);

                    // checkError flushes the writer and reports whether any write failed; the
                    // result is only printed.
                    if (output.checkError()) {
                        System.err.println("Message NOT Send");
                    }

                    output.flush();

                    output.close();
                    out2.close();
                    s.close();
                }
            } catch (IOException e) {
                //Print error to console
                Logger.get().logError("Communication", "Error (2) - " + e.getLocalizedMessage());
            } finally {
                try {
                    // Closing a socket that is already closed does nothing, so this runs after
                    // every path.
                    socket.close();
                } catch (IOException e) {}
            }
        } else {
            Logger.get().logError("Communication", "No valid socket. Thread is closing.");
        }
    }

    /**
     * The warning page's mobile JSON is stored as a string under COMMUNICATION_RESULT_PAGE, not as
     * a nested object, and pageReset is set to 0.
     */
    private JSONObject createWarningPageMessage() {
        TemplatePage warningPage = new TemplatePage();
        warningPage.createWarningOldVersion();

        JSONObject json = new JSONObject();
        json.put("COMMUNICATION_RESULT_PAGE", warningPage.toJsonForMobile().toString());
        json.put("pageReset", 0);
        return json;
    }

    private void showRequiresMobileVersion4Plus() {
        Date today = new Date();

        // Add notification
        Notification notification = new Notification();
        // Date.getDay() returns the weekday, from 0 for Sunday to 6 for Saturday. The id therefore
        // takes one of seven values, for example OLD_VERSION_CONNECTION_1 on any Monday, and
        // warnings on the same weekday share an id.
        notification.setId("OLD_VERSION_CONNECTION_" + today.getDay());

        notification.setTitle("Device App version too low");
        notification.setMessage("You are trying to connect a device that is running an old version of the Touch Portal mobile app. Connection cannot be made. Please update the mobile device to the latest version. ");

        notification.setDateCreated(today);
        notification.setDateLastUpdated(today);

        notification.setImportanceLevel(2);

        notification.setRead(false);
        notification.setPinnedToTop(false);
        notification.setOriginId("TP");

        // Add notification to list
        NotificationManager.get().addNotification(notification);
    }

    /**
     * Follows the same steps as Communication's restore handling, with INF1 log labels and a skip
     * for an empty array. It then writes {"result":"restored"} back as default-charset bytes and
     * closes the socket. Write failures are only printed.
     */
    private static void handleRestoreRequest(String data, Socket s) {
        Logger.get().log("System", "Restore visibility of stages event send...");
        PubSub.get().post(new RestoreStagesEvent());

        // Try and load the file associations
        try {
            // Try and process file association
            Logger.get().log("System", "Restore INF1: " + data);
            JSONObject obj = new JSONObject(data);
            if (obj != null) {
                JSONArray assocs = obj.optJSONArray("fileAssociations");
                if (assocs != null && assocs.length() > 0) {
                    Logger.get().log("System", "Restore INF1: has files");
                    for (int i = 0; i < assocs.length(); i++) {
                        JSONObject fileObj = assocs.getJSONObject(i);
                        if (FileAssociationManager.get().processFile(fileObj.optString("file", ""))) {
                            Logger.get().log("System", "Restore INF1: found & processed -> " + fileObj.optString("file", ""));
                        } else {
                            Logger.get().log("System", "Restore INF1: found & FAILED -> " + fileObj.optString("file", ""));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.get().logError("System", "Could not load file. Error: " + e.getMessage());
        }

        // Check for other files
        Platform.runLater(() -> {
            if (FileAssociationManager.get().getFiles().size() > 0) {
                // Restore has new files to be processed

                Logger.get().log("System", "Restore INF1: Show import file popup...");
                FileAssociationManager.get().showStartupImportPopup();
            } else {
                Logger.get().log("System", "Restore INF1: no files need to be imported...");
            }
        });

        JSONObject json = new JSONObject();
        json.put("result", "restored");

        // PREP RESULT AND SEND
        try {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.write(json.toString().getBytes());  //write byte to socket
            out.flush();
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
