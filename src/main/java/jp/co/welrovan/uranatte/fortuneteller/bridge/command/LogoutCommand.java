/*
 * Handles logout by flushing cookie state and resetting the stored account id to 0 and the Twilio
 * id and API token to null. It then unregisters the call service and shuts down the chat service
 * when they exist.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioTelService;

// logout finish command
public class LogoutCommand extends BridgeCommand {

    protected LogoutCommand(Uri parsed) {
        super(parsed);
    }

    /**
     * Writes cookie state to storage: CookieManager.flush on API 21 and later,
     * CookieSyncManager.sync before that.
     */
    private void clearCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public void execute(BridgeCallback bridge) {
        // flush cookies to storage
        clearCookies();

        TwilioTelService telService = bridge.getTelService();
        TwilioChatService chatService = bridge.getChatService();

        AppState.getInstance().getStore().setDivinerId(0);
        AppState.getInstance().getStore().setTwilioId(null);
        AppState.getInstance().getStore().setApiToken(null);

        if (telService != null) {
            telService.unregisterAndRelease();
        }

        if (chatService != null) {
            chatService.shutdown();
        }
    }
}
