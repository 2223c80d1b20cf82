/*
 * Reserves and frees the world cells of a canopy footprint by placing or clearing helper blocks
 * whose anchor points back at a member. releaseOpen works only on an open or waiting canopy whose
 * publication draws, whose progress is 1 and which has geometry. It clears owned helper cells that
 * lie outside every drawn box and stores each cleared cell's footprint index in the member's
 * released set. restoreFootprint reverses this: it first checks that every released cell can be
 * placed, then writes helpers back, then empties the released sets, and it rolls back its own
 * placements if any step throws. World access goes through an Access, and WORLD adds the
 * seat-backrest sharing check.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.neoforge.seating.NativeSeatBackrests;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class NativeCanopyReservations {
    private NativeCanopyReservations() {
    }

    public interface Access {
        // World read/write hooks; the defaults only touch chunks that are loaded
        // and only from the server thread.
        default boolean loaded(NativeCanopyEntity owner, BlockPos position) {
            Level world = owner.getLevel();
            // Block coordinates shift right by 4 to give chunk coordinates, so x = 33 falls in
            // chunk 2 and x = -1 falls in chunk -1; getChunkNow returns null instead of loading
            // the chunk.
            return world instanceof ServerLevel level
                    && level.getServer().isSameThread()
                    && level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null;
        }

        default NativeCanopyEntity entity(NativeCanopyEntity owner, BlockPos position) {
            return loaded(owner, position) ? NativeCanopyLifecycle.at(owner.getLevel(), position) : null;
        }

        default BlockState state(NativeCanopyEntity owner, BlockPos position) {
            // This throws rather than return a default, so callers must check loaded first, as
            // available and the rollback both do.
            if (!loaded(owner, position))
                throw new IllegalStateException("Cold canopy reservation read");
            return owner.getLevel().getBlockState(position);
        }

        default boolean write(NativeCanopyEntity owner, BlockPos position, BlockState state) {
            // Flag 2 sends the change to clients; the result is false for an unloaded cell or when
            // setBlock reports no change.
            return loaded(owner, position) && owner.getLevel().setBlock(position, state, 2);
        }

        default boolean shared(NativeCanopyEntity owner, BlockPos position) {
            // With this default, only an override such as WORLD can mark a cell as shared.
            return false;
        }
    }

    public static final Access WORLD = new Access() {
        @Override
        public boolean shared(NativeCanopyEntity owner, BlockPos position) {
            // A shared cell counts as available, but restoreFootprint never writes a helper there
            // and never clears its released index.
            return NativeSeatBackrests.shared(owner, position);
        }
    };

    private static List<BlockPos> cells(NativeCanopyEntity member) {
        // The footprint is recomputed from the member's current kind, position, facing, settings
        // and links, and the released sets store indices into this list.
        return NativeCanopyFootprint.cells(member.kind(), member.getBlockPos(), member.facing(),
                member.settings(), member.links());
    }

    private static boolean released(NativeCanopyEntity member, List<BlockPos> cells, BlockPos position) {
        // indexOf gives -1 for a position outside the footprint.
        return member.links().released()
                .contains(cells.indexOf(position));
    }

    private static void release(NativeCanopyEntity member, List<BlockPos> cells, BlockPos position,
            boolean allow) {
        // A copy of the set is edited and then staged as new links.
        HashSet<Integer> values = new HashSet<>(member.links().released());
        int index = cells.indexOf(position);
        if (allow)
            values.add(index);
        else
            values.remove(index);
        member.stageLinks(member.links().withReleased(values));
    }

    private static boolean own(Access access, NativeCanopyEntity member, BlockPos position) {
        // A cell is owned when it holds a canopy entity of the same block whose anchor is this
        // member's position.
        NativeCanopyEntity helper = access.entity(member, position);
        return helper != null
                && helper.getBlockState().is(member.getBlockState().getBlock())
                && member.getBlockPos().equals(helper.links().anchor());
    }

    private static boolean available(Access access, NativeCanopyEntity member, BlockPos position) {
        // loaded is tested first because state throws on cells in unloaded chunks.
        return access.loaded(member, position)
                && (access.state(member, position).isAir() || own(access, member, position)
                        || access.shared(member, position));
    }

    private static boolean real(NativeCanopyEntity owner) {
        // Client-side, unavailable or uninstalled owners are ignored; restoreFootprint then
        // reports false.
        return owner.getLevel() instanceof ServerLevel && owner.available()
                && NativeCanopyLifecycle.installed(owner);
    }

    // Release owned helper cells that no drawn box of the completed opening
    // covers; the anchor cell stays, and the release is staged before each
    // world clear.
    public static void releaseOpen(NativeCanopyEntity owner, Access access) {
        if (!real(owner) || !owner.publication().draws() || owner.links().progress() != 1
                || !owner.links().open() && !owner.links().waiting())
            return;
        NativeCanopyLifecycle.prepare(owner);
        NativeCanopyGeometry.Snapshot geometry = owner.publication().geometry();
        if (geometry == null)
            return;
        for (NativeCanopyEntity member : NativeCanopyLifecycle.members(owner)) {
            List<BlockPos> cells = cells(member);
            for (BlockPos position : cells) {
                // The member's own position is never released, and a cell is only considered when
                // it is loaded and holds this member's helper.
                if (position.equals(member.getBlockPos())
                        || released(member, cells, position)
                        || !access.loaded(member, position)
                        || !own(access, member, position))
                    continue;
                // Shrinking the cell by 1e-5 on each side means a box must overlap it by more than
                // that margin to keep the helper.
                AABB cell = new AABB(position).deflate(1e-5);
                boolean inside = false;
                for (AABB box : geometry.boxes())
                    if (box.intersects(cell)) {
                        inside = true;
                        break;
                    }
                if (inside)
                    continue;
                // The helper is fetched before the clear, and it is non-null because own just
                // succeeded.
                NativeCanopyEntity helper = access.entity(member, position);
                release(member, cells, position, true);
                // The removing mark is set before the block is cleared, and it is undone together
                // with the released index if the write fails.
                helper.removing(true);
                if (!access.write(member, position, Blocks.AIR.defaultBlockState())) {
                    // The clear failed, so the cell stays reserved.
                    helper.removing(false);
                    release(member, cells, position, false);
                }
            }
            // This runs once per member, even when none of its cells were released.
            member.notifyChanged();
        }
    }

    // Any released cell that is unloaded or taken by something else defers
    // the whole restore.
    public static boolean restoreFootprint(NativeCanopyEntity owner, Access access) {
        if (!real(owner))
            return false;
        List<NativeCanopyEntity> members = NativeCanopyLifecycle.members(owner);
        // The first pass only reads, so nothing is written unless every released cell of every
        // member is available.
        for (NativeCanopyEntity member : members) {
            List<BlockPos> cells = cells(member);
            for (BlockPos position : cells)
                if (released(member, cells, position)
                        && !available(access, member, position))
                    return false;
        }
        // If no member has released cells, there is nothing to place and the footprint already
        // counts as restored.
        if (members.stream().noneMatch(member -> !member.links().released().isEmpty()))
            return true;
        // The two lists run in parallel: entry i is a written position and the member it was
        // written for, and they are used by the rollback.
        List<BlockPos> added = new ArrayList<>();
        List<NativeCanopyEntity> parents = new ArrayList<>();
        try {
            for (NativeCanopyEntity member : members) {
                List<BlockPos> cells = cells(member);
                for (BlockPos position : cells) {
                    // A released cell that already holds this member's helper or is shared gets no
                    // write; every other cell receives a copy of the member's block state.
                    if (!released(member, cells, position)
                            || own(access, member, position)
                            || access.shared(member, position))
                        continue;
                    if (!access.write(member, position, member.getBlockState()))
                        throw new IllegalStateException("Canopy helper placement refused");
                    // The position is recorded before the tile check, so a block that was placed
                    // without a tile is still rolled back.
                    added.add(position);
                    parents.add(member);
                    NativeCanopyEntity helper = access.entity(member, position);
                    if (helper == null)
                        throw new IllegalStateException("Canopy helper tile missing");
                    helper.helperOf(member);
                    helper.notifyChanged();
                }
            }
            // Released indices are cleared only after every placement has succeeded; shared cells
            // keep their index because no helper was placed on them.
            for (NativeCanopyEntity member : members) {
                List<BlockPos> cells = cells(member);
                for (BlockPos position : cells)
                    if (released(member, cells, position)
                            && !access.shared(member, position))
                        release(member, cells, position, false);
                member.notifyChanged();
            }
            return true;
        } catch (RuntimeException failed) {
            // Only helpers placed by this call are removed, and only where the
            // state still matches the writer and the tile is ours or unclaimed.
            for (int i = 0; i < added.size(); i++) {
                BlockPos position = added.get(i);
                NativeCanopyEntity parent = parents.get(i);
                if (!access.loaded(parent, position))
                    continue;
                NativeCanopyEntity helper = access.entity(parent, position);
                // A cell is cleared only if it still holds the member's exact state and its tile
                // is absent, anchored to this member, or has no anchor and no saved footprint.
                boolean clear = access.state(parent, position) == parent.getBlockState()
                        && (helper == null
                                || parent.getBlockPos().equals(helper.links().anchor())
                                || helper.links().anchor() == null
                                        && !helper.links().savedFootprint());
                if (clear) {
                    if (helper != null)
                        helper.removing(true);
                    access.write(parent, position, Blocks.AIR.defaultBlockState());
                }
            }
            // When the failure happens during placement, the second pass never ran, so the
            // released sets stay unchanged and a later call can retry.
            return false;
        }
    }
}
