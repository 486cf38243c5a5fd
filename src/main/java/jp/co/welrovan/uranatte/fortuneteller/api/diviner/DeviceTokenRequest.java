/*
 * Registers a push device token for one diviner with PUT diviner/{id}/device-token. The JSON body
 * holds the token, an os value and a check_push_enable flag, and the reply is a BaseResponse.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.diviner;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pair;
import jp.co.welrovan.uranatte.fortuneteller.api.response.BaseResponse;

/**
 * Request: Set Device Token
 *
 */

public class DeviceTokenRequest extends DivinerRequest<BaseResponse> {

    private int divinerId;
    private String deviceToken;

    public DeviceTokenRequest(int divinerId, String deviceToken) {
        this.divinerId = divinerId;
        this.deviceToken = deviceToken;
    }

    @Override
    protected String getPath() {
        // %s on the int gives its decimal form, so divinerId 7 gives "diviner/7/device-token".
        return String.format("diviner/%s/device-token", divinerId);
    }

    @Override
    protected Class<BaseResponse> getResponseClass() {
        return BaseResponse.class;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    protected List<Pair<String, Object>> getParams() {
        List<Pair<String, Object>> params = new ArrayList<>();
        // A null deviceToken fails the instanceof checks when the JSON body is built, so the key
        // is left out.
        params.add(new Pair<String, Object>("device_token", deviceToken));
        // os is a Number and goes as JSON 2, but check_push_enable is the String "true", so it
        // goes as a JSON string, not a boolean.
        params.add(new Pair<String, Object>("os", 2));
        params.add(new Pair<String, Object>("check_push_enable", "true"));
        return params;
    }
}
