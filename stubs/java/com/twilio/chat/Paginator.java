// Stand-in for the Twilio Chat SDK's Paginator (not served): one page holding every item.
package com.twilio.chat;

import java.util.List;

public class Paginator<T> {
    private final List<T> items;

    Paginator(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    public boolean hasNextPage() {
        return false;
    }
}
