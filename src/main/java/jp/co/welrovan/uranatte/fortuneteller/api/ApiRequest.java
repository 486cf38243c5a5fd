/*
 * Sends one HTTP call through Ion and passes the parsed result, or the last error, to a callback,
 * retrying failed attempts. Subclasses supply the base URL, path, method, params and response
 * class. sendRequest joins the URL, reads the API token from the app store and sends it as a
 * DIVINER_TOKEN header. It encodes params as a query string for GET, and otherwise as a JSON or
 * form body chosen by getBodyType. Every completion goes to handleResponse, which on an exception
 * calls sendRequest again until retryCount reaches getMaxRetries; execute runs the same flow but
 * fills a BlockingValue.
 */
package jp.co.welrovan.uranatte.fortuneteller.api;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.core.util.Pair;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.List;

import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.storage.BlockingValue;

/**
 * Base Class: API Request
 *
 */

public abstract class ApiRequest<T> {

    public enum HttpMethod {GET, POST, PUT, PATCH, DELETE}

    public enum BodyFormat {FORM, JSON}

    /**
     * Counts retries already made by this instance. handleResponse raises it before each retry and
     * compares it with getMaxRetries.
     */
    private int retryCount = 0;

    /**
     * Receives the final outcome: onSuccess with the parsed body, or onError with the last
     * exception once retries are used up.
     */
    public interface ResponseCallback<T> {
        void onSuccess(T response);

        void onError(Exception e);
    }

    protected abstract String getBaseUrl();

    protected abstract String getPath();

    protected abstract Class<T> getResponseClass();

    protected abstract HttpMethod getMethod();

    /**
     * Read only for non-GET methods; GET always sends params in the query string.
     */
    protected BodyFormat getBodyType() {
        return BodyFormat.JSON;
    }

    /**
     * Read once by formatParams for the log and again when the request is built, so each call
     * should return the same entries.
     */
    protected abstract List<Pair<String, Object>> getParams();

    /**
     * Milliseconds passed to Ion's setTimeout, so 5 * 1000 is five seconds per attempt.
     */
    protected int getTimeout() {
        return 5 * 1000;
    }

    /**
     * Retries after the first attempt, so the default of 2 allows up to three attempts in all.
     */
    protected int getMaxRetries() {
        return 2;
    }

    /**
     * Milliseconds to wait before a retry; zero or less retries at once, inside the failing
     * completion.
     */
    protected int getRetryDelay() {
        return 0;
    }

    private void handleResponse(Exception e, T response, ResponseCallback<T> callback) {
        if (e == null) {
            AppUtils.logVerbose("API RESPONSE : " + ((response != null) ? response.toString() : "null"));

            if (callback != null) {
                callback.onSuccess(response);
            }

        } else {
            AppUtils.logException(e);

            // With the default of 2, the first failure retries (count 0 to 1), the second retries
            // (1 to 2), and the third sees 2 >= 2 and reports onError.
            if (retryCount >= getMaxRetries()) {
                if (callback != null) {
                    callback.onError(e);
                }

            } else {
                retryCount++;

                if (getRetryDelay() <= 0) {
                    sendRequest(callback);

                } else {
                    // A Handler made with no arguments posts to the Looper of the current thread,
                    // which then runs sendRequest after getRetryDelay milliseconds.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendRequest(callback);
                        }
                    }, getRetryDelay());
                }
            }
        }
    }

    /**
     * Builds a summary of getParams() for logging only. Params with first "a", second 1 and
     * first "b", second "x" give "{a:1,b:x}". Values are neither quoted nor escaped.
     */
    private String formatParams() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (Pair<String, Object> p : getParams()) {
            sb.append(p.first).append(':').append(p.second).append(',');
        }
        // Strips the trailing comma left by the loop; an empty list skips this and gives "{}".
        if (sb.indexOf(",") >= 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Returns at once with an unfilled BlockingValue that the callback fills later. On error only
     * the exception message is kept, so its type and any status code are lost.
     */
    public BlockingValue<T> execute() {
        final BlockingValue<T> result = new BlockingValue<>();
        sendRequest(new ResponseCallback<T>() {
            @Override
            public void onSuccess(T response) {
                result.setValue(response);
            }

            @Override
            public void onError(Exception e) {
                result.setError(e.getMessage());
            }
        });
        return result;
    }

    public void sendRequest(final ResponseCallback<T> callback) {
        // No slash is inserted, so the base must end with one and the path must not start with
        // one, as in "…diviner/v1/" + "reading/start".
        final String url = getBaseUrl() + getPath();
        final String token = AppState.getInstance().getStore().getApiToken();

        AppUtils.logVerbose(String.format("API REQUEST\nMETHOD : %s\nREQUEST : %s\nPARAMS : %s",
                getMethod().name(),
                url,
                formatParams()));

        if (getMethod().equals(HttpMethod.GET)) {
            final Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
            // Each value goes through toString, so values must be non-null here; Uri.Builder
            // encodes them, e.g. reading_id 42 gives "?reading_id=42".
            for (Pair<String, Object> param : getParams()) {
                urlBuilder.appendQueryParameter(param.first, param.second.toString());
            }
            final String getUrl = urlBuilder.toString();

            Ion.with(AppUtils.getApplication().getApplicationContext())
                    .load(getMethod().name(), getUrl)
                    .setHeader("DIVINER_TOKEN", token)
                    .setLogging("API", Log.ERROR)
                    .setTimeout(getTimeout())
                    .as(getResponseClass())
                    .setCallback(new FutureCallback<T>() {
                        @Override
                        public void onCompleted(Exception e, T response) {
                            handleResponse(e, response, callback);
                        }
                    });

        } else if (getBodyType().equals(BodyFormat.JSON)) {
            // Only String, Number and Boolean values are copied, keeping their JSON types. Values
            // of any other type, and null values, are left out of the body without an error.
            final JsonObject json = new JsonObject();
            for (Pair<String, Object> param : getParams()) {
                if (param.second instanceof String) {
                    json.addProperty(param.first, (String)param.second);
                } else if (param.second instanceof Number) {
                    json.addProperty(param.first, (Number)param.second);
                } else if (param.second instanceof Boolean) {
                    json.addProperty(param.first, (Boolean)param.second);
                }
            }

            Ion.with(AppUtils.getApplication().getApplicationContext())
                    .load(getMethod().name(), url)
                    .setHeader("DIVINER_TOKEN", token)
                    .setLogging("API", Log.ERROR)
                    .setTimeout(getTimeout())
                    .setJsonObjectBody(json)
                    .as(getResponseClass())
                    .setCallback(new FutureCallback<T>() {
                        @Override
                        public void onCompleted(Exception e, T response) {
                            handleResponse(e, response, callback);
                        }
                    });

        } else if (getBodyType().equals(BodyFormat.FORM)){
            Builders.Any.B formBuilder = Ion.with(AppUtils.getApplication().getApplicationContext())
                    .load(getMethod().name(), url)
                    .setHeader("DIVINER_TOKEN", token)
                    .setLogging("API", Log.ERROR)
                    .setTimeout(getTimeout());

            for (Pair<String, Object> param : getParams()) {
                // Every value is sent as its toString text, so the numbers and booleans lose their
                // types.
                formBuilder.setBodyParameter(param.first, param.second.toString());
            }

            formBuilder.as(getResponseClass())
                    .setCallback(new FutureCallback<T>() {
                        @Override
                        public void onCompleted(Exception e, T response) {
                            handleResponse(e, response, callback);
                        }
                    });
        }
    }
}
