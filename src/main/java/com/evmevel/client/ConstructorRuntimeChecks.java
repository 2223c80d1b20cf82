/*
 * Runs an in-world self-test of multiblock constructor cores, one scenario per combination of
 * three core types, two footprint orientations, four root corners and each facing in
 * EnumFacing.field_176754_o. Each scenario builds a frame at a fixed spot and checks that assembly
 * fails with a blocked interior and with a missing base cell. It then checks the formed model,
 * part ownership, render bounds, saved-data and update-packet round trips, dismantling and
 * reassembly. run records each placed cell in a map, which checkRestored compares against and a
 * finally block uses to clear the area. require turns any failed expectation into an
 * IllegalStateException that ends the whole run.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Stateless apart from scenario; every method is static and package-private or private.
 */
final class ConstructorRuntimeChecks {

    /**
     * Label of the scenario now running, set before any checks so checkRestored can name the case
     * in its failure message.
     */
    private static String scenario;

    /**
     * Each scenario reuses the same area starting at minimum, so the finally block must clear it
     * before the next iteration. A failing require propagates out after that cleanup and skips all
     * later scenarios.
     */
    static void run(World world, EntityPlayer player) {
        // Frame cells are built from this block and checkRestored expects it back wherever the map
        // says frame.
        Block matter = Block.field_149771_c.func_82594_a(
                new ResourceLocation("evmevel", "programmable_matter_block"));
        BlockPos minimum = new BlockPos(150, 225, 150);
        // Counts only scenarios whose every check passed, since a failure throws before the
        // increment.
        int count = 0;
        for (String id : new String[] { "assembly_press", "synthesis_tower", "enclosed_gantry" }) {
            for (boolean turned : new boolean[] { false, true }) {
                for (int corner = 0; corner < 4; corner++) {
                    for (EnumFacing facing : EnumFacing.field_176754_o) {
                        BlockConstructorCore block = (BlockConstructorCore) Block.field_149771_c.func_82594_a(
                                new ResourceLocation("evmevel", id + "_core"));
                        scenario = id + " facing=" + facing + " corner=" + corner + " turned=" + turned;
                        // turned swaps the footprint axes: false gives block.width along x and 3
                        // along z, true gives 3 along x and block.width along z.
                        int width = turned ? 3 : block.width;
                        int depth = turned ? block.width : 3;
                        // Corner bit 0 moves the root to the far x edge and bit 1 to the far z
                        // edge. For example, corner 3 with width 3 and depth 5 puts the root at
                        // (152,225,154); corner 0 keeps it at minimum.
                        BlockPos root = minimum.func_177982_a(
                                (corner & 1) == 0 ? 0 : width - 1,
                                0,
                                (corner & 2) == 0 ? 0 : depth - 1);
                        // Filled inside the try, so if building fails partway, the finally block
                        // clears only the cells recorded so far plus the root.
                        Map<BlockPos, Boolean> original = new HashMap<BlockPos, Boolean>();
                        try {
                            world.func_175656_a(root, block.func_176223_P()
                                    .func_177226_a(BlockVandorDirectional.FACING, facing));
                            TileEntityConstructor tile = (TileEntityConstructor) world.func_175625_s(root);
                            for (int y = 0; y < block.height; y++) {
                                for (int x = 0; x < width; x++) {
                                    for (int z = 0; z < depth; z++) {
                                        BlockPos p = minimum.func_177982_a(x, y, z);
                                        // The core occupies the root cell itself, so it is left
                                        // out of the map and not overwritten.
                                        if (p.equals(root)) {
                                            continue;
                                        }
                                        // A cell is frame if it is on the base layer, on one of
                                        // the four vertical corner columns, or on the outer ring
                                        // of the top layer; everything else must be air. In a
                                        // 3x3x3 frame only (1,1,1) is interior.
                                        boolean frame = y == 0
                                                || ((x == 0 || x == width - 1)
                                                && (z == 0 || z == depth - 1))
                                                || (y == block.height - 1
                                                && (x == 0 || x == width - 1
                                                || z == 0 || z == depth - 1));
                                        original.put(p, frame);
                                        world.func_175656_a(p, frame ? matter.func_176223_P()
                                                : Blocks.field_150350_a.func_176223_P());
                                    }
                                }
                            }
                            // Putting a solid block in the interior must make assembly fail with a
                            // message naming the air requirement. The block is removed afterwards
                            // so later steps start from a valid frame.
                            BlockPos middle = minimum.func_177982_a(1, 1, 1);
                            world.func_175656_a(middle, Blocks.field_150346_d.func_176223_P());
                            require(!tile.assemble(), "occupied interior rejects assembly " + id + facing);
                            require(tile.assemblyProblem().contains("Interior must be air"),
                                    "actionable obstruction diagnostic");
                            world.func_175698_g(middle);
                            // (1,0,0) is on the base layer and so always a frame cell. Removing it
                            // must block assembly, and refilling it must let the same frame
                            // assemble.
                            BlockPos missing = minimum.func_177982_a(1, 0, 0);
                            world.func_175698_g(missing);
                            require(!tile.assemble(), "missing base rejects assembly");
                            world.func_175656_a(missing, matter.func_176223_P());
                            require(tile.assemble() && tile.formed(),
                                    "frame assembles " + id + facing + " corner=" + corner
                                            + " turned=" + turned);
                            // Once formed, the core state must be non-opaque, not a full block and
                            // pass no light, and it must report no side as blocking rendering.
                            IBlockState formed = world.func_180495_p(root);
                            require(!formed.func_185914_p() && !formed.func_185917_h()
                                            && formed.func_185891_c() == 0,
                                    "formed core cannot hide neighboring terrain through model cutouts");
                            for (EnumFacing side : EnumFacing.values()) {
                                require(!block.doesSideBlockRendering(formed, world, root, side),
                                        "formed core leaves adjacent faces visible " + side);
                            }
                            // Every non-root cell, frame or air, must now hold a part tile
                            // pointing back at the root, so the structure claims its whole volume.
                            for (BlockPos p : original.keySet()) {
                                require(world.func_175625_s(p) instanceof TileEntityConstructorPart
                                                && ((TileEntityConstructorPart) world.func_175625_s(p))
                                                .owner().equals(root),
                                        "owned world-space footprint");
                            }
                            // The box must span the whole footprint from minimum whatever corner
                            // holds the root, e.g. width 5 gives x from 150 to 155.
                            AxisAlignedBB bounds = tile.getRenderBoundingBox();
                            require(bounds.field_72340_a == minimum.func_177958_n()
                                            && bounds.field_72339_c == minimum.func_177952_p()
                                            && bounds.field_72336_d == minimum.func_177958_n() + width
                                            && bounds.field_72334_f == minimum.func_177952_p() + depth,
                                    "render origin and rotated bounds");
                            // A fresh tile loaded from the formed tile's saved data must reproduce
                            // its pivot and its cell at (0,0,0), proving the corner offset
                            // survives saving.
                            TileEntityConstructor reloaded = new TileEntityConstructor();
                            reloaded.func_145834_a(world);
                            reloaded.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
                            require(reloaded.pivot().equals(tile.pivot())
                                            && reloaded.cell(0, 0, 0).equals(tile.cell(0, 0, 0)),
                                    "saved corner offset");
                            // Simulates the client side: a tile placed at root that only receives
                            // the update packet (with a null connection) must arrive at the same
                            // pivot.
                            TileEntityConstructor client = new TileEntityConstructor();
                            client.func_145834_a(world);
                            client.func_174878_a(root);
                            client.onDataPacket(null, tile.func_189518_D_());
                            require(client.pivot().equals(tile.pivot()),
                                    "client update corner offset");
                            // Dismantling must restore the solid core state and put back exactly
                            // the matter and air recorded in original.
                            tile.dismantle();
                            require(!tile.formed() && world.func_180495_p(root).func_185914_p(),
                                    "manual dismantling restores the solid core model");
                            checkRestored(world, original, matter);
                            // The tile must not implement ITickable, so nothing can reassemble it
                            // between checks; the next check confirms it stayed unformed.
                            require(!((Object) tile instanceof ITickable),
                                    "constructors have no automatic tick callback");
                            require(!tile.formed(), "dismantled frame never automatically reforms");
                            // Reassembly runs from the same non-default corner, and the core tile
                            // object must stay the same instance rather than being replaced.
                            require(tile.assemble(), "reassembly from non-default corner");
                            require(world.func_175625_s(root) == tile, "core tile identity after reassembly");
                            // Removes the refilled base cell through its own block's
                            // removedByPlayer with the test player. This must both dismantle the
                            // structure and leave that cell as air.
                            IBlockState selected = world.func_180495_p(missing);
                            ((Block) selected.func_177230_c()).removedByPlayer(
                                    selected, world, missing, player, false);
                            require(world.func_175623_d(missing) && !tile.formed(),
                                    "mining a reserved part dismantles and removes the clicked cell");
                            require(!((Object) tile instanceof ITickable),
                                    "constructors have no automatic tick callback");
                            require(world.func_175623_d(missing) && !tile.formed(),
                                    "mined frame stays dismantled");
                            // After refilling the cell the frame assembles again, and removing the
                            // root core must hand back the original frame layout.
                            world.func_175656_a(missing, matter.func_176223_P());
                            require(tile.assemble(), "explicit repair and reassembly");
                            world.func_175698_g(root);
                            checkRestored(world, original, matter);
                            count++;
                        } finally {
                            world.func_175698_g(root);
                            for (BlockPos p : original.keySet()) {
                                world.func_175698_g(p);
                            }
                        }
                    }
                }
            }
        }
        System.out.println("[evmevel][reprolab] constructors PASS " + count
                + " independent frames all corners axes facings diagnostics persistence sync dismantling bounds");
    }

    /**
     * Compares each recorded cell with its expected content: the matter block where the value is
     * true, air where it is false. It stops at the first mismatch with a message giving scenario,
     * position, expected and actual state.
     */
    private static void checkRestored(World world, Map<BlockPos, Boolean> original, Block matter) {
        for (Map.Entry<BlockPos, Boolean> entry : original.entrySet()) {
            require(entry.getValue() ? world.func_180495_p(entry.getKey()).func_177230_c() == matter
                            : world.func_175623_d(entry.getKey()),
                    "restore " + scenario + " at " + entry.getKey() + " expected="
                            + (entry.getValue() ? "matter" : "air")
                            + " actual=" + world.func_180495_p(entry.getKey()));
        }
    }

    /**
     * All checks go through here so the first false condition aborts the run with its message.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }
}
