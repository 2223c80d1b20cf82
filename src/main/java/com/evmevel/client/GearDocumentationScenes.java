/*
 * Builds one landing-gear scene from a shot name: substrings of the name choose the arm block and
 * the foot block, both are placed around a root position, a row of blocks goes above the arm's
 * cells, and the root tile entity must then rebuild successfully. The two-argument form uses a
 * fixed root.
 */
package com.evmevel.client;

import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearRegistry;
import com.evmevel.gear.GearTileEntity;

import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class GearDocumentationScenes {
    static void build(World world, String shot) {
        build(world, shot, new BlockPos(160, 8, -18));
    }

    static void build(World world, String shot, BlockPos root) {
        // A name such as "a_large_swing_wheel" selects LARGE_GEAR_SWING_ARM and
        // LARGE_LANDING_WHEEL.
        boolean large = shot.contains("_large_");
        boolean swing = shot.contains("_swing_");
        GearBlock arm = large
                ? swing ? GearRegistry.LARGE_GEAR_SWING_ARM : GearRegistry.LARGE_GEAR_EXTENDER
                : swing ? GearRegistry.GEAR_SWING_ARM : GearRegistry.GEAR_EXTENDER;
        GearBlock foot = shot.endsWith("wheel")
                ? large ? GearRegistry.LARGE_LANDING_WHEEL : GearRegistry.LANDING_WHEEL
                : shot.endsWith("ski") ? GearRegistry.LANDING_SKI : GearRegistry.LANDING_PLATE;
        // Applied after the foot is chosen, so "_mount_" replaces only the arm and keeps the foot
        // picked from the ending.
        if (shot.contains("_mount_")) arm = large ? GearRegistry.LARGE_GEAR_MOUNT : GearRegistry.GEAR_MOUNT;
        place(world, arm, root);
        // A wheel goes only below the root; other feet go below every component cell of the arm.
        if (foot.kind() == GearBlock.Kind.WHEEL) place(world, foot, root.func_177977_b());
        else for (BlockPos cell : arm.componentCells(world, root)) place(world, foot, cell.func_177977_b());
        for (BlockPos cell : arm.componentCells(world, root))
            world.func_180501_a(cell.func_177984_a(), Blocks.field_150339_S.func_176223_P(), 2);
        GearTileEntity tile = (GearTileEntity) world.func_175625_s(root);
        // A failed rebuild aborts the scene with the tile's error text.
        if (!tile.rebuild()) throw new IllegalStateException("Gear documentation formation: " + tile.error());
    }

    /**
     * Sets the state with flag 2, then calls the block's hook with the placed state, a null entity
     * and an item stack of the block.
     */
    private static void place(World world, GearBlock block, BlockPos pos) {
        world.func_180501_a(pos, block.func_176223_P(), 2);
        block.func_180633_a(world, pos, world.func_180495_p(pos), null, new ItemStack(block));
    }
}
