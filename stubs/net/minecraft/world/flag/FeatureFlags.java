// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.flag;

public class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet(1L);
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;
    /**
     * Minecraft's REGISTRY holds more flags than VANILLA_SET.
     */
    public static final FeatureFlagSet REGISTRY = VANILLA_SET;
}
