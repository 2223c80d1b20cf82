/*
 * Carries a port's edited settings from client to server as a custom payload tagged with a window
 * id and block position. The codec packs throughput, six face modes, a flag byte and up to 64
 * redstone channels into a fixed layout, and checks every length and range before building the
 * configuration. On the server the handler is queued onto the main thread, where apply passes the
 * values to the player's open port menu.
 */
package com.evmevel.neoforge.ports;

import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.redstone.ChannelList;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NativePortSettingsPayload(
        int window,
        BlockPos pos,
        NativePortData.Configuration configuration
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<NativePortSettingsPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.parse("evmevel:resource_port_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NativePortSettingsPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public NativePortSettingsPayload decode(RegistryFriendlyByteBuf buffer) {
                    int length = buffer.readableBytes();

                    // The smallest body is 28 bytes: window int 4, block position long 8,
                    // throughput 8, six face bytes, the flag byte and the count byte. The largest
                    // adds 64 channels of 4 bytes and the housing int: 28 + 256 + 4 = 288.
                    if (length < 28 || length > 288) {
                        throw new IllegalArgumentException("Invalid port settings length");
                    }

                    int window = buffer.readInt();
                    BlockPos pos = buffer.readBlockPos();
                    long throughput = buffer.readLong();
                    ResourcePortSettings.Face[] faces =
                            new ResourcePortSettings.Face[6];

                    for (int i = 0; i < 6; i++) {
                        int face = buffer.readUnsignedByte();

                        // Only face ordinals 0 to 2 are accepted.
                        if (face > 2) {
                            throw new IllegalArgumentException("Invalid port face");
                        }

                        faces[i] = ResourcePortSettings.Face.values()[face];
                    }

                    // Flags: bits 0-1 on-texture, bit 2 pull inputs, bits 3-4 redstone mode.
                    int flags = buffer.readUnsignedByte();
                    int count = buffer.readUnsignedByte();

                    // Bits above 4 are rejected, the on-texture and redstone values must be 0 to
                    // 2, and the remaining bytes must be exactly the channels, optionally followed
                    // by one housing int.
                    if ((flags & ~0x1F) != 0
                            || (flags & 0x03) > 2
                            || ((flags >> 3) & 0x03) > 2
                            || count > 64
                            || buffer.readableBytes() != 4 * count
                            && buffer.readableBytes() != 4 * count + 4) {
                        throw new IllegalArgumentException("Invalid port choices");
                    }

                    int[] channels = new int[count];

                    for (int i = 0; i < count; i++) {
                        channels[i] = buffer.readInt();
                    }

                    // An absent housing int decodes as -1.
                    int housing = buffer.isReadable() ? buffer.readInt() : -1;

                    return new NativePortSettingsPayload(
                            window,
                            pos,
                            new NativePortData.Configuration(
                                    new ResourcePortSettings(
                                            faces,
                                            throughput,
                                            (flags & 0x04) != 0,
                                            ResourcePortSettings.OnTexture.values()[flags & 0x03],
                                            housing),
                                    (flags >> 3) & 0x03,
                                    ChannelList.of(channels)));
                }

                @Override
                public void encode(
                        RegistryFriendlyByteBuf buffer,
                        NativePortSettingsPayload packet) {
                    NativePortData.Configuration config = packet.configuration;
                    ResourcePortSettings settings = config.settings();

                    buffer.writeInt(packet.window);
                    buffer.writeBlockPos(packet.pos);
                    buffer.writeLong(settings.throughput);

                    for (int i = 0; i < 6; i++) {
                        buffer.writeByte(settings.face(i).ordinal());
                    }

                    // Packs the flag byte in the layout decode checks; decode rejects a redstone
                    // mode above 2.
                    buffer.writeByte(settings.onTexture.ordinal()
                            | (settings.pullInputs ? 0x04 : 0)
                            | (config.redstoneMode() << 3));
                    // The count is written as one byte, and decode accepts at most 64 channels.
                    buffer.writeByte(config.channels().size());

                    for (int channel : config.channels().toArray()) {
                        buffer.writeInt(channel);
                    }

                    // Housing is always written, so encoded bodies are 4 * count + 32 bytes.
                    buffer.writeInt(settings.housingChoice);
                }
            };

    public NativePortSettingsPayload {
        // Stores an immutable copy of the position and rejects a null configuration.
        pos = pos.immutable();
        Objects.requireNonNull(configuration);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static boolean apply(ServerPlayer actor, NativePortSettingsPayload packet) {
        // Returns false off the server thread or when the player's open menu is not a port menu;
        // otherwise it returns the menu's result.
        return !actor.getServer().isSameThread()
                || !(actor.containerMenu instanceof NativePortMenu menu)
                ? false
                : menu.apply(actor, packet.window, packet.pos, packet.configuration);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        if (NativePortBindings.enabled()) {
            // Registered only when bindings are enabled, under protocol version "1", as a
            // client-to-server payload.
            event.registrar("1")
                    .playToServer(TYPE, CODEC, (NativePortSettingsPayload packet, IPayloadContext context) ->
                            context.enqueueWork(() -> {
                                Player player = context.player();

                                // Players that are not server players are ignored.
                                if (player instanceof ServerPlayer actor) {
                                    apply(actor, packet);
                                }
                            }));
        }
    }
}
