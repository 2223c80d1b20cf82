/*
 * Replaces the cells a ramp operation has placed with a candidate set of cells within one server
 * tick, and keeps a rollback prepared ahead of time. preparePair checks that the last-valid frame
 * is frozen and that revisions are ordered. It then records the part entity that owns each old
 * cell and builds two NativeRampPartPublisher preparations, the candidate and the rollback, which
 * share a 64 MiB byte budget. The returned Prepared has to be installed in the game tick in which
 * it was made. A successful install leaves the rollback armed until restoreLastValid, complete or
 * close releases it. Prepared holds mutable lifecycle flags and references that release clears.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.ramp.RampBeltPolicy;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class NativeRampFramePublisher {
    /**
     * Volatile, so a callback set from another thread is seen here. fault calls it only when the
     * system property check passes.
     */
    static volatile Consumer<String> testFault;
    /**
     * 64 MiB (67,108,864 bytes). The candidate preparation, the rollback preparation and the cell
     * overhead together must fit within this.
     */
    private static final long LIMIT = 64L * 1024 * 1024;

    /**
     * INSTALLED means the candidate is in place. REFUSED means a failure came before any mutation.
     * RESTORED means the last-valid frame was reinstalled. FAILED means the restore attempt threw
     * as well.
     */
    public enum Status { INSTALLED, RESTORED, REFUSED, FAILED }

    /**
     * error is empty on success; otherwise it holds the failure text from message, cut to 512
     * characters.
     */
    public record Result(Status status, String error) {}

    public record Frame(
        Set<BlockPos> cells,
        NativeRampPartData.Motion motion,
        NativeRampPartData.Belt belt,
        long revision
    ) {
        /**
         * Null cells or a null position throw from the copy loop. Positions are made immutable and
         * de-duplicated. Set.copyOf does not keep insertion order, so callers must not rely on the
         * iteration order of cells. Valid frames have 1 to 8192 cells and a revision of zero or
         * more.
         */
        public Frame {
            LinkedHashSet<BlockPos> immutable = new LinkedHashSet<>();
            for (BlockPos pos : cells) immutable.add(pos.immutable());
            cells = Set.copyOf(immutable);
            Objects.requireNonNull(motion);
            Objects.requireNonNull(belt);
            if (cells.isEmpty() || cells.size() > 8192 || revision < 0) {
                throw new IllegalArgumentException("Ramp frame bounds");
            }
        }
    }

    /**
     * Test hook that runs only when a callback is set and the evmevel.transmitterPhase property
     * starts with the fixed prefix. The property defaults to empty, so by default it never fires.
     * A callback that throws makes install take its restore path.
     */
    private static void fault(String stage) {
        Consumer<String> callback = testFault;
        if (callback != null
                && System.getProperty("evmevel.transmitterPhase", "")
                        .startsWith("ramp-assembly-journal-frame")) {
            callback.accept(stage);
        }
    }

    /**
     * Lifecycle: consumed is set by the first install attempt, installed only by a successful one,
     * and closed by release. After release every reference is dropped, so any later install or
     * restoreLastValid throws.
     */
    public static final class Prepared implements AutoCloseable {
        private ServerLevel level;
        private NativeRampPartPublisher.Prepared candidate;
        private NativeRampPartPublisher.Prepared rollback;
        /**
         * Old-frame position to owning entity, captured during preparation. Preflight checks
         * against it and retirement removes these entities. It is emptied once retirement
         * finishes.
         */
        private Map<BlockPos, NativeRampPartEntity> originalOwners;
        /**
         * Candidate position to the entity found there right after the candidate install.
         * restoreLastValid uses it to prove that nothing changed since.
         */
        private Map<BlockPos, NativeRampPartEntity> installedOwners = Map.of();
        private final UUID operation;
        private final BlockPos root;
        private final BlockState proxy;
        private final Frame before;
        private final Frame after;
        private final long rollbackRevision;
        /**
         * Game time at preparation. Both install and restoreLastValid refuse to act in any other
         * tick.
         */
        private final long tick;
        private final long bytes;
        private boolean consumed;
        private boolean installed;
        private boolean closed;

        private Prepared(
            ServerLevel level,
            BlockState proxy,
            UUID operation,
            BlockPos root,
            Frame before,
            Frame after,
            long rollbackRevision,
            Map<BlockPos, NativeRampPartEntity> owners,
            NativeRampPartPublisher.Prepared candidate,
            NativeRampPartPublisher.Prepared rollback
        ) {
            this.level = level;
            this.proxy = proxy;
            this.operation = operation;
            this.root = root.immutable();
            this.before = before;
            this.after = after;
            this.rollbackRevision = rollbackRevision;
            this.originalOwners = Map.copyOf(owners);
            this.candidate = candidate;
            this.rollback = rollback;
            this.tick = level.getGameTime();
            // Example: candidate 1,000 bytes, rollback 800 bytes, 10 old cells and 12 new ones
            // give an overhead of 1024+1920+2304 = 5,248, so bytes is 7,048.
            this.bytes = candidate.preparedBytes() + rollback.preparedBytes()
                + overhead(before, after);
        }

        public long preparedBytes() { return bytes; }
        public Frame before() { return before; }
        public Frame after() { return after; }
        public long rollbackRevision() { return rollbackRevision; }

        /**
         * One-shot. The result is INSTALLED, REFUSED, RESTORED or FAILED instead of an exception,
         * except when it is called again or the thread check fails.
         */
        public Result install() {
            if (consumed || closed) throw new IllegalStateException("Ramp frame already consumed");
            ServerLevel world = level;
            NativeRampRiders.requireThread(world);
            boolean mutationStarted = false;
            try {
                // The tick and preflight checks come before mutationStarted is set, so an expired
                // or changed world yields REFUSED with nothing touched.
                if (world.getGameTime() != tick) throw new IllegalStateException("Ramp prepared frame expired");
                preflight(world);
                mutationStarted = true;
                // Any exception from here on counts as a partial mutation and triggers restore.
                candidate.install();
                LinkedHashMap<BlockPos, NativeRampPartEntity> current = new LinkedHashMap<>();
                // Each candidate cell must now hold a part entity of this operation and root.
                // These owners are what a later rollback checks against.
                for (BlockPos pos : after.cells()) {
                    BlockEntity owner = loaded(world, pos).getBlockEntities().get(pos);
                    if (!(owner instanceof NativeRampPartEntity part) || !part.belongs(operation, root)) {
                        throw new IllegalStateException("Ramp candidate owner unavailable");
                    }
                    current.put(pos, part);
                }
                installedOwners = Map.copyOf(current);
                fault("after-candidate");
                // Only cells unique to the old frame are cleared to air. Cells shared with the
                // candidate were passed to the candidate as retained, so they stay.
                for (BlockPos pos : before.cells()) {
                    if (!after.cells().contains(pos)) remove(world, pos, originalOwners.get(pos));
                }
                originalOwners = Map.of();
                fault("after-retirement");
                installed = true;
                return new Result(Status.INSTALLED, "");
            } catch (RuntimeException failure) {
                String problem = message(failure);
                if (!mutationStarted) return new Result(Status.REFUSED, problem);
                try {
                    restore(world);
                    return new Result(Status.RESTORED, problem);
                } catch (RuntimeException recovery) {
                    return new Result(Status.FAILED, problem + "; last frame: " + message(recovery));
                }
            } finally {
                // Runs on every path: the candidate preparation is dropped. release runs unless
                // the install succeeded, which keeps the rollback and installedOwners alive for
                // restoreLastValid.
                consumed = true;
                candidate = null;
                if (!installed) release();
            }
        }

        /**
         * Allowed only after a successful install, before close, and in the same tick. It first
         * proves the installed frame and the vacated cells are untouched, then restores. The
         * finally block always releases, so it can run at most once.
         */
        public Result restoreLastValid() {
            if (closed || !installed) throw new IllegalStateException("No pending Ramp frame rollback");
            ServerLevel world = level;
            NativeRampRiders.requireThread(world);
            try {
                if (world.getGameTime() != tick) throw new IllegalStateException("Ramp frame rollback expired");
                for (Map.Entry<BlockPos, NativeRampPartEntity> entry : installedOwners.entrySet()) {
                    scope(world, entry.getKey());
                    // Each installed cell must still show the proxy block and the same entity
                    // instance. That entity must belong to this operation and carry a publication
                    // with the candidate revision, observed in this tick.
                    if (!loaded(world, entry.getKey()).getBlockState(entry.getKey()).is(proxy.getBlock())
                            || loaded(world, entry.getKey()).getBlockEntities().get(entry.getKey())
                                != entry.getValue()
                            || !entry.getValue().belongs(operation, root)
                            || entry.getValue().publication() == null
                            || entry.getValue().publication().revision() != after.revision()
                            || entry.getValue().publication().observationTick() != tick) {
                        throw new IllegalStateException("Ramp installed frame changed before rollback");
                    }
                }
                // Cells only the old frame used must still be air with no block entity and no
                // pending block-entity NBT, or the rollback would overwrite something new.
                for (BlockPos pos : before.cells()) {
                    if (after.cells().contains(pos)) continue;
                    scope(world, pos);
                    LevelChunk chunk = loaded(world, pos);
                    if (!chunk.getBlockState(pos).isAir()
                            || chunk.getBlockEntities().get(pos) != null
                            || chunk.getBlockEntityNbt(pos) != null) {
                        throw new IllegalStateException("Ramp retired cell obstructs rollback");
                    }
                }
                restore(world);
                return new Result(Status.RESTORED, "");
            } catch (RuntimeException failure) {
                return new Result(Status.FAILED, message(failure));
            } finally {
                release();
            }
        }

        /**
         * Clears the cells only the candidate used, then installs the rollback preparation. That
         * preparation was built from the last-valid cells, motion and belt at rollbackRevision.
         * Both install failures and restoreLastValid use it.
         */
        private void restore(ServerLevel world) {
            for (BlockPos pos : after.cells()) {
                if (before.cells().contains(pos)) continue;
                LevelChunk chunk = loaded(world, pos);
                BlockState state = chunk.getBlockState(pos);
                BlockEntity owner = chunk.getBlockEntities().get(pos);
                // Cells that are already empty are skipped. This lets restore cope with a
                // candidate install that stopped before filling every cell.
                if (state.isAir() && owner == null && chunk.getBlockEntityNbt(pos) == null) continue;
                // A non-empty cell is removed only if it still matches the published candidate
                // exactly. Anything else aborts the restore.
                if (!(owner instanceof NativeRampPartEntity part)
                        || !state.is(proxy.getBlock())
                        || !part.belongs(operation, root)
                        || part.publication() == null
                        || part.publication().revision() != after.revision()
                        || part.publication().observationTick() != tick) {
                    throw new IllegalStateException("Changed Ramp candidate cannot be retired");
                }
                remove(world, pos, part);
            }
            rollback.install();
        }

        /**
         * Safe to repeat once closed. The thread check applies only while state is still held.
         */
        public void complete() {
            if (closed) return;
            NativeRampRiders.requireThread(level);
            release();
        }

        @Override
        public void close() {
            complete();
        }

        /**
         * True only between a successful install and release.
         */
        public boolean pendingRollback() { return installed && !closed; }

        /**
         * Dropping the level and entity maps keeps a finished preparation from holding world
         * objects.
         */
        private void release() {
            closed = true;
            installed = false;
            level = null;
            candidate = null;
            rollback = null;
            originalOwners = Map.of();
            installedOwners = Map.of();
        }

        /**
         * Checks everything the install relies on before the first write. The old owners must
         * still be the same frozen entities, and every candidate-only cell must be empty.
         */
        private void preflight(ServerLevel world) {
            for (Map.Entry<BlockPos, NativeRampPartEntity> entry : originalOwners.entrySet()) {
                BlockPos pos = entry.getKey();
                scope(world, pos);
                LevelChunk chunk = loaded(world, pos);
                if (!chunk.getBlockState(pos).is(proxy.getBlock())
                        || chunk.getBlockEntities().get(pos) != entry.getValue()
                        || !entry.getValue().belongs(operation, root)
                        || entry.getValue().publication() == null) {
                    throw new IllegalStateException("Ramp old frame owner changed");
                }
                NativeRampPartEntity.Publication publication = entry.getValue().publication();
                if (!matchesFrozen(entry.getValue(), before)) {
                    throw new IllegalStateException("Ramp last-valid observation changed");
                }
                // The publication's revision must equal the old frame's revision. If old and new
                // revisions are equal, it must also have been observed before this tick. Example:
                // with before and after both at revision 5, a publication observed in the current
                // tick is refused; with after at 6 it passes.
                if (publication.revision() != before.revision()
                        || publication.revision() > after.revision()
                        || publication.revision() == after.revision()
                            && publication.observationTick() >= tick) {
                    throw new IllegalStateException("Ramp old frame revision changed");
                }
            }
            for (BlockPos pos : after.cells()) {
                // Scope is checked before the shared-cell skip, so every candidate cell, shared or
                // not, must lie inside the operation's scope.
                scope(world, pos);
                if (before.cells().contains(pos)) continue;
                LevelChunk chunk = loaded(world, pos);
                if (!chunk.getBlockState(pos).isAir()
                        || chunk.getBlockEntities().get(pos) != null
                        || chunk.getBlockEntityNbt(pos) != null) {
                    throw new IllegalStateException("Ramp next frame is obstructed");
                }
            }
        }

        /**
         * Delegates to NativeRampHeldOwners.mutationAllows. A false result aborts the whole frame
         * step.
         */
        private void scope(ServerLevel world, BlockPos pos) {
            if (!NativeRampHeldOwners.mutationAllows(world, operation, root, pos)) {
                throw new IllegalStateException(
                    "Ramp frame requires exact durable operation scope"
                );
            }
        }

        /**
         * Removes a cell only if the expected entity, proxy block and ownership are still in
         * place. It replaces the block with air through NativeRampHeldOwners.setBlock, and a false
         * return counts as refusal.
         */
        private void remove(ServerLevel world, BlockPos pos, NativeRampPartEntity expected) {
            scope(world, pos);
            LevelChunk chunk = loaded(world, pos);
            if (chunk.getBlockEntities().get(pos) != expected
                    || !chunk.getBlockState(pos).is(proxy.getBlock())
                    || !expected.belongs(operation, root)) {
                throw new IllegalStateException("Ramp retirement owner changed");
            }
            if (!NativeRampHeldOwners.setBlock(
                world,
                pos,
                Blocks.AIR.defaultBlockState(),
                16
            )) {
                throw new IllegalStateException("Ramp frame retirement refused");
            }
        }
    }

    /**
     * The candidate frame is built from the same assembly as the last-valid frame.
     */
    public static Prepared prepare(
        ServerLevel level,
        BlockState proxy,
        UUID operation,
        BlockPos root,
        NativeRampAssembly assembly,
        Frame lastValid,
        Frame candidate,
        long rollbackRevision
    ) {
        return preparePair(
            level,
            proxy,
            operation,
            root,
            assembly,
            lastValid,
            assembly,
            candidate,
            rollbackRevision
        );
    }

    /**
     * The candidate is built from the assembly's original alignment. preparePair accepts it
     * through the isOriginalAlignmentOf check.
     */
    static Prepared prepareOriginalAlignment(
        ServerLevel level,
        BlockState proxy,
        UUID operation,
        BlockPos root,
        NativeRampAssembly assembly,
        Frame lastValid,
        Frame candidate,
        long rollbackRevision
    ) {
        return preparePair(
            level,
            proxy,
            operation,
            root,
            assembly,
            lastValid,
            assembly.originalAlignment(),
            candidate,
            rollbackRevision
        );
    }

    /**
     * Validates inputs, collects the old owners and builds both publisher preparations. Any rule
     * broken at this stage throws IllegalArgumentException, or IllegalStateException for an
     * unloaded cell, before anything is mutated.
     */
    private static Prepared preparePair(
        ServerLevel level,
        BlockState proxy,
        UUID operation,
        BlockPos root,
        NativeRampAssembly assembly,
        Frame lastValid,
        NativeRampAssembly candidateAssembly,
        Frame candidate,
        long rollbackRevision
    ) {
        NativeRampRiders.requireThread(level);
        Objects.requireNonNull(operation);
        Objects.requireNonNull(root);
        Objects.requireNonNull(assembly);
        Objects.requireNonNull(lastValid);
        Objects.requireNonNull(candidate);
        if (candidateAssembly != assembly
                && !candidateAssembly.isOriginalAlignmentOf(assembly)) {
            throw new IllegalArgumentException("Ramp frame recipe provenance");
        }
        NativeRampPartData.Motion motion = lastValid.motion();
        NativeRampPartData.Belt belt = lastValid.belt();
        // Frozen means motion.from equals both target and observed, and the belt is stopped with
        // its distance equal to the observed value. Revisions must satisfy lastValid ≤ candidate <
        // rollbackRevision. For example, lastValid 4 and candidate 5 need rollbackRevision 6 or
        // more.
        if (motion.from() != motion.target()
                || motion.from() != motion.observed()
                || belt.running()
                || belt.distance() != belt.observed()
                || candidate.revision() < lastValid.revision()
                || rollbackRevision <= candidate.revision()
                || !assembly.potential().containsAll(lastValid.cells())
                || !candidateAssembly.potential().containsAll(candidate.cells())) {
            throw new IllegalArgumentException(
                "Ramp frame requires frozen last-valid controls and ordered revisions"
            );
        }
        LinkedHashMap<BlockPos, NativeRampPartEntity> owners = new LinkedHashMap<>();
        // Every old cell must currently hold this operation's proxy part. That part's publication
        // must carry lastValid's revision and match its frozen pose and belt.
        for (BlockPos pos : lastValid.cells()) {
            LevelChunk chunk = loaded(level, pos);
            BlockEntity owner = chunk.getBlockEntities().get(pos);
            if (!chunk.getBlockState(pos).is(proxy.getBlock())
                    || !(owner instanceof NativeRampPartEntity part)
                    || !part.belongs(operation, root)
                    || part.publication() == null
                    || part.publication().revision() != lastValid.revision()
                    || !matchesFrozen(part, lastValid)) {
                throw new IllegalArgumentException("Ramp old frame unavailable");
            }
            owners.put(pos, part);
        }
        // Old owners whose cells the candidate also uses. Both preparations receive them, so these
        // entities are reused instead of recreated.
        LinkedHashMap<BlockPos, NativeRampPartEntity> retained = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, NativeRampPartEntity> entry : owners.entrySet()) {
            if (candidate.cells().contains(entry.getKey())) {
                retained.put(entry.getKey(), entry.getValue());
            }
        }
        // Example: 100 old cells and 120 new ones cost 1024+19,200+23,040 = 43,264 bytes, leaving
        // 67,065,600 for the candidate preparation.
        long available = LIMIT - overhead(lastValid, candidate);
        NativeRampPartPublisher.Prepared next = NativeRampPartPublisher.prepareRetaining(
            level,
            proxy,
            operation,
            root,
            candidateAssembly,
            candidate.cells(),
            candidate.motion(),
            candidate.belt(),
            candidate.revision(),
            available,
            retained
        );
        // The rollback gets only what the candidate preparation left. Zero or less refuses the
        // pair.
        long remaining = available - next.preparedBytes();
        if (remaining <= 0L) {
            throw new IllegalArgumentException("Ramp paired frame retained-size budget");
        }
        NativeRampPartPublisher.Prepared rollback = NativeRampPartPublisher.prepareRetaining(
            level,
            proxy,
            operation,
            root,
            assembly,
            lastValid.cells(),
            motion,
            belt,
            rollbackRevision,
            remaining,
            retained
        );
        // The rollback has to describe exactly the recipe and geometry the old owners have
        // installed, so that restoring it reproduces the frame now in the world.
        if (!rollback.matchesInstalled(owners)) {
            throw new IllegalArgumentException(
                "Frozen Ramp rollback differs from installed recipe or geometry"
            );
        }
        return new Prepared(
            level,
            proxy,
            operation,
            root,
            lastValid,
            candidate,
            rollbackRevision,
            owners,
            next,
            rollback
        );
    }

    /**
     * Compares a part's publication with a frame's frozen state. Pose must equal the observed
     * motion and belt modes must match; speed is compared only when the mode is non-zero.
     */
    private static boolean matchesFrozen(
        NativeRampPartEntity part,
        Frame frame
    ) {
        NativeRampPartEntity.Publication value = part.publication();
        if (value == null
                || value.pose() != frame.motion().observed()
                || value.data().belt().mode() != frame.belt().mode()
                || frame.belt().mode() != 0
                    && value.data().belt().speed() != frame.belt().speed()) {
            return false;
        }
        // When RampBeltPolicy reports the belt as deployed, geometry must exist at the frame's
        // observed distance; otherwise the publication must have no belt geometry.
        boolean deployed = RampBeltPolicy.deployed(
            frame.belt().mode(),
            frame.motion().moving(),
            frame.motion().observed()
        );
        return deployed
            ? value.beltGeometry() != null
                && value.beltGeometry().distance() == frame.belt().observed()
            : value.beltGeometry() == null;
    }

    /**
     * Fixed 1,024 bytes plus 192 per cell of each frame. A cell present in both frames counts
     * twice.
     */
    private static long overhead(Frame before, Frame after) {
        return 1024L
            + 192L * before.cells().size()
            + 192L * after.cells().size();
    }

    /**
     * getChunkNow returns only chunks that are already loaded and never loads one. Shifting by 4
     * gives the chunk coordinate with floor rounding, so x = -1 maps to chunk -1.
     */
    private static LevelChunk loaded(ServerLevel level, BlockPos pos) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(
            pos.getX() >> 4,
            pos.getZ() >> 4
        );
        if (level.isOutsideBuildHeight(pos) || chunk == null) {
            throw new IllegalStateException("Ramp frame waits for loaded cell");
        }
        return chunk;
    }

    /**
     * Falls back to the exception's simple class name when there is no message, and keeps at most
     * 512 characters.
     */
    private static String message(Throwable failure) {
        String value = failure.getMessage();
        return value == null
            ? failure.getClass().getSimpleName()
            : value.substring(0, Math.min(512, value.length()));
    }

    /**
     * Static entry points only; no instances.
     */
    private NativeRampFramePublisher() {}
}
