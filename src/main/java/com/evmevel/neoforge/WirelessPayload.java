/*
 * Carries receiver settings for a wireless endpoint: the channel list, the analog flag, on and off
 * levels, and the output face. Decoding checks every field range and the exact channel byte count.
 * apply repeats the range checks and configures only the tile returned by WirelessMenu.editing.
 */
package com.evmevel.neoforge;

import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record WirelessPayload(BlockPos pos, int windowId, ChannelList receive, boolean analog,
        int on, int off, Direction port) implements CustomPacketPayload {
    public static final Type<WirelessPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel",
            "wireless_endpoint"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WirelessPayload> CODEC = new StreamCodec<>() {
        @Override public WirelessPayload decode(RegistryFriendlyByteBuf b) {
            // 17 is the fixed part: 8 for the position, 4 for the window, then 5 single bytes.
            if (b.readableBytes() < 17) throw new IllegalArgumentException("Truncated wireless endpoint settings");
            var pos = b.readBlockPos();
            int window = b.readInt();
            int analog = b.readUnsignedByte(), on = b.readUnsignedByte(), off = b.readUnsignedByte(), face = b.readUnsignedByte(), count = b.readUnsignedByte();
            // on and off are redstone levels from 0 to 15, face is a 3D data value from 0 to 5,
            // and the channel bytes must equal count times 4 exactly.
            if (analog > 1 || on > 15 || off > 15 || face > 5 || count > 64 || b.readableBytes() != count * 4)
                throw new IllegalArgumentException("Invalid wireless endpoint settings");
            int[] values = new int[count];
            for (int i = 0; i < count; i++) values[i] = b.readInt();
            return new WirelessPayload(pos, window, ChannelList.of(values), analog == 1, on, off, Direction.from3DDataValue(face));
        }
        @Override public void encode(RegistryFriendlyByteBuf b, WirelessPayload p) {
            // writeBoolean emits one byte, which decode reads back as an unsigned byte that must
            // be 0 or 1.
            b.writeBlockPos(p.pos); b.writeInt(p.windowId); b.writeBoolean(p.analog);
            b.writeByte(p.on); b.writeByte(p.off); b.writeByte(p.port.get3DDataValue());
            b.writeByte(p.receive.size()); for (int i = 0; i < p.receive.size(); i++) b.writeInt(p.receive.get(i));
        }
    };
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    /**
     * The null and 0 to 15 checks also cover a record built in code rather than decoded; a false
     * result means nothing was changed.
     */
    static boolean apply(ServerPlayer player, WirelessPayload p) {
        if (p.pos == null || p.receive == null || p.port == null || p.on < 0 || p.on > 15
                || p.off < 0 || p.off > 15) return false;
        NativeWirelessRedstoneBlockEntity tile = WirelessMenu.editing(player, p.pos, p.windowId);
        return tile != null && tile.configure(p.receive, p.analog, p.on, p.off, p.port);
    }
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer player) apply(player, p);
        }));
    }
}
