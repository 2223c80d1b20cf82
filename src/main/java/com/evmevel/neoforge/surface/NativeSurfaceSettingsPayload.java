/*
 * A client-to-server packet carrying settings chosen in the surface menu: window id, block
 * position, two artwork strings and a mode. The codec checks the buffer size before reading, then
 * rejects trailing bytes, a mode above 2, or artwork strings NativeSurfaceArtwork does not accept.
 * The handler moves work onto the main thread and hands the values to the player's open
 * NativeSurfaceMenu, whose configure makes the remaining checks.
 */
package com.evmevel.neoforge.surface;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record NativeSurfaceSettingsPayload(
        int window, BlockPos pos, String on, String off, int mode) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NativeSurfaceSettingsPayload> TYPE =
            new CustomPacketPayload.Type<>(NativeSurfaceBindings.id("surface_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeSurfaceSettingsPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public NativeSurfaceSettingsPayload decode(RegistryFriendlyByteBuf buffer) {
                    // The total size is bounded before any field is read, so an out-of-range
                    // buffer fails without partial decoding.
                    if (buffer.readableBytes() < 17 || buffer.readableBytes() > 1045) {
                        throw new IllegalArgumentException("Surface packet bound");
                    }
                    var result = new NativeSurfaceSettingsPayload(
                            buffer.readInt(),
                            buffer.readBlockPos(),
                            buffer.readUtf(128),
                            buffer.readUtf(128),
                            buffer.readUnsignedByte());
                    // Leftover readable bytes mean the packet carried more than these fields, so
                    // it is rejected. The mode is read as an unsigned byte and cannot be negative,
                    // leaving 2 as the effective upper bound.
                    if (buffer.isReadable() || result.mode < 0 || result.mode > 2
                            || !NativeSurfaceArtwork.valid(result.on)
                            || !NativeSurfaceArtwork.valid(result.off)) {
                        throw new IllegalArgumentException("Surface packet choices");
                    }
                    return result;
                }

                @Override
                public void encode(
                        RegistryFriendlyByteBuf buffer, NativeSurfaceSettingsPayload value) {
                    buffer.writeInt(value.window);
                    buffer.writeBlockPos(value.pos);
                    // The 128-character limit matches the limit decode passes to readUtf, so
                    // anything encoded here can be decoded.
                    buffer.writeUtf(value.on, 128);
                    buffer.writeUtf(value.off, 128);
                    // writeByte keeps only the low 8 bits, which decode reads back as an unsigned
                    // value.
                    buffer.writeByte(value.mode);
                }
            };

    @Override
    public CustomPacketPayload.Type<NativeSurfaceSettingsPayload> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registers under protocol version "1", and only for the client-to-server direction.
        event.registrar("1")
                .playToServer(TYPE, CODEC, (message, context) -> {
                    // enqueueWork runs the body on the main server thread, which configure
                    // requires through its isSameThread check.
                    context.enqueueWork(() -> {
                        // A packet that arrives while the player has no surface menu open is
                        // dropped without any response.
                        if (context.player() instanceof ServerPlayer player
                                && player.containerMenu instanceof NativeSurfaceMenu menu) {
                            menu.configure(
                                    player,
                                    message.window,
                                    message.pos,
                                    message.on,
                                    message.off,
                                    message.mode);
                        }
                    });
                });
    }
}
