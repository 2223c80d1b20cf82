// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** Biome tints at a position. The world here has one biome (plains), whose water colour is the default water colour. */
public class BiomeColors {
    private static final int DEFAULT_WATER_COLOR = 0x3F76E4;

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        // Fixed; the game averages nearby biomes' water colours.
        return DEFAULT_WATER_COLOR;
    }
}
