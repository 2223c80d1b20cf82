/*
 * Forces every texel's alpha byte to 0xFF with a bitwise OR.
 */
package com.evmevel.render;

/** Seals controller artwork for the solid block layer, where no texel may be see-through. */
public final class ControllerTexturePixels {
    private ControllerTexturePixels() {}

    /**
     * Makes the width by height ARGB texels of one image (one frame at one mip level) fully opaque
     * in place, each keeping its colour.
     */
    public static void seal(int[] pixels, int width, int height) {
        // Only the first width*height entries change; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < width * height; i++) pixels[i] |= 0xFF000000;
    }
}
