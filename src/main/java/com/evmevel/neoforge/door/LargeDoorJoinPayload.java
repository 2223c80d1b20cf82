/*
 * Client-to-server payload naming a block position, a non-negative window index and an on/off
 * flag, sent as a fixed 13-byte frame; the record defines only its type id and its codec.
 */
package com.evmevel.neoforge.door;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record LargeDoorJoinPayload(BlockPos pos, int window, boolean enabled) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LargeDoorJoinPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "large_door_join"));
    /**
     * 8 bytes for the packed position, 4 for the window int and 1 for the flag byte.
     */
    private static final int BYTES = 13;
    public static final StreamCodec<RegistryFriendlyByteBuf, LargeDoorJoinPayload> CODEC = new StreamCodec<>() {
        @Override public LargeDoorJoinPayload decode(RegistryFriendlyByteBuf input) {
            if (input.readableBytes() != BYTES) {
                throw new IllegalArgumentException("Invalid Large Door Join payload size");
            }
            BlockPos position = input.readBlockPos();
            int window = input.readInt();
            int flag = input.readUnsignedByte();
            // A negative window is refused, and a flag byte of 2 or more is refused, so only 0 and
            // 1 map to false and true; writeBoolean on the encode side emits exactly one of those.
            if (window < 0 || flag > 1) {
                throw new IllegalArgumentException("Invalid Large Door Join choice");
            }
            return new LargeDoorJoinPayload(position, window, flag != 0);
        }

        @Override public void encode(RegistryFriendlyByteBuf output, LargeDoorJoinPayload packet) {
            output.writeBlockPos(packet.pos);
            output.writeInt(packet.window);
            output.writeBoolean(packet.enabled);
        }
    };

    @Override
    public Type<LargeDoorJoinPayload> type() {
        return TYPE;
    }
}
