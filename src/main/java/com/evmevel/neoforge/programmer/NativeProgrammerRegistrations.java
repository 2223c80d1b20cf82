/*
 * Registers the Programmer block, its item, block entity type and menu type under one id through
 * the shared deferred registers, and hooks the settings payload onto the mod bus. The holders
 * refer to each other only inside suppliers, so each lookup runs when the registry builds the
 * object, not while this class initializes.
 */
package com.evmevel.neoforge.programmer;

import com.evmevel.neoforge.EvmeVelBootstrap;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;

/// Explicit block, item, entity, menu, and network registration for the Programmer.
public final class NativeProgrammerRegistrations {
	public static final String ID = "data_chip_programmer";
	public static final DeferredHolder<Block, NativeProgrammerBlock> BLOCK =
		EvmeVelBootstrap.BLOCKS.register(ID, Registered::new);
	public static final DeferredHolder<
		net.minecraft.world.item.Item,
		NativeProgrammerItem
	> ITEM = EvmeVelBootstrap.ITEMS.register(ID, () ->
		new NativeProgrammerItem(BLOCK.get(), new Item.Properties()));
	/**
	 * The factory reads ENTITY lazily, once the type exists; build(null) supplies no data-fixer
	 * type.
	 */
	public static final DeferredHolder<
		BlockEntityType<?>,
		BlockEntityType<NativeProgrammerEntity>
	> ENTITY =
		EvmeVelBootstrap.ENTITIES.register(ID, () ->
			BlockEntityType.Builder.of(
				(pos, state) -> new NativeProgrammerEntity(NativeProgrammerRegistrations.ENTITY.get(), pos, state),
				BLOCK.get()
			).build(null));
	/**
	 * The client builds its menu from the block position sent with the open request; the position
	 * constructor throws if that chunk or entity is absent.
	 */
	public static final DeferredHolder<
		MenuType<?>,
		MenuType<NativeProgrammerMenu>
	> MENU =
		EvmeVelBootstrap.MENUS.register(ID, () ->
			IMenuTypeExtension.create((id, inventory, buffer) ->
				new NativeProgrammerMenu(NativeProgrammerRegistrations.MENU.get(), id, inventory, buffer.readBlockPos())));

	/**
	 * Concrete block with metal map colour, 3.5 hardness and resistance, stone sounds and
	 * tool-gated drops; the entity type is passed as a supplier.
	 */
	private static final class Registered extends NativeProgrammerBlock {
		Registered() {
			super(BlockBehaviour.Properties.of()
				.mapColor(MapColor.METAL)
				.strength(3.5f, 3.5f)
				.sound(SoundType.STONE)
				.requiresCorrectToolForDrops(), ENTITY::get);
		}

		protected MenuType<NativeProgrammerMenu> menuType() {
			return MENU.get();
		}
	}

	public static void register(IEventBus modBus) {
		// Registers the settings payload's network handlers when the bus fires.
		modBus.addListener(ProgrammerSettingsPayload::register);
	}

	private NativeProgrammerRegistrations() {}
}
