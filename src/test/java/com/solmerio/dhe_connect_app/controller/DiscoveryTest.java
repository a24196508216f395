/*
 * Checks DNS-SD discovery and the device registry beneath the screens. It covers how reported
 * services become registry entries, which service types are resolved, how probes set availability,
 * how devices.xml is saved and read back, how each listing mode filters the visible devices, and
 * when the app starts and stops discovery. Each test starts from a fresh process, so the
 * singletons carry no state from earlier tests while stored files stay. TestApp.report plays
 * Android's NSD service by calling the discovery and resolve listeners that the app registered.
 */
package com.solmerio.dhe_connect_app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.nsd.NsdManager;

import com.solmerio.dhe_connect_app.datastore.DeviceDiscovery;
import com.solmerio.dhe_connect_app.datastore.DeviceInfo;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    @ClassRule
    public static final ExternalResource DEVICE = TestApp.device();

    /**
     * Fetched again after each simulated restart, because getInstance returns the singleton of the
     * current process.
     */
    private DeviceRegistry registry;

    @Before
    public void newProcess() throws Exception {
        TestApp.newProcess();
        registry = DeviceRegistry.getInstance(TestApp.context());
    }

    private static void discover() {
        DeviceDiscovery.getInstance(TestApp.context()).start();
    }

    /** Each visible device as "name id address", with the flags that are set. */
    private List<String> visible(int mode) {
        // getVisibleDevices is read only after refreshVisible has selected the devices for the
        // given mode.
        registry.refreshVisible(mode);
        List<String> devices = new ArrayList<>();
        for (DeviceInfo info : registry.getVisibleDevices()) {
            devices.add(info.getDisplayName() + " " + info.getHostName() + " " + info.getIpAddress()
                    + (info.isPaired() ? " paired" : "") + (info.isAvailable() ? " available" : ""));
        }
        return devices;
    }

    @Test
    public void resolvedServicesLandInTheRegistryByTheirId() throws Exception {
        discover();
        // The last \032-separated part of a service name becomes the id and the earlier parts,
        // joined by spaces, the name; Hall has no separator, so it is both name and id.
        TestApp.report("Kitchen\\032left\\0321A2B3C4D", "127.0.0.1");
        TestApp.report("Hall", "127.0.0.3");
        assertEquals(List.of("Hall Hall 127.0.0.3", "Kitchen left 1A2B3C4D 127.0.0.1"), visible(0));

        // The same id reported again replaces the entry, which takes the new name and address.
        TestApp.report("Pantry\\0321A2B3C4D", "127.0.0.4");
        assertEquals(List.of("Hall Hall 127.0.0.3", "Pantry 1A2B3C4D 127.0.0.4"), visible(0));
    }

    @Test
    public void servicesOfAnotherTypeAreNotResolved() throws Exception {
        discover();
        // Reported under another service type, so discovery does not resolve it and it never
        // reaches the registry.
        TestApp.report("Printer\\0321A2B3C4D", "_ipp._tcp.", "127.0.0.1");
        assertEquals(List.of(), visible(0));
    }

    @Test
    public void theProbeMarksAnsweringDevicesAvailable() throws Exception {
        discover();
        TestApp.report("Kitchen\\0321A2B3C4D", "127.0.0.1");
        TestApp.report("Cellar\\032CCCCDDDD", "127.0.0.2");
        // Marked available although Cellar will not answer, so the probe has to clear the flag.
        registry.setAvailable("CCCCDDDD", true);
        DeviceDiscovery discovery = DeviceDiscovery.getInstance(TestApp.context());
        registry.refreshVisible(0);
        discovery.probeAll(registry.getVisibleDevices());
        // Both probes are still pending right after probeAll returns, so they run in the
        // background and the next line has to wait.
        assertEquals(2, discovery.getPendingCount());

        TestApp.waitFor(() -> discovery.getPendingCount() == 0);
        assertEquals(List.of("Cellar CCCCDDDD 127.0.0.2", "Kitchen 1A2B3C4D 127.0.0.1 available"), visible(0));
    }

    @Test
    public void theRegistryIsSavedAndLoadedAgain() throws Exception {
        discover();
        TestApp.report("Kitchen\\0321A2B3C4D", "127.0.0.1");
        TestApp.report("Cellar\\032CCCCDDDD", "127.0.0.2");
        // An empty name part gives an entry whose display name is empty.
        TestApp.report("\\032EEEEFFFF", "127.0.0.8");
        registry.setPaired("1A2B3C4D", true);
        registry.setAvailable("CCCCDDDD", true);
        registry.save();
        String xml = TestApp.savedDevices();
        // Each device is written as hostName, displayName, ipAddress, paired and available, with
        // the flags as 1 or 0.
        assertTrue(xml, xml.contains("<hostName>1A2B3C4D</hostName><displayName>Kitchen</displayName>"
                + "<ipAddress>127.0.0.1</ipAddress><paired>1</paired><available>0</available>"));

        // Simulated restart: the new registry reads devices.xml back with its flags, and the entry
        // with the empty name sorts first.
        TestApp.newProcess();
        registry = DeviceRegistry.getInstance(TestApp.context());
        assertEquals(List.of(" EEEEFFFF 127.0.0.8", "Cellar CCCCDDDD 127.0.0.2 available",
                "Kitchen 1A2B3C4D 127.0.0.1 paired"), visible(0));
    }

    @Test
    public void visibleDevicesFollowTheModeSortedByName() throws Exception {
        discover();
        TestApp.report("Zeta\\032AAAAAAAA", "127.0.0.5");
        TestApp.report("Alpha\\032BBBBBBBB", "127.0.0.6");
        TestApp.report("Mid\\032CCCCCCCC", "127.0.0.7");
        registry.setPaired("AAAAAAAA", true);
        registry.setPaired("BBBBBBBB", true);
        registry.setAvailable("AAAAAAAA", true);
        registry.setAvailable("CCCCCCCC", true);

        // Mode 0 lists every device, sorted by name.
        assertEquals(List.of("Alpha BBBBBBBB 127.0.0.6 paired", "Mid CCCCCCCC 127.0.0.7 available",
                "Zeta AAAAAAAA 127.0.0.5 paired available"), visible(0));
        // Mode 1 keeps only the paired devices.
        assertEquals(List.of("Alpha BBBBBBBB 127.0.0.6 paired", "Zeta AAAAAAAA 127.0.0.5 paired available"), visible(1));
        // Mode 2 lists the paired devices followed by a dummy entry with the dummy id, an empty
        // address and both flags set.
        assertEquals(List.of("Alpha BBBBBBBB 127.0.0.6 paired", "Zeta AAAAAAAA 127.0.0.5 paired available",
                "ReplacedByDeviceSelectListAdapter DHE_CONNECT_DUMMY_MODE  paired available"), visible(2));
        // Mode 3 keeps only the available devices.
        assertEquals(List.of("Mid CCCCCCCC 127.0.0.7 available", "Zeta AAAAAAAA 127.0.0.5 paired available"), visible(3));
    }

    @Test
    public void theAppRunsDiscoveryWhileInFrontAndSavesWhenLeft() throws Exception {
        TestApp app = TestApp.launch();
        // Launching registers exactly one discovery listener for the app's service type.
        assertEquals(1, TestApp.nsd().getDiscoveryListeners(TestApp.SERVICE_TYPE).size());
        TestApp.report("Kitchen\\0321A2B3C4D", "127.0.0.1");
        File saved = new File(TestApp.context().getFilesDir(), "devices.xml");
        // Nothing is saved while the app stays in front.
        assertTrue(!saved.exists());

        app.leave();
        // Leaving removes the discovery listener and writes the registry.
        assertNull(TestApp.nsd().getDiscoveryListeners(TestApp.SERVICE_TYPE));
        assertTrue(TestApp.savedDevices().contains("<hostName>1A2B3C4D</hostName>"));
    }

    @Test
    public void aDiscoveryThatFailedToStartIsNotStoppedLater() throws Exception {
        TestApp app = TestApp.launch();
        NsdManager.DiscoveryListener listener = TestApp.nsd().getDiscoveryListeners(TestApp.SERVICE_TYPE).get(0);
        // Android's NSD service drops a listener whose discovery failed to start.
        ShadowNsdManager.reset();
        // The failure arrives after the shadow has already dropped the listener; leave must then
        // still complete and save the registry, which is empty because nothing was reported.
        listener.onStartDiscoveryFailed(TestApp.SERVICE_TYPE, NsdManager.FAILURE_INTERNAL_ERROR);

        app.leave();
        assertTrue(TestApp.savedDevices().contains("<devices />"));
    }
}
