/*
 * Builds a batch of ramp part block-entity publications for a set of target cells, then installs
 * them in one pass. prepare checks the proxy block, the cell bounds and the assembly. It walks the
 * cells in x-y-z order and, for each one, either reuses a retained live entity or creates a
 * detached one. It computes that entity's publication and adds its estimated retained-byte cost
 * against a budget. The returned Prepared records the game tick. install must run in that same
 * tick: its first pass checks every target before its second pass writes any. A Prepared is
 * consumed whether install succeeds or throws.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.NativeVoxelShapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Prepares ramp part publications and installs them together within the preparing tick. */
public final class NativeRampPartPublisher {
    /**
     * Upper bound for the byte budget: 64 × 1024 × 1024 = 67,108,864. prepareRetaining rejects any
     * limit above it or below 1.
     */
    private static final long RETAINED_LIMIT = 64L * 1024L * 1024L;

    /**
     * One staged cell. retained is true when the entity is already installed at the cell and only
     * its publication will be swapped.
     */
    private record Entry(BlockPos position, NativeRampPartEntity entity,
                         NativeRampPartEntity.Publication publication, boolean retained) {}
    /**
     * One-shot handle that keeps the staged entries until install consumes it.
     */
    public static final class Prepared {
        /**
         * Cleared by install so the spent handle no longer references the world.
         */
        private ServerLevel level;
        private final UUID operation;
        private final BlockPos root;
        private final BlockState proxy;
        private final long tick;
        private final long revision;
        private final long retainedBytes;
        private final Set<BlockPos> cells;
        private List<Entry> entries;
        /**
         * Set in install's finally block. After that, install throws and matchesInstalled returns
         * false.
         */
        private boolean consumed;

