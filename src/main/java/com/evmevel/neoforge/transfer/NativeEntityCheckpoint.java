/*
 * Saves the entities of a fixed set of chunks in steps, all on the server thread. loaded() reports
 * whether every owned chunk has its entities loaded and asks for loads that have not started.
 * poll() stores one chunk per call while a thread-local Capture intercepts that chunk's single
 * region write, then waits for all write futures and a flushing synchronize before it returns
 * true. The actor methods look up a UUID only in owned chunks. The requireAuthority callback runs
 * at the start of every poll and again just before success.
 */
package com.evmevel.neoforge.transfer;

import com.evmevel.neoforge.mixin.NativeEntityDeserializerAccess;
import com.evmevel.neoforge.mixin.NativeGearEntityManagerAccess;
import com.evmevel.neoforge.mixin.NativeRampEntityLevelAccess;
import com.evmevel.neoforge.mixin.NativeRampEntityManagerAccess;
import com.evmevel.neoforge.mixin.NativeRampEntityStorageAccess;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

/** Incremental checkpoint for live actors in a bounded set of chunks. */
public final class NativeEntityCheckpoint {
    /**
     * Thread-local, so only writes made on the thread running poll are checked; poll sets it
     * around a single gearStore call and always removes it.
     */
    private static final ThreadLocal<Capture> CAPTURE = new ThreadLocal<>();

    /** Captures and validates one entity chunk record written while a checkpoint is active. */
    public static CompletableFuture<Void> write(
            SimpleRegionStorage storage, ChunkPos chunk, CompoundTag tag) {
        Capture capture = CAPTURE.get();
        // While a capture is active, the write must target the captured storage and chunk, and
        // only one write is allowed; a second write throws.
        if (capture != null && (capture.storage != storage || !capture.chunk.equals(chunk)
                || capture.result != null)) {
            throw new IllegalStateException("Unexpected native entity checkpoint write");
        }
        // Records larger than 4 * 1024 * 1024 = 4194304 bytes are refused before anything is
        // written.
        if (capture != null && tag != null && tag.sizeInBytes() > 4 * 1024 * 1024) {
            throw new IllegalStateException("Native entity checkpoint byte bound");
        }
        // The validator receives a copy, so nothing it does to the tag reaches the stored record;
        // a null tag is passed on as null.
        if (capture != null) capture.validate.accept(chunk, tag == null ? null : tag.copy());
        CompletableFuture<Void> result = storage.write(chunk, tag);
        // The future is kept so that poll can wait for this write before it flushes.
        if (capture != null) capture.result = result;
        return result;
    }

    private static final class Capture {
        final SimpleRegionStorage storage;
        final ChunkPos chunk;
        final java.util.function.BiConsumer<ChunkPos, CompoundTag> validate;
        /**
         * Stays null until the first captured write.
         */
        CompletableFuture<Void> result;

        Capture(
                SimpleRegionStorage storage,
                ChunkPos chunk,
                java.util.function.BiConsumer<ChunkPos, CompoundTag> validate) {
            this.storage = storage;
            this.chunk = chunk;
            this.validate = validate;
        }
    }

    private final ServerLevel level;
    private final List<ChunkPos> chunks;
    private final java.util.function.BiConsumer<ChunkPos, CompoundTag> validateRecord;
    private final List<CompletableFuture<Void>> writes = new ArrayList<>();
    private final Runnable requireAuthority;
    /**
     * Index of the next owned chunk to store; once it equals the chunk count, poll starts waiting.
     */
    private int index;
    /**
     * Flush future, requested only after all writes have completed.
     */
    private CompletableFuture<Void> durable;

    /** Owns a bounded set of chunks without record validation. */
    public NativeEntityCheckpoint(ServerLevel level, Collection<ChunkPos> chunks, Runnable requireAuthority) {
        // Defaults to a limit of 16 chunks and a validator that does nothing.
        this(level, chunks, requireAuthority, 16, (chunk, record) -> {});
    }

    /** Owns a bounded set of chunks and validates every written record. */
    public NativeEntityCheckpoint(ServerLevel level, Collection<ChunkPos> chunks, Runnable requireAuthority,
            int maximumChunks, java.util.function.BiConsumer<ChunkPos, CompoundTag> validateRecord) {
        this.level = Objects.requireNonNull(level);
        this.requireAuthority = Objects.requireNonNull(requireAuthority);
        this.validateRecord = Objects.requireNonNull(validateRecord);
        // LinkedHashSet drops duplicate chunks and keeps first-seen order; the limit applies to
        // the distinct count, so 20 distinct chunks with the default limit of 16 throw.
        this.chunks = List.copyOf(new java.util.LinkedHashSet<>(chunks));
        if (maximumChunks < 1 || maximumChunks > 64 || this.chunks.isEmpty()
                || this.chunks.size() > maximumChunks) {
            throw new IllegalArgumentException("Native entity checkpoint chunk bound");
        }
    }

    /** Returns the level's ramp entity manager. */
    private PersistentEntitySectionManager<Entity> manager() {
        return ((NativeRampEntityLevelAccess) level).evmevel$rampActorManager();
    }

