/*
 * Carries one dialog edit from client to server: either finish, mode and sensitivity, or
 * transmission settings, chosen by the transmission flag. The codec and the record constructor
 * both validate, so a malformed packet fails while decoding. apply then routes the edit through
 * the player's open menu, and the entity checks access again.
 */
package com.evmevel.neoforge.plate;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NativePlatePayload(int window,int texture,int mode,int sensitivity,ChannelList channels,int range,boolean local,boolean transmission) implements CustomPacketPayload {
    public static final Type<NativePlatePayload> TYPE=new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel","pressure_plate"));
    /**
     * The fixed header is 16 bytes (4+4+1+1+2+1+1+2), followed by n four-byte channel ids. For
     * example, three channels need exactly 28 bytes; any trailing or missing byte, an n above 64,
     * or a flag byte other than 0 or 1 is rejected. encode writes the fields in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf,NativePlatePayload> CODEC=new StreamCodec<>(){public NativePlatePayload decode(RegistryFriendlyByteBuf b){if(b.readableBytes()<16)throw new IllegalArgumentException("Truncated pressure plate edit");int w=b.readInt(),t=b.readInt(),m=b.readUnsignedByte(),s=b.readUnsignedByte(),r=b.readUnsignedShort(),local=b.readUnsignedByte(),transmission=b.readUnsignedByte(),n=b.readUnsignedShort();if(local>1||transmission>1||n>64||b.readableBytes()!=n*4)throw new IllegalArgumentException("Invalid pressure plate length");int[] values=new int[n];for(int i=0;i<n;i++)values[i]=b.readInt();return new NativePlatePayload(w,t,m,s,ChannelList.of(values),r,local==1,transmission==1);}public void encode(RegistryFriendlyByteBuf b,NativePlatePayload r){b.writeInt(r.window);b.writeInt(r.texture);b.writeByte(r.mode);b.writeByte(r.sensitivity);b.writeShort(r.range);b.writeBoolean(r.local);b.writeBoolean(r.transmission);b.writeShort(r.channels.size());for(int i=0;i<r.channels.size();i++)b.writeInt(r.channels.get(i));}};
    /**
     * Transmission fields are checked only for transmission edits; mode and sensitivity are
     * checked for both kinds.
     */
    public NativePlatePayload{if(channels==null||mode<0||mode>2||sensitivity<0||sensitivity>2||(transmission&&!TransmissionSettings.validConfiguration(channels,range)))throw new IllegalArgumentException("Invalid pressure plate edit");}
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
    /**
     * Returns false when no matching valid menu is open or when the entity refuses the edit.
     */
    public static boolean apply(ServerPlayer player,NativePlatePayload payload){NativePlateMenu menu=NativePlateMenu.editing(player,payload.window);return menu!=null&&(payload.transmission?menu.tile.configureTransmission(player,payload.channels,payload.range,payload.local):menu.tile.configure(player,payload.texture,payload.mode,payload.sensitivity));}
    /**
     * Handling is deferred with enqueueWork to the main thread, which editing requires; senders
     * that are not server players are ignored.
     */
    public static void register(RegisterPayloadHandlersEvent event){event.registrar("1").playToServer(TYPE,CODEC,(NativePlatePayload payload,IPayloadContext context)->context.enqueueWork(()->{Player player=context.player();if(player instanceof ServerPlayer sender)apply(sender,payload);}));}
}
