/*
 * Places and removes the rear cells that a multi-cell cockpit block owns beyond its front cells.
 * claim checks every rear position first (world bounds, loaded chunk, ramp blocking and, with a
 * player, permission), then places only the missing cells inside the block's whileChanging scope
 * and undoes its placements if any fails. reconcile runs from either a rear cell or the root: a
 * rear cell removes itself when its root no longer needs a rear, while the root claims or clears
 * the rear according to seatNeedsRear. owned is the shared test that a position holds the expected
 * state and a shareable chair entity.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

final class NativeCockpitRear {
    /**
     * A null actor skips the permission checks; reconcile claims this way. Returns true only when
     * every planned cell was placed and is owned afterwards.
     */
    static boolean claim(NativeChairEntity tile, ServerLevel world, Player actor) {
        BlockPos root = tile.getBlockPos();
        BlockState source = tile.getBlockState();
        NativeCockpitBlock block = (NativeCockpitBlock) source.getBlock();
        Direction facing = source.getValue(NativeSeatBlock.FACING);
        ArrayList<Cell> plan = new ArrayList<>(4);
        // Part indices from cells() up to ownedCells() are the rear cells; lower indices are the
        // front.
        for (int part = block.cells(); part < block.ownedCells(); part++) {
            BlockPos pos = root.offset(block.offset(part, facing));
            BlockState state = block.stateFor(source, part);
            if (!world.isInWorldBounds(pos) || !NativeSeatBlock.loaded(world, pos)
                    || NativeRampHeldOwners.blocked(world, pos)
                    || actor != null && (!world.mayInteract(actor, pos)
                    || !actor.mayUseItemAt(pos, Direction.UP, actor.getMainHandItem()))) return false;
            // Cells already owned are left out of the plan, so claiming over a partly present rear
            // only places what is missing.
            if (owned(world, pos, state)) continue;
            // An occupied position or one holding a block entity aborts before anything is placed,
            // so this stage never needs a rollback.
            if (!world.isEmptyBlock(pos) || world.getBlockEntity(pos) != null) return false;
            plan.add(new Cell(pos, world.getBlockState(pos), state));
        }
        // A one-element array lets the lambda report success back to this method.
        boolean[] claimed = {false};
        block.whileChanging(world, root, facing, () -> {
            try {
                for (Cell cell : plan) {
                    // Flags 18 combine the client-update and known-shape bits; a placement counts
                    // only if the state stuck and an owning chair entity appeared.
                    if (!world.setBlock(cell.pos(), cell.state(), 18)
                            || !owned(world, cell.pos(), cell.state())) return;
                }
                claimed[0] = true;
            } finally {
                // Roll back every placed cell when the claim did not complete.
                if (!claimed[0]) {
                    for (Cell cell : plan) {
                        // Only cells still holding the placed state are restored, so a cell
                        // changed in the meantime is not overwritten.
                        if (world.getBlockState(cell.pos()) == cell.state()) {
                            world.setBlock(cell.pos(), cell.before(), 18);
                        }
                    }
                }
            }
        });
        return claimed[0];
    }

    static void reconcile(NativeChairEntity tile, ServerLevel world) {
        BlockState source = tile.getBlockState();
        NativeCockpitBlock block = (NativeCockpitBlock) source.getBlock();
        BlockPos root = NativeAdvancedChairBlock.root(source, tile.getBlockPos());
        Direction facing = source.getValue(NativeSeatBlock.FACING);
        // A part index at or past cells() means this tile is itself a rear cell.
        if (block.partIndex(source) >= block.cells()) {
            if (!NativeSeatBlock.loaded(world, root)) {
                // With the root's chunk unloaded the owner cannot be checked, so the decision is
                // deferred instead of removing the cell.
                NativeSeatUpdates.awaitRearRoot(tile);
                return;
            }

            NativeChairEntity owner = NativeSeatBlock.rawOwner(world, root);
            // An owner facing another way is treated as absent, which leads to the rear cell
            // removing itself.
            if (owner != null && owner.getBlockState().getValue(NativeSeatBlock.FACING) != facing) owner = null;
            // An inert owner leaves the rear cell untouched.
            if (owner != null && owner.inert()) return;
            if (owner == null || !owner.seatNeedsRear()) {
                block.whileChanging(world, root, facing, () -> {
                    BlockPos pos = tile.getBlockPos();
                    if (owned(world, pos, source)) world.removeBlock(pos, false);
                });
            }
            return;
        }
        if (NativeSeatBlock.proxy(source)) return;
        if (tile.seatNeedsRear()) {
            // Claims with a null actor, so no permission checks apply.
            claim(tile, world, null);
        } else {
            block.whileChanging(world, root, facing, () -> {
                for (int part = block.cells(); part < block.ownedCells(); part++) {
                    BlockPos pos = root.offset(block.offset(part, facing));
                    // Unloaded positions are skipped rather than loaded, and only cells this block
                    // owns are removed.
                    if (NativeSeatBlock.loaded(world, pos)
                            && owned(world, pos, block.stateFor(source, part))) {
                        world.removeBlock(pos, false);
                    }
                }
            });
        }
    }

    /**
     * Identity comparison of block states works because each state is a shared instance.
     */
    private static boolean owned(ServerLevel level, BlockPos pos, BlockState expected) {
        return level.getBlockState(pos) == expected
                && level.getBlockEntity(pos) instanceof NativeChairEntity proxy
                && proxy.proxyShareable();
    }

    private record Cell(BlockPos pos, BlockState before, BlockState state) {
    }

    private NativeCockpitRear() {
    }
}
