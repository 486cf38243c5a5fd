/*
 * OK-button listener for the microphone dialog: on click it asks PermissionManager for
 * RECORD_AUDIO, with a result callback that reads the bridge and command text kept here.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.Manifest;
import android.view.View;

import jp.co.welrovan.uranatte.fortuneteller.manager.PermissionManager;

class PermissionRequestClickListener implements View.OnClickListener {
    final BridgeCallback bridge;
    final String command;

    PermissionRequestClickListener(CheckPermissionCommand command, BridgeCallback bridge, String cmdStr) {
        this.bridge = bridge;
        this.command = cmdStr;
    }

    @Override
    public void onClick(View v) {
        // The callback receives this listener and reads the bridge and command from its
        // package-private fields.
        PermissionManager.getInstance().requestPermissions(
                new String[] { Manifest.permission.RECORD_AUDIO },
                new PermissionRequestResultCallback(this)
        );
    }
}
