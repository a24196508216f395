/*
 * Gives wizard screens a setupWizard flag, read from AppSettings on a fresh start or restored from
 * the saved bundle on recreation.
 */
package com.solmerio.dhe_connect_app.controller;

import android.os.Bundle;

import com.solmerio.dhe_connect_app.datastore.AppSettings;

/**
 * Base class for activities used in the setup wizard.
 */
abstract class SetupWizardActivity extends ImmersiveActivity {
    private static final String TAG = SetupWizardActivity.class.getSimpleName();

    boolean setupWizard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            setupWizard = AppSettings.getInstance(this).isSetupWizard();
        } else {
            // The bundle keeps the value this activity had before recreation, and passing it back
            // to AppSettings brings the stored setting in line with it.
            setupWizard = savedInstanceState.getBoolean("setup_wizard");
            AppSettings.getInstance(this).setSetupWizard(setupWizard, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate reads back.
        outState.putBoolean("setup_wizard", setupWizard);
        super.onSaveInstanceState(outState);
    }
}
