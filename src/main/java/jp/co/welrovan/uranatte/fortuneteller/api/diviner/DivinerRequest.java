/*
 * Binds every request in this package to the diviner/v1 API and treats an error status in the
 * parsed body as a failure. sendRequest wraps the caller's callback before handing it to
 * ApiRequest. A parsed response with statusCode from 200 to 399 passes through; any other value
 * becomes an ApiException with the body's errorMessage and statusCode. Because this check runs in
 * the final callback, a bad statusCode is not retried; only exceptions raised by Ion use the
 * retries.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.diviner;

import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.response.ApiException;
import jp.co.welrovan.uranatte.fortuneteller.api.response.BaseResponse;
import jp.co.welrovan.uranatte.fortuneteller.app.AppConfig;

/**
 * Base Request: Diviner Server
 *
 */

public abstract class DivinerRequest<T extends BaseResponse> extends ApiRequest<T> {

    @Override
    protected String getBaseUrl() {
        // Ends with a slash so subclass paths such as "reading/start" join directly.
        return AppConfig.urlBaseApi + "diviner/v1/";
    }

    @Override
    public void sendRequest(final ResponseCallback<T> callback) {
        super.sendRequest(new ResponseCallback<T>() {
            @Override
            public void onSuccess(T response) {
                // For example, 200 and 302 succeed, while 400 or 500 is turned into an
                // ApiException.
                if (200 <= response.statusCode && response.statusCode < 400) {
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(new ApiException(response.errorMessage, response.statusCode));
                    }
                }
            }
            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Keeps JSON as the body format, so every non-GET request in this package sends a JSON object.
     */
    @Override
    protected BodyFormat getBodyType() {
        return BodyFormat.JSON;
    }
}
