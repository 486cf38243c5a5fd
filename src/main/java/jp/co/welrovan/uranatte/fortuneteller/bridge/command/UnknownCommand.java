/*
 * Fallback that BridgeCommand.create returns for unrecognized hosts; executing it does nothing.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.net.Uri;

// unknown command does nothing
public class UnknownCommand extends BridgeCommand {

    protected UnknownCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
    }
}
