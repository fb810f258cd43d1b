package app.core.connection;

import app.core.connection.multiv2.MobileConnection;

import org.json.JSONObject;

/** A release: runs the button's "onReleased" actions. */
public class HandleButtonUpThread extends HandleButtonThread {

    public HandleButtonUpThread(JSONObject btnData, MobileConnection mobileConnection) {
        super(btnData, mobileConnection, "onReleased");
    }
}
