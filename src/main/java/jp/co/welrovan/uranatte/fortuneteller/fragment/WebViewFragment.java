/*
 * Hosts the app's web page in a WebView and connects it to the native Twilio voice and chat
 * services. onCreate binds both services and registers a local broadcast receiver. Once a service
 * is bound, it gets this fragment as its listener, and each call or chat event is turned into a
 * bridgeService JavaScript call on the page. Page navigations that BridgeCommand recognises are
 * intercepted and run natively, with a callback that exposes the services, the WebView and the
 * refresh spinner. Requests that arrive before the page reports launch are held and replayed, and
 * onDestroy undoes the bindings and flushes cookies.
 */
package jp.co.welrovan.uranatte.fortuneteller.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.Member;
import com.twilio.chat.Message;
import com.twilio.chat.UserDescriptor;

import jp.co.welrovan.uranatte.fortuneteller.MainActivity;
import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.app.AppConfig;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.app.AppUtils;
import jp.co.welrovan.uranatte.fortuneteller.bridge.command.BridgeCallback;
import jp.co.welrovan.uranatte.fortuneteller.bridge.command.BridgeCommand;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioTelService;
import jp.co.welrovan.uranatte.fortuneteller.view.CustomWebView;

/**
 * WebViewを表示するFragment
 */
