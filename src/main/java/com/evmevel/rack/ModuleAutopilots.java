/*
 * Counts autopilots either from a live tile or from a tile's saved tag. For a rack tag it walks
 * the saved item list and counts autopilot modules in valid, non-empty, not yet seen slots.
 */
package com.evmevel.rack;

import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityWaypoint;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;

/** Counts the autopilots held by a tile entity or by its saved tag. */
public final class ModuleAutopilots {
    private ModuleAutopilots() {}

    public static int count(TileEntity tile) {
        // Waypoint tiles are excluded even though they are autopilot tiles, and a rack reports its
        // own count.
        return tile instanceof TileEntityModuleRack ? ((TileEntityModuleRack) tile).autopilotCount()
                : tile instanceof TileEntityAutopilot && !(tile instanceof TileEntityWaypoint) ? 1 : 0;
    }

    public static int count(NBTTagCompound tile) {
        if (tile == null) return 0;
        if ("evmevel:autopilot".equals(tile.func_74779_i("id"))) return 1;
        if (!"evmevel:module_rack".equals(tile.func_74779_i("id"))) return 0;
        int count = 0;
        NBTTagList items = tile.func_150295_c("Items", 10);
        boolean[] occupied = new boolean[ModuleRackGeometry.SLOTS];
        for (int index = 0; index < items.func_74745_c(); index++) {
            NBTTagCompound item = items.func_150305_b(index);
            // The mask reads the slot byte as unsigned, so a stored -1 becomes 255 and fails the
            // bounds check.
            int slot = item.func_74771_c("Slot") & 0xff;
            // Only the first non-empty entry in each slot is counted; duplicate slot entries and
            // stacks with a count of zero or less are skipped.
            if (slot >= ModuleRackGeometry.SLOTS || occupied[slot]
                    || item.func_74771_c("Count") <= 0) continue;
            occupied[slot] = true;
            if ("evmevel:autopilot_module".equals(item.func_74779_i("id"))) count++;
        }
        return count;
    }
}
