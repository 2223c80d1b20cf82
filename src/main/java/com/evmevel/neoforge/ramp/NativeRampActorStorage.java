/*
 * Gives raw, compare-and-swap access to a server level's entity chunk records, and only while
 * startup is isolated: recovery admission is active, the tick count is zero and no players are
 * online. Each level holds at most one live Permit, kept in a static identity map, and every
 * Permit operation checks both the startup conditions and that the permit is still the registered
 * one. A write happens in two steps: prepareWrite checks and copies the expected and replacement
 * records and starts a verification read, and commit later checks that read and the chunk's
 * revision counter before submitting under count and byte budgets. sync waits for the submitted
 * writes, flushes region storage and records a durable sequence, which close compares with the
 * write sequence.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.mixin.NativeRampEntityLevelAccess;
import com.evmevel.neoforge.mixin.NativeRampEntityManagerAccess;
import com.evmevel.neoforge.mixin.NativeRampEntityStorageAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.entity.ChunkEntities;

final class NativeRampActorStorage {
    /**
     * Budgets: 4 MiB for each raw record, 32 MiB staged across all prepared writes, 8 reads and 8
     * writes in flight, and 16 MiB of in-flight write bytes.
     */
    static final int MAX_RAW_BYTES = 4 << 20;
    static final int MAX_PREPARED_BYTES = 32 << 20;
    static final int MAX_PENDING_READS = 8;
    static final int MAX_PENDING_WRITES = 8;
    static final int MAX_WRITE_BYTES = 16 << 20;
    static final int MAX_CHUNKS = 512;
    /**
     * Only accessed after requireThread passes, through requireStartup or close; acquire and close
     * add and remove the entries.
     */
    private static final Map<ServerLevel, Permit> LIVE = new IdentityHashMap<>();

    enum Status { PENDING, REFUSED, SUBMITTED }

    /**
     * completion is non-null only for SUBMITTED; reason is empty or a short message for PENDING
     * and REFUSED.
     */
    record Commit(Status status, CompletableFuture<Void> completion, String reason) {}

    /**
     * Fails while an earlier permit for the level is still registered, so the caller must close it
     * before acquiring again.
     */
    static Permit acquire(ServerLevel level) {
        requireStartup(level);
        if (LIVE.containsKey(level)) {
            throw new IllegalStateException("Ramp actor storage already scoped");
        }
        var manager = (NativeRampEntityManagerAccess) ((NativeRampEntityLevelAccess) level).evmevel$rampActorManager();
        if (manager.evmevel$rampActorStorage() instanceof EntityStorage storage) {
            var permit = new Permit(level, manager, (NativeRampEntityStorageAccess) storage);
            LIVE.put(level, permit);
            return permit;
        }
        throw new IllegalStateException("Unknown entity storage adapter");
    }

    /**
     * One-off read with no permit, so no budget or chunk tracking applies; an envelope rejected by
     * copy makes the returned future complete exceptionally.
     */
    static CompletableFuture<Optional<CompoundTag>> inspect(ServerLevel level, ChunkPos chunk) {
        requireStartup(level);
        var manager = (NativeRampEntityManagerAccess) ((NativeRampEntityLevelAccess) level).evmevel$rampActorManager();
        if (manager.evmevel$rampActorStorage() instanceof EntityStorage storage) {
            SimpleRegionStorage regions = ((NativeRampEntityStorageAccess) storage).evmevel$rampActorRegions();
            return regions.read(chunk).thenApply(raw -> raw.map(tag -> copy(tag, chunk)));
        }
        throw new IllegalStateException("Unknown entity storage adapter");
    }

    /**
     * Checks the owning thread first, then the three isolation conditions; any one failing throws.
     */
    private static void requireStartup(ServerLevel level) {
        NativeRampRiders.requireThread(level);
        if (!NativeRampRecoveryAdmission.active(level)
            || level.getServer().getTickCount() != 0
            || !level.getServer().getPlayerList().getPlayers().isEmpty()) {
            throw new IllegalStateException("Ramp actor storage requires isolated startup admission");
        }
    }

    static final class Permit implements AutoCloseable {
        private final ServerLevel level;
        private final NativeRampEntityManagerAccess manager;
        private final NativeRampEntityStorageAccess entityStorage;
        private final SimpleRegionStorage regions;
        /**
         * Insertion-ordered chunks used by this permit, capped at MAX_CHUNKS and rechecked for
         * freshness by sync.
         */
        private final Set<ChunkPos> touched = new LinkedHashSet<>();
        /**
         * Count of writes submitted per chunk under this permit; a Prepared captures the value at
         * prepare time, so any later commit to the same chunk makes it stale.
         */
        private final Map<ChunkPos, Long> revisions = new HashMap<>();
        /**
         * Identity set of unreleased Prepared values; stagedBytes is their byte total.
         */
        private final Set<Prepared> prepared = Collections.newSetFromMap(new IdentityHashMap<>());
        private final List<CompletableFuture<Void>> writes = new ArrayList<>();
        private final AtomicInteger reads = new AtomicInteger();
        private final AtomicInteger writingCount = new AtomicInteger();
        private final AtomicInteger writingBytes = new AtomicInteger();
        private int stagedBytes;
        /**
         * writeSequence counts submitted writes on the level thread; durableSequence is raised
         * after a successful sync and lets close detect writes that were never flushed.
         */
        private long writeSequence;
        private final AtomicLong durableSequence = new AtomicLong();
        private boolean closed;

        private Permit(ServerLevel level, NativeRampEntityManagerAccess manager, NativeRampEntityStorageAccess storage) {
            this.level = level;
            this.manager = manager;
            this.entityStorage = storage;
            this.regions = storage.evmevel$rampActorRegions();
        }

        /**
         * Used by every Permit entry point, so a closed or replaced permit can no longer reach
         * storage.
         */
        private void active() {
            requireStartup(level);
            if (closed || LIVE.get(level) != this) {
                throw new IllegalStateException("Ramp actor storage scope expired");
            }
        }

        /**
         * A chunk counts as fresh only when its load status is absent or an enum named FRESH, no
         * deserialized payload for it waits in the inbox, and none of its sections hold entities.
         */
        private void fresh(ChunkPos chunk) {
            active();
            long key = chunk.toLong();
            var status = manager.evmevel$rampActorLoads().get(key);
            if (status != null && (!(status instanceof Enum<?> value) || !value.name().equals("FRESH"))) {
                throw new IllegalStateException("Actor chunk has queued or loaded state: " + chunk + " " + status);
            }
            for (ChunkEntities<Entity> inbox : manager.evmevel$rampActorInbox()) {
                if (inbox.getPos().equals(chunk)) {
                    throw new IllegalStateException("Actor chunk has a pending deserialized payload: " + chunk);
                }
            }
            if (manager.evmevel$rampActorSections().getExistingSectionsInChunk(key)
                .anyMatch(section -> !section.isEmpty())) {
                throw new IllegalStateException("Actor chunk already has live sections: " + chunk);
            }
        }

        private void touch(ChunkPos chunk) {
            // The long cast keeps Math.abs from returning a negative result for Integer.MIN_VALUE,
            // which would otherwise pass the bound.
            if (Math.abs((long) chunk.x) > 1_875_000 || Math.abs((long) chunk.z) > 1_875_000) {
                throw new IllegalArgumentException("Actor chunk coordinate bound");
            }
            fresh(chunk);
            // Chunks already seen don't count twice, so with 512 touched a repeat is allowed but a
            // new 513th chunk is refused.
            if (!touched.contains(chunk) && touched.size() >= MAX_CHUNKS) {
                throw new IllegalArgumentException("Ramp actor storage chunk budget");
            }
            touched.add(chunk);
        }

        CompletableFuture<Optional<CompoundTag>> read(ChunkPos chunk) {
            touch(Objects.requireNonNull(chunk));
            // Increment first, then check, so concurrent completions can't undercount; an
            // overflowing increment is undone before throwing.
            if (reads.incrementAndGet() > MAX_PENDING_READS) {
                reads.decrementAndGet();
                throw new IllegalStateException("Ramp actor storage read budget; retry after completion");
            }
            try {
                // whenComplete frees the read slot on both success and failure; the catch covers a
                // synchronous throw from regions.read.
                return regions.read(chunk).thenApply(raw -> raw.map(tag -> NativeRampActorStorage.copy(tag, chunk)))
                    .whenComplete((result, error) -> reads.decrementAndGet());
            } catch (RuntimeException failure) {
                reads.decrementAndGet();
                throw failure;
            }
        }

        Prepared prepareWrite(ChunkPos chunk, Optional<CompoundTag> expectedRaw, CompoundTag replacementRaw) {
            touch(Objects.requireNonNull(chunk));
            Objects.requireNonNull(expectedRaw);
            Objects.requireNonNull(replacementRaw);
            // An absent expected record counts as zero bytes.
            int expectedBytes = expectedRaw.map(CompoundTag::sizeInBytes).orElse(0);
            int replacementBytes = replacementRaw.sizeInBytes();
            if (expectedBytes > MAX_RAW_BYTES || replacementBytes > MAX_RAW_BYTES) {
                throw new IllegalArgumentException("Ramp actor raw chunk byte budget");
            }
            // 512 bytes of overhead per prepared write, so expected 1000 and replacement 1200
            // stage 2712 bytes.
            int bytes = 512 + expectedBytes + replacementBytes;
            if ((long) stagedBytes + bytes > MAX_PREPARED_BYTES) {
                throw new IllegalArgumentException("Ramp actor storage staged byte budget");
            }
            // Copies are validated against this chunk's Position, and later mutation of the
            // caller's tags can't change what is compared or written.
            Optional<CompoundTag> expected = expectedRaw.map(tag -> copy(tag, chunk));
            CompoundTag replacement = copy(replacementRaw, chunk);
            if (expected.isPresent()) {
                // Only Entities may differ from the expected record; when no record is expected,
                // the replacement just has to pass the envelope checks.
                sameEnvelope(expected.get(), replacement);
            }
            // Goes through read, so it counts against the read budget and may throw when eight
            // reads are pending; an absent expectation verifies only if storage has no record.
            CompletableFuture<Boolean> verification = read(chunk).thenApply(actual -> actual.equals(expected));
            Prepared value = new Prepared(this, chunk, expected, replacement, verification, bytes,
                revisions.getOrDefault(chunk, 0L));
            stagedBytes += bytes;
            prepared.add(value);
            return value;
        }

        /**
         * The sequence is captured before waiting, so writes submitted after this call aren't
         * counted as durable; a failed write fails allOf, and durableSequence then stays where it
         * was.
         */
        CompletableFuture<Void> sync() {
            active();
            for (ChunkPos chunk : touched) {
                fresh(chunk);
            }
            long sequence = writeSequence;
            var pending = CompletableFuture.allOf(writes.toArray(CompletableFuture<?>[]::new));
            return pending.thenCompose(ignored -> regions.synchronize(true))
                .thenRun(() -> durableSequence.accumulateAndGet(sequence, Math::max));
        }

        /**
         * Idempotent. The permit is deregistered and all prepared writes are released before the
         * durability check throws, so the level can still be reacquired after the failure.
         */
        @Override
        public void close() {
            NativeRampRiders.requireThread(level);
            if (closed) {
                return;
            }
            closed = true;
            LIVE.remove(level, this);
            for (Prepared value : new ArrayList<>(prepared)) {
                value.release();
            }
            boolean unsynced = writeSequence != durableSequence.get();
            writes.clear();
            touched.clear();
            revisions.clear();
            if (unsynced) {
                throw new IllegalStateException("Ramp actor storage writes have no completed durability receipt; retain recovery intent");
            }
        }
    }

    static final class Prepared implements AutoCloseable {
        private final Permit permit;
        private final ChunkPos chunk;
        /**
         * Completes true only when the stored record equals the expected copy at read time.
         */
        private final CompletableFuture<Boolean> verification;
        private final int bytes;
        /**
         * Snapshot of the permit's revision count for this chunk, taken when prepared.
         */
        private final long revision;
        private Optional<CompoundTag> expected;
        private CompoundTag replacement;
        private boolean consumed;

        private Prepared(Permit permit, ChunkPos chunk, Optional<CompoundTag> expected, CompoundTag replacement,
            CompletableFuture<Boolean> verification, int bytes, long revision) {
            this.permit = permit;
            this.chunk = chunk;
            this.expected = expected;
            this.replacement = replacement;
            this.verification = verification;
            this.bytes = bytes;
            this.revision = revision;
        }

        /**
         * True once the verification read has finished, whether it succeeded or failed.
         */
        boolean ready() {
            permit.active();
            return this.verification.isDone();
        }

        /**
         * PENDING results leave the value unconsumed so commit can be retried; REFUSED and
         * SUBMITTED both release it. fresh also runs the permit's active check.
         */
        Commit commit() {
            if (this.consumed) {
                throw new IllegalStateException("Ramp actor prepared write consumed");
            }
            this.permit.fresh(this.chunk);
            if (this.permit.level.noSave) {
                return new Commit(Status.PENDING, null, "Saving is disabled");
            }
            if (!this.verification.isDone()) {
                return new Commit(Status.PENDING, null, "");
            }
            try {
                // join throws a CompletionException if the verification read failed; the outer
                // catch turns that into REFUSED with an unwrapped message.
                if (this.permit.revisions.getOrDefault(this.chunk, 0L) != this.revision || !this.verification.join()) {
                    this.release();
                    return new Commit(Status.REFUSED, null, "Actor chunk changed since its expected raw record");
                }
                // 256 bytes of overhead per queued write count toward MAX_WRITE_BYTES.
                int queuedBytes = this.replacement.sizeInBytes() + 256;
                if (this.permit.writingCount.get() >= MAX_PENDING_WRITES
                    || (long) this.permit.writingBytes.get() + queuedBytes > MAX_WRITE_BYTES) {
                    return new Commit(Status.PENDING, null, "Waiting for actor storage write capacity");
                }
                // Capacity is reserved before the write starts and returned either on completion
                // or in the catch below if write throws synchronously.
                this.permit.writingCount.incrementAndGet();
                this.permit.writingBytes.addAndGet(queuedBytes);
                CompletableFuture<Void> writing;
                try {
                    writing = this.permit.regions.write(this.chunk, this.replacement).whenComplete((ignored, error) -> {
                        this.permit.writingCount.decrementAndGet();
                        this.permit.writingBytes.addAndGet(-queuedBytes);
                    });
                } catch (RuntimeException failure) {
                    this.permit.writingCount.decrementAndGet();
                    this.permit.writingBytes.addAndGet(-queuedBytes);
                    throw failure;
                }
                // The bumped revision makes every other Prepared for this chunk refuse on commit,
                // which keeps one compare-and-swap per chunk state.
                this.permit.writes.add(writing);
                this.permit.writeSequence++;
                this.permit.revisions.merge(this.chunk, 1L, Long::sum);
                // Drops the chunk's packed key from the entity storage's empty-chunk set, since a
                // record has now been written for it.
                this.permit.entityStorage.evmevel$rampActorEmptyChunks().remove(this.chunk.toLong());
                this.release();
                return new Commit(Status.SUBMITTED, writing, "");
            } catch (RuntimeException failure) {
                this.release();
                return new Commit(Status.REFUSED, null, message(failure));
            }
        }

        /**
         * Idempotent; the tag references are dropped, and stagedBytes shrinks only if this value
         * was still in the permit's set.
         */
        private void release() {
            if (this.consumed) {
                return;
            }
            this.consumed = true;
            this.expected = Optional.empty();
            this.replacement = null;
            if (this.permit.prepared.remove(this)) {
                this.permit.stagedBytes -= this.bytes;
            }
        }

        @Override
        public void close() {
            this.permit.active();
            this.release();
        }
    }

    /**
     * Accepts only an envelope whose Position int array equals [x, z] of the given chunk, with an
     * int DataVersion and an Entities list that is empty or holds compounds; returns a deep copy.
     */
    private static CompoundTag copy(CompoundTag raw, ChunkPos chunk) {
        Objects.requireNonNull(raw);
        if (raw.sizeInBytes() > MAX_RAW_BYTES) {
            throw new IllegalArgumentException("Ramp actor raw chunk byte budget");
        }
        if (!raw.contains("Position", Tag.TAG_INT_ARRAY)
            || !Arrays.equals(raw.getIntArray("Position"), new int[] {chunk.x, chunk.z})
            || !raw.contains("DataVersion", Tag.TAG_INT)
            || !raw.contains("Entities", Tag.TAG_LIST)) {
            throw new IllegalArgumentException("Unknown entity chunk envelope");
        }
        ListTag entities = (ListTag) raw.get("Entities");
        if (!entities.isEmpty() && entities.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Unknown entity list type");
        }
        return raw.copy();
    }

    /**
     * Key sets must match exactly, and every value other than Entities must be equal.
     */
    private static void sameEnvelope(CompoundTag before, CompoundTag after) {
        if (!before.getAllKeys().equals(after.getAllKeys())) {
            throw new IllegalArgumentException("Raw actor rewrite changed unrelated chunk metadata");
        }
        for (String key : before.getAllKeys()) {
            if (!key.equals("Entities") && !Objects.equals(before.get(key), after.get(key))) {
                throw new IllegalArgumentException("Raw actor rewrite changed unrelated chunk metadata");
            }
        }
    }

    /**
     * Unwraps nested CompletionException layers down to the first real cause, then caps the text
     * at 512 characters.
     */
    private static String message(Throwable failure) {
        while (failure instanceof CompletionException && failure.getCause() != null) {
            failure = failure.getCause();
        }
        String text = failure.getClass().getSimpleName() + ": " + failure.getMessage();
        return text.substring(0, Math.min(512, text.length()));
    }

    private NativeRampActorStorage() {
    }
}
