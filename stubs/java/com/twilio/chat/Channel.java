// Stand-in for the Twilio Chat SDK's Channel (not served): one client's view of a ChatBackend channel.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Channel {
    public enum ChannelStatus { JOINED, INVITED, NOT_PARTICIPATING }

    public enum SynchronizationStatus {
        NONE, IDENTIFIER, METADATA, ALL, FAILED;

        public boolean isAtLeast(SynchronizationStatus other) {
            return this != FAILED && compareTo(other) >= 0;
        }
    }

    public enum UpdateReason { ATTRIBUTES, STATUS, LAST_MESSAGE }

    final ChatClient client;
    final ChatBackend.Chan chan;
    final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable typingEnd;

    Channel(ChatClient client, ChatBackend.Chan chan) {
        this.client = client;
        this.chan = chan;
    }

    /** Error text when the channel is gone, else null. */
    String missing() {
        return ChatBackend.exists(chan) ? null : "Channel not found: " + chan.name;
    }

    public String getSid() {
        return chan.sid;
    }

    public String getUniqueName() {
        return chan.name;
    }

    public String getCreatedBy() {
        return chan.creator;
    }

    public ChannelStatus getStatus() {
        synchronized (ChatBackend.class) {
            if (missing() != null) return ChannelStatus.NOT_PARTICIPATING;
            if (chan.members.containsKey(client.identity)) return ChannelStatus.JOINED;
            return chan.invited.contains(client.identity) ? ChannelStatus.INVITED : ChannelStatus.NOT_PARTICIPATING;
        }
    }

    public SynchronizationStatus getSynchronizationStatus() {
        // In this stub the status is always ALL; the Twilio SDK reports lower statuses while a
        // channel is still synchronizing.
        return SynchronizationStatus.ALL;
    }

    public Attributes getAttributes() {
        synchronized (ChatBackend.class) {
            try {
                return new Attributes(new JSONObject(chan.attributes));
            } catch (JSONException e) {
                return new Attributes(new JSONObject());
            }
        }
    }

    /** Replaces the attributes; only a member or an invited user may. */
    public void setAttributes(Attributes attributes, StatusListener listener) {
        String error = missing();
        if (error == null && getStatus() == ChannelStatus.NOT_PARTICIPATING) error = client.identity + " is not in " + chan.name;
        if (error == null) ChatBackend.setAttributes(chan, attributes.getJSONObject().toString());
        ChatBackend.done(listener, error);
    }

    public void join(StatusListener listener) {
        String error = missing();
        if (error == null) ChatBackend.join(chan, client.identity);
        ChatBackend.done(listener, error);
    }

    public void declineInvitation(StatusListener listener) {
        String error = getStatus() == ChannelStatus.INVITED ? null : client.identity + " is not invited to " + chan.name;
        if (error == null) ChatBackend.decline(chan, client.identity);
        ChatBackend.done(listener, error);
    }

    public Members getMembers() {
        return new Members(this);
    }

    public Messages getMessages() {
        return new Messages(this);
    }

    /** Messages after this member's last read one; null when not a member. */
    public void getUnconsumedMessagesCount(CallbackListener<Long> listener) {
        String error = missing();
        ChatBackend.done(listener, error == null ? ChatBackend.unread(chan, client.identity) : null, error);
    }

    /** Tells the other members this one is typing; it ends 5 seconds after the last call. */
    public void typing() {
        if (getStatus() != ChannelStatus.JOINED) return;
        if (typingEnd == null) ChatBackend.typing(chan, client.identity, true);
        else handler.removeCallbacks(typingEnd);
        typingEnd = () -> {
            typingEnd = null;
            ChatBackend.typing(chan, client.identity, false);
        };
        handler.postDelayed(typingEnd, 5000);
    }

    public void addListener(ChannelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }
}
