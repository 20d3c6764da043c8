/*
 * Connects and disconnects hosts by address, each returning a boolean. Streams a position either
 * as dot points or as raw bytes. Also holds the auto-start flag, refreshes candidate IPs, and
 * exposes the hosts.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.service.StreamHost;

import java.util.Collection;
import java.util.List;

// Streams haptic status to evriBex players on the LAN
public interface HapticStreamer {
    boolean connect(String host);

    boolean disconnect(String host);

    void stream(PositionType position, List<DotPoint> dotpoints);

    void stream(PositionType position, byte[] values);

    void setAutoStart(boolean enabled);

    boolean getAutoStart();

    void dispose();

    void refreshCandidateIps();

    boolean canStream();

    Collection<StreamHost> getHosts();
}
