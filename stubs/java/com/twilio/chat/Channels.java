// Stand-in for the Twilio Chat SDK's Channels (not served): finds channels in ChatBackend for one client.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Channels {
    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    public void getChannel(String sidOrUniqueName, CallbackListener<Channel> listener) {
        ChatBackend.Chan c = ChatBackend.find(sidOrUniqueName);
        if (c == null) ChatBackend.done(listener, null, "Channel not found: " + sidOrUniqueName);
        else ChatBackend.done(listener, client.channelFor(c), null);
    }

    /** The channels this client's identity has joined or is invited to, in one page. */
    public void getUserChannelsList(CallbackListener<Paginator<ChannelDescriptor>> listener) {
        List<ChannelDescriptor> items = new ArrayList<>();
        for (ChatBackend.Chan c : ChatBackend.channelsOf(client.identity)) items.add(new ChannelDescriptor(client, c));
        ChatBackend.done(listener, new Paginator<>(items), null);
    }
}
