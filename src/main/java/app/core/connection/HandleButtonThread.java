/*
 * Runs one button event, on its own thread, for the device that sent it. It finds the button by id
 * on the connection's current page and reads the action array stored under the event name.
 * HandleButtonDownThread passes "onPressed" and HandleButtonUpThread passes "onReleased". Each
 * action is handed to Communication according to its type.
 */
package app.core.connection;

import app.categories.navigation.GoToPageAction;
import app.categories.navigation.GoToPageOnDeviceAction;
import app.core.connection.multiv2.MobileConnection;
import app.core.logging.Logger;
import app.core.objects.LocalStates;
import app.core.objects.TemplatePage;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs the actions of one event of the button {"id": BUTTON} on the connection's current page, in order. */
class HandleButtonThread extends Thread {

    private final JSONObject btnData;
    private final MobileConnection mobileConnection;
    /**
     * The key of the button's action array, "onPressed" or "onReleased".
     */
    private final String event;

    HandleButtonThread(JSONObject btnData, MobileConnection mobileConnection, String event) {
        this.btnData = btnData;
        this.mobileConnection = mobileConnection;
        this.event = event;
    }

    @Override
    public void run() {
        // The page is read when the thread runs, so it is whatever the device shows at that
        // moment.
        TemplatePage page = mobileConnection.getCurrentPage();
        JSONObject button = page == null ? null : page.getButton(btnData.optString("id"));
        if (button == null) {
            Logger.get().logError("Button", "No button " + btnData.optString("id") + " on the current page");
            return;
        }
        // A button without this event gets an empty array, so nothing happens.
        JSONArray actions = button.optJSONArray(event, new JSONArray());
        // One fresh map per run, shared by every action of this event.
        LocalStates localStates = new LocalStates();
        for (int i = 0; i < actions.length(); i++) {
            // A non-object element or a missing "page" or "deviceId" throws and ends the thread;
            // later actions do not run.
            JSONObject action = actions.getJSONObject(i);
            String type = action.optString("type");
            if (type.equals("goToPage")) {
                Communication.requestNewPageClient(new GoToPageAction(action.getString("page")), mobileConnection);
            } else if (type.equals("goToPageOnDevice")) {
                Communication.requestNewPageClientOnDevice(
                        new GoToPageOnDeviceAction(action.getString("page"), action.getString("deviceId")), localStates);
            }
        }
    }
}
