/*
 * Registers the copy controller's block, block item, block entity type and menu type under the
 * `evmevel` namespace, puts the block in the mod's creative tab and registers the settings
 * payload. The static fields are assigned inside the registry callbacks. The item and block-entity
 * callbacks read `BLOCK`, so they rely on the block callback having run first. `open` checks
 * access and opens the menu, sending the position and controller key that the client-side factory
 * reads back in the same order.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.neoforge.NativeConfigurationAccess;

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
 * Registered native identity of the copier block, block item,
 * controller entity, menu, and copy service.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeCopyBindings {
	/**
	 * All three stay null until their registry callbacks run, which is why `open` checks `MENU`.
	 */
	public static NativeCopyControllerBlock BLOCK;
	public static BlockEntityType<NativeCopyControllerEntity> ENTITY;
	public static MenuType<NativeCopyMenu> MENU;

	private NativeCopyBindings() {}

	public static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("evmevel", path);
	}

	@SubscribeEvent
	public static void register(RegisterEvent event) {
		event.register(Registries.BLOCK, helper -> {
			// Hardness 5 and blast resistance 6, and the block drops only when mined with the
			// correct tool.
			BLOCK = new NativeCopyControllerBlock(BlockBehaviour.Properties.of()
					.mapColor(MapColor.METAL).strength(5f, 6f).requiresCorrectToolForDrops()
					.sound(SoundType.METAL));
			helper.register(id("copy_controller"), BLOCK);
		});
		event.register(Registries.ITEM, helper -> helper.register(id("copy_controller"),
				new BlockItem(BLOCK, new Item.Properties())));
		event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
			// The factory reads `ENTITY` when each block entity is created, after this assignment.
			// `build(null)` passes no data-fixer type.
			ENTITY = BlockEntityType.Builder.of((pos, state) -> new NativeCopyControllerEntity(ENTITY, pos, state),
					BLOCK).build(null);
			helper.register(id("copy_controller"), ENTITY);
			// Runs once the entity type exists, inside the block-entity registry callback.
			NativeCopyService.register();
		});
		event.register(Registries.MENU, helper -> {
			// The client-side menu reads the position and then the UUID, in the same order `open`
			// writes them.
			MENU = IMenuTypeExtension.create((id, inventory, buffer) ->
					new NativeCopyMenu(MENU, id, inventory, buffer.readBlockPos(), buffer.readUUID()));
			helper.register(id("copy_controller"), MENU);
		});
	}

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent event) {
		// The block is added only to the tab whose id is `evmevel:evmevel`.
		if (event.getTabKey().location().equals(id("evmevel"))) {
			event.accept(BLOCK);
		}
	}

	@SubscribeEvent
	public static void packets(RegisterPayloadHandlersEvent event) {
		NativeCopySettingsPayload.register(event);
	}

	/**
	 * Opens the controller for an authorized player and binds the menu
	 * to the same position and controller-private key.
	 */
	public static boolean open(Player actor,
							   Level world, BlockPos pos) {
		// Returns false when the menu type is unregistered, the chunk is unloaded, no controller
		// is there, it is inert, or the actor may not edit it.
		if (MENU == null || !world.hasChunkAt(pos)
				|| !(world.getBlockEntity(pos) instanceof NativeCopyControllerEntity tile)
				|| tile.inert() || !NativeConfigurationAccess.canEditDialog(actor, tile)) return false;
		// For a player that is not a `ServerPlayer`, the method returns true after the checks
		// without opening anything.
		if (actor instanceof ServerPlayer player) {
			// Authorization and menu opening happen only on the server thread, and any other
			// thread gets false.
			if (!player.getServer().isSameThread()) return false;
			// The player is authorized before the menu opens. The server-side menu is built from
			// the tile itself, while the client receives only the position and key.
			tile.authorize(player);
			player.openMenu(new SimpleMenuProvider(
					(id, inventory, entity) -> new NativeCopyMenu(MENU, id, tile),
					tile.getBlockState().getBlock().getName()),
					(Consumer<RegistryFriendlyByteBuf>) menuData -> {
				menuData.writeBlockPos(pos);
				menuData.writeUUID(tile.key());
			});
		}
		return true;
	}

}
