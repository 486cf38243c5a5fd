/*
 * Shows incoming chat events as dialogs over whatever is on screen: new-message notices and
 * reading invitations, each delivered as an intent whose int "type" extra picks the kind. Intents
 * from onCreate and onNewIntent go through eventHandler, which builds the dialog, posts a system
 * notification and counts open dialogs in pendingNotifications. dismissDialog lowers that count
 * and finishes the activity when it reaches zero. The activity binds TwilioChatService and
 * registers as its listener. Accept and reject clicks run background tasks against the service and
 * a reading-start API, and service events close the matching invite dialog in dialogsByChannel.
 */
package jp.co.welrovan.uranatte.fortuneteller;

import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.twilio.chat.Channel;
import com.twilio.chat.Member;

import java.util.HashMap;
import java.util.Map;

import com.cookpad.puree.Puree;
import jp.co.welrovan.uranatte.fortuneteller.api.diviner.StartReadingRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.response.ReadingResponse;
import jp.co.welrovan.uranatte.fortuneteller.api.twilio.ShareInviteCallbackRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.BaseActivity;
import jp.co.welrovan.uranatte.fortuneteller.dialog.ChatInviteDialog;
import jp.co.welrovan.uranatte.fortuneteller.dialog.ChatNewMessageDialog;
import jp.co.welrovan.uranatte.fortuneteller.dialog.ProgressDialog;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;
import jp.co.welrovan.uranatte.fortuneteller.manager.ChatReadingStore;
import jp.co.welrovan.uranatte.fortuneteller.util.PausableHandler;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;
import jp.co.welrovan.uranatte.fortuneteller.storage.BlockingValue;

/**
 * チャットダイアログアクティビティ
 */
public class ChatDialogActivity extends BaseActivity implements ChatInviteDialog.InviteDialogListener, ChatNewMessageDialog.ChatNotificationListener, TwilioChatService.ChatEventListener {

