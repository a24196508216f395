/*
 * Covers the setup wizard from a first start. Setup can end through the no-device question and
 * dummy mode, or through the success dialog with a paired device. The tests also cover the device
 * search, how buttons and back targets differ between setup and settings, and storing dummy mode.
 * toDeviceConfig walks Welcome and Language to device configuration and waits for its search, and
 * assertNextLaunchShowsTheDeviceList closes and relaunches to prove that setup was recorded as
 * done. Where the flow itself is not under test, screens are opened directly after setSetupWizard.
 */
package com.solmerio.dhe_connect_app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.AppSettings;
import com.solmerio.dhe_connect_app.datastore.DeviceDiscovery;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @ClassRule
    public static final ExternalResource DEVICE = TestApp.device();

    /** A first start, through Welcome and Language, to Device config with its search done. */
    private static TestApp toDeviceConfig(String language) throws Exception {
        TestApp app = TestApp.launch();
        // Runs out the 3000 ms splash, so Welcome has been started.
        app.idle(3000);
        app.next().click(R.id.buttonForward_WelcomeActivity);
        app.next().clickRow(R.id.listViewLanguage_LanguageActivity, language);
        app.next().click(R.id.buttonForward_LanguageActivity);
        // Device configuration searches on arrival, and waiting for the probes lets its progress
        // dialog close.
        app.next().awaitProbes();
        assertTrue(app.screen(), app.activity() instanceof DeviceConfigActivity);
        return app;
    }

    private static void assertNextLaunchShowsTheDeviceList(TestApp app) throws Exception {
        // Destroys the screen, so the relaunch starts the way a user's next start would.
        app.close();
        app = TestApp.launch();
        app.idle(3000);
        // A finished setup skips Welcome on the next start and opens the device list.
        assertTrue(app.next().activity() instanceof DeviceSelectActivity);
    }

    @Test
    public void setupEndsThroughTheQuestionDialogAndDummyMode() throws Exception {
        TestApp app = toDeviceConfig("English");
        app.click(R.id.buttonForward_DeviceConfigActivity);
        // No device is paired, so Forward asks whether to go on.
        assertTrue(app.screen(), app.screen().contains("No device is paired yet."));
        // Negative closes the question and stays on the screen.
        app.clickInDialog(R.id.buttonNegative_CustomDialog);
        assertNull(TestApp.dialog());

        app.click(R.id.buttonForward_DeviceConfigActivity);
        // Positive moves on to the dummy mode screen.
        app.clickInDialog(R.id.buttonPositive_CustomDialog);
        app.next().click(R.id.checkBox_DummyModeActivity);
        app.click(R.id.buttonForward_DummyModeActivity);
        app.next().awaitProbes();
        // With dummy mode on and no paired device, the list holds only the dummy entry.
        assertEquals("DeviceSelectActivity\n- Dummy mode\n[Refresh]\n[Settings]", app.screen());

        assertNextLaunchShowsTheDeviceList(app);
    }

    @Test
    public void setupEndsThroughTheSuccessDialogWithAPairedDevice() throws Exception {
        TestApp app = toDeviceConfig("English");
        TestApp.report("Kitchen\\0321A2B3C4D", "127.0.0.1");
        // Paired before Forward, so the success dialog appears instead of the question.
        DeviceRegistry.getInstance(app.activity()).setPaired("1A2B3C4D", true);
        app.click(R.id.buttonForward_DeviceConfigActivity);
        assertTrue(app.screen(), app.screen().contains("The setup is complete."));
        app.clickInDialog(R.id.buttonPositive_CustomDialog);
        assertTrue(app.next().activity() instanceof DeviceSelectActivity);

        assertNextLaunchShowsTheDeviceList(app);
    }

    @Test
    public void searchListsAvailableDevicesWithTheirPairing() throws Exception {
        TestApp app = toDeviceConfig("English");
        TestApp.report("Kitchen\\0321A2B3C4D", "127.0.0.1");
        TestApp.report("Cellar\\032CCCCDDDD", "127.0.0.2");
        // Devices reported after arrival only show after a new search.
        app.clickRow(R.id.listViewConfig_DeviceConfigActivity, "Search devices");
        assertTrue(app.screen(), app.screen().contains("-- dialog --\nSearching for devices…"));
        app.awaitProbes();
        // Only Kitchen is listed because Cellar does not answer the probe.
        assertTrue(app.screen(), app.screen().endsWith("- Kitchen | not paired\n[Back]\n[Next]"));

        app.clickRow(R.id.listViewConfig_DeviceConfigActivity, "Remove devices");
        assertTrue(app.next().activity() instanceof DeviceDeleteActivity);
    }

    /**
     * The four screens that behave differently in setup and in settings; BACK_IN_SETUP and
     * BACK_IN_SETTINGS give the screen Back leads to at the same index.
     */
    private static final Class<?>[] SCREENS = {LanguageActivity.class, DeviceConfigActivity.class,
            DummyModeActivity.class, DeviceDeleteActivity.class};
    /**
     * Parts of the button names, looked up as button<part>_<screen name>.
     */
    private static final String[] HOME_RETURN_BACKWARD_FORWARD = {"Home", "Return", "Backward", "Forward"};
    private static final Class<?>[] BACK_IN_SETUP = {WelcomeActivity.class, LanguageActivity.class,
            DeviceConfigActivity.class, DeviceConfigActivity.class};
    private static final Class<?>[] BACK_IN_SETTINGS = {SettingsActivity.class, SettingsActivity.class,
            SettingsActivity.class, DeviceConfigActivity.class};

    @Test
    public void navigationDiffersBetweenSetupAndSettings() throws Exception {
        Context context = TestApp.context();
        for (boolean setup : new boolean[]{true, false}) {
            for (int i = 0; i < SCREENS.length; i++) {
                TestApp.newProcess();
                AppSettings.getInstance(context).setSetupWizard(setup, false);
                TestApp app = TestApp.open(new Intent(context, SCREENS[i]));
                Activity screen = app.activity();
                String name = SCREENS[i].getSimpleName();
                for (int b = 0; b < 4; b++) {
                    // getIdentifier returns 0 when a screen has no such button, which counts as
                    // not shown.
                    int id = context.getResources().getIdentifier("button" + HOME_RETURN_BACKWARD_FORWARD[b] + "_" + name, "id", context.getPackageName());
                    boolean shown = id != 0 && screen.findViewById(id).isShown();
                    // Home and Return (b 0 and 1) show only outside setup, and Backward and
                    // Forward only in setup, except that device removal has no Forward; for
                    // example, in setup b = 2 gives (false != true), which is true.
                    boolean expected = (b < 2) != setup && !(b == 3 && screen instanceof DeviceDeleteActivity);
                    assertEquals(name + " " + HOME_RETURN_BACKWARD_FORWARD[b] + " in setup " + setup, expected, shown);
                }
                // In setup, Back goes one wizard step back; in settings it returns to the settings
                // list, except from device removal, which goes to device configuration in both
                // cases.
                Class<?> back = setup ? BACK_IN_SETUP[i] : BACK_IN_SETTINGS[i];
                screen.onBackPressed();
                assertEquals(name + " back", back.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
                // The Backward button only shows in setup, so only there can it be checked against
                // the same target as the system back key.
                if (setup) {
                    app = TestApp.open(new Intent(context, SCREENS[i]));
                    app.click(context.getResources().getIdentifier("buttonBackward_" + name, "id", context.getPackageName()));
                    assertEquals(name + " backward", back.getName(), shadowOf(app.activity()).getNextStartedActivity().getComponent().getClassName());
                }
            }
        }
    }

    @Test
    public void dummyModeIsStoredAtOnceAndShownAgain() throws Exception {
        TestApp.newProcess();
        TestApp app = TestApp.open(new Intent(TestApp.context(), DummyModeActivity.class));
        // A tap stores the flag at once, without any Forward.
        app.click(R.id.checkBox_DummyModeActivity);
        assertTrue(TestApp.context().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("dummy_mode", false));
        TestApp.newProcess();
        // After a restart the box shows as checked from the stored flag.
        app = TestApp.open(new Intent(TestApp.context(), DummyModeActivity.class));
        assertTrue(app.screen(), app.screen().contains("[x] Dummy mode"));
        app.click(R.id.checkBox_DummyModeActivity);
        // Unchecking clears the stored flag again.
        assertFalse(AppSettings.getInstance(app.activity()).isDummyMode());
    }
}
