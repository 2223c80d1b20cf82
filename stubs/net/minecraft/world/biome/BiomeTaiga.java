// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.biome;

public class BiomeTaiga extends Biome {
    public BiomeTaiga(Biome.BiomeProperties properties) { super(properties); }
}
