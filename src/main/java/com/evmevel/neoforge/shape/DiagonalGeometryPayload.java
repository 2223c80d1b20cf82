/*
 * Lets a player's open ProgrammableMenu change the diagonal shape of a NativeWallEntity. The codec
 * reads a fixed 17-byte body and range-checks it, and register queues each payload onto the server
 * thread. apply accepts the payload only while the sender's current menu has the same container
 * id, is still valid, and points at a wall tile at the given position. It then returns
 * configureDiagonal's result.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.ProgrammableMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Fixed-size diagonal shape configuration. The server rejects unopened and
 * stale menus instead of trusting the client's view of the tile.
 */
public record DiagonalGeometryPayload(BlockPos pos, int windowId, int mode, int fill, int join,
                                      Direction facing, boolean inverted)
        implements CustomPacketPayload {
    public static final Type<DiagonalGeometryPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "diagonal_geometry"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DiagonalGeometryPayload> CODEC =
            new StreamCodec<>() {
                @Override public DiagonalGeometryPayload decode(RegistryFriendlyByteBuf buffer) {
                    // The 17 bytes are the block position as one long (8), the window id int (4),
                    // and five single bytes for mode, fill, join, facing and the inverted flag.
                    if (buffer.readableBytes() != 17) throw new IllegalArgumentException(
                            "Invalid fixed diagonal payload");
                    BlockPos pos = buffer.readBlockPos();
                    int window = buffer.readInt(), mode = buffer.readUnsignedByte(),
                            fill = buffer.readUnsignedByte(), join = buffer.readUnsignedByte(),
                            direction = buffer.readUnsignedByte(), invert = buffer.readUnsignedByte();
                    // The bounds match valid(): mode 0 to 2, fill 0 to 3, join 0 to 11, and invert
                    // exactly 0 or 1. Facing must be a 3D data value from 2 to 5, the four
                    // horizontal directions. Unsigned bytes are never negative, so only the upper
                    // bounds need checking here.
                    if (window < 0 || mode > 2 || fill > 3 || join > 11
                            || direction < 2 || direction > 5 || invert > 1)
                        throw new IllegalArgumentException("Invalid diagonal geometry fields");
                    return new DiagonalGeometryPayload(pos, window, mode, fill, join,
                            Direction.from3DDataValue(direction), invert != 0);
                }
                @Override public void encode(RegistryFriendlyByteBuf buffer, DiagonalGeometryPayload value) {
                    buffer.writeBlockPos(value.pos);
                    buffer.writeInt(value.windowId);
                    // These values fit one byte each because valid() keeps them at most 11.
                    buffer.writeByte(value.mode);
                    buffer.writeByte(value.fill);
                    buffer.writeByte(value.join);
                    buffer.writeByte(value.facing.get3DDataValue());
                    buffer.writeBoolean(value.inverted);
                }
            };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Repeats the decode checks for records built directly, since the constructor checks nothing,
     * and also requires non-negative ints; an up or down facing fails.
     */
    public boolean valid() {
        return pos != null && windowId >= 0 && mode >= 0 && mode <= 2
                && fill >= 0 && fill <= 3 && join >= 0 && join <= 11
                && facing != null && facing.getAxis() != Direction.Axis.Y;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Queues apply onto the server thread, which its isSameThread check requires; non-server
        // players and the returned result are ignored.
        event.registrar("1").playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer server) apply(server, payload);
        }));
    }

    /** Server-side relation validation. */
    public static boolean apply(ServerPlayer player, DiagonalGeometryPayload diagonal) {
        // The window id and position must match the menu the server has open for this player. A
        // payload for a closed or replaced menu, or for another block, is refused rather than
        // applied to whatever menu is current.
        if (!player.getServer().isSameThread() || !diagonal.valid()
                || !(player.containerMenu instanceof ProgrammableMenu menu)
                || menu.containerId != diagonal.windowId || !menu.stillValid(player)
                || !menu.tile.getBlockPos().equals(diagonal.pos)
                || !(menu.tile instanceof NativeWallEntity wall)) return false;
        return wall.configureDiagonal(diagonal.mode, diagonal.fill, diagonal.join,
                diagonal.facing, diagonal.inverted);
    }
}
