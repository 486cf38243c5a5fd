// Stand-in for the Twilio Voice SDK's Voice entry point (SDK native-only, cannot load here): see VoiceBackend.
package com.twilio.voice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class Voice {
    public enum RegistrationChannel { FCM }

    private static LogLevel logLevel = LogLevel.ERROR;

    /**
     * This stub only stores the level and nothing here reads it, whereas the SDK's setLogLevel
     * changes how much its native layer logs.
     */
    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    /**
     * Registration is decided locally by identityOf, which reads a dotted test token rather than
     * the JWT access token the SDK sends to Twilio for checking. Any readable, unexpired token
     * succeeds here.
     */
    public static void register(final String accessToken, RegistrationChannel channel,
                                final String fcmToken, final RegistrationListener listener) {
        final String identity = identityOf(accessToken);
        if (identity != null) {
            VoiceBackend.register(identity, fcmToken);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (identity != null) {
                    listener.onRegistered(accessToken, fcmToken);
                } else {
                    listener.onError(new RegistrationException(20101, "Invalid or expired access token"),
                        accessToken, fcmToken);
                }
            }
        });
    }

    public static void unregister(final String accessToken, RegistrationChannel channel,
                                  final String fcmToken, final UnregistrationListener listener) {
        final String identity = identityOf(accessToken);
        if (identity != null) {
            VoiceBackend.unregister(identity, fcmToken);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (identity != null) {
                    listener.onUnregistered(accessToken, fcmToken);
                } else {
                    listener.onError(new RegistrationException(20101, "Invalid or expired access token"),
                        accessToken, fcmToken);
                }
            }
        });
    }

    /** Reads a call or cancel push; returns false for any other data. Answers synchronously. */
    public static boolean handleMessage(Context context, Map<String, String> data, MessageListener listener) {
        String type = data.get("twi_message_type");
        String sid = data.get("twi_call_sid");
        String from = data.get("twi_from");
        String to = data.get("twi_to");
        if (sid == null || from == null || to == null) {
            return false;
        }
        if ("twilio.voice.call".equals(type)) {
            listener.onCallInvite(new CallInvite(sid, from, to));
            return true;
        }
        if ("twilio.voice.cancel".equals(type)) {
            listener.onCancelledCallInvite(new CancelledCallInvite(sid, from),
                new CallException(31603, "Call cancelled by " + from));
            return true;
        }
        return false;
    }

    /** Identity of a valid, unexpired voice token (`b64url(identity).expiryMillis.voice`), else null. */
    static String identityOf(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        try {
            if (parts.length == 3 && parts[2].equals("voice")
                && Long.parseLong(parts[1]) > System.currentTimeMillis()) {
                return new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8);
            }
        } catch (IllegalArgumentException e) {
            // not a token: falls through
        }
        return null;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
