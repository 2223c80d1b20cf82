/*
 * Caches the joined panel layouts that flat walls use for material texture stitching and for
 * porthole apertures, with one mode for each. `layout` and `aperture` send diagonal walls to
 * `NativeDiagonalLayouts`; other walls go through `query`. `query` returns the host's entry from a
 * cached `Group` while that group stays valid, and otherwise calls `capture`. `capture` floods out
 * to compatible neighbours and stores the new `Group` on the root, and on every member when the
 * group can be shared. A group can be invalidated from outside, through `invalidate` or
 * `invalidateDependency`. After that, the next query queues the old members for a refresh once and
 * then rebuilds.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.NativeJoinDependencies;
import com.evmevel.neoforge.NativeTextureJoins;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.surface.TextureJoinSettings;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeWallLayouts {
    /**
     * One capture result that its members may share, with layouts keyed by `BlockPos.asLong`.
     * `capped` is the capture's capped flag, which makes `membershipValid` ignore compatible
     * neighbours outside the group. `queued` makes the requeue of old members in `query` happen at
     * most once.
     */
    static final class Group implements NativeJoinDependencies.Group {
        final NativePanelGroups.Mode mode;
        Map<Long, NativePanelLayout> layouts;
        final boolean capped;
        boolean valid = true;
        boolean queued;

        @Override
        public int retainedCells() {
            // Counts the cached cells, so it reports 0 once `invalidateDependency` has emptied the
            // map.
            return layouts.size();
        }

        @Override
        public void invalidateDependency() {
            // Clearing the map also empties the key loop in `query`, so an invalidation from this
            // path queues no old members.
            valid = false;
            layouts = Map.of();
        }

        Group(NativePanelGroups.Mode mode, Map<Long, NativePanelLayout> layouts, boolean capped) {
            this.mode = mode;
            this.layouts = layouts;
            this.capped = capped;
        }
    }

    public static void invalidate(NativeWallEntity host) {
        // Reports the change at this position to the dependency tracker, then flags the host's
        // cached groups as stale. Their layouts are kept, so the next query can still queue the
        // members they list.
        NativeJoinDependencies.changed(host.getLevel(), host.getBlockPos());
        if (host.textureGroup != null) host.textureGroup.valid = false;
        if (host.apertureGroup != null) host.apertureGroup.valid = false;
        if (host.glassGroup != null) host.glassGroup.valid = false;
    }

    public static void invalidateAt(Level level, BlockPos pos) {
        // The load check comes before `getBlockEntity`, so unloaded positions are skipped.
        if (NativeFluidWorld.loaded(level, pos)
                && level.getBlockEntity(pos) instanceof NativeWallEntity host) {
            invalidate(host);
        }
    }

    private static Group group(NativeWallEntity host, NativePanelGroups.Mode mode) {
        // Any mode other than MATERIAL reads or writes the aperture slot, so the pair of helpers
        // covers both modes with two fields.
        return mode == NativePanelGroups.Mode.MATERIAL
                ? host.textureGroup : host.apertureGroup;
    }

    private static void group(NativeWallEntity host,
                              NativePanelGroups.Mode mode, Group group) {
        if (mode == NativePanelGroups.Mode.MATERIAL) host.textureGroup = group;
        else host.apertureGroup = group;
    }

    // --- Queries (client only) ---
    static NativePanelLayout layout(NativeWallEntity host) {
        // Diagonal walls have their own layout logic; every other wall uses the cached material
        // join group.
        return host.getBlockState().getBlock() instanceof NativeDiagonalWallBlock
                ? NativeDiagonalLayouts.layout(host)
                : query(host, NativePanelGroups.Mode.MATERIAL);
    }

    static NativePortholeLayout aperture(NativeWallEntity host) {
        if (host.getBlockState().getBlock() instanceof NativeDiagonalWallBlock)
            return NativeDiagonalLayouts.aperture(host);
        int shape = host.wallSettings().portholeShape;
        // Full-depth flat walls get a border of 1, and every other wall gets 0.
        int border = host.getBlockState().getBlock()
                instanceof NativeFlatWallBlock block && block.isFullDepth() ? 1 : 0;
        // `query` runs before the client and porthole checks, so its invalidation, clearing and
        // capture effects happen even when the unit layout is returned.
        NativePanelLayout pane =
                query(host, NativePanelGroups.Mode.APERTURE);
        Level level = host.getLevel();
        if (level == null || !level.isClientSide || !host.isPorthole()
                || !host.wallSettings().joinPortholes) {
            return NativePortholeLayout.unit(shape, border);
        }
        Direction right = host.getBlockState()
                .getValue(NativeFlatWallBlock.FACING).getClockWise();
        BlockPos pos = host.getBlockPos();
        // The mask takes neighbours around this position in the wall plane, built from `right`,
        // that are aperture-compatible and share a texture edge with this host.
        int mask = NativePanelGroups.neighborMask(pos, right, candidate ->
                compatible(host, candidate,
                        NativePanelGroups.Mode.APERTURE) != null
                        && NativeTextureJoins.edge(host, pos, candidate));
        return NativePortholeLayout.contacts(pane, shape, mask, border);
    }

    private static NativePanelLayout query(NativeWallEntity host,
                                           NativePanelGroups.Mode mode) {
        Level level = host.getLevel();
        // Off the client, or with no level, nothing is cached and every panel renders as a single
        // unit.
        if (level == null || !level.isClientSide) return NativePanelLayout.UNIT;
        Group old = group(host, mode);
        // A group can look valid while a direct neighbour has changed membership, so membership is
        // checked again on each query.
        if (old != null && old.valid && !membershipValid(host, old))
            old.valid = false;
        if (old != null && !old.valid && !old.queued) {
            // Every member of the stale group is queued once, so members untouched by the change
            // also rebuild.
            old.queued = true;
            // Resolves dependency changes that do not directly touch this member.
            for (long packed : old.layouts.keySet()) {
                BlockPos pos = BlockPos.of(packed);
                if (NativeFluidWorld.loaded(level, pos)
                        && level.getBlockEntity(pos)
                        instanceof NativeWallEntity member) {
                    NativeFluidWorld.queue(member);
                }
            }
        }
        // Material stitching needs a nonzero layout and join direction. Aperture stitching needs a
        // porthole that has `joinPortholes` set.
        boolean enabled = mode == NativePanelGroups.Mode.MATERIAL
                ? host.settings().layout != 0
                && host.textureJoin().direction != 0
                : host.isPorthole() && host.wallSettings().joinPortholes;
        if (!enabled) {
            group(host, mode, null); // disabled stitching stays local to the panel
            return NativePanelLayout.UNIT;
        }
        if (old != null && old.valid) {
            // A host that is missing from the valid group's keys falls back to the unit layout.
            return old.layouts.getOrDefault(host.getBlockPos().asLong(), NativePanelLayout.UNIT);
        }
        return capture(host, mode);
    }

    private static boolean membershipValid(NativeWallEntity root,
                                           Group group) {
        // Checks right, left, up and down. Take a neighbour that is in the group but no longer
        // compatible: the group is stale. Take a compatible neighbour that is missing from an
        // uncapped group: the group is stale too. A capped group accepts missing compatible
        // neighbours.
        Direction right = root.getBlockState().getValue(NativeFlatWallBlock.FACING)
                .getClockWise();
        BlockPos pos = root.getBlockPos();
        for (Direction direction : new Direction[] {
                right, right.getOpposite(), Direction.UP, Direction.DOWN
        }) {
            BlockPos next = pos.relative(direction);
            boolean contains = group.layouts.containsKey(next.asLong());
            boolean compatible = compatible(root, next, group.mode) != null
                    && NativeTextureJoins.edge(root, pos, next);
            if (contains && !compatible || !contains && compatible && !group.capped) {
                return false;
            }
        }
        return true;
    }

    private static NativeWallEntity compatible(NativeWallEntity root,
                                               BlockPos pos,
                                               NativePanelGroups.Mode mode) {
        Level level = root.getLevel();
        // Returns the neighbour entity when it can join the root in this mode, and null otherwise.
        // The neighbour must be loaded, the same flat-wall block, not removed, and have a nonzero
        // join direction. It must also share the root's facing, a matching panel depth, and the
        // settings that the mode compares. The root's own join direction is not checked here.
        if (!NativeFluidWorld.loaded(level, pos)) return null;
        BlockState state = level.getBlockState(pos);
        BlockState base = root.getBlockState();
        if (!(base.getBlock() instanceof NativeFlatWallBlock)
                || state.getBlock() != base.getBlock()
                || !(level.getBlockEntity(pos)
                instanceof NativeWallEntity other) || other.isRemoved()) {
            return null;
        }
        if (other.textureJoin().direction == 0) return null;
        if (state.getValue(NativeFlatWallBlock.FACING)
                != base.getValue(NativeFlatWallBlock.FACING)
                || !TextureJoinSettings.samePanelDepth(
                ((NativeFlatWallBlock) base.getBlock()).isFullDepth(),
                state.getValue(NativeFlatWallBlock.DEPTH),
                base.getValue(NativeFlatWallBlock.DEPTH))) {
            return null;
        }
        return mode.sameSettings(
                root.settings().mainTexture, root.settings().layout,
                root.wallSettings().joinPortholes,
                root.wallSettings().portholeShape,
                other.settings().mainTexture, other.settings().layout,
                other.wallSettings().joinPortholes,
                other.wallSettings().portholeShape) ? other : null;
    }

    private static NativePanelLayout capture(NativeWallEntity root,
                                             NativePanelGroups.Mode mode) {
        Direction right = root.getBlockState().getValue(NativeFlatWallBlock.FACING)
                .getClockWise();
        // `dependencies` grows to hold every position probed, by both the member test and the edge
        // test. Rejected neighbours are therefore tracked too, so a change there can reach this
        // group.
        NativeJoinDependencies.Bounds dependencies =
                new NativeJoinDependencies.Bounds();
        dependencies.include(root.getBlockPos());
        NativePanelGroups.Capture<NativeWallEntity> captured =
                NativePanelGroups.capture(root.getBlockPos(), right, root, pos -> {
                    dependencies.include(pos);
                    return compatible(root, pos, mode);
                }, (from, next) -> {
                    dependencies.include(next);
                    return NativeTextureJoins.edge(root, from, next);
                });
        // The new group starts valid.
        Group group = new Group(mode, captured.layouts(), captured.capped());
        boolean shared = NativeTextureJoins.shareable(root, captured.members().values());
        // A shareable group registers every member with the tracker; an unshareable one registers
        // only the root.
        boolean admitted = NativeJoinDependencies.observe(
                shared ? captured.members().values() : List.of(root),
                mode.ordinal(), dependencies, group);
        // When the tracker does not admit the group, it is still stored on the root, but this call
        // returns the unit layout.
        if (!admitted) {
            group(root, mode, group);
            return NativePanelLayout.UNIT;
        }
        for (Map.Entry<BlockPos, NativeWallEntity> entry
                : captured.members().entrySet()) {
            NativeWallEntity member = entry.getValue();
            // An unshareable group is only cached on the root.
            if (!shared && member != root) continue;
            group(member, mode, group);
            // Other members are queued so that they pick up the shared layout. This is skipped
            // once the group has already been invalidated.
            if (member != root && group.valid) NativeFluidWorld.queue(member);
        }
        // Looks up the root's own entry in the freshly captured layouts.
        return captured.layouts().get(root.getBlockPos().asLong());
    }

    /** True when the position joins this host's layout. */
    public static boolean joined(NativeWallEntity root, BlockPos next) {
        // Flat walls count only material compatibility here, without the texture-edge test used
        // during capture.
        return root.getBlockState().getBlock() instanceof NativeDiagonalWallBlock
                ? NativeDiagonalLayouts.joined(root, next)
                : compatible(root, next, NativePanelGroups.Mode.MATERIAL) != null;
    }

    private NativeWallLayouts() {
    }
}
