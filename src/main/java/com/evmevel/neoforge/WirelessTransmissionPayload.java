/*
 * Gives wireless endpoints their own payload type for transmission settings (channels, range and a
 * local flag). It reuses the binary transmission wire format by mapping between the two records.
 * apply validates the settings and configures only the tile returned by WirelessMenu.editing.
 */
package com.evmevel.neoforge;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record WirelessTransmissionPayload(BlockPos pos, int windowId, ChannelList channels,
        int range, boolean local) implements CustomPacketPayload {
    public static final Type<WirelessTransmissionPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "wireless_transmission"));
    // same wire format as the binary transmission payload
    public static final StreamCodec<RegistryFriendlyByteBuf, WirelessTransmissionPayload> CODEC =
            BinaryTransmissionPayload.CODEC.map(
                    p -> new WirelessTransmissionPayload(p.pos(), p.windowId(), p.channels(),
                            p.range(), p.local()),
                    p -> new BinaryTransmissionPayload(
                            p.pos(), p.windowId(), p.channels(), p.range(), p.local()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * Rejects a null position or a channel and range pair that TransmissionSettings does not
     * accept before looking up the open menu.
     */
    static boolean apply(ServerPlayer player, WirelessTransmissionPayload p) {
        if (p.pos == null || !TransmissionSettings.validConfiguration(p.channels, p.range)) return false;
        NativeWirelessRedstoneBlockEntity tile = WirelessMenu.editing(player, p.pos, p.windowId);
        // The result is false when the player is not editing this endpoint, or whatever
        // configureTransmission returns.
        return tile != null && tile.configureTransmission(p.channels, p.range, p.local);
    }
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer player) apply(player, p);
        }));
    }
}
