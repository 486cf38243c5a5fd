// Stand-in for the Twilio voice service behind the Voice SDK (not reachable here): in-memory, one per process.
// Tests and ./start act as the caller through the public static methods.
package com.twilio.voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceBackend {
    private static final class Record {
        final String from;
        final String to;
        String status = "ringing"; // ringing, connected, rejected, cancelled, ended
        Call call;

        Record(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    private static final Map<String, String> fcmTokens = new HashMap<>();
    private static final Map<String, Record> calls = new HashMap<>();
    private static final List<Map<String, String>> pushes = new ArrayList<>();
    private static int seq;

    public static synchronized void reset() {
        fcmTokens.clear();
        calls.clear();
        pushes.clear();
    }

    /** A caller (e.g. "client:customer1") calls an identity; returns the new call sid. */
    public static synchronized String call(String from, String toIdentity) {
        String sid = String.format("CA%032d", ++seq);
        calls.put(sid, new Record(from, toIdentity));
        queue("twilio.voice.call", sid);
        return sid;
    }

    /** The caller gives up while it rings; false if that call is not ringing. */
    public static synchronized boolean cancel(String callSid) {
        Record r = calls.get(callSid);
        if (r == null || !r.status.equals("ringing")) {
            return false;
        }
        r.status = "cancelled";
        queue("twilio.voice.cancel", callSid);
        return true;
    }

    /** Ends the connected call with this caller (onDisconnected); false if there is none. */
    public static boolean endCall(String from) {
        Call call = null;
        synchronized (VoiceBackend.class) {
            for (Record r : calls.values()) {
                if (r.from.equals(from) && r.status.equals("connected")) {
                    r.status = "ended";
                    call = r.call;
                }
            }
        }
        if (call != null) {
            call.ended();
        }
        return call != null;
    }

    public static synchronized List<Map<String, String>> takePushes() {
        List<Map<String, String>> out = new ArrayList<>(pushes);
        pushes.clear();
        return out;
    }

    /** ringing, connected, rejected, cancelled or ended; null for an unknown sid. */
    public static synchronized String callStatus(String callSid) {
        Record r = calls.get(callSid);
        return r == null ? null : r.status;
    }

    /** The FCM token the identity registered for voice pushes, or null. */
    public static synchronized String registeredToken(String identity) {
        return fcmTokens.get(identity);
    }

    static synchronized void register(String identity, String fcmToken) {
        fcmTokens.put(identity, fcmToken);
    }

    static synchronized void unregister(String identity, String fcmToken) {
        if (fcmToken.equals(fcmTokens.get(identity))) {
            fcmTokens.remove(identity);
        }
    }

    static synchronized boolean accepted(String sid, Call call) {
        Record r = calls.get(sid);
        if (r == null || !r.status.equals("ringing")) {
            return false;
        }
        r.status = "connected";
        r.call = call;
        return true;
    }

    static synchronized void rejected(String sid) {
        Record r = calls.get(sid);
        if (r != null && r.status.equals("ringing")) {
            r.status = "rejected";
        }
    }

    static synchronized void ended(String sid) {
        Record r = calls.get(sid);
        if (r != null && r.status.equals("connected")) {
            r.status = "ended";
        }
    }

    private static void queue(String type, String sid) {
        Record r = calls.get(sid);
        if (fcmTokens.get(r.to) == null) {
            return;
        }
        Map<String, String> push = new HashMap<>();
        push.put("twi_message_type", type);
        push.put("twi_call_sid", sid);
        push.put("twi_from", r.from);
        push.put("twi_to", r.to);
        pushes.add(push);
    }
}
