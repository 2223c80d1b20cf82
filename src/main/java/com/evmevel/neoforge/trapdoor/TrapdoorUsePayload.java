/*
 * Carries a client request to use the trapdoor owned by a block position with one hand. The server
 * does not act on the position alone: apply re-casts the player's own view ray through
 * NativeDoorTargets.pick and acts only when that pick lands on the requested owner and the player
 * may interact there. Data runs from decode, which checks length and hand, through the handler
 * queued by register, to apply and then NativeBlockUse.apply.
 */
package com.evmevel.neoforge.trapdoor;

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
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Client request to use the trapdoor owned by a block position with the given hand. */
public record TrapdoorUsePayload(BlockPos owner, InteractionHand hand) implements CustomPacketPayload {
    public static final Type<TrapdoorUsePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "trapdoor_use"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TrapdoorUsePayload> CODEC =
            new StreamCodec<>() {
                @Override
                public TrapdoorUsePayload decode(RegistryFriendlyByteBuf buffer) {
                    // Exactly 9 bytes: the packed position is one long and the hand one byte;
                    // trailing or missing bytes are rejected.
                    if (buffer.readableBytes() != Long.BYTES + Byte.BYTES)
                        throw new IllegalArgumentException("Invalid trapdoor use length");
                    BlockPos owner = buffer.readBlockPos();
                    int selected = buffer.readUnsignedByte();
                    // Only ordinals 0 and 1 index InteractionHand.values(); bytes 2 to 255 are
                    // refused before indexing.
                    if (selected > InteractionHand.OFF_HAND.ordinal())
                        throw new IllegalArgumentException("Invalid trapdoor use hand");
                    return new TrapdoorUsePayload(owner, InteractionHand.values()[selected]);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, TrapdoorUsePayload value) {
                    buffer.writeBlockPos(value.owner);
                    buffer.writeByte(value.hand.ordinal());
                }
            };

    public TrapdoorUsePayload {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(hand);
        // Stored as an immutable copy so a mutable position passed in cannot change afterwards.
        owner = owner.immutable();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Re-picks the target on the server thread and uses it only when it belongs to the requested
     * owner and the player may interact there.
     */
    public static boolean apply(ServerPlayer player, TrapdoorUsePayload intent) {
        // Refuses off the server thread, on a null intent, or for a dead or spectating player.
        if (!player.getServer().isSameThread() || intent == null || !player.isAlive()
                || player.isSpectator()) return false;
        ServerLevel level = player.serverLevel();
        // Returns early when no trapdoor tile sits at the owner, before any tracing.
        if (NativeTrapdoorEntity.at(level, intent.owner) == null) return false;
        double range = player.blockInteractionRange();
        // Range must be finite, positive and at most 64, matching the trace length limit.
        if (!Double.isFinite(range) || range <= 0.0D || range > 64.0D) return false;
        Vec3 eye = player.getEyePosition();
        // Segment runs from the eye along the view direction; a range of 4.5 gives a 4.5-block
        // ray.
        NativeDoorTargets.Target target = NativeDoorTargets.pick(level, player, eye,
                eye.add(player.getViewVector(1.0F).scale(range)));
        // The picked root must equal the requested owner, so a request naming a trapdoor other
        // than the one under the player's view is refused.
        if (target == null || !target.root().equals(intent.owner)
                || !level.mayInteract(player, intent.owner)
                || !player.mayUseItemAt(intent.owner, target.hit().getDirection(),
                        player.getItemInHand(intent.hand))) return false;
        // True only when the use result consumes the action.
        return NativeBlockUse.apply(player, intent.hand, target.hit()).consumesAction();
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    // The result of apply is ignored here.
                    if (context.player() instanceof ServerPlayer player) apply(player, payload);
                }));
    }
}
