/*
 * Builds one POST for ApiRequest: the constructor's single string becomes the "data" pair, sent
 * with a JSON body format to AppConfig.urlLogApp under the path "applog", and the reply is typed
 * as String.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.log;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppConfig;

/**
 * Sends one log entry as a JSON body to the url_log_app host; the reply is read as plain text.
 */
public class AppLogRequest extends ApiRequest<String> {

    /**
     * Stored as given with no null check, so a null entry is still sent as the "data" value.
     */
    private String data;

    public AppLogRequest(String data) {
        this.data = data;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected List<Pair<String, Object>> getParams() {
        // A fresh list on each call, holding exactly one pair.
        List<Pair<String, Object>> result = new ArrayList<>();
        result.add(new Pair<>("data", data));
        return result;
    }

    @Override
    protected Class<String> getResponseClass() {
        return String.class;
    }

    @Override
    protected BodyFormat getBodyType() {
        return BodyFormat.JSON;
    }

    @Override
    protected String getBaseUrl() {
        return AppConfig.urlLogApp;
    }

    @Override
    protected String getPath() {
        return "applog";
    }
}
