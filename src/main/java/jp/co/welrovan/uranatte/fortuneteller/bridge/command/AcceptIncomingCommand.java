/*
 * Answers a pending incoming call when the page sends acceptIncoming; if the bridge has no
 * telephone service, the page gets an error instead.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioTelService;

// Androidアプリで着信を受ける処理
public class AcceptIncomingCommand extends BridgeCommand {

    protected AcceptIncomingCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(final BridgeCallback bridge) {
        TwilioTelService telService = bridge.getTelService();

        // Without a service, reportError sends the work_error text to bridgeService.handleError,
        // tagged with this command's host.
        if (telService == null) {
            reportError(AppUtils.getString(R.string.work_error), bridge);
            return;
        }

        telService.acceptCall();
    }
}
