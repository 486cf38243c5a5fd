// Stand-in for the Twilio Chat SDK's Member (not served): a member's identity and last read index at one moment.
package com.twilio.chat;

public class Member {
    public enum UpdateReason { LAST_CONSUMED_MESSAGE_INDEX, ATTRIBUTES }

    private final Channel channel;
    private final String identity;
    private final Long lastConsumed;

    Member(Channel channel, String identity, Long lastConsumed) {
        this.channel = channel;
        this.identity = identity;
        this.lastConsumed = lastConsumed;
    }

    public Channel getChannel() {
        return channel;
    }

    public String getIdentity() {
        return identity;
    }

    /** Index of the last message this member read, null when none. */
    public Long getLastConsumedMessageIndex() {
        return lastConsumed;
    }

    public void getUserDescriptor(CallbackListener<UserDescriptor> listener) {
        ChatBackend.done(listener, new UserDescriptor(identity, ChatBackend.nameOf(identity)), null);
    }
}
