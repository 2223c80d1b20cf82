/*
 * Resolves the pose, joins and published render and fluid data of flat glass panels from block
 * states and their block entities. Facing and near-plane depth come from the block state,
 * optionally flipped by a saved panelFacing on the same axis. connects, corner and frameConnection
 * compare these values against neighbouring glass, flat walls and diagonal walls. On the client,
 * layout groups compatible glass cells into a Group whose layouts map is cached on member entities
 * and is dropped when a neighbour's membership changes or a dependency invalidates it. refresh
 * combines layout, frame masks and corner contact into a Publication, while straight builds the
 * unjoined fallback.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.NativeJoinDependencies;
import com.evmevel.neoforge.NativeTextureJoins;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.placement.NativePlacementHit;
import com.evmevel.neoforge.shape.NativeDiagonalWallBlock;
import com.evmevel.neoforge.shape.NativeDiagonalWallTopology;
import com.evmevel.neoforge.shape.NativeFlatWallBlock;
import com.evmevel.neoforge.shape.NativePanelBlock;
import com.evmevel.neoforge.shape.NativePanelLayout;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.render.DiagonalWallGeometry;
import com.evmevel.render.FlatGlassPolicy;
import com.evmevel.render.GlassConnections;
import com.evmevel.render.PanelCornerGeometry;
import com.evmevel.render.PanelDepthPolicy;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassTextures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds only static helpers plus the nested Group; the private constructor blocks instances.
 */
public final class NativeGlassService {
    /**
     * Glass blocks derive facing only from ROTATED, EAST when set and NORTH otherwise; any other
     * block is read through the panel FACING property, so its state must have that property.
     */
    public static Direction canonicalFacing(BlockState state) {
        return state.getBlock() instanceof NativeGlassBlock
                ? (state.getValue(NativeGlassBlock.ROTATED) ? Direction.EAST : Direction.NORTH)
                : state.getValue(NativePanelBlock.FACING);
    }

    /**
     * Reads DEPTH from the glass block property or, for any other block, from the flat-wall
     * property; a state with neither property makes getValue throw.
     */
    public static int depth(BlockState state) {
        return state.getBlock() instanceof NativeGlassBlock
                ? state.getValue(NativeGlassBlock.DEPTH)
                : state.getValue(NativeFlatWallBlock.DEPTH);
    }

    public static Direction facing(NativeGlassEntity host) {
        Direction canonical = canonicalFacing(host.getBlockState());
        int saved = host.settings().glass().panelFacing;
        // A negative saved value means no override; otherwise it is a 2D data value, so 0 gives
        // SOUTH and 2 gives NORTH.
        Direction actual = saved < 0 ? canonical : Direction.from2DDataValue(saved);
        // An override off the canonical axis is ignored: with canonical NORTH, saved 0 (SOUTH) is
        // kept as a flip, but saved 1 (WEST) falls back to NORTH.
        return actual.getAxis() == canonical.getAxis() ? actual : canonical;
    }

    /**
     * Corner glass is excluded, but every flat wall counts regardless of depth, unlike
     * cornerPanel.
     */
    public static boolean flat(BlockState state) {
        return (state.getBlock() instanceof NativeGlassBlock
                        && !(state.getBlock() instanceof NativeCornerGlassBlock))
                || state.getBlock() instanceof NativeFlatWallBlock;
    }

    /**
     * A loaded position without a glass entity counts as enabled, so walls and other blocks never
     * veto a join here; a glass entity must be available and have join switched on.
     */
    public static boolean enabled(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return NativeFluidWorld.loaded(level, pos)
                && (!(level.getBlockEntity(pos) instanceof NativeGlassEntity glass)
                || glass.available() && glass.settings().glass().join);
    }

    /**
     * Stricter than flat: a flat wall qualifies only when it is not full depth.
     */
    private static boolean cornerPanel(BlockState state) {
        return (state.getBlock() instanceof NativeGlassBlock
                        && !(state.getBlock() instanceof NativeCornerGlassBlock))
                || state.getBlock() instanceof NativeFlatWallBlock wall && !wall.isFullDepth();
    }

