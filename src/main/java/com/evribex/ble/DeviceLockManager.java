package com.evribex.ble;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One operation per address: lock fails while the address is held.
 */
public class DeviceLockManager {
    private final Set<String> locked = ConcurrentHashMap.newKeySet();

    public boolean lock(String address) {
        return locked.add(address);
    }

    public void unlock(String address) {
        locked.remove(address);
    }

    public void unTrack(String address) {
        locked.remove(address);
    }

    public void dispose() {
        locked.clear();
    }
}
