// Stand-in for the Twilio Chat SDK's Messages (not served): the messages of a ChatBackend channel for one client.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Messages {
    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        List<Message> r = new ArrayList<>();
        for (ChatBackend.Msg m : ChatBackend.lastMessages(channel.chan, count)) r.add(new Message(channel, m));
        ChatBackend.done(listener, r, channel.missing());
    }

    /** Posts as this client's identity, which must be a member. */
    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        String error = channel.missing();
        if (error == null && channel.getStatus() != Channel.ChannelStatus.JOINED) error = channel.client.identity + " is not a member of " + channel.chan.name;
        Message sent = error == null ? new Message(channel, ChatBackend.addMessage(channel.chan, channel.client.identity, options.body)) : null;
        ChatBackend.done(listener, sent, error);
    }

    /** Marks every message read by this member and answers the unread count left. */
    public void setAllMessagesConsumedWithResult(CallbackListener<Long> listener) {
        String error = channel.missing();
        if (error == null && channel.getStatus() != Channel.ChannelStatus.JOINED) error = channel.client.identity + " is not a member of " + channel.chan.name;
        ChatBackend.Msg last = ChatBackend.lastMessage(channel.chan);
        if (error == null && last != null) ChatBackend.setRead(channel.chan, channel.client.identity, last.index);
        ChatBackend.done(listener, error == null ? ChatBackend.unread(channel.chan, channel.client.identity) : null, error);
    }
}
