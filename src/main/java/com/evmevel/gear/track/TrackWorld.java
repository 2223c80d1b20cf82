/*
 * Turns the blocks around a track position into a track group and writes the outcome onto each
 * tile. scan walks horizontally connected track blocks of one style and facing, bounded by count
 * and footprint, and passes the cells to TrackTopology.analyze. rebuild takes that result and
 * returns former members that left the group to a standalone state. It then installs a computed
 * appearance on every part, giving the member list to the leader alone. The slab and overhead
 * helpers supply the mount and side masks used in each appearance.
 */
package com.evmevel.gear.track;

import com.evmevel.gear.track.core.TrackMounting;
import com.evmevel.gear.track.core.TrackTopology;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Scans loaded track blocks into the {@link TrackTopology} model and
 * reconciles their derived belt tiles.
 */
public final class TrackWorld {
    /**
     * This order fixes the bit positions of the side masks: bit 0 north, bit 1 east, bit 2 south,
     * bit 3 west.
     */
    private static final EnumFacing[] SIDES = {
        EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST
    };

    private TrackWorld() {
    }

    /**
     * Positions outside the world's height range count as not loaded, so callers need no separate
     * Y check.
     */
    public static boolean loaded(World world, BlockPos pos) {
        return pos.func_177956_o() >= 0
                && pos.func_177956_o() < world.func_72800_K()
                && world.func_175668_a(pos, false);
    }

    @Nullable
    public static TrackTile tile(World world, BlockPos pos) {
        if (!loaded(world, pos))
            return null;
        TileEntity raw = world.func_175625_s(pos);
        return raw instanceof TrackTile ? (TrackTile) raw : null;
    }

    public static TrackTopology.Cell cell(BlockPos pos) {
        return new TrackTopology.Cell(pos.func_177958_n(), pos.func_177956_o(),
                pos.func_177952_p());
    }

    public static BlockPos pos(TrackTopology.Cell cell) {
        return new BlockPos(cell.x, cell.y, cell.z);
    }

    public static TrackTopology.Facing facing(EnumFacing facing) {
        // Relies on TrackTopology.Facing having a constant with the same name; Enum.valueOf throws
        // IllegalArgumentException otherwise.
        return TrackTopology.Facing.valueOf(facing.name());
    }

    /**
     * Covers the changed position and all six neighbours, vertical ones included; positions
     * without a loaded TrackTile are skipped.
     */
    public static void requestAround(World world, BlockPos changed) {
        if (world.field_72995_K)
            return;
        request(world, changed);
        for (EnumFacing side : EnumFacing.values())
            request(world, changed.func_177972_a(side));
    }

    private static void request(World world, BlockPos pos) {
        TrackTile tile = tile(world, pos);
        if (tile != null)
            tile.requestRebuild();
    }

    /**
     * Result of one walk. visited holds every cell reached, in discovery order, even after a
     * failure, so rebuild can reset those cells. assembly is null exactly when error explains a
     * failure.
     */
    public static final class Scan {
        public final TrackTopology.Assembly assembly;
        public final List<BlockPos> visited;
        public final String error;

        private Scan(TrackTopology.Assembly assembly, Set<BlockPos> visited, String error) {
            this.assembly = assembly;
            this.visited = Collections.unmodifiableList(new ArrayList<BlockPos>(visited));
            this.error = error;
        }

        public boolean valid() {
            return assembly != null;
        }
    }

    private static Scan failed(Set<BlockPos> visited, String error) {
        return new Scan(null, visited, error);
    }

