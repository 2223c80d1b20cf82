/*
 * Finds segmented door columns for ray hits and collision queries, and caches each root column's
 * row geometry. Roots are registered in a per-level spatial index. Each column's geometry is built
 * once and reused until the root's position, facing, size, settings or door progress changes.
 * trace walks the indexed roots near a ray with a per-thread Finder, tests every loaded row of
 * each open root through hit, and keeps the closest result. Tile removal and level unload clear
 * the index, the cache and the collision data.
 */
package com.evmevel.neoforge.segmented;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.world.NativeLoadedTileIndex;
import com.evmevel.physics.RigidTransform;
import com.evmevel.render.LegacyBoxTrace;
import com.evmevel.segmented.SegmentedGateShape;
import com.evmevel.segmented.SegmentedHitGeometry;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Ray and collision target lookup for loaded segmented door columns.
 */
public final class NativeSegmentedTargets {
    /**
     * Spatial index of door tiles per level; add and remove keep it in step with tiles entering
     * and leaving the world.
     */
    private static final NativeLoadedTileIndex<NativeSegmentedDoorEntity> INDEX =
            new NativeLoadedTileIndex<>(NativeSegmentedDoorEntity.class);
    /**
     * One reusable Finder per thread; trace creates a throwaway one when this thread is already
     * inside a trace.
     */
    private static final ThreadLocal<Finder> FINDER = ThreadLocal.withInitial(Finder::new);
    /**
     * Weak keys let a discarded tile drop its column, and Guava then matches keys by identity. The
     * weight is 256 plus 640 per row, so a 4-row column weighs 2816 against a cap of 4194304.
     */
    private static final Cache<NativeSegmentedDoorEntity, Column> COLUMNS = CacheBuilder.newBuilder()
            .weakKeys()
            .maximumWeight(4 * 1024 * 1024)
            .weigher((NativeSegmentedDoorEntity key, Column value) -> 256 + value.height * 640)
            .build();
    /**
     * Pose source used on the client; the default reads the tile's own pose at 0.0 until
     * clientPose installs another.
     */
    private static volatile ToDoubleFunction<NativeSegmentedDoorEntity> clientPose = root -> root.pose(0.0);
    /**
     * Per-thread scratch array of per-row gate masks, indexed by row, which
     * NativeSegmentedGateRays.masks fills.
     */
    private static final ThreadLocal<int[]> GATE_MASKS = ThreadLocal.withInitial(() -> new int[32]);
    /**
     * Per-thread scratch hit object handed to each gate trace so a trace allocates none of its
     * own.
     */
    private static final ThreadLocal<SegmentedGateShape.Hit> GATE_HIT =
            ThreadLocal.withInitial(SegmentedGateShape.Hit::new);

    private NativeSegmentedTargets() {}

    public static void clientPose(ToDoubleFunction<NativeSegmentedDoorEntity> provider) {
        // A null provider throws NullPointerException and leaves the current one in place.
        clientPose = Objects.requireNonNull(provider);
    }
    public static double pose(NativeSegmentedDoorEntity root) {
        // Only a client-side level uses the installed provider; server levels and tiles without a
        // level use pose(0.0).
        return root.getLevel() != null && root.getLevel().isClientSide
                ? clientPose.applyAsDouble(root) : root.pose(0.0);
    }

    public static boolean hasCollisionRoots(Level level, AABB query) {
        // Cheap precheck: the fluid world must be open and the index must have buckets within 66
        // blocks of the query.
        return NativeFluidWorld.open(level) && INDEX.hasNearbyBuckets(level, query, 66.0);
    }

    /** Visits formed, active root tiles that are open or opening. */
    public static void collisionRoots(Level level, AABB query,
            Consumer<NativeSegmentedDoorEntity> visitor) {
        // Columns hang downward from their root, so the search reaches 32 extra blocks upward to
        // catch roots above the query. Only tiles with topOffset 0 are kept, and only when they
        // are opening or already partly open.
        INDEX.visit(level, query.inflate(34.0).expandTowards(0.0, 32.0, 0.0),
                root -> root.topOffset() == 0 && root.formed() && !root.inert()
                        && (root.targetOpen() || root.pose(0.0) > 0.0),
                visitor);
    }

    public static void add(NativeSegmentedDoorEntity tile) { INDEX.add(tile); }

