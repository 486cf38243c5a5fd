/*
 * Main screen and entry point of the app. On create it makes sure the Twilio call and chat
 * services are running, refreshes the notification visibility setting, stores the FCM token and
 * handles the launching intent. ACTION_REQUEST_WEBVIEW and ACTION_VIEW intents become local
 * ACTION_REQUEST_WEBVIEW broadcasts for a web-view receiver. On Android Q and later, onResume
 * replays notification intents saved in four SharedPreferences files and clears each file; a saved
 * tel_invite payload goes through Voice.handleMessage, so an invite opens IncomingCallActivity.
 * The static resumed flag and the main-thread handler let other classes check whether the screen
 * is showing and post work to the UI thread.
 */
package jp.co.welrovan.uranatte.fortuneteller;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;

import java.net.URISyntaxException;
import java.util.Map;

import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.log.SettingLogRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.app.BaseActivity;
import jp.co.welrovan.uranatte.fortuneteller.manager.PermissionManager;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioTelService;

public class MainActivity extends BaseActivity {

  /**
   * True from onCreate or onResume until onPause. It is static so other classes can query it
   * through isActivityResumed without a reference to the activity.
   */
  private static boolean resumed;
  private static final int sdkVersion = Build.VERSION.SDK_INT;

  public static Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Cancels every notification this app has posted; failures are only printed.
   */
  private void cancelAllNotifications() {
    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    if (manager != null) {
      try {
        manager.cancelAll();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * ACTION_REQUEST_WEBVIEW extras are forwarded unchanged, e.g. KEY_WEBVIEW_EVAL_JS from
   * IncomingCallActivity. For ACTION_VIEW only a non-empty "path" query parameter is forwarded, as
   * KEY_WEBVIEW_SEND_URL; for example, ?path=/mypage sends "/mypage".
   */
  private void handleIntentAction(Intent intent) {
    if (intent  == null) {
      return;
    }

    String action = intent.getAction();
    if (action == null) {
      return;
    }

    if (action.equals("ACTION_REQUEST_WEBVIEW")) {
      // WebViewにロードを依頼
      Intent requestWebView = new Intent("ACTION_REQUEST_WEBVIEW");
      requestWebView.putExtras(intent.getExtras());
      LocalBroadcastManager.getInstance(this).sendBroadcast(requestWebView);
    }
    if (action.equals(Intent.ACTION_VIEW)) {
      Uri data = intent.getData();
      String path = data.getQueryParameter("path");
      if (path  == null || path.isEmpty()) {
        return;
      }

      Intent requestWebView = new Intent("ACTION_REQUEST_WEBVIEW");
      requestWebView.putExtra("KEY_WEBVIEW_SEND_URL", path);
      LocalBroadcastManager.getInstance(this).sendBroadcast(requestWebView);
    }
  }

  public static boolean isActivityResumed() {
    return resumed;
  }

  public static void postToMainThread(final Runnable runnable) {
    mainHandler.post(runnable);
  }

  /**
   * The same token is stored under both the FCM and the GCM key. A null token leaves the stored
   * values unchanged.
   */
  public static void sendGcmToken() {
    String token = FirebaseInstanceId.getInstance().getToken();
    Log.d("MainActivity->setGcmToken", "setToken:" + (token != null));
    if (token != null) {
      AppState state = AppState.getInstance();
      state.getStore().setFcmToken(token);
      state.getStore().setGcmToken(token);
    }
  }

  private void broadcastCancelledInvite(CancelledCallInvite cancelledMessage) {
    Intent intent = new Intent("ACTION_INCOMING_CALL");
    intent.putExtra("KEY_INCOMING_CALL_MESSAGE", cancelledMessage);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /**
   * The visible flag is set only when the server answers exactly "1". Any other body, or an error,
   * hides.
   */
  private void syncNotificationSetting() {

    SettingLogRequest request = new SettingLogRequest();
    request.sendRequest(new ApiRequest.ResponseCallback<String>() {
      @Override
      public void onError(Exception e) {
        AppState.getInstance().setVisible(false); // エラーの場合は非表示設定として扱う
      }

      @Override
      public void onSuccess(String response) {
        AppState.getInstance().setVisible(response.equals("1"));
      }
    });
  }

  /**
   * Removes a channel with this fixed id on Android O and later, if present; failures are ignored.
   */
  private void deleteDefaultChannel() {
    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    try {
      final String id = "全般";
      NotificationChannel channel = manager.getNotificationChannel(id);
      if (channel != null) {
        manager.deleteNotificationChannel(id);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // --- Overrides ---

  @Override
  public void onBackPressed() {
    new AlertDialog.Builder(this)
    .setMessage(String.format("%sを終了しますか？", getString(R.string.app_name))).setPositiveButton("はい", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        MainActivity.this.finish();
      }
    }).setNegativeButton("いいえ", null).show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    deleteDefaultChannel();

    // Each service is started only if not already running. On O and later the start is a
    // foreground start.
    if (!AppUtils.isServiceRunning(TwilioTelService.class)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(new Intent(this, TwilioTelService.class));
      } else {
        startService(new Intent(this, TwilioTelService.class));
      }
    }
    if (!AppUtils.isServiceRunning(TwilioChatService.class)) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(new Intent(this, TwilioChatService.class));
      } else {
        startService(new Intent(this, TwilioChatService.class));
      }
    }

    // Request code 10001 must match the check in onRequestPermissionsResult.
    PermissionManager.getInstance().setActivity(this, 10001);

    syncNotificationSetting();
    // Firebase is initialised before sendGcmToken reads the token.
    FirebaseApp.initializeApp(this);

    sendGcmToken();

    resumed = true;
    cancelAllNotifications();

    handleIntentAction(getIntent());
  }

  @Override
  protected void onDestroy() {
    PermissionManager.getInstance().clearActivity();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The four prefs files are replayed in this fixed order, and each call clears its file
    // afterwards.
    if (sdkVersion >= Build.VERSION_CODES.Q) {
      // 保存された通知のIntentを順に処理する
      processPendingIntent("chat_invite");
      processPendingIntent("tel_invite");
      processPendingIntent("request");
      processPendingIntent("chat_response");
    }
    resumed = true;
  }

  /**
   * Reads a saved intent URI from the named prefs file and starts it. When nothing was saved, an
   * empty Intent is passed instead.
   */
  public void processPendingIntent(String prefsName) {

    SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    String intentUri = prefs.getString("intent", null);

    Intent intent = new Intent();
    if (intentUri != null) {
      try {
        intent = Intent.parseUri(intentUri, 0);

        // For tel_invite, the separate tel_intent entry holds the push payload as JSON. It is
        // parsed into a Map for Voice.handleMessage, which calls back with either an invite or a
        // cancellation.
        if (prefsName.equals("tel_invite")) {
          String value = prefs.getString("tel_intent", null);

          Gson gson = new Gson();
          Map payload = gson.fromJson(value, Map.class);
          Voice.handleMessage(this, payload, new MessageListener() {
            @Override
            public void onCallInvite(CallInvite callInvite) {
              startIncomingCall(callInvite);
            }

            @Override
            public void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite, CallException callException) {
              broadcastCancelledInvite(cancelledCallInvite);
            }
          });
        } else if (prefsName.equals("request")) {
          cancelAllNotifications();
        }
      } catch (URISyntaxException e) {
        e.printStackTrace();
      }
    }

    // Activityを開く

    try {
      // An ActivityNotFoundException is ignored. Either way the prefs file is cleared below, so
      // the same intent is not replayed on the next resume.
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
    }

    // SharedPrefsを消す

    clearPrefs(prefsName);
  }

  private void startIncomingCall(CallInvite callInvite) {
    // Only invites from Twilio client identities open the call screen; other senders are ignored.
    if (!callInvite.getFrom().startsWith("client:")) {
      return;
    }

    Intent dialogIntent = new Intent(this, IncomingCallActivity.class);
    dialogIntent.setAction("ACTION_INCOMING_CALL");
    dialogIntent.putExtra("KEY_INCOMING_CALL_MESSAGE", callInvite);
    // NEW_TASK is set because IncomingCallActivity finishes by removing its own task.
    dialogIntent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK
    );
    startActivity(dialogIntent);
  }

  public void clearPrefs(String prefsName) {
    SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    prefs.edit().clear().apply();
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only results for the request code registered in onCreate are passed on.
    if (requestCode == 10001) {
      PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes the getIntent call below return the new intent rather than the launch
    // intent.
    setIntent(intent);
    handleIntentAction(getIntent());
  }
}
