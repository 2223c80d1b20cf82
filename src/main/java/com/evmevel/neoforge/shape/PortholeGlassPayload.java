/*
 * Carries porthole and glass settings from a client menu to the server in a fixed-size binary
 * form. Decoding checks the length, flags and layout range before building the record, then calls
 * `valid()`. `register` installs the handler. The handler queues `apply`, which checks the open
 * menu and target block before changing the wall.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.ProgrammableMenu;
import com.evmevel.persistence.PanelGlassSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record PortholeGlassPayload(BlockPos pos, int windowId,
                                   PanelGlassSettings glass,
                                   PanelPlayback playback, boolean joined,
                                   int shape)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PortholeGlassPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "evmevel", "porthole_glass"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PortholeGlassPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public PortholeGlassPayload decode(RegistryFriendlyByteBuf buffer) {
                    // The fixed size is 26 bytes: a block position as 8, window id 4, shade and
                    // tint 2, material 4, and eight one-byte fields. Any other length is rejected.
                    if (buffer.readableBytes() != 26)
                        throw new IllegalArgumentException("Invalid fixed porthole payload");
                    BlockPos pos = buffer.readBlockPos();
                    int window = buffer.readInt();
                    int shade = buffer.readUnsignedByte();
                    int tint = buffer.readUnsignedByte();
                    int material = buffer.readInt();
                    int layout = buffer.readUnsignedByte();
                    int stretch = buffer.readUnsignedByte();
                    int join = buffer.readUnsignedByte();
                    int framed = buffer.readUnsignedByte();
                    int mode = buffer.readUnsignedByte();
                    int speed = buffer.readUnsignedByte();
                    int joined = buffer.readUnsignedByte();
                    int shape = buffer.readUnsignedByte();
                    // The four boolean fields must be 0 or 1, and the layout at most 2.
                    if (stretch > 1 || join > 1 || framed > 1 || joined > 1 || layout > 2)
                        throw new IllegalArgumentException("Invalid porthole flags/layout");
                    PortholeGlassPayload result = new PortholeGlassPayload(pos, window,
                            new PanelGlassSettings(shade, material, layout,
                                    stretch != 0, tint, framed != 0, join != 0),
                            new PanelPlayback(mode, speed), joined != 0, shape);
                    // Further checks run through `valid()`, which also covers the glass settings
                    // and the shape range.
                    if (!result.valid())
                        throw new IllegalArgumentException("Invalid porthole settings");
                    return result;
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer,
                                   PortholeGlassPayload value) {
                    PanelGlassSettings g = value.glass;
                    buffer.writeBlockPos(value.pos);
                    buffer.writeInt(value.windowId);
                    // The write order matches `decode` field by field; changing either side alone
                    // breaks decoding.
                    buffer.writeByte(g.shade);
                    buffer.writeByte(g.tint);
                    buffer.writeInt(g.material);
                    buffer.writeByte(g.textureLayout());
                    buffer.writeBoolean(g.stretch);
                    buffer.writeBoolean(g.textureJoin);
                    buffer.writeBoolean(g.framed);
                    buffer.writeByte(value.playback.mode());
                    buffer.writeByte(value.playback.speed());
                    buffer.writeBoolean(value.joined);
                    buffer.writeByte(value.shape);
                }
            };

    public boolean valid() {
        // Shape must be within 0..3.
        return pos != null && windowId >= 0
                && NativeWallEntity.validPanelGlass(glass) && playback != null
                && shape >= 0 && shape < 4;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static boolean apply(ServerPlayer player,
                                PortholeGlassPayload packet) {
        // The player's open menu must match the packet's window id and still be valid. It must
        // target the packet's block, and that block must be a wall entity that is a porthole or
        // glass. Otherwise nothing changes and false is returned.
        if (!player.getServer().isSameThread() || !packet.valid()
                || !(player.containerMenu instanceof ProgrammableMenu menu)
                || menu.containerId != packet.windowId
                || !menu.stillValid(player)
                || !menu.tile.getBlockPos().equals(packet.pos)
                || !(menu.tile instanceof NativeWallEntity wall)
                || (!wall.isPorthole() && !wall.isGlass())) {
            return false;
        }
        return wall.configurePanelGlass(packet.glass, packet.playback,
                packet.joined, packet.shape);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // `enqueueWork` runs the handler on the server's main thread, which the `isSameThread`
        // check in `apply` requires.
        event.registrar("1").playToServer(TYPE, CODEC,
                (packet, context) -> context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        apply(serverPlayer, packet);
                    }
                }));
    }
}
