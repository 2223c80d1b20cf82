/*
 * Sends the channel list, range and local flag chosen on the channel screen to the server and
 * applies them to the binary control being edited. Decoding checks the length and field limits
 * before it allocates the channel array. apply then checks the list and range together, and
 * BinaryControlMenu.editing ties the request to the player's open menu for that position and
 * window.
 */
package com.evmevel.neoforge;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Carries the channels, range and local flag from the channel configuration screen. */
public record BinaryTransmissionPayload(BlockPos pos, int windowId, ChannelList channels,
        int range, boolean local) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BinaryTransmissionPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("evmevel",
                    "binary_transmission"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BinaryTransmissionPayload> CODEC =
            new StreamCodec<>() {
                @Override public BinaryTransmissionPayload decode(RegistryFriendlyByteBuf buffer) {
                    // 16 bytes is the fixed header: 8 for the packed position, 4 for the window
                    // id, 2 for the range, 1 for the local flag and 1 for the channel count.
                    if (buffer.readableBytes() < 16)
                        throw new IllegalArgumentException("Truncated transmission settings");
                    BlockPos position = buffer.readBlockPos(); int window = buffer.readInt();
                    int range = buffer.readUnsignedShort(); int local = buffer.readUnsignedByte();
                    int count = buffer.readUnsignedByte();
                    // The flag must be 0 or 1, at most 64 channels are allowed, and the rest of
                    // the buffer must hold exactly four bytes per channel. For example, a count of
                    // 3 needs exactly 12 bytes left, making 28 in total, and any trailing or
                    // missing byte rejects the whole payload.
                    if (local > 1 || !TransmissionSettings.validRange(range) || count > 64
                            || buffer.readableBytes() != count * 4)
                        throw new IllegalArgumentException("Invalid transmission settings");
                    int[] values = new int[count];
                    for (int index = 0; index < values.length; index++) values[index] = buffer.readInt();
                    return new BinaryTransmissionPayload(position, window, ChannelList.of(values),
                            range, local == 1);
                }

                @Override public void encode(RegistryFriendlyByteBuf buffer, BinaryTransmissionPayload p) {
                    // The field order must match decode: position, window, range as a short, flag
                    // as a byte, count as a byte, then one int per channel.
                    buffer.writeBlockPos(p.pos); buffer.writeInt(p.windowId); buffer.writeShort(p.range);
                    buffer.writeBoolean(p.local); buffer.writeByte(p.channels.size());
                    for (int index = 0; index < p.channels.size(); index++) buffer.writeInt(p.channels.get(index));
                }
            };

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Applies a configuration request only when the viewed block still matches its menu. */
    static boolean apply(ServerPlayer player, BinaryTransmissionPayload payload) {
        // Only the channels and range are checked here. After decoding, the local flag can only be
        // true or false.
        if (payload.pos == null || !TransmissionSettings.validConfiguration(payload.channels,
                payload.range)) return false;
        NativeBinaryControlBlockEntity tile = BinaryControlMenu.editing(player, payload.pos,
                payload.windowId);
        return tile != null && tile.configureTransmission(payload.channels, payload.range,
                payload.local);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Queued to the server thread because BinaryControlMenu.editing rejects calls from any
        // other thread.
        event.registrar("1").playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player player = context.player(); if (player instanceof ServerPlayer target) apply(target, payload);
        }));
    }
}
