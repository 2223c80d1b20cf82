// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.biome.BiomeProviderSingle;
import net.minecraft.world.gen.IChunkGenerator;
import net.minecraftforge.client.IRenderHandler;

public abstract class WorldProvider {
    protected World field_76579_a;
    protected BiomeProvider field_76578_c;
    protected boolean field_76575_d;
    protected boolean field_191067_f = true;
    private int dimensionId;
    private IRenderHandler weatherRenderer;

    public final void func_76558_a(World world) {
        this.field_76579_a = world;
        func_76572_b();
    }
    protected void func_76572_b() {
        field_191067_f = true;
        field_76578_c = new BiomeProviderSingle(net.minecraft.init.Biomes.field_76772_c);
    }
    public abstract DimensionType func_186058_p();
    public IChunkGenerator func_186060_c() { return new net.minecraft.world.gen.ChunkGeneratorOverworld(field_76579_a, field_76579_a.func_72905_C(), false, ""); }
    public BiomeProvider func_177499_m() { return field_76578_c; }
    public boolean func_191066_m() { return field_191067_f; }
    public boolean func_177495_o() { return field_76575_d; }
    public boolean func_76569_d() { return true; }
    public boolean func_186056_c(int x, int z) { return true; }
    public int getDimension() { return dimensionId; }
    public void setDimension(int id) { dimensionId = id; }
    /**
     * Fixed at 63 in this stub, whereas Minecraft derives it from the world's terrain type (4 for
     * flat worlds, otherwise sea level plus one).
     */
    public int func_76557_i() { return 63; }
    public IRenderHandler getWeatherRenderer() { return weatherRenderer; }
    public void setWeatherRenderer(IRenderHandler r) { weatherRenderer = r; }
}
