package jp.co.welrovan.uranatte.fortuneteller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelListener;
import com.twilio.chat.ChatBackend;
import com.twilio.chat.ChatClient;
import com.twilio.voice.VoiceBackend;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.launch.Host;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;
import jp.co.welrovan.uranatte.fortuneteller.storage.DivinerPrefs;

import org.junit.Test;

public class ChatTest extends AppTest {
    /**
     * Static so the counter survives across the separate instances JUnit makes for each test,
     * giving every room a name not used earlier in the run, e.g. t2chat1, then t2chat2.
     */
    private static int n;
    /**
     * Name of the room made by the latest accepted(); later links and ChatBackend calls in the
     * same test use it.
     */
    private String room;

    private String joined() {
        login();
        return accepted();
    }

    /**
     * Needs a logged-in diviner. The server gets a reading request for a new room, the backend
     * creates the channel and invites the diviner, the pushed invite is delivered and the accept
     * button is tapped; the output of that whole flow is returned.
     */
    private String accepted() {
        room = "t2chat" + ++n;
        server.addRequest(CUSTOMER, 1, room);
        ChatBackend.createAndInvite(room, CUSTOMER, DIVINER, null);
        host.pushOutbox();
        host.click("btn_accept");
        return did();
    }

    private String open() {
        String all = joined();
        // Opening the channel after accepting makes it the open chat, which the chatClose,
        // sendCMessage and chatTyping tests rely on.
        host.link("app://chatInit?chat_name=" + room);
        return all + did();
    }

    /**
     * Counts matching output lines, so a call made twice shows up as 2 where a plain contains
     * check would still pass.
     */
    private static long count(String all, String part) {
        return lines(all).stream().filter(l -> l.contains(part)).count();
    }

    private static void assertMessage(String all, String author, String body, boolean mine, int read) {
        // (?s) lets .* span line breaks in the whole output. Author, body and mine are matched
        // literally inside \Q..\E, so body must be given exactly as the page call shows it,
        // already escaped. The timestamp only has to start with four digits and a dash and run to
        // the next quote.
        String re = "(?s).*\\QaddCMessage('" + author + "', '" + body + "', " + mine + ", '\\E\\d{4}-[^']+', " + read + "\\);.*";
        assertTrue(all, all.matches(re));
    }

    // J6
    @Test
    public void J6_loginStoresIdsAndStartsChatAndVoice() {
        host.launch();
        host.link("app://login?id=1&twilio_id=" + DIVINER + "&token=t1");
        // One login link must fetch both the voice and the chat token and register the push token
        // with the diviner API.
        assertHas(did(), "GET /twilio/v1/voice/token?client=" + DIVINER, "GET /twilio/v1/chat/token?client=" + DIVINER,
                "PUT /diviner/v1/diviner/1/device-token {\"device_token\":\"" + Host.FCM_TOKEN + "\"");
        DivinerPrefs s = AppState.getInstance().getStore();
        assertEquals(1, s.getDivinerId());
        assertEquals(DIVINER, s.getTwilioId());
        assertEquals("t1", s.getApiToken());
        assertEquals(Host.FCM_TOKEN, server.deviceToken(1));
        assertEquals(Host.FCM_TOKEN, VoiceBackend.registeredToken(DIVINER));
        assertNotNull(host.chat.chatClient);
        // A fresh invite giving exactly one push shows that the chat client registered for pushes.
        ChatBackend.createAndInvite("t2login", CUSTOMER, DIVINER, null);
        assertEquals(1, ChatBackend.takePushes().size());
    }

