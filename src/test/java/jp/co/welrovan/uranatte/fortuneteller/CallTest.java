/*
 * End-to-end tests of incoming voice calls. VoiceBackend places a call from a customer, pushOutbox
 * delivers the resulting push, and the tests watch how IncomingCallActivity, TwilioTelService and
 * the page bridge respond. Assertions read Host's log (server requests with their bodies, dialogs,
 * toasts, page scripts, activities started and finished) and VoiceBackend.callStatus. The R_ tests
 * drive TwilioTelService directly with intents built by voice(). Because did() drains the log, the
 * private until() keeps what it drains in the log field so that later assertions can still see it.
 */
package jp.co.welrovan.uranatte.fortuneteller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;
import com.twilio.voice.VoiceBackend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.welrovan.uranatte.fortuneteller.service.TwilioTelService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class CallTest extends AppTest {
    /**
     * Prefix of the finish callback request; the FinishStatus values the tests check are reject,
     * reset and diviner_finish.
     */
    private static final String FINISH = "POST /twilio/v1/share/finish_status_callback FinishStatus=";
    private String log = "";

    // J22: checkCall posts voice/check for this user
    @Test
    public void J22_checkCallPostsVoiceCheck() {
        login();
        host.link("app://checkCall");
        // The body is form-encoded, so "client:diviner1" appears as client%3Adiviner1; "-> 1" is
        // the logged server reply.
        assertHas(did(), "POST /twilio/v1/voice/check To=client%3Adiviner1 -> 1");
    }

    // J23: acceptIncoming accepts the ringing call
    @Test
    public void J23_acceptIncomingConnectsRingingCall() {
        login();
        String sid = call(CUSTOMER);
        host.link("app://acceptIncoming");
        assertEquals("connected", VoiceBackend.callStatus(sid));
        VoiceBackend.endCall("client:" + CUSTOMER);
        host.settle();
    }

    // J26: phone events reach the page
    @Test
    public void J26_phoneEventsReachPage() throws Exception {
        login();
        // The first call is cancelled before it is answered, and the cancel push is delivered
        // before the next call.
        VoiceBackend.cancel(call(CUSTOMER));
        host.pushOutbox();
        call(CUSTOMER);
        host.link("app://acceptIncoming");
        VoiceBackend.endCall("client:" + CUSTOMER);
        host.settle();
        call("cust2");
        host.link("app://acceptIncoming");
        // Reads the service's private call and its listener to simulate a dropped connection with
        // error code 31005.
        Call c = field(host.tel, "call");
        this.<Call.Listener>field(c, "listener").onDisconnected(c, new CallException(31005, "Connection lost"));
        host.settle();
        // the caller hung up before the answer reached it: the call fails to connect
        VoiceBackend.cancel(call("cust3"));
        host.link("app://acceptIncoming");
        assertFalse(host.tel.hasActiveCall());
        List<String> pages = new ArrayList<>();
        for (String l : lines(did())) {
            if (l.startsWith("page: javascript:bridgeService.phone")) {
                // 31 is the length of "page: " (6), "javascript:" (11) and "bridgeService." (14),
                // so the call itself is kept, for example "phoneConnected();".
                pages.add(l.substring(31));
            }
        }
        assertEquals(List.of("phoneIncomingCall();", "phoneIncomingCancelled();", "phoneIncomingCall();", "phoneConnected();",
            "phoneDisconnected();", "phoneIncomingCall();", "phoneConnected();", "phoneDisconnectedError('Connection lost');",
            "phoneIncomingCall();", "phoneDisconnectedError('Call is no longer ringing');"), pages);
    }

    // J31: a call push shows the incoming-call dialog with the caller's nickname, reports the invite, rings
    @Test
    public void J31_callPushShowsIncomingDialog() throws Exception {
        server.addUser(CUSTOMER, "Hanako");
        login();
        call(CUSTOMER);
        // The dialog lists the app name, then call_from with the nickname added on the server; the
        // invite callback carries the device token set by Host.
        assertHas(did(), "activity: .IncomingCallActivity", "dialog: " + host.app.getString(R.string.app_name) + " | "
            + host.app.getString(R.string.call_from, "Hanako"), "POST /twilio/v1/share/invite_callback InviteType=android&From=cust1&To=device-fcm-token");
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // The notification posted with id 3 must be on a channel that exists.
        assertNotNull(nm.getNotificationChannel(shadowOf(nm).getNotification(3).getChannelId()));
        assertTrue(host.front() instanceof IncomingCallActivity);
        assertTrue(this.<MediaPlayer>field(host.tel, "ringtonePlayer").isPlaying());
    }

    // J32: accept starts the reading, counts, follows the polled status, finishes; a start error rejects the call
    @Test
    public void J32_acceptRunsReadingUntilCompleted() {
        // Request from the customer for diviner 1, added before the call is accepted.
        server.addRequest(CUSTOMER, 1, null);
        login();
        String sid = call(CUSTOMER);
        host.click("btn_accept");
        assertHas(did(), "POST /diviner/v1/reading/start {\"user_twilio_id\":\"cust1\",\"diviner_id\":1,\"method\":1} -> {\"status_code\":200");
        assertEquals("connected", VoiceBackend.callStatus(sid));
        String zero = host.app.getString(R.string.calling_time, 0, 0);
        // zero is the counter text at 0:00, so this waits until the dialog shows elapsed time.
        until(() -> count() != null && !zero.equals(count()));
        server.setCallStatus(CUSTOMER, "hold");
        until(() -> log.contains("dialog: 保留中です"));
        // While the call is on hold, no dialog with the count view is showing.
        assertEquals(null, count());
        server.setCallStatus(CUSTOMER, "in-progress");
        until(() -> count() != null);
        server.setCallStatus(CUSTOMER, "completed");
        until(() -> log.contains("finished: IncomingCallActivity"));
        // These lines are searched in log rather than did(), because until() has already drained
        // them.
        assertHas(log, "POST /diviner/v1/reading/finish {\"reading_id\":1}", "page: javascript:bridgeService.showAfterMes('1')");
        // The call after the finished reading fails to start; the test expects a toast, a reject
        // report and a rejected call.
        String lost = call(CUSTOMER);
        host.click("btn_accept");
        assertHas(did(), "toast: " + host.app.getString(R.string.reading_cancel), FINISH + "reject&From=client%3Acust1");
        assertEquals("rejected", VoiceBackend.callStatus(lost));
    }

    // J33: declining (confirmed) reports reject, rejects the invite, ends the screen
    @Test
    public void J33_declineRejectsInvite() {
        login();
        String sid = call(CUSTOMER);
        // With no user added on the server, the dialog names the caller with unknown_name.
        assertHas(did(), host.app.getString(R.string.call_from, host.app.getString(R.string.unknown_name)));
        host.click("btn_reject");
        // btn_ok confirms the question that btn_reject brought up.
        host.click("btn_ok");
        assertHas(did(), FINISH + "reject&From=client%3Acust1&To=diviner1", "finished: IncomingCallActivity");
        assertEquals("rejected", VoiceBackend.callStatus(sid));
    }

    // J34: hanging up (confirmed) disconnects through the server, reports diviner_finish, ends the call; an ended screen stops polling
    @Test
    public void J34_hangUpEndsCall() {
        server.addRequest(CUSTOMER, 1, null);
        login();
        String sid = call(CUSTOMER);
        host.click("btn_accept");
        host.click("btn_hangup");
        host.click("btn_ok");
        assertHas(did(), "POST /twilio/v1/voice/disconnect from=client%3Acust1", FINISH + "diviner_finish&From=cust1",
            "finished: IncomingCallActivity");
        assertEquals("ended", VoiceBackend.callStatus(sid));
        // a screen the system ends during a call polls no more
        server.addRequest(CUSTOMER, 1, null);
        call(CUSTOMER);
        host.click("btn_accept");
        host.front().finish();
        // 4 s, all in real time, so the app's own timer threads would have had time to poll.
        host.waitFor(4);
        assertFalse(did().contains("call-status"));
    }

    // J35: a cancelled call ends the screen with a toast; a second call while one rings (back = its task clear) rejects both with reset
    @Test
    public void J35_cancelledOrSecondCallEndsScreen() {
        login();
        VoiceBackend.cancel(call(CUSTOMER));
        host.pushOutbox();
        assertHas(did(), "toast: " + host.app.getString(R.string.reading_cancel), "finished: IncomingCallActivity");
        String first = call(CUSTOMER);
        // The second call arrives while the first is still ringing.
        String second = call("cust2");
        host.back();
        assertHas(did(), FINISH + "reset&From=client%3Acust1&To=diviner1", "finished: IncomingCallActivity");
        assertEquals("rejected", VoiceBackend.callStatus(first));
        assertEquals("rejected", VoiceBackend.callStatus(second));
    }

    // J43: the will-expire timer fetches new chat and voice tokens, which replace the old ones' timers
    @Test
    public void J43_tokenExpiryFetchesNewTokens() {
        server.setTokenLifetimeMillis(600_000);
        login();
        host.waitFor(430);
        String all = did();
        // n occurrences of a text split the log into n + 1 parts, so this checks for one voice
        // token fetch and one chat token fetch in 430 s with a 600 s token lifetime.
        assertEquals(1, all.split("GET /twilio/v1/voice/token").length - 1);
        assertEquals(1, all.split("GET /twilio/v1/chat/token").length - 1);
        host.waitFor(300);
        // 300 more seconds pass without any further token fetch.
        assertFalse(did().contains("/token"));
    }

    // TwilioTelService's invite rules: duplicate ignored, second sid replaces both, rejected sid ignored, cancel only for the pending sid
    @Test
    public void R_telServiceInviteRules() {
        List<String> heard = new ArrayList<>();
        host.tel.addListener(new TwilioTelService.CallStateListener() {
            public void onConnected() { }
            public void onIncomingCall(String name) { heard.add(name); }
            public void onDisconnected() { }
            public void onDisconnectedWithError(String message) { }
            public void onCallCancelled() { heard.add("cancelled"); }
            public void onCallReplaced() { heard.add("replaced"); }
        });
        String a = VoiceBackend.call("client:a", DIVINER);
        String b = VoiceBackend.call("client:b", DIVINER);
        String c = VoiceBackend.call("client:c", DIVINER);
        // The same sid twice produces one onIncomingCall.
        host.tel.handleIncomingCallIntent(voice("call", a, "client:a"));
        host.tel.handleIncomingCallIntent(voice("call", a, "client:a"));
        assertEquals(List.of("client:a"), heard);
        // A new sid while another is pending reports reset for the first, rejects both and reports
        // replaced.
        host.tel.handleIncomingCallIntent(voice("call", b, "client:b"));
        host.settle();
        assertHas(did(), FINISH + "reset&From=client%3Aa&To=diviner1");
        assertEquals("rejected", VoiceBackend.callStatus(a));
        assertEquals("rejected", VoiceBackend.callStatus(b));
        assertFalse(host.tel.hasActiveCall());
        // b was already rejected, so it is ignored; c becomes the pending call, and the cancel for
        // a, which is not pending, leaves c active.
        host.tel.handleIncomingCallIntent(voice("call", b, "client:b"));
        host.tel.handleIncomingCallIntent(voice("call", c, "client:c"));
        host.tel.handleCancelCallIntent(voice("cancel", a, "client:a"));
        assertTrue(host.tel.hasActiveCall());
        // Cancelling the pending sid is heard; the same sid arriving again afterwards is ignored
        // and leaves no active call.
        host.tel.handleCancelCallIntent(voice("cancel", c, "client:c"));
        host.tel.handleIncomingCallIntent(voice("call", c, "client:c"));
        assertEquals(List.of("client:a", "replaced", "client:c", "cancelled"), heard);
        assertFalse(host.tel.hasActiveCall());
    }

    // TwilioTelService's ringtone (as a device's player, which refuses calls in a wrong state): it rings for the next
    // invite after its last play, and stays silent when the invite is cancelled or accepted before the tone is prepared
    @Test
    public void R_telServiceRingtone() throws Exception {
        MediaPlayer player = field(host.tel, "ringtonePlayer");
        // The player now acts on calls made in the wrong state as a device's player would, instead
        // of accepting them.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        String a = VoiceBackend.call("client:a", DIVINER);
        host.tel.handleIncomingCallIntent(voice("call", a, "client:a"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(player.isPlaying());
        host.tel.handleCancelCallIntent(voice("cancel", a, "client:a"));
        String b = VoiceBackend.call("client:b", DIVINER);
        host.tel.handleIncomingCallIntent(voice("call", b, "client:b"));
        // Cancelled before the tone could be prepared, so it must stay silent after the settle.
        host.tel.handleCancelCallIntent(voice("cancel", b, "client:b"));
        host.settle();
        assertFalse(player.isPlaying());
        String c = VoiceBackend.call("client:c", DIVINER);
        host.tel.handleIncomingCallIntent(voice("call", c, "client:c"));
        // Accepted before the tone is prepared: no ringing, and the call connects.
        host.tel.acceptCall();
        host.settle();
        assertFalse(player.isPlaying());
        assertEquals("connected", VoiceBackend.callStatus(c));
    }

    private String call(String customer) {
        // The sid identifies the call in later VoiceBackend calls and status checks.
        String sid = VoiceBackend.call("client:" + customer, DIVINER);
        host.pushOutbox();
        return sid;
    }

    /**
     * Turns a push-shaped map into the CallInvite or CancelledCallInvite, which
     * Voice.handleMessage parses, and puts it in the intent under the extra key that matches its
     * type.
     */
    private Intent voice(String type, String sid, String from) {
        Intent i = new Intent();
        Voice.handleMessage(host.app, Map.of("twi_message_type", "twilio.voice." + type, "twi_call_sid", sid, "twi_from", from, "twi_to", DIVINER),
            new MessageListener() {
                public void onCallInvite(CallInvite invite) {
                    i.putExtra("KEY_INCOMING_CALL_MESSAGE", invite);
                }

                public void onCancelledCallInvite(CancelledCallInvite cancelled, CallException e) {
                    i.putExtra("KEY_INCOMING_CALL_CANCEL_MESSAGE", cancelled);
                }
            });
        return i;
    }

    /**
     * Each round waits 0.3 s, all in real time, and appends the drained lines to log; after 20 s
     * it fails with the collected log as the message.
     */
    private void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(log, System.currentTimeMillis() < end);
            host.waitFor(0.3);
            log += did() + "\n";
        }
    }

    /**
     * Returns the text of the count view in the first showing dialog that has one, or null when no
     * such dialog is shown.
     */
    private static String count() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.count) != null) {
                return ((TextView) d.findViewById(R.id.count)).getText().toString();
            }
        }
        return null;
    }
}
