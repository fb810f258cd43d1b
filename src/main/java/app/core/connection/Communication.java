/*
 * Routes text requests from mobile devices to handlers and returns the reply string to send back.
 * handleMessage() answers legacy pings and diverts restore requests. Any other message is parsed
 * into a Message and passed to processRequest() without a connection, which dispatches by type:
 * button and slider events run on new threads, while page and image requests go to the given
 * MobileConnection. The page navigation methods resolve "(Previous Page)" through a connection's
 * history and look pages up in PageManager before telling the mobile side to open them. Restore
 * handling posts a RestoreStagesEvent, processes any file associations in the message and then, on
 * the JavaFX thread, shows an import popup if files are pending.
 */
package app.core.connection;

import app.categories.navigation.GoToPageAction;
import app.categories.navigation.GoToPageOnDeviceAction;
import app.core.connection.multiv2.MobileConnection;
import app.core.connection.multiv2.MultiConnectionManager;
import app.core.fileassociation.FileAssociationManager;
import app.core.localevents.RestoreStagesEvent;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.objects.Message;
import app.core.objects.TemplatePage;
import app.core.pages.PageManager;
import app.core.tpcontrols.slider.HandleSliderValueChangedThread;
import app.core.utilities.Pref;
import app.utils.PubSub;
import app.utils.Tools;

import javafx.application.Platform;

import org.json.JSONArray;
import org.json.JSONObject;

public class Communication {

    /**
     * The restore check runs first, so a message that is both a restore and a ping is treated as a
     * restore. Null and restore messages return "". Any other message goes to processRequest with
     * a null connection, so PAGE and IMG messages arriving this way have no effect.
     */
    public static String handleMessage(String msg) {

        if (msg != null) {

            if (!msg.equals("restore") && !msg.contains("\"restore\"")) {

                // Check for old connection ping
                if (msg.equals("pingtp")) {
                    // An exact match is also caught by the contains check below; both answer
                    // "pongtp".
                    return "pongtp";
                }
                else if (msg.contains("pingtp")) {
                    return "pongtp";
                }

                // Parse the message
                Message message = Message.fromJsonString(msg);

                // Process message
                return processRequest(message, null);
            } else {
                handleRestoreRequest(msg);
            }
        } else {
            Logger.get().log("Connection", "No request found from mobile device, returning empty data");
        }
        return "";
    }

    /**
     * Types are matched ignoring case. Only EMPTY produces a non-empty reply ("ERROR01"); BTN and
     * unknown types return "". BTNU, BTND and SLI start threads and return at once, so the reply
     * does not wait for the action to finish.
     */
    public static String processRequest(Message message, MobileConnection mobileConnection) {

        // Handle supported request from mobile
        if (message.getType().equalsIgnoreCase("PAGE")) {
            handlePageRequest(message, mobileConnection);
        } else if (message.getType().equalsIgnoreCase("BTN")) {
            // This isn't used anymore but left for backwards compatibility
            // It now only returns an empty string.
        } else if (message.getType().equalsIgnoreCase("BTNU")) {
            handleButtonPressUp(message.getData(), mobileConnection);
        } else if (message.getType().equalsIgnoreCase("BTND")) {
            handleButtonPressDown(message.getData(), mobileConnection);
        } else if (message.getType().equalsIgnoreCase("IMG")) {
            handleImageRequest(message.getData(), mobileConnection);
        } else if (message.getType().equalsIgnoreCase("SLI")) {
            handleSliderValChangedRequest(message.getData(), mobileConnection);
        } else if (message.getType().equalsIgnoreCase("EMPTY")) {
            return "ERROR01";
        }

        return "";
    }

    /**
     * Each press starts its own thread, so up and down events for one button are processed
     * concurrently rather than in arrival order.
     */
    private static void handleButtonPressUp(JSONObject btnData, MobileConnection mobileConnection) {
        HandleButtonUpThread thread = new HandleButtonUpThread(btnData, mobileConnection);
        thread.start();
    }

    private static void handleButtonPressDown(JSONObject btnData, MobileConnection mobileConnection) {
        HandleButtonDownThread thread = new HandleButtonDownThread(btnData, mobileConnection);
        thread.start();
    }

    private static void handleSliderValChangedRequest(JSONObject jsonObject, MobileConnection mobileConnection) {
        HandleSliderValueChangedThread thread = new HandleSliderValueChangedThread(jsonObject, mobileConnection);
        thread.start();
    }

