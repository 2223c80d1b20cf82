/*
 * Client-only setup that exposes a ramp item's stored configuration as a model property, so item
 * models can vary by mode. mode reads the settings compound from the stack's custom data and bind
 * registers that value as a property. Once client setup work runs, setup binds both ramp item ids,
 * skipping any id that does not resolve to a BlockItem.
 */
package com.evmevel.neoforge.ramp;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class NativeRampHousingClient {
    public static int mode(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe();
        if (!tag.contains(NativeRampItem.CONFIGURATION, Tag.TAG_COMPOUND)) return 0;
        CompoundTag configuration = tag.getCompound(NativeRampItem.CONFIGURATION);
        int escalator = configuration.getInt("EscalatorMode");
        // Moat wins over escalator, and escalator wins over elevator. Escalator values clamp to 1
        // or 2, giving 4 or 5, so an EscalatorMode of 7 yields 5. Elevator gives 2 or 3 depending
        // on ExtendSegments, and a plain ramp gives 0 or 1.
        return configuration.getBoolean("MoatMode") ? 6 : escalator != 0 ? Math.max(1, Math.min(2, escalator)) + 3 :
                configuration.getBoolean("Elevator") ? (configuration.getBoolean("ExtendSegments") ? 3 : 2) :
                        configuration.getBoolean("ExtendSegments") ? 1 : 0;
    }

    public static void bind(Item item) {
        // Dividing by 6 maps modes 0 to 6 onto 0.0 to 1.0, so mode 3 reads as 0.5.
        ItemProperties.register(item, ResourceLocation.parse("evmevel:ramp_mode"),
                (stack, level, entity, seed) -> mode(stack) / 6.0F);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            for (String name : new String[] {"programmable_ramp", "programmable_ramp_slab"}) {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("evmevel", name));
                if (item instanceof BlockItem) bind(item);
            }
        });
    }

    private NativeRampHousingClient() {}
}
