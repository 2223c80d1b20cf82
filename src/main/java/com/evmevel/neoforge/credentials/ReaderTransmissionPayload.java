/*
 * Sends a credential reader's transmission setup (a channel list, a range and a local flag) from
 * client to server. decode reads a fixed eight-byte header followed by a counted list of four-byte
 * channels. The compact constructor checks the channel and range combination with
 * TransmissionSettings. The registered handler then applies the edit on the server queue to the
 * tile behind the player's open menu for that window.
 */
package com.evmevel.neoforge.credentials;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record ReaderTransmissionPayload(
        int window,
        ChannelList channels,
        int range,
        boolean local) implements CustomPacketPayload {
    public static final Type<ReaderTransmissionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "reader_transmission"));

    /**
     * This also runs for decoded payloads, so a well-formed but invalid channel and range pair
     * fails decoding with IllegalArgumentException.
     */
    public ReaderTransmissionPayload {
        if (!TransmissionSettings.validConfiguration(channels, range)) {
            throw new IllegalArgumentException("Invalid reader transmission");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static boolean apply(ServerPlayer player, ReaderTransmissionPayload edit) {
        NativeCredentialReaderMenu menu = NativeCredentialReaderMenu.editing(player, edit.window);
        // False when the player has no matching menu open for this window; otherwise the tile's
        // own result.
        return menu != null && menu.tile.configureTransmission(player, edit.channels, edit.range, edit.local);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, ReaderTransmissionPayload> CODEC = new StreamCodec<>() {
        @Override
        public ReaderTransmissionPayload decode(RegistryFriendlyByteBuf buffer) {
            // The header is window (int, 4 bytes), range (short, 2), local (1) and channel count
            // (1).
            if (buffer.readableBytes() < 8) {
                throw new IllegalArgumentException("Truncated reader transmission");
            }
            int window = buffer.readInt();
            int range = buffer.readUnsignedShort();
            int local = buffer.readUnsignedByte();
            int count = buffer.readUnsignedByte();
            // The rest must be exactly count ints: with count 3 that is 12 bytes, 20 in all. local
            // must be 0 or 1, the only values writeBoolean produces.
            if (count > 64 || local > 1 || buffer.readableBytes() != count * 4) {
                throw new IllegalArgumentException("Invalid reader transmission length");
            }
            int[] values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = buffer.readInt();
            }
            return new ReaderTransmissionPayload(window, ChannelList.of(values), range, local == 1);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ReaderTransmissionPayload edit) {
            buffer.writeInt(edit.window);
            // range is decoded as unsigned, so values from 0 to 65535 round-trip.
            buffer.writeShort(edit.range);
            buffer.writeBoolean(edit.local);
            // The count goes in one byte, and decode accepts at most 64.
            buffer.writeByte(edit.channels.size());
            for (int i = 0; i < edit.channels.size(); i++) {
                buffer.writeInt(edit.channels.get(i));
            }
        }
    };

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, CODEC, (edit, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) apply(player, edit);
        }));
    }
}
