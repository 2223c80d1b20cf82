/*
 * Registers the server-bound door edit payloads under protocol version "1" and routes each one to
 * its NativeDoorMenu method. Every handler defers its work with enqueueWork so it runs on the
 * server thread, and it acts only when the sender is a ServerPlayer. Each handler passes position
 * and window so NativeDoorMenu can match the edit to the door the player has open. DoorUsePayload
 * registers itself on the same event.
 */
package com.evmevel.neoforge.door;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DoorPayloads {
    private DoorPayloads() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(DoorSettingsPayload.TYPE, DoorSettingsPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        NativeDoorMenu.apply(player, payload.pos(), payload.window(), payload.edit(),
                                payload.channels());
                    }
                }));
        registrar.playToServer(DoorFramePayload.TYPE, DoorFramePayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        NativeDoorMenu.applyFrames(player, payload.pos(), payload.window(), payload.frames());
                    }
                }));
        registrar.playToServer(DoorGlassPayload.TYPE, DoorGlassPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        NativeDoorMenu.applyGlass(player, payload.pos(), payload.window(), payload.glass());
                    }
                }));
        registrar.playToServer(LargeDoorJoinPayload.TYPE, LargeDoorJoinPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        NativeDoorMenu.applyJoin(player, payload.pos(), payload.window(), payload.enabled());
                    }
                }));
        DoorUsePayload.register(event);
    }
}
