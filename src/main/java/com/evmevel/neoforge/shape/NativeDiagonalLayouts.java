/*
 * Computes how diagonal wall panels join into groups, and which layout each panel gets, for
 * texture, aperture (porthole) and glass joins. A breadth-first capture walks from one panel
 * through compatible neighbours, gathering up to 4096 members. It then partitions them into
 * per-position layouts, using axes taken from the group's smallest position. On the client, query
 * caches the result as a Group stored on members for each mode, rechecks cached membership against
 * the root's neighbours, and queues affected members through NativeFluidWorld when a group becomes
 * invalid or changes. Access lets the same capture run against a live Level or any other source of
 * members.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.NativeJoinDependencies;
import com.evmevel.neoforge.NativeTextureJoins;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.DiagonalPanelContact;
import com.evmevel.surface.TextureJoinSettings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

final class NativeDiagonalLayouts {
    /**
     * Lookups the join logic needs, keyed by position or by member, so capture and compatible can
     * run against a live level or another member source; glass, playback and textureJoin fall back
     * to fresh or default settings when not overridden.
     */
    interface Access<M> {
        boolean loaded(BlockPos pos);

        M member(BlockPos pos);

        BlockState state(BlockPos pos);

        BlockState localState(M member);

        WallSettings settings(M member);

        int mainTexture(M member);

        int textureLayout(M member);

        boolean solid(BlockPos pos, M member);

        default PanelGlassSettings glass(M member) { return PanelGlassSettings.fresh(); }

        default PanelPlayback playback(M member) { return PanelPlayback.DEFAULT; }
        default TextureJoinSettings textureJoin(M member) { return TextureJoinSettings.DEFAULT; }
    }

    private record LevelAccess(Level level) implements Access<NativeWallEntity> {
        @Override public boolean loaded(BlockPos pos) { return NativeFluidWorld.loaded(level, pos); }
        /**
         * A removed block entity counts as no member, so compatible rejects that position.
         */
        @Override public NativeWallEntity member(BlockPos pos) { return level.getBlockEntity(pos) instanceof NativeWallEntity host && !host.isRemoved() ? host : null; }
        @Override public BlockState state(BlockPos pos) { return level.getBlockState(pos); }
        @Override public BlockState localState(NativeWallEntity host) { return host.getBlockState(); }
        @Override public WallSettings settings(NativeWallEntity host) { return host.wallSettings(); }
        @Override public int mainTexture(NativeWallEntity host) { return host.settings().mainTexture; }
        @Override public int textureLayout(NativeWallEntity host) { return host.settings().layout; }
        @Override public TextureJoinSettings textureJoin(NativeWallEntity host) { return host.textureJoin(); }
        @Override public PanelGlassSettings glass(NativeWallEntity host) { return host.panelGlassSettings(); }
        @Override public PanelPlayback playback(NativeWallEntity host) { return host.panelPlayback(); }
        /**
         * Solidity is judged from the host's own block state at the given position.
         */
        @Override public boolean solid(BlockPos pos, NativeWallEntity host) {
            return NativeDiagonalWallTopology.solid(level, pos, host.getBlockState());
        }
    }

    /**
     * members keeps visit order from the breadth-first walk; layouts is keyed by BlockPos.asLong;
     * capped is true when the walk reached 4096 members.
     */
    record Capture<M>(Map<BlockPos, M> members, Map<Long, NativePanelLayout> layouts, boolean capped) { }
    /**
     * Geometry mode from the member's halfHeight and fullWidth; two panels join only when their
     * modes match, and mode 2 swaps the row and normal directions used by candidates, contacts and
     * capture.
     */
    private static <M> int mode(Access<M> access, M member) {
        WallSettings settings = access.settings(member);
        return WallSettings.geometry(settings.halfHeight, settings.fullWidth);
    }

    /**
     * True when next passes the same pairwise material checks a capture uses; the root's
     * textureJoin connects rule is not applied here.
     */
    static boolean joined(NativeWallEntity root, BlockPos next) {
        return compatible(new LevelAccess(root.getLevel()), root.getBlockPos(), root, next,
                NativePanelGroups.Mode.MATERIAL) != null;
    }

    static NativePanelLayout layout(NativeWallEntity root) {
        return query(root, NativePanelGroups.Mode.MATERIAL);
    }

    /**
     * Reads the cached group for one mode; each mode has its own field, so material, aperture and
     * glass groups are tracked independently.
     */
    private static NativeWallLayouts.Group group(NativeWallEntity host, NativePanelGroups.Mode mode) {
        return switch (mode) {
            case MATERIAL -> host.textureGroup;
            case APERTURE -> host.apertureGroup;
            case GLASS -> host.glassGroup;
        };
    }

    /**
     * Stores or clears (with null) the cached group for one mode.
     */
    private static void group(
            NativeWallEntity host,
            NativePanelGroups.Mode mode,
            NativeWallLayouts.Group group) {
        switch (mode) {
            case MATERIAL -> host.textureGroup = group;
            case APERTURE -> host.apertureGroup = group;
            case GLASS -> host.glassGroup = group;
        }
    }

    /**
     * Glass layout for a panel; non-glass panels and panels without a level get a unit layout for
     * their pose mode.
     */
    static NativeDiagonalGlassLayout glass(NativeWallEntity root) {
        NativeDiagonalWallGeometry.Geometry geometry =
                (NativeDiagonalWallGeometry.Geometry) root.wallAppearance().geometry();
        int mode = geometry.pose().mode();
        if (!root.isGlass() || root.getLevel() == null) return NativeDiagonalGlassLayout.unit(mode);
        // The joined glass layout is only queried on the client and only when a glass material is
        // set (material >= 0); otherwise the capture starts from a single-panel layout.
        NativePanelLayout layout = root.getLevel().isClientSide
                && root.panelGlassSettings().material >= 0
                ? query(root, NativePanelGroups.Mode.GLASS)
                : NativePanelLayout.UNIT;
        return NativeDiagonalGlassLayout.capture(
                NativeDiagonalWallTopology.access(root.getLevel()),
                root.getBlockPos(), root.getBlockState(), layout);
    }

    /**
     * Porthole layout: a unit layout off the client, a solid unit layout for solid panels,
     * otherwise the joined pane layout combined with the neighbour contact mask.
     */
    static NativePortholeLayout aperture(NativeWallEntity root) {
        Level level = root.getLevel();
        int shape = root.wallSettings().portholeShape;
        if (level == null || !level.isClientSide) return NativePortholeLayout.unit(shape);
        LevelAccess access = new LevelAccess(level);
        boolean solid = access.solid(root.getBlockPos(), root);
        NativePanelLayout pane = query(root, NativePanelGroups.Mode.APERTURE);
        return solid ? NativePortholeLayout.solidUnit(shape)
                : NativePortholeLayout.contacts(
                        pane, shape, contacts(access, root.getBlockPos(), root), 0);
    }

    /**
     * Returns root's layout for the mode, reusing a valid cached group and otherwise capturing a
     * fresh group and attaching it to the members.
     */
    private static NativePanelLayout query(
            NativeWallEntity root, NativePanelGroups.Mode queryMode) {
        Level level = root.getLevel();
        // Server-side and detached entities never join.
        if (level == null || !level.isClientSide) return NativePanelLayout.UNIT;
    NativeWallLayouts.Group old = group(root, queryMode);
    // A group that still claims validity is rechecked against root's current neighbours; any
    // mismatch marks it invalid.
    if (old != null && old.valid && !membershipValid(root, old)) old.valid = false;
    // The queued flag makes an invalid group schedule its members for refresh only once, however
    // many members query it afterwards.
    if (old != null && !old.valid && !old.queued) {
        old.queued = true;
        for (long packed : old.layouts.keySet()) {
            BlockPos pos = BlockPos.of(packed);
            if (NativeFluidWorld.loaded(level, pos) && level.getBlockEntity(pos)
                    instanceof NativeWallEntity member) NativeFluidWorld.queue(member);
        }
    }
    // When joining is switched off for root in this mode, root drops its cached group and renders
    // as a single unit.
    switch (queryMode) {
        case MATERIAL -> { if (root.settings().layout == 0 || root.textureJoin().direction == 0) { group(root, queryMode, null); return NativePanelLayout.UNIT; } }
        case APERTURE -> { if (!root.wallSettings().joinPortholes || new LevelAccess(level).solid(root.getBlockPos(), root)) { group(root, queryMode, null); return NativePanelLayout.UNIT; } }
        case GLASS -> { if (root.panelGlassSettings().material < 0 || !root.panelGlassSettings().textureJoin) { group(root, queryMode, null); return NativePanelLayout.UNIT; } }
    }
    // A still-valid group answers directly; if root's position is missing from it, the result is
    // UNIT.
    if (old != null && old.valid) return old.layouts.getOrDefault(root.getBlockPos().asLong(), NativePanelLayout.UNIT);

    // Bounds collects the origin and every neighbour the capture examines, so the dependency
    // tracker can tell which positions affect this group.
    NativeJoinDependencies.Bounds dependencies =
            new NativeJoinDependencies.Bounds();
    Capture<NativeWallEntity> captured =
            capture(new LevelAccess(level), root.getBlockPos(), root, queryMode, dependencies);
    Map<BlockPos, NativeWallEntity> members = captured.members();
    Map<Long, NativePanelLayout> layouts = captured.layouts();
    NativeWallLayouts.Group group =
            new NativeWallLayouts.Group(queryMode, layouts, captured.capped());
    // When the members cannot share, only root is registered with the dependency tracker and only
    // root adopts the new group.
    boolean shared = NativeTextureJoins.shareable(root, members.values());
    boolean admitted = NativeJoinDependencies.observe(
            shared ? members.values() : List.of(root), queryMode.ordinal(), dependencies, group);
    if (!admitted) {
        group(root, queryMode, group);
        return NativePanelLayout.UNIT;
    }
    for (Map.Entry<BlockPos, NativeWallEntity> entry : members.entrySet()) {
        NativeWallEntity member = entry.getValue();
        // Without sharing, other members keep whatever group they already had.
        if (!shared && member != root) continue;
        NativeWallLayouts.Group previous = group(member, queryMode);
                    // A member moving out of another group invalidates that group and queues its
                    // former members that are outside the new group, so they recompute their own
                    // layouts; members of the new group are handled by this loop.
                    if (previous != null && previous != group) {
                        previous.valid = false;
                        for (long packed : previous.layouts.keySet()) {
                            BlockPos pos = BlockPos.of(packed);
                            if (!members.containsKey(pos) && NativeFluidWorld.loaded(level, pos)
                                    && level.getBlockEntity(pos)
                                            instanceof NativeWallEntity excluded)
                                NativeFluidWorld.queue(excluded);
                        }
                    }
        group(member, queryMode, group);
        // Other members are queued so they re-render with the new layout; root is not, since its
        // layout is returned below.
        if (member != root && group.valid) NativeFluidWorld.queue(member);
    }
    return layouts.getOrDefault(root.getBlockPos().asLong(), NativePanelLayout.UNIT);
}

