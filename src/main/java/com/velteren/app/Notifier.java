/*
 * Creates the notification channels and posts notifications that reopen MainActivity at a given
 * path. showOnce drops repeat event IDs using a "shown_" preference flag, then calls show, which
 * makes sure the channels exist, picks the lead or notice channel and builds the tap intent.
 */
package com.velteren.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** 채널 생성 + 이벤트별 알림(한 번만). 파트너는 '새 상담 신청'을 단독 고중요도 채널로 띄운다. */
final class Notifier {

    static void channels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (MainActivity.PARTNER) {
            // Creating a channel whose ID already exists adds no duplicate, so this is called on
            // every show.
            nm.createNotificationChannel(new NotificationChannel("lead", "새 상담 신청", NotificationManager.IMPORTANCE_HIGH));
        }
        nm.createNotificationChannel(new NotificationChannel("notice", "공지사항", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** 이벤트 ID당 한 번만 알림을 띄운다. */
    static synchronized void showOnce(Context ctx, String eventId, String title, String body, String path, String kind) {
        if (eventId == null || eventId.isEmpty()) return;
        SharedPreferences prefs = Api.sp(ctx);
        // Runs under the class lock, and the flag is written before posting, so two calls for the
        // same event cannot both get past this check.
        if (prefs.getBoolean("shown_" + eventId, false)) return;
        prefs.edit().putBoolean("shown_" + eventId, true).apply();
        // Masking clears the sign bit, so hashCode -5 becomes 2147483643; the same event always
        // gets the same notification ID.
        show(ctx, eventId.hashCode() & 0x7fffffff, title, body, path, kind);
    }

    static void show(Context ctx, int id, String title, String body, String path, String kind) {
        channels(ctx);
        // A "lead" kind uses the notice channel unless PARTNER is set.
        String channel = "lead".equals(kind) && MainActivity.PARTNER ? "lead" : "notice";

        Intent open = new Intent(ctx, MainActivity.class)
                .putExtra("path", (path == null || path.isEmpty()) ? "/" : path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using id as the request code keeps each notification's PendingIntent separate, so
        // FLAG_UPDATE_CURRENT does not overwrite another notification's path.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
                .setSmallIcon(R.drawable.ic_stat)
                .setColor(0xFF245BEB)
                .setContentTitle(title == null || title.isEmpty() ? ctx.getString(R.string.app_name) : title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority("lead".equals(channel) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);

        // If notification permission is missing, notify throws SecurityException and the
        // notification is simply not shown.
        try { NotificationManagerCompat.from(ctx).notify(id, b.build()); }
        catch (SecurityException ignore) { }
    }
}
