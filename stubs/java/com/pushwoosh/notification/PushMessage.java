// Stand-in for the push SDK's message: it holds the payload as JSON.
package com.pushwoosh.notification;

import org.json.JSONObject;

public class PushMessage {

    private final JSONObject _payload;

    public PushMessage(JSONObject payload) {
        _payload = payload;
    }

    public JSONObject toJson() {
        return _payload;
    }
}