/**
 * True when root's neighbours still agree with the cached group: every candidate the group
 * contains must still be compatible and edge-joined, and every compatible edge-joined candidate
 * must be in the group unless the group was capped, since a capped walk may have stopped before
 * reaching it.
 */
private static boolean membershipValid(
        NativeWallEntity root, NativeWallLayouts.Group group) {
    LevelAccess access = new LevelAccess(root.getLevel());
    for (BlockPos next : candidates(access, root.getBlockPos(), root)) {
        boolean contains = group.layouts.containsKey(next.asLong());
        boolean matches = compatible(
                access, root.getBlockPos(), root, next, group.mode) != null
                && NativeTextureJoins.edge(
                        root, root.getBlockPos(), next);
        if (contains && !matches
                || (!contains && matches && !group.capped)) return false;
    }
    return true;
}

    static <M> Capture<M> capture(Access<M> access, BlockPos origin, M root) {
        return capture(access, origin, root, NativePanelGroups.Mode.MATERIAL);
    }

    static <M> Capture<M> capture(
            Access<M> access, BlockPos origin, M root, NativePanelGroups.Mode queryMode) {
        return capture(access, origin, root, queryMode, null);
    }

    /**
     * Flood-fills the joinable panels reachable from origin and assigns each a layout; a null
     * dependencies skips bounds tracking, and an unloaded origin throws IllegalArgumentException.
     */
    static <M> Capture<M> capture(
            Access<M> access, BlockPos origin, M root,
            NativePanelGroups.Mode queryMode,
            NativeJoinDependencies.Bounds dependencies) {
        // Origin is recorded before the loaded check, so it is tracked even when the capture
        // throws.
        if (dependencies != null) dependencies.include(origin);
        if (!access.loaded(origin)) {
            throw new IllegalArgumentException("Loaded diagonal artwork root required");
        }
        Map<BlockPos, M> members = new LinkedHashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        members.put(origin, root);
        // groupingEnabled depends only on root, so when it is false the loop never runs and the
        // capture holds root alone.
        queue.add(origin);
        // Breadth-first flood over joinable neighbours, capped at 4096 members.
        while (groupingEnabled(access, origin, root, queryMode)
                && !queue.isEmpty() && members.size() < 4096) {
            BlockPos current = queue.removeFirst();
            M member = members.get(current);
            // Neighbours come from the current member and compatibility is checked against
            // current, so the group grows through chains of pairwise-compatible panels rather than
            // by matching root directly.
            for (BlockPos next : candidates(access, current, member)) {
                // Every examined neighbour is recorded, including rejected ones, because a change
                // there could make it join.
                if (dependencies != null) dependencies.include(next);
                // Visited positions are skipped, as are pairs that root's textureJoin settings do
                // not connect; that rule always uses root's settings, even deep in the walk.
                if (members.containsKey(next)
                        || !access.textureJoin(root).connects(
                                current.getX(), current.getY(),
                                current.getZ(), next.getX(),
                                next.getY(), next.getZ())) continue;
                M other = compatible(
                        access, current, member, next, queryMode);
                if (other == null) continue;
                members.put(next, other);
                queue.add(next);
                // Breaking ends only the neighbour loop; the while condition then stops the walk,
                // so members never exceeds 4096.
                if (members.size() >= 4096) break;
            }
        }

        // The basis comes from the smallest position rather than from root, so captures of the
        // same member set started from different members agree on the axes.
        BlockPos first = Collections.min(members.keySet());
        Direction basis = access.localState(members.get(first))
                .getValue(NativePanelBlock.FACING);
        Direction right = basis.getClockWise();
        // In mode 2 the vertical layout axis is the basis's opposite instead of world up, matching
        // the row direction used by candidates.
        boolean half = mode(access, root) == 2;
        Direction up = half ? basis.getOpposite() : Direction.UP;
        boolean capped = members.size() >= 4096;
        // Members facing the other way along the shared axis are flagged as flipped: horizontally
        // when their clockwise direction differs from right, and in mode 2 vertically when their
        // opposite differs from up. For example, with basis NORTH, right is EAST, and a
        // SOUTH-facing member has clockwise WEST, so it is flipped horizontally.
        Map<Long, NativePanelLayout> layouts = NativePanelGroups.partition(
                members.keySet(), right, up, capped,
                pos -> access.localState(members.get(pos))
                        .getValue(NativePanelBlock.FACING)
                        .getClockWise() != right,
                pos -> half && access.localState(members.get(pos))
                        .getValue(NativePanelBlock.FACING)
                        .getOpposite() != up);
        // A capped aperture group falls back to one unit layout per member.
        if (capped && queryMode == NativePanelGroups.Mode.APERTURE) {
            // Each unit layout keeps the same flip flags partition would have given that member.
            Map<Long, NativePanelLayout> reflected = new HashMap<>();
            for (Map.Entry<BlockPos, M> entry : members.entrySet()) {
                BlockState state = access.localState(entry.getValue());
                Direction face = state
                        .getValue(NativePanelBlock.FACING);
                reflected.put(entry.getKey().asLong(), new NativePanelLayout(
                        0, 0, 1, 1, face.getClockWise() != right,
                        half && face.getOpposite() != up));
            }
            layouts = Map.copyOf(reflected);
        }
        return new Capture<>(Collections.unmodifiableMap(members), layouts, capped);
    }

    /**
     * Walk gate judged from root alone: material needs a join direction, aperture needs porthole
     * joining on a non-solid root, and glass needs both a join direction and glass texture
     * joining.
     */
    private static <M> boolean groupingEnabled(
            Access<M> access, BlockPos origin, M root,
            NativePanelGroups.Mode mode) {
        return switch (mode) {
            case MATERIAL -> access.textureJoin(root).direction != 0;
            case APERTURE -> access.settings(root).joinPortholes
                    && !access.solid(origin, root);
            case GLASS -> access.textureJoin(root).direction != 0
                    && access.glass(root).textureJoin;
        };
    }

    /**
     * Returns eight positions: the two sideways neighbours along the facing's clockwise axis, then
     * three positions in each of the rows below and above, offset -1, 0 and +1 along the normal,
     * so panels stepping in or out diagonally are still reached.
     */
    private static <M> List<BlockPos> candidates(
            Access<M> access, BlockPos pos, M host) {
        Direction facing = access.localState(host)
                .getValue(NativePanelBlock.FACING);
        Direction right = facing.getClockWise();
        int mode = mode(access, host);
        List<BlockPos> result = new ArrayList<>(8);
        result.add(pos.relative(right));
        result.add(pos.relative(right.getOpposite()));
        // Example: facing NORTH outside mode 2 gives right EAST, row UP and normal SOUTH, so the
        // candidates are east, west, and the blocks below and above shifted one north, not at all,
        // or one south.
        Direction row = mode == 2 ? facing.getOpposite() : Direction.UP;
        Direction normal = mode == 2 ? Direction.UP : facing.getOpposite();
        for (boolean positive : new boolean[]{false, true}) {
            for (int offset = -1; offset <= 1; offset++) {
                result.add(pos.relative(row, positive ? 1 : -1).relative(normal, offset));
            }
        }
        return result;
    }

    /**
     * Returns the member at next when it joins the panel at rootPos in queryMode, else null; after
     * loading, block type and the neighbour's join direction, mode-specific settings must match,
     * facings must share an axis, geometry modes must match, and the panels must lie in one plane
     * or meet end to end one row apart.
     */
    private static <M> M compatible(
            Access<M> access, BlockPos rootPos, M root,
            BlockPos next, NativePanelGroups.Mode queryMode) {
        if (!access.loaded(next)) return null;
        BlockState a = access.localState(root), b = access.state(next);
        if (a.getBlock() != b.getBlock()) return null;
        M other = access.member(next);
        if (other == null || access.textureJoin(other).direction == 0) return null;
        if (queryMode == NativePanelGroups.Mode.MATERIAL) {
            if (access.mainTexture(root) != access.mainTexture(other)
                    || access.textureLayout(root) != access.textureLayout(other)
                    || access.settings(root).fill != access.settings(other).fill)
                return null;
        } else if (queryMode == NativePanelGroups.Mode.GLASS) {
            PanelGlassSettings ar = access.glass(root);
            PanelGlassSettings br = access.glass(other);
            // Only the neighbour's glass textureJoin flag is tested here; during a capture, root's
            // flag is gated by groupingEnabled.
            if (!br.textureJoin
                    || !sameGlassMaterial(ar.material, br.material)
                    || ar.tint != br.tint
                    || ar.textureLayout() != br.textureLayout()
                    || access.settings(root).fill != access.settings(other).fill)
                return null;
            // Materials in the Screens category also need identical playback settings to join.
            if (ar.material >= 0 && "Screens".equals(
                    ModernFinishCatalog.option(ar.material).category())
                    && !access.playback(root).equals(access.playback(other))) return null;
        } else {
            // Porthole joining needs both panels to allow it, the same shape and geometry flags,
            // and neither panel solid.
            WallSettings ar = access.settings(root);
            WallSettings br = access.settings(other);
            if (!ar.joinPortholes || !br.joinPortholes
                    || ar.portholeShape != br.portholeShape
                    || ar.halfHeight != br.halfHeight
                    || ar.fullWidth != br.fullWidth
                    || access.solid(rootPos, root) || access.solid(next, other)) return null;
        }
        Direction af = a.getValue(NativePanelBlock.FACING);
        Direction bf = b.getValue(NativePanelBlock.FACING);
        // Opposite facings share an axis, so mirrored panels can still join; bf != af tells
        // DiagonalPanelContact they face opposite ways.
        if (af.getAxis() != bf.getAxis()) return null;
        int mode = mode(access, root);
        if (mode != mode(access, other)) return null;
        // delta is measured from rootPos, which during a walk is the current member rather than
        // the capture origin.
        BlockPos delta = next.subtract(rootPos);
        boolean ai = a.getValue(NativeDiagonalWallBlock.INVERTED);
        boolean bi = b.getValue(NativeDiagonalWallBlock.INVERTED);
        // normal is delta's component along the direction opposite root's facing.
        double normal = NativeDiagonalWallTopology.axis(delta, af.getOpposite());
        if (DiagonalPanelContact.samePlane(
                mode, ai, bi, bf != af, delta.getY(), normal)) return other;
        // Otherwise the panels must sit exactly one row apart with no sideways offset, and
        // DiagonalPanelContact must confirm their ends meet; row > 0 marks the neighbour as being
        // in the upper row.
        int row = NativeDiagonalWallTopology.axis(
                delta, mode == 2 ? af.getOpposite() : Direction.UP);
        return Math.abs(row) == 1
                && NativeDiagonalWallTopology.axis(delta, af.getClockWise()) == 0
                && DiagonalPanelContact.endsMeet(
                        mode, ai, bi, bf != af, delta.getY(), normal, row > 0)
                ? other : null;
    }

    // Bit mask of joined aperture neighbours: 1 left, 2 right, 4 lower row, 8 upper row.
    static <M> int contacts(Access<M> access, BlockPos origin, M root) {
        Direction facing = access.localState(root)
                .getValue(NativePanelBlock.FACING);
        Direction right = facing.getClockWise();
        Direction row = mode(access, root) == 2 ? facing.getOpposite() : Direction.UP;
        Direction normal = mode(access, root) == 2 ? Direction.UP : facing.getOpposite();
        // Each bit is tested directly with compatible in aperture mode, independently of any
        // cached group. For example, a joined left neighbour plus a joined position above gives 1
        // | 8 = 9.
        int mask = 0;
        if (compatible(access, origin, root,
                origin.relative(right.getOpposite()), NativePanelGroups.Mode.APERTURE) != null) {
            mask |= 1;
        }
        if (compatible(access, origin, root, origin.relative(right),
                NativePanelGroups.Mode.APERTURE) != null) {
            mask |= 2;
        }
        // A row bit is set by the first compatible position among that row's three normal offsets,
        // and the break skips the rest; rows and normals follow the same directions as candidates.
        for (boolean upper : new boolean[]{false, true}) {
            for (int offset = -1; offset <= 1; offset++) {
                if (compatible(access, origin, root,
                        origin.relative(row, upper ? 1 : -1).relative(normal, offset),
                        NativePanelGroups.Mode.APERTURE) != null) {
                    mask |= upper ? 8 : 4;
                    break;
                }
            }
        }
        return mask;
    }

    /**
     * Equal ids always match; otherwise both ids must be nonnegative and map to the same stored
     * choice, so a negative id only matches itself.
     */
    private static boolean sameGlassMaterial(int a, int b) {
        return a == b || a >= 0 && b >= 0
                && ModernFinishCatalog.storedChoice(a)
                        == ModernFinishCatalog.storedChoice(b);
    }

    private NativeDiagonalLayouts() { }
}
