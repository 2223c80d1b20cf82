package com.evmevel.neoforge.navigation;

import com.evmevel.navigation.NavigationLayout;
import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers navigation table blocks, items, block entity, menu and payloads, and opens the table menu.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeNavigationTableBindings {
	
	/** Flat navigation table block. */
	public static NativeNavigationTableBlock FLAT;
	
	/** Angled navigation table block. */
	public static NativeNavigationTableBlock ANGLED;
	
	/** Block entity type shared by both table blocks. */
	public static BlockEntityType<NativeNavigationTableEntity> ENTITY;
	
	/** Single menu used by both flat and angled editors. */
	public static MenuType<NativeNavigationTableMenu> MENU;
	
	private static ResourceLocation id(String path) {
		
		return ResourceLocation.fromNamespaceAndPath("evmevel", path);
	}
	
	/** Registers the blocks, their items, the block entity type and the menu. */
	@SubscribeEvent
	public static void register(RegisterEvent event) {
		
		// The item and block entity lambdas read FLAT and ANGLED, so they rely on this block
		// registration running first.
		event.register(Registries.BLOCK, helper -> {
			FLAT = new NativeNavigationTableBlock(properties(), NavigationLayout.Kind.FLAT);
			ANGLED = new NativeNavigationTableBlock(properties(), NavigationLayout.Kind.ANGLED);
			helper.register(id("navigation_table_flat"), FLAT);
			helper.register(id("navigation_table_angled"), ANGLED);
		});
		
		event.register(Registries.ITEM, helper -> {
			helper.register(id("navigation_table_flat"), new BlockItem(FLAT, new Item.Properties()));
			helper.register(id("navigation_table_angled"), new BlockItem(ANGLED, new Item.Properties()));
		});
		
		event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
			// Passing null to build means the type has no data fixer.
			ENTITY = BlockEntityType.Builder.<NativeNavigationTableEntity>of(NativeNavigationTableEntity::new,
				FLAT, ANGLED).build(null);
			helper.register(id("navigation_table"), ENTITY);
		});
		
		event.register(Registries.MENU, helper -> {
			// The client reads the position that open() writes into the buffer, so the two must
			// stay in the same format.
			MENU = IMenuTypeExtension.create((containerId, inventory, buffer) ->
				new NativeNavigationTableMenu(containerId, inventory, buffer.readBlockPos()));
			helper.register(id("navigation_table"), MENU);
		});
	}
	
	private static BlockBehaviour.Properties properties() {
		
		// Hardness is 3 and blast resistance is 6.
		return BlockBehaviour.Properties.of()
			.mapColor(MapColor.METAL)
			.strength(3.0F, 6.0F)
			.noOcclusion()
			.sound(SoundType.METAL);
	}
	
	/** Adds both tables to the mod's creative tab. */
	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent event) {
		
		// Only the tab with the id evmevel:evmevel receives the tables.
		if (event.getTabKey().location().equals(id("evmevel"))) {
			event.accept(FLAT);
			event.accept(ANGLED);
		}
	}
	
	/** Registers the table settings payloads. */
	@SubscribeEvent
	public static void packets(RegisterPayloadHandlersEvent event) {
		
		NativeNavigationTableSettingsPayload.register(event);
	}
	
	/** Opens the table menu for an actor allowed to edit it; returns false when that is not possible. */
	public static boolean open(Player player, Level level, BlockPos position) {
		
		// MENU is null until registration has run, so open() fails before that point.
		if (MENU == null
				|| !level.hasChunkAt(position)
				|| !(level.getBlockEntity(position) instanceof NativeNavigationTableEntity table)
				|| !NativeConfigurationAccess.canEditDialog(player, table)) {
			return false;
		}
		if (player instanceof ServerPlayer serverPlayer) {
			// openMenu is only called on the server thread, and calls from other threads open
			// nothing and return false.
			if (!serverPlayer.getServer().isSameThread()) {
				return false;
			}
			serverPlayer.openMenu(new SimpleMenuProvider(
				(containerId, inventory, ignored) -> new NativeNavigationTableMenu(containerId, table),
				table.getBlockState().getBlock().getName()), buffer -> buffer.writeBlockPos(position));
		}
		// For a player that is not a ServerPlayer, no menu is opened here, yet true is returned
		// once the checks pass.
		return true;
	}
	
	private NativeNavigationTableBindings() {}
}
