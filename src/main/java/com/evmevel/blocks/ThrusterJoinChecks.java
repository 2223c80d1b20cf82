/*
 * Runs in-world checks for connected propulsion lights across four registered families, all six
 * facings and both mirror directions, then a 3x3 pass. For each combination it places two
 * staggered 2x2 groups and gives each of the eight tiles its own settings. It checks that each
 * group joins on its own, then sends a Shape message through a real authorized container. Only the
 * group at origin should convert, and every tile's identity and NBT must be kept. It converts
 * back, injects a failure that must roll back, clears the cells, and restores the admin player
 * afterwards.
 */
package com.evmevel.blocks;

import com.evmevel.render.ConnectedSquareChecks;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityRedstoneLight;

/** Integrated checks for physical thruster light groups: joins, the authorized
Shape packet and exact whole-group conversion in the real world. */
public final class ThrusterJoinChecks {
    /**
     * Every failed check becomes an IllegalStateException whose message carries the reason, so the
     * first failure ends the whole run.
     */
    private static void require(boolean ok, String reason) {
        if (!ok) throw new IllegalStateException("Thruster joins: " + reason);
    }
    /**
     * Moves from origin along the facing's panel plane: right cells along plane.right, then up
     * cells along plane.up. Negative right values go the other way, which is how the mirrored
     * layouts are built.
     */
    private static net.minecraft.util.math.BlockPos point(net.minecraft.util.math.BlockPos origin,
            net.minecraft.util.EnumFacing facing, int right, int up) {
        // This is the same mapping that footprint uses, so placement and cleanup reach the same
        // cells.
        PanelPlane plane = PanelPlane.of(facing);
        return origin.func_177967_a(plane.right, right).func_177967_a(plane.up, up);
    }

