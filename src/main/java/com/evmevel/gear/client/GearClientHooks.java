/*
 * Connects the gear and track client code to Forge client events. At texture stitch it registers
 * the gear and track sprites, and at model bake it reloads both model sets. At the start of each
 * render tick, and at highest priority, the frame state of three subsystems is reset. Missing
 * parts are drawn at the end of world rendering, and ArmPayloadRenderer is cleaned up at the end
 * of each client tick. When a world flagged by field_72995_K unloads, every cache is cleared in a
 * task handed to func_152344_a.
 */
package com.evmevel.gear.client;

import com.evmevel.client.constructors.MachineVisualMotion;
import com.evmevel.gear.track.client.TrackModels;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class GearClientHooks {
    @SubscribeEvent
    public static void stitch(TextureStitchEvent.Pre event) {
        for (String texture : new String[]{"steel", "steel_top", "housing", "piston", "sole", "indicator"})
            event.getMap().func_174942_a(new ResourceLocation("evmevel:blocks/gear/" + texture));
        for (String texture : new String[]{"steel", "trim", "dark", "rubber", "steel_tread", "sole", "status", "wheel"})
            event.getMap().func_174942_a(new ResourceLocation("evmevel:blocks/track/" + texture));
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void frame(TickEvent.RenderTickEvent event) {
        // Only the START phase is used, so each begin call runs once per frame, before that frame
        // is drawn.
        if (event.phase == TickEvent.Phase.START) {
            GearVisualMotion.beginFrame();
            GearRenderAdmission.beginFrame();
            CoreArmHandoff.beginFrame();
        }
    }
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void missing(RenderWorldLastEvent event) {
        // GearRenderAdmission draws before CoreArmHandoff within this handler.
        GearRenderAdmission.renderMissing(event.getPartialTicks());
        CoreArmHandoff.renderMissing(event.getPartialTicks());
    }
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            ArmPayloadRenderer.cleanup();
        }
    }
    @SubscribeEvent
    public static void unloaded(WorldEvent.Unload event) {
        if (event.getWorld().field_72995_K)
            Minecraft.func_71410_x().func_152344_a(() -> {
                ArmPayloadRenderer.clear();
                GearVisualMotion.clear(); GearRenderAdmission.clear(); CoreArmHandoff.clear();
                MachineVisualMotion.clear(event.getWorld());
            });
    }
    @SubscribeEvent
    public static void bake(ModelBakeEvent event) { GearModels.reload(); TrackModels.reload(event); }
}
