/*
 * Builds and caches, per client level, the gate context that the gate ray callback uses to fill
 * its output masks. The static block binds a callback into NativeSegmentedGateRays that calls
 * prepare for the root entity, zeroes the output and writes masks only when a context exists.
 * prepare runs only on the client thread, looks up an entry keyed by the owner's position and
 * publication, reuses it while Prepared.valid still holds, and otherwise rebuilds it from the
 * owner's visual and any matching neighbour columns. changed, unload and clear drop entries, and
 * the shared map and counters are touched only while synchronized on WORLDS.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.segmented.NativeSegmentedArtwork;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorEntity;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorSettings;
import com.evmevel.neoforge.segmented.NativeSegmentedGateRays;
import com.evmevel.neoforge.segmented.NativeSegmentedVisual;
import com.evmevel.segmented.SegmentedGateContext;
import com.evmevel.segmented.SegmentedGatePreparedCache;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeSegmentedGateContexts {
    /**
     * Both limits are handed to each new per-level cache in prepare, BUDGET first; BUDGET is 4 *
     * 1024 * 1024 = 4,194,304, in the same units as the bytes() sizes given to cache.put.
     */
    private static final int LIMIT = 1024;
    private static final int BUDGET = 4 * 1024 * 1024;
    /**
     * Weak keys let an unreferenced ClientLevel drop its cache; prepare also evicts down to two
     * levels whenever it adds a new one.
     */
    private static final WeakHashMap<ClientLevel, SegmentedGatePreparedCache<NativeSegmentedDoorEntity, Prepared>> WORLDS =
        new WeakHashMap<>();
    /**
     * Shared sentinel with a null context: valid always accepts it, the callback leaves the output
     * zeroed, and its empty weak references make both poses NaN.
     */
    private static final Prepared NONE = new Prepared(null, null, null, null);
    /**
     * builds counts rebuilds after a miss or a stale entry, and rootReads counts loaded lookups;
     * both change only inside prepare under the WORLDS lock and are reported by stats.
     */
    private static long builds;
    private static long rootReads;

    static {
        NativeSegmentedGateRays.bindClient((root, transform, output) -> {
            Prepared prepared = prepare(root);
            // Clearing first means a root with no context yields all zeros rather than values left
            // over from the previous call.
            Arrays.fill(output, 0);
            if (prepared.context != null) {
                NativeSegmentedGateRays.masks(
                    prepared.context,
                    transform,
                    prepared.leftPose(),
                    prepared.rightPose(),
                    // Facing index used by the gate ray masks
                    switch (root.facing()) {
                        // Indices run counter-clockwise from north (north 0, west 1, south 2, east
                        // 3); a vertical facing throws.
                        case NORTH -> 0;
                        case EAST -> 3;
                        case SOUTH -> 2;
                        case WEST -> 1;
                        default -> throw new IllegalArgumentException("Horizontal gate facing");
                    },
                    output);
            }
        });
    }

    private NativeSegmentedGateContexts() {}

    /**
     * Holds the built context plus the block states, neighbours and publications seen at build
     * time, so valid can tell when any of them has changed; neighbours are held weakly so a cache
     * entry alone does not keep them reachable.
     */
    public static final class Prepared {
        public final SegmentedGateContext context;
        private final WeakReference<NativeSegmentedDoorEntity> left;
        private final WeakReference<NativeSegmentedDoorEntity> right;
        private final BlockState state;
        private final BlockState leftState;
        private final BlockState rightState;
        private final WeakReference<NativeSegmentedDoorEntity.Publication> leftRevision;
        private final WeakReference<NativeSegmentedDoorEntity.Publication> rightRevision;

        /**
         * owner is read only for its block state; a null left or right is stored as an empty
         * reference with a null state, which valid reads as "no neighbour expected".
         */
        private Prepared(
            SegmentedGateContext context,
            NativeSegmentedDoorEntity owner,
            NativeSegmentedDoorEntity left,
            NativeSegmentedDoorEntity right) {
            this.context = context;
            this.left = new WeakReference<>(left);
            this.right = new WeakReference<>(right);
            this.state = owner == null ? null : owner.getBlockState();
            this.leftState = left == null ? null : left.getBlockState();
            this.rightState = right == null ? null : right.getBlockState();
            this.leftRevision = new WeakReference<>(left == null ? null : left.publication());
            this.rightRevision = new WeakReference<>(right == null ? null : right.publication());
        }

        /**
         * Entries without a context, such as NONE, never go stale; otherwise the owner's block
         * state must be the same object as at build time and each neighbour check must pass.
         */
        private boolean valid(NativeSegmentedDoorEntity owner) {
            return context == null || (
                state == owner.getBlockState()
                    && valid(left, leftState, leftRevision)
                    && valid(right, rightState, rightRevision));
        }

        /**
         * With a null expected state the slot was unused and stays valid while the reference is
         * empty; otherwise the neighbour must still be reachable, not removed, and hold the very
         * same state and publication objects, so a cleared reference forces a rebuild.
         */
        private static boolean valid(
            WeakReference<NativeSegmentedDoorEntity> existing,
            BlockState expectedState,
            WeakReference<NativeSegmentedDoorEntity.Publication> expectedRevision) {
            NativeSegmentedDoorEntity value = existing.get();
            return expectedState == null
                ? value == null
                : value != null
                    && !value.isRemoved()
                    && value.getBlockState() == expectedState
                    && value.publication() == expectedRevision.get();
        }

        public double leftPose() {
            return pose(left);
        }

        public double rightPose() {
            return pose(right);
        }

        /**
         * NaN stands for "no pose" when the neighbour is gone, removed, or the call comes off the
         * client thread; otherwise the renderer's current selection pose is read without polling.
         */
        private static double pose(WeakReference<NativeSegmentedDoorEntity> existing) {
            NativeSegmentedDoorEntity value = existing.get();
            return value == null
                || value.isRemoved()
                || !Minecraft.getInstance().isSameThread()
                ? Double.NaN
                : NativeSegmentedBlockRenderer.selectionPoseWithoutPolling(value);
        }

        /**
         * A fixed 384 per entry plus whatever the context reports retaining, so NONE counts as
         * 384.
         */
        int bytes() {
            return 384 + (context == null ? 0 : context.retainedBytes());
        }
    }

    public record Stats(long builds, long loadedRootReads, int worlds, int columns, int retainedBytes) {}

    /**
     * Starts from 512 for the registry itself and adds each level's cache; for example two caches
     * holding 10 and 5 entries give columns = 15.
     */
    public static Stats stats() {
        synchronized (WORLDS) {
            int columns = 0;
            int bytes = 512;
            for (SegmentedGatePreparedCache<NativeSegmentedDoorEntity, Prepared> cache : WORLDS.values()) {
                columns += cache.size();
                bytes += cache.retainedBytes();
            }
            return new Stats(builds, rootReads, WORLDS.size(), columns, bytes);
        }
    }

    public static void clear() {
        synchronized (WORLDS) {
            WORLDS.clear();
        }
    }

    /**
     * Entities outside a ClientLevel are ignored, and a level with no cache yet has nothing to
     * drop.
     */
    public static void changed(NativeSegmentedDoorEntity entity) {
        if (!(entity.getLevel() instanceof ClientLevel level)) {
            return;
        }
        BlockPos pos = entity.getBlockPos();
        synchronized (WORLDS) {
            SegmentedGatePreparedCache<NativeSegmentedDoorEntity, Prepared> cache = WORLDS.get(level);
            if (cache != null) {
                cache.changed(pos.getX(), pos.getY(), pos.getZ());
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        synchronized (WORLDS) {
            // Unloading a level that has no cache, including a non-client level, leaves the map
            // unchanged.
            WORLDS.remove(event.getLevel());
        }
    }

    /**
     * Reads only chunks already loaded (getChunkNow gives null otherwise), and accepts only a live
     * root-row entity of this level with a ready publication; >> 4 floors to chunk coordinates, so
     * x = -1 maps to chunk -1.
     */
    private static NativeSegmentedDoorEntity loaded(ClientLevel level, BlockPos pos) {
        rootReads += 1L;
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        BlockEntity value = chunk == null ? null : chunk.getBlockEntities().get(pos);
        if (value instanceof NativeSegmentedDoorEntity entity
            && !entity.isRemoved()
            && entity.getLevel() == level
            && entity.topOffset() == 0
            && !entity.inert()
            && entity.publication() != null
            && entity.publication().visual().ready()) {
            return entity;
        }
        return null;
    }

    /**
     * One gate style per visual row; a negative style is treated as "no gate" when prepare sets
     * hasGate.
     */
    private static int[] styles(NativeSegmentedVisual visual) {
        int[] output = new int[visual.height()];
        for (int row = 0; row < output.length; row += 1) {
            output[row] = NativeSegmentedArtwork.gate(visual.texture(row));
        }
        return output;
    }

    /**
     * A neighbour drives this column only when it matches block type, height, column count and
     * facing, sits at the adjacent column index, and shares direction, straight, position and
     * ticks per section; for example owner column 2 with offset -1 needs other column 1.
     */
    private static boolean driver(NativeSegmentedDoorEntity owner, NativeSegmentedDoorEntity other, int offset) {
        if (other == null
            || owner.getBlockState().getBlock() != other.getBlockState().getBlock()
            || owner.height() != other.height()
            || owner.columnsCount() != other.columnsCount()
            || owner.column() + offset != other.column()
            || owner.facing() != other.facing()) {
            return false;
        }
        NativeSegmentedDoorSettings left = owner.settings();
        NativeSegmentedDoorSettings right = other.settings();
        return left.direction == right.direction
            && left.straight == right.straight
            && left.position == right.position
            && owner.ticksPerSection() == other.ticksPerSection();
    }

    /**
     * Both columns must share a non-null motion identity and identical timing and target;
     * comparing raw bits makes NaN equal to NaN while 0.0 and -0.0 differ.
     */
    private static boolean movingDriver(NativeSegmentedDoorEntity owner, NativeSegmentedDoorEntity other) {
        UUID identity = owner.publication().motion().motionIdentity();
        return identity != null
            && identity.equals(other.publication().motion().motionIdentity())
            && owner.started() == other.started()
            && owner.duration() == other.duration()
            && owner.targetOpen() == other.targetOpen()
            && Double.doubleToLongBits(owner.initialPose())
                == Double.doubleToLongBits(other.initialPose());
    }

    /**
     * Off-thread calls, removed, inert or non-root entities, non-client levels and unready
     * publications all return NONE without touching the cache.
     */
    public static Prepared prepare(NativeSegmentedDoorEntity owner) {
        if (!Minecraft.getInstance().isSameThread()
            || owner.isRemoved()
            || owner.inert()
            || owner.topOffset() != 0
            || !(owner.getLevel() instanceof ClientLevel level)) {
            return NONE;
        }
        NativeSegmentedDoorEntity.Publication revision = owner.publication();
        if (revision == null || !revision.visual().ready()) {
            return NONE;
        }
        BlockPos pos = owner.getBlockPos();
        synchronized (WORLDS) {
            SegmentedGatePreparedCache<NativeSegmentedDoorEntity, Prepared> cache = WORLDS.get(level);
            if (cache == null) {
                cache = new SegmentedGatePreparedCache<>(BUDGET, LIMIT);
                WORLDS.put(level, cache);
                // Adding a third level evicts the first other level the iterator yields;
                // WeakHashMap keeps no order, so which one goes is arbitrary.
                if (WORLDS.size() > 2) {
                    Iterator<ClientLevel> iterator = WORLDS.keySet().iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next() != level) {
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
            // A hit is returned only while still valid; a miss or stale entry falls through to a
            // rebuild that overwrites it.
            Prepared cached =
                cache.get(owner, pos.getX(), pos.getY(), pos.getZ(), revision);
            if (cached != null && cached.valid(owner)) {
                return cached;
            }
            Prepared prepared;
            builds += 1L;
            NativeSegmentedVisual visual = revision.visual();
            int[] top = styles(visual);
            boolean complex = false;
            boolean hasGate = false;
            // Any non-negative row style sets hasGate, and any complex row texture sets complex.
            for (int row = 0; row < top.length; row += 1) {
                hasGate |= top[row] >= 0;
                complex |= NativeSegmentedArtwork.complex(visual.texture(row));
            }
            // A visual with no complex row is cached as NONE so later calls hit without
            // rescanning; it still counts as a build.
            if (!complex) {
                prepared = NONE;
                cache.put(owner, pos.getX(), pos.getY(), pos.getZ(), revision, prepared, prepared.bytes());
                return prepared;
            }
            // The owner must be the entity actually at its position in a loaded chunk; otherwise
            // NONE is returned and nothing is cached.
            if (loaded(level, pos) != owner) {
                return NONE;
            }
            // Right is clockwise of facing and left one block the other way; facing north, the
            // left neighbour is one block west. Neighbours are read only when a row has a gate and
            // the index stays in range: column > 0 for left, column + 1 < columnsCount for right.
            Direction right = owner.facing().getClockWise();
            NativeSegmentedDoorEntity left =
                hasGate && owner.column() > 0 ? loaded(level, pos.relative(right, -1)) : null;
            NativeSegmentedDoorEntity rightEntity =
                hasGate
                    && owner.column() + 1 < owner.columnsCount()
                    ? loaded(level, pos.relative(right))
                    : null;
            boolean leftDriver = driver(owner, left, -1);
            boolean rightDriver = driver(owner, rightEntity, 1);
            // The masks use bit 1 for left and bit 2 for right, so two drivers give 3; the moving
            // mask sets a bit only for a driver that also shares the motion.
            SegmentedGateContext context = new SegmentedGateContext(
                visual.height(),
                visual.width(),
                visual.column(),
                visual.settings().direction,
                visual.settings().straight,
                visual.settings().depthOffset(),
                revision.motion().motionIdentity() != null,
                (leftDriver ? 1 : 0) | (rightDriver ? 2 : 0),
                (leftDriver && movingDriver(owner, left) ? 1 : 0)
                    | (rightDriver && movingDriver(owner, rightEntity) ? 2 : 0),
                top,
                leftDriver ? styles(left.publication().visual()) : null,
                rightDriver ? styles(rightEntity.publication().visual()) : null);
            // Only driving neighbours are stored, so changes to a non-driving neighbour do not
            // invalidate the entry.
            prepared = new Prepared(
                context,
                owner,
                leftDriver ? left : null,
                rightDriver ? rightEntity : null);
            cache.put(owner, pos.getX(), pos.getY(), pos.getZ(), revision, prepared, prepared.bytes());
            return prepared;
        }
    }
}
