/*
 * Shows an incoming voice call to the diviner and drives it from ringing to the end of the
 * reading. On create it binds TwilioTelService, which gets this activity as its call-state
 * listener plus the launch intent, and then reports back through onIncomingCall, onConnected, the
 * disconnect and the cancel callbacks. Every dialog change is queued as a TelMsgTypes message on a
 * PausableHandler that is paused and resumed with the activity. Accepting first starts a reading
 * on the server and only then accepts the call; once connected, a one-second timer advances the
 * elapsed counter and polls the server's call status every third tick. Disconnect, cancel,
 * replace, decline and a completed status all end in finishCall, which closes the reading, reopens
 * MainActivity and removes this task.
 */
package jp.co.welrovan.uranatte.fortuneteller;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cookpad.puree.Puree;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.diviner.CallStatusRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.diviner.FinishReadingRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.diviner.StartReadingRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.diviner.UserRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.response.CallStatusResponse;
import jp.co.welrovan.uranatte.fortuneteller.api.response.NicknameResponse;
import jp.co.welrovan.uranatte.fortuneteller.api.response.ReadingResponse;
import jp.co.welrovan.uranatte.fortuneteller.api.twilio.ShareFinishStatusCallbackRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.twilio.ShareInviteCallbackRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.BaseActivity;
import jp.co.welrovan.uranatte.fortuneteller.dialog.CallingDialog;
import jp.co.welrovan.uranatte.fortuneteller.dialog.HoldDialog;
import jp.co.welrovan.uranatte.fortuneteller.dialog.IncomingCallDialog;
import jp.co.welrovan.uranatte.fortuneteller.dialog.ProgressDialog;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;
import jp.co.welrovan.uranatte.fortuneteller.util.PausableHandler;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioTelService;

