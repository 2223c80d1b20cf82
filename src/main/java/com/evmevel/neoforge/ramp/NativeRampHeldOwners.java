/*
 * Keeps a process-wide list of Ramp holds, together with the transfer and gear holds it consults,
 * and answers whether a cell or container is off limits. Writers replace the volatile list with a
 * new immutable copy on the server thread, and readers iterate whichever snapshot they load. A
 * hold is created by freeze; movingCandidates then attaches candidate cells to it, and release or
 * unload removes it. The owning operation writes through mutate and setBlock. These set
 * thread-local state that lets blockedForBreak admit exactly one write to one position for that
 * operation.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.gear.NativeGearHolds;
import com.evmevel.neoforge.transfer.NativeTransferHolds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Exclusion of foreign access to the cells and containers of held Ramp operations.
 */
public final class NativeRampHeldOwners {
    /**
     * Each hold refers weakly to its level and containers. Holds whose level has been collected
     * are skipped by readers and pruned on the next rewrite.
     */
    private record Hold(WeakReference<ServerLevel> world, NativeRampJournal.Operation operation,
                        Set<BlockPos> positions, List<WeakReference<Container>> containers,
                        Set<BlockPos> candidates, Block partBlock) {
    }

    private static volatile List<Hold> holds = List.of();
    /**
     * Holds the operation whose mutation scope is open on this thread, or null.
     */
    private static final ThreadLocal<NativeRampJournal.Operation> MUTATION = new ThreadLocal<>();
    /**
     * Holds the single write being admitted by setBlock on this thread, cleared when that call
     * returns.
     */
    private static final ThreadLocal<WriteAdmission> WRITE = new ThreadLocal<>();
    private static final class WriteAdmission {
        final ServerLevel world;
        final NativeRampJournal.Operation operation;
        final BlockPos pos;
        /**
         * Set by the first blocked check that matches this write, so only one check is admitted.
         */
        boolean consumed;

        WriteAdmission(ServerLevel world, NativeRampJournal.Operation operation, BlockPos pos) {
            this.world = world;
            this.operation = operation;
            this.pos = pos.immutable();
        }
    }

    /**
     * Needs an open mutation scope that mutationAllows for this position, and refuses nested
     * writes. The admission is removed in finally even if the world write throws.
     */
    static boolean setBlock(ServerLevel world, BlockPos pos, BlockState state, int flags) {
        NativeRampJournal.Operation operation = MUTATION.get();
        if (operation == null || !mutationAllows(world, operation.id(), operation.root(), pos)
                || WRITE.get() != null) {
            throw new IllegalStateException("Ramp write outside exact durable operation");
        }
        WRITE.set(new WriteAdmission(world, operation, pos));
        try {
            return world.setBlock(pos, state, flags);
        } finally {
            WRITE.remove();
        }
    }

