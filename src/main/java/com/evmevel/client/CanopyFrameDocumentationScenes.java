/*
 * Resets a fixed area for a numbered scene and places canopies into it. Each build clears living
 * entities and blocks, rebuilds the floor, then fills one LargeCanopySettings by scene group: 0 to
 * 3 are joined frames, 4 to 7 front shapes, 8 to 11 floor and ceiling mounts. Placement writes the
 * settings into an item stack tag before the block's placement method runs.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.tiles.TileEntityCanopy;

import java.util.ArrayList;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLiving;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Compact, deterministic scenes for canopy frame documentation shots. */
final class CanopyFrameDocumentationScenes {
    /**
     * Array position equals the scene number passed to build, for example index 3 is the hinge
     * scene.
     */
    static final String[] NAMES = {
            "joined_frame_closed", "joined_frame_slide_back", "joined_frame_slide_forward",
            "joined_frame_hinge", "front_shallow_small", "front_shallow_large",
            "front_deep_small", "front_deep_large", "front_floor_shallow",
            "front_floor_deep", "front_ceiling_shallow", "front_ceiling_deep"};

    static void build(World world, int scene) {
        world.func_82736_K().func_82764_b("doMobSpawning", "false");
        // Iterates a copy of the world's entity list rather than the list itself.
        for (Entity entity : new ArrayList<Entity>(world.field_72996_f))
            if (entity instanceof EntityLiving) entity.func_70106_y();
        for (BlockPos pos : BlockPos.func_177980_a(new BlockPos(98, 19, 32), new BlockPos(118, 30, 48)))
            world.func_175698_g(pos);
        // The floor at y 19 is directly under the canopies placed at y 20.
        for (BlockPos pos : BlockPos.func_177980_a(new BlockPos(98, 19, 32), new BlockPos(118, 19, 48)))
            world.func_180501_a(pos, Blocks.field_150417_aV.func_176223_P(), 2);
        LargeCanopySettings settings = new LargeCanopySettings();
        settings.shade = 13; settings.tint = 1;
        if (scene < 4) {
            settings.angle = 1; settings.motion = scene == 3 ? 1 : 0;
            settings.slideForward = scene == 2;
            for (int i = 0; i < 2; i++) place(world, "canopy", new BlockPos(104 + i, 20, 40), settings);
            for (int i = 0; i < 2; i++) place(world, "regular_canopy_glass", new BlockPos(104 + i, 20, 42), settings);
            // Scene 0 stays closed; for scenes 1 to 3 the owner of the first canopy is toggled,
            // ticked 16 times to advance its motion, then synced.
            if (scene > 0) {
                TileEntityCanopy owner = TileEntityCanopy.at(world, new BlockPos(104, 20, 40)).owner();
                owner.toggle(); for (int i = 0; i < 16; i++) owner.func_73660_a(); owner.sync();
            }
        } else if (scene >= 8) {
            // Even scenes get depth 8 and odd ones 64, so 8 and 10 are shallow and 9 and 11 deep;
            // scenes 10 and 11 also place a layer at y 26 directly above canopies at y 25.
            settings.mount = scene < 10 ? 2 : 3;
            settings.depth = scene % 2 == 0 ? 8 : 64; settings.scale = 45;
            int y = scene < 10 ? 20 : 25;
            if (scene >= 10) for (BlockPos pos : BlockPos.func_177980_a(new BlockPos(98, 26, 32), new BlockPos(118, 26, 48)))
                world.func_180501_a(pos, Blocks.field_180398_cJ.func_176223_P(), 2);
            place(world, "front_canopy_glass", new BlockPos(100, y, 40), settings);
            place(world, "large_front_canopy_glass", new BlockPos(108, y, 40), settings);
        } else {
            // Scene 4 is depth 8 scale 25, 5 depth 8 scale 90, 6 depth 64 scale 25 and 7 depth 64
            // scale 90.
            settings.depth = scene < 6 ? 8 : 64; settings.scale = scene % 2 == 0 ? 25 : 90;
            place(world, "front_canopy_glass", new BlockPos(100, 20, 40), settings);
            place(world, "large_front_canopy_glass", new BlockPos(108, 20, 40), settings);
        }
    }

    private static void place(World world, String id, BlockPos pos, LargeCanopySettings settings) {
        BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:" + id);
        ItemStack stack = new ItemStack(block);
        NBTTagCompound tag = new NBTTagCompound(); settings.write(tag); stack.func_77982_d(tag);
        // The default state is placed without setting a facing, and that same default state is
        // passed to the placement method.
        world.func_180501_a(pos, block.func_176223_P(), 2);
        block.func_180633_a(world, pos, block.func_176223_P(), null, stack);
    }

}
