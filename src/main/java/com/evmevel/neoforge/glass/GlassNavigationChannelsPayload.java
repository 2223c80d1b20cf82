/*
 * Carries a list of navigation channels for either a flat glass display or a wall block, and
 * applies it on the server. The codec has a variable length: position, window, a count byte, then
 * count ints. apply first tries the glass menu the player is editing. Failing that, it falls back
 * to an open ProgrammableMenu on a NativeWallEntity at the same position. register hooks the
 * handler so it runs on the server thread for the sending player.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.ProgrammableMenu;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record GlassNavigationChannelsPayload(BlockPos pos, int window, ChannelList channels)
        implements CustomPacketPayload {
    public static final Type<GlassNavigationChannelsPayload> TYPE = new Type<>(
            ResourceLocation.parse("evmevel:glass_navigation_channels"));
    public static final StreamCodec<RegistryFriendlyByteBuf, GlassNavigationChannelsPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public GlassNavigationChannelsPayload decode(RegistryFriendlyByteBuf buffer) {
                    // The minimum is 8 bytes of position, 4 of window and 1 count byte.
                    if (buffer.readableBytes() < 13) {
                        throw new IllegalArgumentException("Glass Navigation settings length");
                    }
                    BlockPos pos = buffer.readBlockPos();
                    int window = buffer.readInt();
                    int count = buffer.readUnsignedByte();
                    // Trailing bytes must match the count exactly, so a count of 3 needs 12 bytes,
                    // 25 in total; more than 64 channels is refused.
                    if (count > 64 || buffer.readableBytes() != count * 4) {
                        throw new IllegalArgumentException("Glass Navigation channel count");
                    }
                    int[] channels = new int[count];
                    for (int i = 0; i < count; i++) channels[i] = buffer.readInt();
                    return new GlassNavigationChannelsPayload(pos, window, ChannelList.of(channels));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, GlassNavigationChannelsPayload payload) {
                    buffer.writeBlockPos(payload.pos);
                    buffer.writeInt(payload.window);
                    buffer.writeByte(payload.channels.size());
                    for (int channel : payload.channels.toArray()) buffer.writeInt(channel);
                }
            };

    public boolean apply(ServerPlayer player) {
        // If no matching glass menu is found, or the glass is not flat, control falls through to
        // the wall path below.
        NativeGlassMenu glassMenu = NativeGlassMenu.editing(player, pos, window);
        if (glassMenu != null && NativeGlassDisplay.isFlat(glassMenu.tile.getBlockState())) {
            NativeGlassSettings current = glassMenu.tile.settings();
            // Channels are only accepted while the glass shows the navigation display (-5).
            return current.vehicleDisplay() == -5
                    && glassMenu.tile.configure(
                            current.withNavigationChannels(channels),
                            glassMenu.tile.getBlockState().getValue(NativeGlassBlock.SIZE));
        }
        // Each check guards the next: server thread and permission come first, and the pattern
        // bindings hold only when the open menu matches this window and position and its tile is a
        // wall, which then decides whether the channels are accepted.
        return player.getServer().isSameThread()
                && NativeConfigurationAccess.canConfigure(player)
                && player.containerMenu instanceof ProgrammableMenu menu
                && menu.containerId == window
                && menu.stillValid(player)
                && menu.tile.getBlockPos().equals(pos)
                && menu.tile instanceof NativeWallEntity wall
                && wall.configureNavigationChannels(channels);
    }

    public static void register(PayloadRegistrar registrar) {
        // enqueueWork defers apply to the main server thread; senders that are not server players
        // are ignored, and the boolean result is dropped.
        registrar.playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
            Player sender = context.player();
            if (sender instanceof ServerPlayer player) payload.apply(player);
        }));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
