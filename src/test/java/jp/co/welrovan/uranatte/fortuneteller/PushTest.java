/*
 * Robolectric tests of how the app reacts to push data: chat invites, new chat messages, dialog
 * pushes, receipt tokens, plain notifications, FCM token renewal and incoming calls. Pushes arrive
 * either through host.push or by handing a RemoteMessage straight to a freshly built
 * AppFirebaseMessagingService. Invites are created on ChatBackend and flushed with
 * host.pushOutbox. Each test calls login first, and the override here waits for chat push
 * registration. Results are read back as text lines from did(), from the shadow
 * NotificationManager, from shared preferences and from ChatBackend's channel state.
 */
package jp.co.welrovan.uranatte.fortuneteller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.twilio.chat.ChatBackend;
import com.twilio.chat.ChatClient;
import com.twilio.chat.ChatClientListener;
import com.twilio.voice.VoiceBackend;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.dialog.ProgressDialog;
import jp.co.welrovan.uranatte.fortuneteller.fcm.AppFirebaseMessagingService;
import jp.co.welrovan.uranatte.fortuneteller.launch.Host;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    /**
     * Polls through until, appending each did() result plus a newline inside the condition itself,
     * so output from every poll is kept and not only the last one. It returns the whole text once
     * part appears, which lets callers also assert on lines produced before the awaited one.
     */
    private String did(String part) {
        StringBuilder all = new StringBuilder();
        until(host, () -> all.append(did()).append('\n').indexOf(part) >= 0);
        return all.toString();
    }

    private static Object chatPushToken() {
        return ChatBackend.pushToken(DIVINER);
    }

    /**
     * Tests send pushes right after login, so this waits past the superclass login until
     * ChatBackend holds Host.FCM_TOKEN for DIVINER, meaning chat push registration has finished.
     */
    @Override
    protected void login() {
        super.login();
        until(host, () -> Host.FCM_TOKEN.equals(chatPushToken()));
    }

    /**
     * Builds and creates a new service instance on every call, so onCreate runs each time and no
     * instance is shared between deliveries.
     */
    private AppFirebaseMessagingService fcm() {
        return Robolectric.buildService(AppFirebaseMessagingService.class).create().get();
    }

    /**
     * Copies every entry into a Bundle as a string and calls onMessageReceived directly, instead
     * of going through host.push.
     */
    private void deliver(Map<String, String> data) {
        Bundle b = new Bundle();
        data.forEach(b::putString);
        fcm().onMessageReceived(new RemoteMessage(b));
    }

    /**
     * CUSTOMER creates the channel and invites DIVINER, and pushOutbox then delivers the push this
     * queues; the channel sid is returned.
     */
    private String invite(String room) {
        String sid = ChatBackend.createAndInvite(room, CUSTOMER, DIVINER, null);
        host.pushOutbox();
        return sid;
    }

    /**
     * channel_id is the same CH9 for every room, so the tests tell chats apart only by
     * channel_title.
     */
    private static Map<String, String> message(String room) {
        return Map.of("twi_message_type", "twilio.channel.new_message", "channel_title", room, "twi_body", "hi",
                "author", CUSTOMER, "channel_id", "CH9");
    }

    private String str(int id) {
        return host.app.getString(id);
    }

    private NotificationManager nm() {
        return host.app.getSystemService(NotificationManager.class);
    }

    // J5: pushes that come while MainActivity is not in front are saved; when it resumes each opens again once (a call through Voice), not on the next resume
    @Test
    public void J5_pushesWhileBehindReopenedOnResume() {
        String[] names = {"tel_invite", "request", "chat_response"};
        login();
        // Back, then the positive button of the quit dialog, leaves MainActivity out of front, so
        // the pushes below take the behind path.
        host.back();
        button(DialogInterface.BUTTON_POSITIVE);
        host.push(message("room1"));
        host.push(Map.of("dlg", "true", "url", "/request/7", "message", "new request"));
        host.take();
        String sid = VoiceBackend.call("client:" + CUSTOMER, DIVINER);
        host.pushOutbox();
        List<String> opened = new ArrayList<>();
        String calls = did();
        // Keeps only the second word of each "activity: " line, which is the started class.
        for (String l : lines(calls)) {
            if (l.startsWith("activity: ")) {
                opened.add(l.split(" ")[1]);
            }
        }
        // only the new MainActivity's page, not the finished one's
        assertEquals(1, lines(calls).stream().filter(l -> l.contains("phoneIncomingCall")).count());
        // Sorting makes the comparison independent of the order in which the screens opened.
        opened.sort(null);
        // MainActivity: the call's own start, then its saved intent; the saved call itself through Voice again
        assertEquals(List.of(".ChatDialogActivity", ".IncomingCallActivity", ".MainActivity", ".MainActivity", ".NotificationDialogActivity"), opened);
        // Every store of saved pushes must be empty after the replay, otherwise the next resume
        // would open them again.
        for (String n : names) {
            assertTrue(n, host.app.getSharedPreferences(n, 0).getAll().isEmpty());
        }
        // Ending the call finishes IncomingCallActivity; if any saved push were replayed again on
        // this resume, an "activity: " line would show up.
        VoiceBackend.cancel(sid);
        host.pushOutbox();
        String all = did();
        assertHas(all, "finished: IncomingCallActivity");
        assertFalse(all, all.contains("activity: "));
    }

    // J27: invite push → invite dialog, notification, invite_callback, the chat client gets the push; app behind → heads-up and saved intent
    @Test
    public void J27_chatInvitePushShowsInviteDialog() throws Exception {
        login();
        // The proxy records only callbacks whose names end in Notification, together with their
        // first argument; every other listener method just returns null.
        List<String> told = new ArrayList<>();
        // chatClient is private in TwilioChatService, so it is read by reflection to attach the
        // recording listener.
        Field f = TwilioChatService.class.getDeclaredField("chatClient");
        f.setAccessible(true);
        ((ChatClient) f.get(host.chat)).addListener((ChatClientListener) Proxy.newProxyInstance(
                ChatClientListener.class.getClassLoader(), new Class<?>[] {ChatClientListener.class}, (p, m, a) -> {
                    if (m.getName().endsWith("Notification")) {
                        told.add(m.getName() + " " + a[0]);
                    }
                    return null;
                }));
        String sid = ChatBackend.createAndInvite("room1", CUSTOMER, DIVINER, null);
        deliver(ChatBackend.takePushes().get(0));
        // While the app is in front, no heads-up notification is posted under id 1000; that id is
        // used only in the behind case below.
        assertNull(shadowOf(nm()).getNotification(1000));
        until(host, () -> !told.isEmpty());
        assertHas(did("invite_callback"), "activity: .ChatDialogActivity", "chatName=room1",
                "dialog: 占い師アプリ | cust1 has invited you to join the channel room1 | 受ける | 断る",
                "notification: 占い師アプリ / " + str(R.string.chat_invite_notify),
                "server: POST /twilio/v1/share/invite_callback InviteType=android&ChatName=room1 -> OK");
        assertEquals(List.of("onInvitedToChannelNotification " + sid), told);
        // The invite notification has id 4, and its channel must be registered with the
        // NotificationManager.
        assertNotNull(nm().getNotificationChannel(shadowOf(nm()).getNotification(4).getChannelId()));

        // The invite dialog now covers MainActivity, so the second invite is handled as if the app
        // were behind.
        assertFalse(MainActivity.isActivityResumed());
        ChatBackend.createAndInvite("room2", CUSTOMER, DIVINER, null);
        deliver(ChatBackend.takePushes().get(0));
        Notification n = shadowOf(nm()).getNotification(1000);
        assertEquals("cust1 has invited you to join the channel room2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent is saved in the chat_invite preferences under "intent" so that it can be
        // reopened when MainActivity resumes.
        assertHas(host.app.getSharedPreferences("chat_invite", 0).getString("intent", ""), "ChatDialogActivity", "chatName=room2");
    }

    // J28: accept — a server error keeps the dialog; then reading/start (method 2) with the creator, join, /chat/<name>; no pending request → cancel toast, closed; the ringtone stops
    @Test
    public void J28_acceptInviteStartsReadingAndOpensChat() throws Exception {
        login();
        // A pending request from CUSTOMER in room1 is what lets accept start a reading.
        server.addRequest(CUSTOMER, 1, "room1");
        invite("room1");
        // Re-registers diviner 1 with a value other than t1, so the accept request fails, the
        // work_error toast shows and the dialog stays.
        server.addDiviner(1, "changed");
        host.click("btn_accept");
        String all = did("toast: ");
        assertHas(all, "toast: " + str(R.string.work_error));
        assertFalse(all.contains("finished"));

        // Restoring t1 lets the second accept succeed.
        server.addDiviner(1, "t1");
        host.click("btn_accept");
        assertHas(did("finished: "), "server: POST /diviner/v1/reading/start {\"user_twilio_id\":\"cust1\",\"diviner_id\":1,\"method\":2,\"chat_name\":\"room1\"}",
                "activity: .MainActivity KEY_WEBVIEW_SEND_URL=/chat/room1", "page: javascript:bridgeService.navigate('/chat/room1');",
                "finished: ChatDialogActivity");
        // After join, the channel holds the creator and then the diviner.
        assertEquals(List.of(CUSTOMER, DIVINER), ChatBackend.members("room1"));

        // room2 has no pending request, so accept ends with E_NO_READING, the cancel toast and the
        // closed screen.
        invite("room2");
        host.click("btn_accept");
        assertHas(did("finished: "), "ERR:E_NO_READING", "toast: " + str(R.string.reading_cancel), "finished: ChatDialogActivity");
        // the ringtone stopped while it is being prepared stays silent
        MediaPlayer player = field(host.chat, "mediaPlayer");
        // Stopping right after starting, before the player is prepared, must still leave it silent
        // once settle lets preparation finish.
        host.chat.playRingtone();
        host.chat.stopRingtone();
        host.settle();
        assertFalse(player.isPlaying());
    }

    // J29: reject (confirmed) → attributes invite reject, invitation declined, finish_status_callback reject; closed even when it fails; a left screen hears no more
    @Test
    public void J29_rejectInvite() {
        login();
        invite("room1");
        // Reject asks for confirmation, and btn_ok confirms it.
        host.click("btn_reject");
        host.click("btn_ok");
        assertHas(did("finished: "), "server: POST /twilio/v1/share/finish_status_callback FinishStatus=reject&ChatName=room1",
                "finished: ChatDialogActivity");
        assertHas(ChatBackend.attributes("room1"), "\"invite\":\"reject\"", "\"member\":\"diviner1\"");
        assertEquals(List.of(), ChatBackend.invited("room1"));
        assertEquals(List.of(CUSTOMER), ChatBackend.members("room1"));

        invite("room2");
        // Deleting the channel makes the reject fail; the screen must still close, with the
        // work_error toast.
        ChatBackend.deleteChannel("room2");
        host.click("btn_reject");
        host.click("btn_ok");
        assertHas(did("finished: "), "toast: " + str(R.string.work_error), "finished: ChatDialogActivity");
        // a screen left with its invite open hears no more of that channel
        invite("room3");
        // Back leaves the invite screen with its dialog open, so the later attribute change must
        // produce no toast.
        host.back();
        ChatBackend.setAttributes("room3", "{\"complete\":true}");
        host.settle();
        assertFalse(did().contains("toast"));
    }

    // J30: new message push for a chat not on screen → dialog + notification; to chat → /chat/<name>; close → screen ends
    @Test
    public void J30_newMessagePushOpensChatOrCloses() {
        login();
        host.push(message("room1"));
        assertHas(did(), "activity: .ChatDialogActivity", "dialog: 占い師アプリ | cust1さんから新しいメッセージが届きました",
                "notification: 占い師アプリ / " + str(R.string.chat_mes_notify));
        host.click("btn_to_chat");
        assertHas(did(), "activity: .MainActivity KEY_WEBVIEW_SEND_URL=/chat/room1",
                "page: javascript:bridgeService.navigate('/chat/room1');", "finished: ChatDialogActivity");
        // A second message push followed by btn_close must finish the screen without navigating.
        host.push(message("room1"));
        host.click("btn_close");
        String all = did();
        assertHas(all, "finished: ChatDialogActivity");
        assertFalse(all.contains("navigate"));
    }

    // J36: dialog push → NotificationDialogActivity with the captions; ok → MainActivity navigates; ng → screen ends; also without url or request path
    @Test
    public void J36_dialogPushOpensOrCloses() {
        login();
        Map<String, String> p = Map.of("dlg", "true", "url", "/request/7", "message", "new request",
                "txt_btn_ok", "Open", "txt_btn_ng", "Later");
        host.push(p);
        assertHas(did(), "activity: .NotificationDialogActivity", "dialog: new request | Open | Later",
                "notification: 占い師アプリ / new request");
        host.click("btn_ok");
        assertHas(did(), "page: javascript:bridgeService.navigate('/request/7');", "finished: NotificationDialogActivity");
        host.push(p);
        host.click("btn_ng");
        String all = did();
        assertHas(all, "finished: NotificationDialogActivity");
        assertFalse(all.contains("navigate"));
        // With no url, the dialog has a single 閉じる button.
        host.push(Map.of("dlg", "true", "message", "no link"));
        assertHas(did(), "activity: .NotificationDialogActivity", "dialog: no link | 閉じる");
        host.click("btn_close");
        // A url with no captions gets the default 開く / キャンセル buttons.
        host.push(Map.of("dlg", "true", "url", "/news/1", "message", "news"));
        host.click("btn_ok");
        assertHas(did(), "dialog: news | 開く | キャンセル", "page: javascript:bridgeService.navigate('/news/1');");
    }

    // J37: push with token → PATCH push-received with check_token
    @Test
    public void J37_tokenPushReportsReceipt() {
        login();
        host.push(Map.of("token", "chk42"));
        assertHas(did("push-received"), "server: PATCH /diviner/v1/diviner/1/push-received {\"check_token\":\"chk42\"}");
        assertEquals(List.of("chk42"), server.pushChecks(1));
    }

    // J38: plain push → notification whose content intent opens MainActivity on its url and js
    @Test
    public void J38_plainPushNotificationOpensPage() throws Exception {
        login();
        host.push(Map.of("message", "see you", "url", "/mypage", "js", "hello()"));
        // The notification id is not known, so it is found by its text and its content intent is
        // sent directly.
        for (Notification n : shadowOf(nm()).getAllNotifications()) {
            if ("see you".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                n.contentIntent.send();
            }
        }
        host.settle();
        assertHas(did(), "page: javascript:bridgeService.navigate('/mypage');", "page: javascript:hello();");
    }

    // J39: a new FCM token is stored and both services register it again
    @Test
    public void J39_newTokenReachesBothServices() {
        login();
        fcm().onNewToken("fcm-2");
        // Waits until both Voice and chat hold the new token, because the two services register it
        // independently.
        until(host, () -> "fcm-2".equals(VoiceBackend.registeredToken(DIVINER)) && "fcm-2".equals(chatPushToken()));
        // The same token must be readable from both the FCM getter and the GCM getter of the
        // store.
        assertEquals("fcm-2", AppState.getInstance().getStore().getFcmToken());
        assertEquals("fcm-2", AppState.getInstance().getStore().getGcmToken());
        assertHas(did(), "server: GET /twilio/v1/voice/token?client=diviner1");
        assertEquals("fcm-2", VoiceBackend.registeredToken(DIVINER));
        assertEquals("fcm-2", chatPushToken());
    }

    // ProgressDialog: one the framework re-creates (no-argument constructor) shows its spinner; an ended screen's dialog is let go
    @Test
    public void progressDialogRecreatedAndReleased() throws Exception {
        login();
        invite("room1");
        Activity screen = host.front();
        // The no-argument constructor is the one the framework calls when it re-creates the
        // fragment.
        new ProgressDialog().show(screen.getFragmentManager(), "progressDialog");
        host.settle();
        host.click("btn_reject");
        host.click("btn_ok");
        did("finished: ");
        // instances is a private static map keyed by screen; once the screen has finished, its
        // entry must be gone.
        Field instances = ProgressDialog.class.getDeclaredField("instances");
        instances.setAccessible(true);
        assertFalse(((Map<?, ?>) instances.get(null)).containsKey(screen));
    }

    // ChatDialogActivity's dialog count: a replaced message dialog adds none; the screen ends only when the last dialog closes
    @Test
    public void chatDialogScreenEndsOnlyWithItsLastDialog() {
        login();
        invite("room1");
        // The second message push replaces the first message dialog, so the screen now holds one
        // invite dialog and one message dialog.
        host.push(message("room2"));
        host.push(message("room3"));
        // Closing the message dialog leaves the invite dialog open, so the screen must not finish
        // yet.
        host.click("btn_close");
        assertFalse(did().contains("finished"));
        // There is no pending request for room1, so accept shows the cancel toast and, as the last
        // dialog, ends the screen.
        host.click("btn_accept");
        assertHas(did("finished: "), "toast: " + str(R.string.reading_cancel), "finished: ChatDialogActivity");
    }
}
