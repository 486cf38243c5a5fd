// Stand-in for the app's API server (diviner/v1, twilio/v1) and its two log hosts (setting/log.txt, log/applog): in memory, JDK HttpServer on 127.0.0.1.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    /** One request served: method, path with query, body text, and the reply sent. */
    public static class Served {
        public final String method;
        public final String path;
        public final String body;
        public String reply;

        Served(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body) + " -> " + reply;
        }
    }

    /** A customer's request to a diviner: pending, then started (id given), finished or rejected. */
    public static class Reading {
        public int id;
        public final String customer;
        public final int divinerId;
        public final int method; // 1 call, 2 chat
        public final String chatName;
        public String state = "pending";
        public String callStatus;

        Reading(String customer, int divinerId, String chatName) {
            this.customer = customer;
            this.divinerId = divinerId;
            this.chatName = chatName;
            this.method = chatName == null ? 1 : 2;
        }

        @Override
        public String toString() {
            return "reading " + id + " " + customer + "->" + divinerId + " method " + method
                    + (chatName != null ? " chat " + chatName : " call " + callStatus) + " " + state;
        }
    }

    private static final Pattern DIVINER_PATH = Pattern.compile("diviner/(\\d+)/(device-token|push-received)");

    private HttpServer http;
    private final Map<Integer, String> apiTokens = new HashMap<>();
    private final Map<Integer, String> deviceTokens = new HashMap<>();
    private final Map<Integer, List<String>> pushChecks = new HashMap<>();
    private final Map<String, String> nicknames = new HashMap<>();
    private final Map<String, int[]> points = new HashMap<>();
    private final List<Reading> readings = new ArrayList<>();
    private final List<Map<String, String>> callbacks = new ArrayList<>();
    private final List<String> voiceChecks = new ArrayList<>();
    private final List<String> tokens = new ArrayList<>();
    private final List<String> appLogs = new ArrayList<>();
    private final List<Served> served = new ArrayList<>();
    private int lastReadingId;
    private String logSetting = "0";
    private long tokenLifetimeMillis = 3600 * 1000L;

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    public synchronized void reset() {
        apiTokens.clear();
        deviceTokens.clear();
        pushChecks.clear();
        nicknames.clear();
        points.clear();
        readings.clear();
        callbacks.clear();
        voiceChecks.clear();
        tokens.clear();
        appLogs.clear();
        served.clear();
        lastReadingId = 0;
        logSetting = "0";
        tokenLifetimeMillis = 3600 * 1000L;
    }

    // --- the other party's acts and settings

    public synchronized void addDiviner(int id, String apiToken) {
        apiTokens.put(id, apiToken);
    }

    public synchronized void addUser(String twilioId, String nickname) {
        nicknames.put(twilioId, nickname);
    }

    public synchronized void setPoints(String customerTwilioId, int free, int paid) {
        points.put(customerTwilioId, new int[] {free, paid});
    }

    /** A pending request of a customer to a diviner: a chat when chatName is given, else a call. */
    public synchronized void addRequest(String customerTwilioId, int divinerId, String chatName) {
        readings.add(new Reading(customerTwilioId, divinerId, chatName));
    }

    public synchronized boolean setCallStatus(int readingId, String status) {
        for (Reading r : readings) {
            if (r.id == readingId && r.method == 1) {
                r.callStatus = status;
                return true;
            }
        }
        return false;
    }

    /** Sets the status of that customer's latest started call. */
    public synchronized boolean setCallStatus(String customerTwilioId, String status) {
        Reading r = latest(customerTwilioId, 0, null, 1, "started");
        if (r == null) {
            return false;
        }
        r.callStatus = status;
        return true;
    }

    public synchronized void setLogSetting(String value) {
        logSetting = value;
    }

    public synchronized void setTokenLifetimeMillis(long millis) {
        tokenLifetimeMillis = millis;
    }

    // --- what tests and ./start read

    public synchronized List<Served> requests() {
        return new ArrayList<>(served);
    }

    public synchronized List<String> appLogs() {
        return new ArrayList<>(appLogs);
    }

    public synchronized String deviceToken(int divinerId) {
        return deviceTokens.get(divinerId);
    }

    public synchronized List<String> pushChecks(int divinerId) {
        return new ArrayList<>(pushChecks.getOrDefault(divinerId, new ArrayList<>()));
    }

    public synchronized List<Reading> readings() {
        return new ArrayList<>(readings);
    }

    /** {free, paid} of a customer. */
    public synchronized int[] points(String customerTwilioId) {
        return points.getOrDefault(customerTwilioId, new int[2]).clone();
    }

    /** share/* callbacks and voice/disconnect: their params plus "path". */
    public synchronized List<Map<String, String>> callbacks() {
        return new ArrayList<>(callbacks);
    }

    public synchronized List<String> voiceChecks() {
        return new ArrayList<>(voiceChecks);
    }

    public synchronized List<String> tokens() {
        return new ArrayList<>(tokens);
    }

    // --- serving

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String token = ex.getRequestHeaders().getFirst("DIVINER_TOKEN");

        Map<String, String> params = new LinkedHashMap<>();
        decodeForm(query, params);
        if (type != null && type.contains("json")) {
            JsonElement e = parse(body);
            if (e != null && e.isJsonObject()) {
                for (Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                    params.put(en.getKey(), en.getValue().isJsonPrimitive()
                            ? en.getValue().getAsString() : en.getValue().toString());
                }
            }
        } else {
            decodeForm(body, params);
        }

        Served s = new Served(method, path + (query != null ? "?" + query : ""), body);
        String reply;
        synchronized (this) {
            served.add(s);
            String p = path.substring(1);
            if (p.startsWith("diviner/v1/")) {
                reply = diviner(method, p.substring(11), params, token).toString();
            } else if (p.startsWith("twilio/v1/")) {
                reply = twilio(method, p.substring(10), params);
            } else if (p.equals("setting/log.txt") && method.equals("GET")) {
                reply = logSetting;
            } else if (p.equals("log/applog") && method.equals("POST")) {
                reply = appLog(params.get("data"));
            } else {
                reply = null;
            }
            s.reply = reply;
        }

        byte[] out = (reply != null ? reply : "NOT_FOUND").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                (reply != null && reply.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(reply != null ? 200 : 404, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void decodeForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // Every diviner/v1 reply carries status_code (200 = done) and error_mes; the HTTP status is 200.
    private JsonObject diviner(String method, String p, Map<String, String> q, String token) {
        Integer me = null;
        for (Entry<Integer, String> e : apiTokens.entrySet()) {
            if (e.getValue().equals(token)) {
                me = e.getKey();
            }
        }
        if (me == null) {
            return reply(401, "ERR:E_AUTH");
        }

        if (p.equals("user") && method.equals("GET")) {
            String nickname = nicknames.get(q.get("twilio_id"));
            if (nickname == null) {
                return reply(404, "ERR:E_NO_USER");
            }
            JsonObject o = reply(200, null);
            o.addProperty("nickname", nickname);
            return o;
        }

        Matcher m = DIVINER_PATH.matcher(p);
        if (m.matches()) {
            int id = Integer.parseInt(m.group(1));
            if (id != me) {
                return reply(403, "ERR:E_FORBIDDEN");
            }
            if (m.group(2).equals("device-token") && method.equals("PUT") && q.containsKey("device_token")) {
                deviceTokens.put(id, q.get("device_token"));
                return reply(200, null);
            }
            if (m.group(2).equals("push-received") && method.equals("PATCH") && q.containsKey("check_token")) {
                pushChecks.computeIfAbsent(id, k -> new ArrayList<>()).add(q.get("check_token"));
                return reply(200, null);
            }
            return reply(400, "ERR:E_PARAM");
        }

        if (p.equals("reading/start") && method.equals("POST")) {
            if (!String.valueOf(me).equals(q.get("diviner_id"))) {
                return reply(403, "ERR:E_FORBIDDEN");
            }
            int readingMethod = parseInt(q.get("method"));
            Reading r = latest(q.get("user_twilio_id"), me, q.get("chat_name"), readingMethod, "pending");
            if (r == null) {
                return reply(404, "ERR:E_NO_READING");
            }
            r.id = ++lastReadingId;
            r.state = "started";
            r.callStatus = r.method == 1 ? "in-progress" : null;
            JsonObject o = reply(200, null);
            o.addProperty("reading_id", r.id);
            return o;
        }

        Reading r = null;
        for (Reading x : readings) {
            if (x.id > 0 && x.divinerId == me && (String.valueOf(x.id).equals(q.get("reading_id"))
                    || (x.chatName != null && x.chatName.equals(q.get("chat_name"))))) {
                r = x;
            }
        }
        if (r == null) {
            return reply(404, "ERR:E_NO_READING");
        }

        if (p.equals("reading/consume") && method.equals("POST")) {
            if (r.state.equals("finished")) {
                return reply(400, "ERR:E_READING_FINISHED");
            }
            // One point per character sent (payment_count), taken from free or paid points.
            int cost = parseInt(q.get("payment_count"));
            int[] balance = points.computeIfAbsent(r.customer, k -> new int[2]);
            int which = "true".equals(q.get("free")) ? 0 : 1;
            JsonObject o = reply(200, null);
            if (balance[which] < cost) {
                o.addProperty("status", 3);
                o.addProperty("short_point", cost - balance[which]);
            } else {
                balance[which] -= cost;
                o.addProperty("status", 1);
                o.addProperty("short_point", 0);
            }
            o.addProperty("free_point", balance[0]);
            o.addProperty("paid_point", balance[1]);
            return o;
        }
        if (p.equals("reading/finish") && method.equals("POST")) {
            r.state = "finished";
            if (r.method == 1) {
                r.callStatus = "completed";
            }
            return reply(200, null);
        }
        if (p.equals("reading/call-status") && method.equals("GET")) {
            JsonObject o = reply(200, null);
            o.addProperty("call_status", r.callStatus);
            return o;
        }
        return reply(404, "ERR:E_NOT_FOUND");
    }

    private static JsonObject reply(int statusCode, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("status_code", statusCode);
        o.addProperty("error_mes", error);
        return o;
    }

    // Text replies keep to base64url characters and dots (Ion reads them through Gson).
    private String twilio(String method, String p, Map<String, String> q) {
        if ((p.equals("chat/token") || p.equals("voice/token")) && method.equals("GET") && q.get("client") != null) {
            // The token issued here has the form b64url(client).expiryMillis.kind and is not the
            // JWT access token that Twilio's SDKs take. Voice.identityOf reads this form, and
            // voice/check below reads it too.
            String t = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(q.get("client").getBytes(StandardCharsets.UTF_8))
                    + "." + (System.currentTimeMillis() + tokenLifetimeMillis) + "." + p.substring(0, p.indexOf('/'));
            tokens.add(t);
            return t;
        }
        if (!method.equals("POST")) {
            return null;
        }
        if (p.equals("voice/check")) {
            // "1" when a voice token issued to that client is still valid.
            String to = q.getOrDefault("To", "");
            voiceChecks.add(to);
            String id = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    to.replaceFirst("^client:", "").getBytes(StandardCharsets.UTF_8));
            for (String t : tokens) {
                String[] parts = t.split("\\.");
                if (parts[0].equals(id) && parts[2].equals("voice")
                        && Long.parseLong(parts[1]) > System.currentTimeMillis()) {
                    return "1";
                }
            }
            return "0";
        }
        if (p.equals("voice/disconnect") || p.equals("share/invite_callback")
                || p.equals("share/finish_status_callback")) {
            Map<String, String> cb = new LinkedHashMap<>(q);
            cb.put("path", p);
            callbacks.add(cb);
            if (p.equals("voice/disconnect")) {
                com.twilio.voice.VoiceBackend.endCall(q.get("from"));
            } else if (p.equals("share/finish_status_callback")) {
                finishStatus(q.get("FinishStatus"), q.get("ChatName"), q.get("From"));
            }
            return "OK";
        }
        return null;
    }

    // reject / reset drop the pending request (chat by name, else the caller's call);
    // diviner_finish completes the caller's started call.
    private void finishStatus(String status, String chatName, String from) {
        String customer = from == null ? null : from.replaceFirst("^client:", "");
        if ("reject".equals(status) || "reset".equals(status)) {
            Reading r = chatName != null ? latest(null, 0, chatName, 2, "pending") : latest(customer, 0, null, 1, "pending");
            if (r != null) {
                r.state = "rejected";
            }
        } else if ("diviner_finish".equals(status)) {
            Reading r = latest(customer, 0, null, 1, "started");
            if (r != null) {
                r.callStatus = "completed";
            }
        }
    }

    // The latest reading in that state and method matching customer and diviner (if given), and chat name.
    private Reading latest(String customer, int divinerId, String chatName, int method, String state) {
        Reading found = null;
        for (Reading r : readings) {
            if (r.state.equals(state) && r.method == method && (customer == null || customer.equals(r.customer))
                    && (divinerId == 0 || divinerId == r.divinerId)
                    && (method == 1 || Objects.equals(chatName, r.chatName))) {
                found = r;
            }
        }
        return found;
    }

    // The body is {"data": "<JSON array of log entries>"}; each entry is kept as JSON text.
    private String appLog(String data) {
        if (data == null) {
            return null;
        }
        JsonElement e = parse(data);
        if (e != null && e.isJsonArray()) {
            for (JsonElement entry : e.getAsJsonArray()) {
                appLogs.add(entry.toString());
            }
        } else {
            appLogs.add(data);
        }
        return "OK";
    }

    private static JsonElement parse(String text) {
        try {
            return new JsonParser().parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
