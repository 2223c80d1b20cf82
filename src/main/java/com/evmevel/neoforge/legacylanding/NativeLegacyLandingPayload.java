/*
 * A client-to-server packet that carries edited landing gear settings along with a position, block
 * identity and window id. The codec writes the position, UUID and window, then one byte each for
 * mode, pixels, size and channel count, then each channel as an int. Decoding checks the fixed
 * length first, then requires the remaining bytes to match the channel count exactly. The handler
 * runs on the main thread and applies settings only through an open menu that matches the packet
 * and is still valid.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.redstone.ChannelList;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record NativeLegacyLandingPayload(
    BlockPos selected,
    UUID identity,
    int window,
    NativeLegacyLandingData.Configuration settings) implements CustomPacketPayload {
    public static final Type<NativeLegacyLandingPayload> TYPE =
        new Type<>(NativeLegacyLandingBindings.id("legacy_landing_settings"));

    public NativeLegacyLandingPayload {
        // Null fields are rejected at construction, so encode and the handler can read them
        // without checks.
        Objects.requireNonNull(selected); Objects.requireNonNull(identity);
        Objects.requireNonNull(settings);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, NativeLegacyLandingPayload> CODEC =
        new StreamCodec<>() {
            public NativeLegacyLandingPayload decode(RegistryFriendlyByteBuf b) {
                // 32 bytes is the fixed header: 8 for the packed position, 16 for the UUID, 4 for
                // the window and 4 single bytes, which is a packet with zero channels.
                if (b.readableBytes() < 32) throw new IllegalArgumentException("Short legacy settings");
                BlockPos pos = b.readBlockPos();
                UUID identity = b.readUUID();
                int window = b.readInt();
                // Each of the four byte fields decodes to the range 0 to 255.
                int mode = b.readUnsignedByte();
                int pixels = b.readUnsignedByte();
                int size = b.readUnsignedByte();
                int count = b.readUnsignedByte();
                // Up to 64 channels are allowed. For example, a count of 3 needs exactly 12 bytes
                // left, and any extra or missing byte rejects the packet.
                if (count > 64 || b.readableBytes() != count * 4)
                    throw new IllegalArgumentException("Legacy settings channel limit");
                int[] channels = new int[count];
                for (int i = 0; i < count; i++) channels[i] = b.readInt();
                return new NativeLegacyLandingPayload(pos, identity, window,
                    new NativeLegacyLandingData.Configuration(mode, ChannelList.of(channels), pixels, size));
            }
            public void encode(RegistryFriendlyByteBuf b, NativeLegacyLandingPayload p) {
                b.writeBlockPos(p.selected); b.writeUUID(p.identity); b.writeInt(p.window);
                b.writeByte(p.settings.mode()); b.writeByte(p.settings.pixels());
                b.writeByte(p.settings.size()); b.writeByte(p.settings.channels().size());
                for (int i = 0; i < p.settings.channels().size(); i++)
                    b.writeInt(p.settings.channels().get(i));
            }
        };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    static void register(RegisterPayloadHandlersEvent event) {
        // enqueueWork moves handling onto the server thread, which editing requires; a request
        // from a non-server player is ignored.
        event.registrar("1").playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player actor = context.player();
            if (!(actor instanceof ServerPlayer player)) return;
            var menu = NativeLegacyLandingMenu.editing(
                player, payload.selected, payload.identity, payload.window);
            if (menu == null) return;
            NativeLegacyLandingEntity root = menu.root();
            // The controller is resolved again, and a missing controller means the settings are
            // dropped without error.
            if (root != null) root.configure(player, payload.settings);
        }));
    }
}
