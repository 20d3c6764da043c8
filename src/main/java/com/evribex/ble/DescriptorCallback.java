/*
 * A notice without arguments that a descriptor write has finished.
 */
package com.evribex.ble;

public interface DescriptorCallback {
    void onWriteDescriptor();
}
