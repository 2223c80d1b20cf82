/*
 * Builds canopy motion scenes from a shot name: the text after the fixed prefix picks either one
 * large hinged front canopy or a row of regular canopies, and fills one shared LargeCanopySettings
 * from it. Each block goes through place, which writes those settings into an item stack tag
 * before the block's placement method runs.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.LargeCanopySettings;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Deterministic canopy hinge, sliding, mount, and shape scenes. */
final class CanopyDocumentationScenes {
    static void build(World world, String shot) {
        // The prefix is cut by length only and is not checked, so "gallery_canopy_motion_hinge_3"
        // yields "hinge_3".
        String name = shot.substring("gallery_canopy_motion_".length());
        LargeCanopySettings settings = new LargeCanopySettings();
        settings.shade = 12;
        settings.tint = 0;
        if (name.startsWith("large_")) {
            // A name ending in "left" gets depth 48, hinge 0 and the large glass at y 5; any other
            // large_ name gets depth 32, hinge 2 and the regular front glass at y 4.
            boolean left = name.endsWith("left");
            settings.depth = left ? 48 : 32; settings.scale = 55;
            settings.openable = true; settings.hinge = left ? 0 : 2;
            BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:"
                    + (left ? "large_front_canopy_glass" : "front_canopy_glass"));
            place(world, block, new BlockPos(162, left ? 5 : 4, -18), EnumFacing.SOUTH, settings);
            return;
        }
        boolean ceiling = name.equals("ceiling");
        String[] parts = name.split("_");
        // The second underscore field is the unit count, so "hinge_3" gives 3 canopies with angle
        // 2; a non-numeric or missing field throws.
        int units = ceiling ? 2 : Integer.parseInt(parts[1]);
        settings.motion = name.startsWith("hinge") || ceiling ? 1 : 0;
        settings.angle = ceiling ? 1 : units - 1; settings.mount = ceiling ? 1 : 0;
        BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:canopy");
        // The ceiling variant lays a 2 by 2 layer at y 8 so its canopies at y 7 sit directly
        // beneath solid blocks.
        if (ceiling) for (int i = 0; i < units; i++) for (int j = 0; j < 2; j++)
            world.func_180501_a(new BlockPos(160 + i, 8, -18 + j),
                    Blocks.field_150417_aV.func_176223_P(), 2);
        for (int i = 0; i < units; i++)
            place(world, block, new BlockPos(160 + i, ceiling ? 7 : 4, -18),
                    EnumFacing.NORTH, settings);
    }

    /**
     * The placement method receives the state read back from the world, which carries the facing
     * just set, and a null placer.
     */
    private static void place(World world, BlockCanopy block, BlockPos pos,
                              EnumFacing face, LargeCanopySettings settings) {
        ItemStack stack = new ItemStack(block); NBTTagCompound tag = new NBTTagCompound();
        settings.write(tag); stack.func_77982_d(tag);
        world.func_180501_a(pos, block.func_176223_P()
                .func_177226_a(BlockCanopy.FACING, face), 2);
        block.func_180633_a(world, pos, world.func_180495_p(pos), null, stack);
    }
}