    /**
     * Holds of own are skipped by identity; passing null makes every Ramp hold count. Transfer and
     * gear reservations always count.
     */
    static boolean foreignHold(Level world, BlockPos pos, NativeRampJournal.Operation own) {
        if (NativeTransferHolds.reserved(world, pos) || NativeGearHolds.reserved(world, pos)) {
            return true;
        }
        if (!(world instanceof ServerLevel server)) {
            return false;
        }
        for (Hold active : holds) {
            if (active.world().get() == world && active.operation() != own) {
                if (active.positions().contains(pos)) {
                    return true;
                }
                // A candidate cell blocks only while its ownership read is something other than
                // OTHER.
                if (active.candidates().contains(pos)
                        && NativeRampPartOwnership.read(server, pos, active.partBlock(),
                        active.operation().id(), active.operation().root()) != NativeRampPartOwnership.State.OTHER) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces this operation's hold with the new positions, keeping its earlier containers,
     * candidates and part block. Holds of collected levels are dropped in the same rewrite.
     */
    static void freeze(
            ServerLevel world, NativeRampJournal.Operation operation, Collection<BlockPos> positions
    ) {
        if (!world.getServer().isSameThread()) {
            throw new IllegalStateException("Ramp freeze requires server thread");
        }
        ArrayList<Hold> next = new ArrayList<>();
        ArrayList<WeakReference<Container>> containers = new ArrayList<>();
        Set<BlockPos> candidates = Set.of();
        Block partBlock = null;
        for (Hold active : holds) {
            if (active.world().get() == null) {
                continue;
            }
            if (active.operation() == operation) {
                containers.addAll(active.containers());
                candidates = active.candidates();
                partBlock = active.partBlock();
            } else {
                next.add(active);
            }
        }
        for (BlockPos pos : positions) {
            // Positions in unloaded chunks are skipped rather than loaded, so their containers are
            // not captured.
            if (world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
                continue;
            }
            if (world.getBlockEntity(pos) instanceof Container container) {
                boolean known = false;
                // Containers are deduplicated by identity.
                for (WeakReference<Container> ref : containers) {
                    if (ref.get() == container) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    containers.add(new WeakReference<>(container));
                }
            }
        }
        next.add(new Hold(
                new WeakReference<>(world), operation, Set.copyOf(positions), List.copyOf(containers),
                candidates, partBlock));
        holds = List.copyOf(next);
        // Each player in the level whose open menu now shows a blocked container has it closed.
        for (ServerPlayer player : world.players()) {
            closeMenu(player);
        }
    }

    static void closeMenu(ServerPlayer player) {
        // One blocked slot is enough to close the whole menu.
        for (Slot slot : player.containerMenu.slots) {
            if (blocked(slot.container)) {
                player.closeContainer();
                return;
            }
        }
    }

    static boolean held(NativeRampJournal.Operation operation) {
        for (Hold active : holds) {
            if (active.world().get() != null && active.operation() == operation) {
                return true;
            }
        }
        return false;
    }

    /**
     * Release also prunes holds whose level has been collected.
     */
    static void release(NativeRampJournal.Operation operation) {
        holds = holds.stream()
                .filter(active -> active.world().get() != null && active.operation() != operation)
                .toList();
    }

    static void unload(ServerLevel world) {
        holds = holds.stream()
                .filter(active -> active.world().get() != null && active.world().get() != world)
                .toList();
    }

    public static boolean active(Level world) {
        if (NativeTransferHolds.active(world)) {
            return true;
        }
        if (NativeGearHolds.active(world)) {
            return true;
        }
        // The early return skips the loop when no Ramp hold exists at all.
        if (!(world instanceof ServerLevel) || holds.isEmpty()) {
            return false;
        }
        for (Hold active : holds) {
            if (active.world().get() == world) {
                return true;
            }
        }
        return false;
    }

    static void movingCandidates(
            ServerLevel world, NativeRampJournal.Operation operation, Collection<BlockPos> positions,
            Block partBlock
    ) {
        // At most 8192 candidates, and each coordinate must lie within 64 of the root. The long
        // cast keeps the subtraction from overflowing int.
        if (!world.getServer().isSameThread() || positions.size() > 8192
                || partBlock == null) {
            throw new IllegalStateException("Ramp moving-candidate admission");
        }
        HashSet<BlockPos> candidates = new HashSet<>();
        for (BlockPos pos : positions) {
            if (Math.abs((long) pos.getX() - operation.root().getX()) > 64L
                    || Math.abs((long) pos.getY() - operation.root().getY()) > 64L
                    || Math.abs((long) pos.getZ() - operation.root().getZ()) > 64L) {
                throw new IllegalArgumentException("Ramp candidate bounds");
            }
            candidates.add(pos.immutable());
        }
        ArrayList<Hold> next = new ArrayList<>();
        boolean found = false;
        for (Hold active : holds) {
            if (active.world().get() == null) {
                continue;
            }
            // Only the candidates and part block are replaced. The operation must already hold
            // this level, so freeze has to run first or this throws.
            if (active.world().get() == world && active.operation() == operation) {
                next.add(new Hold(
                        active.world(), operation, active.positions(), active.containers(),
                        Set.copyOf(candidates), partBlock));
                found = true;
            } else {
                next.add(active);
            }
        }
        if (!found) {
            throw new IllegalStateException("Ramp operation not held");
        }
        holds = List.copyOf(next);
    }

    /**
     * Reports whether a cell is reserved by a gear hold, or by a held Ramp operation's
     * positions or its still-owned moving candidates.
     */
    public static boolean foreignToCellReservation(Level world, BlockPos pos) {
        // Unlike foreignHold, transfer holds are not consulted and no operation is excluded.
        if (NativeGearHolds.reserved(world, pos)) {
            return true;
        }
        if (!(world instanceof ServerLevel server)) {
            return false;
        }
        for (Hold active : holds) {
            if (active.world().get() != world) {
                continue;
            }
            if (active.positions().contains(pos)) {
                return true;
            }
            if (active.candidates().contains(pos)
                    && NativeRampPartOwnership.read(server, pos, active.partBlock(),
                    active.operation().id(), active.operation().root()) != NativeRampPartOwnership.State.OTHER) {
                return true;
            }
        }
        return false;
    }

    public static boolean blocked(Level world, BlockPos pos) {
        return blockedForBreak(world, pos, null);
    }

    /**
     * Transfer holds are checked first, then gear holds with the admitted gear passed along, then
     * Ramp holds.
     */
    public static boolean blockedForBreak(Level world, BlockPos pos, UUID admittedGear) {
        if (NativeTransferHolds.blocked(world, pos)) {
            return true;
        }
        if (NativeGearHolds.blockedForBreak(world, pos, admittedGear)) {
            return true;
        }
        if (!(world instanceof ServerLevel) || holds.isEmpty()) {
            return false;
        }
        WriteAdmission write = WRITE.get();
        // The admission matches only the pending write's level and position, while its operation
        // still owns the current mutation scope. It is used up on the first match.
        boolean admitted = write != null && !write.consumed && write.world == world
                && write.pos.equals(pos) && write.operation == MUTATION.get();
        if (admitted) {
            write.consumed = true;
        }
        for (Hold active : holds) {
            // An admitted write exempts only its own operation's hold; any other hold on the cell
            // still blocks it.
            if (active.world().get() == world && (!admitted || active.operation() != write.operation)) {
                if (active.positions().contains(pos)) {
                    return true;
                }
                if (active.candidates().contains(pos)
                        && NativeRampPartOwnership.read((ServerLevel) world, pos, active.partBlock(),
                        active.operation().id(), active.operation().root()) != NativeRampPartOwnership.State.OTHER) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Containers are blocked by transfer or gear holds, or when their own block position is held
     * by any Ramp operation. They are also blocked when they are a frozen container or a compound
     * containing one, such as a double chest.
     */
    public static boolean blocked(Container container) {
        if (NativeTransferHolds.blocked(container)) {
            return true;
        }
        if (NativeGearHolds.blocked(container)) {
            return true;
        }
        if (holds.isEmpty()) {
            return false;
        }
        if (container instanceof BlockEntity tile
                && tile.getLevel() instanceof ServerLevel world
                && foreignHold(world, tile.getBlockPos(), null)) {
            return true;
        }
        for (Hold active : holds) {
            if (active.world().get() == null) {
                continue;
            }
            for (WeakReference<Container> ref : active.containers()) {
                Container owner = ref.get();
                if (owner != null && (owner == container
                        || container instanceof CompoundContainer compound
                        && compound.contains(owner))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false unless called on the server thread with an armed mutation scope whose id and
     * root match. The position must be among the operation's potential cells, and that operation
     * must hold this level.
     */
    static boolean mutationAllows(
            ServerLevel world, UUID operation, BlockPos root, BlockPos pos
    ) {
        if (!world.getServer().isSameThread()) {
            return false;
        }
        NativeRampJournal.Operation current = MUTATION.get();
        if (current == null || !current.mutationArmed() || !current.id().equals(operation)
                || !current.root().equals(root) || !current.containsPotential(pos)) {
            return false;
        }
        // Reads the volatile list once so the loop walks one consistent snapshot.
        List<Hold> snapshot = holds;
        for (int i = 0; i < snapshot.size(); i++) {
            Hold active = snapshot.get(i);
            if (active.world().get() == world && active.operation() == current) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-entering with the same operation is allowed, and the returned scope restores the previous
     * value when closed. A different operation throws.
     */
    static Scope mutate(NativeRampJournal.Operation operation) {
        NativeRampJournal.Operation previous = MUTATION.get();
        if (previous != null && previous != operation) {
            throw new IllegalStateException("Nested foreign Ramp mutation");
        }
        MUTATION.set(operation);
        return new Scope(previous);
    }

    static final class Scope implements AutoCloseable {
        private final NativeRampJournal.Operation previous;

        private Scope(NativeRampJournal.Operation previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // Closing the outermost scope clears the thread-local; an inner scope restores the
            // outer operation.
            if (previous == null) {
                MUTATION.remove();
            } else {
                MUTATION.set(previous);
            }
        }
    }

    private NativeRampHeldOwners() {
    }
}
