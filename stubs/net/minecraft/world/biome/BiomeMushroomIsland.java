// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.biome;

public class BiomeMushroomIsland extends Biome {
    public BiomeMushroomIsland(Biome.BiomeProperties properties) { super(properties); }
}
