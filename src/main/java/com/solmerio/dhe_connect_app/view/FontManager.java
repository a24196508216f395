/*
 * Loads the regular and bold typefaces from the app's assets once and gives every custom view the
 * same Typeface objects, so the font files are not read again for each view.
 */
package com.solmerio.dhe_connect_app.view;

import android.content.Context;
import android.graphics.Typeface;

class FontManager {

    private static FontManager instance;

    private static Typeface regularTypeface;
    private static Typeface boldTypeface;

    static FontManager getInstance(Context context) {

        synchronized (FontManager.class) {

            // Only the first caller's context is used to load both fonts, and later calls ignore
            // the context they pass. The lock keeps two first calls from loading them twice.
            if (instance == null) {
                instance = new FontManager();

                regularTypeface = Typeface.createFromAsset(context.getResources().getAssets(),
                        "fonts/" + "STEInfoRegular" + ".otf");

                boldTypeface = Typeface.createFromAsset(context.getResources().getAssets(),
                        "fonts/" + "STEInfoBold" + ".otf");
            }

            return instance;
        }
    }

    Typeface getRegularTypeface() {
        return regularTypeface;
    }

    Typeface getBoldTypeface() {
        return boldTypeface;
    }

}
