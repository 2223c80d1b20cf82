/*
 * Checks that NavigationLayout.build throws IllegalArgumentException for cell sets that do not
 * form one rectangle on a single level.
 */
package com.evmevel.navigation;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evmevel.navigation.NavigationLayout.Cell;
import com.evmevel.navigation.NavigationLayout.Facing;
import com.evmevel.navigation.NavigationLayout.Kind;

import java.util.List;

import org.junit.jupiter.api.Test;

/** How navigation tables join into one screen (job 47). */
class NavigationLayoutRulesTest {
    @Test
    void refusesWhatIsNoRectangleOnOneLevel() {
        // Together a, b and c form an L: a 2x2 square with one corner missing.
        Cell a = new Cell(0, 64, 0), b = new Cell(1, 64, 0), c = new Cell(0, 64, 1);
        assertThrows(IllegalArgumentException.class, () -> NavigationLayout.build(Kind.FLAT, Facing.NORTH, List.of(a, b, c), true));
        // a and c alone make a 1x2 line along z, which the angled kind refuses.
        assertThrows(IllegalArgumentException.class, () -> NavigationLayout.build(Kind.ANGLED, Facing.NORTH, List.of(a, c), true));
        // The second cell is one level higher than the first.
        assertThrows(IllegalArgumentException.class, () -> NavigationLayout.build(Kind.FLAT, Facing.NORTH, List.of(a, new Cell(1, 65, 0)), true));
        // The same cell given twice is refused as well.
        assertThrows(IllegalArgumentException.class, () -> NavigationLayout.build(Kind.FLAT, Facing.NORTH, List.of(a, a), true));
    }
}
