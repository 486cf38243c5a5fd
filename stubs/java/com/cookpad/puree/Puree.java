// Stand-in for Puree (log library, not served): serialises each log with Gson and hands it to its class's outputs.
package com.cookpad.puree;

import com.cookpad.puree.outputs.PureeOutput;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

public class Puree {
    private static final Gson gson = new Gson();
    private static PureeConfiguration config;

    public static synchronized void initialize(PureeConfiguration conf) {
        for (List<PureeOutput> list : conf.outputs.values()) {
            for (PureeOutput output : list) {
                output.initialize(conf.executor);
            }
        }
        config = conf;
    }

    /**
     * Unlike Puree, which applies filters and can buffer logs, this stub emits each log straight
     * away on the executor.
     */
    public static void send(PureeLog log) {
        final PureeConfiguration conf;
        synchronized (Puree.class) {
            conf = config;
        }
        if (conf == null) {
            throw new IllegalStateException("Puree is not initialized");
        }
        final List<PureeOutput> outputs = conf.outputs.get(log.getClass());
        if (outputs == null) {
            return;
        }
        final JsonObject json = gson.toJsonTree(log).getAsJsonObject();
        conf.executor.execute(new Runnable() {
            @Override
            public void run() {
                for (PureeOutput output : outputs) {
                    output.emit(json);
                }
            }
        });
    }
}
