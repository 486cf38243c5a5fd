// Stand-in for the Twilio Chat SDK's ChatClient (not served): one identity's view of the in-memory ChatBackend.
package com.twilio.chat;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatClient {
    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }

    public enum SynchronizationStatus { STARTED, COMPLETED, FAILED }

    public static class Properties {
        public static class Builder {
            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    public static class GCMToken {
        final String token;

        public GCMToken(String token) {
            this.token = token;
        }
    }

    final String identity;
    final List<ChatClientListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Channel> channels = new HashMap<>();
    private final Channels channelsApi = new Channels(this);

    private ChatClient(String identity) {
        this.identity = identity;
    }

    /**
     * This does nothing in this stub, unlike the Twilio SDK, which sets its log verbosity here.
     */
    public static void setLogLevel(int level) {
    }

    /**
     * The context and properties are ignored, and no connection is made: the client only registers
     * with the in-process ChatBackend.
     */
    public static void create(Context context, String token, Properties properties, CallbackListener<ChatClient> listener) {
        String identity = ChatBackend.identityOf(token);
        if (identity == null) {
            ChatBackend.done(listener, null, "Invalid or expired access token");
            return;
        }
        ChatClient client = new ChatClient(identity);
        ChatBackend.clients.add(client);
        ChatBackend.done(listener, client, null);
    }

    public Channels getChannels() {
        return channelsApi;
    }

    public void addListener(ChatClientListener listener) {
        listeners.add(listener);
    }

    public void updateToken(String token, StatusListener listener) {
        ChatBackend.done(listener, identity.equals(ChatBackend.identityOf(token)) ? null : "Invalid or expired access token for " + identity);
    }

    public void registerGCMToken(GCMToken token, StatusListener listener) {
        ChatBackend.setPushToken(identity, token.token);
        ChatBackend.done(listener, null);
    }

    public void unregisterGCMToken(GCMToken token, StatusListener listener) {
        if (token.token.equals(ChatBackend.pushToken(identity))) ChatBackend.setPushToken(identity, null);
        ChatBackend.done(listener, null);
    }

    /** Passes a chat push on to the client listeners, as its notification callback. */
    public void handleNotification(NotificationPayload payload) {
        String sid = payload.getChannelSid();
        ChatBackend.Chan c = ChatBackend.find(sid);
        ChatBackend.Msg m = c != null ? ChatBackend.lastMessage(c) : null;
        NotificationPayload.Type type = payload.getType();
        ChatBackend.post(() -> {
            for (ChatClientListener l : listeners) {
                if (type == NotificationPayload.Type.NEW_MESSAGE) l.onNewMessageNotification(sid, m != null ? m.sid : null, m != null ? m.index : -1);
                else if (type == NotificationPayload.Type.INVITED_TO_CHANNEL) l.onInvitedToChannelNotification(sid);
                else if (type == NotificationPayload.Type.ADDED_TO_CHANNEL) l.onAddedToChannelNotification(sid);
                else if (type == NotificationPayload.Type.REMOVED_FROM_CHANNEL) l.onRemovedFromChannelNotification(sid);
            }
        });
    }

    public void shutdown() {
        ChatBackend.clients.remove(this);
        listeners.clear();
    }

    synchronized Channel channelFor(ChatBackend.Chan c) {
        Channel ch = channels.get(c.sid);
        if (ch == null) {
            ch = new Channel(this, c);
            channels.put(c.sid, ch);
        }
        return ch;
    }

    synchronized Channel cached(ChatBackend.Chan c) {
        return channels.get(c.sid);
    }
}
