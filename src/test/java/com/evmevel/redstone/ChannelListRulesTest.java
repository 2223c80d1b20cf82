/*
 * Checks the MAX_SIZE cap that ChannelList.parse and ChannelList.of enforce, and the set
 * operations union, intersect and containsAll.
 */
package com.evmevel.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class ChannelListRulesTest {
    @Test
    void parseTakesAFullBankAndNoMore() {
        // Builds "1,2,...,MAX_SIZE", exactly a full bank.
        String bank = IntStream.rangeClosed(1, ChannelList.MAX_SIZE).mapToObj(Integer::toString).collect(Collectors.joining(","));
        assertEquals(ChannelList.MAX_SIZE, ChannelList.parse(bank).size());
        // One channel over the cap makes parse return null.
        assertNull(ChannelList.parse(bank + ",65"));
        // of throws for MAX_SIZE + 1 values (0 to MAX_SIZE) instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> ChannelList.of(IntStream.rangeClosed(0, ChannelList.MAX_SIZE).toArray()));
        // What a channel field holds after its filter drops a letter ("6,x" -> "6,") is still no list.
        assertNull(ChannelList.parse("6,"));
    }

    @Test
    void unionAndIntersectMergeBanks() {
        ChannelList switches = ChannelList.of(3, 9), watched = ChannelList.of(12, 9, 1);
        // The union is sorted and holds 9 once: {3, 9} and {1, 9, 12} give 1, 3, 9, 12.
        assertEquals(ChannelList.of(1, 3, 9, 12), switches.union(watched));
        assertEquals(ChannelList.of(9), switches.intersect(watched));
        // No common channel gives EMPTY, not null.
        assertEquals(ChannelList.EMPTY, switches.intersect(ChannelList.of(4)));
        // containsAll is a subset test: the union holds all of watched, while {3, 9} lacks 1 and
        // 12.
        assertTrue(switches.union(watched).containsAll(watched) && !switches.containsAll(watched));
    }
}
