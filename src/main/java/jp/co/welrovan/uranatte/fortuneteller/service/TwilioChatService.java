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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.twilio.accessmanager.AccessManager;
import com.twilio.chat.Attributes;
import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelDescriptor;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Member;
import com.twilio.chat.Members;
import com.twilio.chat.Message;
import com.twilio.chat.NotificationPayload;
import com.twilio.chat.Paginator;
import com.twilio.chat.StatusListener;
import com.twilio.chat.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import jp.co.welrovan.uranatte.fortuneteller.MainActivity;
import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.diviner.FinishReadingRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.response.BaseResponse;
import jp.co.welrovan.uranatte.fortuneteller.api.twilio.ChatTokenRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.twilio.ShareFinishStatusCallbackRequest;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.bridge.command.BridgeCallback;
import jp.co.welrovan.uranatte.fortuneteller.bridge.command.ChatInitCommand;
import jp.co.welrovan.uranatte.fortuneteller.manager.ChatReadingStore;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntry;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntryShort;
import jp.co.welrovan.uranatte.fortuneteller.util.TimedRepeater;
import jp.co.welrovan.uranatte.fortuneteller.storage.BlockingValue;

import com.cookpad.puree.Puree;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that owns the one ChatClient, the open channel and its message list, and passes client
 * and channel events on to ChatEventListeners.
 */
public class TwilioChatService extends Service implements ChatClientListener, ChannelListener {

