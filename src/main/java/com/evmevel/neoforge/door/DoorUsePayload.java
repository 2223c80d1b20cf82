/*
 * Carries a client's request to use a door, named by its root block position and the hand used,
 * and replays it on the server only after the server repeats the player's own look-trace. The
 * codec fixes the wire form at 9 bytes: a packed block position followed by one unsigned byte for
 * the hand ordinal. register installs a play-to-server handler that moves work onto the main
 * thread with enqueueWork. apply then requires the server pick to land on the same root, the
 * interaction checks to pass and a large or programmable door host to exist before it hands the
 * hit to NativeBlockUse.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.world.NativeBlockUse;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DoorUsePayload(BlockPos root, InteractionHand hand) implements CustomPacketPayload {
    /**
     * Exact frame size: 8 bytes for the position read by readBlockPos plus 1 byte for the hand, so
     * a frame of any other length is refused before anything is read.
     */
    private static final int BYTES = 9;
    public static final CustomPacketPayload.Type<DoorUsePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "door_use"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DoorUsePayload> CODEC = new StreamCodec<>() {
        @Override public DoorUsePayload decode(RegistryFriendlyByteBuf buffer) {
            if (buffer.readableBytes() != BYTES) throw new IllegalArgumentException("Invalid Door use length");
            BlockPos pos = buffer.readBlockPos();
            int hand = buffer.readUnsignedByte();
            // InteractionHand has only ordinals 0 and 1, so a larger byte would index past
            // values().
            if (hand > 1) throw new IllegalArgumentException("Invalid Door use hand");
            return new DoorUsePayload(pos, InteractionHand.values()[hand]);
        }

        @Override public void encode(RegistryFriendlyByteBuf buffer, DoorUsePayload value) {
            // Refuses to write a frame with a missing field, since a partial frame would fail
            // decode's length check on the other side.
            if (value.root == null || value.hand == null) throw new IllegalArgumentException("Invalid Door use");
            buffer.writeBlockPos(value.root);
            buffer.writeByte(value.hand.ordinal());
        }
    };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Returns true only when the use ran and consumed the action; every failed check returns false
     * with no reply. It must run on the server thread, and the first test makes any other caller a
     * no-op.
     */
    public static boolean apply(ServerPlayer player, DoorUsePayload value) {
        if (!player.getServer().isSameThread() || value == null || value.root == null || value.hand == null
                || !player.isAlive() || player.isSpectator()) return false;
        ServerLevel level = player.serverLevel();
        // Stops before the ray pick when NativeDoorLifecycle does not report the requested root as
        // loaded.
        if (!NativeDoorLifecycle.loaded(level, value.root)) return false;
        double reach = player.blockInteractionRange();
        // Reach must lie in (0, 64]; NaN, infinity or a non-positive value ends the request. With
        // reach 4.5 the ray runs 4.5 blocks from the eyes along the view vector.
        if (!Double.isFinite(reach) || reach <= 0 || reach > 64) return false;
        Vec3 start = player.getEyePosition();
        NativeDoorTargets.Target target = NativeDoorTargets.pick(level, player, start,
                start.add(player.getViewVector(1).scale(reach)));
        // The packet's root is only compared with the server's own pick; the hit position and face
        // checked below, and later used, come from the server trace.
        if (target == null || !target.root().equals(value.root)
                || !level.mayInteract(player, target.hit().getBlockPos())
                || !player.mayUseItemAt(target.hit().getBlockPos(), target.hit().getDirection(),
                player.getItemInHand(value.hand))) return false;
        // The large-door lookup is tried first and the ordinary lifecycle second; the block check
        // then accepts only the two door block types.
        NativeProgrammableDoorEntity host = NativeLargeDoorLifecycle.root(level, target.root());
        if (host == null) host = NativeDoorLifecycle.root(level, target.root());
        return host != null && (host.getBlockState().getBlock() instanceof NativeLargeDoorBlock
                || host.getBlockState().getBlock() instanceof NativeProgrammableDoorBlock)
                && NativeBlockUse.apply(player, value.hand, target.hit()).consumesAction();
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Protocol version "1"; enqueueWork runs apply on the main thread, which its isSameThread
        // test needs, and a context player that is not a ServerPlayer is ignored.
        event.registrar("1").playToServer(TYPE, CODEC, (packet, context) -> context.enqueueWork(() -> {
            Player candidate = context.player();
            if (candidate instanceof ServerPlayer player) apply(player, packet);
        }));
    }
}
