/*
 * Carries a client's request to change a track style from an open dialog to the server, and
 * applies it there. The codec packs the window id, selected position, identity and style into a
 * fixed 29-byte record. register installs a play-to-server handler that moves the work onto the
 * main thread and calls apply. apply accepts either a track menu or a gear menu. It requires that
 * menu to match the packet's window id, position and identity before handing the change to
 * NativeTracks.style.
 */
package com.evmevel.neoforge.gear.track;

import com.evmevel.neoforge.gear.NativeGearMenu;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NativeTrackStylePayload(int window,
                                      BlockPos selected,
                                      UUID identity,
                                      int style) implements CustomPacketPayload {
    public static final Type<NativeTrackStylePayload> TYPE = new Type<>(ResourceLocation.parse("evmevel:track_style"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeTrackStylePayload> CODEC = new StreamCodec<>() {
        @Override
        public NativeTrackStylePayload decode(RegistryFriendlyByteBuf buffer) {
            // The size is 4 bytes for the int, 8 for the position (read as a long), 16 for the
            // UUID and 1 for the style. Any other length is rejected before a single field is
            // read.
            if (buffer.readableBytes() != 29) throw new IllegalArgumentException("Track style packet bound");
            // readUnsignedByte yields 0..255, and the canonical constructor then refuses anything
            // above 2.
            return new NativeTrackStylePayload(buffer.readInt(), buffer.readBlockPos(), buffer.readUUID(), buffer.readUnsignedByte());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, NativeTrackStylePayload value) {
            buffer.writeInt(value.window);
            buffer.writeBlockPos(value.selected);
            buffer.writeUUID(value.identity);
            // The constructor limits style to 0..2, so the low byte written here holds the whole
            // value.
            buffer.writeByte(value.style);
        }
    };

    public NativeTrackStylePayload {
        // An immutable copy means a mutable position passed in cannot change after the payload is
        // built.
        selected = selected.immutable();
        if (style < 0 || style > 2) throw new IllegalArgumentException("Invalid Track style");
        identity = Objects.requireNonNull(identity);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Handlers run off the main thread, so enqueueWork defers the change to it. A sender that
        // is not a ServerPlayer is ignored.
        event.registrar("1").playToServer(TYPE, CODEC, (NativeTrackStylePayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer actor) apply(actor, payload);
        }));
    }

    public static boolean apply(ServerPlayer actor, NativeTrackStylePayload payload) {
        // A packet is dropped if it arrives off the server thread, or if its window id differs
        // from the container the player has open now.
        if (!actor.getServer().isSameThread() || actor.containerMenu.containerId != payload.window) return false;
        if (actor.containerMenu instanceof NativeTrackMenu menu) {
            // Position and identity must both match the menu, so a packet for another track, or
            // for a replaced entity at the same spot, does nothing.
            if (!menu.selected.equals(payload.selected) || !menu.identity.equals(payload.identity) || !menu.stillValid(actor))
                return false;
            return NativeTracks.style(actor, menu.tile, payload.style);
        } else if (actor.containerMenu instanceof NativeGearMenu gear) {
            if (!gear.selectedPosition().equals(payload.selected) || !gear.selectedIdentity().equals(payload.identity) || !gear.resolve(actor))
                return false;
            return NativeTracks.style(actor, gear.tile, payload.style);
        }
        return false;
    }
}
