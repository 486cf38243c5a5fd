// Stand-in for the Twilio Chat service behind the SDK (not served): one in-memory backend per process, plus the other party's acts for tests and ./start.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public final class ChatBackend {

    static final class Chan {
        final String sid, name, creator;
        String attributes = "{}";
        final Map<String, Long> members = new LinkedHashMap<>(); // identity -> last consumed index (null: never read)
        final Set<String> invited = new LinkedHashSet<>();
        final List<Msg> messages = new ArrayList<>();

        Chan(String sid, String name, String creator) {
            this.sid = sid;
            this.name = name;
            this.creator = creator;
        }

        boolean involves(String identity) {
            return members.containsKey(identity) || invited.contains(identity);
        }
    }

    static final class Msg {
        final String sid, author, body, date;
        final long index;

        Msg(String sid, long index, String author, String body, String date) {
            this.sid = sid;
            this.index = index;
            this.author = author;
            this.body = body;
            this.date = date;
        }
    }

    private static final Map<String, Chan> channels = new LinkedHashMap<>();
    private static final Map<String, String> friendlyNames = new HashMap<>();
    private static final Map<String, String> pushTokens = new HashMap<>();
    private static final List<Map<String, String>> outbox = new ArrayList<>();
    static final List<ChatClient> clients = new CopyOnWriteArrayList<>();
    private static int counter;

    private ChatBackend() {
    }

    // ---------- the other party (tests and ./start) ----------

    public static synchronized void reset() {
        channels.clear();
        friendlyNames.clear();
        pushTokens.clear();
        outbox.clear();
        clients.clear();
    }

    public static synchronized void setFriendlyName(String identity, String name) {
        friendlyNames.put(identity, name);
    }

    /** Creates the channel with the creator as member and invites the invitee; returns the channel sid. */
    public static synchronized String createAndInvite(String channelName, String creatorIdentity, String inviteeIdentity, String attributesJson) {
        if (channels.containsKey(channelName)) throw new IllegalArgumentException("channel exists: " + channelName);
        Chan c = new Chan(String.format(Locale.US, "CH%032d", ++counter), channelName, creatorIdentity);
        if (attributesJson != null) c.attributes = attributesJson;
        c.members.put(creatorIdentity, null);
        channels.put(channelName, c);
        c.invited.add(inviteeIdentity);
        push(inviteeIdentity, "twilio.channel.invited_to_channel", c, creatorIdentity,
                nameOf(creatorIdentity) + " has invited you to join the channel " + channelName);
        toClients(c, inviteeIdentity, (l, ch) -> l.onChannelInvited(ch));
        return c.sid;
    }

    public static void say(String channel, String author, String body) {
        addMessage(need(channel), author, body);
    }

    public static void typing(String channel, String identity, boolean started) {
        typing(need(channel), identity, started);
    }

    public static void read(String channel, String identity, long index) {
        Chan c = need(channel);
        if (!c.members.containsKey(identity)) throw new IllegalArgumentException(identity + " is not a member");
        setRead(c, identity, index);
    }

    public static void setAttributes(String channel, String json) {
        setAttributes(need(channel), json);
    }

    public static synchronized void deleteChannel(String channel) {
        Chan c = need(channel);
        channels.remove(c.name);
        toClients(c, null, (l, ch) -> l.onChannelDeleted(ch));
    }

    public static synchronized List<Map<String, String>> takePushes() {
        List<Map<String, String>> r = new ArrayList<>(outbox);
        outbox.clear();
        return r;
    }

    /** "index author: body" per message, oldest first. */
    public static synchronized List<String> messages(String channel) {
        List<String> r = new ArrayList<>();
        for (Msg m : need(channel).messages) r.add(m.index + " " + m.author + ": " + m.body);
        return r;
    }

    public static synchronized String attributes(String channel) {
        return need(channel).attributes;
    }

    public static synchronized List<String> members(String channel) {
        return new ArrayList<>(need(channel).members.keySet());
    }

    public static synchronized List<String> invited(String channel) {
        return new ArrayList<>(need(channel).invited);
    }

    /** Last read (consumed) index of a member, null when it has read nothing. */
    public static synchronized Long lastRead(String channel, String identity) {
        return need(channel).members.get(identity);
    }

    // ---------- used by the SDK classes ----------

    static synchronized Chan find(String nameOrSid) {
        if (nameOrSid == null) return null;
        Chan c = channels.get(nameOrSid);
        if (c != null) return c;
        for (Chan x : channels.values()) if (x.sid.equals(nameOrSid)) return x;
        return null;
    }

    private static Chan need(String channel) {
        Chan c = find(channel);
        if (c == null) throw new IllegalArgumentException("no channel " + channel);
        return c;
    }

    static synchronized boolean exists(Chan c) {
        return channels.get(c.name) == c;
    }

    static synchronized List<Chan> channelsOf(String identity) {
        List<Chan> r = new ArrayList<>();
        for (Chan c : channels.values()) if (c.involves(identity)) r.add(c);
        return r;
    }

    static synchronized String nameOf(String identity) {
        String n = friendlyNames.get(identity);
        return n != null ? n : identity;
    }

    static synchronized void setPushToken(String identity, String token) {
        if (token == null) pushTokens.remove(identity);
        else pushTokens.put(identity, token);
    }

    public static synchronized String pushToken(String identity) {
        return pushTokens.get(identity);
    }

    static synchronized Msg addMessage(Chan c, String author, String body) {
        if (!c.members.containsKey(author)) throw new IllegalStateException(author + " is not a member of " + c.name);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Msg m = new Msg(String.format(Locale.US, "IM%032d", ++counter), c.messages.size(), author, body, f.format(new Date()));
        c.messages.add(m);
        for (String member : c.members.keySet()) {
            if (!member.equals(author)) push(member, "twilio.channel.new_message", c, author, body);
        }
        toChannels(c, null, (ch, l) -> l.onMessageAdded(new Message(ch, m)));
        return m;
    }

    static synchronized void setAttributes(Chan c, String json) {
        c.attributes = json;
        toClients(c, null, (l, ch) -> l.onChannelUpdated(ch, Channel.UpdateReason.ATTRIBUTES));
    }

    static synchronized void setRead(Chan c, String identity, Long index) {
        if (Objects.equals(c.members.get(identity), index)) return;
        c.members.put(identity, index);
        toChannels(c, null, (ch, l) -> l.onMemberUpdated(new Member(ch, identity, index), Member.UpdateReason.LAST_CONSUMED_MESSAGE_INDEX));
    }

    static synchronized void typing(Chan c, String identity, boolean started) {
        Long read = c.members.get(identity);
        toChannels(c, identity, (ch, l) -> {
            Member m = new Member(ch, identity, read);
            if (started) l.onTypingStarted(ch, m);
            else l.onTypingEnded(ch, m);
        });
    }

    static synchronized void join(Chan c, String identity) {
        c.invited.remove(identity);
        if (c.members.containsKey(identity)) return;
        c.members.put(identity, null);
        toClients(c, identity, (l, ch) -> l.onChannelJoined(ch));
        toChannels(c, null, (ch, l) -> l.onMemberAdded(new Member(ch, identity, null)));
    }

    static synchronized void decline(Chan c, String identity) {
        c.invited.remove(identity);
    }

    /** Unread count of a member: all messages when it never read, null for a non-member. */
    static synchronized Long unread(Chan c, String identity) {
        if (!c.members.containsKey(identity)) return null;
        if (c.messages.isEmpty()) return 0L;
        Long read = c.members.get(identity);
        long last = c.messages.get(c.messages.size() - 1).index;
        return read == null ? (long) c.messages.size() : Math.max(0L, last - read);
    }

    static synchronized List<Msg> lastMessages(Chan c, int count) {
        int n = c.messages.size();
        return new ArrayList<>(c.messages.subList(Math.max(0, n - Math.max(0, count)), n));
    }

    static synchronized Msg lastMessage(Chan c) {
        return c.messages.isEmpty() ? null : c.messages.get(c.messages.size() - 1);
    }

    /** The identity named by a chat token, null when it is malformed, of another grant or expired. */
    static String identityOf(String token) {
        String[] p = token == null ? new String[0] : token.split("\\.");
        try {
            // Twilio access tokens are JWTs that the service checks; this accepts only three
            // dot-separated parts, ending in the chat grant, with an expiry in epoch milliseconds
            // still ahead.
            if (p.length != 3 || !p[2].equals("chat") || Long.parseLong(p[1]) <= System.currentTimeMillis()) return null;
            return new String(Base64.getUrlDecoder().decode(p[0]), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void push(String to, String type, Chan c, String author, String body) {
        if (!pushTokens.containsKey(to)) return;
        Map<String, String> m = new HashMap<>();
        m.put("twi_message_type", type);
        m.put("channel_title", c.name);
        m.put("twi_body", body);
        m.put("author", author);
        m.put("channel_id", c.sid);
        outbox.add(m);
    }

    /** Client events: every client whose identity is in c (or only those of one identity), each through its own Channel. */
    private static void toClients(Chan c, String onlyIdentity, BiConsumer<ChatClientListener, Channel> ev) {
        for (ChatClient cl : clients) {
            if (!c.involves(cl.identity) || (onlyIdentity != null && !onlyIdentity.equals(cl.identity))) continue;
            Channel ch = cl.channelFor(c);
            post(() -> { for (ChatClientListener l : cl.listeners) ev.accept(l, ch); });
        }
    }

    /** Channel events: the listeners of every client's Channel for c, skipping clients of one identity. */
    private static void toChannels(Chan c, String skipIdentity, BiConsumer<Channel, ChannelListener> ev) {
        for (ChatClient cl : clients) {
            Channel ch = cl.cached(c);
            if (ch == null || cl.identity.equals(skipIdentity)) continue;
            post(() -> { for (ChannelListener l : ch.listeners) ev.accept(ch, l); });
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static void done(StatusListener l, String error) {
        if (l != null) post(() -> { if (error == null) l.onSuccess(); else l.onError(new ErrorInfo(error)); });
    }

    static <T> void done(CallbackListener<T> l, T value, String error) {
        if (l != null) post(() -> { if (error == null) l.onSuccess(value); else l.onError(new ErrorInfo(error)); });
    }
}
