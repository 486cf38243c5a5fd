package jp.co.welrovan.uranatte.fortuneteller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioChatService;
import jp.co.welrovan.uranatte.fortuneteller.service.TwilioTelService;

import org.junit.Test;

public class StartTest extends AppTest {

    // J1: the page is loaded from url_app with ?time=, both services are bound and started, the log setting is asked
    @Test
    public void J1_launchLoadsPageAndStartsServices() {
        server.setLogSetting("1");
        host.launch();
        String all = did();
        assertHas(all, "page: http://127.0.0.1:18089/app/?time=", "server: GET /setting/log.txt -> 1");
        assertTrue(AppState.getInstance().isVisible());
        assertTrue(shadowOf(host.app).getBoundServiceConnections().size() >= 2);
        assertEquals(TwilioTelService.class, host.tel.getClass());
        assertEquals(TwilioChatService.getInstance(), host.chat);
    }
}
