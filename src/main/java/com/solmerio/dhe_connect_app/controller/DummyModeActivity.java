/*
 * Screen with one checkbox that turns the app's dummy mode setting on or off in AppSettings. The
 * checkbox is set from the stored value in onCreate, and each tap writes the new state straight
 * back. In the wizard the screen sits between DeviceConfigActivity (backward) and
 * DeviceSelectActivity (forward). Outside the wizard, home opens the device list and return opens
 * the settings.
 */
package com.solmerio.dhe_connect_app.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.AppSettings;

public class DummyModeActivity extends SetupWizardActivity
{
    private static final String TAG = DummyModeActivity.class.getSimpleName();

    private void goToDeviceConfig()
    {
        Intent intent = new Intent(this, DeviceConfigActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    private void goToSettings()
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void clickBackward_DummyModeActivity(View view)
    {
        goToDeviceConfig();
    }

    /**
     * The setting is written on every tap, so it is already stored whichever button the user
     * leaves by.
     */
    public void clickCheckBox_DummyModeActivity(View view)
    {
        boolean checked = ((CheckBox) view).isChecked();

        if (checked)
        {
            AppSettings.getInstance(this).setDummyMode(true);
        }
        else
        {
            AppSettings.getInstance(this).setDummyMode(false);
        }
    }

    /**
     * Forward and home both open DeviceSelectActivity, which picks its refresh mode from the
     * setting written here.
     */
    public void clickForward_DummyModeActivity(View view)
    {
        Intent intent = new Intent(this, DeviceSelectActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void clickHome_DummyModeActivity(View view)
    {
        Intent intent = new Intent(this, DeviceSelectActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    public void clickReturn_DummyModeActivity(View view)
    {
        goToSettings();
    }

    @Override
    public void onBackPressed()
    {
        // Back mirrors the visible buttons: the previous wizard step inside the wizard, settings
        // otherwise.
        if (setupWizard)
        {
            goToDeviceConfig();
        }
        else
        {
            goToSettings();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dummy_mode_activity);

        // Inside the wizard, home and return are removed. Outside it, backward and forward are
        // removed.
        if (setupWizard)
        {
            ImageButton homeButton = findViewById(R.id.buttonHome_DummyModeActivity);
            homeButton.setEnabled(false);
            homeButton.setVisibility(View.GONE);
            ImageButton returnButton = findViewById(R.id.buttonReturn_DummyModeActivity);
            returnButton.setEnabled(false);
            returnButton.setVisibility(View.GONE);
        }
        else
        {
            ImageButton backwardButton = findViewById(R.id.buttonBackward_DummyModeActivity);
            backwardButton.setEnabled(false);
            backwardButton.setVisibility(View.GONE);
            ImageButton forwardButton = findViewById(R.id.buttonForward_DummyModeActivity);
            forwardButton.setEnabled(false);
            forwardButton.setVisibility(View.GONE);
        }
        // The checkbox is set from AppSettings on every creation, so it shows the stored setting
        // rather than any earlier view state.
        CheckBox checkBox = findViewById(R.id.checkBox_DummyModeActivity);
        if (AppSettings.getInstance(this).isDummyMode())
        {
            checkBox.setChecked(true);
        }
        else
        {
            checkBox.setChecked(false);
        }
    }
}
