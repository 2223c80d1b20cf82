/*
 * Runs journaled two-phase transactions that replace a group of block cells with new images and
 * can put the old images back, with one set of transactions per loaded world. A submit call checks
 * the request, admits an Operation into that world's State and starts an asynchronous write of a
 * PREPARED journal record. After that the server tick calls poll, which moves each operation
 * through durable ARMED, installation, checkpoint, APPLIED or ROLLED_BACK, and deletion of its
 * file. Journals found on disk are read lazily by state(), and startup drives them to completion
 * before gameplay. Every static map and counter is used only through paths that first call
 * thread(world) to check for the server thread.
 */
package com.evmevel.neoforge.transfer;

import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Lazily recovered durable two-phase transactions for loaded cells.
 *
 * <p>An exception after mutation installs the before-images back into the
 * reserved cells, verifies them, checkpoints, marks the journal rolled back,
 * deletes it, and only then notifies the family.</p>
 */
@EventBusSubscriber(modid = "evmevel")
public final class NativeCellTransactions {
    /**
     * Public view of the internal Phase: DONE and FAILED map straight across, and every other
     * phase reports PENDING.
     */
    public enum Status { PENDING, DONE, FAILED }
    /**
     * Actor UUID placed in every maintenance header; submit refuses a player carrying this UUID,
     * and maintenance headers may not use it as the owner.
     */
    public static final UUID MAINTENANCE_ACTOR = new UUID(0L, 0L);
    /**
     * Identity of one transaction, written into the journal and compared by reference in
     * reservedBy. The creative flag is checked against the actor's game mode again at each
     * authorization.
     */
    public record Header(UUID operation, ResourceLocation family, BlockPos root, UUID owner, UUID actor,
            boolean creative) {
        /**
         * Rejects null parts; a null root fails on the immutable() call.
         */
        public Header {
            java.util.Objects.requireNonNull(operation); java.util.Objects.requireNonNull(family);
            root = root.immutable(); java.util.Objects.requireNonNull(owner); java.util.Objects.requireNonNull(actor);
        }
    }
    /**
     * Caller input to submit: the root and owner, the before and after snapshots, the requested
     * held positions and the recipe tag.
     */
    public record Request(BlockPos root, UUID owner, NativeTransferSnapshot before, NativeTransferSnapshot after,
            Collection<BlockPos> held, CompoundTag recipe) {
        /**
         * Held positions become an unmodifiable list of immutable positions, and the recipe is
         * copied, so later changes by the caller do not reach the journal.
         */
        public Request {
            root = root.immutable(); java.util.Objects.requireNonNull(owner); java.util.Objects.requireNonNull(before);
            java.util.Objects.requireNonNull(after);
            held = held.stream().map(BlockPos::immutable).toList(); recipe = recipe.copy();
        }
        /**
         * Returns a fresh copy on every call, so a family that edits the tag it receives cannot
         * change the stored recipe.
         */
        public CompoundTag recipe() { return recipe.copy(); }
    }

    /**
     * Hooks a cell family supplies. readRecipe runs in prepare and again when a journal is loaded;
     * authorize runs at prepare and before mutation; stage runs once per cell before any publish;
     * publish receives the source and target cell in that order, so a rollback passes the after
     * image first; the Additional hooks cover any state the family keeps outside the cells.
     */
    public interface Family<R> {
        ResourceLocation id();
        NativeTransferSnapshot.Limits limits();
        R readRecipe(HolderLookup.Provider registries, Header header, NativeTransferSnapshot before, NativeTransferSnapshot after,
                Set<BlockPos> held, CompoundTag recipe);
        void authorize(ServerLevel world, Header header, ServerPlayer actor, R recipe);
        BlockEntity stage(ServerLevel world, Header header, NativeRawCell cell, R recipe);
        /**
         * Compares a snapshot's tile tag with the tag saved from the live block entity; every
         * snapshot and cell match check in this class goes through it.
         */
        boolean same(CompoundTag expected, CompoundTag actual);
        void publish(ServerLevel world, Header header, NativeRawCell before, NativeRawCell after, BlockEntity staged,
                NativeTransferHolds.Lease lease, R recipe);
        /**
         * Lets a rollback accept a cell that matches neither the before nor the after image; by
         * default no such cell is accepted.
         */
        default boolean intermediate(ServerLevel world, Header header, NativeRawCell before, NativeRawCell after,
                R recipe) { return false; }
        default void installAdditional(ServerLevel world, Header header, R recipe) {}
        /**
         * While this returns false, poll leaves installation, rollback, checkpoint, commit and
         * retirement waiting for a later tick.
         */
        default boolean readyAdditional(ServerLevel world, Header header, boolean rollback, R recipe) { return true; }
        default void beforeRollbackAdditional(ServerLevel world, Header header, R recipe) {}
        default void rollbackAdditional(ServerLevel world, Header header, R recipe) {}
        default boolean additionalMatches(ServerLevel world, Header header, boolean rollback, R recipe) { return true; }
        /**
         * Returning false holds the operation in CHECKPOINT so the call is made again on the next
         * tick.
         */
        default boolean checkpointAdditional(ServerLevel world, Header header, boolean rollback, R recipe) { return true; }
        /**
         * Called once from remove after the operation has been taken out of its world; a
         * RuntimeException it throws is logged and does not reach the caller.
         */
        default void released(ServerLevel world, Header header, boolean rollback, String error, R recipe) {}
    }

    /** Family run under the server-owned maintenance identity; players cannot submit to it. */
    public interface MaintenanceFamily<R> extends Family<R> {
        void authorizeMaintenance(ServerLevel world, Header header, R recipe);
        @Override default void authorize(ServerLevel world, Header header, ServerPlayer actor, R recipe) {
            throw new IllegalArgumentException("Maintenance family has no player admission");
        }
    }

    /**
     * Mutable state of one transaction, touched only from server-thread code in this class.
     * diskRecord holds the last record known to be durable and nextRecord the one being written.
     * prepared means the PREPARED record is on disk, armed means mutation is allowed, mutated
     * means the world may differ from the before-images, and rollback chooses the before snapshot
     * as the target.
     */
    public static final class Operation<R> implements NativeTransferHolds.Authority {
        public final Header header; private final Family<R> family; private final Path file;
        private NativeTransferSnapshot before; private NativeTransferSnapshot after; private Set<BlockPos> held;
        private R recipe; private CompoundTag diskRecord; private final long weight;
        private final int decodedBytes;
        private Phase phase; private Future<?> disk; private ServerPlayer actor;
        private NativeTransferHolds.Lease lease; private NativeTransferCheckpoint checkpoint;
        private boolean prepared; private boolean armed; private boolean mutated; private boolean rollback;
        private boolean retirementSubmitted;
        private CompoundTag nextRecord;
        private String error = "";
        private Operation(Header header, Family<R> family, Path file, NativeTransferSnapshot before,
                NativeTransferSnapshot after, Set<BlockPos> held, R recipe, CompoundTag record, Phase phase) {
            this.header = header; this.family = family; this.file = file; this.before = before; this.after = after;
            this.held = held; this.recipe = java.util.Objects.requireNonNull(recipe);
            this.diskRecord = record.copy(); this.phase = phase;
            // Size of the full record as serialized, used for both the reservation and the weight.
            int recordBytes = record.sizeInBytes();
            decodedBytes = recoveryBytes(record, recordBytes);
            // Estimated memory weight. With retained sizes 1000 and 2000, a 500-byte record and 3
            // held cells: 4096 + 1000 + 2000 + 2000 + 288 = 9384. addExact throws
            // ArithmeticException on overflow instead of wrapping.
            weight = Math.addExact(4096L + before.retainedBytes + after.retainedBytes,
                    4L * recordBytes + 96L * held.size());
        }
        public Status status() { return phase == Phase.DONE ? Status.DONE : phase == Phase.FAILED ? Status.FAILED :
                Status.PENDING; }
        public String error() { return error; }
        @Override public UUID operationId() { return header.operation; }
        /**
         * Asked by NativeTransferHolds: the reservation counts only once the PREPARED record is
         * durable, and stops counting when the operation is DONE.
         */
        @Override public boolean reservationDurable() { return prepared && phase != Phase.DONE; }
        @Override public boolean mutationArmed() { return armed && phase != Phase.DONE; }
        /**
         * Needs a live lease as well as a durable preparation; an operation that has been removed
         * or unloaded has an empty held set and so protects nothing.
         */
        public boolean protects(BlockPos pos) { return prepared && lease != null && lease.live() && held.contains(pos); }
    }

