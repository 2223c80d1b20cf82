/*
 * Checks that parse trims, sorts and removes duplicate channels, that toString writes the "a, b"
 * form parse reads back, and which texts parse refuses.
 */
package com.evmevel.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ChannelListTest {
    @Test
    void parsesIntoCanonicalTextAndBack() {
        ChannelList parsed = ChannelList.parse(" 5318, 5317,5318 ");
        assertEquals("5317, 5318", parsed.toString());
        assertEquals(parsed, ChannelList.parse(parsed.toString()));
        assertEquals(ChannelList.EMPTY, ChannelList.parse(""));
        assertNull(ChannelList.parse("1,,2"));
        assertNull(ChannelList.parse("-4"));
        // 2147483648 is one above Integer.MAX_VALUE, so it is refused rather than wrapped.
        assertNull(ChannelList.parse("2147483648"));
    }
}
