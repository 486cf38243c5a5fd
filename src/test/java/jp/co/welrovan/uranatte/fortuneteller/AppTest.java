package jp.co.welrovan.uranatte.fortuneteller;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.welrovan.uranatte.fortuneteller.launch.Host;
import jp.co.welrovan.uranatte.fortuneteller.launch.PageRecorder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

/**
 * Base of the tests: the app under Robolectric with the server stand-in, through the start's Host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public abstract class AppTest {
    protected static final String DIVINER = "diviner1";
    protected static final String CUSTOMER = "cust1";
    protected ApiServer server;
    protected Host host;

    @Before
    public void createHost() {
        host = new Host();
        server = Host.server();
        server.addDiviner(1, "t1");
    }

    /** Launches MainActivity, the page says it is ready, and the diviner logs in. */
    protected void login() {
        host.launch();
        host.link("app://appLaunched");
        host.link("app://login?id=1&twilio_id=" + DIVINER + "&token=t1");
        host.take();
    }

    /** Settles the app until done, for 20 s at most. */
    static void until(Host host, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.settle();
        }
    }

    /** Taps that button of the dialog shown last. */
    protected void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        host.settle();
    }

    /** What the app did since the last call, one line each, joined. */
    protected String did() {
        return String.join("\n", host.take());
    }

    protected static void assertHas(String all, String... parts) {
        for (String part : parts) {
            assertTrue("expected «" + part + "» in:\n" + all, all.contains(part));
        }
    }

    protected static List<String> lines(String all) {
        return List.of(all.split("\n"));
    }

    /** A private field of the app's object, as it stands. */
    @SuppressWarnings("unchecked")
    protected <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
