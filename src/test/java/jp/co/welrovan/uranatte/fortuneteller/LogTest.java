/*
 * Checks the app's server logging: serverLog page links and direct Puree.send calls must be
 * written to logcat and, while the server's log setting is "1", posted as JSON to the stub log
 * endpoint. The first test maps link parameters to JSON fields; the second follows the buffered
 * output through batching, an endpoint swapped for another server, and recovery, counting the
 * entries in each request body the stub server saw.
 */
package jp.co.welrovan.uranatte.fortuneteller;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.cookpad.puree.Puree;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welrovan.uranatte.fortuneteller.app.AppConfig;
import jp.co.welrovan.uranatte.fortuneteller.event.EnvLogEntryShort;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubserver.ApiServer.Served;

public class LogTest extends AppTest {

    // J21: serverLog goes to logcat, and to the log server as JSON when the log setting said "1"
    @Test
    public void J21_serverLogGoesToLogcatAndLogServer() {
        server.setLogSetting("1");
        login();
        host.link("app://serverLog?type=simple&error=true&text=hello");
        host.link("app://serverLog?type=reading&reading_id=7&chat_name=ch1&method=chat&action=finish&error=false&text=done");
        until(host, () -> server.appLogs().size() == 2);
        // The date field must start with today's date in yyyy/MM/dd, form; the time after it is
        // not checked.
        String day = "\"date\":\"" + new SimpleDateFormat("yyyy/MM/dd, ").format(new Date());
        String env = "\"environment\":\"" + host.app.getString(R.string.environment) + "\"";
        String me = "\"twilioId\":\"" + DIVINER + "\"";
        List<String> logs = server.appLogs();
        // For type simple, text becomes version and error becomes isNotified.
        assertHas(logs.get(0), "\"userKey\":\"Android\"", "\"version\":\"hello\"", "\"isNotified\":true", day, env, me);
        // For type reading, reading_id becomes id, chat_name body, method subOwnerName and action
        // subOwnerId.
        assertHas(logs.get(1), "\"id\":7", "\"body\":\"ch1\"", "\"userKey\":\"Android\"", "\"subOwnerName\":\"chat\"",
                "\"subOwnerId\":\"finish\"", "\"version\":\"done\"", "\"isNotified\":false", day, env, me);
        server.setLogSetting("0");
        // After relaunching with setting "0" the quiet log is not posted, so the stub count stays
        // at 2, yet logcat still shows all three entries under PureeOutput.
        host.launch();
        host.link("app://serverLog?type=simple&error=false&text=quiet");
        host.settle();
        assertEquals(2, server.appLogs().size());
        StringBuilder logcat = new StringBuilder();
        ShadowLog.getLogs().forEach(l -> logcat.append(l.msg).append('\n'));
        assertHas(logcat.toString(), "PureeOutput: {\"userKey\":\"Android\",\"version\":\"hello\"",
                "PureeOutput: {\"id\":7,\"body\":\"ch1\"", "PureeOutput: {\"userKey\":\"Android\",\"version\":\"quiet\"");
    }

    private List<Integer> batches() {
        List<Integer> sizes = new ArrayList<>();
        for (Served s : server.requests()) {
            if (s.path.equals("/log/applog")) {
                // Counts userKey occurrences, one per entry; limit -1 keeps trailing empty parts,
                // so a body with 10 entries splits into 11 parts and gives 10 even when it ends
                // right after the last one.
                sizes.add(s.body.split("userKey", -1).length - 1);
            }
        }
        return sizes;
    }

    // ServerLogOutput: at most 10 logs a request; a failed batch is sent again, and dropped after 3 retries
    @Test
    public void bufferedLogOutputBatchesAndRetries() throws Exception {
        server.setLogSetting("1");
        host.launch();
        Puree.send(new EnvLogEntryShort(false, "a0"));
        // The pause lets a0 go out alone before the next eleven are queued; those go as 10 and
        // then 1, giving batches 1, 10, 1.
        Thread.sleep(300);
        for (int i = 1; i < 12; i++) {
            Puree.send(new EnvLogEntryShort(false, "a" + i));
        }
        until(host, () -> server.appLogs().size() == 12);
        assertEquals(List.of(1, 10, 1), batches());
        assertHas(server.appLogs().get(11), "\"a11\"");

        // The stub stops and another server takes the same log port, recording raw bodies; there
        // the entry appears with escaped quotes around b.
        int port = Uri.parse(AppConfig.urlLogApp).getPort();
        List<String> bodies = new CopyOnWriteArrayList<>();
        server.stop();
        HttpServer own = ApiRequestTest.ownHost(port, bodies);
        try {
            Puree.send(new EnvLogEntryShort(false, "b"));
            until(host, () -> bodies.stream().filter(b -> b.contains("\\\"b\\\"")).count() >= 12);
            host.settle();
            // After settling, exactly 12 bodies carrying b are expected, no more.
            assertEquals(12, bodies.stream().filter(b -> b.contains("\\\"b\\\"")).count());
        } finally {
            own.stop(0);
            // Restarts the stub on the same port even if the checks failed, so the last steps
            // still have it.
            server.start(port);
        }
        Puree.send(new EnvLogEntryShort(false, "c"));
        until(host, () -> server.appLogs().size() == 13);
        // c goes out alone, and b never reaches the restarted stub.
        assertEquals(List.of(1, 10, 1, 1), batches());
        assertHas(server.appLogs().get(12), "\"c\"");
    }
}