    /**
     * Forward order is PREPARING, ARMING, INSTALLING, CHECKPOINT, COMMITTING, RETIRING, DONE.
     * RECOVERING replaces INSTALLING when the cells must go back to the before-images, and
     * RECONCILING follows a retry of a FAILED operation.
     */
    private enum Phase {
        PREPARING, ARMING, INSTALLING, CHECKPOINT, COMMITTING, RETIRING, RECOVERING, RECONCILING, DONE, FAILED
    }
    /**
     * Per-world limits. The 16 MiB record bound applies both to one record and to the sum of
     * reserved record sizes across a world.
     */
    private static final int MAX_OPERATIONS = 16, MAX_HELD = 65536, MAX_ROOT_DISTANCE = 96,
            MAX_RECIPE_BYTES = 8 * 1024 * 1024, MAX_RECORD_BYTES = 16 * 1024 * 1024;
    /**
     * Weight budgets: WORLD_BYTES is checked against State.bytes, and GLOBAL_BYTES against the
     * retained sum across all worlds.
     */
    private static final long WORLD_BYTES = 128L * 1024 * 1024, GLOBAL_BYTES = 256L * 1024 * 1024;
    private static final Map<ResourceLocation, Family<?>> FAMILIES = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, MaintenanceFamily<?>> MAINTENANCE = new ConcurrentHashMap<>();
    /**
     * Keyed by identity so a world object that has been unloaded and replaced never shares a State
     * with the new one.
     */
    private static final Map<ServerLevel, State> WORLDS = new IdentityHashMap<>();
    /**
     * Sum of operation weights across every world; admit adds to it, and remove and unload
     * subtract from it.
     */
    private static long retained;
    /**
     * loading holds the pending journal scan, ready turns true once every saved record has been
     * admitted, and a non-empty error is sticky and blocks new work. bytes and decodedBytes are
     * the sums of weight and reserved record size for the operations in the map.
     */
    private static final class State {
        Future<List<NativeTransferJournalFiles.Saved>> loading; boolean ready; String error = "";
        long bytes; long decodedBytes; final Map<UUID, Operation<?>> operations = new LinkedHashMap<>();
    }

