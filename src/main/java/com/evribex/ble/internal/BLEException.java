/*
 * An unchecked BLE error; EvribexManagerImpl catches it, logs it and moves on.
 */
package com.evribex.ble.internal;

public class BLEException extends RuntimeException {
    public BLEException(String message) {
        super(message);
    }
}
