/*
 * Handles appLaunched by passing the launch notice straight to the bridge; it reads no parameters
 * and sends nothing back.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

// application started command
public class AppLaunchedCommand extends BridgeCommand {

    protected AppLaunchedCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
        bridge.notifyAppLaunched();
    }

}
