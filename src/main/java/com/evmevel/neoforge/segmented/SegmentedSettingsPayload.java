/*
 * Packet the client sends to ask the server to apply one segmented door settings edit. The codec
 * decodes the edit with the door tile's texture check and encodes it through the edit itself.
 * register installs a handler under protocol version "1" that runs on the server's main thread and
 * applies the edit for a server player. An IllegalArgumentException from the edit is shown to that
 * player as a message rather than thrown.
 */
package com.evmevel.neoforge.segmented;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-server request applying a segmented door settings edit.
 */
public record SegmentedSettingsPayload(NativeSegmentedEdit edit)
        implements CustomPacketPayload {
    public static final Type<SegmentedSettingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "segmented_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SegmentedSettingsPayload> CODEC =
            new StreamCodec<>() {
        @Override public SegmentedSettingsPayload decode(RegistryFriendlyByteBuf buffer) {
            // Decoding validates texture ids with the door tile's own validTexture check.
            return new SegmentedSettingsPayload(NativeSegmentedEdit.decode(
                    buffer, NativeSegmentedDoorEntity::validTexture));
        }

        @Override public void encode(RegistryFriendlyByteBuf buffer, SegmentedSettingsPayload payload) {
            payload.edit.encode(buffer);
        }
    };

    /**
     * A null edit throws NullPointerException.
     */
    public SegmentedSettingsPayload { Objects.requireNonNull(edit); }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void register(RegisterPayloadHandlersEvent event) {
        // playToServer accepts the payload only in the client-to-server direction.
        event.registrar("1").playToServer(TYPE, CODEC,
                (SegmentedSettingsPayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            // Senders that are not server players are ignored.
            if (contextPlayer instanceof ServerPlayer player) {
                try {
                    NativeSegmentedMenu.apply(player, payload.edit);
                } catch (IllegalArgumentException denied) {
                    // The exception message goes to the player's action bar, and the handler does
                    // not rethrow it.
                    player.displayClientMessage(Component.literal(denied.getMessage()), true);
                }
            }
        }));
    }
}
