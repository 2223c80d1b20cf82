/*
 * Builds static test scenes of diagonal walls and glass at z = -18 around a given x and y, laying
 * out rows or grids of configurations 4 or 5 blocks apart. All builders except finishes first fix
 * the world time at 6000 and turn off the daylight cycle, so lighting stays constant. Each
 * placement is followed by fetching the tile at that position and setting its diagonal geometry,
 * texture layout or glass shade, so the tile must exist right after setBlockState. glassWallCaps
 * and flatGlassWallCaps also throw if the glass placed next to the opaque wall is reported to
 * cover its cap.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.DiagonalPanelGeometry;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class DiagonalJoinGallery {
    static void glassWallCaps(World world, int x, int y) {
        world.func_72877_b(6000L);
        world.func_82736_K().func_82764_b("doDaylightCycle", "false");
        BlockProgrammableWall wall = (BlockProgrammableWall) ModBlocks.PROGRAMMABLE_DIAGONAL_WALL;
        BlockProgrammableWall glass = (BlockProgrammableWall) ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS;
        // Three geometry modes sit in columns 5 apart and two texture paths in rows 3 apart, and
        // path 1 switches the wall to main texture layout 1.
        for (int mode = 0; mode < 3; mode++) {
            for (int path = 0; path < 2; path++) {
                BlockPos root = new BlockPos(x - 6 + mode * 5, y + 1 + path * 3, -18);
                IBlockState state = wall.func_176223_P(), window = glass.func_176223_P();
                // Modes 0 and 1 stack an inverted glass diagonal above the wall, while mode 2 puts
                // a south-facing one on the south side.
                BlockPos next = mode == 2 ? root.func_177968_d() : root.func_177984_a();
                window = mode == 2
                    ? window.func_177226_a(BlockProgrammableWall.FACING, EnumFacing.SOUTH)
                    : window.func_177226_a(BlockProgrammableWall.INVERTED, true);
                world.func_180501_a(root, state, 3);
                world.func_180501_a(next, window, 3);
                TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) world.func_175625_s(root);
                TileEntityAnimatedScreenSelector pane = (TileEntityAnimatedScreenSelector) world.func_175625_s(next);
                tile.setDiagonalGeometry(mode, 0);
                pane.setDiagonalGeometry(mode, 0);
                pane.setGlassAppearance(0, true);
                if (path == 1) {
                    tile.setMainTextureLayout(1);
                }
                // The check runs after both blocks and tiles are set up, so coveredEnd sees the
                // configured neighbour in the world.
                if (DiagonalPanelGeometry.coveredEnd(world, root, state, true)) {
                    throw new IllegalStateException("Glass hides the opaque diagonal wall cap");
                }
            }
        }
    }

    static void flatGlassWallCaps(World world, int x, int y) {
        world.func_72877_b(6000L);
        world.func_82736_K().func_82764_b("doDaylightCycle", "false");
        BlockProgrammableWall wall = (BlockProgrammableWall) ModBlocks.PROGRAMMABLE_DIAGONAL_WALL;
        BlockProgrammableGlass glass =
            (BlockProgrammableGlass) Block.func_149684_b("evmevel:programmable_glass");
        // Column 0 uses mode 0, column 1 mode 1 and column 2 an inverted mode-0 wall. Rows are 4
        // apart, which leaves one empty layer between the glass above row 0 and the glass below
        // row 1.
        for (int column = 0; column < 3; column++) {
            for (int path = 0; path < 2; path++) {
                int mode = column == 1 ? 1 : 0;
                BlockPos root = new BlockPos(x - 6 + column * 5, y + 1 + path * 4, -18);
                IBlockState state = wall.func_176223_P()
                    .func_177226_a(BlockProgrammableWall.INVERTED, column == 2);
                world.func_180501_a(root, state, 3);
                TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) world.func_175625_s(root);
                tile.setDiagonalGeometry(mode, 0);
                if (path == 1) {
                    tile.setMainTextureLayout(1);
                }
                for (EnumFacing side : new EnumFacing[] { EnumFacing.UP, EnumFacing.DOWN }) {
                    // The glass depth comes from PanelJoins.placementDepth for the wall's state
                    // and this side, so the top and bottom glass may differ.
                    int depth = PanelJoins.placementDepth(world, root, state, side);
                    BlockPos next = root.func_177972_a(side);
                    world.func_180501_a(next, glass.func_176223_P()
                        .func_177226_a(BlockGlassWall.DEPTH, depth), 3);
                    ((TileEntityProgrammableGlass) world.func_175625_s(next)).setAppearance(0, column != 2);
                    // side == UP selects the top end for the covered check, matching where this
                    // glass was placed.
                    if (BlockProgrammableWall.coveredFlatEnd(state, world, root, side == EnumFacing.UP)) {
                        throw new IllegalStateException("Flat glass hides opaque diagonal wall cap");
                    }
                }
            }
        }
    }

    static void mixed(World world, int x, int y, boolean glass) {
        world.func_72877_b(6000L);
        world.func_82736_K().func_82764_b("doDaylightCycle", "false");
        for (int mode = 0; mode < 2; mode++)
            for (int material = 0; material < 2; material++) {
                // Two modes times two flat materials give four setups with x = x - 7 + 5 * mode +
                // 10 * material; for example, mode 1 with the glass material lands at x + 8.
                BlockPos root = new BlockPos(x - 7 + mode * 5 + material * 10, y + 1, -18);
                BlockProgrammableWall block = glass
                    ? (BlockProgrammableWall) ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS
                    : (BlockProgrammableWall) ModBlocks.PROGRAMMABLE_DIAGONAL_WALL;
                world.func_180501_a(root, block.func_176223_P(), 3);
                TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) world.func_175625_s(root);
                tile.setDiagonalGeometry(mode, 0);
                if (glass) {
                    tile.setGlassShade(12);
                }
                IBlockState flat = material == 0 ? ModBlocks.PROGRAMMABLE_WALL.func_176223_P()
                    : Block.field_149771_c.func_82594_a(new ResourceLocation(
                        "evmevel:programmable_glass")).func_176223_P();
                // Both depths are computed from the block's default state, which is also the state
                // placed at root.
                int upper = PanelJoins.placementDepth(world, root, block.func_176223_P(), EnumFacing.UP);
                int lower = PanelJoins.placementDepth(world, root, block.func_176223_P(), EnumFacing.DOWN);
                // Flat wall and flat glass carry different depth properties, so the matching one
                // is chosen, because setting a property a state lacks throws.
                PropertyInteger depth = material == 0
                    ? BlockProgrammableWall.DEPTH : BlockGlassWall.DEPTH;
                world.func_180501_a(root.func_177984_a(), flat.func_177226_a(depth, upper), 3);
                world.func_180501_a(root.func_177977_b(), flat.func_177226_a(depth, lower), 3);
                // The flat wall arm is turned by facing EAST and the flat glass arm by its ROTATED
                // flag, each using its own block's property.
                IBlockState arm = material == 0
                    ? flat.func_177226_a(BlockProgrammableWall.FACING, EnumFacing.EAST)
                    : flat.func_177226_a(BlockGlassWall.ROTATED, true);
                world.func_180501_a(root.func_177978_c(), arm, 3);
            }
    }

    static void finishes(World world, int x, int y, int row) {
        // Row r shows shades 4r to 4r + 3, so row 2 gives 8 to 11. The loop stops at the first
        // shade GlassTextures rejects, so a row can be short or empty.
        for (int i = 0; i < 4; i++) {
            int shade = row * 4 + i;
            if (!GlassTextures.valid(shade)) {
                break;
            }
            BlockPos root = new BlockPos(x - 6 + i * 4, y + 1, -18);
            world.func_180501_a(root,
                ((Block) Block.field_149771_c.func_82594_a(
                    new ResourceLocation("evmevel:programmable_glass")))
                    .func_176223_P(), 3);
            ((TileEntityProgrammableGlass) world.func_175625_s(root)).setShade(shade);
            // A mode-1 diagonal glass one block east of the flat glass gets the same shade, and
            // pairs sit 4 apart along x.
            world.func_180501_a(root.func_177974_f(), ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS.func_176223_P(), 3);
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) world.func_175625_s(root.func_177974_f());
            tile.setGlassShade(shade);
            tile.setDiagonalGeometry(1, 0);
        }
    }

    static void build(World world, String name, int x, int y) {
        world.func_72877_b(6000L);
        world.func_82736_K().func_82764_b("doDaylightCycle", "false");
        // The name is read as gallery_join_matrix_ followed by five fields: material, front, back,
        // tails bitmask and order. For example, ..._glass_1_2_3_reverse builds glass with a
        // west-facing north neighbour, an east-facing south neighbour and both tails, placed in
        // reverse. Fewer fields throw ArrayIndexOutOfBoundsException, and non-numeric counts throw
        // NumberFormatException.
        String[] parts = name.substring("gallery_join_matrix_".length()).split("_");
        // Any first field other than glass means the opaque wall, and any last field other than
        // reverse keeps forward order.
        boolean glass = parts[0].equals("glass");
        boolean reverse = parts[4].equals("reverse");
        int front = Integer.parseInt(parts[1]);
        int back = Integer.parseInt(parts[2]);
        int tails = Integer.parseInt(parts[3]);
        BlockProgrammableWall block = glass
            ? (BlockProgrammableWall) ModBlocks.PROGRAMMABLE_DIAGONAL_GLASS
            : (BlockProgrammableWall) ModBlocks.PROGRAMMABLE_DIAGONAL_WALL;
        for (int mode = 0; mode < 3; mode++) {
            BlockPos root = new BlockPos(x - 5 + mode * 5, y + 1, -18);
            List<BlockPos> positions = new ArrayList<BlockPos>();
            List<IBlockState> states = new ArrayList<IBlockState>();
            IBlockState state = block.func_176223_P();
            positions.add(root);
            states.add(state);
            for (int side = 0; side < 2; side++) {
                // A value of 0 adds no neighbour, 1 adds one facing WEST, and any other value adds
                // one facing EAST.
                int turn = side == 0 ? front : back;
                if (turn != 0) {
                    positions.add(root.func_177972_a(side == 0 ? EnumFacing.NORTH : EnumFacing.SOUTH));
                    states.add(state.func_177226_a(BlockProgrammableWall.FACING,
                        turn == 1 ? EnumFacing.WEST : EnumFacing.EAST));
                }
            }
            // Bit 0 of tails adds a western neighbour, bit 1 an eastern one
            for (int side = 0; side < 2; side++) {
                if ((tails & (1 << side)) != 0) {
                    positions.add(root.func_177972_a(side == 0 ? EnumFacing.WEST : EnumFacing.EAST));
                    states.add(state);
                }
            }
            // Reverse order places the last listed neighbour first and the root last. Each tile is
            // configured right after its own block, before the next block is placed.
            for (int j = 0; j < positions.size(); j++) {
                int i = reverse ? positions.size() - 1 - j : j;
                world.func_180501_a(positions.get(i), states.get(i), 3);
                TileEntityAnimatedScreenSelector tile =
                    (TileEntityAnimatedScreenSelector) world.func_175625_s(positions.get(i));
                tile.setDiagonalGeometry(mode, 0);
                if (glass) {
                    tile.setGlassShade(12);
                }
            }
        }
    }

    /**
     * The builders are all static, so instances are never made.
     */
    private DiagonalJoinGallery() {
    }
}
