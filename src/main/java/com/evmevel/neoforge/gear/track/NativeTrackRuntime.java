/*
 * Server-side grouping of adjacent Track blocks that share mount, style and facing. tick throttles
 * by nextCheck and rebuilds when the track is pending, leads its group or has lost its leader.
 * around asks a block and its six neighbours to rebuild after a change. rebuild flood-fills the
 * group, runs TrackTopology.analyze in mount-relative cells and installs each part's appearance
 * key and the shared leader, or resets every affected entity with an error.
 */
package com.evmevel.neoforge.gear.track;

import com.evmevel.gear.track.core.TrackMounting;
import com.evmevel.gear.track.core.TrackTopology;
import com.evmevel.gear.track.core.TrackVisualState;
import com.evmevel.neoforge.gear.NativeGearBlock;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearFormation;
import com.evmevel.neoforge.gear.NativeGearOrientation;
import com.evmevel.neoforge.landing.NativeSlabSupport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeTrackRuntime {
    /**
     * The order fixes the bits of the sides mask: north 0, east 1, south 2, west 3.
     */
    private static final Direction[] SIDES = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };

    private static NativeTrackEntity at(Level world, BlockPos position) {
        return NativeGearFormation.loaded(world, position)
                && world.getBlockEntity(position) instanceof NativeTrackEntity value ? value : null;
    }

    /**
     * Moves one block along a horizontal direction rotated into the mount's frame.
     */
    private static BlockPos step(BlockPos origin, Direction mount, Direction horizontal) {
        return origin.offset(NativeGearOrientation.vector(mount, new BlockPos(horizontal.getNormal())));
    }

    public static void tick(Level world, BlockPos position, BlockState state, NativeGearEntity entity) {
        NativeGearEntity.tick(world, position, state, entity);
        // Runs only on the server for non-inert tracks whose formation is ready.
        if (!(world instanceof ServerLevel) || !(entity instanceof NativeTrackEntity track)
                || track.inert() || !track.formationReady()) {
            return;
        }

        var time = world.getGameTime();
        if (time < track.nextCheck()) {
            return;
        }

        // The leader rechecks its group; others rebuild only when their leader is gone
        if (track.trackPending() || track.trackLeader() == null || track.trackLeader().equals(position)
                || at(world, track.trackLeader()) == null) {
            rebuild(track);
        }
    }

    public static void around(Level world, BlockPos position) {
        if (world.isClientSide) {
            return;
        }
        var track = at(world, position);
        if (track != null) {
            track.requestRebuild();
        }
        // Covers all six directions, including up and down.
        for (var direction : Direction.values()) {
            track = at(world, position.relative(direction));
            if (track != null) {
                track.requestRebuild();
            }
        }
    }

    public static void rebuild(NativeTrackEntity origin) {
        var world = origin.getLevel();
        // Only runs on the server thread and only while origin is still the entity at its
        // position.
        if (!(world instanceof ServerLevel server) || !server.getServer().isSameThread()
                || at(world, origin.getBlockPos()) != origin) {
            return;
        }
        var originPos = origin.getBlockPos();
        var mount = origin.mount();
        var facing = origin.getBlockState().getValue(NativeGearBlock.FACING);
        var positions = new LinkedHashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        var nodes = new ArrayList<TrackTopology.Node>();
        queue.add(originPos);
        positions.add(originPos);
        var error = "";
        // Breadth-first flood fill that stops at the first error.
        while (!queue.isEmpty() && error.isEmpty()) {
            var current = queue.removeFirst();
            // Cells are origin-relative with the mount rotation undone, so analysis sees the same
            // layout for every mount.
            var position = NativeGearOrientation.inverse(mount, current.subtract(originPos));
            nodes.add(new TrackTopology.Node(
                    new TrackTopology.Cell(position.getX(), position.getY(), position.getZ()),
                    origin.style(), TrackTopology.Facing.valueOf(facing.name())));

            for (var side : SIDES) {
                var next = step(current, mount, side);
                if (!NativeGearFormation.loaded(world, next)) {
                    error = "Load the complete Track boundary";
                    break;
                }

                var value = at(world, next);
                // Neighbours join only with the same mount, style and facing.
                if (value == null || value.mount() != mount || value.style() != origin.style()
                        || value.getBlockState().getValue(NativeGearBlock.FACING) != facing) {
                    continue;
                }

                if (!positions.add(next)) {
                    continue;
                }

                // The count includes the origin, so the 65th distinct position fails the group.
                if (positions.size() > 64) {
                    error = "More than 64 connected Tracks";
                    break;
                }
                queue.add(next);
            }
        }

        // Former members of these tracks must be reset as well
        var affected = new LinkedHashSet<>(positions);
        for (var position : positions) {
            var old = at(world, position);
            if (old != null) {
                affected.addAll(old.trackMembers());
            }
        }

        // Analysis runs only when the flood fill finished without error.
        var result = error.isEmpty() ? TrackTopology.analyze(nodes) : null;
        if (result == null || !result.isValid()) {
            for (var position : affected) {
                var entity = at(world, position);
                if (entity != null) {
                    // On failure every affected entity is reset with key 16, no leader, and the
                    // flood or analysis error.
                    entity.installTrack(16, null, List.of(), false,
                            result == null ? error : result.error());
                }
            }
            return;
        }

        var assembly = result.assembly();
        // Maps the leader cell back to world space with the forward rotation.
        var leader = originPos.offset(NativeGearOrientation.vector(mount,
                new BlockPos(assembly.leader().x, assembly.leader().y, assembly.leader().z)));
        var supportedLeader = false;
        for (var position : positions) {
            // True when any group position has overhead support or a slab beside it.
            supportedLeader |= overhead(world, position, mount) || sides(world, position, mount, false) != 0;
        }
        var members = List.copyOf(positions);
        for (var position : affected) {
            // Former members not in the new group are reset with a topology-changed error.
            if (!positions.contains(position)) {
                var entity = at(world, position);
                if (entity != null) {
                    entity.installTrack(16, null, List.of(), false, "Topology changed");
                }
            }
        }
        for (var part : assembly.parts()) {
            var cell = part.cell();
            var position = originPos.offset(NativeGearOrientation.vector(mount,
                    new BlockPos(cell.x, cell.y, cell.z)));
            var entity = at(world, position);
            if (entity == null) {
                continue;
            }

            var outside = position.relative(mount.getOpposite());
            var attachment = TrackVisualState.Mount.NONE;
            // Overhead support gives SOCKET under an arm gear, TOP_HIGH under a top slab, else
            // TOP; otherwise the leader gets SOCKET only when nothing in the group is supported.
            if (overhead(world, position, mount)) {
                var arm = NativeGearFormation.at(world, outside);
                attachment = arm != null && arm.definition().arm()
                        ? TrackVisualState.Mount.SOCKET
                        : NativeSlabSupport.top(world.getBlockState(outside))
                                ? TrackVisualState.Mount.TOP_HIGH
                                : TrackVisualState.Mount.TOP;
            } else if (position.equals(leader) && !supportedLeader) {
                attachment = TrackVisualState.Mount.SOCKET;
            }
            var appearance = new TrackVisualState(part.beltMask(), attachment,
                    sides(world, position, mount, false),
                    part.chassisMask() & ~part.beltMask() & 0xa,
                    sides(world, position, mount, true));
            // Only the leader receives the member list; all parts get the shared leader and
            // completion.
            entity.installTrack(appearance.key(), leader,
                    position.equals(leader) ? members : List.of(), true, "");
        }
    }

    /**
     * Support is judged from the block on the side opposite the mount, which must be loaded.
     */
    private static boolean overhead(Level world, BlockPos position, Direction mount) {
        var outside = position.relative(mount.getOpposite());
        return NativeGearFormation.loaded(world, outside)
                && TrackMounting.acceptsOverhead(world.getBlockState(outside).isAir());
    }

    /**
     * Builds a 4-bit mask with bit n set when the SIDES[n] neighbour is a slab (a bottom slab when
     * bottom is true); unloaded neighbours count as absent, e.g. slabs east and west give 10.
     */
    private static int sides(Level world, BlockPos position, Direction mount, boolean bottom) {
        var values = 0;
        for (var n = 0; n < 4; n++) {
            var neighbor = step(position, mount, SIDES[n]);
            if (!NativeGearFormation.loaded(world, neighbor)) {
                continue;
            }

            var state = world.getBlockState(neighbor);
            if (NativeSlabSupport.slab(state) && (!bottom || NativeSlabSupport.bottom(state))) {
                values |= 1 << n;
            }
        }
        return values;
    }

    private NativeTrackRuntime() {
    }
}
