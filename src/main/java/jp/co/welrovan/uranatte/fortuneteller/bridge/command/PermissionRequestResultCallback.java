/*
 * Turns the outcome of the microphone permission request into a resPermission call: code 1 when
 * granted, 2 otherwise, using the bridge and command held by the click listener.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.Manifest;
import android.content.pm.PackageManager;

import jp.co.welrovan.uranatte.fortuneteller.manager.PermissionManager;

class PermissionRequestResultCallback implements PermissionManager.PermissionCallback {
    final PermissionRequestClickListener clickListener;

    PermissionRequestResultCallback(PermissionRequestClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(String[] permissions, int[] grantResults) {
        // Results for anything other than exactly one RECORD_AUDIO permission are dropped without
        // answering the page, so only the first grant result is read below.
        if (permissions.length != 1 || !permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
            return;
        }

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.clickListener.bridge.evaluateScript(
                    String.format("bridgeService.resPermission('%s', %d);",
                            this.clickListener.command, 1)
            );
        } else {
            this.clickListener.bridge.evaluateScript(
                    String.format("bridgeService.resPermission('%s', %d);",
                            this.clickListener.command, 2)
            );
        }
    }
}
