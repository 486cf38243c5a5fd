/*
 * Confirms that a push notification arrived with PATCH diviner/{id}/push-received. It sends
 * check_token in a JSON body and expects a BaseResponse.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.diviner;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pair;
import jp.co.welrovan.uranatte.fortuneteller.api.response.BaseResponse;

/**
 * Request: Push Received
 *
 */

public class PushReceivedRequest extends DivinerRequest<BaseResponse> {

    private int divinerId;
    private String checkToken;

    public PushReceivedRequest(int divinerId, String checkToken) {
        this.divinerId = divinerId;
        this.checkToken = checkToken;
    }

    @Override
    protected String getPath() {
        // divinerId 7 gives "diviner/7/push-received".
        return String.format("diviner/%s/push-received", divinerId);
    }

    @Override
    protected Class<BaseResponse> getResponseClass() {
        return BaseResponse.class;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.PATCH;
    }

    @Override
    protected List<Pair<String, Object>> getParams() {
        List<Pair<String, Object>> params = new ArrayList<>();
        // A null checkToken is left out of the JSON body, because null fails the String check.
        params.add(new Pair<String, Object>("check_token", checkToken));
        return params;
    }
}
