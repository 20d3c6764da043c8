/*
 * Events a manager sends out: connect and disconnect by position string, each player change, and
 * each new device list.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.EvribexDevice;

import java.util.List;

public interface EvribexManagerCallback {
    void onConnect(String position);

    void onDisconnect(String position);

    void onChangeResponse();

    void onDeviceUpdate(List<EvribexDevice> deviceList);
}
