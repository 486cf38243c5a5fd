// Stand-in for the Twilio Voice SDK's MessageListener (SDK native-only, cannot load here).
package com.twilio.voice;

public interface MessageListener {
    void onCallInvite(CallInvite callInvite);
    void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException);
}
