/*
 * Carries a propulsion settings edit from client to server and applies it there. The codec hands
 * both encoding and decoding to NativePropulsionSettingsEdit. register installs a play-to-server
 * handler under protocol version "1". That handler moves the work onto the main thread, then
 * passes the edit to NativePropulsionMenu.apply for the sending player.
 */
package com.evmevel.neoforge.propulsion;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PropulsionSettingsPayload(NativePropulsionSettingsEdit edit)
        implements CustomPacketPayload {
    public static final Type<PropulsionSettingsPayload> TYPE = new Type<>(
            ResourceLocation.parse("evmevel:propulsion_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PropulsionSettingsPayload>
            CODEC = new StreamCodec<>() {
        @Override
        public PropulsionSettingsPayload decode(RegistryFriendlyByteBuf buffer) {
            return new PropulsionSettingsPayload(
                    NativePropulsionSettingsEdit.decode(buffer));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer,
                PropulsionSettingsPayload payload) { payload.edit.encode(buffer); }
    };

    /**
     * A null edit is refused at construction, so encode never receives one.
     */
    public PropulsionSettingsPayload {
        Objects.requireNonNull(edit);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Returns false for a null edit without calling the menu; otherwise it returns whatever
     * NativePropulsionMenu.apply reports for the edit's position, window and choices.
     */
    public static boolean apply(ServerPlayer player,
            NativePropulsionSettingsEdit edit) {
        return edit != null && NativePropulsionMenu.apply(
                player, edit.pos(), edit.window(), edit.choices());
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(TYPE, CODEC,
                (PropulsionSettingsPayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
                    Player candidate = context.player();
                    // Only server players are handled; any other player from the context is
                    // ignored.
                    if (candidate instanceof ServerPlayer player) {
                        apply(player, payload.edit);
                    }
                }));
    }
}
