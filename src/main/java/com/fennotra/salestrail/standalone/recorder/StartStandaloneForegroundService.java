/*
 * Starts the foreground service from a background thread, using the application context so that a
 * queued task holds no activity.
 */
package com.fennotra.salestrail.standalone.recorder;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Starts StandaloneForegroundService off the main thread.
 */
public class StartStandaloneForegroundService {

    /**
     * One executor is shared by all instances, so start requests run one after another on the same
     * thread.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private final Context context;

    public StartStandaloneForegroundService(final Context context) {
        this.context = context.getApplicationContext();
    }

    public void executeAsync() {
        EXECUTOR.execute(() -> ContextCompat.startForegroundService(context,
                new Intent(context, StandaloneForegroundService.class)));
    }
}
