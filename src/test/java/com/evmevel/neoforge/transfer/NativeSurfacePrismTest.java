/*
 * Builds NativeSurfacePrism from a surface layout and a height, then checks its corners,
 * membership and cell count, and that a zero height is refused.
 */
package com.evmevel.neoforge.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evmevel.neoforge.surface.NativeSurfaceLayout;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class NativeSurfacePrismTest {
    @Test
    void coversTheLayersInFrontOfTheSurface() {
        NativeSurfaceLayout floor = new NativeSurfaceLayout(
                List.of(new BlockPos(4, 64, 7), new BlockPos(5, 64, 7)), Direction.UP, true);
        NativeSurfacePrism prism = NativeSurfacePrism.of(floor, 3);
        // The two floor cells at y 64 face up, so height 3 covers y 65 to 67 over x 4..5 at z 7.
        // That is 2 x 1 x 3 = 6 cells, and the surface row itself is outside.
        assertEquals(new NativeSurfacePrism(new BlockPos(4, 65, 7), new BlockPos(5, 67, 7)), prism);
        assertFalse(prism.contains(new BlockPos(4, 64, 7)));
        assertEquals(6, prism.cells().size());
    }

    @Test
    void refusesAHeightOutsideOneToSixteen() {
        NativeSurfaceLayout wall = NativeSurfaceLayout.single(new BlockPos(0, 70, 0), Direction.NORTH);
        assertThrows(IllegalArgumentException.class, () -> NativeSurfacePrism.of(wall, 0));
    }
}
