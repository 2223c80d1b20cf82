/*
 * Registers the door content with the mod's deferred registers: three blocks built by one helper,
 * one item per block id, one block entity type that covers all three blocks, and one menu type
 * that opens at a block position read from the client buffer. The block, item, entity and menu
 * suppliers refer to each other only through holder method references and get() calls inside
 * lambdas, so each is resolved when the registry runs the supplier, not while the static fields
 * are being initialised. register attaches the network payload listener to the mod bus.
 */
package com.evmevel.neoforge.door;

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

/** Central native Ordinary Door registration: blocks, items, block entity and menu. */
public final class NativeDoorRegistrations {
    /**
     * ORDINARY and LEGACY_SLIDING pass true to block(...) and LEGACY_ROTATING passes false;
     * otherwise the three are identical NativeOrdinaryDoorBlock instances.
     */
    public static final DeferredHolder<Block, NativeOrdinaryDoorBlock> ORDINARY =
        EvmeVelBootstrap.BLOCKS.register(NativeDoorSettings.ORDINARY_ID, () -> block(true));
    /** Legacy registry ids, backed by the same Ordinary Door block. */
    public static final DeferredHolder<Block, NativeOrdinaryDoorBlock> LEGACY_ROTATING =
        EvmeVelBootstrap.BLOCKS.register(NativeDoorSettings.LEGACY_ROTATING_ID, () -> block(false));
    public static final DeferredHolder<Block, NativeOrdinaryDoorBlock> LEGACY_SLIDING =
        EvmeVelBootstrap.BLOCKS.register(NativeDoorSettings.LEGACY_SLIDING_ID, () -> block(true));
    /**
     * Each item wraps the block registered under its own id, with default item properties.
     */
    public static final DeferredHolder<Item, NativeDoorItem> ITEM =
        EvmeVelBootstrap.ITEMS.register(NativeDoorSettings.ORDINARY_ID,
            () -> new NativeDoorItem(ORDINARY.get(), new Item.Properties()));
    public static final DeferredHolder<Item, NativeDoorItem> LEGACY_ROTATING_ITEM =
        EvmeVelBootstrap.ITEMS.register(NativeDoorSettings.LEGACY_ROTATING_ID,
            () -> new NativeDoorItem(LEGACY_ROTATING.get(), new Item.Properties()));
    public static final DeferredHolder<Item, NativeDoorItem> LEGACY_SLIDING_ITEM =
        EvmeVelBootstrap.ITEMS.register(NativeDoorSettings.LEGACY_SLIDING_ID,
            () -> new NativeDoorItem(LEGACY_SLIDING.get(), new Item.Properties()));

    /**
     * The factory throws for any state whose block is not a NativeOrdinaryDoorBlock and passes
     * that block's slidingModel() on, so one entity type serves all three blocks and takes its
     * model from the block it sits in. The field is named in full inside its own initialiser
     * because Java rejects a simple-name self-reference there, and build(null) leaves the type
     * without a data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NativeProgrammableDoorEntity>> ENTITY =
        EvmeVelBootstrap.ENTITIES.register(NativeDoorSettings.ORDINARY_ID,
            () -> BlockEntityType.Builder.of((pos, state) -> {
                if (!(state.getBlock() instanceof NativeOrdinaryDoorBlock block)) {
                    throw new IllegalArgumentException("Ordinary Door block required");
                }
                return new NativeProgrammableDoorEntity(NativeDoorRegistrations.ENTITY.get(), pos, state, false, block.slidingModel());
            }, ORDINARY.get(), LEGACY_ROTATING.get(), LEGACY_SLIDING.get()).build(null));
    /**
     * The client decodes the door's block position from the menu's extra data, so whatever opens
     * this menu must write a block position first.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<NativeDoorMenu>> MENU =
        EvmeVelBootstrap.MENUS.register(NativeDoorSettings.ORDINARY_ID,
            () -> IMenuTypeExtension.create((id, inv, data) -> new NativeDoorMenu(NativeDoorRegistrations.MENU.get(), id, inv, data.readBlockPos())));

    private NativeDoorRegistrations() {
    }

    /**
     * Every block receives the ordinary ITEM supplier, not the item registered under its own
     * legacy id.
     */
    private static NativeOrdinaryDoorBlock block(boolean sliding) {
        return new NativeOrdinaryDoorBlock(BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
            .strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion().dynamicShape().requiresCorrectToolForDrops(),
            ENTITY::get, MENU::get, ITEM::get, sliding);
    }

    /**
     * Must be given the mod event bus, since the listener is attached there and its event type
     * comes from the parameter of DoorPayloads.register.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(DoorPayloads::register);
    }
}
