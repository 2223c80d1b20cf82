package com.evmevel.neoforge.door;

import com.evmevel.neoforge.fluid.NativeFluidSlots;
import com.evmevel.neoforge.fluid.NativeFluidWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

// Computes a two-bit fluid source code for each side of a door opening.
public final class NativeDoorOpeningFluids {
    private NativeDoorOpeningFluids() {
    }

    // Sides already holding fluid keep it. An empty side gets 1 when opening next to
    // stored water on the other side, 2 when ambient water reaches it, otherwise 0.
    public static int sources(boolean opening, int frontKind, int rearKind,
                              int ambientSides) {
        int result = 0;
        // Side 0 is the front, stored in bits 0-1. Side 1 is the rear, stored in bits 2-3.
        for (int side = 0; side < 2; side++) {
            int current = side == 0 ? frontKind : rearKind;
            int other = side == 0 ? rearKind : frontKind;
            if (current == 0) {
                // Example: opening with front empty and rear holding water (1) gives front source
                // 1, so the result is 1. Example: opening with front empty, rear holding another
                // fluid and ambientSides 0b10 gives front source 2, so the result is 2. While
                // closed, only a side's own ambient bit counts.
                int source = opening && other == 1 ? 1
                        : (ambientSides & 1 << side) == 0
                        && (!opening || (ambientSides & 1 << (1 - side)) == 0)
                        ? 0 : 2;
                result |= source << side * 2;
            }
        }
        return result;
    }

    // 0 empty, 1 water, 2 any other fluid.
    private static int kind(NativeFluidSlots.Snapshot snapshot, int side) {
        FluidStack stack = snapshot.side(side).fluid();
        return stack.isEmpty() ? 0 : stack.is(Fluids.WATER) ? 1 : 2;
    }

    public static int sources(Level level, BlockPos door, Direction front,
                              boolean opening, NativeFluidSlots.Snapshot fluid) {
        int ambient = 0;
        for (int side = 0; side < 2; side++) {
            Direction direction = side == 0 ? front.getOpposite() : front;
            BlockPos cell = door.relative(direction);
            // Cells that are not loaded never count as ambient water.
            if (NativeFluidWorld.loaded(level, cell) &&
                    level.getFluidState(cell).is(FluidTags.WATER))
                ambient |= 1 << side;
        }
        return sources(opening, kind(fluid, 0), kind(fluid, 1), ambient);
    }
}
