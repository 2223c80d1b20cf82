/*
 * Carries and checks a client's claim to have clicked a point on a Segmented Door. The codec moves
 * a fixed 64-byte layout, and the compact constructor rejects malformed values. register queues
 * each received payload onto the server thread, where apply runs. apply compares the claim with
 * the server's door root (motion identity, sequence and pose), recomputes reach and the door hit
 * from the eye, and confirms that no unloaded chunk or foreign block lies in front. It then
 * re-checks that nothing changed and only then forwards a main-hand use.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.neoforge.world.NativeBlockUse;
import com.evmevel.persistence.LegacyBlockPosition;
import com.evmevel.render.LegacyBoxTrace;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Carries a client hit point on a Segmented Door, together with the motion
 * identity, sequence and pose it was aimed at, to the server for validated use.
 */
public record SegmentedUsePayload(BlockPos pos, Vec3 point, UUID identity, long sequence, double pose) implements CustomPacketPayload {

    public static final Type<SegmentedUsePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "segmented_use"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SegmentedUsePayload> CODEC =
            new StreamCodec<>() {
                @Override public SegmentedUsePayload decode(RegistryFriendlyByteBuf buffer) {
                    // The layout is the packed position long (8 bytes), three point doubles (24),
                    // a UUID (16), the sequence long (8) and the pose double (8), totalling 64.
                    // Any other length is refused before reading, so a short or padded buffer
                    // cannot shift the fields.
                    if (buffer.readableBytes() != 64) throw new IllegalArgumentException(
                            "Invalid Segmented Door interaction length");
                    // The position travels as one long through LegacyBlockPosition, so encode must
                    // pack it with the same helper and the same x, y, z order.
                    long packed = buffer.readLong();
                    return new SegmentedUsePayload(
                            new BlockPos(
                                    LegacyBlockPosition.x(packed),
                                    LegacyBlockPosition.y(packed),
                                    LegacyBlockPosition.z(packed)),
                            new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                            buffer.readUUID(), buffer.readLong(), buffer.readDouble());
                }
                // Writes the fields in exactly the order decode reads them; reordering either side
                // misreads every packet.
                @Override public void encode(RegistryFriendlyByteBuf buffer, SegmentedUsePayload value) {
                    buffer.writeLong(LegacyBlockPosition.pack(
                            value.pos.getX(), value.pos.getY(), value.pos.getZ()));
                    buffer.writeDouble(value.point.x);
                    buffer.writeDouble(value.point.y);
                    buffer.writeDouble(value.point.z);
                    buffer.writeUUID(value.identity);
                    buffer.writeLong(value.sequence);
                    buffer.writeDouble(value.pose);
                }
            };

    /**
     * Runs for decoded and hand-built payloads alike, so an infinite point, a negative sequence,
     * or a pose outside 0 to 1 fails before apply sees it. pos is stored immutable so a mutable
     * BlockPos passed in cannot alter it later.
     */
    public SegmentedUsePayload {
        if (pos == null || identity == null || !finite(point) || sequence < 0L
                || !Double.isFinite(pose) || pose < 0.0 || pose > 1.0)
            throw new IllegalArgumentException("Invalid Segmented Door interaction");
        pos = pos.immutable();
    }

