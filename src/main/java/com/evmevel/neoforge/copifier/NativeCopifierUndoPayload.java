/*
 * Client-to-server packet asking to undo the player's last Duplifier operation, carrying the id of
 * the menu window it came from. The handler queues work onto the server thread, undoes only while
 * that same Duplifier menu is open and still valid, and reports the outcome in the action bar.
 */
package com.evmevel.neoforge.copifier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NativeCopifierUndoPayload(int window) implements CustomPacketPayload{
    public static final Type<NativeCopifierUndoPayload> TYPE=
        new Type<>(ResourceLocation.parse("evmevel:copifier_undo"));
    public static final StreamCodec<RegistryFriendlyByteBuf,NativeCopifierUndoPayload> CODEC=new StreamCodec<>(){
        @Override public NativeCopifierUndoPayload decode(RegistryFriendlyByteBuf buffer){
            // A payload must be exactly one int; extra or missing bytes reject it.
            if(buffer.readableBytes()!=Integer.BYTES)throw new IllegalArgumentException("Invalid Copifier undo length");
            return new NativeCopifierUndoPayload(buffer.readInt());
        }
        @Override public void encode(RegistryFriendlyByteBuf buffer,NativeCopifierUndoPayload value){buffer.writeInt(value.window);}
    };

    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}

    public static void register(RegisterPayloadHandlersEvent event){
        // Registered under protocol version "1" for packets sent to the server only.
        event.registrar("1").playToServer(TYPE,CODEC,NativeCopifierUndoPayload::handle);
    }

    public static boolean apply(ServerPlayer player,NativeCopifierUndoPayload payload){
        // The window id must match the open menu, so a packet from a closed or different menu does
        // nothing.
        if(!player.getServer().isSameThread()||player.containerMenu.containerId!=payload.window||
            !(player.containerMenu instanceof NativeCopifierMenu)||!player.containerMenu.stillValid(player))return false;
        boolean changed=NativeCopifierUndo.undo(player);
        player.displayClientMessage(Component.literal(changed?"Duplifier: previous settings restored":
            "Cannot undo: no previous operation, unavailable blocks or settings changed"),true);
        return changed;
    }

    private static void handle(NativeCopifierUndoPayload payload,IPayloadContext context){
        context.enqueueWork(()->{
            // Only server-side players are handled; other players are ignored.
            Player player=context.player();if(player instanceof ServerPlayer serverPlayer)apply(serverPlayer,payload);
        });
    }
}
