/*
 * Keeps the paired devices by address, with add, remove, update and refresh, and returns the list
 * that EvribexManagerImpl reloads from.
 */
package com.evribex.ble;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

public interface PairedDeviceManager {
    void add(EvribexDevice device);

    void refresh();

    List<EvribexDevice> getPairedDevices();

    void remove(String address);

    void update(String address, EvribexDevice device);
}
