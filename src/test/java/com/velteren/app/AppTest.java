package com.velteren.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import stubs.Site;

/** Shared by the tests: the stand-in site with its shipped data, and MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String HOME = "https://homes-demo.example";
    static Path data;
    static int port;

    @Before public void site() throws Exception {
        if (data == null) {
            data = Files.createTempFile("site", ".tsv");
            port = Site.start(0, data).getAddress().getPort();
        }
        Api.site = "http://localhost:" + port;
        Files.copy(Path.of("stubs", "site.tsv"), data, StandardCopyOption.REPLACE_EXISTING);
        Site.sessions.clear();
        // androidx.startup and WorkManager keep their instances in statics that outlive each test's application.
        for (Field f : new Field[]{AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.velteren.app.androidx-startup");
    }

    static ActivityController<MainActivity> launch(String path) {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.velteren.app");
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        if (path != null) i.putExtra("path", path);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    /** Waits for the work queued on Api's background thread, then runs what it posted to the main thread. */
    static void drain() throws Exception {
        Api.IO.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The address of a local port where nothing listens: a site that cannot be reached. */
    static String nowhere() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return "http://localhost:" + s.getLocalPort(); }
    }

    static void data(String from, String to) throws Exception {
        Files.writeString(data, Files.readString(data).replace(from, to));
    }
}