    public static void remove(NativeSegmentedDoorEntity tile) {
        // All three stores are cleared together, so a later lookup cannot return geometry for a
        // removed tile.
        INDEX.remove(tile);
        COLUMNS.invalidate(tile);
        NativeSegmentedCollisions.remove(tile);
    }

    /**
     * Reuses the cached column only when every input still matches. Progress is compared exactly,
     * so each new pose rebuilds the column and drops all its row snapshots.
     */
    private static Column column(NativeSegmentedDoorEntity root, double progress) {
        Column found = COLUMNS.getIfPresent(root);
        if (found == null || !found.matches(root, progress)) {
            found = new Column(root, progress);
            COLUMNS.put(root, found);
        }
        return found;
    }

    /** Builds or reuses the cached row geometry of a tile's root column. */
    public static NativeSegmentedGeometry.Snapshot geometry(
            NativeSegmentedDoorEntity tile, double progress) {
        NativeSegmentedDoorEntity root = tile.root();
        // topOffset is the tile's row below the root; a row outside 0 to height-1 yields null, not
        // an exception.
        int row = tile.topOffset();
        if (row < 0 || row >= root.height()) return null;
        return column(root, progress).row(row);
    }

    /** Trace a row against its geometry, including gate models. */
    public static LegacyBoxTrace.Hit hit(NativeSegmentedDoorEntity tile,
            double progress, Vec3 start, Vec3 end) {
        NativeSegmentedGeometry.Snapshot snapshot = geometry(tile, progress);
        if (snapshot == null) return null;
        NativeSegmentedDoorEntity root = tile.root();
        int row = tile.topOffset();
        // A negative kind means this row's texture has no gate model.
        int kind = NativeSegmentedArtwork.gate(root.publication().visual().texture(row));
        NativeSegmentedDoorSettings cfg = root.settings();
        if (cfg.treadPixels < 16 && !cfg.straight) {
            // Narrow treads are traced strip by strip. Ordinary 16-pixel
            // and straight panels continue through the row-box path below.
            LegacyBoxTrace.Hit nearest = null;
            // Masks are filled only for gate rows; for other rows every model argument below is
            // null, so the stale array is never read.
            int[] masks = GATE_MASKS.get();
            if (kind >= 0) {
                NativeSegmentedGateRays.masks(root, progress, masks);
            }
            BlockPos at = root.getBlockPos();
            // Turns the horizontal facing into a quarter-turn count; any vertical facing falls
            // back to 0.
            int rotation = switch (root.facing()) {
                case NORTH -> 0;
                case WEST -> 1;
                case SOUTH -> 2;
                case EAST -> 3;
                default -> 0;
            };
            // The strip count is 16 / treadPixels with integer division, so 4-pixel treads give 4
            // strips and 5-pixel treads give 3.
            for (int strip = 0; strip < 16 / cfg.treadPixels; strip++) {
                RigidTransform transform =
                        SegmentedHitGeometry.treadTransform(
                        at.getX(), at.getY(), at.getZ(), rotation, row,
                        root.height(), root.column(), root.columnsCount(),
                        progress, cfg.direction, cfg.treadPixels,
                        cfg.depthOffset(), strip);
                // The first connector set pairs this row with the row beneath it (row + 1), and
                // the second with the row above it. A mask of 0 stands in past either end of the
                // column.
                var found = SegmentedHitGeometry.traceStrip(
                        transform, cfg.direction, cfg.treadPixels, strip,
                        kind < 0 ? null : NativeSegmentedGateModels.model(
                                kind, masks[row]),
                        kind < 0 ? null : NativeSegmentedGateModels.connectors(
                                kind, masks[row],
                                row + 1 < root.height() ? masks[row + 1] : 0,
                                false),
                        kind < 0 ? null : NativeSegmentedGateModels.connectors(
                                kind, masks[row], row > 0 ? masks[row - 1] : 0,
                                true),
                        GATE_HIT.get(), start.x, start.y, start.z, end.x,
                        end.y, end.z);
                // Strips are merged by distance from the ray start, so the closest strip hit wins.
                if (found != null && (nearest == null || found.distance(
                        start.x, start.y, start.z) < nearest.distance(
                        start.x, start.y, start.z))) nearest = found;
            }
            // When the door is fully closed (progress 0 or less), the row-box trace also runs.
            // Only its down and up faces (values 0 and 1) may beat a strip hit.
            LegacyBoxTrace.Hit cap = progress <= 0.0
                    ? snapshot.trace(start.x, start.y, start.z, end.x, end.y, end.z)
                    : null;
            if (cap != null && (cap.face == 0 || cap.face == 1) && (nearest
                    == null || cap.distance(start.x, start.y, start.z)
                    < nearest.distance(start.x, start.y, start.z))) {
                nearest = cap;
            }
            AABB header = snapshot.header();
            // The header box, when the snapshot has one, takes part in the nearest-hit comparison
            // as well.
            LegacyBoxTrace.Hit fixed = header == null ? null
                    : LegacyBoxTrace.clip(header.minX, header.minY, header.minZ,
                    header.maxX, header.maxY, header.maxZ,
                    start.x, start.y, start.z, end.x, end.y, end.z);
            if (fixed != null && (nearest == null || fixed.distance(
                    start.x, start.y, start.z) < nearest.distance(
                    start.x, start.y, start.z))) {
                nearest = fixed;
            }
            return nearest;
        }
        if (kind < 0) {
            // A plain row with no gate takes the snapshot's own box trace.
            return snapshot.trace(start.x, start.y, start.z, end.x, end.y, end.z);
        }
        int[] masks = GATE_MASKS.get();
        // The gate trace needs the masks of this row and both neighbours, so the whole column is
        // computed first.
        NativeSegmentedGateRays.masks(root, progress, masks);
        LegacyBoxTrace.Hit exact = snapshot.traceGate(
                kind, masks[row],
                row + 1 < root.height() ? masks[row + 1] : 0,
                row > 0 ? masks[row - 1] : 0, GATE_HIT.get(),
                start.x, start.y, start.z, end.x, end.y, end.z);
        // The squared distance to each hit point orders hits the same way as the plain distance.
        LegacyBoxTrace.Hit cap = progress <= 0.0
                ? snapshot.trace(start.x, start.y, start.z, end.x, end.y, end.z) : null;
        // A closer stopped floor or ceiling face wins over the gate trace.
        if (cap != null && (cap.face == 0 || cap.face == 1) && (exact == null
                || start.distanceToSqr(cap.x, cap.y, cap.z)
                < start.distanceToSqr(exact.x, exact.y, exact.z))) {
            return cap;
        }
        return exact;
    }

