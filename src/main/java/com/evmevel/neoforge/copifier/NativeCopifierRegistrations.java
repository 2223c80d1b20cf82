/*
 * Registers the copier item, its menu type and the copied-settings recipe serializer. It also adds
 * the two payload registrations as listeners on the mod event bus. The item and the menu go
 * through the shared bootstrap registers. The serializer uses this class's own register, and only
 * register(bus) attaches it.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.EvmeVelBootstrap;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class NativeCopifierRegistrations {
	private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
		DeferredRegister.create(Registries.RECIPE_SERIALIZER, "evmevel");
	/**
	 * MENU::get sits inside the supplier, so the menu holder is read only when the item is built,
	 * after this class has initialised.
	 */
	public static final DeferredHolder<Item, NativeCopifierItem> ITEM = EvmeVelBootstrap.ITEMS.register(
		"duplifier",
		() -> new NativeCopifierItem(new Item.Properties(), NativeCopifierRegistrations.MENU::get)
	);
	public static final DeferredHolder<MenuType<?>, MenuType<NativeCopifierMenu>> MENU =
		EvmeVelBootstrap.MENUS.register(
			"duplifier",
			() -> new MenuType<>(
				(id, inventory) -> new NativeCopifierMenu(NativeCopifierRegistrations.MENU.get(), id, inventory),
				FeatureFlags.VANILLA_SET
			)
		);
	public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<NativeCopifierCraftingRecipe>>
		COPIED_SETTINGS = SERIALIZERS.register("copied_settings", () -> new SimpleCraftingRecipeSerializer<>(
			NativeCopifierRegistrations::recipe
		));

	public static NativeCopifierCraftingRecipe recipe(CraftingBookCategory category) {
		// Each recipe receives the serializer as a supplier and hands result building to
		// NativeCopifierCraftingItems.apply.
		return new NativeCopifierCraftingRecipe(category, COPIED_SETTINGS::get, NativeCopifierCraftingItems::apply);
	}

	/**
	 * This must run with the mod bus. Without it, the serializer is never registered and no
	 * payload listeners are added.
	 */
	public static void register(IEventBus bus) {
		SERIALIZERS.register(bus);
		bus.addListener(NativeCopifierPayload::register);
		bus.addListener(NativeCopifierUndoPayload::register);
	}

	private NativeCopifierRegistrations() {
	}
}
