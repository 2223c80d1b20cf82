// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /**
     * Fewer factors than the game's enums, and no GL values.
     */
    public enum SourceFactor { ONE, SRC_ALPHA, ZERO }

    public enum DestFactor { ONE, ONE_MINUS_SRC_ALPHA, ZERO }
}
