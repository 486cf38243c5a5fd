package jp.co.welrovan.uranatte.fortuneteller.event;

import b.a.a.h.a_2;
import b.a.a.h.b_2;
import b.c.b.g;

import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.log.AppLogRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;

public class ServerLogOutput extends b_2 {

    public ServerLogOutput() {
    }

    @Override
    public a_2 b(a_2 config) {
        config.e(10);
        config.d(10);
        config.f(3);
        return config;
    }

    @Override
    public String f() {
        return "out_server_log";
    }

    @Override
    public void g(g payload, final b.a.a.f.a_2 callback) {
        if (!AppState.getInstance().isVisible()) {
            callback.a();
            return;
        }
        AppLogRequest request;
        request = new AppLogRequest(payload.toString());
        request.sendRequest(new ApiRequest.ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                callback.a();
            }

            @Override
            public void onError(Exception e) {
                callback.b();
            }
        });
    }
}
