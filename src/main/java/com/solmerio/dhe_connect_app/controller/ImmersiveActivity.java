/*
 * Keeps subclass activities in sticky immersive full-screen mode: the decor view is cached in
 * onCreate, and the bars are hidden there and again each time the window regains focus.
 */
package com.solmerio.dhe_connect_app.controller;

import android.os.Bundle;
import android.view.View;

/**
 * Base class for activities with automatically hidden system bars.
 */
abstract class ImmersiveActivity extends LocaleActivity {
    private static final String TAG = ImmersiveActivity.class.getSimpleName();

    private View decorView;

    /**
     * Needs decorView, so it may only run after onCreate has stored it; the layout flags lay
     * content out as if the bars were absent, so it does not jump when they reappear.
     */
    void hideSystemUi() {
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        decorView = getWindow().getDecorView();
        hideSystemUi();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The bars are hidden again only on gaining focus, not on losing it.
        if (hasFocus) {
            hideSystemUi();
        }
    }
}
