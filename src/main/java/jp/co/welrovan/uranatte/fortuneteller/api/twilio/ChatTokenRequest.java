/*
 * Describes a GET to chat/token under the Twilio base URL. It sends the client, device and app
 * values taken from the constructor, and overrides the retry count and delay that ApiRequest uses.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.twilio;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ChatTokenRequest extends TwilioRequest {

    private String clientId;
    private String deviceId;
    private String appName;

    public ChatTokenRequest(String clientId, String deviceId, String appName) {
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.appName = appName;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected List<Pair<String, Object>> getParams() {
        List<Pair<String, Object>> result = new ArrayList<>();

        // The keys are short names ("client", "device", "app"), not the field names.
        result.add(new Pair<>("client", clientId));
        result.add(new Pair<>("device", deviceId));
        result.add(new Pair<>("app", appName));

        return result;
    }

    @Override
    protected String getPath() {
        return "chat/token";
    }

    @Override
    protected int getMaxRetries() {
        // Same retry values as VoiceTokenRequest: 9 retries with a delay of 2000 between attempts.
        return 9;
    }

    @Override
    protected int getRetryDelay() {
        return 2000;
    }
}
