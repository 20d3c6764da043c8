/*
 * Reports both writes and reads on a device's characteristic, each with a status code.
 */
package com.evribex.ble;

import java.util.UUID;

public interface DataCallback {
    void onWrite(String address, UUID characteristicUUID, int status);

    void onRead(String address, UUID characteristicUUID, byte[] value, int status);
}