    /**
     * Adds a porthole rule to enabled: a porthole flat wall with a wall entity takes part in
     * corners only when that entity has joinPortholes set, while a porthole without such an entity
     * stays enabled.
     */
    private static boolean cornerEnabled(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        if (!enabled(level, pos)) {
            return false;
        }
        return !(level.getBlockState(pos).getBlock() instanceof NativeFlatWallBlock wall)
                || !wall.isPorthole()
                || !(level.getBlockEntity(pos) instanceof NativeWallEntity owner)
                || owner.wallSettings().joinPortholes;
    }

    /**
     * Level-aware form of facing: only glass blocks with a glass entity apply the saved override,
     * and every other block keeps its canonical facing.
     */
    public static Direction facingAt(
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state) {
        Direction canonical = canonicalFacing(state);
        if (state.getBlock() instanceof NativeGlassBlock
                && level.getBlockEntity(pos) instanceof NativeGlassEntity glass) {
            int saved = glass.settings().glass().panelFacing;
            Direction actual = saved < 0 ? canonical : Direction.from2DDataValue(saved);
            return actual.getAxis() == canonical.getAxis() ? actual : canonical;
        }
        return canonical;
    }

    public static double nearAt(
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state) {
        double near = PanelDepthPolicy.start(depth(state));
        // Near plane in sixteenths of a block, mirrored as 12 minus near when the panel is
        // flipped; if start returned 2, a flipped panel would give 10.
        return facingAt(level, pos, state) == canonicalFacing(state) ? near : 12.0 - near;
    }

    /**
     * Both ends must be enabled. Flat neighbours join when their near plane, shifted by whole
     * blocks along the facing axis, lands exactly on this panel's start; diagonal walls join only
     * from one block above or below, through their contact end.
     */
    public static boolean connects(
            net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos owner,
            BlockState state,
            net.minecraft.core.BlockPos next) {
        if (!enabled(level, owner) || !enabled(level, next)) {
            return false;
        }
        BlockState other = level.getBlockState(next);
        // The owner is compared by canonical facing and unflipped start, so a saved flip on the
        // owner does not move the plane it joins on.
        Direction face = canonicalFacing(state);
        if (flat(other)) {
            Direction nf = canonicalFacing(other);
            if (nf.getAxis() != face.getAxis()) {
                return false;
            }
            double n = PanelDepthPolicy.start(depth(other));
            // Opposite facing on the same axis mirrors the neighbour's plane into this panel's
            // frame.
            if (nf != face) {
                n = 12.0 - n;
            }
            BlockPos delta = next.subtract(owner);
            // The axis offset is scaled by 16 units per block before the exact double comparison,
            // so only planes that meet on the same grid value join.
            return n + 16.0 * NativeDiagonalWallTopology.axis(delta, face.getOpposite())
                    == PanelDepthPolicy.start(depth(state));
        }
        // Porthole diagonal walls and mode 2 never join; the wall must also share the facing axis
        // and sit exactly one block above or below.
        if (other.getBlock() instanceof NativeDiagonalWallBlock block && !block.isPorthole()
                && NativeDiagonalWallTopology.mode(level, next) != 2
                && other.getValue(NativePanelBlock.FACING).getAxis() == face.getAxis()
                && Math.abs(owner.getY() - next.getY()) == 1) {
            Direction df = other.getValue(NativePanelBlock.FACING);
            // The last argument tells glassContactEnd whether the glass sits above the wall; NaN
            // means no contact end exists.
            double end = NativeDiagonalWallTopology.glassContactEnd(
                    level, next, other, owner.getY() > next.getY());
            if (Double.isNaN(end)) {
                return false;
            }
            // Distances here are in blocks: start divided by 16, mirrored with 0.75, which is
            // 12/16, when facings differ; the 1e-8 tolerance absorbs floating-point error from the
            // diagonal geometry.
            double n = PanelDepthPolicy.start(depth(state)) / 16.0;
            if (face != df) {
                n = 0.75 - n;
            }
            return Math.abs(end - n - NativeDiagonalWallTopology.axis(owner.subtract(next), df.getOpposite())) < 1.0E-8;
        }
        return false;
    }