    /** Advances asynchronous Vanilla loading or synchronously drains the owning dispatcher. */
    public boolean loaded() {
        thread();
        boolean ready = true;
        PersistentEntitySectionManager<Entity> manager = manager();
        NativeGearEntityManagerAccess access = (NativeGearEntityManagerAccess) manager;
        Long2ObjectMap<?> states = ((NativeRampEntityManagerAccess) manager).evmevel$rampActorLoads();
        for (ChunkPos chunk : chunks) {
            // Each unloaded chunk marks the result not ready; a load is requested only when its
            // load state is named FRESH.
            if (manager.areEntitiesLoaded(chunk.toLong())) continue;
            ready = false;
            Object state = states.get(chunk.toLong());
            if (state instanceof Enum<?> value && value.name().equals("FRESH")) access.evmevel$gearLoad(chunk.toLong());
        }
        // At tick count 0 queued deserializer work is polled directly when the mailbox dispatches
        // on this server, and then the inbox is processed.
        if (!ready && level.getServer().getTickCount() == 0) {
            EntityPersistentStorage<Entity> storage = ((NativeRampEntityManagerAccess) manager).evmevel$rampActorStorage();
            if (storage instanceof EntityStorage entityStorage) {
                ProcessorMailbox<Runnable> mailbox =
                        ((NativeRampEntityStorageAccess) entityStorage).evmevel$entityDeserializerQueue();
                NativeEntityDeserializerAccess deserializer = (NativeEntityDeserializerAccess) mailbox;
                if (deserializer.evmevel$entityDispatcher() == level.getServer()) {
                    deserializer.evmevel$pollEntityDeserializer();
                }
            }
            access.evmevel$gearInbox();
        }
        // Reflects the state found at the start of this call, so a caller keeps calling until it
        // returns true.
        return ready;
    }

    /** Resolves one escrow identity only within the owned checkpoint chunks. */
    public Entity actor(UUID identity) {
        Entity found = null;
        for (ChunkPos chunk : chunks) {
            Entity actor = actor(chunk, identity);
            if (actor == null) continue;
            // The same instance found in several chunks is accepted; two distinct entities with
            // one UUID throw.
            if (found != null && found != actor) {
                throw new IllegalStateException("Duplicate native escrow actor identity");
            }
            found = actor;
        }
        return found;
    }

    /** Resolves one escrow identity from one explicitly owned loaded chunk. */
    public Entity actor(ChunkPos chunk, UUID identity) {
        thread();
        // Chunks outside the owned set are rejected rather than searched.
        if (!chunks.contains(chunk)) throw new IllegalArgumentException("Entity checkpoint does not own the chunk");
        EntitySectionStorage<Entity> sections = ((NativeRampEntityManagerAccess) manager()).evmevel$rampActorSections();
        Entity found = null;
        // Only sections that exist are scanned; the result is null when no entity has the UUID.
        for (java.util.Iterator<Entity> actors = sections.getExistingSectionsInChunk(chunk.toLong())
                .flatMap(section -> section.getEntities())
                .iterator(); actors.hasNext();) {
            Entity actor = actors.next();
            if (!actor.getUUID().equals(identity)) continue;
            if (found != null && found != actor) {
                throw new IllegalStateException("Duplicate native escrow actor identity");
            }
            found = actor;
        }
        return found;
    }

    /** Stores one owned chunk per call, then waits for the writes and a durable flush. */
    public boolean poll() {
        thread();
        requireAuthority.run();
        // Nothing is stored while saving is disabled or while any owned chunk still lacks its
        // entities.
        if (level.noSave || !loaded()) return false;
        PersistentEntitySectionManager<Entity> manager = manager();
        EntityPersistentStorage<Entity> storage = ((NativeRampEntityManagerAccess) manager).evmevel$rampActorStorage();
        if (!(storage instanceof EntityStorage entityStorage)) {
            throw new IllegalStateException("Unsupported native actor storage");
        }
        SimpleRegionStorage regions = ((NativeRampEntityStorageAccess) entityStorage).evmevel$rampActorRegions();
        if (index < chunks.size()) {
            ChunkPos chunk = chunks.get(index);
            Capture capture = new Capture(regions, chunk, validateRecord);
            // A capture already set on this thread means a nested checkpoint, which would make
            // writes ambiguous.
            if (CAPTURE.get() != null) throw new IllegalStateException("Nested native entity checkpoint");
            CAPTURE.set(capture);
            try {
                // If the store declines, index is not advanced and the same chunk is tried on the
                // next poll; finally clears the capture either way.
                if (!((NativeGearEntityManagerAccess) manager).evmevel$gearStore(chunk.toLong(), entity -> {})) {
                    return false;
                }
            } finally {
                CAPTURE.remove();
            }
            if (capture.result != null) {
                writes.add(capture.result);
            } else {
                // A chunk that produced no write is still reported to the validator, with a null
                // record.
                validateRecord.accept(chunk, null);
            }
            index++;
            // One chunk per call: with three chunks, the first three polls store them and the
            // fourth begins waiting.
            return false;
        }
        for (CompletableFuture<Void> write : writes) {
            if (!write.isDone()) return false;
            // join rethrows a failed write as an exception instead of continuing to the flush.
            write.join();
        }
        if (durable == null) {
            // synchronize(true) is requested once; later calls only wait for that same future.
            durable = regions.synchronize(true);
            return false;
        }
        if (!durable.isDone()) return false;
        durable.join();
        // Authority is checked again after the flush, so success is reported only while it still
        // holds.
        requireAuthority.run();
        return true;
    }

    private void thread() {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Native entity checkpoint requires server thread");
        }
    }
}
