/*
 * Registers the industrial table block and its block item, and lists the item in the mod's
 * creative tab, all gated by the `evmevel.industrialTable` system property. The block is built
 * inside the block-registry callback and the item inside the item-registry callback. The item
 * callback reads `BLOCK`, so the block callback must have run first.
 */
package com.evmevel.neoforge.table;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class TableBindings {
    /**
     * Both stay null when `enabled()` is false at registration, so callers that use them check
     * `enabled()` first.
     */
    public static TableBlock BLOCK;
    public static BlockItem ITEM;

    private TableBindings() {}

    /**
     * Reads the property on every call, defaulting to "true" when it is unset; any value but a
     * case-insensitive "true" gives false, so `-Devmevel.industrialTable=yes` disables the table.
     */
    public static boolean enabled() {
        return Boolean.parseBoolean(
                System.getProperty("evmevel.industrialTable", "true"));
    }

    /**
     * One id is shared by the block and its item, so both register under the same name.
     */
    private static ResourceLocation id() {
        return ResourceLocation.fromNamespaceAndPath(
                "evmevel", "industrial_table");
    }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) {
            return;
        }
        event.register(Registries.BLOCK, registry -> {
            BLOCK = new TableBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(5.0F, 6.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .dynamicShape());
            registry.register(id(), BLOCK);
        });
        event.register(Registries.ITEM, registry -> {
            ITEM = new BlockItem(BLOCK, new Item.Properties());
            registry.register(id(), ITEM);
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the tab whose key location is evmevel:evmevel gets the item; every other tab is
        // skipped.
        if (enabled()
                && event.getTabKey().location().equals(
                ResourceLocation.fromNamespaceAndPath(
                        "evmevel", "evmevel"))) {
            event.accept(ITEM);
        }
    }
}
