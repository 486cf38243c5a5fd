/*
 * Handles login by saving the account id, Twilio client id and API token from the query. It then
 * starts the call and chat services if the bridge has them and registers the stored push token
 * with the server.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;
import android.util.Log;

import jp.co.welrovan.uranatte.fortuneteller.MainActivity;
import jp.co.welrovan.uranatte.fortuneteller.api.diviner.DeviceTokenRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioTelService;

// login success command
public class LoginCommand extends BridgeCommand {

    protected LoginCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
        MainActivity.sendGcmToken();
        Log.d("LoginCommand->action", "start");
        TwilioTelService telService = bridge.getTelService();
        TwilioChatService chatService = bridge.getChatService();
        // parseInt throws when id is missing or not a number, which happens before anything is
        // written to the store.
        int userId = Integer.parseInt(getParameter("id"));
        String clientId = getParameter("twilio_id");
        String accessToken = getParameter("token");

        // Credentials are stored before either service is started.
        AppState.getInstance().getStore().setDivinerId(userId);
        AppState.getInstance().getStore().setTwilioId(clientId);
        AppState.getInstance().getStore().setApiToken(accessToken);

        if (telService != null) {
            telService.start();
        }

        if (chatService != null) {
            chatService.start();
        }

        String token = AppState.getInstance().getStore().getFcmToken();

        // No device token request is sent while no FCM token has been saved; only a debug log
        // records it.
        if (token != null) {
            DeviceTokenRequest request = new DeviceTokenRequest(userId, token);
            request.execute();
        } else {
            Log.d("LoginCommand->action", "token is null");
        }
    }
}