    /**
     * Builds corner contact data when a perpendicular panel sits directly in front of or behind
     * this one, and returns null when neither does or when this panel cannot form corners.
     */
    public static PanelCornerGeometry.FlatCorner corner(
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, BlockState state) {
        if (!cornerEnabled(level, pos) || !cornerPanel(state)) {
            return null;
        }
        Direction face = facingAt(level, pos, state);
        Double front = null;
        Double back = null;
        Boolean fr = null;
        Boolean br = null;
        // The first pass checks the block in front along the facing, the second the block behind.
        for (boolean first : new boolean[] {true, false}) {
            net.minecraft.core.BlockPos next = pos.relative(first ? face : face.getOpposite());
            if (!cornerEnabled(level, next)) {
                continue;
            }
            BlockState other = level.getBlockState(next);
            if (!cornerPanel(other)) {
                continue;
            }
            Direction nf = facingAt(level, next, other);
            // A neighbour facing clockwise from ours makes a right-hand arm, counter-clockwise a
            // left-hand arm; parallel or opposite neighbours are skipped.
            Boolean right = nf == face.getClockWise()
                    ? Boolean.TRUE
                    : nf == face.getCounterClockWise() ? Boolean.FALSE : null;
            if (right == null) {
                continue;
            }
            double n = nearAt(level, next, other);
            // The arm is the neighbour's near plane measured from the matching side: with near 3,
            // a right arm gives 9 and a left arm keeps 3.
            double arm = right ? 12.0 - n : n;
            if (first) {
                front = arm;
                fr = right;
            } else {
                back = arm;
                br = right;
            }
        }
        // Either arm may stay null when only one side has a corner; the last two flags record
        // straight joins toward the counter-clockwise and clockwise neighbours.
        return front == null && back == null
                ? null
                : new PanelCornerGeometry.FlatCorner(
                front,
                back,
                fr,
                br,
                connects(level, pos, state, pos.relative(face.getCounterClockWise())),
                connects(level, pos, state, pos.relative(face.getClockWise())));
    }

    /**
     * Range-checks persisted settings: -1 means unset for material and layout, size must lie
     * between 0 and 1, and panelFacing must be -1 or a 2D data value from 0 to 3.
     */
    public static boolean valid(NativeGlassSettings value) {
        if (value == null) {
            return false;
        }
        ProgrammableGlassSettings g = value.glass();
        return GlassTextures.valid(g.shade)
                && GlassTextures.validTint(g.tint)
                && (g.material == -1 || ModernFinishCatalog.validChoice(g.material))
                && (g.layout == -1 || TextureLayoutMode.valid(g.layout))
                && g.size >= 0
                && g.size <= 1
                && g.panelFacing >= -1
                && g.panelFacing <= 3
                && NativeWallEntity.valid(value.frames());
    }

    /**
     * Fallback publication with no joins: unit layout, all four frame bits (0xF) in both masks and
     * no contact. Corner glass keeps its own fluid geometry, and other glass gets geometry built
     * from facing and near alone.
     */
    static NativeGlassEntity.Publication straight(NativeGlassEntity host) {
        BlockState state = host.getBlockState();
        NativeGlassSettings settings = host.settings();
        FlatGlassPolicy.Pose pose = new FlatGlassPolicy.Pose(
                state.getValue(NativeGlassBlock.ROTATED), state.getValue(NativeGlassBlock.DEPTH), settings.glass().size);
        Direction face = facing(host);
        double near = PanelDepthPolicy.start(pose.depth);
        if (face != canonicalFacing(state)) {
            near = 12.0 - near;
        }
        NativeFlatGlassVisual visual =
                new NativeFlatGlassVisual(settings, pose, NativePanelLayout.UNIT, 0xF, 0xF, null, face, near, host.inert());
        return new NativeGlassEntity.Publication(
                settings,
                state.getBlock() instanceof NativeCornerGlassBlock corner
                        ? corner.fluidGeometry(state)
                        : NativeGlassGeometry.build(face, near, null),
                visual);
    }

