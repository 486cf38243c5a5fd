// Stand-in for the Twilio Chat SDK's Members (not served): the members of a ChatBackend channel.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Members {
    private final Channel channel;

    Members(Channel channel) {
        this.channel = channel;
    }

    public List<Member> getMembersList() {
        List<Member> r = new ArrayList<>();
        synchronized (ChatBackend.class) {
            for (Map.Entry<String, Long> e : channel.chan.members.entrySet()) r.add(new Member(channel, e.getKey(), e.getValue()));
        }
        return r;
    }
}
