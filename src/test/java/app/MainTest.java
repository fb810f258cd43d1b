/*
 * Exercises the app's start-up paths against a real data folder: the listener that answers clients
 * of the older device app, the hand-off of file arguments to an instance that is already running,
 * and the filtering of page files. The tests share singletons (FileAssociationManager,
 * NotificationManager, PageManager) and one JavaFX thread. Each test therefore leaves the file
 * list empty for the next. Import dialogs are answered by finding the single open window on the
 * JavaFX thread and firing one of its buttons.
 */
package app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.connection.Communication;
import app.core.fileassociation.FileAssociationManager;
import app.core.localevents.RestoreStagesEvent;
import app.core.notifications.NotificationManager;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.utils.PubSub;

import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /**
     * Data folder made for this class; imported pages are expected to land in its pages subfolder.
     */
    private static File data;

    @BeforeAll
    static void start() throws Exception {
        // Done first so the ports and app.dataFolder are in place before Main starts listening.
        data = TestSupport.dataFolder();
        // Runs a no-op on the JavaFX thread, which starts the platform and waits for it, so
        // notifications and dialogs made later have a live toolkit.
        TestSupport.onFx(() -> null);
        Main.listenForOldApps();
    }

    @Test
    void oldAppIsWarnedOnBothPortsAndNotified() throws Exception {
        // The test listens on the Wi-Fi port itself to catch whatever the app sends there, then
        // connects as an old device app on the old-app port.
        try (ServerSocket newPort = new ServerSocket(Pref.get().getPortWifi(), 1, InetAddress.getLoopbackAddress());
             Socket oldApp = new Socket(InetAddress.getLoopbackAddress(), Pref.get().getPortOldApp())) {
            oldApp.getOutputStream().write("hello\n".getBytes());
            // readAllBytes returns only once the app closes the connection, so this also checks
            // that it hangs up after the warning.
            String warning = new String(oldApp.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(warning.startsWith("ufp=") && warning.contains("too old"), warning);
            try (Socket again = newPort.accept()) {
                // The same warning text must arrive as one line on the Wi-Fi port, where the test
                // accepted the app's connection.
                assertEquals(warning, new BufferedReader(new InputStreamReader(again.getInputStream(), StandardCharsets.UTF_8)).readLine());
            }
        }
        // The notification is added asynchronously; waitFor polls for about five seconds.
        TestSupport.waitFor(() -> NotificationManager.get().getNotifications().size() == 1);
        assertEquals("Device App version too low", NotificationManager.get().getNotifications().get(0).getTitle());

        // A client that closes without a request is closed too
        try (Socket silent = new Socket(InetAddress.getLoopbackAddress(), Pref.get().getPortOldApp())) {
            // Bounds the read, so a connection the app never closes fails the test after five
            // seconds instead of hanging.
            silent.setSoTimeout(5000);
            // Half-closes, so the app sees end of stream with no request line; the -1 below shows
            // it closed its side in turn.
            silent.shutdownOutput();
            assertEquals(-1, silent.getInputStream().read());
        }
    }

    @Test
    void restoreListsThePageFilesAndImportsThemOnOk(@TempDir File folder) throws Exception {
        AtomicInteger restores = new AtomicInteger();
        PubSub.get().register(new Object() {
            @Subscribe
            public void restore(RestoreStagesEvent event) {
                restores.incrementAndGet();
            }
        });
        File page = new File(folder, "imported.json");
        Files.writeString(page.toPath(), "{\"buttons\": [{\"id\": \"b\", \"text\": \"Imported\"}]}");
        // A file that is not .json, passed in with the page to show it is left out of the list.
        File notAPage = new File(folder, "notes.txt");
        Files.writeString(notAPage.toPath(), "notes");

        // Both paths go in as command-line arguments; true means a running instance took them, one
        // restore event was posted and only the .json file was kept.
        assertTrue(Main.restoreRunningInstance(new String[] {page.getPath(), notAPage.getPath()}));
        assertEquals(1, restores.get());
        assertEquals(List.of(page), FileAssociationManager.get().getFiles());
        // OK copies the page into the data folder's pages directory and loads it, served under
        // /imported.json.
        answerImportDialog(ButtonType.OK);
        assertTrue(new File(data, "pages/imported.json").isFile());
        assertEquals("Imported", PageManager.get().getPage("/imported.json").getButton("b").getString("text"));

        // A plain restore message posts another event and brings no files.
        Communication.handleMessage("restore");
        assertEquals(2, restores.get());
        TestSupport.onFx(() -> null); // its check for files has run
        // A JSON restore with fileAssociations lists the page again, giving one file and a third
        // event; this time the dialog is cancelled.
        Communication.handleMessage(new JSONObject().put("type", "restore").put("fileAssociations",
                new JSONArray().put(new JSONObject().put("file", page.getPath()))).toString());
        assertEquals(3, restores.get());
        assertEquals(List.of(page), FileAssociationManager.get().getFiles());
        answerImportDialog(ButtonType.CANCEL);
    }

    private static void answerImportDialog(ButtonType answer) throws Exception {
        // Expects exactly one window, the import dialog, whose scene root is the DialogPane.
        TestSupport.waitFor(() -> Window.getWindows().size() == 1);
        TestSupport.onFx(() -> {
            DialogPane dialog = (DialogPane) Window.getWindows().get(0).getScene().getRoot();
            assertTrue(dialog.getContentText().contains("imported.json"));
            ((Button) dialog.lookupButton(answer)).fire();
            return null;
        });
        // Either answer empties the file list, which the next step of each test relies on.
        TestSupport.waitFor(() -> FileAssociationManager.get().getFiles().isEmpty());
    }

    @Test
    void processFileListsOnlyExistingPageFiles(@TempDir File folder) throws Exception {
        File page = new File(folder, "page.json");
        Files.writeString(page.toPath(), "{}");
        File text = new File(folder, "page.txt");
        Files.writeString(text.toPath(), "{}");

        // Only an existing file ending in .json is accepted and recorded; page.txt and
        // missing.json are refused.
        assertTrue(FileAssociationManager.get().processFile(page.getPath()));
        assertFalse(FileAssociationManager.get().processFile(text.getPath()));
        assertFalse(FileAssociationManager.get().processFile(new File(folder, "missing.json").getPath()));
        assertEquals(1, FileAssociationManager.get().getFiles().size());
        // The list lives in the singleton, so it is cleared for the other tests.
        FileAssociationManager.get().getFiles().clear();
    }
}
