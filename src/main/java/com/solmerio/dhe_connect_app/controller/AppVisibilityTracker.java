package com.solmerio.dhe_connect_app.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.solmerio.dhe_connect_app.datastore.DeviceDiscovery;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;

/**
 * Tracks the overall foreground/background state of the app by counting the started activities.
 * When no activity is started anymore, device discovery is stopped and the registry is saved.
 */
class AppVisibilityTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = AppVisibilityTracker.class.getSimpleName();

    @SuppressLint("StaticFieldLeak")
    private static AppVisibilityTracker instance = null;

    private Context appContext;

    // Number of currently started activities.
    private int startedCount;

    // Should not be used directly, but rather by going via getInstance().
    private AppVisibilityTracker(Context context) {
        // Keeps only the application context, since this static instance outlives every activity.
        appContext = context.getApplicationContext();
        startedCount = 0;
    }

    // Package private (default).
    static synchronized AppVisibilityTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AppVisibilityTracker(context);
        }

        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The first started activity (count going from 0 to 1) starts discovery again after the
        // app returned to the foreground.
        if (startedCount == 0) {
            DeviceDiscovery.getInstance(appContext).start();
        }

        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Started and stopped callbacks pair up, so the count only reaches 0 when no activity of
        // the app is visible anymore.
        startedCount--;

        if (startedCount == 0) {
            DeviceDiscovery.getInstance(appContext).stop();
            DeviceRegistry.getInstance(appContext).save();
        }
    }
}
