// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.biome;

public class BiomeOcean extends Biome {
    public BiomeOcean(Biome.BiomeProperties properties) { super(properties); }
}
