// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.biome;

import javax.annotation.Nullable;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.registry.RegistryNamespaced;

public abstract class Biome extends net.minecraftforge.registries.IForgeRegistryEntry.Impl<Biome> {
    public static final RegistryNamespaced<ResourceLocation, Biome> field_185377_q = new RegistryNamespaced<>();

    private final String biomeName;
    private final float baseHeight, heightVariation, temperature, rainfall;
    private final int waterColor;
    private final boolean enableSnow, enableRain;

    protected Biome(BiomeProperties p) {
        biomeName = p.name; baseHeight = p.baseHeight; heightVariation = p.heightVariation; temperature = p.temperature;
        rainfall = p.rainfall; waterColor = p.waterColor; enableSnow = p.enableSnow; enableRain = p.enableRain;
    }
    public static int func_185362_a(Biome biome) { return field_185377_q.func_148757_b(biome); }
    @Nullable public static Biome func_150568_d(int id) { return field_185377_q.func_148754_a(id); }
    public static Biome func_180276_a(int id, Biome fallback) { Biome b = func_150568_d(id); return b == null ? fallback : b; }
    public static void func_185354_a(int id, String name, Biome biome) {
        field_185377_q.func_177775_a(id, new ResourceLocation(name), biome);
        if (biome.getRegistryName() == null) biome.setRegistryName(new ResourceLocation(name));
    }
    public String func_185359_l() { return biomeName; }
    public final float func_185355_j() { return baseHeight; }
    public final float func_185360_m() { return heightVariation; }
    public final float func_185353_n() { return temperature; }
    public final float func_76727_i() { return rainfall; }
    public final float func_180626_a(BlockPos pos) {
        // Temperature drops 0.05 per 30 blocks above y 64, so 0.8 at y 94 gives 0.75; vanilla also
        // adds a noise term by x and z, which this stub leaves out.
        if (pos.func_177956_o() > 64) return temperature - (pos.func_177956_o() - 64) * 0.05F / 30.0F;
        return temperature;
    }
    public boolean func_76746_c() { return enableSnow; }
    public boolean func_76738_d() { return !enableSnow && enableRain; }
    public boolean func_76736_e() { return rainfall > 0.85F; }
    public int getWaterColorMultiplier() { return waterColor; }

    public static class BiomeProperties {
        private final String name;
        private float baseHeight = 0.1F, heightVariation = 0.2F, temperature = 0.5F, rainfall = 0.5F;
        private int waterColor = 16777215;
        private boolean enableSnow, enableRain = true;
        public BiomeProperties(String name) { this.name = name; }
        public BiomeProperties func_185410_a(float t) { temperature = t; return this; }
        public BiomeProperties func_185395_b(float r) { rainfall = r; return this; }
        public BiomeProperties func_185398_c(float h) { baseHeight = h; return this; }
        public BiomeProperties func_185400_d(float v) { heightVariation = v; return this; }
        public BiomeProperties func_185396_a() { enableRain = false; return this; }
        public BiomeProperties func_185411_b() { enableSnow = true; return this; }
        public BiomeProperties func_185402_a(int c) { waterColor = c; return this; }
    }
}
