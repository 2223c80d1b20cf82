/*
 * Registers the Screen blocks, items and menu type through the shared deferred registers: one
 * block and item per ScreenFamily, plus the yoke screen, display arm and alignifier. Field
 * initializers run before the static block, so those fixed entries register ahead of the family
 * entries. Suppliers resolve other holders lazily, so each item obtains its block only when the
 * registry builds it. register adds the payload and display-arm listeners to a bus.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.screen.ScreenFamily;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class NativeScreenRegistrations {
    public static final Map<ScreenFamily,DeferredHolder<Block,NativeScreenBlock>> BLOCKS;
    public static final Map<ScreenFamily,DeferredHolder<Item,NativeScreenItem>> ITEMS;
    /**
     * Menu data from the client is a block position, then an optional unsigned view index (default
     * 0), then an optional signed screen id (default -1). Any byte left over is rejected.
     */
    public static final DeferredHolder<MenuType<?>,MenuType<NativeScreenMenu>> MENU =
            EvmeVelBootstrap.MENUS.register("programmable_viewscreen",
            ()->IMenuTypeExtension.create((id,inventory,buffer)->{
                var position=buffer.readBlockPos();
                int viewIndex=buffer.isReadable()?buffer.readUnsignedByte():0;
                // The fields are read in order, so a screen id can only arrive after a view index.
                int screenId=buffer.isReadable()?buffer.readByte():-1;
                if(buffer.isReadable())throw new IllegalArgumentException(
                        "Trailing Screen menu data");
                // MENU.get() here runs only when a menu is built, by which point the holder is
                // bound.
                return new NativeScreenMenu(NativeScreenRegistrations.MENU.get(),id,inventory,position,viewIndex,
                        screenId);
            }));
    /**
     * strength(5F,6F) sets a break time of 5 and a blast resistance of 6, the same for every block
     * registered here.
     */
    public static final DeferredHolder<Block,NativeYokeScreenBlock> YOKE =
            EvmeVelBootstrap.BLOCKS.register("yoke_screen",
            ()->new NativeYokeScreenBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(5F,6F).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()));
    public static final DeferredHolder<Item,NativeScreenItem> YOKE_ITEM =
            EvmeVelBootstrap.ITEMS.register("yoke_screen",
            ()->new NativeScreenItem(YOKE.get(),new Item.Properties()));
    public static final DeferredHolder<Block,NativeDisplayArmBlock> DISPLAY_ARM =
            EvmeVelBootstrap.BLOCKS.register("programmable_display_arm",
            ()->new NativeDisplayArmBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(5F,6F).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops().isRedstoneConductor((s,l,p)->false)));
    public static final DeferredHolder<Item,NativeScreenItem> DISPLAY_ARM_ITEM =
            EvmeVelBootstrap.ITEMS.register("programmable_display_arm",
            ()->new NativeScreenItem(DISPLAY_ARM.get(),new Item.Properties()));
    public static final DeferredHolder<Item,NativeAlignifierItem> ALIGNIFIER =
            EvmeVelBootstrap.ITEMS.register("alignifier",
            ()->new NativeAlignifierItem(new Item.Properties()));

    static {
        EnumMap<ScreenFamily,DeferredHolder<Block,NativeScreenBlock>> blocks=
                new EnumMap<>(ScreenFamily.class);
        EnumMap<ScreenFamily,DeferredHolder<Item,NativeScreenItem>> items=
                new EnumMap<>(ScreenFamily.class);
        for(ScreenFamily family:ScreenFamily.values()) {
            DeferredHolder<Block,NativeScreenBlock> block=EvmeVelBootstrap.BLOCKS.register(
                    family.id,()->NativeScreenBlock.create(family,BlockBehaviour.Properties.of()
                            .mapColor(MapColor.METAL).strength(5F,6F).sound(SoundType.METAL)
                            .requiresCorrectToolForDrops()
                            .isRedstoneConductor((s,l,p)->family==ScreenFamily.SCREEN),
                            ()->EvmeVelBootstrap.PROGRAMMABLE_ENTITY.get(),()->MENU.get()));
            blocks.put(family,block);
            // block.get() sits inside the item supplier, so it runs only once the block holder is
            // bound.
            items.put(family,EvmeVelBootstrap.ITEMS.register(family.id,()->new NativeScreenItem(
                    block.get(),new Item.Properties())));
        }
        // Exposed read-only, iterated in ScreenFamily declaration order as EnumMap keeps it.
        BLOCKS=Collections.unmodifiableMap(blocks);
        ITEMS=Collections.unmodifiableMap(items);
    }

    /**
     * Calls get() on every holder, so all of them must already be bound. Family blocks come first
     * in enum order, followed by the yoke and the display arm.
     */
    public static Block[] blocks() {
        return Stream.concat(BLOCKS.values().stream().map(
                DeferredHolder::get),Stream.of(YOKE.get(),DISPLAY_ARM.get())).toArray(
                        Block[]::new);
    }

    public static void register(IEventBus eventBus) {
        eventBus.addListener(ScreenSettingsPayload::register);
        eventBus.addListener(ScreenPickPayload::register);
        eventBus.addListener(NativeDisplayArmUse::register);
        eventBus.addListener(NativeDisplayArmEdit::register);
    }

    private NativeScreenRegistrations() {}
}
