// Stand-in for Puree's PureeBufferedOutput (log library, not served): buffers logs, sends batches every flush interval.
package com.cookpad.puree.outputs;

import com.cookpad.puree.async.AsyncResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class PureeBufferedOutput extends PureeOutput {
    /**
     * Unsent logs live only in this in-memory list and are lost when the process ends, whereas the
     * real output keeps them in its storage.
     */
    private final List<JsonObject> buffer = new ArrayList<>();
    private boolean scheduled;
    private boolean sending;
    private int retries;

    public abstract void emit(JsonArray logs, AsyncResult result);

    @Override
    public synchronized void emit(JsonObject log) {
        buffer.add(log);
        scheduleFlush();
    }

    private void scheduleFlush() {
        if (scheduled || sending || buffer.isEmpty()) {
            return;
        }
        scheduled = true;
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                flush();
            }
        }, conf.getFlushIntervalMillis(), TimeUnit.MILLISECONDS);
    }

    private void flush() {
        final int count;
        JsonArray logs = new JsonArray();
        synchronized (this) {
            scheduled = false;
            count = Math.min(buffer.size(), conf.getLogsPerRequest());
            if (count == 0) {
                return;
            }
            for (JsonObject log : buffer.subList(0, count)) {
                logs.add(log);
            }
            sending = true;
        }
        emit(logs, new AsyncResult(new Runnable() {
            @Override
            public void run() {
                done(count, true);
            }
        }, new Runnable() {
            @Override
            public void run() {
                done(count, false);
            }
        }));
    }

    /** Drops the batch once sent or after the last retry; otherwise it is sent again next interval. */
    private synchronized void done(int count, boolean ok) {
        if (!sending) {
            return;
        }
        sending = false;
        if (ok || ++retries > conf.getMaxRetryCount()) {
            buffer.subList(0, count).clear();
            retries = 0;
        }
        scheduleFlush();
    }
}
