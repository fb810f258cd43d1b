package app.core.objects;

import org.json.JSONObject;

/** One line a device sends: {"type": "...", "data": {...}}. */
public class Message {

    private final String type;
    private final JSONObject data;

    private Message(String type, JSONObject data) {
        this.type = type;
        this.data = data;
    }

    /** Text that is blank, not JSON or without a type gives the type "EMPTY". */
    public static Message fromJsonString(String text) {
        try {
            JSONObject json = new JSONObject(text);
            return new Message(json.getString("type"), json.optJSONObject("data", new JSONObject()));
        } catch (RuntimeException e) {
            return new Message("EMPTY", new JSONObject());
        }
    }

    public String getType() {
        return type;
    }

    public JSONObject getData() {
        return data;
    }
}
