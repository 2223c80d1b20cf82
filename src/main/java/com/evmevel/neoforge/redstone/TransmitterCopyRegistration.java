/*
 * Registers the serializer for the transmitter copy recipe in a deferred register under the
 * evmevel namespace.
 */
package com.evmevel.neoforge.redstone;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TransmitterCopyRegistration {
	private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
		DeferredRegister.create(Registries.RECIPE_SERIALIZER, "evmevel");
	/**
	 * Recipe files refer to this as "evmevel:redstone_transmitter_copy".
	 */
	public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<TransmitterCopyRecipe>> SERIALIZER =
		SERIALIZERS.register("redstone_transmitter_copy", () -> new SimpleCraftingRecipeSerializer<>(TransmitterCopyRecipe::new));

	/**
	 * Must be called with the mod event bus; SERIALIZER.get() in getSerializer only resolves after
	 * that registration has run.
	 */
	public static void register(IEventBus bus) {
		SERIALIZERS.register(bus);
	}

	private TransmitterCopyRegistration() {}
}
