/*
 * Checks the settings list: each entry starts its screen, Home and Return both lead to the device
 * list, and version info shows the version name.
 */
package com.solmerio.dhe_connect_app.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solmerio.dhe_connect_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * ENTRIES and SCREENS pair up by index, giving the row text and the activity it must start.
     */
    private static final String[] ENTRIES = {"Device configuration", "Language", "Dummy mode", "Version info", "Setup wizard"};
    private static final Class<?>[] SCREENS = {DeviceConfigActivity.class, LanguageActivity.class,
            DummyModeActivity.class, InfoVersionActivity.class, WelcomeActivity.class};

    private static String nextScreen(TestApp app) {
        // getNextStartedActivity consumes the started intent, so each check opens a fresh settings
        // screen first.
        return shadowOf(app.activity()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void settingsOpenEachEntryAndLeadBackToTheDeviceList() throws Exception {
        TestApp app = TestApp.launchWithDevices(true);
        app.click(R.id.buttonSettings_DeviceSelectActivity);
        assertEquals("SettingsActivity\n- Device configuration\n- Language\n- Dummy mode\n- Version info\n- Setup wizard\n[Home]\n[Return]",
                app.next().screen());
        // The intent the settings screen was started with, reused so that each tap runs on a fresh
        // copy and cannot see a screen started by an earlier tap.
        Intent settings = app.activity().getIntent();
        for (int i = 0; i < ENTRIES.length; i++) {
            app = TestApp.open(settings);
            app.clickRow(R.id.listViewSettings_SettingsActivity, ENTRIES[i]);
            assertEquals(SCREENS[i].getName(), nextScreen(app));
        }
        for (int button : new int[]{R.id.buttonHome_SettingsActivity, R.id.buttonReturn_SettingsActivity}) {
            app = TestApp.open(settings);
            app.click(button);
            assertEquals(DeviceSelectActivity.class.getName(), nextScreen(app));
        }
    }

    @Test
    public void versionInfoShowsTheVersionName() throws Exception {
        TestApp app = TestApp.launchWithDevices(true);
        app.click(R.id.buttonSettings_DeviceSelectActivity);
        app.next().clickRow(R.id.listViewSettings_SettingsActivity, "Version info");
        // The same version name as the one the splash shows.
        assertEquals("InfoVersionActivity\n1.0\n[Home]\n[Return]", app.next().screen());
    }
}
