package jp.co.welrovan.uranatte.fortuneteller.api.log;

import a.f.l.d_2;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;

/**
 * GET with no parameters to a fixed host; the reply is read as plain text.
 */
public class SettingLogRequest extends ApiRequest<String> {

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected List<d_2<String, Object>> getParams() {
        return new ArrayList<>();
    }

    @Override
    protected Class<String> getResponseClass() {
        return String.class;
    }

    @Override
    protected String getBaseUrl() {
        return "https://setting.app-service.example/";
    }

    @Override
    protected String getPath() {
        return "log.txt";
    }
}
