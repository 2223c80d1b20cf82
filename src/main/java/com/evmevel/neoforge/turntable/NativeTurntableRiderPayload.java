/*
 * Carries a shared ramp support payload plus a yaw change from server to client for an entity
 * riding a turntable. The codec writes the yaw first and then the nested support payload, and
 * decoding reads them back in that order. The client handler applies the support part on the main
 * thread and adds the yaw only when that part reports success.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.neoforge.ramp.NativeRampMotionPayload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client delivery for exact carrier yaw plus ordinary shared support semantics. */
record NativeTurntableRiderPayload(NativeRampMotionPayload support,
                                   float yaw) implements CustomPacketPayload {
    private static final Type<NativeTurntableRiderPayload> TYPE = new Type<>(
            ResourceLocation.parse("evmevel:turntable_rider"));
    static final StreamCodec<RegistryFriendlyByteBuf, NativeTurntableRiderPayload> CODEC =
            StreamCodec.of((buffer, packet) -> {
                // Yaw goes before the support bytes, and the decoder reads in the same order, so
                // changing one side alone would misread every packet.
                buffer.writeFloat(packet.yaw);
                NativeRampMotionPayload.CODEC.encode(buffer, packet.support);
            }, buffer -> {
                float yaw = buffer.readFloat();
                // NaN, infinities and any magnitude above 3.0 fail the whole packet, so a yaw of
                // 3.5 is rejected before the support part is decoded.
                if (!Float.isFinite(yaw) || Math.abs(yaw) > 3.0F)
                    throw new IllegalArgumentException("Invalid Turntable yaw");
                return new NativeTurntableRiderPayload(
                        NativeRampMotionPayload.CODEC.decode(buffer), yaw);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player player = context.player();
                    // Yaw is added only when the support payload was applied, so a refused support
                    // leaves the player's rotation untouched.
                    if (payload.support.apply(player)) {
                        player.setYRot(player.getYRot() + payload.yaw);
                        // Shifting the previous-tick yaw by the same amount keeps the interpolated
                        // rotation between ticks from sweeping across the turn.
                        player.yRotO += payload.yaw;
                    }
                }));
    }
}