    /**
     * Decides whether two publications match field by field; contact may be null, hence
     * Objects.equals, and contactNear is compared as an exact double.
     */
    static boolean same(NativeGlassEntity.Publication a, NativeGlassEntity.Publication b) {
        NativeFlatGlassVisual x = a.visual();
        NativeFlatGlassVisual y = b.visual();
        return a.settings().same(b.settings())
                && a.geometry().boxes().equals(b.geometry().boxes())
                && x.pose().rotated == y.pose().rotated
                && x.pose().depth == y.pose().depth
                && x.pose().size == y.pose().size
                && x.layout().equals(y.layout())
                && x.authoredMask() == y.authoredMask()
                && x.frameMask() == y.frameMask()
                && Objects.equals(x.contact(), y.contact())
                && x.contactFacing() == y.contactFacing()
                && x.contactNear() == y.contactNear()
                && x.inert() == y.inert();
    }

    /**
     * Clearing valid on the shared Group makes every entity still holding that group rebuild on
     * its next layout call.
     */
    public static void invalidate(NativeGlassEntity host) {
        NativeJoinDependencies.changed(host.getLevel(), host.getBlockPos());
        if (host.group != null) {
            host.group.valid = false;
        }
    }

    /**
     * Also reports the block change to the fluid world, which needs a level; invalidate runs first
     * in either case.
     */
    public static void changed(NativeGlassEntity host) {
        invalidate(host);
        if (host.getLevel() != null) {
            NativeFluidWorld.blockChanged(host.getLevel(), host.getBlockPos());
        }
    }

    /**
     * Before detaching, each other loaded member of the old group is queued so it rebuilds a
     * layout without this cell.
     */
    public static void retire(NativeGlassEntity host) {
        invalidate(host);
        Group group = host.group;
        if (group == null || host.getLevel() == null) {
            return;
        }
        for (long key : group.layouts.keySet()) {
            net.minecraft.core.BlockPos next = net.minecraft.core.BlockPos.of(key);
            if (NativeFluidWorld.loaded(host.getLevel(), next)
                    && host.getLevel().getBlockEntity(next) instanceof NativeGlassEntity member && member != host) {
                NativeFluidWorld.queue(member);
            }
        }
        // Cleared last, because the loop above reads the group's layouts.
        host.group = null;
    }

    /**
     * Describes a position for group matching, or returns null when it cannot join: unloaded, not
     * plain glass, corner glass, no or unavailable entity, or texture join direction 0. Material
     * is reduced to its stored choice, -1 when unset, plus a flag for the Screens category.
     */
    private static NativeGlassGroups.Cell cell(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        if (!NativeFluidWorld.loaded(level, pos)
                || !(level.getBlockState(pos).getBlock() instanceof NativeGlassBlock)
                || level.getBlockState(pos).getBlock() instanceof NativeCornerGlassBlock
                || !(level.getBlockEntity(pos) instanceof NativeGlassEntity host)
                || !host.available()
                || host.textureJoin().direction == 0) {
            return null;
        }
        ProgrammableGlassSettings g = host.settings().glass();
        return new NativeGlassGroups.Cell(
                host.settings(),
                host.getBlockState().getValue(NativeGlassBlock.ROTATED),
                host.getBlockState().getValue(NativeGlassBlock.DEPTH),
                g.material < 0 ? -1 : ModernFinishCatalog.storedChoice(g.material),
                g.material >= 0 && ModernFinishCatalog.option(g.material).category().equals("Screens"));
    }

