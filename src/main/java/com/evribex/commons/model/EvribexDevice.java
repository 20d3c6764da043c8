/*
 * A mutable record of one paired device. The address and name are fixed at construction; type and
 * default position are derived from the name. Enable and position change through the manager,
 * which also fills in connection status, battery and version as a device connects.
 */
package com.evribex.commons.model;

public class EvribexDevice {
    private String address;
    private String deviceName;
    private int rawValue;
    private boolean enable;
    private EvribexDeviceType type;
    private PositionType position;
    private boolean paired;
    /**
     * Set to Connected only after service discovery, and back to Disconnected on disconnect or
     * dispose.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
    /**
     * Stays -1 until a non-empty battery read lands; the stored value is the level byte masked to
     * 0-255.
     */
    private int battery = -1;
    /**
     * Stays empty until the firmware revision read returns bytes.
     */
    private String version = "";
    /**
     * No setter exists, so this stays false.
     */
    private boolean audioJackIn;

    /**
     * Type and default position come from the name.
     */
    public EvribexDevice(String address, String deviceName, int rawValue, boolean enable) {
        this.address = address;
        this.deviceName = deviceName;
        this.rawValue = rawValue;
        this.enable = enable;
        // The type has to be set before the position, which is read from it.
        this.type = EvribexDeviceType.fromName(deviceName);
        this.position = type.getDefaultPosition();
    }

    public String getAddress() {
        return address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getRawValue() {
        return rawValue;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public EvribexDeviceType getType() {
        return type;
    }

    public PositionType getPosition() {
        return position;
    }

    /**
     * togglePosition swaps this to the other side and saves it through the paired-device store.
     */
    public void setPosition(PositionType position) {
        this.position = position;
    }

    public boolean isPaired() {
        return paired;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isAudioJackIn() {
        return audioJackIn;
    }
}
