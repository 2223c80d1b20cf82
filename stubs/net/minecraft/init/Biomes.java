// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.init;

import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeForest;
import net.minecraft.world.biome.BiomeJungle;
import net.minecraft.world.biome.BiomeMushroomIsland;
import net.minecraft.world.biome.BiomeOcean;
import net.minecraft.world.biome.BiomePlains;
import net.minecraft.world.biome.BiomeRiver;
import net.minecraft.world.biome.BiomeSavanna;
import net.minecraft.world.biome.BiomeSwamp;
import net.minecraft.world.biome.BiomeTaiga;

public class Biomes {
    public static final Biome field_76771_b = reg(0, "ocean", new BiomeOcean(new Biome.BiomeProperties("Ocean").func_185398_c(-1.0F).func_185400_d(0.1F)));
    public static final Biome field_76772_c = reg(1, "plains", new BiomePlains(new Biome.BiomeProperties("Plains").func_185398_c(0.125F).func_185400_d(0.05F).func_185410_a(0.8F).func_185395_b(0.4F)));
    public static final Biome field_76767_f = reg(4, "forest", new BiomeForest(new Biome.BiomeProperties("Forest").func_185410_a(0.7F).func_185395_b(0.8F)));
    public static final Biome field_76768_g = reg(5, "taiga", new BiomeTaiga(new Biome.BiomeProperties("Taiga").func_185398_c(0.2F).func_185400_d(0.2F).func_185410_a(0.25F).func_185395_b(0.8F)));
    public static final Biome field_76780_h = reg(6, "swampland", new BiomeSwamp(new Biome.BiomeProperties("Swampland").func_185398_c(-0.2F).func_185400_d(0.1F).func_185410_a(0.8F).func_185395_b(0.9F).func_185402_a(14745518)));
    public static final Biome field_76781_i = reg(7, "river", new BiomeRiver(new Biome.BiomeProperties("River").func_185398_c(-0.5F).func_185400_d(0.0F)));
    public static final Biome field_76789_p = reg(14, "mushroom_island", new BiomeMushroomIsland(new Biome.BiomeProperties("MushroomIsland").func_185398_c(0.2F).func_185400_d(0.3F).func_185410_a(0.9F).func_185395_b(1.0F)));
    public static final Biome field_76782_w = reg(21, "jungle", new BiomeJungle(new Biome.BiomeProperties("Jungle").func_185410_a(0.95F).func_185395_b(0.9F)));
    public static final Biome field_150588_X = reg(35, "savanna", new BiomeSavanna(new Biome.BiomeProperties("Savanna").func_185398_c(0.125F).func_185400_d(0.05F).func_185410_a(1.2F).func_185395_b(0.0F).func_185396_a()));

    /**
     * Each biome is built and registered the first time this class is used. The game's Biomes only
     * looks up biomes registered earlier, and fails if they are missing.
     */
    private static Biome reg(int id, String name, Biome b) { Biome.func_185354_a(id, name, b); return b; }
}