    /**
     * Client-only: returns the cached layout of the entity's group while it still matches its
     * neighbours; otherwise it captures a new group, records its dependency bounds and shares it
     * with the members when allowed.
     */
    private static NativePanelLayout layout(NativeGlassEntity host) {
        net.minecraft.world.level.Level level = host.getLevel();
        // Server side, unavailable, unjoined or direction-0 panels always render as a single unit.
        if (!level.isClientSide
                || !host.available()
                || !host.settings().glass().join
                || host.textureJoin().direction == 0) {
            return NativePanelLayout.UNIT;
        }
        net.minecraft.core.BlockPos pos = host.getBlockPos();
        // Layout coordinates run in the panel plane: x steps toward the clockwise side of the
        // canonical facing, and y steps up.
        Direction right = canonicalFacing(host.getBlockState()).getClockWise();
        Group previous = host.group;
        NativeGlassGroups.Cell root = cell(level, pos);
        if (previous != null && previous.valid) {
            // Only the four in-plane neighbours are rechecked, as a cheap test of whether the
            // group boundary moved.
            for (Direction side : new Direction[] {
                right, right.getOpposite(), Direction.UP, Direction.DOWN
            }) {
                net.minecraft.core.BlockPos next = pos.relative(side);
                boolean member = previous.layouts.containsKey(next.asLong());
                boolean compatible = NativeGlassGroups.compatible(root, cell(level, next), false)
                        && NativeTextureJoins.edge(host, pos, next);
                // A member that no longer fits, or a fitting neighbour left outside, invalidates
                // the group; a capped group ignores outside neighbours, so reaching the size limit
                // does not trigger a rebuild.
                if (member && !compatible || !member && compatible && !previous.capped) {
                    previous.valid = false;
                    break;
                }
            }
        }
        if (previous != null && previous.valid) {
            // Cells missing from the map fall back to UNIT.
            return previous.layouts.getOrDefault(pos.asLong(), NativePanelLayout.UNIT);
        }
        // The queued flag lets only the first member that finds the group stale queue the whole
        // group, instead of each member queuing every member again.
        if (previous != null && !previous.queued) {
            previous.queued = true;
            for (long key : previous.layouts.keySet()) {
                net.minecraft.core.BlockPos next = net.minecraft.core.BlockPos.of(key);
                if (NativeFluidWorld.loaded(level, next)
                        && level.getBlockEntity(next) instanceof NativeGlassEntity member) {
                    NativeFluidWorld.queue(member);
                }
            }
        }
        // Every cell inspected during capture widens these bounds, so later changes inside them
        // can invalidate the new group.
        NativeJoinDependencies.Bounds dependencies = new NativeJoinDependencies.Bounds();
        dependencies.include(pos);
        // Local keys pack the horizontal offset in the high 32 bits and the vertical offset in the low 32 bits.
        Map<Long, NativePanelLayout> local = NativeGlassGroups.capture(
                (x, y) -> {
                    // The candidate is recorded before the lookup, so cells that turn out not to
                    // join still fall inside the bounds.
                    net.minecraft.core.BlockPos candidate = pos.relative(right, x).above(y);
                    dependencies.include(candidate);
                    return cell(level, candidate);
                },
                0,
                0,
                false,
                (a, b) -> NativeTextureJoins.edge(
                        host,
                        pos.relative(right, (int) (a >> 32)).above((int) (long) a),
                        pos.relative(right, (int) (b >> 32)).above((int) (long) b)));
        Map<Long, NativePanelLayout> world = new HashMap<>();
        for (Map.Entry<Long, NativePanelLayout> entry : local.entrySet()) {
            long key = entry.getKey();
            // The arithmetic shift recovers the signed horizontal offset, and the int cast keeps
            // the low 32 bits as the signed vertical offset, the same decoding the edge callback
            // uses.
            world.put(pos.relative(right, (int) (key >> 32)).above((int) key).asLong(), entry.getValue());
        }
        // The Group keeps its own copy of the map and is capped once it holds 4096 cells.
        Group next = new Group(world);
        List<NativeGlassEntity> members = new ArrayList<>();
        for (long key : world.keySet()) {
            net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.of(key);
            if (NativeFluidWorld.loaded(level, at)
                    && level.getBlockEntity(at) instanceof NativeGlassEntity member) {
                members.add(member);
            }
        }
        // When the members cannot share one group, only the host is observed and linked, and the
        // other members keep their current groups.
        boolean shared = NativeTextureJoins.shareable(host, members);
        boolean admitted = NativeJoinDependencies.observe(shared ? members : List.of(host), 0, dependencies, next);
        // A refused group is still stored on the host, but this call returns UNIT for it.
        if (!admitted) {
            host.group = next;
            return NativePanelLayout.UNIT;
        }
        for (NativeGlassEntity member : members) {
            if (!shared && member != host) {
                continue;
            }
            member.group = next;
        }
        return world.getOrDefault(pos.asLong(), NativePanelLayout.UNIT);
    }