public class IncomingCallActivity extends BaseActivity
  implements TwilioTelService.CallStateListener, IncomingCallDialog.IncomingCallListener, CallingDialog.HangupListener {

  private static final int sdkVersion = Build.VERSION.SDK_INT;

  private IncomingCallDialog callDialog;
  private CallingDialog elapsedDialog;
  private HoldDialog waitDialog;

  private TwilioTelService telService;
  /**
   * Caller id with any "client:" prefix removed, set in onIncomingCall and used for the reading
   * request and both share callbacks; empty until a call arrives.
   */
  private String phoneNumber = "";

  /**
   * -1 means no reading is open. It is set when StartReadingRequest succeeds and reset by
   * finishCall, so the finish request and the MainActivity launch happen once per reading.
   */
  private int readingId = -1;
  private Timer timer;
  /**
   * Counts timer ticks; every third tick triggers a status poll.
   */
  private int pollCount = 0;
  /**
   * Last known call status. It stays null until startTimer sets it, and startTimer runs before the
   * timer task or pollCallStatus can read it.
   */
  private String callState;

  /**
   * Seconds shown in the elapsed dialog. Keeping the count here lets a CallingDialog that is
   * recreated after a hold continue from the current value.
   */
  private int elapsedSeconds = 0;
  /**
   * Set in onDestroy so that network callbacks arriving later skip touching the progress dialog.
   */
  private boolean destroyed = false;


  /**
   * handleIntent does nothing before the bind completes because telService is still null, so the
   * first intent reaches the service here.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      telService = ((TwilioTelService.LocalBinder)service).getService();
      telService.addListener(IncomingCallActivity.this);
      telService.handleIncomingCallIntent(getIntent());
      telService.refreshAccessTokenIfNeeded();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
     }
  };

  /**
   * Callbacks from the service, the network requests and the timer change fragments only through
   * this dispatcher, which the activity pauses in onPause and resumes in onResume.
   */
  PausableHandler handler = new PausableHandler() {
    @Override
    protected void processMessage(Message msg) {
      switch (msg.what) {
        case TelMsgTypes.SHOW_DIALOG:
          String name = (String)msg.obj;
          callDialog = IncomingCallDialog.newInstance(name);
          callDialog.show(getFragmentManager(), "");

          // Once the incoming dialog is on screen, the caller and this device's FCM token are
          // reported through ShareInviteCallbackRequest.
          String pushId = AppState.getInstance().getStore().getFcmToken();
          new ShareInviteCallbackRequest("android", phoneNumber, pushId).execute();
          break;
        case TelMsgTypes.DISMISS_DIALOG:
          // The null check makes a repeated dismiss harmless, and clearing the field turns any
          // later dismiss into a no-op.
          if (callDialog != null) {
            callDialog.dismissAllowingStateLoss();
            callDialog = null;
          }
          break;
        case TelMsgTypes.SHOW_CALL_ELAPSED:
          // Passing the current count resumes the display, e.g. at 42 after returning from hold.
          elapsedDialog = CallingDialog.newInstance(elapsedSeconds);
          elapsedDialog.show(getFragmentManager(), "");
          break;
        case TelMsgTypes.DISMISS_CALL_ELAPSED:
          if (elapsedDialog != null) {
            elapsedDialog.dismissAllowingStateLoss();
            elapsedDialog = null;
          }
          break;
        case TelMsgTypes.SHOW_WAIT:
          waitDialog = HoldDialog.newInstance();
          waitDialog.show(getFragmentManager(), "");
          break;
        case TelMsgTypes.DISMISS_WAIT:
          if (waitDialog != null) {
            waitDialog.dismissAllowingStateLoss();
            waitDialog = null;
          }
          break;
      }
    }
  };

  // --- Lifecycle ----

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // telService is still null in a fresh instance, so this has no effect here; the service
    // connection delivers the intent instead.
    handleIntent(getIntent());

    Intent intent = new Intent(this, TwilioTelService.class);
    bindService(intent, serviceConnection, BIND_AUTO_CREATE);

    // Posts notification 3, which onDestroy cancels, and clears notification 1000.
    showNotification();
    cancelNotification(1000);

    destroyed = false;
  }

  @Override
  protected void onDestroy() {
    destroyed = true;

    // The telService reference survives unbinding, so the listener can still be removed
    // afterwards.
    unbindService(serviceConnection);

    if (telService != null) {
      telService.removeListener(this);
    }

    // Stops both the elapsed counter and the status polling.
    if (timer != null) {
      timer.cancel();
    }

    cancelNotification(3);
    super.onDestroy();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handleIntent(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();
    handler.pause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    handler.resume();
  }

  @Override
  public void onAttachedToWindow() {
    // Turns the screen on and keeps it on, so the call shows even on a sleeping device.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }


  /**
   * Applies a server-reported status. "in-progress" swaps the hold dialog for the elapsed dialog,
   * "hold" does the reverse, and "completed" closes both and finishes. Any other value only
   * updates callState, which pollCallStatus compares against.
   */
  private void handleCallState(String state) {
    callState = state;

    if (state.equals("in-progress")) {
      // 待機
      dismissWaitDialog();

      // 通話経過時間
      showElapsedDialog();
    } else if (state.equals("hold")) {
      // 通話経過時間
      dismissElapsedDialog();

      // 待機
      showWaitDialog();
    } else if (state.equals("completed")) {
      dismissElapsedDialog();
      dismissWaitDialog();
      finishCall();
    }
  }

  private void showNotification() {

    NotificationCompat.Builder builder;
    // On Android O and later a notification needs a channel. The fixed id is also used as the
    // channel's visible name, and creating an existing channel again does nothing.
    if (sdkVersion >= Build.VERSION_CODES.O) {
      String channelId = "鑑定";
      ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
        new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
      builder = new NotificationCompat.Builder(this, channelId);
    } else {
      builder = new NotificationCompat.Builder(this);
    }

    builder.setSmallIcon(R.mipmap.ic_notification);
    builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
    builder.setContentTitle(getString(R.string.app_name));
    builder.setContentText(getString(R.string.call_notify));
    builder.setAutoCancel(true);

    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Id 3 is the notification that onDestroy cancels.
    manager.notify(3, builder.build());
  }

  // --- TelServiceからのコールバック

  @Override
  public void onConnected() {
    // While the call is connected the volume keys control the voice-call stream; both disconnect
    // callbacks restore the default.
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    showElapsedDialog();

    // startTimer also sets callState to "in-progress", matching the elapsed dialog shown just
    // above.
    startTimer();
  }

  @Override
  public void onDisconnected() {
    setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

    dismissElapsedDialog();
    dismissWaitDialog();

    finishCall();
  }

  @Override
  public void onDisconnectedWithError(String message) {
    setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

    dismissElapsedDialog();
    dismissWaitDialog();

    finishCall();
  }

  @Override
  public void onCallCancelled() {
    // The caller withdrew the invite before it was answered.
    Toast.makeText(this, R.string.reading_cancel, Toast.LENGTH_LONG).show();
    dismissCallDialog();
    finishCall();
  }

  @Override
  public void onCallReplaced() {
    dismissCallDialog();
    finishCall();
  }

  @Override
  public void onIncomingCall(String from) {
    // Twilio client identities arrive as "client:<id>". For example, "client:abc123" becomes
    // "abc123" for the user lookup and the reading request.
    if (from.startsWith("client:")) {
      from = from.substring("client:".length());
    }

    phoneNumber = from;
    lookupCaller(from);
  }

  // --- 着信通知ダイアログからのコールバック

  @Override
  public void onIncomingCallAccepted(final IncomingCallDialog dialog) {
    // The accept button can be pressed before the service is bound; the attempt is logged and the
    // dialog is left open.
    if (telService == null) {
      Puree.send(new EnvLogEntry("voice", "clickCallAccept", true, "tel service が起動していない"));
      Toast.makeText(this, R.string.work_error, Toast.LENGTH_LONG).show();
      return;
    }

    AppState state = AppState.getInstance();
    int divinerId = state.getStore().getDivinerId();

    // When no diviner id is stored (0 or less) nothing happens and the dialog stays open.
    if (divinerId > 0) {
      ProgressDialog.getInstance(this).show();
      // The call is accepted only after the server confirms the reading, so readingId is already
      // set when onConnected starts polling.
      new StartReadingRequest(phoneNumber, divinerId, 1).sendRequest(new ApiRequest.ResponseCallback<ReadingResponse>() {
        @Override
        public void onSuccess(ReadingResponse res) {
          readingId = res.readingId;
          telService.acceptCall();
          dialog.dismissAllowingStateLoss();
          if (!destroyed) {
            ProgressDialog.getInstance(IncomingCallActivity.this).dismissAllowingStateLoss();
          }
        }

        @Override
        public void onError(Exception e) {
          Puree.send(new EnvLogEntry("voice", "clickCallAccept", true, "Reading Start API エラー : " + e.getMessage()));
          // A message containing ERR:E_NO_READING means the reading can no longer start. The saved
          // tel_invite prefs are cleared so that MainActivity.processPendingIntent will not replay
          // the invite, and then the call is rejected. Other errors also reject the call but show
          // a generic error.
          if (e.getMessage().indexOf("ERR:E_NO_READING") > -1) {
            Toast.makeText(IncomingCallActivity.this, R.string.reading_cancel, Toast.LENGTH_LONG).show();
            try {
              SharedPreferences prefs = getSharedPreferences("tel_invite", Context.MODE_PRIVATE);
              prefs.edit().clear().apply();

              ProgressDialog.getInstance(IncomingCallActivity.this).dismissAllowingStateLoss();
              callDialog.dismiss();
              telService.rejectCall();
            } catch (UnknownError ex) {
              ex.printStackTrace();
            }
          } else {
            try {
              ProgressDialog.getInstance(IncomingCallActivity.this).dismissAllowingStateLoss();
              callDialog.dismiss();
              telService.rejectCall();
            } catch (UnknownError ex) {
              ex.printStackTrace();
            }
            Toast.makeText(IncomingCallActivity.this, R.string.work_error, Toast.LENGTH_LONG).show();
          }

          // Both error branches also reach this dismiss, guarded in case the activity has been
          // destroyed meanwhile.
          if (!destroyed) {
            ProgressDialog.getInstance(IncomingCallActivity.this).dismissAllowingStateLoss();
          }
        }
      });
    }
  }

  @Override
  public void onIncomingCallDeclined(IncomingCallDialog dialog) {
    // Rejecting needs the service; without it only the dialog is closed before finishing.
    if (telService != null) {
      telService.rejectCall();
    }

    dialog.dismissAllowingStateLoss();
    finishCall();
  }

  // --- 処理

  private void handleIntent(Intent intent) {
    if (telService != null) {
      telService.handleIncomingCallIntent(intent);
    }
  }

  private void cancelNotification(int notificationId) {
    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancel(notificationId);
  }

  @Override
  public void onHangup() {
    // This method only hangs up and reports diviner_finish; it does not finish the activity
    // itself.
    if (telService != null) {
      telService.hangUp();
    }

    AppState state = getAppState();
    String pushId = state.getStore().getFcmToken();
    new ShareFinishStatusCallbackRequest("diviner_finish", phoneNumber, pushId).execute();
  }

  /**
   * Both outcomes show the incoming dialog: the nickname on success, the unknown-name string on
   * error. The diviner can therefore answer even when the lookup fails.
   */
  private void lookupCaller(String phoneNumber) {
    UserRequest request = new UserRequest();
    request.setTwilioId(phoneNumber);

    request.sendRequest(new ApiRequest.ResponseCallback<NicknameResponse>() {

      @Override
      public void onSuccess(NicknameResponse res) {
        Message msg = handler.obtainMessage(TelMsgTypes.SHOW_DIALOG, res.nickname);
        handler.sendMessage(msg);
      }

      @Override
      public void onError(Exception e) {
        Message msg = handler.obtainMessage(TelMsgTypes.SHOW_DIALOG, getString(R.string.unknown_name));
        handler.sendMessage(msg);
      }
    });
  }

  /**
   * This helper and the four below only queue messages; the dialog work happens in
   * handler.processMessage.
   */
  private void dismissCallDialog() {
    Message msg = handler.obtainMessage(TelMsgTypes.DISMISS_DIALOG);
    handler.sendMessage(msg);
  }

  private void showElapsedDialog() {
    Message msg = handler.obtainMessage(TelMsgTypes.SHOW_CALL_ELAPSED);
    handler.sendMessage(msg);
  }

  private void dismissElapsedDialog() {
    Message msg = handler.obtainMessage(TelMsgTypes.DISMISS_CALL_ELAPSED);
    handler.sendMessage(msg);
  }

  private void showWaitDialog() {
    Message msg = handler.obtainMessage(TelMsgTypes.SHOW_WAIT);
    handler.sendMessage(msg);
  }

  private void dismissWaitDialog() {
    Message msg = handler.obtainMessage(TelMsgTypes.DISMISS_WAIT);
    handler.sendMessage(msg);
  }

  private void pollCallStatus() {
    new CallStatusRequest(readingId).sendRequest(new ApiRequest.ResponseCallback<CallStatusResponse>() {
      @Override
      public void onSuccess(CallStatusResponse res) {
        // Only a status that differs from callState is acted on, so repeated "hold" results do not
        // stack new wait dialogs. Errors are printed, and the next third tick polls again.
        if (!callState.equals(res.callStatus)) {
          handleCallState(res.callStatus);
        }
      }

      @Override
      public void onError(Exception e) {
        e.printStackTrace();
      }
    });
  }

  private void startTimer() {
    timer = new Timer();
    callState = "in-progress";

    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        // The counter freezes while the call is on hold. TimerTask runs on the timer's own thread,
        // so the dialog update is posted to the UI thread.
        if (!callState.equals("hold")) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (elapsedDialog != null && elapsedDialog.isAdded()) {
                elapsedDialog.updateCount(++elapsedSeconds);
              }
            }
          });
        }
        // The first tick comes after one second and then one each second, so polls happen at about
        // 3, 6, 9 and so on.
        pollCount++;
        if (pollCount % 3 == 0) {
          pollCallStatus();
        }
      }
    };

    timer.schedule(task, 1000, 1000);
  }

  private void finishCall() {
    // The readingId guard and the reset below keep a second finishCall from sending
    // FinishReadingRequest twice. The timer is cancelled and any active call is hung up before the
    // task is removed.
    if (readingId > 0) {
      new FinishReadingRequest(readingId).execute();
      Intent intent = new Intent(this, MainActivity.class);
      intent.setAction("ACTION_REQUEST_WEBVIEW");
      // For readingId 57 this yields bridgeService.showAfterMes('57'). The script is passed to
      // MainActivity as KEY_WEBVIEW_EVAL_JS, and MainActivity rebroadcasts it under
      // ACTION_REQUEST_WEBVIEW.
      final String js = String.format("bridgeService.showAfterMes('%d')", readingId);
      intent.putExtra("KEY_WEBVIEW_EVAL_JS", js);
      // CLEAR_TOP brings an existing MainActivity forward, where onNewIntent handles the action.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      readingId = -1;
    }

    if (timer != null) {
      timer.cancel();
    }

    if (telService != null && telService.hasActiveCall()) {
      telService.hangUp();
    }
    // finishAndRemoveTask, available from Lollipop, also drops this task from the recent-apps
    // list.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      finishAndRemoveTask();
    } else {
      finish();
    }
  }

  // ダイアログ型通知メッセージの識別コード
  private interface TelMsgTypes {
    /**
     * Message codes handled in processMessage; each must stay distinct.
     */
    int SHOW_DIALOG = 1;
    int DISMISS_DIALOG = 2;
    int SHOW_CALL_ELAPSED = 3;
    int DISMISS_CALL_ELAPSED = 4;
    int SHOW_WAIT = 5;
    int DISMISS_WAIT = 6;
  }

}
