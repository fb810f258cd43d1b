package app.core.connection;

import app.core.connection.multiv2.MobileConnection;

import org.json.JSONObject;

/** A press: runs the button's "onPressed" actions. */
public class HandleButtonDownThread extends HandleButtonThread {

    public HandleButtonDownThread(JSONObject btnData, MobileConnection mobileConnection) {
        super(btnData, mobileConnection, "onPressed");
    }
}
