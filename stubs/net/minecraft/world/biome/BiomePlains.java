// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.biome;

public class BiomePlains extends Biome {
    public BiomePlains(Biome.BiomeProperties properties) { super(properties); }
}
