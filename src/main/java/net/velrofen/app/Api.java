/*
 * Sends JSON requests to one server and keeps its login session cookie in memory and in private
 * preferences. init loads any saved cookie. req attaches that cookie to each request, replaces and
 * stores it when a response sets a new mas_session value, and turns status 400 or above into
 * ApiException. clearSession drops the cookie from memory and storage. The endpoint methods only
 * build a path and an optional body and then delegate to req; if init was never called, the cookie
 * lives only in memory.
 */
package net.velrofen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * عميل HTTP بسيط للخادم.
 * المصادقة عبر كوكي mas_session — يُستخرج من Set-Cookie ويُعاد إرساله
 * يدويًا لأن HttpURLConnection لا يحفظ الكوكيز تلقائيًا.
 */
public final class Api {

    /** عنوان الخادم؛ يمكن تغييره بخاصية النظام dnm.base. */
    public static final String BASE = System.getProperty("dnm.base", "http://203.0.113.10");

    /**
     * Static state shared by every caller; prefs stays null until init runs, and until then cookie
     * saves and removals are skipped.
     */
    private static SharedPreferences prefs;
    /**
     * Holds only the name=value pair, e.g. "mas_session=abc" taken from "mas_session=abc; Path=/;
     * HttpOnly".
     */
    private static String cookie;

    /**
     * Carries the HTTP status so callers can tell a 401 apart from other server errors.
     */
    public static class ApiException extends Exception {
        public final int code;
        public ApiException(int code, String message) { super(message); this.code = code; }
    }

    private Api() {}

    /**
     * The null check makes every call after the first a no-op; the application context keeps the
     * preferences from holding on to an activity.
     */
    public static void init(Context ctx) {
        if (prefs != null) return;
        prefs = ctx.getApplicationContext().getSharedPreferences("dnm", Context.MODE_PRIVATE);
        cookie = prefs.getString("cookie", null);
    }

    /**
     * An empty string counts as no session, the same as null.
     */
    public static boolean hasSession() {
        return cookie != null && !cookie.isEmpty();
    }

    public static void clearSession() {
        cookie = null;
        if (prefs != null) prefs.edit().remove("cookie").apply();
    }

    /** يرجع JSONObject (قد يكون فارغًا {}). يحوّل ردود الخطأ إلى ApiException. */
    public static JSONObject req(String method, String path, JSONObject body)
            throws IOException, ApiException {
        // Starts as null so the finally block skips disconnect when the URL or openConnection
        // throws.
        HttpURLConnection con = null;
        try {
            URL url = new URL(BASE + path);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(method);
            con.setConnectTimeout(12000);
            con.setReadTimeout(25000);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("User-Agent", "DNM-Android/" + Build.VERSION.RELEASE);
            // With no cookie the request goes out without a session, which is the state login
            // starts from.
            if (cookie != null) con.setRequestProperty("Cookie", cookie);

            // A null body opens no output stream, as for the GET calls; an empty JSONObject still
            // sends "{}", as logout does.
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = con.getOutputStream()) { os.write(bytes); }
            }

            // This call sends the request and waits for the status, so connect and read timeouts
            // surface here as IOException.
            int code = con.getResponseCode();

            // التقاط جلسة الكوكي من رؤوس الاستجابة (Set-Cookie: mas_session=…)
            String setCookie = con.getHeaderField("Set-Cookie");
            // Only the header value returned by getHeaderField is checked, and a cookie with any
            // other name leaves the stored session unchanged.
            if (setCookie != null && setCookie.startsWith("mas_session=")) {
                // The split with limit 2 keeps the text before the first semicolon and drops
                // attributes such as Path.
                cookie = setCookie.split(";", 2)[0];
                if (prefs != null) prefs.edit().putString("cookie", cookie).apply();
            }

            // Error statuses expose their body through getErrorStream, which can be null; that
            // case becomes empty text.
            InputStream is = (code >= 400) ? con.getErrorStream() : con.getInputStream();
            String text = is == null ? "" : read(is);
            JSONObject json;
            // Empty or non-JSON bodies become {}, so an HTML error page yields no parse failure,
            // only the fallback message below.
            try { json = text.isEmpty() ? new JSONObject() : new JSONObject(text); }
            catch (JSONException e) { json = new JSONObject(); }

            if (code >= 400) {
                String msg = json.optString("error", "");
                // For example, status 503 with no "error" field gives the generic text ending in
                // "(503)".
                if (msg.isEmpty()) msg = "تعذّر الاتصال بالخادم (" + code + ")";
                throw new ApiException(code, msg);
            }
            return json;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * A JSONException from put is rethrown as IOException, so callers only handle IOException and
     * ApiException.
     */
    public static JSONObject login(String portal, String username, String password)
            throws IOException, ApiException {
        try {
            JSONObject b = new JSONObject();
            b.put("portal", portal);
            b.put("username", username);
            b.put("password", password);
            return req("POST", "/api/auth/login", b);
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * A failed server call is swallowed so the local session is cleared in every case.
     */
    public static void logout() {
        try { req("POST", "/api/auth/logout", new JSONObject()); } catch (Exception ignored) {}
        clearSession();
    }

    public static JSONObject me() throws IOException, ApiException { return req("GET", "/api/me", null); }

    public static JSONObject profile() throws IOException, ApiException {
        return req("GET", "/api/portal/profile", null);
    }

    public static JSONObject vpnConfig() throws IOException, ApiException {
        return req("GET", "/api/portal/vpn", null);
    }

    public static JSONObject summary() throws IOException, ApiException {
        return req("GET", "/api/users/summary", null);
    }

    /** يجلب قائمة المشتركين مع صفحات وبحث وتصفية حسب الحالة. */
    public static JSONObject users(int limit, int page, String q, String status)
            throws IOException, ApiException {
        // limit and page are sent as given, with no range check; a q made only of whitespace is
        // left out, and other values are trimmed and URL-encoded.
        StringBuilder p = new StringBuilder("/api/users?limit=" + limit + "&page=" + page);
        if (q != null && !q.trim().isEmpty()) p.append("&q=").append(urlEnc(q.trim()));
        if (status != null && !status.isEmpty()) p.append("&status=").append(urlEnc(status));
        return req("GET", p.toString(), null);
    }

    /**
     * If encoding throws, the raw string is appended unchanged.
     */
    private static String urlEnc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) { return s; }
    }

    /**
     * Reads in 4096-character chunks until read signals the end of the stream, then closes the
     * reader and with it the given stream.
     */
    private static String read(InputStream is) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
        r.close();
        return sb.toString();
    }
}
