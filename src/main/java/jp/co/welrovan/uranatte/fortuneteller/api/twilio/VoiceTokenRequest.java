/*
 * Describes a GET to voice/token that sends client, device and app from the constructor plus an
 * fcm flag. It uses the same retry overrides as ChatTokenRequest.
 */
package jp.co.welrovan.uranatte.fortuneteller.api.twilio;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class VoiceTokenRequest extends TwilioRequest {

    private String clientId;
    private String deviceId;
    private String appName;
    /**
     * Set only in the constructor and always true, so every instance sends fcm as true.
     */
    private boolean fcmEnabled;

    public VoiceTokenRequest(String clientId, String deviceId, String appName) {
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.appName = appName;
        this.fcmEnabled = true;
    }

    @Override
    protected HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    protected List<Pair<String, Object>> getParams() {
        List<Pair<String, Object>> result = new ArrayList<>();

        result.add(new Pair<>("client", clientId));
        result.add(new Pair<>("device", deviceId));
        result.add(new Pair<>("app", appName));
        // Added as a Boolean object rather than a string, so ApiRequest decides how it is written
        // into the request.
        result.add(new Pair<>("fcm", fcmEnabled));

        return result;
    }

    @Override
    protected String getPath() {
        return "voice/token";
    }

    @Override
    protected int getMaxRetries() {
        return 9;
    }

    @Override
    protected int getRetryDelay() {
        return 2000;
    }
}
