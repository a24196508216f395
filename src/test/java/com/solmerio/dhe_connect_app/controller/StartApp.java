package com.solmerio.dhe_connect_app.controller;

import com.solmerio.dhe_connect_app.datastore.DeviceInfo;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

/**
 * The start command's host (not picked up by the plain test run): starts the device stand-in,
 * launches the app from its launcher intent, reports the stand-in to the app's DNS-SD discovery
 * under the service name given as -Dservice (a default if none), lets the splash run out and
 * prints the screen that the app lands on and the devices in the registry.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer device = DeviceStandIn.start();
        try {
            TestApp app = TestApp.launch();
            TestApp.report(System.getProperty("service", "Kitchen\\0321A2B3C4D"), "127.0.0.1");
            app.idle(3000);
            app.next();
            System.out.println("\n== screen ==\n" + app.screen());
            System.out.println("\n== device registry ==");
            DeviceRegistry.getInstance(app.activity()).refreshVisible(0);
            for (DeviceInfo info : DeviceRegistry.getInstance(app.activity()).getVisibleDevices()) {
                System.out.println(info.getDisplayName() + " (id " + info.getHostName() + ") at " + info.getIpAddress()
                        + (info.isPaired() ? ", paired" : ", not paired"));
            }
        } finally {
            device.stop(0);
        }
    }
}
