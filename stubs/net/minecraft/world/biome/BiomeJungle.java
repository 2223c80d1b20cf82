// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.biome;

public class BiomeJungle extends Biome {
    public BiomeJungle(Biome.BiomeProperties properties) { super(properties); }
}
