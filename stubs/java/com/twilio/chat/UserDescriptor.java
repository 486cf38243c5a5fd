// Stand-in for the Twilio Chat SDK's UserDescriptor (not served): identity and friendly name, see ChatBackend.
package com.twilio.chat;

public class UserDescriptor {
    private final String identity, friendlyName;

    UserDescriptor(String identity, String friendlyName) {
        this.identity = identity;
        this.friendlyName = friendlyName;
    }

    public String getIdentity() {
        return identity;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
