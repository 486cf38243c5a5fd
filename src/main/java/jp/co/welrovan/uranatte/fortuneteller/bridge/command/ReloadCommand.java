/*
 * Handles reload by loading the configured start URL, AppConfig.urlApp, through the bridge with
 * wipe set to true.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

import jp.co.welrovan.uranatte.fortuneteller.app.AppConfig;

// page reload command
public class ReloadCommand extends BridgeCommand {

    protected ReloadCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
        bridge.loadPage(AppConfig.urlApp, true);
    }
}
