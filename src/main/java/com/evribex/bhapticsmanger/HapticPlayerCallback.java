/*
 * The single hook a haptic player calls on each status change; EvribexManagerImpl turns it into
 * device writes.
 */
package com.evribex.bhapticsmanger;

public interface HapticPlayerCallback {
    void onChange();
}
