/*
 * Lets a client ask the server to use a canopy by naming its owner position and a hand, without
 * sending any hit point. The server handler queues apply on the main thread. apply looks up the
 * canopy at that position, re-traces the player's own line of sight up to their block reach, and
 * only then runs block use on the hit the server found. A request whose trace lands elsewhere, or
 * that fails the level or item permission checks, is dropped without a reply.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.neoforge.door.NativeDoorTargets;
import com.evmevel.neoforge.world.NativeBlockUse;

import java.util.Objects;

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

/**
 * Asks the server to use the canopy owned at the given position with the given
 * hand; the server re-traces the player's view before applying it.
 */
public record CanopyUsePayload(
        BlockPos owner,
        InteractionHand hand
) implements CustomPacketPayload {
    public static final Type<CanopyUsePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "canopy_use"));
    /**
     * The body must be exactly nine bytes: the block position packed as one long (eight bytes)
     * plus one hand byte. Missing or trailing data fails decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CanopyUsePayload> CODEC =
            new StreamCodec<>() {
                @Override
                public CanopyUsePayload decode(RegistryFriendlyByteBuf buffer) {
                    if (buffer.readableBytes() != 9)
                        throw new IllegalArgumentException("Invalid canopy use length");
                    BlockPos owner = buffer.readBlockPos();
                    int hand = buffer.readUnsignedByte();
                    // Only ordinals 0 and 1 are accepted, so the values() index below always stays
                    // in range.
                    if (hand > 1)
                        throw new IllegalArgumentException("Invalid canopy use hand");
                    return new CanopyUsePayload(owner,
                            InteractionHand.values()[hand]);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, CanopyUsePayload value) {
                    buffer.writeBlockPos(value.owner);
                    buffer.writeByte(value.hand.ordinal());
                }
            };

    public CanopyUsePayload {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(hand);
        // Stores an immutable position so that later changes to a mutable argument cannot alter
        // the payload.
        owner = owner.immutable();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Returns true only when every check passes and the block use consumes the action. The network
     * handler ignores this result.
     */
    public static boolean apply(ServerPlayer player, CanopyUsePayload intent) {
        if (!player.getServer().isSameThread() || intent == null
                || !player.isAlive() || player.isSpectator()) return false;
        ServerLevel level = player.serverLevel();
        NativeCanopyEntity tile = NativeCanopyLifecycle.at(level,
                intent.owner);
        // The position must hold an available canopy entity that is its own owner, so naming a
        // non-owner cell is refused.
        if (tile == null || !tile.available()
                || NativeCanopyLifecycle.owner(tile) != tile) return false;
        // Reach must be finite and in (0, 64]. Anything else ends the request before tracing.
        double reach = player.blockInteractionRange();
        if (!Double.isFinite(reach) || reach <= 0.0D || reach > 64.0D)
            return false;
        // The ray runs from the eyes along the current view for reach blocks. For example, with
        // reach 4.5 it ends 4.5 blocks ahead.
        Vec3 start = player.getEyePosition();
        NativeDoorTargets.Target hit = NativeDoorTargets.pick(level, player,
                start, start.add(player.getViewVector(1.0F).scale(reach)));
        // The traced target's root must be the requested owner, and the player must be allowed to
        // interact at the block actually hit.
        if (hit == null || !hit.root().equals(intent.owner)
                || !level.mayInteract(player, hit.hit().getBlockPos()))
            return false;
        if (!player.mayUseItemAt(hit.hit().getBlockPos(),
                hit.hit().getDirection(), player.getItemInHand(intent.hand)))
            return false;
        // Block use runs with the server-traced hit, so the client decides only the owner and the
        // hand.
        return NativeBlockUse.apply(player, intent.hand, hit.hit())
                .consumesAction();
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    Player current = context.player();
                    if (current instanceof ServerPlayer player)
                        apply(player, packet);
                }));
    }
}