    private static boolean finite(Vec3 point) {
        return point != null
                && Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Accepts a claimed pose that matches the server's pose closely, or any pose
     * for a started motion within a short grace period after its duration.
     */
    public static boolean poseAllowed(double claimed, double actual, long sequence,
            long now, long started, int duration) {
        // Example: a claimed 0.5 against an actual 0.505 passes the first test. Otherwise, with
        // sequence 3, started 100, duration 40 and now 155, the elapsed 55 is within 40 + 20 ticks
        // and any pose is accepted, while at now 161 it is refused. A zero sequence gets only the
        // closeness test.
        return Math.abs(claimed - actual) <= 0.01
                || (sequence > 0L && now - started <= duration + 20);
    }

    /** Authoritative reach, range, unload, and root-family validation. */
    public static boolean apply(ServerPlayer player, SegmentedUsePayload intent) {
        // Requires the server thread, which register's enqueueWork provides. Dead players,
        // spectators and a block item in the main hand all reject the use.
        if (!player.getServer().isSameThread() || intent == null || !player.isAlive()
                || player.isSpectator() || player.getMainHandItem().getItem() instanceof BlockItem) return false;
        ServerLevel level = player.serverLevel();
        NativeSegmentedDoorEntity tile = NativeSegmentedTargets.loaded(level, intent.pos);
        if (tile == null || !level.mayInteract(player, intent.pos)) return false;
        // Claims are checked against the root of the door family, which holds the published
        // motion; identity, sequence and pose must all match what the client saw.
        NativeSegmentedDoorEntity root = tile.root();
        NativeSegmentedDoorEntity.Publication publication = root.publication();
        if (publication == null || !publication.motion().identity().equals(intent.identity)
                || root.sequence() != intent.sequence
                || !poseAllowed(intent.pose, root.pose(0.0), intent.sequence,
                level.getGameTime(), root.started(), root.duration())) return false;

        double reach = player.blockInteractionRange();
        Vec3 eye = player.getEyePosition();
        // Reach must be positive and at most 64, and the point may lie up to 0.25 beyond it,
        // compared in squared distance. Example: reach 4.5 allows a point up to 4.75 away, squared
        // 22.5625.
        if (!Double.isFinite(reach) || reach <= 0.0 || reach > 64.0
                || eye.distanceToSqr(intent.point) > (reach + 0.25) * (reach + 0.25)) return false;
        // The server's own ray runs from the eye toward the claimed point out to that same padded
        // reach, so the door trace is not cut short at the claimed point.
        Vec3 end = eye.add(intent.point.subtract(eye).normalize().scale(reach + 0.25));
        NativeSegmentedGeometry.Snapshot geometry =
                NativeSegmentedTargets.geometry(tile, intent.pose);
        if (geometry == null) return false;
        LegacyBoxTrace.Hit hit = NativeSegmentedTargets.hit(tile, intent.pose, eye, end);
        // The recomputed door hit at the claimed pose must land within 0.05 of the client's point
        // (squared 0.0025). Later steps use this server hit, not the client's point.
        if (hit == null || new Vec3(hit.x, hit.y, hit.z)
                .distanceToSqr(intent.point) > 0.05 * 0.05) return false;
        Vec3 visibleEnd = new Vec3(hit.x, hit.y, hit.z);
        // Walks the block cells from the eye to the hit and yields TRUE at the first cell whose
        // chunk is not loaded; the fallback FALSE means none was missing.
        boolean unloaded = Boolean.TRUE.equals(BlockGetter.traverseBlocks(eye, visibleEnd, level,
                (world, pos) -> world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null
                        ? Boolean.TRUE : null, world -> Boolean.FALSE));
        if (unloaded) return false;
        // The terrain clip treats Segmented Door blocks whose root pose is above 0 as empty.
        // Moving doors are instead traced by NativeSegmentedTargets.trace below, and whichever hit
        // is nearer the eye is kept.
        BlockHitResult terrain = level.clip(new ClipContext(eye, visibleEnd,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player) {
            @Override public VoxelShape getBlockShape(BlockState state, BlockGetter world, BlockPos pos) {
                if (state.getBlock() instanceof NativeSegmentedDoorBlock) {
                    NativeSegmentedDoorEntity other = NativeSegmentedTargets.loaded(level, pos);
                    if (other != null && other.root().pose(0.0) > 0.0) return Shapes.empty();
                }
                return super.getBlockShape(state, world, pos);
            }
        });
        NativeSegmentedTargets.Target moved = NativeSegmentedTargets.trace(level, eye, visibleEnd);
        if (moved != null && (terrain.getType() == HitResult.Type.MISS
                || eye.distanceToSqr(moved.hit().getLocation()) < eye.distanceToSqr(terrain.getLocation())))
            terrain = moved.hit();
        // Anything hit before the door point, with 1e-6 of slack in squared distance so the door
        // surface itself does not count, must be a Segmented Door tile whose root is among this
        // tile's roots. If roots() throws IllegalArgumentException, the use is rejected.
        if (terrain.getType() != HitResult.Type.MISS
                && eye.distanceToSqr(terrain.getLocation()) + 1.0e-6 < eye.distanceToSqr(visibleEnd)) {
            NativeSegmentedDoorEntity other =
                    NativeSegmentedTargets.loaded(level, terrain.getBlockPos());
            if (other == null) return false;
            try {
                if (!tile.roots().contains(other.root())) return false;
            } catch (IllegalArgumentException incomplete) {
                return false;
            }
        }

        Direction face = Direction.from3DDataValue(hit.face);
        // After the traces, rechecks that the tile at pos, its root and the sequence are
        // unchanged; the face comes from the server hit, not from the client.
        if (!player.mayUseItemAt(intent.pos, face, player.getMainHandItem())
                || NativeSegmentedTargets.loaded(level, intent.pos) != tile
                || tile.root() != root || root.sequence() != intent.sequence) return false;
        // The use counts as applied if the result consumes the action, if the root's targetOpen
        // flag flipped, or if a different container menu is now open.
        boolean before = root.targetOpen();
        var menu = player.containerMenu;
        InteractionResult result = NativeBlockUse.apply(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(visibleEnd, face, intent.pos, false));
        return result.consumesAction() || before != root.targetOpen()
                || menu != player.containerMenu;
    }

    /**
     * Runs the validation on the main thread through enqueueWork. The boolean from apply is
     * discarded, so a rejected use is silently dropped.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer server) apply(server, payload);
                }));
    }
}
