/*
 * Handles incoming Firebase messages. Each non-empty data payload is first offered to Twilio
 * Voice, which routes call invites and cancellations to the call handlers. Anything Voice rejects
 * is copied into a Bundle and routed by its content to chat handling, a message dialog, a
 * push-received API report or a plain notification. Chat and request events raise a high-priority
 * heads-up notification when MainActivity is not resumed, and on Android 10 and above the
 * launching intent may also be saved under the key "intent" in a named SharedPreferences file
 * (tel_invite, chat_invite, chat_response or request). New tokens are stored and broadcast
 * locally.
 */
package jp.co.welrovan.uranatte.fortuneteller.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.chat.NotificationPayload;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;

import java.util.Map;

import jp.co.welrovan.uranatte.fortuneteller.ChatDialogActivity;
import jp.co.welrovan.uranatte.fortuneteller.IncomingCallActivity;
import jp.co.welrovan.uranatte.fortuneteller.MainActivity;
import jp.co.welrovan.uranatte.fortuneteller.NotificationDialogActivity;
import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.api.diviner.PushReceivedRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;

public class AppFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Read once when the class loads; every version check below compares against this value.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Routes a payload that is not a Voice message. Twilio chat payloads are broadcast in-app as
     * CHAT_NOTIFICATION with the whole Bundle and then handled as chat. Otherwise "dlg" selects a
     * dialog, a non-empty "token" triggers a push-received report, and anything else becomes a
     * plain notification.
     */
    private void handleCompatibleMessage(Bundle data) {
        // NotificationPayload からChatメッセージを検出する
        NotificationPayload payload = new NotificationPayload(data);
        if( payload.getType() != NotificationPayload.Type.UNKNOWN)
        {
            Log.d("AppFCMService", "handleGcmCompatibleMessage payload");
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("CHAT_NOTIFICATION").putExtra("KEY_CHAT_BUNDLE", data));
            handleChatMessage(payload);
            return;
        }

        // parseBoolean is true only for "true" in any letter case, so a missing or null "dlg"
        // falls through to the else branch.
        boolean isDlg = Boolean.parseBoolean( data.getString("dlg") );
        if( isDlg ) {
            // メッセージダイアログを表示する
            Log.d("AppFCMService", "handleGcmCompatibleMessage dlg");
            showNotificationDialog(data);
        } else {
            int divinerId = AppState.getInstance().getStore().getDivinerId();
            // A missing token defaults to "", so only a non-empty value reports the push to the
            // server with the stored diviner id instead of showing anything.
            String token = data.getString("token", "");
            if( ! token.equals("")) {
                Log.d("AppFCMService", "handleGcmCompatibleMessage connect");
                PushReceivedRequest request = new PushReceivedRequest(divinerId, token);
                request.execute();
            } else {
                Log.d("AppFCMService", "handleGcmCompatibleMessage notification");
                showNotification(data);
            }
        }
    }

    private void showNotification(Bundle data)
    {
        // Payloads without a non-empty "message" are ignored, and nothing is posted for them.
        String message = data.getString("message", "");
        if( message.equals("")) {
            return;
        }
        String url = data.getString("url");
        String js = data.getString("js");
        boolean isDialog = Boolean.parseBoolean( data.getString("dlg") );
        String btnOk = data.getString("txt_btn_ok");
        String btnNg = data.getString("txt_btn_ng");

        Intent intent = new Intent(this, MainActivity.class);

        // Both url and js set the same action, so either key alone, or both together, make
        // MainActivity receive a web view request carrying the matching extras.
        if (url != null) {
            intent.setAction("ACTION_REQUEST_WEBVIEW");
            intent.putExtra("KEY_WEBVIEW_SEND_URL", url);
        }

        if( js != null) {
            intent.setAction("ACTION_REQUEST_WEBVIEW");
            intent.putExtra("KEY_WEBVIEW_EVAL_JS", js);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK );
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so a later notification's payload overwrites the one already issued.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // A fixed id means each new notification from this method replaces the previous one
        // instead of stacking.
        int notification_id = 1;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notification_id, notificationBuilder.build());
    }

    private void showNotificationDialog(Bundle data)
    {
        Intent intent = new Intent(this, NotificationDialogActivity.class);
        intent.putExtras(data);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A url containing "/request", such as one ending in "/request/12", is handed to
        // showRequestDialog, which builds its own dialog intent and adds the heads-up and save
        // steps. Any other payload, including one with no url, starts the dialog directly.
        boolean showRequestAlert = data.getString("url", "").contains("/request");
        if (showRequestAlert) {
            showRequestDialog(data);
        } else {
            startActivity(intent);
        }
    }

    /**
     * Handles a cancelled Twilio call invite. For "client:" callers on Android 10 and above, while
     * MainActivity is not resumed, the saved tel_invite data and all of this app's notifications
     * are cleared. In every case the cancel is broadcast in-app as ACTION_CANCEL_CALL.
     */
    private void handleCallCancel(CancelledCallInvite message) {
        // 着信のキャンセルをアプリ内へブロードキャストする
        try {
            if (message.getFrom().startsWith("client:")) {
                if( sdkVersion >= Build.VERSION_CODES.Q ) {
                    if ( ! MainActivity.isActivityResumed() ) {
                        // Clearing tel_invite removes both the saved intent and the raw data JSON
                        // written by saveTelIntent, so neither outlives the cancelled call.
                        getSharedPreferences("tel_invite", Context.MODE_PRIVATE).edit().clear().apply();
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancelAll();
                    }
                }
            }

            Intent intent = new Intent("ACTION_CANCEL_CALL");
            intent.putExtra("KEY_INCOMING_CALL_CANCEL_MESSAGE", message);
            // Send the broadcast message to the application
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch( UnknownError e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a Twilio chat payload into a ChatDialogActivity launch: type 1 marks an invite to a
     * channel and type 2 a new message; other payload types do nothing.
     */
    private void handleChatMessage(NotificationPayload payload) {
        if (payload.getType() == NotificationPayload.Type.INVITED_TO_CHANNEL) {
            // サーバでチャンネルにアサインされたことを通知
            Intent intent = new Intent(this, ChatDialogActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("chatName", payload.getChannelTitle());
            intent.putExtra("message", payload.getBody());
            intent.putExtra("author", payload.getAuthor());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The heads-up is shown only when MainActivity is not in front. On Android 10 and
            // above it also rewrites the intent's flags to NEW_TASK and CLEAR_TASK, so the
            // following startActivity and the saved URI carry those flags.
            if( ! MainActivity.isActivityResumed()) {
                showHeadsUpNotification(intent,
                        "鑑定依頼",
                        "鑑定依頼",
                        payload.getBody(),
                        "鑑定依頼",
                        true,
                        true
                );
            }
            startActivity(intent);

            // Saved under chat_invite with the key "intent", overwriting any invite saved earlier.
            if ( sdkVersion >= Build.VERSION_CODES.Q ) {
                if ( ! MainActivity.isActivityResumed() ) {
                    saveIntent(intent,"chat_invite");
                }
            }
        } else if (payload.getType() == NotificationPayload.Type.NEW_MESSAGE) {
            // すでに該当のチャット中の場合は何もしない
            if( AppState.getInstance().isInChat(payload.getChannelTitle())) {
                return;
            }
            Intent intent = new Intent(this, ChatDialogActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("chatName", payload.getChannelTitle());
            intent.putExtra("message", payload.getBody());
            intent.putExtra("author", payload.getAuthor());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if ( ! MainActivity.isActivityResumed() ) {
                showHeadsUpNotification(intent,
                        "チャットの返信",
                        "チャットの返信",
                        payload.getBody(),
                        "チャットの返信",
                        false,
                        true
                );
            }
            startActivity(intent);

            if ( sdkVersion >= Build.VERSION_CODES.Q ) {
                if (!MainActivity.isActivityResumed()) {
                    saveIntent(intent, "chat_response");
                }
            }
        }
    }

    /**
     * Handles call invites for versions below Android 10 when reached from onMessageReceived. A
     * "client:" caller starts IncomingCallActivity directly; any other caller is only broadcast
     * in-app as ACTION_INCOMING_CALL with the invite attached.
     */
    private void handleIncomingCall(CallInvite message) {
        if (message.getFrom().startsWith("client:")) {
            Intent intent = new Intent(this, IncomingCallActivity.class);
            intent.setAction("ACTION_INCOMING_CALL");
            intent.putExtra("KEY_INCOMING_CALL_MESSAGE", message);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            if( sdkVersion >= Build.VERSION_CODES.Q ) {
                // These string copies of the call fields are added after startActivity, so only
                // the saved URI and the notification carry them. Unlike the Parcelable invite
                // extra, strings are encoded by toUri.
                intent.putExtra("callSid", message.getCallSid());
                intent.putExtra("from", message.getFrom());
                intent.putExtra("to", message.getTo());
                saveIntent(intent,"tel_invite");

                showHeadsUpNotification(intent,
                    "鑑定鑑定中",
                    "鑑定中に必要な通知",
                    "鑑定中に必要な通知",
                    "鑑定鑑定中",
                    false,
                    true
                );
            }
        } else {
            /*
             * Broadcast the call invite to the incoming activity
             */
            Intent intent = new Intent("ACTION_INCOMING_CALL");
            intent.putExtra("KEY_INCOMING_CALL_MESSAGE", message);
            // Send the broadcast message to the application
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Handles call invites on Android 10 and above. A "client:" invite opens MainActivity when it
     * is not resumed and IncomingCallActivity when it is. It always raises the ringtone heads-up
     * first, and it is saved with its raw data only when MainActivity is not resumed. Invites from
     * other callers cause no action.
     */
    private void handleIncomingCallV29(CallInvite message,  Map<String, String> messageMap) {
        if (message.getFrom().startsWith("client:")) {
            Intent intent;
            if ( ! MainActivity.isActivityResumed() ) {
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, IncomingCallActivity.class);
            }
            intent.setAction("ACTION_INCOMING_CALL");
            intent.putExtra("KEY_INCOMING_CALL_MESSAGE", message);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Posted before startActivity; this also replaces the intent's flags with NEW_TASK and
            // CLEAR_TASK for whichever activity was chosen.
            showHeadsUpNotification(intent,
                    "鑑定依頼",
                    "鑑定依頼",
                    "電話鑑定依頼が来ました。鑑定を開始してください",
                    "鑑定依頼",
                    true,
                    true
            );

            startActivity(intent);
            if (!MainActivity.isActivityResumed()) {
                saveTelIntent(intent, "tel_invite", messageMap);
            }
        }
    }

    /**
     * Follows the same pattern as the chat handlers: a heads-up only when MainActivity is not
     * resumed, then the dialog is started, and on Android 10 and above the intent is saved under
     * "request".
     */
    private void showRequestDialog(Bundle messageMap) {
        Intent intent = new Intent(this, NotificationDialogActivity.class);
        intent.putExtras(messageMap);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if ( ! MainActivity.isActivityResumed() ) {
            showHeadsUpNotification(intent,
                    "リクエスト",
                    "リクエスト",
                    messageMap.getString("message"),
                    "リクエスト",
                    false,
                    true
            );
        }
        startActivity(intent);

        if ( sdkVersion >= Build.VERSION_CODES.Q ) {
            if (!MainActivity.isActivityResumed()) {
                saveIntent(intent,"request");
            }
        }
    }

    /**
     * Stores the intent as a URI string under the key "intent". toUri keeps the action, component,
     * flags and simple extras but not Parcelable extras, and each save replaces the previous one
     * for that file.
     */
    private void saveIntent(Intent intent, String pref)
    {
        SharedPreferences.Editor editor =
                this.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();
        editor.putString("intent", intent.toUri(0));
        editor.apply();
    }

    /**
     * Works like saveIntent, and also stores the raw FCM data map as JSON under "tel_intent". This
     * keeps the payload that Voice parsed the invite from, even though the Parcelable invite extra
     * is not encoded in the URI.
     */
    private void saveTelIntent(Intent intent, String pref, Map<String, String> map) {

        SharedPreferences.Editor editor =
                this.getSharedPreferences(pref, Context.MODE_PRIVATE).edit();
        editor.putString("intent", intent.toUri(0));

        Gson gson = new Gson();
        String json = gson.toJson(map);

        editor.putString("tel_intent", json);
        editor.apply();
    }

    /**
     * Creates or reuses the channel whose id is notifyTitle. Only on Android 10 and above does it
     * then post a full-screen, high-priority, call-category notification with the fixed id 1000,
     * so each heads-up replaces the last. Below Android 10 only the channel step runs, and every
     * caller passes show as true.
     */
    private void showHeadsUpNotification(Intent intent, String channelName, String channelDesc, String text,
                                         String notifyTitle, boolean sound, boolean show
                                         ) {
        createChannel(channelName, channelDesc, notifyTitle, sound);
        if ( sdkVersion >= Build.VERSION_CODES.Q ) {
            // setFlags replaces rather than adds, so the caller's flags are discarded, and the
            // change is visible to the caller's later startActivity and saveIntent calls.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, notifyTitle)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setContentTitle("ウラナッテ")
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setContentIntent(pendingIntent);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);
            mBuilder.setStyle(bigTextStyle);

            mBuilder.setFullScreenIntent(pendingIntent, true);

            Notification notification = mBuilder.build();
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if ( show ) {
                mNotificationManager.notify(1000, notification);
            }
        }
    }

    /**
     * Registers a high-importance channel whose id is notifyTitle; channels need API 26, so the
     * method returns on API 25 and below.
     */
    private void createChannel(String channelName, String channelDesc, String notifyTitle, boolean sound) {
        int importance = NotificationManager.IMPORTANCE_HIGH;
        if ( sdkVersion <= Build.VERSION_CODES.N_MR1 ) {
            return;
        }

        // Creating a channel with an existing id does not change its sound or importance, so the
        // first settings used for an id such as "鑑定依頼" stay in effect. A sound value of true picks
        // the ringtone, and false picks the default notification tone.
        NotificationChannel channel = new NotificationChannel(notifyTitle, channelName, importance);
        if ( sound ) {
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
        } else {
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
        }
        channel.setDescription(channelDesc);
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onNewToken(String token)
    {
        AppState.getInstance().getStore().setFcmToken(token);
        AppState.getInstance().getStore().setGcmToken(token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_SET_FCM_TOKEN").putExtra("KEY_FCM_TOKEN", token));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_SET_GCM_TOKEN").putExtra("KEY_GCM_TOKEN", token));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d("AppFCMService", "Received onMessageReceived()");
        Log.d("AppFCMService", "Bundle data: " + remoteMessage.getData());
        Log.d("AppFCMService", "From: " + remoteMessage.getFrom());

        // Messages without a data payload, such as notification-only messages, are ignored.
        if (remoteMessage.getData().size() > 0)
        {
            Map<String, String> data = remoteMessage.getData();
            // Twilio Voice returns true when it recognises the data as a call invite or
            // cancellation and then calls the listener; the version check picks the Android 10 and
            // above handler.
            boolean handled = Voice.handleMessage(this,
                    data,
                    new MessageListener() {
                        @Override
                        public void onCallInvite(CallInvite callInvite) {
                            Log.d("AppFCMService", "Voice.onCallInvite");
                            if( sdkVersion >= Build.VERSION_CODES.Q ) {
                                handleIncomingCallV29(callInvite, data);
                            } else {
                                handleIncomingCall(callInvite);
                            }
                        }

                        @Override
                        public void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite,
                                                          CallException callException) {
                            Log.d("AppFCMService", "Voice.onCancelledCallInvite:" + callException.getLocalizedMessage());
                            handleCallCancel(cancelledCallInvite);
                        }
                    });
            if( ! handled) {
                Log.d("AppFCMService", "Voice.handleMessage return false");
                // Other payloads are copied key by key into a Bundle, because the chat payload
                // parser and the intents take a Bundle.
                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                handleCompatibleMessage(bundle);
            }
        }
    }
}
