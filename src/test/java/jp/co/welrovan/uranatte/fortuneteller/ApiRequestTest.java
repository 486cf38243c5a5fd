/*
 * Tests the app's API request layer through Req, a DivinerRequest whose URL, method, body format
 * and parameters are set per test. Req counts its sends and records whatever the callback
 * receives. Requests go either to the shared ApiServer or to a local JDK HttpServer from ownHost,
 * whose replies are chosen by the query string. Req.run sends once, settles the Host until a
 * result arrives, and asserts there was exactly one callback. The tests check which status codes
 * succeed, which failures are retried, and how each method and format encodes its parameters.
 */
package jp.co.welrovan.uranatte.fortuneteller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest.BodyFormat.FORM;
import static jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest.BodyFormat.JSON;
import static jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest.HttpMethod.GET;
import static jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest.HttpMethod.POST;
import static jp.co.welrovan.uranatte.fortuneteller.api.ApiRequest.HttpMethod.PUT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pair;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.welrovan.uranatte.fortuneteller.api.diviner.DivinerRequest;
import jp.co.welrovan.uranatte.fortuneteller.api.response.ApiException;
import jp.co.welrovan.uranatte.fortuneteller.api.response.BaseResponse;
import jp.co.welrovan.uranatte.fortuneteller.app.AppConfig;
import jp.co.welrovan.uranatte.fortuneteller.app.AppState;
import jp.co.welrovan.uranatte.fortuneteller.launch.Host;

import org.junit.Test;

import stubserver.ApiServer.Served;

public class ApiRequestTest extends AppTest {
    /**
     * The server records these requests with paths starting /diviner/v1/.
     */
    static final String API = AppConfig.urlBaseApi + "diviner/v1/";

    static class Req extends DivinerRequest<BaseResponse> {
        final String url;
        final HttpMethod method;
        final BodyFormat format;
        final List<Pair<String, Object>> params = new ArrayList<>();
        /**
         * Thread-safe because the callback can come from a network thread while run() polls on the
         * test thread.
         */
        final List<Object> got = new CopyOnWriteArrayList<>();
        /**
         * Counts every call to sendRequest, including retries made through it, which is how the
         * test sees three attempts.
         */
        int sends;

        /**
         * kv alternates key and value, so an odd count ends in ArrayIndexOutOfBoundsException and
         * a non-String key in ClassCastException.
         */
        Req(String url, HttpMethod method, BodyFormat format, Object... kv) {
            this.url = url;
            this.method = method;
            this.format = format;
            for (int i = 0; i < kv.length; i += 2) {
                params.add(new Pair<>((String) kv[i], kv[i + 1]));
            }
        }

        /**
         * The full URL is the base, with an empty path, so a test can aim at any host.
         */
        protected String getBaseUrl() { return url; }
        protected String getPath() { return ""; }
        protected Class<BaseResponse> getResponseClass() { return BaseResponse.class; }
        protected HttpMethod getMethod() { return method; }
        protected BodyFormat getBodyType() { return format; }
        protected List<Pair<String, Object>> getParams() { return params; }

        public void sendRequest(ResponseCallback<BaseResponse> cb) {
            sends++;
            super.sendRequest(cb);
        }

        Object run(Host host) {
            sendRequest(new ResponseCallback<BaseResponse>() {
                public void onSuccess(BaseResponse r) { got.add(r.statusCode); }
                public void onError(Exception e) { got.add(e); }
            });
            // Waits up to 20 s; if nothing arrives, the assertion below fails with a size of 0.
            until(host, () -> !got.isEmpty());
            assertEquals(1, got.size());
            return got.get(0);
        }
    }

