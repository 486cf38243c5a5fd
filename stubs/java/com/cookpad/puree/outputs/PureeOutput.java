// Stand-in for Puree's PureeOutput (log library, not served): receives each log as JSON.
package com.cookpad.puree.outputs;

import com.google.gson.JsonObject;

import java.util.concurrent.ScheduledExecutorService;

public abstract class PureeOutput {
    protected OutputConfiguration conf;
    protected ScheduledExecutorService executor;

    /** Called by Puree.initialize. */
    public void initialize(ScheduledExecutorService executor) {
        this.executor = executor;
        this.conf = configure(new OutputConfiguration());
    }

    public abstract String type();

    public abstract OutputConfiguration configure(OutputConfiguration conf);

    public abstract void emit(JsonObject log);
}