        private Prepared(ServerLevel level, UUID operation, BlockPos root, BlockState proxy,
                         long revision, List<Entry> entries, long bytes) {
            // The entries are copied, so later edits to the caller's list do not change what
            // install applies.
            this.level = level; this.operation = operation; this.root = root.immutable();
            this.proxy = proxy; this.revision = revision; this.entries = List.copyOf(entries);
            // install refuses to run at any other game time.
            this.tick = level.getGameTime(); this.retainedBytes = bytes;
            LinkedHashSet<BlockPos> cells = new LinkedHashSet<>();
            for (Entry entry : entries) cells.add(entry.position);
            // The cells keep the sorted preparation order and are exposed read-only.
            this.cells = Collections.unmodifiableSet(cells);
        }
        public Set<BlockPos> cells() { return cells; }
        public long preparedBytes() { return retainedBytes; }
        /**
         * Returns true only when owners has one entity per staged cell and each one's current
         * publication matches the staged one. The fields compared are original, spec, materials,
         * pose, stationaryTop and geometry pieces, plus belt distance and frames when a belt is
         * present. Revision and observation tick are not compared.
         */
        boolean matchesInstalled(Map<BlockPos, NativeRampPartEntity> owners) {
            if (consumed || owners.size() != entries.size()) return false;
            for (Entry entry : entries) {
                NativeRampPartEntity owner = owners.get(entry.position);
                // A missing owner, or an owner with no publication, fails the match.
                NativeRampPartEntity.Publication actual = owner == null ? null : owner.publication();
                NativeRampPartEntity.Publication staged = entry.publication;
                // A belt geometry must be present on both sides or on neither; only then are
                // distance and frames compared.
                if (actual == null || staged == null
                        || actual.data().original() != staged.data().original()
                        || !actual.data().spec().equals(staged.data().spec())
                        || !actual.data().materials().equals(staged.data().materials())
                        || actual.pose() != staged.pose()
                        || actual.stationaryTop() != staged.stationaryTop()
                        || !actual.geometry().pieces().equals(staged.geometry().pieces())
                        || (actual.beltGeometry() == null) != (staged.beltGeometry() == null)
                        || actual.beltGeometry() != null
                        && (actual.beltGeometry().distance() != staged.beltGeometry().distance()
                        || !actual.beltGeometry().frames().equals(staged.beltGeometry().frames())))
                    return false;
            }
            return true;
        }
        public void install() {
            if (consumed) throw new IllegalStateException("Ramp publication already consumed");
            ServerLevel world = level; NativeRampRiders.requireThread(world);
            try {
                // Preparation and install share one tick. For example, a batch prepared at tick
                // 1000 throws "expired" if install runs at tick 1001.
                if (world.getGameTime() != tick) throw new IllegalStateException("Ramp prepared publication expired");
                for (Entry entry : entries) {
                    BlockPos pos = entry.position;
                    if (!NativeRampHeldOwners.mutationAllows(world, operation, root, pos))
                        throw new IllegalStateException("Ramp publication requires exact durable operation scope");
                    // Shifting by 4 gives the 16-block chunk coordinate, e.g. x = -17 gives -2.
                    // getChunkNow does not load the chunk, so an unloaded target aborts install.
                    LevelChunk chunk = world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                    if (chunk == null) throw new IllegalStateException("Ramp publication waits for loaded target");
                    BlockState state = chunk.getBlockState(pos);
                    BlockEntity owner = chunk.getBlockEntities().get(pos);
                    // A fresh cell that is plain air, with no block entity and no pending
                    // block-entity NBT, needs no ownership checks.
                    if (!entry.retained && state.isAir() && owner == null && chunk.getBlockEntityNbt(pos) == null)
                        continue;
                    // A retained entry needs the very same entity object still at the cell, with
                    // state identical to proxy, attached to this world and not removed.
                    if (entry.retained && (owner != entry.entity || state != proxy
                            || entry.entity.getBlockState() != proxy || entry.entity.getLevel() != world
                            || entry.entity.isRemoved()))
                        throw new IllegalStateException("Ramp retained publication owner changed");
                    // Retained and occupied fresh cells must already hold an owned part of the
                    // proxy's block whose publication is older. For a batch at revision 5, tick
                    // 1000: revision 5 observed at tick 999 passes, but revision 5 at tick 1000,
                    // or revision 6, throws.
                    if (!state.is(proxy.getBlock()) || !(owner instanceof NativeRampPartEntity part)
                            || !part.belongs(operation, root) || part.publication() == null
                            || part.publication().revision() > revision
                            || part.publication().revision() == revision
                            && part.publication().observationTick() >= tick)
                        throw new IllegalStateException("Ramp publication encountered changed target");
                }
                for (Entry entry : entries) {
                    BlockPos pos = entry.position;
                    // A retained entity keeps its place. Only its publication is replaced, and the
                    // chunk is marked unsaved so the change is written out.
                    if (entry.retained) {
                        entry.entity.replacePublication(operation, root, entry.publication);
                        world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4).setUnsaved(true);
                        continue;
                    }
                    // The block is set only when the state differs. A false result from setBlock
                    // aborts install.
                    if (world.getBlockState(pos) != proxy
                            && !NativeRampHeldOwners.setBlock(world, pos, proxy, 16))
                        throw new IllegalStateException("Ramp part block publication refused");
                    // Any block entity already at the cell is removed before the staged one is
                    // attached.
                    world.removeBlockEntity(pos);
                    world.setBlockEntity(entry.entity);
                    LevelChunk chunk = world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                    // Re-reads the chunk to confirm the cell now holds exactly the staged entity,
                    // attached to this world, still owned and carrying its publication.
                    if (chunk == null || chunk.getBlockEntities().get(pos) != entry.entity
                            || entry.entity.getLevel() != world
                            || !entry.entity.belongs(operation, root) || entry.entity.publication() == null)
                        throw new IllegalStateException("Ramp prepared body installation refused");
                }
            } finally {
                // Runs on success and on failure alike, so a failed install cannot be retried. A
                // new prepare is needed.
                consumed = true; entries = List.of(); level = null;
            }
        }
    }
    /**
     * Public entry point, using the full 64 MiB budget and reusing no entities.
     */
    public static Prepared prepare(ServerLevel level, BlockState proxy, UUID operation, BlockPos root,
                                   NativeRampAssembly assembly, Set<BlockPos> targetCells,
                                   NativeRampPartData.Motion motion, NativeRampPartData.Belt belt, long revision) {
        return prepare(level, proxy, operation, root, assembly, targetCells, motion, belt,
                revision, RETAINED_LIMIT);
    }
    /**
     * Package-private overload that accepts a smaller byte budget.
     */
    static Prepared prepare(ServerLevel level, BlockState proxy, UUID operation, BlockPos root,
                            NativeRampAssembly assembly, Set<BlockPos> targetCells, NativeRampPartData.Motion motion,
                            NativeRampPartData.Belt belt, long revision, long retainedLimit) {
        return prepareRetaining(level, proxy, operation, root, assembly, targetCells, motion,
                belt, revision, retainedLimit, Map.of());
    }
    /**
     * retained maps a cell to an already installed entity to reuse. Cells not in the map get new
     * detached entities.
     */
    static Prepared prepareRetaining(ServerLevel level, BlockState proxy, UUID operation,
                                     BlockPos root, NativeRampAssembly assembly,
                                     Set<BlockPos> targetCells, NativeRampPartData.Motion motion,
                                     NativeRampPartData.Belt belt,
                                     long revision, long retainedLimit,
                                     Map<BlockPos, NativeRampPartEntity> retained) {
        if (retainedLimit < 1L || retainedLimit > RETAINED_LIMIT)
            throw new IllegalArgumentException("Ramp prepared publication byte budget");
        NativeRampRiders.requireThread(level); Objects.requireNonNull(operation);
        Objects.requireNonNull(root); Objects.requireNonNull(assembly);
        // Requires the assembly's root to equal root and a non-negative revision. The proxy block
        // must be both a NativeRampPartBlock and an EntityBlock, which supplies factory. There
        // must be 1 to 8192 target cells, all within the assembly's potential cells.
        if (!assembly.footprint().root().equals(root) || revision < 0
                || !(proxy.getBlock() instanceof NativeRampPartBlock)
                || !(proxy.getBlock() instanceof EntityBlock factory)
                || targetCells.isEmpty() || targetCells.size() > 8192
                || !assembly.potential().containsAll(targetCells))
            throw new IllegalArgumentException("Ramp prepared publication identity or target bounds");
        ArrayList<BlockPos> positions = new ArrayList<>(targetCells.size());
        for (BlockPos cell : targetCells) positions.add(cell.immutable());
        // Sorting by x, then y, then z makes the entry order, and so the check, install and byte
        // order, independent of the set's iteration order. For example, (0,5,0) comes before
        // (1,0,0).
        positions.sort(Comparator.<BlockPos>comparingInt((BlockPos p) -> p.getX())
                .thenComparingInt(Vec3i::getY).thenComparingInt(Vec3i::getZ));
        ArrayList<Entry> entries = new ArrayList<>(positions.size());
        // Fixed overhead charged once per batch.
        long bytes = 512L;
        for (BlockPos pos : positions) {
            NativeRampPartEntity part = retained.get(pos);
            boolean reuse = part != null;
            NativeRampPartData data = assembly.part(pos, motion, belt);
            NativeRampPartEntity.Publication publication;
            if (reuse) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                // The reused entity must still be the block entity at its loaded cell, attached to
                // this level, not removed, in the proxy state, owned by operation and root, and
                // holding a publication.
                if (chunk == null || chunk.getBlockEntities().get(pos) != part
                        || part.getLevel() != level || part.isRemoved()
                        || part.getBlockState() != proxy || !part.belongs(operation, root)
                        || part.publication() == null)
                    throw new IllegalArgumentException("Ramp retained body unavailable");
                // The publication is only computed here, not staged on the entity. install swaps
                // it in later.
                publication = NativeRampPartEntity.prepareValue(pos, proxy, data,
                        revision, level.getGameTime());
            } else {
                BlockEntity candidate = factory.newBlockEntity(pos, proxy);
                // A new entity must come out detached (no level), at exactly pos, in the proxy
                // state, and of a type valid for proxy.
                if (!(candidate instanceof NativeRampPartEntity value) || candidate.getLevel() != null
                        || !candidate.getBlockPos().equals(pos) || candidate.getBlockState() != proxy
                        || !candidate.getType().isValid(proxy))
                    throw new IllegalArgumentException("Ramp part factory did not create a detached exact body");
                part = value;
                publication = part.preparePublication(data, revision, level.getGameTime());
            }
            // Per-cell cost is 2048 plus the belt geometry cost if present, otherwise the plain
            // geometry cost. Then the shape cost, 80 per world box, and 512 plus 96 per shape for
            // each origin are added. Example first cell: geometry 1000, shape cost 300, 2 boxes,
            // one origin with 3 shapes gives 512 + 2048 + 1000 + 300 + 160 + 512 + 288 = 4820.
            bytes += 2048L + (publication.beltGeometry() == null ? publication.geometry().retainedBytes()
                    : publication.beltGeometry().retainedBytes());
            bytes += NativeVoxelShapes.retainedCost(
                    publication.collisionShape(), publication.geometry().pieces().size());
            bytes += 80L * publication.worldBoxes().size();
            for (NativeRampGeometry.Origin origin : data.spec().origins())
                bytes += 512L + 96L * origin.shapes().size();
            // The total is checked after every cell, and the batch throws at the first cell that
            // crosses the limit, before that cell's entity is staged.
            if (bytes > retainedLimit)
                throw new IllegalArgumentException("Ramp prepared publication retained-size budget");
            // Only new entities get the publication staged now. Retained ones keep their current
            // one until install.
            if (!reuse) part.stagePublication(operation, root, publication);
            entries.add(new Entry(pos, part, publication, reuse));
        }
        // The final total is what preparedBytes reports.
        return new Prepared(level, operation, root, proxy, revision, entries, bytes);
    }
    private NativeRampPartPublisher() {}
}
