// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.biome;

import java.util.Arrays;
import javax.annotation.Nullable;
import net.minecraft.init.Biomes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.gen.layer.GenLayer;
import net.minecraft.world.storage.WorldInfo;

/** Every column of a plain host world is plains unless a subclass says otherwise. */
public class BiomeProvider {
    private GenLayer field_76944_d;
    protected BiomeProvider() {}
    public BiomeProvider(WorldInfo info) {}
    public Biome func_180631_a(BlockPos pos) { return func_180300_a(pos, null); }
    /**
     * Always gives plains, ignoring pos and fallback; vanilla reads its generation layers.
     */
    public Biome func_180300_a(BlockPos pos, @Nullable Biome fallback) { return Biomes.field_76772_c; }
    /**
     * The cache flag is ignored.
     */
    public Biome[] func_76931_a(@Nullable Biome[] out, int x, int z, int w, int h, boolean cache) {
        if (out == null || out.length < w * h) out = new Biome[w * h];
        for (int i = 0; i < w * h; i++) out[i] = func_180631_a(new BlockPos(x + i % w, 0, z + i / w));
        return out;
    }
    public Biome[] func_76937_a(@Nullable Biome[] out, int x, int z, int w, int h) { return func_76931_a(out, x, z, w, h, false); }
}
