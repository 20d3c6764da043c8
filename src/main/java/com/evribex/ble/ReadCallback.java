/*
 * Delivers one characteristic read: its address, UUID, value bytes and status.
 */
package com.evribex.ble;

import java.util.UUID;

public interface ReadCallback {
    void onRead(String address, UUID characteristicUUID, byte[] value, int status);
}
