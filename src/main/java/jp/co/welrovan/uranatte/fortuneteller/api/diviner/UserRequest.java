/*
 * Looks up a user with GET user and an optional twilio_id filter. It always sends
 * only_nickname=true, and the reply is parsed into NicknameResponse.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.diviner;

import java.util.ArrayList;
import java.util.List;

import androidx.core.util.Pair;
import jp.co.welrovan.uranatte.fortuneteller.api.response.NicknameResponse;

/**
 * Request: User
 *
 */

public class UserRequest extends DivinerRequest<NicknameResponse> {

    private String twilioId;
    private String chatName;

    public UserRequest() {
    }

    /**
     * Returns this so the call can be chained, as in new
     * UserRequest().setTwilioId(id).sendRequest(callback).
     */
    public UserRequest setTwilioId(String twilioId) {
        this.twilioId = twilioId;
        return this;
    }

    @Override
    protected String getPath() {
        return "user";
    }

    @Override
    protected Class<NicknameResponse> getResponseClass() {
        return NicknameResponse.class;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    /**
     * All params go into the query string, e.g. twilioId "x" gives
     * "user?twilio_id=x&only_nickname=true". chat_name is added only when chatName is non-null.
     */
    @Override
    protected List<Pair<String, Object>> getParams() {
        List<Pair<String, Object>> params = new ArrayList<>();

        if (twilioId != null) {
            params.add(new Pair<String, Object>("twilio_id", twilioId));
        }
        if (chatName != null) {
            params.add(new Pair<String, Object>("chat_name", chatName));
        }
        params.add(new Pair<String, Object>("only_nickname", "true"));

        return params;
    }
}
