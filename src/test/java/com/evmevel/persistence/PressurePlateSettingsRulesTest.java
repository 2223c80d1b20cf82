/*
 * Checks PressurePlateSettings' pure rules. measure turns a sensitivity and an entity count into a
 * level, and for sensitivity 0 the boolean decides between 15 and 0. output applies a mode to a
 * level, releaseTicks picks the release delay from the sensitivity, and savedMode and
 * savedSensitivity turn stored values into usable ones.
 */
package com.evmevel.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PressurePlateSettingsRulesTest {
    @Test
    void sensitivityWeighsTheEntitiesOnThePlate() {
        // Wood: all or nothing; gold: a level per entity up to 15; iron: a level per ten entities, rounded up.
        assertEquals(15, PressurePlateSettings.measure(0, 1, true));
        assertEquals(0, PressurePlateSettings.measure(0, 4, false));
        assertEquals(1, PressurePlateSettings.measure(1, 1, false));
        // Gold: 40 entities are capped at 15.
        assertEquals(15, PressurePlateSettings.measure(1, 40, false));
        assertEquals(1, PressurePlateSettings.measure(2, 1, false));
        // Iron: 25 entities divided by ten is 2.5, which rounds up to 3.
        assertEquals(3, PressurePlateSettings.measure(2, 25, false));
        // A negative count gives 0, not a negative level.
        assertEquals(0, PressurePlateSettings.measure(2, -3, false));
    }

    @Test
    void modeMapsTheLevelAndReleaseWaitsBySensitivity() {
        assertEquals(0, PressurePlateSettings.output(0, 15));
        // Mode 1 passes the level through, so 40 comes out capped at 15.
        assertEquals(15, PressurePlateSettings.output(1, 40));
        // Mode 2 gives 15 only at level 0, and 0 for any level above it.
        assertEquals(0, PressurePlateSettings.output(2, 1));
        assertEquals(15, PressurePlateSettings.output(2, 0));
        assertEquals(20, PressurePlateSettings.releaseTicks(0));
        assertEquals(10, PressurePlateSettings.releaseTicks(1));
        // A plate saved without a mode passes its level through; saved values are clamped.
        assertEquals(1, PressurePlateSettings.savedMode(false, 2));
        // A stored mode of 9 comes back as 2.
        assertEquals(2, PressurePlateSettings.savedMode(true, 9));
        assertEquals(0, PressurePlateSettings.savedSensitivity(-1));
    }
}
