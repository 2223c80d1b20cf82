/*
 * Carries the dialog's edited settings from client to server and applies them to the table once
 * they pass the checks. The codec writes a block position, container id, texture, a flags byte, a
 * speed byte, a channel count and the channels, and decoding demands the exact length that count
 * implies. The handler runs on the server thread and configures only the table the player
 * currently has open.
 */
package com.evmevel.neoforge.navigation;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record NativeNavigationTableSettingsPayload(BlockPos pos, int window, int texture, ChannelList channels, NativeNavigationTableDisplay playback) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<NativeNavigationTableSettingsPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("evmevel","navigation_table_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeNavigationTableSettingsPayload> CODEC = new StreamCodec<>() {
        // The length bounds follow from the layout: 8 bytes of position, two 4-byte ints and three
        // single bytes make 19 with no channels, and 64 channels add 256 for 275. After the header
        // exactly count*4 bytes must remain, and a speed above 2 is rejected by the display
        // constructor.
        @Override public NativeNavigationTableSettingsPayload decode(RegistryFriendlyByteBuf buffer) { if (buffer.readableBytes()<19 || buffer.readableBytes()>275) throw new IllegalArgumentException("Table settings length"); BlockPos pos=buffer.readBlockPos(); int id=buffer.readInt(), tex=buffer.readInt(), flags=buffer.readUnsignedByte(), speed=buffer.readUnsignedByte(), count=buffer.readUnsignedByte(); if (flags>3 || count>64 || buffer.readableBytes()!=count*4) throw new IllegalArgumentException("Table display flags or channel count"); int[] values=new int[count]; for (int i=0;i<count;i++) if ((values[i]=buffer.readInt())<0) throw new IllegalArgumentException("Negative table channel"); return new NativeNavigationTableSettingsPayload(pos,id,tex,ChannelList.of(values),new NativeNavigationTableDisplay((flags&1)!=0,speed,(flags&2)!=0)); }
        // Flags pack animated as bit 1 and redstone as bit 2, so both on gives 3, the largest
        // value decode accepts.
        @Override public void encode(RegistryFriendlyByteBuf buffer, NativeNavigationTableSettingsPayload payload) { buffer.writeBlockPos(payload.pos); buffer.writeInt(payload.window); buffer.writeInt(payload.texture); buffer.writeByte((payload.playback.animated()?1:0)|(payload.playback.redstone()?2:0)); buffer.writeByte(payload.playback.speed()); buffer.writeByte(payload.channels.size()); for (int value : payload.channels.toArray()) buffer.writeInt(value); }
    };
    public Type<NativeNavigationTableSettingsPayload> type() { return TYPE; }
    /**
     * Texture ids -5, -2 and -1 are the picker's special materials and skip the catalog check; the
     * container id, position and stillValid must all match the player's open menu, or the payload
     * is dropped.
     */
    public static void register(RegisterPayloadHandlersEvent event) { event.registrar("2").playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer player && player.getServer().isSameThread() && player.containerMenu instanceof NativeNavigationTableMenu menu && menu.containerId==payload.window && menu.tile.getBlockPos().equals(payload.pos) && menu.stillValid(player) && (payload.texture==-5 || payload.texture==-1 || payload.texture==-2 || ModernFinishCatalog.validChoice(payload.texture))) menu.tile.configure(payload.texture,payload.playback,payload.channels); })); }
}
