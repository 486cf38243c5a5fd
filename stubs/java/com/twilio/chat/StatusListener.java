// Stand-in for the Twilio Chat SDK's StatusListener (not served): success, or an error (optional to handle).
package com.twilio.chat;

public abstract class StatusListener {
    public abstract void onSuccess();

    public void onError(ErrorInfo errorInfo) {
    }
}
