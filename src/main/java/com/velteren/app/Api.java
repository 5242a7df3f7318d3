package com.velteren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * 사이트 REST API (/wp-json/velteren/v1/...). WebView의 쿠키와 UA 태그를 같이 보낸다.
 * 네트워크 호출은 io 스레드에서만.
 */
final class Api {
    /** 사이트 주소 — 실행·테스트는 이 값을 스텁 사이트로 돌린다. */
    static String site = "https://homes-demo.example";

    /** One background thread, so calls run in the order they were asked for. */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private Api() {}

    static SharedPreferences sp(Context ctx) { return ctx.getSharedPreferences("velteren", Context.MODE_PRIVATE); }

    static String uaTag() { return "VelterenApp/1.1.0 (member)"; }

    static void io(Runnable r) { IO.execute(r); }

    /** 최신 버전 정보 — 연결 실패나 이상한 응답이면 null. */
    static void latest(Consumer<JSONObject> cb) { io(() -> cb.accept(call("GET", "latest", null))); }

    static void pollAsync(Context ctx) { io(() -> pollNow(ctx)); }

    /** 새 이벤트를 알림으로 띄우고 since를 옮긴다. 실패하면 아무것도 바꾸지 않는다. */
    static void pollNow(Context ctx) {
        SharedPreferences p = sp(ctx);
        long since = p.getLong("since", 0);
        JSONObject r = call("GET", "inbox?since=" + since, null);
        if (r == null) return;
        JSONArray ev = r.optJSONArray("events");
        for (int i = 0; ev != null && i < ev.length(); i++) {
            JSONObject e = ev.optJSONObject(i);
            if (e != null) Notifier.showOnce(ctx, e.optString("id"), e.optString("title"), e.optString("body"),
                    e.optString("path"), e.optString("kind"));
        }
        p.edit().putLong("since", r.optLong("since", since)).apply();
    }

    /** 로그인 — 성공하면 null, 실패하면 사이트가 준 메시지. 세션 쿠키는 WebView 쿠키로 남긴다. */
    static String login(Context ctx, String id, String pw) {
        try {
            HttpURLConnection c = open("POST", "login", "id=" + URLEncoder.encode(id, "UTF-8")
                    + "&pw=" + URLEncoder.encode(pw, "UTF-8"));
            JSONObject r = new JSONObject(body(c));
            if (c.getResponseCode() != 200) return r.optString("message", "로그인하지 못했어요");
            CookieManager cm = CookieManager.getInstance();
            // Header 0 is the status line, so names start at 1.
            for (int i = 1; c.getHeaderFieldKey(i) != null; i++)
                if ("Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i))) cm.setCookie(site, c.getHeaderField(i));
            cm.flush();
            sp(ctx).edit().putBoolean("logged", true).putString("user_name", r.optString("name")).apply();
            return null;
        } catch (Exception e) {
            return "서버에 연결할 수 없어요";
        }
    }

    /** 사이트 세션을 끝내고 쿠키를 지운다. 사이트에 닿지 않아도 앱에선 로그아웃된다. */
    static void logout(Context ctx) {
        try { open("POST", "logout", "").getResponseCode(); } catch (Exception ignore) { }
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookies(null);
        cm.flush();
        sp(ctx).edit().putBoolean("logged", false).remove("user_name").apply();
    }

    private static JSONObject call(String method, String path, String form) {
        try {
            HttpURLConnection c = open(method, path, form);
            return c.getResponseCode() == 200 ? new JSONObject(body(c)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static HttpURLConnection open(String method, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(site + "/wp-json/velteren/v1/" + path).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestMethod(method);
        c.setRequestProperty("User-Agent", uaTag());
        String cookie = CookieManager.getInstance().getCookie(site);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        try (Scanner s = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