    /**
     * The page path is passed through Tools.migratePagePathV23ToV24 first. A null connection only
     * prints a message. For "(Previous Page)" the path is popped from the connection's history and
     * recorded as the current page. An empty history logs one of two errors, chosen by hasPro(),
     * and stops. A path with no page in PageManager is ignored silently.
     */
    public static void requestNewPageClient(GoToPageAction action, MobileConnection mobileConnection) {

        // Final page
        String pagePath = Tools.migratePagePathV23ToV24(action.getPage());

        if (mobileConnection == null) {
            System.err.println("NEED FIX! - Requesting page should not be done on old connection mechanism.");
        } else {
            if (pagePath.equals("(Previous Page)")) {
                pagePath = mobileConnection.popPageFromHistory();
                if (pagePath == null || pagePath.trim().isEmpty()) {
                    if (mobileConnection.hasPro()) {
                        Logger.get().logError("Page Navigation", "Cannot navigate, no history available. You seem to be at the root of the history.");
                    } else {
                        Logger.get().logError("Page Navigation", "Cannot navigate, You have used up the two free pages");
                    }
                    return;
                }

                // Set the last visited page set now from the history.
                mobileConnection.setCurrentPagePath(pagePath);
            }


            TemplatePage page = PageManager.get().getPage(pagePath);

            if (page != null) {
                // This tells the mobile app to change page
                mobileConnection.openPageOnMobile(page);
            }
        }
    }

    /**
     * Handles every connection whose instance name matches the resolved device id ignoring case,
     * and uses the action's page path without migration. If one match has an empty history the
     * method returns, so any later matching connections are not handled.
     */
    public static void requestNewPageClientOnDevice(GoToPageOnDeviceAction action, LocalStates localStates) {
        String deviceId = action.getDeviceId(localStates);
        for (MobileConnection m : MultiConnectionManager.get().getConnections()) {
            if (m.getInstanceName().equalsIgnoreCase(deviceId)) {
                String pagePath = action.getPage();
                if (pagePath.equals("(Previous Page)")) {
                    pagePath = m.popPageFromHistory();
                    if (pagePath == null || pagePath.trim().isEmpty()) {
                        if (m.hasPro()) {
                            Logger.get().logError("Page Navigation", "Cannot navigate, no history available. You seem to be at the root of the history.");
                        } else {
                            Logger.get().logError("Page Navigation", "Cannot navigate, You have used up the two free pages");
                        }
                        return;
                    }

                    // Set the last visited page set now from the history.
                    m.setCurrentPagePath(pagePath);
                }

                TemplatePage page = PageManager.get().getPage(pagePath);

                if (page != null) {
                    // This tells the mobile app to change page
                    m.openPageOnMobile(page);
                }
            }
        }
    }

    /**
     * getString throws a JSONException when imageName is absent, and that exception propagates to
     * the caller. Missing x or y default to 0. A blank name or a null connection ends the request
     * without sending anything.
     */
    private static void handleImageRequest(JSONObject data,
                                           MobileConnection mobileConnection) {
        // Check if data is correct
        String imageName = data.getString("imageName");

        if (imageName.trim().isEmpty()) {
            return;
        }

        int x = data.optInt("x");
        int y = data.optInt("y");

        if (mobileConnection != null) {
            mobileConnection.sendBestImage(x, y, imageName);
        }
    }

    /**
     * The whole message is forwarded, and the connection decides what to refresh.
     */
    private static void handlePageRequest(Message message, MobileConnection mobileConnection) {
        if (mobileConnection != null) {
            mobileConnection.refreshPageOnMobile(message);
        }
    }

    /**
     * The RestoreStagesEvent is posted before parsing, so stages are restored even for the bare
     * word restore, which is not JSON; that parse failure is only logged. Each fileAssociations
     * entry is passed by its "file" value to FileAssociationManager, with "" when the value is
     * absent, and the outcome is logged.
     */
    private static void handleRestoreRequest(String msg) {
        Logger.get().log("System", "Restore visibility of stages event send...");
        PubSub.get().post(new RestoreStagesEvent());

        // Try and load the file associations
        try {
            // Try and process file association
            Logger.get().log("System", "Restore INFO: " + msg);
            JSONObject obj = new JSONObject(msg);
            if (obj != null) {
                JSONArray assocs = obj.optJSONArray("fileAssociations");
                if (assocs != null) {
                    Logger.get().log("System", "Restore INFO: has files");
                    for (int i = 0; i < assocs.length(); i++) {
                        JSONObject fileObj = assocs.getJSONObject(i);
                        if (FileAssociationManager.get().processFile(fileObj.optString("file", ""))) {
                            Logger.get().log("System", "Restore INFO: found & processed -> " + fileObj.optString("file", ""));
                        } else {
                            Logger.get().log("System", "Restore INFO: found & FAILED -> " + fileObj.optString("file", ""));
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.get().logError("System", "Could not load file. Error: " + e.getMessage());
        }

        // Check for other files
        Platform.runLater(() -> {
            // Runs on the JavaFX application thread because it may open a popup. It checks the
            // pending file list after the processing above, whether or not this message carried
            // any files.
            if (FileAssociationManager.get().getFiles().size() > 0) {
                // Restore has new files to be processed

                Logger.get().log("System", "Restore INFO: Show import file popup...");
                FileAssociationManager.get().showStartupImportPopup();
            } else {
                Logger.get().log("System", "Restore INFO: no files need to be imported...");
            }
        });
    }

    /**
     * Reads the preference on every call; nothing is cached here.
     */
    public static boolean isSecured() {
        return Pref.get().isSecuredClientConnection();
    }

    /**
     * Forwards both values unchanged to Pref.
     */
    public static void addAllowedAppId(String deviceName, String secureCode) {
        Pref.get().addAllowedAppId(deviceName, secureCode);
    }

}
