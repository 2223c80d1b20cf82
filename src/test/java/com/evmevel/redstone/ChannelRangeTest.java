/*
 * Checks ChannelRange.shift, which moves a channel id by an increment, keeps 0 fixed and throws
 * rather than leave the range.
 */
package com.evmevel.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ChannelRangeTest {
    @Test
    void shiftKeepsDisabledChannelAndStaysInRange() {
        assertEquals(0, ChannelRange.shift(0, 5));
        // 1 + MAX_INCREMENT lands exactly on MAX_ID.
        assertEquals(ChannelRange.MAX_ID, ChannelRange.shift(1, ChannelRange.MAX_INCREMENT));
        assertEquals(1, ChannelRange.shift(ChannelRange.MAX_ID, -ChannelRange.MAX_INCREMENT));
        assertThrows(IllegalArgumentException.class, () -> ChannelRange.shift(ChannelRange.MAX_ID, 1));
        // 3 - 3 would reach 0, the disabled value, which a live channel may not shift into.
        assertThrows(IllegalArgumentException.class, () -> ChannelRange.shift(3, -3));
    }
}