  private boolean ringing = false;
  private int ringCount;
  private MediaPlayer mediaPlayer;
  /**
   * Set in onCreate, so getInstance returns null until the service has been created.
   */
  private static TwilioChatService instance;
  public static TwilioChatService getInstance() {
    return instance;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    AppUtils.logVerbose("Start TwilioChatService");
    // Only error-level logs from the chat library are printed.
    ChatClient.setLogLevel(Log.ERROR);
    String gcm = AppState.getInstance().getStore().getGcmToken();
    // With no stored token, push registration waits until ACTION_SET_GCM_TOKEN arrives.
    if(gcm != null) {
      gcmToken = new ChatClient.GCMToken(gcm);
    }
    else {
      AppUtils.logError("TwilioChatService: gcmToken is null");

    }

    instance = this;
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("ACTION_SET_GCM_TOKEN");
    intentFilter.addAction("CHAT_NOTIFICATION");
    // Unregistered in onDestroy; both actions come through the local broadcast manager only.
    LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, intentFilter);
  }

  public class LocalBinder extends Binder {
    public TwilioChatService getService() {
      return TwilioChatService.this;
    }
  }

  @Override
  public void onDestroy() {
    if(chatClient != null) chatClient.shutdown();
    LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
    mediaPlayer.release();
    super.onDestroy();
    if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O) {
      startForegroundService(new Intent(this,TwilioChatService.class ));
    } else {
      startService(new Intent(this, TwilioChatService.class ));
    }
  }

  /**
   * Plays the default ringtone once and replays it on completion. ringCount resets only when no
   * ring is in progress, so a replay keeps counting.
   */
  public void playRingtone() {
    if(!ringing)
      ringCount = 0;
    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    try {
      mediaPlayer.reset();
      mediaPlayer.setDataSource(this, uri);
      mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          // Counts 0 to 14 each trigger a replay, so the tone plays 16 times in all before it
          // stops.
          if (ringCount <= 14) {
            mp.reset();
            playRingtone();
            ringCount++;
          } else {
            // The last play has completed: the ring ends and stopRingtone resets the player.
            ringing = false;
            stopRingtone();
          }
        }
      });

      mediaPlayer.setLooping(false);
      mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          ringing = true;
          mp.start();
        }});

      // Asynchronous prepare; ringing turns true only once onPrepared starts playback.
      mediaPlayer.prepareAsync();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (IllegalStateException e) {
      e.printStackTrace();
      // Returns the player to the idle state so the next reset and setDataSource can run.
      mediaPlayer.stop();
      mediaPlayer.reset();
    }
  }

  public void stopRingtone() {
    // Stops while playing; the reset, in any state, also drops a prepare still under way.
    if (mediaPlayer.isPlaying()) {
      mediaPlayer.stop();
    }
    ringCount = 0;
    ringing = false;
    mediaPlayer.reset();
  }

  private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals("ACTION_SET_GCM_TOKEN")) {
        AppUtils.logError("TwilioChatService: broadcastReceiver: ACTION_SET_GCM_TOKEN");
        String token = intent.getStringExtra("KEY_GCM_TOKEN");
        // A null token is ignored.
        if(token != null && !token.equals(gcmToken)) {
          gcmToken = new ChatClient.GCMToken(token);
          AppUtils.logError("TwilioChatService: set gcmToken and registerGCMToken");
          registerGcmToken();
        }
      }
      else if(action.equals("CHAT_NOTIFICATION")) {
        AppUtils.logError("TwilioChatService: broadcastReceiver: ACTION_CHAT_NOTIFICATION");

        NotificationPayload n = new NotificationPayload(intent.getBundleExtra("KEY_CHAT_BUNDLE"));
        handleChatNotification(n);
      }
    }
  };

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startForegroundNotification();
    // Asks the system to recreate the service after it is killed.
    return START_STICKY;
  }

  private void startForegroundNotification() {
    // Below Android O no notification is posted and the service is not moved to the foreground.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager)
              getSystemService(Context.NOTIFICATION_SERVICE);

      // 通知タップでMainActivityを開くIntent
      int requestCode = 0;
      Intent notificationIntent = new Intent(this, MainActivity.class);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts.
      PendingIntent pendingIntent = PendingIntent.getActivity(
              this, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      String channelID = "全般";

      NotificationChannel notificationChannel = new NotificationChannel(channelID, channelID,
              NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setSound(null, null); // 通知音なし
      notificationChannel.setDescription("その他アプリ利用に必要な通知");

      if (notificationManager == null) {
        return;
      }

      // Runs on every start; creating a channel with an existing ID does not add a second one.
      notificationManager.createNotificationChannel(notificationChannel);

      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelID);
        notificationBuilder.setContentTitle("ウラナッテ");
        notificationBuilder.setSmallIcon(R.mipmap.ic_notification);
        notificationBuilder.setContentText("システム処理用の通知です。アプリ再起動で消えます。");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setFullScreenIntent(pendingIntent, false);
      notificationBuilder.setOngoing(false);
      Notification notification = notificationBuilder.build();

      NotificationChannel existingCh = notificationManager.getNotificationChannel(channelID);
      // Reported only; the foreground start below still goes ahead.
      if(existingCh == null) { // チャンネルが登録されていなければ記録
        Puree.send(new EnvLogEntryShort(true, "チャットサービス開始失敗"));
      }
      // The notification ID passed to startForeground must not be 0.
      startForeground(10000, notification);
    }
  }

  // ---------- channel ----------

  public interface ResultCallback<T> {
    /**
     * Single-result callback; every method in this file that takes one delivers null, false or 0
     * when a step fails.
     */
    void onResult(T result);
  }

  /**
   * The holder is filled asynchronously; awaitValue in this file is only called from AsyncTask
   * background threads.
   */
  public BlockingValue<Channel> getChannel(final String name) {
    final BlockingValue<Channel> holder = new BlockingValue<>();
    withChannel(name, new ResultCallback<Channel>() {
      @Override
      public void onResult(Channel value) {
        holder.setValue(value);
      }
    });
    return holder;
  }

  /**
   * Looks up a channel by name. While no client exists, each tick asks for a token, since client
   * creation starts from fetchAccessToken.
   */
  public void withChannel(final String name, final ResultCallback<Channel> callback) {
    TimedRepeater r = new TimedRepeater(10000, 100) {
      @Override
      public void onTick(final TimedRepeater timer) {
          if(chatClient == null) {
            fetchAccessToken();
            timer.start();
            return;
          }
        try{
          chatClient.getChannels().getChannel(name, new CallbackListener<Channel>() {
            @Override
            public void onSuccess(Channel channel) {
              if(callback != null) {
                callback.onResult(channel);
              }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
              AppUtils.logError("Error request channel: " + errorInfo.getMessage());
              Puree.send(new EnvLogEntry(name, "chat", "getChannel", true, errorInfo.getMessage()));
              // A failed lookup delivers null instead of leaving the callback unanswered.
              if(callback != null) {
                callback.onResult(null);
              }
            }
          });
        } catch (IllegalStateException e){
          // On this exception the tick ends without delivering any result.
          e.printStackTrace();
        }

      }

      @Override
      public void onComplete() {
        callback.onResult(null);
      }
    };
    r.scheduleImmediately();
  }

  public BlockingValue<List<Channel>> getChannelList() {
    final BlockingValue<List<Channel>> holder = new BlockingValue<>();
    fetchChannelList(new ResultCallback<List<Channel>>() {
      @Override
      public void onResult(List<Channel> value) {
        holder.setValue(value);
      }
    });
    return holder;
  }

  public void fetchChannelList(final ResultCallback<List<Channel>> callback) {
    TimedRepeater r = new TimedRepeater(1000, 10) {
      @Override
      public void onComplete() {
        callback.onResult(null);
      }

      @Override
      public void onTick(TimedRepeater timer) {
          if(chatClient == null){
            timer.start();
            return;
          }
        chatClient.getChannels().getUserChannelsList(new CallbackListener<Paginator<ChannelDescriptor>>() {
          @Override
          public void onSuccess(Paginator<ChannelDescriptor> channelDescriptorPaginator) {
            final List<ChannelDescriptor> items = channelDescriptorPaginator.getItems();
            final List<Channel> channels = new ArrayList<>();
            if(items.isEmpty()) callback.onResult(channels);
            for(ChannelDescriptor descriptor : items) {
              descriptor.getChannel(new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel c) {
                  channels.add(c);
                  if(channels.size() == items.size()) callback.onResult(channels);
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                  callback.onResult(null);
                }
              });
            }
          }

          @Override
          public void onError(ErrorInfo errorInfo) {
            AppUtils.logError("Error request channel: " + errorInfo.getMessage());
            Puree.send(new EnvLogEntry("chat", "getChatList", true, errorInfo.getMessage()));
            // A failed request delivers null.
            callback.onResult(null);
          }
        });
      }
    };
    r.scheduleImmediately();
  }

  // ---------- channel operation ----------

  public String getCurrentChannelName() {
    // Returns "" rather than null when no channel is open.
    if(channel == null) return "";
    return channel.getUniqueName();
  }

  /**
   * Runs on the thread pool because it waits on blocking holders; the result is posted back on the
   * main thread.
   */
  public void hasUnreadMessages(final ResultCallback<Boolean> callback) {
    AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... voids) {
        List<Channel> channels = getChannelList().awaitValue();
        // A failed list fetch counts as "no unread messages".
        if(channels == null) return false;

        for(Channel c : channels) {
          // Completed channels never count as unread.
          if(isChannelComplete(c)) continue;
          // A missing channel or failed count gives 0 here, so those channels also count as read.
          int unreadCount = getUnreadCount(c.getUniqueName()).awaitValue();
          if(unreadCount > 0)
            return true;
        }
        return false;
      }

      @Override
      protected void onPostExecute(Boolean result) {
        if(callback != null)
          callback.onResult(result);
      }
    };
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public BlockingValue<String> getFirstMember(String name) {
    final BlockingValue<String> holder = new BlockingValue<>();
    fetchFirstMember(name, new ResultCallback<String>() {
      @Override
      public void onResult(String value) {
        holder.setValue(value);
      }
    });
    return holder;
  }

  public void fetchFirstMember(String name, final ResultCallback<String> callback) {
    withChannel(name, new FirstMemberResolver(this, name, callback));
  }

  /**
   * s must not be null; an empty string maps to null.
   */
  final String nullIfEmpty(String s) {
    if(s.equals("")) return null;
    return s;
  }

  public BlockingValue<List<Message>> getMessages(Channel ch) {
    final BlockingValue<List<Message>> holder = new BlockingValue<>();
    fetchMessages(ch, new ResultCallback<List<Message>>() {
      @Override
      public void onResult(List<Message> value) {
        holder.setValue(value);
      }
    });
    return holder;
  }

  public void fetchMessages(final Channel ch, ResultCallback<List<Message>> callback) {
    // With no channel the callback gets null at once, without scheduling a repeater.
    if(ch == null) {
      callback.onResult(null);
      return;
    }

    TimedRepeater t = new MessageFetcher(this, 1000, 10, ch, callback);
    t.scheduleImmediately();
  }

   public BlockingValue<Integer> getUnreadCount(String name) {
    final BlockingValue<Integer> holder = new BlockingValue<>();
    fetchUnreadCount(name, new ResultCallback<Integer>() {
      @Override
      public void onResult(Integer value) {
        holder.setValue(value);
      }
    });
    return holder;
  }

  /**
   * Delivers 0 when the channel is missing, the count fails or the count is null, so 0 does not by
   * itself mean "all read".
   */
  public void fetchUnreadCount(String name, ResultCallback<Integer> callback) {
    withChannel(name, new UnreadCountFetcher(this, callback, name));
  }

  public BlockingValue<Integer> notifyUnreadCount(String name) {
    final BlockingValue<Integer> holder = new BlockingValue<>();
    fetchUnreadCount(name, new ResultCallback<Integer>() {
      @Override
      public void onResult(Integer value) {
        holder.setValue(value);
        LocalBroadcastManager.getInstance(TwilioChatService.this).sendBroadcast(new Intent("ACTION_REQUEST_WEBVIEW")
                .putExtra("KEY_WEBVIEW_EVAL_JS", String.format("bridgeService.resChatUnreadCount('%s', '%s')", name, value)));
      }
    });
    return holder;
  }

  public void handleRingIntent(Intent intent) {
    // Only type 1 rings; a missing extra reads as -1 and is ignored.
    int type = intent.getIntExtra("type", -1);
    if(type == 1){
      final Handler mainHandler = new Handler(getApplicationContext().getMainLooper());

      // Plays on the main looper through the static instance, which is null before the service is
      // created.
      mainHandler.post(new Runnable() {
      @Override
        public void run() {
          if(TwilioChatService.getInstance() != null)
            TwilioChatService.getInstance().playRingtone();
        }
      });

    }
  }

  public void handleChatNotification(final NotificationPayload payload) {
    // Waits for a client; if none appears before the repeater finishes, onComplete does nothing
    // and the payload is dropped.
    TimedRepeater r = new TimedRepeater(1000, 10) {
      @Override
      public void onTick(TimedRepeater timer) {
          if(chatClient == null){
            timer.start();
            return;
          }
        AppUtils.logVerbose("recieve chat notification");
        chatClient.handleNotification(payload);
      }

      @Override
      public void onComplete() {

      }
    };
    r.scheduleImmediately();
  }

  /**
   * Blocks the caller until initChannel answers. Must not be called on the main thread: on success
   * the release comes from onPostExecute, which runs there.
   */
  public BlockingValue<Boolean> initChannelSync(final String name, final BridgeCallback callback){
    final BlockingValue<Boolean> holder = new BlockingValue<>();
    try {
      initChannel(name, callback, new ResultCallback<Boolean>() {
        @Override
        public void onResult(Boolean b) {
          holder.setValue(b);
          // The semaphore starts with no permits, so this release is what lets acquire below
          // return.
          resultSemaphore.release();
        }
      });
      resultSemaphore.acquire();
    }catch (InterruptedException e){
      // On interrupt the holder may still be empty when returned.
      resultSemaphore.release();
    }
    return holder;
  }

  public void initChannel(final String name, final BridgeCallback bridgeCallback, final ResultCallback<Boolean> callback) {
    AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(String... strings) {
        // Both fetches block this background thread; the channel field is only replaced once both
        // succeeded.
        Channel fetchedChannel = getChannel(strings[0]).awaitValue();
        List<Message> messages = getMessages(fetchedChannel).awaitValue();
        if(fetchedChannel == null || messages == null) {
          Puree.send(new EnvLogEntry(name, "chat", "initChannel", true, "channel, messages いずれかが取得できない"));
          // On failure the callback is called here; onPostExecute answers success only.
          callback.onResult(false);
          return false;
        }
        channel = fetchedChannel;
        // From here this service receives the channel's member, typing and update events.
        channel.addListener(TwilioChatService.this);
        String myIdentity = AppState.getInstance().getStore().getTwilioId();

        // Message lists and the post count restart for every channel opened.
        pendingItems = new ArrayList<>();
        messageItems = new ArrayList<>();
        chatPostCount = 0;

        Members members = fetchedChannel.getMembers();
        if(members != null) {
          lastReadIndexes = new HashMap<>();
          List<Member> mm = members.getMembersList();
          for (Member m : mm) {
            Long n = m.getLastConsumedMessageIndex();
            // A member who has read nothing is stored as -1.
            lastReadIndexes.put(m.getIdentity(), n == null ? -1 : n.longValue());
          }
        }
        else
          AppUtils.logVerbose("channel.getMembers: null");

        // Passed on as the total number of fetched messages.
        int messageCount = messages.size();
        ChatInitCommand.resolveChatName(fetchedChannel.getUniqueName(), bridgeCallback);
        int lastConsumedMessageIndex = -1;
        if(lastReadIndexes != null) {
          for (String key : lastReadIndexes.keySet()) {
            if (!key.equals(myIdentity) && lastReadIndexes.get(key) != null) {
              // Takes a read index of a member other than this user; -1 when none is known. With
              // one other member at 5, messages 0 to 5 count as consumed.
              lastConsumedMessageIndex = lastReadIndexes.get(key).intValue();
            }
          }
        }

        for (Message msg : messages) {
          String author = msg.getAuthor();
          String body = msg.getMessageBody();
          boolean mine = msg.getAuthor().equals(myIdentity);
          String date = msg.getDateCreated();
          // Example: read index 5 marks message 5 consumed and message 6 not.
          boolean isConsumed = lastConsumedMessageIndex >= msg.getMessageIndex();
          addMessageItem(author, body, mine, date, msg, messageCount, isConsumed, bridgeCallback);
        }
        return true;
      }
      @Override
      protected void onPostExecute(Boolean result) {
        if(callback != null && result)
          callback.onResult(result);
      }
    };
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
  }

  // ---------- invite ----------

  public BlockingValue<Boolean> acceptInviteSync(final String name){
    final BlockingValue<Boolean> holder = new BlockingValue<>();
    acceptInvite(name, new ResultCallback<Boolean>() {
      @Override
      public void onResult(Boolean b) {
        holder.setValue(b);
      }
    });
    return holder;
  }

  /**
   * Joins the channel, then writes invite "accept" plus this user's Twilio ID into the attributes
   * so the other side sees the answer in onChannelUpdated.
   */
  public void acceptInvite(final String name, final ResultCallback<Boolean> callback) {
    withChannel(name, new ResultCallback<Channel>() {
      @Override
      public void onResult(final Channel value) {
        if(value == null) {
          Puree.send(new EnvLogEntry(name, "chat", "inviteAccept", true, "channelが見つからない"));
          callback.onResult(false);
          return;
        }
        joinChannel(value, new ResultCallback<Boolean>() {
          @Override
          public void onResult(Boolean joined) {
            if (joined) {
              JSONObject atrObj = new JSONObject();
              try {
                atrObj.put("invite", "accept");
                atrObj.put("member", AppState.getInstance().getStore().getTwilioId());
                value.setAttributes(new Attributes(atrObj), new StatusListener() {
                  @Override
                  public void onSuccess() {
                    if (callback != null)
                      callback.onResult(true);
                  }
                  @Override
                  public void onError(ErrorInfo errorInfo) {
                    AppUtils.logError("Error invite accept: " + errorInfo.getMessage());
                    Puree.send(new EnvLogEntry(value.getUniqueName(), "chat", "inviteAccept", true, errorInfo.getMessage()));
                    if (callback != null)
                      callback.onResult(false);
                  }
                });
              } catch (JSONException e) {
                e.printStackTrace();
                Puree.send(new EnvLogEntry(value.getUniqueName(), "chat", "inviteAccept", true, e.getMessage()));
                if (callback != null)
                  callback.onResult(false);
              }
            } else {
              Puree.send(new EnvLogEntry(value.getUniqueName(), "chat", "inviteAccept", true, "joinエラー"));
              if(callback != null)
                callback.onResult(false);
            }
          }
        });
      }
    });
  }

  public BlockingValue<Boolean> rejectInviteSync(final String name){
    final BlockingValue<Boolean> holder = new BlockingValue<>();
    // The server request goes out before the channel lookup and whatever that lookup returns.
    new ShareFinishStatusCallbackRequest("reject", name).execute();
    rejectInvite(name, new ResultCallback<Boolean>() {
      @Override
      public void onResult(Boolean b) {
        holder.setValue(b);
      }
    });
    return holder;
  }

  public void rejectInvite(String name, final ResultCallback<Boolean> callback) {
    withChannel(name, new InviteRejectHandler(this, callback, name));
  }

  public boolean isCurrentChannelComplete() {
    return isChannelComplete(channel);
  }

  /**
   * True only when the attributes hold "complete" as true; no channel, no key or a non-boolean
   * value gives false.
   */
  public boolean isChannelComplete(Channel ch) {
    if(ch != null) {
      try {
        if(ch.getAttributes().getJSONObject().has("complete")) {
          return ch.getAttributes().getJSONObject().getBoolean("complete");
        }
      } catch (JSONException e) {
        return false;
      }
    }
    return false;
  }

  // ---------- channel operation ----------

  public void joinChannel(final Channel channel, final ResultCallback<Boolean> callback) {
    // A null channel is reported and answered with false without a join attempt.
    if (channel == null){
      Puree.send(new EnvLogEntry("chat", "joinChannel", true, "channelが見つからない"));
      if(callback != null)
        callback.onResult(false);
      return;
    }
    channel.join(new StatusListener() {
      @Override
      public void onSuccess() {
        if(callback!=null) callback.onResult(true);
      }
      @Override
      public void onError(ErrorInfo errorInfo) {
        AppUtils.logError("Error joining channel: " + errorInfo.getMessage());
        Puree.send(new EnvLogEntry(channel.getUniqueName(), "chat", "joinChannel", true, errorInfo.getMessage()));
        if(callback != null) callback.onResult(false);
      }
    });
  }

  // ---------- message ----------

  public static class MessageItem {
    private String body;
    private String author;
    private boolean mine;
    private int read;
    private String date;
    /**
     * Message index used only for ordering; it has no getter.
     */
    private int index;

    public String getBody() { return body; }
    public String getAuthor() { return author; }
    public int getRead() { return read; }
    public String getDate() {return date; }
    public boolean isMine() { return mine; }

    private MessageItem(String author, String body, boolean mine, String date, int read, int index) {
      this.author = author;
      this.body = body;
      this.mine = mine;
      this.date = date;
      this.read = read;
      this.index = index;
    }
  }

  private int chatPostCount;
  private Map<String, Long> lastReadIndexes;
  private List<MessageItem> messageItems;
  private List<MessageItem> pendingItems;

  /**
   * Requires initChannel to have created both lists; clearChannel sets pendingItems to null, after
   * which this call throws.
   */
  public void addMessageItem(String author, String body, boolean mine, String date, Message msg,
                             int messageCount, boolean isConsumed, BridgeCallback callback) {
    int index = (int)msg.getMessageIndex();
    // The read field holds 1 for a message counted as consumed and 0 otherwise.
    messageItems.add(new MessageItem(author, body, mine, date, isConsumed ? 1 : 0, index));
    MessageItem[] a = new MessageItem[messageItems.size()];
    Comparator<MessageItem> comparator = new Comparator<MessageItem>() {
      @Override
      public int compare(MessageItem messageItem, MessageItem t1) {
        return messageItem.index-t1.index;
      }
    };
    // Only the array copy is sorted by message index; messageItems keeps arrival order.
    Arrays.sort(messageItems.toArray(a), comparator);
    pendingItems.clear();
    // Every call posts all items so far; the returned count feeds the next call.
    chatPostCount = ChatInitCommand.postChatMessages(a, messageCount, chatPostCount, callback);
  }

  public void markAllMessagesConsumed() {
    // Without an open channel nothing is marked, and the result of the request is ignored.
    if (channel == null) return;
    if(channel.getMessages() != null) {
      channel.getMessages().setAllMessagesConsumedWithResult(new CallbackListener<Long>() {
        @Override
        public void onSuccess(Long aLong) {

        }
      });
    }
  }

  public void clearChannel() {
    if(channel != null){
      // Detaching stops events from the old channel from reaching this service's listener methods.
      channel.removeListener(this);
      channel = null;
    }
    lastReadIndexes = null;
    pendingItems = null;
  }

  // ---------- listener ----------

  private List<ChatEventListener> listeners = new LinkedList<>();

  /**
   * Receivers of events for the currently open channel.
   */
  public interface ChatEventListener {
    void onMessageReceived(Channel channel, Message message);
    void onChannelChanged(Channel channel);
    void onTypingEnded(Channel channel, Member member);
    void onTypingStarted(Channel channel, Member member);
    void onMemberIndexChanged(Channel channel, Member member, int prevIndex, int newIndex);
    void onInviteResponded(Channel channel, boolean accept, String member);
  }

  public void addListener(ChatEventListener listener) {
    // A listener already present is not added again.
    if(!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(ChatEventListener listener) {
    if(listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }


  // --------------------

  private String completedChannelName;
  /**
   * Fair semaphore with no initial permits; only initChannelSync uses it.
   */
  private Semaphore resultSemaphore = new Semaphore(0, true);
  public void completeChannel(final String name, final ResultCallback<Boolean> callback) {
    // Writes attributes holding only "complete": true, so the invite keys written earlier are no
    // longer there.
    withChannel(name, new ChannelCompleteHandler(this, callback, name));
  }

  public BlockingValue<Boolean> completeChannelSync(final String name){
    final BlockingValue<Boolean> holder = new BlockingValue<>();
    completeChannel(name, new ResultCallback<Boolean>() {
      @Override
      public void onResult(Boolean b) {
        holder.setValue(b);
      }
    });
    return holder;
  }

  // --------------------

  public void sendMessageToCurrent(String body, ResultCallback<Boolean> callback) {
    // With no open channel this answers false.
    sendMessage(channel, body, callback);
  }

  public void sendMessage(final Channel targetChannel, String body, final ResultCallback<Boolean> callback) {
    // A missing channel or message list answers false without sending.
    if(targetChannel == null || targetChannel.getMessages() == null) {
      Puree.send(new EnvLogEntry("chat", "sendMessage", true, "channelかmessagesが見つからない"));
      if(callback != null) callback.onResult(false);
      return;
    }

    AppUtils.logVerbose("Message created");
    Message.Options options = Message.options().withBody(body);

    targetChannel.getMessages().sendMessage(options, new CallbackListener<Message>() {
      @Override
      public void onSuccess(Message message) {
        if(callback != null) callback.onResult(true);
      }

      @Override
      public void onError(ErrorInfo errorInfo) {

        AppUtils.logError("Error sending message: " + errorInfo.getMessage());
        Puree.send(new EnvLogEntry(targetChannel.getUniqueName(), "chat", "sendMessage", true, errorInfo.getMessage()));
        if(callback != null) callback.onResult(false);
      }
    });
  }

  // ---------- twilio client ----------

  private ChatClient.GCMToken gcmToken;

  public ChatClient chatClient;
  private AccessManager accessManager;

  /**
   * Reads the push token from the store if none arrived yet, then starts the token, access manager
   * and client chain.
   */
  public void start() {
    Log.d("TwilioChatService->start", "start");
    if(gcmToken == null) {
      String gcm = AppState.getInstance().getStore().getGcmToken();
      if(gcm != null) {
        gcmToken = new ChatClient.GCMToken(gcm);
      }
    }
    fetchAccessToken();
  }

  private Channel channel;

  public void refreshTokenIfExpired() {
    // A token is also fetched when no access manager exists yet.
    if (accessManager == null || accessManager.isTokenExpired())
      fetchAccessToken();
  }

  // start -> fetchAccessToken -> createAccessManager -> createChatClient -> registerGcmToken
  private void fetchAccessToken() {
    String id = AppState.getInstance().getStore().getTwilioId();
    // Without a Twilio ID nothing is requested; callers that retry keep calling this until an ID
    // is stored.
    if(id == null) {
      Log.d("TwilioChatService->retrieveAccessToken", "twilioId:" + id);
      return;
    }
    ChatTokenRequest req = new ChatTokenRequest(id, "android", "ft");


    req.sendRequest(new ApiRequest.ResponseCallback<String>(){
      @Override
      public void onSuccess(final String token) {
        // The first token creates the access manager and the client; later tokens update the
        // existing ones.
        if (accessManager != null) {
          accessManager.updateToken(token);
        } else {
          createAccessManager(token);
        }

        if (chatClient != null) {
          chatClient.updateToken(token, new StatusListener() {
              @Override
              public void onSuccess() {
                AppUtils.logVerbose("Success update token chat client");
              }

              @Override
              public void onError(ErrorInfo errorInfo) {
                AppUtils.logError("Update token ChatClient failed: " + errorInfo.getMessage());
              }
          });
        } else {
          createChatClient(token);
        }
      }
      @Override
      public void onError(Exception e) {
        AppUtils.logException(e);
        AppUtils.showMessage(getString(R.string.error_get_chat_token));
      }
    });
  }

  private void createAccessManager(final String token) {

    accessManager = new AccessManager(token, new AccessManager.Listener() {
      @Override
      public void onTokenExpired(AccessManager accessManager) {
        AppUtils.logVerbose("onTokenExpired Chat");
        // Both expiry callbacks fetch a new token, which updates the manager and the client.
        fetchAccessToken();
      }

      @Override
      public void onTokenWillExpire(AccessManager accessManager) {
        AppUtils.logVerbose("onTokenWillExpire Chat");

        fetchAccessToken();
      }

      @Override
      public void onError(AccessManager accessManager, String s) {
        AppUtils.logVerbose("onError Chat");
      }
    });

    accessManager.addTokenUpdateListener(new AccessManager.TokenUpdateListener() {
      @Override
      public void onTokenUpdated(String s) {
      }
    });
  }

  private void createChatClient(final String token) {
    ChatClient.Properties.Builder chatClientBuilder = new ChatClient.Properties.Builder();
    final ChatClient.Properties properties = chatClientBuilder.createProperties();

    ChatClient.create(getApplicationContext(), token, properties, new CallbackListener<ChatClient>() {
      @Override
      public void onSuccess(ChatClient chatClient) {
        AppUtils.logVerbose("Success creating Twilio Chat Client");
        TwilioChatService.this.chatClient = chatClient;
        // Registers the listener before push registration so client events are not missed.
        TwilioChatService.this.chatClient.addListener(TwilioChatService.this);
        // Without a push token now, registration happens later from the broadcast receiver.
        if(gcmToken != null) {
          registerGcmToken();
        }
      }

       @Override
       public void onError(ErrorInfo errorInfo) {
         AppUtils.logError("Create ChatClient failed: " + errorInfo.getMessage());

       }
    });

  }

  private void registerGcmToken() {
    TimedRepeater r = new TimedRepeater(1000, 10) {
      @Override
      public void onTick(TimedRepeater timer) {
        // Waits for a client; the registration result is only logged.
        if(chatClient == null) {
          timer.start();
          return;
        }
        chatClient.registerGCMToken(gcmToken, new StatusListener() {
          @Override
          public void onSuccess() {
            AppUtils.logVerbose("Success register GCM Token Chat Client");
          }

          @Override
          public void onError(ErrorInfo errorInfo) {
            AppUtils.logError("Register GCM Token ChatClient failed: " + errorInfo.getMessage());
          }
        });
      }

      @Override
      public void onComplete() {

      }
    };
    r.scheduleImmediately();

  }
  public void shutdown() {
    if(chatClient != null) {
      if (gcmToken != null) {
        chatClient.unregisterGCMToken(gcmToken, null);
      }
      chatClient.shutdown();
      chatClient = null;
    }
    if(accessManager != null) {
      // Detaching the listener stops expiry callbacks from fetching new tokens after shutdown.
      accessManager.setListener(null);
      accessManager = null;
    }
  }

  @Override
  public void onConnectionStateChange(ChatClient.ConnectionState connectionState) {
  }

  // Twilio ChatClientListener ---------------------------------------------------------------------------------------------------------------------------------------------------------------

  @Override
  public void onInvitedToChannelNotification(String channelSid) {


  }

  @Override
  public void onAddedToChannelNotification(String channelSid) {

  }

  @Override
  public void onNotificationSubscribed() {

  }

  @Override
  public void onNotificationFailed(ErrorInfo errorInfo) {

  }

  @Override
  public void onRemovedFromChannelNotification(String channelSid) {

  }

  @Override
  public void onNewMessageNotification(String channelSid, String messageSid, long messageIndex) {
  }

  @Override
  public void onClientSynchronization(final ChatClient.SynchronizationStatus synchronizationStatus) {
  }

  @Override
  public void onMessageAdded(final Message message) {
    // Only messages of the open channel reach listeners, matched by unique name.
    if(channel != null && channel.getUniqueName().equals(message.getChannel().getUniqueName())) {
      for(ChatEventListener listener : listeners) {
        if(listener != null) {
          listener.onMessageReceived(channel, message);
        }
      }
    }
  }

  @Override
  public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
  }

  @Override
  public void onMessageDeleted(final Message message) {
  }

  @Override
  public void onTokenExpired() {
  }

  @Override
  public void onTokenAboutToExpire() {
  }

  @Override
  public void onError(ErrorInfo errorInfo) {

  }

  // ---------- channel listeners ----------

  @Override
  public void onChannelJoined(Channel channel) {

  }

  @Override
  public void onChannelInvited(Channel channel) {
  }

  @Override
  public void onChannelAdded(Channel channel) {
  }

  @Override
  public void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason) {
    // The unread count is sent for every update, before the status check.
    notifyUnreadCount(channel.getUniqueName());
    if(channel.getStatus() == Channel.ChannelStatus.NOT_PARTICIPATING) {
      return;
    }
    try {
      if(channel.getAttributes().getJSONObject().has("invite") &&
           channel.getAttributes().getJSONObject().has("member")) {
        // Each channel's invite answer is delivered once; the flag is set even when the mode is
        // neither accept nor reject.
        if(!ChatReadingStore.getInstance().isInviteReceived(channel.getUniqueName(), false)) {
          String mode = channel.getAttributes().getJSONObject().getString("invite");
          String memberTwilioId = channel.getAttributes().getJSONObject().getString("member");
          if(mode.equals("accept")) {
            for(ChatEventListener listener : listeners) {
              listener.onInviteResponded(channel, true, memberTwilioId);

            }
          }
          else if(mode.equals("reject")) {
            for(ChatEventListener listener : listeners) {
              listener.onInviteResponded(channel, false, memberTwilioId);
            }
          }
          ChatReadingStore.getInstance().setInviteReceived(channel.getUniqueName(), true);
        }
      }

      if(isChannelComplete(channel)) {
        // Sends the finish request only once per channel in a row.
        if(TextUtils.equals(completedChannelName, channel.getUniqueName()))
          return;
        completedChannelName = channel.getUniqueName();
        new FinishReadingRequest(channel.getUniqueName()).sendRequest(new ApiRequest.ResponseCallback<BaseResponse>() {
          @Override
          public void onSuccess(BaseResponse response) {

            // Listeners are told and the reading state cleared whether the request succeeds or
            // fails.
            for(ChatEventListener listener : listeners) {
              listener.onChannelChanged(channel);
            }
            ChatReadingStore.getInstance().clearReadingState(channel.getUniqueName());
          }
          @Override

          public void onError(Exception e) {
            for(ChatEventListener listener : listeners) {
              listener.onChannelChanged(channel);
            }
            ChatReadingStore.getInstance().clearReadingState(channel.getUniqueName());
          }
        });
      }
    }catch (JSONException e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onChannelDeleted(Channel channel) {
    try {
      // Clears every stored invite and all notifications of the app, whichever channel was
      // deleted.
      getSharedPreferences("chat_invite", MODE_PRIVATE).edit().clear().apply();
      ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    } catch (UnknownError e) {
      e.printStackTrace();
    }
  }


  @Override
  public void onChannelSynchronizationChange(final Channel channel) {
  }

  @Override
  public void onMemberAdded(Member member) {

  }

  @Override
  public void onMemberUpdated(final Member member, Member.UpdateReason updateReason) {
    if(lastReadIndexes == null) return;
    String myIdentity = AppState.getInstance().getStore().getTwilioId();
    // Only read positions of other members are tracked.
    if(member.getIdentity().equals(myIdentity)) return;
    Long n = lastReadIndexes.get(member.getIdentity());
    int index = n != null ? n.intValue() : -1;
    int newIndex = member.getLastConsumedMessageIndex() != null ? member.getLastConsumedMessageIndex().intValue() : -1;
    if(index != newIndex) {
      // The map is updated before listeners run. Example: 3 to 5 stores 5 and reports prevIndex 3
      // and newIndex 5.
      lastReadIndexes.put(member.getIdentity(), (long)newIndex);
      for(ChatEventListener listener : listeners) {
        // Passes the open channel, not one taken from the member.
        listener.onMemberIndexChanged(channel, member, index, newIndex);
      }
    }
  }

  @Override
  public void onMemberDeleted(Member member) {

  }

  @Override
  public void onTypingStarted(Channel channel, Member member) {
    for(ChatEventListener listener : listeners) {
      if(listener != null) {
          listener.onTypingStarted(channel, member);
      }
    }
  }

  @Override
  public void onTypingEnded(Channel channel, Member member) {
    for(ChatEventListener listener : listeners) {
      if(listener != null) {
          listener.onTypingEnded(channel, member);
      }
    }
  }

  @Override
  public void onSynchronizationChanged(Channel channel) {
  }

  // ----------

  public void sendTypingToCurrent() {
    // No-op without an open channel; sendTyping itself needs a non-null channel.
    if(channel == null) return;
    sendTyping(channel);
  }

  public void sendTyping(Channel channel) {
    channel.typing();
  }

  // ---------- user ----------

  @Override
  public void onUserUpdated(User user, User.UpdateReason updateReason) {

  }

  @Override
  public void onUserUnsubscribed(User user) {
  }

  @Override
  public void onUserSubscribed(User user) {
  }

  // ----------

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder, but all return this same service.
    return new TwilioChatService.LocalBinder();
  }
}
