/*
 * Runs turntable capture and restore transfers one at a time per server world, saving and deleting
 * their undo journals on a single background thread so the server tick never waits on disk. submit
 * queues a Work, and each tick advances only the head of that world's queue while it holds the
 * world's transfer lock. prepare freezes the affected entities and tickable tiles. The transfer
 * then runs until journal parks it with WAITING while the journal is saved, and reruns once
 * validate has rechecked the controller. After commit, queued updates and a chunk checkpoint are
 * stepped to completion before the journal is deleted and the callbacks fire.
 */
package com.evmevel.turntable;

import com.evmevel.EvmeVel;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.vehicle.TransferCheckpoint;
import com.evmevel.vehicle.TransferCoordinator;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class TurntableTransactions {
    /**
     * Per-transfer state machine carried across ticks; the boolean flags record which phase tick
     * resumes from, and io holds the pending background save or delete.
     */
    static final class Work {
        final WorldServer world;
        final TileEntityTurntableController owner;
        final EntityPlayerMP player;
        final boolean capture;
        final Runnable complete;
        final Consumer<Exception> failed;
        final VehicleTransfer.UpdateBatch updates = new VehicleTransfer.UpdateBatch();
        /**
         * Maps each entity this work blocked to its updateBlocked value from before the block, so
         * release and chunk saves can put the original back.
         */
        final Map<Entity, Boolean> frozen = new IdentityHashMap<>();
        /**
         * Identity set of tickable tile entities removed from the world's tick list during a
         * capture, re-added by release.
         */
        final Set<TileEntity> tiles = Collections.newSetFromMap(new IdentityHashMap<>());
        EntityTurntable entity;
        TurntableSnapshot source;
        NBTTagCompound undo;
        Path journal;
        Future<?> io;
        TransferCheckpoint checkpoint;
        Exception failure;
        boolean prepared;
        boolean ready;
        boolean mutated;
        boolean committed;
        boolean retiring;
        boolean aborting;
        boolean verified;
        boolean rollingBack;

        Work(WorldServer world, TileEntityTurntableController owner, EntityTurntable entity,
                EntityPlayerMP player, boolean capture, Runnable complete, Consumer<Exception> failed) {
            this.world = world;
            this.owner = owner;
            this.entity = entity;
            this.player = player;
            this.capture = capture;
            this.complete = complete;
            this.failed = failed;
        }
    }

    /**
     * One daemon worker with room for 16 waiting tasks; AbortPolicy makes a full queue throw
     * RejectedExecutionException, which tick catches and retries on a later tick because the
     * work's state is left unchanged.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16), r -> {
        Thread t = new Thread(r, "Vandor turntable persistence");
        t.setDaemon(true);
        return t;
    }, new ThreadPoolExecutor.AbortPolicy());

    /**
     * Keyed by world identity; only the head Work of each deque is ever processed, so finish can
     * remove the head.
     */
    private static final Map<WorldServer, ArrayDeque<Work>> QUEUES = new IdentityHashMap<>();
    /**
     * Set only while tick runs a transfer, so the static hooks below can tell a deferred transfer
     * from a direct call.
     */
    private static final ThreadLocal<Work> ACTIVE = new ThreadLocal<>();
    /**
     * Control-flow signal thrown by journal to park a transfer; with no message, cause,
     * suppression or stack trace, the single WAITING instance can be thrown repeatedly at little
     * cost.
     */
    private static final class Waiting extends RuntimeException {
        Waiting() { super(null, null, false, false); }
    }
    private static final Waiting WAITING = new Waiting();

    private TurntableTransactions() {}

    /**
     * Client-side worlds have no queue, so any non-server world reports not busy. Owners are
     * matched by identity anywhere in the queue, not just at the head.
     */
    public static boolean busy(TileEntityTurntableController owner) {
        if (!(owner.func_145831_w() instanceof WorldServer)) return false;
        ArrayDeque<Work> queue = QUEUES.get(owner.func_145831_w());
        if (queue != null) for (Work work : queue) if (work.owner == owner) return true;
        return false;
    }

    static boolean active(EntityTurntable entity) {
        Work current = ACTIVE.get();
        return current != null && current.entity == entity;
    }

    /**
     * Matches queued work by entity UUID rather than identity; work whose entity is still null
     * never matches.
     */
    static boolean queued(WorldServer world, UUID id) {
        ArrayDeque<Work> queue = QUEUES.get(world);
        if (queue != null) for (Work work : queue) if (work.entity != null
                && work.entity.func_110124_au().equals(id)) return true;
        return false;
    }

    static Work current() {
        return ACTIVE.get();
    }

    /**
     * Rejects a second transfer for the same controller, an entity with an unrecovered transfer,
     * and a queue already holding 16 entries, all as IOException so the caller can report them.
     */
    public static void submit(TileEntityTurntableController owner, EntityTurntable entity,
            EntityPlayerMP player, boolean capture, Runnable complete,
            Consumer<Exception> failed) throws IOException {
        if (busy(owner)) throw new IOException("A turntable transfer is already in progress");
        if (entity != null && TurntableTransfer.pending(entity))
            throw new IOException("A previous transfer requires recovery");
        WorldServer world = (WorldServer) owner.func_145831_w();
        ArrayDeque<Work> queue = QUEUES.computeIfAbsent(world, w -> new ArrayDeque<>());
        if (queue.size() >= 16) throw new IOException("Turntable transfer queue is full; try again");
        queue.add(new Work(world, owner, entity, player, capture, complete, failed));
        owner.status(capture ? "Preparing capture" : "Preparing restore");
    }

    private static void freeze(Work work, Entity entity) {
        // Turntable entities pause themselves; other entities are blocked and
        // their original flag is remembered for release.
        if (entity instanceof EntityTurntable) ((EntityTurntable) entity).pauseForTransfer();
        else if (entity != null && !work.frozen.containsKey(entity)) {
            // containsKey keeps the first recorded flag, so freezing the same entity twice does
            // not overwrite its original value with true.
            work.frozen.put(entity, entity.updateBlocked);
            entity.updateBlocked = true;
        }
    }

    /**
     * Frozen entities carry updateBlocked set to true in memory; when their chunk is written, this
     * rewrites the saved NBT so the stored flag is the original value from every queued work.
     */
    @SubscribeEvent
    public static void saving(ChunkDataEvent.Save event) {
        ArrayDeque<Work> queue = QUEUES.get(event.getWorld());
        if (queue == null) return;
        Map<UUID, Boolean> flags = new HashMap<>();
        for (Work work : queue) for (Map.Entry<Entity, Boolean> entry : work.frozen.entrySet())
            flags.put(entry.getKey().func_110124_au(), entry.getValue());
        restoreSavedFlags(event.getData().func_74775_l("Level").func_150295_c("Entities", 10), flags);
    }

    /**
     * Walks the list of entity compounds and, recursively, each entity's Passengers list, so
     * mounted riders also get their original flag; entities without a UUID or not frozen are left
     * as written.
     */
    private static void restoreSavedFlags(NBTTagList entities, Map<UUID, Boolean> flags) {
        for (int i = 0; i < entities.func_74745_c(); i++) {
            NBTTagCompound entity = entities.func_150305_b(i);
            if (entity.func_186855_b("UUID")) {
                Boolean original = flags.get(entity.func_186857_a("UUID"));
                if (original != null) entity.func_74757_a("UpdateBlocked", original);
            }
            restoreSavedFlags(entity.func_150295_c("Passengers", 10), flags);
        }
    }

    /**
     * The world must allow saving and use the Anvil chunk loader, and the controller must still be
     * the live tile at its position; any failure here happens before anything is frozen or
     * journalled.
     */
    private static void prepare(Work work) throws Exception {
        if (work.world.field_73058_d) throw new IOException("World saving is disabled");
        if (!(work.world.func_72863_F().field_73247_e instanceof AnvilChunkLoader))
            throw new IOException("Chunk loader does not support deferred turntable transfers");
        if (work.owner.func_145837_r()
                || work.world.func_175625_s(work.owner.func_174877_v()) != work.owner)
            throw new IOException("Turntable controller changed before transfer");
        if (work.capture) {
            work.source = work.owner.prepareCapture(work.player);
            // Stop ticking tile entities in the captured area until the work is released.
            for (VehicleStructure.Cell cell : work.source.blocks.cells) {
                TileEntity tile = work.world.func_175625_s(work.source.origin.func_177971_a(cell.pos));
                if (tile instanceof ITickable) {
                    work.tiles.add(tile);
                }
            }
            // Removing these tiles from the world's tick list stops them ticking; release puts
            // them back.
            work.world.field_175730_i.removeIf(work.tiles::contains);
            for (TurntableSnapshot.FrozenEntity entity : work.source.entities)
                freeze(work, work.world.func_175733_a(entity.id));
        } else {
            // A restore needs the entity still alive and still shown by this controller; its
            // stored snapshot becomes the source.
            if (work.entity == null || work.entity.field_70128_L
                    || work.owner.display() != work.entity)
                throw new IOException("Captured contents are no longer available");
            work.source = work.entity.snapshot;
            freeze(work, work.entity);
        }
        work.prepared = true;
    }

    /**
     * Without active work the journal is saved immediately. Inside a work, the first call keeps a
     * copy of the tag and the path as the undo journal; later calls keep the first copy.
     */
    static void journal(Path file, NBTTagCompound tag) throws Exception {
        Work work = ACTIVE.get();
        if (work == null) { TurntableTransfer.save(file, tag); return; }
        if (work.undo == null) {
            work.undo = tag.func_74737_b();
            work.journal = file;
        }
        // Until the background save of that first copy has finished, tick has not set ready, so
        // the transfer is abandoned here and rerun later.
        if (!work.ready) throw WAITING;
    }

    /**
     * During a work the in-memory undo copy stands in for the file, which may not be written yet.
     */
    static NBTTagCompound original(Path file) throws IOException {
        Work work = ACTIVE.get();
        return work != null ? work.undo : TurntableTransfer.read(file);
    }

    static void mutated() {
        Work work = ACTIVE.get();
        if (work != null) work.mutated = true;
    }

    /**
     * Inside a work, deleting the journal is deferred: the work is only marked committed, and tick
     * deletes the file after the updates and checkpoint finish.
     */
    static void retiring(Path file) throws IOException {
        Work work = ACTIVE.get();
        if (work == null) Files.delete(file);
        else work.committed = true;
    }

    /**
     * Drops any collected updates so the committed branch will not apply them, and marks the work
     * so the exception path retries instead of failing.
     */
    static void rollback() {
        Work work = ACTIVE.get();
        if (work != null) {
            work.updates.clear();
            work.rollingBack = true;
        }
    }

    /**
     * Runs on the rerun after the journal is saved, because the world kept ticking while the save
     * was pending.
     */
    private static void validate(Work work) throws Exception {
        if (work.owner.func_145837_r()
                || work.world.func_175625_s(work.owner.func_174877_v()) != work.owner)
            throw new IOException("Turntable controller changed before transfer");
        if (!work.capture) return;
        // Rescan with the entities' original update flags so the result is
        // comparable to the prepared snapshot, then hold them again.
        for (Map.Entry<Entity, Boolean> held : work.frozen.entrySet())
            held.getKey().updateBlocked = held.getValue();
        try {
        TurntableSnapshot current = TurntableSnapshot.capture(work.world, work.source.layout,
                work.source.height, work.player);
        // Snapshots are compared by their written NBT, so any difference in blocks, layout or
        // entities aborts the capture.
        if (!current.write().equals(work.source.write()))
            throw new IOException("Turntable contents changed while preparing; scan again");
        } finally {
            for (Entity held : work.frozen.keySet()) held.updateBlocked = true;
        }
    }

    /**
     * Adds the chunk of every block cell (offset from the origin), every layout cell and every
     * entity position; a null snapshot adds nothing.
     */
    private static void chunks(WorldServer world, TurntableSnapshot snapshot, Set<Chunk> chunks) {
        if (snapshot == null) return;
        for (VehicleStructure.Cell cell : snapshot.blocks.cells)
            chunks.add(world.func_175726_f(snapshot.origin.func_177971_a(cell.pos)));
        for (BlockPos cell : snapshot.layout.cells) chunks.add(world.func_175726_f(cell));
        for (TurntableSnapshot.FrozenEntity entity : snapshot.entities) {
            NBTTagList pos = entity.data().func_150295_c("Pos", 6);
            // Entity positions are stored as a list of three doubles; BlockPos floors them, so an
            // entity at x = 10.7 is counted in the chunk holding block x = 10.
            chunks.add(world.func_175726_f(new BlockPos(pos.func_150309_d(0),
                    pos.func_150309_d(1), pos.func_150309_d(2))));
        }
    }

    /**
     * Each call advances the head work by at most one phase and returns; multi-tick phases
     * (pending IO, update steps, checkpoint steps) simply return until a later tick.
     */
    public static void tick(WorldServer world) {
        ArrayDeque<Work> queue = QUEUES.get(world);
        if (queue == null || queue.isEmpty()) return;
        Work work = queue.peek();
        // Wait until this work holds the world's transfer lock.
        if (!TransferCoordinator.acquire(world, work)) return;
        try {
        if (work.io != null) {
            if (!work.io.isDone()) {
                return;
            }
            try {
                // get rethrows a failed save or delete as an exception, which reaches the general
                // catch below; io is cleared either way.
                work.io.get();
            } finally {
                work.io = null;
            }
            // A finished delete ends the work: retiring after a successful commit, aborting after
            // a failure.
            if (work.retiring || work.aborting) { finish(queue, work); return; }
            work.ready = true;
        }
        // Failed work that has a journal deletes it before finishing; finish is called when that
        // delete completes.
        if (work.aborting) {
            try {
                work.io = IO.submit(() -> { Files.deleteIfExists(work.journal); return null; });
            } catch (RejectedExecutionException blocked) {
            }
            return;
        }
        if (work.committed) {
            // step returning false means queued updates remain; the work keeps its place and
            // continues next tick.
            if (!work.updates.step()) { return; }
            if (work.checkpoint == null) {
                // Collect every chunk touched by the transfer before checkpointing.
                Set<Chunk> affected = new LinkedHashSet<>();
                chunks(world, work.source, affected);
                // A Return snapshot in the undo journal marks more cells the transfer touched, so
                // their chunks join the checkpoint.
                if (work.undo.func_150297_b("Return", 10)) chunks(world, TurntableSnapshot
                        .read(work.undo.func_74775_l("Return")), affected);
                affected.add(world.func_175726_f(work.owner.func_174877_v()));
                affected.add(world.func_175726_f(work.entity.func_180425_c()));
                work.checkpoint = new TransferCheckpoint(world, affected);
            }
            if (!work.verified) {
                if (!work.checkpoint.step()) { return; }
                work.verified = true;
            }
            try {
                // The journal is deleted only after the checkpoint has verified every affected
                // chunk; retiring is set only if submission succeeds.
                work.io = IO.submit(() -> { Files.deleteIfExists(work.journal); return null; });
                work.retiring = true;
            } catch (RejectedExecutionException blocked) { }
            return;
        }
        // prepare runs once per work; validate runs only after the journal save has completed.
        if (!work.prepared) prepare(work);
        if (work.ready) validate(work);
        ACTIVE.set(work);
        // Updates raised during the transfer are gathered into the batch and applied later by
        // step, in the committed branch.
        try (AutoCloseable notifications = work.updates.collect()) {
            if (work.capture) TurntableTransfer.capture(world, work.owner, work.source, work.player);
            else TurntableTransfer.restore(world, work.entity, work.player);
            freeze(work, work.entity);
        } finally { ACTIVE.remove(); }
        } catch (Waiting parked) {
            // The transfer parked at journal, so its undo copy is saved in the background; when
            // that finishes, tick sets ready and reruns the transfer.
            try { work.io = IO.submit(() -> { TurntableTransfer.save(work.journal, work.undo); return null; }); }
            catch (RejectedExecutionException busyIo) { }
        } catch (Exception exception) {
            // Cleared again because the exception may have come from prepare or validate with
            // ACTIVE unset, or from inside the transfer.
            ACTIVE.remove();
            work.failure = exception;
            work.io = null;
            // Failures are handled in order: a failure while deleting the journal finishes the
            // work with that failure; a rolled-back commit stays at the head and resumes; a
            // failure after the world was changed keeps the journal for recovery; one with a
            // journal but no changes deletes the journal first; anything else finishes at once.
            if (work.aborting || work.retiring) { finish(queue, work); return; }
            if (work.committed && work.rollingBack) {
                // A committed transfer was rolled back; hold the entity again and retry.
                work.rollingBack = false;
                freeze(work, work.entity);
                return;
            }
            if (work.mutated) {
                EvmeVel.logger.error("Turntable checkpoint failed; recovery journal retained", exception);
                finish(queue, work);
                return;
            }
            if (work.journal != null) { work.aborting = true; return; }
            finish(queue, work);
        }
    }

    /**
     * Runs whether the work succeeded or failed. Tiles are re-added only if they are still valid,
     * still the tile at their position and not already in the tick list.
     */
    private static void release(Work work) {
        if (work.checkpoint != null) {
            work.checkpoint.close();
        }
        TransferCoordinator.release(work.world, work);
        for (Map.Entry<Entity, Boolean> held : work.frozen.entrySet())
            held.getKey().updateBlocked = held.getValue();
        for (TileEntity tile : work.tiles)
            if (!tile.func_145837_r() && work.world.func_175625_s(tile.func_174877_v()) == tile
                    && !work.world.field_175730_i.contains(tile))
                work.world.field_175730_i.add(tile);
    }

    /**
     * Removes the head of the queue, which is always this work because tick only processes the
     * head. Callback exceptions are logged and shown on the controller instead of escaping the
     * tick.
     */
    private static void finish(ArrayDeque<Work> queue, Work work) {
        release(work);
        queue.remove();
        try {
            if (work.failure == null) work.complete.run();
            else work.failed.accept(work.failure);
        } catch (Exception callback) {
            EvmeVel.logger.error("Turntable completion callback failed", callback);
            work.owner.failure(callback.getMessage());
        }
    }

    /**
     * Drops the world's whole queue, unfreezing and unlocking each work without running its
     * callbacks.
     */
    public static void unload(WorldServer world) {
        ArrayDeque<Work> queue = QUEUES.remove(world);
        if (queue != null) for (Work work : queue) release(work);
    }

    /**
     * Ticks the world's queue every 50 ms until it empties; if work remains after about 65 seconds
     * it throws IllegalStateException.
     */
    public static void drainForChecks(WorldServer world) throws Exception {
        // Bounded wait so a stuck transfer fails the check.
        long deadline = System.nanoTime() + 65_000_000_000L;
        while (QUEUES.containsKey(world) && !QUEUES.get(world).isEmpty()
                && System.nanoTime() < deadline) {
            tick(world);
            Thread.sleep(50L);
        }
        if (QUEUES.containsKey(world) && !QUEUES.get(world).isEmpty())
            throw new IllegalStateException("Deferred turntable transfer did not finish");
    }
}
