/*
 * Gives every activity a base context localized by AppSettings.applyLocale, so its resources
 * resolve in the preferred language.
 */
package com.solmerio.dhe_connect_app.controller;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.solmerio.dhe_connect_app.datastore.AppSettings;

/**
 * Simple helper for applying the language preference on all activities.
 */
abstract class LocaleActivity extends FragmentActivity {
    private static final String TAG = LocaleActivity.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context context) {
        // This runs before onCreate, so the settings are reached through the incoming context.
        Context newContext = AppSettings.getInstance(context).applyLocale(context);
        super.attachBaseContext(newContext);
    }
}
