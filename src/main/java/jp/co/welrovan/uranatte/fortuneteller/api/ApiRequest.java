package jp.co.welrovan.uranatte.fortuneteller.api;

import android.net.Uri;
import android.os.Handler;

import a.f.l.d_2;
import b.c.b.m;
import b.d.b.g;
import b.d.b.q.b_2;
import b.d.b.q.e_2;

import java.util.List;

import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.storage.BlockingValue;

/**
 * Base Class: API Request
 *
 */

public abstract class ApiRequest<T> {

    /**
     * GET sends every param in the query string; every other method sends them in a body shaped by
     * getBodyType().
     */
    public enum HttpMethod {GET, POST, PUT, PATCH, DELETE}

    public enum BodyFormat {FORM, JSON}

    /**
     * Counts the retries this instance has already made across sendRequest calls; only
     * handleResponse reads and increments it.
     */
    private int retryCount = 0;

    public interface ResponseCallback<T> {
        void onSuccess(T response);

        void onError(Exception e);
    }

    protected abstract String getBaseUrl();

    protected abstract String getPath();

    protected abstract Class<T> getResponseClass();

    protected abstract HttpMethod getMethod();

    protected BodyFormat getBodyType() {
        return BodyFormat.JSON;
    }

    protected abstract List<d_2<String, Object>> getParams();

    /**
     * 5 * 1000 = 5000, passed unchanged to the request builder's timeout setter.
     */
    protected int getTimeout() {
        return 5 * 1000;
    }

    /**
     * Retries allowed after the first failed attempt. With 2, a request is tried at most three
     * times before onError is called.
     */
    protected int getMaxRetries() {
        return 2;
    }

    /**
     * Delay given to Handler.postDelayed, in milliseconds. A value of 0 or less resends at once
     * from inside the response callback.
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

            // Only exceptions from the request itself arrive here. A response that comes back with
            // an error status still goes through onSuccess.
            if (retryCount >= getMaxRetries()) {
                if (callback != null) {
                    callback.onError(e);
                }

            } else {
                retryCount++;

                if (getRetryDelay() <= 0) {
                    sendRequest(callback);

                } else {
                    // Handler() binds to the Looper of the thread running this callback, and the
                    // resend runs on that thread.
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
     * Builds a summary of getParams() for logging only. Params with a_5 "a", b 1 and a_5 "b", b
     * "x" give "{a:1,b:x}". Values are neither quoted nor escaped.
     */
    private String formatParams() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (d_2<String, Object> p : getParams()) {
            sb.append(p.a_5).append(':').append(p.b).append(',');
        }
        // Drops the trailing comma the loop leaves behind. With no params there is no comma,
        // nothing is removed, and the result is "{}".
        if (sb.indexOf(",") >= 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * The outcome is delivered to the BlockingValue. Errors keep only their message, so the status
     * code of an ApiException is lost here.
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
        // Joined as-is, so the base URL must end with a slash and paths must not start with one.
        final String url = getBaseUrl() + getPath();
        // Read on every send, so a retry carries whatever token is current at that moment.
        final String token = AppState.getInstance().getStore().getToken();

        AppUtils.logVerbose(String.format("API REQUEST\nMETHOD : %s\nREQUEST : %s\nPARAMS : %s",
                getMethod().name(),
                url,
                formatParams()));

        if (getMethod().equals(HttpMethod.GET)) {
            final Uri.Builder urlBuilder = Uri.parse(url).buildUpon();
            for (d_2<String, Object> param : getParams()) {
                // toString() is called on each value, so a null value throws here. Uri.Builder
                // encodes both names and values.
                urlBuilder.appendQueryParameter(param.a_5, param.b.toString());
            }
            final String getUrl = urlBuilder.toString();

            // the load builder also serves as the request builder
            e_2<b_2> loadBuilder = g.j(AppUtils.getApplication().getApplicationContext());
            loadBuilder.g(getMethod().name(), getUrl);

            ((b_2) loadBuilder)
                    .d("DIVINER_TOKEN", token)
                    .b("API", 6)
                    .c(getTimeout())
                    .e(getResponseClass())
                    .e(new b.d.a.b0.e_2<T>() {
                        @Override
                        public void c(Exception e, T response) {
                            handleResponse(e, response, callback);
                        }
                    });

        } else if (getBodyType().equals(BodyFormat.JSON)) {
            final m json = new m();
            for (d_2<String, Object> param : getParams()) {
                // Only String, Number and Boolean values reach the body. Null values and values of
                // any other type are skipped silently.
                if (param.b instanceof String) {
                    json.k(param.a_5, (String)param.b);
                } else if (param.b instanceof Number) {
                    json.j(param.a_5, (Number)param.b);
                } else if (param.b instanceof Boolean) {
                    json.i(param.a_5, (Boolean)param.b);
                }
            }

            e_2<b_2> loadBuilder = g.j(AppUtils.getApplication().getApplicationContext());
            loadBuilder.g(getMethod().name(), url);

            ((b_2) loadBuilder)
                    .d("DIVINER_TOKEN", token)
                    .b("API", 6)
                    .c(getTimeout())
                    .f(json)
                    .e(getResponseClass())
                    .e(new b.d.a.b0.e_2<T>() {
                        @Override
                        public void c(Exception e, T response) {
                            handleResponse(e, response, callback);
                        }
                    });

        } else if (getBodyType().equals(BodyFormat.FORM)){
            // Uses the same header, tag and timeout as the other branches, but adds each param as
            // a form field using its toString() value.
            e_2<b_2> loadBuilder = g.j(AppUtils.getApplication().getApplicationContext());
            loadBuilder.g(getMethod().name(), url);

            b_2 formBuilder = ((b_2) loadBuilder)
                    .d("DIVINER_TOKEN", token)
                    .b("API", 6)
                    .c(getTimeout());

            for (d_2<String, Object> param : getParams()) {
                formBuilder.a(param.a_5, param.b.toString());
            }

            formBuilder.e(getResponseClass())
                    .e(new b.d.a.b0.e_2<T>() {
                        @Override
                        public void c(Exception e, T response) {
                            handleResponse(e, response, callback);
                        }
                    });
        }
    }
}
