/*
 * On the client, handles the texture stitch event fired before the atlas is built, passing the
 * event's map one location under evmevel:blocks/access_reader/logos/ for each name in
 * ItemDesignToken.DESIGNS, in that array's order.
 */
package com.evmevel.client;

import com.evmevel.items.ItemDesignToken;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class DataTokenModels {
    @SubscribeEvent
    public static void stitch(TextureStitchEvent.Pre event) {
        for (String design : ItemDesignToken.DESIGNS) {
            event.getMap().func_174942_a(new ResourceLocation(
                    "evmevel:blocks/access_reader/logos/" + design));
        }
    }
}
