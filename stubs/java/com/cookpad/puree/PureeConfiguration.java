// Stand-in for Puree's PureeConfiguration (log library, not served): outputs per log class and the executor.
package com.cookpad.puree;

import android.content.Context;

import com.cookpad.puree.outputs.PureeOutput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class PureeConfiguration {
    final Map<Class<?>, List<PureeOutput>> outputs;
    final ScheduledExecutorService executor;

    PureeConfiguration(Map<Class<?>, List<PureeOutput>> outputs, ScheduledExecutorService executor) {
        this.outputs = outputs;
        this.executor = executor;
    }

    public static class Builder {
        private final Map<Class<?>, List<PureeOutput>> outputs = new HashMap<>();
        private ScheduledExecutorService executor;

        /**
         * The context is ignored in this stub; the real builder uses it to open its
         * database-backed log storage.
         */
        public Builder(Context context) {
        }

        public Builder executor(ScheduledExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public Builder register(Class<? extends PureeLog> logClass, PureeOutput output) {
            List<PureeOutput> list = outputs.get(logClass);
            if (list == null) {
                list = new ArrayList<>();
                outputs.put(logClass, list);
            }
            list.add(output);
            return this;
        }

        public PureeConfiguration build() {
            return new PureeConfiguration(outputs,
                executor != null ? executor : Executors.newSingleThreadScheduledExecutor());
        }
    }
}
