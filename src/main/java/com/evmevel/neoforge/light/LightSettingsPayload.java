/*
 * Carries one NativeLightSettingsEdit from client to server and applies it there. The stream codec
 * hands both directions to the edit's own encode and decode, so the wire format is whatever
 * NativeLightSettingsEdit defines. register binds the payload to a play-to-server handler. That
 * handler defers to the main thread, then calls apply, which forwards position, window, choices
 * and channels to NativeLightMenu.apply.
 */
package com.evmevel.neoforge.light;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client to server request carrying complete native Light facts. */
public record LightSettingsPayload(NativeLightSettingsEdit edit) implements CustomPacketPayload {

    /**
     * Channel id used both at registration and by type(), so the handler is looked up by this id.
     */
    public static final Type<LightSettingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "light_settings")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, LightSettingsPayload> CODEC = new StreamCodec<>() {
        @Override
        public LightSettingsPayload decode(RegistryFriendlyByteBuf buffer) {
            return new LightSettingsPayload(NativeLightSettingsEdit.decode(buffer));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, LightSettingsPayload payload) {
            payload.edit.encode(buffer);
        }
    };

    public LightSettingsPayload {
        // A null edit is rejected at construction, so encode can dereference it freely; apply
        // still checks null because it is public and takes the edit directly.
        Objects.requireNonNull(edit);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static boolean apply(ServerPlayer player, NativeLightSettingsEdit edit) {
        // A null edit gives false without reaching the menu; otherwise the result is whatever
        // NativeLightMenu.apply reports.
        return edit != null && NativeLightMenu.apply(
                player,
                edit.pos(),
                edit.window(),
                edit.choices(),
                edit.channels()
        );
    }

    /** Registers the light configuration request handler. */
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(
                TYPE,
                CODEC,
                (LightSettingsPayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
                    Player player = context.player();
                    // Only server players get the edit; apply's boolean is discarded, so a
                    // rejected edit is dropped without any reply.
                    if (player instanceof ServerPlayer serverPlayer) {
                        apply(serverPlayer, payload.edit);
                    }
                })
        );
    }

}
