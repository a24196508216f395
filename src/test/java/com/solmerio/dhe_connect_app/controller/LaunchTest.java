/*
 * Checks the first start's splash screen: it shows the version name and moves on to Welcome after
 * 3000 ms of main-looper time, and not before.
 */
package com.solmerio.dhe_connect_app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmerio.dhe_connect_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstStartShowsTheVersionAndLeadsToWelcome() throws Exception {
        TestApp app = TestApp.launch();
        String versionName = app.activity().getPackageManager().getPackageInfo(app.activity().getPackageName(), 0).versionName;
        assertEquals("1.0", versionName);
        assertTrue(app.screen(), app.screen().contains("LaunchActivity\n1.0"));

        // At 2900 ms the splash is still in front; 100 ms more reaches the 3000 ms mark and it
        // starts Welcome.
        app.idle(2900);
        assertTrue(app.activity() instanceof LaunchActivity);
        app.idle(100);
        app.next();
        assertTrue(app.screen(), app.activity() instanceof WelcomeActivity);
    }
}
