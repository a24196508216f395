/*
 * Loads the app's settings once from the private "config" SharedPreferences into a process-wide
 * singleton and keeps the in-memory fields in step with what the setters commit. The constructor
 * reads the setup-wizard, first-setup, dummy-mode and language values. It checks the language
 * against the first column of LanguageActivity.languages, and if no row matches it uses the first
 * row's code and raises languageFallback. applyLocale then turns the chosen language into a
 * configured Context.
 */
package com.solmerio.dhe_connect_app.datastore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.solmerio.dhe_connect_app.controller.LanguageActivity;

import java.util.Locale;

public class AppSettings {

    private static final String TAG = AppSettings.class.getSimpleName();
    private final String prefsName = "config";
    private final String firstSetupKey = "first_setup";
    private final String dummyModeKey = "dummy_mode";
    private final String languageKey = "language";
    @SuppressLint("StaticFieldLeak")
    private static AppSettings instance = null;
    private boolean setupWizard;
    private boolean firstSetup;
    private boolean dummyMode;
    private boolean languageFallback;
    private String language;
    private Context context;

    private AppSettings(Context context) {
        // The application context is kept so that the static instance does not hold on to whatever
        // Activity was passed in.
        this.context = context.getApplicationContext();
        SharedPreferences prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Defaults to true until setSetupWizard(false, true) stores false.
        this.setupWizard = prefs.getBoolean("setup_wizard", true);
        this.firstSetup = prefs.getBoolean(firstSetupKey, true);
        this.dummyMode = prefs.getBoolean(dummyModeKey, false);
        // With no stored value, the device locale's language code is used; for example, a German
        // locale gives "de".
        this.language = prefs.getString(languageKey, Locale.getDefault().getLanguage());

        boolean langFound = false;
        // Linear scan of each row's first column; a stored "fr" with no "fr" row leaves langFound
        // false.
        for (int i = 0; i < LanguageActivity.languages.length; i++) {
            if (language.equals(LanguageActivity.languages[i][0])) {
                langFound = true;
                break;
            }
        }

        if (langFound) {
            setLanguageFallback(false);
            // Saving here persists even a value that came from the device locale, so a later
            // change of device locale no longer affects this setting.
            setLanguage(language, true);
        } else {
            setLanguageFallback(true);
            // Not saved, so the preferences keep their previous value, or none, and the same check
            // runs again on the next construction.
            setLanguage(LanguageActivity.languages[0][0], false);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; once it exists, the
     * context argument is ignored.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }

        return instance;
    }

    /**
     * With save false, only this process's in-memory value changes.
     */
    public void setLanguage(String language, boolean save) {
        if (save) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(languageKey, language);
            // commit() writes synchronously on the calling thread; its boolean result is not used.
            editor.commit();
        }

        this.language = language;
    }

    public void setDummyMode(boolean dummyMode) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(dummyModeKey, dummyMode);
        editor.commit();
        this.dummyMode = dummyMode;
    }

    /**
     * Storing false also clears first_setup permanently, both in the preferences and in memory;
     * storing true leaves first_setup as it was. With saveSettings false, only the in-memory flag
     * changes.
     */
    public void setSetupWizard(boolean setupWizard, boolean saveSettings) {
        if (saveSettings) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("setup_wizard", setupWizard);
            if (!setupWizard) {
                editor.putBoolean(firstSetupKey, false);
                this.firstSetup = false;
            }
            editor.commit();
        }

        this.setupWizard = setupWizard;
    }

    public boolean isSetupWizard() {
        return this.setupWizard;
    }

    /**
     * Changes the JVM default locale as a side effect and modifies the Configuration returned by
     * the given context's resources before creating the new context from it.
     */
    public Context applyLocale(Context context) {
        // Only a language is set, with no country; for example, "de" gives a plain German locale.
        Locale newLocale = new Locale(getLanguage());
        Locale.setDefault(newLocale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(Locale.getDefault());

        return context.createConfigurationContext(configuration);
    }

    public void setLanguageFallback(boolean languageFallback) {
        this.languageFallback = languageFallback;
    }

    public boolean isFirstSetup() {
        return firstSetup;
    }

    public boolean isDummyMode() {
        return dummyMode;
    }

    public boolean isLanguageFallback() {
        return languageFallback;
    }

    public String getLanguage() {
        return language;
    }
}
