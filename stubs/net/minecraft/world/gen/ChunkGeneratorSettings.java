// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.gen;

public class ChunkGeneratorSettings {
    public final float field_177811_a, field_177809_b, field_177810_c, field_177806_d, field_177808_e, field_177803_f, field_177804_g;
    public final float field_177825_h, field_177827_i, field_177821_j, field_177823_k, field_177817_l;
    public final int field_177841_q;

    private ChunkGeneratorSettings(Factory f) {
        field_177811_a = f.field_177899_b; field_177809_b = f.field_177900_c; field_177810_c = f.field_177896_d; field_177806_d = f.field_177898_e;
        field_177808_e = f.field_177893_f; field_177803_f = f.field_177894_g; field_177804_g = f.field_177915_h; field_177825_h = f.field_177917_i;
        field_177827_i = f.field_177911_j; field_177821_j = f.field_177913_k; field_177823_k = f.field_177907_l; field_177817_l = f.field_177909_m;
        field_177841_q = f.field_177929_r;
    }

    public static class Factory {
        public float field_177899_b = 684.412F, field_177900_c = 684.412F, field_177896_d = 512.0F, field_177898_e = 512.0F;
        public float field_177893_f = 200.0F, field_177894_g = 200.0F, field_177915_h = 0.5F, field_177917_i = 80.0F;
        public float field_177911_j = 160.0F, field_177913_k = 80.0F, field_177907_l = 8.5F, field_177909_m = 12.0F;
        public int field_177929_r = 63;
        public ChunkGeneratorSettings func_177864_b() { return new ChunkGeneratorSettings(this); }
    }
}
