/*
 * Handles checkCall by sending a voice check request to the server with the Twilio client id saved
 * at login.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.twilio.VoiceCheckRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

// 通話リクエスト
public class CheckCallCommand extends BridgeCommand {

    protected CheckCallCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
        // The stored id is used as is; after logout it is null and is passed to the request
        // unchanged.
        String clientId = AppState.getInstance().getStore().getTwilioId();

        VoiceCheckRequest request = new VoiceCheckRequest(clientId);
        request.sendRequest(new ApiRequest.ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onError(Exception ex) {
                // Failures are only logged; nothing is sent back to the page.
                AppUtils.logException(ex);
            }
        });
    }
}
