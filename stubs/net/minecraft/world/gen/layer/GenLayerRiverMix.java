// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.gen.layer;

/** Takes the biome chain's values, with river cells from the river chain where it marks one. */
public class GenLayerRiverMix extends GenLayer {
    private final GenLayer field_75910_b, field_75911_c;
    public GenLayerRiverMix(long seed, GenLayer biomes, GenLayer rivers) { super(seed); field_75910_b = biomes; field_75911_c = rivers; }
    @Override public void func_75905_a(long seed) { field_75910_b.func_75905_a(seed); field_75911_c.func_75905_a(seed); super.func_75905_a(seed); }
    @Override public int[] func_75904_a(int x, int z, int w, int h) {
        int[] b = field_75910_b.func_75904_a(x, z, w, h), r = field_75911_c.func_75904_a(x, z, w, h);
        int[] out = IntCache.func_76445_a(w * h);
        // Minecraft also keeps deep ocean and gives icy and mushroom cells their own river forms.
        for (int i = 0; i < w * h; i++) out[i] = r[i] == 7 && b[i] != 0 ? 7 : b[i];
        return out;
    }
}
