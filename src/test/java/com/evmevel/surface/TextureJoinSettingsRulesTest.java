/*
 * Checks TextureJoinSettings. connects decides which neighbouring blocks each join direction
 * links, and connectsWith needs both blocks' settings to allow the join. ALL is DEFAULT, and
 * VERTICAL comes from cycling ALL's direction once.
 */
package com.evmevel.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Which neighbours a housing's texture join links (jobs 1 and 5: the dialog's Join button). */
class TextureJoinSettingsRulesTest {
    private static final TextureJoinSettings ALL = TextureJoinSettings.DEFAULT;
    private static final TextureJoinSettings VERTICAL = ALL.cycleDirection(1);

    @Test
    void eachDirectionLinksOnlyItsOwnNeighbours() {
        assertEquals("Join: Vertical", VERTICAL.directionLabel());
        assertEquals(TextureJoinSettings.VERTICAL, VERTICAL.direction);
        // Under ALL, a block joins its diagonal neighbour (1, 1, 1), but not a block two away or
        // itself.
        assertTrue(ALL.connects(0, 0, 0, 1, 1, 1));
        assertFalse(ALL.connects(0, 0, 0, 2, 0, 0));
        assertFalse(ALL.connects(0, 0, 0, 0, 0, 0));
        assertFalse(ALL.disabled().connects(0, 0, 0, 1, 0, 0));
        // Vertical links along y only.
        assertTrue(VERTICAL.connects(0, 0, 0, 0, 1, 0));
        assertFalse(VERTICAL.connects(0, 0, 0, 1, 0, 0));
        TextureJoinSettings northSouth = new TextureJoinSettings(TextureJoinSettings.NORTH_SOUTH, 0);
        // NORTH_SOUTH joins (0, 1, 1) but not (1, 0, 1), so any x step breaks it.
        assertTrue(northSouth.connects(0, 0, 0, 0, 1, 1));
        assertFalse(northSouth.connects(0, 0, 0, 1, 0, 1));
        // Far apart coordinates do not wrap into neighbours.
        assertFalse(ALL.connects(Integer.MIN_VALUE, 0, 0, Integer.MAX_VALUE, 0, 0));
    }

    @Test
    void eitherSideVetoesTheJoin() {
        // Cycling VERTICAL once more gives the horizontal direction.
        TextureJoinSettings horizontal = VERTICAL.cycleDirection(1);
        assertTrue(ALL.connectsWith(ALL, 0, 0, 0, 1, 0, 0));
        // ALL alone would join (1, 0, 0), but VERTICAL on the other block refuses x neighbours.
        assertFalse(ALL.connectsWith(VERTICAL, 0, 0, 0, 1, 0, 0));
        assertFalse(VERTICAL.connectsWith(horizontal, 0, 0, 0, 0, 1, 0));
        // A null neighbour setting counts as a refusal.
        assertFalse(ALL.connectsWith(null, 0, 0, 0, 1, 0, 0));
    }
}