    /**
     * Port 0 lets the system choose a free port, which the tests read back from getAddress().
     * Every request body is recorded.
     */
    static HttpServer ownHost(int port, List<String> bodies) throws IOException {
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        h.createContext("/", ex -> {
            String q = ex.getRequestURI().getQuery();
            bodies.add(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            if (q != null) {
                // substring(2) drops "s=" from the query, so "?s=199" yields
                // {"status_code":199,"error_mes":"e199"}.
                byte[] out = ("{\"status_code\":" + q.substring(2) + ",\"error_mes\":\"e" + q.substring(2) + "\"}").getBytes(UTF_8);
                ex.sendResponseHeaders(200, out.length);
                ex.getResponseBody().write(out);
            }
            // Without a query, the exchange closes before any response headers are sent, so the
            // client sees a transport failure rather than a status.
            ex.close();
        });
        h.start();
        return h;
    }

    static void assertError(String message, Object got) {
        assertTrue(String.valueOf(got), got instanceof ApiException);
        assertEquals(message, ((Exception) got).getMessage());
    }

    // DivinerRequest: status_code 200-399 succeeds, anything else is an ApiException with error_mes
    @Test
    public void divinerStatusRange() throws Exception {
        AppState.getInstance().getStore().setApiToken("t1");
        server.addUser(CUSTOMER, "Hana");
        // A valid token ("t1") and a known user give status 200.
        assertEquals(200, new Req(API + "user", GET, JSON, "twilio_id", CUSTOMER).run(host));
        // A request the server rejects reports the server's error_mes as the exception message.
        assertError("ERR:E_PARAM", new Req(API + "diviner/1/device-token", PUT, JSON).run(host));
        HttpServer own = ownHost(0, new CopyOnWriteArrayList<>());
        try {
            String url = "http://127.0.0.1:" + own.getAddress().getPort() + "/?s=";
            // 399 still succeeds, while 199, just below the range, fails with its error_mes.
            assertEquals(399, new Req(url + 399, GET, JSON).run(host));
            assertError("e199", new Req(url + 199, GET, JSON).run(host));
        } finally {
            own.stop(0);
        }
    }

    // ApiRequest: a transport error is tried 1 + getMaxRetries() times, an error status once
    @Test
    public void retriesOnlyTransportErrors() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer own = ownHost(0, bodies);
        try {
            Req r = new Req("http://127.0.0.1:" + own.getAddress().getPort() + "/", POST, JSON);
            // Every attempt fails at the transport, so the error is not an ApiException, and both
            // the server's body count and Req's send count reach 3.
            Object e = r.run(host);
            assertTrue(String.valueOf(e), e instanceof Exception && !(e instanceof ApiException));
            assertEquals(3, bodies.size());
            assertEquals(3, r.sends);
        } finally {
            own.stop(0);
        }
        AppState.getInstance().getStore().setApiToken("wrong");
        assertError("ERR:E_AUTH", new Req(API + "user", GET, JSON, "twilio_id", CUSTOMER).run(host));
        // The auth error status came back once and was not retried, so the server holds just this
        // one request.
        assertEquals(1, server.requests().size());
    }

    // ApiRequest bodies: GET puts params in the query, JSON keeps String/Number/Boolean only, FORM sends fields
    @Test
    public void threeBodies() {
        new Req(API + "user", GET, JSON, "twilio_id", "a b", "n", 5).run(host);
        new Req(API + "reading/finish", POST, JSON, "s", "v", "n", 3, "b", true, "z", null, "o", List.of(1)).run(host);
        new Req(API + "reading/finish", POST, FORM, "s", "v w", "n", 3).run(host);
        List<Served> s = server.requests();
        // Parameters go into the query with spaces as %20, and the body is empty, hence the
        // trailing space after the path.
        assertEquals("/diviner/v1/user?twilio_id=a%20b&n=5 ", s.get(0).path + " " + s.get(0).body);
        // The null and the List are left out; only the String, Number and Boolean values remain,
        // in their given order.
        assertEquals("{\"s\":\"v\",\"n\":3,\"b\":true}", s.get(1).body);
        // The form body encodes the space as "+".
        assertEquals("s=v+w&n=3", s.get(2).body);
        assertEquals(3, s.size());
    }
}
