/*
 * Checks VehicleTileData. translated returns a tile's NBT with x, y and z moved by an offset,
 * leaving its input unchanged. retainCapabilities returns a new tag for a fresh tile that keeps
 * the ForgeCaps compound of the earlier tag.
 */
package com.evmevel.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

import org.junit.jupiter.api.Test;

class VehicleTileDataTest {
    @Test
    void tileCoordinatesFollowTheirCellAndKeepEarlierCapabilities() {
        NBTTagCompound world = new NBTTagCompound();
        world.func_74778_a("id", "evmevel:module_rack");
        world.func_74768_a("x", 103); world.func_74768_a("y", 64); world.func_74768_a("z", -18);
        // Kept to show that translated does not change world.
        NBTTagCompound before = world.func_74737_b();
        // Zero minus the origin (100, 64, -20) makes the tile relative to the hull: (3, 0, 2).
        NBTTagCompound local = VehicleTileData.translated(world, BlockPos.field_177992_a.func_177973_b(new BlockPos(100, 64, -20)));
        assertEquals(before, world);
        assertEquals(3, local.func_74762_e("x"));
        assertEquals(0, local.func_74762_e("y"));
        assertEquals(2, local.func_74762_e("z"));
        // Translating back by the origin restores the world tag, id included.
        assertEquals(world, VehicleTileData.translated(local, new BlockPos(100, 64, -20)));

        NBTTagCompound previous = local.func_74737_b();
        NBTTagCompound caps = new NBTTagCompound();
        caps.func_74768_a("Energy", 40);
        previous.func_74782_a("ForgeCaps", caps);
        NBTTagCompound kept = VehicleTileData.retainCapabilities(previous, local);
        // kept is a new tag, and local gains no ForgeCaps, so retainCapabilities leaves its
        // argument unchanged.
        assertNotSame(local, kept);
        assertEquals(caps, kept.func_74775_l("ForgeCaps"));
        assertEquals(null, local.func_74781_a("ForgeCaps"));
    }
}
