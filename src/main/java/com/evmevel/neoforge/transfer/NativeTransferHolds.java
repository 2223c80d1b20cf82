/*
 * Keeps a registry of leases that freeze sets of block positions in one server level, so other
 * code can refuse to touch those cells while the lease holder makes exact, checked changes. freeze
 * checks a request against every live lease and publishes a new immutable snapshot into the
 * volatile held list; close and level unload rebuild that snapshot without the lease. A holder
 * opens a Scope with allowOnce, which pushes an Admission onto a per-thread stack; blocked(level,
 * pos) then lets one check at that position through before blocking again. Scopes must close in
 * reverse order of opening.
 */
package com.evmevel.neoforge.transfer;

import com.evmevel.neoforge.mixin.NativeTransferContainerAccess;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeTransferHolds {
    /**
     * Supplies the operation identity behind a lease and whether it may change held cells right
     * now; freeze requires reservationDurable, while allowOnce, writeSlot, blocked and
     * publicationAdmitted recheck mutationArmed at call time.
     */
    public interface Authority {
        UUID operationId();

        /**
         * Unless overridden, a reservation is durable exactly when mutation is armed, so an
         * unarmed authority cannot freeze cells.
         */
        default boolean reservationDurable() {
            return mutationArmed();
        }

        boolean mutationArmed();
    }

    /**
     * One entry of the per-thread stack of admitted mutations; previous is the entry it shadows,
     * which Scope.close restores, and consumed records that blocked(level, pos) already let one
     * check through.
     */
    private static final class Admission {
        final Lease lease;
        final BlockPos pos;
        final Admission previous;
        boolean consumed;

        Admission(Lease lease, BlockPos pos, Admission previous) {
            this.lease = lease;
            this.pos = pos;
            this.previous = previous;
        }
    }

    /**
     * A hold over a fixed set of cells in one level, created only by freeze. The level is held
     * weakly, so a collected level makes the lease inert, and only containers captured at freeze
     * time are accepted by writeSlot.
     */
    public static final class Lease implements AutoCloseable {
        private final WeakReference<ServerLevel> world;
        private final Authority authority;
        private final Set<BlockPos> cells;
        private final List<WeakReference<Container>> containers;
        private boolean closed;

        private Lease(ServerLevel world, Authority authority, Set<BlockPos> cells,
                      List<WeakReference<Container>> containers) {
            this.world = new WeakReference<>(world);
            this.authority = authority;
            this.cells = cells;
            this.containers = containers;
        }

        public UUID operationId() {
            return authority.operationId();
        }

        /**
         * Unlike live, this does not check that the level still exists or that the lease is still
         * in the registry.
         */
        public boolean contains(final BlockPos pos) {
            return !closed && cells.contains(pos);
        }

        public boolean live() {
            // A lease dropped from the snapshot, for example by unload, counts as dead even if its
            // own close has not run.
            return !closed && world.get() != null && held.contains(this);
        }

        /**
         * Needs the server thread, a live and armed lease, and pos among its cells. Nesting is
         * allowed only on top of an admission of the same lease. The returned Scope must be closed
         * before any scope opened earlier on this thread.
         */
        public Scope allowOnce(final BlockPos pos) {
            final var scoped = world.get();
            thread(scoped);
            if (!live() || !authority.mutationArmed() || !cells.contains(pos)) {
                throw new IllegalStateException("Unarmed transfer mutation");
            }
            final var previous = MUTATION.get();
            if (previous != null && previous.lease != this) {
                throw new IllegalStateException("Nested foreign transfer mutation");
            }
            // immutable() stops a mutable position held by the caller from changing the admitted
            // cell later.
            final var admission = new Admission(this, pos.immutable(), previous);
            MUTATION.set(admission);
            return new Scope(admission);
        }

        /**
         * Replaces one slot as a compare-and-set: the slot must still match expectedBefore, and
         * the container must be one captured at freeze that is still the block entity at a held,
         * loaded cell of this level.
         */
        public void writeSlot(final Container inventory, final int slot,
                              final ItemStack expectedBefore, final ItemStack after) {
            final var level = world.get();
            thread(level);
            if (!live() || !authority.mutationArmed() || slot < 0 || slot >= inventory.getContainerSize()
                    || inventory.getContainerSize() > 8192) {
                throw new IllegalStateException("Transfer slot admission");
            }
            boolean registered = false;
            // Matching is by identity, so a container created after freeze is refused even at a
            // held cell.
            for (final var reference : containers) {
                if (reference.get() == inventory) {
                    registered = true;
                    break;
                }
            }
            // x >> 4 and z >> 4 give chunk coordinates (x = 37 gives chunk 2, x = -1 gives chunk
            // -1); getChunkNow returns null for an unloaded chunk instead of loading it, and the
            // last test rejects a block entity that has been replaced at its position.
            if (!registered || !(inventory instanceof final BlockEntity tile) || tile.getLevel() != level
                    || !cells.contains(tile.getBlockPos())
                    || level.getChunkSource().getChunkNow(tile.getBlockPos().getX() >> 4,
                    tile.getBlockPos().getZ() >> 4) == null
                    || level.getBlockEntity(tile.getBlockPos()) != tile) {
                throw new IllegalStateException("Transfer slot owner changed");
            }
            // An empty result always passes; otherwise the count must fit both limits, so a
            // container limit of 64 and an item limit of 16 allow 1 to 16.
            if (!after.isEmpty() && (after.getCount() < 1
                    || after.getCount() > Math.min(inventory.getMaxStackSize(), after.getMaxStackSize()))) {
                throw new IllegalArgumentException("Transfer slot count");
            }
            if (!ItemStack.matches(inventory.getItem(slot), expectedBefore)) {
                throw new IllegalStateException("Transfer slot contents changed");
            }
            // stable is never handed to the container, so it can be compared with what the
            // container actually stored.
            final var stable = after.copy();
            inventory.setItem(slot, stable.copy());
            // setItem may run container callbacks, so ownership and the stored stack are checked
            // again after the write, and setChanged runs only if both still hold.
            if (level.getBlockEntity(tile.getBlockPos()) != tile
                    || !ItemStack.matches(inventory.getItem(slot), stable)) {
                throw new IllegalStateException("Transfer slot callback changed ownership");
            }
            inventory.setChanged();
        }

        @Override
        public void close() {
            final var level = world.get();
            if (level != null) {
                thread(level);
            }
            if (closed) {
                return;
            }
            closed = true;
            held = held.stream().filter(lease -> lease != this && lease.world.get() != null && !lease.closed).toList();
        }
    }

    public static final class Scope implements AutoCloseable {
        private final Admission admission;
        private boolean closed;

        private Scope(final Admission admission) {
            this.admission = admission;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            // Only the innermost open scope on this thread may close; it restores the admission it
            // shadowed, or clears the thread-local when there was none.
            if (MUTATION.get() != admission) {
                throw new IllegalStateException("Transfer mutation scopes closed out of order");
            }
            if (admission.previous == null) {
                MUTATION.remove();
            } else {
                MUTATION.set(admission.previous);
            }
            closed = true;
        }
    }

    /**
     * Limits per lease, per level across leases, across all levels, and on the number of leases in
     * one level.
     */
    private static final int MAX_CELLS = 65_536;
    private static final int MAX_WORLD_CELLS = 131_072;
    private static final int MAX_TOTAL_CELLS = 262_144;
    private static final int MAX_WORLD_OPERATIONS = 16;
    /**
     * Replaced as a whole on every change and never changed in place, so a reader always iterates
     * one consistent snapshot.
     */
    private static volatile List<Lease> held = List.of();
    private static final ThreadLocal<Admission> MUTATION = new ThreadLocal<>();

    private static void thread(final ServerLevel level) {
        // A null level also fails here, which is how a lease whose level was collected is refused
        // by allowOnce and writeSlot.
        if (level == null || !level.getServer().isSameThread()) {
            throw new IllegalStateException("Transfer hold requires its server thread");
        }
    }

    public static Lease freeze(final ServerLevel level, final Authority authority,
                               final Collection<BlockPos> positions) {
        thread(level);
        Objects.requireNonNull(authority);
        Objects.requireNonNull(authority.operationId());
        if (!authority.reservationDurable() || positions.isEmpty() || positions.size() > MAX_CELLS) {
            throw new IllegalArgumentException("Transfer hold admission");
        }
        final var cells = new HashSet<BlockPos>();
        for (final var position : positions) {
            cells.add(position.immutable());
        }
        // Positions are made immutable before the set removes duplicates, so a position given
        // twice shrinks the set and fails the size check.
        if (cells.size() != positions.size()) {
            throw new IllegalArgumentException("Duplicate transfer hold cell");
        }
        int worldCells = cells.size();
        int totalCells = cells.size();
        // Counters already include the new lease: with 15 other live leases in this level
        // worldOperations reaches 16 and passes, with 16 it reaches 17 and fails.
        int worldOperations = 1;
        final var next = new ArrayList<Lease>();
        for (final var active : held) {
            final var activeLevel = active.world.get();
            if (activeLevel == null || active.closed) {
                continue;
            }
            // An authority object or operation id may hold only one lease at a time, across all
            // levels.
            if (active.authority == authority || active.operationId().equals(authority.operationId())) {
                throw new IllegalStateException("Transfer lease already installed");
            }
            next.add(active);
            // addExact throws ArithmeticException instead of wrapping if the int sum overflows.
            totalCells = Math.addExact(totalCells, active.cells.size());
            if (activeLevel == level) {
                ++worldOperations;
                worldCells = Math.addExact(worldCells, active.cells.size());
                // Overlap is checked only within one level; equal coordinates in different levels
                // do not conflict.
                if (!Collections.disjoint(cells, active.cells)) {
                    throw new IllegalStateException("Overlapping transfer lease");
                }
            }
        }
        if (worldOperations > MAX_WORLD_OPERATIONS
                || worldCells > MAX_WORLD_CELLS || totalCells > MAX_TOTAL_CELLS) {
            throw new IllegalStateException("Transfer hold capacity");
        }
        final var containers = new ArrayList<WeakReference<Container>>();
        // Only block entities in already loaded chunks are captured, so a container in a chunk
        // that was unloaded at freeze is later refused by writeSlot.
        for (final var position : cells) {
            if (level.getChunkSource().getChunkNow(position.getX() >> 4, position.getZ() >> 4) != null
                    && level.getBlockEntity(position) instanceof Container inventory) {
                containers.add(new WeakReference<>(inventory));
            }
        }
        final var lease = new Lease(level, authority, Set.copyOf(cells), List.copyOf(containers));
        next.add(lease);
        // Publishing before the menu sweep lets blocked(Container) already see the new cells.
        held = List.copyOf(next);
        // Close any open menu that already shows a now-held container.
        for (final var player : level.players()) {
            for (final var slot : player.containerMenu.slots) {
                if (blocked(slot.container)) {
                    player.closeContainer();
                    break;
                }
            }
        }
        return lease;
    }

    public static boolean active(final Level level) {
        if (!(level instanceof ServerLevel) || held.isEmpty()) {
            return false;
        }
        for (final var lease : held) {
            if (!lease.closed && lease.world.get() == level) {
                return true;
            }
        }
        return false;
    }

    public static boolean reserved(final Level level, final BlockPos pos) {
        if (!(level instanceof ServerLevel) || held.isEmpty()) {
            return false;
        }
        for (final var lease : held) {
            if (!lease.closed && lease.world.get() == level && lease.cells.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks a held position unless this thread's innermost admission is for the same lease and
     * position, unconsumed and armed; that admission is then consumed, so within one scope only
     * the first check passes. Only the top of the thread's stack is consulted.
     */
    public static boolean blocked(final Level level, final BlockPos pos) {
        if (!(level instanceof ServerLevel) || held.isEmpty()) {
            return false;
        }
        final var admission = MUTATION.get();
        for (final var lease : held) {
            if (lease.closed || lease.world.get() != level || !lease.cells.contains(pos)) {
                continue;
            }
            if (admission != null && !admission.consumed && admission.lease == lease
                    && admission.pos.equals(pos) && lease.authority.mutationArmed()) {
                admission.consumed = true;
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * True only inside a scope admitted for this exact world and position, while the lease is
     * still live and armed.
     */
    public static boolean publicationAdmitted(final Level world, final BlockPos pos) {
        // Unlike blocked, this does not consume the admission and also requires the lease to be
        // live.
        final var admission = MUTATION.get();
        return admission != null && admission.lease.world.get() == world && admission.pos.equals(pos)
                && admission.lease.live() && admission.lease.authority.mutationArmed();
    }

    /**
     * A container is blocked if it is a block entity at a held cell, if either half of a double
     * container is, or if it is or contains a container captured at freeze.
     */
    public static boolean blocked(final Container inventory) {
        if (held.isEmpty()) {
            return false;
        }
        for (final var lease : held) {
            final var level = lease.world.get();
            if (lease.closed || level == null) {
                continue;
            }
            if (heldTile(inventory, level, lease)) {
                return true;
            }
            if (inventory instanceof final CompoundContainer pair) {
                // The cast works only because the accessor interface is mixed into
                // CompoundContainer, exposing its two halves.
                final var access = (NativeTransferContainerAccess) pair;
                if (heldTile(access.evmevel$firstTransferContainer(), level, lease)
                        || heldTile(access.evmevel$secondTransferContainer(), level, lease)) {
                    return true;
                }
            }
            // Identity matches on captured containers keep blocking them even when their position
            // no longer matches a held cell.
            for (final var reference : lease.containers) {
                final var owner = reference.get();
                if (owner != null && (owner == inventory
                        || inventory instanceof final CompoundContainer pair && pair.contains(owner))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean heldTile(final Container inventory, final ServerLevel level, final Lease lease) {
        return inventory instanceof final BlockEntity tile && tile.getLevel() == level
                && lease.cells.contains(tile.getBlockPos());
    }

    @SubscribeEvent
    public static void unload(final LevelEvent.Unload event) {
        // Leases of the unloading level and leases whose level is already collected are marked
        // closed and dropped, so their later close calls return early.
        held = held.stream().filter(lease -> {
            final var level = lease.world.get();
            if (level != null && level != event.getLevel()) {
                return true;
            }
            lease.closed = true;
            return false;
        }).toList();
    }

    private NativeTransferHolds() {
    }
}
