// Stand-in for the Twilio Voice SDK's RegistrationListener (SDK native-only, cannot load here).
package com.twilio.voice;

public interface RegistrationListener {
    void onRegistered(String accessToken, String fcmToken);
    void onError(RegistrationException error, String accessToken, String fcmToken);
}
