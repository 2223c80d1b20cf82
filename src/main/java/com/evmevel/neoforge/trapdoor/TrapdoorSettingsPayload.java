/*
 * Carries one trapdoor settings edit from client to server. CODEC decodes through
 * NativeTrapdoorEdit.decode, passing ModernFinishCatalog::validChoice as the check for choices,
 * and encodes through the edit itself; register installs a server-bound handler that hands the
 * edit to NativeTrapdoorMenu.apply for the sending player.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.ModernFinishCatalog;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Client request to apply a trapdoor settings edit. */
public record TrapdoorSettingsPayload(NativeTrapdoorEdit edit) implements CustomPacketPayload {
    public static final Type<TrapdoorSettingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "trapdoor_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TrapdoorSettingsPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public TrapdoorSettingsPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Choice validation runs while decoding, before any handler sees the edit.
                    return new TrapdoorSettingsPayload(NativeTrapdoorEdit.decode(
                            buffer, ModernFinishCatalog::validChoice));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, TrapdoorSettingsPayload value) {
                    value.edit.encode(buffer);
                }
            };

    public TrapdoorSettingsPayload {
        // A null edit is rejected at construction, so both encode and the handler can dereference
        // it.
        Objects.requireNonNull(edit);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered under protocol version "1"; enqueueWork runs the apply on the main server
        // thread, and a context whose player is not a ServerPlayer is ignored.
        event.registrar("1").playToServer(TYPE, CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player)
                        NativeTrapdoorMenu.apply(player, payload.edit);
                }));
    }
}
