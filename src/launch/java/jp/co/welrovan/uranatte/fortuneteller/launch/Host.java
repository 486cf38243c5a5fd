/*
 * Drives the app under Robolectric as the device and system would. The constructor resets the
 * static state that would otherwise carry over between runs in one JVM: the shared ApiServer, the
 * chat and voice backends, recorded pages, Firebase, AppState and the LocalBroadcastManager
 * singleton. It also registers both services for binding. Each action (launch, link, push, click,
 * back, waitFor) ends in settle(). settle() alternates idling the main looper with dispatch(),
 * which hands started service intents to the held service instances and starts or tears down
 * activities. It keeps going until the app is quiet, then record() appends what changed to a log
 * that take() drains. launch() must come before anything that uses front(), main() or page().
 */
package jp.co.welrovan.uranatte.fortuneteller.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.chat.ChatBackend;
import com.twilio.voice.VoiceBackend;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import jp.co.welrovan.uranatte.fortuneteller.MainActivity;
import jp.co.welrovan.uranatte.fortuneteller.R;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.fcm.AppFirebaseMessagingService;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioTelService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/**
 * Does the host's part for the app under Robolectric: the server stand-in, the services handed to
 * bindService/startService as Android would, activities started, pushes delivered, taps, and a log
 * of what the app did. Used by ./start and by the tests.
 */
public class Host {
    /**
     * Written into the app's store as both FCM and GCM token, so server requests made by the app
     * carry it, for example as To=device-fcm-token in the invite callback.
     */
    public static final String FCM_TOKEN = "device-fcm-token";
    /**
     * Static so that every Host in the process shares one ApiServer on one port; created lazily by
     * server().
     */
    private static ApiServer server;

    public final Application app = RuntimeEnvironment.getApplication();
    public final TwilioTelService tel;
    public final TwilioChatService chat;
    /**
     * The back stack of activities: the last entry is the front one, and launch() puts
     * MainActivity at index 0.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Built on the first push and reused for later ones.
     */
    private AppFirebaseMessagingService fcm;
    private final List<String> log = new ArrayList<>();
    /**
     * Dialogs and notifications already logged, so each one produces a single log line for the
     * life of this Host.
     */
    private final Set<Object> seen = new HashSet<>();
    /**
     * Server request count seen by the previous settle pass; a change marks the app as busy.
     */
    private int servedSeen;
    /**
     * How many server requests have already been written to the log; record() advances it.
     */
    private int servedLogged;
    private int toastsSeen;
    /**
     * Incremented before each onStartCommand, so the first start gets id 1.
     */
    private int startId;

