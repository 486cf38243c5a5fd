package jp.co.welrovan.uranatte.fortuneteller.api.log;

import a.f.l.d_2;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;

/**
 * Sends one log entry as a JSON body to a fixed log host; the reply is read as plain text.
 */
public class AppLogRequest extends ApiRequest<String> {

    private String data;

    public AppLogRequest(String data) {
        this.data = data;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    /**
     * The body has the single key "data"; the value is sent as given to the constructor.
     */
    @Override
    protected List<d_2<String, Object>> getParams() {
        List<d_2<String, Object>> result = new ArrayList<>();
        result.add(new d_2<>("data", data));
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
        return "https://log.app-service.example/";
    }

    @Override
    protected String getPath() {
        return "applog";
    }
}
