/*
 * Forwards vehicle controls from the client to the server. Each client tick, sendControls packs
 * the held movement keys into a bitmask and sends it as a NativeVehicleInput for the ridden
 * NativeGroundVehicle. useMountedControl instead sends 128 when the use key aims at the craft's
 * mounted control, and takes that click away from normal item use. When a client level unloads,
 * the renderer's stored state is cleared.
 */
package com.evmevel.neoforge.vehicle.client;

import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.neoforge.vehicle.NativeVehicleInput;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeVehicleClient {
	@SubscribeEvent
	public static void sendControls(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Because && binds tighter than ||, a rider who is not the pilot passes only when mode()
		// is 2, and a craft that is not admitted sends nothing.
		if (mc.player == null || !(mc.player.getVehicle() instanceof NativeGroundVehicle craft) || !craft.admitted() || !craft.isPilot(mc.player) && craft.mode() != 2)
			return;
		Options bindings = mc.options;
		// Bitmask of held movement keys; nothing is held while a screen is open
		int keys = 0;
		if (mc.screen == null) {
			if (bindings.keyUp.isDown())
				keys |= 1;
			if (bindings.keyDown.isDown())
				keys |= 2;
			if (bindings.keyLeft.isDown())
				keys |= 4;
			if (bindings.keyRight.isDown())
				keys |= 8;
			if (bindings.keyJump.isDown())
				keys |= 0x10;
			if (bindings.keyShift.isDown())
				keys |= 0x20;
			if (bindings.keySprint.isDown())
				keys |= 0x40;
		}
		// This is sent every tick even when keys is 0, so releasing every key or opening a screen
		// also reaches the server; for example, forward plus sprint gives 1 | 0x40 = 65.
		PacketDistributor.sendToServer(new NativeVehicleInput(craft.getId(), keys));
	}

	@SubscribeEvent
	public static void useMountedControl(InputEvent.InteractionKeyMappingTriggered event) {
		if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND)
			return;
		LocalPlayer player = Minecraft.getInstance().player;
		// Unlike movement, a player walking in the cabin may also use the control, but only while
		// aiming at it.
		if (player == null || !(player.getVehicle() instanceof NativeGroundVehicle craft) || !craft.admitted()
			|| !(craft.isPilot(player) || craft.walkingInCabin(player))
			|| !craft.pointsAtMountedControl(player))
			return;
		// Cancelling stops the normal use-item action, while the arm still swings.
		event.setCanceled(true);
		event.setSwingHand(true);
		// 128 flags a use of the mounted control instead of movement keys
		PacketDistributor.sendToServer(new NativeVehicleInput(craft.getId(), 128));
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (event.getLevel().isClientSide())
			NativeGroundVehicleRenderer.clear();
	}

	private NativeVehicleClient() {}
}
