/*
 * Checks the JSON forms under Robolectric: HapticInfo parsing of a workspace reply, StreamHost
 * round trips, and SimpleEvribexDevice round trips with its position names.
 */
package com.evribex.service;

import static com.evribex.TestSupport.*;
import static org.junit.Assert.*;

import com.evribex.bhapticsmanger.models.HapticInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON forms: workspace mappings, stream hosts and devices. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    @Test
    public void hapticInfoParsesMappingsAndSkipsBadEntries() {
        // Splices two malformed entries in where MAPPING's text has "]}]}": "Bad", whose only tact
        // pattern carries just a position, and one with no key at all; the asserts below expect
        // both to be dropped.
        String bad = MAPPING.replace("]}]}", "]},{\"key\":\"Bad\",\"tactFilePatterns\":[{\"position\":\"Head\"}]},{\"nokey\":1}]}");
        // The mapping goes in as the message of a status envelope.
        HapticInfo info = HapticInfo.toHapticInfo("{\"status\":true,\"message\":" + bad + "}");
        assertEquals("w", info.getWorkspaceId());
        assertEquals(2, info.getMapping().size());
        assertEquals(1, info.getMapping("Explosion").getTactFilePatterns().size());
        assertEquals(1, info.getMapping("Rain").getAudioFilePatterns().size());
        // Rain has an audio pattern, but its tact list comes back empty rather than null.
        assertTrue(info.getMapping("Rain").getTactFilePatterns().isEmpty());
        assertNull(info.getMapping("Bad"));
        // With workspaceId removed, the whole parse gives null instead of a partial object.
        assertNull(HapticInfo.toHapticInfo(MAPPING.replace("\"workspaceId\":\"w\",", "")));
        assertNull(HapticInfo.toHapticInfo(null));
    }

    @Test
    public void streamHostJsonBothWays() {
        StreamHost host = new StreamHost("10.0.0.5");
        host.setConnected(true);
        StreamHost back = StreamHost.fromJsonString(StreamHost.toJsonString(host));
        assertEquals("10.0.0.5", back.getIp());
        assertTrue(back.isConnected());
        assertFalse(StreamHost.fromJsonString("{\"ip\":\"h\",\"connected\":false}").isEnabled());
        // Without a connected field the host fails to parse and gives null.
        assertNull(StreamHost.fromJsonString("{\"ip\":\"h\"}"));
    }

    @Test
    public void deviceJsonBothWaysWithPositionNames() {
        assertEquals("Vest", SimpleEvribexDevice.positionToString(0));
        // Each of the positions 0 to 11 must survive the trip through its name.
        for (int position = 0; position < 12; position++) {
            assertEquals(position, SimpleEvribexDevice.stringToPosition(SimpleEvribexDevice.positionToString(position)));
        }
        // Position 5 is the one that the check below expects to be written as "ForearmR".
        SimpleEvribexDevice device = new SimpleEvribexDevice("TactArm_2", ARM, 5, true, true, false, 64, false);
        String json = SimpleEvribexDevice.toJsonString(device);
        assertTrue(json.contains("\"position\":\"ForearmR\""));
        // Serialize, parse and serialize again must give the same text.
        assertEquals(json, SimpleEvribexDevice.toJsonString(SimpleEvribexDevice.fromJsonString(json)));
        // An unknown position name makes the whole device fail to parse.
        assertNull(SimpleEvribexDevice.fromJsonString(json.replace("ForearmR", "Tail")));
    }
}
