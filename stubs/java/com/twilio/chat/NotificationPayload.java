// Stand-in for the Twilio Chat SDK's NotificationPayload (not served): reads a chat push's data (keys as ChatBackend queues them).
package com.twilio.chat;

import android.os.Bundle;

public class NotificationPayload {
    public enum Type { UNKNOWN, NEW_MESSAGE, ADDED_TO_CHANNEL, INVITED_TO_CHANNEL, REMOVED_FROM_CHANNEL }

    private final Bundle data;

    public NotificationPayload(Bundle data) {
        this.data = data != null ? data : new Bundle();
    }

    public Type getType() {
        String t = data.getString("twi_message_type");
        if ("twilio.channel.new_message".equals(t)) return Type.NEW_MESSAGE;
        if ("twilio.channel.added_to_channel".equals(t)) return Type.ADDED_TO_CHANNEL;
        if ("twilio.channel.invited_to_channel".equals(t)) return Type.INVITED_TO_CHANNEL;
        if ("twilio.channel.removed_from_channel".equals(t)) return Type.REMOVED_FROM_CHANNEL;
        return Type.UNKNOWN;
    }

    public String getChannelSid() {
        return data.getString("channel_id");
    }

    public String getChannelTitle() {
        return data.getString("channel_title");
    }

    public String getBody() {
        return data.getString("twi_body");
    }

    public String getAuthor() {
        return data.getString("author");
    }
}
