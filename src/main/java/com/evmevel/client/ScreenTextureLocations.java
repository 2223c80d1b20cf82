/*
 * Builds the resource location of a screen's single-frame static texture in the evmevel namespace,
 * from the id as ScreenHousingTextures canonicalises it, under textures/screens with a _static.png
 * suffix.
 */
package com.evmevel.client;

import com.evmevel.tiles.ScreenHousingTextures;
import net.minecraft.util.ResourceLocation;

/** Where a screen's artwork lives, by screen id (retired ids resolve to the screen that replaced them). */
final class ScreenTextureLocations {
    private ScreenTextureLocations() {}

    /** The one-frame static image of the screen, as the animated renderer falls back to it. */
    static ResourceLocation stationary(String screen) {
        return new ResourceLocation("evmevel", "textures/screens/" + ScreenHousingTextures.canonicalScreen(screen) + "_static.png");
    }
}
