package com.solmerio.dhe_connect_app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.webkit.WebView;

import com.solmerio.dhe_connect_app.R;
import com.solmerio.dhe_connect_app.datastore.AppSettings;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @ClassRule
    public static final ExternalResource DEVICE = TestApp.device();

    /**
     * Shadow of the WebView on the current screen; it is only usable after next() has moved to the
     * WebView screen, otherwise the lookup finds nothing.
     */
    private static ShadowWebView page(TestApp app) {
        return shadowOf((WebView) app.activity().findViewById(R.id.webView_WebViewActivity));
    }

    /** Plays the renderer: the page has loaded. */
    private static void pageLoaded(TestApp app) {
        WebView webView = app.activity().findViewById(R.id.webView_WebViewActivity);
        // Passes the URL that the app last loaded, so the client is told about the same page it
        // asked for.
        page(app).getWebViewClient().onPageFinished(webView, page(app).getLastLoadedUrl());
    }

    private static void waitForNextScreen(TestApp app) throws InterruptedException {
        // Peeking leaves the started intent in place, so next() can still take it afterwards.
        TestApp.waitFor(() -> shadowOf(app.activity()).peekNextStartedActivity() != null);
    }

    @Test
    public void refreshProbesThePairedDevices() throws Exception {
        TestApp app = TestApp.launchWithDevices(true);
        // Both flags are set opposite to what the probe will find, so the refreshed list proves
        // the probe overwrote them: Kitchen answers and Cellar does not.
        DeviceRegistry.getInstance(app.activity()).setAvailable("1A2B3C4D", false);
        DeviceRegistry.getInstance(app.activity()).setAvailable("CCCCDDDD", true);
        app.click(R.id.buttonRefresh_DeviceSelectActivity);
        // While the probes are pending, the refresh dialog shows and the list has no rows.
        assertEquals("DeviceSelectActivity\n[Refresh]\n[Settings]\n-- dialog --\nRefreshing the devices…", app.screen());
        app.awaitProbes();
        assertEquals("DeviceSelectActivity\n- Cellar | not available\n- Kitchen | available\n[Refresh]\n[Settings]", app.screen());
    }

    @Test
    public void tapOpensAnAnsweringDeviceAndReportsOneThatDoesNot() throws Exception {
        TestApp app = TestApp.launchWithDevices(true);
        app.clickRow(R.id.listViewDevices_DeviceSelectActivity, "Cellar");
        // Cellar does not answer, so an error dialog appears; after OK the app refreshes the list
        // again.
        TestApp.waitFor(() -> app.screen().contains("-- dialog --\nThe device cannot be reached.\n[OK]"));
        app.clickInDialog(R.id.buttonPositive_CustomDialog);
        assertTrue(app.screen(), app.screen().endsWith("-- dialog --\nRefreshing the devices…"));
        app.awaitProbes();

        app.clickRow(R.id.listViewDevices_DeviceSelectActivity, "Kitchen");
        waitForNextScreen(app);
        // The extras handed to the device page are its id, address, pairing flag and whether it
        // came from device configuration, which is false here.
        Bundle extras = shadowOf(app.activity()).peekNextStartedActivity().getExtras();
        assertEquals("1A2B3C4D 127.0.0.1 true false", extras.getString("deviceHostName") + " " + extras.getString("deviceIpAddress")
                + " " + extras.getBoolean("devicePairingStatus") + " " + extras.getBoolean("calledFromDeviceConfig"));
        app.next();
        // Kitchen's page is loaded from its address on port 8443.
        assertEquals("http://127.0.0.1:8443/", page(app).getLastLoadedUrl());
    }

    @Test
    public void devicePageIsToldTheLanguageOnceAndLeadsBackToTheDeviceList() throws Exception {
        TestApp app = TestApp.launchWithDevices(true);
        app.clickRow(R.id.listViewDevices_DeviceSelectActivity, "Kitchen");
        waitForNextScreen(app);
        app.next();
        pageLoaded(app);
        // After the first load the app evaluates a script that broadcasts the language code, which
        // is en under the default locale.
        assertTrue(page(app).getLastEvaluatedJavascript(),
                page(app).getLastEvaluatedJavascript().contains("$broadcast(\"set:ste.common.language:value\", \"en\")"));
        WebView webView = app.activity().findViewById(R.id.webView_WebViewActivity);
        // A marker script: if the app sent the language again on the second load, the last script
        // would no longer be "1".
        webView.evaluateJavascript("1", null);
        pageLoaded(app);
        assertEquals("1", page(app).getLastEvaluatedJavascript());

        app.click(R.id.buttonBackToDevices_WebViewActivity);
        assertTrue(app.next().activity() instanceof DeviceSelectActivity);
    }

    @Test
    public void backOnThePageStoresThePairingThatThePageReports() throws Exception {
        // With unpaired devices the launch goes through the setup wizard, so the page offers a way
        // back to device configuration.
        TestApp app = TestApp.launchWithDevices(false);
        app.click(R.id.buttonForward_WelcomeActivity);
        app.next().click(R.id.buttonForward_LanguageActivity);
        app.next().awaitProbes();
        // Two rounds, first unpaired and then paired, so the saved file shows that the last report
        // wins.
        for (boolean paired : new boolean[]{false, true}) {
            app.clickRow(R.id.listViewDevices_DeviceConfigActivity, "Kitchen");
            waitForNextScreen(app);
            app.next();
            assertTrue(app.screen(), app.screen().contains("[Back to the device configuration]"));
            pageLoaded(app);
            app.click(R.id.buttonBackToDevices_WebViewActivity);
            // On leaving, the app asks the page for its stored web-socket list before it moves on.
            assertEquals("localStorage.getItem('ste.common.webSockets')", page(app).getLastEvaluatedJavascript());
            // evaluateJavascript delivers results JSON-encoded, so the stored string arrives as a
            // quoted string literal wrapping a JSON array; Kitchen's paired flag in it is what the
            // app takes over.
            page(app).getLastEvaluatedJavascriptCallback().onReceiveValue(
                    "\"[{\\\"name\\\":\\\"Kitchen\\\",\\\"paired\\\":" + paired + "}]\"");
            app.next().awaitProbes();
            assertTrue(app.screen(), app.screen().contains("- Kitchen | " + (paired ? "paired" : "not paired")));
        }
        String xml = TestApp.savedDevices();
        // Only the second round's paired=true reaches devices.xml, written as 1.
        assertTrue(xml, xml.contains("<hostName>1A2B3C4D</hostName><displayName>Kitchen</displayName><ipAddress>127.0.0.1</ipAddress><paired>1</paired>"));
    }

    @Test
    public void demoEntryComesLastAndOpensTheDemoPageWithoutACheck() throws Exception {
        TestApp.newProcess();
        // launchWithDevices starts another new process and drops this AppSettings instance, so the
        // dummy entry only shows if setDummyMode stored the flag.
        AppSettings.getInstance(TestApp.context()).setDummyMode(true);
        TestApp app = TestApp.launchWithDevices(true);
        // The dummy entry follows the real devices, which are sorted by name.
        assertEquals("DeviceSelectActivity\n- Cellar | not available\n- Kitchen | available\n- Dummy mode\n[Refresh]\n[Settings]", app.screen());
        app.clickRow(R.id.listViewDevices_DeviceSelectActivity, "Dummy mode");
        app.next();
        // The demo page is a bundled asset, and it opens without a reachability dialog.
        assertEquals("file:///android_asset/dummy_mode_dhe_connect_app/index.html", page(app).getLastLoadedUrl());
        try (InputStream demo = app.activity().getAssets().open("dummy_mode_dhe_connect_app/index.html")) {
            // The URL check alone never reads the file, so this confirms the asset exists and
            // holds the expected markup.
            assertTrue(new String(demo.readAllBytes(), StandardCharsets.UTF_8).contains("id=\"sub-wrapper\""));
        }
        // Opened from the device list rather than from setup, so no button leads back to device
        // configuration.
        assertFalse(app.screen().contains("Back to the device configuration"));
    }
}
