/*
 * Registers the storage block, item, block entity type and menu type under one id through the
 * deferred registers in EvmeVelBootstrap. It also adds listeners for the settings payload and the
 * item handler capability on a given bus. Holders resolve lazily, and several suppliers call get()
 * on other holders, so those suppliers must only run after the holders they read are registered.
 */
package com.evmevel.neoforge.storage;

import com.evmevel.neoforge.EvmeVelBootstrap;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class NativeStorageRegistrations
{
	public static final String ID = "programmable_storage";

	public static final DeferredHolder<Block, NativeStorageBlock> BLOCK =
		EvmeVelBootstrap.BLOCKS.register(ID, Registered::new);

	/**
	 * BLOCK.get() runs inside the supplier, at item registration, which comes after block
	 * registration.
	 */
	public static final DeferredHolder<Item, NativeStorageItem> ITEM =
		EvmeVelBootstrap.ITEMS.register(ID,
			() -> new NativeStorageItem(BLOCK.get(), new Item.Properties()));

	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NativeStorageEntity>> ENTITY =
		EvmeVelBootstrap.ENTITIES.register(ID, () -> BlockEntityType.Builder.of(
			(pos, state) -> new NativeStorageEntity(NativeStorageRegistrations.ENTITY.get(), pos, state),
			BLOCK.get()).build(null));

	public static final DeferredHolder<MenuType<?>, MenuType<NativeStorageMenu>> MENU =
		EvmeVelBootstrap.MENUS.register(ID, () -> IMenuTypeExtension.create(
			(id, inventory, buffer) -> new NativeStorageMenu(NativeStorageRegistrations.MENU.get(), id, inventory,
				buffer.readBlockPos())));

	public static void register(IEventBus bus)
	{
		bus.addListener(StorageSettingsPayload::register);
		bus.addListener(NativeStorageRegistrations::capabilities);
	}

	private static void capabilities(RegisterCapabilitiesEvent event)
	{
		// Exposes the same item handler for every side, and null, because the side argument is
		// ignored.
		event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ENTITY.get(),
			(blockEntity, side) -> ((NativeStorageEntity)blockEntity).itemHandler());
	}

	private NativeStorageRegistrations()
	{
	}

	private static final class Registered extends NativeStorageBlock
	{
		Registered()
		{
			// Hardness 5 and blast resistance 6, with drops only when mined with the correct tool.
			super(BlockBehaviour.Properties.of()
				.mapColor(MapColor.METAL)
				.strength(5.0F, 6.0F)
				.sound(SoundType.METAL)
				.requiresCorrectToolForDrops(), () -> ENTITY.get());
		}

		@Override
		protected MenuType<NativeStorageMenu> menuType()
		{
			return MENU.get();
		}
	}
}
