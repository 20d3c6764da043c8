/*
 * A single notice that the device at an address is now connected.
 */
package com.evribex.ble;

public interface ConnectedCallback {
    void onConnected(String address);
}
