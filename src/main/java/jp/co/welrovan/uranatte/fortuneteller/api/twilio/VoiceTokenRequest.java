package jp.co.welrovan.uranatte.fortuneteller.api.twilio;

import a.f.l.d_2;

import java.util.ArrayList;
import java.util.List;

/**
 * GET for a voice token, keyed by client, device and app name.
 */
public class VoiceTokenRequest extends TwilioRequest {

    private String clientId;
    private String deviceId;
    private String appName;
    /**
     * Always true, since the only constructor sets it.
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
    protected List<d_2<String, Object>> getParams() {
        List<d_2<String, Object>> result = new ArrayList<>();

        result.add(new d_2<>("client", clientId));
        result.add(new d_2<>("device", deviceId));
        result.add(new d_2<>("app", appName));
        // A boolean goes in as an Object, not a string.
        result.add(new d_2<>("fcm", fcmEnabled));

        return result;
    }

    @Override
    protected String getPath() {
        return "voice/token";
    }

    /**
     * Uses the same retry count and delay as ChatTokenRequest.
     */
    @Override
    protected int getMaxRetries() {
        return 9;
    }

    @Override
    protected int getRetryDelay() {
        return 2000;
    }
}
