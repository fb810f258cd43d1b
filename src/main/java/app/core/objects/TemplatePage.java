package app.core.objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page, as its JSON file holds it: {"buttons": [{"id", "text", "onPressed": [actions], "onReleased": [actions]}],
 * "sliders": [{"id", "value"}]}.
 */
public class TemplatePage {

    private String path = "";
    private JSONArray buttons = new JSONArray();
    private JSONArray sliders = new JSONArray();

    public TemplatePage() {}

    public TemplatePage(String path, JSONObject json) {
        this.path = path;
        buttons = json.optJSONArray("buttons", buttons);
        sliders = json.optJSONArray("sliders", sliders);
    }

    public String getPath() {
        return path;
    }

    /** Makes this a page with one text, telling the device that its app is too old to connect. */
    public void createWarningOldVersion() {
        path = "(Old Version)";
        buttons = new JSONArray().put(new JSONObject().put("id", "warning")
                .put("text", "This app version is too old to connect. Please update the app on this device."));
        sliders = new JSONArray();
    }

    /** The button of that id, with its actions, or null. */
    public JSONObject getButton(String id) {
        for (int i = 0; i < buttons.length(); i++) {
            if (buttons.getJSONObject(i).optString("id").equals(id)) {
                return buttons.getJSONObject(i);
            }
        }
        return null;
    }

    public synchronized void setSliderValue(String id, Object value) {
        for (int i = 0; i < sliders.length(); i++) {
            if (sliders.getJSONObject(i).optString("id").equals(id)) {
                sliders.getJSONObject(i).put("value", value);
            }
        }
    }

    /** The page as a device draws it: its path, the buttons without their actions, the sliders with their values. */
    public synchronized JSONObject toJsonForMobile() {
        JSONArray mobileButtons = new JSONArray();
        for (int i = 0; i < buttons.length(); i++) {
            JSONObject button = new JSONObject(buttons.getJSONObject(i).toMap());
            button.remove("onPressed");
            button.remove("onReleased");
            mobileButtons.put(button);
        }
        return new JSONObject().put("path", path).put("buttons", mobileButtons).put("sliders", new JSONArray(sliders.toList()));
    }
}
