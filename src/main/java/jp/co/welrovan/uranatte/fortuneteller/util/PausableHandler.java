/*
 * Puts a pause switch in front of Handler delivery: while paused, handleMessage queues a copy of
 * each message instead of calling processMessage.
 */
package jp.co.welrovan.uranatte.fortuneteller.util;

import android.os.Handler;
import android.os.Message;

import java.util.Stack;

/**
 * Messages received while paused are kept and sent again on resume.
 */
public abstract class PausableHandler extends Handler {
    private boolean paused;
    final Stack<Message> pendingMessages = new Stack<>();

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
        while (!pendingMessages.empty()) {
            // remove(0) takes from the bottom of the Stack, so queued messages are sent in arrival
            // order.
            sendMessage(pendingMessages.remove(0));
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            // A copy is stored because the Looper recycles the original once handleMessage
            // returns.
            pendingMessages.add(Message.obtain(msg));
        } else {
            processMessage(msg);
        }
    }

    protected abstract void processMessage(Message message);
}
