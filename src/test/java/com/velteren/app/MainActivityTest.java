package com.velteren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;

public class MainActivityTest extends AppTest {
    ActivityController<MainActivity> ctl;
    MainActivity act;
    WebView web;
    ShadowWebView sw;
    BottomNavigationView nav;

    @Before public void open() {
        ctl = launch(null);
        act = ctl.get();
        web = act.findViewById(R.id.web);
        sw = shadowOf(web);
        nav = act.findViewById(R.id.bottom_nav);
    }

    static WebResourceRequest req(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    boolean override(String url) { return sw.getWebViewClient().shouldOverrideUrlLoading(web, req(url, true)); }

    @Test public void startLoadsRootOrTheIntentsPath() {
        assertEquals(HOME + "/", sw.getLastLoadedUrl());
        ctl.newIntent(new Intent().putExtra("path", "/news/7"));
        assertEquals(HOME + "/news/7", sw.getLastLoadedUrl());
        ctl.newIntent(new Intent().putExtra("path", "news/7"));
        assertEquals(HOME + "/", sw.getLastLoadedUrl());
        assertEquals(HOME + "/map/", shadowOf(launch("/map/").get().<WebView>findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test public void tabLoadsItsPageAndReselectReloads() {
        nav.setSelectedItemId(R.id.nav_calendar);
        assertEquals(HOME + "/calendar/", sw.getLastLoadedUrl());
        nav.setSelectedItemId(R.id.nav_calendar);
        assertEquals(1, sw.getReloadInvocations());
    }

    @Test public void finishedPageSelectsItsTabWithoutLoading() {
        sw.getWebViewClient().onPageFinished(web, HOME + "/account/edit");
        assertEquals(R.id.nav_my, nav.getSelectedItemId());
        sw.getWebViewClient().onPageFinished(web, HOME + "/about/");
        assertEquals(R.id.nav_my, nav.getSelectedItemId());
        sw.getWebViewClient().onPageFinished(web, "about:blank");
        assertEquals(HOME + "/", sw.getLastLoadedUrl());
    }

    @Test public void linksStayOrGoToAnotherApp() {
        ShadowActivity sa = shadowOf(act);
        assertFalse(override("https://www.homes-demo.example/news/"));
        assertFalse(override("https://blog.homes-demo.example/"));
        assertTrue(override("https://xhomes-demo.example/"));
        assertEquals(Uri.parse("https://xhomes-demo.example/"), sa.getNextStartedActivity().getData());
        assertTrue(override("tel:0212345678"));
        assertEquals(Intent.ACTION_VIEW, sa.getNextStartedActivity().getAction());
        String it = "intent://scan/#Intent;scheme=demo;package=com.example.scan;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscan;end";
        assertTrue(override(it));
        assertTrue(sa.getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(override("mailto:help@example.com"));
        assertEquals("열 수 있는 앱이 없어요", ShadowToast.getTextOfLatestToast());
        assertTrue(override(it));
        assertEquals("https://example.com/scan", sw.getLastLoadedUrl());
    }

    @Test public void mainFrameErrorShowsRetryPage() {
        sw.getWebViewClient().onReceivedError(web, req(HOME + "/a.png", false), null);
        assertNull(sw.getLastLoadDataWithBaseURL());
        sw.getWebViewClient().onReceivedError(web, req(HOME + "/", true), null);
        assertTrue(sw.getLastLoadDataWithBaseURL().data.contains("다시 시도"));
    }

    @Test public void pullReloadsAndBackWalksHistoryThenLeaves() throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(act.findViewById(R.id.swipe))).onRefresh();
        assertEquals(1, sw.getReloadInvocations());
        sw.setCanGoBack(true);
        act.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(act.isFinishing());
        sw.setCanGoBack(false);
        act.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(act.isFinishing());
        sw.setCanGoBack(true);
        act.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(2, sw.getGoBackInvocations());
    }

    @Test public void fileChooserAnswersThePage() {
        Uri a = Uri.parse("content://files/a"), b = Uri.parse("content://files/b");
        Intent two = new Intent();
        two.setClipData(new ClipData("f", new String[]{"*/*"}, new ClipData.Item(a)));
        two.getClipData().addItem(new ClipData.Item(b));
        assertArrayEquals(new Uri[]{a, b}, pick(FileChooserParams.MODE_OPEN_MULTIPLE, Activity.RESULT_OK, two));
        assertArrayEquals(new Uri[]{a}, pick(FileChooserParams.MODE_OPEN, Activity.RESULT_OK, new Intent().setData(a)));
        assertNull(pick(FileChooserParams.MODE_OPEN, Activity.RESULT_CANCELED, null));
    }

    /** Opens the chooser as the page would and answers it; returns what reached the page's callback. */
    Uri[] pick(int mode, int result, Intent data) {
        Uri[][] got = {new Uri[0]};
        assertTrue(sw.getWebChromeClient().onShowFileChooser(web, v -> got[0] = v, new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[]{""}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        }));
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mode == FileChooserParams.MODE_OPEN_MULTIPLE, inner.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(act).receiveResult(chooser, result, data);
        return got[0];
    }

    @Test public void downloadsQueueWithCookieOrToast() {
        CookieManager.getInstance().setCookie(HOME, "sid=abc");
        sw.getDownloadListener().onDownloadStart(HOME + "/files/plan.pdf", "UA", "attachment; filename=plan.pdf",
                "application/pdf", 10);
        DownloadManager dm = act.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
        sw.getDownloadListener().onDownloadStart("blob:https://homes-demo.example/1", "UA", null, "text/plain", 1);
        assertEquals("이 파일은 컴퓨터에서 받아 주세요", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test public void bridgeAnswersThePage() {
        MainActivity.Bridge b = (MainActivity.Bridge) sw.getJavascriptInterface("VelterenApp");
        assertEquals("1.1.0", b.version());
        assertEquals("member", b.kind());
        b.toast("저장했어요");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("저장했어요", ShadowToast.getTextOfLatestToast());
    }
}
