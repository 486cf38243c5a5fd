/*
 * Starts the voice-call and chat services after the device boots, or when an added package's name
 * matches this app's; any other action is ignored. Each service is started only if it is not
 * already running. On API 26 and later it is started in foreground mode, because background starts
 * are restricted there.
 */
package jp.co.welrovan.uranatte.fortuneteller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

public class AppReceiver extends BroadcastReceiver
{
    private void startServices(Context context)
    {
        // The running check stops a second start command from reaching a service that is already
        // live.
        if (!AppUtils.isServiceRunning(TwilioTelService.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context,
                    TwilioTelService.class));
            } else {
                context.startService(new Intent(context,
                    TwilioTelService.class));
            }
        }

        if (!AppUtils.isServiceRunning(TwilioChatService.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context,
                    TwilioChatService.class));
            } else {
                context.startService(new Intent(context,
                    TwilioChatService.class));
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED: {
                // The data string has the form package:<name>, so stripping the scheme leaves the
                // bare name to compare with this app's.
                String packageName = intent.getDataString().replace("package:", "");
                if (AppUtils.getPackageName().equals(packageName)) {
                    startServices(context);
                }
                break;
            }
            case Intent.ACTION_BOOT_COMPLETED: {
                startServices(context);
                break;
            }
            default:
                break;
        }
    }
}
