/*
 * Opens the system app details screen for this package so the user can change its settings.
 */
package jp.co.welrovan.uranatte.fortuneteller.bridge.command;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

// sending setting request command
public class SendSettingCommand extends BridgeCommand {

    protected SendSettingCommand(Uri parsed) {
        super(parsed);
    }

    @Override
    public void execute(BridgeCallback bridge) {
        // モバイルのアプリ設定を表示する
        Intent settingIntent = new Intent();
        settingIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingIntent.setData(Uri.parse(String.format("package:%s", AppUtils.getPackageName())));
        // The activity is started from the application context rather than an activity, which
        // Android allows only with FLAG_ACTIVITY_NEW_TASK.
        settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppUtils.getApplication().startActivity(settingIntent);
    }
}
