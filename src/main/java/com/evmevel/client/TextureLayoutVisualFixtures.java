/*
 * Places blocks with animated-screen tile settings at fixed coordinates so that texture layout
 * modes 0, 1 and 2 can be compared side by side. build runs three independent passes. The first is
 * a 2-wide, 3-high wall for each mode near x 550. The second is one of each of four programmable
 * shapes for each mode, on a stone floor near x 260. The third is a 2-by-3 group of diagonal glass
 * for each mode near x 300, each on its own stone pad. Every placement is followed at once by a
 * tile lookup and cast at that position, so each placed block must create a
 * TileEntityAnimatedScreenSelector.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class TextureLayoutVisualFixtures
{
    /**
     * Tile lookups are cast without a null or type check. A block that creates no selector tile
     * therefore fails at the first setter call.
     */
    static void build(World world)
    {
        // Stone floor under the shape fixtures.
        for (int x = 257; x < 276; x++)
        {
            for (int z = 118; z < 132; z++)
            {
                world.func_180501_a(new BlockPos(x, 20, z),
                        Blocks.field_150348_b.func_176223_P(), 2);
            }
        }

        for (int mode = 0; mode < 3; mode++)
        {
            for (int row = 0; row < 3; row++)
            {
                for (int col = 0; col < 2; col++)
                {
                    // Each mode gets a 2-wide group eight blocks apart, at x 550–551, 558–559 and
                    // 566–567, with rows at y 32–34, all at z 120.
                    BlockPos p = new BlockPos(550 + mode * 8 + col, 32 + row, 120);
                    world.func_180501_a(p, ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P(), 2);
                    TileEntityAnimatedScreenSelector tile =
                            (TileEntityAnimatedScreenSelector) world.func_175625_s(p);
                    // The housing index comes from a name lookup here, while the shape fixtures
                    // below pass index 8 directly.
                    tile.setHousingTexture(ScreenHousingTextures.screenIndex("corp/ashiro_logo"));
                    // The loop's mode value is the layout, so each wall group shows a single
                    // layout.
                    tile.setMainTextureLayout(mode);
                }
            }
        }

        Block[] blocks = {ModBlocks.PROGRAMMABLE_BLOCK, ModBlocks.PROGRAMMABLE_SLAB,
                ModBlocks.PROGRAMMABLE_STAIRS, ModBlocks.PROGRAMMABLE_WALL};
        for (int mode = 0; mode < 3; mode++)
        {
            for (int shape = 0; shape < blocks.length; shape++)
            {
                // Modes step five blocks in x and shapes three in z; for example, mode 1 with
                // shape 2 (the stairs) lands at (265, 21, 126).
                BlockPos p = new BlockPos(260 + mode * 5, 21, 120 + shape * 3);
                world.func_180501_a(p, blocks[shape].func_176223_P(), 2);
                TileEntityAnimatedScreenSelector tile =
                        (TileEntityAnimatedScreenSelector) world.func_175625_s(p);
                tile.setHousingTexture(8);
                tile.setSideTexture(8);
                tile.setMainTextureLayout(mode);
            }
        }

        // Diagonal glass pairs; mode 2 runs along z, the other modes stack upwards.
        for (int mode = 0; mode <= 2; mode++)
        {
            BlockPos base = new BlockPos(300 + mode * 8, 21, 120);
            // The pad runs from -2 to +4 in both x and z, one block below base. It therefore sits
            // under both columns, and under all three rows when mode 2 lays them out along z.
            for (int x = -2; x < 5; x++)
            {
                for (int z = -2; z < 5; z++)
                {
                    world.func_180501_a(base.func_177982_a(x, -1, z),
                            Blocks.field_150348_b.func_176223_P(), 2);
                }
            }
            for (int row = 0; row < 3; row++)
            {
                for (int col = 0; col < 2; col++)
                {
                    // Columns step from base with func_177965_g. Rows then step with func_177970_e
                    // in mode 2 and with func_177981_b in the other modes.
                    BlockPos p = base.func_177965_g(col);
                    if (mode == 2)
                    {
                        p = p.func_177970_e(row);
                    }
                    else
                    {
                        p = p.func_177981_b(row);
                    }

                    // Odd rows alternate differently by mode: in mode 2 they face SOUTH, and in
                    // the other modes they keep NORTH but set INVERTED. For example, mode 0 row 1
                    // gives NORTH with inverted true, and mode 2 row 1 gives SOUTH with inverted
                    // false. Even rows are NORTH and not inverted in every mode.
                    IBlockState state = ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS.func_176223_P()
                            .func_177226_a(BlockProgrammableWall.FACING,
                                    mode == 2 && (row % 2) == 1 ? EnumFacing.SOUTH : EnumFacing.NORTH)
                            .func_177226_a(BlockProgrammableWall.INVERTED,
                                    mode != 2 && (row % 2) == 1);
                    world.func_180501_a(p, state, 2);
                    TileEntityAnimatedScreenSelector tile =
                            (TileEntityAnimatedScreenSelector) world.func_175625_s(p);
                    // The diagonal geometry takes the same mode value that chose between the z and
                    // upward layouts, so placement and geometry stay matched.
                    tile.setDiagonalGeometry(mode, 0);
                    tile.setGlassMaterial(8);
                    tile.setGlassLayout(true, true);
                    tile.setGlassTextureLayout(0);
                    tile.setGlassAppearance(2, true);
                }
            }
        }
    }
}
