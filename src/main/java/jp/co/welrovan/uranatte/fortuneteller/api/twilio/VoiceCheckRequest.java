/*
 * Describes a form POST to voice/check whose single parameter, To, names the client with a
 * "client:" prefix.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.twilio;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class VoiceCheckRequest extends TwilioRequest {

    private String clientId;

    public VoiceCheckRequest(String clientId) {
        this.clientId = clientId;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected List<Pair<String, Object>> getParams() {
        List<Pair<String, Object>> result = new ArrayList<>();

        // Plain concatenation, e.g. clientId "abc" gives "client:abc", and a null id gives
        // "client:null".
        result.add(new Pair<>("To", "client:" + clientId));

        return result;
    }

    @Override
    protected String getPath() {
        return "voice/check";
    }

}
