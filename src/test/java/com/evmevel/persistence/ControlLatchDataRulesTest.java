/*
 * Checks ControlLatchData's rules for reading a latch's saved channels and levels and for choosing
 * the level it outputs. The tag helper backs ControlLatchData.Tag with a plain map, so read sees
 * exactly the int arrays a test puts there. The first test shows that read drops saved channels
 * that are not watched, and that it fills the levels map it is given instead of returning it. The
 * second test checks outputLevel and level against a lambda lookup.
 */
package com.evmevel.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmevel.redstone.ChannelList;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ControlLatchDataRulesTest {
    private static ControlLatchData.Tag tag(Map<String, int[]> arrays) {
        return new ControlLatchData.Tag() {
            @Override public boolean containsIntArray(String key) { return arrays.containsKey(key); }
            // A missing key gives an empty array, never null, so read sees an absent list as
            // having no entries.
            @Override public int[] getIntArray(String key) { return arrays.getOrDefault(key, new int[0]); }
            @Override public void putIntArray(String key, int[] value) { arrays.put(key, value); }
        };
    }

    @Test
    void readKeepsWatchedChannelsAndPairsLevelsByPosition() {
        ChannelList watched = ChannelList.of(12, 20);
        Map<Integer, Integer> levels = new HashMap<>();
        // Channel 7 is not watched, so only 20 stays latched. Channel 20 gets 5, the level at its
        // own position. Watched channel 12 has no saved entry and ends at 15.
        ChannelList latched = ControlLatchData.read(tag(Map.of("LatchedChannels", new int[] {7, 20},
                "LatchedLevels", new int[] {30, 5, 9})), watched, true, levels);
        assertEquals(ChannelList.of(20), latched);
        assertEquals(Map.of(12, 15, 20, 5), levels);
        // Without saved channels, a control that is on latches every channel it watches.
        assertEquals(watched, ControlLatchData.read(tag(new HashMap<>()), watched, true, levels));
        // A control that is off latches nothing when no channels are saved.
        assertEquals(ChannelList.EMPTY, ControlLatchData.read(tag(new HashMap<>()), watched, false, levels));
    }

    @Test
    void outputIsTheLowestWatchedLevelWhileOn() {
        // Channel 20 reads 5 and every other channel reads 15.
        ControlLatchData.LevelLookup levels = channel -> channel == 20 ? 5 : 15;
        // The lower of 15 and 5 gives 5.
        assertEquals(5, ControlLatchData.outputLevel(true, ChannelList.of(12, 20), levels));
        assertEquals(0, ControlLatchData.outputLevel(false, ChannelList.of(12, 20), levels));
        // With no watched channels, an active control outputs the full 15.
        assertEquals(15, ControlLatchData.outputLevel(true, ChannelList.EMPTY, levels));
        // A saved level wins over the latch, even 0.
        assertEquals(0, ControlLatchData.level(Map.of(12, 0), ChannelList.of(12), 12));
        // Channel 12 has no saved level but is latched, so it reads 15.
        assertEquals(15, ControlLatchData.level(Map.of(), ChannelList.of(12), 12));
    }
}
