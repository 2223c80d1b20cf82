/*
 * Lays out a fixed test arrangement of non-wheeled landing gear on a floor layer at y=27 and
 * leaves it retracted. build places three gear kinds in two sizes, configures each through its
 * tile entity, and adds two bare three-block ski lines. pose then scans the y=30 area and sets the
 * extended state only through root tiles, so it can be called again later to switch the whole
 * arrangement.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.tiles.TileEntityLandingGear;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class GearVisualFixtures {
    static void build(World world) {
        // Fills x 188..211 by z 116..130, a 24 by 15 floor under every piece placed below.
        for (int x = 188; x <= 211; x++) for (int z = 116; z <= 130; z++)
            world.func_180501_a(new BlockPos(x, 27, z), Blocks.field_150348_b.func_176223_P(), 2);
        for (int size : new int[]{0, 4}) {
            for (int kind = 0; kind < 3; kind++) {
                // Kinds sit at x 190, 194 and 198; size 0 goes on row z=120 and size 4 on row
                // z=126.
                BlockPos p = new BlockPos(190 + kind * 4, 30, size == 0 ? 120 : 126);
                BlockNonWheeledLandingGear block = (BlockNonWheeledLandingGear) Block.func_149684_b("evmevel:" + new String[] {
                        "ski_landing_gear", "landing_strut", "angled_landing_strut"}[kind]);
                world.func_180501_a(p, block.func_176223_P(), 2);
                // The tile must accept the configuration, otherwise setup stops with an exception.
                if (!((TileEntityLandingGear) world.func_175625_s(p)).configure(0, 0, 16, size))
                    throw new IllegalStateException("gear visual fixture");
            }
        }
        Block ski = Block.func_149684_b("evmevel:ski_landing_gear");
        // These ski lines are placed without configure, one running along z at x=204 and one
        // stacked upward at x=208.
        for (int z = 118; z <= 120; z++) world.func_180501_a(new BlockPos(204, 30, z), ski.func_176223_P(), 2);
        for (int y = 30; y <= 32; y++) world.func_180501_a(new BlockPos(208, y, 120), ski.func_176223_P(), 2);
        pose(world, false);
    }

    static void pose(World world, boolean extended) {
        // Covers x 190..208 by z 118..126 at y=30, which contains every configured fixture and the
        // ground-level ski blocks.
        for (int x = 190; x <= 208; x++) for (int z = 118; z <= 126; z++) {
            BlockPos p = new BlockPos(x, 30, z);
            if (world.func_180495_p(p).func_177230_c() instanceof BlockNonWheeledLandingGear) {
                TileEntityLandingGear tile = (TileEntityLandingGear) world.func_175625_s(p);
                // Non-root tiles are skipped so each formation is switched once through its root.
                if (tile != null && tile.isRoot())
                    ((BlockTelescopicLandingGear) world.func_180495_p(p).func_177230_c()).setExtended(world, p, extended);
            }
        }
    }
}
