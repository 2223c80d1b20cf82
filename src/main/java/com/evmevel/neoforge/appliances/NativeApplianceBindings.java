/*
 * Registers on the mod bus one block and block item for each catalog id that
 * ApplianceCatalog.preset does not mark as a preset, then a single block entity type covering
 * those blocks, and a menu type. ENTITY, MENU and BLOCKS are static state filled in during
 * registration and read later by the capability registration, the block's ticker and open. The
 * item and block-entity callbacks read BLOCKS, so they depend on blocks being registered first, as
 * the game's registry order provides. open is the shared path that both the configurizer and an
 * empty-hand click use to show the appliance menu.
 */
package com.evmevel.neoforge.appliances;

import com.evmevel.appliance.ApplianceCatalog;
import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
/** Registers the non-preset appliance blocks, items, block entity, menu, and item capability. */
public final class NativeApplianceBindings {
	/**
	 * Null until block entity types are registered; capability registration and the block ticker
	 * read it afterwards.
	 */
	public static BlockEntityType<NativeApplianceEntity> ENTITY;
	public static MenuType<NativeApplianceMenu> MENU;
	/**
	 * Insertion order follows IDS, so items, the entity's valid blocks and creative-tab entries
	 * all come out in catalog order.
	 */
	public static final Map<String, NativeApplianceBlock> BLOCKS = new LinkedHashMap<>();

	private static ResourceLocation id(String value) {
		return ResourceLocation.fromNamespaceAndPath("evmevel", value);
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.BLOCK, helper -> {
			for (int index = 0; index < ApplianceCatalog.IDS.length; index++) {
				if (ApplianceCatalog.preset(index)) {
					continue;
				}
				String name = ApplianceCatalog.IDS[index];
				// Only the id "scanner" gets the scanner flag, which enables the top-face frame
				// zone in NativeApplianceBlock.
				NativeApplianceBlock block = new NativeApplianceBlock(BlockBehaviour.Properties.of()
						.mapColor(MapColor.METAL).sound(SoundType.METAL).strength(3.0F, 6.0F)
						.requiresCorrectToolForDrops(), name.equals("scanner"));
				BLOCKS.put(name, block);
				helper.register(id(name), block);
			}
		});
		event.register(Registries.ITEM, helper -> {
			for (var entry : BLOCKS.entrySet()) {
				helper.register(id(entry.getKey()), new BlockItem(entry.getValue(), new Item.Properties()));
			}
		});
		event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
			ENTITY = BlockEntityType.Builder.of(NativeApplianceEntity::new,
					BLOCKS.values().toArray(Block[]::new)).build(null);
			helper.register(id("appliance"), ENTITY);
			// The product and display hooks are assigned here alongside the entity type rather
			// than at class load.
			NativeApplianceHooks.PRODUCT = NativeApplianceProducts::activate;
			NativeApplianceHooks.DISPLAY = NativeApplianceProducts::display;
		});
		event.register(Registries.MENU, helper -> {
			MENU = IMenuTypeExtension.create(
					(window, inventory, buffer) -> new NativeApplianceMenu(window, inventory, buffer.readBlockPos()));
			helper.register(id("appliance"), MENU);
		});
	}

	@SubscribeEvent
	public static void capabilities(RegisterCapabilitiesEvent event) {
		// The item handler for each side is whatever the entity's itemPort returns for that side.
		event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ENTITY,
				(entity, side) -> entity.itemPort(side));
	}

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent event) {
		if (event.getTabKey().location().equals(id("evmevel"))) {
			for (NativeApplianceBlock block : BLOCKS.values()) {
				event.accept(block);
			}
		}
	}

	public static boolean open(Player player, Level level, BlockPos pos) {
		// Refuses when the menu type is unregistered, the chunk is unloaded, the target is not an
		// appliance entity, the entity is inert, or configuration access is denied.
		if (MENU == null || !level.hasChunkAt(pos)
				|| !(level.getBlockEntity(pos) instanceof NativeApplianceEntity entity)
				|| entity.inert() || !NativeConfigurationAccess.canEditDialog(player, entity)) {
			return false;
		}
		// On the client nothing opens, yet true is returned so the click counts as handled; only
		// the server runs the usable check and opens the menu.
		if (player instanceof ServerPlayer actor) {
			if (!entity.usable(actor)) {
				return false;
			}
			// Display data is sent before the menu opens.
			NativeApplianceHooks.display(actor, entity);
			actor.openMenu(new SimpleMenuProvider(
					(window, inventory, ignored) -> new NativeApplianceMenu(window, inventory, entity),
					entity.getBlockState().getBlock().getName()), (Consumer<RegistryFriendlyByteBuf>)
					buffer -> buffer.writeBlockPos(pos));
		}
		return true;
	}

	private NativeApplianceBindings() {
	}
}
