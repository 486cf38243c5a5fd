// Stand-in for the Twilio Chat SDK's ChannelDescriptor (not served): names a channel and gives its Channel, see ChatBackend.
package com.twilio.chat;

public class ChannelDescriptor {
    private final ChatClient client;
    private final String sid, uniqueName;

    ChannelDescriptor(ChatClient client, ChatBackend.Chan c) {
        this.client = client;
        this.sid = c.sid;
        this.uniqueName = c.name;
    }

    public String getSid() {
        return sid;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void getChannel(CallbackListener<Channel> listener) {
        client.getChannels().getChannel(sid, listener);
    }
}
