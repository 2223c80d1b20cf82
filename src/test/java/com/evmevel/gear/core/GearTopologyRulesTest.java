/*
 * Checks GearTopology.validate, which takes a column height, a foot kind and the foot cells. It
 * returns an empty error with an assembly, or a message naming the rule that was broken. Cell
 * coordinates are relative to the column: under a column of height 2 the feet sit at y -2.
 */
package com.evmevel.gear.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmevel.gear.core.GearTopology.Cell;
import com.evmevel.gear.core.GearTopology.FootKind;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The foot assemblies a gear column forms (job 42): one face-joined group in the plane under the column. */
class GearTopologyRulesTest {
    @Test
    void feetJoinedByFacesFormOneAssembly() {
        // Three feet in an L: (0,0) and (1,0) share a face along x, and (1,0) and (1,1) share a
        // face along z.
        GearTopology.Result result = GearTopology.validate(2, FootKind.WHEEL, List.of(new Cell(0, -2, 0), new Cell(1, -2, 0), new Cell(1, -2, 1)));
        assertEquals("", result.error());
        // The foot at x 0 links only east, to its neighbour at x 1.
        assertEquals(GearTopology.EAST, result.assembly().connectionMask(new Cell(0, -2, 0)));
        // The corner foot carries both of its links as bit flags ORed into one mask.
        assertEquals(GearTopology.WEST | GearTopology.SOUTH, result.assembly().connectionMask(new Cell(1, -2, 0)));
        // Width counts the cells along x, 0 and 1, so it is 2.
        assertEquals(2, result.assembly().width());
    }

    @Test
    void refusesWhatCannotForm() {
        // A height of 9 is one past the 8-block limit the message states.
        assertEquals("An extender column must contain between 1 and 8 blocks.",
                GearTopology.validate(9, FootKind.PLATE, List.of(new Cell(0, -9, 0))).error());
        // The foot is at the right height for a column of 1 but shifted one block along x, so it
        // is not under the column.
        assertEquals("A foot must sit directly beneath the fixed extender column.",
                GearTopology.validate(1, FootKind.PLATE, List.of(new Cell(1, -1, 0))).error());
        // One foot at y -1 and one at y -2 break the rule of a single plane.
        assertEquals("All feet must share the plane directly below the extender column.",
                GearTopology.validate(1, FootKind.PLATE, List.of(new Cell(0, -1, 0), new Cell(1, -2, 0))).error());
        // (0,0) and (1,1) touch only at a corner, so the two do not form one face-joined group.
        assertEquals("Every foot must connect by a horizontal face to the same group.",
                GearTopology.validate(1, FootKind.SKI, List.of(new Cell(0, -1, 0), new Cell(1, -1, 1))).error());
        // Feet at x 0 and x 16 span 17 blocks, one more than the limit.
        assertEquals("The footprint may span at most 16 blocks along either horizontal axis.",
                GearTopology.validate(1, FootKind.SKI, List.of(new Cell(0, -1, 0), new Cell(16, -1, 0))).error());
        // A null kind is refused with a message rather than an exception.
        assertEquals("Choose either plate or ski feet.", GearTopology.validate(1, null, List.of(new Cell(0, -1, 0))).error());
    }
}
