/*
 * Hosts the app's single WebView screen: onCreate sets up the toolbar, WebView, pull-to-refresh
 * and bottom tabs, then restores saved state or loads a start URL built from an Intent "path"
 * extra. Each navigation passes through shouldOverrideUrlLoading, which keeps the site's own
 * http(s) links in the WebView via inApp and hands everything else to the device. When a page
 * finishes, syncNav matches the bottom tab to it, with navLock stopping the tab listener from
 * reloading. Shared preferences from Api.sp hold the login flag and user name, and a main-thread
 * handler polls while the screen is resumed.
 */
package com.velteren.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;

/**
 * 메인 화면. PARTNER 플래그로 동작을 가른다.
 *
 *  partner: 상단 툴바 표시, 로그인 필수 —
 *           비로그인 시 LoginActivity로 보내고, 웹이 로그인 페이지를 열면 막는다.
 *
 * 하단 탭은 같은 WebView에 path만 바꿔 불러온다.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Compares two string literals; with these values it is false, so every PARTNER branch
     * below takes the member path.
     */
    static final boolean PARTNER = "partner".equals("member");
    /**
     * Static and package-visible, so code outside this activity can read it; it is set true in
     * onResume and false in onPause.
     */
    static boolean foreground;

    private WebView web;
    private SwipeRefreshLayout swipe;
    private ProgressBar progress;
    private BottomNavigationView nav;
    private MaterialToolbar toolbar;

    /**
     * The WebView's pending file-chooser callback. It must be answered exactly once, so every path
     * that answers it also sets it back to null.
     */
    private ValueCallback<Uri[]> fileCb;

    /**
     * It is true only during the synchronous setSelectedItemId call in syncNav, and the tab
     * listener then returns without loading.
     */
    private boolean navLock = false;   // 탭 자동 동기화 중엔 재전송 금지

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable fastPoll = new Runnable() {
        @Override public void run() {
            // Runs first 5 seconds after onResume, then every 60 seconds.
            Api.pollAsync(MainActivity.this);  // 새 이벤트 확인
            // Reposting itself keeps exactly one pending run, so the single removeCallbacks in
            // onPause stops the whole chain.
            ui.postDelayed(this, 60000L);
        }
    };

    /**
     * Turns the picker result into the Uri array that WebView expects: several files come in
     * ClipData, a single file in getData(), and a cancel or empty result stays null, which tells
     * WebView the choice was cancelled.
     */
    private final ActivityResultLauncher<Intent> pickFiles =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                if (fileCb == null) return;
                Intent data = r.getData();
                Uri[] uris = null;
                if (r.getResultCode() == RESULT_OK && data != null) {
                    if (data.getClipData() != null) {
                        int n = data.getClipData().getItemCount();
                        uris = new Uri[n];
                        for (int i = 0; i < n; i++)
                            uris[i] = data.getClipData().getItemAt(i).getUri();
                    } else if (data.getData() != null) {
                        uris = new Uri[]{data.getData()};
                    }
                }
                // The callback is answered and then cleared, so a later chooser never reuses a
                // stale callback.
                fileCb.onReceiveValue(uris);
                fileCb = null;
            });

    /**
     * The outcome is ignored; onCreate only launches this request while the permission is not yet
     * granted.
     */
    private final ActivityResultLauncher<String> askNotify =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });

    /** 로그인 화면 — 성공하면 첫 화면으로 돌려보낸다. */
    private final ActivityResultLauncher<Intent> loginScreen =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
                if (r.getResultCode() == RESULT_OK) {
                    // Removes the "since" preference before the home page loads after a successful
                    // login.
                    Api.sp(this).edit().remove("since").apply();
                    web.loadUrl("https://homes-demo.example/");
                } else {
                    finish();                   // 로그인하지 않으면 화면을 닫는다
                }
            });

    @Override protected void onCreate(Bundle saved) {
        // The theme is set before super.onCreate so the layout inflates with it.
        setTheme(R.style.OneulTheme);
        super.onCreate(saved);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.web);
        swipe = findViewById(R.id.swipe);
        progress = findViewById(R.id.progress);
        nav = findViewById(R.id.bottom_nav);
        toolbar = findViewById(R.id.toolbar);

        // In partner mode the toolbar and its divider become visible, and the bell item opens the
        // notices page.
        if (PARTNER) {
            toolbar.setVisibility(View.VISIBLE);
            findViewById(R.id.toolbar_line).setVisibility(View.VISIBLE);
            toolbar.setTitle("파트너 센터");
            toolbar.inflateMenu(R.menu.toolbar_partner);
            toolbar.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.act_bell) {
                    go("/partner/?m=notices");
                    return true;
                }
                return false;
            });
        }

        // The WebView is configured before any URL is loaded, so the first page already uses these
        // clients and settings.
        configureWebView();
        configurePull();
        configureNav();

        // 뒤로가기: 웹 기록이 있으면 웹에서 뒤로, 없으면 기본 동작
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Only history inside the WebView is consumed here; otherwise the press is passed
                // on to the default handling.
                if (web.canGoBack()) {
                    web.goBack();
                } else {
                    // The callback is disabled while re-dispatching, so the dispatcher does not
                    // call it again and loop, and enabled again for when the user returns.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        // Android 13+ 에서는 알림 권한을 요청해야 알림이 뜬다
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            askNotify.launch(Manifest.permission.POST_NOTIFICATIONS);
        }

        // Channels are created before PollWorker is scheduled, so notifications it may trigger
        // have a channel.
        Notifier.channels(this);
        PollWorker.schedule(this);
        // checkUpdate shows its dialog through the ui handler, so this callback may arrive on any
        // thread.
        Api.latest(this::checkUpdate);

        // 파트너인데 로그인이 안 됐으면 로그인부터
        if (PARTNER && !Api.sp(this).getBoolean("logged", false)) {
            needLogin(null);
            // Returning here loads nothing; the page is loaded only by the loginScreen result.
            return;
        }

        // After recreation the saved WebView history is restored instead of reloading the start
        // URL.
        if (saved != null) {
            web.restoreState(saved);
        } else {
            web.loadUrl(startUrl(getIntent()));
        }
    }

    // ── 웹뷰 ──────────────────────────────────────────────────────────
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void configureWebView() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        s.setGeolocationEnabled(true);
        // The stock user agent is kept and Api.uaTag() is appended, so requests carry both.
        s.setUserAgentString(s.getUserAgentString() + " " + Api.uaTag());

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Page scripts reach Bridge as window.VelterenApp.
        web.addJavascriptInterface(new Bridge(), "VelterenApp");
        web.setBackgroundColor(Color.WHITE);

        web.setWebViewClient(new WebViewClient() {
            // Checks run in this order: partner login pages, then in-app URLs (returning false
            // lets the WebView load them), then intent: links, then everything else goes to an
            // ACTION_VIEW activity. Returning true means the WebView does not load the URL itself.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                Uri u = r.getUrl();
                // 파트너: 로그인 페이지가 웹에서 열리면 네이티브 로그인으로 돌린다
                if (PARTNER && isLoginPage(u)) { needLogin(null); return true; }
                // 앱 안에서 처리할 URL은 WebView가 연다
                if (inApp(u)) return false;
                // 외부/tel/intent — 기기에 맡기기
                if (u.toString().startsWith("intent:")) {
                    try {
                        Intent it = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
                        // Adding BROWSABLE and clearing component and selector limits the parsed
                        // intent to activities that accept browsable links, not a component named
                        // in the URL.
                        it.addCategory(Intent.CATEGORY_BROWSABLE);
                        it.setComponent(null);
                        it.setSelector(null);
                        startActivity(it);
                    }
                    catch (Exception e) {
                        // If nothing can start the intent, the URL is parsed again to read its
                        // browser_fallback_url extra. When there is no fallback nothing loads, but
                        // the URL is still consumed.
                        String fb = null;
                        try { fb = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
                                .getStringExtra("browser_fallback_url"); } catch (Exception ignore) {}
                        if (fb != null) view.loadUrl(fb);
                    }
                    return true;
                }
                // Covers tel:, mailto: and off-site web links; if no app handles them a toast is
                // shown.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(MainActivity.this, "열 수 있는 앱이 없어요", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // The bar starts at 5%, the same floor that onProgressChanged keeps.
                progress.setProgress(5); progress.setVisibility(View.VISIBLE);
                // Loads started by loadUrl skip shouldOverrideUrlLoading, so the partner login
                // check is repeated here.
                if (PARTNER && isLoginPage(Uri.parse(url))) { view.stopLoading(); needLogin(null); }
            }
            @Override public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.INVISIBLE);
                swipe.setRefreshing(false);
                // Each finished page resyncs the bottom tab, including pages reached through links
                // inside the web content.
                syncNav(url);
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest r, WebResourceError e) {
                // Failed images or scripts leave the page alone; only a main-frame failure
                // replaces it with the offline page.
                if (!r.isForMainFrame()) return;
                String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'></head>"
                        + "<body style='margin:0;background:#fff;color:#1b1f27;font-family:sans-serif;"
                        + "display:flex;align-items:center;justify-content:center;height:100vh'>"
                        + "<div style='text-align:center;padding:24px'>"
                        + "<h2 style='color:#245BEB'>" + getString(R.string.app_name) + "</h2>"
                        + "<p>인터넷 연결을 확인해 주세요.</p>"
                        + "<button onclick=\"location.href='https://homes-demo.example"
                        + "/'\" style='background:#245BEB;color:#fff;border:none;"
                        + "padding:13px 28px;border-radius:12px;font-size:15px'>다시 시도</button>"
                        + "</div></body></html>";
                // The inline page has no base URL. Its retry button navigates to the site's home,
                // which passes inApp and loads in the WebView.
                view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                // 진행 막대는 최소 5%부터 보인다
                progress.setProgress(Math.max(5, newProgress));
                // Hides the bar at 100 even when onPageFinished has not yet run.
                if (newProgress >= 100) progress.setVisibility(View.INVISIBLE);
            }
            @Override public void onReceivedTitle(WebView view, String title) {
                if (PARTNER && title != null) {
                    // 웹 <title>에서 사이트명 뒤를 떼서 화면명만 툴바에
                    String t = title;
                    // For example, "Leads — Partner Site" becomes "Leads". The em-dash separator
                    // is checked before " | ".
                    if (t.contains(" — ")) t = t.substring(0, t.indexOf(" — "));
                    else if (t.contains(" | ")) t = t.substring(0, t.indexOf(" | "));
                    // A title that starts with a separator leaves an empty string, so the default
                    // title is used.
                    toolbar.setTitle(t.isEmpty() ? "파트너 센터" : t);
                }
            }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A chooser still open from before is cancelled with null before the new callback
                // is stored.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                Intent i = p.createIntent();
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // A missing or empty accept type falls back to all files.
                if (i.getType() == null || i.getType().isEmpty()) i.setType("*/*");
                // Returning true tells WebView the app will answer the callback. If launching
                // fails the callback is dropped and false is returned.
                try { pickFiles.launch(Intent.createChooser(i, "파일 고르기")); return true; }
                catch (Exception e) { fileCb = null; return false; }
            }
        });

        // The content length is not used; the download goes to download().
        web.setDownloadListener((url, userAgent, cd, mime, len) -> download(url, userAgent, cd, mime));
    }

    private void configurePull() {
        swipe.setColorSchemeColors(0xFF245BEB);
        swipe.setOnRefreshListener(web::reload);
        // Pull-to-refresh is enabled only while the page is scrolled to the top, so a downward
        // drag mid-page scrolls instead of reloading.
        web.setOnScrollChangeListener((v, sx, sy, osx, osy) -> swipe.setEnabled(sy <= 0));
    }

    private void configureNav() {
        nav.setOnItemSelectedListener(item -> {
            if (navLock) return true;
            int id = item.getItemId();
            // p stays null for unknown ids. nav_more opens the menu dialog and returns false, so
            // it never becomes the selected tab.
            String p = null;
            if (id == R.id.nav_home) p = "/";
            else if (id == R.id.nav_map) p = "/map/";
            else if (id == R.id.nav_calendar) p = "/calendar/";
            else if (id == R.id.nav_news) p = "/news/";
            else if (id == R.id.nav_my) p = "/mypage/";
            else if (id == R.id.nav_dashboard) p = "/partner/";
            else if (id == R.id.nav_leads) p = "/partner/?m=leads";
            else if (id == R.id.nav_homepage) p = "/partner/?m=homepage";
            else if (id == R.id.nav_notices) p = "/partner/?m=notices";
            else if (id == R.id.nav_more) { more(); return false; }
            if (p != null) go(p);
            // Returning true lets the tapped item show as selected.
            return true;
        });
        nav.setOnItemReselectedListener(item -> {
            // Tapping the current tab again reloads it; the More item is excluded because it has
            // no page.
            if (item.getItemId() != R.id.nav_more) web.reload();
        });
    }

    /**
     * path must begin with "/" because it is appended directly to the origin.
     */
    private void go(String path) { web.loadUrl("https://homes-demo.example" + path); }

    // ── 로그인 ─────────────────────────────────────────────────────────
    private void needLogin(String reason) {
        // The flag is cleared before the login screen opens, so an abandoned login still counts as
        // logged out. The reason extra is optional; every call here passes null.
        Api.sp(this).edit().putBoolean("logged", false).apply();
        Intent i = new Intent(this, LoginActivity.class);
        if (reason != null) i.putExtra("why", reason);
        loginScreen.launch(i);
    }

    /** 파트너 영역의 허용 경로 — 이 밖으로 나가면 외부 앱(브라우저)으로 넘긴다. */
    private static final String[] PARTNER_PATHS = {
            "/partner", "/account", "/mypage", "/listing-register",
            "/wp-login.php", "/wp-admin/", "/support", "/guide",
            "/notice", "/contact", "/app", "/privacy", "/terms", "/vendor"
    };

    /**
     * Matches only the bare or www host exactly; any path starting with the login prefixes counts,
     * for example /account/settings.
     */
    static boolean isLoginPage(Uri u) {
        String host = u.getHost() == null ? "" : u.getHost();
        String path = u.getPath() == null ? "" : u.getPath();
        // 자사 호스트일 때만 로그인 페이지로 본다
        if (!host.equals("homes-demo.example") && !host.equals("www.homes-demo.example")) return false;
        return path.startsWith("/account") || path.startsWith("/wp-login.php");
    }

    /**
     * 이 앱 안에서 처리할 URL인가. 파트너는 서브도메인과 허용 경로만 WebView에 들인다.
     */
    static boolean inApp(Uri u) {
        String scheme = u.getScheme() == null ? "" : u.getScheme();
        String host = u.getHost() == null ? "" : u.getHost();
        // Schemes other than http and https, and a URL with no scheme, are always sent out of the
        // app.
        if (!("https".equals(scheme) || "http".equals(scheme))) return false;
        boolean own = host.equals("homes-demo.example") || host.equals("www.homes-demo.example");
        // own is excluded so that sub means a true subdomain. The leading dot means a host that
        // only ends in the same letters is not matched.
        boolean sub = host.endsWith(".homes-demo.example") && !own;
        if (!own && !sub) return false;
        if (!PARTNER) return true;                 // member는 전부 허용
        if (sub) return true;
        // In partner mode a main-host URL stays inside only when it has the query or its path
        // starts with a listed prefix. Plain prefix matching also admits paths such as
        // /partnership.
        String path = u.getPath() == null ? "/" : u.getPath();
        if (u.getQueryParameter("bd_pc") != null) return true;   // bd_pc 쿼리가 있으면 허용
        for (String p : PARTNER_PATHS) if (path.startsWith(p)) return true;
        return false;
    }

    // ── 탭 자동 동기화 — 웹에서 이동해도 하단 탭 선택을 맞춘다.
    private void syncNav(String url) {
        // id stays 0 when no tab fits, and the current selection is then left unchanged.
        Uri u = Uri.parse(url);
        String path = u.getPath() == null ? "/" : u.getPath();
        // Opaque URLs such as about:blank have no query.
        String m = u.isHierarchical() ? u.getQueryParameter("m") : null;
        int id = 0;
        if (PARTNER) {
            if (!path.startsWith("/partner")) id = 0;                 // 일반 페이지 — 하이라이트 안 함
            else if (m == null || m.isEmpty() || "dashboard".equals(m)) id = R.id.nav_dashboard;
            else if ("leads".equals(m)) id = R.id.nav_leads;
            else if ("homepage".equals(m)) id = R.id.nav_homepage;
            else if ("notices".equals(m)) id = R.id.nav_notices;
        } else {
            // In member mode an empty path counts as home, and /account pages highlight the My
            // tab.
            if (path.equals("/") || path.isEmpty()) id = R.id.nav_home;
            else if (path.startsWith("/map")) id = R.id.nav_map;
            else if (path.startsWith("/calendar")) id = R.id.nav_calendar;
            else if (path.startsWith("/news")) id = R.id.nav_news;
            else if (path.startsWith("/mypage") || path.startsWith("/account")) id = R.id.nav_my;
        }
        // The tab changes only when it differs, and navLock is set around the change so the
        // listener does not load the same page again.
        if (id != 0 && nav.getSelectedItemId() != id) {
            navLock = true;
            nav.setSelectedItemId(id);
            navLock = false;
        }
    }

    // ── 더보기 ─────────────────────────────────────────────────────────
    private void more() {
        // An empty stored name shows the generic title; otherwise the title is the name plus an
        // honorific.
        String name = Api.sp(this).getString("user_name", "");
        // The positions here match the w values 0 to 3 handled below.
        String[] items = {"계정 정보", "예시집 사이트 열기", "앱 설치 안내 · 버전 1.1.0", "로그아웃"};
        new AlertDialog.Builder(this)
                .setTitle(name.isEmpty() ? "더보기" : name + " 님")
                .setItems(items, (d, w) -> {
                    if (w == 0) go("/partner/?m=account");
                    else if (w == 1) {
                        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://homes-demo.example/"))); }
                        catch (Exception ignore) { }
                    } else if (w == 2) go("/app/");
                    else if (w == 3) {
                        new AlertDialog.Builder(this)
                                .setMessage("로그아웃할까요?")
                                .setPositiveButton("로그아웃", (d2, w2) -> Api.io(() -> {
                                    Api.logout(this);
                                    ui.post(() -> { web.loadUrl("about:blank"); needLogin(null); });
                                }))
                                .setNegativeButton("취소", null).show();
                    }
                })
                .show();
    }

    // ── 링크 진입 ──────────────────────────────────────────────────────
    private String startUrl(Intent i) {
        // A missing path, or one without a leading slash such as "news/1", gives the site root.
        String p = i == null ? null : i.getStringExtra("path");
        return "https://homes-demo.example" + (p == null || !p.startsWith("/") ? "/" : p);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents that carry a path replace the current page; Notifier always sets one, "/"
        // at least.
        if (intent != null && intent.hasExtra("path")) web.loadUrl(startUrl(intent));
    }

    // ── 라이프사이클 ───────────────────────────────────────────────────
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }

    @Override protected void onResume() {
        super.onResume();
        foreground = true;
        // The first poll comes 5 seconds after each resume; onPause removes it.
        ui.postDelayed(fastPoll, 5000);
        // Cookies are flushed on resume and pause so the login session is written to storage.
        CookieManager.getInstance().flush();
    }

    @Override protected void onPause() {
        super.onPause();
        foreground = false;
        ui.removeCallbacks(fastPoll);
        CookieManager.getInstance().flush();
    }

    // ── 업데이트 ───────────────────────────────────────────────────────
    private void checkUpdate(JSONObject latest) {
        // Only the "member" entry is read. A dialog appears only when its code is above 2 and the
        // activity is not finishing; without an "apk" field the site's app page opens.
        if (latest == null) return;
        JSONObject flav = latest.optJSONObject("member");
        if (flav == null || flav.optInt("code", 0) <= 2 || isFinishing()) return;
        String apk = flav.optString("apk", "https://homes-demo.example/app/");
        String notes = flav.optString("notes", "");
        // Posted to the main thread because the callback may arrive off it.
        ui.post(() -> new AlertDialog.Builder(this)
                .setTitle("새 버전 " + flav.optString("version"))
                .setMessage(notes.isEmpty() ? "새 버전이 나왔어요. 받아서 설치해 주세요." : notes)
                .setPositiveButton("받기", (d, w) -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apk))); } catch (Exception ignore) { }
                })
                .setNegativeButton("나중에", null)
                .show());
    }

    // ── 다운로드 ───────────────────────────────────────────────────────
    private void download(String url, String userAgent, String cd, String mime) {
        // blob: and data: URLs exist only inside the page, so DownloadManager cannot fetch them.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            Toast.makeText(this, "이 파일은 컴퓨터에서 받아 주세요", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            // The file name comes from the URL, Content-Disposition and MIME type, and is used as
            // both the title and the file name in Downloads.
            String name = URLUtil.guessFileName(url, cd, mime);
            req.setMimeType(mime);
            req.addRequestHeader("User-Agent", userAgent);
            // The WebView's user agent and cookies are copied so the download request carries the
            // same session.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            req.setTitle(name);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
            Toast.makeText(this, "내려받는 중: " + name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // If the request cannot be built or enqueued, the URL is handed to another app
            // instead; a failure there is ignored.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignore) { }
        }
    }

    // ── 웹 브리지 ──────────────────────────────────────────────────────
    class Bridge {
        /**
         * JavaScript interface methods are called on a background thread, not the main thread.
         */
        @JavascriptInterface public String version() { return "1.1.0"; }
        @JavascriptInterface public String kind() { return "member"; }
        @JavascriptInterface public void toast(String msg) {
            // The toast is posted to the main thread because this method runs off it.
            ui.post(() -> Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show());
        }
    }
}
