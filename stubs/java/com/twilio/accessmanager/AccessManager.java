// Stand-in for the Twilio AccessManager (not served): reads the token's expiry and runs the expiry timers on the main looper.
package com.twilio.accessmanager;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AccessManager {
    public interface Listener {
        void onTokenWillExpire(AccessManager accessManager);
        void onTokenExpired(AccessManager accessManager);
        void onError(AccessManager accessManager, String error);
    }

    public interface TokenUpdateListener {
        void onTokenUpdated(String token);
    }

    private static final long WILL_EXPIRE_LEAD_MILLIS = 3 * 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TokenUpdateListener> updateListeners = new ArrayList<>();
    private Listener listener;
    private long expiry;

    private final Runnable willExpire = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTokenWillExpire(AccessManager.this);
            }
        }
    };

    private final Runnable expired = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onTokenExpired(AccessManager.this);
            }
        }
    };

    public AccessManager(String token, Listener listener) {
        this.listener = listener;
        setToken(token);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addTokenUpdateListener(TokenUpdateListener listener) {
        updateListeners.add(listener);
    }

    public boolean isTokenExpired() {
        return System.currentTimeMillis() >= expiry;
    }

    public void updateToken(String token) {
        if (setToken(token)) {
            for (TokenUpdateListener l : new ArrayList<>(updateListeners)) {
                l.onTokenUpdated(token);
            }
        }
    }

    /** Token format `b64url(identity).expiryMillis.grant`; reschedules the timers or reports onError. */
    private boolean setToken(final String token) {
        handler.removeCallbacks(willExpire);
        handler.removeCallbacks(expired);
        String[] parts = token == null ? new String[0] : token.split("\\.");
        try {
            // The Twilio AccessManager takes the expiry from the exp claim of a JWT, in seconds;
            // here it is the second dot-separated part, read as epoch milliseconds.
            expiry = Long.parseLong(parts[1]);
        } catch (RuntimeException e) {
            expiry = 0;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(AccessManager.this, "Invalid token: " + token);
                    }
                }
            });
            return false;
        }
        long left = Math.max(0, expiry - System.currentTimeMillis());
        if (left > 0) {
            handler.postDelayed(willExpire, left - Math.min(WILL_EXPIRE_LEAD_MILLIS, left / 2));
        }
        handler.postDelayed(expired, left);
        return true;
    }
}