    /**
     * Plain families only; passing a maintenance family here throws so it cannot be registered
     * without its MAINTENANCE entry.
     */
    public static synchronized void register(Family<?> family) {
        java.util.Objects.requireNonNull(family);
        if (family instanceof MaintenanceFamily) throw new IllegalArgumentException("Use explicit maintenance registration");
        registerFamily(family);
    }
    /**
     * The FAMILIES check runs first, so an ordinary family already registered under the same id
     * blocks the maintenance one. The namespace check runs before putIfAbsent, so a foreign family
     * never lands in MAINTENANCE.
     */
    public static synchronized void registerMaintenance(MaintenanceFamily<?> family) {
        java.util.Objects.requireNonNull(family);
        Family<?> previous = FAMILIES.get(family.id()); if (previous != null && previous != family)
            throw new IllegalStateException("Duplicate cell journal family");
        if (!family.id().getNamespace().equals("evmevel"))
            throw new IllegalStateException("Foreign cell journal family");
        MaintenanceFamily<?> prior = MAINTENANCE.putIfAbsent(family.id(), family);
        if (prior != null && prior != family) throw new IllegalStateException("Duplicate maintenance family");
        registerFamily(family);
    }
    /**
     * Registering the same instance twice is allowed; a different instance under an id already in
     * use throws.
     */
    private static void registerFamily(Family<?> family) {
        if (!family.id().getNamespace().equals("evmevel"))
            throw new IllegalStateException("Foreign cell journal family");
        Family<?> previous = FAMILIES.putIfAbsent(family.id(), family);
        if (previous != null && previous != family) throw new IllegalStateException("Duplicate cell journal family");
    }
    /**
     * The instance must also be the one registered for that id, so an unregistered
     * MaintenanceFamily object does not count.
     */
    private static boolean maintenance(Family<?> family) {
        return family instanceof MaintenanceFamily && MAINTENANCE.get(family.id()) == family;
    }
    /**
     * The dimension id is written as hex of its UTF-8 bytes to give a directory name made only of
     * hex digits; for example "a:b" becomes "613a62".
     */
    private static Path directory(ServerLevel world) {
        return world.getServer().getWorldPath(LevelResource.ROOT).resolve("evmevel/cell-journals")
                .resolve(java.util.HexFormat.of().formatHex(world.dimension().location().toString()
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    }
    private static void thread(ServerLevel world) {
        if (!world.getServer().isSameThread()) throw new IllegalStateException("Cell transaction requires its server thread");
    }

    /**
     * Rejects maintenance families and any actor that is missing, dead, a spectator, in another
     * world or using the maintenance UUID. The header takes a random operation id and the actor's
     * current game mode.
     */
    public static <R> Operation<R> submit(ServerLevel world, Family<R> family, ServerPlayer actor, Request request) {
        thread(world);
        if (family instanceof MaintenanceFamily || actor == null || actor.serverLevel() != world || !actor.isAlive()
                || actor.isSpectator() || MAINTENANCE_ACTOR.equals(actor.getUUID())) throw new IllegalArgumentException("Transfer actor unavailable");
        return prepare(world, family, actor, request, new Header(UUID.randomUUID(), family.id(), request.root,
                request.owner, actor.getUUID(), actor.isCreative()));
    }
    /**
     * The owner may not be the maintenance UUID, and the header always has the maintenance actor
     * with creative set to false.
     */
    public static <R> Operation<R> submitMaintenance(ServerLevel world, MaintenanceFamily<R> family, Request request) {
        thread(world);
        if (!maintenance(family) || MAINTENANCE_ACTOR.equals(request.owner))
            throw new IllegalArgumentException("Maintenance owner/family unavailable");
        return prepare(world, family, null, request, new Header(UUID.randomUUID(), family.id(), request.root,
                request.owner, MAINTENANCE_ACTOR, false));
    }
    /**
     * Returns null when the world is still loading, has a sticky error, is in no-save mode or is
     * full, so the caller can try again later. It throws when the request itself is malformed or
     * its cells are unavailable.
     */
    private static <R> Operation<R> prepare(ServerLevel world, Family<R> family, ServerPlayer actor, Request request,
            Header header) {
        if (FAMILIES.get(family.id()) != family) throw new IllegalArgumentException("Unregistered cell journal family");
        State state = state(world);
        if (!state.ready || !state.error.isEmpty() || world.noSave || state.operations.size() >= MAX_OPERATIONS) return null;
        if (request.held.isEmpty() || request.held.size() > MAX_HELD
                || request.recipe.sizeInBytes() > MAX_RECIPE_BYTES)
            throw new IllegalArgumentException("Cell journal request bounds");
        // Estimates the record size without serializing the snapshots: the envelope is measured
        // with empty Before and After compounds, their size is subtracted, and the snapshots'
        // decodedBytes are added.
        CompoundTag envelope = recordEnvelope(world, header, request.held, request.recipe);
        int emptyBytes = new CompoundTag().sizeInBytes();
        envelope.put("Before", new CompoundTag());
        envelope.put("After", new CompoundTag());
        long decoded = envelope.sizeInBytes() - 2L * emptyBytes + request.before.decodedBytes
                + request.after.decodedBytes;
        // Adds room for the Stage string to grow from PREPARED (8 chars) to ROLLED_BACK (11): 2 ×
        // 3 = 6 more bytes, the same amount recoveryBytes adds for a PREPARED record.
        long reserved = decoded + 2L * ("ROLLED_BACK".length() - "PREPARED".length());
        // A record too big on its own can never fit, so it throws; a record that only overflows
        // the world's current total returns null as a temporary refusal.
        if (reserved > MAX_RECORD_BYTES)
            throw new IllegalArgumentException("Cell journal record byte bound");
        if (state.decodedBytes + reserved > MAX_RECORD_BYTES) return null;
        Set<BlockPos> cells = footprint(header, request.before, request.after, request.held);
        // The recipe is read against the checked footprint instead of the raw request list.
        R recipe = java.util.Objects.requireNonNull(family.readRecipe(world.registryAccess(), header, request.before,
                request.after, cells, request.recipe()));
        authorize(world, family, header, actor, recipe);
        // The live world must still equal the before-images, so the journal never records a state
        // the world did not have.
        if (!matches(world, family, request.before))
            throw new IllegalArgumentException("Cell transfer source changed before preparation");
        for (BlockPos pos : cells) {
            if (NativeRampHeldOwners.blocked(world, pos))
                throw new IllegalArgumentException("Another transfer owns a required cell");
        }
        // This record holds the real snapshot data; the constructor measures it, and that size
        // must equal the estimate above.
        CompoundTag record = record(world, header, request.before, request.after, cells, request.recipe());
        Operation<R> operation = new Operation<>(header, family, directory(world).resolve(header.operation + ".nbt"),
                request.before, request.after, cells, recipe, record, Phase.PREPARING);
        // A difference means a snapshot's decodedBytes disagrees with what its write() produced,
        // which would throw off the per-world byte accounting.
        if (operation.decodedBytes != reserved)
            throw new IllegalStateException("Cell journal recovery size estimate changed");
        // The actor is kept so revalidate can check the player again before the operation arms and
        // before installation.
        operation.actor = actor;
        // Checks the world total again using the measured size before admission.
        if (state.decodedBytes + operation.decodedBytes > MAX_RECORD_BYTES) return null;
        admit(state, operation);
        // The PREPARED write runs asynchronously. If the executor refuses it, disk stays null and
        // the PREPARING branch of poll submits it again. An IOException removes the operation as
        // rolled back, so released is notified, and then it throws.
        try { operation.disk = NativeTransferJournalFiles.write(operation.file, null, record); }
        catch (RejectedExecutionException busy) { operation.disk = null; }
        catch (IOException failure) {
            operation.error = message(failure); operation.rollback = true; remove(world, state, operation);
            throw new IllegalStateException("Cannot prepare transfer journal", failure);
        }
        return operation;
    }
    /**
     * Matches operations in any phase, including ones still preparing or retiring.
     */
    public static boolean busy(ServerLevel world, BlockPos root, UUID owner) {
        thread(world); State state = WORLDS.get(world); if (state == null) return false;
        for (Operation<?> operation : state.operations.values())
            if (operation.header.root.equals(root) && operation.header.owner.equals(owner)) return true;
        return false;
    }

    /** True only while this exact durable transaction holds a live lease on the position. */
    public static boolean reservedBy(ServerLevel world, Header header, BlockPos position) {
        thread(world); State state = WORLDS.get(world); if (state == null) return false;
        Operation<?> operation = state.operations.get(header.operation());
        return operation != null && operation.header == header && operation.reservationDurable()
                && operation.lease != null && operation.lease.live() && operation.lease.contains(position)
                && !NativeRampHeldOwners.foreignToCellReservation(world, position);
    }

    /** True for any active transaction of exactly this local cell family; callers supply family authority. */
    public static boolean reservedByFamily(ServerLevel world, ResourceLocation family, BlockPos position) {
        // Returns false before the thread check when NativeTransferHolds does not report the
        // position reserved.
        if (!NativeTransferHolds.reserved(world, position)) return false;
        thread(world); State state = WORLDS.get(world); if (state == null) return false;
        for (Operation<?> operation : state.operations.values()) {
            if (operation.header.family().equals(family) && operation.lease != null && operation.lease.live()
                    && operation.lease.contains(position)) return true;
        }
        return false;
    }
    /**
     * Uses the held set instead of a lease, because an operation still preparing may not have
     * taken its lease yet.
     */
    public static boolean preparingByFamily(ServerLevel world, ResourceLocation family, BlockPos position) {
        thread(world); State state = WORLDS.get(world); if (state == null) return false;
        for (Operation<?> operation : state.operations.values()) {
            if (operation.phase == Phase.PREPARING && operation.header.family().equals(family)
                    && operation.held.contains(position)) return true;
        }
        return false;
    }
    /**
     * Finds a pending operation for this root and owner that the same player started in the same
     * game mode and whose live lease covers the root. A missing, dead, removed or spectating actor
     * gets null.
     */
    public static Header sessionHeader(ServerLevel world, BlockPos root, UUID owner, ServerPlayer actor) {
        thread(world); if (actor == null || actor.serverLevel() != world || !actor.isAlive() || actor.isRemoved()
                || actor.isSpectator()) return null;
        State state = WORLDS.get(world); if (state == null) return null;
        for (Operation<?> operation : state.operations.values()) {
            Header header = operation.header;
            if (operation.status() == Status.PENDING && header.root.equals(root) && header.owner.equals(owner)
                    && header.actor.equals(actor.getUUID()) && header.creative == actor.isCreative()
                    && reservedBy(world, header, root)) return header;
        }
        return null;
    }
    public enum EscrowState { PENDING, CONFLICT, ABSENT }
    /**
     * Test hook called at fixed stages, with the index of the cell just published or -1.
     */
    interface Fault { void check(String stage, Header header, int cell); }
    static Fault fault;
    /**
     * Calling state() here may start the lazy journal load. A sticky load error gives CONFLICT, an
     * unfinished load gives PENDING, and an id not in the map gives ABSENT.
     */
    public static <R> EscrowState escrowState(ServerLevel world, Family<R> family, UUID operation, BlockPos root,
            UUID owner, UUID actor, java.util.function.Predicate<R> receiptMatches) {
        thread(world);
        if (FAMILIES.get(family.id()) != family) throw new IllegalArgumentException("Unregistered escrow family");
        State current = state(world);
        if (!current.error.isEmpty()) return EscrowState.CONFLICT;
        if (!current.ready) return EscrowState.PENDING;
        Operation<?> found = current.operations.get(operation);
        if (found == null) return EscrowState.ABSENT;
        // The receipt predicate is only checked, and its null check only made, when the identity
        // fields all match.
        boolean identity = found.family == family && found.header.family.equals(family.id())
                && found.header.root.equals(root) && found.header.owner.equals(owner)
                && found.header.actor.equals(actor);
        return classifyEscrow(true, false, true, identity, identity && exactEscrow(found, family, Objects.requireNonNull(receiptMatches)));
    }

    /**
     * The cast depends on the family reference check made first. An operation that has been
     * removed or unloaded has a null recipe and never matches.
     */
    private static <R> boolean exactEscrow(Operation<?> operation, Family<R> family,
            java.util.function.Predicate<R> receiptMatches) {
        return operation.family == family && operation.recipe != null
                && receiptMatches.test((R) operation.recipe);
    }

    /**
     * Precedence is error, then not ready, then not present; after that, only a full identity and
     * receipt match gives PENDING, and anything else is CONFLICT.
     */
    private static EscrowState classifyEscrow(boolean ready, boolean error, boolean present,
            boolean identity, boolean receipt) {
        if (error) return EscrowState.CONFLICT;
        if (!ready) return EscrowState.PENDING;
        if (!present) return EscrowState.ABSENT;
        return identity && receipt ? EscrowState.PENDING : EscrowState.CONFLICT;
    }

    /**
     * The before and after snapshots must cover the same positions in the same order, since
     * install and rollback pair cells by index.
     */
    private static Set<BlockPos> footprint(Header header, NativeTransferSnapshot before, NativeTransferSnapshot after,
            Collection<BlockPos> positions) {
        HashSet<BlockPos> beforePositions = new HashSet<>(), afterPositions = new HashSet<>();
        for (NativeRawCell cell : before.cells()) beforePositions.add(cell.pos);
        for (NativeRawCell cell : after.cells()) afterPositions.add(cell.pos);
        if (!beforePositions.equals(afterPositions))
            throw new IllegalArgumentException("Cell journal before/after coverage differs");
        for (int i = 0; i < before.cells().size(); i++)
            if (!before.cells().get(i).pos.equals(after.cells().get(i).pos))
                throw new IllegalArgumentException("Cell journal before/after order differs");
        if (positions.isEmpty() || positions.size() > MAX_HELD)
            throw new IllegalArgumentException("Cell journal held position bound");
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        for (BlockPos pos : positions) {
            // Each held position must lie within 96 blocks of the root on every axis. For a root
            // at x 0, a position at x 97 throws. The long casts keep the subtraction from
            // overflowing int, and a repeated position also throws.
            if (Math.abs((long) pos.getX() - header.root.getX()) > MAX_ROOT_DISTANCE
                    || Math.abs((long) pos.getY() - header.root.getY()) > MAX_ROOT_DISTANCE
                    || Math.abs((long) pos.getZ() - header.root.getZ()) > MAX_ROOT_DISTANCE || !result.add(pos.immutable()))
                throw new IllegalArgumentException("Cell journal duplicate/out-of-bounds held position");
        }
        // Every before cell and the root must be held, so publish never touches a cell outside the
        // lease.
        if (!result.containsAll(beforePositions) || !result.contains(header.root))
            throw new IllegalArgumentException("Cell journal publication outside exact held footprint");
        return Set.copyOf(result);
    }

    /** Record size plus room for the stage string to widen to ROLLED_BACK. */
    private static int recoveryBytes(CompoundTag record, int bytes) {
        return Math.addExact(bytes, 2 * Math.max(0, "ROLLED_BACK".length() - record.getString("Stage").length()));
    }

    /**
     * Every record starts at Stage PREPARED. The Maintenance key is written only for the
     * maintenance actor, which read relies on when it picks the expected key set.
     */
    private static CompoundTag recordEnvelope(ServerLevel world, Header header, Collection<BlockPos> held,
            CompoundTag recipe) {
        if (recipe.sizeInBytes() > MAX_RECIPE_BYTES)
            throw new IllegalArgumentException("Cell journal recipe byte bound");
        CompoundTag result = new CompoundTag();
        result.putInt("NativeCellJournalSchema", 1);
        result.putString("Family", header.family.toString());
        result.putString("Dimension", world.dimension().location().toString());
        result.putUUID("Operation", header.operation); result.putUUID("Owner", header.owner);
        result.putUUID("Actor", header.actor); result.putBoolean("Creative", header.creative);
        if (MAINTENANCE_ACTOR.equals(header.actor)) result.putBoolean("Maintenance", true);
        result.putLong("Root", header.root.asLong()); result.putString("Stage", "PREPARED");
        result.put("Recipe", recipe.copy());
        // Held positions are sorted, so the stored array does not depend on the order of the
        // caller's collection.
        long[] positions = held.stream().sorted().mapToLong(BlockPos::asLong).toArray();
        result.putLongArray("Held", positions); return result;
    }
    /**
     * Adds the serialized snapshots and checks the full record against the byte bound.
     */
    private static CompoundTag record(ServerLevel world, Header header, NativeTransferSnapshot before,
            NativeTransferSnapshot after, Set<BlockPos> held, CompoundTag recipe) {
        CompoundTag result = recordEnvelope(world, header, held, recipe);
        result.put("Before", before.write()); result.put("After", after.write());
        if (result.sizeInBytes() > MAX_RECORD_BYTES)
            throw new IllegalArgumentException("Cell journal record byte bound");
        return result;
    }
    /**
     * Checks the operation count and the memory budgets. Then every existing operation must have a
     * different root and share no held cell with the new one; otherwise this throws before
     * anything is counted.
     */
    private static void admit(State state, Operation<?> operation) {
        if (state.operations.size() >= MAX_OPERATIONS || state.bytes + operation.weight > WORLD_BYTES
                || retained + operation.weight > GLOBAL_BYTES) throw new IllegalArgumentException("Cell journal retained memory bound");
        for (Operation<?> old : state.operations.values()) if (!old.header.root.equals(operation.header.root)
                && Collections.disjoint(old.held, operation.held)) continue;
        else throw new IllegalArgumentException("Overlapping cell journals");
        if (state.operations.putIfAbsent(operation.header.operation, operation) != null)
            throw new IllegalArgumentException("Duplicate cell journal identity");
        // These totals are undone by remove, or by unload for the global sum.
        state.bytes += operation.weight; state.decodedBytes += operation.decodedBytes; retained += operation.weight;
    }
    /**
     * Lazy loader spread over repeated calls. The first call starts the scan and returns a
     * not-ready State, and later calls return at once until the scan future is done. The next call
     * then reads and admits each saved record, frees an ARMED or later record for mutation and
     * freezes its lease. An executor refusal clears loading so the scan is restarted. Any other
     * failure sets a sticky error, and operations admitted before it stay in the map.
     */
    private static State state(ServerLevel world) {
        thread(world); State state = WORLDS.computeIfAbsent(world, ignored -> new State());
        if (state.ready || !state.error.isEmpty()) return state;
        try {
            if (state.loading == null) { state.loading = NativeTransferJournalFiles.load(directory(world)); return state; }
            if (!state.loading.isDone()) return state;
            List<NativeTransferJournalFiles.Saved> loaded = state.loading.get();
            for (NativeTransferJournalFiles.Saved saved : loaded) {
                Operation<?> operation = read(world, saved); admit(state, operation);
                operation.prepared = true; operation.armed = !operation.diskRecord.getString("Stage").equals("PREPARED");
                if (operation.armed) operation.lease = NativeTransferHolds.freeze(world, operation, operation.held);
            }
            state.loading = null; state.ready = true;
        } catch (RejectedExecutionException busy) { state.loading = null; }
        catch (Exception failure) { state.error = message(failure); }
        return state;
    }
    /**
     * A record must carry exactly these keys, no more and no fewer.
     */
    private static final Set<String> RECORD_FIELDS = Set.of("NativeCellJournalSchema", "Family", "Dimension",
            "Operation", "Owner", "Actor", "Creative", "Root", "Stage", "Before", "After", "Recipe", "Held");
    private static final Set<String> MAINTENANCE_FIELDS = Set.of(
            "NativeCellJournalSchema", "Family", "Dimension", "Operation", "Owner", "Actor", "Creative",
            "Root", "Stage", "Before", "After", "Recipe", "Held", "Maintenance");
    /**
     * Checks a saved record field by field: the exact key set, schema 1, the same dimension, known
     * stage names, a creative byte of 0 or 1, and the held and recipe bounds. A Maintenance key
     * present must be the byte 1.
     */
    private static Operation<?> read(ServerLevel world, NativeTransferJournalFiles.Saved saved) {
        CompoundTag raw = saved.record(); boolean maintenance = raw.contains("Maintenance");
        if (maintenance && (!raw.contains("Maintenance", Tag.TAG_BYTE)
                || raw.getByte("Maintenance") != 1)) throw new IllegalArgumentException("Malformed maintenance marker");
        if (!raw.getAllKeys().equals(maintenance ? MAINTENANCE_FIELDS : RECORD_FIELDS)
                || !raw.contains("NativeCellJournalSchema", Tag.TAG_INT) || raw.getInt("NativeCellJournalSchema") != 1
                || !raw.contains("Family", Tag.TAG_STRING) || !raw.contains("Dimension", Tag.TAG_STRING)
                || !raw.getString("Dimension").equals(world.dimension().location().toString()) || !raw.hasUUID("Operation")
                || !raw.hasUUID("Owner") || !raw.hasUUID("Actor") || !raw.contains("Root", Tag.TAG_LONG)
                || !raw.contains("Creative", Tag.TAG_BYTE) || raw.getByte("Creative") < 0 || raw.getByte("Creative") > 1
                || !raw.contains("Stage", Tag.TAG_STRING)
                || !Set.of("PREPARED", "ARMED", "APPLIED", "ROLLED_BACK").contains(raw.getString("Stage"))
                || !raw.contains("Before", Tag.TAG_COMPOUND) || !raw.contains("After", Tag.TAG_COMPOUND)
                || !raw.contains("Recipe", Tag.TAG_COMPOUND) || !raw.contains("Held", Tag.TAG_LONG_ARRAY)
                || raw.getLongArray("Held").length > MAX_HELD
                || raw.getCompound("Recipe").sizeInBytes() > MAX_RECIPE_BYTES)
            throw new IllegalArgumentException("Malformed cell journal record");
        // An unparsable or unregistered family fails the whole load, and the file stays on disk.
        ResourceLocation id = ResourceLocation.tryParse(raw.getString("Family"));
        Family<?> family = id == null ? null : FAMILIES.get(id);
        if (family == null) throw new IllegalArgumentException(
                "Cell journal family is unavailable; original file retained");
        BlockPos root = BlockPos.of(raw.getLong("Root"));
        if (world.isOutsideBuildHeight(root) || !world.getWorldBorder().isWithinBounds(root))
            throw new IllegalArgumentException("Cell journal controller outside the world");
        Header header = new Header(raw.getUUID("Operation"), id, root, raw.getUUID("Owner"),
                raw.getUUID("Actor"), raw.getBoolean("Creative"));
        // The marker, the registered family kind and the maintenance actor must all agree, so a
        // record cannot move between the player and maintenance paths.
        if (maintenance != maintenance(family) || maintenance != MAINTENANCE_ACTOR.equals(header.actor)
                || (maintenance && (header.creative || MAINTENANCE_ACTOR.equals(header.owner))))
            throw new IllegalArgumentException("Cell journal authority marker mismatch");
        // The file name must be the operation id followed by ".nbt", the same name prepare uses.
        if (!saved.path().getFileName().toString().equals(header.operation + ".nbt"))
            throw new IllegalArgumentException("Cell journal file identity mismatch");
        return readFamily(world, saved, raw, family, header);
    }
    /**
     * Rebuilds the snapshots with the family's limits, checks the footprint again and reads the
     * recipe back through the family.
     */
    private static <R> Operation<R> readFamily(ServerLevel world, NativeTransferJournalFiles.Saved saved,
            CompoundTag raw, Family<R> family, Header header) {
        NativeTransferSnapshot before = NativeTransferSnapshot.read(world.registryAccess(), raw.getCompound("Before"),
                family.limits(), ignored -> Map.of()); NativeTransferSnapshot after = NativeTransferSnapshot.read(
                world.registryAccess(), raw.getCompound("After"), family.limits(), ignored -> Map.of());
        ArrayList<BlockPos> positions = new ArrayList<>(); for (long value : raw.getLongArray("Held")) positions.add(BlockPos.of(value));
        Set<BlockPos> held = footprint(header, before, after, positions);
        R recipe = java.util.Objects.requireNonNull(family.readRecipe(world.registryAccess(), header, before, after,
                held, raw.getCompound("Recipe")));
        // PREPARED, APPLIED and ROLLED_BACK resume at RETIRING; only ARMED resumes at RECOVERING
        // and is rolled back.
        Phase phase = raw.getString("Stage").equals("PREPARED") ? Phase.RETIRING : raw.getString("Stage").equals("ARMED")
                ? Phase.RECOVERING : Phase.RETIRING;
        Operation<R> operation = new Operation<>(header, family, saved.path(), before, after, held, recipe, raw, phase);
        // rollback selects which snapshot the outcome check expects, so ROLLED_BACK expects the
        // before-images. A never-mutated PREPARED record is also reported as rolled back.
        operation.rollback = raw.getString("Stage").equals("ROLLED_BACK") || raw.getString("Stage").equals("PREPARED");
        // Only a PREPARED record is known to have left the world untouched, so retirement skips
        // the outcome check for it alone.
        operation.mutated = !raw.getString("Stage").equals("PREPARED");
        return operation;
    }
    /**
     * Every held cell must be inside the build height and the world border, and its chunk must
     * already be loaded; getChunkNow does not load chunks. The shift by 4 turns block coordinates
     * into chunk coordinates.
     */
    private static boolean loaded(ServerLevel world, Operation<?> operation) {
        for (BlockPos pos : operation.held) if (world.isOutsideBuildHeight(pos) || !world.getWorldBorder().isWithinBounds(pos)
                || world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return false;
        return true;
    }
    private static boolean matches(ServerLevel world, Family<?> family, NativeTransferSnapshot snapshot) {
        return snapshot.matches(world, family::same);
    }
    /**
     * Checks the live world against the before-images when rolling back and the after-images
     * otherwise, plus the family's own state.
     */
    private static <R> boolean outcome(ServerLevel world, Operation<R> operation) {
        return matches(world, operation.family, operation.rollback ? operation.before : operation.after)
                && operation.family.additionalMatches(world, operation.header, operation.rollback, operation.recipe);
    }
    /**
     * Does nothing when a lease already exists. Otherwise it needs the PREPARED record on disk and
     * no held cell claimed by another owner before it freezes the held set.
     */
    private static void ensureReservation(ServerLevel world, Operation<?> operation) {
        if (operation.lease != null) return;
        if (!operation.prepared) throw new IllegalStateException("Cell reservation before durable preparation");
        for (BlockPos pos : operation.held) {
            if (NativeRampHeldOwners.blocked(world, pos))
                throw new IllegalStateException("Another transfer reserved a required cell");
        }
        operation.lease = NativeTransferHolds.freeze(world, operation, operation.held);
    }

    private static <R> void authorize(ServerLevel world, Family<R> family, Header header,
            ServerPlayer actor, R recipe) {
        // Maintenance work must carry no player, the maintenance actor, no creative flag and a
        // real owner.
        if (maintenance(family)) {
            if (actor != null || !MAINTENANCE_ACTOR.equals(header.actor) || header.creative
                    || MAINTENANCE_ACTOR.equals(header.owner))
                throw new IllegalArgumentException("Maintenance identity changed");
            ((MaintenanceFamily<R>) family).authorizeMaintenance(world, header, recipe);
        } else {
            // The stored player must still be the header's actor, alive, not a spectator, in this
            // world and in the same game mode. After poll clears the actor, this check fails.
            if (MAINTENANCE_ACTOR.equals(header.actor) || actor == null || actor.serverLevel() != world
                    || !actor.isAlive() || actor.isSpectator() || actor.isCreative() != header.creative
                    || !actor.getUUID().equals(header.actor))
                throw new IllegalArgumentException("Transfer actor changed before mutation");
            family.authorize(world, header, actor, recipe);
        }
    }
    /**
     * Runs before mutation both times: the actor and recipe must still be allowed, and the world
     * must still hold the before-images.
     */
    private static <R> void revalidate(ServerLevel world, Operation<R> operation) {
        authorize(world, operation.family, operation.header, operation.actor, operation.recipe);
        if (!matches(world, operation.family, operation.before))
            throw new IllegalArgumentException("Transfer before-images changed before mutation");
    }
    /**
     * Writes a copy of the last durable record with the new stage. diskRecord changes only when
     * completedDisk sees the write finish, so a failed write leaves the old record as the known
     * state.
     */
    private static void writeStage(Operation<?> operation, String stage) throws IOException {
        CompoundTag next = operation.diskRecord.copy(); next.putString("Stage", stage);
        operation.disk = NativeTransferJournalFiles.write(operation.file, operation.diskRecord, next);
        operation.nextRecord = next;
    }
    /**
     * Returns false while a write is missing or still running. get() throws again any failure from
     * the write, and poll sends it to FAILED. On success the pending record becomes the durable
     * one.
     */
    private static boolean completedDisk(Operation<?> operation) throws Exception {
        if (operation.disk == null || !operation.disk.isDone()) return false; operation.disk.get(); operation.disk = null;
        if (operation.nextRecord != null) { operation.diskRecord = operation.nextRecord; operation.nextRecord = null; }
        return true;
    }
    /**
     * Every after cell is staged before any cell changes, then the checks run again so staging
     * cannot hide a change. mutated is set before the first publish, so any exception from here on
     * leads to recovery instead of a silent retirement.
     */
    private static <R> void install(ServerLevel world, Operation<R> operation) {
        if (!operation.armed || operation.lease == null || !loaded(world, operation))
            throw new IllegalStateException("Unarmed or unloaded cell publication");
        revalidate(world, operation); ArrayList<BlockEntity> staged = new ArrayList<>();
        for (NativeRawCell cell : operation.after.cells()) staged.add(operation.family.stage(world, operation.header, cell, operation.recipe));
        revalidate(world, operation); operation.mutated = true;
        // Cells whose before and after images are identical are skipped. Each changed cell must
        // still equal its before image at the moment it is replaced.
        for (int i = 0; i < operation.after.cells().size(); i++) if (!operation.before.cells().get(i).identical(operation.after.cells().get(i))) {
            if (!matchesCell(world, operation.family, operation.before.cells().get(i)))
                throw new IllegalStateException("A later transfer cell changed during publication");
            operation.family.publish(world, operation.header, operation.before.cells().get(i), operation.after.cells().get(i),
                    staged.get(i), operation.lease, operation.recipe); fault("after-cell", operation, i);
        }
        operation.family.installAdditional(world, operation.header, operation.recipe);
        // By operator precedence this throws when the after-images do not match, or when the
        // family reports ready but its state does not match; a family that is not ready yet is
        // checked at the checkpoint instead.
        if (!matches(world, operation.family, operation.after)
                || operation.family.readyAdditional(world, operation.header, false, operation.recipe)
                && !operation.family.additionalMatches(world, operation.header, false, operation.recipe))
            throw new IllegalStateException("Transfer publication changed during installation");
        operation.checkpoint = new NativeTransferCheckpoint(operation.held); operation.phase = Phase.CHECKPOINT;
        fault("after-install", operation, -1);
    }
    private static <R> void rollback(ServerLevel world, Operation<R> operation) {
        // Does nothing without loaded cells or while saving is off, so the operation stays
        // RECOVERING and is tried on a later tick.
        if (!loaded(world, operation) || world.noSave) return;
        ensureReservation(world, operation);
        // Loaded ARMED records already hold a lease; when poll falls back after a failure, the
        // lease may need to be taken here first.
        operation.armed = true;
        // First pass, before any change: each cell must match its before image, its after image or
        // a state the family accepts as intermediate, otherwise another owner has it.
        for (int i = 0; i < operation.before.cells().size(); i++) {
            NativeRawCell before = operation.before.cells().get(i), after = operation.after.cells().get(i);
            if (matchesCell(world, operation.family, before) || matchesCell(world, operation.family, after)
                    || operation.family.intermediate(world, operation.header, before, after, operation.recipe)) continue;
            throw new IllegalStateException("Recovery encountered another cell owner at " + before.pos);
        }
        ArrayList<BlockEntity> staged = new ArrayList<>();
        for (NativeRawCell cell : operation.before.cells()) staged.add(operation.family.stage(world, operation.header, cell, operation.recipe));
        // rollback is set before any cell changes, so a failure part way through still targets the
        // before-images.
        operation.rollback = true; operation.family.beforeRollbackAdditional(world, operation.header, operation.recipe);
        // Cells already back at their before image are skipped. The rest are published from the
        // after image back to the before image, using the staged entity at the same index.
        for (int i = 0; i < operation.before.cells().size(); i++) {
            NativeRawCell before = operation.before.cells().get(i);
            if (matchesCell(world, operation.family, before)) continue;
            if (!matchesCell(world, operation.family, operation.after.cells().get(i))
                    && !operation.family.intermediate(world, operation.header, before, operation.after.cells().get(i),
                    operation.recipe))
                throw new IllegalStateException("A later recovery cell changed during publication");
            operation.family.publish(world, operation.header, operation.after.cells().get(i), before, staged.get(i),
                    operation.lease, operation.recipe); fault("after-rollback-cell", operation, i);
        }
        operation.family.rollbackAdditional(world, operation.header, operation.recipe);
        // Succeeds when the before-images match and the family is either not ready or its state
        // matches; the family check is then made again at the checkpoint.
        if (matches(world, operation.family, operation.before)
                && (!operation.family.readyAdditional(world, operation.header, true, operation.recipe)
                || operation.family.additionalMatches(world, operation.header, true, operation.recipe))) {
            operation.checkpoint = new NativeTransferCheckpoint(operation.held); operation.phase = Phase.CHECKPOINT;
            return;
        }
        // Thrown into poll, which keeps a mutated operation in RECOVERING, so the whole rollback
        // is tried again on a later tick.
        throw new IllegalStateException("Recovery did not preserve the before-images");
    }
    private static boolean matchesCell(ServerLevel world, Family<?> family, NativeRawCell cell) {
        // Block states are compared by reference, which works because the game keeps one shared
        // instance per state.
        if (world.getBlockState(cell.pos) != cell.state) return false;
        BlockEntity tile = world.getBlockEntity(cell.pos);
        // A cell with a tile image needs a live block entity whose full save the family accepts; a
        // cell without one needs no block entity at all.
        return cell.hasTile() ? tile != null && family.same(cell.tile(), tile.saveWithFullMetadata(world.registryAccess())) : tile == null;
    }
    /**
     * Steps one operation forward. A phase whose work completes falls through to the next phase in
     * the same call, and each wait returns until a later tick. DONE and FAILED are left alone.
     */
    private static <R> void poll(ServerLevel world, State state, Operation<R> operation) {
        if (operation.phase == Phase.DONE || operation.phase == Phase.FAILED) return;
        try {
            if (operation.phase == Phase.RECONCILING) {
                // Waits for the reconcile started by retry. A null result means no journal file
                // exists, so the operation is removed.
                if (operation.disk == null || !operation.disk.isDone()) return;
                CompoundTag actual = (CompoundTag) operation.disk.get(); operation.disk = null; operation.nextRecord = null;
                if (actual == null) { remove(world, state, operation); return; }
                operation.diskRecord = actual; operation.prepared = true;
                String stage = actual.getString("Stage");
                // A world that may have changed but whose record on disk says PREPARED cannot be
                // recovered from disk. The exception sends it to RECOVERING through the catch
                // below.
                if (operation.mutated && stage.equals("PREPARED")) throw new IllegalStateException(
                        "Mutated transfer lost its durable ARMED intent");
                // If nothing was mutated it retires as rolled back; an ARMED record is recovered;
                // otherwise the stage on disk decides whether the retirement counts as rolled
                // back.
                if (!operation.mutated) { operation.rollback = true; operation.phase = Phase.RETIRING; }
                else if (stage.equals("ARMED")) operation.phase = Phase.RECOVERING;
                else { operation.rollback = stage.equals("ROLLED_BACK"); operation.phase = Phase.RETIRING; }
            }
            if (operation.phase == Phase.PREPARING) {
                // Submits the PREPARED write again if the executor refused it in prepare.
                if (operation.disk == null) {
                    try { operation.disk = NativeTransferJournalFiles.write(operation.file, null, operation.diskRecord); }
                    catch (RejectedExecutionException postponed) { return; }
                }
                if (!completedDisk(operation)) return;
                // Only after PREPARED is durable does the actor get checked again and the held
                // cells get frozen.
                operation.prepared = true; revalidate(world, operation);
                ensureReservation(world, operation);
                fault("prepared-durable", operation, -1); operation.phase = Phase.ARMING;
            }
            if (operation.phase == Phase.ARMING) {
                if (world.noSave || !loaded(world, operation)) return;
                if (operation.disk == null) {
                    // Submits the ARMED write and returns; a later tick sees it finish.
                    try { writeStage(operation, "ARMED"); return; } catch (RejectedExecutionException postponed) { return; }
                }
                // Mutation is allowed only after ARMED is durable, so a crash during install
                // leaves a record that loads as RECOVERING.
                if (!completedDisk(operation)) return; operation.armed = true;
                operation.phase = Phase.INSTALLING; fault("armed-durable", operation, -1);
            }
            // This branch always returns; install itself sets CHECKPOINT, which is handled on the
            // next tick.
            if (operation.phase == Phase.INSTALLING) {
                if (!world.noSave && loaded(world, operation) && operation.family.readyAdditional(world,
                        operation.header, false, operation.recipe)) install(world, operation);
                return;
            }
            if (operation.phase == Phase.RECOVERING) {
                if (!world.noSave && loaded(world, operation) && operation.family.readyAdditional(world,
                        operation.header, true, operation.recipe)) rollback(world, operation);
                return;
            }
            // The family state is checked both before and after checkpoint.poll, and the operation
            // moves on only once the checkpoint reports true and checkpointAdditional accepts.
            if (operation.phase == Phase.CHECKPOINT) {
                if (world.noSave || !loaded(world, operation) || !operation.family.readyAdditional(world,
                        operation.header, operation.rollback, operation.recipe)) return;
                if (!operation.family.additionalMatches(world, operation.header, operation.rollback, operation.recipe))
                    throw new IllegalStateException("Additional ownership changed before checkpoint");
                if (!operation.checkpoint.poll(world, () -> matches(world, operation.family,
                        operation.rollback ? operation.before : operation.after))) return;
                if (!operation.family.readyAdditional(world, operation.header, operation.rollback, operation.recipe)) return;
                if (!operation.family.additionalMatches(world, operation.header, operation.rollback, operation.recipe))
                    throw new IllegalStateException("Additional ownership changed after checkpoint");
                if (!operation.family.checkpointAdditional(world, operation.header, operation.rollback, operation.recipe))
                    return;
                fault("checkpoint-durable", operation, -1); operation.phase = Phase.COMMITTING;
            }
            if (operation.phase == Phase.COMMITTING) {
                if (world.noSave || !loaded(world, operation) || !operation.family.readyAdditional(world,
                        operation.header, operation.rollback, operation.recipe)) return;
                // The final stage is written only while the world still shows the chosen outcome.
                if (!outcome(world, operation)) throw new IllegalStateException("Ownership changed before journal completion");
                if (operation.disk == null) {
                    try { writeStage(operation, operation.rollback ? "ROLLED_BACK" : "APPLIED"); return; }
                    catch (RejectedExecutionException postponed) { return; }
                }
                if (!completedDisk(operation)) return; operation.phase = Phase.RETIRING;
                fault("committed-durable", operation, -1);
            }
            // From here only RETIRING continues. A mutated operation must still show its outcome
            // before its journal is deleted.
            if (operation.phase != Phase.RETIRING) return;
            if (world.noSave) return;
            if (operation.mutated) {
                if (!loaded(world, operation) || !operation.family.readyAdditional(world, operation.header,
                        operation.rollback, operation.recipe)) return;
                if (!outcome(world, operation)) throw new IllegalStateException(
                        "Committed transfer ownership changed before retirement");
            }
            // A future here is the delete submitted earlier; once it finishes, the operation is
            // removed.
            if (operation.disk != null) {
                if (!completedDisk(operation)) return; remove(world, state, operation);
                fault("retired-durable", operation, -1); return;
            }
            // retirementSubmitted tells a later retry that a missing file is expected.
            try { operation.disk = NativeTransferJournalFiles.delete(operation.file, operation.diskRecord);
                operation.retirementSubmitted = true; }
            catch (RejectedExecutionException postponed) { }
        } catch (Throwable failure) {
            // Errors that must not be swallowed are thrown on.
            if (failure instanceof ThreadDeath || failure instanceof VirtualMachineError) throw (Error) failure;
            // A failure after remove, such as from the test hook, is only logged because the
            // operation is already finished.
            if (operation.phase == Phase.DONE) { System.err.println(
                    "[evmevel] Completed cell transfer observer failed: " + message(failure)); return; }
            // Clearing the actor makes later player authorization fail, so a failed player
            // operation can only roll back or retire.
            operation.error = message(failure); operation.actor = null;
            // While a write is still running, or when the disk work itself failed, the durable
            // state is unknown, so the operation parks in FAILED until retry reconciles it.
            if (operation.disk != null && !operation.disk.isDone()) { operation.phase = Phase.FAILED; return; }
            if (failure instanceof IOException || failure instanceof ExecutionException
                    || failure instanceof CompletionException) { operation.phase = Phase.FAILED; return; }
            operation.disk = null; operation.nextRecord = null;
            // Other failures drop any disk result. Mutated work rolls back through RECOVERING, and
            // unmutated work retires as rolled back.
            if (operation.mutated) { operation.phase = Phase.RECOVERING; operation.checkpoint = null; }
            else { operation.rollback = true; operation.phase = Phase.RETIRING; }
        }
    }
    /**
     * Undoes admit's counters, marks the operation DONE and notifies the family.
     */
    private static <R> void remove(ServerLevel world, State state, Operation<R> operation) {
        if (operation.lease != null) operation.lease.close();
        state.operations.remove(operation.header.operation); state.bytes -= operation.weight;
        state.decodedBytes -= operation.decodedBytes; retained -= operation.weight;
        operation.phase = Phase.DONE; operation.actor = null;
        operation.checkpoint = null; operation.disk = null;
        try { operation.family.released(world, operation.header, operation.rollback, operation.error, operation.recipe); }
        catch (RuntimeException notification) { System.err.println(
                "[evmevel] Completed cell transfer notification failed: " + message(notification)); return; }
        finally {
            // Drops the snapshots and recipe so a caller that keeps the Operation does not keep
            // their memory.
            operation.before = null; operation.after = null; operation.held = Set.of(); operation.recipe = null;
            operation.diskRecord = new CompoundTag();
        }
    }
    /**
     * Works only for a FAILED operation still in its world's map with no write running. The flag
     * passed to reconcile is true when a delete was already submitted, or when nothing was
     * prepared or mutated, which are the cases where a missing file is expected. Returns false
     * when the executor refuses.
     */
    public static boolean retry(ServerLevel world, Operation<?> operation) {
        thread(world); State state = WORLDS.get(world);
        if (state == null || state.operations.get(operation.header.operation) != operation
                || operation.phase != Phase.FAILED || operation.disk != null && !operation.disk.isDone()) return false;
        try {
            operation.disk = NativeTransferJournalFiles.reconcile(operation.file, operation.diskRecord,
                    operation.retirementSubmitted || !operation.prepared && !operation.mutated);
            operation.nextRecord = null; operation.phase = Phase.RECONCILING; return true;
        } catch (RejectedExecutionException busy) { return false; }
    }
    private static String message(Throwable failure) {
        // Unwraps ExecutionException and CompletionException to reach the real cause, then falls
        // back to the class name and cuts the text to 512 characters.
        while ((failure instanceof ExecutionException || failure instanceof CompletionException) && failure.getCause() != null)
            failure = failure.getCause();
        String value = failure.getMessage(); if (value == null) value = failure.getClass().getSimpleName();
        return value.length() > 512 ? value.substring(0, 512) : value;
    }
    private static void fault(String stage, Operation<?> operation, int cell) {
        // Test hook: it runs only when fault is set and one of the two system properties is true.
        if (fault != null && (Boolean.getBoolean("evmevel.cellJournalChecks")
                || Boolean.getBoolean("evmevel.cellJournalFaults")))
            fault.check(stage, operation.header, cell);
    }
    /**
     * Skipped until any family is registered. Calling state() each tick also drives lazy loading,
     * and the copy lets poll remove operations while the loop runs.
     */
    @SubscribeEvent public static void tick(ServerTickEvent.Post event) {
        if (FAMILIES.isEmpty()) return;
        for (ServerLevel world : event.getServer().getAllLevels()) {
            State state = state(world); if (!state.ready || !state.error.isEmpty() || state.operations.isEmpty()) continue;
            for (Operation<?> operation : List.copyOf(state.operations.values())) poll(world, state, operation);
        }
    }
    /**
     * Finishes every saved journal before play starts. If the journal root is absent there is
     * nothing to do, and a root that is not a directory is an error.
     */
    @SubscribeEvent public static void startup(ServerStartingEvent event) {
        Path root = event.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("evmevel/cell-journals");
        try {
            try { if (!Files.readAttributes(root, BasicFileAttributes.class).isDirectory()) throw new IOException(
                    "Cell journal root is not a directory"); }
            catch (NoSuchFileException absent) { return; }
            // One 30-second deadline covers all worlds together.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30L);
            for (ServerLevel world : event.getServer().getAllLevels()) {
                while (true) {
                    State state = state(world); if (!state.error.isEmpty()) throw new IOException(state.error);
                    if (state.ready) {
                        for (Operation<?> operation : List.copyOf(state.operations.values())) {
                            // getChunk loads held chunks synchronously so that loaded() passes and
                            // recovery can go on.
                            for (BlockPos pos : operation.held) world.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
                            // Any operation that reaches FAILED stops startup; its file stays on
                            // disk.
                            poll(world, state, operation); if (operation.phase == Phase.FAILED)
                                throw new IOException(operation.error);
                        }
                        if (state.operations.isEmpty()) break;
                    }
                    if (System.nanoTime() - deadline >= 0) throw new IOException(
                            "Cell journal recovery did not finish before gameplay");
                    // Sleeps briefly so asynchronous journal work can finish between passes.
                    Thread.sleep(1L);
                }
            }
        } catch (Exception failure) {
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            // Every failure, including an interruption whose flag is set again first, becomes an
            // exception that stops server startup.
            throw new IllegalStateException("Cell transfer recovery retained its original journals before gameplay", failure);
        }
    }
    @SubscribeEvent public static void unload(LevelEvent.Unload event) {
        // The State is taken out before cleanup, so retry and the query methods no longer find
        // these operations.
        if (!(event.getLevel() instanceof ServerLevel world)) return; thread(world);
        State state = WORLDS.remove(world); if (state == null) return;
        for (Operation<?> operation : state.operations.values()) {
            // Only the global sum needs lowering, because the world's own totals are thrown away
            // with its State.
            if (operation.lease != null) operation.lease.close(); retained -= operation.weight;
            operation.actor = null; operation.after = null; operation.before = null;
            operation.recipe = null; operation.held = Set.of(); operation.diskRecord = new CompoundTag();
            // Callers that still hold the Operation see FAILED with this error, while the journal
            // file stays for the next time the world loads.
            operation.phase = Phase.FAILED; operation.error = "World unloaded; immutable journal retained";
        }
        state.operations.clear();
    }
    /**
     * Static-only holder; instances are never created.
     */
    private NativeCellTransactions() {}
}
