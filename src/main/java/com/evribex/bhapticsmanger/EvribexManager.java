/*
 * Operations of the stand-alone device manager, all keyed by device address where one is needed;
 * EvribexManagerImpl implements them over Bluetooth LE.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

// Stand-alone device manager: paired Bluetooth LE haptic devices
public interface EvribexManager {
    void addEvribexManageCallback(EvribexManagerCallback callback);

    boolean isAnyDevicePaired();

    boolean isAnyDeviceConnected();

    List<EvribexDevice> getDeviceList();

    void togglePosition(String address);

    void enable(String address, boolean enable);

    void ping(String address);

    void refreshPairingInfo();

    void dispose();
}