public class WebViewFragment extends Fragment implements TwilioTelService.CallStateListener, TwilioChatService.ChatEventListener {
    private CustomWebView webView;
    private TwilioTelService telService;
    private TwilioChatService chatService;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the user from the most recent typing start or typing end event, so after a typing end
     * it still refers to that user rather than being cleared.
     */
    public UserDescriptor typingUser;
    /**
     * Only the latest URL requested before the page is ready is kept, because each new broadcast
     * overwrites it; notifyAppLaunched replays it and then sets it to null.
     */
    private String pendingUrl;
    /**
     * Like pendingUrl, this keeps only the last script requested before the page is ready and is
     * cleared once notifyAppLaunched has replayed it.
     */
    private String pendingJs;
    /**
     * WebViewへの遷移・JS実行要求のBroadcast受信
     */
    private BroadcastReceiver webViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_REQUEST_WEBVIEW")) {
                String sendUrl = intent.getStringExtra("KEY_WEBVIEW_SEND_URL");
                String sendJs = intent.getStringExtra("KEY_WEBVIEW_EVAL_JS");
                // pageReady becomes true only in notifyAppLaunched, so broadcasts that arrive
                // before the view exists or before the page has launched are stored rather than
                // sent to the WebView.
                if (pageReady) {
                    if (sendUrl != null) {
                        // A URL is not loaded directly but handed to the page's own
                        // bridgeService.navigate, so the page does the routing.
                        webView.loadUrl(String.format("javascript:bridgeService.navigate('%s');", sendUrl));
                    }
                    if (sendJs != null) {
                        webView.loadUrl(String.format("javascript:%s;", sendJs));
                    }
                } else {
                    if (sendUrl != null) {
                        pendingUrl = sendUrl;
                    }
                    if (sendJs != null) {
                        pendingJs = sendJs;
                    }
                }
            }
        }
    };

    /**
     * Read once when the class loads, since the platform version cannot change while the process
     * runs.
     */
    private static final int sdkVersion = Build.VERSION.SDK_INT;

    private ServiceConnection telConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is TwilioTelService's in-process LocalBinder, which
            // holds because the Intent in onCreate names that service class.
            telService = ((TwilioTelService.LocalBinder) service).getService();
            telService.addListener(WebViewFragment.this);
            // The listener is added before start so that events raised by start already reach this
            // fragment.
            telService.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    private ServiceConnection chatConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            chatService = ((TwilioChatService.LocalBinder) service).getService();
            chatService.addListener(WebViewFragment.this);
            chatService.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * Becomes true only when the page signals launch through the bridge, and decides whether
     * webViewReceiver sends requests now or queues them.
     */
    private boolean pageReady = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(getActivity(), TwilioTelService.class);
        // Binding is asynchronous, so telService and chatService stay null until the connections
        // fire; every later use checks for null or runs from a service callback.
        getActivity().bindService(intent, telConnection, Context.BIND_AUTO_CREATE);

        Intent intentChat = new Intent(getActivity(), TwilioChatService.class);
        getActivity().bindService(intentChat, chatConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_REQUEST_WEBVIEW");
        // The receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app process reach it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(webViewReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        webView = view.findViewById(R.id.webview);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe only asks the page to refresh itself; the spinner keeps running until
                // a bridge command calls refreshPageFinished.
                webView.loadUrl("javascript:bridgeService.refreshPage();");
            }
        });

        refreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                // While getTouchedDown reports true, SwipeRefreshLayout treats the WebView as able
                // to scroll up and does not start a pull-to-refresh.
                return webView.getTouchedDown();
            }
        });
        return view;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        // Listeners are removed before unbinding so the services no longer call back into this
        // fragment once its views are gone.
        if (chatService != null) {
            chatService.removeListener(this);
            chatService.clearChannel();
        }
        if (telService != null) {
            telService.removeListener(this);
        }

        getActivity().unbindService(telConnection);
        getActivity().unbindService(chatConnection);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(webViewReceiver);
        AppState.getInstance().setCurrentChat(null);

        // API 21 and later persist cookies with CookieManager.flush; older versions use
        // CookieSyncManager.sync for the same purpose.
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Userエージェントの設定
        String userAgent = webSettings.getUserAgentString()
                + getString(R.string.webview_user_agent)
                + AppUtils.getVersionName();
        webSettings.setUserAgentString(userAgent);

        // webViewにWebViewClientオブジェクトをセット
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Stored credentials are given only when the challenge comes from the same host as
                // AppConfig.urlApp; a challenge from any other host is cancelled.
                if (host.equals(Uri.parse(AppConfig.urlApp).getHost())) {
                    handler.proceed(getString(R.string.auth_user),
                            getString(R.string.auth_pass));
                } else {
                    handler.cancel();
                }
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // This overload is called only on API 24 and later, and the check repeats that
                // condition so the call to request.getUrl stays inside a guard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return handleUrl(request.getUrl());
                }
                return false;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older platforms call this String overload, which is sent through the same
                // handleUrl path.
                return handleUrl(Uri.parse(url));
            }
        });

        // Setting an empty WebChromeClient still replaces the WebView's default, so browser UI
        // events such as JavaScript dialogs go to WebChromeClient's default handling.
        webView.setWebChromeClient(new WebChromeClient() {
        });

        loadPage();
    }

    private boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Returns false when there is no active network at all, as well as when one exists but is
        // not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private void loadPage() {
        if (isConnected()) {
            // Adding the current time as a query value, for example ?time=12345, makes each load a
            // different URL, so a cached copy of the page is not reused.
            String url = String.format("%s?time=%d", AppConfig.urlApp, System.currentTimeMillis());
            webView.loadUrl(url);

            // From API 29 the activity is asked to handle any held chat and call invitations right
            // after the page load starts; on earlier versions this step is skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ((MainActivity) getActivity()).processPendingIntent("chat_invite");
                ((MainActivity) getActivity()).processPendingIntent("tel_invite");
            }
        } else {
            // With no network, the dialog's button calls loadPage again, so the user can keep
            // retrying until a connection exists.
            showNoConnectionDialog();
        }

    }

    private void showNoConnectionDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(String.format("Not connected to the internet!", getString(R.string.app_name)))
                .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadPage();
                    }
                })
                .show();
    }

    private boolean handleUrl(Uri url) {
        // A null command means the URL is not a bridge command, and returning false lets the
        // WebView load it normally; returning true tells the WebView the app has handled it.
        BridgeCommand cmd = BridgeCommand.create(url);
        if (cmd != null) {
            cmd.execute(new BridgeCallback() {
                @Override
                public void refreshPageFinished() {
                    // Called by the command that ends a page refresh; it stops the spinner started
                    // by the swipe in onCreateView, and does nothing if no refresh is showing.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public TwilioChatService getChatService() {
                    return chatService;
                }

                @Override
                public void evaluateChatScript(String script) {
                    webView.runJavascript(script);
                }

                @Override
                public void notifyAppLaunched() {
                    // The queued navigation is replayed before the queued script, and pageReady is
                    // set only afterwards, so later broadcasts go straight to the page.
                    if (pendingUrl != null) {
                        evaluateScript(String.format("bridgeService.navigate('%s');", pendingUrl));
                    }
                    if (pendingJs != null) {
                        evaluateScript(pendingJs);
                    }
                    pageReady = true;
                    pendingUrl = null;
                    pendingJs = null;
                }

                @Override
                public void evaluateScript(final String script) {
                    // Run on the main thread
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:" + script);
                        }
                    });
                }

                @Override
                public FragmentManager getFragmentManager() {
                    return WebViewFragment.this.getFragmentManager();
                }

                @Override
                public void loadPage(final String url, final boolean wipe) {
                    // Run on the main thread
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With wipe set, the WebView's cache, including files on disk, is
                            // cleared before the URL loads, so the page is fetched fresh.
                            if (wipe) {
                                webView.clearCache(true);
                            }
                            webView.loadUrl(url);
                        }
                    });
                }

                @Override
                public TwilioTelService getTelService() {
                    return telService;
                }
            });

            return true;
        }
        return false;
    }

    @Override
    public void onIncomingCall(String from) {
        webView.loadUrl("javascript:bridgeService.phoneIncomingCall();");
    }

    @Override
    public void onCallCancelled() {
        webView.loadUrl("javascript:bridgeService.phoneIncomingCancelled();");
    }

    @Override
    public void onMessageReceived(Channel channel, Message message) {
        String myIdentity = AppState.getInstance().getStore().getTwilioId();
        // Without a stored Twilio identity, the message is dropped rather than passed to the page,
        // because the own-message flag cannot be worked out.
        if (myIdentity == null) {
            return;
        }
        String body = escapeJsString(message.getMessageBody());
        // The third argument is true when the logged-in user wrote the message, so the page can
        // show it as the user's own.
        String js = String.format("bridgeService.addCMessage('%s', '%s', %b, '%s', %d);",
                escapeJsString(message.getAuthor()),
                body,
                myIdentity.equals(message.getAuthor()),
                message.getDateCreated(), 0);
        webView.runJavascript(js);

        // The message is marked consumed only when the main chat screen is open, so unread counts
        // stay correct for chats the user has not viewed.
        if (AppState.getInstance().isInMainChat()) {
            chatService.markAllMessagesConsumed();
        }
    }

    @Override
    public void onTypingStarted(final Channel channel, final Member typingMember) {
        // The typing member's user details are fetched asynchronously, and the page is told only
        // when that lookup succeeds; a failed lookup sends nothing.
        typingMember.getUserDescriptor(new CallbackListener<UserDescriptor>() {
            @Override
            public void onSuccess(UserDescriptor user) {
                typingUser = user;
                String js = String.format("javascript:bridgeService.typingStart('%s');", escapeJsString(user.getFriendlyName()));
                webView.loadUrl(js);
            }
        });
    }

    @Override
    public void onTypingEnded(final Channel channel, final Member typingMember) {
        typingMember.getUserDescriptor(new CallbackListener<UserDescriptor>() {
            @Override
            public void onSuccess(UserDescriptor user) {
                typingUser = user;
                String js = String.format("javascript:bridgeService.typingEnd('%s');", escapeJsString(user.getFriendlyName()));
                webView.loadUrl(js);
            }
        });
    }

    @Override
    public void onChannelChanged(Channel channel) {
        // The page receives the channel's unique name and a flag that is true only when the
        // channel status is JOINED.
        boolean joined = channel.getStatus() == Channel.ChannelStatus.JOINED;
        String js = String.format("javascript:bridgeService.chatComplete('%s', %b);",
                escapeJsString(channel.getUniqueName()), joined);
        webView.loadUrl(js);
    }

    @Override
    public void onInviteResponded(Channel channel, boolean accept, String member) {
        String js = String.format("javascript:bridgeService.chatInvite('%s', %b, '%s');",
                escapeJsString(channel.getUniqueName()), accept, escapeJsString(member));
        webView.loadUrl(js);
    }

    @Override
    public void onMemberIndexChanged(Channel channel, Member member, int prevIndex, int newIndex) {
        // Passes the previous and new index values unchanged, so the page can update its read
        // markers.
        String js = String.format("javascript:bridgeService.updateChatRead(%d, %d);", prevIndex, newIndex);
        webView.loadUrl(js);
    }

    @Override
    public void onConnected() {
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            webView.loadUrl("javascript:bridgeService.phoneConnected();");
        } else {
            // Below API 29, the hardware volume keys are switched to the voice call stream for the
            // length of the call, and onDisconnected and onDisconnectedWithError switch them back.
            getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            webView.loadUrl("javascript:bridgeService.phoneConnected();");
        }
    }

    @Override
    public void onDisconnected() {
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            webView.loadUrl("javascript:bridgeService.phoneDisconnected();");
        } else {
            getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            webView.loadUrl("javascript:bridgeService.phoneDisconnected();");
        }
    }
    @Override
    public void onCallReplaced() {
        // A replaced call uses the same page callback as a cancelled incoming call.
        webView.loadUrl("javascript:bridgeService.phoneIncomingCancelled();");
    }

    @Override
    public void onDisconnectedWithError(String message) {
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            webView.loadUrl("javascript:bridgeService.phoneDisconnectedError('" + escapeJsString(message) + "');");
        } else {
            getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            webView.loadUrl("javascript:bridgeService.phoneDisconnectedError('" + escapeJsString(message) + "');");
        }
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
                    || c == '&' || c == '%' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The services are null on a resume that happens before binding has finished; in that case
        // their own onServiceConnected calls start instead.
        if (chatService != null) {
            if (AppState.getInstance().isInMainChat()) {
                chatService.markAllMessagesConsumed();
            }
            chatService.start();
        }
        if (telService != null) {
            telService.start();
        }
    }
}
