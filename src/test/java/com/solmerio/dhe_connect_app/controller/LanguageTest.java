/*
 * Checks that a language picked on the language screen is stored under "language" in the "config"
 * preferences and that later screens read in it. It also checks that a phone language the app does
 * not offer makes Welcome cycle through languages until Forward keeps one. Tests open screens
 * directly or launch from a fresh process, so stored preferences carry over between steps while
 * singletons do not.
 */
package com.solmerio.dhe_connect_app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    private static String storedLanguage() {
        // Reads the preferences directly rather than through AppSettings, so the test sees what
        // was actually written.
        return TestApp.context().getSharedPreferences("config", Context.MODE_PRIVATE).getString("language", null);
    }

    @Test
    public void aPickedLanguageIsSavedAndTheScreensReadInIt() throws Exception {
        TestApp.newProcess();
        TestApp app = TestApp.open(new Intent(TestApp.context(), LanguageActivity.class));
        app.clickRow(R.id.listViewLanguage_LanguageActivity, "Deutsch");
        // Picking Deutsch starts the screen again, now in German with its row checked.
        assertEquals("LanguageActivity\n- Deutsch | [x]\n- English | [ ]\n- français | [ ]\n- Nederlands | [ ]\n"
                + "- español | [ ]\n- čeština | [ ]\n- polski | [ ]\n[Zurück]\n[Weiter]", app.next().screen());
        assertEquals("de", storedLanguage());
        ListView list = app.activity().findViewById(R.id.listViewLanguage_LanguageActivity);
        // Every row must show a flag image, and the language name in languages[i][1] labels any
        // failure.
        for (int i = 0; i < list.getCount(); i++) {
            ImageView flag = list.getAdapter().getView(i, null, list).findViewById(R.id.imageViewFlag_LanguageListItem);
            assertNotNull(LanguageActivity.languages[i][1], flag.getDrawable());
        }

        // After a restart, Welcome reads the stored code and shows German.
        TestApp.newProcess();
        app = TestApp.open(new Intent(TestApp.context(), WelcomeActivity.class));
        assertEquals("WelcomeActivity\nWillkommen\n[Weiter]", app.screen());
    }

    @Test
    @Config(qualifiers = "ja")
    public void anUnknownPhoneLanguageCyclesFromGermanUntilForwardKeepsOne() throws Exception {
        TestApp app = TestApp.launch();
        // The first 3000 ms run out the splash, and Welcome then opens in German.
        app.idle(3000);
        assertEquals("WelcomeActivity\nWillkommen\n[Weiter]", app.next().screen());
        // Another 3000 ms and Welcome starts again in the next language, English.
        app.idle(3000);
        assertEquals("WelcomeActivity\nWelcome\n[Next]", app.next().screen());
        app.click(R.id.buttonForward_WelcomeActivity);
        app.next().click(R.id.buttonForward_LanguageActivity);
        app.next().awaitProbes();
        // Forward stores the language shown at that moment.
        assertEquals("en", storedLanguage());

        TestApp.newProcess();
        // Once a language has been kept, the fallback flag is cleared and stays cleared after a
        // restart.
        assertFalse(AppSettings.getInstance(TestApp.context()).isLanguageFallback());
    }
}
