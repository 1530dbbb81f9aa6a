/*
 * Stand-in for the DNM server, which is not part of this project: a small working replacement on
 * the JDK's HTTP server, serving exactly the calls that Api makes, computed from data.json beside
 * it. Dates in the data are days from now, so that any day shows every status and list.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=dnmstub.StubServer -Dexec.args=PORT
 */
package dnmstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    private static final String DENIED = "اسم المستخدم أو كلمة المرور غير صحيحة";
    private static final String NO_SESSION = "انتهت الجلسة — سجّل الدخول من جديد";
    private static final String FORBIDDEN = "هذه الخدمة غير متاحة لحسابك";

    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    private StubServer(JSONObject data) {
        this.data = data;
    }

    /** Serves the data file on 127.0.0.1 at the port (0: any free one). */
    public static HttpServer start(int port, Path dataFile) throws IOException, JSONException {
        StubServer s = new StubServer(new JSONObject(Files.readString(dataFile)));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", s::handle);
        http.start();
        return http;
    }

    public static void main(String[] args) throws Exception {
        HttpServer http = start(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/server/data.json"));
        System.out.println("Stand-in server on http://127.0.0.1:" + http.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject out;
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            if (!route.contains(" /api/")) {
                // Outside the API, a plain web server's page, not JSON.
                byte[] page = "<h1>404 Not Found</h1>".getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(404, page.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(page); }
                return;
            }
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String token = token(ex.getRequestHeaders().getFirst("Cookie"));
            JSONObject who = token == null ? null : sessions.get(token);
            String role = who == null ? "" : who.getString("role");
            boolean staff = role.equals("manager") || role.equals("owner");
            if (route.equals("POST /api/auth/login")) {
                JSONObject b = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject acc = find(b.optString("portal"), b.optString("username"));
                if (acc == null || !acc.getString("password").equals(b.optString("password"))) {
                    send(ex, 401, new JSONObject().put("error", DENIED));
                    return;
                }
                String t = UUID.randomUUID().toString();
                sessions.put(t, acc);
                ex.getResponseHeaders().add("Set-Cookie", "mas_session=" + t + "; Path=/; HttpOnly");
                out = me(acc).put("ok", true);
            } else if (route.equals("POST /api/auth/logout")) {
                if (token != null) sessions.remove(token);
                out = new JSONObject().put("ok", true);
            } else if (who == null) {
                code = 401;
                out = new JSONObject().put("error", NO_SESSION);
            } else if (route.equals("GET /api/me")) {
                out = me(who);
            } else if (route.equals("GET /api/portal/profile") && role.equals("subscriber")) {
                out = view(who, Instant.now());
            } else if (route.equals("GET /api/portal/vpn") && staff) {
                out = data.getJSONObject("vpn");
            } else if (route.equals("GET /api/users/summary") && staff) {
                out = summary();
            } else if (route.equals("GET /api/users") && staff) {
                out = users(q);
            } else {
                code = 403;
                out = new JSONObject().put("error", FORBIDDEN);
            }
        } catch (JSONException | NumberFormatException e) {
            code = 400;
            out = new JSONObject(Map.of("error", "طلب غير صالح"));
        }
        send(ex, code, out);
    }

    private JSONObject find(String portal, String username) throws JSONException {
        JSONArray list = portal.equals("staff") ? data.getJSONArray("staff")
                : portal.equals("user") ? data.getJSONArray("subscribers") : new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            if (a.getString("username").equals(username)) {
                if (!a.has("role")) a.put("role", "subscriber");
                return a;
            }
        }
        return null;
    }

    private static JSONObject me(JSONObject acc) throws JSONException {
        return new JSONObject().put("role", acc.getString("role"))
                .put("name", acc.getString("name")).put("username", acc.getString("username"));
    }

    /** A subscriber as served: no password, and its day counts turned into ISO-8601 instants. */
    private static JSONObject view(JSONObject raw, Instant now) throws JSONException {
        JSONObject v = new JSONObject(raw.toString());
        v.remove("password");
        v.remove("role");
        v.put("expiresAt", at(now, raw.getDouble("expiresAt")));
        JSONArray renewals = v.optJSONArray("renewals");
        for (int i = 0; renewals != null && i < renewals.length(); i++) {
            JSONObject r = renewals.getJSONObject(i);
            r.put("startedAt", at(now, r.getDouble("startedAt")));
            r.put("expiresAt", at(now, r.getDouble("expiresAt")));
        }
        return v;
    }

    private static String at(Instant now, double days) {
        return now.plusSeconds(Math.round(days * 86400)).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private List<JSONObject> subscribers(Instant now) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        JSONArray list = data.getJSONArray("subscribers");
        for (int i = 0; i < list.length(); i++) all.add(view(list.getJSONObject(i), now));
        return all;
    }

    private JSONObject summary() throws JSONException {
        Instant now = Instant.now(), soon = now.plus(3, ChronoUnit.DAYS);
        int online = 0, expiring = 0, offline = 0;
        List<JSONObject> subs = subscribers(now), expiringSoon = new ArrayList<>();
        Map<String, Integer> byPackage = new LinkedHashMap<>();
        for (JSONObject s : subs) {
            boolean active = s.getString("status").equals("active");
            Instant exp = Instant.parse(s.getString("expiresAt"));
            if (s.optBoolean("online")) online++;
            if (active && !s.optBoolean("online")) offline++;
            if (active && !exp.isBefore(now) && exp.isBefore(soon)) { expiring++; expiringSoon.add(s); }
            byPackage.merge(s.getString("packageName"), 1, Integer::sum);
        }
        expiringSoon.sort(Comparator.comparing(s -> s.optString("expiresAt")));
        JSONArray packages = new JSONArray();
        for (Map.Entry<String, Integer> p : byPackage.entrySet())
            packages.put(new JSONObject().put("name", p.getKey()).put("count", p.getValue()));
        return new JSONObject()
                .put("totals", new JSONObject().put("total", subs.size()).put("online", online)
                        .put("expiring", expiring).put("offline", offline))
                .put("lists", new JSONObject().put("expiringSoon", new JSONArray(expiringSoon)))
                .put("byPackage", packages)
                .put("updatedAt", now.truncatedTo(ChronoUnit.SECONDS).toString());
    }

    private JSONObject users(Map<String, String> q) throws JSONException {
        String text = q.getOrDefault("q", "").toLowerCase(), status = q.getOrDefault("status", "");
        int limit = Math.max(1, Integer.parseInt(q.getOrDefault("limit", "50")));
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject s : subscribers(Instant.now())) {
            String names = (s.getString("username") + " " + s.optString("name") + " "
                    + s.optString("firstName") + " " + s.optString("lastName")).toLowerCase();
            if (names.contains(text) && (status.isEmpty() || status.equals(s.getString("status")))) hits.add(s);
        }
        int pages = Math.max(1, (hits.size() + limit - 1) / limit);
        int page = Math.min(Math.max(1, Integer.parseInt(q.getOrDefault("page", "1"))), pages);
        int from = (page - 1) * limit;
        return new JSONObject()
                .put("items", new JSONArray(hits.subList(from, Math.min(from + limit, hits.size()))))
                .put("total", hits.size()).put("page", page).put("pages", pages);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String token(String cookies) {
        if (cookies == null) return null;
        for (String c : cookies.split(";")) {
            c = c.trim();
            if (c.startsWith("mas_session=")) return c.substring("mas_session=".length());
        }
        return null;
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
