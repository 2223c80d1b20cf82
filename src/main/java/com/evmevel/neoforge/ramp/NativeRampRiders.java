/*
 * Keeps a per-entity record of where each rider was last supported, with separate server and
 * client records, and uses it to lower or drop collision boxes just above the rider's feet. `move`
 * and its belt variant shift a rider, mark it grounded and refresh its record through `supported`.
 * Server players also get a sequenced motion payload through the caller's `Sync`. The collision
 * hooks (`recentCollision`, `recentCollisions`, `recentEntityCollisions`) then consult
 * `PlatformSupportPolicy` against that record. `obstacles` marks a carrying root in a thread-local
 * while it gathers corrected collision boxes, and `clipped`/`clear` test a move against them; all
 * memos are dropped when a level unloads.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.motion.PlatformSupportPolicy;
import com.evmevel.neoforge.NativeVoxelShapes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeRampRiders {
    /**
     * Mutable snapshot of the last support: weakly held level, game tick, horizontal position and
     * feet height; one instance per entity is reused across updates.
     */
    private static final class Support {
        WeakReference<Level> level;
        long tick;
        double x, z;
        double height;

        void update(Entity entity) {
            // The weak reference is only replaced when the entity is in a different level, so
            // repeated updates in one level share it.
            if (level == null || level.get() != entity.level()) level = new WeakReference<>(entity.level());
            tick = entity.level().getGameTime();
            x = entity.getX();
            z = entity.getZ();
            // Height is the bounding box bottom (the feet), not `getY`.
            height = entity.getBoundingBox().minY;
        }
    }

    /**
     * Which memo an entity uses is picked by `support(entity)` from the level's client-side flag,
     * so server and client records never mix.
     */
    private static final NativeEntityMemo<Support> SERVER_SUPPORT = new NativeEntityMemo<>(8192);
    private static final NativeEntityMemo<Support> CLIENT_SUPPORT = new NativeEntityMemo<>(8192);

    private static final class Sequence { long value; }
    /**
     * Per-player payload counter; it is incremented before use, so the first payload carries 1.
     */
    private static final NativeEntityMemo<Sequence> SENT = new NativeEntityMemo<>(8192);

    /**
     * Until `bindClientThread` is called this reports false, so `requireThread` throws for every
     * client level and `recentCollisions` returns client shapes unchanged.
     */
    private static BooleanSupplier clientThread = () -> false;

    public static void bindClientThread(BooleanSupplier check) {
        clientThread = Objects.requireNonNull(check);
    }

    /**
     * Server levels must be on their server's own thread; any other level must be client-side with
     * the bound check returning true, otherwise this throws.
     */
    public static void requireThread(Level level) {
        if (level instanceof ServerLevel server) {
            if (!server.getServer().isSameThread()) throw new IllegalStateException("Ramp support requires server thread");
        } else if (!level.isClientSide || !clientThread.getAsBoolean()) {
            throw new IllegalStateException("Ramp support requires client thread");
        }
    }

    private static NativeEntityMemo<Support> support(Entity entity) {
        return entity.level().isClientSide ? CLIENT_SUPPORT : SERVER_SUPPORT;
    }

    /**
     * Creates the record on first support and afterwards updates it in place, stamping the current
     * game time.
     */
    public static void supported(Entity entity) {
        requireThread(entity.level());
        var memo = support(entity);
        Support recent = memo.get(entity);
        if (recent == null) {
            recent = new Support();
            recent.update(entity);
            memo.put(entity, recent);
        } else recent.update(entity);
    }

    /**
     * Returns the box itself when nothing applies, a box with a new top, or null meaning the box
     * should be omitted. Example: feet at 64.0, a box topping at 64.4 goes to `supportTop`; tops
     * of 64.6 (0.6 above) or 64.0 (not above) come back unchanged.
     */
    public static AABB recentCollision(AABB box, Entity entity) {
        // Unavailable riders return before the thread check, so they never throw here.
        if (!available(entity)) return box;
        requireThread(entity.level());
        Support recent = support(entity).get(entity);
        // A collected level makes `get()` null, which never equals the entity's level, so stale
        // records leave the box unchanged.
        if (recent == null || recent.level.get() != entity.level()
                || !PlatformSupportPolicy.recent(true, entity.level().getGameTime() - recent.tick,
                        entity.getX(), entity.getZ(), recent.x, recent.z)
                || !PlatformSupportPolicy.provenFloor(box.minX, box.maxX, box.minZ, box.maxZ, box.maxY,
                        recent.x, recent.z, recent.height)) return box;
        double feet = entity.getBoundingBox().minY;
        if (!(box.maxY > feet && box.maxY - feet <= 0.5)) return box;
        double top = PlatformSupportPolicy.supportTop(box.minY, box.maxY, feet);
        return Double.isNaN(top) ? null : new AABB(box.minX, box.minY, box.minZ, box.maxX, top, box.maxZ);
    }

    /// Lazily applies [#recentCollision(AABB, Entity)] to the boxes of every shape while the rider
    /// has recent support on this thread; otherwise returns the shapes unchanged.
    public static Iterable<VoxelShape> recentCollisions(Level level, Entity entity, Iterable<VoxelShape> shapes) {
        // Unlike `recentCollision`, a wrong thread or level returns the shapes untouched instead
        // of throwing.
        if (!available(entity) || entity.level() != level) return shapes;
        if (level instanceof ServerLevel server) {
            if (!server.getServer().isSameThread()) return shapes;
        } else if (!clientThread.getAsBoolean()) return shapes;
        Support recent = support(entity).get(entity);
        // The proven-floor check is left to `recentCollision`, which runs per box inside
        // `recentShape`.
        if (recent == null || recent.level.get() != level
                || !PlatformSupportPolicy.recent(true, level.getGameTime() - recent.tick,
                        entity.getX(), entity.getZ(), recent.x, recent.z)) return shapes;
        // Each `iterator()` call starts a fresh pass, and each `next()` recomputes the shape from
        // the support record as it stands at that moment.
        return () -> new Iterator<>() {
            private final Iterator<VoxelShape> source = shapes.iterator();
            @Override public boolean hasNext() { return source.hasNext(); }
            @Override public VoxelShape next() { return recentShape(source.next(), entity); }
        };
    }

    /// Returns the original list when no shape changes; otherwise an immutable corrected copy.
    public static List<VoxelShape> recentEntityCollisions(Level level, Entity entity, List<VoxelShape> shapes) {
        Iterable<VoxelShape> corrected = recentCollisions(level, entity, shapes);
        // Reference comparison works because `recentCollisions` hands back the same object when no
        // correction can apply.
        if (corrected == shapes) return shapes;
        ArrayList<VoxelShape> result = null;
        int index = 0;
        for (VoxelShape shape : corrected) {
            // Copy starts at the first shape that differs by reference, taking the earlier ones
            // from `shapes`. Example: [a, b, c] with b corrected gives [a, b', c]. This relies on
            // the corrected sequence keeping the same count and order.
            if (result == null && shape != shapes.get(index)) {
                result = new ArrayList<>(shapes.size());
                result.addAll(shapes.subList(0, index));
            }
            if (result != null) result.add(shape);
            index++;
        }
        return result == null ? shapes : List.copyOf(result);
    }

    private static VoxelShape recentShape(VoxelShape original, Entity entity) {
        // Product of coordinate counts on the three axes; past 4096 the shape is returned as is,
        // e.g. 17 × 17 × 17 = 4913.
        long coordinates = 1L;
        for (Direction.Axis axis : Direction.Axis.values()) {
            coordinates *= original.getCoords(axis).size();
            if (coordinates > 4096L) return original;
        }
        List<AABB> boxes = original.toAabbs();
        if (boxes.size() > 64) return original;
        ArrayList<AABB> clipped = null;
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = boxes.get(i);
            AABB next = recentCollision(box, entity);
            // `recentCollision` returns the same instance for unchanged boxes, so a copy only
            // starts at the first real change. Null results are dropped from the copy.
            if (next != box && clipped == null) {
                clipped = new ArrayList<>(boxes.size());
                for (int j = 0; j < i; j++) clipped.add(boxes.get(j));
            }
            if (clipped != null && next != null) clipped.add(next);
        }
        return clipped == null ? original : NativeVoxelShapes.union(clipped,
                1048576, 0.0D);
    }

    /**
     * Immutable copy of a `Support` record, letting a caller put the record back exactly as
     * captured.
     */
    record SupportState(WeakReference<Level> level, long tick, double x, double z, double height) { }

    @FunctionalInterface
    public interface Sync {
        void send(ServerPlayer player, NativeRampMotionPayload payload);
    }

    /**
     * Returns null when no record exists; passing that null to `restoreSupport` removes the
     * record, so absence round-trips too.
     */
    static SupportState captureSupport(Entity entity) {
        requireThread(entity.level());
        Support value = support(entity).get(entity);
        return value == null ? null : new SupportState(value.level, value.tick, value.x, value.z, value.height);
    }

    static void restoreSupport(Entity entity, SupportState previous) {
        requireThread(entity.level());
        var memo = support(entity);
        if (previous == null) {
            memo.remove(entity);
            return;
        }
        Support value = memo.get(entity);
        if (value == null) {
            value = new Support();
            memo.put(entity, value);
        }
        // Fields are copied into the memo's existing object rather than replacing it.
        value.level = previous.level;
        value.tick = previous.tick;
        value.x = previous.x;
        value.z = previous.z;
        value.height = previous.height;
    }

    /// @param displacement relative transport applied to the rider.
    /// @param supportDisplacement vertical support movement carried with the transport.
    /// @param correction non-null for server players.
    public record Transport(int entity, Vec3 displacement, double supportDisplacement,
            NativeRampMotionPayload correction) { }

    /**
     * Reports the full vertical move as support movement.
     */
    public static Transport move(Entity entity, double dx, double dy, double dz, Sync sync) {
        return move(entity, dx, dy, dz, dy, sync);
    }

    /// @param supportDy vertical support movement reported to the player's client.
    public static Transport move(Entity entity, double dx, double dy, double dz, double supportDy, Sync sync) {
        // Server thread only, and every delta must be finite. The payload is built before
        // `setPos`, so it carries the pre-move X/Z and two heights: feet + dy − supportDy and feet
        // + dy. Example: feet 64.0, dy 0.5, supportDy 0.2 gives 64.3 and 64.5.
        if (!(entity.level() instanceof ServerLevel server) || !server.getServer().isSameThread()) {
            throw new IllegalStateException("Ramp transport requires server thread");
        }
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz) || !Double.isFinite(supportDy)) {
            throw new IllegalArgumentException("Ramp transport delta");
        }
        NativeRampMotionPayload packet = null;
        if (entity instanceof ServerPlayer player) {
            // `sync` is only required for server players; other entities may pass null.
            Objects.requireNonNull(sync);
            var sequence = SENT.get(player);
            if (sequence == null) {
                sequence = new Sequence();
                SENT.put(player, sequence);
            }
            double feet = player.getBoundingBox().minY;
            packet = new NativeRampMotionPayload(server.dimension().location(), ++sequence.value,
                    player.getX(), player.getZ(), feet + dy - supportDy, feet + dy, dx, dz);
        }
        entity.setPos(entity.getX() + dx, entity.getY() + dy, entity.getZ() + dz);
        // Marking ground, zeroing fall distance and vertical velocity keeps a carried rider from
        // building up a fall.
        entity.setOnGround(true);
        entity.fallDistance = 0.0F;
        Vec3 velocity = entity.getDeltaMovement();
        // Only vertical velocity is cleared; horizontal velocity is kept.
        entity.setDeltaMovement(velocity.x, 0.0, velocity.z);
        // Records support at the new position so the next collision queries treat the rider as
        // recently supported.
        supported(entity);
        if (packet != null) sync.send((ServerPlayer) entity, packet);
        // `correction` is null for anything but a server player.
        return new Transport(entity.getId(), new Vec3(dx, dy, dz), supportDy, packet);
    }

    /**
     * Re-enables physics, zeroes velocity and sets `hasImpulse` so the stopped motion is synced.
     */
    static void beltItemState(Entity entity) {
        if (entity instanceof ItemEntity item) {
            item.noPhysics = false;
            item.setDeltaMovement(Vec3.ZERO);
            item.hasImpulse = true;
        }
    }

    /**
     * The cast relies on `move` having already required a server level.
     */
    static void beltItemTracking(Entity entity) {
        if (entity instanceof ItemEntity item) {
            ((ServerLevel) item.level()).getChunkSource().broadcastAndSend(item,
                    new ClientboundTeleportEntityPacket(item));
        }
    }

    /// Moves a rider carried by a belt, then resets item entities and resyncs their position to clients.
    public static Transport moveBelt(Entity entity, double dx, double dy, double dz, Sync sync) {
        // `move` runs first so its checks and the new position are in place before the item is
        // reset and the teleport packet captures that position.
        Transport result = move(entity, dx, dy, dz, sync);
        beltItemState(entity);
        beltItemTracking(entity);
        return result;
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Clears every per-entity memo and the payload state tied to the unloading level.
        if (event.getLevel() instanceof Level level) {
            SERVER_SUPPORT.clearWorld(level);
            CLIENT_SUPPORT.clearWorld(level);
            SENT.clearWorld(level);
            NativeRampMotionPayload.unload(level);
        }
    }

    /**
     * Marks, per thread, the level and root whose obstacle scan is running; `carrying` and
     * `suppressOriginal` read it during `getCollisions`.
     */
    private static final ThreadLocal<Carrying> CARRYING = new ThreadLocal<>();

    /// Rider-specific policy: removed, no-physics, passenger and flying entities are excluded.
    public static boolean available(Entity entity) {
        return entity != null && PlatformSupportPolicy.available(entity.isRemoved(), entity.noPhysics,
                entity.isPassenger(), entity instanceof Player player && player.getAbilities().flying);
    }

    /**
     * Besides `available`, the decision also takes the rider's current vertical velocity.
     */
    public static boolean eligible(Entity entity) {
        return entity != null && PlatformSupportPolicy.eligible(
                available(entity), entity.getDeltaMovement().y);
    }

    /**
     * Only while moving, and only for eligible players and item entities; unlike `recentCollision`
     * it needs no support record or 0.5 window. NaN drops the box, and an unchanged top returns
     * the same instance.
     */
    public static AABB supportCollision(AABB box, Entity entity, boolean moving) {
        if (moving && (entity instanceof Player || entity instanceof ItemEntity) && eligible(entity)) {
            double top = PlatformSupportPolicy.supportTop(box.minY, box.maxY, entity.getBoundingBox().minY);
            return Double.isNaN(top) ? null
                    : top == box.maxY ? box : new AABB(box.minX, box.minY, box.minZ, box.maxX, top, box.maxZ);
        }
        return box;
    }

    private record Carrying(Level level, BlockPos root) { }

    public static boolean carrying(Level level, BlockPos root) {
        Carrying current = CARRYING.get();
        // Level is compared by reference, root by `equals`.
        return current != null && current.level == level && current.root.equals(root);
    }

    /// True while an obstacle scan for a carrying root runs and the journal holds the original
    /// collision of the given block.
    public static boolean suppressOriginal(BlockGetter world, BlockPos pos, BlockState state) {
        Carrying current = CARRYING.get();
        return current != null && world == current.level && world instanceof ServerLevel server
                && NativeRampJournal.heldOriginalCollision(server, current.root, pos, state);
    }

    /// Returns the collision boxes inside the swept area while the given root is marked as carrying.
    public static List<AABB> obstacles(Level level, BlockPos root, Entity rider, AABB swept) {
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()) {
            throw new IllegalStateException("Ramp rider obstacles require server thread");
        }
        Objects.requireNonNull(root);
        Objects.requireNonNull(rider);
        if (rider.level() != level) throw new IllegalArgumentException("Ramp rider level");
        if (!coordinate(swept.minX) || !coordinate(swept.minY) || !coordinate(swept.minZ)
                || !coordinate(swept.maxX) || !coordinate(swept.maxY) || !coordinate(swept.maxZ)) {
            throw new IllegalArgumentException("Ramp rider query bounds");
        }
        // Bounds widen by just over one block before shifting to chunk coordinates. Example: minX
        // 15.5 floors to 14, which is chunk 0; maxX 16.5 floors to 17, which is chunk 1.
        int minX = Mth.floor(swept.minX - 1.0000001D) >> 4;
        int maxX = Mth.floor(swept.maxX + 1.0000001D) >> 4;
        int minZ = Mth.floor(swept.minZ - 1.0000001D) >> 4;
        int maxZ = Mth.floor(swept.maxZ + 1.0000001D) >> 4;
        // At most 64 chunks, such as 8 × 8; the long multiply avoids int overflow.
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > 64L) {
            throw new IllegalArgumentException("Ramp rider query work budget");
        }
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // `getChunkNow` does not load chunks, so any unloaded chunk fails the whole query.
                if (server.getChunkSource().getChunkNow(x, z) == null) {
                    throw new IllegalArgumentException("Ramp rider clearance waits for loaded chunks");
                }
            }
        }
        // The previous marker is saved so nested scans restore the outer one. `immutable()` keeps
        // later changes to a mutable position from altering the marker.
        Carrying previous = CARRYING.get();
        CARRYING.set(new Carrying(level, root.immutable()));
        try {
            var result = new ArrayList<AABB>();
            for (VoxelShape shape : level.getCollisions(rider, swept)) {
                for (AABB box : shape.toAabbs()) {
                    if (result.size() >= 131_072) {
                        throw new IllegalArgumentException("Ramp rider obstacle budget");
                    }
                    // Applies the same per-box trimming as `recentShape`; null results are
                    // dropped.
                    AABB corrected = recentCollision(box, rider);
                    if (corrected != null) result.add(corrected);
                }
            }
            return List.copyOf(result);
        } finally {
            // Removing rather than setting null leaves no level reference on the thread.
            if (previous == null) CARRYING.remove();
            else CARRYING.set(previous);
        }
    }

    /**
     * Resolves Y first, then X against the Y-shifted body, then Z against both shifts. Overlap on
     * the other axes uses strict comparisons, so boxes that only touch a face do not block.
     */
    public static Vec3 clipped(AABB body, Vec3 delta, List<AABB> obstacles) {
        double y = delta.y;
        for (AABB b : obstacles) y = PlatformSupportPolicy.axisOffset(b.minY, b.maxY, body.minY, body.maxY, y,
                b.maxX > body.minX && b.minX < body.maxX && b.maxZ > body.minZ && b.minZ < body.maxZ);
        double lowY = body.minY + y, highY = body.maxY + y;
        double x = delta.x;
        for (AABB b : obstacles) x = PlatformSupportPolicy.axisOffset(b.minX, b.maxX, body.minX, body.maxX, x,
                b.maxY > lowY && b.minY < highY && b.maxZ > body.minZ && b.minZ < body.maxZ);
        double lowX = body.minX + x, highX = body.maxX + x;
        double z = delta.z;
        for (AABB b : obstacles) z = PlatformSupportPolicy.axisOffset(b.minZ, b.maxZ, body.minZ, body.maxZ, z,
                b.maxX > lowX && b.minX < highX && b.maxY > lowY && b.minY < highY);
        return new Vec3(x, y, z);
    }

    /**
     * True when clipping changed no component of the delta by 1e-6 or more.
     */
    public static boolean clear(Entity entity, Vec3 delta, List<AABB> obstacles) {
        Vec3 clipped = clipped(entity.getBoundingBox(), delta, obstacles);
        return Math.abs(clipped.x - delta.x) < 1.0E-6D
                && Math.abs(clipped.y - delta.y) < 1.0E-6D
                && Math.abs(clipped.z - delta.z) < 1.0E-6D;
    }

    /**
     * Coordinates must be finite and within ±3.0000001E7.
     */
    private static boolean coordinate(double value) {
        return Double.isFinite(value) && Math.abs(value) <= 3.0000001E7D;
    }

    private NativeRampRiders() { }
}