    public static NativeSegmentedDoorEntity loaded(Level level, BlockPos pos) {
        if (!NativeFluidWorld.open(level)) return null;
        // getChunkNow returns only chunks already loaded, so this lookup never loads one. pos >> 4
        // floors, so x = -1 maps to chunk -1.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return null;
        BlockEntity raw = chunk.getBlockEntities().get(pos);
        // Removed or inert tiles count as absent.
        return raw instanceof NativeSegmentedDoorEntity tile && !tile.isRemoved() && !tile.inert()
                ? tile : null;
    }

    private static boolean finite(Vec3 value) {
        // Rejects null and any NaN or infinite component.
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /** Nearest loaded segmented door target hit by the ray. */
    public static Target trace(Level level, Vec3 start, Vec3 end) {
        // Rays longer than 64 blocks (squared length above 4096) are refused before any index
        // work.
        if (!NativeFluidWorld.open(level) || !finite(start) || !finite(end)
                || start.distanceToSqr(end) > 64.0 * 64.0 || !INDEX.hasMembers(level)) {
            return null;
        }
        Finder finder = FINDER.get();
        // A nested trace from the same thread gets a fresh Finder, so the outer trace's state is
        // left intact.
        if (finder.active) finder = new Finder();
        finder.active = true;
        finder.level = level;
        finder.start = start;
        finder.end = end;
        // The small inflation gives axis-parallel rays a nonzero thickness for the box overlap
        // tests.
        finder.ray = new AABB(start, end).inflate(0.001);
        finder.distance = Double.POSITIVE_INFINITY;
        try {
            // No index filter is passed; Finder.accept does all root filtering itself.
            INDEX.visit(level, finder.ray.inflate(34.0), null, finder);
            return finder.best;
        } finally {
            finder.active = false;
            finder.level = null;
            finder.start = finder.end = null;
            finder.ray = null;
            finder.best = null;
        }
    }

    /**
     * The root door's position, plus a hit whose block position is the row that was struck.
     */
    public record Target(BlockPos root, BlockHitResult hit) {}

    /**
     * Layout of one root column at one progress value. Row snapshots are built lazily and kept for
     * the column's lifetime.
     */
    private static final class Column {
        final BlockPos root;
        final Direction facing;
        final int position, height, column, width, direction, tread;
        final boolean straight;
        final double progress;
        final BlockPos[] positions;
        final NativeSegmentedGeometry.Snapshot[] rows;

        Column(NativeSegmentedDoorEntity owner, double progress) {
            // An immutable copy keeps the cached positions fixed even if the tile hands out a
            // mutable position.
            root = owner.getBlockPos().immutable();
            facing = owner.facing();
            var settings = owner.settings();
            position = settings.position;
            tread = settings.treadPixels;
            height = owner.height();
            column = owner.column();
            width = owner.columnsCount();
            direction = settings.direction;
            straight = settings.straight;
            this.progress = progress;
            positions = new BlockPos[height];
            rows = new NativeSegmentedGeometry.Snapshot[height];
            // Row r sits r blocks below the root.
            for (int row = 0; row < height; row++) positions[row] = root.below(row);
        }

        boolean matches(NativeSegmentedDoorEntity owner, double value) {
            var settings = owner.settings();
            // Every input used to build a snapshot is compared here, so a change to any of them
            // forces a rebuild.
            return root.equals(owner.getBlockPos()) && facing == owner.facing()
                    && height == owner.height() && column == owner.column()
                    && width == owner.columnsCount() && position == settings.position
                    && tread == settings.treadPixels && direction == settings.direction
                    && straight == settings.straight && progress == value;
        }

        NativeSegmentedGeometry.Snapshot row(int index) {
            NativeSegmentedGeometry.Snapshot snapshot = rows[index];
            if (snapshot == null) {
                // Builds the snapshot on first access and stores it for later calls on the same
                // column.
                rows[index] = snapshot = NativeSegmentedGeometry.snapshot(root, facing,
                        position, index, height, column, width, progress,
                        direction, straight, tread);
            }
            return snapshot;
        }
    }

    /**
     * Visitor that keeps the nearest target across all visited roots. trace fills its ray fields
     * before each search and clears them afterwards.
     */
    private static final class Finder implements Consumer<NativeSegmentedDoorEntity> {
        boolean active;
        Level level;
        Vec3 start, end;
        AABB ray;
        double distance;
        Target best;

        @Override public void accept(NativeSegmentedDoorEntity root) {
            if (root.topOffset() != 0 || !root.formed() || root.inert()) return;
            double progress = pose(root);
            // Only roots with a finite, positive pose are traced, so fully closed doors are
            // skipped here.
            if (!Double.isFinite(progress) || progress <= 0.0) return;
            Column column = column(root, progress);
            // When direction is 2 or more, the top row's bounds prune the column early. The
            // vertical span runs down from top.maxY to top.minY + 1 - height, so a 3-row column
            // whose top minY is 64 reaches down to 62.
            if (column.direction >= 2) {
                AABB top = column.row(0).bounds();
                if (top.maxX <= ray.minX || top.minX >= ray.maxX
                        || top.maxZ <= ray.minZ || top.minZ >= ray.maxZ
                        || top.maxY <= ray.minY
                        || top.minY + 1.0 - column.height >= ray.maxY) return;
            }
            for (int row = 0; row < column.height; row++) {
                // Each row must be loaded and agree with the column's height and facing;
                // mismatched rows are skipped rather than traced.
                NativeSegmentedDoorEntity part = loaded(level, column.positions[row]);
                if (part == null || part.topOffset() != row
                        || part.height() != column.height
                        || part.facing() != column.facing) continue;
                LegacyBoxTrace.Hit hit = NativeSegmentedTargets.hit(
                        part, progress, start, end);
                if (hit != null) {
                    double d = hit.distance(start.x, start.y, start.z);
                    // Strict less-than keeps the first hit found when two hits are the same
                    // distance away.
                    if (d < distance) {
                        distance = d;
                        // The hit face comes from the trace's face index, and the block position
                        // is that row's position.
                        best = new Target(root.getBlockPos(), new BlockHitResult(
                                new Vec3(hit.x, hit.y, hit.z),
                                Direction.from3DDataValue(hit.face),
                                column.positions[row], false));
                    }
                }
            }
        }
    }

    @EventBusSubscriber(modid = "evmevel")
    public static final class Lifecycle {
        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            // Any level unload clears cached columns for every level; collision data is cleared
            // only for the level being unloaded.
            COLUMNS.invalidateAll();
            if (event.getLevel() instanceof Level level) {
                NativeSegmentedCollisions.unload(level);
            }
        }
    }
}
