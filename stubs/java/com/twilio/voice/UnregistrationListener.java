// Stand-in for the Twilio Voice SDK's UnregistrationListener (SDK native-only, cannot load here).
package com.twilio.voice;

public interface UnregistrationListener {
    void onUnregistered(String accessToken, String fcmToken);
    void onError(RegistrationException error, String accessToken, String fcmToken);
}
