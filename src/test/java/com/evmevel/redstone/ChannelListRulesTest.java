package com.evmevel.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The 64-channel limit of every channel field (triggers, receivers, controls, trapdoors). */
class ChannelListRulesTest {
    private static String channels(int from, int to) {
        return IntStream.rangeClosed(from, to).mapToObj(Integer::toString).collect(Collectors.joining(","));
    }

    @Test
    void limitCountsDistinctChannelsAndMergesMayPassIt() {
        assertEquals(64, ChannelList.parse(channels(1, 64)).size());
        assertNull(ChannelList.parse(channels(1, 65)));
        // A repeated channel counts once.
        assertEquals(64, ChannelList.parse(channels(1, 64) + ",64").size());
        assertThrows(IllegalArgumentException.class, () -> ChannelList.of(IntStream.rangeClosed(1, 65).toArray()));
        ChannelList low = ChannelList.parse(channels(1, 64)), high = ChannelList.parse(channels(33, 96));
        assertEquals(96, low.union(high).size());
        assertEquals(32, low.intersect(high).size());
    }
}
