/*
 * Wires the rack into client setup: the item charge property, menu screens, extra model
 * registration and baking. Baking replaces each non-inventory `module_rack` facing variant with a
 * `NativeRackModel` indexed by direction. When baking completes, animation state is reset and the
 * entity's update hook is pointed at `NativeRackAnimation.updated`.
 */
package com.evmevel.neoforge.rack.client;

import com.evmevel.neoforge.rack.NativeBatteryModule;
import com.evmevel.neoforge.rack.NativeRackBindings;
import com.evmevel.neoforge.rack.NativeRackEntity;
import com.evmevel.neoforge.waypoint.NativeWaypointBindings;
import com.evmevel.neoforge.waypoint.NativeWaypointScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeRackClient {
	/**
	 * Indexed by `Direction.get3DDataValue`; an entry stays null until a variant for that facing
	 * is baked.
	 */
	private static final NativeRackModel[] MODELS = new NativeRackModel[6];

	public static ResourceLocation model(String name) { return ResourceLocation.fromNamespaceAndPath("evmevel", "block/module_rack/" + name); }
	/**
	 * Lists 81 names: the shell, four bars, nine per-slot parts across four slots (indicators
	 * count twice), and seated and unseated battery parts for five charge levels in each slot.
	 */
	public static List<String> parts() {
		ArrayList<String> result = new ArrayList<>(); result.add("shell");
		for (int bay = 0; bay < 4; bay++) result.add("battery_bar_" + bay);
		for (int slot = 0; slot < 4; slot++) for (String prefix : new String[] { "slot_", "slot_seated_", "slot_empty_", "slot_autopilot_", "slot_seated_autopilot_", "slot_autonavigation_", "slot_seated_autonavigation_", "indicator_" }) if (prefix.equals("indicator_")) { result.add(prefix + slot + "_off"); result.add(prefix + slot + "_on"); } else result.add(prefix + slot);
		for (int slot = 0; slot < 4; slot++) for (int charge = 0; charge < 5; charge++) { result.add("slot_battery_" + slot + "_" + charge); result.add("slot_seated_battery_" + slot + "_" + charge); }
		return List.copyOf(result);
	}
	public static NativeRackModel facing(Direction facing) { return MODELS[facing.get3DDataValue()]; }
	/**
	 * The charge property is the stored energy divided by 10000.
	 */
	@SubscribeEvent public static void setup(FMLClientSetupEvent event) { event.enqueueWork(() -> ItemProperties.register(NativeRackBindings.BATTERY, ResourceLocation.parse("evmevel:charge"), (stack, level, entity, seed) -> NativeBatteryModule.energy(stack) / 10000.0F)); }
	@SubscribeEvent public static void screens(RegisterMenuScreensEvent event) { if (NativeRackBindings.enabled()) { event.register(NativeRackBindings.MENU, NativeRackScreen::new); event.register(NativeWaypointBindings.MENU, NativeWaypointScreen::new); } }
	@SubscribeEvent public static void additional(ModelEvent.RegisterAdditional event) { if (!NativeRackBindings.enabled()) return; for (String part : parts()) event.register(ModelResourceLocation.standalone(model(part))); }
	@SubscribeEvent public static void models(ModelEvent.ModifyBakingResult event) {
		// Copies the models before replacing entries, so each `NativeRackModel` is built from the
		// unwrapped baked models.
		if (!NativeRackBindings.enabled()) return; Map<ModelResourceLocation, BakedModel> sources = Map.copyOf(event.getModels());
		event.getModels().replaceAll((id, source) -> {
			if (!id.id().equals(ResourceLocation.parse("evmevel:module_rack")) || id.getVariant().equals("inventory")) return source;
			// Variants are expected as `facing=<name>`; an unknown name stops baking with an
			// exception.
			Direction facing = Direction.byName(id.getVariant().substring("facing=".length())); if (facing == null) throw new IllegalStateException("Rack facing variant");
			NativeRackModel model = new NativeRackModel(source, facing, sources); MODELS[facing.get3DDataValue()] = model; return model;
		});
	}
	/**
	 * Reloading first drops animations that hold quads from the old models, then installs the
	 * update hook.
	 */
	@SubscribeEvent public static void completed(ModelEvent.BakingCompleted event) { NativeRackAnimation.reload(); NativeRackEntity.CLIENT_UPDATES = NativeRackAnimation::updated; }
	private NativeRackClient() {}
}