    // J7
    @Test
    public void J7_logoutClearsStoreAndStopsChatAndVoice() throws Exception {
        login();
        host.link("app://logout");
        DivinerPrefs s = AppState.getInstance().getStore();
        assertEquals(0, s.getDivinerId());
        assertNull(s.getTwilioId());
        assertNull(s.getApiToken());
        assertNull(VoiceBackend.registeredToken(DIVINER));
        assertNull(host.chat.chatClient);
        // After logout an invite must give no push, so the push registration is gone too.
        ChatBackend.createAndInvite("t2logout", CUSTOMER, DIVINER, null);
        assertTrue(ChatBackend.takePushes().isEmpty());
        // a device whose push token never came
        host.link("app://login?id=1&twilio_id=" + DIVINER + "&token=t1");
        // Waits for the chat client so the field below is cleared only after login has finished.
        until(host, () -> host.chat.chatClient != null);
        // Clearing the private gcmToken by reflection puts the service in the no-push-token state;
        // logout must still drop the chat client.
        Field token = TwilioChatService.class.getDeclaredField("gcmToken");
        token.setAccessible(true);
        token.set(host.chat, null);
        host.link("app://logout");
        assertNull(host.chat.chatClient);
    }

    // J8
    @Test
    public void J8_chatInitShowsTheChannelsMessages() {
        joined();
        ChatBackend.say(room, CUSTOMER, "it's me");
        ChatBackend.say(room, DIVINER, "hello");
        host.link("app://chatInit?chat_name=" + room);
        String all = did();
        assertHas(all, "resChatFName('" + room + "')", "completeChatInit(true)");
        // The apostrophe comes back escaped for the JavaScript call; mine is true only for the
        // diviner's own message, and both show read 0 because the customer has read nothing.
        assertMessage(all, CUSTOMER, "it\\'s me", false, 0);
        assertMessage(all, DIVINER, "hello", true, 0);
        // An unknown channel name gives the generic error to the page, tagged with the command
        // name.
        host.link("app://chatInit?chat_name=nochannel");
        assertHas(did(), "handleError('エラーが発生しました', 'chatInit')");
        // A thread-safe list because the callback may run off the test thread; until waits for the
        // first answer, then settle lets remaining work run so a second answer would be caught.
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        host.chat.initChannel("nochannel", null, answers::add);
        until(host, () -> !answers.isEmpty());
        host.settle();
        assertEquals(List.of(false), answers);
    }

    // J9
    @Test
    public void J9_chatCloseStopsTheChannelsMessages() {
        open();
        host.link("app://chatClose");
        ChatBackend.say(room, CUSTOMER, "still there?");
        // settle gives the backend time to deliver the message; none may reach the page once the
        // channel is closed.
        host.settle();
        assertFalse(did().contains("addCMessage"));
        assertEquals("", host.chat.getCurrentChannelName());
        assertFalse(AppState.getInstance().hasActiveChat());
    }

    // J10
    @Test
    public void J10_sendCMessageConsumesPointsAndSends() {
        open();
        server.setPoints(CUSTOMER, 7, 2);
        host.link("app://sendCMessage?message=hello&free=true&add_free_text=true");
        assertHas(did(), "POST /diviner/v1/reading/consume {\"chat_name\":\"" + room + "\",\"payment_count\":5,\"free\":true}",
                "completeSendCMessage(2, 2)");
        // add_free_text puts 【無料】 before the text; the backend lists messages as "index author:
        // body", so this is message 0.
        assertEquals(List.of("0 " + DIVINER + ": 【無料】hello"), ChatBackend.messages(room));
        host.link("app://sendCMessage?message=hello&free=false&add_free_text=false");
        // A paid message with the same points is refused with shortPointCMessage, and nothing is
        // sent.
        assertHas(did(), "shortPointCMessage(3)");
        host.link("app://chatClose");
        // With the channel closed the consume call fails, reported as API_CALL_FAILED; the message
        // count stays at 1.
        host.link("app://sendCMessage?message=hello&free=false&add_free_text=false");
        assertHas(did(), "handleError('エラーが発生しました (API_CALL_FAILED)', 'sendCMessage')");
        assertEquals(1, ChatBackend.messages(room).size());
        host.link("app://chatInit?chat_name=" + room);
        // Reopening and then deleting the channel on the backend makes the send itself fail: the
        // page must get SEND_MESSAGE_FAILED and no completeSendCMessage.
        ChatBackend.deleteChannel(room);
        server.setPoints(CUSTOMER, 7, 2);
        host.take();
        host.link("app://sendCMessage?message=hello&free=true&add_free_text=false");
        String all = did();
        assertHas(all, "handleError('エラーが発生しました (SEND_MESSAGE_FAILED)', 'sendCMessage')");
        assertFalse(all, all.contains("completeSendCMessage"));
    }

