/*
 * Makes runtime permission checks and requests for one Activity set through setActivity. The
 * check, rationale and request calls throw IllegalStateException until setActivity is called or
 * after clearActivity. A request records a "requested_<permission>" flag for each permission,
 * keeps the callback and asks the system using the stored request code. The Activity must forward
 * its onRequestPermissionsResult here, which hands the result to that callback once.
 */
package jp.co.welrovan.uranatte.fortuneteller.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;

/**
 * アプリのリクエストパーミッションを管理する。
 */
public class PermissionManager
{
    public interface PermissionCallback {
        void onResult(String[] permissions, int[] grantResults);
    }

    private Activity activity = null;
    private int requestCode = -1;
    private SharedPreferences prefs;
    private PermissionCallback callback;

    // シングルトン実装
    private static PermissionManager instance = new PermissionManager();
    public static PermissionManager getInstance() { return instance; }

    private PermissionManager() {
        prefs = AppUtils.getSharedPreferences("permission", Context.MODE_PRIVATE);
    }

    public void setActivity(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public boolean hasPermission(String permission) {
        if( activity != null ) {
            return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            throw new IllegalStateException("activity is null");
        }
    }

    public boolean shouldShowRationale(String permission) {
        if( activity != null ) {
            // The flag is written only by requestPermissions, so a permission that was never
            // requested through this class always gets true here.
            if (!prefs.getBoolean("requested_" + permission, false))
            {
                // 初回はshouldShowRequestPermissionRationaleは常にFalseが返るのでtrueを返す
                return true;
            }
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        } else {
            throw new IllegalStateException("activity is null");
        }
    }

    /**
     * The requestCode argument is not compared, so any forwarded result goes to the pending
     * callback. The callback is then cleared, so a repeated delivery reaches nobody.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ( callback != null) {
            callback.onResult(permissions, grantResults);
        }
        callback = null;
    }

    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        if( activity != null ) {
            for( String permission: permissions) {
                prefs.edit().putBoolean("requested_" + permission, true).commit();
            }
            // Only one callback is held; a second request made before the result arrives replaces
            // the first callback.
            this.callback = callback;
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    requestCode
            );
        } else {
            throw new IllegalStateException("activity is null");
        }
    }

    public void clearActivity() {
        activity = null;
        requestCode = -1;
    }

}
