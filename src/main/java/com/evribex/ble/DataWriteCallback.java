/*
 * Reports the status of one characteristic write to a device.
 */
package com.evribex.ble;

import java.util.UUID;

public interface DataWriteCallback {
    void onWrite(String address, UUID characteristicUUID, int status);
}
