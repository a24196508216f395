/*
 * Keeps the app's list of known devices in memory and persists it as XML in the private file
 * "devices.xml". On the first getInstance, the inner DeviceXmlStore parses the file into devices,
 * and save() rewrites the whole file from the list. Discovery adds or updates entries keyed by the
 * last 8 characters of the service name, probes set availability, and refreshVisible builds the
 * filtered, sorted copy that getVisibleDevices hands out. Changes stay in memory until save() is
 * called, and read or write errors are swallowed.
 */
package com.solmerio.dhe_connect_app.datastore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Xml;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DeviceRegistry {

    private static final String TAG = DeviceRegistry.class.getSimpleName();
    @SuppressLint("StaticFieldLeak")
    private static DeviceRegistry instance = null;
    private Context context;
    private DeviceXmlStore store;
    /**
     * A copy-on-write list, so discovery callbacks, probe results and UI code can iterate without
     * a ConcurrentModificationException while another thread adds entries.
     */
    private CopyOnWriteArrayList<DeviceInfo> devices;
    /**
     * Holds copies of entries. refreshVisible clears and refills this same object, so any caller
     * holding the reference sees its contents change.
     */
    private List<DeviceInfo> visibleDevices;

    private DeviceRegistry(Context context) {
        this.context = context.getApplicationContext();
        this.devices = new CopyOnWriteArrayList<>();
        this.visibleDevices = new ArrayList<>();
        this.store = new DeviceXmlStore();
        // With no file yet, the IOException from openFileInput is ignored and the registry starts
        // empty.
        load();
    }

    public static synchronized DeviceRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceRegistry(context);
        }

        return instance;
    }

    private class DeviceXmlStore {
        private final String TAG = DeviceRegistry.class.getSimpleName() + "." + DeviceXmlStore.class.getSimpleName();
        private final String encoding = "UTF-8";
        /**
         * A null namespace means tags are written and required without any namespace.
         */
        private final String namespace = null;
        private final String fileName = "devices.xml";
        private final String rootTag = "devices";
        private final String deviceTag = "dheConnect";
        private final String hostNameTag = "hostName";
        private final String displayNameTag = "displayName";
        private final String ipAddressTag = "ipAddress";
        private final String pairedTag = "paired";
        private final String availableTag = "available";
        /**
         * Booleans are stored as "1" or "0"; on reading, only "1" counts as true and any other
         * text gives false.
         */
        private final String trueValue = "1";
        private final String falseValue = "0";

        private DeviceXmlStore() {
        }

        /**
         * Returns "" for an empty element such as <displayName/>, since no TEXT event comes
         * before the end tag.
         */
        private String readText(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
            String text = "";
            parser.require(XmlPullParser.START_TAG, namespace, tag);
            // For <paired>1</paired>, next() yields TEXT "1" and nextTag() moves to the end tag.
            if (parser.next() == XmlPullParser.TEXT) {
                text = parser.getText();
                parser.nextTag();
            }
            // An element that holds child elements fails here and aborts the whole load.
            parser.require(XmlPullParser.END_TAG, namespace, tag);

            return text;
        }

        private void save() throws IOException {
            FileOutputStream fos = null;

            try {
                // MODE_PRIVATE replaces any existing file, so each save writes the full current
                // list.
                fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(fos, encoding);
                serializer.startDocument(encoding, true);
                writeDevices(serializer);
                serializer.endDocument();
                serializer.flush();
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }

        private void readDevices(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, rootTag);
            // readDevice consumes each device element through its own end tag, so the loop ends at
            // the root's end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals(deviceTag)) {
                    devices.add(readDevice(parser));
                }
            }
        }

        private void writeDevices(XmlSerializer serializer) throws IOException {
            serializer.startTag(namespace, rootTag);
            for (DeviceInfo device : devices) {
                writeDevice(serializer, device);
            }
            serializer.endTag(namespace, rootTag);
        }

        private void writeDevice(XmlSerializer serializer, DeviceInfo device) throws IOException {
            serializer.startTag(namespace, deviceTag);
            writeTextTag(serializer, hostNameTag, device.getHostName());
            writeTextTag(serializer, displayNameTag, device.getDisplayName());
            writeTextTag(serializer, ipAddressTag, device.getIpAddress());
            writeBoolTag(serializer, pairedTag, device.isPaired());
            writeBoolTag(serializer, availableTag, device.isAvailable());
            serializer.endTag(namespace, deviceTag);
        }

        private void writeTextTag(XmlSerializer serializer, String tag, String text) throws IOException {
            serializer.startTag(namespace, tag);
            serializer.text(text);
            serializer.endTag(namespace, tag);
        }

        private void writeBoolTag(XmlSerializer serializer, String tag, boolean bool) throws IOException {
            serializer.startTag(namespace, tag);
            if (bool) serializer.text(trueValue);
            else serializer.text(falseValue);
            serializer.endTag(namespace, tag);
        }

        /**
         * Fields whose child element is absent keep their defaults: null strings and false flags.
         */
        private DeviceInfo readDevice(XmlPullParser parser) throws IOException, XmlPullParserException {
            String hostname = null;
            String displayName = null;
            String ipAddress = null;
            boolean paired = false;
            boolean available = false;

            parser.require(XmlPullParser.START_TAG, namespace, deviceTag);
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                switch (name) {
                    case hostNameTag:
                        hostname = readText(parser, hostNameTag);
                        break;
                    case displayNameTag:
                        displayName = readText(parser, displayNameTag);
                        break;
                    case ipAddressTag:
                        ipAddress = readText(parser, ipAddressTag);
                        break;
                    case pairedTag:
                        if (readText(parser, pairedTag).equals(trueValue)) paired = true;
                        break;
                    case availableTag:
                        if (readText(parser, availableTag).equals(trueValue)) available = true;
                        break;
                }
            }

            return new DeviceInfo(hostname, displayName, ipAddress, paired, available);
        }

        private void load() throws IOException, XmlPullParserException {
            FileInputStream fis = null;

            try {
                fis = context.openFileInput(fileName);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(fis, encoding);
                // Skips the XML declaration to reach the root start tag that readDevices requires.
                parser.nextTag();
                readDevices(parser);
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        }
    }

    /**
     * Both exception types are ignored; devices parsed before an error stay in the list.
     */
    private void load() {
        try {
            store.load();
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }
    }

    /**
     * Callers must call this after changes to keep them; an IOException is dropped.
     */
    public void save() {
        try {
            store.save();
        } catch (IOException e) {
        }
    }

    /**
     * For example, "Lab\032Unit12AB34CD" gives the id "12AB34CD". A name of 8 characters or fewer
     * is its own id.
     */
    private String extractId(String name) {
        if (name.length() > 8) {
            return name.substring(name.length() - 8);
        } else {
            return name;
        }
    }

    /**
     * The same input gives "Lab Unit". A name of 8 characters or fewer is returned unchanged, so
     * its name equals its id.
     */
    private String extractName(String name) {
        if (name.length() > 8) {
            // Spaces in service names may arrive escaped as "\032".
            name = name.substring(0, name.length() - 8);
            return name.replace("\\032", " ").trim();
        } else {
            return name;
        }
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public synchronized List<DeviceInfo> getVisibleDevices() {
        return visibleDevices;
    }

    /**
     * Mode 0 shows all devices, 1 paired ones, 2 paired ones plus an extra entry, and 3 available
     * ones. Any other value leaves the list empty.
     */
    public synchronized void refreshVisible(int visibleMode) {
        visibleDevices.clear();
        switch (visibleMode) {
            case 3: // available devices only
                for (DeviceInfo device : devices) {
                    if (device.isAvailable()) {
                        // A copy, so later changes to registry entries appear only after the next
                        // refresh.
                        visibleDevices.add(new DeviceInfo(
                                device.getHostName(),
                                device.getDisplayName(),
                                device.getIpAddress(),
                                device.isPaired(),
                                device.isAvailable()));
                    }
                }
                break;
            case 1: // paired devices only
                for (DeviceInfo device : devices) {
                    if (device.isPaired()) {
                        visibleDevices.add(new DeviceInfo(
                                device.getHostName(),
                                device.getDisplayName(),
                                device.getIpAddress(),
                                device.isPaired(),
                                device.isAvailable()));
                    }
                }
                break;
            case 2: // paired devices plus the dummy device
                for (DeviceInfo device : devices) {
                    if (device.isPaired()) {
                        visibleDevices.add(new DeviceInfo(
                                device.getHostName(),
                                device.getDisplayName(),
                                device.getIpAddress(),
                                device.isPaired(),
                                device.isAvailable()));
                    }
                }
                break;
            case 0: // all devices
                for (DeviceInfo device : devices) {
                    visibleDevices.add(new DeviceInfo(
                            device.getHostName(),
                            device.getDisplayName(),
                            device.getIpAddress(),
                            device.isPaired(),
                            device.isAvailable()));
                }
                break;
        }

        // String.compareTo is case-sensitive by UTF-16 code unit, so "Zeta" sorts before "alpha".
        Collections.sort(visibleDevices, new Comparator<DeviceInfo>() {
            @Override
            public int compare(DeviceInfo device1, DeviceInfo device2) {
                return device1.getDisplayName().compareTo(device2.getDisplayName());
            }
        });

        // The dummy device is appended after sorting so it always comes last.
        if (visibleMode == 2) {
            visibleDevices.add(new DeviceInfo("DHE_CONNECT_DUMMY_MODE",
                    "ReplacedByDeviceSelectListAdapter", "", true, true));
        }
    }

    /**
     * Matched by the extracted id. An existing entry keeps its paired and available flags; a new
     * one starts unpaired and unavailable. Nothing is written to the file here.
     */
    void addOrUpdate(String rawName, String ipAddress) {
        String id = extractId(rawName);
        String name = extractName(rawName);
        for (DeviceInfo device : devices) {
            if (device.getHostName().equals(id)) {
                device.setDisplayName(name);
                device.setIpAddress(ipAddress);
                return;
            }
        }
        devices.add(new DeviceInfo(id, name, ipAddress, false, false));
    }

    public String resolveName(String hostname, String ipAddress) {
        for (DeviceInfo device: devices) {
            if (device.getHostName().equals(hostname)) {
                if (!device.getIpAddress().equals(ipAddress)) {
                    ipAddress = device.getIpAddress();
                }
                break;
            }
        }
        return ipAddress;
    }

    /**
     * Only the first matching entry changes; an unknown host name does nothing. The change is kept
     * only until the next save().
     */
    public void setAvailable(String hostName, boolean available) {
        for (DeviceInfo device: devices) {
            if (device.getHostName().equals(hostName)) {
                device.setAvailable(available);
                break;
            }
        }
    }

    /**
     * Only the first matching entry changes and an unknown host name does nothing; the change is
     * in memory only.
     */
    public void setPaired(String hostName, boolean paired) {
        for (DeviceInfo device: devices) {
            if (device.getHostName().equals(hostName)) {
                device.setPaired(paired);
                break;
            }
        }
    }
}
