// Stand-in for the Twilio Chat SDK's CallbackListener (not served): a result, or an error (optional to handle).
package com.twilio.chat;

public abstract class CallbackListener<T> {
    public abstract void onSuccess(T result);

    public void onError(ErrorInfo errorInfo) {
    }
}
