/*
 * Adds the boxes of programmable trapdoor leaves to ray traces and collision queries. This covers
 * leaves whose shapes can reach beyond their own block: split-centre, sliding, cover,
 * slide-over-surface or diagonal ones. Candidate positions come from INDEX in indexed world types.
 * Other worlds fall back to a position scan. Each candidate is rechecked through leaf before its
 * box is used. trace keeps the nearest hit by squared distance. addCollisions appends every
 * intersecting box at most once.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.vehicle.VehicleWorld;
import com.evmevel.world.LoadedTileIndex;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldServerMulti;
import net.minecraftforge.event.world.GetCollisionBoxesEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

public final class OffsetTrapdoorInteractions {
    /**
     * Tracks loaded trapdoor tiles per world so queries can ask for tiles inside a box instead of
     * scanning every block position.
     */
    public static final LoadedTileIndex<TileEntityProgrammableTrapdoor> INDEX =
            new LoadedTileIndex<TileEntityProgrammableTrapdoor>(TileEntityProgrammableTrapdoor.class);

    public static final OffsetTrapdoorInteractions INSTANCE = new OffsetTrapdoorInteractions();

    /**
     * Query boxes are grown by this many blocks on every side, so a leaf whose tile sits up to 8
     * blocks away but whose shape reaches into the area is still found.
     */
    static final int REACH = 8;

    private OffsetTrapdoorInteractions() {
    }

    /**
     * Returns null unless the position is loaded, holds a BlockProgrammableTrapdoor with a
     * matching tile, and that tile is in one of the offset modes checked below.
     */
    private static TileEntityProgrammableTrapdoor leaf(World world, BlockPos pos) {
        if (!world.func_175667_e(pos)
                || !(world.func_180495_p(pos).func_177230_c() instanceof BlockProgrammableTrapdoor))
            return null;

        TileEntity tile = world.func_175625_s(pos);
        if (!(tile instanceof TileEntityProgrammableTrapdoor))
            return null;

        TileEntityProgrammableTrapdoor leaf = (TileEntityProgrammableTrapdoor) tile;

        if (!leaf.splitCenter()
                && !leaf.isSliding()
                && !leaf.isCover()
                && !leaf.isSlideOverSurface()
                && !(leaf instanceof TileEntityProgrammableDiagonalTrapdoor))
            return null;

        return leaf;
    }

    /**
     * Takes the block state's own bounding box and offsets it by the tile's position, giving world
     * coordinates.
     */
    public static AxisAlignedBB bounds(TileEntityProgrammableTrapdoor leaf) {
        return leaf.func_145831_w().func_180495_p(leaf.func_174877_v())
                .func_185900_c(leaf.func_145831_w(), leaf.func_174877_v())
                .func_186670_a(leaf.func_174877_v());
    }

    /**
     * Compares exact classes, so a subclass of WorldServer or WorldServerMulti is not indexed
     * unless it is also a VehicleWorld.
     */
    private static boolean indexed(World world) {
        Class<?> type = world.getClass();

        return type == WorldServer.class
                || type == WorldServerMulti.class
                || type.getName().equals("net.minecraft.client.multiplayer.WorldClient")
                || world instanceof VehicleWorld;
    }

    /**
     * For an unindexed world, candidate positions come from TrapdoorRayCandidates. Otherwise they
     * are the positions of indexed tiles inside the segment's box.
     */
    private static Iterable<BlockPos> rayOwners(World world, Vec3d start, Vec3d end) {
        if (!indexed(world))
            return TrapdoorRayCandidates.extendedPositions(start, end);

        List<BlockPos> owners =
                new ArrayList<BlockPos>();

        // The box spans start to end on each axis and is grown by REACH.
        for (TileEntityProgrammableTrapdoor tile :
                INDEX.query(world, new AxisAlignedBB(start.field_72450_a, start.field_72448_b, start.field_72449_c,
                        end.field_72450_a, end.field_72448_b, end.field_72449_c).func_186662_g(REACH)))
            owners.add(tile.func_174877_v());

        return owners;
    }

    /**
     * Returns null when no candidate leaf is hit.
     */
    public static RayTraceResult trace(World world, Vec3d start, Vec3d end) {
        RayTraceResult nearest = null;
        double distance =
                Double.POSITIVE_INFINITY;

        for (BlockPos pos : rayOwners(world, start, end)) {
            TileEntityProgrammableTrapdoor leaf = leaf(world, pos);
            if (leaf == null)
                continue;

            RayTraceResult hit;

            // Split-centre and diagonal leaves use the block's own ray trace. The other modes
            // intersect the single box from bounds.
            if (leaf.splitCenter() || leaf instanceof TileEntityProgrammableDiagonalTrapdoor) {
                hit = world.func_180495_p(pos).func_185910_a(world, pos, start, end);
            } else {
                hit = bounds(leaf).func_72327_a(start, end);
            }

            // Squared distances are compared with a strict less-than, so among equal hits the
            // first one found is kept. The result is rebuilt with pos so it names the owning
            // leaf's block.
            if (hit != null && start.func_72436_e(hit.field_72307_f) < distance) {
                distance = start.func_72436_e(hit.field_72307_f);

                nearest =
                        new RayTraceResult(hit.field_72307_f, hit.field_178784_b, pos);
            }
        }

        return nearest;
    }

    @SubscribeEvent
    public void collisions(GetCollisionBoxesEvent event) {
        addCollisions(event.getWorld(), event.getAabb(), event.getCollisionBoxesList());
    }

    /**
     * Appends to boxes in place. query itself is only used for intersection; candidate lookup uses
     * it grown by REACH.
     */
    public static void addCollisions(World world, AxisAlignedBB query, List<AxisAlignedBB> boxes) {
        if (indexed(world)) {
            List<TileEntityProgrammableTrapdoor> candidates =
                    INDEX.query(world, query.func_186662_g(REACH));

            // Sorting by z, then y, then x makes the order of appended boxes independent of the
            // order the index returns tiles.
            if (candidates.size() > 1) {
                candidates.sort((left, right) -> {
                    int z = Integer.compare(left.func_174877_v().func_177952_p(),
                            right.func_174877_v().func_177952_p());
                    if (z != 0) return z;

                    int y = Integer.compare(left.func_174877_v().func_177956_o(),
                            right.func_174877_v().func_177956_o());
                    return y != 0 ? y : Integer.compare(left.func_174877_v().func_177958_n(),
                            right.func_174877_v().func_177958_n());
                });
            }

            for (TileEntityProgrammableTrapdoor tile : candidates) {
                addLeafCollision(world, tile.func_174877_v(), query, boxes);
            }

            return;
        }

        // The grown box is floored into first and last corners. For example, minX 3.4 grown by 8
        // gives -4.6, which floors to -5.
        AxisAlignedBB search = query.func_186662_g(REACH);
        BlockPos first = new BlockPos(
                search.field_72340_a,
                search.field_72338_b,
                search.field_72339_c);
        BlockPos last = new BlockPos(
                search.field_72336_d,
                search.field_72337_e,
                search.field_72334_f);
        // Skips the whole scan when TrapdoorSectionPresence reports that the range cannot hold a
        // trapdoor.
        if (!TrapdoorSectionPresence.mayContain(world,
                first.func_177958_n(), first.func_177956_o(), first.func_177952_p(),
                last.func_177958_n(), last.func_177956_o(), last.func_177952_p()))
            return;

        for (BlockPos pos : BlockPos.func_177975_b(
                first,
                last)) {
            // A position is skipped only when both its x column and its z column lie outside
            // query. A position inside query on x but 5 blocks off on z is still checked.
            if ((pos.func_177958_n() + 1 < query.field_72340_a || pos.func_177958_n() > query.field_72336_d)
                    && (pos.func_177952_p() + 1 < query.field_72339_c
                            || pos.func_177952_p() > query.field_72334_f))
                continue;

            addLeafCollision(world, pos, query, boxes);
        }
    }

    /**
     * Diagonal leaves pass leaf, but they add nothing here unless they also have one of the four
     * flags.
     */
    private static void addLeafCollision(World world, BlockPos pos, AxisAlignedBB query, List<AxisAlignedBB> boxes) {
        TileEntityProgrammableTrapdoor leaf = leaf(world, pos);
        if (leaf == null
                || (!leaf.splitCenter()
                        && !leaf.isSliding()
                        && !leaf.isCover()
                        && !leaf.isSlideOverSurface()))
            return;

        if (leaf.splitCenter()) {
            for (AxisAlignedBB box : BlockProgrammableTrapdoor.splitBoxes(
                    world.func_180495_p(pos), leaf)) {
                // The contains check relies on box equality, so a box already present, from
                // another caller or a duplicate candidate, is not added twice.
                if (box.func_72326_a(query) && !boxes.contains(box))
                    boxes.add(box);
            }
        } else {
            AxisAlignedBB box = bounds(leaf);
            if (box.func_72326_a(query) && !boxes.contains(box))
                boxes.add(box);
        }
    }
}
