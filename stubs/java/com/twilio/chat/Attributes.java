// Stand-in for the Twilio Chat SDK's Attributes (not served): a JSON object of channel attributes.
package com.twilio.chat;

import org.json.JSONObject;

public class Attributes {
    private final JSONObject json;

    public Attributes(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
