/*
 * Lets WorkManager call Api.pollNow on a recurring schedule. schedule registers the periodic
 * request, and WorkManager then runs doWork on each period.
 */
package com.velteren.app;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * 백그라운드 폴링 (15분 주기, 앱 안 열어도).
 * 실제 조회는 Api.pollNow가 처리.
 */
public class PollWorker extends Worker {
    public PollWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        Api.pollNow(getApplicationContext());
        // Reports success once the call returns, so WorkManager asks for no retry of this run.
        return Result.success();
    }

    static void schedule(Context ctx) {
        // Each run waits until a network connection is available.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(PollWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // KEEP under this unique name means calling schedule again leaves an already queued
        // request and its timing in place.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "velteren-inbox", ExistingPeriodicWorkPolicy.KEEP, req);
    }
}
