package com.solmerio.dhe_connect_app.controller;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.solmerio.dhe_connect_app.datastore.AppSettings;
import com.solmerio.dhe_connect_app.datastore.DeviceDiscovery;
import com.solmerio.dhe_connect_app.datastore.DeviceRegistry;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;

/**
 * Runs the app under Robolectric as a user would, from the launcher intent on, and plays the
 * parts of the host that do not run here: Android's NSD service and the steps between screens.
 */
final class TestApp {

    /**
     * report delivers to the listeners registered under this type, whatever type it reports.
     */
    static final String SERVICE_TYPE = "_ste-dhe._tcp.";

    private ActivityController<? extends Activity> controller;

    /** Runs the device stand-in around a test class. */
    static ExternalResource device() {
        return new ExternalResource() {
            // Started once per test class by @ClassRule and stopped at once after it.
            private HttpServer server;

            @Override
            protected void before() throws IOException {
                server = DeviceStandIn.start();
            }

            @Override
            protected void after() {
                server.stop(0);
            }
        };
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Drops the process-wide singletons, as a new process would; stored files stay. */
    static void newProcess() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{AppSettings.class, DeviceRegistry.class, DeviceDiscovery.class,
                AppVisibilityTracker.class}) {
            // Every listed class must keep its singleton in a static field named "instance"; the
            // next getInstance then builds it anew from stored data. A singleton left out of this
            // list carries state from one test to the next.
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Starts the app from the manifest's launcher intent, as a new process. */
    static TestApp launch() throws ReflectiveOperationException {
        newProcess();
        // Null when the manifest declares no launcher activity.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertNotNull("no launcher activity", intent);
        return open(intent);
    }

    /**
     * Launches with the stand-in device (Kitchen) and one whose port is closed (Cellar) found:
     * paired, the app opens the device list, else the setup's Welcome.
     */
    static TestApp launchWithDevices(boolean paired) throws Exception {
        TestApp app = launch();
        // Both devices are reported before the splash ends, so the first screen already finds
        // them.
        report("Kitchen\\0321A2B3C4D", "127.0.0.1");
        report("Cellar\\032CCCCDDDD", "127.0.0.2");
        DeviceRegistry.getInstance(app.activity()).setPaired("1A2B3C4D", paired);
        DeviceRegistry.getInstance(app.activity()).setPaired("CCCCDDDD", paired);
        // Waits out the 3000 ms splash.
        app.idle(3000);
        app.next();
        if (paired) {
            // Only the device list probes when it opens; Welcome does not.
            app.awaitProbes();
        }
        return app;
    }

    /** The registry as saved in devices.xml. */
    static String savedDevices() throws IOException {
        // Fails if the registry has never been saved.
        return new String(Files.readAllBytes(new File(context().getFilesDir(), "devices.xml").toPath()), StandardCharsets.UTF_8);
    }

    /** Opens one screen directly with the given intent. */
    static TestApp open(Intent intent) throws ReflectiveOperationException {
        TestApp app = new TestApp();
        // setup() runs the screen through create, start and resume.
        app.controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        return app;
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    Activity activity() {
        return controller.get();
    }

    /** Follows the screen that the current one started, ending the current one as Android does. */
    TestApp next() throws ReflectiveOperationException {
        // Consumes the intent, so the next call sees only later starts.
        Intent intent = shadowOf(activity()).getNextStartedActivity();
        assertNotNull(activity().getClass().getSimpleName() + " started no screen", intent);
        // The order follows a real screen switch: pause the old screen, bring up the new one, then
        // stop the old one. The old one is destroyed only if it finished itself.
        ActivityController<? extends Activity> previous = controller.pause();
        controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        previous.stop();
        if (previous.get().isFinishing()) {
            previous.destroy();
        }
        return this;
    }

    /** The user leaves the app: the current screen is paused and stopped. */
    void leave() {
        controller.pause().stop();
    }

    /** The app is closed: the current screen is left and destroyed. */
    void close() {
        leave();
        controller.destroy();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets real background threads finish and delivers their results until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 s of wall-clock time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Runs what background threads have posted to the main looper; without this,
            // main-thread state would never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the device probes, then lets the progress dialog's poll see them done. */
    void awaitProbes() throws InterruptedException {
        waitFor(() -> DeviceDiscovery.getInstance(context()).getPendingCount() == 0);
        // 1000 ms of looper time lets the progress dialog's poll see that no probe is pending.
        idle(1000);
    }

    void click(int viewId) {
        View view = activity().findViewById(viewId);
        // A hidden or disabled view fails the test, as a user could not tap it.
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first row of the list whose texts contain the given text. */
    void clickRow(int listId, String text) {
        ListView list = activity().findViewById(listId);
        assertTrue(list.isEnabled());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter, so rows scrolled off screen can match too.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row with " + text + " in\n" + screen());
    }

    /** The dialog on top, or null when none shows. */
    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    void clickInDialog(int viewId) {
        // Fails with a NullPointerException when no dialog is showing.
        dialog().findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowNsdManager nsd() {
        return Shadow.extract(context().getSystemService(Context.NSD_SERVICE));
    }

    /** Plays Android's NSD service: reports the service as found, then as resolved to the address. */
    static void report(String serviceName, String address) throws Exception {
        report(serviceName, SERVICE_TYPE, address);
    }

    static void report(String serviceName, String serviceType, String address) throws Exception {
        ShadowNsdManager shadow = nsd();
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(serviceName);
        found.setServiceType(serviceType);
        // Listeners are looked up under SERVICE_TYPE, so a service of another type still reaches
        // the app's listener.
        for (NsdManager.DiscoveryListener listener : shadow.getDiscoveryListeners(SERVICE_TYPE)) {
            listener.onServiceFound(found);
        }
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(serviceName);
        resolved.setServiceType(serviceType);
        resolved.setHost(InetAddress.getByAddress(address, InetAddress.getByName(address).getAddress()));
        // Null when the app did not ask to resolve this service.
        if (shadow.getResolveListeners(found) != null) {
            for (NsdManager.ResolveListener listener : shadow.getResolveListeners(found)) {
                listener.onServiceResolved(resolved);
            }
        }
    }

    /** The screen's name, then its visible texts, buttons and list rows, and any dialog on top. */
    String screen() {
        StringBuilder text = new StringBuilder(activity().getClass().getSimpleName());
        dump(activity().getWindow().getDecorView(), text);
        if (dialog() != null) {
            text.append("\n-- dialog --");
            dump(dialog().getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static String texts(View row) {
        StringBuilder text = new StringBuilder();
        dump(row, text);
        // A row holding "Kitchen" and "available" gives "Kitchen | available".
        return text.toString().trim().replace("\n", " | ");
    }

    private static void dump(View view, StringBuilder text) {
        // An invisible or gone view is skipped together with its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is a Button and Button is a TextView, so the more specific checks must
        // come first. A ListView lists every adapter row, not only those laid out.
        if (view instanceof ListView) {
            Adapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                text.append("\n- ").append(texts(adapter.getView(i, null, (ListView) view)));
            }
        } else if (view instanceof CompoundButton) {
            text.append(((CompoundButton) view).isChecked() ? "\n[x] " : "\n[ ] ").append(((CompoundButton) view).getText());
        } else if (view instanceof Button) {
            text.append("\n[").append(((Button) view).getText()).append("]");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            text.append("\n").append(((TextView) view).getText());
        } else if (view instanceof ImageButton) {
            // An ImageButton has no text, so it is shown by its content description.
            text.append("\n[").append(view.getContentDescription()).append("]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dump(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