    /**
     * Decides whether frame logic treats next as connected: the texture edge must allow it, then
     * nearby diagonal walls are tried, then corner glass, flat walls and finally the same glass
     * block with equal rotation and depth.
     */
    private static boolean frameConnection(
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos owner, BlockState state, net.minecraft.core.BlockPos next) {
        if (level.getBlockEntity(owner) instanceof NativeGlassEntity root
                && !NativeTextureJoins.edge(root, owner, next)) {
            return false;
        }
        Direction normal = canonicalFacing(state);
        // Offsets -1, 0 and 1 along the normal are tried; the first non-porthole diagonal wall
        // that connects wins.
        for (int offset = -1; offset <= 1; offset++) {
            net.minecraft.core.BlockPos candidate = next.relative(normal, offset);
            if (NativeFluidWorld.loaded(level, candidate)
                    && level.getBlockState(candidate).getBlock() instanceof NativeDiagonalWallBlock block
                    && !block.isPorthole()
                    && connects(level, owner, state, candidate)) {
                return true;
            }
        }
        // The diagonal search runs even when next is unloaded, since its candidates may be loaded;
        // the remaining checks read next itself.
        if (!NativeFluidWorld.loaded(level, next)) {
            return false;
        }
        BlockState other = level.getBlockState(next);
        if (other.getBlock() instanceof NativeCornerGlassBlock corner) {
            return corner.joinsStraight(level, next, other, owner, state);
        }
        if (other.getBlock() instanceof NativeFlatWallBlock) {
            return connects(level, owner, state, next);
        }
        return state.is(other.getBlock())
                && enabled(level, next)
                && other.getValue(NativeGlassBlock.ROTATED).equals(state.getValue(NativeGlassBlock.ROTATED))
                && other.getValue(NativeGlassBlock.DEPTH).equals(state.getValue(NativeGlassBlock.DEPTH));
    }

    /**
     * Returns the authored frame mask: 0 when a corner is present, the panel is unframed or any
     * frame override (front, interior, exterior choice, tile) is set; 15, all four edges, when
     * joining is off; otherwise the connection bits from neighbours.
     */
    private static int authored(NativeGlassEntity host, PanelCornerGeometry.FlatCorner corner) {
        ProgrammableGlassSettings g = host.settings().glass();
        FrameSettings f = host.settings().frames();
        if (corner != null
                || !g.framed
                || f.front >= 0
                || f.interior >= 0
                || f.exteriorChoice() >= 0
                || f.tile) {
            return 0;
        }
        if (!g.join) {
            return 15;
        }
        Direction right = canonicalFacing(host.getBlockState()).getClockWise();
        GlassConnections c = GlassConnections.calculate((x, y) -> frameConnection(
                host.getLevel(), host.getBlockPos(), host.getBlockState(), host.getBlockPos().relative(right, x).above(y)));
        // Bits 1, 2, 4 and 8 are left, right, bottom and top, and 16 to 128 are the inner corners;
        // for example left and top connected with no inner corners gives 9.
        return (c.left ? 1 : 0)
                | (c.right ? 2 : 0)
                | (c.bottom ? 4 : 0)
                | (c.top ? 8 : 0)
                | (c.innerBottomLeft ? 16 : 0)
                | (c.innerBottomRight ? 32 : 0)
                | (c.innerTopLeft ? 64 : 0)
                | (c.innerTopRight ? 128 : 0);
    }

