/*
 * Shows the start screen of the setup wizard and marks the wizard as active in AppSettings each
 * time it is created. Forward opens LanguageActivity; cancel, or back when this is not the first
 * setup, clears the wizard flag and opens SettingsActivity. When the language fallback setting is
 * on, a 3-second countdown started in onResume stores the next language and relaunches this
 * screen; onPause cancels it.
 */
package com.solmerio.dhe_connect_app.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.AppSettings;

/**
 * The start page, also used as the first setup screen.
 */
public class WelcomeActivity extends ImmersiveActivity {
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    /** True on the first setup. */
    private boolean firstSetup;

    /** True when the language is advanced automatically by a countdown. */
    private boolean autoAdvance;

    private CountDownTimer autoAdvanceTimer = null;

    /**
     * The wizard flag is cleared before the settings screen starts, and this activity then
     * finishes without a transition animation.
     */
    private void goToSettings() {
        AppSettings.getInstance(this).setSetupWizard(false, false);

        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void clickCancel_WelcomeActivity(View v) {
        goToSettings();
    }

    public void clickForward_WelcomeActivity(View v) {
        // Stops the countdown before leaving, so it cannot relaunch this screen after forward was
        // tapped.
        if (autoAdvanceTimer != null) {
            autoAdvanceTimer.cancel();
        }

        Intent intent = new Intent(this, LanguageActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onBackPressed() {
        // On first setup, back keeps its default behavior and finishes this activity; otherwise it
        // acts like cancel.
        if (firstSetup) {
            super.onBackPressed();
        } else {
            goToSettings();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each time that the Welcome activity is created, we make sure that this is initially recognized as setup wizard.
        if (!AppSettings.getInstance(this).isSetupWizard()) {
            AppSettings.getInstance(this).setSetupWizard(true, false);
        }

        firstSetup = AppSettings.getInstance(this).isFirstSetup();

        setContentView(R.layout.welcome_activity);

        // With cancel removed on first setup, forward and back are the only ways off this screen.
        if (firstSetup) {
            ImageButton buttonCancel = findViewById(R.id.buttonCancel_WelcomeActivity);
            buttonCancel.setEnabled(false);
            buttonCancel.setVisibility(View.GONE);
        }

        autoAdvance = AppSettings.getInstance(this).isLanguageFallback();

        // If automatic advancement is enabled, we set up the timeout used for switching to the next language later on.
        if (autoAdvance) {
            autoAdvanceTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long remaining) {
                }

                @Override
                public void onFinish() {
                    String nextLanguageCode = LanguageActivity.getNextLanguageCode(AppSettings.getInstance(WelcomeActivity.this).getLanguage());
                    AppSettings.getInstance(WelcomeActivity.this).setLanguage(nextLanguageCode, false);

                    // The relaunch creates a new instance whose base context carries the newly
                    // stored language, and its onResume starts another 3-second countdown.
                    startActivity(getIntent());
                    overridePendingTransition(0, 0);
                    finish();
                }
            };
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling here keeps a paused screen from switching language; start() in onResume runs
        // the full 3 s again.
        if (autoAdvanceTimer != null) {
            autoAdvanceTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (autoAdvance) {
            if (autoAdvanceTimer != null) {
                autoAdvanceTimer.start();
            }
        }
    }
}
