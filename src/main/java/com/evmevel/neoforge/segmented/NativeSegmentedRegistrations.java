/*
 * Registers the segmented door block, its item, its block entity type and its menu type under one
 * id through the shared deferred registers. It also adds the settings and use payload registration
 * listeners to a bus. Each holder resolves lazily, so BLOCK.get(), ENTITY.get() and MENU.get() are
 * called only when a factory runs, not while this class loads.
 */
package com.evmevel.neoforge.segmented;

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

public final class NativeSegmentedRegistrations {
    public static final String ID = "segmented_door";

    public static final DeferredHolder<Block, NativeSegmentedDoorBlock> BLOCK =
            EvmeVelBootstrap.BLOCKS.register(ID, NativeSegmentedRegistrations::block);

    public static final DeferredHolder<Item, NativeSegmentedItem> ITEM =
            EvmeVelBootstrap.ITEMS.register(ID, () -> new NativeSegmentedItem(BLOCK.get(), new Item.Properties()));

    /**
     * The factory reads ENTITY.get() each time an entity is created, so the finished type is used
     * rather than one captured during construction. build(null) passes no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NativeSegmentedDoorEntity>> ENTITY =
            EvmeVelBootstrap.ENTITIES.register(ID, () -> BlockEntityType.Builder.of(
                    (pos, state) -> new NativeSegmentedDoorEntity(NativeSegmentedRegistrations.ENTITY.get(), pos, state),
                    BLOCK.get()
            ).build(null));

    /**
     * The client side reads a BlockPos from the opening buffer, so whoever opens the menu has to
     * write the door's position first.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<NativeSegmentedMenu>> MENU =
            EvmeVelBootstrap.MENUS.register(ID, () -> IMenuTypeExtension.create(
                    (id, inventory, buffer) -> new NativeSegmentedMenu(NativeSegmentedRegistrations.MENU.get(), id, inventory, buffer.readBlockPos())
            ));

    private NativeSegmentedRegistrations() {
    }

    /**
     * Metal block that is never a redstone conductor, never suffocates or blocks view, needs the
     * correct tool for drops and has a dynamic shape. The anonymous subclass ties the block to the
     * entity and menu types registered here.
     */
    private static NativeSegmentedDoorBlock block() {
        return new NativeSegmentedDoorBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(2.5f, 6.0f)
                .sound(SoundType.METAL)
                .noOcclusion()
                .dynamicShape()
                .requiresCorrectToolForDrops()
                .isRedstoneConductor((s, l, p) -> false)
                .isSuffocating((s, l, p) -> false)
                .isViewBlocking((s, l, p) -> false)) {
            @Override
            protected BlockEntityType<?> entityType() {
                return ENTITY.get();
            }

            @Override
            protected MenuType<NativeSegmentedMenu> menuType() {
                return MENU.get();
            }
        };
    }

    public static void register(IEventBus bus) {
        bus.addListener(SegmentedSettingsPayload::register);
        bus.addListener(SegmentedUsePayload::register);
    }
}
