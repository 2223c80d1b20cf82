// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    /**
     * An empty sampler, unlike Minecraft's.
     */
    private final Climate.Sampler sampler = new Climate.Sampler() {};
    public Climate.Sampler sampler() { return sampler; }
}
