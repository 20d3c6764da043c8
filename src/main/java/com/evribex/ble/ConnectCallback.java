/*
 * Connect and disconnect events by device address; EvribexManagerImpl registers one of these with
 * the BLE module.
 */
package com.evribex.ble;

public interface ConnectCallback {
    void onConnect(String address);

    void onDisconnect(String address);
}
