/*
 * Keeps a Twilio Voice client ready for incoming calls as a sticky foreground service. It fetches
 * a voice token from the app's API, registers it with FCM and renews it through an AccessManager.
 * Incoming and cancelled invites arrive as local broadcasts: the service tracks one pending
 * invite, plays the ringtone and reports each change to the registered CallStateListeners. Bound
 * clients reach the instance through LocalBinder and call acceptCall, rejectCall or hangUp.
 * Accepting creates the Call, whose listener switches audio mode and focus and clears state on
 * disconnect. The pendingInvite, call and rejectedCallSid fields are the state that the invite,
 * cancel, call and hang-up paths read and reset.
 */
package jp.co.welrovan.uranatte.fortuneteller.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cookpad.puree.Puree;

import com.twilio.accessmanager.AccessManager;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.LogLevel;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.UnregistrationListener;
import com.twilio.voice.Voice;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import jp.co.welrovan.uranatte.fortuneteller.MainActivity;
import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.twilio.ShareFinishStatusCallbackRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.twilio.VoiceDisconnectRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.twilio.VoiceTokenRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntryShort;

public class TwilioTelService
    extends Service
{
    /**
     * Each callback goes to every registered listener in registration order. onCallReplaced fires
     * when a second, different invite arrives while one is pending. onCallCancelled fires when the
     * pending invite is withdrawn.
     */
    public interface CallStateListener
    {
        void onConnected();
        void onIncomingCall(String name);
        void onDisconnected();
        void onDisconnectedWithError(String message);
        void onCallCancelled();
        void onCallReplaced();
    }

    /**
     * Works only within the same process, because getService hands back the service object itself
     * rather than an IPC proxy.
     */
    public class LocalBinder extends Binder
    {
        public TwilioTelService getService()
        {
            // Return this instance so clients can call public methods
            return TwilioTelService.this;
        }
    }

    /**
     * addListener keeps duplicates out, so each listener is notified once per event, in
     * registration order.
     */
    private List<CallStateListener> listeners = new LinkedList<>();

    /**
     * Twilio token.
     */
    private String voiceToken;
    /**
     * By FCM, Used intent KEY_FCM_TOKEN.
     */
    private String fcmToken;

    /**
     * Holds the audio mode that was in force before setAudioFocus(true), so that
     * setAudioFocus(false) can put it back.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    /**
     * Set by acceptCall and nulled by clearCall, so a non-null value means an accepted call that
     * has not been cleared yet.
     */
    private Call call;

    /**
     * Set when an invite starts ringing. acceptCall does not clear it, so it stays set for the
     * whole accepted call. Only clearCall and rejectCall null it.
     */
    private CallInvite pendingInvite;
    /**
     * SID of the last rejected or cancelled call.
     */
    private String rejectedCallSid;

    private AudioManager audioManager;
    private MediaPlayer ringtonePlayer;
    /**
     * Counts how many times the completion listener has restarted the ringtone; startRingtone and
     * stopRingtone both reset it to zero.
     */
    private int ringCount;

    private AccessManager accessManager;
    /**
     * Kept so that setAudioFocus(false) can abandon the same request object on API 26 and later.
     */
    private AudioFocusRequest focusRequest;

    /**
     * With true, it saves the current mode, requests focus (an AudioFocusRequest on API 26+, the
     * stream-based call below that) and switches to MODE_IN_COMMUNICATION. With false, it restores
     * the saved mode and abandons focus in the matching way. It does nothing if the AudioManager
     * service was unavailable.
     */
    private void setAudioFocus(boolean setFocus)
    {
        if (audioManager != null) {
            if (setFocus) {
                savedAudioMode = audioManager.getMode();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                    // Delayed gain is accepted, but the change listener ignores every event, so
                    // losing or regaining focus never touches the call or the audio mode.
                    focusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(
                                new AudioManager.OnAudioFocusChangeListener() {
                                    @Override
                                    public void onAudioFocusChange(int i) {

                                    }
                                })
                            .build();
                    audioManager.requestAudioFocus(focusRequest);
                } else {
                    audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }

                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            else {
                audioManager.setMode(savedAudioMode);
                // Falls back to the listener-less abandon when no request object exists, for
                // example when false arrives before any true on API 26+.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                    audioManager.abandonAudioFocusRequest(focusRequest);
                } else {
                    audioManager.abandonAudioFocus(null);
                }
            }
        }
    }

    /**
     * Plays the default ringtone once and replays it from the completion listener instead of
     * looping, which caps the ringing. ringCount climbs from 0 to 15 across the replays, giving 16
     * plays in all before it stops. It needs an idle player, which onCreate's new player and
     * stopRingtone's reset provide.
     */
    private void startRingtone()
    {
        ringCount = 0;
        Uri ringPath = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        try {
            ringtonePlayer.setDataSource(TwilioTelService.this, ringPath);
            ringtonePlayer
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (ringCount <= 14) {
                            mediaPlayer.start();
                            ringCount++;
                        }
                    }
                });
            // onCreate turned looping on, so it is turned off here. A looping player never reports
            // completion, and the replay cap depends on that callback.
            ringtonePlayer.setLooping(false);
            ringtonePlayer
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
            // Returns at once; playback begins only when onPrepared runs.
            ringtonePlayer.prepareAsync();
        }
        catch (IOException e) {
            // A failed setDataSource is only logged, so the invite is still reported to listeners
            // but rings silently.
            e.printStackTrace();
        }
    }

    private void stopRingtone()
    {
        // Stops while playing; the reset, in any state, also drops a prepare still under way and
        // puts the player back in the idle state that setDataSource needs.
        if (ringtonePlayer.isPlaying()) {
            ringtonePlayer.stop();
        }
        ringCount = 0;
        ringtonePlayer.reset();
    }

    /**
     * Twilio CallListener.
     */
    private Call.Listener createCallListener()
    {
        // A new listener is made for each accepted call. Its callbacks act on the service fields
        // as they are when each event fires, not on the call it was created for.
        return new Call.Listener()
        {
            @Override
            public void onConnectFailure(Call call, CallException error)
            {
                AppUtils.logError(String.format("Error: %d, %s", error.getErrorCode(), error
                    .getMessage()));

                // State is cleared before listeners hear of the failure, so a listener that checks
                // hasActiveCall sees false.
                clearCall();

                for (CallStateListener listener : listeners) {
                    listener.onDisconnectedWithError(error.getMessage());
                }
            }

            @Override
            public void onConnected(Call call)
            {
                // Listeners hear onConnected only in the CONNECTED state; the CONNECTING case only
                // logs.
                if (call.getState().equals(Call.State.CONNECTING)) {
                    AppUtils.logVerbose("Connecting");
                } else if (call.getState().equals(Call.State.CONNECTED)) {
                    AppUtils.logVerbose("Connected");

                    for (CallStateListener listener : listeners) {
                        listener.onConnected();
                    }
                }

                // Audio focus and communication mode are taken whichever of the two states was
                // reported.
                setAudioFocus(true);
            }

            @Override
            public void onReconnecting(Call call, CallException error)
            {
            }

            @Override
            public void onReconnected(Call call)
            {
            }

            @Override
            public void onDisconnected(Call call, CallException error)
            {
                // Both branches clear state before notifying. An error is also sent to the Puree
                // log, and listeners receive its message.
                if (error == null) {
                    AppUtils.logVerbose("Disconnect");
                    clearCall();

                    for (CallStateListener listener : listeners) {
                        listener.onDisconnected();
                    }
                }
                else {
                    AppUtils.logError(String.format("Error: %d, %s",
                        error.getErrorCode(), error.getMessage()));

                    Puree.send(new EnvLogEntry("voice",
                            "onDisconnected Error", true, error.getMessage()));

                    clearCall();

                    for (CallStateListener listener : listeners) {
                        listener.onDisconnectedWithError(error.getMessage());
                    }
                }

                // Focus is released and the saved mode restored after either outcome.
                setAudioFocus(false);
            }

            @Override
            public void onRinging(Call call)
            {
            }
        };
    }

    /**
     * Only forgets the call and the invite; it neither disconnects nor rejects them, which is left
     * to the code that calls it.
     */
    private void clearCall()
    {
        call = null;
        pendingInvite = null;
    }

    /**
     * Creates the manager that tracks the token's lifetime. Both expiry callbacks fetch a new
     * token using the fcmToken field as it is at that moment. retrieveAccessToken then passes the
     * result to updateToken on this same manager. Errors are only logged.
     */
    private void initAccessManager(String token)
    {
        accessManager = new AccessManager(token, new AccessManager.Listener() {
            @Override
            public void onTokenExpired(AccessManager accessManager) {
                AppUtils.logVerbose("onTokenExpired Tel");
                retrieveAccessToken(fcmToken);
            }

            @Override
            public void onTokenWillExpire(AccessManager accessManager) {
                AppUtils.logVerbose("onTokenWillExpire Tel");
                retrieveAccessToken(fcmToken);
            }

            @Override
            public void onError(AccessManager accessManager, String s) {
                AppUtils.logVerbose("onError Tel");
            }
        });
        // The update listener does nothing; the token is re-registered with Voice in
        // retrieveAccessToken instead.
        accessManager.addTokenUpdateListener(new AccessManager.TokenUpdateListener() {
            @Override
            public void onTokenUpdated(String tokenValue) {
            }
        });
    }

    /**
     * API26以上で必須のフォアグランド表示をする.
     */
    private void startForegroundNotification()
    {
        // Below API 26 the service runs as an ordinary started service with no notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context
                .NOTIFICATION_SERVICE);

            // Request code 0 with FLAG_UPDATE_CURRENT means each start reuses and updates one
            // PendingIntent rather than adding another.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

            // Low importance and no sound keep the notification silent. Creating a channel whose
            // id already exists leaves it unchanged, so this can safely repeat on every start.
            NotificationChannel channel = new
                NotificationChannel("全般", "全般", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setDescription("その他アプリ利用に必要な通知");

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                NotificationCompat.Builder builder = new
                    NotificationCompat.Builder(this, "全般");
                builder.setContentTitle("ウラナッテ");
                builder.setSmallIcon(R.mipmap.ic_notification);
                builder.setContentText("システム処理用の通知です。アプリ再起動で消えます。");
                builder.setAutoCancel(true);
                builder.setFullScreenIntent(contentIntent, false);
                builder.setOngoing(false);

                Notification notification = builder.build();

                // A channel still missing after creation is logged, but startForeground runs
                // anyway.
                if (notificationManager.getNotificationChannel("全般") == null) {
                    Puree.send(new EnvLogEntryShort(true, "電話サービス開始失敗"));
                }

                // Because the id 10000 is fixed, each onStartCommand replaces the same
                // notification instead of adding a new one.
                startForeground(10000, notification);
            }
        }
    }

    /**
     * Needs both the stored Twilio id and an FCM token; if either is missing it only logs. On
     * success it stores the token and feeds it to the existing AccessManager, or creates the
     * manager on the first success. It then registers the token with Voice for FCM pushes. A
     * failed fetch logs and shows an error message, and nothing retries until a later call here.
     */
    private void retrieveAccessToken(final String fcmToken)
    {
        String twilioId = AppState.getInstance().getStore().getTwilioId();

        if (twilioId != null && fcmToken != null) {
            VoiceTokenRequest req = new VoiceTokenRequest(twilioId, "android", "ft");
            req.sendRequest(new ApiRequest.ResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    voiceToken = result;
                    if (accessManager != null) {
                        accessManager.updateToken(voiceToken);
                    }
                    else {
                        initAccessManager(voiceToken);
                    }

                    if (fcmToken != null) {
                        Voice.register(result, Voice.RegistrationChannel.FCM, fcmToken,
                            new RegistrationListener() {
                            @Override
                            public void onRegistered(final String accessToken, final String fcmToken)
                            {
                                AppUtils.logVerbose("Successfully VoiceClient registered");
                            }

                            @Override
                            public void onError(RegistrationException error,
                            final String accessToken, final String fcmToken)  {
                                AppUtils.logVerbose(String.format("VoiceClient register Error: " +
                                    "%d, %s", error.getErrorCode(), error.getMessage()));
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                    AppUtils.logException(e);
                    AppUtils.showMessage(getString(R.string.error_get_voice_token));
                }
            });
        }
        else {
            Log.d("TwilioTelService->retrieveAccessToken", "twilioId:" + twilioId + " ," +
                "fcmToken:" + fcmToken);
        }
    }

    /**
     * Falls back to the stored FCM token only when none is held yet, so a token received by
     * broadcast takes precedence; then it fetches a voice token.
     */
    public void start()
    {
        if (fcmToken == null) {
            fcmToken = AppState.getInstance().getStore().getFcmToken();
        }

        Log.d("TwilioTelService->start", "fcmToken:" + fcmToken);

        retrieveAccessToken(fcmToken);
    }

    /**
     * Fetches a token when no manager exists (before the first success, or after
     * unregisterAndRelease) or when the current token has expired; otherwise it does nothing.
     */
    public void refreshAccessTokenIfNeeded()
    {
        if (accessManager == null || accessManager.isTokenExpired()) {
            retrieveAccessToken(fcmToken);
        }
    }

    /**
     * Unregisters from FCM pushes only when both tokens are known, and ignores the result. It then
     * detaches and drops the AccessManager so expiry callbacks stop fetching tokens. A later
     * successful fetch builds a new manager.
     */
    public void unregisterAndRelease()
    {
        if (voiceToken != null && fcmToken != null) {
            Voice.unregister(voiceToken, Voice.RegistrationChannel.FCM, fcmToken,
                new UnregistrationListener() {
                @Override
                public void onUnregistered(String accessToken, String fcmToken) {

                }

                @Override
                public void onError(RegistrationException error, String accessToken,
                    String fcmToken) {

                }
            });
        }

        if (accessManager != null) {
            accessManager.setListener(null);
            accessManager = null;
        }
    }

    public void addListener(CallStateListener listener)
    {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Each bind gets a new binder, but every binder returns this one service instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder();
    }

    /**
     * BroadcastReceiver.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getAction()) {
                // A new, non-null token replaces the held one and triggers a fresh fetch and
                // registration. A null or unchanged token is ignored, so repeated broadcasts send
                // no extra requests.
                case "ACTION_SET_FCM_TOKEN": {
                    String token = intent.getStringExtra("KEY_FCM_TOKEN");
                    if (token != null) {
                        if (!token.equals(fcmToken)) {
                            AppUtils.logError("TwilioTelService: set fcmToken and " +
                                "retrieveAccessToken:" + token);
                            fcmToken = token;
                            retrieveAccessToken(fcmToken);
                        }
                    }
                    break;
                }
                case "ACTION_INCOMING_CALL":
                    handleIncomingCallIntent(intent);
                    break;
                case "ACTION_CANCEL_CALL":
                    handleCancelCallIntent(intent);
                    break;
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        AppUtils.logVerbose("Start TwilioTelService");

        Voice.setLogLevel(LogLevel.ERROR);

        // Without a stored token no fetch happens here. A token broadcast or a later start call
        // begins it.
        fcmToken = AppState.getInstance().getStore().getFcmToken();
        if (fcmToken != null) {
            retrieveAccessToken(fcmToken);
        }
        else {
            AppUtils.logError("TwilioTelService: fcmToken is null");
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SET_FCM_TOKEN");
        intentFilter.addAction("ACTION_INCOMING_CALL");
        intentFilter.addAction("ACTION_CANCEL_CALL");
        // Broadcasts sent before this registration are not delivered to this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);

        ringtonePlayer = new MediaPlayer();
        // The ringtone plays on the ring stream, so it follows the ringer volume rather than the
        // media volume.
        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
        ringtonePlayer.setLooping(true);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * The player is released last. Any new instance started here creates its own player in
     * onCreate, so the release does not affect it.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // LocalBroadcastManager
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        // Service restart!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, TwilioTelService.class));
        }
        else {
            startService(new Intent(this, TwilioTelService.class));
        }

        // MediaPlayer
        ringtonePlayer.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Foreground service is required on API 26 and higher.
        startForegroundNotification();

        // START_STICKY has the system recreate the service after it is killed and call this method
        // again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    public void hangUp()
    {
        // The same finish-call string is sent as both the from and the to message.
        hangUpWithMessage(getString(R.string.finish_call), getString(R.string.finish_call));
    }

    /**
     * 通話を強制終了させる.
     */
    public void hangUpWithMessage(String from, String to)
    {
        // Sends the end request to the app's API with the caller from call.getFrom and both
        // messages. A successful request only forgets the call. A failed one disconnects the call
        // locally and then forgets it. With no call, it only logs.
        if (call != null) {
            VoiceDisconnectRequest request = new VoiceDisconnectRequest(call.getFrom(), from, to);
            request.sendRequest(new ApiRequest.ResponseCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    clearCall();
                }

                @Override
                public void onError(Exception e) {
                    // Checked again because the call may have ended and been cleared while the
                    // request was in flight.
                    if (call != null) {
                        call.disconnect();
                    }

                    clearCall();
                }
            });
        }
        else {
            AppUtils.logVerbose("requested to disconnect voice but no active call");
        }
    }

    /**
     * Handle for CallInvite broadcast.
     */
    public void handleIncomingCallIntent(Intent intent)
    {
        CallInvite invite = intent.getParcelableExtra("KEY_INCOMING_CALL_MESSAGE");

        if (invite != null) {
            AppUtils.logVerbose("Incoming call from " + invite.getFrom());

            // With nothing pending, a new SID rings and clears rejectedCallSid. The SID most
            // recently rejected or cancelled is ignored, so a late repeat of that push cannot ring
            // again.
            if (pendingInvite == null) {
                if (rejectedCallSid == null || !rejectedCallSid.equals(invite.getCallSid())) {
                    pendingInvite = invite;
                    rejectedCallSid = null;

                    for (CallStateListener listener : listeners) {
                        listener.onIncomingCall(invite.getFrom());
                    }

                    startRingtone();
                }
                else {
                    AppUtils.logVerbose("Already rejected call. Ignoring incoming call from "
                            + invite.getFrom());
                }
            }
            else {
                // An invite is pending here, and that includes an accepted call still in progress.
                // A repeat of the same SID is ignored. A different SID rejects both invites and
                // records the newer SID. Example: A is pending and B arrives; both are rejected
                // and rejectedCallSid becomes B. A second B is then ignored, while C rings.
                if (pendingInvite.getCallSid().equals(invite.getCallSid())) {
                    AppUtils.logVerbose("Already handled call. Ignoring incoming call from "
                            + invite.getFrom());
                }
                else {
                    // The reset status request names the parties of the earlier invite, not the
                    // new one.
                    new ShareFinishStatusCallbackRequest("reset", pendingInvite.getFrom(),
                            pendingInvite.getTo()).execute();

                    invite.reject(getApplicationContext());
                    pendingInvite.reject(getApplicationContext());

                    // If the pending invite had been accepted, this also drops the call reference
                    // without disconnecting the call.
                    clearCall();
                    rejectedCallSid = invite.getCallSid();

                    for (CallStateListener listener : listeners) {
                        listener.onCallReplaced();
                    }

                    stopRingtone();
                }
            }
        } else {
            AppUtils.logVerbose("handleIncomingCallIntent: callInvite is null ");
        }
    }

    /**
     * Handle for CancelledCallInvite broadcast.
     */
    public void handleCancelCallIntent(Intent intent)
    {
        // Checks the incoming-call key for a CallInvite first, and only falls back to a
        // CancelledCallInvite under the cancel key if there is none. Either way it acts only when
        // the SID matches the pending invite, and it records that SID so a late incoming push for
        // the same call is ignored.
        CallInvite invite = intent.getParcelableExtra("KEY_INCOMING_CALL_MESSAGE");

        if (invite != null) {
            AppUtils.logVerbose("Incoming call from " + invite.getFrom() + " was cancelled");

            if (pendingInvite != null && invite.getCallSid().equals(pendingInvite.getCallSid())) {
                clearCall();
                rejectedCallSid = invite.getCallSid();

                for (CallStateListener listener : listeners) {
                    listener.onCallCancelled();
                }

                stopRingtone();
            }
        }
        else {
            AppUtils.logError("handleCancelCallIntent: callInvite is null ");

            CancelledCallInvite cancelledCallInvite = intent
                .getParcelableExtra("KEY_INCOMING_CALL_CANCEL_MESSAGE");

            if (cancelledCallInvite != null) {
                AppUtils.logVerbose("Incoming cancel call from " +
                    cancelledCallInvite.getFrom() + " was cancelled");

                if (pendingInvite != null && cancelledCallInvite.getCallSid()
                    .equals(pendingInvite.getCallSid())) {
                    clearCall();
                    rejectedCallSid = cancelledCallInvite.getCallSid();

                    for (CallStateListener listener : listeners) {
                        listener.onCallCancelled();
                    }

                    stopRingtone();
                }
            }
        }
    }

    /**
     * Must be called only while an invite is pending. The invite stays in pendingInvite after
     * acceptance, so hasActiveCall stays true until clearCall runs.
     */
    public void acceptCall()
    {
        call = pendingInvite.accept(getApplicationContext(), createCallListener());
        // Ringing stops as soon as accept returns; connection progress arrives later through the
        // call listener.
        stopRingtone();
    }

    /**
     * Must be called only while an invite is pending. It reports the rejection to the API with the
     * invite's parties, then rejects the invite with Twilio.
     */
    public void rejectCall()
    {
        new ShareFinishStatusCallbackRequest("reject", pendingInvite.getFrom(),
            pendingInvite.getTo()).execute();

        pendingInvite.reject(getApplicationContext());
        pendingInvite = null;

        stopRingtone();
    }

    /**
     * 着信中または通話中の場合にはtrue.
     */
    public boolean hasActiveCall()
    {
        return pendingInvite != null || call != null;
    }

    public void removeListener(CallStateListener listener)
    {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
