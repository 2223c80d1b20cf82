/*
 * Carries a client's programmer edit to the server as a window id, an operation code from 0 to 4,
 * and a draft. The codec enforces the body size, text lengths and exact consumption, and derives
 * the draft's vehicle flag from the operation code instead of sending it. Once decoded, the
 * payload is queued as work and passed to NativeProgrammerMenu.apply when the sender is a
 * ServerPlayer.
 */
package com.evmevel.neoforge.programmer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record ProgrammerSettingsPayload(int window, int operation, NativeProgrammerDraft draft) implements CustomPacketPayload {
    /**
     * Four window bytes, one operation byte, one boolean byte and nine two-byte lengths make the
     * 24-byte minimum. Adding 40*4 title bytes and 8*512*4 page bytes gives 24+160+16384 = 16568.
     */
    public static final int MAX_BYTES = 16_568;
    public static final Type<ProgrammerSettingsPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "programmer_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ProgrammerSettingsPayload> CODEC = new StreamCodec<>() {
        @Override public ProgrammerSettingsPayload decode(RegistryFriendlyByteBuf b){
            if(b.readableBytes()<24||b.readableBytes()>MAX_BYTES)throw new IllegalArgumentException("Programmer body bounds");
            // The operation is a single unsigned byte, so values above 4 are the only ones that
            // need rejecting.
            int window=b.readInt(); int operation=b.readUnsignedByte(); if(operation>4)throw new IllegalArgumentException("Unavailable Programmer operation");
            boolean journal=b.readBoolean(); String title=read(b,40); ArrayList<String> pages=new ArrayList<>(8); for(int page=0;page<8;page++)pages.add(read(b,512));
            // The body must be used up exactly, and operations 3 and 4 produce a vehicle draft.
            if(b.isReadable())throw new IllegalArgumentException("Trailing Programmer data"); return new ProgrammerSettingsPayload(window,operation,new NativeProgrammerDraft(operation>=3,journal,title,pages));
        }
        // The vehicle flag is not written, because decode rebuilds it from the operation.
        @Override public void encode(RegistryFriendlyByteBuf b, ProgrammerSettingsPayload edit){b.writeInt(edit.window);b.writeByte(edit.operation);b.writeBoolean(edit.draft.journal());write(b,edit.draft.title());for(String page:edit.draft.pages())write(b,page);}
    };

    public ProgrammerSettingsPayload{
        Objects.requireNonNull(draft);
        // The vehicle flag must agree with the operation code, which keeps values built locally
        // consistent with what decode would produce.
        if(operation<0||operation>4||draft.vehicle()!=(operation>=3)||!draft.available())throw new IllegalArgumentException("Unavailable Programmer operation");
    }
    public static ProgrammerSettingsPayload copy(int window){return new ProgrammerSettingsPayload(window,2,NativeProgrammerDraft.empty());}
    // Length-prefixed UTF-8 text; limit is in characters, byte length capped at four bytes per character.
    private static String read(RegistryFriendlyByteBuf b,int limit){if(b.readableBytes()<2)throw new IllegalArgumentException("Truncated Programmer text length");int bytes=b.readUnsignedShort();if(bytes>limit*4||bytes>b.readableBytes())throw new IllegalArgumentException("Invalid Programmer text length");String s=b.toString(b.readerIndex(),bytes,StandardCharsets.UTF_8);b.skipBytes(bytes);if(s.length()>limit)throw new IllegalArgumentException("Programmer text too long");return s;}
    private static void write(RegistryFriendlyByteBuf b,String s){byte[] bytes=s.getBytes(StandardCharsets.UTF_8);b.writeShort(bytes.length);b.writeBytes(bytes);}
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
    public static void register(RegisterPayloadHandlersEvent event){
        // The handler is queued as deferred work instead of running at once, and senders that are
        // not a ServerPlayer are ignored.
        event.registrar("1").playToServer(TYPE,CODEC,(edit,context)->context.enqueueWork(()->{Player sender=context.player();if(sender instanceof ServerPlayer player)NativeProgrammerMenu.apply(player,edit);}));
    }
}
