/*
 * Drives client-side propulsion upkeep from NeoForge events. Before each render frame and each
 * client tick, it flushes any pending NativePropulsionService work for the current client level.
 * Unloading a client level clears NativePropulsionParticles. The nested Setup class listens on the
 * mod bus and, during client setup, installs the particle tick as the client tick hook.
 */
package com.evmevel.neoforge.propulsion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativePropulsionClient {
	private NativePropulsionClient() {
	}

	private static void flush() {
		ClientLevel level = Minecraft.getInstance().level;
		// Flushing is skipped when there is no level or nothing is pending. Both the frame and
		// tick events share this check.
		if (level != null && NativePropulsionService.hasPending(level)) NativePropulsionService.flush(level);
	}

	@SubscribeEvent
	public static void frame(RenderFrameEvent.Pre event) {
		flush();
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Pre event) {
		flush();
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event) {
		if (event.getLevel().isClientSide()) NativePropulsionParticles.clear();
	}

	@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
	public static final class Setup {
		@SubscribeEvent
		public static void client(FMLClientSetupEvent event) {
			// enqueueWork defers the install to the main thread after parallel setup.
			event.enqueueWork(() -> NativePropulsionTicks.installClient(NativePropulsionParticles::tick));
		}
	}
}
