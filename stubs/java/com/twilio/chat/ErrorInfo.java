// Stand-in for the Twilio Chat SDK's ErrorInfo (not served).
package com.twilio.chat;

public class ErrorInfo {
    private final String message;

    ErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
