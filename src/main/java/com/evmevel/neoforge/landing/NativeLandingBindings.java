/*
 * Registers three side-wheel blocks and a matching block item for each in the evmevel namespace,
 * and adds those items to one creative tab. Everything is gated by the system property
 * evmevel.legacyLanding. The block callback fills WHEELS, and the item callback then walks WHEELS
 * to build ITEMS, so it finds entries only after the block registry has been processed. The
 * creative handler reads ITEMS, so it adds nothing unless registration ran with the feature
 * enabled.
 */
package com.evmevel.neoforge.landing;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeLandingBindings {
    /**
     * Insertion order keeps small, medium, large, which is the order the items register and appear
     * in the tab.
     */
    public static final Map<String, NativeSideWheel> WHEELS = new LinkedHashMap<>();
    public static final Map<String, BlockItem> ITEMS = new LinkedHashMap<>();

    /**
     * Read afresh on every call: an absent property means enabled, and any value other than "true"
     * (ignoring case) disables both registration and the tab contents.
     */
    public static boolean enabled() { return Boolean.parseBoolean(System.getProperty("evmevel.legacyLanding", "true")); }
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("evmevel", path); }

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        if (!enabled()) return;
        event.register(Registries.BLOCK, helper -> {
            String[] names = {"wheel_small", "wheel_medium", "wheel_large"};
            // The loop index doubles as the wheel size: 0 small, 1 medium, 2 large, and only size
            // 2 spans several cells.
            for (int size = 0; size < names.length; size++) {
                NativeSideWheel block = new NativeSideWheel(size, BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                        .strength(5.0F, 6.0F).sound(SoundType.METAL).requiresCorrectToolForDrops().noOcclusion().dynamicShape());
                WHEELS.put(names[size], block);
                helper.register(id(names[size]), block);
            }
        });
        // Each item reuses its block's name, so for example evmevel:wheel_large identifies both
        // the block and its item.
        event.register(Registries.ITEM, helper -> WHEELS.forEach((name, block) -> {
            BlockItem item = new BlockItem(block, new Item.Properties());
            ITEMS.put(name, item);
            helper.register(id(name), item);
        }));
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the tab with id evmevel:evmevel receives the items.
        if (enabled() && event.getTabKey().location().equals(id("evmevel")))
            ITEMS.values().forEach(((CreativeModeTab.Output) event)::accept);
    }

    private NativeLandingBindings() {}
}
