/*
 * Reports a streaming host by address when it connects, disconnects or is discovered.
 */
package com.evribex.bhapticsmanger;

public interface HapticStreamerCallback {
    void onConnect(String host);

    void onDisconnect(String host);

    void onDiscover(String host);
}
