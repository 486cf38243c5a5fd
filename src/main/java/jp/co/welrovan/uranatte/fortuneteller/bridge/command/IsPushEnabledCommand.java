/*
 * Reports synchronously whether notifications are enabled for the app, as a true or false literal
 * in resIsPushEnabled.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

//  notification check command
public class IsPushEnabledCommand extends BridgeCommand {

    protected IsPushEnabledCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
        bridge.evaluateScript(
                String.format("bridgeService.resIsPushEnabled(%b);",
                        AppUtils.areNotificationsEnabled()));
    }
}
