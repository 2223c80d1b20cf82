/*
 * Helpers for the tile data that vehicle cells store. translated shifts a tag's stored coordinates
 * between world and cell-relative positions, and retainCapabilities keeps an earlier ForgeCaps
 * entry when a fresh save has none. Neither method changes its inputs, and VehicleTransfer calls
 * them in sequence when it captures and places cells.
 */
package com.evmevel.vehicle;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

/** Tile data as vehicle cells keep it: moved with its cell, and keeping what the live tile cannot rewrite. */
public final class VehicleTileData {
    private VehicleTileData() {}

    /**
     * A copy whose stored x/y/z are moved by offset; the input is never modified. A tag without
     * all three int coordinates is copied as it is.
     */
    public static NBTTagCompound translated(NBTTagCompound data, BlockPos offset) {
        if (data == null) return null;
        NBTTagCompound result = data.func_74737_b();
        // The tag is shifted only when all three coordinates are ints, so a partial set is never
        // moved unevenly.
        if (result.func_150297_b("x", 3) && result.func_150297_b("y", 3) && result.func_150297_b("z", 3)) {
            // Example: a stored x of 105 with an offset x of -100 becomes 5, and y and z follow
            // the same way.
            result.func_74768_a("x", result.func_74762_e("x") + offset.func_177958_n());
            result.func_74768_a("y", result.func_74762_e("y") + offset.func_177956_o());
            result.func_74768_a("z", result.func_74762_e("z") + offset.func_177952_p());
        }
        return result;
    }

    /**
     * The current data, keeping the earlier ForgeCaps when the current save carries none: a tile
     * living in the vehicle's view may have no capability providers to write them back.
     */
    public static NBTTagCompound retainCapabilities(NBTTagCompound previous, NBTTagCompound current) {
        if (current == null) return null;
        // Current is returned unchanged when there is nothing earlier, when the earlier tag has no
        // ForgeCaps, or when current already has its own ForgeCaps, which then wins.
        if (previous == null || !previous.func_150297_b("ForgeCaps", 10) || current.func_150297_b("ForgeCaps", 10)) return current;
        // Current is copied before the entry is added, and the earlier ForgeCaps is copied as
        // well, so the result shares no nested tag with either input.
        NBTTagCompound result = current.func_74737_b();
        result.func_74782_a("ForgeCaps", previous.func_74775_l("ForgeCaps").func_74737_b());
        return result;
    }
}
