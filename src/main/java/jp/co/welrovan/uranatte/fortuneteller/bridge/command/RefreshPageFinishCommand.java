/*
 * Handles refreshPageFinish by telling the bridge that the page refresh has finished; it reads no
 * parameters.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

// page loading finished command
public class RefreshPageFinishCommand extends BridgeCommand {

    protected RefreshPageFinishCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
        bridge.refreshPageFinished();
    }
}
