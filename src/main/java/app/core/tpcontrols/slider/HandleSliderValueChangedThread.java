package app.core.tpcontrols.slider;

import app.core.connection.multiv2.MobileConnection;
import app.core.objects.TemplatePage;

import org.json.JSONObject;

/** Sets the value of the slider {"id": SLIDER, "value": N} on the connection's current page. */
public class HandleSliderValueChangedThread extends Thread {

    private final JSONObject data;
    private final MobileConnection mobileConnection;

    public HandleSliderValueChangedThread(JSONObject data, MobileConnection mobileConnection) {
        this.data = data;
        this.mobileConnection = mobileConnection;
    }

    @Override
    public void run() {
        TemplatePage page = mobileConnection.getCurrentPage();
        if (page != null) {
            page.setSliderValue(data.optString("id"), data.get("value"));
        }
    }
}
