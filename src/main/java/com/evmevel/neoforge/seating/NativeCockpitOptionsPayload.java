/*
 * Client-to-server packet that submits a full set of cockpit options for a block position and a
 * menu window. Decoding rebuilds the options through the validating constructor, so bad input
 * throws there. The handler runs the change on the main thread and applies it only to a cockpit
 * menu the player is editing.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.neoforge.screen.NativeScreenMenu;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public record NativeCockpitOptionsPayload(BlockPos pos, int window, NativeCockpitOptions options)
    implements CustomPacketPayload {
    private static final CustomPacketPayload.Type<NativeCockpitOptionsPayload> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.parse("evmevel:cockpit_options"));

    private static final StreamCodec<RegistryFriendlyByteBuf, NativeCockpitOptionsPayload>
        CODEC = new StreamCodec<>() {
            public NativeCockpitOptionsPayload decode(RegistryFriendlyByteBuf buffer) {
                BlockPos pos = buffer.readBlockPos();
                int window = buffer.readVarInt();
                NativeCockpitOptions options = new NativeCockpitOptions(
                    buffer.readInt(), buffer.readUnsignedShort(), buffer.readUtf(64),
                    buffer.readUtf(64), ChannelList.of(buffer.readVarIntArray(64)),
                    buffer.readBoolean()
                );
                if (buffer.isReadable()) {
                    throw new IllegalArgumentException("Trailing cockpit options");
                }
                return new NativeCockpitOptionsPayload(pos, window, options);
            }

            public void encode(RegistryFriendlyByteBuf buffer, NativeCockpitOptionsPayload value) {
                buffer.writeBlockPos(value.pos);
                buffer.writeVarInt(value.window);
                buffer.writeInt(value.options.casing());
                buffer.writeShort(value.options.range());
                buffer.writeUtf(value.options.leftLabel(), 64);
                buffer.writeUtf(value.options.rightLabel(), 64);
                buffer.writeVarIntArray(value.options.defaults().toArray());
                buffer.writeBoolean(value.options.local());
            }
        };

    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
            TYPE,
            CODEC,
            (NativeCockpitOptionsPayload message, IPayloadContext context) -> context.enqueueWork(() -> {
                Player sender = context.player();
                if (!(sender instanceof ServerPlayer player)) {
                    return;
                }
                // editing is asked for the player's open menu matching this position and window
                // id. A stale or unrelated packet finds no menu and is ignored.
                NativeScreenMenu menu = NativeScreenMenu.editing(
                    player, message.pos, message.window
                );
                if (menu != null && menu.cockpit()) {
                    menu.cockpitOwner().configureCockpitOptions(message.options);
                }
            })
        );
    }
}
