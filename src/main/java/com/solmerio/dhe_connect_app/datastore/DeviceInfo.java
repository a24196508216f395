/*
 * Holds one device's host name (the key DeviceRegistry matches on), display name, IP address, and
 * paired and available flags. The constructor and setters are package-private, so only datastore
 * classes such as DeviceRegistry create or change records, while other code reads them through the
 * public getters.
 */
package com.solmerio.dhe_connect_app.datastore;

public class DeviceInfo {
    private String hostName;
    private String displayName;
    private String ipAddress;
    private boolean paired;
    private boolean available;

    DeviceInfo(String hostName, String displayName, String ipAddress, boolean paired, boolean available) {
        this.hostName = hostName;
        this.displayName = displayName;
        this.ipAddress = ipAddress;
        this.paired = paired;
        this.available = available;
    }

    public String getHostName() {
        return hostName;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    void setPaired(boolean paired) {
        this.paired = paired;
    }

    public String getDisplayName() {
        return displayName;
    }

    void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    void setAvailable(boolean available) {
        this.available = available;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isAvailable() {
        return available;
    }
}
