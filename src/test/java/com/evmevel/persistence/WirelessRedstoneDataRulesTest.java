/*
 * Checks WirelessRedstoneData's level rules for digital and analog modes, and the defaults applied
 * when reading blocks saved without these settings.
 */
package com.evmevel.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WirelessRedstoneDataRulesTest {
    @Test
    void digitalSendsFullAndReceivesTheOnLevel() {
        // Digital (false) sends 15 whatever the level; analog passes the 3 through.
        assertEquals(15, WirelessRedstoneData.sourceLevel(false, 3));
        assertEquals(3, WirelessRedstoneData.sourceLevel(true, 3));
        // Digital maps a received 15 to the on level, 8; analog passes 6 through unchanged.
        assertEquals(8, WirelessRedstoneData.outputLevel(false, 15, 8, 0));
        assertEquals(6, WirelessRedstoneData.outputLevel(true, 6, 8, 0));
        // Digital maps a received 0 to the off level, 2.
        assertEquals(2, WirelessRedstoneData.outputLevel(false, 0, 8, 2));
        // A block saved before the settings existed is analog with a full on level.
        assertTrue(WirelessRedstoneData.savedAnalog(false, false));
        assertEquals(15, WirelessRedstoneData.savedOn(false, 0));
        // A stored 99 comes back as 15.
        assertEquals(15, WirelessRedstoneData.savedOn(true, 99));
    }
}
