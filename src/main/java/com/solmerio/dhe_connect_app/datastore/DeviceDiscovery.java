/*
 * Finds devices that advertise the "_ste-dhe._tcp." DNS-SD service on the local network and checks
 * which known devices answer over HTTP. start() registers a new NsdManager discovery listener.
 * Each matching service found is resolved, and its name and host address go to
 * DeviceRegistry.addOrUpdate. probeAll() runs one AsyncTask per device that sends a HEAD request
 * to port 8443, records the result with DeviceRegistry.setAvailable and decrements pendingCount.
 * Callers can poll getPendingCount(), but only after probeAll has run at least once, because
 * pendingCount is created there.
 */
package com.solmerio.dhe_connect_app.datastore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DeviceDiscovery {

    private static final String TAG = DeviceDiscovery.class.getSimpleName();
    @SuppressLint("StaticFieldLeak")
    private static DeviceDiscovery instance = null;
    private final String serviceType = "_ste-dhe._tcp.";
    /**
     * Applied separately to connect and read, so one silent device can take up to about 10 s.
     */
    private final int timeoutMs = 5000;
    private Context context;
    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    private AtomicInteger pendingCount;

    private DeviceDiscovery(Context context) {
        this.context = context.getApplicationContext();
        this.nsdManager = (NsdManager) this.context.getSystemService(Context.NSD_SERVICE);
    }

    public static synchronized DeviceDiscovery getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceDiscovery(context);
        }

        return instance;
    }

    /**
     * Blocking network I/O, so it is called from doInBackground. Any 2xx or 3xx code counts as
     * reachable: 301 gives true and 404 gives false. Any exception, such as a timeout or a refused
     * connection, yields false.
     */
    private boolean isReachable(DeviceInfo device) {
        String urlString = "http://" + device.getIpAddress() + ":8443/";
        boolean reachable = false;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // HEAD asks only for the status line and headers, with no body.
            connection.setRequestMethod("HEAD");
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            reachable = (200 <= responseCode && responseCode <= 399);
        } catch (Exception e) {
        }
        return reachable;
    }

    /**
     * A fresh listener is built on each start so that stop() can unregister exactly the one handed
     * to discoverServices.
     */
    private void createDiscoveryListener() {
        discoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // An exact string match that includes the trailing dot.
                if (service.getServiceType().equals(serviceType)) {
                    // Each found service gets its own ResolveListener.
                    nsdManager.resolveService(service, createResolveListener());
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // Clearing the field makes a later stop() skip stopServiceDiscovery for a
                // discovery that never started.
                discoveryListener = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        };
    }

    private NsdManager.ResolveListener createResolveListener() {
        return new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                String rawName = serviceInfo.getServiceName();
                // The textual form of the resolved host address.
                String ipAddress = serviceInfo.getHost().getHostAddress();
                DeviceRegistry.getInstance(context).addOrUpdate(rawName, ipAddress);
            }
        };
    }

    public void start() {
        // Stopping first means repeated start() calls leave only the newest listener registered.
        stop();
        createDiscoveryListener();
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void probeAll(List<DeviceInfo> devices) {
        // The counter is set before any task starts; an empty list gives 0 at once.
        pendingCount = new AtomicInteger(devices.size());
        for (DeviceInfo device : devices) {
            // AsyncTask.execute uses the default serial executor, so probes run one after another;
            // n silent devices can take about n times 10 s.
            new RegistryUpdateTask(context, device).execute();
        }
    }

    public void stop() {
        if (discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }
    }

    public int getPendingCount() {
        return pendingCount.get();
    }

    private class RegistryUpdateTask extends ReachabilityTask {
        private RegistryUpdateTask(Context context, DeviceInfo device) {
            super(context, device);
        }

        @Override
        protected void onPostExecute(Boolean reachable) {
            // onPostExecute runs on the main thread; the registry entry is matched by host name.
            DeviceRegistry.getInstance(context).setAvailable(device.getHostName(), reachable);
            pendingCount.decrementAndGet();
            // Floors the counter at zero. For example, after probeAll of 3 devices and then
            // probeAll of 2, the field holds the new counter; the older tasks' decrements reduce
            // it to 0 and then stop there.
            if (pendingCount.get() < 0) {
                pendingCount.incrementAndGet();
            }
        }
    }

    /**
     * A public base class, so other code can probe one device and handle the result in its own
     * onPostExecute. doInBackground ignores its params and uses the device given to the
     * constructor.
     */
    public static abstract class ReachabilityTask extends AsyncTask<DeviceInfo, Integer, Boolean> {
        protected Context context;
        protected DeviceInfo device;

        protected ReachabilityTask(Context context, DeviceInfo device) {
            this.context = context;
            this.device = device;
        }

        @Override
        protected Boolean doInBackground(DeviceInfo... params) {
            // Reaches the private isReachable through the singleton, which is allowed because this
            // class is nested in DeviceDiscovery.
            return DeviceDiscovery.getInstance(context).isReachable(device);
        }
    }
}
