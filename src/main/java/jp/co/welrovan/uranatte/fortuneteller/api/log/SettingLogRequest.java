/*
 * Describes a GET of "log.txt" from AppConfig.urlLogSetting with no parameters and a String reply;
 * it does not override getBodyType.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.log;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppConfig;

/**
 * GET with no parameters to the url_log_setting host; the reply is read as plain text.
 */
public class SettingLogRequest extends ApiRequest<String> {

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected List<Pair<String, Object>> getParams() {
        // A new empty list on each call, so no pairs are added to the request.
        return new ArrayList<>();
    }

    @Override
    protected Class<String> getResponseClass() {
        return String.class;
    }

    @Override
    protected String getBaseUrl() {
        return AppConfig.urlLogSetting;
    }

    @Override
    protected String getPath() {
        return "log.txt";
    }
}
