/*
 * Finds every loaded TileEntityControlledRamp whose controller equals the changed position and
 * calls recoverOnEvent on each.
 */
package com.evmevel.ramp;

import com.evmevel.tiles.TileEntityControlledRamp;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** When a Ramp Controller's cell changes, every loaded part it drove checks its owner again. */
public final class ControllerRecovery {
    private ControllerRecovery() {}

    public static void controllerChanged(World world, BlockPos controller) {
        // Returns early when world.field_72995_K is set or when either argument is null.
        if (world == null || world.field_72995_K || controller == null) return;
        // A copy, because restoring a part replaces tiles in the loaded list.
        List<TileEntityControlledRamp> parts = new ArrayList<>();
        // Tiles for which func_145837_r() is true are skipped, and all parts are collected before
        // any of them recovers.
        for (TileEntity tile : new ArrayList<>(world.field_147482_g))
            if (tile instanceof TileEntityControlledRamp && !tile.func_145837_r()
                    && controller.equals(((TileEntityControlledRamp) tile).controller))
                parts.add((TileEntityControlledRamp) tile);
        for (TileEntityControlledRamp part : parts) part.recoverOnEvent();
    }
}