    // J11
    @Test
    public void J11_chatTypingReachesTheOtherMember() {
        open();
        List<String> seen = new ArrayList<>();
        // The dynamic proxy implements every ChannelListener method, records only the onTyping
        // ones and returns null from all the others.
        ChannelListener l = (ChannelListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ChannelListener.class},
                (p, m, a) -> {
                    if (m.getName().startsWith("onTyping")) {
                        seen.add(m.getName());
                    }
                    return null;
                });
        // Token for a second client signed in as the customer: URL-safe unpadded Base64 of the
        // customer id, an expiry one minute ahead in milliseconds, and the suffix chat.
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(CUSTOMER.getBytes()) + "." + (System.currentTimeMillis() + 60000) + ".chat";
        // The customer's own client attaches the listener to the room, so the diviner's typing is
        // checked from the other member's side.
        ChatClient.create(host.app, token, null, new CallbackListener<ChatClient>() {
            @Override
            public void onSuccess(ChatClient c) {
                c.getChannels().getChannel(room, new CallbackListener<Channel>() {
                    @Override
                    public void onSuccess(Channel ch) {
                        ch.addListener(l);
                    }
                });
            }
        });
        host.settle();
        host.link("app://chatTyping");
        // waitFor lets the typing indicator start and then end without further input; exactly one
        // start followed by one end is expected.
        host.waitFor(6);
        assertEquals(List.of("onTypingStarted", "onTypingEnded"), seen);
        // The reverse direction: the customer's friendly name, not the id, must be passed to
        // typingStart and typingEnd.
        ChatBackend.setFriendlyName(CUSTOMER, "Hanako");
        ChatBackend.typing(room, CUSTOMER, true);
        ChatBackend.typing(room, CUSTOMER, false);
        host.settle();
        assertHas(did(), "typingStart('Hanako')", "typingEnd('Hanako')");
    }

    // J12
    @Test
    public void J12_chatCompleteFinishesTheReading() {
        joined();
        // The first completion names the channel in the link; the second, after a newly accepted
        // room, names none and must still finish that room.
        assertCompletes("app://chatComplete?chat_name=" + room);
        accepted();
        assertCompletes("app://chatComplete");
        // Both readings on the server must end in state finished.
        assertEquals(List.of("finished", "finished"), server.readings().stream().map(r -> r.state).collect(Collectors.toList()));
    }

    private void assertCompletes(String link) {
        host.link(link);
        String all = did();
        // Exactly one finish request per completion, answered with status 200.
        assertEquals(1, count(all, "POST /diviner/v1/reading/finish {\"chat_name\":\"" + room + "\"} -> {\"status_code\":200"));
        assertHas(all, "chatComplete('" + room + "', true)");
    }

    // J13
    @Test
    public void J13_getChatUnreadAnswersTheCount() {
        joined();
        ChatBackend.say(room, CUSTOMER, "one");
        ChatBackend.say(room, CUSTOMER, "two");
        host.link("app://getChatUnread?chat_name=" + room);
        assertHas(did(), "resChatUnreadCount('" + room + "', '2')");
    }

    // J14
    @Test
    public void J14_isExistChatUnreadAnswers() {
        joined();
        host.link("app://isExistChatUnread");
        assertHas(did(), "resChatExistUnread(false)");
        ChatBackend.say(room, CUSTOMER, "one");
        host.link("app://isExistChatUnread");
        assertHas(did(), "resChatExistUnread(true)");
    }

    // J25
    @Test
    public void J25_liveEventsReachThePage() {
        // Opening the channel must tell the page the diviner joined, through chatInvite(room,
        // true, diviner).
        assertHas(open(), "chatInvite('" + room + "', true, '" + DIVINER + "')");
        ChatBackend.say(room, CUSTOMER, "hi");
        // A new message, a read up to index 0 by the customer and an attribute change each must
        // reach the page.
        ChatBackend.read(room, CUSTOMER, 0);
        ChatBackend.setAttributes(room, "{\"note\":1}");
        host.settle();
        String all = did();
        assertMessage(all, CUSTOMER, "hi", false, 0);
        // The arriving message is marked read at once: the page gets unread count 0 and the
        // diviner's read index on the backend becomes 0, the index of that message.
        assertHas(all, "updateChatRead(-1, 0)", "javascript:bridgeService.resChatUnreadCount('" + room + "', '0');");
        assertEquals(Long.valueOf(0), ChatBackend.lastRead(room, DIVINER));
        SharedPreferences invites = host.app.getSharedPreferences("chat_invite", Context.MODE_PRIVATE);
        // Saves an invite entry so that its removal can be seen after the channel goes.
        invites.edit().putString("intent", "saved").commit();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertFalse(shadowOf(nm).getAllNotifications().isEmpty());
        // Deleting the channel must clear the saved invite preferences and every notification.
        ChatBackend.deleteChannel(room);
        host.settle();
        assertTrue(invites.getAll().isEmpty());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    // initChannel: a message is read when its index <= the other member's read index; the own index doesn't count
    @Test
    public void initChannelMarksReadByTheOtherMembersIndex() {
        joined();
        for (String body : new String[] {"a", "b", "c"}) {
            ChatBackend.say(room, CUSTOMER, body);
        }
        // Messages a, b and c have indexes 0, 1 and 2; the customer has read up to index 1.
        ChatBackend.read(room, CUSTOMER, 1);
        host.link("app://chatInit?chat_name=" + room);
        // Opening the channel moves the diviner's own read index to the last message, 2.
        assertEquals(Long.valueOf(2), ChatBackend.lastRead(room, DIVINER));
        host.link("app://chatClose");
        host.take();
        // Reopened with the diviner's index at 2: a and b (0 and 1, both <= 1) show read 1, c (2 >
        // 1) shows read 0, so only the customer's index counts.
        host.link("app://chatInit?chat_name=" + room);
        String all = did();
        assertMessage(all, CUSTOMER, "a", false, 1);
        assertMessage(all, CUSTOMER, "b", false, 1);
        assertMessage(all, CUSTOMER, "c", false, 0);
    }

    // onChannelUpdated: the invite answer and the finish request go out once per channel
    @Test
    public void inviteAnswerAndFinishOncePerChannel() {
        login();
        String a = "t2once" + ++n, b = "t2once" + ++n;
        ChatBackend.createAndInvite(a, CUSTOMER, DIVINER, null);
        ChatBackend.createAndInvite(b, CUSTOMER, DIVINER, null);
        // A reject answer from member m1 and a completion flag, each to be set repeatedly.
        String answer = "{\"invite\":\"reject\",\"member\":\"m1\"}", done = "{\"complete\":true}";
        // Channel a gets each update twice and b once, with a settle after every one so each
        // update is handled on its own.
        for (String[] s : new String[][] {{a, answer}, {a, answer}, {b, answer}, {a, done}, {a, done}, {b, done}}) {
            ChatBackend.setAttributes(s[0], s[1]);
            host.settle();
        }
        String all = did();
        for (String c : new String[] {a, b}) {
            // Despite repeats, each channel gives one invite answer to the page and one finish
            // request.
            assertEquals(1, count(all, "chatInvite('" + c + "', false, 'm1')"));
            assertEquals(1, count(all, "reading/finish {\"chat_name\":\"" + c + "\"}"));
        }
    }
}
