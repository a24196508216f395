package com.solmerio.dhe_connect_app.controller;

import com.solmerio.dhe_connect_app.datastore.DeviceInfo;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's host (not picked up by the plain test run): starts the device stand-in,
 * launches the app from its launcher intent, reports the stand-in to the app's DNS-SD discovery
 * under the service name given as -Dservice (a default if none), lets the splash run out and
 * prints the screen that the app lands on and the devices in the registry.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @ClassRule
    public static final ExternalResource DEVICE = TestApp.device();

    @Test
    public void start() throws Exception {
        TestApp app = TestApp.launch();
        // -Dservice takes a DNS-SD service name such as the default: the last \032-separated part
        // is the id.
        TestApp.report(System.getProperty("service", "Kitchen\\0321A2B3C4D"), "127.0.0.1");
        // 3000 ms lets the splash run out so the landing screen has been started.
        app.idle(3000);
        app.next();
        System.out.println("\n== screen ==\n" + app.screen());
        System.out.println("\n== device registry ==");
        // refreshVisible(0) fills the list with every device before it is read.
        DeviceRegistry.getInstance(app.activity()).refreshVisible(0);
        for (DeviceInfo info : DeviceRegistry.getInstance(app.activity()).getVisibleDevices()) {
            System.out.println(info.getDisplayName() + " (id " + info.getHostName() + ") at " + info.getIpAddress()
                    + (info.isPaired() ? ", paired" : ", not paired"));
        }
    }
}