    /** The server stand-in on the port of url_base_api, started once per process, emptied per launch. */
    public static ApiServer server() {
        if (server == null) {
            server = new ApiServer();
            try {
                server.start(android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url_base_api)).getPort());
            } catch (java.io.IOException e) {
                // Wrapped so that server() and the constructor need not declare IOException.
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public Host() {
        // The server outlives each Host, so its users, requests and log are emptied here.
        server().reset();
        ChatBackend.reset();
        VoiceBackend.reset();
        PageRecorder.LOADED.clear();
        FirebaseApp.clearInstancesForTest();
        // a new process: no screen of an earlier run is resumed or listens for local broadcasts
        AppState.getInstance().setActivity(null);
        AppState.getInstance().setCurrentChat(null);
        try {
            // Clearing the private singleton field makes the next getInstance build a new manager,
            // so receivers registered by earlier activities no longer get broadcasts; if the field
            // is missing, construction fails with IllegalStateException.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // the ringtone a device has
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // the FCM token the device would have (Firebase gives none under Robolectric)
        AppState.getInstance().getStore().setFcmToken(FCM_TOKEN);
        AppState.getInstance().getStore().setGcmToken(FCM_TOKEN);
        // These same instances get onBind here and onStartCommand in dispatch(), so a bound
        // service and a started service share one object, as on a device.
        tel = bindable(TwilioTelService.class, Robolectric.buildService(TwilioTelService.class).create().get());
        chat = bindable(TwilioChatService.class, Robolectric.buildService(TwilioChatService.class).create().get());
    }

    private <S extends Service> S bindable(Class<S> cls, S service) {
        Intent intent = new Intent(app, cls);
        // Calls onBind once, and maps an Intent for cls to the returned binder, so the app's
        // bindService connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /** Starts MainActivity from the launcher, as Android would. */
    public Host launch() {
        // setup() takes the activity through create, start, resume and visible before settling.
        activities.add(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        return this;
    }

    public Activity front() {
        // Null before launch() and after every activity has finished; click() and back() use it
        // directly.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    public MainActivity main() {
        return (MainActivity) activities.get(0).get();
    }

    public WebView page() {
        return main().findViewById(R.id.webview);
    }

    /** A link the page follows: the WebViewClient decides, as the WebView would. Returns whether the app took it. */
    public boolean link(String url) {
        // Asks the app's WebViewClient directly: true means the app handled the URL, false means
        // the WebView would have loaded it. The settle afterwards lets what the app started run.
        boolean taken = shadowOf(page()).getWebViewClient().shouldOverrideUrlLoading(page(), url);
        settle();
        return taken;
    }

    /** A push as FCM delivers it. */
    public void push(Map<String, String> data) {
        if (fcm == null) {
            fcm = Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
        }
        Bundle bundle = new Bundle();
        // Set before the data entries, so a data key named "from" replaces this value.
        bundle.putString("from", "fcm");
        for (Map.Entry<String, String> e : data.entrySet()) {
            bundle.putString(e.getKey(), e.getValue());
        }
        // Runs on the calling thread, as a plain method call.
        fcm.onMessageReceived(new RemoteMessage(bundle));
        settle();
    }

    /** Delivers what the chat and voice stand-ins queued for this device. */
    public void pushOutbox() {
        // Chat pushes are delivered before voice pushes, each group in its queue's order.
        List<Map<String, String>> pushes = new ArrayList<>(ChatBackend.takePushes());
        pushes.addAll(VoiceBackend.takePushes());
        for (Map<String, String> p : pushes) {
            push(p);
        }
    }

    /** Taps the view with that id name in the dialog in front, else in the activity in front. */
    public void click(String idName) {
        // An unknown name yields id 0, which matches no view, so it ends in the exception below.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = null;
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest dialog first, and only those still showing; the first one containing the id wins
        // over the activity.
        for (int i = dialogs.size() - 1; i >= 0 && view == null; i--) {
            if (dialogs.get(i).isShowing()) {
                view = dialogs.get(i).findViewById(id);
            }
        }
        if (view == null) {
            view = front().findViewById(id);
        }
        if (view == null) {
            throw new IllegalStateException("no view " + idName + " on the screen");
        }
        view.performClick();
        settle();
    }

    public void back() {
        front().onBackPressed();
        settle();
    }

    /** Lets time pass on the app's clock (timers, polling); its last 5 s pass in real time too, for the app's own timer threads. */
    public void waitFor(double seconds) {
        // Example: waitFor(430) gives ms=430000 and real=5000, so 425000 ms pass at once on the
        // looper clock and the last 5 s pass in real time. waitFor(0.3) passes all 300 ms in real
        // time.
        long ms = (long) (seconds * 1000);
        long real = Math.min(ms, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms - real));
        long start = System.currentTimeMillis();
        for (long done = 0; done < real; ) {
            sleep(20);
            // Clamped so the looper clock never runs ahead of real time, and the last step adds
            // exactly the remainder up to real.
            long now = Math.min(real, System.currentTimeMillis() - start);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
            done = now;
            dispatch();
        }
        settle();
    }

    /** Runs the main looper, the started services and activities until the app is quiet for a while. */
    public void settle() {
        // quiet holds the time of the last busy pass; end caps the whole settle at 15 s.
        long quiet = System.currentTimeMillis();
        long end = quiet + 15000;
        // Stops once 300 ms pass with no busy pass, or when the 15 s cap is reached, whichever
        // comes first.
        while (System.currentTimeMillis() - quiet < 300 && System.currentTimeMillis() < end) {
            // Read before idle(), so pending looper work counts as activity for this pass.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= dispatch();
            // background tasks of the app (a hung one counts for a few seconds only)
            busy |= ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 && end - System.currentTimeMillis() > 12000;
            // Compared before servedSeen is updated, so a request that arrives between passes is
            // counted once.
            busy |= server().requests().size() != servedSeen;
            servedSeen = server().requests().size();
            if (busy) {
                quiet = System.currentTimeMillis();
            } else {
                sleep(10);
            }
        }
        // Runs once per settle, so the log groups its lines by kind (pages, dialogs, toasts,
        // notifications, server requests), not in the order the events happened.
        record();
    }

    /**
     * Returns true if it handled any started service, started activity or finishing activity.
     */
    private boolean dispatch() {
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            String cls = intent.getComponent().getClassName();
            // Only the two known services are started; any other service intent is taken off the
            // queue and dropped.
            Service service = cls.equals(TwilioTelService.class.getName()) ? tel : cls.equals(TwilioChatService.class.getName()) ? chat : null;
            if (service != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            busy = true;
            // Intents with an action but no component are still logged here, while startActivity()
            // ignores them.
            if (intent.getComponent() == null && intent.getAction() == null) {
                continue; // an empty intent: nothing is started
            }
            log.add("activity: " + describe(intent));
            startActivity(intent);
        }
        // Walks from the end, so removing entry i leaves the indices still to visit unchanged.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().isFinishing()) {
                busy = true;
                log.add("finished: " + c.get().getClass().getSimpleName());
                // Taken before the removal, because afterwards the size has changed.
                boolean wasFront = i == activities.size() - 1;
                c.pause().stop().destroy();
                activities.remove(i);
                if (wasFront && !activities.isEmpty()) {
                    // Only when the front activity goes does the new last one resume, as the
                    // activity below it would on a device.
                    activities.get(activities.size() - 1).resume();
                }
            }
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        // Components of other packages, and action-only intents such as a mail intent, are logged
        // but not launched.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The first non-finishing instance of the class anywhere in the stack gets onNewIntent;
        // the stack order is not changed.
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get().getClass() == cls && !c.get().isFinishing()) {
                // singleTop (and the task's MainActivity): the running one gets the intent
                c.newIntent(intent);
                return;
            }
        }
        if (!activities.isEmpty()) {
            // The old front is only paused, not stopped, before the new activity goes on top.
            activities.get(activities.size() - 1).pause();
        }
        activities.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private void record() {
        for (int i = 0; i < PageRecorder.LOADED.size(); i++) {
            log.add("page: " + PageRecorder.LOADED.get(i));
        }
        PageRecorder.LOADED.clear();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Set.add returns false for a dialog already logged, so a dialog that stays open
            // across several settles is logged once.
            if (d.isShowing() && seen.add(d)) {
                List<String> texts = new ArrayList<>();
                // Its visible texts are joined with " | ", for example "dialog: Title | Message |
                // OK".
                texts(d.getWindow().getDecorView(), texts);
                log.add("dialog: " + String.join(" | ", texts));
            }
        }
        // Only a change in the count is detected, so when several toasts appear between records
        // only the latest one's text is logged.
        if (ShadowToast.shownToastCount() != toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            log.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (seen.add(n)) {
                // A missing title or text extra is printed as "null".
                log.add("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        List<?> served = server().requests();
        for (; servedLogged < served.size(); servedLogged++) {
            log.add("server: " + served.get(servedLogged));
        }
    }

    /**
     * Depth-first, skipping any view that is not VISIBLE together with its subtree, and skipping
     * empty TextViews; buttons are TextViews, so their labels appear too.
     */
    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        // Uses the component's short class name (for example ".IncomingCallActivity"), otherwise
        // the action, then the data and every extra as key=value.
        sb.append(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction());
        if (intent.getData() != null) {
            sb.append(' ').append(intent.getData());
        }
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                sb.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return sb.toString();
    }

    /** What the app did since the last call, a line each. */
    public List<String> take() {
        // Copied before clearing, so a second call with nothing new returns an empty list.
        List<String> out = new ArrayList<>(log);
        log.clear();
        return out;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; the sleep may then end early.
            Thread.currentThread().interrupt();
        }
    }
}
