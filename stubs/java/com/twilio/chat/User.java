// Stand-in for the Twilio Chat SDK's User (not served): only named by ChatClientListener.
package com.twilio.chat;

public class User {
    public enum UpdateReason { FRIENDLY_NAME, ATTRIBUTES }
}
