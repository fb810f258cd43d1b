package app.categories.navigation;

import app.core.objects.LocalStates;

/** Opens a page on the connected device of a name. */
public class GoToPageOnDeviceAction {

    private final String page;
    private final String deviceId;

    public GoToPageOnDeviceAction(String page, String deviceId) {
        this.page = page;
        this.deviceId = deviceId;
    }

    public String getPage() {
        return page;
    }

    /** The value of the local state that the device id names, else the id itself. */
    public String getDeviceId(LocalStates localStates) {
        return localStates.getOrDefault(deviceId, deviceId);
    }
}
