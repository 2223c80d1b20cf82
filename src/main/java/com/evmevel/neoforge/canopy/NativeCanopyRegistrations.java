/*
 * Declares the deferred registry entries for canopies: one block per id in NativeCanopyKinds.IDS,
 * and one item per block under the same key in the same order. It also declares a single block
 * entity type valid for all those blocks and a single menu type. Declaration order matters,
 * because items() iterates BLOCKS while ITEMS is initialized, so BLOCKS must be assigned first.
 * The block suppliers refer to ENTITY and MENU only when the registry runs them, by which time
 * both fields are set. register adds the network payload listeners to the event bus.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.neoforge.EvmeVelBootstrap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class NativeCanopyRegistrations {
    public static final Map<String, DeferredHolder<net.minecraft.world.level.block.Block, NativeCanopyBlock>> BLOCKS = blocks();
    public static final Map<String, DeferredHolder<net.minecraft.world.item.Item, NativeCanopyItem>> ITEMS = items();
    /**
     * The entity factory reads the kind from the state's block, so it casts to NativeCanopyBlock.
     * The valid-block list is every registered canopy block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NativeCanopyEntity>> ENTITY =
            EvmeVelBootstrap.ENTITIES.register("canopy", () -> BlockEntityType.Builder.of(
                    (pos, state) -> new NativeCanopyEntity(NativeCanopyRegistrations.ENTITY.get(), pos, state,
                            ((NativeCanopyBlock) state.getBlock()).kind()),
                    BLOCKS.values().stream().map(DeferredHolder::get).toArray(NativeCanopyBlock[]::new)).build(null));
    public static final DeferredHolder<MenuType<?>, MenuType<NativeCanopyMenu>> MENU =
            EvmeVelBootstrap.MENUS.register("canopy", () -> IMenuTypeExtension.create((id, inventory, data) ->
                    new NativeCanopyMenu(NativeCanopyRegistrations.MENU.get(), id, inventory, data.readBlockPos())));

    // Keeps the payload listeners from being added twice.
    private static boolean bound;

    private NativeCanopyRegistrations() {}

    private static Map<String, DeferredHolder<net.minecraft.world.level.block.Block, NativeCanopyBlock>> blocks() {
        var values = new LinkedHashMap<String, DeferredHolder<net.minecraft.world.level.block.Block, NativeCanopyBlock>>();
        for (var kind : NativeCanopyKinds.IDS) {
            values.put(kind, EvmeVelBootstrap.BLOCKS.register(kind, () -> new NativeCanopyBlock(kind, ENTITY::get,
                    MENU::get,
                    BlockBehaviour.Properties.of().mapColor(MapColor.NONE).strength(1.5F, 1.5F)
                            .sound(SoundType.GLASS))));
        }
        // Read-only views that keep the order of NativeCanopyKinds.IDS.
        return Collections.unmodifiableMap(values);
    }

    private static Map<String, DeferredHolder<net.minecraft.world.item.Item, NativeCanopyItem>> items() {
        var values = new LinkedHashMap<String, DeferredHolder<net.minecraft.world.item.Item, NativeCanopyItem>>();
        BLOCKS.forEach((kind, block) -> values.put(kind, EvmeVelBootstrap.ITEMS.register(kind,
                () -> new NativeCanopyItem(block.get(), new Item.Properties()))));
        return Collections.unmodifiableMap(values);
    }

    /** Registers the canopy settings and use payloads once. */
    public static void register(IEventBus bus) {
        // Later calls return here even when they pass a different bus.
        if (bound) return;
        bound = true;
        bus.addListener(CanopySettingsPayload::register);
        bus.addListener(CanopyUsePayload::register);
    }
}
