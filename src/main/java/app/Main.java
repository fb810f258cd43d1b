/*
 * Starts the desktop app, or hands over to a copy already running on this machine. main first asks
 * a listener on the old-app port over loopback to restore itself and import the given files, and
 * exits when that succeeds. Otherwise JavaFX calls start, which shows the notification list and
 * starts the device server and the old-app listener. It then queues the file arguments for import.
 * The window re-shows itself on each RestoreStagesEvent posted on PubSub, and stop closes audio
 * before ending the JVM.
 */
package app;

import app.core.audio.AudioManager;
import app.core.connection.HandleOldConnectionWarningToMobileThread;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.fileassociation.FileAssociationManager;
import app.core.localevents.RestoreStagesEvent;
import app.core.logging.Logger;
import app.core.notifications.Notification;
import app.core.notifications.NotificationManager;
import app.core.utilities.Pref;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start. When an instance already runs on this machine, it is restored, handed the page files given as arguments,
 * and this one exits; else the window opens, and the program waits for devices and old apps.
 */
public class Main extends Application {

    /**
     * Set in start and used by onRestoreStages, which can only run after registration in start.
     */
    private Stage stage;

    public static void main(String[] args) {
        // Runs before launch, so a second copy ends before opening any JavaFX window.
        if (restoreRunningInstance(args)) {
            Logger.get().log("System", "Restored the running instance");
            System.exit(0);
        }
        // These args come back in start through getParameters().getRaw().
        launch(args);
    }

    /** Sends the restore request to the old-app port on this machine; true when an instance there answers "restored". */
    static boolean restoreRunningInstance(String[] files) {
        // Paths are made absolute because the receiving process may have another working
        // directory.
        JSONArray fileAssociations = new JSONArray();
        for (String file : files) {
            fileAssociations.put(new JSONObject().put("file", new File(file).getAbsolutePath()));
        }
        JSONObject request = new JSONObject().put("type", "restore").put("fileAssociations", fileAssociations);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Pref.get().getPortOldApp())) {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println(request);
            String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            // A null answer means the peer closed without replying. Any line containing "restored"
            // counts as success.
            return answer != null && answer.contains("restored");
        } catch (IOException e) {
            // A refused connection means nothing listens on the port, so this process starts
            // normally.
            return false;
        }
    }

    /** Hands each socket of the old-app port to a new HandleOldConnectionWarningToMobileThread. */
    static void listenForOldApps() throws IOException {
        // If the port is already taken, the IOException propagates out of start.
        ServerSocket server = new ServerSocket(Pref.get().getPortOldApp(), 50, Pref.get().getListenAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    // Each socket gets its own thread, so one slow old app does not stall accept.
                    new HandleOldConnectionWarningToMobileThread(server.accept()).start();
                } catch (IOException e) {
                    // The first accept failure ends the loop for good, and no more old apps are
                    // accepted.
                    Logger.get().logError("Connection", "Stopped waiting for old apps: " + e.getMessage());
                    return;
                }
            }
        }, "OldAppListener");
        // Daemon, so this loop alone does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void start(Stage stage) throws IOException {
        this.stage = stage;
        ListView<Notification> list = new ListView<>(NotificationManager.get().getNotifications());
        list.setCellFactory(view -> new ListCell<>() {
            {
                // Binds the cell width to the list width minus 20, so wrapped text stays inside
                // the list.
                prefWidthProperty().bind(view.widthProperty().subtract(20));
            }

            @Override
            protected void updateItem(Notification notification, boolean empty) {
                super.updateItem(notification, empty);
                // Cells are reused, so an empty cell must clear the text of its former
                // notification.
                setText(empty ? null : notification.getTitle() + "\n" + notification.getMessage());
                setWrapText(true);
            }
        });
        stage.setTitle("Notifications");
        stage.setScene(new Scene(list, 480, 360));
        // Registers after stage is set, so a restore event never finds it null.
        PubSub.get().register(this);
        stage.show();

        // Starts the device server on its own thread; the call returns at once.
        MultiConnectionManager.get().start();
        listenForOldApps();
        for (String file : getParameters().getRaw()) {
            FileAssociationManager.get().processFile(file);
        }
        // The popup appears only when at least one argument was an existing .json file.
        if (!FileAssociationManager.get().getFiles().isEmpty()) {
            FileAssociationManager.get().showStartupImportPopup();
        }
    }

    @Subscribe
    public void onRestoreStages(RestoreStagesEvent event) {
        // Guava's EventBus calls subscribers on the posting thread, so the stage calls are moved
        // to the JavaFX thread.
        Platform.runLater(() -> {
            stage.show();
            stage.setIconified(false);
            stage.toFront();
        });
    }

    @Override
    public void stop() {
        // Audio is closed first; System.exit then also ends the non-daemon server and device
        // threads.
        AudioManager.get().close();
        System.exit(0);
    }
}