    /**
     * The admin's container, creative flag and position are changed here, and the outer finally
     * always puts all three back.
     */
    public static void run(net.minecraft.world.WorldServer world, net.minecraft.entity.player.EntityPlayerMP admin) {
        // The connected-square checks run first and throw before any blocks are placed if they
        // fail.
        ConnectedSquareChecks.run();
        final net.minecraft.util.math.BlockPos origin = new net.minecraft.util.math.BlockPos(810, 180, 320);
        final net.minecraft.inventory.Container previousContainer = admin.field_71070_bA;
        final boolean creative = admin.field_71075_bZ.field_75098_d;
        final double originalX = admin.field_70165_t, originalY = admin.field_70163_u, originalZ = admin.field_70161_v;
        // One case is counted per family, facing and mirror combination that passes. Four families
        // times six facings times two mirrors gives 48 when nothing fails.
        int cases = 0;
        try {
            // The offsets step 16 blocks in a 3x3 grid around origin, so the neighbouring chunk
            // columns are reached before any block is placed.
            for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++)
                world.func_175726_f(origin.func_177982_a(cx * 16, 0, cz * 16));
            // The creative flag is set before any packet or shape call, and the player stands two
            // blocks from origin so the container's player check can pass.
            admin.field_71075_bZ.field_75098_d = true;
            admin.func_70107_b(origin.func_177958_n() + 0.5, origin.func_177956_o() + 0.5, origin.func_177952_p() + 2);
            for (String specific : new String[] { "rocket_thruster", "ion_drive", "plasma_vent", "impulse_engine" })
                for (net.minecraft.util.EnumFacing facing : net.minecraft.util.EnumFacing.values())
                    for (int mirror = -1; mirror <= 1; mirror += 2) {
                BlockConnectedPropulsionLight base = (BlockConnectedPropulsionLight) net.minecraft.block.Block
                        .func_149684_b("evmevel:" + specific);
                net.minecraft.block.Block hexBlock = net.minecraft.block.Block.func_149684_b("evmevel:" + specific + "_hexagonal");
                require(hexBlock instanceof BlockConnectedHexagonalPropulsionLight, "registered connected native hex variant");
                // Both maps are insertion-ordered so cells are checked in placement order. A fresh
                // set of maps is made for each case.
                final java.util.Map<net.minecraft.util.math.BlockPos, TileEntityRedstoneLight> tiles = new java.util.LinkedHashMap<>();
                final java.util.Map<net.minecraft.util.math.BlockPos, net.minecraft.nbt.NBTTagCompound> before = new java.util.LinkedHashMap<>();
                final java.util.Set<net.minecraft.util.math.BlockPos> leftSquare = new java.util.HashSet<>();
                try {
                    // Two staggered 2x2 squares, each expected to join as its own group.
                    for (int square = 0; square < 2; square++) for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++) {
                        // With mirror 1, square 0 covers right 0..1 and up 0..1, and square 1
                        // covers right 2..3 and up 1..2. The squares touch sideways but are
                        // shifted one row, so neither 2x2 can grow larger. With mirror -1 the
                        // right offsets become 0, -1, -2 and -3.
                        net.minecraft.util.math.BlockPos pos = point(origin, facing, (x + square * 2) * mirror, y + square);
                        world.func_180501_a(pos, base.func_176223_P().func_177226_a(BlockPropulsionLight.FACING, facing), 2);
                        if (square == 0) leftSquare.add(pos);
                    }
                    // Tile entities are only looked up after this flush. Before it the casts below
                    // could find no tile.
                    DeferredTileLoad.flush(world);
                    int distinct = 0;
                    // The distinct counter gives the eight cells channels 65000 to 65007 and
                    // alternates the side texture between DEFAULT_TRAPDOOR and 9. The check that
                    // follows can only pass if those per-tile differences do not stop the joins.
                    for (net.minecraft.util.math.BlockPos pos : footprint(origin, facing, mirror)) {
                        TileEntityRedstoneLight tile = (TileEntityRedstoneLight) world.func_175625_s(pos);
                        tile.setManualMode(2, false);
                        tile.setRedstoneChannels(com.evmevel.redstone.ChannelList.of(65000 + distinct));
                        tile.setChannelSignal(true);
                        tile.setSideTexture(distinct++ % 2 == 0 ? com.evmevel.tiles.ScreenHousingTextures.DEFAULT_TRAPDOOR : 9);
                        tiles.put(pos, tile);
                    }
                    for (java.util.Map.Entry<net.minecraft.util.math.BlockPos, TileEntityRedstoneLight> entry : tiles.entrySet()) {
                        net.minecraft.util.math.BlockPos pos = entry.getKey();
                        // Each tile's NBT is snapshotted after setup. Every later check compares
                        // exactly against these snapshots.
                        before.put(pos, entry.getValue().func_189515_b(new net.minecraft.nbt.NBTTagCompound()));
                        // The part property is read from the block's computed state. A size of 2
                        // means the cell sits in a 2x2 group, not in a larger one.
                        require(((BlockConnectedPropulsionLight.ConnectedPart) base
                            .func_176221_a(world.func_180495_p(pos), world, pos).func_177229_b(base.partProperty())).size == 2,
                            "staggered base squares join independently after all eight operating modes match " +
                            "family=" + specific + " facing=" + facing + " mirror=" + mirror + " member=" + pos + " state=" + world.func_180495_p(pos));
                    }

                    // Exercise the real authorized GUI mutation path.
                    admin.field_71070_bA = new com.evmevel.container.ContainerRedstoneChannel(tiles.get(origin));
                    // The container is built on the tile at origin, which is square 0's first
                    // cell. If this check fails, the message handler below would not be reached
                    // with valid authorization.
                    require(admin.field_71070_bA.func_75145_c(admin), "actual dialog authorization fixture");
                    com.evmevel.network.MessageRedstoneChannel shape = new com.evmevel.network.MessageRedstoneChannel(
                        origin, 65400, true, false, true, false, true, 9, true, 1)
                        .withChannels(com.evmevel.redstone.ChannelList.of(65400))
                        .withParticleLevel(0).withRedstoneInverted(true).withSignalBrightness(true, 2);
                    // The handler is called directly with the admin as sender. The message targets
                    // origin, so only the left square should change.
                    com.evmevel.network.MessageRedstoneChannel.Handler.apply(admin, shape);
                    for (java.util.Map.Entry<net.minecraft.util.math.BlockPos, TileEntityRedstoneLight> entry : tiles.entrySet()) {
                        net.minecraft.util.math.BlockPos pos = entry.getKey();
                        // Cells in leftSquare must now be the hexagonal variant, and every cell of
                        // the other square must still be base.
                        require(world.func_180495_p(pos).func_177230_c() == (leftSquare.contains(pos) ? hexBlock : base), "shape conversion touches only selected complete2x2");
                        // Identity is checked with ==, so the conversion must keep the same tile
                        // objects, not copies with equal data.
                        require(world.func_175625_s(pos) == entry.getValue() &&
                            before.get(pos).equals(entry.getValue().func_189515_b(new net.minecraft.nbt.NBTTagCompound())),
                            "actual full-flags Shape packet preserves every member's distinct channels/material/manual/particle settings and tile identity");
                        BlockConnectedPropulsionLight current = (BlockConnectedPropulsionLight) world.func_180495_p(pos).func_177230_c();
                        require(((BlockConnectedPropulsionLight.ConnectedPart) current
                            .func_176221_a(world.func_180495_p(pos), world, pos).func_177229_b(current.partProperty())).size == 2,
                            "converted hex2x2 and neighboring square both remain joined");
                    }
                    // The container is checked again after conversion. It still holds the tile
                    // from before, so it only stays valid if that tile is still in place.
                    require(admin.field_71070_bA.func_75145_c(admin), "same physical tile keeps dialog valid after shape conversion");
                    // Shape 0 takes the converted square back to base. The failure test below
                    // needs all eight cells to start as base.
                    require(BlockPropulsionLight.configureShape(world, origin, 0, admin), "hex2x2 returns to square as complete group");

                    // An injected failure on the second write must roll back the
                    // whole group: block state, tile identity and NBT.
                    if (cases == 0) {
                        // A single-element array lets the lambda count writes. The hook runs only
                        // for the first successful case, because cases is still 0 there.
                        final int[] writes = { 0 };
                        BlockPropulsionLight.shapeFailure = (phase, pos) -> {
                            // Only after-write phases are counted, so the first cell is written
                            // and the second write throws. The rollback then has one
                            // already-written cell to undo.
                            if (phase.equals("after-write") && ++writes[0] == 2)
                                throw new IllegalStateException("injected second cell shape failure");
                        };
                        try {
                            // configureShape must report failure by returning false, not by
                            // throwing. The hook is cleared in finally either way.
                            require(!BlockPropulsionLight.configureShape(world, origin, 1, admin), "injected group conversion fails");
                        } finally { BlockPropulsionLight.shapeFailure = null; }
                        // Rollback is judged over all eight cells, including the square that was
                        // never targeted.
                        for (net.minecraft.util.math.BlockPos pos : tiles.keySet()) {
                            require(world.func_180495_p(pos).func_177230_c() == base &&
                                world.func_175625_s(pos) == tiles.get(pos) &&
                                before.get(pos).equals(tiles.get(pos).func_189515_b(new net.minecraft.nbt.NBTTagCompound())),
                                "partial write restores exact complete footprint and original tile identities");
                        }
                    }
                    cases++;
                } catch (Throwable t) {
                    // On any failure the hook is cleared and the footprint removed before
                    // rethrowing, so the next run does not start on leftover blocks.
                    BlockPropulsionLight.shapeFailure = null;
                    for (net.minecraft.util.math.BlockPos pos : footprint(origin, facing, mirror)) world.func_175698_g(pos);
                    throw t;
                }
                // The same cleanup runs on success, so each combination starts on empty cells.
                BlockPropulsionLight.shapeFailure = null;
                for (net.minecraft.util.math.BlockPos pos : footprint(origin, facing, mirror)) world.func_175698_g(pos);
                    }
            // The 3x3 checks run inside the try, so the finally still restores the admin if they
            // throw.
            threeByThree(world, admin, origin);
        } finally {
            BlockPropulsionLight.shapeFailure = null;
            admin.field_71070_bA = previousContainer;
            admin.field_71075_bZ.field_75098_d = creative;
            admin.func_70107_b(originalX, originalY, originalZ);
        }
        // Printed only when every combination has passed. Any failed require throws before
        // reaching here.
        System.out.println("[evmevel][reprolab] thruster-joined-shape PASS cases=" + cases +
            " four families sixaxes mirrored staggered2x2 actual authorized Shape packet exactpermemberNBT/containeridentity group-only conversion/back and secondcell rollback");
    }

    /**
     * Runs four families times six facings times three manual modes, 72 cases. The hexagonal
     * variant is placed in a 3x3 grid at origin.
     */
    private static void threeByThree(net.minecraft.world.WorldServer world, net.minecraft.entity.player.EntityPlayerMP admin,
            net.minecraft.util.math.BlockPos origin) {
        int cases = 0;
        for (String specific : new String[]{"rocket_thruster", "ion_drive", "plasma_vent", "impulse_engine"})
            for (net.minecraft.util.EnumFacing facing : net.minecraft.util.EnumFacing.values())
                for (int mode = 0; mode < 3; mode++) {
            BlockConnectedPropulsionLight block = (BlockConnectedPropulsionLight) net.minecraft.block.Block
                    .func_149684_b("evmevel:" + specific + "_hexagonal");
            java.util.List<net.minecraft.util.math.BlockPos> cells = new java.util.ArrayList<>();
            try {
                for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
                    net.minecraft.util.math.BlockPos pos = point(origin, facing, x, y);
                    cells.add(pos);
                    world.func_180501_a(pos, block.func_176223_P().func_177226_a(BlockPropulsionLight.FACING, facing), 2);
                }
                DeferredTileLoad.flush(world);
                // Every cell gets the same manual mode, so the join below tests each mode on its
                // own.
                for (net.minecraft.util.math.BlockPos pos : cells)
                    ((TileEntityRedstoneLight) world.func_175625_s(pos)).setManualMode(mode, false);
                for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
                    net.minecraft.util.math.BlockPos pos = point(origin, facing, x, y);
                    BlockConnectedPropulsionLight.ConnectedPart part = (BlockConnectedPropulsionLight.ConnectedPart)
                            block.func_176221_a(world.func_180495_p(pos), world, pos).func_177229_b(block.partProperty());
                    // Each cell must report size 3 and its own grid coordinates. For example, the
                    // cell at right 2, up 0 must report x 2, y 0.
                    require(part.size == 3 && part.x == x && part.y == y, "actual complete native3x3 joins all nine cells " + specific + facing + mode);
                }
                net.minecraft.util.math.BlockPos center = point(origin, facing, 1, 1);
                TileEntityRedstoneLight mid = (TileEntityRedstoneLight) world.func_175625_s(center);
                // Turning join off on only the center cell must reduce all nine cells to size 1. A
                // 3x3 with a hole is not allowed to form partial groups.
                mid.setJoin(false);
                for (net.minecraft.util.math.BlockPos pos : cells)
                    require(((BlockConnectedPropulsionLight.ConnectedPart) block.func_176221_a(world.func_180495_p(pos), world, pos)
                        .func_177229_b(block.partProperty())).size == 1, "Join OFF center prevents broken3x3 group");
                mid.setJoin(true);
                // The NBT snapshot is taken after join is turned back on, so the restored join
                // flag is part of what must survive.
                java.util.Map<net.minecraft.util.math.BlockPos, net.minecraft.nbt.NBTTagCompound> before = new java.util.LinkedHashMap<>();
                for (net.minecraft.util.math.BlockPos pos : cells)
                    before.put(pos, world.func_175625_s(pos).func_189515_b(new net.minecraft.nbt.NBTTagCompound()));
                // Shape 0 then shape 1 is a round trip. The block must end up as the hexagonal
                // variant again with unchanged NBT.
                require(BlockPropulsionLight.configureShape(world, origin, 0, admin) &&
                    BlockPropulsionLight.configureShape(world, origin, 1, admin), "whole3x3 converts square and back through authorized common path");
                for (net.minecraft.util.math.BlockPos pos : cells)
                    require(world.func_180495_p(pos).func_177230_c() == block && before.get(pos).equals(
                        world.func_175625_s(pos).func_189515_b(new net.minecraft.nbt.NBTTagCompound())), "3x3 conversion preserves exact member settings");
            } catch (Throwable t) {
                // Cleanup on failure uses cells, which lists only the cells placed so far.
                for (net.minecraft.util.math.BlockPos pos : cells) world.func_175698_g(pos);
                throw t;
            }
            cases++;
            for (net.minecraft.util.math.BlockPos pos : cells) world.func_175698_g(pos);
                }
        System.out.println("[evmevel][reprolab] thruster-hex3x3 PASS actual-world-cases=" + cases +
            " fourfamilies sixfaces three modes nine-part topology JoinOFF and whole-group exact conversion");
    }
    /**
     * Builds the same eight cells, in the same order, as the placement loop in run.
     */
    private static java.util.List<net.minecraft.util.math.BlockPos> footprint(net.minecraft.util.math.BlockPos origin,
            net.minecraft.util.EnumFacing facing, int mirror) {
        java.util.List<net.minecraft.util.math.BlockPos> cells = new java.util.ArrayList<>();
        for (int square = 0; square < 2; square++) for (int x = 0; x < 2; x++) for (int y = 0; y < 2; y++)
            cells.add(point(origin, facing, (x + square * 2) * mirror, y + square));
        return cells;
    }

    private ThrusterJoinChecks() {}
}
