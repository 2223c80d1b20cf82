/*
 * Carries a client request to start, continue or abort digging a captured payload cell, naming the
 * gear by block position and UUID. The codec accepts exactly 25 readable bytes and an operation
 * byte of 0 or 1, where 1 means abort. register installs a server-bound handler only when bindings
 * are enabled, and that handler forwards server players to NativeGearHarvest.dig.
 */
package com.evmevel.neoforge.gear;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record NativeGearHarvestPayload(
        BlockPos root,
        UUID identity,
        boolean abort
) implements CustomPacketPayload {
    public static final Type<NativeGearHarvestPayload> TYPE = new Type<>(
            ResourceLocation.parse("evmevel:gear_payload_dig")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeGearHarvestPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public NativeGearHarvestPayload decode(RegistryFriendlyByteBuf buffer) {
                    // block pos (8) + UUID (16) + operation byte (1)
                    if (buffer.readableBytes() != 25) {
                        throw new IllegalArgumentException("Arm dig packet length");
                    }
                    BlockPos root = buffer.readBlockPos();
                    UUID identity = buffer.readUUID();
                    int operation = buffer.readUnsignedByte();
                    // Only 0 (dig) and 1 (abort) are valid, and anything larger fails decoding.
                    if (operation > 1) {
                        throw new IllegalArgumentException("Arm dig operation");
                    }
                    return new NativeGearHarvestPayload(root, identity, operation == 1);
                }

                @Override
                public void encode(
                        RegistryFriendlyByteBuf buffer, NativeGearHarvestPayload payload
                ) {
                    buffer.writeBlockPos(payload.root);
                    buffer.writeUUID(payload.identity);
                    // Writes the same single operation byte that decode checks, keeping the packet
                    // at 25 bytes.
                    buffer.writeByte(payload.abort ? 1 : 0);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void register(RegisterPayloadHandlersEvent event) {
        if (!NativeGearBindings.enabled()) {
            return;
        }

        // enqueueWork moves the call onto the main thread, which dig requires because it returns
        // false elsewhere. The result of dig is not used.
        event.registrar("1").playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer serverPlayer) {
                NativeGearHarvest.dig(serverPlayer, payload);
            }
        }));
    }
}