    /**
     * Breadth-first walk over the four horizontal sides. A neighbour joins only if it is a
     * TrackBlock with the start's style and FACING, so a change of style or facing ends the group
     * there.
     */
    public static Scan scan(World world, BlockPos start) {
        Set<BlockPos> visited = new LinkedHashSet<BlockPos>();
        if (!loaded(world, start))
            return failed(visited, "The track chunk is unavailable.");
        IBlockState first = world.func_180495_p(start);
        if (!(first.func_177230_c() instanceof TrackBlock))
            return failed(visited, "No track at the requested position.");
        EnumFacing orientation = first.func_177229_b(TrackBlock.FACING);
        TrackTopology.Style style = TrackBlock.style(world, start);
        ArrayDeque<BlockPos> queue = new ArrayDeque<BlockPos>();
        List<TrackTopology.Node> nodes = new ArrayList<TrackTopology.Node>();
        visited.add(start.func_185334_h());
        queue.add(start.func_185334_h());
        // Track the horizontal footprint of the cells discovered so far.
        int minX = start.func_177958_n(), maxX = minX;
        int minZ = start.func_177952_p(), maxZ = minZ;
        String unavailable = "";
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            // A missing tile or an unloaded boundary does not stop the walk; the failure is
            // reported after the walk ends, and only the last such message is kept.
            if (tile(world, current) == null)
                unavailable = "A track tile is not ready.";
            nodes.add(new TrackTopology.Node(cell(current), style, facing(orientation)));
            for (EnumFacing side : SIDES) {
                BlockPos neighbor = current.func_177972_a(side);
                if (!loaded(world, neighbor)) {
                    unavailable = "The track and its immediate boundary must be loaded.";
                    continue;
                }
                IBlockState state = world.func_180495_p(neighbor);
                if (!(state.func_177230_c() instanceof TrackBlock)
                        || TrackBlock.style(world, neighbor) != style
                        || state.func_177229_b(TrackBlock.FACING) != orientation)
                    continue;
                if (visited.add(neighbor)) {
                    // The count includes the start, so the 65th distinct cell aborts the scan.
                    if (visited.size() > 64)
                        return failed(visited, "More than 64 connected tracks; no partial assembly was accepted.");
                    minX = Math.min(minX, neighbor.func_177958_n());
                    maxX = Math.max(maxX, neighbor.func_177958_n());
                    minZ = Math.min(minZ, neighbor.func_177952_p());
                    maxZ = Math.max(maxZ, neighbor.func_177952_p());
                    // Width is inclusive: cells at x 0 and x 15 span 16 and pass, while x 0 and x
                    // 16 span 17 and fail.
                    if ((long) maxX - minX + 1L > 16L
                            || (long) maxZ - minZ + 1L > 16L)
                        return failed(visited, "The track footprint exceeds 16 blocks in one horizontal direction.");
                    queue.addLast(neighbor);
                }
            }
        }
        if (!unavailable.isEmpty())
            return failed(visited, unavailable);
        TrackTopology.Result result = TrackTopology.analyze(nodes);
        return result.isValid() ? new Scan(result.assembly(), visited, "")
                : failed(visited, result.error());
    }

    public static void rebuild(TrackTile initiatingTile) {
        World world = initiatingTile.func_145831_w();
        if (world == null || world.field_72995_K || initiatingTile.func_145837_r())
            return;
        Scan scan = scan(world, initiatingTile.func_174877_v());
        // Former members are gathered through the leaders recorded on the visited tiles, so blocks
        // cut off from the group are still reached and reset.
        Set<BlockPos> affected = previousMembers(world, scan.visited);
        affected.addAll(scan.visited);
        // A failed scan resets every affected tile without scheduling a retry, and defer keeps the
        // initiating tile from scanning again before its 40-tick recheck.
        if (!scan.valid()) {
            for (BlockPos old : affected)
                fallback(world, old, false, scan.error);
            initiatingTile.defer();
            return;
        }
        Set<BlockPos> members = new LinkedHashSet<BlockPos>();
        boolean groupSupported = false;
        for (TrackTopology.Part part : scan.assembly.parts()) {
            BlockPos member = pos(part.cell());
            members.add(member);
            // One member with an overhead block or any adjacent slab counts as support for the
            // whole group. Only an unsupported group gets a free socket, and only on its leader.
            groupSupported |= hasOverhead(world, member) || slabSides(world, member) != 0;
        }
        for (BlockPos old : affected) {
            // Tiles that left the group become standalone and are asked to rebuild soon, so they
            // can form or join a group of their own.
            if (!members.contains(old))
                fallback(world, old, true, "Topology changed.");
        }
        BlockPos leader = pos(scan.assembly.leader());
        List<BlockPos> memberList = new ArrayList<BlockPos>(members);
        for (TrackTopology.Part part : scan.assembly.parts()) {
            BlockPos member = pos(part.cell());
            TrackTile tile = tile(world, member);
            if (tile == null)
                continue;
            // The chassis term keeps only bits 1 and 3 of chassis sides that are not also belt
            // sides; chassis 0b1111 with belt 0b0010 gives 0b1000.
            TrackAppearance appearance = new TrackAppearance(
                    part.beltMask(), mount(world, member, member.equals(leader) && !groupSupported),
                    slabSides(world, member), part.chassisMask() & ~part.beltMask() & 0b1010,
                    lowerSlabSides(world, member));
            // Parts without a loaded tile are skipped above. Non-leaders get an empty list, and
            // previousMembers and TrackStyles.positions reach the full list through the leader.
            tile.install(appearance, leader,
                    member.equals(leader) ? memberList : Collections.<BlockPos>emptyList(), true, "");
        }
    }

    public static void releaseCachedGroup(World world, TrackTile source) {
        if (world.field_72995_K)
            return;
        Set<BlockPos> affected = previousMembers(world, Collections.singletonList(source.func_174877_v()));
        affected.add(source.func_174877_v());
        for (BlockPos member : affected)
            fallback(world, member, true, "A track was removed.");
    }

    /**
     * Collects the distinct leaders named by the seeds' tiles and returns the union of those
     * leaders' member lists; a seed without a loaded tile or a leader adds nothing.
     */
    private static Set<BlockPos> previousMembers(World world, List<BlockPos> seeds) {
        Set<BlockPos> owners = new HashSet<BlockPos>();
        Set<BlockPos> members = new LinkedHashSet<BlockPos>();
        for (BlockPos seed : seeds) {
            TrackTile tile = tile(world, seed);
            if (tile != null && tile.leader() != null)
                owners.add(tile.leader());
        }
        for (BlockPos owner : owners) {
            TrackTile tile = tile(world, owner);
            if (tile != null)
                members.addAll(tile.trackMembers());
        }
        return members;
    }

    /**
     * Installs a standalone, incomplete state. The tile leads only itself and has no belt or
     * chassis bits. It offers a free socket only when no side touches a slab.
     */
    private static void fallback(World world, BlockPos pos, boolean retrySoon, String error) {
        TrackTile tile = tile(world, pos);
        if (tile == null)
            return;
        TrackAppearance appearance = new TrackAppearance(0,
                mount(world, pos, slabSides(world, pos) == 0), slabSides(world, pos),
                0, lowerSlabSides(world, pos));
        tile.install(appearance, pos, Collections.singletonList(pos), false, error);
        if (retrySoon)
            tile.requestRebuild();
    }

    private static boolean hasOverhead(World world, BlockPos pos) {
        BlockPos above = pos.func_177984_a();
        return loaded(world, above) && TrackMounting.acceptsOverhead(world.func_175623_d(above));
    }

    /**
     * Without an overhead block, freeSocket alone picks SOCKET or NONE. With one, the two listed
     * block names in this mod's own namespace give SOCKET, a top slab gives TOP_HIGH and anything
     * else gives TOP.
     */
    private static TrackAppearance.Mount mount(World world, BlockPos pos, boolean freeSocket) {
        if (!hasOverhead(world, pos))
            return freeSocket ? TrackAppearance.Mount.SOCKET : TrackAppearance.Mount.NONE;
        net.minecraft.block.state.IBlockState above = world.func_180495_p(pos.func_177984_a());
        net.minecraft.util.ResourceLocation id = above.func_177230_c().getRegistryName();
        if (id != null && "evmevel".equals(id.func_110624_b())
                && ("gear_extender".equals(id.func_110623_a())
                || "gear_swing_arm".equals(id.func_110623_a())))
            return TrackAppearance.Mount.SOCKET;
        return isTopSlab(above) ? TrackAppearance.Mount.TOP_HIGH : TrackAppearance.Mount.TOP;
    }

    // Whether the state is a slab accepted as a raised top, as judged by TrackMounting.
    public static boolean isTopSlab(net.minecraft.block.state.IBlockState state) {
        if (!(state.func_177230_c() instanceof net.minecraft.block.BlockSlab))
            return false;
        net.minecraft.block.BlockSlab slab = (net.minecraft.block.BlockSlab) state.func_177230_c();
        // The half property is read only for single slabs, so a double slab always passes false as
        // the last argument.
        return TrackMounting.acceptsSlabSide(true, slab.func_176552_j(),
                !slab.func_176552_j() && state.func_177229_b(net.minecraft.block.BlockSlab.field_176554_a)
                        == net.minecraft.block.BlockSlab.EnumBlockHalf.TOP);
    }

    /**
     * Sets a side's bit only for a single bottom-half slab; for example, such slabs to the north
     * and south give 1 + 4 = 5.
     */
    public static int lowerSlabSides(World world, BlockPos pos) {
        int result = 0;
        for (int side = 0; side < SIDES.length; side++) {
            BlockPos adjacent = pos.func_177972_a(SIDES[side]);
            if (!loaded(world, adjacent))
                continue;
            net.minecraft.block.state.IBlockState adjacentState = world.func_180495_p(adjacent);
            if (adjacentState.func_177230_c() instanceof net.minecraft.block.BlockSlab
                    && !((net.minecraft.block.BlockSlab) adjacentState.func_177230_c()).func_176552_j()
                    && adjacentState.func_177229_b(net.minecraft.block.BlockSlab.field_176554_a)
                    == net.minecraft.block.BlockSlab.EnumBlockHalf.BOTTOM)
                result |= 1 << side;
        }
        return result;
    }

    /**
     * Counts any slab, double or either half, unlike lowerSlabSides; an unloaded neighbour leaves
     * its bit clear.
     */
    public static int slabSides(World world, BlockPos pos) {
        int result = 0;
        for (int side = 0; side < SIDES.length; side++) {
            BlockPos neighbor = pos.func_177972_a(SIDES[side]);
            if (loaded(world, neighbor)
                    && world.func_180495_p(neighbor).func_177230_c() instanceof BlockSlab)
                result |= 1 << side;
        }
        return result;
    }
}
