/*
 * Sends a mount change (height, tilt, direction) for one binary control from client to server and
 * applies it there. The codec fixes the wire form at 15 bytes. The registered handler queues apply
 * on the server thread. apply rechecks the values, then uses BinaryControlMenu.editing to confirm
 * the player still has the matching menu open before passing the settings to the block entity.
 */
package com.evmevel.neoforge;

import com.evmevel.persistence.ControlMountSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Carries mount changes from the binary-control screen. */
public record BinaryControlPayload(BlockPos pos, int windowId, ControlMountSettings mount)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BinaryControlPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("evmevel",
                    "binary_control"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BinaryControlPayload> CODEC =
            new StreamCodec<>() {
                @Override public BinaryControlPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Exactly 15 bytes: an 8-byte packed block position, a 4-byte window id, and
                    // one unsigned byte each for height, tilt and direction. A shorter or longer
                    // buffer is rejected before anything is read.
                    if (buffer.readableBytes() != 15)
                        throw new IllegalArgumentException("Invalid binary control payload length");
                    BlockPos position = buffer.readBlockPos(); int window = buffer.readInt();
                    int height = buffer.readUnsignedByte(); int tilt = buffer.readUnsignedByte();
                    int direction = buffer.readUnsignedByte();
                    return new BinaryControlPayload(position, window,
                            ControlMountSettings.of(height, tilt, direction));
                }

                @Override public void encode(RegistryFriendlyByteBuf buffer, BinaryControlPayload p) {
                    buffer.writeBlockPos(p.pos); buffer.writeInt(p.windowId);
                    // Each mount field goes out as a single byte, and the decoder reads it back as
                    // an unsigned value from 0 to 255.
                    buffer.writeByte(p.mount.height); buffer.writeByte(p.mount.tilt);
                    buffer.writeByte(p.mount.direction);
                }
            };

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Applies one mount request after the server confirms the viewed control's identity. */
    static boolean apply(ServerPlayer player, BinaryControlPayload payload) {
        // The settings are validated again here because apply acts on whatever the codec produced.
        // ControlMountSettings.valid decides which height, tilt and direction combinations are
        // accepted before any menu lookup happens.
        if (payload.pos == null || payload.mount == null || !ControlMountSettings.valid(
                payload.mount.height, payload.mount.tilt, payload.mount.direction)) return false;
        NativeBinaryControlBlockEntity tile = BinaryControlMenu.editing(player, payload.pos,
                payload.windowId);
        return tile != null && tile.configureMount(payload.mount);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The work is queued rather than run in the network handler because
        // BinaryControlMenu.editing returns null off the server thread. Running it directly would
        // drop every request.
        event.registrar("1").playToServer(TYPE, CODEC, (payload, context) ->
                context.enqueueWork(() -> { Player player = context.player();
                    if (player instanceof ServerPlayer target) apply(target, payload); }));
    }
}
