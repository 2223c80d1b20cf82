// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.biome;

import javax.annotation.Nullable;
import net.minecraft.util.math.BlockPos;

public class BiomeProviderSingle extends BiomeProvider {
    private final Biome biome;
    public BiomeProviderSingle(Biome biome) { this.biome = biome; }
    @Override public Biome func_180300_a(BlockPos pos, @Nullable Biome fallback) { return biome; }
}
