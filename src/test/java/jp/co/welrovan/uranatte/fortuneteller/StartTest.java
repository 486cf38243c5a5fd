/*
 * Robolectric tests of app start-up and its surroundings: page load and HTTP auth, the offline
 * retry dialog, the back-key confirmation, page navigation by intent, pull to refresh, the boot
 * and install receiver, the foreground services and token errors. Most tests call host.launch and
 * then check the text lines from did(). Start intents for services are read by draining the shadow
 * application's queue, so each read sees only the starts since the previous one.
 */
package jp.co.welrovan.uranatte.fortuneteller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.HttpAuthHandler;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrovan.uranatte.fortuneteller.app.AppConfig;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.fcm.AppFirebaseMessagingService;
import jp.co.welrovan.uranatte.fortuneteller.service.AppReceiver;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioTelService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    // J1: the page is loaded from url_app with ?time=, both services are bound and started, the log setting is asked
    @Test
    public void J1_launchLoadsPageAndStartsServices() {
        server.setLogSetting("1");
        host.launch();
        String all = did();
        assertHas(all, "page: " + AppConfig.urlApp + "?time=", "server: GET /setting/log.txt -> 1");
        assertTrue(AppState.getInstance().isVisible());
        // At least two connections must be bound, one for each of the tel and chat services.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().size() >= 2);
        assertNotNull(shadowOf(host.tel).getLastForegroundNotification());
        assertNotNull(shadowOf(host.chat).getLastForegroundNotification());
        // the app's credentials answer an auth challenge of the app's own host only
        List<String> auth = new ArrayList<>();
        // A foreign host is tried first and then the app's own host; the order matters for the
        // expected list.
        for (String h : new String[] {"other.example", Uri.parse(AppConfig.urlApp).getHost()}) {
            shadowOf(host.page()).getWebViewClient().onReceivedHttpAuthRequest(host.page(), new HttpAuthHandler() {
                public void proceed(String user, String password) { auth.add(h + " " + user); }
                public void cancel() { auth.add(h + " cancel"); }
            }, h, "realm");
        }
        assertEquals(List.of("other.example cancel", "127.0.0.1 " + host.app.getString(R.string.auth_user)), auth);
    }

    // J1: offline, a dialog whose button tries again
    @Test
    public void J1_offlineDialogRetries() {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the real network info so it can be restored before the retry.
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        host.launch();
        String all = did();
        assertHas(all, "dialog: Not connected to the internet! | はい");
        assertFalse(all.contains("page:"));
        // The network comes back before the button is pressed, so the retry finds a connection and
        // loads the page.
        shadowOf(cm).setActiveNetworkInfo(net);
        button(DialogInterface.BUTTON_POSITIVE);
        assertHas(did(), "page: " + AppConfig.urlApp + "?time=");
    }

    // J2: the back key asks; いいえ stays, はい finishes
    @Test
    public void J2_backAsksBeforeFinishing() {
        host.launch();
        host.back();
        assertHas(did(), "を終了しますか？", "はい", "いいえ");
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(did().contains("finished"));
        host.back();
        button(DialogInterface.BUTTON_POSITIVE);
        assertHas(did(), "finished: MainActivity");
    }

    // J3: intents to MainActivity reach the page: kept until appLaunched, then at once
    @Test
    public void J3_intentOpensPage() {
        // Intents must be held until the page reports appLaunched.
        host.launch().take();
        // The path query parameter becomes a navigate call.
        deliver(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.jp/?path=/chat/a")));
        deliver(new Intent("ACTION_REQUEST_WEBVIEW").putExtra("KEY_WEBVIEW_EVAL_JS", "f()"));
        assertFalse(did().contains("page:"));
        // appLaunched releases the held intents, and the assertion expects them in the order they
        // were sent.
        host.link("app://appLaunched");
        assertHas(did(), "page: javascript:bridgeService.navigate('/chat/a');", "page: javascript:f()");
        // After appLaunched, an intent goes to the page at once.
        deliver(new Intent("ACTION_REQUEST_WEBVIEW").putExtra("KEY_WEBVIEW_SEND_URL", "/b"));
        assertHas(did(), "page: javascript:bridgeService.navigate('/b');");
    }

    // J4: pull to refresh asks the page; refreshPageFinish stops the spinner
    @Test
    public void J4_pullToRefresh() throws Exception {
        host.launch();
        SwipeRefreshLayout layout = (SwipeRefreshLayout) host.page().getParent();
        // setRefreshing(true) alone does not call the refresh listener, so the private listener is
        // fetched and called by hand to imitate a pull.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        host.settle();
        assertHas(did(), "page: javascript:bridgeService.refreshPage();");
        host.link("app://refreshPageFinish");
        assertFalse(layout.isRefreshing());
    }

    // J40: boot completed, sent as the system does, and this app's install start both services; another package's install doesn't
    @Test
    public void J40_receiverStartsServices() {
        // An install of another package must start no service; the call also drains any start left
        // in the queue.
        assertEquals(List.of(), broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other"))));
        List<String> both = List.of(TwilioTelService.class.getName(), TwilioChatService.class.getName());
        // Sent through the application rather than by calling onReceive directly, so the receiver
        // has to be reached the way the system would deliver it.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(both, started());
        assertEquals(both, broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + host.app.getPackageName()))));
    }

    // J41: both services run in the foreground with their notification; a destroyed service starts itself again
    @Test
    public void J41_servicesForegroundAndRestart() {
        host.launch();
        for (Service s : new Service[] {host.tel, host.chat}) {
            Notification n = shadowOf(s).getLastForegroundNotification();
            // Both services share foreground notification id 10000.
            assertEquals(10000, shadowOf(s).getLastForegroundNotificationId());
            assertEquals("システム処理用の通知です。アプリ再起動で消えます。", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // Calling onDestroy directly must queue exactly one start, of the same service class.
            s.onDestroy();
            assertEquals(List.of(s.getClass().getName()), started());
        }
    }

    // J42: a token request that fails (server not reachable) is, after its retries, a dialog on the screen in front, else a notification
    @Test
    public void J42_tokenErrorShowsMessage() throws Exception {
        host.launch();
        // With the server down, every token request fails until its retries are used up.
        server.stop();
        try {
            host.link("app://login?id=1&twilio_id=" + DIVINER + "&token=t1");
            String voice = host.app.getString(R.string.error_get_voice_token);
            assertAfterRetries("dialog: " + host.app.getString(R.string.error_get_chat_token) + " | 閉じる", "dialog: " + voice + " | 閉じる");
            // Back and the positive button finish MainActivity, so with no screen in front the
            // next error must become a notification.
            host.back();
            button(DialogInterface.BUTTON_POSITIVE);
            // A new FCM token makes the app fetch a voice token again, which fails as well.
            Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onNewToken("fcm-2");
            assertAfterRetries("notification: " + host.app.getString(R.string.app_name) + " / " + voice);
        } finally {
            // The server is restarted on the API port even when an assertion fails.
            server.start(Uri.parse(AppConfig.urlBaseApi).getPort());
        }
    }

    /** Lets the retry delays pass until the app did all parts. */
    private void assertAfterRetries(String... parts) {
        // Runs at most 30 rounds, each moving the main looper clock on 2 seconds, which covers 60
        // seconds of retry delays. It stops early once every part has been seen, and the final
        // assertHas then reports the whole collected text.
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 30 && !Arrays.stream(parts).allMatch(p -> all.indexOf(p) >= 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            host.settle();
            all.append(did()).append('\n');
        }
        assertHas(all.toString(), parts);
    }

    private void deliver(Intent intent) {
        // The intent is started from the application context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK when an activity is started from outside an activity.
        host.app.startActivity(intent.setClass(host.app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
    }

    private List<String> broadcast(Intent intent) {
        // Calls onReceive directly, skipping broadcast delivery, and returns the service starts
        // that this caused.
        new AppReceiver().onReceive(host.app, intent);
        return started();
    }

    private List<String> started() {
        List<String> names = new ArrayList<>();
        // Draining the queue here means each call reports only the starts made since the previous
        // call.
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }
}
