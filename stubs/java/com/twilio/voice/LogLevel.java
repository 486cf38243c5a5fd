// Stand-in for the Twilio Voice SDK's LogLevel (SDK native-only, cannot load here).
package com.twilio.voice;

public enum LogLevel {
    ERROR
}
