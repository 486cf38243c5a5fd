/*
 * Runs as a JUnit test so that RobolectricTestRunner sets up the Android environment; main()
 * starts it through JUnitCore. session() launches the app through Host, then reads commands from
 * standard input one line at a time. It echoes each line with "> ", passes it to run(), and prints
 * Host's new log lines indented. run() maps a line to a Host action, to a change on the server or
 * the chat and voice backends followed by a settle, or to a link the page follows.
 */
package jp.co.welrovan.uranatte.fortuneteller.launch;

import android.net.Uri;

import com.twilio.chat.ChatBackend;
import com.twilio.voice.VoiceBackend;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.welrovan.uranatte.fortuneteller.app.AppState;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.ApiServer;

/**
 * ./start: runs the app under Robolectric and does the host's part for each line read from
 * standard input, printing what the app did (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class StartSession {

    public static void main(String[] args) {
        // A failure's stack trace goes to standard error, and the exit status is 1 when any test
        // fails.
        Result result = JUnitCore.runClasses(StartSession.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Host host = new Host().launch();
        print(host);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are neither echoed nor run.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(host, line);
            } catch (RuntimeException e) {
                System.out.println("  ! " + e);
            }
            print(host);
        }
    }

    private static void run(Host host, String line) {
        // With a limit of 4 parts, w[3] keeps the rest of the line, spaces included. For example,
        // "customer say r1 cust1 hello there" gives w[2]="r1" and w[3]="cust1 hello there".
        String[] w = line.split(" +", 4);
        ApiServer server = Host.server();
        switch (w[0]) {
            case "push":
                if (w[1].equals("outbox")) {
                    host.pushOutbox();
                } else {
                    // Drops the 5 characters of "push "; query() trims what remains. For example,
                    // "push a=1&b=2" delivers {a=1, b=2}.
                    host.push(query(line.substring(5)));
                }
                return;
            case "click":
                host.click(w[1]);
                return;
            case "back":
                host.back();
                return;
            case "wait":
                host.waitFor(Double.parseDouble(w[1]));
                return;
            case "customer":
                // customer invite|say|typing|read|call|cancel ...
                switch (w[1]) {
                    case "invite":
                        // the customer asks for a chat reading: the server keeps the request and invites the diviner
                        server.addRequest(w[3].split(" ")[0], divinerId(), w[2]);
                        ChatBackend.createAndInvite(w[2], w[3].split(" ")[0], w[3].split(" ")[1], null);
                        break;
                    // Splits w[3] into its first word and the rest, so the text may contain
                    // spaces.
                    case "say": ChatBackend.say(w[2], w[3].split(" ", 2)[0], w[3].split(" ", 2)[1]); break;
                    // Typing is on only when the line ends with "on"; any other ending turns it
                    // off.
                    case "typing": ChatBackend.typing(w[2], w[3].split(" ")[0], w[3].endsWith("on")); break;
                    case "read": ChatBackend.read(w[2], w[3].split(" ")[0], Long.parseLong(w[3].split(" ")[1])); break;
                    case "call":
                        // The server request gets w[2] without its "client:" prefix, while
                        // VoiceBackend.call gets it unchanged; the printed sid can be used in a
                        // later "customer cancel" line.
                        server.addRequest(w[2].replace("client:", ""), divinerId(), null);
                        System.out.println("  call sid " + VoiceBackend.call(w[2], w[3]));
                        break;
                    case "cancel": VoiceBackend.cancel(w[2]); break;
                    default: throw new IllegalArgumentException("customer invite|say|typing|read|call|cancel");
                }
                host.settle();
                return;
            case "server":
                // server user|points|request|callstatus|log ...
                String[] a = line.split(" +");
                switch (a[1]) {
                    case "user": server.addUser(a[2], a[3]); ChatBackend.setFriendlyName(a[2], a[3]); break;
                    case "points": server.setPoints(a[2], Integer.parseInt(a[3]), Integer.parseInt(a[4])); break;
                    // The fifth word is optional and is null when absent.
                    case "request": server.addRequest(a[2], Integer.parseInt(a[3]), a.length > 4 ? a[4] : null); break;
                    case "callstatus": server.setCallStatus(a[2], a[3]); break;
                    case "log": server.setLogSetting(a[2]); break;
                    default: throw new IllegalArgumentException("server user|points|request|callstatus|log");
                }
                host.settle();
                return;
            default:
                // Any other line containing "://" is treated as a URL the page follows.
                if (line.contains("://")) {
                    Uri uri = Uri.parse(line);
                    if ("login".equals(uri.getHost())) {
                        // the page's own login to the server gave it this token
                        server.addDiviner(Integer.parseInt(uri.getQueryParameter("id")), uri.getQueryParameter("token"));
                    }
                    if (!host.link(line)) {
                        System.out.println("  (loaded by the WebView)");
                    }
                    return;
                }
                throw new IllegalArgumentException("unknown line");
        }
    }

    /**
     * Reads the diviner id that the app itself keeps in its store.
     */
    private static int divinerId() {
        return AppState.getInstance().getStore().getDivinerId();
    }

    /**
     * Splits on "&" and then on the first "=", and URL-decodes both sides as UTF-8 ("+" becomes a
     * space). A bare key maps to "", and a repeated key keeps its last value. Example:
     * "a=1&b=x%20y&c" gives {a=1, b="x y", c=""} in that order.
     */
    private static Map<String, String> query(String q) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String kv : q.trim().split("&")) {
            String[] p = kv.split("=", 2);
            map.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void print(Host host) {
        for (String s : host.take()) {
            System.out.println("  " + s);
        }
    }
}
