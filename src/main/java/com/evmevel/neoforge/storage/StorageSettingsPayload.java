/*
 * Carries one NativeStorageEdit from client to server as a custom packet, encoding and decoding it
 * through the edit's own encode and decode methods. Registration under protocol version "1"
 * installs a handler that queues the edit as deferred work and applies it through
 * NativeStorageMenu.apply for the sending player.
 */
package com.evmevel.neoforge.storage;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StorageSettingsPayload(NativeStorageEdit edit) implements CustomPacketPayload {
    public static final Type<StorageSettingsPayload> TYPE = new Type<>(ResourceLocation.parse("evmevel:storage_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StorageSettingsPayload> CODEC = new StreamCodec<>() {
        public StorageSettingsPayload decode(RegistryFriendlyByteBuf b) { return new StorageSettingsPayload(NativeStorageEdit.decode(b)); }
        public void encode(RegistryFriendlyByteBuf b, StorageSettingsPayload p) { p.edit.encode(b); }
    };

    /**
     * Rejecting a null edit at construction means encode never has to handle a missing edit.
     */
    public StorageSettingsPayload { Objects.requireNonNull(edit); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The edit is applied inside enqueueWork rather than directly in the handler, so the
        // lookup of the player and the apply run together as one queued task.
        event.registrar("1").playToServer(TYPE, CODEC, (StorageSettingsPayload packet, IPayloadContext context) -> context.enqueueWork(() -> {
            Player actor = context.player();
            // A context whose player is not a ServerPlayer is ignored silently and nothing is
            // applied.
            if (actor instanceof ServerPlayer player) NativeStorageMenu.apply(player, packet.edit);
        }));
    }
}