    /**
     * Bound in onCreate and unbound in onDestroy. On connect it keeps the service, registers this
     * activity for chat events, hands the current intent to handleRingIntent and refreshes the
     * token. onServiceDisconnected does nothing, so chatService keeps its last reference.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            chatService = ((TwilioChatService.LocalBinder)service).getService();
            chatService.addListener(ChatDialogActivity.this);
            chatService.handleRingIntent(getIntent());
            chatService.refreshTokenIfExpired();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Null until onServiceConnected runs; both invite tasks check for null and fail with a log
     * entry instead of calling it.
     */
    private TwilioChatService chatService;
    /**
     * The single new-message dialog on screen; a newer message replaces it without raising the
     * count.
     */
    private ChatNewMessageDialog currentDialog;
    /**
     * Number of open dialogs. An invite always adds one, and a new message adds one only when no
     * message dialog is showing. Example: invites for two channels give 2; closing one leaves 1
     * and the activity stays; closing the other gives 0 and it finishes.
     */
    private int pendingNotifications = 0;
    /**
     * Invite dialogs keyed by channel name; an entry is removed before its dialog is dismissed, so
     * a dialog already gone is not dismissed or counted twice.
     */
    private Map<String, ChatInviteDialog> dialogsByChannel = new HashMap<String, ChatInviteDialog>();
    /**
     * Set in onDestroy; the invite tasks check it before dismissing the progress dialog from
     * onPostExecute.
     */
    private boolean destroyed = false;
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    private void cancelNotification(int id) {
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * Exceptions from the dismiss are printed and ignored so the count still drops, and a null
     * dialog also lowers it. At zero or below, API 21 and later use finishAndRemoveTask, which
     * also removes the task from the recent-apps list; older versions just finish.
     */
    private void dismissDialog(DialogFragment dlg) {
        try {
            if (dlg!=null) {
                dlg.dismissAllowingStateLoss();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        if (currentDialog == dlg) {
            currentDialog = null;
        }
        pendingNotifications -= 1;
        if (pendingNotifications <= 0) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  // Android5以降の場合
                finishAndRemoveTask();
            }
            else {
                finish();
            }
        }
    }

    /**
     * Type 2 is a new message and type 1 an invite; any other value, including -1 when the extra
     * is missing, is ignored. Both pass the whole intent as the message object for eventHandler.
     */
    private void handleIntent(Intent i) {
        int type = i.getIntExtra("type", -1);
        switch (type) {
            case 2:
                Message msg = eventHandler.obtainMessage(2, i);
                eventHandler.sendMessage(msg);
                break;
            case 1:
                msg = eventHandler.obtainMessage(1, i);
                eventHandler.sendMessage(msg);
                break;
        }
    }

    /**
     * All notifications of the app are cancelled first, with errors ignored, so only the latest
     * alert remains; it is posted under id 4, which onDestroy cancels.
     */
    private void showNotification(String mes) {
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        try {
            nm.cancelAll();
        }
        catch (Exception e) {

        }
        NotificationCompat.Builder builder;
        // From API 26 on, the builder is given the channel id "鑑定", registered here. Earlier
        // versions use the constructor without a channel.
        if(sdkVersion >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("鑑定", "鑑定", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new NotificationCompat.Builder(this, "鑑定");
        }else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(mes);
        builder.setAutoCancel(true);
        // Uses the device's default sound and vibration.
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        nm.notify(4, builder.build());

    }

    @Override
    public void onChatNewMessageClosed(ChatNewMessageDialog dlg, String channelId) {
        dismissDialog(dlg);
    }

    /**
     * Opens the chat page in MainActivity, for example channel "abc" gives the path "/chat/abc".
     * CLEAR_TOP reuses an existing MainActivity by clearing activities above it.
     */
    @Override
    public void onOpenChat(ChatNewMessageDialog dlg, String channelId) {
        Intent i = new Intent(this, MainActivity.class);
        i.setAction("ACTION_REQUEST_WEBVIEW");
        i.putExtra("KEY_WEBVIEW_SEND_URL", String.format("/chat/%s", channelId));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        dismissDialog(dlg);
    }

    /**
     * Stops the ringtone, then in the background checks the service and diviner id, looks up the
     * channel's first member, starts a reading for that member, accepts the invite and records the
     * active chat. Each step that fails logs an EnvLogEntry and returns an error string whose text
     * onPostExecute inspects.
     */
    @Override
    public void onChatInviteAccepted(ChatInviteDialog dlg, final String channelId) {

        /* 着信音を停止 */
        TwilioChatService.getInstance().stopRingtone();

        // THREAD_POOL_EXECUTOR lets these tasks run in parallel rather than one after another on
        // the default serial executor.
        new AsyncTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                ProgressDialog.getInstance(ChatDialogActivity.this).show();
            }
            @Override
            protected String doInBackground(String... params) {
                if (chatService == null) {
                    Puree.send(
                            new EnvLogEntry(channelId, "chat", "clickInviteAccept", true,
                            "chat service が起動していない"));
                    return "error";
                }
                int divinerId = AppState.getInstance().getStore().getDivinerId();
                if (divinerId<=0) {
                    Puree.send(
                            new EnvLogEntry(channelId, "chat", "clickInviteAccept", true,
                            "divinerIdが存在しない"));
                    return "error";
                }
                // params[0] is channelId, passed to executeOnExecutor; awaitValue blocks this
                // worker thread until the lookup finishes.
                BlockingValue<String> creatorId = chatService.getFirstMember(params[0]);
                String memberId = creatorId.awaitValue();
                if (memberId==null) {
                    Puree.send(
                            new EnvLogEntry(channelId, "chat", "clickInviteAccept", true,
                            "チャット作成者情報が取得できない"));
                    return "error(ERR:E_NO_MEMBER)";
                }
                BlockingValue<ReadingResponse> reading = new StartReadingRequest(memberId, divinerId, 2, channelId).execute();
                if (reading.awaitValue()==null) {
                    Puree.send(
                            new EnvLogEntry(channelId, "chat", "clickInviteAccept", true,
                            "Reading Start API エラー"));
                    // The API's error text is wrapped, so an error containing "ERR:E_NO_READING"
                    // yields "error(ERR:E_NO_READING)", which closes the dialog with the cancel
                    // toast.
                    return String.format("error(%s)", reading.awaitError());
                }
                BlockingValue<Boolean> ret = chatService.acceptInviteSync(channelId);
                if (!ret.awaitValue()) {
                    Puree.send(
                            new EnvLogEntry(channelId, "chat", "clickInviteAccept", true,
                            "チャット鑑定受理の処理でエラーが発生"));
                    return "error";
                }
                ChatReadingStore.getInstance().setActiveChatName(channelId);
                return "success";
            }
            @Override
            protected void onPostExecute(String ret) {
                // The dialog is dismissed only if still mapped; if a channel change or invite
                // response already removed it, the count is not lowered a second time.
                if (ret.equals("success")) {
                    if (dialogsByChannel.containsKey(channelId)) {
                        dialogsByChannel.remove(channelId);
                        dismissDialog(dlg);
                    }
                } else {
                    // Missing member or reading means the request is gone, so the dialog closes
                    // with the cancel message; other errors show a generic error and leave the
                    // dialog open.
                    if ((ret.indexOf("ERR:E_NO_READING")>-1)
                          ||(ret.indexOf("ERR:E_NO_MEMBER")>-1)) {
                        if (dialogsByChannel.containsKey(channelId)) {
                            dialogsByChannel.remove(channelId);
                            dismissDialog(dlg);
                        }
                        Toast.makeText(ChatDialogActivity.this, R.string.reading_cancel, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(ChatDialogActivity.this, R.string.work_error, Toast.LENGTH_LONG).show();
                    }
                }
                // The progress dialog is touched only while the activity is alive.
                if (!destroyed) {
                    ProgressDialog.getInstance(ChatDialogActivity.this).dismissAllowingStateLoss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, channelId);
    }

    /**
     * Typing, member-order and message events need no action here.
     */
    @Override
    public void onTypingStarted(Channel channel, Member member) {

    }

    @Override
    public void onTypingEnded(Channel channel, Member member) {

    }

    @Override
    public void onMemberIndexChanged(Channel channel, Member member, int prevIndex, int newIndex) {

    }

    @Override
    public void onMessageReceived(Channel channel, com.twilio.chat.Message message) {
        
    }

    /**
     * Any change reported for a channel with an open invite dialog is treated as a cancelled
     * request: toast, unmap and dismiss.
     */
    @Override
    public void onChannelChanged(Channel channel) {
        ChatInviteDialog dlg = dialogsByChannel.get(channel.getUniqueName());
        if (dlg != null) {
            Toast.makeText(ChatDialogActivity.this, R.string.reading_cancel, Toast.LENGTH_LONG).show();
            dialogsByChannel.remove(channel.getUniqueName());
            dismissDialog(dlg);
        }
    }

    /**
     * Turns the screen on and keeps it on while this window is attached, so a dialog is visible on
     * a sleeping device.
     */
    @Override
    public void onAttachedToWindow() {
        getWindow().addFlags(
                        (WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The intent is handled before binding; once connected, the service also receives the same
        // intent through handleRingIntent.
        handleIntent(getIntent());
        Intent serviceIntent = new Intent(this, TwilioChatService.class);

        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        cancelNotification(1000);
        destroyed = false;
    }

    /**
     * Stops the ringtone through the static instance, which works even if the binding never
     * connected, then detaches the listener, unbinds and removes the notification posted by
     * showNotification.
     */
    @Override
    protected void onDestroy() {

        /* 着信音を停止 */
        TwilioChatService.getInstance().stopRingtone();

        destroyed = true;
        if (chatService != null) {
            chatService.removeListener(this);
        }
        unbindService(serviceConnection);
        cancelNotification(4);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so a connection arriving later passes the
        // latest intent to handleRingIntent.
        setIntent(intent);
        handleIntent(intent);
    }

	/**
	 * Unlike acceptance, the dialog is closed whether or not the reject call succeeds; a failure
	 * only adds an error toast.
	 */
	@Override
	public void onChatInviteRejected(ChatInviteDialog dlg, final String channelId) {

        /* 着信音を停止 */
        TwilioChatService.getInstance().stopRingtone();

        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                ProgressDialog.getInstance(ChatDialogActivity.this).show();
            }
            @Override
            protected Boolean doInBackground(String... params) {
                if (chatService == null) {
                    Puree.send(
                            new EnvLogEntry(channelId, "chat", "clickInviteReject", true,
                            "chat service が起動していない"));
                    return false;
                }
                BlockingValue<Boolean> ret = chatService.rejectInviteSync(channelId);
                if (!ret.awaitValue()) {
                    Puree.send(
                            new EnvLogEntry(channelId, "chat", "clickInviteReject", true,
                            "鑑定拒否の処理でエラーが発生"));
                    return false;
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean ret) {
                if (!ret) {
                    Toast.makeText(ChatDialogActivity.this, R.string.work_error, Toast.LENGTH_LONG).show();
                }
                if (dialogsByChannel.containsKey(channelId)) {
                    dialogsByChannel.remove(channelId);
                    dismissDialog(dlg);
                }
                if (!destroyed) {
                    ProgressDialog.getInstance(ChatDialogActivity.this).dismissAllowingStateLoss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, channelId);
	}

    /**
     * Acts only when the responding member is this user. An acceptance opens the chat page only
     * when no chat is active and exactly one invite dialog is open; with two open, only the
     * matching dialog closes.
     */
    @Override
    public void onInviteResponded(Channel channel, boolean accept, String memberId) {
        String selfId = AppState.getInstance().getStore().getTwilioId();
        if (selfId != null && selfId.equals(memberId)) {
            boolean inChat = AppState.getInstance().hasActiveChat();
            if (accept && !inChat && dialogsByChannel.size()==1) {
                Intent i = new Intent(this, MainActivity.class);
                i.setAction("ACTION_REQUEST_WEBVIEW");
                i.putExtra("KEY_WEBVIEW_SEND_URL", String.format("/chat/%s", channel.getUniqueName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
            ChatInviteDialog dlg = dialogsByChannel.get(channel.getUniqueName());
            if (dlg != null) {
                dialogsByChannel.remove(channel.getUniqueName());
                dismissDialog(dlg);
            }
        }
    }

    /**
     * Processes the intents queued by handleIntent; message.what is the intent's type and
     * message.obj the intent.
     */
    PausableHandler eventHandler = new PausableHandler() {
        @Override
        protected void processMessage(Message message) {
            switch (message.what) {
                // A replaced message dialog is dismissed directly rather than through
                // dismissDialog, so the count stays unchanged; two messages in a row leave the
                // count at 1 with one dialog.
                case 2:
                    // 新着メッセージ
                    if (currentDialog!=null) {
                        currentDialog.dismissAllowingStateLoss();
                    }
                    else {
                        pendingNotifications += 1;
                    }
                    Intent i = (Intent) message.obj;
                    String channelId = i.getStringExtra("chatName");
                    String author = i.getStringExtra("author");
                    String msg = getString(R.string.chat_new_message);
                    // The chat_new_message string is a format filled with the author name.
                    String mes = String.format(msg, author);
                    currentDialog = ChatNewMessageDialog.newInstance(channelId, mes);
                    currentDialog.show(getFragmentManager(), "");
                    showNotification(getString(R.string.chat_mes_notify));
                    break;
                case 1:
                    // 鑑定依頼
                    i = (Intent) message.obj;
                    // Each invite raises the count before its dialog is shown.
                    pendingNotifications += 1;
                    channelId = i.getStringExtra("chatName");
                    String inviteMessage = i.getStringExtra("message");
                    ChatInviteDialog dialog = ChatInviteDialog.newInstance(channelId, inviteMessage);
                    dialog.show(getFragmentManager(), "");
                    showNotification(getString(R.string.chat_invite_notify));
                    // Reports to the server that the invite reached this device, with the platform
                    // name and channel.
                    new ShareInviteCallbackRequest("android", channelId).execute();
                    // A repeated invite for a channel already in the map replaces that channel's
                    // dialog, so each counted invite dialog stays in the map.
                    ChatInviteDialog replaced = dialogsByChannel.put(channelId, dialog);
                    // The replaced dialog's count is removed, so a second invite for the same
                    // channel goes 1, 2, then back to 1.
                    if (replaced != null) {
                        replaced.dismissAllowingStateLoss();
                        pendingNotifications -= 1;
                    }
                    break;
            }
        }
    };
}
