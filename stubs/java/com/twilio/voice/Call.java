// Stand-in for the Twilio Voice SDK's Call (SDK native-only, cannot load here): see VoiceBackend.
package com.twilio.voice;

public class Call {
    /**
     * Call.State here has only three values, while the SDK's Call.State also has RINGING and
     * RECONNECTING; onRinging, onReconnecting and onReconnected are never called by this stub.
     */
    public enum State { CONNECTING, CONNECTED, DISCONNECTED }

    public interface Listener {
        void onConnectFailure(Call call, CallException error);
        void onRinging(Call call);
        void onConnected(Call call);
        void onReconnecting(Call call, CallException error);
        void onReconnected(Call call);
        void onDisconnected(Call call, CallException error);
    }

    private final String sid;
    private final String from;
    private final Listener listener;
    private volatile State state = State.CONNECTING;

    Call(String sid, String from, Listener listener) {
        this.sid = sid;
        this.from = from;
        this.listener = listener;
    }

    public State getState() {
        return state;
    }

    public String getFrom() {
        return from;
    }

    public String getSid() {
        return sid;
    }

    public void disconnect() {
        VoiceBackend.ended(sid);
        ended();
    }

    /** Main looper: the accepted invite either connects or fails. */
    void connected(boolean ok) {
        if (state != State.CONNECTING) {
            return;
        }
        if (ok) {
            state = State.CONNECTED;
            listener.onConnected(this);
        } else {
            state = State.DISCONNECTED;
            listener.onConnectFailure(this, new CallException(31603, "Call is no longer ringing"));
        }
    }

    /** Reports onDisconnected on the main looper, once. */
    void ended() {
        Voice.post(new Runnable() {
            @Override
            public void run() {
                if (state != State.DISCONNECTED) {
                    state = State.DISCONNECTED;
                    listener.onDisconnected(Call.this, null);
                }
            }
        });
    }
}
