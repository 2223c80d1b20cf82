/*
 * Carries a client's redstone settings for an open appliance screen to the server: window id,
 * block position, mode and up to 64 channel numbers. The server applies them only while that
 * screen is still open on that block.
 */
package com.evmevel.neoforge.appliances;

import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public record NativeApplianceRedstonePayload(int window, BlockPos pos, int mode, ChannelList channels)
        implements CustomPacketPayload {
    public static final Type<NativeApplianceRedstonePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "appliance_redstone"));
    private static final StreamCodec<RegistryFriendlyByteBuf, NativeApplianceRedstonePayload> CODEC = new StreamCodec<>() {
        @Override public NativeApplianceRedstonePayload decode(RegistryFriendlyByteBuf in) {
            // The fixed part is 14 bytes: a 4-byte window, an 8-byte packed position, and one byte
            // each for mode and count. At most 64 channels add 256 bytes, giving 270.
            if (in.readableBytes() < 14 || in.readableBytes() > 270) throw new IllegalArgumentException("Appliance settings size");
            int window = in.readInt();
            BlockPos pos = in.readBlockPos();
            int mode = in.readUnsignedByte();
            int count = in.readUnsignedByte();
            // The remaining bytes must hold exactly count four-byte channels, so trailing or
            // missing bytes reject the packet.
            if (count > 64 || in.readableBytes() != count * 4) throw new IllegalArgumentException("Appliance channels size");
            int[] values = new int[count];
            for (int i = 0; i < count; i++) values[i] = in.readInt();
            return new NativeApplianceRedstonePayload(window, pos, mode, ChannelList.of(values));
        }

        @Override public void encode(RegistryFriendlyByteBuf out, NativeApplianceRedstonePayload message) {
            out.writeInt(message.window);
            out.writeBlockPos(message.pos);
            out.writeByte(message.mode);
            out.writeByte(message.channels.size());
            for (int i = 0; i < message.channels.size(); i++) out.writeInt(message.channels.get(i));
        }
    };

    @Override public Type<NativeApplianceRedstonePayload> type() { return TYPE; }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, CODEC, (message, context) -> {
            // Handling runs later on the main server thread. The settings apply only if the
            // player's open menu has the stated window id and block position and is still valid;
            // otherwise they are dropped silently.
            context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player && player.containerMenu instanceof NativeApplianceMenu menu
                        && menu.containerId == message.window && menu.tile.getBlockPos().equals(message.pos) && menu.stillValid(player))
                    menu.tile.configureRedstone(message.mode, message.channels);
            });
        });
    }
}