    /**
     * Starts from the group's outer contour mask, or 0xF when joining is off, then clears the left
     * (1) or right (2) bit where adjacent corner glass joins; a joining corner on the right turns
     * 0xF into 0xD.
     */
    private static int frameContour(NativeGlassEntity host, Direction right) {
        if (!host.settings().glass().join || host.textureJoin().direction == 0) {
            return 0xF;
        }
        net.minecraft.core.BlockPos pos = host.getBlockPos();
        net.minecraft.world.level.Level level = host.getLevel();
        int mask = NativeGlassGroups.contour((x, y) -> cell(level, pos.relative(right, x).above(y)), 0, 0,
                (a, b) -> NativeTextureJoins.edge(
                        host,
                        pos.relative(right, (int) (a >> 32)).above((int) (long) a),
                        pos.relative(right, (int) (b >> 32)).above((int) (long) b)));
        for (int offset : new int[] {-1, 1}) {
            net.minecraft.core.BlockPos next = pos.relative(right, offset);
            if (NativeFluidWorld.loaded(level, next)
                    && level.getBlockState(next).getBlock() instanceof NativeCornerGlassBlock
                    && frameConnection(level, pos, host.getBlockState(), next)) {
                mask &= ~(offset < 0 ? 1 : 2);
            }
        }
        return mask;
    }

    /**
     * Recomputes and publishes the entity's visual and geometry, and does nothing while
     * NativeFluidWorld does not report the entity installed.
     */
    public static void refresh(NativeGlassEntity host) {
        if (!NativeFluidWorld.installed(host)) {
            return;
        }
        // Size is resolved before either path reads settings().glass().size into the pose.
        host.resolveSize();
        // Unavailable entities and corner glass publish the unjoined straight form.
        if (!host.available() || host.getBlockState().getBlock() instanceof NativeCornerGlassBlock) {
            host.publishLocal(straight(host), false);
            return;
        }
        BlockState state = host.getBlockState();
        NativeGlassSettings settings = host.settings();
        Direction face = facing(host);
        double near = nearAt(host.getLevel(), host.getBlockPos(), state);
        PanelCornerGeometry.FlatCorner corner = corner(host.getLevel(), host.getBlockPos(), state);
        NativeFlatGlassVisual.Contact contact = corner == null
                ? null
                : new NativeFlatGlassVisual.Contact(
                corner.frontArm,
                corner.backArm,
                corner.frontRight,
                corner.backRight,
                corner.straightLeft,
                corner.straightRight);
        Direction right = canonicalFacing(state).getClockWise();
        NativeFlatGlassVisual visual = new NativeFlatGlassVisual(
                settings,
                new FlatGlassPolicy.Pose(
                        state.getValue(NativeGlassBlock.ROTATED),
                        state.getValue(NativeGlassBlock.DEPTH),
                        settings.glass().size),
                layout(host),
                authored(host, corner),
                frameContour(host, right),
                contact,
                face,
                near,
                false);
        // The old geometry snapshot is reused when facing, near and the current visual's contact
        // all match, so geometry is rebuilt only when these shape inputs change.
        NativeGlassGeometry.Snapshot old = host.publication().geometry();
        NativeGlassGeometry.Snapshot geometry = old.scalar().facing == face.get3DDataValue()
                && old.scalar().near == near
                && Objects.equals(host.visual().contact(), contact)
                ? old
                : NativeGlassGeometry.build(face, near, corner);
        host.publishLocal(new NativeGlassEntity.Publication(settings, geometry, visual), false);
    }

