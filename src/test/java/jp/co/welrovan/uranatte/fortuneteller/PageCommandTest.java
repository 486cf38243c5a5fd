package jp.co.welrovan.uranatte.fortuneteller;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import jp.co.welrovan.uranatte.fortuneteller.app.AppConfig;
import jp.co.welrovan.uranatte.fortuneteller.bridge.command.BridgeCommand;
import jp.co.welrovan.uranatte.fortuneteller.bridge.command.UnknownCommand;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class PageCommandTest extends AppTest {

    @Override
    @Before
    public void createHost() {
        super.createHost();
        host.launch().take();
    }

    // J15: sendMail opens the mail composer with to, subject and body
    @Test
    public void J15_sendMailOpensComposer() {
        // to arrives URL-encoded and must be decoded into the mailto address.
        assertHas(run("app://sendMail?to=a%40b.jp&subject=Hi&body=Text"), "activity: android.intent.action.SENDTO mailto:a@b.jp",
                "android.intent.extra.SUBJECT=Hi", "android.intent.extra.TEXT=Text");
    }

    // J16: showBrowser views the url
    @Test
    public void J16_showBrowserViewsUrl() {
        assertHas(run("app://showBrowser?url=https%3A%2F%2Fx.jp%2Fa"), "activity: android.intent.action.VIEW https://x.jp/a");
    }

    // J17: sendSetting opens this app's settings screen
    @Test
    public void J17_sendSettingOpensAppSettings() {
        assertHas(run("app://sendSetting"), "activity: android.settings.APPLICATION_DETAILS_SETTINGS package:" + host.app.getPackageName());
    }

    // J18: reload loads url_app again with the cache wiped
    @Test
    public void J18_reloadWipesCacheAndLoadsApp() {
        // Reload must load url_app again and clear the WebView cache including disk files.
        assertTrue(lines(run("app://reload")).contains("page: " + AppConfig.urlApp));
        assertTrue(shadowOf(host.page()).didClearCacheIncludeDiskFiles());
    }

    // J19: checkPermission: other command 1; not yet -> dialog, then the OS says 2 or 1; refused for good 3; granted 1
    @Test
    public void J19_checkPermission() {
        // Any command other than mic answers 1 at once, with no dialog.
        assertHas(run("app://checkPermission?command=camera"), "resPermission('camera', 1)");
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        pm.setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        // Rationale on: the dialog shows, OK is tapped and the OS request is denied, giving 2.
        assertHas(ask(false), "dialog: 通話にはマイクの許可が必要です | OK", "resPermission('mic', 2)");
        pm.setShouldShowRequestPermissionRationale(RECORD_AUDIO, false);
        // Rationale off after a denial counts as refused for good: 3, without asking.
        assertHas(mic(), "resPermission('mic', 3)");
        pm.setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        // Granted during the OS request gives 1.
        assertHas(ask(true), "resPermission('mic', 1)");
        String granted = mic();
        assertHas(granted, "resPermission('mic', 1)");
        // Once granted, mic answers 1 straight away and shows no dialog.
        assertFalse(granted.contains("dialog:"));
    }

    // J20: isPushEnabled answers whether notifications are on
    @Test
    public void J20_isPushEnabled() {
        assertHas(run("app://isPushEnabled"), "resIsPushEnabled(true)");
        shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertHas(run("app://isPushEnabled"), "resIsPushEnabled(false)");
    }

    // J24: appLaunched flushes a kept navigation once; an unknown command does nothing; a non-app link is loaded normally
    @Test
    public void J24_appLaunchedUnknownAndOtherLinks() {
        // A navigation request that arrives before appLaunched must be kept, not sent to the page.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("ACTION_REQUEST_WEBVIEW").putExtra("KEY_WEBVIEW_SEND_URL", "/x"));
        host.settle();
        assertEquals("", did());
        // appLaunched sends the kept navigation once; a second appLaunched sends nothing.
        assertEquals("page: javascript:bridgeService.navigate('/x');", run("app://appLaunched"));
        assertEquals("", run("app://appLaunched"));
        assertTrue(host.link("app://nosuch?a=1"));
        assertFalse(host.link("https://x.jp/login"));
        assertEquals("", did());
    }

    // BridgeCommand.create: each host to its command, an unknown host to UnknownCommand, another scheme to null
    @Test
    public void createDispatchesByHost() {
        for (String h : ("appLaunched login logout chatInit chatClose sendCMessage chatTyping chatComplete getChatUnread isExistChatUnread"
                + " sendMail showBrowser reload checkPermission sendSetting isPushEnabled refreshPageFinish serverLog checkCall acceptIncoming").split(" ")) {
            // Expected class name is the host with its first letter capitalised plus Command, e.g.
            // chatInit gives ChatInitCommand; sendCMessage is the one exception and maps to
            // SendChatMessageCommand.
            String cls = h.equals("sendCMessage") ? "SendChatMessage" : Character.toUpperCase(h.charAt(0)) + h.substring(1);
            assertEquals(cls + "Command", BridgeCommand.create(Uri.parse("app://" + h + "?a=1")).getClass().getSimpleName());
        }
        // Host matching is case-sensitive: Login does not reach the login command.
        assertEquals(UnknownCommand.class, BridgeCommand.create(Uri.parse("app://Login")).getClass());
        assertNull(BridgeCommand.create(Uri.parse("https://x.jp/login")));
    }

    private String run(String link) {
        host.link(link);
        return did();
    }

    private String mic() {
        return run("app://checkPermission?command=mic");
    }

    // the mic dialog's OK, then the OS asks and the user answers
    private String ask(boolean grant) {
        // Shows the mic dialog and taps OK; when grant is true the permission is granted in the
        // shadow before the answer comes back.
        String all = mic();
        host.click("btn_ok");
        if (grant) {
            shadowOf(host.app).grantPermissions(RECORD_AUDIO);
        }
        Intent asked = shadowOf(host.main()).getNextStartedActivityForResult().intent;
        // The OS request must ask for RECORD_AUDIO alone.
        assertEquals(List.of(RECORD_AUDIO), List.of(asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        // The answer carries 0 (granted) or -1 (denied) in the permission results extra, as the OS
        // would send it.
        shadowOf(host.main()).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                new String[] {RECORD_AUDIO}).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant ? 0 : -1}));
        host.settle();
        return all + did();
    }
}
