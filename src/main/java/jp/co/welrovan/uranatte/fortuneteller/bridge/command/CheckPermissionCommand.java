/*
 * Answers the page's permission query through bridgeService.resPermission with a code: 1 when the
 * permission is held or the command is not mic, 2 when the user declines, and 3 when the
 * microphone permission is missing and no rationale is due. When a rationale is due, a dialog is
 * shown. Its OK button hands off to the permission request listener, whose result callback sends
 * the final code.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.Manifest;
import android.net.Uri;
import android.view.View;

import jp.co.welrovan.uranatte.fortuneteller.dialog.MicPermissionDialog;
import jp.co.welrovan.uranatte.fortuneteller.manager.PermissionManager;

// permission check
public class CheckPermissionCommand extends BridgeCommand {

    protected CheckPermissionCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(final BridgeCallback bridge) {
        // Any value other than mic, including a missing parameter, skips all checks and gets code
        // 1 at once; a null command is formatted as the text null.
        final String command = getParameter("command");

        if ("mic".equals(command)) {
            boolean hasPermission = true;

            // Exceptions from PermissionManager are swallowed: a failed check keeps the default
            // true and reports 1, and a failed rationale lookup keeps false and reports 3.
            try {
                hasPermission = PermissionManager.getInstance()
                        .hasPermission(Manifest.permission.RECORD_AUDIO);
            } catch (Exception ex) {}

            if (hasPermission) {
                bridge.evaluateScript(
                        String.format(
                                "bridgeService.resPermission('%s', %d);",
                                command,
                                1
                        )
                );
            } else {
                // whether the in-app dialog is shown before asking the OS
                boolean showDialog = false;
                try {
                    showDialog = PermissionManager.getInstance()
                            .shouldShowRationale(Manifest.permission.RECORD_AUDIO);
                } catch (Exception ex) {}

                if (showDialog) {
                    MicPermissionDialog dialog = MicPermissionDialog.newInstance();
                    dialog.setOkListener(new PermissionRequestClickListener(this, bridge, command));
                    dialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bridge.evaluateScript(
                                    String.format("bridgeService.resPermission('%s', %d);",
                                    command, 2)
                            );
                        }
                    });
                    // The dialog is shown through the bridge's fragment manager with an empty tag.
                    dialog.show(bridge.getFragmentManager(), "");
                } else {
                    bridge.evaluateScript(
                            String.format("bridgeService.resPermission('%s', %d);",
                                    command, 3)
                    );
                }
            }
        } else {
            bridge.evaluateScript(
                    String.format("bridgeService.resPermission('%s', %d);", command, 1)
            );
        }
    }
}