    /**
     * Chooses rotation and depth for newly placed glass from the clicked block and the hit
     * position.
     */
    public static BlockState placement(NativeGlassBlock block, BlockPlaceContext context) {
        // The support is the block whose face was clicked.
        net.minecraft.core.BlockPos support =
                context.getClickedPos().relative(context.getClickedFace().getOpposite());
        BlockState clicked = context.getLevel().getBlockState(support);
        net.minecraft.world.phys.Vec3 hit = NativePlacementHit.hit(context);
        FlatGlassPolicy.Pose pose;
        // The top or bottom face of a non-porthole diagonal wall outside mode 2 snaps the glass to
        // the wall's end: DiagonalWallGeometry gives the near plane at height 1 for the top face
        // or 0 for the bottom, scaled to sixteenths.
        if (clicked.getBlock() instanceof NativeDiagonalWallBlock diagonal && !diagonal.isPorthole()
                && context.getClickedFace().getAxis() == Direction.Axis.Y
                && NativeDiagonalWallTopology.mode(context.getLevel(), support) != 2) {
            int mode = NativeDiagonalWallTopology.mode(context.getLevel(), support);
            pose = FlatGlassPolicy.diagonalEndpoint(
                    clicked.getValue(NativePanelBlock.FACING).get3DDataValue(),
                    16.0
                            * DiagonalWallGeometry.near(
                            mode,
                            clicked.getValue(NativeDiagonalWallBlock.INVERTED),
                            context.getClickedFace() == Direction.UP ? 1.0 : 0.0));
        } else {
            // Otherwise rotation comes from the player's horizontal axis, the rotation of clicked
            // glass of this block (1 or 0, or -1 for any other block) and the hit x and z.
            pose = FlatGlassPolicy.placement(
                    context.getHorizontalDirection().getAxis() == Direction.Axis.X,
                    clicked.is(block)
                            ? clicked.getValue(NativeGlassBlock.ROTATED) ? 1 : 0
                            : -1,
                    (float) hit.x,
                    (float) hit.z);
            // When the new block does not replace the clicked one, depth is recomputed from the
            // clicked face and hit, keeping rotation and size.
            if (!context.replacingClickedOnBlock()) {
                pose = new FlatGlassPolicy.Pose(
                        pose.rotated,
                        PanelDepthPolicy.fromPlacement(
                                pose.rotated ? 5 : 2,
                                context.getClickedFace().get3DDataValue(),
                                (float) hit.x,
                                (float) hit.z),
                        pose.size);
            }
        }
        // Only rotation and depth reach the block state; pose.size is not stored here.
        return block.defaultBlockState()
                .setValue(NativeGlassBlock.ROTATED, pose.rotated)
                .setValue(NativeGlassBlock.DEPTH, pose.depth);
    }

    private NativeGlassService() {}

    /**
     * Shared join group: maps packed world positions to each cell's layout and is referenced from
     * the entities that adopted it.
     */
    static final class Group implements NativeJoinDependencies.Group {
        Map<Long, NativePanelLayout> layouts;
        /**
         * Set when the group holds 4096 or more cells; layout then stops treating compatible
         * outside neighbours as a reason to rebuild.
         */
        final boolean capped;
        boolean valid = true;
        /**
         * Set once the stale group has queued its members, so that queueing happens once per
         * group.
         */
        boolean queued;

        @Override
        public int retainedCells() {
            return layouts.size();
        }

        /**
         * Dropping the layouts as well as the flag makes a held reference yield UNIT for every
         * cell and report zero retained cells.
         */
        @Override
        public void invalidateDependency() {
            valid = false;
            layouts = Map.of();
        }

        Group(Map<Long, NativePanelLayout> layouts) {
            // Map.copyOf makes an immutable copy, so later changes to the caller's map do not leak
            // in, and it rejects null keys or values.
            this.layouts = Map.copyOf(layouts);
            this.capped = layouts.size() >= 4096;
        }
    }
}
