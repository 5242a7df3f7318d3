package com.velteren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import stubs.Site;

/** The jobs that talk to the site, against the stand-in from stubs/. */
public class SiteTest extends AppTest {
    final Context app = RuntimeEnvironment.getApplication();

    static List<Notification> shown() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test public void updateDialogOnlyForANewerCode() throws Exception {
        data("member\t3", "member\t2");
        launch(null);
        drain();
        assertNull(ShadowDialog.getLatestDialog());
        Api.site = nowhere();
        launch(null);
        drain();
        assertNull(ShadowDialog.getLatestDialog());

        data("member\t2", "member\t3");
        Api.site = "http://localhost:" + port;
        MainActivity act = launch(null).get();
        drain();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("새 버전 1.2.0", ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("알림이 더 빨라졌어요", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://homes-demo.example/app/velteren-1.2.0.apk",
                shadowOf(act).getNextStartedActivity().getDataString());
    }

    @Test public void foregroundPollNotifiesEachEventOnceAndTapOpensItsPath() throws Exception {
        ActivityController<MainActivity> ctl = launch(null);
        drain();
        assertEquals(0, shown().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        drain();
        // n2 is addressed to the account "demo", and no one is logged in.
        assertEquals(1, shown().size());
        Files.writeString(data, "event\tn3\t1767400000\tnotice\t새 소식\t분양 일정이 나왔어요\t/news/3\n", StandardOpenOption.APPEND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        drain();
        assertEquals(2, shown().size());
        Api.sp(app).edit().remove("since").apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        drain();
        assertEquals(2, shown().size());

        Notification n = shown().get(1);
        assertEquals("분양 일정이 나왔어요", n.extras.getString(Notification.EXTRA_TEXT));
        ctl.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        WebView web = ctl.get().findViewById(R.id.web);
        assertEquals(HOME + "/news/3", shadowOf(web).getLastLoadedUrl());
    }

    @Test public void backgroundPollIsScheduledAndShowsNewEvents() throws Exception {
        launch(null);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("velteren-inbox").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        drain();
        WorkerParameters p = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(), null, 0,
                Runnable::run, null, null, null, null);
        // A failed poll changes nothing.
        Api.site = nowhere();
        assertEquals(ListenableWorker.Result.success(), new PollWorker(app, p).doWork());
        Api.site = "http://localhost:" + port;
        assertEquals(0, shown().size());
        assertFalse(Api.sp(app).contains("since"));

        assertNull(Api.login(app, "demo", "demo1234"));
        assertEquals(ListenableWorker.Result.success(), new PollWorker(app, p).doWork());
        // With the session cookie the site also hands over the event addressed to "demo".
        assertEquals(2, shown().size());
        assertEquals(1767312000L, Api.sp(app).getLong("since", 0));
    }

    @Test public void logoutEndsTheSessionAndClearsCookies() {
        assertNull(Api.login(app, "demo", "demo1234"));
        assertEquals(1, Site.sessions.size());
        Api.logout(app);
        assertTrue(Site.sessions.isEmpty());
        assertNull(CookieManager.getInstance().getCookie(Api.site));
        assertFalse(Api.sp(app).getBoolean("logged", true));
        assertFalse(Api.sp(app).contains("user_name"));
    }

    static ActivityController<LoginActivity> login(String id, String pw, boolean remember) {
        ActivityController<LoginActivity> ctl = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("why", "다시 로그인해 주세요")).setup();
        LoginActivity a = ctl.get();
        assertEquals("다시 로그인해 주세요", a.<TextView>findViewById(R.id.error).getText().toString());
        a.<TextView>findViewById(R.id.login_id).setText(id);
        a.<TextView>findViewById(R.id.login_pw).setText(pw);
        a.<CheckBox>findViewById(R.id.remember).setChecked(remember);
        a.findViewById(R.id.login_btn).performClick();
        return ctl;
    }

    @Test public void loginSucceedsAndRemembersTheId() throws Exception {
        LoginActivity a = login("demo", "demo1234", true).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.login_progress).getVisibility());
        assertFalse(a.findViewById(R.id.login_btn).isEnabled());
        drain();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(Api.sp(app).getBoolean("logged", false));
        assertEquals("김하늘", Api.sp(app).getString("user_name", null));
        assertTrue(CookieManager.getInstance().getCookie(Api.site).startsWith("vsess="));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("demo", again.<TextView>findViewById(R.id.login_id).getText().toString());
    }

    @Test public void refusedOrEmptyLoginStaysOpen() throws Exception {
        LoginActivity a = login("demo", "wrong", false).get();
        drain();
        assertEquals("아이디 또는 비밀번호가 맞지 않아요.", a.<TextView>findViewById(R.id.error).getText().toString());
        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.login_btn).isEnabled());

        a = login("demo", "", false).get();
        drain();
        assertTrue(a.<TextInputLayout>findViewById(R.id.pw_layout).getError() != null);
        assertEquals("다시 로그인해 주세요", a.<TextView>findViewById(R.id.error).getText().toString());
        assertTrue(Site.sessions.isEmpty());
        a.findViewById(R.id.forgot).performClick();
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("/wp-login.php?action=lostpassword"));
    }
}
