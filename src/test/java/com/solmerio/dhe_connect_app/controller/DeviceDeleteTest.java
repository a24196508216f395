/*
 * Drives the device removal screen end to end. Removing a device that answers first clears the
 * device page's localStorage through a hidden WebView, while removing one that does not answer
 * sends no script. The Renderer shadow replaces WebView so that loadUrl finishes the page at once
 * and evaluateJavascript only records the script and its callback, which leaves the test to answer
 * when it chooses. Its two static fields are shared between the shadow and the test and are reset
 * to null before each wait. In both cases the removed device stays in devices.xml with paired set
 * to 0.
 */
package com.solmerio.dhe_connect_app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.solmerio.dhe_connect_app.R;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDeleteTest.Renderer.class)
public class DeviceDeleteTest {

    @ClassRule
    public static final ExternalResource DEVICE = TestApp.device();

    /** Plays the renderer for the hidden WebView: a page loads at once; a script waits for the test's answer. */
    @Implements(WebView.class)
    public static class Renderer extends ShadowWebView {
        /**
         * Holds the loaded URL and the script as "url script", so one assertion checks both where
         * and what ran; it stays null until a script arrives.
         */
        static String script;
        static ValueCallback<String> answer;

        @RealObject
        private WebView webView;

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Nothing renders under Robolectric, so without this call the WebViewClient would
            // never learn that the page had finished.
            getWebViewClient().onPageFinished(webView, url);
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> answer) {
            Renderer.script = getLastLoadedUrl() + " " + script;
            // The callback is held, not called, so the test can see the dialog shown during
            // removal before it releases it.
            Renderer.answer = answer;
        }
    }

    @Test
    public void unpairingClearsTheStorageOfAnAnsweringDeviceFirst() throws Exception {
        // Cleared before launch, so the wait below can only be ended by the script this removal
        // sends.
        Renderer.script = null;
        TestApp app = TestApp.launchWithDevices(true);
        app.click(R.id.buttonSettings_DeviceSelectActivity);
        app.next().clickRow(R.id.listViewSettings_SettingsActivity, "Device configuration");
        app.next().awaitProbes();
        app.clickRow(R.id.listViewConfig_DeviceConfigActivity, "Remove devices");
        assertEquals("DeviceDeleteActivity\n- Cellar\n- Kitchen\n[Home]\n[Return]", app.next().screen());

        app.clickRow(R.id.listViewDevices_DeviceDeleteActivity, "Kitchen");
        // Polls and drains the main looper until the removal has sent its script.
        TestApp.waitFor(() -> Renderer.script != null);
        assertEquals("http://127.0.0.1:8443/ localStorage.clear();", Renderer.script);
        assertTrue(app.screen(), app.screen().contains("- Kitchen\n[Home]\n[Return]\n-- dialog --\nRemoving the device\nKitchen"));
        // Answers as the page would, with the string "null", which lets the removal go on and
        // close its dialog.
        Renderer.answer.onReceiveValue("null");
        app.idle(0);
        assertEquals("DeviceDeleteActivity\n- Cellar\n[Home]\n[Return]", app.screen());
        assertTrue(TestApp.savedDevices().contains("<hostName>1A2B3C4D</hostName><displayName>Kitchen</displayName><ipAddress>127.0.0.1</ipAddress><paired>0</paired>"));

        // Reset so that the assertNull below proves no script was sent for Cellar, whose address
        // does not answer.
        Renderer.script = null;
        app.clickRow(R.id.listViewDevices_DeviceDeleteActivity, "Cellar");
        TestApp.waitFor(() -> !app.screen().contains("Cellar"));
        assertNull(Renderer.script);
        // The record is kept in devices.xml with paired set to 0, the same as Kitchen above.
        assertTrue(TestApp.savedDevices().contains("<hostName>CCCCDDDD</hostName><displayName>Cellar</displayName><ipAddress>127.0.0.2</ipAddress><paired>0</paired>"));
    }
}
