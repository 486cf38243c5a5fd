/*
 * Describes a form POST to voice/disconnect that carries the three constructor strings under the
 * keys from, message_from and message_to.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.twilio;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class VoiceDisconnectRequest extends TwilioRequest {

    private String from;
    private String messageFrom;
    private String messageTo;

    public VoiceDisconnectRequest(String from, String messageFrom, String messageTo) {
        this.from = from;
        this.messageFrom = messageFrom;
        this.messageTo = messageTo;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    protected List<Pair<String, Object>> getParams() {
        List<Pair<String, Object>> result = new ArrayList<>();

        // These keys are lower-case and snake-case, unlike the capitalised From and To used by the
        // share and check requests, so the key sets of these requests are not interchangeable.
        result.add(new Pair<>("from", from));
        result.add(new Pair<>("message_from", messageFrom));
        result.add(new Pair<>("message_to", messageTo));

        return result;
    }

    @Override
    protected String getPath() {
        return "voice/disconnect";
    }

}
