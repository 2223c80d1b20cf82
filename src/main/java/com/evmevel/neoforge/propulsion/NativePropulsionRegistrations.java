/*
 * Registers the propulsion content through deferred registers during class initialization. It
 * creates one block for every PropulsionDefinition, items only for shape 0, one block entity type
 * that covers every registered block, and one menu type. Suppliers run later in the registry, so
 * they reach the holders through the static fields and maps, which are assigned by then.
 * register() adds only the settings payload listener to the mod bus.
 */
package com.evmevel.neoforge.propulsion;

import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.propulsion.PropulsionDefinition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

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

/** NeoForge registrations for the propulsion blocks, items, block entity and menu. */
public final class NativePropulsionRegistrations {
    /**
     * Insertion order follows PropulsionDefinition.values(), and the block entity type lists its
     * valid blocks in that order.
     */
    public static final Map<String, DeferredHolder<Block, NativePropulsionBlock>> BLOCKS;
    public static final Map<String, DeferredHolder<Item, NativePropulsionItem>> ITEMS;
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NativePropulsionEntity>> ENTITY;
    public static final DeferredHolder<MenuType<?>, MenuType<NativePropulsionMenu>> MENU;

    static {
        LinkedHashMap<String, DeferredHolder<Block, NativePropulsionBlock>> blocks = new LinkedHashMap<>();
        for (PropulsionDefinition block : PropulsionDefinition.values()) {
            blocks.put(block.id, EvmeVelBootstrap.BLOCKS.register(block.id, () -> new Registered(block.id)));
        }
        BLOCKS = Collections.unmodifiableMap(blocks);

        LinkedHashMap<String, DeferredHolder<Item, NativePropulsionItem>> items = new LinkedHashMap<>();
        for (PropulsionDefinition block : PropulsionDefinition.values()) {
            // Other shapes get a block but no item here; they come from the shape-0 item through
            // select.
            if (block.shape == 0) {
                items.put(block.id, EvmeVelBootstrap.ITEMS.register(block.id,
                        () -> new NativePropulsionItem(BLOCKS.get(block.id).get(), new Item.Properties())));
            }
        }
        ITEMS = Collections.unmodifiableMap(items);

        // Qualified access: the holders are read lazily, after this initializer has assigned them.
        ENTITY = EvmeVelBootstrap.ENTITIES.register("redstone_light", () -> BlockEntityType.Builder.of(
                (pos, state) -> new NativePropulsionEntity(NativePropulsionRegistrations.ENTITY.get(), pos, state),
                BLOCKS.values().stream().map(DeferredHolder::get).toArray(Block[]::new)).build(null));
        // The client factory reads a block position from the buffer, so opening the menu must
        // write that position first.
        MENU = EvmeVelBootstrap.MENUS.register("redstone_light", () -> IMenuTypeExtension.create(
                (id, inventory, buffer) -> new NativePropulsionMenu(NativePropulsionRegistrations.MENU.get(), id, inventory, buffer.readBlockPos())));
    }

    /**
     * Gives every propulsion block the same metal properties. It also passes a block entity
     * supplier and an id-to-block lookup that returns null for unknown ids.
     */
    private static final class Registered extends NativePropulsionBlock {
        private Registered(String id) {
            super(id, BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL).strength(5.0F, 6.0F).sound(SoundType.METAL)
                            .requiresCorrectToolForDrops().isRedstoneConductor((state, world, pos) -> false),
                    () -> ENTITY.get(), id2 -> BLOCKS.get(id2) == null ? null : BLOCKS.get(id2).get());
        }

        @Override
        protected net.minecraft.world.inventory.MenuType<NativePropulsionMenu> menuType() {
            // Resolved at call time, so this is safe only after registration has finished.
            return MENU.get();
        }
    }

    public static void register(IEventBus modBus) {
        // The payload registers itself when the mod bus fires this event.
        modBus.addListener(PropulsionSettingsPayload::register);
    }

    private NativePropulsionRegistrations() {
    }
}
