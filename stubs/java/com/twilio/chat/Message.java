// Stand-in for the Twilio Chat SDK's Message (not served): a ChatBackend message seen through one client's Channel.
package com.twilio.chat;

public class Message {
    public enum UpdateReason { BODY, ATTRIBUTES }

    public static class Options {
        String body;

        public Options withBody(String body) {
            this.body = body;
            return this;
        }
    }

    public static Options options() {
        return new Options();
    }

    private final Channel channel;
    private final ChatBackend.Msg msg;

    Message(Channel channel, ChatBackend.Msg msg) {
        this.channel = channel;
        this.msg = msg;
    }

    public String getSid() {
        return msg.sid;
    }

    public String getAuthor() {
        return msg.author;
    }

    public String getMessageBody() {
        return msg.body;
    }

    /** ISO 8601 in UTC, e.g. 2024-05-01T12:00:00.000Z. */
    public String getDateCreated() {
        return msg.date;
    }

    public long getMessageIndex() {
        return msg.index;
    }

    public Channel getChannel() {
        return channel;
    }
}
