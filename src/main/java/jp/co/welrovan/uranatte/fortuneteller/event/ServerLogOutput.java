/*
 * Batches Puree logs and sends each batch as one JSON array string through an app log API request.
 * It then reports the outcome to Puree, which decides whether the batch is retried or dropped.
 */
package jp.co.welrovan.uranatte.fortuneteller.event;

import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.outputs.OutputConfiguration;
import com.cookpad.puree.outputs.PureeBufferedOutput;
import com.google.gson.JsonArray;

import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.log.AppLogRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;

public class ServerLogOutput extends PureeBufferedOutput {

    public ServerLogOutput() {
    }

    @Override
    public OutputConfiguration configure(OutputConfiguration config) {
        // Batches hold at most 10 logs and are flushed every 10 ms; a failed batch is retried at
        // most 3 times.
        config.setLogsPerRequest(10);
        config.setFlushIntervalMillis(10);
        config.setMaxRetryCount(3);
        return config;
    }

    @Override
    public String type() {
        return "out_server_log";
    }

    @Override
    public void emit(JsonArray payload, final AsyncResult callback) {
        // While the app is not visible, the batch is reported as sent without making a request, so
        // these logs are dropped rather than kept for later.
        if (!AppState.getInstance().isVisible()) {
            callback.success();
            return;
        }
        AppLogRequest request = new AppLogRequest(payload.toString());
        request.sendRequest(new ApiRequest.ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                callback.success();
            }

            @Override
            public void onError(Exception e) {
                callback.fail();
            }
        });
    }
}
