/*
 * Registers custom sprites for the copy controller's six faces before atlas stitching, and after
 * each sprite loads its pixels, passes every mip level of every frame through
 * ControllerTexturePixels.seal with that level's dimensions.
 */
package com.evmevel.client;

import com.evmevel.render.ControllerTexturePixels;

import java.io.IOException;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.IResource;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

/** Atlas sprite whose loaded frames and mip levels are sealed by ControllerTexturePixels. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class ControllerTextureSprite extends TextureAtlasSprite
{
    /** The copy controller's six faces, which its block model names, load as controller sprites. */
    @SubscribeEvent
    public static void stitch(TextureStitchEvent.Pre event)
    {
        for (String face : new String[] {"bottom", "top", "front", "back", "left", "right"})
            event.getMap().setTextureEntry(new ControllerTextureSprite("evmevel:blocks/copy_controller/" + face));
    }

    public ControllerTextureSprite(String name)
    {
        super(name);
    }

    @Override
    public void func_188539_a(IResource resource, int mipmapLevels) throws IOException
    {
        // The superclass load runs first, since it fills the frame arrays that are sealed below.
        super.func_188539_a(resource, mipmapLevels);
        // Null frames and levels are skipped; each level's size is the base size shifted right by
        // the level and floored at 1, so a 16-pixel side gives 16, 8, 4, 2, 1 over levels 0 to 4
        // and stays 1 at level 5 instead of 0.
        for (int[][] frame : field_110976_a)
            if (frame != null)
                for (int level = 0; level < frame.length; level++)
                    if (frame[level] != null)
                        ControllerTexturePixels.seal(frame[level], Math.max(1, field_130223_c >> level), Math.max(1, field_130224_d >> level));
    }
}
