/*
 * Carries a seat-settings request from client to server: block position, container id, style,
 * height, angle and join flag. The codec accepts only an exact 16-byte body, and the compact
 * constructor rejects out-of-range choices, so a malformed packet throws instead of producing a
 * payload. Registration defers handling to the server's work queue. There, apply configures the
 * seat only when the player is editing that block's menu under the given container id and the seat
 * is not a cockpit.
 */
package com.evmevel.neoforge.seating;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NativeSeatPayload(BlockPos pos,int window,int style,int height,int angle,boolean join) implements CustomPacketPayload {
public static final CustomPacketPayload.Type<NativeSeatPayload> TYPE=
new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("evmevel","chair_settings"));
public static final StreamCodec<RegistryFriendlyByteBuf,NativeSeatPayload> CODEC=
new StreamCodec<>() {
@Override public NativeSeatPayload decode(RegistryFriendlyByteBuf b) {
// The packed block position is an 8-byte long, the window is a 4-byte int, and there are four
// single bytes: 8 + 4 + 4 = 16. Any missing or trailing byte is refused before anything is read.
if(b.readableBytes()!=16) throw new IllegalArgumentException("Invalid seat request length");
BlockPos pos=b.readBlockPos();int window=b.readInt(),style=b.readUnsignedByte(),height=b.readUnsignedByte(),angle=b.readUnsignedByte(),join=b.readUnsignedByte();
// writeBoolean emits only 0 or 1, so any other join byte is refused rather than read as true.
if(join>1) throw new IllegalArgumentException("Invalid seat join");
return new NativeSeatPayload(pos,window,style,height,angle,join==1);
}
@Override public void encode(RegistryFriendlyByteBuf b,NativeSeatPayload p) {
b.writeBlockPos(p.pos);b.writeInt(p.window);b.writeByte(p.style);b.writeByte(p.height);b.writeByte(p.angle);b.writeBoolean(p.join);
}
};
public NativeSeatPayload {
// Runs for decoded payloads and for locally built ones alike. Style 0–4, height 0–3 and angle 0–7
// all fit the single bytes that encode writes.
if(pos==null||style<0||style>4||height<0||height>3||angle<0||angle>7) throw new IllegalArgumentException("Invalid seat choices");
}
@Override public Type<? extends CustomPacketPayload> type() {return TYPE;}
public static boolean apply(ServerPlayer actor,NativeSeatPayload p) {
NativeSeatMenu menu=NativeSeatMenu.editing(actor,p.pos,p.window);
// Short-circuits, so configure runs only with a matching menu on a non-cockpit seat, and its
// result becomes the return value.
return menu!=null&&menu.tile.kind()!=NativeSeatKind.COCKPIT&&menu.tile.configure(actor,p.style,p.height,p.angle,p.join);
}
public static void register(RegisterPayloadHandlersEvent event) {
event.registrar("1").playToServer(TYPE,CODEC,(NativeSeatPayload pkt,IPayloadContext ctx)->{
NativeSeatPayload p=pkt;
// The player is read inside the queued task, and non-server players are ignored.
ctx.enqueueWork(()->{if(ctx.player() instanceof ServerPlayer actor) apply(actor,p);});
});
}
}
