/*
 * Called once services are discovered; EvribexManagerImpl marks the device Connected there.
 */
package com.evribex.ble;

public interface DiscoverCallback {
    void onDiscovered();
}
