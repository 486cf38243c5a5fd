/*
 * Static helpers that reach the Android application through AppState, so every call needs
 * AppState.init to have run. They cover resource and package lookups, notification and service
 * checks, user messages, and logcat logging tagged with the package name. showMessage picks its
 * channel from AppState's resumed activity: a dialog when one is resumed, otherwise a system
 * notification.
 */
package jp.co.welrovan.uranatte.fortuneteller.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import jp.co.welrovan.uranatte.fortuneteller.MainActivity;
import jp.co.welrovan.uranatte.fortuneteller.R;

public class AppUtils {

    public static CustomApplication getApplication() {
        return AppState.getInstance().getApplication();
    }

    public static String getPackageName() {
        return getApplication().getPackageName();
    }

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        return getApplication().getSharedPreferences(name, mode);
    }

    public static String getString(int resId) {
        return getApplication().getString(resId);
    }

    public static String getVersionName() {
        PackageManager pm = getApplication().getPackageManager();
        // Stays empty when the package lookup throws; the exception is only printed.
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static boolean areNotificationsEnabled() {
        NotificationManagerCompat nmc = NotificationManagerCompat.from(getApplication());
        return nmc.areNotificationsEnabled();
    }

    public static boolean isServiceRunning(Class<? extends Service> serviceClass) {
        ActivityManager manager = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names against each running service the system reports and
        // returns on the first match; false if none match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) {
                return true;
            }
        }
        return false;
    }

    public static void showMessage(final String message) {
        // Read once; the runnable captures this reference, so the dialog uses the activity that
        // was resumed at call time even if it has paused since.
        Activity activity = AppState.getInstance().getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // One button with a null listener, which just dismisses the dialog.
                    new AlertDialog.Builder(activity)
                            .setMessage(message)
                            .setPositiveButton("閉じる", null)
                            .show();
                }
            });
        } else {
            // No resumed activity, so tapping the notification opens MainActivity.
            Intent mainIntent = new Intent(getApplication(), MainActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
            // update it.
            PendingIntent mainPendingIntent = PendingIntent.getActivity(getApplication(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplication())
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(getApplication().getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentIntent(mainPendingIntent);

            NotificationManager notificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // Fixed id 1, so each new message replaces the previous notification instead of adding
            // another.
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    public static void logException(Exception exception) {
        // Logs only toString, i.e. the class name and message, without the stack trace.
        logError(exception.toString());
    }

    public static void logError(String message) {
        // Uses the package name as tag, like logInfo.
        Log.e(getPackageName(), message);
    }

    public static void logVerbose(String message) {
        // Intentionally a no-op.
    }

    public static void logInfo(String message) {
        Log.i(getPackageName(), message);
    }
}
