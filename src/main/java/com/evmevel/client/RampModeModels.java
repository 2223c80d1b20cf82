/*
 * On the client, when models are registered, attaches a ramp_mode property to the items of both
 * programmable ramp blocks, with BlockRampController.modeIndex supplying the value.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockRampController;
import com.evmevel.blocks.ModBlocks;

import net.minecraft.block.Block;
import net.minecraft.item.Item;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

/** Registers the ramp_mode item property, read from the stack's saved ramp settings. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class RampModeModels {
    @SubscribeEvent
    public static void register(ModelRegistryEvent event) {
        for (Block block : new Block[] {ModBlocks.PROGRAMMABLE_RAMP, ModBlocks.PROGRAMMABLE_RAMP_SLAB}) {
            Item.func_150898_a(block).func_185043_a(new ResourceLocation("evmevel", "ramp_mode"),
                    (stack, world, entity) -> BlockRampController.modeIndex(stack.func_179543_a("RampSettings")));
        }
    }

    /**
     * Holds only a static event handler, so no instance is needed.
     */
    private RampModeModels() {}
}
